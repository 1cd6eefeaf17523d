package com.weldero.mft.mftws;

import java.util.ArrayList;
import java.util.List;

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
 *         &lt;element name="StatusInfoConfirmation" type="FileTransferStatus" maxOccurs="unbounded"/>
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
    "statusInfoConfirmation"
})
@XmlRootElement(name = "SetFileTransferStatusResponse")
public class SetFileTransferStatusResponse {

    // There is no setter. JAXB fills this field directly when unmarshalling, and callers add
    // confirmations only through the list returned by getStatusInfoConfirmation().
    @XmlElement(name = "StatusInfoConfirmation", required = true)
    protected List<FileTransferStatus> statusInfoConfirmation;

    /**
     * <p>Get the status info confirmations.
     * 
     * @return The status infos encapsulated in a list.
     */
    public List<FileTransferStatus> getStatusInfoConfirmation() {
        // Creates an empty list on first access, so callers never receive null. The returned list
        // is live, and entries added to it are marshalled as StatusInfoConfirmation elements.
        if (statusInfoConfirmation == null) {
            statusInfoConfirmation = new ArrayList<FileTransferStatus>();
        }
        return this.statusInfoConfirmation;
    }

}
