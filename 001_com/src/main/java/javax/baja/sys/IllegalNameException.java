package javax.baja.sys;

/**
 * IllegalNameException is thrown on an attempt to perform an
 * illegal container name change or assignment.
 *
 */
public class IllegalNameException extends LocalizableRuntimeException
{

/**
 * This constructor takes an explanatory parameter string,
 * and creates a <code>IllegalNameException</code> with it.
 *
 * @param lexiconModule the lexicon module name
 * @param lexiconKey the key for the message string in the lexicon
 * @param lexiconArgs the arguments for formatting the message
 * @param cause the throwable cause
 */
public IllegalNameException(String lexiconModule, String lexiconKey, Object[] lexiconArgs, Throwable cause)
  { super(lexiconModule, lexiconKey, lexiconArgs, cause); }
  
/**
 * This constructor takes an explanatory parameter string,
 * and creates a <code>IllegalNameException</code> with it.
 *
 * @param lexiconModule the lexicon module name
 * @param lexiconKey the key for the message string in the lexicon
 * @param lexiconArgs the arguments for formatting the message
 */
public IllegalNameException(String lexiconModule, String lexiconKey, Object[] lexiconArgs)
  { super(lexiconModule, lexiconKey, lexiconArgs, null); }

private static final long serialVersionUID = -4565631376314273359L;

}
