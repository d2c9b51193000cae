package javax.baja.nre.security;

/**
 * IX509Certificate is the view of an X.509 certificate that the
 * certificate factories hand out; the crypto library supplies the
 * implementation.
 */
public interface IX509Certificate
{
}
