/*
 * Provides reliable, rate-paced delivery of data packets over UDP datagrams, with
 * acknowledgements, loss reports and statistics exchanged as messages on the socket's command
 * stream. The handler thread (run) takes tasks from protocolTaskQue. It moves arriving packets
 * from receiveQue into stageQue, which is ordered by sequence ID, delivers contiguous runs to the
 * socket's input stream, and writes ACK/NACK and STAT messages when ctrlPanel timers fall due. The
 * inner sender thread takes tasks from senderTaskQue and calls processPacketSend, which paces
 * sends from sendQue, resends NACKed or overdue packets and prunes acknowledged ones. Writers
 * blocked on queue room or drain wait on lockSendQueueCapacity and lockSendQueueEmpty, and
 * wherever both monitors are held, capacity is taken first.
 */
package com.weldero.mft.aftsocket;

import com.weldero.mft.aftsocket.MPHTask.MPHTaskType;
import com.weldero.mft.sshclient.Manager;
import com.weldero.mft.sshclient.Trace;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The thread's own run loop is the protocol side. Its MPHPacketSender inner thread shares the
 * queues, range lists and counters declared below.
 */
public class MPHPacketHandler extends Thread {
	
	/**
	 * Upper bound returned by negotiateVersion. Any negotiated version above 1 puts a leading long
	 * timestamp in ACK and STAT message bodies, both when they are built and when they are parsed.
	 */
	public static final int STORM_VERSION = 2;
	
	/**
	 * Values of the first int in a Control message body. RTT is only traced, ACKINT sets the bulk
	 * ACK interval, and STATSACTIVE pauses or resumes stats reporting.
	 */
	public static final int ControlType_RTT = 0;
	public static final int ControlType_ACKINT = 1;
	public static final int ControlType_STATSACTIVE = 2;
	
	/**
	 * Set by a STATSACTIVE control whose value is 0. Cleared as soon as processPacketReceived
	 * runs. While it is true the run loop schedules no STAT messages.
	 */
	private boolean 	bStatsPaused = false;	 
	/**
	 * Stays 0 until negotiateVersion runs, so ACK and STAT bodies carry no timestamp before then.
	 */
	private int			stormVersion = 0;
	public MPHEchoHandler mphEchoHandler = null;
	/**
	 * Loop flag for the protocol thread, set when a Shutdown task is handled. sendStats also
	 * returns early once it is set.
	 */
	public boolean		shutdownThread 		= false;
	AFTSocketImpl 		socketImpl  		= null;
	/**
	 * Outgoing packets in the order they were added, with index 0 as the head. A packet stays here
	 * across retransmissions until prune removes it after an ACK, or until the queue is cleared.
	 * Writer threads add to it and the sender thread reads and removes, hence the synchronized
	 * wrapper.
	 */
	private List<MPHPacket> 		sendQue 			= null;
	/**
	 * Bounded hand-off from addReceiveQue to processPacketReceived. Both access it under its own
	 * monitor so the bDataPacketTaskPosted flag stays consistent with its contents.
	 */
	private ArrayBlockingQueue<MPHPacket> receiveQue 	= null;
	/**
	 * Holds accepted packets until they are contiguous with toReceiveSeqID. The comparator makes
	 * peek return the lowest sequence ID.
	 */
	private PriorityBlockingQueue<MPHPacket> stageQue 	= null;
	private BlockingDeque<MPHTask>  protocolTaskQue 	= null;
	/**
	 * Next sequence ID to stamp on an outgoing data packet. Both incrementing paths read the value
	 * first and then advance it, so the first packet gets 0.
	 */
	private long					toSendSeqID 	= 0;
	long							getSendSeqID() { return(toSendSeqID); }
	public long getAndIncrementToSendSequenceID() { return(toSendSeqID++); }

	/**
	 * Lowest sequence ID not yet delivered to the input stream. Only processStageBuffer advances
	 * it.
	 */
	private long					toReceiveSeqID  = 0;
	/**
	 * Both stream IDs are -1 until their setters run. streamIDSend is stamped into data packets
	 * built by addSendQue(ByteBuffer).
	 */
	private int						streamIDSend	= -1;
	private int						streamIDReceive	= -1;

	/**
	 * Sentinel wait time meaning "block until a task arrives". The run loops use take instead of a
	 * timed poll when they see it.
	 */
	private static final long INFINITE = -1;
	/**
	 * Nanoseconds the protocol thread may wait before an ACK or STAT falls due. It is recomputed
	 * on every loop pass.
	 */
	private long 					ntMessageSend 	= INFINITE;
	/**
	 * Writers wait on lockSendQueueCapacity in sendQueFullLock and on lockSendQueueEmpty in
	 * sendQueEmptyLock. prune, processPacketSend, sendPacket failure, initiateShutdown and the
	 * sender's Flush and Shutdown handling notify them.
	 */
	Object							lockSendQueueCapacity 	= new Object();
	Object							lockSendQueueEmpty 		= new Object();
	/**
	 * The protocol thread adds 0 and the sender thread adds 1 as their run methods end, so a
	 * consumer can count how many threads have finished.
	 */
	PriorityBlockingQueue<Integer>	threadTerminateNotifier = new PriorityBlockingQueue<Integer>();
	/**
	 * Source of the queue capacities, packet size, send-rate target, ACK and STAT timers, and the
	 * shared counters used throughout.
	 */
	MPHControlPanel 				ctrlPanel 				= new MPHControlPanel();
	MPHPacketSender 				mphPacketSender 		= null;

	/**
	 * Every sequence ID ever accepted into stageQue. add returning false is how duplicates are
	 * detected.
	 */
	private MPHRangesList			m_ReceivedList 	= new MPHRangesList();
	/**
	 * IDs accepted since the last ACK message was sent. sendAcks encodes and clears it.
	 */
	private MPHRangesList			m_ACKList 		= new MPHRangesList();
	/**
	 * Gaps below nackSequence that have not yet arrived. sendAcks does not clear it, so each gap
	 * is reported in every ACK message until the packet arrives and its ID is removed.
	 */
	private MPHRangesList			m_NACKList 		= new MPHRangesList();
	/**
	 * IDs the peer has acknowledged. prune removes the matching packets from sendQue.
	 */
	private MPHRangesList			m_PruneList 	= new MPHRangesList();
	/**
	 * IDs the peer has reported missing. processPacketSend resends these before they become due as
	 * ordinary stale retransmissions.
	 */
	private MPHRangesList			m_PriorityList 	= new MPHRangesList();
	/**
	 * One past the highest sequence ID already accounted for as received or NACKed. IDs skipped
	 * over to reach a newer arrival are added to m_NACKList.
	 */
	private long            		nackSequence	= 0;
	/**
	 * Per-transmission counter. It is pre-incremented in sendPacket, so the first datagram carries
	 * 1 and each retransmission gets a fresh number.
	 */
	private int             		xmitSequence	= 0;
	/**
	 * Receiver-side expectation of the next transmission ID. It starts at 1 to match the sender's
	 * first value, and jumps in it are counted as network loss.
	 */
	private int             		expectedXmitSequence = 1;	
	/**
	 * These period counters feed the STAT message and are zeroed by sendStats after each report.
	 */
	private int             		packetsReceivedDuringStatsPeriod	= 0;	
	private int             		packetsDiscardedDuringStatsPeriod	= 0;	
	private int						packetdDuplicatedDuringStatsPeriod =0;		
	private int						packetsLostDuringStatsPeriod =0;
	/**
	 * Snapshot of the retransmit counter at the previous STAT, used to compute retransmits per
	 * period.
	 */
	private int						packetsRetransmittedAtStartOfStatsPeriod = 0;
	/**
	 * Incremented by each sendPacket and zeroed on each received STAT. Its rate over the period
	 * drives throttling and adaptation.
	 */
	AtomicInteger					numberPacketsSentDuringStatsPeriod = new AtomicInteger();
	/**
	 * Smoothed loss percentage reported to the peer. Each sendStats blends the current period's
	 * loss into it.
	 */
	private int 					networkLossRate = 0;

	// Congestion control variables
	private long					lastPacketSendTime = 0;
	/**
	 * Read and updated by sendStats. The run loop declares its own local of the same name, which
	 * is used only for tracing.
	 */
	private long					timeLastStatsSent = 0;
	/**
	 * Pacing window: the allowance is elapsed time times the target rate, minus the packets
	 * counted here. The window restarts whenever the rate changes or the allowance is capped.
	 */
	AtomicInteger					packetsSentInEffectiveSendRateCalcInterval = new AtomicInteger();
	AtomicLong						startEffectiveSendRateCalcInterval =	new AtomicLong();
	/**
	 * Start of the sender's current STAT period. 0 means no STAT has been received yet.
	 */
	AtomicLong						sendQuotaIntervalStartTime =	new AtomicLong();
	/**
	 * When true, adaptSendRate returns at once and the missing-STAT backoff in processPacketSend
	 * is skipped.
	 */
	public boolean    				bForceStaticRate = false;
	/**
	 * Starts true and is cleared by the first Payload message. While false, the run loop never
	 * schedules stats.
	 */
	private boolean					bOtherEndPointAFT = true;
	/**
	 * False until an ACK adds ranges to the prune list. Until then processPacketSend holds the
	 * retransmit timeout at 5 seconds.
	 */
	boolean							bConnectionConfirmed = false;
	/**
	 * -1 means the configured timeout has not been saved yet. A positive value is restored when
	 * the connection is confirmed.
	 */
	private long					savedRetransmitTimeout = -1;
	/**
	 * Trace prefix rebuilt by both stream ID setters.
	 */
	private String					streamIDString = "[-1 : -1] - ";

	private int						lastACKMessageNum = 0;

	/**
	 * bDataPacketTaskPosted, guarded by the receiveQue monitor, keeps at most one PacketReceived
	 * task pending. bSendPacketTaskPosted, guarded by sendTaskPostedLock, keeps at most one
	 * PacketSend task in senderTaskQue.
	 */
	public Boolean bDataPacketTaskPosted = new Boolean(false);
	public Boolean bSendPacketTaskPosted = new Boolean(false);
	private final Object sendTaskPostedLock = new Object();

	/**
	 * A single DatagramPacket, created on first send and then refilled for each later send.
	 */
	DatagramPacket		m_dgPacket				= null;
	/**
	 * Swapped into m_dgPacket after every send so the datagram stops referring to the packet's
	 * buffer.
	 */
	private byte[]		dummy					= new byte[1];
	private boolean		m_bPortTested			= false;	// the remote UDP address is updated once, on the first A2B packet received

	/**
	 * Wall-clock milliseconds of the last STAT seen while sendQue was non-empty. 0 means silence
	 * is not being tracked. It is guarded by congestionLock.
	 */
	private long		lastStatMessageReceived = 0;
	/**
	 * Wall-clock milliseconds when STAT silence was first detected. 0 means the give-up timer is
	 * not running.
	 */
	private long		startGiveUpTimer= 0;	
	/**
	 * Field initializers run in textual order, so ctrlPanel already exists here. The STAT interval
	 * is converted from nanoseconds to milliseconds once, at construction.
	 */
	private long		destinationStatsInterval = TimeUnit.NANOSECONDS.toMillis(ctrlPanel.getStatsInterval());		

	/**
	 * Guards lastStatMessageReceived and startGiveUpTimer. processMessageReceived can run on
	 * either thread, and processPacketSend runs on the sender.
	 */
	public Object	congestionLock = new Object();
	/**
	 * Profiling counters. They are updated only when level_2048 tracing is on.
	 */
	private boolean sendMonitorOn = false;
	private long	numberTimesProcessSendQueue = 0;
	private long	numberPacketsSent = 0;
	private long	surplusSendCapacity = 0;
	private long startSendTime = -1;
	private long processPackeSendExitTime = -1;
	/**
	 * Set by stopUDP. The sender loop then stops walking the queue and waits only for tasks.
	 */
	private boolean haltUDPSend = false;
	
	/**
	 * Constructor
	 * @param sock
	 */
	MPHPacketHandler(AFTSocketImpl sock)
	{
		super("MPHPacketHandlerThread");
		socketImpl = sock;
		// The initial ArrayList capacity only sizes the list; it does not limit it. The capacity
		// limit is enforced by callers through isSendQueFull and sendQueFullLock.
		sendQue					= Collections.synchronizedList( new ArrayList<MPHPacket>(ctrlPanel.getSendQueCapacity()));
		// ArrayBlockingQueue.add throws IllegalStateException when the queue is full.
		// addReceiveQue catches that and discards the packet.
		receiveQue 				= new ArrayBlockingQueue<MPHPacket> (ctrlPanel.getReceiveQueCapacity());
		// 32 is only the initial size of the priority queue, which grows as needed.
		stageQue 				= new PriorityBlockingQueue<MPHPacket>(32, new SeqIDComparator());
		protocolTaskQue  		= new LinkedBlockingDeque<MPHTask> ();
		// The sender thread is created here but not started.
		mphPacketSender			= new MPHPacketSender();
		mphEchoHandler			= new MPHEchoHandler(socketImpl, ctrlPanel.getPingInterval());
		packetsSentInEffectiveSendRateCalcInterval.set(0);
		numberPacketsSentDuringStatsPeriod.set(0);
	}
	
	/**
	 * Acts only on the first A2B packet. If that packet's source differs from the stored UDP
	 * address, the new address is adopted and the echo handler's probe count is reset. The tested
	 * flag is set whether or not the address matched, so later packets from other addresses change
	 * nothing.
	 */
	public void updateUDPAddress(SocketAddress a, MPHPacket p)
	{
		if (m_bPortTested == false && p.getPacketType() == MPHPacket.MPHPacketType.A2B)
		{
			if (socketImpl.udpInetAddress.equals(a) == false)
			{
				System.out.println("A2B mismatch");
				String str = String.format("Remote UDP Address updated. (%s->%s)", socketImpl.udpInetAddress.toString(), a.toString());
				System.out.println(str);
				Trace.println(Trace.level_1, streamIDString + str);
				socketImpl.udpInetAddress = a;
				mphEchoHandler.iStormProbeCount = 0;
			}
			m_bPortTested = true;	// only once, it's how we discover the client UDP port 
		}
	}
	
	/**
	 * 
	 * setLogging
	 * @param filename
	 * @param traceLevel
	 */
	public void setLogging (String filename, int traceLevel)
	{
		// Tracing is configured only when a non-empty file name and a positive level are both
		// given. Otherwise the current trace settings are left unchanged.
		if (filename != null && filename.length() > 0 && traceLevel > 0)
		{
			Trace.setTraceLevel(traceLevel);
			Trace.getInstance(filename, traceLevel);
		}
	}

	/**
	 * addReceiveQue
	 * @param packet
	 * @return
	 */
	public boolean addReceiveQue(MPHPacket packet)
	{
		boolean rc = false;
		if (Trace.shouldTrace(Trace.level_4096))
			Trace.println(Trace.level_4096, streamIDString + "addReceiveQue: Received Packet Sequence No. : " + Long.toString(packet.getSequenceID()));

		// The arrival time is stamped before any queueing, so receive-rate averaging in
		// processPacketReceived measures arrival at the socket.
		packet.setTimeReceive(System.nanoTime());
		
		// A2B ping packets are handed to the echo handler and never reach the data path. The
		// method returns false for them.
		if (packet.getPacketType() == MPHPacket.MPHPacketType.A2B)
		{
			mphEchoHandler.processUDPPing(packet);
			return(rc);
		}
		
		synchronized(receiveQue)
		{
			try {
				// These counters are bumped before the add, so a packet later discarded because
				// the queue is full has still been counted.
				packetsReceivedDuringStatsPeriod++;
				ctrlPanel.incrementPacketReceivedSinceLastAck();
				rc = receiveQue.add(packet);
				// At most one PacketReceived task is queued. processPacketReceived clears the flag
				// under this same monitor when it finds the queue empty, so a packet added after
				// that point always posts a new task.
				if (bDataPacketTaskPosted == false)
				{
					addTaskQueLast(new MPHTask(MPHTaskType.PacketReceived, null));
					bDataPacketTaskPosted = true;
				}
			}
			catch (IllegalStateException ie)
			{
				Trace.printException(ie, streamIDString + "addReceiveQue: Discarded incoming datagram. Receive Queue Full.");
				return(false);
			}
		}
		if (Trace.shouldTrace(Trace.level_4096))
			Trace.println(Trace.level_4096, streamIDString + "addReceiveQue: Exit");
		
		
		return (rc);
	}

	/**
	 * addSendQue
	 * @param packet
	 * @return
	 */
	public boolean addSendQue(MPHPacket packet)
	{
		// No capacity check happens here. Callers must use isSendQueFull and sendQueFullLock, and
		// the packet must already carry its sequence ID.
		return (sendQue.add(packet));
	}

	public boolean addSendQue(ByteBuffer buffer)
	{
		// A packet of the configured size is taken from the pool and stamped as Data with the send
		// stream ID and the next sequence ID. The ID counter advances even if the add were to
		// fail.
		MPHPacket packet = MPHPacket.getPacket (ctrlPanel.getPacketSize());
		packet.initialize(streamIDSend, toSendSeqID++, 0, MPHPacket.MPHPacketType.Data, 0, 0, buffer);
        return (sendQue.add(packet));
	}

	/**
	 * addTaskQueLast
	 * @param task
	 */
	public void addTaskQueLast (MPHTask task)
	{
		// Tasks are consumed in FIFO order by the protocol thread's run loop.
		protocolTaskQue.addLast(task);
	}

	/**
	 * addTaskQueFirst
	 * @param task
	 */
	public void addTaskQueFirst(MPHTask task)
	{
		// Puts the task at the head so the protocol thread handles it before anything already
		// waiting.
		protocolTaskQue.addFirst(task);
	}

	/**
	 * addPacketSendTaskQueLast
	 * @param task
	 */
	public void addPacketSendTaskQueLast(MPHTask task)
	{
		// Non-PacketSend tasks are always queued. A PacketSend is queued only if none is pending,
		// and the sender clears the flag when it takes one, so repeated posts while one is pending
		// collapse into one wake-up.
		if (task.getType() != MPHTaskType.PacketSend)
		{
			mphPacketSender.senderTaskQue.addLast(task);
		}
		else
		{
			Trace.println(Trace.level_2048, "Prf.12.0 Challenging task post lock.");
			synchronized (sendTaskPostedLock)
			{
				Trace.println(Trace.level_2048, "Prf.12.1 Obtained task post lock.");
				if (bSendPacketTaskPosted == false)
				{
					Trace.println(Trace.level_2048, "Prf.12.2 POSTING PACKET SEND TASK.");
					mphPacketSender.senderTaskQue.addLast(task);
					bSendPacketTaskPosted = true;
				}
			}
			Trace.println(Trace.level_2048, "Prf.12.3 Released task post lock.");
		}
	}
	
	public void addPacketSendTaskQueFirst(MPHTask task)
	{
		// Same deduplication as addPacketSendTaskQueLast, except that the task is placed at the
		// head of the sender's queue.
		if (task.getType() != MPHTaskType.PacketSend)
		{
			mphPacketSender.senderTaskQue.addFirst(task);
		}
		else
		{
			synchronized (sendTaskPostedLock)
			{
				if (bSendPacketTaskPosted == false) // only allow 1
				{
					mphPacketSender.senderTaskQue.addFirst(task);
					bSendPacketTaskPosted = true;
					if (Trace.shouldTrace(Trace.level_4096))
						Trace.println(Trace.level_4096, "addPacketSentTaskQueFirst: added packetSend task to sender task queue. Prevent more tasks.");
				}
			}
		}
	}

	public int getStreamIDReceive() {
		return streamIDReceive;
	}

	public void setStreamIDReceive(int streamIDReceive) {
		this.streamIDReceive = streamIDReceive;
		// Example: with send ID 3 and receive ID 7 the prefix becomes "[3 : 7] - ". Each setter
		// formats both values, so the setters can be called in either order.
		this.streamIDString = String.format ("[%d : %d] - ", streamIDSend, streamIDReceive);
	}

	public int getStreamIDSend() {
		return streamIDSend;
	}

	public void setStreamIDSend(int streamIDSend) {
		this.streamIDSend = streamIDSend;
		this.streamIDString = String.format ("[%d : %d] - ", streamIDSend, streamIDReceive);
	}

	public String getStreamIDString() {
		return streamIDString;
	}

	/**
	 * run
	 */
	public void run ()
	{
		// Used only in the ACK trace, to report the interval between ACK messages.
		long timeLastAckSent = 0;

		long timeLastStatsSent = 0;
		long ntMessageStat = INFINITE;
		// Starts with no gaps to report. Entries are added only by processPacketReceived on this
		// thread.
		m_NACKList.clear();
		boolean shouldTracePacketHandler = Trace.shouldTrace(Trace.level_4096);
		boolean shouldTraceMore = Trace.shouldTrace(Trace.level_64);
		try
		{
	 	     while (shutdownThread == false)
	 	     {
					// An ACK deadline exists only when there is something to ACK or NACK;
					// otherwise the wait is -1, the INFINITE sentinel. A zero from timeToNextAck
					// means the ACK is due now.
					if (m_ACKList.size() > 0 || ctrlPanel.getPacketReceivedSinceLastAck() > 0 || m_NACKList.size() > 0)
						ntMessageSend = ctrlPanel.timeToNextAck();
					else
						ntMessageSend = -1;
					
					// process ack timeout - if using infinite wait, skip this
					if (ntMessageSend == 0)
					{
						long now = System.nanoTime();
						if (shouldTracePacketHandler)
							Trace.println(Trace.level_4096, streamIDString + "Protocol Thread: Sending ACKs (ctrlPanel.isTimeToAck)." +
									"  Time since last ACK: " + Long.toString(TimeUnit.NANOSECONDS.toMillis(now-timeLastAckSent)));
						sendAcks();
						timeLastAckSent = System.nanoTime();
						// Resetting to INFINITE after sending lets the earliest-deadline choice
						// below depend only on the STAT timer for this pass.
						ntMessageSend = INFINITE;
					}

	            	// stat timeout - but only wait if we know the other endpoint is listening
	            	if (bOtherEndPointAFT == true  && socketImpl.getAFTState() == AFTSocketImpl.AFTSocketState.On && bStatsPaused == false)
	            		ntMessageStat = ctrlPanel.timeToNextStat();
	            	else
		            	ntMessageStat = INFINITE;
					if (ntMessageStat == 0)
					{
						long now = System.nanoTime();
						if (shouldTracePacketHandler)
							Trace.println(Trace.level_4096, streamIDString + "Protocol Thread: Sending STATs (ctrlPanel.isTimeToStat)." +
									"  Time since last STATS: " + Long.toString(TimeUnit.NANOSECONDS.toMillis(now-timeLastStatsSent)));
						sendStats();
						timeLastStatsSent = System.nanoTime();
						ntMessageStat = INFINITE;
					}
					
					// pick the earliest
					if (ntMessageStat != INFINITE)
						if (ntMessageSend == INFINITE)
							ntMessageSend = ntMessageStat;
						else
							ntMessageSend = Math.min(ntMessageStat, ntMessageSend);
					
				    if (shouldTraceMore)
				    {
				    	if (ntMessageSend == INFINITE)
				    		Trace.println(Trace.level_64, streamIDString + "Protocol Thread: waiting for tasks INFINITE");
				    	else
				    		Trace.println(Trace.level_64, streamIDString + "Protocol Thread: waiting for tasks :" + Long.toString(ntMessageSend));
				    }
					// A timed poll returns null on timeout. The loop then simply recomputes its
					// deadlines, which is how ACKs and STATs are sent without any task.
					MPHTask task = (ntMessageSend == INFINITE) ? protocolTaskQue.take() : protocolTaskQue.poll(ntMessageSend, TimeUnit.NANOSECONDS);
					if (task != null)
					{
						switch(task.getType())
						{
							case PacketReceived:
								processPacketReceived();
								break;
							case PacketSend:
								// PacketSend tasks belong on the sender's queue, so one found here
								// is only logged.
								Trace.println(Trace.level_1, streamIDString + "Protocol Thread: Packet send found on the wrong Task Que");
								break;
							case MessageReceived:
								MPHMessage message = new MPHMessage (task.getTaskData());
								processMessageReceived(message);
								break;
							case Shutdown:
								// Pending ACKs are flushed before the loop ends so the peer learns
								// of everything already received.
								sendAcks();
								mphEchoHandler.cancel();
								
								Manager.doSysOut("@@@ --- MULTIFILE ---  PacketHandler Processed Shutdown task");
								shutdownThread = true;
								break;
							default:
								break;
						}
					}
	 	     }
			Manager.doSysOut("@@@ --- MULTIFILE ---  PacketHandler Exited run loop");
		}
		catch (Exception e)
		{
			Trace.printException(e, streamIDString + "Protocol Thread: run()");
		}
		Manager.doSysOut("@@@ --- MULTIFILE ---  PacketHandler Adding item to threadTerminateNotifier");
		// Reached after a normal exit or a caught exception, so a waiter on the notifier still
		// sees this thread finish.
		threadTerminateNotifier.add(new Integer(0));

	}

	/**
	 * Delivers from the head of stageQue while its sequence ID equals toReceiveSeqID and returns
	 * how many were delivered. Example: expecting 10 with 10, 11 and 13 staged delivers 10 and 11,
	 * stops at 13, leaves toReceiveSeqID at 12 and returns 2.
	 */
	private int processStageBuffer() throws IOException
	{
		int nDelivered = 0;
		MPHPacket packetToDeliver = null;
		long previousToReceiveSeqID = toReceiveSeqID;
		while ((packetToDeliver = stageQue.peek()) != null)
        {
        	long seqID = packetToDeliver.getSequenceID();
        	if (     seqID == toReceiveSeqID)
        	{
        		try {
        			// Only the protocol thread removes from stageQue, so take here returns the
        			// same head that peek just showed.
        			packetToDeliver = stageQue.take();
        		}
        		catch (InterruptedException e) {
        			Trace.printException(e, "Protocol Thread: processStageBuffer: Error reading from staging queue");
        			packetToDeliver = null;
        			break; }
        		nDelivered++;
    			ctrlPanel.incrementPacketDelivered();
        		toReceiveSeqID++;
				((AFTInputStream) socketImpl.getInputStream()).addLast(ByteBuffer.wrap(packetToDeliver.data()));
				MPHPacket.releasePacket(packetToDeliver);
        		packetToDeliver = null;
        	}
        	else
        	{
        		if (seqID < toReceiveSeqID)
        		{
        			if (Trace.shouldTrace(Trace.level_4096))
        				Trace.println(Trace.level_4096,streamIDString + "Protocol Thread: processStageBuffer: Ignoring duplicate packet: " + Long.toString(seqID) +
        					". Expecting: " + Long.toString(toReceiveSeqID) + ".");
        		}
        		else
        		{
					if (Trace.shouldTrace(Trace.level_4096))
						Trace.println(Trace.level_4096, streamIDString + "Protocol Thread: processStageBuffer: Unable to deliver out-of-sequence packet: " + Long.toString(seqID) + 
								". Expecting: " + Long.toString(toReceiveSeqID) + ".");
					break;	// older packet will appear on top of queue, so no sense going any further
				}
        	}
        }
        if (Trace.shouldTrace(Trace.level_64) && nDelivered > 0)
        	Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processStageBuffer: Exit. Delivered packets " + Long.toString(previousToReceiveSeqID) + " - " + Long.toString(toReceiveSeqID-1) +
        			" .  Stage Queue Size = " + Integer.toString(stageQue.size()));
        return nDelivered;
	}

	/**
	 * adaptSendRate
	 * @param nMessageNum 
	 * @param networkLossRate
	 * @param dont_care2
	 * @param nPacketThread
	 * @param nPacketDiscarded
	 * @param nRemoteReceiveRate
	 * @param nPacketThreadAvg3
	 * @param instantSendRate
	 * @param packetsSentInEffectiveCalcInterval 
	 */
	private void adaptSendRate(int nMessageNum, int networkLossRate, int dont_care2, int nPacketThread, int nPacketDiscarded, int nRemoteReceiveRate, int nPacketThreadAvg3, int instantSendRate, int packetsSentInEffectiveCalcInterval)
	{
		// Tuning happens only through ctrlPanel. Depending on the peer's period report, the target
		// rate is decreased, increased, or left unchanged.
		boolean shouldTraceMore = Trace.shouldTrace(Trace.level_64);
		if (bForceStaticRate == true)
		{
			if (shouldTraceMore)
				Trace.println(Trace.level_64, streamIDString + "Protocol Thread: adaptSendRate: Exit: Non adaptive ");
			return;
		}
		int nPriorTargetSendRate = ctrlPanel.getSendRatePacketPerSec();
		int nPriorCheckSendRate = nPriorTargetSendRate;
		// If the peer received nothing in the period but this side did send, the rate is cut by 5.
		// If nothing was sent either, the rate is left alone.
		if (nPacketThread == 0)
		{
			if (packetsSentInEffectiveCalcInterval > 0)
				ctrlPanel.decreaseSendRate(5);
		}
		else
		{
			// Worked example: peer received 200 and discarded 50 gives nDiscard 25, which exceeds
			// 20 and triggers a decrease by 5 before the loss-based checks are considered.
			int nDiscard = nPacketDiscarded * 100 / nPacketThread;
			int toleratedNetworkLossRate = ctrlPanel.getToleratedLossRate();
			int minimumNetworkLossRate = ctrlPanel.getMinimumLossRate();
			int readSendRatio = 100;
			if (nPacketThreadAvg3 > 0)
				readSendRatio = 100 * nRemoteReceiveRate / nPacketThreadAvg3;
			int sendTargetRatio = 0;
			if (nPriorTargetSendRate > 0)
				sendTargetRatio = 100 * nPacketThreadAvg3 / nPriorTargetSendRate;
			// Example: reported loss 2 and read ratio 90 gives (14 + 30) / 10 = 4 with integer
			// division.
			int effectiveLossRate = (networkLossRate*7 + (100 - readSendRatio)*3) / 10;	// 70% network loss, 30% receive/send rate ratio
			String lossDetails = String.format(". Reported Loss Rate = %d, RR ratio to SR = %d,  Effective Loss Rate = %d", networkLossRate, readSendRatio, effectiveLossRate);
			String decision = "No Action";
			if (nDiscard > 20)
			{
				ctrlPanel.decreaseSendRate(5);
				decision = "Decreased by 5. Drop rate > 20";
			}
			else if (effectiveLossRate <= minimumNetworkLossRate)
			{
				// The rate is raised only when the effective loss is at or below the minimum and
				// the sender actually reached at least 85 percent of the target. A target that was
				// never being met is not raised further.
				if (sendTargetRatio >= 85)
				{
					int nPercentIncrease = ctrlPanel.getAndIncreaseSendRateStepUpPercentage();
					decision = String.format ("Increased by %d", nPercentIncrease);
					ctrlPanel.increaseSendRate(nPercentIncrease);
				}
				else
					decision = "Hold Steady, send rate too far from target rate";
			}
			else if (effectiveLossRate > toleratedNetworkLossRate)
			{
				// Example: effective loss 16 with tolerated 10 gives a decrease of 2. Values
				// between the minimum and the tolerated rate fall through with no action.
				int nDiff = (effectiveLossRate - toleratedNetworkLossRate) / 3;
				decision = String.format("Decreased by %d", nDiff);
				ctrlPanel.decreaseSendRate(nDiff);
			}
			if (Trace.shouldTrace(Trace.level_2048))
				Trace.println(Trace.level_2048, streamIDString + "Protocol Thread: adaptSendRate: Action = " + decision + lossDetails);
		}

		// reset counters if send rate change
		if (ctrlPanel.getSendRatePacketPerSec() != nPriorCheckSendRate)
		{
			if (shouldTraceMore)
				Trace.println(Trace.level_64, streamIDString + "Protocol Thread: adaptSendRate: Reset rate control variables. Reason = Target Send Rate changed.");
			packetsSentInEffectiveSendRateCalcInterval.set(0);
			startEffectiveSendRateCalcInterval.set(System.nanoTime());
		}
	}

	/**
	 * processPacketReceived
	 * @throws IOException
	 */
	private void processPacketReceived() throws IOException
	{
		MPHPacket packet = null;
		boolean shouldTraceMore = Trace.shouldTrace(Trace.level_64);
		boolean stageBufferFull = false;
		int nTotalDelivered = 0;
		int nTotalToStaging = 0;
        
        // Any arriving data resumes stats that a STATSACTIVE control had paused.
        if (bStatsPaused == true)
        	bStatsPaused = false;
        do
        {
	        packet = null;
			// The poll and the clearing of the posted flag happen under the monitor addReceiveQue
			// uses, so an add cannot slip between an empty poll and the flag reset.
			synchronized (receiveQue)
			{
				packet = receiveQue.poll();
				if (packet == null)
					bDataPacketTaskPosted = false;
			}           	
            
            if (packet != null)
            {
            	ctrlPanel.updateAverageReceiveRate(packet.getTimeReceive());
				long seqID = packet.getSequenceID();
	            // Sanity bound on sequence IDs. Example: nackSequence 1000 with capacities 256 and
	            // 512 discards anything above 1768.
	            if (seqID > nackSequence + ctrlPanel.getReceiveQueCapacity() + ctrlPanel.getSendQueCapacity())
				{
					Trace.println(Trace.level_1, streamIDString + "Protocol Thread: processPacketReceived: Packet " + Long.toString(seqID) +
							" Length = " + Integer.toString(packet.length()) +
							" Appears to be corrupted and will be discarded.");
					// In a do-while, continue jumps to the condition. The packet is non-null
					// there, so draining carries on with the next packet.
					continue;
				}

				// Crude calculation of packet loss
				int xMitID = packet.getXmitID();
				// Transmission IDs measure loss independently of sequence IDs. Example: expecting
				// 5, receiving 8 adds 3 lost and expects 9. A later arrival of 6 takes one loss
				// back.
				if (xMitID < expectedXmitSequence)
				{  // if out of order, then a real loss is less than calculated, since it's already been counted
					if (packetsLostDuringStatsPeriod > 0)
						packetsLostDuringStatsPeriod--;
                    if (shouldTraceMore)
	                    Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processPacketReceived: Packet " + Long.toString(seqID) +
							" Length = " + Integer.toString(packet.length()) +
							", arrived out of order. Xmit No.: " + Integer.toString(xMitID) +
                    		".  Expected Xmit No.: " + Integer.toString(expectedXmitSequence));
				}
				else
				{
					packetsLostDuringStatsPeriod += xMitID-expectedXmitSequence;
					expectedXmitSequence = xMitID+1;
                    if (shouldTraceMore)
	                    Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processPacketReceived: Packet " + Long.toString(seqID) +
	                    		" Length = " + Integer.toString(packet.length()) +
								", arrived in sequence. Xmit No.:" + Integer.toString(xMitID) +
								".  Expected Xmit No.: " + Integer.toString(expectedXmitSequence));
				}
				
				ctrlPanel.incrementPacketReceivedSinceLastAck();
				ctrlPanel.incrementPacketReceivedCounter();

				// Is sequence counter behind presence on staging queue
				if (stageQue.size() > ctrlPanel.getReceiveQueCapacity() && stageBufferFull == false)
				{
					nTotalDelivered += processStageBuffer();
					stageBufferFull = (stageQue.size() > ctrlPanel.getReceiveQueCapacity());
				}

				// While staging stays over capacity, only the next in-order packet is accepted and
				// delivered at once. Any other packet is counted as discarded and gets no ACK, so
				// the sender will send it again.
				if (stageQue.size() > ctrlPanel.getReceiveQueCapacity())
				{
					// just drop them on the floor, unless it's the next packet
					if (seqID == toReceiveSeqID)
					{
						if (nackSequence  == seqID)
							nackSequence++;
						if (m_ReceivedList.add(seqID))
						{
							stageQue.add (packet);
							m_ACKList.add(seqID);
							m_NACKList.remove(seqID);
							nTotalToStaging++;
						}
        				nTotalDelivered += processStageBuffer();
        				if (stageBufferFull) stageBufferFull = (stageQue.size() > ctrlPanel.getReceiveQueCapacity());
						if (shouldTraceMore)
							Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processPacketReceived: <Staging queue is full> condition relieved.");
					}
					else
					{
						packetsDiscardedDuringStatsPeriod ++;
    					if (shouldTraceMore)
    						Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processPacketReceived: <Staging queue is full> Discard packet.  Waiting for : " + Long.toString(toReceiveSeqID));
					}
				}
				else
				{
					// Normal path. A false result from add marks a duplicate. On acceptance the ID
					// is queued for ACK and removed from the gaps list.
					if (m_ReceivedList.add(seqID))
					{
						stageQue.add (packet);
						m_ACKList.add(seqID);
						m_NACKList.remove(seqID);
						if (nackSequence  == seqID)
							nackSequence++;
						else if (seqID < nackSequence)
						{
			               if (shouldTraceMore)
			                    Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processPacketReceived: ERROR : Accepted sequence ID less than the expected value for NACK.");
						}
						else
						{
							// A jump past nackSequence turns every skipped ID into a NACK gap.
							// Example: nackSequence 7 and arrival 10 add 7, 8 and 9, then
							// nackSequence becomes 11.
							while (nackSequence < seqID)
								m_NACKList.add(nackSequence++);
							nackSequence++;
						}
						nTotalToStaging++;
					}
					else
					{
						if (Trace.shouldTrace(Trace.level_4096))
		        			Trace.println(Trace.level_4096, streamIDString + "Protocol Thread: processPacketReceived: Duplicate packet. Sequence No.: " + Long.toString(seqID));
        				packetdDuplicatedDuringStatsPeriod++;
        			}
				}
            }
            
        } while (packet != null);
    
        // One final delivery pass after the receive queue is drained picks up whatever the new
        // arrivals made contiguous.
        nTotalDelivered += processStageBuffer();
		
        if (Trace.shouldTrace(Trace.level_4096))
        	Trace.println(Trace.level_4096, streamIDString + "Protocol Thread: processPacketReceived: Exit.  Moved " + Integer.toString(nTotalToStaging) + " packets.  Delivered " + Integer.toString(nTotalDelivered) + " packets.");
	}

	/**
	 * sendPacket
	 * @param packet
	 * @return
	 * @throws IOException
	 */
	private boolean sendPacket(MPHPacket packet) throws IOException
	{
		try
		{
			// Each transmission, including a retransmission, gets a new transmission ID. That is
			// what lets the receiver count gaps as network loss.
			packet.setXmitID(++xmitSequence);
			if (m_dgPacket ==  null)
			{
				m_dgPacket = new DatagramPacket (packet.bytes(), packet.length(), socketImpl.udpInetAddress );
			}
			else
			{
				m_dgPacket.setData(packet.bytes(), 0, packet.length());
				m_dgPacket.setSocketAddress(socketImpl.udpInetAddress);
			}

			if (Trace.shouldTrace(Trace.level_64))
				Trace.println(Trace.level_64, streamIDString + "Send -> SID = " + Long.toString(packet.getSequenceID()) + ", XID: " + Integer.toString(packet.getXmitID()));

			// Client sockets send through their own dispatcher; other sockets use the shared
			// MPHDispatcher instance.
			if (socketImpl.isClientSocket)
				socketImpl.m_mphDispatcher.sendDatagram(m_dgPacket);
			else
				MPHDispatcher.getInstance().sendDatagram(m_dgPacket);
			
			m_dgPacket.setData(dummy);	// just in case
			ctrlPanel.updateAverageSendRate();
			lastPacketSendTime = System.nanoTime();

			numberPacketsSentDuringStatsPeriod.getAndIncrement();
			packet.incrementTransmitCount();
			ctrlPanel.incrementPacketSentCounter();
			packet.setTimeSend(System.nanoTime());
			// A transmit count above one after this send means the packet was retransmitted.
			if (packet.getTransmitCount() > 1)
			{
				ctrlPanel.incrementRetransmittedCount();
			}
		}
		catch (IOException e) {
			Trace.printException(e, "Send Thread: sendPacket(): sendDatagram failed: ");
			// On a send failure the socket is marked for shutdown and the queue is emptied. Both
			// kinds of blocked writers are then woken so none waits forever. false tells
			// processPacketSend to stop its loop.
			socketImpl.shutdownPending = true;
			clearSendQueue();

			// Unlock User thread hung up on an inability to send
			synchronized (lockSendQueueCapacity)
			{
				synchronized (lockSendQueueEmpty)
				{
					lockSendQueueEmpty.notify();
				}
				lockSendQueueCapacity.notifyAll();
			}
			socketImpl.shutdownInput();
			return(false);
		}
		return(true);
	}
	
	public void clearSendQueue()
	{
		// Each removed packet is returned to the pool. Callers that need writers woken notify them
		// separately.
		while (sendQue.size() > 0)
			MPHPacket.releasePacket(sendQue.remove(0));
	}

	// remove acknowledged packets (those on the prune list) from the send queue
	private void prune()
	{
    	int nPruned = 0;
	        	
		int ss = sendQue.size();
        boolean traceThisOne = Trace.shouldTrace(Trace.level_2048);
		
        boolean traceStarted = false;
        // Walks sendQue only while acknowledgements remain. The index advances only when nothing
        // was removed, because a removal shifts the next entry into slot i.
        for (int i=0; i<sendQue.size() && m_PruneList.size() > 0; )
	    {
	      	long seqID = sendQue.get(i).getSequenceID();
	    	// remove returns true only if the ID was on the prune list. An acknowledged packet is
	    	// also taken off the priority list so it is not resent.
	    	if (m_PruneList.remove(seqID))
	    	{
                if (traceThisOne && traceStarted == false)
                {
                    traceStarted = true;
                    Trace.println(Trace.level_2048, "Prf.9.1 Started pruning..");
                }
	    		MPHPacket.releasePacket(sendQue.remove(i));
	    		nPruned++;
	    		m_PriorityList.remove(seqID);
	    		// When the head is removed, the new head's timer is restarted.
	    		if (i == 0 && sendQue.size() > 0)
	    			sendQue.get(0).startTimeWatch();
	    	}
	    	else
	    		i++;
	    }
	        		
	    // Wakes one drain waiter when the queue is empty, and one capacity waiter whenever the
	    // queue is below capacity.
	    synchronized (lockSendQueueCapacity)
	    {
	    	if (sendQue.size() == 0)
	    	{
	    		synchronized (lockSendQueueEmpty) {
                    if (Trace.shouldTrace(Trace.level_64))
                        Trace.println(Trace.level_64, streamIDString + "Send Thread: prune(): Notify lockSendQueueEmpty");
	    			lockSendQueueEmpty.notify();
	    		}
	    	}

	    	if (sendQue.size() < ctrlPanel.getSendQueCapacity())
	    	{
                if (Trace.shouldTrace(Trace.level_64))
                    Trace.println(Trace.level_64, streamIDString + "prune(): Notify lockSendQueueCapacity");
	    		lockSendQueueCapacity.notify();
	    	}
	    }
	        		
        if (traceThisOne && traceStarted == true)
        {
            int n = 0;
            Trace.println(Trace.level_2048, "Prf.9.2 Completed pruning.  Number Pruned = " + Integer.toString(nPruned) + ".  Queue sizes = " + Integer.toString(ss) + "/" + Integer.toString(sendQue.size()));
        }
	}
	/**
	 * returns next waitTime in nanoseconds
	 * @throws IOException
	 */
	private long processPacketSend() throws IOException
	{
		// Returns nanoseconds until the sender should call again, or INFINITE to wait only for
		// tasks.
		boolean shouldTraceDetail = Trace.shouldTrace(Trace.level_4096);
	        boolean shouldTraceProfiler = Trace.shouldTrace(Trace.level_2048);
	        long timeMark = System.nanoTime();

		long timeWaited = -1;
		// While shutdown is pending, nothing is sent. Acknowledgements are still pruned, and the
		// sender polls every 500 ms until the queue is empty.
		if (socketImpl.shutdownPending)
		{       
			prune();
		 	if (sendQue.size() == 0)
			{
				if (shouldTraceProfiler)
				    Trace.println(Trace.level_2048, "Send Thread: processPacketSend: Exit. (Shutdown pending) Queue Size =" + Integer.toString(sendQue.size()));
		 		return(INFINITE);
			}
			else
			{
				if (shouldTraceProfiler)
				    Trace.println(Trace.level_2048, "Send Thread: processPacketSend: Exit. (Shutdown pending) Queue Size =" + Integer.toString(sendQue.size()));
				return(TimeUnit.MILLISECONDS.toNanos (500));	// slow polling time
			}
		}                

	        boolean shouldTraceMore = Trace.shouldTrace(Trace.level_64);
	        if (shouldTraceProfiler)
	        {
	            if (processPackeSendExitTime >= 0)
	            timeWaited = timeMark - processPackeSendExitTime;
	            processPackeSendExitTime = 0;
	        }
                
		// 1st pick from send que - use prioritySend queue if possible
		long interSendTime = TimeUnit.SECONDS.toNanos (1)/ctrlPanel.getSendRatePacketPerSec();
		// Starting at the retransmit interval guarantees the sender wakes at least that often even
		// if no packet is due.
		long nextSendTime = ctrlPanel.getRetransmitInterval();	// pick a cycle time or we will wait forever
		
                int intendedSend = 1;
                int actualSent = 0;
                int nPriority = 0;
                int nNormalPass1 = 0;
                int nNormalPass2 = 0;
                String strSendStatus = "";
                
		// Before the peer has confirmed the connection, the retransmit timeout is held at 5
		// seconds. The configured value is saved here and restored in the Ack handling.
		if (bConnectionConfirmed == false && savedRetransmitTimeout == -1)
		{
			savedRetransmitTimeout = ctrlPanel.getRetransmitTimeout();
			ctrlPanel.setRetransmitTimeout(TimeUnit.SECONDS.toMillis(5));
			if (shouldTraceMore)
				Trace.println(Trace.level_64, streamIDString + "Send Thread: processPacketSend: Changed retranmit timeout to 5 sec during connection. Stored value is " + Long.toString(TimeUnit.MILLISECONDS.toSeconds(savedRetransmitTimeout)));
		}
		
		MPHPacket packetHead = null;
		long	timeFirstInQueue = 0;
		MPHRangesList sentPriorityRange = null;
		MPHRangesList sentNewRange = null;
		MPHRangesList sentStaleRange = null;
		if (shouldTraceMore)	// these tracking items take CPU
		{
			sentPriorityRange = new MPHRangesList();
			sentNewRange = new MPHRangesList();
			sentStaleRange = new MPHRangesList();
		}
		if (shouldTraceDetail)
			Trace.println(Trace.level_4096, streamIDString + "Send Thread: processPacketSend: synchronizing on lockSendQueCapacity");
		// With nothing queued, leftover ACK and NACK entries are discarded, any drain waiter is
		// woken, and the sender then waits only for tasks.
		if (sendQue.size() == 0)
		{
			if (m_PruneList.size() > 0)
			{
				Trace.println(Trace.level_1, streamIDString + "Send Thread: processPacketSend: WARNING *** Send Queue empty, ACK list not empty ");
				m_PruneList.clear();
			}
			if (m_PriorityList.size() > 0)
			{
				Trace.println(Trace.level_1, streamIDString + "Send Thread: processPacketSend: WARNING *** Send Queue empty, NACK list not empty ");
				m_PriorityList.clear();
			}
			
			if (shouldTraceDetail)
				Trace.println(Trace.level_4096, streamIDString + "Send Thread: processpacketSend: synchronizing on lockSendQueueCapacity");
			synchronized (lockSendQueueCapacity)
			{
				if (shouldTraceDetail)
					Trace.println(Trace.level_4096, streamIDString + "Send Thread: processpacketSend: obatined lock on lockSendQueueCapacity");
				if (sendQue.size() == 0)
				{
					if (shouldTraceDetail)
						Trace.println(Trace.level_4096, streamIDString + "Send Thread: processPacketSend: synchronizing on lockSendQueueEmpty");
					synchronized (lockSendQueueEmpty) {
						if (shouldTraceDetail)
							Trace.println(Trace.level_4096, streamIDString + "Send Thread: processPacketSend: Notify on lockSendQueueEmpty");
						lockSendQueueEmpty.notify();
					}
					if (shouldTraceDetail)
						Trace.println(Trace.level_4096, streamIDString + "Send Thread: processPacketSend : released lockSendQueueEmpty");
				}
			}
			if (shouldTraceDetail)
			{
				Trace.println(Trace.level_4096, streamIDString + "Send Thread: processPacketSend: released lockSendQueueCapacity");
				Trace.println(Trace.level_4096, streamIDString + "Send Thread: processPacketSend: Exit. (Send Queue Empty) INFINITE [" + Integer.toString(sendQue.size()) + "]");
			}
                        if (shouldTraceProfiler)
    		        	Trace.println(Trace.level_2048, "[P9.2] Send Thread: processPacketSend: Exit. (Send Queue Empty) ");
			return INFINITE;
		}
		else
		{
			packetHead = sendQue.get(0);
			timeFirstInQueue = packetHead.getTimeFirstSend();
			// On the very first call the window starts and only the default single packet may be
			// sent.
			if (startEffectiveSendRateCalcInterval.longValue() == 0)
			{
				packetsSentInEffectiveSendRateCalcInterval.set(0);
				startEffectiveSendRateCalcInterval.set(System.nanoTime());
				if (shouldTraceMore)
					strSendStatus += " [Period Initialized. To Send = 1 ] ";
			}
			else
			{
			    long timeLapsed = System.nanoTime() - startEffectiveSendRateCalcInterval.longValue();
			    // Example: window 20 ms old at 1000 packets per second allows 20 packets. With 15
			    // already sent, intendedSend becomes 5.
			    int totalPacketsAllowed = (int)(timeLapsed * ctrlPanel.getSendRatePacketPerSec() / TimeUnit.SECONDS.toNanos(1));
				if (shouldTraceProfiler)
				    Trace.println(Trace.level_1024, streamIDString + "SEND TIMING: Time lapsed = " + Long.toString(timeLapsed) + ", Packets sent = " + packetsSentInEffectiveSendRateCalcInterval.toString() + ",  Maximum = " + Integer.toString(totalPacketsAllowed) + ",  Available = " + Integer.toString(totalPacketsAllowed - packetsSentInEffectiveSendRateCalcInterval.intValue()));
			    if (shouldTraceMore)
					strSendStatus += " [Period Lapse Time = " + Long.toString(timeLapsed) + ",Allowance = " + Integer.toString(totalPacketsAllowed);
				intendedSend = totalPacketsAllowed - packetsSentInEffectiveSendRateCalcInterval.intValue();
				if (shouldTraceMore)
					strSendStatus += ". Adjustment = " + Integer.toString(packetsSentInEffectiveSendRateCalcInterval.intValue()) + ". To Send = " + Integer.toString (intendedSend) + "] ";
				if (intendedSend <= 0)  // allowance used up: compute how long to wait
				{
					int packetsSent = packetsSentInEffectiveSendRateCalcInterval.intValue();
					// Over the allowance, the wait is the time the sent packets should have taken
					// minus the time elapsed. Example: 25 sent at 1000 packets per second after 20
					// ms gives a 5 ms wait.
					long reallyWaited = packetsSent * TimeUnit.SECONDS.toNanos(1) / ctrlPanel.getSendRatePacketPerSec() - timeLapsed;

	 				if (shouldTraceMore)
						strSendStatus += " [Wait calculations:  Packets sent = " + Integer.toString(packetsSentInEffectiveSendRateCalcInterval.intValue()) + ". Send rate = " + Integer.toString(ctrlPanel.getSendRatePacketPerSec()) + ", timeLapse = " + 
	 					Long.toString(timeLapsed) + ".  To Wait = " + Long.toString(reallyWaited) + "  ] ";
	 				
	 				// fall back to the inter-packet interval to prevent constant spinning
	 				if (reallyWaited <= 0)
	 				{
	 					// If that wait is non-positive, the remaining inter-packet gap since the
	 					// last send is used instead, and then a full gap, so the sender never
	 					// returns a zero wait.
	 					reallyWaited =  interSendTime - (System.nanoTime() - lastPacketSendTime);
	 					if (reallyWaited <= 0)
	 					{
	 						reallyWaited = interSendTime;
			 				if (shouldTraceMore)
								strSendStatus += " [Wait calculations:  Calculated time is negative, use inter-packet interval =" + Long.toString (interSendTime) + " ] ";
						}
	 				}
	 				if (shouldTraceMore)
	 					Trace.println(Trace.level_64, streamIDString + "Send Thread: processPacketSend: Exit. " + Long.toString(reallyWaited) + " (Exceed Send Rate). [" + Integer.toString(sendQue.size()) + "]" + strSendStatus);
	 				return(reallyWaited);
	 			}
			}
			
		    // throttle to one packet if the rate since the last STAT exceeds the target rate
		    long quotaTimeLapsed = System.nanoTime() - sendQuotaIntervalStartTime.longValue();
			// If the rate over the current STAT period already exceeds the target, only one packet
			// is allowed and the window restarts.
			if (quotaTimeLapsed > 0 && (int)((numberPacketsSentDuringStatsPeriod.longValue() * TimeUnit.SECONDS.toNanos(1)) / quotaTimeLapsed) > ctrlPanel.getSendRatePacketPerSec())
			{
				if (shouldTraceMore)
					strSendStatus += " [ Since = " + Long.toString(quotaTimeLapsed) + ". Inst. rate =  " + Integer.toString((int)((numberPacketsSentDuringStatsPeriod.longValue() * TimeUnit.SECONDS.toNanos(1)) / quotaTimeLapsed)) + ", Target rate = .  Inst. rate > target rate.  To Send = 1 ] ";
				intendedSend = 1;
				packetsSentInEffectiveSendRateCalcInterval.set(0);
				startEffectiveSendRateCalcInterval.set(System.nanoTime());
			}
			
			// cap the allowance at the send rate and the queue capacity
			int maxSendAttempts = Math.min(ctrlPanel.getSendRatePacketPerSec(), ctrlPanel.getSendQueCapacity());
			if (intendedSend > maxSendAttempts)
			{
				intendedSend = maxSendAttempts;
				packetsSentInEffectiveSendRateCalcInterval.set(0);
				startEffectiveSendRateCalcInterval.set(System.nanoTime());
				if (shouldTraceMore)
					strSendStatus += " [ Number of packets to send exceeds available capacity.  Reset Send Rate Interval. To Send = " + Integer.toString (intendedSend) + " ]";
			}
			
			if (shouldTraceMore)
				Trace.println(Trace.level_64, streamIDString + "Send Thread: processPacketSend(): Packet at head of queue has Sequence ID: " + Long.toString(packetHead.getSequenceID()) + 
						".  Queue size = " + Integer.toString(sendQue.size()) + 
						". Send rate = " + Integer.toString(ctrlPanel.getSendRatePacketPerSec()) + " (Pkt/s).  Send allowance " + Integer.toString(intendedSend));
		}

	    synchronized (congestionLock)
	    {
			// STAT silence is tracked only while lastStatMessageReceived is non-zero and the rate
			// is adaptive. Example: a 1000 ms stats interval reacts after 3000 ms without a STAT.
			if (lastStatMessageReceived != 0 && bForceStaticRate == false)
	    	{
	    		long nowMSeconds = System.currentTimeMillis();
	    		if (nowMSeconds - lastStatMessageReceived > destinationStatsInterval*3)
	    		{
	    			// The first detection starts the give-up timer. Once silence has outlasted the
	    			// retransmit timeout, the connection is shut down with reason 1.
	    			if (startGiveUpTimer == 0)
	    				startGiveUpTimer = nowMSeconds;
	    			else if (nowMSeconds - startGiveUpTimer > ctrlPanel.getRetransmitTimeout())
	    			{
		    			Trace.println(Trace.level_1, streamIDString + "Send Thread: sendPackets(): Detecting UDP delivery failure longer than acceptable timeout. Disconnecting.");
		    			// don't wait forever if we can't get packets through
	    				initiateShutdown(1);	// UDP timeout
		    			return (INFINITE);
	    			}
	    			// Both the first and any later detection cut the rate by 50. Moving the
	    			// timestamp to now means the next cut needs another three silent intervals.
	    			lastStatMessageReceived = nowMSeconds;
	    			int newRate = 50;	// 50%
	    			ctrlPanel.decreaseSendRate(newRate);
		    		Trace.println(Trace.level_1, streamIDString + "Send Thread: processPacketSend: " + 
		    				"Decreased send rate by  " + Integer.toString(newRate) + "% (to " + Integer.toString(ctrlPanel.getSendRateKBPerSec()) + "KBps)(Missing STATS, congestion is assumed) ");
		    		System.out.println  (streamIDString + "Send Thread: processPacketSend: " + 
		    				"Decreased send to " + Integer.toString(ctrlPanel.getSendRateKBPerSec()) + " (Missing STATS, congestion is assumed) ");
				}
			}
	    }
	    	
	 	// keep the packets flowing while we wait for acks
		actualSent = 0;

		int nQueueHead = 0;
		int nSkipped = 0;
		int nSizeAtStart = sendQue.size();
		boolean setMonitor = false;
		
		if (shouldTraceProfiler)
		    numberTimesProcessSendQueue++;
                    
		// Pruning right before the send loop keeps acknowledged packets from being resent in this
		// pass.
		prune();

                    // what we have
		if (shouldTraceProfiler)
		{
                        nSizeAtStart = sendQue.size();
                        Trace.println(Trace.level_2048, "Prf.9.3 Send Loop Start:..Intend to Send = " + Integer.toString(intendedSend) + ", Start Queue Size = " + Integer.toString(nSizeAtStart));
                        startSendTime = System.nanoTime();
                    }
		// The loop visits the whole queue but sends only while actualSent is below intendedSend.
		// After that the remaining entries are skipped.
		for (int i=0; i<sendQue.size() && haltUDPSend == false; i++)
	 	{
	 		if (socketImpl.shutdownPending)
	 		{
	 			if (shouldTraceProfiler)
	 			    Trace.println(Trace.level_2048, "Send Thread: processPacketSend: Exit. (Shutdown pending) Queue Size =" + Integer.toString(sendQue.size()));
	 			return INFINITE;
	 		}    

	 		MPHPacket packet = sendQue.get(i);
	 		long seqID = packet.getSequenceID();
	 		if (actualSent < intendedSend)
	 		{
                            nQueueHead++;
                            // NACKed packets are checked first. If one is not yet due, its
                            // remaining time may shorten the returned wait.
                            if (m_PriorityList.findExact(seqID) >=0)
                            {
                    		long timeCheck = ctrlPanel.isTimetoSend(packet.getTimeSend(), true);
                        	if (timeCheck == 0)
                        	{
                        		if (sendPacket(packet) == false)
                        		{
                    				if (shouldTraceDetail)
                    					Trace.println(Trace.level_4096, streamIDString + "Send Thread: processPacketSend: Exit. (Send Packet failed) INFINITE [" + Integer.toString(sendQue.size()) + "]");
                    				nextSendTime = INFINITE;
                    				break;
                        		}
                        		else
                        			nPriority++;
                        		actualSent++;
                    			if (shouldTraceProfiler)
                    			{
                    			    if (sendMonitorOn == false)
                    			    {
                    				    sendMonitorOn = true;
                    				    Trace.println(Trace.level_2048, "Prf.9.5 Started sending..");
                    			    }
                    			    setMonitor = true;
                    			    numberPacketsSent++;
                    			}
	                    		m_PriorityList.remove(seqID);
	                    		// After a send the wait becomes the inter-packet gap. A later
	                    		// packet that is not yet due can still lower it to its own
	                    		// remaining time.
	                    		nextSendTime = interSendTime;
	                    		if (shouldTraceMore)
	                    			sentPriorityRange.add(packet.getSequenceID());
	                    	}
	                    	else
	                    	{
	                    		if (timeCheck < nextSendTime)
	                    			nextSendTime = timeCheck;
	                    	}
                            }
                            else if (packet.getTransmitCount() == 0)	// not in priority list, never sent - send first pass only
                            {
	    		            	if (sendPacket(packet) == false)
	                    		{
	                				if (shouldTraceDetail)
	                					Trace.println(Trace.level_4096, streamIDString + "Send Thread: processPacketSend: Exit. (Send Packet failed) INFINITE [" + Integer.toString(sendQue.size()) + "]");
	                				nextSendTime = INFINITE;
	                				break;
	                    		}
	             		    	else
	             		    		nNormalPass1++;
	            		    		
	            		    		actualSent++;
	        	                    if (shouldTraceProfiler)
	                    			{
	        	                        if (sendMonitorOn == false)
	                    			    {
	                    				    sendMonitorOn = true;
	                    				    Trace.println(Trace.level_2048, streamIDString + "processpacketSend: Started sending..");
	                    			    }
	        	                        setMonitor = true;
	                    			    numberPacketsSent++;
	                    			}
	            		    	nextSendTime = interSendTime;
	            		    	if (shouldTraceMore)
	            		    		sentNewRange.add(packet.getSequenceID());
                            }
                            else
                            {     
	                        	// A packet already sent and neither acknowledged nor NACKed is
	                        	// resent only when its retransmit check returns 0.
	                        	long timeCheck = ctrlPanel.isTimetoSend(packet.getTimeSend(), false);
	                        	if (timeCheck == 0)
	                        	{
	                        		if (sendPacket(packet) == false)
	                        		{
	                    				if (shouldTraceDetail)
	                    					Trace.println(Trace.level_4096, streamIDString + "Send Thread: processPacketSend: Exit. (Send Packet failed) INFINITE [" + Integer.toString(sendQue.size()) + "]");
	                    				nextSendTime = INFINITE;
	                    				break;
	                        		}
	                                else
	                                    nNormalPass2++;
	                        		
	                        		actualSent++;
	                    			if (shouldTraceProfiler)
	                    			{
	                    			    if (sendMonitorOn == false)
	                    			    {
	                    				    sendMonitorOn = true;
	                    				    Trace.println(Trace.level_2048, streamIDString + "processpacketSend: Started sending..");
	                    			    }
	                    			    setMonitor = true;
	                    			    numberPacketsSent++;
	                    			}
	                        		nextSendTime = interSendTime;
	                        		if (shouldTraceMore)
	                        			sentStaleRange.add(packet.getSequenceID());
	                        	}
	                        	else
	                        	{
	                        		if (timeCheck < nextSendTime)	// so we can report soonest remaining
	                        			nextSendTime = timeCheck;
	                        		nSkipped++;
	                        	}
                            }
	 		}
	 	}
	
		long lastPacketTime = System.nanoTime();

	 	if (shouldTraceMore)
	 	{
	 		for (int i=0; i<sentPriorityRange.size(); i++)
	 		{
	 			MPHRange r = sentPriorityRange.get(i);
				Trace.println(Trace.level_64, streamIDString + "Send Thread: processPacketSend(): Sent priority packets in range :  " + Long.toString(r.start) + " - " + Long.toString(r.end));
	 		}
	 		sentPriorityRange.clear();
	 		
	 		for (int i=0; i<sentNewRange.size(); i++)
	 		{
	 			MPHRange r = sentNewRange.get(i);
				Trace.println(Trace.level_64, streamIDString + "Send Thread: processPacketSend(): Sent new packets in range :  " + Long.toString(r.start) + " - " + Long.toString(r.end));
	 		}
	 		sentNewRange.clear();
	 		
	 		for (int i=0; i<sentStaleRange.size(); i++)
	 		{
	 			MPHRange r = sentStaleRange.get(i);
				Trace.println(Trace.level_64, streamIDString + "Send Thread: processPacketSend(): Sent stale packets in range :  " + Long.toString(r.start) + " - " + Long.toString(r.end));
	 		}
	 		sentStaleRange.clear();
	        }
	 	// Counts this pass's sends against the window so the next allowance subtracts them.
	 	packetsSentInEffectiveSendRateCalcInterval.getAndAdd(actualSent); // used to optimize time lapse calculations.  don't send packets more often than intended
	 	
	    synchronized (congestionLock)
	    {
			// An empty queue stops STAT-silence tracking, because an idle sender should not read
			// missing STATs as congestion.
			if (sendQue.size() == 0)
			{
				lastStatMessageReceived = 0;
				startGiveUpTimer = 0;
			}
	    }

		if (shouldTraceDetail)
			Trace.println(Trace.level_4096, streamIDString + "processpacketSend: synchronizing on lockSendQueueCapacity");
		synchronized (lockSendQueueCapacity)
		{
			if (shouldTraceDetail)
				Trace.println(Trace.level_4096, streamIDString + "processpacketSend: obtained lock on lockSendQueueCapacity");
			// Wakes a drain waiter if this pass emptied the queue.
			if (sendQue.size() == 0)
			{
				if (shouldTraceDetail)
					Trace.println(Trace.level_4096, streamIDString + "Send Thread: processPacketSend: synchronizing on lockSendQueueEmpty");
				synchronized (lockSendQueueEmpty) {
					if (shouldTraceDetail)
						Trace.println(Trace.level_4096, streamIDString + "Send Thread: processPacketSend: Notify on lockSendQueueEmpty");
					lockSendQueueEmpty.notify();
				}
				if (shouldTraceDetail)
					Trace.println(Trace.level_4096, streamIDString + "processpacketSend: release on lockSendQueueEmpty");
			}
		}
		if (shouldTraceDetail)
	 		Trace.println(Trace.level_4096, streamIDString + "processpacketSend:release lockSendQueueCapacity");
	 	

		if (shouldTraceMore)
			Trace.println (Trace.level_64, streamIDString + "Send Thread: processPacketSend(): Finished processing  send queue. Intended send = " + Integer.toString(intendedSend) + 
					", Actual Sent = " + Integer.toString(actualSent) + strSendStatus);
   	    if (shouldTraceProfiler)
	 	{
	 		Trace.println (Trace.level_2048, "Prf.9.0 ,= " + Integer.toString(nSizeAtStart)
			        + "," + Integer.toString(sendQue.size())
			        + "," + Integer.toString(nQueueHead)
			        + "," + Integer.toString(nSkipped)
					+ "," + Integer.toString(intendedSend)
					+ "," + Integer.toString(actualSent)
					+ "," + Integer.toString(ctrlPanel.getSendRatePacketPerSec())
					+ "," + Long.toString(lastPacketTime-startSendTime)	// time processing send packet 
			        + "," + Long.toString((System.nanoTime()-lastPacketTime))
			        + "," + Long.toString(timeWaited)
			        + "," + Integer.toString(nNormalPass1)
			        + "," + Integer.toString(nPriority)  
			        + "," + Integer.toString(nNormalPass2)  
				);

			// The profiler summary closes a sending streak when this pass sent nothing after
			// earlier sends, or when sending failed. Otherwise it accumulates unused allowance.
			if (setMonitor == false && sendMonitorOn == true || (nextSendTime == INFINITE))
			{
				sendMonitorOn = false;
				Trace.println(Trace.level_2048, "Prf.9.5 processpacketSend: Stopped sending. #Entries = " + Long.toString(numberTimesProcessSendQueue) + ", PacketsSent = " + Long.toString(numberPacketsSent) + ", Unused capacity = " + Long.toString(surplusSendCapacity));
				numberTimesProcessSendQueue= 0;
				numberPacketsSent= 0;
				surplusSendCapacity = 0;
			}
			else
				surplusSendCapacity += (intendedSend - actualSent);
		}
   	    if (shouldTraceProfiler)
            processPackeSendExitTime = System.nanoTime();
		
		return(nextSendTime);
	}        	  	
	
	class SeqIDComparator implements Comparator<MPHPacket>
	{
        /**
         * Orders packets by ascending sequence ID. Explicit comparisons avoid the overflow that
         * subtracting two longs and casting to int could cause.
         */
        public int compare(MPHPacket left, MPHPacket right)
        {
                if (left.getSequenceID() > right.getSequenceID())
                        return 1;
                else if (left.getSequenceID() < right.getSequenceID())
                        return -1;
                else // seqID are equal
                        return 0;
        }

	}

	public boolean isSendQueEmpty()
	{
		return sendQue.size() == 0;
	}

	public int getSendQueueSize()
	{
		return sendQue.size();
	}
	
	/**
	 * Waits until notified or until millisecs elapse; 0 waits without limit, as with Object.wait.
	 * The caller must recheck isSendQueEmpty, since a return does not prove the queue drained.
	 */
	public void sendQueEmptyLock (long millisecs) throws InterruptedException
	{
		synchronized (lockSendQueueEmpty) {
			lockSendQueueEmpty.wait(millisecs);
		}
	}

	public boolean isSendQueFull()
	{
		// Full at or above the configured capacity, so writers stop before the list grows past it.
		return sendQue.size() >= ctrlPanel.getSendQueCapacity();
	}
	
	/**
	 * Waits without a timeout until some thread notifies lockSendQueueCapacity. The caller should
	 * recheck isSendQueFull afterwards.
	 */
	public void sendQueFullLock () throws InterruptedException
	{
            if (Trace.shouldTrace(Trace.level_2048))
            	Trace.println(Trace.level_2048, "Prf.4.0 - sendQueFullLock Waiting for Send Queue Room)");
            long start = System.nanoTime();
            synchronized (lockSendQueueCapacity) {
                lockSendQueueCapacity.wait();
            }
            if (Trace.shouldTrace(Trace.level_2048))
                Trace.println(Trace.level_2048, "Prf.4.1 - sendQueFullLock Return from wait Send Queue Room. Wait time = " + Long.toString(System.nanoTime() - start) + " ns.");
	}

	// return the version this end will honor - at most STORM_VERSION
	public int negotiateVersion (int storm_ver)
	{
		// Takes the lower of the peer's version and STORM_VERSION. Example: peer 1 gives 1 and
		// peer 3 gives 2.
		if (storm_ver < STORM_VERSION)
			stormVersion = storm_ver;
		else
			stormVersion = STORM_VERSION;
		if (Trace.shouldTrace(Trace.level_1))
			Trace.println(Trace.level_1, streamIDString + "*** Negotiated Storm Version " + Integer.toString(stormVersion) + ".");
		System.out.println(streamIDString + "*** Negotiated Storm Version " + Integer.toString(stormVersion) + ".");
		return stormVersion;
	}
	public int getStormVersion()
	{
		return(stormVersion);
	}

	/**
	 * initiateShutdown - stop sending, release blocked writers and shut down input
	 *  
	 * @param reason
	 */
	public synchronized void initiateShutdown(int reason)
	{
		// Marks the socket for shutdown, records the reason, and empties the queue. One waiter on
		// each lock is then woken before input is shut. processPacketSend calls this with reason 1
		// on prolonged STAT silence.
		socketImpl.shutdownPending = true;
		socketImpl.shutdownReason = reason;
		clearSendQueue();
		synchronized (lockSendQueueCapacity)	// if blocked on Send Queue Capacity
		{
			synchronized (lockSendQueueEmpty)
			{
				lockSendQueueEmpty.notify();
			}
			lockSendQueueCapacity.notify();
		}
		try {
			socketImpl.shutdownInput();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stopUDP()
	{
		// The sender thread keeps running and handling tasks but stops sending datagrams.
		haltUDPSend = true;
	}
	
	
//****************************
//         		protocol functions
//****************************
	/**
	 * 
	 * @param message
	 * @throws IOException
	 */
	private void processMessageReceived(MPHMessage message) throws IOException 
	{
		// Can run on either thread: the protocol thread via a MessageReceived task, or the sender
		// thread via its own queue.
		int msgNum = message.getMsgNum();
		boolean shouldTraceMore = Trace.shouldTrace(Trace.level_64);
		switch (message.getType())
		{
			case Ack:
				long timeEntered = System.nanoTime();
				ByteBuffer bb = ByteBuffer.wrap(message.data());
				int nPacketsACKed = 0;
				lastACKMessageNum = msgNum;
				long timeStamp = 0;
        		// ACK body layout: an optional long timestamp, an int count of ACK ranges, that
        		// many start/end long pairs, then an optional int count of NACK ranges and their
        		// pairs.
        		if (stormVersion > 1)
        			timeStamp = bb.getLong();
				if (shouldTraceMore)
					Trace.println(Trace.level_64, streamIDString + "Send Thread: processMessageReceived():  "+	"Processing ACK/NACK message [No.: " + Integer.toString(msgNum) + 
							"]" + "[Sent: " + Long.toString(timeStamp) + "]");
				
				// pull out ACK ranges
				int nACKs = bb.getInt();
				MPHRange sequenceRange = null;
				long timeAfterParameters = System.nanoTime();
				// Each range is inclusive. Example: 100-104 counts as 5 packets. A single-ID range
				// is added as one ID. Ranges go to the prune list, and prune removes them on the
				// next send pass.
				while (nACKs-- > 0 && bb.remaining() > 0)
				{
					long start = 0;
					long end = 0;
					try
					{
						start = bb.getLong();
						end = bb.getLong();
						if (shouldTraceMore)
							Trace.println(Trace.level_64, streamIDString + "Send Thread: processMessageReceived(): [No.: " + Integer.toString(msgNum) + "] Received ACK for range : " + Long.toString(start) + " - " + Long.toString(end) + ", Count = " + Long.toString(end-start+1));
						
						if (start == end)
							m_PruneList.add(start);
						else
						{
							sequenceRange = new MPHRange(start);
							sequenceRange.setEnd(end);
							m_PruneList.add(sequenceRange);
							sequenceRange = null;
						}
						nPacketsACKed += end-start+1;
					}
					catch (BufferUnderflowException e)
					{
						// A truncated body stops parsing. Ranges already added stay on the lists.
						System.out.println(streamIDString + "Send Thread: processMessageReceived(): Malformatted ACK message received.");
						Trace.printException(e, streamIDString + "Send Thread: processMessageReceived(): Malformatted ACK message received.");
						return;
					}
				}
				long timeAfterAcks = System.nanoTime();
				long timeACK = timeAfterAcks - timeAfterParameters; 

				// The first ACK that yields any prune entries confirms the connection and restores
				// the saved retransmit timeout.
				if (bConnectionConfirmed == false && m_PruneList.size() > 0)
				{
					bConnectionConfirmed = true;
					if (savedRetransmitTimeout > 0)
						ctrlPanel.setRetransmitTimeout(savedRetransmitTimeout);
					if (shouldTraceMore)
						Trace.println(Trace.level_64, streamIDString + "Send Thread: processMessageReceived: Connection confirmed. Reset retransmit timeout from 5 sec to " + Long.toString(TimeUnit.MILLISECONDS.toSeconds(savedRetransmitTimeout)));
				}
	        	sequenceRange = null;            	
				
				// pull out NACK ranges
	        	int nNACKs = 0;
	        	// The NACK count is read only if more than four bytes remain. A body that ends
	        	// after the ACK ranges leaves it at 0.
	        	if (bb.remaining() > 4)
	        		nNACKs = bb.getInt();
				while (nNACKs-- > 0 && bb.remaining() > 0)
				{
					long start = 0;
					long end = 0;
					try
					{
						start = bb.getLong();
						end = bb.getLong();
						if (shouldTraceMore)
							Trace.println(Trace.level_64, streamIDString + "Send Thread: processMessageReceived(): [No.: " + Integer.toString(msgNum) + "] Received NACK for range : " + Long.toString(start) + " - " + Long.toString(end) + ", Count = " + Long.toString(end-start+1));
						
						// NACKed IDs go to the priority list, which processPacketSend checks
						// before new and stale packets.
						if (start == end)
							m_PriorityList.add(start);
						else
						{
							sequenceRange = new MPHRange(start);
							sequenceRange.setEnd(end);
							m_PriorityList.add(sequenceRange);
							sequenceRange = null;
						}
					}
					catch (BufferUnderflowException e)
					{
						System.out.println(streamIDString + "Send Thread: processMessageReceived(): Malformatted NACK message received.");
						Trace.printException(e, streamIDString + "Send Thread: processMessageReceived(): Malformatted NACK message received.");
						return;
					}
				}
				Long tAfterNACKs = System.nanoTime();
				long tNACK = tAfterNACKs - timeAfterAcks;
				long tAll = tAfterNACKs - timeEntered;
		        if (Trace.shouldTrace(Trace.level_2048))
		        	Trace.println(Trace.level_2048, "Prf.6.0 tAll= "+ Long.toString(tAll) +" tACKs= "+ Long.toString(timeACK) +" tNACKs= "+ Long.toString(tNACK)); 
				break;
			case Stat:
				synchronized (congestionLock)
				{
					// Any STAT resets the give-up timer. Silence tracking restarts only while
					// packets are still queued.
					startGiveUpTimer = 0;	// any stat will qualify reset our give up clock
					if (sendQue.size() > 0)
						lastStatMessageReceived = System.currentTimeMillis();
					else
						lastStatMessageReceived = 0;
				}
				ByteBuffer buf = ByteBuffer.wrap(message.data());
				long statTimeStamp = 0;
        		if (stormVersion > 1)
        			statTimeStamp = buf.getLong();
				if (shouldTraceMore)
					Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processMessageReceived: "+ "Processing STAT." + "[Sent: " + Long.toString(statTimeStamp) + "]");
				// These fields are read in the order sendStats writes them: loss rate, total
				// received, received this period, discarded, duplicates and receive rate.
				int nPacketLoss = buf.getInt();	// network loss rate reported by the other end
				int totalReceived = buf.getInt();
				int numberReceived = buf.getInt();
				int dontcare = buf.getInt();	// discarded at the other end during the period
				int dupCount = buf.getInt();
				int rate = buf.getInt();	// average receive rate at the other end
				
				long timeNow = System.nanoTime();
				// determine delta values
				int nPacketThisPeriod = numberReceived;
				int nDiscardedThisPeriod = dontcare;
				int nPacketThreadAvg3 = 0;
				int instantSendRate = 0;
				int packetsSentInEffectiveCalcInterval = 0;
				boolean bSendQuotaUnderused = false;
				ctrlPanel.incrementPacketsArrivedAtOtherEnd(numberReceived);
				
		        int nRetransmit = ctrlPanel.getRetransmittedCount() - packetsRetransmittedAtStartOfStatsPeriod;
		        packetsRetransmittedAtStartOfStatsPeriod = ctrlPanel.getRetransmittedCount();
        		packetsSentInEffectiveCalcInterval = numberPacketsSentDuringStatsPeriod.intValue();
				// The first STAT only starts the sender's period. Later STATs compute the
				// instantaneous send rate. Example: 500 packets in 0.25 s gives 2000.
				if (sendQuotaIntervalStartTime.longValue() == 0)
				{
					numberPacketsSentDuringStatsPeriod.set(0);
					sendQuotaIntervalStartTime.set(timeNow);
				} 
				else
				{
	                long timeLapsed = 0;
					timeLapsed = System.nanoTime() - sendQuotaIntervalStartTime.longValue();
	                if (timeLapsed > 0)
               		{
	                    long sendQuota = ctrlPanel.getSendRatePacketPerSec() * TimeUnit.SECONDS.toNanos(1);
	                    // bSendQuotaUnderused is set when the packets sent fall short of sendQuota
	                    // by more than 10 percent of it. Rate adaptation below runs only when it
	                    // is set.
	                    if (numberPacketsSentDuringStatsPeriod.intValue() < sendQuota && ((100*(sendQuota - numberPacketsSentDuringStatsPeriod.intValue()))/sendQuota) > 10)
	                    {
	                        bSendQuotaUnderused = true;
	                    }
	                	instantSendRate = (int)(numberPacketsSentDuringStatsPeriod.longValue() * TimeUnit.SECONDS.toNanos(1) / timeLapsed);
					}
					nPacketThreadAvg3 = ctrlPanel.getAverageSendRate();
			        if (Trace.shouldTrace(Trace.level_1024))
			            Trace.println(Trace.level_1024, streamIDString + "RA-: [No.: " + Integer.toString(msgNum) + "] Send Rate calculations. Packets Sent = " + numberPacketsSentDuringStatsPeriod.toString() + ", Time (ns)= " + Long.toString(timeLapsed) + ", Inst. rate = " + Integer.toString (instantSendRate) + ", Average rate = " + Integer.toString(nPacketThreadAvg3)); 
				}

				ctrlPanel.updateRemoteDuplicateRate(numberReceived, dupCount);
				                	
				// Adapt
				if (bSendQuotaUnderused && bForceStaticRate == false)
					adaptSendRate  (msgNum, nPacketLoss, totalReceived, nPacketThisPeriod, nDiscardedThisPeriod, rate, nPacketThreadAvg3, instantSendRate, packetsSentInEffectiveCalcInterval);
				
				// The STAT period restarts here whether or not adaptation ran.
				numberPacketsSentDuringStatsPeriod.set(0);
				sendQuotaIntervalStartTime.set(System.nanoTime());
				
				if (Trace.shouldTrace(Trace.level_32768))
				{
					if (rate < 0)
						rate = 0;
					if (nPacketThreadAvg3 < 0)
						nPacketThreadAvg3 = 0;
					Trace.printStatLine(Trace.level_32768, "STORM-STAT-: [No.: " + Integer.toString(msgNum) + "] " + "RCVD = " + Integer.toString (nPacketThisPeriod) + 
							", DISC = " + Integer.toString (nDiscardedThisPeriod) + 
							", DUP = " + Integer.toString (dupCount) + 
							", Meas. SEND/RCV Rate = " + Integer.toString (nPacketThreadAvg3) + ", " + Integer.toString(rate) + 
							", target Send Rate =" + Integer.toString(ctrlPanel.getSendRatePacketPerSec()) + 
							", Inst. rate = " + Integer.toString(instantSendRate) + 
							", packets sent this interval = "  + Integer.toString(packetsSentInEffectiveCalcInterval)+ 
							", Total SEND/RECV = " + Integer.toString(ctrlPanel.getPacketsSent()) + ", " + Integer.toString(totalReceived) +
							", Network Loss Rate = " + Integer.toString(nPacketLoss) +
							".  Numberetransmits  = "  + Integer.toString(nRetransmit));
				}
				break;
			case Payload:
		    	// A Payload message marks the peer as not AFT, which stops STAT scheduling in the
		    	// run loop. The data goes straight to the input stream, bypassing sequencing.
		    	if (bOtherEndPointAFT)
		    		bOtherEndPointAFT = false;  
				if (shouldTraceMore)
					Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processMessageReceived: Processing PAYLOAD.");
				((AFTInputStream) socketImpl.getInputStream()).addLast(ByteBuffer.wrap(message.data()));
				break;
			case Disconnected:
				if (shouldTraceMore)
					Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processMessageReceived: Processing DISCONNECT.");
				System.out.println("Disconnected message received");
				if (Trace.shouldTrace(Trace.level_1) )
					Trace.println(Trace.level_1, streamIDString + "Protocol Thread: processmessageReceived: Disconnected. Closing input stream.");
				// Stops echo probing and shuts input. It then posts Flush so the sender thread
				// empties the send queue and wakes a drain waiter.
				mphEchoHandler.cancel();
				if (Trace.shouldTrace(Trace.level_1) )
					Trace.println(Trace.level_1, streamIDString + "Protocol Thread: processmessageReceived: Disconnected. Calling shutdownInput.");

				socketImpl.shutdownInput();
				if (Trace.shouldTrace(Trace.level_1) )
					Trace.println(Trace.level_1, streamIDString + "Protocol Thread: processmessageReceived: Disconnected. Adding Flush task for Send Thread.");
				
				addPacketSendTaskQueLast(new MPHTask (MPHTaskType.Flush, null));
				break;
			case B2A:
				if (shouldTraceMore)
					Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processMessageReceived: Processing ECHO.");
		    	// The echo reply is wrapped in a pooled packet only for the echo handler and is
		    	// returned to the pool right after.
		    	MPHPacket packet2 = MPHPacket.getPacket(ctrlPanel.getPacketSize());
				packet2.initialize(message.data());
				mphEchoHandler.processTCPEcho(packet2);
				MPHPacket.releasePacket(packet2);
				break;
			case Control:
				int param;
				if (shouldTraceMore)
					Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processMessageReceived: Processing Control Point.");
				ByteBuffer bbControl = ByteBuffer.wrap(message.data());
				// Control types other than the three constants are ignored, because this switch
				// has no default branch.
				switch (bbControl.getInt())
				{
				case MPHPacketHandler.ControlType_ACKINT:
					long nSeconds = bbControl.getInt();
					if (shouldTraceMore)
						Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processMessageReceived: Control Point Stats Activate = " + 
							Long.toString(TimeUnit.NANOSECONDS.toMillis(nSeconds)) + " ms.");
	                ctrlPanel.setBulkAckInterval(nSeconds);
					break;
				case MPHPacketHandler.ControlType_RTT:
					param = bbControl.getInt();
					if (shouldTraceMore)
						Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processMessageReceived: Control Point RTT = " + Integer.toString(param) + " ms.");
					break;
				case MPHPacketHandler.ControlType_STATSACTIVE:
					param = bbControl.getInt();
					if (shouldTraceMore)
						Trace.println(Trace.level_64, streamIDString + "Protocol Thread: processMessageReceived: Control Point Stats Active = " + (param == 0 ? "false." : "true."));
					// A value of 0 pauses stats; any other value resumes them.
					bStatsPaused = (param == 0);	// 0 = paused, anything else = active
					break;
				}
				break;
				
			default:
				if (Trace.shouldTrace(Trace.level_1))
					Trace.println(Trace.level_1, streamIDString + "Protocol Thread: processMessageReceived: UNKNOWN.");
			break;
		}
    }
    	
	/**
	 * sendStats
	 * @throws IOException
	 */
	void sendStats() throws IOException
	{
		if (shutdownThread)
			return;
		
		MPHMessage message = null;
	    {
			boolean shouldTraceMore = Trace.shouldTrace(Trace.level_64);
	 	    
	 		ByteBuffer byteBuffer = null;
	 		int numberReceived = 0;
	 		int discarded = 0;
	 		int dupCount = 0;
			int totalReceived = 0;
	
	 		// Shares the m_ACKList monitor with sendAcks. When shutdown is pending, no STAT is
	 		// built and the period counters are kept.
	 		synchronized (m_ACKList)
	        {
	 			if (Trace.shouldTrace(Trace.level_4096))
				Trace.println(Trace.level_4096, streamIDString + "Protocol Thread: sendStats(): Shutdown pending = " + Boolean.toString(socketImpl.shutdownPending));
	 			if (!socketImpl.shutdownPending)
	 			{
		 			long now = System.nanoTime();
					long elapsedNanoSec = (now - timeLastStatsSent);
					numberReceived = packetsReceivedDuringStatsPeriod;
					discarded = packetsDiscardedDuringStatsPeriod;
					dupCount = packetdDuplicatedDuringStatsPeriod;
					totalReceived = ctrlPanel.getPacketReceived();
			        int nPacketLoss = 0;
			        int nPackets = packetsLostDuringStatsPeriod + packetsReceivedDuringStatsPeriod;
					if (nPackets > 0)
					{
						// Example: 5 lost and 95 received give 5 percent. With history weight 75
						// and a previous rate of 8, the smoothed value is (600 + 125) / 100 = 7.
						nPacketLoss = (packetsLostDuringStatsPeriod * 100) / nPackets;
	                    networkLossRate = (ctrlPanel.getHistoryWeightNetworkLossRate() * networkLossRate + (100- ctrlPanel.getHistoryWeightNetworkLossRate()) * nPacketLoss) / 100;	// exponentially weight recent losses
					}
			        if (shouldTraceMore)
			        	Trace.println(Trace.level_64, streamIDString + "Protocol Thread: SendStats: Reporting loss rate = " + Integer.toString(networkLossRate));
	 				int statMessageSize = 7 * Integer.BYTES;
	 				if (stormVersion > 1)
	 					statMessageSize += Long.BYTES;	// if StormVersion , add Long for creation timestamp
	 				byteBuffer = ByteBuffer.allocate(statMessageSize);
	 				if (stormVersion > 1)
	    				byteBuffer.putLong(System.currentTimeMillis());
	
					byteBuffer.putInt(networkLossRate);	// loss rate %
					
	 				byteBuffer.putInt(totalReceived);
	 				byteBuffer.putInt(numberReceived); // received during period
	 				byteBuffer.putInt(discarded);	// dropped during period
	 				byteBuffer.putInt(dupCount);	// duplicates during period 
	 				
					int nReceiveRate = -1;
					if (Trace.shouldTrace(Trace.level_64))
						Trace.println(Trace.level_64, streamIDString + "Protocol Thread: sendStats(): Updating Receive Rate. Last Stat sent at " + Long.toString(timeLastStatsSent) + ".  Since " + Long.toString(elapsedNanoSec));
	 				// The receive rate is -1 until a STAT has been sent once. After that the
	 				// ctrlPanel average is reported; nRate is only traced.
	 				if (timeLastStatsSent > 0)
	 				{
	 					int nRate = (int)((TimeUnit.SECONDS.toNanos(1) * numberReceived) / elapsedNanoSec);
						nReceiveRate = ctrlPanel.getAverageReceiveRate();
						if (Trace.shouldTrace(Trace.level_1024))
							Trace.println(Trace.level_1024, streamIDString + "RA-: Receive Rate calculations. packets received = " + Integer.toString(numberReceived) + ", Time (ns)= " + Long.toString(elapsedNanoSec) + ", Inst. rate = " + Integer.toString (nRate) + ", Average rate = " + Integer.toString(nReceiveRate)); 
	 				}
					byteBuffer.putInt(nReceiveRate);
					packetsReceivedDuringStatsPeriod = 0;
					packetsDiscardedDuringStatsPeriod = 0;
					packetdDuplicatedDuringStatsPeriod = 0;
					packetsLostDuringStatsPeriod = 0;
	 			}
			}
	 		if	(byteBuffer != null)
	 		{
	 			message = new MPHMessage(MPHMessage.MPHMessageType.Stat, byteBuffer);
	 			if (shouldTraceMore)
	 			{
	 				Trace.println(Trace.level_64, streamIDString + "Protocol Thread: sendStats(): Sending STAT Message [No.: " + Integer.toString(message.getMsgNum()) + "].  " +
	 						"Number Received = " + Integer.toString(numberReceived) +
	 						" . Numbed duplicates = " + Integer.toString(dupCount) +
	 						" .  Number discarded = " + Integer.toString(discarded) + 
	 						" . Total received = " + Integer.toString(totalReceived) + 
	 						" . Network Loss Rate = " + Integer.toString(networkLossRate));
	 			}
	 			
	 			try
	 			{
					// Writes are serialized on cmdSocket so messages from different threads do not
					// interleave on the stream. timeLastStatsSent moves only after a successful
					// write.
					synchronized (socketImpl.cmdSocket)
					{
						socketImpl.cmdSocket.getOutputStream().write(message.bytes());
					}
					timeLastStatsSent = System.nanoTime();
	 			}
	 			catch (IOException io) {
	 				Trace.printException(io, streamIDString + "Protocol Thread: sendStats() failed. ");
	 				socketImpl.shutdownInput();
	 			}
	 		}
	 		byteBuffer = null;
	    }
	}

	/**
	 * sendAcks
	 * @throws IOException
	 */
	void sendAcks() throws IOException
	{
		MPHMessage message = null;
		boolean shouldTrace = Trace.shouldTrace(Trace.level_64);
	 	
	 	// create an ACK message and send it down to the other end
	 	int curraddr = 0;
		ByteBuffer byteBuffer = null;
		boolean buildACKs = false;
		
	 	{
	 		synchronized (m_ACKList)
	 		{
	 			// Nothing is sent once shutdown is pending.
	 			if (socketImpl.shutdownPending)
	 				return;
			    buildACKs = (m_ACKList.size() > 0 || m_NACKList.size() > 0);
			    if (buildACKs)
			    {
					int nACKPackets = 0;
		    		int constantByfferSize = Integer.BYTES;
		    		if (stormVersion > 1)
		    			constantByfferSize += Long.BYTES;
	 			    // Example: version 2 with 3 ACK ranges and 1 NACK range gives 12 + 48 + 4 + 16
	 			    // = 80 bytes.
	 			    int nBuffer = constantByfferSize + m_ACKList.size() * Long.BYTES * 2 + 
	 			    	(Integer.BYTES + m_NACKList.size() * (Long.BYTES * 2));	// ack ranges include 2 long for begin, end
	 			    byteBuffer = ByteBuffer.allocate(nBuffer);
	        		if (stormVersion > 1)
	        			byteBuffer.putLong(System.currentTimeMillis());
	 			    byteBuffer.putInt(m_ACKList.size());
				    for (int i=0; i<m_ACKList.size(); i++)
				    {
				    	MPHRange r = m_ACKList.get(i);
						if (shouldTrace)
							Trace.println(Trace.level_64, streamIDString + "Protocol Thread: sendAcks(): Sending ACK for range : " + Long.toString(r.start) + "-" + Long.toString(r.end)  + ". Count =" + Long.toString(r.end-r.start+1));
				    	byteBuffer.putLong(r.start);
				    	byteBuffer.putLong(r.end);
						nACKPackets += r.end-r.start+1;
				    }
			    	// Only the ACK list is cleared. The NACK ranges are repeated in every message
			    	// until the missing packets arrive.
			    	m_ACKList.clear();
			    	ctrlPanel.resetPacketReceivedSinceLastAck();
			    	byteBuffer.putInt(m_NACKList.size());
					for (int i=0; i<m_NACKList.size(); i++)
				    {
				    	MPHRange r = m_NACKList.get(i);
						if (shouldTrace)
							Trace.println(Trace.level_64, streamIDString + "Protocol Thread: sendAcks(): Sending NACK for range : " + Long.toString(r.start) + "-" + Long.toString(r.end)  + ". Count =" + Long.toString(r.end-r.start+1));
				    	byteBuffer.putLong(r.start);
				    	byteBuffer.putLong(r.end);
				    }
				}
	 		}
	 		if (buildACKs)
	 		{
		 		message = new MPHMessage(MPHMessage.MPHMessageType.Ack, byteBuffer);
				if (shouldTrace)
				{
					Trace.println(Trace.level_64, streamIDString + "Protocol Thread: sendAcks(): Sending ACK/NACK Message [No.: " +  Integer.toString(message.getMsgNum()) + "].  " +
							"Number Received = " + packetsReceivedDuringStatsPeriod +
							".  Number discarded = " + packetsDiscardedDuringStatsPeriod);
				}
				
				try
				{
					synchronized (socketImpl.cmdSocket)
					{
						socketImpl.cmdSocket.getOutputStream().write(message.bytes());
					}
				}
				catch (IOException io) {
					Trace.printException(io, streamIDString + "Protocol Thread: sendAcks() failed. ");
					// A failed ACK write shuts input and closes the socket.
					socketImpl.shutdownInput();
					socketImpl.close();
				}
	 		}
	 		byteBuffer = null;
		}
 	}

	/**
	 * Send thread - transmits queued packets at the target rate and handles sender tasks
	 */
	class MPHPacketSender extends Thread
	{
		private BlockingDeque<MPHTask> senderTaskQue = new LinkedBlockingDeque<MPHTask>();
		private long	ntPacketSend = INFINITE;
		/**
		 * A separate flag from the outer shutdownThread. It is set only by a Shutdown task on
		 * senderTaskQue.
		 */
		boolean			shutdownThread = false;
		/**
		 * Rate seen on the previous pass. It is compared each pass to detect a change in the
		 * target rate.
		 */
		private int		referenceSendRate = ctrlPanel.getSendRatePacketPerSec();
		long			startQueTime = 0;

		MPHPacketSender()
		{
			super("MPHPacketSenderThread");
		}

		public void run()
		{
			boolean shouldTraceProfiler = Trace.shouldTrace(Trace.level_2048);
			if (Trace.shouldTrace(Trace.level_64))
				Trace.println(Trace.level_64, streamIDString + "Send Thread: run: Thread running......");
			try
			{
				ntPacketSend = INFINITE;
				while (shutdownThread == false)
				{
					if (sendQue.size() > 0)
					{
						int sendRate = ctrlPanel.getSendRatePacketPerSec();
						if (referenceSendRate != sendRate)
						{
							// rate dropped: restart the timing of the packet at the head of the queue
							if (referenceSendRate > sendRate && sendQue.size() > 0)
							{
								MPHPacket packetHead = sendQue.get(0);
								packetHead.startTimeWatch();
								packetHead.setTimeSend(0);
							}
							referenceSendRate = sendRate;
						}
						ntPacketSend = processPacketSend();
					}
					else
						ntPacketSend = INFINITE;

					// After stopUDP the wait is forced to INFINITE, so the thread wakes only for
					// tasks.
					if (haltUDPSend && shutdownThread == false)
						ntPacketSend = INFINITE;

					if (Trace.shouldTrace(Trace.level_64))
					{
						if (ntPacketSend == INFINITE)
							Trace.println(Trace.level_64, streamIDString + "Send Thread: waiting for tasks : " + Long.toString(ntPacketSend) + " nanosecs (" + Long.toString(TimeUnit.NANOSECONDS.toMillis(ntPacketSend)) + " millisec) [INFINITE]");
						else
							Trace.println(Trace.level_64, streamIDString + "Send Thread: waiting for tasks : " + Long.toString(ntPacketSend) + " nanosecs (" + Long.toString(TimeUnit.NANOSECONDS.toMillis(ntPacketSend)) + " millisec)");
					}
					startQueTime = System.nanoTime();
					if (shouldTraceProfiler)
						Trace.println(Trace.level_2048, "Prf.10.1 Send Thread: Pending timeout or event..." + (ntPacketSend == INFINITE ? "INFINITE" : Long.toString(ntPacketSend) + " ns."));
					// A timeout returns null, which skips the drain loop and leads straight to
					// another processPacketSend call.
					MPHTask task = (ntPacketSend == INFINITE) ? senderTaskQue.take() : senderTaskQue.poll(ntPacketSend, TimeUnit.NANOSECONDS);
					if (shouldTraceProfiler)
					{
						String reason;
						if (task == null)
							reason = "Timeout";
						else
						{
							switch (task.getType())
							{
								case PacketSend:
									reason = "Packet Send";
									break;
								case MessageReceived:
									reason = "Message Received";
									break;
								case Shutdown:
									reason = "Shutdown";
									break;
								case Flush:
									reason = "Flush";
									break;
								default:
									reason = "Other";
									break;
							}
						}
						Trace.println(Trace.level_2048, "Prf.10.0 Send Thread: run: Back from taskQue poll.  Time spent = " + Long.toString(System.nanoTime() - startQueTime) + " ns.  reason = " + reason);
					}

					// drain all pending tasks
					while (task != null)
					{
						switch (task.getType())
						{
							case PacketSend:
								if (Trace.shouldTrace(Trace.level_64))
									Trace.println(Trace.level_64, streamIDString + "Send Thread: run: Process Packet Send task");
								synchronized (sendTaskPostedLock)
								{
									// Clearing the flag lets the next PacketSend post through. The
									// task itself needs no work, because waking the loop is its
									// purpose.
									if (bSendPacketTaskPosted)
										bSendPacketTaskPosted = false;
								}
								break;
							case MessageReceived:
								if (Trace.shouldTrace(Trace.level_64))
									Trace.println(Trace.level_64, streamIDString + "Send Thread: run: Process Message Received task");
								processMessageReceived(new MPHMessage(task.getTaskData()));
								break;
							case Shutdown:
								Manager.doSysOut("@@@ --- MULTIFILE ---  SenderThread Processing Shutdown task");
								if (Trace.shouldTrace(Trace.level_64))
									Trace.println(Trace.level_64, streamIDString + "Send Thread: run: Process Shutdown Thread task");
								shutdownThread = true;
								Manager.doSysOut("@@@ --- MULTIFILE ---  SenderThread Processing Clearing send queue.  packets in queue = " + Integer.toString(sendQue.size()));
								// The send queue is cleared and every capacity waiter woken, so
								// writers blocked on room are released before the thread exits.
								synchronized (lockSendQueueCapacity)
								{
									clearSendQueue();
									Manager.doSysOut("@@@ --- MULTIFILE ---  SenderThread Processing Notifying lockSendQueueCapacity << release output stream >>");
									lockSendQueueCapacity.notifyAll();
								}
								break;
							case Flush:
								Manager.doSysOut("@@@ --- MULTIFILE ---  SenderThread Processed Flush task");
								if (Trace.shouldTrace(Trace.level_64))
									Trace.println(Trace.level_64, streamIDString + "Send Thread: run: Process Flush task");
								clearSendQueue();
								synchronized (lockSendQueueCapacity)
								{
									synchronized (lockSendQueueEmpty)
									{
										lockSendQueueEmpty.notify();
									}
								}
								break;
							default:
								break;
						}
						if (shutdownThread)
							break;
						// The sender thread is the only taker from this queue, so after a non-null
						// peek the take returns without blocking. This drains every queued task
						// before the next send pass.
						task = senderTaskQue.peek();
						if (task != null)
							task = senderTaskQue.take();
					}
					if (shutdownThread)
						break;
				}
				Manager.doSysOut("@@@ --- MULTIFILE ---  SenderThread Exited run loop");
			}
			catch (Exception e)
			{
				Trace.printException(e, streamIDString + "Sender Thread:");
			}
			Trace.println(Trace.level_4096, streamIDString + "Send Thread: run: about to lock on lockSendQueueEmpty");
			// On exit, whether normal or by exception, the drain and capacity waiters are woken
			// and the queue cleared. The thread then reports its termination with 1.
			synchronized (lockSendQueueEmpty)
			{
				if (Trace.shouldTrace(Trace.level_4096))
					Trace.println(Trace.level_4096, streamIDString + "Send Thread: run: Notify on lockSendQueueEmpty");
				Manager.doSysOut("@@@ --- MULTIFILE ---  SenderThread Notified lockSendQueueEmpty");
				lockSendQueueEmpty.notify();
			}
			synchronized (lockSendQueueCapacity)
			{
				clearSendQueue();
				Manager.doSysOut("@@@ --- MULTIFILE ---  SenderThread Processing Notifying lockSendQueueCapacity << release output stream >>");
				lockSendQueueCapacity.notifyAll();
			}
			if (Trace.shouldTrace(Trace.level_64))
				Trace.println(Trace.level_64, streamIDString + "Send Thread: run: Thread terminating......");
			Manager.doSysOut("@@@ --- MULTIFILE ---  SenderThread added item to threadTerminateNotifier");
			threadTerminateNotifier.add(new Integer(1));
		}
	}

}
