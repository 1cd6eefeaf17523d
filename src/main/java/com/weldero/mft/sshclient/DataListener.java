/*
 * A callback interface whose single method reports whether data is available.
 */
package com.weldero.mft.sshclient;

public interface DataListener {
  @SuppressWarnings("UnusedParameters")
  public void DataAvailable(boolean isdata);
}
