package com.weldero.mft.mftws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <p>
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="requestCreator" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="requestNotify" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="requestSubject" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="requestMessageBody" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="requestRecipientsArray" maxOccurs="unbounded"
 *                   type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;element name="requestFilesArray" maxOccurs="unbounded"
 *                   type="{}fileInfoRequest" />
 *         &lt;element name="requestAgreementTemplate" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="requestRecipientAuthenticationRequired" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="requestAutoInviteRecipients" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="requestNotifyOnUploadSuccess" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="requestNotifyOnUploadFailure" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="requestNotifyOnDownloadOfOneFileByAllReceivers" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="requestNotifyOnDownloadOfOneFileByOneReceiver" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="requestNotifyOnDownloadOfAllFilesByAllReceivers" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="requestNotifyOnDownloadOfAllFilesByOneReceiver" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="requestXferExpiration" type="{http://www.w3.org/2001/XMLSchema}integer"/>
 *         &lt;element name="requestXferExpirationMagnitude" type="{http://www.w3.org/2001/XMLSchema}integer"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "requestCreator", "requestNotify",
		"requestSubject", "requestMessageBody", "requestRecipientsArray",
		"requestFilesArray", "requestAgreementTemplate",
		"requestRecipientAuthenticationRequired",
		"requestAutoInviteRecipients", "requestNotifyOnUploadSuccess",
		"requestNotifyOnUploadFailure",
		"requestNotifyOnDownloadOfOneFileByAllReceivers",
		"requestNotifyOnDownloadOfOneFileByOneReceiver",
		"requestNotifyOnDownloadOfAllFilesByAllReceivers",
		"requestNotifyOnDownloadOfAllFilesByOneReceiver",
		"requestXferExpiration", "requestXferExpirationMagnitude" })
@XmlRootElement(name = "CreateTransactionInfo")
public class CreateTransactionInfo {

	// With FIELD access JAXB reads and writes these fields directly and takes each element name
	// from the field name. Renaming a field changes the XML and must be matched in propOrder,
	// which fixes the element order.
	@XmlElement(required = true)
	protected String requestCreator;
	// This is a primitive boolean, so it is always written on output and reads as false when the
	// element is absent.
	protected boolean requestNotify;
	// Optional in the schema, so a null subject or message body is left out of the XML.
	protected String requestSubject;
	protected String requestMessageBody;
	// A List field without a wrapper is written as one repeated requestRecipientsArray element per
	// entry, in list order. An empty or null list writes none.
	@XmlElement(required = true)
	protected List<String> requestRecipientsArray;
	// Each FileInfoRequest becomes its own requestFilesArray element, in list order.
	@XmlElement(required = true)
	protected List<FileInfoRequest> requestFilesArray;
	@XmlElement(required = true)
	protected String requestAgreementTemplate;
	// These flags are primitives, so required has no null case to enforce, and an unset flag is
	// sent as false.
	@XmlElement(required = true)
	protected boolean requestRecipientAuthenticationRequired;
	@XmlElement(required = true)
	protected boolean requestAutoInviteRecipients;
	@XmlElement(required = true)
	protected boolean requestNotifyOnUploadSuccess;
	@XmlElement(required = true)
	protected boolean requestNotifyOnUploadFailure;
	@XmlElement(required = true)
	protected boolean requestNotifyOnDownloadOfOneFileByAllReceivers;
	@XmlElement(required = true)
	protected boolean requestNotifyOnDownloadOfOneFileByOneReceiver;
	@XmlElement(required = true)
	protected boolean requestNotifyOnDownloadOfAllFilesByAllReceivers;
	@XmlElement(required = true)
	protected boolean requestNotifyOnDownloadOfAllFilesByOneReceiver;
	// This is a boxed Integer rather than an int, so null stays possible, and JAXB omits a null
	// element on output even though required is set.
	@XmlElement(required = true)
	protected Integer requestXferExpiration;
	@XmlElement(required = true)
	protected Integer requestXferExpirationMagnitude;

	/**
	 * Gets the value of the requestCreator property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRequestCreator() {
		return requestCreator;
	}

	/**
	 * Sets the value of the requestCreator property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRequestCreator(final String value) {
		this.requestCreator = value;
	}

	/**
	 * Gets the value of the requestNotify property.
	 * 
	 */
	public boolean isRequestNotify() {
		return requestNotify;
	}

	/**
	 * Sets the value of the requestNotify property.
	 * 
	 */
	public void setRequestNotify(final boolean value) {
		this.requestNotify = value;
	}

	/**
	 * Gets the value of the requestSubject property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRequestSubject() {
		return requestSubject;
	}

	/**
	 * Sets the value of the requestSubject property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRequestSubject(final String value) {
		this.requestSubject = value;
	}

	/**
	 * Gets the value of the requestMessageBody property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRequestMessageBody() {
		return requestMessageBody;
	}

	/**
	 * Sets the value of the requestMessageBody property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRequestMessageBody(final String value) {
		this.requestMessageBody = value;
	}

	/**
	 * Gets the value of the requestRecipientsArray property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the requestRecipientsArray property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getRequestRecipientsArray().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 * 
	 * 
	 */
	public List<String> getRequestRecipientsArray() {
		// Never returns null. The first call stores a new empty list, and later calls return that
		// same list, so callers add to it directly.
		if (requestRecipientsArray == null) {
			requestRecipientsArray = new ArrayList<String>();
		}
		return this.requestRecipientsArray;
	}

	/**
	 * Gets the value of the requestFilesArray property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the requestFilesArray property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getRequestFilesArray().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link FileInfoRequest }
	 * 
	 * 
	 */
	public List<FileInfoRequest> getRequestFilesArray() {
		// Uses the same lazy creation as the recipients list, and the returned list is the one
		// that gets marshalled.
		if (requestFilesArray == null) {
			requestFilesArray = new ArrayList<FileInfoRequest>();
		}
		return this.requestFilesArray;
	}

	/**
	 * Gets the value of the requestAgreementTemplate property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getRequestAgreementTemplate() {
		return requestAgreementTemplate;
	}

	/**
	 * Sets the value of the requestAgreementTemplate property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setRequestAgreementTemplate(final String value) {
		this.requestAgreementTemplate = value;
	}

	/**
	 * Gets the value of the requestRecipientAuthenticationRequired property.
	 * 
	 */
	public boolean getRequestRecipientAuthenticationRequired() {
		// Under field access the accessor names do not affect the XML, so the get prefix here
		// instead of is changes nothing in the document.
		return requestRecipientAuthenticationRequired;
	}

	/**
	 * Sets the value of the requestRecipientAuthenticationRequired property.
	 * 
	 */
	public void setRequestRecipientAuthenticationRequired(
			final boolean value) {
		this.requestRecipientAuthenticationRequired = value;
	}

	/**
	 * Gets the value of the requestAutoInviteRecipients property.
	 * 
	 */
	public boolean getRequestAutoInviteRecipients() {
		return requestAutoInviteRecipients;
	}

	/**
	 * Sets the value of the requestAutoInviteRecipients property.
	 * 
	 */
	public void setRequestAutoInviteRecipients(final boolean value) {
		this.requestAutoInviteRecipients = value;
	}

	/**
	 * Gets the value of the requestNotifyOnUploadSuccess property.
	 * 
	 */
	public boolean getRequestNotifyOnUploadSuccess() {
		return requestNotifyOnUploadSuccess;
	}

	/**
	 * Sets the value of the requestNotifyOnUploadSuccess property.
	 * 
	 */
	public void setRequestNotifyOnUploadSuccess(final boolean value) {
		this.requestNotifyOnUploadSuccess = value;
	}

	/**
	 * Gets the value of the requestNotifyOnUploadFailure property.
	 * 
	 */
	public boolean getRequestNotifyOnUploadFailure() {
		return requestNotifyOnUploadFailure;
	}

	/**
	 * Sets the value of the requestNotifyOnUploadFailure property.
	 * 
	 */
	public void setRequestNotifyOnUploadFailure(final boolean value) {
		this.requestNotifyOnUploadFailure = value;
	}

	/**
	 * Gets the value of the requestNotifyOnDownloadOfOneFileByAllReceivers
	 * property.
	 * 
	 */
	public boolean getRequestNotifyOnDownloadOfOneFileByAllReceivers() {
		return requestNotifyOnDownloadOfOneFileByAllReceivers;
	}

	/**
	 * Sets the value of the requestNotifyOnDownloadOfOneFileByAllReceivers
	 * property.
	 * 
	 */
	public void setRequestNotifyOnDownloadOfOneFileByAllReceivers(
			final boolean value) {
		this.requestNotifyOnDownloadOfOneFileByAllReceivers = value;
	}

	/**
	 * Gets the value of the requestNotifyOnDownloadOfOneFileByOneReceiver
	 * property.
	 * 
	 */
	public boolean getRequestNotifyOnDownloadOfOneFileByOneReceiver() {
		return requestNotifyOnDownloadOfOneFileByOneReceiver;
	}

	/**
	 * Sets the value of the requestNotifyOnDownloadOfOneFileByOneReceiver
	 * property.
	 * 
	 */
	public void setRequestNotifyOnDownloadOfOneFileByOneReceiver(
			final boolean value) {
		this.requestNotifyOnDownloadOfOneFileByOneReceiver = value;
	}

	/**
	 * Gets the value of the requestNotifyOnDownloadOfAllFilesByAllReceivers
	 * property.
	 * 
	 */
	public boolean getRequestNotifyOnDownloadOfAllFilesByAllReceivers() {
		return requestNotifyOnDownloadOfAllFilesByAllReceivers;
	}

	/**
	 * Sets the value of the requestNotifyOnDownloadOfAllFilesByAllReceivers
	 * property.
	 * 
	 */
	public void setRequestNotifyOnDownloadOfAllFilesByAllReceivers(
			final boolean value) {
		this.requestNotifyOnDownloadOfAllFilesByAllReceivers = value;
	}

	/**
	 * Gets the value of the requestNotifyOnDownloadOfAllFilesByOneReceiver
	 * property.
	 * 
	 */
	public boolean getRequestNotifyOnDownloadOfAllFilesByOneReceiver() {
		return requestNotifyOnDownloadOfAllFilesByOneReceiver;
	}

	/**
	 * Sets the value of the requestNotifyOnDownloadOfAllFilesByOneReceiver
	 * property.
	 * 
	 */
	public void setRequestNotifyOnDownloadOfAllFilesByOneReceiver(
			final boolean value) {
		this.requestNotifyOnDownloadOfAllFilesByOneReceiver = value;
	}

	/**
	 * Gets the value of the requestXferExpiration property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getRequestXferExpiration() {
		return requestXferExpiration;
	}

	/**
	 * Sets the value of the requestXferExpiration property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setRequestXferExpiration(final Integer value) {
		this.requestXferExpiration = value;
	}

	/**
	 * Gets the value of the requestXferExpirationMagnitude property.
	 * 
	 * @return possible object is {@link Integer }
	 * 
	 */
	public Integer getRequestXferExpirationMagnitude() {
		return requestXferExpirationMagnitude;
	}

	/**
	 * Sets the value of the requestXferExpirationMagnitude property.
	 * 
	 * @param value
	 *            allowed object is {@link Integer }
	 * 
	 */
	public void setRequestXferExpirationMagnitude(final Integer value) {
		this.requestXferExpirationMagnitude = value;
	}

}
