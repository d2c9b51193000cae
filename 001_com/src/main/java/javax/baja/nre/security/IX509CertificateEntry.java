package javax.baja.nre.security;

/**
 * IX509CertificateEntry is a key store entry made of an alias, a
 * certificate chain and its private key; the crypto library supplies
 * the implementation.
 */
public interface IX509CertificateEntry
{
}
