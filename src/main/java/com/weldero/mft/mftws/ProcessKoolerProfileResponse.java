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
 *         &lt;element name="responseMaxTransferRate" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseMaxTransferRateOverridable" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseStartingTransferRate" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseTransferRateAutoTune" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responsePacketSize" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseUseUDP" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseEnableHTTPFailOver" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseEncryption" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseMAC" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseTracing" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseTracingOverridable" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseAttachmentMaxSize" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseAttachmentOffloadingType" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseAttachmentAutoMinSize" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseRetries" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseRetryInterval" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseEmailTemplate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="responseAgreementTemplate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="responseAgreementTemplateOverridable" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseReminders" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseFirstReminder" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseReminderInterval" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseReceiverNotificationsOverridable" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseNotifyOnUploadSuccess" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseNotifyOnUploadFailure" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseNotifyOnDownloadOfOneFileByAllReceivers" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseNotifyOnDownloadOfOneFileByOneReceiver" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseNotifyOnDownloadOfAllFilesByAllReceivers" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseNotifyOnDownloadOfAllFilesByOneReceiver" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseSenderNotificationsOverridable" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseXferExpiration" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseXferExpirationMagnitude" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseLifeCycleOverridable" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseSecureServerHostname" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="responseSecureServerPort" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseServiceClass" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseAttachmentsOverrideable" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseThresholdLatencyForTCP" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseRecipientAuthenticationRequired" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseRecipientAuthenticationOverridable" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseSendFolderSupport" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
 *         &lt;element name="responseAutoInviteRecipients" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="responseFileIntegrityRetries" type="{http://www.w3.org/2001/XMLSchema}int" minOccurs="0"/>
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
    "responseMaxTransferRate",
    "responseMaxTransferRateOverridable",
    "responseStartingTransferRate",
    "responseTransferRateAutoTune",
    "responsePacketSize",
    "responseUseUDP",
    "responseEnableHTTPFailOver",
    "responseEncryption",
    "responseMAC",
    "responseTracing",
    "responseTracingOverridable",
    "responseAttachmentMaxSize",
    "responseAttachmentOffloadingType",
    "responseAttachmentAutoMinSize",
    "responseRetries",
    "responseRetryInterval",
    "responseEmailTemplate",
    "responseAgreementTemplate",
    "responseAgreementTemplateOverridable",
    "responseReminders",
    "responseFirstReminder",
    "responseReminderInterval",
    "responseReceiverNotificationsOverridable",
    "responseNotifyOnUploadSuccess",
    "responseNotifyOnUploadFailure",
    "responseNotifyOnDownloadOfOneFileByAllReceivers",
    "responseNotifyOnDownloadOfOneFileByOneReceiver",
    "responseNotifyOnDownloadOfAllFilesByAllReceivers",
    "responseNotifyOnDownloadOfAllFilesByOneReceiver",
    "responseSenderNotificationsOverridable",
    "responseXferExpiration",
    "responseXferExpirationMagnitude",
    "responseLifeCycleOverridable",
    "responseSecureServerHostname",
    "responseSecureServerPort",
    "responseServiceClass",
    "responseAttachmentsOverrideable",
    "responseThresholdLatencyForTCP",
    "responseRecipientAuthenticationRequired",
    "responseRecipientAuthenticationOverridable",
    "responseSendFolderSupport",
    "responseAutoInviteRecipients",
    "responseFileIntegrityRetries"
})
@XmlRootElement(name = "ProcessKoolerProfileResponse")
public class ProcessKoolerProfileResponse {

    // All fields are bound directly because of FIELD access, so the getters and setters play no
    // part in reading or writing XML. No name attribute is given, so each element is named after
    // its field. Renaming a field renames its element on the wire. The new name must also replace
    // the old one in propOrder, or JAXBContext creation fails with IllegalAnnotationsException.
    // The type is anonymous, so it appears only as the root element ProcessKoolerProfileResponse.
    @XmlElement(required = false)
    protected int responseMaxTransferRate;
    // required=false matches minOccurs="0" in the schema, but a primitive boolean or int can never
    // be null. JAXB therefore always writes the element when marshalling. When unmarshalling, a
    // missing element leaves the Java default of false or 0, so a reader cannot tell an absent
    // value from an explicit false or 0.
    @XmlElement(required = false)
    protected boolean responseMaxTransferRateOverridable;
    // This class does not relate this value to responseMaxTransferRate. Either setter accepts any
    // int, so a starting rate above the maximum is stored and sent unchanged.
    @XmlElement(required = false)
    protected int responseStartingTransferRate;
    @XmlElement(required = false)
    protected boolean responseTransferRateAutoTune;
    @XmlElement(required = false)
    protected int responsePacketSize;
    @XmlElement(required = false)
    protected boolean responseUseUDP;
    @XmlElement(required = false)
    protected boolean responseEnableHTTPFailOver;
    @XmlElement(required = false)
    protected boolean responseEncryption;
    @XmlElement(required = false)
    protected boolean responseMAC;
    @XmlElement(required = false)
    protected int responseTracing;
    @XmlElement(required = false)
    protected boolean responseTracingOverridable;
    @XmlElement(required = false)
    protected int responseAttachmentMaxSize;
    @XmlElement(required = false)
    protected int responseAttachmentOffloadingType;
    @XmlElement(required = false)
    protected int responseAttachmentAutoMinSize;
    @XmlElement(required = false)
    protected int responseRetries;
    @XmlElement(required = false)
    protected int responseRetryInterval;
    // Unlike the int and boolean fields, a String field can be null. A null value is left out when
    // marshalling, and a missing element unmarshals to null. Null checks are needed on the three
    // String fields but not on the primitives.
    @XmlElement(required = false)
    protected String responseEmailTemplate;
    @XmlElement(required = false)
    protected String responseAgreementTemplate;
    @XmlElement(required = false)
    protected boolean responseAgreementTemplateOverridable;
    @XmlElement(required = false)
    protected int responseReminders;
    @XmlElement(required = false)
    protected int responseFirstReminder;
    @XmlElement(required = false)
    protected int responseReminderInterval;
    @XmlElement(required = false)
    protected boolean responseReceiverNotificationsOverridable;
    @XmlElement(required = false)
    protected boolean responseNotifyOnUploadSuccess;
    @XmlElement(required = false)
    protected boolean responseNotifyOnUploadFailure;
    @XmlElement(required = false)
    protected boolean responseNotifyOnDownloadOfOneFileByAllReceivers;
    @XmlElement(required = false)
    protected boolean responseNotifyOnDownloadOfOneFileByOneReceiver;
    @XmlElement(required = false)
    protected boolean responseNotifyOnDownloadOfAllFilesByAllReceivers;
    @XmlElement(required = false)
    protected boolean responseNotifyOnDownloadOfAllFilesByOneReceiver;
    @XmlElement(required = false)
    protected boolean responseSenderNotificationsOverridable;
    // The expiration and its magnitude travel as two separate elements. Each reads as 0 when
    // missing, and nothing here checks that they are sent together.
    @XmlElement(required = false)
    protected int responseXferExpiration;
    @XmlElement(required = false)
    protected int responseXferExpirationMagnitude;
    @XmlElement(required = false)
    protected boolean responseLifeCycleOverridable;
    // Hostname and port are separate fields with different defaults. A response without them reads
    // as a null hostname with port 0, so callers should test the hostname before using the pair.
    @XmlElement(required = false)
    protected String responseSecureServerHostname;
    @XmlElement(required = false)
    protected int responseSecureServerPort;
    @XmlElement(required = false)
    protected int responseServiceClass;
    // This element name is spelled "Overrideable", unlike the other "Overridable" fields. Because
    // the field name is the element name, changing the spelling changes what is written and what
    // is matched on reading.
    @XmlElement(required = false)
    protected boolean responseAttachmentsOverrideable;
    @XmlElement(required = false)
    protected int responseThresholdLatencyForTCP;
    @XmlElement(required = false)
    protected boolean responseRecipientAuthenticationRequired;
    @XmlElement(required = false)
    protected boolean responseRecipientAuthenticationOverridable;
    @XmlElement(required = false)
    protected int responseSendFolderSupport;
    @XmlElement(required = false)
    protected boolean responseAutoInviteRecipients;
    // XML sequence order follows propOrder, not the order in which fields are declared. A new
    // field must be added to propOrder at the position its element takes in the sequence.
    @XmlElement(required = false)
    protected int responseFileIntegrityRetries;

    /**
     * Gets the value of the responseMaxTransferRate property.
     * 
     */
    public int getResponseMaxTransferRate() {
        // Returns 0 both when the element carried 0 and when it was absent. Callers that need to
        // tell these apart cannot do so from this class.
        return responseMaxTransferRate;
    }

    /**
     * Sets the value of the responseMaxTransferRate property.
     * 
     */
    public void setResponseMaxTransferRate(int value) {
        // No range check is done. Negative or zero values are stored and marshalled exactly as
        // given, and the same holds for every int setter in this class.
        this.responseMaxTransferRate = value;
    }

    /**
     * Gets the value of the responseMaxTransferRateOverridable property.
     * 
     */
    public boolean getResponseMaxTransferRateOverridable() {
        // Boolean accessors here use the get prefix rather than is. With FIELD access, the
        // accessor names have no effect on the XML mapping.
        return responseMaxTransferRateOverridable;
    }

    /**
     * Sets the value of the responseMaxTransferRateOverridable property.
     * 
     */
    public void setResponseMaxTransferRateOverridable(boolean value) {
        this.responseMaxTransferRateOverridable = value;
    }

    /**
     * Gets the value of the responseStartingTransferRate property.
     * 
     */
    public int getResponseStartingTransferRate() {
        return responseStartingTransferRate;
    }

    /**
     * Sets the value of the responseStartingTransferRate property.
     * 
     */
    public void setResponseStartingTransferRate(int value) {
        this.responseStartingTransferRate = value;
    }

    /**
     * Gets the value of the responseTransferRateAutoTune property.
     * 
     */
    public boolean getResponseTransferRateAutoTune() {
        return responseTransferRateAutoTune;
    }

    /**
     * Sets the value of the responseTransferRateAutoTune property.
     * 
     */
    public void setResponseTransferRateAutoTune(boolean value) {
        this.responseTransferRateAutoTune = value;
    }

    /**
     * Gets the value of the responsePacketSize property.
     * 
     */
    public int getResponsePacketSize() {
        return responsePacketSize;
    }

    /**
     * Sets the value of the responsePacketSize property.
     * 
     */
    public void setResponsePacketSize(int value) {
        this.responsePacketSize = value;
    }

    /**
     * Gets the value of the responseUseUDP property.
     * 
     */
    public boolean getResponseUseUDP() {
        return responseUseUDP;
    }

    /**
     * Sets the value of the responseUseUDP property.
     * 
     */
    public void setResponseUseUDP(boolean value) {
        this.responseUseUDP = value;
    }

    /**
     * Gets the value of the responseEnableHTTPFailOver property.
     * 
     */
    public boolean getResponseEnableHTTPFailOver() {
        return responseEnableHTTPFailOver;
    }

    /**
     * Sets the value of the responseEnableHTTPFailOver property.
     * 
     */
    public void setResponseEnableHTTPFailOver(boolean value) {
        this.responseEnableHTTPFailOver = value;
    }

    /**
     * Gets the value of the responseEncryption property.
     * 
     */
    public boolean getResponseEncryption() {
        return responseEncryption;
    }

    /**
     * Sets the value of the responseEncryption property.
     * 
     */
    public void setResponseEncryption(boolean value) {
        this.responseEncryption = value;
    }

    /**
     * Gets the value of the responseMAC property.
     * 
     */
    public boolean getResponseMAC() {
        return responseMAC;
    }

    /**
     * Sets the value of the responseMAC property.
     * 
     */
    public void setResponseMAC(boolean value) {
        this.responseMAC = value;
    }

    /**
     * Gets the value of the responseTracing property.
     * 
     */
    public int getResponseTracing() {
        return responseTracing;
    }

    /**
     * Sets the value of the responseTracing property.
     * 
     */
    public void setResponseTracing(int value) {
        this.responseTracing = value;
    }

    /**
     * Gets the value of the responseTracingOverridable property.
     * 
     */
    public boolean getResponseTracingOverridable() {
        return responseTracingOverridable;
    }

    /**
     * Sets the value of the responseTracingOverridable property.
     * 
     */
    public void setResponseTracingOverridable(boolean value) {
        this.responseTracingOverridable = value;
    }

    /**
     * Gets the value of the responseAttachmentMaxSize property.
     * 
     */
    public int getResponseAttachmentMaxSize() {
        return responseAttachmentMaxSize;
    }

    /**
     * Sets the value of the responseAttachmentMaxSize property.
     * 
     */
    public void setResponseAttachmentMaxSize(int value) {
        this.responseAttachmentMaxSize = value;
    }

    /**
     * Gets the value of the responseAttachmentOffloadingType property.
     * 
     */
    public int getResponseAttachmentOffloadingType() {
        return responseAttachmentOffloadingType;
    }

    /**
     * Sets the value of the responseAttachmentOffloadingType property.
     * 
     */
    public void setResponseAttachmentOffloadingType(int value) {
        this.responseAttachmentOffloadingType = value;
    }

    /**
     * Gets the value of the responseAttachmentAutoMinSize property.
     * 
     */
    public int getResponseAttachmentAutoMinSize() {
        return responseAttachmentAutoMinSize;
    }

    /**
     * Sets the value of the responseAttachmentAutoMinSize property.
     * 
     */
    public void setResponseAttachmentAutoMinSize(int value) {
        this.responseAttachmentAutoMinSize = value;
    }

    /**
     * Gets the value of the responseRetries property.
     * 
     */
    public int getResponseRetries() {
        return responseRetries;
    }

    /**
     * Sets the value of the responseRetries property.
     * 
     */
    public void setResponseRetries(int value) {
        this.responseRetries = value;
    }

    /**
     * Gets the value of the responseRetryInterval property.
     * 
     */
    public int getResponseRetryInterval() {
        return responseRetryInterval;
    }

    /**
     * Sets the value of the responseRetryInterval property.
     * 
     */
    public void setResponseRetryInterval(int value) {
        this.responseRetryInterval = value;
    }

    /**
     * Gets the value of the responseEmailTemplate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResponseEmailTemplate() {
        return responseEmailTemplate;
    }

    /**
     * Sets the value of the responseEmailTemplate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResponseEmailTemplate(String value) {
        this.responseEmailTemplate = value;
    }

    /**
     * Gets the value of the responseAgreementTemplate property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResponseAgreementTemplate() {
        return responseAgreementTemplate;
    }

    /**
     * Sets the value of the responseAgreementTemplate property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResponseAgreementTemplate(String value) {
        this.responseAgreementTemplate = value;
    }

    /**
     * Gets the value of the responseAgreementTemplateOverridable property.
     * 
     */
    public boolean getResponseAgreementTemplateOverridable() {
        return responseAgreementTemplateOverridable;
    }

    /**
     * Sets the value of the responseAgreementTemplateOverridable property.
     * 
     */
    public void setResponseAgreementTemplateOverridable(boolean value) {
        this.responseAgreementTemplateOverridable = value;
    }

    /**
     * Gets the value of the responseReminders property.
     * 
     */
    public int getResponseReminders() {
        return responseReminders;
    }

    /**
     * Sets the value of the responseReminders property.
     * 
     */
    public void setResponseReminders(int value) {
        this.responseReminders = value;
    }

    /**
     * Gets the value of the responseFirstReminder property.
     * 
     */
    public int getResponseFirstReminder() {
        return responseFirstReminder;
    }

    /**
     * Sets the value of the responseFirstReminder property.
     * 
     */
    public void setResponseFirstReminder(int value) {
        this.responseFirstReminder = value;
    }

    /**
     * Gets the value of the responseReminderInterval property.
     * 
     */
    public int getResponseReminderInterval() {
        return responseReminderInterval;
    }

    /**
     * Sets the value of the responseReminderInterval property.
     * 
     */
    public void setResponseReminderInterval(int value) {
        this.responseReminderInterval = value;
    }

    /**
     * Gets the value of the responseReceiverNotificationsOverridable property.
     * 
     */
    public boolean getResponseReceiverNotificationsOverridable() {
        return responseReceiverNotificationsOverridable;
    }

    /**
     * Sets the value of the responseReceiverNotificationsOverridable property.
     * 
     */
    public void setResponseReceiverNotificationsOverridable(boolean value) {
        this.responseReceiverNotificationsOverridable = value;
    }

    /**
     * Gets the value of the responseNotifyOnUploadSuccess property.
     * 
     */
    public boolean getResponseNotifyOnUploadSuccess() {
        return responseNotifyOnUploadSuccess;
    }

    /**
     * Sets the value of the responseNotifyOnUploadSuccess property.
     * 
     */
    public void setResponseNotifyOnUploadSuccess(boolean value) {
        this.responseNotifyOnUploadSuccess = value;
    }

    /**
     * Gets the value of the responseNotifyOnUploadFailure property.
     * 
     */
    public boolean getResponseNotifyOnUploadFailure() {
        return responseNotifyOnUploadFailure;
    }

    /**
     * Sets the value of the responseNotifyOnUploadFailure property.
     * 
     */
    public void setResponseNotifyOnUploadFailure(boolean value) {
        this.responseNotifyOnUploadFailure = value;
    }

    /**
     * Gets the value of the responseNotifyOnDownloadOfOneFileByAllReceivers property.
     * 
     */
    public boolean getResponseNotifyOnDownloadOfOneFileByAllReceivers() {
        return responseNotifyOnDownloadOfOneFileByAllReceivers;
    }

    /**
     * Sets the value of the responseNotifyOnDownloadOfOneFileByAllReceivers property.
     * 
     */
    public void setResponseNotifyOnDownloadOfOneFileByAllReceivers(boolean value) {
        this.responseNotifyOnDownloadOfOneFileByAllReceivers = value;
    }

    /**
     * Gets the value of the responseNotifyOnDownloadOfOneFileByOneReceiver property.
     * 
     */
    public boolean getResponseNotifyOnDownloadOfOneFileByOneReceiver() {
        return responseNotifyOnDownloadOfOneFileByOneReceiver;
    }

    /**
     * Sets the value of the responseNotifyOnDownloadOfOneFileByOneReceiver property.
     * 
     */
    public void setResponseNotifyOnDownloadOfOneFileByOneReceiver(boolean value) {
        this.responseNotifyOnDownloadOfOneFileByOneReceiver = value;
    }

    /**
     * Gets the value of the responseNotifyOnDownloadOfAllFilesByAllReceivers property.
     * 
     */
    public boolean getResponseNotifyOnDownloadOfAllFilesByAllReceivers() {
        return responseNotifyOnDownloadOfAllFilesByAllReceivers;
    }

    /**
     * Sets the value of the responseNotifyOnDownloadOfAllFilesByAllReceivers property.
     * 
     */
    public void setResponseNotifyOnDownloadOfAllFilesByAllReceivers(boolean value) {
        this.responseNotifyOnDownloadOfAllFilesByAllReceivers = value;
    }

    /**
     * Gets the value of the responseNotifyOnDownloadOfAllFilesByOneReceiver property.
     * 
     */
    public boolean getResponseNotifyOnDownloadOfAllFilesByOneReceiver() {
        return responseNotifyOnDownloadOfAllFilesByOneReceiver;
    }

    /**
     * Sets the value of the responseNotifyOnDownloadOfAllFilesByOneReceiver property.
     * 
     */
    public void setResponseNotifyOnDownloadOfAllFilesByOneReceiver(boolean value) {
        this.responseNotifyOnDownloadOfAllFilesByOneReceiver = value;
    }

    /**
     * Gets the value of the responseSenderNotificationsOverridable property.
     * 
     */
    public boolean getResponseSenderNotificationsOverridable() {
        return responseSenderNotificationsOverridable;
    }

    /**
     * Sets the value of the responseSenderNotificationsOverridable property.
     * 
     */
    public void setResponseSenderNotificationsOverridable(boolean value) {
        this.responseSenderNotificationsOverridable = value;
    }

    /**
     * Gets the value of the responseXferExpiration property.
     * 
     */
    public int getResponseXferExpiration() {
        return responseXferExpiration;
    }

    /**
     * Sets the value of the responseXferExpiration property.
     * 
     */
    public void setResponseXferExpiration(int value) {
        this.responseXferExpiration = value;
    }

    /**
     * Gets the value of the responseXferExpirationMagnitude property.
     * 
     */
    public int getResponseXferExpirationMagnitude() {
        return responseXferExpirationMagnitude;
    }

    /**
     * Sets the value of the responseXferExpirationMagnitude property.
     * 
     */
    public void setResponseXferExpirationMagnitude(int value) {
        this.responseXferExpirationMagnitude = value;
    }

    /**
     * Gets the value of the responseLifeCycleOverridable property.
     * 
     */
    public boolean getResponseLifeCycleOverridable() {
        return responseLifeCycleOverridable;
    }

    /**
     * Sets the value of the responseLifeCycleOverridable property.
     * 
     */
    public void setResponseLifeCycleOverridable(boolean value) {
        this.responseLifeCycleOverridable = value;
    }

    /**
     * Gets the value of the responseSecureServerHostname property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResponseSecureServerHostname() {
        return responseSecureServerHostname;
    }

    /**
     * Sets the value of the responseSecureServerHostname property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResponseSecureServerHostname(String value) {
        this.responseSecureServerHostname = value;
    }

    /**
     * Sets the value of the responseSecureServerPort property.
     * 
     */
    public void setResponseSecureServerPort(int value) {
        this.responseSecureServerPort = value;
    }

    /**
     * Gets the value of the responseSecureServerPort property.
     * 
     */
    public int getResponseSecureServerPort() {
        return responseSecureServerPort;
    }

    /**
     * Sets the value of the responseServiceClass property.
     * 
     */
    public void setResponseServiceClass(int value) {
        this.responseServiceClass = value;
    }

    /**
     * Gets the value of the responseServiceClass property.
     * 
     */
    public int getResponseServiceClass() {
        return responseServiceClass;
    }

    /**
     * Gets the value of the responseAttachmentsOverrideable property.
     * 
     */
    public boolean getResponseAttachmentsOverrideable() {
        return responseAttachmentsOverrideable;
    }

    /**
     * Sets the value of the responseAttachmentsOverrideable property.
     * 
     */
    public void setResponseAttachmentsOverrideable(boolean value) {
        this.responseAttachmentsOverrideable = value;
    }

    /**
     * Gets the value of the responseThresholdLatencyForTCP property.
     * 
     */
    public int getResponseThresholdLatencyForTCP() {
        return responseThresholdLatencyForTCP;
    }

    /**
     * Sets the value of the responseThresholdLatencyForTCP property.
     * 
     */
    public void setResponseThresholdLatencyForTCP(int value) {
        this.responseThresholdLatencyForTCP = value;
    }

    /**
     * Gets the value of the responseRecipientAuthenticationRequired property.
     * 
     */
    public boolean getResponseRecipientAuthenticationRequired() {
        return responseRecipientAuthenticationRequired;
    }

    /**
     * Sets the value of the responseRecipientAuthenticationRequired property.
     * 
     */
    public void setResponseRecipientAuthenticationRequired(boolean value) {
        this.responseRecipientAuthenticationRequired = value;
    }

    /**
     * Gets the value of the responseRecipientAuthenticationOverridable property.
     * 
     */
    public boolean getResponseRecipientAuthenticationOverridable() {
        return responseRecipientAuthenticationOverridable;
    }

    /**
     * Sets the value of the responseRecipientAuthenticationOverridable property.
     * 
     */
    public void setResponseRecipientAuthenticationOverridable(boolean value) {
        this.responseRecipientAuthenticationOverridable = value;
    }

    /**
     * Gets the value of the responseSendFolderSupport property.
     * 
     */
    public int getResponseSendFolderSupport() {
        return responseSendFolderSupport;
    }

    /**
     * Sets the value of the responseSendFolderSupport property.
     * 
     */
    public void setResponseSendFolderSupport(int value) {
        this.responseSendFolderSupport = value;
    }

    /**
     * Gets the value of the responseAutoInviteRecipients property.
     * 
     */
    public boolean getResponseAutoInviteRecipients() {
        return responseAutoInviteRecipients;
    }

    /**
     * Sets the value of the responseAutoInviteRecipients property.
     * 
     */
    public void setResponseAutoInviteRecipients(boolean value) {
        this.responseAutoInviteRecipients = value;
    }

    /**
     * Gets the value of the responseFileIntegrityRetries property.
     * 
     */
    public int getResponseFileIntegrityRetries() {
        return responseFileIntegrityRetries;
    }

    /**
     * Sets the value of the responseFileIntegrityRetries property.
     * 
     */
    public void setResponseFileIntegrityRetries(int value) {
        this.responseFileIntegrityRetries = value;
    }

}
