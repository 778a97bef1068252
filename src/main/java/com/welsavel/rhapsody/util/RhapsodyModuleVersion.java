package com.welsavel.rhapsody.util;

import java.util.StringTokenizer;

/**
 * RhapsodyModuleVersion is a struct that represents a particular release of a
 * Rhapsody Module.
 * <p>
 * This class is immutable.
 * 
 */
public class RhapsodyModuleVersion
    
{
    private final int major;

    private final int minor;

    private final int build;

    private final int servicePack;

    private final String releaseType;

    /**
     * Constructs a RhapsodyModuleVersion instance without a release type.
     * 
     * @param major
     *            The major version number.
     * @param minor
     *            The minor version number.
     * @param servicePack
     *            The service pack version number.
     * @param build
     *            The build version number.
     */
    public RhapsodyModuleVersion( final int major, final int minor, final int servicePack, final int build ) {
        this.major = major;
        this.minor = minor;
        this.servicePack = servicePack;
        this.build = build;
        
        releaseType = null;
    }
    
    /**
     * Constructs a RhapsodyModuleVersion instance
     * 
     * @param major
     *            The major version number.
     * @param minor
     *            The minor version number.
     * @param servicePack
     *            The service pack version number.
     * @param build
     *            The build version number.
     * @param releaseType
     *            A string representation of the release's support level
     */
    public RhapsodyModuleVersion( final int major, final int minor, final int servicePack, final int build, final String releaseType ) {
        this.major = major;
        this.minor = minor;
        this.servicePack = servicePack;
        this.build = build;
        this.releaseType = releaseType;
    }


    /**
     * Returns the release's major number.
     * 
     * @return the major.
     */
    public final int getMajor()
    {
        return major;
    }


    /**
     * Returns the release's minor number.
     * 
     * @return the minor.
     */
    public final int getMinor()
    {
        return minor;
    }


    /**
     * Returns the release's service pack number.
     * 
     * @return the servicePack.
     */
    public final int getServicePack()
    {
        return servicePack;
    }


    /**
     * Returns the release's build number.
     * 
     * @return the build.
     */
    public final int getBuild()
    {
        return build;
    }


    /**
     * Tests this object against another object for “type-specific” equality.
     * Used internally to compare versions by the other version of equals.
     * 
     * @param other
     *            the other object; <code>null</code> is never equal.
     * @return <code><b>true</b></code> if the object are equal.
     */
    public final boolean equals( final RhapsodyModuleVersion other )
    {
        if ( null == other )
            return false;

        if ( this == other )
            return true;

        return other.getMajor() == major && other.getMinor() == minor && other.getServicePack() == servicePack
                && other.getBuild() == build;
    }


    /**
     * Version of equals that typechecks before casting to Version type.
     * 
     * @param other
     *            the other object; <code>null</code> is never equal.
     * @return <code><b>true</b></code> if the objects are equal.
     */
    public final boolean equals( final Object other )
    {
        if ( null == other )
            return false;

        if ( this == other )
            return true;

        if ( other instanceof RhapsodyModuleVersion ) {
            return this.equals( (RhapsodyModuleVersion) other );
        }

        return false;
    }

    /**
     * Hash code of the version, equal for equal versions.
     * 
     * @return the hash code.
     */
    public final int hashCode()
    {
        return ( ( major * 31 + minor ) * 31 + servicePack ) * 31 + build;
    }
    
    /**
     * Indicates if this version is newer than the given version
     * 
     * @param otherVer version to compare to
     * @return true if this version is newer than the given version, false otherwise
     */
    public boolean isNewer( RhapsodyModuleVersion otherVer ) {
    	final RhapsodyModuleVersion thisVer = this;
    	
    	// Check for newer version - checking major parts first
		if( thisVer.getMajor() > otherVer.getMajor() ) {
			return true;
		} else if( thisVer.getMajor() < otherVer.getMajor() ) {
			return false;
		} 
		
		// Now we know the major as equal - check minor versions
		if( thisVer.getMinor() > otherVer.getMinor() ) {
			return true;
		} else if( thisVer.getMinor() < otherVer.getMinor() ) {
			return false;
		}
		
		// Now we know the major and minor versions as equal - check servicepack versions
		if( thisVer.getServicePack() > otherVer.getServicePack() ) {
			return true;
		} else if( thisVer.getServicePack() < otherVer.getServicePack() ) {
			return false;
		}
		
		// Now we know the major, minor and servicepack versions as equal - check build versions
		if( thisVer.getBuild() > otherVer.getBuild() ) {
			return true;
		} else if( thisVer.getBuild() < otherVer.getBuild() ) {
			return false;
		}
		
		// Now we know both versions are verbatim identical
		return false;
    }    

    /**
     * Returns the Rhapsody Version object that the given sVersion string represents.  sVersion is expected
     * to hold the major, minor, service pack and build numbers, possibly followed by a release type.
     *
     * @param sVersion The string object version to convert to a real version
     * @return The Rhapsody Version object that the given sVersion string represents.
     * If sVersion is <code><b>null</b></code> or sVersion is in an incorrect format,
     * <code><b>null</b></code> is returned.
     */
    public static final RhapsodyModuleVersion getRhapsodyModuleVersion( String sVersion ) {
	    
	    if( sVersion == null || sVersion.length() == 0 ) {
	    	return null;
	    }
	    
	    try { 
		    int major;
		    int minor;
		    int servicePack;
		    int build;
		    
		    
		    StringTokenizer st = new StringTokenizer( sVersion, decode( "" ) );
		    // major token
		    if( st.hasMoreTokens() ) {
		    	major = Integer.parseInt( st.nextToken() );
		    } else {
		    	return null;
		    }
		    
		    // minor token
		    if( st.hasMoreTokens() ) {
		    	minor = Integer.parseInt(st.nextToken() );
		    } else {
		    	return null;
		    }

		    // servicepack token
		    if( st.hasMoreTokens() ) {
		    	servicePack = Integer.parseInt( st.nextToken() );
		    } else {
		    	return null;
		    }

		    // build token
		    if( st.hasMoreTokens() ) {
		    	build = Integer.parseInt( st.nextToken().replaceAll(
		    			decode( "" ), 
		    			"" ) );
		    } else {
		    	return null;
		    }
		    
		    String releaseType = null;
		    
		    String lowerVersionStr = sVersion.toLowerCase( );
		    if ( lowerVersionStr.indexOf( decode( "" ) ) != -1 ) {
		    	releaseType = decode( "" );
		    } else if ( lowerVersionStr.indexOf( decode( "" ) ) != -1 ) {
		    	releaseType = decode( "" );
		    } else if ( lowerVersionStr.indexOf( decode( "" ) ) != -1 ) {
		    	releaseType = decode( "" );
		    }
		    
		    return new RhapsodyModuleVersion( 
		    		major, 
		    		minor, 
		    		servicePack, 
		    		build,
		    		releaseType );
	    } catch (NumberFormatException nfe) {
	    	return null;
	    }
	    
	}
    
    /**
     * Returns a String with the version numbers, followed by the release type if there is one.
     * 
     * @return a String representation of the Rhapsody Version.
     */
    public final String toString(){
    	StringBuffer buffer = new StringBuffer(25);
    	
    	buffer.append( major );
    	buffer.append( '.' );
    	buffer.append( minor );
    	buffer.append( '.' );
    	buffer.append( servicePack );
    	buffer.append( decode( "" ) );
    	buffer.append( build );
    	
    	if ( releaseType != null && releaseType.length( ) != 0 ) {
    		buffer.append( ' ' );
    		buffer.append( releaseType );
    	}
    	
    	return buffer.toString();
    }

    // Recovers an encoded string literal by XOR-ing each character with a rotating key
    private static String decode( String encoded ) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray( );
        int length = chars.length;
        int i = 0;
        do {
            int key;
            switch ( i % 5 ) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[ i ] = (char) ( chars[ i ] ^ key );
            i++;
        } while ( i < length );
        return new String( chars );
    }
}
