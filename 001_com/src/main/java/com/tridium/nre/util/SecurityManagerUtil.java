package com.tridium.nre.util;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.security.auth.Subject;

/**
 * SecurityManagerUtil holds helpers around the Java security manager
 * and the subject bound to the calling code.
 */
@SuppressWarnings("removal")
public final class SecurityManagerUtil
{
  private SecurityManagerUtil()
  {
  }

////////////////////////////////////////////////////////////////
// Security manager
////////////////////////////////////////////////////////////////

  /**
   * Remove the installed security manager, if any. The installed
   * manager decides whether the caller may do so: it checks
   * RuntimePermission("setSecurityManager") against the caller.
   */
  public static void disableSecurityManager()
  {
    // With no manager installed there is nothing to remove, and no permission check is made.
    if (System.getSecurityManager() == null)
    {
      return;
    }
    System.setSecurityManager(null);
  }

////////////////////////////////////////////////////////////////
// Subject
////////////////////////////////////////////////////////////////

  /**
   * Return the subject bound to the calling thread's access control
   * context (by Subject.doAs or doAsPrivileged), or null when there
   * is none.
   */
  public static Subject getCurrentAuthenticatedSubject()
  {
    // Taken before doPrivileged(), so it is the caller's context. Inside, the privileged call lets
    // this class's own permissions satisfy Subject.getSubject().
    final AccessControlContext context = AccessController.getContext();
    return AccessController.doPrivileged(new PrivilegedAction<Subject>()
    {
      public Subject run()
      {
        return Subject.getSubject(context);
      }
    });
  }
}
