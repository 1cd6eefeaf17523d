/*
 * Owns one UDP channel, sends datagrams on it, and passes each received datagram to the packet
 * handler registered under the stream ID in that packet. create() opens and binds the channel and
 * registers it with two selectors, one for writes and one for reads. start() then launches the
 * dispatch thread, which waits on the read selector and moves every pending datagram into the
 * matching handler's receive queue. register() gives each handler a stream ID that is not yet in
 * the shared synchronized map the thread reads. stop() closes the socket, channel and selectors;
 * the thread clears its running flag when it ends on an exception.
 */
package com.weldero.mft.aftsocket;

import com.weldero.mft.sshclient.Trace;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class MPHDispatcher  {

    /**
     * Created lazily by getInstance(). Server-side echo pings send through this shared dispatcher,
     * while client sockets use their own.
     */
    private static MPHDispatcher instance = null;
    /**
     * start() sets this once the thread is alive and checks it so that it never launches a second
     * thread. The thread clears it when it exits on an exception.
     */
    public boolean bMPHDispatcherThreadRunning = false;
    /**
     * Holds the last stream ID given out by register(). It starts at 0, so the first handler gets
     * ID 1.
     */
    private AtomicInteger streamID = new AtomicInteger(0);
    private Thread dispatchThread = null;
    /**
     * Maps receive stream IDs to handlers. The dispatch thread reads it while register() and
     * unRegister() change it from other threads.
     */
    public Map<Integer, MPHPacketHandler> phMap = Collections.synchronizedMap(new HashMap<Integer, MPHPacketHandler>());
    private long lPacketsReceived = 0;
    private static int DIFFSERV_EF = 0xB8;
    /**
     * Sets the capacity of the send staging buffer and the default MPHMessage buffer.
     */
    public static final int DATAGRAM_BUFFER_SIZE = 8192;    //  8k
    private DatagramPacket m_dgPacket = null;
    private DatagramChannel m_dgChannel = null;
    private DatagramSocket m_dgSocket = null;
    /**
     * Staging buffer reused by every sendDatagram() call and allocated once in create(). A payload
     * longer than its 8192 bytes makes put() throw BufferOverflowException.
     */
    private ByteBuffer m_SendBuf = null;
    private Selector m_readSelector = null, m_writeSelector = null;
    private SelectionKey m_readSelectionKey = null, m_writeSelectionKey = null;
    /**
     * m_waitForWriteSelector stays true while a datagram is waiting for the channel to become
     * writable.
     */
    private boolean m_waitForReadSelector = true;
    private boolean m_waitForWriteSelector = false;

    public static MPHDispatcher getInstance() {
        if (instance == null) {
            instance = new MPHDispatcher();
        }
        return instance;
    }



    /**
     * Copies the payload into m_SendBuf and first tries a non-blocking send. If no bytes went out,
     * it enables OP_WRITE and blocks on the write selector, then retries the same buffer until the
     * whole datagram is sent. It throws IOException before create() has made the socket.
     * Synchronization serialises use of the staging buffer and the wait flag.
     */
    public synchronized boolean sendDatagram(DatagramPacket dp) throws IOException {
        if (m_dgSocket != null) // socket not created yet otherwise
        {
            m_SendBuf.clear();
            m_SendBuf.put(dp.getData(), 0, dp.getLength());
            // flip() sets the limit to the copied length and the position to 0, so send() reads
            // exactly the payload.
            m_SendBuf.flip();
            if (!m_waitForWriteSelector) {
                // A datagram channel sends either the whole datagram or nothing, so a count
                // different from the length means the socket buffer was full.
                if (m_dgChannel.send(m_SendBuf, dp.getSocketAddress()) == dp.getLength()) {
                    m_waitForWriteSelector = false;
                    return true;
                }
                m_waitForWriteSelector = true;
                m_writeSelectionKey.interestOps(m_writeSelectionKey.interestOps() | SelectionKey.OP_WRITE);
            }
            while (m_waitForWriteSelector) {
                // Blocks this caller until the channel reports it can take another datagram.
                m_writeSelector.select();
                Iterator it = m_writeSelector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = (SelectionKey) it.next();
                    it.remove();
                    if (key.isWritable() && key.isValid()) {
                        // m_SendBuf was not consumed by the failed attempt, so the same bytes are
                        // offered again.
                        if (m_dgChannel.send(m_SendBuf, dp.getSocketAddress()) == dp.getLength()) {
                            m_waitForWriteSelector = false;
                            m_writeSelector.selectedKeys().clear();
                            m_writeSelectionKey.interestOps(m_writeSelectionKey.interestOps() & ~SelectionKey.OP_WRITE);
                            return true;
                        } else {
                            m_waitForWriteSelector = true;
                            m_writeSelector.selectedKeys().clear();
                            // A second failure keeps OP_WRITE as the only interest and goes back
                            // to select().
                            m_writeSelectionKey.interestOps(SelectionKey.OP_WRITE);
                            break;
                        }
                    }
                }

            }
            return true;

        } else {
            System.out.println("ERROR : UDP CHANNEL socket NULL.");
			throw new IOException("ERROR : UDP CHANNEL socket NULL.");
        }
    }

    /**
     * For a client socket it closes any earlier connected socket, the channel and both selectors,
     * then builds a fresh channel bound to localAddr and connected to peerAddr. For a server
     * socket it builds an unconnected channel only on the first call; later calls return the
     * existing socket and ignore the new addresses and traffic class. Buffer sizes come from
     * MPHControlPanel.
     */
    public DatagramSocket create(InetSocketAddress localAddr, SocketAddress peerAddr, int trafficClass, AFTSocketImpl aftSocket) throws IOException {

        if (m_SendBuf == null) {
            m_SendBuf = ByteBuffer.allocate(DATAGRAM_BUFFER_SIZE);
        }

        if (aftSocket.isClientSocket) {
            if (m_dgSocket != null) {
                if (m_dgSocket.isConnected()) {
                    m_dgSocket.close();
                    m_dgSocket = null;
                }
            }
            try {
                if (m_dgChannel != null) {
                    m_dgChannel.close();
                    m_dgChannel = null;
                }

                if (m_readSelector != null) {
                    m_readSelector.close();
                }

                if (m_writeSelector != null) {
                    m_writeSelector.close();
                }
            } catch (IOException ex) {
            }

            m_dgChannel = DatagramChannel.open();
            // Blocking mode is used only during setup. Selector registration needs non-blocking
            // mode, and register() would throw IllegalBlockingModeException without the switch
            // made below.
            m_dgChannel.configureBlocking(true);
            m_dgSocket = m_dgChannel.socket();

            int recvbufSize = MPHControlPanel.receiveBufferSize;
            int sendbufSize = MPHControlPanel.sendBufferSize;
            m_dgSocket.setReceiveBufferSize(recvbufSize);
            m_dgSocket.setSendBufferSize(sendbufSize);
            // A negative trafficClass leaves the platform default in place.
            if (trafficClass >= 0) {
                m_dgSocket.setTrafficClass(trafficClass);
                System.out.println("MPHDispatcher:  Applied UDP Traffic Class (" + Integer.toString(trafficClass) + ")");
            }
            m_dgSocket.bind(localAddr);
            // Connecting limits receive() to datagrams from the peer and makes an ICMP
            // port-unreachable surface as PortUnreachableException, which readData() handles.
            m_dgChannel.connect(peerAddr);
            m_dgChannel.configureBlocking(false);

            m_writeSelector = Selector.open();
            // Separate selectors let a sending thread and the dispatch thread each select without
            // touching the other's selected-key set.
            m_writeSelectionKey = m_dgChannel.register(m_writeSelector, SelectionKey.OP_WRITE);

            m_readSelector = Selector.open();
            m_readSelectionKey = m_dgChannel.register(m_readSelector, SelectionKey.OP_READ);
        } else {
            if (m_dgSocket == null) {
                m_dgChannel = DatagramChannel.open();
                m_dgChannel.configureBlocking(true);
                m_dgSocket = m_dgChannel.socket();

                int recvbufSize = MPHControlPanel.receiveBufferSize;
                int sendbufSize = MPHControlPanel.sendBufferSize;
                m_dgSocket.setReceiveBufferSize(recvbufSize);
                m_dgSocket.setSendBufferSize(sendbufSize);
                if (trafficClass >= 0) {
                    m_dgSocket.setTrafficClass(trafficClass);
                    System.out.println("MPHDispatcher:  Applied UDP Traffic Class (" + Integer.toString(trafficClass) + ")");
                }
                m_dgSocket.bind(localAddr);
                m_dgChannel.configureBlocking(false);

                m_writeSelector = Selector.open();
                m_writeSelectionKey = m_dgChannel.register(m_writeSelector, SelectionKey.OP_WRITE);

                m_readSelector = Selector.open();
                m_readSelectionKey = m_dgChannel.register(m_readSelector, SelectionKey.OP_READ);
            }
        }

        return m_dgSocket;
    }

    /**
     * Does nothing before create(). It spins with yield() until the new thread is alive, so the
     * running flag is set only after the thread has started.
     */
    public void start() {
		if (m_dgSocket == null) {
            return;
        }

        if (bMPHDispatcherThreadRunning == false) {
            dispatchThread = new AFTDispatcherThread();
            dispatchThread.start();

            while (!dispatchThread.isAlive()) {
                Thread.yield();
            }

            bMPHDispatcherThreadRunning = true;
        }
    }

    /**
     * Closing the channel and selectors makes the dispatch thread's next select or receive fail.
     * The fields are then nulled so that a later server-side create() builds a new channel.
     */
    public void stop() {
		if (m_dgSocket == null) {
            return;
        }
        m_dgSocket.close();

        try {
            if (m_dgChannel != null) {
                m_dgChannel.close();
            }
            if (m_readSelector != null) {
                m_readSelector.close();
            }
            if (m_writeSelector != null) {
                m_writeSelector.close();
            }
        } catch (IOException ex) {
        }

        m_dgSocket = null;
        m_dgChannel = null;
    }

    /**
     * Increments the counter until it reaches an ID absent from the map. For example, with the
     * counter at 0 and IDs 1 and 2 in use, it tries 1, then 2, and settles on 3. The AtomicInteger
     * wraps to negative values after Integer.MAX_VALUE.
     */
    public void register(MPHPacketHandler pmh) {
        int i = 0;
        do {
            streamID.incrementAndGet();

            if (!phMap.containsKey(streamID.get())) {
                break;
            }
            if (Integer.MAX_VALUE == i++) {
                throw new RuntimeException("StreamID overflow");
            }

        } while ((true));

        pmh.setStreamIDReceive(streamID.get());
        phMap.put(pmh.getStreamIDReceive(), pmh);
    }

    /**
     * A null handler is ignored. After removal, datagrams carrying that ID are logged and dropped
     * by the dispatch thread.
     */
    public void unRegister(MPHPacketHandler pmh) {
        if (pmh != null) {
            phMap.remove(pmh.getStreamIDReceive());
        }
    }

    public DatagramSocket getSocket() {
        return m_dgSocket;
    }

    private class AFTDispatcherThread extends Thread {

        AFTDispatcherThread() {
            super("MPHDispatcherThread");
        }

        /**
         * Drains the non-blocking channel until receive() returns null, so one readiness event
         * empties every queued datagram. Each packet comes from the MPHPacket pool. Packets are
         * returned to the pool on every path except delivery, where the handler takes them.
         */
        private void readData() throws IOException {

            do {
                MPHPacket aftPacket = MPHPacket.getPacket(0);
                SocketAddress isa = null;
                try {
                    isa = m_dgChannel.receive(aftPacket.byteBuf);
                } catch (PortUnreachableException ex) {
                    // A client channel is connected, so an ICMP "port unreachable" for a datagram
                    // sent before the peer's UDP socket was bound (the first probe ping) comes back
                    // here once. It does not end the dispatcher; the next receive works again.
                    Trace.printException(ex, "UDP Dispatcher Thread: Peer UDP port not reachable yet.");
                    MPHPacket.releasePacket(aftPacket);
                    continue;
                }

                // A null address means the non-blocking channel has nothing more waiting, so
                // control returns to select() in run().
                if (isa == null) {//No packet.
                    MPHPacket.releasePacket(aftPacket);
                    break;
                }

                int streamID = aftPacket.getStreamID();
                // The buffer position reached after receive() is used as the datagram length.
                int size = aftPacket.byteBuf.position();
                // Taken before tracing, so logging time is not counted in the receive timestamp.
                final long timeReceive = System.nanoTime();

                if (Trace.shouldTrace(64)) {

                    switch (aftPacket.getPacketType()) {
                        case A2B:
                            Trace.println(64, "Dispatcher Received A2B packet : Stream ID = [" + Integer.toString(streamID) + "].");
                            break;
                        case B2A:
                            Trace.println(64, "Dispatcher Received B2A packet : Stream ID = [" + Integer.toString(streamID) + "].");
                            break;
                        case Data:
                            Trace.println(64, "Dispatcher Received Data packet : Stream ID = [" + Integer.toString(streamID)
                                + "]. Sequence ID = [" + Long.toString(aftPacket.getSequenceID()) + "].  XmitID =  ["
                                + Integer.toString(aftPacket.getXmitID()) + "]. Length = [" + Integer.toString(size) + "].");
                            break;
                        default:
                            Trace.println(64, "Dispatcher Received Unknown packet : Stream ID = [" + Integer.toString(streamID) + "].");
                            break;
                    }
                }

                aftPacket.setTimeReceive(timeReceive);
                aftPacket.setLength(size);

                // The handler is looked up by the stream ID read from the packet header and is
                // given the sender's address along with the packet.
                final MPHPacketHandler handler = phMap.get(streamID);
                if (handler != null) {
                    handler.updateUDPAddress(isa, aftPacket);
                    handler.addReceiveQue(aftPacket);
                    // Counts only packets that were delivered to a handler.
                    lPacketsReceived++;
                } else {
                    // No handler registered for this stream; drop the packet.
                    System.out.println("ERROR : UDP Dispatcher Thread: Packet received without handler.");
                    Trace.println(1, "UDP Dispatcher Thread: Packet received without handler.  Stream ID = " + Integer.toString(streamID) +
                                "." + "  Packet Type = " + Integer.toString(aftPacket.getPacketType().ordinal()));

                    MPHPacket.releasePacket(aftPacket);
                }

            } while (true);
        }

        /**
         * Loops on the read selector until an exception ends it. If select() returns with no keys,
         * the selector is closed and the channel is re-registered on a new one while the channel
         * is still open; otherwise the thread stops. On a readable key, readData() drains the
         * channel.
         */
        @Override
        public void run() {
            try {

                do {
                    int keyCount = m_readSelector.select();
                    if (keyCount == 0) {
                        m_readSelector.close();
                        if (m_dgChannel != null && m_dgChannel.isOpen()) {
                            m_readSelector = Selector.open();
                            m_readSelectionKey = m_dgChannel.register(m_readSelector, SelectionKey.OP_READ);
                            continue;
                        } else {
                            throw new IOException("ERROR : UDP Dispatcher Thread: select return 0 and channel was closed.");
                        }
                    }

                    Iterator it = m_readSelector.selectedKeys().iterator();
                    while (it.hasNext()) {
                        SelectionKey key = (SelectionKey) it.next();
                        it.remove();
                        if (key.isReadable() && key.isValid()) {
                            readData();
                            // readData() has already emptied the channel, so any remaining
                            // selected keys are discarded.
                            m_readSelector.selectedKeys().clear();
                            break;
                        }
                    }

                } while (true);

            } catch (ClosedChannelException ex) {
                Trace.printException(ex, "UDP Dispatcher Thread: Channel Closed.");
                bMPHDispatcherThreadRunning = false;
            } catch (IOException ex) {
                Trace.printException(ex, "UDP Dispatcher Thread: Exception");
                bMPHDispatcherThreadRunning = false;
            } catch (Exception ex) {
                System.out.println("UDP Dispatcher Thread: Exception" + ex.toString());
                Trace.printException(ex, true, "UDP Dispatcher Thread: Exception");
                bMPHDispatcherThreadRunning = false;
            }

        }
    }
}
