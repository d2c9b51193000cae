package com.tridium.sys.license.dom;

import com.tridium.sys.license.LicenseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Objects;
import java.util.Optional;

import javax.baja.file.BIFile;
import javax.baja.nre.util.Array;
import javax.baja.nre.util.TextUtil;
import javax.baja.sys.Clock;
import javax.baja.util.Version;
import javax.baja.xml.XElem;
import javax.baja.xml.XException;
import javax.baja.xml.XParser;
import javax.baja.xml.XText;
import javax.baja.xml.XWriter;

/**
 * VendorLicense models the XML document which can be used
 * to grant licensing features for a given host platform. The
 * raw data is accessed by creating VendorLicense through one of
 * the static make() methods.
 */
public class VendorLicense
{
////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  /**
   * Make a license for the given file.
   */
  public static VendorLicense make(BIFile file)
    throws Exception
  {
    VendorLicense license = new VendorLicense();
    license.load(file);
    return license;
  }

  /**
   * Make a license loading from the specified
   * input stream.
   */
  public static VendorLicense make(String source, InputStream in)
    throws Exception
  {
    VendorLicense license = new VendorLicense();
    license.load(source, in);
    return license;
  }

  /**
   * Make a license loading from the specified
   * input stream.
   */
  public static VendorLicense make(String source, InputStream in, boolean close)
    throws Exception
  {
    VendorLicense license = new VendorLicense();
    license.load(source, in, close);
    return license;
  }

  /**
   * Make a license from the specified
   * xml element.
   */
  public static VendorLicense make(String source, XElem xml)
    throws Exception
  {
    VendorLicense license = new VendorLicense();
    license.load(source, xml);
    return license;
  }

  /**
   * Construct an empty license which never expires.
   */
  public VendorLicense()
  {
    // The new license starts modified, so its first save() restamps the generated attribute.
    xml = new XElem("license");
    // The generated attribute is set here so getGenerated() has a value before any load or save.
    xml.setAttr("generated", LicenseUtil.formatDate(Clock.millis()));
    xml.setAttr("expiration", "never");
    // Marking the fresh license modified means save() will refresh the generated time instead of
    // keeping the construction time.
    isModified = true;
  }

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

  /**
   * Get the source of this license.
   */
  public String getSource() { return source; }

  /**
   * Get the hostId for this license.
   */
  public String getHostId() { return xml.get("hostId"); }

  /**
   * Set the hostId attribute
   */
  public void setHostId(String hostId) { modify(); xml.setAttr("hostId", hostId); }

  /**
   * Get the vendor company name for this license.
   */
  public String getVendor() { return xml.get("vendor"); }

  /**
   * Set the vendor attribute for this license.
   */
  public void setVendor(String v) { modify(); xml.setAttr("vendor", v); }

  /**
   * Test if this license is expired with respect
   * to {@link Clock#millis Clock.millis()}
   */
  public boolean isExpired() { return Clock.millis() > getExpiration(); }

  /**
   * Get the expiration attribute for this license
   * as milliseconds.
   */
  public long getExpiration() { return LicenseUtil.parseDate(xml.get("expiration")); }

  /**
   * Set the expiration attribute as milliseconds.
   */
  public void setExpiration(long expiration)
  {
    // Any attribute change goes through modify(), which clears the signature, so a signed license
    // that is edited saves without a signature element.
    modify();
    xml.setAttr("expiration", LicenseUtil.formatDate(expiration));
  }

  /**
   * Get the version attribute for this license.
   */
  public Version getVersion() { return new Version(xml.get("version")); }

  /**
   * Set the version attribute for this license.
   */
  public void setVersion(Version version)
  {
    modify();
    xml.setAttr("version", version.toString());
  }

  /**
   * Get the generated attribute for this license
   * as milliseconds.
   */
  public long getGenerated() { return LicenseUtil.parseDate(xml.get("generated")); }

  /**
   * Get the signature string.
   * Any modification of the license clears it to null.
   */
  public String getSignature() { return signature; }

  /**
   * Set the signature string.
   */
  public void setSignature(String signature)
  {
    // modify() runs before the assignment because it nulls the signature; reversing the order
    // would discard the value just set.
    modify();
    this.signature = signature;
  }

  /**
   * Get the optional maintenanceExpiration date attribute.
   */
  public Optional<Long> getMaintenanceExpiration()
  {
    return LicenseUtil.getDateAttributeValue(xml, "maintenanceExpiration");
  }

  /**
   * Set the optional maintenanceExpiration date attribute,
   * or remove it if the value is empty.
   */
  public void setMaintenanceExpiration(Optional<Long> expiryDate)
  {
    // An empty Optional removes the attribute, while a null Optional is rejected here before the
    // license is marked modified.
    Objects.requireNonNull(expiryDate);
    modify();
    if (expiryDate.isPresent())
    {
      xml.setAttr("maintenanceExpiration", LicenseUtil.formatDate(expiryDate.get()));
    }
    else
    {
      xml.removeAttr("maintenanceExpiration");
    }
  }

  /**
   * Get the optional unreleasedSwAccessExpiration date attribute.
   */
  public Optional<Long> getUnreleasedSwAccessExpiration()
  {
    return LicenseUtil.getDateAttributeValue(xml, "unreleasedSwAccessExpiration");
  }

  /**
   * Set the optional unreleasedSwAccessExpiration date attribute,
   * or remove it if the value is empty.
   */
  public void setUnreleasedSwAccessExpiration(Optional<Long> expiryDate)
  {
    // A null argument fails here without touching the signature or the modified flag.
    Objects.requireNonNull(expiryDate);
    modify();
    if (expiryDate.isPresent())
    {
      xml.setAttr("unreleasedSwAccessExpiration", LicenseUtil.formatDate(expiryDate.get()));
    }
    else
    {
      xml.removeAttr("unreleasedSwAccessExpiration");
    }
  }

////////////////////////////////////////////////////////////////
// Features
////////////////////////////////////////////////////////////////

  /**
   * Get the brand feature from the vendor license.
   * Return null if the brand feature doesn't exist.
   */
  public Feature.Brand getBrandFeature()
  {
    return (Feature.Brand)getFeature("brand");
  }

  /**
   * Get the brand id of this license's brand feature. Returns null
   * if the vendor is not tridium or there is no brand feature.
   */
  public String getBrandId()
  {
    // The brand id is honored only for the tridium vendor, compared without case; other vendors
    // always get null even if they carry a brand feature.
    if( "tridium".equalsIgnoreCase(getVendor() ) )
    {
      Feature.Brand bf = getBrandFeature();
      return ( bf == null ) ? null  : bf.getBrandId();
    }
    return null;
  }

  /**
   * Get the display name for the license.
   */
  public String getLicenseName()
  {
    if( "tridium".equalsIgnoreCase(getVendor() ) )
    {
      Feature.Brand bf = getBrandFeature();
      // With no brand feature, a tridium license is named "Tridium"; otherwise the brand id is
      // capitalized, so a brand id "acme" shows as "Acme".
      return ( bf == null ) ? "Tridium" : TextUtil.capitalize(bf.getBrandId());
    }
    return TextUtil.capitalize(getVendor());
  }

  /**
   * Get the features defined in this license.
   */
  public Feature[] getFeatures()
  {
    // trim() returns an array sized to the feature count, so callers get no unused slots.
    return features.trim();
  }

  /**
   * Get the feature names defined in this license.
   */
  public String[] getFeatureNames()
  {
    Feature[] f = getFeatures();
    String[] n = new String[f.length];
    for (int i=0; i<n.length; i++)
      n[i] = f[i].getName();
    return n;
  }

  /**
   * Get feature for the specified name or return null.
   */
  public Feature getFeature(String name)
  {
    for (int i=0; i<features.size(); i++)
    {
      Feature feature = (Feature)features.get(i);
      // Names are matched by Feature.toKey, so lookup uses the normalized key rather than the raw
      // name.
      if (feature.getKey().equals(Feature.toKey(name)))
        return feature;
    }
    return null;
  }

  /**
   * Add a new feature.  Throw runtime exception if the feature already exists.
   */
  public Feature addFeature(String name)
  {
    // Duplicates are detected by the same key comparison as getFeature, so two names mapping to
    // one key cannot both be added.
    if (getFeature(name) != null) throw new RuntimeException("Feature already exists");
    Feature feature = Feature.make(this, name);
    features.add(feature);
    return feature;
  }

  /**
   * Remove feature with the specified name and return it, or return null if it doesn't exist.
   */
  public Feature removeFeature(String name)
  {
    for (int i=0; i<features.size(); i++)
    {
      Feature feature = (Feature)features.get(i);
      if (feature.getKey().equals(Feature.toKey(name)))
      {
        // Only the first feature with a matching key is removed.
        features.remove(i);
        return feature;
      }
    }
    return null;
  }

////////////////////////////////////////////////////////////////
// Load
////////////////////////////////////////////////////////////////

  /**
   * Load the license from the specified file.
   */
  public void load(BIFile file)
    throws Exception
  {
    InputStream in = file.getInputStream();
    try
    {
      load(file.toString(), XParser.make(in).parse());
    }
    finally
    {
      // Close failures are swallowed so they do not hide an exception from parsing.
      try { in.close(); } catch(Exception e) {}
    }
  }

  /**
   * Load the license with the specified input stream.
   */
  public void load(String source, InputStream in)
    throws Exception
  {
    load(source, in, true);
  }

  /**
   * Load the license with the specified input stream.  If
   * closeInput is true we will close the input stream.
   */
  public void load(String source, InputStream in, boolean closeInput)
    throws Exception
  {
    load(source, XParser.make(in).parse(closeInput));
  }

  /**
   * Load the license with the specified XML.
   */
  public void load(String source, XElem xml)
    throws Exception
  {
    // A null source is recorded as "Unknown", matching the field's default.
    this.source = (source != null) ? source : "Unknown";
    parse(xml);
  }

  private void parse(XElem elem)
    throws Exception
  {
    // validate root element
    if (!elem.qname().equals("license"))
      throw new XException("Root element must be <license> element", elem);

    // license attributes
    isModified = false;
    // The attributes are copied into a fresh element so features and signature, which are held
    // separately, are not duplicated inside xml when save() adds them back.
    xml = new XElem("license");
    for (int i=0; i<elem.attrSize(); i++)
      xml.addAttr( elem.attrName(i), elem.attrValue(i) );
    // A loaded license missing generated gets the current time, without being marked modified.
    if (elem.get("generated", null) == null)
      xml.addAttr("generated", LicenseUtil.formatDate(Clock.millis()) );

    // features
    XElem[] kids = elem.elems("feature");
    // Reloading replaces the feature list rather than appending to it.
    features = new Array(Feature.class);
    for (XElem kid : kids)
    {
      Feature feature = Feature.make(this, kid.get("name"));
      feature.load(kid);
      features.add(feature);
    }

    // signature
    XElem sigElem = elem.elem("signature");
    // The signature is only replaced when the element exists, so loading an unsigned document
    // keeps any earlier signature on this object.
    if (sigElem != null) signature = sigElem.string();
  }

////////////////////////////////////////////////////////////////
// Save
////////////////////////////////////////////////////////////////

  /**
   * Save to specified file.
   */
  public void save(BIFile file)
    throws IOException
  {
    OutputStream out = file.getOutputStream();
    try
    {
      format(save(), new XWriter(out));
    }
    finally
    {
      try { out.close(); } catch(Exception e) {}
    }
  }

  /**
   * Save to output stream.
   */
  public void save(OutputStream out)
    throws IOException
  {
    save(out, true);
  }

  /**
   * Save to output stream.  If closeOutput
   * is true we close the output stream.
   */
  public void save(OutputStream out, boolean closeOutput)
    throws IOException
  {
    XWriter writer = new XWriter(out);
    save(writer);
    writer.flush();
    if (closeOutput) writer.close();
  }

  /**
   * Save to specified writer.
   */
  public void save(XWriter out)
    throws IOException
  {
    format(save(), out);
  }

  /**
   * Save to XML element.
   */
  public XElem save()
  {
    // The generated time is restamped only after a change, so saving an unmodified loaded license
    // keeps its original timestamp.
    if (isModified)
    {
      xml.setAttr("generated", LicenseUtil.formatDate(Clock.millis()));
      isModified = false;
    }

    // Working on a copy keeps features and signature out of the stored attribute element across
    // repeated saves.
    XElem elem = xml.copy();

    for (int i=0; i<features.size(); i++)
      elem.addContent( ((Feature)features.get(i)).save() );
    // The signature element is written last, after all features.
    if (signature != null)
    {
      XElem sigElem = new XElem("signature");
      sigElem.addContent(new XText(signature));
      elem.addContent(sigElem);
    }

    return elem;
  }

////////////////////////////////////////////////////////////////
// XML Format
////////////////////////////////////////////////////////////////

  /**
   * Format an XML element.
   */
  public static void format(XElem e, XWriter out)
  {
    // Output uses a one-space indent per nesting level and always ends with a flush.
    formatr(e, out, "");
    out.flush();
  }

  private static void formatr(XElem e, XWriter out, String indent)
  {
    // <e
    out.w(indent).w('<').w(e.name());

    // attrs
    int attrs = e.attrSize();
    for (int i=0; i<attrs; i++)
      out.w(" ").attr(e.attrName(i), e.attrValue(i));

    // end tag
    if (e.contentSize() == 0) { out.w("/>").nl(); return; }
    out.w('>');

    // kids
    XElem[] kids = e.elems();
    // Child elements start on a new line; text-only elements stay on one line so their text gets
    // no added whitespace.
    if (kids.length > 0) out.nl();
    for (XElem kid : kids) formatr(kid, out, indent + " ");

    // content
    if (e.text() != null)
      e.text().write(out);

    // </e>
    if (kids.length > 0) out.w(indent);
    out.w("</").w(e.name()).w('>').nl();
  }

////////////////////////////////////////////////////////////////
// Dump
////////////////////////////////////////////////////////////////

  public void dump()
  {
    dump(new PrintWriter( System.out ));
  }
  public void dump(PrintWriter out)
  {
    out.println("  VendorLicense");
    out.println("    source:                 " + source);
    out.println("    hostId:                 " + getHostId());
    out.println("    vendor:                 " + getVendor());
    out.println("    version:                " + getVersion());
    out.println("    expiration:             " + LicenseUtil.formatDate(getExpiration()));
    out.println("    generated:              " + LicenseUtil.formatDate(getGenerated()));
    if( getMaintenanceExpiration().isPresent() )
    {
      out.println( "    maintenance expiration: " + LicenseUtil.formatDate(getMaintenanceExpiration().get()) );
    }
    else
    {
      out.println( "    maintenance expiration: n/a" );
    }
    if( getUnreleasedSwAccessExpiration().isPresent() )
    {
      out.println( "    unreleased software:    supported until " + LicenseUtil.formatDate(getUnreleasedSwAccessExpiration().get()) );
    }
    else
    {
      out.println( "    unreleased software:    unsupported" );
    }
    Feature[] features = getFeatures();
    for (Feature feature : features) feature.dump(out);
    out.flush();
  }


////////////////////////////////////////////////////////////////
// Support
////////////////////////////////////////////////////////////////

  protected void modify()
  {
    // Any change invalidates the existing signature, since it no longer matches the content.
    signature = null;
    isModified = true;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private String source = "Unknown";
  private XElem xml;
  private Array<Feature> features = new Array<>(Feature.class);
  private String signature = null;
  private boolean isModified = false;
}
