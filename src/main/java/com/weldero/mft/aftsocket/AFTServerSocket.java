package com.weldero.mft.aftsocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Listening side of the accelerated transport. Accepts plain TCP connections and hands each one
 * back wrapped in an AFTSocket; the AFT handshake runs later, when the caller sets AFT mode on
 * the accepted socket.
 */
public class AFTServerSocket extends ServerSocket {

	public AFTServerSocket(int port, int backlog, InetAddress bindAddr) throws IOException
	{
		super(port, backlog, bindAddr);
	}

	@Override
	public Socket accept() throws IOException
	{
		return new AFTSocket(super.accept());
	}

	/**
	 * Also stops the shared server dispatcher, whose thread would otherwise keep the JVM alive.
	 */
	@Override
	public void close() throws IOException
	{
		super.close();
		MPHDispatcher.getInstance().stop();
	}
}
