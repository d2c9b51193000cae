/*
 * Carries the firing of a named topic, with an optional event value, to another copy of a
 * component. Encode writes the topic name and the event, decode reads them back, and commit fires
 * the topic on the receiving component if it still has a topic of that name.
 */
package javax.baja.sync;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Topic;

/**
 * Synchronization operation firing a topic of a component.
 */
public class FireTopicOp extends SyncOp
{

////////////////////////////////////////////////////////////////
// Constructor
////////////////////////////////////////////////////////////////

  /**
   * Constructor for decoding.
   */
  public FireTopicOp()
  {
  }

////////////////////////////////////////////////////////////////
// SyncOp
////////////////////////////////////////////////////////////////

  /**
   * Return FIRE_TOPIC.
   */
  public int getId()
  {
    return FIRE_TOPIC;
  }

  void commit(SyncBuffer buffer, BComponentSpace space, Context cx) throws Exception
  {
    // a topic that is gone is skipped
    Topic topic = component.getTopic(name);
    if (topic != null)
      component.fire(topic, event, cx);
  }

  void encode(SyncEncoder encoder) throws Exception
  {
    super.encode(encoder);
    encoder.attr("n", name);
    // With no event, the element is closed right after its attributes. Decode then finds no child
    // element and leaves event null, which commit passes on to fire.
    if (event == null)
    {
      encoder.end().newLine();
      return;
    }
    encoder.endAttr().newLine()
           .key("b");
    // The event is written as the single child under key b, which is what decode reads after
    // next().
    encoder.encode(event);
    encoder.end(String.valueOf((char)getId())).newLine();
  }

  void decode(SyncBuffer buffer, BComponentSpace space, SyncDecoder decoder) throws Exception
  {
    super.decode(buffer, space, decoder);
    name = decoder.elem().get("n");
    // an event, if any, is the only child element (1 = element start)
    if (decoder.next() == 1)
      event = decoder.decode();
  }

////////////////////////////////////////////////////////////////
// Object
////////////////////////////////////////////////////////////////

  public String toString()
  {
    return "FireTopic: " + componentToString() + "." + name + " -> " + event;
  }

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  String name;
  BValue event;
}
