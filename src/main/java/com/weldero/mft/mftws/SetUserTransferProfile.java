package com.weldero.mft.mftws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "requestUserEmailAddress",
        "requestTracing",
        "requestAgreementTemplate",
        "requestReminders",
        "requestFirstReminder",
        "requestReminderInterval",
        "requestNotifyOnUploadSuccess",
        "requestNotifyOnUploadFailure",
        "requestNotifyOnDownloadOfOneFileByAllReceivers",
        "requestNotifyOnDownloadOfOneFileByOneReceiver",
        "requestNotifyOnDownloadOfAllFilesByAllReceivers",
        "requestNotifyOnDownloadOfAllFilesByOneReceiver",
        "requestXferExpiration",
        "requestXferExpirationMagnitude",
        "requestAttachmentAutoMinSize",
        "requestAttachmentMaxSize",
        "requestAttachmentOffloadingType",
        "requestRecipientAuthenticationRequired",
        "requestAutoInviteRecipients"
})
@XmlRootElement(name = "SetUserTransferProfile")
public class SetUserTransferProfile {

    // Access type is FIELD, so JAXB reads and writes these fields directly and skips the
    // accessors. Each field name must match its propOrder entry, and the XML element order follows
    // propOrder. Renaming on only one side makes JAXBContext creation fail.
    @XmlElement(required = true)
    protected String requestUserEmailAddress;

    // required=true only shapes the schema JAXB derives. Unmarshalling without schema validation
    // accepts a missing element and leaves the field null. Marshalling leaves out any field that
    // is null.
    @XmlElement(required = true)
    protected Integer requestTracing;
    // null and an empty string differ in the XML: null drops the element, while an empty string
    // sends an empty one.
    @XmlElement(required = true)
    protected String requestAgreementTemplate;
    @XmlElement(required = true)
    protected Integer requestReminders;
    // Nothing in this class ties this value or requestReminderInterval to requestReminders, so any
    // combination is accepted.
    @XmlElement(required = true)
    protected Integer requestFirstReminder;
    @XmlElement(required = true)
    protected Integer requestReminderInterval;
    // Each notification field is a separate Integer, stored and sent independently of the others.
    @XmlElement(required = true)
    protected Integer requestNotifyOnUploadSuccess;
    @XmlElement(required = true)
    protected Integer requestNotifyOnUploadFailure;
    @XmlElement(required = true)
    protected Integer requestNotifyOnDownloadOfOneFileByAllReceivers;
    @XmlElement(required = true)
    protected Integer requestNotifyOnDownloadOfOneFileByOneReceiver;
    @XmlElement(required = true)
    protected Integer requestNotifyOnDownloadOfAllFilesByAllReceivers;
    @XmlElement(required = true)
    protected Integer requestNotifyOnDownloadOfAllFilesByOneReceiver;
    // requestXferExpiration and requestXferExpirationMagnitude are independent fields here.
    // Setting one does not set or check the other.
    @XmlElement(required = true)
    protected Integer requestXferExpiration;
    @XmlElement(required = true)
    protected Integer requestXferExpirationMagnitude;
    // No check keeps requestAttachmentAutoMinSize at or below requestAttachmentMaxSize. Both
    // accept any Integer, negatives included.
    @XmlElement(required = true)
    protected Integer requestAttachmentAutoMinSize;
    @XmlElement(required = true)
    protected Integer requestAttachmentMaxSize;
    // Any Integer passes, because this class enforces no set of allowed values.
    @XmlElement(required = true)
    protected Integer requestAttachmentOffloadingType;
    @XmlElement(required = true)
    protected Integer requestRecipientAuthenticationRequired;
    // This field is last in propOrder, so it is the final child element written inside
    // SetUserTransferProfile.
    @XmlElement(required = true)
    protected Integer requestAutoInviteRecipients;

    /**
     * Gets the value of the requestUserEmailAddress property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getRequestUserEmailAddress() {
        // Returns null when the element was absent. This class does no address format check.
        return requestUserEmailAddress;
    }

    /**
     * Sets the value of the requestUserEmailAddress property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRequestUserEmailAddress(String value) {
        // Stored exactly as passed, without trimming or validation.
        this.requestUserEmailAddress = value;
    }

    /**
     * Gets the value of the requestTracing property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestTracing() {
        // Returns null when the element was absent, so unboxing the result to int throws
        // NullPointerException. The same holds for every Integer getter here.
        return requestTracing;
    }

    /**
     * Sets the value of the requestTracing property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestTracing(Integer value) {
        // Any Integer is accepted, including null and negatives. A null value leaves the element
        // out of the next marshalled message. The same holds for every Integer setter here.
        this.requestTracing = value;
    }

    /**
     * Gets the value of the requestAgreementTemplate property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getRequestAgreementTemplate() {
        // Returns null when the element was absent, and no default template is substituted.
        return requestAgreementTemplate;
    }

    /**
     * Sets the value of the requestAgreementTemplate property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRequestAgreementTemplate(String value) {
        // An empty string is kept as empty and is not turned into null.
        this.requestAgreementTemplate = value;
    }

    /**
     * Gets the value of the requestReminders property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestReminders() {
        return requestReminders;
    }

    /**
     * Sets the value of the requestReminders property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestReminders(Integer value) {
        this.requestReminders = value;
    }

    /**
     * Gets the value of the requestFirstReminder property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestFirstReminder() {
        return requestFirstReminder;
    }

    /**
     * Sets the value of the requestFirstReminder property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestFirstReminder(Integer value) {
        this.requestFirstReminder = value;
    }

    /**
     * Gets the value of the requestReminderInterval property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestReminderInterval() {
        return requestReminderInterval;
    }

    /**
     * Sets the value of the requestReminderInterval property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestReminderInterval(Integer value) {
        this.requestReminderInterval = value;
    }

    /**
     * Gets the value of the requestNotifyOnUploadSuccess property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestNotifyOnUploadSuccess() {
        return requestNotifyOnUploadSuccess;
    }

    /**
     * Sets the value of the requestNotifyOnUploadSuccess property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestNotifyOnUploadSuccess(Integer value) {
        this.requestNotifyOnUploadSuccess = value;
    }

    /**
     * Gets the value of the requestNotifyOnUploadFailure property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestNotifyOnUploadFailure() {
        return requestNotifyOnUploadFailure;
    }

    /**
     * Sets the value of the requestNotifyOnUploadFailure property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestNotifyOnUploadFailure(Integer value) {
        this.requestNotifyOnUploadFailure = value;
    }

    /**
     * Gets the value of the requestNotifyOnDownloadOfOneFileByAllReceivers property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestNotifyOnDownloadOfOneFileByAllReceivers() {
        return requestNotifyOnDownloadOfOneFileByAllReceivers;
    }

    /**
     * Sets the value of the requestNotifyOnDownloadOfOneFileByAllReceivers property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestNotifyOnDownloadOfOneFileByAllReceivers(Integer value) {
        // Stored independently of the other three download notification fields.
        this.requestNotifyOnDownloadOfOneFileByAllReceivers = value;
    }

    /**
     * Gets the value of the requestNotifyOnDownloadOfOneFileByOneReceiver property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestNotifyOnDownloadOfOneFileByOneReceiver() {
        return requestNotifyOnDownloadOfOneFileByOneReceiver;
    }

    /**
     * Sets the value of the requestNotifyOnDownloadOfOneFileByOneReceiver property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestNotifyOnDownloadOfOneFileByOneReceiver(Integer value) {
        this.requestNotifyOnDownloadOfOneFileByOneReceiver = value;
    }

    /**
     * Gets the value of the requestNotifyOnDownloadOfAllFilesByAllReceivers property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestNotifyOnDownloadOfAllFilesByAllReceivers() {
        return requestNotifyOnDownloadOfAllFilesByAllReceivers;
    }

    /**
     * Sets the value of the requestNotifyOnDownloadOfAllFilesByAllReceivers property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestNotifyOnDownloadOfAllFilesByAllReceivers(Integer value) {
        this.requestNotifyOnDownloadOfAllFilesByAllReceivers = value;
    }

    /**
     * Gets the value of the requestNotifyOnDownloadOfAllFilesByOneReceiver property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestNotifyOnDownloadOfAllFilesByOneReceiver() {
        return requestNotifyOnDownloadOfAllFilesByOneReceiver;
    }

    /**
     * Sets the value of the requestNotifyOnDownloadOfAllFilesByOneReceiver property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestNotifyOnDownloadOfAllFilesByOneReceiver(Integer value) {
        this.requestNotifyOnDownloadOfAllFilesByOneReceiver = value;
    }

    /**
     * Gets the value of the requestXferExpiration property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestXferExpiration() {
        return requestXferExpiration;
    }

    /**
     * Sets the value of the requestXferExpiration property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestXferExpiration(Integer value) {
        this.requestXferExpiration = value;
    }

    /**
     * Gets the value of the requestXferExpirationMagnitude property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestXferExpirationMagnitude() {
        // Returned without combining it with requestXferExpiration, since any conversion happens
        // outside this class.
        return requestXferExpirationMagnitude;
    }

    /**
     * Sets the value of the requestXferExpirationMagnitude property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestXferExpirationMagnitude(Integer value) {
        this.requestXferExpirationMagnitude = value;
    }

    /**
     * Gets the value of the requestAttachmentAutoMinSize property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestAttachmentAutoMinSize() {
        return requestAttachmentAutoMinSize;
    }

    /**
     * Sets the value of the requestAttachmentAutoMinSize property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestAttachmentAutoMinSize(Integer value) {
        this.requestAttachmentAutoMinSize = value;
    }

    /**
     * Gets the value of the requestAttachmentMaxSize property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestAttachmentMaxSize() {
        // Returned as sent, with no unit or upper limit applied in this class.
        return requestAttachmentMaxSize;
    }

    /**
     * Sets the value of the requestAttachmentMaxSize property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestAttachmentMaxSize(Integer value) {
        this.requestAttachmentMaxSize = value;
    }

    /**
     * Gets the value of the requestAttachmentOffloadingType property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestAttachmentOffloadingType() {
        return requestAttachmentOffloadingType;
    }

    /**
     * Sets the value of the requestAttachmentOffloadingType property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestAttachmentOffloadingType(Integer value) {
        // Stored as a raw Integer, and values are not mapped to an enum here.
        this.requestAttachmentOffloadingType = value;
    }

    /**
     * Gets the value of the requestRecipientAuthenticationRequired property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestRecipientAuthenticationRequired() {
        return requestRecipientAuthenticationRequired;
    }

    /**
     * Sets the value of the requestRecipientAuthenticationRequired property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestRecipientAuthenticationRequired(Integer value) {
        // Stored as an Integer rather than a boolean, so any integer is accepted, not just two
        // states.
        this.requestRecipientAuthenticationRequired = value;
    }

    /**
     * Gets the value of the requestAutoInviteRecipients property.
     *
     * @return possible object is
     *         {@link Integer }
     */
    public Integer getRequestAutoInviteRecipients() {
        return requestAutoInviteRecipients;
    }

    /**
     * Sets the value of the requestAutoInviteRecipients property.
     *
     * @param value allowed object is
     *              {@link Integer }
     */
    public void setRequestAutoInviteRecipients(Integer value) {
        this.requestAutoInviteRecipients = value;
    }

}
