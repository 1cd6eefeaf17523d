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
 *         &lt;element name="responseSuccessful" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *         &lt;element name="responseExceptionMessage" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "responseSuccessful",
        "responseExceptionMessage"
})
@XmlRootElement(name = "SendMailResponse")
public class SendMailResponse {

    // A primitive boolean is always marshalled. A response lacking this element unmarshals as
    // false, which reads the same as a reported failure.
    @XmlElement(required = true)
    protected boolean responseSuccessful;
    // May be null, and a null message is left out when marshalling even though required=true.
    // Callers should check for null before using it.
    @XmlElement(required = true)
    protected String responseExceptionMessage;

    /**
     * @return Returns the responseSuccessful.
     */
    public boolean getResponseSuccessful() {
        return responseSuccessful;
    }

    /**
     * @param responseSuccessful The responseSuccessful to set.
     */
    public void setResponseSuccessful(boolean responseSuccessful) {
        this.responseSuccessful = responseSuccessful;
    }

    /**
     * @return Returns the responseExceptionMessage.
     */
    public String getResponseExceptionMessage() {
        return responseExceptionMessage;
    }

    /**
     * @param responseExceptionMessage The responseExceptionMessage to set.
     */
    public void setResponseExceptionMessage(String responseExceptionMessage) {
        this.responseExceptionMessage = responseExceptionMessage;
    }
}
