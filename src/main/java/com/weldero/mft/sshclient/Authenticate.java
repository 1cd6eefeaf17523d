/*
 * Runs the client side of SSH user authentication over an SSHTransport. It sends a service request
 * for "ssh-userauth", then reads incoming packets one at a time and answers each by its type,
 * until the server reports success or failure. m_iAuthenticationType picks one of four methods:
 * password, service ticket, public key or certificate. The key and certificate loaders fill
 * m_privateKey, m_publicKeyBlob, m_iKeyType and m_ccCertificates, so they must run before the
 * public key and certificate senders, which read those fields. Those two methods take two rounds:
 * an unsigned probe first, then a request signed over the transport's session id once the server
 * accepts.
 */
package com.weldero.mft.sshclient;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.xml.bind.DatatypeConverter;

/**
 * Holds the credentials and the loaded key material for a single authentication run over one
 * transport; the public fields are set by the caller before doAuthentication.
 */
public class Authenticate
{
	

	public String m_strUserName;
	public String m_strPassword; 
	public String m_strPrivateKey;
	public String m_strServiceTicket;
	/**
	 * 0 means DSA and 1 means RSA; the key loaders set it and the senders read it to choose
	 * algorithm names and signature types.
	 */
	public int    m_iKeyType;
	
	public String m_strPrivateKeyFileName;
	public String m_strPublicKeyFileName;
	public String m_strCertificatePfxFileName;
	
	/**
	 * Encoded public key; only bytes 0 up to position() are valid, and the senders copy exactly
	 * that range.
	 */
	Buffer m_publicKeyBlob = new Buffer();
	PrivateKey m_privateKey = null;
	PublicKey  m_publicKey = null;
	Certificate[]  m_ccCertificates = null; //array of certificates: 0 index for user public key
	
	/**
	 * 0 password, 1 public key, 2 service ticket, 3 certificate; any other value makes
	 * doAuthentication return false before anything is sent.
	 */
	public int    m_iAuthenticationType;
	public String m_strPublicKey;
	
	

	
	/**
	 * Every packet is built, sent and received through this transport; it also supplies
	 * m_SessionId for signatures.
	 */
	private SSHTransport m_connection;
	
	
	/**
	 * A null transport is accepted here but makes doAuthentication return false at once.
	 */
	public Authenticate(SSHTransport connection) 
	{
		m_connection = connection;
	}
	
	/**
	 * Returns true only after a type 52 packet; failure packets, exceptions and an AcceptData
	 * failure all return false.
	 */
	public boolean doAuthentication()
	{	
		
		if(m_connection == null)
			return false;
		
		// supported authentication types: 0 password, 1 public key, 2 service ticket, 3 certificate
		if(m_iAuthenticationType != 2 &&
				        m_iAuthenticationType != 3 &&
						m_iAuthenticationType != 0 &&
						m_iAuthenticationType != 1)
			return false;
		
		try
		{
			boolean done = false;
			
			// Send initial Service request packet
			sendServiceRequestPacket();
			// Each pass reads exactly one packet and reacts to its type, so a two-round method
			// spans two or more passes.
			while (!done)
			{
				if(!m_connection.AcceptData())
				{ 
					Manager.doSysOut("Authenticate: doAuthentication AcceptData failed");
					return false;
				}
				// Read again inside readServerServiceAccept and readServerUserAuthSuccess, which
				// inspect the same packet rather than reading a new one.
				int recnum = m_connection.GetIncomingPacketType();
				switch (recnum)
				{
					// ServiceAccept is response to ServiceRequest
					case 6:

						// Its boolean result is not checked; reaching this case already means the
						// type is 6.
						readServerServiceAccept();
						System.out.println(Trace.timeStamp(true)+" ****   Authenticate: Read Server Service Accept. Done");
						
						if (m_iAuthenticationType == 2)
						{
							sendServiceTicketUserAuthPacket(m_strUserName, m_strServiceTicket);
						}
						else if (m_iAuthenticationType == 0)
						{
							sendPasswordUserAuthPacket(m_strUserName, m_strPassword);
						}
						else if (m_iAuthenticationType == 1)
						{
							//Read key files and store in class vars
							readKeyFiles(m_strPrivateKeyFileName, m_strPublicKeyFileName);
							// Unsigned probe: the server answers 60 if it would accept this key,
							// and only then is the signed request sent.
							sendPublicKeyValidateUserAuthPacket(m_strUserName, false);
						}
						else if (m_iAuthenticationType == 3 ){
							// The configured user name is replaced before the probe, and case 67
							// later signs with this same value.
							m_strUserName= "otadmin@otds.admin";
							// Loads the private key, public key blob and certificate chain that
							// the landlord sender needs.
							readCertificateFiles(m_strCertificatePfxFileName, m_strPassword);
							sendLandlordAuthValidateUserAuthPacket(m_strUserName, false);
						}
						else
       						return false;
						break;
							
					// user auth failure
					case 51:
						// Type 51 is SSH_MSG_USERAUTH_FAILURE; there is no retry with another
						// method, so the run ends.
						Trace.println(1,"*** SSH.Authenticate: Authentication failed bad username/password");
						done = true;
						return false;

					// public key accepted, send the signed request
					case 60:
						
						// Type 60 is SSH_MSG_USERAUTH_PK_OK, the server's acceptance of the
						// unsigned probe; the same request is now resent with a signature.
						sendPublicKeyValidateUserAuthPacket(m_strUserName, true); 
						System.out.println(Trace.timeStamp(true)+" ****   Authenticate: Send Public Key Validate User Auth. Done");
						break;
						
					// user auth success
					case 52:

						readServerUserAuthSuccess();
						System.out.println(Trace.timeStamp(true)+" ****   Authenticate: Read Server User Auth Success. Done");
						
						Trace.println(1,"*** SSH.Authenticate: Authentication succeeded");
						return true;
						
					// certificate accepted, send the signed request
					case 67:
						
						// Type 67 answers the unsigned certificate probe the same way 60 answers
						// the public key probe.
						sendLandlordAuthValidateUserAuthPacket(m_strUserName, true); 
						System.out.println(Trace.timeStamp(true)+" ****   Authenticate: Send Public Key Validate User Auth. Done");
						break;
						
					// Any other type, such as a banner, is logged and the loop waits for the next
					// packet.
					default:
						Trace.printf(1,"*** SSH.Authenticate: record type %d/0x%x received, ignored \n", recnum, recnum);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions from I/O, packet crypto, key loading or signing all end up here and yield
			// false.
			Trace.printException(e, "*** Error: doAuthentication:");
			e.printStackTrace(Trace.out());
			return false;
		}
		
		return false;
	}
	
    /**
     * Packet type 5 is SSH_MSG_SERVICE_REQUEST; the server replies with type 6, which drives the
     * first switch case.
     */
    public void sendServiceRequestPacket() throws IOException, BadPaddingException, IllegalBlockSizeException
    {		
		m_connection.Build(5);
		m_connection.put_string("ssh-userauth".getBytes() );
		m_connection.finalizeAndSend();
	}
	
	
    /**
     * Sends a request with method "none" under a fixed user name; it carries no method-specific
     * fields after the method name.
     */
    public void sendNullUserAuthRequest() throws IOException, BadPaddingException, IllegalBlockSizeException
     {
    //A "none" method may be used to determine which methods are acceptable
    //   for further processing in that session.
		String userName="tester";
		Trace.printf(8,"*** SSH.Authenticate: send null UserAuth packet\r\n");
		m_connection.Build(50);
		m_connection.put_string(userName.getBytes());
		m_connection.put_string("ssh-connection".getBytes());
		m_connection.put_string("none".getBytes());
		m_connection.finalizeAndSend();
	}

	
	/* result = readServerServiceAccept();
         returns true if the packet type is service accept (6),
         false otherwise */
    public boolean readServerServiceAccept() throws IOException, IllegalBlockSizeException, BadPaddingException
    {
    	// No new packet is read; this checks the type of the packet the transport already holds.
    	int  recnum = m_connection.GetIncomingPacketType();
    	
    	Trace.printf(8,"*** SSH.Authenticate: expected Service Accept, received %s(%d)\r\n",getSFTPPacketName(recnum), recnum);
    	
    	if(recnum == 6)
 	       return true;
 	   else
 		   return false;
    	
 	 }
    
    public void sendServiceTicketUserAuthPacket(String nickname, String serviceTicket) throws IOException, BadPaddingException, IllegalBlockSizeException
    {
   	   Trace.printf(8,"*** SSH.Authenticate: sent UserAuth request (service ticket) , user=%s\r\n", nickname);
 	   
 	   // Type 50 is SSH_MSG_USERAUTH_REQUEST; after the method name, the ticket is the only field,
 	   // with no boolean flag before it as the password request has.
 	   m_connection.Build(50);
 		
 	   m_connection.put_string(nickname.getBytes());
 	   m_connection.put_string("ssh-connection".getBytes());
 	   m_connection.put_string("otds@weldero.com".getBytes());
 	   m_connection.put_string(serviceTicket.getBytes());
   	
 	   m_connection.finalizeAndSend();
    }

    public void sendPasswordUserAuthPacket(String userName, String password) throws IOException, BadPaddingException, IllegalBlockSizeException
    {
    /* Generate a new user authentication request packet */
    	Trace.printf(8,"*** SSH.Authenticate: sent UserAuth request (password) , user=%s\r\n", userName);
    	m_connection.Build(50);
    	m_connection.put_string(userName.getBytes());
    	m_connection.put_string("ssh-connection".getBytes());
    	m_connection.put_string("password".getBytes());
    	// A FALSE flag marks a normal login rather than a password change, so no new password
    	// field follows.
    	m_connection.put_byte((byte)0); /* FALSE */
    	m_connection.put_string(password.getBytes());
    	m_connection.finalizeAndSend();
     }
  

  /**
   * The body goes into a local buffer rather than straight into the packet, because the signed
   * variant must feed the exact same bytes into the signature.
   */
  public void sendPublicKeyValidateUserAuthPacket(String username, boolean is_signed) 
  throws IOException, BadPaddingException, IllegalBlockSizeException, SignatureException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException
  {	
  	/* Generate a new user authentication request packet */
      Buffer buf = new Buffer();
      Trace.printf(8,"*** SSH.Authenticate: sent UserAuth request (publickey) , user=%s\r\n", username);
      buf.put_string(username.getBytes());
      buf.put_string("ssh-connection".getBytes());
      buf.put_string("publickey".getBytes());
      
      if(is_signed)
          buf.put_byte((byte)0x01); /* TRUE */
      else
          buf.put_byte((byte)0x00);
          
      //put public key algorithm, key type 0 is DSA
      if(m_iKeyType == 0)
      	buf.put_string("ssh-dss".getBytes());
      else
      	buf.put_string("ssh-rsa".getBytes());
          
      // If no key was loaded the blob is empty and an empty string is sent.
      int blobsize = m_publicKeyBlob.position();
      byte [] blob = new byte[blobsize];
      System.arraycopy(m_publicKeyBlob.array(), 0, blob, 0, blobsize);
      buf.put_string(blob);
          
      //put public key signature
      if(is_signed)
      {
  		// SHA-1 with DSA pairs with "ssh-dss" and SHA-1 with RSA with "ssh-rsa"; any key type
  		// other than 0 takes the RSA path.
  		Signature dsa = null;
  		if(m_iKeyType == 0)
  			dsa = Signature.getInstance("SHA1withDSA");
  		else
  			dsa = Signature.getInstance("SHA1withRSA");
    	  
  		//Initialize the signature  
  		dsa.initSign(m_privateKey);         

  		//Generate the signature over session id, request type and request data
  		
  		Buffer sigbuf = new Buffer();
  		// Signed data is the session id as a string, the type byte 50, then the body up to and
  		// including the blob, copied from buf so it matches the sent bytes exactly.
  		sigbuf.put_string(m_connection.m_SessionId);
  		sigbuf.put_byte((byte)50);
  		sigbuf.put(buf.array(), 0, buf.position()); 
  		int signable_len = sigbuf.position();
  		byte [] signable = new byte[signable_len];
  		System.arraycopy(sigbuf.array(), 0, signable, 0, signable_len); 
  		dsa.update(signable);
  		  
  		//Compute signature
  		byte[] sig = dsa.sign();
  		// sigbuf is reused to wrap the raw signature as the algorithm name followed by the
  		// signature bytes, and that wrapper is appended as one more string.
  		sigbuf.clear();
  		if(m_iKeyType == 0)
  			sigbuf.put_string("ssh-dss".getBytes());
  		else
  			sigbuf.put_string("ssh-rsa".getBytes());
  		sigbuf.put_string(sig);
  		byte [] mysig = new byte[sigbuf.position()];
  		System.arraycopy(sigbuf.array(), 0, mysig, 0, sigbuf.position());
       	
          buf.put_string(mysig);
      }
      //Let's build and send the USERAUTH_REQUEST packet.
      m_connection.Build(50);
      // Build writes the type byte, so only the body after it is copied in.
      m_connection.putdata(buf.array(), 0, buf.position()); 
      m_connection.finalizeAndSend();
   } 
  
  
  /**
   * Follows the public key request, but with its own method name and the DER certificate after the
   * blob; the signed data is rebuilt field by field instead of being copied from buf.
   */
  public void sendLandlordAuthValidateUserAuthPacket(String username, boolean is_signed) 
  throws IOException, BadPaddingException, IllegalBlockSizeException, SignatureException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException
  {	
  	/* Generate a new user authentication request packet */
      Buffer buf = new Buffer();
      Trace.printf(8,"*** SSH.Authenticate: sent UserAuth request (landlord) , user=%s\r\n", username);
      buf.put_string(username.getBytes());
      buf.put_string("ssh-connection".getBytes());
      buf.put_string("landlord_authentication@weldero.com".getBytes());
      
      if(is_signed)
          buf.put_byte((byte)0x01); /* TRUE */
      else
          buf.put_byte((byte)0x00);
          
      //put public key algorithm, key types 0 and 2 use DSA
      if(m_iKeyType == 0 || m_iKeyType == 2 )
      	buf.put_string("ssh-dss".getBytes());
      else
      	buf.put_string("ssh-rsa".getBytes());
          
      int blobsize = m_publicKeyBlob.position();
      byte [] blob = new byte[blobsize];
      System.arraycopy(m_publicKeyBlob.array(), 0, blob, 0, blobsize);
      buf.put_string(blob);
      
      /*add certificate*/
      Buffer certificatebuf = new Buffer();
      byte [] cribytes = null;
	  try {
		  // Index 0 is the user certificate stored by getPrivateKeyFromCertificate; if that field
		  // is still null, this throws and doAuthentication returns false.
		  int certlength = m_ccCertificates[0].getEncoded().length;
		  cribytes = new byte[certlength];
		  
  	      System.arraycopy(m_ccCertificates[0].getEncoded(), 0, cribytes, 0, certlength );
  	      
		// On a CertificateEncodingException this line is skipped, so the certificate field is left
		// out of the body.
		buf.put_string(cribytes);
	} catch (CertificateEncodingException e) {		e.printStackTrace();
	} 
  	
      if(is_signed)
      {
  		Signature dsa = null;
  		if(m_iKeyType == 0 || m_iKeyType == 2)
  			dsa = Signature.getInstance("SHA1withDSA");
  		else
  			dsa = Signature.getInstance("SHA1withRSA");
    	  
  		//Initialize the signature  
  		dsa.initSign(m_privateKey);         
  		//Generate the signature  		
   		certificatebuf.put_string(m_connection.m_SessionId);
  		// The flag written below is fixed at TRUE because this data is only ever signed for the
  		// second, signed request.
  		certificatebuf.put_byte((byte)50);
  		certificatebuf.put_string(username.getBytes());
  		certificatebuf.put_string("ssh-connection".getBytes());
  		certificatebuf.put_string("landlord_authentication@weldero.com".getBytes());
  		certificatebuf.put_byte((byte)0x01); /* true */  		
  		if(m_iKeyType == 0 || m_iKeyType == 2)
      			certificatebuf.put_string("ssh-dss".getBytes());
	      		else
	      		certificatebuf.put_string("ssh-rsa".getBytes());
  		// Uses the blob copy made above, so the signed key bytes equal the sent ones.
  		certificatebuf.put_string(blob);
	      		
  		certificatebuf.put_string(cribytes);   		
  		int signable_len = certificatebuf.position();
  		byte [] signable = new byte[signable_len];
  		System.arraycopy(certificatebuf.array(), 0, signable, 0, signable_len); 
  		
  		String sshSessionID = DatatypeConverter.printHexBinary(certificatebuf.array());
  		System.out.print("Message to be signed: "+DatatypeConverter.printHexBinary(signable));

  		// Only the signable copy is hashed, not the whole backing array of certificatebuf, which
  		// can hold stale bytes past position().
  		dsa.update(signable);
  		  
  		//Compute signature
  		byte[] sig = dsa.sign();
  		System.out.print("Signature Hash: "+DatatypeConverter.printHexBinary(sig));
  		
  		// Cleared and reused to wrap the signature, as in the public key sender.
  		certificatebuf.clear();
  		if(m_iKeyType == 0)
  			certificatebuf.put_string("ssh-dss".getBytes());
  		else
  			certificatebuf.put_string("ssh-rsa".getBytes());
  		certificatebuf.put_string(sig);
  		byte [] mysig = new byte[certificatebuf.position()];
  		System.arraycopy(certificatebuf.array(), 0, mysig, 0, certificatebuf.position());
       	
          buf.put_string(mysig);
      }
      //Let's build and send the USERAUTH_REQUEST packet.
      m_connection.Build(50);
      m_connection.putdata(buf.array(), 0, buf.position()); 
      m_connection.finalizeAndSend();
   } 
  
  /**
   * Reads the whole file into an array sized by File.length(); readFully throws EOFException if
   * fewer bytes arrive than that length.
   */
  private byte[] readKeyFile(String sKeyFileName) throws IOException
  {
      File f = new File(sKeyFileName);
      String filePath=f.getAbsolutePath();
      FileInputStream fs = new FileInputStream(filePath);
      DataInputStream t = new DataInputStream(fs);
      byte[] b = new byte[(int) f.length()];
      t.readFully(b);
      t.close();
      return b;
  }   
  
  /**
   * Returns null if anything fails, including a wrong password or an empty keystore; the exception
   * is only printed.
   */
  public PublicKey getPublicKeyFromCertificate (String infoFile, String password )
  {
	  // The file is loaded as a PKCS12 keystore (SunJSSE provider); the first alias is used.
	   
	   PublicKey matchKey = null;  
	   try 
	   {
		   KeyStore ks1=KeyStore.getInstance("pkcs12", "SunJSSE");
		   java.io.FileInputStream fis = new java.io.FileInputStream(infoFile);
		   char[] nPassword = password.toCharArray();
		   try { ks1.load(fis, nPassword); } finally { fis.close(); }
		   // KeyStore returns a chain with the entry's own certificate first, so index 0 carries
		   // the user's public key.
		   Certificate[] certChain = ks1.getCertificateChain(ks1.aliases().nextElement());
		   matchKey = certChain[0].getPublicKey();
		   System.out.println("Public key algorithm :" +matchKey.getAlgorithm());
		   System.out.println("Public key encoded :" +matchKey.getEncoded());
		   
		 //Print the certificate as hex
		   System.out.println("Certificate length :"+certChain.length);
		   byte[] cri = certChain[0].getEncoded();
		   String strpem = toHex(certChain[0].getEncoded());
		   System.out.println("Certificate 1 :"+strpem);
		   X509Certificate cert=(X509Certificate)certChain[0];
		   System.out.println("Certificate 1 Not after :"+cert.getNotAfter());
		   System.out.println("Certificate 1 Not before :"+cert.getNotBefore());
		   
		   
		   
	   }
	   catch (Exception e)
	   {
		   System.out.println("Exception: "+ e.getMessage());
		   e.printStackTrace();
	   }
	   return matchKey;
  } 
  
  /**
   * The bytes are read as an unsigned number, so leading zero bytes vanish: {0x00, 0x0a} gives
   * "a", not "000a".
   */
  public String toHex(byte[] bytes) {
	    BigInteger bi = new BigInteger(1, bytes);
	    return String.format("%x", bi);
	}
  
  /**
   * Also stores the entry's certificate chain in m_ccCertificates as a side effect; returns null
   * on any failure.
   */
  public Key getPrivateKeyFromCertificate (String infoFile, String password )
  {
	   PrivateKey matchKey = null;
	   
	   try 
	   {
		   KeyStore ks1=KeyStore.getInstance("pkcs12", "SunJSSE");
		   java.io.FileInputStream fis = new java.io.FileInputStream(infoFile);
		   char[] nPassword = password.toCharArray();
		   try { ks1.load(fis, nPassword); } finally { fis.close(); }
		   String alias = ks1.aliases().nextElement();
		   // The keystore password also unlocks the key entry, so both must match.
		   matchKey = (PrivateKey)ks1.getKey(alias, nPassword);
		   m_ccCertificates = ks1.getCertificateChain( alias );
		   //Print private key info
		   System.out.println("Private key algorithm :" +matchKey.getAlgorithm());
		   System.out.println("Private key encoded :" +matchKey.getEncoded());
		   
		   
		 //Print certificate info
		   System.out.println("Certificate length :"+m_ccCertificates.length);
		   System.out.println("Certificate 1 :"+m_ccCertificates[0].getEncoded().toString());
		   X509Certificate cert=(X509Certificate)m_ccCertificates[0];
		   System.out.println("Certificate 1 Not after :"+cert.getNotAfter());
		   System.out.println("Certificate 1 Not before :"+cert.getNotBefore());
		   System.out.println("***********************************************");
		   
		   
		   
		   
	   }
	   catch (Exception e)
	   {
		   System.out.println("Exception: "+ e.getMessage());
		   e.printStackTrace();
	   }
	   return matchKey;
  }    
  
  

  
  /**
   * Returns false with nothing changed for an empty file name; otherwise it opens the keystore
   * twice, once per key, and fills the same fields as readKeyFiles.
   */
  public boolean readCertificateFiles(String sCertFilename, String sPassword) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException
  {
	PKCS8EncodedKeySpec spec = null;
	X509EncodedKeySpec   spec1 = null;  // try generate public RSA key
	RSAPrivateCrtKeySpec RSAPrivKey = null;  //try get modulus and Public Exponent from keySpec
	DSAPublicKeySpec     DSAPubKeySpec = null;  //try get DSS g=y=p=q=number from PublicKey
	Key                  matchPrivateKey = null;
	PublicKey            matchKey = null;

	
	Trace.printf(8,"*** SSH.Authenticate: reading certfile: %s\r\n", sCertFilename);
	
	
	if(sCertFilename.isEmpty() )
      return false;
		
    matchPrivateKey = getPrivateKeyFromCertificate(sCertFilename, sPassword);
    // Throws NullPointerException if the keystore could not be read, because the getter returned
    // null.
    spec = new PKCS8EncodedKeySpec(matchPrivateKey.getEncoded());
    
 	matchKey = getPublicKeyFromCertificate(sCertFilename, sPassword);
 	spec1 = new X509EncodedKeySpec(matchKey.getEncoded());	
	
    boolean isRSA = true;
	KeyFactory keyFactory = null;
	// An RSA private CRT spec holds the public exponent and modulus, so the RSA branch needs no
	// separate public key.
	try {
		// First, try RSA
		keyFactory = KeyFactory.getInstance("RSA");
		m_privateKey = keyFactory.generatePrivate(spec);
		RSAPrivKey = keyFactory.getKeySpec(m_privateKey, RSAPrivateCrtKeySpec.class);
	}
	catch (Exception e)
	{
		Trace.printException(e);
		isRSA = false;
		// Nope, not RSA, check DSA
		keyFactory = KeyFactory.getInstance("DSA");
		m_privateKey = keyFactory.generatePrivate(spec);
		m_publicKey = keyFactory.generatePublic(spec1);
		DSAPubKeySpec = keyFactory.getKeySpec(m_publicKey, DSAPublicKeySpec.class);

	}
	if(isRSA)
	{
	    m_iKeyType = 1;

		// Cleared first so that loading again replaces the blob instead of appending to it; RSA
		// order is name, e, then n, so e = 65537 is written before the modulus.
		m_publicKeyBlob.clear();
		m_publicKeyBlob.put_string("ssh-rsa".getBytes());
		m_publicKeyBlob.putBigInteger(RSAPrivKey.getPublicExponent());
		m_publicKeyBlob.putBigInteger(RSAPrivKey.getModulus());
	   
	}
	else
	{
		m_iKeyType = 0;
		//public key blob:
		//  string       "ssh-dss"
		//  mpint        p
		//  mpint        q
		//  mpint        g
		//  mpint        y
		m_publicKeyBlob.clear();
		m_publicKeyBlob.put_string("ssh-dss".getBytes());
		m_publicKeyBlob.putBigInteger(DSAPubKeySpec.getP());
		m_publicKeyBlob.putBigInteger(DSAPubKeySpec.getQ());
		m_publicKeyBlob.putBigInteger(DSAPubKeySpec.getG());
		m_publicKeyBlob.putBigInteger(DSAPubKeySpec.getY());
	}
	return true;
  }  
	  
  
  /**
   * The private file must be PKCS#8 DER and the public file X.509 DER; an empty private file name
   * returns false before any file is read.
   */
  public boolean readKeyFiles(String sPrivateKeyFilename, String sPublicKeyFilename) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException
  {
	  PKCS8EncodedKeySpec spec = null;
	  X509EncodedKeySpec   spec1 = null;  // try generate public RSA key 
	  RSAPrivateCrtKeySpec RSAPrivKey = null;  //try get modulus and Public Exponent from keySpec
	  DSAPublicKeySpec     DSAPubKeySpec = null;  //try get DSS g=y=p=q=number from PublicKey
	  KeyFactory           keyFactory = null;
		
	  Trace.printf(8,"*** SSH.Authenticate: reading keyfiles: private: %s public: %s\r\n", sPrivateKeyFilename, sPublicKeyFilename);
	
	  byte               keyBytes[] = null;
		
	  	
      if(sPrivateKeyFilename.isEmpty() )
          return false;
      keyBytes = readKeyFile(sPrivateKeyFilename);
      spec = new PKCS8EncodedKeySpec(keyBytes);
		
      // The public file is only used in the DSA branch, so an empty name still works for RSA but
      // leaves DSA keys unable to load.
      if(!sPublicKeyFilename.isEmpty() )
      {
          keyBytes = readKeyFile(sPublicKeyFilename);
          spec1 = new X509EncodedKeySpec(keyBytes);
      }	
		boolean isRSA = true;
		// First, try RSA
		try {
			keyFactory = KeyFactory.getInstance("RSA");
			m_privateKey = keyFactory.generatePrivate(spec);
			RSAPrivKey = keyFactory.getKeySpec(m_privateKey, RSAPrivateCrtKeySpec.class);
		} catch (Exception e) {
			Trace.printException(e);
		    isRSA = false;
			keyFactory = KeyFactory.getInstance("DSA");
			m_privateKey = keyFactory.generatePrivate(spec);
			m_publicKey = keyFactory.generatePublic(spec1);
			DSAPubKeySpec = keyFactory.getKeySpec(m_publicKey, DSAPublicKeySpec.class);
	    }
		if(isRSA)
		{
		    m_iKeyType = 1;

			// Same layout as in readCertificateFiles: name, public exponent, modulus.
			m_publicKeyBlob.clear();
			m_publicKeyBlob.put_string("ssh-rsa".getBytes());
			m_publicKeyBlob.putBigInteger(RSAPrivKey.getPublicExponent());
			m_publicKeyBlob.putBigInteger(RSAPrivKey.getModulus());
		   
		}
		else
		{
			m_iKeyType = 0;
			//public key blob:
			//  string       "ssh-dss"
			//  mpint        p
			//  mpint        q
			//  mpint        g
			//  mpint        y
			m_publicKeyBlob.clear();
			// DSA blob order p, q, g, y must match what the server parses; changing it breaks key
			// acceptance.
			m_publicKeyBlob.put_string("ssh-dss".getBytes());
			m_publicKeyBlob.putBigInteger(DSAPubKeySpec.getP());
			m_publicKeyBlob.putBigInteger(DSAPubKeySpec.getQ());
			m_publicKeyBlob.putBigInteger(DSAPubKeySpec.getG());
			m_publicKeyBlob.putBigInteger(DSAPubKeySpec.getY());
		}
		return true;
  }  

   
    /**
     * Like readServerServiceAccept, this inspects the packet already received and reads nothing
     * new.
     */
    public boolean readServerUserAuthSuccess() throws IOException, BadPaddingException, IllegalBlockSizeException
    {
    // the parser has decoded the fields into the packet
      
      int  recnum = m_connection.GetIncomingPacketType();
      Trace.printf(8,"*** SSH.Authenticate: expected UserauthSuccess, received %s(%d)\r\n", getSFTPPacketName(recnum), recnum);

      if(recnum == 52)
          return true;
      else
          return false;
    }
     
    /**
     * Linear search over two parallel arrays: the name at index i belongs to the number at index
     * i; the first match wins, and "Unknown" is returned when none matches.
     */
    public String getSFTPPacketName(int type)
    {
     	for(int i=0; i<SSHConstants.SFTPacketNumberIndex.length; i++)
     	{
     		if(SSHConstants.SFTPacketNumberIndex[i] == type)
     		{
     			return SSHConstants.SFTPPacketNames[i];
     		}
     			
     	}
     	return "Unknown";    	
    }
    
  
}
