package com.tridium.nre.security;

/**
 * EncryptionKeySource tells where the key of a reversible password encoding
 * comes from.
 */
public enum EncryptionKeySource
{
  /** No key: reversible passwords are neither read nor written. */
  none,
  /** A key supplied from outside, for example derived from a pass phrase. */
  external,
  /** The key of the local key ring. */
  keyring,
  /** A key shared between a writer and its readers, handed in with the document. */
  shared,
  /** Not chosen yet. */
  undefined
}
