/*
 * Pulls packets for one session from the Manager on its own thread and queues them in m_dataList
 * for consumers that synchronize on that list. A null or empty packet, or m_bStopped being set
 * from outside, ends the loop.
 */
package com.weldero.mft.sshclient;

import java.util.LinkedList;

public class Worker implements Runnable
{
	public LinkedList<byte []> m_dataList = new LinkedList<byte []>();
	public boolean m_bStopped = false;
	private Manager m_manager = null;
	private DataListener m_dataListener = null;
	int m_iSessionID = -1;
	
	public Worker(DataListener listener, Manager manager, int sessionid)
	{
		m_dataListener = listener;
		m_manager = manager;
		m_iSessionID = sessionid;		
	}

	/**
	 * Leaves m_dataListener null, so no DataAvailable callbacks are made.
	 */
	public Worker(Manager manager, int sessionid)
	{
		m_manager = manager;
		m_iSessionID = sessionid;		
	}

	@Override
	public void run()
	{
		while(!m_bStopped)
		{
			byte[] pData = m_manager.receiveData(m_iSessionID);
			synchronized(m_dataList)
			{
				// An empty or missing packet ends the session
				if( pData != null && pData.length != 0)
					m_dataList.add(pData);
				else
					m_bStopped = true;

				if( m_dataListener != null)
					m_dataListener.DataAvailable(m_bStopped);
				
				// Wakes one thread waiting on m_dataList, including on the final stop, so the
				// waiter can see m_bStopped.
				m_dataList.notify();
			}
		}

		m_bStopped = true;
	}
}
