package javax.baja.web.mobile;

import java.util.regex.Pattern;

import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraSlots;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMobileClientEnvironment tells a mobile browser by its User-Agent header:
 * a header that the regular expression {@code userAgentPattern} finds a
 * match in comes from a mobile device.
 */
@NiagaraType
@NiagaraSlots(properties = {
  @NiagaraProperty(name = "userAgentPattern", type = "String", defaultValue = "Mobile|Android|iPhone|iPad")
})
public class BMobileClientEnvironment
  extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Property "userAgentPattern"
////////////////////////////////////////////////////////////////

  /**
   * Slot for the {@code userAgentPattern} property.
   * @see #getUserAgentPattern
   * @see #setUserAgentPattern
   */
  public static final Property userAgentPattern = newProperty(0, "Mobile|Android|iPhone|iPad", null);

  /**
   * Get the {@code userAgentPattern} property.
   * @see #userAgentPattern
   */
  public String getUserAgentPattern() { return getString(userAgentPattern); }

  /**
   * Set the {@code userAgentPattern} property.
   * @see #userAgentPattern
   */
  public void setUserAgentPattern(String v) { setString(userAgentPattern, v, null); }

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BMobileClientEnvironment.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Does the pattern find a match in the given User-Agent header?
   */
  public boolean matchesUserAgentPattern(String userAgent)
  {
    // The pattern is compiled on each call, so a changed property takes effect at once. find()
    // looks for a match anywhere in the header, so Mobile hits any header that contains it, and
    // the match is case sensitive. A pattern that is not a valid regular expression throws
    // PatternSyntaxException. An empty pattern matches every header. The header must not be null.
    return Pattern.compile(getUserAgentPattern()).matcher(userAgent).find();
  }
}
