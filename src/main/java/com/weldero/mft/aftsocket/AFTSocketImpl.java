/*
 * Implements a java.net SocketImpl whose TCP socket serves as a command channel and can be
 * switched into an alternate mode that adds a UDP path, driven by a packet handler, a service
 * thread and a dispatcher. Settings come from a properties file at construction and from
 * getOption/setOption, which forward standard options to the TCP socket and custom ones to the
 * handler's control panel or to static UDP buffer sizes. Enabling the mode on a connected socket,
 * or connecting after it was requested, runs a newline-terminated text handshake on the TCP
 * channel: an identifier exchange, then version, rate, UDP address and boot messages, after which
 * the worker threads and dispatcher start and the state becomes On. Client instances own a
 * dispatcher, while instances wrapping an accepted socket share the MPHDispatcher singleton.
 * Closing optionally drains the send queue, stops the threads in a fixed order and closes the TCP
 * socket.
 */
package com.weldero.mft.aftsocket;

import com.weldero.mft.sshclient.Manager;
import com.weldero.mft.sshclient.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AFTSocketImpl extends SocketImpl {

	/**
	 * Off is the initial state; setOption(SO_AFTMODE, true) moves it to Will when the socket is
	 * not yet connected, AFT() moves it to On after a successful handshake, and shutdownAFT
	 * returns it to Off.
	 */
	public static enum AFTSocketState {
		Off, Will, On
	};

	/**
	 * Custom option IDs handled by getOption and setOption next to the standard SocketOptions IDs;
	 * 0x202A is skipped in this sequence.
	 */
	public static final int SO_AFTMODE = 0x2022;
	public static final int SO_AFTLOGFILE = 0x2023;
	public static final int SO_AFTHYBRID = 0x2024;
	public static final int SO_AFTACKINTERVAL = 0x2025;
	public static final int SO_AFTACKSIZE = 0x2026;
	public static final int SO_AFTRETRANSMITTIME = 0x2027;
	public static final int SO_AFTSENDRATE = 0x2028;
	public static final int SO_AFTLOGLEVEL = 0x2029;
	public static final int SO_AFTRTT = 0x202B;
	public static final int SO_AFTPING = 0x202C;
	public static final int SO_AFTRETRANSMITTIMEOUT = 0x202D;
	public static final int SO_AFTPACKETSIZE = 0x202E;
	public static final int SO_AFTFIXEDSENDRATE = 0x202F;
	public static final int SO_AFTSTATSINTERVAL = 0x2030;
	public static final int SO_AFTLOSSTHRESHOLD = 0x2031;
	public static final int SO_AFTTOLERATEDLOSS = 0x2032;
	public static final int SO_AFTSENDRATEINCREASE = 0x2033;
	public static final int SO_AFTREMOTETRACEFILE = 0x2034;
	public static final int SO_AFTREMOTETRACELEVEL = 0x2035;
	public static final int SO_AFTROOTFORREMOTETRACE = 0x2036;
	public static final int SO_SNDBUF_UDP = 0x2037;
	public static final int SO_RCVBUF_UDP = 0x2038;
	public static final int SO_AFTMAXSENDRATE = 0x2039;

	// Threshold latency that determines the switch from UDP to TCP
	public static final int SO_AFT_THRESHOLD_LATENCY_FOR_TCP = 8256;

	/**
	 * Upper bound, in milliseconds, on how long close() waits for the send queue to drain before
	 * discarding what is left.
	 */
	public static final int DISCONNECT_TIMEOUT_MILLI = 45000;

	/**
	 * Every handshake line sent or recognized starts with this prefix, followed by a bracketed
	 * message name.
	 */
	static final String strMsgHeader = "MPH-0.99";
	/**
	 * Read timeout in milliseconds applied to the TCP socket while waiting for the peer's
	 * identifier line; AFT() reports it in seconds (10000 ms becomes 10).
	 */
	static final int ID_TIMEOUT = 10000;

	/**
	 * The TCP command channel; every standard option, connect and bind is delegated to it, and the
	 * handshake runs over it.
	 */
	public Socket cmdSocket = null;
	private AFTInputStream aftIn = null;
	private AFTOutputStream aftOut = null;
	/**
	 * Reads and the Will transition in setOption happen under oNegotiationsLock; AFT() sets On
	 * while holding the same lock.
	 */
	private AFTSocketState aftState = AFTSocketState.Off;
	/**
	 * Starts at 2022 on the client constructor or at the accepted socket's local port, and is
	 * overwritten by processReqUDP with the TCP local port, which bootAFT then uses as the local
	 * UDP port.
	 */
	private int iPort = 0;
	/**
	 * True for instances built with the public constructor; false for wrappers of accepted
	 * sockets, which select the shared dispatcher and the server side of the handshake.
	 */
	boolean isClientSocket = true;
	/**
	 * Set by idAFT when the peer's identifier carried an acceptable trace request; closeInternal
	 * uses it to turn tracing back off on server sockets.
	 */
	boolean tracingEnabledRemotely = false;
	/**
	 * Three states: null means hybrid mode was never configured, which changes whether the echo
	 * handler probes after boot; both handshakes replace null with true once booted.
	 */
	AtomicBoolean isAFTHybrid = null;
	/**
	 * Set by shutdownInput and not cleared anywhere in this class.
	 */
	public boolean shutdownPending = false;
	public int shutdownReason = 0;

	/**
	 * Created in both constructors and set to null at the end of shutdownAFT, after which
	 * shutdownAFT's guard no longer passes.
	 */
	MPHPacketHandler mphPH = null;
	private MPHServiceRoad mphSRd = null;

	/**
	 * Peer's UDP endpoint, built by processInfoUDP from the TCP peer's host address and the port
	 * in its UDPInfo line; a non-null value also lets shutdownAFT run from the Will state.
	 */
	SocketAddress udpInetAddress;

	static Random udpPortGenerator = new Random();

	/**
	 * Serializes the whole negotiation in AFT() with the Off-to-Will transition in setOption, so a
	 * pending request and a running handshake cannot interleave.
	 */
	public Object oNegotiationsLock = new Object();

	/**
	 * Only set through setOption; values read from the config file go straight to mphPH.setLogging
	 * and are not reflected here or in getOption.
	 */
	private String sLogFilePath;
	private int logLevel = 0;
	/**
	 * Relative name, resolved against the user's home directory by readConfigFile.
	 */
	private String configFile = "AFT.cfg";

	/**
	 * Makes closeInternal run once; doConnect clears it again after a successful connect.
	 */
	private boolean isClosing = false;

	// UDP traffic class, -1 while not set
	private int udpTrafficClass = -1;

	/**
	 * Client-owned dispatcher; left null by the accepted-socket constructor, whose code paths
	 * always use MPHDispatcher.getInstance() instead.
	 */
	MPHDispatcher m_mphDispatcher = null;

	/**
	 * Client-side constructor: the TCP socket itself is created later by create(), and the
	 * dispatcher here is private to this instance.
	 */
	public AFTSocketImpl() {
		aftState = AFTSocketState.Off;
		mphPH = new MPHPacketHandler(this);
		mphSRd = new MPHServiceRoad(this);
		iPort = 2022;
		// Must follow the creation of mphPH, because readConfigFile returns without reading
		// anything when mphPH is null.
		readConfigFile(configFile);
		m_mphDispatcher = new MPHDispatcher();
	}

	/**
	 * Server-side constructor wrapping a socket already accepted elsewhere; it copies the peer
	 * address and ports into the inherited SocketImpl fields, since connect is never called on
	 * this path.
	 */
	AFTSocketImpl(Socket acceptedSocket) throws SocketException {
		cmdSocket = acceptedSocket;
		mphPH = new MPHPacketHandler(this);
		mphSRd = new MPHServiceRoad(this);
		address = cmdSocket.getInetAddress();
		port = cmdSocket.getPort();
		localport = cmdSocket.getLocalPort();
		// Until the handshake overwrites it, the UDP port defaults to the accepted socket's local
		// port.
		iPort = localport;
		isClientSocket = false;
		readConfigFile(configFile);
	}

	// sets the flag to shut down the underlying threads used by the AFT socket
	public void setShutdownThread() {
		// mphPH is null after shutdownAFT, in which case this does nothing; only the handler's own
		// flag is set, not the packet sender's.
		if (mphPH != null)
			mphPH.shutdownThread = true;
	}

	/**
	 * Reads key=value settings with java.util.Properties and pushes each recognized one into the
	 * packet handler or its control panel; absent keys keep the handler's defaults.
	 */
	void readConfigFile(String aftConfigFile) {
		String curConfigFile = aftConfigFile;

		try {
			// A null or empty name, or a missing handler, skips configuration entirely.
			if (curConfigFile == null || curConfigFile.isEmpty() || mphPH == null)
				return;

			boolean win = false;
			boolean fqfn = false;
			// Only the Windows check changes how an absolute path is recognized; every other OS
			// uses a leading separator.
			if (System.getProperty("os.name").toLowerCase().contains("windows")) {
				win = true;
			}
			String path = System.getProperty("user.home");
			if (win) {
				// A UNC path such as \\host\share\AFT.cfg or a drive path such as C:\AFT.cfg (":\"
				// at index 1) counts as fully qualified.
				if (curConfigFile.startsWith("\\\\") || curConfigFile.indexOf(":\\") == 1)
					fqfn = true;
			} else {
				if (curConfigFile.startsWith(File.separator))
					fqfn = true;
			}
			// A relative name like "AFT.cfg" becomes the home directory plus separator plus
			// "AFT.cfg".
			if (!fqfn)
				curConfigFile = path + File.separator + curConfigFile;
			System.out.println("Reading AFT configuration file " + curConfigFile);

			File file = new File(curConfigFile);
			FileInputStream fis = null;
			// A missing file is not an error; the method returns silently and all defaults stay in
			// place.
			if (!file.exists()) {
				return;
			}
			fis = new FileInputStream(file);
			//
			// Loads the properties file into props.
			Properties props = new Properties();
			// The finally block closes the stream even when loading fails, before the outer catch
			// reports the error.
			try {
				props.load(fis);
			} finally {
				fis.close();
			}

			// Log level has to be set before logging can be turned on
			String property;
			int level = 0;
			// Named levels map to 1, 64 and 4096 (basic, operation, verbose); any other text is
			// tried as a number, so "4096" and "verbose" give the same level.
			if ((property = props.getProperty("AFTLogLevel")) != null) {
				if (property.equalsIgnoreCase("basic"))
					level = 1;
				else if (property.equalsIgnoreCase("operation"))
					level = 64;
				else if (property.equalsIgnoreCase("verbose"))
					level = 4096;
				// A text that is neither a known name nor a number leaves level at 0 after logging
				// the error, and configuration continues.
				if (level == 0) {
					try {
						level = Integer.parseInt(property);
					} catch (NumberFormatException e) {
						Trace.printException(e, "AFTSocketimpl: invalid value for AFTLogLevel in config file.");
						System.out.println("AFTSocketimpl: invalid value for AFTLogLevel in config file.");
					}
				}
				System.out.println("AFTSocketimpl: Logging level set to " + property);
			}

			// Logging is enabled here with the level computed above, which is why the level must
			// be parsed first; without an AFTLogFile key the level has no effect.
			if ((property = props.getProperty("AFTLogFile")) != null) {
				mphPH.setLogging(property, level);
			}

			// Only "on" enables hybrid mode; any other value leaves isAFTHybrid null rather than
			// false, so the post-boot probe logic still treats it as unconfigured.
			if ((property = props.getProperty("AFTHybridMode")) != null) {
				if (property.equalsIgnoreCase("on"))
					isAFTHybrid = new AtomicBoolean(true);
			}

			// The file gives milliseconds and the control panel receives nanoseconds: 50 becomes
			// 50,000,000.
			if ((property = props.getProperty("AFTRetransmitInterval")) != null) {
				mphPH.ctrlPanel.setRetransmitInterval(TimeUnit.MILLISECONDS.toNanos(Long.parseLong(property)));
			}

			// This one is given in seconds and passed on in milliseconds: 30 becomes 30000.
			if ((property = props.getProperty("AFTRetransmitTimeout")) != null) {
				mphPH.ctrlPanel.setRetransmitTimeout(TimeUnit.SECONDS.toMillis(Long.parseLong(property)));
			}

			// Milliseconds in the file, nanoseconds to the control panel, as for the retransmit
			// interval.
			if ((property = props.getProperty("AFTACKInterval")) != null) {
				mphPH.ctrlPanel.setBulkAckInterval(TimeUnit.MILLISECONDS.toNanos(Long.parseLong(property)));
			}

			if ((property = props.getProperty("AFTACKSize")) != null) {
				mphPH.ctrlPanel.setBulkAckSize(Integer.parseInt(property));
			}

			if ((property = props.getProperty("AFTSendRate")) != null) {
				mphPH.ctrlPanel.setSendRateKBPerSec(Integer.parseInt(property));
			}

			if ((property = props.getProperty("AFTMinSendRate")) != null) {
				mphPH.ctrlPanel.setMinimumSendRateKBPerSec(Integer.parseInt(property));
			}

			if ((property = props.getProperty("AFTSendRateIncreasePercentage")) != null) {
				mphPH.ctrlPanel.setIncreasePercentage(Integer.parseInt(property));
			}

			if ((property = props.getProperty("AFTPacketSize")) != null) {
				mphPH.ctrlPanel.setPacketSize(Integer.parseInt(property));
			}

			// Accepts "on" or "true"; other values do not clear a fixed rate already set.
			if ((property = props.getProperty("AFTFixedSendRate")) != null) {
				if (property.equalsIgnoreCase("on") || property.equalsIgnoreCase("true"))
					mphPH.bForceStaticRate = true;
			}

			if ((property = props.getProperty("AFTStatsInterval")) != null) {
				mphPH.ctrlPanel.setStatsInterval(Integer.parseInt(property));
			}

			if ((property = props.getProperty("AFTLossThreshold")) != null) {
				mphPH.ctrlPanel.setMinimumLossRate(Integer.parseInt(property));
			}

			if ((property = props.getProperty("AFTToleratedLoss")) != null) {
				mphPH.ctrlPanel.setToleratedLossRate(Integer.parseInt(property));
			}

			// Assigns a static field, so the value applies to every instance in the JVM, not just
			// this socket.
			if ((property = props.getProperty("StormUDPReceiveBufferSize")) != null) {
				MPHControlPanel.receiveBufferSize = Integer.parseInt(property);
			}

			fis.close();
			fis = null;
		} catch (Exception e) {
			Trace.printException(e, "Error reading configuration file " + curConfigFile);
			System.out.println("Error reading configuration file " + curConfigFile);
			System.err.println(e);
			System.err.println("Using default values:");
		}
	}

	public MPHPacketHandler getMphPH() {
		return mphPH;
	}

	public AFTSocketState getAFTState() {
		return aftState;
	}

	/**
	 * Standard options are read live from the TCP socket; custom ones come from this object, the
	 * handler's control panel or static fields, and unknown IDs return null rather than throwing.
	 */
	@Override
	public Object getOption(int optID) throws SocketException {
		// Checked first, so every option, including the custom ones held outside the TCP socket,
		// fails once the command socket is closed.
		if (cmdSocket.isClosed())
			throw new SocketException("Socket Closed");

		Object retValue;
		switch (optID) {
		case SocketOptions.TCP_NODELAY:
			retValue = cmdSocket.getTcpNoDelay();
			break;
		// Packs two traffic classes into one int: the TCP value in the low byte and the UDP value
		// shifted into the next byte, e.g. TCP 0x10 and UDP 0x28 give 0x2810.
		case SocketOptions.IP_TOS:
			int trafficClass = cmdSocket.getTrafficClass();
			DatagramSocket socket = null;
			if (isClientSocket)
				socket = m_mphDispatcher.getSocket();
			else
				socket = MPHDispatcher.getInstance().getSocket();

			// Before a dispatcher socket exists, the value remembered by setOption is reported
			// instead; while it is still -1 only the TCP byte is returned.
			if (socket == null) {
				if (udpTrafficClass >= 0)
					trafficClass = trafficClass | (udpTrafficClass << 8);
			} else {
				int udpTC = socket.getTrafficClass();
				trafficClass = trafficClass | (udpTC << 8);
			}
			retValue = trafficClass;
			break;
		case SocketOptions.SO_REUSEADDR:
			retValue = cmdSocket.getReuseAddress();
			break;
		case SocketOptions.SO_KEEPALIVE:
			retValue = cmdSocket.getKeepAlive();
			break;
		case SocketOptions.SO_LINGER:
			retValue = cmdSocket.getSoLinger();
			break;
		case SocketOptions.SO_OOBINLINE:
			retValue = cmdSocket.getOOBInline();
			break;
		case SocketOptions.SO_TIMEOUT:
			retValue = cmdSocket.getSoTimeout();
			break;
		case SocketOptions.SO_SNDBUF:
			retValue = cmdSocket.getSendBufferSize();
			break;
		case SocketOptions.SO_RCVBUF:
			retValue = cmdSocket.getReceiveBufferSize();
			break;
		case SocketOptions.SO_BINDADDR:
			retValue = cmdSocket.getLocalAddress();
			break;
		// Reports true only in the On state; a pending request (Will) reads as false.
		case SO_AFTMODE:
			retValue = aftState == AFTSocketState.On;
			break;
		// An unconfigured (null) hybrid flag reads as false.
		case SO_AFTHYBRID:
			retValue = isAFTHybrid != null && isAFTHybrid.get();
			break;
		// The cast narrows whatever the control panel returns; setOption hands the setter
		// nanoseconds, not the milliseconds the caller supplied.
		case SO_AFTACKINTERVAL:
			retValue = (int) mphPH.ctrlPanel.getBulkAckInterval();
			break;
		case SO_AFTACKSIZE:
			retValue = mphPH.ctrlPanel.getBulkAckSize();
			break;
		case SO_AFTRETRANSMITTIME:
			retValue = (int) mphPH.ctrlPanel.getRetransmitInterval();
			break;
		case SO_AFTSENDRATE:
			retValue = mphPH.ctrlPanel.getSendRateKBPerSec();
			break;
		// Both values are the ones last given to setOption, or null and 0 if never set.
		case SO_AFTLOGFILE:
			retValue = sLogFilePath;
			break;
		case SO_AFTLOGLEVEL:
			retValue = logLevel;
			break;

		case SO_AFTRTT:
			retValue = (int) mphPH.ctrlPanel.getAverageRTT();
			break;
		case SO_AFTPING:
			retValue = mphPH.ctrlPanel.isPingActive();
			break;
		case SO_AFTRETRANSMITTIMEOUT:
			retValue = (int) mphPH.ctrlPanel.getRetransmitTimeout();
			break;
		case SO_AFTPACKETSIZE:
			retValue = mphPH.ctrlPanel.getPacketSize();
			break;
		case SO_AFTFIXEDSENDRATE:
			retValue = mphPH.bForceStaticRate;
			break;
		case SO_AFTSTATSINTERVAL:
			retValue = (int) mphPH.ctrlPanel.getStatsInterval();
			break;
		case SO_AFTLOSSTHRESHOLD:
			retValue = mphPH.ctrlPanel.getMinimumLossRate();
			break;
		case SO_AFTTOLERATEDLOSS:
			retValue = mphPH.ctrlPanel.getToleratedLossRate();
			break;
		case SO_AFTSENDRATEINCREASE:
			retValue = mphPH.ctrlPanel.getIncreasePercentage();
			break;
		case SO_AFTREMOTETRACEFILE:
			retValue = mphPH.ctrlPanel.getRemoteTraceFile();
			break;
		case SO_AFTREMOTETRACELEVEL:
			retValue = mphPH.ctrlPanel.getRemoteTraceLevel();
			break;
		case SO_AFTROOTFORREMOTETRACE:
			retValue = mphPH.ctrlPanel.getRootForRemoteTrace();
			break;
		// Static fields shared by all instances, as set by setOption or the config file.
		case SO_SNDBUF_UDP:
			retValue = MPHControlPanel.sendBufferSize;
			break;
		case SO_RCVBUF_UDP:
			retValue = MPHControlPanel.receiveBufferSize;
			break;
		case SO_AFTMAXSENDRATE:
			retValue = mphPH.ctrlPanel.getMaximumSendRateKBPerSec();
			break;
		case SO_AFT_THRESHOLD_LATENCY_FOR_TCP:
			retValue = mphPH.ctrlPanel.getThresholdLatencyForTCP();
			break;

		default:
			retValue = null;
			break;
		}
		return retValue;
	}

	/**
	 * Validates the type of every value before applying it; wrong types and unknown IDs throw
	 * SocketException, while a negative SO_TIMEOUT throws IllegalArgumentException.
	 */
	@Override
	public void setOption(int optID, Object value) throws SocketException {

		if (cmdSocket.isClosed())
			throw new SocketException("Socket is closed");

		switch (optID) {
		case SocketOptions.TCP_NODELAY:
			if ((value == null) || !(value instanceof Boolean))
				throw new SocketException("bad parameter for TCP_NODELAY");
			boolean into = ((Boolean) value).booleanValue();
			cmdSocket.setTcpNoDelay(into);
			break;
		// The int is split into two bytes, the low one for the TCP socket and the next one for the
		// UDP socket.
		case SocketOptions.IP_TOS:
			if (value == null || !(value instanceof Integer))
				throw new SocketException("bad argument for IP_TOS");
			// low byte is the TCP traffic class, high byte the UDP one
			int iTrafficClass = ((Integer) value).intValue();
			// For 0x2810 this yields UDP 0x28 and TCP 0x10; bits above the second byte are
			// dropped.
			udpTrafficClass = (iTrafficClass & 0xff00) >> 8;
			int tcpTrafficClass = (iTrafficClass & 0xff);
			System.out.println("AFTSocketImpl:  TCP channel Traffic Class is " + Integer.toString(tcpTrafficClass));
			System.out.println("AFTSocketImpl:  UDP channel Traffic Class is " + Integer.toString(udpTrafficClass));
			cmdSocket.setTrafficClass(tcpTrafficClass);
			System.out.println(
					"AFTSocketImpl:  Applied TCP Traffic Class (" + Integer.toString(udpTrafficClass) + ")");
			DatagramSocket socket = null;
			// When no dispatcher socket exists yet, the UDP class is only stored, and bootAFT
			// passes it to the dispatcher when it creates one.
			if (isClientSocket)
				socket = m_mphDispatcher.getSocket();
			else
				socket = MPHDispatcher.getInstance().getSocket();

			if (socket != null) {
				socket.setTrafficClass(udpTrafficClass);
				System.out.println(
						"AFTSocketImpl:  Applied UDP Traffic Class (" + Integer.toString(udpTrafficClass) + ")");
			}
			break;
		case SocketOptions.SO_REUSEADDR:
			if ((value == null) || !(value instanceof Boolean))
				throw new SocketException("bad parameter for SO_REUSEADDR");
			into = ((Boolean) value).booleanValue();
			cmdSocket.setReuseAddress(into);
			break;
		case SocketOptions.SO_KEEPALIVE:
			if ((value == null) || !(value instanceof Boolean))
				throw new SocketException("bad parameter for SO_KEEPALIVE");
			into = ((Boolean) value).booleanValue();
			cmdSocket.setKeepAlive(into);
			break;
		case SocketOptions.SO_BINDADDR:
			throw new SocketException("Cannot re-bind socket");
		// A Boolean argument turns lingering off regardless of its value, and an Integer turns it
		// on with that many seconds.
		case SocketOptions.SO_LINGER:
			if ((value == null) || !((value instanceof Integer) || (value instanceof Boolean)))
				throw new SocketException("Bad parameter for option");

			boolean on = true;
			if (value instanceof Boolean) {
				on = false;
			}
			cmdSocket.setSoLinger(on, on ? ((Integer) value).intValue() : 0);
			break;
		case SocketOptions.SO_OOBINLINE:
			if ((value == null) || !(value instanceof Boolean))
				throw new SocketException("bad parameter for SO_OOBINLINE");
			boolean oobinline = ((Boolean) value).booleanValue();
			cmdSocket.setOOBInline(oobinline);
			break;
		case SocketOptions.SO_TIMEOUT:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("Bad parameter for SO_TIMEOUT");
			int tmp = ((Integer) value).intValue();
			if (tmp < 0)
				throw new IllegalArgumentException("timeout < 0");
			cmdSocket.setSoTimeout(tmp);
			break;
		case SocketOptions.SO_SNDBUF:
			if ((value == null) || !(value instanceof Integer) || (((Integer) value).intValue() <= 0))
				throw new SocketException("bad parameter for SO_SNDBUF");
			cmdSocket.setSendBufferSize(((Integer) value).intValue());
			break;
		case SocketOptions.SO_RCVBUF:
			if ((value == null) || !(value instanceof Integer) || (((Integer) value).intValue() <= 0))
				throw new SocketException("bad parameter for SO_RCVBUF");
			cmdSocket.setReceiveBufferSize(((Integer) value).intValue());
			break;
		// Accepted and ignored, so callers setting it do not get an exception.
		case SocketOptions.SO_BROADCAST:
			break;
		// Only an Off socket reacts, and only to true; false and repeated requests are ignored, so
		// the mode cannot be switched off through this option.
		case SO_AFTMODE:
			if ((value == null) || !(value instanceof Boolean))
				throw new SocketException("bad parameter for SO_AFTMODE");
			if (aftState == AFTSocketState.Off) {
				if ((boolean) (Boolean) value == true) {
					try {
						// A connected socket negotiates immediately on the caller's thread;
						// otherwise the request is parked as Will and doConnect negotiates right
						// after connecting.
						if (cmdSocket.isConnected()) {
							AFT();
						} else {
							Trace.println(1,
									mphPH.getStreamIDString() + "setOption() setting aft state to WILL");
							synchronized (oNegotiationsLock) {
								aftState = AFTSocketState.Will;
							}
						}
					} catch (IOException e) {
						// Only the message survives the conversion to SocketException; the
						// original exception type and cause are not kept.
						throw new SocketException(e.getMessage());
					}
				}
			}
			break;
		// Replaces the AtomicBoolean, so a later null check in the handshakes sees a configured
		// value even for false.
		case SO_AFTHYBRID:
			if ((value == null) || !(value instanceof Boolean))
				throw new SocketException("bad parameter for SO_AFTHYBRID");
			boolean hybridMode = ((Boolean) value).booleanValue();
			isAFTHybrid = new AtomicBoolean(hybridMode);
			break;
		// With no break, this case continues into SO_AFTLOGFILE, whose String check skips the
		// Integer value; the level is stored and takes effect at the next log-file setting.
		case SO_AFTLOGLEVEL:
			if ((value != null) && (value instanceof Integer))
				logLevel = (Integer) value;
		case SO_AFTLOGFILE:
			if (value instanceof String) {
				sLogFilePath = (String) value;
				mphPH.setLogging(sLogFilePath, logLevel);
			}
			break;
		// Caller gives milliseconds; the control panel receives nanoseconds, e.g. 20 becomes
		// 20,000,000.
		case SO_AFTACKINTERVAL:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("bad parameter for SO_AFTACKINTERVAL");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTACKINTERVAL " + value.toString());
			mphPH.ctrlPanel.setBulkAckInterval(TimeUnit.MILLISECONDS.toNanos((Integer) value));
			break;
		case SO_AFTACKSIZE:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("bad parameter for SO_AFTACKSIZE");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTACKSIZE " + value.toString());
			mphPH.ctrlPanel.setBulkAckSize((Integer) value);
			break;
		case SO_AFTRETRANSMITTIME:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("bad parameter for SO_AFTRETRANSMITTIME");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTRETRANSMITTIME " + value.toString());
			mphPH.ctrlPanel.setRetransmitInterval(TimeUnit.MILLISECONDS.toNanos((Integer) value));
			break;
		case SO_AFTSENDRATE:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("bad parameter for SO_AFTSENDRATE");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTSENDRATE " + value.toString());
			mphPH.ctrlPanel.setSendRateKBPerSec((Integer) value);
			break;
		case SO_AFTPING:
			if ((value == null) || !(value instanceof Boolean))
				throw new SocketException("bad parameter for SO_AFTPING");
			mphPH.ctrlPanel.setPingActive((Boolean) value);
			break;
		// Caller gives seconds; the control panel receives milliseconds, e.g. 15 becomes 15000.
		case SO_AFTRETRANSMITTIMEOUT:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("bad parameter for SO_AFTRETRANSMITTIMEOUT");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTRETRANSMITTIMEOUT " + value.toString());
			mphPH.ctrlPanel.setRetransmitTimeout(TimeUnit.SECONDS.toMillis(((Integer) value).longValue()));
			break;
		case SO_AFTPACKETSIZE:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("bad parameter for SO_AFTPACKETSIZE");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTPACKETSIZE " + value.toString());
			mphPH.ctrlPanel.setPacketSize((Integer) value);
			break;
		case SO_AFTFIXEDSENDRATE:
			if ((value == null) || !(value instanceof Boolean))
				throw new SocketException("bad parameter for SO_AFTFIXEDSENDRATE");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTFIXEDSENDRATE " + value.toString());
			mphPH.bForceStaticRate = (Boolean) value;
			break;
		case SO_AFTSTATSINTERVAL:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("bad parameter for SO_AFTSTATSINTERVAL");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTSTATSINTERVAL " + value.toString());
			mphPH.ctrlPanel.setStatsInterval((Integer) value);
			break;
		case SO_AFTLOSSTHRESHOLD:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("bad parameter for SO_AFTLOSSTHRESHOLD");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTLOSSTHRESHOLD " + value.toString());
			mphPH.ctrlPanel.setMinimumLossRate((Integer) value);
			break;
		case SO_AFTTOLERATEDLOSS:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("bad parameter for SO_AFTTOLERATEDLOSS");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTTOLERATEDLOSS " + value.toString());
			mphPH.ctrlPanel.setToleratedLossRate((Integer) value);
			break;
		case SO_AFTSENDRATEINCREASE:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("bad parameter for SO_AFTSENDRATEINCREASE");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTSENDRATEINCREASE " + value.toString());
			mphPH.ctrlPanel.setIncreasePercentage((Integer) value);
			break;
		case SO_AFTREMOTETRACEFILE:
			if ((value == null) || !(value instanceof String))
				throw new SocketException("bad parameter for SO_AFTREMOTETRACEFILENAME");
			Trace.println(64, mphPH.getStreamIDString()
					+ "AFTSocket::setOption::SO_AFTREMOTETRACEFILENAME " + value.toString());
			mphPH.ctrlPanel.setRemoteTraceFile((String) value);
			break;
		case SO_AFTREMOTETRACELEVEL:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("bad parameter for SO_AFTREMOTETRACELEVEL");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTREMOTETRACELEVEL " + value.toString());
			mphPH.ctrlPanel.setRemoteTraceLevel((Integer) value);
			break;
		case SO_AFTROOTFORREMOTETRACE:
			if ((value == null) || !(value instanceof String))
				throw new SocketException("bad parameter for SO_AFTREMOTETRACEROOT");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTREMOTETRACEROOT " + value.toString());
			mphPH.ctrlPanel.setRootForRemoteTrace((String) value);
			break;
		// Both UDP buffer sizes are static fields, so setting them on one socket changes the value
		// for every instance; non-positive sizes are rejected.
		case SO_SNDBUF_UDP:
			if ((value == null) || !(value instanceof Integer) || (((Integer) value).intValue() <= 0))
				throw new SocketException("bad parameter for SO_SNDBUF_UDP");
			MPHControlPanel.sendBufferSize = ((Integer) value).intValue();
			break;
		case SO_RCVBUF_UDP:
			if ((value == null) || !(value instanceof Integer) || (((Integer) value).intValue() <= 0))
				throw new SocketException("bad parameter for SO_RCVBUF_UDP");
			MPHControlPanel.receiveBufferSize = ((Integer) value).intValue();
			break;
		case SO_AFTMAXSENDRATE:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("bad parameter for SO_AFTMAXSENDRATE");
			Trace.println(64,
					mphPH.getStreamIDString() + "AFTSocket::setOption::SO_AFTMAXSENDRATE " + value.toString());
			mphPH.ctrlPanel.setMaximumSendRateKBPerSec((Integer) value);
			break;
		case SO_AFT_THRESHOLD_LATENCY_FOR_TCP:
			if ((value == null) || !(value instanceof Integer))
				throw new SocketException("bad parameter for SO_AFT_THRESHOLD_LATENCY_FOR_TCP");
			Trace.println(64, mphPH.getStreamIDString()
					+ "AFTSocket::setOption::SO_AFT_THRESHOLD_LATENCY_FOR_TCP " + value.toString());
			mphPH.ctrlPanel.setThresholdLatencyForTCP((Integer) value);
			break;
		// Unlike getOption, which returns null for unknown IDs, setting one throws.
		default:
			throw new SocketException("unrecognized TCP option: " + optID);
		}
	}

	/**
	 * This impl cannot act as a listening socket; server-side instances are built around already
	 * accepted sockets through the package constructor.
	 */
	@Override
	protected void accept(SocketImpl s) throws IOException {
		System.out.println("AFTSocketImpl::accept() been called.");
		throw new IOException("Not implemented.");
	}

	/**
	 * Delegates to the lazily created AFTInputStream, so calling it also creates that stream.
	 */
	@Override
	protected int available() throws IOException {
		return getInputStream().available();
	}

	/**
	 * Only binds when a TCP socket exists; before create() has run this returns without doing
	 * anything.
	 */
	@Override
	protected void bind(InetAddress host, int port) throws IOException {
		if (cmdSocket != null) {
			if (cmdSocket.isClosed())
				throw new SocketException("Socket is closed");
			if (cmdSocket.isBound())
				throw new SocketException("Already bound");
			InetSocketAddress sockAddress = new InetSocketAddress(host, port);
			cmdSocket.bind(sockAddress);
		}
	}

	/**
	 * bCloseAtOnce true (from close()) waits for the send queue to drain before shutting down;
	 * false (from closeImmediate()) goes straight to shutdown.
	 */
	private void closeInternal(boolean bCloseAtOnce) throws IOException {
		Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.closeImmediate(" + (bCloseAtOnce ? "true" : "false") + ") Entry");
		// The first call sets isClosing, and later calls return here until a new connect clears
		// the flag.
		if (isClosing) {
			Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.close() Exit -   isClosing");
			return;
		}
		isClosing = true;
		Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.close() ShutdownInput()");
		// Marks the input side ended before anything is torn down, so readers of the AFT input
		// stream see end of data.
		shutdownInput();
		if (mphPH != null)
			mphPH.mphEchoHandler.cancel();
		Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.close() cancelled echo handler");
		// Without an active AFT session only the TCP socket needs closing; a socket still in Will
		// also takes this path.
		if (getAFTState() != AFTSocketState.On) {
			if (cmdSocket != null)
				cmdSocket.close();
		} else {
			String streamID = "[ -1 : -1] - ";
			// The drain only happens for close(), and only when the handler still exists.
			if (bCloseAtOnce && mphPH != null) {
				streamID = mphPH.getStreamIDString();
				if (Trace.shouldTrace(64))
					Trace.println(64,
							mphPH.getStreamIDString() + "AFTSocketImpl: close(): closing input stream.");
				if (!mphPH.isSendQueEmpty()) {
					try {
						if (Trace.shouldTrace(64))
							Trace.println(64,
									streamID + "AFTSocketImpl: close(): Waiting for send queue to empty.");
						Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.close() Waiting for send queue to be sent.");
						long start = System.currentTimeMillis();
						// Each pass calls sendQueEmptyLock with 500 (0x01f4); the loop ends when
						// the queue is empty or 45000 ms have elapsed since the start.
						while (!mphPH.isSendQueEmpty() && (System.currentTimeMillis() - start < DISCONNECT_TIMEOUT_MILLI)) {
							mphPH.sendQueEmptyLock(0x01f4);
						}
						// Whatever is still queued after the timeout is discarded rather than
						// sent.
						if (!mphPH.isSendQueEmpty()) {
							if (Trace.shouldTrace(64))
								Trace.println(64,
										streamID + "AFTSocketImpl: close(): Timed-out on waiting for send queue to empty.");
							mphPH.clearSendQueue();
						}
						if (Trace.shouldTrace(64))
							Trace.println(64,
									streamID + "AFTSocketImpl: close(): Send queue empty.");
					} catch (InterruptedException ee) {
						Trace.printException(ee, "AFTSocketImpl: close(): ");
					}
				}
			}
			if (Trace.shouldTrace(64))
				Trace.println(64, streamID + "AFTSocketImpl: close(): Shutdown AFT....");
			Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.close() Shutting down AFT threads");
			// Stops the worker threads, unregisters from the dispatcher and closes the TCP socket;
			// it also sets the state back to Off and nulls mphPH.
			shutdownAFT();
			if (Trace.shouldTrace(64))
				Trace.println(64, streamID + "AFTSocketImpl: close(): AFT mode is off");

			// turn off tracing that the remote side enabled on this server socket
			if (!isClientSocket && tracingEnabledRemotely == true) {
				tracingEnabledRemotely = false;
				System.out.println("Turning tracing off");
				Trace.println(1, streamID + "Turning tracing off");
				// Passing an empty name and level 0 is the same call idAFT makes to disable
				// tracing.
				Trace.getInstance("", 0);
			}
		}
	}

	/**
	 * Close immediately regardless if there is unconsumed data
	 * 
	 * @throws IOException
	 */
	protected synchronized void closeImmediate() throws IOException {
		// Passes false, so queued outgoing data is not waited for.
		closeInternal(false);
	}

	/**
	 * Stops the UDP process
	 */
	protected synchronized void stopUDP() {
		// Does nothing once shutdownAFT has nulled mphPH.
		if (mphPH != null)
			mphPH.stopUDP();
	}

	/**
	 * Closes after waiting for the send queue to drain
	 * 
	 * @throws IOException
	 */
	@Override
	protected synchronized void close() throws IOException {
		// Passes true: waits up to DISCONNECT_TIMEOUT_MILLI for queued data, then shuts down.
		closeInternal(true);
	}

	/**
	 * Resolves the host name, connects without a timeout and, on any failure, closes this impl
	 * before rethrowing the resolution or connect exception; with no TCP socket it does nothing.
	 */
	@Override
	protected void connect(String host, int port) throws UnknownHostException, IOException {
		IOException ex = null;

		if (cmdSocket != null) {
			try {
				InetAddress toAddress = InetAddress.getByName(host);
				try {
					connectToAddress(toAddress, port, 0);
					return;
				} catch (IOException e) {
					ex = e;
				}
			} catch (UnknownHostException e) {
				ex = e;
			}

			// everything failed
			close();
			throw ex;
		}

	}

	/**
	 * Connects without a timeout; a failure closes this impl and rethrows; with no TCP socket it
	 * does nothing.
	 */
	@Override
	protected void connect(InetAddress address, int port) throws IOException {
		IOException ex = null;
		if (cmdSocket != null) {
			try {
				connectToAddress(address, port, 0);
			} catch (IOException e) {
				ex = e;
				close();
				throw ex;
			}
		}

	}

	/**
	 * Only resolved InetSocketAddress values are accepted; the timeout is passed through to
	 * Socket.connect, where 0 means wait indefinitely.
	 */
	@Override
	protected void connect(SocketAddress address, int timeout) throws IOException {
		if (address == null || !(address instanceof InetSocketAddress))
			throw new IllegalArgumentException("unsupported address type");
		InetSocketAddress addr = (InetSocketAddress) address;
		// An unresolved address throws before any connect attempt, so close() is not called on
		// this path.
		if (addr.isUnresolved())
			throw new UnknownHostException(addr.getHostName());
		try {
			connectToAddress(addr.getAddress(), addr.getPort(), timeout);
		} catch (IOException e) {
			close();
			throw e;
		}
	}

	/**
	 * The stream/datagram flag is ignored; a plain TCP Socket is always created, and only if none
	 * exists yet.
	 */
	@Override
	protected void create(boolean arg0) throws IOException {
		if (cmdSocket == null)
			cmdSocket = new Socket();

	}

	/**
	 * The same AFTInputStream instance is returned on every call; the handshake reads its lines
	 * through it as well.
	 */
	@Override
	protected InputStream getInputStream() throws IOException {
		if (aftIn == null)
			aftIn = new AFTInputStream(this);
		return aftIn;
	}

	/**
	 * Sets shutdownPending, then, in the On state, marks end of input on the AFT input stream.
	 */
	@Override
	protected void shutdownInput() throws IOException {
		shutdownPending = true;
		// The isEOF check keeps repeated calls from appending another buffer; outside the On state
		// only shutdownPending changes.
		if (aftIn != null && getAFTState() == AFTSocketState.On && !aftIn.isEOF()) {
			aftIn.setEOF(true);
			ByteBuffer bb = ByteBuffer.allocate(1);
			aftIn.addLast(bb);
		}
	}

	/**
	 * The same AFTOutputStream instance is returned on every call.
	 */
	@Override
	protected OutputStream getOutputStream() throws IOException {
		if (aftOut == null)
			aftOut = new AFTOutputStream(this);
		return aftOut;
	}

	/**
	 * Only writes a trace line; the output side is not shut down.
	 */
	@Override
	protected void shutdownOutput() throws IOException {
		if (mphPH != null)
			Trace.println(64, mphPH.getStreamIDString() + "Method not implemented!");
	}

	/**
	 * Listening is not supported by this impl.
	 */
	@Override
	protected void listen(int arg0) throws IOException {
		System.out.println("AFTSocketImpl::listen() been called.");
		throw new IOException("Not implemented.");
	}

	/**
	 * Urgent data goes over the TCP command socket only.
	 */
	@Override
	protected void sendUrgentData(int data) throws IOException {
		if (cmdSocket != null)
			cmdSocket.sendUrgentData(data);
	}

	private void connectToAddress(InetAddress address, int port, int timeout) throws IOException {
		if (address.isAnyLocalAddress()) {
			doConnect(InetAddress.getLocalHost(), port, timeout);
		} else {
			doConnect(address, port, timeout);
		}
	}

	/**
	 * Synchronized so the connect, the copy of addresses into the inherited fields and a pending
	 * negotiation run as one step.
	 */
	private synchronized void doConnect(InetAddress address, int port, int timeout) throws IOException {
		if (cmdSocket != null) {
			InetSocketAddress remoteSocketAddress = new InetSocketAddress(address, port);
			// A timeout of 0 means no connect timeout for Socket.connect.
			cmdSocket.connect(remoteSocketAddress, timeout);
			this.port = cmdSocket.getPort();
			this.address = cmdSocket.getInetAddress();
			this.localport = cmdSocket.getLocalPort();
			Trace.println(1,
					mphPH.getStreamIDString() + "*** MPH connect() : Connected to address : " + this.address.toString()
							+ ",  on port : " + Integer.toString(this.localport));
			// Completes a request made by setOption(SO_AFTMODE, true) before the connection
			// existed; an IOException from the handshake propagates to connect, which closes and
			// rethrows.
			if (aftState == AFTSocketState.Will) {
				AFT();
			}
			// Re-arms closeInternal, which otherwise returns at once after a previous close.
			isClosing = false;
		}
	}

	/**
	 * Parses a UDPInfo line split on '?': part 0 carries the UDP port, part 1 the peer's receive
	 * stream id, and an optional part 2 is only logged.
	 */
	private void processInfoUDP(String sInput) throws IOException {
		// "MPH-0.99[UDPInfo]@IP:40123?7" splits into "MPH-0.99[UDPInfo]@IP:40123" and "7", giving
		// UDP port 40123 and send stream id 7.
		String pieces[] = sInput.split("\\?");
		for (int i = 0; i < pieces.length; i++) {
			if (i == 0) // address, ie UDP port
			{
				// Without an '@' the port is ignored and udpInetAddress keeps its previous value.
				if (pieces[i].indexOf('@') >= 0) {
					int udpPort = Integer
							.parseInt(pieces[i].substring(pieces[i].lastIndexOf(':') + 1).trim());
					// Only the port comes from the message; the host is the TCP peer's address, so
					// the UDP peer is always the same host as the command channel.
					udpInetAddress = new InetSocketAddress(cmdSocket.getInetAddress().getHostAddress(), udpPort);
					Trace.println(1,
							mphPH.getStreamIDString() + "*** MPH Remote UDP Address : " + udpInetAddress.toString());
					System.out.println("*** MPH Remote UDP Address : " + udpInetAddress.toString());
				}

			} else if (i == 1) // stream id
			{
				// The peer's receive id becomes this side's send id, pairing the two streams.
				int remoteStreamID = Integer.parseInt(pieces[i].trim());
				mphPH.setStreamIDSend(remoteStreamID);
			} else if (i == 2) // remote view of the local IP address
			{
				Trace.println(1,
						mphPH.getStreamIDString() + "*** MPH Remote view of local IP Address : " + pieces[i]);
				System.out.println("*** MPH Remote view of local IP Address : " + pieces[i]);
			}
		}
	}

	/*
	 * Called by both client and server. Registers the packet handler with the
	 * dispatcher and builds the UDPInfo reply carrying the local port and the
	 * receive stream id.
	 */
	private String processReqUDP() throws IOException {

		// Registration happens during the handshake, before bootAFT creates and starts the
		// dispatcher.
		if (isClientSocket) {
			m_mphDispatcher.register(mphPH);
		} else {
			MPHDispatcher.getInstance().register(mphPH);
		}

		// The advertised UDP port is the TCP local port, e.g. 52000 with receive stream 3 gives
		// "MPH-0.99[UDPInfo]@IP:52000?3"; bootAFT binds the UDP side to this same iPort.
		iPort = cmdSocket.getLocalPort();
		String strReplyUDP = String.format("%s[%s]@IP:%d?%d", strMsgHeader, "UDPInfo", iPort,
				mphPH.getStreamIDReceive());
		return strReplyUDP;
	}

	/**
	 * Starts the TCP service thread, the protocol thread and the packet sender in that order, then
	 * creates and starts the dispatcher bound to the local TCP address at iPort and aimed at the
	 * peer's UDP address.
	 */
	private void bootAFT() throws IOException {

		mphSRd.start();
		// Spins with Thread.yield until each thread reports alive, so the next one starts only
		// after the previous is running.
		while (mphSRd.isAlive() == false) {
			Thread.yield();
		}
		Trace.println(1,
				mphPH.getStreamIDString() + "*** MPH Start Storm: TCP Thread Started OK.");
		mphPH.start();
		while (mphPH.isAlive() == false) {
			Thread.yield();
		}
		Trace.println(1,
				mphPH.getStreamIDString() + "*** MPH Start Storm: Protocol Thread Started OK.");
		mphPH.mphPacketSender.start();
		while (mphPH.mphPacketSender.isAlive() == false) {
			Thread.yield();
		}
		Trace.println(1,
				mphPH.getStreamIDString() + "*** MPH Start Storm: Send Thread Started OK.");

		// Client sockets use their own dispatcher; server sockets configure and start the shared
		// singleton, passing the stored traffic class, which is still -1 when never set.
		if (isClientSocket) {
			m_mphDispatcher.create(new InetSocketAddress(cmdSocket.getLocalAddress(), iPort), udpInetAddress, udpTrafficClass,
					AFTSocketImpl.this);
			m_mphDispatcher.start();
		} else {
			MPHDispatcher.getInstance().create(new InetSocketAddress(cmdSocket.getLocalAddress(), iPort), udpInetAddress,
					udpTrafficClass, AFTSocketImpl.this);
			MPHDispatcher.getInstance().start();
		}

	}

	/**
	 * Acts in the On state, or in Will once the UDP information has been exchanged (a handshake
	 * that fails later), with the handler, TCP thread and sender all present; otherwise it only
	 * logs. The shutdown order is: echo handler, then the sender (its task goes to
	 * the front of the queue), then TCP input, then the protocol thread (its task goes to the
	 * back, after queued work), then dispatcher unregistration, and finally the command socket.
	 */
	private void shutdownAFT() throws IOException {
		Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.shutdownAFT() Entry");
		Integer status = null;
		// Parsed as On, or Will with a known UDP peer, combined with the other checks; since mphPH
		// is nulled at the end, a second call only logs.
		if ((aftState == AFTSocketState.On || aftState == AFTSocketState.Will && udpInetAddress != null) && mphPH != null
				&& mphSRd != null && mphPH.mphPacketSender != null) {
			// kill threads
			// kill sender properly
			String streamID = mphPH.getStreamIDString();
			mphPH.mphEchoHandler.cancel();
			Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.shutdownAFT() Setting PacketSender shutdwonThread");
			mphPH.mphPacketSender.shutdownThread = true;
			Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.shutdownAFT() Adding shutdown task to PacketSender queue");
			// The sender's shutdown task is placed at the front of its queue, so pending packets
			// are not sent first.
			mphPH.addPacketSendTaskQueFirst(new MPHTask(MPHTask.MPHTaskType.Shutdown, null));

			if (Trace.shouldTrace(64))
				Trace.println(64, streamID
						+ "AFTSocketImpl: ShutdownAFT added shutdown task to packet sender thread, waiting for thread to terminate");
			try {
				// Waits at most 2000 ms for a termination status; on timeout it only logs and
				// carries on with the rest of the shutdown.
				if (null == (status = mphPH.threadTerminateNotifier.poll(2000, TimeUnit.MILLISECONDS))) {
					if (Trace.shouldTrace(1))
						Trace.println(1, streamID
								+ "AFTSocketImpl: ShutdownAFT packet sender thread failed to respond to terminate request.");
				} else {
					if (Trace.shouldTrace(64))
						Trace.println(64, streamID
								+ "AFTSocketImpl: ShutdownAFT packet sender thread terminated [" + status.toString() + "]");
				}
				Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.shutdownAFT() took an item off the threadterminate notifier");
			} catch (InterruptedException ie) {
				Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.shutdownAFT() Catch exception waiting on packet sender thread termination: "
						+ ie.getMessage());
				if (Trace.shouldTrace(64))
					Trace.println(64,
							streamID + "AFTSocketImpl: ShutdownAFT packet sender thread Catch exception waiting on packet sender thread termination: "
									+ ie.getMessage());
			}

			if (cmdSocket != null) {
				if (Trace.shouldTrace(64))
					Trace.println(64, streamID + "AFTSocketImpl: ShutdownAFT closing cmdSocket input");
				Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.shutdownAFT() ShutdownInput for cmd socket");
				cmdSocket.shutdownInput();
				if (Trace.shouldTrace(64))
					Trace.println(64, streamID + "AFTSocketImpl: ShutdownAFT cmdSocket closed");
			}

			Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.shutdownAFT() Setting Protocol Thread shutdownThread");
			// The protocol thread is stopped only after the TCP input has been shut down.
			mphPH.shutdownThread = true;
			Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.shutdownAFT() Adding shutdown task to Protocol Thread queue");
			// Queued at the back, so tasks already waiting for the protocol thread run before the
			// shutdown task.
			mphPH.addTaskQueLast(new MPHTask(MPHTask.MPHTaskType.Shutdown, null));

			if (Trace.shouldTrace(64))
				Trace.println(64, streamID
						+ "AFTSocketImpl: ShutdownAFT added shutdown task to protocol thread, waiting for thread to terminate");
			try {
				// The same 2000 ms bound as for the sender; an interrupt here is swallowed and
				// shutdown continues.
				if (null == (status = mphPH.threadTerminateNotifier.poll(2000, TimeUnit.MILLISECONDS))) {
					if (Trace.shouldTrace(1))
						Trace.println(1,
								streamID + "AFTSocketImpl: ShutdownAFT MPH thread failed to respond to terminate request.");
				} else {
					if (Trace.shouldTrace(64))
						Trace.println(64,
								streamID + "AFTSocketImpl: ShutdownAFT protocol thread terminated [" + status.toString() + "]");
				}
				Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.shutdownAFT() took an item off the threadterminate notifier");
			} catch (InterruptedException ie) {
			}

			// Both sides unregister this handler; only the client also stops its dispatcher, since
			// the server's singleton serves other sockets.
			if (isClientSocket) {
				m_mphDispatcher.unRegister(mphPH);
				Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.shutdownAFT() Unregistered from dispatcher");
			} else {
				MPHDispatcher.getInstance().unRegister(mphPH);
			}

			if (isClientSocket) {
				if (Trace.shouldTrace(64))
					Trace.println(64,
							streamID + "AFTSocketImpl: ShutdownAFT closing dispatcher");
				Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.shutdownAFT() callind dispatcher stop()");
				m_mphDispatcher.stop();
				if (Trace.shouldTrace(64))
					Trace.println(64, streamID + "AFTSocketImpl: ShutdownAFT dispatcher closed");
			}

			if ((cmdSocket != null)) {
				if (Trace.shouldTrace(64))
					Trace.println(64,
							streamID + "AFTSocketImpl: ShutdownAFT  closing command socket");
				Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.shutdownAFT() closing cmdSocket");
				cmdSocket.close();
				if (Trace.shouldTrace(64))
					Trace.println(64, streamID + "AFTSocketImpl: ShutdownAFT  command closed");
			}
			// Drops the sender and the handler and returns to Off, which also makes the guard
			// above fail for any later call.
			mphPH.mphPacketSender = null;
			mphPH.clearSendQueue();
			mphPH = null;
			this.aftState = AFTSocketState.Off;

			MPHPacket.purge();
		}
		Manager.doSysOut("@@@ --- MULTIFILE ---  socketImpl.shutdownAFT() Exit");
	}

	/**
	 * Sends this side's identifier line and waits up to ID_TIMEOUT for the peer's; client and
	 * server both run it, so each side sends before reading.
	 */
	private boolean idAFT() {
		boolean ok = false;
		int oldTimeout = 0;

		try {
			Trace.println(1,
					mphPH.getStreamIDString() + "Conected to: " + cmdSocket.getInetAddress().getHostAddress()
							+ " using local address: " + cmdSocket.getLocalAddress().getHostAddress());
			// The base identifier is "MPH-0.99[willdoMPH]"; with a remote trace file configured it
			// becomes e.g. "MPH-0.99[willdoMPH]!t.log#64" to request tracing on the peer.
			String set = String.format("%s[willdoMPH]", strMsgHeader);
			String strC = "";
			if (mphPH.ctrlPanel.getRemoteTraceFile() != null) {
				strC = set + "!" + mphPH.ctrlPanel.getRemoteTraceFile();
				strC = strC + "#" + Integer.toString(mphPH.ctrlPanel.getRemoteTraceLevel());
				System.out.println("***** Sending RemoteTracingCommand  *****" + strC);
				set = strC;
			}

			set += "\n";
			cmdSocket.getOutputStream().write(set.getBytes());
			Trace.println(4096, mphPH.getStreamIDString() + "Send : " + set);

			// The previous timeout is saved so the finally block can restore it after the
			// identifier read.
			oldTimeout = (Integer) this.getOption(SocketOptions.SO_TIMEOUT);
			this.setOption(SocketOptions.SO_TIMEOUT, ID_TIMEOUT);

			// Any line starting with the header counts as a valid identifier; the text after the
			// header is checked only for a trace request.
			String recv = readNegotiationLine();
			if (recv != null && recv.startsWith(strMsgHeader)) {
				String strR = recv;
				Trace.println(4096, mphPH.getStreamIDString() + "Recv : " + recv);
				Trace.println(4096, mphPH.getStreamIDString() + "Received MPH ID!");

				// Remote Tracing
				if (strR.lastIndexOf('!') > 0) {
					// The file name lies between the last '!' and the last '#', the level after
					// the last '#': "...!t.log#64" gives "t.log" and 64.
					String sFName = strR.substring(strR.lastIndexOf('!') + 1, strR.lastIndexOf('#')).trim();
					int iTraceLevel = Integer.valueOf(strR.substring(strR.lastIndexOf('#') + 1).trim());
					System.out.println(mphPH.getStreamIDString() + "***** Received remote tracefile: " + sFName);
					System.out.println(mphPH.getStreamIDString() + "***** Received remote tracelevel: " + iTraceLevel);
					Trace.println(1, mphPH.getStreamIDString() + "*****  Received remote tracefile: " + sFName);
					Trace.println(1, mphPH.getStreamIDString() + "*****  Received remote tracelevel: " + iTraceLevel);

					// Tracing is enabled only for a positive level, a non-empty name and a path
					// that stays inside the configured trace root; otherwise tracing is set to an
					// empty name and level 0.
					if (iTraceLevel > 0 && (!sFName.isEmpty()) && isInsideRemoteTraceRoot(sFName))
					{
						System.out.println(mphPH.getStreamIDString() + "***** Tracing Remotely Enabled");
						Trace.println(1, mphPH.getStreamIDString() + "***** Tracing Remotely Enabled   ***** ");
						// With a root configured, the accepted name is resolved under it, matching
						// the check in isInsideRemoteTraceRoot.
						if (!mphPH.ctrlPanel.getRootForRemoteTrace().isEmpty()) {
							sFName = new File(mphPH.ctrlPanel.getRootForRemoteTrace(), sFName).getPath();
						}
						tracingEnabledRemotely = true;
					} else {
						System.out.println(mphPH.getStreamIDString() + "***** Tracing Remotely Disabled");
						Trace.println(1, mphPH.getStreamIDString() + "***** Tracing Remotely Disabled  ***** ");
						iTraceLevel = 0;
						sFName = "";
					}
					// Applied whether enabled or not, so a rejected request actively turns tracing
					// off.
					Trace.getInstance(sFName, iTraceLevel);
				}
				ok = true;
			}
		} catch (SocketTimeoutException ste) {
			Trace.printException(ste, mphPH.getStreamIDString() + "Read MPH identification time out");
			ok = false;
		} catch (IOException e) {
			Trace.printException(e, "idAFT(): ");
			ok = false;
		} finally {
			try {
				// Runs even after a timeout, so the socket's original read timeout is always put
				// back.
				this.setOption(SocketOptions.SO_TIMEOUT, oldTimeout);
			} catch (SocketException e) {
				Trace.printException(e, "idAFT(): ");
			}
		}
		return ok;
	}

	/*
	 * Checks that a trace file name received from the remote side resolves to a
	 * location inside the root for remote traces (the working directory when no
	 * root is configured).
	 */
	private boolean isInsideRemoteTraceRoot(String sFName) {
		String root = mphPH.ctrlPanel.getRootForRemoteTrace();
		try {
			File base;
			File target;
			// With no root, a relative name resolves against the working directory, and an
			// absolute name is taken as is and must still lie under it.
			if (root == null || root.isEmpty()) {
				base = new File(".").getCanonicalFile();
				target = new File(sFName).getCanonicalFile();
			} else {
				base = new File(root).getCanonicalFile();
				target = new File(base, sFName).getCanonicalFile();
			}
			// Canonical paths remove ".." and links before comparing: with root /var/traces,
			// "a/t.log" passes, "../x" resolves outside and fails, and the root itself is
			// rejected.
			return !target.equals(base) && target.toPath().startsWith(base.toPath());
		} catch (IOException e) {
			Trace.printException(e, "isInsideRemoteTraceRoot(): ");
			return false;
		}
	}

	/*
	 * Reader helper for the handShake messages. Takes lines as input and assumes
	 * them all to be NL terminated. Does not return the newline
	 */
	private String readNegotiationLine() throws IOException {
		// Reads one byte at a time and casts each to char, so bytes map directly to characters
		// without charset decoding.
		final int NL = '\n';
		String handShake = null;
		int bytesRead = -1;
		int maxBytes = 256;
		// Reads through this impl's AFTInputStream, not directly from the TCP socket's stream.
		InputStream is = getInputStream();
		if (is == null) {
			throw new IOException("Input stream unavailable.");
		}
		StringBuffer sb = new StringBuffer("");
		bytesRead = is.read();
		// Up to 256 characters are accepted before the newline; a 257th non-newline byte ends the
		// loop and throws. End of stream (-1) does not stop the loop on its own.
		while ((bytesRead != NL) && (maxBytes-- > 0)) {
			sb.append((char) bytesRead);
			bytesRead = is.read();
		}
		if (bytesRead == NL) {
			handShake = new String(sb);
		} else {
			throw new IOException("Invalid Storm handshake string");
		}
		return handShake;
	}

	/*
	 * Server side handShake process. Each line must be NL terminated and
	 * prepended with the string "MPH-0.99". Returns true once Storm has been
	 * booted.
	 */
	private boolean AFTServerHandShake() throws IOException {
		// Answers one client message per iteration until bootMPH arrives; an unknown message
		// throws, and AFT() then shuts down and rethrows.
		String recv;
		boolean bBooted = false;

		while (true) {
			recv = readNegotiationLine();
			if (recv == null)
				break;
			Trace.println(1, mphPH.getStreamIDString() + "*** MPH Server: Received = " + recv);
			System.out.println("Server Recv: " + recv);
			String send = null;
			// The fields follow a space and are comma separated in this order: maximum rate, send
			// rate, fixed-rate flag (0 = fixed), hybrid flag (0 = hybrid) and the client's latency
			// threshold for TCP, which this side's hybrid detection then uses. A parse failure leaves
			// the remaining settings unchanged, and "STORMInfo ok" is still sent.
			if (recv.startsWith(strMsgHeader + "[SET STORMInfo]")) {
				try {
					send = null;
					int iMaxRate = 0;
					int iSR = 0;
					recv = recv.replace("\n", "");
					// For "MPH-0.99[SET STORMInfo] 10000,5000,1,0,8000" this leaves
					// "10000,5000,1,0,8000": maximum 10000, rate 5000, flag 1 (not fixed), hybrid
					// 0 (on) and threshold 8000.
					recv = recv.substring(recv.indexOf(']') + 1).trim();
					String sStore = recv.substring(0, recv.indexOf(','));
					recv = recv.substring(recv.indexOf(',') + 1);
					iMaxRate = Integer.parseInt(sStore);
					mphPH.ctrlPanel.setMaximumSendRateKBPerSec(iMaxRate);
					sStore = recv.substring(0, recv.indexOf(','));
					recv = recv.substring(recv.indexOf(',') + 1);
					iSR = Integer.parseInt(sStore);
					mphPH.ctrlPanel.setSendRateKBPerSec(iSR);
					sStore = recv.substring(0, recv.indexOf(','));
					recv = recv.substring(recv.indexOf(',') + 1);
					iSR = Integer.parseInt(sStore);
					// The flag is inverted on the wire: 0 means a fixed send rate, any other
					// number means adaptive.
					mphPH.bForceStaticRate = (iSR == 0 ? true : false);
					String[] sLast = recv.split(",");
					iSR = Integer.parseInt(sLast[0].trim());
					boolean bIsHybrid = (iSR == 0 ? true : false);
					// A hybrid flag of 0 turns hybrid on; any other value leaves an existing
					// setting unchanged rather than turning it off.
					if (bIsHybrid) {
						if (isAFTHybrid == null)
							isAFTHybrid = new AtomicBoolean(true);
						else
							isAFTHybrid.set(true);
					}
					// The threshold is optional, so a message with four fields is still accepted.
					if (sLast.length > 1)
						mphPH.ctrlPanel.setThresholdLatencyForTCP(Integer.parseInt(sLast[1].trim()));
				} catch (NumberFormatException nfe) {
					// ignore on fail to parse
				}
				send = String.format("%s[%s ok]\n", strMsgHeader, "STORMInfo");
			} else if (recv.startsWith(strMsgHeader + "[REQ UDPInfo]")) {
				// Registers with the shared dispatcher and replies with this side's UDP port and
				// receive stream id.
				send = processReqUDP();
				send += "\n";
			} else if (recv.startsWith(strMsgHeader + "[UDPInfo]")) {
				// Records the client's UDP endpoint and send stream id, then acknowledges.
				processInfoUDP(recv);
				send = String.format("%s[UDPInfo ok]\n", strMsgHeader);
			} else if (recv.startsWith(strMsgHeader + "[MPHVersion]")) {
				// The reply carries whatever version negotiateVersion returns for the client's
				// number.
				int iServer = Integer.parseInt(recv.substring(recv.lastIndexOf(']') + 1).trim());
				int iServerResp = mphPH.negotiateVersion(iServer);
				send = String.format("%s[MPHVersion] %d\n", strMsgHeader, iServerResp);
			} else if (recv.startsWith(strMsgHeader + "[bootMPH]")) {
				send = String.format("%s[bootMPH ok]\n", strMsgHeader);
				Trace.println(1,
						mphPH.getStreamIDString() + "*** MPH Server: Send reply = " + send);
				System.out.println("Server Send: " + send);
				// Written here because the break below skips the shared write at the end of the
				// loop, and the client boots only after receiving this reply.
				cmdSocket.getOutputStream().write(send.getBytes());
				Trace.println(1,
						mphPH.getStreamIDString() + "*** MPH Server: Starting Storm. ");
				bootAFT();
				bBooted = true;

				// probe only when hybrid mode has not been configured
				if (this.isAFTHybrid == null)
					mphPH.mphEchoHandler.stormProbe();

				// After the probe decision, an unconfigured flag defaults to hybrid, so
				// isAFTHybrid is never null after a successful boot.
				if (this.isAFTHybrid == null)
					this.isAFTHybrid = new AtomicBoolean(true);
				Trace.println(1,
						mphPH.getStreamIDString() + "MPH ON!(" + (isAFTHybrid.get() ? "Hybrid)" : "PerfectStorm)"));
				System.out.println("MPH ON!(" + (isAFTHybrid.get() ? "Hybrid)" : "PerfectStorm)"));
				break;
			} else {
				// Any message not listed above aborts the negotiation.
				Trace.println(1, mphPH.getStreamIDString() + "*** MPH Server: Unknown handshake message.");
				System.out.println("Unknown AFT handshake message");
				throw new IOException("AFT handshake failed!");
			}
			// Every reply except bootMPH ok is written here, after the message branches.
			Trace.println(1, mphPH.getStreamIDString() + "*** MPH Server: Send reply = " + send);
			cmdSocket.getOutputStream().write(send.getBytes());
			System.out.println("Server Send: " + send);
		}
		return bBooted;
	}

	/*
	 * Client side handShake process. 1.) sends \n terminated string. 2.) Each
	 * string must be prepended by MPH-0.99
	 */
	private boolean AFTClientHandShake() throws IOException {
		String send;
		String recv;
		boolean bBooted = false;

		// The client starts with version 2; the exchange then runs MPHVersion, SET STORMInfo, REQ
		// UDPInfo, the server's UDPInfo answered by the client's own UDPInfo, and bootMPH, each
		// step triggered by the server's previous reply.
		int iClient = 2;
		send = String.format("%s[MPHVersion] %d\n", strMsgHeader, iClient);
		cmdSocket.getOutputStream().write(send.getBytes());
		System.out.println("Client Send: " + send);
		while (true) {
			recv = readNegotiationLine();
			if (recv == null)
				break;
			Trace.println(1, mphPH.getStreamIDString() + "*** MPH Client: Received = " + recv);
			System.out.println("Client Recv: " + recv);
			send = null;
			if (recv.startsWith(strMsgHeader + "[MPHVersion]")) {
				int iServer = Integer.parseInt(recv.substring(recv.lastIndexOf(']') + 1).trim());
				// The negotiated result is not sent back; the server already answered with its
				// chosen version.
				mphPH.negotiateVersion(iServer);

				// send the rate settings and the hybrid flag (0 = hybrid) to the server
				boolean bIsHybrid = false;
				if (this.isAFTHybrid != null)
					bIsHybrid = this.isAFTHybrid.get();

				// Fields are maximum rate, send rate, fixed flag (0 = fixed), hybrid flag (0 =
				// hybrid) and latency threshold, the order the server parses them in.
				send = String.format("%s[%s] %d,%d,%d,%d,%d\n", strMsgHeader, "SET STORMInfo",
						mphPH.ctrlPanel.getMaximumSendRateKBPerSec(), mphPH.ctrlPanel.getSendRateKBPerSec(),
						(mphPH.bForceStaticRate ? 0 : 1), (bIsHybrid ? 0 : 1), mphPH.ctrlPanel.getThresholdLatencyForTCP());
			} else if (recv.startsWith(strMsgHeader + "[STORMInfo ok]")) {
				// The server has accepted the rate settings; ask for its UDP endpoint next.
				send = String.format("%s[%s]\n", strMsgHeader, "REQ UDPInfo");
			} else if (recv.startsWith(strMsgHeader + "[UDPInfo]")) {
				// The client records the server's UDP endpoint first and then sends its own port
				// and receive id back as its reply.
				processInfoUDP(recv);
				send = processReqUDP();
				send += "\n";
			} else if (recv.startsWith(strMsgHeader + "[UDPInfo ok]")) {
				// Both UDP endpoints are known to both sides; ask the server to boot.
				send = String.format("%s[%s]\n", strMsgHeader, "bootMPH");
			} else if (recv.startsWith(strMsgHeader + "[bootMPH ok]")) {
				Trace.println(1,
						mphPH.getStreamIDString() + "*** MPH Client: Starting Storm. ");
				try {
					// The client boots only after the server confirmed it booted.
					bootAFT();
					// The client probes when hybrid is unset or false, while the server probes
					// only when it is unset.
					if (this.isAFTHybrid == null || this.isAFTHybrid.get() == false)
						mphPH.mphEchoHandler.stormProbe();
					if (this.isAFTHybrid == null)
						this.isAFTHybrid = new AtomicBoolean(true);
					Trace.println(1,
							mphPH.getStreamIDString() + "MPH ON!(" + (isAFTHybrid.get() ? "Hybrid)" : "PerfectStorm)"));
					System.out.println("MPH ON!(" + (isAFTHybrid.get() ? "Hybrid)" : "PerfectStorm)"));
				} catch (Exception e) {
					// Any failure while booting forces hybrid mode and the handshake still counts
					// as booted.
					Trace.printf(1, "UDP failed, exception = '%s'\n", e.getMessage());
					isAFTHybrid = new AtomicBoolean(true);
					Trace.println(1, mphPH.getStreamIDString() + "MPH ON!(Hybrid), because UDP failed");
					System.out.println("MPH ON!(Hybrid), because UDP failed");
				}
				bBooted = true;
				break;
			} else {
				Trace.println(1, mphPH.getStreamIDString() + "*** MPH Client: Unknown handshake message");
				System.out.println("Unknown AFT handshake message");
				throw new IOException("AFT handshake failed!");
			}

			Trace.println(1, mphPH.getStreamIDString() + "*** MPH Client: Send reply= " + send);
			// Shared write for every reply built above; the bootMPH ok branch breaks out before
			// reaching it.
			cmdSocket.getOutputStream().write(send.getBytes());
			System.out.println("Client Send: " + send);
		}
		return bBooted;
	}

	/**
	 * Runs the whole negotiation under oNegotiationsLock: the identifier exchange, then the client
	 * or server handshake, then the switch to On.
	 */
	private void AFT() throws IOException {
		Trace.println(1, mphPH.getStreamIDString() + "AFT() starting negotiations");
		synchronized (oNegotiationsLock) {
			boolean success = true;
			// The streams exist before any handshake line is read, since readNegotiationLine reads
			// through the input stream.
			if (aftIn == null)
				aftIn = new AFTInputStream(this);
			if (aftOut == null)
				aftOut = new AFTOutputStream(this);

			try {
				// read the identifier
				if (idAFT()) {
					// AFT handshake between server and client
					if (isClientSocket) {
						// The handshake side depends only on which constructor built the instance.
						Trace.println(1, mphPH.getStreamIDString() + "*** MPH Performing client handshake");
						success = AFTClientHandShake();
						Trace.println(1, mphPH.getStreamIDString() + "*** MPH completed client handshake.  State = " + aftState.toString());
					} else {
						Trace.println(1, mphPH.getStreamIDString() + "*** MPH Performing server handshake");
						success = AFTServerHandShake();
						Trace.println(1, mphPH.getStreamIDString() + "*** MPH completed server handshake.  State = " + aftState.toString());
					}
				} else {
					// A missing or wrong identifier within ID_TIMEOUT aborts with a message giving
					// the timeout in seconds.
					throw new IOException("Can't read STORM Identifier in "
							+ Long.toString(TimeUnit.MILLISECONDS.toSeconds(ID_TIMEOUT)) + " seconds.");
				}
			} catch (IOException e) {
				Trace.printException(e, "AFT(): ");
				// Tears down whatever threads or registrations the failed handshake started, then
				// passes the original exception to the caller.
				shutdownAFT();
				throw e;
			}

			if (success) {
				Trace.println(1, mphPH.getStreamIDString() + "*** MPH Start Storm: Turning state ON.");
				// On is set only after a completed handshake; from here closeInternal takes the
				// drain and shutdown path.
				aftState = AFTSocketState.On;
				// isAFTHybrid is non-null here because both handshakes default it to true on boot;
				// pinging starts only when ping is enabled and hybrid mode is off.
				if (mphPH.ctrlPanel.isPingActive() && !isAFTHybrid.get())
					mphPH.mphEchoHandler.stormPing(0, mphPH.ctrlPanel.getPingInterval());
			}
		}
	}

}
