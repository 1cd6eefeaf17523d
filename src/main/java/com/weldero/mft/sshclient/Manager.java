package com.weldero.mft.sshclient;
import com.weldero.mft.util.HashAlgorithm;
import com.weldero.mft.util.IHashProgressListener;

import java.applet.Applet;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class Manager extends Applet implements Runnable, StatusListener, IHashProgressListener {
	private int m_iTransferRateNumDataPointsForSamplingWindow = 10;
    private BlockingQueue<Integer> m_statusQueue = new LinkedBlockingQueue<Integer>();
	private BlockingQueue<ClientStatus> m_clientNotificationQueue = new LinkedBlockingQueue<ClientStatus>();
	private BlockingQueue<ClientStatus> statusHandler = null;
	BlockingQueue<ClientStatus> m_clientCommandNotificationQueue = new LinkedBlockingQueue<ClientStatus>();
	private HashMap<Integer, SSHsftp> m_sftpSessions = new HashMap<Integer, SSHsftp>();
	private boolean m_bPaused = false;
	private boolean m_bAborted = false;
	public static final int UPLOAD = 1;
	public static final int DOWNLOAD = 0;
	
	private String m_strJSessionId = ""; 
	private int m_nPreviousHashProgress = 0;
	
	private static String SHA_256 = "SHA-256";
	private static String HEADER_X_ERROR_NUMBER = "X-Error-Number";
	private int m_nLastError = 0;

	public final static int ERR_FILE_EXPIRED = 301;
	
	public final static int ERR_FILE_RECALLED = 303;
	
	public final static int ERR_FILE_ALREADY_UPLOADED = 304;
	
	private boolean m_bSFTSFileAlreadyUploaded = false;
	
	public class BlockingStatusListener implements StatusListener{
	    private BlockingQueue<ClientStatus> statusQueue = new LinkedBlockingQueue<ClientStatus>();

		@Override
		public void statusAvailable(ClientStatus clientStatus) {
			// A clone is queued instead of the caller's object, so later changes to that object do
			// not alter entries already waiting here. The other callbacks do the same.
			ClientStatus copy = (ClientStatus)clientStatus.clone();
			statusQueue.add(copy);
		}

		@Override
		public void connectionStatusAvailable(ClientStatus clientStatus) {
			ClientStatus copy = (ClientStatus)clientStatus.clone();
			statusQueue.add(copy);
		}

		@Override
		public void progressStatusAvailable(ClientStatus clientStatus) {
			ClientStatus copy = (ClientStatus)clientStatus.clone();
			statusQueue.add(copy);
		}

		/**
		 * File chooser events carry no status, so nothing is queued and waiters are not woken.
		 */
		@Override
		public void fileChooserStatusAvailable() {
			
		}

		@Override
		public void webServiceStatusAvailable(ClientStatus clientStatus) {
			ClientStatus copy = (ClientStatus)clientStatus.clone();
			statusQueue.add(copy);
		}
		/**
		 * Blocks until a status arrives. Returns null if the thread is interrupted, so callers
		 * must handle null.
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
		 * Returns null both on timeout and on interrupt; the caller cannot tell the two apart.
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
	public class FileToSend{
		public static final int QUEUED = 0;
		public static final int SENDINGSTARTED = 1;
		public static final int TRANSFERRING = 2;
		public static final int FINALIZING = 3;
		public static final int SENDINGCOMPLETED = 4;
		public static final int SENDINGFAILED = 5;
		public static final int PAUSED = 6;
		public static final int ABORTED = 7;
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
		 * The copy constructor carries this value over, so copies keep a count already assigned.
		 */
		public int m_iIntegrityRetries = -1; // -1 until fixupFilesSessionID assigns the total
		public boolean m_bTransfered = false;
		public boolean pauseRequested = false;
		public boolean m_bNetworkError = false;
		public double m_dTranferRate = 0;
		public boolean m_bFirstTransfer = true;
		public boolean m_bStartedfromZero = false;
		public boolean m_bAttemptHttpFallBackIfPossible = true;
		public int fileStatus = QUEUED;
		public SISStatus m_sisStatus = null;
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
		public HashAlgorithm m_HashAlgorithm;
		private long m_lSourceFileSize = 0;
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
		 * Copies only identity, target, checksum and retry settings. Progress and status fields
		 * (fileStatus, byte counters, timings, rate, flags, file size) start again at their
		 * defaults, so a copy is always a fresh QUEUED entry.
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
	public class FilesToSendList {
		private long m_lGrandTotalBytesTransferred = 0;
		private long m_lGrandTotalTransferTime = 0;
		private String m_strTransactionID;
		private List<FileToSend> filesList = new LinkedList<FileToSend>();;
		
		/**
		 * Every file gets the new session ID. The retry count is filled in only where it is still
		 * -1, so a count already carried over by the copy constructor is kept.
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
		public void incrementTotalTransferredBytesAndTime(long lBytes, long lTime){
			m_lGrandTotalBytesTransferred += lBytes;	
			m_lGrandTotalTransferTime += lTime;	
		}
		long getTotalTransferredBytes(){return m_lGrandTotalBytesTransferred;}
		long getTotalTransferredTime(){return m_lGrandTotalTransferTime;}
		
		/**
		 * Stores a copy, so changes the caller makes to fileToSend later are not seen here, and
		 * its transfer progress is reset.
		 */
		public void add(FileToSend fileToSend){
			filesList.add(new FileToSend(fileToSend));
		}
		/**
		 * Each entry is copied through add(FileToSend), so the two lists never share FileToSend
		 * objects.
		 */
		public void add(FilesToSendList filesAdd) {
			int i =0;
			
			for(i = 0; i < filesAdd.count(); i++) {
				add(filesAdd.getAt(i));
			}
			
		}
		/**
		 * Unlike the other add overloads, this one builds the entry and stores it directly.
		 * m_iIntegrityRetries is -1 until fixupFilesSessionID runs.
		 */
		public void add(String fileID, String sourceFile, String target, int lSessionID, String userid, String targetPath, int iDirection, boolean bAttemptHttpFallBackIfPossible, boolean bIsSISCandidate, String strChecksum, String strChecksumAlgorithm){
			FileToSend file = new FileToSend(fileID, sourceFile, target,lSessionID, userid, targetPath, iDirection, bAttemptHttpFallBackIfPossible, bIsSISCandidate, strChecksum, strChecksumAlgorithm);
			filesList.add(file);
		}
		/**
		 * An index at or beyond count() returns null. A negative index is not checked and makes
		 * LinkedList.get throw.
		 */
		public FileToSend getAt(int index){
			if (index >= this.count()){
				return null;
			}else{
				return (FileToSend)filesList.get(index);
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

	FilesToSendList m_FilesToSend = new FilesToSendList();
	private Thread messageRouterThread = null;
	ClientStatus storedClientStatus = null;
	SSHConnection m_connection = null;
	int m_lSessionID = -1;
	boolean m_bDoPrivileged = true;
	boolean m_bUseJSListener = false;
	boolean m_bAFTMode = false;
	boolean m_bBlockingMode = true;
	boolean m_bPrintToCommandLine = false;
	boolean m_bDoCompression = false;
	boolean m_bEnableResume = true;
	boolean m_bLandLord = false;
	boolean m_bDoEncryption = true;
	boolean m_bUseMAC = false;
	int m_iAttachmentMaxSize = 0;
	int m_iAttachmentOffloadingType = 0;
	int m_iAttachmentAutoMinSize = 0;
	int m_iRetries = 0;
	int m_iRetryInterval = 1;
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
	int m_iXferExpiration = 0;
	int m_iXferExpirationMagnitude = 0;
	boolean m_bLifeCycleOverridable = false;
	String m_strSecureServerHostname = "";
	int m_iSecureServerPort = 0;
	boolean m_bTracingOverride = false;
	boolean m_bAttachmentsOverrideable = false;
	int m_iSendFolderSupport = 0;
	int m_nMaxNoOfEnterpriseUsers = 0;
	int m_nMaxNoOfEnterpriseReceivers = 0;
	boolean m_bRecipientAuthenticationRequired = true;
	boolean m_bAutoInviteRecipients = true;
	boolean m_bRecipientAuthenticationOverridable = false;
	boolean m_bClientStatusThreadStarted = false;
	AtomicBoolean m_bStopClientStatusThread = new AtomicBoolean(false);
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
	public String m_strURLPathName = "";
	public String m_strContext = "";
	public String m_strBasePathIncludingContext = "";
	public String m_strServiceTicket = "";
	public String m_strServiceTicketForTrace = "";
	public int m_iSSHPort = 22;
	public int m_iHTTPPort = 80;
	public String m_strHTTPHostname = "";
	public String m_strProtocol = "http";
    public boolean m_bUseLoggedInCredentials = true;
    public String m_strIPAddressUserName = "";
    public String m_strHttpTransferUrl;
    public boolean m_bUsePureHttpProtocol = false;
    public String m_strDefaultTransferServerID = "";
    private boolean m_bIgnoreServerSettings = true;
    private boolean m_sessionProfileApplied = false;
	public String m_strRecipient = "";
	
	public com.weldero.mft.sshclient.Trace m_Trace = null;
	public static String m_strTraceFileName = ""; 
	
	long m_lBytesTransfered = 0;
	boolean m_bConnected = false;
	boolean m_bTransferring = false;
	int m_iAppletSessionID = -1;
	int m_iConnectionStatus = -1;
	boolean m_bTraceEnabled = false;
	int m_iTraceLevel = 0;

	public String m_strLastErrorMessage = "";
	Timing t = new Timing("manager");
    
	/**
	 * true means no message router thread is running; the router clears it while it runs.
	 */
	AtomicBoolean m_bStopThread  = new AtomicBoolean(true);

	// Storm transfer tuning settings; -1 means not set
	protected int m_iStormSendRate = -1;
	protected int m_iStormMaxSendRate = -1;
	protected int m_iStormRetransmitTime = -1;
    protected int m_iStormACKInterval = -1;
    protected int m_iStormACKSize = -1;
	protected int m_iStormRetransmitTimeout = -1;
    protected int m_iStormPacketSize = -1;
    protected int m_iStormUDPReceiveBuffer = -1;
    protected int m_iStormUDPSendBuffer = -1;
    protected int m_iStormIsFixedSendRate = -1;
    protected int m_iStormStatsInterval = -1;
    protected int m_iStormLossThreshold = -1;
    protected int m_iStormToleratedLoss = -1;
	protected int m_iStormSendRateIncreasePercentage = -1;
	protected int m_iStormIsHybridMode = -1;
	
    protected boolean m_bUseUDP = true;
    protected boolean m_bEnableHTTPFailOver = false;

	// trace control
	protected int m_iStormRemoteTraceLevel = -1;
	protected String m_strStormRemoteTraceFile = "";
	protected int m_iServiceClass = 0;
	protected int m_iStormThresholdLatencyForTCP = -1;

	private final long serialVersionUID = -2466744581021562886L;
	private boolean m_bIssuedDisconnectMsg = false;
	private WebRequest m_WebRequest = null;
	public String m_strWebRequestURL = "";
	private int m_arrIndex = -1;
	private Boolean m_bTransferInProgress = false;
	private boolean bSessionStopPosted = false;
	public enum ConnectionState {
		MGR_DISCONNECTED,
		MGR_DISCONNECTING,
		MGR_CONNECTING,
		MGR_CONNECTED,
		MGR_SFTP_SESSION,
	}

	ConnectionState m_ConnectionState = ConnectionState.MGR_DISCONNECTED;
	private Object m_connectionStateMutex = new Object();
	/**
	 * Holds UPLOAD or DOWNLOAD.
	 */
	private int m_iTransferDirection = DOWNLOAD; // default is to download
	private ClientStatus m_blockingModeClientStatus = null;
	private LocalFileChooser m_LocalFileChooser = null;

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
        }
        System.exit(exitCode);
    }
	public enum StateResult {
		SUCCESS, FAILED, DELAYED, PAUSED, CANCELLED,
	}

	public Manager() {
		t.setTraceLevel(256);
		t.setTraceDetails(false);
	}

	public void TerminateMessageRouter(){
		
		doSysOut("TerminateMessageRouter() Entry");
		// m_bStopThread starts as true, so a call made when no router has started does nothing.
		if(m_bStopThread.get() == false){
			doSysOut("TerminateMessageRouter() thread is not stopped");
			doSysOut("TerminateMessageRouter() set stop flag and add exit status");
			// Set the stop flag before posting the blank status, so the router already sees the
			// stop request when it wakes on that entry.
			m_bStopClientStatusThread.set(true);
			// The blank status wakes a router blocked on the queue; without it the router would
			// not notice the stop flag until some real status arrived.
			m_clientNotificationQueue.add(new ClientStatus());
			// Waiting is skipped when called on the router thread itself, which would otherwise
			// sleep forever on a flag that only it can set. The request is posted and takes effect
			// when control returns to the router's loop.
			if(messageRouterThread != null && (Thread.currentThread().getId()!=messageRouterThread.getId())){
				// Polls every 100 ms with no upper bound, so this call returns only once the
				// router sets m_bStopThread back to true.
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

	public String getModuleDescription(){return "OpenText Secure MFT Client";}
	public String getModuleVersion(){return "1.0.0.1621";} 
	public String getModuleBuildDate(){return "2014-11-19";}
	public String getModuleBuildTime(){return "09.22.32";}
    public String getModuleSVNRevision(){return Integer.toString(20489);}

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
	private void setTraceLevelInternal(int iTraceLevel) {
        m_iTraceLevel = iTraceLevel;
        Trace.setTraceLevel(m_iTraceLevel);
		// Only a positive level opens the trace. A zero or negative level does not close a trace
		// that is already open.
		if(m_iTraceLevel > 0){
			enableTracing();
		}
		Trace.println(1, "Manager.setTraceLevel setting trace level to : " + Integer.toString(iTraceLevel)); 
	}
	public void setTraceEnabled(boolean bEnabled) {
		setTraceEnabledInternal(bEnabled);		
	}
	private void setTraceEnabledInternal(boolean bEnabled) {
        if(bEnabled){
        	// A negative level means none was set, so 2 is used; otherwise the stored
        	// m_iTraceLevel is applied again.
        	if(Trace.getTraceLevel() < 0){
        		m_iTraceLevel = 2; // set a reasonable trace level
        		Trace.setTraceLevel(m_iTraceLevel);
            }
        	else{
        		Trace.setTraceLevel(m_iTraceLevel);
        	}
        	// Remote Storm trace settings made earlier are applied again when tracing is switched
        	// on.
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
        	// Disabling drops the Trace instance. Turning it back on needs enableTracing to create
        	// a new one.
        	if(m_Trace != null){
        		Trace.setTraceEnabled(false);
        		m_Trace = null;
        	}
        }
	}
	/**
	 * Only records the name, in both this class and Trace; no file is opened here. Call it before
	 * setTraceLevel, because enableTracing does nothing while the name is empty.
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

    void enableTracing(){
	    // Both a positive level and a trace file name are required; if either is missing, m_Trace
	    // is left unchanged.
	    if((Trace.getTraceLevel() > 0) && (!m_strTraceFileName.isEmpty())){
	    	m_Trace = Trace.getInstance(m_strTraceFileName, m_bDoPrivileged, m_bPrintToCommandLine);
	    	if(Trace.getTraceLevel() < 0){
	    		Trace.setTraceLevel(2);
	        }
	    }
	}

    public void setStormAdaptiveMode(boolean fAdaptive) {

		// Adaptive and fixed send rate are opposites, so adaptive true stores fixed send rate
		// false.
		setStormFixedSendRate(!fAdaptive);
    }
	public int getStormAdaptiveMode() {
		
		// Reports adaptive (1) only when the fixed send rate reads exactly 0; any other value
		// reads as not adaptive.
		return (getStormFixedSendRate() == 0) ? 1 : 0;
    }
	public void setStormSendRateIncrease(int stormSendRateIncreasePercentage) {

		Trace.println(2, "Manager set Storm Send Rate Increase to " + Integer.toString(stormSendRateIncreasePercentage)); 
		
		// The value goes to the live transport only while its socket server exists and is open. It
		// is cached either way, so a later read with no connection returns it.
		if(m_connection != null &&
				m_connection.m_transport != null &&
				m_connection.m_transport.m_SocketServer != null &&
				!m_connection.m_transport.m_SocketServer.isClosed()){
			m_connection.m_transport.setStormSendRateIncrease(m_connection.m_transport.m_SocketServer,stormSendRateIncreasePercentage);
		}
		m_iStormSendRateIncreasePercentage = stormSendRateIncreasePercentage;

    }
	public int getStormSendRateIncrease() {
		
		// With an open socket server the cache is refreshed from the transport. Otherwise the last
		// value set is returned, or -1 if none was ever set.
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
		
		// Same rule as the send rate increase: applied live only on an open socket server, always
		// cached.
		if(m_connection != null &&
				m_connection.m_transport != null &&
				m_connection.m_transport.m_SocketServer != null &&
				!m_connection.m_transport.m_SocketServer.isClosed()){
			m_connection.m_transport.setStormSendRate(m_connection.m_transport.m_SocketServer,stormSendRate);
		}
		m_iStormSendRate = stormSendRate;

    }
	public int getStormSendRate() {
		
		// With no open socket server this returns the cached value, which is -1 until a value is
		// set.
		if(m_connection != null &&
				m_connection.m_transport != null &&
				m_connection.m_transport.m_SocketServer != null &&
				!m_connection.m_transport.m_SocketServer.isClosed()){
			m_iStormSendRate = m_connection.m_transport.getStormSendRate(m_connection.m_transport.m_SocketServer);
		}
		return m_iStormSendRate;

    }

}
