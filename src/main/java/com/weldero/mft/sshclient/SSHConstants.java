package com.weldero.mft.sshclient;

/**
 * SSH-2 message numbers (RFC 4253, 4254), SFTP tables, and the tuning values that Manager
 * writes and SSHTransport, SFTPPacket and Buffer read.
 */
public class SSHConstants
{
	// ===========================================>
	//	SSH-2 message numbers
	// ===========================================>
	public static final int SSH2_MSG_IGNORE                    = 2;
	public static final int SSH2_MSG_GLOBAL_REQUEST            = 80;
	public static final int SSH2_MSG_GLOBALREQ_SUCCESS         = 81;
	public static final int SSH2_MSG_GLOBALREQ_FAILURE         = 82;
	public static final int SSH2_MSG_CHANNEL_OPEN              = 90;
	public static final int SSH2_MSG_CHANNEL_OPEN_CONFIRMATION = 91;
	public static final int SSH2_MSG_CHANNEL_OPEN_FAILURE      = 92;
	public static final int SSH2_MSG_CHANNEL_WINDOW_ADJUST     = 93;
	public static final int SSH2_MSG_CHANNEL_DATA              = 94;
	public static final int SSH2_MSG_CHANNEL_EOF               = 96;
	public static final int SSH2_MSG_CHANNEL_CLOSE             = 97;
	public static final int SSH2_MSG_CHANNEL_REQUEST           = 98;
	public static final int SSH2_MSG_CHANNEL_SUCCESS           = 99;
	public static final int SSH2_MSG_CHANNEL_FAILURE           = 100;

	// ===========================================>
	//	SFTP tables
	// ===========================================>
	/** Texts of the SSH_FX_* status codes by code; the last entry is used for any other code. */
	public static final String[] SSH_FX_ErrorMessages = {
		"Success",
		"End of file",
		"No such file",
		"Permission denied",
		"Failure",
		"Bad message",
		"No connection",
		"Connection lost",
		"Operation unsupported",
		"Invalid handle",
		"No such path",
		"File already exists",
		"Write protect",
		"No media",
		"Unknown error"
	};

	/** SFTP packet numbers, parallel to SFTPPacketNames. */
	public static final int[] SFTPacketNumberIndex = {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
		101, 102, 103, 104, 105, 200, 201
	};

	public static final String[] SFTPPacketNames = {
		"SSH_FXP_INIT", "SSH_FXP_VERSION", "SSH_FXP_OPEN", "SSH_FXP_CLOSE", "SSH_FXP_READ",
		"SSH_FXP_WRITE", "SSH_FXP_LSTAT", "SSH_FXP_FSTAT", "SSH_FXP_SETSTAT", "SSH_FXP_FSETSTAT",
		"SSH_FXP_OPENDIR", "SSH_FXP_READDIR", "SSH_FXP_REMOVE", "SSH_FXP_MKDIR", "SSH_FXP_RMDIR",
		"SSH_FXP_REALPATH", "SSH_FXP_STAT", "SSH_FXP_RENAME", "SSH_FXP_READLINK", "SSH_FXP_SYMLINK",
		"SSH_FXP_STATUS", "SSH_FXP_HANDLE", "SSH_FXP_DATA", "SSH_FXP_NAME", "SSH_FXP_ATTRS",
		"SSH_FXP_EXTENDED", "SSH_FXP_EXTENDED_REPLY"
	};

	// ===========================================>
	//	tuning values
	// ===========================================>
	/** seconds */
	public static int m_iSocketTimeOut = 10;
	/** 0 leaves the operating system's value */
	public static int m_iSendBufferSize = 0;
	/** 0 leaves the operating system's value */
	public static int m_iRecvBufferSize = 0;
	/** measured by the accelerated transport */
	public static int m_iAverageRTT = 0;
	/** seconds; 0 leaves SO_LINGER off */
	public static int m_lLingerTimeOut = 0;

	public static int m_iInitialLargeBufferSizeAllocation = 140000;
	public static int m_iInitialStandardBufferSizeAllocation = 4096;

	public static int m_iChannelLocalPacketSize = 65000;
	public static int m_iChannelLocalWindowSize = 1000000;
	public static int m_iChannelStandardLocalPacketSize = 65000;
	public static int m_iChannelStandardLocalWindowSize = 1000000;

	public static int m_iInitialSFTPReadBlockSize = 130000;
	public static int m_iInitialSFTPWriteBlockSize = 60000;
	public static int m_iInitialSFTPPrimeSize = 100;
}
