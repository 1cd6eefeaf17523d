/*
 * JAXB request wrapper for the ProcessKoolerProfile operation. FIELD access binds the protected
 * fields directly, and propOrder puts the client time before the server ID.
 */
package com.weldero.mft.mftws;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "requestClientTime",
        "requestServerID"
})
@XmlRootElement(name = "ProcessKoolerProfile")
public class ProcessKoolerProfile {

    // required = true makes the schema element mandatory. Date maps to an XML date-time.
    @XmlElement(required = true)
    protected Date requestClientTime;
    // Optional element; it stays null when absent.
    @XmlElement(required = false)
    protected String requestServerID;


    public Date getRequestClientTime() {
        return requestClientTime;
    }

    public void setRequestClientTime(Date value) {
        this.requestClientTime = value;
    }


    public String getRequestServerID() {
        return requestServerID;
    }


    public void setRequestServerID(String value) {
        this.requestServerID = value;
    }
}
