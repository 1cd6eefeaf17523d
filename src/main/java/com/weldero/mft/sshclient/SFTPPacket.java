/*
 * Frames SFTP packets for one session over a Manager. Outgoing packets are started by build,
 * filled with the put_ methods, and completed by finalizeAndSend, which writes the length and
 * request id into the header. Incoming bytes from Manager.receiveData collect in a raw buffer.
 * acceptSFTPData runs a state machine (length, type, sequence, payload) that moves one packet's
 * payload into the receive buffer, where the get_ methods read it. The receive state persists
 * between calls, so a packet split across several reads is finished by later calls. The first
 * packet received must be the version reply, type 2.
 */
package com.weldero.mft.sshclient;

import java.io.IOException;
import java.nio.BufferOverflowException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class SFTPPacket 
{
	/**
	 * Stages of the acceptSFTPData state machine, kept in m_iReceiveState between calls.
	 */
	public static final int SFTP_RCV_STATE_NEWPACKET   = 0;
	public static final int SFTP_RCV_STATE_PACKETPENDING = 1;
	public static final int SFTP_RCV_STATE_LENGTH        = 2;
	public static final int SFTP_RCV_STATE_TYPE          = 3;
	public static final int SFTP_RCV_STATE_SEQUENCE      = 4;
	public static final int SFTP_RCV_STATE_PAYLOAD       = 5;
	

		//Connection States.
	public static final int SFTP_CONNECT_STATE_DISCONNECTED = 0;
	public static final int SFTP_CONNECT_STATE_CONNECTING   = 1;
	public static final int SFTP_CONNECT_STATE_CONNECTED    = 2;
	

	Manager m_Manager = null;
	SSHsftp m_SSHsftp = null;
		
	//Packet specific state variables and buffer
	int m_iReqID;//Request ID/packet sequence
	int m_iSFTPClientVer;
	int m_iSFTPNegotiatedVer;

	// used by both sending & receiving methods
	Buffer m_RawSFTPBuffer;
	/**
	 * Holds the payload of the last complete packet, without its type and sequence, flipped for
	 * reading by the get_ methods.
	 */
	Buffer m_ReceiveBuffer;
	/**
	 * Outgoing packet being built: bytes 0-3 hold the length, byte 4 the type, and bytes 5-8 the
	 * request id.
	 */
	Buffer m_SendBuffer;
		
	
	int m_iSendPacketType=0;
	/**
	 * Bytes of the current incoming packet still to read; it starts at the length field's value
	 * and drops as the type, sequence and payload are consumed.
	 */
	int m_iPendingPacketLenRequired=0;
	
	//Receive Packet Status/state vars
	int m_iReceivePacketType=0;
	int m_iReceivePacketLength=0;
	int m_iReceivePacketSequence=0;
	/**
	 * Type the next received packet must have; it starts at 2 so only the version reply is
	 * accepted first, then becomes 0, which turns the check off.
	 */
	char m_cExpectedType = 2;
	int m_iReceiveState=SFTP_RCV_STATE_NEWPACKET;
	int m_iSessionID = -1;
	
	public SFTPPacket(Manager p_Manager,SSHsftp p_SSHsftp,int iSessionID)
	{
		m_Manager =     p_Manager;
		m_SSHsftp =     p_SSHsftp;
		m_iSessionID =  iSessionID;
				
		initialize();
	}
	
	private void initialize()
	{
		m_RawSFTPBuffer = new Buffer( SSHConstants.m_iInitialLargeBufferSizeAllocation);
		m_ReceiveBuffer = new Buffer( SSHConstants.m_iInitialLargeBufferSizeAllocation);
		m_SendBuffer = new Buffer   ( SSHConstants.m_iInitialLargeBufferSizeAllocation);
		
	}

	/**
	 * Increments before returning, so the first id handed out is 1; peekNextReqID shows the same
	 * value without using it up.
	 */
	int getNextReqID() 
	{	
		m_iReqID++;
		return m_iReqID;
	}
  
	public int peekNextReqID() 
	{
		return (m_iReqID + 1);
	}
	
	/**
	 * True when raw bytes are already buffered; otherwise asks the Manager whether the session has
	 * data waiting.
	 */
	public boolean DataAvailable()
	{
		if( m_RawSFTPBuffer.length() > 0)
		{
			return true;			
		}
				
		return m_Manager.DataAvailable( m_iSessionID);
	}
	
	/**
	 * Writes zero placeholders for the length and, except for the init packet, the request id, so
	 * finalizeAndSend can overwrite them at fixed offsets; the payload is appended after these
	 * with the put_ methods.
	 */
	public void build(int iPktType)
	{
		Trace.printf( 8, "*** SFTP.Packet (build): building packet type: %d\n", new Object[]{iPktType});
		
		m_iSendPacketType = iPktType;
		
		// clear SendBuffer
		m_SendBuffer.clear();
		m_SendBuffer.position(0);
		
		// Packet Length will be set in finalizeAndSend
		m_SendBuffer.put_int(0);

		m_SendBuffer.put_byte( (byte) iPktType);
		// Every packet except the init packet (type 1) carries a request id
		if (iPktType != 1)
		{
			// Request id will be set in finalizeAndSend
			m_SendBuffer.put_int(0);
		}
	}
	
	/**
	 * The stored length excludes the 4-byte length field itself: a packet with type, id and one
	 * int ends at position 13, so 9 is written. A request id is used up even for the init packet,
	 * which does not carry it. Returns the result of Manager.sendData.
	 */
	public int finalizeAndSend() throws IllegalBlockSizeException,BadPaddingException,IOException
	{
		int ret = -1;

		// save current position for packet length calculation later
		int l_iCurrentPos =m_SendBuffer.position();
		int l_iReqID = getNextReqID();

		m_SendBuffer.put(0, l_iCurrentPos - 4);

		// The init packet (type 1) has no request id
		if( m_iSendPacketType != 1)
		{
			// Offset 5 lies just after the 4-byte length and the 1-byte type.
			m_SendBuffer.put( 5, l_iReqID);
		}
		
		m_SendBuffer.position(0);
		
		if ( Trace.shouldTrace( 16 ) )
		{
			Buffer l_DataBuffer = new Buffer();
			
			l_DataBuffer.put_string( m_SendBuffer.peekdata( l_iCurrentPos));
			
			l_DataBuffer.dump( String.format( "*** SFTP.Packet (finalizeAndSend): Packet %s(%d): Length=%d", m_SSHsftp.getSFTPPacketName( m_iSendPacketType), m_iSendPacketType, l_iCurrentPos, l_iReqID));
		}		
		
		ret = m_Manager.sendData( m_iSessionID, m_SendBuffer.getdata( l_iCurrentPos));

		m_SendBuffer.clear();
		
		return ret;
	}

	public int getPacketType()
	{
		return m_iReceivePacketType;
	}
	
	public int getPacketLength()
	{
		return m_iReceivePacketLength;
	}
	
	public int getPacketSequence()
	{
		return m_iReceivePacketSequence;
	}
	
	/**
	 * Builds and sends the init packet on the given packet object, not on this one; send failures
	 * surface as exceptions, so the result is true whenever it returns.
	 */
	public boolean sendInit( SFTPPacket p_oSftpPkt, int iVersion) throws IllegalBlockSizeException, BadPaddingException, IOException
	{
		// Init it
		p_oSftpPkt.build( 1);
		p_oSftpPkt.put_int( iVersion);
		p_oSftpPkt.finalizeAndSend();
		
		return true;		
	}
	
	short get_short()
	{
		return m_ReceiveBuffer.get_short();
	}
	
	public void put_short( short shShort)
	{
		m_SendBuffer.put_short( shShort);
	}
	

	public int get_int()
	{
		return m_ReceiveBuffer.get_int();
	}
	
	public void put_int( int iInt) throws BufferOverflowException
	{
		m_SendBuffer.put_int( iInt);
	}

	
	public long get_long()
	{
		return m_ReceiveBuffer.get_long();
	}
	
	public void put_long( long lLong) throws BufferOverflowException
	{
		m_SendBuffer.put_long( lLong);
	}
	
	public byte get_byte()
	{
		return m_ReceiveBuffer.get_byte();
	}
	
	public void put_byte( byte byt) throws BufferOverflowException
	{
		m_SendBuffer.put_byte( byt);
	}
	
	public int get_char()
	{
		return m_ReceiveBuffer.get_char();
	}
	
	public byte[] getdata( int iSize)
	{
		return m_ReceiveBuffer.getdata( iSize);
	}
	
	public byte[] get_string()
	{
		return m_ReceiveBuffer.get_string();
	}
	
	public byte[] getbytes()
	{
		// Drains everything left in the current payload.
		return m_ReceiveBuffer.getdata( m_ReceiveBuffer.remaining());
	}
	
	public void putdata( byte[] sbyData, int nOffset, int nLength)
	{
		m_SendBuffer.put( sbyData, nOffset, nLength);
	}

	public void putdata( byte[] sbyData)
	{
		m_SendBuffer.put( sbyData, 0, sbyData.length);
	}

	public void put_string( byte[] byString)
	{
		m_SendBuffer.put_string( byString);
	}
	
	public int remaining()
	{
		return m_ReceiveBuffer.remaining();
	}
	
	/**
	 * Only "in" and "out" select a buffer; any other string does nothing, and null throws
	 * NullPointerException.
	 */
	public void clear( String strBuffer)
	{
		if(strBuffer.equals( "in"))
		{
			m_ReceiveBuffer.clear();
		}
		else if(strBuffer.equals( "out"))
		{
			m_SendBuffer.clear();
		}
	}
	
	/**
	 * Appends one chunk from the Manager behind the unread bytes and switches back to reading; an
	 * empty chunk returns false and leaves the buffer untouched.
	 */
	private boolean readMoreData()
	{

		byte []b = m_Manager.receiveData( m_iSessionID);

		if(b.length == 0 )
		{
			return false;
		}
		
		// append behind the data already present
		m_RawSFTPBuffer.unFlip();
			
		m_RawSFTPBuffer.put( b);
			
		m_RawSFTPBuffer.flip();
		return true;
	}
	
	// Reads one complete SFTP packet from the raw data into the receive buffer
	public boolean acceptSFTPData()
	{
		// Returns true only once a whole payload sits flipped in m_ReceiveBuffer. False means no
		// data arrived or the data ran out mid-packet, and progress stays in m_iReceiveState.
		// Example: a length field of 9, then type 101, a 4-byte sequence and 4 payload bytes give
		// 9 pending, then 8 after the type, 4 after the sequence, and 0 after the payload.
		boolean done = false;
		// m_iReceiveState carries over from a call that ran out of data part way through a packet.
			
		Trace.printf( 8, "*** SFTP.Packet (processRawSFTPData): Total SFTP RAW buffer = %d .\n", new Object[]{m_RawSFTPBuffer.length()});
		
		// With nothing buffered, a chunk is fetched first; if none is available there is nothing
		// to parse.
		if( m_RawSFTPBuffer.length() == 0)
		{
			byte []b = m_Manager.receiveData( m_iSessionID);

			if(b.length == 0 )
				return false;
			
			m_RawSFTPBuffer.put( b);
		}
		
		// Switches to reading; the unFlip at the end switches back so later data is appended.
		m_RawSFTPBuffer.flip();
		
		while( !done)
		{
			if( m_iReceiveState == SFTP_RCV_STATE_NEWPACKET)
			{
				m_iReceiveState = SFTP_RCV_STATE_LENGTH;
			}
						
			if( m_iReceiveState == SFTP_RCV_STATE_LENGTH)
			{
				// A field cut short pulls more data and retries the same state, or leaves with the
				// partial state kept.
				if( m_RawSFTPBuffer.remaining() < 4) 
				{	
					if( !readMoreData())
					{
						break;
					}
					continue;
				}

				m_iPendingPacketLenRequired = m_RawSFTPBuffer.get_int();
				
				// A packet holds at least its type byte
				if( m_iPendingPacketLenRequired < 1)
				{
					// Invalid packet length: discard the raw data
					m_iReceiveState = SFTP_RCV_STATE_NEWPACKET;
					
					// Drops every buffered byte, including those of any packets that follow.
					m_RawSFTPBuffer.clear();
					
					break;
				}
				
				m_iReceiveState = SFTP_RCV_STATE_TYPE;
			}
			
			if (m_iReceiveState == SFTP_RCV_STATE_TYPE)
			{
				if( m_RawSFTPBuffer.remaining() < 1)
				{
					if( !readMoreData())
					{
						break;
					}
					continue;
				}

				// Record the packet type: 1 byte
				m_iReceivePacketType = m_RawSFTPBuffer.get_byte() & 0xFF;
	
				// Once the expected type matches, the check is turned off for all later packets.
				if (m_cExpectedType != 0)
				{
					if (m_iReceivePacketType != m_cExpectedType)
					{
						// Unexpected packet type: discard the raw data
						m_iReceiveState = SFTP_RCV_STATE_NEWPACKET;
						
						m_RawSFTPBuffer.clear();
						
						break;
					}
					m_cExpectedType = 0;
				}

				// The type byte counts toward the length.
				m_iPendingPacketLenRequired--;
				
				// The version packet (type 2) carries no sequence number
				if( m_iReceivePacketType != 2)
				{
					// Packets other than the version reply need 4 more bytes for their sequence
					// number.
					if( m_iPendingPacketLenRequired < 4)
					{
						// Packet too short for its sequence number: discard the raw data
						m_iReceiveState = SFTP_RCV_STATE_NEWPACKET;
						
						m_RawSFTPBuffer.clear();
						
						break;
					}
					m_iReceiveState = SFTP_RCV_STATE_SEQUENCE;
				}
				else
				{
					m_iReceiveState = SFTP_RCV_STATE_PAYLOAD;
				}
			}
				
			if( m_iReceiveState == SFTP_RCV_STATE_SEQUENCE)
			{
				if( m_RawSFTPBuffer.remaining() < 4)
				{
					if( !readMoreData())
					{
						break;
					}
					continue;
				}

				m_iReceivePacketSequence = m_RawSFTPBuffer.get_int();
				
				m_iReceiveState = SFTP_RCV_STATE_PAYLOAD;
				
				m_iPendingPacketLenRequired = m_iPendingPacketLenRequired - 4 ;
				m_ReceiveBuffer.clear();
			}			

			if( m_iReceiveState == SFTP_RCV_STATE_PAYLOAD)
			{
				// Copy as much of the pending payload as is available
				int l_iChunkLen = m_iPendingPacketLenRequired;
				// Copies the smaller of pending and available: with 100 pending and 60 buffered,
				// it copies 60, leaves 40 pending and fetches more.
				if( m_RawSFTPBuffer.remaining() < l_iChunkLen)
				{
					l_iChunkLen = m_RawSFTPBuffer.remaining();
				}
				byte[] byData = new byte[l_iChunkLen];
				m_RawSFTPBuffer.get( byData, 0, l_iChunkLen);
				m_ReceiveBuffer.put( byData);
				m_iPendingPacketLenRequired -= l_iChunkLen;

				if( m_iPendingPacketLenRequired == 0)
				{
					// Records only the payload size, not the type and sequence bytes.
					m_iReceivePacketLength = m_ReceiveBuffer.position();
					m_ReceiveBuffer.flip();
					done=true;

					Trace.println( 8, "*** SFTP.Packet (processRawSFTPData): Processing complete SFTP packet DONE.\n");				
					Trace.printf( 8, "*** SFTP.Packet (processRawSFTPData): Total SFTP RAW buffer = %d .\n", new Object[]{m_RawSFTPBuffer.length()});

					m_iReceiveState = SFTP_RCV_STATE_NEWPACKET;
					// The loop ends because done is set; raw bytes of later packets stay buffered
					// for the next call.
					continue;
				}
				if( !readMoreData())
				{
					break;
				}
			}			
		
		}
	  
		m_RawSFTPBuffer.unFlip();
		return done;
	}
	
	
	/**
	 * The last entry of SSH_FX_ErrorMessages is the fallback for codes outside 0 to length-2,
	 * negative codes included.
	 */
	public String errorMessage( int iError)
	{
		// Checking array index boundaries
		if( iError >= 0 && iError <= SSHConstants.SSH_FX_ErrorMessages.length - 2)
		{
			return SSHConstants.SSH_FX_ErrorMessages[iError];
		}
		return SSHConstants.SSH_FX_ErrorMessages[SSHConstants.SSH_FX_ErrorMessages.length - 1];	
	}
}
