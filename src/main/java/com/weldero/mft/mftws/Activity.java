package com.weldero.mft.mftws;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for _activity.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="_activity">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="UPLOAD"/>
 *     &lt;enumeration value="DOWNLOAD"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "_activity")
@XmlEnum
public enum Activity {

	UPLOAD, DOWNLOAD;

	/**
	 * Returns the constant name, which is exactly the schema enumeration string.
	 */
	public String value() {
		return name();
	}

	/**
	 * The lookup is case-sensitive: any string other than UPLOAD or DOWNLOAD throws
	 * IllegalArgumentException, and null throws NullPointerException.
	 */
	public static Activity fromValue(final String v) {
		return valueOf(v);
	}

}
