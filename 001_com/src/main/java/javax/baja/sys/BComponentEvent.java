package javax.baja.sys;

/**
 * BComponentEvent describes a change to a component, given to its
 * subscribers and to its space.  The id is one of the event kinds
 * named by {@link #getIdStrings()}, which is also the bit position of
 * the kind in a {@link BComponentEventMask}.
 */
public class BComponentEvent
{

////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Make an event of a slot of the component, with the value the
   * kind carries (new value, old name, facets, parent...) or null.
   */
  public BComponentEvent(int id, BComponent component, Slot slot, BValue value)
  {
    this(id, component, slot, value, null, null);
  }

  /**
   * Make a knob added or removed event.
   */
  public BComponentEvent(int id, BComponent component, Knob knob)
  {
    this(id, component, null, null, knob, null);
  }

  /**
   * Make a relation knob added or removed event.
   */
  public BComponentEvent(int id, BComponent component, RelationKnob relationKnob)
  {
    this(id, component, null, null, null, relationKnob);
  }

  /**
   * Each public constructor fills one group (slot and value, knob, or relationKnob) and passes
   * null for the rest. toString prints only the fields that are not null.
   */
  private BComponentEvent(int id, BComponent component, Slot slot, BValue value, Knob knob, RelationKnob relationKnob)
  {
    // The id indexes ID_STRINGS (0 to 20), so toString can look up the name without a bounds
    // check. The id is also the kind's bit position in a BComponentEventMask, so ids above 20 have
    // no name and are refused here.
    if (id < 0 || id >= ID_STRINGS.length) throw new IllegalArgumentException("Invalid event id " + id);
    this.id = id;
    this.component = component;
    this.slot = slot;
    this.value = value;
    this.knob = knob;
    this.relationKnob = relationKnob;
  }

////////////////////////////////////////////////////////////////
// Ids
////////////////////////////////////////////////////////////////

  /**
   * The names of the event kinds, indexed by id.
   */
  public static String[] getIdStrings()
  {
    // Answers a copy, so callers cannot change the shared table that the constructor check and
    // toString read.
    return ID_STRINGS.clone();
  }

  @Override
  public String toString()
  {
    // A null component is appended as "null" rather than throwing.
    StringBuilder s = new StringBuilder(ID_STRINGS[id]).append(' ').append(component);
    if (slot != null) s.append('.').append(slot.getName());
    if (value != null) s.append(" = ").append(value);
    if (knob != null) s.append(' ').append(knob);
    if (relationKnob != null) s.append(' ').append(relationKnob);
    return s.toString();
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  private static final String[] ID_STRINGS =
  {
    "propertyChanged",        //  0
    "propertyAdded",          //  1
    "propertyRemoved",        //  2
    "propertyRenamed",        //  3
    "propertiesReordered",    //  4
    "topicFired",             //  5
    "flagsChanged",           //  6
    "facetsChanged",          //  7
    "knobAdded",              //  8
    "knobRemoved",            //  9
    "recategorized",          // 10
    "componentParented",      // 11
    "componentUnparented",    // 12
    "componentRenamed",       // 13
    "componentReordered",     // 14
    "componentFlagsChanged",  // 15
    "componentFacetsChanged", // 16
    "relationKnobAdded",      // 17
    "relationKnobRemoved",    // 18
    "componentStarted",       // 19
    "componentStopped",       // 20
  };

  private final int id;
  private final BComponent component;
  private final Slot slot;
  private final BValue value;
  private final Knob knob;
  private final RelationKnob relationKnob;
}
