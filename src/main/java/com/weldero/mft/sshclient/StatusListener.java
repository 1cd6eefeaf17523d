/*
 * Callbacks for general, connection, progress, file chooser and web service status updates.
 */
package com.weldero.mft.sshclient;

public interface StatusListener
{
	public void statusAvailable( ClientStatus type);
	public void connectionStatusAvailable( ClientStatus type);
	public void progressStatusAvailable( ClientStatus type);
	public void fileChooserStatusAvailable();
	public void webServiceStatusAvailable( ClientStatus type);
}
