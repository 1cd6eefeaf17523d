/*
 * Drives SSH/SFTP or plain HTTP file transfers for a browser page or for the command line.
 * connectToServer can first apply a server profile, then opens an SSHConnection and waits on
 * m_statusQueue for its result; startSFTPSession opens sessions kept in m_sftpSessions, and each
 * put, get or directory call queues an SFTPCommand on its session and, in blocking mode, waits in
 * getResult. A router thread (run) takes ClientStatus objects from m_clientNotificationQueue,
 * hands each to its session's listener and wakes the caller waiting for it. Multi-file lists live
 * in m_FilesToSend, with m_arrIndex as the cursor; statusAvailable reacts to each completion,
 * pause or failure by reporting it to the server over REST and starting the next file.
 * propagateStatus passes events to a temporary queue used by pause and resume, to a reflection
 * object, or to JavaScript functions on the page.
 */
package com.weldero.mft.sshclient;
import com.weldero.mft.util.HashAlgorithm;
import com.weldero.mft.util.IHashProgressListener;

import java.applet.Applet;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.io.File;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import java.util.ArrayList;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import com.weldero.mft.util.Utility;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Map;
import com.weldero.mft.aftsocket.AFTSocket;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import netscape.javascript.JSObject;
import com.weldero.mft.util.FileUtil;
import java.net.URLConnection;
import java.util.Locale;
import javax.net.ssl.HttpsURLConnection;

/**
 * File Transfer Manager class.
 * 
 * Starts one or more file transfers and reports their status to the
 * listening client.
 *
 */
/***********************************************************************/
/**
 * The Manager applet. Among other things it forwards queued client status
 * notifications of the SFTP sessions to their status listeners.
 **/
/*************************************************************************/
public class Manager extends Applet implements Runnable, StatusListener, IHashProgressListener {
	/* STATUS-NUM DATA POINTS FOR WINDOW USED IN TRANSFER RATE ESTIMATION **** */
	private int m_iTransferRateNumDataPointsForSamplingWindow = 10;
	// ===========================================>
	//	members
	// ===========================================>
    private BlockingQueue<Integer> m_statusQueue = new LinkedBlockingQueue<Integer>();
	/* ****************************************************************************************/
	/*
	 * We put new notifications for the client in the queue when we are ready to
	 * notify On the other side, we take from the queue and notify the client
	 * the status.
	 */
	/* ****************************************************************************************/
	private BlockingQueue<ClientStatus> m_clientNotificationQueue = new LinkedBlockingQueue<ClientStatus>();
	/**
	 * When not null, propagateStatus puts every event into this queue instead of passing it on.
	 * pause and resume install a fresh queue for as long as they run and set the field back to
	 * null afterwards, so it is also the switch between the two delivery routes.
	 */
	private BlockingQueue<ClientStatus> statusHandler = null;
	/**
	 * Filled by NotifyClientCommand and read only by getLandlordCredentials, which blocks on take
	 * until the reply to its credential request arrives; a request that is never answered keeps
	 * that call waiting.
	 */
	BlockingQueue<ClientStatus> m_clientCommandNotificationQueue = new LinkedBlockingQueue<ClientStatus>();
	/* ******************************************************************************************/
	/*
	 * Map of sftp sessions based on their id. We have to have a notifier for
	 * each of them.
	 */
	/* ******************************************************************************************/
	// The page's threads and the message router use this map at the same time.
	private Map<Integer, SSHsftp> m_sftpSessions = new ConcurrentHashMap<Integer, SSHsftp>();
	// Transfer state.
	private boolean m_bPaused = false;
	//indicates that the session has been aborted hence no further action is possible
	private boolean m_bAborted = false;
	/**
	 * Direction codes; FileToSend.m_iDirection and m_iTransferDirection hold the same values, and
	 * most code compares against the literal 1 for upload rather than these names.
	 */
	public static final int UPLOAD = 1;
	public static final int DOWNLOAD = 0;
	
	/**
	 * Guarded by m_jsessionIDMutex in its accessors, so reads and writes from different threads
	 * see whole values.
	 */
	private String m_strJSessionId = ""; 
	// Checksum related variables
	private int m_nPreviousHashProgress = 0;
	
	/**
	 * Default checksum algorithm that putFile and httpPutFile put into a file record whose
	 * algorithm is null or empty.
	 */
	private static String SHA_256 = "SHA-256";
	/**
	 * Response header read by HandleFileAlreadyUploaded and SetLastError to learn the server's
	 * error number on a non-200 reply.
	 */
	private static String HEADER_X_ERROR_NUMBER = "X-Error-Number";
	/**
	 * Set by SetLastError from the error header of a failed REST call; downloadNextFile checks it
	 * for 301 or 303 and puts it back to 0 after skipping such a file.
	 */
	private int m_nLastError = 0;

	/**
	 * Server error numbers carried in the X-Error-Number header; the code compares against the
	 * literals 301, 303 and 304 rather than these names.
	 */
	public final static int ERR_FILE_EXPIRED = 301;
	
	public final static int ERR_FILE_RECALLED = 303;
	
	public final static int ERR_FILE_ALREADY_UPLOADED = 304;
	
	//Determines if the file is already existing on the server and if the file can be skipped
	private boolean m_bSFTSFileAlreadyUploaded = false;
	
	/**
	 * Turns listener callbacks into a queue so a caller can block until the next status arrives.
	 * Each callback stores a clone, so later changes the sender makes to its own object do not
	 * reach the waiter. sendSFTPPaused installs one on a session for the length of a single
	 * request.
	 */
	public class BlockingStatusListener implements StatusListener{
	    private BlockingQueue<ClientStatus> statusQueue = new LinkedBlockingQueue<ClientStatus>();

		@Override
		public void statusAvailable(ClientStatus clientStatus) {
			ClientStatus copy = clientStatus.clone();
			statusQueue.add(copy);
		}

		@Override
		public void connectionStatusAvailable(ClientStatus clientStatus) {
			ClientStatus copy = clientStatus.clone();
			statusQueue.add(copy);
		}

		@Override
		public void progressStatusAvailable(ClientStatus clientStatus) {
			ClientStatus copy = clientStatus.clone();
			statusQueue.add(copy);
		}

		/**
		 * Carries no status, so nothing is queued and a waiter is not woken by file chooser
		 * events.
		 */
		@Override
		public void fileChooserStatusAvailable() {
			
		}

		@Override
		public void webServiceStatusAvailable(ClientStatus clientStatus) {
			ClientStatus copy = clientStatus.clone();
			statusQueue.add(copy);
		}
		/**
		 * Blocks until a status arrives; an interrupt is printed and turns into a null return,
		 * which callers must handle.
		 */
		public ClientStatus waitClientStatus() {
			try {
				return statusQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
			return null;
		}
		/**
		 * Like the above but gives up after the timeout; both a timeout and an interrupt return
		 * null, so the caller cannot tell them apart.
		 */
		public ClientStatus waitClientStatus(long time, TimeUnit  unit) {
			try {
				return statusQueue.poll(time, unit);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
			return null;
		}	
	}
	/**
	 * One entry of the transfer list. fileStatus holds one of the constants below and is moved
	 * through QUEUED, SENDINGSTARTED, TRANSFERRING, FINALIZING, SENDINGCOMPLETED and DONE by
	 * uploadNextFile, downloadNextFile and statusAvailable; PAUSED, ABORTED and the two checksum
	 * states mark interruptions. getNextUntransferedIndex skips entries whose status is ABORTED or
	 * DONE.
	 */
	public class FileToSend{
		public static final int QUEUED = 0;
		public static final int SENDINGSTARTED = 1;
		public static final int TRANSFERRING = 2;
		public static final int FINALIZING = 3;
		public static final int SENDINGCOMPLETED = 4;
		public static final int SENDINGFAILED = 5;
		public static final int PAUSED = 6;
		public static final int ABORTED = 7;
		/**
		 * SISCHECKSUM marks an upload whose duplicate-check checksum is being computed in
		 * uploadNextFile; FICHECKSUM is accepted as startable by startTransferInternal and
		 * uploadNextFile and treated as idle by pauseAsyncInternal.
		 */
		public static final int SISCHECKSUM = 8;
		public static final int FICHECKSUM = 9;
		public static final int DONE = 20;
		
		public String m_strFileID;
		public String m_strSourceFile;
		public int m_lSessionID;
		public String m_strTarget;
		public String m_strUserID;
		public String m_strTargetPath;
		public int m_iDirection;
		/**
		 * Counts the checksum-mismatch retries left for this file; statusAvailable decrements it
		 * on each retry and stops retrying once it reaches 0, and startTransfer resets it to the
		 * total.
		 */
		public int m_iIntegrityRetries = -1; // -1 until fixupFilesSessionID assigns the total
		public boolean m_bTransfered = false;
		/**
		 * Set when a pause arrives while the file is being worked on; whichever worker notices it
		 * (uploadNextFile, statusAvailable) runs the pause cleanup and clears it, and a completion
		 * carries it over to the next list entry.
		 */
		public boolean pauseRequested = false;
		public boolean m_bNetworkError = false;
		public double m_dTranferRate = 0;
		public boolean m_bFirstTransfer = true;
		public boolean m_bStartedfromZero = false;
		public boolean m_bAttemptHttpFallBackIfPossible = true;
		public int fileStatus = QUEUED;
		/**
		 * Duplicate-check result kept from handlePossibleUploadOfDuplicateFile; statusAvailable
		 * passes it with the Completed status, which decides whether the checksum goes into that
		 * request.
		 */
		public SISStatus m_sisStatus = null;
		/**
		 * When true, uploadNextFile computes a checksum and asks the server whether the content is
		 * already stored; handleSetFTStatusStarted clears it once the file has been registered.
		 */
		public boolean m_bIsSISCandidate = false;
		public String m_strChecksum;
		public String m_strChecksumAlgorithm = "";
		public boolean m_bIsS2STransfer = false;
		long m_lTransferTime=0;
		long m_lPausedTime=0;
		long m_lNetworkErrorTime=0;
		long m_lStartTimeStamp[] = {0,0,0};
		
		long m_lTotalFileBytesRead = 0;
		long m_lTotalWritesToNetwork = 0;
		/**
		 * Created on first use by uploadNextFile; stop and pauseAsyncInternal call
		 * stopDoingTheRunningHash on it to interrupt a checksum that is running.
		 */
		public HashAlgorithm m_HashAlgorithm;
		/**
		 * Set only from the hash run, so it stays 0 for files that were not hashed; skipped-file
		 * reports use it as their byte count.
		 */
		private long m_lSourceFileSize = 0;
		/**
		 * Stores every argument as given; the integrity retry count starts at -1 so
		 * fixupFilesSessionID knows to fill in the server total later.
		 */
		public FileToSend(String fileID, String sourceFile, String target, int lSessionID, String userid, String targetPath, int iDirection, boolean bAttemptHttpFallBackIfPossible, boolean bIsSISCandidate, String strChecksum, String strChecksumAlgorithm){
			m_strFileID = fileID;
			m_strSourceFile = sourceFile;
			m_lSessionID = lSessionID;
			m_strTarget = target;
			m_strUserID = userid;
			m_bAttemptHttpFallBackIfPossible = bAttemptHttpFallBackIfPossible;
			m_strTargetPath = targetPath;
			m_iDirection = iDirection;
			m_bIsSISCandidate = bIsSISCandidate;
			m_strChecksum = strChecksum;
			m_strChecksumAlgorithm = strChecksumAlgorithm;
			m_iIntegrityRetries = -1;
		}
		/**
		 * Copies only identity and option fields; progress state such as fileStatus, timings, the
		 * hash object and the file size starts fresh, so a copy is QUEUED with size 0.
		 */
		public FileToSend(FileToSend fileToSend) {
			m_strFileID = fileToSend.m_strFileID;
			m_strSourceFile = fileToSend.m_strSourceFile;
			m_lSessionID = fileToSend.m_lSessionID;
			m_strTarget = fileToSend.m_strTarget;
			m_strUserID = fileToSend.m_strUserID;
			m_bAttemptHttpFallBackIfPossible = fileToSend.m_bAttemptHttpFallBackIfPossible;
			m_strTargetPath = fileToSend.m_strTargetPath;
			m_iDirection = fileToSend.m_iDirection;
			m_bIsSISCandidate = fileToSend.m_bIsSISCandidate;
			m_strChecksum = fileToSend.m_strChecksum;
			m_strChecksumAlgorithm = fileToSend.m_strChecksumAlgorithm;
			m_iIntegrityRetries = fileToSend.m_iIntegrityRetries;
		}
		public void setFileSize(long lSize){
			m_lSourceFileSize = lSize;
		}
		public long getFileSize(){
			return m_lSourceFileSize;
		}
	}
	/**
	 * Ordered list of FileToSend entries plus running totals of bytes and milliseconds, used for
	 * the overall rate when the last file completes. Entries are addressed by index, and
	 * Manager.m_arrIndex is the cursor into it.
	 */
	public class FilesToSendList {
		private long m_lGrandTotalBytesTransferred = 0;
		/**
		 * Includes web-service round trips, which internalSetFileTransferStatusUsingREST adds with
		 * zero bytes, so the overall rate counts server calls as transfer time.
		 */
		private long m_lGrandTotalTransferTime = 0;
		private String m_strTransactionID;
		private List<FileToSend> filesList = new LinkedList<FileToSend>();;
		
		/**
		 * Points every entry at the given session and gives entries still at -1 the current
		 * integrity retry total; entries that already hold a count keep it.
		 */
		public void fixupFilesSessionID(int m_lSessionID){
			Iterator<FileToSend> iter = filesList.iterator();
			while(iter.hasNext()){
				FileToSend file = iter.next();
				
				file.m_lSessionID = m_lSessionID;
				if(file.m_iIntegrityRetries == -1) {
					file.m_iIntegrityRetries = getIntegrityRetriesTotal();
				}
			}
		}
		
		public int count(){return filesList.size();}
		public void clearTotalTransferredBytesAndTime(){
			m_lGrandTotalBytesTransferred = 0;
			m_lGrandTotalTransferTime = 0;
		}
		/**
		 * Called once per finished file and once per REST status call; nothing here guards against
		 * concurrent calls.
		 */
		public void incrementTotalTransferredBytesAndTime(long lBytes, long lTime){
			m_lGrandTotalBytesTransferred += lBytes;	
			m_lGrandTotalTransferTime += lTime;	
		}
		long getTotalTransferredBytes(){return m_lGrandTotalBytesTransferred;}
		long getTotalTransferredTime(){return m_lGrandTotalTransferTime;}
		
		/**
		 * Stores a copy, so later changes to the caller's object do not reach the list, and the
		 * stored entry starts as QUEUED.
		 */
		public void add(FileToSend fileToSend){
			filesList.add(new FileToSend(fileToSend));
		}
		/**
		 * Appends copies of every entry of the other list in order; an empty list adds nothing.
		 */
		public void add(FilesToSendList filesAdd) {
			int i =0;
			
			for(i = 0; i < filesAdd.count(); i++) {
				add(filesAdd.getAt(i));
			}
			
		}
		/**
		 * Unlike add(FileToSend), the new record goes into the list itself, with no copy in
		 * between.
		 */
		public void add(String fileID, String sourceFile, String target, int lSessionID, String userid, String targetPath, int iDirection, boolean bAttemptHttpFallBackIfPossible, boolean bIsSISCandidate, String strChecksum, String strChecksumAlgorithm){
			FileToSend file = new FileToSend(fileID, sourceFile, target,lSessionID, userid, targetPath, iDirection, bAttemptHttpFallBackIfPossible, bIsSISCandidate, strChecksum, strChecksumAlgorithm);
			filesList.add(file);
		}
		/**
		 * Returns null for an index at or past the end; a negative index is passed on to
		 * LinkedList.get, which throws IndexOutOfBoundsException.
		 */
		public FileToSend getAt(int index){
			if (index >= this.count()){
				return null;
			}else{
				return filesList.get(index);
			}
		}
		public void clear(){
			filesList.clear();
		}
		public void setTransactionID(String strTransactionID){
			m_strTransactionID = strTransactionID;
		}
		
		String getTransactionID(){return m_strTransactionID;}

	}

	// fileNames = source files;
	// Files to send.
	//contains the index 0-n of each file that remains to be uploaded or downloaded
	FilesToSendList m_FilesToSend = new FilesToSendList();
	/**
	 * The thread running run(); getResult compares against it so the router never waits for its
	 * own wake-up, and TerminateMessageRouter waits for its end only when called from another
	 * thread.
	 */
	private Thread messageRouterThread = null;
	// Stored status.
	ClientStatus storedClientStatus = null;
	// SSH connection.
	SSHConnection m_connection = null;
	// Current session ID.
	int m_lSessionID = -1;
	/**
	 * This chooses how server settings are pushed to the setters. When false they are called
	 * directly (the App path). When true they are called inside AccessController.doPrivileged (the
	 * Applet path).
	 */
	// Indicates whether or not failures of SetFileTransferStatus are reported
	// to the client while holding the connection state lock.
	boolean m_bDoPrivileged = true;
	/**
	 * Together with m_bDoPrivileged this enables the reflection-object or JavaScript route in
	 * propagateStatus; setReflectionObject switches it on whenever an object is given.
	 */
	boolean m_bUseJSListener = false;
	boolean m_bAFTMode = false;
	/**
	 * When true, command methods wait in getResult for the routed status; when false they return a
	 * PENDING status at once. init switches it off for the page, main leaves it on.
	 */
	boolean m_bBlockingMode = true;
	boolean m_bPrintToCommandLine = false;
	boolean m_bDoCompression = false;
	boolean m_bEnableResume = true;
	/**
	 * Selects the certificate constructor of SSHConnection in connectToServer when no service
	 * ticket is set.
	 */
	boolean m_bLandLord = false;
	/*
	* use these variables to store the settings received from the server
	*/
	boolean m_bDoEncryption = true;
	boolean m_bUseMAC = false;
	int m_iAttachmentMaxSize = 0;
	int m_iAttachmentOffloadingType = 0;
	int m_iAttachmentAutoMinSize = 0;
	/**
	 * Retry settings from the server profile, stored and traced; the transfer code shown here uses
	 * only the integrity retry values.
	 */
	int m_iRetries = 0;
	int m_iRetryInterval = 1;
	/**
	 * m_iIntegrityRetries is what the profile delivered, m_iIntegrityRetriesTotal the budget that
	 * new entries and retry counters use; the profile sets both to the same value, default total
	 * 2.
	 */
	int m_iIntegrityRetries = 0;
	int m_iIntegrityRetriesTotal = 2;
	String m_strEmailTemplate = "";
	String m_strAgreementTemplate = "";
	boolean m_bAgreementTemplateOverridable = false;
	int m_iReminders = 0;
	int m_iFirstReminder = 0;
	int m_iReminderInterval = 0;
	boolean m_bReceiverNotificationsOverridable = false;
	boolean m_bNotifyOnUploadSuccess = false;
	boolean m_bNotifyOnUploadFailure = false;
	boolean m_bNotifyOnDownloadOfOneFileByAllReceivers = false;
	boolean m_bNotifyOnDownloadOfOneFileByOneReceiver = false;
	boolean m_bNotifyOnDownloadOfAllFilesByAllReceivers = false;
	boolean m_bNotifyOnDownloadOfAllFilesByOneReceiver = false;
	boolean m_bSenderNotificationsOverridable = false;
	/**
	 * Expiration length and its unit; the profile trace prints the unit codes as 0 days, 1 weeks,
	 * 2 months and 3 seconds.
	 */
	int m_iXferExpiration = 0;
	int m_iXferExpirationMagnitude = 0;
	boolean m_bLifeCycleOverridable = false;
	String m_strSecureServerHostname = "";
	/* *******************************/
	/* ***     gets and sets     ***/
	/* *******************************/
	int m_iSecureServerPort = 0;
	/* ***********************************************************************************************/
	/* ***     Tracing override indicator                                                          ***/
	boolean m_bTracingOverride = false;
	boolean m_bAttachmentsOverrideable = false;
	int m_iSendFolderSupport = 0;
	/* ***********************************************************************************************/
	/*
	 * max no of enterprise users.
	 */
	/* ***********************************************************************************************/
	int m_nMaxNoOfEnterpriseUsers = 0;
	/* ***********************************************************************************************/
	/*
	 * max no of enterprise receivers.
	 */
	/* ***********************************************************************************************/
	int m_nMaxNoOfEnterpriseReceivers = 0;
	/* ***********************************************************************************************/
	/*
	 * Whether recipients have to authenticate.
	 */
	boolean m_bRecipientAuthenticationRequired = true;
	/* ***********************************************************************************************/
	/*
	 * Whether recipients are invited automatically.
	 */
	/* ***********************************************************************************************/
	boolean m_bAutoInviteRecipients = true;
	/* ***********************************************************************************************/
	/*
	 * If set, this value will allow the user to change the Recipient
	 * Authentication setting at their discretion
	 */
	/* ***********************************************************************************************/
	boolean m_bRecipientAuthenticationOverridable = false;
	/**
	 * Prevents a second router: connectToServer starts one only while this is false, and run sets
	 * it back to false on exit so a later connect starts a new one.
	 */
	boolean m_bClientStatusThreadStarted = false;
	/**
	 * Checked by the router after each take; whoever sets it also queues a blank status so the
	 * blocked take returns and the flag is seen.
	 */
	AtomicBoolean m_bStopClientStatusThread = new AtomicBoolean(false);
	/**
	 * While either trace-file flag is set, getClientStatus prefixes the session message so the
	 * page shows that a trace file is being moved.
	 */
	boolean m_bUploadingTraceFile = false;
	boolean m_bDownloadingTraceFile = false;
	
	public String m_strCertificatePfxFilename = "";
	public String m_strCertificatePassPhrase = "";
	public String m_strPrivateKeyFileName = "";
	public String m_strPublicKeyFileName = "";
	public String m_strUserID = "";
	public String m_strUsername = "";
	public String m_strPassword = "";
	public String m_strHostname = "";
	///////////////
	// Web Service
	// server URL path name for HTTP requests
	public String m_strURLPathName = "";
	public String m_strContext = "";
	public String m_strBasePathIncludingContext = "";
	/**
	 * When not empty, connectToServer authenticates with the username and this ticket instead of
	 * the password or certificate.
	 */
	public String m_strServiceTicket = "";
	public String m_strServiceTicketForTrace = "";
	// remote port
	///< initialize normal SSH port
	public int m_iSSHPort = 22;
	// remote port
	///< initialize normal HTTP port
	public int m_iHTTPPort = 80;
	///< optional. if empty, assume same as in m_strHostname
	public String m_strHTTPHostname = "";
	/**
	 * Used with a trailing colon: applySessionProfileFromServer and getLicenseInfoFromServer add
	 * one when missing, so "http" and "http:" both work.
	 */
	public String m_strProtocol = "http";
    public boolean m_bUseLoggedInCredentials = true;
    public String m_strIPAddressUserName = "";
    /**
     * Base URL for HTTP transfers; http commands carry it, and connectToServer sends a check
     * request to it before switching to pure HTTP.
     */
    public String m_strHttpTransferUrl;
	/* 
	 * if this variable is true then java, aftsocket and SSHConnection will not be used so the 
	 * entire transfer engine will use HTTP transfers
	 */
    public boolean m_bUsePureHttpProtocol = false;
    public String m_strDefaultTransferServerID = "";
	// if true, does NOT
	// request the session
	// profile from the server
    private boolean m_bIgnoreServerSettings = true;
    /**
     * Set once the profile request succeeded, so later connects only copy the stored secure host
     * and port instead of asking again.
     */
    private boolean m_sessionProfileApplied = false;
	public String m_strRecipient = "";
	
	public com.weldero.mft.sshclient.Trace m_Trace = null;
	public static String m_strTraceFileName = ""; 
	
	long m_lBytesTransfered = 0;
	boolean m_bConnected = false;
	boolean m_bTransferring = false;
	int m_iAppletSessionID = -1;
	/**
	 * Last result of connectToServer: 0 when connected, -1 after a disconnect or a failure before
	 * connecting, otherwise the raw failure code plus 1000, which getStatusMessage strips again.
	 */
	int m_iConnectionStatus = -1;
	boolean m_bTraceEnabled = false;
	int m_iTraceLevel = 0;

	public String m_strLastErrorMessage = "";
	Timing t = new Timing("manager");
    
	/**
	 * Starts true, meaning no router runs; run sets it false when it starts and true when it ends,
	 * and TerminateMessageRouter and shutDown poll it.
	 */
	AtomicBoolean m_bStopThread  = new AtomicBoolean(true);

	// Storm transfer tuning settings; -1 means not set
	// Storm UDP transfer settings
	protected int m_iStormSendRate = -1;
	//------------------------------------------------------------------------
	//
	// Storm Settings 
	//
	//------------------------------------------------------------------------
	protected int m_iStormMaxSendRate = -1;
	/**
	 * Each Storm value is cached here for the transport: a setter forwards the value when the
	 * socket is open and stores it either way; a getter refreshes it from an open socket and
	 * otherwise returns the cache, -1 until something sets it.
	 */
	protected int m_iStormRetransmitTime = -1;
    protected int m_iStormACKInterval = -1;
    protected int m_iStormACKSize = -1;
	protected int m_iStormRetransmitTimeout = -1;
    protected int m_iStormPacketSize = -1;
    protected int m_iStormUDPReceiveBuffer = -1;
    protected int m_iStormUDPSendBuffer = -1;
	/**
	 * The setter stores only 0 or 1, so -1 means nothing has been set or read yet.
	 */
	// 0 - false; 1 - true; -1 - default setting
    protected int m_iStormIsFixedSendRate = -1;
    protected int m_iStormStatsInterval = -1;
    protected int m_iStormLossThreshold = -1;
    protected int m_iStormToleratedLoss = -1;
	protected int m_iStormSendRateIncreasePercentage = -1;
	// 0 - false; 1 - true; -1 - default setting
	protected int m_iStormIsHybridMode = -1;
	
    /**
     * Read by resetStormHybridMode and the profile code; with UDP switched off the hybrid mode is
     * forced to 1.
     */
    protected boolean m_bUseUDP = true;
    /**
     * Profile setting that lets connectToServer switch to pure HTTP when the secure connection
     * fails; it is taken from the profile only when the profile named a secure host.
     */
    protected boolean m_bEnableHTTPFailOver = false;

	// trace control
	protected int m_iStormRemoteTraceLevel = -1;
	protected String m_strStormRemoteTraceFile = "";
	/**
	 * The low byte is the TCP service class and the next byte the UDP one, as the trace lines
	 * split it; e.g. 0x0A14 gives TCP 20 and UDP 10.
	 */
	protected int m_iServiceClass = 0;
	protected int m_iStormThresholdLatencyForTCP = -1;

	private final long serialVersionUID = -2466744581021562886L;
	/**
	 * Makes disconnectInternal print its console message only once per connect; connectToServer
	 * clears it.
	 */
	private boolean m_bIssuedDisconnectMsg = false;
	/**
	 * Single request object shared by the profile, license, status and token calls; the WebRequest
	 * factory creates it once with the first host settings and afterwards only renames it, so
	 * later host or port arguments have no effect.
	 */
	private WebRequest m_WebRequest = null;
	/**
	 * Cache for getWebServiceURL; once non-empty it is returned as is.
	 */
	public String m_strWebRequestURL = "";
	// index of the current file; -1 until getNextFile is first called
	private int m_arrIndex = -1;
	/**
	 * True between a successful Started status and a final one; statusAvailable treats ERROR, EXIT
	 * and UDP_ERROR as failures of the current file only while it is set, and a partial download
	 * is deleted on stop only then.
	 */
	private Boolean m_bTransferInProgress = false;
	/**
	 * Returned by disconnect: true once disconnectInternal has stopped at least one session since
	 * the last connect.
	 */
	private boolean bSessionStopPosted = false;
	/**
	 * Order matters: connection events carry the ordinal as their status, so the page sees 0 for
	 * MGR_DISCONNECTED up to 4 for MGR_SFTP_SESSION.
	 */
	public enum ConnectionState {
		MGR_DISCONNECTED,
		MGR_DISCONNECTING,
		MGR_CONNECTING,
		MGR_CONNECTED,
		MGR_SFTP_SESSION,
	}

	// Lock shared by stop() and performPauseCleanup().
	private final Object m_pauseStopLock = new Object();
	/**
	 * Changed under m_connectionStateMutex in connectToServer and disconnectInternal;
	 * disconnectInternal uses it to detect a second call.
	 */
	ConnectionState m_ConnectionState = ConnectionState.MGR_DISCONNECTED;
	// Guards changes of the transfer state.
	private Object m_connectionStateMutex = new Object();
	// Direction of the current transfer.
	// 0 means download, 1 means upload
	private int m_iTransferDirection = DOWNLOAD; // default is to download
	/* ****************************************************************************************/
	/*
	 * Copy of the ClientStatus that we are currently using to notify the
	 * client.
	 */
	/* ****************************************************************************************/
	private ClientStatus m_blockingModeClientStatus = null;
	/**
	 * Created on first use by getLocalFileChooser and dropped when the applet stops.
	 */
	private LocalFileChooser m_LocalFileChooser = null;

	/**
	 * Command-line entry: builds a Manager that prints to the console and lets SSHsftp parse and
	 * run the arguments. Any exception becomes exit code 1, and System.exit ends the process
	 * either way, which also ends a router thread if one was started.
	 */
	public static void main(String[] args) throws IllegalBlockSizeException, BadPaddingException, IOException, InterruptedException {
        int exitCode = 0;
        try{
	        Manager manager = new Manager();
	        manager.setPrintToCommandLine(true);
	        SSHsftp helper = new SSHsftp(manager);
	        exitCode = helper.runCommandLine(args);
        } catch (Exception e){
            System.out.printf("\n***: Exception: %s\r\n***", e.toString());
            Trace.printException(e);
            e.printStackTrace();
            exitCode = 1;
        }
        System.exit(exitCode);
    }
	/* ******************************************************************************* */
	/*
	 * Results that a state can return.
	 */
	/* ******************************************************************************* */
	public enum StateResult {
		SUCCESS, FAILED, DELAYED, PAUSED, CANCELLED,
	}

	/**
	 * Only sets up the timing helper; connection, router and tracing start later, in
	 * connectToServer.
	 */
	public Manager() {
		t.setTraceLevel(256);
		t.setTraceDetails(false);
	}

	/**
	 * Stops the router started by connectToServer. The stop flag is set before a blank status is
	 * queued, so the blocked take returns and run sees the flag and exits. A caller on another
	 * thread then polls m_bStopThread every 100 ms until run has finished; on the router thread
	 * itself only the request is posted.
	 */
	public void TerminateMessageRouter(){
		
		doSysOut("TerminateMessageRouter() Entry");
		// m_bStopThread false means a router is running; with none running there is nothing to
		// stop.
		if(m_bStopThread.get() == false){
			doSysOut("TerminateMessageRouter() thread is not stopped");
			doSysOut("TerminateMessageRouter() set stop flag and add exit status");
			m_bStopClientStatusThread.set(true);
			// The blank status only wakes the take; run checks the stop flag before using it.
			m_clientNotificationQueue.add(new ClientStatus());
			if(messageRouterThread != null && (Thread.currentThread().getId()!=messageRouterThread.getId())){
				while( m_bStopThread.get() == false){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
				}
				doSysOut("TerminateMessageRouter() thread has stopped");
			}
			else{
				doSysOut("TerminateMessageRouter() thread stop request posted");
			}

		}
		doSysOut("TerminateMessageRouter() Exit");
	}

	/**
	 * Fixed identification strings written into the startup trace line by connectToServer.
	 */
	public String getModuleDescription(){return "OpenText Secure MFT Client";}
	public String getModuleVersion(){return "1.0.0.1621";} 
	public String getModuleBuildDate(){return "2014-11-19";}
	public String getModuleBuildTime(){return "09.22.32";}
    public String getModuleSVNRevision(){return Integer.toString(20489);}

	/**
	 * Maps category 1 or 2 to a preset level mask and any other value to level 0, which is stored
	 * but does not call enableTracing.
	 */
	public void setTraceCategory(int iTraceLevel) {
		Trace.println(1, "Manager.setTraceLevel request to set index to : " + iTraceLevel); 
	      
		// category index 1 or 2 maps to a preset trace level mask
		int newTraceLevel = 0;
		if(iTraceLevel == 1){
			newTraceLevel = 41223;
		}
		else if (iTraceLevel == 2){
			newTraceLevel = 43335;
		}
		setTraceLevelInternal(newTraceLevel);
	}

	public void setTraceLevel(int iTraceLevel) {
		Trace.println(1, "Manager.setTraceLevel request to set level to : " + iTraceLevel); 
		setTraceLevelInternal(iTraceLevel);		
	}
	/**
	 * Stores the level here and in Trace; a positive level also opens the trace file through
	 * enableTracing, which only works once a file name has been set.
	 */
	private void setTraceLevelInternal(int iTraceLevel) {
        m_iTraceLevel = iTraceLevel;
        Trace.setTraceLevel(m_iTraceLevel);
		if(m_iTraceLevel > 0){
			enableTracing();
		}
		Trace.println(1, "Manager.setTraceLevel setting trace level to : " + Integer.toString(iTraceLevel)); 
	}
	public void setTraceEnabled(boolean bEnabled) {
		setTraceEnabledInternal(bEnabled);		
	}
	/**
	 * Enabling reapplies the stored level, or 2 when Trace reports a negative level, and sends any
	 * remembered remote trace settings to the transport; disabling switches Trace off and drops
	 * the instance only when one was created.
	 */
	private void setTraceEnabledInternal(boolean bEnabled) {
        if(bEnabled){
        	if(Trace.getTraceLevel() < 0){
        		m_iTraceLevel = 2; // set a reasonable trace level
        		Trace.setTraceLevel(m_iTraceLevel);
            }
        	else{
        		Trace.setTraceLevel(m_iTraceLevel);
        	}
        	// Only a positive remembered level and a non-empty file name are resent, so the unset
        	// defaults never reach the transport.
        	if(m_iStormRemoteTraceLevel > 0 ){
            	setStormRemoteTraceLevel(m_iStormRemoteTraceLevel);
            }
            if (!m_strStormRemoteTraceFile.isEmpty()){ 
            	setStormRemoteTraceFile(m_strStormRemoteTraceFile);
            }
            if(m_Trace != null){
            	Trace.setTraceEnabled(true);
            }
        }
        else{
        	if(m_Trace != null){
        		Trace.setTraceEnabled(false);
        		m_Trace = null;
        	}
        }
	}
	/**
	 * Sets the name both here and in Trace; it takes effect at the next enableTracing call.
	 */
	public void setTraceFile(String strFileName) {
		Trace.println(1, "Manager.setTraceFile: " + strFileName); 
		m_strTraceFileName = strFileName;
        Trace.m_strTraceFileName = m_strTraceFileName;
        
	}
	public void setUseUDP(boolean useUDP){
		m_bUseUDP = useUDP;
    }
	public boolean useUDP() { return m_bUseUDP;}

    /**
     * Obtains the trace instance for the configured file when the level is positive and a file
     * name is known; otherwise it does nothing, so callers may invoke it before any trace line.
     */
    void enableTracing(){
	    if((Trace.getTraceLevel() > 0) && (!m_strTraceFileName.isEmpty())){
	    	m_Trace = Trace.getInstance(m_strTraceFileName, m_bDoPrivileged, m_bPrintToCommandLine);
	    	if(Trace.getTraceLevel() < 0){
	    		Trace.setTraceLevel(2);
	        }
	    }
	}

    /**
     * Adaptive is the opposite of a fixed send rate, so this stores the inverted flag through
     * setStormFixedSendRate.
     */
    public void setStormAdaptiveMode(boolean fAdaptive) {

		setStormFixedSendRate(!fAdaptive);
    }
	/**
	 * Returns 1 only when the fixed flag reads 0; the unset value -1 therefore reports 0, not
	 * adaptive.
	 */
	public int getStormAdaptiveMode() {
		
		return (getStormFixedSendRate() == 0) ? 1 : 0;
    }
	/**
	 * Pattern of every Storm setter: forward to the transport only when connection, transport and
	 * socket exist and the socket is open, then cache the value either way so a later connection
	 * can be configured from it.
	 */
	public void setStormSendRateIncrease(int stormSendRateIncreasePercentage) {

		Trace.println(2, "Manager set Storm Send Rate Increase to " + Integer.toString(stormSendRateIncreasePercentage)); 
		
		if(m_connection != null &&
				m_connection.m_transport != null &&
				m_connection.m_transport.m_SocketServer != null &&
				!m_connection.m_transport.m_SocketServer.isClosed()){
			m_connection.m_transport.setStormSendRateIncrease(m_connection.m_transport.m_SocketServer,stormSendRateIncreasePercentage);
		}
		m_iStormSendRateIncreasePercentage = stormSendRateIncreasePercentage;

    }
	/**
	 * Pattern of every Storm getter: the live transport value wins and refreshes the cache;
	 * without an open socket the cached value is returned.
	 */
	public int getStormSendRateIncrease() {
		
		if(m_connection != null &&
				m_connection.m_transport != null &&
				m_connection.m_transport.m_SocketServer != null &&
				!m_connection.m_transport.m_SocketServer.isClosed()){
			m_iStormSendRateIncreasePercentage = m_connection.m_transport.getStormSendRateIncrease(m_connection.m_transport.m_SocketServer);
		}
		return m_iStormSendRateIncreasePercentage;
    }

	public void setStormSendRate(int stormSendRate) {

		Trace.println(2, "Manager setStormSendRate to " + Integer.toString(stormSendRate)); 
		
		if(m_connection != null &&
				m_connection.m_transport != null &&
				m_connection.m_transport.m_SocketServer != null &&
				!m_connection.m_transport.m_SocketServer.isClosed()){
			m_connection.m_transport.setStormSendRate(m_connection.m_transport.m_SocketServer,stormSendRate);
		}
		m_iStormSendRate = stormSendRate;

    }
	public int getStormSendRate() {
		
		if(m_connection != null &&
				m_connection.m_transport != null &&
				m_connection.m_transport.m_SocketServer != null &&
				!m_connection.m_transport.m_SocketServer.isClosed()){
			m_iStormSendRate = m_connection.m_transport.getStormSendRate(m_connection.m_transport.m_SocketServer);
		}
		return m_iStormSendRate;

    }

  /**
   * Besides direct calls, applySessionProfileFromServer passes the profile's MaxTransferRate here,
   * but only when the profile marks it overridable; otherwise the cache keeps -1 or an earlier
   * value.
   */
  public void setStormMaxSendRate(int iValue)
  {
    Trace.println(2, "Manager setStormMaxSendRate to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormMaxSendRate(m_connection.m_transport.m_SocketServer, iValue);
    }
    
    m_iStormMaxSendRate = iValue;
  }

  public int getStormMaxSendRate()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormMaxSendRate = m_connection.m_transport.getStormMaxSendRate(m_connection.m_transport.m_SocketServer);
    }

    return m_iStormMaxSendRate;
  }

  /**
   * Not touched by the server profile, so only explicit callers change it.
   */
  public void setStormRetransmitTime(int iValue)
  {
    Trace.println(2, "Manager setStormRetransmitTime to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormRetransmitTime(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormRetransmitTime = iValue;
  }
  
  public int getStormRetransmitTime()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormRetransmitTime = m_connection.m_transport.getStormRetransmitTime(m_connection.m_transport.m_SocketServer);
    }
    
    return m_iStormRetransmitTime;
  }
  
  public void setStormACKInterval(int iValue)
  {
    Trace.println(2, "Manager setStormACKInterval to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormACKInterval(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormACKInterval = iValue;
  }
  
  public int getStormACKInterval()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormACKInterval = m_connection.m_transport.getStormACKInterval(m_connection.m_transport.m_SocketServer);
    }
    
    return m_iStormACKInterval;
  }

  public void setStormACKSize(int iValue)
  {
    Trace.println(2, "Manager setStormACKSize to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormACKSize(m_connection.m_transport.m_SocketServer, iValue);
    }
    
    m_iStormACKSize = iValue;
  }
  
  public int getStormACKSize()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormACKSize = m_connection.m_transport.getStormACKSize(m_connection.m_transport.m_SocketServer);
    }


    
    return m_iStormACKSize;
  }
  
  public void setStormRetransmitTimeout(int iValue)
  {
    Trace.println(2, "Manager setStormRetransmitTimeout to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormRetransmitTimeout( m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormRetransmitTimeout = iValue;
  }
  
  public int getStormRetransmitTimeout()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormRetransmitTimeout = m_connection.m_transport.getStormRetransmitTimeout(m_connection.m_transport.m_SocketServer);
    }

    return m_iStormRetransmitTimeout;
  }

  /**
   * The profile's PacketSize reaches the transport through this setter in either profile branch.
   */
  public void setStormPacketSize(int iValue)
  {
    Trace.println(2, "Manager setStormPacketSize to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormPacketSize(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormPacketSize = iValue;
  }
  
  public int getStormPacketSize()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormPacketSize = m_connection.m_transport.getStormPacketSize(m_connection.m_transport.m_SocketServer);
    }
    
    return m_iStormPacketSize;
  }
  
  public void setStormUDPReceiveBuffer(int iValue)
  {
    Trace.println(2, "Manager setStormUDPReceiveBuffer to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormUDPReceiveBuffer(m_connection.m_transport.m_SocketServer, iValue);
    }
    
    m_iStormUDPReceiveBuffer = iValue;
  }
  
  public int getStormUDPReceiveBuffer()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormUDPReceiveBuffer = m_connection.m_transport.getStormUDPReceiveBuffer(m_connection.m_transport.m_SocketServer);
    }

    return m_iStormUDPReceiveBuffer;
  }

   public void setStormUDPSendBuffer(int iValue)
  {
    Trace.println(2, "Manager setStormUDPSendBuffer to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormUDPSendBuffer(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormUDPSendBuffer = iValue;
  }
  
  public int getStormUDPSendBuffer()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormUDPSendBuffer = m_connection.m_transport.getStormUDPSendBuffer(m_connection.m_transport.m_SocketServer);
    }
    
    return m_iStormUDPSendBuffer;
  }
  
  /**
   * Set from the profile's ThresholdLatencyForTCP; stored whether or not a socket is open.
   */
  public void setStormThresholdLatencyForTCP(int iValue)
  {
    Trace.println(2, "Manager setStormThresholdLatencyForTCP to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormThresholdLatencyForTCP(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormThresholdLatencyForTCP = iValue;
  }
  
  public int getStormThresholdLatencyForTCP()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormThresholdLatencyForTCP = m_connection.m_transport.getStormThresholdLatencyForTCP(m_connection.m_transport.m_SocketServer);
    }
    
    return m_iStormThresholdLatencyForTCP;
  }
  
  /**
   * Stores 1 for fixed and 0 for adaptive, so after any call the cached value is never -1 again.
   */
  public void setStormFixedSendRate(boolean flag)
  {
    Trace.println(2, "Manager setFixedSendRate to " + Boolean.toString(flag));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormFixedSendRate(m_connection.m_transport.m_SocketServer, flag);
    }

    m_iStormIsFixedSendRate = (flag)?( 1 ):( 0 );
  }
  
  /**
   * Converts the transport's boolean to the same 1 or 0 encoding as the cache.
   */
  public int getStormFixedSendRate()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormIsFixedSendRate = (m_connection.m_transport.isStormFixedSendRate(m_connection.m_transport.m_SocketServer))?( 1 ):( 0 );
    }

    return m_iStormIsFixedSendRate;
  }

  public void setStormStatsInterval(int iValue)
  {
    Trace.println(2, "Manager setStormStatsInterval to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormStatsInterval(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormStatsInterval = iValue;
  }
  
  public int getStormStatsInterval() throws SocketException
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormStatsInterval = m_connection.m_transport.getStormStatsInterval(m_connection.m_transport.m_SocketServer);
    }

    return m_iStormStatsInterval;
  }
  
  public void setStormLossThreshold(int iValue)
  {
    Trace.println(2, "Manager setStormLossThreshold to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormLossThreshold( m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormLossThreshold = iValue;
  }
  
  public int getStormLossThreshold() throws SocketException
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormLossThreshold = m_connection.m_transport.getStormLossThreshold(m_connection.m_transport.m_SocketServer);
    }

    return m_iStormLossThreshold;
  }
  
  public void setStormToleratedLoss(int iValue)
  {
    Trace.println(2, "Manager setStormToleratedLoss to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormToleratedLoss(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormToleratedLoss = iValue;
  }

  public int getStormToleratedLoss()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormToleratedLoss = m_connection.m_transport.getStormToleratedLoss(m_connection.m_transport.m_SocketServer);
    }
    return m_iStormToleratedLoss;
  }

  /**
   * With UDP allowed the mode returns to -1, meaning nobody has chosen; with UDP off it is forced
   * to 1.
   */
  public void resetStormHybridMode()
  {
    m_iStormIsHybridMode = (useUDP()) ? (-1) : (1);
  }

  public void setStormHybridMode(boolean flag)
  {
    Trace.println(2, "Manager setStormHybridMode to " + Boolean.toString(flag));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormHybridMode(m_connection.m_transport.m_SocketServer, flag);
    }

    m_iStormIsHybridMode = (flag)?( 1 ):( 0 );
  }

  /**
   * Returns 2 in pure HTTP mode without looking at any socket. Otherwise it reads the live flag,
   * inside doPrivileged when m_bDoPrivileged is set, and falls back to the cached -1, 0 or 1.
   */
  public int getStormHybridMode()
  {
    if(m_bUsePureHttpProtocol)
    {
      return 2; // do not even bother checking for UDP
    }

    boolean checkAC = getDoPrivileged();
    if(false == checkAC)
    {
      if(null != m_connection &&
         null != m_connection.m_transport &&
         null != m_connection.m_transport.m_SocketServer &&
         false == m_connection.m_transport.m_SocketServer.isClosed())
      {
        m_iStormIsHybridMode = (m_connection.m_transport.isStormHybridMode(m_connection.m_transport.m_SocketServer))?( 1 ):( 0 );
      }
      return m_iStormIsHybridMode;
    }
    
    // query the transport inside a privileged block
    return (Integer) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        if(null != m_connection &&
           null != m_connection.m_transport &&
           null != m_connection.m_transport.m_SocketServer &&
           false == m_connection.m_transport.m_SocketServer.isClosed())
        {
          boolean flag = m_connection.m_transport.isStormHybridMode(m_connection.m_transport.m_SocketServer);
          m_iStormIsHybridMode = (flag)?( 1 ):( 0 );
        }

        return Integer.valueOf( m_iStormIsHybridMode );
      }
    });
  }
  
  /**
   * Remembered here so setTraceEnabledInternal can resend it once tracing is switched on.
   */
  public void setStormRemoteTraceLevel(int iValue)
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormRemoteTraceLevel(m_connection.m_transport.m_SocketServer, iValue);
    }

    Trace.println(2, "Manager setStormRemoteTraceLevel to " + Integer.toString(iValue));
    m_iStormRemoteTraceLevel = iValue;
  }

  public int getStormRemoteTraceLevel()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormRemoteTraceLevel = m_connection.m_transport.getStormRemoteTraceLevel(m_connection.m_transport.m_SocketServer);
    }

    return m_iStormRemoteTraceLevel;
  }
  
  /**
   * connectToServer sets this to the first file ID plus _trace.txt when tracing override is on and
   * files are queued, e.g. file 123 gives 123_trace.txt.
   */
  public void setStormRemoteTraceFile(String strValue)
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormRemoteTraceFile(m_connection.m_transport.m_SocketServer, strValue);
    }

    Trace.println(2, "Manager setStormRemoteTraceFile to " + strValue);
    m_strStormRemoteTraceFile = strValue;
  }
  
  public String getStormRemoteTraceFile()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_strStormRemoteTraceFile = m_connection.m_transport.getStormRemoteTraceFile(m_connection.m_transport.m_SocketServer);
    }

    return m_strStormRemoteTraceFile;
  }
  
  /**
   * Carries both service classes in one int, TCP in the low byte and UDP in the next.
   */
  public void setStormServiceClass(int iValue)
  {
    Trace.println(2, "Manager setStormServiceClass to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormServiceClass(m_connection.m_transport.m_SocketServer, iValue);
    }
    
    m_iServiceClass = iValue;
  }
  
  public int getStormServiceClass()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iServiceClass = m_connection.m_transport.getStormServiceClass(m_connection.m_transport.m_SocketServer);
    }

    return m_iServiceClass;
  }

	/**
	 * Maps a connection status to a message key. Codes above 1000 are failures that
	 * connectToServer raised by 1000, so 1007 gives ConnectionFailedConnect like 7. Code 2 carries
	 * the last error text when one is known; codes not listed return an Unknown code text with the
	 * reduced number.
	 */
	public String getStatusMessage(int code)
	{
	    if(code > 1000)
	      code -= 1000;
	
	    switch(code)
	    {
	    case -1: return "ConnectDisconnected";
	    case 0:  return "ConnectConnected";
	    case 1:  return "ConnectionInProgress";
	    case 2:  return m_strLastErrorMessage.isEmpty() ? "ConnectionFailedNotCategorized" : ("FAILED  " + m_strLastErrorMessage);
	    case 3:  return "ConnectionFailedAuthFailed";
	    case 4:  return "ConnectionFailedBind";
	    case 5:  return "ConnectionFailedRoute";
	    case 7:  return "ConnectionFailedConnect";
	    case 8:  return "ConnectionFailedUnknownHost";
	    case 9:  return "ConnectionFailedBadProtocol";
	    case 10: return "ConnectionFailedConnectTimeout";
	    case 11:
	        return "ConnectionFailedHandshakeTimeout";
	    }
	    return "Unknown code: " + code;
	}
	
	/**
	 * Raw value of the last connect, including the 1000 offset for failures.
	 */
	public int getLastStatus()
	{
		return m_iConnectionStatus;
	}
	
	public String getLastStatusMessage()
	{
		return getStatusMessage(getLastStatus());
	}
		
		// ============================================>  Modify Connection !!!
				
		public int connectToServer()
			{
			// Connects and blocks until the connection thread reports a result or
			// SSHConstants.m_iSocketTimeOut seconds pass. Unless ignored, the profile is applied
			// first; then an SSHConnection is built with ticket, certificate or password
			// credentials, the router is started once, and connection events carrying the state
			// ordinal go out before and after. Returns 0 on success, -1 when the profile or the
			// wait fails, otherwise the raw code plus 1000.
			bSessionStopPosted = false;
			Manager.doSysOut( Trace.timeStamp(true) + " ****   Manager: Connect To Server . ENTRY" );

			if (!m_bIgnoreServerSettings)
				{
    		    // A profile failure ends the call before any connection object exists, with
    		    // MGR_DISCONNECTED reported to the listeners.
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

            // Remote trace output is named after the first queued file, so this has to run after
            // the files were added.
            if(m_bTracingOverride)
               if(m_FilesToSend.count()>0)
                    {
                    String strRemoteFileName = m_FilesToSend.getAt(0).m_strFileID;
                    setStormRemoteTraceFile( strRemoteFileName + "_trace.txt");
                    }
            
            // Tracing is switched on here so that the startup line below already reaches the trace
            // file.
            enableTracing();  
		    t.startTiming();

            m_bIssuedDisconnectMsg = false;
            
			Date now = new Date();
			SimpleDateFormat f = new SimpleDateFormat("yyyy.MM.dd  hh:mm:ss:SSS a");
			String strNow = f.format(now);
			String str = String.format("Manager.connectToServer: %s (%s built %s %s, revision %s)\n*** Session Manager Startup on %s",
										getModuleDescription(), getModuleVersion(), getModuleBuildDate(), getModuleBuildTime(), getModuleSVNRevision(), strNow);
			Trace.printf(1, "%s\n", new Object[] { str });
                
            // The mutex is held until the method returns, so disconnectInternal, statusAvailable
            // and connectionStatusAvailable called from other threads wait for the attempt to
            // finish; the connection thread reports through addStatusToQueue, which takes no lock.
            synchronized(m_connectionStateMutex)
			    {
                m_ConnectionState = ConnectionState.MGR_CONNECTING;
                // Sessions and the connection of an earlier attempt are forgotten before the new
                // one is built.
                m_sftpSessions.clear();
                m_connection = null;
                
				// A service ticket wins over a certificate, and a certificate over username and
				// password.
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
					
				// Options are copied before the connection thread starts, since that thread reads
				// them while connecting.
				m_connection.m_bDoPrivileged = m_bDoPrivileged;
				m_connection.m_bAFTMode 	= m_bAFTMode;
				m_connection.m_bDoCompression = m_bDoCompression;
				m_connection.m_bDoEncryption = m_bDoEncryption;
				m_connection.m_bUseMAC		= m_bUseMAC;
				
				// Started only once per Manager until run exits; the router has to exist before
				// any session statuses are queued.
				if (m_bClientStatusThreadStarted == false)
					{
					m_bClientStatusThreadStarted = true;
					m_bStopClientStatusThread.set(false);
					Manager.doSysOut("Manager Message Router started");
			
					messageRouterThread = new Thread(this, "Manager Message Router");
					messageRouterThread.start();
					}
	
				// ========================================= CONNECT !!
				m_statusQueue.clear();
				ClientStatus status = new ClientStatus();
                status.m_iStatus  = m_ConnectionState.ordinal();
				connectionStatusAvailable(status);
			
				// The status queue was cleared just above, so the first value polled below is this
				// attempt's result and not one left over from an earlier connection.
				m_connection.startConnectionThread();

				// ==========================================>  now, block on queue till we get message that we are connected - or timout
				try 
					{
					// A NULL means timeout
					Integer iStatus = m_statusQueue.poll(SSHConstants.m_iSocketTimeOut, TimeUnit.SECONDS);
		
					// A timeout is split by how far the attempt got: a connected transport means
					// the handshake stalled (11), otherwise the connect itself timed out (10).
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
		    	
				    // 0 and 1 keep the connection state; codes 2, 4 to 8 and 10 may switch to pure
				    // HTTP; every other code, such as 3 for failed authentication or 11, fails at
				    // once.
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
						    if(nextFile != null)
                                {
                                // httpCheckConnection is evaluated here for the log text and again
                                // in the condition below, so up to two check requests go out.
                                Manager.doSysOut("connectToServer() connect failed (Raw status ="+Integer.toString(m_iConnectionStatus) +
                                    ")  Profile allows HTTP fallback = " + Boolean.toString(m_bEnableHTTPFailOver) +
                                    ", File allows HTTP fallback = " + Boolean.toString(nextFile.m_bAttemptHttpFallBackIfPossible) + 
                                    ",  Connection Verification = " + Boolean.toString(httpCheckConnection(m_strHttpTransferUrl)) +
                                    "."
                                    );
                                // All three must hold: the profile allows failover, the file
                                // allows it, and the transfer URL answers 200. Then pure HTTP mode
                                // is switched on and the call reports success with status 0.
                                if(m_bEnableHTTPFailOver && 
                                   nextFile.m_bAttemptHttpFallBackIfPossible &&  // file allows fallback
                                   httpCheckConnection(m_strHttpTransferUrl))    // http server responds
                                    {
                                    Manager.doSysOut("connectToServer() Allow HTTP failover = TRUE. Setting Use HTTP flag and responding with CONNECTED");
                                    // The offset only serves the trace line; the status is set to
                                    // 0 right after.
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
							// Failures without an HTTP fallback end here with the offset applied.
							m_ConnectionState = ConnectionState.MGR_DISCONNECTED;
							break;
						    }
						    
					    default:
						    m_iConnectionStatus += 1000;
						    m_ConnectionState = ConnectionState.MGR_DISCONNECTED;
						    break;
					    }
	
				    // Any non-zero result, including 1 for an attempt still connecting, shuts the
				    // half-built connection down and drops it.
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
				    // An interrupted wait is treated like a failure before connecting: status -1
				    // and MGR_DISCONNECTED.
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

        /**
         * Opens a channel named term with the standard packet and window sizes and returns its
         * number, or -1 when none could be created.
         */
        public int startTelnetSession()
            {
            int iChannel = m_connection.startChannel("term", SSHConstants.m_iChannelLocalPacketSize, SSHConstants.m_iChannelLocalWindowSize).m_iChannel;
		
            if( iChannel == -1)
                {
                Trace.println(1,"\nUnable to create TERM channel session\n");
                return iChannel;
                }

            return iChannel;
            }

        /**
         * Same as startTelnetSession but with the caller's string as the channel name.
         */
        public int startSession(String strCommand) 
			{
			int iChannel = m_connection.startChannel(strCommand, SSHConstants.m_iChannelLocalPacketSize, SSHConstants.m_iChannelLocalWindowSize).m_iChannel;
		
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

		/**
		 * Profile request without the download identifiers.
		 */
		public int applySessionProfileFromServer()
			{
			return applySessionProfileFromServer("","");
			}

	// apply session profile
	// Returns 1 on success and -1 if the settings could not be obtained
    public int applySessionProfileFromServer(String DownloadFileId, String DownloadTID) {
		
		// Fetches the session profile once per Manager and applies it. Ignored settings count as
		// success; a repeat call only copies the stored secure host and port into m_strHostname
		// and m_iSSHPort.
		if(m_bIgnoreServerSettings)
			return 1;
		
		// effecting server session profile only once
		if(m_sessionProfileApplied)
		{
			// The secure host and port stored by the first successful call become the SSH target
			// again.
			m_strHostname = getSecureServerHostname();
			m_iSSHPort = getSecureServerPort();
			return 1;
		}
		
		try
		{
            ClientStatus clientStatus = new ClientStatus();
            clientStatus.m_iStatus = ClientStatus.STATUS_WEB_REQUEST;
            clientStatus.m_strMessage = "Registering transfer with server.";
            statusAvailable(clientStatus);

            // Ensures a trailing colon, so "https" becomes "https:" as the request and the base
            // path expect.
            String protocol = m_strProtocol;
            if (!protocol.endsWith(":"))
            {
                protocol += ":"; // Append colon to the protocol
            }

            WebRequest wr = WebRequest("ProcessKoolerProfile", getHTTPHostname(),
                m_iHTTPPort, protocol, m_strURLPathName);
            wr.addParameter("ClientTime", new SimpleDateFormat("HH:mm:ss").
                format(new Date()));
            // The optional download identifiers travel in a single ServerID parameter, which is
            // added only when at least one of them is given.
            String tidParams = "";
            if (DownloadFileId != null && !DownloadFileId.isEmpty()) {
                tidParams += "DownloadFileId=" + DownloadFileId;
            }
            if (DownloadTID != null && !DownloadTID.isEmpty()) {
                tidParams += "DownloadTID=" + DownloadTID;
            }
            if (!tidParams.isEmpty()) {
                wr.addParameter("ServerID", tidParams);
            }
            // A failed send skips all applying and still reaches the end of the method, returning
            // 1 with the stored secure values.
            if (wr.send()) {

                // for future transfers not to apply the server setting again
                m_sessionProfileApplied = true;

                // A port that does not parse throws here, after the applied flag was set; the
                // outer catch then returns -1.
                String strHostname = wr.getKeyValue("//SecureServerHostname/text()");
                int iNode = Integer.parseInt(wr.getKeyValue("//SecureServerPort/text()"));

                // An empty host or a port of 0 or less from the server leaves the stored value
                // unchanged.
                if (!strHostname.isEmpty()) {
                    m_strSecureServerHostname = strHostname;
                }
                if (iNode > 0) {
                    m_iSecureServerPort = iNode;
                }

                // Both branches push the host and port through their setters; the privileged one
                // swallows any exception the setters or tracing throw.
                if (!m_bDoPrivileged) {


                    enableTracing(); // for the following trace
                    setSecureServerHostname(m_strSecureServerHostname);
                    setSecureServerPort(m_iSecureServerPort);
	
                    Trace.println(2,
                        "Manager.applySessionProfileFromServer: "
                        + "SecureServerHostname = "
                        + m_strSecureServerHostname);
                    Trace.println(2,
                        "                                       "
                        + "SecureServerPort = "
                        + Integer.toString(m_iSecureServerPort));
					
                } else {


                    String return_value = (String) AccessController.doPrivileged((new PrivilegedAction() {
                            public Object run() {
                                try {


                                    enableTracing(); // for the following trace
                                    setSecureServerHostname(m_strSecureServerHostname);
                                    setSecureServerPort(m_iSecureServerPort);

                                    Trace.println(2,
                                        "Manager.applySessionProfileFromServer: "
                                        + "SecureServerHostname = "
                                        + m_strSecureServerHostname);
                                    Trace.println(2,
                                        "                                       "
                                        + "SecureServerPort = "
                                        + Integer.toString(m_iSecureServerPort));
					


                                    return "";
                                } catch (Exception e) {
                                    return "";
                                } catch (Throwable t) {
                                    return "";
                                }
                            }
                        }));
                }
                // A MaxTransferRate of "0" means no rule applies; only then are the remaining
                // profile values skipped, while host and port above are kept.
                String strText = wr.getKeyValue("//MaxTransferRate/text()");
                if (strText.equalsIgnoreCase("0")) {
                    enableTracing(); // for the following trace
                    Trace.println(2,
                        "Manager.applySessionProfileFromServer: "
                        + "No rule set on the server is to be applied to this connection");
                } else {


                    // The defaults below are overwritten from the reply: any numeric value that
                    // does not parse makes parseInt throw and the whole call return -1, and
                    // boolean values read as false unless the text is "true" in any case.
                    int iMaxSendRate = 0;
                    boolean bMaxSendRateOverridable = false;
                    int iStartingSendRate = 0;
                    boolean bSendRateAutoTune = true;
                    int iPacketSize = 1;
                    boolean bUseUDP = false;
                    boolean bEnableHTTPFailOver = false;
                    int iThresholdLatencyForTCP = 0;
                    boolean bDoEncryption = false;
                    boolean bUseMAC = false;
                    int iAttachmentMaxSize = 0;
                    int iAttachmentOffloadingType = 1;
                    int iAttachmentAutoMinSize = 0;
                    int iRetries = 10;
                    int iRetryInterval = 10;
                    String strEmailTemplate = "";
                    String strAgreementTemplate = "";
                    boolean bAgreementTemplateOverridable = false;
                    int iReminders = 0;
                    int iFirstReminder = 0;
                    int iReminderInterval = 0;
                    boolean bReceiverNotificationsOverridable = false;
                    boolean bNotifyOnUploadSuccess = false;
                    boolean bNotifyOnUploadFailure = false;
                    boolean bNotifyOnDownloadOfOneFileByAllReceivers = false;
                    boolean bNotifyOnDownloadOfOneFileByOneReceiver = false;
                    boolean bNotifyOnDownloadOfAllFilesByAllReceivers = false;
                    boolean bNotifyOnDownloadOfAllFilesByOneReceiver = false;
                    boolean bSenderNotificationOverridable = false;
                    int iXferExpiration = 0;
                    int iXferExpirationMagnitude = 0;
                    boolean bLifeCycleOverridable = false;
                    boolean bAttachmentsOverrideable = false;
                    int iSendFolderSupport = 0;
                    boolean bRecipientAuthenticationRequired = true;
                    boolean bAutoInviteRecipients = true;
                    boolean bRecipientAuthenticationOverridable = false;
                    int iFileIntegrityRetries = 2;
					
                    strText = wr.getKeyValue("//MaxTransferRate/text()");
                    iMaxSendRate = Integer.parseInt(strText);
					
                    strText = wr.getKeyValue("//MaxTransferRateOverridable/text()");
                    bMaxSendRateOverridable = Boolean.parseBoolean(strText);
					
                    strText = wr.getKeyValue("//StartingTransferRate/text()");
                    iStartingSendRate = Integer.parseInt(strText);
					
                    strText = wr.getKeyValue("//TransferRateAutoTune/text()");
                    bSendRateAutoTune = Boolean.parseBoolean(strText);
	
                    strText = wr.getKeyValue("//PacketSize/text()");
                    iPacketSize = Integer.parseInt(strText);

                    strText = wr.getKeyValue("//UseUDP/text()");
                    bUseUDP = Boolean.parseBoolean(strText);
                    // UDP use takes effect at once, before the remaining values are read.
                    setUseUDP(bUseUDP);

                    strText = wr.getKeyValue("//EnableHTTPFailOver/text()");
                    bEnableHTTPFailOver = Boolean.parseBoolean(strText);
					
					strText = wr.getKeyValue("//Encryption/text()");
                    bDoEncryption = Boolean.parseBoolean(strText);
	
                    strText = wr.getKeyValue("//MAC/text()");
                    bUseMAC = Boolean.parseBoolean(strText);
					
					strText = wr.getKeyValue("//ThresholdLatencyForTCP/text()");
                    iThresholdLatencyForTCP = Integer.parseInt(strText);
					
                    strText = wr.getKeyValue("//AttachmentMaxSize/text()");
                    iAttachmentMaxSize = Integer.parseInt(strText);
	
                    strText = wr.getKeyValue("//AttachmentOffloadingType/text()");
                    iAttachmentOffloadingType = Integer.parseInt(strText);
	
                    strText = wr.getKeyValue("//AttachmentAutoMinSize/text()");
                    iAttachmentAutoMinSize = Integer.parseInt(strText);
	
                    strText = wr.getKeyValue("//Retries/text()");
                    iRetries = Integer.parseInt(strText);
	
                    strText = wr.getKeyValue("//RetryInterval/text()");
                    iRetryInterval = Integer.parseInt(strText);
				
                    strText = wr.getKeyValue("//EmailTemplate/text()");
                    strEmailTemplate = strText;
		
                    strText = wr.getKeyValue("//AgreementTemplate/text()");
                    strAgreementTemplate = strText;
	
                    strText = wr.getKeyValue("//AgreementTemplateOverridable/text()");
                    bAgreementTemplateOverridable = Boolean.parseBoolean(strText);
	
                    strText = wr.getKeyValue("//Reminders/text()");
                    iReminders = Integer.parseInt(strText);
	
                    strText = wr.getKeyValue("//FirstReminder/text()");
                    iFirstReminder = Integer.parseInt(strText);
			
                    strText = wr.getKeyValue("//ReminderInterval/text()");
                    iReminderInterval = Integer.parseInt(strText);
	
                    strText = wr.getKeyValue("//ReceiverNotificationsOverridable/text()");
                    bReceiverNotificationsOverridable = Boolean.parseBoolean(strText);
	
                    strText = wr.getKeyValue("//NotifyOnUploadSuccess/text()");
                    bNotifyOnUploadSuccess = Boolean.parseBoolean(strText);
	
                    strText = wr.getKeyValue("//NotifyOnUploadFailure/text()");
                    bNotifyOnUploadFailure = Boolean.parseBoolean(strText);
	
                    strText =
                        wr.getKeyValue("//NotifyOnDownloadOfOneFileByAllReceivers/text()");
                    bNotifyOnDownloadOfOneFileByAllReceivers = Boolean.parseBoolean(strText);
	
                    strText =
                        wr.getKeyValue("//NotifyOnDownloadOfOneFileByOneReceiver/text()");
                    bNotifyOnDownloadOfOneFileByOneReceiver = Boolean.parseBoolean(strText);
	
                    strText =
                        wr.getKeyValue("//NotifyOnDownloadOfAllFilesByAllReceivers/text()");
                    bNotifyOnDownloadOfAllFilesByAllReceivers = Boolean.parseBoolean(strText);
	
                    strText =
                        wr.getKeyValue("//NotifyOnDownloadOfAllFilesByOneReceiver/text()");
                    bNotifyOnDownloadOfAllFilesByOneReceiver = Boolean.parseBoolean(strText);
	
                    strText = wr.getKeyValue("//SenderNotificationsOverridable/text()");
                    bSenderNotificationOverridable = Boolean.parseBoolean(strText);
	
                    strText = wr.getKeyValue("//XferExpiration/text()");
                    iXferExpiration = Integer.parseInt(strText);
	
                    strText = wr.getKeyValue("//XferExpirationMagnitude/text()");
                    iXferExpirationMagnitude = Integer.parseInt(strText);
	
                    strText = wr.getKeyValue("//LifeCycleOverridable/text()");
                    bLifeCycleOverridable = Boolean.parseBoolean(strText);
					
					strText = wr.getKeyValue("//ServiceClass/text()");
                    m_iServiceClass = Integer.parseInt(strText);
					doSysOut("Server Profile: Service Class = " + Integer.toString(m_iServiceClass));
					
					
                    strText = wr.getKeyValue("//AttachmentsOverrideable/text()");
                    bAttachmentsOverrideable = Boolean.parseBoolean(strText);

                    strText = wr.getKeyValue("//SendFolderSupport/text()");
                    iSendFolderSupport = Integer.parseInt(strText);

                    strText = wr.getKeyValue("//RecipientAuthenticationRequired/text()");
                    bRecipientAuthenticationRequired = Boolean.parseBoolean(strText);

                    strText = wr.getKeyValue("//AutoInviteRecipients/text()");
                    bAutoInviteRecipients = Boolean.parseBoolean(strText);

                    strText = wr.getKeyValue("//RecipientAuthenticationOverridable/text()");
                    bRecipientAuthenticationOverridable = Boolean.parseBoolean(strText);

                    strText = wr.getKeyValue("//FileIntegrityRetries/text()");
                    iFileIntegrityRetries = Integer.parseInt(strText);
					
					// The maximum rate is taken only when the profile marks it overridable.
					if(bMaxSendRateOverridable)
					{
						m_iStormMaxSendRate = iMaxSendRate;
						doSysOut( "Server Profile: Max Send Rate = " + Integer.toString(m_iStormMaxSendRate));
					}
						
					
					m_iStormThresholdLatencyForTCP = iThresholdLatencyForTCP;
					doSysOut( "Server Profile: Threshold latency for TCP = " + Integer.toString(iThresholdLatencyForTCP));
					
					m_iStormSendRate = iStartingSendRate;
					doSysOut( "Server Profile: Start Send Rate = " + Integer.toString(m_iStormSendRate));

					// AutoTune true stores 0, meaning adaptive, and false stores 1, meaning fixed.
					m_iStormIsFixedSendRate = bSendRateAutoTune? 0:1 ;
					doSysOut( "Server Profile: Auto tune send rate = " + (bSendRateAutoTune? "yes.":"no."));
					
					m_iStormPacketSize = iPacketSize;
					doSysOut( "Server Profile: Packet size = " + Integer.toString(m_iStormPacketSize));
					
					//if user has not set a preference then use the server setting
					if(m_iStormIsHybridMode == -1)
					    m_iStormIsHybridMode = useUDP()? -1 : 1;
						
					if(!strHostname.isEmpty() ) // apply only when the server sent a secure server hostname
						m_bEnableHTTPFailOver = bEnableHTTPFailOver;
					
					m_bDoEncryption = bDoEncryption;
					m_bUseMAC = bUseMAC;
					
					//setup the trace file for undefined setup
					if(m_iTraceLevel > 0) // tracing forced on by server
					{
						// m_iTraceLevel is not read from the reply, so this depends on a level set
						// before the call; a positive level marks tracing enabled and picks a
						// default file under a Desktop folder at the path root when no file name
						// was set.
						m_bTraceEnabled = true;
						if(m_strTraceFileName == "")
							m_strTraceFileName = File.separator + "Desktop" + 
							File.separator + 
							 "OpenTextMFTWebClientTrace.txt";
					}
					doSysOut( "Server Profile: Tracing enabled. Level = " + 
						Integer.toString(m_iTraceLevel)+
						",  Trace file = "+
						m_strTraceFileName);
					
					m_iAttachmentMaxSize = iAttachmentMaxSize;
					doSysOut( "Server Profile: Max Attachment Size = " + Integer.toString(m_iAttachmentMaxSize));
					
					m_iAttachmentOffloadingType = iAttachmentOffloadingType;
					doSysOut( "Server Profile: Attachment Offloading type= " + Integer.toString(m_iAttachmentOffloadingType));

					m_iAttachmentAutoMinSize = iAttachmentAutoMinSize;
					doSysOut( "Server Profile: Attachment auto min size = " + Integer.toString(m_iAttachmentAutoMinSize));

					m_iRetries = iRetries;
					doSysOut( "Server Profile: Retry count = " + Integer.toString(m_iRetries));

                    // Both the profile value and the total used for new entries take the server's
                    // count.
                    m_iIntegrityRetries=iFileIntegrityRetries;
                    m_iIntegrityRetriesTotal=iFileIntegrityRetries;
                    doSysOut( "Server Profile: File Integrity Retry count = " + Integer.toString(m_iIntegrityRetries));

					m_iRetryInterval = iRetryInterval;
					doSysOut( "Server Profile: Retry interval = " + Integer.toString(m_iRetryInterval));

					m_strEmailTemplate = strEmailTemplate;
					
					m_strAgreementTemplate = strAgreementTemplate;
					m_bAgreementTemplateOverridable = bAgreementTemplateOverridable;
				
					m_iReminders = iReminders;
					m_iFirstReminder = iFirstReminder;
					m_iReminderInterval = iReminderInterval;
					m_bReceiverNotificationsOverridable = bReceiverNotificationsOverridable;
					m_bNotifyOnUploadSuccess = bNotifyOnUploadSuccess;
					m_bNotifyOnUploadFailure = bNotifyOnUploadFailure;
					m_bNotifyOnDownloadOfOneFileByAllReceivers = bNotifyOnDownloadOfOneFileByAllReceivers;
					m_bNotifyOnDownloadOfOneFileByOneReceiver = bNotifyOnDownloadOfOneFileByOneReceiver;
					m_bNotifyOnDownloadOfAllFilesByAllReceivers = bNotifyOnDownloadOfAllFilesByAllReceivers;
					m_bNotifyOnDownloadOfAllFilesByOneReceiver = bNotifyOnDownloadOfAllFilesByOneReceiver;
					m_bSenderNotificationsOverridable = bSenderNotificationOverridable;
					m_iXferExpiration = iXferExpiration;
					m_iXferExpirationMagnitude = iXferExpirationMagnitude;
					m_bLifeCycleOverridable = bLifeCycleOverridable;

					m_bAttachmentsOverrideable = bAttachmentsOverrideable;

                    m_iSendFolderSupport = iSendFolderSupport;

                    m_bRecipientAuthenticationRequired = bRecipientAuthenticationRequired;
                    m_bAutoInviteRecipients = bAutoInviteRecipients;
                    m_bRecipientAuthenticationOverridable = bRecipientAuthenticationOverridable;

                    // Pushes each stored value through its setter, which traces it, and forwards
                    // the Storm values to the transport if a socket is open; tracing settings are
                    // enforced only when the override flag is off.
                    if (!m_bDoPrivileged) { // App
                        setTraceFile(m_strTraceFileName);
                        setTracingOverride(m_bTracingOverride);
                        if( !m_bTracingOverride)
                        {

					
                            doSysOut("Manager.applySessionProfileFromServer: " +
                                "Enforcing server tracing settings. " +
                                "Enabled = " + Boolean.toString(m_bTraceEnabled) +
                                ", Level = " + Integer.toString(m_iTraceLevel));
                            // The server's tracing choice replaces the local one here, since the
                            // override is off.
                            setTraceLevelInternal(m_iTraceLevel);
                            setTraceEnabledInternal(m_bTraceEnabled);

                        }	
                        enableTracing(); // must enable tracing before the following trace
						
                        // Send rates reach the transport only if a socket is already open;
                        // otherwise they stay cached for later.
                        setStormMaxSendRate(m_iStormMaxSendRate);
                        setStormSendRate(m_iStormSendRate);
                        setStormFixedSendRate( m_iStormIsFixedSendRate == 1);
                        setStormPacketSize(m_iStormPacketSize);
					
                        if(m_iStormIsHybridMode != -1) // -1 leaves the hybrid mode unchanged
                            setStormHybridMode( m_iStormIsHybridMode == 1);

                        setStormServiceClass(m_iServiceClass);
                        setStormThresholdLatencyForTCP(m_iStormThresholdLatencyForTCP);
                        doSysOut("TCP Service Class = " + Integer.toString(m_iServiceClass & 0xFF));
                        doSysOut("UDP Service Class = " + Integer.toString((m_iServiceClass & 0xFF00)>> 8));
                        
                        setDoEncryption(m_bDoEncryption);
                        setUseMAC(m_bUseMAC);
                        setAttachmentMaxSize(m_iAttachmentMaxSize);
                        setAttachmentOffloadingType(m_iAttachmentOffloadingType);
                        setAttachmentAutoMinSize(m_iAttachmentAutoMinSize);
                        setRetries(m_iRetries);
                        setIntegrityRetries(m_iIntegrityRetries);
                        setRetryInterval(m_iRetryInterval);
					
                        setEmailTemplate(m_strEmailTemplate);

                        setAgreementTemplate(m_strAgreementTemplate); 
                        setAgreementTemplateOverridable(m_bAgreementTemplateOverridable);
					
                        setReminders(m_iReminders);
                        setFirstReminder(m_iFirstReminder);
                        setReminderInterval(m_iReminderInterval);
                        setReceiverNotificationsOverridable(m_bReceiverNotificationsOverridable);
                        setNotifyOnUploadSuccess(m_bNotifyOnUploadSuccess);
                        setNotifyOnUploadFailure(m_bNotifyOnUploadFailure);
                        setNotifyOnDownloadOfOneFileByAllReceivers(m_bNotifyOnDownloadOfOneFileByAllReceivers);
                        setNotifyOnDownloadOfOneFileByOneReceiver(m_bNotifyOnDownloadOfOneFileByOneReceiver);
                        setNotifyOnDownloadOfAllFilesByAllReceivers(m_bNotifyOnDownloadOfAllFilesByAllReceivers);
                        setNotifyOnDownloadOfAllFilesByOneReceiver(m_bNotifyOnDownloadOfAllFilesByOneReceiver);
                        setSenderNotificationsOverridable(m_bSenderNotificationsOverridable);
                        setXferExpiration(m_iXferExpiration);
                        setXferExpirationMagnitude(m_iXferExpirationMagnitude); 
                        setLifeCycleOverridable(m_bLifeCycleOverridable);
                        setAttachmentsOverrideable(m_bAttachmentsOverrideable);
                        setSendFolderSupport(m_iSendFolderSupport);
                        setRecipientAuthenticationRequired(m_bRecipientAuthenticationRequired);
                        setAutoInviteRecipients(m_bAutoInviteRecipients);
                        setRecipientAuthenticationOverridable(m_bRecipientAuthenticationOverridable);
                        Trace.println(2, "Manager.applySessionProfileFromServer: " +
                            "MaxSendRate = " + Integer.toString(m_iStormMaxSendRate) +
                            " KBPerSec");
                        Trace.println(2, "                                       " +
                            "TCP Service Class = "+ Integer.toString(m_iServiceClass & 0xFF));
                        Trace.println(2, "                                       " +
                            "UDP Service Class = "+ Integer.toString((m_iServiceClass & 0xFF00)>> 8));
                        Trace.println(2, "                                       " +
                            "SendRate = " + Integer.toString(m_iStormSendRate) +
                            " KBPerSec");
                        Trace.println(2, "                                       " +
                            "TransferRateAutoTune = " + Boolean.toString(m_iStormIsFixedSendRate != 1));
                        Trace.println(2, "                                       " +
                            "EnableBandwidthLimits = " + Boolean.toString(bMaxSendRateOverridable));
                        Trace.println(2, "                                       " +
                            "PacketSize = " + Integer.toString(m_iStormPacketSize) +
                            " Bytes");
                        Trace.println(2, "                                       " +
                            "UseUDP = " + Boolean.toString(useUDP()));
                        Trace.println(2, "                                       " +
                            "Encryption = " + Boolean.toString(m_bDoEncryption));
                        Trace.println(2, "                                       " +
                            "MAC = " + Boolean.toString(m_bUseMAC));
                        Trace.println(2, "                                       " +
                            "TracingEnabled = " + Boolean.toString(m_bTraceEnabled));
                        Trace.println(2, "                                       " +
                            "TracingOverride = " + Boolean.toString(m_bTracingOverride));
                        Trace.println(2, "                                       " +
                            "AttachmentMaxSize = " + Integer.toString(
                                m_iAttachmentMaxSize) + " MB");
                        Trace.println(2, "                                       " +
                            "AttachmentOffloadingType = " + Integer.toString(
                                m_iAttachmentOffloadingType) + 
                                "(0 = Manual, 1 = Automatic, 2 = Automatic Over Threshhold)");
                        Trace.println(2, "                                       " +
                            "AttachmentAutoMinSize = " + Integer.toString(
                                m_iAttachmentAutoMinSize) + " MB");
                        Trace.println(2, "                                       " +
                            "Retries = " + Integer.toString(m_iRetries));
                        Trace.println(2, "                                       " +
                            "RetryInterval = " + Integer.toString(m_iRetryInterval) +
                            " hours");
                        Trace.println(2, "                                       " +
                            "IntegrityRetries = " + Integer.toString(m_iIntegrityRetries));
                        Trace.println(2, "                                       " +
                            "EmailTemplate = " + m_strEmailTemplate);
						
                        Trace.println(2, "                                       " +
                            "AgreementTemplate = " + m_strAgreementTemplate);
                        Trace.println(2, "                                       " +
                            "AgreementTemplateOverridable = " + Boolean.toString(
                                m_bAgreementTemplateOverridable));
						
                        Trace.println(2, "                                       " +
                            "Reminders = " + Integer.toString(m_iReminders));
                        Trace.println(2, "                                       " +
                            "FirstReminder = " + Integer.toString(m_iFirstReminder) +
                            " hours");
                        Trace.println(2, "                                       " +
                            "ReminderInterval = " + Integer.toString(
                                m_iReminderInterval) + " hours");
                        Trace.println(2, "                                       " +
                            "ReceiverNotificationsOverridable = " + Boolean.toString(
                                m_bReceiverNotificationsOverridable));
                        Trace.println(2, "                                       " +
                            "NotifyOnUploadSuccess = " + Boolean.toString(
                                m_bNotifyOnUploadSuccess));
                        Trace.println(2, "                                       " +
                            "NotifyOnUploadFailure = " + Boolean.toString(
                                m_bNotifyOnUploadFailure));
                        Trace.println(2, "                                       " +
                            "NotifyOnDownloadOfOneFileByAllReceivers = " + Boolean.toString(
                                m_bNotifyOnDownloadOfOneFileByAllReceivers));
                        Trace.println(2, "                                       " +
                            "NotifyOnDownloadOfOneFileByOneReceiver = " + Boolean.toString(
                                m_bNotifyOnDownloadOfOneFileByOneReceiver));
                        Trace.println(2, "                                       " +
                            "NotifyOnDownloadOfAllFilesByAllReceivers = " + Boolean.toString(
                                m_bNotifyOnDownloadOfAllFilesByAllReceivers));
                        Trace.println(2, "                                       " +
                            "NotifyOnDownloadOfAllFilesByOneReceiver = " + Boolean.toString(
                                m_bNotifyOnDownloadOfAllFilesByOneReceiver));
                        Trace.println(2, "                                       " +
                            "SenderNotificationsOverridable = " + Boolean.
                            toString(m_bSenderNotificationsOverridable));
					
                        Trace.println(2, "                                       " +
                            "XferExpiration = " + Integer.toString(
                                m_iXferExpiration) );
                        Trace.println(2, "                                       " +
                            "XferExpirationMagnitude = " + Integer.toString(
                                m_iXferExpirationMagnitude) + 
                                "(0 = days, 1 = weeks, 2 = months, 3 = seconds)");
                        Trace.println(2, "                                       " +
                            "LifeCycleOverridable = " + Boolean.toString(
                                m_bLifeCycleOverridable));
                        Trace.println(2, "                                       " +
                            "AttachmentsOverrideable = " +  Boolean.toString(
                                m_bAttachmentsOverrideable));
                        Trace.println(2, "                                       " +
                            "SendFolderSupport = " +  Integer.toString(
                                m_iSendFolderSupport) + 
                                "(0 = None, 1 = Send To Email, 2 = Send To SubFolder)" );
	                    Trace.println(2, "                                       " +
	                        "iThresholdLatencyForTCP = " + Integer.toString( iThresholdLatencyForTCP) );
	                    Trace.println(2, "                                       " +
                            "RecipientAuthenticationRequired = " + Boolean.toString(m_bRecipientAuthenticationRequired));
                        Trace.println(2, "                                       " +
                            "AutoInviteRecipients = " + Boolean.toString(m_bAutoInviteRecipients));

                        Trace.println(2, "                                       " +
                            "RecipientAuthenticationOverridable = " + Boolean.toString(m_bRecipientAuthenticationOverridable));								
                    } else { // Applet

                        // Local values are copied into final variables so the anonymous action can
                        // read them; fields are read directly, since the action runs against this
                        // object.
                        final int av_SendRate = iStartingSendRate;
                        final int av_iServiceClass = m_iServiceClass;
                        final int av_PacketSize = iPacketSize;

                        final int av_AttachmentMaxSize = iAttachmentMaxSize;
                        final int av_AttachmentOffloadingType = iAttachmentOffloadingType;
                        final int av_AttachmentAutoMinSize = iAttachmentAutoMinSize;
                        final int av_Retries = iRetries;
                        final int av_RetryInterval = iRetryInterval;
                        final String av_EmailTemplate = strEmailTemplate;
											
                        final String av_AgreementTemplate = strAgreementTemplate;
                        final boolean av_AgreementTemplateOverridable = bAgreementTemplateOverridable;
											
                        final int av_Reminders = iReminders;
                        final int av_FirstReminder = iFirstReminder;
                        final int av_ReminderInterval = iReminderInterval;
                        final boolean av_ReceiverNotificationsOverridable = bReceiverNotificationsOverridable;
                        final boolean av_NotifyOnUploadSuccess = bNotifyOnUploadSuccess;
                        final boolean av_NotifyOnUploadFailure = bNotifyOnUploadFailure;
                        final boolean av_NotifyOnDownloadOfOneFileByAllReceivers = bNotifyOnDownloadOfOneFileByAllReceivers;
                        final boolean av_NotifyOnDownloadOfOneFileByOneReceiver = bNotifyOnDownloadOfOneFileByOneReceiver;
                        final boolean av_NotifyOnDownloadOfAllFilesByAllReceivers = bNotifyOnDownloadOfAllFilesByAllReceivers;
                        final boolean av_NotifyOnDownloadOfAllFilesByOneReceiver = bNotifyOnDownloadOfAllFilesByOneReceiver;
                        final boolean av_senderNotificationOverridable = bSenderNotificationOverridable;
											
                        final int av_XferExpiration = iXferExpiration;
                        final int av_XferExpirationMagnitude = iXferExpirationMagnitude;
                        final boolean av_bLifeCycleOverridable = bLifeCycleOverridable;
                        final boolean av_AttachmentsOverrideable = bAttachmentsOverrideable;
                        final int av_SendFolderSupport = iSendFolderSupport;
                        final boolean av_RecipientAuthenticationRequired = bRecipientAuthenticationRequired;
                        final boolean av_AutoInviteRecipients = bAutoInviteRecipients;
                        final boolean av_RecipientAuthenticationOverridable = bRecipientAuthenticationOverridable;
											
                        // Same sequence as the application branch, run inside doPrivileged; any
                        // exception or error inside is swallowed and the return value is not used.
                        String return_value =
                            (String) AccessController.doPrivileged((new PrivilegedAction() {
                                    public Object run() {
								
                                        try {
                                            setTraceFile(m_strTraceFileName);
                                            setTracingOverride(m_bTracingOverride);
                                            if (!m_bTracingOverride) {

                                                doSysOut("Manager.applySessionProfileFromServer: " +
                                                    "Enforcing server tracing settings. " +
                                                    "Enabled = " + Boolean.toString(
                                                        m_bTraceEnabled) +
                                                    ", Level = " + Integer.toString(
                                                        m_iTraceLevel));

                                                setTraceLevelInternal(m_iTraceLevel);
                                                setTraceEnabledInternal(m_bTraceEnabled);

                                            }
                                            enableTracing(); // for the following
                                            // trace
										
                                            setStormMaxSendRate(m_iStormMaxSendRate);
                                            setStormSendRate(m_iStormSendRate);
                                            setStormFixedSendRate( m_iStormIsFixedSendRate == 1);
                                            setStormPacketSize(m_iStormPacketSize);       
                                            if(m_iStormIsHybridMode != -1)
                                                setStormHybridMode( m_iStormIsHybridMode == 1);

                                            doSysOut("TCP Service Class = " + Integer.toString(av_iServiceClass & 0xFF));
                                            doSysOut("UDP Service Class = " + Integer.toString((av_iServiceClass & 0xFF00)>> 8));
                                            setStormServiceClass(av_iServiceClass);

                                            setDoEncryption(m_bDoEncryption);
                                            setUseMAC(m_bUseMAC);
										
                                            setAttachmentMaxSize(av_AttachmentMaxSize);
                                            setAttachmentOffloadingType(
                                                av_AttachmentOffloadingType);
                                            setAttachmentAutoMinSize(av_AttachmentAutoMinSize);
										
                                            setRetries(av_Retries);
                                            setIntegrityRetries(m_iIntegrityRetries);
                                            setRetryInterval(av_RetryInterval);
										
                                            setEmailTemplate(av_EmailTemplate);
                                            setAgreementTemplate(av_AgreementTemplate); 
                                            setAgreementTemplateOverridable(
                                                av_AgreementTemplateOverridable);
											
                                            setReminders(av_Reminders);
                                            setFirstReminder(av_FirstReminder);
                                            setReminderInterval(av_ReminderInterval);
                                            setReceiverNotificationsOverridable(
                                                av_ReceiverNotificationsOverridable);
                                            setNotifyOnUploadSuccess(av_NotifyOnUploadSuccess);
                                            setNotifyOnUploadFailure(av_NotifyOnUploadFailure);
                                            setNotifyOnDownloadOfOneFileByAllReceivers(
                                                av_NotifyOnDownloadOfOneFileByAllReceivers);
                                            setNotifyOnDownloadOfOneFileByOneReceiver(
                                                av_NotifyOnDownloadOfOneFileByOneReceiver);
                                            setNotifyOnDownloadOfAllFilesByAllReceivers(
                                                av_NotifyOnDownloadOfAllFilesByAllReceivers);
                                            setNotifyOnDownloadOfAllFilesByOneReceiver(
                                                av_NotifyOnDownloadOfAllFilesByOneReceiver);
                                            setSenderNotificationsOverridable(
                                                av_senderNotificationOverridable);
											
                                            setXferExpiration(av_XferExpiration);
                                            setXferExpirationMagnitude(av_XferExpirationMagnitude);
                                            setLifeCycleOverridable(av_bLifeCycleOverridable);
                                            setAttachmentsOverrideable(av_AttachmentsOverrideable);
                                            setSendFolderSupport(av_SendFolderSupport);
                                            setRecipientAuthenticationRequired(av_RecipientAuthenticationRequired);
                                            setAutoInviteRecipients(av_AutoInviteRecipients);
                                            setRecipientAuthenticationOverridable(av_RecipientAuthenticationOverridable);

                                            // trace the applied settings
                                            Trace.println(2, "Manager.applySessionProfileFromServer: " +
                                                "MaxSendRate = " + Integer.toString(
                                                    m_iStormMaxSendRate) + " KBPerSec");
                                            Trace.println(2, "                                       " +
                                                "TCP Service Class = " + Integer.toString(
                                                    av_iServiceClass & 0xFF));
                                            Trace.println(2, "                                       " +
                                                "UDP Service Class = " + Integer.toString(
                                                    (av_iServiceClass & 0xFF00)>> 8));
                                            Trace.println(2, "                                       " +
                                                "SendRate = " + Integer.toString(
                                                    av_SendRate) + " KBPerSec");
                                            Trace.println(2, "                                       " +
                                                "TransferRateAutoTune = " + Boolean.
                                                toString(m_iStormIsFixedSendRate != 1));
                                            Trace.println(2, "                                       " +
                                                "PacketSize = " + Integer.toString(
                                                    av_PacketSize) + " Bytes");
                                            Trace.println(2, "                                       " +
                                                "UseUDP = " + Boolean.toString(useUDP()));
                                            Trace.println(2, "                                       " +
                                                "Encryption = " + Boolean.toString(
                                                    m_bDoEncryption));
                                            Trace.println(2, "                                       " +
                                                "MAC = " + Boolean.toString(m_bUseMAC));
                                            Trace.println(2, "                                       " +
                                                "TracingEnabled = " + Boolean.toString(
                                                    m_bTraceEnabled));
                                            Trace.println(2, "                                       " +
                                                "TracingOverride = " + Boolean.toString(
                                                    m_bTracingOverride));
                                            Trace.println(2, "                                       " +
                                                "AttachmentMaxSize = " + Integer.
                                                toString(av_AttachmentMaxSize) + " MB");
                                            Trace.println(2, "                                       " +
                                                "AttachmentOffloadingType = " + Integer.
                                                toString(av_AttachmentOffloadingType) + 
                                                "(0 = Manual, 1 = Automatic, 2 = Automatic Over Threshhold)");
                                            Trace.println(2, "                                       " +
                                                "AttachmentAutoMinSize = " + Integer.
                                                toString(av_AttachmentAutoMinSize) + " MB");
                                            Trace.println(2, "                                       " +
                                                "Retries = " + Integer.toString(av_Retries));
                                            Trace.println(2, "                                       " +
                                                "RetryInterval = " + Integer.toString(
                                                    av_RetryInterval) + " minutes");
                                            Trace.println(2, "                                       " +
                                                "IntegrityRetries = " + Integer.toString(m_iIntegrityRetries));
                                            Trace.println(2, "                                       " +
                                                "EmailTemplate = " + av_EmailTemplate);
											
                                            Trace.println(2, "                                       " +
                                                "AgreementTemplate = " + av_AgreementTemplate);
                                            Trace.println(2, "                                       " +
                                                "AgreementTemplateOverridable = " + Boolean.
                                                toString(av_AgreementTemplateOverridable));
											
                                            Trace.println(2, "                                       " +
                                                "Reminders = " + Integer.toString(av_Reminders));
                                            Trace.println(2, "                                       " +
                                                "FirstReminder = " + Integer.toString(
                                                    av_FirstReminder) + " hours");
                                            Trace.println(2, "                                       " +
                                                "ReminderInterval = " + Integer.
                                                toString(av_ReminderInterval) + " hours");
                                            Trace.println(2, "                                       " +
                                                "ReceiverNotificationsOverridable = " + Boolean.
                                                toString(av_ReceiverNotificationsOverridable));
                                            Trace.println(2, "                                       " +
                                                "NotifyOnUploadSuccess = " + Boolean.
                                                toString(av_NotifyOnUploadSuccess));
                                            Trace.println(2, "                                       " +
                                                "NotifyOnUploadFailure = " + Boolean.
                                                toString(av_NotifyOnUploadFailure));
                                            Trace.println(2, "                                       " +
                                                "NotifyOnDownloadOfOneFileByAllReceivers = " + Boolean.
                                                toString(av_NotifyOnDownloadOfOneFileByAllReceivers));
                                            Trace.println(2, "                                       " +
                                                "NotifyOnDownloadOfOneFileByOneReceiver = " + Boolean.
                                                toString(av_NotifyOnDownloadOfOneFileByOneReceiver));
                                            Trace.println(2, "                                       " +
                                                "NotifyOnDownloadOfAllFilesByAllReceivers = " + Boolean.
                                                toString(av_NotifyOnDownloadOfAllFilesByAllReceivers));
                                            Trace.println(2, "                                       " +
                                                "NotifyOnDownloadOfAllFilesByOneReceiver = " + Boolean.
                                                toString(av_NotifyOnDownloadOfAllFilesByOneReceiver));
                                            Trace.println(2, "                                       " +
                                                "SenderNotificationsOverridable = " + Boolean.
                                                toString(av_senderNotificationOverridable));
											
											
                                            Trace.println(2, "                                       " +
                                                "XferExpiration = " + Integer.toString(
                                                    av_XferExpiration) );
                                            Trace.println(2, "                                       " +
                                                "XferExpirationMagnitude = " + Integer.
                                                toString(av_XferExpirationMagnitude) + 
                                                "(0 = days, 1 = weeks, 2 = months, 3 = seconds)");
                                            Trace.println(2, "                                       " +
                                                "LifeCycleOverridable = " + Boolean.toString(m_bLifeCycleOverridable));
                                            Trace.println(2, "                                       " +
                                                "AttachmentsOverrideable = " + Boolean.toString(m_bAttachmentsOverrideable));
                                            Trace.println(2, "                                       " +
                                                "SendFolderSupport = " +  Integer.toString(m_iSendFolderSupport) + 
                                                "(0 = None, 1 = Send To Email, 2 = Send To SubFolder)" );
                                            Trace.println(2, "                                       " +
	                                            "iThresholdLatencyForTCP = " + Integer.toString(m_iStormThresholdLatencyForTCP) );
	                                        Trace.println(2, "                                       " +
                                                "RecipientAuthenticationRequired = " + Boolean.toString(m_bRecipientAuthenticationRequired));
                                            Trace.println(2, "                                       " +
                                                "AutoInviteRecipients = " + Boolean.toString(m_bAutoInviteRecipients));
                                            Trace.println(2, "                                       " +
                                                "RecipientAuthenticationOverridable = " + Boolean.toString(m_bRecipientAuthenticationOverridable));								

                                            return "";
                                        } catch (Exception e) {
                                            return "";
                                        } catch (Throwable t) {
                                            return "";
                                        }
                                    }
                                }));
					

                    } // end of else
					
                }		
										
            }
					
				
				
		}
		catch (Exception e)
		{
			// Any exception, including a value that fails to parse, ends in -1; fields assigned
			// before the failure keep their new values.
			Trace.println(1, "Manager.applySessionProfileFromServer: Unable to obtain the settings from the server");
			Trace.printException(e);
			return -1;
		}
		
		// The SSH target is replaced by the secure server values, which are "" and 0 unless the
		// profile or a setter filled them.
		m_strHostname = getSecureServerHostname();
		m_iSSHPort = getSecureServerPort();
		
		return 1;
	}
		
	
	/**
	 * Asks the server for the two enterprise limits and stores them; returns 1 when both parse and
	 * -1 on any exception.
	 */
	public int getLicenseInfoFromServer() 
	{
		try {
			// now create a WebRequest object and open connection to HTTP Server so we
			// can fetch or send XML
			//
			ClientStatus clntInfo = new ClientStatus();
			clntInfo.m_iStatus = ClientStatus.STATUS_WEB_REQUEST;
			clntInfo.m_strMessage = "Registering transfer with server.";
						
			// notify user of state change
			statusAvailable(clntInfo);
			
			String strProtocol = m_strProtocol;
			if (strProtocol.endsWith(":") == false) {
				strProtocol = strProtocol + ":";
			}
			
			// Goes through the shared request factory, so host, port and path only take effect if
			// no request object exists yet.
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
			
			// Same setter calls in both branches; the privileged one swallows exceptions from
			// them.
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

	/**
	 * In pure HTTP mode there is no channel: every HTTP session gets ID 0, so a second one
	 * replaces the first in m_sftpSessions. The command thread starts before the MGR_SFTP_SESSION
	 * event announces the ID.
	 */
	public int startHttpSession(SSHsftp sftpSession)
	{
		// XX does this really belong here?
		sftpSession.m_StatusListener = this;
		int iSessionID = 0;
		// Registering the session lets the router deliver its statuses; unregistered sessions have
		// theirs dropped.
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
		// Creates a session that reports to this Manager and opens it over HTTP or an SFTP
		// channel, depending on the pure HTTP flag.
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
		// A null session still fires a session event with ID -1 so a waiting page gets an answer.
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
		
		// The channel number becomes the session ID, so IDs follow the connection's channel
		// numbering.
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
		// The channel is attached, the command thread started and the session registered only
		// after initSSHSFTP succeeds; on failure the event reports ID -1.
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
        // Replaces the session's single listener; the router delivers each status to whatever
        // listener is set at that moment. Unknown IDs are only traced.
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
        // Returns null for an unknown ID; most command methods below use the result without
        // checking it.
        SSHsftp sftpSession = m_sftpSessions.get(iSessionID);
		return sftpSession;
	}
	
	// remove the sftp session
	protected void removeSession(int iSessionID)
	{
		// Only tells the connection; the entry in m_sftpSessions stays until statusAvailable sees
		// an EXIT for it or the next connect clears the map.
		if( m_connection != null) {
			m_connection.removeSession(iSessionID);
		}
	}

	/**
	 * Produces the result of a queued command. In blocking mode, on any thread other than the
	 * router, it waits on the session's monitor until the router has delivered a status and
	 * returns a clone of the last routed one, skipping upload-finalize statuses. Otherwise it
	 * returns a PENDING status at once.
	 */
	private ClientStatus getResult(int iOperation, SSHsftp session) 
	{
		ClientStatus statusUpdate = null;
		boolean ignore = false;
		
		// The router thread starts the next file of a list (statusAvailable) and gives the
		// notifyAll waited for here, so it must not wait itself.
		if (m_bBlockingMode == true && Thread.currentThread() != messageRouterThread) {

			synchronized (session) {
				do
				{
					try 
					{
						// A status routed before this wait began is not lost: the router marks it.
						while (!session.m_bStatusRouted)
							session.wait();
						// Consumes the mark, so the next command waits for a status routed after
						// this one.
						session.m_bStatusRouted = false;
					} 
					catch (InterruptedException e) 
					{
						// An interrupt is only traced; the method then goes on to read the last
						// routed status without waiting further.
						Trace.printException(e);
					}
					
					// Clones the router's copy of the status it took last; the router writes that
					// copy for every status it takes, whichever session it belongs to.
					statusUpdate = m_blockingModeClientStatus.clone();

					// the upload finalizing status is not a command result, keep waiting
					if (statusUpdate != null && statusUpdate.m_iStatus == ClientStatus.STATUS_FILE_UPLOAD_FINALIZE)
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
			// Non-blocking callers get this placeholder and learn the real outcome through the
			// listener events.
			statusUpdate = new ClientStatus();
			statusUpdate.m_iStatus = ClientStatus.STATUS_PENDING;
			statusUpdate.m_strCurrentOperation = "Async operation is pending for command : " + ClientStatus.m_strOperationNames[iOperation];
		}
		
		Trace.printf(2, "Manager.getResult: command status returned: %d\n",
				statusUpdate.m_iStatus);
		  
		return statusUpdate;
	}
		
	/**
	 * The progress methods below act on the session's own progress reporting and do nothing for an
	 * unknown ID.
	 */
	public void setProgressInterval(int iSessionID, long interval) {
        SSHsftp session = getSession(iSessionID);
        
        if (session != null) {
        	session.setProgressInterval(interval);
		}
	}
	
	/**
	 * Returns 0 for an unknown session, so 0 does not tell a missing session from a zero interval.
	 */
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
	
	/**
	 * Never returns null: an unknown session yields an ERROR status with an explanatory message,
	 * and a session without a status gets a blank one. While a trace file is moved the message
	 * gets a prefix, and both prefixes can apply at once.
	 */
	public ClientStatus getClientStatus(int iSessionID)
	{
        ClientStatus sftpClientInfo = null;
        SSHsftp session = getSession(iSessionID);
        
        if (session == null) {
        	ClientStatus sftpStatusInfo = new ClientStatus();
			sftpStatusInfo.m_strMessage = String.format("No session %d found", iSessionID);
			sftpStatusInfo.m_iCurrentOperation = -1;
			sftpStatusInfo.m_iStatus = ClientStatus.STATUS_ERROR;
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
       
        // The prefixes change the message of the object obtained from the session.
        if (m_bUploadingTraceFile) {
			sftpClientInfo.m_strMessage = "Uploading trace file. " + sftpClientInfo.m_strMessage;
		}
        if (m_bDownloadingTraceFile) {
			sftpClientInfo.m_strMessage = "Downloading remote trace file. " + sftpClientInfo.m_strMessage;
		}
		return sftpClientInfo;
	}
		
	/**
	 * Clears the status object the session returns; an unknown session or a missing status is only
	 * traced.
	 */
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

	/**
	 * Queues a size query for a remote file and returns the size when the result status is 0,
	 * otherwise -1. getResult waits only in blocking mode; otherwise the answer is the pending
	 * placeholder rather than the query's result.
	 */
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
        ClientStatus result = getResult(ClientStatus.FILESTATUS, session);
        // Status 0 marks a successful command result.
        if( result.m_iStatus == 0) {
			return result.m_lFileSize;
		}

		return -1;
	}

	/**
	 * Same query against the local side, but blocking mode is forced for the wait and restored
	 * afterwards, so the size comes back even when the Manager is otherwise non-blocking.
	 */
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
        
        // The flag is switched only for the length of the getResult call.
        m_bBlockingMode = true;
        ClientStatus result = getResult(ClientStatus.FILESTATUS, session);
        m_bBlockingMode = isBlocked;
        if( result.m_iStatus == 0) {
			return result.m_lFileSize;
		}

		return -1;
	}
	
	/**
	 * Resolves a relative name against user.home and returns the file length, or -1 when the file
	 * is missing or an exception occurs. On Windows a name counts as absolute when it starts with
	 * two backslashes or has ":\" at index 1, e.g. C:\data\a.txt; elsewhere when it starts with
	 * the separator. The privileged branch does the same work inside doPrivileged.
	 */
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
		        	// e.g. docs\a.txt on Windows becomes the user.home path followed by
		        	// \docs\a.txt, while \\server\share\a.txt is kept as it is.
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
    	       
		// The privileged branch returns its length as a boxed Long, unboxed below.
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
		    		
            // The action never returns null, so the unboxing cannot fail.
            long sz =  ((Long) res).longValue();
            return sz;
	}

	/**
	 * Same path rules as getLocalFileSize; returns File.lastModified in milliseconds, or -1 when
	 * the file is missing or on error.
	 */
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
	
	/**
	 * Returns the absolute form of the name by the same rules without touching the file; on error
	 * the input comes back unchanged.
	 */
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

	// ////////////////////////////
	// getFilesInFolderDoNotExist
	//
	// Returns: pipe seperated list of files in the folders passed in strName
	// pipe seperated files does not exist.
	// ////////////////////////////
	public String getFilesInFolderDoNotExist(final String strName) {
		// Works only in privileged mode; otherwise it returns "" without looking at the disk. A
		// path that is neither directory nor regular file is reported; a directory is walked
		// recursively and only the missing entries below it are collected.
		String strDirFileList = "";
		if (getDoPrivileged()) {

			strDirFileList = (String) AccessController
					.doPrivileged(new PrivilegedAction() {
						@Override
						public Object run() {
							try {
								boolean windows = false;
								boolean absolutePath = false;
								String newName = strName;

								String osName = System.getProperty("os.name")
										.toLowerCase();
								if (osName.contains("windows"))
									windows = true;

								String homePath = System.getProperty("user.home");

								if (windows) {
									// if is UNC path or drive path
									if (strName.startsWith("\\\\")
											|| strName.indexOf(":\\") == 1)
										absolutePath = true;
								} else {
									if (strName.startsWith(File.separator))
										absolutePath = true;
								}

								// if not absolute path - assume home dir is
								// parent
								if (!absolutePath) {
									newName = homePath + File.separator
											+ strName;
								}

								String strReturn = "";
								if (!newName.isEmpty()) {
									File file = new File(newName);

									if (file.isDirectory()) {
										// if sFileName is a directory try to
										// open all the files in that dir.
										File files[] = file.listFiles();
										// listFiles returns null when the directory cannot be
										// read, which is treated as an empty directory.
										if (files == null) files = new File[0];
										for (int nFileCount = 0; nFileCount < files.length; nFileCount++) {
											String strFile = getFilesInFolderDoNotExist(files[nFileCount]
													.getAbsolutePath());
											if (!strFile.isEmpty()) {
												strReturn += strFile + "|";
											}
										}
									} else if (!file.isFile()) {
										// the PUT file does not exist
										strReturn += newName + "|";
									}
								}
								// if the last index of | is at last index of
								// the
								// string then remove it
								if (strReturn.lastIndexOf('|') == strReturn
										.length() - 1) {
									// Strips one trailing |, e.g. "a|b|" becomes "a|b" and a lone
									// "|" becomes ""; an empty string also enters here, since
									// lastIndexOf gives -1 and length minus 1 is -1, and stays "".
									if (strReturn.length() > 1)
										strReturn = strReturn.substring(0,
												strReturn.length() - 1);
									else
										strReturn = "";
								}
								return strReturn;
							} catch (Exception e) {
								Trace.printException(e);
								if (Trace.shouldTrace(1)) {
									e.printStackTrace(Trace.out());
								}
								Trace.printf(
										1,
										"\nManager: (getFilesInFolderDoNotExist): Error: opening file: %s",
										new Object[] { e.getMessage() });
								if (Trace.shouldTrace(1)) {
									e.printStackTrace(Trace.out());
								}
								// On error the original name is returned, which the caller reads
								// like a single missing entry.
								return strName;
							}
						}
					});
		}
		return strDirFileList;
	}

	// ////////////////////////////
	// getFilesInFolder
	//
	// Returns: pipe seperated list of files in the folders passed in strName
	// ////////////////////////////
	public String getFilesInFolder(final String strName) {
		// Mirror of getFilesInFolderDoNotExist that collects existing files instead: a regular
		// file is listed, a directory contributes every regular file beneath it, and a missing
		// path contributes nothing. Also returns "" outside privileged mode.
		String strDirFileList = "";
		if (getDoPrivileged()) {

			strDirFileList = (String) AccessController
					.doPrivileged(new PrivilegedAction() {
						@Override
						public Object run() {
							try {
								boolean windows = false;
								boolean absolutePath = false;
								String newName = strName;

								String osName = System.getProperty("os.name")
										.toLowerCase();
								if (osName.contains("windows"))
									windows = true;

								String homePath = System.getProperty("user.home");

								if (windows) {
									// if is UNC path or drive path
									if (strName.startsWith("\\\\")
											|| strName.indexOf(":\\") == 1)
										absolutePath = true;
								} else {
									if (strName.startsWith(File.separator))
										absolutePath = true;
								}

								// if not absolute path - assume home dir is
								// parent
								if (!absolutePath) {
									newName = homePath + File.separator
											+ strName;
								}

								String strReturn = "";
								if (!newName.isEmpty()) {
									File file = new File(newName);

									if (file.isDirectory()) {
										// if sFileName is a directory try to
										// open all the files in that dir.
										File files[] = file.listFiles();
										if (files == null) files = new File[0];
										for (int nFileCount = 0; nFileCount < files.length; nFileCount++) {
											String strFile = getFilesInFolder(files[nFileCount]
													.getAbsolutePath());
											if (!strFile.isEmpty()) {
												strReturn += strFile + "|";
											}
										}
									} else {
										// Anything else, such as a missing path, adds nothing.
										if (file.isFile()) {
											// the PUT file does exist
											strReturn += newName + "|";
										}
									}
								}
								// if the last index of | is at last index of
								// the
								// string then remove it
								if (strReturn.lastIndexOf('|') == strReturn
										.length() - 1) {
									if (strReturn.length() > 1)
										strReturn = strReturn.substring(0,
												strReturn.length() - 1);
									else
										strReturn = "";
								}
								return strReturn;
							} catch (Exception e) {
								Trace.printException(e);
								if (Trace.shouldTrace(1)) {
									e.printStackTrace(Trace.out());
								}
								Trace.printf(
										1,
										"\nManager: (getFilesInFolder): Error: opening file: %s",
										new Object[] { e.getMessage() });
								if (Trace.shouldTrace(1)) {
									e.printStackTrace(Trace.out());
								}
								return strName;
							}
						}
					});
		}
		return strDirFileList;
	}

	public ClientStatus getFile(int iCmdID, String strFileID,
			String strTargetFileName) throws IllegalBlockSizeException,
		BadPaddingException, IOException {

		// The file ID also serves as the source name, with empty paths.
		return getFile(iCmdID, strFileID, strFileID, strTargetFileName, "", "");
	}

	public ClientStatus getFile(int iCmdID, String strFileID, String strSourceFileName,
			FileToSend toSendFile) throws IllegalBlockSizeException,
		BadPaddingException, IOException {
			// The file ID becomes the source name, and the third argument ends up as the target
			// name.
			return getFile(iCmdID, strFileID, strFileID, strSourceFileName,
					toSendFile);
		}

	public ClientStatus getFile(int iCmdID, String strFileID, String strSourceFileName,
			String strTargetFileName) throws IllegalBlockSizeException,
		BadPaddingException, IOException {
			// Builds a download record (direction 0) with HTTP fallback allowed and no duplicate
			// check; the command ID is stored as the record's session ID.
			return getFile(iCmdID, strFileID, strSourceFileName,
					strTargetFileName, new FileToSend(strFileID,
						strSourceFileName, strTargetFileName, iCmdID, null, null,
						0, true, false, "", ""));
		}

	public ClientStatus getFile(int iCmdID, String strFileID, String strSourceFileName,
			String strTargetFileName, String strSoruceFilePath,
			String strTargetFilePath) throws IllegalBlockSizeException,
		BadPaddingException, IOException {
			return getFile(iCmdID, strFileID, strSourceFileName,
					strTargetFileName, new FileToSend(strFileID,
						strSourceFileName, strTargetFileName, iCmdID, null, null,
						0, true, false, strSoruceFilePath, strTargetFilePath));
		}

	/**
	 * Routes to httpGetFile in pure HTTP mode; otherwise queues a get command on the session with
	 * the initial read block and prime sizes and returns getResult. The first argument is the
	 * session ID.
	 */
	public ClientStatus getFile(int nTgtClientIdx, String strFileID,
			String strFileName, String strTargetFileName, FileToSend fileToSend)
			throws IllegalBlockSizeException, BadPaddingException, IOException {

		// if web use http protocol
		if (m_bUsePureHttpProtocol) {
			return httpGetFile(nTgtClientIdx, strFileID, strFileName,
					strTargetFileName, fileToSend);
		}

		SSHsftp session = this.getSession(nTgtClientIdx);

		SFTPCommand command = new SFTPCommand();
		command.m_iCommand = 0;
		command.m_strFileID = strFileID;
		command.m_strSourceFileName = strFileName;
		command.m_strTargetFileName = strTargetFileName;
		command.m_iSFTPReadBlockSize = SSHConstants.m_iInitialSFTPReadBlockSize;
		command.m_iSFTPPrimeSize = SSHConstants.m_iInitialSFTPPrimeSize;
		command.m_fileToSend = fileToSend;
		session.addCmdToQueue(command);

		Trace.printf(
				2,
				"Manager.getFile: Src: %s, Tar: %s, session id: %d\n",
				new Object[] { strFileName, strTargetFileName, nTgtClientIdx });
		return getResult(ClientStatus.GET_FILE, session);
	}

	public ClientStatus httpGetFile(int iCmdID, String strFileID, String strFileName,
			String strTargetFileName) throws IllegalBlockSizeException,
		BadPaddingException, IOException {
			return httpGetFile(iCmdID, strFileID, strFileName, strTargetFileName, null);
		}

	public ClientStatus httpGetFile(int nTgtClientIdx, String strFileID,
			String strFileName, String strTargetFileName, FileToSend toSendFile)
			throws IllegalBlockSizeException, BadPaddingException, IOException {
			// Queues an HTTP get command carrying the transfer URL; the same line goes to trace
			// and to standard output.
			SSHsftp session = this.getSession(nTgtClientIdx);
			SFTPCommand command = new SFTPCommand();
			command.m_iCommand = 17;
			command.m_strFileID = strFileID;
			command.m_strSourceFileName = strFileName;
			command.m_strTargetFileName = strTargetFileName;
			command.m_strHttpTransferUrl = m_strHttpTransferUrl;
			command.m_fileToSend = toSendFile;
			session.addCmdToQueue(command);
			Trace.printf(
					2,
					"Manager.httpGetFile: Src: %s, Tar: %s, session id: %d\n",
					new Object[] { strFileName, strTargetFileName, nTgtClientIdx });
			System.out.printf(
					"Manager.httpGetFile: Src: %s, Tar: %s, session id: %d\n",
					new Object[] { strFileName, strTargetFileName, nTgtClientIdx });
			return getResult(ClientStatus.HTTP_GET_FILE, session);
		}

	/**
	 * Writes the text of each child element of every transaction file entry as name=value to
	 * trace; any XPath error is only traced.
	 */
	private void TraceTransactionInfo(Document doc) {
		try {
			doc.getDocumentElement().normalize();

			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = null;

			expr = xpath
					.compile("//Transaction/FileList/File/*/text()");
			NodeList nl = (NodeList) expr.evaluate(doc,
					XPathConstants.NODESET);
			for (int i = 0; i < nl.getLength(); i++) {
				Trace.printf(
						4096,
						nl.item(i).getNodeName() + "="
								+ nl.item(i).getNodeValue(), new Object[] {});
			}

		} catch (Exception e) {
			Trace.printException(e);
		}
	}

	/**
	 * Looks up the CurrentFile text of the entry whose OriginalFile equals the given name in the
	 * shared request's reply; "" when no request exists.
	 */
	public String getCurrentFileName(String originalFileName) {
		String strCurrentFileName = "";

		if (m_WebRequest != null)
			strCurrentFileName = m_WebRequest
			.getKeyValue(String
					.format(
							"//Transaction/FileList/File[OriginalFile='%s']/CurrentFile/text()",
							originalFileName));

		return strCurrentFileName;
	}

	public WebRequest WebRequest(String strRequestName,	String strHostAddress, int iHostPort, String strProtocol,
			String strServicePath) {
		if (m_WebRequest == null) {
			m_WebRequest = new WebRequest(strRequestName, strHostAddress,
					iHostPort, strProtocol, strServicePath, this);
			m_strProtocol = strProtocol;
			m_strHTTPHostname = strHostAddress;
			m_iHTTPPort = iHostPort;
			m_strURLPathName = strServicePath;
			// calculate the context
			m_strContext = m_strURLPathName;
			// A path with only one segment, such as "/mft", has no second slash and gives an empty
			// context.
			if (m_strContext != null) {
				if (m_strContext.startsWith("/")) {
					m_strContext = m_strContext.substring(1);
				}

				int endIdx = m_strContext.indexOf('/');
				if (endIdx == -1) {
					m_strContext = "";
				} else {
					m_strContext = m_strContext.substring(0, endIdx);
				}
			} else {
				m_strContext = "";
			}
			m_strBasePathIncludingContext = m_strProtocol + "//"
				+ m_strHTTPHostname + ":" + m_iHTTPPort + "/" + m_strContext;
		} else
			m_WebRequest.setRequestName(strRequestName);

		return m_WebRequest;
	}

	/**
	 * Numeric difference of two integer strings; 0 when either does not parse, so unparsable
	 * versions compare equal.
	 */
	private int compareVersions(String ver1, String ver2) {
		try {
			int i1 = Integer.parseInt(ver1);
			int i2 = Integer.parseInt(ver2);
			return i1 - i2;
		} catch (NumberFormatException nfe) {
		}
		return 0;
	}

	/**
	 * Java-side receiver for status events; when set, propagateStatus calls its public method
	 * named after the event instead of JavaScript.
	 */
	private Object m_reflectionObject;

	/**
	 * Runs the local client helper with -cfg and the URL inside doPrivileged; returns false when
	 * that throws and true otherwise.
	 */
	public boolean MFTClientConfig(final String strURL) {
		doSysOut("MFTClientConfig config path = "+strURL);
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				try {
					// run KoolerWinClient with the -cfg option
					WindowsRegistryEx.RunKoolerWinClient("-cfg",
							strURL);
				} catch (Exception e) {
					doSysOut("checkMFTClient Exception <"
							+ e.getMessage() + ">");
					return false;
				}
				return true;
			}
		}).booleanValue() ? true : false;
	}

	/**
	 * The page receives ordinal(), which equals the value field here because both count from 0 in
	 * declaration order.
	 */
	public enum mftClientVersions {
		MFTCLIENT_NOT_INSTALLED(0), MFTCLIENT_PER_USER_SAME_OR_NEWER_VERSION(1), MFTCLIENT_PER_MACHINE_SAME_OR_NEWER_VERSION(
				2), MFTCLIENT_PER_USER_OLDER_VERSION(3), MFTCLIENT_PER_MACHINE_OLDER_VERSION(
				4), MFTCLIENT_NOT_SUPPORTED_BY_OLDER_SERVER(5);

		private int value;

		private mftClientVersions(int top) {
			this.value = top;
		}
	}

	final mftClientVersions[] mftClientVersionsVals = mftClientVersions
	.values();

	/**
	 * Yields 0 for anything that is not an int, including null, since parseInt throws in both
	 * cases.
	 */
	private int getBuildNumberFromString(String sBuildNumber) {
		int nRes = 0;
		try {
			nRes = Integer.parseInt(sBuildNumber);
		}

		catch (Exception e) {
		}

		return nRes;
	}

	/**
	 * checkMFTClient compares checkBuildNumber's result with STATUS_SENT_OK_DUPLICATE, whose value
	 * 0 is the no-upgrade result.
	 */
	private static final int STATUS_SENT_OK_DUPLICATE = 0;
	private static final int STATUS_SEND_FAILED = 1;
	private static final int STATUS_SENT_OK_NON_DUPLICATE = 2;

	// Returns -1 if the installed client is newer than the server supports,
	// 1 if an upgrade is available, otherwise 0.
	private int checkBuildNumber(int nServerBuildNumber,
			int nWindowsClientBuildNumber,
			int nMinSupportedWindowsClientBuildNumber,
			int nMaxSupportedWindowsClientBuildNumber) {
		doSysOut(String.format("calling checkBuildNumber(%d, %d, %d, %d)",
				nServerBuildNumber, nWindowsClientBuildNumber,
				nMinSupportedWindowsClientBuildNumber,
				nMaxSupportedWindowsClientBuildNumber));

		// A maximum of 0 or less means no upper limit.
		if (nMaxSupportedWindowsClientBuildNumber > 0
				&& nWindowsClientBuildNumber > nMaxSupportedWindowsClientBuildNumber) {
			doSysOut(String
					.format(
							"WindowsClientBuildNumber (%d) > MaxSupportedWindowsClientBuildNumber (%d), server not supported, transfers in webbrowser",
							nWindowsClientBuildNumber,
							nMaxSupportedWindowsClientBuildNumber));
			return -1;
		}

		// An older client needs no upgrade while it still meets a positive minimum; e.g. server
		// 500, client 450 and minimum 400 give 0, while minimum 460 gives 1.
		boolean bUpgradeNeeded = nServerBuildNumber > nWindowsClientBuildNumber;
		if (bUpgradeNeeded) {
			if (nMinSupportedWindowsClientBuildNumber > 0) {
				if (nWindowsClientBuildNumber >= nMinSupportedWindowsClientBuildNumber)
					bUpgradeNeeded = false;
			}
		}

		if (!bUpgradeNeeded)
			return 0;

		doSysOut(String
				.format(
						"ServerBuildNumber (%d) > WindowsClientBuildNumber (%d), MinSupportedWindowsClientBuildNumber (%d), upgrade available, transfers in webbrowser",
						nServerBuildNumber, nWindowsClientBuildNumber,
						nMinSupportedWindowsClientBuildNumber));
		return 1;
	}

	/**
	 * Looks for a per-user install first and falls back to the per-machine values, trying the
	 * second per-machine lookup when the first gives no positive build. The result is the ordinal
	 * of the matching mftClientVersions value; any exception counts as not installed.
	 */
	public int checkMFTClient(String sServerBuildNumber,
			String sMinSupportedWindowsClientBuildNumber,
			String sMaxSupportedWindowsClientBuildNumber) {

		final int nServerBuildNumber = getBuildNumberFromString(sServerBuildNumber);
		final int nMinSupportedWindowsClientBuildNumber = getBuildNumberFromString(sMinSupportedWindowsClientBuildNumber);
		final int nMaxSupportedWindowsClientBuildNumber = getBuildNumberFromString(sMaxSupportedWindowsClientBuildNumber);

		return AccessController
		.doPrivileged(new PrivilegedAction<mftClientVersions>() {
			@Override
			public mftClientVersions run() {
				try {

					int nWindowsClientBuildNumber = -1;
					int bRet = STATUS_SENT_OK_DUPLICATE;

					nWindowsClientBuildNumber = getBuildNumberFromString(WindowsRegistryEx
							.getHKCU_KoolerWinClientVersion());
					// A build of 0 or less means the lookup found nothing usable.
					if (nWindowsClientBuildNumber > 0) {
						bRet = checkBuildNumber(nServerBuildNumber,
								nWindowsClientBuildNumber,
								nMinSupportedWindowsClientBuildNumber,
								nMaxSupportedWindowsClientBuildNumber);
						switch (bRet) {
						case -1:
							return mftClientVersions.MFTCLIENT_NOT_SUPPORTED_BY_OLDER_SERVER;
						case STATUS_SENT_OK_DUPLICATE:
							return mftClientVersions.MFTCLIENT_PER_USER_SAME_OR_NEWER_VERSION;
						default:
							return mftClientVersions.MFTCLIENT_PER_USER_OLDER_VERSION;
						}
					} else {
						// per user is not installed - test per machine
						nWindowsClientBuildNumber = getBuildNumberFromString(WindowsRegistryEx
								.getHKLM_KoolerWinClientVersion());
						if (nWindowsClientBuildNumber <= 0)
							nWindowsClientBuildNumber = getBuildNumberFromString(WindowsRegistryEx
									.getHKLM_Wow6432NodeKoolerWinClientVersion());

						if (nWindowsClientBuildNumber > 0) {
							bRet = checkBuildNumber(nServerBuildNumber,
									nWindowsClientBuildNumber,
									nMinSupportedWindowsClientBuildNumber,
									nMaxSupportedWindowsClientBuildNumber);
							switch (bRet) {
							case -1:
								return mftClientVersions.MFTCLIENT_NOT_SUPPORTED_BY_OLDER_SERVER;
							case STATUS_SENT_OK_DUPLICATE:
								return mftClientVersions.MFTCLIENT_PER_MACHINE_SAME_OR_NEWER_VERSION;
							default:
								return mftClientVersions.MFTCLIENT_PER_MACHINE_OLDER_VERSION;
							}
						} else {
							return mftClientVersions.MFTCLIENT_NOT_INSTALLED;
						}
					}
				} catch (Exception e) {
					doSysOut("checkMFTClient Exception <" + e.getMessage()
							+ ">");
					e.printStackTrace();
					return mftClientVersions.MFTCLIENT_NOT_INSTALLED;
				}
			}
		}).ordinal();
	}

	public String getWebServiceURL() {
		if (!m_strWebRequestURL.isEmpty())
			return m_strWebRequestURL;
		else if (m_WebRequest != null) {
			try {
				String sContext = m_WebRequest.getServicePath();
				if (sContext != null) {
					if (sContext.startsWith("/"))
						sContext = sContext.substring(1);

					int endIdx = sContext.indexOf('/');
					if (endIdx == -1)
						sContext = "";
					else
						sContext = sContext.substring(0, endIdx);
				}

				// The protocol already ends with a colon, so only the two slashes are added.
				m_strWebRequestURL = String.format("%s//%s:%s%s/MFTWSCS?wsdl",
						m_WebRequest.getProtocol(), m_WebRequest
						.getHostAddress(), Integer
						.toString(m_WebRequest.getHostPort()),
						(sContext != null && !sContext.isEmpty()) ? "/"
								+ sContext : "");
			} catch (Exception e) {
				m_strWebRequestURL = "";
			}
		}

		return m_strWebRequestURL;
	}

	public Boolean addFile(String sFileID, String sFileName,
			String sTargetFileName, int nTgtClientsIdx, String sSourcePath,
			String sTargetPath, String direction) {
		return addFile(sFileID, sFileName, sTargetFileName, nTgtClientsIdx,
				sSourcePath, sTargetPath, direction, true, false, "", "");
	}

	public Boolean addFile(String sFileID, String sFileName,
			String sTargetFileName, int nTgtClientsIdx, String sSourcePath,
			String sTargetPath, String direction, boolean toEmisDownload) {
		return addFile(sFileID, sFileName, sTargetFileName, nTgtClientsIdx,
				sSourcePath, sTargetPath, direction, toEmisDownload, false, "",
				"");
	}

	public Boolean addFile(String sFileID, String sFileName,
			String sTargetFileName, int nTgtClientsIdx, String sSourcePath,
			String sTargetPath, String direction, boolean toEmisDownload,
			boolean checkSubFoldersSelected) {
		return addFile(sFileID, sFileName, sTargetFileName, nTgtClientsIdx,
				sSourcePath, sTargetPath, direction, toEmisDownload,
				checkSubFoldersSelected, "", "");
	}

	/**
	 * An empty name or ID adds nothing and returns false; otherwise a new QUEUED record is
	 * appended and true returned.
	 */
	public Boolean addFile(String sFileID, String sFileName,
			String sTargetFileName, int nTgtClientsIdx, String sSourcePath,
			String sTargetPath, String direction, boolean toEmisDownload,
			boolean checkSubFoldersSelected, String customField1,
			String customField2) {
		boolean bReturn;

		bReturn = true;

		if (!sFileName.isEmpty() && !sFileID.isEmpty()) {
			// direction "0" is stored as 1, anything else as 0
			m_FilesToSend.add(sFileID, sFileName, sTargetFileName,
					nTgtClientsIdx, sSourcePath, sTargetPath, direction
					.equalsIgnoreCase("0") ? 1
							: 0, toEmisDownload,
							checkSubFoldersSelected, customField1, customField2);

			doSysOut("addFile() <" + sFileName + "> TargetPath = "
					+ sTargetPath);
		} else {
			bReturn = false;
		}

		return bReturn;
	}

	/**
	 * Moves m_arrIndex to the first entry at or after it that is neither ABORTED nor DONE and
	 * returns that entry. It does not step past the current entry itself; statusAvailable
	 * increments the index after a completion. With no such entry the index becomes -1 and null is
	 * returned, so the next call starts again from 0.
	 */
	public FileToSend getNextFile() {
		FileToSend toSendNextFile;

		toSendNextFile = null;

		if (m_arrIndex == -1)
			m_arrIndex = 0;

		// A cursor at -1 was reset to 0 above, so the search starts at the head of the list.
		m_arrIndex = getNextUntransferedIndex(m_arrIndex);

		if (m_arrIndex < m_FilesToSend.count() && m_arrIndex >= 0) {
			toSendNextFile = m_FilesToSend.getAt(m_arrIndex);
			doSysOut("Manager.getNextFile() retrieved @ index = "
					+ Integer.toString(m_arrIndex) + " "
					+ toSendNextFile.m_strSourceFile + ".  File Status = "
					+ Integer.toString(toSendNextFile.fileStatus));
		}

		return toSendNextFile;
	}

	/**
	 * Does not move the cursor; null when the index is -1 or past the end.
	 */
	public FileToSend getCurrentFile() {
		FileToSend toSendCurrentFile = null;

		if (m_arrIndex < m_FilesToSend.count() && m_arrIndex >= 0) {
			toSendCurrentFile = m_FilesToSend.getAt(m_arrIndex);
		}

		return toSendCurrentFile;
	}

	public void incrementTotalTransferredBytesAndTime(long lFileSizeInBytes,
			long lTotalSeconds) {
		m_FilesToSend.incrementTotalTransferredBytesAndTime(lFileSizeInBytes,
				lTotalSeconds);
	}

	/**
	 * Only an index beyond the count maps to -1; an index equal to the count is returned as it is.
	 */
	public int getCurrentFileIndex() {
		if (m_arrIndex > m_FilesToSend.count())
			return -1;

		return m_arrIndex;
	}

	/**
	 * Sets the current entry back to QUEUED so the next start treats it as new.
	 */
	public void resetFileAtCurrentIndex() {
		if (m_arrIndex >= 0 && m_arrIndex < m_FilesToSend.count())
			m_FilesToSend.getAt(m_arrIndex).fileStatus = 0;
	}

	public Boolean moreFilesToTransfer() {
		Boolean bReturnValue = false;

		if (m_arrIndex < m_FilesToSend.count() && m_arrIndex >= 0) {
			bReturnValue = true;
		}

		return bReturnValue;
	}

	public Integer getFilesArraySize() {
		return m_FilesToSend.count();
	}

	/**
	 * Returns "" past the end; a negative index reaches getAt, which throws.
	 */
	public String getSourceFilename(int nIdx) {
		String strSourceFileName = "";
		if (nIdx < m_FilesToSend.count()) {
			strSourceFileName = m_FilesToSend.getAt(nIdx).m_strSourceFile;
		}

		return strSourceFileName;
	}

	public String getFileID(int nIdx) {
		String strReturn = "";
		if (nIdx < m_FilesToSend.count()) {
			strReturn = m_FilesToSend.getAt(nIdx).m_strFileID;
		}

		return strReturn;
	}

	/**
	 * Returns -1 when nPos lies outside the list or every entry from nPos on is ABORTED or DONE;
	 * e.g. statuses [DONE, QUEUED] searched from 0 give 1.
	 */
	private int getNextUntransferedIndex(int nPos) {
		int nIdx = -1;
		int nBytes;

		nBytes = 0;

		// make sure we haven't already walked off the end
		if (nPos < m_FilesToSend.count() && nPos >= 0) {
			for (int i = nPos; i < m_FilesToSend.count(); i++) {
				FileToSend arr = m_FilesToSend.getAt(i);
				// skip empty entries and files with status 7 or 20
				if (arr != null
						&& arr.fileStatus != 7
						&& arr.fileStatus != 20) {
					nIdx = i;
					break;
				}
			}
		}

		return nIdx;
	}

	public void setTransactionID(String sTransactionID) {
		m_FilesToSend.setTransactionID(sTransactionID);
	}

	String getTransactionID() {
		return m_FilesToSend.getTransactionID();
	}

	/**
	 * Hash progress callback that forwards only changed percentages as progress events. The last
	 * value is kept per Manager, not per file, so a new file starting at the same percentage is
	 * not reported until it changes.
	 */
	@Override
	public void hashUpdated(String fileName, int nProgress) {
		// only update if change in value
		if (m_nPreviousHashProgress == nProgress)
			return;

		m_nPreviousHashProgress = nProgress;
		FileToSend fileToSend = getCurrentFile();
		ClientStatus status = new ClientStatus();
		ClientStatus[] statuses = new ClientStatus[] { status };
		status.m_iCalculagingChecksumPercent = nProgress;

		// a single putFile/getFile has no current file: name the file being hashed
		if (fileToSend == null)
			status.m_strSourceFileName = fileName;
		else if (fileToSend.m_iDirection == 1)
			status.m_strSourceFileName = fileToSend.m_strSourceFile;
		else
			status.m_strSourceFileName = fileToSend.m_strTarget;

		// Goes straight to propagateStatus, skipping statusAvailable's transfer handling.
		propagateStatus("progressStatusAvailable", statuses);
	}

	/**
	 * Returns two flags: the first tells whether the Started status still has to be posted, the
	 * second whether the upload should go on. Not a candidate, or the server could not be asked:
	 * [true, true]; not a duplicate, Started already posted: [false, true]; a duplicate already
	 * reported as complete: [false, false].
	 */
	public ArrayList<Boolean> handlePossibleUploadOfDuplicateFile(FileToSend file, boolean notifyEndFile,
			String mailboxID, String serverURL, int debugLevel) {
		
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
		// This Started call already carries the checksum, and the server's SISStatus reply fills
		// dupeStatus.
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
			// A non-duplicate still uploads, but the Started status has already gone out, hence a
			// first flag of false.
			Trace.printf(debugLevel, "File '%s' was NOT a SIS duplicate, its content will be physically sent.\n",
					new Object[] { file.m_strFileID });
			filestatus.clear();
			filestatus.add(false);
			filestatus.add(true);
			return filestatus;
		}

		// File which is a duplicate is skipped and reported as complete.
		file.m_sisStatus = dupeStatus;
		// The queued notice goes through the router; with notifyEndFile false neither this nor the
		// completion below is queued.
		clientStatus.m_iStatus = ClientStatus.STATUS_IN_PROGRESS;
		clientStatus.m_iMinorStatus = 13;
		clientStatus.m_iSessionID = file.m_lSessionID;
		if (notifyEndFile)
			NotifyClient(clientStatus.clone());

		// TRANSFERRING makes the completion queued just below finish the file through
		// statusAvailable, which then posts Completed with the stored duplicate status.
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
		// Points the cursor at the first open entry and announces a Started web-service status for
		// it without calling the server. An entry in a state other than QUEUED, SENDINGSTARTED,
		// PAUSED or SISCHECKSUM first gets an INITIALIZING event, then the same completion with
		// message Ok.
		FileToSend file = null;
		file = getNextFile();
		if (file == null) {
			doSysOut("*** PrepareFirstFile: return (file pointer is null)");
			return;
		}

		// The events go out under the state mutex, the same lock statusAvailable holds while it
		// forwards.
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

					cstatus.m_iStatus = ClientStatus.STATUS_INITIALIZING;
					cstatus.m_strDestinationFileName = file.m_strTarget;
					cstatus.m_strSourceFileName = file.m_strSourceFile;
					propagateStatus("statusAvailable", m_enquedStatus);

					cstatus.m_iStatus = ClientStatus.STATUS_COMPLETE;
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

			cstatus.m_iStatus = ClientStatus.STATUS_COMPLETE;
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

	/**
	 * The index is taken only when the session has a listener other than this Manager; with the
	 * Manager as listener the cursor stays where it is.
	 */
	public Boolean startDownload(int lSessionID, int m_arrIndex) {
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

		/**
		 * Looks up the current open entry on this thread and starts it, so the caller of
		 * startTransfer returns before checksums and server calls run.
		 */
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
		// Unpauses the session, stamps every entry with the session ID, checks that an open entry
		// with a name and ID exists, resets its integrity retry count and starts the work on a
		// TransferStarterThread. Returns false when there is nothing to send or the thread cannot
		// start; otherwise true before any transfer has begun.
		doSysOut("*** startTransfer() .... ENTRY");
		if (m_connection != null) {
			m_connection.setPaused(lSessionID, false);
		}

		m_lSessionID = lSessionID;

		// In case of fatal errors before session established
		m_FilesToSend.fixupFilesSessionID(lSessionID);

		FileToSend file = getNextFile();
		if ((file == null) || file.m_strSourceFile.isEmpty() || file.m_strFileID.isEmpty()) {
			return false;
		}
		// Resets the retry budget of the entry about to start, also for one that used retries
		// before a pause.
		file.m_iIntegrityRetries = getIntegrityRetriesTotal();

		// Run the file checks and the transfer on a separate thread.
		TransferStarterThread starterThread = new TransferStarterThread(lSessionID);
		boolean bDeferred = false;
		try {
			starterThread.start();
		} catch (Exception e) {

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
		// Clears the pause and abort flags, then dispatches by fileStatus: QUEUED, SENDINGSTARTED,
		// TRANSFERRING, SENDINGFAILED, PAUSED and both checksum states start an upload or download
		// by direction; SENDINGCOMPLETED replays a completion held back in storedClientStatus so
		// its server call is retried; other states return false.
		doSysOut("*** startTransferInternal() .... ENTRY");
		m_bPaused = false;
		m_bAborted = false;

		// Get the file to be transfered.
		if ((file == null)) {
			file = getNextFile();
		}

		if ((file == null) || file.m_strSourceFile.isEmpty() || file.m_strFileID.isEmpty()) {
			return false;
		}

		// The current file's direction decides which handler statusAvailable uses for later
		// events.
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

		// After a successful replay the case falls through to default, so the method returns false
		// even then.
		case 4:
			try {
				if (storedClientStatus != null) {
					ClientStatus status = storedClientStatus.clone();
					synchronized (m_connectionStateMutex) {
						// The stored status is cleared before the replay so statusAvailable can
						// store a new one if the server update fails again.
						storedClientStatus = null;
						statusAvailable(status);
					}
				}
			} catch (Exception e) {
				Trace.printException(e);
				return false;
			}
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
			ArrayList<Boolean> filestatus = handlePossibleUploadOfDuplicateFile(file, true, "", "", 2);

			// Missing flags leave both true, so the upload goes ahead as if no check had taken
			// place.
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
		if (sendIt) {
			doSysOut("Manager.handleSetFTStatusStarted() calling SetFileTransferStatus(Upload,Started)");
			// SENDINGSTARTED before the call; it goes back to QUEUED when the call fails.
			file.fileStatus = 1;
			bUploadedBySFTS = internalSetFileTransferStatusUsingREST(file.m_strFileID, file.m_strUserID, "Upload",
					"Started", file.m_strSourceFile, "", null, "", "");
			if (bUploadedBySFTS) {
				// A 304 reply was already reported as a completed skip inside the REST call, so
				// nothing more is done for this file.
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
			// Only in privileged mode is the failure reported and the upload stopped; otherwise
			// the method goes on and returns 2, so the upload proceeds without the server status.
			if (m_bDoPrivileged) {
				synchronized (m_connectionStateMutex) {
					try {

						ClientStatus cstatus = new ClientStatus();
						ClientStatus[] m_enquedStatus = { cstatus };

						cstatus.m_iStatus = ClientStatus.STATUS_INITIALIZING;
						cstatus.m_strDestinationFileName = file.m_strTarget;
						cstatus.m_strSourceFileName = file.m_strSourceFile;
						propagateStatus("statusAvailable", m_enquedStatus);

						cstatus.m_iStatus = ClientStatus.STATUS_ERROR;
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

	/**
	 * Upload the next file from the list.
	 */
	public boolean uploadNextFile(FileToSend file) {
		// Drives one upload through its states. A pending pause marks the file PAUSED and cleans
		// up; an abort returns false. QUEUED or PAUSED becomes SISCHECKSUM, a candidate without a
		// checksum is hashed, the Started status is posted and the put is queued with the file
		// TRANSFERRING. Returns false on a start failure or crypto or I/O errors, true when the
		// file was skipped or left for later.
		boolean retVal = true;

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
			int nSetFTStatusSuccess = 2;
			switch (file.fileStatus) {
			case 0:
			case 6:
				// No break follows: from here the code falls through into the checksum step and
				// then into the Started step.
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
						// Keep-alive stays on only for the hash; each exit from this block
						// switches it off again.
						enableKeepAlive(true);
						file.m_HashAlgorithm.rebuildDigest(file.m_strSourceFile, this);
						file.m_strChecksum = file.m_HashAlgorithm.checksumDigest(this);
						enableKeepAlive(false);
						Trace.printf(2, "Checksum for SIS candidate file '%s' is %s = '%s'\n",
								new Object[] { file.m_strSourceFile, file.m_strChecksumAlgorithm, file.m_strChecksum });

						file.setFileSize(file.m_HashAlgorithm.getSourceFileSize());
					} catch (InterruptedException ex22) {
						// An interrupted hash, from pause or stop, runs the pause cleanup if a
						// pause was requested and returns true, leaving the file in SISCHECKSUM
						// for a later resume.
						enableKeepAlive(false);
						Trace.printf(1, "Checksum calculation for SIS candidate file '%s' interrupted by user\n",
								new Object[] { file.m_strSourceFile });
						if (file.pauseRequested) {
							performPauseCleanup();
							file.pauseRequested = false;
						}

						return true;
					} catch (Exception ex) {
						// Any other hash failure continues with an empty checksum, so the Started
						// call goes out without a duplicate-check hash.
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
					// If another thread moved the file back to QUEUED or PAUSED while it was
					// hashed, the upload ends here; any other state goes on unchanged.
					if (file.fileStatus == 8) {
						file.fileStatus = 1;
					} else if (file.fileStatus == 0
							|| file.fileStatus == 6) {
						// Status changed while the checksum was computed;
						// leave the file for later.
						return true;
					}
				}
			case 1:
			case 9:
				// Let the server know the upload starts (checks for SIS
				// duplicates too):
				nSetFTStatusSuccess = handleSetFTStatusStarted(file);
				// 2 continues below; 1 ends the call as failed and 0 as done.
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
				status.m_iStatus = ClientStatus.STATUS_INITIALIZING;
				status.m_strDestinationFileName = file.m_strTarget;
				status.m_strSourceFileName = file.m_strSourceFile;
				statusAvailable(status);
			}

			// TRANSFERRING before the put is queued; statusAvailable and pauseAsyncInternal use it
			// to recognise the running file.
			file.fileStatus = 2;
			// In blocking mode this waits in getResult, so on a worker thread the call lasts for
			// the whole transfer.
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

	/**
	 * Any Throwable from the connection is traced and ignored, so callers never see a failure;
	 * without a connection nothing happens.
	 */
	public void enableKeepAlive(boolean bEnable) {
		try {
			if (m_connection != null) {
				m_connection.enableKeepAlive(bEnable);
			}
		} catch (Throwable tt) {
			Trace.printf(65536, "Manager.enableKepAlive: caught exception from connection.enableKeepAlive."
					+ tt.getMessage(), new Object[0]);
		}
	}

	/**
	 * Download counterpart of uploadNextFile. QUEUED, SENDINGSTARTED and PAUSED files post a
	 * Started status first; expired or recalled files are reported as skipped and count as
	 * handled, other failures mark the file PAUSED. Then an INITIALIZING event goes out with the
	 * target path in local separators and the get is queued.
	 */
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
				// SENDINGSTARTED while the server is asked.
				file.fileStatus = 1;
				doSysOut("Manager.downloadNextFile() calling SetFileTransferStatus(Upload,Started)");
				if (!internalSetFileTransferStatusUsingREST(file.m_strFileID, file.m_strUserID, "Download", "Started",
						file.m_strTarget, "", null, "", "")) {
					// Expired (301) or recalled (303) files are skipped and
					// the queue goes on.
					if ((m_nLastError == 301)
							|| (m_nLastError == 303)) {
						// TRANSFERRING lets the completion queued by the skip report finish the
						// file through statusAvailable; minor status 14 goes with expiry and 15
						// with recall, and statusAvailable posts no Completed call for either.
						file.fileStatus = 2;
						UpdateClientWithInfoAboutSkippedFile(file.getFileSize(), 0,
								m_nLastError == 301 ? 14 : 15,
								m_nLastError == 301 ? "File was expired."
										: "File was recalled", file.m_lSessionID, file.m_strTarget, true);
						m_nLastError = 0;

						return true;
					}

					// In non-privileged mode the failure is not reported and the download starts
					// anyway, with the file then set to TRANSFERRING.
					file.fileStatus = 6;

					if (m_bDoPrivileged) {
						synchronized (m_connectionStateMutex) {
							try {

								ClientStatus cstatus = new ClientStatus();
								ClientStatus[] m_enquedStatus = { cstatus };

								cstatus.m_iStatus = ClientStatus.STATUS_INITIALIZING;
								cstatus.m_strDestinationFileName = file.m_strTarget;
								cstatus.m_strSourceFileName = file.m_strSourceFile;
								propagateStatus("statusAvailable", m_enquedStatus);

								cstatus.m_iStatus = ClientStatus.STATUS_ERROR;
								cstatus.m_strCurrentOperation = "SetFileTransferStatus " + "\"" + "Download" + "\" "
										+ "\"Started\"";
								cstatus.m_iMinorStatus = 1;
								cstatus.m_strMessage = "webServiceRequestFailed";
								propagateStatus("webServiceStatusAvailable", m_enquedStatus);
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
			status.m_iStatus = ClientStatus.STATUS_INITIALIZING;
			status.m_strDestinationFileName = file.m_strTarget;

			// Fix up the file path separator for the local file system.
			status.m_strDestinationFileName = status.m_strDestinationFileName.replace("/",
					System.getProperty("file.separator"));
			doSysOut("downloadNextFile() target file path =  " + status.m_strDestinationFileName);
			status.m_strSourceFileName = file.m_strSourceFile;
			statusAvailable(status);
			doSysOut("downloadNextFile() " + file.m_strSourceFile);

			// TRANSFERRING before the get is queued, as in the upload path.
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
		// e.g. C:\a/b\c.txt gives c.txt; a name without separators is returned whole, and a
		// trailing separator gives an empty string.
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
		// Posts through the REST call with no client path, checksum or duplicate status.
		return internalSetFileTransferStatusUsingREST(fileID, userID, direction, transferStatus, "", "", null, "", "");
	}

	public boolean SetFileTransferStatus(String fileID, String userID, String direction, 
			String transferStatus, String strChecksum,SISStatus sisStatus) {
		// The checksum goes along for every status except Completed, where the REST call sends it
		// only for a known duplicate.
		return internalSetFileTransferStatusUsingREST(fileID, userID, direction, transferStatus, "", 
				strChecksum, sisStatus, "", "");
	}

	public boolean SetFileTransferStatus(String fileID, String userID, String direction,
			String transferStatus, String strChecksum,SISStatus sisStatus, String destDir, String notify) {
		// destDir and notify become the receiver and sender IDs of the REST body.
		return internalSetFileTransferStatusUsingREST(fileID, userID, direction, transferStatus, "", 
				strChecksum, sisStatus, destDir, notify);
	}

	/**
	 * Reads the SISStatus string of the JSON reply into dupeStatus; a reply that cannot be parsed
	 * or is not a JSON object marks it as not duplicate. A null dupeStatus skips parsing.
	 */
	private void setDuplicateStatusFromJSON(String result, SISStatus dupeStatus) {
		if (dupeStatus == null)
			return;

		try {
			JSONParser parser = new JSONParser();
			Object obj = parser.parse(result);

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

    /**
     * POSTs a JSON status record to api/fileTransferStatus under the base path. A 200 reply is
     * read for the duplicate status and sets m_bTransferInProgress from the status, true for
     * Started and false for final ones; another code counts as success only in the
     * already-uploaded case, else the error header is stored and false returned. Afterwards a
     * web-service completion event goes out and the elapsed time is added to the totals, except on
     * those early returns.
     */
    private boolean internalSetFileTransferStatusUsingREST(String m_strFileID, String m_strIPAddressUserID, String strActivity, String strStatus, String m_strClientPath, String m_strSISHash, SISStatus sisStatus, String strReceiverID, String strSenderID) {

		long lWebServiceT1;
		long lWebServiceT2;
		boolean bSuccess = false;
		// Reset per call, so only this call's reply decides whether handleSetFTStatusStarted skips
		// the upload.
		m_bSFTSFileAlreadyUploaded = false;

		lWebServiceT1 = System.currentTimeMillis();
		BufferedReader reader = null;
		OutputStream os = null;
		
		// Let the GUI update their bars with some message
		ClientStatus clientStatus = new ClientStatus();
		clientStatus.m_iStatus = ClientStatus.STATUS_WEB_REQUEST;
		// The page sees a web-request status before the network call starts.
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
			// An empty token sends the request without the X-UserToken header.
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
				
			// The client path is added only when non-empty; HandleFileAlreadyUploaded uses the
			// same path to name the skipped file.
			if (m_strClientPath != null && m_strClientPath.isEmpty() == false) {
				strContent += ", \"ClientPath\" : \"" + m_strClientPath + "\"";
            }
				  
            String strTransactionID = getTransactionID();
           
            if (!Utility.StringIsNullOrEmpty(strTransactionID)) 
            	strContent += ", \"TransactionID\" : \""+strTransactionID +"\"";					
            
            // The hash goes with every status except Completed, where it is sent only for a known
            // duplicate.
            if (!Utility.StringIsNullOrEmpty(m_strSISHash))
            {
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
			// Any code other than 200 is checked for the already-uploaded case first.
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
					
			// The whole reply body is read into one string for the JSON parser.
			reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String inputLine;
			String message = "";
				
			while ((inputLine = reader.readLine()) != null) {
				message += inputLine;
			}
			urlConnection.disconnect();
			 setDuplicateStatusFromJSON(message, sisStatus);
			
			
			bSuccess = true;
			// Statuses other than Started and the four final ones leave the in-progress flag as it
			// was.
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
			 try{
				// Streams are closed in the finally block even on early returns, and the
				// connection is disconnected after them.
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
		clientStatus.m_iStatus = ClientStatus.STATUS_COMPLETE;					
		clientStatus.m_strCurrentOperation = "setFileTransferStatus";		
		clientStatus.m_iMinorStatus = 1;
		webServiceStatusAvailable(clientStatus);				
		
		// The web-service time counts toward the overall rate as zero bytes.
		lWebServiceT2 = System.currentTimeMillis();
		m_FilesToSend.incrementTotalTransferredBytesAndTime(0, lWebServiceT2 - lWebServiceT1);			
		return bSuccess;
	}
	/**
	 * Treats a reply whose X-Error-Number header is 304 as success: sets the already-uploaded
	 * flag, queues an in-progress notice that makes the router wait 1000 ms after delivering it,
	 * and reports the file as a completed skip with zero bytes. A missing or non-numeric header is
	 * traced and gives false.
	 */
	private boolean HandleFileAlreadyUploaded(HttpURLConnection urlConnection, String strClientPath) {
		try {
			String strErrorNumber = urlConnection.getHeaderField(HEADER_X_ERROR_NUMBER);
			int iErrorNumber = Integer.parseInt(strErrorNumber);
			if(iErrorNumber == 304) {
				m_bSFTSFileAlreadyUploaded = true;
				ClientStatus clientStatus = new ClientStatus();
				clientStatus.m_iStatus = ClientStatus.STATUS_IN_PROGRESS;
				clientStatus.m_iMinorStatus = 13;
				clientStatus.m_iSessionID = m_lSessionID;
		        // The router sleeps this long after handing the notice over, before the completion
		        // queued next is delivered.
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

        // Sends a 100 percent progress event directly, then, when asked, queues a completion
        // through NotifyClient so it reaches the session listener via the router. The byte count
        // serves as both transferred bytes and file size.
        ClientStatus clientStatus = new ClientStatus();
        
       
        clientStatus.clear();
        clientStatus.m_lBytesTransferred = m_lBytesTransferred;
        clientStatus.m_lFileSize = m_lBytesTransferred;
        clientStatus.m_lElapsedTimeMS = 0;
        clientStatus.m_iPerCentComplete = 100;
        clientStatus.m_dTransferRate = 0.0;
        clientStatus.m_dInstantTransferRate = 0.0;
        clientStatus.m_iEstimatedTimeRemaining = 0;
        clientStatus.m_iStatus = ClientStatus.STATUS_IN_PROGRESS;
        clientStatus.m_iMinorStatus = 0;
        clientStatus.m_strMessage = "Transfer In Progress ";
        clientStatus.m_strTransferRates = "";          	
        
        // Notify progress listeners with current status.
        progressStatusAvailable(clientStatus); 
        
        // Without the completion the page only sees full progress, and the list does not move on.
        if(!bSendCompleteNotification) {
			return;
		}
        
        clientStatus.clear();  
        clientStatus.m_lBytesTransferred = m_lBytesTransferred;
        clientStatus.m_lFileSize = m_lBytesTransferred;
        clientStatus.m_iCurrentOperation = 0;    
        // CurrentOperation indexes the operation name table, so it must be a valid index into
        // ClientStatus.m_strOperationNames.
        clientStatus.m_strCurrentOperation = ClientStatus.m_strOperationNames[CurrentOperation];
        clientStatus.m_iStatus = ClientStatus.STATUS_COMPLETE;
        clientStatus.m_iMinorStatus = m_iMinorStatus;
        clientStatus.m_strMessage = m_strMessage;
        clientStatus.m_iPerCentComplete = 0;
        clientStatus.m_iEstimatedTimeRemaining = 0;
        clientStatus.m_iSessionID = m_iSessionID;
        // Only the last path part is shown, e.g. a/b/c.txt gives c.txt.
        clientStatus.m_strSourceFileName = getFileNameOnly(strClientPath);
        
        // Notify the client with the completion status.
        NotifyClient(clientStatus);
    
    }
    
    /**
     * Header names are matched ignoring case and the first value is parsed; a bad value is traced
     * and the search goes on, leaving m_nLastError as it was.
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
     * Variant that posts the same status through the shared request: it clears the request's
     * parameters, adds user, ID, activity, status, sender and receiver, sends it and updates
     * m_bTransferInProgress from the result.
     */
    private boolean internalSetFileTransferStatus(String m_strFileID, String m_strIPAddressUserID, String strActivity, String strStatus, String m_strClientPath) {

    	boolean bSuccess = false;		
    	int nAttemptCount = 0;
    	
    	// Let the GUI update their bars with some message
		ClientStatus clientStatus = new ClientStatus();
		clientStatus.m_iStatus = ClientStatus.STATUS_WEB_REQUEST;
		if(strStatus == "Started") {
			clientStatus.m_strMessage = "Putting transfer status marker.";
		}
		else {
			clientStatus.m_strMessage  = "Finalizing transfer with server.";
		}
		statusAvailable(clientStatus);

		doSysOut("Manager.internalSetFileTransferStatus(" + m_strFileID + ", " + m_strIPAddressUserID + ", " + strActivity + ", " + strStatus + ", " + m_strClientPath + ")");
		String strRequestName = "SetFileTransferStatus";
		// The shared request is created with the configured host only when none exists yet.
		if(m_WebRequest == null) {
			 m_WebRequest = WebRequest(strRequestName, getHTTPHostname(), getHTTPPort(), getProtocol(), this.getURLPathName() );
		}
		doSysOut("Manager.internalSetFileTransferStatus - create WebRequest for strActivity = " + strActivity + ", strStatus = " + strStatus);

			m_WebRequest.clear();
			
			// Downloads also carry the IP address user name.
			if(strActivity != null) {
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
			// Pure HTTP transfers name the default receiver, others send an empty one.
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
        
    	// Temporarily swaps the session's listener for a BlockingStatusListener, queues a pause
    	// command for the given transfer ID and blocks until any status arrives for the session,
    	// then puts the old listener back.
    	SSHsftp sshsftpdata = getSession(sessionID); 
    	StatusListener sl = sshsftpdata.m_StatusListener;
        BlockingStatusListener bsl = new BlockingStatusListener();
        
        // The swap has to happen before the command is queued, or its status could reach the old
        // listener.
        registerStatusListener(sessionID, bsl);
        
        SFTPCommand aCmd = new SFTPCommand();
        aCmd.m_iCommand = 18;
        aCmd.m_strFileID = fileId;
        sshsftpdata.addCmdToQueue(aCmd);      
               
        // Waits without a timeout for the first status of any kind; an interrupt gives null.
        ClientStatus cs = bsl.waitClientStatus();
        
        // restore the status listener back to the previous one
        registerStatusListener(sessionID, sl);
        
       return cs;
        
    }

    // --------------------------------------------------------------------------
    public FileToSend makeFileInfo(String _m_strFileID, String _m_strSourceFileName, String _m_strTargetFileName, int _m_iBlockSize, 
    		String _m_strUserName, String _m_strPassword, int _m_iKeySize, boolean _m_bOverwriteFile, 
    		boolean _m_bIsS2STransfer, String _m_strSenderUserID, String _m_strReceiverUserID) {
    	// Passes its arguments to the FileToSend constructor in the order given.
    	return new FileToSend(_m_strFileID, _m_strSourceFileName, _m_strTargetFileName, _m_iBlockSize, _m_strUserName, _m_strPassword, _m_iKeySize, _m_bOverwriteFile, _m_bIsS2STransfer, _m_strSenderUserID, _m_strReceiverUserID);
    }

    public ClientStatus putFile(int m_iSessionID, String m_strSourceFileName, String m_strFileID) throws IllegalBlockSizeException, BadPaddingException, IOException {
        // The file ID doubles as the target file name; the overload below builds the file record.
        return putFile(m_iSessionID, m_strFileID, m_strSourceFileName, m_strFileID);
    }
    
    // --------------------------------------------------------------------------
    public ClientStatus putFile(int m_iSessionID, String m_strSourceFileName, String m_strFileID, FileToSend fileInfo) throws IllegalBlockSizeException, BadPaddingException, IOException {
        // The parameter order here is source then file ID, the reverse of the other overloads; the
        // file ID is also used as the target name.
        return putFile(m_iSessionID, m_strFileID, m_strSourceFileName, m_strFileID, fileInfo);
    }
    
    // --------------------------------------------------------------------------
    public ClientStatus putFile(int m_iSessionID, String m_strFileID, String m_strSourceFileName, String m_strTargetFileName) throws IllegalBlockSizeException, BadPaddingException, IOException {
        return putFile(m_iSessionID, m_strFileID, m_strSourceFileName, m_strTargetFileName, "", "");
    }
    // --------------------------------------------------------------------------
    public ClientStatus putFile(int m_iSessionID, String m_strFileID, String m_strSourceFileName, String m_strTargetFileName, 
    		String _m_strSenderUserID, String _m_strReceiverUserID) throws IllegalBlockSizeException, BadPaddingException, IOException {
         
        // Builds an upload record (direction 1) with HTTP fallback allowed and no duplicate check.
        FileToSend p_fileToSend = new FileToSend(m_strFileID, m_strSourceFileName, m_strTargetFileName, m_iSessionID, null, null, 1, true, false, _m_strSenderUserID, _m_strReceiverUserID);
       
        return putFile(m_iSessionID, m_strFileID, m_strSourceFileName, m_strTargetFileName, p_fileToSend);        
    }
    
     // --------------------------------------------------------------------------
    public ClientStatus putFile(int m_iSessionID, String m_strFileID, String m_strSourceFileName, String m_strTargetFileName, FileToSend p_fileToSend) throws IllegalBlockSizeException, BadPaddingException, IOException {
         
        // Server-to-server transfers get no checksum algorithm, others default to SHA-256. The
        // file then goes to httpPutFile in pure HTTP mode, or is queued as a put command with the
        // initial write block size and getResult supplies the answer.
        doSysOut("Manager: Put File . ENTRY");
        ClientStatus p_clientStatus;

        // This changes the caller's record, so the algorithm stays set on the list entry for later
        // retries.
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
           // The HTTP path applies its own algorithm default.
           return httpPutFile(m_iSessionID, m_strFileID, m_strSourceFileName, m_strTargetFileName, p_fileToSend);
        } 
        else {
            // then send the request.
            SSHsftp p_SSHsftp = getSession(m_iSessionID);

            // ---------------------------------------------------------
            // Create a command record and put it into the queue
            // ---------------------------------------------------------
            SFTPCommand p_SFTPCommand = new SFTPCommand();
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

            p_clientStatus = getResult(ClientStatus.PUT_FILE, p_SSHsftp);
            doSysOut("Manager: Put File . EXIT");
            return p_clientStatus;
        }      
    }
    
    /**
     * HTTP counterpart: defaults the algorithm to SHA-256 when empty, queues an HTTP put command
     * carrying the transfer URL and waits in getResult.
     */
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
        p_SFTPCommand.m_iCommand = 16;
        p_SFTPCommand.m_strFileID = m_strFileID;
        p_SFTPCommand.m_strSourceFileName = m_strSourceFileName;
        p_SFTPCommand.m_strTargetFileName = m_strTargetFileName;
        p_SFTPCommand.m_iSFTPWriteBlockSize = SSHConstants.m_iInitialSFTPWriteBlockSize;
        p_SFTPCommand.m_strHttpTransferUrl = m_strHttpTransferUrl;	     // Set the base url.     
		p_SFTPCommand.m_fileToSend = p_fileToSend;

        p_SSHsftp.addCmdToQueue(p_SFTPCommand);

        Trace.printf(2, 
            "Manager.putFile: Src: %s, Tar: %s, session id: %d\n",
            new Object[] {m_strSourceFileName, m_strTargetFileName, m_iSessionID});
        System.out.printf(
            "Manager.putFile: Src: %s, Tar: %s, session id: %d\n",
            m_strSourceFileName, m_strTargetFileName, m_iSessionID);

        ClientStatus p_clientStatus = getResult(ClientStatus.HTTP_PUT_FILE, p_SSHsftp);
        doSysOut("Mamager: Put File . EXIT");
        return p_clientStatus;
            
    }

    // --------------------------------------------------------------------------
    public ClientStatus runTest(int m_iSessionID) throws IllegalBlockSizeException,
        BadPaddingException, IOException 
    {
        // Queues a test command on the session and returns its result like any other command.
        SSHsftp p_SSHsftp = getSession(m_iSessionID);
        
        SFTPCommand p_SFTPCommand = new SFTPCommand();
        p_SFTPCommand.m_iCommand = 14;
       
        p_SSHsftp.addCmdToQueue(p_SFTPCommand);
        
        Trace.printf(2, 
                     "Manager.runTest: session id: %d\n", 
                     new Object[] {m_iSessionID});

        ClientStatus p_clientStatus = getResult(ClientStatus.TESTTOOL, p_SSHsftp);                                                                                                                     
        
        return p_clientStatus;
    }	//1 = uploading to the server, otherwise downloading from the server



	/**
	 * Cancels the session's transfer under m_pauseStopLock, so it cannot run alongside
	 * performPauseCleanup. It marks the Manager aborted, stops the session, for socket transfers
	 * tells the transfer server through a second connection and closes the socket, stops any
	 * running hash, posts Aborted for the current file and deletes a partial download. Returns
	 * EXIT, or ERROR when the session is unknown and no file is current.
	 */
	public ClientStatus stop( int m_lSessionID ) {
		
		ClientStatus status = new ClientStatus();
		
		synchronized ( this.m_pauseStopLock ) {
			this.m_bAborted = true; //no further action for this session is possible
			
			SSHsftp sftpSession = this.getSession(m_lSessionID);
		
			if( sftpSession == null ) {
				status.m_iStatus = ClientStatus.STATUS_ERROR;
				Trace.printf(2, "Manager.stop: Session not found: session id: %d\n", new Object[]{ m_lSessionID });
				System.out.printf( "\n Manager.stop: Session not found: session id: %d\n", m_lSessionID);
			}
			else {
				String transferInstanceId = sftpSession.getCurrentTransferInstanceID();
				
				sftpSession.stopSession();

				// Pure HTTP transfers have no transfer server or socket to stop.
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
							// Closing the socket makes the transfer thread fail at its next I/O;
							// an AFTSocket gets closeImmediate, any other socket a plain close.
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
				
				status.m_iStatus = ClientStatus.STATUS_EXIT;
				status.m_strCurrentOperation = "Abort connection";
				doSysOut( String.format( "Manager.stop: session id: %d\n", m_lSessionID) );
			}

			// The file at the cursor is taken as the one this session was transferring.
			FileToSend fileToSend = this.getCurrentFile();	//get the file being transferred by this session
			String transferOpName = (m_iTransferDirection == 1) ? "Upload" : "Download";
			
			if (fileToSend != null )
			{			
				// A running checksum is stopped so the upload thread leaves its hash loop.
				if (fileToSend.m_HashAlgorithm != null)
				{
					fileToSend.m_HashAlgorithm.stopDoingTheRunningHash();
				}
				
				doSysOut("stop() --- FileStatus=" + fileToSend.fileStatus + " sftpSession=" + sftpSession + " ; diretion=" + transferOpName + " ; fileID=" + fileToSend.m_strFileID);
				// Posted with an empty user ID; the file's own status is not changed here.
				SetFileTransferStatus( fileToSend.m_strFileID, "", transferOpName, "Aborted");
				status.m_iStatus = ClientStatus.STATUS_EXIT;
			}
			
			if( sftpSession != null ) {
				// Whether the partial file is deleted depends on direction, the in-progress flag
				// and the pause state, read inside the method.
				this.deleteDownloadPartialtargetFile(transferOpName, m_lSessionID, sftpSession.m_strPartialTargetFileName);
			}
		}	//end of synchronization
		return status;
	}
	

	//removes the partial target file of a cancelled download
	private void deleteDownloadPartialtargetFile(final String strDirect, 
			final int id, final String strTargetFile) 
	{
		// Deletes the partial target only for downloads that are in progress and not paused, so a
		// paused download keeps its partial file. The flags are copied first so the privileged
		// action sees their values at this moment.
		final String strTargetFile_l = strTargetFile;
		final String strDirect_l = strDirect;
		final int id_l = id;
		final boolean bTransferInProgress_l = this.m_bTransferInProgress;
		final boolean bPaused_l = this.m_bPaused;
		// Outside privileged mode the same deletion runs directly.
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
					// The return value is not used; it only satisfies the PrivilegedAction type.
					return new Boolean( true ); 
				} 
			});

		}
	}
	

	
	/**
	 * Stops UDP on the current socket, then fetches a service token over HTTP and, if one comes
	 * back, opens a second blocking Manager with the same user, host and port, authenticated by
	 * that token, to send a pause command for the transfer ID. The helper is disconnected and its
	 * router ended before returning; without a token nothing is sent.
	 */
	private void prepareTSForCancelOrPause( int m_lSessionID, String transferInstanceId )
	{
	   	Trace.printf(2, "Manager.prepareTSForCancelOrPause: stopping transfer id = %s, session id: %d\n", new Object[]{ transferInstanceId, m_lSessionID });

	   	// stop the UDP Orchestration
		
		if(m_connection != null && m_connection.m_transport != null )
			if(!m_connection.m_transport.m_SocketServer.isClosed() )
				if( m_connection.m_transport.m_SocketServer instanceof AFTSocket)
					((AFTSocket)m_connection.m_transport.m_SocketServer).stopUDP();
		
		// Uses the shared request, renaming it and clearing its parameters, so the next user of
		// that object starts from an empty request.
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
			
			// The helper has its own router and queues, so its events do not reach this Manager's
			// listeners.
			Manager man = new Manager();
			man.setUseJSListener( false );	//no connection status notifications to the JavaScript layer
			man.setUsername( this.getUsername() );
			man.setAFTMode( this.getAFTMode() );
			man.setHostname( this.getHostname() );
			man.setPort( this.getPort() );
			man.setOtdsServiceTicket( otdsServiceTicket );
			// The helper has no socket yet, so this only caches hybrid mode 1.
			man.setStormHybridMode(true);

			man.setBlockingMode( true );
			
			// The helper keeps m_bIgnoreServerSettings at its default true and connects without
			// fetching a profile.
			if( man.connectToServer() == 0 ) {
				int sessionID = man.startSFTPSession();
				if( sessionID >= 0 ) {
			   	   	Trace.printf(2, "Manager.prepareTSForCancelOrPause: message connection to transfer server succeeded.  Sending pause message. id = %s, session id: %d\n", new Object[]{ transferInstanceId, m_lSessionID });
			
//request pause
					man.sendSFTPPaused( sessionID, transferInstanceId );
					
					Trace.printf( 2,"Manager.pause: Pause message sent. id = %s, id: %d\n", new Object[]{ transferInstanceId, m_lSessionID });
					
				}
				man.disconnect();	// close the connection now
			}
			else {
//If unable to connect, abort
			   	Trace.printf(2, "Manager.prepareTSForCancelOrPause: message connection to transfer server failed. id = %s, session id: %d\n", new Object[]{ transferInstanceId, m_lSessionID });
			}
			// Ends the router thread the helper's connect started, which would otherwise keep
			// waiting on its queue.
			man.TerminateMessageRouter();	// end its message router thread
			man = null;	// try to free the memory
		}
		else {
//If OTDS failed abort
		   	Trace.printf(2, "Manager.prepareTSForCancelOrPause: Unable to obtain service ticket for paused message connection. id = %s, session id: %d\n", new Object[]{ transferInstanceId, m_lSessionID });
		}
	}

   	/**
   	 * Picks the non-waiting request or the waiting pause.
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
		// Diverts all events into statusHandler and makes this Manager the session listener,
		// requests the pause, then takes events until a final statusAvailable arrives: paused,
		// complete, upload complete, error, UDP error or exit. Connection, file chooser and
		// web-service events are passed to the previous listener if it was not this Manager;
		// progress events are dropped. The old listener and direct delivery are restored before
		// returning; an unknown session gives null.
		SSHsftp hsftp = null;


		StatusListener statusListener = null;
		
		ClientStatus clientStatus = null;
		boolean bDone = false;
		hsftp = m_sftpSessions.get(m_lSessionID);
		if (hsftp == null)
			return null;
		statusListener = hsftp.m_StatusListener;
		// The queue must be in place before the pause is requested, or the final status could
		// reach the page instead of this loop.
		this.statusHandler = new LinkedBlockingQueue<com.weldero.mft.sshclient.ClientStatus>();
	

		this.registerStatusListener(m_lSessionID, this);
 		// An immediate PAUSED, for a file that was idle, returns without waiting.
 		clientStatus = pauseAsyncInternal( m_lSessionID );
 		if( clientStatus.m_iStatus != ClientStatus.STATUS_PAUSED ) {

 				do{
 					try {
 						clientStatus = this.statusHandler.take();
 						if(clientStatus.getType().equals("statusAvailable"))
 						{
 							if (		clientStatus.m_iStatus == ClientStatus.STATUS_PAUSED 	
 									|| 	clientStatus.m_iStatus == ClientStatus.STATUS_COMPLETE	
 									|| 	clientStatus.m_iStatus == ClientStatus.STATUS_FILE_UPLOAD_COMPLETE 
 									|| 	clientStatus.m_iStatus == ClientStatus.STATUS_ERROR
 									|| 	clientStatus.m_iStatus == ClientStatus.STATUS_UDP_ERROR
 									|| 	clientStatus.m_iStatus == ClientStatus.STATUS_EXIT)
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
 						// An interrupt ends the wait and marks the last taken status as an error.
 						bDone = true;
 						clientStatus.m_iStatus = ClientStatus.STATUS_ERROR;
 					}
 				}while(!bDone);
 		}

		this.registerStatusListener(m_lSessionID, statusListener);
		this.statusHandler = null;
		return clientStatus;
	}

    /**
     * Unpauses the session, diverts events as pause does and restarts the list through
     * startTransfer. Events queued by the time startTransfer returns are replayed to the previous
     * listener's statusAvailable, or to the page through propagateStatus when that listener is
     * this Manager. Returns null for an unknown session, ERROR when startTransfer refuses,
     * otherwise a blank status.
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
		// The queue is installed before the restart so early events of the new transfer are
		// caught.
		this.statusHandler = new LinkedBlockingQueue<com.weldero.mft.sshclient.ClientStatus>();
		this.registerStatusListener(m_lSessionID, this);
		
		// startTransfer returns as soon as its thread is running, so only the events produced by
		// then are replayed.
		boolean bResult = this.startTransfer(m_lSessionID);
		
		if (bResult)
		{
			// Only statuses already queued when startTransfer returns are passed to the original
			// listener. Later ones go to it directly once it is registered again.
			// When that listener is this Manager, it has acted on them already and only the page
			// has still to see them: handing them to statusAvailable again queued them again.
			BlockingQueue<ClientStatus> queued = this.statusHandler;
			// Clearing statusHandler first makes propagateStatus below deliver to the page instead
			// of putting the event back into the queue being drained.
			if (statusListener == this)
				this.statusHandler = null;
			while(queued.peek() != null){
				try {
					ClientStatus queuedStatus = queued.take();
					if (statusListener == this)
						propagateStatus(queuedStatus.getType(), new ClientStatus[] { queuedStatus });
					else
						statusListener.statusAvailable(queuedStatus);
				} catch (InterruptedException e) {
					clientStatus.m_iStatus = ClientStatus.STATUS_ERROR;
					break;
				}
			}
		}
		else
		{
			clientStatus.m_iStatus = ClientStatus.STATUS_ERROR;
		}
		this.registerStatusListener(m_lSessionID, statusListener);
		this.statusHandler = null;
		return clientStatus;
	}

	/**
	 * Requests a pause without waiting; the result is PAUSED only when the current file was idle,
	 * and blank otherwise. Idle files (QUEUED, FICHECKSUM) become PAUSED at once; running and
	 * hashing ones only get pauseRequested for the worker to act on; a file that is finishing
	 * passes the request to the next entry. Every path with a file sets m_bPaused and pauses the
	 * session on the connection; without a current file nothing is set.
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
		
			// The state decides who completes the pause: this method for idle files, the transfer
			// or hash thread otherwise.
			switch( fileToSend.fileStatus ) {
				case 0:
				case 9: {
					//current status is such that it implies that transfer is not in progresss (was either not started or terminated). hence just update filestatus
					fileToSend.fileStatus = 6;
					status.m_iStatus = ClientStatus.STATUS_PAUSED;
					status.m_strMessage = "Operation paused";
					
					//pause the checksum thread
					if( sftpSession != null ) {
						sftpSession.stopRunningHash();
					}
					
					break;
				}
				case 1:
				// The worker sees the flag and runs performPauseCleanup itself.
				case 2: {
					//cannot immediately update the filestatus in this case as the thread may be running, so it will update the file status by itself after realizing that it has to stop.
					fileToSend.pauseRequested = true ;
					
					//pause the checksum thread
					if( sftpSession != null ) {
						sftpSession.stopRunningHash();
					}
					
					break;
				}
				// FINALIZING, SENDINGFAILED and DONE files are past the point where a pause helps.
				case 3:
				case 5:
				case 20: {
					doSysOut("**** Pausing Transfer File already done or about to be done, pause the next one in line");
					//pause the next one in the queue instead
					int indexToUse = 1 + this.m_arrIndex;
					// e.g. with m_arrIndex 2 of 5 entries, entry 3 gets the request; at the last
					// entry nothing is marked.
					if (indexToUse < this.m_FilesToSend.count() && indexToUse >= 0)
					{
						FileToSend nextFileToSend = this.m_FilesToSend.getAt(indexToUse);
						nextFileToSend.pauseRequested = true ;
					}
					
					break;
				}
				
				// The file lock is shared with uploadNextFile's state check, so the request and
				// the hash stop are seen together.
				case 8: {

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

			// m_bPaused makes statusAvailable turn the coming error or exit into PAUSED and makes
			// the next file start as PAUSED.
			this.m_bPaused = true;
			if(m_connection != null) {
			m_connection.setPaused(m_lSessionID,true);
			}
		
		return status;
	}

    /**
     * Finishes a pause for the current file under m_pauseStopLock: posts Paused to the server,
     * tells the transfer server and closes the socket for socket transfers or disconnects in pure
     * HTTP mode, and marks the file PAUSED. m_bTransferInProgress is set true, which makes
     * statusAvailable treat the error or exit caused by the closed socket as part of the pause.
     */
    private void performPauseCleanup() {
		
		synchronized(this.m_pauseStopLock){
			
			doSysOut("**** Performing Pause cleanup ");

			FileToSend fileToSend = null;
			fileToSend = this.getCurrentFile();
			if( fileToSend != null ) {	//GetCurrentFile() will return NULL if currentfile is not transferring
	
				doSysOut("**** Performing Pause cleanup: Found file at index  "+ Integer.toString( this.m_arrIndex ) + "  File status = "+ Integer.toString(fileToSend.fileStatus)+ " Session ID = "+ Integer.toString(fileToSend.m_lSessionID) );
				// Uploads post Paused only when a pause was requested and hashing is over;
				// downloads always post it.
				if ( m_iTransferDirection == 1){
					//Send/ Upload operation
					if(fileToSend.fileStatus != 8 && fileToSend.pauseRequested == true)
						SetFileTransferStatus(fileToSend.m_strFileID,"", "Upload", "Paused");
				}				
				else {
					//Get/ Download operation
					SetFileTransferStatus(fileToSend.m_strFileID,"", "Download", "Paused");			
				}
								
				// Set even when the Paused call failed, so the later socket error is still routed
				// to the pause branch of statusAvailable.
				m_bTransferInProgress = true;
				SSHsftp sftpSession = this.getSession( fileToSend.m_lSessionID );
				// Without a session only the file state changes.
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
						// disconnect also clears pure HTTP mode, so the next connect decides the
						// protocol afresh.
						this.disconnect();
					}
	
					// PAUSED in every case, including after a failed socket close.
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

    	// Directory and file commands below share one shape: queue a numbered command on the
    	// session and let getResult wait, or return PENDING in non-blocking mode.
    	SSHsftp hsftp = this.getSession( m_lSessionID );
		
		SFTPCommand newCmd = new SFTPCommand();
		newCmd.m_iCommand = 7; 
		
		hsftp.addCmdToQueue(newCmd);
		
		Trace.printf(2, "Manager.getCurrentWorkingDirectory: session id: %d\n", new Object[]{ m_lSessionID });
		return getResult(ClientStatus.GET_CUR_DIR, hsftp);
    }

    public ClientStatus listCurrentWorkingDirectory(int m_lSessionID) throws IOException, IllegalBlockSizeException, BadPaddingException {
		Trace.printf(2, "Manager.listCurrentWorkingDirectory: session id: %d\n", new Object[]{ m_lSessionID });
		return listCurrentWorkingDirectory(m_lSessionID, "");
	}

    /**
     * The directory string is passed to the session as given; the single-argument overload sends
     * "".
     */
    public ClientStatus listCurrentWorkingDirectory(int m_lSessionID, String m_strDirectory) throws IOException, IllegalBlockSizeException, BadPaddingException {
    	SSHsftp hsftp = this.getSession( m_lSessionID );
		SFTPCommand newCmd = new SFTPCommand();
		newCmd.m_iCommand = 8;
		newCmd.m_strDirectory = m_strDirectory;
		hsftp.addCmdToQueue(newCmd);
		Trace.printf(2, "Manager.listCurrentWorkingDirectory: dir: %s, session id: %d\n", new Object[]{ m_strDirectory, m_lSessionID });
		return getResult(ClientStatus.LIST_CUR_DIR, hsftp);
	}


    /**
     * Result comes through getResult like every other command.
     */
    public ClientStatus makeDirectory( int m_lSessionID, String m_strDirectory ) throws IOException, IllegalBlockSizeException, BadPaddingException {
    	SSHsftp hsftp = this.getSession( m_lSessionID );
		SFTPCommand newCmd = new SFTPCommand();
		newCmd.m_iCommand = 9;
		newCmd.m_strDirectory = m_strDirectory;
		hsftp.addCmdToQueue(newCmd);
		Trace.printf(2, "Manager.makeDirectory: dir: %s, session id: %d\n", new Object[]{ m_strDirectory, m_lSessionID });
		return getResult(ClientStatus.MAKE_DIR, hsftp);
	}

  	public ClientStatus changeDirectory(int m_lSessionID, String m_strDirectory) throws IOException, IllegalBlockSizeException, BadPaddingException {
  		SSHsftp sftpSession = this.getSession( m_lSessionID );
		SFTPCommand newCmd = new SFTPCommand();
		newCmd.m_iCommand = 10;
		newCmd.m_strDirectory = m_strDirectory;
		sftpSession.addCmdToQueue(newCmd);
		Trace.printf(2, "Manager.changeDirectory: dir: %s, session id: %d\n", new Object[]{ m_strDirectory, m_lSessionID });
		return getResult(ClientStatus.CHANGE_DIR, sftpSession);
	}

  	public ClientStatus removeDirectory(int m_lSessionID, String m_strDirectory) throws IOException, IllegalBlockSizeException, BadPaddingException {
  		SSHsftp sftpSession = this.getSession( m_lSessionID );
		SFTPCommand newCmd = new SFTPCommand();
		newCmd.m_iCommand = 11;
		newCmd.m_strDirectory = m_strDirectory;
		sftpSession.addCmdToQueue(newCmd);
		Trace.printf(2, "Manager.removeDirectory: dir: %s, session id: %d\n", new Object[]{ m_strDirectory, m_lSessionID });
		return getResult(ClientStatus.REMOVE_DIR, sftpSession);
	}

	
  	
  /*=====================================================*/


  	public ClientStatus deleteFile(int m_lSessionID, String m_strFile) throws IOException, IllegalBlockSizeException, BadPaddingException {
  		SSHsftp sftpSession = this.getSession( m_lSessionID );
		SFTPCommand newCmd = new SFTPCommand();
		newCmd.m_iCommand = 12;
		newCmd.m_strFile =  m_strFile;
		sftpSession.addCmdToQueue(newCmd);
		Trace.printf(2, "Manager.deleteFile: file: %s, session id: %d\n", new Object[]{ m_strFile, m_lSessionID });
		return getResult(ClientStatus.DELETE_FILE, sftpSession);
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
		return getResult(ClientStatus.RENAME_FILE, sftpSession);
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
		
    	// Configures certificate login on the given port with privileged blocks off, then runs the
    	// ticket variant.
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
  	 * Connects, sends a credential request with the ticket and blocks on the command queue for the
  	 * reply, whose packet is read as four strings in order: resource ID, resource key, admin ID
  	 * and ticket. Any failure, including a reply without packet data, returns status -9999 with a
  	 * message naming the original status.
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
					// No timeout: the call waits until NotifyClientCommand delivers a reply.
					status = m_clientCommandNotificationQueue.take();
					Trace.printf(2, "getLandLordCredentials: status: %d\n", new Object[]{ status.m_iStatus });
					// A refusal (SSH2_MSG_GLOBALREQ_FAILURE) comes without packet data.
					if( status.m_PacketData != null )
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
		 
		// A connect failure also ends here, since its status has no packet data, and its code only
		// survives in the message text.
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
			status.m_strExceptionMessage = "original status: " + status.m_iStatus + " returned data: credential/packet/status: " + ( status == null ) + " " +  ( status.m_PacketData == null );
			status.m_iStatus = -9999;
		}
		return status;
  	}
    
	/**
	 * Pure HTTP mode counts as connected without a connection object.
	 */
	public boolean isConnected()
	{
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

	/**
	 * Leaves pure HTTP mode, tears the connection down and reports timings; the result tells
	 * whether any session was told to stop since the last connect.
	 */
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
		return bSessionStopPosted;
	}

	/**
	 * Marks MGR_DISCONNECTING under the mutex, so a second call while one runs only prints and
	 * returns. It then disconnects the transport, stops each session and queues the exit command
	 * for it, and finally resets the connection fields even if that loop throws. The state stays
	 * MGR_DISCONNECTING, which later calls treat as already disconnected.
	 */
	protected void disconnectInternal() 
	{
		synchronized (m_connectionStateMutex)
		{
			// Only one caller gets past this check per connect; connectToServer moves the state on
			// again.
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

			// The lock is released before the transport is shut down, so status callbacks needing
			// it can still run meanwhile.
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
			  
				// The map is concurrent, so iterating while the router removes exited sessions
				// does not throw.
				Map.Entry<Integer, SSHsftp> entry = (Map.Entry<Integer, SSHsftp>) iterator.next();
		    	SSHsftp hSession  = (SSHsftp) entry.getValue();
		        if ( hSession != null )
					{
		          Trace.printf ( 2 , "Manager.disconnectInternal: stopping current operation for session %d\n", hSession.m_iSessionID );
								
		          hSession.stopSession();
						bSessionStopPosted = true; 
		          Trace.printf ( 2 , "Manager.disconnectInternal: exiting session %d\n", hSession.m_iSessionID );
		          
		          // The exit command lets each session's command thread end after the current
		          // stop.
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
			// The session map is not cleared here; the next connect clears it.
			m_bConnected = false;
			m_iConnectionStatus = -1;
			m_connection = null;
		}

		Trace.printf ( 2 , "Manager.disconnectInternal: exiting\n" );
	
		return;
	}


	/**
	 * Called with the connection result; connectToServer polls this queue for it. A value added
	 * while no connect waits stays until the next connect clears the queue.
	 */
	public void addStatusToQueue(int i) 
	{
		if( m_statusQueue != null )
		{
			m_statusQueue.add(i);
		}

	}

	/**
	 * These pass-throughs need an open connection; after a disconnect m_connection is null.
	 */
	public boolean DataAvailable( int iCount ) 
	{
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


	/**
	 * Changes the static SSHConstants value, so every Manager in the JVM and every later
	 * connection is affected.
	 */
	public void setSendBufferSize( int iSize )
	{
		SSHConstants.m_iSendBufferSize = iSize;
	}

	public void setRecvBufferSize( int iSize )
	{
		SSHConstants.m_iRecvBufferSize = iSize;
	}

	/**
	 * Applet start-up: tries the Windows look and feel, switches to privileged, non-blocking,
	 * console-printing mode and calls the page's appletInit with the Java version; a failure of
	 * that call is only printed.
	 */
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
    	// These three settings define the page mode, the opposite of main's command-line defaults.
    	setDoPrivileged(true);
    	setBlockingMode( false );
    	setPrintToCommandLine(true);

        try {
			
        	doSysOut("\n Manager.init: calling js appletInit()\n");

			// The page learns the Java version through this call and may then configure the
			// applet.
			JSObject.getWindow(this).eval("appletInit('"+System.getProperty("java.version")+"');");
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
        
		doSysOut("\n Manager.init: Applet initialized end\n");

    }

	/**
	 * Only logs and asks for garbage collection; connections start through connectToServer.
	 */
	@Override
    public void start() 
	{
		Trace.printf( 1 , "\n Manager.start: Applet started\n" );
		doSysOut("\n Manager.start: Applet started\n");
		System.gc();
    }
    
	/**
	 * Applet stop: drops sessions, the shared request and the chooser, ends the router, closes
	 * tracing and logs the threads still in this group.
	 */
	@Override
    public void stop() 
	{
		Trace.printf( 1 , "\n Manager.stop: Applet stopping\n" );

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
    
	/**
	 * Logs the names of the group's threads without descending into subgroups; the array is twice
	 * the estimate so threads started meanwhile still fit.
	 */
	private void visit(ThreadGroup group, int level) 
	{
	
		 doSysOut( String.format("****   Thread Group Name = %s\n", group.getName() )  );

		 Thread[] threads = new Thread[2*group.activeCount()];
		 int numThreads = group.enumerate(threads, false);
		 Thread thread;
		 for (int i=0;i<numThreads;i++) 
		 {
			thread = threads[i];
			doSysOut( String.format( "****      Thread %d, Thread Name = %s\n" , i, thread.getName() ) );
	     }
	   
	}

	/**
	 * Takes m_connectionStateMutex before forwarding, so connection events do not interleave with
	 * statusAvailable; inside connectToServer the same thread already holds it.
	 */
	@Override
	public void connectionStatusAvailable(ClientStatus status) 
	{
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
	
	/**
	 * Converts / in the destination name to the local separator on the caller's object before
	 * forwarding; a null destination name throws and the event is only traced.
	 */
	@Override
	public void progressStatusAvailable(ClientStatus status) 
	{
		try 
		{
			ClientStatus status1 = status;
			status1.m_strDestinationFileName = status1.m_strDestinationFileName.replace("/", System.getProperty("file.separator"));

			propagateStatus("progressStatusAvailable", new ClientStatus[]{ status1 });
		} 
		catch (Exception e) 
		{			
			Trace.printException(e);
		}
	}

	/**
	 * Synchronized on this object, unlike connectionStatusAvailable, which uses the state mutex.
	 */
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

	/**
	 * Same lock as fileChooserStatusAvailable, so the two never forward at the same time.
	 */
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
	/**
	 * Delivers an event by one of three routes. While pause or resume has installed statusHandler,
	 * the first status is tagged with the handler name and queued. Otherwise, in privileged mode
	 * with the listener flag on, the reflection object's method of that name is called if one is
	 * set, else the page's JavaScript function of that name gets the array. With neither route
	 * active the event is dropped.
	 */
	public void propagateStatus( String strHandler , ClientStatus[] stats ) 
    {
		if( statusHandler != null )
		{
		    if( stats == null )
		    {
		        // An event without a status gets an empty one that carries its type.
		        stats = new ClientStatus[]{ new ClientStatus() };
		    }
		    if((stats != null) && (stats[0] != null)) 
		    {
		        stats[0].setType(strHandler);
		    }
			statusHandler.add( stats == null ? null : stats[0]  );

		}
		else if( m_bDoPrivileged && m_bUseJSListener )
		{
		        // Any failure in either route is printed and the event is lost; nothing retries.
		        try
		        {			
		        	if( m_reflectionObject != null )
		        	{
		        		// Calls a public method named after the handler that takes one
		        		// ClientStatus. Any failure is caught below and only printed.
		        		// The ClientStatus is null for the file chooser, which has no status.
		        		m_reflectionObject
		        			.getClass()
		        			.getMethod( strHandler, ClientStatus.class )
		        			.invoke(m_reflectionObject, stats == null ? null : stats[0]);		        			
		        	}
		        	else
		        	{
		        		// The JavaScript function is looked up by name at call time, so the page
		        		// must define one per handler name.
		        		JSObject jso = JSObject.getWindow(this);
				        if( jso != null )
				        {
				        	doSysOut("Manager propagateStatus() Passing status (" + ( ( stats == null ) ? "NULL" : ( stats[0] == null ) ? "NULL" : Integer.toString( stats[0].m_iStatus ) ) + ") to Javascript handler (" + strHandler + ")." );
				        	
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

	/**
	 * Central handler for every session status while this Manager is the listener. Under
	 * m_connectionStateMutex it first handles checksum mismatches and, during a transfer, errors
	 * and exits: retry, mark failed or paused, forget exited sessions. With files queued it then
	 * handles finalize, completion (report to the server, advance the cursor, start the next file
	 * or announce overall completion) and paused statuses. Anything else is forwarded to the page
	 * by its type.
	 */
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

		// Final status sent to the server; a checksum mismatch changes it to ChecksumMismatch.
		String strChecksumStatus = "Completed";
		
		synchronized(m_connectionStateMutex)
		{
			try 
			{
			        ClientStatus[] stats = new ClientStatus[]{ status };

					// Mismatches are handled at any time, other failures only while a transfer is
					// marked in progress.
					if (status.m_iStatus == ClientStatus.STATUS_CHECKSUM_MISMATCH ||
							(m_bTransferInProgress && (status.m_iStatus == ClientStatus.STATUS_ERROR || status.m_iStatus == ClientStatus.STATUS_EXIT || status.m_iStatus == ClientStatus.STATUS_UDP_ERROR) ) )
					{
						FileToSend file = getCurrentFile();
						
						if (status.m_iStatus == ClientStatus.STATUS_CHECKSUM_MISMATCH)  // integrity checksum mismatch
						{
							strChecksumStatus = "ChecksumMismatch";
							// With retries left the file goes back to QUEUED, a three-second
							// countdown is shown, the budget drops by one and the file restarts on
							// this thread.
							if (file.m_iIntegrityRetries > 0)
							{
								//	Retries remain for this file, so reset its status before trying again
								file.fileStatus = 0;
								
								int retries = 3;
								while (retries > 0)
								{
									ClientStatus updateStatus = status.clone();
									updateStatus.setType( "progressStatusAvailable" );
									updateStatus.m_iStatus = ClientStatus.STATUS_IN_PROGRESS;
									updateStatus.m_iMinorStatus = 4;
									// Attempt number shown to the page; e.g. total 2 with 2 left
									// gives attempt 1 of 2, with 1 left attempt 2 of 2.
									updateStatus.m_iIntegrityRetries = getIntegrityRetriesTotal() - file.m_iIntegrityRetries + 1;
									updateStatus.m_iIntegrityRetriesLimit = getIntegrityRetriesTotal();
									updateStatus.m_iIntegrityRetriesCountdown = retries;
									propagateStatus("progressStatusAvailable", new ClientStatus[] { updateStatus });

									try
									{
										// Sleeps while holding m_connectionStateMutex, so other
										// status deliveries wait for the countdown.
										Thread.sleep(1000);
										retries--;
									}
									catch (InterruptedException e)
									{
										break;
									}
								}
								// Decremented after the countdown and before the restart, so the
								// next mismatch sees the reduced budget.
								file.m_iIntegrityRetries--;
								//	Reschedule it for another try!
								startTransferInternal(file);
								return;
							}
							
							// Out of retries: the file is reported as an error with minor status
							// -2 and an empty type, so it reaches the page as a plain status.
							file.fileStatus = 2;
							status.m_iStatus = ClientStatus.STATUS_ERROR;
							status.setType( "" );
							status.m_iMinorStatus = -2;
						}

						// A failed upload goes back to QUEUED for another start; a failed download
						// becomes PAUSED and is reported Failed to the server.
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
						
						// An exited session is forgotten, so later statuses for it are dropped by
						// the router.
						if (status.m_iStatus == ClientStatus.STATUS_EXIT)
						{
							int miSessionID = status.m_iSessionID;
							SSHsftp miSession = m_sftpSessions.get(miSessionID);
							if( miSession != null )
							{
								m_sftpSessions.remove(miSessionID);
							}
						}

						// During a pause the error or exit caused by closing the socket is turned
						// into PAUSED for the page.
						if( m_bPaused )
						{
								m_bTransferInProgress = false;
								doSysOut( "Manager.statusAvailable()  Processing Status after Pause. Setting Transfer In Progress = false" );
								status.m_iStatus = ClientStatus.STATUS_PAUSED;

								propagateStatus( "statusAvailable" , stats );
								return;
						}
					}

					if( m_FilesToSend.count() > 0 )
					{
						// Marks the running file FINALIZING and passes a pending pause to the next
						// entry; the finalize status itself is not forwarded.
						if( status.m_iStatus == ClientStatus.STATUS_FILE_UPLOAD_FINALIZE )
						{
							// A pause requested on the transferring file is carried over to the next file in the list

							FileToSend currentFile1 = getCurrentFile();

							// Only a file still TRANSFERRING is moved on, so a repeated finalize
							// does nothing.
							if( currentFile1 != null && currentFile1.fileStatus == 2 )  // this is the file that is currently transfering
							{
								if( currentFile1.pauseRequested )
								{
									int iNextIndex = m_arrIndex + 1;
									if( iNextIndex < m_FilesToSend.count() && iNextIndex >= 0 ) // the next file in the list
									{
										 m_FilesToSend.getAt( iNextIndex ).pauseRequested = true;
									}
								}
								currentFile1.fileStatus = 3;
							}
							return;
						}

						// The completed file is the one at the cursor; its pending pause moves to
						// the next entry.
						if( status.m_iStatus == ClientStatus.STATUS_COMPLETE )
						{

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
								// The file ID is derived only for the log lines below.
								String strTemp = status.m_strSourceFileName;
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
							// SENDINGCOMPLETED until the server confirms, then DONE; an
							// unconfirmed file keeps SENDINGCOMPLETED so startTransferInternal can
							// replay the stored completion.
							currentFile1.fileStatus = 4;
							
							if( m_iTransferDirection == 0 )
							{
								// Expired and recalled skips (minor status 14 and 15) post no
								// Completed call and go straight to DONE.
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
								// Uploads pass the checksum and duplicate status, which decides
								// whether the hash is sent with Completed.
								if (SetFileTransferStatus( currentFile1.m_strFileID, "", "Upload", strChecksumStatus, currentFile1.m_strChecksum, currentFile1.m_sisStatus ))
								{
									currentFile1.fileStatus = 20;
								}
								else
								{
									bSetWebServiceSetFtansferStatusError = true;
								}
							}
							
							// The cursor only moves on when the server accepted the status and the
							// shared request holds no error text; otherwise the completion is
							// stored for a replay and a web-service error goes to the page.
							if( bSetWebServiceSetFtansferStatusError == false && m_WebRequest.strLastError.isEmpty() )
							{
								m_arrIndex++;
							}
							else
							{
								// A clone is stored so later changes to the status object do not
								// alter the replay.
								storedClientStatus = status.clone();
								ClientStatus WebServiceerrorStatus = new ClientStatus();
								ClientStatus[] Webstats = new ClientStatus[]{ WebServiceerrorStatus };

								WebServiceerrorStatus.m_iStatus = ClientStatus.STATUS_ERROR;
								WebServiceerrorStatus.m_strCurrentOperation = "SetFileTransferStatus \"" + ( m_iTransferDirection == 1 ? "Upload" : "Download" )  + "\" \"Completed\"";
								WebServiceerrorStatus.m_iMinorStatus = 1;
								WebServiceerrorStatus.m_strMessage = "webServiceRequestFailed";

								propagateStatus("webServiceStatusAvailable" , Webstats );
								return;
							}

							ClientStatus cpy = status;

							// The conversion changes the routed status object itself before the
							// page sees it.
							cpy.m_strDestinationFileName = cpy.m_strDestinationFileName.replace("/", System.getProperty("file.separator"));

							propagateStatus( "statusAvailable" , new ClientStatus[]{ cpy } );

							// After the increment this finds the next open entry, or null when the
							// list is done.
							currentFile1 = getNextFile();

							if( currentFile1 == null ) // have cycled through the list of files
							{
								// Overall completion: the list is then cleared and the completion
								// passed through statusAvailable again, which forwards it by its
								// type because the list is now empty.
								ClientStatus cplt = status.clone();

								cplt.m_iStatus = ClientStatus.STATUS_TRANSFER_COMPLETE;
								cplt.m_iPerCentComplete = 100;

					             if( m_FilesToSend.count() > 1 )
					             {
					            	 cplt.m_lElapsedTimeMS = m_FilesToSend.getTotalTransferredTime();  // use total
					            	 cplt.m_lBytesTransferred = m_FilesToSend.getTotalTransferredBytes();
					            	 cplt.m_lResumedsBytesTransferred = m_FilesToSend.getTotalTransferredBytes();   // use total 
					            	 // Rate in megabits per second from the list totals; e.g.
					            	 // 104857600 bytes in 80000 ms give 104857600*8/1024/1024/80 =
					            	 // 10.0. A single file uses its own resumed byte count and
					            	 // elapsed time instead.
					            	 cplt.m_dTransferRate = ( cplt.m_lBytesTransferred * 8.0 ) / 1024D / 1024D / ( cplt.m_lElapsedTimeMS / 1000D );
					             }
					             else
					             {
					               cplt.m_dTransferRate = ( cplt.m_lResumedsBytesTransferred * 8.0 ) / 1024D / 1024D / ( cplt.m_lElapsedTimeMS /1000D );
					             }
								// Clearing the list means a later completion no longer enters the
								// list handling.
								m_FilesToSend.clear();
								cplt.m_strMessage = String.format( " All Files were transfered ");
								statusAvailable( cplt );
								m_bPaused = false;
								return;
							}  // that was the last of the files in the send list, and we should indicate overall completion
							else
							{
								// Starts the next file on the thread that delivered this status,
								// still holding m_connectionStateMutex.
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
									// A next file with a pending pause is paused before it starts,
									// and the page gets PAUSED.
									currentFile1.fileStatus = 6;

									performPauseCleanup();

			    				    status.m_iStatus = ClientStatus.STATUS_PAUSED;

			    				    propagateStatus( "statusAvailable" , stats );
			    				    currentFile1.pauseRequested = false;
									return;
								}
							}
						}
						else if( status.m_iStatus == ClientStatus.STATUS_PAUSED )
						{
							// A pause that completed on its own runs the cleanup here when the
							// file asked for it.
							FileToSend currentFile1 = getCurrentFile();

							if(currentFile1 != null &&  currentFile1.pauseRequested )
							{
								performPauseCleanup();
								// handled: a resume must not find the request still standing
								currentFile1.pauseRequested = false;
							}
		    				status.m_iStatus = ClientStatus.STATUS_PAUSED;

		    				propagateStatus( "statusAvailable" , stats );
							return;
						}
					}

					// Everything not consumed above is forwarded unchanged under its own type.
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
	
	/**
	 * Not changed anywhere shown, so it stays -1.
	 */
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

	public void setUsername(String sUserName)
	{
		Trace.println(2, "Manager setUsername to " + sUserName);
		m_strUsername = sUserName;
	}

	public String getUsername()
	{
		return m_strUsername;
	}

	public void setPassword(String sPassword)
	{
		Trace.println(2, "Manager setPassword");
		m_strPassword = sPassword;
	}

	public String getPassword()
	{
		return m_strPassword;
	}

	public void setCertificateFileName(String sCertificatePfxFileName)
	{
		m_strCertificatePfxFilename = sCertificatePfxFileName;
	}

	public void setCertificatePassPhrase(String sCertificatePassPhrase)
	{
		m_strCertificatePassPhrase = sCertificatePassPhrase;
	}

	/**
	 * The port is read at connect time, so it only affects the next connectToServer.
	 */
	public void setPort(int port)
	{
		Trace.println(2, "Manager setPort to " + Integer.toString(port));
		m_iSSHPort = port;
	}

	public int getPort()
	{
		return m_iSSHPort;
	}

	public void setHTTPHostname(String sHostNameRedirect)
	{
		Trace.println(2, "Manager setHTTPHostname to " + sHostNameRedirect);
		m_strHTTPHostname = sHostNameRedirect;
	}

	/**
	 * Falls back to the SSH host when no separate HTTP host is set.
	 */
	public String getHTTPHostname()
	{
		if (m_strHTTPHostname.isEmpty())
			return m_strHostname;
		else
			return m_strHTTPHostname;
	}

	public void setHTTPPort(int port)
	{
		Trace.println(2, "Manager setHTTPPort to " + Integer.toString(port));
		m_iHTTPPort = port;
	}

	public int getHTTPPort()
	{
		return m_iHTTPPort;
	}

	public void setProtocol(String protocol)
	{
		Trace.println(2, "Manager setProtocol to " +  protocol);
		m_strProtocol = protocol;
	}

	public String getProtocol()
	{
		return m_strProtocol;
	}

	public void setIPAddressUserName(String sIPAddressUserName)
	{
		m_strIPAddressUserName = sIPAddressUserName;
	}

	String getIPAddressUserName()
	{
		return m_strIPAddressUserName;
	}

	public void setUseLoggedInCredentials(boolean bUse)
	{
		Trace.println(2, "Manager setUseLoggedinCredentials to " + Boolean.toString(bUse));
		m_bUseLoggedInCredentials = bUse;
	}

	public boolean getUseLoggedInCredentials()
	{
		return m_bUseLoggedInCredentials;
	}

	/**
	 * Static and in seconds: connectToServer waits this long for the connection result, for every
	 * Manager in the JVM.
	 */
	public void setTimeout(int newValue)
	{
		Trace.println(2, "Manager setTimeout to " + Integer.toString(newValue));
		SSHConstants.m_iSocketTimeOut = newValue;
	}

	public int getTimeout()
	{
		return SSHConstants.m_iSocketTimeOut;
	}

	public String readableFileSize(long size, String language) {
		return FileUtil.readableFileSize(size, language);
	}

	public String readableFileSize(long size) {
		return FileUtil.readableFileSize(size, null);
	}

	/**
	 * Read by getResult on each call, so switching it affects commands queued afterwards.
	 */
	public void setBlockingMode(boolean val) {
		Trace.println(2, "Manager setBlockingMode to " + Boolean.toString(val));
		m_bBlockingMode = val;
	}

	public boolean getBlockingMode() {
		return m_bBlockingMode;
	}

	/**
	 * Guards m_strJSessionId only; the other fields are not covered by it.
	 */
	private Object m_jsessionIDMutex = new Object();
	public void setSessionId(String sessionId)
	{
		synchronized(m_jsessionIDMutex)
		{
			m_strJSessionId = sessionId;
		}
	}

	public String getSessionId()
	{
		synchronized(m_jsessionIDMutex)
		{
			return m_strJSessionId;
		}
	}

	/**
	 * True only for a non-null, non-empty ID.
	 */
	public boolean hasSessionId()
	{
		synchronized(m_jsessionIDMutex)
		{
			return ((m_strJSessionId != null) && !m_strJSessionId.isEmpty());
		}
	}

	public void setDoPrivileged(boolean val) {
		Trace.println(2, "Manager setDoPrivileged to " + Boolean.toString(val));
		m_bDoPrivileged = val;
	}

	public boolean getDoPrivileged() {
		return m_bDoPrivileged;
	}
	/**
	 * Switching it off also drops the reflection object, so switching it back on later uses the
	 * JavaScript route until setReflectionObject is called again.
	 */
	public void setUseJSListener(boolean val) {
		Trace.println(2, "Manager setUseJSListener to " + Boolean.toString(val));
		m_bUseJSListener = val;
		if (!m_bUseJSListener) m_reflectionObject = null;
	}

	/**
	 * Setting an object also switches the listener flag on; passing null switches it off.
	 */
	public void setReflectionObject(Object obj) {
		m_reflectionObject = obj;
		m_bUseJSListener = (m_reflectionObject != null);
	}

	public boolean getUseJSListener() {
		return m_bUseJSListener;
	}

	public void setAFTMode(boolean val) {
		Trace.println(2, "Manager setAFTMode to " + Boolean.toString(val));
		m_bAFTMode = val;
	}

	public boolean getAFTMode() {
		return m_bAFTMode;
	}

	public void setRecipient(String strRecipient){
		Trace.println(1, "Manager setRecipient to " + strRecipient);
		m_strRecipient = strRecipient;
	}

	public void setPrintToCommandLine(boolean printToCommandLine) {
		Trace.println(2, "Manager setPrintToCommandLine to " + Boolean.toString(printToCommandLine));
		m_bPrintToCommandLine = printToCommandLine;
	}

	public boolean getPrintToCommandLine() {
		return m_bPrintToCommandLine;
	}

	/**
	 * Static: affects every channel opened later in the JVM.
	 */
	public void setPacketSize(int iPacketSize) {
		Trace.println(2, "Manager setPacketSize to " + Integer.toString(iPacketSize));
		SSHConstants.m_iChannelStandardLocalPacketSize = iPacketSize;
	}

	public int getPacketSize() {
		return SSHConstants.m_iChannelStandardLocalPacketSize;
	}

	public void setWindowSize(int iWindowSize) {
		Trace.println(2, "Manager setWindowSize to " + Integer.toString(iWindowSize));
		SSHConstants.m_iChannelStandardLocalWindowSize = iWindowSize;
	}

	public int getWindowSize() {
		return SSHConstants.m_iChannelStandardLocalWindowSize;
	}

	/**
	 * Sets the read and write block sizes together; commands pick them up when they are queued.
	 */
	public void setSFTPBlockSize(int newValue) {
		Trace.println(2, "Manager setSFTPBlockSize to" + Integer.toString(newValue));
		SSHConstants.m_iInitialSFTPWriteBlockSize = newValue;
		SSHConstants.m_iInitialSFTPReadBlockSize = newValue;
	}

	public void setSFTPReadBlockSize(int newValue) {
		Trace.println(2, "Manager setSFTPReadBlockSize to" + Integer.toString(newValue));
		SSHConstants.m_iInitialSFTPReadBlockSize = newValue;
	}

	public void setSFTPWriteBlockSize(int newValue) {
		Trace.println(2, "Manager setSFTPWriteBlockSize to" + Integer.toString(newValue));
		SSHConstants.m_iInitialSFTPWriteBlockSize = newValue;
	}

	public void setDoCompression(boolean val) {
		Trace.println(2, "Manager setDoCompression to" + Boolean.toString(val));
		m_bDoCompression = val;
	}

	public boolean getDoCompression() {
		return m_bDoCompression;
	}

	public void setSFTPPacketsToPrime(int iInitialSFTPPrimeSize) {
		Trace.println(2, "Manager setSFTPPacketsToPrime to" + Integer.toString(iInitialSFTPPrimeSize));
		SSHConstants.m_iInitialSFTPPrimeSize = iInitialSFTPPrimeSize;
	}

	public int getSFTPPacketsToPrime() {
		return SSHConstants.m_iInitialSFTPPrimeSize;
	}

	/**
	 * Queues a status for the router, which delivers it to the session's listener by session ID
	 * and then wakes waiters in getResult; statuses for unregistered sessions are dropped by the
	 * router.
	 */
	public void NotifyClient(ClientStatus clStatus) {
		m_clientNotificationQueue.add(clStatus);
		doSysOut("Manager NotifyClient() with status = " + Integer.toString(clStatus.m_iStatus));
	}

	/**
	 * Only getLandlordCredentials reads this queue.
	 */
	protected void NotifyClientCommand(ClientStatus clStatus) {
		m_clientCommandNotificationQueue.add(clStatus);
	}

	/**
	 * Created on first use and kept until the applet stops.
	 */
	public LocalFileChooser getLocalFileChooser() {
		Trace.println(2, "Manager.LocalFileChooser: File Chooser null: %b" + Boolean.toString(m_LocalFileChooser == null));
		if (m_LocalFileChooser == null) {
			m_LocalFileChooser = new LocalFileChooser(this);
		}
		return m_LocalFileChooser;
	}

	/**
	 * Intentionally has no body in the code shown; calling it changes nothing.
	 */
	public void setLocalFileChooserSession() {
	}

	/**
	 * Only the flag changes here; its effect depends on readers of getDoResumeMode.
	 */
	public void enableResume() {
		Trace.println(2, "Manager.enableResume");
		m_bEnableResume = true;
	}

	public void disableResume() {
		Trace.println(2, "Manager.disableResume");
		m_bEnableResume = false;
	}

	public boolean getDoResumeMode() {
		return m_bEnableResume;
	}

	public void setLandLord(boolean val) {
		Trace.println(2, "Manager setLandlord to " + Boolean.toString(val));
		m_bLandLord = val;
	}

	public boolean getLandLord() {
		return m_bLandLord;
	}

	/**
	 * The value is copied into the connection at the next connect.
	 */
	public void setDoEncryption(boolean val) {
		Trace.println(2, "Manager setDoEncryption to " + Boolean.toString(val));
		m_bDoEncryption = val;
	}

	public boolean getDoEncryption() {
		return m_bDoEncryption;
	}

	public void setUseMAC(boolean val) {
		Trace.println(2, "Manager setUseMAC to " + Boolean.toString(val));
		m_bUseMAC = val;
	}

	public boolean getUseMAC() {
		return m_bUseMAC;
	}

	/**
	 * The profile trace labels this value in MB, while the parameter name says kilobytes; the
	 * value is stored as given.
	 */
	public void setAttachmentMaxSize(int maxSizeKBytes) {
		Trace.println(2, "Manager setAttachmentMaxSize to " + Integer.toString(maxSizeKBytes));
		m_iAttachmentMaxSize = maxSizeKBytes;
	}

	public int getAttachmentMaxSize() {
		return m_iAttachmentMaxSize;
	}

	public void setAttachmentOffloadingType(int attachmentOffloadingType) {
		Trace.println(2, "Manager setAttachmentOffloadingType to " + Integer.toString(attachmentOffloadingType));
		m_iAttachmentOffloadingType = attachmentOffloadingType;
	}

	public void setAttachmentAutoMinSize(int minSizeToOffloadKBytes) {
		Trace.println(2, "Manager setAttachmentAutoMinSize to " + Integer.toString(minSizeToOffloadKBytes));
		m_iAttachmentAutoMinSize = minSizeToOffloadKBytes;
	}

	public void setRetries(int retries) {
		Trace.println(2, "Manager setRetries to " + Integer.toString(retries));
		m_iRetries = retries;
	}

	/**
	 * Only the profile value changes; the total used for new entries is set by the profile code.
	 */
	public void setIntegrityRetries(int integrityRetries) {
		Trace.println(2, "Manager setIntegrityRetries to " + Integer.toString(integrityRetries));
		m_iIntegrityRetries = integrityRetries;
	}

	public int getRetries() {
		return	m_iRetries;
	}

	/**
	 * Budget given to each entry by fixupFilesSessionID and startTransfer, and the basis of the
	 * attempt count shown on retries.
	 */
	public int getIntegrityRetriesTotal() {
		return	m_iIntegrityRetriesTotal;
	}

	public void setRetryInterval(int retryInterval) {
		Trace.println(2, "Manager setRetryInterval to " + Integer.toString(retryInterval));
		m_iRetryInterval = retryInterval;
	}

	public int getRetryInterval() {
		return m_iRetryInterval;
	}

	public void setHttpTransferURL(String sURL) {
		Trace.println(2, "Manager setHttpTransferURL to " + sURL);
		m_strHttpTransferUrl = sURL;
	}

	public void setEmailTemplate(String sTemplate) {
		Trace.println(2, "Manager setEmailTemplate to " + sTemplate);
		m_strEmailTemplate = sTemplate;
	}

	public void setAgreementTemplate(String sTemplate) {
		Trace.println(2, "Manager setAgreementTemplate to " + sTemplate);
		m_strAgreementTemplate = sTemplate;
	}

	public void setAgreementTemplateOverridable(boolean bOverridable) {
		Trace.println(2, "Manager setAgreementTemplateOverridable to " + Boolean.toString(bOverridable));
		m_bAgreementTemplateOverridable = bOverridable;
	}

	public void setReminders(int Reminders) {
		Trace.println(2, "Manager setReminders to " + Integer.toString(Reminders));
		m_iReminders = Reminders;
	}

	public void setFirstReminder(int FirstReminder) {
		Trace.println(2, "Manager setFirstReminder to " + Integer.toString(FirstReminder));
		m_iFirstReminder = FirstReminder;
	}

	public void setReminderInterval(int ReminderInterval) {
		Trace.println(2, "Manager setReminderInterval to " + Integer.toString(ReminderInterval));
		m_iReminderInterval = ReminderInterval;
	}

	public void setReceiverNotificationsOverridable(boolean Overridableval) {
		Trace.println(2, "Manager setReceiverNotificationsOverridable to " + Boolean.toString(Overridableval));
		m_bReceiverNotificationsOverridable = Overridableval;
	}

	public void setNotifyOnUploadSuccess(boolean bNotifyOnUploadSuccess) {
		Trace.println(2, "Manager setNotifyOnUploadSuccess to " + Boolean.toString(bNotifyOnUploadSuccess));
		m_bNotifyOnUploadSuccess = bNotifyOnUploadSuccess;
	}

	public void setNotifyOnUploadFailure(boolean bNotifyOnUploadFailure) {
		Trace.println(2, "Manager setNotifyOnUploadFailure to " + Boolean.toString(bNotifyOnUploadFailure));
		m_bNotifyOnUploadFailure = bNotifyOnUploadFailure;
	}

	public void setNotifyOnDownloadOfOneFileByAllReceivers(boolean bNotifyOnDownloadOfOneFileByAllReceivers) {
		Trace.println(2, "Manager setNotifyOnDownloadOfOneFileByAllReceivers to " + Boolean.toString(bNotifyOnDownloadOfOneFileByAllReceivers));
		m_bNotifyOnDownloadOfOneFileByAllReceivers = bNotifyOnDownloadOfOneFileByAllReceivers;
	}

	public void setNotifyOnDownloadOfOneFileByOneReceiver(boolean bNotifyOnDownloadOfOneFileByOneReceiver) {
		Trace.println(2, "Manager setNotifyOnDownloadOfOneFileByOneReceiver to " + Boolean.toString(bNotifyOnDownloadOfOneFileByOneReceiver));
		m_bNotifyOnDownloadOfOneFileByOneReceiver = bNotifyOnDownloadOfOneFileByOneReceiver;
	}

	public void setNotifyOnDownloadOfAllFilesByAllReceivers(boolean bNotifyOnDownloadOfAllFilesByAllReceivers) {
		Trace.println(2, "Manager setNotifyOnDownloadOfAllFilesByAllReceivers to " + Boolean.toString(bNotifyOnDownloadOfAllFilesByAllReceivers));
		m_bNotifyOnDownloadOfAllFilesByAllReceivers = bNotifyOnDownloadOfAllFilesByAllReceivers;
	}

	public void setNotifyOnDownloadOfAllFilesByOneReceiver(boolean bNotifyOnDownloadOfAllFilesByOneReceiver) {
		Trace.println(2, "Manager setNotifyOnDownloadOfAllFilesByOneReceiver to " + Boolean.toString(bNotifyOnDownloadOfAllFilesByOneReceiver));
		m_bNotifyOnDownloadOfAllFilesByOneReceiver = bNotifyOnDownloadOfAllFilesByOneReceiver;
	}

	public void setSenderNotificationsOverridable(boolean bSenderNotificationsOverridable) {
		Trace.println(2, "Manager setSenderNotificationsOverridable to " + Boolean.toString(bSenderNotificationsOverridable));
		m_bSenderNotificationsOverridable = bSenderNotificationsOverridable;
	}

	public void setXferExpiration(int iXferExpiration) {
		Trace.println(2, "Manager setXferExpiration to " + Integer.toString(iXferExpiration));
		m_iXferExpiration = iXferExpiration;
	}

	public void setXferExpirationMagnitude(int iXferExpirationMagnitude) {
		Trace.println(2, "Manager setXferExpirationMagnitude to " + Integer.toString(iXferExpirationMagnitude));
		m_iXferExpirationMagnitude = iXferExpirationMagnitude;
	}

	public void setLifeCycleOverridable(boolean bLifeCycleOverridable) {
		Trace.println(2, "Manager setLifeCycleOverridable to " + Boolean.toString(bLifeCycleOverridable));
		m_bLifeCycleOverridable = bLifeCycleOverridable;
	}

	public void setAttachmentsOverrideable(boolean AttachmentsOverridable) {
		Trace.println(2, "Manager setAttachmentsOverrideable to " + Boolean.toString(AttachmentsOverridable));
		m_bAttachmentsOverrideable = AttachmentsOverridable;
	}

	public void setSendFolderSupport(int sendFolderSupport) {
		Trace.println(2, "Manager setSendFolderSupport to " + Integer.toString(sendFolderSupport));
		m_iSendFolderSupport = sendFolderSupport;
	}

	/**
	 * Becomes the SSH host when the profile is applied or reapplied.
	 */
	public void setSecureServerHostname(String secureServerHostname) {
		Trace.println(2, "Manager strSecureServerHostname to " + secureServerHostname);
		m_strSecureServerHostname = secureServerHostname;
	}

	public String getSecureServerHostname() {
		return m_strSecureServerHostname;
	}

	/**
	 * Becomes the SSH port when the profile is applied or reapplied.
	 */
	public void setSecureServerPort(int iSecureServerPort) {
		Trace.println(2, "Manager setSecureServerPort to " + Integer.toString(iSecureServerPort));
		m_iSecureServerPort = iSecureServerPort;
	}

	public int getMaxNoOfEnterpriseUsers() {
		return m_nMaxNoOfEnterpriseUsers;
	}

	public void setMaxNoOfEnterpriseUsers(int m_nMaxNoOfEnterpriseUsers) {
		Trace.println(2, "Manager setMaxNoOfEnterpriseUsers to "
				+ Integer.toString(m_nMaxNoOfEnterpriseUsers));

		this.m_nMaxNoOfEnterpriseUsers = m_nMaxNoOfEnterpriseUsers;
	}

	public int getMaxNoOfEnterpriseReceivers() {
		return m_nMaxNoOfEnterpriseReceivers;
	}

	public void setMaxNoOfEnterpriseReceivers(int m_nMaxNoOfEnterpriseReceivers) {
		Trace.println(2, "Manager setMaxNoOfEnterpriseReceivers to "
				+ Integer.toString(m_nMaxNoOfEnterpriseReceivers));

		this.m_nMaxNoOfEnterpriseReceivers = m_nMaxNoOfEnterpriseReceivers;
	}

	public int getSecureServerPort() {
		return this.m_iSecureServerPort;
	}

	/**
	 * When true, applySessionProfileFromServer keeps the local tracing settings and
	 * connectToServer names the remote trace file after the first file.
	 */
	public void setTracingOverride(boolean tracing_override) {
		Trace.println(2, "Manager setTracingOverride to "
				+ Boolean.toString(tracing_override));

		this.m_bTracingOverride = tracing_override;
	}

	public void setRecipientAuthenticationRequired(
			boolean recipientAuthenticationRequired) {
		Trace.println(
				2,
				"Manager setRecipientAuthenticationRequired to "
						+ Boolean.toString(recipientAuthenticationRequired));

		this.m_bRecipientAuthenticationRequired = recipientAuthenticationRequired;
	}

	public void setAutoInviteRecipients(boolean autoInviteRecipients) {
		Trace.println(2,
				"Manager setAutoInviteRecipients to "
						+ Boolean.toString(autoInviteRecipients));
		this.m_bAutoInviteRecipients = autoInviteRecipients;
	}

	public void setRecipientAuthenticationOverridable(
			boolean bRecipientAuthenticationOverridable) {
		Trace.println(2,
				"Manager setRecipientAuthenticationOverridable to "
						+ Boolean.toString(bRecipientAuthenticationOverridable));
		this.m_bRecipientAuthenticationOverridable = bRecipientAuthenticationOverridable;
	}

	public void setOtdsServiceTicket(String strOtdsServiceTicket) {
		// the ticket itself is a secret and is not traced
		Trace.println(2, "Manager setOtdsServiceTicket");
		this.m_strServiceTicket = strOtdsServiceTicket;
	}

	public void setOtdsServiceTicketForTrace(String strOtdsServiceTicket) {
		Trace.println(2, "Manager setOtdsServiceTicketForTrace: "
				+ strOtdsServiceTicket);
		this.m_strServiceTicketForTrace = strOtdsServiceTicket;
	}

	/**
	 * false makes connectToServer fetch and apply the profile on its next call.
	 */
	public void setIgnoreServerSettings(boolean bVal) {
		this.m_bIgnoreServerSettings = bVal;
	}

	/**
	 * Stored only; no code shown reads it besides the getter.
	 */
	public void setTransferRateNumDataPointsForSamplingWindow(
			int iTransferRateNumDataPointsForSamplingWindow) {
		this.m_iTransferRateNumDataPointsForSamplingWindow = iTransferRateNumDataPointsForSamplingWindow;
	}

	public int getTransferRateNumDataPointsForSamplingWindow() {
		return this.m_iTransferRateNumDataPointsForSamplingWindow;
	}

	/**
	 * Same stop handshake as TerminateMessageRouter, but it always waits, without checking which
	 * thread calls; with no router running m_bStopThread is already true and it returns at once.
	 * It must not be called from the router thread, which would then wait for itself.
	 */
	public void shutDown() {
		Trace.println(2, "Manager.shutDown");
		// indicate that client status worker thread should stop, let's resume and unblock from WAITING
		this.m_bStopClientStatusThread.set(true);
    	ClientStatus clientStatus = new ClientStatus();
    	m_clientNotificationQueue.add(clientStatus);
    	// release client status thread, let it exit after resume
		while ( ! m_bStopThread.get() )
		{
			try {
				Thread.sleep(100);
			} catch (InterruptedException e ) {
				e.printStackTrace();
			}
		}
	}
	public boolean isTracingOverride() {
		return m_bTracingOverride;
	}

	/**
	 * Router loop: takes each queued status, keeps a clone for getResult, delivers the original to
	 * the listener of the session named by its ID, honours a requested wait after delivery, then
	 * sets m_bStatusRouted and wakes threads waiting on that session. Statuses for unregistered
	 * sessions are dropped without waking anyone. The loop ends on an interrupt, the stop flag or
	 * an exception, then clears the started flag and sets m_bStopThread.
	 */
	@Override
	public void run() {

		// Tag the current thread with a name that conveys the purpose of the
		// thread.
		Thread.currentThread().setName(
				"ClientStatusThread-" + Thread.currentThread().getName());

		doSysOut("\n  Manager Run() thread started ***************\n");
		try {
			ClientStatus clientStatus = null;
			SSHsftp sftpSession = null;
			doSysOut("Manager Router Run() reset  thread stop flag");
			m_bStopThread.set(false);
			while (true) {
				try {
					clientStatus = m_clientNotificationQueue.take();
					// The clone is made before the stop check, so even the blank stop status
					// becomes the last routed one.
					m_blockingModeClientStatus = clientStatus.clone();
				} catch (InterruptedException exc) {

					Trace.printException(exc);
					doSysOut("Manager Run() Interrupted exception...break from the loop");
					break;
				}
				// Checked after the take, which is why stopping needs a queued status to wake this
				// thread.
				if ( this.m_bStopClientStatusThread.get() ) {
					doSysOut("Manager Run() Stop flag detected...break from the loop");
					break;
				}

				int sessid = clientStatus.m_iSessionID;

				sftpSession = this.m_sftpSessions.get(sessid);
				
				// Such a status does not wake getResult waiters, so a command whose session is
				// missing from the map keeps its caller waiting.
				if ( sftpSession == null )
					continue;
				
				// The listener receives the original object, not the clone.
				if (sftpSession.m_StatusListener != null) {
					sftpSession.m_StatusListener.statusAvailable(clientStatus);
				}
				
				// If the client requested to wait some time after notifying, take care of it here
				if ( m_blockingModeClientStatus.m_lWaitTimeInMillisecondsAfterNotifyClient > 0 ) {
					// The wait uses the clone, so a listener changing the original cannot alter
					// it.
					try {
						Thread.sleep(m_blockingModeClientStatus.m_lWaitTimeInMillisecondsAfterNotifyClient);
					} catch ( InterruptedException e ) {
						
					}
				}
		
				// The mark is set under the session's monitor, the same one getResult waits on, so
				// the wake-up cannot be missed.
				synchronized (sftpSession) {
					sftpSession.m_bStatusRouted = true;
					sftpSession.notifyAll();
				}
			}

		} catch (Exception e) {

			try {
				Trace.printException(e);

				if (Trace.shouldTrace(1))
					e.printStackTrace(Trace.out());

				e.printStackTrace(System.out);

			} catch (Exception ignore) {
			}
			doSysOut("Manager Run() Encountered an Exception: " + e.getMessage()
					+ ". Break from the loop");
		}
		
		doSysOut("\n  Manager Run() will exit ************************************************************************");
		
		// Cleared so a later connectToServer starts a new router.
		this.m_bClientStatusThreadStarted = false;
		m_bStopThread.set(true);
	}

	/*************************************************************************************************/
	/* Function: getFileSubpath Input: BasePath, FullPath Output: Subpath Errors:
	 * None Description: Get the subdir for curfile, return relative path from the
	 * parent of the base path, with '/' as separator. Returns "" if fullPath does
	 * not start with basePath.
	 **************************************************************************************************/
	public String getFileSubpath(String basePath, String fullPath) {
		// Returns "" when fullPath does not begin with basePath.
		String subPath = "";
		// not subpath if fullpath is not a subpath of basePath 
		if ( fullPath.indexOf(basePath) != 0 )
			return subPath;

		// ignore a trailing separator char of the base path. 
		//  /data/temp/  -> /data/temp
		int nIdxSlash = basePath.lastIndexOf(File.separatorChar);
		// A file directly in the base, e.g. /data/temp/f with base /data/temp, gives "temp".
		if (nIdxSlash == basePath.length() - 1)
			nIdxSlash = basePath.substring(0, nIdxSlash).lastIndexOf(
					File.separatorChar);

		
		// keep the last component of the base path
		//   fullpath= /data/temp/sub/file  path=/data/temp -> temp/sub
		if (nIdxSlash >= 0) {
			// Cuts everything up to and including the separator before the base's last component.
			fullPath = fullPath.substring(nIdxSlash + 1);
			int nEndIdxSlash = fullPath.lastIndexOf(File.separatorChar);
			if (nEndIdxSlash >= 0) {
				subPath = fullPath.substring(0, nEndIdxSlash).replace(
						File.separatorChar, '/');
				return subPath;
			}
		}
		// Reached when the base has no separator or the rest has none; the result then keeps the
		// whole path with / separators.
		subPath = fullPath.replace(File.separatorChar, '/');

		return subPath;

	}

	private static Object objX = new Object();

	/**
	 * Formats the time prefix of console lines, e.g. 9:05:03.042.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat(
			"H:mm:ss.SSS", Locale.US);

	/**
	 * With trace true the line prints only when Trace allows the given mask; otherwise it always
	 * prints.
	 */
	public static void doSysOut(boolean trace, String out) {
		if (trace) {
			if (Trace.shouldTrace(43335))
				doSysOut(out);
		} else {
			doSysOut(out);
		}
	}

	/**
	 * Returns "" when the container holds no token, which internalSetFileTransferStatusUsingREST
	 * reads as no header to send.
	 */
	public static String getUserTokenFromUserTokenContainer() {
		String token = "";
		if (UserTokenContainer.getInstance().hasToken()) {
			token = UserTokenContainer.getInstance().getURLEncodedToken();
		}
		return token;
	}

	/**
	 * Goes to the trace when level 1 is active, otherwise to the console with a time and thread
	 * prefix.
	 */
	public static void doSysOut(String o, Exception ex1) {
		if (Trace.shouldTrace(1)) {
			Trace.println(1, o);
			Trace.printException(ex1);
		} else {
			Date d = new Date();
			// Note: in general Use the Trace when debugging.
			System.out.println("[" + formatter.format(d) + "]["
					+ Long.toString(Thread.currentThread().getId()) + "] " + o);
			ex1.printStackTrace();
		}
	}

	/**
	 * Every line carries the time and the calling thread's ID, so the router's lines can be told
	 * apart from the workers'.
	 */
	public static void doSysOut(String o) {
		Date d = new Date();
		// Note : Use the Trace when debugging.
		System.out.println("[" + formatter.format(d) + "]["
				+ Long.toString(Thread.currentThread().getId()) + "] " + o);
	}

	
	// Sends a GET check-connection request and reports whether the server answered with 200.
	private boolean httpCheckConnection(final String completeURL) {
		// The connection is created inside doPrivileged with a 10 second read timeout and a
		// CheckConnection action header; the request goes out when getResponseCode is called
		// outside the block. Any failure, including a null or malformed URL, gives false.
		boolean ret = false;

		try
		{
	
        	final Object oc = null;
	
        	HttpURLConnection connectionTmp = (HttpURLConnection) AccessController
			.doPrivileged(new PrivilegedAction<Object>() {
				public Object run() {
					URLConnection cnx;
					
					try
					{
						URL urlPost = new URL(completeURL);
						cnx = urlPost.openConnection();
						cnx.setDoInput(true);
						cnx.setDoOutput(false);
						cnx.setUseCaches(false);
						cnx.setReadTimeout(10000);
	
                        cnx.setRequestProperty("Accept-otmft-action", "CheckConnection");
						
						// Either branch sets GET; HttpsURLConnection is a subclass of
						// HttpURLConnection.
						if ( completeURL.toLowerCase().indexOf( "https:") > 0 ) {
							((HttpsURLConnection) cnx).setRequestMethod("GET");
						}
						else
						{
							((HttpURLConnection) cnx).setRequestMethod("GET");
						}
	
					} catch (IOException ex) {
						Trace.printException(ex);
						Trace.printf(
								1,
								"\nSFTP: (httpCheckConnection): Error: getting HTTP Connection: %s",
								new Object[]{ex.toString()});
						Trace.printf(1,
								"SFTP: (httpCheckConnection): File transfer failed\n",
								new Object[0]);

						if (Trace.shouldTrace(1))
							ex.printStackTrace(Trace.out());

						cnx=null;
					}
					return cnx;
				}
			});
	
			// Only a 200 reply counts; redirects and errors give false.
			if (connectionTmp != null) {
				if ( connectionTmp.getResponseCode() == 200 )
				{
					ret = true;
				}
				connectionTmp.disconnect();
			}
		} catch (Exception e) {
			Trace.printf(1,
					"\nSFTP: (httpCheckConnection): Caught and exception: %s",
					new Object[]{e.toString()});

			e.printStackTrace();
			ret = false;
		}

		return ret;
	}

	// Counts down the given number of seconds so that a user action can be performed meanwhile.
	public void pauseForUserAction( int seconds ) 
	{
		// Counts down once per second on the console; an interrupt ends it early without the
		// closing banner, and a count of 0 or less returns right after the opening banner.
		long millisecondsToBePaused = 1000*seconds;

		System.out.println("***************************************************************");
		System.out.println("***************************************************************");
		System.out.println("***************************************************************\n\n\n");
		doSysOut("   PERFORM YOUR USER ACTION NOW \n\n" );

		// The count is converted to milliseconds first, e.g. 5 seconds gives 5000 and five loop
		// turns.
		while ( millisecondsToBePaused > 0 ) {
			try {
				doSysOut( "                " + Long.toString(millisecondsToBePaused / 1000 ) + " s.." );
				Thread.sleep( 1000 );
				millisecondsToBePaused -= 1000;
			} catch ( java.lang.InterruptedException ie ) {
				return;
			}
		}
		System.out.println("***************************************************************");
		System.out.println("***************************************************************");
	}
	
	/*****************************************************************************************/
	/*
	 * Function executed for a state; it returns the result of the state.
	 */
	/*****************************************************************************************/

	public interface StateFunction {
		/**
		 * Executes one state with an arbitrary argument and reports its outcome as a StateResult.
		 */
		public StateResult execute(Object o);
	}

}
