/*
 * Gives a single history, named by a BHistoryId within a BHistorySpace, its runtime object: its
 * records are read through timeQueryCursor, and its configuration is shown as a property
 * container. Slot reads go to getConfig() and come back wrapped by HistoryProperty with this type;
 * incoming HistorySlot and HistoryProperty wrappers are unwrapped to their slot field before
 * reaching the config. Each write (set, add, remove, rename, flags, facets, reorder) is handled in
 * one of two ways. On a BFoxHistorySpace it is sent over the fox channel. On a BHistoryDatabase it
 * is applied to a copy of the stored config, mirrored onto the source container that
 * getPropertySource finds, and the copy is saved in a finally block. Subscriptions are kept in a
 * map guarded by this object, while subclasses keep a per-source count through
 * updateHistorySubscriptionCount. getAgents trims the agent list by whether the config's record is
 * a trend record with a chartable value type.
 */
package com.tridium.history;

import com.tridium.history.fox.BFoxHistorySpace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.category.BCategoryMask;
import javax.baja.category.BCategoryService;
import javax.baja.collection.BITable;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistorySpace;
import javax.baja.history.BIChartableHistoryAgent;
import javax.baja.history.BIHistory;
import javax.baja.history.BIHistorySource;
import javax.baja.history.BIPollableHistorySource;
import javax.baja.history.BITrendHistoryAgent;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistoryException;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.nav.BINavNode;
import javax.baja.space.BSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFloat;
import javax.baja.sys.BIPropertyContainer;
import javax.baja.sys.BIcon;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Flags;
import javax.baja.sys.NoSuchSlotException;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;

/**
 * BHistory is the baja runtime object for a history in a BHistorySpace.
 */
public abstract class BHistory
		extends BObject
		implements BIHistory, BITable<BHistoryRecord>
{
	// Type
	
	public Type getType() 
	{ 
		// Returns the shared TYPE loaded once for this class, which is also the owner type given
		// to every wrapped slot made in the slot methods below.
		return TYPE; 
	}

	/*-----------------------------------------------------------
	 * Fields
	 *-----------------------------------------------------------*/
	
	/**
	 * The internal type for this class
	 */
	public static final Type TYPE = Sys.loadType(BHistory.class);

	/*-----------------------------------------------------------
	 * Constructors
	 *-----------------------------------------------------------*/
	
	/**
	 * Control constructor
	 */
	public BHistory(BHistorySpace space, BHistoryId id)
	{
		// Both values are stored without checks. id drives hashCode, equals, ords, nav lookups and
		// audit paths, and the class of space decides how every config write below is routed.
		this.space = space;
		this.id = id;
	}
	
	
	/**
	 * Return the space this history is attached to.
	 */
	public BHistorySpace getHistorySpace()
	{
		return space;	
	}
	
	/**
	 * Get the Id of this history.
	 * @see #getHistorySpace()
	 */
	public BHistoryId getId()
	{
		return id;	
	}
	
	/*-----------------------------------------------------------
	 * BITable 
	 *-----------------------------------------------------------*/
	
	/**
	 * Return a cursor over the history records in this history table
	 * between the given start and end times.
	 * 
	 * @param inclusiveStartTime the start of the time range.
	 * @param inclusiveEndTime the end of the time range.
	 * @param descending whether to return the records newest first.
	 */
	public abstract Cursor<BHistoryRecord> timeQueryCursor(
		BAbsTime inclusiveStartTime, BAbsTime inclusiveEndTime, boolean descending)
		throws HistoryException;

	/*-----------------------------------------------------------
	 * Subscriptions 
	 *-----------------------------------------------------------*/

	/**
	 * Get the number of subscriptions to the history source object
	 * this history is exported from.
	 * <p>
	 * Note: This method should only called from the synchronized methods of {@link BHistory}
	 * or the resulting values may become out of sync.
	 * 
	 * @param source the history source to check the subscriptions for.
	 * @param incr the amount to change the subscription count by.  May be 0, 1, or -1. 
	 *   Passing 0 will not change the count.
	 * @param cx the context passed to subscribe.
	 */
	public abstract int updateHistorySubscriptionCount(BComponent source, int incr, Context cx); 

	/*-----------------------------------------------------------
	 * Object 
	 *-----------------------------------------------------------*/

	public int hashCode()
	{
		// Hashes only the id, while equals also compares the space. Two histories with the same id
		// in different spaces share a hash value but are unequal, which still keeps the
		// equals/hashCode contract.
		return getId().hashCode();
	}

	public boolean equals(Object o)
	{
		// Any BIHistory is accepted, not only BHistory, so another implementation with the same id
		// and an equal space compares equal to this one.
		if(!(o instanceof BIHistory)) return false;

		BIHistory other = (BIHistory)o;
		return other.getId().equals(getId()) && other.getSpace().equals(getSpace());
	}

	/*-----------------------------------------------------------
	 * Security 
	 *-----------------------------------------------------------*/

	public BCategoryMask getCategoryMask()
	{
		// The category lookups are keyed by the nav ord built in getNavOrd, so they depend on this
		// history having a space.
		return BCategoryService.getService().getCategoryMask(getNavOrd());
	}

	public BCategoryMask getAppliedCategoryMask()
	{
		return BCategoryService.getService().getAppliedCategoryMask(getNavOrd());
	}

	public boolean canRead(OrdTarget cx)
	{
		// Reading needs operator-level read on the resolved target and writing needs admin-level
		// write. canInvoke below always refuses, because a history has no actions to invoke.
		return cx.getPermissionsForTarget().hasOperatorRead();
	}

	public boolean canWrite(OrdTarget cx)
	{
		return cx.getPermissionsForTarget().hasAdminWrite();
	}

	public boolean canInvoke(OrdTarget cx)
	{
		return false;
	}

	/*-----------------------------------------------------------
	 * Space / Nav 
	 *-----------------------------------------------------------*/

	public BSpace getSpace()
	{
		return space;
	}

	/**
	 * The session ord is the same as the space ord: the string "history:" followed by the id's
	 * string form, with no prefix for the space.
	 */
	public BOrd getOrdInSession()
	{
		return getOrdInSpace();
	}

	public BOrd getOrdInSpace()
	{
		return BOrd.make("history:" + getId());
	}

	public String getNavName()
	{
		return getId().getHistoryName();
	}

	public String getNavDescription(Context cx)
	{
		// The description is the config's string form; the context argument is ignored.
		return getConfig().toString();
	}

	public BINavNode getNavParent()
	{
		// The nav parent is the device entry in the history space named by the id's device name,
		// so histories appear grouped under their device.
		return getHistorySpace().getDevice(getId().getDeviceName());
	}

	/**
	 * Histories are leaves in the nav tree: hasNavChildren is false, getNavChild returns null,
	 * getNavChildren is an empty array, and resolveNavChild always throws UnresolvedException.
	 */
	public boolean hasNavChildren()
	{
		return false;
	}

	public BINavNode getNavChild(String navName)
	{
		return null;
	}

	public BINavNode resolveNavChild(String navName)
	{
		throw new UnresolvedException();
	}

	public BINavNode[] getNavChildren()
	{
		return new BINavNode[0];
	}

	public BOrd getNavOrd()
	{
		// Returns null when the history has no space. Otherwise it appends the same "history:"
		// query used by getOrdInSpace onto the space's own nav ord, so the result resolves from
		// the space's location.
		BSpace space = getSpace();
		if(space == null) return null;

		BOrd spaceNav = space.getNavOrd();
		return BOrd.make(spaceNav, "history:" + getId());
	}

	public BIcon getNavIcon()
	{
		return getIcon();
	}

	public int getNavHashCode()
	{
		// Like hashCode, uses only the id. isNavEqual below likewise compares only ids, ignoring
		// the space, unlike equals.
		return getId().hashCode();
	}

	public boolean isNavEqual(BINavNode node)
	{
		if(!(node instanceof BIHistory)) return false;
		return getId().equals(((BIHistory)node).getId());
	}

	public boolean isPendingMove()
	{
		// Pending moves are not tracked: isPendingMove always answers false and setPendingMove
		// ignores its argument.
		return false;
	}

	public void setPendingMove(boolean pendingMove)
	{
	}
	
	/**
	 * Return whether the history source can be subscribed.
	 */
	public final boolean canSubscribe(Context cx)
	{
		// Any exception while resolving or leasing the source is caught and yields false rather
		// than propagating to the caller.
		try
		{
			BComponent source = getSourceComponent(cx);
			if(source == null) return false;

			// A source that is not pollable can always be subscribed; only a
			// BIPollableHistorySource can refuse, through historyPollingEnabled after a lease.
			if(!(source instanceof BIPollableHistorySource)) return true;

			// ensure the source has had its poll policies evaluated and then re-check
			// if polling is supported on the history
			source.lease();
			return ((BIPollableHistorySource)source).historyPollingEnabled();
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/**
	 * Return whether this history has subscribers or its source
	 * has a positive history subscription count.
	 */
	public final boolean isSubscribed()
	{
		// The local map is checked while holding this object's lock. The source count is then read
		// outside that lock, passing incr 0 so that updateHistorySubscriptionCount only reports
		// the count and does not change it.
		synchronized(this)
		{
			if(subscribers != null && subscribers.size() > 0) return true;
		}

		BComponent source = getSourceComponent(null);
		if(source == null) return false;

		return (updateHistorySubscriptionCount(source, 0, null) > 0);
	}

	/**
	 * Subscribe the given subscriber to the history source.
	 */
	public final void subscribe(Subscriber subscriber, Context cx)
	{
		// The source is resolved with a null context, so cx only reaches
		// updateHistorySubscriptionCount. A missing source fails with HistoryException before any
		// state changes.
		BComponent source = getSourceComponent(null);
		if(source == null)
		{
			throw new HistoryException(
				"History source could not be found for history " + getId());
		}
		
		if(source instanceof BIPollableHistorySource)
		{
			// ensure the source has had its poll policies evaluated and then re-check
			// if polling is supported on the history
			source.lease();
			if(!((BIPollableHistorySource)source).historyPollingEnabled())
			{
				throw new HistoryException(
					"On Demand Poll is disabled for the history source " +
					source.getSlotPath().toDisplayString());
			}
		}
		
		// Holds whether the Subscriber already had the source before this call. When true, the
		// second phase neither subscribes again nor raises the count, so repeating subscribe for
		// the same pair does not raise the count a second time.
		boolean subscribed = false;
		HashMap<Subscriber, BComponent> mySubscribers = null;
		
		synchronized(this)
		{
			BComponent oldSource = null;
			if(subscribers != null)
			{
				// A subscriber may be mapped to only one source at a time. Re-subscribing with the
				// same source instance is allowed; a different source is refused until unsubscribe
				// is called.
				oldSource = (BComponent) subscribers.get(subscriber);
				if(oldSource != null)
				{
					if(source != oldSource)
						throw new HistoryException(
							"History already subscribed to different source, must unsubscribe first.");
				}
			}

			// If the Subscriber already holds the source but this history has no entry for it, the
			// subscription belongs to another user of that Subscriber, so it is refused rather
			// than shared and later released by this history.
			subscribed = subscriber.isSubscribed(source);
			if(subscribed && oldSource == null)
				throw new HistoryException(
					"History source already subscribed to this subscriber for a different purpose, " +
					"must unsubscribe before subscribing.");
			
			// The map is created on first use and captured in mySubscribers, so the second phase
			// locks the same map instance even if unsubscribeAll clears the field in the meantime.
			if(subscribers == null) subscribers = new HashMap<Subscriber, BComponent>();
			subscribers.put(subscriber, source);
			mySubscribers = subscribers;
		}

		// The second phase locks the captured map rather than this object. unsubscribe and
		// unsubscribeAll take the same monitor before decrementing, so the count changes made for
		// one map happen one at a time, as updateHistorySubscriptionCount expects.
		synchronized(mySubscribers)
		{
			if(!subscribed)
			{
				// The subscribe comes before the count increment. If subscribe throws, the count
				// is not raised, although the map entry added above remains.
				subscriber.subscribe(source, 0, null);
				updateHistorySubscriptionCount(source, 1, cx);
			}
		}
	}

	/**
	 * Unsubscribe the given subscriber from the history source.
	 */
	public final void unsubscribe(Subscriber subscriber, Context cx)
	{
		// Returns at once when no subscriber has been registered, so unknown subscribers cost
		// nothing.
		BComponent source = null;
		HashMap<Subscriber, BComponent> mySubscribers = null;
		
		synchronized(this)
		{
			if(subscribers == null) return;
			
			mySubscribers = subscribers;
			
			// The entry is removed under this object's lock, and the field is reset to null once
			// the map is empty, so isSubscribed and the next subscribe see no subscribers.
			source = (BComponent) subscribers.get(subscriber);
			subscribers.remove(subscriber);

			if(subscribers.size() < 1) subscribers = null;
		}

		synchronized(mySubscribers)
		{
			// Decrements only when a source was mapped and the Subscriber still holds it, so an
			// unknown subscriber or a repeated call leaves the count unchanged.
			if(source != null && subscriber.isSubscribed(source))
			{
				try
				{
					// The finally releases the Subscriber even if the count update throws; the
					// exception from the update still reaches the caller.
					updateHistorySubscriptionCount(source, -1, cx);
				}
				finally
				{
					subscriber.unsubscribe(source, null);
				}
			}
		}
	}

	/**
	 * Unsubscribe all subscribers from the history source.
	 */
	public final void unsubscribeAll(Context cx)
	{
		// Copies the keys and their sources into parallel arrays under this object's lock, then
		// clears the map and nulls the field. New subscribe calls therefore start a fresh map
		// while the old entries are released under the old map's monitor.
		Subscriber[] subs = null;
		BComponent[] sources = null;
		HashMap<Subscriber, BComponent> mySubscribers = null;

		synchronized(this)
		{
			if(subscribers == null) return;

			mySubscribers = subscribers;
			
			int size = subscribers.size();
			if(size > 0)
			{
				// subs and sources share indexes: sources[i] is the component that subs[i] was
				// subscribed to.
				subs = (Subscriber[])subscribers.keySet().toArray(new Subscriber[size]);
				size = subs.length;
				sources = new BComponent[size];
				for(int i = 0; i < size; i++)
				{
					sources[i] = (BComponent)subscribers.get(subs[i]);
				}
			}

			subscribers.clear();
			subscribers = null;
		}

		synchronized(mySubscribers)
		{
			// Don't change the subscription count if the skipSubscribeCount facet is set.
			boolean skipSubscribeCount = false;
			// Facets are read only when a context is given; a null cx or null facets leaves
			// skipSubscribeCount false, so the count is decremented as usual.
			if(cx != null)
			{
				BFacets facets = cx.getFacets();
				if(facets != null)
					skipSubscribeCount = facets.getb("skipSubscribeCount", false);
			}

			for(int i = 0; i < subs.length; i++)
			{
				// Null keys are skipped so the remaining entries are still processed.
				if(subs[i] == null) continue;

				if(subs[i].isSubscribed(sources[i]))
				{
					try
					{
						if(!skipSubscribeCount)
							updateHistorySubscriptionCount(sources[i], -1, cx);
					}
					catch(Exception e)
					{
						// Count failures are printed and swallowed so the loop can release every
						// remaining subscriber; the finally unsubscribes the current one in all
						// cases.
						e.printStackTrace();
					}
					finally
					{
						subs[i].unsubscribe(sources[i], null);
					}
				}
			}
		}
	}

	/*
	 * Get the source component for this history
	 */
	private BComponent getSourceComponent(Context cx)
	{
		// Resolves only the last ord in the config's source list, against this history as base.
		// For example, with three source ords only index 2 is resolved. A null config, an empty
		// list, a result that is not a component, or any exception all give null.
		BComponent newSourceComponent = null;
		try
		{
			BHistoryConfig config = getConfig();
			if(config != null)
			{
				BOrdList sourceOrds = config.getSource();
				int len = sourceOrds.size();
				// i is -1 for an empty list, which skips the resolve.
				int i = len - 1;
				
				if(i > -1)
				{
					BObject obj = sourceOrds.get(i).get(this, cx);
					if(obj instanceof BComponent)
						newSourceComponent = (BComponent) obj;
				}
			}
		}
		catch(Exception e)
		{
		}
		
		return newSourceComponent;
	}

	/*-----------------------------------------------------------
	 * Display
	 *-----------------------------------------------------------*/

	public String getDisplayName(Context cx)
	{
		// The plain display name is the nav display name; the slot variant below unwraps
		// HistorySlot so the config is asked about its own slot.
		return getNavDisplayName(cx);
	}

	public String getDisplayName(Slot slot, Context cx)
	{
		// Wrapped slots handed out by getSlot and the array methods carry the config's slot in
		// their slot field, which the config needs for its own lookups.
		if(slot instanceof HistorySlot) slot = ((HistorySlot)slot).slot;
		return getConfig().getDisplayName(slot, cx);
	}

	public BFacets getSlotFacets(Slot slot)
	{
		if(slot instanceof HistorySlot) slot = ((HistorySlot) slot).slot;
		return getConfig().getSlotFacets(slot);
	}

	public String propertyValueToString(Property prop, Context cx)
	{
		// Same unwrapping as for slots, but for property wrappers, so the config formats its own
		// property.
		if(prop instanceof HistoryProperty) prop =(Property) ((HistoryProperty)prop).slot;
		return getConfig().propertyValueToString(prop, cx);
	}

	/*-----------------------------------------------------------
	 * Slots 
	 *-----------------------------------------------------------*/
	
	public static final Context FULL_DISPLAY_NAME_CX =
			BFacets.make("fullHistoryDisplayName", true);

	/**
	 * The config slot is wrapped by HistoryProperty.makeSlot with this history's type. A name
	 * unknown to the config gives null rather than an exception.
	 */
	public Slot getSlot(String name)
	{
		Slot slot = getConfig().getSlot(name);
		if(slot == null) return null; 
		return HistoryProperty.makeSlot(getType(), slot);
	}
	
	public Property getProperty(String name)
	{
		Property prop = getConfig().getProperty(name);
		if(prop == null) return null; 
		return HistoryProperty.makeProperty(getType(), prop);
	}
	
	public int getSlotCount()
	{
		return getConfig().getSlotCount();
	}
	
	public int getSlotCount(Class<?> cls)
	{
		return getConfig().getSlotCount(cls);
	}
	
	/**
	 * A null or empty array from the config is returned as is. Otherwise each element is wrapped
	 * into a new array, and the config's own array is not modified.
	 */
	public Slot[] getSlotsArray()
	{
		Slot[] slots = getConfig().getSlotsArray();
		int len = (slots != null) ? slots.length : 0;
		if(len < 1) return slots;
		Slot[] result = new Slot[len];
		for(int i = 0; i < len; i++)
		{
			result[i] = HistoryProperty.makeSlot(getType(), slots[i]);
		}
		return result;
	}
	
	/**
	 * The config's cursor is wrapped in a HistorySlotCursor bound to this history; a null cursor
	 * stays null.
	 */
	public SlotCursor<Slot> getSlots()
	{
		SlotCursor<Slot> c = getConfig().getSlots();
		if(c == null) return null; 
		return new HistorySlotCursor(this, c);
	}

	public Property[] getPropertiesArray()
	{
		Property[] props = getConfig().getPropertiesArray();
		int len = (props != null) ? props.length : 0;
		if(len < 1) return props;
		Property[] result = new Property[len];
		for(int i = 0; i < len; i++)
		{
			result[i] = HistoryProperty.makeProperty(getType(), props[i]);
		}
		return result;
	}
	
	public Property[] getFrozenPropertiesArray()
	{
		Property[] props = getConfig().getFrozenPropertiesArray();
		int len = (props != null) ? props.length : 0;
		if(len < 1) return props;
		Property[] result = new Property[len];
		for(int i = 0; i < len; i++)
		{
			result[i] = HistoryProperty.makeProperty(getType(), props[i]);
		}
		return result;
	}

	public Property[] getDynamicPropertiesArray()
	{
		Property[] props = getConfig().getDynamicPropertiesArray();
		int len = (props != null) ? props.length : 0;
		if(len < 1) return props;
		Property[] result = new Property[len];
		for(int i = 0; i < len; i++)
		{
			result[i] = HistoryProperty.makeProperty(getType(), props[i]);
		}
		return result;
	}

	public SlotCursor getProperties()
	{
		SlotCursor<Property> c = getConfig().getProperties();
		if(c == null) return null; 
		return new HistorySlotCursor(this, c);
	}

	/**
	 * Returns null and loads nothing, since every slot access here reads getConfig() on each call.
	 */
	public BComplex loadSlots()
	{
		return null;
	}
	
	/**
	 * Does nothing.
	 */
	public void lease()
	{
	}

	/**
	 * Does nothing.
	 */
	public void lease(int depth, long millis)
	{
	}
	
	/**
	 * Property wrappers are unwrapped so the config reads its own property.
	 */
	public BValue get(Property prop)
	{
		if(prop instanceof HistoryProperty) prop = (Property) ((HistoryProperty)prop).slot;
		return getConfig().get(prop);
	}

	/**
	 * Name lookups need no unwrapping and go straight to the config.
	 */
	public BValue get(String propertyName)
	{
		return getConfig().get(propertyName);
	}

	/**
	 * Writes in two phases. The first phase either forwards the change to a remote space or
	 * applies it to a copy of the database config. The second phase mirrors the change onto the
	 * source container. The finally then saves the copy unless a history-source config took over.
	 */
	public void set(Property property, BValue value, Context cx)
	{
		// Only the name travels to the remote channel, the config copy and the source. The
		// property object itself is used for the current value and the systemTags checks.
		String propName = property.getName();
		
		BIPropertyContainer src = null;
		BHistoryDatabase db = null;
		BHistoryConfig localConfig = null;
		try
		{
			// For remote spaces the change is sent over the fox channel and the method returns;
			// none of the local copy or source handling below runs.
			if(space instanceof BFoxHistorySpace) // push setting through network
			{
				((BFoxHistorySpace)space).channel().setProperty(getId(), propName, value, cx);
				return;
			}
			else if(!(space instanceof BHistoryDatabase))
			{
				// A space that is neither remote nor a database cannot be written: the change is
				// logged at SEVERE and dropped without an exception.
				log.log(Level.SEVERE,
						"Could not set value on history config, invalid space type " + space.getType());
				return;
			}

			// Short-circuits when the new value equals the current config value and the source
			// container holds an equal value too; in that case nothing is written anywhere.
			BValue oldVal = get(property);
			if(value.equivalent(oldVal))
			{
				// The source found here is kept in src so the second phase can reuse it instead of
				// resolving it again.
				src = getPropertySource(cx);

				// A null source falls through to the write below, which handles an unreachable
				// source.
				if(src != null && oldVal.equivalent(src.get(propName)))
				{
					// new/old/src are all the same, no changes needed
					return;
				}
			}
			
			// The change goes to a deep copy of the stored config, not the live one. The copy is
			// written back only by the finally of the second phase, and only while localConfig is
			// still non-null.
			db = (BHistoryDatabase)space;
			localConfig =
				(BHistoryConfig) db.getConfig(getId()).newCopy(true);

			// The audit context tags this change with a "history" slot path built from the id, and
			// the value is deep-copied so the config never shares the caller's instance.
			localConfig.set(
				localConfig.getProperty(propName),
				value.newCopy(true),
				getHistoryAuditContext(cx, getId()));
		}
		catch(Exception e)
		{
			// This catch lies outside the later finally, so a failure here never saves the copy.
			// Runtime exceptions are rethrown after logging, while checked ones end the call
			// silently.
			log.log(Level.SEVERE, "Could not set value on history config.", e);
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			else return;
		}

		try
		{
			// The second phase mirrors the change onto the source's container so the source side
			// matches the history config.
			if(src == null) src = getPropertySource(cx);
		
			if(src != null)
			{
				// Slots are loaded first. If the property is still missing on a mounted component
				// that is not running, the source is leased and the lookup is tried once more.
				src.loadSlots();
				
				Property srcProp = src.getProperty(propName);
				try
				{
					if(srcProp == null && shouldLease(src))
					{
						src.lease();
						srcProp = src.getProperty(propName);
					}
					// A property that is still missing becomes NoSuchSlotException, so the catch
					// below adds it to the source instead of setting it.
					if(srcProp == null) throw new NoSuchSlotException("No src prop");
					
					if(srcProp.isDynamic() && property.isFrozen() &&
					   propName.equals("systemTags") && property.isEquivalentToDefaultValue(value))
					{
						// a dynamic systemTags on the source is removed when the frozen
						// systemTags is set back to its default value
						src.remove(srcProp, cx);
					}
					else
					{
						// The source gets its own newCopy(true) of the value, separate from the
						// instance written into the database copy.
						src.set(srcProp, value.newCopy(true), cx);

						// skip writing the local copy when the source config
						// belongs to a history source
						if(src instanceof BHistoryConfig && 
						   ((BHistoryConfig)src).getParent() instanceof BIHistorySource)
						{
							localConfig = null;
						}
					}
				}
				catch(NoSuchSlotException nsse)
				{
					// The add is skipped only when a non-dynamic systemTags is being reset to its
					// default value. Every other property missing on the source is created there.
					if(property.isDynamic() || !propName.equals("systemTags") ||
					   !property.isEquivalentToDefaultValue(value))
					{
						BHistoryConfig config = getConfig();
						Property configProp = config.getProperty(propName);

						// Try to get the flags and facets from our property
						int flags = (configProp != null) ? config.getFlags(configProp) : 0;
						BFacets facets = (configProp != null)
							? config.getSlotFacets(configProp)
							: null;

						src.add(propName, value.newCopy(true), flags, facets, cx);
					}
				}
			}
			else if(log.isLoggable(Level.WARNING))
			{
				// With no reachable source, the change exists only in the database copy. The
				// warning is built only when WARNING logging is enabled, and only for dynamic
				// slots without METADATA.
				Slot slot = getSlot(propName);
				// The metadata flag marks a metadata slot; only dynamic, non-metadata slots get this
				// warning, since only their changes may be lost with an unreachable source.
				if(slot != null && slot.isDynamic() && (getFlags(slot) & Flags.METADATA) == 0)
				{
					StringBuffer sb = new StringBuffer();
					sb.append("Trying to set a non-metadata property ('");
					sb.append(propName).append("') on a history (");
					sb.append(getId().toString());
					sb.append(")");
					sb.append(" with an unreachable source.  Changes to non-metadata ");
					sb.append("properties may not be persisted for histories with an unreachable source.");
					log.warning(sb.toString());
				}
			}
		}
		finally
		{
			// Runs even if mirroring to the source throws, so the copy is saved whenever the first
			// phase succeeded and no history-source config nulled localConfig.
			if(db != null && localConfig != null)
				db.setConfig(localConfig);
		}
	}

	/**
	 * Follows the same steps as set(Property, BValue, Context) but with a null context throughout.
	 * It uses name-based get and set on both targets and attaches no audit context to the database
	 * copy.
	 */
	public void set(String propName, BValue value)
	{
		Property property = getProperty(propName);
		BIPropertyContainer src = null;
		BHistoryDatabase db = null;
		BHistoryConfig localConfig = null;
		try
		{
			if(space instanceof BFoxHistorySpace) // push setting through network
			{
				((BFoxHistorySpace)space).channel().setProperty(getId(), propName, value, null);
				return;
			}
			else if(!(space instanceof BHistoryDatabase))
			{
				log.log(Level.SEVERE,
						"Could not set value on history config, invalid space type " + space.getType());
				return;
			}

			// The current value is read by name from the config, so no wrapper needs unwrapping
			// here.
			BValue oldVal = get(propName);
			if(value.equivalent(oldVal))
			{
				src = getPropertySource(null);

				// As above, a null source falls through to the write below.
				if(src != null && oldVal.equivalent(src.get(propName)))
				{
					// new/old/src are all the same, no changes needed
					return;
				}
			}
			
			db = (BHistoryDatabase)space;
			localConfig =
				(BHistoryConfig) db.getConfig(getId()).newCopy(true);

			localConfig.set(propName,  value.newCopy(true));
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE, "Could not set value on history config.", e);
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			else return;
		}

		try
		{
			// As in the Property form, a source already found by the short-circuit check is
			// reused.
			if(src == null) src = getPropertySource(null);
		
			if(src != null)
			{
				src.loadSlots();
				
				Property srcProp = src.getProperty(propName);
				try
				{
					if(srcProp == null && shouldLease(src))
					{
						src.lease();
						srcProp = src.getProperty(propName);
					}
					if(srcProp == null) throw new NoSuchSlotException("No src prop");

					if(srcProp.isDynamic() && property.isFrozen() &&
					   propName.equals("systemTags") && property.isEquivalentToDefaultValue(value))
					{
						// a dynamic systemTags on the source is removed when the frozen
						// systemTags is set back to its default value
						src.remove(srcProp, null);
					}
					else
					{
						src.set(propName, value.newCopy(true));
					
						// skip writing the local copy when the source config
						// belongs to a history source
						if(src instanceof BHistoryConfig && 
						   ((BHistoryConfig)src).getParent() instanceof BIHistorySource)
						{
							localConfig = null;
						}
					}
				}
				catch(NoSuchSlotException nsse)
				{
					// Same rule as the Property form: only resetting a non-dynamic systemTags to
					// its default skips adding it to the source.
					if(property.isDynamic() || !propName.equals("systemTags") ||
					   !property.isEquivalentToDefaultValue(value))
					{
						BHistoryConfig config = getConfig();
						Property configProp = config.getProperty(propName);

						// Try to get the flags and facets from our property
						int flags = (configProp != null) ? config.getFlags(configProp) : 0;
						BFacets facets = (configProp != null)
							? config.getSlotFacets(configProp)
							: null;

						src.add(propName, value.newCopy(true), flags, facets, null);
					}
				}
			}
			else if(log.isLoggable(Level.WARNING))
			{
				Slot slot = getSlot(propName);
				if(slot != null && slot.isDynamic() && (getFlags(slot) & Flags.METADATA) == 0)
				{
					StringBuffer sb = new StringBuffer();
					sb.append("Trying to set a non-metadata property ('");
					sb.append(propName).append("') on a history (");
					sb.append(getId().toString());
					sb.append(")");
					sb.append(" with an unreachable source.  Changes to non-metadata ");
					sb.append("properties may not be persisted for histories with an unreachable source.");
					log.warning(sb.toString());
				}
			}
		}
		finally
		{
			if(db != null && localConfig != null)
				db.setConfig(localConfig);
		}
	}
	
	/**
	 * Unwraps the slot and reads the config's flags, then forces READONLY when no source container
	 * can be found unless the slot is dynamic and marked METADATA. For example, a frozen slot with
	 * no source becomes read-only, while a dynamic METADATA slot stays writable.
	 */
	public int getFlags(Slot slot)
	{
		if(slot instanceof HistorySlot) slot = ((HistorySlot)slot).slot;

		int flags = getConfig().getFlags(slot);
		
		// Ensure this flag is set if the source is not available
		if((getPropertySource(null) == null) && 
		   (slot.isFrozen() || (flags & Flags.METADATA) == 0))
				flags |= Flags.READONLY;
		
		return flags;
	}
	
	/**
	 * Uses the same two phases as set. Unlike set, it never nulls localConfig, so the database
	 * copy is saved whenever the first phase succeeds, whatever kind of container the source is.
	 */
	public void setFlags(Slot slot, int flags, Context cx)
	{
		String slotName = slot.getName();

		BHistoryDatabase db = null;
		BHistoryConfig localConfig = null;
		try
		{
			if(space instanceof BFoxHistorySpace) // push setting through network
			{
				((BFoxHistorySpace)space).channel().setPropertyFlags(getId(), slotName, flags, cx);
				return;
			}
			else if(!(space instanceof BHistoryDatabase))
			{
				log.log(Level.SEVERE,
						"Could not set flags on history config, invalid space type " + space.getType());
				return;
			}
			
			db = (BHistoryDatabase)space;
			localConfig =
				(BHistoryConfig) db.getConfig(getId()).newCopy(true);

			localConfig.setFlags(
				localConfig.getSlot(slotName), flags, getHistoryAuditContext(cx, getId()));
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE, "Could not set flags on history config.", e);
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			else return;
		}

		try
		{
			BIPropertyContainer src = getPropertySource(cx);
			if(src != null)
			{
				src.loadSlots();

				Slot srcSlot = src.getSlot(slotName);
				if(srcSlot == null && shouldLease(src))
				{
					src.lease();
					srcSlot = src.getSlot(slotName);
				}

				// A BHistoryConfig source receives the call even when the slot was not found, with
				// a null slot; any other container is skipped when the slot is missing.
				if(srcSlot != null || src instanceof BHistoryConfig)
					src.setFlags(srcSlot, flags, cx);
			}
			else if(log.isLoggable(Level.WARNING) &&
					slot.isDynamic() && ((flags & Flags.METADATA) == 0))
			{
				StringBuffer sb = new StringBuffer();
				sb.append("Trying to set non-metadata flags on slot ('");
				sb.append(slotName).append("') on a history (");
				sb.append(getId().toString());
				sb.append(")");
				sb.append(" with an unreachable source.  Non-metadata ");
				sb.append("properties may not be persisted for histories with an unreachable source.");
				log.warning(sb.toString());
			}
		}
		finally
		{
			if(db != null && localConfig != null)
				db.setConfig(localConfig);
		}
	}
	
	/**
	 * Returns null for remote and unsupported spaces. Otherwise it returns the copy's new property
	 * wrapped with this history's type, or null if the copy's add returned null.
	 */
	public Property add(String name, BValue value, int flags, BFacets facets, Context cx)
	{
		Property newProp = null;
		
		BHistoryDatabase db = null;
		BHistoryConfig localConfig = null;
		try
		{
			if(space instanceof BFoxHistorySpace) // push setting through network
			{
				((BFoxHistorySpace)space).channel().addProperty(getId(), name, value, flags, facets, cx);
				return null;
			}
			else if(!(space instanceof BHistoryDatabase))
			{
				log.log(Level.SEVERE,
						"Could not add value on history config, invalid space type " + space.getType());
				return null;
			}
			
			db = (BHistoryDatabase)space;
			localConfig =
				(BHistoryConfig) db.getConfig(getId()).newCopy(true);

			// The database copy receives a deep copy of the value, while the source below is given
			// the caller's value instance directly.
			newProp = localConfig.add(
				name, value.newCopy(true), flags, facets, getHistoryAuditContext(cx, getId()));
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE, "Could not add value on history config.", e);
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			else return null;
		}

		try
		{
			BIPropertyContainer src = getPropertySource(cx);
			if(src != null)
			{
				src.loadSlots();

				// Unlike set, a mounted component that is not running is leased before the lookup,
				// without first checking whether the property exists.
				if(shouldLease(src)) src.lease();

				Property prop = src.getProperty(name);
				// An existing property on the source is overwritten with the value, flags and
				// facets rather than treated as an error, so add also works when the source
				// already has the property.
				if(prop == null)
					prop = src.add(name, value, flags, facets, cx);
				else
				{
					src.set(prop, value, cx);
					src.setFlags(prop, flags, cx);
					src.setFacets(prop, facets, cx);
				}

				// skip writing the local copy when the source config
				// belongs to a history source
				if(src instanceof BHistoryConfig && 
				   ((BHistoryConfig)src).getParent() instanceof BIHistorySource)
				{
					localConfig = null;
				}
			}
			else if(log.isLoggable(Level.WARNING) && (flags & Flags.METADATA) == 0)
			{
				StringBuffer sb = new StringBuffer();
				sb.append("Trying to add a non-metadata property ('");
				sb.append(name).append("') on a history (");
				sb.append(getId().toString());
				sb.append(")");
				sb.append(" with an unreachable source.  Changes to non-metadata ");
				sb.append("properties may not be persisted for histories with an unreachable source.");
				log.warning(sb.toString());
			}

			// The return sits inside the try, so the finally saves the copy before the result
			// reaches the caller.
			if(newProp == null) return null;
			else return HistoryProperty.makeProperty(getType(), newProp);
		}
		finally
		{
			if(db != null && localConfig != null)
				db.setConfig(localConfig);
		}
		
	}

	/**
	 * A missing slot is not fatal to either target. The first NoSuchSlotException is held in nsse,
	 * the source is still updated, and the exception is rethrown afterwards. A source-side
	 * exception is kept only if the database copy raised none.
	 */
	public void remove(String name, Context cx)
	{
		NoSuchSlotException nsse = null;

		BHistoryDatabase db = null;
		BHistoryConfig localConfig = null;
		try
		{
			if(space instanceof BFoxHistorySpace) // push setting through network
			{
				((BFoxHistorySpace)space).channel().removeProperty(getId(), name, cx);
				return;
			}
			else if(!(space instanceof BHistoryDatabase))
			{
				log.log(Level.SEVERE,
						"Could not remove value on history config, invalid space type " + space.getType());
				return;
			}
			
			db = (BHistoryDatabase)space;
			localConfig =
				(BHistoryConfig) db.getConfig(getId()).newCopy(true);

			// If this throws NoSuchSlotException, db and localConfig are already set, so the
			// finally below still saves the copy unchanged.
			localConfig.remove(name, getHistoryAuditContext(cx, getId()));
		}
		catch(NoSuchSlotException nse)
		{
			nsse = nse;
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE, "Could not remove value on history config.", e);
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			else return;
		}

		try
		{
			BIPropertyContainer src = getPropertySource(cx);
			if(src != null)
			{
				src.loadSlots();

				Slot srcSlot = src.getSlot(name);
				// For a mounted component that is not running, a missing slot triggers a lease,
				// but the lookup is not repeated; remove is attempted either way.
				if(srcSlot == null && shouldLease(src)) src.lease();

				try
				{
					src.remove(name, cx);
					// skip writing the local copy when the source config
					// belongs to a history source
					if(src instanceof BHistoryConfig && 
					   ((BHistoryConfig)src).getParent() instanceof BIHistorySource)
					{
						localConfig = null;
					}
				}
				catch(NoSuchSlotException nse)
				{
					if(nsse == null) nsse = nse;
				}
			}
	
			// Thrown inside the try, so the finally saves the copy before the exception
			// propagates.
			if(nsse != null) throw nsse;
		}
		finally
		{
			if(db != null && localConfig != null)
				db.setConfig(localConfig);
		}
	}

	/**
	 * Works like remove(String, Context), using the property's name for the remote call, the
	 * database copy and the source.
	 */
	public void remove(Property slot, Context cx)
	{
		NoSuchSlotException nsse = null;
		String propName = slot.getName();
		
		BHistoryDatabase db = null;
		BHistoryConfig localConfig = null;
		try
		{
			if(space instanceof BFoxHistorySpace) // push setting through network
			{
				((BFoxHistorySpace)space).channel().removeProperty(getId(), propName, cx);
				return;
			}
			else if(!(space instanceof BHistoryDatabase))
			{
				log.log(Level.SEVERE,
						"Could not remove value on history config, invalid space type " + space.getType());
				return;
			}
			
			db = (BHistoryDatabase)space;
			localConfig =
				(BHistoryConfig) db.getConfig(getId()).newCopy(true);

			localConfig.remove(propName, getHistoryAuditContext(cx, getId()));
		}
		catch(NoSuchSlotException nse)
		{
			nsse = nse;
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE, "Could not remove value on history config.", e);
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			else return;
		}

		try
		{
			BIPropertyContainer src = getPropertySource(cx);
			if(src != null)
			{
				src.loadSlots();

				Slot srcSlot = src.getSlot(propName);
				if(srcSlot == null && shouldLease(src)) src.lease();

				try
				{
					src.remove(propName, cx);
					// skip writing the local copy when the source config
					// belongs to a history source
					if(src instanceof BHistoryConfig && 
					   ((BHistoryConfig)src).getParent() instanceof BIHistorySource)
					{
						localConfig = null;
					}
				}
				catch(NoSuchSlotException nse)
				{
					if(nsse == null) nsse = nse;
				}
			}
				
			// As in the name form, the first recorded NoSuchSlotException is rethrown only after
			// both targets have been tried.
			if(nsse != null) throw nsse;
		}
		finally
		{
			if(db != null && localConfig != null)
				db.setConfig(localConfig);
		}
	}
	
	/**
	 * Uses the same two phases. Failures on the source side are not caught here, and no warning is
	 * logged when the source cannot be found.
	 */
	public void removeAll(Context cx)
	{
		BHistoryDatabase db = null;
		BHistoryConfig localConfig = null;
		try
		{
			if(space instanceof BFoxHistorySpace) // push setting through network
			{
				((BFoxHistorySpace)space).channel().removeAllProperties(getId(), cx);
				return;
			}
			else if(!(space instanceof BHistoryDatabase))
			{
				log.log(Level.SEVERE,
						"Could not remove all properties on history config, invalid space type " + space.getType());
				return;
			}
			
			db = (BHistoryDatabase)space;
			localConfig =
				(BHistoryConfig) db.getConfig(getId()).newCopy(true);

			localConfig.removeAll(getHistoryAuditContext(cx, getId()));
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE, "Could not remove all properties on history config.", e);
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			else return;
		}

		try
		{
			BIPropertyContainer src = getPropertySource(cx);
			if(src != null)
			{
				src.loadSlots();

				if(shouldLease(src)) src.lease();

				// Every removable property is cleared on the source, and a history-source config
				// then takes over from the database copy, as in remove.
				src.removeAll(cx);
				// skip writing the local copy when the source config
				// belongs to a history source
				if(src instanceof BHistoryConfig && 
				   ((BHistoryConfig)src).getParent() instanceof BIHistorySource)
				{
					localConfig = null;
				}
			}
		}
		finally
		{
			if(db != null && localConfig != null)
				db.setConfig(localConfig);
		}
	}
	
	/**
	 * The old name is looked up on both the copy and the source. The source is renamed only when
	 * the property exists there, or when the source is a BHistoryConfig, which is called even with
	 * a null property. localConfig is never nulled, so the copy is always saved.
	 */
	public void rename(Property slot, String newName, Context cx)
	{
		String propName = slot.getName();
		BHistoryDatabase db = null;
		BHistoryConfig localConfig = null;
		try
		{
			if(space instanceof BFoxHistorySpace) // push setting through network
			{
				((BFoxHistorySpace)space).channel().renameProperty(getId(), propName, newName, cx);
				return;
			}
			else if(!(space instanceof BHistoryDatabase))
			{
				log.log(Level.SEVERE,
						"Could not rename property on history config, invalid space type " + space.getType());
				return;
			}
			
			db = (BHistoryDatabase)space;
			localConfig =
				(BHistoryConfig) db.getConfig(getId()).newCopy(true);

			localConfig.rename(
				localConfig.getProperty(propName),
				newName, getHistoryAuditContext(cx, getId()));
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE, "Could not rename property on history config.", e);
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			else return;
		}

		try
		{
			BIPropertyContainer src = getPropertySource(cx);
			if(src != null)
			{
				src.loadSlots();
				
				Property srcProp = src.getProperty(propName);
				if(srcProp == null && shouldLease(src))
				{
					src.lease();
					srcProp = src.getProperty(propName);
				}
				
				if(srcProp != null || src instanceof BHistoryConfig)
					src.rename(srcProp, newName, cx);
			}
			else if(log.isLoggable(Level.WARNING) && slot != null &&
					slot.isDynamic() && (getFlags(slot) & Flags.METADATA) == 0)
			{
				StringBuffer sb = new StringBuffer();
				sb.append("Trying to rename a non-metadata property ('");
				sb.append(propName).append("') on a history (");
				sb.append(getId().toString());
				sb.append(")");
				sb.append(" with an unreachable source.  Changes to non-metadata ");
				sb.append("properties may not be persisted for histories with an unreachable source.");
				log.warning(sb.toString());
			}
		}
		finally
		{
			if(db != null && localConfig != null)
				db.setConfig(localConfig);
		}
	}

	/**
	 * Follows the same pattern as setFlags: a remote forward by name, or an audited change on the
	 * database copy followed by the source. The copy is saved whenever the first phase succeeded.
	 */
	public void setFacets(Slot slot, BFacets facets, Context cx)
	{
		String slotName = slot.getName();

		BHistoryDatabase db = null;
		BHistoryConfig localConfig = null;

		try
		{
			if(space instanceof BFoxHistorySpace) // push setting through network
			{
				((BFoxHistorySpace)space).channel().setPropertyFacets(getId(), slotName, facets, cx);
				return;
			}
			else if(!(space instanceof BHistoryDatabase))
			{
				log.log(Level.SEVERE,
						"Could not set facets on history config, invalid space type " + space.getType());
				return;
			}
			
			db = (BHistoryDatabase)space;
			localConfig =
				(BHistoryConfig) db.getConfig(getId()).newCopy(true);

			localConfig.setFacets(
				localConfig.getSlot(slotName), facets, getHistoryAuditContext(cx, getId()));
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE, "Could not set facets on history config.", e);
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			else return;
		}

		try
		{
			BIPropertyContainer src = getPropertySource(cx);
			if(src != null)
			{
				src.loadSlots();

				Slot srcSlot = src.getSlot(slotName);
				if(srcSlot == null && shouldLease(src))
				{
					src.lease();
					srcSlot = src.getSlot(slotName);
				}

				// As with setFlags, a BHistoryConfig source is called even when the slot is
				// missing, and other containers are skipped.
				if(srcSlot != null || src instanceof BHistoryConfig)
					src.setFacets(srcSlot, facets, cx);
			}
			else if(log.isLoggable(Level.WARNING) &&
					slot != null && slot.isDynamic() && (getFlags(slot) & Flags.METADATA) == 0)
			{
				StringBuffer sb = new StringBuffer();
				sb.append("Trying to set facets on a non-metadata slot ('");
				sb.append(slotName).append("') on a history (");
				sb.append(getId().toString());
				sb.append(")");
				sb.append(" with an unreachable source.  Changes to non-metadata ");
				sb.append("properties may not be persisted for histories with an unreachable source.");
				log.warning(sb.toString());
			}
		}
		finally
		{
			if(db != null && localConfig != null)
				db.setConfig(localConfig);
		}
	}

	/**
	 * Names are taken once up front so that the database copy and the source each resolve them
	 * against their own slots.
	 */
	public void reorder(Property[] dynamicProperties, Context cx)
	{
		BHistoryDatabase db = null;
		BHistoryConfig localConfig = null;
		
		int len = dynamicProperties.length;
		String[] propNames = new String[len];
		for(int i = 0; i < len; i++)
			propNames[i] = dynamicProperties[i].getName();
		
		try
		{
			if(space instanceof BFoxHistorySpace) // push setting through network
			{
				((BFoxHistorySpace)space).channel().reorderProperties(getId(), propNames, cx);
				return;
			}
			else if(!(space instanceof BHistoryDatabase))
			{
				log.log(Level.SEVERE,
						"Could not reorder properties on history config, invalid space type " + space.getType());
				return;
			}
			
			db = (BHistoryDatabase)space;
			localConfig =
				(BHistoryConfig) db.getConfig(getId()).newCopy(true);

			// The copy receives its own Property objects, looked up by name in the requested
			// order.
			Property[] srcProps = new Property[len];
			for(int i = 0; i < len; i++)
				srcProps[i] = localConfig.getProperty(propNames[i]);
			
			localConfig.reorder(srcProps, getHistoryAuditContext(cx, getId()));
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE, "Could not reorder properties on history config.", e);
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			else return;
		}

		try
		{
			BIPropertyContainer src = getPropertySource(cx);
			if(src != null)
			{
				src.loadSlots();

				if(shouldLease(src)) src.lease();

				// properties missing on the source are skipped
				List<Property> srcSlots = new ArrayList<Property>();
				for(int i = 0; i < len; i++)
				{
					Property prop = src.getProperty(propNames[i]);
					if(prop != null)
					{
						srcSlots.add(prop);
					}
				}
				
				// append the remaining dynamic properties of the source after the requested order
				Property[] compare = src.getDynamicPropertiesArray();
				int cLen = (compare != null) ? compare.length : 0;
				// For example, a requested order [b, a] on a source whose dynamic order is [a, c,
				// b] gives srcSlots [b, a]; c is then appended, so the source ends up as b, a, c.
				for(int i = 0; i < cLen; i++)
				{
					if(!srcSlots.contains(compare[i])) srcSlots.add(compare[i]);
				}
				
				src.reorder(srcSlots.toArray(new Property[srcSlots.size()]), cx);
			}
		}
		finally
		{
			if(db != null && localConfig != null)
				db.setConfig(localConfig);
		}
	}
	
	/**
	 * Moves the named property to the top of the database copy and of the source. No warning is
	 * logged when the source is missing, and the copy is always saved after a successful first
	 * phase.
	 */
	public void reorderToTop(Property dynamicProperty, Context cx)
	{
		String propName = dynamicProperty.getName();
		
		BHistoryDatabase db = null;
		BHistoryConfig localConfig = null;
		try
		{
			if(space instanceof BFoxHistorySpace) // push setting through network
			{
				((BFoxHistorySpace)space).channel().reorderPropertyToTop(getId(), propName, cx);
				return;
			}
			else if(!(space instanceof BHistoryDatabase))
			{
				log.log(Level.SEVERE,
						"Could not reorder property to top on history config, invalid space type " + space.getType());
				return;
			}
			
			db = (BHistoryDatabase)space;
			localConfig =
				(BHistoryConfig) db.getConfig(getId()).newCopy(true);

			localConfig.reorderToTop(
				localConfig.getProperty(propName),
				getHistoryAuditContext(cx, getId()));
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE, "Could not reorder property to top on history config.", e);
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			else return;
		}

		try
		{
			BIPropertyContainer src = getPropertySource(cx);
			if(src != null)
			{
				src.loadSlots();

				Property srcProp = src.getProperty(propName);
				if(srcProp == null && shouldLease(src))
				{
					src.lease();
					srcProp = src.getProperty(propName);
				}
				
				// A BHistoryConfig source is called even with a null property; other containers
				// are skipped when the name is missing.
				if(srcProp != null || src instanceof BHistoryConfig)
					src.reorderToTop(srcProp, cx);
			}
		}
		finally
		{
			if(db != null && localConfig != null)
				db.setConfig(localConfig);
		}
	}
	
	/**
	 * Mirrors reorderToTop but moves the property to the bottom on the database copy and the
	 * source.
	 */
	public void reorderToBottom(Property dynamicProperty, Context cx)
	{
		String propName = dynamicProperty.getName();
		
		BHistoryDatabase db = null;
		BHistoryConfig localConfig = null;
		try
		{
			if(space instanceof BFoxHistorySpace) // push setting through network
			{
				((BFoxHistorySpace)space).channel().reorderPropertyToBottom(getId(), propName, cx);
				return;
			}
			else if(!(space instanceof BHistoryDatabase))
			{
				log.log(Level.SEVERE,
						"Could not reorder property to bottom on history config, invalid space type " + space.getType());
				return;
			}
			
			db = (BHistoryDatabase)space;
			localConfig =
				(BHistoryConfig) db.getConfig(getId()).newCopy(true);

			localConfig.reorderToBottom(
				localConfig.getProperty(propName),
				getHistoryAuditContext(cx, getId()));
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE, "Could not reorder property to bottom on history config.", e);
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			else return;
		}

		try
		{
			BIPropertyContainer src = getPropertySource(cx);
			if(src != null)
			{
				src.loadSlots();

				Property srcProp = src.getProperty(propName);
				if(srcProp == null && shouldLease(src))
				{
					src.lease();
					srcProp = src.getProperty(propName);
				}
				
				// Same rule as reorderToTop: only a BHistoryConfig source is called when the
				// property was not found.
				if(srcProp != null || src instanceof BHistoryConfig)
					src.reorderToBottom(srcProp, cx);
			}
		}
		finally
		{
			if(db != null && localConfig != null)
				db.setConfig(localConfig);
		}
	}
	
	/*
	 * Property container for the history source.
	 * This is either the configOverrides of a history import,
	 * the source config itself or a matching child config.
	 */
	private BIPropertyContainer getPropertySource(Context cx)
	{
		// Tries three places in order. First, the configOverrides value of a HistoryImport source.
		// Second, the source component itself, when it is the BHistoryConfig with this history's
		// id. Third, the first BHistoryConfig child of the source with this id. Returns null when
		// the source cannot be resolved or nothing matches.
		BComponent comp = null;
		try
		{
			comp = getSourceComponent(cx);
		}
		catch(Exception e)
		{
			if(log.isLoggable(Level.FINE))
				log.log(Level.FINE, "Cannot find source component for history " + 
						getId(), e);
		}

		if(comp == null) return null;
		
		comp.loadSlots();
		// Computed once for the source component and then applied to each child config scanned
		// below; it mirrors the test in shouldLease.
		boolean lease = !comp.isRunning() && comp.isMounted();

		// resolve the history import type lazily
		if(historyImportType == null)
			historyImportType = BTypeSpec.make("driver", "HistoryImport").getResolvedType();

		if(comp.getType().is(historyImportType))
		{
			// history imports keep their overrides in configOverrides
			BValue val = comp.get("configOverrides");
			// A missing configOverrides, or one that is not a property container, lets the search
			// continue with the checks below.
			if(val instanceof BIPropertyContainer)
				return (BIPropertyContainer) val;
		}
			
		BHistoryId myId = getId();
		
		// the source itself is the config for this history
		if(comp instanceof BHistoryConfig && myId.equals(((BHistoryConfig)comp).getId()))
			return comp;

		// otherwise look through the source's children for a
		// HistoryConfig that references this history
		SlotCursor<Property> c = comp.getProperties();
		// Only direct properties of type BHistoryConfig are scanned. Each is loaded and leased if
		// needed before its id is compared, and the first match wins.
		while(c.next(BHistoryConfig.class))
		{
			BHistoryConfig config = (BHistoryConfig) c.get();
			config.loadSlots();
			if(lease) config.lease();
			if(myId.equals(config.getId())) return config;
		}
			
		return null;
	}

	/**
	 * Only components can be leased. Any other container returns false, so callers skip the lease
	 * and its retry.
	 */
	private static boolean shouldLease(BIPropertyContainer src)
	{
		if(src instanceof BComponent)
		{
			BComponent comp = (BComponent) src;
			return !comp.isRunning() && comp.isMounted();
		}
		else return false;
	}
	
	/*
	 * Get a BasicContext facets for the history Audit
	 */
	private static final Context getHistoryAuditContext(Context cx, BHistoryId id)
	{
		// A null context stays null, so calls without a context carry no audit target. Otherwise
		// the escaped device and history names form a "history" slot path, whose scheme and body
		// are added as facets on a BasicContext layered over cx. Any failure returns cx unchanged.
		if(cx == null) return cx;
		else
		{
			try
			{
				String[] names = new String[2];
				names[0] = SlotPath.escape(id.getDeviceName());
				names[1] = SlotPath.escape(id.getHistoryName());
				SlotPath path = new SlotPath("history", names);
				
				return new BasicContext(cx,
					BFacets.make(
							"auditTargetSlotPathScheme", BString.make(path.getScheme()),
							"auditTargetSlotPathBody", BString.make(path.getBody())));
			}
			catch(Throwable e)
			{
				return cx;
			}
		}
	}

	/*-----------------------------------------------------------
	 * Conveniences 
	 *-----------------------------------------------------------*/

	/**
	 * Get the history's new display name format from the history if it exists
	 */
	public static BFormat getHistoryDisplayNameFormat(BIHistory history)
	{
		// Returns null when the slot is missing, is not a BFormat, has an empty pattern, or the
		// read throws, so callers can treat null as having no custom name.
		try
		{
			BValue displayName = history.get("historyDisplayName");
			if(!(displayName instanceof BFormat)) return null;
			
			BFormat val = (BFormat)displayName;
		
			if(val.getFormat().length() == 0) return null;
			else
				return val;
		}
		catch(Exception e) {}
		
		return null;
	}

	/**
	 * Set the new display name facet for the history, null or empty name to
	 * clear the display name
	 */
	public static void setHistoryDisplayNameFormat(
		BIHistory history, BFormat newName, Context context)
	{
		// A null or empty new format removes an existing slot. A non-empty one replaces the slot's
		// value, or adds a hidden slot with null facets. Each change goes through the history's
		// own set, add or remove, so it follows their routing.
		BFormat oldName = (BFormat) history.get("historyDisplayName");
		boolean slotExists = (oldName != null);
		
		if(newName == null || newName.getFormat().length() == 0)
		{
			if(slotExists) history.remove("historyDisplayName", context);
		}
		else if(slotExists) 
		{
			history.set(
				history.getProperty("historyDisplayName"), newName, context);
		}
		else 
		{
			history.add("historyDisplayName", newName, Flags.HIDDEN, BFacets.NULL, context);
		}
	}

	public BIcon getIcon()
	{
		// Every history shares the same static icon, which getNavIcon also returns.
		return icon;
	}
	
	/*-----------------------------------------------------------
	 * Get Agents 
	 *-----------------------------------------------------------*/

	private static final BIcon icon = BIcon.std("history.png");

	/**
	 * Starts from the superclass agent list and moves the history table view to the top. It then
	 * inspects a record made by the config: a non-trend record removes every trend agent, and a
	 * trend record keeps them but drops chartable agents unless the value type is chartable.
	 */
	public AgentList getAgents(Context cx)
	{
		// get component ords
		AgentList list = super.getAgents(cx);
		
		// get history config to verify if we want a trend or not
		BHistoryConfig config = getConfig();
		// The record is used only to test its class and the type of its value property.
		BHistoryRecord rec = config.makeRecord();

		// History Table always should be the first agent in the list
		list.toTop("history:HistoryTable");
		
		if(!(rec instanceof BTrendRecord))
		{
			// we don't want trends so whack 'em
			list.remove(list.filter(trendFilter));
		}
		else
		{
			// we want trends - as long as they are of the right value type
			BTrendRecord trend = (BTrendRecord) rec;
			// The types are compared by identity with ==, so only these exact types count as
			// chartable; any other value type removes the chartable agents.
			Type valueType = rec.get(trend.getValueProperty()).getType();
			boolean chartable =
				valueType == BDouble.TYPE ||
				valueType == BFloat.TYPE ||
				valueType == BInteger.TYPE ||
				valueType == BBoolean.TYPE ||
				valueType == BDynamicEnum.TYPE;
			
			if(!chartable)
			{
				list.remove(list.filter(chartableFilter));
			}
			else
			{
				// chartables go on top
				list.toTop(chartableFilter);
			}
		}
		
		return list;
	}

	/*-----------------------------------------------------------
	 * Attributes 
	 *-----------------------------------------------------------*/	
	
	static Type historyImportType = null;		
	/**
	 * Shared by all histories for the SEVERE write failures and the unreachable-source warnings
	 * above.
	 */
	static Logger log = Logger.getLogger("history");


	/*-----------------------------------------------------------
	 * Agent Filters
	 *-----------------------------------------------------------*/
	
	static AgentFilter trendFilter = AgentFilter.is(BITrendHistoryAgent.TYPE);
	/**
	 * Both filters match agents by interface type: trendFilter selects trend agents and
	 * chartableFilter selects chartable ones for removal or reordering in getAgents.
	 */
	static AgentFilter chartableFilter = AgentFilter.is(BIChartableHistoryAgent.TYPE);


	/*-----------------------------------------------------------
	 * Attributes 
	 *-----------------------------------------------------------*/

	/**
	 * (final) Id for this history.
	 */
	private final BHistoryId id;

	/**
	 * (final) History space this history belongs to.
	 */
	private final BHistorySpace space;
	
	/**
	 * Maps each Subscriber to the source component it was subscribed to, and is null whenever
	 * empty. The field is replaced and read under this object's lock, while count updates lock the
	 * map instance itself.
	 */
	private HashMap<Subscriber, BComponent> subscribers = null;
}
