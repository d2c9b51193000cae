package javax.baja.security;

/**
 * Receives the audit events of the system.
 */
public interface Auditor
{
  /**
   * Record the given event.
   */
  void audit(AuditEvent event);
}
