/*
 * Gives reads on an AFT socket from one of two sources, chosen per call. When the socket's AFT
 * state is not On and nothing is queued, reads and available() go straight to the command socket.
 * Otherwise they drain a deque of ByteBuffers filled by addFirst/addLast. An atomic byte counter,
 * raised on enqueue and lowered after each read, backs available(). setEOF makes queued reads
 * return -1, or throw AftSocketException when a shutdown with reason 1 is pending.
 */
package com.weldero.mft.aftsocket;

import com.weldero.mft.exception.AftSocketException;
import com.weldero.mft.sshclient.Manager;
import com.weldero.mft.sshclient.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AFTInputStream extends InputStream 
{
	// Buffers pushed in through addFirst/addLast are handed out by read()

	private AFTSocketImpl socketImpl = null;
	/**
	 * Each entry holds the unread bytes between its position and its limit. The deque is
	 * thread-safe, so producers can add buffers while a reader waits.
	 */
	private BlockingDeque<ByteBuffer> baisQue = null;
	/**
	 * Sum of remaining() over the queued buffers.
	 */
	private AtomicInteger iTotalAvailable = new AtomicInteger(0);
	private boolean eof = false;
    private int timeOut = 0;
	
	public AFTInputStream(AFTSocketImpl s) throws SocketException
	{
		socketImpl = s;
		baisQue = new LinkedBlockingDeque<ByteBuffer>();
        // SO_TIMEOUT is read only once, here. A value of zero makes aftRead wait without limit.
        this.timeOut = (Integer)(socketImpl.getOption(SocketOptions.SO_TIMEOUT));
	}
	
	@Override
	public void close() throws IOException 
	{
		// Closing the stream closes the whole socket implementation.
		socketImpl.close();
	}
	
	public void setEOF(boolean isEOF)
	{
		Manager.doSysOut("@@@ --- MULTIFILE ---  AFTInputStream set EOF");
		eof = isEOF;
	}
	
	public boolean isEOF()
	{
		return eof;
	}
	
	@Override
	public int available() throws IOException
	{
		boolean isAFTEnabled = false;
		
		// The state is checked under the negotiations lock. Queued buffers are drained first even
		// when AFT is off, so leftover data is never skipped in favour of the raw socket.
		synchronized(socketImpl.oNegotiationsLock)
		{
			if(socketImpl.getAFTState() == AFTSocketImpl.AFTSocketState.On)
			{
				isAFTEnabled = true;
			}
		}
		
		// Without AFT and with nothing queued, ask the underlying socket
		if(!isAFTEnabled && baisQue.isEmpty())
		{
			return socketImpl.cmdSocket.getInputStream().available();
		}
		else
		{
			return iTotalAvailable.intValue();
		}
	}
	
	public void addFirst(ByteBuffer buf)
	{
		// Empty buffers are dropped. The counter is raised before the buffer becomes visible to
		// readers.
		if(buf.remaining() > 0)
		{
			iTotalAvailable.addAndGet(buf.remaining());
			baisQue.addFirst(buf);
		}
	}
	
	public void addLast(ByteBuffer buf)
	{
		if(buf.remaining() > 0)
		{
			iTotalAvailable.addAndGet(buf.remaining());
			baisQue.addLast(buf);
		}
	}
	
	private int aftRead(byte[] buff, int off, int len) throws IOException
	{
		boolean bShouldProcess = false;
		boolean bShouldTrace = false;
		ByteBuffer buf = null;
		int iCount = 0;
		int iLen = len;
		
		bShouldProcess = Trace.shouldTrace(64);
		bShouldTrace = Trace.shouldTrace(1);
		
		if(bShouldProcess)
		{
			Trace.println(64, socketImpl.mphPH.getStreamIDString() + "Input Stream: aftRead(): Entry. offset = " + Integer.toString(off) + ". len = " + Integer.toString(len));
		}
		
		// A closed socket still lets already-queued bytes be read.
		if(socketImpl.cmdSocket.isClosed() && iTotalAvailable.intValue() == 0)
		{
			throw new SocketException("Socket closed");
		}
		
		if(eof) 
		{
			if(true == socketImpl.shutdownPending && 1 == socketImpl.shutdownReason)
			{
				throw new AftSocketException(1, "Disconnected, UDP delivery failure");
			}
			else
			{
				Manager.doSysOut(socketImpl.mphPH.getStreamIDString() + "Read when AFT inputstream is EOF");
				if(bShouldTrace)
				{
					Trace.println(1, socketImpl.mphPH.getStreamIDString() + "Input Stream: aftRead(): return EOF");
				}
				return -1;
			}
		}
		
		// Wait for data, bounded by the socket timeout if one is set
		try 
		{
	        // poll returns null when the timeout passes. The copy loop then does nothing, 0 is
	        // returned, and read() turns that 0 into a SocketTimeoutException.
	        if (this.timeOut > 0)
	        {
	            buf = baisQue.poll(this.timeOut, TimeUnit.MILLISECONDS);
	        } 
	        else
	        {
	            buf = baisQue.take();
	        }
		} 
		catch (InterruptedException e)
		{
			Manager.doSysOut("@@@ --- MULTIFILE ---  AFTInputStream Interrupted , return -1");
			System.out.println(socketImpl.mphPH.getStreamIDString() + "AFT inputstream interrupted");
			Trace.printException(e, socketImpl.mphPH.getStreamIDString() + "Input Stream: aftRead(): Exit. (Interrupted)");
			return -1;
		}
		
    	// The flag is checked again because another thread may have set it while this one was
    	// waiting.
    	if(eof)
    	{
			Manager.doSysOut("@@@ --- MULTIFILE ---  AFTInputStream EOF encountered while wait for data.  Return -1");
			if((true == socketImpl.shutdownPending) && (1 == socketImpl.shutdownReason))
    		{
    			throw new AftSocketException(1, "Disconnected, UDP delivery failure");
    		}
    		else
    		{
    			if(bShouldTrace)
        		{
        			Trace.println(1, socketImpl.mphPH.getStreamIDString() + "Input Stream: aftRead(): Exit. (stream closed)");
        		}
    			return -1;
    		}
    	}
		
		// Only the first buffer is waited for; later buffers come from a non-blocking poll, so the
		// result can be shorter than len. Example: len 10 with queued buffers of 4 and 8 bytes
		// copies 4, then 6 from the second buffer, and its last 2 bytes go back to the front.
		while(iCount < len && null != buf) 
		{
			int remaining = buf.remaining();
			if(remaining <= iLen)
			{
				buf.get(buff, off+iCount, remaining);
				iCount += remaining;
				iLen = len - iCount;
				
				if(iLen > 0)
				{
					buf = baisQue.poll();
				}
			}
			else
			{
				buf.get(buff, off+iCount, iLen);
				iCount += iLen;
				
				if(buf.remaining() > 0)
				{
					baisQue.addFirst(buf);
				}
			}
		}
			
		// The counter is lowered only by the bytes actually copied.
		iTotalAvailable.addAndGet(-iCount);
		if(bShouldProcess)
		{
			Trace.println(64, socketImpl.mphPH.getStreamIDString() + "Input Stream: aftRead(): Exit. (" + Integer.toString(iCount) + ")");
		}
		
    	if(eof)
    	{
    		return -1;
    	}
    	
		return iCount;
	}
	
	/**
	 * The method is synchronized so that one reader's take, poll and put-back steps are not
	 * interleaved with another's.
	 */
	@Override
	public synchronized int read(byte[] buff, int off, int len) throws IOException 
	{
		boolean isAFTEnabled = false;
		
		synchronized(socketImpl.oNegotiationsLock)
		{
			if(socketImpl.getAFTState() == AFTSocketImpl.AFTSocketState.On)
			{
				isAFTEnabled = true;
			}
		}
		
		// Without AFT and with nothing queued, read straight from the underlying socket
		if(!isAFTEnabled && baisQue.isEmpty())
		{
			return socketImpl.cmdSocket.getInputStream().read(buff, off, len);
		}
		else
		{
			return aftRead(buff, off, len);
		}
	}

	@Override
	public int read() throws IOException
	{
		byte[] b = new byte[1];
		int read = 0;

		// Read one byte from the input buffer
		read = read(b, 0, 1);

		// A zero count for one byte means the socket timeout passed with no data
		if(read == 0)
		{
			throw new SocketTimeoutException("Read timed out");
		}

		// If b byte is available return it. Otherwise return -1
		return read == 1 ? (b[0] & 0xFF) : -1;
		
	}
}
