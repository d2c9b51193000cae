package javax.baja.rpc;

/**
 * TransportType names a transport over which a remote procedure
 * call may arrive.
 */
public enum TransportType
{
  /** The fox protocol connection; the only transport of legacy calls. */
  fox,
  /** The box transport. */
  box
}
