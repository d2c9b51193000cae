package javax.baja.nre.security;

/**
 * ServerTlsParameters carries the TLS settings of a server socket
 * factory made by a crypto manager.
 */
public class ServerTlsParameters
{
}
