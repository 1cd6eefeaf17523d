package com.weldero.mft.sshclient;
import com.weldero.mft.util.IHashProgressListener;

import java.applet.Applet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Manager
	extends Applet
	implements Runnable, StatusListener, IHashProgressListener
		{
		
		// ===========================================>
		//	members
		// ===========================================>
													
		private	BlockingQueue<Integer>			m_statusQueue = new LinkedBlockingQueue<Integer>(); 
		private HashMap<Integer, SSHsftp>		m_sftpSessions = new HashMap<Integer, SSHsftp>();
	 	SSHConnection							m_connection = null;
		boolean									m_bClientStatusThreadStarted = false;
		FilesToSendList 						m_FilesToSend = new FilesToSendList();
		
		boolean									m_bDoPrivileged = true;
		boolean									m_bAFTMode = false;
		boolean									m_bDoCompression = false;
		boolean									m_bLandLord = false;
		boolean									m_bDoEncryption = true;
		boolean									m_bUseMAC = false;
		boolean									m_bTracingOverride = false;
		
		private Thread							messageRouterThread = null;
		
		public String							m_strCertificatePfxFilename = "";
		public String							m_strCertificatePassPhrase = "";
		public String							m_strUsername = "", m_strPassword = "";
		public String							m_strHostname = "",	m_strServiceTicket = "";
		public int								m_iSSHPort = 22;
		public	String							m_strHttpTransferUrl;
		public boolean							m_bUsePureHttpProtocol = false;		
		
		private boolean						m_bIgnoreServerSettings = true;
		
		int										m_iConnectionStatus = -1;
		Timing									t = new Timing("manager");
		
		
		/**
		 * Status messages carry ordinal() of this enum, so reordering or inserting constants
		 * changes the numbers that listeners receive.
		 */
		public enum ConnectionState
			{
			MGR_DISCONNECTED,
			MGR_DISCONNECTING,
			MGR_CONNECTING,
			MGR_CONNECTED,
			MGR_SFTP_SESSION
			};

		ConnectionState							m_ConnectionState = ConnectionState.MGR_DISCONNECTED;
		private 		Object					m_connectionStateMutex = new Object();

		protected boolean m_bEnableHTTPFailOver = false;
		private boolean m_bIssuedDisconnectMsg = false;
		private boolean bSessionStopPosted = false;
		
		// ============================================>  Modify Connection !!!
				
		public int connectToServer()
			{
			bSessionStopPosted = false;
			Manager.doSysOut( Trace.timeStamp(true) + " ****   Manager: Connect To Server . ENTRY" );

			// The server profile is applied only when server settings are not ignored; any result
			// other than 1 aborts with -1 and a DISCONNECTED status.
			if (!m_bIgnoreServerSettings)
				{
    		    int serverOK = applySessionProfileFromServer();
    
    			if (serverOK != 1) 
    				{
    				m_iConnectionStatus = -1;
    				Trace.printf(1, "Manager.connectToServer: failed to apply profile.  returning connection status: %d\n", new Object[] { Integer.valueOf(m_iConnectionStatus) });
                    m_ConnectionState = ConnectionState.MGR_DISCONNECTED;
                    
				    Manager.doSysOut( Trace.timeStamp(true) + " ****   Manager: Connect To Server . EXIT: SSH DISCONNECTED" );

                    ClientStatus status = new ClientStatus();
                    status.m_iStatus  = m_ConnectionState.ordinal();
                    connectionStatusAvailable(status);
                    return -1;
    				}
    			}
			else
				{
				Manager.doSysOut("*** Ignoring Serving Settings.");
				}

            // Only with tracing override and at least one queued file: the remote trace file is
            // named after the first file's ID plus "_trace.txt".
            if(m_bTracingOverride)
               if(m_FilesToSend.count()>0)
                    {
                    String strRemoteFileName = m_FilesToSend.getAt(0).m_strFileID;
                    setStormRemoteTraceFile( strRemoteFileName + "_trace.txt");
                    }
            
            enableTracing();  
		    t.startTiming();

            // Reset for each new connection.
            m_bIssuedDisconnectMsg = false;
            
			Date now = new Date();
			// hh with a gives a 12-hour clock, for example "2024.01.05  03:07:09:042 PM".
			SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd  hh:mm:ss:SSS a");
			String strNow = f.format(now);
			String str = String.format("Manager.connectToServer: %s (%s built %s %s, revision %s)\n*** Session Manager Startup on %s",
										getModuleDescription(), getModuleVersion(), getModuleBuildDate(), getModuleBuildTime(), getModuleSVNRevision(), strNow);
			Trace.printf(1, "%s\n", new Object[] { str });
                
            // The mutex is held through the blocking poll below, so any other code synchronizing
            // on it waits up to SSHConstants.m_iSocketTimeOut seconds.
            synchronized(m_connectionStateMutex)
			    {
                m_ConnectionState = ConnectionState.MGR_CONNECTING;
                // Sessions from any earlier connection are discarded before a new connection is
                // built.
                m_sftpSessions.clear();
                m_connection = null;
                
				// A service ticket takes precedence over certificate mode and is sent as the
				// second credential in place of the password.
				if (! m_strServiceTicket.isEmpty() )  // we have a service ticket
					{
					String[] credentials = new String[] { m_strUsername, m_strServiceTicket} ;
					m_connection = new SSHConnection(this, m_strHostname, m_iSSHPort,credentials);
					}
				else if (m_bLandLord)
					{
					String[] credentials = new String[] {m_strUsername, m_strServiceTicket} ;
					m_connection = new SSHConnection( this, m_strCertificatePfxFilename, m_strCertificatePassPhrase, m_strHostname, m_iSSHPort );
					}
				else  // username and password
					{	
					m_connection = new SSHConnection(this, m_strHostname, m_iSSHPort, m_strUsername, m_strPassword);
					}
					
				// Options are copied before startConnectionThread so the connection thread sees
				// them from the start.
				m_connection.m_bDoPrivileged = m_bDoPrivileged;
				m_connection.m_bAFTMode 	= m_bAFTMode;
				m_connection.m_bDoCompression = m_bDoCompression;
				m_connection.m_bDoEncryption = m_bDoEncryption;
				m_connection.m_bUseMAC		= m_bUseMAC;
				
				// The message router thread is started at most once per Manager; later connects
				// reuse it.
				if (m_bClientStatusThreadStarted == false)
					{
					m_bClientStatusThreadStarted = true;
					Manager.doSysOut("Manager Message Router started");
			
					messageRouterThread = new Thread(this, "Manager Message Router");
					messageRouterThread.start();
					}
	
				// ========================================= CONNECT !!
				m_statusQueue.clear();
				ClientStatus status = new ClientStatus();
                status.m_iStatus  = m_ConnectionState.ordinal();
				connectionStatusAvailable(status);
			
				m_connection.startConnectionThread();

				// ==========================================>  now, block on queue till we get message that we are connected - or timout
				try 
					{
					// A NULL means timeout
					Integer iStatus = m_statusQueue.poll(SSHConstants.m_iSocketTimeOut, TimeUnit.SECONDS);
		
					// A null from poll means no status arrived in time: 11 if the transport came
					// up anyway, 10 if it did not.
					if (iStatus == null)  // timed out
						{
						if (m_connection.isTransportConnected())
							{
							m_iConnectionStatus = 11;
							}
						else
		    				{
                            m_iConnectionStatus = 10;
		    				}
						}
			    	else    // no timeouts
					    {
		    			m_iConnectionStatus = iStatus; 
					    }
		    	
				    // 0 means connected. Every failure path adds 1000 to the raw status, so a raw
				    // 4 is returned as 1004 and cannot be mistaken for a raw code.
				    switch (m_iConnectionStatus)
					    {
					    case 0:
						    m_ConnectionState = ConnectionState.MGR_CONNECTED;
						    break;						
					    case 1:
						    m_ConnectionState = ConnectionState.MGR_CONNECTING;
						    break;						
					    case 2:
					    case 4:
                        case 5:
                        case 6: 
                        case 7:
                        case 8:
					    case 10:
						    {
						    // If cannot connect and allowed, attempt fallback to http protocol
							FileToSend nextFile = getNextFile();
						    // With no queued file there is no per-file fallback permission, so the
						    // attempt ends as a plain failure below.
						    if(nextFile != null)
                                {
                                Manager.doSysOut("connectToServer() connect failed (Raw status ="+Integer.toString(m_iConnectionStatus) +
                                    ")  Profile allows HTTP fallback = " + Boolean.toString(m_bEnableHTTPFailOver) +
                                    ", File allows HTTP fallback = " + Boolean.toString(nextFile.m_bAttemptHttpFallBackIfPossible) + 
                                    ",  Connection Verification = " + Boolean.toString(httpCheckConnection(m_strHttpTransferUrl)) +
                                    "."
                                    );
                                if(m_bEnableHTTPFailOver && 
                                   nextFile.m_bAttemptHttpFallBackIfPossible &&  // file allows fallback
                                   httpCheckConnection(m_strHttpTransferUrl))    // http server responds
                                    {
                                    Manager.doSysOut("connectToServer() Allow HTTP failover = TRUE. Setting Use HTTP flag and responding with CONNECTED");
                                    // The 1000 is added only so the trace line below logs the
                                    // failing status in the same form as other failures; the value
                                    // is then reset to 0.
                                    m_iConnectionStatus += 1000;
                                    Trace.printf(1, "*** Manager.connectToServer: STORM connection failed, fallback to http: failing status was: %d\n", new Object[] { Integer.valueOf(m_iConnectionStatus) });
                                    m_bUsePureHttpProtocol 	= true;
                                    m_ConnectionState = ConnectionState.MGR_CONNECTED;
                                    m_iConnectionStatus = 0;
                                    break;
                                    }
								else if(m_bEnableHTTPFailOver)
									{
									if (nextFile.m_bAttemptHttpFallBackIfPossible) // file allows fallback
										{
										// HTTP failover enabled, but the HTTP server is unreachable
										Manager.doSysOut("connectToServer() Allow HTTP failover = TRUE, but HTTP Server unreachable" );
										// Failover is allowed by profile and file, but the HTTP
										// server did not answer, so the attempt fails without
										// trying SSH again.
										m_iConnectionStatus += 1000;
										m_ConnectionState = ConnectionState.MGR_DISCONNECTED;
										break;
										}
									
									// HTTP failover enabled, but the file does not allow it
									Manager.doSysOut("connectToServer() Allow HTTP failover = TRUE, but File not on HTTP Server" );
									}
                                }
    							
				            // dont allow this to fall through!
							m_iConnectionStatus += 1000;
							m_ConnectionState = ConnectionState.MGR_DISCONNECTED;
							break;
						    }
						    
					    default:
						    m_iConnectionStatus += 1000;
						    m_ConnectionState = ConnectionState.MGR_DISCONNECTED;
						    break;
					    }
	
				    // Any nonzero result, including 1, shuts the connection down and drops it.
				    if (m_iConnectionStatus != 0)
					    {
					    // if we were not able to establish connection, then clean up the loose ends we collected getting this far...
					    m_connection.shutDown();
					    m_connection = null;
					    }					
				
				    Trace.printf(1, "*** Manager.connectToServer: returning connection status: %d\n", new Object[] { Integer.valueOf(m_iConnectionStatus) });
					status = new ClientStatus();
	                status.m_iStatus  = m_ConnectionState.ordinal();
					connectionStatusAvailable(status);
				    return m_iConnectionStatus;
				    }
			    catch (InterruptedException e)
				    {
				    Trace.printException(e, "*** Error: connectToServer: ");
				    e.printStackTrace(Trace.out());
				    m_connection.shutDown();
				    m_connection = null;
				    m_iConnectionStatus = -1;
				    Trace.printf(1, "Manager.connectToServer: Interrupted. returning connection status: %d\n", new Object[] { Integer.valueOf(m_iConnectionStatus) });
				    
				    m_ConnectionState = ConnectionState.MGR_DISCONNECTED;
					status = new ClientStatus();
	                status.m_iStatus  = m_ConnectionState.ordinal();
					connectionStatusAvailable(status);
				    return -1;  
				    }
				}
			}

        public int startTelnetSession()
            {
            int iChannel = m_connection.startChannel("term", SSHConstants.m_iChannelLocalPacketSize, SSHConstants.m_iChannelLocalWindowSize).m_iChannel;
		
            // -1 means the channel could not be opened; it is returned unchanged to the caller.
            if( iChannel == -1)
                {
                Trace.println(1,"\nUnable to create TERM channel session\n");
                return iChannel;
                }

            return iChannel;
            }

        public int startSession(String strCommand) 
			{
			int iChannel = m_connection.startChannel(strCommand, SSHConstants.m_iChannelLocalPacketSize, SSHConstants.m_iChannelLocalWindowSize).m_iChannel;
		
			// Same rule as startTelnetSession: -1 is returned unchanged when the channel cannot be
			// opened.
			if( iChannel == -1)
				{
				Trace.println(1,"\nUnable to create TERM channel session\n");
				return iChannel;
				}

			return iChannel;
			}

        public void closeSession(int iChannel)
            {
            m_connection.closeChannel(iChannel);
            }

		public int applySessionProfileFromServer()
			{
			return applySessionProfileFromServer("","");
			}

		}  // Manager
