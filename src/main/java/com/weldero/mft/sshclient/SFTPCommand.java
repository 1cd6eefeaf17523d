/*
 * A plain holder for one SFTP request: a command code, file and directory names, an HTTP transfer
 * URL, a Manager.FileToSend reference, and read, write and prime block sizes with built-in
 * defaults.
 */
package com.weldero.mft.sshclient;

public class SFTPCommand {
	public int		m_iCommand					= -1;
	public String	m_strFileID					= "";
	public String	m_strSourceFileName			= "";
	public String	m_strTargetFileName			= "";
	public int		m_iSFTPReadBlockSize		= 130000;
	public int		m_iSFTPWriteBlockSize		= 60000;
	public int		m_iSFTPPrimeSize			= 100;
	public String   m_strDirectory              = "";
	public String   m_strFile                   = "";
	public String   m_strNewFile                = "";
	public String   m_strWhere                  = "";
	public String   m_strHttpTransferUrl        = "";
	public Manager.FileToSend m_fileToSend      = null;
	
}
