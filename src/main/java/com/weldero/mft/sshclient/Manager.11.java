package com.weldero.mft.sshclient;
import com.weldero.mft.util.FileUtil;
import com.weldero.mft.util.IHashProgressListener;

import java.applet.Applet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Applet that holds the client's connection and transfer settings and hands status updates to
 * listeners through two queues. Most setters only store the value and log it at trace level 2;
 * none checks ranges, so zero, negative or null values are kept as given.
 */
public class Manager extends Applet implements Runnable, StatusListener, IHashProgressListener {
	/**
	 * Unbounded queue, so add() never blocks or fails for lack of room, but it throws
	 * NullPointerException on a null element.
	 */
	private BlockingQueue<ClientStatus> m_clientNotificationQueue = new LinkedBlockingQueue<>();
	/**
	 * Package-visible so code in this package can drain command statuses; NotifyClientCommand
	 * fills it without tracing.
	 */
	BlockingQueue<ClientStatus> m_clientCommandNotificationQueue = new LinkedBlockingQueue<>();
	private String m_strJSessionId = "";
	/**
	 * Defaults here are the values used until a setter runs; resume and encryption start enabled,
	 * compression and MAC start disabled.
	 */
	boolean	m_bDoPrivileged = true;
	boolean	m_bUseJSListener = false;
	boolean	m_bAFTMode = false;
	boolean	m_bBlockingMode = true;
	boolean	m_bPrintToCommandLine = false;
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
	/**
	 * Fixed at 2; no setter writes it, and setIntegrityRetries changes m_iIntegrityRetries
	 * instead.
	 */
	int m_iIntegrityRetriesTotal = 2;
	String m_strEmailTemplate = "";
	String m_strAgreementTemplate = "";
	boolean	m_bAgreementTemplateOverridable = false;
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
	boolean m_bAttachmentsOverrideable = false;
	int m_iSendFolderSupport = 0;

	/**
	 * These fields are public, so assigning them directly skips the trace output their setters
	 * write.
	 */
	public String m_strCertificatePfxFilename = "";
	public String m_strCertificatePassPhrase = "" ;
	public String m_strUsername = "";
	public String m_strPassword = "";
	public String m_strHostname = "";
	public int m_iSSHPort = 22; 		///< initialize normal SSH port
	public int m_iHTTPPort = 80; 		///< initialize normal HTTP port
	public String m_strHTTPHostname = "";	///< optional. if empty, assume same as in m_strHostname
	public String m_strProtocol = "http";
	public boolean m_bUseLoggedInCredentials = true;
	public String m_strIPAddressUserName = "";
	/**
	 * Unlike the other strings this starts as null, not "", until setHttpTransferURL runs.
	 */
	public String m_strHttpTransferUrl;

	public String m_strRecipient = "";
	private LocalFileChooser m_LocalFileChooser = null;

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
		// Only the call is traced; the password value is kept out of the log.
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
	 * Falls back to m_strHostname when no separate HTTP host is set, e.g. "" gives the SSH host. A
	 * null m_strHTTPHostname throws here instead of falling back.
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
	 * Writes a static field in SSHConstants, so the timeout applies to every Manager in the JVM,
	 * not only this one. The packet, window, block and prime size setters below share this scope.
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

	public void setBlockingMode(boolean val) {
		Trace.println(2, "Manager setBlockingMode to " + Boolean.toString(val));
		m_bBlockingMode = val;
	}

	public boolean getBlockingMode() {
		return m_bBlockingMode;
	}

	/**
	 * Guards only the session id; the other fields are read and written without locking.
	 */
	private Object m_jsessionIDMutex = new Object();
	/**
	 * Accepts null; hasSessionId treats null and "" alike as no session.
	 */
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

	private Object m_reflectionObject;
	/**
	 * Turning the listener off also drops the reflection object. Turning it on does not require
	 * one, so the flag can be true while m_reflectionObject is null.
	 */
	public void setUseJSListener(boolean val) {
		Trace.println(2, "Manager setUseJSListener to " + Boolean.toString(val));
		m_bUseJSListener = val;
		if (!m_bUseJSListener) m_reflectionObject = null;
	}

	/**
	 * The listener flag follows the object: a non-null object enables it and null disables it,
	 * overriding any earlier setUseJSListener call.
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
		// Traced at level 1, unlike the other setters, which use level 2.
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
	 * Sets the read and the write block size to the same value; use the two setters below to set
	 * them apart.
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
	 * Enqueues first, then logs; a null status throws from add() before anything is logged.
	 */
	public void NotifyClient(ClientStatus clStatus) {
		m_clientNotificationQueue.add(clStatus);
		doSysOut("Manager NotifyClient() with status = " + Integer.toString(clStatus.m_iStatus));
	}

	protected void NotifyClientCommand(ClientStatus clStatus) {
		m_clientCommandNotificationQueue.add(clStatus);
	}

	/**
	 * Created on first call with this Manager as its owner and reused after that.
	 */
	public LocalFileChooser getLocalFileChooser() {
		Trace.println(2, "Manager.LocalFileChooser: File Chooser null: %b" + Boolean.toString(m_LocalFileChooser == null));
		if (m_LocalFileChooser == null) {
			m_LocalFileChooser = new LocalFileChooser(this);
		}
		return m_LocalFileChooser;
	}

	public void setLocalFileChooserSession() {
	}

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
	 * Stored as given; the parameter name gives the unit as kilobytes.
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

	/**
	 * Stored as given; the parameter name gives the unit as kilobytes.
	 */
	public void setAttachmentAutoMinSize(int minSizeToOffloadKBytes) {
		Trace.println(2, "Manager setAttachmentAutoMinSize to " + Integer.toString(minSizeToOffloadKBytes));
		m_iAttachmentAutoMinSize = minSizeToOffloadKBytes;
	}

	public void setRetries(int retries) {
		Trace.println(2, "Manager setRetries to " + Integer.toString(retries));
		m_iRetries = retries;
	}

	/**
	 * Writes m_iIntegrityRetries, which getIntegrityRetriesTotal does not read.
	 */
	public void setIntegrityRetries(int integrityRetries) {
		Trace.println(2, "Manager setIntegrityRetries to " + Integer.toString(integrityRetries));
		m_iIntegrityRetries = integrityRetries;
	}

	public int getRetries() {
		return	m_iRetries;
	}

	/**
	 * Returns the fixed total of 2, whatever setIntegrityRetries was given.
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

	public void setSecureServerHostname(String secureServerHostname) {
		Trace.println(2, "Manager strSecureServerHostname to " + secureServerHostname);
		m_strSecureServerHostname = secureServerHostname;
	}

	public String getSecureServerHostname() {
		return m_strSecureServerHostname;
	}

	public void setSecureServerPort(int iSecureServerPort) {
		Trace.println(2, "Manager setSecureServerPort to " + Integer.toString(iSecureServerPort));
		m_iSecureServerPort = iSecureServerPort;
	}
}
