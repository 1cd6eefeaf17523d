package com.weldero.mft.exception;

/**
 * The MFTException extends the <code>Exception</code> and indicates that an
 * error appeared
 * 
 */
public class MFTException extends Exception {

	/**
	 * Keep this value unchanged so instances serialized by one build still deserialize in another.
	 */
	private static final long serialVersionUID = 3240860392060459633L;

	/**
	 * Constructs a <code>MFTException</code> with the specified message.
	 * 
	 * @param msg
	 *            The Message of the Exception
	 */
	public MFTException(final String msg) {
		super(msg);
	}

}
