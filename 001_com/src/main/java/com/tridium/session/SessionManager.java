package com.tridium.session;

import com.tridium.authn.LoginFailureCause;
import com.tridium.nre.security.NiagaraBasicPermission;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.baja.nre.util.TextUtil;
import javax.baja.user.BUser;
import javax.security.auth.Subject;

/**
 *  Provides session management.  This class allows for the complete
 * lifecycle of Niagara Sessions and SuperSessions to be managed.
 * During initial creation of a new Niagara session, it may be
 * <em>authenticated</em> by a call to one of the authentication
 * methods.  Successful authentication allows for further access
 * to Niagara resources.
 */
public final class SessionManager
{
    /**
     *  Constant: default session id length in bytes.
     */
    public static final int DEFAULT_SESS_ID_LEN = 25;

    /** Logging for this class. */
    public static final Logger logger = Logger.getLogger("security.sessionManager");

    /**
     * Keys are super session IDs. A null value marks an ID that is reserved but has no super
     * session yet, so containsKey and get() != null mean different things here.
     */
    private static Map<String, NiagaraSuperSession> sessions = new HashMap<>();
    private static SecureRandom rand = new SecureRandom();
    /**
     * Keyed by sub-session class name, then sub-session ID, mapping to the owning super session
     * ID; a null inner value marks an ID that is reserved but not yet attached.
     */
    private static Map<String, Map<String, String>> sessionIds = new HashMap<>();
    /**
     * Only holds users whose allow-concurrent-sessions property is false, so it keeps at most one
     * super session per such user.
     */
    private static Map<BUser, NiagaraSuperSession> byUser = new HashMap<>();
    private static Map<String, Ntoken> ntokens = new HashMap<>();
    /**
     * Weak keys let an unread close cause disappear once its session ID string is no longer
     * referenced elsewhere.
     */
    private static Map<String, LoginFailureCause> closeCause = new WeakHashMap<>();

//------------------------------------------------------------------------
// Constructors
//------------------------------------------------------------------------

    /**
     * Private constructor. Use the factory methods in this class to properly
     * manage sessions.
     */
    private SessionManager()
    {
    }

//------------------------------------------------------------------------
// General Session Management
//------------------------------------------------------------------------

    /**
     * Create a new and unique <code>NiagaraSuperSession</code>,
     * and add it to this manager's table of sessions.
     * The session is associated with the specified <code>remoteHost</code>,
     * which is usually the remote peer's address in an IP address literal form.
     *
     * @param remoteHost the host of the session to create in IP
     *    address literal form
     */
    public static synchronized NiagaraSuperSession createSession(String remoteHost)
    {
        // Reserves the ID with a null entry first, and the put below replaces that placeholder
        // with the live session.
        String superSessionId = generateSuperSessionId(DEFAULT_SESS_ID_LEN);
        NiagaraSuperSession session = new NiagaraSuperSession(superSessionId, remoteHost);
        sessions.put(session.getId(), session);
        return session;
    }

    /**
     * Add a new {@link NiagaraSession} to this manager.  The newly added
     * session becomes a subsession of the {@link NiagaraSuperSession}
     * referenced by its superId.
     *
     * <p>If the supplied session is not associated with any
     * {@link NiagaraSuperSession} (as indicated by its
     * superId), then a new NiagaraSuperSession is
     * created and will be associated with this session.
     *
     * @param session the session to add.
     */
    public static synchronized void addSession(NiagaraSession session)
    {
        NiagaraSuperSession superSession;
        String superId = session.getSuperId();

        if (superId == null)
        {
            // A sub-session without a superId may already have been linked earlier; the recorded
            // mapping from a previous add is used to recover it.
            Map map = sessionIds.get(session.getClass().getName());
            if (map != null)
            {
                superId = (String) map.get(session.getId());
            }
        }

        // A superId that this manager never issued is rejected, and the sub-session's reserved ID
        // is discarded with it. If the class has no ID table, the remove call throws a
        // NullPointerException instead.
        if (superId != null && !idInUse(superId))
        {
            sessionIds.get(session.getClass().getName()).remove(session.getId());
            throw new IllegalArgumentException(
                "Cannot create new NiagaraSuperSession: requested sessionId is not valid.");
        }
        // This sub-session will be assigned to a NiagaraSuperSession
        // created with this sub-session.

        if (superId == null || !sessions.containsKey(superId) || sessions.get(superId) == null)
        {
            // Covers a missing superId and also an ID that is only reserved (null value), so an
            // unfinished reservation never becomes a shared super session.
            superId = generateSuperSessionId(DEFAULT_SESS_ID_LEN);
            superSession = new NiagaraSuperSession(superId, session.getRemoteHost());
            sessions.put(superId, superSession);
        }
        else
        {
            superSession = sessions.get(superId);
        }

        final String finalSuperId = superId;

        // The superId is set under doPrivileged so that the setter's permission check is made
        // against this class rather than the caller.
        AccessController.doPrivileged((PrivilegedAction)() -> {
            session.setSuperId(finalSuperId);
            return null;
        });

        // This runs after a new super session may already have been stored, so a host mismatch
        // leaves that super session registered but without this sub-session.
        if (!isSessionValid(session, superSession))
        {
            throw new SecurityException("Could not add NiagaraSession to SessionManager");
        }

        superSession.addSession(session);

        // This assumes generateSessionId was already called for this session class; otherwise
        // there is no inner map and this throws.
        sessionIds.get(session.getClass().getName())
            .put(session.getId(), superSession.getId());
    }

    private static boolean isSessionValid(NiagaraSession session, NiagaraSuperSession superSession)
    {
        if (session == null)
        {
            return false;
        }
        // With no super session to compare against, the check passes. Only a remote host mismatch
        // against an existing super session fails.
        if (superSession == null)
        {
            return true;
        }
        return Objects.equals(session.getRemoteHost(), superSession.getRemoteHost());
    }

    /**
     * Removes a NiagaraSession from the SessionManager.
     *
     * @param session session to remove
     * @return whether the session was actually removed
     */
    public static synchronized boolean removeSession(NiagaraSession session)
    {
        if (session == null) return false;
        String superId = session.getSuperId();
        Map ids = sessionIds.get(session.getClass().getName());
        String id = session.getId();
        // The lookup requires the session class to have an ID table; ids is not checked for null.
        if (sessions.containsKey(superId) && ids.containsKey(id))
        {
            // Any ntokens issued for this sub-session are dropped together with its ID, so they
            // cannot resolve to it after removal.
            ids.remove(session.getId());
            removeNtokens(session.getId());
            return sessions.get(superId).removeSession(session);
        }
        else
        {
            return false;
        }
    }

    /**
     * Removes a NiagaraSuperSession from the SessionManager.
     *
     * @param session super session to remove
     */
    protected static synchronized void removeSession(NiagaraSuperSession session)
    {
        String id = session.getId();
        //Remove user from byUser map
        Subject subject = session.getAuthenticatedSubject();
        if (subject != null)
        {
            BUser user = BUser.getUserFromSubject(subject);
            if (user != null)
            {
                // Clears the single-session record for the user so a later login is not treated as
                // a concurrent one.
                byUser.remove(user);
            }
        }
        sessions.remove(id);
    }

    /**
     * Generates a new, unique session ID for super sessions, a byte array of IDs
     * of the specified length, and stores it in the ID table, where it is marked
     * as being in transition, but not yet in use.
     *
     * @param IDLength  length of the bytes of the ID
     * @return ID string
     */
    protected static synchronized String generateSuperSessionId(int IDLength)
    {
        String id;
        do
        {
            byte[] bytes = new byte[IDLength];
            rand.nextBytes(bytes);
            id = TextUtil.bytesToHexString(bytes);
        }
        while (sessions.containsKey(id));

        // The null value reserves the ID, so a concurrent caller cannot draw the same value before
        // the session is stored. With 25 bytes the ID is 50 hex characters.
        sessions.put(id, null);
        return id;
    }

    /**
     * Generates a new, unique session ID for sub-sessions, a byte array of IDs
     * of the specified length, and stores it in the ID table, where it is marked
     * as being in transition, but not yet in use.  This method is tailored to
     * sub-sessions; super sessions use generateSuperSessionId().
     *
     * @param  sessionType type of class to generate a session ID for
     * @param  IDLength  number of bytes for the ID
     * @return ID string
     */
    public static synchronized <T extends NiagaraSession> String generateSessionId(Class<T> sessionType, int IDLength)
    {
        String id;
        Map ids =  sessionIds.get(sessionType.getName());
        // The first request for a type creates its table, and the collision loop is skipped
        // because an empty table cannot clash.
        if(ids == null)
        {
            ids = new HashMap();
            byte[] bytes = new byte[IDLength];
            rand.nextBytes(bytes);
            id = TextUtil.bytesToHexString(bytes);
            sessionIds.put(sessionType.getName(), ids);
        }
        else
        {
            do
            {
                byte[] bytes = new byte[IDLength];
                rand.nextBytes(bytes);
                id = TextUtil.bytesToHexString(bytes);
            }
            while (ids.containsKey(id));
        }
        // Reserved with a null value until addSession maps it to a super session ID.
        ids.put(id, null);
        return id;
    }

    /**
     * Returns true if the super session ID has been reserved and not put into active use.
     *
     * @param id a previously generated super session ID
     */
    public static synchronized boolean idReserved(String id)
    {
        return sessions.containsKey(id) && sessions.get(id) == null;
    }

    /**
     * Returns true if the super session ID is known to this manager, whether
     * it is in use or only reserved.
     *
     * @param id a previously generated super session ID
     */
    public static synchronized boolean idInUse(String id)
    {
        // This is true for reserved IDs as well as live ones.
        return sessions.containsKey(id);
    }

    /**
     * Removes a previously reserved ID from the table of session IDs.
     *
     * @param  sessionType type of class to release the session ID from
     * @param  id previously generated ID
     * @return true if ID was removed, false if ID was not removed
     */
    public static synchronized <T extends NiagaraSession> boolean releaseSessionId(Class<T> sessionType, String id)
    {
        // We must be both maintaining a reserved ID, and the ID requested
        // for release must not be part of an active NiagaraSession.
        Map ids = sessionIds.get(sessionType.getName());
        // Only IDs that are reserved and not yet attached can be released; an attached ID has a
        // non-null super session ID. The table for the type must already exist.
        if ( ids.containsKey(id) && ids.get(id) == null )
        {
            ids.remove(id);
            return true;
        }
        return false;
    }

    /**
     * Changes the ID associated with a NiagaraSession, aka its superId.
     *
     * @param session session to change id of
     * @param newId  new id to change to
     * @throws SecurityException If changing sessions failed
     * @throws IllegalArgumentException If an ID is requested which has not been marked as in-use
     */
    public static synchronized void changeSuperSessionId(NiagaraSession session, String newId)
    {
        // The ID only has to be known; if it is merely reserved, target is null and the host check
        // passes.
        if (!idInUse(newId))
        {
            throw new IllegalArgumentException("Requested session ID MUST already be in use.");
        }

        NiagaraSuperSession target = sessions.get(newId);
        if (isSessionValid(session, target))
        {
            // The sub-session is detached from its old super session before its superId changes,
            // because removeSession looks it up by the current superId.
            removeSession(session);

            AccessController.doPrivileged((PrivilegedAction)() -> {
                session.setSuperId(newId);
                return null;
            });

            // addSession then attaches it to newId, or creates a fresh super session if newId is
            // only reserved.
            addSession(session);
        }
        else
        {
            throw new SecurityException("Could not change session ID - mismatched hosts");
        }
    }

//------------------------------------------------------------------------
//  Niagara specific state methods
//------------------------------------------------------------------------

    /**
     * Performs a check against BUser for allow concurrent sessions. For users
     * with their allow concurrent session property set to false, an existing
     * session of that user is invalidated and the newly authenticated session
     * is kept.
     *
     * Users with their allow concurrent session property set to true
     * will always pass this check (allowing both the new and existing session to remain open)
     */
    private static synchronized void checkConcurrentSession(NiagaraSuperSession session)
    {
        // Concurrent sessions allowed, nothing to do
        BUser newUser = BUser.getUserFromSubject(session.getAuthenticatedSubject());
        // A user who allows concurrent sessions is never recorded in byUser, so later logins never
        // evict that user's sessions.
        boolean newAllowed = newUser.getAllowConcurrentSessions();
        if(newAllowed) return;

        //Check byUser, if existing in byUSer, boot that one and put later one in
        NiagaraSuperSession old = byUser.get(newUser);
        if(old != null)
        {
            // Make sure old session doesn't match the session to remain
            if(old == session)
            {
                return;
            }

            // The earlier session is invalidated with a cause, and the new one takes its place in
            // byUser.
            old.invalidate(LoginFailureCause.CONCURRENT_SESSION);
        }
        byUser.put(newUser, session);
    }

    /**
     * Mark a super session as authenticated.  Note that this method does
     * not allow for de-authentication.
     *
     * @param id the super session ID which should be marked as authenticated
     * @param subject the JAAS subject to add to the super session within the
     *    session manager
     */

    static synchronized void setAuthenticated(String id, Subject subject)
    {
        NiagaraSuperSession target = sessions.get(id);
        if (target == null)
        {
            throw new IllegalArgumentException("Requested session ID is not in use.");
        }
        // Authentication is set before the concurrency check, because that check reads the user
        // from the session's authenticated subject.
        target.setAuthentication(subject);
        // If concurrent sessions are not allowed, invalidate the user's other session
        checkConcurrentSession(target);
    }

    /**
     * Determines if the super session is a known, authenticated session.
     *
     * @param id the super session ID which should be checked for its session
     * authentication status
     * @return if the super seession corresponding to the specified ID is known and
     * authenticated
     */
    public static synchronized boolean isAuthenticated(String id)
    {
        NiagaraSuperSession target = sessions.get(id);
        if (target == null)
        {
            return false;
        }
        return target.isAuthenticated();
    }

    /**
     * Get the user associated with the authentication of the passed in session.
     *
     * @param sessionId SuperSession id that the user is authenticated with.
     * @return a BUser instance or null if the super session does not exist or is not authenticated
     */
    public static synchronized BUser getAuthenticatedUserFromSession(String sessionId)
    {
        Subject subject = getAuthenticatedSubjectFromSession(sessionId);
        if (subject != null)
        {
            return BUser.getUserFromSubject(subject);
        }
        else
        {
            return null;
        }
    }

    /**
     * Retrieve the <code>Subject</code> associated with the super session.
     *
     * @param id the super sesion ID which will be queried for its underlying
     *           Subject
     * @return the <code>Subject</code> associated with the passed in super session,
     *    or <code>null</code> if not actively used.
     */
    public static synchronized Subject getAuthenticatedSubjectFromSession(String id)
    {
        // When a security manager is installed, callers without this permission get a
        // SecurityException before any lookup happens.
        NiagaraBasicPermission p = new NiagaraBasicPermission("GET_AUTHENTICATED_USER");
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
        {
            sm.checkPermission(p);
        }

        NiagaraSuperSession target = sessions.get(id);
        if (target == null)
        {
            return null;
        }

        if (target.isAuthenticated())
        {
            return target.getAuthenticatedSubject();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns a Collection of all current <code>NiagaraSuperSession</code>
     * instances managed within this manager class.
     *
     * @return a Collection all <code>NiagaraSuperSession</code> instances managed
     *   within this manager class.
     */
    public static synchronized Collection<NiagaraSuperSession> getSessions()
    {
        Collection<NiagaraSuperSession> users
            = new HashSet<NiagaraSuperSession>();
        // Reserved IDs have null values and are skipped, so only live super sessions are returned.
        if (sessions != null)
        {
            for (NiagaraSuperSession session: sessions.values())
            {
                if ( session != null )
                {
                    users.add(session);
                }
            }
        }
        return users;
    }

    /**
     * Retrieve an established NiagaraSession based on its ID.  The method
     * is generic, and returns an instance of a subclass if one is used.
     *
     * @param id the sub session ID that should be used for querying the
     *    underlying store for the session.
     * @return the actual NiagaraSession instance that the query resulted in or NULL
     *    if the session doesn't exist.
     * @param sessionType the class of session object to retrieve.
     */
    public static synchronized <T extends NiagaraSession> T getNiagaraSession(String id, Class<T> sessionType)
    {
        // This method is synchronized, like most readers of these maps.
        Map m = sessionIds.get(sessionType.getName());
        if (m != null)
        {
            String superId = (String) m.get(id);
            // An unknown or reserved sub-session ID yields a null superId, which finds no super
            // session, so the result is null.
            NiagaraSuperSession superSession = sessions.get(superId);

            if (superSession != null)
            {
                return superSession.<T>getSession(sessionType);
            }
        }

        return null;
    }

    /**
     *
     * Retrieves the <code>NiagaraSuperSession</code> associated with
     * this <code>NiagaraSession</code>.
     *
     * @param session the sub session instance for which the NiagaraSuperSession
     *     must be retrieved
     * @return the <code>NiagaraSuperSession</code> corresponding to the
     *    passed in sub session
     */

    public static synchronized NiagaraSuperSession getNiagaraSuperSession(NiagaraSession session)
    {
        return sessions.get(session.getSuperId());
    }

    /**
     *
     * Retrieves the <code>NiagaraSuperSession</code> associated with
     * the current Niagara AccessControlContext.
     *
     * @return The current NiagaraSuperSession
     * if one is associated with the current AccessControlContext, null otherwise.
     */

    public static NiagaraSuperSession getCurrentNiagaraSuperSession()
    {
        NiagaraSuperSession superSession = null;

        // This reads the super session from the Subject bound to the calling access context, not
        // from the maps here.
        Subject s = Subject.getSubject(AccessController.getContext());
        if (s != null)
        {
            Set supers = s.getPrincipals(SuperSessionPrincipal.class);
            if(!supers.isEmpty())
            {
                Iterator supersItr = supers.iterator();
                while (supersItr.hasNext() )
                {
                    SuperSessionPrincipal ssp = (SuperSessionPrincipal)supersItr.next();
                    if (ssp != null)
                    {
                        superSession = ssp.getSuperSession();
                        break;
                    }
                }
            }
        }

        return superSession;
    }

    /**
     * Returns a set of NiagaraSessions given their class name.
     *
     * @param sClass class
     * @param <T> type of NiagaraSession class
     * @return set of NiagaraSessions of a certain type.
     */

    public static synchronized <T extends NiagaraSession> Set<T> getNiagaraSessions(Class<T> sClass)
    {
        Set<T> sessionSet = new HashSet<T>();
        for(NiagaraSuperSession superSession: sessions.values())
        {
            if(superSession == null)
                continue;

            NiagaraSession subSession = superSession.getSession(sClass);
            if(subSession != null)
            {
                sessionSet.add(sClass.cast(subSession));
            }
        }
        return sessionSet;
    }

    /**
     * Returns a stream of NiagaraSession instances for a particular session type.
     * If a session type cannot be found associated with a super session,
     * nothing will be present in the returned stream for its session.
     *
     * @param sClass class
     * @return set of NiagaraSessions of a certain type
     */
    public static synchronized <T extends NiagaraSession> Stream<T> streamNiagaraSessions(Class<T> sClass)
    {
        // Filter out null sessions from data store, filter and retrieve the sub sessions

        return sessions.values().stream()
            .filter(Objects::nonNull)
            .map(s -> s.getSession(sClass))
            .filter(Objects::nonNull)
            .collect(Collectors.toList())
            .stream();
    }

    /*
     *  Prints out all currently known sessions
     */
    public static synchronized void printSessions()
    {
        if (sessions == null)
        {
            return;
        }

        StringBuffer temp = new StringBuffer();

        temp.append("\n***** CURRENT SESSIONS *****\n");
        for (NiagaraSuperSession s : sessions.values())
        {
            if (s == null )
                continue;

            temp.append("SuperSession ID: " + s.getId() + "\n" );
            temp.append("\tCreation Time: " + s.getCreationTime() + "\n" );
            temp.append("\tRemote Host: " + s.getRemoteHost() + "\n" );
            // This call requires the GET_AUTHENTICATED_USER permission when a security manager is
            // installed.
            BUser user = getAuthenticatedUserFromSession(s.getId());
            temp.append("\tUser Id: " + (user == null ? "" : user.getUsername()) + "\n" );
            temp.append("\tUser Full Name: " + (user == null ? "" : user.getFullName()) + "\n" );
            temp.append("\tSub-sessions:" + "\n" );

            for(NiagaraSession sub: s.getSessions())
            {
                temp.append("\t\t"  + sub.getClass().getName() + "\n" );
                temp.append("\t\t\tCreation Time: " + sub.getCreationTime() + "\n");
                temp.append("\t\t\tSession ID: " + sub.getId() + "\n");
                temp.append("\t\t\tSuper Session ID: " + sub.getSuperId() + "\n");
            }

            temp.append("\n") ;
        }

        temp.append("Reserved IDs:\n");
        for(String id: sessions.keySet())
        {
            if ( sessions.get(id) == null )
                temp.append("\t" + id + ": " + sessions.get(id) + "\n");
        }

        temp.append("\n");
        temp.append("\n");
        temp.append("IDs in use (NiagaraSuperSessions):\n") ;
        // Reserved IDs are listed here as well, since every key is printed.
        for (String id: sessions.keySet())
        {
            temp.append("\t" + id + "\n") ;
        }

        temp.append("\n");

        Set<String> types =  sessionIds.keySet();
        for (String stype : types)
        {
            temp.append("IDs in use ("+ stype + "):\n") ;
            Map ids = sessionIds.get(stype);
            for(Object key : ids.keySet())
            {
                temp.append("\t" + (String)key + "\n") ;
            }
        }
        temp.append("****************************\n");

        System.err.println(temp);
    }

//------------------------------------------------------------------------
//  Ntoken methods
//------------------------------------------------------------------------

    /**
     * When a new ntoken is requested to be created -- a random 25 byte identifier
     * is generated, stringified, and cached in ntokens.
     *
     * @param id corresponding session ID the ntoken is being requested for.
     * @return string ID of ntoken.
     */

    public static String makeNtoken(String id)
    {
        // Tokens are guarded by their own lock, separate from the class lock that guards the
        // session maps. With 25 random bytes a token is 50 hex characters.
        synchronized(ntokens)
        {
            String ntokenId;
            do
            {
                byte[] bytes = new byte[DEFAULT_SESS_ID_LEN];
                rand.nextBytes(bytes);
                ntokenId = TextUtil.bytesToHexString(bytes);
            } while (ntokens.containsKey(ntokenId));

            Ntoken token = new Ntoken(id);
            ntokens.put(ntokenId, token);

            return ntokenId;
        }
    }

    /**
     * When a session id is requested by the ntoken, if the ntoken is
     * still valid, the session id is returned.  Otherwise null is returned.
     *
     * @param ntokenId the ntoken string id to lookup.
     * @param type should the retrieved ntoken not be valid, this parameter
     * is used to invalidate the ntoken session if its type maps to an existing session.
     * @param requester the entity attempting to use the ntoken.
     * @return the ntoken session id, that is the session id that corresponds to
     * the ntoken, or null if the ntoken is unknown or invalid.
     */
    public static <T extends NiagaraSession> String getSessionFromNtoken(String ntokenId, Class<T> type, String requester)
    {
        String staleId;
        synchronized(ntokens)
        {
            Ntoken token = ntokens.get(ntokenId);

            // No token match, return
            if (token == null)
            {
                return null;
            }

            // Grab session short id
            String sessId = token.getSessionId();

            // An expired or invalidated token also invalidates the sub-session it refers to, and
            // it is removed so it resolves to null from then on.
            if (!token.isValid())
            {
                // Discard
                ntokens.remove(ntokenId);
                staleId = sessId;
            }
            else
            {
                // Valid -- return retrieved sess id
                token.use(requester);
                return sessId;
            }
        }

        // Grab corresponding session and deauthenticate, outside the token lock
        NiagaraSession session = getNiagaraSession(staleId, type);
        if(session != null)
            session.invalidate();

        // All done, return null
        return null;
    }

    /**
     * For a sub-session, get its corresponding ntokens, marking them as invalid.
     *
     * @param id the sub session ID which is being de-authenticated
     */

    public static void invalidateNtokens(String id)
    {
        synchronized(ntokens)
        {
            Iterator i = ntokens.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry entry = (Map.Entry) i.next();
                // Tokens are only marked invalid here, not removed; they are removed the next time
                // they are looked up.
                if (((Ntoken)entry.getValue()).getSessionId().equals(id))
                {
                    ((Ntoken)entry.getValue()).invalidate();
                }
            }
        }
    }

    /**
     * Remove ntokens for a given sub-session, performed during session
     * removal.
     *
     * @param id sessionId of ntokens needs to be removed.
     */

    public static void removeNtokens(String id)
    {
        synchronized(ntokens)
        {
            // Keys are collected first and removed afterwards, so the map is not changed while its
            // iterator is in use.
            Collection<String> toRemove = new ArrayList<String>();
            Iterator i = ntokens.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry entry = (Map.Entry) i.next();
                if (((Ntoken)entry.getValue()).getSessionId().equals(id))
                {
                    toRemove.add((String)entry.getKey());
                }
            }

            for (String entry : toRemove)
            {
                ntokens.remove(entry);
            }
        }
    }

    /**
     * Reading the cause also removes it, so each cause is returned at most once.
     */
    public static LoginFailureCause getCloseCause(String sessionId)
    {
        synchronized(closeCause)
        {
            return closeCause.remove(sessionId);
        }
    }

    public static void putCloseCause(String sessionId, LoginFailureCause cause)
    {
        synchronized(closeCause)
        {
            closeCause.put(sessionId, cause);
        }
    }

    /**
     * Invalidates all authenticated super sessions of the given user.
     *
     * @param entity the user whose sessions are invalidated
     */
    public static void invalidateSuperSessions(BUser entity)
    {
        invalidateSuperSessions(entity, null);
    }

    /**
     * Invalidates all authenticated super sessions of the given user except
     * for those in the provided exclusion set.
     *
     * @param entity the user whose sessions are invalidated
     * @param exceptSessionSet super session IDs to keep, may be null
     */
    public static void invalidateSuperSessions(BUser entity, Set<String> exceptSessionSet)
    {
        // Get all the sessions authenticated with the provided user
        Collection<NiagaraSuperSession> entitySet
            = getSessions().
            stream().
            filter(s -> {
                // The user is matched through getAuthenticatedUserFromSession, so this needs the
                // GET_AUTHENTICATED_USER permission when a security manager is installed.
                boolean toReturn = false;
                if(s.isAuthenticated())
                {
                    BUser subjectUser = getAuthenticatedUserFromSession(s.getId());
                    if(subjectUser != null && subjectUser.equals(entity))
                    {
                        if(exceptSessionSet == null || !exceptSessionSet.contains(s.getId()))
                        {
                            toReturn = true;
                        }
                    }
                }
                return toReturn;
            }).
            collect(Collectors.toSet());

        // Invalidate all sessions that we gathered above.
        entitySet.forEach(NiagaraSuperSession::invalidate);
    }
}
