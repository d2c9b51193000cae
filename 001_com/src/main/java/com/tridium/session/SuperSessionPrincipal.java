package com.tridium.session;

import java.security.Principal;

/*
 * Simple class to make it possible to obtain a supersession id from a returned subject
 */

public class SuperSessionPrincipal implements Principal
{
    private NiagaraSuperSession session = null;

    /**
     * Wraps the live super session, so getName reflects whatever ID it currently has.
     */
    public SuperSessionPrincipal(NiagaraSuperSession session)
    {
        this.session = session;
    }

    public NiagaraSuperSession getSuperSession()
    {
        return session;
    }

    /** For a SuperSessionPrincipal, the name is the supersessionID */
    public String getName() { return session.getId(); }

}
