/*
 * Collects key/value parameters and carries out one named operation against a SOAP web service
 * through a JAX-WS proxy (m_mft). It turns the parameters into that operation's arguments and
 * keeps selected results in m_result, keyed by XPath-like strings that callers read with
 * getKeyValue. Callers build it with host, port, protocol, path and a Manager (the constructor
 * builds the proxy), add parameters, call send(), then read results. send() first gets a user
 * token from an HTTP login endpoint when none is held, attaches the Manager's JSESSIONID as a
 * cookie, sets per-operation timeouts, reports success or failure to the Manager as a
 * ClientStatus, and on failure retries once with a new token. The same parameters can instead be
 * written as an XML or JSON temp file and handed to a Windows client program found through the
 * registry; UserTokenContainer's singleton token is shared by all of these paths.
 */
package com.weldero.mft.sshclient;

import com.weldero.mft.mftws.Activity;
import com.weldero.mft.mftws.CreateTransactionInfo;
import com.weldero.mft.mftws.FileInfoRequest;
import com.weldero.mft.mftws.FileTransferStatus;
import com.weldero.mft.mftws.MFT;
import com.weldero.mft.mftws.MFT_Service;
import com.weldero.mft.mftws.ObjectFactory;
import com.weldero.mft.mftws.ProcessKoolerProfile;
import com.weldero.mft.mftws.SetUserTransferProfile;
import com.weldero.mft.mftws.Status;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance keeps its proxy, parameter list and last result between calls, so it can be reused.
 * Because m_result survives a send whose operation produces no result, read values only after the
 * send that produced them.
 */
@SuppressWarnings("javadoc")

public class WebRequest {
	
	// Track the most recent set of HTTP response headers containing cookie settings.
	// Typically there is only one, but could be more.  We need to preserve these
	// between calls to the server, as they may be valuable in terms of maintaining
	// session-ID and other valuable values.
	List<String> m_lastCookieHeaders = null;
	
	/**
	 * Holds the name of the JAX-WS runtime's request-context key for the connect timeout, not a
	 * time value. initProxy looks it up by reflection. It stays empty when neither runtime class
	 * is found, and because initProxy tests for empty, the lookup runs again on the next call.
	 */
	private String CONNECT_TIMEOUT = "";
	/**
	 * Same as CONNECT_TIMEOUT, but holds the runtime's key name for the request (read) timeout.
	 */
	private String REQUEST_TIMEOUT ="";	
 
	/**
	 * A single key with either a String value (paramType 0) or a long value (paramType 1). Being a
	 * non-static inner class, each instance is bound to the WebRequest that created it.
	 */
	public class Parameter{
		private int paramType = -1;
		/**
		 * Writes the enclosing WebRequest's timeout, not a field of this parameter. It reaches the
		 * proxy only when send() next fills in the request context.
		 */
		public void setTimeoutMillisec(int timeoutMillisec) {
			WebRequest.this.webRequestTimeout = timeoutMillisec;
		}
		public String key;
		public String value;
		public long lValue;
		MFT.TransactionInfo m_ti = null;
		/**
		 * A string parameter. lValue is left at 0, so isString() is the only reliable way to tell
		 * which value applies.
		 */
		public Parameter(String key, String value){
			this.key = key;
			this.value = value;
			this.lValue = 0;
			this.paramType = 0;
		}
		/**
		 * A long parameter. value is null, so string readers such as ParameterList.getOf return
		 * null for it instead of a number.
		 */
		public Parameter(String key,long value){
			this.key = key;
			this.value = null;
			this.lValue = value;
			this.paramType = 1;
		}
		/**
		 * Copy constructor used by ParameterList.add(Parameter), so the list holds its own entries
		 * and a caller's later changes to the original don't reach it.
		 */
		public Parameter(Parameter p){
			this.key = p.key;
			this.value = p.value;
			this.lValue = p.lValue;
			this.paramType = p.paramType;
		}
		public boolean isString(){ return this.paramType == 0 ?true:false;}
		public boolean isLong(){ return this.paramType == 1 ?true:false;}
	}
	
	/**
	 * An ordered list that allows duplicates. Every lookup scans from the start, so the first
	 * entry added under a key wins for getOf and for the WebRequest helpers that break on the
	 * first match.
	 */
	public class ParameterList{
		private List<Parameter> paramList = new ArrayList<Parameter>();
		public int count(){return paramList.size();}
		
		public void add(String key, String value){
			this.paramList.add(new Parameter(key,value));
		}
		public void add(String key, long value){
			this.paramList.add(new Parameter(key,value));
		}
		public void add(Parameter p){
			this.paramList.add(new Parameter(p));
		}
		/**
		 * Appends copies of every entry of pl, in order, through add(Parameter).
		 */
		public void add(ParameterList pl){
			for (int i = 0; i < pl.count(); i++){
				this.add(pl.getAt(i));
			}
		}
		/**
		 * Splits value on semicolons and adds each non-blank trimmed piece under key plus its
		 * position in the split. For "a; ;b" with key "RECIPIENT" this gives RECIPIENT0="a" and
		 * RECIPIENT2="b", because blank pieces are skipped but still use up an index. value must
		 * not be null.
		 */
		public void addParameterFromCommaSeparatorList(String key, String value ){
			String[] s = value.split(";",-1);
			for (int i = 0; i < s.length; i++){
				String val = s[i].trim();
				if (!val.isEmpty()){
					add(key+Integer.toString(i), val);
				}
			}
		}

		/**
		 * Returns null past the end instead of throwing. A negative position still throws from
		 * ArrayList.get.
		 */
		public  Parameter getAt(int position) {
			return position >= this.count() ?null:this.paramList.get(position);
		}
		
		/**
		 * Matches keys case-insensitively and returns the first match's string value, "" when no
		 * key matches, and null when the first match is a long parameter.
		 */
		public String getOf(String key) {
			for (int i = 0; i < this.count(); i++){
				if (this.paramList.get(i).key.equalsIgnoreCase(key)){
					return this.paramList.get(i).value;
				}
			}
			return "";
		}
		public void clear(){
			this.paramList.clear();
		}
	};
    private String requestName;
    private String hostAddress;
    /**
     * Default port, used only by the no-argument constructor. The other constructors always
     * overwrite it.
     */
    private int hostPort = 80;
    private String protocol;
    private String pathName;
    private ParameterList m_param = new ParameterList();
	public String strLastError = "";
	/**
	 * Filled by send() with the map its privileged action returns. It stays null until the first
	 * successful send, and getKeyValue returns the default value until then.
	 */
	private HashMap<String,String> m_result = null; 
	protected MFT m_mft = null;
	/**
	 * 120 * 1000 = 120000 ms, i.e. two minutes. send() applies it as both connect and request
	 * timeout to every operation except CreateTransactionInfo and SetFileTransferStatus.
	 */
	public int webRequestTimeout = 120* 1000;   

	protected MFT_Service m_service = null;
	public Timing wrTiming = new Timing("Web-Request");
	/**
	 * Gets status reports, session id, transaction id and transfer totals. It is null after the
	 * no-argument constructor, and send(), initProxy and UseTransferManager all dereference it.
	 */
	private Manager manager = null;

	
	/**
	 * Builds no proxy and sets no host. Unless a host is supplied some other way, send()'s lazy
	 * initProxy call fails with "Host address is empty".
	 */
	public WebRequest(){
		wrTiming.startTiming();
	}
	
    /**
     * initProxy's boolean result is not checked here. A failure only leaves strLastError set and
     * m_mft null, and send() tries to build the proxy again.
     */
    public WebRequest(String name, String hostAddress, int port, String protocol,
    		String servicePath,
    		Manager m) {
  
    	requestName = name;
    	this.hostAddress = hostAddress;
    	hostPort = port;
    	this.protocol = protocol;
    	this.pathName = servicePath;
    	manager = m;
    	wrTiming.startTiming();
    	initProxy();
    }
    
    /**
     * The timeout is assigned before initProxy so the new proxy's request context gets this value
     * instead of the two-minute default.
     */
    public WebRequest(String name, String hostAddress, int port, String protocol,
    		String servicePath,
    		Manager m, int timeoutMillisec ) {
  
    	requestName = name;
    	this.hostAddress = hostAddress;
    	hostPort = port;
    	this.protocol = protocol;
    	this.pathName = servicePath;
    	manager = m;
    	this.webRequestTimeout = timeoutMillisec;
    	wrTiming.startTiming();
    	initProxy();
    }

    
    
    public String getRequestName(){
    	return requestName;
    }
    
    public void setRequestName(String requestName){
    	this.requestName = requestName;
    }
    
    public String getHostAddress(){ return this.hostAddress; }
    public String getProtocol(){
    	return this.protocol;
    }
    public int getHostPort(){ return this.hostPort; }
    public String getServicePath(){ return this.pathName; }
    /**
     * Returns the first segment of the path, with any leading slash ignored. "/mft/MFTSOAP" gives
     * "mft", while "mft" or "/mft" (no second slash) and null give "".
     */
    public String getServiceName(String serviceRequest){
    	String retval = "";
    	if (serviceRequest != null ){
        	if (serviceRequest.startsWith("/")){
        		serviceRequest = serviceRequest.substring(1);
        	}
        	int i = serviceRequest.indexOf('/');
        	if (i > 0){
        		retval = serviceRequest.substring(0, i);
        	}
    	}
    	return retval ;
    }

	/**
	 * Return the set of HTTP response headers that contain cookie settings if they exist.
	 * Pass them along so that they can best be re-used.
	 * 
	 * @return	List<String> return a set of the raw response headers
	 */
	public List<String> getCookieHeaders() {
		// The cast needs m_mft to be a built proxy. m_lastCookieHeaders, which only a login in
		// getUserToken fills, is used only when the proxy has no response context. Otherwise the
		// "Set-Cookie" list comes from the last SOAP response's HTTP headers.
		Map<String,Object> rsp = ((BindingProvider)this.m_mft).getResponseContext() ;
		if ( rsp == null ) {
			if ( m_lastCookieHeaders != null ) {
				return m_lastCookieHeaders;
			}
			return new LinkedList<String>();
		}
		@SuppressWarnings("unchecked")
		Map<String,List<String>> hdrs = 
			(Map<String, List<String>>) rsp.get("javax.xml.ws.http.response.headers");
		return hdrs != null ? hdrs.get("Set-Cookie") : null ;
	}
    
	/**
	 * Builds m_mft once and gives it session maintenance, timeouts and the Manager's JSESSIONID
	 * cookie. It returns false, with strLastError set, when there is no host or the proxy could
	 * not be created.
	 */
	private boolean initProxy() {
		if ( this.hostAddress == null || this.hostAddress.isEmpty() ){
			this.strLastError = "Host address is empty";
			return false;
		}
        if ( this.protocol == null || this.protocol.isEmpty() ) {
        	// The URL formats below put "//" straight after protocol, so the value must include
        	// the colon: "http:" + "//" + host.
        	this.protocol = "http:";
        }
        if ( this.pathName == null ) {
        	this.pathName = "";
        }

        // The runtime's key names are resolved here, before the privileged action puts timeouts
        // under them.
        if ( this.CONNECT_TIMEOUT.isEmpty() ) {
        	this.CONNECT_TIMEOUT = this.getBindingProviderProperty("CONNECT_TIMEOUT") ;
        }
        if ( this.REQUEST_TIMEOUT.isEmpty() ) {
        	this.REQUEST_TIMEOUT = this.getBindingProviderProperty("REQUEST_TIMEOUT") ;
        }
		
		
		// The proxy is built with this class's own permissions rather than those of every caller
		// on the stack, so network and class-loading checks depend only on this code's protection
		// domain.
		Boolean bResult = AccessController.doPrivileged(new PrivilegedAction<Boolean>(){
			
			public Boolean run(){
				 URL wsdlURL = null;
				 Manager.doSysOut("****   WebServiceClient. Processing Request= " + requestName + ".  WS Proxy is " + (m_mft==null?"null":m_mft.toString())) ; 
				// Creation happens only when no proxy exists, so later calls change nothing and
				// just return true.
				if (m_mft == null) {
					    wrTiming.restartTiming();
					 	// The generated service class's annotation supplies the namespace and
					 	// local name for the QName that the WSDL-based constructor below needs.
					 	WebServiceClient webServiceClient = MFT_Service.class .getAnnotation(WebServiceClient.class);
				        // Keeps only the first segment of pathName. "/mft/svc" becomes "mft",
				        // while "/svc" (no second slash) becomes "", which drops the segment from
				        // the URL.
				        String tmpStr = pathName;
				        if ( tmpStr != null ) {
				        	if ( tmpStr.startsWith("/")) {
				        		tmpStr = tmpStr.substring(1);
				        	}
				        	int endIdx = tmpStr.indexOf('/');
				        	if ( endIdx == -1 ) {
				        		tmpStr = "";
				        	}
				        	else {
				        		tmpStr = tmpStr.substring(0, endIdx);
				        	}
				        }
				        
				        String strSpecifiedURI = String.format("%s//%s:%s%s/MFTWSCS?wsdl", protocol,hostAddress, Integer.toString(hostPort), (tmpStr == null || tmpStr.isEmpty()) ? "" : "/"+tmpStr) ;
					    try{
					         wsdlURL = new URL(strSpecifiedURI );
					    }catch(MalformedURLException e){
					    	Manager.doSysOut("WebRequest.initProxy() unable to create wsdlURL = " + strSpecifiedURI);
					    }
					    
		    			// wsdlURL is null only when building the URL threw above. In that case the
		    			// generated default service is used and its endpoint address is set
		    			// explicitly.
		    			if (wsdlURL == null){
		    				Manager.doSysOut("WebRequest.initProxy() new MFT_Service()");
			    			MFT_Service serviceObj = new MFT_Service();
			    			m_mft = serviceObj.getMFTSOAP();
			    			// The endpoint uses the same protocol, host, port and first path
			    			// segment, with "/MFTSOAP" added.
			    			String strOverridenEndPoint = String.format("%s//%s:%s/%s/MFTSOAP", protocol,hostAddress, Integer.toString(hostPort), tmpStr) ;
				        	 ((BindingProvider)m_mft).getRequestContext()
				             .put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, strOverridenEndPoint);
				        	 ((BindingProvider)m_mft).getRequestContext()
				             .put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);

				        	 ((BindingProvider)m_mft).getRequestContext().put(CONNECT_TIMEOUT, webRequestTimeout);
				        	 ((BindingProvider)m_mft).getRequestContext().put(REQUEST_TIMEOUT, webRequestTimeout);
		    			}
		    			else{// the service is built from the WSDL at wsdlURL
		    				Manager.doSysOut("WebRequest.initProxy() new MFT_Service(" + ((wsdlURL == null)?"null":wsdlURL.toString()) + ", new QName("+ webServiceClient.targetNamespace()+ ")," +webServiceClient.name() + ")" );
				    		// When the URL parses, the service is built from the WSDL the server
				    		// publishes at that URL, so the endpoint comes from that WSDL.
				    		MFT_Service service = new MFT_Service(wsdlURL, new QName(webServiceClient.targetNamespace(), webServiceClient.name()));
				    		m_mft = service.getMFTSOAP();	
				    		((BindingProvider)m_mft).getRequestContext()
				            .put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);            	
				    		((BindingProvider)m_mft).getRequestContext().put(CONNECT_TIMEOUT, webRequestTimeout);
				    		((BindingProvider)m_mft).getRequestContext().put(REQUEST_TIMEOUT, webRequestTimeout);
		    			}
		    			
		    			// The cookie can only be set once a proxy exists. The JSESSIONID is the
		    			// one getUserToken took from the login response's Set-Cookie header.
		    			if ( manager.hasSessionId() ) {
		       					// MFT web service proxy must be created at least once before
		    					// we can set the cookie on the context.   
		   					String jsessionId = manager.getSessionId();
		       				Manager.doSysOut("WebRequest.initProxy()   set JSESSIONID");
		           			// This map replaces any request headers already in the context, so
		           			// only this one Cookie header is sent.
		           			Map<String,List<String>> sessionCookie = Collections.singletonMap("Cookie", Collections.singletonList("JSESSIONID="+jsessionId));
		        			((BindingProvider)m_mft).getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS,sessionCookie);		    				
		    			}
						
				}
				// True exactly when a proxy exists, whether built here or by an earlier call.
				return new Boolean(m_mft != null);
			}
		});
		
		// The Boolean is unboxed here. A false result also sets strLastError.
		if (!bResult){
			this.strLastError = "Failed to create web service proxy.";
		}
		return bResult;
	}

    /**
     * Removes only the parameters. The proxy, m_result and the timing stay as they are.
     */
    public void clear(){
    	m_param.clear();
    }
    
    /**
     * add a name/value pair to web request
     * @param name
     * @param parameter
     */
    public void addParameter(String name, String parameter){
    	// A null name is silently dropped. A null value is stored as "", so readers of this
    	// entry's value get a string.
    	if ( name == null ) {
    		return;
    	}
    	
    	if ( parameter == null ) {
    		parameter = "";
    	}
    	 m_param.add(name,parameter);
    }
    
    /**
     * Stored as a long parameter, so its string value is null and only lValue carries the number.
     */
    public void addLongParameter(String name, long value){
    	m_param.add(name,value);
    }
    
    public void addParameterFromCommaSeparatorList(String name, String parameter){
    	m_param.addParameterFromCommaSeparatorList(name, parameter);
    }
    
    public void addParameterList(ParameterList pl){
    	m_param.add(pl);
    }
    
    /**
     * get file size associated with FILE## to WebRequest
     * @param param
     * @return
     */
    public Long getFileSizeOf(String param){
    	Long retval = 0L;
    	int i = "FILE".length();
    	param = "FSIZE"+param.substring(i);
        for (int idx = 0; idx < m_param.count(); idx++){
        	Parameter p = m_param.getAt(idx);
        	if (p.key.compareToIgnoreCase(param) == 0){
        		retval = p.lValue;
        		break;
        	}
        }
    	return retval;
    }

    /**
     * get file's lastModified date associated with FILE## to WebRequest
     * @param param
     * @return
     */
    public Long getFileLastModified(String param){
    	Long retval = 0L;
    	int i = "FILE".length();
    	param = "FMODIFIED"+param.substring(i);
        for (int idx = 0; idx < m_param.count(); idx++){
        	Parameter p = m_param.getAt(idx);
        	if (p.key.compareToIgnoreCase(param) == 0){
        		retval = p.lValue;
        		break;
        	}
        }
    	return retval;
    }

    /**
     * Looks up "USEORIGNALNAME" plus the suffix (spelled exactly so), and is true only when that
     * entry's value is "true" in any case. A missing entry gives false.
     */
    public boolean getUseOriginalFileName(String param){
    	boolean bRet = false;
    	int i = "FILE".length();
    	param = "USEORIGNALNAME"+param.substring(i);
        for (int idx = 0; idx < m_param.count(); idx++){
        	Parameter p = m_param.getAt(idx);
        	if (p.key.compareToIgnoreCase(param) == 0){
        		bRet = p.value.equalsIgnoreCase("true")?true:false;
        		break;
        	}
        }
    	return bRet;
    }

    
    /**
     * Looks up "TARGETPATH" plus the suffix of param ("FILE2" gives "TARGETPATH2"). Returns ""
     * when there is no such entry.
     */
    public String getTargetPath(String param){
    	String retval = "";
    	int i = "FILE".length();
    	param = "TARGETPATH"+param.substring(i);
        for (int idx = 0; idx < m_param.count(); idx++){
        	Parameter p = m_param.getAt(idx);
        	if (p.key.compareToIgnoreCase(param) == 0){
        		retval = p.value;
        		break;
        	}
        }
    	return retval;
    }

    /**
     * Looks up "FID" plus the suffix of param ("FILE2" gives "FID2"). Returns "" when there is no
     * such entry.
     */
    public String getFileID(String param){
    	String retval = "";
    	int i = "FILE".length();
    	param = "FID"+param.substring(i);
        for (int idx = 0; idx < m_param.count(); idx++){
        	Parameter p = m_param.getAt(idx);
        	if (p.key.compareToIgnoreCase(param) == 0){
        		retval = p.value;
        		break;
        	}
        }
    	return retval;
    }
 
  
    /**
     * Allows one retry: after a failure, send(1) may call send(0), which never retries.
     */
    public boolean send(){
    	return send( 1 );
    }
    /**
     * initiates the webservice with name of requestName
     * @return true if successfully executed
     */
    private boolean send(final int retryCount) {
    	Manager.doSysOut("WebRequest.send() ....... Request name = " + this.requestName );
    	// Clearing this means getCookieHeaders' fallback can only return cookies from a login made
    	// during this call.
    	m_lastCookieHeaders = null;
    	
    	// A token is fetched before the SOAP call only when the container holds none. A failed
    	// fetch leaves the container empty, and the call goes ahead anyway.
    	if ( ! UserTokenContainer.getInstance().hasToken() ) {
    		String userToken = getUserToken();
    		if ( userToken != null ) {
    			UserTokenContainer.getInstance().setToken(userToken);
    		}
    	}
    	
    	Long nTimeNanos = System.nanoTime();
    	this.strLastError = "";
    	int activityNumber = 0;
    	long nTotalTimeMillis = System.currentTimeMillis();
    	// Starting a new transaction resets the Manager's transfer totals, so the time added at
    	// the end of this call counts toward the new transaction.
    	if ( this.requestName.toLowerCase().equals("createtransactioninfo")) {
    		manager.m_FilesToSend.clearTotalTransferredBytesAndTime(); 
    	}
    	
    	try {
	       	// An empty name is reported with operation "Undefined" and minor status 0, because the
	       	// name mapping below hasn't run yet.
	       	if ( this.requestName.isEmpty())    {
	       		this.strLastError = "WebRequest name is empty";
	       		ClientStatus cs = new ClientStatus();
	       		cs.m_iStatus = ClientStatus.STATUS_ERROR; // error
	       		cs.m_strCurrentOperation = "Undefined";
	       		cs.m_strMessage = "WebRequest name is empty";
	       		cs.m_iMinorStatus = activityNumber;
	       		manager.webServiceStatusAvailable(cs);
		        return false;
	       	}

	       		// Maps the operation name, ignoring case, to the minor status code sent with every
	       		// ClientStatus for this call; "Logout" gives 11, for example. Unknown names keep 0
	       		// and still reach the proxy, where no branch matches and the previous result is
	       		// kept.
	       		if ( this.requestName.compareToIgnoreCase("CreateTransactionInfo") == 0 ){
		       			activityNumber = 2;
	       		}
	       		else if ( this.requestName.compareToIgnoreCase("SetFileTransferStatus") == 0 ){
		       			activityNumber = 1;
	       		}
	       		else if ( this.requestName.compareToIgnoreCase("ProcessKoolerProfile") == 0 ){
		       			activityNumber = 3;
	       		}
	       		else if ( this.requestName.compareToIgnoreCase("GetLicenseInfo") == 0 ){
		       			activityNumber = 4;
	       		}
	       		else if ( this.requestName.compareToIgnoreCase("SetUserTransferProfile") == 0 ){
		       			activityNumber = 5;
	       		}
	       		else if ( this.requestName.compareToIgnoreCase("Login") == 0 ){
		       			activityNumber = 6;
	       		}
	       		else if ( this.requestName.compareToIgnoreCase("UserName") == 0 ){
		       			activityNumber = 7;
	       		}
	       		else if ( this.requestName.compareToIgnoreCase("Password") == 0 ){
		       			activityNumber = 8;
	       		}
	       		else if ( this.requestName.compareToIgnoreCase("getOtdsAuthenticationToken") == 0 ){
		       			activityNumber = 9;
	       		}
	       		else if ( this.requestName.compareToIgnoreCase("LoginWithAuthenticationToken") == 0 ){
		       			activityNumber = 10;
	       		}
	       		else if ( this.requestName.compareToIgnoreCase("Logout") == 0 ) {
		       			activityNumber = 11;
	       		}
			
	
	       	// initProxy runs only when the constructor failed to build the proxy or the
	       	// no-argument constructor was used.
	       	if ( m_mft == null && false == initProxy() ){
	       		ClientStatus cs = new ClientStatus();
	       		cs.m_iStatus = ClientStatus.STATUS_ERROR; // error
	       		cs.m_strCurrentOperation = this.requestName;
	       		cs.m_strMessage = "Failed to create web service proxy.";
	       		cs.m_iMinorStatus = activityNumber;
	       		manager.webServiceStatusAvailable(cs);
		        return false;
	       	}
		       
	       	wrTiming.restartTiming();
		   	// Any exception thrown inside becomes a WebServiceException (see the catch at the end
		   	// of run). The outer catch of send() handles it and decides whether to retry.
		   	m_result = AccessController.doPrivileged(new PrivilegedExceptionAction<HashMap<String,String>>(){
			public HashMap<String,String> run() throws PrivilegedActionException{
                // requests without a result of their own keep the previous result
                HashMap<String,String> xmlResult = WebRequest.this.m_result;
                Manager.doSysOut("WebRequest.send() Processing Request= " + requestName + ".  WS Proxy is " + (m_mft==null?"null":m_mft.toString())) ;  
                
                // A second way to build the proxy, used only when m_mft is still null at this
                // point. Unlike initProxy, a malformed WSDL URL here throws and fails the call.
                // Timeouts and the cookie are applied in the block below on every send anyway.
                if ( m_mft == null ) {
                    Long tmpStart = System.nanoTime();
                    wrTiming.restartTiming();
                    
                    WebServiceClient webServiceClient = MFT_Service.class .getAnnotation(WebServiceClient.class);
                    
                    String tmpStr = pathName;
                    if ( tmpStr != null ) {
                        if ( tmpStr.startsWith("/")) {
                            tmpStr = tmpStr.substring(1);
                        }
                        int endIdx = tmpStr.indexOf('/');
                        if ( endIdx == -1 ) {
                            tmpStr = "";
                        }
                        else {
                            tmpStr = tmpStr.substring(0, endIdx);
                        }
                    }
                    
                    // Same URL as in initProxy: protocol, "//", host, port, optional first path
                    // segment, then "/MFTWSCS?wsdl".
                    String strSpecifiedURI = String.format("%s//%s:%s%s/MFTWSCS?wsdl", protocol,hostAddress, Integer.toString(hostPort), (tmpStr == null || tmpStr.isEmpty()) ? "" : "/"+tmpStr) ;
                    URL wsdlURL = null;
                    try{
                        wsdlURL = new URL(strSpecifiedURI );
                    }catch(MalformedURLException e){
                        String s = "unable to create wsdlURL = " + strSpecifiedURI;
                        Manager.doSysOut("WebRequest.send()  " +  s);
                        throw new WebServiceException(s,e);
                    }		        	  
                    
                    if ( wsdlURL == null  ) {
                        Manager.doSysOut("WebRequest.send() new MFT_Service()");
                        MFT_Service serviceObj = new MFT_Service();
                        m_mft = serviceObj.getMFTSOAP();
                        
                        String strOverridenEndPoint = String.format("%s//%s:%s/%s/MFTSOAP", protocol,hostAddress, Integer.toString(hostPort), tmpStr) ;
                        ((BindingProvider)m_mft).getRequestContext()
                        .put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, strOverridenEndPoint);
                        ((BindingProvider)m_mft).getRequestContext()
                        .put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);						    		    
                    }
                    else{// the service is built from the WSDL at wsdlURL
                        Manager.doSysOut("WebRequest.send() new MFT_Service(" + ((wsdlURL == null)?"null":wsdlURL.toString()) + ", new QName("+ webServiceClient.targetNamespace()+ ")," +webServiceClient.name() + ")" );
                        MFT_Service service = new MFT_Service(wsdlURL, new QName(webServiceClient.targetNamespace(), webServiceClient.name()));
                        m_mft = service.getMFTSOAP();	        		    	
                    }
                    wrTiming.restartTiming("WebServiceProxy");
                    Manager.doSysOut("WebRequest.send() WebRequest Completed establishing service endpoint in "+ Long.toString(System.nanoTime()-tmpStart)+" ns.");
                }
                
                			// These request-context settings are written on every send because the
                			// proxy is reused and each operation needs its own timeouts.
                			try {
			        				((BindingProvider)m_mft).getRequestContext()
			        				.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
					    		
        		    			if ( manager.hasSessionId() ) {
        		       				// we can't set the cookie in the binding providers until we create the proxy at least once.
        		    				String jsessionId = manager.getSessionId() ;
        		    				
        		       				Manager.doSysOut("WebRequest.send() set JSESSIONID");
        		           			// Only the session cookie is sent, and it replaces any
        		           			// request-header map already in the context.
        		           			Map<String,List<String>> sessionCookie = Collections.singletonMap("Cookie", Collections.singletonList("JSESSIONID="+jsessionId));
        		        			((BindingProvider)m_mft).getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS,sessionCookie);		    				
        		    			}
					    		
					    		
					    		// The two transfer-related operations get 0 under both timeout
					    		// keys, and every other operation gets webRequestTimeout. The
					    		// values stay in the context until the next send overwrites them.
					    		if ( WebRequest.this.requestName.compareToIgnoreCase("CreateTransactionInfo")== 0 || WebRequest.this.requestName.compareToIgnoreCase("SetFileTransferStatus")==0){
					    			Manager.doSysOut("WebRequest.send()   reset timeout for "+requestName);
					    			((BindingProvider)m_mft).getRequestContext().put(CONNECT_TIMEOUT, 0);
					    			((BindingProvider)m_mft).getRequestContext().put(REQUEST_TIMEOUT, 0);
								}
				    			else{
					    			Manager.doSysOut("WebRequest.send()   set timeout for "+requestName +" to "+Integer.toString(webRequestTimeout)+" ms");
				    				((BindingProvider)m_mft).getRequestContext().put(CONNECT_TIMEOUT, webRequestTimeout);
						    		((BindingProvider)m_mft).getRequestContext().put(REQUEST_TIMEOUT, webRequestTimeout);
								}
				    			
					    		
					    		// Builds the request object from the parameters. Fixed keys match
					    		// in any case, but the "FILE" and "RECIPIENT" prefix checks are
					    		// case-sensitive. Keys such as FSIZE2 or FID2 don't start with
					    		// "FILE", so they are read only through the helper lookups for
					    		// their FILE entry.
					    		if (WebRequest.this.requestName.compareToIgnoreCase("CreateTransactionInfo")==0){
					    			Manager.doSysOut("WebRequest.send()  Create Transaction Info. ENTRY");
					    			MFT.TransactionInfo ti = null;
					    			List<String> recipients;
                            		List<FileInfoRequest> files; 
						    		CreateTransactionInfo cti = new ObjectFactory().createCreateTransactionInfo();
		        					// JAXB list getters return the object's own lists, so adding
		        					// to recipients and files below fills cti directly.
		        					recipients = cti.getRequestRecipientsArray();
		                    		files = cti.getRequestFilesArray(); 
		                    		// Notification is always requested for new transactions. No
		                    		// parameter changes it.
		                    		cti.setRequestNotify(true);
		                    		for (int i = 0; i < WebRequest.this.m_param.count(); i++){
		                    			Parameter p = WebRequest.this.m_param.getAt(i);		            
		    							if (p.key.compareToIgnoreCase("CREATOR")==0){
		    								cti.setRequestCreator(p.value);
		    							}
		    							else if (p.key.compareToIgnoreCase("SUBJECT")==0){
		    								cti.setRequestSubject(p.value);
		    							}
		    							else if (p.key.compareToIgnoreCase("MESSAGEBODY")==0){
		    								cti.setRequestMessageBody(p.value);
		    							}
		    							else if (p.key.startsWith("FILE")){
		        							// For a key such as "FILE2" the sibling entries
		        							// FSIZE2, FMODIFIED2, USEORIGNALNAME2, TARGETPATH2 and
		        							// FID2 are read. Missing ones default to 0, false or
		        							// "".
		        							FileInfoRequest fr = new ObjectFactory().createFileInfoRequest();
		        							fr.setFileName(p.value);
		        							fr.setFileSize(getFileSizeOf(p.key));
		        							fr.setLastModified(getFileLastModified(p.key));
		        							fr.setUseOriginalFilename(getUseOriginalFileName(p.key));
		        							fr.setTargetPath(getTargetPath(p.key));
		        							fr.setFileID(getFileID(p.key));
		        							files.add(fr);
		    							}
		    							else if (p.key.startsWith("RECIPIENT")){
		    								recipients.add(p.value);
		    							}
		    							else if (p.key.compareToIgnoreCase("AgreementTemplate")==0){
		    								cti.setRequestAgreementTemplate(p.value);
		    							}
		    							else if (p.key.compareToIgnoreCase("RecipientAuthenticationRequired")==0){
		    								// Flag parameters here count as true only for the
		    								// exact string "1". Any other value, "true" included,
		    								// gives false.
		    								cti.setRequestRecipientAuthenticationRequired((p.value.equalsIgnoreCase("1"))?true:false);
		    							}
		    							else if (p.key.compareToIgnoreCase("AutoInviteRecipients")==0){
		    								cti.setRequestAutoInviteRecipients((p.value.equalsIgnoreCase("1"))?true:false);
		    							}
		    							else if (p.key.compareToIgnoreCase("NotifyOnUploadSuccess")==0){
		    								cti.setRequestNotifyOnUploadSuccess((p.value.equalsIgnoreCase("1"))?true:false);
		    							}
		    							else if (p.key.compareToIgnoreCase("NotifyOnUploadFailure")==0){
		    								cti.setRequestNotifyOnUploadFailure((p.value.equalsIgnoreCase("1"))?true:false);
		    							}
		    							else if (p.key.compareToIgnoreCase("NotifyOnDownloadOfOneFileByAllReceivers")==0){
		    								cti.setRequestNotifyOnDownloadOfOneFileByAllReceivers((p.value.equalsIgnoreCase("1"))?true:false);
		    							}
		    							else if (p.key.compareToIgnoreCase("NotifyOnDownloadOfOneFileByOneReceiver")==0){
		    								cti.setRequestNotifyOnDownloadOfOneFileByOneReceiver((p.value.equalsIgnoreCase("1"))?true:false);
		    							}
		    							else if (p.key.compareToIgnoreCase("NotifyOnDownloadOfAllFilesByAllReceivers")==0){
		    								cti.setRequestNotifyOnDownloadOfAllFilesByAllReceivers((p.value.equalsIgnoreCase("1"))?true:false);
		    							}
		    							else if (p.key.compareToIgnoreCase("NotifyOnDownloadOfAllFilesByOneReceiver")==0){
		    								cti.setRequestNotifyOnDownloadOfAllFilesByOneReceiver((p.value.equalsIgnoreCase("1"))?true:false);
		    							}
		    							else if (p.key.compareToIgnoreCase("XferExpiration")==0){
		    								// A non-numeric value throws NumberFormatException.
		    								// The generic catch at the end of run turns it into a
		    								// WebServiceException, so send() fails for this
		    								// request.
		    								cti.setRequestXferExpiration(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("XferExpirationMagnitude")==0){
		    								cti.setRequestXferExpirationMagnitude(Integer.parseInt(p.value));
		    							}
		                    		}
		             	   			
	       							try {
	       								// Each request field is passed as a separate argument, in
	       								// the order the proxy method declares them.
	       								ti = m_mft.createTransaction(cti.getRequestCreator(), cti.isRequestNotify(), cti.getRequestSubject(), cti.getRequestMessageBody(), cti.getRequestRecipientsArray(), cti.getRequestFilesArray(),cti.getRequestAgreementTemplate(), cti.getRequestRecipientAuthenticationRequired(), cti.getRequestAutoInviteRecipients(), cti.getRequestNotifyOnUploadSuccess(), cti.getRequestNotifyOnUploadFailure(), cti.getRequestNotifyOnDownloadOfOneFileByAllReceivers(), cti.getRequestNotifyOnDownloadOfOneFileByOneReceiver(), cti.getRequestNotifyOnDownloadOfAllFilesByAllReceivers(), cti.getRequestNotifyOnDownloadOfAllFilesByOneReceiver(), cti.getRequestXferExpiration(), cti.getRequestXferExpirationMagnitude());
	       							}catch (WebServiceException e) {
										Manager.doSysOut("WebRequest.send() WebService (createTransaction) execution failed. "+e.getMessage());
										e.printStackTrace(System.out);
										// The new exception carries only the message, not the
										// original cause. The printed stack trace is the only
										// record of the cause.
										throw new WebServiceException("WebService (createTransaction) execution failed. "+e.getMessage());
									}
	        						
									// The transaction id goes to the Manager, which
									// SetFileTransferStatus reads it from, and is also added as a
									// parameter so later XML built from this request carries it.
									// Sending again adds another entry, but XML building reads the
									// first one.
									manager.m_FilesToSend.setTransactionID(ti.transactionID);
			                  		WebRequest.this.addParameter("TransactionID", ti.transactionID);
									
					    			// One result entry per returned file maps the original name to
					    			// the name the server assigned. An original "a.txt" with
					    			// current name "b.txt" gives key
					    			// "//Transaction/FileList/File[OriginalFile='a.txt']/CurrentFile/text()"
					    			// and value "b.txt". Callers must pass that exact string to
					    			// getKeyValue.
					    			xmlResult = new HashMap<String,String>();
									for (int i = 0; i < ti.filesArray.length; i++) {
						    			MFT.FileInfo fi = ti.filesArray[i];
										String key = "//Transaction/FileList/File[OriginalFile='"+fi.originalName+"']/CurrentFile/text()";
										xmlResult.put(key, fi.currentName);
										Manager.doSysOut("WebRequest.send() Key = "+ key + ".   Value = "+fi.currentName);
									}
	
	
	       							Manager.doSysOut("WebRequest.send()  Create Transaction Info. EXIT");
	       							
		    					}
		    					else if  ( WebRequest.this.requestName.compareToIgnoreCase("SetFileTransferStatus") == 0 ){
					    			// The transaction id comes from the Manager, not from the
					    			// parameters. ServerID starts as "" and is replaced only by a
					    			// ReceiverID parameter.
					    			Manager.doSysOut("WebRequest.send() SetFileTransferStatus. ENTRY" );
					    			FileTransferStatus sti = null;
		            				sti = new ObjectFactory().createFileTransferStatus();
		            				sti.setServerID("");
		            				sti.setTransactionID(WebRequest.this.manager.getTransactionID());
		            				for (int i = 0; i < WebRequest.this.m_param.count(); i++){
		                    			Parameter p = WebRequest.this.m_param.getAt(i);
		                    			
		                    			if (p.key.compareToIgnoreCase("ID")==0){
		                    				sti.setID(p.value);
			                    		}
			                    		else if (p.key.compareToIgnoreCase("IPAddressUserID")==0){
		                    				sti.setIPAddressUserID(p.value);
			                    		}
			                    		else if (p.key.compareToIgnoreCase("UserID")==0){
		                    				sti.setUserID(p.value);
			                    		}
			                    		else if (p.key.compareToIgnoreCase("Activity")==0){
			                    			// Only "upload" in any case selects UPLOAD. Every
			                    			// other value, including an empty one, gives DOWNLOAD.
			                    			if (p.value.compareToIgnoreCase("upload")==0) sti.setActivity(Activity.UPLOAD);
			                    			else sti.setActivity(Activity.DOWNLOAD);
			                    		}
			                    		else if (p.key.compareToIgnoreCase("Status")==0){
					    					Manager.doSysOut("WebRequest.send()  SetFileTransferStatus. Status = "+p.value);
			                    			// Recognized status words match in any case, and any
			                    			// other value is sent as FAILED.
			                    			if (p.value.compareToIgnoreCase("started")==0) sti.setStatus(Status.STARTED);
			                    			else if (p.value.compareToIgnoreCase("completed")==0) sti.setStatus(Status.COMPLETED);
			                    			else if (p.value.compareToIgnoreCase("aborted")==0) sti.setStatus(Status.ABORTED);
			                    			else if (p.value.compareToIgnoreCase("paused")==0) sti.setStatus(Status.PAUSED);
			                    			else if (p.value.compareToIgnoreCase("filenotfound")==0) sti.setStatus(Status.FILENOTFOUND);
			                    			else sti.setStatus(Status.FAILED);
			                    		}
			                    		else if (p.key.compareToIgnoreCase("ClientPath")==0){
		                    				sti.setClientPath(p.value);
		                    			}
			                    		else if (p.key.compareToIgnoreCase("ReceiverID")==0){
		                    				sti.setServerID(p.value);
		                    			}
		                    		}

	        						// The service takes a list, but each send reports exactly one
	        						// file's status.
	        						List<FileTransferStatus> stiList = new LinkedList<FileTransferStatus>();
	        						stiList.add(sti);
	        						try {
	        							 // No result map is built, so m_result keeps whatever the
	        							 // previous operation returned.
	        							 m_mft.setFileTransferStatus(stiList);
		    						}catch (WebServiceException e) {
										Manager.doSysOut("WebRequest.send() WebService (setFileTransferStatus) execution failed. "+e.getMessage());
										e.printStackTrace(System.out);
										throw new WebServiceException("WebService (setFileTransferStatus) execution failed. "+e.getMessage());
									}
		    					}
		    					else if  ( WebRequest.this.requestName.compareToIgnoreCase("ProcessKoolerProfile") == 0 ){
					    			Manager.doSysOut("WebRequest.send()  ProcessKoolerProfile. ENTRY");

					    			// Each Holder is an output parameter that the proxy call fills
					    			// with the server's profile values. All of them are read after
					    			// the call to build the result map.
					    			Holder<Integer>maxTransferRate = new Holder<Integer>();
					    			Holder<Boolean>maxTransferRateOverridable = new Holder<Boolean>();
					    			Holder<Integer>startingTransferRate = new Holder<Integer>();
					    			Holder<Boolean>transferRateAutoTune = new Holder<Boolean>();
					    			Holder<Integer>packetSize = new Holder<Integer>();
					    			Holder<Boolean>useUDP = new Holder<Boolean>();
					    			Holder<Boolean>enableHTTPFailOver = new Holder<Boolean>();
					    			Holder<Boolean>encryption = new Holder<Boolean>();
					    			Holder<Boolean>mac = new Holder<Boolean>();
					    			Holder<Integer>tracing = new Holder<Integer>();
					    			Holder<Boolean>tracingOverridable = new Holder<Boolean>();
					    			Holder<Integer>attachmentMaxSize = new Holder<Integer>();
					    			Holder<Integer>attachmentOffloadingType = new Holder<Integer>();
					    			Holder<Integer>attachmentAutoMinSize = new Holder<Integer>();
					    			Holder<Integer>retries = new Holder<Integer>();
					    			Holder<Integer>retryInterval = new Holder<Integer>();
					    			Holder<String>emailTemplate = new Holder<String>();
					    			Holder<String>agreementTemplate = new Holder<String>();
					    			Holder<Boolean>agreementTemplateOverridable = new Holder<Boolean>();
					    			Holder<Integer>reminders = new Holder<Integer>();
					    			Holder<Integer>firstReminder = new Holder<Integer>();
					    			Holder<Integer>reminderInterval = new Holder<Integer>();
					    			Holder<Boolean>receiverNotificationsOverridable = new Holder<Boolean>();
					    			Holder<Boolean>notifyOnUploadSuccess = new Holder<Boolean>();
					    			Holder<Boolean>notifyOnUploadFailure = new Holder<Boolean>();
					    			Holder<Boolean>notifyOnDownloadOfOneFileByAllReceivers = new Holder<Boolean>();
					    			Holder<Boolean>notifyOnDownloadOfOneFileByOneReceiver = new Holder<Boolean>();
					    			Holder<Boolean>notifyOnDownloadOfAllFilesByAllReceivers = new Holder<Boolean>();
					    			Holder<Boolean>notifyOnDownloadOfAllFilesByOneReceiver = new Holder<Boolean>();
					    			Holder<Boolean>senderNotificationsOverridable = new Holder<Boolean>();
					    			Holder<Integer>xferExpiration = new Holder<Integer>();
					    			Holder<Integer>xferExpirationMagnitude = new Holder<Integer>();
					    			Holder<Boolean>lifeCycleOverridable = new Holder<Boolean>();
					    			Holder<String>secureServerHostname = new Holder<String>();
					    			Holder<Integer>secureServerPort = new Holder<Integer>();
					    			Holder<Integer>serviceClass = new Holder<Integer>();
					    			Holder<Boolean>attachmentsOverrideable = new Holder<Boolean>();
					    			Holder<Integer>thresholdLatencyForTCP = new Holder<Integer>();
					    			Holder<Boolean>recipientAuthenticationRequired = new Holder<Boolean>();
					    			Holder<Boolean>recipientAuthenticationOverridable = new Holder<Boolean>();
					    			Holder<Integer>sendFolderSupport = new Holder<Integer>();
					    			Holder<Boolean>autoInviteRecipients = new Holder<Boolean>();
					    			Holder<Integer>fileIntegrityRetries = new Holder<Integer>();	
	
		            				ProcessKoolerProfile rp = new ObjectFactory().createProcessKoolerProfile();
		            				rp.setRequestServerID("");
		            				
		            				String log = "";
		            				for (int i = 0; i < WebRequest.this.m_param.count(); i++){
		                    			Parameter p = WebRequest.this.m_param.getAt(i);
		                        		// The pattern has only time fields, so a ClientTime such
		                        		// as "13:05:00" parses to that time on 1 January 1970 in
		                        		// the default time zone. A ParseException fails the whole
		                        		// request through the generic catch.
		                        		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		            					if (p.key.compareToIgnoreCase("ClientTime")==0){
		            						Date d = dateFormat.parse(p.value);
		            						// log collects the parsed values only so they can be
		            						// printed if the call fails.
		            						log += d;
		            						rp.setRequestClientTime(d);
			                    		}
			                    		else if (p.key.compareToIgnoreCase("ServerID")==0){
		                    				rp.setRequestServerID(p.value);
		                    				log += p.value;
			                    		}
		            				}

			            				try {
			            					m_mft.processKoolerProfile(rp.getRequestClientTime(), rp.getRequestServerID(), maxTransferRate, maxTransferRateOverridable, startingTransferRate, transferRateAutoTune, packetSize, useUDP, enableHTTPFailOver, encryption, mac, tracing, tracingOverridable, attachmentMaxSize, attachmentOffloadingType, attachmentAutoMinSize, retries, retryInterval, emailTemplate, agreementTemplate, agreementTemplateOverridable, reminders, firstReminder, reminderInterval, receiverNotificationsOverridable, notifyOnUploadSuccess, notifyOnUploadFailure, notifyOnDownloadOfOneFileByAllReceivers, notifyOnDownloadOfOneFileByOneReceiver, notifyOnDownloadOfAllFilesByAllReceivers, notifyOnDownloadOfAllFilesByOneReceiver, senderNotificationsOverridable, xferExpiration, xferExpirationMagnitude, lifeCycleOverridable, secureServerHostname, secureServerPort, serviceClass, attachmentsOverrideable, thresholdLatencyForTCP, recipientAuthenticationRequired, recipientAuthenticationOverridable, sendFolderSupport, autoInviteRecipients, fileIntegrityRetries);
			            				} catch (WebServiceException e) {
			            					Manager.doSysOut("WebRequest.send()  WebService (processKoolerProfile) execution failed. "+e.getMessage());
			            					Manager.doSysOut("WebRequest.send()  ProcessKoolerProfile params: " + log );
											e.printStackTrace(System.out);
											throw new WebServiceException("WebService (processKoolerProfile) execution failed. "+e.getMessage() ,e);
										}
									
					    			xmlResult = new HashMap<String,String>();
                                	// Each output value is stored as a string under
                                	// "//Name/text()". A MaxTransferRate of 1000 gives
                                	// "//MaxTransferRate/text()" = "1000", and booleans come out
                                	// as "true" or "false".
                                	xmlResult.put("//MaxTransferRate/text()",Integer.toString(maxTransferRate.value));
                                    xmlResult.put("//MaxTransferRateOverridable/text()",Boolean.toString(maxTransferRateOverridable.value));
                                	xmlResult.put("//StartingTransferRate/text()",Integer.toString(startingTransferRate.value));
                                    xmlResult.put("//TransferRateAutoTune/text()",Boolean.toString(transferRateAutoTune.value));
                                	xmlResult.put("//PacketSize/text()",Integer.toString(packetSize.value));
                                    xmlResult.put("//UseUDP/text()",Boolean.toString(useUDP.value));
                                    xmlResult.put("//EnableHTTPFailOver/text()",Boolean.toString(enableHTTPFailOver.value));
                                    xmlResult.put("//Encryption/text()",Boolean.toString(encryption.value));
                                    xmlResult.put("//MAC/text()",Boolean.toString(mac.value));
                                	xmlResult.put("//Tracing/text()",Integer.toString(tracing.value));
                                	xmlResult.put("//TracingOverridable/text()",Boolean.toString(tracingOverridable.value));
                                	xmlResult.put("//AttachmentMaxSize/text()",Integer.toString(attachmentMaxSize.value));
                                	xmlResult.put("//AttachmentOffloadingType/text()",Integer.toString(attachmentOffloadingType.value));
                                	xmlResult.put("//AttachmentAutoMinSize/text()",Integer.toString(attachmentAutoMinSize.value));
                                	xmlResult.put("//Retries/text()",Integer.toString(retries.value));
                                	xmlResult.put("//RetryInterval/text()",Integer.toString(retryInterval.value));
                                	
                                	// String outputs are stored unchanged and may be null.
                                	// getKeyValue then returns the caller's default for that key.
                                	xmlResult.put("//EmailTemplate/text()",emailTemplate.value);
                                	xmlResult.put("//AgreementTemplate/text()",agreementTemplate.value);
                                	xmlResult.put("//AgreementTemplateOverridable/text()",Boolean.toString(agreementTemplateOverridable.value));
                                	
                                	xmlResult.put("//Reminders/text()",Integer.toString(reminders.value));
                                	xmlResult.put("//FirstReminder/text()",Integer.toString(firstReminder.value));
                                	xmlResult.put("//ReminderInterval/text()",Integer.toString(reminderInterval.value));
                                	xmlResult.put("//ReceiverNotificationsOverridable/text()",Boolean.toString(receiverNotificationsOverridable.value));
                                	xmlResult.put("//NotifyOnUploadSuccess/text()",Boolean.toString(notifyOnUploadSuccess.value));
                                	xmlResult.put("//NotifyOnUploadFailure/text()",Boolean.toString(notifyOnUploadFailure.value));
                                	xmlResult.put("//NotifyOnDownloadOfOneFileByAllReceivers/text()",Boolean.toString(notifyOnDownloadOfOneFileByAllReceivers.value));
                                	xmlResult.put("//NotifyOnDownloadOfOneFileByOneReceiver/text()",Boolean.toString(notifyOnDownloadOfOneFileByOneReceiver.value));
                                	xmlResult.put("//NotifyOnDownloadOfAllFilesByAllReceivers/text()",Boolean.toString(notifyOnDownloadOfAllFilesByAllReceivers.value));
                                	xmlResult.put("//NotifyOnDownloadOfAllFilesByOneReceiver/text()",Boolean.toString(notifyOnDownloadOfAllFilesByOneReceiver.value));

                                	xmlResult.put("//SenderNotificationsOverridable/text()",Boolean.toString(senderNotificationsOverridable.value));
                                	xmlResult.put("//XferExpiration/text()",Integer.toString(xferExpiration.value));
                                	xmlResult.put("//XferExpirationMagnitude/text()",Integer.toString(xferExpirationMagnitude.value));
                                	xmlResult.put("//LifeCycleOverridable/text()",Boolean.toString(lifeCycleOverridable.value));
                                	xmlResult.put("//SecureServerHostname/text()",secureServerHostname.value);
                                	xmlResult.put("//SecureServerPort/text()",Integer.toString(secureServerPort.value));
                                	xmlResult.put("//ServiceClass/text()",Integer.toString(serviceClass.value));
                                	xmlResult.put("//AttachmentsOverrideable/text()",Boolean.toString(attachmentsOverrideable.value));
                                	
                                	xmlResult.put("//ThresholdLatencyForTCP/text()",Integer.toString(thresholdLatencyForTCP.value));
                                	xmlResult.put("//RecipientAuthenticationRequired/text()",Boolean.toString(recipientAuthenticationRequired.value));
                                	xmlResult.put("//RecipientAuthenticationOverridable/text()",Boolean.toString(recipientAuthenticationOverridable.value));
                                	xmlResult.put("//SendFolderSupport/text()",Integer.toString(sendFolderSupport.value));
                                	xmlResult.put("//AutoInviteRecipients/text()",Boolean.toString(autoInviteRecipients.value));
                                	xmlResult.put("//FileIntegrityRetries/text()",Integer.toString(fileIntegrityRetries.value));
					    			
		    					    Manager.doSysOut("WebRequest.send()  ProcessKoolerProfile. EXIT");
		    					} 
	
		    					else if  ( WebRequest.this.requestName.compareToIgnoreCase("GetLicenseInfo") == 0 ){
					    			Manager.doSysOut("WebRequest.send()  GetLicenseInfo .");
	
					    			// Both Holders are output-only values filled by the call and
					    			// returned as decimal strings.
					    			Holder<Integer>maxNoOfEnterpriseUsers = new Holder<Integer>();
					    			Holder<Integer>maxNoOfEnterpriseReceivers = new Holder<Integer>();
			            				 
			            				try {
			            					m_mft.getLicenseInfo(maxNoOfEnterpriseUsers, maxNoOfEnterpriseReceivers);
			            				} catch (WebServiceException e) {
			            					Manager.doSysOut("WebRequest.send()  WebService (getLicenseInfo) execution failed. "+e.getMessage());
											e.printStackTrace(System.out);
											throw new WebServiceException("WebService (getLicenseInfo) execution failed. "+e.getMessage());
										}
									
					    			xmlResult = new HashMap<String,String>();
                                	xmlResult.put("//MaxNoOfEnterpriseUsers/text()",Integer.toString(maxNoOfEnterpriseUsers.value));
                                    xmlResult.put("//MaxNoOfEnterpriseReceivers/text()",Integer.toString(maxNoOfEnterpriseReceivers.value));
		
					    			Manager.doSysOut("WebRequest.send()  GetLicenseInfo. Done");
		    					}
			        
		    					else if (WebRequest.this.requestName.compareToIgnoreCase("SetUserTransferProfile")==0) {
					    			Manager.doSysOut("WebRequest.send()  SetUserTransferProfile. ENTRY");
	
					    			// Unlike CreateTransactionInfo, every flag here is parsed as
					    			// an integer and passed on as that integer, so a non-numeric
					    			// value fails the request.
					    			Holder<Boolean>operationResult = new Holder<Boolean>();
		            				SetUserTransferProfile sut = new ObjectFactory().createSetUserTransferProfile();
		                    		for (int i = 0; i < WebRequest.this.m_param.count(); i++){
		                    			Parameter p = WebRequest.this.m_param.getAt(i);		            
		    							if (p.key.compareToIgnoreCase("UserEmailAddress")==0){
		    								sut.setRequestUserEmailAddress(p.value);
		    							}
		    							else if (p.key.compareToIgnoreCase("Tracing")==0){
		    								sut.setRequestTracing(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("AgreementTemplate")==0){
		    								sut.setRequestAgreementTemplate(p.value);
		    							}
		    							else if (p.key.compareToIgnoreCase("Reminders")==0){
		    								sut.setRequestReminders(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("FirstReminder")==0){
		    								sut.setRequestFirstReminder(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("ReminderInterval")==0){
		    								sut.setRequestReminderInterval(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("NotifyOnUploadSuccess")==0){
		    								sut.setRequestNotifyOnUploadSuccess(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("NotifyOnUploadFailure")==0){
		    								sut.setRequestNotifyOnUploadFailure(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("NotifyOnDownloadOfOneFileByAllReceivers")==0){
		    								sut.setRequestNotifyOnDownloadOfOneFileByAllReceivers(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("NotifyOnDownloadOfOneFileByOneReceiver")==0){
		    								sut.setRequestNotifyOnDownloadOfOneFileByOneReceiver(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("NotifyOnDownloadOfAllFilesByAllReceivers")==0){
		    								sut.setRequestNotifyOnDownloadOfAllFilesByAllReceivers(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("NotifyOnDownloadOfAllFilesByOneReceiver")==0){
		    								sut.setRequestNotifyOnDownloadOfAllFilesByOneReceiver(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("XferExpiration")==0){
		    								sut.setRequestXferExpiration(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("XferExpirationMagnitude")==0){
		    								sut.setRequestXferExpirationMagnitude(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("AttachmentMaxSize")==0){
		    								sut.setRequestAttachmentMaxSize(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("AttachmentAutoMinSize")==0){
		    								sut.setRequestAttachmentAutoMinSize(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("AttachmentOffloadingType")==0){
		    								sut.setRequestAttachmentOffloadingType(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("RecipientAuthenticationRequired")==0){
		    								sut.setRequestRecipientAuthenticationRequired(Integer.parseInt(p.value));
		    							}
		    							else if (p.key.compareToIgnoreCase("AutoInviteRecipients")==0){
		    								sut.setRequestAutoInviteRecipients(Integer.parseInt(p.value));
		    							}
		                    		}
		             	   			
	       							try {
	       								m_mft.setUserTransferProfile(sut.getRequestUserEmailAddress(), sut.getRequestTracing(), sut.getRequestAgreementTemplate(), sut.getRequestReminders(), sut.getRequestFirstReminder(), sut.getRequestReminderInterval(), sut.getRequestNotifyOnUploadSuccess(), sut.getRequestNotifyOnUploadFailure(), sut.getRequestNotifyOnDownloadOfOneFileByAllReceivers(), sut.getRequestNotifyOnDownloadOfOneFileByOneReceiver(), sut.getRequestNotifyOnDownloadOfAllFilesByAllReceivers(), sut.getRequestNotifyOnDownloadOfAllFilesByOneReceiver(), sut.getRequestXferExpiration(), sut.getRequestXferExpirationMagnitude(), sut.getRequestAttachmentAutoMinSize(), sut.getRequestAttachmentMaxSize(), sut.getRequestAttachmentOffloadingType(), sut.getRequestRecipientAuthenticationRequired(), sut.getRequestAutoInviteRecipients(), operationResult);
	       							}catch (WebServiceException e) {
	       								Manager.doSysOut("WebRequest.send()  WebService (setUserTransferProfile) execution failed. "+e.getMessage());
										e.printStackTrace(System.out);
										throw new WebServiceException("WebService (setUserTransferProfile) execution failed. "+e.getMessage());
									}
		         			
					    			xmlResult = new HashMap<String,String>();
	                    			// The server's boolean answer is stored as "true" or "false".
	                    			xmlResult.put("//OperationResult/text()", Boolean.toString(operationResult.value));
		    					    Manager.doSysOut("WebRequest.send()  SetUserTransferProfile. EXIT");
		    					}
		    					else if("Login".equalsIgnoreCase(WebRequest.this.requestName)) {
		    						// Credentials come from the parameters. If a key appears
		    						// twice, the last entry wins, because the loop keeps
		    						// overwriting instead of stopping at the first match.
		    						String userName = "";
		    						String password = "";
		    						
		                    		for (int i = 0; i < WebRequest.this.m_param.count(); i++){
		                    			Parameter p = WebRequest.this.m_param.getAt(i);	
		                    			
		    							if ("UserName".equalsIgnoreCase(p.key)) {
		    								userName = p.value;
		    							}
		    							else if ("Password".equalsIgnoreCase(p.key)){
		    								password = p.value;
		    							}
		                    		}
		                    		
		                    		// Login goes through the HTTP login endpoint, not the SOAP
		                    		// proxy. As a side effect the Manager gets the JSESSIONID from
		                    		// the response, which later proxy calls send as a cookie.
		                    		String userToken = getUserToken(userName, password);
		                    		if ( userToken != null ) {
		                    			UserTokenContainer.getInstance().setToken(userToken);
		                    		}
		                    		
		        					xmlResult = new HashMap<String,String>();
	                     			// "1" when a token was returned and stored, "0" otherwise. A
	                     			// failed login doesn't throw, so send() still reports
	                     			// STATUS_COMPLETE.
	                     			xmlResult.put("//Login/text()", (userToken != null ? "1" : "0"));
	                     			
		    					}
		    					else if ("Logout".equalsIgnoreCase(WebRequest.this.requestName)) {
		    						// The server's answer becomes "1" or "0". No local token or
		    						// session id is cleared here.
		    						boolean bRet = m_mft.Logout();
		         					xmlResult = new HashMap<String,String>();
		                 			xmlResult.put("//Logout/text()", (bRet ? "1" : "0"));	
		    					}
		    					else if (WebRequest.this.requestName.compareToIgnoreCase("getOtdsAuthenticationToken")==0){
		    						String OtdsAuthenticationToken = null;
		    						try {
			    						OtdsAuthenticationToken = m_mft.getOtdsAuthenticationToken();
			    						
			         					xmlResult = new HashMap<String,String>();
			                 			// The token is stored as returned and may be null, in
			                 			// which case getKeyValue gives the caller's default.
			                 			xmlResult.put("//OtdsAuthenticationToken/text()", (OtdsAuthenticationToken));	
		    						} catch (WebServiceException e) {
		    		    				e.printStackTrace(System.out);
		    		    				throw new WebServiceException("WebService (getOtdsAuthenticationToken) execution failed. "+e.getMessage());
		    		    			}
    					    	}
		    					else if ("LoginWithAuthenticationToken".equalsIgnoreCase(WebRequest.this.requestName)) {	    						
		    						String userName = "";
		    						String AuthenticationToken = "";
		    						
		                    		for (int i = 0; i < WebRequest.this.m_param.count(); i++){
		                    			Parameter p = WebRequest.this.m_param.getAt(i);	
		                    			
		    							if ("UserName".equalsIgnoreCase(p.key)) {
		    								userName = p.value;
		    							}
		    							else if ("AuthenticationToken".equalsIgnoreCase(p.key)){
		    								AuthenticationToken = p.value;
		    							}
		                    		}
		                    		// The given token is put into the container first so
		                    		// getUserToken sends it as the X-UserToken header. On success
		                    		// it is replaced with the token returned. On failure the
		                    		// supplied token stays in the container.
		                    		String authToken = AuthenticationToken;
		                    		
		                    		String userToken = null;
		                		
		                    		try {
		                    			UserTokenContainer.getInstance().setToken(authToken);
		                    			userToken = getUserToken();
			                    		if ( userToken != null ) {
			                    			UserTokenContainer.getInstance().setToken(userToken);
			                    		}
		    						} catch (WebServiceException e) {
		    							Manager.doSysOut("WebRequest.send()  WebService (LoginWithAuthenticationToken) execution failed. "+e.getMessage());
		    		  					e.printStackTrace(System.out);
		    		  					throw new WebServiceException("WebService (LoginWithAuthenticationToken) execution failed. "+e.getMessage());
		    		  				}
		              				       				
		     				    	// Success means only that the login endpoint returned a token.
		     				    	// "1" or "0" is stored, and an HTTP failure doesn't throw.
		     				    	boolean bRet = (userToken != null);
		    					
			    					xmlResult = new HashMap<String,String>();
			                     	xmlResult.put("//LoginWithAuthenticationToken/text()", (bRet ? "1" : "0"));
		    					}
		    					
	       					}catch (Exception e) { 
		                    	// Every failure inside the operation branches ends here. A
		                    	// WebServiceException is rethrown as is, and anything else (parse
		                    	// errors, nulls) is wrapped in one with its cause kept.
		                    	Manager.doSysOut("WebRequest.send()  WebService execution failed. Caught Exception: "+e.getMessage());
		                    	e.printStackTrace();
		                    	if ( e instanceof WebServiceException ) {
		                    		throw (WebServiceException)e;
		                    	}
		                    	throw new WebServiceException(e.getMessage(), e);
					    	}	
					    	// The returned map becomes m_result. Branches that built no map return
					    	// the earlier result unchanged.
					    	return xmlResult;
			}
		        
		});
		
	       	// Success is reported only after the privileged action returned without throwing, with
	       	// the same minor status code as any error for this operation.
	       	Manager.doSysOut("WebRequest..send() completed request. reporting webServiceStatusAvailable with STATUS_COMPLETE ");
	       	ClientStatus cs = new ClientStatus();
       		cs.m_iStatus = ClientStatus.STATUS_COMPLETE; // complete
       		cs.m_strCurrentOperation = this.requestName;
       		cs.m_iMinorStatus = activityNumber;
       		manager.webServiceStatusAvailable(cs);
    	}
    	catch ( Exception e ) {
    		// Failures from proxy setup, the operation or the status callback all land here.
    		// strLastError keeps the message for callers.
    		this.strLastError = e.getMessage();
           	Manager.doSysOut("WebRequest.send() caught an exception. Reporting webServiceStatusAvailable with STATUS_ERROR for "+ this.strLastError , e);
           	wrTiming.restartTiming(this.requestName);
    		// A retry happens only when a new token was actually obtained. The retry's return
    		// value is returned directly, so only its status reaches the Manager; otherwise the
    		// error is reported here.
    		if ( retryCount > 0 ) {
    			// retry once with a freshly fetched user token.
    			String userToken = getUserToken();
    			if ( userToken != null ) {
    				UserTokenContainer.getInstance().setToken(userToken);
    				return send(retryCount-1);
    			}
    		}
    		ClientStatus cs = new ClientStatus();
     		cs.m_iStatus = ClientStatus.STATUS_ERROR; // error
     		cs.m_iMinorStatus = activityNumber;
     		cs.m_strCurrentOperation = this.requestName;
     		cs.m_strExceptionMessage = this.strLastError;
     		cs.m_strMessage = "webServiceRequestFailed";
     		manager.webServiceStatusAvailable(cs);
    		return false;
    	}
    	// Only successful calls add their elapsed wall-clock time to the Manager's totals, with 0
    	// bytes, since no file data moves through this call.
    	wrTiming.restartTiming(this.requestName);
    	nTotalTimeMillis = System.currentTimeMillis() - nTotalTimeMillis;
    	manager.m_FilesToSend.incrementTotalTransferredBytesAndTime(0, nTotalTimeMillis);
    	
       	Manager.doSysOut("WebRequest.send() Completed request "+ this.requestName + " in "+ Long.toString(System.nanoTime()-nTimeNanos)+" ns.");
    	return true;
    }
 
    /**
     * Uses "" as the default for keys that are missing or hold a null value.
     */
    public String getKeyValue(String key){
    	return getKeyValue(key,"");
    }
    /**
     * Lookups use the exact key string (HashMap, case-sensitive). strLastError is cleared as a
     * side effect. Before any successful send the default is returned for every key.
     */
    public String getKeyValue(String key, String defaultValue) {
    	
    	String retval = null;
    	this.strLastError = "";
        if ( m_result == null ) {
        	if ( retval == null ) {
        		retval = defaultValue;
        	}
        	return retval;
        }
    	String value = m_result.get(key);
    	if ( value == null ) {
    		value = defaultValue;
    	}
    	return value;
    }

    /**
     * Matching is by case-insensitive prefix and the first match in insertion order wins, so the
     * lookup for "ID" also accepts a key such as "ID0" listed first. Long entries are rendered in
     * decimal, and "" is returned when nothing matches.
     */
    private String getValueOf(String nodeID){
    	String retval = "";
    	
        if ( m_param != null ) {
	    	for (int idx = 0; idx < m_param.count(); idx++){
				if (m_param.getAt(idx).key.toLowerCase().startsWith(nodeID.toLowerCase())){
					if (m_param.getAt(idx).isString()){
						retval = m_param.getAt(idx).value;
					}
					else if (m_param.getAt(idx).isLong()){
						retval = Long.toString(m_param.getAt(idx).lValue);
					}
					if(retval == null) retval ="";
					break;
				}
			}
        }
    	return retval;
    	
    }
    
    /**
     * Builds a fixed-shape document: a root element holding one Transaction element, whose
     * children follow nodeList's order and are always present, even when empty.
     */
    private Document xmlBuilder() throws ParserConfigurationException{
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        // Next, use the DocumentBuilderFactory to create a DocumentBuilder
        docFactory.setNamespaceAware(true);
        docFactory.setNamespaceAware(true);
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        
        // Then, use the DocumentBuilder to build the trees
        // which will be in the variable "doc," an instance of type "Document"
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("OpenTextMFT");
        doc.appendChild(rootElement);
        Element transRoot = doc.createElement("Transaction");
        rootElement.appendChild(transRoot);
        // Most nodes take their text from getValueOf(name). Recipients, FileList and UserToken
        // have the special handling below.
        String nodeList[] = {"ID","PathID","Creator","Subject","TransactionID","UserToken","MessageBody","Recipients","FileList","EmailStatus","Address","UserID","UserName","EngineTraceLevel","Cookie","SenderID","ReceiverID","ReceiverName","Port","FileTransferID"};
        String fileList[] = {"ID","TransferDirection","Path","OriginalFile","CurrentFile","URL","TransferStatus","Size","TargetPath","UseOrignalFilename","FID","Checksum","ChecksumAlgorithm","SISCandidate"};
        for (String s:nodeList){
        	Element newEl = doc.createElement(s);
        	// Recipients are collected in a single pass that expects Recipient0, Recipient1, … in
        	// insertion order, ignoring case. RECIPIENT0 then RECIPIENT2 gives only one Recipient,
        	// because the index moves on only after a match.
        	if (s.equalsIgnoreCase("Recipients")){
        		int i = 0;
        		for (int idx = 0; idx < m_param.count(); idx++){
	    			if (m_param.getAt(idx).key.equalsIgnoreCase("Recipient"+Integer.toString(i))){
	    				Element recipEl = doc.createElement("Recipient");
	    				recipEl.appendChild(doc.createTextNode(m_param.getAt(idx).value));
	    				newEl.appendChild(recipEl);
	    				i++;
	    			}
        		}
        	}
        	else if (s.equalsIgnoreCase("FileList")){
        		// Files follow the same single-pass rule for File0, File1, …. Each File element
        		// always gets every fileList child, in fileList's order.
        		int i = 0;
        		boolean isUpload = false;
        		for (int idx = 0; idx < m_param.count(); idx++){
	    			if (m_param.getAt(idx).key.equalsIgnoreCase("File"+Integer.toString(i))){
	    				// isUpload is reset per file and set while TransferDirection is handled.
	    				// TransferDirection comes before Size in fileList, so it is already known
	    				// when Size is reached.
	    				isUpload = false;
	    				String filePath = m_param.getAt(idx).value;
	    				Element recipEl = doc.createElement("File");
	    				for (String file:fileList){
	    					Element f = doc.createElement(file);
	    					if (file.equalsIgnoreCase("Path")){
	    						f.appendChild(doc.createTextNode(filePath));
	    					} else if (file.equalsIgnoreCase("OriginalFile")){
	    						// Only the last path component is kept: "dir/a.txt" becomes
	    						// "a.txt", using the platform's path separator.
	    						f.appendChild(doc.createTextNode(new File(filePath).getName()));
	    					}
	    					else if (!isUpload && file.equalsIgnoreCase("Size")){
	    						f.appendChild(doc.createTextNode(getValueOf("FSIZE"+Integer.toString(i))));
	    					} 
	    					else if (file.equalsIgnoreCase("TransferDirection")){
	    						if ( this.getValueOf(file+Integer.toString(i)).equalsIgnoreCase("1")) isUpload = true;
	    	    				f.appendChild(doc.createTextNode(getValueOf(file+Integer.toString(i))));
	    	    			} 
	    					else if (file.equalsIgnoreCase("TargetPath")){
	    	    				f.appendChild(doc.createTextNode(getValueOf("TARGETPATH"+Integer.toString(i))));
	    	    			}
	    					else if (file.equalsIgnoreCase("UseOrignalFilename")){
	    	    				f.appendChild(doc.createTextNode(getValueOf("USEORIGNALNAME"+Integer.toString(i))));
	    	    			}
	    					else if (file.equalsIgnoreCase("FID")){
	    	    				f.appendChild(doc.createTextNode(getValueOf("FID"+Integer.toString(i))));
	    	    			}
	    					else if (file.equalsIgnoreCase("Checksum")){
	    	    				f.appendChild(doc.createTextNode(getValueOf("CHECKSUM"+Integer.toString(i))));
	    	    			}
	    					else if (file.equalsIgnoreCase("ChecksumAlgorithm")){
	    	    				f.appendChild(doc.createTextNode(getValueOf("CHECKSUMALGORITHM"+Integer.toString(i))));
	    	    			}
	    					else if (file.equalsIgnoreCase("SISCandidate")){
	    	    				f.appendChild(doc.createTextNode(getValueOf("SISCANDIDATE"+Integer.toString(i))));
	    	    			}
	    					else {
	    						// The remaining children (ID, CurrentFile, URL, TransferStatus,
	    						// and Size for uploads) read the element name plus the file index,
	    						// e.g. "URL2" for the third file.
	    						f.appendChild(doc.createTextNode(getValueOf(file+Integer.toString(i))));

	    					}
	    					recipEl.appendChild(f);
	    				}
	    				newEl.appendChild(recipEl);
	    				i++;
	    			}
        		}
        	}
        	else if (s.equalsIgnoreCase("UserToken")){
        		// The token comes from the shared container, not the parameters. With no token the
        		// element is left empty.
        		if (UserTokenContainer.getInstance().hasToken()){
        			newEl.appendChild(doc.createTextNode(UserTokenContainer.getInstance().getToken()));
        		}
        	}
        	else {
        		newEl.appendChild(doc.createTextNode(getValueOf(s)));
        	}
        	transRoot.appendChild(newEl);
        }
        return doc;
    }
    
    /**
     * Serializes the document with indentation. The DOM serializer escapes text itself, and its
     * output is decoded as UTF-8, the default encoding for XML output. Returns null when building
     * or serializing fails.
     */
    public String createXMLString(){
        try {
            Document doc = xmlBuilder();
            
            javax.xml.transform.TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory.newInstance();
            javax.xml.transform.Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT,"yes");
        	java.io.ByteArrayOutputStream f = new java.io.ByteArrayOutputStream();	
            javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(f);
            javax.xml.transform.dom.DOMSource source = new javax.xml.transform.dom.DOMSource(doc);
          
            transformer.transform(source, result);
            return f.toString("UTF-8");
        } catch (Exception e) {
            	e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Writes the payload unchanged to a new temp file named "transfer…json" and returns its
     * absolute path, or null on failure. The file is not deleted here, and the PrintWriter uses
     * the platform's default charset.
     */
    public String createJSONFile(String jsonPayload) {
    	try {
            File temp = File.createTempFile("transfer",".json");
            java.io.PrintWriter out = new java.io.PrintWriter(temp.getAbsolutePath());
            out.write(jsonPayload);
            out.close();
            return temp.getAbsolutePath();
    	} catch( Exception e ) {
    		Manager.doSysOut("WebRequest.createJSONFile error: " + e.getMessage());
    	}
    	return null;	
    }
    
    /**
     * Same document as createXMLString, written to a new temp file named "transfer…xml" whose
     * absolute path is returned. Returns null on failure, and the file is left for the consumer.
     */
    public String createXMLFile(){
        try {
        	Document doc = xmlBuilder();
            
            javax.xml.transform.TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory.newInstance();
            javax.xml.transform.Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT,"yes");
            File temp = File.createTempFile("transfer",".xml");    
            StreamResult result =  new StreamResult(temp);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source,result);
            return temp.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces & first so the & characters of the entities added afterwards are not escaped again:
     * "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, which is enough for element
     * text.
     */
    private static String escapeXmlText(String s){
    	return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Writes by hand a smaller XML file than xmlBuilder produces, with only Creator, Subject,
     * MessageBody, Recipients and, per file, Path and OriginalFile. Each section is a separate
     * pass over the parameters, so section order is fixed whatever order the parameters were added
     * in.
     */
    public String createTempFile(){
    	
    	BufferedWriter bw = null;
    	FileWriter fw = null;
    	File temp = null;
    	try {
    		Manager.doSysOut(true,  "WebRequest.createTempFile() calling UseTransferManager() ");
			temp = java.io.File.createTempFile("transfer",".txt");
			Manager.doSysOut(true,  "WebRequest.createTempFile() tempFile path = <"+ temp.getAbsolutePath()+ ">");
			fw = new FileWriter(temp);
	    	bw = new BufferedWriter(fw);
			bw.write("<OpenTextMFT>"); bw.newLine();
			bw.write("<Transaction>"); bw.newLine();
			for (int i = 0; i < m_param.count(); i++){
				Parameter p = m_param.getAt(i);								

				// Every CREATOR entry is written, even an empty one, whereas empty Subject and
				// MessageBody values are skipped below.
				if (p.key.compareToIgnoreCase("CREATOR")==0){
					String creator = p.value;
					bw.write("<Creator>");
					bw.write(escapeXmlText(creator));
					Manager.doSysOut(true,  "WebRequest.createTempFile() adding creator to file: "+ creator);
					bw.write("</Creator>"); bw.newLine();
				}
			}		
			
			for (int i = 0; i < m_param.count(); i++){
				Parameter p = m_param.getAt(i);								

				if (p.key.compareToIgnoreCase("SUBJECT")==0){
					String subject = p.value;
					if (subject == null || subject.isEmpty()){
						continue;
					}
					bw.write("<Subject>");
					bw.write(escapeXmlText(subject));
					Manager.doSysOut(true,  "WebRequest.createTempFile() adding subject to file: "+ subject);
					bw.write("</Subject>"); bw.newLine();
				}
			}		
			
			for (int i = 0; i < m_param.count(); i++){
				Parameter p = m_param.getAt(i);								

				if (p.key.compareToIgnoreCase("MESSAGEBODY")==0){
					String body = p.value;
					if (body == null || body.isEmpty()){
						continue;
					}
					bw.write("<MessageBody>");
					bw.write(escapeXmlText(body));
					Manager.doSysOut(true,  "WebRequest.createTempFile() adding MessageBody to file: "+ body);
					bw.write("</MessageBody>"); bw.newLine();
				}
			}		
			
			bw.write("<Recipients>"); bw.newLine();
			for (int i = 0; i < m_param.count(); i++){
				Parameter p = m_param.getAt(i);								

				// Uppercase prefixes only: "Recipient0" would not be written here, although
				// xmlBuilder matches it regardless of case.
				if (p.key.startsWith("RECIPIENT")){
					bw.write("<Recipient>");
					bw.write(escapeXmlText(p.value));
					Manager.doSysOut(true,  "WebRequest.createTempFile() adding recipient to file: "+ p.value);
					bw.write("</Recipient>"); bw.newLine();
				}
			}
			bw.write("</Recipients>"); bw.newLine();
 
			bw.write("<FileList>"); bw.newLine();
			for (int i = 0; i < m_param.count(); i++){
				Parameter p = m_param.getAt(i);		

				// Any key starting with uppercase "FILE" produces a File element. Sibling keys
				// such as FSIZE2 don't match, so no size or target path is written.
				if (p.key.startsWith("FILE")){
					bw.write("<File>"); bw.newLine();
						bw.write("<Path>");
						String fullpath = p.value;
						bw.write(escapeXmlText(fullpath));
						Manager.doSysOut(true,  "WebRequest.createTempFile() adding filename to file "+fullpath);
						bw.write("</Path>"); bw.newLine();
						bw.write("<OriginalFile>");
						bw.write(escapeXmlText((new File(fullpath)).getName()));
						bw.write("</OriginalFile>"); bw.newLine();
					bw.write("</File>"); bw.newLine();	    			
				}
			}
			bw.write("</FileList>"); bw.newLine();
			bw.write("</Transaction>"); bw.newLine();
			bw.write("</OpenTextMFT>"); bw.newLine();
        	Manager.doSysOut(true,  "WebRequest.createTempFile() closing temprary file");
        	bw.newLine();
        	// Closing the BufferedWriter also closes the underlying FileWriter. An IOException
        	// before this point returns null and leaves the partly written file behind.
        	bw.close();
    	} catch (IOException ex) {
    		Manager.doSysOut(true,  "WebRequest.createTempFile() got exception  "+ ex.getMessage());
    		return null;
    	}
    	Manager.doSysOut(true,  "WebRequest.createTempFile() tempFile path = <"+ temp.getAbsolutePath()+ ">");
        return temp.getAbsolutePath();
    }
    
    /**
     * The overload without a JSON payload, so mode 1 always hands over an XML file.
     */
    public boolean UseTransferManager(int iMode, final String filePath, final String serverName, final String serverPort, final String protocol) {
		return UseTransferManager(iMode, filePath, serverName, serverPort, protocol,null);
	}
  
    /**
     * Hands the transaction over to the installed Kooler Windows client.
     * @param iMode 0 = only check that the client is available; 1 = send files; any other value starts a download in the background.
     * @param filePath
     * @param serverName
     * @param serverPort
     * @param protocol
     */
	public boolean UseTransferManager(int iMode, final String filePath, final String serverName, final String serverPort, final String protocol, final String jsonPayload) {
		
		Manager.doSysOut(true,  "WebRequest.UseTransferManager "+String.format("calling UseTransferManager(%d, %s, %s, %s, %s)", iMode, filePath, serverName, serverPort, protocol));
		
		int nMode = iMode;
		String strFilePath = filePath;
		String strJsonPayload = jsonPayload; 
		
    	// Only Windows can run the client, and on any other OS this returns false before asking
    	// the Manager anything.
    	String osName = System.getProperty("os.name").toLowerCase();
		if (osName.contains("windows") == false) {
			return false;
		}
		
		
		// checkMFTClient returns an index into mftClientVersionsVals. Only the two "same or newer
		// version" states go on to look for and launch the client.
		int typeIndex = manager.checkMFTClient(serverName, serverPort, protocol);
    	
    	
    	switch(manager.mftClientVersionsVals[typeIndex])
    	{
    		case MFTCLIENT_PER_USER_SAME_OR_NEWER_VERSION: 
    		case MFTCLIENT_PER_MACHINE_SAME_OR_NEWER_VERSION:
    			// Registry access, temp-file creation and process launch run with this class's
    			// permissions rather than its callers'.
    			boolean ret = (Boolean)AccessController.doPrivileged(new PrivilegedAction<Object>(){
    				public Object run(){
    					boolean bResult = false;
    					try {
							// With offloading disabled in the registry nothing is launched, and
							// bResult stays false.
							if (WindowsRegistryEx.getOffloadingEnabled()) {
								String strRegistryEntry = WindowsRegistryEx.getHKLM_KoolerWinClientPath();
								
								// get kooler path from HKLM (native, then Wow6432Node) and if not found check HKCU
								if ( (strRegistryEntry == null ) || strRegistryEntry.isEmpty() ) {
									strRegistryEntry = WindowsRegistryEx.getHKLM_Wow6432NodeKoolerWinClientPath();
									if ( ( strRegistryEntry == null ) || strRegistryEntry.isEmpty() ) {
										strRegistryEntry = WindowsRegistryEx.getHKCU_KoolerWinClientPath();
										if ( (strRegistryEntry == null ) || strRegistryEntry.isEmpty() ) {
										    System.out.println(" HKLM or HKCU were not found ");
										    return false;
										}
									}
								}
								
								if ( strRegistryEntry.isEmpty() ) {
									return false;
								}
								
								// From here on the result is true unless a launch below reports
								// failure. Mode 0 stops here, so it only checks that a client path
								// was found.
								bResult = true;
			
								System.out.println("strPath is <"+strRegistryEntry+">");
								
								
								switch (nMode) {
									case 0 : {
										
										break;
									}
					
									case 1 : { 
									
										// The literal file path "none_transaction" selects the
										// "-nt" flag with the XML file. This launch's return value
										// isn't used, so the result stays true.
										if ( strFilePath != null && strFilePath.equalsIgnoreCase("none_transaction") ) {
											WindowsRegistryEx.RunKoolerWinClient("-nt", createXMLFile());
										}
										else if (strJsonPayload != null && !strJsonPayload.isEmpty()){
											String strJsonPayloadFilePath = null;
											if ((strJsonPayloadFilePath = createJSONFile(strJsonPayload)) != null){
												bResult = WindowsRegistryEx.RunKoolerWinClient("-uwj", strJsonPayloadFilePath);
											}
										}
										else {
											
											String strTransactionFilePath = null;
											if ((strTransactionFilePath = createXMLFile()) != null){
												// The XML file is built from this request's
												// parameters, plus the container's token at this
												// moment.
												bResult = WindowsRegistryEx.RunKoolerWinClient("-uw", strTransactionFilePath);
											}
										}
										break;
									}
									
									default : {
										// Any other mode launches from a background thread and
										// returns true without waiting. The token is refreshed
										// before createXMLFile runs so the file's UserToken
										// element carries the new token.
										new Thread(){
											public void run(){
												String userToken = getUserToken();
												if ( userToken != null ) {
													UserTokenContainer.getInstance().setToken(userToken);
												}
												WindowsRegistryEx.RunKoolerWinClient("-dl", 
													createXMLFile() );
											}
										}.start();
									}
								}
							}
						} catch (Exception e) {
							// Any exception from the registry, file or launch steps makes the
							// result false. It is printed, not rethrown.
							System.out.println("UseTransferManager Exception <"+e.getMessage()+">");
							bResult=false;
						}
						return bResult;
    				}
    			});
    			
    			if (ret ) {
    		        Manager.doSysOut(true,  "WebRequest.UseTransferManager() after trying to launch KoolerWinClient, bret = true");
    			}
    			else {
    		        Manager.doSysOut(true,  "WebRequest.UseTransferManager() after trying to launch KoolerWinClientm bret = false");
    			}
    			
				return ret;
    		// Client states other than the two handled above (not installed, older version and so
    		// on) give false.
    		default : return false;
    	}
    }

	
	/**
	 * Like Parameter.setTimeoutMillisec, it changes only the field. The proxy picks up the value
	 * at the next send.
	 */
	public void setTimeoutMillisec(int timeoutMillisec) {
		this.webRequestTimeout = timeoutMillisec;
	}

	/**
	 * Reads a public static String constant by reflection, trying the JDK-bundled runtime class
	 * first and then the standalone one. Lookup errors are swallowed, and "" is returned when
	 * neither class provides a String field with that name.
	 */
	private String getBindingProviderProperty(String name) {
		String[] classNames = {"com.sun.xml.internal.ws.client.BindingProviderProperties",
				"com.sun.xml.ws.client.BindingProviderProperties" } ;
		for( String className : classNames) {
			try {
				Class<?> clazz = Class.forName(className);
				Field field = clazz.getField(name);
				Object obj = field.get(null);
				if ( obj instanceof String ) {
					return (String)obj;
				}
			}
			catch( Exception e ) {
			}
		}
		return "";
	}
	
	private String getUserToken() {
		return getUserToken(null,null);
	}
	
	/**
	 * Calls the Manager's base path plus "/api/login" and returns the "UserToken" field of the
	 * JSON reply, or null on any non-200 status or error. With credentials it posts them as JSON;
	 * otherwise it sends the current token. As side effects it records the JSESSIONID on the
	 * Manager and the Set-Cookie headers in m_lastCookieHeaders.
	 */
	private String getUserToken(String username, String password) {
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		OutputStream os = null;
		try {
			
			// Checked only when assertions are enabled. Otherwise a null manager causes a
			// NullPointerException, which the catch below logs before returning null.
			assert manager != null && manager.m_strBasePathIncludingContext != null;
			
			// Both credentials must be non-null to post a login body. Empty strings still count as
			// credentials.
			boolean bUsingCredentials = (username != null) && (password != null);
			
			String loginEndpoint = manager.m_strBasePathIncludingContext + "/api/login";
			URL url = new URL(loginEndpoint);
			System.out.println("Connecting to " + url.toString());
			
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			
			// Now send the existing user token, if one exists, so we can
			// work against that on the server as well.
			if ( ! bUsingCredentials ) {
				// The existing token is sent only when there are no credentials, and only when it
				// isn't empty.
				String strUserToken = Manager.getUserTokenFromUserTokenContainer();
				if ( ! strUserToken.isEmpty() ) {
					connection.setRequestProperty("X-UserToken", strUserToken);
				}
			}
			
			if ( bUsingCredentials ) {
				connection.setRequestMethod("POST");
				JSONObject jsonObject = new JSONObject();
				// The JSON field names are "UserID" and "Password", whatever the parameter names
				// used in send().
				jsonObject.put("UserID", username);
				jsonObject.put("Password", password);
				
				os = connection.getOutputStream();
				os.write(jsonObject.toJSONString().getBytes("UTF-8"));
			}
			
			System.out.println("HTTP Status " + connection.getResponseCode());
			// On any status other than 200, headers are not parsed and no session id or cookie
			// list is updated.
			if ( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
				return null;
			}
			int j = 0;
			String key = null;
			String value = null;
			// Header index 0 is the status line and has a null key. The loop stops at the first
			// index with no header. Set-Cookie values (header name in any case, as HTTP allows)
			// are hidden in the log but parsed for a JSESSIONID, which the proxies later send as a
			// Cookie header.
			while (( value = connection.getHeaderField(j)) != null) {
				key = connection.getHeaderFieldKey(j); 
				System.out.println((key==null?"":key + ": ") + ((key != null && key.toLowerCase().contains("set-cookie")) ? "<hidden>" : value));
				
				if ( key != null && key.toLowerCase().contains("set-cookie") ) {
					String sessionId = getJSessionIDFromCookieValue(value);
					if ( sessionId != null ) {
						manager.setSessionId(sessionId);
					}
				}
				++j;
			}
			
			// A second pass over the same headers stores every Set-Cookie value for
			// getCookieHeaders.
			setLastHeaderCookies(connection);
			
			
			inputStream = connection.getInputStream();
			JSONParser parser = new JSONParser();
			JSONObject obj;
			// The body must be a JSON object. Anything else causes a cast or parse error, which
			// the catch turns into null. A missing "UserToken" field also gives null.
			obj = (JSONObject) parser.parse(new InputStreamReader(inputStream));
			return (String)obj.get("UserToken");
		} catch (Exception e) {
			Manager.doSysOut("failed to get user token",e);
		} finally {
			if ( os != null ) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if ( inputStream != null ) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
			if ( connection != null ) {
				connection.disconnect();
			}
		}
		return null;
	}
	
	/**
	 * Returns null for a null value or one without "JSESSIONID=". Only the first occurrence in the
	 * header is used.
	 */
	private String getJSessionIDFromCookieValue(String cookieValue ) {
		String jSessionId = null;
		if ( cookieValue != null ) {
			if ( cookieValue.contains("JSESSIONID=") ) {
				int endIndex = cookieValue.indexOf("JSESSIONID=");
				// Extracts the value between "JSESSIONID=" and the next ';'. "JSESSIONID=abc123;
				// Path=/" gives "abc123". When no ';' follows the value, as in
				// "JSESSIONID=abc123", the rest of the header is taken as the value.
				jSessionId = cookieValue.substring(endIndex + "JSESSIONID=".length());
				if ( jSessionId.contains(";")) {
					endIndex = jSessionId.indexOf(';');
					jSessionId = jSessionId.substring(0,endIndex);
				}
			}
		}
		return jSessionId;
	}
	
	/**
	 * Replaces the stored list with every Set-Cookie header of this login response. The header
	 * name is matched in any case, as HTTP header names are case-insensitive.
	 */
	private void setLastHeaderCookies(HttpURLConnection connection) {
		// Runs only after a 200 response, so a failed login leaves the previous list. The loop
		// ends at the first index with no header, and the status line at index 0 has a null key
		// and is skipped.
		m_lastCookieHeaders = new LinkedList<String>();
		
		String value = null;
		for( int i = 0 ; ( value = connection.getHeaderField(i)) != null ; ++i ) {
			String headerKey = connection.getHeaderFieldKey(i); 
			if ( headerKey != null && headerKey.toLowerCase().contains("set-cookie")) {
				m_lastCookieHeaders.add(value);	
			}
		}
	}
    
}
