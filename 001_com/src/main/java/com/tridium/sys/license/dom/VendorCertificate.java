package com.tridium.sys.license.dom;

import com.tridium.sys.license.LicenseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.baja.file.BIFile;
import javax.baja.sys.Clock;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;
import javax.baja.xml.XText;
import javax.baja.xml.XWriter;

/**
 * VendorCertificate models a <vendor>.certificate DOM XML file.
 */
public class VendorCertificate
{ 
//////////////////////////////////////////////////////////////////
// Factory
//////////////////////////////////////////////////////////////////

  /**
   * Make new blank certificate
   */
  public VendorCertificate()
  {
    // A new certificate starts marked modified, so the first save() restamps "generated" with the
    // current time.
    this.xml = new XElem("certificate");
    this.xml.setAttr("generated", LicenseUtil.formatDate(Clock.millis()));
    this.modified = true;
  }

  /**
   * Load from a file handle.  This is equivalent to:
   * <pre>
   *   VendorCertificate x = new VendorCertificate();
   *   x.load(f);
   * </pre>
   */
  public static VendorCertificate make(BIFile f) throws Exception
  {
    VendorCertificate x = new VendorCertificate();
    x.load(f);
    return x;
  }

  /**
   * Load given input stream.  This is equivalent to:
   * <pre>
   *   VendorCertificate x = new VendorCertificate();
   *   x.load(source, in);
   * </pre>
   */
  public static VendorCertificate make(String source, InputStream in) throws Exception
  {
    VendorCertificate x = new VendorCertificate();
    x.load(source, in);
    return x;
  }

  /**
   * Load given input stream.  This is equivalent to:
   * <pre>
   *   VendorCertificate x = new VendorCertificate();
   *   x.load(source, in, validate);
   * </pre>
   */
  public static VendorCertificate make(String source, InputStream in, boolean validate) throws Exception
  {
    VendorCertificate x = new VendorCertificate();
    x.load(source, in, validate);
    return x;
  }

  /**
   * Create from XElem.
   */
  public static VendorCertificate make(String source, XElem xml) throws Exception
  {
    VendorCertificate x = new VendorCertificate();
    x.load(source, xml);
    return x;
  }

//////////////////////////////////////////////////////////////////
// Interface
//////////////////////////////////////////////////////////////////

  /**
   * Get source for debugging.
   */
  public String getSource()
  {
    return this.source;
  }

  /**
   * Get the "vendor" name.
   */
  public String getVendor()
  {
    return this.xml.get("vendor");
  }

  /**
   * Set the "vendor" name.
   */
  public void setVendor(String s)
  {
    this.modify();
    this.xml.setAttr("vendor", s);
  }

  /**
   * Return if the license has expired.
   */
  public boolean isExpired()
  {
    // Past the expiration instant it counts as expired; at the exact millisecond it does not.
    return Clock.millis() > getExpiration();
  }

  /**
   * Get the "expiration" in UTC millis.
   */
  public long getExpiration()
  {
    return LicenseUtil.parseDate(this.xml.get("expiration"));
  }

  /**
   * Set the "expiration" in UTC millis.
   */
  public void setExpiration(long utc)
  {
    this.modify();
    this.xml.setAttr("expiration", LicenseUtil.formatDate(utc));
  }

  /**
   * Get the "generated" in UTC millis, or
   * the time this file was parsed.
   */
  public long getGenerated()
  {
    return LicenseUtil.parseDate(this.xml.get("generated"));
  }

  /**
   * Get the "version" attribute.
   */
  public Version getVersion()
  {
    // A missing "version" attribute passes null to Version.
    return new Version(this.xml.get("version"));
  }

  /**
   * Set the "version" attribute.
   */
  public void setVersion(Version v)
  {
    this.modify();
    this.xml.setAttr("version", v.toString());
  }

  /**
   * Get the signature string.
   */
  public String getSignature()
  {
    return this.signature;
  }

  /**
   * Set the signature string.
   */
  public void setSignature(String s)
  {
    // Calls modify() first, so the signature field is cleared and then set; setting any other
    // attribute afterwards discards it again.
    this.modify();
    this.signature = s;
  }

  /**
   * Get the publicKey string.
   */
  public String getPublicKey()
  {
    XElem x = this.xml.elem("publicKey");
    return x == null ? null : x.string();
  }

  /**
   * Set the publicKey string.  If there is
   * an existing publicKey element, it is removed.
   */
  public void setPublicKey(String s)
  {
    this.modify();

    XElem old = this.xml.elem("publicKey");
    // Removing the old element first keeps at most one publicKey child, which getPublicKey reads
    // by name.
    if (old != null) this.xml.removeContent(old);

    XElem x = new XElem("publicKey");
    x.addContent(new XText(s));
    this.xml.addContent(x);
  }

  /**
   * Load from a file handle.  The stream is closed.
   */
  public void load(BIFile f) throws Exception
  {
    InputStream in = f.getInputStream();
    try
    {
      load(f.toString(), XParser.make(in).parse());
    }
    finally
    {
      // Close failures are swallowed so they cannot hide an exception from parsing.
      try { in.close(); } catch (Exception e) {}
    }
  }

  /**
   * Load from InputStream.
   */
  public void load(String source, InputStream in) throws Exception
  {
    // Defaults the parser flag to true.
    this.load(source, in, true);
  }

  /**
   * Load from InputStream, passing the given flag to the parser.
   */
  public void load(String source, InputStream in, boolean sigBuf)
    throws Exception
  {
    this.load(source, XParser.make(in).parse(sigBuf));
  }

  /**
   * Load from XML element.
   */
  public void load(String source, XElem x)
    throws Exception
  {
    // A null source is shown as "Unknown" in debug output.
    this.source = source == null ? "Unknown" : source;
    this.parse(x);
  }

  /**
   * Parse the certificate DOM XML file.
   */
  private void parse(XElem x) throws Exception
  {
    if (!x.qname().equals("certificate"))
      throw new XException("Root element must be <certificate> element", x);

    // Loading resets modified, so a save() right after load keeps the loaded "generated" value and
    // the signature.
    this.modified = false;

    // The DOM is rebuilt from the root's attributes plus only the publicKey child; any other
    // children except signature are dropped.
    XElem y = this.xml = new XElem("certificate");
    for (int i=0, sz=x.attrSize(); i<sz; ++i)
      y.addAttr(x.attrName(i), x.attrValue(i));

    // if no "generated" attribute
    if (x.get("generated", null) == null)
      y.addAttr("generated", LicenseUtil.formatDate(Clock.millis()));

    // signature
    XElem signature = x.elem("signature");
    // Signature is kept apart from the DOM and only added back on save(), after the other content;
    // a file without one keeps the earlier signature value.
    if (signature != null)
      this.signature = signature.string();

    // publicKey
    XElem publicKey = x.elem("publicKey");
    if (publicKey != null)
      this.xml.addContent(publicKey.copy());
  }

  /**
   * Write the certificate file.  The stream is closed.
   */
  public void save(BIFile dst) throws IOException
  {
    OutputStream out = dst.getOutputStream();
    try
    {
      XWriter xout = new XWriter(out);
      format(save(), xout);
    }
    finally
    {
      try { out.close(); } catch (Exception e) {}
    }
  }

  /**
   * Save current state to OutputStream.  The stream is closed.
   */
  public void save(OutputStream out) throws IOException
  {
    this.save(out, true);
  }
  
  /**
   * Save current state to OutputStream, closing it if requested.
   */
  public void save(OutputStream out, boolean close) throws IOException
  { 
    XWriter x = new XWriter(out);
    save(x);
    x.flush();
    if (close) x.close();
  }  

  /**
   * Pretty print current state to XWriter.  Flush but do not close.
   */
  public void save(XWriter out) throws IOException
  {
    VendorCertificate.format(save(), out);
  }

  /**
   * Save to XML.
   */
  public XElem save()
  {
    if (modified)
    {
      // Any change through a setter restamps "generated" once, on the next save.
      this.xml.setAttr("generated", LicenseUtil.formatDate(Clock.millis()));
      this.modified = false;
    }

    // Works on a copy so that adding the signature never changes the stored DOM.
    XElem x = this.xml.copy();

    if (this.signature != null)
    {
      XElem y = new XElem("signature");
      y.addContent(new XText(this.signature));
      x.addContent(y);
    }

    return x;
  }

  /**
   * Format given XML root element to XWriter.  Flush but do not close.
   */
  public static void format(XElem elem, XWriter out)
  {
    formatr(elem, out, "");
    out.flush();
  }

  private static void formatr(XElem elem, XWriter out, String prefix)
  {
    out.w(prefix).w('<').w(elem.name());
    for (int i=0, sz=elem.attrSize(); i<sz; ++i)
      out.w(" ").attr(elem.attrName(i), elem.attrValue(i));

    // Elements with no content are written self-closed, e.g. <publicKey/>.
    int size = elem.contentSize();
    if (size == 0)
    {
      out.w("/>").nl();
      return;
    }

    out.w('>');

    // Children go one per line, each indented one more space; text follows the children and the
    // closing tag is indented only when there were children.
    XElem[] kids = elem.elems();
    if (kids.length > 0) out.nl();
    for (int i=0; i<kids.length; ++i)
      formatr(kids[i], out, prefix + " ");

    XText txt = elem.text();
    if (txt != null) txt.write(out);
    if (kids.length > 0) out.w(prefix);

    out.w("</").w(elem.name()).w('>').nl();
  }

  protected void modify()
  {
    // Any change clears the signature, since it no longer matches the content.
    this.signature = null;
    this.modified = true;
  }

  /**
   * Dump to debug output.
   */
  public void dump()
  {
    dump(new PrintWriter(System.out));
  }

  /**
   * Dump to debug PrintWriter.
   */
  public void dump(PrintWriter out)
  {
    out.println("  VendorCertificate");
    out.println("    source:     " + this.source);
    out.println("    vendor:     " + getVendor());
    out.println("    version:    " + getVersion());
    out.println("    expiration: " + LicenseUtil.formatDate(getExpiration()));
    out.println("    generated:  " + LicenseUtil.formatDate(getGenerated()));
    out.flush();
  }

//////////////////////////////////////////////////////////////////
// Fields
//////////////////////////////////////////////////////////////////

  private String source = "Unknown";
  private XElem xml;
  private String signature = null;
  private boolean modified = false;
}
