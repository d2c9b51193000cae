package javax.baja.sys;

/**
 * IllegalParentException is thrown on an attempt to perform an
 * illegal container parent change or assignment.
 *
 */
public class IllegalParentException extends LocalizableRuntimeException
{

/**
 * This constructor takes an explanatory parameter string,
 * and creates a <code>IllegalParentException</code> with it.
 *
 * @param lexiconModule the lexicon module name
 * @param lexiconKey the key for the message string in the lexicon
 * @param lexiconArgs the arguments for formatting the message
 * @param cause the throwable cause
 */
public IllegalParentException(String lexiconModule, String lexiconKey, Object[] lexiconArgs, Throwable cause)
  { super(lexiconModule, lexiconKey, lexiconArgs, cause); }
  
/**
 * This constructor takes an explanatory parameter string,
 * and creates a <code>IllegalParentException</code> with it.
 *
 * @param lexiconModule the lexicon module name
 * @param lexiconKey the key for the message string in the lexicon
 * @param lexiconArgs the arguments for formatting the message
 */
public IllegalParentException(String lexiconModule, String lexiconKey, Object[] lexiconArgs)
  { super(lexiconModule, lexiconKey, lexiconArgs, null); }
 
private static final long serialVersionUID = 7841864275578628334L;

}
