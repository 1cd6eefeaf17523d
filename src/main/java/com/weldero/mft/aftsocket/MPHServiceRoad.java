package com.weldero.mft.aftsocket;

import com.weldero.mft.sshclient.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * This class implements a internal MPH TCP stream Control Channel service road for dequeuing MPH packets from a 
 * TCP socket and rebuilding the bytes into MPH messages. Completed MPH messages are then posted on the associated 
 * 	MPH Handler's work queue for further processing.
 * <p>
 *  The MPH messages are differentiated into two categories. Data transfer related events like send/ack, packet received etc
 *   are passed on the MPH handler for further processing, and data payload messages 
 *   are directly placed into the input stream buffer for applications to consume.
 */
public class MPHServiceRoad extends Thread {
	private AFTSocketImpl socketImpl = null;
	public boolean shutdownThread = false;
	int bufferSize = 8192;

	MPHServiceRoad(AFTSocketImpl socket){
		super("MPHServiceRoadThread");
		socketImpl = socket;
	}

	/**
	 * Read from input stream, slice and dice into MPH messages. Message when is completed, add a dispatch task of the 
	 * to the designated MPH IO thread queue. (Main, sender or receiver). Header bytes maybe broken into more than 1 component.
	 * Superfluous bytes from the next message if the MSG and the next packet overfill the current buffer MUST be retained and
	 * the logic should deal with the case where there are multiple messages in one state machine.
	 */
	private void readMPHMessage(ByteArrayInputStream stream) throws IOException{
		InputStream ctrlStream;
		ByteArrayOutputStream moStream = new ByteArrayOutputStream();
		ByteBuffer moHeaderBuffer = ByteBuffer.allocate(MPHMessage.getMPHMessageHeaderLength());	 
		int expect = 0;
		int bytesInRecvBuffer = 0;
		int iMsgNo = 0;
		ByteBuffer moBuffer = ByteBuffer.allocate(bufferSize);
		MPHMessage.MPHMessageType moType = MPHMessage.MPHMessageType.NULL; 
		String strTrceId = "[-1 : -1] - ";//for trace prefix
		
		// Setup control & data TCP stream
		// Use the test stream
		if (stream != null)
			ctrlStream = stream;
		else
			ctrlStream = socketImpl.cmdSocket.getInputStream();
		 
		 while (shutdownThread == false) { //alive loop
		 	
				if (Trace.shouldTrace(1) || Trace.shouldTrace(64)){
					if (socketImpl != null && socketImpl.mphPH != null && strTrceId.indexOf("-1") > 0)
						strTrceId = socketImpl.mphPH.getStreamIDString();
				}
			// Read fresh input
			if (bytesInRecvBuffer == 0) {
				try {
					moBuffer = ByteBuffer.allocate(bufferSize); //theoretically a garbage bag, not efficient.
					if (Trace.shouldTrace(64))
						Trace.println(64, strTrceId + "Control Channel: Reading Bytes from TCP input stream.");
					bytesInRecvBuffer = ctrlStream.read(moBuffer.array());
					if (Trace.shouldTrace(64))
						Trace.println(64, strTrceId + "Control Channel: Read " + Integer.toString(bytesInRecvBuffer) 
								+ " Bytes from TCP input stream.");
					moBuffer.position(0);
				}
				catch (SocketException e){
					if (Trace.shouldTrace(1)) // GEN level to contradict with normal loggig 
						Trace.out().println(strTrceId + "Control Channel: Socket closed " + e.getMessage());
					Trace.printException(e, strTrceId + "Control Channel: Posting internal disconnected message. "); 
					// Remote has disconnected, graceful shutdown for clean recovery.
					if (socketImpl != null){
							socketImpl.shutdownPending = true;
							MPHPacketHandler mph = socketImpl.getMphPH();
							if (mph != null){
								MPHMessage disconnectMessage = new MPHMessage(MPHMessage.MPHMessageType.Disconnected, null); //last but most important message
								mph.addTaskQueFirst(new MPHTask(MPHTask.MPHTaskType.MessageReceived, disconnectMessage.bytes()));
								return; //it is pointless now to continue receive loop
							}
					}
					return;
				}
			} // Remaining buffer in loop?
			
			
			// Verify new messages and combine messages

			if (bytesInRecvBuffer >= 0) {
				// New message spanning buffers?
				
				if (bytesInRecvBuffer + moHeaderBuffer.position() < MPHMessage.getMPHMessageHeaderLength() && expect == 0){
					moHeaderBuffer.put(moBuffer.array(), moBuffer.position(), bytesInRecvBuffer);
					bytesInRecvBuffer = 0;
					continue;
				}
				
				if (moHeaderBuffer.position() > 0){
					//we have a broken header, patch it
					int iMergedBufferLength = bytesInRecvBuffer + moHeaderBuffer.position();
					ByteBuffer mergedBuffer = ByteBuffer.allocate(iMergedBufferLength);
					moHeaderBuffer.flip();
					mergedBuffer.put(moHeaderBuffer.array(), 0, iMergedBufferLength - bytesInRecvBuffer);
					moHeaderBuffer.clear();//reset
					mergedBuffer.put(moBuffer.array(), moBuffer.position(), bytesInRecvBuffer);
					moBuffer = ByteBuffer.wrap(mergedBuffer.array());// retarget
					bytesInRecvBuffer = iMergedBufferLength;
				}
				while (bytesInRecvBuffer > 0) {
					
					if (expect == 0){
						MPHMessage messageHeader = new MPHMessage(moBuffer);
						if (MPHMessage.magicNumber() != messageHeader.getMagicNumber())
							// we have syntax error from the other end
						{
							Trace.println(1, strTrceId + "Control Channel: Syntax error. Malformatted message received on Control channel.");
							throw new IOException("Syntax error. Malformatted message received on Control channel.");
						}
						
						expect = messageHeader.getLength();
						if (expect < MPHMessage.getMPHMessageHeaderLength())
						{
							Trace.println(1, strTrceId + "Control Channel: Syntax error. Invalid message length " + Integer.toString(expect) + " received on Control channel.");
							throw new IOException("Syntax error. Malformatted message received on Control channel.");
						}
						moType = messageHeader.getType();
						iMsgNo = messageHeader.getMsgNum();
					}
					 
					
					if (expect > bytesInRecvBuffer) { //partial message
						moStream.write(moBuffer.array(), moBuffer.position(), bytesInRecvBuffer);
						expect -= bytesInRecvBuffer;
						bytesInRecvBuffer = 0;
					}

					
					else {
						if (Trace.shouldTrace(64))
							Trace.println(64, strTrceId + "Control Channel: Extracted a message from input stream [No.: " + Integer.toString(iMsgNo) + 
									"].  Message Length = " + Integer.toString(expect) + ", Type =" + moType.ordinal());
						moStream.write(moBuffer.array(), moBuffer.position(), expect);
						
						if (socketImpl != null){
							if (moType.equals(MPHMessage.MPHMessageType.Ack)){
								//put in the task queue. 
								if (Trace.shouldTrace(64))
									Trace.println(64, strTrceId + "Control Channel: Adding messageReceived Task to sender Task Queue.");
								MPHPacketHandler mph = socketImpl.getMphPH();
								if (mph != null){
									long perfTimer = System.nanoTime();
									mph.addPacketSendTaskQueLast(new MPHTask(MPHTask.MPHTaskType.MessageReceived, moStream.toByteArray()));
									if (Trace.shouldTrace(2048)){
										perfTimer = System.nanoTime() - perfTimer;
										Trace.println(2048, "Prf_5.0 tAddToSendTaskQue= " + Long.toString(perfTimer) + " ns");
									}
								}
							}
							else if (moType.equals(MPHMessage.MPHMessageType.Payload)) {
								if (Trace.shouldTrace(64))
									Trace.println(64, strTrceId + "Control Channel: Directly delivering payload to input stream buffer.");
								((AFTInputStream)socketImpl.getInputStream()).addLast(ByteBuffer.wrap(moStream.toByteArray(), 
										MPHMessage.getDataOffset(), moStream.toByteArray().length - MPHMessage.getDataOffset()));
							}
							else {
								if (Trace.shouldTrace(64))
									Trace.println(64, strTrceId + "Control Channel: Adding messageReceived Task to Protocol Handler Task Queue.");
								MPHPacketHandler mph = socketImpl.getMphPH();
								if (mph != null)
									mph.addTaskQueLast(new MPHTask(MPHTask.MPHTaskType.MessageReceived, moStream.toByteArray()));
							}
						}
						
						// Setup for new packet
						moStream.reset();
						bytesInRecvBuffer -= expect;

						if (bytesInRecvBuffer > 0)
							moBuffer.position(moBuffer.position() + expect);
						expect = 0;
							
						//Loop check
						break;
					}
				}
			} else {

				System.out.println("Ctrl Channel: Disconnected. (" + Integer.toString(bytesInRecvBuffer) + ")");
				Trace.println(1, "Control Channel: iBufferLength = " + Integer.toString(bytesInRecvBuffer) + " . Post an internal disconnected Message.");
				// Remote has disconnected, graceful shutdown for clean recovery.
				if (socketImpl != null){
					socketImpl.shutdownPending = true;
					MPHPacketHandler mph = socketImpl.getMphPH();
					if (mph != null){
						MPHMessage disconnectMessage = new MPHMessage(MPHMessage.MPHMessageType.Disconnected, null); //last but most important message
						mph.addTaskQueFirst(new MPHTask(MPHTask.MPHTaskType.MessageReceived, disconnectMessage.bytes()));
						
					}
				}				
				
				//shutdown and exit.
				break;
			}
		} //alive loop
	}
	

	
	@Override
	public void run(){
		try {
			readMPHMessage(null);
		} catch (IOException e) {
			String strTrceId = "[-1, -1] - ";//for trace prefix
			if (socketImpl != null && socketImpl.mphPH != null && strTrceId.indexOf("-1") > 0)
				strTrceId = socketImpl.mphPH.getStreamIDString();
			Trace.printException(e, strTrceId + "Control Channel run(): ");
			//Initiate connection shutdown
			if (socketImpl != null && socketImpl.mphPH != null)
				socketImpl.mphPH.initiateShutdown(0);
		}
		
	}
		
	/**
	 * Debug test intface.
	 */
	public static void main(String[] args) throws IOException
	{
		
		ByteArrayOutputStream moMPHBStream = new ByteArrayOutputStream();
		ByteArrayOutputStream moPayLoadBStream = new ByteArrayOutputStream();
		
		//Setup test input stream
		for (int i = 0; i < 9 ; i ++ ){ //msguid
			for (int j = 0; j < 4; j++ ){ //payload 4x
				String strPayDat = String.format("TSTMSG[%2d]-[%2d]-%s", i, j, String.format("%s\r\n", UUID.randomUUID().toString()));
				moPayLoadBStream.write(strPayDat.getBytes());
			}
			MPHMessage payloadMessage = new MPHMessage(MPHMessage.MPHMessageType.Ack, ByteBuffer.wrap(moPayLoadBStream.toByteArray()).compact());
			if (payloadMessage.getMagicNumber() != MPHMessage.magicNumber())
				throw new IOException("Magic number test failed");
			moMPHBStream.write(payloadMessage.bytes()); //copyout
			moPayLoadBStream.reset();//copyout
		}
		
		//Start test
		ByteArrayInputStream testStream = new ByteArrayInputStream(moMPHBStream.toByteArray()); //copyin
		MPHServiceRoad serviceRoad;
		try {
			for (int iTestBufSz = 1; iTestBufSz <= moMPHBStream.size() + 1; iTestBufSz++){
				serviceRoad = new MPHServiceRoad(null);
				serviceRoad.bufferSize = iTestBufSz;
				System.out.println("---------------------------------------");
				System.out.println("Buffer Size : " + Integer.toString(serviceRoad.bufferSize));
				serviceRoad.readMPHMessage(testStream);
				testStream.reset();
			}
		} catch (IOException e) {
			System.out.println("Test failed.");
			Trace.printException(e);
		}
	}
}
