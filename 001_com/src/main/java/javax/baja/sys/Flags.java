/*
 * Defines the bit masks for slot flags and a table of Flag descriptors, each pairing a mask with a
 * one-character symbol, a name and a lexicon key. A static initializer indexes that table by bit,
 * name and symbol. The is* predicates test one bit of the flags a BComplex reports for a slot.
 * encodeToString and decodeFromString convert between a mask and a symbol string, and
 * toDisplayString builds localized names, all by walking the table in order. setAllReadonly
 * changes READONLY on a component's properties inside one transaction.
 */
package javax.baja.sys;

import java.util.HashMap;

import javax.baja.nre.util.IntHashMap;
import javax.baja.sync.Transaction;
import javax.baja.util.Lexicon;

/**
 * Flags provides convenience accessors for parsing a slot's flag bits.
 *
 */
public final class Flags
{

  /**
   * Each constant is a distinct single bit, so masks combine with | and are tested with &; bits 17
   * through 27 are unassigned between NON_CRITICAL (bit 16) and USER_DEFINED_1 (bit 28).
   */
  public static final int READONLY             = 0x01;
  public static final int TRANSIENT            = 0x02;
  public static final int HIDDEN               = 0x04;
  public static final int SUMMARY              = 0x08;
  public static final int ASYNC                = 0x10;
  public static final int NO_RUN               = 0x20;
  public static final int DEFAULT_ON_CLONE     = 0x40;
  public static final int CONFIRM_REQUIRED     = 0x80;
  public static final int OPERATOR             = 0x100;
  public static final int EXECUTE_ON_CHANGE    = 0x200;
  public static final int FAN_IN               = 0x400;
  public static final int NO_AUDIT             = 0x800;
  public static final int COMPOSITE            = 0x1000;
  public static final int REMOVE_ON_CLONE      = 0x2000;
  public static final int METADATA             = 0x4000;
  public static final int LINK_TARGET          = 0x8000;
  public static final int NON_CRITICAL         = 0x10000;
  public static final int USER_DEFINED_1       = 0x10000000;
  public static final int USER_DEFINED_2       = 0x20000000;
  public static final int USER_DEFINED_3       = 0x40000000;
  /**
   * This is the int sign bit, so the value is negative; the predicates compare with != 0 rather
   * than > 0, which keeps this bit testable.
   */
  public static final int USER_DEFINED_4       = 0x80000000;

  public static Flag[] getFlags() 
  { 
    // The array is cloned so callers can reorder or overwrite entries without changing the table
    // that encoding and decoding walk; the Flag objects themselves are shared.
    return (Flag[])FLAGS.clone(); 
  }
  
  /**
   * Query the meta data of a single flag by bit.
   */
  public static Flag getByBit(int bit)
  {
    // Keys are the single masks from FLAGS, so a combined value such as READONLY|HIDDEN (0x05)
    // matches no entry.
    return (Flag)byBit.get(bit);
  }
  
  /**
   * Query the meta data of a single flag by name.
   */
  public static Flag getByName(String name)
  {
    // HashMap keys are case sensitive: "noRun" matches but "norun" does not, and an unknown name
    // yields null.
    return (Flag)byName.get(name);
  }  

  /**
   * Query the meta data of a single flag by symbol.
   */
  public static Flag getBySymbol(char symbol)
  {
    // The bound check keeps chars at or above 128, such as 'é' (233), from indexing past the
    // array; chars below 128 with no flag hit empty slots and also give null.
    if (symbol >= bySymbol.length) 
      return null;
    return bySymbol[symbol];
  }  

  public static boolean isTransient(BComplex complex, Slot slot) { return (complex.getFlags(slot) & TRANSIENT) != 0; }
  public static boolean isReadonly(BComplex complex, Slot slot) { return (complex.getFlags(slot) & READONLY) != 0; }
  public static boolean isHidden(BComplex complex, Slot slot) { return (complex.getFlags(slot) & HIDDEN) != 0; }
  public static boolean isSummary(BComplex complex, Slot slot) { return (complex.getFlags(slot) & SUMMARY) != 0; }  
  public static boolean isAsync(BComplex complex, Slot slot) { return (complex.getFlags(slot) & ASYNC) != 0; }  
  public static boolean isNoRun(BComplex complex, Slot slot) { return (complex.getFlags(slot) & NO_RUN) != 0; }  
  public static boolean isDefaultOnClone(BComplex complex, Slot slot) { return (complex.getFlags(slot) & DEFAULT_ON_CLONE) != 0; }  
  public static boolean isConfirmRequired(BComplex complex, Slot slot) { return (complex.getFlags(slot) & CONFIRM_REQUIRED) != 0; }  
  public static boolean isOperator(BComplex complex, Slot slot) { return (complex.getFlags(slot) & OPERATOR) != 0; }
  /**
   * There is no admin bit; admin is simply the absence of OPERATOR, so exactly one of isOperator
   * and isAdmin is true for a slot.
   */
  public static boolean isAdmin(BComplex complex, Slot slot) { return (complex.getFlags(slot) & OPERATOR) == 0; }  
  public static boolean isExecuteOnChange(BComplex complex, Slot slot) { return (complex.getFlags(slot) & EXECUTE_ON_CHANGE) != 0; }  
  public static boolean isFanIn(BComplex complex, Slot slot) { return (complex.getFlags(slot) & FAN_IN) != 0; }  
  public static boolean isNoAudit(BComplex complex, Slot slot) { return (complex.getFlags(slot) & NO_AUDIT) != 0; }  
  public static boolean isComposite(BComplex complex, Slot slot) { return (complex.getFlags(slot) & COMPOSITE) != 0; }  
  public static boolean isRemoveOnClone(BComplex complex, Slot slot) { return (complex.getFlags(slot) & REMOVE_ON_CLONE) != 0; }  
  public static boolean isMetadata(BComplex complex, Slot slot) { return (complex.getFlags(slot) & METADATA) != 0; }
  public static boolean isLinkTarget(BComplex complex, Slot slot) { return (complex.getFlags(slot) & LINK_TARGET) != 0; }
  public static boolean isNonCritical(BComplex complex, Slot slot) { return (complex.getFlags(slot) & NON_CRITICAL) != 0; }
  public static boolean isUserDefined1(BComplex complex, Slot slot) { return (complex.getFlags(slot) & USER_DEFINED_1) != 0; }
  public static boolean isUserDefined2(BComplex complex, Slot slot) { return (complex.getFlags(slot) & USER_DEFINED_2) != 0; }
  public static boolean isUserDefined3(BComplex complex, Slot slot) { return (complex.getFlags(slot) & USER_DEFINED_3) != 0; }
  public static boolean isUserDefined4(BComplex complex, Slot slot) { return (complex.getFlags(slot) & USER_DEFINED_4) != 0; }

  /** 
   * Walk the properties of a Component, setting or clearing the
   * READONLY flag on every property which is not a subcomponent.
   * When clearing, the flag is left in place on static properties
   * whose default flags include READONLY.  All changes are made
   * within a single transaction.
   */
  public static void setAllReadonly(BComponent comp, boolean on, Context cx)
  {                                          
    // The context returned here is passed to every setFlags call and to Transaction.end so all
    // changes belong to the same transaction.
    cx = Transaction.start(comp, cx);
    Property[] props = comp.getPropertiesArray();
    for(int i=0; i<props.length; ++i)
    {                                                       
      Property prop = props[i];

      // skip subcomponents
      if (comp.get(prop) instanceof BComponent) continue;
      
      int flags = comp.getFlags(prop);                 
      if (on)
      {
        // set readonly at the instance level
        if ((flags & Flags.READONLY) == 0)
        {
          flags |= Flags.READONLY;
          // setFlags is only called when the bit actually changes, so properties that are already
          // readonly are not touched.
          comp.setFlags(prop, flags, cx);
        }
      }
      else
      {
        // clear readonly at the instance level unless it is a static default
        if ((flags & Flags.READONLY) != 0 && (prop.isDynamic() || (prop.getDefaultFlags() & Flags.READONLY) == 0))
        {
          flags &= ~Flags.READONLY;
          comp.setFlags(prop, flags, cx);
        }
      }
    }                     
    
    try
    {
      // Transaction.end may throw a checked exception, which is wrapped so this method declares
      // none.
      Transaction.end(comp, cx);
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException("setAllReadonly failed", e);
    }
  }  

  /**
   * Encode the specified flags to a human readable string symbols.
   * @see Flags#decodeFromString
   */
  public static String encodeToString(int flags)
  {
    // Symbols come out in FLAGS order, not bit order, and bits with no table entry are dropped;
    // for example 0x10005 gives "rhN".
    StringBuffer s = new StringBuffer(32);
    for(int i=0; i<FLAGS.length; ++i)
      if (((FLAGS[i].mask & flags)) != 0)
        s.append(FLAGS[i].symbol);
    return s.toString();
  }

  /**
   * Decode the specified flag symbols previously encoded
   * with a call to encodeToString.
   */
  public static int decodeFromString(String flags)
  {
    // An empty string gives 0; unknown symbols are skipped and repeats OR into the same bit, so
    // "rrh?" gives 0x05.
    int val = 0;
    for(int i=0; i<flags.length(); ++i)
    {
      char c = flags.charAt(i);
      Flag f = getBySymbol(c);
      if (f != null) val |= f.mask;
    }
    return val;
  }

  /**
   * Convert to a localize display string.
   */
  public static String toDisplayString(int flags, Context cx)
  {
    // Zero gets its own "flag.none" text instead of an empty string.
    if (flags == 0)
      return Lexicon.make(Sys.getBajaModule(), cx).getText("flag.none");

    StringBuffer buf = new StringBuffer();
    for(int i=0; i<FLAGS.length; ++i)
    {
      Flag f = FLAGS[i];
      if (((f.mask & flags)) != 0)
      {
        // The separator goes before every entry except the first, so 0x03 gives the readonly and
        // transient display names joined by ", ".
        if (buf.length() > 0)
          buf.append(',').append(' ');
        buf.append(f.getDisplayName(cx));
      }
    }

    return buf.toString();
  }


//////////////////////////////////////////////////////////////////////////
// Flag 
//////////////////////////////////////////////////////////////////////////

  public static class Flag
  {
    Flag(int mask, char symbol, String name)
    {
      this.mask   = mask;
      this.symbol = symbol;
      this.name   = name;
      // The key is built once here, e.g. "flag.noRun", and looked up in the baja module lexicon on
      // each getDisplayName call.
      this.lexKey = "flag." + name;
    }

    public int  getMask()   { return mask; }
    public char getSymbol() { return symbol; }
    public String getName() { return name; }
    public String getDisplayName(Context cx)
    {
      return Lexicon.make(Sys.getBajaModule(), cx).getText(lexKey);
    }

    public String toString() { return name; }

    String name;
    char symbol;
    int  mask;
    String lexKey;
  }

//////////////////////////////////////////////////////////////////////////
// Defs 
//////////////////////////////////////////////////////////////////////////

  private static final Flag[] FLAGS =
  { 
    
    new Flag(READONLY,             'r', "readonly"),             
    new Flag(TRANSIENT,            't', "transient"),    
    new Flag(HIDDEN,               'h', "hidden"),               
    new Flag(SUMMARY,              's', "summary"),    
    new Flag(ASYNC,                'a', "async"),               
    new Flag(NO_RUN,               'n', "noRun"),    
    new Flag(DEFAULT_ON_CLONE,     'd', "defaultOnClone"),                 
    new Flag(CONFIRM_REQUIRED,     'c', "confirmRequired"),         
    new Flag(OPERATOR,             'o', "operator"),            
    new Flag(EXECUTE_ON_CHANGE,    'x', "executeOnChange"),    
    new Flag(FAN_IN,               'f', "fanIn"),                   
    new Flag(NO_AUDIT,             'A', "noAudit"),            
    new Flag(COMPOSITE,            'p', "composite"),            
    new Flag(REMOVE_ON_CLONE,      'R', "removeOnClone"),  
    new Flag(METADATA,             'm', "metadata"), 
    new Flag(NON_CRITICAL,         'N', "nonCritical"),     
    new Flag(LINK_TARGET,          'L', "linkTarget"),      
    
    new Flag(USER_DEFINED_1,       '1', "userDefined1"), 
    new Flag(USER_DEFINED_2,       '2', "userDefined2"), 
    new Flag(USER_DEFINED_3,       '3', "userDefined3"), 
    new Flag(USER_DEFINED_4,       '4', "userDefined4"), 

  };
  
  private static final IntHashMap byBit = new IntHashMap();
  private static final HashMap<String, Flag> byName = new HashMap<>();
  /**
   * Indexed directly by the symbol char; 128 slots cover ASCII, which holds every symbol in FLAGS.
   */
  private static final Flag[] bySymbol = new Flag[128];
  static
  {                                                       
    for(int i=0; i<FLAGS.length; ++i)
    {
      Flag f = FLAGS[i];
      byBit.put(f.mask, f);
      byName.put(f.name, f);
      // A repeated mask, name or symbol would overwrite the earlier entry; each of the 21 entries
      // in FLAGS has distinct values for all three.
      bySymbol[f.symbol] = f;
    }
  }
}
