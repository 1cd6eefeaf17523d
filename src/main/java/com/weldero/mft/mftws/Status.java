/*
 * Transfer states mapped to the XML type _status; each constant's XML text is its own name.
 */
package com.weldero.mft.mftws;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for _status.
 */
@XmlType(name = "_status")
@XmlEnum
public enum Status {

    STARTED,
    COMPLETED,
    FAILED,
    ABORTED,
    PAUSED,
    OUTLOOKCOMPLETED,
    DROPZONECOMPLETED,
    FILENOTFOUND;

    public String value() {
        return name();
    }

    /**
     * Unknown or wrongly cased text makes valueOf throw.
     */
    public static Status fromValue(String v) {
        return valueOf(v);
    }

}
