package com.weldero.mft.mftws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for fileInfoRequest complex type: one file of a new transaction.
 * 
 * <pre>
 * &lt;complexType name="fileInfoRequest">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="fileName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="fileSize" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="lastModified" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="useOriginalFilename" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *         &lt;element name="targetPath" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="fileID" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "fileInfoRequest", propOrder = { "fileName", "fileSize",
		"lastModified", "useOriginalFilename", "targetPath", "fileID" })
public class FileInfoRequest {

	@XmlElement(required = true)
	protected String fileName;
	protected Long fileSize;
	protected Long lastModified;
	protected boolean useOriginalFilename;
	protected String targetPath;
	protected String fileID;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(final String value) {
		this.fileName = value;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public void setFileSize(final Long value) {
		this.fileSize = value;
	}

	public Long getLastModified() {
		return lastModified;
	}

	public void setLastModified(final Long value) {
		this.lastModified = value;
	}

	public boolean isUseOriginalFilename() {
		return useOriginalFilename;
	}

	public void setUseOriginalFilename(final boolean value) {
		this.useOriginalFilename = value;
	}

	public String getTargetPath() {
		return targetPath;
	}

	public void setTargetPath(final String value) {
		this.targetPath = value;
	}

	public String getFileID() {
		return fileID;
	}

	public void setFileID(final String value) {
		this.fileID = value;
	}
}
