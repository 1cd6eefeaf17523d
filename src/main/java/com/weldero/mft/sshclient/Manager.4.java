package com.weldero.mft.sshclient;

import com.weldero.mft.util.IHashProgressListener;

import java.applet.Applet;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An Applet that also runs as a Runnable, receives status through StatusListener and hash progress
 * through IHashProgressListener. Its fields hold transfer settings, defaulted here and replaced by
 * the server session profile.
 */
public class Manager extends Applet implements Runnable, StatusListener, IHashProgressListener {

    /**
     * This chooses how server settings are pushed to the setters. When false they are called
     * directly (the App path). When true they are called inside AccessController.doPrivileged (the
     * Applet path).
     */
    boolean m_bDoPrivileged = true;
    /*
	* use these variables to store the settings received from the server
	*/
	
	boolean m_bDoEncryption = true;
	boolean m_bUseMAC = false;
	/**
	 * The traces report this and m_iAttachmentAutoMinSize in MB.
	 */
	int m_iAttachmentMaxSize = 0;
	/**
	 * The traced meaning is 0 = Manual, 1 = Automatic, 2 = Automatic Over Threshhold.
	 */
	int m_iAttachmentOffloadingType = 0;
	int m_iAttachmentAutoMinSize = 0;
	int m_iRetries = 0;
	int m_iRetryInterval = 1;
	int m_iIntegrityRetries = 0;
	/**
	 * A server profile sets this total equal to m_iIntegrityRetries.
	 */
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
	/**
	 * The traced units are 0 = days, 1 = weeks, 2 = months, 3 = seconds.
	 */
	int m_iXferExpirationMagnitude = 0;
	boolean m_bLifeCycleOverridable = false;
	
	
	/**
	 * This is replaced only by a non-empty hostname from the server profile.
	 */
	String m_strSecureServerHostname = "";
	/**
	 * This is replaced only by a positive port from the server profile.
	 */
	int m_iSecureServerPort = 0;
	
	
	
	
	/**
	 * When true, the server's trace level and enabled flag are not enforced on this client.
	 */
	boolean m_bTracingOverride = false;
	
	boolean m_bAttachmentsOverrideable = false;
	/**
	 * The traced meaning is 0 = None, 1 = Send To Email, 2 = Send To SubFolder.
	 */
	int m_iSendFolderSupport = 0;

	boolean m_bRecipientAuthenticationRequired = true;
    boolean m_bAutoInviteRecipients = true;
    boolean m_bRecipientAuthenticationOverridable = false;
	
	
    public String m_strHostname = "";
    public String m_strURLPathName = ""; // server URL path name for HTTP requests
    public int m_iSSHPort = 22; // remote port
    public int m_iHTTPPort = 80; // remote port
    /**
     * The protocol may be given with or without a trailing colon; the colon is added before the
     * profile request.
     */
    public String m_strProtocol = "http";
	
	private boolean m_bIgnoreServerSettings = true; // if true, does NOT
                                                    // request the session
                                                    // profile from the server
	private boolean m_sessionProfileApplied = false;
    
	/**
	 * This is static, so the trace file name, including the default set from a server profile, is
	 * shared by every Manager instance.
	 */
	public static String m_strTraceFileName = "";
	boolean m_bTraceEnabled = false;
	int  m_iTraceLevel = 0;
	
	// Storm UDP transfer settings
	protected int m_iStormSendRate = -1;
	protected int m_iStormMaxSendRate = -1;
	protected int m_iStormPacketSize = -1;
	/**
	 * The value is 1 for a fixed send rate and 0 for auto-tune; -1 until a server profile sets it.
	 */
	protected int m_iStormIsFixedSendRate = -1;
	/**
	 * -1 means no user preference. The server profile then sets 1 when UDP is off and leaves -1
	 * when UDP is on. At -1, setStormHybridMode is never called.
	 */
	protected int m_iStormIsHybridMode = -1;
	protected boolean m_bEnableHTTPFailOver = false;
	/**
	 * Two service classes are packed into one int: TCP in the low byte, UDP in the next byte. For
	 * 0x2E10, TCP = 0x10 = 16 and UDP = 0x2E = 46.
	 */
	protected int m_iServiceClass = 0x0000;
	protected int m_iStormThresholdLatencyForTCP = -1;

	// apply session profile
	// Returns 1 on success and -1 if the settings could not be obtained
    public int applySessionProfileFromServer(String DownloadFileId, String DownloadTID) {
		
		// Returns 1 when server settings are ignored, already applied, or the request completed,
		// and -1 when an exception escapes. When ignored, m_strHostname and m_iSSHPort are left
		// untouched.
		if(m_bIgnoreServerSettings)
			return 1;
		
		// effecting server session profile only once
		if(m_sessionProfileApplied)
		{
			// Later calls do not contact the server again. They only reload the connection target
			// from the stored secure server values.
			m_strHostname = getSecureServerHostname();
			m_iSSHPort = getSecureServerPort();
			return 1;
		}
		
		try
		{
            ClientStatus clientStatus = new ClientStatus();
            clientStatus.m_iStatus = 9;
            clientStatus.m_strMessage = "Registering transfer with server.";
            statusAvailable(clientStatus);

            String protocol = m_strProtocol;
            // The protocol is passed to WebRequest with a trailing colon. "http" becomes "http:",
            // and "https:" is left as is.
            if (!protocol.endsWith(":"))
            {
                protocol += ":"; // Append colon to the protocol
            }

            WebRequest wr = WebRequest("ProcessKoolerProfile", getHTTPHostname(),
                m_iHTTPPort, protocol, m_strURLPathName);
            // ClientTime is the local 24-hour wall clock, with no date or time zone, for example
            // "14:05:09".
            wr.addParameter("ClientTime", new SimpleDateFormat("HH:mm:ss").
                format(new Date()));
            // Null and empty ids are both treated as absent. The ServerID parameter is sent only
            // when at least one id was given.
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
            // The applied flag is set as soon as send() succeeds, before any value is parsed. If a
            // later parse throws, the outer catch returns -1, but later calls still skip the
            // request and only refresh host and port. If send() fails, nothing is applied, the
            // flag stays false so the next call asks again, and the method still returns 1 after
            // copying the secure server host and port below.
            if (wr.send()) {

                // for future transfers not to apply the server setting again
                m_sessionProfileApplied = true;

                String strHostname = wr.getKeyValue("//SecureServerHostname/text()");
                // An empty or non-numeric port throws NumberFormatException, which ends in the
                // outer catch with -1 after the applied flag is already set.
                int iNode = Integer.parseInt(wr.getKeyValue("//SecureServerPort/text()"));

                // An empty hostname or a port of zero or less keeps the previously stored secure
                // server values.
                if (!strHostname.isEmpty()) {
                    m_strSecureServerHostname = strHostname;
                }
                if (iNode > 0) {
                    m_iSecureServerPort = iNode;
                }

                // Both branches apply and trace the same secure server host and port. In the else
                // branch this runs inside AccessController.doPrivileged, and any exception there
                // is swallowed, so it never reaches the outer catch.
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


                    // run() always returns "", and the result is not used. An exception inside is
                    // swallowed, so host and port may stay unapplied without any trace.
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
                String strText = wr.getKeyValue("//MaxTransferRate/text()");
                // This is a plain string compare, so only a value of exactly "0" means no rule. A
                // value of "0" skips every setting below, but the secure server host and port set
                // above stay applied.
                if (strText.equalsIgnoreCase("0")) {
                    enableTracing(); // for the following trace
                    Trace.println(2,
                        "Manager.applySessionProfileFromServer: "
                        + "No rule set on the server is to be applied to this connection");
                } else {


                    // These defaults only matter until the parses below overwrite them, because
                    // every value is read. Integer.parseInt throws on an empty or non-numeric
                    // value, which aborts the remaining reads, skips all the assignments further
                    // down and ends in the outer catch with -1. Boolean.parseBoolean never throws:
                    // anything other than "true", in any case, gives false.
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
					
                    // This rereads the same key as the check above, so iMaxSendRate is the same
                    // non-"0" text, now parsed.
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
                    // UDP is switched on or off immediately, before the remaining values are
                    // parsed. useUDP() further down, in the hybrid mode choice and in the traces,
                    // reads the value set here.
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
                    // The service class goes straight into the field, unlike the other values,
                    // which are staged in locals. A parse failure after this line leaves the new
                    // service class in place while everything read after it is discarded.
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
					
					// The max send rate is taken only when the server marks it overridable; it is
					// traced as EnableBandwidthLimits. Otherwise m_iStormMaxSendRate keeps its
					// previous value, which is -1 unless set earlier, and that value is still
					// passed to setStormMaxSendRate.
					if(bMaxSendRateOverridable)
					{
						m_iStormMaxSendRate = iMaxSendRate;
						doSysOut( "Server Profile: Max Send Rate = " + Integer.toString(m_iStormMaxSendRate));
					}
						
					
					m_iStormThresholdLatencyForTCP = iThresholdLatencyForTCP;
					doSysOut( "Server Profile: Threshold latency for TCP = " + Integer.toString(iThresholdLatencyForTCP));
					
					m_iStormSendRate = iStartingSendRate;
					doSysOut( "Server Profile: Start Send Rate = " + Integer.toString(m_iStormSendRate));

					// The server sends auto-tune, but the field stores the opposite. Auto-tune
					// true gives 0 (not fixed) and false gives 1 (fixed). The setter and the
					// traces convert it back with == 1 and != 1.
					m_iStormIsFixedSendRate = bSendRateAutoTune? 0:1 ;
					doSysOut( "Server Profile: Auto tune send rate = " + (bSendRateAutoTune? "yes.":"no."));
					
					m_iStormPacketSize = iPacketSize;
					doSysOut( "Server Profile: Packet size = " + Integer.toString(m_iStormPacketSize));
					
					//if user has not set a preference then use the server setting
					if(m_iStormIsHybridMode == -1)
					    m_iStormIsHybridMode = useUDP()? -1 : 1;
						
					// strHostname is the raw value from this response, not the stored field. An
					// empty response value keeps the previous failover setting even if an older
					// secure server hostname is stored.
					if(!strHostname.isEmpty() ) // apply only when the server sent a secure server hostname
						m_bEnableHTTPFailOver = bEnableHTTPFailOver;
					
					// Encryption and MAC are always taken from the server profile; no overridable
					// flag guards them.
					m_bDoEncryption = bDoEncryption;
					m_bUseMAC = bUseMAC;
					
					//setup the trace file for undefined setup
					if(m_iTraceLevel > 0) // tracing forced on by server
					{
						// A trace level above zero only turns tracing on; a level of zero leaves
						// the enabled flag as it was. The default name starts with File.separator,
						// for example "/Desktop/..." on Unix or "\Desktop\..." on Windows.
						m_bTraceEnabled = true;
						if(m_strTraceFileName == "")
							m_strTraceFileName = File.separator + "Desktop" + 
							File.separator + 
							 "OpenTextMFTWebClientTrace.txt";
					}
					// This line is printed whether or not tracing was enabled above.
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

                    // Both the remaining and the total integrity retry counts start at the server
                    // value, replacing the default total of 2.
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

                    // The App path reads the member fields set above. The Applet path below does
                    // the same calls on the final copies and the same fields inside doPrivileged.
                    if (!m_bDoPrivileged) { // App
                        setTraceFile(m_strTraceFileName);
                        setTracingOverride(m_bTracingOverride);
                        // With the tracing override on, the server's trace level and enabled flag
                        // are not forced, and the local tracing choices stay in effect.
                        if( !m_bTracingOverride)
                        {

					
                            doSysOut("Manager.applySessionProfileFromServer: " +
                                "Enforcing server tracing settings. " +
                                "Enabled = " + Boolean.toString(m_bTraceEnabled) +
                                ", Level = " + Integer.toString(m_iTraceLevel));
                            setTraceLevelInternal(m_iTraceLevel);
                            setTraceEnabledInternal(m_bTraceEnabled);

                        }	
                        enableTracing(); // must enable tracing before the following trace
						
                        // Storm settings are pushed from the member fields, so a max send rate
                        // that was never taken from the server goes through as its previous value.
                        setStormMaxSendRate(m_iStormMaxSendRate);
                        setStormSendRate(m_iStormSendRate);
                        setStormFixedSendRate( m_iStormIsFixedSendRate == 1);
                        setStormPacketSize(m_iStormPacketSize);
					
                        if(m_iStormIsHybridMode != -1) // -1 leaves the hybrid mode unchanged
                            setStormHybridMode( m_iStormIsHybridMode == 1);

                        setStormServiceClass(m_iServiceClass);
                        setStormThresholdLatencyForTCP(m_iStormThresholdLatencyForTCP);
                        // The two bytes are split as in the packing example on m_iServiceClass,
                        // for example 0x2E10 gives TCP 16 and UDP 46.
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
                        // This traces whether the server's max send rate was taken, not the rate
                        // itself.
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

                        // These final copies exist because the locals above are assigned twice
                        // (declaration and parse). The anonymous PrivilegedAction below can only
                        // capture final locals, so it reads these copies.
                        final int av_SendRate = iStartingSendRate;
                        // The snapshot of the service class read from the server is what the
                        // privileged block traces and applies.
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
											
                        // run() catches every Exception and Throwable and returns "". A setter
                        // that throws here silently skips the rest of the setters and traces. The
                        // method still returns 1, and the return value is never read.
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
			// Any exception from the request, the key reads or the integer parsing lands here. In
			// that case m_strHostname and m_iSSHPort are not refreshed.
			Trace.println(1, "Manager.applySessionProfileFromServer: Unable to obtain the settings from the server");
			Trace.printException(e);
			return -1;
		}
		
		// Every path that gets here, including a failed send, replaces the connection target with
		// the secure server host and port. The early returns above and the -1 path do not reach
		// this.
		m_strHostname = getSecureServerHostname();
		m_iSSHPort = getSecureServerPort();
		
		return 1;
	}

}
