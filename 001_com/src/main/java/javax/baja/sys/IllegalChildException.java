package javax.baja.sys;

/**
 * IllegalChildException is thrown on an attempt to add an
 * illegal child to a container.
 *
 */
public class IllegalChildException extends LocalizableRuntimeException
{

/**
 * This constructor takes an explanatory parameter string,
 * and creates a <code>IllegalChildException</code> with it.
 *
 * @param lexiconModule the lexicon module name
 * @param lexiconKey the key for the message string in the lexicon
 * @param lexiconArgs the arguments for formatting the message
 * @param cause the throwable cause
 */
public IllegalChildException(String lexiconModule, String lexiconKey, Object[] lexiconArgs, Throwable cause)
  { super(lexiconModule, lexiconKey, lexiconArgs, cause); }
  
/**
 * This constructor takes an explanatory parameter string,
 * and creates a <code>IllegalChildException</code> with it.
 *
 * @param lexiconModule the lexicon module name
 * @param lexiconKey the key for the message string in the lexicon
 * @param lexiconArgs the arguments for formatting the message
 */
public IllegalChildException(String lexiconModule, String lexiconKey, Object[] lexiconArgs)
  { super(lexiconModule, lexiconKey, lexiconArgs, null); }
  
private static final long serialVersionUID = -6302429155770146950L;

}
