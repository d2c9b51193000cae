/*
 * Holds the Host header settings of its parent web service and decides whether an incoming Host
 * header is accepted. validateSet checks the syntax of a proposed list. initValidHostHeaders
 * merges that list with the local interface addresses, localhost and the loopback addresses into a
 * cached set. The set is rebuilt when the station starts, when the list changes after startup, and
 * lazily on first use. isHostHeaderValid parses the header as a URI, checks its port against the
 * parent's public HTTP or HTTPS port, then matches the hostname exactly or through a leading "*."
 * wildcard. autoPopulateValidHostHeaders fills an empty list from the platform TCP/IP hostname and
 * the local host name.
 */
package com.tridium.web;

import com.tridium.nre.util.IPAddressUtil;
import com.tridium.nre.util.InterfaceNetworkSettings;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Context;
import javax.baja.sys.IPropertyValidator;
import javax.baja.sys.LocalizableRuntimeException;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.sys.Validatable;
import javax.baja.util.BTypeSpec;
import javax.baja.web.BWebService;

/**
 * Configuration for host header validation
 *
 */
@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(
                name = "validateHostHeader",
                type = "boolean",
                defaultValue = "false"
        ),
        @NiagaraProperty(
                name = "validHostHeaders",
                type = "String",
                defaultValue = ""
        )
})
public class BHostHeaderValidationSettings extends BComponent implements IPropertyValidator {
/*+ ----------- BEGIN GENERATED CODE - DO NOT MODIFY BY HAND  ----------- +*/
////////////////////////////////////////////////////////////////
// Property "validateHostHeader"
////////////////////////////////////////////////////////////////
    
    /**
     * Slot for the {@code validateHostHeader} property.
     * @see #getValidateHostHeader
     * @see #setValidateHostHeader
     */
    public static final Property validateHostHeader = newProperty(0, false, null);
    
    /**
     * Get the {@code validateHostHeader} property.
     * @see #validateHostHeader
     */
    public boolean getValidateHostHeader() { return getBoolean(validateHostHeader); }
    
    /**
     * Set the {@code validateHostHeader} property.
     * @see #validateHostHeader
     */
    public void setValidateHostHeader(boolean v) { setBoolean(validateHostHeader, v, null); }
    
    ////////////////////////////////////////////////////////////////
// Property "validHostHeaders"
////////////////////////////////////////////////////////////////
    
    /**
     * Slot for the {@code validHostHeaders} property.
     * @see #getValidHostHeaders
     * @see #setValidHostHeaders
     */
    public static final Property validHostHeaders = newProperty(0, "", null);
    
    /**
     * Get the {@code validHostHeaders} property.
     * @see #validHostHeaders
     */
    public String getValidHostHeaders() { return getString(validHostHeaders); }
    
    /**
     * Set the {@code validHostHeaders} property.
     * @see #validHostHeaders
     */
    public void setValidHostHeaders(String v) { setString(validHostHeaders, v, null); }
    
    //region Type
    
    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BHostHeaderValidationSettings.class);
    
    //endregion Type
/*+ ------------ END GENERATED CODE ------------ +*/

    @Override
    public boolean isParentLegal(BComponent parent)
    {
        // The parent must be a web service because isHostHeaderPortValid casts getParent() to
        // BWebService to read the expected public ports.
        return parent instanceof BWebService;
    }

    @Override
    public void started() throws Exception
    {
        // The set is built here only if the station is already running; during station boot,
        // stationStarted builds it instead.
        if (Sys.isStationStarted())
        {
            initValidHostHeaders();
        }
        super.started();
    }

    @Override
    public void stationStarted() throws Exception
    {
        initValidHostHeaders();
        super.stationStarted();
    }

    @Override
    public void changed(Property property, Context context)
    {
        if (Sys.isStationStarted())
        {
            // Only a change to the list needs a rebuild, since the validateHostHeader flag does
            // not feed the cached set. Before startup the set is left to stationStarted or to lazy
            // building.
            if (validHostHeaders.equals(property))
            {
                initValidHostHeaders();
            }
        }
        super.changed(property, context);
    }

    @Override
    public IPropertyValidator getPropertyValidator(Property property, Context context)
    {
        // The same validator is returned for every property, so validateSet runs on any property
        // set and always checks the proposed validHostHeaders value.
        return this;
    }

    @Override
    public void validateSet(Validatable validatable, Context context)
    {
        String proposedHostHeaders = ((BString)validatable.getProposedValue(validHostHeaders)).getString();
        StringJoiner invalidHostHeaders = new StringJoiner(", ");
        String[] split = proposedHostHeaders.trim().split(SPLIT_REGEX);
        for (String configuredHostname : split)
        {
            String hostname = configuredHostname.trim();
            // For a wildcard, only the part after the first dot is checked, and only as a
            // hostname. So "*.example.com" is judged by "example.com", and a wildcard over an IP
            // address is rejected.
            if (hostname.startsWith("*."))
            {
                if (!IPAddressUtil.isHostname(hostname.substring(hostname.indexOf('.') + 1)))
                {
                    invalidHostHeaders.add(hostname);
                }
            }
            else if (!IPAddressUtil.isHostname(hostname) && !IPAddressUtil.isIpv4Address(hostname) && !IPAddressUtil.isIpv6Address(hostname))
            {
                invalidHostHeaders.add(hostname);
            }
        }

        // Every bad entry is gathered first and reported in one exception, for example "bad_1,
        // bad_2", and that rejects the whole proposed value.
        if (invalidHostHeaders.length() > 0)
        {
            throw new LocalizableRuntimeException("web", "web.hostHeaderValidation.invalidHostHeader", new Object[]{invalidHostHeaders});
        }
    }

    // Syntax check only: it ignores the validateHostHeader flag, the configured list and the port.
    // If the URI has no host, getHost() returns null, the call on it throws, and the catch returns
    // false.
    public boolean isHostHeaderFormatValid(String hostHeader)
    {
        try
        {
            URI uri = new URI("http://" + hostHeader);
            String hostname = uri.getHost();
            // URI keeps the brackets of an IPv6 literal, so "[::1]:80" yields "[::1]", which must
            // become "::1" before the IPv6 test.
            if (hostname.startsWith("[") && hostname.endsWith("]"))
            {
                hostname = hostname.substring(1, hostname.length() - 1);
            }
            return IPAddressUtil.isHostname(hostname) || IPAddressUtil.isIpv4Address(hostname) || IPAddressUtil.isIpv6Address(hostname);
        }
        catch (Exception e)
        {
            // Didn't pass verification. Do not log
        }
        return false;
    }

    // With validation off, every header passes. Otherwise the scheme follows the connection so the
    // URI parses as a server authority, and both the port and the hostname must pass. Any parse
    // failure is logged at FINE and rejects the header.
    public boolean isHostHeaderValid(String hostHeader, boolean isSecure) throws SecurityException
    {
        if (!getValidateHostHeader())
        {
            return true;
        }
        try
        {
            String scheme = isSecure ? "https://" : "http://";
            URI uri = new URI(scheme + hostHeader);
            // The port is checked first, so a wrong port rejects the header before the host list
            // is consulted.
            return isHostHeaderPortValid(uri.getPort(), isSecure) && isHostHeaderHostnameValid(uri.getHost());
        }
        catch (Exception e)
        {
            BWebService.log.log(Level.FINE, "Host header could not be validated.", e);
            return false;
        }
    }

    private boolean isHostHeaderPortValid(int port, boolean isSecure)
    {
        // Relies on isParentLegal for the cast. With no parent there is no expected port, so the
        // header is rejected.
        BWebService webService = (BWebService)getParent();
        if (webService == null)
        {
            BWebService.log.fine("Could not find web service to validate host header port");
            return false;
        }
        // A header such as "station.local" on HTTPS gives -1, which becomes 443 and is compared
        // with the HTTPS public server port.
        if (port == -1)
        {
            // port is only provided by URI if it is non-standard
            port = isSecure ? 443 : 80;
        }
        // A header with an explicit port, such as "host:8443" over HTTPS, passes only if the HTTPS
        // public server port is 8443.
        int expectedPort = isSecure ? webService.getHttpsPort().getPublicServerPort() : webService.getHttpPort().getPublicServerPort();
        if (expectedPort != port)
        {
            if (BWebService.log.isLoggable(Level.FINE))
            {
                BWebService.log.fine("Expected host header port " + expectedPort + " but found " + port);
            }
            return false;
        }
        return true;
    }

    private boolean isHostHeaderHostnameValid(String hostHeaderHostname)
    {
        // Brackets are stripped so an IPv6 literal compares equal to the bracket-less addresses
        // held in the merged set.
        if (hostHeaderHostname.startsWith("[") && hostHeaderHostname.endsWith("]"))
        {
            hostHeaderHostname = hostHeaderHostname.substring(1, hostHeaderHostname.length() - 1);
        }

        // The first configured or local entry that matches accepts the header.
        // getMergedValidHostHeaders builds the set if it is still null.
        for (final String validHostHeader : getMergedValidHostHeaders())
        {
            if (verifyHostname(hostHeaderHostname, validHostHeader))
            {
                return true;
            }
        }

        if (BWebService.log.isLoggable(Level.FINE))
        {
            BWebService.log.fine("Host header does match configured valid host headers: " + hostHeaderHostname);
        }
        return false;
    }

    // Both names are lowercased with a fixed locale, so matching ignores case the same way under
    // any default locale. A wildcard applies only when the expected entry starts with "*.", is not
    // a broad country second-level pattern, and the actual name is not an IP literal.
    private static boolean verifyHostname(String actualHostnameRaw, String expectedHostnameRaw)
    {
        String expectedHostname = expectedHostnameRaw.toLowerCase(Locale.ENGLISH);
        String actualHostname = actualHostnameRaw.toLowerCase(Locale.ENGLISH);

        // See if it matches a wildcard at start of expected hostname
        if (expectedHostname.startsWith("*.")
                && expectedHostname.lastIndexOf('.') > 0
                && acceptableCountryWildcard(expectedHostname)
                && !IPAddressUtil.isIpv6Address(actualHostname)
                && !IPAddressUtil.isIpv4Address(actualHostname)
                && !IPAddressUtil.isIpv4MappedAddress(actualHostname))
        {

            // Equal dot counts make the wildcard cover exactly one label. "*.example.com" (2 dots)
            // matches "a.example.com" (2) but not "a.b.example.com" (3) or "example.com" (1).
            if (countDots(actualHostname) != countDots(expectedHostname))
            {
                return false;
            }

            // substring(1) turns "*.example.com" into ".example.com", which the actual name must
            // end with.
            if (actualHostname.endsWith(expectedHostname.substring(1)))
            {
                return true;
            }
            return false;
        }

        // Check for normal hostname match
        return actualHostname.equalsIgnoreCase(expectedHostname);
    }

    private static int countDots(String s)
    {
        int count = 0;
        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) == '.')
            {
                count++;
            }
        }

        return count;
    }

    // Rejects wildcards such as "*.co.uk". It has length 7, a dot at len-3, and middle "co" in the
    // list, so it returns false and only an exact match remains. Strings of 7 to 9 characters with
    // a two-letter last label are looked up; all others pass.
    private static boolean acceptableCountryWildcard(String host)
    {
        // This case is for a wild-card in the form *.[a-z][a-z].[a-z][a-z]
        // Where the two character country extension isn't used on a generic TLD
        // as expected.
        int len = host.length();
        if ((len < 7) || (len > 9))
        {
            return true;
        }
        if (host.charAt(len - 3) != '.')
        {
            return true;
        }

        String s = host.substring(2, len - 3);
        // Arrays.binarySearch needs BAD_COUNTRY_2LDS in sorted order; a negative index means the
        // label is absent, so the wildcard is allowed.
        int x = Arrays.binarySearch(BAD_COUNTRY_2LDS, s);
        return (x < 0);
    }

    /**
     * Attempts to determine what host headers should be considered valid for the current station
     * and sets the "Valid Host Headers" property with them.
     * Does nothing if the property already has a value.
     */
    public void autoPopulateValidHostHeaders()
    {
        // This API does not merge with existing configuration; it only fills an empty property
        if (!getValidHostHeaders().isEmpty())
        {
            return;
        }

        // A HashSet drops the duplicate when both sources report the same name; the order of the
        // joined entries is not fixed.
        Set<String> validHostHeaders = new HashSet<>();
        addTcpIpPlatformServiceHostname(validHostHeaders);
        addInetAddressHostname(validHostHeaders);
        // Joined with ';' so the value splits back through SPLIT_REGEX. When set after startup,
        // changed() rebuilds the merged set.
        setValidHostHeaders(String.join(";", validHostHeaders));
    }

    private void addTcpIpPlatformServiceHostname(Set<String> validHostHeaders)
    {
        try
        {
            // The platform service is found by type name and its doCheckPropertiesLoaded method is
            // invoked reflectively under doPrivileged, so its settings are loaded before hostName
            // is read. Any failure, such as a missing service or method, is swallowed, and no name
            // is added.
            BComponent tcpIpPlatformService = Sys.getService(BTypeSpec.make("platform", "TcpIpPlatformService").getResolvedType());
            AccessController.doPrivileged((PrivilegedExceptionAction<Void>)() -> {
                Method loadProperties = tcpIpPlatformService.getClass().getMethod("doCheckPropertiesLoaded");
                loadProperties.invoke(tcpIpPlatformService);

                return null;
            });
            // An empty hostName is skipped so no blank entry enters the list.
            BComponent tcpIpHostSettings = (BComponent)tcpIpPlatformService.get("settings");
            String hostname = ((BString)tcpIpHostSettings.get("hostName")).getString();
            if (!hostname.isEmpty())
            {
                validHostHeaders.add(hostname);
                if (BWebService.log.isLoggable(Level.FINE))
                {
                    BWebService.log.fine("Added " + hostname + " from Tcp Ip Platform Service to valid host headers");
                }
            }
        }
        catch (Exception e)
        {
            // die quietly
        }
    }

    private void addInetAddressHostname(Set<String> validHostHeaders)
    {
        try
        {
            // getLocalHost can throw when the local name does not resolve; the catch just leaves
            // the set without this name.
            String hostname = InetAddress.getLocalHost().getHostName();
            if (!hostname.isEmpty())
            {
                validHostHeaders.add(hostname);
                if (BWebService.log.isLoggable(Level.FINE))
                {
                    BWebService.log.fine("Added " + hostname + " from InetAdrress to valid host headers");
                }
            }
        }
        catch (Exception e)
        {
            // die quietly
        }
    }

    // Recomputed on every initValidHostHeaders call, so interface address changes are picked up at
    // the next rebuild.
    private static Set<String> getValidLocalIpAddresses()
    {
        Set<String> validLocalIpAddresses = new HashSet<>();
        InterfaceNetworkSettings[] settings = IPAddressUtil.getLocalHostInterfaces();
        for (final InterfaceNetworkSettings setting : settings)
        {
            // Trim the scope-id
            validLocalIpAddresses.add(trimAddress(setting.getInetAddress().getHostAddress()));
        }

        validLocalIpAddresses.add(LOCALHOST);
        validLocalIpAddresses.add(LOOPBACK_IPV4);
        validLocalIpAddresses.add(LOOPBACK_IPV6);
        return validLocalIpAddresses;
    }

    /**
     * IPv6 addresses may have a scope ID appended to them.
     * While this is acceptable for an InetAddress, it is usually not acceptable for a Host header.
     * So, remove the scope ID.
     *
     * @param address The address.
     *                e.g. fe80::be67:6b10:e509:d9d3%6
     * @return The address with the scope ID removed.
     *         e.g. fe80::be67:6b10:e509:d9d3
     */
    private static String trimAddress(String address)
    {
        int index = address.indexOf("%");
        if (index >= 0)
        {
            return address.substring(0, index);
        }
        else
        {
            return address;
        }
    }

    /**
     * The configured host headers plus the local interface addresses, localhost and the loopback addresses.
     * The local entries cannot be modified by the user. Built lazily if not yet initialized.
     */
    private Set<String> getMergedValidHostHeaders()
    {
        // Null means the set has never been built for this instance.
        if (mergedValidHostHeaders == null)
        {
            initValidHostHeaders();
        }
        return mergedValidHostHeaders;
    }

    private void initValidHostHeaders()
    {
        // A new set replaces the old one rather than adding to it, so entries removed from the
        // property drop out.
        mergedValidHostHeaders = new HashSet<>();
        // Configured entries are stored as typed, wildcards and case included; verifyHostname
        // lowercases both sides at match time.
        mergedValidHostHeaders.addAll(Arrays.asList(getValidHostHeaders().trim().split(SPLIT_REGEX)));
        // Local addresses are added whatever the configuration, so access through localhost, a
        // loopback or an interface address always passes the hostname check.
        mergedValidHostHeaders.addAll(getValidLocalIpAddresses());

        if (BWebService.log.isLoggable(Level.FINER))
        {
            StringJoiner validHostHeaders = new StringJoiner(", ");
            for (String hostHeader : mergedValidHostHeaders)
            {
                validHostHeaders.add(hostHeader);
            }
            BWebService.log.finer("Found valid host headers: " + validHostHeaders);
        }
    }

    // Cache read by getMergedValidHostHeaders and replaced by initValidHostHeaders.
    private Set<String> mergedValidHostHeaders = null;

    // Matches one ';' or ',' together with the whitespace around it.
    private static final String SPLIT_REGEX = "\\s*[;,]\\s*";

    private static final String LOCALHOST = "localhost";

    private static final String LOOPBACK_IPV4 = "127.0.0.1";
    private static final String LOOPBACK_IPV6 = "::1";

    // Must stay in ascending order for the binary search in acceptableCountryWildcard.
    private static final String[] BAD_COUNTRY_2LDS = new String[]{"ac", "co", "com", "ed", "edu", "go", "gouv", "gov", "info",
            "lg", "ne", "net", "or", "org"
    };
}
