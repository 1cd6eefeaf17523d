package com.weldero.mft.aftsocket;

import java.nio.ByteBuffer;

/**
 * MPH message and packet processing tasks. This class encapsulates feed backs from TCP stream IO and
 * session management tasks.
 */
public class MPHTask {
	public enum MPHTaskType {
		NULL,
		PacketReceived,
		PacketSend,
		MessageReceived,
		MessageSend,
		Pause,
		Resume,
		Shutdown,
		Flush
	}

	private MPHTaskType type = MPHTaskType.NULL;
	private ByteBuffer taskData = null;
	
	/**
	 * Constructor for task object. The task data is wrapped, not copied. NULL data is legal.
	 */
	MPHTask(MPHTaskType type, byte[] data){
		this.type = type;
		if (data != null)
			taskData = ByteBuffer.wrap(data);
	}
	
	/**
	 * Return the task object type.
	 */
	public MPHTaskType getType(){
		return type;
	}
	
	/***
	 * Get the task operation data.
	 */
	public ByteBuffer getTaskData(){
		return taskData;
	}
	

}
