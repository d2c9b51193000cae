package javax.baja.security.crypto;

/**
 * ITrustStore is a store of trusted (or, for the untrusted store,
 * rejected) certificates, as an ICryptoManager hands it out.
 */
public interface ITrustStore
{
}
