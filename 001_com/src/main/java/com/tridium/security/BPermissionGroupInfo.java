/*
 * Holds one permission group definition as a Niagara struct with five properties (group type,
 * purpose, parameters, required flag and policy type), each read and written through typed
 * accessors on the struct's property slots. The five-argument constructor fills every property
 * through its setter, while the no-argument constructor keeps the declared defaults.
 * generatePermissionGroupXElem turns the current values into an XML element: the required flag
 * picks the root name, then name and purposeKey children follow, then an optional parameters block
 * is built from the pipe-delimited parameters string.
 */
package com.tridium.security;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.xml.XElem;

/**
 * Embeds a single Niagara permission group definition from a module.xml
 *
 */
@NiagaraType
@NiagaraProperties(
{
  @NiagaraProperty(
    name = "groupType",
    type = "String",
    defaultValue = "LOGGING"
  ),

  @NiagaraProperty(
    name = "purpose",
    type = "String",
    defaultValue = "<Why this permission is required>"),

  @NiagaraProperty(
    name = "parameters",
    type = "String",
    defaultValue = "N/A"
  ),

  @NiagaraProperty(
    name = "required",
    type = "boolean",
    defaultValue = "true"
  ),

  @NiagaraProperty(
    name = "policyType",
    type = "String",
    defaultValue = "ALL"
  )
})
public class BPermissionGroupInfo
  extends BStruct
{

  // Default "LOGGING"; the value becomes the text of the generated name element.
  public static final Property groupType = newProperty(0, "LOGGING", null);
  public String getGroupType() { return getString(groupType); }
  public void setGroupType(String level) { setString(groupType, level, null); }

  public static final Property purpose = newProperty(0, "<Why this permission is required>", null);
  public String getPurpose() { return getString(purpose); }
  public void setPurpose(String purpose) { setString(BPermissionGroupInfo.purpose, purpose, null); }

  // Expected form is pipe-separated name=value pairs, with "N/A" meaning no parameters; the
  // default equals NO_PARAMETERS so a default struct emits no parameters element.
  public static final Property parameters = newProperty(0, "N/A", null);
  public String getParameters() { return getString(parameters); }
  public void setParameters(String params) { setString(BPermissionGroupInfo.parameters, params, null); }

  // Decides whether generatePermissionGroupXElem produces a req-permission or an opt-permission
  // root.
  public static final Property required = newProperty(0, true, null);
  public boolean getRequired() { return getBoolean(required); }
  public void setRequired(boolean required) { setBoolean(BPermissionGroupInfo.required, required, null); }

  public static final Property policyType = newProperty(0, "ALL", null);
  public String getPolicyType() { return getString(policyType); }
  public void setPolicyType(String policyType) { setString(BPermissionGroupInfo.policyType, policyType, null); }

  /*- TYPE -*/
  @Override
  public Type getType()
  {
    return TYPE;
  }
  // Returned by getType so the framework can resolve this struct's Niagara type.
  public static final Type TYPE = Sys.loadType(BPermissionGroupInfo.class);

  public static final String NO_PARAMETERS = "N/A";


  ////////////////////////////////////////////////////////////////
  // Constructors
  ////////////////////////////////////////////////////////////////

  // Default constructor
  public BPermissionGroupInfo()
  {
  }

  // constructor from xml values
  public BPermissionGroupInfo(String groupType,
                              String purpose,
                              String parameters,
                              boolean required,
                              String policyType)
  {
    this.setGroupType(groupType);
    this.setPurpose(purpose);
    this.setParameters(parameters);
    this.setRequired(required);
    this.setPolicyType(policyType);
  }

  public XElem generatePermissionGroupXElem()
  {
    XElem root;

    // For example, required true yields req-permission and false yields opt-permission, with the
    // same children either way.
    if (this.getRequired())
    {
      root = new XElem("req-permission");
    }
    else
    {
      root = new XElem("opt-permission");
    }

    XElem name = new XElem("name");
    name.addText(this.getGroupType());
    root.addContent(name);

    XElem purpose = new XElem("purposeKey");
    purpose.addText(getPurpose());
    root.addContent(purpose);

    // Skipped when parameters is null or exactly "N/A", so no empty parameters element is written.
    if (this.getParameters() != null && !this.getParameters().equals(NO_PARAMETERS))
    {
      XElem parameters = new XElem("parameters");
      // The pipe is escaped because split takes a regular expression; "actions=read,write|x=y"
      // gives two pieces and so two parameter elements.
      String[] parameterArray = this.getParameters().split("\\|");
      for (String p : parameterArray)
      {
        // Each piece must contain "=", because split[1] is read directly; "actions=read,write"
        // gives name "actions" and value "read,write".
        String[] split = p.split("=");
        XElem parameter = new XElem("parameter");
        parameter.addAttr("name", split[0]);
        parameter.addAttr("value", split[1]);
        parameters.addContent(parameter);
      }
      root.addContent(parameters);
    }

    return root;
  }
}
