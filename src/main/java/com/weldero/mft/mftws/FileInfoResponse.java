package com.weldero.mft.mftws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for fileInfoResponse complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <p>
 * 
 * <pre>
 * &lt;complexType name="fileInfoResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="fileID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="creationDate" type="{http://www.w3.org/2001/XMLSchema}dateTime"/>
 *         &lt;element name="originalName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="currentName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="URL" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileInfoResponse", propOrder = { "fileID", "creationDate",
		"originalName", "currentName", "url" })
public class FileInfoResponse {

	@XmlElement(required = true)
	protected String fileID;
	// Without @XmlElement this element is optional, and a null date is omitted. XmlSchemaType
	// makes the value written in xs:dateTime lexical form.
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar creationDate;
	@XmlElement(required = true)
	protected String originalName;
	@XmlElement(required = true)
	protected String currentName;
	// The XML name is URL, while propOrder must list the Java field name url. Changing either side
	// alone breaks the mapping.
	@XmlElement(name = "URL", required = true)
	protected String url;

	/**
	 * Gets the value of the fileID property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getFileID() {
		return fileID;
	}

	/**
	 * Sets the value of the fileID property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setFileID(final String value) {
		this.fileID = value;
	}

	/**
	 * Gets the value of the creationDate property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getCreationDate() {
		// Returns the stored calendar itself. XMLGregorianCalendar is mutable, so changing the
		// result changes this object.
		return creationDate;
	}

	/**
	 * Sets the value of the creationDate property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setCreationDate(final XMLGregorianCalendar value) {
		this.creationDate = value;
	}

	/**
	 * Gets the value of the originalName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getOriginalName() {
		return originalName;
	}

	/**
	 * Sets the value of the originalName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setOriginalName(final String value) {
		this.originalName = value;
	}

	/**
	 * Gets the value of the currentName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCurrentName() {
		return currentName;
	}

	/**
	 * Sets the value of the currentName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCurrentName(final String value) {
		this.currentName = value;
	}

	/**
	 * Gets the value of the url property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getURL() {
		// The getURL and setURL names do not matter to JAXB here; only the field and its
		// annotation define the element.
		return url;
	}

	/**
	 * Sets the value of the url property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setURL(final String value) {
		this.url = value;
	}

}
