/*
 * Applet that gives page scripts an SSH terminal session. Connect builds a new Manager with fixed
 * HTTP settings, connects, opens a channel through startTelnetSession, and starts a Worker thread
 * for it. The Worker fills m_dataList and calls DataAvailable, which drains the list and passes
 * each string to the page's JavaScript DataAvailable function. SendData writes text to the channel
 * while connected, and Disconnect ends the connection and the message router.
 */
package com.weldero.mft.sshclient;

import java.applet.Applet;
import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import netscape.javascript.JSObject;

public class SSHApplet extends Applet implements DataListener {

    private static final long serialVersionUID = -4843267319785451647L;

	private String m_strSSHServerBanner="";

	Manager m_manager = null;
	Worker m_worker = null;
	
	int m_iChannelID = -1;

	public void start () {
	  Trace.println(2, "\n applet started\n");
	}

	public void stop() {
	}

	public void finalize() {
	}

	public String GetServerBanner()
	{
	  return m_strSSHServerBanner;
	}

	/**
	 * Any earlier session is ended first. Returns false if the connect fails or no channel opens;
	 * in the second case the new connection is closed again.
	 */
	public synchronized boolean Connect(String strHost, int nPort, String strUser, String strPass, int timeout) {
		Trace.printf(2, "\nSSHApplet: Connecting \n", new Object[0]);
		
		Disconnect();
		m_manager = new Manager();
		m_manager.setAFTMode(false);
        m_manager.setDoPrivileged(true);
		m_manager.setHostname(strHost);
		m_manager.setPort(nPort);
		m_manager.setHTTPPort(80);
		m_manager.setProtocol("http");
		m_manager.setUsername(strUser);
		m_manager.setPassword(strPass);
		m_manager.setTimeout(timeout);
		
		boolean connected = m_manager.connectToServer() == 0;
		if(connected)
		{
		    Trace.printf(2, "\nSSHApplet: Connection succeeded\n", new Object[0]);
		    m_iChannelID = m_manager.startTelnetSession();
		    
		    if(m_iChannelID == -1)
		    {
		        Trace.printf(2, "\nSSHApplet: Unable to create channel session\n", new Object[0]);
		        m_manager.disconnectInternal();
		        return false;
		    }
		    
		    m_worker = new Worker(this, m_manager,m_iChannelID); 
		    new Thread(m_worker).start();
		    return true;
		}
		else
		{
		    Trace.printf(2,"SSHApplet: Connection failed\n", new Object[0]);
		    return false;
		}
		
	}

	public void DataAvailable(boolean signalStop)
	{
	  // Holds the Worker's list lock while draining; a true signalStop skips draining altogether.
	  synchronized(m_worker.m_dataList) {
	    while(!m_worker.m_dataList.isEmpty() && !signalStop)
	    {
	      String strDataAvailable=new String(m_worker.m_dataList.remove(0));
	      System.out.print("Got Some Data:" + strDataAvailable);
	      notifyJavascript(strDataAvailable);
	    }
	  }
	}

	public synchronized void SendData(String sendData) throws IllegalBlockSizeException, BadPaddingException, IOException
	{
	  System.out.print("Applet SendData: " + sendData);
	  
	  if(m_manager != null && m_manager.isConnected())
	  {
	    // Text goes out as bytes in the platform's default charset.
	    m_manager.sendData(m_iChannelID, sendData.getBytes());
	  }
	  else
	  {
	    System.out.print("Applet: SendData Not Connected: returning");
	  }
	}

	public synchronized void Disconnect()
	{
	  if(m_manager!= null && m_manager.isConnected())
	  {
	    m_manager.disconnectInternal();
	  }
	  // Each Connect builds a new Manager, so this one's message router is ended too.
	  if(m_manager != null)
	  {
	    m_manager.TerminateMessageRouter();
	  }
	}
	
	public void notifyJavascript(String str)
	{
	  JSObject win = JSObject.getWindow(this);
	  Object args[] = new String[]{str};
	  win.call("DataAvailable", args);
	}

}
