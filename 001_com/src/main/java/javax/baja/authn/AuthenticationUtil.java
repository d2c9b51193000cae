/*
 * Decides whether to write authentication debug output, using two switches. The first is the debug
 * flag of the authentication service, looked up once when the class loads. Failing that, it reads
 * the javax.baja.authn.debug system property inside a privileged block. When either switch is on,
 * the message goes to the "authentication" logger at the caller's level, and any cause's stack
 * trace is printed. The class also holds shared message strings for secure-connection, lockout,
 * bad-credential and failed-login cases.
 */
package javax.baja.authn;

import com.tridium.authn.BAuthenticationService;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.baja.sys.Sys;

/**
 * AuthenticationUtil is a utility class to provide explicit access to the AuthenticationService for static methods
 *
 */
public final class AuthenticationUtil
{
    private AuthenticationUtil()
    {
    }

/////////////////////////////////////////////////////////////////
// Static
/////////////////////////////////////////////////////////////////

    /**
     * Write a debug line.
     */
    public static void debug(Level level, String msg, Throwable cause)
    {
        // A null service counts as debug off, so the system property still decides.
        boolean debug = (authnService != null && authnService.getDebug());
        if (!debug)
        {
            // The property is read on every call where the service flag is off. An unset property
            // gives null, which never equals "true".
            debug = "true".equals(AccessController.doPrivileged(new PrivilegedAction<String>()
            {
                @Override
                public String run()
                {
                    return System.getProperty("javax.baja.authn.debug");
                }
            }));
        }

        if (debug)
        {
            log.log(level, msg);
            if (cause != null)
            {
                // The stack trace goes to standard error through printStackTrace, not to the
                // logger.
                cause.printStackTrace();
            }
        }
    }

/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

    public static final String SECURE_REQUIRED_MSG  = "Secure Connection Required";
    public static final String LOCKOUT_MSG          = "User Lockout";
    public static final String INVALID_CREDENTIALS_MSG  = "Invalid Credentials";
    public static final String LOGIN_FAILED_MSG     = "Login Failed";

    /**
     * Set once at class initialisation and shared by every call to debug, which tolerates a null
     * value here.
     */
    private static final BAuthenticationService authnService = (BAuthenticationService)Sys.getService(BAuthenticationService.TYPE);
    private static final Logger log = Logger.getLogger("authentication");
}
