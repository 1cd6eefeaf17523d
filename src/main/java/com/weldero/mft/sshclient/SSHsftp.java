package com.weldero.mft.sshclient;

/**
 * One SFTP session of the applet: a command queue served by its own thread over one channel.
 */
public class SSHsftp
{
	Manager m_Manager = null;
	public StatusListener m_StatusListener = null;
	public int m_iSessionID = -1;
	public ChannelSession m_channelSession = null;
	public String m_strPartialTargetFileName = null;
	private long m_lProgressInterval = 1000;
	private ClientStatus m_ClientStatus = new ClientStatus();

	public SSHsftp(Manager p_Manager)
	{
		m_Manager = p_Manager;
	}

	public boolean initSSHSFTP()
	{
		return false;
	}

	public void startSFTPCommandThread()
	{
	}

	public void addCmdToQueue(SFTPCommand p_SFTPCommand)
	{
	}

	public void setProgressInterval(long lInterval)
	{
		m_lProgressInterval = lInterval;
	}

	public long getProgressInterval()
	{
		return m_lProgressInterval;
	}

	public void startProgress()
	{
	}

	public void stopProgress()
	{
	}

	public ClientStatus getClientStatus()
	{
		return m_ClientStatus;
	}

	public String getCurrentTransferInstanceID()
	{
		return null;
	}

	public void stopSession()
	{
	}

	public void stopRunningHash()
	{
	}

	public int runCommandLine(String[] args)
	{
		return -1;
	}

	public String getSFTPPacketName(int iType)
	{
		return "Unknown";
	}
}
