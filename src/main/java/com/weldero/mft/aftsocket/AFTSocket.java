package com.weldero.mft.aftsocket;

import com.weldero.mft.sshclient.Trace;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * This class extends java.net.Socket with additional AFT protocol functionality. The protocol layer runs on UDP in the background
 * while basic operation (setup, tear down) are still controlled by the operating systems built-in TCP socket. 
 *
 */

public class AFTSocket extends Socket {
	/**
	 * Set only by setAFTMode, and only after the impl accepted the AFT mode option. While it is
	 * null, isClosed reports false, and closeImmediate, stopUDP and setShutdownThread do nothing.
	 */
	private AFTSocketImpl myImpl = null;

	/**
	 * Creates an unconnected AFT socket.
	 * @throws SocketException
	 */
	public AFTSocket() throws SocketException
	{
		// The AFTSocketImpl passed to the base class here is what getImpl returns later. Every
		// reflective lookup in this class casts to that type, so every constructor must hand an
		// AFTSocketImpl to super.
		super(new AFTSocketImpl());
	}

	/**
	 * Creates an AFT socket and connects it to the given host and port.
	 * 
	 * @param name host to connect to
	 * @param port port to connect to
	 * @throws UnknownHostException
	 * @throws IOException
	 */

	public AFTSocket(String name, int port) throws UnknownHostException, IOException
	{
		// Builds the AFTSocketImpl first. myImpl stays null here, so isClosed reports false during
		// setup and connect.
		this();
		// Set before connect so the option is already in place when the TCP connection opens.
		this.setTcpNoDelay(true);
		this.connect(new InetSocketAddress(name,port));	
	}

	/**
	 * Wraps an already connected socket and marks this socket as created, bound and connected.
	 * 
	 * @param aSocket the connected socket to wrap
	 * @throws SocketException
	 */

	public AFTSocket(Socket aSocket) throws SocketException
	{
		// The impl wraps the given socket, but the base Socket does not go through connect, so its
		// own state flags stay false until they are set below.
		super(new AFTSocketImpl(aSocket));
		try {
			// java.net.Socket keeps its state in private flags and checks them in methods such as
			// getInputStream and getOutputStream. Without these flags set, those calls would fail
			// with a not-connected error even though the wrapped socket is connected.
			Field sockField = Socket.class.getDeclaredField("connected");
			Field createdField = Socket.class.getDeclaredField("created");
			Field boundField = Socket.class.getDeclaredField("bound");

			sockField.setAccessible(true);
			createdField.setAccessible(true);
			boundField.setAccessible(true);

			// All three flags are set together, so the base class treats the wrapped impl as
			// already created, bound and connected.
			sockField.set(this, true);
			createdField.set(this, true);
			boundField.set(this, true);

		} catch (IllegalArgumentException e) {
			Trace.printException(e, "AFTSocektImpl, Constructor.");
		} catch (IllegalAccessException e) {
			Trace.printException(e, "AFTSocektImpl, Constructor.");
		} catch (SecurityException e) {
			Trace.printException(e, "AFTSocektImpl, Constructor.");
		} catch (NoSuchFieldException e) {
			Trace.printException(e, "AFTSocektImpl, Constructor.");
		}
	}

	/**
	 * This method can be used instead of the normal <code>close()</code> method for a fast close of a connection. 
	 * Does nothing unless AFT mode has been set.
	 */
	public void closeImmediate() throws IOException
	{
		// Works only after a successful setAFTMode call. Before that it is a silent no-op, not an
		// error.
		if(myImpl!=null) myImpl.closeImmediate();
	}

	/**
	 * This method can be called to have the socket shut down all UDP activity. 
	 * To be used only when the AFT session is finished. 
	 */
	public void stopUDP()
	{
		// Same precondition as closeImmediate: without a prior setAFTMode call nothing is stopped.
		if(myImpl!=null) myImpl.stopUDP();
	}

	@Override
	public boolean isClosed()
	{
		// The closed state is taken from the impl's command socket, not from the base Socket.
		// Before setAFTMode this always returns false, so none of the "Socket is closed" checks in
		// this class can fire until then.
		if(myImpl!=null) return myImpl.cmdSocket.isClosed();
		else 			 return false;
	}

	/**
	 * Registers the shutdown handling of the underlying implementation.
	 * Does nothing unless AFT mode has been set.
	 */

	public void setShutdownThread(){
		// Same precondition as closeImmediate: without a prior setAFTMode call this is a no-op.
		if(myImpl!=null) myImpl.setShutdownThread();
	}

	/**
	 * Unlike the public setters, this goes through the cached myImpl. It fails with a
	 * SocketException, rather than returning false, when AFT mode has not been set.
	 */
	private boolean setOptionBool(int theValue, boolean aState) throws SocketException
	{
		//step 1: check socket state and implementation availability
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}
		if (myImpl==null)
		{
			throw new SocketException("SocketImplementation is null");
		}	
		//step 2: try to set the option
		try
		{
			// IllegalArgumentException and SecurityException are rethrown as SocketException
			// carrying only the message, so callers handle a single exception type.
			myImpl.setOption(theValue, aState);
		}
		catch(IllegalArgumentException e)
		{
			throw new SocketException(e.getMessage());
		}
		catch(SecurityException e)
		{
			throw new SocketException(e.getMessage());
		}
		// Always true. Failure is reported only by exception.
		return true;
	}

	/**
	 * Same checks and exception mapping as setOptionBool, for integer-valued options.
	 */
	private boolean setOptionInt(int theValue, Integer aNumber) throws SocketException
	{
		//step 1: check socket state and implementation availability
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}
		if (myImpl==null)
		{
			throw new SocketException("SocketImplementation is null");
		}	
		//step 2: try to set the option
		try
		{
			myImpl.setOption(theValue, aNumber);
		}
		catch(IllegalArgumentException e)
		{
			throw new SocketException(e.getMessage());
		}
		catch(SecurityException e)
		{
			throw new SocketException(e.getMessage());
		}
		return true;
	}

	/**
	 * This method sets the behaviour of the Socket to AFT mode.
	 * 
	 * @param aState true to switch AFT mode on
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTMode(boolean aState) throws SocketException
	{
		// Apart from a closed socket, every failure is reported by returning false, not by
		// throwing.
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			// Socket.getImpl is not public, so it is reached through reflection. The cast holds
			// because every constructor passes an AFTSocketImpl to the base class.
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, (Object[])null);
			// The local variable shadows the field. The field is assigned only after setOption
			// returned, so a rejected switch leaves myImpl with its previous value.
			myImpl.setOption(8226, aState);
			// Cached even when aState is false. From here on, isClosed, closeImmediate, stopUDP
			// and setShutdownThread all act on this impl.
			this.myImpl = myImpl;
		} catch (IllegalArgumentException e) {
			Trace.printException(e, "setAFTMode: ");
			myReturn = false;
		} catch (SecurityException e) {
			Trace.printException(e, "setAFTMode: ");
			myReturn = false;
		} catch (NoSuchMethodException e) {
			Trace.printException(e, "setAFTMode: ");
			myReturn = false;
		} catch (IllegalAccessException e) {
			Trace.printException(e, "setAFTMode: ");
			myReturn = false;
		} catch (InvocationTargetException e) {
			Trace.printException(e, "setAFTMode: ");
			myReturn = false;
		}catch (SocketException e) {
			myReturn = false;
		}
		return myReturn;
	}

	/**
	 * Reads the same option id as setAFTMode (8226). Returns false on any failure, including a
	 * null option value: unboxing null throws, and the catch below absorbs it.
	 */
	public boolean isAFTMode() throws SocketException
	{
		boolean myReturnState = false;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, (Object[])null);
			myReturnState = (Boolean)myImpl.getOption(8226);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturnState;
	}

	/**
	 * This method sets an AFT Socket in hybrid mode, meaning it switches between TCP and UDP behaviour.
	 * 
	 * @param aState true to switch hybrid mode on
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTHybridMode(boolean aState) throws SocketException
	{
		// Unlike setAFTMode, this does not cache the impl. It therefore has no effect on isClosed,
		// closeImmediate or stopUDP.
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8228, aState);
		} catch (IllegalArgumentException e) {
			Trace.printException(e, "setAFTHybridMode: ");
			myReturn = false;
		} catch (SecurityException e) {
			Trace.printException(e, "setAFTHybridMode: ");
			myReturn = false;
		} catch (NoSuchMethodException e) {
			Trace.printException(e, "setAFTHybridMode: ");
			myReturn = false;
		} catch (IllegalAccessException e) {
			Trace.printException(e, "setAFTHybridMode: ");
			myReturn = false;
		} catch (InvocationTargetException e) {
			Trace.printException(e, "setAFTHybridMode: ");
			myReturn = false;
		}catch (SocketException e) {
			myReturn = false;
		}
		return myReturn;
	}

	/**
	 * Reads the option id written by setAFTHybridMode (8228). Returns false if the value is
	 * missing, null or cannot be read.
	 */
	public boolean isAFTHybridMode() throws SocketException
	{
		boolean myReturnState = false;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, (Object[])null);
			myReturnState = (Boolean)myImpl.getOption(8228);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturnState;
	}

	/**
	 * This method sets the ACK interval of the AFT session.
	 * 
	 * @param aInterval the ACK interval
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTACKInterval(Integer aInterval) throws SocketException
	{
		// The Integer is passed to the impl as given. A null argument is not checked here.
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8229, aInterval);
		} catch (IllegalArgumentException e) {
			Trace.printException(e, "setAFTAckInterval: ");
			myReturn = false;
		} catch (SecurityException e) {
			Trace.printException(e, "setAFTAckInterval: ");
			myReturn = false;
		} catch (NoSuchMethodException e) {
			Trace.printException(e, "setAFTAckInterval: ");
			myReturn = false;
		} catch (IllegalAccessException e) {
			Trace.printException(e, "setAFTAckInterval: ");
			myReturn = false;
		} catch (InvocationTargetException e) {
			Trace.printException(e, "setAFTAckInterval: ");
			myReturn = false;
		}catch (SocketException e) {
			myReturn = false;
		}

		return myReturn;
	}

	/**
	 * Returns 0 when the option cannot be read or is null. A stored 0 therefore cannot be told
	 * apart from a failed read.
	 */
	public int getAFTACKInterval() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Integer)myImpl.getOption(8229);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This methods sets the ACK threshold in cumulated bytes. 
	 * 
	 * @param aInterval the ACK size
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */
	public boolean setAFTACKSize(Integer aInterval) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8230, aInterval);
		} catch (IllegalArgumentException e) {
			Trace.printException(e, "setAFTAckSize: ");
			myReturn = false;
		} catch (SecurityException e) {
			Trace.printException(e, "setAFTAckSize: ");
			myReturn = false;
		} catch (NoSuchMethodException e) {
			Trace.printException(e, "setAFTAckSize: ");
			myReturn = false;
		} catch (IllegalAccessException e) {
			Trace.printException(e, "setAFTAckSize: ");
			myReturn = false;
		} catch (InvocationTargetException e) {
			Trace.printException(e, "setAFTAckSize: ");
			myReturn = false;
		}catch (SocketException e) {
			myReturn = false;
		}

		return myReturn;
	}

	/**
	 * Same 0-on-failure rule as getAFTACKInterval. The id 8230 must match the one used by
	 * setAFTACKSize.
	 */
	public int getAFTACKSize() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Integer)myImpl.getOption(8230);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method sets the time the AFTProtocol waits for an ACK before a packet is resent (retransmitted).
	 * 
	 * @param aTime the retransmit time
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */
	public boolean setAFTRetransmitTime(Integer aTime) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8231, aTime);
		} catch (IllegalArgumentException e) {
			Trace.printException(e, "setAFTRetransmitTime: ");
			myReturn = false;
		} catch (SecurityException e) {
			Trace.printException(e, "setAFTRetransmitTime: ");
			myReturn = false;
		} catch (NoSuchMethodException e) {
			Trace.printException(e, "setAFTRetransmitTime: ");
			myReturn = false;
		} catch (IllegalAccessException e) {
			Trace.printException(e, "setAFTRetransmitTime: ");
			myReturn = false;
		} catch (InvocationTargetException e) {
			Trace.printException(e, "setAFTRetransmitTime: ");
			myReturn = false;
		}catch (SocketException e) {
			myReturn = false;
		}

		return myReturn;
	}

	/**
	 * Same 0-on-failure rule. The id 8231 must match the one used by setAFTRetransmitTime.
	 */
	public int getAFTRetransmitTime() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Integer)myImpl.getOption(8231);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method sets the send rate of the AFT session in KB per second.
	 * @param aRate the send rate
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTSendRateKBPerSec(Integer aRate) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8232, aRate);
		} catch (IllegalArgumentException e) {
			Trace.printException(e, "setAFTSendRate: ");
			myReturn = false;
		} catch (SecurityException e) {
			Trace.printException(e, "setAFTSendRate: ");
			myReturn = false;
		} catch (NoSuchMethodException e) {
			Trace.printException(e, "setAFTSendRate: ");
			myReturn = false;
		} catch (IllegalAccessException e) {
			Trace.printException(e, "setAFTSendRate: ");
			myReturn = false;
		} catch (InvocationTargetException e) {
			Trace.printException(e, "setAFTSendRate: ");
			myReturn = false;
		}catch (SocketException e) {
			myReturn = false;
		}

		return myReturn;
	}

	/**
	 * Same 0-on-failure rule. The id 8232 must match the one used by setAFTSendRateKBPerSec.
	 */
	public int getAFTSendRateKBPerSec() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Integer)myImpl.getOption(8232);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method sets the maximum send rate of the AFT session in KB per second.
	 * @param aRate the maximum send rate
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */
	public boolean setAFTMaxSendRateKBPerSec(Integer aRate) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			// Option 8249 is separate from the send-rate option 8232, so the send rate and the
			// maximum send rate are stored and read independently.
			myImpl.setOption(8249, aRate);
		} catch (IllegalArgumentException e) {
			Trace.printException(e, "setAFTMaxSendRate: ");
			myReturn = false;
		} catch (SecurityException e) {
			Trace.printException(e, "setAFTMaxSendRate: ");
			myReturn = false;
		} catch (NoSuchMethodException e) {
			Trace.printException(e, "setAFTMaxSendRate: ");
			myReturn = false;
		} catch (IllegalAccessException e) {
			Trace.printException(e, "setAFTMaxSendRate: ");
			myReturn = false;
		} catch (InvocationTargetException e) {
			Trace.printException(e, "setAFTMaxSendRate: ");
			myReturn = false;
		}catch (SocketException e) {
			myReturn = false;
		}

		return myReturn;
	}

	/**
	 * Same 0-on-failure rule. The id 8249 must match the one used by setAFTMaxSendRateKBPerSec.
	 */
	public int getAFTMaxSendRateKBPerSec() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Integer)myImpl.getOption(8249);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method sets the traffic class (the Type of Service bits in the IP header, option IP_TOS)
	 * for the packets belonging to an AFT session.
	 *
	 * @param aSetting the traffic class value
	 * @throws SocketException if the socket is closed or the option could not be set
	 */

	@Override
	public void setTrafficClass(int aSetting) throws SocketException
	{
		// Unlike the base Socket, the value goes to the AFT impl under option id 3, the value of
		// SocketOptions.IP_TOS.
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, (Object[])null);
			// A SocketException from setOption is not caught here and reaches the caller.
			// Reflection failures are traced and rethrown as a SocketException.
			myImpl.setOption(3, new Integer(aSetting));
		} catch (IllegalArgumentException e) {
			Trace.printException(e, "setTrafficClass: ");
			throw new SocketException(e.getMessage());
		} catch (SecurityException e) {
			Trace.printException(e, "setTrafficClass: ");
			throw new SocketException(e.getMessage());
		} catch (NoSuchMethodException e) {
			Trace.printException(e, "setTrafficClass: ");
			throw new SocketException(e.getMessage());
		} catch (IllegalAccessException e) {
			Trace.printException(e, "setTrafficClass: ");
			throw new SocketException(e.getMessage());
		} catch (InvocationTargetException e) {
			Trace.printException(e, "setTrafficClass: ");
			throw new SocketException(e.getMessage());
		}
	}

	/**
	 * Overrides the base getter so the value comes from the AFT impl. Returns 0 if it cannot be
	 * read.
	 */
	@Override
	public int getTrafficClass() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, (Object[])null);
			myReturn = (Integer)myImpl.getOption(3);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * Sets the file used to store AFT statistics.
	 * 
	 * @param aPath path of the log file
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */
	public boolean setAFTLogFile(String aPath) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			// The path is passed through unchecked. A null or empty string reaches the impl as is.
			myImpl.setOption(8227, aPath);
		} catch (IllegalArgumentException e) {
			Trace.printException(e, "setAFTLogFile");
			myReturn = false;
		} catch (SecurityException e) {
			Trace.printException(e, "setAFTLogFile");
			myReturn = false;
		} catch (NoSuchMethodException e) {
			Trace.printException(e, "setAFTLogFile");
			myReturn = false;
		} catch (IllegalAccessException e) {
			Trace.printException(e, "setAFTLogFile");
			myReturn = false;
		} catch (InvocationTargetException e) {
			Trace.printException(e, "setAFTLogFile");
			myReturn = false;
		}catch (SocketException e) {
			myReturn = false;
		}

		return myReturn;
	}

	/**
	 * Used for monitoring purpose, returns the round trip time of the current session.
	 * 
	 * @return the round trip time, 0 if it could not be read
	 * @throws SocketException if the socket is closed
	 */
	public int getAFTRTT() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			// Read-only: no setter in this class writes option 8235. Returns 0 on any failure.
			myReturn = (Integer)myImpl.getOption(8235);
		} catch (Exception e) {
			Trace.printException(e, "setAFTRTT");
		} 

		return myReturn;
	}

	/**
	 * Used to read the current set ping mode of the session.
	 * @see AFTSocket#setAFTPing(boolean)
	 * @return the ping mode, false if it could not be read
	 * @throws SocketException if the socket is closed
	 */

	public boolean isAFTPing() throws SocketException
	{
		boolean myReturn = false;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			// Uses the same option id 8236 as setAFTPing. Returns false when the value is null or
			// unreadable.
			myReturn = (Boolean)myImpl.getOption(8236);
		} catch (Exception e) {
			Trace.printException(e, "isAFTAPing");

		} 

		return myReturn;
	}

	/**
	 * Switches the ping mode of the session on or off.
	 * 
	 * @param aState true to switch ping mode on
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */
	public boolean setAFTPing(boolean aState) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8236, aState);
		} catch (IllegalArgumentException e) {
			Trace.printException(e, "setAFTPing");
			myReturn = false;
		} catch (SecurityException e) {
			Trace.printException(e, "setAFTPing");
			myReturn = false;
		} catch (NoSuchMethodException e) {
			Trace.printException(e, "setAFTPing");
			myReturn = false;
		} catch (IllegalAccessException e) {
			Trace.printException(e, "setAFTPing");
			myReturn = false;
		} catch (InvocationTargetException e) {
			Trace.printException(e, "setAFTPing");
			myReturn = false;
		}catch (SocketException e) {
			myReturn = false;
		}

		return myReturn;
	}

	/**
	 * This sets the Retransmit Timeout.
	 * @see AFTSocket#setAFTRetransmitTime(Integer)
	 * @param aTimeout the retransmit timeout
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTRetransmitTimeout(Integer aTimeout) throws SocketException
	{
		// From here on, the setters catch every Exception, including SocketException and a failed
		// cast. They trace it and return false.
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8237, aTimeout);
		} catch (Exception e) {
			Trace.printException(e, "setAFTRetransmitTimeout");
			myReturn = false;
		} 

		return myReturn;
	}

	/**
	 * Same 0-on-failure rule. The id 8237 must match the one used by setAFTRetransmitTimeout.
	 */
	public int getAFTRetransmitTimeout() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Integer)myImpl.getOption(8237);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This sets the packet size used for normal transmission of data.
	 * @param aSize the packet size
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTPacketSize(Integer aSize) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8238, aSize);
		} catch (Exception e) {
			Trace.printException(e, "setAFTPacketSize");
			myReturn = false;
		} 

		return myReturn;
	}

	/**
	 * Same 0-on-failure rule. The id 8238 must match the one used by setAFTPacketSize.
	 */
	public int getAFTPacketSize() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Integer)myImpl.getOption(8238);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method switches the socket to a fixed send rate.
	 * @param aState true to use a fixed send rate
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTFixedSendRate(boolean aState) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8239, aState);
		} catch (Exception e) {
			Trace.printException(e, "setAFTFixedSendRate");
			myReturn = false;
		} 

		return myReturn;
	}

	/**
	 * Returns false on failure, which cannot be told apart from a stored false.
	 */
	public boolean isAFTFixedSendRate() throws SocketException
	{
		boolean myReturn = false;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Boolean)myImpl.getOption(8239);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method sets the interval after which the send rate in a single AFT session is calculated. 
	 * @param aInterval the statistics interval
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTStatsInterval(Integer aInterval) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8240, aInterval);
		} catch (Exception e) {
			Trace.printException(e, "setAFTStatsInterval");
			myReturn = false;
		} 

		return myReturn;
	}

	/**
	 * Same 0-on-failure rule. The id 8240 must match the one used by setAFTStatsInterval.
	 */
	public int getAFTStatsInterval() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Integer)myImpl.getOption(8240);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method sets the threshold loss to use for adjusting the send rate.
	 * @param aThreshold the loss threshold
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTLossThreshold(Integer aThreshold) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8241, aThreshold);
		} catch (Exception e) {
			Trace.printException(e, "setAFTLossThreshold");
			myReturn = false;
		} 

		return myReturn;
	}

	/**
	 * Same 0-on-failure rule. The id 8241 must match the one used by setAFTLossThreshold.
	 */
	public int getAFTLossThreshold() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Integer)myImpl.getOption(8241);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method sets the step by which the send rate is increased.
	 * @param aSteps the send rate increase
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTSendRateIncrease(Integer aSteps) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			// Uses id 8243. The tolerated-loss option uses 8242, so the ids do not follow the
			// order of the methods.
			myImpl.setOption(8243, aSteps);
		} catch (Exception e) {
			Trace.printException(e, "setAFTSendRateIncrease");
			myReturn = false;
		} 

		return myReturn;
	}

	/**
	 * Same 0-on-failure rule. The id 8243 must match the one used by setAFTSendRateIncrease.
	 */
	public int getAFTSendRateIncrease() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Integer)myImpl.getOption(8243);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method sets the tolerated packet loss of the session.
	 * @param aLoss the tolerated loss
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTToleratedLoss(Integer aLoss) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8242, aLoss);
		} catch (Exception e) {
			Trace.printException(e, "setAFTLossTolerance");
			myReturn = false;
		} 

		return myReturn;
	}

	/**
	 * Same 0-on-failure rule. The id 8242 must match the one used by setAFTToleratedLoss.
	 */
	public int getAFTToleratedLoss() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Integer)myImpl.getOption(8242);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method sets the trace level on the remote side.
	 * @see AFTSocket#setAFTRemoteTraceFile(String)
	 * @param aLevel the remote trace level
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTRemoteTraceLevel(Integer aLevel) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8245, aLevel);
		} catch (Exception e) {
			Trace.printException(e, "setAFTRemoteTraceLevel");
			myReturn = false;
		} 

		return myReturn;
	}


	/**
	 * Same 0-on-failure rule. The id 8245 must match the one used by setAFTRemoteTraceLevel.
	 */
	public int getAFTRemoteTraceLevel() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Integer)myImpl.getOption(8245);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method sets the trace file used on the remote side.
	 * @see AFTSocket#setAFTRemoteTraceLevel(Integer)
	 * @see AFTSocket#setAFTRootForRemoteTrace(String)
	 * @param aFileName name of the remote trace file
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTRemoteTraceFile(String aFileName) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8244, aFileName);
		} catch (Exception e) {
			Trace.printException(e, "setAFTRemoteTraceFile");
			myReturn = false;
		} 

		return myReturn;
	}


	public String getAFTRemoteTraceFile() throws SocketException
	{
		// Defaults to an empty string on a read failure.
		String myReturn = "";
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			// Casting null to String does not throw, so a null option value is returned as null
			// rather than as the empty default.
			myReturn = (String)myImpl.getOption(8244);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method sets the path on the remote side to be used to store the trace file.
	 * @see AFTSocket#setAFTRemoteTraceLevel(Integer)
	 * @see AFTSocket#setAFTRemoteTraceFile(String)
	 * @param aPath the remote trace root path
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */

	public boolean setAFTRootForRemoteTrace(String aPath) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8246, aPath);
		} catch (Exception e) {
			Trace.printException(e, "setAFTREmoteTraceRoot");
			myReturn = false;
		} 

		return myReturn;
	}


	public String getAFTRootForRemoteTrace() throws SocketException
	{
		// Same rules as getAFTRemoteTraceFile: an empty string on failure, and null passed through
		// if the impl returns null.
		String myReturn = "";
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (String)myImpl.getOption(8246);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method returns the size of the UDP read buffer.
	 * @see AFTSocket#setAFTReceiveBufferUDP(Integer)
	 * @return the buffer size, 0 if it could not be read
	 * @throws SocketException if the socket is closed
	 */
	public int getAFTReceiveBufferUDP() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			// The receive buffer uses id 8248 and the send buffer 8247. Swapping them in a getter
			// or setter would cross-wire the two buffers.
			myReturn = (Integer)myImpl.getOption(8248);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method sizes the UDP read buffer.
	 * @see AFTSocket#getAFTReceiveBufferUDP()
	 * @param aSize the buffer size
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */
	public boolean setAFTReceiveBufferUDP(Integer aSize) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8248, aSize);
		} catch (Exception e) {
			Trace.printException(e, "setAFTReceiveBufferUDP");
			myReturn = false;
		} 

		return myReturn;
	}

	/**
	 * This method returns the size of the UDP send buffer.
	 * @see AFTSocket#setAFTSendBufferUDP(Integer)
	 * @return the buffer size, 0 if it could not be read
	 * @throws SocketException if the socket is closed
	 */
	public int getAFTSendBufferUDP() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			// Id 8247 is the send buffer. It must match setAFTSendBufferUDP, not the
			// receive-buffer pair.
			myReturn = (Integer)myImpl.getOption(8247);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}

	/**
	 * This method sizes the UDP write buffer.
	 * @see AFTSocket#getAFTSendBufferUDP()
	 * @param aSize the buffer size
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */
	public boolean setAFTSendBufferUDP(Integer aSize) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myImpl.setOption(8247, aSize);
		} catch (Exception e) {
			Trace.printException(e, "setAFTSendBufferUDP");
			myReturn = false;
		} 

		return myReturn;
	}


	/**
	 * This method sets the latency threshold used to decide on switching to TCP mode.
	 * 
	 * @see AFTSocket#getAFTThresholdLatencyForTCP()
	 * @param aLatencyValue the latency threshold
	 * @return false if the option could not be set
	 * @throws SocketException if the socket is closed
	 */
	public boolean setAFTThresholdLatencyForTCP(Integer aLatencyValue) throws SocketException
	{
		boolean myReturn = true;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			// Id 8256 is shared with getAFTThresholdLatencyForTCP. As with the other setters, a
			// closed socket throws and every other failure returns false.
			myImpl.setOption(8256, aLatencyValue);
		} catch (Exception e) {
			Trace.printException(e, "setAFTThresholdLatencyForTCP");
			myReturn = false;
		} 

		return myReturn;
	}

	/**
	 * Same 0-on-failure rule. A threshold of 0 cannot be told apart from a failed read.
	 */
	public int getAFTThresholdLatencyForTCP() throws SocketException
	{
		int myReturn = 0;
		if (isClosed())
		{
			throw new SocketException("Socket is closed");
		}

		Method mySetMethod;
		try {
			mySetMethod = Socket.class.getDeclaredMethod("getImpl");
			mySetMethod.setAccessible(true);
			AFTSocketImpl myImpl = (AFTSocketImpl)mySetMethod.invoke(this, ((Object[])null));
			myReturn = (Integer)myImpl.getOption(8256);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return myReturn;
	}
}
