package com.tridium.sys.license;

import java.io.File;
import java.security.PublicKey;
import java.util.Base64;

import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;

/**
 * Vendor certificate holding the public key for that vendor's license files. Failures are recorded
 * in error instead of thrown, so isValid reports the outcome.
 */
public class CertificateFile
{
  ////////////////////////////////////////////////////////////////
  // Constructor
  ////////////////////////////////////////////////////////////////
  
  CertificateFile(File file)
  {
    this.file = file;
  }
  
  ////////////////////////////////////////////////////////////////
  // Load
  ////////////////////////////////////////////////////////////////
  
  public void load(NLicenseManager manager)
  {
    try
    {
      // parse the XML
      XElem root = XParser.make(file).parse();
      if (!root.qname().equals("certificate"))
        throw new XException("Root name must be certificate", root);
      
      // vendor name which we use to check the certificate
      vendor = root.get("vendor");
      
      // public key which is used to check license files
      XElem keyElem = root.elem("publicKey");
      // The MIME decoder accepts line breaks inside the base64 element text.
      publicKey = LicenseUtil.toPublicKey(Base64.getMimeDecoder().decode(keyElem.string()));
      
      // check expiration
      long now = System.currentTimeMillis();
      expiration = LicenseUtil.parseDate(root.get("expiration"));
      // An expired certificate returns here, before its signature is checked.
      if (now > expiration)
      {
        error = "Expired";
        return;
      }
      
      // extract the signature from the XElem
      XElem sigElem = root.elem("signature");
      byte[] sig = Base64.getMimeDecoder().decode(sigElem.string());
      // The signature covers the document without its own element. It must be read before removal
      // and removed before encoding, or verification never matches.
      root.removeContent(sigElem);
      
      // check the signature, by convention we use the master
      // public key to resign all certificates in their entirety
      if (!LicenseUtil.verify(LicenseUtil.encode(root), sig, LicenseUtil.getMasterPublicKey()))
      {
        error = "Invalid signature";
      }
    }
    catch(XException e)
    { 
      error = "Invalid XML: " + e.getMessage();
    }
    catch(Throwable e)
    { 
      // Any failure, including Errors, leaves error non-null and makes the certificate invalid.
      error = e.toString(); 
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // API
  ////////////////////////////////////////////////////////////////
  
  public boolean isValid()
  {
    return error == null;
  }
  
  public PublicKey getPublicKey() { return publicKey; }
  
  public String toString()
  {
    if (isValid())
    {
      return file.getName() + " <" + vendor + "> [expires: " + 
        LicenseUtil.formatDate(expiration) + "] {valid}";
    }
    else
    {
      return file.getName() + " {invalid: " + error + "}";
    }
  }
  
  ////////////////////////////////////////////////////////////////
  // Fields 
  ////////////////////////////////////////////////////////////////
  
  File file;             // certificate file
  String error;          // null if valid, otherwise the error message
  String vendor;         // vendor name (specified in file)
  long expiration;       // expiration date (specified in file)
  PublicKey publicKey;   // public key used to validate signatures
}
