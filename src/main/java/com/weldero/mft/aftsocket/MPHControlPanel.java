/*
 * Holds the tuning settings and running counters for a packet transport, and derives pacing
 * decisions from them. The send rate is stored both in KB per second and in packets per second.
 * setSendRateKBPerSec, setPacketSize, increaseSendRate and decreaseSendRate each recompute one
 * unit from the other through CalculateSendRate, so the two stay in step. The retransmit interval
 * starts at a fixed value and switches to one derived from the measured RTT once setAverageRTT
 * gets a positive sample; the duplicate rate reported by the remote side then widens it.
 * timeToNextAck and timeToNextStat return nanoseconds to wait, and they record the firing time
 * whenever they return zero. Only increaseSendRate, decreaseSendRate and the inner trim are
 * synchronized.
 */
package com.weldero.mft.aftsocket;

import com.weldero.mft.sshclient.Trace;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

public class MPHControlPanel
{
	/**
	 * Sliding-window count of updates, reported as a rate per second.  Used to get an instantaneous value
	 * for the send and receive rates.
	 * 
	 */
	private class TimeLimitedRunningAverage{
			/**
			 * Width of the window in nanoseconds. The constructor guarantees it is positive.
			 */
			private long timeWindow = 0;
			/**
			 * Timestamps with the newest at the head and the oldest at the tail, because update
			 * adds with addFirst.
			 */
			private LinkedList<Long> times = new LinkedList<Long>();
			/**
			 * Rejects a zero or negative window, so getAverage never divides by zero.
			 */
			public TimeLimitedRunningAverage(long timeWindow) throws IllegalArgumentException{
				if (timeWindow > 0)
					this.timeWindow = timeWindow;
				else
					throw new IllegalArgumentException("Exception: Running Average Window less than zero.");
			}
			/**
			 * Drops entries from the tail while they are older than the window, and stops at the
			 * first one still inside it. This only prunes correctly if the entries run from newest
			 * at the head to oldest at the tail.
			 */
			private synchronized void trim(long currentTimeAsOfNow){
				try{
					while (times.size() > 0) {
						if ((currentTimeAsOfNow - times.getLast()) > timeWindow){
							times.removeLast();						
							continue;
						}
						else
							break;
					}
				}
				catch (NoSuchElementException n){
					//this is only thrown by LinkedList if getLast() is called on empty list ... and it shouldn't because of the check above
				}
				catch (Exception e){
					e.printStackTrace();
				}
				
			}
			/**
			 * Prunes against System.nanoTime but stores the caller's timestamp, so timeReceived
			 * must come from System.nanoTime for the window comparison to make sense.
			 */
			public void update(long timeReceived){
				trim(System.nanoTime());
				times.addFirst(timeReceived);				
			}
			public void update(){
				long now = System.nanoTime();
				trim(now);
				times.addFirst(new Long(now));				
			}
			/**
			 * Turns the count of events in the window into a rate per second. For example, 60
			 * entries in a 300 ms window (300,000,000 ns) gives 60 * 1,000,000,000 / 300,000,000 =
			 * 200 per second.
			 */
			public int getAverage(){
				trim(System.nanoTime());
				try {
					if (timeWindow <=0)
						return 0;
					else
						return (int) ((times.size() * 1000000000l) / timeWindow);
				}
				catch (NoSuchElementException e){
					return 0;
				}
			}
	}
	/**
	 * Returns dataQuantity * unitSize / timePeriod without overflowing an int in the product, and
	 * returns 0 if any input is zero or negative. The quantity is cut into chunks of splitFactor,
	 * the largest count whose product with unitSize fits in an int. Each term rounds down. For
	 * example, (2048, 1024, 1460) gives splitFactor 2097151 and no whole chunks, then
	 * 2048*1024/1460 = 1436 packets per second. The reverse, (1436, 1460, 1024), gives
	 * 2,096,560/1024 = 2047 KB per second.
	 */
	private int CalculateSendRate(int dataQuantity, int unitSize, int timePeriod){
		if ((dataQuantity <= 0) || (unitSize <= 0) || (timePeriod <= 0))
			return 0;
		// split the quantity so the multiplication cannot overflow an int
		int splitFactor = (Integer.MAX_VALUE)/(unitSize);
		int q_middle = dataQuantity / splitFactor;
		int result = q_middle * ((splitFactor * unitSize) / timePeriod) + (dataQuantity%splitFactor) * unitSize / timePeriod;
		return result;
	}
	
	private int sendQueCapacity = 5000;
	private int receiveQueCapacity = 5000;
	private int packetSize = 1440;
	private int packetReceived = 0;
	private int packetDuplicated = 0;
	private int packetDelivered = 0;
	private int packetReceivedSinceLastAck = 0;
	private int reTransmittedCount = 0;
	private int packetsArrivedAtOtherEnd = 0;
	private int packetsSent = 0;
	private int duplicateRateAtRemote = 0;
	static int receiveBufferSize = 1048576;
	static int  sendBufferSize = 32768;
	/**
	 * This field is not read anywhere in this class.
	 */
	private int sendRateIncrement = -1;
	private int sendRatePacketPerSec = 1;  // (bytes per second / packetsize)
	
	/**
	 * A value of -1 means no cap. setMaximumSendRateKBPerSec accepts only -1 or a value of 1 or
	 * more.
	 */
	private int maximumSendRateKBPerSec = -1;	//in KB per sec
	/**
	 * Applied only when setSendRateKBPerSec runs; decreaseSendRate does not check it.
	 */
	private int minimumSendRateKBPerSec = 100;	
	private static int minPacketSize = 500;
	private int sendRateKBPerSec = 2048;	//in KB per sec
	private int thresholdLatencyForTCP = 10;
	
	private int sendRatePacketPerSec_Minimum 	=	1;
	/**
	 * Packets-per-second cap, where -1 means unlimited. It is computed from the packetSize in
	 * force when setMaximumSendRateKBPerSec runs, and setPacketSize does not recompute it.
	 */
	private int sendRatePacketPerSec_Maximum 	= -1;
	
	
	private long timeOfLastStats = 0;
	private long timeofLastAck = 0;
	/**
	 * Nanoseconds. Used by getRetransmitInterval until setAverageRTT receives a positive RTT.
	 */
	private long reTransmitInterval = TimeUnit.MILLISECONDS.toNanos(500);
	private long reTransmitIntervalRTT = TimeUnit.MILLISECONDS.toNanos(500);
	private long bulkAckInterval = TimeUnit.MILLISECONDS.toNanos(150);
	private int bulkAckSize = 1700;
	/**
	 * Milliseconds, unlike the nanosecond intervals around it.
	 */
	private long retransmitTimeout = TimeUnit.SECONDS.toMillis(15);
	/**
	 * Nanoseconds. setStatsInterval keeps it between minStatsInterval and maxStatsInterval.
	 */
	private long statsInterval = TimeUnit.MILLISECONDS.toNanos(300);  //default
	private long minStatsInterval = TimeUnit.MILLISECONDS.toNanos(50);  //nanoseconds in 50 milliseconds
	private long maxStatsInterval = TimeUnit.MILLISECONDS.toNanos(500);
	private int stalePacketThreshold = 2;
	private boolean retransmitPriority = false;
	
	private TimeLimitedRunningAverage averageReceiveRate = null;
	private TimeLimitedRunningAverage averageSendRate = null;
	
	/**
	 * A value of -1 means no RTT sample has been taken yet. getRetransmitInterval keys off this to
	 * choose between the fixed and the RTT-based interval.
	 */
	private long averageRTT= -1;
	private long pingInterval = TimeUnit.SECONDS.toMillis(1);
	
	private boolean pingActive = true;
	private int historyWeightNetworkLossRate = 0;
	private int toleratedLossRate = 15;
	private int minimumLossRate = 5;
	
	private int sendRateIncreasePercentage = 5;
	private int minSendRateIncreasePercentage = 5;
	private int maxSendRateIncreasePercentage = 80;
	

	private String remoteTraceFile = null;
	private int remoteTraceLevel = 0;
	private String rootForRemoteTrace = "";
	
	public String getRootForRemoteTrace() {
		return rootForRemoteTrace;
	}

	public void setRootForRemoteTrace(String rootForRemoteTrace) {
		this.rootForRemoteTrace = rootForRemoteTrace;
	}

	public String getRemoteTraceFile() {
		return remoteTraceFile;
	}

	public void setRemoteTraceFile(String remoteTraceFile) {
		this.remoteTraceFile = remoteTraceFile;

	}

	public int getRemoteTraceLevel() {
		return remoteTraceLevel;
	}

	public void setRemoteTraceLevel(int remoteTraceLevel) {
		this.remoteTraceLevel = remoteTraceLevel;
	}

	
	/**
	 * The order of these calls matters. setPacketSize converts the default 2048 KB/s into 1436
	 * packets per second at 1460 bytes, and setSendRateKBPerSec then applies the KB/s limits and
	 * recomputes the same value.
	 */
	MPHControlPanel(){
		this.setPacketSize(1460);
		this.setSendRateKBPerSec(2048);
		this.setHistoryWeightNetworkLossRate(40);
	}

	public void setIncreasePercentage(int percentage){
		this.sendRateIncreasePercentage = percentage;
	}
	public int getIncreasePercentage(){
		return this.sendRateIncreasePercentage;
	}
	/**
	 * Returns the current step and then doubles the stored one, capped at
	 * maxSendRateIncreasePercentage. Starting from 5, successive calls return 5, 10, 20, 40, 80,
	 * 80 and so on, until decreaseSendRate resets the step to 5.
	 */
	public int getAndIncreaseSendRateStepUpPercentage(){
		int returnPercent = sendRateIncreasePercentage;
		sendRateIncreasePercentage = (sendRateIncreasePercentage << 1);  //double it
		
		if (sendRateIncreasePercentage > maxSendRateIncreasePercentage)
			sendRateIncreasePercentage = maxSendRateIncreasePercentage; 
		return returnPercent;
	}
	
	/**
	 * Values below 1 are ignored. The current rate is not reclamped here; the new floor applies
	 * from the next setSendRateKBPerSec call.
	 */
	public void setMinimumSendRateKBPerSec(int thresh){
		if (thresh >=1)
			minimumSendRateKBPerSec = thresh;	
	}
	
	public int getMaximumSendRateKBPerSec(){
		return maximumSendRateKBPerSec;
	}
	
	/**
	 * Also derives the packet cap. For example, 1000 KB/s at 1460-byte packets gives
	 * 1,024,000/1460 = 701 packets per second. The current rate is left as it is; increaseSendRate
	 * clamps it later.
	 */
	public void setMaximumSendRateKBPerSec(int thresh){
		if (thresh >=1 || thresh == -1)	{
			maximumSendRateKBPerSec = thresh;
			sendRatePacketPerSec_Maximum = (maximumSendRateKBPerSec == -1)?-1:CalculateSendRate(thresh, 1024, packetSize);

		}	
	}
	
	public int getThresholdLatencyForTCP() {
		return this.thresholdLatencyForTCP;
	}
	
	public void setThresholdLatencyForTCP(int thresh){
		thresholdLatencyForTCP = thresh;
	}
	
	public int getMinimumLossRate(){
		return minimumLossRate;
	}
	
	public void setMinimumLossRate(int rate){
		minimumLossRate = rate;
	}
	
	public int getToleratedLossRate(){
		return toleratedLossRate;
	}
	
	public void setToleratedLossRate(int rate){
		toleratedLossRate = rate;
	}
	
	public int getHistoryWeightNetworkLossRate(){
		return historyWeightNetworkLossRate;
	}
	
	public void setHistoryWeightNetworkLossRate(int rate){
		historyWeightNetworkLossRate = rate;
	}	
	
	public boolean isPingActive(){
		return this.pingActive;
	}
	
	public void setPingActive(boolean value){
		pingActive = value;
	}
	
	/**
	 * Sizes below 500 are raised to 500, and packets per second are recomputed from the stored
	 * KB/s. For example, 400 becomes 500, and 2048 KB/s then gives 2,097,152/500 = 4194 packets
	 * per second.
	 */
	public void setPacketSize(int size){
		if (size < minPacketSize)
			size = minPacketSize;
		this.packetSize = size;
		this.sendRatePacketPerSec = CalculateSendRate(this.sendRateKBPerSec, 1024, this.packetSize);
	}
	
	/**
	 * Clamps the interval to between 50 and 500 ms and stores it in nanoseconds. For example, 20
	 * becomes 50 ms and 1000 becomes 500 ms.
	 */
	public void setStatsInterval(int milliseconds){
		
		long timeInNanoSeconds = TimeUnit.MILLISECONDS.toNanos(milliseconds);
		if (timeInNanoSeconds >= this.maxStatsInterval)
			this.statsInterval = this.maxStatsInterval;
		else if (timeInNanoSeconds <= this.minStatsInterval)
			this.statsInterval = this.minStatsInterval;
		else
			this.statsInterval = timeInNanoSeconds;
		
		if (Trace.shouldTrace(64))
			Trace.println(64, "setStatsInterval : new interval in milliseconds = " + Integer.toString(milliseconds) + ".  Interval used = " + Long.toString(TimeUnit.NANOSECONDS.toMillis(this.statsInterval)));
	}
	
	public long getStatsInterval(){
		return this.statsInterval;
	}
	
	/**
	 * Creates the 300 ms window on first use and records the current time as one send.
	 */
	public void updateAverageSendRate(){
		if (this.averageSendRate == null)
			this.averageSendRate = this.new TimeLimitedRunningAverage(TimeUnit.MILLISECONDS.toNanos(300));
		
		this.averageSendRate.update();
	}
	/**
	 * Reports 0 until updateAverageSendRate has been called at least once.
	 */
	public int getAverageSendRate(){
		if (this.averageSendRate == null)
			return 0;
		else
			return this.averageSendRate.getAverage();
	}
	
	/**
	 * Creates the 300 ms window on first use. timeReceived is expected in System.nanoTime units.
	 */
	public void updateAverageReceiveRate(long  timeReceived){
		if (this.averageReceiveRate == null)
			this.averageReceiveRate = this.new TimeLimitedRunningAverage(TimeUnit.MILLISECONDS.toNanos(300));
		
		this.averageReceiveRate.update(timeReceived);
	}
	public int getAverageReceiveRate(){
		if (this.averageReceiveRate == null)
			return 0;
		else
			return this.averageReceiveRate.getAverage();
	}
	public boolean isRetransmitPriority() {
		return retransmitPriority;
	}
	
	/**
	 * The percentage is capped at maxSendRateIncreasePercentage. If the rate is already at or
	 * above the cap, it snaps to the cap and returns early, and sendRateKBPerSec is not recomputed
	 * on that path.
	 */
	public synchronized void increaseSendRate(int percentIncrease){
		int oldsendRatePacketPerSec;

		if (percentIncrease > this.maxSendRateIncreasePercentage)
			percentIncrease = this.maxSendRateIncreasePercentage;
		
		if ((this.sendRatePacketPerSec_Maximum != -1) && (this.sendRatePacketPerSec >= this.sendRatePacketPerSec_Maximum ))
		{
			this.sendRatePacketPerSec = this.sendRatePacketPerSec_Maximum ;
			if (Trace.shouldTrace(64))
				Trace.println(64, "Control Panel: IncreasesendRate(): Send rate already at maximum value " + Integer.toString(sendRatePacketPerSec_Maximum) + " (Pkt/s).");
			return;		
		}
		
		// The step is at least one packet, so small rates still grow. For example, 1 packet per
		// second at 5% would otherwise add 0. At 1436 packets per second, 5% adds 71 to give 1507,
		// and the KB figure becomes 1507*1460/1024 = 2148.
		int increment = Math.max(1, (percentIncrease * this.sendRatePacketPerSec)/100);
		oldsendRatePacketPerSec = this.sendRatePacketPerSec;
		this.sendRatePacketPerSec += increment;
		
		if ((this.sendRatePacketPerSec_Maximum != -1) && (this.sendRatePacketPerSec >= this.sendRatePacketPerSec_Maximum ))
		{
			if (Trace.shouldTrace(64))
				Trace.println(64, "Control Panel: IncreasesendRate(): Unable Increased send rate beyond maximum value " + Integer.toString(sendRatePacketPerSec_Maximum) + " (Pkt/s).");
			this.sendRatePacketPerSec = this.sendRatePacketPerSec_Maximum;
		}
		// be careful - the rate in Kbytes/sec may grow beyond the memory limit of an int.
		// but being the "reverse-division", this shouldn't happen.		
		this.sendRateKBPerSec = CalculateSendRate(this.sendRatePacketPerSec, this.packetSize, 1024);
		
		
		if (Trace.shouldTrace(64))
			Trace.println(64, "Control Panel: IncreasesendRate():  Increased send rate from " + Integer.toString(oldsendRatePacketPerSec) + " to " + Integer.toString(this.sendRatePacketPerSec) + " (Pkt/s).  (Intended " + Integer.toString(percentIncrease) + " %)");
	}

	/**
	 * Resets the step-up percentage to its minimum, so the next growth restarts gently. For
	 * example, 1436 packets per second cut by 50% loses 718. The floor is
	 * sendRatePacketPerSec_Minimum (1 packet per second), not minimumSendRateKBPerSec.
	 */
	public synchronized void decreaseSendRate(int percentDecrement){
		int oldsendRatePacketPerSec;
		
		this.sendRateIncreasePercentage = this.minSendRateIncreasePercentage;
		int decrement =  (percentDecrement * this.sendRatePacketPerSec)/100;
		oldsendRatePacketPerSec = this.sendRatePacketPerSec;
		this.sendRatePacketPerSec -= decrement;
		
		if (this.sendRatePacketPerSec <= this.sendRatePacketPerSec_Minimum) // no risk of div by 0
			this.sendRatePacketPerSec = this.sendRatePacketPerSec_Minimum;
		
		// be careful - the rate in Kbytes/sec may grow beyond the memory limit of an int.
		// but being the "reverse-division", this shouldn't happen.		
		this.sendRateKBPerSec = CalculateSendRate(this.sendRatePacketPerSec, this.packetSize, 1024);
		
		if (Trace.shouldTrace(64))
		{
			if (this.sendRatePacketPerSec > this.sendRatePacketPerSec_Minimum)
				Trace.println(64, "Control Panel: DecreasesendRate(): Decreased send rate from " + Integer.toString(oldsendRatePacketPerSec) + " to " + Integer.toString(this.sendRatePacketPerSec) + " (Pkt/s).  (Intended " + Integer.toString(percentDecrement) + " %)");
			else
				Trace.println(64, "Control Panel: DecreasesendRate(): Send rate capped at mininmum value " + Integer.toString(this.sendRatePacketPerSec_Minimum) + " (Pkt/s).");
		}
		
	}


	public long getAverageRTT() {
		return this.averageRTT;
	}
	
	/**
	 * Non-positive samples are ignored. The RTT is added to bulkAckInterval, which is in
	 * nanoseconds, and the sum is scaled by 1.2. For example, 100 ms + 150 ms gives a 300 ms
	 * interval.
	 */
	public void setAverageRTT(long RTT){
		if (RTT > 0){
			this.averageRTT = RTT;
			// this is some random formula - needs to be tested and tuned.
			this.reTransmitIntervalRTT = 12 * (RTT+this.bulkAckInterval) / 10;
		}	
	}

	public void setRetransmitPriority(boolean retransmitPriority) {
		this.retransmitPriority = retransmitPriority;
	}
	
	public int getStalePacketThreshold(){
		return this.stalePacketThreshold;
	}
	
	public void setStalePacketThreshold(int count){
		this.stalePacketThreshold = count;
	}

	public long getPingInterval() {
		return this.pingInterval;
	}

	public void setPingInterval(long interval) {
		this.pingInterval = interval;
	}
	public int getSendRateKBPerSec(){
		return this.sendRateKBPerSec;
	}
	/**
	 * Clamps the rate to the KB/s minimum and maximum, then converts it to packets. A result of 0
	 * packets per second is raised to 1, so pacing never works from a zero rate.
	 */
	public void setSendRateKBPerSec(int rate){
		if (rate < minimumSendRateKBPerSec)
			rate = minimumSendRateKBPerSec;
		if ((this.maximumSendRateKBPerSec != -1) && (rate > this.maximumSendRateKBPerSec))
			rate = this.maximumSendRateKBPerSec;
		if (Trace.shouldTrace(64))
			Trace.println(64, "setSendRateKBPerSec-- ENTRY.  New Value = " + Integer.toString(rate));
		this.sendRateKBPerSec =  rate;
		
		if (this.packetSize == 0)
			this.sendRatePacketPerSec = 0;
		else
			this.sendRatePacketPerSec = CalculateSendRate(this.sendRateKBPerSec, 1024, this.packetSize);
		
		if (this.sendRatePacketPerSec == 0) 
			this.sendRatePacketPerSec = 1;
	}
	
	public int getSendRatePacketPerSec(){
		if (this.packetSize == 0)
			return 1;
		return this.sendRatePacketPerSec;
	}
	public long getRetransmitTimeout(){
		return this.retransmitTimeout;
	}
	public void setRetransmitTimeout(long value){
		this.retransmitTimeout = value;
	}
	
	public long getBulkAckInterval(){
		return this.bulkAckInterval;
	}
	
	public void setBulkAckInterval(long ackInterval){
		this.bulkAckInterval = ackInterval;
	}
	
	public void setPacketDuplicated(int dup){
		this.packetDuplicated = dup;
	}
	
	public int getBulkAckSize(){
		return this.bulkAckSize;
	}
	
	public void setBulkAckSize(int ackSize){
		this.bulkAckSize = ackSize;
	}
	
	public void incrementRetransmittedCount(){
		this.reTransmittedCount += 1;
	}
	
	public int getRetransmittedCount(){
		return this.reTransmittedCount;
	}
	
	public int getPacketReceivedSinceLastAck(){
		return this.packetReceivedSinceLastAck;
	}
	
	public void incrementPacketReceivedSinceLastAck(){
		this.packetReceivedSinceLastAck += 1;
	}
	
	public void resetPacketReceivedSinceLastAck(){
		this.packetReceivedSinceLastAck = 0;
	}

	public void incrementPacketDuplicated(){
		this.packetDuplicated += 1;
	}
	public int getPacketDuplicated(){
		return this.packetDuplicated;
	}
	
	public void incrementPacketDelivered(){
		this.packetDelivered += 1;
	}
	public int getPacketDelivered(){
		return this.packetDelivered;
	}

	/**
	 * Uses the fixed interval until an RTT is known, then pads it by the remote duplicate
	 * percentage. For example, a 300 ms base with a 20% duplicate rate gives 300 + 60 = 360 ms.
	 */
	public long getRetransmitInterval(){
		long rtt = 0;
		if (this.averageRTT < 0)
			rtt = this.reTransmitInterval;
		else
			rtt = this.reTransmitIntervalRTT;
		
		if (this.duplicateRateAtRemote > 0){
			long bufferTime = (this.duplicateRateAtRemote * rtt)/100;
			rtt = rtt + bufferTime;
		}
		
		return rtt;
	}
	
	public void setRetransmitInterval(long interval){
		this.reTransmitInterval = interval;
	}

	public void incrementPacketReceivedCounter(){
		this.packetReceived++;
	}
	public int getPacketReceived(){
		return this.packetReceived;
	}
	public void incrementPacketSentCounter(){
			this.packetsSent++;
	}
	public int getPacketsSent(){
		return this.packetsSent;
	}

	public void incrementPacketsArrivedAtOtherEnd(int by) {
		this.packetsArrivedAtOtherEnd+=by;
	}
	public int getPacketsArrivedAtOtherEnd(){
		return this.packetsArrivedAtOtherEnd;
	}
	
	public int getSendQueCapacity(){
		return sendQueCapacity;
	}
	public int getReceiveQueCapacity(){
		return receiveQueCapacity;
	}
	public int getPacketSize(){
		return packetSize;
	}

	/**
	 * An ack is due on the first call, when bulkAckSize packets have arrived, or when
	 * bulkAckInterval has elapsed. When due, the call records now and returns 0. It does not reset
	 * packetReceivedSinceLastAck; the caller does that through resetPacketReceivedSinceLastAck.
	 * For example, with a 150 ms interval and the last ack 100 ms ago, it returns 50 ms.
	 */
	public long timeToNextAck(){
		// returns number nanoseconds
		boolean timeDue = false;
		long needSleep = 0;
		long timeNow = System.nanoTime();
		if ((this.packetReceivedSinceLastAck >= this.bulkAckSize) || (this.timeofLastAck == 0))
			timeDue = true;
		else if (this.timeofLastAck != 0)
			if (timeNow-timeofLastAck >= this.bulkAckInterval)
				timeDue = true;

		if (timeDue == true){
			this.timeofLastAck = timeNow;
			needSleep = 0;
		}
		else
		{
			if (this.timeofLastAck == 0){
				needSleep = this.bulkAckInterval;
			}
			else
			{
				needSleep = this.bulkAckInterval - (timeNow - this.timeofLastAck);
			}		
		}
			
		return needSleep;

	}  		
	/**
	 * The first call always fires and starts the clock. After that, it returns the rest of
	 * statsInterval, or 0 and a new start time once the interval has passed.
	 */
	public long timeToNextStat(){
		// returns number nanoseconds
		boolean timeDue = false;
		long needSleep = 0;
		long timeNow = System.nanoTime();
	
		if ((this.timeOfLastStats != 0) && (timeNow - this.timeOfLastStats >= this.statsInterval))
			timeDue = true;

		if ((timeDue == true) || (this.timeOfLastStats == 0))
		{
			this.timeOfLastStats = timeNow;
			needSleep = 0;
			
		}
		else
		{
			if (this.timeOfLastStats == 0)
				needSleep = this.statsInterval;
			else
				needSleep = this.statsInterval - (timeNow - this.timeOfLastStats);
		}
		return needSleep;
	}	
	
	/**
	 * Returns nanoseconds still to wait rather than a boolean, and 0 means send now. Retransmits
	 * wait one retransmit interval and other sends wait two. For example, with a 300 ms interval
	 * and the last operation 450 ms ago, a normal send waits 600 - 450 = 150 ms.
	 */
	public long isTimetoSend(long lastOperationTime, boolean retransmit){
		int factor = retransmit?1:2;
		long timeLimit = 0;
		long needToWait = factor * this.getRetransmitInterval();
		long currentTime = System.nanoTime();
		if (currentTime - lastOperationTime > needToWait)
			needToWait = 0;
		else
			needToWait = needToWait - (currentTime - lastOperationTime);

		return needToWait;
	}

	/**
	 * Stores an integer percentage, and a zero packetCount is ignored. For example, 7 duplicates
	 * in 50 packets gives 14.
	 */
	public void updateRemoteDuplicateRate(int packetCount, int dupCount){
		if (packetCount == 0)
			return;
		
		this.duplicateRateAtRemote = (100 * dupCount)/packetCount;
	}
}
