/*
 * Process-wide tracing facility. A lazily created singleton opens one PrintStream: a file under
 * the user's home directory unless the name is an absolute path, or the console when the name is
 * empty. Static print, println and printf calls filter each message by a bit-mask level and prefix
 * it with a timestamp and thread id. When the constructor opens the stream, a background writer
 * thread drains a blocking queue, so callers only enqueue; without that thread they write straight
 * to the stream. All state is static and shared, writes are serialized on one lock, and close()
 * flushes the queue through the thread before closing the stream and dropping the instance.
 */
package com.weldero.mft.sshclient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

public class Trace
{
	static boolean	m_bRunningAsApplet			= false;
	static boolean	m_bRedirectConsoleOuput	= false;
	/**
	 * getTraceFileHandle rewrites m_strTraceFileName in place to the resolved full path, while
	 * m_strLastTraceFileName keeps the name as passed in, so getInstance(String,int) compares
	 * against the caller's spelling.
	 */
	public static String m_strTraceFileName = "";
	public static String m_strLastTraceFileName = "";
	static boolean m_bAlreadyClosed = false;
	PrintStream orgStream = null;
	
	/**
	 * Shared output stream. When it is null, println and printf fall back to System.out, print
	 * drops its text, and the writer thread prints queued text to System.out.
	 */
	static PrintStream fileStream = null;
	File           file = null;
	static String  m_strNewline = System.getProperty("line.separator");
	
	private static Trace instance = null;
	/**
	 * tr is null when the constructor returned early because the level was not positive, and again
	 * after close().
	 */
	private static TraceWriterThread tr = null;	
	/**
	 * Kinds of queued work: Print and PrintLn carry text, Shutdown ends the writer loop, and NULL
	 * is the default, which the loop ignores.
	 */
	public enum WriterTaskType 
	{
		NULL,
		Print,
		PrintLn,
		PrintF,
		Shutdown,
	}

	public static boolean  m_bTracingEnabled = false;

   /**
    * Held while building and enqueuing a task, or while writing directly, so entries from
    * concurrent callers keep one order.
    */
   private static final Object m_lock = new Object();
	                                
   /**
    * Each level is a single bit, so a configured mask can combine several (e.g. 1+2+4 = 7), and
    * shouldTrace tests them with bitwise and.
    */
   public static final int TRACE_LEVEL_BASIC    = 0x01;    				/* tracelevel = 1 */
   public static final int TRACE_LEVEL_SSH_2    = 0x02;    				/* tracelevel = 2 */
   public static final int TRACE_LEVEL_SSH_3    = 0x04;    				/* tracelevel = 4 */
   public static final int TRACE_LEVEL_SSH_4    = 0x08;    				/* tracelevel = 8 */
   public static final int TRACE_LEVEL_SSH_5    = 0x10;    				/* tracelevel = 16 */
   public static final int TRACE_LEVEL_INSTRUMENT	= 0x20;    			/* tracelevel = 32 */
   public static final int TRACE_LEVEL_MPH_OPERATION	= 0x40;    		/* tracelevel = 64 */
   public static final int TRACE_LEVEL_PROXY_ENGINE	= 0x80;    			/* tracelevel = 128 */
   public static final int TRACELEVEL_PERF_TIMING	= 0x100;    			/* tracelevel = 256 */
   public static final int TRACELEVEL_12	= 0x200;    						/* tracelevel = 512 */
   public static final int TRACE_LEVEL_MPH_STATS	= 0x400;    			/* tracelevel = 1024 */
   public static final int TRACE_LEVEL_MPH_CHART_1	= 0x800;    			/* tracelevel = 2048 */
   public static final int TRACE_LEVEL_MPH_VERBOSE	= 0x1000;    		/* tracelevel = 4096 */
   public static final int TRACE_LEVEL_CLIENT_UPLOAD = 0x2000;
   public static final int TRACE_LEVEL_SERVER_DOWNLOAD = 0x4000;
   public static final int TRACE_LEVEL_MPH_CHART_2	= 0x8000;
   public static final int TRACE_LEVEL_ERRORS				= 0x10000;

   // levels by their number, as the accelerated transport names them
   public static final int level_1		= TRACE_LEVEL_BASIC;
   public static final int level_64		= TRACE_LEVEL_MPH_OPERATION;
   public static final int level_1024	= TRACE_LEVEL_MPH_STATS;
   public static final int level_2048	= TRACE_LEVEL_MPH_CHART_1;
   public static final int level_4096	= TRACE_LEVEL_MPH_VERBOSE;
   public static final int level_32768	= TRACE_LEVEL_MPH_CHART_2;
 
	//standard level for web tracing
	public static final int WEB_TRACE_LEVEL_STD 				= TRACE_LEVEL_BASIC+TRACE_LEVEL_SSH_3+TRACE_LEVEL_SSH_2;
	//verbose level for web tracing
	public final static int WEB_TRACE_LEVEL_VERBOSE		= TRACE_LEVEL_BASIC+TRACE_LEVEL_SSH_3+TRACE_LEVEL_SSH_2 + TRACE_LEVEL_MPH_OPERATION + TRACE_LEVEL_MPH_CHART_1;

   /**
    * The default -1, like any non-positive mask, turns all output off; the constructor then opens
    * no stream and starts no thread.
    */
   public static int m_iTraceLevel = -1;

   
   protected Trace(String strTraceFile)
   {
   	this(strTraceFile,false,false);
   }
	/**
	 * The name "cons:" leaves the file name unchanged (empty by default, which getTraceFileHandle
	 * maps to System.out) and forces console redirection; any other name becomes both the current
	 * and the last file name.
	 */
	protected Trace(String strTraceFile, boolean bRunningAsApplet,boolean bRedirectConsoleOuput)
	{
		if ( strTraceFile.equals("cons:")) {
			String strCopy = "";
			bRedirectConsoleOuput = true;
		}
		else {
			m_strTraceFileName = strTraceFile;
			m_strLastTraceFileName = m_strTraceFileName;
		}
		
		m_bRunningAsApplet = bRunningAsApplet;
		m_bRedirectConsoleOuput = bRedirectConsoleOuput;
		
		int iTraceLevel = getTraceLevel();

		// The level must already be set, as getInstance(String,int) does, or tracing stays
		// disabled with no stream or thread.
		if ( iTraceLevel <= 0 )
	 	{
	 		return;
	 	}
		m_bTracingEnabled = true;		
	 	fileStream = getTraceFileHandle(m_strTraceFileName, m_bRunningAsApplet);
        tr = new TraceWriterThread();
        tr.start();
        // Returns only once the writer thread is running.
        while( !tr.isAlive() ) 
        {
           Thread.yield();
        }
	}
	
	/**
	 * Resolves the file name, replaces an existing file with an empty one outside applet mode, and
	 * returns an appending stream. An empty name yields a System.out wrapper whose close only
	 * flushes. The applet branch runs the same steps inside doPrivileged, with an extra Mac rule.
	 * On IOException the error is traced and null is returned, leaving tracing without a stream.
	 */
	static PrintStream getTraceFileHandle(String strTraceFile, boolean bRunningAsApplet)
	{
		Object o = null;
		PrintStream brT = null;
		if ( bRunningAsApplet == true)
		{
			brT = (PrintStream)AccessController.doPrivileged(new PrivilegedAction() 
			{
			    public Object run()
			    {
			    	 PrintStream brT = null;
			    	 try {
				    	 boolean bWindowsOS = false;
				    	 boolean userSpecifiedPath = false;
				    	 String strOSName = System.getProperty ("os.name").toLowerCase();
				    	 bWindowsOS = (strOSName.contains("windows")) ? true : false;
			    	
				    	 File traceFile = null;
				   	    String strUserDir = System.getProperty("user.home");
				   	    if ( m_strTraceFileName.isEmpty() == true ) {
				   	    	 // Closing the trace stream must leave the console open.
				   	    	 brT = new PrintStream(System.out) { public void close() { flush(); } };
				   	    }
	
				   	    else {
			   	    	 	if( bWindowsOS ) {
			   	    	 		// On Windows a name counts as absolute if it is a UNC path
			   	    	 		// starting with two backslashes or has a drive letter, e.g.
			   	    	 		// "C:\logs\t.txt", where ":\" sits at index 1.
			   	    	 		if ( m_strTraceFileName.startsWith("\\\\") || m_strTraceFileName.indexOf(":\\") == 1)
			   	    	 			userSpecifiedPath = true;
			   	    	 	}
			   	    	 	else {
			   	    	 		// On a Mac an applet path that starts with the separator is still
			   	    	 		// placed under the home directory, e.g. "/t.txt" becomes
			   	    	 		// "<home>/t.txt".
			   	    	 		if ( strOSName.indexOf("mac") >= 0) {
			   	    	 			if ( m_strTraceFileName.startsWith(File.separator) == true ) {
			   	    	 				m_strTraceFileName = strUserDir + m_strTraceFileName;
			   	    	 				userSpecifiedPath = true;
			   	    	 			}
			   	    	 		}
			   	    	 		else
			   	    	 		if (m_strTraceFileName.startsWith(File.separator) )
			   	    	 			userSpecifiedPath = true;
			   	    	 	}
			   	    	 	// Relative names go under user.home, e.g. "trace.log" becomes
			   	    	 	// "<home>/trace.log" on Unix.
			   	    	 	if ( userSpecifiedPath == false )
			   	    	 		m_strTraceFileName = strUserDir + File.separator +  m_strTraceFileName;
		   	    
			   	    		if ( m_strTraceFileName.isEmpty() == false ) {
			   	    			traceFile = new File(m_strTraceFileName);
				    	 
			   	    			// In this branch m_bRunningAsApplet is true when called from the
			   	    			// constructor, so an existing file is kept and appended to.
			   	    			if ( traceFile.exists() == true ) {
			   	    				if ( m_bRunningAsApplet == false )
			   	    				{
			   	    					traceFile.delete();
			   	    				}
			   	    			}
			   	    			traceFile.createNewFile();
		   	    			}
			   	    
			   	    		brT = new PrintStream(new FileOutputStream(traceFile, true /*append*/));
			   	    	} // end else
			    	 } // end try
			    	 catch (IOException e)
			    	 {
			    		// Reached from the constructor, the instance is not assigned yet, so this
			    		// message goes to System.out.
			    		printException(e);
			    		e.printStackTrace();
			    		brT = null;
			    	 }			    	
			        return brT;
			    } // end run
			});			
		}
		else {
			 boolean    bWindowsOS = false;
			 boolean    userSpecifiedPath = false;
			 try
			 {
				 String strOSName = System.getProperty ("os.name").toLowerCase();
				 bWindowsOS = (strOSName.contains("windows")) ? true : false;
		    	
				 File      traceFile = null;
				 String   strUserDir = System.getProperty("user.home");
			   	    if ( m_strTraceFileName.isEmpty() == true ) {
			   	    	 brT = new PrintStream(System.out) { public void close() { flush(); } };
			   	    }
		
			   	    else {
				   	    if( bWindowsOS ) {
					  	   	 if ( m_strTraceFileName.startsWith("\\\\") || m_strTraceFileName.indexOf(":\\") == 1)
					  	   	 	userSpecifiedPath = true;
				    	 	}
					   	else {
						   	if (m_strTraceFileName.startsWith(File.separator) )
						   	   	userSpecifiedPath = true;
					   	}
					    if ( userSpecifiedPath == false )
					  		m_strTraceFileName = strUserDir + File.separator +  m_strTraceFileName;
			   	    
					    if ( m_strTraceFileName.isEmpty() == false ) {
					   	    		traceFile = new File(m_strTraceFileName);
					    	 
						    // Outside applet mode an existing file is deleted, so each run starts
						    // with an empty trace file.
						    if ( traceFile.exists() == true ) {
					   	    	if ( m_bRunningAsApplet == false )
					   	    	{
				   	    			traceFile.delete();
				   	    		}
					   	    }
					   	    traceFile.createNewFile();
					    }
				   	    
					    brT = new PrintStream(new FileOutputStream(traceFile, true /*append*/));
		    	 	} // end else
		     	} // end try
		    	catch (IOException e)
		    	{
		    		printException(e);
		    		e.printStackTrace();
		    		brT = null;
			    }    	

		}    	
		return brT;
    }
	
	/**
	 * Only the first call builds the instance; later calls ignore their arguments.
	 */
	public static synchronized Trace getInstance(String strTraceFile, boolean bRunningAsApplet, boolean bRedirectConsoleOutput) {
		if(instance == null) {
			instance = new Trace(strTraceFile, bRunningAsApplet, bRedirectConsoleOutput);
		}
	    return instance;
	}
	public static synchronized Trace getInstance(String strTraceFile) {
		if(instance == null) {
			instance = new Trace(strTraceFile);
		}
	    return instance;
	}
	
	/**
	 * Sets the level on every call, before any construction, so a new constructor sees it. With an
	 * existing instance, a different file name (compared case-insensitively) closes the current
	 * stream and thread and reopens on the new name, and an empty new name leaves tracing
	 * disabled. The reopened stream is written directly, since close() cleared the writer thread.
	 */
	public static synchronized Trace getInstance(String strTraceFile, int iTraceLevel) {
		m_iTraceLevel = iTraceLevel;
		if(instance == null) {
			instance = new Trace(strTraceFile);
		}
		else {
			if ( strTraceFile.compareToIgnoreCase(m_strLastTraceFileName) != 0) {
				// Disabling drops the instance; this one carries on with the new stream.
				Trace current = instance;
				setTraceEnabled(false);
				instance = current;
				m_strTraceFileName = strTraceFile;
				m_strLastTraceFileName = m_strTraceFileName;
				if ( m_strTraceFileName.isEmpty() == false ) {
					setTraceEnabled(true);
				}
			}
			
		}
	    return instance;
	}
	
	public static  String timeStamp()
	{
		return timeStamp(true);
	}
	
	/**
	 * Yields e.g. "02:15:07.123 PM [<nanoTime>] [1] ": a 12-hour clock, then System.nanoTime and
	 * the thread id; without the nano part, only the clock and thread id.
	 */
	public static  String timeStamp(boolean displayNanoSeconds)
	{
		String strReturn = "";
		Format simpleDate = new SimpleDateFormat("hh:mm:ss.SSS a");
		Date date = new Date();
		if ( displayNanoSeconds == true )
			strReturn = simpleDate.format(date) +" ["+ Long.toString(System.nanoTime())+ "] " + "[" + Long.toString(Thread.currentThread().getId()) + "] ";
		else
			strReturn = simpleDate.format(date) +" " + "[" + Long.toString(Thread.currentThread().getId()) + "] ";
		return strReturn;
	}
	
	/**
	 * Formats a millisecond duration as a GMT time of day, so 3,725,000 ms gives "01 hours, 02
	 * mins, 05 seconds"; the day is not shown, so durations of 24 hours or more wrap.
	 */
	public static String timeElapsed(long elapsedTime)
	{
			DateFormat dfTime = new SimpleDateFormat("HH 'hours', mm 'mins,' ss 'seconds'");
			dfTime.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			 
			return dfTime.format(new Date(elapsedTime));
	}  
	
	/**
	 * Level-filtered form of print(String); no newline is added.
	 */
	private static void print(int iTraceLevel, String strValue)
	{
		if ( shouldTrace(iTraceLevel) )
		{
			print(strValue);
		}
	}
	
	public static boolean getTraceEnabled() { return m_bTracingEnabled; }
	
	/**
	 * Disabling closes the stream, ends the writer thread and drops the instance (see close()), so
	 * later println calls go to System.out. Enabling reopens with the current file name.
	 */
	public static synchronized void setTraceEnabled(boolean isTraceEnabled)
	{
		m_bTracingEnabled =  isTraceEnabled;
		if ( m_bTracingEnabled == false ) {
			if ( fileStream != null) {
  		      	 close();
			}
		}
		else {
	 		if ( fileStream == null) {
	 			fileStream = getTraceFileHandle(m_strTraceFileName, m_bRunningAsApplet);
			}
		}
	}
	
	public static void setTraceLevel( int iTraceLevel ) { m_iTraceLevel = iTraceLevel; }
	public static int getTraceLevel() { return m_iTraceLevel; }
	
	/**
	 * A message passes only if tracing is enabled, both its level and the mask are positive, and
	 * its bits overlap the mask or one of the special rules below applies.
	 */
	public static boolean shouldTrace(int iTraceLevel)
	{
		boolean bReturn = false;
		
		if ( m_bTracingEnabled == false )
			return false;
		
		if ( iTraceLevel <= 0 || m_iTraceLevel <= 0)
		{
			return false;
		}
		
		// Level 1 passes for any positive mask, e.g. mask 2 with level 1 gives true even though no
		// bit overlaps.
		if ( iTraceLevel == 1  && m_iTraceLevel > 0 ) {
			bReturn = true;
		}
		if ((iTraceLevel & m_iTraceLevel) != 0)
		{
			bReturn = true;
		}
		/* chart-2 traces are on whenever any MPH level is on */
		boolean bAllTracingEnabled = (m_iTraceLevel & TRACE_LEVEL_MPH_OPERATION) != 0 | (m_iTraceLevel & TRACE_LEVEL_MPH_STATS) !=0 | (m_iTraceLevel & TRACE_LEVEL_MPH_CHART_1) !=0 | (m_iTraceLevel & TRACE_LEVEL_MPH_VERBOSE) !=0;
		if((iTraceLevel & TRACE_LEVEL_MPH_CHART_2) != 0 & (bAllTracingEnabled))
			bReturn = true;
		
		// True when the mask has any of the basic, SSH-2, SSH-3 or four MPH bits; e.g. mask 2 with
		// message level 256 gives true.
		boolean bAllTrace = ((m_iTraceLevel & TRACE_LEVEL_MPH_OPERATION) != 0 | (m_iTraceLevel & TRACE_LEVEL_MPH_STATS) !=0 | (m_iTraceLevel & TRACE_LEVEL_MPH_CHART_1) !=0 | (m_iTraceLevel & TRACE_LEVEL_MPH_VERBOSE) !=0 | (m_iTraceLevel & TRACE_LEVEL_SSH_3) !=0 | (m_iTraceLevel & TRACE_LEVEL_SSH_2) !=0 | (m_iTraceLevel & (TRACE_LEVEL_SSH_3 | TRACE_LEVEL_SSH_2 | TRACE_LEVEL_BASIC)) !=0 | (m_iTraceLevel & (TRACE_LEVEL_BASIC | TRACE_LEVEL_SSH_2 | TRACE_LEVEL_SSH_3 | TRACE_LEVEL_MPH_OPERATION | TRACE_LEVEL_MPH_CHART_1) ) !=0);
		
		if((iTraceLevel & TRACELEVEL_PERF_TIMING) != 0 & (bAllTrace))
			bReturn = true;
		
		return bReturn;
	}
	
	/**
	 * Unlike println, this drops the text when the stream is null and prints to System.out only
	 * when no instance exists; it also checks the enabled flag and level itself.
	 */
	private static void print(String strValue)
	{
	 	if ( m_bTracingEnabled == false )
	 		return;
 	
	 	int iTraceLevel = getTraceLevel();
	 	if ( iTraceLevel <= 0)
    	{
    		return;
    	}

	 	if( instance == null ) {
	 		System.out.print(strValue);
	 	}
	 	else {
        	if( fileStream == null) {
        		return;
        	}
 		
	        {
		    	synchronized( m_lock )
		    	{
		    		// Turns "\n" into the platform separator, e.g. "\r\n" on Windows, so file
		    		// lines match the host.
		    		String s = strValue.replaceAll("\\n", m_strNewline );
		            if( tr != null ) {
		               // instance.new is needed because WriterTask is an inner class. The stamp is
		               // taken here, so it records the call time rather than the time the thread
		               // writes.
		               WriterTask task = instance.new WriterTask(WriterTaskType.Print, timeStamp()+s);
		               tr.WriterTaskQue.add( task );
		            }
		            else {
		        	 	fileStream.print(timeStamp() + s);
		            }
		    	}
	        }
	 	}
	}

	public static void println(int iTraceLevel, String strValue)
	{
		if ( shouldTrace(iTraceLevel) )
		{
			println(strValue, true);
		}
	}
	/**
	 * Same as println(level, ...), but the stamp omits the nanoTime part.
	 */
	public static void printStatLine(int iTraceLevel, String strValue)
	{
		if ( shouldTrace(iTraceLevel) )
		{
			println(strValue, false);
		}
	}
	
	public static void printException(Exception e, boolean bPrintStack)
	{
		printException(e);
		if ( bPrintStack == true)
			e.printStackTrace();
	}

	public static void printException(Exception e)
	{
		println(TRACE_LEVEL_BASIC, e.toString());
	}
	
	public static void printException(Exception e, boolean bPrintStack, String strOptMsg)
	{
		printException(e, strOptMsg);
		if ( bPrintStack == true)
			e.printStackTrace();
	}
	
	public static void printException(Exception e, String strOptMsg)
	{
		println(TRACE_LEVEL_BASIC, strOptMsg + " " + e.toString());
	}
	
	static void println(String strValue)
	{
		println(strValue,true);
	}
	/**
	 * With no instance or no stream, writes a stamped line to System.out, so messages still appear
	 * while tracing is closed.
	 */
	private static void println(String strValue, boolean displayNanoSeconds)
	{
		if( instance == null ) {
			 System.out.println(timeStamp(displayNanoSeconds)+strValue);		
			 return;
 		}
 
     	if( fileStream == null) {
     		 System.out.println(timeStamp(displayNanoSeconds)+strValue);	
     		 return;
     	}
     	
     	{
     		String s = strValue.replaceAll("\\n", m_strNewline );
        	synchronized( m_lock )
        	{
	            if( tr != null ) {
                WriterTask task = instance.new WriterTask(WriterTaskType.PrintLn, timeStamp(displayNanoSeconds)+s);
                tr.WriterTaskQue.add( task );
	            }
	            else {
            	 	fileStream.println(timeStamp(displayNanoSeconds)+s);
	            }       		
        	}
     	}
	}

	public static void printf(int iTraceLevel, String strValue, Object... args)
	{
		if ( shouldTrace(iTraceLevel) )
		{
			printf(strValue, args);
		}
	}
	
	static void printf(String strValue, Object... args)
	{
		if( instance == null ) {
			System.out.print(timeStamp());	
        	System.out.printf(strValue, args);
	 	} 
	 
	 	else {
	 		if( fileStream == null) {
	 			System.out.print(timeStamp());	
	    		System.out.printf(strValue, args);
	    		return;
	 		}	 		
	 	
	 		{
			 	synchronized( m_lock )
			 	{
			     	String s = strValue.replaceAll("\\n", m_strNewline );
			     	// Formatting on the caller's thread means the argument values at call time are
			     	// what gets written.
			     	String s1 = String.format(s,args);
			     	if( tr != null ) {
			     		WriterTask task = instance.new WriterTask(WriterTaskType.Print, timeStamp()+s1);
			            tr.WriterTaskQue.add( task );
			        }
		            else {
		        		fileStream.print(timeStamp());
			        	fileStream.printf(s, args);
		            }	
			 	}
	 		}
	 	}
	}
	
	/**
	 * Writes through this stream bypass the writer queue and may appear before entries still
	 * queued; System.out is returned when there is no stream.
	 */
	public static PrintStream out()
	{
		if( instance != null && fileStream != null ) {
			return fileStream;
		}
		else {
			return System.out;
		}
	}
	
	/**
	 * The Shutdown task queues behind all pending entries, and the wait lasts until the thread
	 * ends, so every queued line is written before the stream closes. orgStream, when set, is
	 * restored as System.out and System.err.
	 */
	public static void close() 
	{
		if ( instance == null )
			return;

	    if( tr != null ) {
            WriterTask task = instance.new WriterTask(WriterTaskType.Shutdown, null);
            tr.WriterTaskQue.add( task );
            while( tr.isAlive() ) {
            	Thread.yield();
            }
            tr = null;
        }	    
		if ( fileStream == null )
			return;
		fileStream.close();
		fileStream = null;
		if (instance.orgStream != null) {
			System.setOut(instance.orgStream);
			System.setErr(instance.orgStream);
			m_bAlreadyClosed = true;
		}
		// With the instance gone, later println and printf output goes to System.out, and
		// getInstance can build a fresh instance.
		instance = null;
	}
	/**
	 * One unit of queued work; close passes null data with Shutdown.
	 */
	protected class WriterTask 
	{
		private WriterTaskType type     = WriterTaskType.NULL;
		private String        taskData = null;

		WriterTask( WriterTaskType type_, String data_) 
		{
			type = type_;
			if( data_ != null ) 
				taskData = data_;
		}
		
		public WriterTaskType getType( ) 
		{
			return type;
		}
      
		public String getTaskData() 
		{
			return taskData;
		}
	}
	/**
	 * Single consumer that writes tasks in FIFO order, so file order follows the enqueue order
	 * fixed under m_lock.
	 */
	class TraceWriterThread extends Thread
	{
		public BlockingDeque<WriterTask>  WriterTaskQue = new LinkedBlockingDeque<WriterTask>();
		
		boolean shutdownThread = false;
		long     startQueTime  = 0;
		TraceWriterThread()
		{
			super("TraceWriterThread");
		}
		
		@Override
	    public void run()
	    {
	        try
	        {
	           boolean running = true;
	           while( running )
	           {
	              // take() blocks while the queue is empty.
	              WriterTask task = WriterTaskQue.take();
	              WriterTaskType type = task.getType();
	              String         s = task.getTaskData();
	              switch( type ) 
	              {
	              case Print:
	            	  if ( s != null ) {
	            		  // fileStream is read at write time; if it is null, the text goes to
	            		  // System.out.
	            		  if ( fileStream == null )
	            			  System.out.print(s);
	            		  else
	            			  fileStream.print(s);
	            	  }
	            	  break;
	              case PrintLn:
	            	  if ( s != null ) {
	            		  if ( fileStream == null )
	            			  System.out.println(s);
	            		  else
	            			  fileStream.println(s);
	            	  }
	   
	            	  break;
	              case Shutdown:
	            	  // Tasks queued after Shutdown are not written by this thread.
	            	  running = false;
	            	  break;
	              default:
	                  break;
	              }
	           }
	        }
	        catch( InterruptedException e )
	        {
	           // Exit the thread
	        }
	        catch( Exception e ) 
	        {
	        		 // Any other exception ends the writer loop after printing its stack trace.
	        		 e.printStackTrace();
	        }
	    }
	}
}
