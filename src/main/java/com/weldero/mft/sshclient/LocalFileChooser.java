/*
 * Shows a Swing file chooser for picking local files and folders, and hands the chosen paths and
 * sizes back to the owning Manager. Callers first set up the dialog through setFile, setFolder,
 * setTitle and the text and locale setters, and then call chooseFile or chooseFolder. Those two
 * calls return at once. The dialog runs later on the event thread in choosePath, which stores the
 * result in fields and then calls Manager.fileChooserStatusAvailable, after which the getters can
 * be read. The last open and save directories are kept in small XML files in the temp directory,
 * and file system work runs inside AccessController.doPrivileged blocks.
 */
package com.weldero.mft.sshclient;

import com.weldero.mft.util.XMLHelper;

import java.awt.EventQueue;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * State is written by setters on the calling thread and by choosePath on the event thread. So
 * results are only meaningful after the fileChooserStatusAvailable callback.
 */
public class LocalFileChooser
{
	/**
	 * The single-selection results. They are filled only when a current path was set or folder
	 * mode is active, and are cleared at the start of every choosePath.
	 */
	private String m_strFullPathName	= "";
	private String m_strFileNameOnly	= "";
	private long   m_lFileSize			= 0L;
	private Manager m_AppletInstance	= null;
	/**
	 * When non-empty, choosePath builds the save-style single-selection chooser opened at this
	 * path; when empty, it builds the multi-select open chooser. Only setFile, setFolder and
	 * choosePath assign it, so a value stays in place for later dialogs.
	 */
	private String m_strCurrentFilePath	= "";

	/**
	 * Multi-select results for open mode. The two lists are index-aligned, and sizes are kept as
	 * decimal strings that getSelectedFilesSize parses back.
	 */
	private int    m_iTotalSelectedFiles= 0;
	private ArrayList<String> m_arFileList		= null;
	private ArrayList<String> m_arFileSizeList	= null;
	/**
	 * Set by chooseFile or chooseFolder before the dialog is queued. It is read later on the event
	 * thread by choosePath and by both approveSelection overrides.
	 */
	private boolean _chooseFolder = false;
	/**
	 * Lower-cased os.name. It is only tested by substring, using "mac" and "windows".
	 */
	private String _strOS = "";

	/**
	 * Set only by setLastOpenLocationPath. When non-empty it replaces the desktop as the starting
	 * folder of the open chooser.
	 */
	private String m_strOpenLastPathFolder = "";

	private String strMFTApp = "OpenText Secure MFT";

	/**
	 * Compared ignoring case against "Save". That value selects showSaveDialog and turns on the
	 * overwrite and non-empty-folder prompts.
	 */
	private String m_strTitle = "Open";

	/**
	 * Default English texts for the message boxes. Each one can be replaced by its setter below.
	 */
	private String str_i18n_MissingFiles = "The following files/folders could not be found:";
	private String str_i18n_NoFileSelected = "No files/folders selected.";
	private String str_i18n_NoFileSelected2 = "Please select at least one.";
	private String str_i18n_EmptyDirectories = "No visible files could be found in the following folders (or their sub-folders):";
	private String str_i18n_AlreadyAddedItems = "not added, already present.";

	private String str_i18n_File = "file";
	private String str_i18n_Folder = "folder";
	private String str_i18n_Files = "files";
	private String str_i18n_Folders = "folders";

	private String str_i18n_FolderNotEmpty = "The folder you selected is not empty.";
	private String str_i18n_FolderNotEmpty2 = "Files in this location that have the same name as any file you are downloading,";
	private String str_i18n_FolderNotEmpty3 = "will be replaced with the downloaded file.";
	private String str_i18n_FolderNotEmpty4 = "Do you still want to proceed?";
	private String str_i18n_OverwriteFile = "The file exists.  Do you want to overwrite the file?";

	/**
	 * UserLocale is rebuilt from these two parts. bUserLocale turns true only once a setter sees
	 * both parts non-empty; until then PrepareLocaleStrings receives null.
	 */
	private String str_i18n_UserLanguage = "en";
	private String str_i18n_UserCountry = "US";
	private Locale UserLocale = new Locale(str_i18n_UserLanguage, str_i18n_UserCountry);
	private boolean bUserLocale= false;

	public LocalFileChooser(Manager AppletInstance)
	{
		m_AppletInstance = AppletInstance;

		// The OS name is read once here, so every later platform check uses this cached value.
		_strOS = System.getProperty("os.name");
		_strOS = _strOS.toLowerCase();
	}


	/**
	 * Switches to save mode. On macOS only the part after the last backslash is kept; for example
	 * "C:\\dir\\a.txt" becomes "a.txt", and a path with no backslash stays whole because
	 * lastIndexOf returns -1. choosePath later resolves such a bare name against its starting
	 * folder.
	 */
	public void setFile(String strCurrentFilePath)
	{
		m_strTitle	= "Save";
		if (_strOS.indexOf("mac") >= 0)
		{
			int iLastBS	= new StringBuffer(strCurrentFilePath).lastIndexOf ("\\");
			m_strCurrentFilePath	= strCurrentFilePath.substring(iLastBS + 1);
		}
		else
			m_strCurrentFilePath	= strCurrentFilePath;
	}

	/**
	 * Switches to save mode. If the path names an existing regular file, it is replaced by that
	 * file's parent folder, so the chooser opens in the folder itself.
	 */
	public void setFolder(String strCurrentFilePath)
	{
		m_strCurrentFilePath = strCurrentFilePath;

		m_strTitle	= "Save";

		AccessController.doPrivileged(
		new PrivilegedAction<String>()
		{
			public String run()
			{
				File fileCurrentFilePath = new File(m_strCurrentFilePath);
				if(fileCurrentFilePath.exists() && fileCurrentFilePath.isFile())
				{
					m_strCurrentFilePath = fileCurrentFilePath.getParent();
				}
				return "";
			}
		}); // end of AccessController.doPrivileged(
	}

	/**
	 * Queues the message on the event thread, so it can be called from any thread without
	 * blocking.
	 */
	public void displayInfoAboutAlreadyAddedItems(final int nNoFolders, final int nNoFiles)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run() {
				doDisplayInfoAboutAlreadyAddedItems(nNoFolders, nNoFiles);
			}
		});
	}

	/**
	 * Builds a count message such as "2 files, 1 folder not added, already present.". The singular
	 * word is chosen only for a count of exactly 1, and the comma appears only when both counts
	 * are non-zero. When both counts are zero, no dialog is shown.
	 */
	private void doDisplayInfoAboutAlreadyAddedItems(final int nNoFolders, final int nNoFiles)
	{
		AccessController.doPrivileged(
		new PrivilegedAction<String>()
		{
			public String run()
			{
				if (nNoFolders + nNoFiles > 0)
				{
					String sCommaSpace = (nNoFiles > 0 && nNoFolders > 0) ? ", " : "";

					String sF1 = (nNoFiles == 0) ? "" : String.format("%d %s", nNoFiles, nNoFiles == 1 ? str_i18n_File : str_i18n_Files);
					String sF2 = (nNoFolders == 0) ? "" : String.format("%d %s", nNoFolders, nNoFolders == 1 ? str_i18n_Folder : str_i18n_Folders);

					String sMsg = sF1 + sCommaSpace + sF2 + " " + str_i18n_AlreadyAddedItems;
					JOptionPane.showMessageDialog(null, sMsg, strMFTApp, JOptionPane.INFORMATION_MESSAGE);
				}

				return "";
			}
		}); // end of AccessController.doPrivileged(
	}


	/**
	 * Tries Desktop, then Documents, then My Documents under user.home, and falls back to
	 * user.home itself. The first one that exists is returned as an absolute path.
	 */
	public String getDesktopPath()
	{
		String sUserHomePath = System.getProperty("user.home");

		File fDesktop = new File(sUserHomePath + File.separator + "Desktop");

		if (!fDesktop.exists())
		{
			fDesktop = new File(sUserHomePath + File.separator + "Documents");

			if (!fDesktop.exists())
			{
				fDesktop = new File(sUserHomePath + File.separator + "My Documents");
				if (!fDesktop.exists())
				{
					fDesktop = new File(sUserHomePath);
				}
			}
		}
		return fDesktop.getAbsolutePath();
	}

	/**
	 * Stores the folder of the given path in MFTTempOpen.xml and also remembers it in
	 * m_strOpenLastPathFolder for the next open dialog. Only a failure to open the file for
	 * writing yields false; errors from write or close are printed, and the result stays true.
	 */
	public boolean setLastOpenLocationPath(String strLastOpenLocationPath)
	{
		String bPrivilegedAct = (String) AccessController.doPrivileged(
		new PrivilegedAction()
		{
			public Object run()
			{
				String ret = "";
				final String sTmpDir = System.getProperty("java.io.tmpdir");
				final String sData = "MFTTempOpen.xml";
				String sDestFile = sTmpDir;
				// A separator is appended unless the temp directory already ends with either kind
				// of slash.
				if(!sTmpDir.endsWith("/") && !sTmpDir.endsWith("\\"))
				{
					sDestFile += System.getProperty("file.separator");
				}
				sDestFile += sData;

				Manager.doSysOut(false, "MFTTempOpen.xml path: " + sDestFile);

				String sDir = "";

				// The folder is derived this way: an existing file gives its parent, an existing
				// directory gives itself, and a path that does not exist gives its parent. A null
				// or empty result falls back to getDesktopPath.
				File file = new File(strLastOpenLocationPath);

				sDir = file.getPath();

				if(file.exists())
				{
					if(file.isFile())
					{
						sDir = file.getParent();
					}
				}
				else
				{
					sDir = file.getParent();
					if(sDir != null && !sDir.isEmpty())
					{
						File fl = new File(sDir);
						if(fl.exists())
							sDir = fl.getPath();
					}
				}

				File fl = null;

				if(sDir == null || sDir.isEmpty())
				{
					sDir = getDesktopPath();
				}

				String sXml = "<MFTini><open><p>$LASTOPENLOCATIONPATH$</p></open></MFTini>";
				String sSearch = "$LASTOPENLOCATIONPATH$";

				// Example: an existing file "/home/u/docs/a.txt" produces
				// "<MFTini><open><p>/home/u/docs</p></open></MFTini>".
				sXml = sXml.replace(sSearch, sDir);

				// The in-memory folder is updated before the write, so the next open dialog starts
				// there even if the file cannot be written.
				m_strOpenLastPathFolder = sDir;

				BufferedWriter bw = null;
				fl = new File(sDestFile);

				try
				{
					bw = new BufferedWriter(new FileWriter(fl));
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return "false";
				}

				try
				{
					bw.write(sXml);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				try
				{
					bw.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				Manager.doSysOut(false, "setLastOpenLocationPath: " + sXml);
				ret = "true";

				return ret;
			}
		});

		if(bPrivilegedAct.equalsIgnoreCase("true"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Slashes are first turned into the platform separator. A value that then contains a separator
	 * is returned unchanged. A bare name is joined to the folder stored in the "open" element of
	 * MFTTempOpen.xml, and the result is returned only if that path exists; otherwise the method
	 * returns "".
	 */
	public String getLastOpenLocationPath(String strLocation)
	{
		String strDestFile = "";
		if (!strLocation.isEmpty())
		{
			strDestFile = strLocation.replace('/', File.separatorChar);
		}
		else
		{
			strDestFile = "";
		}

		final String strDestFileOpt = strDestFile;

		if ((strDestFile.indexOf(File.separatorChar) == -1))
		{
			String bPrivilegedAct = AccessController.doPrivileged(
			new PrivilegedAction<String>()
			{
				public String run()
				{
					String ret = "";
					final String sTmpDir = System.getProperty("java.io.tmpdir");
					final String sData = "MFTTempOpen.xml";
					String sDestFile = sTmpDir;

					if(!sDestFile.endsWith(File.separator))
						sDestFile += File.separator;
					sDestFile += sData;

					Manager.doSysOut(false, "MFTTempOpen.xml path: " + sDestFile);

					// With no stored XML the bare name itself is checked, which File resolves
					// against the working directory. For example, "report.txt" with a stored
					// "/home/u/docs" yields "/home/u/docs/report.txt" when that file exists. An
					// empty name yields the stored folder with a trailing separator.
					ret = strDestFileOpt;
					String sXml = XMLHelper.GetXMLTemplate(sDestFile);
					if (!sXml.isEmpty())
					{
						String sDir = XMLHelper.GetXMLElementValue(sXml, "open");
						sDir = sDir.replace("<p>", "").replace("</p>","");
						if(!sDir.endsWith(File.separator))
						{
							sDir += File.separator;
						}
						ret = sDir + strDestFileOpt;
					}

					File strLocationPath = new File(ret);

					if(!strLocationPath.exists())
					{
						ret = "";
					}
					Manager.doSysOut(false, "getLastOpenLocationPath: " + ret);
					return ret;
				}
			}); // AccessController.doPrivileged(

			if(!bPrivilegedAct.isEmpty())
			{
				return bPrivilegedAct;
			}
		}
		else
		{
			// already a path, use it as it is
			return strDestFile;
		}

		return "";
	}


	/**
	 * Works like getLastOpenLocationPath but reads the "ini" element of MFTTemp.xml. It does not
	 * check that the result exists, so a stored folder joined with a name is returned even if no
	 * such file is there. An empty name with no stored XML yields "".
	 */
	public String getLastSaveLocationPath(String strLocation)
	{
		String strDestFile = "";
		if (!strLocation.isEmpty())
		{
			strDestFile =strLocation.replace('/', File.separatorChar);
		}
		else
		{
			strDestFile = "";
		}

		final String strDestFileOpt = strDestFile;

		if ((strDestFile.indexOf(File.separatorChar) == -1))
		{
			String bPrivilegedAct = AccessController.doPrivileged(
			new PrivilegedAction<String>()
			{
				public String run()
				{
					String ret = "";
					final String sTmpDir = System.getProperty("java.io.tmpdir");
					final String sData = "MFTTemp.xml";
					String sDestFile = sTmpDir;
					if(!sDestFile.endsWith(File.separator))
					{
						sDestFile += File.separator;
					}
					sDestFile += sData;

					Manager.doSysOut(false, "MFTTemp.xml path: " + sDestFile);


					ret = strDestFileOpt;
					String sXml = XMLHelper.GetXMLTemplate(sDestFile);
					if (!sXml.isEmpty())
					{
						String sDir = XMLHelper.GetXMLElementValue(sXml, "ini");
						sDir = sDir.replace("<p>", "").replace("</p>","");
						if(!sDir.endsWith(File.separator))
						{
							sDir += File.separator;
						}

						ret = sDir + strDestFileOpt;
					}

					Manager.doSysOut(false, "getLastSaveLocationPath: " + ret);

					return ret;
				}
			}); // AccessController.doPrivileged(

			if(!bPrivilegedAct.isEmpty())
			{
				return bPrivilegedAct;
			}
		}
		else
		{
			// already a path, use it as it is
			return strDestFile;
		}
		return "";
	}

	/**
	 * Works like setLastOpenLocationPath but writes the "ini" element of MFTTemp.xml. It does not
	 * touch m_strOpenLastPathFolder, so it has no effect on where the open dialog starts.
	 */
	public boolean setLastSaveLocationPath(String str_LastSaveLocationPath)
	{
		final String strLastSaveLocationPath = str_LastSaveLocationPath;
		String bPrivilegedAct = (String) AccessController.doPrivileged(
		new PrivilegedAction()
		{
			public Object run()
			{
				String ret = "";
				final String sTmpDir = System.getProperty("java.io.tmpdir");
				final String sData = "MFTTemp.xml";
				String sDestFile = sTmpDir;

				if(!sDestFile.endsWith("/") && !sDestFile.endsWith("\\"))
				{
					sDestFile += System.getProperty("file.separator");
				}
				sDestFile += sData;

				Manager.doSysOut(false, "MFTTemp.xml path: " + sDestFile);

				String sDir = "";

				File file = new File(strLastSaveLocationPath);

				sDir = file.getPath();
				if(file.exists())
				{
					if(file.isFile())
					{
						sDir = file.getParent();
					}
				}
				else
				{
					sDir = file.getParent();
					if(sDir != null && !sDir.isEmpty())
					{
						File fl = new File(sDir);
						if(fl.exists())
							sDir = fl.getPath();
					}
				}

				File fl = null;

				if(sDir == null || sDir.isEmpty())
				{
					sDir = getDesktopPath();
				}

				// The folder is placed into the template as text, exactly as derived above.
				String sXml = "<MFTini><ini><p>$LASTSAVELOCATIONPATH$</p></ini></MFTini>";
				String sSearch = "$LASTSAVELOCATIONPATH$";

				sXml = sXml.replace(sSearch, sDir);

				BufferedWriter bw = null;
				fl = new File(sDestFile);

				try
				{
					bw = new BufferedWriter(new FileWriter(fl));
				}
				catch (IOException e)
				{
					e.printStackTrace();
					return "false";
				}

				try
				{
					bw.write(sXml);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				try
				{
					bw.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				Manager.doSysOut(false, "setLastSaveLocationPath: " + sXml);
				ret = "true";

				return ret;
			}
		});
		if(bPrivilegedAct.equalsIgnoreCase("true"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	public void setTitle(String strTitle)
	{
		m_strTitle = strTitle;
	}

	/**
	 * Sums the lengths of all regular files below the folder by recursing into subfolders. A
	 * folder that cannot be listed, or a regular file passed in, counts as 0 because listFiles
	 * returns null.
	 */
	private long getFileSizeFromFolder(File fFolder)
	{
		long length = 0;
		File[] files = fFolder.listFiles();
		if (files == null) return length;

		for(int i=0; i < files.length; i++)
		{
			if(files[i].isDirectory())
				length += getFileSizeFromFolder(files[i]);
			else
				length += files[i].length();
		}
		return length;
	}

	/**
	 * Returns the recursive byte total of the folder. The total crosses the privileged block as a
	 * string, and -1 signals that an exception occurred.
	 */
	public long getFolderSize(String strFolderName)
	{
		final String strDir = strFolderName;
		String bPrivilegedAct = (String) AccessController.doPrivileged(
		new PrivilegedAction()
		{
			public Object run()
			{
				String ret = "-1";
				long len = 0;

				try {
					File f=new File(strDir);
					len = getFileSizeFromFolder(f);
					ret = Long.toString(len);
				}
				catch (Exception e)
				{
					Trace.printException(e);

					if(Trace.shouldTrace(1))
					{
						e.printStackTrace(Trace.out());
					}
					Trace.printf(1, "\nLocalFileChooser: (isFolder): Error: opening file: %s", e.getMessage());
					if(Trace.shouldTrace(1))
					{
						e.printStackTrace(Trace.out());
					}
				}
				return ret;
			}
		});

		if(bPrivilegedAct.equalsIgnoreCase("-1"))
			return -1;

		return Long.valueOf(bPrivilegedAct);
	}

	/**
	 * On systems other than macOS this just returns an absolute copy of the file. On macOS, a name
	 * without an extension that does not exist is matched against the regular files in its parent
	 * folder, comparing the part of each name before its first dot.
	 */
	private File getMatchingFile(File file)
	{
		if(_strOS.indexOf("mac") < 0)
			return new File(file.getAbsolutePath());
		//mac osx
		int iLastDot = file.getName().lastIndexOf(".");
		// A name counts as having an extension when its last dot is neither the first nor the last
		// character; "a.txt" returns here, while ".profile" and "a." do not.
		if(iLastDot > 0 && iLastDot < file.getName().length() - 1)
			return new File(file.getAbsolutePath());

		if(file.exists())
		{
			return new File(file.getAbsolutePath());
		}

		//get all file names from the directory and try to match
		//need the full folder path to get its content
		File folder=new File(file.getParent());

		File matchingFile;
		File[] files = folder.listFiles();
		// Example: "report" does not exist, but its folder holds "report.pdf", so "report.pdf" is
		// returned. When several files share that stem, the first one in listing order wins.
		for(int i=0; i < files.length; i++){
			if(files[i].isFile()) {
				if(files[i].getName().split("\\.")[0].compareTo(file.getName()) == 0) {
					matchingFile = new File(files[i].getAbsolutePath());
					return matchingFile;
				}
			}
		}

		//did not find file, return current instance
		return new File(file.getAbsolutePath());
	}

	/**
	 * Relative names are resolved against user.home. On Windows a name counts as absolute when it
	 * starts with a double backslash or has ":\\" at index 1, as in "C:\\x"; elsewhere it must
	 * start with the separator. For example, "Downloads" is checked as "<home>/Downloads".
	 * Exceptions are logged, and the method then returns false.
	 */
	public boolean isFolder(String strTempName)
	{
		final String strTempNameVal = strTempName;
		Boolean bPrivilegedAct = (Boolean) AccessController.doPrivileged(new PrivilegedAction<Boolean>()
		{
			public Boolean run()
			{
				try
				{
					String sPathOnly = strTempNameVal;

					boolean bIsWindows = _strOS.contains("windows") ? true : false;
					boolean bGotAbsoluthPath = false;
					String sUserHomePath = System.getProperty("user.home");

					if (bIsWindows)
					{
						if (strTempNameVal.startsWith("\\\\")  || strTempNameVal.indexOf(":\\") == 1) bGotAbsoluthPath = true;
					}
					else
					{
						if (strTempNameVal.startsWith(File.separator)) bGotAbsoluthPath = true;
					}

					if (!bGotAbsoluthPath) sPathOnly = sUserHomePath + File.separator + strTempNameVal;

					File f = new File(sPathOnly);
					return new Boolean(f.isDirectory());
				}
				catch (Exception e)
				{
					Trace.printException(e);

					if(Trace.shouldTrace(1))
					{
						e.printStackTrace(Trace.out());
					}
					Trace.printf(1, "\nLocalFileChooser: (isFolder): Error: opening file: %s", e.getMessage());
					if(Trace.shouldTrace(1))
					{
						e.printStackTrace(Trace.out());
					}
				}
				return false;
			}
		});
		return bPrivilegedAct.booleanValue();
	}

	/**
	 * Returns true when a directory tree holds no regular file anywhere, and a folder that cannot
	 * be listed counts as empty. A non-directory returns false. Hidden files still count as files,
	 * because isHidden is not tested.
	 */
	private boolean dirHasNoVisibleFiles(File file)
	{
		if (file.isDirectory())
		{
			File[] content = file.listFiles();
			if (content == null) return true;

			for (int i = 0; i < content.length; i++)
			{
				if (content[i].isFile())
				{
					return false;
				}
				else if (content[i].isDirectory())
				{
					if (!dirHasNoVisibleFiles(content[i])) return false;
				}
			}
			return true;
		}
		return false;
	}


	/**
	 * Returns true before the dialog has even opened. The flag must be set before queuing, because
	 * choosePath reads it on the event thread.
	 */
	public boolean chooseFile()
	{
		_chooseFolder = false;

		EventQueue.invokeLater(new Runnable()
		{
			public void run() {
				choosePath();
			}
		});
		return true;
	}

	/**
	 * Same as chooseFile, but in folder mode: the dialog allows one directory and skips the
	 * missing-file and empty-folder checks.
	 */
	public boolean chooseFolder()
	{
		_chooseFolder = true;
		EventQueue.invokeLater(new Runnable()
		{
			public void run() {
				choosePath();
			}
		});
		return true;
	}


	/**
	 * Earlier results are cleared first, so a stale path or list cannot be read if this dialog is
	 * cancelled.
	 */
	private boolean choosePath()
	{
		m_strFullPathName			= "";
		m_strFileNameOnly			= "";
		m_lFileSize					= 0L;

		m_arFileList				= new ArrayList<String>();
		m_arFileSizeList			= new ArrayList<String>();

		Boolean bActionPerformed = (Boolean) AccessController.doPrivileged(
		new PrivilegedAction()
		{
			public Object run()
			{
				boolean ret = false;
				JFileChooser oFileChooser2 = null;

				final String sUserHomePath = System.getProperty("user.home");

				Manager.doSysOut(false, "LocalFileChooser: HomeDir: " + sUserHomePath);

				Locale l = null;
				if (bUserLocale) l = UserLocale;
				// The locale texts are pushed into UIManager before the JFileChooser is created,
				// because the chooser picks up its labels from the UI defaults at construction.
				PrepareLocaleStrings(l);

				String sTempDir = getDesktopPath();

				if(!m_strOpenLastPathFolder.isEmpty())
				{
					File fl = new File(m_strOpenLastPathFolder);

					sTempDir = fl.getAbsolutePath();
				}

				Manager.doSysOut(false, "LocalFileChooser: UserDir: " + sTempDir);
				Manager.doSysOut(false, "LocalFileChooser: CurrentFilePath: " + m_strCurrentFilePath);

				if (m_strCurrentFilePath.isEmpty())
				{
					oFileChooser2 = new JFileChooser(sTempDir)
					{

						// In file mode, approval is refused and the dialog stays open when nothing
						// is selected, when any selected item does not exist, or when a selected
						// folder holds no files. Missing items are reported before empty folders.
						// Folder mode passes straight through.
						public void approveSelection()
						{
							File[] selFiles = getSelectedFiles();
							if (!_chooseFolder)
							{
								if (selFiles.length > 0)
								{
									String sMissing = "";
									String sEmptyDirs = "";

									for(int i=0; i < selFiles.length; i++)
									{
										// Each selection is mapped through getMatchingFile first,
										// so on macOS a name typed without its extension is
										// checked against the real file.
										File f = getMatchingFile(selFiles[i]);

										String sPath = f.getAbsolutePath();

										Manager.doSysOut(false, "LocalFileChooser: sPath: " + sPath);

										String sName = f.getName();

										if (!f.exists())
										{
											sMissing += "\n    " + sName;
										}
										else if (f.isDirectory() && dirHasNoVisibleFiles(f))
										{
											sEmptyDirs += "\n    " + sName;
										}
									}

									if (!sMissing.isEmpty())
									{
										JOptionPane.showMessageDialog(null, str_i18n_MissingFiles + "\n" + sMissing, strMFTApp, JOptionPane.INFORMATION_MESSAGE);
										return;
									}
									if (!sEmptyDirs.isEmpty())
									{
										JOptionPane.showMessageDialog(null, str_i18n_EmptyDirectories + "\n" + sEmptyDirs, strMFTApp, JOptionPane.INFORMATION_MESSAGE);
										return;
									}
								}
								else
								{
									JOptionPane.showMessageDialog(null, str_i18n_NoFileSelected + "\n" + str_i18n_NoFileSelected2, strMFTApp, JOptionPane.INFORMATION_MESSAGE);
									return;
								}
							}

							super.approveSelection();
						}
					};

					// Folder mode allows a single directory. File mode allows several files and
					// folders at once, and the result is later read with getSelectedFiles.
					if(_chooseFolder)
					{
						oFileChooser2.setMultiSelectionEnabled(false);
						oFileChooser2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					}
					else
					{
						oFileChooser2.setMultiSelectionEnabled(true);
						oFileChooser2.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					}
				}
				else
				{
 					Manager.doSysOut(false, "LocalFileChooser: using CurrentFilePath : " + m_strCurrentFilePath);

					boolean bIsWindows = _strOS.contains("windows") ? true : false;
					boolean bGotAbsoluthPath = false;

					// On Windows, forward-slash forms such as "//host" and "C:/x" also count as
					// absolute. A relative value is joined to the starting folder and written back
					// to the field; for example, "a.txt" with "/Users/u/Desktop" becomes
					// "/Users/u/Desktop/a.txt".
					if (bIsWindows)
					{
						if (m_strCurrentFilePath.startsWith("\\\\") || m_strCurrentFilePath.indexOf(":\\") == 1) bGotAbsoluthPath = true;
						else if (m_strCurrentFilePath.startsWith("//") || m_strCurrentFilePath.indexOf(":/") == 1) bGotAbsoluthPath = true;
					}
					else
					{
						if (m_strCurrentFilePath.startsWith(File.separator)) bGotAbsoluthPath = true;
					}

					if (!bGotAbsoluthPath) m_strCurrentFilePath = sTempDir + File.separator + m_strCurrentFilePath;

					Manager.doSysOut(false, "LocalFileChooser: using current full file path: " + m_strCurrentFilePath);

					File currFile = new File(m_strCurrentFilePath);

					Manager.doSysOut(false, "LocalFileChooser: getAbsolutePath: " + currFile.getAbsolutePath());
					Manager.doSysOut(false, "LocalFileChooser: currentFile: " + currFile);
					Manager.doSysOut(false, "LocalFileChooser: JFileChooser using (" + m_strCurrentFilePath + ")");

					oFileChooser2 = new JFileChooser(currFile)
					{

						// In save mode, picking an existing target asks for confirmation. An
						// existing empty folder is accepted silently, a folder with any entry gets
						// the four-part warning, and an existing file gets the overwrite question.
						public void approveSelection()
						{
							File selFile = getSelectedFile();
							if (selFile.exists() && m_strTitle.equalsIgnoreCase("Save"))
							{
								String sMsg = "";
								if (selFile.isDirectory())
								{
									String files[] = selFile.list();
									boolean bNotEmpty = false;
									int iFiles = files.length;

									for(int i = 0; i < iFiles; i++)
									{
										// Any entry other than "." or ".." marks the folder as
										// non-empty, hidden entries included.
										if (!files[i].equals(".") && !files[i].equals(".."))
										{
											bNotEmpty = true;
											break;
										}
									}

									if (!bNotEmpty)
									{
										sMsg = "";
									}
									else
									{
										sMsg = str_i18n_FolderNotEmpty + "\n\n" + str_i18n_FolderNotEmpty2 + "\n" + str_i18n_FolderNotEmpty3 + "\n\n" + str_i18n_FolderNotEmpty4 + "\n";
									}
								}
								else
								{
									sMsg = str_i18n_OverwriteFile;
								}

								if (sMsg.isEmpty()) super.approveSelection();
								else
								{
									int iDialogResult = JOptionPane.showConfirmDialog (this, sMsg, strMFTApp, JOptionPane.YES_NO_CANCEL_OPTION);
									// No, or closing the prompt, keeps the chooser open for
									// another pick. Cancel closes the whole chooser as cancelled,
									// and Yes approves.
									switch(iDialogResult)
									{
									case(JOptionPane.CLOSED_OPTION):
									case(JOptionPane.NO_OPTION):
										return;
									case(JOptionPane.CANCEL_OPTION):
										cancelSelection();
										return;
									case(JOptionPane.YES_OPTION):
									default:
										super.approveSelection();
									}
								}
							}
							else
							{
								super.approveSelection();
							}
						}
					};
					// The chooser opens with the current path preselected. Multi-selection is not
					// enabled on this branch, so only getSelectedFile is used afterwards.
					oFileChooser2.setSelectedFile(currFile);
					if(_chooseFolder)
					{
						oFileChooser2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					}
				}

				int iResult = 0;
				if(m_strTitle.equalsIgnoreCase("Save"))
				{
					iResult = oFileChooser2.showSaveDialog(m_AppletInstance);
				}
				else
				{
					iResult = oFileChooser2.showOpenDialog(m_AppletInstance);
				}

				if (iResult == JFileChooser.APPROVE_OPTION)
				{
					// Only open mode choosing files fills the lists. Every other approved case
					// fills the single path, name and size fields.
					if (m_strCurrentFilePath.isEmpty() && !_chooseFolder)
					{
						File oFiles[] = oFileChooser2.getSelectedFiles();
						m_iTotalSelectedFiles = oFiles.length;
						m_arFileSizeList.clear();
						m_arFileList.clear();
						for (int i = 0; i < m_iTotalSelectedFiles; i++)
						{
							m_arFileList.add(getMatchingFile(oFiles[i]).getAbsolutePath());
							// For a directory, File.length gives no folder total; getFolderSize
							// computes that.
							m_arFileSizeList.add(Long.toString(getMatchingFile(oFiles[i]).length()));
						}

						Manager.doSysOut(false, "LocalFileChooser: returned " + m_iTotalSelectedFiles + " selected files");
					}
					else
					{
						File oFile = oFileChooser2.getSelectedFile();

						m_strFullPathName	= oFile.getAbsolutePath();
						m_strFileNameOnly	= oFile.getName();
						m_lFileSize			= oFile.length();

						Manager.doSysOut(false, "LocalFileChooser: returned FullPathName: " + m_strFullPathName);
					}

					// Manager is notified after an approve and after a cancel alike, so it must
					// tell the two apart through the getters.
					m_AppletInstance.fileChooserStatusAvailable();

					ret = true;
				}
				else
				{
					// On cancel the count becomes 0 and the lists are emptied, while the single
					// fields still hold the empty values set at the top.
					Manager.doSysOut(false, "LocalFileChooser: User selected Cancel.");

					//set flag to false for no files returned
					m_iTotalSelectedFiles = 0;
					m_arFileSizeList.clear();
					m_arFileList.clear();

					m_AppletInstance.fileChooserStatusAvailable();
				}

				return ret;
			}
		});

		// The Runnables in chooseFile and chooseFolder drop this value; callers learn the outcome
		// only from the getters.
		return bActionPerformed.booleanValue();
	}

	public String getFullPathName()
	{
		return m_strFullPathName;
	}

	public String getFileNameOnly()
	{
		return m_strFileNameOnly;
	}

	public long getFileSize()
	{
		return m_lFileSize;
	}

	public int getTotalSelectedFiles()
	{
		return m_iTotalSelectedFiles;
	}

	/**
	 * Valid only after a dialog has run, with an index from 0 to getTotalSelectedFiles() - 1.
	 */
	public String getSelectedFilesFullPathName(int iIndex)
	{
		return m_arFileList.get(iIndex);
	}

	/**
	 * Parses the decimal string stored when the selection was made.
	 */
	public long getSelectedFilesSize(int iIndex)
	{
		return Long.parseLong(m_arFileSizeList.get(iIndex));
	}

	/**
	 * Writes the UIManager file chooser labels for the given locale to the Manager log output, one
	 * key per line.
	 */
	public void printLocaleInformation(Locale l)
	{
		//Print Standard Button Labels
		Manager.doSysOut(false, "FileChooser.cancelButtonText  \t\t\t\t" + UIManager.getString("FileChooser.cancelButtonText",l));
		Manager.doSysOut(false, "FileChooser.cancelButtonToolTipText  \t\t\t" + UIManager.getString("FileChooser.cancelButtonToolTipText",l));
		Manager.doSysOut(false, "FileChooser.openButtonText   \t\t\t        " + UIManager.getString("FileChooser.openButtonText",l));
		Manager.doSysOut(false, "FileChooser.openButtonToolTipText  \t        " + UIManager.getString("FileChooser.openButtonToolTipText",l));
		Manager.doSysOut(false, "FileChooser.openDialogTitleText   \t\t    " + UIManager.getString("FileChooser.openDialogTitleText",l));
		Manager.doSysOut(false, "FileChooser.lookInLabelText  \t\t\t\t\t" + UIManager.getString("FileChooser.lookInLabelText",l));
		Manager.doSysOut(false, "FileChooser.saveButtonText   \t\t\t\t    " + UIManager.getString("FileChooser.saveButtonText",l));
		Manager.doSysOut(false, "FileChooser.saveButtonToolTipText   \t\t    " + UIManager.getString("FileChooser.saveButtonToolTipText",l));
		Manager.doSysOut(false, "FileChooser.saveDialogTitleText   \t\t\t" + UIManager.getString("FileChooser.saveDialogTitleText",l));
		Manager.doSysOut(false, "FileChooser.saveInLabelText   \t\t\t\t" + UIManager.getString("FileChooser.saveInLabelText",l));
		Manager.doSysOut(false, "FileChooser.helpButtonText  \t\t\t\t\t" + UIManager.getString("FileChooser.helpButtonText",l));
		Manager.doSysOut(false, "FileChooser.helpButtonToolTipText  \t\t\t" + UIManager.getString("FileChooser.helpButtonToolTipText",l));
		Manager.doSysOut(false, "FileChooser.fileNameLabelText  \t\t\t\t" + UIManager.getString("FileChooser.fileNameLabelText",l));
		Manager.doSysOut(false, "FileChooser.enterFilenameLabelText  \t\t\t" + UIManager.getString("FileChooser.enterFilenameLabelText",l));

		Manager.doSysOut(false, "FileChooser.upFolderAccessibleName  \t \t    " + UIManager.getString("FileChooser.upFolderAccessibleName",l));
		Manager.doSysOut(false, "FileChooser.upFolderToolTipText   \t\t\t" + UIManager.getString("FileChooser.upFolderToolTipText",l));
		Manager.doSysOut(false, "FileChooser.acceptAllFileFilterText  \t\t\t" + UIManager.getString("FileChooser.acceptAllFileFilterText",l));
		Manager.doSysOut(false, "FileChooser.deleteFileButtonText  \t\t\t" + UIManager.getString("FileChooser.deleteFileButtonText",l));
		Manager.doSysOut(false, "FileChooser.deleteFileButtonToolTipText  \t\t" + UIManager.getString("FileChooser.deleteFileButtonToolTipText",l));
		Manager.doSysOut(false, "FileChooser.detailsViewButtonAccessibleName  \t" + UIManager.getString("FileChooser.detailsViewButtonAccessibleName",l));
		Manager.doSysOut(false, "FileChooser.detailsViewButtonToolTipText   \t" + UIManager.getString("FileChooser.detailsViewButtonToolTipText",l));
		Manager.doSysOut(false, "FileChooser.directoryDescriptionText   \t\t" + UIManager.getString("FileChooser.directoryDescriptionText",l));
		Manager.doSysOut(false, "FileChooser.directoryOpenButtonText  \t\t\t" + UIManager.getString("FileChooser.directoryOpenButtonText",l));
		Manager.doSysOut(false, "FileChooser.directoryOpenButtonToolTipText  \t" + UIManager.getString("FileChooser.directoryOpenButtonToolTipText",l));
		Manager.doSysOut(false, "FileChooser.fileDescriptionText   \t\t\t" + UIManager.getString("FileChooser.fileDescriptionText",l));
		Manager.doSysOut(false, "FileChooser.filesLabelText  \t\t\t\t\t" + UIManager.getString("FileChooser.filesLabelText",l));
		Manager.doSysOut(false, "FileChooser.filesOfTypeLabelText \t\t\t\t" + UIManager.getString("FileChooser.filesOfTypeLabelText",l));
		Manager.doSysOut(false, "FileChooser.filterLabelText  \t\t\t\t\t" + UIManager.getString("FileChooser.filterLabelText",l));
		Manager.doSysOut(false, "FileChooser.foldersLabelText \t\t\t\t\t" + UIManager.getString("FileChooser.foldersLabelText",l));
		Manager.doSysOut(false, "FileChooser.homeFolderAccessibleName  \t\t" + UIManager.getString("FileChooser.homeFolderAccessibleName",l));
		Manager.doSysOut(false, "FileChooser.homeFolderToolTipText  \t\t\t" + UIManager.getString("FileChooser.homeFolderToolTipText",l));
		Manager.doSysOut(false, "FileChooser.listViewButtonAccessibleName  \t" + UIManager.getString("FileChooser.listViewButtonAccessibleName",l));
		Manager.doSysOut(false, "FileChooser.listViewButtonToolTipText  \t\t" + UIManager.getString("FileChooser.listViewButtonToolTipText",l));
		Manager.doSysOut(false, "FileChooser.newFolderAccessibleName   \t\t" + UIManager.getString("FileChooser.newFolderAccessibleName",l));
		Manager.doSysOut(false, "FileChooser.newFolderActionLabelText   \t\t" + UIManager.getString("FileChooser.newFolderActionLabelText",l));
		Manager.doSysOut(false, "FileChooser.newFolderButtonText   \t\t\t" + UIManager.getString("FileChooser.newFolderButtonText",l));
		Manager.doSysOut(false, "FileChooser.newFolderButtonToolTipText  \t" + UIManager.getString("FileChooser.newFolderButtonToolTipText",l));
		Manager.doSysOut(false, "FileChooser.newFolderDialogText   \t\t" + UIManager.getString("FileChooser.newFolderDialogText",l));
		Manager.doSysOut(false, "FileChooser.newFolderErrorSeparator  \t \t" + UIManager.getString("FileChooser.newFolderErrorSeparator",l));
		Manager.doSysOut(false, "FileChooser.newFolderErrorText   \t\t\t" + UIManager.getString("FileChooser.newFolderErrorText",l));
		Manager.doSysOut(false, "FileChooser.newFolderToolTipText   \t\t" + UIManager.getString("FileChooser.newFolderToolTipText",l));
		Manager.doSysOut(false, "FileChooser.other.newFolder   \t\t\t\t" + UIManager.getString("FileChooser.other.newFolder",l));
		Manager.doSysOut(false, "FileChooser.other.newFolder.subsequent   \t" + UIManager.getString("FileChooser.other.newFolder.subsequent",l));
		Manager.doSysOut(false, "FileChooser.win32.newFolder \t\t\t\t" + UIManager.getString("FileChooser.win32.newFolder",l));
		Manager.doSysOut(false, "FileChooser.win32.newFolder.subsequent  \t" + UIManager.getString("FileChooser.win32.newFolder.subsequent",l));
		Manager.doSysOut(false, "FileChooser.pathLabelText   \t\t\t\t" + UIManager.getString("FileChooser.pathLabelText",l));
		Manager.doSysOut(false, "FileChooser.renameFileButtonText   \t\t" + UIManager.getString("FileChooser.renameFileButtonText",l));
		Manager.doSysOut(false, "FileChooser.renameFileButtonToolTipText   \t" + UIManager.getString("FileChooser.renameFileButtonToolTipText",l));
		Manager.doSysOut(false, "FileChooser.renameFileDialogText   \t\t" + UIManager.getString("FileChooser.renameFileDialogText",l));
		Manager.doSysOut(false, "FileChooser.renameFileErrorText   \t\t\t" + UIManager.getString("FileChooser.renameFileErrorText",l));
		Manager.doSysOut(false, "FileChooser.renameFileErrorTitle  \t\t\t" + UIManager.getString("FileChooser.renameFileErrorTitle",l));
		Manager.doSysOut(false, "FileChooser.updateButtonText   \t\t\t" + UIManager.getString("FileChooser.updateButtonText",l));
		Manager.doSysOut(false, "FileChooser.updateButtonToolTipText   \t\t" + UIManager.getString("FileChooser.updateButtonToolTipText",l));
	}

	/**
	 * A null locale means en_US. Only hr_HR and ru_RU load the JFileChooser resource bundle from
	 * this package, and every key set below must exist in it, since ResourceBundle.getString
	 * throws MissingResourceException otherwise. Every other locale copies UIManager's own
	 * locale-specific strings into the defaults.
	 */
	private void PrepareLocaleStrings(Locale l)
	{
		boolean bLocale = false;
		ResourceBundle rb = null;

		if ( l == null )
		{
			l = new Locale("en", "US");
			Manager.doSysOut(false, "LocalFileChooser: setting labels for default locale");
		}
		else if  (((l.getLanguage().equalsIgnoreCase("hr")) && (l.getCountry().equalsIgnoreCase("HR"))) ||
				((l.getLanguage().equalsIgnoreCase("ru")) && (l.getCountry().equalsIgnoreCase("RU"))))
		{
			rb = ResourceBundle.getBundle("com/weldero/mft/sshclient/JFileChooser", l);
			bLocale = true;
		}

		Manager.doSysOut(false, "LocalFileChooser: setting labels for < " + l.getLanguage() + " > < " + l.getCountry() + " > ");

		if ((bLocale))
		{
			// UIManager.put changes the defaults for the whole JVM, so these labels also apply to
			// any chooser created later elsewhere.
			UIManager.put("FileChooser.fileNameLabelText", 						rb.getString("FileChooser.fileNameLabelText"));
			UIManager.put("FileChooser.openButtonText", 						rb.getString("FileChooser.openButtonText"));
			UIManager.put("FileChooser.openButtonToolTipText", 					rb.getString("FileChooser.openButtonToolTipText"));
			UIManager.put("FileChooser.openDialogTitleText",	 				rb.getString("FileChooser.openDialogTitleText"));
			UIManager.put("FileChooser.lookInLabelText",						rb.getString("FileChooser.lookInLabelText"));
			UIManager.put("FileChooser.filesOfTypeLabelText",					rb.getString("FileChooser.filesOfTypeLabelText"));

			UIManager.put("FileChooser.acceptAllFileFilterText",				rb.getString("FileChooser.acceptAllFileFilterText"));
			UIManager.put("FileChooser.saveButtonText", 						rb.getString("FileChooser.saveButtonText"));
			UIManager.put("FileChooser.saveButtonToolTipText", 					rb.getString("FileChooser.saveButtonToolTipText"));
			UIManager.put("FileChooser.saveDialogTitleText",					rb.getString("FileChooser.saveDialogTitleText"));
			UIManager.put("FileChooser.saveInLabelText",						rb.getString("FileChooser.saveInLabelText"));
			UIManager.put("FileChooser.cancelButtonText",						rb.getString("FileChooser.cancelButtonText"));
			UIManager.put("FileChooser.cancelButtonToolTipText",				rb.getString("FileChooser.cancelButtonToolTipText"));
			UIManager.put("FileChooser.upFolderToolTipText",					rb.getString("FileChooser.upFolderToolTipText"));
			UIManager.put("FileChooser.newFolderToolTipText",					rb.getString("FileChooser.newFolderToolTipText"));
			UIManager.put("FileChooser.newFolderButtonToolTipText",				rb.getString("FileChooser.newFolderButtonToolTipText"));
			UIManager.put("FileChooser.win32.newFolder",						rb.getString("FileChooser.win32.newFolder"));
			UIManager.put("FileChooser.other.newFolder",						rb.getString("FileChooser.other.newFolder"));
			UIManager.put("FileChooser.newFolderAccessibleName",				rb.getString("FileChooser.newFolderAccessibleName"));
			UIManager.put("FileChooser.newFolderActionLabelText",				rb.getString("FileChooser.newFolderActionLabelText"));
			UIManager.put("FileChooser.listViewButtonToolTipText",				rb.getString("FileChooser.listViewButtonToolTipText"));
			UIManager.put("FileChooser.detailsViewButtonToolTipText",			rb.getString("FileChooser.detailsViewButtonToolTipText"));
		}
		else
		{
			UIManager.put("FileChooser.fileNameLabelText", 						UIManager.getString("FileChooser.fileNameLabelText", 						l));
			UIManager.put("FileChooser.openButtonText", 						UIManager.getString("FileChooser.openButtonText", 							l));
			UIManager.put("FileChooser.openButtonToolTipText", 					UIManager.getString("FileChooser.openButtonToolTipText", 					l));
			UIManager.put("FileChooser.openDialogTitleText", 					UIManager.getString("FileChooser.openDialogTitleText", 						l));
			UIManager.put("FileChooser.lookInLabelText", 						UIManager.getString("FileChooser.lookInLabelText", 							l));
			UIManager.put("FileChooser.filesOfTypeLabelText", 					UIManager.getString("FileChooser.filesOfTypeLabelText", 					l));
			UIManager.put("FileChooser.acceptAllFileFilterText", 				UIManager.getString("FileChooser.acceptAllFileFilterText", 					l));
			UIManager.put("FileChooser.saveButtonText", 						UIManager.getString("FileChooser.saveButtonText", 							l));
			UIManager.put("FileChooser.saveButtonToolTipText", 					UIManager.getString("FileChooser.saveButtonToolTipText", 					l));
			UIManager.put("FileChooser.saveDialogTitleText", 					UIManager.getString("FileChooser.saveDialogTitleText", 						l));
			UIManager.put("FileChooser.saveInLabelText", 						UIManager.getString("FileChooser.saveInLabelText", 							l));
			UIManager.put("FileChooser.cancelButtonText", 						UIManager.getString("FileChooser.cancelButtonText", 						l));
			UIManager.put("FileChooser.cancelButtonToolTipText", 				UIManager.getString("FileChooser.cancelButtonToolTipText", 					l));
			UIManager.put("FileChooser.upFolderToolTipText", 					UIManager.getString("FileChooser.upFolderToolTipText", 						l));
			UIManager.put("FileChooser.newFolderToolTipText", 					UIManager.getString("FileChooser.newFolderToolTipText", 					l));
			UIManager.put("FileChooser.newFolderButtonToolTipText", 			UIManager.getString("FileChooser.newFolderButtonToolTipText", 				l));
			UIManager.put("FileChooser.win32.newFolder", 						UIManager.getString("FileChooser.win32.newFolder", 							l));
			UIManager.put("FileChooser.other.newFolder", 						UIManager.getString("FileChooser.other.newFolder", 							l));
			UIManager.put("FileChooser.newFolderAccessibleName", 				UIManager.getString("FileChooser.newFolderAccessibleName", 					l));
			UIManager.put("FileChooser.newFolderActionLabelText", 				UIManager.getString("FileChooser.newFolderActionLabelText", 				l));
			UIManager.put("FileChooser.listViewButtonToolTipText", 				UIManager.getString("FileChooser.listViewButtonToolTipText",  				l));
			UIManager.put("FileChooser.detailsViewButtonToolTipText", 			UIManager.getString("FileChooser.detailsViewButtonToolTipText", 			l));
		}
	}

	/**
	 * Each text setter stores one message used by the dialogs and logs it. The new text takes
	 * effect the next time that message is built.
	 */
	public void setMissingFilesText(String sText)
	{
		str_i18n_MissingFiles = sText;
		Manager.doSysOut(false, "FileChooser.setMissingFilesText() = " + sText);
	}

	public void setNoFileSelectedText(String sText)
	{
		str_i18n_NoFileSelected = sText;
		Manager.doSysOut(false, "FileChooser.setNoFileSelectedText() = " + sText);
	}

	public void setNoFileSelectedText2(String sText)
	{
		str_i18n_NoFileSelected2 = sText;
		Manager.doSysOut(false, "FileChooser.setNoFileSelectedText2() = " + sText);
	}

	public void setEmptyDirectoriesText(String sText)
	{
		str_i18n_EmptyDirectories = sText;
		Manager.doSysOut(false, "FileChooser.setEmptyDirectoriesText() = " + sText);
	}

	/**
	 * This text follows the counts after a single space in displayInfoAboutAlreadyAddedItems.
	 */
	public void setAlreadyAddedItemsText(String sText)
	{
		str_i18n_AlreadyAddedItems= sText;
		Manager.doSysOut(false, "FileChooser.setAlreadyAddedItemsText() = " + sText);
	}

	/**
	 * The singular form is used only when a count is exactly 1; the plural setters cover every
	 * other non-zero count.
	 */
	public void setFileText(String sText)
	{
		str_i18n_File = sText;
		Manager.doSysOut(false, "FileChooser.setFileText() = " + sText);
	}

	public void setFolderText(String sText)
	{
		str_i18n_Folder = sText;
		Manager.doSysOut(false, "FileChooser.setFolderText() = " + sText);
	}

	public void setFilesText(String sText)
	{
		str_i18n_Files = sText;
		Manager.doSysOut(false, "FileChooser.setFilesText() = " + sText);
	}

	public void setFoldersText(String sText)
	{
		str_i18n_Folders = sText;
		Manager.doSysOut(false, "FileChooser.setFoldersText() = " + sText);
	}

	/**
	 * The four folder-not-empty parts are joined with blank lines between them in the save-mode
	 * prompt.
	 */
	public void setFolderNotEmptyText(String sText)
	{
		str_i18n_FolderNotEmpty = sText;
		Manager.doSysOut(false, "FileChooser.setFolderNotEmptyText() = " + sText);
	}

	public void setFolderNotEmptyText2(String sText)
	{
		str_i18n_FolderNotEmpty2 = sText;
		Manager.doSysOut(false, "FileChooser.setFolderNotEmptyText2() = " + sText);
	}

	public void setFolderNotEmptyText3(String sText)
	{
		str_i18n_FolderNotEmpty3 = sText;
		Manager.doSysOut(false, "FileChooser.setFolderNotEmptyText3() = " + sText);
	}

	public void setFolderNotEmptyText4(String sText)
	{
		str_i18n_FolderNotEmpty4 = sText;
		Manager.doSysOut(false, "FileChooser.setFolderNotEmptyText4() = " + sText);
	}

	public void setOverwriteFileText(String sText)
	{
		str_i18n_OverwriteFile = sText;
		Manager.doSysOut(false, "FileChooser.setOverwriteFileText() = " + sText);
	}

	/**
	 * The locale is rebuilt only when both parts are non-empty; an empty value leaves the previous
	 * UserLocale and flag unchanged. Setting "hr" while the country is still the default "US"
	 * gives hr_US, which takes the fallback branch in PrepareLocaleStrings until the country is
	 * set to "HR".
	 */
	public void setUserLanguage(String sText)
	{
		str_i18n_UserLanguage = sText;
		Manager.doSysOut(false, "FileChooser.setUserLanguage() = " + sText);

		if (!str_i18n_UserLanguage.isEmpty() && !str_i18n_UserCountry.isEmpty())
		{
			UserLocale = new Locale(str_i18n_UserLanguage, str_i18n_UserCountry);
			bUserLocale = true;
		}
	}

	/**
	 * Mirrors setUserLanguage, so the two calls may come in either order; the locale reflects
	 * whichever pair was last complete.
	 */
	public void setUserCountry(String sText)
	{
		str_i18n_UserCountry = sText;
		Manager.doSysOut(false, "FileChooser.setUserCountry() = " + sText);

		if (!str_i18n_UserLanguage.isEmpty() && !str_i18n_UserCountry.isEmpty())
		{
			UserLocale = new Locale(str_i18n_UserLanguage, str_i18n_UserCountry);
			bUserLocale = true;
		}
	}
}
