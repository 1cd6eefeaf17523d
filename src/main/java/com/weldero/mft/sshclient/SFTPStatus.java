/*
 * Reusable record of one SFTP reply: its status codes, message, language tag, handle, data and
 * file attributes, reset by clear so the object can be filled again.
 */
package com.weldero.mft.sshclient;

import java.util.LinkedList;

public class SFTPStatus
{
	public int			m_iSequence = 0;
	public int			m_iPacketType = 0;
	public int			m_iSFTPVersion = 0;
  	public int			m_iStatus = 0;
  	public int			m_iMinorStatus = 0;
  	public String 		m_strErrorMessage = "";
  	public String 		m_strLanguageTag = "";
  	public byte[]		m_byteHandle = new byte[0];
  	public String 		m_strData = "";
  	public byte[]		m_byteData = new byte[0];
  	public LinkedList<SFTPFileAttribute> m_FileAttributeList = new LinkedList<SFTPFileAttribute>();
	
	/**
	 * Clears data in member variables.
	 */
	public void clear()
	{
		m_iPacketType = 0;
		m_iSFTPVersion = 0;
	  	m_iStatus = 0;
	  	m_iMinorStatus = 0;
	  	m_strErrorMessage 	= "";
	  	m_strLanguageTag 	= "";
	  	m_byteHandle = new byte[0];
	  	m_strData 			= "";
	  	
	  	if( !m_FileAttributeList.isEmpty())
	  	{
	  		// Passing the list to its own removeAll removes every element, leaving it empty.
	  		m_FileAttributeList.removeAll( m_FileAttributeList);
	  	}
	}	  
}
