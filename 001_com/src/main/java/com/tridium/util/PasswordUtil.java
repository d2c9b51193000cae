package com.tridium.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import javax.baja.naming.SlotPath;
import javax.baja.security.BPassword;
import javax.baja.security.BReversiblePasswordEncoder;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;

/**
 * Utility methods for handling BPassword values.
 **/
public class PasswordUtil
{

  /**
   * Placeholder password value that may stand in for a real password.
   */
  public static final BPassword SUBSTITUTE_PASSWORD = BPassword.make("\000", "plain.1");

  /**
   * Facet key to skip the property encoding when saving to disk.
   */
  public static final String SKIP_ENCODING_SENSITIVE_KEY = "skipEncodingSensitive";

  /**
   * Replaces every reversible password under the component with BPassword.DEFAULT and returns the
   * slot paths changed. Passwords with a non-reversible encoder are left as they are. After the
   * full walk, the first recorded exception is rethrown.
   */
  public static List<SlotPath> forceClearReversiblePasswords(BComponent cx)
  {
    var update = new ReplaceWithDefaultPasswordPropertyUpdate();
    updatePasswords(cx, update);
    Optional<RuntimeException> exception = update.exceptions()
      .findFirst();
    if(exception.isPresent())
    {
      throw exception.get();
    }
    return update.updatedSlots();
  }

  public interface PasswordPropertyUpdate extends UnaryOperator<BPassword>
  {

    /**
     * Interface fields are implicitly static. These lists are shared by every implementation that
     * does not keep its own, and by every call, and they are never cleared, so exceptions and
     * updated slots from earlier runs remain visible.
     */
    List<RuntimeException> exceptions = new ArrayList<>();
    List<SlotPath> updatedSlots = new ArrayList<>();

    /**
     * A failing update does not stop the walk. The exception is recorded and exceptionalValue() is
     * written into the slot instead.
     */
    default BPassword apply(BPassword password, SlotPath slotPath)
    {
      try
      {
        return apply(password);
      }
      catch(RuntimeException e)
      {
        exceptions.add(e);
        return exceptionalValue();
      }
    }

    default BPassword exceptionalValue()
    {
      return BPassword.DEFAULT;
    }

    default Stream<RuntimeException> exceptions() { return exceptions.stream(); }

    default List<SlotPath> updatedSlots()
    {
      return Collections.unmodifiableList(updatedSlots);
    }

    default void slotUpdated(SlotPath path)
    {
      updatedSlots.add(path);
    }

  }

  public static class ReplaceWithDefaultPasswordPropertyUpdate implements PasswordPropertyUpdate
  {
    private final List<RuntimeException> exceptions = new ArrayList<>();
    private final List<SlotPath> updatedSlots = new ArrayList<>();

    @Override
    public Stream<RuntimeException> exceptions() { return exceptions.stream(); }

    @Override
    public List<SlotPath> updatedSlots()
    {
      return Collections.unmodifiableList(updatedSlots);
    }

    @Override
    public void slotUpdated(SlotPath path)
    {
      updatedSlots.add(path);
    }

    @Override
    public BPassword apply(BPassword password, SlotPath path)
    {
      try
      {
        // A password without a reversible encoder is returned as is and is not listed as updated.
        var encoder = password.getPasswordEncoder();
        // cannot reverse secure passwords required for updating
        boolean secure = !(encoder instanceof BReversiblePasswordEncoder);
        if(secure)
        {
          return password;
        }
        slotUpdated(path);
        return BPassword.DEFAULT;
      }
      catch(RuntimeException e)
      {
        exceptions.add(e);
      }
      return exceptionalValue();
    }

    @Override
    public BPassword apply(BPassword password)
    {
      var encoder = password.getPasswordEncoder();
      // cannot reverse secure passwords required for updating
      boolean secure = !(encoder instanceof BReversiblePasswordEncoder);
      if(secure)
      {
        return password;
      }
      return BPassword.DEFAULT;
    }
  }

  public static void updatePasswords(BComponent cx, PasswordPropertyUpdate impl)
  {
    updatePasswords(cx, cx.getSlotPath(), impl);
  }

  /**
   * Recurses into complex properties and passes each password together with its full slot path to
   * impl, then stores the result back. The last branch handles properties declared with a
   * supertype, checking the runtime value instead.
   */
  public static void updatePasswords(BComplex cx, SlotPath path, PasswordPropertyUpdate impl)
  {
    for(Property property : cx.getProperties())
    {
      if(property.getType()
        .is(BComplex.TYPE))
      {
        updatePasswords((BComplex)cx.get(property), path.merge(new SlotPath(property.getName())), impl);
      }
      else if(property.getType()
        .is(BPassword.TYPE))
      {
        BPassword password = (BPassword)cx.get(property);
        BPassword sanitized = impl.apply(password, path.merge(new SlotPath(property.getName())));
        cx.set(property, sanitized);
      }
      // this is the case where a property could have a BPassword object but is not defined as type BPassword
      else if(BComplex.TYPE.is(property.getType()) || BPassword.TYPE.is(property.getType()))
      {
        BValue value = cx.get(property);
        if(value instanceof BComplex)
        {
          updatePasswords((BComplex)value, path.merge(new SlotPath(property.getName())), impl);
        }
        else if(value instanceof BPassword)
        {
          var sanitized = impl.apply((BPassword)value, path.merge(new SlotPath(property.getName())));
          cx.set(property, sanitized);
        }

      }
    }
  }

  private static final ThreadLocal<Boolean> allowSubstitutePasswordPersistence = new ThreadLocal<>();
  private static volatile boolean checkForSubstitutePasswords;

  /**
   * Station-only.  Sets whether a {@link #SUBSTITUTE_PASSWORD} value may be persisted on this
   * thread.
   */
  public static void setAllowSubstitutePasswordValuesOnThread(boolean allow)
  {
    // This method is a no-op if this is called without the station.
    if (Sys.isStation())
    {
      // Once any thread sets this, later checks on other threads also depend on their own
      // thread-local flag.
      checkForSubstitutePasswords = true;
      if (allow)
        allowSubstitutePasswordPersistence.set(Boolean.TRUE);
      else
        allowSubstitutePasswordPersistence.remove();
    }
  }

  /**
   * Station-only.  Returns whether an attempt to serialize a {@link #SUBSTITUTE_PASSWORD} value is
   * allowed on this thread.
   *
   * @see #setAllowSubstitutePasswordValuesOnThread(boolean)
   */
  public static boolean isSubstitutePasswordValueAllowedOnThread()
  {
    // Outside a station, or before any thread has run the setter, this is always true. After that,
    // it is true only on a thread that has allowed substitutes.
    return !Sys.isStation() || !checkForSubstitutePasswords || allowSubstitutePasswordPersistence.get() == Boolean.TRUE;
  }

  /**
   * Station-only.  Depending on value of {@link #isSubstitutePasswordValueAllowedOnThread}, either:
   *
   * <ul>
   *   <li>Return the original value.</li>
   *   <li>Return the specified substitute value.</li>
   * </ul>
   */
  public static BPassword toAcceptableForm(BPassword val, BPassword substitute)
  {
    if (isSubstitutePasswordValueAllowedOnThread())
      return val;
    else
      return SUBSTITUTE_PASSWORD.validate(val) ? substitute : val;
  }

}
