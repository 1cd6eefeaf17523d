/*
 * Holds one remote file's attributes and converts them to and from the SFTP attribute encoding,
 * whose layout depends on the protocol version passed to the constructor. ReadAttributes consumes
 * fields from an SFTPPacket, each gated by a bit in the leading flags word. getAttributeString
 * writes the same gated fields into a Buffer and returns its bytes. Version 4 and above adds a
 * file-type byte and a 64-bit access time, while earlier versions carry UID/GID and a pair of
 * 32-bit access and modification times.
 */
package com.weldero.mft.sshclient;

public class SFTPFileAttribute {
	int			m_iFlags					= 0;
	/**
	 * This field default of 5 is always replaced by the constructor, which sets 1.
	 */
	byte		m_byteFileType				= 5;
	long		m_lFileSize					= 0;
	String		m_strOwner					= "";
	String		m_strGroup					= "";
	int			m_iPermissions				= 0;
	long		m_iAccessTime				= 0;
	long		m_iCreateTime				= 0;
	long		m_iModificationTime			= 0;
	/**
	 * Null until bit 0x40 is read; getAttributeString passes it to put_string whenever that bit is
	 * set.
	 */
	byte[]		m_byteACL;
	int			m_iUID						= 0;
	int			m_iGID						= 0;
	int			m_iExtendedCount			= 0;
	byte[][]	m_byteExtendedType;
	byte[][]	m_byteExtendedData;

	public String		m_strFileName				= "";
	public String		m_strLongFileName			= "";
	/**
	 * Always overwritten by the constructor, the only one the class has.
	 */
	public int			m_iSFTPServerVersion		= 4;

	/**
	 * Owner and group start as ".", and that is the value getAttributeString writes if flag 0x80
	 * is set before real names are assigned.
	 */
	public SFTPFileAttribute(int version)
	{
		m_iFlags			= 0;
		m_byteFileType		= 1;
		m_strOwner			= ".";
		m_strGroup			= ".";

		m_iSFTPServerVersion = version;
	}

	/**
	 * Fields are read strictly in wire order, because skipping or reordering a read would
	 * shift every later field. The method always returns true.
	 */
	public boolean ReadAttributes(SFTPPacket data)
	{
		// The flags word comes first; each later field is present only if its bit is set.
		m_iFlags = data.get_int();

		// The type byte exists only from version 4 on; below that, -1 records the type as unknown.
		if (m_iSFTPServerVersion >= 4)
		{
			m_byteFileType = data.get_byte();
		}
		else
		{
			m_byteFileType = (byte)-1;	// indicates file type unknown
		}
		Trace.printf(2, "*** SFTP.FileAttribute (ReadAttributes): flags=%d, filetype=%d\n",m_iFlags, m_byteFileType);

		if ((m_iFlags&0x1) == 0x1)
		{
			m_lFileSize = data.get_long();
			Trace.printf(2, "*** SFTP.FileAttribute (ReadAttributes): filesize=%d\n", m_lFileSize);
		}

		if ((m_iFlags&0x80) == 0x80)
		{
			m_strOwner = new String(data.get_string());
			m_strGroup = new String(data.get_string());
			Trace.printf(2, "*** SFTP.FileAttribute (ReadAttributes): Owner=%s, Group=%s\n", m_strOwner, m_strGroup);
		}

		// UID and GID travel only below version 4, under bit 0x2.
		if (m_iSFTPServerVersion < 4)
		{
			if ((m_iFlags&0x2) == 0x2)
			{
				m_iUID = data.get_int();
				m_iGID = data.get_int();
				Trace.printf(2, "*** SFTP.FileAttribute (ReadAttributes): UID=%d, GID=%d\n", m_iUID, m_iGID);
			}
		}

		if ((m_iFlags&0x4) == 0x4)
		{
			m_iPermissions = data.get_int();
			Trace.printf(2, "*** SFTP.FileAttribute (ReadAttributes): Permissions=0x%X\n", m_iPermissions);
		}

		// Below version 4, bit 0x8 carries two 32-bit values, access time then modification time;
		// from version 4 it carries only a 64-bit access time, and the modification time comes
		// under bit 0x20.
		if ((m_iFlags&0x8) == 0x8)
		{
			if (m_iSFTPServerVersion < 4)
			{
				m_iAccessTime = data.get_int();
				m_iModificationTime = data.get_int();
				Trace.printf(2, "*** SFTP.FileAttribute (ReadAttributes): Access Time=%d, Modification Time=%d\n", m_iAccessTime, m_iModificationTime);
			}
			else
			{
				m_iAccessTime = data.get_long();
				Trace.printf(2, "*** SFTP.FileAttribute (ReadAttributes): Access Time=%d\n", m_iAccessTime);
			}

		}

		if ((m_iFlags&0x10) == 0x10)
		{
			m_iCreateTime = data.get_long();
			Trace.printf(2, "*** SFTP.FileAttribute (ReadAttributes): Create Time=%d\n", m_iCreateTime);
		}

		if ((m_iFlags&0x20) == 0x20)
		{
			m_iModificationTime = data.get_long();
			Trace.printf(2, "*** SFTP.FileAttribute (ReadAttributes): Modification Time=%d\n", m_iModificationTime);
		}

		if ((m_iFlags&0x40) == 0x40)
		{
			m_byteACL = data.get_string();
			Trace.printf(2, "*** SFTP.FileAttribute (ReadAttributes): ACL=%s\n", m_byteACL);
		}

		// 0x80000000 is Integer.MIN_VALUE, the sign bit of the int flags word.
		if ((m_iFlags&0x80000000) == 0x80000000 )
		{
			m_iExtendedCount = data.get_int();
			// A count of 1000 with 40 bytes left is cut to 10, which bounds the array sizes
			// allocated below; a zero or negative count skips the whole block.
			if (m_iExtendedCount > 0)
			{
				// each extended attribute takes at least a 4-byte length field
				m_iExtendedCount = (int)Math.min(m_iExtendedCount, data.remaining() / 4);
			}
			if (m_iExtendedCount > 0)
			{
				boolean bFoundAllExtendedAttributes = true;
				int index = 0;

				Trace.printf(2, "*** SFTP.FileAttribute (ReadAttributes): number of extended attributes=%d\n", m_iExtendedCount);

				m_byteExtendedType = new byte[m_iExtendedCount][];
				m_byteExtendedData = new byte[m_iExtendedCount][];

				// The loop stops at the count, at the end of the data, or at an empty type string.
				// For an empty type no data string is read, and every slot from that point on
				// stays null.
				while ((bFoundAllExtendedAttributes == true) && (index < m_iExtendedCount) && (data.remaining() > 0))
				{
					m_byteExtendedType[index] = data.get_string();
					if (m_byteExtendedType[index].length > 0)
					{
						m_byteExtendedData[index] = data.get_string();
						Trace.printf(2, "*** SFTP.FileAttribute (ReadAttributes): extended attr: %s: extended data: %s\n", m_byteExtendedType[index], m_byteExtendedData[index]);
					}
					else
					{
						bFoundAllExtendedAttributes = false;
					}

					index++;
				}
			}
		}

		return true;
	}


	/**
	 * Fields are emitted in the same flag-gated order used for reading, except that UID/GID
	 * precede owner/group here.
	 */
	public byte[] getAttributeString()
	{
		Buffer data = new Buffer();

		data.put_int(m_iFlags);

		if (m_iSFTPServerVersion >= 4)
		{
			data.put_byte(m_byteFileType);
		}

		if ((m_iFlags&0x1) == 0x1)
		{
			data.put_long(m_lFileSize);
		}

		if (m_iSFTPServerVersion < 4)
		{
			if ((m_iFlags&0x2) == 0x2)
			{
				data.put_int(m_iUID);
				data.put_int(m_iGID);
			}
		}

		if ((m_iFlags&0x80) == 0x80)
		{
			data.put_string(m_strOwner.getBytes());
			data.put_string(m_strGroup.getBytes());
		}

		if ((m_iFlags&0x4) == 0x4)
		{
			data.put_int(m_iPermissions);
		}

		if ((m_iFlags&0x8) == 0x8)
		{
			if (m_iSFTPServerVersion < 4)
			{
				// The casts keep only the low 32 bits of each time for pre-version-4 encoding.
				data.put_int((int)m_iAccessTime);
				data.put_int((int)m_iModificationTime);
			}
			else
			{
				data.put_long(m_iAccessTime);
			}
		}

		if ((m_iFlags&0x10) == 0x10)
		{
			data.put_long(m_iCreateTime);
		}

		if ((m_iFlags&0x20) == 0x20)
		{
			data.put_long(m_iModificationTime);
		}

		if ((m_iFlags&0x40) == 0x40)
		{
			data.put_string(m_byteACL);
		}

		if ((m_iFlags&0x80000000) == 0x80000000)
		{
			data.put_int(m_iExtendedCount);
			if (m_iExtendedCount > 0)
			{
				if (m_byteExtendedType == null)
				{
					m_byteExtendedType = new byte[m_iExtendedCount][];
					m_byteExtendedData = new byte[m_iExtendedCount][];
				}

				for (int i=0; i<m_iExtendedCount; ++i)
				{
					data.put_string(m_byteExtendedType[i]);
					data.put_string(m_byteExtendedData[i]);
				}
			}
		}

		data.flip();
		byte [] attrData = data.getdata(data.length());

		return( attrData);
	}


}
