/*
 * Holds a duplicate flag, set directly or from a string matching DUPLICATE in any case; null or
 * other text gives false.
 */
package com.weldero.mft.sshclient;

public class SISStatus
{
	private boolean	m_isDuplicate = false;

	public boolean isDuplicate()
	{
		return m_isDuplicate;
	}

	public void setIsDuplicate( boolean isDuplicate)
	{
		m_isDuplicate = isDuplicate;
	}
	
	public void setIsDuplicate( String strIsDuplicate)
	{
		m_isDuplicate = "DUPLICATE".equalsIgnoreCase( strIsDuplicate);
	}
}
