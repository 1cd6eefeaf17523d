/*
 * Declares the client-side contract for the MFTWS SOAP service. Each Java method maps to one WSDL
 * operation, and JAX-WS turns calls on a proxy from MFT_Service.getMFTSOAP into SOAP requests
 * under the namespace given in @WebService. No @SOAPBinding overrides the JAX-WS default, so
 * operations use document/literal wrapped style: parameters travel as child elements of a request
 * wrapper and results come back inside a response wrapper. Operations with many outputs return
 * void and deliver values through OUT-mode Holder parameters that the caller passes in.
 * @XmlSeeAlso pulls ObjectFactory into the JAXB context so the classes it creates are known when
 * messages are bound.
 */
package com.weldero.mft.mftws;

import java.util.Date;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name and targetNamespace are what the runtime matches against the WSDL portType. Every
 * action URI below sits under this same namespace.
 */
@WebService(targetNamespace = "http://mft.weldero.com/MFTWS/", name = "MFT")
@XmlSeeAlso({ObjectFactory.class})
public interface MFT {

    // Takes no input and returns the list read from unqualified TransferDestinations elements in
    // the response. The empty targetNamespace on @WebResult is what makes that element
    // unqualified; changing it changes the element the runtime looks for.
    @WebMethod(operationName = "GetTransferDestinations", action = "http://mft.weldero.com/MFTWS/GetTransferDestinations")
    @WebResult(name = "TransferDestinations", targetNamespace = "")
    public List<TransferDestination> getTransferDestinations();

    // Carries no @WebMethod, so JAX-WS maps it with defaults: the operation name is the method
    // name, createTransaction, and the SOAPAction is empty. The return type TransactionInfo
    // resolves to the nested MFT.TransactionInfo below, because inside this interface a member
    // type shadows any top-level type of the same name. The boolean flags are primitive, so each
    // is always sent. requestXferExpiration and its magnitude are Integer and may be null.
    // requestFilesArray carries FileInfoRequest items, a different type from the nested FileInfo
    // used in the reply.
    public TransactionInfo createTransaction(
            @WebParam(name = "requestCreator", targetNamespace = "")
            String requestCreator,
            @WebParam(name = "requestNotify", targetNamespace = "")
            boolean requestNotify,
            @WebParam(name = "requestSubject", targetNamespace = "")
            String requestSubject,
            @WebParam(name = "requestMessageBody", targetNamespace = "")
            String requestMessageBody,
            @WebParam(name = "requestRecipientsArray", targetNamespace = "")
            List<String> requestRecipientsArray,
            @WebParam(name = "requestFilesArray", targetNamespace = "")
            List<com.weldero.mft.mftws.FileInfoRequest> requestFilesArray,
            @WebParam(name = "requestAgreementTemplate", targetNamespace = "")
            String requestAgreementTemplate,
            @WebParam(name = "requestRecipientAuthenticationRequired", targetNamespace = "")
            boolean requestRecipientAuthenticationRequired,
            @WebParam(name = "requestAutoInviteRecipients", targetNamespace = "")
            boolean requestAutoInviteRecipients,
            @WebParam(name = "requestNotifyOnUploadSuccess", targetNamespace = "")
            boolean requestNotifyOnUploadSuccess,
            @WebParam(name = "requestNotifyOnUploadFailure", targetNamespace = "")
            boolean requestNotifyOnUploadFailure,
            @WebParam(name = "requestNotifyOnDownloadOfOneFileByAllReceivers", targetNamespace = "")
            boolean requestNotifyOnDownloadOfOneFileByAllReceivers,
            @WebParam(name = "requestNotifyOnDownloadOfOneFileByOneReceiver", targetNamespace = "")
            boolean requestNotifyOnDownloadOfOneFileByOneReceiver,
            @WebParam(name = "requestNotifyOnDownloadOfAllFilesByAllReceivers", targetNamespace = "")
            boolean requestNotifyOnDownloadOfAllFilesByAllReceivers,
            @WebParam(name = "requestNotifyOnDownloadOfAllFilesByOneReceiver", targetNamespace = "")
            boolean requestNotifyOnDownloadOfAllFilesByOneReceiver,
            @WebParam(name = "requestXferExpiration", targetNamespace = "")
            Integer requestXferExpiration,
            @WebParam(name = "requestXferExpirationMagnitude", targetNamespace = "")
            Integer requestXferExpirationMagnitude);

    // Sends the list as repeated StatusInfo elements, so an empty list sends none. It returns a
    // list of the same type read from StatusInfoConfirmation elements. That returned list is built
    // from the response, not from the argument, and nothing in the signature ties a returned entry
    // to an input entry by position.
    @WebMethod(operationName = "SetFileTransferStatus", action = "http://mft.weldero.com/MFTWS/SetFileTransferStatus")
    @WebResult(name = "StatusInfoConfirmation", targetNamespace = "")
    @RequestWrapper(localName = "SetFileTransferStatus", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.ws.SetFileTransferStatus")
    @ResponseWrapper(localName = "SetFileTransferStatusResponse", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.ws.SetFileTransferStatusResponse")
    public List<com.weldero.mft.mftws.FileTransferStatus> setFileTransferStatus(
            @WebParam(name = "StatusInfo", targetNamespace = "")
            List<com.weldero.mft.mftws.FileTransferStatus> StatusInfo);

    // Sends the client time and an optional server ID and returns the whole profile only through
    // OUT Holders. The caller passes one Holder per setting and reads each value after the call,
    // because the method itself returns void. Binding uses each @WebParam name, but callers pass
    // arguments by position. Many neighbouring Holders share a type, such as the run of
    // Holder<Boolean> notify settings, so reordering or inserting a parameter here still compiles
    // yet silently shifts which setting each caller variable receives. Several settings come
    // paired with an Overridable flag, as responseTracing is with responseTracingOverridable.
    @WebMethod(operationName = "ProcessKoolerProfile", action = "http://mft.weldero.com/MFTWS/ProcessKoolerProfile")
    @RequestWrapper(localName = "ProcessKoolerProfile", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.ws.ProcessKoolerProfile")
    @ResponseWrapper(localName = "ProcessKoolerProfileResponse", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.ws.ProcessKoolerProfileResponse")
    public void processKoolerProfile(
            @WebParam(name = "requestClientTime", targetNamespace = "")
            Date requestClientTime,
            @WebParam(name = "requestServerID", targetNamespace = "")
            String requestServerID,
            @WebParam(name = "responseMaxTransferRate", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseMaxTransferRate,
            @WebParam(name = "responseMaxTransferRateOverridable", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseMaxTransferRateOverridable,
            @WebParam(name = "responseStartingTransferRate", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseStartingTransferRate,
            @WebParam(name = "responseTransferRateAutoTune", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseTransferRateAutoTune,
            @WebParam(name = "responsePacketSize", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responsePacketSize,
            @WebParam(name = "responseUseUDP", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseUseUDP,
            @WebParam(name = "responseEnableHTTPFailOver", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseEnableHTTPFailOver,
            @WebParam(name = "responseEncryption", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseEncryption,
            @WebParam(name = "responseMAC", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseMAC,
            @WebParam(name = "responseTracing", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseTracing,
            @WebParam(name = "responseTracingOverridable", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseTracingOverridable,
            @WebParam(name = "responseAttachmentMaxSize", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseAttachmentMaxSize,
            @WebParam(name = "responseAttachmentOffloadingType", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseAttachmentOffloadingType,
            @WebParam(name = "responseAttachmentAutoMinSize", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseAttachmentAutoMinSize,
            @WebParam(name = "responseRetries", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseRetries,
            @WebParam(name = "responseRetryInterval", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseRetryInterval,
            @WebParam(name = "responseEmailTemplate", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<String> responseEmailTemplate,
            @WebParam(name = "responseAgreementTemplate", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<String> responseAgreementTemplate,
            @WebParam(name = "responseAgreementTemplateOverridable", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseAgreementTemplateOverridable,
            @WebParam(name = "responseReminders", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseReminders,
            @WebParam(name = "responseFirstReminder", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseFirstReminder,
            @WebParam(name = "responseReminderInterval", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseReminderInterval,
            @WebParam(name = "responseReceiverNotificationsOverridable", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseReceiverNotificationsOverridable,
            @WebParam(name = "responseNotifyOnUploadSuccess", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseNotifyOnUploadSuccess,
            @WebParam(name = "responseNotifyOnUploadFailure", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseNotifyOnUploadFailure,
            @WebParam(name = "responseNotifyOnDownloadOfOneFileByAllReceivers", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseNotifyOnDownloadOfOneFileByAllReceivers,
            @WebParam(name = "responseNotifyOnDownloadOfOneFileByOneReceiver", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseNotifyOnDownloadOfOneFileByOneReceiver,
            @WebParam(name = "responseNotifyOnDownloadOfAllFilesByAllReceivers", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseNotifyOnDownloadOfAllFilesByAllReceivers,
            @WebParam(name = "responseNotifyOnDownloadOfAllFilesByOneReceiver", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseNotifyOnDownloadOfAllFilesByOneReceiver,
            @WebParam(name = "responseSenderNotificationsOverridable", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseSenderNotificationsOverridable,
            @WebParam(name = "responseXferExpiration", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseXferExpiration,
            @WebParam(name = "responseXferExpirationMagnitude", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseXferExpirationMagnitude,
            @WebParam(name = "responseLifeCycleOverridable", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseLifeCycleOverridable,
            @WebParam(name = "responseSecureServerHostname", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<String> responseSecureServerHostname,
            @WebParam(name = "responseSecureServerPort", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseSecureServerPort,
            @WebParam(name = "responseServiceClass", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseServiceClass,
            @WebParam(name = "responseAttachmentsOverrideable", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseAttachmentsOverrideable,
            @WebParam(name = "responseThresholdLatencyForTCP", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseThresholdLatencyForTCP,
            @WebParam(name = "responseRecipientAuthenticationRequired", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseRecipientAuthenticationRequired,
            @WebParam(name = "responseRecipientAuthenticationOverridable", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseRecipientAuthenticationOverridable,
            @WebParam(name = "responseSendFolderSupport", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseSendFolderSupport,
            @WebParam(name = "responseAutoInviteRecipients", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseAutoInviteRecipients,
            @WebParam(name = "responseFileIntegrityRetries", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseFileIntegrityRetries);

    // Takes no input. Both results arrive only in the two caller-supplied Integer Holders, since
    // the method returns void.
    @WebMethod(operationName = "GetLicenseInfo", action = "http://mft.weldero.com/MFTWS/GetLicenseInfo")
    @RequestWrapper(localName = "GetLicenseInfo", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.ws.GetLicenseInfo")
    @ResponseWrapper(localName = "GetLicenseInfoResponse", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.ws.GetLicenseInfoResponse")
    public void getLicenseInfo(
            @WebParam(name = "responseMaxNoOfEnterpriseUsers", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseMaxNoOfEnterpriseUsers,
            @WebParam(name = "responseMaxNoOfEnterpriseReceivers", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Integer> responseMaxNoOfEnterpriseReceivers);

    // Updates the transfer settings of the user named by requestUserEmailAddress. The only result
    // is the Boolean placed in responseOperationResult. Unlike createTransaction, the notify,
    // authentication and auto-invite settings here are Integer rather than boolean, so each may be
    // null. Many names mirror the OUT parameters of processKoolerProfile, as requestTracing does
    // responseTracing.
    @WebMethod(operationName = "SetUserTransferProfile", action = "http://mft.weldero.com/MFTWS/SetUserTransferProfile")
    @RequestWrapper(localName = "SetUserTransferProfile", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.ws.SetUserTransferProfile")
    @ResponseWrapper(localName = "SetUserTransferProfileResponse", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.ws.SetUserTransferProfileResponse")
    public void setUserTransferProfile(
            @WebParam(name = "requestUserEmailAddress", targetNamespace = "")
            String requestUserEmailAddress,
            @WebParam(name = "requestTracing", targetNamespace = "")
            Integer requestTracing,
            @WebParam(name = "requestAgreementTemplate", targetNamespace = "")
            String requestAgreementTemplate,
            @WebParam(name = "requestReminders", targetNamespace = "")
            Integer requestReminders,
            @WebParam(name = "requestFirstReminder", targetNamespace = "")
            Integer requestFirstReminder,
            @WebParam(name = "requestReminderInterval", targetNamespace = "")
            Integer requestReminderInterval,
            @WebParam(name = "requestNotifyOnUploadSuccess", targetNamespace = "")
            Integer requestNotifyOnUploadSuccess,
            @WebParam(name = "requestNotifyOnUploadFailure", targetNamespace = "")
            Integer requestNotifyOnUploadFailure,
            @WebParam(name = "requestNotifyOnDownloadOfOneFileByAllReceivers", targetNamespace = "")
            Integer requestNotifyOnDownloadOfOneFileByAllReceivers,
            @WebParam(name = "requestNotifyOnDownloadOfOneFileByOneReceiver", targetNamespace = "")
            Integer requestNotifyOnDownloadOfOneFileByOneReceiver,
            @WebParam(name = "requestNotifyOnDownloadOfAllFilesByAllReceivers", targetNamespace = "")
            Integer requestNotifyOnDownloadOfAllFilesByAllReceivers,
            @WebParam(name = "requestNotifyOnDownloadOfAllFilesByOneReceiver", targetNamespace = "")
            Integer requestNotifyOnDownloadOfAllFilesByOneReceiver,
            @WebParam(name = "requestXferExpiration", targetNamespace = "")
            Integer requestXferExpiration,
            @WebParam(name = "requestXferExpirationMagnitude", targetNamespace = "")
            Integer requestXferExpirationMagnitude,
            @WebParam(name = "requestAttachmentAutoMinSize", targetNamespace = "")
            Integer requestAttachmentAutoMinSize,
            @WebParam(name = "requestAttachmentMaxSize", targetNamespace = "")
            Integer requestAttachmentMaxSize,
            @WebParam(name = "requestAttachmentOffloadingType", targetNamespace = "")
            Integer requestAttachmentOffloadingType,
            @WebParam(name = "requestRecipientAuthenticationRequired", targetNamespace = "")
            Integer requestRecipientAuthenticationRequired,
            @WebParam(name = "requestAutoInviteRecipients", targetNamespace = "")
            Integer requestAutoInviteRecipients,
            @WebParam(name = "responseOperationResult", targetNamespace = "", mode = WebParam.Mode.OUT)
            Holder<Boolean> responseOperationResult);

    // Sends the user name and password as plain string elements and returns the boolean read from
    // LoginResponse. The wire name comes from operationName, so renaming the capitalised Java
    // method leaves the message unchanged.
    @WebMethod(operationName = "Login", action = "http://mft.weldero.com/MFTWS/Login")
    @RequestWrapper(localName = "Login", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.server.ws.Login")
    @ResponseWrapper(localName = "LoginResponse", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.server.ws.LoginResponse")
    public boolean Login(
            @WebParam(name = "requestUserName", targetNamespace = "")
            java.lang.String requestUserName,
            @WebParam(name = "requestPassword", targetNamespace = "")
            java.lang.String requestPassword
    );

    // Same shape as Login, with an authentication token string in place of the password.
    @WebMethod(operationName = "LoginWithAuthenticationToken", action = "http://mft.weldero.com/MFTWS/LoginWithAuthenticationToken")
    @RequestWrapper(localName = "LoginWithAuthenticationToken", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.server.ws.LoginWithAuthenticationToken")
    @ResponseWrapper(localName = "LoginWithAuthenticationTokenResponse", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.server.ws.LoginWithAuthenticationTokenResponse")
    public boolean LoginWithAuthenticationToken(
            @WebParam(name = "requestUserName", targetNamespace = "")
            java.lang.String requestUserName,
            @WebParam(name = "requestAuthenticationToken", targetNamespace = "")
            java.lang.String requestAuthenticationToken
    );

    // Takes no parameters, so the request names no user. The boolean result is read from
    // LogoutResponse.
    @WebMethod(operationName = "Logout", action = "http://mft.weldero.com/MFTWS/Logout")
    @RequestWrapper(localName = "Logout", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.server.ws.Logout")
    @ResponseWrapper(localName = "LogoutResponse", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.server.ws.LogoutResponse")
    public boolean Logout();

    // Takes no parameters and returns one string from the response wrapper. Its operationName
    // starts lower-case, unlike the other annotated operations, and is matched as written against
    // the WSDL.
    @WebMethod(operationName = "getOtdsAuthenticationToken", action = "http://mft.weldero.com/MFTWS/getOtdsAuthenticationToken")
    @RequestWrapper(localName = "getOtdsAuthenticationToken", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.server.ws.getOtdsAuthenticationToken")
    @ResponseWrapper(localName = "getOtdsAuthenticationTokenResponse", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.server.ws.getOtdsAuthenticationTokenResponse")
    public java.lang.String getOtdsAuthenticationToken();

    // Passes the mail text together with the mail-server settings: server, user, password, port
    // and encryption type. requestTo is an array, so each recipient travels as its own requestTo
    // element and an empty array sends none. requestPort and requestEncryptionType are Integer and
    // may be null, while the two boolean flags are primitive and always sent. The method returns
    // void; the outcome comes back in responseSuccessful and a message text in
    // responseExceptionMessage, both through caller-supplied Holders.
    @WebMethod(operationName = "SendMail", action = "http://mft.weldero.com/MFTWS/SendMail")
    @RequestWrapper(localName = "SendMail", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.server.ws.SendMail")
    @ResponseWrapper(localName = "SendMailResponse", targetNamespace = "http://mft.weldero.com/MFTWS/", className = "com.weldero.mft.server.ws.SendMailResponse")
    public void SendMail(
            @WebParam(name = "requestFrom", targetNamespace = "")
            java.lang.String requestFrom,
            @WebParam(name = "requestTo", targetNamespace = "")
            java.lang.String[] requestTo,
            @WebParam(name = "requestSubject", targetNamespace = "")
            java.lang.String requestSubject,
            @WebParam(name = "requestBody", targetNamespace = "")
            java.lang.String requestBody,
            @WebParam(name = "requestTransactionID", targetNamespace = "")
            java.lang.String requestTransactionID,
            @WebParam(name = "requestLogoFullPath", targetNamespace = "")
            java.lang.String requestLogoFullPath,
            @WebParam(name = "requestServer", targetNamespace = "")
            java.lang.String requestServer,
            @WebParam(name = "requestUser", targetNamespace = "")
            java.lang.String requestUser,
            @WebParam(name = "requestPassword", targetNamespace = "")
            java.lang.String requestPassword,
            @WebParam(name = "requestPort", targetNamespace = "")
            java.lang.Integer requestPort,
            @WebParam(name = "requestEncryptionType", targetNamespace = "")
            java.lang.Integer requestEncryptionType,
            @WebParam(name = "requestAuthenticate", targetNamespace = "")
            boolean requestAuthenticate,
            @WebParam(name = "requestTemplateFileExists", targetNamespace = "")
            boolean requestTemplateFileExists,
            @WebParam(mode = WebParam.Mode.OUT, name = "responseSuccessful", targetNamespace = "")
            javax.xml.ws.Holder<java.lang.Boolean> responseSuccessful,
            @WebParam(mode = WebParam.Mode.OUT, name = "responseExceptionMessage", targetNamespace = "")
            javax.xml.ws.Holder<java.lang.String> responseExceptionMessage
    );


    // File record carried in TransactionInfo.filesArray. With no JAXB annotations, JAXB's default
    // access binds each public field as an element named after the field, so renaming a field
    // changes the XML it reads and writes.
    public static class FileInfo {
        public String fileID;
        /**
         * JAXB maps this to an XML date-time and keeps the timezone offset if the message carries
         * one.
         */
        public XMLGregorianCalendar creationDate;
        public String originalName;
        public String currentName;
        public String url;
        /**
         * Boxed Long, so it stays null when the element is absent. The primitive flags below stay
         * false in that case.
         */
        public Long fileSize;
        public String targetPath;
        public boolean useOriginalName;
        public boolean forwarded;
    }

    // Reply of createTransaction, bound through its public fields like FileInfo. The two arrays
    // map to repeated elements, one per recipient or file.
    public static class TransactionInfo {
        public String transactionID;
        public String creator;
        public String[] recipientsArray;
        public FileInfo[] filesArray;
        /**
         * Held as a plain String, so binding does no date parsing, unlike FileInfo.creationDate.
         */
        public String expireDate;
        public String transactionUrl;
    }
}
