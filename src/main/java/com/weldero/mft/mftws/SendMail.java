package com.weldero.mft.mftws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="requestFrom" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="requestTo" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *         &lt;element name="requestSubject" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="requestBody" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="requestTransactionID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="requestLogoFullPath" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="requestServer" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="requestUser" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="requestPassword" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="requestPort" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="requestEncryptionType" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="requestAuthenticate" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="requestTemplateFileExists" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "requestFrom",
        "requestTo",
        "requestSubject",
        "requestBody",
        "requestTransactionID",
        "requestLogoFullPath",
        "requestServer",
        "requestUser",
        "requestPassword",
        "requestPort",
        "requestEncryptionType",
        "requestAuthenticate",
        "requestTemplateFileExists"
})
@XmlRootElement(name = "SendMail")
public class SendMail {

    // Element names are given explicitly and match the field names, while propOrder lists the
    // field names. The shorter accessor names such as getFrom are ignored by the binding. At
    // runtime, required=true only shapes a generated schema and is not enforced. A null String is
    // simply left out when marshalling, and a missing element unmarshals to null.
    @XmlElement(name = "requestFrom", required = true)
    protected String requestFrom;
    // The array maps to one requestTo element per entry, with no wrapping element. A null or empty
    // array writes no requestTo element at all.
    @XmlElement(name = "requestTo", required = true)
    protected String[] requestTo;
    @XmlElement(name = "requestSubject", required = true)
    protected String requestSubject;
    @XmlElement(name = "requestBody", required = true)
    protected String requestBody;
    @XmlElement(name = "requestTransactionID", required = true)
    protected String requestTransactionID;
    @XmlElement(name = "requestLogoFullPath", required = true)
    protected String requestLogoFullPath;
    @XmlElement(name = "requestServer", required = true)
    protected String requestServer;
    @XmlElement(name = "requestUser", required = true)
    protected String requestUser;
    @XmlElement(name = "requestPassword", required = true)
    protected String requestPassword;
    // Integer is used rather than int, so the port can be null. Despite required=true, a null port
    // is left out when marshalling. Unboxing getPort() into an int throws NullPointerException
    // when the element was missing.
    @XmlElement(name = "requestPort", required = true)
    protected Integer requestPort;
    // Same rule as requestPort: a missing element reads as null, not 0, and is not written when
    // null.
    @XmlElement(name = "requestEncryptionType", required = true)
    protected Integer requestEncryptionType;
    // A primitive boolean is always written. If the element is absent when unmarshalling, it reads
    // as false, meaning no authentication.
    @XmlElement(name = "requestAuthenticate", required = true)
    protected boolean requestAuthenticate;
    @XmlElement(name = "requestTemplateFileExists", required = true)
    protected boolean requestTemplateFileExists;

    /**
     * Gets the value of the requestFrom property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getFrom() {
        return requestFrom;
    }

    /**
     * Sets the value of the requestFrom property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setFrom(String value) {
        this.requestFrom = value;
    }

    /**
     * Gets the value of the requestTo property.
     *
     * @return
     *     possible object is
     *     array of {@link String }
     *
     */
    public String[] getTo() {
        // Returns the stored array itself, not a copy. A caller changing its entries changes this
        // request's recipients.
        return requestTo;
    }

    /**
     * Sets the value of the requestTo property.
     *
     * @param value
     *     allowed object is
     *     array of {@link String }
     *
     */
    public void setTo(String[] value) {
        // Keeps a reference to the caller's array. Later changes the caller makes to that array
        // show up when this request is marshalled.
        this.requestTo = value;
    }

    /**
     * Gets the value of the requestSubject property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getSubject() {
        return requestSubject;
    }

    /**
     * Sets the value of the requestSubject property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setSubject(String value) {
        this.requestSubject = value;
    }

    /**
     * Gets the value of the requestBody property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getBody() {
        return requestBody;
    }

    /**
     * Sets the value of the requestBody property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setBody(String value) {
        this.requestBody = value;
    }

    /**
     * Gets the value of the requestTransactionID property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getTransactionID() {
        return requestTransactionID;
    }

    /**
     * Sets the value of the requestTransactionID property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setTransactionID(String value) {
        this.requestTransactionID = value;
    }

    /**
     * Gets the value of the requestLogoFullPath property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getLogoFullPath() {
        return requestLogoFullPath;
    }

    /**
     * Sets the value of the requestLogoFullPath property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setLogoFullPath(String value) {
        this.requestLogoFullPath = value;
    }

    /**
     * Gets the value of the requestServer property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getServer() {
        return requestServer;
    }

    /**
     * Sets the value of the requestServer property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setServer(String value) {
        this.requestServer = value;
    }

    /**
     * @return possible object is
     *     {@link String }
     */
    public String getUser() {
        return requestUser;
    }

    // Stores the value as given; null leaves requestUser out of the marshalled XML.
    public void setUser(String user) {this.requestUser = user;}
    /**
     * Gets the value of the requestPassword property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getPassword() {
        return requestPassword;
    }

    /**
     * @param requestPassword The requestPassword to set.
     */
    public void setPassword(String requestPassword) {
        this.requestPassword = requestPassword;
    }

    /**
     * @return The requestPort.
     */
    public Integer getPort() {
        // May return null when the element was not present.
        return requestPort;
    }

    /**
     * @param requestPort The requestPort to set.
     */
    public void setPort(Integer requestPort) {
        this.requestPort = requestPort;
    }

    /**
     * @return Returns the requestEncryptionType.
     */
    public Integer getEncryptionType() {
        return requestEncryptionType;
    }

    /**
     * @param requestEncryptionType The requestEncryptionType to set.
     */
    public void setEncryptionType(Integer requestEncryptionType) {
        this.requestEncryptionType = requestEncryptionType;
    }

    /**
     * @return Returns the requestAuthenticate.
     */
    public boolean getAuthenticate() {
        return requestAuthenticate;
    }

    /**
     * @param requestAuthenticate The requestAuthenticate to set.
     */
    public void setAuthenticate(boolean requestAuthenticate) {
        this.requestAuthenticate = requestAuthenticate;
    }

    /**
     * @return Returns the requestTemplateFileExists.
     */
    public boolean getTemplateFileExists() {
        return requestTemplateFileExists;
    }

    /**
     * @param requestTemplateFileExists The requestTemplateFileExists to set.
     */
    public void setTemplateFileExists(boolean requestTemplateFileExists) {
        this.requestTemplateFileExists = requestTemplateFileExists;
    }

}
