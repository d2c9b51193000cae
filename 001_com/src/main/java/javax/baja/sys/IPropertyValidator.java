package javax.baja.sys;

/**
 * Components which validate property changes before they are
 * applied implement IPropertyValidator.
 * 
 */
public interface IPropertyValidator
{

  /**
   * Perform custom validation before performing a component property set.
   */
  public void validateSet(Validatable validatable, Context cx);

  /**
   * Convenience method for calling validateSet with a single
   * property change.
   */
  default void validateSet(BComplex complex, Property property, BValue newValue, Context context)
  {
    // Wraps the one change as single-element arrays, with the property and its new value at the
    // same index.
    validateSet(new Validatable(complex, new Property[] {property}, new BValue[] {newValue}), context);
  }

  
}
