/*
 * Callback receiving a file path and its hashing progress as a whole-number percent.
 */
package com.weldero.mft.util;

public interface IHashProgressListener {
	void hashUpdated(String file, int Percent);
}
