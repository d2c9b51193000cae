package javax.baja.tag;

/**
 * Definition of a tag group: a named set of tags that an entity is related to through the
 * n:tagGroup relation.
 *
 * @see DataPolicy#getDataPolicy(Entity, Id)
 */
public interface TagGroupInfo
{
////////////////////////////////////////////////////////////////
// TagGroupInfo
////////////////////////////////////////////////////////////////

  /**
   * The fully-qualified id of the group.
   */
  Id getGroupId();
}
