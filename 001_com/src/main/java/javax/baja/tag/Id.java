package javax.baja.tag;

import java.util.Objects;

import javax.baja.naming.SlotPath;

/**
 * Immutable plain old tag name.
 */
public final class Id
  implements Comparable<Id>
{
////////////////////////////////////////////////////////////////
// Constructors
////////////////////////////////////////////////////////////////

  /**
   * Qualified Name based constructor.
   * @param qName id represented as a qualified name.
   * @return a new Id instance.
   */
  public static  Id newId(String qName)
  {
    Objects.requireNonNull(qName);

    // Only the first ':' splits the name, so "a:b:c" yields dictionary "a" and name "b:c", which
    // verifyTagId then rejects.
    int index = qName.indexOf(DICT_SEP);
    // A leading ':' would leave an empty dictionary with a separator, so it is rejected outright
    // instead of being read as NO_DICT.
    if(index == 0)
    {
      throw new IllegalArgumentException(String.format("qname cannot start with '%c'. %s", DICT_SEP, qName));
    }

    // With no ':' the whole string is the name and the dictionary is NO_DICT, for example "site"
    // yields dictionary "" and name "site".
    String dict = NO_DICT;
    String name = qName;
    if( index > 0 )
    {
      dict = qName.substring(0, index);
      name = qName.substring(index+1);
    }

    return new Id(dict, name);
  }

  /**
   * Dictionary name + tag name constructor.
   * @param dictionary dictionary name or empty string when dictionary is not applicable.
   * @param name tag name
   * @return new Id.
   */
  public static Id newId(String dictionary, String name)
  {
    return new Id(dictionary, name);
  }

  // private constructor
  private Id( String dictionary, String name)
  {
    // Validation runs before intern, so null arguments fail with NullPointerException rather than
    // inside intern.
    verifyTagId(dictionary, name);

    // ensure the dictionary name and tag name are interned strings.
    this.dictionary = dictionary.intern();
    this.name = name.intern();
  }

  /**
   * Verify that the tag id will produce a compliant and valid tag or relation
   *
   * @param dictionary The dictionary of the id
   * @param name The name of the tag
   * @throws NullPointerException The dictionary or name are {@code null}
   * @throws IllegalArgumentException The name is empty, or the dictionary or name have illegal characters
   */
  public static void verifyTagId(String dictionary, String name)
  {
    Objects.requireNonNull(dictionary);
    Objects.requireNonNull(name);

    // An empty dictionary is allowed and means no dictionary; only the separator is forbidden in
    // it.
    if(dictionary.indexOf(DICT_SEP) >= 0)
    {
      throw new IllegalArgumentException(String.format("dictionary name cannot contain '%c'. %s ", DICT_SEP, dictionary));
    }

    if(name.isEmpty())
    {
      throw new IllegalArgumentException("tag name is empty.");
    }
    if(name.indexOf(DICT_SEP) >= 0)
    {
      throw new IllegalArgumentException(String.format("tag name cannot contain '%c'. %s", DICT_SEP, name));
    }
  }

  ////////////////////////////////////////////////////////////////
  // Public Methods
  ////////////////////////////////////////////////////////////////

  /**
   * Getter for dictionary name.
   * @return dictionary name. This may be an empty string.
   * @see #NO_DICT
   */
  public String getDictionary()
  {
    return dictionary;
  }

  /**
   * Helper for empty dictionary check.
   * @return true if dictionary is not the empty string.
   */
  public boolean hasDictionary()
  {
    return !NO_DICT.equals(dictionary);
  }

  /**
   * Getter for tag name.
   * @return tag name.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Convert Id to qualified name representation. Without a dictionary this is just the name.
   * @return qualified name representation of Tag Id.
   */
  public String getQName()
  {
    // This is the inverse of newId(String): "hs:site" round-trips, and a dictionary-less Id prints
    // only its name.
    return hasDictionary() ? dictionary + DICT_SEP + name : name;
  }

  /**
   * Returns the fully-qualified display String representation of this Tag Id.
   *
   * @return {@link #getQName()}.
   */
  @SuppressWarnings("SameReturnValue")
  @Override
  public String toString()
  {
    return getQName();
  }

  ////////////////////////////////////////////////////////////////
  // Overrides
  ////////////////////////////////////////////////////////////////

  @SuppressWarnings("NonFinalFieldReferenceInEquals")
  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Id tag = (Id)o;

    // Both strings are interned, but equals is still used, so comparison never relies on identity.
    if (!name.equals(tag.name)) return false;
    if (!dictionary.equals(tag.dictionary)) return false;

    return true;
  }

  @SuppressWarnings("NonFinalFieldReferencedInHashCode")
  @Override
  public int hashCode()
  {
    int result = dictionary.hashCode();
    result = 31 * result + name.hashCode();
    return result;
  }

  @Override
  public int compareTo(Id o)
  {
    Objects.requireNonNull(o, "cannot compare null tag");
    // The ordering sorts by dictionary first, then name, so every dictionary-less Id sorts before
    // the others because "" is the smallest string.
    if (equals(o))
    {
      return 0;
    }
    else
    {
      int comp = dictionary.compareTo(o.dictionary);
      if (comp == 0)
      {
        comp = name.compareTo(o.name);
      }
      return comp;
    }
  }

  ////////////////////////////////////////////////////////////////
  // Utilities
  ////////////////////////////////////////////////////////////////

  /**
   * Calculate the BFacets "facet key" (same as Slot name)
   * @param tagId Id
   * @return escaped slot name of the qualified name.
   */
  public static final String idToFacetKey(Id tagId)
  {
    // The qualified name is escaped because ':' is not legal in a slot name; facetKeyToId undoes
    // this.
    return SlotPath.escape(tagId.getQName());
  }

  /**
   * Calculate the BFacets "facet key" (same as Slot name)
   * @param tagIdQName String
   * @return escaped slot name of the qualified name.
   */
  public static final String idToFacetKey(String tagIdQName)
  {
    // Parsing first applies the same validation and normalization as newId, so invalid qnames
    // throw here.
    return SlotPath.escape(newId(tagIdQName).getQName());
  }

  /**
   * Convert a BFacets "facet key" (same as Slot name) back to an Id.
   * @param slotName Slot name
   * @return Id parsed from the unescaped slot name.
   */
  public static final Id facetKeyToId(String slotName)
  {
    // The unescaped text must be a valid qualified name, or newId throws IllegalArgumentException.
    return newId(SlotPath.unescape(slotName));
  }

  ////////////////////////////////////////////////////////////////
  // Constants
  ////////////////////////////////////////////////////////////////

  public static final String NO_DICT = "";

  /**
   * This is the single separator between dictionary and name, and it may appear in neither part.
   */
  public static final char DICT_SEP = ':';

  private final String dictionary;

  private final String name;

}
