/*
 * Sends caller bytes on an AFT socket in one of three modes, chosen on each write from the
 * socket's state. When AFT is not On, bytes pass straight to the command socket. In hybrid mode
 * they are wrapped in a Payload MPHMessage on the command socket, optionally throttled to a
 * configured KB per second. In full AFT mode they are cut into MPHPacket data packets, added to
 * the protocol handler's send queue, and followed by one PacketSend task. The throttle state
 * persists across writes, and full mode blocks on a full queue and stops on a pending shutdown.
 */
package com.weldero.mft.aftsocket;

import com.weldero.mft.exception.AftSocketException;
import com.weldero.mft.sshclient.Manager;
import com.weldero.mft.sshclient.Trace;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class AFTOutputStream extends OutputStream
{
	private AFTSocketImpl socketImpl = null;
	
	/**
	 * -1 means no throttle window has started yet.
	 */
	long startTCPSendRateTime = -1;
	/**
	 * Bytes sent in hybrid mode since the window started.
	 */
	long bytesSentTCP = 0;

	public AFTOutputStream(AFTSocketImpl s)
	{
		socketImpl = s;
	}
	
	@Override
	public void close() throws IOException 
	{
		// Closes the whole socket implementation, not only this stream.
		socketImpl.close();
	}
	
	@Override
	public void write(int oneByte) throws IOException
	{
		byte[] b = new byte[1];
		b[0] = (byte) oneByte;

		// In full AFT mode each single-byte write becomes its own packet.
		write(b, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException 
	{
		ByteBuffer buf = null;
		boolean bShouldTrace = false, bShouldStatsTrace = false, bCongestionTrace = false;
		boolean isAFTNegotiated = false;
		
		bShouldTrace = Trace.shouldTrace(64);
		bCongestionTrace = Trace.shouldTrace(1024);
		bShouldStatsTrace = Trace.shouldTrace(2048);

		// Check whether AFT is enabled
		synchronized(socketImpl.oNegotiationsLock)
		{
			if(socketImpl.getAFTState() == AFTSocketImpl.AFTSocketState.On)
			{
				isAFTNegotiated = true;
			}
		}
		
		if(!isAFTNegotiated)
		{
			if(bShouldTrace)
			{
				Trace.println(64, socketImpl.mphPH.getStreamIDString() + "Output Stream: write() Entry. offset = " + Integer.toString(off) + ". length = " + Integer.toString(len) + ". State = " + socketImpl.getAFTState().toString() + " - [PASS-THRU]");
			}
			socketImpl.cmdSocket.getOutputStream().write(b, off, len);
		}
		else if((socketImpl.getAFTState() == AFTSocketImpl.AFTSocketState.On) && (socketImpl.isAFTHybrid.get() == true))
		{
			int maxTCPSendRate = socketImpl.mphPH.ctrlPanel.getMaximumSendRateKBPerSec();
			
			if(maxTCPSendRate > 0)
			{
				if(bShouldTrace)
				{
					Trace.println(64, socketImpl.mphPH.getStreamIDString() + "Output Stream write() TCP Bandwidth restircted at " + Integer.toString(maxTCPSendRate));
				}
				
				// Integer conversion from KB per second to bytes per millisecond. Example: 500
				// gives 500*1024/1000 = 512. Any positive rate gives at least 1, so the division
				// below cannot be by zero.
				int kb_bytes_per_ms = maxTCPSendRate*1024/1000;
				if(startTCPSendRateTime == -1)
				{
					// The first throttled write only starts the window and is never delayed.
					startTCPSendRateTime = System.currentTimeMillis();
					bytesSentTCP = 0;
				}
				else
				{
					long curr_time = System.currentTimeMillis();
					// Example: 100 ms into the window at 512 bytes/ms, 51,200 bytes are allowed.
					// With 50,000 already sent and len 4,096, the attempt totals 54,096, so the
					// sleep is 2,896/512 = 5 ms.
					long bytesAllowedToSend = (curr_time - startTCPSendRateTime) * kb_bytes_per_ms;
					long bytesAttemptedToSend = bytesSentTCP + len;
					
					if(bytesAllowedToSend < bytesAttemptedToSend )
					{
						long sleepTime = (bytesAttemptedToSend - bytesAllowedToSend)/kb_bytes_per_ms;
						try
						{
							long curr_sleep_time = System.currentTimeMillis();
							if(bShouldTrace)
							{
								Trace.println(64, socketImpl.mphPH.getStreamIDString() + "Output Stream write() Allowed = " + Long.toString(bytesAllowedToSend) + ".  Attempted = " + Long.toString(bytesAttemptedToSend) + ".  Sleep time = " + Long.toString(sleepTime));
							}
							Thread.sleep(sleepTime);
							if(bShouldTrace)
							{
								long  sleep_time = System.currentTimeMillis() - curr_sleep_time;
								Trace.println(64, socketImpl.mphPH.getStreamIDString() + "Output Stream write() Slept  = " + Long.toString(sleep_time) +" ms. " );
							}
						}
						catch (InterruptedException e)
						{
							// An interrupted sleep is printed and the write still goes ahead.
							e.printStackTrace();
						}
					}
					else
					{
						// When the allowance is more than twice what was attempted, the window
						// restarts. This stops the credit built up during idle time from allowing
						// a long unthrottled burst.
						if(bytesAllowedToSend > (bytesAttemptedToSend << 1) )
						{
							if(bShouldTrace)
							{
								Trace.println(64, socketImpl.mphPH.getStreamIDString() + "Output Stream write() Reset Throttle params. Allowed = " + Long.toString(bytesAllowedToSend) + ".  Twice Attempted = " + Long.toString(bytesAttemptedToSend << 1));
							}
							startTCPSendRateTime = System.currentTimeMillis();
							bytesSentTCP = 0;
						}
					}
				}
			}
			
			buf = ByteBuffer.allocate(len);
			buf.put(b, off, len);
			// The count is kept even when no rate limit is set.
			bytesSentTCP += len;
			
			MPHMessage msg = new MPHMessage(MPHMessage.MPHMessageType.Payload, buf);

			// Serialize writes on the command socket
			synchronized(socketImpl.cmdSocket)
			{
				socketImpl.cmdSocket.getOutputStream().write(msg.bytes());
			}
			
			if(bShouldTrace)
			{
				Trace.println(64, socketImpl.mphPH.getStreamIDString() + "Output Stream: write() Entry. offset = " + Integer.toString(off) + ". length = " + Integer.toString(len) + ". State = " + socketImpl.getAFTState().toString() + " [No.: " + Integer.toString(msg.getMsgNum()) + "] - [HYBRID]");
			}
		}
		else
		{
			int dataLenGiven = 0, dataLenAdded = 0;
			MPHPacket pkt = null;
			int pktAdded = 0;
			int dataLen = 0, pktSize = 0;
			long startPktSeqId = 0;

			// dataLen is the read position in b, starting at the caller's offset.
			dataLen = off;
			dataLenGiven = len;
			// Example: with 1,000 bytes of payload space per packet, a 2,500-byte write becomes
			// packets of 1,000, 1,000 and 500 bytes.
			pktSize = socketImpl.getMphPH().ctrlPanel.getPacketSize();
			// Usable space in packet means packet payload size.
			dataLenAdded = pktSize - MPHPacket.getDataOffset();
			// Recorded only for the trace ranges printed below.
			startPktSeqId = socketImpl.getMphPH().getSendSeqID();
			
			if(bShouldTrace || bShouldStatsTrace)
			{
				Trace.println(2112, "Prf.3.0 Output Stream: write() Entry. Length = " + Integer.toString(dataLenGiven) + ". State = " + socketImpl.getAFTState().toString() + " [AFT]. Entry size = " + Integer.toString(socketImpl.getMphPH().getSendQueueSize()));
			}

			if(Trace.shouldTrace(4096))
			{
				Trace.println(4096, socketImpl.mphPH.getStreamIDString() + "Output Stream: write() Synchronizing on lockSendQueueCapacity");
			}
			
			// Every full-mode write on this stream holds this lock for its whole chunking loop, so
			// one call's packets get consecutive sequence IDs.
			synchronized(socketImpl.getMphPH().lockSendQueueCapacity)
			{
				if(Trace.shouldTrace(4096))
				{
					Trace.println(4096, socketImpl.mphPH.getStreamIDString() + "Output Stream: write() Obtained lock on lockSendQueueCapacity");
				}
				if(true == socketImpl.shutdownPending)
				{
					if(bShouldTrace)
					{
						Trace.println(64, socketImpl.mphPH.getStreamIDString() + "Output Stream: write() Exit.  Shutdown pending ");
					}
					
					// Reason 1 always throws AftSocketException. Other reasons throw IOException
					// only when there is data, so a zero-length write returns quietly.
					switch(socketImpl.shutdownReason)
					{
						case 1:
							throw new AftSocketException(1, "AFTOutputStream Shutdown Pending, UDP delivery failure.");
		
						default:
								
							if(len > 0)
							{	
								System.out.println("** ** ** : AftOutputStream throwing IoSocketException ");
								throw new IOException("AFTOutputStream Shutdown Pending.");
							}
							break;
					}
				}
				
				while(dataLenGiven > 0)
				{
					// When the queue is full, sendQueFullLock is called before another packet is
					// added. An interrupt is traced and the loop continues. startPktSeqId is reset
					// so the next trace range covers only newly added packets.
					if(socketImpl.getMphPH().isSendQueFull())
					{
						if(bShouldTrace)
						{
							Trace.println(64, socketImpl.mphPH.getStreamIDString() + "Output Stream: write() added " + Long.toString(startPktSeqId) + " - " + Long.toString(socketImpl.getMphPH().getSendSeqID()-1) + " to Send Queue.  Send Queue Full.");
						}
						try
						{
							startPktSeqId = socketImpl.getMphPH().getSendSeqID();
							socketImpl.getMphPH().sendQueFullLock();
						}
						catch (InterruptedException e)
						{
							Trace.printException(e);
						}
					}
					
					// Abort if shutdown is pending
					if(true == socketImpl.shutdownPending)
					{
						Manager.doSysOut("@@@ --- MULTIFILE ---  OutputStream shutdownPending after sendQueueFullLock");
						
						if(bShouldTrace)
						{
							Trace.println(64, socketImpl.mphPH.getStreamIDString() + "Output Stream: write() Exit.  Shutdown pending ");
						}
						
						// Shutdown is checked again here because it may have started while this
						// thread was blocked on a full queue.
						switch(socketImpl.shutdownReason)
						{
							case 1:
								throw new AftSocketException(1, "AFTOutputStream Shutdown Pending, UDP delivery failure.");
			
							default:									
								if(dataLenGiven > 0)
								{	
									throw new IOException("AFTOutputStream Shutdown Pending.");
								}
								break;
						}
					}
					
					if(socketImpl.cmdSocket.isClosed())
		    		{
		    			throw new SocketException("Socket closed");
		    		}
					
					// len is reused as the size of the current chunk, capped at the packet's
					// payload space.
					if(dataLenGiven > dataLenAdded)
					{	
						len = dataLenAdded;
					}
					else
					{
						len = dataLenGiven;
					}
					
					pkt = MPHPacket.getPacket(pktSize);
					// A sequence ID is taken from the handler for each packet built.
					pkt.initialize(socketImpl.getMphPH().getStreamIDSend(), socketImpl.getMphPH().getAndIncrementToSendSequenceID(), 0, MPHPacket.MPHPacketType.Data, 0, 0, null);
					
					// Copy data into packet
					pkt.put(b, dataLen, len);

					//Add packet to Send Que
					if(true == socketImpl.getMphPH().addSendQue(pkt))
					{
						// When addSendQue returns false, the position and remaining count are left
						// unchanged, so the loop tries the same chunk again in a fresh packet.
						pktAdded++;
						dataLen += len;
						dataLenGiven -= len;

						if(socketImpl.getMphPH().isSendQueFull())
						{
							if(bCongestionTrace)
							{
								Trace.println(1024, socketImpl.mphPH.getStreamIDString() + "PKT_SND_Q, Send Queue Congested, " + Long.toString(System.nanoTime()));
							}
						}
					}
					else
					{
						System.out.println("Fatal error");
					}
				}
				
				if(pktAdded > 0)		// Signal the sender
				{
					// One task is queued for each write call, not one per packet.
					socketImpl.getMphPH().addPacketSendTaskQueLast(new MPHTask(MPHTask.MPHTaskType.PacketSend, null));
				}
			}
			if(Trace.shouldTrace(4096))
			{
				Trace.println(4096, socketImpl.mphPH.getStreamIDString() + "Output Stream: wite released lockSendQueueCapacity");
			}
			
			if(bShouldTrace || bCongestionTrace)
			{
				Trace.println(64, socketImpl.mphPH.getStreamIDString() + "Output Stream: write() Exit.  Added packets " + Long.toString(startPktSeqId) + " - " + Long.toString(socketImpl.getMphPH().getSendSeqID()-1) + " to Send Queue.");
			}

			if(bShouldStatsTrace)
			{
				Trace.println(2048, "Prf.3.0  Output Stream: write() Exit.  Added packets " + Long.toString(socketImpl.getMphPH().getSendSeqID() - startPktSeqId) + " Packets to Send Queue. Exit size = " + Integer.toString(socketImpl.getMphPH().getSendQueueSize()));
			}
		}
	}
}
