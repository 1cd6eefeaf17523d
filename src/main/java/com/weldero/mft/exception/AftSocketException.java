package com.weldero.mft.exception;

import java.io.IOException;

/**
 * indicates SocketExceptions that are not defined as platform specific SocketExceptions
 */
public class AftSocketException extends IOException {

	/**
	 * contains the reason of the AftSocketException
	 */
	public int reason = REASON_UDP_UNKNOWN;

	/**
	 * REASON_UDP_UNKNOWN means unknown reason
	 */
	public static final int REASON_UDP_UNKNOWN = 0;
	/**
	 * REASON_UDP_FAILURE means, sending a UDP-Packet failed
	 */
	public static final int REASON_UDP_FAILURE = 1;

	/**
	 * The reason stays REASON_UDP_UNKNOWN (0) when only a message is given.
	 */
	public AftSocketException(final String message) {
		super(message);
	}

	/**
	 * The reason is stored as given and is not checked against REASON_UDP_UNKNOWN or
	 * REASON_UDP_FAILURE.
	 */
	public AftSocketException(final int reason, final String message) {
		super(message);
		this.reason = reason;
	}

	@Override
	public String toString() {
		final String substring = "Reason = " + Integer.toString(reason) + " ";
		return substring + getClass().getName() + ": " + super.getMessage();
	}

	/**
	 * Prefixes the reason code to the message. For example, reason 1 with message "send failed"
	 * gives "Reason = 1 send failed", and a null message gives "Reason = 1 null".
	 */
	@Override
	public String getMessage() {
		final String string = "Reason = " + Integer.toString(reason) + " ";
		return string + super.getMessage();
	}

}
