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
        "responseOperationResult"
})
@XmlRootElement(name = "SetUserTransferProfileResponse")
public class SetUserTransferProfileResponse {

    // A primitive boolean defaults to false, so a response missing this element reads as false,
    // the same as an explicit false.
    @XmlElement(required = true)
    protected boolean responseOperationResult;

    /**
     * Gets the value of the responseOperationResult property.
     */
    public boolean getResponseOperationResult() {
        return responseOperationResult;
    }

    /**
     * Sets the value of the responseOperationResult property.
     */
    public void setResponseOperationResult(boolean value) {
        this.responseOperationResult = value;
    }

}
