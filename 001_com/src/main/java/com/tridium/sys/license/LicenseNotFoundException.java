/*
 * Exception for a license that cannot be found, built with or without a detail message.
 */
package com.tridium.sys.license;

import javax.baja.license.LicenseException;

public class LicenseNotFoundException
    extends LicenseException
{
  public LicenseNotFoundException(String s)
  {
    super(s);
  }

  public LicenseNotFoundException()
  {
  }

  private static final long serialVersionUID = -2132770745103509074L;

}
