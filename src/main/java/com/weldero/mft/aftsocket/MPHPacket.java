/*
 * Keeps one packet of a stream in a single heap ByteBuffer: a 20-byte header holding stream ID,
 * sequence ID, transmit ID and packet type at fixed offsets, followed by the payload. Packets are
 * recycled through a static pool, a doubly linked list between two sentinel packets. getPacket
 * takes a packet from the pool's head or allocates a new one, then scrubs it. releasePacket
 * appends the packet at the tail until terminate is called. Callers fill a packet with initialize
 * or put and read fields with absolute gets, which leave position untouched. Send and receive
 * times go into the buffer only for A2B and B2A packets; otherwise they and the transmit count
 * stay in fields.
 */
package com.weldero.mft.aftsocket;

import com.weldero.mft.sshclient.Trace;

import java.nio.ByteBuffer;

public class MPHPacket implements Comparable<MPHPacket>
{
	public enum MPHPacketType
	{
		Unknown, Data, A2B, B2A
	};

	private static final int streamIDOffset = 0;
	private static final int sequenceIDOffset = 4;
	private static final int xmitIDOffset = 12;
	private static final int packetTypeOffset = 16;
	private static final int timeSendOffset = 20;
	private static final int timeReceiveOffset = 28;
	/**
	 * Equals timeSendOffset. A2B and B2A packets use bytes 20 to 35 for the two timestamps in
	 * place of a payload, which gives their fixed length of 36.
	 */
	private static final int dataOffset = 20;

	protected long sequenceID = 0; // Index of the packet in the stream. Unique
									// within the StreamID
	// ByteBuffer storage of header and payload data
	ByteBuffer byteBuf = null;
	// Informational data.. not passed across socket to receiver
	private long timeSent = 0; // Time last sent - used locally only
	private long timeFirstSend = 0; // Time the packet was first sent - used
									// locally only
	private long timeReceived = 0; // Time received - used locally only
	private int iTransmitCount = 0;
	private int capacity = 0;
	private boolean preAllocated = true;
	// Pooling fields
	private final static int BUFFER_SIZE = 8192;
	private static boolean shutDown = false;
	/**
	 * Largest size ever requested. New packets are allocated at this size and pooled packets are
	 * grown to it, so buffers never shrink.
	 */
	private static int nAllocSizeHighMark = BUFFER_SIZE;
	protected MPHPacket next = null;
	protected MPHPacket prev = null;
	/**
	 * These sentinels have zero-length buffers and are first linked to each other when getPacket
	 * allocates. Free packets sit between them.
	 */
	private static MPHPacket poolHead = new MPHPacket(0);
	private static MPHPacket poolTail = new MPHPacket(0);

	public static void terminate()
	{
		shutDown = true;
	}

	public static int getBufferSize()
	{
		return nAllocSizeHighMark;
	}

	public static int getDataOffset()
	{
		return dataOffset;
	}

	public static synchronized void purge()
	{
		MPHPacket pp = null;

		// Unlinks packets from the front until only the sentinels remain, leaving the removed
		// packets to the garbage collector.
		while ((poolHead.next != null) && (poolHead.next != poolTail))
		{
			pp = poolHead.next;
			pp.next.prev = pp.prev;
			poolHead.next = pp.next;
			pp.next = pp.prev = null;
			pp = null;
		}
	}

	public static synchronized MPHPacket getPacket(
		int nAllocSize)
	{
		MPHPacket pp = null;
		if (nAllocSize > nAllocSizeHighMark)
			nAllocSizeHighMark = nAllocSize;

		if ((poolHead.next != null) && (poolHead.next != poolTail))
		{
			pp = poolHead.next;
			pp.next.prev = pp.prev;
			poolHead.next = pp.next;
			pp.next = pp.prev = null;
		}
		else
		{

			// For example, after one request for 9000 bytes, every later packet, pooled or new,
			// gets at least 9000.
			pp = new MPHPacket(nAllocSizeHighMark);
			if ((poolHead.next == null) || (poolTail.prev == null))
			{
				// Link the empty pool's head and tail sentinels
				poolHead.next = poolTail;
				poolTail.prev = poolHead;
			}
		}

		// clear resets position and limit but does not zero the bytes, so an old header stays
		// until it is overwritten. The local times and count are reset here.
		pp.scrub(nAllocSizeHighMark);

		return pp;
	}

	public static synchronized void releasePacket(
		MPHPacket pp)
	{
		// After terminate, released packets are dropped instead of pooled.
		if (shutDown)
		{
			pp = null;
			return;
		}

		if ((poolHead.next == null) || (poolHead.next == poolTail))
		{
			// empty list
			poolHead.next = pp;
			pp.prev = poolHead;
			pp.next = poolTail;
			poolTail.prev = pp;
		}
		else
		{
			// Appends at the tail while getPacket takes from the head, so the pool hands packets
			// out in release order.
			pp.prev = poolTail.prev;
			pp.prev.next = pp;
			pp.next = poolTail;
			poolTail.prev = pp;
		}
	}

	private void scrub(
		int nAllocSize)
	{
		if (byteBuf.capacity() < nAllocSize)
			byteBuf = ByteBuffer.allocate(nAllocSize);
		byteBuf.clear();
		capacity = nAllocSize;
		this.sequenceID = 0;
		this.timeSent = 0;
		this.timeFirstSend = 0;
		this.timeReceived = 0;
		this.iTransmitCount = 0;

	} // scrub

	public int getCapacity()
	{
		return capacity;
	}

	/**
	 * Implementation of the java Comparable interface
	 * 
	 * @param that
	 *        The MPH packet to compare to this.
	 */
	public int compareTo(
		MPHPacket that)
	{
		// Compares the cached sequenceID field, not the buffer value, so a packet filled by
		// initialize(byte[]) sorts by its previous ID.
		return (int) (this.sequenceID - that.sequenceID);
	}

	// Ctor
	MPHPacket(
		int size)
	{
		byteBuf = java.nio.ByteBuffer.allocate( size);
		capacity = size;
	}

	// Copies a raw buffer to the byteBuf field
	public void initialize(
		byte[] buffer)
	{
		// Copies raw bytes from offset 0 without changing the limit or the cached sequenceID.
		System.arraycopy(buffer, 0, bytes(), 0, buffer.length);
	}

	public void initialize(
		int streamID, 
		long sequenceID,
		int xmitID, 
		MPHPacketType pt, long timeSend,
		long timeReceive, 
		ByteBuffer data)
	{

		this.sequenceID = sequenceID;
		int nLength = MPHPacket.dataOffset;
		// The limit is set by type. A2B or B2A gives 36, a 100-byte data array gives 120, and no
		// data gives 20. The length uses the whole backing array, while the copy below uses
		// data.limit().
		if (preAllocated)
		{
			if ((pt == MPHPacketType.A2B) || (pt == MPHPacketType.B2A))
			{
				nLength = 36;
			}
			else if (data != null)
			{
				nLength = MPHPacket.dataOffset + data.array().length;
			}

			byteBuf.clear();
			byteBuf.limit(nLength);
			capacity = nLength; // Length is set to be length of ACK if not data.

		}
		this.setStreamID(streamID);
		this.setSequenceID(sequenceID);
		this.setXmitID(xmitID);
		// Must come before the time setters, which read the type from the buffer to decide whether
		// to write the timestamps.
		this.setPacketType(pt);
		this.setTimeSend(timeSend);
		this.setTimeReceive(timeReceive);
		if (data != null)
		{
			data.rewind();
			System.arraycopy(data.array(), 0, byteBuf.array(), MPHPacket.dataOffset,
				data.limit());
		}
		// Leaves position at 0 with the limit set above.
		byteBuf.rewind();
	}

	// Copies a raw buffer to the byteBuf field
	public void put(
		byte[] data,
		int offset, 
		int length)
	{
		// With length 500, the limit becomes 520. After flip, position is 0 and the limit is 520,
		// and the header bytes are untouched.
		byteBuf.limit(length+MPHPacket.dataOffset);
		byteBuf.position(MPHPacket.dataOffset);
		System.arraycopy(data, offset, byteBuf.array(), MPHPacket.dataOffset,
			length);
		byteBuf.position(MPHPacket.dataOffset + length);
		byteBuf.flip();
	}

	public int getStreamID()
	{
		return (int) byteBuf.getInt(MPHPacket.streamIDOffset);
	}

	public void setStreamID(
		int streamID)
	{
		byteBuf.putInt(MPHPacket.streamIDOffset, streamID);
	}

	public int getXmitID()
	{
		return (int) byteBuf.getInt(MPHPacket.xmitIDOffset);
	}

	public void setXmitID(
		int xmitID)
	{
		byteBuf.putInt(MPHPacket.xmitIDOffset, xmitID);
	}

	public long getSequenceID()
	{
		return byteBuf.getLong(MPHPacket.sequenceIDOffset);
	}

	public void setSequenceID(
		long sequenceID)
	{
		this.sequenceID = sequenceID;
		byteBuf.putLong(MPHPacket.sequenceIDOffset, sequenceID);
	}

	public MPHPacketType getPacketType()
	{
		MPHPacketType pt = MPHPacketType.Unknown;
		try
		{
			// The type is stored as its ordinal. An integer outside 0 to 3 is logged and reported
			// as Unknown.
			pt = MPHPacketType.values()[(int) byteBuf
				.getInt(MPHPacket.packetTypeOffset)];
		}
		catch (IndexOutOfBoundsException iobe)
		{
			Trace.printException(iobe, "MPHpacketType: getTPacketype(): ");
		}
		return pt;
	}

	public void setPacketType(
		MPHPacketType pt)
	{
		byteBuf.putInt(MPHPacket.packetTypeOffset, pt.ordinal());
	}

	public long getTimeSend()
	{
		if ((this.getPacketType() == MPHPacketType.A2B)
			|| (this.getPacketType() == MPHPacketType.B2A))
			return byteBuf.getLong(MPHPacket.timeSendOffset);
		else
			return timeSent;
	}

	public long getTimeFirstSend()
	{
		return timeFirstSend;
	}

	public void setTimeSend(
		long dt)
	{
		// Records only the first send since construction or scrub, while timeSent tracks the
		// latest. startTimeWatch overwrites this value.
		if (this.timeFirstSend == 0)
			this.timeFirstSend = dt;

		this.timeSent = dt;
		if ((this.getPacketType() == MPHPacketType.A2B)
			|| (this.getPacketType() == MPHPacketType.B2A))
			byteBuf.putLong(MPHPacket.timeSendOffset, dt);
	}

	public void startTimeWatch()
	{
		this.timeFirstSend = System.nanoTime();
	}

	public long getTimeReceive()
	{
		if (this.getPacketType().equals(MPHPacketType.A2B)
			|| this.getPacketType().equals(MPHPacketType.B2A))
			return byteBuf.getLong(MPHPacket.timeReceiveOffset);
		else
			return timeReceived;
	}

	public void setTimeReceive(
		long dt)
	{
		this.timeReceived = dt;
		if (this.getPacketType().equals(MPHPacketType.A2B)
			|| this.getPacketType().equals(MPHPacketType.B2A))
			byteBuf.putLong(MPHPacket.timeReceiveOffset, dt);
	}

	public int getTransmitCount()
	{
		return iTransmitCount;
	}

	public void incrementTransmitCount()
	{
		iTransmitCount += 1;
	}

	public byte[] bytes()
	{
		return byteBuf.array();
	}

	public void setLength(
		int nLength)
	{
		byteBuf.limit(nLength);
	}

	public int length()
	{
		return byteBuf.limit();
	}

	public byte[] data()
	{
		// Copies the bytes from offset 20 up to the limit into a new array. With a limit of 120,
		// this returns 100 bytes.
		int nDataLength = this.length() - MPHPacket.dataOffset;
		ByteBuffer bb = ByteBuffer.allocate(nDataLength);
		System.arraycopy(byteBuf.array(), MPHPacket.dataOffset, bb.array(), 0,
			nDataLength);
		return bb.array();
	}
}
