/*
 * Gives JAXB a no-argument factory method per wrapper or data class of the service. MFT's
 * @XmlSeeAlso loads this registry, and the return types of these methods bring those classes into
 * the JAXB context. Each method only returns a new, unset instance.
 */
package com.weldero.mft.mftws;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {


    /**
     * Most methods come in request/response pairs per operation, such as
     * createSetFileTransferStatus with createSetFileTransferStatusResponse. A wrapper class not
     * referenced elsewhere is known to the context only through a method here.
     */
    public CreateTransactionInfoResponse createCreateTransactionInfoResponse() {
        return new CreateTransactionInfoResponse();
    }

    public FileInfoResponse createFileInfoResponse() {
        return new FileInfoResponse();
    }

    public SetFileTransferStatus createSetFileTransferStatus() {
        return new SetFileTransferStatus();
    }

    public FileTransferStatus createFileTransferStatus() {
        return new FileTransferStatus();
    }

    public SetFileTransferStatusResponse createSetFileTransferStatusResponse() {
        return new SetFileTransferStatusResponse();
    }

    public CreateTransactionInfo createCreateTransactionInfo() {
        return new CreateTransactionInfo();
    }

    public FileInfoRequest createFileInfoRequest() {
        return new FileInfoRequest();
    }

    public ProcessKoolerProfile createProcessKoolerProfile() {
        return new ProcessKoolerProfile();
    }

    public ProcessKoolerProfileResponse createProcessKoolerProfileResponse() {
        return new ProcessKoolerProfileResponse();
    }

    public GetLicenseInfo createGetLicenseInfo() {
        return new GetLicenseInfo();
    }

    public GetLicenseInfoResponse createGetLicenseInfoResponse() {
        return new GetLicenseInfoResponse();
    }

    public SetUserTransferProfile createSetUserTransferProfile() {
        return new SetUserTransferProfile();
    }

    public SetUserTransferProfileResponse createSetUserTransferProfileResponse() {
        return new SetUserTransferProfileResponse();
    }

    public SendMail createSendMail() {
        return new SendMail();
    }

    public SendMailResponse createSendMailResponse() {
        return new SendMailResponse();
    }
}
