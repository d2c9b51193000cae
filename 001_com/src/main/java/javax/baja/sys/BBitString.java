package javax.baja.sys;

import java.util.HashMap;

import javax.baja.nre.util.IntHashMap;
import javax.baja.util.Lexicon;

/**
 * BBitString is an abstract base class for a bit string hierarchy.
 *
 */
public abstract class BBitString
  extends BSimple
{  
  /**
   * BBitString.TYPE
   */                              
  public static final Type TYPE = Sys.loadType(BBitString.class);

  /**
   * Get the type for this bit string.
   */
  public Type getType() { return TYPE; }
  
  /**
   * Return if this bit string contains a set bit for the 
   * specified ordinal value.   
   */
  public abstract           boolean       getBit(int ord);    
  
  /**
   * Return if this bit string contains a set bit for the 
   * specified named tag.
   */
  public abstract           boolean       getBit(String tag);    
  
  /**
   * Return the ordinals of this BBitString instance.
   */
  public abstract           int[]         getOrdinals();
  
  /**
   * Return if the specified ordinal is supported.  
   */
  public abstract            boolean       isOrdinal(int ord);    
  
  /**
   * Get the tag name associated with the specified ordinal.
   */
  public abstract            String        getTag(int ord);    
  
  /**
   * Get the display name for the specified ordinal.
   */
  public abstract            String        getDisplayTag(int ord, Context cx);    
  
  /**
   * Get a BBitString instance for the given set of ordinals.
   */
  public abstract            BBitString    getInstance(int[] ord);
  
  /**
   * Return if the specified tag is supported.
   */
  public abstract            boolean       isTag(String tag);    
  
  /**
   * Get the ordinal for the specified tag.
   */
  public abstract            int           tagToOrdinal(String tag);

  /**
   * Return true if this instance is "empty"... no bits are set.
   */
  public abstract          boolean   isEmpty();

  /**
   * Get the tag name to use when isEmpty is true.
   */
  public abstract          String    getEmptyTag();

//////////////////////////////////////////////////////////////////////////
// Support
//////////////////////////////////////////////////////////////////////////

  /**
   * BBitString.Support mixin implementation.
   */
  public static class Support
  {
    /**
     * The instance is kept only to reach its type, which names the module and lexicon key prefix
     * in getDisplayTag.
     */
    public Support(BBitString instance) 
    { 
      this.instance = instance; 
    }

    /**
     * Return the ordinal values for the instance.
     */
    public int[] getOrdinals() 
    {
      // Built once and cached, and add never clears the cache, so every add must happen before the
      // first call.
      if(ordinals == null)
      {
        int[] ords = new int[byOrdinal.size()];
        
        IntHashMap.Iterator it = byOrdinal.iterator();
        // The array follows the map iterator's order, not necessarily ascending ordinals.
        for(int i=0; it.hasNext(); ++i)
        {
          it.next();
          ords[i] = it.key();
        }
        
        ordinals = ords;
      }      
      
      // A copy is returned so callers cannot change the cached array.
      int[] x = new int[ordinals.length];
      System.arraycopy(ordinals,0, x,0, x.length);
      return x;
    }        
    
    /**
     * Return if the specified ordinal is supported.  
     */
    public boolean isOrdinal(int ord) 
    {
      return byOrdinal.get(ord) != null;
    }        
    
    /**
     * Get the tag name associated with the specified ordinal.
     */
    public String getTag(int ord) 
    {
      String tag = (String)byOrdinal.get(ord);
      // An unknown ordinal throws with the ordinal as the message instead of returning null.
      if (tag == null) throw new IllegalArgumentException(""+ord);
      return tag;
    }
        
    /**
     * Get the display name for the specified ordinal.
     * This method calls Lexicon.getText using the key "type.tag".
     */
    public String getDisplayTag(int ord, Context cx) 
    {
      Type type = instance.getType();
      // For a type named Foo and tag "alarm", the key is "Foo.alarm" in the type's own module
      // lexicon.
      return Lexicon.make(type.getModule(), cx).getText(type.getTypeName()+"."+getTag(ord));
    }    
    
    /**
     * Return if the specified tag is supported.  
     */
    public boolean isTag(String tag) 
    {
      return byTag.get(tag) != null;
    }        
    
    /**
     * Get the ordinal for the specified tag or throw IllegalArgumentException
     * if not a valid tag.
     */
    public int tagToOrdinal(String tag) 
    {
      Integer ord = byTag.get(tag);
      if (ord == null) throw new IllegalArgumentException(tag);
      return ord.intValue();
    }        
    
    /**
     * Add ordinal/tag mapping pair to this instance.
     */
    public void add(int ord, String tag) 
    {
      // Re-adding an ordinal with a new tag replaces it in byOrdinal, but the old tag still maps
      // to that ordinal in byTag.
      byOrdinal.put(ord, tag);
      byTag.put(tag, ord);
    }        
    
    private IntHashMap byOrdinal = new IntHashMap();
    private HashMap<String,Integer> byTag = new HashMap<>();
    private BBitString instance;
    private int[] ordinals;
  }

}
