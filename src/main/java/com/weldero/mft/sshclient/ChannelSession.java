package com.weldero.mft.sshclient;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/***********************************************
 * A channel to be used for SFTP.
 ***********************************************/
public class ChannelSession {
	SSHTransport m_transport = null; // transport used by this session

	int m_iChannel = -1; // ID of this session

	int m_iSenderChannel = 0; // ID of the channel opened by the remote side

	int m_iInitialRemoteWindowSize = 0;// Initial size of the remote window size received from the remote side

	int m_iRemoteWindowSize = 0; // size of the window that the
									// remote side has

	int m_iRemotePacketSize = 0; // max size of the packets accepted by the
									// remote side

	int m_iLocalWindowSize = 1000000; // size of the window that we have

	/**
	 * The packet and window defaults are replaced by the constructor arguments.
	 */
	int m_iLocalPacketSize = 65000; // max size of a packet accepted by the local host
	/**
	 * Floor for the window-adjust threshold. The constructor raises it to 10% of the local window
	 * when that is larger.
	 */
	int m_iBytesToTriggerWindowAdjust=2000;

	int m_iLocalWindowConsumed = 0; // amount of bytes that has been consumed
									// from the local window

	Buffer m_InputBuffer = new Buffer(); // buffer to hold incoming data

	Buffer m_OutputBuffer = new Buffer(); // buffer to hold outgoing data

	int m_iOutputBufferOffset=0;
	
	// Information and status of the channel
	public String m_strChannelRequestType = "";
	public String m_strSubsystem = "sftp";
	public String m_strCurrentRequest = "";
	boolean m_bChannelStarted = false;
	boolean m_bChannelCloseSent = false;
	private boolean m_bChannelPaused = false;

	/*******************************
	 * Constructor
	 *******************************/

	public ChannelSession(SSHTransport transport, int iChannel,int
			localPacketSize, int window, String type)
	{
		m_transport = transport;
		m_iChannel = iChannel;
		m_iLocalPacketSize = localPacketSize;
		m_iLocalWindowSize = window;
		m_strChannelRequestType = type;
		// The larger of 2000 and 10% of the window: 1000000 gives 100000, and 10000 gives 2000.
		this.m_iBytesToTriggerWindowAdjust =Math.max(this.m_iBytesToTriggerWindowAdjust,(int) (this.m_iLocalWindowSize * 0.1));

	}

	public void setPaused(boolean isPaused){
		m_bChannelPaused = isPaused;
	}

	public boolean isPaused(){
		return m_bChannelPaused;
	}
	/**
	 * @return the channel number
	 */
	public int getChannelID() {
		return m_iChannel;
	}

	// For network synchronisation...
	// ===================================================
	private BlockingQueue<Integer> m_ChannelStarted =   new LinkedBlockingQueue<Integer>();

	/**
	 * Blocks with no timeout until a token arrives. 1 means started; any other value, such as 0
	 * from notifyChannelClose, or an interrupt returns false.
	 */
	public boolean waitForChannelStarted() {
		try {
			//.take() removes and returns the head; blocks while the queue is empty
			if (m_ChannelStarted.take().intValue() != 1)
				return false;
		} catch (InterruptedException e) {
			Trace.printException(e, "*** waitForChannelStarted:");
			e.printStackTrace(Trace.out());
			return false;
		}
		return true;
	}

	/**
	 * Each notify queues one token and each wait takes one, so notifications are counted, not
	 * merged. The queues are unbounded, so add never blocks.
	 */
	public void notifyChannelStarted(int val) {
		m_ChannelStarted.add(val);
	}

	// ===================================================
	private BlockingQueue<Integer> m_WindowAdjust = 
	        new LinkedBlockingQueue<Integer>();

	/**
	 * Token 3 means a window adjust; 0 from a close or an interrupt returns false. Blocks without
	 * a timeout.
	 */
	public boolean waitForWindowAdjust() {
		try {
			if (m_WindowAdjust.take().intValue() != 3)
				return false;
		} catch (InterruptedException e) {
			Trace.printException(e, "*** waitForWindowAdjust:");
			e.printStackTrace(Trace.out());
			return false;
		}
		return true;
	}

	public void notifyWindowAdjust(int val) {
		m_WindowAdjust.add(val);
	}

	// ===================================================
	private BlockingQueue<Integer> m_ChannelData = 
	        new LinkedBlockingQueue<Integer>();

	// checks whether a channel data notification is queued
	public boolean DataAvailable() {
		// Peeks without removing, so a later wait still gets the token. A queued 0 from a close
		// also counts as available.
		try {
			if (m_ChannelData == null || m_ChannelData.peek() == null ||m_ChannelData.peek().equals(null) )
				return false;
		} catch (Exception e) {
			Trace.printException(e, "*** DataAvailable: ");
			e.printStackTrace(Trace.out());
			return false;
		}
		return true;
	}
	
	public int getInitialRemoteWindowSize(){
		return m_iInitialRemoteWindowSize;
	}
	public int getRemotePacketSize(){
		return m_iRemotePacketSize;
	}
	
	public static enum WaitResult {
		SUCCESS,
		FAIL,
		TIMEOUT
	}
	
	public WaitResult waitForChannelData(int timeout) {
		// The timeout is in milliseconds. Token 2 means data, and any other value is FAIL.
		try {
			// .poll returns null if nothing arrives within the timeout
			Integer res = m_ChannelData.poll(timeout, TimeUnit.MILLISECONDS);
			if (res == null) {
				return WaitResult.TIMEOUT;
			} else if (res.intValue() != 2) {
				return WaitResult.FAIL;
			} else {
				return WaitResult.SUCCESS;
			}
			
		} catch (InterruptedException e) {
			Trace.printException(e, "*** Wait for channel data: ");
			e.printStackTrace(Trace.out());
		}
		return WaitResult.FAIL;
	}
	
	/**
	 * Also discards a close token if one is queued.
	 */
	public void consumeChannelData() {
		// remove everything from queue
		while(m_ChannelData.poll() != null) 
		{};

	}

	public void notifyChannelData(int val) {
		m_ChannelData.add(val);
	}

	// releases all waiters of this channel
	public void notifyChannelClose() {
		// Adds one token to each queue, so one waiter per queue wakes. Tokens queued earlier are
		// taken first.
		m_bChannelStarted = false;
		Trace.printf(1,
				"SSH.ChannelSession: (notifyChannelClose): channel=%d \n", new Object[] { m_iChannel });
		notifyChannelStarted(0);
		notifyWindowAdjust(0);
		notifyChannelData(0);
	}

}
