/*
 * Compile-time constants for the module's version string, build stamp and description, together
 * with its numeric major, minor, beta, update and revision parts.
 */
package com.weldero.mft.sshclient;

public class ModuleVersion {
	public static final String m_strVersion 	    = "1.0.0.1621";
	public static final String m_strBuildDate	    = "2014-11-19";
	public static final String m_strBuildTime	    = "09.22.32";
	public static final String m_strDescription     = "OpenText Secure MFT Client";
	public static final int    m_iFILEVER_MAJOR     = 1;
	public static final int    m_iFILEVER_MINOR     = 0;
	public static final int    m_iFILEVER_BETA      = 0;
	public static final int    m_iFILEVER_UPDATE    = 1621;
	public static final int    m_iSVNRevision       = 20489;
}
