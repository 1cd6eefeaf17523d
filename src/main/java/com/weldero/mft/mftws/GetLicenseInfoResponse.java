package com.weldero.mft.mftws;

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
 *         &lt;element name="responseMaxNoOfEnterpriseUsers" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="responseMaxNoOfEnterpriseReceivers" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "responseMaxNoOfEnterpriseUsers",
		"responseMaxNoOfEnterpriseReceivers" })
@XmlRootElement(name = "GetLicenseInfoResponse")
public class GetLicenseInfoResponse {

	// These are primitive ints, so an absent element reads as 0, and a field never set is written
	// as 0.
	@XmlElement(required = true)
	protected int responseMaxNoOfEnterpriseUsers;
	@XmlElement(required = true)
	protected int responseMaxNoOfEnterpriseReceivers;

	/**
	 * Gets the value of the responseMaxNoOfEnterpriseUsers property.
	 * 
	 */
	public int getResponseMaxNoOfEnterpriseUsers() {
		return responseMaxNoOfEnterpriseUsers;
	}

	/**
	 * Sets the value of the responseMaxNoOfEnterpriseReceivers property.
	 * 
	 */
	public void setResponseMaxNoOfEnterpriseReceivers(
			final int value) {
		// Under field access JAXB fills both fields while reading, regardless of which accessors
		// exist.
		this.responseMaxNoOfEnterpriseReceivers = value;
	}

}
