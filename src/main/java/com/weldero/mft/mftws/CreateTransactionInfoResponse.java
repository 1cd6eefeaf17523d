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
 *         &lt;element name="responseTransactionID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="responseCreator" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="responseRecipientsArray" maxOccurs="unbounded"
 *                   type="{http://www.w3.org/2001/XMLSchema}string" />
 *         &lt;element name="responseFilesArray" maxOccurs="unbounded"
 *                   type="{}fileInfoResponse" />
 *         &lt;element name="responseExpireDate" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "responseTransactionID", "responseCreator",
		"responseRecipientsArray", "responseFilesArray", "responseExpireDate" })
@XmlRootElement(name = "CreateTransactionInfoResponse")
public class CreateTransactionInfoResponse {

	// Element names come from these field names under field access, and their order is fixed by
	// propOrder on the class.
	@XmlElement(required = true)
	protected String responseTransactionID;
	@XmlElement(required = true)
	protected String responseCreator;
	// Written as one responseRecipientsArray element per entry, with no wrapper element; an empty
	// or null list writes none.
	@XmlElement(required = true)
	protected List<String> responseRecipientsArray;
	@XmlElement(required = true)
	protected List<FileInfoResponse> responseFilesArray;
	@XmlElement(required = true)
	protected String responseExpireDate;

	/**
	 * Gets the value of the responseTransactionID property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getResponseTransactionID() {
		return responseTransactionID;
	}

	/**
	 * Sets the value of the responseTransactionID property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setResponseTransactionID(final String value) {
		this.responseTransactionID = value;
	}

	/**
	 * Gets the value of the responseCreator property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getResponseCreator() {
		return responseCreator;
	}

	/**
	 * Sets the value of the responseCreator property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setResponseCreator(final String value) {
		this.responseCreator = value;
	}

	/**
	 * Gets the value of the responseRecipientsArray property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the responseRecipientsArray property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getResponseRecipientsArray().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link String }
	 * 
	 * 
	 */
	public List<String> getResponseRecipientsArray() {
		// Creates and keeps an empty list on the first call, so the result is never null and edits
		// reach the marshalled object.
		if (responseRecipientsArray == null) {
			responseRecipientsArray = new ArrayList<String>();
		}
		return this.responseRecipientsArray;
	}

	/**
	 * Gets the value of the responseFilesArray property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the responseFilesArray property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getResponseFilesArray().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link FileInfoResponse }
	 * 
	 * 
	 */
	public List<FileInfoResponse> getResponseFilesArray() {
		// Uses the same lazy creation as the recipients list, so each FileInfoResponse added here
		// becomes one responseFilesArray element.
		if (responseFilesArray == null) {
			responseFilesArray = new ArrayList<FileInfoResponse>();
		}
		return this.responseFilesArray;
	}

	/**
	 * Gets the value of the responseExpireDate property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getExpireDate() {
		// The accessor names drop the response prefix, but the element stays responseExpireDate
		// because field access uses the field name. The value is kept as a plain string and is not
		// parsed as a date.
		return responseExpireDate;
	}

	/**
	 * Sets the value of the responseExpireDate property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setExpireDate(final String value) {
		this.responseExpireDate = value;
	}

}
