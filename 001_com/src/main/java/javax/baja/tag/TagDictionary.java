package javax.baja.tag;

/**
 * A dictionary of tag and relation definitions ({@link TagInfo}, {@link RelationInfo}), known
 * by its namespace. The namespace is the prefix of the qualified ids of its entries.
 */
public interface TagDictionary
{
////////////////////////////////////////////////////////////////
// TagDictionary
////////////////////////////////////////////////////////////////

  /**
   * The namespace of this dictionary, the dictionary part of the ids of its entries.
   */
  String getNamespace();
}
