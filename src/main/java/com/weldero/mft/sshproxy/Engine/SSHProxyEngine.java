/*
 * Relays TCP traffic: it listens on a local address and, for each accepted connection, opens a
 * connection to a configured remote host and port and copies bytes both ways, one thread per
 * direction. Settings come from defaults, command-line switches and an optional properties file.
 * In server mode with AFT mode on it listens with an AFTServerSocket, and in client mode it always
 * connects out through an AFTSocket; all other sockets are plain. Accepted sockets are kept in a
 * shared Vector that the accept loop adds to and each client-side thread removes from when done. A
 * command thread on localhost:9999 waits for a stop line from a second run with -stop, clears a
 * shared flag and makes a dummy connection to wake the blocked accept, after which Start closes
 * the remaining sockets and returns.
 */
package com.weldero.mft.sshproxy.Engine;

import com.weldero.mft.aftsocket.AFTServerSocket;
import com.weldero.mft.aftsocket.AFTSocket;
import com.weldero.mft.sshclient.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.Vector;

public class SSHProxyEngine {
  /**
   * Holds the settings for one run; readStartParams and loadCfgFile overwrite these defaults in
   * the order the arguments appear. AFTHybrid uses -1 for auto, 0 for off and 1 for on; traceLevel
   * -1 or an empty traceFile means Start leaves tracing unconfigured.
   */
  private static class StartParameters {
    boolean runningModeServer=true;
    String localAddress="0.0.0.0";
    int localPort=3000;
    String remoteAddress="localhost";
    int remotePort=22;
    boolean AFTMode=true;
    int AFTHybrid=-1;

    String traceFile="";
    int traceLevel=-1;
    
    String rootForRemoteTrace = "";
  }


  private static class ListenFlag {
    /* 
     * ListenFlag.listenFlag is used by ProxyEngine and CommandHandler objects to check when
     * the program should terminate. CommandHandler waits for the remote go-away command
     * and sets the ListenFlag object to false. Access to ListenFlag.listenFlag is 
     * synchronized, so a change made by one thread is seen by the other. CommandHandler 
     * can not start the termination sequence by itself, it just sets the ListenFlag.listenFlag 
     * to false, indicating to ProxyEngine that it should start the termination sequence. */
    private boolean listenFlag = true;
    public synchronized void setFlag(boolean state) { listenFlag = state; }
    public synchronized boolean getFlag() { return listenFlag; }
  }

  /**
   * Prefixes each message with the current thread's name; being static synchronized, calls from
   * the concurrent relay threads are serialized on the class lock.
   */
  static synchronized void threadMessage(String message) {
    String threadName = Thread.currentThread().getName();
    System.out.format("%s: %s%n", threadName, message);
  }

  /**
   * Writes the help text to standard error; main shows it and exits when there are no arguments or
   * the action is unknown.
   */
  static void displayUsage() {
    System.err.println("Supported commands are -start and -stop.");
    System.err.println("Stop command does not take any parameters.");
    System.err.println("Start command can take 0 or multiple parameters."+
                       "If none, default values will be used.");    
    System.err.println("The following parameters can be used."+
                       "Syntax is the following( if not otherwise specified):");
    System.err.println("\t\t-parameter_name=parameter_value");
    System.err.println("    CFG FILE\t\tname:    cfg_file");
    System.err.println("         \t\tvalue:   <"+ "file name>");
    System.err.println("         \t\tdefault: no cfg file is used");
    System.err.println("    MODE\t\tto run it in client mode, use  -c");
    System.err.println("         \t\t(by default it runs in server mode)");
    System.err.println("         \t\tdefault: runs as server");
    System.err.println("    LOCAL\t\tname:    local");
    System.err.println("         \t\tvalue:   <"+"host name>:<"+
                       "port>");
    System.err.println("         \t\tdefault: 0.0.0.0:2022");
    System.err.println("    REMOTE\t\tname:    remote");
    System.err.println("         \t\tvalue:   <"+"host name>:<"+
                       "port>");
    System.err.println("         \t\tdefault: localhost:22");
    System.err.println("    AFTMODE\t\tto run it in Pass-Through mode, use  -pass");
    System.err.println("         \t\t(by default it runs in MPH mode)");
    System.err.println("         \t\tdefault: runs as MPH");
    System.err.println("For example:");    
    System.err.println("\tjava com.weldero.mft.sshproxy.Engine.SSHProxyEngine -start "+
                       "-local=localhost:3333 -remote=proxyhost.example:6666");
    System.err.println("");
    System.err.println("\t\t\tor, when a configuration file is used");
    System.err.println("");
    System.err.println("\tjava com.weldero.mft.sshproxy.Engine.SSHProxyEngine "+
                       "-start -cfg_file=sshproxy.props");    
    System.err.println("    A config file content looks like this:");
    System.err.println("\t\tMode=client");        
    System.err.println("\t\tLocalAddress=localhost");    
    System.err.println("\t\tLocalPort=3333");
    System.err.println("\t\tRemoteAddress=proxyhost.example");    
    System.err.println("\t\tRemotePort=6666");
    System.err.println("\t\tMPHMode=pass");
  }

  /**
   * Runs the whole engine on the calling thread: it starts the command thread, opens the listening
   * socket, accepts connections until the listen flag is cleared, then closes the leftover sockets
   * and the listening socket. It returns only after that shutdown, which the command thread waits
   * for by joining this thread.
   */
  static void Start(StartParameters o) throws IOException, InterruptedException  {
    ServerSocket listeningSocket=null;
    Socket socketClientSide = null;
    ListenFlag listenFlag = new ListenFlag();
    // listenFlag is set to false from the CommandHandler thread and read from Start(),
    // which is called from the main thread, so access to it is synchronized.

    Vector<Socket> vSockets = new Vector<Socket>(1, 1);
    
    // The command thread gets the local address and port so it can connect back here to unblock
    // accept(), and gets this thread so it can join it.
    Thread cmdThread=new Thread(new CommandHandler(listenFlag, o.localAddress,
                                                   o.localPort, 
                                                   Thread.currentThread()));
    cmdThread.start();
    
    String modeName = "Server";
    if(o.runningModeServer==false)
      modeName="Client";
    System.out.format( "%s%s%n", "Running as ", modeName );

    String AFTModeName = "MPH";
    if(o.AFTMode==false)
      AFTModeName="Pass-Through";
    System.out.format( "%s%s%s%n", "Running in ", AFTModeName, " mode" );
    
    System.out.format( "%s%s%s%d%n", "Start listening on ", o.localAddress,
                       ", port ", o.localPort );
    System.out.format( "%s%s%s%d%n", "Connecting to ", o.remoteAddress,
                       ", port ", o.remotePort );
    
    // Tracing is configured only when both a level above -1 and a file name were given; otherwise
    // Trace keeps whatever settings it already has.
    if (o.traceLevel > -1  && !o.traceFile.isEmpty()) {
      Trace.setTraceLevel(o.traceLevel);
      Trace.getInstance(o.traceFile, false, false);
    }
    // Checked once here; each relay thread checks level 128 again for itself when it starts.
    boolean isLog = Trace.shouldTrace(128);
    try {
      if (isLog) {
         String msg = "Started. Listening on " + o.localAddress + ".  "
            + "Connecting to " + o.remoteAddress + " .  "
            + "Running in " + AFTModeName + " mode";
        Trace.println(128, "*** ProxyEngine: " + msg);
      }      
      // Create server socket
      InetAddress  listeningAddress = InetAddress.getByName(o.localAddress);
      // Only AFT mode combined with server mode listens with an AFTServerSocket; client mode and
      // pass-through mode both listen with a plain ServerSocket. A backlog of 0 makes the socket
      // use its default queue length.
      if (o.AFTMode == true) {
        if (o.runningModeServer == true)
          listeningSocket = new AFTServerSocket(o.localPort, 0, listeningAddress);
        else
          // if ProxyEngine runs as a client, the listening socket has to be a regular
          // socket, not AFTSocket
          listeningSocket = new ServerSocket(o.localPort, 0, listeningAddress);
      } else
        listeningSocket = new ServerSocket(o.localPort, 0, listeningAddress);
      if (isLog)
        Trace.println(128, "*** ProxyEngine: Created server socket");
    } catch (IOException e) {
      Trace.printException(e);
      System.err.println("Could not listen on specified address/port!");
      // A failed address lookup or bind ends the process with exit status -1 without returning to
      // main, so the Trace.close call there is not reached.
      System.exit(-1);
    }

    while (true) {
      if(isLog)
        Trace.println(128, "*** ProxyEngine: Waiting for inbound connections....");
      // Blocks until a client connects; the wake-up connection from CommandHandler also returns
      // here, which is how the loop notices the cleared flag.
      socketClientSide = listeningSocket.accept();
      // Disabling Nagle's algorithm sends small writes, such as single keystrokes, at once instead
      // of waiting to batch them.
      socketClientSide.setTcpNoDelay(true);
      if (isLog) {
        Trace.println(128, "*** ProxyEngine: A client connected...");
      }
      // Added before the flag check so the wake-up connection from CommandHandler also lands in
      // vSockets; the cleanup below removes it by reference.
      vSockets.add(socketClientSide);

      // listenFlag.listenFlag can only turn to false if another thread sets it off, which only happens
      // when CommandHandler stops waiting for the stop command. 
      if (!listenFlag.getFlag()) {
        break;
      }
        
      // Only accepted AFTSocket instances are configured; plain sockets go to the handler as
      // accepted. When AFT mode is off an AFTSocket is given setAFTMode(false).
      if (socketClientSide instanceof AFTSocket) {
        if (o.AFTMode) {
          if (isLog) {
            if (o.AFTHybrid == -1)
              Trace.println (128,  "*** ProxyEngine: Client socket "+
            		  			"Setting hybrid mode Auto");
            else if (o.AFTHybrid == 1)
              Trace.println (128,  "*** ProxyEngine: Client socket "+
            		  			"Setting hybrid mode on");
            else if (o.AFTHybrid == 0)
              Trace.println (128,  "*** ProxyEngine: Client socket "+
              		  			"Setting hybrid mode Off");
          }
          if (!o.rootForRemoteTrace.isEmpty()) {
            // if not specified, do not call it to leave the default root as is
            ((AFTSocket)socketClientSide).setAFTRootForRemoteTrace(o.rootForRemoteTrace);
          }
          // Hybrid mode is forced only when configured: 1 turns it on, 0 turns it off because
          // (0==1) is false, and -1 leaves the socket's automatic choice.
          if (o.AFTHybrid != -1)
            // if hybrid is not set to Auto
            ((AFTSocket)socketClientSide).setAFTHybridMode ((int)o.AFTHybrid==1);
          ((AFTSocket)socketClientSide).setAFTMode(o.runningModeServer);
        } else
          ((AFTSocket)socketClientSide).setAFTMode(false);
      }      
      // A new relay thread is started for every connection, and the loop goes back to accept()
      // without waiting for it.
      Thread clientSideThread = new Thread(new ClientSideHandler(vSockets,
                                                                 o.remoteAddress, 
                                                                 o.remotePort,
                                                                 o.runningModeServer,
                                                                 o.AFTMode,
                                                                 o.AFTHybrid)); 
      if (isLog)
        Trace.println(128,
"*** ProxyEngine: Starting client socket service thread..."); 
      clientSideThread.start();
    }
    
    // After the break, socketClientSide is the wake-up connection from CommandHandler rather than
    // a relayed one, so no handler thread owns it and it is closed here.
    if ((socketClientSide!=null) && (!socketClientSide.isClosed()) ) {
      socketClientSide.close();
      System.out.format( "%s%s%s%n", "Last open socket(", 
                         socketClientSide.toString(), ") closed" );
      if (isLog) {
        Trace.println(128,
"*** ProxyEngine: Last open socket(" + socketClientSide.toString() + ") closed");
      }
    }
      
    // removing from Vector the last accepted socket, which
    // was closed above
    vSockets.remove(socketClientSide);
      
    try {
      // Each pass closes the first socket still listed and sleeps 1 ms; the close makes that
      // connection's ClientSideHandler stop reading, and its finally block removes the socket, so
      // the loop moves on. A head socket that is already closed is only waited on until its thread
      // removes it.
      while (!vSockets.isEmpty()) {
        // Close the sockets still in use by client side threads. Each thread
        // removes its socket from vSockets when it finishes.
        Socket s = (Socket) vSockets.firstElement();
        if ((s != null) && (!s.isClosed())) {
          s.close();
        }
        if (isLog) {
          Trace.println(128, "*** ProxyEngine: Closing socket " +
              s.toString());
        }
        // give the client side threads time to remove their sockets
        Thread.sleep(1); // needed for thread synchronization
      }      
    } catch (NoSuchElementException ne) {
      // firstElement() throws this when a handler removes the last socket between the isEmpty()
      // check and that call, so the race is treated as the normal end of the loop.
      Trace.printException(ne);
      System.out.format( "%s%n", "Closed the last open data socket");
    }
      
    // Closed only after every relay thread has removed its socket; Start returning after this is
    // what lets CommandHandler's join complete.
    listeningSocket.close();
    System.out.format( "%s%n", "Listening socket closed");
  }

  /**
   * Runs as a separate process: it connects to control port 9999 on localhost, sends the stop line
   * and waits until the engine has finished. A failure to connect ends the process with exit
   * status 1.
   */
  static void Stop() throws IOException {
    Socket socket = null;
    PrintWriter out = null;
    BufferedReader in = null;

    try {
      socket = new Socket("localhost", 9999);      
      out = new PrintWriter(socket.getOutputStream(), true);
      in = new BufferedReader(
          new InputStreamReader(socket.getInputStream()));
    } catch (UnknownHostException e) {
      Trace.printException(e);
      System.err.println("Don't know about host: localhost.");
      System.exit(1);
    } catch (IOException e) {
      Trace.printException(e);
      System.err.println("Couldn't get I/O for the connection to: localhost.");
      System.exit(1);
    }

    System.out.println("Sending stop command to the engine...");

    // The PrintWriter was built with auto-flush, so println sends the line at once; the text must
    // match exactly what CommandHandler compares against.
    out.println("go away!");

    try {
      // CommandHandler never writes a reply, so this read returns null once it closes the control
      // connection and nothing is printed; the call serves as the wait for shutdown.
      String fromServer = in.readLine();
      if (fromServer!=null)
        System.out.format( "Reply for stop request: %s%n", fromServer );
    } catch (IOException e) {
      Trace.printException(e);
      System.out.println("IOException in controller!");
    }

    out.close();
    in.close();
    socket.close();
    System.out.println("Engine stopped.");    
  }

  
  /**
   * Loads a java.util.Properties file and overwrites only the settings whose keys are present; key
   * names are case-sensitive. Any exception, such as a missing file or a non-numeric port, is
   * printed and swallowed, and settings assigned before the failing key keep their new values.
   */
  static void loadCfgFile(String path, StartParameters o)  {
    try {
      if (path == null) return;
      String separator = System.getProperty("file.separator");
      // A path counts as absolute when it starts with the separator or has ':' at index 1 and the
      // separator at index 2; anything else is resolved against user.dir. For example
      // "sshproxy.props" (indexOf gives -1) becomes user.dir, separator, name, while
      // "C:\cfg\p.props" with "\" as separator is kept as it is.
      if((path.indexOf(separator)!=0) && 
         (path.indexOf(separator)!=2 || (path.indexOf(":")!=1) )) {
          path=System.getProperty("user.dir")+separator+path;   
      }

      Properties props=new Properties();
      FileInputStream in = new FileInputStream(new File(path));
      try {
        props.load(in);
      } finally {
        in.close();
      }
      
      String value=null;
      // Only "client", in any case, changes the mode; any other value leaves it as it was, so a
      // file cannot switch back to server mode after -c.
      if((value=props.getProperty("Mode"))!=null) 
      {        
       if(((String)value).equalsIgnoreCase("client")) {
          o.runningModeServer = false;
        }
      }
      if((value=props.getProperty("LocalAddress"))!=null) o.localAddress = value;
      // A value that is not a whole number throws NumberFormatException, which the catch below
      // handles, so RemoteAddress, RemotePort and every later key are then not read.
      if((value=props.getProperty("LocalPort"))!=null) o.localPort = Integer.parseInt(value);

      if((value=props.getProperty("RemoteAddress"))!=null) o.remoteAddress = value;
      if((value=props.getProperty("RemotePort"))!=null) o.remotePort = Integer.parseInt(value);
      
      // Only "Pass" turns AFT off (key MPHMode, as the usage text shows).
      if((value=props.getProperty("MPHMode"))!=null) 
      {        
       if(((String)value).equalsIgnoreCase("Pass")) {
          o.AFTMode = false;
        }
      }
      // off or false gives 0 and on or true gives 1, ignoring case; any other value keeps the
      // current setting, which is -1 (auto) unless set before.
      if((value=props.getProperty("MPHHybrid"))!=null) 
      {        
       if(((String)value).equalsIgnoreCase("off") || ((String)value).equalsIgnoreCase("false")) {
          o.AFTHybrid = 0;
        }
        else if(((String)value).equalsIgnoreCase("on") || ((String)value).equalsIgnoreCase("true")) {
           o.AFTHybrid = 1;
        }
      }      

      if((value=props.getProperty("TraceFile"))!=null) 
          o.traceFile = value;
        // Used only together with TraceFile; Start enables tracing only when both are set.
        if((value=props.getProperty("TraceLevel"))!=null) 
          o.traceLevel =  Integer.parseInt(value);
        
        if((value=props.getProperty("RootForRemoteTrace"))!=null) 
          o.rootForRemoteTrace = value;
              
      
      in.close();
    }
    catch(Exception x) {
      Trace.printException(x);
      System.err.println(x);
      System.err.println("Using default values:");
    }
  }

  /**
   * args[0] is the action, so scanning starts at index 1; unrecognised arguments are ignored and
   * later switches override earlier ones. The -local=, -remote= and -cfg_file= prefixes are
   * matched case-sensitively, while -c and -pass ignore case.
   */
  static void readStartParams(String[] args, StartParameters o) {
    try {
      if (args.length>1) {
        for(int i=1; i<args.length ; i++)
        {
          String s=args[i];
          if (s.equalsIgnoreCase("-c")) {
          	o.runningModeServer  = false;
          }
          else if (s.startsWith("-local=")) {
          	// "-local=localhost:3333" leaves "localhost:3333" after the 7-character prefix and
          	// splits into "localhost" and "3333"; a value that does not split into exactly two
          	// parts, such as one without a colon or an IPv6 literal, leaves both fields unchanged.
          	String [] addr = s.substring(7).split(":");
          	if(addr.length==2)
            {
            	o.localAddress = addr[0];
            	o.localPort = Integer.parseInt(addr[1]);
            }
          }
          else if (s.startsWith("-remote=")) {
        	  	String [] addr = s.substring(8).split(":");
        	  	if(addr.length==2)
        	  	{
                	o.remoteAddress = addr[0];
                	o.remotePort = Integer.parseInt(addr[1]);
            	}
          } 
          else if (s.equalsIgnoreCase("-pass")) {
          	o.AFTMode  = false;
          } 
          else if (s.startsWith("-cfg_file=")) {
          	// Arguments after -cfg_file are not read; values from the file override switches given
          	// before it.
          	loadCfgFile(s.substring(10), o);
          	break;
          } 
        }
      }
    } catch (NumberFormatException e) {
      Trace.printException(e);
      System.err.println("Port must be an integer!");
      // A bad port in -local or -remote ends the process with exit status 4; parse errors in the
      // config file never reach here because loadCfgFile catches its own.
      System.exit(4);
    }
  }
  
  /**
   * Dispatches on args[0]: -start runs the engine in this process, -stop tells an engine already
   * running to shut down, and a missing or unknown action prints usage and exits with status 1 or
   * 2.
   */
  public static void main(String[] args) {    
    int mode=0;
    StartParameters cmdLineArgs=new StartParameters();
    
    if (args!= null) {
      if (args.length == 0) {
        displayUsage();
        System.exit(1);
      }
      else
      {
        String action=args[0];
        if(action.equalsIgnoreCase("-stop"))
          mode=1;
        else if(action.equalsIgnoreCase("-start"))
        {
          mode=0;
          readStartParams(args, cmdLineArgs);
        }
        else
        {
          displayUsage();
          System.exit(2);
        }
      }
    }    
    
    // A null args array leaves mode at 0, so that case starts the engine with default settings.
    if (mode != 0) {
       try {
           Stop();
         } catch (IOException x) {
           Trace.printException(x);
           x.printStackTrace();
         }
    } else {
       try {
           Start(cmdLineArgs);
         } catch (Exception x) {
           Trace.printException(x);
           x.printStackTrace();
         }    	
       // The trace's writer thread would keep the JVM running after a stop.
       Trace.close();
    }
  }


/***********************************************************************/
    
  private static class ClientSideHandler implements Runnable{      
    private Socket socketClientSide = null;
    private Vector<Socket> clientSockets = null;
    private int serverPort=2022;
    private String serverAddress="localhost";
    private boolean runningModeServer=true;
    private boolean AFTMode=true;
    private int AFTHybrid=-1; // -1 - auto, 0 - off, 1 - on
    
    public ClientSideHandler(Vector<Socket> clientSockets, 
                             String serverAddress, 
                             int serverPort,
                             boolean runningModeServer,
                             boolean AFTMode,
                             int AFTHybrid) {
      // Takes the most recently appended socket as its own, so it must be built on the accepting
      // thread right after the add and before the next accept; the Vector is kept so run() can
      // remove that socket when finished.
      this.socketClientSide = clientSockets.lastElement();
      this.clientSockets=clientSockets;
      this.serverPort=serverPort;
      this.serverAddress=serverAddress;
      this.runningModeServer=runningModeServer;
      this.AFTMode=AFTMode;
      this.AFTHybrid = AFTHybrid;
    }

    /**
     * Opens the outbound connection, hands its input side to a ServerSideHandler thread for the
     * server-to-client direction, and copies client-to-server on this thread until end of stream
     * or an error. The finally block then closes the streams it uses, waits for the other
     * direction and removes the accepted socket from the shared Vector.
     */
    public void run() {
      Socket socketServerSide = null;
      InputStream isClientSide = null;
      InputStream isServerSide = null;
      OutputStream osClientSide = null;
      OutputStream osServerSide = null;
      Thread serversSocketsService = null;
      long cntInc = 0;
      long cntOut = 0;
      long startedAt = System.currentTimeMillis();

      boolean isLog = Trace.shouldTrace(128);
      if (isLog) {
        Trace.println(128,
"*** ProxyEngine: Client socket service thread - Running.");
      }

      
      try
      {
        osClientSide = socketClientSide.getOutputStream();
        isClientSide = socketClientSide.getInputStream();
        if (isLog) {
          Trace.println(128,
  "*** ProxyEngine: Client socket service thread - Retrieved input and output streams.");
          
          Trace.println(128,
"*** ProxyEngine: Client socket service thread - Creating server side socket.");
                    
        }
        if (runningModeServer == false) 
          // ProxyEngine runs as a Client, AFTSockets are needed for SSHProxyEngine
          // to be able to communicate with its peer SSHProxyEngine running as a Server
          socketServerSide = new AFTSocket();
        else         	// ProxyEngine runs as a Server, regular (client) sockets are good for
                        // communicating with the backend server.
          socketServerSide = new Socket();

        // Only client mode creates an AFTSocket here, so runningModeServer is false in this branch
        // and setAFTMode receives true when AFT mode is on.
        if (socketServerSide instanceof AFTSocket)
          if (AFTMode) {
            ((AFTSocket)socketServerSide).setAFTMode(!runningModeServer);
            if (isLog) {
              if (AFTHybrid == -1)
                Trace.println (128,  "*** ProxyEngine: Server socket "+
                	  			"Setting hybrid mode Auto");
              else if (AFTHybrid == 1)
                Trace.println (128,  "*** ProxyEngine: Server socket "+
                		  			"Setting hybrid mode on");
              else if (AFTHybrid == 0)
                Trace.println (128,  "*** ProxyEngine: Server socket "+
                  		  			"Setting hybrid mode Off");
            }
            if (AFTHybrid != -1)
              // if hybrid is not set to Auto
              ((AFTSocket)socketServerSide).setAFTHybridMode ((int)AFTHybrid==1);
            
          } else
            ((AFTSocket)socketServerSide).setAFTMode(false);

        if (isLog) {
          Trace.println(128,
  "*** ProxyEngine: Client socket service thread - Binding server side socket.");
        }
        socketServerSide.bind(null); // the system picks an ephemeral local port
        if (isLog) {
          Trace.println(128,
  "*** ProxyEngine: Client socket service thread - Connecting server side socket.");
        }
        // With no timeout, connect blocks until the remote end accepts or refuses; a host name
        // that cannot be resolved leaves the InetSocketAddress unresolved, and connect throws
        // UnknownHostException, caught below.
        socketServerSide.connect(new InetSocketAddress(serverAddress, serverPort));
        socketServerSide.setTcpNoDelay(true);
        if (isLog) {
          Trace.println(128,
  "*** ProxyEngine: Client socket service thread - retrive input and output streams from server side socket.");
        }
        osServerSide = socketServerSide.getOutputStream(); 
        isServerSide = socketServerSide.getInputStream();     
        // The reverse thread writes into the accepted socket's output stream, so both threads
        // share that connection, each using only its own direction.
        serversSocketsService = new Thread(
                                    new ServerSideHandler(isServerSide, osClientSide));

        if (isLog) {
          Trace.println(128,
  "*** ProxyEngine: Client socket service thread - Starting Server socket service thread.");
        }
        serversSocketsService.start();

        int inc = 0;
        byte[] buffer = new byte[65536];
        // Reset here so the reported duration covers only the copy phase, not stream setup and the
        // outbound connect.
        startedAt = System.currentTimeMillis();
        while (true) {
          if (isLog) {
            Trace.println(128,
    "*** ProxyEngine: Client socket service thread - Reading from input stream.");
          }
          inc = isClientSide.read(buffer, 0, buffer.length);
          // With a non-empty buffer, read blocks until it has at least one byte and returns -1
          // only at end of stream, so this test ends the loop when the client closes its side.
          if (inc <=0) {
            if (isLog) {
              Trace.println(128,
    "*** ProxyEngine: Client socket service thread - "
        + Integer.toString(inc) + " bytes read.  Stop reading more bytes and exit");
            }
            break;
          } else {
            cntInc+=inc;
            if (isLog) {
              Trace.println(128,
    "*** ProxyEngine: Client socket service thread - " + 
    Integer.toString(inc) + " bytes read.  Writing to server side output stream");
            }
            // Each chunk is written in full before the next read; cntInc and cntOut differ only
            // when a write throws after the count was added.
            osServerSide.write(buffer, 0, inc);
            cntOut += inc;
            if (isLog) {
              Trace.println(128,
    "*** ProxyEngine: Client socket service thread - Bytes writing to server side output stream");
            }
          }
        } // end of while
      } // end of try
      catch(java.net.UnknownHostException ex) {
        Trace.printException(ex);
      }
      catch(SocketException ex) {
        Trace.printException(ex);
      }
      catch(IOException ex) {
        Trace.printException(ex);
      }
      finally
      {
        // Runs whether copying ended normally or with an exception, so every connection reports
        // its counts.
        threadMessage("\n***\n***\nFinished transferring.  "
        		+ "Bytes read from source = "
                + Long.toString(cntInc)+", Bytes written to destination = "+
                Long.toString(cntOut)+", duration = "+
                Long.toString(System.currentTimeMillis() - startedAt)+"ms.");

        try {
          // Closing a socket's stream closes the socket: this closes the accepted connection and
          // the outbound one, and closing the outbound one ends the ServerSideHandler's blocked
          // read so the join below returns.
          if (isClientSide!=null)
            isClientSide.close();
          if (osServerSide!=null)
            osServerSide.close();
          if ((serversSocketsService!=null) && (serversSocketsService.isAlive()))
            serversSocketsService.join();
          // Removing the socket only after the join tells Start's shutdown loop that both
          // directions of this connection have finished.
          clientSockets.remove(socketClientSide);
        }
        catch(IOException ex) {
          Trace.printException(ex);
          ex.printStackTrace();
        }
        catch(InterruptedException ex) {
          Trace.printException(ex);
          ex.printStackTrace();
        }        
      }
    }
  }
  
  /**
   * Copies bytes from the remote connection back to the accepted client on its own thread, started
   * by ClientSideHandler, until the remote side reaches end of stream or a read or write fails.
   */
  private static class ServerSideHandler implements Runnable{      
    private InputStream isServerSide=null;
    private OutputStream osClientSide=null;
    
    public ServerSideHandler(InputStream isServerSide, OutputStream osClientSide){
      this.isServerSide=isServerSide;
      this.osClientSide=osClientSide;
    }

    public void run(){

      boolean isLog = Trace.shouldTrace(128);
      long startedAt = System.currentTimeMillis();
      long cntInc = 0;
      long cntOut = 0;

      try
      {
        if (isLog) {
          Trace.println(128,
"*** ProxyEngine: Server socket service thread - Running.");
        }
        int inc = 0;
        byte[] buffer = new byte[65536];
        // Read from server side and send to client side
        while(true)
        {
          if (isLog) {
            Trace.println(128,
  "*** ProxyEngine: Server socket service thread - Reading from server side input stream");
          }
          // Returns -1 when the remote end closes, and throws when ClientSideHandler has already
          // closed the outbound socket.
          inc=this.isServerSide.read(buffer, 0, buffer.length);
          if(inc > 0)
          {
            cntInc += inc;
            if (isLog) {
              Trace.println(128,
  "*** ProxyEngine: Server socket service thread - " + 
  Integer.toString(inc) + " bytes read.  Writing to client side output stream");
            }
            this.osClientSide.write(buffer, 0, inc);

           cntOut += inc;
            if (isLog) {
              Trace.println(128,
  "*** ProxyEngine: Server socket service thread - Bytes written to client side output stream");
            }

          }
          else {
            if (isLog) {
              Trace.println(128,
  "*** ProxyEngine: Server socket service thread - "
        + Integer.toString(inc) + " bytes read.  Stop reading more bytes and exit.");
            }
            break;
          }
        }
      }
      catch(SocketException ex){
        Trace.printException(ex);
      }
      catch(IOException ex){
        Trace.printException(ex);
      } finally {
        threadMessage("\n***\n***\nFinished Transferring.  Bytes received = "+
            Long.toString(cntInc)+", Bytes Read = "+Long.toString(cntOut)
            +", duration = "+Long.toString(System.currentTimeMillis()-
            startedAt)+"ms.");

        try {
          // Closing the client output stream closes the accepted socket, which also ends a
          // ClientSideHandler read still waiting there when the remote end hung up first.
          if (this.osClientSide!=null)
            this.osClientSide.close();
          if (this.isServerSide!=null)
            this.isServerSide.close();          
        } catch(IOException ex) {
          Trace.printException(ex);
          ex.printStackTrace();
        }
        
      }
  }
  }

  /**
   * Waits for the stop command on a loopback control port and, when it arrives, clears the shared
   * ListenFlag and wakes the accept loop in Start, then waits for the main thread to finish before
   * releasing the control connection.
   */
  private static class CommandHandler implements Runnable{
    private ListenFlag listening = null;
    private int listeningPort=0;
    private String listeningAddress=null;
    private Thread mainThread = null;
    
    public CommandHandler(ListenFlag listeningFlag, String lAddress, 
                          int lPort, Thread mThread){
      this.listening = listeningFlag;
      this.listeningAddress = lAddress;
      this.listeningPort = lPort;
      this.mainThread = mThread;
    }

    public void run(){
    	Socket executorSocket = null;
    	ServerSocket cmdHandlerServerSocket = null;
    	Socket cmdHandlerClientSocket = null;
    	BufferedReader in = null;
    	
		try {
			// Binds only the loopback interface, so only local processes can reach the port; if
			// port 9999 cannot be bound the IOException ends this thread with the flag still true
			// and the engine keeps accepting.
			cmdHandlerServerSocket = new ServerSocket(9999, 0, InetAddress.getByName("localhost"));
			// Only one control connection is accepted; after it, no other client is served on this
			// port.
			cmdHandlerClientSocket = cmdHandlerServerSocket.accept();
	
			in = new BufferedReader(new InputStreamReader(cmdHandlerClientSocket.getInputStream()));
	
			while(true) {
				String command = null;
				try {
					// Lines other than the exact, case-sensitive "go away!" are read and ignored.
					command = in.readLine();
				} catch (IOException e) {
					Trace.printException(e);
				}
				// End of stream, or a failed read, counts the same as "go away!", so any connection
				// to port 9999 that closes also stops the engine.
				if(command==null || command.equals("go away!"))
					break;
			}
			// The flag must be false before the wake-up connection is made, otherwise Start could
			// accept that connection while the flag is still true and start a relay for it.
			listening.setFlag(false);
			// connect to the listening socket so that the blocked accept() in Start() returns
			executorSocket = new Socket(listeningAddress, listeningPort);
		} catch (IOException e) {
			Trace.printException(e);
		} finally {
			try {
				// Joining first keeps the command connection open until Start() returns, which is
				// what Stop() waits on. Only a woken Start() returns, so nothing is joined unless
				// the wake-up connection was made.
				if (executorSocket != null) {
					if (this.mainThread.isAlive())
						mainThread.join();
					System.out.println("Main thread has finished.");
					if(! executorSocket.isClosed())
					    executorSocket.close();
				}
				// Closing the control connection here is what makes the waiting Stop() process
				// read end of stream and finish.
				if (in != null)
					in.close();
				if (cmdHandlerClientSocket != null)
					 cmdHandlerClientSocket.close();
				if (cmdHandlerServerSocket != null)
					 cmdHandlerServerSocket.close();
				 
			} catch (IOException e) {
				Trace.printException(e);
				e.printStackTrace();
			} catch (InterruptedException e) {
				Trace.printException(e);
				e.printStackTrace();
			}
		}
    }
  }
  
  
}
