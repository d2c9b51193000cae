package javax.baja.nre.security;

/**
 * IKeyPurpose names what a generated key and its certificate are for
 * (server, client, certificate authority, ...). Certificate factories
 * take it as a parameter and the crypto library supplies the values.
 */
public interface IKeyPurpose
{
}
