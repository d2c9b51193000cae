package javax.baja.sys;

import java.util.Objects;

/**
 * Localizable is interface which can be implemented by any object which
 * provide a method to render themselves to a localized human readable
 * string. This is somewhat akin to java.text.Format.
 *
 */
@FunctionalInterface
public interface Localizable
{

  /**
   * Render the localized string.
   */
  public String toString(Context cx);  
  
  /**
   * Static factory for an instance which always returns the
   * specified literal string regardless of context.
   */
  static Localizable fromLiteral(final String s)
  {
    // The context is ignored. The string is fixed when fromLiteral is called.
    return cx -> s;
  }

  /**
   * Concatenate an iterable of localizables.
   */
  static Localizable concatenate(final String separator, final Iterable<Localizable> localizables)
  {
    Objects.requireNonNull(separator);
    // The iterable is read again each time toString is called, so later changes to it show up. A
    // null separator fails right away, not on first use.
    return cx -> {
        StringBuilder buf = new StringBuilder();
        for (Localizable localizable : localizables)
        {
          // A separator goes before an element only when the buffer is already non-empty. An
          // element rendering as "" leaves no separator behind it.
          if (buf.length() > 0)
            buf.append(separator);
          buf.append(localizable.toString(cx));
        }
        return buf.toString();
      };
  }

}
