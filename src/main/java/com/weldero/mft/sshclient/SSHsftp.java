package com.weldero.mft.sshclient;

import com.weldero.mft.util.HashAlgorithm;
import com.weldero.mft.util.HashAlgorithmController;
import com.weldero.mft.util.MFTHttpConnection;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One SFTP session of the applet. Commands are queued by the Manager and run one at a time on the
 * session's own command thread, over the channel the Manager opened for it. Each command ends with
 * exactly one final ClientStatus passed to Manager.NotifyClient; progress goes to the status
 * listener directly. The session object is also the monitor Manager.getResult waits on.
 */
public class SSHsftp implements Runnable
{
	// ===========================================>
	//	SFTP packet types (draft-ietf-secsh-filexfer-02)
	// ===========================================>
	static final int SSH_FXP_INIT		= 1;
	static final int SSH_FXP_VERSION	= 2;
	static final int SSH_FXP_OPEN		= 3;
	static final int SSH_FXP_CLOSE		= 4;
	static final int SSH_FXP_READ		= 5;
	static final int SSH_FXP_WRITE		= 6;
	static final int SSH_FXP_FSTAT		= 8;
	static final int SSH_FXP_OPENDIR	= 11;
	static final int SSH_FXP_READDIR	= 12;
	static final int SSH_FXP_REMOVE		= 13;
	static final int SSH_FXP_MKDIR		= 14;
	static final int SSH_FXP_RMDIR		= 15;
	static final int SSH_FXP_REALPATH	= 16;
	static final int SSH_FXP_STAT		= 17;
	static final int SSH_FXP_RENAME		= 18;
	static final int SSH_FXP_STATUS		= 101;
	static final int SSH_FXP_HANDLE		= 102;
	static final int SSH_FXP_DATA		= 103;
	static final int SSH_FXP_NAME		= 104;
	static final int SSH_FXP_ATTRS		= 105;
	static final int SSH_FXP_EXTENDED	= 200;

	static final int SSH_FX_OK			= 0;
	static final int SSH_FX_EOF			= 1;

	/** The version this client asks for; attributes are read in the layout of the agreed one. */
	static final int SFTP_CLIENT_VERSION = 3;

	Manager m_Manager = null;
	public StatusListener m_StatusListener = null;
	public int m_iSessionID = -1;
	public ChannelSession m_channelSession = null;
	public String m_strPartialTargetFileName = null;

	/** The live status of the current command: getClientStatus hands this object out. */
	private ClientStatus m_ClientStatus = new ClientStatus();
	private final LinkedBlockingQueue<SFTPCommand> m_CommandQueue = new LinkedBlockingQueue<SFTPCommand>();
	/** Queuing thread of each command, in queue order (see waitForCaller). */
	private final LinkedBlockingQueue<Thread> m_CallerQueue = new LinkedBlockingQueue<Thread>();
	private Thread m_CommandThread = null;
	/** Set when the Manager's router has handed on a status of this session; a queued command clears it (Manager.getResult). */
	volatile boolean m_bStatusRouted = false;
	private volatile boolean m_bExit = false;

	SFTPPacket m_SFTPPacket = null;
	int m_iSFTPVersion = SFTP_CLIENT_VERSION;
	/** SFTP has no current folder: the session keeps it and resolves relative paths against it. */
	String m_strCurrentDirectory = ".";

	private long m_lProgressInterval = 1000;
	private volatile boolean m_bProgressRunning = false;
	private String m_strCurrentTransferInstanceID = null;
	HashAlgorithmController m_HashController = new HashAlgorithmController();

	public SSHsftp(Manager p_Manager)
	{
		m_Manager = p_Manager;
	}

	// ===========================================>
	//	session life
	// ===========================================>

	/**
	 * Runs on the caller's thread: SSH_FXP_INIT, then waits for SSH_FXP_VERSION and resolves the
	 * starting folder. False when the server does not answer with a version.
	 */
	public boolean initSSHSFTP()
	{
		Trace.printf(2, "SSHsftp.initSSHSFTP: session %d\n", m_iSessionID);
		try
		{
			m_SFTPPacket = new SFTPPacket(m_Manager, this, m_iSessionID);
			m_SFTPPacket.sendInit(m_SFTPPacket, SFTP_CLIENT_VERSION);
			if (!m_SFTPPacket.acceptSFTPData() || m_SFTPPacket.getPacketType() != SSH_FXP_VERSION)
			{
				Trace.printf(1, "SSHsftp.initSSHSFTP: no SSH_FXP_VERSION from the server\n");
				return false;
			}
			m_iSFTPVersion = Math.min(SFTP_CLIENT_VERSION, m_SFTPPacket.get_int());
			Trace.printf(2, "SSHsftp.initSSHSFTP: SFTP version %d agreed\n", m_iSFTPVersion);

			SFTPStatus st = request(SSH_FXP_REALPATH, ".");
			if (st.m_iPacketType == SSH_FXP_NAME)
				m_strCurrentDirectory = st.m_FileAttributeList.getFirst().m_strFileName;
			return true;
		}
		catch (Exception e)
		{
			Trace.printException(e, "SSHsftp.initSSHSFTP: ");
			return false;
		}
	}

	public void startSFTPCommandThread()
	{
		m_CommandThread = new Thread(this, "SFTPCommandThread-" + m_iSessionID);
		m_CommandThread.setDaemon(true);
		m_CommandThread.start();
	}

	public void addCmdToQueue(SFTPCommand p_SFTPCommand)
	{
		Trace.printf(2, "SSHsftp.addCmdToQueue: session %d, command %d\n", m_iSessionID, p_SFTPCommand.m_iCommand);
		synchronized (m_CommandQueue)
		{
			m_bStatusRouted = false;
			m_CallerQueue.add(Thread.currentThread());
			m_CommandQueue.add(p_SFTPCommand);
		}
	}

	@Override
	public void run()
	{
		while (!m_bExit)
		{
			SFTPCommand cmd;
			Thread caller;
			try
			{
				cmd = m_CommandQueue.take();
				caller = m_CallerQueue.take();
			}
			catch (InterruptedException e)
			{
				break;
			}
			waitForCaller(caller);
			m_ClientStatus.clear();
			m_ClientStatus.m_strResult = "";
			ClientStatus result = newStatus(cmd.m_iCommand);
			try
			{
				runCommand(cmd, result);
			}
			catch (Exception e)
			{
				Trace.printException(e, "SSHsftp.run: command " + cmd.m_iCommand + ": ");
				result.m_iStatus = ClientStatus.STATUS_ERROR;
				result.m_strMessage = e.getMessage() == null ? e.toString() : e.getMessage();
				result.m_strExceptionMessage = e.toString();
			}
			finish(result);
		}
		Trace.printf(2, "SSHsftp.run: command thread of session %d ends\n", m_iSessionID);
	}

	/**
	 * In blocking mode the page's thread queues a command and only then waits on this session
	 * (Manager.getResult) or on its own listener. A command does not start before that thread
	 * waits, so the router's notifyAll cannot come before the wait.
	 */
	private void waitForCaller(Thread caller)
	{
		if (!m_Manager.getBlockingMode() || caller == m_CommandThread)
			return;
		for (int i = 0; i < 400 && caller.isAlive(); i++)
		{
			Thread.State state = caller.getState();
			if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING)
				return;
			try
			{
				Thread.sleep(5);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	private void runCommand(SFTPCommand cmd, ClientStatus result) throws Exception
	{
		switch (cmd.m_iCommand)
		{
		case ClientStatus.GET_FILE:			getFile(cmd, result); break;
		case ClientStatus.PUT_FILE:			putFile(cmd, result); break;
		case ClientStatus.EXIT:
			m_bExit = true;
			result.m_iStatus = ClientStatus.STATUS_EXIT;
			result.m_strMessage = "Session exited";
			break;
		case ClientStatus.GET_CUR_DIR:
			result.m_strResult = m_strCurrentDirectory;
			complete(result);
			break;
		case ClientStatus.LIST_CUR_DIR:		listDirectory(cmd.m_strDirectory, result); break;
		case ClientStatus.MAKE_DIR:			simpleRequest(SSH_FXP_MKDIR, cmd.m_strDirectory, null, result); break;
		case ClientStatus.CHANGE_DIR:		changeDirectory(cmd.m_strDirectory, result); break;
		case ClientStatus.REMOVE_DIR:		simpleRequest(SSH_FXP_RMDIR, cmd.m_strDirectory, null, result); break;
		case ClientStatus.DELETE_FILE:		simpleRequest(SSH_FXP_REMOVE, cmd.m_strFile, null, result); break;
		case ClientStatus.RENAME_FILE:		simpleRequest(SSH_FXP_RENAME, cmd.m_strFile, cmd.m_strNewFile, result); break;
		case ClientStatus.TESTTOOL:			testTool(result); break;
		case ClientStatus.FILESTATUS:		fileStatus(cmd, result); break;
		case ClientStatus.HTTP_PUT_FILE:	httpPutFile(cmd, result); break;
		case ClientStatus.HTTP_GET_FILE:	httpGetFile(cmd, result); break;
		case ClientStatus.PAUSING_FILE:		sendPausing(cmd, result); break;
		default:
			result.m_iStatus = ClientStatus.STATUS_ERROR;
			result.m_strMessage = "Unknown command " + cmd.m_iCommand;
		}
	}

	private ClientStatus newStatus(int iCommand)
	{
		ClientStatus status = m_ClientStatus;
		status.m_iSessionID = m_iSessionID;
		status.m_iCurrentOperation = iCommand;
		if (iCommand >= 0 && iCommand < ClientStatus.m_strOperationNames.length)
			status.m_strCurrentOperation = ClientStatus.m_strOperationNames[iCommand];
		status.m_iStatus = ClientStatus.STATUS_IN_PROGRESS;
		return status;
	}

	private void complete(ClientStatus result)
	{
		result.m_iStatus = ClientStatus.STATUS_COMPLETE;
		result.m_strMessage = "Ok";
	}

	/** The one final status of a command: a copy goes to the Manager, the live object stays. */
	private void finish(ClientStatus result)
	{
		Trace.printf(2, "SSHsftp.finish: session %d, operation %d, status %d, %s\n",
				m_iSessionID, result.m_iCurrentOperation, result.m_iStatus, result.m_strMessage);
		m_Manager.NotifyClient(result.clone());
	}

	/**
	 * Stops the command in progress; does not wait for it (called under Manager locks). The
	 * session itself ends with the EXIT command.
	 */
	public void stopSession()
	{
		Trace.printf(2, "SSHsftp.stopSession: session %d\n", m_iSessionID);
		m_ClientStatus.m_bStopCurrentOperation = true;
		stopRunningHash();
		stopProgress();
	}

	public void stopRunningHash()
	{
		m_HashController.stopRunningHash();
	}

	public ClientStatus getClientStatus()
	{
		return m_ClientStatus;
	}

	public String getCurrentTransferInstanceID()
	{
		return m_strCurrentTransferInstanceID;
	}

	public String getSFTPPacketName(int iType)
	{
		for (int i = 0; i < SSHConstants.SFTPacketNumberIndex.length; i++)
		{
			if (SSHConstants.SFTPacketNumberIndex[i] == iType)
				return SSHConstants.SFTPPacketNames[i];
		}
		return "Unknown";
	}

	// ===========================================>
	//	progress
	// ===========================================>

	public void setProgressInterval(long lInterval)
	{
		m_lProgressInterval = lInterval;
	}

	public long getProgressInterval()
	{
		return m_lProgressInterval;
	}

	public void startProgress()
	{
		m_bProgressRunning = true;
	}

	public void stopProgress()
	{
		m_bProgressRunning = false;
	}

	// ===========================================>
	//	requests
	// ===========================================>

	/** A path as the server sees it: relative paths are taken from the session's folder. */
	String remotePath(String strPath)
	{
		if (strPath == null || strPath.isEmpty() || strPath.equals("."))
			return m_strCurrentDirectory;
		if (strPath.startsWith("/"))
			return strPath;
		return m_strCurrentDirectory.endsWith("/") ? m_strCurrentDirectory + strPath : m_strCurrentDirectory + "/" + strPath;
	}

	/**
	 * Sends one request, its fields in order (a String or byte[] as an SFTP string, an Integer
	 * as uint32, a Long as uint64), and reads its reply. Other requests must not be outstanding.
	 */
	SFTPStatus request(int iType, Object... fields) throws Exception
	{
		m_SFTPPacket.build(iType);
		for (Object field : fields)
		{
			if (field instanceof String)
				m_SFTPPacket.put_string(((String) field).getBytes("UTF-8"));
			else if (field instanceof byte[])
				m_SFTPPacket.put_string((byte[]) field);
			else if (field instanceof Integer)
				m_SFTPPacket.put_int((Integer) field);
			else if (field instanceof Long)
				m_SFTPPacket.put_long((Long) field);
		}
		m_SFTPPacket.finalizeAndSend();
		return readReply();
	}

	/** Reads the next reply and takes it apart by type. */
	SFTPStatus readReply() throws Exception
	{
		SFTPStatus st = new SFTPStatus();
		if (!m_SFTPPacket.acceptSFTPData())
			throw new Exception("SFTP channel closed");
		st.m_iPacketType = m_SFTPPacket.getPacketType();
		st.m_iSequence = m_SFTPPacket.getPacketSequence();
		st.m_iSFTPVersion = m_iSFTPVersion;
		switch (st.m_iPacketType)
		{
		case SSH_FXP_STATUS:
			st.m_iStatus = m_SFTPPacket.get_int();
			st.m_strErrorMessage = m_SFTPPacket.errorMessage(st.m_iStatus);
			if (m_SFTPPacket.remaining() >= 4)
			{
				String strServerText = new String(m_SFTPPacket.get_string());
				if (!strServerText.isEmpty() && !strServerText.equalsIgnoreCase(st.m_strErrorMessage))
					st.m_strErrorMessage += ": " + strServerText;
			}
			break;
		case SSH_FXP_HANDLE:
			st.m_byteHandle = m_SFTPPacket.get_string();
			break;
		case SSH_FXP_DATA:
			st.m_byteData = m_SFTPPacket.get_string();
			break;
		case SSH_FXP_NAME:
			int iCount = m_SFTPPacket.get_int();
			for (int i = 0; i < iCount; i++)
			{
				String strName = new String(m_SFTPPacket.get_string());
				String strLong = new String(m_SFTPPacket.get_string());
				SFTPFileAttribute attr = new SFTPFileAttribute(m_iSFTPVersion);
				attr.ReadAttributes(m_SFTPPacket);
				attr.m_strFileName = strName;
				attr.m_strLongFileName = strLong;
				st.m_FileAttributeList.add(attr);
			}
			break;
		case SSH_FXP_ATTRS:
			SFTPFileAttribute attr = new SFTPFileAttribute(m_iSFTPVersion);
			attr.ReadAttributes(m_SFTPPacket);
			st.m_FileAttributeList.add(attr);
			break;
		default:
			break;
		}
		return st;
	}

	/** A reply that is not STATUS OK becomes the command's error, with the SFTP error text. */
	boolean failed(SFTPStatus st, ClientStatus result)
	{
		if (st.m_iPacketType == SSH_FXP_STATUS && st.m_iStatus == SSH_FX_OK)
			return false;
		if (st.m_iPacketType != SSH_FXP_STATUS && st.m_iPacketType != 0)
			return false;
		result.m_iStatus = ClientStatus.STATUS_ERROR;
		result.m_iMinorStatus = st.m_iStatus;
		result.m_strMessage = st.m_strErrorMessage;
		return true;
	}

	private void simpleRequest(int iType, String strPath, String strNewPath, ClientStatus result) throws Exception
	{
		result.m_strSourceFileName = strPath;
		// MKDIR carries attributes (none set: flags 0), RENAME the new path
		SFTPStatus st = iType == SSH_FXP_MKDIR ? request(iType, remotePath(strPath), 0)
				: strNewPath != null ? request(iType, remotePath(strPath), remotePath(strNewPath))
				: request(iType, remotePath(strPath));
		if (!failed(st, result))
			complete(result);
	}

	private void changeDirectory(String strDirectory, ClientStatus result) throws Exception
	{
		SFTPStatus st = request(SSH_FXP_REALPATH, remotePath(strDirectory));
		if (failed(st, result))
			return;
		String strPath = st.m_FileAttributeList.getFirst().m_strFileName;
		st = request(SSH_FXP_STAT, strPath);
		if (failed(st, result))
			return;
		// permissions carry the file type: 0040000 is a folder
		if ((st.m_FileAttributeList.getFirst().m_iPermissions & 0170000) != 0040000)
		{
			result.m_iStatus = ClientStatus.STATUS_ERROR;
			result.m_strMessage = "Not a directory: " + strPath;
			return;
		}
		m_strCurrentDirectory = strPath;
		result.m_strResult = strPath;
		complete(result);
	}

	/**
	 * The listing goes to m_strResult as one line per entry, the server's long name (the
	 * "ls -l" form), "." and ".." left out.
	 */
	private void listDirectory(String strDirectory, ClientStatus result) throws Exception
	{
		SFTPStatus st = request(SSH_FXP_OPENDIR, remotePath(strDirectory));
		if (failed(st, result))
			return;
		byte[] handle = st.m_byteHandle;
		StringBuilder sb = new StringBuilder();
		while (true)
		{
			st = request(SSH_FXP_READDIR, handle);
			if (st.m_iPacketType != SSH_FXP_NAME)
				break;
			for (SFTPFileAttribute attr : st.m_FileAttributeList)
			{
				if (attr.m_strFileName.equals(".") || attr.m_strFileName.equals(".."))
					continue;
				sb.append(attr.m_strLongFileName.isEmpty() ? attr.m_strFileName : attr.m_strLongFileName).append('\n');
			}
		}
		SFTPStatus stEnd = st;
		request(SSH_FXP_CLOSE, handle);
		if (!(stEnd.m_iPacketType == SSH_FXP_STATUS && stEnd.m_iStatus == SSH_FX_EOF) && failed(stEnd, result))
			return;
		result.m_strResult = sb.toString();
		complete(result);
	}

	/** Checks the session with one round trip and reports its time in m_strResult. */
	private void testTool(ClientStatus result) throws Exception
	{
		long lStart = System.currentTimeMillis();
		SFTPStatus st = request(SSH_FXP_REALPATH, m_strCurrentDirectory);
		if (failed(st, result))
			return;
		result.m_lElapsedTimeMS = System.currentTimeMillis() - lStart;
		result.m_strResult = "round trip " + result.m_lElapsedTimeMS + " ms";
		complete(result);
	}

	/**
	 * Size, permissions and times of a remote or local file; ends with status 0, which is what
	 * Manager.getRemoteFileSize expects.
	 */
	private void fileStatus(SFTPCommand cmd, ClientStatus result) throws Exception
	{
		result.m_strSourceFileName = cmd.m_strFile;
		if (cmd.m_strWhere != null && cmd.m_strWhere.equalsIgnoreCase("local"))
		{
			File file = new File(cmd.m_strFile);
			if (!file.exists())
			{
				result.m_iStatus = ClientStatus.STATUS_ERROR;
				result.m_strMessage = "No such file: " + cmd.m_strFile;
				return;
			}
			result.m_lFileSize = file.length();
			result.m_iModificationTime = file.lastModified() / 1000;
			result.m_iPermissions = (file.isDirectory() ? 0040000 : 0100000)
					| (file.canRead() ? 0444 : 0) | (file.canWrite() ? 0200 : 0) | (file.canExecute() ? 0111 : 0);
		}
		else
		{
			SFTPStatus st = request(SSH_FXP_STAT, remotePath(cmd.m_strFile));
			if (failed(st, result))
				return;
			SFTPFileAttribute attr = st.m_FileAttributeList.getFirst();
			result.m_lFileSize = attr.m_lFileSize;
			result.m_iPermissions = attr.m_iPermissions;
			result.m_iAccessTime = attr.m_iAccessTime;
			result.m_iCreateTime = attr.m_iCreateTime;
			result.m_iModificationTime = attr.m_iModificationTime;
		}
		result.m_iStatus = ClientStatus.STATUS_IDLE;
		result.m_strMessage = "Ok";
	}

	// ===========================================>
	//	transfers
	// ===========================================>

	// SSH_FXP_OPEN flags
	static final int SSH_FXF_READ		= 0x01;
	static final int SSH_FXF_WRITE		= 0x02;
	static final int SSH_FXF_CREAT		= 0x08;
	static final int SSH_FXF_TRUNC		= 0x10;

	/** A download is written to its target name plus this (m_strPartialTargetFileName) until it is complete. */
	static final String PARTIAL_SUFFIX = ".partial";
	/** SSH_FXP_EXTENDED request telling the server that a transfer instance was paused (command 18). */
	static final String PAUSE_EXTENSION = "transfer-paused@weldero.com";
	/** A paused channel hands out no data without waiting: replies still due are polled this long. */
	private static final long PAUSED_REPLY_WAIT_MS = 10000;

	private long m_lTransferStartMS = 0;
	private long m_lTransferStartOffset = 0;
	private long m_lLastProgressMS = 0;
	/** Time and bytes of the last progress reports, for the instant rate. */
	private final LinkedList<long[]> m_RateSamples = new LinkedList<long[]>();

	/**
	 * GET: OPEN, FSTAT for the size, then READs of the read block size, up to the prime count of
	 * them outstanding, written in order to the partial file; the partial file is renamed to the
	 * target once the whole file is in and its hash checks out. With resume mode on, a partial file
	 * left by a paused or broken download is continued from its size.
	 */
	private void getFile(SFTPCommand cmd, ClientStatus result) throws Exception
	{
		Manager.FileToSend file = cmd.m_fileToSend;
		File partial = new File(cmd.m_strTargetFileName + PARTIAL_SUFFIX);
		m_strPartialTargetFileName = partial.getPath();
		result.m_strSourceFileName = cmd.m_strSourceFileName;
		result.m_strDestinationFileName = cmd.m_strTargetFileName;
		m_strCurrentTransferInstanceID = transferInstanceID(cmd);
		// downloads are hashed like uploads: SHA-256 unless the file names its algorithm
		String strAlgorithm = file == null || file.m_strChecksumAlgorithm == null || file.m_strChecksumAlgorithm.isEmpty()
				? "SHA-256" : file.m_strChecksumAlgorithm;

		SFTPStatus st = transferRequest(SSH_FXP_OPEN, remotePath(cmd.m_strSourceFileName), SSH_FXF_READ, 0);
		if (failed(st, result))
		{
			m_strCurrentTransferInstanceID = null;
			return;
		}
		byte[] handle = st.m_byteHandle;
		RandomAccessFile out = null;
		long lDone = 0;
		int iEnd = 0;
		try
		{
			st = transferRequest(SSH_FXP_FSTAT, handle);
			if (failed(st, result))
			{
				closeHandle(handle);
				m_strCurrentTransferInstanceID = null;
				return;
			}
			long lSize = st.m_FileAttributeList.getFirst().m_lFileSize;
			long lOffset = m_Manager.getDoResumeMode() && partial.length() <= lSize ? partial.length() : 0;
			out = new RandomAccessFile(partial, "rw");
			out.setLength(lOffset);
			out.seek(lOffset);
			lDone = lOffset;
			beginTransfer(result, lSize, lOffset);
			HashAlgorithm hash = startHash(file, strAlgorithm, partial.getPath(), lOffset);

			HashMap<Integer, long[]> pending = new HashMap<Integer, long[]>();	// request id -> offset, length
			TreeMap<Long, byte[]> early = new TreeMap<Long, byte[]>();			// data that came in ahead of a gap
			int iPrime = Math.max(1, cmd.m_iSFTPPrimeSize);
			int iBlock = Math.max(1, cmd.m_iSFTPReadBlockSize);
			long lNext = lOffset;
			long lEnd = lSize;
			SFTPStatus error = null;
			while (iEnd != ClientStatus.STATUS_EXIT)
			{
				if (iEnd == 0)
					iEnd = interruption(file);
				while (iEnd == 0 && error == null && pending.size() < iPrime && lNext < lEnd)
				{
					int iLength = (int) Math.min(iBlock, lEnd - lNext);
					pending.put(sendRead(handle, lNext, iLength), new long[] { lNext, iLength });
					lNext += iLength;
				}
				if (pending.isEmpty() || iEnd == ClientStatus.STATUS_EXIT)
					break;
				SFTPStatus reply = readTransferReply();
				long[] request = pending.remove(reply.m_iSequence);
				if (request == null)
					continue;
				if ((reply.m_iPacketType == SSH_FXP_STATUS && reply.m_iStatus == SSH_FX_EOF)
						|| (reply.m_iPacketType == SSH_FXP_DATA && reply.m_byteData.length == 0))
				{
					// the file ends before its size said (it shrank under the transfer)
					lEnd = Math.min(lEnd, request[0]);
					continue;
				}
				if (reply.m_iPacketType != SSH_FXP_DATA)
				{
					if (error == null)
						error = reply;
					continue;
				}
				byte[] data = reply.m_byteData;
				// a short read: ask for the rest of the block
				if (data.length < request[1] && iEnd == 0 && error == null)
					pending.put(sendRead(handle, request[0] + data.length, (int) (request[1] - data.length)),
							new long[] { request[0] + data.length, request[1] - data.length });
				early.put(request[0], data);
				while (!early.isEmpty() && early.firstKey().longValue() == lDone)
				{
					data = early.pollFirstEntry().getValue();
					out.write(data);
					hash.checksumUpdate(data, data.length);
					lDone += data.length;
				}
				updateProgress(result, lDone, false);
			}
			out.close();
			out = null;
			if (iEnd != ClientStatus.STATUS_EXIT)
				closeHandle(handle);
			if (iEnd != 0)
			{
				interrupted(result, iEnd, lDone);
				return;
			}
			if (error != null)
			{
				failed(error, result);
				m_strCurrentTransferInstanceID = null;
				return;
			}
			completeDownload(cmd, result, hash, strAlgorithm, partial, lDone, lSize);
		}
		catch (Exception e)
		{
			iEnd = endedBy(e, file, result, lDone, "getFile");
		}
		finally
		{
			if (out != null)
				out.close();
			// a stopped download leaves nothing behind; a paused one keeps its partial file
			if (iEnd == ClientStatus.STATUS_EXIT)
				partial.delete();
		}
	}

	/**
	 * PUT: OPEN (with resume mode on, for a new run of a file whose target is already there,
	 * without truncating it, to continue from its size), then WRITEs of the write block size, up
	 * to the prime count of them outstanding, the file hashed as it is read; status 11 (upload
	 * finalising) once all are acknowledged, then CLOSE and the hash check before the final
	 * status.
	 */
	private void putFile(SFTPCommand cmd, ClientStatus result) throws Exception
	{
		Manager.FileToSend file = cmd.m_fileToSend;
		File source = new File(cmd.m_strSourceFileName);
		String strTarget = remotePath(cmd.m_strTargetFileName);
		result.m_strSourceFileName = cmd.m_strSourceFileName;
		result.m_strDestinationFileName = cmd.m_strTargetFileName;
		String strAlgorithm = file == null ? "" : file.m_strChecksumAlgorithm;
		if (!source.isFile())
		{
			result.m_iStatus = ClientStatus.STATUS_ERROR;
			result.m_strMessage = "No such file: " + cmd.m_strSourceFileName;
			return;
		}
		m_strCurrentTransferInstanceID = transferInstanceID(cmd);
		long lSize = source.length();
		long lOffset = 0;
		// only a new run of a file (a resume, a retry) continues what is on the server; the first
		// run of a file replaces what may be there
		boolean bRerun = file != null && !file.m_bFirstTransfer;
		if (file != null)
			file.m_bFirstTransfer = false;
		if (m_Manager.getDoResumeMode() && bRerun)
		{
			SFTPStatus st = transferRequest(SSH_FXP_STAT, strTarget);
			if (st.m_iPacketType == SSH_FXP_ATTRS && st.m_FileAttributeList.getFirst().m_lFileSize <= lSize)
				lOffset = st.m_FileAttributeList.getFirst().m_lFileSize;
		}
		SFTPStatus st = transferRequest(SSH_FXP_OPEN, strTarget,
				SSH_FXF_WRITE | SSH_FXF_CREAT | (lOffset == 0 ? SSH_FXF_TRUNC : 0), 0);
		if (failed(st, result))
		{
			m_strCurrentTransferInstanceID = null;
			return;
		}
		byte[] handle = st.m_byteHandle;
		RandomAccessFile in = null;
		long lDone = lOffset;
		int iEnd = 0;
		try
		{
			in = new RandomAccessFile(source, "r");
			in.seek(lOffset);
			beginTransfer(result, lSize, lOffset);
			HashAlgorithm hash = startHash(file, strAlgorithm, source.getPath(), lOffset);

			HashMap<Integer, Integer> pending = new HashMap<Integer, Integer>();	// request id -> length
			int iPrime = Math.max(1, cmd.m_iSFTPPrimeSize);
			byte[] block = new byte[Math.max(1, cmd.m_iSFTPWriteBlockSize)];
			long lNext = lOffset;
			boolean bSourceEnded = false;
			SFTPStatus error = null;
			while (iEnd != ClientStatus.STATUS_EXIT)
			{
				if (iEnd == 0)
					iEnd = interruption(file);
				while (iEnd == 0 && error == null && !bSourceEnded && pending.size() < iPrime && lNext < lSize)
				{
					int iRead = in.read(block, 0, (int) Math.min(block.length, lSize - lNext));
					// the file shrank under the transfer: the check at the end fails
					if (iRead <= 0)
					{
						bSourceEnded = true;
						break;
					}
					hash.checksumUpdate(block, iRead);
					pending.put(sendWrite(handle, lNext, block, iRead), iRead);
					lNext += iRead;
				}
				if (pending.isEmpty() || iEnd == ClientStatus.STATUS_EXIT)
					break;
				SFTPStatus reply = readTransferReply();
				Integer iLength = pending.remove(reply.m_iSequence);
				if (iLength == null)
					continue;
				if (reply.m_iPacketType != SSH_FXP_STATUS || reply.m_iStatus != SSH_FX_OK)
				{
					if (error == null)
						error = reply;
					continue;
				}
				lDone += iLength;
				updateProgress(result, lDone, false);
			}
			in.close();
			in = null;
			if (iEnd != 0)
			{
				if (iEnd != ClientStatus.STATUS_EXIT)
					closeHandle(handle);
				interrupted(result, iEnd, lDone);
				return;
			}
			if (error != null)
			{
				closeHandle(handle);
				failed(error, result);
				m_strCurrentTransferInstanceID = null;
				return;
			}
			uploadFinalising(result, lDone);

			st = transferRequest(SSH_FXP_CLOSE, handle);
			if (failed(st, result))
			{
				m_strCurrentTransferInstanceID = null;
				return;
			}
			if (lDone != source.length() || !checksumMatches(hash, file, strAlgorithm, source.getPath()))
			{
				// what arrived is not the file: the next try starts over, checked against the file
				// as it is then
				transferRequest(SSH_FXP_REMOVE, strTarget);
				if (file != null)
					file.m_strChecksum = "";
				mismatch(result, cmd.m_strSourceFileName);
				return;
			}
			transferComplete(result);
		}
		catch (Exception e)
		{
			endedBy(e, file, result, lDone, "putFile");
		}
		finally
		{
			if (in != null)
				in.close();
		}
	}

	/** All of an upload is sent: its last progress, then status 11 (upload finalising). */
	private void uploadFinalising(ClientStatus result, long lDone)
	{
		updateProgress(result, lDone, true);

		ClientStatus finalising = result.clone();
		finalising.m_iStatus = ClientStatus.STATUS_FILE_UPLOAD_FINALIZE;
		finalising.m_strMessage = "Upload finalizing";
		m_Manager.NotifyClient(finalising);
	}

	/**
	 * The end of a download once all its data is in: with the whole file there and its hash
	 * right, the partial file becomes the target; otherwise the partial file goes (the next try
	 * starts over) and the status is the mismatch.
	 */
	private void completeDownload(SFTPCommand cmd, ClientStatus result, HashAlgorithm hash, String strAlgorithm,
			File partial, long lDone, long lSize) throws Exception
	{
		updateProgress(result, lDone, true);

		if (lDone != lSize || !checksumMatches(hash, cmd.m_fileToSend, strAlgorithm, partial.getPath()))
		{
			partial.delete();
			mismatch(result, cmd.m_strSourceFileName);
			return;
		}
		Files.move(partial.toPath(), new File(cmd.m_strTargetFileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
		transferComplete(result);
	}

	/**
	 * A transfer cut by an exception: when a pause or stop was asked for, that is what ended it
	 * (reported as such, and its end code returned); otherwise the exception goes on.
	 */
	private int endedBy(Exception e, Manager.FileToSend file, ClientStatus result, long lDone, String strWhere) throws Exception
	{
		int iEnd = interruption(file);
		if (iEnd == 0)
		{
			m_strCurrentTransferInstanceID = null;
			throw e;
		}
		Trace.printException(e, "SSHsftp." + strWhere + ": ended by " + (iEnd == ClientStatus.STATUS_EXIT ? "stop: " : "pause: "));
		interrupted(result, iEnd, lDone);
		return iEnd;
	}

	/**
	 * Command 18, sent by Manager.sendSFTPPaused on a second connection: tells the server that the
	 * transfer instance in m_strFileID was paused. Nothing older fixes the request; it is
	 * SSH_FXP_EXTENDED "transfer-paused@weldero.com" with the instance id as a string, answered
	 * with SSH_FXP_STATUS OK.
	 */
	private void sendPausing(SFTPCommand cmd, ClientStatus result) throws Exception
	{
		result.m_strSourceFileName = cmd.m_strFileID;
		SFTPStatus st = request(SSH_FXP_EXTENDED, PAUSE_EXTENSION, cmd.m_strFileID);
		if (!failed(st, result))
			complete(result);
	}

	/** The transfer instance the server is told about when it is paused or stopped: the file ID. */
	private String transferInstanceID(SFTPCommand cmd)
	{
		return cmd.m_strFileID != null && !cmd.m_strFileID.isEmpty() ? cmd.m_strFileID : cmd.m_strSourceFileName;
	}

	/** STATUS_EXIT for a stop (stopSession), STATUS_PAUSED for a pause of the file, else 0. */
	private int interruption(Manager.FileToSend file)
	{
		if (m_ClientStatus.m_bStopCurrentOperation)
			return ClientStatus.STATUS_EXIT;
		if (file != null && file.pauseRequested)
			return ClientStatus.STATUS_PAUSED;
		return 0;
	}

	private void interrupted(ClientStatus result, int iEnd, long lDone)
	{
		updateProgress(result, lDone, false);
		result.m_iStatus = iEnd;
		if (iEnd == ClientStatus.STATUS_PAUSED)
		{
			result.m_strMessage = "Transfer paused";
			m_Manager.incrementTotalTransferredBytesAndTime(result.m_lResumedsBytesTransferred, result.m_lElapsedTimeMS);
		}
		else
			result.m_strMessage = "Transfer stopped";
	}

	private void mismatch(ClientStatus result, String strFile)
	{
		Trace.printf(1, "SSHsftp: checksum mismatch for %s\n", strFile);
		result.m_iStatus = ClientStatus.STATUS_CHECKSUM_MISMATCH;
		result.m_iMinorStatus = ClientStatus.PROGRESS_MINOR_FILE_CHECKSUM_FAIL;
		result.m_strMessage = "Checksum mismatch";
		m_strCurrentTransferInstanceID = null;
	}

	private void transferComplete(ClientStatus result)
	{
		m_Manager.incrementTotalTransferredBytesAndTime(result.m_lResumedsBytesTransferred, result.m_lElapsedTimeMS);
		complete(result);
		m_strCurrentTransferInstanceID = null;
	}

	/**
	 * A new hash for the transfer (the file's, for Manager.stop, and the controller's, for
	 * stopRunningHash); a resumed transfer catches it up with the bytes already on disk. An
	 * algorithm HashAlgorithm does not support leaves it off.
	 */
	private HashAlgorithm startHash(Manager.FileToSend file, String strAlgorithm, String strPath, long lOffset) throws Exception
	{
		HashAlgorithm hash = new HashAlgorithm();
		if (!hash.setChecksumAlgorithm(strAlgorithm))
			Trace.printf(1, "SSHsftp: checksum algorithm '%s' not supported, no checksum check\n", strAlgorithm);
		m_HashController.setCurrentHashAlgorithm(hash);
		if (file != null)
			file.m_HashAlgorithm = hash;
		hash.rebuildDigest(lOffset, strPath, m_Manager);
		return hash;
	}

	/**
	 * The hash of the bytes transferred against the file's checksum when it has one (the SIS
	 * checksum of an upload, or one given with a download), else against the file as it is on disk
	 * now. True when hashing is off.
	 */
	private boolean checksumMatches(HashAlgorithm hash, Manager.FileToSend file, String strAlgorithm, String strPath) throws Exception
	{
		if (strAlgorithm == null || strAlgorithm.isEmpty() || !new HashAlgorithm().setChecksumAlgorithm(strAlgorithm))
			return true;
		hash.checksumDigest(m_Manager);
		String strExpected = file == null || file.m_strChecksum == null ? "" : file.m_strChecksum;
		if (strExpected.isEmpty())
		{
			HashAlgorithm check = new HashAlgorithm(strAlgorithm);
			m_HashController.setCurrentHashAlgorithm(check);
			check.rebuildDigest(0, strPath, m_Manager);
			strExpected = check.checksumDigest(m_Manager);
		}
		return hash.verifyChecksum(strExpected);
	}

	private void beginTransfer(ClientStatus result, long lSize, long lOffset)
	{
		m_lTransferStartMS = System.currentTimeMillis();
		m_lTransferStartOffset = lOffset;
		m_lLastProgressMS = 0;
		m_RateSamples.clear();
		result.m_lFileSize = lSize;
		updateProgress(result, lOffset, false);
	}

	/**
	 * Keeps the live status current and, while progress is started, reports it to the status
	 * listener at the progress interval (bForce: now). Rates are in Mbit/s as the Manager computes
	 * them; the instant rate is taken over the Manager's sampling window of reports.
	 */
	private void updateProgress(ClientStatus result, long lDone, boolean bForce)
	{
		long lNow = System.currentTimeMillis();
		result.m_lBytesTransferred = lDone;
		result.m_lResumedsBytesTransferred = lDone - m_lTransferStartOffset;
		result.m_lElapsedTimeMS = lNow - m_lTransferStartMS;
		result.m_iPerCentComplete = result.m_lFileSize > 0 ? (int) (lDone * 100 / result.m_lFileSize) : 100;
		result.m_dTransferRate = megabitsPerSecond(result.m_lResumedsBytesTransferred, result.m_lElapsedTimeMS);
		if (!m_bProgressRunning || (!bForce && lNow - m_lLastProgressMS < m_lProgressInterval))
			return;
		m_lLastProgressMS = lNow;
		m_RateSamples.add(new long[] { lNow, lDone });
		while (m_RateSamples.size() > Math.max(2, m_Manager.getTransferRateNumDataPointsForSamplingWindow()))
			m_RateSamples.removeFirst();
		long[] first = m_RateSamples.getFirst();
		result.m_dInstantTransferRate = m_RateSamples.size() < 2 ? result.m_dTransferRate
				: megabitsPerSecond(lDone - first[1], lNow - first[0]);
		double dBytesPerMS = result.m_lElapsedTimeMS > 0 ? (double) result.m_lResumedsBytesTransferred / result.m_lElapsedTimeMS : 0;
		result.m_iEstimatedTimeRemaining = dBytesPerMS > 0 ? (int) ((result.m_lFileSize - lDone) / dBytesPerMS / 1000) : 0;
		result.m_strTransferRates = String.format("%.2f Mbit/s average, %.2f Mbit/s now", result.m_dTransferRate, result.m_dInstantTransferRate);
		ClientStatus progress = result.clone();
		progress.m_iStatus = ClientStatus.STATUS_IN_PROGRESS;
		progress.m_iMinorStatus = ClientStatus.PROGRESS_MINOR_RATES;
		StatusListener listener = m_StatusListener;
		if (listener != null)
			listener.progressStatusAvailable(progress);
	}

	private static double megabitsPerSecond(long lBytes, long lMS)
	{
		return lMS > 0 ? (lBytes * 8.0) / 1024D / 1024D / (lMS / 1000D) : 0.0;
	}

	private int sendRead(byte[] handle, long lOffset, int iLength) throws Exception
	{
		int iRequestID = m_SFTPPacket.peekNextReqID();
		m_SFTPPacket.build(SSH_FXP_READ);
		m_SFTPPacket.put_string(handle);
		m_SFTPPacket.put_long(lOffset);
		m_SFTPPacket.put_int(iLength);
		sendTransferPacket();
		return iRequestID;
	}

	private int sendWrite(byte[] handle, long lOffset, byte[] data, int iLength) throws Exception
	{
		int iRequestID = m_SFTPPacket.peekNextReqID();
		m_SFTPPacket.build(SSH_FXP_WRITE);
		m_SFTPPacket.put_string(handle);
		m_SFTPPacket.put_long(lOffset);
		m_SFTPPacket.put_int(iLength);
		m_SFTPPacket.putdata(data, 0, iLength);
		sendTransferPacket();
		return iRequestID;
	}

	private void sendTransferPacket() throws Exception
	{
		if (m_SFTPPacket.finalizeAndSend() < 0)
			throw new Exception("SFTP channel closed");
	}

	/** request() for transfers: the reply is read with readTransferReply. Fields: String, byte[] or Integer. */
	private SFTPStatus transferRequest(int iType, Object... fields) throws Exception
	{
		m_SFTPPacket.build(iType);
		for (Object field : fields)
		{
			if (field instanceof String)
				m_SFTPPacket.put_string(((String) field).getBytes("UTF-8"));
			else if (field instanceof byte[])
				m_SFTPPacket.put_string((byte[]) field);
			else
				m_SFTPPacket.put_int((Integer) field);
		}
		sendTransferPacket();
		return readTransferReply();
	}

	/**
	 * readReply, which takes "no data" for a closed channel; a paused channel (Manager.pause) gives
	 * no data without waiting, so while it is paused the replies still due are polled for a while.
	 */
	private SFTPStatus readTransferReply() throws Exception
	{
		long lGiveUp = System.currentTimeMillis() + PAUSED_REPLY_WAIT_MS;
		while (true)
		{
			try
			{
				return readReply();
			}
			catch (Exception e)
			{
				if (m_channelSession == null || !m_channelSession.isPaused() || m_ClientStatus.m_bStopCurrentOperation
						|| System.currentTimeMillis() > lGiveUp)
					throw e;
				Thread.sleep(10);
			}
		}
	}

	/** Closes a remote handle; a failure here only goes to the trace. */
	private void closeHandle(byte[] handle)
	{
		try
		{
			transferRequest(SSH_FXP_CLOSE, handle);
		}
		catch (Exception e)
		{
			Trace.printException(e, "SSHsftp.closeHandle: ");
		}
	}

	/*
	 * Commands 16 and 17 go to the HTTP transfer URL (Manager.setHttpTransferURL) over
	 * util.MFTHttpConnection, one request per connection. Nothing older fixes the request; it is
	 * the plainest one MFTHttpConnection can send, and the file is named in headers
	 * (stubs.web.TransferHandler answers the same format):
	 *   Accept-otmft-action: Upload (POST, the file as a chunked body) or Download (GET)
	 *   otmft-file-name: the remote file, URL-encoded UTF-8
	 *   otmft-transaction-id: the Manager's transaction, when it has one (the file lives in the
	 *                         transaction's folder)
	 * An upload is answered 200 once stored; a download 200 with the file's bytes and their
	 * Content-Length. Any other answer is an error, its body the error text. There is no offset
	 * in the request, so an HTTP transfer always starts from the beginning.
	 */

	/**
	 * Command 16, HTTP PUT: the file is hashed as it is read and sent in write block sizes, with
	 * progress, status 11 (upload finalising) once the body is out, the server's answer and the
	 * hash check before the final status, as in putFile.
	 */
	private void httpPutFile(SFTPCommand cmd, ClientStatus result) throws Exception
	{
		Manager.FileToSend file = cmd.m_fileToSend;
		File source = new File(cmd.m_strSourceFileName);
		result.m_strSourceFileName = cmd.m_strSourceFileName;
		result.m_strDestinationFileName = cmd.m_strTargetFileName;
		String strAlgorithm = file == null ? "" : file.m_strChecksumAlgorithm;
		if (!source.isFile())
		{
			result.m_iStatus = ClientStatus.STATUS_ERROR;
			result.m_strMessage = "No such file: " + cmd.m_strSourceFileName;
			return;
		}
		m_strCurrentTransferInstanceID = transferInstanceID(cmd);
		long lSize = source.length();
		MFTHttpConnection http = null;
		RandomAccessFile in = null;
		long lDone = 0;
		int iEnd = 0;
		try
		{
			http = httpRequest(cmd, MFTHttpConnection.POST, "Upload", cmd.m_strTargetFileName);
			http.setRequestProperty("Transfer-Encoding", "chunked");
			in = new RandomAccessFile(source, "r");
			beginTransfer(result, lSize, 0);
			HashAlgorithm hash = startHash(file, strAlgorithm, source.getPath(), 0);
			OutputStream out = http.openOutputStream();
			byte[] block = new byte[Math.max(1, cmd.m_iSFTPWriteBlockSize)];
			while (lDone < lSize && (iEnd = interruption(file)) == 0)
			{
				int iRead = in.read(block, 0, (int) Math.min(block.length, lSize - lDone));
				// the file shrank under the transfer: the check at the end fails
				if (iRead <= 0)
					break;
				hash.checksumUpdate(block, iRead);
				out.write(block, 0, iRead);
				lDone += iRead;
				updateProgress(result, lDone, false);
			}
			in.close();
			in = null;
			if (iEnd != 0)
			{
				// the connection is closed below without the last chunk: the server keeps nothing
				interrupted(result, iEnd, lDone);
				return;
			}
			out.close();
			uploadFinalising(result, lDone);

			if (httpFailed(http, result))
				return;
			// no request removes the stored file; the retry after a mismatch replaces it, checked
			// against the file as it is then
			if (lDone != source.length() || !checksumMatches(hash, file, strAlgorithm, source.getPath()))
			{
				if (file != null)
					file.m_strChecksum = "";
				mismatch(result, cmd.m_strSourceFileName);
				return;
			}
			transferComplete(result);
		}
		catch (Exception e)
		{
			endedBy(e, file, result, lDone, "httpPutFile");
		}
		finally
		{
			if (in != null)
				in.close();
			if (http != null)
				http.close();
		}
	}

	/**
	 * Command 17, HTTP GET: the answer's body is written to the partial file and hashed, with
	 * progress; the partial file is renamed to the target once the whole file is in and its hash
	 * checks out, as in getFile.
	 */
	private void httpGetFile(SFTPCommand cmd, ClientStatus result) throws Exception
	{
		Manager.FileToSend file = cmd.m_fileToSend;
		File partial = new File(cmd.m_strTargetFileName + PARTIAL_SUFFIX);
		m_strPartialTargetFileName = partial.getPath();
		result.m_strSourceFileName = cmd.m_strSourceFileName;
		result.m_strDestinationFileName = cmd.m_strTargetFileName;
		m_strCurrentTransferInstanceID = transferInstanceID(cmd);
		String strAlgorithm = file == null || file.m_strChecksumAlgorithm == null || file.m_strChecksumAlgorithm.isEmpty()
				? "SHA-256" : file.m_strChecksumAlgorithm;
		MFTHttpConnection http = null;
		RandomAccessFile out = null;
		long lDone = 0;
		int iEnd = 0;
		try
		{
			http = httpRequest(cmd, MFTHttpConnection.GET, "Download", cmd.m_strSourceFileName);
			if (httpFailed(http, result))
				return;
			// without a Content-Length the body ends when the server closes the connection
			long lSize = http.getLength();
			InputStream in = http.openInputStream();
			out = new RandomAccessFile(partial, "rw");
			out.setLength(0);
			beginTransfer(result, Math.max(0, lSize), 0);
			HashAlgorithm hash = startHash(file, strAlgorithm, partial.getPath(), 0);
			byte[] block = new byte[Math.max(1, cmd.m_iSFTPReadBlockSize)];
			while ((lSize < 0 || lDone < lSize) && (iEnd = interruption(file)) == 0)
			{
				int iRead = in.read(block, 0, lSize < 0 ? block.length : (int) Math.min(block.length, lSize - lDone));
				if (iRead < 0)
					break;
				out.write(block, 0, iRead);
				hash.checksumUpdate(block, iRead);
				lDone += iRead;
				updateProgress(result, lDone, false);
			}
			out.close();
			out = null;
			if (iEnd != 0)
			{
				interrupted(result, iEnd, lDone);
				return;
			}
			if (lSize < 0)
				result.m_lFileSize = lSize = lDone;
			completeDownload(cmd, result, hash, strAlgorithm, partial, lDone, lSize);
		}
		catch (Exception e)
		{
			iEnd = endedBy(e, file, result, lDone, "httpGetFile");
		}
		finally
		{
			if (out != null)
				out.close();
			if (http != null)
				http.close();
			// a stopped download leaves nothing behind; a paused one keeps its partial file
			if (iEnd == ClientStatus.STATUS_EXIT)
				partial.delete();
		}
	}

	/** A connection to the HTTP transfer URL with the request headers of an HTTP transfer (above). */
	private MFTHttpConnection httpRequest(SFTPCommand cmd, int iMethod, String strAction, String strFile) throws Exception
	{
		if (cmd.m_strHttpTransferUrl == null || cmd.m_strHttpTransferUrl.isEmpty())
			throw new Exception("No HTTP transfer URL set");
		Trace.printf(2, "SSHsftp.httpRequest: %s %s to %s\n", strAction, strFile, cmd.m_strHttpTransferUrl);
		MFTHttpConnection http = new MFTHttpConnection(cmd.m_strHttpTransferUrl, null);
		http.setRequestMethod(iMethod);
		http.setRequestProperty("Accept-otmft-action", strAction);
		http.setRequestProperty("otmft-file-name", URLEncoder.encode(strFile, "UTF-8"));
		String strTransactionID = m_Manager.getTransactionID();
		if (strTransactionID != null && !strTransactionID.isEmpty())
			http.setRequestProperty("otmft-transaction-id", strTransactionID);
		// one request per connection: the server closes it after its answer
		http.setRequestProperty("Connection", "close");
		return http;
	}

	/**
	 * Reads the answer's status line and headers; an answer other than 200 becomes the command's
	 * error, the answer's body its message (the HTTP status when there is none).
	 */
	private boolean httpFailed(MFTHttpConnection http, ClientStatus result) throws Exception
	{
		int iCode = http.getResponseCode();
		if (iCode == MFTHttpConnection.HTTP_OK)
			return false;
		String strText = "";
		if (http.getLength() > 0)
			strText = new String(http.openInputStream().readNBytes(http.getLength()), "UTF-8").trim();
		result.m_iStatus = ClientStatus.STATUS_ERROR;
		result.m_iMinorStatus = iCode;
		result.m_strMessage = strText.isEmpty() ? "HTTP " + iCode + http.getResponseMessage() : strText;
		m_strCurrentTransferInstanceID = null;
		return true;
	}

	// ===========================================>
	//	command line
	// ===========================================>

	/**
	 * Manager.main's program: one operation on the server, run through the Manager's blocking
	 * calls as a page makes them (the Manager opens its own session; this object is not one).
	 * Nothing older fixes the syntax; it is the plainest one in the manner of SimpleGrep's options:
	 *   -host H [-port P] -user U -password W  operation [arguments]
	 * Remote paths are taken from the login folder. Each run is one session, so cd only checks
	 * the folder and prints it as the server resolves it.
	 * Returns 0 when the operation succeeds, 1 when it fails, 2 (after the usage) on bad arguments.
	 */
	public int runCommandLine(String[] args)
	{
		String strHost = null;
		String strUser = null;
		String strPassword = null;
		int iPort = 22;

		int i = 0;
		for (; args != null && i < args.length && args[i].startsWith("-"); i += 2)
		{
			if (i + 1 >= args.length)
				return commandLineUsage("no value for " + args[i]);
			String strValue = args[i + 1];
			if (args[i].equals("-host"))
				strHost = strValue;
			else if (args[i].equals("-user"))
				strUser = strValue;
			else if (args[i].equals("-password"))
				strPassword = strValue;
			else if (args[i].equals("-port"))
			{
				try
				{
					iPort = Integer.parseInt(strValue);
				}
				catch (NumberFormatException e)
				{
					return commandLineUsage("invalid port " + strValue);
				}
			}
			else
				return commandLineUsage("invalid option " + args[i]);
		}
		if (strHost == null || strUser == null || strPassword == null)
			return commandLineUsage("please provide -host, -user and -password");
		if (args == null || i >= args.length)
			return commandLineUsage("please provide an operation");

		String strOperation = args[i];
		int iOperands = args.length - i - 1;
		int iExpected = commandLineOperands(strOperation);
		if (iExpected < 0)
			return commandLineUsage("invalid operation " + strOperation);
		// ls alone lists the login folder
		if (iOperands != iExpected && !(strOperation.equals("ls") && iOperands == 0))
			return commandLineUsage(strOperation + " takes " + iExpected + " argument(s)");
		String strArg1 = iOperands > 0 ? args[i + 1] : "";
		String strArg2 = iOperands > 1 ? args[i + 2] : "";

		m_Manager.setBlockingMode(true);
		m_Manager.setIgnoreServerSettings(true);
		m_Manager.setHostname(strHost);
		m_Manager.setPort(iPort);
		m_Manager.setUsername(strUser);
		m_Manager.setPassword(strPassword);
		int iConnect = m_Manager.connectToServer();
		if (iConnect != 0)
		{
			System.out.println("ERROR: connection to " + strHost + ":" + iPort + " failed: " + m_Manager.getStatusMessage(iConnect));
			m_Manager.disconnect();
			return 1;
		}
		try
		{
			int iSession = m_Manager.startSFTPSession();
			if (iSession < 0)
			{
				System.out.println("ERROR: the SFTP session could not be started");
				return 1;
			}
			ClientStatus status;
			switch (strOperation)
			{
			case "pwd":		status = m_Manager.getCurrentWorkingDirectory(iSession); break;
			case "ls":		status = m_Manager.listCurrentWorkingDirectory(iSession, strArg1); break;
			case "mkdir":	status = m_Manager.makeDirectory(iSession, strArg1); break;
			case "cd":		status = m_Manager.changeDirectory(iSession, strArg1); break;
			case "rmdir":	status = m_Manager.removeDirectory(iSession, strArg1); break;
			case "rm":		status = m_Manager.deleteFile(iSession, strArg1); break;
			case "rename":	status = m_Manager.renameFile(iSession, strArg1, strArg2); break;
			// the remote name doubles as the file ID
			case "put":		status = m_Manager.putFile(iSession, strArg2, strArg1, strArg2); break;
			case "get":		status = m_Manager.getFile(iSession, strArg1, strArg1, strArg2); break;
			default:
				// stat: getRemoteFileSize gives the size only, the session's live status has the rest
				m_Manager.getRemoteFileSize(iSession, strArg1);
				status = m_Manager.getClientStatus(iSession).clone();
				if (status.m_iStatus == ClientStatus.STATUS_IDLE)
				{
					status.m_iStatus = ClientStatus.STATUS_COMPLETE;
					status.m_strResult = String.format("%s: size %d, permissions %o, modified %s", strArg1,
							status.m_lFileSize, status.m_iPermissions, new java.util.Date(status.m_iModificationTime * 1000));
				}
			}
			if (status.m_iStatus != ClientStatus.STATUS_COMPLETE)
			{
				System.out.println("ERROR: " + strOperation + " failed: " + status.m_strMessage);
				return 1;
			}
			// pwd, ls, cd and stat print their result (an empty folder lists nothing), the rest the message
			if (!strOperation.matches("pwd|ls|cd|stat"))
				System.out.println(status.m_strMessage);
			else if (!status.m_strResult.isEmpty())
				System.out.println(status.m_strResult.endsWith("\n") ? status.m_strResult.substring(0, status.m_strResult.length() - 1) : status.m_strResult);
			return 0;
		}
		catch (Exception e)
		{
			Trace.printException(e, "SSHsftp.runCommandLine: ");
			System.out.println("ERROR: " + strOperation + " failed: " + e);
			return 1;
		}
		finally
		{
			m_Manager.disconnect();
		}
	}

	/** The number of arguments a command-line operation takes (ls: at most one), -1 for none. */
	private static int commandLineOperands(String strOperation)
	{
		switch (strOperation)
		{
		case "pwd":
			return 0;
		case "ls": case "mkdir": case "cd": case "rmdir": case "rm": case "stat":
			return 1;
		case "rename": case "put": case "get":
			return 2;
		default:
			return -1;
		}
	}

	private static int commandLineUsage(String strError)
	{
		System.out.println("ERROR: Invalid argument - " + strError);
		System.out.println("usage: Manager -host host [-port port] -user user -password password operation [arguments]");
		System.out.println("operations: pwd | ls [dir] | mkdir dir | cd dir | rmdir dir | rm file | rename old new");
		System.out.println("            stat file | put localFile remoteFile | get remoteFile localFile");
		return 2;
	}
}
