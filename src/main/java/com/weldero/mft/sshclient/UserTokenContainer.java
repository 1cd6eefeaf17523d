/*
 * Holds one session token in an eagerly created singleton and hands it out as stored or
 * URL-encoded as UTF-8.
 */
package com.weldero.mft.sshclient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Simple class to keep the user token for the session.
 */
public class UserTokenContainer {

	private String m_token = null;

	private static UserTokenContainer s_instance = new UserTokenContainer();
	
	public static UserTokenContainer getInstance() { return s_instance; }

	public void setToken(String token) {
		m_token = token;
	}
	
	public boolean hasToken() { return m_token != null; }
	
	public String getToken() { return m_token; }
	
	/**
	 * Returns null when no token is set or encoding fails; e.g. "a b&c" encodes to "a+b%26c".
	 */
	public String getURLEncodedToken() {
		if (m_token == null) return null;
		try {
			return URLEncoder.encode(m_token, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
}
