package javax.baja.sys;

/**
 * LinkCheck is the answer to whether a link may be made from a source
 * slot to a target slot: valid, or invalid with a reason.
 *
 * @see BComponent#checkLink
 */
public final class LinkCheck
{

////////////////////////////////////////////////////////////////
// Factories
////////////////////////////////////////////////////////////////

  /**
   * The rules every link must pass: both slots exist, a slot is not
   * linked to itself, and a target property neither holds a component
   * nor is readonly unless it is flagged as a link target.
   */
  public static LinkCheck make(BComponent source, Slot sourceSlot,
                               BComponent target, Slot targetSlot, Context cx)
  {
    // Source checks come first, so when both ends are missing the source is reported.
    if (source == null || sourceSlot == null) return makeInvalid("Missing source slot");
    if (target == null || targetSlot == null) return makeInvalid("Missing target slot");
    // Only the same slot on the same component is refused; two different slots of one component
    // may be linked.
    if (source == target && sourceSlot.getName().equals(targetSlot.getName()))
      return makeInvalid("Cannot link a slot to itself");
    if (targetSlot.isProperty())
    {
      if (targetSlot.asProperty().getType().is(BComponent.TYPE))
        return makeInvalid("Cannot link to a component property");
      // A readonly property is allowed only when it is also flagged as a link target.
      if (Flags.isReadonly(target, targetSlot) && !Flags.isLinkTarget(target, targetSlot))
        return makeInvalid("Cannot link to a readonly property");
    }
    // Every valid answer is the shared VALID instance.
    return VALID;
  }

  /**
   * The valid answer.
   */
  public static LinkCheck makeValid()
  {
    return VALID;
  }

  /**
   * An invalid answer with the reason.
   */
  public static LinkCheck makeInvalid(String reason)
  {
    // Each invalid answer is a new instance. A null reason is printed as "invalid: null".
    return new LinkCheck(false, reason);
  }

  private LinkCheck(boolean valid, String reason)
  {
    this.valid = valid;
    this.reason = reason;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * May the link be made.
   */
  public boolean isValid()
  {
    return valid;
  }

  @Override
  public String toString()
  {
    return valid ? "valid" : "invalid: " + reason;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final LinkCheck VALID = new LinkCheck(true, null);

  private final boolean valid;
  private final String reason;
}
