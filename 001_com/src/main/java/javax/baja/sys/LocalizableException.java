package javax.baja.sys;

import java.text.MessageFormat;

import javax.baja.util.Lexicon;

/**
 * LocalizableException is the base class for Exceptions with 
 * localized messages.
 *
 * @see LocalizableRuntimeException
 */
public class LocalizableException extends BajaException implements Localizable
{

/**
 * This constructor takes an explanatory parameter string,
 * and creates a <code>LocalizableException</code> with it.
 *
 * @param lexiconModule the lexicon module name
 * @param lexiconKey the key for the message string in the lexicon
 * @param lexiconArgs the arguments for formatting the message
 * @param cause the throwable cause
 */
public LocalizableException(String lexiconModule, String lexiconKey, Object[] lexiconArgs, Throwable cause)
{
  // The context is null here, so getMessage holds the default-locale text. toString(Context)
  // formats again for a specific context.
  super(format(lexiconModule, lexiconKey, lexiconArgs, null), cause);
  
  this.lexiconModule = lexiconModule;
  this.lexiconKey = lexiconKey;
  this.lexiconArgs = lexiconArgs;
}

/**
 * This constructor takes an explanatory parameter string,
 * and creates a <code>LocalizableException</code> with it.
 *
 * @param lexiconModule the lexicon module name
 * @param lexiconKey the key for the message string in the lexicon
 * @param lexiconArgs the arguments for formatting the message
 */
public LocalizableException(String lexiconModule, String lexiconKey, Object[] lexiconArgs)
{
  this(lexiconModule, lexiconKey, lexiconArgs, null);
}

/**
 * This constructor takes an explanatory parameter string,
 * and creates a <code>LocalizableException</code> with it.
 *
 * @param lexiconModule the lexicon module name
 * @param lexiconKey the key for the message string in the lexicon
 * @param cause the throwable cause
 */
public LocalizableException(String lexiconModule, String lexiconKey, Throwable cause)
{
  this(lexiconModule, lexiconKey, null, cause);
}

/**
 * This constructor takes an explanatory parameter string,
 * and creates a <code>LocalizableException</code> with it.
 *
 * @param lexiconModule the lexicon module name
 * @param lexiconKey the key for the message string in the lexicon
 */
public LocalizableException(String lexiconModule, String lexiconKey)
{
  this(lexiconModule, lexiconKey, null, null);
}

/**
 * This constructor takes an explanatory parameter string,
 * and creates a <code>LocalizableException</code> with it.
 *
 * @param lexicon a lexicon instance
 * @param lexiconKey the key for the message string in the lexicon
 */
public LocalizableException(Lexicon lexicon, String lexiconKey)
{
  // The lexicon argument is used only for its module name. The key is looked up again later in
  // that module.
  this(lexicon.module.getModuleName(), lexiconKey, null, null);
}

/**
 * Get the lexicon module name.
 */
public String getLexiconModule() { return lexiconModule; }

/**
 * Get the lexicon key.
 */
public String getLexiconKey() { return lexiconKey; }

/**
 * Get the lexicon args.
 */
public Object[] getLexiconArguments() { return lexiconArgs; }

/**
 * Localized message.
 *
 * @see Lexicon
 */
@Override
public String toString(Context cx)
{
  return format(lexiconModule, lexiconKey, lexiconArgs, cx); 
}

/**
 * Format the message.
 */
public static String format(String lexiconModule, String lexiconKey, Object[] lexiconArgs, Context cx)
{ 
  try
  {
    Lexicon lex = Lexicon.make(lexiconModule, cx);
    String msg = lex.get(lexiconKey, null);
    // Arguments are substituted by MessageFormat. A null argument array is passed through when the
    // key takes no arguments.
    if (msg != null)
      return MessageFormat.format(msg, lexiconArgs);
    
    // if no map entry, then just toString the key
    StringBuffer buf = new StringBuffer(lexiconKey);
    if (lexiconArgs != null)
    {
      buf.append(" {");
      for(int i=0; i<lexiconArgs.length; ++i)
      {
        if (i > 0) buf.append(", ");
        buf.append(lexiconArgs[i]);
      }
      buf.append(" }");
    }
    return buf.toString();
  }
  catch(Throwable e)
  { 
    // Any failure in lookup or formatting is printed, and the bare key is returned. An exception
    // message therefore never throws while being built.
    e.printStackTrace();
    return lexiconKey;
  }
}

private String lexiconModule;
private String lexiconKey;
private Object[] lexiconArgs;
private static final long serialVersionUID = -6148820941987674412L;

}
