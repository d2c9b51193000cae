/*
 * Stand-in for the desktop workbench (a host program, not rebuilt here; nothing is drawn): the
 * dialog of its widget toolkit. No window is shown: a dialog answers what its caller was given to
 * answer beforehand with answer(...), in order (a button number for a message dialog with buttons;
 * for a dialog of its own content, an action that fills in and presses its widgets), and every
 * message shown is kept for reading back.
 */
package javax.baja.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import javax.baja.gx.BImage;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDialog is a window that asks the user something.
 */
public class BDialog
  extends BWidget
{
////////////////////////////////////////////////////////////////
// Buttons and icons
////////////////////////////////////////////////////////////////

  /** The OK button. */
  public static final int OK = 1;
  /** The Cancel button. */
  public static final int CANCEL = 2;
  /** The Yes button. */
  public static final int YES = 4;
  /** The No button. */
  public static final int NO = 8;

  /** The icon of an information. */
  public static final BImage INFO_ICON = BImage.make("module://icons/x32/info.png");
  /** The icon of a warning. */
  public static final BImage WARNING_ICON = BImage.make("module://icons/x32/warning.png");
  /** The icon of an error. */
  public static final BImage ERROR_ICON = BImage.make("module://icons/x32/error.png");
  /** The icon of a question. */
  public static final BImage QUESTION_ICON = BImage.make("module://icons/x32/question.png");

////////////////////////////////////////////////////////////////
// Answers
////////////////////////////////////////////////////////////////

  /**
   * Give the answers of the next dialogs, in the order they open: an Integer (the button) for a
   * message dialog with buttons, a Consumer of the dialog for a dialog of its own content (it
   * fills in the widgets and presses a button), a BPassword (or null) for a password prompt, a
   * BOrd (or null) for a file chooser.
   */
  public static void answer(Object... answers)
  {
    synchronized (ANSWERS)
    {
      Collections.addAll(ANSWERS, answers);
    }
  }

  /**
   * Drop the answers not taken.
   */
  public static void clearAnswers()
  {
    synchronized (ANSWERS)
    {
      ANSWERS.clear();
    }
  }

  /**
   * Take the next answer, which must be of the given class (or null).
   *
   * @throws IllegalStateException if no answer was given, or one of another kind
   */
  public static <T> T takeAnswer(Class<T> cls, String asked)
  {
    synchronized (ANSWERS)
    {
      if (ANSWERS.isEmpty())
        throw new IllegalStateException("No answer given for: " + asked);
      Object a = ANSWERS.removeFirst();
      if (a != null && !cls.isInstance(a))
        throw new IllegalStateException("Answer " + a + " is no " + cls.getSimpleName() + " for: " + asked);
      return cls.cast(a);
    }
  }

  /**
   * The messages the dialogs have shown so far, each "title: text", oldest first.
   */
  public static List<String> getShown()
  {
    synchronized (SHOWN)
    {
      return new ArrayList<>(SHOWN);
    }
  }

  /**
   * Note a message as shown.
   */
  public static void shown(String title, Object text)
  {
    synchronized (SHOWN)
    {
      SHOWN.add(title + ": " + text);
    }
  }

  /**
   * The texts of the labels of a widget, as the user reads them.
   */
  static String text(BWidget w)
  {
    StringBuilder s = new StringBuilder(w instanceof BLabel ? ((BLabel)w).getText() : "");
    for (BWidget c : w.getChildren(BWidget.class)) s.append(text(c));
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Message dialogs
////////////////////////////////////////////////////////////////

  /**
   * Show a message with the given buttons and answer the button pressed.
   */
  public static int open(BWidget owner, String title, Object content, int buttons, BImage icon, String details)
  {
    // The buttons and icon are neither shown nor checked: any Integer given beforehand comes back,
    // even a button not offered, where the workbench shows the given buttons for the user to
    // press.
    shown(title, details == null ? content : content + " " + details);
    return takeAnswer(Integer.class, title);
  }

  /**
   * Show a message with the given buttons and answer the button pressed.
   */
  public static int open(BWidget owner, String title, Object content, int buttons, BImage icon)
  {
    return open(owner, title, content, buttons, icon, null);
  }

  /**
   * Ask a question with the given buttons and answer the button pressed.
   */
  public static int confirm(BWidget owner, String title, Object content, int buttons)
  {
    return open(owner, title, content, buttons, QUESTION_ICON, null);
  }

  /**
   * Show an error.
   */
  public static void error(BWidget owner, Object content)
  {
    shown("error", content);
  }

  /**
   * Show an error.
   */
  public static void error(BWidget owner, String title, Object content)
  {
    shown(title, content);
  }

  /**
   * Show an error with its details.
   */
  public static void error(BWidget owner, String title, Object content, String details)
  {
    shown(title, content + " " + details);
  }

  /**
   * Show an error with its cause.
   */
  public static void error(BWidget owner, String title, Object content, Throwable cause)
  {
    shown(title, content + " " + cause);
  }

  /**
   * Show a warning.
   */
  public static void warning(BWidget owner, String title, Object content)
  {
    shown(title, content);
  }

  /**
   * Show an information.
   */
  public static void info(BWidget owner, Object content)
  {
    shown("info", content);
  }

  /**
   * Show an information.
   */
  public static void info(BWidget owner, String title, Object content)
  {
    shown(title, content instanceof BWidget ? text((BWidget)content) : content);
  }

  /**
   * Show a message.
   */
  public static void message(BWidget owner, String title, Object content)
  {
    shown(title, content);
  }

////////////////////////////////////////////////////////////////
// Dialogs of their own content
////////////////////////////////////////////////////////////////

  /**
   * Used by the type system only.
   */
  public BDialog()
  {
    this(null, "", true);
  }

  /**
   * A dialog of the owner with the title, modal or not.
   */
  public BDialog(BWidget owner, String title, boolean modal)
  {
    this.owner = owner;
    this.title = title;
  }

  /**
   * The widget the dialog belongs to.
   */
  public BWidget getOwner()
  {
    return owner;
  }

  /**
   * The title.
   */
  public String getTitle()
  {
    return title;
  }

  /**
   * The content.
   */
  public BWidget getContent()
  {
    return (BWidget)get("content");
  }

  /**
   * Set the content.
   */
  public void setContent(BWidget content)
  {
    if (get("content") != null) remove("content");
    add("content", content);
  }

  /**
   * Set the button that Enter presses.
   */
  public void setDefaultButton(BButton button)
  {
    defaultButton = button;
  }

  /**
   * Place the dialog in the middle of its owner.
   */
  public void setBoundsCenteredOnOwner()
  {
    centered = true;
  }

  /**
   * Let the user resize the dialog, or not.
   */
  public void setResizable(boolean resizable)
  {
    this.resizable = resizable;
  }

  /**
   * Open the dialog and return when it is closed: the answer given for it acts on it as the user
   * does.
   */
  @SuppressWarnings("unchecked")
  public void open()
  {
    Consumer<BDialog> user = takeAnswer(Consumer.class, title);
    shown(title, "opened");
    if (user != null) user.accept(this);
  }

  /**
   * Close the dialog: no window is shown, so there is none to close.
   */
  public void close()
  {
  }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDialog.class);

  private static final LinkedList<Object> ANSWERS = new LinkedList<>();
  private static final List<String> SHOWN = new ArrayList<>();

  private final BWidget owner;
  private final String title;
  private BButton defaultButton;
  private boolean centered;
  private boolean resizable = true;
}
