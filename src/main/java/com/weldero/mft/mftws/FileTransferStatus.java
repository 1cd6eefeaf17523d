package com.weldero.mft.mftws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for FileTransferStatus complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * &lt;complexType name="FileTransferStatus">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="IPAddressUserID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="UserID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="Activity" type="{}_activity"/>
 *         &lt;element name="Status" type="{}_status"/>
 *         &lt;element name="ClientPath" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="ServerID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="TransactionID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileTransferStatus", propOrder = { "id", "ipAddressUserID",
		"userID", "activity", "status", "clientPath", "serverID",
		"transactionID" })
public class FileTransferStatus {

	// Element names are capitalized through name attributes, while propOrder lists the lower-case
	// field names. Keep both in step when renaming.
	@XmlElement(name = "ID", required = true)
	protected String id;
	@XmlElement(name = "IPAddressUserID", required = true)
	protected String ipAddressUserID;
	@XmlElement(name = "UserID", required = true)
	protected String userID;
	// The enum is written as its constant name, UPLOAD or DOWNLOAD, which matches the _activity
	// schema type.
	@XmlElement(name = "Activity", required = true)
	protected Activity activity;
	@XmlElement(name = "Status", required = true)
	protected Status status;
	// ClientPath, ServerID and TransactionID may be absent. A null value is omitted on output and
	// stays null after reading a document that lacks it.
	@XmlElement(name = "ClientPath", required = false)
	protected String clientPath;
	@XmlElement(name = "ServerID", required = false)
	protected String serverID;
	@XmlElement(name = "TransactionID", required = false)
	protected String transactionID;

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getID() {
		// Only the accessor is named getID; the element name comes from the annotation on the
		// field.
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setID(final String value) {
		this.id = value;
	}

	/**
	 * Gets the value of the ipAddressUserID property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getIPAddressUserID() {
		return ipAddressUserID;
	}

	/**
	 * Sets the value of the ipAddressUserID property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setIPAddressUserID(final String value) {
		this.ipAddressUserID = value;
	}

	/**
	 * Gets the value of the userID property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getUserID() {
		return userID;
	}

	/**
	 * Sets the value of the userID property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setUserID(final String value) {
		this.userID = value;
	}

	/**
	 * Gets the value of the activity property.
	 * 
	 * @return possible object is {@link Activity }
	 * 
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * Sets the value of the activity property.
	 * 
	 * @param value
	 *            allowed object is {@link Activity }
	 * 
	 */
	public void setActivity(final Activity value) {
		this.activity = value;
	}

	/**
	 * Gets the value of the status property.
	 * 
	 * @return possible object is {@link Status }
	 * 
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * Sets the value of the status property.
	 * 
	 * @param value
	 *            allowed object is {@link Status }
	 * 
	 */
	public void setStatus(final Status value) {
		this.status = value;
	}

	/**
	 * Gets the value of the clientPath property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getClientPath() {
		return clientPath;
	}

	/**
	 * Sets the value of the clientPath property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setClientPath(final String value) {
		this.clientPath = value;
	}

	/**
	 * Gets the value of the serverID property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getServerID() {
		return serverID;
	}

	/**
	 * Sets the value of the serverID property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setServerID(final String value) {
		this.serverID = value;
	}

	/**
	 * Gets the value of the transactionID property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getTransactionID() {
		return transactionID;
	}

	/**
	 * Sets the value of the transactionID property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setTransactionID(final String value) {
		this.transactionID = value;
	}

}
