package javax.baja.sys;

import java.util.HashMap;

/**
 * Validatable represents a change tree proposed for
 * a BComplex and is used to validate a change to a BComplex.
 */
public final class Validatable
{

  /**
   * Construct a Validatable for a proposed change
   * consisting of the modified properties and the
   * proposed values.
   */
  public Validatable(BComplex existing, Property[] props, BValue[] values)
  {
    this.existing = existing;
    this.modifiedProperties = props;
    this.modifiedValues = values;
    
    // Pairs props[i] with values[i]; values must be at least as long as props, and a repeated
    // property keeps its last value.
    proposed = new HashMap<Property, BValue>(props.length);
    for(int i=0; i<props.length; ++i) proposed.put(props[i], values[i]);
  }
  
  /**
   * Get the proposed value for the specified property of the existing
   * complex.  If this property did not have a proposed value, then the
   * existing value of the current complex is returned.
   */
  public BValue getProposedValue(Property p)
  {
    BValue v = this.proposed.get(p);
    // A null proposed value is indistinguishable from none, so it falls back to the existing
    // value.
    if (v != null) return v;
    return getExistingValue(p);
  }
  
  /**
   * Get the proposed value for the specified property name
   * of the existing complex.  If this property name did not exist
   * on the existing complex, then null is returned.  If the existing
   * complex did have a property with that name and the property
   * did not have a proposed value, then the existing value of the 
   * current complex is return.
   */
  public BValue getProposedValue(String propName)
  {
    // Only names present on the existing complex resolve; unknown names yield null rather than
    // throwing.
    Property p = this.existing.getProperty(propName);
    if (p != null) return getProposedValue(p);
    return null;
  }

  /**
   * Get the existing value for the specified property of the 
   * current complex.
   */
  public BValue getExistingValue(Property p)
  {
    return existing.get(p);
  }
  
  /**
   * Get the existing value for the specified property name
   * of the current complex.
   */
  public BValue getExistingValue(String propName)
  {
    return existing.get(propName);
  }

  /**
   * Return the current existing complex.
   */
  public BComplex getExistingComplex()
  {
    return existing;
  }

  /**
   * Return a list of the properties which are
   * being modified.
   */
  public Property[] getModifiedProperties()
  {
    // Returns the constructor's array itself, so changes by the caller are visible here.
    return modifiedProperties;
  }

  /**
   * Return a list of the values for the properties which are
   * being modified.
   */
  public BValue[] getModifiedValues()
  {
    return modifiedValues;
  }

  /**
   * Return true if the parent component of the existing
   * complex is running.  If the complex has no parent
   * component, then this method returns false.
   */
  public boolean isRunning()
  {
    // A complex with no parent component is reported as not running.
    BComponent c = existing.getParentComponent();
    if (c != null) return c.isRunning();
    return false;
  }

  /////////////////////////////////////////////////////////
  // Fields
  ////////////////////////////////////////////////////////  
  
  private BComplex existing;
  private Property[] modifiedProperties;
  private BValue[] modifiedValues;
  private HashMap<Property, BValue> proposed;

}
