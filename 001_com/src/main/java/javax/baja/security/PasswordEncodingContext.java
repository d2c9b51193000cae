package javax.baja.security;

import com.tridium.nre.SupplierWithException;
import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.nre.security.ISecretBytesSupplier;
import com.tridium.nre.security.NiagaraBasicPermission;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Context;
import javax.baja.user.BUser;

/**
 * A Context created for the purpose of holding the key used for decryption or encryption of
 * BPassword metadata, as well as specifying the behavior to occur when a {@link BPassword} fails
 * to decode or encode.
 *
 * <p>
 * Recommended practice:
 * <ul>
 * <li>Call {@link #from(Context)} where you need this functionality</li>
 * <li>Call {@link #getEncryptionKey()} and/or {@link #getDecryptionKey()} to access
 * the appropriate key for the current operation</li>
 * <li>Optionally call one of the {@code defaultOn} or {@code throwExceptionOn} methods</li>
 * <li>Call {@link #close()} to clean up secrets, even if an exception is thrown</li>
 * </ul>
 * <p>
 * Benefits of using this class:
 * <ul>
 * <li>Clean up of your operation's sensitive encryption/decryption key via {@link #close()},
 * leaving no permanent copy in the heap.</li>
 * <li>Reuse of options from parent Contexts</li>
 * <li>Encryption and/or decryption key use is explicitly indicated by the use of this wrapper
 * Context on calls to {@link BPassword}</li>
 * </ul>
 *
 * <p>
 * NOTE: Multiple encryption and/or decryption keys are not currently supported. Ergo, if your
 * application has more than one key (e.g., to support a third-party library), you must instead
 * manage encryption and decryption yourself for such third-party data.
 *
 */
public final class PasswordEncodingContext implements Context, AutoCloseable
{
  ///////////////////////////////////////////////////////////////////
  // Construction
  ///////////////////////////////////////////////////////////////////

 public PasswordEncodingContext(Context base,
                                EncryptionKeySource decryptionKeySource,
                                EncryptionKeySource encryptionKeySource,
                                Optional<ISecretBytesSupplier> decryptionKey,
                                Optional<ISecretBytesSupplier> encryptionKey)
 {
   // Delegates first so the base is set and both sources default to keyring; the validated
   // arguments then overwrite the sources. The keys are stored as given, not copied, so this
   // context closes the caller's suppliers on close() or on replacement.
   this(base);
   // Validation runs before any field is assigned, so a rejected combination (a key with keyring,
   // none or undefined) leaves the defaults from this(base) in place.
   validateKeyCombination("encryption", encryptionKeySource, encryptionKey);
   validateKeyCombination("decryption", decryptionKeySource, decryptionKey);
   this.encryptionKeySource = encryptionKeySource;
   this.decryptionKeySource = decryptionKeySource;
   this.decryptionKey = decryptionKey;
   this.encryptionKey = encryptionKey;
 }

 /**
  * Creates a PasswordEncodingContext delegating to the given base. Static factory methods like
  * {@link #from(Context)}, {@link #makeKeyring()} or {@link #makeNone()} can also be used.
  *
  * @param base The base context (will use a new BasicContext if null)
  */
 public PasswordEncodingContext(Context base)
 {

   // A null base is replaced with a new BasicContext rather than the thread's current context, so
   // getUser, getFacets and the other delegating methods never dereference null.
   this.base = base == null ? new BasicContext() : base;

   // keyring is default resolution
   decryptionKeySource = EncryptionKeySource.keyring;
   // The field initializers default both sources to none, but every constructor path overwrites
   // them, so a context built here resolves keys from the keyring.
   encryptionKeySource = EncryptionKeySource.keyring;
 }

 ///////////////////////////////////////////////////////////////////
 // Top-level static factory methods
 ///////////////////////////////////////////////////////////////////

 /**
  * Creates a PasswordEncodingContext with {@link EncryptionKeySource#keyring keyring} set as the
  * encryption and decryption key source
  */
 public static PasswordEncodingContext makeKeyring()
 {
   // No base is given, so the result wraps a fresh BasicContext and carries no user, facets or
   // language from the caller.
   return new PasswordEncodingContext(null, EncryptionKeySource.keyring, EncryptionKeySource.keyring, Optional.empty(), Optional.empty());
 }

 /**
  * Creates a PasswordEncodingContext with {@link EncryptionKeySource#none none} set as the
  * encryption and decryption key source
  */
 public static PasswordEncodingContext makeNone()
 {
   return new PasswordEncodingContext(null, EncryptionKeySource.none, EncryptionKeySource.none, Optional.empty(), Optional.empty());
 }

 ///////////////////////////////////////////////////////////////////
 // Config Static factory methods
 ///////////////////////////////////////////////////////////////////

 /**
  * Wraps the given {@code base} with a {@code PasswordContext} and then applies the
  * given configuration to it.
  *
  * <p>
  * Adds a PasswordEncodingContext to the outside of an existing Context if and only if no
  * PasswordEncodingContext is found in the current Context chain;
  * calls the provided {@code configFn} consumer on whatever PasswordContext is found.
  *
  * @param base the base context. Note that if this is null, the result will not implicitly be
  * the <i>current</i> thread-local context;
  * it will be a {@link PasswordEncodingContext} delegating to a new <i>default</i> context.
  * @param configFn the config fn to apply to the new or preexisting PasswordEncodingContext
  * found in {@code base}
  * @return {@code base} if it already contains a {@code PasswordEncodingContext}, otherwise a new
  * {@code PasswordEncodingContext} wrapping it
  */
 public static Context updateContext(Context base, Consumer<PasswordEncodingContext> configFn)
 {
   // Checked before walking the chain so a null consumer fails immediately, whether or not a
   // PasswordEncodingContext is later found.
   Objects.requireNonNull(configFn);
   // Walks outward to inward through getBase(); the first PasswordEncodingContext found is the one
   // that gets configured, and any deeper ones are left untouched.
   for (Context ctx = base; ctx != null; ctx = ctx.getBase())
   {
     if (ctx instanceof PasswordEncodingContext)
     {
       PasswordEncodingContext passwordCtx = (PasswordEncodingContext) ctx;
       configFn.accept(passwordCtx);
       // Returns the original base, not the inner context, so the caller keeps any wrappers
       // outside the found context. The configuration mutates a shared context in place.
       return base;
     }
   }

   // Nothing in the chain matched, so the new context wraps base from the outside and the
   // configuration applies only to it.
   PasswordEncodingContext passwordContext = new PasswordEncodingContext(base);
   configFn.accept(passwordContext);
   return passwordContext;
 }

 /**
  * Wraps the given {@code base} with a {@code PasswordContext}
  * and then sets the encryption and decryption key source to be Niagara's internal keyring.
  * <p>
  * Equivalent to passing {@link #updateContext(Context, Consumer) updateContext(base, config -> config.setEncryptionAndDecryptionKey(EncryptionKeySource.keyring))}.
  */
 public static Context updateForKeyring(Context base)
 {
   // The empty Optional is required: validateKeyCombination rejects any key paired with the
   // keyring source.
   return updateContext(base, config -> config.setEncryptionAndDecryptionKey(EncryptionKeySource.keyring, Optional.empty()));
 }

 /**
  * Wraps the given {@code base} with a {@code PasswordContext}
  * and then sets the encryption and decryption key source to be 'none'; i.e., all passwords will be
  * stored in plaintext. The update runs as a privileged action.
  * <p>
  * Equivalent to passing {@link #updateContext(Context, Consumer) updateContext(base, config -> config.setEncryptionAndDecryptionKey(EncryptionKeySource.none))}.
  */
 public static Context updateForNone(Context base)
 {
   // Only this path runs in doPrivileged, so the SET_CONTEXT_KEY check is judged against this
   // class's protection domain rather than every caller on the stack.
   PrivilegedAction<Context> privilegedAction = () -> updateContext(base,
                                                                    config -> config.setEncryptionAndDecryptionKey(
                                                                      EncryptionKeySource.none,
                                                                      Optional.empty()));
   return AccessController.doPrivileged(privilegedAction);
 }

 /**
  * Wraps the given {@code base} with a {@code PasswordContext} and then sets the encryption/decryption key source
  * to 'external', using the provided {@code defaultKey}.
  *
  * Equivalent to passing {@link #updateContext(Context, Consumer) updateContext(base, config -> config.setEncryptionAndDecryptionKey(EncryptionKeySource.external, Optional.of(defaultKey)))}.
  */
 public static Context updateForExternal(Context base, ISecretBytesSupplier defaultKey)
 {
   // Checked here because Optional.of would otherwise throw only later, inside the consumer, after
   // the context may already have been created.
   Objects.requireNonNull(defaultKey);
   return updateContext(base, config -> config.setEncryptionAndDecryptionKey(EncryptionKeySource.external, Optional.of(defaultKey)));
 }

 /**
  * Returns a new PasswordEncodingContext that delegates to the given {@code base}.
  *
  * <p>
  * If a PasswordEncodingContext already exists, will simply return the existing one.
  *
  * @see #updateContext(Context, Consumer)
  */
 public static PasswordEncodingContext from(Context base)
 {
   // Same outer-to-inner search as updateContext. An existing context is returned as is, so
   // closing the result also closes the shared context found in base.
   for (Context ctx = base; ctx != null; ctx = ctx.getBase())
   {
     if (ctx instanceof PasswordEncodingContext)
     {
       return (PasswordEncodingContext) ctx;
     }
   }

   return new PasswordEncodingContext(base);
 }

 ///////////////////////////////////////////////////////////////////
 // Public API
 ///////////////////////////////////////////////////////////////////

 // Encryption & Decryption key source

 /**
  * The key source to use for <i>both</i> encryption and decryption.
  * Any attempts to pass in a pair of EncryptionKeySources is invalid.
  *
  * @return this, for chaining
  */
 public PasswordEncodingContext setEncryptionAndDecryptionKey(EncryptionKeySource encryptionAndDecryptKeySource)
 {
   checkClosed();
   return setEncryptionAndDecryptionKey(encryptionAndDecryptKeySource, Optional.empty());
 }

 /**
  * The key source to use for <i>both</i> encryption and decryption; i.e., consistent setting
  *
  * @return this, for chaining
  * @see #setEncryptionAndDecryptionKey(EncryptionKeySource)
  */
 public PasswordEncodingContext setEncryptionAndDecryptionKey(EncryptionKeySource encryptAndDecryptKeySource, Optional<ISecretBytesSupplier> encryptAndDecryptKey)
 {
   // Must run before validation. A closed context has none sources and empty keys, and would
   // otherwise accept new keys and come back to life.
   checkClosed();
   validateKeyCombination("encryption/decryption", encryptAndDecryptKeySource, encryptAndDecryptKey);
   encryptionKeySource = encryptAndDecryptKeySource;
   // The old keys are closed before the replacements are assigned. If the caller passes the very
   // supplier already held, newCopy() then runs on a closed supplier.
   encryptionKey.ifPresent(ISecretBytesSupplier::close);
   decryptionKey.ifPresent(ISecretBytesSupplier::close);

   // Copy the supplied key for safekeeping
   if (encryptAndDecryptKey.isPresent())
   {
     // Each direction gets its own copy, so closing one in setEncryptionKey or setDecryptionKey
     // does not close the other, and the caller keeps ownership of the original.
     encryptionKey = Optional.of(encryptAndDecryptKey.get()
       .newCopy());
     decryptionKey = Optional.of(encryptAndDecryptKey.get()
       .newCopy());
   }
   else
   {
     encryptionKey = encryptAndDecryptKey;
     // Both fields share the same empty Optional here, which is safe because there is no supplier
     // to close twice.
     decryptionKey = encryptionKey;
   }

   decryptionKeySource = encryptAndDecryptKeySource;
   return this;
 }

 // Decryption

 /**
  * May be empty when {@link #getDecryptionKeySource() decryptionKeySource} is either
  * {@link EncryptionKeySource#none} or {@link EncryptionKeySource#keyring}.
  *
  * <p>
  * Any code calling this method must obtain the read permission
  * {@code com.tridium.nre.security.NiagaraBasicPermission(GET_CONTEXT_KEY)}.
  *
  * @return the decryption key, if one is present, for this Context
  */
 public Optional<ISecretBytesSupplier> getDecryptionKey()
 {
   // Runs before the permission check, so a closed context throws IllegalStateException even for
   // callers that lack GET_CONTEXT_KEY.
   checkClosed();
   SecurityManager security = System.getSecurityManager();
   if (security != null)
     security.checkPermission(GET_CONTEXT_KEY_PERMISSION);
   // Returns the held supplier itself, not a copy; it becomes closed when this context is closed
   // or the key is replaced.
   return decryptionKey;
 }

 /**
  * Does this context have a decryption key?
  */
 public boolean hasDecryptionKey()
 {
   checkClosed();
   return decryptionKey.isPresent();
 }

 /**
  * Where this context is expecting to get ultimate decryption key from (e.g., external, none, keyring, etc.).
  *
  * @return the key source of this PasswordEncodingContext
  */
 public EncryptionKeySource getDecryptionKeySource()
 {
   checkClosed();
   return decryptionKeySource;
 }

 /**
  * Sets the decryption key source and key (if {@code decryptionKeySource} needs one).
  * WARNING: if this uses {@code external} as its
  * {@code decryptionKeySource}, callers should take care to {@code close()}
  * this when they no longer need it.
  *
  * @return this, for chaining
  */
 public PasswordEncodingContext setDecryptionKey(EncryptionKeySource decryptionKeySource,
                                                 Optional<ISecretBytesSupplier> decryptionKey)
 {
   checkClosed();
   // Throws an exception if a key is provided AND decryptionKeySource is keyring/none/undefined
   validateKeyCombination("decryption", decryptionKeySource, decryptionKey);
   this.decryptionKeySource = decryptionKeySource;
   // The old key is closed only after validation passes, so a rejected call cannot leave this
   // context holding a closed key.
   this.decryptionKey.ifPresent(ISecretBytesSupplier::close);

   // Copy the supplied key for safekeeping
   if (decryptionKey.isPresent())
     this.decryptionKey = Optional.of(decryptionKey.get()
       .newCopy());
   else
     this.decryptionKey = decryptionKey;

   return this;
 }

 /**
  * Sets the {@code decryptionKeySource} and {@code decryptionKey} to
  * {@link EncryptionKeySource#undefined} and Optional.empty.
  */
 public PasswordEncodingContext setDecryptionUndefined()
 {
   checkClosed();
   // Clearing a key needs SET_CONTEXT_KEY even though no new key is given; setting a source with
   // an empty key needs no permission at all.
   SecurityManager security = System.getSecurityManager();
   if (security != null)
     security.checkPermission(SET_CONTEXT_KEY_PERMISSION);

   this.decryptionKeySource = EncryptionKeySource.undefined;
   // Closed before the field is emptied so the supplier can zero its secret while this context
   // still refers to it.
   this.decryptionKey.ifPresent(ISecretBytesSupplier::close);
   this.decryptionKey = Optional.empty();
   return this;
 }

 // Encryption

 /**
  * The key to use for encrypting a BPassword, if one is present.
  *
  * <p>
  * Any code calling this method must obtain the read permission
  * {@code com.tridium.nre.security.NiagaraBasicPermission(GET_CONTEXT_KEY)}.
  *
  * @return the explicit encryption key, if one is present, for this Context
  */
 public Optional<ISecretBytesSupplier> getEncryptionKey()
 {
   checkClosed();
   SecurityManager security = java.lang.System.getSecurityManager();
   if (security != null)
     security.checkPermission(GET_CONTEXT_KEY_PERMISSION);
   return encryptionKey;
 }

 /**
  * Does this context have a encryption key?
  */
 public boolean hasEncryptionKey()
 {
   checkClosed();
   return encryptionKey.isPresent();
 }

 /**
  * <p>
  * Where this context is expecting to put ultimate encryption key from (e.g., external, none, keyring, etc.)
  *
  * @return the key source of this PasswordEncodingContext
  */
 public EncryptionKeySource getEncryptionKeySource()
 {
   checkClosed();
   return encryptionKeySource;
 }

 /**
  * Sets encryption key and source to the given {@link EncryptionKeySource} and optional 'key' reference.
  * Note that the key source can be different from the current {@link #getDecryptionKeySource() decryptionKeySource}
  * in the unlikely event that you want to e.g., decrypt with 'none' and encrypt with 'keyring'.
  * WARNING: if this uses {@code external} as its
  * {@code encryptionKeySource}, callers should take care to {@code close()}
  * this.
  *
  * @return this, for chaining
  */
 public PasswordEncodingContext setEncryptionKey(EncryptionKeySource encryptionKeySource,
                                                 Optional<ISecretBytesSupplier> encryptionKey)
 {
   checkClosed();
   // Throws an exception if a key is provided AND encryptionKeySource is keyring/none/undefined
   validateKeyCombination("encryption", encryptionKeySource, encryptionKey);
   this.encryptionKeySource = encryptionKeySource;
   // Closes only the encryption key. When set through setEncryptionAndDecryptionKey the decryption
   // key is a separate copy, so it stays usable.
   this.encryptionKey.ifPresent(ISecretBytesSupplier::close);

   // Copy the supplied key for safekeeping
   if (encryptionKey.isPresent())
   {
     // Stores a copy, so the caller may close its own supplier right after this returns.
     this.encryptionKey = Optional.of(encryptionKey.get()
       .newCopy());
   }
   else
   {
     this.encryptionKey = encryptionKey;
   }

   return this;
 }

 /**
  * Sets the {@code encryptionKeySource} and {@code encryptionKey} to
  * {@link EncryptionKeySource#undefined} and Optional.empty.
  */
 public PasswordEncodingContext setEncryptionUndefined()
 {
   checkClosed();
   SecurityManager security = System.getSecurityManager();
   if (security != null)
     security.checkPermission(SET_CONTEXT_KEY_PERMISSION);

   encryptionKeySource = EncryptionKeySource.undefined;
   encryptionKey.ifPresent(ISecretBytesSupplier::close);
   encryptionKey = Optional.empty();
   return this;
 }

 // Operation-specific behavior

 /**
  * On {@link BPassword} decode failures, does not return a value and instead throws a
  * {@link MissingEncodingKeyException}
  *
  * @return this, for chaining
  */
 public PasswordEncodingContext throwExceptionOnDecodeFailures()
 {
   // Not guarded by checkClosed, so failure behavior can still be changed after close().
   return setDecodeFailureSupplier(EXCEPTION_DECODE_FAILURE_SUPPLIER);
 }

 /**
  * On {@link BPassword} decode failures, supply a 'default' value of {@link BPassword#DEFAULT}
  * instead of the failed-to-decode encrypted string.
  *
  * @return this, for chaining
  */
 public PasswordEncodingContext defaultOnDecodeFailures()
 {
   return setDecodeFailureSupplier(DEFAULT_DECODE_FAILURE_SUPPLIER);
 }

 /**
  * On {@link BPassword} decode failures, rather than throwing an exception, supply
  * some other value. By default, this is the value of {@link #EXCEPTION_DECODE_FAILURE_SUPPLIER},
  * which results in an {@link MissingEncodingKeyException}.
  *
  * @return this, for chaining
  */
 public PasswordEncodingContext setDecodeFailureSupplier(SupplierWithException<BPassword, MissingEncodingKeyException> decodeFailureValueSupplier)
 {
   // Null is rejected so getDecodeErrorPasswordValue never hits a NullPointerException.
   Objects.requireNonNull(decodeFailureValueSupplier);
   this.decodeFailureSupplier = decodeFailureValueSupplier;

   return this;
 }

 /**
  * Only call this on {@link BPassword} decode failures
  *
  * @return a value based on the current {@code decodeFailureSupplier}
  * @throws MissingEncodingKeyException if the current supplier is {@link #EXCEPTION_DECODE_FAILURE_SUPPLIER}
  */
 public BPassword getDecodeErrorPasswordValue()
   throws MissingEncodingKeyException
 {
   // Propagates whatever the supplier throws. With the default supplier every call throws
   // MissingEncodingKeyException.
   return decodeFailureSupplier.get();
 }

 /**
  * On {@link BPassword} encode failures, have the encode methods return a default value
  * in lieu of the un-encryptable value.
  *
  * @return this, for chaining
  */
 public PasswordEncodingContext defaultOnEncodeFailures()
 {
   return setEncodeFailureSupplier(DEFAULT_ENCODE_FAILURE_SUPPLIER);
 }

 /**
  * On {@link BPassword} encode failures,throw a {@link MissingEncodingKeyException}
  *
  * @return this, for chaining
  */
 public PasswordEncodingContext throwExceptionOnEncodeFailures()
 {
   return setEncodeFailureSupplier(EXCEPTION_ENCODE_FAILURE_SUPPLIER);
 }

 /**
  * On {@link BPassword} encode failures, rather than throwing an exception, supply
  * some other value. By default, this is the value of {@link #EXCEPTION_ENCODE_FAILURE_SUPPLIER},
  * which results in an {@link MissingEncodingKeyException}.
  *
  * @return this, for chaining
  */
 public PasswordEncodingContext setEncodeFailureSupplier(SupplierWithException<String, MissingEncodingKeyException> encodeFailureValueSupplier)
 {
   Objects.requireNonNull(encodeFailureValueSupplier);
   this.encodeFailureSupplier = encodeFailureValueSupplier;
   return this;
 }

 /**
  * Only call this when trying to encode from plaintext but encountering an encryption error
  *
  * @return a string depending on the value of encodeFailureSupplier
  * @throws MissingEncodingKeyException if the current supplier is {@link #EXCEPTION_ENCODE_FAILURE_SUPPLIER}
  */
 public String getErrorEncodedValue()
   throws MissingEncodingKeyException
 {
   // May return null when DEFAULT_ENCODE_FAILURE_SUPPLIER is set and BPassword.DEFAULT fails to
   // encode.
   return encodeFailureSupplier.get();
 }

 /**
  * Return the base Context
  */
 @Override
 public Context getBase()
 {
   return base;
 }

 /**
  * Gets the user for the base Context
  */
 @Override
 public BUser getUser()
 {
   // The user, facets and language all come from base; this context adds only key and
   // failure-handling state.
   return base.getUser();
 }

 /**
  * Gets the facets for the base Context
  */
 @Override
 public BFacets getFacets()
 {
   return base.getFacets();
 }

 /**
  * Gets the passed in facet for the base Context
  */
 @Override
 public BObject getFacet(String name)
 {
   return base.getFacet(name);
 }

 /**
  * Gets the language for the base Context
  */
 @Override
 public String getLanguage()
 {
   return base.getLanguage();
 }

 /**
  * Closes and empties the keys used for encryption/decryption, set their key source to
  * {@link EncryptionKeySource#none}, and MARKS THIS CONTEXT AS CLOSED, don't use it after this.
  *
  * @implNote Classes holding Contexts containing {@code PasswordEncodingContext}s should
  * proactively call this during {@code stop()}.
  */
 @Override
 public void close()
 {
   // Both suppliers are closed before the fields are emptied. Calling this twice is harmless
   // because the second call finds empty Optionals.
   decryptionKey.ifPresent(ISecretBytesSupplier::close);
   encryptionKey.ifPresent(ISecretBytesSupplier::close);
   decryptionKey = Optional.empty();
   encryptionKey = Optional.empty();
   decryptionKeySource = EncryptionKeySource.none;
   encryptionKeySource = EncryptionKeySource.none;
   // Set last. Later getters and setters throw IllegalStateException, but the failure-supplier
   // setters and the Context delegates still work.
   isClosed = true;
 }

 ///////////////////////////////////////////////////////////////////
 // Private methods
 ///////////////////////////////////////////////////////////////////
 private void checkClosed()
 {
   // A plain check with no synchronization; using one context across threads needs external
   // coordination.
   if (isClosed)
     throw new IllegalStateException("Cannot perform operation on a PasswordEncodingContext that has been closed");
 }

 private static void validateKeyCombination(String encryptionOrDecryption,
                                            EncryptionKeySource keySource,
                                            Optional<ISecretBytesSupplier> key)
 {
   Objects.requireNonNull(encryptionOrDecryption);
   Objects.requireNonNull(keySource);
   Objects.requireNonNull(key);
   // An empty key is always accepted without a permission check, whatever the source.
   if (key.isPresent())
   {
     switch (keySource)
     {
       // These sources never take an explicit key, so supplying one is treated as a caller error.
       case keyring:
       case none:
       case undefined:
         throw new IllegalStateException("Cannot set " + encryptionOrDecryption + " key for EncryptionKeySource of " + keySource.name());
       // Any other source, for example external, may take a key, but installing it requires
       // SET_CONTEXT_KEY when a SecurityManager is present.
       default:
       {
         SecurityManager security = System.getSecurityManager();
         if (security != null)
           security.checkPermission(SET_CONTEXT_KEY_PERMISSION);
       }
     }
   }
 }

 //////////////////////////////////////////////////////////
 // Attributes
 //////////////////////////////////////////////////////////
 private final Context base;

 /**
  * Never reset to false; a closed context stays closed.
  */
 private boolean isClosed = false;

 /**
  * Key source holds the "how" of obtaining a decryption key, used when decoding a BPassword.
  */
 private EncryptionKeySource decryptionKeySource = EncryptionKeySource.none;

 /**
  * Key source holds the "how" of obtaining an encryption key, used when encoding a BPassword.
  */
 private EncryptionKeySource encryptionKeySource = EncryptionKeySource.none;

 /**
  * Explicit decryption key; empty when the key source does not use one.
  */
 private Optional<ISecretBytesSupplier> decryptionKey = Optional.empty();

 /**
  * Explicit encryption key; empty when the key source does not use one. May be a separate copy of
  * the same secret held in decryptionKey.
  */
 private Optional<ISecretBytesSupplier> encryptionKey = Optional.empty();

 /**
  * Supplies the value used when a BPassword fails to decode
  */
 private SupplierWithException<BPassword, MissingEncodingKeyException> decodeFailureSupplier = EXCEPTION_DECODE_FAILURE_SUPPLIER;

 /**
  * Supplies the value used when a BPassword fails to encode
  */
 private SupplierWithException<String, MissingEncodingKeyException> encodeFailureSupplier = EXCEPTION_ENCODE_FAILURE_SUPPLIER;

 /**
  * Checked only when a SecurityManager is installed; without one the key getters are unrestricted.
  */
 private static final NiagaraBasicPermission GET_CONTEXT_KEY_PERMISSION = new NiagaraBasicPermission("GET_CONTEXT_KEY");

 private static final NiagaraBasicPermission SET_CONTEXT_KEY_PERMISSION = new NiagaraBasicPermission("SET_CONTEXT_KEY");

 ///////////////////////////////////////////////////////////////////
 // Constant fields
 ///////////////////////////////////////////////////////////////////
 /**
  * Throws {@link MissingEncodingKeyException}
  */
 public static final SupplierWithException<BPassword, MissingEncodingKeyException> EXCEPTION_DECODE_FAILURE_SUPPLIER = () -> {
   // The default decode behavior, so decode failures throw unless a caller opts into
   // defaultOnDecodeFailures.
   throw new MissingEncodingKeyException();
 };

 /**
  * Returns a {@link BPassword#DEFAULT}
  */
 public static final SupplierWithException<BPassword, MissingEncodingKeyException> DEFAULT_DECODE_FAILURE_SUPPLIER = () -> BPassword.DEFAULT;

 /**
  * Throws {@link MissingEncodingKeyException}
  */
 public static final SupplierWithException<String, MissingEncodingKeyException> EXCEPTION_ENCODE_FAILURE_SUPPLIER = () -> {
   throw new MissingEncodingKeyException();
 };

 /**
  * Returns the encoded form of {@link BPassword#DEFAULT}, or null if it cannot be encoded
  */
 public static final SupplierWithException<String, MissingEncodingKeyException> DEFAULT_ENCODE_FAILURE_SUPPLIER = () -> {
   try
   {
     return BPassword.DEFAULT.encodeToString();
   }
   catch (IOException e)
   {
     // Swallows the IOException, so callers of getErrorEncodedValue must handle a null result.
     return null;
   }
 };

}
