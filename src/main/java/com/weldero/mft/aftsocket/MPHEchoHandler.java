/*
 * Measures round-trip time on the UDP path and answers the peer's pings over the TCP command
 * socket. EchoSender sends an A2B datagram tagged with a random ID and records its nanoTime send
 * stamp in pingHistory. When the matching B2A reply comes back through processTCPEcho(), the ID is
 * removed, the RTT is averaged into the control panel, hybrid mode may be switched on once, and
 * echoReceivedEvent is signalled. processUDPPing() turns a received ping into a B2A message on
 * TCP. stormProbe() runs sender and wait inline, while stormPing() schedules the sender on this
 * Timer's daemon thread.
 */
package com.weldero.mft.aftsocket;

import com.weldero.mft.sshclient.Trace;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MPHEchoHandler extends Timer {

    /**
     * -1 marks that no RTT sample has been taken yet.
     */
    long stormRTT = -1;
    static Random idGenerator = new Random();
    /**
     * The time stormProbe() waits for each reply, in milliseconds.
     */
    static final long probeTimeout = 1000;
    int iStormProbeCount = 0;
    private AFTSocketImpl socketImpl = null;
    private long echoResponseInterval = 0;
    private Object echoReceivedEvent = new Object();
    private boolean echoReceived = false;
    private boolean bHybridDetectionTest = true;

    /**
     * Maps echo IDs to their nanoTime send stamps. It is guarded by pingLock because the timer
     * thread adds entries and the thread that receives TCP replies removes them.
     */
    Map<Long, Long> pingHistory = new HashMap<Long, Long>();
    Object pingLock = new Object();

    MPHEchoHandler(AFTSocketImpl socket, long responseWait) {
        super("EchoSender", true);
        socketImpl = socket;
        echoResponseInterval = responseWait;
    }

    /**
     * The first sample is taken as it is, and each later sample is averaged with the running
     * value. For example, 10 ms then 20 ms gives 15 ms, and a further 5 ms gives 10 ms.
     */
    private void averageStormRTT(long aRoundTripTime) {
        if (stormRTT == -1) {
            stormRTT = aRoundTripTime;
        } else {
            stormRTT = (stormRTT + aRoundTripTime) / 2;
        }

        socketImpl.mphPH.ctrlPanel.setAverageRTT(stormRTT);
    }

    public void processTCPEcho(MPHPacket aftPacketPing) {
        synchronized (pingLock) {
            // IDs that were never sent, were already answered, or were pruned are ignored, so each
            // ping is counted at most once.
            if (!pingHistory.containsKey(aftPacketPing.getSequenceID())) {
                Trace.println(64, "Ignored Non-paired TCP B2A.  Received ID = "
                    + Long.toHexString(aftPacketPing.getSequenceID()) + "Send time stamp = "
                    + Long.toString(aftPacketPing.getTimeSend()));
                return;
            } else {
                pingHistory.remove(aftPacketPing.getSequenceID());
            }
        }
        final long timeReceive = System.nanoTime();
        // The reply carries the nanoTime send stamp this side wrote into the A2B, so both times
        // come from the same clock.
        long roundTripTime = timeReceive - aftPacketPing.getTimeSend();
        averageStormRTT(roundTripTime);
        if (Trace.shouldTrace(64)) {
            String message;
            if (TimeUnit.NANOSECONDS.toMillis(stormRTT) > 0) {
                message = Long.toString(TimeUnit.NANOSECONDS.toMillis(stormRTT));
            } else {
                message = "<1";
            }
            Trace.println(64, "Echo handler: <<< Received TCP B2A ping. stormRTT : " + message
                + " milliseconds.  Time calculations: Attached system time = "
                + Long.toString(aftPacketPing.getTimeSend()) + ", Current system time = "
                + Long.toString(timeReceive) + ".  Difference = "
                + Long.toString(roundTripTime) + ". Server timestamp = " + Long.toString(aftPacketPing.getTimeReceive()));
        }

        // Determine if this really is an Hybrid connection.
        if (socketImpl.isAFTHybrid == null) {
            socketImpl.isAFTHybrid = new AtomicBoolean(false);
        }

        // Runs at most once per handler because the flag is cleared first. A 5 ms threshold
        // becomes 5,000,000 ns, so an averaged RTT of 3,000,000 ns switches the socket to hybrid
        // mode.
        if (bHybridDetectionTest && !socketImpl.isAFTHybrid.get()) {
            bHybridDetectionTest = false;
            int thresholdLatencyms = socketImpl.mphPH.ctrlPanel.getThresholdLatencyForTCP();
            if (socketImpl.mphPH.ctrlPanel.getAverageRTT() < TimeUnit.MILLISECONDS.toNanos(thresholdLatencyms)) {
                socketImpl.isAFTHybrid.set(true);
                System.out.println("Hybrid mode, because RTT = "
                    + Long.toString(socketImpl.mphPH.ctrlPanel.getAverageRTT() / 1000000)
                    + "ms and threshold latency = " + Integer.toString(thresholdLatencyms) + "ms");
                if (Trace.shouldTrace(64)) {
                    Trace.printf(64, "Hybrid mode, because RTT = %d ms. and threshold latency = %d ms",
                        socketImpl.mphPH.ctrlPanel.getAverageRTT() / 1000000, thresholdLatencyms);
                }
            }
        }

        // Setting the flag under the lock before notifying lets a waiter that arrives after the
        // reply see the flag and skip waiting.
        synchronized (echoReceivedEvent) {
            echoReceived = true;
            echoReceivedEvent.notify();
        }
    }

    /**
     * Reuses the received packet: it puts in this side's send stream ID, marks it B2A, and stamps
     * a wall-clock receive time in milliseconds. It then sends the packet as a B2A MPHMessage. The
     * write holds the command socket's lock so that it does not interleave with other writers.
     * IOExceptions are logged and not rethrown.
     */
    public void processUDPPing(MPHPacket packet) {
        try {
            packet.setStreamID(socketImpl.mphPH.getStreamIDSend());
            packet.setPacketType(MPHPacket.MPHPacketType.B2A);
            packet.setTimeReceive(System.currentTimeMillis());
            ByteBuffer bytes = ByteBuffer.wrap(packet.bytes());
            // MPHMessage copies the bytes before the buffer position, so the position marks the
            // end of the packet.
            bytes.position(packet.length());
            MPHMessage mphMsg = new MPHMessage(MPHMessage.MPHMessageType.B2A, bytes);
            synchronized (socketImpl.cmdSocket) {
                socketImpl.cmdSocket.getOutputStream().write(mphMsg.bytes());
            }
            if (Trace.shouldTrace(64)) {
                Trace.println(64, "Echo handler: >>> Sent B2A ping reply on TCP.");
            }
        } catch (IOException ex) {
            Trace.printException(ex, "processUDPEcho(): ");
        }
    }

    /**
     * Waits up to waitTime ms unless a reply is already flagged; the flag is cleared before the
     * ping is sent. A waitTime of 0 waits until notified.
     */
    public void waitForEchoReveived(long waitTime) throws InterruptedException {
        synchronized (echoReceivedEvent) {
            if (!echoReceived) {
                echoReceivedEvent.wait(waitTime);
            }
        }
    }

    // 1st probe ping/response, and wait for 1 second. first ping/response received, quit. If not, repeat.
    public void stormProbe() {
        // Runs on the calling thread, not the timer. Each attempt clears the flag, sends one ping
        // and waits up to probeTimeout ms, and it stops at the first reply or after three
        // attempts. iStormProbeCount is never reset, so a later call makes only one attempt.
        do {
            synchronized (echoReceivedEvent) {
                echoReceived = false;
            }
            EchoSender ep = new EchoSender();
            ep.run();
            // The EchoResponse constructor overwrites the shared echoResponseInterval field, which
            // Reponse() also sets.
            MPHEchoHandler.EchoResponse er = new EchoResponse(probeTimeout);
            er.run();
            iStormProbeCount++;
            synchronized (echoReceivedEvent) {
                if (echoReceived) {
                    break;
                }
            }
        } while (iStormProbeCount < 3);
        
        System.out.println("Storm probe finished in " + Integer.toString(iStormProbeCount) + " attempt(s)");
    }

    public void stormPing(long waitTime, long interval) {
        // Runs on the timer's single thread: first after waitTime ms, then every interval ms. The
        // task cancels itself once shutdownThread is set or a send fails.
        scheduleAtFixedRate(new MPHEchoHandler.EchoSender(), waitTime, interval);
    }

    class EchoSender extends TimerTask {

        @Override
        public void run() {
            sendUDPPing();
        }

        private void sendUDPPing() {
            try {
                if (socketImpl.mphPH.shutdownThread) {
                    cancel();
                    return;
                }
                ByteBuffer data = null;
                final long timeSend = System.nanoTime();

                // The random 64-bit ID comes back as the reply's sequence ID and is the key into
                // pingHistory.
                final long echoID = idGenerator.nextLong();

                synchronized (pingLock) {
                    // Drop pings older than 10 seconds once the history is full.
                    if (pingHistory.size() >= 10) {
                        Iterator<Map.Entry<Long, Long>> it = pingHistory.entrySet().iterator();
                        while (it.hasNext()) {
                            long elapse = TimeUnit.NANOSECONDS.toSeconds(timeSend - it.next().getValue());
                            if (elapse > 10) {
                                it.remove();
                            }
                        }
                    }
                    pingHistory.put(echoID, timeSend);
                }

                // Send storm ping.
                MPHPacket packetPing = MPHPacket.getPacket(0);
                packetPing.initialize(socketImpl.mphPH.getStreamIDSend(), echoID, 0, MPHPacket.MPHPacketType.A2B, timeSend, 0, data);
                // Client sockets send through their own dispatcher, and server sockets send
                // through the shared singleton.
                DatagramPacket dgPacket = new DatagramPacket(packetPing.bytes(), packetPing.length(), socketImpl.udpInetAddress);
                if (socketImpl.isClientSocket) {
                    socketImpl.m_mphDispatcher.sendDatagram(dgPacket);
                } else {
                    MPHDispatcher.getInstance().sendDatagram(dgPacket);
                }

                // The pooled packet can be returned at once because sendDatagram() copies the
                // bytes into its own buffer.
                MPHPacket.releasePacket(packetPing);

                if (Trace.shouldTrace(64)) {
                    Trace.println(64, socketImpl.mphPH.getStreamIDString() + "Echo handler: >>> Sent A2B ping.  Attached system time = "
                        + Long.toString(timeSend));
                }
            } catch (Exception ex) {
                Trace.printException(ex, "sendUDPPing(): ");
                cancel();
            }
        }
    }

    /**
     * Schedules a single blocking wait at once. While it waits it occupies the timer's only
     * thread, which delays any storm pings due in that time.
     */
    public void Reponse(long interval) {
        schedule(new EchoResponse(interval), 0);
    }

    class EchoResponse extends TimerTask {

        EchoResponse(long interval) {
            echoResponseInterval = interval;
        }

        @Override
        public void run() {
            try {
                waitForEchoReveived(echoResponseInterval);
            } catch (InterruptedException ex) {
                Trace.printException(ex, "EchoResponse: run(): ");
                cancel();
            }
        }
    }
}
