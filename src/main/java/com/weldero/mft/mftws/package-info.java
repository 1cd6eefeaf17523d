/**
 * Sets the XML namespace of the types and root elements mapped here.
 */
@XmlSchema(namespace = "http://mft.weldero.com/MFTWS/")
package com.weldero.mft.mftws;

import javax.xml.bind.annotation.XmlSchema;
