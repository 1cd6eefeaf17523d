package com.weldero.mft.sshclient;
import com.weldero.mft.util.IHashProgressListener;

import java.applet.Applet;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;

public class Manager extends Applet 
implements Runnable, StatusListener, IHashProgressListener
{
	private HashMap<Integer, SSHsftp> m_sftpSessions = new HashMap<Integer, SSHsftp>();
	
	SSHConnection m_connection = null;
	boolean m_bDoPrivileged = true;
	boolean m_bBlockingMode = true;
	
	int m_nMaxNoOfEnterpriseUsers = 0;
	int m_nMaxNoOfEnterpriseReceivers = 0;
	boolean m_bUploadingTraceFile = false;
	boolean m_bDownloadingTraceFile = false;
	
	
	public String m_strURLPathName="";
	public int m_iHTTPPort = 80;
	public String m_strProtocol = "http";
	public boolean m_bUsePureHttpProtocol = false;

	
	public enum ConnectionState 
	{
		MGR_DISCONNECTED,
		MGR_DISCONNECTING,
		MGR_CONNECTING,
		MGR_CONNECTED, 
		MGR_SFTP_SESSION
	};
	
	private ClientStatus m_blockingModeClientStatus = null;
		
	
	public int getLicenseInfoFromServer() 
	{
		try {
			// now create a WebRequest object and open connection to HTTP Server so we
			// can fetch or send XML
			//
			ClientStatus clntInfo = new ClientStatus();
			clntInfo.m_iStatus = 9;
			clntInfo.m_strMessage = "Registering transfer with server.";
						
			// notify user of state change
			statusAvailable(clntInfo);
			
			String strProtocol = m_strProtocol;
			if (strProtocol.endsWith(":") == false) {
				strProtocol = strProtocol + ":";
			}
			
			WebRequest xmlRequest = this.WebRequest(
					"GetLicenseInfo", // web service name
					getHTTPHostname(), // host
					m_iHTTPPort,	// port
					strProtocol,	// protocol http: or https:
					m_strURLPathName); // url path				
			
			xmlRequest.send();
			
			int nMaxNoOfEnterpriseUsers = Integer.parseInt( xmlRequest.getKeyValue("//MaxNoOfEnterpriseUsers/text()"));
			int nMaxNoOfEnterpriseReceivers = Integer.parseInt( xmlRequest.getKeyValue("//MaxNoOfEnterpriseReceivers/text()"));
			
			m_nMaxNoOfEnterpriseUsers = nMaxNoOfEnterpriseUsers;
			m_nMaxNoOfEnterpriseReceivers = nMaxNoOfEnterpriseReceivers;
			
			if ( m_bDoPrivileged == false) {
				enableTracing();
				setMaxNoOfEnterpriseUsers(m_nMaxNoOfEnterpriseUsers);
				setMaxNoOfEnterpriseReceivers(m_nMaxNoOfEnterpriseReceivers);
				Trace.println(1, "Manager.getLicenseInfoFromServer: MaxNoOfEnterpriseUsers = " + Integer.toString(m_nMaxNoOfEnterpriseUsers));
				Trace.println(1, "                                  MaxNoOfEnterpriseReceivers = " + Integer.toString(m_nMaxNoOfEnterpriseReceivers));
			} else {
				String strResult = (String) AccessController.doPrivileged(new PrivilegedAction()
				{
					public Object run()
					{
						try
						{
							enableTracing();
							setMaxNoOfEnterpriseUsers(m_nMaxNoOfEnterpriseUsers);
							setMaxNoOfEnterpriseReceivers(m_nMaxNoOfEnterpriseReceivers);
							Trace.println(1, "Manager.getLicenseInfoFromServer: MaxNoOfEnterpriseUsers = " + Integer.toString(m_nMaxNoOfEnterpriseUsers));
							Trace.println(1, "                                  MaxNoOfEnterpriseReceivers = " + Integer.toString(m_nMaxNoOfEnterpriseReceivers));
							return "";
						}
						catch (Exception e)
						{
							return "";
						}
						catch (Throwable t)
						{
							return "";
						}
					}
				});
			}
			
			return 1;			
		} catch (Exception e) {
			Trace.println(1, "Manager.getLicenseInfoFromServer: Unable to obtain the license info from the server");
		}
		return -1;
	}

	public int startHttpSession(SSHsftp sftpSession)
	{
		// XX does this really belong here?
		sftpSession.m_StatusListener = this;
		int iSessionID = 0;
		m_sftpSessions.put(iSessionID, sftpSession);
		sftpSession.m_iSessionID = iSessionID;
		sftpSession.startSFTPCommandThread();
		Trace.printf(2, "Manager.startHttpSession: started sftp session: " +
				"%d\n", sftpSession.m_iSessionID);
		
		// fire an event that a session was created
		ClientStatus clntInfo = new ClientStatus();
		clntInfo.m_iSessionID = sftpSession.m_iSessionID;
		clntInfo.m_iStatus = ConnectionState.MGR_SFTP_SESSION.ordinal();						

		// notify user of state change
		connectionStatusAvailable(clntInfo);
		
		
		return sftpSession.m_iSessionID;
	}

	// create a new sftp session and channel
	public int startSFTPSession()
	{
		SSHsftp sftpSession = new SSHsftp(this);
		// XX does this really belong here?
		sftpSession.m_StatusListener = this;
		Trace.printf(2, "Manager.startSFTPSession: started sftp session: " +
				"%d\n", sftpSession.m_iSessionID);
		
		if (m_bUsePureHttpProtocol == true) {
			return this.startHttpSession(sftpSession);
		}
				
		return startSFTPSession(sftpSession);
	}
	
	// create a new sftp session and channel for the specified SFTP session
	public int startSFTPSession(SSHsftp sftpSession)
	{
		if( sftpSession == null) {
			Trace.printf(1, "\nManager.startSFTPSession(I): sftpSession is null\n");
			// fire an event that a session was created
			ClientStatus clntInfo = new ClientStatus();
			clntInfo.m_iSessionID = -1;
			clntInfo.m_iStatus = ConnectionState.MGR_SFTP_SESSION.ordinal();						

			// notify user of state change
			connectionStatusAvailable(clntInfo);
			return -1;
		}
		if (m_bUsePureHttpProtocol == true) {
			return this.startHttpSession(sftpSession);
		}
		
		ChannelSession channelSession = m_connection.startChannel("sftp", 
				SSHConstants.m_iChannelLocalPacketSize, SSHConstants.m_iChannelLocalWindowSize);
		int iSessionID = -1;
		if( channelSession != null) {
			iSessionID = channelSession.m_iChannel;
		}
		if( iSessionID == -1) {
			Trace.printf(1, "\nManager.startSFTPSession(I): Unable to create SFTP channel session\n");
			// fire an event that a session was created
			ClientStatus clntInfo = new ClientStatus();
			clntInfo.m_iSessionID = -1;
			clntInfo.m_iStatus = ConnectionState.MGR_SFTP_SESSION.ordinal();						

			// notify user of state change
			connectionStatusAvailable(clntInfo);
			return -1;
		}
		sftpSession.m_iSessionID = iSessionID;
		if( sftpSession.initSSHSFTP() == true) {
			sftpSession.m_channelSession = channelSession;
			sftpSession.startSFTPCommandThread();
			m_sftpSessions.put(iSessionID, sftpSession);
			Trace.printf(2, "Manager.startSFTPSession(I): started sftp session: " +
					"%d\n", sftpSession.m_iSessionID);
			
			// fire an event that a session was created
			ClientStatus clntInfo = new ClientStatus();
			clntInfo.m_iSessionID = iSessionID;
			clntInfo.m_iStatus = ConnectionState.MGR_SFTP_SESSION.ordinal();						

			// notify user of state change
			connectionStatusAvailable(clntInfo);

			return iSessionID;
		} else {
			Trace.printf(1, "Manager.startSFTPSession(I): initSSHSFTP failed\n");
			sftpSession.m_iSessionID = -1;
			// fire an event that a session was created
			ClientStatus clntInfo = new ClientStatus();
			clntInfo.m_iSessionID = -1;
			clntInfo.m_iStatus = ConnectionState.MGR_SFTP_SESSION.ordinal();						

			// notify user of state change
			connectionStatusAvailable(clntInfo);
		}
		return -1;
	}
	// register a status listener for the session
	public void registerStatusListener(int iSessionID, StatusListener statusListener)
	{
        SSHsftp sftpSession = m_sftpSessions.get(iSessionID);
        doSysOut("Manager.registerStatusListener() ENTRY ");
        
        if (sftpSession == null) {
			Trace.printf(2, "Manager.registerStatusListener: no session for %d\n", iSessionID);
			return;
		}
		Trace.printf(2, "registerStatusListener: session %d registered a listener\n", iSessionID);
		sftpSession.m_StatusListener = statusListener;
	}
		
	// get the associated sftp session for the sessionID
	public SSHsftp getSession( int iSessionID)
	{
        SSHsftp sftpSession = m_sftpSessions.get(iSessionID);
		return sftpSession;
	}
	
	// remove the sftp session
	protected void removeSession(int iSessionID)
	{
		if( m_connection != null) {
			m_connection.removeSession(iSessionID);
		}
	}

	private ClientStatus getResult(int fromIg, SSHsftp session) 
	{
		ClientStatus statusUpdate = null;
		boolean ignore = false;
		
		if (m_bBlockingMode == true) {

			synchronized (session) {
				do
				{
					try 
					{
						session.wait();
					} 
					catch (InterruptedException e) 
					{
						Trace.printException(e);
					}
					
					statusUpdate = m_blockingModeClientStatus.clone();

					// the upload finalizing status is not a command result, keep waiting
					if (statusUpdate != null && statusUpdate.m_iStatus == 11)
					{
						Trace.printf(2, "Manager.getResult: Blocking mode: ignoring Upload Finalizing status: %d \n", statusUpdate.m_iStatus);
						ignore = true;
					}
					else
					{
						ignore = false;
					}
				}
				while (ignore == true);
			}
		} else {
			statusUpdate = new ClientStatus();
			statusUpdate.m_iStatus = 5;
			statusUpdate.m_strCurrentOperation = "Async operation is pending for command : " + ClientStatus.m_strOperationNames[fromIg];
		}
		
		Trace.printf(2, "Manager.getResult: command status returned: %d\n",
				statusUpdate.m_iStatus);
		  
		return statusUpdate;
	}
		
	public void setProgressInterval(int iSessionID, long interval) {
        SSHsftp session = getSession(iSessionID);
        
        if (session != null) {
        	session.setProgressInterval(interval);
		}
	}
	
	public long getProgressInterval(int iSessionID) {
        SSHsftp session = getSession(iSessionID);
        
        if (session != null) {
        	return session.getProgressInterval();
		}
        return 0;
	}
	
	public void startProgress(int iSessionID) {
        SSHsftp session = getSession(iSessionID);
        
        if (session != null) {
			session.startProgress();
		}
	}
	
	public void stopProgress(int iSessionID) {
        SSHsftp session = getSession(iSessionID);
        
        if (session != null) {
			session.stopProgress();
		}
	}
	
	public ClientStatus getClientStatus(int iSessionID)
	{
        ClientStatus sftpClientInfo = null;
        SSHsftp session = getSession(iSessionID);
        
        if (session == null) {
        	ClientStatus sftpStatusInfo = new ClientStatus();
			sftpStatusInfo.m_strMessage = String.format("No session %d found", iSessionID);
			sftpStatusInfo.m_iCurrentOperation = -1;
			sftpStatusInfo.m_iStatus = 4;
			sftpStatusInfo.m_strResult = "no operation in progress";
			sftpClientInfo = sftpStatusInfo;
		} else {
			sftpClientInfo = session.getClientStatus();
			if (sftpClientInfo != null) {
				
				Trace.printf(8, "Manager.getClientStatus :  %d %s\n", 
						sftpClientInfo.m_iStatus, sftpClientInfo.m_strMessage);
			}
			else /* lie to client */
			{
				sftpClientInfo = new ClientStatus();
			}
		}
       
        if (m_bUploadingTraceFile) {
			sftpClientInfo.m_strMessage = "Uploading trace file. " + sftpClientInfo.m_strMessage;
		}
        if (m_bDownloadingTraceFile) {
			sftpClientInfo.m_strMessage = "Downloading remote trace file. " + sftpClientInfo.m_strMessage;
		}
		return sftpClientInfo;
	}
		
	public void clearClientStatus(int iSessionID)
	{
        ClientStatus sftpClientInfo = null;
        SSHsftp session = getSession(iSessionID);
        
        if (session == null) {
			Trace.printf(8, "Manager.clearClientStatus:  session %d was null\n",
					iSessionID);
			return;
		}
		sftpClientInfo = session.getClientStatus();
		if( sftpClientInfo != null) {
			Trace.printf(8, "Manager.clearClientStatus:  removing %d %s\n", 
					sftpClientInfo.m_iStatus, sftpClientInfo.m_strMessage);
			
			sftpClientInfo.clear();
		} else {
			Trace.printf(8, "Manager.clearClientStatus:  status object was null\n");
		}
	}

	public long getRemoteFileSize(int iSessionID, String strFile)
	{
        SSHsftp session = getSession(iSessionID);
        SFTPCommand sftpCmd = new SFTPCommand();
        
        sftpCmd.m_iCommand = 15;
        sftpCmd.m_strFile = strFile;
        sftpCmd.m_strWhere = "remote";
        
        
			session.addCmdToQueue(sftpCmd);
			Trace.printf(2, "getRemoteFileSize: file: %s, where: remote, session id: %d\n",
					 strFile, iSessionID);
        

        // now get the result 
        ClientStatus result = getResult(15, session);
        if( result.m_iStatus == 0) {
			return result.m_lFileSize;
		}

		return -1;
	}

	public long xgetLocalFileSize(int iSessionID, String strFile)
	{
        SSHsftp session = getSession(iSessionID);
        SFTPCommand sftpCmd = new SFTPCommand();
        
        sftpCmd.m_iCommand = 15;
        sftpCmd.m_strFile = strFile;
        sftpCmd.m_strWhere = "local";
        
        
        session.addCmdToQueue(sftpCmd);
			Trace.printf(2, "getLocalFileSize: file: %s, where: remote, session id: %d\n",
					 strFile, iSessionID);
        

        // now get the result 
        boolean isBlocked = m_bBlockingMode;
        
        m_bBlockingMode = true;
        ClientStatus result = getResult(15, session);
        m_bBlockingMode = isBlocked;
        if( result.m_iStatus == 0) {
			return result.m_lFileSize;
		}

		return -1;
	}
	
	public long getLocalFileSize(String strName)
	{     
        long len = 0;
	
		if( getDoPrivileged() == false) {
			try {
		        
		        boolean isWindows = false;
		        boolean isAbsolutePath = false;
		        
		        if( System.getProperty("os.name").toLowerCase().indexOf("windows") != -1 ) {
					isWindows = true;
				}
		        String homeDir = System.getProperty("user.home");
		        if( isWindows == true) {
		        	if( strName.startsWith("\\\\") || strName.indexOf(":\\") == 1) {
						isAbsolutePath = true;
					}
				}
		        else if( strName.startsWith(File.separator) ) {
					isAbsolutePath = true;
				}
		           
				if( isAbsolutePath == false ) {
					strName = homeDir + File.separator + strName;
				}
		       
				Trace.printf(2, "\nSFTP: (getLocalFileSize): file: %s \n",
						strName);
				File f = new File(strName);
				if( getPrintToCommandLine() == true) {
					System.out.printf("\nSFTP: (getLocalFileSize): source file: %s, length: %d\n",
							strName, f.length());
				}
				// needs privileged access to read the file
				if( f.exists() ) {
			        len = f.length();
				} else {
			        len = -1;
				}
			} catch( Exception e) {
				if( getPrintToCommandLine() == true) {
					System.out.printf("SFTP: (getLocalFileSize): caught error: %s\n",
							e.getMessage());
				}
		        if( Trace.shouldTrace(1) == true) {
			        e.printStackTrace(Trace.out());
					Trace.printf(1, "\nSFTP: (getLocalFileSize): Error: opening file " + 
	        				"%s: %s",  strName, e.getMessage());
				}
				return -1;
			}

	        return len;
		}
		
		// need to make this a privileged operation to read the file
    	final String strName1 = strName;
    	       
		Object res =  AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
		        
				Long file_len = (long) 0;
		        
				try {
					boolean isWindows = false;
					boolean isAbsolutePath = false;
					String fileName = strName1;
			        
					if( System.getProperty("os.name").toLowerCase().indexOf("windows") != -1 ) {
						isWindows = true;
					}
					String homeDir = System.getProperty("user.home");
					if( isWindows == true) {
						if( strName1.startsWith("\\\\") || strName1.indexOf(":\\") == 1) {
							isAbsolutePath = true;
						}
					}
					else if( strName1.startsWith(File.separator) ) {
						isAbsolutePath = true;
					}
		           
					if( isAbsolutePath == false ) {
						fileName = homeDir + File.separator + strName1;
					}
			       
					Trace.printf(2, "\nSFTP: (getLocalFileSize): source file: %s \n",
							strName1);
					File f = new File(fileName);

					if( getPrintToCommandLine() == true) {
						System.out.printf("\nSFTP: (getLocalFileSize): length: %d \n",
								f.length());
					}
					
					if( f.exists() ) {
						file_len = f.length();
			        } else {
				        file_len = (long) -1;
					}
		        }
		        catch (Exception e) {
					Trace.printException(e);
			        if( Trace.shouldTrace(1) == true) {
				        e.printStackTrace(Trace.out());
	        		}
			        Trace.printf(1, "\nSFTP: (getLocalFileSize): Error: opening file: %s", 
			        		   e.getMessage());
			        if( Trace.shouldTrace(1) == true) {
				        e.printStackTrace(Trace.out());
			    	}
			        return (long) -1;
			    }
                return file_len;  // Return something since everything OK
		       }
		    });
		    		
            long sz =  ((Long) res).longValue();
            return sz;
	}

	public long getLocalFileLastModified(String strName)
	{     
        long lastModified = 0;
	
		if( getDoPrivileged() == false) {
			try {
		        
		        boolean isWindows = false;
		        boolean isAbsolutePath = false;
		        
		        if( System.getProperty("os.name").toLowerCase().indexOf("windows") != -1 ) {
					isWindows = true;
				}
		        String homeDir = System.getProperty("user.home");
		        if( isWindows == true) {
		        	if( strName.startsWith("\\\\") || strName.indexOf(":\\") == 1) {
						isAbsolutePath = true;
					}
				}
		        else if( strName.startsWith(File.separator) ) {
					isAbsolutePath = true;
				}
		           
				if( isAbsolutePath == false ) {
					strName = homeDir + File.separator + strName;
				}
		       
				Trace.printf(2, "\nSFTP: (getLastModified): file: %s \n",
						strName);
				File f = new File(strName);
				if( getPrintToCommandLine() == true) {
					System.out.printf("\nSFTP: (getLastModified): source file: %s, lastModified: %d\n",
							strName, f.lastModified());
				}
				// needs privileged access to read the file
				if( f.exists() ) {
			        lastModified = f.lastModified();
				} else {
					lastModified = -1;
				}
			} catch( Exception e) {
				if( getPrintToCommandLine() == true) {
					System.out.printf("SFTP: (getLastModified): caught error: %s\n",
							e.getMessage());
				}
		        if( Trace.shouldTrace(1) == true) {
			        e.printStackTrace(Trace.out());
					Trace.printf(1, "\nSFTP: (getLastModified): Error: opening file " + 
	        				"%s: %s",  strName, e.getMessage());
				}
				return -1;
			}

	        return lastModified;
		}
		
		// need to make this a privileged operation to read the file
    	final String strName1 = strName;
    	       
		Object res =  AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
		        
				Long l_lastModified = (long)0;
		        
				try {
					boolean isWindows = false;
					boolean isAbsolutePath = false;
					String fileName = strName1;
			        
					if( System.getProperty("os.name").toLowerCase().indexOf("windows") != -1 ) {
						isWindows = true;
					}
					String homeDir = System.getProperty("user.home");
					if( isWindows == true) {
						if( strName1.startsWith("\\\\") || strName1.indexOf(":\\") == 1) {
							isAbsolutePath = true;
						}
					}
					else if( strName1.startsWith(File.separator) ) {
						isAbsolutePath = true;
					}
		           
					if( isAbsolutePath == false ) {
						fileName = homeDir + File.separator + strName1;
					}
			       
					Trace.printf(2, "\nSFTP: (getLastModified): source file: %s \n",
							strName1);
					File f = new File(fileName);

					if( getPrintToCommandLine() == true) {
						System.out.printf("\nSFTP: (getLastModified): lastModified: %d \n",
								f.lastModified());
					}
					
					if( f.exists() ) {
						l_lastModified = f.lastModified();
			        } else {
				        l_lastModified = (long) -1;
					}
		        }
		        catch (Exception e) {
					Trace.printException(e);
			        if( Trace.shouldTrace(1) == true) {
				        e.printStackTrace(Trace.out());
	        		}
			        Trace.printf(1, "\nSFTP: (getLastModified): Error: opening file: %s", 
			        		   e.getMessage());
			        if( Trace.shouldTrace(1) == true) {
				        e.printStackTrace(Trace.out());
			    	}
			        return (long) -1;
			    }
                return l_lastModified;  // Return something since everything OK
		       }
		    });
		    		
            long sz =  ((Long) res).longValue();
            return sz;
	}
	
	public String getLocalFileFullPath(String strName)
	{     
		String fullPathName = strName;
	
		if( getDoPrivileged() == false) {
			try {
		        
		        boolean isWindows = false;
		        boolean isAbsolutePath = false;
		        
		        if( System.getProperty("os.name").toLowerCase().indexOf("windows") != -1 ) {
					isWindows = true;
				}
		        String homeDir = System.getProperty("user.home");
		        if( isWindows == true) {
		        	if( strName.startsWith("\\\\") || strName.indexOf(":\\") == 1) {
						isAbsolutePath = true;
					}
				}
		        else if( strName.startsWith(File.separator) ) {
					isAbsolutePath = true;
				}
		           
				if( isAbsolutePath == false ) {
					fullPathName = homeDir + File.separator + strName;
				}
		       
				Trace.printf(2, "\nSFTP: (getLocalFileFullPath): full path: %s \n",
						fullPathName);
			} catch( Exception e) {
				if( getPrintToCommandLine() == true) {
					System.out.printf("SFTP: (getLocalFileFullPath): caught error: %s\n",
							e.getMessage());
				}
		        if( Trace.shouldTrace(1) == true) {
			        e.printStackTrace(Trace.out());
					Trace.printf(1, "\nSFTP: (getLocalFileFullPath): Error: opening file " + 
	        				"%s: %s",  strName, e.getMessage());
				}
				return fullPathName;
			}

	        return fullPathName;
		}
		
		// need to make this a privileged operation to read the file
    	final String strName1 = strName;
    	       
		Object res =  AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
		        
				String l_fullPathName = strName1;
			
				try {
					boolean isWindows = false;
					boolean isAbsolutePath = false;
					String fileName = strName1;
			        
					if( System.getProperty("os.name").toLowerCase().indexOf("windows") != -1 ) {
						isWindows = true;
					}
					String homeDir = System.getProperty("user.home");
					if( isWindows == true) {
						if( strName1.startsWith("\\\\") || strName1.indexOf(":\\") == 1) {
							isAbsolutePath = true;
						}
					}
					else if( strName1.startsWith(File.separator) ) {
						isAbsolutePath = true;
					}
		           
					if( isAbsolutePath == false ) {
						fileName = homeDir + File.separator + strName1;
					}
			       
					Trace.printf(2, "\nSFTP: (getLocalFileFullPath): source full path: %s \n",
							fileName);
					l_fullPathName = fileName;
		        }
		        catch (Exception e) {
					Trace.printException(e);
			        if( Trace.shouldTrace(1) == true) {
				        e.printStackTrace(Trace.out());
	        		}
			        Trace.printf(1, "\nSFTP: (getLocalFileFullPath): Error: opening file: %s", 
			        		   e.getMessage());
			        if( Trace.shouldTrace(1) == true) {
				        e.printStackTrace(Trace.out());
			    	}
			        return l_fullPathName;
			    }
                return l_fullPathName;  // Return something since everything OK
		       }
		    });
		    		
		return (String) res;
}

}
