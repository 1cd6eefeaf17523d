package com.weldero.mft.sshclient;

import com.weldero.mft.aftsocket.AFTSocket;
import com.weldero.mft.util.IHashProgressListener;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Applet that drives SFTP sessions over one SSHConnection. It also acts as its own StatusListener,
 * so that synchronous pause and resume can take over a session's status events for a while.
 */
public class Manager extends Applet implements java.lang.Runnable, com.weldero.mft.sshclient.StatusListener, IHashProgressListener
{

	/**
	 * Non-null only while pause(int) or resume is running. Those methods set it, read it and clear
	 * it again.
	 */
	private BlockingQueue<com.weldero.mft.sshclient.ClientStatus> statusHandler = null;

	/**
	 * Filled from outside. getLandlordCredentials blocks on take() until a response status arrives
	 * here.
	 */
	BlockingQueue<com.weldero.mft.sshclient.ClientStatus> m_clientCommandNotificationQueue = new LinkedBlockingQueue<com.weldero.mft.sshclient.ClientStatus>();

	private HashMap<Integer, SSHsftp> m_sftpSessions = new HashMap<Integer, SSHsftp>();
	
	private boolean m_bPaused = false;
	private boolean m_bAborted = false;	//indicates that the session has been aborted hence no further action is possible

	FilesToSendList m_FilesToSend = new FilesToSendList();	//contains the index 0-n of each file that remains to be uploaded or downloaded
	SSHConnection m_connection = null;
	/* 
	 * if this variable is true then java, aftsocket and SSHConnection will not be used so the 
	 * entire transfer engine will use HTTP transfers
	 */
	public boolean m_bUsePureHttpProtocol = false;	
	/**
	 * Index of the current entry in m_FilesToSend. Pausing a file that is already finishing flags
	 * the entry at this index plus one.
	 */
	private int m_arrIndex = -1;

	private Boolean m_bTransferInProgress = false;

	//also used as the lock for stop() and performPauseCleanup()
	ConnectionState m_ConnectionState = ConnectionState.MGR_DISCONNECTED;
	
	private int m_iTransferDirection = 0;	//1 = uploading to the server, otherwise downloading from the server



	/**
	 * Locks the same object as performPauseCleanup, so a stop and a pause cleanup never
	 * interleave. The status becomes 4 if the session is unknown and 6 otherwise. It is also set
	 * to 6 when a current file exists, even if no session was found.
	 */
	public ClientStatus stop( int m_lSessionID ) {
		
		ClientStatus status = new ClientStatus();
		
		synchronized ( this.m_ConnectionState ) {
			// Set before anything else, so that every later step sees this session as aborted.
			this.m_bAborted = true; //no further action for this session is possible
			
			SSHsftp sftpSession = this.getSession(m_lSessionID);
		
			if( sftpSession == null ) {
				status.m_iStatus = 4;
				Trace.printf(2, "Manager.stop: Session not found: session id: %d\n", new Object[]{ m_lSessionID });
				System.out.printf( "\n Manager.stop: Session not found: session id: %d\n", m_lSessionID);
			}
			else {
				// Read before stopSession, so the transfer server can still be told which transfer
				// to stop.
				String transferInstanceId = sftpSession.getCurrentTransferInstanceID();
				
				sftpSession.stopSession();

				if( !m_bUsePureHttpProtocol ) {
					if(transferInstanceId != null && !transferInstanceId.isEmpty() ) {
						// stop the UDP Orchestration
						
						prepareTSForCancelOrPause( m_lSessionID, transferInstanceId );
					}
					
					try
					{
						Trace.printf(2, "Manager.stop: closing socket for session id: %d\n", new Object[]{ m_lSessionID });
						doSysOut( "Manager.internalClosing socket for session id: " + Integer.toString(m_lSessionID) );
					
						//closing the socket will force the transfer thread terminate the transfer during next I/O operation
						if( m_connection != null && m_connection.m_transport != null &&  !m_connection.m_transport.m_SocketServer.isClosed()) {
							// Uses closeImmediate for AFTSocket and a plain close otherwise. A
							// close failure is only logged, and the abort status is still
							// returned.
							if( m_connection.m_transport.m_SocketServer instanceof AFTSocket ) {
								((AFTSocket)m_connection.m_transport.m_SocketServer).closeImmediate();
							}
							else {
								m_connection.m_transport.m_SocketServer.close();
							}
						}
					}
					catch (IOException e)
					{			
						Trace.printf(2, "Manager.stop: caught exception closing socket for session id: %d - %s\n", new Object[]{ m_lSessionID, e.getMessage() });
						e.printStackTrace();
					}
				}			
				
				status.m_iStatus = 6;
				status.m_strCurrentOperation = "Abort connection";
				doSysOut( String.format( "Manager.stop: session id: %d\n", m_lSessionID) );
			}

			// Runs even when no session was found, so the current file's running hash is always
			// stopped and the file is always marked Aborted.
			FileToSend fileToSend = this.getCurrentFile();	//get the file being transferred by this session
			String transferOpName = (m_iTransferDirection == 1) ? "Upload" : "Download";
			
			if (fileToSend != null )
			{			
				if (fileToSend.m_HashAlgorithm != null)
				{
					fileToSend.m_HashAlgorithm.stopDoingTheRunningHash();
				}
				
				doSysOut("stop() --- FileStatus=" + fileToSend.fileStatus + " sftpSession=" + sftpSession + " ; diretion=" + transferOpName + " ; fileID=" + fileToSend.m_strFileID);
				SetFileTransferStatus( fileToSend.m_strFileID, "", transferOpName, "Aborted");
				status.m_iStatus = 6;
			}
			
			if( sftpSession != null ) {
				// The partial file is deleted only after the abort status has been sent for the
				// file.
				this.deleteDownloadPartialtargetFile(transferOpName, m_lSessionID, sftpSession.m_strPartialTargetFileName);
			}
		}	//end of synchronization
		return status;
	}
	

	//removes the partial target file of a cancelled download
	private void deleteDownloadPartialtargetFile(final String strDirect, 
			final int id, final String strTargetFile) 
	{
		// Fields and parameters are copied into finals because the anonymous PrivilegedAction
		// below can only capture final locals.
		final String strTargetFile_l = strTargetFile;
		final String strDirect_l = strDirect;
		final int id_l = id;
		final boolean bTransferInProgress_l = this.m_bTransferInProgress;
		final boolean bPaused_l = this.m_bPaused;
		// The same deletion runs either directly or inside doPrivileged, depending on
		// getDoPrivileged.
		if(!this.getDoPrivileged()){
			try {
				if(strDirect_l.equals("Download") 
						&& bTransferInProgress_l==true && bPaused_l==false){
					File file1 = new File(strTargetFile_l);
					if(file1.exists()){
						if(file1.delete()){
							System.out.printf( "\n Manager.stop: session id: %d  Deleted the partial Target File: %s on " +
									"download when user cancels\n", id_l, file1.getName());
						}else{
							doSysOut( String.format( "Manager.stop: session id: %d  Problem to delete the partial Target File: %s on download when user cancels\n", 
								id_l, file1.getName()) );
						}
					}
				}			
			}
			catch (Exception e)
			{			
				Trace.printf(2, "Manager.stop: caught exception on deleting a partial Target File closing socket for session id: %d - %s\n", 
						new Object[]{ id_l, e.getMessage() });			
				e.printStackTrace();
			}
		}else{					
			AccessController.doPrivileged( new PrivilegedAction() {
				public Object run() {
					try {
						if(strDirect_l.equals("Download") 
								&& bTransferInProgress_l==true && bPaused_l==false){
							File file1 = new File(strTargetFile_l);
							if(file1.exists()){
								if(file1.delete()){
									System.out.printf( "\n Manager.stop: session id: %d  Deleted the partial Target File: %s on " +
											"download when user cancels\n", id_l, file1.getName());
								}else{
									doSysOut( String.format( "Manager.stop: session id: %d  " + 
										"Problem to delete the partial Target File: %s on download when user cancels\n", 
										id_l, file1.getName()) );
								}
							}
						}
					}
					catch (Exception e)
					{			
						Trace.printf(2, "Manager.stop: caught exception on deleting a partial Target File closing socket for session id: %d - %s\n", 
								new Object[]{ id_l, e.getMessage() });
						e.printStackTrace();
					}
					return new Boolean( true ); 
				} 
			});

		}
	}
	

	
	/**
	 * Tells the transfer server to pause a transfer. It first stops UDP on the live socket. It
	 * then opens a second, separate connection authenticated with an OTDS token and sends the
	 * pause message there. If the token or the connection cannot be obtained, it only traces and
	 * returns.
	 */
	private void prepareTSForCancelOrPause( int m_lSessionID, String transferInstanceId )
	{
	   	Trace.printf(2, "Manager.prepareTSForCancelOrPause: stopping transfer id = %s, session id: %d\n", new Object[]{ transferInstanceId, m_lSessionID });

	   	// stop the UDP Orchestration
		
		if(m_connection != null && m_connection.m_transport != null )
			if(!m_connection.m_transport.m_SocketServer.isClosed() )
				if( m_connection.m_transport.m_SocketServer instanceof AFTSocket)
					((AFTSocket)m_connection.m_transport.m_SocketServer).stopUDP();
		
		WebRequest webReq = WebRequest(	"getOtdsAuthenticationToken" ,
				this.getHTTPHostname(),
				this.getHTTPPort(),
				this.getProtocol(),
				this.getURLPathName() 
				);
		webReq.clear();
		webReq.send();
		String otdsServiceTicket = webReq.getKeyValue( "//OtdsAuthenticationToken/text()" );

		if( otdsServiceTicket != null && !otdsServiceTicket.isEmpty() ) {

   		   	Trace.printf(2, "Manager.prepareTSForCancelOrPause: Sending paused message to transfer server id = %s, session id: %d\n", new Object[]{ transferInstanceId, m_lSessionID });
			
			// A fresh Manager is used so the pause message does not travel over the socket that
			// the caller is about to close.
			Manager man = new Manager();
			man.setUseJSListener( false );	//no connection status notifications to the JavaScript layer
			man.setUsername( this.getUsername() );
			man.setAFTMode( this.getAFTMode() );
			man.setHostname( this.getHostname() );
			man.setPort( this.getPort() );
			man.setOtdsServiceTicket( otdsServiceTicket );
			man.setStormHybridMode(true);

			// Blocking mode, so connectToServer and startSFTPSession return their results
			// directly.
			man.setBlockingMode( true );
			
			if( man.connectToServer() == 0 ) {
				int sessionID = man.startSFTPSession();
				if( sessionID >= 0 ) {
			   	   	Trace.printf(2, "Manager.prepareTSForCancelOrPause: message connection to transfer server succeeded.  Sending pause message. id = %s, session id: %d\n", new Object[]{ transferInstanceId, m_lSessionID });
			
//request pause
					man.sendSFTPPaused( sessionID, transferInstanceId );
					
					Trace.printf( 2,"Manager.pause: Pause message sent. id = %s, id: %d\n", new Object[]{ transferInstanceId, m_lSessionID });
					
				}
				// Only reached when the connection succeeded. It runs whether or not the session
				// started.
				man.disconnect();	// close the connection now
			}
			else {
//If unable to connect, abort
			   	Trace.printf(2, "Manager.prepareTSForCancelOrPause: message connection to transfer server failed. id = %s, session id: %d\n", new Object[]{ transferInstanceId, m_lSessionID });
			}
			man = null;	// try to free the memory
		}
		else {
//If OTDS failed abort
		   	Trace.printf(2, "Manager.prepareTSForCancelOrPause: Unable to obtain service ticket for paused message connection. id = %s, session id: %d\n", new Object[]{ transferInstanceId, m_lSessionID });
		}
	}

   	/**
   	 * Asynchronous pause returns at once with the request status. Synchronous pause waits for a
   	 * final status.
   	 */
   	public ClientStatus pause( int m_lSessionID, boolean m_bAsynch ) {
   		
   		if( m_bAsynch ) {
   			return pauseAsyncInternal( m_lSessionID );
   		}
   		else {
    	  	return pause( m_lSessionID );	//Synchronous pause
   		}
	}
    
	//Synchronous pause: waits until the transfer reports a final status after the pause request.
	public ClientStatus pause(int m_lSessionID) {
		SSHsftp hsftp = null;


		StatusListener statusListener = null;
		
		ClientStatus clientStatus = null;
		boolean bDone = false;
		hsftp = m_sftpSessions.get(m_lSessionID);
		if (hsftp == null)
			return null;
		statusListener = hsftp.m_StatusListener;
		this.statusHandler = new LinkedBlockingQueue<com.weldero.mft.sshclient.ClientStatus>();
	

		this.registerStatusListener(m_lSessionID, this);
 		clientStatus = pauseAsyncInternal( m_lSessionID );
 		// 7 is the code pauseAsyncInternal returns with "Operation paused", and then nothing is
 		// left to wait for.
 		if( clientStatus.m_iStatus != 7 ) {

 				do{
 					try {
 						clientStatus = this.statusHandler.take();
 						if(clientStatus.getType().equals("statusAvailable"))
 						{
 							// Any of these codes ends the wait. Other statusAvailable codes are
 							// consumed without being forwarded.
 							if (		clientStatus.m_iStatus == 7 	
 									|| 	clientStatus.m_iStatus == 3	
 									|| 	clientStatus.m_iStatus == 10 
 									|| 	clientStatus.m_iStatus == 4
 									|| 	clientStatus.m_iStatus == 8
 									|| 	clientStatus.m_iStatus == 6)
 							{
 								bDone = true;
 							}
 						}
 						else if(statusListener != this)
 						{
 							if (clientStatus.getType().equals("connectionStatusAvailable")){
 								statusListener.connectionStatusAvailable(clientStatus);
 							}
 							else if (clientStatus.getType().equals("fileChooserStatusAvailable")){
 								statusListener.fileChooserStatusAvailable();
 							}
 							else if (clientStatus.getType().equals("webServiceStatusAvailable")){
 								statusListener.webServiceStatusAvailable(clientStatus);
 							}
 						}
 					} catch (InterruptedException e) {
 						// clientStatus still holds the last value received, so the code is
 						// overwritten with 4 and that value is returned.
 						bDone = true;
 						clientStatus.m_iStatus = 4;
 					}
 				}while(!bDone);
 		}

		this.registerStatusListener(m_lSessionID, statusListener);
		this.statusHandler = null;
		return clientStatus;
	}

    /**
     * Returns null for an unknown session. The session is unpaused on the connection before the
     * transfer restarts.
     */
    public ClientStatus resume( int m_lSessionID ) {
    	ClientStatus clientStatus = new ClientStatus();
    	SSHsftp hsftp = null;
    	
		hsftp = m_sftpSessions.get(m_lSessionID);
		if (hsftp == null)
			return null;
		
		if(m_connection != null) {
			m_connection.setPaused(m_lSessionID,false);
		}
		
		StatusListener statusListener = null;
		
		statusListener = hsftp.m_StatusListener;
		this.statusHandler = new LinkedBlockingQueue<com.weldero.mft.sshclient.ClientStatus>();
		this.registerStatusListener(m_lSessionID, this);
		
		boolean bResult = this.startTransfer(m_lSessionID);
		
		if (bResult)
		{
			// Only statuses already queued when startTransfer returns are passed to the original
			// listener. Later ones go to it directly once it is registered again.
			while(this.statusHandler.peek() != null){
				try {
					statusListener.statusAvailable(this.statusHandler.take());
				} catch (InterruptedException e) {
					clientStatus.m_iStatus = 4;
					break;
				}
			}
		}
		else
		{
			clientStatus.m_iStatus = 4;
		}
		this.registerStatusListener(m_lSessionID, statusListener);
		this.statusHandler = null;
		return clientStatus;
	}

	/**
	 * Acts on the file from getCurrentFile, which may belong to a different session than the one
	 * passed in. With no current file it returns a fresh status and neither m_bPaused nor the
	 * connection is touched.
	 */
	private ClientStatus pauseAsyncInternal(int m_lSessionID) {
		ClientStatus status = new ClientStatus();

		SSHsftp sftpSession;
		FileToSend fileToSend = this.getCurrentFile();	//will be NULL if transfer not running currently
		if( fileToSend == null) {
			System.out.println("**** Pause: Current File is null");
			return status;
		}
		else {
			sftpSession = this.getSession( fileToSend.m_lSessionID);
		}

		System.out.println("**** Pause: Pausing Transfer @ index = "+ Integer.toString( this.m_arrIndex ) + "  Current File state = "+ Integer.toString(fileToSend.fileStatus) );
		
			switch( fileToSend.fileStatus ) {
				case 0:
				case 9: {
					//current status is such that it implies that transfer is not in progresss (was either not started or terminated). hence just update filestatus
					fileToSend.fileStatus = 6;
					status.m_iStatus = 7;
					status.m_strMessage = "Operation paused";
					
					//pause the checksum thread
					if( sftpSession != null ) {
						sftpSession.stopRunningHash();
					}
					
					break;
				}
				case 1:
				case 2: {
					//cannot immediately update the filestatus in this case as the thread may be running, so it will update the file status by itself after realizing that it has to stop.
					fileToSend.pauseRequested = true ;
					
					//pause the checksum thread
					if( sftpSession != null ) {
						sftpSession.stopRunningHash();
					}
					
					break;
				}
				case 3:
				case 5:
				case 20: {
					doSysOut("**** Pausing Transfer File already done or about to be done, pause the next one in line");
					//pause the next one in the queue instead
					int indexToUse = 1 + this.m_arrIndex;
					// The bounds check skips the flag when the current file is the last one. For
					// example, with m_arrIndex 2 and a count of 3, index 3 is out of range and
					// nothing is flagged.
					if (indexToUse < this.m_FilesToSend.count() && indexToUse >= 0)
					{
						FileToSend nextFileToSend = this.m_FilesToSend.getAt(indexToUse);
						nextFileToSend.pauseRequested = true ;
					}
					
					break;
				}
				
				case 8: {

					// Flag and hash stop are set together under the file's lock.
					synchronized( fileToSend ) {
						fileToSend.pauseRequested = true;
						if (fileToSend.m_HashAlgorithm != null) {
							fileToSend.m_HashAlgorithm.stopDoingTheRunningHash();
						}
						
					}
					break;
				}

				default:
					break;
				
			} /* switch */

			// Reached for every file status, including codes that changed nothing in the switch.
			this.m_bPaused = true;
			if(m_connection != null) {
			m_connection.setPaused(m_lSessionID,true);
			}
		
		return status;
	}

    /**
     * Finishes a pause after the request. It marks the file Paused, tells the transfer server and
     * closes the socket. In pure HTTP mode it disconnects instead. The file always ends with
     * status 6.
     */
    private void performPauseCleanup() {
		
		synchronized(this.m_ConnectionState){
			
			doSysOut("**** Performing Pause cleanup ");

			FileToSend fileToSend = null;
			fileToSend = this.getCurrentFile();
			if( fileToSend != null ) {	//GetCurrentFile() will return NULL if currentfile is not transferring
	
				doSysOut("**** Performing Pause cleanup: Found file at index  "+ Integer.toString( this.m_arrIndex ) + "  File status = "+ Integer.toString(fileToSend.fileStatus)+ " Session ID = "+ Integer.toString(fileToSend.m_lSessionID) );
				if ( m_iTransferDirection == 1){
					//Send/ Upload operation
					if(fileToSend.fileStatus != 8 && fileToSend.pauseRequested == true)
						SetFileTransferStatus(fileToSend.m_strFileID,"", "Upload", "Paused");
				}				
				else {
					//Get/ Download operation
					SetFileTransferStatus(fileToSend.m_strFileID,"", "Download", "Paused");			
				}
								
				// Set so that a later stop() keeps, rather than deletes, the partial download. A
				// stop deletes only when this is true and m_bPaused is false.
				m_bTransferInProgress = true;
				SSHsftp sftpSession = this.getSession( fileToSend.m_lSessionID );
				if( sftpSession == null ) {
					doSysOut("**** Performing Pause cleanup:  No session or transfers in progress");
	
					fileToSend.fileStatus = 6;			
					Trace.printf(2, "Manager.pause: Session not found: session id: %d\n", new Object[]{ fileToSend.m_lSessionID });
				} 
				else {
					if( !m_bUsePureHttpProtocol ) {
					   	
						String transferInstanceId = sftpSession.getCurrentTransferInstanceID();
					
						if(transferInstanceId != null && !transferInstanceId.isEmpty() ) {
							// stop the UDP Orchestration
							
							prepareTSForCancelOrPause( fileToSend.m_lSessionID, transferInstanceId );
						}
						
						try
						{
							Trace.printf(2, "Manager.pause: closing socket for session id: %d\n", new Object[]{ fileToSend.m_lSessionID });
							doSysOut("**** Performing Pause cleanup: Closing socket for session id: "+ Integer.toString(fileToSend.m_lSessionID) );
							if( this.m_connection != null && m_connection.m_transport != null && !m_connection.m_transport.m_SocketServer.isClosed()) {
								
								if( m_connection.m_transport.m_SocketServer instanceof AFTSocket ) {
									((AFTSocket)m_connection.m_transport.m_SocketServer).closeImmediate();
								}
								else {
									m_connection.m_transport.m_SocketServer.close();
								}
							}					
						}
						catch (IOException e)
						{			
							Trace.printf(2, "Manager.stop: caught exception closing socket for session id: %d - %s\n", new Object[]{ fileToSend.m_lSessionID, e.getMessage() });
							
							doSysOut("@@@ --- MULTIFILE ---  pause() Returning PAUSED status to JavaScript -- caught exception closing socket.");
							
							//even if the socket did not close successfully, the session is treated as paused
							fileToSend.fileStatus = 6;			
						}
						
						doSysOut("**** Performing Pause cleanup: Closed socket for session id: "+ Integer.toString(fileToSend.m_lSessionID) );
					}
					else {
						this.disconnect();
					}
	
					fileToSend.fileStatus = 6;			
				
					Trace.printf(2, "Manager.pause: paused session id: %d\n", new Object[]{ fileToSend.m_lSessionID });
				}
			}
		}
		
    } //performPauseCleanup



	/*===============================================
	 * Changing directory related native commands
	===============================================*/
    public ClientStatus getCurrentWorkingDirectory(int m_lSessionID) throws IOException, IllegalBlockSizeException, BadPaddingException  {

    	// Each directory command queues an SFTPCommand and waits in getResult. The code given to
    	// getResult must equal m_iCommand.
    	SSHsftp hsftp = this.getSession( m_lSessionID );
		
		SFTPCommand newCmd = new SFTPCommand();
		newCmd.m_iCommand = 7; 
		
		hsftp.addCmdToQueue(newCmd);
		
		Trace.printf(2, "Manager.getCurrentWorkingDirectory: session id: %d\n", new Object[]{ m_lSessionID });
		return getResult(7, hsftp);
    }

    public ClientStatus listCurrentWorkingDirectory(int m_lSessionID) throws IOException, IllegalBlockSizeException, BadPaddingException {
		Trace.printf(2, "Manager.listCurrentWorkingDirectory: session id: %d\n", new Object[]{ m_lSessionID });
		return listCurrentWorkingDirectory(m_lSessionID, "");
	}

    public ClientStatus listCurrentWorkingDirectory(int m_lSessionID, String m_strDirectory) throws IOException, IllegalBlockSizeException, BadPaddingException {
    	SSHsftp hsftp = this.getSession( m_lSessionID );
		SFTPCommand newCmd = new SFTPCommand();
		newCmd.m_iCommand = 8;
		newCmd.m_strDirectory = m_strDirectory;
		hsftp.addCmdToQueue(newCmd);
		Trace.printf(2, "Manager.listCurrentWorkingDirectory: dir: %s, session id: %d\n", new Object[]{ m_strDirectory, m_lSessionID });
		return getResult(8, hsftp);
	}


    public ClientStatus makeDirectory( int m_lSessionID, String m_strDirectory ) throws IOException, IllegalBlockSizeException, BadPaddingException {
    	SSHsftp hsftp = this.getSession( m_lSessionID );
		SFTPCommand newCmd = new SFTPCommand();
		newCmd.m_iCommand = 9;
		newCmd.m_strDirectory = m_strDirectory;
		hsftp.addCmdToQueue(newCmd);
		Trace.printf(2, "Manager.makeDirectory: dir: %s, session id: %d\n", new Object[]{ m_strDirectory, m_lSessionID });
		return getResult(9, hsftp);
	}

  	public ClientStatus changeDirectory(int m_lSessionID, String m_strDirectory) throws IOException, IllegalBlockSizeException, BadPaddingException {
  		SSHsftp sftpSession = this.getSession( m_lSessionID );
		SFTPCommand newCmd = new SFTPCommand();
		newCmd.m_iCommand = 10;
		newCmd.m_strDirectory = m_strDirectory;
		sftpSession.addCmdToQueue(newCmd);
		Trace.printf(2, "Manager.changeDirectory: dir: %s, session id: %d\n", new Object[]{ m_strDirectory, m_lSessionID });
		return getResult(10, sftpSession);
	}

  	public ClientStatus removeDirectory(int m_lSessionID, String m_strDirectory) throws IOException, IllegalBlockSizeException, BadPaddingException {
  		SSHsftp sftpSession = this.getSession( m_lSessionID );
		SFTPCommand newCmd = new SFTPCommand();
		newCmd.m_iCommand = 11;
		newCmd.m_strDirectory = m_strDirectory;
		sftpSession.addCmdToQueue(newCmd);
		Trace.printf(2, "Manager.removeDirectory: dir: %s, session id: %d\n", new Object[]{ m_strDirectory, m_lSessionID });
		return getResult(11, sftpSession);
	}

	
  	
  /*=====================================================*/


  	public ClientStatus deleteFile(int m_lSessionID, String m_strFile) throws IOException, IllegalBlockSizeException, BadPaddingException {
  		SSHsftp sftpSession = this.getSession( m_lSessionID );
		SFTPCommand newCmd = new SFTPCommand();
		newCmd.m_iCommand = 12;
		newCmd.m_strFile =  m_strFile;
		sftpSession.addCmdToQueue(newCmd);
		Trace.printf(2, "Manager.deleteFile: file: %s, session id: %d\n", new Object[]{ m_strFile, m_lSessionID });
		return getResult(12, sftpSession);
	}

	/**
	 * @throws BadPaddingException 
	 * @throws IllegalBlockSizeException 
	 */
  	public ClientStatus renameFile(int m_lSessionID, String m_strFile, String m_strNewFile) throws IOException, IllegalBlockSizeException, BadPaddingException {
  		SSHsftp sftpSession = this.getSession( m_lSessionID );
		SFTPCommand newCmd = new SFTPCommand();
		newCmd.m_iCommand = 13;
		newCmd.m_strFile =  m_strFile;
		newCmd.m_strNewFile = m_strNewFile;
		sftpSession.addCmdToQueue(newCmd);
		Trace.printf(2, "renameFile: file: Src: %s, Tar: %s session id: %d\n", new Object[]{ m_strFile, m_strNewFile, m_lSessionID });
		return getResult(13, sftpSession);
	}


  	/*
  	 * This method will handle remote landlord credential request.
  	 */
  	/* methods to be called only  
  	 * to retrieve credentials 
  	 * */
  	 
    public ClientStatus getLandlordCredentials(String strHostname,
			int i_portAFTServerPort, String Certificatefullfilename,
			String strPassphrase, String strTicket) {
		
    	this.setAFTMode( true );
		this.setLandLord( true );
		this.setDoPrivileged( false );
		
		this.setHostname( strHostname );
		this.setPort(i_portAFTServerPort);
			
		this.setCertificateFileName( Certificatefullfilename );
		this.setCertificatePassPhrase( strPassphrase );
		
		return getLandlordCredentials( strTicket );
	}
  	
  	/**
  	 * The modes are set again so this overload also works when it is called directly. -9999 marks
  	 * an exception or a missing response packet. A failed connect returns the connect status
  	 * instead.
  	 */
  	public ClientStatus getLandlordCredentials(String strTicket){
    	// RESOURCEID, RESOURCE KEY, OTDSADMINID, OTDSSERVICETICKET
		ClientStatus status = new ClientStatus();
  		try {
	     	this.setAFTMode( true );
			this.setLandLord( true );
			this.setDoPrivileged( false );
			int connectStatus = this.connectToServer();
  			
			if( connectStatus == 0 /* CLIENT_RESULT_OK */ ) {
				m_connection.sendLandlordCredentialReqPacket( strTicket );
				Trace.printf(2, "getLandLordCredentials: sent\n", new Object[0]);
				try {
					// Blocks with no timeout until a response is queued.
					status = m_clientCommandNotificationQueue.take();
					Trace.printf(2, "getLandLordCredentials: status: %d\n", new Object[]{ status.m_iStatus });
					status.m_PacketData.flip();

				}
				catch( Exception e ) {
					e.printStackTrace();
					status.m_strExceptionMessage = e.getMessage();
					status.m_iStatus = -9999;
				}
				
			} else {
				doSysOut( String.format( "***: failed to connect: %d \r\n", connectStatus ) );
				status.m_strExceptionMessage = "failed to connect";
				status.m_iStatus = connectStatus;
				
			}

		} 
  		catch (Exception e) {
  			doSysOut(String.format("***: Exception: %s\r\n***",e.toString()));
			Trace.printException(e);
			e.printStackTrace();
			status = new ClientStatus();
			status.m_strExceptionMessage = e.getMessage();
			status.m_iStatus = -9999;
		}
		 
		// The four strings are read in packet order: resource ID, resource key, OTDS admin ID,
		// ticket. Changing the order mixes up the fields.
		if( status != null && status.m_PacketData != null ) {
			status.m_strResourceID = new String( status.m_PacketData.get_string() );
			status.m_strResourceKey = new String( status.m_PacketData.get_string() );
			status.m_strOtdsAdminID = new String( status.m_PacketData.get_string() );
			status.m_strTicket = new String( status.m_PacketData.get_string() );		
		}
		else
		{
			if( status.m_strExceptionMessage == null ) {
				status.m_strExceptionMessage = "";
			}
			// Replaces any earlier message and keeps the original status code in the text before
			// the status is set to -9999.
			status.m_strExceptionMessage = "original status: " + status.m_iStatus + " returned data: credential/packet/status: " + ( status == null ) + " " +  ( status.m_PacketData == null );
			status.m_iStatus = -9999;
		}
		return status;
  	}
	
}
