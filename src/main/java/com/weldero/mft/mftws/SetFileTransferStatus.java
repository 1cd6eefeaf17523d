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
 *         &lt;element name="StatusInfo" type="FileTransferStatus" maxOccurs="unbounded"/>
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
    "statusInfo"
})
@XmlRootElement(name = "SetFileTransferStatus")
public class SetFileTransferStatus {

    // There is no setter. JAXB fills this field directly when unmarshalling, and callers add
    // entries only through the list returned by getStatusInfo().
    @XmlElement(name = "StatusInfo", required = true)
    protected List<FileTransferStatus> statusInfo;

    /**
     * <p>Get the StatusInfos
     * 
     * @return The status infos encapsulated in a list.
     */
    public List<FileTransferStatus> getStatusInfo() {
        // Replaces a null field with an empty list, so callers never receive null. The list
        // returned is live: entries added to it are marshalled as StatusInfo elements. An empty
        // list writes none.
        if (statusInfo == null) {
            statusInfo = new ArrayList<FileTransferStatus>();
        }
        return this.statusInfo;
    }

}
