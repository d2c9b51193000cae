package javax.baja.security;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;
import com.tridium.nre.security.EncryptionKeySource;
import com.tridium.nre.security.PBEValidator;
import com.tridium.nre.security.SecretBytes;
import com.tridium.nre.security.SecretChars;
import com.tridium.util.PasswordUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;

import javax.baja.nre.util.ByteArrayUtil;
import javax.baja.nre.util.SecurityUtil;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BIComparable;
import javax.baja.sys.BIUnlinkable;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * <p>Any text values, static or property, that represent passwords should use
 * this password class.
 * </p><p>
 * The BPassword type persists a password value through a configurable password encoder.
 * Clear text without an encoding prefix is encoded with the platform default reversible
 * encoder, which uses a symmetric encryption key so that the password value can be recovered.
 * </p><p>
 * Other encoders can be chosen by encoding type; these can be one-way encoders (e.g. a digest)
 * as well as an unencrypted format.
 * </p>
 **/
public final class BPassword
    extends BSimple
    implements BIComparable, BIPasswordValidator, BIUnlinkable
{

//region Factories

    /**
     *  Use this to make a new BPassword with a clear text that can be encoded as part of the BPassword creation.
     *  The encoded value will use the platform default reversible encoder.
     * @param clearText A string containing the password to make.   
     * @return A new password containing the encoded password value.
     */
   public static BPassword make(String clearText)
   {
     // A null context is passed through, so the encoding context falls back to whatever
     // PasswordEncodingContext.from builds for null.
     return make(clearText, (Context) null);
   } 

    /**
     *  Use this to make a new BPassword with a clear text that can be encoded as part of the BPassword creation.
     *  The encoded value will use the platform default reversible encoder.
     * @param clearText A string containing the password to make.
     * @param cx the context
     * @return A new password containing the encoded password value.
     */
    public static BPassword make(String clearText, Context cx)
    {
        // A null clear text fails fast here with a NullPointerException, before any encoder is
        // chosen.
        Objects.requireNonNull(clearText);
        return new BPassword(clearText, cx);
    }



    /**
     *  Use this to make a new BPassword with a clear text that can be encoded as part of the BPassword creation.
     *  The encoded value will use the platform default reversible encoder.
     * @param clearText A character array containing the password to make.
     * @return A new password containing the encoded password value.
     */
    public static BPassword make(char[] clearText)
    {
        Objects.requireNonNull(clearText);
        // The array is only copied into a String; this method does not clear the caller's array.
        return make(new String(clearText), (Context)null);
    }

    /**
     *  Use this to make a new BPassword with a clear text that can be encoded as part of the BPassword creation.
     *
     * @param clearText A String containing the password to make.
     * @param encoderType the encoding type of the password encoder to use.
     *
     * @return A new password containing the encoded password value.
     */
    public static BPassword make(String clearText, String encoderType)
    {
        Objects.requireNonNull(clearText);
        return new BPassword(clearText, encoderType);
    }




    /**
     *  Use this to make a new BPassword with a clear text that can be encoded as part of the BPassword creation.
     *
     * @param clearText A character array containing the password to make.
     * @param encoderType the encoding type of the password encoder to use.
     *
     * @return A new password containing the encoded password value.
     */
    public static BPassword make(char[] clearText, String encoderType)
    {
        Objects.requireNonNull(clearText);
        Objects.requireNonNull(encoderType);
        return make(new String(clearText), encoderType);
    }



    /**
     *  Use this to make a new BPassword from the encoded form of a PBEValidator.
     *
     * @param validator the PBEValidator, which should be pre-initialised.
     *
     * @return A new password.
     */
    
    public static BPassword make(PBEValidator validator)
    {
        Objects.requireNonNull(validator);
        // The encoded validator is expected to carry an encoding type prefix, so the constructor
        // parses it rather than encoding it as clear text.
        return make(validator.getEncodedValidator(), (Context)null);
    }



    /**
     *  Use this to make a new BPassword using the encoder passed.
     */
    public static BPassword make(BAbstractPasswordEncoder encoder)
    {
        return new BPassword(encoder);
    }

    /**
     *  Private constructor used to support the make paths.
     *  If the value carries an encoding type prefix it is parsed with that encoder,
     *  otherwise it is treated as clear text and encoded with the default reversible encoder.
     */
    private BPassword(String value, Context cx)
    {
    	// The context decides which key sources are used to read the incoming value and to write
    	// the new one.
    	PasswordEncodingContext context = PasswordEncodingContext.from(cx);

        String type = null;
        boolean validating = true;
        try
        {
            // extractName throws IllegalArgumentException when the value has no recognisable
            // prefix; that leaves type null, and the value is then treated as clear text.
            type = CryptographicAlgorithmBundle.extractName(value);
        }
        catch (IllegalArgumentException e)
        {
            // Do nothing we just don't have an encoding type.
        }
        // If the password did not have a prefix we are going to
        // assume it is not encoded.
        if (type == null)
        {
            // If no key sources were defined, fall back to the decode error value
            if (context.getDecryptionKeySource() == EncryptionKeySource.none && context.getEncryptionKeySource() == EncryptionKeySource.none)
            {
                // With no key source in either direction, clear text cannot be encrypted, so the
                // context's decode error value is copied in. The return skips all encoder setup
                // below.
                handleConstructorMissingDecodingKey(context);
                return;
            }
            
            // Clear text is encoded rather than parsed from here on; later branches test this flag
            // to choose encode over parse.
            validating = false;
            type = BReversiblePasswordEncoder.getDefaultEncodingType();
        }

        try
        {
            // The encoder is chosen by the prefix, or by the default reversible type for clear
            // text.
            encoder = (BAbstractPasswordEncoder)BAbstractPasswordEncoder.make(type);
        }
        catch (Exception e)
        {
            // The cause is dropped and only the type is reported, so no part of the value reaches
            // the message.
            throw new IllegalArgumentException("unrecognized encoding type: "+type);
        }
        
        if (encoder instanceof BReversiblePasswordEncoder)
        {
            BReversiblePasswordEncoder reversibleEncoder = (BReversiblePasswordEncoder)encoder;
            // For Reversible Password Encoders, we need to configure the encoder with the correct keys.  
            // We also need to handle the encoded key differently if we are parsing vs encoding clear text.
            if (context.getEncryptionKeySource() == EncryptionKeySource.none)
            {
            	// An encryption source of none means an encoded value cannot be set up here, so
            	// the decode error value is used instead. No other branch of this chain runs
            	// afterwards.
            	handleConstructorMissingDecodingKey(context);
            
            }
            // If we are not given an encoding key source, configure the encoder from the decryption key source and parse.
            else if (context.getEncryptionKeySource() == EncryptionKeySource.undefined)
            {
                try
                {
                    // Key material is read inside doPrivileged so that callers without key
                    // permissions can still build a password.
                    AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> 
                    {
                        // Setup the password encoder in order to be able to decode the password.
                        if (context.getDecryptionKeySource() == EncryptionKeySource.keyring)
                        {
                            // A keyring decryption source means the encoder uses its internal key,
                            // not an external one.
                            reversibleEncoder.setUsesExternalEncryptionKey(false);
                        }
                        else
                        {
                            reversibleEncoder.setUsesExternalEncryptionKey(true);
                            // If no decryption key is supplied, the external-key flag is still set
                            // but no key is installed before parse.
                            if (context.getDecryptionKey().isPresent())
                            {
                                reversibleEncoder.setExternalEncryptionKey(context.getDecryptionKey().get().get());
                            }
                        }
                        
                        // Here the value is always parsed, never encoded, because no encryption
                        // source was given to write with.
                        encoder.parse(value);
                        return null;
                    });
                }
                catch (Exception e)
                {
                    // Do not allow the exception to escape (exception could leave sensitive info in it)
                    throw new SecurityException(); 
                }

            }
            else
            {


                // An explicit encryption source configures the encoder for writing; the value is
                // then parsed, encoded or transcoded below.
                if (context.getEncryptionKeySource() == EncryptionKeySource.keyring)
                {
                    reversibleEncoder.setUsesExternalEncryptionKey(false);
                }
                else if ( context.getEncryptionKeySource() == EncryptionKeySource.external || context.getEncryptionKeySource() == EncryptionKeySource.shared)
                {
                    reversibleEncoder.setUsesExternalEncryptionKey(true);
                    // Set the encoding key.
                    if (context.getEncryptionKey().isPresent())
                    {
                        try
                        {
                            AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> 
                            {
                                // The key is unwrapped from its holder with get() on both the
                                // Optional and the holder, inside the privileged block.
                                reversibleEncoder.setExternalEncryptionKey(context.getEncryptionKey().get().get());
                                return null;
                            });
                        }
                        catch (Exception e)
                        {
                            // Do not allow the exception to escape (exception could leave sensitive info in it)
                            throw new SecurityException(); 
                        }

                    }
                }

                // A shared key source may not be used to both read and write with the same shared key.
                if (context.getDecryptionKeySource() == EncryptionKeySource.shared && context.getEncryptionKeySource() == EncryptionKeySource.shared
                        && reversibleEncoder.validateExternalEncryptionKey(context.getDecryptionKey()))
                {
                    // Shared reading and writing with one and the same key is refused. The check
                    // runs only when both sources are shared and the decryption key matches the
                    // encoder's key.
                    throw new IllegalArgumentException("Cannot re-use shared key");
                }
                // Without a decryption key source, or for clear text, parse or encode the value directly.
                if (context.getDecryptionKeySource() == EncryptionKeySource.none || !validating)
                {
                    try
                    {

                        // A prefixed value is parsed as is; clear text is encrypted with the key
                        // configured above.
                        if (validating)
                        {
                            this.encoder.parse(value);
                        }
                        else 
                        {
                            this.encoder.encode(value);
                        }
                    }
                    catch (MissingEncodingKeyException e)
                    {
                        // A missing key does not fail construction; the password takes the
                        // context's error encoded value instead.
                        handleConstructorMissingEncodingKey(context);
                    } catch (Exception e) {			
                    	// Do not allow the exception to escape (exception could leave sensitive info in it)
					 throw new SecurityException();
				}
                }
                // Otherwise transcode the encoded value from the decryption key to the encryption key.
                else
                {
                    try
                    {
                        AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> 
                        {
                            // A prefixed value is decrypted with the decryption key and
                            // re-encrypted with the encoder's configured key.
                            reversibleEncoder.transcode(value, context.getDecryptionKey());
                            return null;
                        });

                    }
                    catch (MissingEncodingKeyException e)
                    {
                          handleConstructorMissingEncodingKey(context);
                    }                    
                    catch (Exception e)
                    {
                    // Do not allow the exception to escape (exception could leave sensitive info in it)
                    throw new SecurityException(); 
                    }
                }
            }
        }
        else
        {
            // Non-reversible encoders need no key configuration; they only parse a prefixed value
            // or encode clear text.
            try
            {
                if (validating)
                {
                    this.encoder.parse(value);
                }
                else 
                {
                    this.encoder.encode(value);
                }
            }
            catch (MissingEncodingKeyException e)
            {
            	handleConstructorMissingEncodingKey(context);
            }
            catch (Exception e)
            {
            // Do not allow the exception to escape (exception could leave sensitive info in it)
            throw new SecurityException(); 
            }
        }
    }
    
    private void handleConstructorMissingDecodingKey(PasswordEncodingContext context)
    {
        // A fresh instance of the error value's encoder type is made and parsed, so this password
        // never shares an encoder object with the error value.
        BPassword decodeErrorPasswordValue = context.getDecodeErrorPasswordValue();
        // Copy the encoder and encoded value from the decode error password value.
        encoder = (BAbstractPasswordEncoder)decodeErrorPasswordValue.getPasswordEncoder().getType().getInstance();
        try {
            encoder.parse(decodeErrorPasswordValue.getPasswordEncoder().getEncodedValue());
        } catch (SecurityException e) {
            // A SecurityException is passed on unchanged; anything else is replaced by a
            // SecurityException with no message.
            throw e;
        } catch (Exception e) {			
        	// Do not allow the exception to escape (exception could leave sensitive info in it)
			 throw new SecurityException();
		}
    }
    
    private void handleConstructorMissingEncodingKey(PasswordEncodingContext context)
    {
        // Copy the encoder and encoded value from the error encoded value of the context.
        BPassword legacyPassword = make(context.getErrorEncodedValue());
        encoder = (BAbstractPasswordEncoder)legacyPassword.getPasswordEncoder().getType().getInstance();
        try {
            encoder.parse(legacyPassword.getPasswordEncoder().getEncodedValue());
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {			
        	// Do not allow the exception to escape (exception could leave sensitive info in it)
		 throw new SecurityException();
		}
    }

    /**
     *  Private constructor used to support the make path.
     */
    private BPassword(String value, String type)
    {
        try
        {
            // This path always encodes: the value is treated as clear text even if it carries a
            // prefix.
            encoder = (BAbstractPasswordEncoder)BAbstractPasswordEncoder.make(type);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("unrecognized encoding type: "+type);
        }
        try {
            // Encoding failures become a SecurityException with no message, so no cause carries
            // the value.
            this.encoder.encode(value);
        } catch (Exception e) {			
        	// Do not allow the exception to escape (exception could leave sensitive info in it)
			 throw new SecurityException();
		}
        
    }

    /**
     * Private constructor
     * 
     * @param encoder   The password encoder
     */
    private BPassword(BAbstractPasswordEncoder encoder)
    {
        // The encoder is stored as passed, not copied.
        this.encoder = encoder;
    }

//endregion Factories

//region Value

    /**
     * Get the password as clear text.
     *
     * @return A new String containing the clear text of the password.
     *
     * @throws MissingEncodingKeyException (Runtime) This exception is thrown if the encoder is reversible and a
     *      needed encoding key is not found.
     * @throws SecurityException Other Runtime Exception that could expose contents of the password
     */
    public String getValue() throws SecurityException
    {
        try
        {
            // A null encoder has a recoverable value, as reversible encoders do. For one-way
            // encoders the real value cannot be produced.
            if (encoder.isReversible() || encoder instanceof BNullPasswordEncoder)
            {
                return encoder.getValue();
            }
            else
            {
                // return a dummy random value since we can't decode
                byte[] ran = new byte[16];
                new SecureRandom().nextBytes(ran);
                // 16 random bytes Base64-encode to a 24-character string, which differs on every
                // call, so it never equals the stored password.
                return Base64.getEncoder().encodeToString(ran);
            }
        }
        catch (MissingEncodingKeyException e)
        {
            // A missing key is rethrown as is so callers can tell it apart; the method's doc lists
            // it separately.
            throw e;
        }          
        catch (Exception e)
        {
        // Do not allow the exception to escape. Exception could leave sensitive info in it.
        throw new SecurityException();
        }
    }

    /**
     * Get the password clear text.
     * 
     * @return A SecretChars containing the password, or a random value if the encoder is not reversible.
     * 
     * @throws SecurityException Runtime Exception that could expose contents of the password
     */
    public SecretChars getSecretChars() throws SecurityException
    {
        try
        {
            if (encoder.isReversible() || encoder instanceof BNullPasswordEncoder)
            {
                return encoder.getSecretChars();
            }
            else
            {
                byte[] ran = new byte[16];
                SecureRandom sr = new SecureRandom();
                sr.nextBytes(ran);
               
                // 16 random bytes give a 32-character hex string; this method has no missing-key
                // exception case, unlike getValue.
                return SecretChars.fromString(ByteArrayUtil.toHexString(ran));
            }
        }
        catch (Exception e)
        {
        // Do not allow the exception to escape. Exception could leave sensitive info in it.
        throw new SecurityException();
        }       
    }



    @Override
    public int hashCode()
    {
        // The hash comes from the encoded value, consistent with equals below.
        return encoder.getEncodedValue().hashCode();
    }



    @Override
    public boolean equals(Object obj)
    {
        // Equality compares encoded forms, not clear texts.
        return (obj instanceof BPassword) && SecurityUtil.equals(encoder.getEncodedValue(), ((BPassword)obj).encoder.getEncodedValue());
    }



    public int compareTo(Object obj)
    {
        // All passwords compare as equal for ordering, so sorting never reveals their values.
        return 0;
    }

    /**
     * Test if the clear text passwords are equal.
     * 
     * @param clearPassword A BPassword containing the clear text password.
     * @return True if passwords match otherwise false.
     */
    public boolean validate(BPassword clearPassword)
    {
        // Only a reversible password can supply its clear text for validation.
        if (clearPassword != null && clearPassword.getPasswordEncoder().isReversible())
        {
            // Try-with-resources closes the SecretChars once validation returns.
            try (SecretChars password = clearPassword.getSecretChars())
            {
                return validate(password);
            }
        }
        else
        {
            // A null or non-reversible argument cannot supply clear text, so it never validates.
            return false;
        }
    }



    /**
     * Validate arbitrary characters against the password.
     * 
     * @param pass  A SecretChars to check against the password.
     * 
     * @return  Return true if the passed characters match the password.
     */
    public boolean validate(SecretChars pass)
    {
        try
        {
            // Only a SecurityException with no message escapes, whatever the encoder throws.
            return encoder.validate(pass);
        }
        catch (Exception e)
        {
            // Do not allow the exception to escape (exception could leave sensitive info in it).
            throw new SecurityException();
        }
    }

    /**
     * Validate secret bytes against the password.
     *
     * @param pass  A SecretBytes to validate.
     *
     * @return  Return true if the passed bytes match the password.
     */
    public boolean validate(SecretBytes pass)
    {
        try
        {
            if (encoder instanceof BReversiblePasswordEncoder)
            {
                // Reversible encoders check the bytes directly, without first converting them to
                // characters.
                return ((BReversiblePasswordEncoder)encoder).validate(pass);
            }
            else
            {
                // For other encoders the bytes are decoded as UTF-8 into characters that are
                // closed after the check.
                try (SecretChars chars = SecretChars.fromSecretBytes(pass, StandardCharsets.UTF_8, false))
                {
                    return encoder.validate(chars);
                }
            }
        }
        catch (Exception e)
        {
            // Do not allow the exception to escape (exception could leave sensitive info in it).
            throw new SecurityException();
        }
    }
    
    /**
     * BPassword displays as the literal "--password--".
     */
    public String toString(Context cx)
    {
      // Display never includes any form of the value.
      return "--password--"; 
    }
//endregion Value

//region Serialization

public void encode(DataOutput out)
    throws IOException
    {
        encode(out, null);
    }

    public void encode(DataOutput out, Context cx)
        throws IOException
    {
        // writeUTF limits the encoded string to 65535 bytes in modified UTF-8.
        out.writeUTF(encodeToString(cx));
    }

    public BObject decode(DataInput in)
        throws IOException
    {
        return decode(in, null);
    }

    public BObject decode(DataInput in, Context cx)
        throws IOException
    {
        String encodedValue = in.readUTF();
        // An empty string reads back as DEFAULT, not as an empty clear-text password.
        if (encodedValue.equals("")) return BPassword.DEFAULT;
        return decodeFromString(encodedValue, cx);
    }

    public String encodeToString() throws IOException
    {
        return encodeToString(null);
    }



    /**
     * Encode to a string.  When context is not passed, will encode to whatever 
     * encoding its stored as.
     */
    public String encodeToString(Context cx)
        throws IOException
    {
    	// The identity check stops the substitute from substituting itself, which would recurse
    	// forever.
    	if (cx != null && this != PasswordUtil.SUBSTITUTE_PASSWORD)
    	{
	        BObject skipEncodingSensitiveFacet = cx.getFacet("skipEncodingSensitive");
	        // With the skipEncodingSensitive facet set to TRUE, a reversible value is never
	        // written; the substitute is written in its place.
	        if (skipEncodingSensitiveFacet == BBoolean.TRUE && getPasswordEncoder().isReversible())
	        {
	            return PasswordUtil.SUBSTITUTE_PASSWORD.encodeToString(cx);
	        }
    	}
    	
    	PasswordEncodingContext context = PasswordEncodingContext.from(cx);
    	if (encoder instanceof BReversiblePasswordEncoder)
    	{
    		BReversiblePasswordEncoder reversibleEncoder = (BReversiblePasswordEncoder)encoder;
            // A value stored under an external key is re-encoded under the default keyring
            // encoder. A value already on the keyring falls through to the stored encoding.
            if (EncryptionKeySource.keyring.equals(context.getEncryptionKeySource()))
            {
    			// When using the keyring, a value saved with an external key is re-encoded with a default encoder.
                if (reversibleEncoder.usesExternalEncryptionKey())
                {
                    try 
                    {
                        // makeDefaultInstance(false) is used for the keyring re-encode.
                        BAbstractPasswordEncoder defaultEncoder = BAbstractPasswordEncoder.makeDefaultInstance(false);
						try (SecretChars chars = encoder.getSecretChars()) {
								defaultEncoder.encode(chars);
						}
                        return defaultEncoder.getEncodedValue();
                    } 
                    catch (MissingEncodingKeyException mke)
                    {
                        // A missing key writes the context's error value instead of failing the
                        // write.
                        return context.getErrorEncodedValue();
                    } catch (IOException e) {
                        throw (e);
					} catch (Exception e) {
						 // Any other failure becomes an IOException, matching the method's
						 // declared exception.
						 throw new IOException(e);
					}
                }
            }
            else if (EncryptionKeySource.none.equals(context.getEncryptionKeySource()))
            {
                // With an encryption source of none, a reversible value is never written out, only
                // the error value.
                return context.getErrorEncodedValue();
            }
            // If we are not using the keyring and our password value is not stored with a configured key, we should assign the 
            // current password the encoding key specified by the context.
            else if (!reversibleEncoder.usesExternalEncryptionKey())
            {
                if (context.hasEncryptionKey())
                {
                    try
                    {
                        return AccessController.doPrivileged((PrivilegedExceptionAction<String>)() -> 
                        {
                            BReversiblePasswordEncoder defaultEncoder = BReversiblePasswordEncoder.makeDefaultInstance();
                            defaultEncoder.setExternalEncryptionKey(context.getEncryptionKey().get().get());
                            // An empty decryption key means the current encoded value is read with
                            // the encoder's own key, then re-encrypted under the context key.
                            defaultEncoder.transcode(encoder.getEncodedValue(), Optional.empty());
                            return defaultEncoder.getEncodedValue();
                        });
                    }
                    catch (PrivilegedActionException e)
                    {
                        if (e.getCause() instanceof IOException)
                        {
                            // Unwrapping from PrivilegedActionException keeps the IOException
                            // contract.
                            throw (IOException)e.getCause();
                        }
                        else
                        {
                            throw new IOException(e.getCause());
                        }
                    }
                }
                else 
                {
                    return context.getErrorEncodedValue();
                }
            }
            // Otherwise the password is currently configured to use external keys, lets check the context we are using to determine what to do.
            else if (context.hasEncryptionKey() && 
            		!AccessController.doPrivileged((PrivilegedAction<Boolean>)() -> reversibleEncoder.validateExternalEncryptionKey(context.getEncryptionKey())).booleanValue())
            {
                
                // If the context key differs from the current key, write out the current password encoded with the context key.
                    try
                    {
                        return AccessController.doPrivileged((PrivilegedExceptionAction<String>)() -> 
                        {
                            BReversiblePasswordEncoder defaultEncoder = BReversiblePasswordEncoder.makeDefaultInstance();
                            defaultEncoder.setExternalEncryptionKey(context.getEncryptionKey().get().get());
                            try (SecretChars chars = encoder.getSecretChars())
                            {
								// This branch re-encrypts from clear text instead of transcoding.
								defaultEncoder.encode(chars);
                            }                            
                            return defaultEncoder.getEncodedValue();
                        });
                    }
                    catch (PrivilegedActionException e)
                    {
                        if (e.getCause() instanceof IOException)
                        {
                            throw (IOException)e.getCause();
                        }
                        else
                        {
                            throw new IOException(e.getCause());
                        }
                    }
            }

    	}
    	// Plain passwords are re-encrypted when exporting with the keyring or an external key.
        else if (encoder instanceof BPlainPasswordEncoder)
        {
            // Plain values are never exported as plain text under keyring, external or none
            // sources; other sources keep them as stored.
            if (EncryptionKeySource.keyring.equals(context.getEncryptionKeySource()))
            {
                try 
                {
                    BAbstractPasswordEncoder defaultEncoder = BAbstractPasswordEncoder.makeDefaultInstance(false);
                    try (SecretChars chars = encoder.getSecretChars()) {
                    	defaultEncoder.encode(chars);
                    }
                    return defaultEncoder.getEncodedValue();
                } 
                catch (MissingEncodingKeyException mke)
                {
                    return context.getErrorEncodedValue();
                } 
                catch (IOException e)
                {
                    throw e;
                }
				catch (Exception e)
                {
                    throw new IOException(e);
                }
            }
            else if (EncryptionKeySource.external.equals(context.getEncryptionKeySource()))
            {
                if (context.hasEncryptionKey())
                {
                    try
                    {
                        return AccessController.doPrivileged((PrivilegedExceptionAction<String>)() -> 
                        {
                            BReversiblePasswordEncoder defaultEncoder = BReversiblePasswordEncoder.makeDefaultInstance();
                            defaultEncoder.setExternalEncryptionKey(context.getEncryptionKey().get().get());
                            // The plain encoded value is transcoded into an encryption under the
                            // context's external key.
                            defaultEncoder.transcode(encoder.getEncodedValue(), Optional.empty());
                            return defaultEncoder.getEncodedValue();
                        });
                    }
                    catch (PrivilegedActionException e)
                    {
                        if (e.getCause() instanceof IOException)
                        {
                            throw (IOException)e.getCause();
                        }
                        else
                        {
                            throw new IOException(e.getCause());
                        }
                    }
                }
                else 
                {
                    return context.getErrorEncodedValue();
                }
            }
            else if (EncryptionKeySource.none.equals(context.getEncryptionKeySource()))
            {
                return context.getErrorEncodedValue();
            }
        }
    	// Otherwise use the encoded value stored by the encoder.
        return encoder.getEncodedValue();
    }


    /**
     * Decode the password from a string.  This does not actually promote the password to clear text.
     * 
     * @param value             The string encoded password.
     * @param cx                If present represents the context the decode was called from.
     */
    public BObject decodeFromString(String value, Context cx)
        throws IOException
    {
        // An empty string reads back as DEFAULT, as in decode.
        if (value.equals("")) return BPassword.DEFAULT;
        // The value goes through the same constructor logic as make, so the context's key sources
        // apply.
        return make(value, cx);
    }

    public BObject decodeFromString(String encodedValue)
        throws IOException
    {
        return decodeFromString(encodedValue, null);
    }

//endregion Serialization
    
//region Miscellaneous

    /**
     * @return the type of the encoding scheme used by this password. 
     */
    public String getEncodingType()
    {
        return encoder.getEncodingType();
    }

    /**
     * @return the password encoder being used by this BPassword 
     */
    public BAbstractPasswordEncoder getPasswordEncoder()
    {
        return encoder;
    }
    
    /**
     * @return true if this is the default password
     */
    public boolean isDefault() 
    {
      // Only a null encoder counts as default, whatever value it holds.
      return getPasswordEncoder() instanceof BNullPasswordEncoder;
    }



    /**
     * @return the TYPE.
     */
    @Override
    public Type getType()
    {
        return TYPE;
    }

//endregion Miscellaneous

    public static final BPassword DEFAULT = new BPassword(BNullPasswordEncoder.getEncodedDefaultPassword(), (Context)null);

//region Fields

    public static final Type TYPE = Sys.loadType(BPassword.class);

    // The password is held by this encoder.
    private BAbstractPasswordEncoder encoder;

//endregion Fields
}
