package com.weldero.mft.sshclient;
import com.weldero.mft.util.IHashProgressListener;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.net.ssl.HttpsURLConnection;

/***********************************************************************/
/**
 * The Manager applet. Among other things it forwards queued client status
 * notifications of the SFTP sessions to their status listeners.
 **/
/*************************************************************************/

public class Manager extends Applet implements Runnable, StatusListener,IHashProgressListener
{

	/* STATUS-NUM DATA POINTS FOR WINDOW USED IN TRANSFER RATE ESTIMATION **** */
	private int m_iTransferRateNumDataPointsForSamplingWindow = 10;

	/* ****************************************************************************************/
	/*
	 * We put new notifications for the client in the queue when we are ready to
	 * notify On the other side, we take from the queue and notify the client
	 * the status.
	 */
	/* ****************************************************************************************/
	private BlockingQueue<ClientStatus> m_clientNotificationQueue = new LinkedBlockingQueue<ClientStatus>();

	/* ****************************************************************************************/
	/*
	 * Copy of the ClientStatus that we are currently using to notify the
	 * client.
	 */
	/* ****************************************************************************************/
	private ClientStatus m_blockingModeClientStatus;

	/* ******************************************************************************************/
	/*
	 * Map of sftp sessions based on their id. We have to have a notifier for
	 * each of them.
	 */
	/* ******************************************************************************************/
	private HashMap<Integer, SSHsftp> m_sftpSessions = new HashMap<Integer, SSHsftp>();

	/* *******************************/
	/* ***     gets and sets     ***/
	/* *******************************/
	int m_iSecureServerPort = 0;

	/* ***********************************************************************************************/
	/* ***     Tracing override indicator                                                          ***/
	boolean m_bTracingOverride = false;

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

	public void setTracingOverride(boolean tracing_override) {
		Trace.println(2, "Manager setTracingOverride to "
				+ Boolean.toString(tracing_override));

		this.m_bTracingOverride = tracing_override;
	}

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

	boolean m_bClientStatusThreadStarted = false;

    /**
     * Set by shutDown() on one thread and read by the worker thread.
     */
    AtomicBoolean m_bStopClientStatusThread = new AtomicBoolean(false);

	public String m_strServiceTicket = "";

	public String m_strServiceTicketForTrace = "";

	private boolean m_bIgnoreServerSettings = true;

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

	/**
	 * Only the call is traced, never the value.
	 */
	public void setOtdsServiceTicket(String strOtdsServiceTicket) {
		// the ticket itself is a secret and is not traced
		Trace.println(2, "Manager setOtdsServiceTicket");
		this.m_strServiceTicket = strOtdsServiceTicket;
	}

	/**
	 * Unlike setOtdsServiceTicket, this value is written to the trace.
	 */
	public void setOtdsServiceTicketForTrace(String strOtdsServiceTicket) {
		Trace.println(2, "Manager setOtdsServiceTicketForTrace: "
				+ strOtdsServiceTicket);
		this.m_strServiceTicketForTrace = strOtdsServiceTicket;
	}

	public void setIgnoreServerSettings(boolean bVal) {
		this.m_bIgnoreServerSettings = bVal;
	}

	public void setTransferRateNumDataPointsForSamplingWindow(
			int iTransferRateNumDataPointsForSamplingWindow) {
		// Stored as given, with no range check.
		this.m_iTransferRateNumDataPointsForSamplingWindow = iTransferRateNumDataPointsForSamplingWindow;
	}

	public int getTransferRateNumDataPointsForSamplingWindow() {
		return this.m_iTransferRateNumDataPointsForSamplingWindow;
	}

	public void shutDown() {
		Trace.println(2, "Manager.shutDown");
		// indicate that client status worker thread should stop, let's resume and unblock from WAITING
		this.m_bStopClientStatusThread.set(true);
    	// An empty status is queued only to wake the worker blocked in take(); the stop flag set
    	// just above makes run() drop it before any session lookup.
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
	 * Starts true so that shutDown() returns at once when run() never started; run() clears it on
	 * entry and sets it again on every exit path.
	 */
	AtomicBoolean m_bStopThread = new AtomicBoolean(true);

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
			// Cleared before the loop so that a shutDown() from now on waits for this thread to
			// finish.
			m_bStopThread.set(false);
			while (true) {
				try {
					clientStatus = m_clientNotificationQueue.take();
					// The wait time below is read from this copy, so a later change to the queued
					// object cannot alter it.
					m_blockingModeClientStatus = clientStatus.clone();
				} catch (InterruptedException exc) {

					Trace.printException(exc);
					doSysOut("Manager Run() Interrupted exception...break from the loop");
					break;
				}
				// Checked after take() and before dispatch, so the wake-up status queued by
				// shutDown() never reaches a listener.
				if ( this.m_bStopClientStatusThread.get() ) {
					doSysOut("Manager Run() Stop flag detected...break from the loop");
					break;
				}

				int sessid = clientStatus.m_iSessionID;

				sftpSession = this.m_sftpSessions.get(sessid);
				
				// Statuses for an unknown session id are dropped, and nobody waiting on any
				// session is woken.
				if ( sftpSession == null )
					continue;
				
				if (sftpSession.m_StatusListener != null) {
					sftpSession.m_StatusListener.statusAvailable(clientStatus);
				}
				
				// If the client requested to wait some time after notifying, take care of it here
				if ( m_blockingModeClientStatus.m_lWaitTimeInMillisecondsAfterNotifyClient > 0 ) {
					// An interrupt only shortens this wait; the loop goes on and still notifies
					// the session.
					try {
						Thread.sleep(m_blockingModeClientStatus.m_lWaitTimeInMillisecondsAfterNotifyClient);
					} catch ( InterruptedException e ) {
						
					}
				}
		
				// Threads waiting on the session object resume only after its listener has
				// returned and any requested wait has passed. This happens even when the session
				// has no listener.
				synchronized (sftpSession) {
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
		
		// Reached after an interrupt, the stop flag or an exception alike, so shutDown() never
		// spins forever once the loop is left.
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
		// Empty is also the result when fullPath does not begin with basePath.
		String subPath = "";
		// not subpath if fullpath is not a subpath of basePath 
		if ( fullPath.indexOf(basePath) != 0 )
			return subPath;

		// ignore a trailing separator char of the base path. 
		//  /data/temp/  -> /data/temp
		int nIdxSlash = basePath.lastIndexOf(File.separatorChar);
		// A trailing separator is skipped. For "/data/temp/" the index moves from 10 to 5, the
		// same as for "/data/temp".
		if (nIdxSlash == basePath.length() - 1)
			nIdxSlash = basePath.substring(0, nIdxSlash).lastIndexOf(
					File.separatorChar);

		
		// keep the last component of the base path
		//   fullpath= /data/temp/sub/file  path=/data/temp -> temp/sub
		if (nIdxSlash >= 0) {
			// Example: base "/data/temp" and full "/data/temp/sub/file" give "temp/sub/file" here
			// and "temp/sub" as the result. A file directly under the base gives "temp".
			fullPath = fullPath.substring(nIdxSlash + 1);
			int nEndIdxSlash = fullPath.lastIndexOf(File.separatorChar);
			if (nEndIdxSlash >= 0) {
				subPath = fullPath.substring(0, nEndIdxSlash).replace(
						File.separatorChar, '/');
				return subPath;
			}
		}
		// Reached when the base has no separator, or the rest has none. The whole remaining path
		// is returned with '/' separators, file name included.
		subPath = fullPath.replace(File.separatorChar, '/');

		return subPath;

	}

	private static Object objX = new Object();

	/**
	 * 24-hour time with milliseconds, e.g. "9:05:03.042". Shared by every doSysOut call.
	 */
	private static SimpleDateFormat formatter = new SimpleDateFormat(
			"H:mm:ss.SSS", Locale.US);

	/**
	 * With trace set, the output depends on Trace.shouldTrace; otherwise it is always printed.
	 */
	public static void doSysOut(boolean trace, String out) {
		if (trace) {
			if (Trace.shouldTrace(43335))
				doSysOut(out);
		} else {
			doSysOut(out);
		}
	}

	public static String getUserTokenFromUserTokenContainer() {
		// An empty string means no token is held.
		String token = "";
		if (UserTokenContainer.getInstance().hasToken()) {
			token = UserTokenContainer.getInstance().getURLEncodedToken();
		}
		return token;
	}

	/**
	 * At trace level 1 both message and exception go to Trace. Otherwise the message goes to
	 * stdout and the stack trace to stderr.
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

	public static void doSysOut(String o) {
		Date d = new Date();
		// Note : Use the Trace when debugging.
		System.out.println("[" + formatter.format(d) + "]["
				+ Long.toString(Thread.currentThread().getId()) + "] " + o);
	}

	
	// Sends a GET check-connection request and reports whether the server answered with 200.
	private boolean httpCheckConnection(final String completeURL) {
		boolean ret = false;

		try
		{
	
        	final Object oc = null;
	
        	// doPrivileged opens the connection with this class's own permissions rather than
        	// those of the callers on the stack.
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
	
                        // This header marks the request as a connection check rather than a
                        // transfer.
                        cnx.setRequestProperty("Accept-otmft-action", "CheckConnection");
						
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
					// Null after an IOException, which the caller treats as "not connected".
					return cnx;
				}
			});
	
			if (connectionTmp != null) {
				// getResponseCode() sends the request; any exception here, including the 10 s read
				// timeout, makes the result false.
				if ( connectionTmp.getResponseCode() == 200 )
				{
					ret = true;
				}
				// Only a 200 counts as success; the connection is released either way.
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
		// Zero or negative seconds print the banners without a countdown.
		long millisecondsToBePaused = 1000*seconds;

		System.out.println("***************************************************************");
		System.out.println("***************************************************************");
		System.out.println("***************************************************************\n\n\n");
		doSysOut("   PERFORM YOUR USER ACTION NOW \n\n" );

		while ( millisecondsToBePaused > 0 ) {
			try {
				doSysOut( "                " + Long.toString(millisecondsToBePaused / 1000 ) + " s.." );
				Thread.sleep( 1000 );
				millisecondsToBePaused -= 1000;
			} catch ( java.lang.InterruptedException ie ) {
				// On interrupt the closing banner is not printed.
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
		public StateResult execute(Object o);
	}

	/* ******************************************************************************* */
	/*
	 * Results that a state can return.
	 */
	/* ******************************************************************************* */

	public static enum StateResult {
		/**
		 * The outcomes a StateFunction may report for its state.
		 */
		SUCCESS, FAILED, DELAYED, PAUSED, CANCELLED
	}

}
