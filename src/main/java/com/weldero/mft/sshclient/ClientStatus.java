/*
 * A mutable record of one client operation's state and progress: the operation, source and
 * destination names, file attributes, byte counts, rates, percent done, status codes and a stop
 * flag, plus integer codes for status, minor progress and operations. Its fields are public and
 * are written directly by callers. clear() resets most per-operation fields so the instance can be
 * reused. clone() builds a detached copy whose byte marker starts at zero.
 * getBytesTransferredDelta() reports the growth in bytes since its last call.
 */
package com.weldero.mft.sshclient;

public class ClientStatus {
	/**
	 * Free-form type tag behind setType/getType; clear() does not reset it and clone() does not
	 * copy it, so a clone always starts with "".
	 */
	private String type = "";
	
	public void setType(String type) {
		this.type = type;
	}
	
	public String getType() {
		return this.type;
	}

	/**
	 * Starts at -1, and clear() restores -1.
	 */
	public int			m_iSessionID					= -1;

	// Current operation
	public int			m_iCurrentOperation				= -1;
	public String		m_strCurrentOperation			= "idle";
	public String		m_strSourceFileName				= "";
	public String		m_strDestinationFileName		= "";
	public long			m_lFileSize						= 0;	// in bytes
	/**
	 * Package-private, unlike its neighbours; clone() copies it, while clear() leaves it
	 * unchanged.
	 */
	int					m_iPermissions					= 0;
	/**
	 * The times are longs despite the i prefix in their names; clone() copies them and clear()
	 * keeps them.
	 */
	public long			m_iAccessTime					= 0;
	public long			m_iCreateTime					= 0;
	public long			m_iModificationTime				= 0;
	public String		m_strOwner						= "";
	public String		m_strGroup						= "";
	/**
	 * clear() sets this to null, and clone() leaves the copy's reference null.
	 */
	public Buffer		m_PacketData					= null;
	public String		m_strResourceID					= "";
	public String		m_strResourceKey				= "";
	public String		m_strOtdsAdminID				= "";
	public String       m_strTicket                     = "";
	
	// holders for file integrity checking info
	public int			m_iIntegrityRetries				= -1;
	/**
	 * clone() copies only m_iIntegrityRetries, so the limit, the countdown and the checksum
	 * percent return to -1 in a copy.
	 */
	public int			m_iIntegrityRetriesLimit		= -1;
	public int			m_iIntegrityRetriesCountdown	= -1; 
	public int			m_iCalculagingChecksumPercent	= -1;
	public long			m_lWaitTimeInMillisecondsAfterNotifyClient = 0;

	// holder for number of bytes transferred so far
	public long			m_lBytesTransferredMarker		= 0;
	/**
	 * m_lBytesTransferredMarker holds the value of m_lBytesTransferred as of the last
	 * getBytesTransferredDelta() call.
	 */
	public long			m_lBytesTransferred				= 0;
	public long			m_lResumedsBytesTransferred		= 0;
	// holder for elapsed time so far
	public long			m_lElapsedTimeMS				= 0;
	// holder for transfer rates and interval
	public double		m_dTransferRate					= 0.0;
	public double		m_dInstantTransferRate			= 0.0;
	public String		m_strTransferRates				= "";
	// holder for % complete
	public int			m_iPerCentComplete				= 0;
	// holder for estimated number of seconds remaining
	public int			m_iEstimatedTimeRemaining		= 0;
	// holders for warning and error definitions
	public int			m_iStatus						= 0;
	public int			m_iMinorStatus 					= 0;
	public String		m_strMessage					= "Ok";
	
	public String		m_strExceptionMessage			= "";
	public String		m_strResult						= "";

	// holder for stop current operation event
	public boolean		m_bStopCurrentOperation			= false;

	// Status constants
	public static final int STATUS_IDLE						= 0;	// available for new operation
	public static final int STATUS_INITIALIZING				= 1;	// initializing operation
	public static final int STATUS_IN_PROGRESS				= 2;	// processing
	public static final int STATUS_COMPLETE					= 3;	// complete
	public static final int STATUS_ERROR					= 4;	// warning/error status is present
	public static final int STATUS_PENDING					= 5;
	public static final int STATUS_EXIT						= 6;
	public static final int STATUS_PAUSED					= 7;
	public static final int STATUS_UDP_ERROR				= 8;
	public static final int STATUS_WEB_REQUEST				= 9;
	public static final int STATUS_FILE_UPLOAD_COMPLETE		= 10;	// file upload complete
	public static final int STATUS_FILE_UPLOAD_FINALIZE		= 11;	// file upload/resume complete
	public static final int STATUS_CHECKSUM_MISMATCH		= 12;	// a checksum mismatch has occurred
	public static final int STATUS_FILE_ALREADY_EXISTS_ON_THE_SERVER = 13;  // file already exists on the server
	public static final int STATUS_FILE_WAS_EXPIRED = 14;  
	public static final int STATUS_FILE_WAS_RECALLED = 15; 
	
	public static final int STATUS_TRANSFER_COMPLETE		= 20;
	
	// these are to hold secondary data / progress info
	public static final int PROGRESS_MINOR_RATES			= 0;
	public static final int PROGRESS_MINOR_VERIFY_FILE_CHECKSUM = 1;
	public static final int PROGRESS_MINOR_FILE_CHECKSUM_OK = 2;
	public static final int PROGRESS_MINOR_FILE_CHECKSUM_FAIL = 3;
	public static final int PROGRESS_MINOR_VERIFY_FILE_COUNTDOWN = 4;

	// Operation constants
	public static final int	GET_FILE						= 0;
	public static final int	PUT_FILE						= 1;
	public static final int	STATUS							= 2;
	public static final int	PAUSE_SESSION					= 3;
	public static final int RESUME_SESSION					= 4;
	public static final int STOP							= 5;
	public static final int EXIT							= 6;
	public static final int GET_CUR_DIR						= 7;
	public static final int LIST_CUR_DIR					= 8;
	public static final int MAKE_DIR						= 9;
	public static final int CHANGE_DIR						= 10;
	public static final int REMOVE_DIR						= 11;
	public static final int DELETE_FILE						= 12;
	public static final int RENAME_FILE						= 13;
	public static final int TESTTOOL						= 14;
	public static final int FILESTATUS						= 15;
	public static final int HTTP_PUT_FILE					= 16;
	public static final int HTTP_GET_FILE					= 17;
	public static final int PAUSING_FILE					= 18;
	public static final int GET_CREDS               		= 19;

	public static final String [] m_strOperationNames	 = {
		"get file"
		,"put file"
		,"status"
		,"pause"
		,"resume"
		,"stop"
		,"exit"
		,"get current working directory"
		,"list current working directory"
		,"make directory"
		,"change directory"
		,"remove directory"
		,"delete file"
		,"rename file"
		,"test utility"
		,"file status"
		,"httt put"
		,"httt get"
	};
	
	/**
	 * Resets the record for reuse by another operation. m_iCurrentOperation, permissions, times,
	 * owner and group, rates, m_strResult and the integrity counters keep their
	 * old values.
	 */
	public void clear()
	{
		m_iSessionID					= -1;
		m_strCurrentOperation			= "idle";
		m_strSourceFileName				= "";
		m_strDestinationFileName		= "";
		m_lFileSize						= 0;	// in bytes
		// Zeroing the marker together with the byte count makes the next delta start from 0 and
		// not go negative.
		m_lBytesTransferredMarker		= 0;
		m_lBytesTransferred				= 0;
		m_lResumedsBytesTransferred		= 0;
		m_lElapsedTimeMS				= 0;
		m_PacketData					= null;
		m_strResourceID					= "";
		m_strResourceKey				= "";
		m_strOtdsAdminID				= "";
		m_strTicket                     = "";
		m_iPerCentComplete				= 0;
		m_iEstimatedTimeRemaining		= 0;
		m_iStatus						= STATUS_IDLE;
		m_iMinorStatus 					= 0;
		m_strMessage					= "Ok";
		m_strExceptionMessage			= "";
		m_bStopCurrentOperation			= false;
		m_lWaitTimeInMillisecondsAfterNotifyClient = 0;
	}
	
	@Override
	public ClientStatus clone()
	{
		// Built field by field rather than through super.clone(), so no Cloneable declaration is
		// needed and no CloneNotSupportedException can arise; strings are shared, which is
		// harmless because they are immutable.
		ClientStatus status = new ClientStatus();
		
		status.m_iSessionID					= m_iSessionID;
		status.m_iCurrentOperation			= m_iCurrentOperation;
		status.m_strCurrentOperation		= m_strCurrentOperation;
		status.m_strSourceFileName			= m_strSourceFileName;
		status.m_strDestinationFileName		= m_strDestinationFileName;
		status.m_lFileSize					= m_lFileSize;
		status.m_iPermissions				= m_iPermissions;
		status.m_iAccessTime				= m_iAccessTime;
		status.m_iCreateTime				= m_iCreateTime;
		status.m_iModificationTime			= m_iModificationTime;
		status.m_strOwner					= m_strOwner;
		status.m_strGroup					= m_strGroup;
		// The copy's marker is zeroed, so its first getBytesTransferredDelta() returns its whole
		// byte count; with 5000 bytes transferred, that first delta is 5000.
		status.m_lBytesTransferredMarker	= 0;
		status.m_lBytesTransferred			= m_lBytesTransferred;
		status.m_lElapsedTimeMS				= m_lElapsedTimeMS;
		status.m_iPerCentComplete			= m_iPerCentComplete;
		status.m_iEstimatedTimeRemaining	= m_iEstimatedTimeRemaining;
		status.m_iStatus					= m_iStatus;
		status.m_iMinorStatus 				= m_iMinorStatus;
		status.m_strMessage					= m_strMessage;
		status.m_strExceptionMessage		= m_strExceptionMessage;
		status.m_strResult					= m_strResult;
		status.m_bStopCurrentOperation		= m_bStopCurrentOperation;
		status.m_dTransferRate				= m_dTransferRate;
		status.m_dInstantTransferRate		= m_dInstantTransferRate;
		status.m_strTransferRates			= m_strTransferRates;
		status.m_lResumedsBytesTransferred	= m_lResumedsBytesTransferred;
		status.m_iIntegrityRetries			= m_iIntegrityRetries;
		status.m_lWaitTimeInMillisecondsAfterNotifyClient = m_lWaitTimeInMillisecondsAfterNotifyClient;
		
		return( status);
	}
	
	
	/**
	 * Writes to standard output; the labels m_iSystemStatus and m_bStopOperationRequestReceived
	 * print m_iMinorStatus and m_bStopCurrentOperation.
	 */
	public void printStatus()
	{
		System.out.printf("*** m_strCurrentOperation=%s\n", m_strCurrentOperation);
		System.out.printf("*** m_strSourceFileName=%s\n", m_strSourceFileName);
		System.out.printf("*** m_strDestinationFileName=%s\n", m_strDestinationFileName);
		System.out.printf("*** m_lFileSize=%d\n", m_lFileSize);
		System.out.printf("*** m_lBytesTransferred=%d\n", m_lBytesTransferred);
		System.out.printf("*** m_lElapsedTimeMS=%d\n", m_lElapsedTimeMS);
		System.out.printf("*** m_iPerCentComplete=%d\n", m_iPerCentComplete);
		System.out.printf("*** m_iEstimatedTimeRemaining=%d\n", m_iEstimatedTimeRemaining);
		System.out.printf("*** m_iStatus=%d\n", m_iStatus);
		System.out.printf("*** m_iSystemStatus=%d\n", m_iMinorStatus);
		System.out.printf("*** m_strMessage=%s\n", m_strMessage);
		System.out.printf("*** m_bStopOperationRequestReceived=%b\n", m_bStopCurrentOperation);
		System.out.printf("*** m_iIntegrityRetries=%d\n", m_iIntegrityRetries);
	}
	
	/**
	 * Each call consumes the delta by advancing the marker: with 1000 bytes transferred it returns
	 * 1000, and after the count reaches 2500 the next call returns 1500. A second caller therefore
	 * sees only what the first has not already taken.
	 */
	public long getBytesTransferredDelta()
	{
		long lDelta = m_lBytesTransferred - m_lBytesTransferredMarker;
		m_lBytesTransferredMarker = m_lBytesTransferred;
		return( lDelta);
	}

}
