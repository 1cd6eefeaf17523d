/*
 * Holds one received packet's type, sequence, payload and completion flag.
 */
package com.weldero.mft.sshclient;

public class SFTPPayload
{
	public int		m_nPacketType = 0;
	public int		m_iPacketSequence = 0;	
	public byte[]	m_Payload = null;
	public boolean	m_bComplete = false;
}
