/*
 * Reads values from the Windows registry by calling private methods of the platform Preferences
 * class through reflection, and uses them to find and start the client executable. Each reader
 * opens the key for reading, queries one value as NUL-terminated bytes, trims the result and
 * closes the handle. Failures are only printed, never thrown. RunKoolerWinClient tries the HKLM,
 * Wow6432Node and HKCU install-directory readers in that order and starts TransferManager.exe from
 * the first non-empty result. The version readers first check that an install path exists, then
 * read BuildNumber from a hive chosen by name.
 */
package com.weldero.mft.sshclient;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

public class WindowsRegistryEx 
{
	/*	
	Caller needs to access each of these methods (WindowsRegQueryValueEx, closeKey, and openKey) 
	via a java.lang.reflect.Method, setting accessibility to true
	*/

	final static String m_keyName = "Software\\OpenText\\MFTClient";
	final static String m_valueName = "InstallDir";
	final static String m_keyNameWow6432Node = "Software\\Wow6432Node\\OpenText\\MFTClient";
	
	/**
	 * Passed as both integer arguments of the reflective openKey call in every reader.
	 */
	private static final int KEY_READ = 0x20019;

	/**
	 * Returns the trimmed InstallDir value under HKLM. It returns the empty string when the key
	 * cannot be opened or any reflective call throws, and null when the key opens but the value is
	 * absent.
	 */
	public static String getHKLM_KoolerWinClientPath() {
		Preferences prefs = Preferences.systemRoot();
		Class<?> klass = prefs.getClass();
		String sPath = "";

		try {
			// getDeclaredMethod only finds methods declared on the runtime Preferences class
			// itself. If that class has no such method, NoSuchMethodException is caught below and
			// the result stays "".
			Method openKey = klass.getDeclaredMethod("openKey",
					new Class[] { byte[].class, int.class, int.class });

			openKey.setAccessible(true);
			Method closeKey = klass.getDeclaredMethod("closeKey", new Class[] { int.class });
			closeKey.setAccessible(true);
			Method winRegQueryVal = klass.getDeclaredMethod(
					"WindowsRegQueryValueEx", new Class[] { int.class, byte[].class });
			winRegQueryVal.setAccessible(true);

			int nHandle = 0;
			Object p = null;
			byte[] result = null;
			System.out.println("Opening HKLM key = " + m_keyName);
			// The key path goes in as a NUL-terminated byte array from toByteEncodedString. A
			// returned handle of 0 means the key could not be opened.
			nHandle = (int) openKey.invoke(prefs, new Object[] {
					toByteEncodedString(m_keyName), KEY_READ, KEY_READ });
			if( nHandle == 0)
			{
				System.out.println("HKLM key returned 0 ");
			}
			else 
			{
				System.out.println("Opening HKLM value = " + m_valueName);
				result = (byte[]) winRegQueryVal.invoke(prefs, nHandle, toByteEncodedString(m_valueName));
				// String.trim drops every character at or below U+0020, so a trailing NUL and any
				// surrounding whitespace are removed.
				sPath = result != null ? new String(result).trim() : null;
				System.out.println("HKLM Kooler Client path is " + sPath);
			}
			closeKey.invoke(Preferences.systemRoot(), nHandle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sPath;
	}
	
	/**
	 * Same sequence as the HKLM reader, but on the Wow6432Node key path. The return cases are the
	 * same: "" on failure, null on a missing value.
	 */
	public static String getHKLM_Wow6432NodeKoolerWinClientPath() {
		Preferences prefs = Preferences.systemRoot();
		Class<?> klass = prefs.getClass();
		String sPath = "";
		try {
			Method openKey = klass.getDeclaredMethod("openKey",
					new Class[] { byte[].class, int.class, int.class });

			openKey.setAccessible(true);

			Method closeKey = klass.getDeclaredMethod("closeKey", new Class[] { int.class });
			closeKey.setAccessible(true);
			Method winRegQueryVal = klass.getDeclaredMethod(
					"WindowsRegQueryValueEx", new Class[] { int.class, byte[].class });
			winRegQueryVal.setAccessible(true);

			int nHandle = 0;
			Object p = null;
			byte[] result = null;
			System.out.println("Opening HKLM Wow6432Node key = " + m_keyNameWow6432Node);
			nHandle = (int) openKey.invoke(prefs, new Object[] {
					toByteEncodedString(m_keyNameWow6432Node), KEY_READ, KEY_READ });
			if( nHandle == 0)
			{
				System.out.println("HKLM Wow6432Node key returned 0 ");
			}
			else 
			{
				System.out.println("Opening HKLM Wow6432Node value = " + m_valueName);
				result = (byte[]) winRegQueryVal.invoke(prefs, nHandle, toByteEncodedString(m_valueName));
				sPath = result != null ? new String(result).trim() : null;
				System.out.println("HKLM Wow6432Node Kooler Client path is " + sPath);
			}
			closeKey.invoke(Preferences.systemRoot(), nHandle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sPath;
	}


	
	/** getHKCU_KoolerWinClientPath()
	 * 
	 * @return the install path stored under HKCU, or "" if not found
	 */
	public static String getHKCU_KoolerWinClientPath() {
		// userRoot selects the current user's hive, so the same key path is read under HKCU.
		Preferences prefs = Preferences.userRoot();
		Class<?> klass = prefs.getClass();
		String sPath = "";
		try {
			Method openKey = klass.getDeclaredMethod("openKey",
					new Class[] { byte[].class, int.class, int.class });

			openKey.setAccessible(true);

			Method closeKey = klass.getDeclaredMethod("closeKey", new Class[] { int.class });
			closeKey.setAccessible(true);
			Method winRegQueryVal = klass.getDeclaredMethod(
					"WindowsRegQueryValueEx", new Class[] { int.class, byte[].class });
			winRegQueryVal.setAccessible(true);

			int nHandle = 0;
			Object p = null;
			byte[] result = null;
			System.out.println("Opening HKCU key = " + m_keyName);
			nHandle = (int) openKey.invoke(prefs, new Object[] {
					toByteEncodedString(m_keyName), KEY_READ, KEY_READ });
			if( nHandle == 0)
				System.out.println("HKCU key returned 0 ");
			else
			{
				System.out.println("Opening HKCU value = " + m_valueName);
				result = (byte[]) winRegQueryVal.invoke(prefs, nHandle, toByteEncodedString(m_valueName));
				sPath = result != null ? new String(result).trim() : null;
				System.out.println("HKCU Kooler Client path is " + sPath);
			}
			closeKey.invoke(Preferences.userRoot(), nHandle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sPath;
	}
	/** RunKoolerWinClient()
	 *
	 * Looks in registry for a path for the windows kooler client and starts TransferManager.exe from it
	 * @return false if no path was found or the process could not be started
	 */
	public static boolean RunKoolerWinClient(String sRemoteUser, String sRemotePort)
	{
		boolean bRet = true;
		StringBuilder sbFile = new StringBuilder(); 
		String sKoolerPath = "";

		// The first reader to return a non-null, non-empty string wins. Later hives are only tried
		// on null or "".
		sKoolerPath = getHKLM_KoolerWinClientPath();

		// If HKLM key is not found, look for the 6432Node registry, then HKCU
		if (sKoolerPath == null || sKoolerPath.isEmpty())
		{
			sKoolerPath = getHKLM_Wow6432NodeKoolerWinClientPath();
			if (sKoolerPath == null || sKoolerPath.isEmpty())
			{
				sKoolerPath = getHKCU_KoolerWinClientPath();
				if (sKoolerPath == null || sKoolerPath.isEmpty())
				{
					// If none of the keys is found, return false
					return false;
				}
			}
		}

		if( sKoolerPath == null || sKoolerPath.isEmpty())
		{
			System.out.println("RunKoolerWinClient() sKoolerPath is empty returning false");
			return false;
		}

		// The value is joined to the executable name with no separator. An InstallDir of
		// D:\Apps\Client\ gives D:\Apps\Client\TransferManager.exe.
		sbFile.append(sKoolerPath);
		sbFile.append("TransferManager.exe");

		System.out.println("Trying to run  < " + sbFile.toString() + " >");
		try {
			
			System.out.println("Running ProcessBulder");	
			// The user and port become the program's two command-line arguments. If either is
			// null, ProcessBuilder.start throws NullPointerException, which is not caught here.
			Process p = new ProcessBuilder(sbFile.toString(),sRemoteUser, sRemotePort).start();
			
			// The child's pipes are closed at once and the child is never waited for, so a true
			// result only means the process started.
			p.getInputStream().close();
			p.getOutputStream().close();
			p.getErrorStream().close();
		}
		catch(IOException e1)
		{
			// Reached when the executable is missing or cannot be launched.
			bRet = false;
			System.out.println("ProcessBuilder exception running KoolerClient");
		}
		
		return bRet;
	}
	
	/**
	 * Keeps the low 8 bits of each char and appends a 0 byte, so "Ab" becomes {65, 98, 0}.
	 * Characters above U+00FF lose their high bits.
	 */
	private static byte[] toByteEncodedString(String str) {
		byte[] bt = new byte[str.length() + 1];
		for (int i = 0; i < str.length(); i++) {
			bt[i] = (byte) str.charAt(i);
		}
		bt[str.length()] = 0;
		return bt;
	}

	public static void main(String[] args) 
	{
	}
	
	/**
	 * getKoolerWinClientVersion() obtains BuildNumber from windows registry - this is the version of the kooler windows client
	 */
	private static String getKoolerWinClientVersion(String sHive) {
		Preferences prefs = null;

		// sHive is compared before the try, so a null sHive throws NullPointerException to the
		// caller. Only "HKCU", in any case, selects the user hive; every other string, including
		// "HKLM", selects the system hive.
		if (sHive.equalsIgnoreCase("HKCU"))
			prefs = Preferences.userRoot();
		else
			prefs = Preferences.systemRoot();

		Class<?> klass = prefs.getClass();
		String sValue = "";
		try {
			Method openKey = klass.getDeclaredMethod("openKey",
					new Class[] { byte[].class, int.class, int.class });

			openKey.setAccessible(true);

			Method closeKey = klass.getDeclaredMethod("closeKey", new Class[] { int.class });
			closeKey.setAccessible(true);
			Method winRegQueryVal = klass.getDeclaredMethod(
					"WindowsRegQueryValueEx", new Class[] { int.class, byte[].class });
			winRegQueryVal.setAccessible(true);

			int nHandle = 0;
			Object p = null;
			byte[] result = null;
			System.out.println("Opening " + sHive + " key = " + m_keyName);
			nHandle = (int) openKey.invoke(prefs, new Object[] {
					toByteEncodedString(m_keyName), KEY_READ, KEY_READ });
			if( nHandle == 0)
			{
				System.out.println(sHive + " key returned 0 ");
			}
			else 
			{
				System.out.println("Opening " + sHive + " value = BuildNumber");
				result = (byte[]) winRegQueryVal.invoke(prefs, nHandle, toByteEncodedString("BuildNumber"));
				// Same contract as the path readers, but for BuildNumber: "" on failure, null when
				// the value is missing, otherwise the trimmed text.
				sValue = result != null ? new String(result).trim() : null;
				System.out.println(sHive + " Kooler Client Build Number is " + sValue);
			}
			closeKey.invoke(prefs, nHandle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sValue;
	}
	/**
	 * getHKLM_KoolerWinClientVersion = Get the kooler client version stored in the windows registry (if found)
	 */
	public static String getHKLM_KoolerWinClientVersion() {
		// Returns "" when no HKLM install path is found, "000" when the path exists but
		// BuildNumber is missing or empty, and the build number otherwise.
		String sPath = getHKLM_KoolerWinClientPath();
		if (sPath == null || sPath.isEmpty())
			return "";
		String sResult = getKoolerWinClientVersion("HKLM");
		if (sResult == null || sResult.isEmpty())
			return "000";
		return sResult;
	}
	/**
	 * getHKCU_KoolerWinClientVersion = Get the kooler client version stored in the windows registry (if found)
	 */
	public static String getHKCU_KoolerWinClientVersion() {
		// There is no "000" fallback here, so a missing BuildNumber comes back as null or "".
		String sPath = getHKCU_KoolerWinClientPath();
		if (sPath == null || sPath.isEmpty())
			return "";
		String sResult = getKoolerWinClientVersion("HKCU");

		return sResult;
	}

	/**
	 * Reads 'EnableOffloading' from HKCU; offloading is disabled only when it is set to 0
	 * @return enabled
	 */
	public static boolean getOffloadingEnabled() {
		Preferences prefs = Preferences.userRoot();
		Class<?> klass = prefs.getClass();
		String sValue = "";
		// Defaults to true, so a missing key, a missing or empty value, or any reflective
		// exception leaves offloading enabled.
		boolean bRet = true;
		try {
			Method openKey = klass.getDeclaredMethod("openKey",
					new Class[] { byte[].class, int.class, int.class });

			openKey.setAccessible(true);

			Method closeKey = klass.getDeclaredMethod("closeKey", new Class[] { int.class });
			closeKey.setAccessible(true);
			Method winRegQueryVal = klass.getDeclaredMethod(
					"WindowsRegQueryValueEx", new Class[] { int.class, byte[].class });
			winRegQueryVal.setAccessible(true);

			int nHandle = 0;
			Object p = null;
			byte[] result = null;
			System.out.println("Opening HKCU key = " + m_keyName);
			nHandle = (int) openKey.invoke(prefs, new Object[] {
					toByteEncodedString(m_keyName), KEY_READ, KEY_READ });
			if( nHandle == 0)
			{
				System.out.println("HKCU key returned 0 ");
			}
			else 
			{
				System.out.println("Opening HKCU value = EnableOffLoading");
				result = (byte[]) winRegQueryVal.invoke(prefs, nHandle, toByteEncodedString("EnableOffloading"));
				sValue = result != null ? new String(result).trim() : null;
				System.out.println("HKCU Kooler Client Enable Offloading is set to " + sValue);
				if( sValue != null && !sValue.isEmpty())
				{
					// The value is compared after trimming, so a stored " 0 " disables offloading,
					// while "1", "false" or any other text enables it.
					if( sValue.equals("0"))
						bRet = false;
					else
						bRet = true;
				}
			}
			closeKey.invoke(prefs, nHandle);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}
	/**
	 * getHKLM_Wow6432NodeKoolerWinClientVersion = Get the kooler client version stored in the windows registry (if found)
	 */
	public static String getHKLM_Wow6432NodeKoolerWinClientVersion() {
		// Returns "" when no Wow6432Node install path is found. Otherwise it returns
		// getKoolerWinClientVersion("HKLM"), or "000" when that is null or empty.
		String sPath = getHKLM_Wow6432NodeKoolerWinClientPath();
		if (sPath == null || sPath.isEmpty())
			return "";
		String sResult = getKoolerWinClientVersion("HKLM");
		if (sResult == null || sResult.isEmpty())
			return "000";
		return sResult;
	}
	
}
