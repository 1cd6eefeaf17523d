package com.weldero.mft.sshclient;
import com.weldero.mft.util.IHashProgressListener;
import com.weldero.mft.util.Utility;

import java.applet.Applet;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class Manager extends Applet implements Runnable, StatusListener, IHashProgressListener {
	private static String SHA_256 =  "SHA-256";
     private int m_nLastError = 0;
     private static String HEADER_X_ERROR_NUMBER = "X-Error-Number";
     

    FilesToSendList m_FilesToSend = new FilesToSendList();
    int m_lSessionID = -1;
    public String m_strBasePathIncludingContext = "";
    public String m_strHttpTransferUrl;
    public boolean m_bUsePureHttpProtocol = false;
    private WebRequest m_WebRequest = null;
    private Boolean m_bTransferInProgress = false;

    /**
     * Posts a JSON status record for one file to the REST endpoint "api/fileTransferStatus" under
     * the base path. Returns true on HTTP 200 or when the server reports the file as already
     * uploaded. Any exception clears m_bTransferInProgress and returns false.
     */
    private boolean internalSetFileTransferStatusUsingREST(String m_strFileID, String m_strIPAddressUserID, String strActivity, String strStatus, String m_strClientPath, String m_strSISHash, SISStatus sisStatus, String strReceiverID, String strSenderID) {

		long lWebServiceT1;
		long lWebServiceT2;
		boolean bSuccess = false;
		// Reset on every call so the flag reflects only this request's reply.
		m_bSFTSFileAlreadyUploaded = false;

		lWebServiceT1 = System.currentTimeMillis();
		BufferedReader reader = null;
		OutputStream os = null;
		
		// Let the GUI update their bars with some message
		ClientStatus clientStatus = new ClientStatus();
		clientStatus.m_iStatus = 9;
		if(strStatus == "Started") {
			clientStatus.m_strMessage = "Putting transfer status marker.";
		}
		else {
			clientStatus.m_strMessage  = "Finalizing transfer with server.";
		}
		statusAvailable(clientStatus);

		HttpURLConnection urlConnection = null;
		try {
			String strBasePath = m_strBasePathIncludingContext;
			if (!strBasePath.endsWith("/")) {
				strBasePath += "/";
			}
			String url = strBasePath + "api/fileTransferStatus";
			
			String sessionID = getUserTokenFromUserTokenContainer();
			doSysOut(MessageFormat.format("request to {0}", new Object[] {url}));
			urlConnection = (HttpURLConnection)new URL(url).openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
			// The token header is sent only when a token is present.
			if (!sessionID.isEmpty()) {
				urlConnection.setRequestProperty("X-UserToken", sessionID);
			}
			
			//Build Json body
			String strContent = "{" + 
					(m_strIPAddressUserID == null ? "" : "\"UserID\" : \"" + m_strIPAddressUserID + "\",") + 
					"\"ID\" : \"" + m_strFileID + "\"," + 
					"\"Activity\" : \"" + strActivity + "\", " + 
					"\"Status\" : \"" + strStatus + "\", " +					
					(strSenderID == null ? "" : "\"SenderID\" : \"" + strSenderID + "\"");					
						
			if (!Utility.StringIsNullOrEmpty(strReceiverID)) {
				strContent += ", \"ServerID\" : \"" + strReceiverID + "\"";
            } 
				
			if (m_bUsePureHttpProtocol) {
				strContent += ", \"ServerID\" : \"default\"";
            } 
			else {
				strContent += (strReceiverID == null ? "" : ", \"ServerID\" : \"" + strReceiverID + "\"");
            }
				
			if (m_strClientPath != null && m_strClientPath.isEmpty() == false) {
				strContent += ", \"ClientPath\" : \"" + m_strClientPath + "\"";
            }
				  
            String strTransactionID = getTransactionID();
           
            if (!Utility.StringIsNullOrEmpty(strTransactionID)) 
            	strContent += ", \"TransactionID\" : \""+strTransactionID +"\"";					
            
            if (!Utility.StringIsNullOrEmpty(m_strSISHash))
            {
            	// For a Completed status, the hash goes only with a file the caller marked as a
            	// duplicate. Every other status sends the hash whenever one is present.
            	if( strStatus.equalsIgnoreCase("Completed")) {
			    	   // only need to send the checksum if the file is a duplicate
            		   if(sisStatus != null && sisStatus.isDuplicate() ) {
                           strContent += ", \"SISHash\" : \"" + m_strSISHash + "\"";
			    	   }  
            	}
            	else{            	
                strContent += ", \"SISHash\" : \"" + m_strSISHash + "\"";
            	}
           }  
				
           strContent += "}";		
           // Write
            os = urlConnection.getOutputStream();
            os.write(strContent.getBytes("UTF-8"));
			
			// Read
			int retCode = urlConnection.getResponseCode();
			// Any non-200 reply ends the call here. A reply whose error-number header is 304
			// counts as success because the file is already on the server. Other codes record the
			// header's error number and return false. Both returns skip the closing GUI status and
			// the timing update below, but the finally block still closes the streams and the
			// connection.
			if (retCode != 200) {
				if(HandleFileAlreadyUploaded(urlConnection, m_strClientPath)) {
					bSuccess = true;
					 return bSuccess;
				}
				else {
					SetLastError(urlConnection.getHeaderFields());
					doSysOut("Manager.internalSetFileTransferStatus webRequest.send() failed for status = " + strStatus + ". Setting Transfer In Progress = false. HTTP STATUS=" + retCode);
				    m_bTransferInProgress = false;
				    return false;
				}
			}
					
			reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String inputLine;
			String message = "";
				
			while ((inputLine = reader.readLine()) != null) {
				message += inputLine;
			}
			// The connection is disconnected here and again in finally. The second call runs on
			// every path, including the early returns.
			urlConnection.disconnect();
			 setDuplicateStatusFromJSON(message, sisStatus);
			
			
			bSuccess = true;
			// Started marks a transfer as in progress, and the four terminal statuses clear it.
			// Any other status leaves m_bTransferInProgress as it was.
			if(strStatus.equalsIgnoreCase("Started")) {
				doSysOut("Manager.internalSetFileTransferStatus webRequest.send() succeeded for status = " + strStatus + ". Setting Transfer In Progress = true");
				m_bTransferInProgress = true;
			}
			else if(strStatus.equalsIgnoreCase("Completed") || strStatus.equalsIgnoreCase("Aborted") || strStatus.equalsIgnoreCase("Paused") || strStatus.equalsIgnoreCase("Failed")) {
				doSysOut("Manager.internalSetFileTransferStatus webRequest.send() succeeded for status = " + strStatus + ". Setting Transfer In Progress = false"); 
				m_bTransferInProgress = false;
			}				
		} 
		catch (MalformedURLException ex) {
			bSuccess = false;
			m_bTransferInProgress = false;
			Trace.printException(ex, "MalformedURLException in internalSetFileTransferStatusUsingREST: " + ex.getMessage());		
			ex.printStackTrace();
		} 
		catch (IOException ex) {
			bSuccess = false;
			m_bTransferInProgress = false;
			Trace.printException(ex, "IOException in internalSetFileTransferStatusUsingREST: " + ex.getMessage());		
		}
		catch(Exception ex) {
			bSuccess = false;
			m_bTransferInProgress = false;
			Trace.printException(ex);
			ex.printStackTrace();
		}
		finally {
			 // Close failures are only traced, and disconnect still runs after them.
			 try{
				if (reader != null) {
					reader.close();
				}
				if (os != null) {
					os.close();
				}
			 }
			 catch (Exception e){
				 Trace.printf(2, 
			                "Manager.internalSetFileTransferStatusUsingREST: unable to close buffered reader or output stream.",
			                new Object[0]);	 
			 }
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		
		// Let the GUI update their bars with some message
		clientStatus = new ClientStatus();
		clientStatus.m_iStatus = 3;					
		clientStatus.m_strCurrentOperation = "setFileTransferStatus";		
		clientStatus.m_iMinorStatus = 1;
		webServiceStatusAvailable(clientStatus);				
		
		lWebServiceT2 = System.currentTimeMillis();
		// Only the elapsed web-service time is added here; the byte count is 0 because the status
		// call moves no file data.
		m_FilesToSend.incrementTotalTransferredBytesAndTime(0, lWebServiceT2 - lWebServiceT1);			
		return bSuccess;
	}
	
	//Determines if the file is already existing on the server and if the file can be skipped
	private boolean m_bSFTSFileAlreadyUploaded = false;
	/**
	 * Returns true only when the X-Error-Number header parses to 304. If the header is absent,
	 * Integer.parseInt(null) throws NumberFormatException, which is traced and gives false. On 304
	 * it sets m_bSFTSFileAlreadyUploaded, tells the client with a 1000 ms wait, and then reports
	 * the file as skipped and complete.
	 */
	private boolean HandleFileAlreadyUploaded(HttpURLConnection urlConnection, String strClientPath) {
		try {
			String strErrorNumber = urlConnection.getHeaderField(HEADER_X_ERROR_NUMBER);
			int iErrorNumber = Integer.parseInt(strErrorNumber);
			if(iErrorNumber == 304) {
				m_bSFTSFileAlreadyUploaded = true;
				ClientStatus clientStatus = new ClientStatus();
				clientStatus.m_iStatus = 2;
				clientStatus.m_iMinorStatus = 13;
				clientStatus.m_iSessionID = m_lSessionID;
		        clientStatus.m_lWaitTimeInMillisecondsAfterNotifyClient = 1000;
		        
		        NotifyClient(clientStatus);	
		        
		        UpdateClientWithInfoAboutSkippedFile(0, 1, 2, "Transfer Complete", m_lSessionID, strClientPath, true );	
		        
		        return true;
			}			
		}catch(Exception e) {			
			Trace.printException(e);
		}
		return false;
	}
	

   //send any necessary information back to client that we didn't do anything because file was already uploaded
    private void UpdateClientWithInfoAboutSkippedFile(long m_lBytesTransferred, int CurrentOperation,  int m_iMinorStatus, String m_strMessage, int m_iSessionID, String strClientPath, boolean bSendCompleteNotification ) {

        ClientStatus clientStatus = new ClientStatus();
        
       
        clientStatus.clear();
        clientStatus.m_lBytesTransferred = m_lBytesTransferred;
        clientStatus.m_lFileSize = m_lBytesTransferred;
        clientStatus.m_lElapsedTimeMS = 0;
        clientStatus.m_iPerCentComplete = 100;
        clientStatus.m_dTransferRate = 0.0;
        clientStatus.m_dInstantTransferRate = 0.0;
        clientStatus.m_iEstimatedTimeRemaining = 0;
        clientStatus.m_iStatus = 2;
        clientStatus.m_iMinorStatus = 0;
        clientStatus.m_strMessage = "Transfer In Progress ";
        clientStatus.m_strTransferRates = "";          	
        
        // Notify progress listeners with current status.
        progressStatusAvailable(clientStatus); 
        
        if(!bSendCompleteNotification) {
			return;
		}
        
        // The same ClientStatus object is reused, so it is cleared again to keep progress fields
        // out of the completion notice.
        clientStatus.clear();  
        clientStatus.m_lBytesTransferred = m_lBytesTransferred;
        clientStatus.m_lFileSize = m_lBytesTransferred;
        clientStatus.m_iCurrentOperation = 0;    
        clientStatus.m_strCurrentOperation = ClientStatus.m_strOperationNames[CurrentOperation];
        clientStatus.m_iStatus = 3;
        clientStatus.m_iMinorStatus = m_iMinorStatus;
        clientStatus.m_strMessage = m_strMessage;
        clientStatus.m_iPerCentComplete = 0;
        clientStatus.m_iEstimatedTimeRemaining = 0;
        clientStatus.m_iSessionID = m_iSessionID;
        clientStatus.m_strSourceFileName = getFileNameOnly(strClientPath);
        
        // Notify the client with the completion status.
        NotifyClient(clientStatus);
    
    }
    
    /**
     * Header names are compared case-insensitively. The null key, which HttpURLConnection uses for
     * the status line, is skipped. The first value of the matching header is used. If it does not
     * parse, the headers are traced and the loop goes on. If no header matches, m_nLastError keeps
     * its old value.
     */
    private void SetLastError(Map<String,List<String>> headerFields) {
        
        for (String key : headerFields.keySet()) {
               if (key != null && key.equalsIgnoreCase(HEADER_X_ERROR_NUMBER)) {
                    try {
                         m_nLastError = Integer.parseInt(headerFields.get(key).get(0));
                         break;
                    } 
                    catch (Exception ex) {
                         Trace.println(1, "Manager.SetLastError failed with headers: " + headerFields.toString());
                    }
               }
        } 
   }

    /**
     * Sends the status through the WebRequest object instead of a direct REST call. The UserID and
     * SenderID parameters are always empty. ReceiverID is "default" only in pure HTTP mode.
     */
    private boolean internalSetFileTransferStatus(String m_strFileID, String m_strIPAddressUserID, String strActivity, String strStatus, String m_strClientPath) {

    	boolean bSuccess = false;		
    	int nAttemptCount = 0;
    	
    	// Let the GUI update their bars with some message
		ClientStatus clientStatus = new ClientStatus();
		clientStatus.m_iStatus = 9;
		if(strStatus == "Started") {
			clientStatus.m_strMessage = "Putting transfer status marker.";
		}
		else {
			clientStatus.m_strMessage  = "Finalizing transfer with server.";
		}
		statusAvailable(clientStatus);

		doSysOut("Manager.internalSetFileTransferStatus(" + m_strFileID + ", " + m_strIPAddressUserID + ", " + strActivity + ", " + strStatus + ", " + m_strClientPath + ")");
		String strRequestName = "SetFileTransferStatus";
		// Created once and reused. The host, port, protocol and path from the first call stay in
		// effect for later calls.
		if(m_WebRequest == null) {
			 m_WebRequest = WebRequest(strRequestName, getHTTPHostname(), getHTTPPort(), getProtocol(), this.getURLPathName() );
		}
		doSysOut("Manager.internalSetFileTransferStatus - create WebRequest for strActivity = " + strActivity + ", strStatus = " + strStatus);

			// Cleared so parameters from the previous status call are not resent.
			m_WebRequest.clear();
			
			if(strActivity != null) {
				// The IP address user name is added only for downloads.
				if(strActivity.equals("Download")) {
		 		   m_WebRequest.addParameter("IPAddressUserID", getIPAddressUserName()); 
				}
			}
			
			m_WebRequest.setRequestName(strRequestName);
			m_WebRequest.addParameter("UserID", ""); 
			m_WebRequest.addParameter("ID", m_strFileID);
			m_WebRequest.addParameter("Activity", strActivity);
			m_WebRequest.addParameter("Status", strStatus);		
			m_WebRequest.addParameter("SenderID", "");
			if(this.m_bUsePureHttpProtocol) {
				m_WebRequest.addParameter("ReceiverID", "default");	
			}
			else {
				m_WebRequest.addParameter("ReceiverID", "");
			}
			
			if(m_strClientPath != null) {
				if(m_strClientPath.isEmpty() == false) {
					m_WebRequest.addParameter("ClientPath", m_strClientPath);
				}
			}
			
	        // **********************
	        // execute the call
	        // **********************
	        bSuccess = m_WebRequest.send();
	        if(bSuccess) {
				if(strStatus == "Started") {
					doSysOut("Manager.internalSetFileTransferStatus webRequest.send() succeeded for status = " + strStatus + ". Setting Transfer In Progress = true");
                    m_bTransferInProgress = true;
                }
				else if(strStatus == "Completed" || strStatus == "Aborted" || strStatus == "Paused" || strStatus == "Failed") {
					doSysOut("Manager.internalSetFileTransferStatus webRequest.send() succeeded for status = " + strStatus + ". Setting Transfer In Progress = false");
					m_bTransferInProgress = false;
				}
	        }
	        else {
	        	doSysOut("Manager.internalSetFileTransferStatus webRequest.send() failed for status = " + strStatus + ". Setting Transfer In Progress = false");
	        	m_bTransferInProgress = false;
	        }
	                
		return bSuccess;
	}
    
    //Send a pause command for a file on the SFTP session and wait for the resulting status
    public ClientStatus sendSFTPPaused(int sessionID, String fileId) {
        
    	SSHsftp sshsftpdata = getSession(sessionID); 
    	StatusListener sl = sshsftpdata.m_StatusListener;
        BlockingStatusListener bsl = new BlockingStatusListener();
        
        // The blocking listener is registered before the command is queued so that the resulting
        // status cannot arrive unobserved.
        registerStatusListener(sessionID, bsl);
        
        SFTPCommand aCmd = new SFTPCommand();
        aCmd.m_iCommand = 18;
        aCmd.m_strFileID = fileId;
        sshsftpdata.addCmdToQueue(aCmd);      
               
        ClientStatus cs = bsl.waitClientStatus();
        
        // restore the status listener back to the previous one
        registerStatusListener(sessionID, sl);
        
       return cs;
        
    }

    // --------------------------------------------------------------------------
    public FileToSend makeFileInfo(String _m_strFileID, String _m_strSourceFileName, String _m_strTargetFileName, int _m_iBlockSize, 
    		String _m_strUserName, String _m_strPassword, int _m_iKeySize, boolean _m_bOverwriteFile, 
    		boolean _m_bIsS2STransfer, String _m_strSenderUserID, String _m_strReceiverUserID) {
    	return new FileToSend(_m_strFileID, _m_strSourceFileName, _m_strTargetFileName, _m_iBlockSize, _m_strUserName, _m_strPassword, _m_iKeySize, _m_bOverwriteFile, _m_bIsS2STransfer, _m_strSenderUserID, _m_strReceiverUserID);
    }

    /**
     * Source and file ID are reordered for the full overload, and the file ID is also used as the
     * target file name.
     */
    public ClientStatus putFile(int m_iSessionID, String m_strSourceFileName, String m_strFileID) throws IllegalBlockSizeException, BadPaddingException, IOException {
        FileToSend p_fileToSend = null;
        return putFile(m_iSessionID, m_strFileID, m_strSourceFileName, m_strFileID, p_fileToSend);
    }
    
    // --------------------------------------------------------------------------
    public ClientStatus putFile(int m_iSessionID, String m_strSourceFileName, String m_strFileID, FileToSend fileInfo) throws IllegalBlockSizeException, BadPaddingException, IOException {
        // As above, the file ID doubles as the target file name.
        return putFile(m_iSessionID, m_strFileID, m_strSourceFileName, m_strFileID, fileInfo);
    }
    
    // --------------------------------------------------------------------------
    public ClientStatus putFile(int m_iSessionID, String m_strFileID, String m_strSourceFileName, String m_strTargetFileName) throws IllegalBlockSizeException, BadPaddingException, IOException {
        return putFile(m_iSessionID, m_strFileID, m_strSourceFileName, m_strTargetFileName, "", "");
    }
    // --------------------------------------------------------------------------
    public ClientStatus putFile(int m_iSessionID, String m_strFileID, String m_strSourceFileName, String m_strTargetFileName, 
    		String _m_strSenderUserID, String _m_strReceiverUserID) throws IllegalBlockSizeException, BadPaddingException, IOException {
         
        // No user name or password is given, the key size is 1, overwrite is on, and the transfer
        // is not S2S.
        FileToSend p_fileToSend = new FileToSend(m_strFileID, m_strSourceFileName, m_strTargetFileName, m_iSessionID, null, null, 1, true, false, _m_strSenderUserID, _m_strReceiverUserID);
       
        return putFile(m_iSessionID, m_strFileID, m_strSourceFileName, m_strTargetFileName, p_fileToSend);        
    }
    
     // --------------------------------------------------------------------------
    public ClientStatus putFile(int m_iSessionID, String m_strFileID, String m_strSourceFileName, String m_strTargetFileName, FileToSend p_fileToSend) throws IllegalBlockSizeException, BadPaddingException, IOException {
         
        doSysOut("Manager: Put File . ENTRY");
        ClientStatus p_clientStatus;

        // S2S transfers get a blank checksum algorithm, and other transfers default to SHA-256
        // when none is set. On the pure HTTP path, httpPutFile replaces an empty algorithm with
        // SHA-256 again, so an S2S file sent that way ends up with SHA-256.
        if(p_fileToSend.m_bIsS2STransfer) {
        	p_fileToSend.m_strChecksumAlgorithm = "";
        } else {
            if (p_fileToSend.m_strChecksumAlgorithm == null || p_fileToSend.m_strChecksumAlgorithm.length() == 0) {
                 p_fileToSend.m_strChecksumAlgorithm = SHA_256; 
            } 
        }
        
        Trace.printf(2, "Manager.putFile: Using checksum algorithm: '%s'\n", new Object[] {p_fileToSend.m_strChecksumAlgorithm});  
        
		   // If we are using the HTTP Protocol and not SFTP, send the request.
        if (m_bUsePureHttpProtocol) {
           return httpPutFile(m_iSessionID, m_strFileID, m_strSourceFileName, m_strTargetFileName, p_fileToSend);
        } 
        else {
            // then send the request.
            SSHsftp p_SSHsftp = getSession(m_iSessionID);

            // ---------------------------------------------------------
            // Create a command record and put it into the queue
            // ---------------------------------------------------------
            SFTPCommand p_SFTPCommand = new SFTPCommand();
            // Command 1 is the SFTP put. getResult waits on the same code, so the two values must
            // match.
            p_SFTPCommand.m_iCommand = 1;
            p_SFTPCommand.m_strFileID = m_strFileID;
            p_SFTPCommand.m_strSourceFileName = m_strSourceFileName;
            p_SFTPCommand.m_strTargetFileName = m_strTargetFileName;
            p_SFTPCommand.m_iSFTPWriteBlockSize = SSHConstants.m_iInitialSFTPWriteBlockSize;
			p_SFTPCommand.m_fileToSend = p_fileToSend;

            p_SSHsftp.addCmdToQueue(p_SFTPCommand);

            Trace.printf(2, 
                "Manager.putFile: Src: %s, Tar: %s, session id: %d\n",
                new Object[] {m_strSourceFileName, m_strTargetFileName, m_iSessionID});
            System.out.printf(
                "Manager.putFile: Src: %s, Tar: %s, session id: %d\n",
                m_strSourceFileName, m_strTargetFileName, m_iSessionID);

            p_clientStatus = getResult(1, p_SSHsftp);
            doSysOut("Manager: Put File . EXIT");
            return p_clientStatus;
        }      
    }
    
    public ClientStatus httpPutFile(int m_iSessionID, String m_strFileID, String m_strSourceFileName, String m_strTargetFileName, FileToSend p_fileToSend) throws IllegalBlockSizeException, BadPaddingException, IOException {
         
        doSysOut("Mamager: Put File . ENTRY");
         
       //now check if we have a checksum algorithm if not set to default
        if (p_fileToSend.m_strChecksumAlgorithm == null || p_fileToSend.m_strChecksumAlgorithm.length() == 0) {
             p_fileToSend.m_strChecksumAlgorithm = SHA_256; 
        } 
        
        // then send the request.
        SSHsftp p_SSHsftp = getSession(m_iSessionID);

        // ---------------------------------------------------------
        // Create a command record and put it into the queue
        // ---------------------------------------------------------
        SFTPCommand p_SFTPCommand = new SFTPCommand();
        // Command 16 is the HTTP put. It must match the code passed to getResult below.
        p_SFTPCommand.m_iCommand = 16;
        p_SFTPCommand.m_strFileID = m_strFileID;
        p_SFTPCommand.m_strSourceFileName = m_strSourceFileName;
        p_SFTPCommand.m_strTargetFileName = m_strTargetFileName;
        p_SFTPCommand.m_iSFTPWriteBlockSize = SSHConstants.m_iInitialSFTPWriteBlockSize;
        // The worker needs the HTTP transfer base URL because this command sends the file over
        // HTTP rather than SFTP.
        p_SFTPCommand.m_strHttpTransferUrl = m_strHttpTransferUrl;	     // Set the base url.     
		p_SFTPCommand.m_fileToSend = p_fileToSend;

        p_SSHsftp.addCmdToQueue(p_SFTPCommand);

        Trace.printf(2, 
            "Manager.putFile: Src: %s, Tar: %s, session id: %d\n",
            new Object[] {m_strSourceFileName, m_strTargetFileName, m_iSessionID});
        System.out.printf(
            "Manager.putFile: Src: %s, Tar: %s, session id: %d\n",
            m_strSourceFileName, m_strTargetFileName, m_iSessionID);

        ClientStatus p_clientStatus = getResult(16, p_SSHsftp);
        doSysOut("Mamager: Put File . EXIT");
        return p_clientStatus;
            
    }

    // --------------------------------------------------------------------------
    public ClientStatus runTest(int m_iSessionID) throws IllegalBlockSizeException,
        BadPaddingException, IOException 
    {
        SSHsftp p_SSHsftp = getSession(m_iSessionID);
        
        SFTPCommand p_SFTPCommand = new SFTPCommand();
        // Command 14 runs the test. getResult waits for the same code.
        p_SFTPCommand.m_iCommand = 14;
       
        p_SSHsftp.addCmdToQueue(p_SFTPCommand);
        
        Trace.printf(2, 
                     "Manager.runTest: session id: %d\n", 
                     new Object[] {m_iSessionID});

        ClientStatus p_clientStatus = getResult(14, p_SSHsftp);                                                                                                                     
        
        return p_clientStatus;
    }
}
