package com.weldero.mft.sshclient;
import com.weldero.mft.util.HashAlgorithm;
import com.weldero.mft.util.IHashProgressListener;

import java.applet.Applet;
import java.io.IOException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * File Transfer Manager class.
 * 
 * Starts one or more file transfers and reports their status to the
 * listening client.
 *
 */
public class Manager extends Applet implements Runnable, StatusListener, IHashProgressListener {

	// Indicates whether or not failures of SetFileTransferStatus are reported
	// to the client while holding the connection state lock.
	boolean m_bDoPrivileged = true;

	// Transfer state.
	private boolean m_bPaused = false;
	private boolean m_bAborted = false;
	private int m_nLastError = 0;

	private boolean m_bSFTSFileAlreadyUploaded = false;

	// Files to send.
	FilesToSendList m_FilesToSend = new FilesToSendList();

	// Stored status.
	ClientStatus storedClientStatus = null;

	// SSH connection.
	SSHConnection m_connection = null;

	// Current session ID.
	int m_lSessionID = -1;

	private int m_arrIndex = -1;

	// Guards changes of the transfer state.
	private Object m_connectionStateMutex = new Object();

	public ArrayList<Boolean> handlePossibleUploadOfDuplicateFile(FileToSend file, boolean notifyEndFile,
			String mailboxID, String serverURL, int debugLevel) {
		
		// The list always holds two flags: index 0 is read by the caller as "send it" and index 1
		// as "skip it". Only false, false (a confirmed duplicate) stops the upload.
		ArrayList<Boolean> filestatus = new ArrayList<Boolean>();

		// File not considered a SIS candidate so the content will have to be
		// physically sent.
		if (!file.m_bIsSISCandidate) {
			Trace.printf(debugLevel,
					"File '%s' was not even a SIS candidate, its content will be physically sent.\n",
					new Object[] { file.m_strFileID });
			filestatus.clear();
			filestatus.add(true);
			filestatus.add(true);
			return filestatus;
		}

		SISStatus dupeStatus = new SISStatus();
		if (!SetFileTransferStatus(file.m_strFileID, file.m_strUserID, "Upload", "STARTED",
				file.m_strChecksum, dupeStatus, mailboxID, serverURL)) {
			Trace.println("Error: Manager SetFileTransferStatus failed in HandlePossibleUploadOfDuplicateFile for file: "
					+ file.m_strSourceFile);
			Trace.printf(
					debugLevel,
					"Could not determine if file '%s' was or was not a SIS duplicate, its content will be physically sent.\n",
					new Object[] { file.m_strFileID });
			filestatus.clear();
			filestatus.add(true);
			filestatus.add(true);
			return filestatus;
		}

		ClientStatus clientStatus = new ClientStatus();
		clientStatus.clear();

		// File which is not a duplicate must be physically sent.
		if (!dupeStatus.isDuplicate()) {
			Trace.printf(debugLevel, "File '%s' was NOT a SIS duplicate, its content will be physically sent.\n",
					new Object[] { file.m_strFileID });
			filestatus.clear();
			filestatus.add(false);
			filestatus.add(true);
			return filestatus;
		}

		// File which is a duplicate is skipped and reported as complete.
		file.m_sisStatus = dupeStatus;
		clientStatus.m_iStatus = 2;
		clientStatus.m_iMinorStatus = 13;
		clientStatus.m_iSessionID = file.m_lSessionID;
		if (notifyEndFile)
			NotifyClient(clientStatus.clone());

		file.fileStatus = 2;
		UpdateClientWithInfoAboutSkippedFile(file.getFileSize(), 1, 2, "Transfer Complete",
				file.m_lSessionID, file.m_strSourceFile, notifyEndFile);

		Trace.printf(debugLevel, "File '%s' was a SIS duplicate, its content will not be physically sent.\n",
				new Object[] { file.m_strFileID });
		filestatus.clear();
		filestatus.add(false);
		filestatus.add(false);
		return filestatus;
	}

	/**
	 *  Prepare the first file for transfer.
	 */
	public void prepareFirstFile() {
		FileToSend file = null;
		file = getNextFile();
		if (file == null) {
			doSysOut("*** PrepareFirstFile: return (file pointer is null)");
			return;
		}

		synchronized (m_connectionStateMutex) {
			String direction = file.m_iDirection == 1 ? "Upload" : "Download";
			m_iTransferDirection = file.m_iDirection;
			file.pauseRequested = false;

			// The file presumably failed in its preparation.
			if (file.fileStatus != 0 && file.fileStatus != 1 && file.fileStatus != 6
					&& file.fileStatus != 8) {

				try {

					ClientStatus cstatus = new ClientStatus();
					ClientStatus[] m_enquedStatus = { cstatus };

					cstatus.m_iStatus = 1;
					cstatus.m_strDestinationFileName = file.m_strTarget;
					cstatus.m_strSourceFileName = file.m_strSourceFile;
					propagateStatus("statusAvailable", m_enquedStatus);

					cstatus.m_iStatus = 3;
					cstatus.m_strMessage = "Ok";
					cstatus.m_strCurrentOperation = "SetFileTransferStatus " + "\"" + direction + "\" " + "\"Started\"";
					cstatus.m_iMinorStatus = 1;
					propagateStatus("webServiceStatusAvailable", m_enquedStatus);
				} catch (Exception e) {
					Trace.printException(e);
				}
				return;
			}

			ClientStatus cstatus = new ClientStatus();
			ClientStatus[] m_enquedStatus = { cstatus };

			cstatus.m_iStatus = 3;
			cstatus.m_strMessage = "";
			cstatus.m_strCurrentOperation = "SetFileTransferStatus " + "\"" + direction
					+ "\" " + "\"Started\"";
			cstatus.m_iMinorStatus = 1;
			propagateStatus("webServiceStatusAvailable", m_enquedStatus);
		}
	}

	public Boolean startDownload(int lSessionID) {

		return startTransfer(lSessionID);
	}

	public Boolean startDownload(int lSessionID, int m_arrIndex) {
		// The index is only taken over when the session exists and reports to a listener other
		// than this manager.
		if ((getSession(lSessionID) != null) && (getSession(lSessionID).m_StatusListener != this)) {
			this.m_arrIndex = m_arrIndex;
		}

		return startTransfer(lSessionID);
	}

	public Boolean startTransfer(int lSessionID, int m_arrIndex) {
		if ((getSession(lSessionID) != null) && (getSession(lSessionID).m_StatusListener != this)) {
			this.m_arrIndex = m_arrIndex;
		}

		return startTransfer(lSessionID);

	}

	// Transfer starter thread class.
	private class TransferStarterThread extends Thread {
		private int m_nSessionID = -1;

		public TransferStarterThread(int nSessionID) {
			m_nSessionID = nSessionID;
		}

		@Override
		public void run() {
			FileToSend file = getNextFile();
			startTransferInternal(file);
		}
	}

	/**
	 * Start transfer for the current session.
	 */
	public Boolean startTransfer(int lSessionID) {
		doSysOut("*** startTransfer() .... ENTRY");
		if (m_connection != null) {
			m_connection.setPaused(lSessionID, false);
		}

		// The session ID is stored before the starter thread runs, because the transfer reads
		// m_lSessionID.
		m_lSessionID = lSessionID;

		// In case of fatal errors before session established
		m_FilesToSend.fixupFilesSessionID(lSessionID);

		FileToSend file = getNextFile();
		// No thread is started when there is no usable next file, and the caller gets false.
		if ((file == null) || file.m_strSourceFile.isEmpty() || file.m_strFileID.isEmpty()) {
			return false;
		}
		// The integrity retry budget is reset on every start.
		file.m_iIntegrityRetries = getIntegrityRetriesTotal();

		// Run the file checks and the transfer on a separate thread.
		TransferStarterThread starterThread = new TransferStarterThread(lSessionID);
		boolean bDeferred = false;
		try {
			starterThread.start();
		} catch (Exception e) {

			// If the thread cannot be started, false is returned and nothing is transferred.
			bDeferred = true;
		}
		if (bDeferred) {
			return (false);
		}

		return true;
	}

	/**
	 * Reset the pause and abort indicators and start transferring the given
	 * (or next) file.
	 * 
	 */
	private Boolean startTransferInternal(FileToSend file) {
		doSysOut("*** startTransferInternal() .... ENTRY");
		// A new start clears any earlier pause or abort so the checks in upload and download do
		// not stop it at once.
		m_bPaused = false;
		m_bAborted = false;

		// Get the file to be transfered.
		if ((file == null)) {
			file = getNextFile();
		}

		if ((file == null) || file.m_strSourceFile.isEmpty() || file.m_strFileID.isEmpty()) {
			return false;
		}

		m_iTransferDirection = file.m_iDirection;
		doSysOut("Manager.startTransferInternal() Starting transfer at index = " + Integer.toString(m_arrIndex)
				+ " with " + file.m_strSourceFile + ".  File Status = " + Integer.toString(file.fileStatus)
				+ ".  Transfer In Progress = " + Boolean.toString(m_bTransferInProgress));

		// Check for files good for transfer.
		switch (file.fileStatus) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 6:
		case 8:
		case 9:
			// Good to upload or download.
			if (m_iTransferDirection == 1)
				return uploadNextFile(file);
			else
				return downloadNextFile(file);

		case 4:
			try {
				if (storedClientStatus != null) {
					// The stored status is copied and then cleared under the lock, so it is
					// replayed only once.
					ClientStatus status = storedClientStatus.clone();
					synchronized (m_connectionStateMutex) {
						storedClientStatus = null;
						statusAvailable(status);
					}
				}
			} catch (Exception e) {
				Trace.printException(e);
				return false;
			}
		// Status 4 falls through here and also returns false after replaying its stored status.
		default:
			break;
		}

		return false;
	}

	// Let the server know the upload of the file is starting; a SIS candidate
	// is first checked for being a duplicate, in which case it is not sent.
	// Returns 0 when nothing more is to be done for the file, 1 when the
	// status could not be set and 2 when the upload may proceed.
	private int handleSetFTStatusStarted(FileToSend file) {
		boolean sendIt = true;
		if (file.m_bIsSISCandidate) {
			boolean skipIt = true;
			// The duplicate check sets the server status to STARTED itself. An empty mailbox ID
			// and server URL are passed, and trace level 2 is used.
			ArrayList<Boolean> filestatus = handlePossibleUploadOfDuplicateFile(file, true, "", "", 2);

			// A null or short list leaves both flags true, so the file is uploaded and the Started
			// status is set again below.
			if (filestatus != null && filestatus.size() >= 2) {
				sendIt = filestatus.get(0);
				skipIt = filestatus.get(1);
			}

			// SIS duplicate: nothing to send, go to the next one
			if (!sendIt && !skipIt) {
				return 0;
			}
		}

		boolean bUploadedBySFTS = true;
		// When the file was found not to be a duplicate (false, true), the Started status was
		// already set by the check, so this call is skipped and the method reaches return 2.
		if (sendIt) {
			doSysOut("Manager.handleSetFTStatusStarted() calling SetFileTransferStatus(Upload,Started)");
			file.fileStatus = 1;
			bUploadedBySFTS = internalSetFileTransferStatusUsingREST(file.m_strFileID, file.m_strUserID, "Upload",
					"Started", file.m_strSourceFile, "", null, "", "");
			if (bUploadedBySFTS) {
				if (m_bSFTSFileAlreadyUploaded) {
					return 0;
				}
				doSysOut("uploadNextFile() calling SetFileTransferStatus(Upload,Started) succeeded for file = "
						+ file.m_strSourceFile);
			}
		}

		// Handle failure of SFTS.
		if (!bUploadedBySFTS) {
			file.fileStatus = 0;

			doSysOut("Manager.handleSetFTStatusStarted() calling SetFileTransferStatus(Upload,Started) failed....");
			if (m_bDoPrivileged) {
				synchronized (m_connectionStateMutex) {
					try {

						ClientStatus cstatus = new ClientStatus();
						ClientStatus[] m_enquedStatus = { cstatus };

						cstatus.m_iStatus = 1;
						cstatus.m_strDestinationFileName = file.m_strTarget;
						cstatus.m_strSourceFileName = file.m_strSourceFile;
						propagateStatus("statusAvailable", m_enquedStatus);

						cstatus.m_iStatus = 4;
						cstatus.m_strCurrentOperation = "SetFileTransferStatus " + "\"" + "Upload" + "\" " + "\"Started\"";
						cstatus.m_iMinorStatus = 1;
						cstatus.m_strMessage = "webServiceRequestFailed";
						propagateStatus("webServiceStatusAvailable", m_enquedStatus);
					} catch (Exception e) {
						Trace.printException(e);
					}
				}
				return 1;
			}
		}

		// Okay to keep checksum.
		file.m_bIsSISCandidate = false;
		return 2;
	}

	// Direction of the current transfer.
	private int m_iTransferDirection = 0;
	private Boolean m_bTransferInProgress = false;

	/**
	 * Upload the next file from the list.
	 */
	public boolean uploadNextFile(FileToSend file) {
		boolean retVal = true;

		// Check for request to pause transfer.
		if (m_bPaused) {
			// Cleared so a later resume does not see a stale pause request.
			file.pauseRequested = false;
			// Status 6 makes a resumed upload start over at the checksum step.
			file.fileStatus = 6;

			performPauseCleanup();

			return false;
		}

		// Check for request to abort transfer.
		if (m_bAborted) {
			return false;
		}

		try {
			int nSetFTStatusSuccess = 2;
			// The cases fall through on purpose. 0 and 6 start a fresh pass at the checksum step,
			// 8 resumes it, and 1 and 9 only set the Started status. Any other status goes
			// straight to putFile.
			switch (file.fileStatus) {
			case 0:
			case 6:
				// Marking 8 before hashing lets the check under the file lock detect a status
				// reset to 0 or 6 made while the checksum was computed.
				file.fileStatus = 8;

			case 8:
				// Calculate checksum for SIS candidate file
				if (file.m_bIsSISCandidate && (file.m_strChecksum == null || file.m_strChecksum.isEmpty())) {
					Trace.printf(2, "SIS candidate file ('%s', '%s', '%s')\n", new Object[] { file.m_strFileID,
							file.m_strSourceFile, file.m_strChecksumAlgorithm });
					try {
						if (file.m_HashAlgorithm == null) {
							file.m_HashAlgorithm = new HashAlgorithm(file.m_strChecksumAlgorithm);
						}
						// Keep-alive stays on only while hashing. Every exit path from this block,
						// including both catches, turns it off again.
						enableKeepAlive(true);
						file.m_HashAlgorithm.rebuildDigest(file.m_strSourceFile, this);
						file.m_strChecksum = file.m_HashAlgorithm.checksumDigest(this);
						enableKeepAlive(false);
						Trace.printf(2, "Checksum for SIS candidate file '%s' is %s = '%s'\n",
								new Object[] { file.m_strSourceFile, file.m_strChecksumAlgorithm, file.m_strChecksum });

						// The file size is taken from the hashing pass, so it matches the bytes
						// that were digested.
						file.setFileSize(file.m_HashAlgorithm.getSourceFileSize());
					} catch (InterruptedException ex22) {
						enableKeepAlive(false);
						Trace.printf(1, "Checksum calculation for SIS candidate file '%s' interrupted by user\n",
								new Object[] { file.m_strSourceFile });
						if (file.pauseRequested) {
							performPauseCleanup();
							file.pauseRequested = false;
						}

						// fileStatus is still 8 here, so the next attempt restarts the checksum
						// instead of uploading.
						return true;
					} catch (Exception ex) {
						enableKeepAlive(false);
						// Here checksum calc failure results in exception.
						Trace.printf(1, "Checksum calculation for SIS candidate file '%s' failed, %s\n",
								new Object[] { file.m_strSourceFile, ex.getMessage() });
						// Set file checksum to blank so that client doesn't try
						// to re-compute
						// same result.
						file.m_strChecksum = "";
					}
				}

				// Let server know we're uploading this file... needs a checksum
				// or Flag to indicate it is NOT a SIS candidate.
				synchronized (file) {
					if (file.fileStatus == 8) {
						file.fileStatus = 1;
					} else if (file.fileStatus == 0
							|| file.fileStatus == 6) {
						// Status changed while the checksum was computed;
						// leave the file for later.
						return true;
					}
				}
			// Deliberate fall-through from the checksum step.
			case 1:
			case 9:
				// Let the server know the upload starts (checks for SIS
				// duplicates too):
				nSetFTStatusSuccess = handleSetFTStatusStarted(file);
				// 1 means the status could not be set, so the upload stops. 0 means nothing is
				// left to send, so the caller moves on. 2 continues to putFile.
				switch (nSetFTStatusSuccess) {
				case 1:
					return false;
				case 0:
					return true;
				}
			}// switch (file.fileStatus)

			// Let client know we're going to start uploading the file.
			synchronized (m_connectionStateMutex) {
				ClientStatus status = new ClientStatus();
				status.m_iStatus = 1;
				status.m_strDestinationFileName = file.m_strTarget;
				status.m_strSourceFileName = file.m_strSourceFile;
				statusAvailable(status);
			}

			// The status is set to 2 before putFile starts, so a failure inside putFile still
			// leaves it at 2.
			file.fileStatus = 2;
			putFile(m_lSessionID, file.m_strFileID, file.m_strSourceFile, file.m_strTarget, file);

		} catch (IllegalBlockSizeException e1) {
			retVal = false;
			enableKeepAlive(false);
			e1.printStackTrace();
		} catch (BadPaddingException e1) {
			retVal = false;
			enableKeepAlive(false);
			e1.printStackTrace();
		} catch (IOException e22) {
			retVal = false;
			enableKeepAlive(false);
			e22.printStackTrace();
		}
		return retVal;
	}

	public void enableKeepAlive(boolean bEnable) {
		try {
			if (m_connection != null) {
				m_connection.enableKeepAlive(bEnable);
			}
		} catch (Throwable tt) {
			// Any Throwable is only traced, so toggling keep-alive can never end a transfer.
			Trace.printf(65536, "Manager.enableKepAlive: caught exception from connection.enableKeepAlive."
					+ tt.getMessage(), new Object[0]);
		}
	}

	Boolean downloadNextFile(FileToSend file) {
		Boolean bSuccess = true;

		// Check for request to pause transfer.
		if (m_bPaused) {
			file.pauseRequested = false;
			file.fileStatus = 6;

			performPauseCleanup();

			return false;
		}

		// Check for request to abort transfer.
		if (m_bAborted) {
			return false;
		}

		try {
			// Let server know we're downloading this file.
			if ((file.fileStatus == 0) || (file.fileStatus == 1)
					|| (file.fileStatus == 6)) {
				file.fileStatus = 1;
				doSysOut("Manager.downloadNextFile() calling SetFileTransferStatus(Upload,Started)");
				if (!internalSetFileTransferStatusUsingREST(file.m_strFileID, file.m_strUserID, "Download", "Started",
						file.m_strTarget, "", null, "", "")) {
					// Expired (301) or recalled (303) files are skipped and
					// the queue goes on.
					if ((m_nLastError == 301)
							|| (m_nLastError == 303)) {
						file.fileStatus = 2;
						UpdateClientWithInfoAboutSkippedFile(file.getFileSize(), 0,
								m_nLastError == 301 ? 14 : 15,
								m_nLastError == 301 ? "File was expired."
										: "File was recalled", file.m_lSessionID, file.m_strTarget, true);
						// Reset so that a later, unrelated failure is not taken for an expired or
						// recalled file.
						m_nLastError = 0;

						return true;
					}

					// Status 6 makes the file eligible again on the next start. When
					// m_bDoPrivileged is false, the download still goes ahead after this.
					file.fileStatus = 6;

					if (m_bDoPrivileged) {
						synchronized (m_connectionStateMutex) {
							try {

								ClientStatus cstatus = new ClientStatus();
								ClientStatus[] m_enquedStatus = { cstatus };

								cstatus.m_iStatus = 1;
								cstatus.m_strDestinationFileName = file.m_strTarget;
								cstatus.m_strSourceFileName = file.m_strSourceFile;
								propagateStatus("statusAvailable", m_enquedStatus);

								cstatus.m_iStatus = 4;
								cstatus.m_strCurrentOperation = "SetFileTransferStatus " + "\"" + "Download" + "\" "
										+ "\"Started\"";
								cstatus.m_iMinorStatus = 1;
								cstatus.m_strMessage = "webServiceRequestFailed";
								propagateStatus("webServiceStatusAvailable", m_enquedStatus);
								// Returning from inside the synchronized block releases the lock.
								return false;
							} catch (Exception e) {
								Trace.printException(e);
								return false;
							}
						}
					}
				}
			}

			// Let client know we're going to start downloading the file.
			ClientStatus status = new ClientStatus();
			status.m_iStatus = 1;
			status.m_strDestinationFileName = file.m_strTarget;

			// Fix up the file path separator for the local file system.
			status.m_strDestinationFileName = status.m_strDestinationFileName.replace("/",
					System.getProperty("file.separator"));
			doSysOut("downloadNextFile() target file path =  " + status.m_strDestinationFileName);
			status.m_strSourceFileName = file.m_strSourceFile;
			statusAvailable(status);
			doSysOut("downloadNextFile() " + file.m_strSourceFile);

			file.fileStatus = 2;
			getFile(m_lSessionID, file.m_strFileID, file.m_strSourceFile, file.m_strTarget, file);

		} catch (IllegalBlockSizeException e1) {
			bSuccess = false;
			e1.printStackTrace();
		} catch (BadPaddingException e1) {
			bSuccess = false;
			e1.printStackTrace();
		} catch (IOException e22) {
			bSuccess = false;
			e22.printStackTrace();
		}
		return bSuccess;
	}

	// Return the file name part of a path.
	private String getFileNameOnly(String strFilePath) {
		// Use either the backslash or Unix slash, depending on which comes
		// later in the string.
		int pos = Math.max(strFilePath.lastIndexOf('\\'), strFilePath.lastIndexOf('/'));
		if (pos == -1)
			return strFilePath;
		return strFilePath.substring(pos + 1);
	}

	/**
	 * Call Server (SetFileTransferStatus) to indicate whether transfer is
	 * starting, ending, or other.
	 * 
	 * fileID = file ID
	 * 
	 * userID = server user id
	 * 
	 * direction = "Upload" or "Download"
	 * 
	 * transferStatus = transfer status to be set
	 * 
	 */
	public boolean SetFileTransferStatus(String fileID, String userID, String direction, String transferStatus) {
		return internalSetFileTransferStatusUsingREST(fileID, userID, direction, transferStatus, "", "", null, "", "");
	}

	public boolean SetFileTransferStatus(String fileID, String userID, String direction, 
			String transferStatus, String strChecksum,SISStatus sisStatus) {
		return internalSetFileTransferStatusUsingREST(fileID, userID, direction, transferStatus, "", 
				strChecksum, sisStatus, "", "");
	}

	public boolean SetFileTransferStatus(String fileID, String userID, String direction,
			String transferStatus, String strChecksum,SISStatus sisStatus, String destDir, String notify) {
		return internalSetFileTransferStatusUsingREST(fileID, userID, direction, transferStatus, "", 
				strChecksum, sisStatus, destDir, notify);
	}

	private void setDuplicateStatusFromJSON(String result, SISStatus dupeStatus) {
		// With no status object to fill, the reply is not parsed at all.
		if (dupeStatus == null)
			return;

		try {
			JSONParser parser = new JSONParser();
			Object obj = parser.parse(result);

			// A parse error or a non-object reply lands in the catch, which marks the file as not
			// a duplicate.
			JSONObject JSOBJ = (JSONObject) obj;
			String restResponseSISStatus = (String) JSOBJ.get("SISStatus");
			
			dupeStatus.setIsDuplicate(restResponseSISStatus);
		}
		catch(Exception e)
		{
			dupeStatus.setIsDuplicate(false);			
			System.out.println(e.getMessage());						
		}		
	}

}
