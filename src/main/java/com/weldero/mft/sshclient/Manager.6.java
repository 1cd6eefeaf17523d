package com.weldero.mft.sshclient;
import com.weldero.mft.util.IHashProgressListener;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Manager extends Applet implements Runnable, StatusListener, IHashProgressListener {

	// Checksum related variables
	private int m_nPreviousHashProgress = 0;

	// fileNames = source files;
	FilesToSendList m_FilesToSend = new FilesToSendList();

	///////////////
	// Web Service
	public String m_strURLPathName = "";
	public String m_strContext = "";
	public String m_strBasePathIncludingContext = "";
	public int m_iHTTPPort = 80;
	public String m_strHTTPHostname = "";
	public String m_strProtocol = "http";
	public String m_strHttpTransferUrl;

	public boolean m_bUsePureHttpProtocol = false;

	private WebRequest m_WebRequest = null;

	public String m_strWebRequestURL = "";

	// ////////////////////////////
	// getFilesInFolderDoNotExist
	//
	// Returns: pipe seperated list of files in the folders passed in strName
	// pipe seperated files does not exist.
	// ////////////////////////////
	public String getFilesInFolderDoNotExist(final String strName) {
		String strDirFileList = "";
		if (getDoPrivileged()) {

			strDirFileList = (String) AccessController
					.doPrivileged(new PrivilegedAction() {
						@Override
						public Object run() {
							try {
								boolean windows = false;
								boolean absolutePath = false;
								String newName = strName;

								String osName = System.getProperty("os.name")
										.toLowerCase();
								if (osName.contains("windows"))
									windows = true;

								String homePath = System.getProperty("user.home");

								if (windows) {
									// if is UNC path or drive path
									if (strName.startsWith("\\\\")
											|| strName.indexOf(":\\") == 1)
										absolutePath = true;
								} else {
									if (strName.startsWith(File.separator))
										absolutePath = true;
								}

								// if not absolute path - assume home dir is
								// parent
								if (!absolutePath) {
									newName = homePath + File.separator
											+ strName;
								}

								String strReturn = "";
								if (!newName.isEmpty()) {
									File file = new File(newName);

									if (file.isDirectory()) {
										// if sFileName is a directory try to
										// open all the files in that dir.
										File files[] = file.listFiles();
										for (int nFileCount = 0; nFileCount < files.length; nFileCount++) {
											String strFile = getFilesInFolderDoNotExist(files[nFileCount]
													.getAbsolutePath());
											if (!strFile.isEmpty()) {
												strReturn += strFile + "|";
											}
										}
									} else if (!file.isFile()) {
										// the PUT file does not exist
										strReturn += newName + "|";
									}
								}
								// if the last index of | is at last index of
								// the
								// string then remove it
								if (strReturn.lastIndexOf('|') == strReturn
										.length() - 1) {
									if (strReturn.length() > 1)
										strReturn = strReturn.substring(0,
												strReturn.length() - 1);
									else
										strReturn = "";
								}
								return strReturn;
							} catch (Exception e) {
								Trace.printException(e);
								if (Trace.shouldTrace(1)) {
									e.printStackTrace(Trace.out());
								}
								Trace.printf(
										1,
										"\nManager: (getFilesInFolderDoNotExist): Error: opening file: %s",
										new Object[] { e.getMessage() });
								if (Trace.shouldTrace(1)) {
									e.printStackTrace(Trace.out());
								}
								return strName;
							}
						}
					});
		}
		return strDirFileList;
	}

	// ////////////////////////////
	// getFilesInFolder
	//
	// Returns: pipe seperated list of files in the folders passed in strName
	// ////////////////////////////
	public String getFilesInFolder(final String strName) {
		String strDirFileList = "";
		if (getDoPrivileged()) {

			strDirFileList = (String) AccessController
					.doPrivileged(new PrivilegedAction() {
						@Override
						public Object run() {
							try {
								boolean windows = false;
								boolean absolutePath = false;
								String newName = strName;

								String osName = System.getProperty("os.name")
										.toLowerCase();
								if (osName.contains("windows"))
									windows = true;

								String homePath = System.getProperty("user.home");

								if (windows) {
									// if is UNC path or drive path
									if (strName.startsWith("\\\\")
											|| strName.indexOf(":\\") == 1)
										absolutePath = true;
								} else {
									if (strName.startsWith(File.separator))
										absolutePath = true;
								}

								// if not absolute path - assume home dir is
								// parent
								if (!absolutePath) {
									newName = homePath + File.separator
											+ strName;
								}

								String strReturn = "";
								if (!newName.isEmpty()) {
									File file = new File(newName);

									if (file.isDirectory()) {
										// if sFileName is a directory try to
										// open all the files in that dir.
										File files[] = file.listFiles();
										for (int nFileCount = 0; nFileCount < files.length; nFileCount++) {
											String strFile = getFilesInFolder(files[nFileCount]
													.getAbsolutePath());
											if (!strFile.isEmpty()) {
												strReturn += strFile + "|";
											}
										}
									} else {
										if (file.isFile()) {
											// the PUT file does exist
											strReturn += newName + "|";
										}
									}
								}
								// if the last index of | is at last index of
								// the
								// string then remove it
								if (strReturn.lastIndexOf('|') == strReturn
										.length() - 1) {
									if (strReturn.length() > 1)
										strReturn = strReturn.substring(0,
												strReturn.length() - 1);
									else
										strReturn = "";
								}
								return strReturn;
							} catch (Exception e) {
								Trace.printException(e);
								if (Trace.shouldTrace(1)) {
									e.printStackTrace(Trace.out());
								}
								Trace.printf(
										1,
										"\nManager: (getFilesInFolder): Error: opening file: %s",
										new Object[] { e.getMessage() });
								if (Trace.shouldTrace(1)) {
									e.printStackTrace(Trace.out());
								}
								return strName;
							}
						}
					});
		}
		return strDirFileList;
	}

	public ClientStatus getFile(int iCmdID, String strFileID,
			String strTargetFileName) throws IllegalBlockSizeException,
		BadPaddingException, IOException {

		return getFile(iCmdID, strFileID, strFileID, strTargetFileName, "", "");
	}

	public ClientStatus getFile(int iCmdID, String strFileID, String strSourceFileName,
			FileToSend toSendFile) throws IllegalBlockSizeException,
		BadPaddingException, IOException {
			return getFile(iCmdID, strFileID, strFileID, strSourceFileName,
					toSendFile);
		}

	public ClientStatus getFile(int iCmdID, String strFileID, String strSourceFileName,
			String strTargetFileName) throws IllegalBlockSizeException,
		BadPaddingException, IOException {
			return getFile(iCmdID, strFileID, strSourceFileName,
					strTargetFileName, new FileToSend(strFileID,
						strSourceFileName, strTargetFileName, iCmdID, null, null,
						0, true, false, "", ""));
		}

	public ClientStatus getFile(int iCmdID, String strFileID, String strSourceFileName,
			String strTargetFileName, String strSoruceFilePath,
			String strTargetFilePath) throws IllegalBlockSizeException,
		BadPaddingException, IOException {
			return getFile(iCmdID, strFileID, strSourceFileName,
					strTargetFileName, new FileToSend(strFileID,
						strSourceFileName, strTargetFileName, iCmdID, null, null,
						0, true, false, strSoruceFilePath, strTargetFilePath));
		}

	public ClientStatus getFile(int nTgtClientIdx, String strFileID,
			String strFileName, String strTargetFileName, FileToSend fileToSend)
			throws IllegalBlockSizeException, BadPaddingException, IOException {

		// if web use http protocol
		if (m_bUsePureHttpProtocol) {
			return httpGetFile(nTgtClientIdx, strFileID, strFileName,
					strTargetFileName, fileToSend);
		}

		SSHsftp session = this.getSession(nTgtClientIdx);

		SFTPCommand command = new SFTPCommand();
		command.m_iCommand = 0;
		command.m_strFileID = strFileID;
		command.m_strSourceFileName = strFileName;
		command.m_strTargetFileName = strTargetFileName;
		command.m_iSFTPReadBlockSize = SSHConstants.m_iInitialSFTPReadBlockSize;
		command.m_iSFTPPrimeSize = SSHConstants.m_iInitialSFTPPrimeSize;
		command.m_fileToSend = fileToSend;
		session.addCmdToQueue(command);

		Trace.printf(
				2,
				"Manager.getFile: Src: %s, Tar: %s, session id: %d\n",
				new Object[] { strFileName, strTargetFileName, nTgtClientIdx });
		return getResult(0, session);
	}

	public ClientStatus httpGetFile(int iCmdID, String strFileID, String strFileName,
			String strTargetFileName) throws IllegalBlockSizeException,
		BadPaddingException, IOException {
			return httpGetFile(iCmdID, strFileID, strFileName, strTargetFileName, null);
		}

	public ClientStatus httpGetFile(int nTgtClientIdx, String strFileID,
			String strFileName, String strTargetFileName, FileToSend toSendFile)
			throws IllegalBlockSizeException, BadPaddingException, IOException {
			SSHsftp session = this.getSession(nTgtClientIdx);
			SFTPCommand command = new SFTPCommand();
			command.m_iCommand = 17;
			command.m_strFileID = strFileID;
			command.m_strSourceFileName = strFileName;
			command.m_strTargetFileName = strTargetFileName;
			command.m_strHttpTransferUrl = m_strHttpTransferUrl;
			command.m_fileToSend = toSendFile;
			session.addCmdToQueue(command);
			Trace.printf(
					2,
					"Manager.httpGetFile: Src: %s, Tar: %s, session id: %d\n",
					new Object[] { strFileName, strTargetFileName, nTgtClientIdx });
			System.out.printf(
					"Manager.httpPutFile: Src: %s, Tar: %s, session id: %d\n",
					new Object[] { strFileName, strTargetFileName, nTgtClientIdx });
			return getResult(17, session);
		}

	private void TraceTransactionInfo(Document doc) {
		try {
			doc.getDocumentElement().normalize();

			XPathFactory xPathfactory = XPathFactory.newInstance();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = null;

			expr = xpath
					.compile("//Transaction/FileList/File/*/text()");
			NodeList nl = (NodeList) expr.evaluate(doc,
					XPathConstants.NODESET);
			for (int i = 0; i < nl.getLength(); i++) {
				Trace.printf(
						4096,
						nl.item(i).getNodeName() + "="
								+ nl.item(i).getNodeValue(), new Object[] {});
			}

		} catch (Exception e) {
			Trace.printException(e);
		}
	}

	public String getCurrentFileName(String originalFileName) {
		String strCurrentFileName = "";

		if (m_WebRequest != null)
			strCurrentFileName = m_WebRequest
			.getKeyValue(String
					.format(
							"//Transaction/FileList/File[OriginalFile='%s']/CurrentFile/text()",
							originalFileName));

		return strCurrentFileName;
	}

	public WebRequest WebRequest(String strRequestName,	String strHostAddress, int iHostPort, String strProtocol,
			String strServicePath) {
		if (m_WebRequest == null) {
			m_WebRequest = new WebRequest(strRequestName, strHostAddress,
					iHostPort, strProtocol, strServicePath, this);
			m_strProtocol = strProtocol;
			m_strHTTPHostname = strHostAddress;
			m_iHTTPPort = iHostPort;
			m_strURLPathName = strServicePath;
			// calculate the context
			m_strContext = m_strURLPathName;
			if (m_strContext != null) {
				if (m_strContext.startsWith("/")) {
					m_strContext = m_strContext.substring(1);
				}

				int endIdx = m_strContext.indexOf('/');
				if (endIdx == -1) {
					m_strContext = "";
				} else {
					m_strContext = m_strContext.substring(0, endIdx);
				}
			} else {
				m_strContext = "";
			}
			m_strBasePathIncludingContext = m_strProtocol + "//"
				+ m_strHTTPHostname + ":" + m_iHTTPPort + "/" + m_strContext;
		} else
			m_WebRequest.setRequestName(strRequestName);

		return m_WebRequest;
	}

	private int compareVersions(String ver1, String ver2) {
		try {
			int i1 = Integer.parseInt(ver1);
			int i2 = Integer.parseInt(ver2);
			return i1 - i2;
		} catch (NumberFormatException nfe) {
		}
		return 0;
	}

	private Object m_reflectionObject;

	public boolean MFTClientConfig(final String strURL) {
		doSysOut("MFTClientConfig config path = "+strURL);
		return AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
			@Override
			public Boolean run() {
				try {
					// run KoolerWinClient with the -cfg option
					WindowsRegistryEx.RunKoolerWinClient("-cfg",
							strURL);
				} catch (Exception e) {
					doSysOut("checkMFTClient Exception <"
							+ e.getMessage() + ">");
					return false;
				}
				return true;
			}
		}).booleanValue() ? true : false;
	}

	public enum mftClientVersions {
		MFTCLIENT_NOT_INSTALLED(0), MFTCLIENT_PER_USER_SAME_OR_NEWER_VERSION(1), MFTCLIENT_PER_MACHINE_SAME_OR_NEWER_VERSION(
				2), MFTCLIENT_PER_USER_OLDER_VERSION(3), MFTCLIENT_PER_MACHINE_OLDER_VERSION(
				4), MFTCLIENT_NOT_SUPPORTED_BY_OLDER_SERVER(5);

		private int value;

		private mftClientVersions(int top) {
			this.value = top;
		}
	}

	final mftClientVersions[] mftClientVersionsVals = mftClientVersions
	.values();

	private int getBuildNumberFromString(String sBuildNumber) {
		int nRes = 0;
		try {
			nRes = Integer.parseInt(sBuildNumber);
		}

		catch (Exception e) {
		}

		return nRes;
	};

	private static final int STATUS_SENT_OK_DUPLICATE = 0;
	private static final int STATUS_SEND_FAILED = 1;
	private static final int STATUS_SENT_OK_NON_DUPLICATE = 2;

	// Returns -1 if the installed client is newer than the server supports,
	// 1 if an upgrade is available, otherwise 0.
	private int checkBuildNumber(int nServerBuildNumber,
			int nWindowsClientBuildNumber,
			int nMinSupportedWindowsClientBuildNumber,
			int nMaxSupportedWindowsClientBuildNumber) {
		doSysOut(String.format("calling checkBuildNumber(%d, %d, %d, %d)",
				nServerBuildNumber, nWindowsClientBuildNumber,
				nMinSupportedWindowsClientBuildNumber,
				nMaxSupportedWindowsClientBuildNumber));

		if (nMaxSupportedWindowsClientBuildNumber > 0
				&& nWindowsClientBuildNumber > nMaxSupportedWindowsClientBuildNumber) {
			doSysOut(String
					.format(
							"WindowsClientBuildNumber (%d) > MaxSupportedWindowsClientBuildNumber (%d), server not supported, transfers in webbrowser",
							nWindowsClientBuildNumber,
							nMaxSupportedWindowsClientBuildNumber));
			return -1;
		}

		boolean bUpgradeNeeded = nServerBuildNumber > nWindowsClientBuildNumber;
		if (bUpgradeNeeded) {
			if (nMinSupportedWindowsClientBuildNumber > 0) {
				if (nWindowsClientBuildNumber >= nMinSupportedWindowsClientBuildNumber)
					bUpgradeNeeded = false;
			}
		}

		if (!bUpgradeNeeded)
			return 0;

		doSysOut(String
				.format(
						"ServerBuildNumber (%d) > WindowsClientBuildNumber (%d), MinSupportedWindowsClientBuildNumber (%d), upgrade available, transfers in webbrowser",
						nServerBuildNumber, nWindowsClientBuildNumber,
						nMinSupportedWindowsClientBuildNumber));
		return 1;
	}

	public int checkMFTClient(String sServerBuildNumber,
			String sMinSupportedWindowsClientBuildNumber,
			String sMaxSupportedWindowsClientBuildNumber) {

		final int nServerBuildNumber = getBuildNumberFromString(sServerBuildNumber);
		final int nMinSupportedWindowsClientBuildNumber = getBuildNumberFromString(sMinSupportedWindowsClientBuildNumber);
		final int nMaxSupportedWindowsClientBuildNumber = getBuildNumberFromString(sMaxSupportedWindowsClientBuildNumber);

		return AccessController
		.doPrivileged(new PrivilegedAction<mftClientVersions>() {
			@Override
			public mftClientVersions run() {
				try {

					int nWindowsClientBuildNumber = -1;
					int bRet = STATUS_SENT_OK_DUPLICATE;

					nWindowsClientBuildNumber = getBuildNumberFromString(WindowsRegistryEx
							.getHKCU_KoolerWinClientVersion());
					if (nWindowsClientBuildNumber > 0) {
						bRet = checkBuildNumber(nServerBuildNumber,
								nWindowsClientBuildNumber,
								nMinSupportedWindowsClientBuildNumber,
								nMaxSupportedWindowsClientBuildNumber);
						switch (bRet) {
						case -1:
							return mftClientVersions.MFTCLIENT_NOT_SUPPORTED_BY_OLDER_SERVER;
						case STATUS_SENT_OK_DUPLICATE:
							return mftClientVersions.MFTCLIENT_PER_USER_SAME_OR_NEWER_VERSION;
						default:
							return mftClientVersions.MFTCLIENT_PER_USER_OLDER_VERSION;
						}
					} else {
						// per user is not installed - test per machine
						nWindowsClientBuildNumber = getBuildNumberFromString(WindowsRegistryEx
								.getHKLM_KoolerWinClientVersion());
						if (nWindowsClientBuildNumber <= 0)
							nWindowsClientBuildNumber = getBuildNumberFromString(WindowsRegistryEx
									.getHKLM_Wow6432NodeKoolerWinClientVersion());

						if (nWindowsClientBuildNumber > 0) {
							bRet = checkBuildNumber(nServerBuildNumber,
									nWindowsClientBuildNumber,
									nMinSupportedWindowsClientBuildNumber,
									nMaxSupportedWindowsClientBuildNumber);
							switch (bRet) {
							case -1:
								return mftClientVersions.MFTCLIENT_NOT_SUPPORTED_BY_OLDER_SERVER;
							case STATUS_SENT_OK_DUPLICATE:
								return mftClientVersions.MFTCLIENT_PER_MACHINE_SAME_OR_NEWER_VERSION;
							default:
								return mftClientVersions.MFTCLIENT_PER_MACHINE_OLDER_VERSION;
							}
						} else {
							return mftClientVersions.MFTCLIENT_NOT_INSTALLED;
						}
					}
				} catch (Exception e) {
					doSysOut("checkMFTClient Exception <" + e.getMessage()
							+ ">");
					e.printStackTrace();
					return mftClientVersions.MFTCLIENT_NOT_INSTALLED;
				}
			}
		}).ordinal();
	}

	public String getWebServiceURL() {
		if (!m_strWebRequestURL.isEmpty())
			return m_strWebRequestURL;
		else if (m_WebRequest != null) {
			try {
				String sContext = m_WebRequest.getServicePath();
				if (sContext != null) {
					if (sContext.startsWith("/"))
						sContext = sContext.substring(1);

					int endIdx = sContext.indexOf('/');
					if (endIdx == -1)
						sContext = "";
					else
						sContext = sContext.substring(0, endIdx);
				}

				m_strWebRequestURL = String.format("%s//%s:%s%s/MFTWSCS?wsdl",
						m_WebRequest.getProtocol(), m_WebRequest
						.getHostAddress(), Integer
						.toString(m_WebRequest.getHostPort()),
						(sContext != null && !sContext.isEmpty()) ? "/"
								+ sContext : "");
			} catch (Exception e) {
				m_strWebRequestURL = "";
			}
		}

		return m_strWebRequestURL;
	}

	public Boolean addFile(String sFileID, String sFileName,
			String sTargetFileName, int nTgtClientsIdx, String sSourcePath,
			String sTargetPath, String direction) {
		return addFile(sFileID, sFileName, sTargetFileName, nTgtClientsIdx,
				sSourcePath, sTargetPath, direction, true, false, "", "");
	}

	public Boolean addFile(String sFileID, String sFileName,
			String sTargetFileName, int nTgtClientsIdx, String sSourcePath,
			String sTargetPath, String direction, boolean toEmisDownload) {
		return addFile(sFileID, sFileName, sTargetFileName, nTgtClientsIdx,
				sSourcePath, sTargetPath, direction, toEmisDownload, false, "",
				"");
	}

	public Boolean addFile(String sFileID, String sFileName,
			String sTargetFileName, int nTgtClientsIdx, String sSourcePath,
			String sTargetPath, String direction, boolean toEmisDownload,
			boolean checkSubFoldersSelected) {
		return addFile(sFileID, sFileName, sTargetFileName, nTgtClientsIdx,
				sSourcePath, sTargetPath, direction, toEmisDownload,
				checkSubFoldersSelected, "", "");
	}

	public Boolean addFile(String sFileID, String sFileName,
			String sTargetFileName, int nTgtClientsIdx, String sSourcePath,
			String sTargetPath, String direction, boolean toEmisDownload,
			boolean checkSubFoldersSelected, String customField1,
			String customField2) {
		boolean bReturn;

		bReturn = true;

		if (!sFileName.isEmpty() && !sFileID.isEmpty()) {
			// direction "0" is stored as 1, anything else as 0
			m_FilesToSend.add(sFileID, sFileName, sTargetFileName,
					nTgtClientsIdx, sSourcePath, sTargetPath, direction
					.equalsIgnoreCase("0") ? 1
							: 0, toEmisDownload,
							checkSubFoldersSelected, customField1, customField2);

			doSysOut("addFile() <" + sFileName + "> TargetPath = "
					+ sTargetPath);
		} else {
			bReturn = false;
		}

		return bReturn;
	}

	public FileToSend getNextFile() {
		FileToSend toSendNextFile;

		toSendNextFile = null;

		if (m_arrIndex == -1)
			m_arrIndex = 0;

		m_arrIndex = getNextUntransferedIndex(m_arrIndex);

		if (m_arrIndex < m_FilesToSend.count() && m_arrIndex >= 0) {
			toSendNextFile = m_FilesToSend.getAt(m_arrIndex);
			doSysOut("Manager.getNextFile() retrieved @ index = "
					+ Integer.toString(m_arrIndex) + " "
					+ toSendNextFile.m_strSourceFile + ".  File Status = "
					+ Integer.toString(toSendNextFile.fileStatus));
		}

		return toSendNextFile;
	}

	public FileToSend getCurrentFile() {
		FileToSend toSendCurrentFile = null;

		if (m_arrIndex < m_FilesToSend.count() && m_arrIndex >= 0) {
			toSendCurrentFile = m_FilesToSend.getAt(m_arrIndex);
		}

		return toSendCurrentFile;
	}

	public void incrementTotalTransferredBytesAndTime(long lFileSizeInBytes,
			long lTotalSeconds) {
		m_FilesToSend.incrementTotalTransferredBytesAndTime(lFileSizeInBytes,
				lTotalSeconds);
	}

	public int getCurrentFileIndex() {
		if (m_arrIndex > m_FilesToSend.count())
			return -1;

		return m_arrIndex;
	}

	public void resetFileAtCurrentIndex() {
		if (m_arrIndex >= 0 && m_arrIndex < m_FilesToSend.count())
			m_FilesToSend.getAt(m_arrIndex).fileStatus = 0;
	}

	public Boolean moreFilesToTransfer() {
		Boolean bReturnValue = false;

		if (m_arrIndex < m_FilesToSend.count() && m_arrIndex >= 0) {
			bReturnValue = true;
		}

		return bReturnValue;
	}

	public Integer getFilesArraySize() {
		return m_FilesToSend.count();
	}

	public String getSourceFilename(int nIdx) {
		String strSourceFileName = "";
		if (nIdx < m_FilesToSend.count()) {
			strSourceFileName = m_FilesToSend.getAt(nIdx).m_strSourceFile;
		}

		return strSourceFileName;
	}

	public String getFileID(int nIdx) {
		String strReturn = "";
		if (nIdx < m_FilesToSend.count()) {
			strReturn = m_FilesToSend.getAt(nIdx).m_strFileID;
		}

		return strReturn;
	}

	private int getNextUntransferedIndex(int nPos) {
		int nIdx = -1;
		int nBytes;

		nBytes = 0;

		// make sure we haven't already walked off the end
		if (nPos < m_FilesToSend.count() && nPos >= 0) {
			for (int i = nPos; i < m_FilesToSend.count(); i++) {
				FileToSend arr = m_FilesToSend.getAt(i);
				// skip empty entries and files with status 7 or 20
				if (arr != null
						&& arr.fileStatus != 7
						&& arr.fileStatus != 20) {
					nIdx = i;
					break;
				}
			}
		}

		return nIdx;
	}

	// index of the current file; -1 until getNextFile is first called
	private int m_arrIndex = -1;

	public void setTransactionID(String sTransactionID) {
		m_FilesToSend.setTransactionID(sTransactionID);
	}

	String getTransactionID() {
		return m_FilesToSend.getTransactionID();
	}

	@Override
	public void hashUpdated(String fileName, int nProgress) {
		// only update if change in value
		if (m_nPreviousHashProgress == nProgress)
			return;

		m_nPreviousHashProgress = nProgress;
		FileToSend fileToSend = getCurrentFile();
		ClientStatus status = new ClientStatus();
		ClientStatus[] statuses = new ClientStatus[] { status };
		status.m_iCalculagingChecksumPercent = nProgress;

		if (fileToSend.m_iDirection == 1)
			status.m_strSourceFileName = fileToSend.m_strSourceFile;
		else
			status.m_strSourceFileName = fileToSend.m_strTarget;

		propagateStatus("progressStatusAvailable", statuses);
	}
}
