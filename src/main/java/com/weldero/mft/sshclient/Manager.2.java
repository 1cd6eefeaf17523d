package com.weldero.mft.sshclient;
import com.weldero.mft.util.IHashProgressListener;

import java.applet.Applet;
import java.net.SocketException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Applet that owns one SSHConnection and caches the Storm transport settings. Reads and writes go
 * to the live transport only while its server socket is open.
 */
public class Manager extends Applet 
  implements Runnable, StatusListener, IHashProgressListener {

	SSHConnection m_connection = null;
	public boolean m_bUsePureHttpProtocol = false;
	/**
	 * Stays -1 until a status is stored, so getLastStatusMessage() reports "ConnectDisconnected"
	 * before any connection attempt.
	 */
	int m_iConnectionStatus = -1;
	/**
	 * Starts empty so status 2 reports the generic text until a message is stored.
	 */
	public String m_strLastErrorMessage = "";

  //------------------------------------------------------------------------
  //
  // Storm Settings 
  //
  //------------------------------------------------------------------------
  protected int     m_iStormMaxSendRate         = -1;
  protected int     m_iStormRetransmitTime      = -1;
  protected int     m_iStormACKInterval         = -1;
  protected int     m_iStormACKSize             = -1;
  protected int     m_iStormRetransmitTimeout   = -1;
  protected int     m_iStormPacketSize          = -1;
  protected int     m_iStormUDPReceiveBuffer    = -1;
  protected int     m_iStormUDPSendBuffer       = -1;
  /**
   * The setter stores only 0 or 1, so -1 means nothing has been set or read yet.
   */
  protected int     m_iStormIsFixedSendRate     = -1;   // 0 - false; 1 - true; -1 - default setting
  protected int     m_iStormStatsInterval       = -1;
  protected int     m_iStormLossThreshold       = -1;
  protected int     m_iStormToleratedLoss       = -1;
  protected int     m_iStormIsHybridMode        = -1;   // 0 - false; 1 - true; -1 - default setting
  protected int     m_iStormRemoteTraceLevel    = -1;
  /**
   * Starts empty rather than null, so the getter returns "" when no file was ever set or read.
   */
  protected String  m_strStormRemoteTraceFile   = "";
  /**
   * Starts at 0 rather than -1, so getStormServiceClass() returns 0 when never set or read.
   */
  protected int     m_iServiceClass             = 0;
  protected int     m_iStormThresholdLatencyForTCP = -1;

  /**
   * Every Storm setter follows this shape. The value is sent to the transport only when the
   * connection, transport and server socket exist and the socket is not closed. The cached field
   * is written in every case, so a value set while disconnected is only held here.
   */
  public void setStormMaxSendRate(int iValue)
  {
    Trace.println(2, "Manager setStormMaxSendRate to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormMaxSendRate(m_connection.m_transport.m_SocketServer, iValue);
    }
    
    // Written after the transport call, so the cache holds the requested value even if the
    // transport adjusts it. The next getter on an open socket overwrites it with what the
    // transport reports.
    m_iStormMaxSendRate = iValue;
  }

  /**
   * Every Storm getter follows this shape. With an open socket, the cache is refreshed from the
   * transport and that value is returned. Otherwise the last cached value comes back, which is -1
   * if the setting was never set or read.
   */
  public int getStormMaxSendRate()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormMaxSendRate = m_connection.m_transport.getStormMaxSendRate(m_connection.m_transport.m_SocketServer);
    }

    return m_iStormMaxSendRate;
  }

  public void setStormRetransmitTime(int iValue)
  {
    Trace.println(2, "Manager setStormRetransmitTime to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormRetransmitTime(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormRetransmitTime = iValue;
  }
  
  public int getStormRetransmitTime()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormRetransmitTime = m_connection.m_transport.getStormRetransmitTime(m_connection.m_transport.m_SocketServer);
    }
    
    return m_iStormRetransmitTime;
  }
  
  public void setStormACKInterval(int iValue)
  {
    Trace.println(2, "Manager setStormACKInterval to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormACKInterval(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormACKInterval = iValue;
  }
  
  public int getStormACKInterval()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormACKInterval = m_connection.m_transport.getStormACKInterval(m_connection.m_transport.m_SocketServer);
    }
    
    return m_iStormACKInterval;
  }

  public void setStormACKSize(int iValue)
  {
    Trace.println(2, "Manager setStormACKSize to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormACKSize(m_connection.m_transport.m_SocketServer, iValue);
    }
    
    m_iStormACKSize = iValue;
  }
  
  public int getStormACKSize()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormACKSize = m_connection.m_transport.getStormACKSize(m_connection.m_transport.m_SocketServer);
    }


    
    return m_iStormACKSize;
  }
  
  public void setStormRetransmitTimeout(int iValue)
  {
    Trace.println(2, "Manager setStormRetransmitTimeout to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormRetransmitTimeout( m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormRetransmitTimeout = iValue;
  }
  
  public int getStormRetransmitTimeout()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormRetransmitTimeout = m_connection.m_transport.getStormRetransmitTimeout(m_connection.m_transport.m_SocketServer);
    }

    return m_iStormRetransmitTimeout;
  }

  public void setStormPacketSize(int iValue)
  {
    Trace.println(2, "Manager setStormPacketSize to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormPacketSize(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormPacketSize = iValue;
  }
  
  public int getStormPacketSize()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormPacketSize = m_connection.m_transport.getStormPacketSize(m_connection.m_transport.m_SocketServer);
    }
    
    return m_iStormPacketSize;
  }
  
  public void setStormUDPReceiveBuffer(int iValue)
  {
    Trace.println(2, "Manager setStormUDPReceiveBuffer to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormUDPReceiveBuffer(m_connection.m_transport.m_SocketServer, iValue);
    }
    
    m_iStormUDPReceiveBuffer = iValue;
  }
  
  public int getStormUDPReceiveBuffer()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormUDPReceiveBuffer = m_connection.m_transport.getStormUDPReceiveBuffer(m_connection.m_transport.m_SocketServer);
    }

    return m_iStormUDPReceiveBuffer;
  }

   public void setStormUDPSendBuffer(int iValue)
  {
    Trace.println(2, "Manager setStormUDPSendBuffer to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormUDPSendBuffer(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormUDPSendBuffer = iValue;
  }
  
  public int getStormUDPSendBuffer()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormUDPSendBuffer = m_connection.m_transport.getStormUDPSendBuffer(m_connection.m_transport.m_SocketServer);
    }
    
    return m_iStormUDPSendBuffer;
  }
  
  public void setStormThresholdLatencyForTCP(int iValue)
  {
    Trace.println(2, "Manager setStormThresholdLatencyForTCP to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormThresholdLatencyForTCP(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormThresholdLatencyForTCP = iValue;
  }
  
  public int getStormThresholdLatencyForTCP()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormThresholdLatencyForTCP = m_connection.m_transport.getStormThresholdLatencyForTCP(m_connection.m_transport.m_SocketServer);
    }
    
    return m_iStormThresholdLatencyForTCP;
  }
  
  public void setStormFixedSendRate(boolean flag)
  {
    Trace.println(2, "Manager setFixedSendRate to " + Boolean.toString(flag));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormFixedSendRate(m_connection.m_transport.m_SocketServer, flag);
    }

    // Once set, the field holds only 1 or 0. -1 ("default setting") is seen only before the first
    // set or read on an open socket.
    m_iStormIsFixedSendRate = (flag)?( 1 ):( 0 );
  }
  
  public int getStormFixedSendRate()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      // A read from an open socket likewise replaces -1 with 1 or 0.
      m_iStormIsFixedSendRate = (m_connection.m_transport.isStormFixedSendRate(m_connection.m_transport.m_SocketServer))?( 1 ):( 0 );
    }

    return m_iStormIsFixedSendRate;
  }

  public void setStormStatsInterval(int iValue)
  {
    Trace.println(2, "Manager setStormStatsInterval to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormStatsInterval(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormStatsInterval = iValue;
  }
  
  /**
   * Unlike most getters, this one declares SocketException, which the transport query may pass
   * through.
   */
  public int getStormStatsInterval() throws SocketException
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormStatsInterval = m_connection.m_transport.getStormStatsInterval(m_connection.m_transport.m_SocketServer);
    }

    return m_iStormStatsInterval;
  }
  
  public void setStormLossThreshold(int iValue)
  {
    Trace.println(2, "Manager setStormLossThreshold to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormLossThreshold( m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormLossThreshold = iValue;
  }
  
  /**
   * Declares SocketException like getStormStatsInterval().
   */
  public int getStormLossThreshold() throws SocketException
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormLossThreshold = m_connection.m_transport.getStormLossThreshold(m_connection.m_transport.m_SocketServer);
    }

    return m_iStormLossThreshold;
  }
  
  public void setStormToleratedLoss(int iValue)
  {
    Trace.println(2, "Manager setStormToleratedLoss to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormToleratedLoss(m_connection.m_transport.m_SocketServer, iValue);
    }

    m_iStormToleratedLoss = iValue;
  }

  public int getStormToleratedLoss()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormToleratedLoss = m_connection.m_transport.getStormToleratedLoss(m_connection.m_transport.m_SocketServer);
    }
    return m_iStormToleratedLoss;
  }

  /**
   * Only updates the cached flag and is never pushed to an open transport. useUDP() true maps to
   * -1 (default setting) and false forces 1.
   */
  public void resetStormHybridMode()
  {
    m_iStormIsHybridMode = (useUDP()) ? (-1) : (1);
  }

  public void setStormHybridMode(boolean flag)
  {
    Trace.println(2, "Manager setStormHybridMode to " + Boolean.toString(flag));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormHybridMode(m_connection.m_transport.m_SocketServer, flag);
    }

    // Same mapping as the fixed send rate flag. Only resetStormHybridMode() can put -1 back.
    m_iStormIsHybridMode = (flag)?( 1 ):( 0 );
  }

  /**
   * Returns 2 for a pure HTTP session, 1 or 0 as read from an open transport, and otherwise the
   * cached value. That cached value is -1 before any set, or after resetStormHybridMode() when
   * useUDP() is true.
   */
  public int getStormHybridMode()
  {
    // Checked first so a pure HTTP session never touches the connection or the access controller.
    if(m_bUsePureHttpProtocol)
    {
      return 2; // do not even bother checking for UDP
    }

    // When getDoPrivileged() is true, the same transport query runs inside
    // AccessController.doPrivileged. The socket call is then checked against this class's
    // permissions and not those of callers further up the stack.
    boolean checkAC = getDoPrivileged();
    if(false == checkAC)
    {
      if(null != m_connection &&
         null != m_connection.m_transport &&
         null != m_connection.m_transport.m_SocketServer &&
         false == m_connection.m_transport.m_SocketServer.isClosed())
      {
        m_iStormIsHybridMode = (m_connection.m_transport.isStormHybridMode(m_connection.m_transport.m_SocketServer))?( 1 ):( 0 );
      }
      return m_iStormIsHybridMode;
    }
    
    // query the transport inside a privileged block
    return (Integer) AccessController.doPrivileged(new PrivilegedAction() {
      public Object run() {
        if(null != m_connection &&
           null != m_connection.m_transport &&
           null != m_connection.m_transport.m_SocketServer &&
           false == m_connection.m_transport.m_SocketServer.isClosed())
        {
          boolean flag = m_connection.m_transport.isStormHybridMode(m_connection.m_transport.m_SocketServer);
          m_iStormIsHybridMode = (flag)?( 1 ):( 0 );
        }

        return Integer.valueOf( m_iStormIsHybridMode );
      }
    });
  }
  
  /**
   * Here the trace line comes after the transport call, not before it as in the other setters.
   */
  public void setStormRemoteTraceLevel(int iValue)
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormRemoteTraceLevel(m_connection.m_transport.m_SocketServer, iValue);
    }

    Trace.println(2, "Manager setStormRemoteTraceLevel to " + Integer.toString(iValue));
    m_iStormRemoteTraceLevel = iValue;
  }

  public int getStormRemoteTraceLevel()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iStormRemoteTraceLevel = m_connection.m_transport.getStormRemoteTraceLevel(m_connection.m_transport.m_SocketServer);
    }

    return m_iStormRemoteTraceLevel;
  }
  
  /**
   * A null value is passed to the transport and cached as is. Only the initial value is guaranteed
   * non-null.
   */
  public void setStormRemoteTraceFile(String strValue)
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormRemoteTraceFile(m_connection.m_transport.m_SocketServer, strValue);
    }

    Trace.println(2, "Manager setStormRemoteTraceFile to " + strValue);
    m_strStormRemoteTraceFile = strValue;
  }
  
  public String getStormRemoteTraceFile()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_strStormRemoteTraceFile = m_connection.m_transport.getStormRemoteTraceFile(m_connection.m_transport.m_SocketServer);
    }

    return m_strStormRemoteTraceFile;
  }
  
  public void setStormServiceClass(int iValue)
  {
    Trace.println(2, "Manager setStormServiceClass to " + Integer.toString(iValue));
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_connection.m_transport.setStormServiceClass(m_connection.m_transport.m_SocketServer, iValue);
    }
    
    m_iServiceClass = iValue;
  }
  
  public int getStormServiceClass()
  {
    if(null != m_connection &&
       null != m_connection.m_transport &&
       null != m_connection.m_transport.m_SocketServer &&
       false == m_connection.m_transport.m_SocketServer.isClosed())
    {
      m_iServiceClass = m_connection.m_transport.getStormServiceClass(m_connection.m_transport.m_SocketServer);
    }

    return m_iServiceClass;
  }

	public String getStatusMessage(int code)
	{
	    // Codes above 1000 fold onto the same table, e.g. 1003 becomes 3 and reports
	    // "ConnectionFailedAuthFailed". Exactly 1000 is not reduced and reports "Unknown code:
	    // 1000".
	    if(code > 1000)
	      code -= 1000;
	
	    switch(code)
	    {
	    case -1: return "ConnectDisconnected";
	    case 0:  return "ConnectConnected";
	    case 1:  return "ConnectionInProgress";
	    // The stored error text is used only for code 2. An empty message falls back to the
	    // generic uncategorized text.
	    case 2:  return m_strLastErrorMessage.isEmpty() ? "ConnectionFailedNotCategorized" : ("FAILED  " + m_strLastErrorMessage);
	    case 3:  return "ConnectionFailedAuthFailed";
	    case 4:  return "ConnectionFailedBind";
	    case 5:  return "ConnectionFailedRoute";
	    case 7:  return "ConnectionFailedConnect";
	    case 8:  return "ConnectionFailedUnknownHost";
	    case 9:  return "ConnectionFailedBadProtocol";
	    case 10: return "ConnectionFailedConnectTimeout";
	    case 11:
	        return "ConnectionFailedHandshakeTimeout";
	    }
	    // Unlisted codes, such as 6 or anything below -1, end up here and never throw.
	    return "Unknown code: " + code;
	}
	
	public int getLastStatus()
	{
		return m_iConnectionStatus;
	}
	
	public String getLastStatusMessage()
	{
		return getStatusMessage(getLastStatus());
	}
	
}
