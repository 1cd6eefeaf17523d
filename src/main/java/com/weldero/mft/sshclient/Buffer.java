package com.weldero.mft.sshclient;

import java.math.BigInteger;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/****************************************
 * A data structure to hold various bits of data while reading or writing.
 ****************************************/
public class Buffer {
	/**
	 * Data lives between the mark and the position. The mark must stay set, because flip and
	 * length call reset(), which throws InvalidMarkException without a mark.
	 */
	ByteBuffer m_byteBuffer;
	/**
	 * Absolute index just past the last byte written by the put_ and putdata methods. dump and
	 * peekdata read up to it, and clear() and reclaim() leave it unchanged.
	 */
	int m_iCurrentSize;


	/******************************
	 * Constructor.
	 ******************************/
	public Buffer ()
	{
		this (SSHConstants.m_iInitialStandardBufferSizeAllocation);
	}

	/**
	 * @param size
	 *            needed space
	 */
	public Buffer (int size)
	{
		m_byteBuffer = ByteBuffer.allocate (size);
		// Sets the mark at 0 so flip() and length() have a start point from the first call.
		clear();
		m_iCurrentSize = 0;
	}
	
	/**
	 * @return byte array
	 * 
	 * @see java.nio.ByteBuffer#array()
	 */
	public byte[] array() {
		// The whole backing array up to capacity, including bytes outside the current data.
		return m_byteBuffer.array();
	}
	
	/**
	 * @return the capacity of the underlying buffer
	 * 
	 * @see java.nio.ByteBuffer#capacity()
	 */
	public int capacity() {
		return m_byteBuffer.capacity();
	}

	/**
	 * Sets the limit to the current position and moves the position back to
	 * the mark, so the written data can be read.
	 */
	public void flip() {
		// Needs the mark. Afterwards the bytes from the mark to the old position can be read.
		m_byteBuffer.limit(m_byteBuffer.position());
		m_byteBuffer.reset();
	}
	
	/**
	 * unFlip method is used to restore a flip in the position it was before
	 */
	public void unFlip() {
		// Marks where reading stopped and reopens the buffer for appending, so length() then
		// counts only unread bytes. Example: mark 0, 10 bytes written, flip, 4 read, unFlip gives
		// mark 4, position 10, length 6.
		m_byteBuffer.mark();
		m_byteBuffer.position(m_byteBuffer.limit());
		m_byteBuffer.limit(m_byteBuffer.capacity());
	}

	/**
	 * ByteBuffer discards the mark if it lies beyond the new limit.
	 */
	public void limit (int size) {
		m_byteBuffer.limit (size);
	}

	public int remaining () {
		return m_byteBuffer.remaining ();
	}

	/**
	 * @param newPosition
	 * 
	 * @see java.nio.ByteBuffer#position(int)
	 */
	public void position(int newPosition) {
		// Moving below the mark discards it, after which length, flip and buffer growth throw.
		m_byteBuffer.position(newPosition);
	}

	/**
	 * @return the current position
	 * 
	 * @see java.nio.ByteBuffer#position()
	 */
	public int position() {
		return m_byteBuffer.position();
	}

	/**
	 * Convert the first 4 bytes of the given array into an integer. The
	 * offset is not used.
	 * 
	 * @param buf
	 *            the byte array
	 * @param offset
	 *            unused
	 * @return the integer value
	 */
	public int toInt(byte[] buf, int offset) {

		// Big-endian, so {0, 0, 1, 2} gives 258. buf needs at least 4 bytes.
		int i, result = 0;

		for (i = 0; i < 4; i++) {
			result <<= 8;
			result ^= (buf[i]) & 0xFF;
		}

		return result;

	}

	/**
	 * Get a hex string representation of the byte
	 * 
	 * @param b
	 *            a byte
	 * @return the string representation
	 */
	public static String byteToHexString (byte b)
	{
		String[] hexDigit =
		{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D",
				"E", "F" };

		// do it with bits - no actual division occurs
		StringBuffer strBuf = new StringBuffer (2);
		// Shifting a negative byte sign-extends it, so the mask below is needed. For 0xA5 the
		// shift gives -6 and masking gives 10 (A); the result is "A5".
		byte leftHex = (byte) (b & 0xF0); // keep 11110000
		leftHex = (byte) (leftHex >>> 4); // shift to right to get rid of 0s
		leftHex = (byte) (leftHex & 0xF); // now leftHex is in lower byte - only
		// 4 bits active
		strBuf.append (hexDigit[leftHex]);
		byte rightHex = (byte) (b & 0xF); // keep 00001111 - get rid of leftHex
		strBuf.append (hexDigit[rightHex]);

		return new String (strBuf);
	} /* end byteToHexString */

	/**
	 * Get a hex string representation of this byte array
	 * 
	 * @param b
	 *            the byte array
	 * @return the hex string, or null if the array is empty
	 */
	public static String byteArrayToHexString (byte[] b)
	{
		// An empty array gives null, not an empty string.
		return byteArrayToHexString (b, b.length);
	} /* end byteArrayToHexString */

	/**
	 * Get a hex string representation of this byte array
	 * 
	 * @param b
	 *            the byte array
	 * @param length
	 *            the number of bytes to convert
	 * @return the hex string, or null if the array is null or length is not
	 *         positive
	 */
	public static String byteArrayToHexString (byte[] b, int length)
	{
		// length must not exceed b.length.
		if (null == b || length <= 0)
			return null;

		String[] hexDigit =
		{ "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D",
				"E", "F" };

		StringBuffer strBuf = new StringBuffer (length * 2);
		for (int i = 0; i < length; i++)
		{
			byte leftHex = (byte) (b[i] & 0xF0); // keep 11110000
			leftHex = (byte) (leftHex >>> 4); // shift to right to get rid of 0s
			leftHex = (byte) (leftHex & 0xF); // now leftHex is in lower byte -
			// only 4 bits active
			strBuf.append (hexDigit[leftHex]);
			byte rightHex = (byte) (b[i] & 0xF); // keep 00001111 - get rid of
			// leftHex
			strBuf.append (hexDigit[rightHex]);
		} // end for

		return new String (strBuf);
	} // end byteArrayToHexString

	/**
	 * Get the character string representation of this byte array. This will
	 * reverse the function of the String.getBytes() method.
	 * 
	 * @param bytes
	 *            the byte array - ASCII encoded values
	 * @return the string
	 */
	public String byteArrayToString (byte[] bytes)
	{
		// Uses the platform default charset, so bytes outside ASCII may decode differently between
		// JVMs.
		return new String (bytes); // default is to use the default character
		// set based on the JVM/OS
	}

	/**
	 * Traces bytes 0 to m_iCurrentSize of the backing array at level 4, 16 per line. Hex is shown
	 * in 2-byte groups with an extra gap after the 8th byte, then printable ASCII 32..126, with
	 * other bytes shown as '.'.
	 */
	public void dump (String strDebugMessage)
	{

		int i, j; // counters for loops
		int limit = m_iCurrentSize; // the number of bytes to process
		int startAt = 0; // begin to format at this point
		byte[] lineBuffer = new byte[16]; // data array to hold each line of a
		// field
		String ascii = "", hex = ""; // readable strings to display

		Trace.println (4, strDebugMessage
				+ " Length: " + limit + " (0x" + Integer.toHexString (limit)
				+ ")");

		int curPos = m_byteBuffer.position (); // save the current position
		// before printing dump

		String lastHexPart, lastAscii;
		String offset;
		// Full 16-byte lines first, then any shorter remainder as a padded last line.
		for (i = 0; i < (limit - startAt);)
		{
			if ((limit - startAt - i) >= 16)
			{
			ascii = "";
			hex = "";
			for (j = 0; j < 16; j++)
			{
				lineBuffer[j] = m_byteBuffer.array ()[j + i];
				if (m_byteBuffer.array ()[j + i] >= 32
						&& m_byteBuffer.array ()[j + i] <= 126)
					ascii = ascii.concat (String
							.valueOf ((char) m_byteBuffer.array ()[j + i]));
				else
					ascii = ascii.concat (".");
				hex = hex + byteToHexString (m_byteBuffer.array ()[j + i]);
				if (j % 2 == 1)
				{
					hex = hex + " ";
				}
				if (j == 7)
				{
					hex = hex + " ";
				}
			}
			// The offset is hex, zero-padded to at least 3 digits, so 16 prints as "010".
			offset = Integer.toHexString (i);
			if (offset.length () < 2)
				offset = "0" + offset;
			if (offset.length () < 3)
				offset = "0" + offset;
			Trace.println (4, offset + " "
					+ hex + "  *" + ascii + "* ");
			i += 16;
			}

			// print the remaining bytes as a padded last line
			if ((limit - startAt - i) > 0 && (limit - startAt - i) < 16)
			{
				lastHexPart = ""; // blank leftover space for hex part
				lastAscii = ""; // reset pointer to the string containing the ASCII
				// decoded
				int remainder = limit - startAt - i;
				byte[] pointerToBuffer = new byte[limit - startAt - i];
				for (j = 0; j < (limit - startAt - i); j++)
				{
					pointerToBuffer[j] = m_byteBuffer.array ()[j + i];
					if (m_byteBuffer.array ()[j + i] >= 32
							&& m_byteBuffer.array ()[j + i] <= 126)
						lastAscii = lastAscii.concat (String
								.valueOf ((char) m_byteBuffer.array ()[j + i]));
					else
						lastAscii = lastAscii.concat (".");
					lastHexPart = lastHexPart
							+ byteToHexString (m_byteBuffer.array ()[j + i]);
					if (j % 2 == 1)
					{
						lastHexPart = lastHexPart + " "; // add a space every two
						// characters
					}
					if (j == 7)
					{
						lastHexPart = lastHexPart + " ";
					}
				}

				// 32 spaces: two per missing byte pad the hex column, and half as many pad the
				// ASCII column.
				String missingBytes = "                                "; // blank
				// string
				offset = Integer.toHexString (i);
				if (offset.length () < 2)
					offset = "0" + offset;
				if (offset.length () < 3)
					offset = "0" + offset;
				Trace.println (4, offset + " "
						+ lastHexPart
						+ missingBytes.substring (0, (16 - (limit - startAt - i))
								* 2) + "  *" + lastAscii
						+ missingBytes.substring (0, 16 - (limit - startAt - i))
						+ "* ");
				i = limit - startAt;
			}
		}

		m_byteBuffer.position (curPos); // restore the current position after
		// printing dump
	}

	/**
	 * Position 0, limit at capacity, mark at 0. Old bytes stay in the array and m_iCurrentSize is
	 * not reset.
	 */
	public void clear ()
	{
		m_byteBuffer.clear ();
		m_byteBuffer.mark ();
	}

	/**
	 * Checks to see if the specified number of bytes will fit in the current
	 * buffer.
	 * 
	 * @param bytesToAdd
	 *            The # of bytes which will be put into the buffer.
	 */
	private void checkBufferSize (int bytesToAdd)
	{
		// Only the bytes from the mark to the position are kept. Bytes before the mark are dropped
		// when compacting or growing.
		if (m_byteBuffer.position () + bytesToAdd > m_byteBuffer.capacity ())
		{
			// If extra space is available, reclaim it.
			if (m_byteBuffer.capacity () - length () > bytesToAdd)
			{
				// Compacting moves the kept bytes to 0. Example: capacity 1000, mark 600, position
				// 900, adding 200 leaves 300 kept and 700 free.
				reclaim ();
			}
			// Otherwise, grow the buffer.
			else
			{
				// Grows by at least 32768. Example: capacity 1000, 300 kept, adding 800 gives a
				// new capacity of 33768.
				int lengthVar = this.length (), origSize = m_byteBuffer
						.capacity ();

				if (lengthVar > 0)
				{
					byte[] oldBuffer = new byte[origSize
							+ Math.max (32768, bytesToAdd)];

					// Position goes back to the mark and the limit to the data end, so get copies
					// exactly the kept bytes.
					flip (); // put position before first byte!
					m_byteBuffer.get (oldBuffer, 0, lengthVar); // copy the
					// original content
					m_byteBuffer = ByteBuffer
							.allocate (origSize
									+ Math.max (32768,
											bytesToAdd));
					// The new buffer has its mark at 0 and the kept bytes at 0..lengthVar, with
					// the position after them.
					m_byteBuffer.mark (); // reset internal mark 'for a later
					// reset'
					m_byteBuffer.put (oldBuffer, 0, lengthVar); // restore it

				}
				else
				{
					// nothing to keep since the buffer is clear
					m_byteBuffer = ByteBuffer
							.allocate (origSize
									+ Math.max (32768,
											bytesToAdd));
					m_byteBuffer.mark (); // reset internal mark 'for a later
					// reset'
				}
			}
		}
	}

	/**
	 * Bytes between the mark and the position. reset() needs the mark to be set.
	 */
	public int length ()
	{
		int bbLength = 0;
		int currentPosition = m_byteBuffer.position ();
		m_byteBuffer.reset ();
		bbLength = currentPosition - m_byteBuffer.position ();
		m_byteBuffer.position (currentPosition);
		return bbLength;
	}

	/**
	 * Leaves m_iCurrentSize unchanged, so dump and peekdata do not include these bytes.
	 */
	public void append (byte[] buffer)
	{
		checkBufferSize (buffer.length); // will handle adjusting buffer if
		// needed
		m_byteBuffer.put (buffer, 0, buffer.length);// move the bytes onto the
		// end of the buffer
	}

	/**
	 * Reads specified # of bytes from internal buffer.
	 * 
	 * @param dataSizeVar
	 *            # of bytes to read
	 * @return byte array
	 */
	public byte[] getdata (int dataSizeVar)
	{
		// 0 means everything up to the limit.
		if (dataSizeVar == 0)
			dataSizeVar = m_byteBuffer.remaining ();

		byte[] dataArray = new byte[dataSizeVar];
		int currentPosition = m_byteBuffer.position ();
		// Reads the backing array directly. position() then throws IllegalArgumentException if
		// this went past the limit.
		System.arraycopy (m_byteBuffer.array (), currentPosition, dataArray, 0,
				dataSizeVar);
		m_byteBuffer.position (currentPosition + dataSizeVar);
		return dataArray;
	}

	/**
	 * Add a BigInteger value onto the end of the data
	 * 
	 * @param newInt
	 *            the new value
	 */
	public void putBigInteger (BigInteger newInt)
	{
		// SSH mpint layout: a 4-byte big-endian length, then minimal two's-complement bytes. 128
		// is written as length 2, bytes 00 80, and zero as length 1, byte 00.
		byte[] bytes = newInt.toByteArray ();
		checkBufferSize (4 + bytes.length); // will handle adjusting buffer if
		// needed
		m_byteBuffer.putInt (bytes.length); // move the bytes onto the end of
		// the buffer
		m_byteBuffer.put (bytes, 0, bytes.length);
		this.m_iCurrentSize = m_byteBuffer.position ();
	}

	/**
	 * Reads a length-prefixed BigInteger from the buffer.
	 * 
	 * @return the value, or -1 if the length is invalid
	 */
	public BigInteger getBigInteger ()
	{
		// Failures return -1, which is also the valid decoding of length 1, byte FF, so callers
		// cannot tell the two apart by value.
		BigInteger answer = BigInteger.ZERO;
		int length = 0;
		byte[] bytes2 = new byte[] {};
		// A length with the top bit set reads as negative, passes the remaining check and lands in
		// the length <= 0 branch.
		length = m_byteBuffer.getInt ();
		// The 4 length bytes are already consumed when this throws.
		if (m_byteBuffer.remaining () < length)
		{
			Trace
					.println (1,
							"*** SSH.buffer (getBigInteger): failed - not enough digits "
									+ m_byteBuffer.remaining () + " < "
									+ length);
			BigInteger.ONE.negate ();
			throw new BufferUnderflowException ();
		}
		if (length > 0)
		{
			byte[] bytes = new byte[length];
			m_byteBuffer.get (bytes); // move the bytes out of the buffer
			answer = new BigInteger (bytes);
		}
		else if (length < 0)
		{
			Trace
					.println (1,
							"*** SSH.buffer (getBigInteger): failed - length was -ve: "
									+ length);
			answer = BigInteger.ONE.negate ();
		}

		// Expected minimal encoding length: 128 has bitLength 8, so ceil(9 / 8) = 2. Padded input
		// such as 00 00 80 fails here after its bytes were consumed.
		int importLength = (int) Math.round (Math.ceil ( (answer
				.bitLength () + 1) / 8.0));
		if (length != 0 && length != importLength)
		{
			Trace.println (1,
					"*** SSH.buffer (getBigInteger): failed - import length wrong "
							+ length + " != " + importLength);
			answer = BigInteger.ONE.negate ();
		}
		return answer;
	}

	/**
	 * Removes 2 bytes from the beginning of the buffer and converts them to an
	 * short.
	 * 
	 * @return the short value
	 */
	public short get_short ()
	{
		// All fixed-size reads are big-endian and throw BufferUnderflowException past the limit.
		return m_byteBuffer.getShort ();
	}

	/**
	 * Appends a short value onto the end of the data
	 * 
	 * @param value
	 *            the value
	 */
	public void put_short (short value)
	{
		checkBufferSize (2);
		m_byteBuffer.putShort (value);
		m_iCurrentSize = m_byteBuffer.position ();
	}

	/**
	 * Removes 4 bytes from the beginning of the buffer and converts them to an
	 * int.
	 * 
	 * @return the int value
	 */
	public int get_int ()
	{
		return m_byteBuffer.getInt ();
	}

	/**
	 * Appends a byte array onto the end of the data
	 * 
	 * @param buffer
	 *            the array to append
	 */
	public void put (byte[] buffer, int start, int length) throws BufferOverflowException
	{
		// After this call, position..position+length fits within capacity.
		checkBufferSize (length); // will handle adjusting buffer if needed

		// A limit below capacity, as left by flip, shortens the copy without an error.
		length = Math.min (length, m_byteBuffer.remaining ());
		int currentPosition = m_byteBuffer.position ();
		System.arraycopy (buffer, start, m_byteBuffer.array (), m_byteBuffer
				.position (), length);
		m_byteBuffer.position (currentPosition + length);
		m_iCurrentSize = m_byteBuffer.position ();
	}

	/**
	 * Appends a byte array onto the end of the data
	 * 
	 * @param buffer
	 *            the array to append
	 */
	public void put (byte[] buffer) throws BufferOverflowException
	{
		checkBufferSize (buffer.length); // will handle adjusting buffer if
		// needed
		put (buffer, 0, buffer.length);
	}

	/**
	 * Absolute write, so the position and mark do not move. Any growth is based on the position,
	 * not on index.
	 */
	public void put(int index, int intvalue) throws BufferOverflowException {
		if (index >= m_byteBuffer.capacity())
			checkBufferSize(4);
		m_byteBuffer.putInt(index, intvalue);
		if (index + 4 > m_iCurrentSize)
			m_iCurrentSize = index + 4;
	}


	public void put (int index, byte bvalue) throws BufferOverflowException
	{
		if (index >= m_byteBuffer.capacity ())
			checkBufferSize (1);
		m_byteBuffer.put (index, bvalue);
		if (index + 1 > m_iCurrentSize)
			m_iCurrentSize = index + 1;
	}

	public void put_int (int value) throws BufferOverflowException
	{
		checkBufferSize (4); // will handle adjusting buffer if needed
		m_byteBuffer.putInt (value);
		this.m_iCurrentSize = m_byteBuffer.position ();
	}

	/**
	 * Removes 8 bytes from the beginning of the buffer and converts them to an
	 * long.
	 * 
	 * @return the long value
	 */
	public long get_long ()
	{
		return m_byteBuffer.getLong ();
	}

	/**
	 * Appends a long value onto the end of the data
	 * 
	 * @param value
	 *            the value
	 */
	public void put_long (long value) throws BufferOverflowException
	{
		checkBufferSize (8);
		m_byteBuffer.putLong (value);
		m_iCurrentSize = m_byteBuffer.position ();
	}

	/**
	 * Reads a series of bytes into the given array
	 * 
	 * @param bytes
	 *            the array to load
	 */
	public void get (byte[] bytes)
	{
		get (bytes, 0, bytes.length);
	}

	/**
	 * Copies at most remaining() bytes. The rest of the target is left as it was, and the
	 * shortfall is not reported.
	 */
	public void get (byte[] bytes, int start, int length)
	{
		int currentPosition = m_byteBuffer.position ();
		length = Math.min (length, m_byteBuffer.remaining ());
		System.arraycopy (m_byteBuffer.array (), currentPosition, bytes, start,
				length);
		m_byteBuffer.position (currentPosition + length);
	}

	/**
	 * Removes 1 byte from the beginning of the buffer and returns its value
	 * 
	 * @return the byte value
	 */
	public byte get_byte ()
	{
		return m_byteBuffer.get ();
	}

	/**
	 * Appends a byte value onto the end of the data
	 * 
	 * @param value
	 *            the value
	 */
	public void put_byte (byte value) throws BufferOverflowException
	{
		checkBufferSize (1); // will handle adjusting buffer if needed
		m_byteBuffer.put (value);
		m_iCurrentSize = m_byteBuffer.position ();
	}

	/**
	 * Removes 2 bytes from the beginning of the buffer and returns them as a
	 * char value
	 * 
	 * @return the char value
	 */
	public int get_char ()
	{
		// Unsigned, 0 to 65535.
		return m_byteBuffer.getChar ();
	}

	/**
	 * Appends a byte array onto the end of the data
	 * 
	 * @param data
	 *            the array to append
	 * @param offset
	 *            the position within the data array
	 * @param count
	 *            the # of bytes to add
	 */
	public void putdata (byte[] data, int offset, int count)
	{
		checkBufferSize (count); // will handle adjusting buffer if needed
		m_byteBuffer.put (data, offset, count);
		m_iCurrentSize = m_byteBuffer.position ();
	}

	/**
	 * Appends a byte array onto the end of the data
	 * 
	 * @param data
	 *            the array to append
	 */
	public void putdata (byte[] data)
	{
		checkBufferSize (data.length); // will handle adjusting buffer if needed
		m_byteBuffer.put (data, 0, data.length);
		m_iCurrentSize = m_byteBuffer.position ();
	}

	/**
	 * Appends a byte array to the end of the data, as a string block (i.e.,
	 * length followed by content)
	 * 
	 * @param s
	 *            the array to append
	 */
	public void put_string (byte[] s)
	{
		// SSH string layout: a 4-byte big-endian length, then the bytes.
		checkBufferSize (4 + s.length);
		m_byteBuffer.putInt (s.length);
		m_byteBuffer.put (s);
		m_iCurrentSize = m_byteBuffer.position ();
	}

	/**
	 * Removes a string chunk from the buffer and returns the contents as a byte
	 * array.
	 * 
	 * @return the byte array
	 */
	public byte[] get_string ()
	{
		int len = m_byteBuffer.getInt ();
		// Rejects lengths with the top bit set (read as negative) and lengths past the limit. The
		// 4 length bytes are already consumed when it throws.
		if (len < 0 || len > m_byteBuffer.remaining ())
			throw new BufferUnderflowException ();
		byte[] s = new byte[len];
		m_byteBuffer.get (s);

		return s;
	}

	/**
	 * Returns the data from the current position up to the current size. The
	 * given size is ignored. Does not update the offset.
	 */
	public byte[] peekdata (int dataSizeVar)
	{
		int currentPosition = m_byteBuffer.position ();
		// The argument is overwritten. The range is position to m_iCurrentSize, and a position
		// past that gives a negative size.
		dataSizeVar = m_iCurrentSize - currentPosition;
		byte[] dataArray = new byte[dataSizeVar];
		// get() honours the limit and throws BufferUnderflowException, unlike the direct array
		// copy in peekdata().
		m_byteBuffer.get (dataArray, 0, dataSizeVar);
		m_byteBuffer.position (currentPosition);
		return dataArray;
	}

	/**
	 * Returns remainder of data in buffer. Does not update the offset.
	 * 
	 * @return the data from the current position up to the current size
	 */
	public byte[] peekdata ()
	{

		int currentPosition = m_byteBuffer.position ();
		int dataSizeVar = m_iCurrentSize - currentPosition;
		byte[] dataArray = new byte[dataSizeVar];
		int offset = 0;
		// Copies from the array without checking the limit.
		System.arraycopy (m_byteBuffer.array (), m_byteBuffer.position (),
				dataArray, offset, dataSizeVar);
		m_byteBuffer.position (currentPosition);
		return dataArray;

	}

	/**
	 * This method tries to "shift" the position of data in the byte array so
	 * that the next read/write will occur at the 0 position. It is used when
	 * some read operations have occurred and the data should be cleaned up to
	 * free space in the array.
	 */
	public void reclaim ()
	{
		// record length of current buffer
		int length = this.length ();

		// Moves the unread bytes (mark to position) to index 0, leaving the mark at 0 and the
		// position at their end. Example: mark 600, position 900 gives 300 bytes at 0..299 and
		// position 300.
		byte[] oldBuffer = new byte[length];

		this.flip ();
		m_byteBuffer.get (oldBuffer); // read all the bytes from the mark

		this.unFlip ();
		// Resets the position, the limit and the mark set by unFlip, so the put writes from 0.
		clear ();
		m_byteBuffer.put (oldBuffer);
	}
}
