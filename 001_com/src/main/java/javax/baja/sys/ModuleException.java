package javax.baja.sys;

/**
 * ModuleException is thrown for errors relating to a module.
 */
public class ModuleException extends BajaRuntimeException
{

/**
 * This constructor takes an explanatory message string
 * and a throwable, and creates a <code>ModuleException</code> with it.
 *
 * @param message the detail message (which is saved for later retrieval
 *      by the {@link java.lang.Throwable#getMessage()} method).
 * @param cause the cause. (A <tt>null</tt> value is permitted, and indicates
 *      that the cause is nonexistent or unknown.)
 */
public ModuleException(String message, Throwable cause) { super(message, cause); }

/**
 * This constructor takes an explanatory parameter message string,
 * and creates a <code>ModuleException</code> with it.
 *
 * @param message the detail message
 */
public ModuleException(String message) { super(message); }

/**
 * Default constructor with no message or nested exception.
 */
public ModuleException() {}

/**
 * Builds an exception with neither a message nor a cause.
 */
private static final long serialVersionUID = -4733361315433186637L;

}
