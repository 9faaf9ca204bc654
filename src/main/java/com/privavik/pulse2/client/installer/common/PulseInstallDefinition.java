/*
 * Resolves and stores the installer's server address, a table of per-URL timestamps and a
 * handshake ID, all kept in PulseClientProperties. Call initialize first: it picks the preferred
 * server URL, loads the stored timestamps, lets command-line arguments override the server, then
 * writes both back and persists. After that, callers read and update timestamps, and save writes
 * them again. The preferred and fallback server getters read the field when it is set and
 * otherwise parse the stored property. Writes stay in memory until persist is called, which
 * initialize, save, setupUniqueHandshakeID and setAndPersistPreferredPulseServerURI each do.
 */
package com.privavik.pulse2.client.installer.common;

import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.PulseClientProperties;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PulseInstallDefinition
{
    /**
     * Timestamp entries are stored under this prefix plus a running index from 0, such as
     * "url.timestamp.0".
     */
    private static final String URL_TIMESTAMP = "url.timestamp.";
    private static final char TIMESTAMP_SEPARATOR = '^';
    /**
     * Maps each URL to its timestamp and is filled by loadFromProperties and setTimestamp.
     */
    private Map<String, Long> timestamps;
    private URI preferredServerUri;
    private URI fallbackServerUri;

    public PulseInstallDefinition()
    {
        timestamps = new HashMap<String, Long>();
    }

    /**
     * Returns false only when loadFromArgs does; a null args array skips argument handling but
     * still saves and persists.
     */
    public boolean initialize( String[] args ) throws Exception
    {
        initializeServerUrl();

        loadFromProperties();

        if( args != null )
        {
            if( !loadFromArgs( args ) )
            {
                return false;
            }
        }

        saveToProperties();
        
        PulseClientProperties.persist();

        return true;
    }

    private void initializeServerUrl() throws Exception
    {
        // Takes the first source that is present: system property, then stored property, then the
        // scheme, host and port properties, then the built-in default.
        String serverUrl = System.getProperty( "com.privavik.pulse.common.server.url" ); //$NON-NLS-1$
        if( serverUrl == null )
        {
            serverUrl = PulseClientProperties.getProperty( "com.privavik.pulse.common.server.url" ); //$NON-NLS-1$
            if( serverUrl == null )
            {
                String scheme = PulseClientProperties.getProperty( "pulse.server.scheme" ); //$NON-NLS-1$
                String host = PulseClientProperties.getProperty( "pulse.server.host" ); //$NON-NLS-1$
                String port = PulseClientProperties.getProperty( "pulse.server.port" ); //$NON-NLS-1$
                if( scheme != null && scheme.length() > 0 && host != null && host.length() > 0 && port != null && port.length() > 0 )
                {
                    serverUrl = scheme + "://" + host + ":" + port;
                }
                else
                {
                    serverUrl = "https://update.server.example:443"; //$NON-NLS-1$
                }
            }
        }
        // Any URL that contains "localhost" anywhere has "/health-check" appended once; the
        // result is saved, so a stored URL may already carry it.
        if( serverUrl.contains( "localhost" ) && !serverUrl.endsWith( "/health-check" ) ) //$NON-NLS-1$
        {
            serverUrl += "/health-check"; //$NON-NLS-1$
        }

        preferredServerUri = URIUtil.fromString( serverUrl );
    }

    private boolean loadFromArgs( String[] args ) throws Exception
    {
        for( String arg : args )
        {
            // Help is printed for each matching argument, and processing continues with the
            // remaining arguments afterwards.
            if( arg.equals( "-h" ) || arg.equals( "-help" ) || arg.equals( "--help" ) )
            {
                System.err.println( "About:" );
                System.err.println( "" );
                System.err.println( "  Installs Pulse's Launcher application on to the local system." );
                System.err.println( "" );
                System.err.println( "Usage:" );
                System.err.println( "" );
                System.err.println( "  All command line options are optional.  For a standard setup, no configuration" );
                System.err.println( "  options should be required.  The main reason to use command line options is to" );
                System.err.println( "  forcibly enable proxy support." );
                System.err.println( "" );
                System.err.println( "pulse [options]" );
                System.err.println( "" );
                System.err.println( "  -src <url>         Location containing product definition (optional)" );
                System.err.println( "  -proxy <host:port> Host name / IP address and port for proxy (optional)" );
                System.err.println();
                System.err.println( "     -proxy_auth <username>:<password> Username and password for proxy authentication (optional)" );
                System.err.println();
                System.err.println( "     -proxy_domain <NT_domain> Domain for NT authentication (optional)" );
                System.err.println();
                System.err.println( "  -socks <host:port> Host name / IP address and port for socks server (optional)" );
                System.err.println();
                System.err.println( "  -nonproxy <hosts>  Comma separated list of hosts not to proxy (optional)" );
                System.err.println();
            }
        }
        for( int i = 0; i < args.length; ++i )
        {
            String prefix = "--enable-server="; //$NON-NLS-1$
            if( args[i].toLowerCase().startsWith( prefix ) )
            {
                String uriString = args[i].substring( prefix.length() );
                setupForServer( uriString );
            }
        }

        return true;
    }

    private void setupForServer( String url )
        throws URISyntaxException
    {
        preferredServerUri = URIUtil.fromString( url );
    }

    private void loadFromProperties() throws MalformedURLException
    {
        String entry;
        // The index is advanced inside the condition, so a skipped entry still moves on. Reading
        // stops at the first index that is missing or empty, so any entries after a gap are not
        // read.
        for( int i = 0; ( entry = PulseClientProperties.getProperty( URL_TIMESTAMP + i++ ) ) != null && entry.length() != 0; )
        {
            int separatorIndex = entry.indexOf( TIMESTAMP_SEPARATOR );
            if( separatorIndex < 0 )
            {
                Logger.getLogger( PulseInstallDefinition.class.getName() ).log( Level.SEVERE, "Malformed timestamp property: {0}", entry ); //$NON-NLS-1$
                continue;
            }
            long timestamp = 0;
            try
            {
                // A time that cannot be parsed is kept as 0, not dropped. That keeps it separate
                // from the -1 that getTimestamp returns for an unknown URL.
                timestamp = Long.parseLong( entry.substring( 0, separatorIndex ) );
            }
            catch( NumberFormatException e )
            {
                // ignore
            }
            // The key is everything after the first separator, so a URL that itself contains '^'
            // is kept whole.
            String key = entry.substring( separatorIndex + 1 );
            timestamps.put( key, timestamp );
        }
    }

    private void saveToProperties()
    {
        // A null preferred URI removes the stored URL instead of writing an empty value.
        if( preferredServerUri != null )
        {
            PulseClientProperties.setProperty( "com.privavik.pulse.common.server.url", URIUtil.toUnencodedString( preferredServerUri ) ); //$NON-NLS-1$
        }
        else
        {
            PulseClientProperties.clearProperty( "com.privavik.pulse.common.server.url" ); //$NON-NLS-1$
        }
        int i = 0;
        // Entries are renumbered from 0 in HashMap iteration order, so the indices need not match
        // the order they were loaded in.
        for( String key : timestamps.keySet() )
        {
            PulseClientProperties.setProperty( URL_TIMESTAMP + i++, Long.toString( timestamps.get( key ) ) + TIMESTAMP_SEPARATOR + key );
        }
    }

    /**
     * Writes the current server URL and timestamps and persists them, for use after setTimestamp
     * changes.
     */
    public void save()
    {
        saveToProperties();
        PulseClientProperties.persist();
    }
    
    public void setTimestamp( String url, long time )
    {
        timestamps.put( url, time );
    }

    public long getTimestamp( String url )
    {
        // Returns -1 for a URL with no recorded timestamp.
        Long value = timestamps.get( url );
        if( value == null )
        {
            return -1;
        }
        return value;
    }
    
    public String setupUniqueHandshakeID(){
    	// An existing ID is reused, so one is generated at most once per properties store.
    	if(PulseClientProperties.containsKey("pulse.handshake.id")){
    		return PulseClientProperties.getProperty("pulse.handshake.id");
    	}

        PulseClientProperties.setProperty( "pulse.handshake.id", generateHandshakeID() );
        PulseClientProperties.persist();
    	// Returns the value read back from the properties after persisting, not the generated
    	// string directly.
    	return PulseClientProperties.getProperty( "pulse.handshake.id");
    }
    
    private String generateHandshakeID(){
    	return UUID.randomUUID().toString();
    }    

    public URI getPreferredPulseServerURI()
    {
        // Before initialize runs, the field is null and the stored property is parsed instead. An
        // invalid stored value surfaces as an unchecked RuntimeException.
        if( preferredServerUri != null )
        {
            return preferredServerUri;
        }
        try
        {
            return URIUtil.fromString( PulseClientProperties.getProperty( "com.privavik.pulse.common.server.url" ) ); //$NON-NLS-1$
        }
        catch( URISyntaxException e )
        {
            throw new RuntimeException( "Invalid value for com.privavik.pulse.common.server.url", e ); //$NON-NLS-1$
        }
    }
    
    public void setAndPersistPreferredPulseServerURI( URI uri )
    {
        // A null argument is ignored, which leaves both the field and the stored property
        // unchanged.
        if( uri != null )
        {
            preferredServerUri = uri;
            PulseClientProperties.setProperty( "com.privavik.pulse.common.server.url", URIUtil.toUnencodedString( preferredServerUri ) ); //$NON-NLS-1$
            PulseClientProperties.persist();
        }
    }

    public URI getFallbackPulseServerURI()
    {
        if( fallbackServerUri != null )
        {
            return fallbackServerUri;
        }
        String fallbackUrl = PulseClientProperties.getProperty( "com.privavik.pulse.common.server.fallback.url" ); //$NON-NLS-1$
        try
        {
            if( fallbackUrl == null )
            {
                // uses HTTP on port 80
                return new URI( "http", //$NON-NLS-1$
                                null,
                                getPreferredPulseServerURI().getHost(),
                                80,
                                "/", //$NON-NLS-1$
                                null,
                                null );
            }
            else
            {
                return URIUtil.fromString( fallbackUrl );
            }
        }
        catch( URISyntaxException e )
        {
            throw new RuntimeException( "Invalid value for " + fallbackUrl, e ); //$NON-NLS-1$
        }
    }
}
