/*
 * Records one change to a component tree (slot value change, add, remove, rename, reorder, flags
 * or facets change, recategorize) as a value object that locates its target by an ord plus an
 * optional path of frozen slot indexes. The static make methods fill the fields each event kind
 * needs. encode and decode carry only the event id, ord, index path and slot name, so value,
 * flags, facets, old name, properties and old mask are lost on a round trip. After decoding,
 * getComplex resolves the ord against a root, walks the index path, caches the result and fills in
 * the slot name. equals and hashCode use the same four fields that are encoded.
 */
package com.tridium.dataRecovery;

import com.tridium.sys.schema.NSlot;
import com.tridium.util.ArrayUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

import javax.baja.category.BCategoryMask;
import javax.baja.io.BIEncodable;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BDataRecoveryComponentEvent encapsulates a component event in an encodable form.
 */
public class
BDataRecoveryComponentEvent
    extends BObject
    implements BIEncodable
{

    public static final Type TYPE = Sys.loadType(BDataRecoveryComponentEvent.class);

    /**
     * Its ord is null. decode and decodeFromString read no instance state, so any instance can act
     * as the receiver that builds a new event.
     */
    public static final BDataRecoveryComponentEvent DEFAULT = new BDataRecoveryComponentEvent();

    /**
     * Indexed directly by eventId in toString. The make methods here use ids 0, 1, 2, 3, 4, 6, 7
     * and 10, so no factory in this class produces topicFired, knobAdded or knobRemoved.
     */
    protected static final String[] ID_STRINGS = new String[] {

        "changed", "added", "removed", "renamed", "reordered", "topicFired",
        "flagsChanged", "facetsChanged", "knobAdded", "knobRemoved", "recategorized"

    };

    ////////////////////////////////////////////////////////////////
    // Create
    ////////////////////////////////////////////////////////////////

    /**
     * Private internal constructor used by decode() method.
     */
    private
    BDataRecoveryComponentEvent(int id, String slotName, int[] slotIndex, BOrd ord)
    {
        // Used only by decode, so it restores just the encoded fields. Every other field keeps its
        // default: flags stays -1, and value, facets and comp stay null.
        this.eventId = id;
        this.slotName = slotName;
        this.slotIndex = slotIndex;
        this.ord = ord;
    }
    
    /**
     * The no-arg constructor is private so clients have to use one
     * of the make methods.
     */
    private
    BDataRecoveryComponentEvent()
    {
    }
    
    /**
     * A frozen slot's index is stored as a one-element path. encode then writes the index instead
     * of the name, and getComplex finds the name again from the index. Dynamic slots, or slots
     * whose cast fails, keep a null path and are encoded by name.
     */
    public static BDataRecoveryComponentEvent
    makeChangeEvent(BComponent comp, Slot slot, BValue value)
    {
        BDataRecoveryComponentEvent ce = new BDataRecoveryComponentEvent();
        ce.eventId = 0;
        ce.comp = comp;
        ce.ord = comp.getOrdInSpace();
        ce.slotName = slot.getName();
        if(slot.isFrozen())
        {
            try
            {
                // The catch swallows any failure here, such as a frozen slot that is not an NSlot,
                // and leaves slotIndex null.
                int slotIdx = ((NSlot)slot).index;
                ce.slotIndex = new int[1];
                ce.slotIndex[0] = slotIdx;
            }
            catch (Throwable t)
            {
            }
        }
        ce.value = value;
        return ce;
    }
    
    /**
     * The caller supplies the path. getComplex descends through every index except the last,
     * starting from the ord's target, and uses the last index to identify the slot. The slot name
     * is kept in memory, but encode drops it whenever a real path is present.
     */
    public static BDataRecoveryComponentEvent
    makeChangeEvent(BComplex comp, BOrd compOrd, int[] slotIndex, Slot slot, BValue value)
    {
        BDataRecoveryComponentEvent ce = new BDataRecoveryComponentEvent();
        ce.eventId = 0;
        ce.comp = comp;
        ce.slotIndex = slotIndex;
        ce.ord = compOrd;
        ce.slotName = slot.getName();
        ce.value = value;
        return ce;
    }

    /**
     * flags and facets are held only in memory. They are not part of the encoded form.
     */
    public static BDataRecoveryComponentEvent
    makeAddEvent(BComponent comp, String slotName, BValue value, int flags, BFacets facets)
    {
        BDataRecoveryComponentEvent ce = new BDataRecoveryComponentEvent();
        ce.eventId = 1;
        ce.comp = comp;
        ce.ord = comp.getOrdInSpace();
        ce.slotName = slotName;
        ce.value = value;
        ce.flags = flags;
        ce.facets = facets;
        return ce;
    }

    public static BDataRecoveryComponentEvent
    makeRemoveEvent(BComponent comp, String slotName)
    {
        BDataRecoveryComponentEvent ce = new BDataRecoveryComponentEvent();
        ce.eventId = 2;
        ce.comp = comp;
        ce.ord = comp.getOrdInSpace();
        ce.slotName = slotName;
        return ce;
    }

    /**
     * @param comp The parent component of the renamed slot.
     * @param oldSlotName The old slot name.
     * @param slotName The new slot name.
     */
    public static BDataRecoveryComponentEvent
    makeRenameEvent(BComponent comp, String oldSlotName, String slotName)
    {
        // slotName holds the new name, so the encoded event keeps only the new name.
        BDataRecoveryComponentEvent ce = new BDataRecoveryComponentEvent();
        ce.eventId = 3;
        ce.comp = comp;
        ce.ord = comp.getOrdInSpace();
        ce.slotName = slotName;
        ce.oldSlotName = oldSlotName;
        return ce;
    }

    /**
     * No slot name is set, and the property array is not encoded. A decoded reorder event carries
     * only its ord.
     */
    public static BDataRecoveryComponentEvent
    makeReorderEvent(BComponent comp, Property[] properties)
    {
        BDataRecoveryComponentEvent ce = new BDataRecoveryComponentEvent();
        ce.eventId = 4;
        ce.comp = comp;
        ce.ord = comp.getOrdInSpace();
        ce.properties = properties;
        return ce;
    }

    public static BDataRecoveryComponentEvent
    makeFlagsChangeEvent(BComponent comp, String slotName, int newFlags)
    {
        BDataRecoveryComponentEvent ce = new BDataRecoveryComponentEvent();
        ce.eventId = 6;
        ce.comp = comp;
        ce.ord = comp.getOrdInSpace();
        ce.slotName = slotName;
        ce.flags = newFlags;
        return ce;
    }

    public static BDataRecoveryComponentEvent
    makeFacetsChangeEvent(BComponent comp, String slotName, BFacets newFacets)
    {
        BDataRecoveryComponentEvent ce = new BDataRecoveryComponentEvent();
        ce.eventId = 7;
        ce.comp = comp;
        ce.ord = comp.getOrdInSpace();
        ce.slotName = slotName;
        ce.facets = newFacets;
        return ce;
    }

    /**
     * The new mask is stored in the shared value field, which is why getCategoryMask casts value.
     */
    public static BDataRecoveryComponentEvent
    makeRecategorizeEvent(BComponent comp, BCategoryMask newValue, BCategoryMask oldValue)
    {
        BDataRecoveryComponentEvent ce = new BDataRecoveryComponentEvent();
        ce.eventId = 10;
        ce.comp = comp;
        ce.ord = comp.getOrdInSpace();
        ce.value = newValue;
        ce.oldMask = oldValue;
        return ce;
    }

    ////////////////////////////////////////////////////////////////
    // Fields
    ////////////////////////////////////////////////////////////////

    /**
     * Get the component event id.
     *
     * @return the component event id.
     */
    public int getId()
    {
        return eventId;
    }

    /**
     * Get the property or action slot name this event applies to.
     *
     * @return the slot name
     */
    public String getSlotName()
    {
        return slotName;
    }

    /**
     * Get the component this event applies to.
     *
     * @param comp The base object in which to resolve the component.
     * @return the component or null if the resolved complex is not a component
     */
    public BComponent getComponent(BObject comp)
    {
        // asComponent yields null when the resolved complex is not a component, for example a
        // struct reached through the index path.
        return getComplex(comp).asComponent();
    }
    
    /**
     * Get the complex this event applies to.
     */
    public BComplex getComplex(BObject rootContainer)
    {
        // check for cached value
        if (comp != null)  return comp;

        // lookup starting complex
        comp = (BComplex) ord.get(rootContainer);

        // drill deeper if necessary
        if (slotIndex != null)
        {
            // Every index but the last selects a child. At each level the code scans the current
            // complex for a frozen slot with that index and descends into its value. For path
            // [3,5,7] it takes slot index 3 of the ord's target, then index 5 of that child, and
            // leaves 7 for the slot itself.
            int len = slotIndex.length;
            for(int i=0; i<len-1; i++)
            {
                boolean found = false;
                SlotCursor sc = comp.getSlots();
                while(sc.next())
                {
                    Slot s = sc.slot();
                    if (s.isFrozen())
                    {
                        int idx = ((NSlot)s).index;
                        if (idx == slotIndex[i])
                        {
                            comp = sc.get().asComplex();
                            found = true;
                            break;
                        }
                    }
                }

                if (!found)
                {
                    // A missing index stops resolution. comp already holds the partially walked
                    // result at this point.
                    throw new IllegalStateException("Could not retrieve complex.");
                }
            }
            
            // A last index of -1 marks "no slot". A name is looked up only when none is known,
            // which is the case after decode for any real path.
            int lastIdx = slotIndex[len-1];
            if (slotName == null && lastIdx != -1)
            {
                SlotCursor sc = comp.getSlots();
                while(sc.next())
                {
                    Slot s = sc.slot();
                    if (s.isFrozen())
                    {
                        // Frozen slots that cannot be read as NSlot are skipped instead of
                        // aborting the search.
                        try
                        {
                            if (((NSlot)s).index==lastIdx)
                            {
                                slotName = s.getName();
                                break;
                            }
                        }
                        catch(Throwable t)
                        {}
                    }
                }
            }
        }

        // The result stays cached in comp, so later calls return it and ignore their rootContainer
        // argument.
        return comp;
    }

    /**
     * Get the new property value if available.  This may return
     * null if there is no value.
     */
    public BValue getValue()
    {
        return value;
    }

    /**
     * Get the flags if available.
     * This returns -1 if there are no flags.
     */
    public int getFlags()
    {
        return flags;
    }

    /**
     * Get the facets if available.
     * This may return null if there are no facets.
     */
    public BFacets getFacets()
    {
        return facets;
    }

    /**
     * Get the old slot name if available (rename events only).
     * This may return null if not applicable.
     */
    public String getOldSlotName()
    {
        return oldSlotName;
    }

    /**
     * Get the dynamic properties if available (reorder events only).
     * This may return null if not applicable.
     */
    public Property[] getDynamicProperties()
    {
        return properties;
    }

    /**
     * Get the new CategoryMask. This method is used for recategorize events only.
     */
    public BCategoryMask getCategoryMask()
    {
        return (BCategoryMask)value;
    }

    /**
     * Get the old CategoryMask. This method is used for recategorize events only.
     */
    public BCategoryMask getOldCategoryMask()
    {
        return oldMask;
    }

    ////////////////////////////////////////////////////////////////
    // BObject
    ////////////////////////////////////////////////////////////////

    /**
     * @see javax.baja.sys.BObject#toString(Context context)
     */
    public String toString(Context context)
    {
        StringBuilder buf = new StringBuilder();
        // Throws ArrayIndexOutOfBoundsException for an id beyond the table.
        buf.append(ID_STRINGS[eventId]).append(" ");
        // A resolved component prints its display path. An unresolved event prints the raw ord
        // text instead.
        if (comp instanceof BComponent)
        {
            buf.append(((BComponent)comp).toDisplayPathString(context));
        }
        else if ((comp==null || slotIndex==null) && ord!=null)
        {
            // give up trying to resolve, just append the ord
            buf.append(ord.toString());
        }

        int len = 0;
        if (slotIndex != null)
        {
            len = slotIndex.length;

            // Handle the parent ords
            if (comp != null && !(comp instanceof BComponent))
            {
                // When the slot name is known, the last index names that slot, and the name is
                // appended later. So only len-1 indexes are walked here; otherwise all of them
                // are.
                int pathLen = slotName != null ? len - 1 : len;
                
                // get outer parent component and ord
                BComponent pComp = comp.getParentComponent();
                assert pComp != null;
                buf.append(pComp.toDisplayPathString(context));

                // continue to get parent slots
                BComplex pc = (BComplex)ord.get(pComp);
                // Walking up from pc to the outer component, each property name is inserted at the
                // same point. Names therefore end up outermost first: with pc at a/b/c under a,
                // "/c" is inserted, then "/b" before it.
                int begin = buf.length();
                BComplex parent = pc;
                while (parent != null && pComp != parent)
                {
                    buf.insert(begin, '/');
                    buf.insert(begin+1, SlotPath.unescape(parent.getPropertyInParent().getName()));
                    parent = parent.getParent();
                }
                
                // Appends the names of the indexed slots and descends into each except the last,
                // following the same matching rule as getComplex.
                for(int i=0; i<pathLen; i++)
                {
                    boolean found = false;
                    SlotCursor sc = pc.getSlots();
                    while(sc.next())
                    {
                        Slot s = sc.slot();
                        if (s.isFrozen())
                        {
                            int idx = ((NSlot)s).index;
                            if (idx == slotIndex[i])
                            {
                                buf.append('/').append(SlotPath.unescape(s.getName()));
                                if (i != pathLen-1)
                                {
                                    pc = sc.get().asComplex();
                                }
                                found = true;
                                break;
                            }
                        }
                    }
                    
                    if (!found)
                    {
                        throw new IllegalStateException("Invalid slot index " + slotIndex[i]);
                    }
                }
            }
        }

        // The slot name is printed unescaped, even when indexes are shown too.
        if (slotName != null)
        {
            buf.append("/").append(SlotPath.unescape(slotName));
        }

        // The raw path is also listed, e.g. "[3,5]".
        if (len > 0)
        {
            buf.append("[");
            for(int i=0; i<len; i++)
            {
                if (i > 0) buf.append(',');
                buf.append(slotIndex[i]);
            }
            buf.append("]");
        }

        if (value != null)
        {
            buf.append(", ").append(value.toString(context));
        }

        // -1 is the "no flags" sentinel, so only add and flags-change events print flags.
        if (flags != -1)
        {
            buf.append(", flags={").append(Flags.toDisplayString(flags, context)).append("}");
        }

        if (facets != null)
        {
            buf.append(", facets={").append(facets.toString(context)).append("}");
        }

        if (oldSlotName != null)
        {
            buf.append(", oldSlotName=").append(oldSlotName);
        }

        if (oldMask != null)
        {
            buf.append(", oldMask=").append(oldMask);
        }

        if (properties != null)
        {
            buf.append(": {");
            for(int i=0; i<properties.length; i++)
            {
                if (i > 0) buf.append(',');
                buf.append(properties[i].getName());
            }
            buf.append("}");
        }

        return buf.toString();
    }
    
    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        // -1 marks "not yet computed". A hash that really equals -1 is recomputed on every call.
        // XOR makes the index contribution order-insensitive, so paths [1,2] and [2,1] hash alike.
        if (hashCode==-1)
        {
            // xor of event id, ord, slotName and slot indexes
            int hash = 0xb ^ this.eventId;
            if (ord != null)     hash = hash ^ ord.hashCode();
            if (slotName != null)     hash = hash ^ slotName.hashCode();
            if (slotIndex != null)
            {
                for(int i: slotIndex)
                {
                    hash = hash ^ i;
                }
            }
            hashCode = hash;
        }
        return hashCode;
    }


    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj)
    {
          if (obj instanceof BDataRecoveryComponentEvent)
          {
              BDataRecoveryComponentEvent opo = (BDataRecoveryComponentEvent)obj;

              // Identity covers only id, ord, index path (compared by content) and slot name. Two
              // changes to the same slot with different values are therefore equal.
              return (this.eventId == opo.eventId) &&
                ((this.ord==opo.ord) || (this.ord!=null && this.ord.equals(opo.ord))) &&
                (Arrays.equals(slotIndex, opo.slotIndex)) &&
                (Objects.equals(slotName, opo.slotName) ||
                ((this.slotName!=null && this.slotName.equals(opo.slotName))));
          }
          else
          {
              return false;
          }
    }

    /**
     * @see javax.baja.io.BIEncodable#encode(java.io.DataOutput)
     */
    public void encode(DataOutput out)
         throws IOException
    {
        // Written as one byte, and decode reads it back signed, so ids up to 127 round trip. All
        // ids here are at most 10.
        out.writeByte(this.eventId); //should only have low ids
        // ord must be non-null here. Calling ord.encode on a null reference throws
        // NullPointerException.
        ord.encode(out);
        
        // The layout after the ord is a boolean for "path present", then true plus an int for each
        // index, then a false terminator, then a boolean for "name present" plus a UTF name. Path
        // [4] writes true, true, 4, false, false.
        int slotIndexLen = this.slotIndex !=null? this.slotIndex.length: 0;
        boolean useSlotName = false;
        if (slotIndexLen > 0)
        {
            // A lone -1 counts as no path, so the slot name is written instead.
            if (slotIndexLen != 1 || this.slotIndex[0] != -1)
            {
                useSlotName = true;
                out.writeBoolean(true);
                for(int i=0; i<slotIndexLen; i++)
                {
                    out.writeBoolean(true);
                    out.writeInt(this.slotIndex[i]);
                }
                out.writeBoolean(false);
            }
            else
            {
                out.writeBoolean(false);
            }
        }
        else
        {
            out.writeBoolean(false);
        }
        
        // The name is written only when no path was written, because getComplex can recover it
        // from the last index.
        boolean needsSlotName = !useSlotName && this.slotName != null;
        out.writeBoolean(needsSlotName);
        if (needsSlotName)
        {
            out.writeUTF(this.slotName);
        }
    }

    /**
     * @see javax.baja.io.BIEncodable#decode(java.io.DataInput)
     */
    public BObject decode(DataInput in)
        throws IOException
    {
        // Reads fields in exactly the order encode writes them.
        int id = in.readByte();
        BOrd ord = (BOrd) BOrd.DEFAULT.decode(in);

        int[] slotIndex = null;
        if (in.readBoolean())
        {
            // Capacity starts at 1 and each growth adds min(capacity, 10). It runs 1, 2, 4, 8, 16,
            // 26, 36, and so on.
            int max = 1;
            int len = 0;
            int[] list = new int[max];
            while(in.readBoolean())
            {
                if (len>=max)
                {
                    int inc = Math.min(max, 10);
                    max += inc;
                    list = ArrayUtil.grow(list, max);
                }
                list[len++] = in.readInt();
            }
            
            // The array is trimmed to the entries actually read. Four entries in a capacity-4
            // array are kept as is; five entries in capacity 8 are copied to length 5.
            if (len != max)
            {
                // trim the array
                slotIndex = new int[len];
                System.arraycopy(list, 0, slotIndex, 0, len);
            }
            else
            {
                slotIndex = list;
            }
        }
        
        String slotName = null;
        if (in.readBoolean())
        {
            slotName = in.readUTF();
        }

        // Only these four fields come back. comp is null, so the first getComplex call must
        // resolve the ord.
        return new BDataRecoveryComponentEvent(id, slotName, slotIndex, ord);
    }

    /**
     * @see javax.baja.io.BIEncodable#encodeToString()
     */
    public String encodeToString()
         throws IOException
    {
        ByteBuffer buf = new ByteBuffer();
        this.encode(buf);
        // Uses the standard Base64 alphabet. decodeFromString must be given text from the same
        // encoder.
        return Base64.getEncoder().encodeToString(buf.toByteArray());
    }

    /**
     * @see javax.baja.io.BIEncodable#decodeFromString(String)
     */
    public BObject decodeFromString(String s)
         throws IOException
    {
        return this.decode(new ByteBuffer(Base64.getDecoder().decode(s)));
    }
    
    int getEncodingLen()
    {
        // The 3 counts the id byte, the path-present flag and the name-present flag.
        int len = 3;
        
        // The ord is counted as the modified UTF-8 size of its encodeToString text, including the
        // two-byte length.
        len += numBytesToEncode(ord.encodeToString());

        int slotIndexLen = this.slotIndex !=null? this.slotIndex.length: 0;
        boolean useSlotName = false;
        if (slotIndexLen > 0 && (slotIndexLen != 1 || this.slotIndex[0] != -1))
        {
            useSlotName = true;
            // Each index costs a marker byte plus a 4-byte int, and one more byte is added for the
            // terminator. Path [3,5] adds 11.
            len += slotIndexLen * 5 + 1;
        }
        
        // This mirrors the condition in encode, so the name is counted exactly when encode writes
        // it.
        boolean needsSlotName = !useSlotName && this.slotName != null;
        if (needsSlotName)
        {
            len += numBytesToEncode(this.slotName);
        }
        
        return len;
    }
    
    /**
     * Sizes follow modified UTF-8. Chars 0x01 to 0x7F take one byte, NUL and 0x80 to 0x7FF take
     * two, and higher chars, including each surrogate, take three. "é" (0xE9) gives 2 + 2 = 4.
     */
    private int numBytesToEncode(String str)
    {
        int len = str.length();
        int bytes = 0;
        char c;
        for(int i=0; i<len; i++)
        {
            c = str.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)
            {
              bytes++;
            }
            else if (c > 0x07FF)
            {
              bytes += 3;
            }
            else
            {
              bytes += 2;
            }
        }
        
        // too long for a modified UTF-8 string
        if (bytes > 0xFFFF)
        {
            // writeUTF rejects strings over 65535 encoded bytes, and such strings are counted as 0
            // here.
            return 0;
        }
        else
        {
            // The 2 is the unsigned length prefix that writeUTF puts before the bytes.
            return bytes + 2;
        }
    }

    /**
     * @see BIEncodable#getType()
     */
    public Type getType()
    {
        return TYPE;
    }

    ////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////

    private int eventId;
    /**
     * Frozen slot index path. All but the last entry select nested children, and the last entry
     * identifies the slot; a lone -1 means no slot.
     */
    private int[] slotIndex = null;
    private String slotName = null;
    /**
     * Set by the make methods, or filled and cached by getComplex.
     */
    private BComplex comp = null; //optional
    private BOrd ord = null; //required
    /**
     * Caches hashCode, with -1 meaning not yet computed.
     */
    private int hashCode = -1;
    /**
     * For recategorize events this holds the new category mask.
     */
    private BValue value = null;
    /**
     * -1 means no flags. Only add and flags-change events set it.
     */
    private int flags = -1;
    private BFacets facets = null;
    private String oldSlotName = null;
    private Property[] properties = null;
    private BCategoryMask oldMask = null;
}
