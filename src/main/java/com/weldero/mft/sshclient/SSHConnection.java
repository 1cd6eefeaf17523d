package com.weldero.mft.sshclient;

import java.io.IOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * One SSH connection. run() on the "SSH Connection IO" thread connects, authenticates and then
 * dispatches incoming packets. Meanwhile caller threads open channels and send or receive through
 * the sessions in m_ChannelSessions, which are keyed by the local ids from getNextChannelID.
 */
public class SSHConnection implements Runnable {

	public Manager 				m_Manager = null;

    String              m_strhost;                              // holds hostname like www.foo.com
    int                 m_iPort;
    String              m_strUserName	= "";
    String 				m_strPassword	= "";
    String 				m_strServiceTicket = "";
    public String	 	m_strCertificatePfxFilename = "";
    public String	 	m_strPrivateKeyFileName;
    public String	 	m_strPublicKeyFileName;
    public String	 	m_strCertificatePassPhrase;
    /**
     * 0 password, 1 key files, 2 service ticket, 3 PFX certificate; connect rejects any other
     * value with code 3.
     */
    public int 			m_iAuthenticationType = 2;
    SSHTransport        m_transport;                            // transport object


	public boolean		m_bDoPrivileged = false;
	public boolean		m_bAFTMode = false;
	public boolean		m_bDoCompression = false;
	public boolean		m_bDoEncryption = true;
	public boolean		m_bUseMAC = false;


    Thread              m_InternalThread = null;                // thread to handle recv messages
    boolean             m_bConnected = false;				// indicates that the connection is established (socket connected, algorithms negociated, authenticated)
    boolean             m_bTransportConnect = false;			// indicates that the socket is connected
    boolean             m_bAuthenticated = false;			// indicates that the authentication has suceeded
    /**
     * Set by the first sendChannelClose; from then on, later closes on this connection send
     * nothing.
     */
    boolean				m_bChannelCloseSent = false;
    
    boolean             m_bStopThread = false;                  // set to true to stop hread
    private Timer		        m_KeepAliveTimer = null;


    // The IO thread and caller threads use this map at the same time.
    Map<Integer, ChannelSession>	m_ChannelSessions = new ConcurrentHashMap<Integer, ChannelSession>();

    /**
     * Pre-incremented, so ids start at 1; an int overflow would wrap to negative ids.
     */
    private int         m_iChannel;                             // last channel id handed out


    // main entry point for test program
    public static void main(String[] args) throws IllegalBlockSizeException, BadPaddingException, IOException
    {
		
		// Test driver. It connects through Manager with fixed settings and opens a telnet session.
		// It then prints each entry taken from the worker's m_dataList and sends "dir /s" once
		// after the first "Administrator>" prompt.
		int				iServerChannel = 0;
		String          strData = "";
		String			strMessage;
		int				iFinished = 0;
		int				iDirSent  = 0;

		String          host;
		int             port;
		
		boolean         bSuccess = false;
		
		int             iIndex;
		
		port            = 22;

		host            = args.length == 0? "localhost":args[0];
		
        Trace.println(1, "\n*** SSH.Connection: Connecting to " + host + ":" + port +  " ...");
        
		Manager		clientManager = new Manager();
		
		clientManager.setDoPrivileged(false);
		clientManager.setHostname(host);
		clientManager.setPort(22);
		clientManager.setHTTPPort(80);
		clientManager.setProtocol("http");
		clientManager.setUsername("administrator");
		clientManager.setPassword("admin");
		clientManager.setTimeout(10);
	
		/* Connect to server
		 * return value
		 * 0 = connection success
		 */
		int		iResult = 0;
		bSuccess = false;
		iResult = clientManager.connectToServer();
		if (iResult == 0)
			bSuccess = true;

		if (bSuccess == true)
		{
		    Trace.println( 1, "\nSSH.Connection: Connection succeeded\n");
			// open the channel for transferring text data and commands: default is telnet-administration channel
			iServerChannel = clientManager.startTelnetSession();
			// -1 from startTelnetSession means no channel was opened.
			if (iServerChannel == -1)
			{
			    Trace.println( 1, "\nSSH.Connection: Unable to create channel session\n");
			    Trace.println( 1, "\nSSH.Connection: Exiting program\n");
			    Trace.close();
			    System.out.println( "\nSSH.Connection: Exiting program\n");
				System.exit(0);		// Just exit, program failed to create channel session for telnet
			}

			/*---------------------------------------------------------------
			* Start up thread to send user commands
			*---------------------------------------------------------------
			*/
			Worker task = new Worker(clientManager, iServerChannel);
			
			// launch thread to process client commands
			new Thread(task).start();
			
			// receive from server and display on console

			synchronized(task.m_dataList)
			{
			    try
			    {
			         // iFinished never changes, so the loop ends only through the break on stop or
			         // on an empty list.
			         while (iFinished == 0)
			         {
			            //	Wait for data or command to be added to the dataList queue
			            while (!task.m_bStopped && (task.m_dataList.isEmpty()))
			            {
			                task.m_dataList.wait();
			            }

			            // Done, received stop signal.
			            if (task.m_bStopped == true || task.m_dataList.isEmpty() == true)
			                break;

			            // Get the data and display
			            strMessage = "";
			            synchronized(task.m_dataList)
						{
			                // Remove and display the data in the dataList queue
			                strData = new String(task.m_dataList.remove(0));

			                System.out.print(strData);
						}

			            iIndex = strData.indexOf("Administrator>");
						
						// Send dir /s command after first "Administrator>"prompt is received
						if (iIndex != -1 && iDirSent == 0)
						{

							byte[]			bSendData;
							bSendData = "dir /s\r\n".getBytes();              // show all files in nested directory
							clientManager.sendData(iServerChannel, bSendData);
							iDirSent = 1;
						}

			         }
			    } catch (InterruptedException ie)
			    {
			        System.out.println("Interrupted Exception will stop");
			        Trace.printException(ie, "SSH.Connection: Error: Interrupted Exception, stopping: ");
			        if (Trace.shouldTrace(1))
			        	ie.printStackTrace(Trace.out());
			        clientManager.stop();
			        System.exit(0);
			    }
			}
			clientManager.stop();

		} else
		{
		    Trace.println( 1,  "\nSSH.Connection: Connection failed\n");

			// Program failed to create a connection, jump below to end program
		}

	    Trace.close();
	    System.out.println ( "\nSSH.Connection: Exiting program\n");
		System.exit(0);
    }

	/**
	 * Keep-alive sends SSH2_MSG_IGNORE immediately and then every 30 seconds on a Timer thread.
	 * Enabling twice keeps the single timer. Disabling cancels it, and a cancelled Timer cannot be
	 * rescheduled, so the next enable creates a new one.
	 */
	public void enableKeepAlive(boolean bEnable)
	{

		synchronized (this)
		{
			if (bEnable == true)
			{

				// if this is already enabled then just return
				if (m_KeepAliveTimer == null)
				{
					m_KeepAliveTimer = new Timer();

					m_KeepAliveTimer.schedule(new KeepAliveTask(this), 0, 30 * 1000/*ms*/);
				}
			}
			else
			{
				if (m_KeepAliveTimer == null)
					return;
				m_KeepAliveTimer.cancel();
				m_KeepAliveTimer = null;

			}

		}

	}

	private class KeepAliveTask extends TimerTask
	{
		SSHConnection m_Connection;

		KeepAliveTask(SSHConnection connection)
		{
			m_Connection = connection;
		}

		public void run()
		{
			try
			{
				// Exceptions are caught here because an exception escaping a TimerTask ends the
				// Timer thread and all later keep-alives.
				m_Connection.sendIgnore();
			}
			catch (Exception e)
			{
				Trace.printf(2, "SSH.Connection: (KeepAlive): Failed. (sftp channel) %d\n", m_Connection.m_iChannel );
			}
		}
	}

    // constructor
    public SSHConnection( Manager  manager, String strhost, int port,  String strUserName,  String strPassword)
    {
        m_Manager = manager;
    	m_strhost = strhost;
        m_iPort   = port;
        m_strUserName = strUserName;
        m_strPassword = strPassword;
        m_iAuthenticationType = 0;
    }
    // constructor
    public SSHConnection( Manager manager, String strhost, int port,  String UserTicket[])
    {
    	// UserTicket needs at least two entries: the user name, then the service ticket.
    	m_Manager = manager;
    	m_strhost = strhost;
    	m_iPort   = port;
    	m_strUserName = UserTicket[0];
    	m_strServiceTicket = UserTicket[1];
    	m_iAuthenticationType = 2;
    }
    public SSHConnection( Manager manager, String pfxFileName, String passPhrase, String strhost, int port)
    {
    	// Certificate login (type 3); the user name stays empty.
    	m_Manager = manager;
    	m_strhost = strhost;
    	m_iPort   = port;
    	m_strCertificatePfxFilename = pfxFileName;
    	m_strCertificatePassPhrase = passPhrase;
    	m_iAuthenticationType = 3;
    }

	public void closeChannel(int iChannel)
	{

		// No-op unless connected; an exception marks the connection as not connected.
		if (m_bConnected == false)
			return;

		if (m_transport == null)
			return;


		Trace.printf(2, "SSH.Connection: (closeChannel): closing channel %d\n", iChannel);

		try
		{
			ChannelSession session =  m_ChannelSessions.get(iChannel);
			if( session != null)
			{
				sendChannelClose(session.m_iSenderChannel);
	    		session.notifyChannelClose();
	    		m_ChannelSessions.remove(iChannel);
			}

		}
		catch( Exception e)
		{
			Trace.printException(e, "SSH.Connection: Error: ");
			if (Trace.shouldTrace(1))
				e.printStackTrace(Trace.out());
			m_bConnected =false;
		}
		return;
	}

	protected void removeSession(int channel)
	{
		// Removes the session without sending SSH2_MSG_CHANNEL_CLOSE or waking its waiters.
		try
		{

			ChannelSession session =  m_ChannelSessions.get(channel);
			if( session != null)
			{
		    	Trace.printf(2, "SSH.Connection: (removeSession): removing session(sftp channel) %d\n", channel);
				m_ChannelSessions.remove(channel);
			}
			else
		    	Trace.printf(2, "SSH.Connection: (removeSession): session(sftp channel) %d not found, not removed\n", channel);

		}
		catch( Exception e)
		{
			Trace.printException(e, "SSH.removeSession: ");
			if (Trace.shouldTrace(1))
				e.printStackTrace(Trace.out());
		}

	}


	/**
	 * Closes the socket and wakes every session's waiters, then disconnects the transport. The
	 * flags and m_transport are reset in finally even if this throws. With no sessions the loop
	 * body never runs, and only m_transport.disconnect() ends the link.
	 */
	protected void disconnect()
	{
		ChannelSession	session = null;

		if (m_transport == null)
			return;

		if( m_bConnected == false)
			return;

		try
		{

			//clear sessions and send event if waiting.
			for (Map.Entry<Integer, ChannelSession> entry : m_ChannelSessions.entrySet())
			{
				session = entry.getValue();

				// end the thread as well as method call
				if (m_transport != null)
				{
					m_transport.m_SocketServer.close();
				}

				if( session != null)
					session.notifyChannelClose();
			}

		    m_bConnected = false;
		    m_bStopThread = true;
			m_transport.disconnect();
			m_transport = null;		// release the transport stuff

		}
		catch( Exception e)
		{
			Trace.printException(e, "SSH.disconnect: ");
			if (Trace.shouldTrace(1))
				e.printStackTrace(Trace.out());
		}
		finally
		{
			m_bConnected = false;
			m_bStopThread = true;
			m_transport = null;		// release the transport stuff

		}
	}

    public void setDoPrivileged(boolean val)
    {
    	m_bDoPrivileged = val;
    }

    public boolean isConnected()
    {
    	return m_bConnected;
    }

    public boolean isTransportConnected()
    {
    	return m_bTransportConnect;
    }

    public boolean isAuthenticated()
    {
    	return m_bAuthenticated;
    }

    public void startConnectionThread()
    {
    	new Thread( this, "SSH Connection IO").start();
    }

    /**
     * Only sets the flag. run() tests it between packets, so the IO thread leaves once the next
     * packet is handled or the read fails. run() also resets the flag after connect, so a call
     * made before connect finishes is lost.
     */
    public void shutDown()
    {
    	//disconnect internal cleared in stop connection thread.
    	m_bStopThread = true;
    }
    /*---------------------------------------------------------------------------------------
    connect
    -----------------------------------------------------------------

        Opens the transport to m_strhost:m_iPort and authenticates with the
        configured authentication type.
        Returns 0 on success, otherwise an error code.
    */
    public int connect()
	{
		// Return codes: 0 success, 2 socket or negotiation failure, 3 authentication failed or
		// unsupported type, 4 bind, 5 no route, 6 port unreachable, 7 connect exception, 8 unknown
		// host, 9 banner not starting with "ssh-". run() posts this code to the manager's status
		// queue.
		boolean		bInitialResult = false;

		m_bTransportConnect = false;
		m_bConnected = false;

	    Trace.printf(1, "SSH.Connection:  (connect): connecting to: %s, port: %d, timeout: %d, priv: %4$b, aft: %5$b\n",
				 this.m_strhost,
				 this.m_iPort,
	             SSHConstants.m_iSocketTimeOut,
	             m_bDoPrivileged,
	             m_bAFTMode);

		try
		{
				m_transport = new SSHTransport(m_Manager,  m_strhost, m_iPort,
						SSHConstants.m_iSocketTimeOut, m_bDoPrivileged, m_bAFTMode);

			// The transport constructor records a socket failure instead of throwing. Rethrowing
			// it routes it through the same catch clauses and return codes.
			if (m_transport.m_ConnectionException != null)
				throw m_transport.m_ConnectionException;
			
		}
		catch (BindException bindEx)
		{
			System.out.printf(Trace.timeStamp(true) + "*** Connection failed:  Bind exception %s(port %d) Reason: %s\n", m_strhost, this.m_iPort, bindEx.getMessage());
			Trace.printException(bindEx, String.format("*** Connection failed:  Bind exception %s(port %d) ", m_strhost, this.m_iPort));
			if (Trace.shouldTrace(1))
				bindEx.printStackTrace(Trace.out());
			m_transport = null;
			return 4;
		}
		catch( ConnectException connectEx)
	    {
	    	System.out.printf(Trace.timeStamp(true) + "*** Connection failed:  Connection exception %s(port %d) Reason: %s\n", m_strhost, this.m_iPort, connectEx.getMessage());
	    	Trace.printException(connectEx, String.format("*** Connection failed:  Connect exception %s(port %d) ", m_strhost, this.m_iPort));
			if (Trace.shouldTrace(1))
				connectEx.printStackTrace(Trace.out());
			m_transport = null;
			return 7;
	    }
		catch( NoRouteToHostException routeEx)
		{
			System.out.printf(Trace.timeStamp(true) + "*** Connection failed: Route exception %s(port %d) Reason: %s\n", m_strhost, this.m_iPort, routeEx.getMessage());
			Trace.printException(routeEx, String.format("*** Connection failed:  Route exception %s(port %d) ", m_strhost, this.m_iPort));
			if (Trace.shouldTrace(1))
				routeEx.printStackTrace(Trace.out());
			m_transport = null;
			return 5;
		}
		catch( PortUnreachableException portUnreachableEx)
		{
			System.out.printf(Trace.timeStamp(true) + "*** Connection failed: Port exception %s(port %d) Reason: %s\n", m_strhost, this.m_iPort, portUnreachableEx.getMessage());
			Trace.printException(portUnreachableEx, String.format("*** Connection failed:  Port exception %s(port %d) ", m_strhost, this.m_iPort));
			if (Trace.shouldTrace(1))
				portUnreachableEx.printStackTrace(Trace.out());
			m_transport = null;
			return 6;
		}
		catch( UnknownHostException unknownHostEx)
		{
			System.out.printf(Trace.timeStamp(true) + "*** Connection failed:  unknown host %s(port %d) Reason: %s\n", m_strhost, this.m_iPort, unknownHostEx.getMessage());
			Trace.printf(1, "SSH.Connection: Error: Caught unknown host %s - was connecting to %s:%d\n", unknownHostEx.toString(), this.m_strhost, this.m_iPort);
			if (Trace.shouldTrace(1))
				unknownHostEx.printStackTrace(Trace.out());
			m_transport = null;
			return 8;
		}
		catch( Exception e)
		{
			System.out.printf(Trace.timeStamp(true) + "*** Connection failed:  %s(port %d) Reason: %s\n", m_strhost, this.m_iPort, e.getMessage());
    		Trace.printException(e, String.format("*** Connection failed:  Exception %s(port %d) ", m_strhost, this.m_iPort));
			if (Trace.shouldTrace(1))
				e.printStackTrace(Trace.out());

			m_transport = null;
			m_Manager.m_strLastErrorMessage = e.getMessage();
			return 2;
		}

		// Set the member variables prior to initial connection

		m_transport.m_bDoCompression = m_bDoCompression;
		m_transport.m_bDoEncryption = m_bDoEncryption;
		m_transport.m_bUseMAC = m_bUseMAC;
			
		// True once the transport exists, even if negotiation below fails; only the start of
		// connect clears it.
		m_bTransportConnect = true;
		bInitialResult = m_transport.InitialConnection();
		if ( bInitialResult)
		{

			Authenticate authenticate =  new Authenticate(m_transport);

			authenticate.m_iAuthenticationType = this.m_iAuthenticationType;
			authenticate.m_strUserName = this.m_strUserName;
			// Only the credential fields of the selected type are handed over. Type 1 relies on
			// the key file names being set on the public fields before connect. Type 3 passes the
			// pass phrase in the password field.
			if(this.m_iAuthenticationType ==  2)
				authenticate.m_strServiceTicket = this.m_strServiceTicket;
			else if(this.m_iAuthenticationType ==  0)
				authenticate.m_strPassword = this.m_strPassword;
			else if(this.m_iAuthenticationType ==  1)
			{
				authenticate.m_strPrivateKeyFileName = this.m_strPrivateKeyFileName;
				authenticate.m_strPublicKeyFileName = this. m_strPublicKeyFileName;
			}
			else if(this.m_iAuthenticationType ==  3)
			{
				authenticate.m_strCertificatePfxFileName = m_strCertificatePfxFilename;
				authenticate.m_strPassword = this. m_strCertificatePassPhrase;
			}
			else
			{
				// Authentication is not supported.
				try
				{
					m_transport.Close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				m_transport = null;
				Trace.println( 1, "SSHConnection.connect: failed: invalid authentication.  ");
				return 3;
			}


			System.out.println(Trace.timeStamp(true) + " ****   SSHConnection: Do Authentication");

			// do the authentication ... this will loop until completed or fail.
			m_bAuthenticated = authenticate.doAuthentication();

			System.out.println(Trace.timeStamp(true) + " ****   SSHConnection: Authentication Done");

			if( m_bAuthenticated != true)
			{
				Trace.printf(1, "SSH.Connection: (connect): authentication failed\n");
				try
				{
					m_transport.Close();
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				m_transport = null;
				return 3;
			}
			// set the connection success flag
			m_bConnected = bInitialResult;

			return 0;	//	success
		}
		else
		{
			Trace.printf(1, "SSH.Connection: (connect): initial connect failed\n");

			String strBannerTest = m_transport.get_SSHServerBanner();
			// Closed as on the other failure paths; an AFT socket's threads end only then.
			try
			{
				m_transport.Close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			m_transport = null;

			// the server did not answer with an SSH banner (none at all when the peer closed
			// first: that is a socket failure, 2)
			if(strBannerTest != null && strBannerTest.toLowerCase().startsWith("ssh-") != true)
			{
				   if (Trace.shouldTrace(1))
					   Trace.printf(1, "SSH.Connection: Error: Caught Protocol mis-match, server banner: %s - was connecting to %s:%d\n", strBannerTest, this.m_strhost, this.m_iPort);

					return 9; // server is not an SSH-2.0 server
			}
			else
				return 2;
		}
	}



	public boolean DataAvailable( int					iChannel          // which channel we are sending on
							)
	{
		   // False for an unknown channel.
		   ChannelSession session  = null;

		   session =  m_ChannelSessions.get(iChannel);
		   if(session != null)
			   return session.DataAvailable();
		   else
			   return false;

	}

	/**
	 * Returns buffered data at once. Otherwise it waits in 5-second slices, sending
	 * SSH2_MSG_IGNORE after each empty slice so the link stays active during an idle wait. An
	 * empty array can mean paused, EOF or close, an exception, or an unknown or unstarted channel,
	 * and callers cannot tell these apart.
	 */
	public byte[]  receiveData(int	iChannel)          // which channel we are receiving
    {
        ChannelSession      session ;
        int					iResult;

        session =  m_ChannelSessions.get(iChannel);
        // data the server sent before it ended the channel is still handed on
        if(session != null && !session.m_bChannelStarted && session.m_InputBuffer.length() > 0)
        	return readInputBuffer(session);
        if(session != null && session.m_bChannelStarted )
        {
        	try
        	{
	        	byte[]		data = readInputBuffer(session);
	        	if (data.length  != 0)
	        	{
					Trace.printf(8, "SSH.Connection: (receiveData): returning buffered data: %d bytes\n", data.length);
					return data;
	        	}else
	        	{

	        		iResult = 0;
	        		Trace.printf(8, "SSH.Connection: (receiveData): waiting for data\n");
	        		ChannelSession.WaitResult wr;
	            	do
		            {
						if( session.isPaused() == true)
						{
							Trace.printf(8, "SSH.Connection: (receiveData): Return empty buffer: Paused.\n");
							return new byte[0];                                   // return empty
						}

	            		// Wait for data to be added to the input buffer or for error
		            	wr = session.waitForChannelData(5000);
		            	switch (wr)
						{
						case TIMEOUT:
							sendIgnore();
							break;
						case SUCCESS:
		            			iResult = 1;
		            		break;
						default:
		            			iResult = 0;		//channel or error
						}
		            }while (wr == ChannelSession.WaitResult.TIMEOUT);

	        		if(iResult == 0)
	        		{
	        			Trace.println( 1, "SSH.Connection: (receiveData): received Channel EOF or Channel close");
	        			return new byte[0];                                   // return empty
	        		}

	        		Trace.printf(8, "SSH.Connection: (receiveData): returning data from network\n");
	        		return readInputBuffer(session);
	        	}



        	}catch( Exception e)
        	{
        		Trace.println( 1, "SSH.Connection: (receiveData): caught an exception " + e.getMessage());
        		if (Trace.shouldTrace(1))
        			e.printStackTrace(Trace.out());
        		return new byte[0];
        	}
        }
        else		// if session is null or session is not started then return
            return new byte[0];                   // return empty
    }


    /**
     * Drains everything buffered for the channel into one array and clears the buffer. Returns an
     * empty array when nothing is buffered.
     */
    private byte[] readInputBuffer(ChannelSession session)
	{
		synchronized(session.m_InputBuffer)  // protect the input buffer
		{

			session.consumeChannelData();
			int		iSize = session.m_InputBuffer.length();
			if (iSize > 0)
			{
				session.m_InputBuffer.flip();
				byte[]		data = new byte[iSize];
				session.m_InputBuffer.get(data);
				session.m_InputBuffer.clear();
				// a session the server has ended is dropped once its data is handed on
				if (!session.m_bChannelStarted)
					m_ChannelSessions.remove(session.m_iChannel);
				return data;
			}
		}
		return new byte[0];
    }


    /**
     * Appends the data to the channel's output buffer and sends it. Returns -1 if not connected or
     * the channel is unknown, otherwise the sendChannelData result. Can block waiting for remote
     * window.
     */
    public int  sendData(
			int                 iChannel,          // which channel we are sending on
			byte[]				data               // holds the data to send
		) throws IllegalBlockSizeException, BadPaddingException, IOException
	{
		ChannelSession      session = null;

		if ( m_bConnected == false)
		{
			Trace.printf(1, "SFTP: (SSHConnection) sendData failed . not connected");
			return -1;
		}
		session =  m_ChannelSessions.get(iChannel);
		if( session== null)
		{
			Trace.printf(1, "SFTP: (SSHConnection) sendData failed . session is null");
			return -1;
		}

	    session.m_OutputBuffer.append(data);								//add the data to the channel buffer
		Trace.printf(8, "SSH.Connection: (sendData): sending %d bytes to channel %d\n", data.length, session.m_iSenderChannel );
		return sendChannelData(session) ;									// attempt to send the data
	}


	public void sendStringData( int               iChannel,           // which channel we are sending on
								String			  strData             // holds the data to send
								) throws IllegalBlockSizeException, BadPaddingException, IOException
	{
	  	 if ( m_bConnected == false)
		   {
		 	  Trace.printf(1, "SFTP: (SSHConnection) sendStringData failed . not connected");
		   	  return;
		   }
		 // getBytes() uses the platform default charset, and sendData's result is dropped.
		 sendData( iChannel, strData.getBytes());
		 return;
	}


	// construct and send a channel open request
	public ChannelSession startChannel(String Subsystem, int iPacketSize, int iWindowSize)
	{
		try
		{
			int iReducedWindowSize = iWindowSize - iWindowSize%(1024*8);
			int iReducedPacketSize = iPacketSize - iPacketSize%(1024*8);


			// The three quoted names are passed to the session as "http". Every other name opens a
			// plain "session" channel below, while these three use the quoted name itself as the
			// channel type.
			String subsystem = Subsystem;
			if(subsystem.equalsIgnoreCase("\"adm@opentext.com-\"") || subsystem.equalsIgnoreCase("\"s2s@opentext.com-\"") || subsystem.equalsIgnoreCase("\"rre@opentext.com-\""))
				subsystem = "http";

			ChannelSession session = new ChannelSession(m_transport, getNextChannelID(), iPacketSize, iWindowSize, subsystem);


			Trace.printf(2, "SSH.Connection: (startChannel): reducing specified windowsize by %d bytes\n", iWindowSize  % (1024* 8));

			Trace.printf(2, "SSH.Connection: (startChannel): reducing specified packetsize by %d bytes\n", iPacketSize  % (1024* 8));

			// The session is registered before the open request goes out, because the IO thread
			// looks it up by this id when the confirmation arrives.
			m_ChannelSessions.put(session.m_iChannel, session);

			Trace.printf(2, "SSH.Connection: (startChannel): sending channel open for channel %d, window=%d, packetsize=%d\n", session.m_iChannel, session.m_iLocalWindowSize, session.m_iLocalPacketSize );
			// Set before the open goes out: the IO thread moves it on (to "subsystem" or "pty-req")
			// when the confirmation arrives, and the later success is only taken for that request.
			session.m_strCurrentRequest = "none";
			// Every outgoing packet is built from Build to finalizeAndSend while holding the
			// m_transport lock. This keeps packets from the IO thread, the keep-alive timer and
			// caller threads from interleaving.
			synchronized( m_transport)
			{
				m_transport.Build(SSHConstants.SSH2_MSG_CHANNEL_OPEN);
				if(Subsystem.equalsIgnoreCase("\"adm@opentext.com-\"") || Subsystem.equalsIgnoreCase("\"s2s@opentext.com-\"") || Subsystem.equalsIgnoreCase("\"rre@opentext.com-\""))
					m_transport.put_string(Subsystem.getBytes());                // put channel subsystem
				else
					m_transport.put_string("session".getBytes());                // put channel type
				m_transport.put_int(session.m_iChannel);        // put channel id
				m_transport.put_int(session.m_iLocalWindowSize);
				m_transport.put_int(session.m_iLocalPacketSize);
				m_transport.finalizeAndSend();
			}

			Trace.printf(2, "SSH.Connection: (startChannel): waiting for channel started notification for channel %d, window=%d, packetsize=%d\n", session.m_iChannel, session.m_iLocalWindowSize, session.m_iLocalPacketSize );
			// Blocks until the IO thread reports the channel started. Null means it did not start
			// or an exception was thrown.
			if (!session.waitForChannelStarted())
				return null;
			else
				return session;
		}
		catch ( Exception e)
		{
			Trace.printf(1, "SFTP: (SSHConnection) sendStartChannel failed . exception " + e.getMessage());
			if (Trace.shouldTrace(1))
				e.printStackTrace(Trace.out());
			return null ;

		}
	}

	public synchronized int getNextChannelID()
	{
		return ++m_iChannel;
	}


	//       SSH2_MSG_CHANNEL_OPEN_CONFIRMATION
	private boolean readServerChannelOpenConfirmation( ) throws IOException, BadPaddingException, IllegalBlockSizeException
	{

		ChannelSession  session = null;
		int             iRecipientChannel;

		// verfiy that packet has proper type
		if(  m_transport.GetIncomingPacketType() != SSHConstants.SSH2_MSG_CHANNEL_OPEN_CONFIRMATION)
		{
				Trace.printf(1, "SFTP: (readServerChannelOpenConfirmation) exit . not confirmation message");
			return false;
		}

		// Fields follow the SSH channel-open-confirmation layout: our channel id, the server's
		// channel id, the initial window, then the maximum packet size. The server's id is what
		// all later outgoing channel messages address.
		iRecipientChannel = m_transport.get_int();                          //get the recipiant channel
		session =  m_ChannelSessions.get(iRecipientChannel);

		if(  session== null )
		{
			Trace.printf(1, "SFTP: (readServerChannelOpenConfirmation) exit . no session");
			return false;
		}

		//Parse out data for channel
        session.m_iSenderChannel            = m_transport.get_int();
        session.m_iInitialRemoteWindowSize  = session.m_iRemoteWindowSize  = m_transport.get_int();
        session.m_iRemotePacketSize         = m_transport.get_int();

        Trace.printf(2, "SSH.Connection: (ChannelOpenConfirmation): channel=%d, server channel=%d, remote window=%d, remote packetsize=%d \n",
        				m_iChannel, session.m_iSenderChannel, session.m_iRemoteWindowSize, session.m_iRemotePacketSize );

		// handle branch between session channel and subsystem channel
		if (session.m_strChannelRequestType.equalsIgnoreCase("term"))
		{
			// session channel: send first shell request packet
			sendPtyReqPacket(session.m_iSenderChannel, 24, 80, "vt100");
			session.m_strCurrentRequest = "pty-req";
		}
		else if (session.m_strChannelRequestType.equalsIgnoreCase("sftp"))
		{
			// sftp channel, send the sftp subsystem request
			sendSFTPRequest(session.m_iSenderChannel, session.m_strSubsystem);
			session.m_strCurrentRequest = "subsystem";
		}
		else if (session.m_strChannelRequestType.equalsIgnoreCase("http"))	//skip the subsystem/shell/pty request
		{
			session.m_bChannelStarted = true;									//skip the subsystem request
			session.notifyChannelStarted(1);
		}
		else
		{
			if (session.m_strChannelRequestType.isEmpty())
			{
				Trace.println(2, "SSH.Connection: ChannelRequestType is empty");
			}else
			{
				Trace.printf(1, "SSH.Connection: Unknown ChannelRequestType: %s \n", session.m_strChannelRequestType);
			}

			return false;	//notify chanel not started fail
		}
		return true;
	}


	//SSH2_MSG_CHANNEL_REQUEST - pty type request
	private void sendPtyReqPacket( int                iRecipientChannel,
							       int                iTerminalHeight,
							       int                iTerminalWidth,
							       String             strTerminalType
								 ) throws IOException, BadPaddingException, IllegalBlockSizeException
	{
		  Trace.printf(2, "SSH.Connection: (ChannelPtyRequest): server channel=%d, terminal type=%s, width=%d, height=%d \n", iRecipientChannel, strTerminalType, iTerminalWidth, iTerminalHeight);

		  if (!m_bConnected)
			  return;

		  synchronized( m_transport)
		  {
			m_transport.Build(SSHConstants.SSH2_MSG_CHANNEL_REQUEST);
			m_transport.put_int(iRecipientChannel);
			m_transport.put_string("pty-req".getBytes());
			m_transport.put_byte((byte)0x01);                       // want reply
			m_transport.put_string(strTerminalType.getBytes());
			m_transport.put_int(iTerminalWidth);
			m_transport.put_int(iTerminalHeight);
			// The two zeros are the pixel width and height. put_int(1) followed by put_byte(0)
			// writes the terminal-modes string by hand: length 1, holding the single end-of-modes
			// byte 0. The packet carries width before height, although the parameters list height
			// first.
			m_transport.put_int(0);
			m_transport.put_int(0);
			m_transport.put_int(1);
			m_transport.put_byte((byte)0);
			m_transport.finalizeAndSend();
		  }
		return;
	}

	private void sendShellReqPacket( int                iRecipientChannel
								 ) throws IOException, BadPaddingException, IllegalBlockSizeException
	{
		  Trace.printf(2, "SSH.Connection: (ChannelShellRequest): server channel=%d \n", iRecipientChannel);

		  if (!m_bConnected)
		  {
			  Trace.printf(1, "SFTP: (sendShellReqPacket) exit . not connected");
			  return;
		  }

			synchronized(m_transport)
			{
				m_transport.Build(SSHConstants.SSH2_MSG_CHANNEL_REQUEST);
				m_transport.put_int(iRecipientChannel);
				m_transport.put_string("shell".getBytes());
				m_transport.put_byte((byte)0x01);                       // want reply
				m_transport.finalizeAndSend();
			}
			return;

	}

	//SSH2_MSG_GLOBAL_REQUEST - landlord credential request
	public void sendLandlordCredentialReqPacket( String             strCredential
								 ) throws IOException, BadPaddingException, IllegalBlockSizeException
	{
		  // The reply arrives on the IO thread either as SSH2_MSG_GLOBALREQ_SUCCESS, queued with
		  // its payload on m_clientCommandNotificationQueue, or as SSH2_MSG_GLOBALREQ_FAILURE,
		  // posted as a status and queued there without payload.
		  Trace.printf(2, "SSH.Connection: (LandlordCredentialReq): global request\n");

		  if (!m_bConnected)
		  {
			  Trace.printf(1, "SFTP: (sendLandlordCredentialReqPacket) exit . not connected");
			  return;
		  }

		  synchronized(m_transport)
		  {
			m_transport.Build(SSHConstants.SSH2_MSG_GLOBAL_REQUEST);
			m_transport.put_string("getLandlordCredentials@weldero.com".getBytes());
			m_transport.put_string(strCredential.getBytes());
			m_transport.put_byte((byte) 0x01); // want reply
			m_transport.finalizeAndSend();
		  }
	}

	private void sendSFTPRequest( int                iRecipientChannel, String Subsystem
								 ) throws IOException, BadPaddingException, IllegalBlockSizeException
	{
		 Trace.printf(2, "SSH.Connection: (ChannelSFTPRequest): server channel=%d, subsystem=%s \n", iRecipientChannel, Subsystem);

		  if (!m_bConnected)
		  {
			  Trace.printf(1, "SFTP: (sendSFTPRequest) exit . not connected");
			  return;
		  }
		  synchronized(m_transport)
		  {
			m_transport.Build(SSHConstants.SSH2_MSG_CHANNEL_REQUEST);
			m_transport.put_int(iRecipientChannel);
			m_transport.put_string("subsystem".getBytes());
			m_transport.put_byte((byte)1);                       // want reply
			m_transport.put_string(Subsystem.getBytes());
			m_transport.finalizeAndSend();
		  }
			return;
	}



    private boolean readServerChannelSuccess( ) throws IOException, IllegalBlockSizeException, BadPaddingException
    {
    	ChannelSession  session = null;
        int             iRecipientChannel;

		// before reading packet type, we are assuming that the packet type and payload were just loaded
		if(  m_transport.GetIncomingPacketType() != SSHConstants.SSH2_MSG_CHANNEL_SUCCESS)
			return false;

		// Get the channel id
        iRecipientChannel = m_transport.get_int();
		session = m_ChannelSessions.get(iRecipientChannel);

		Trace.printf(2, "SSH.Connection: (ChannelReqSuccess): server channel=%d \n", iRecipientChannel);

		// verfiy session
		if(  session== null )
		{
			Trace.printf(1, "SFTP: (readServerChannelSuccess) exit . no session");
			return false;
		}

		// branch of the current request
		if(session.m_strCurrentRequest.equalsIgnoreCase("pty-req"))        // pty req = send shell request
		{
		  sendShellReqPacket(session.m_iSenderChannel);
		  session.m_strCurrentRequest = "shell";
		}
		else if (session.m_strCurrentRequest.equalsIgnoreCase("shell") || session.m_strCurrentRequest.equalsIgnoreCase("subsystem") )
		{
			    session.m_bChannelStarted = true;
				session.notifyChannelStarted(1);
		}
		else		//undefined type
		{
			 Trace.printf(1, "SFTP: (readServerChannelSuccess) exit Unkown request type. " + session.m_strCurrentRequest);
			 return false;
		}
    return true;
    }

    /**
     * Handles SSH2_MSG_CHANNEL_FAILURE, SSH2_MSG_CHANNEL_EOF and SSH2_MSG_CHANNEL_CLOSE alike. All
     * three carry the recipient channel first, and each ends the session locally and wakes its
     * waiters. A session still holding received data stays until receiveData hands it on. No close
     * is sent back.
     */
    private void readServerChannelFailure( )
    {

		int iRecipientChannel = m_transport.get_int();
		ChannelSession session =  m_ChannelSessions.get(iRecipientChannel);

		Trace.printf(1, "SSH.Connection: (readServerChannelFailure): server channel=%d \n", iRecipientChannel);
		if( session != null)	//close session
		{
			session.notifyChannelClose();
			synchronized(session.m_InputBuffer)
			{
				if (session.m_InputBuffer.length() == 0)
					m_ChannelSessions.remove(iRecipientChannel);			// remove session
			}
		}
    }

    /**
     * Only the recipient channel is read; the reason code and description stay unread in the
     * packet.
     */
    private void readServerChannelOpenFailure()
    {

    	int iRecipientChannel = m_transport.get_int();

		//clear session
    	ChannelSession  session = m_ChannelSessions.get(iRecipientChannel);

		Trace.printf(1, "SSH.Connection: (readServerChannelOpenFailure): server channel=%d \n", iRecipientChannel);

		if( session != null)	//close session
		{
			session.notifyChannelClose();
			m_ChannelSessions.remove(iRecipientChannel);					// remove session
		}
    }

    // handle a channel request sent by the server; all requests are only logged
    private void readServerChannelRequest( )
    {
        int     iRecipientChannel;

		iRecipientChannel               = m_transport.get_int();                // get receipient channel for channel request
		String  strRequest              = new String(m_transport.get_string()); // get the request type

		ChannelSession  session         = m_ChannelSessions.get(iRecipientChannel);

		Trace.printf(2, "SSH.Connection: (readServerChannelRequest): server channel=%d, request=%s\n", iRecipientChannel, strRequest);
		// handle known non close requests
		if( strRequest.equals("pty-req")	||
			strRequest.equals("x11-req")	||
			strRequest.equals("env")		||
			strRequest.equals("shell")		||
			strRequest.equals("exec")		||
			strRequest.equals("subsystem")	||
			strRequest.equals("window-change")	||
			strRequest.equals("xon-xoff")
			)
		{
			Trace.printf(8, "SSH.Connection: request ignored\n");
			return;
		}
		else if( strRequest.equals("signal"))		// ignore signals
		{
			Trace.printf(2, "SSH.Connection: request ignored\n");
			return;
		}
		else if (strRequest.equals("exit-status"))	// this tells us that the process exited normally
		{
			// get exit status
			m_transport.get_byte();
			int iExitStatus = m_transport.get_int();

			Trace.printf(2, "SSH.Connection: exit status=%d\n", iExitStatus);
		}
		else if (strRequest.equals("exit-signal"))	// this tells us that the process exited due to a signal
		{
			// get the parameters
			m_transport.get_byte();		// want reply
			String strSignalName = new String(m_transport.get_string());
			byte   cCoreDumped   = m_transport.get_byte();
			String strMessage    = new String(m_transport.get_string());

			Trace.printf(2, "SSH.Connection: request ignored: signal: %s, core dumped=%b, msg=%s\n", strSignalName, cCoreDumped, strMessage);
		}
		else	// unknown message
		{
			Trace.printf(1, "SSH.Connection: readServerChannelRequest() unknown request ignored\n");
		}
    }

    /**
     * An adjust for an unknown channel is dropped before its byte count is read.
     */
    private void readServerMsgWindowAdjust( ) throws IOException
    {
        ChannelSession session;
        int iAdjustBytes;
        int iRecipientChannel;

		iRecipientChannel = m_transport.get_int();
		session = m_ChannelSessions.get(iRecipientChannel);		// get session for teh channel
		if(session == null)
			return;

		iAdjustBytes = m_transport.get_int();

        // The sending thread charges the window at the same time (sendSSHDataPacket): both
        // updates and the sender's read of the window take the session's lock.
        synchronized (session)
        {
            session.m_iRemoteWindowSize += iAdjustBytes;
        }
        // If the server opened the channel with a zero window, the first adjust becomes the
        // initial window.
        if(session.m_iInitialRemoteWindowSize ==0)
        	session.m_iInitialRemoteWindowSize = iAdjustBytes;

        // Wakes a sender blocked in sendChannelData.
        session.notifyWindowAdjust(3);

		Trace.printf(2, "SSH.Connection: (ReceiveWindowAdjust): server channel=%d, window adjust=%d, new window=%d \n", iRecipientChannel, iAdjustBytes, session.m_iRemoteWindowSize);
    }
    
    /**
     * Sends everything between m_iOutputBufferOffset and the end of the output buffer. Each chunk
     * is no larger than the remote packet size or the remaining remote window. Returns 0 once the
     * buffer is drained, the first nonzero result of sendSSHDataPacket, or -1 if the connection
     * drops while waiting for window. The calling thread blocks here until the server grants
     * enough window.
     */
    int sendChannelData( ChannelSession session) throws IOException, IllegalBlockSizeException, BadPaddingException
    {
            boolean bBlocked = false;
            int iBufferLength;
            int iLen;

            if (!m_bConnected)
            {
            	Trace.printf(1, "SSH.Connection: (sendChannelData) failed . not connected");
            	return -1;
            }

            iLen = session.m_OutputBuffer.length() - session.m_iOutputBufferOffset;
           	Trace.printf(8, "SSH.Connection: (sendChannelData): Sending %d data bytes to packet layer, RemoteWindowSize=%d, RemotePacketsize=%d\n",
                                       iLen,
                                       session.m_iRemoteWindowSize,
                                       session.m_iRemotePacketSize
                                );

    		int iResult = 0;
    		while ( 0 < (iBufferLength = session.m_OutputBuffer.length() - session.m_iOutputBufferOffset))
    		{
	            // attempt to span the output buffer
	            while( bBlocked == false                     &&     // server blocked
	                   iBufferLength       > 0
					 )
	            {
			// Example: packet size 32768, window 100000, 80000 bytes queued. The chunks are 32768,
			// 32768 and 14464, leaving a remote window of 20000.
			int iNumberOfBytes;
			synchronized (session)
			{
				iNumberOfBytes = Math.min( session.m_iRemotePacketSize , session.m_iRemoteWindowSize);                // can send max packet size or total window
			}
			iNumberOfBytes = Math.min( iNumberOfBytes, iBufferLength );		// can not send more than contents in the buffer

			// no window left to send into
			if (iNumberOfBytes <= 0)
			{
				bBlocked = true;
				break;
			}

					   // send a chuck of length iNumberOfBytes
						iResult = sendSSHDataPacket( session, iNumberOfBytes );
	                   if( iResult!= 0)                           // write failed
	                   {
			    			Trace.printf(1, "SSH.Connection: (sendChannelData): write failed, attempting %d bytes, window left=%d, buffer now=%d\n", iNumberOfBytes, session.m_iRemoteWindowSize, iBufferLength - iNumberOfBytes);

	                     return iResult;                    // exit
	                   }

				  	   Trace.printf(8, "SSH.Connection: (sendChannelData): %d bytes written, window left=%d, buffer now=%d\n",
			    			iNumberOfBytes,
			    			session.m_iRemoteWindowSize,
							iBufferLength - iNumberOfBytes
							);

	                   // update the buffer length
	                   iBufferLength = session.m_OutputBuffer.length() - session.m_iOutputBufferOffset;

	                   // check for blocked condition
	                   bBlocked = iBufferLength > 0 && session.m_iRemoteWindowSize <= 0;

	            }// WHILE loop for writing data

	            // this channel is blocked, so wait for window adjust entry
	            if( bBlocked)
	            {
	            	// wait for the window adjust to be seen
	              while ( bBlocked)
	              {
	            	  Trace.printf(8, "SSH.Connection: (sendChannelData): channel blocked due to no window\n ");

		            	// A false return while still connected only logs and waits again, so this
		            	// loop ends only on a window adjust or a disconnect.
		            	if (!session.waitForWindowAdjust())
		            	{
		            		// did we shut down
		            		if (!m_bConnected)
							{	//leave

					        	Trace.printf(1, "SSH.Connection: (sendChannelData): did no receive expected window adjust, not connected\n ");
		            			return -1;
		            		}else
		            		{	//keep trying
					        	Trace.printf(10, "SSH.Connection: (sendChannelData): did not receive expected window adjust, Exiting\n ");
		            		}

		            	}else
		            	{
		            		bBlocked = false;
			            	Trace.printf(8, "SSH.Connection: (sendChannelData): channel unblocked receive more window\n ");
		            	}
	            	  }
	            }
    		}//while other data in buffer, need to send.
     		return 0;
    }


     /**
      * The output buffer's position is its append position, and the already-sent prefix is tracked
      * in m_iOutputBufferOffset. This reads iBytesToChunk bytes starting at the offset, then
      * restores the append position. iBytesToChunk must not exceed the length minus the offset.
      */
     public int sendSSHDataPacket( ChannelSession session, int iBytesToChunk) throws BadPaddingException, IllegalBlockSizeException, IOException
     {
		byte[] data = null;
          if (!m_bConnected)
        	  return -1;

		data = new byte[iBytesToChunk];

		int iPosition = session.m_OutputBuffer.position();
		session.m_OutputBuffer.position(session.m_iOutputBufferOffset);
		session.m_OutputBuffer.get(data, 0, iBytesToChunk);	//set count return
		// Example: append position 100, offset 0. A 60-byte chunk leaves the offset at 60 and puts
		// the position back at 100. A following 40-byte chunk ends at 100, so the buffer is
		// cleared and the offset reset to 0.
		if (iPosition == session.m_OutputBuffer.position()) // output buffer is now empty: everything up to the write position was sent
		{
			session.m_OutputBuffer.clear();
			session.m_iOutputBufferOffset = 0;
		}else	// we have a partial buffer that has NOT been transmitted
		{ 
			session.m_iOutputBufferOffset = session.m_OutputBuffer.position();
			session.m_OutputBuffer.position(iPosition);
		}

        // The window is charged before the send, whatever finalizeAndSend returns.
        synchronized (session)
        {
            session.m_iRemoteWindowSize -= data.length;
        }

  	    Trace.printf(8, "SSH.Connection: (sendSSHDataPacket): sending packet: channel id: %d, length: %d, remaining remote window: %d\n", session.m_iSenderChannel, data.length, session.m_iRemoteWindowSize);

        int iResult;
		synchronized(m_transport)
		{
			m_transport.Build(SSHConstants.SSH2_MSG_CHANNEL_DATA);
			m_transport.put_int(session.m_iSenderChannel);
			m_transport.put_string(data);
			iResult = m_transport.finalizeAndSend();
		}
         return iResult;
     }


    private void readServerChannelData( ) throws IOException, IllegalBlockSizeException, BadPaddingException
    {
        ChannelSession  session;
        int             iChannel;

	    iChannel = m_transport.get_int();

		session =  m_ChannelSessions.get(iChannel);
		// Data for an unknown channel is dropped and never counted against the local window, so no
		// adjust is sent for it.
		if(session == null)
			return;

		byte[]    ReceivedData = m_transport.get_string();
		// Same lock as readInputBuffer, so an append and a drain never interleave.
		synchronized(session.m_InputBuffer)  // protect the input buffer
		{
			session.m_InputBuffer.append(ReceivedData);
			session.notifyChannelData(2);

		}
		// bump up the local window consumed
		session.m_iLocalWindowConsumed += ReceivedData.length;

		//check consumed window and send adjust.
		windowAdjust(session);

		Trace.printf(8, "SSH.Connection: (ReceiveChannelData): channel=%d, data size=%d, current local window=%d \n",
                     iChannel, ReceivedData.length, session.m_iLocalWindowSize - session.m_iLocalWindowConsumed);

    }

	/**
	 * Window is granted back in batches rather than per packet. Once the unused local window falls
	 * to m_iBytesToTriggerWindowAdjust or less, everything consumed so far is returned to the
	 * server and the counter restarts. Example: window 65536, trigger 16384. After 49152 bytes
	 * arrive, 16384 are unused, so an adjust of 49152 is sent and the server's view is back to
	 * 65536. Consumed here means received into m_InputBuffer, not yet read by the caller.
	 */
	private void windowAdjust( ChannelSession session) throws IOException, IllegalBlockSizeException, BadPaddingException
	{

	int iUnused = 0;

	    // don't do window adjust per message.  Trigger the adjust when X is left in the window.
		iUnused = session.m_iLocalWindowSize - session.m_iLocalWindowConsumed;
		if (iUnused <= session.m_iBytesToTriggerWindowAdjust)		// If only NNN bytes of window left . then send a new window
		{
			Trace.printf(2, "SSH.Connection: windowAdjust): channel id: %d, sending window adjust: %d, unconsumed window was: %d\n", session.m_iSenderChannel, session.m_iLocalWindowConsumed, iUnused);
			synchronized(m_transport)
			{
				m_transport.Build(SSHConstants.SSH2_MSG_CHANNEL_WINDOW_ADJUST);
				m_transport.put_int(session.m_iSenderChannel);
				m_transport.put_int(session.m_iLocalWindowConsumed);
				m_transport.finalizeAndSend();
			}

			session.m_iLocalWindowConsumed = 0;
		}
	}

	/**
	 * Returns without sending when not connected, or when a close was already sent on this
	 * connection for any channel. closeChannel still drops the session either way.
	 */
	private void sendChannelClose(int iRecipientChannel) throws IOException, IllegalBlockSizeException, BadPaddingException
	{

		if (!m_bConnected)
		{
			Trace.printf(1, "SSH.Connection: (sendChannelClose): exit. not connected\n");
			return;
		}

		if (m_bChannelCloseSent)	// only send close once per connection
			return;

		m_bChannelCloseSent = true;
	    Trace.printf(2, "SSH.Connection: (sendChannelClose): sending channel close for channel id: %d\n", iRecipientChannel);
        synchronized(m_transport)
        {
        	m_transport.Build(SSHConstants.SSH2_MSG_CHANNEL_CLOSE);
        	m_transport.put_int(iRecipientChannel);
        	m_transport.finalizeAndSend();
        }
		return;
	}


	/* SSH2_MSG_IGNORE send
	 * Ignore is sent with a short dummy string and is the silent way, per spec, that SSH keep alive is handled
	 */
    public void sendIgnore() throws IOException, BadPaddingException, IllegalBlockSizeException
    {
		// Silently returns when not connected, which is what the keep-alive timer hits after the
		// connection drops.
		if (!m_bConnected)
			return;


		String strData = "0";

		
		Trace.printf(2, "SSH.Connection: (sendIgnore): \n" );

		synchronized(m_transport)
		{
			m_transport.Build(SSHConstants.SSH2_MSG_IGNORE);
			m_transport.put_string(strData.getBytes());
			m_transport.finalizeAndSend();
		}

		return;
    }

    // main client loop, setup connection and then hang for receives
    public void run()
    {
        boolean bSocketError = false;
        int     iPacketType;
    	Timing timing = new Timing("ssh-connection");
    	timing.setTraceLevel( 256);

		System.out.println (Trace.timeStamp(true) + " ****   SSHConnection: Connection Thread . ENTRY");
    		Trace.printf(4, "\n  SSHConnection Run() thread started ***************\n");

        timing.startTiming();
        // The connect code is posted to the manager either way, and the thread ends at once if it
        // is nonzero.
        int iAuthResult = connect();
        timing.restartTiming("initial-connection");

		// add initial connection status to queue
		m_Manager.addStatusToQueue(iAuthResult);
		
		
		if ( iAuthResult != 0)
			return;

		try
        {
            // Reset after connect, overriding any shutDown call made earlier.
            m_bStopThread = false;

            // loop to accept messages
            while( m_bStopThread == false )                   // main thread loop, read records
            {

                timing.restartTiming();
                // get a record
                if( m_transport.AcceptData()== false)
                {
                	// this might be a successful close of the socket or an exception reading the socket.

        			Trace.printf(1, "SSH.Connection:  (run): transport.AcceptData failed, exiting\n");
						// -1 on the status queue reports the lost connection before
						// disconnectInternal cleans up.
						m_Manager.addStatusToQueue(-1);
										
					m_bStopThread = true;
					m_Manager.disconnectInternal();			//cleanup and notify disconnect
					m_bConnected = false;
					bSocketError = true;
					timing.restartTiming("AcceptData");
					break;
                }
                timing.restartTiming("AcceptData");

                iPacketType = m_transport.GetIncomingPacketType();



                switch ( iPacketType)
                {

	            case SSHConstants.SSH2_MSG_IGNORE:
	        	              Trace.printf(8, "SSH.Connection:  (run): SSH2_MSG_IGNORE (%d/0x%x) received\n", iPacketType, iPacketType);
	        	            //BUT NO ACTION
	        	               break;
                case SSHConstants.SSH2_MSG_GLOBALREQ_SUCCESS:
					Trace.printf(8, "SSH.Connection:  (run): SSH2_MSG_GLOBALREQ_SUCCESS (%d/0x%x) received\n", iPacketType, iPacketType);

					ClientStatus ClientCommand;
					ClientCommand = new ClientStatus();

					//copy transports buffer
					ClientCommand.m_PacketData = new Buffer();
        				int iLen = m_transport.length("in");
       				byte[] TmpData =  m_transport.getdata(iLen);
                    ClientCommand.m_PacketData.putdata(TmpData);
                    
					ClientCommand.m_iCurrentOperation = SSHConstants.SSH2_MSG_GLOBALREQ_SUCCESS;
					ClientCommand.m_strMessage = "received global request success";
					m_Manager.m_clientCommandNotificationQueue.add(ClientCommand);

					break;
				case SSHConstants.SSH2_MSG_GLOBALREQ_FAILURE:
					Trace.printf(1, "SSH.Connection:  (run): SSH2_MSG_GLOBALREQ_FAILURE (%d/0x%x) received\n", iPacketType, iPacketType);
					m_Manager.addStatusToQueue(SSHConstants.SSH2_MSG_GLOBALREQ_FAILURE);

					// The requester waits on the command queue (Manager.getLandlordCredentials);
					// a refusal goes there too, without packet data.
					ClientStatus refusal = new ClientStatus();
					refusal.m_iCurrentOperation = SSHConstants.SSH2_MSG_GLOBALREQ_FAILURE;
					refusal.m_strMessage = "received global request failure";
					m_Manager.m_clientCommandNotificationQueue.add(refusal);
					break;

                case SSHConstants.SSH2_MSG_CHANNEL_OPEN_CONFIRMATION:
                       Trace.printf(8, "SSH.Connection:  (run): SSH2_MSG_CHANNEL_OPEN_CONFIRMATION (%d/0x%x) received\n", iPacketType, iPacketType);
       				timing.restartTiming();

                       readServerChannelOpenConfirmation();
       				timing.restartTiming("SSH2_MSG_CHANNEL_OPEN_CONFIRMATION");
                       break;
                
                case SSHConstants.SSH2_MSG_CHANNEL_OPEN_FAILURE:
					Trace.printf(1, "SSH.Connection:  (run): SSH2_MSG_CHANNEL_OPEN_FAILURE (%d/0x%x) received\n", iPacketType, iPacketType);
					timing.restartTiming();

					readServerChannelOpenFailure();
					timing.restartTiming("SSH2_MSG_CHANNEL_OPEN_FAILURE");
					break;
                case SSHConstants.SSH2_MSG_CHANNEL_WINDOW_ADJUST:
                    Trace.printf(8, "SSH.Connection:  (run): SSH2_MSG_CHANNEL_WINDOW_ADJUST (%d/0x%x) received\n", iPacketType, iPacketType);
                       // should only happen on valid channel so not checking
                    timing.restartTiming();

                       readServerMsgWindowAdjust();
        			timing.restartTiming("SSH2_MSG_CHANNEL_WINDOW_ADJUST");
                           break;
                case SSHConstants.SSH2_MSG_CHANNEL_DATA:
                    Trace.printf(8, "SSH.Connection:  (run): SSH2_MSG_CHANNEL_DATA (%d/0x%x) received\n", iPacketType, iPacketType);

                    timing.restartTiming();
                    readServerChannelData();
                    timing.restartTiming("SSH2_MSG_CHANNEL_DATA");
                    break;

                case SSHConstants.SSH2_MSG_CHANNEL_EOF:        // bye, we got shutdown
                	Trace.printf(1, "SSH.Connection:  (run): SSH2_MSG_CHANNEL_EOF (%d/0x%x) received\n", iPacketType, iPacketType);
					timing.restartTiming();

					readServerChannelFailure();
					timing.restartTiming("SSH2_MSG_CHANNEL_EOF");
					break;
                                        
                case SSHConstants.SSH2_MSG_CHANNEL_CLOSE:        // bye, we got shutdown
                       Trace.printf(1, "SSH.Connection:  (run): SSH2_MSG_CHANNEL_CLOSE (%d/0x%x) received\n", iPacketType, iPacketType);
					timing.restartTiming();

    				   readServerChannelFailure();
					timing.restartTiming("SSH2_MSG_CHANNEL_CLOSE");
					break;

                case SSHConstants.SSH2_MSG_CHANNEL_REQUEST:            // handle channel request
                       Trace.printf(8, "SSH.Connection:  (run): SSH2_MSG_CHANNEL_REQUEST (%d/0x%x) received\n", iPacketType, iPacketType);
					timing.restartTiming();

    				   readServerChannelRequest();
					timing.restartTiming("SSH2_MSG_CHANNEL_REQUEST");
					break;                


	    		case SSHConstants.SSH2_MSG_CHANNEL_SUCCESS:        // handle channel success
	    			   Trace.printf(8, "SSH.Connection:  (run): SSH2_MSG_CHANNEL_SUCCESS (%d/0x%x) received\n", iPacketType, iPacketType);
	    			timing.restartTiming();
	    			readServerChannelSuccess();
	    			timing.restartTiming("SSH2_MSG_CHANNEL_SUCCESS");
	    			break;                

                case SSHConstants.SSH2_MSG_CHANNEL_FAILURE:        // handle channel
					Trace.printf(1, "SSH.Connection:  (run): SSH2_MSG_CHANNEL_FAILURE (%d/0x%x) received\n", iPacketType, iPacketType);
					timing.restartTiming();

					readServerChannelFailure();
					timing.restartTiming("SSH2_MSG_CHANNEL_FAILURE");
					break;                

                    default:
                              Trace.printf(1, "SSH.Connection:  (run): record type %d/0x%x received, ignored \n", iPacketType, iPacketType);
                              // NOOP, drop unknown message
                           break;
               }
           }

        }catch (Exception e)
        {
				m_Manager.disconnectInternal();
        	m_bConnected = false;	
            Trace.printf(1, "SSH.Connection:  (run): caught exception %s \n", e.getMessage());
            Trace.printException(e, "SSH.Connection: Socket closed. ");
            if (Trace.shouldTrace(8))
            	e.printStackTrace(Trace.out());
        }

        if (bSocketError)
        {

        	
            Trace.printf(1, "SSH.Connection:  (run): socket error\n");


        }
        timing.reportTiming();
      return;
    }

    	public void setPaused(int iChannelID, boolean bPaused)
    	{
    		// An unknown channel is ignored. A paused channel makes receiveData return an empty
    		// array instead of waiting.
    		ChannelSession session = m_ChannelSessions.get(iChannelID);

			if( session != null)
			{
				session.setPaused(bPaused);
			}
    	}

    
}
