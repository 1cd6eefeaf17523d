/*
 * Keeps the current HashAlgorithm so another caller can interrupt its running hash.
 */
package com.weldero.mft.util;

public class HashAlgorithmController {

	private HashAlgorithm m_HashAlgorithm = null;
	
	public void setCurrentHashAlgorithm(HashAlgorithm algorithm){
		m_HashAlgorithm = algorithm;
	}

	
	public HashAlgorithm getCurrentHashAlgorithm(){
		return m_HashAlgorithm;
	}
	
	
	public boolean stopRunningHash(){
		
		// False means nothing was registered, so no interrupt flag was set.
		if(m_HashAlgorithm == null){
			return false;
		}
		m_HashAlgorithm.stopDoingTheRunningHash();
		return true;
	}
}
