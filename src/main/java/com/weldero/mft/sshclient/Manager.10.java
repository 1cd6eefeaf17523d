package com.weldero.mft.sshclient;
import com.weldero.mft.util.IHashProgressListener;

import java.applet.Applet;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import netscape.javascript.JSObject;

public class Manager extends Applet implements Runnable, StatusListener,IHashProgressListener {


	private BlockingQueue<Integer> m_statusQueue = new LinkedBlockingQueue<Integer>();
	private BlockingQueue< ClientStatus > statusHandler = null;
	private HashMap<Integer, SSHsftp> m_sftpSessions = new  HashMap<Integer, SSHsftp>();
	private boolean m_bPaused = false;
	private boolean m_bAborted = false;
	FilesToSendList m_FilesToSend = new FilesToSendList();
	ClientStatus storedClientStatus = null;
	SSHConnection m_connection = null;
	boolean m_bDoPrivileged = true;
	boolean m_bUseJSListener = false;
	public String m_strUserID = "";
	public String m_strHostname = "";
	public String m_strURLPathName = "";
	public boolean m_bUsePureHttpProtocol = false;
	boolean m_bConnected = false;
	int m_iAppletSessionID = -1;
	int m_iConnectionStatus = -1;
    Timing t = new Timing( "manager");
	private boolean m_bIssuedDisconnectMsg = false;
    private WebRequest m_WebRequest = null;
    private int m_arrIndex = -1;
    private Boolean m_bTransferInProgress = false;
    private boolean bSessionStopPosted = false;
    private LocalFileChooser m_LocalFileChooser = null;
    
    public enum ConnectionState
    {
    	MGR_DISCONNECTED,
    	MGR_DISCONNECTING,
    	MGR_CONNECTING,
    	MGR_CONNECTED,
    	MGR_SFTP_SESSION
    };

    ConnectionState m_ConnectionState = ConnectionState.MGR_DISCONNECTED;
    
    private Object m_connectionStateMutex = new Object(); 
    private int m_iTransferDirection = 0;  // 0 means download, 1 means upload

    private Object m_reflectionObject;
    
	public boolean isConnected()
	{
		// In pure HTTP mode there is no SSH connection, so this always reports connected.
		if( m_bUsePureHttpProtocol )
		{
			return true;
		}

		if( m_connection == null )
			return false;

		return m_connection.isConnected();
	}

	public boolean isAuthenticated()
	{
		if( m_connection == null )
			return false;
		
		return m_connection.isAuthenticated();
	}

	public boolean disconnect() 
	{
		m_bUsePureHttpProtocol = false;
		Trace.printf ( 2 , "Manager.disconnect:  called by external API: entering\n" );
		disconnectInternal();
		Trace.printf ( 2 , "Manager.disconnect:  called by external API: exiting\n" );

		if (m_WebRequest != null)
		{
			m_WebRequest.wrTiming.reportTiming();
		}
        t.reportTiming();
		// True once any session has been stopped by disconnectInternal; nothing shown sets it back
		// to false.
		return bSessionStopPosted;
	}

	protected void disconnectInternal() 
	{
		synchronized (m_connectionStateMutex)
		{
			// A second call while disconnecting or already disconnected returns here. The
			// "disconnected" line is printed at most once, guarded by m_bIssuedDisconnectMsg.
			if ((m_ConnectionState == ConnectionState.MGR_DISCONNECTED ) || (m_ConnectionState == ConnectionState.MGR_DISCONNECTING ))
			{
				if( m_ConnectionState == ConnectionState.MGR_DISCONNECTING )
				{
					if( ! m_bIssuedDisconnectMsg )
					{
						m_bIssuedDisconnectMsg = true;
						if( Trace.shouldTrace( 1 ) )
						{
							System.out.printf( "Manager.disconnectInternal: already disconnected\n" );
						}
						else
						{
							System.out.printf( "disconnected\n" );
						}
					}
					Trace.printf ( 1 , "Manager.disconnectInternal: exiting, disconnect already in progress\n" );
				}
				else
				{
					if( ! m_bIssuedDisconnectMsg )
					{
						m_bIssuedDisconnectMsg = true;
						System.out.printf( "disconnected\n" );
					}
					Trace.printf ( 1 , "Manager.disconnectInternal: disconnected\n" );
				}
				System.out.printf( "Disconnect Exit with state = %s\n" , m_ConnectionState.toString() );
				return;
			}

			// The state is set under the mutex, but the teardown below runs outside it, so status
			// callbacks are not blocked while sessions stop.
			m_ConnectionState = ConnectionState.MGR_DISCONNECTING;
			Trace.printf ( 1 , "Manager.disconnectInternal: Connection state: disconnecting\n" );
		}

		if ( m_connection != null )
		{
			m_connection.disconnect();
		}
		
		try
		{
			// Close all available sessions
			for (Iterator iterator = m_sftpSessions.entrySet().iterator(); iterator.hasNext();)
			{
			    Trace.printf ( 2 , "Manager.disconnectInternal: found session will exit session\n" );
			  
				Map.Entry<Integer, SSHsftp> entry = (Map.Entry<Integer, SSHsftp>) iterator.next();
		    	SSHsftp hSession  = (SSHsftp) entry.getValue();
		        if ( hSession != null )
					{
		          Trace.printf ( 2 , "Manager.disconnectInternal: stopping current operation for session %d\n", hSession.m_iSessionID );
								
		          // Each session is stopped first and then sent command 6 (exit) on its queue; the
		          // exit is only queued here, not waited for.
		          hSession.stopSession();
						bSessionStopPosted = true; 
		          Trace.printf ( 2 , "Manager.disconnectInternal: exiting session %d\n", hSession.m_iSessionID );
		          
		          SFTPCommand command = new SFTPCommand();
		          command.m_iCommand = 6;  // exit command
		          hSession.addCmdToQueue( command );

				  Trace.printf ( 2 , "Manager.disconnectInternal: exited session %d\n", hSession.m_iSessionID );
					}
			}
		}
		catch(Exception e)
		{
			Trace.printException(e,  "*** Error: Manager.disconnectInternal: ");
			e.printStackTrace(Trace.out());
		}
		finally
		{
			// Runs even if a session throws, so the connection fields are always reset.
			m_bConnected = false;
			m_iConnectionStatus = -1;
			m_connection = null;
		}

		Trace.printf ( 2 , "Manager.disconnectInternal: exiting\n" );
	
		return;
	}


	public void addStatusToQueue(int i) 
	{
		if( m_statusQueue != null )
		{
			m_statusQueue.add(i);
		}

	}

	public boolean DataAvailable( int iCount ) 
	{
        // Needs an open connection: m_connection is null before connecting and after
        // disconnectInternal.
        return m_connection.DataAvailable(iCount);
	}

	public byte[] receiveData(int i) {
		return m_connection.receiveData(i);
	}
	

	public int sendData(int len, byte[] b) throws IllegalBlockSizeException,
			BadPaddingException, IOException 
	{
		return m_connection.sendData(len, b);
	}


	public void setSendBufferSize( int iSize )
	{
		// Writes a static field, so the size applies to every Manager and connection in this JVM.
		SSHConstants.m_iSendBufferSize = iSize;
	}

	public void setRecvBufferSize( int iSize )
	{
		SSHConstants.m_iRecvBufferSize = iSize;
	}

	@Override
    public void init() 
    {

		doSysOut("\n Manager.init: Applet initialized start\n");

    	if(System.getProperty("os.name").startsWith("Windows")) 
        {
           try 
           {
        	  UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
           }
           catch (Exception e) 
           {
        	   doSysOut( e.getMessage() );
        	   SwingUtilities.updateComponentTreeUI(this);
           }
            

        }
    	setDoPrivileged(true);
    	setBlockingMode( false );
    	setPrintToCommandLine(true);

        try {
			
        	doSysOut("\n Manager.init: calling js appletInit()\n");

			// Tells the page the applet is ready and passes the Java version. A failure is only
			// printed, and init goes on.
			JSObject.getWindow(this).eval("appletInit('"+System.getProperty("java.version")+"');");
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
        
		doSysOut("\n Manager.init: Applet initialized end\n");

    }

	@Override
    public void start() 
	{
		Trace.printf( 1 , "\n Manager.start: Applet started\n" );
		doSysOut("\n Manager.start: Applet started\n");
		System.gc();
    }
    
	@Override
    public void stop() 
	{
		Trace.printf( 1 , "\n Manager.stop: Applet stopping\n" );

		// Only drops the map references; no exit commands are queued to the sessions.
		m_sftpSessions.clear();
		m_WebRequest = null;
		m_LocalFileChooser = null;
		TerminateMessageRouter();
	    Trace.close();
		visit(Thread.currentThread().getThreadGroup(),0);
		doSysOut("\n Manager.stop: Applet stopped\n");
    }

	@Override
	public void destroy()
	{
		doSysOut("\n Manager.destroy: Applet destoryed\n");
	}
    
	private void visit(ThreadGroup group, int level) 
	{
	
		 doSysOut( String.format("****   Thread Group Name = %s\n", group.getName() )  );

		 // activeCount is only an estimate, so the array is made twice as large. Threads beyond
		 // its length would be dropped, and subgroups are not listed (false).
		 Thread[] threads = new Thread[2*group.activeCount()];
		 int numThreads = group.enumerate(threads, false);
		 Thread thread;
		 for (int i=0;i<numThreads;i++) 
		 {
			thread = threads[i];
			doSysOut( String.format( "****      Thread %d, Thread Name = %s\n" , i, thread.getName() ) );
	     }
	   
	}

	@Override
	public void connectionStatusAvailable(ClientStatus status) 
	{
		// Serialized on m_connectionStateMutex, while fileChooserStatusAvailable and
		// webServiceStatusAvailable lock the Manager itself, so these do not exclude each other.
		synchronized(m_connectionStateMutex)
		{
			try 
			{
				propagateStatus("connectionStatusAvailable", new ClientStatus[]{ status });
			} 
			catch (Exception e) {

					Trace.printException(e);
			}
		}
	}
	
	@Override
	public void progressStatusAvailable(ClientStatus status) 
	{
		try 
		{
			ClientStatus status1 = status;
			// Replaces '/' with the local file separator in the caller's object, which is the same
			// reference, not a copy.
			status1.m_strDestinationFileName = status1.m_strDestinationFileName.replace("/", System.getProperty("file.separator"));

			propagateStatus("progressStatusAvailable", new ClientStatus[]{ status1 });
		} 
		catch (Exception e) 
		{			
			Trace.printException(e);
		}
	}

	@Override
	public synchronized void fileChooserStatusAvailable()
	{
		try 
		{
			System.out.println("Manager: fileChooserStatusAvailable propagating status");
			propagateStatus("fileChooserStatusAvailable", null);
		} catch (Exception e) {

				Trace.printException(e);
		}
	}

	@Override
	public synchronized void webServiceStatusAvailable(ClientStatus status) 
	{
		try 
		{
			propagateStatus("webServiceStatusAvailable", new ClientStatus[]{ status });
		} 
		catch (Exception e) 
		{			
			Trace.printException(e);
		}
	}
	public void propagateStatus( String strHandler , ClientStatus[] stats ) 
    {
		// A set status queue takes precedence over the JavaScript and reflection routes. The type
		// is stamped on the status so the consumer can tell which handler it was meant for.
		if( statusHandler != null )
		{
		    if((stats != null) && (stats[0] != null)) 
		    {
		        stats[0].setType(strHandler);
		    }
			statusHandler.add( stats == null ? null : stats[0]  );

		}
		else if( m_bDoPrivileged && m_bUseJSListener )
		{
		        try
		        {			
		        	if( m_reflectionObject != null )
		        	{
		        		// Calls a public method named after the handler that takes one
		        		// ClientStatus. Any failure is caught below and only printed.
		        		m_reflectionObject
		        			.getClass()
		        			.getMethod( strHandler, ClientStatus.class )
		        			.invoke(m_reflectionObject, stats[0]);		        			
		        	}
		        	else
		        	{
		        		JSObject jso = JSObject.getWindow(this);
				        if( jso != null )
				        {
				        	doSysOut("Manager propagateStatus() Passing status (" + ( ( stats == null ) ? "NULL" : ( stats[0] == null ) ? "NULL" : Integer.toString( stats[0].m_iStatus ) ) + ") to Javascript handler (" + strHandler + ")." );
				        	
				        	// The JavaScript handler gets the whole array, not the single status.
				        	jso.call(strHandler, stats);
				        }		        		
		        	}
		        }
		        catch( Exception e )
		        {
		        	doSysOut("Manager propagateStatus: No JS listener ");
		        	e.printStackTrace();
		        }
		}
    }

	@Override
    public void statusAvailable(ClientStatus status) 
	{

		FileToSend currentFile = getCurrentFile();
		doSysOut( "Manager.StatusAvailable() Entry. Operation = " 
					+ Integer.toString(status.m_iCurrentOperation) 
					+ ", Status " + Integer.toString(status.m_iStatus) 
					+ ", Minor Status " + Integer.toString(status.m_iMinorStatus) 
					+ ( currentFile == null ? "" : (
									", FileStatus =" + Integer.toString( currentFile.fileStatus ) +
									", FilePaused = " + Boolean.toString( currentFile.pauseRequested ))			
					 )
					+ ", Paused = " + ( m_bPaused ? "true" : "false" ) 
					+ ", Aborted = " + ( m_bAborted ? "true" : "false" )
					+ ", destfileName = " + status.m_strDestinationFileName 
					+ ", srcfileName = " + status.m_strSourceFileName
					+ ", DoPriviliged = " +  ( m_bDoPrivileged    ? "true" : "false" )
					+ ", TransferInProgress = " + ( m_bTransferInProgress    ? "true" : "false" )
					+ ", TransferDirection = " + ( m_iTransferDirection == 1   ? "Upload" : "Download" )
					+ ", BytesTransferred = " + Long.toString( status.m_lBytesTransferred )
					+ ", PerCentComplete = " + Integer.toString( status.m_iPerCentComplete ) 
					+", Files To Send = " + Integer.toString(m_FilesToSend.count())
		   );

		String strChecksumStatus = "Completed";
		
		synchronized(m_connectionStateMutex)
		{
			try 
			{
			        ClientStatus[] stats = new ClientStatus[]{ status };

					// Status 12 is always handled here; 4, 6 and 8 only while a transfer is
					// running, so late failure reports after a pause or stop fall through to the
					// generic dispatch at the end.
					if (status.m_iStatus == 12 ||
							(m_bTransferInProgress && (status.m_iStatus == 4 || status.m_iStatus == 6 || status.m_iStatus == 8) ) )
					{
						FileToSend file = getCurrentFile();
						
						if (status.m_iStatus == 12)  // integrity checksum mismatch
						{
							strChecksumStatus = "ChecksumMismatch";
							if (file.m_iIntegrityRetries > 0)
							{
								//	Retries remain for this file, so reset its status before trying again
								file.fileStatus = 0;
								
								// Countdown before a checksum retry: three progress messages one
								// second apart, all sent while holding m_connectionStateMutex, so
								// other status callbacks wait about three seconds.
								int retries = 3;
								while (retries > 0)
								{
									ClientStatus updateStatus = status.clone();
									updateStatus.setType( "progressStatusAvailable" );
									updateStatus.m_iStatus = 2;
									updateStatus.m_iMinorStatus = 4;
									// Attempt number counts up as retries are used. With a total
									// of 3 and 3 left this reports attempt 1; with 1 left, attempt
									// 3.
									updateStatus.m_iIntegrityRetries = getIntegrityRetriesTotal() - file.m_iIntegrityRetries + 1;
									updateStatus.m_iIntegrityRetriesLimit = getIntegrityRetriesTotal();
									updateStatus.m_iIntegrityRetriesCountdown = retries;
									propagateStatus("progressStatusAvailable", new ClientStatus[] { updateStatus });

									try
									{
										Thread.sleep(1000);
										retries--;
									}
									catch (InterruptedException e)
									{
										// An interrupt only cuts the countdown short; the retry
										// below still runs.
										break;
									}
								}
								file.m_iIntegrityRetries--;
								//	Reschedule it for another try!
								startTransferInternal(file);
								return;
							}
							
							// No retries left: the mismatch is rewritten as a failure (status 4,
							// minor -2, empty type) so the failure handling below treats it like
							// any other failed file.
							file.fileStatus = 2;
							status.m_iStatus = 4;
							status.setType( "" );
							status.m_iMinorStatus = -2;
						}

						// A failed upload goes back to status 0, so it can be sent again; a failed
						// download is marked 6 and reported to the web service as "Failed". A
						// pause or abort leaves the status as it is.
						if (m_iTransferDirection == 1)
						{
							if (file.fileStatus == 2 && m_bPaused == false && m_bAborted == false)
								file.fileStatus = 0;
						}
						else
						{
							if (file.fileStatus == 2 && m_bPaused == false && m_bAborted == false)
							{
									file.fileStatus = 6;
									
									SetFileTransferStatus (file.m_strFileID, "", "Download", "Failed");
							}
						}
						
						// Status 6 drops the session from the map; disconnectInternal then no
						// longer sends it an exit command.
						if (status.m_iStatus == 6)
						{
							int miSessionID = status.m_iSessionID;
							SSHsftp miSession = m_sftpSessions.get(miSessionID);
							if( miSession != null )
							{
								m_sftpSessions.remove(miSessionID);
							}
						}

						if( m_bPaused )
						{
								m_bTransferInProgress = false;
								doSysOut( "Manager.statusAvailable()  Processing Status after Pause. Setting Transfer In Progress = false" );
								// While paused, the failure is reported to listeners as status 7
								// and no further files are started.
								status.m_iStatus = 7;

								propagateStatus( "statusAvailable" , stats );
								return;
						}
					}

					if( m_FilesToSend.count() > 0 )
					{
						// A pause requested on the running file moves to the next file in the
						// list, and the running file is set to status 3. If there is no current
						// file, nothing changes.
						if( status.m_iStatus == 11 )
						{
							// A pause requested on the transferring file is carried over to the next file in the list

							FileToSend currentFile1 = getCurrentFile();

							if( currentFile1 != null && currentFile1.fileStatus == 2 )  // this is the file that is currently transfering
							{
								if( currentFile1.pauseRequested )
								{
									int iNextIndex = m_arrIndex + 1;
									if( iNextIndex < m_FilesToSend.count() && iNextIndex >= 0 ) // the next file in the list
									{
										 currentFile1 = m_FilesToSend.getAt( iNextIndex );

										 currentFile1.pauseRequested = true;
									}
								}
								currentFile1.fileStatus = 3;
							}
							return;
						}

						if( status.m_iStatus == 3 )
						{

							// m_arrIndex is checked against both ends because it starts at -1.
							if( m_arrIndex < m_FilesToSend.count() && m_arrIndex >= 0 ) // the completed file
							{
								FileToSend completeFile = m_FilesToSend.getAt( m_arrIndex );
								if( completeFile != null )
								{
									completeFile.m_bTransfered = true;									
									if( completeFile.pauseRequested )
									{
										int iNextIndex = m_arrIndex + 1;
										if( iNextIndex < m_FilesToSend.count() && iNextIndex >= 0 )  // the next file in the list
										{
											 completeFile = m_FilesToSend.getAt( iNextIndex );

											 completeFile.pauseRequested = true;
										}
									}
								}
							}

							if( m_iTransferDirection == 0 )  // Download
							{
								
								String strFileID = "";
								String strTemp = status.m_strSourceFileName;
								// The file ID is the part after the last '/': "dir/a.txt" gives
								// "a.txt", and a name without '/' is used whole.
								Integer iIndex = strTemp.lastIndexOf("/");

								if( iIndex == -1 )
								{
									strFileID = strTemp;
								}
								else
								{
									strFileID = strTemp.substring(iIndex + 1 );
								}

								doSysOut( "Manager.statusAvailable() transferCompleted for     " + status.m_strDestinationFileName );
								doSysOut( "Manager.statusAvailable() transferCompleted FileID  " + strFileID );
								doSysOut( "Manager.statusAvailable() transferCompleted Message " + status.m_strMessage );
								doSysOut( "Manager.statusAvailable() Already downloaded: " + m_FilesToSend.getTotalTransferredBytes() );
								doSysOut( "Manager.statusAvailable() transferCompleted current operation("
									    + Integer.toString(status.m_iCurrentOperation) 
										+ ")" + status.m_strCurrentOperation);
							}
							else if( m_iTransferDirection == 1 ) // Upload 
							{
								doSysOut( "Manager.statusAvailable() transferCompleted for     " + status.m_strSourceFileName );
								doSysOut( "Manager.statusAvailable() transferCompleted FileID  " + status.m_strDestinationFileName );
								doSysOut( "Manager.statusAvailable() transferCompleted Message " + status.m_strMessage );
								doSysOut( "Manager.statusAvailable() Already uploaded: " + m_FilesToSend.getTotalTransferredBytes() );
								doSysOut( "Manager.statusAvailable() transferCompleted current operation("
									    + Integer.toString(status.m_iCurrentOperation) 
										+ ")" + status.m_strCurrentOperation);
							}
							
							// now to the next file for that is not the current file
							// and then start either the upload or download process for it

							boolean bSetWebServiceSetFtansferStatusError = false;

							FileToSend currentFile1 = getCurrentFile();
							currentFile1.fileStatus = 4;
							
							if( m_iTransferDirection == 0 )
							{
								// Minor status 15 or 14 skips the web service report but still
								// counts as success, because the && stops before
								// SetFileTransferStatus is called.
								if (status.m_iMinorStatus != 15 && status.m_iMinorStatus != 14
										&& !SetFileTransferStatus( currentFile1.m_strFileID, "", "Download" , strChecksumStatus ))
								{
									bSetWebServiceSetFtansferStatusError = true;
								}
								else
								{
									currentFile1.fileStatus = 20;
								}
							}
							else if( m_iTransferDirection == 1 )
							{
								if (SetFileTransferStatus( currentFile1.m_strFileID, "", "Upload", strChecksumStatus, currentFile1.m_strChecksum, currentFile1.m_sisStatus ))
								{
									currentFile1.fileStatus = 20;
								}
								else
								{
									bSetWebServiceSetFtansferStatusError = true;
								}
							}
							
							// The index moves on only when the report succeeded and the web
							// request has no pending error. Otherwise the status is kept in
							// storedClientStatus, the index stays on this file, and a web service
							// error is sent instead of the completion.
							if( bSetWebServiceSetFtansferStatusError == false && m_WebRequest.strLastError.isEmpty() )
							{
								m_arrIndex++;
							}
							else
							{
								storedClientStatus = status.clone();
								ClientStatus WebServiceerrorStatus = new ClientStatus();
								ClientStatus[] Webstats = new ClientStatus[]{ WebServiceerrorStatus };

								WebServiceerrorStatus.m_iStatus = 4;
								WebServiceerrorStatus.m_strCurrentOperation = "SetFileTransferStatus \"" + ( m_iTransferDirection == 1 ? "Upload" : "Download" )  + "\" \"Completed\"";
								WebServiceerrorStatus.m_iMinorStatus = 1;
								WebServiceerrorStatus.m_strMessage = "webServiceRequestFailed";

								propagateStatus("webServiceStatusAvailable" , Webstats );
								return;
							}

							ClientStatus cpy = status;

							// This changes the caller's status object in place, not a copy.
							cpy.m_strDestinationFileName = cpy.m_strDestinationFileName.replace("/", System.getProperty("file.separator"));

							propagateStatus( "statusAvailable" , new ClientStatus[]{ cpy } );

							currentFile1 = getNextFile();

							if( currentFile1 == null ) // have cycled through the list of files
							{
								ClientStatus cplt = status.clone();

								cplt.m_iStatus = 20;
								cplt.m_iPerCentComplete = 100;

					             if( m_FilesToSend.count() > 1 )
					             {
					            	 cplt.m_lElapsedTimeMS = m_FilesToSend.getTotalTransferredTime();  // use total
					            	 cplt.m_lBytesTransferred = m_FilesToSend.getTotalTransferredBytes();
					            	 cplt.m_lResumedsBytesTransferred = m_FilesToSend.getTotalTransferredBytes();   // use total 
					            	 // Rate in binary megabits per second: 10,485,760 bytes in
					            	 // 8000 ms gives 83,886,080 bits / 1,048,576 = 80 Mbit over 8
					            	 // s = 10. An elapsed time of 0 gives Infinity or NaN (double
					            	 // division), not an exception.
					            	 cplt.m_dTransferRate = ( cplt.m_lBytesTransferred * 8.0 ) / 1024D / 1024D / ( cplt.m_lElapsedTimeMS / 1000D );
					             }
					             else
					             {
					               // For a single file, the status's own resumed byte count and
					               // elapsed time are used, not the list totals.
					               cplt.m_dTransferRate = ( cplt.m_lResumedsBytesTransferred * 8.0 ) / 1024D / 1024D / ( cplt.m_lElapsedTimeMS /1000D );
					             }
								m_FilesToSend.clear();
								cplt.m_strMessage = String.format( " All Files were transfered ");
								// Reentrant call: the list is already cleared, so the status 20
								// skips the per-file logic and only reaches the final dispatch.
								// This works because synchronized on the same mutex lets the
								// owning thread enter again.
								statusAvailable( cplt );
								m_bPaused = false;
								return;
							}  // that was the last of the files in the send list, and we should indicate overall completion
							else
							{
								// A next file with a pending pause, or one already marked 6, is
								// not started. The pause ends here and is reported as status 7.
								if( ! currentFile1.pauseRequested && currentFile1.fileStatus != 6 )
								{

									if( m_iTransferDirection == 1 )
									{
										//------Start Upload------//										
										status.m_iPerCentComplete = 0;
										uploadNextFile( currentFile1 );
										return;
									}
									else if( m_iTransferDirection == 0 )
									{
										//-----Start Download-----//
										status.m_iPerCentComplete = 0;
										downloadNextFile( currentFile1 );
									}
									return;
								}
								else
								{
									currentFile1.fileStatus = 6;

									performPauseCleanup();

			    				    status.m_iStatus = 7;

			    				    propagateStatus( "statusAvailable" , stats );
			    				    currentFile1.pauseRequested = false;
									return;
								}
							}
						}
						else if( status.m_iStatus == 7 )
						{
							FileToSend currentFile1 = getCurrentFile();

							if(currentFile1 != null &&  currentFile1.pauseRequested )
							{
								performPauseCleanup();
							}
		    				status.m_iStatus = 7;

		    				propagateStatus( "statusAvailable" , stats );
							return;
						}
					}

					// Anything not handled above is passed on under the type it carries, which
					// defaults to "statusAvailable".
					if( stats[0].getType().equals( "progressStatusAvailable" ) )
					{
						propagateStatus("progressStatusAvailable", stats);
					}
					else
					{
						propagateStatus("statusAvailable", stats);
					}
			} 
			catch (Exception e) {

					Trace.printException(e);
			}	
		}
    }
	
	public int getAppletSessionID() {	
		return m_iAppletSessionID;
	}
	/**
	 * @param strHostname the m_strHostname to set
	 */
	public void setHostname(String strHostname)
	{
		Trace.println( 2 , "Manager setHostname to " + strHostname  );
		this.m_strHostname = strHostname;
	}
	/**
	 * @return strHostname the m_strHostname to get
	 */
	public String getHostname() 
	{
		return m_strHostname;
	}
	/**
	 * @param strUrlPathname  the m_strURLPathName to set
	 */
	public void setURLPathName(String strUrlPathname) 
	{
		this.m_strURLPathName = strUrlPathname;
	}
	/**
	 * @return strUrlPathname the m_strURLPathName to get
	 */
	public String getURLPathName() 
	{
		return this.m_strURLPathName;
	}

	/**
	 * @param strUserID the m_strUserID to set
	 */
	public void setUserID(String strUserID) 
	{
		Trace.println( 2 , "Manager setUserID to " + strUserID  );
		this.m_strUserID = strUserID;
	}
	/**
	 * @return strUserID the m_strUserID to get
	 */
	public String getUserID() 
	{
		return this.m_strUserID;
	}
	
}
