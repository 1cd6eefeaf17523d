package com.weldero.mft.sshclient;

import com.weldero.mft.util.HashAlgorithm;
import com.weldero.mft.util.HashAlgorithmController;

import java.io.File;
import java.io.RandomAccessFile;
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
	static final int SSH_FXP_LSTAT		= 7;
	static final int SSH_FXP_FSTAT		= 8;
	static final int SSH_FXP_SETSTAT	= 9;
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

	private void getFile(SFTPCommand cmd, ClientStatus result) throws Exception
	{
		notYet(cmd, result);
	}

	private void putFile(SFTPCommand cmd, ClientStatus result) throws Exception
	{
		notYet(cmd, result);
	}

	private void sendPausing(SFTPCommand cmd, ClientStatus result) throws Exception
	{
		notYet(cmd, result);
	}

	private void httpPutFile(SFTPCommand cmd, ClientStatus result) throws Exception
	{
		notYet(cmd, result);
	}

	private void httpGetFile(SFTPCommand cmd, ClientStatus result) throws Exception
	{
		notYet(cmd, result);
	}

	private void notYet(SFTPCommand cmd, ClientStatus result)
	{
		result.m_iStatus = ClientStatus.STATUS_ERROR;
		result.m_strMessage = "Command not available: " + result.m_strCurrentOperation;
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
			// the remote name doubles as the file ID, as in Manager.putFile(session, source, fileID)
			case "put":		status = m_Manager.putFile(iSession, strArg1, strArg2); break;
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
