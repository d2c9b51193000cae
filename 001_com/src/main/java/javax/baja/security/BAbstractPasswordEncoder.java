package javax.baja.security;

import com.tridium.nre.security.SecretChars;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.baja.agent.AgentFilter;
import javax.baja.agent.AgentList;
import javax.baja.agent.BIAgent;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.registry.TypeInfo;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

/**
 * BAbstractPasswordEncoder defines a class able to encode passwords.
 * It defines the methods for password validation and how passwords
 * are encoded prior to storage.  These methods allow scheme-dependent
 * validation to occur.
 * <p>
 * Concrete implementations of this class may be reversible, or 
 * irreversible.
 *  
 */
@NiagaraType
public abstract class BAbstractPasswordEncoder 
	extends BObject
	implements BIAgent
{

	// Identity ---------------------------------------------------------------

	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BAbstractPasswordEncoder.class);
	
	private static final Logger LOG = Logger.getLogger("baja");

	// Operations -------------------------------------------------------------


	/**
	 * Prime the Password encoder with a new password.
	 * 
	 * @param value the new password value to encode.  It's up to each
	 * Encoder Implementation to decide how to encode the value.
	 * 
	 * @throws Exception if the value cannot be encoded.
	 * 
	 * @see BAbstractPasswordEncoder#encode(SecretChars)
	 * @see BAbstractPasswordEncoder#getValue()
	 */
	public final void encode(String value) throws Exception
	{
		// The try block below closes this instance, so the warning about an unclosed resource does
		// not apply.
		@SuppressWarnings("resource") // resource is closed
		SecretChars sc = SecretChars.fromString(value);
		// Closing after encoding means the plain-text copy made from the String lasts no longer
		// than the call, even if encode throws.
		try (sc)
		{
			encode(sc);
		}		
	}

	/**
	 * Version of {@link #encode(String)} that allows password to be
	 * supplied as a {@link SecretChars} instance.
	 * 
	 * @see BAbstractPasswordEncoder#encode(String)
	 *
	 */
	public abstract void encode(SecretChars sc) throws Exception;
	
	/**
	 * Parse the encoded password string and populate the internal 
	 * encoded representation.
	 * 
	 * @param value the string to parse.
	 * 
	 * @throws Exception if the value cannot be parsed.
	 * 
	 * @see BAbstractPasswordEncoder#encode(SecretChars)
	 * @see BAbstractPasswordEncoder#getValue()
	 */
	public abstract void parse(String value) throws Exception;

	/**
	 * Get the value stored in this password encoder.
	 */
	public abstract String getValue() throws Exception;
	
	/**
	 * Get the value as a SecretChars.  By default this wraps
	 * {@link #getValue()}; subclasses may override it to avoid
	 * going through Strings.
	 */
	public SecretChars getSecretChars() throws Exception
	{
		// Goes through a String, so the plain value exists as an immutable String that cannot be
		// wiped; overriding this avoids that.
		return SecretChars.fromString(getValue());
	}
	
	/**
	 * Return the string constant for the encoding type used.  This type
	 * is used when mapping encodings to implementations.
	 */
	public abstract String getEncodingType();
	
	/**
	 * Return true if the password encoding can be reversed to obtain
	 * the actual password value.
	 */
	public abstract boolean isReversible();
	
	
	/**
	 * Check to see if the password string matches the underlying
	 * encoded value.
	 * 
	 * @param value the password value to check.  It is copied into a
	 * SecretChars which is closed as soon as it is no longer needed.
	 */
	public final boolean validate(String value) throws Exception
	{
		@SuppressWarnings("resource") // resource is closed
		SecretChars sc = SecretChars.fromString(value);
		// The copy is closed on every path, including when validate throws.
		try (sc)
		{
			return validate(sc);
		}
	}

	/**
	 * Version of {@link #validate(String)} that allows password to be
	 * supplied as a {@link SecretChars} instance.
	 * 
	 * @see BAbstractPasswordEncoder#validate(String)
	 *
	 */
	public abstract boolean validate(SecretChars sc) throws Exception;

	
	/**
	 * Get the encoded value of the stored password.
	 */
	public abstract String getEncodedValue();
	
	// Static methods ---------------------------------------------------------
	
	/**
	 * Get the default encoding type: AES-256 if <code>bFullNumeric</code>
	 * is true, PBKDF2-HMAC-SHA256 otherwise.
	 * 
	 * @param bFullNumeric 
	 *    true to select the reversible AES-256 encoding
	 * @return 
	 *    the associated String-formatted encoding type
	 */
	public static String getDefaultEncodingType(boolean bFullNumeric)
	{
		// Only the AES-256 choice can be reversed, so callers pass true only when they must
		// recover the plain value.
		return bFullNumeric 
			? BAes256PasswordEncoder.ENCODING_TYPE
			: BPbkdf2HmacSha256PasswordEncoder.ENCODING_TYPE;
	}

	/**
	 * Create a new encoder of the type returned by
	 * {@link #getDefaultEncodingType(boolean)}.
	 * 
	 * @param bFullNumeric 
	 *    true to select the reversible AES-256 encoding
	 * @return
	 *    A new instance of {@link javax.baja.security.BAbstractPasswordEncoder}.
	 */
	public static BAbstractPasswordEncoder makeDefaultInstance(boolean bFullNumeric) 
		throws Exception
	{
		return make(getDefaultEncodingType(bFullNumeric));
	}
	
	/**
	 * Create a new password encoder instance for the passed encoding type.
	 * 
	 * @param encodingType a string representation of the encoding that
	 * we want use for this password.
	 * 
	 * @return a new instance of {@link javax.baja.security.BAbstractPasswordEncoder}
	 * for the passed encoding type.
	 */
	public static BAbstractPasswordEncoder make(String encodingType)
        throws Exception
	{
		// strip brackets if present
		encodingType = stripBrackets(encodingType);
        
        // create the encoder map if not already created
        if(ENCODING_TYPES == null)
        	ENCODING_TYPES = createEncodingMap();
        
        // attempt to create an BAbstractPasswordEncoder given the encoding type
        String className = ENCODING_TYPES.get(encodingType);
        // An unknown type, or one whose agent failed to register during map creation, ends in the
        // IllegalArgumentException below.
        if (className != null)
        {
        	// create and return an BAbstractPasswordEncoder given the className
            return (BAbstractPasswordEncoder) 
                Class.forName(className).getConstructor().newInstance();
        }
        
        // The message carries the type after brackets have been stripped, not the value passed in.
        throw new IllegalArgumentException("unrecognized encoding type: " 
            + encodingType);	
	}
	
	// encoding type internal methods----------------------------------

	
	/**
	 * Strip brackets away from encoding type if present, i.e. for [type]
	 * return just the encoding type
	 */
	private static String stripBrackets(String encodingType)
	{
        // Only the first and last characters are removed, and the last character is not checked;
        // for example "[abc]" gives "abc". A null type throws NullPointerException here.
        if (encodingType.startsWith("["))
        {
        	return encodingType.substring(1, encodingType.length() - 1);
        }
        
        return encodingType;
    }
	
	/**
	 * Instance of Encoding Types cache.
	 * Note: acceptable race condition as worst case is repeated reload
	 */
	private static Map<String, String> ENCODING_TYPES = null;
	
	/**
	 * Get an agent list out of the registry of all concrete
	 * {@code BAbstractPasswordEncoder} agents on baja:Password. Next, create a
	 * map between an encoding type and its corresponding implementation.
	 */
	private static Map<String, String> createEncodingMap()
	{
		// Keys are the ENCODING_TYPE values of the agents; when two agents declare the same value,
		// the last one read wins.
		Map<String, String> map = new HashMap<>();
		
		// Declared outside the loop so the catch blocks can name the agent being processed; if
		// getAgentType fails, it still holds the previous agent's info, or null on the first one.
		TypeInfo typeInfo = null;
		
		Lexicon lexicon = Lexicon.make(BAbstractPasswordEncoder.class);
		
		// get an agent list for implementations of the BAbstractPasswordEncoder
		AgentList agentList = Sys.getRegistry().getAgents(Sys.getRegistry().getType("baja:Password"))
			.filter(AgentFilter.is(TYPE));
		
		for(int i = 0; i < agentList.size(); i++)
		{
			try
			{
				// Each agent is handled on its own, so one bad agent is logged and skipped without
				// stopping the rest.
				typeInfo = agentList.get(i).getAgentType();
				String className = typeInfo.getTypeClassName();
				// The encoder class must declare a public static ENCODING_TYPE field; get(null)
				// fails for an instance field, and that failure is logged as a generic one.
				Field encodingField = Class.forName(className).getField("ENCODING_TYPE");
				String encodingType = (String)encodingField.get(null);
				map.put(encodingType, className);
			}
			catch(NoSuchFieldException nsf)
			{
			    LOG.severe(
			        lexicon.getText(
			            "password.encoder.noTypeField",
			            new Object[]{ typeInfo.getTypeName() }));
			}
			catch(Exception e)
			{
			    LOG.severe(
			        lexicon.getText(
			            "password.encoder.genericFailure",
			            new Object[]{
			                (typeInfo == null ? "unknown agent type" : typeInfo.getTypeName()),
			                e }));
			}
		}
		
		// The map cannot be changed after publication, so threads that race to build it each get a
		// complete map, and the last assignment simply wins.
		return Collections.unmodifiableMap(map);
	}
}
