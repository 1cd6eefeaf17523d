/*
 * Stand-in (stubs/) for the transfer server web application's SOAP service MFT (port MFTSOAP),
 * the project's own interface com.weldero.mft.mftws.MFT published at /<context>/MFTWSCS.
 * Only the operations the client calls do work; every call needs the JSESSIONID cookie of a
 * session made by /<context>/api/login, else it is a SOAP fault. The WSDL fetch needs none.
 * GetLicenseInfo is always a SOAP fault: a licence server that refuses.
 */
package stubs.web;

import com.weldero.mft.mftws.FileInfoRequest;
import com.weldero.mft.mftws.FileTransferStatus;
import com.weldero.mft.mftws.MFT;
import com.weldero.mft.mftws.TransferDestination;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

@WebService(endpointInterface = "com.weldero.mft.mftws.MFT", serviceName = "MFT", portName = "MFTSOAP",
        targetNamespace = "http://mft.weldero.com/MFTWS/")
public class MftEndpoint implements MFT {
    /** The runtime logs every fault it sends (SEVERE, with a stack trace); refusing is this stand-in's job. */
    private static final Logger FAULT_LOG = Logger.getLogger("com.sun.xml.ws.server.sei.TieHandler");
    static {
        FAULT_LOG.setLevel(Level.OFF);
    }

    @Resource
    private WebServiceContext context;
    private final WebAppStub app;

    public MftEndpoint(WebAppStub app) {
        this.app = app;
    }

    /** The caller's live session, from its Cookie headers; a SOAP fault without one. */
    @SuppressWarnings("unchecked")
    private WebAppStub.Session session() {
        Map<String, List<String>> headers =
                (Map<String, List<String>>) context.getMessageContext().get(MessageContext.HTTP_REQUEST_HEADERS);
        WebAppStub.Session s = null;
        if (headers != null) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase("Cookie")) {
                    for (String v : e.getValue()) {
                        s = s != null ? s : app.sessionOfCookie(v);
                    }
                }
            }
        }
        if (s == null) {
            throw new WebServiceException("No session: log in at /api/login first");
        }
        return s;
    }

    private static WebServiceException notOffered(String op) {
        return new WebServiceException(op + " is not offered by this stand-in");
    }

    @Override
    public List<TransferDestination> getTransferDestinations() {
        throw notOffered("GetTransferDestinations");
    }

    @Override
    public TransactionInfo createTransaction(String requestCreator, boolean requestNotify, String requestSubject,
            String requestMessageBody, List<String> requestRecipientsArray, List<FileInfoRequest> requestFilesArray,
            String requestAgreementTemplate, boolean requestRecipientAuthenticationRequired,
            boolean requestAutoInviteRecipients, boolean requestNotifyOnUploadSuccess,
            boolean requestNotifyOnUploadFailure, boolean requestNotifyOnDownloadOfOneFileByAllReceivers,
            boolean requestNotifyOnDownloadOfOneFileByOneReceiver,
            boolean requestNotifyOnDownloadOfAllFilesByAllReceivers,
            boolean requestNotifyOnDownloadOfAllFilesByOneReceiver, Integer requestXferExpiration,
            Integer requestXferExpirationMagnitude) {
        WebAppStub.Session s = session();
        TransactionInfo ti = new TransactionInfo();
        ti.transactionID = app.newId("T");
        ti.creator = requestCreator == null || requestCreator.isEmpty() ? s.user : requestCreator;
        ti.recipientsArray = requestRecipientsArray == null ? new String[0] : requestRecipientsArray.toArray(new String[0]);
        ti.transactionUrl = app.baseUrl() + "/transaction/" + ti.transactionID;
        List<FileInfo> files = new ArrayList<>();
        Set<String> used = new HashSet<>();
        try {
            GregorianCalendar now = new GregorianCalendar();
            for (FileInfoRequest fr : requestFilesArray == null ? List.<FileInfoRequest>of() : requestFilesArray) {
                FileInfo fi = new FileInfo();
                fi.fileID = fr.getFileID() == null || fr.getFileID().isEmpty() ? app.newId("F") : fr.getFileID();
                fi.originalName = baseName(fr.getFileName());
                fi.currentName = uniqueName(fi.originalName, used);
                fi.creationDate = DatatypeFactory.newInstance().newXMLGregorianCalendar(now);
                fi.fileSize = fr.getFileSize();
                fi.targetPath = fr.getTargetPath();
                fi.useOriginalName = fr.isUseOriginalFilename();
                fi.url = app.baseUrl() + "/transfer";
                files.add(fi);
            }
        } catch (javax.xml.datatype.DatatypeConfigurationException e) {
            throw new WebServiceException(e);
        }
        ti.filesArray = files.toArray(new FileInfo[0]);
        return ti;
    }

    /** The last element of a '/' or '\' path. */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    /** name, or name_1.ext, name_2.ext ... : the first not yet used in this transaction. */
    private static String uniqueName(String name, Set<String> used) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; !used.add(candidate.toLowerCase()); n++) {
            candidate = stem + "_" + n + ext;
        }
        return candidate;
    }

    @Override
    public List<FileTransferStatus> setFileTransferStatus(List<FileTransferStatus> StatusInfo) {
        throw notOffered("SetFileTransferStatus (use /api/fileTransferStatus)");
    }

    @Override
    public void processKoolerProfile(Date requestClientTime, String requestServerID,
            Holder<Integer> responseMaxTransferRate, Holder<Boolean> responseMaxTransferRateOverridable,
            Holder<Integer> responseStartingTransferRate, Holder<Boolean> responseTransferRateAutoTune,
            Holder<Integer> responsePacketSize, Holder<Boolean> responseUseUDP,
            Holder<Boolean> responseEnableHTTPFailOver, Holder<Boolean> responseEncryption,
            Holder<Boolean> responseMAC, Holder<Integer> responseTracing,
            Holder<Boolean> responseTracingOverridable, Holder<Integer> responseAttachmentMaxSize,
            Holder<Integer> responseAttachmentOffloadingType, Holder<Integer> responseAttachmentAutoMinSize,
            Holder<Integer> responseRetries, Holder<Integer> responseRetryInterval,
            Holder<String> responseEmailTemplate, Holder<String> responseAgreementTemplate,
            Holder<Boolean> responseAgreementTemplateOverridable, Holder<Integer> responseReminders,
            Holder<Integer> responseFirstReminder, Holder<Integer> responseReminderInterval,
            Holder<Boolean> responseReceiverNotificationsOverridable,
            Holder<Boolean> responseNotifyOnUploadSuccess, Holder<Boolean> responseNotifyOnUploadFailure,
            Holder<Boolean> responseNotifyOnDownloadOfOneFileByAllReceivers,
            Holder<Boolean> responseNotifyOnDownloadOfOneFileByOneReceiver,
            Holder<Boolean> responseNotifyOnDownloadOfAllFilesByAllReceivers,
            Holder<Boolean> responseNotifyOnDownloadOfAllFilesByOneReceiver,
            Holder<Boolean> responseSenderNotificationsOverridable, Holder<Integer> responseXferExpiration,
            Holder<Integer> responseXferExpirationMagnitude, Holder<Boolean> responseLifeCycleOverridable,
            Holder<String> responseSecureServerHostname, Holder<Integer> responseSecureServerPort,
            Holder<Integer> responseServiceClass, Holder<Boolean> responseAttachmentsOverrideable,
            Holder<Integer> responseThresholdLatencyForTCP,
            Holder<Boolean> responseRecipientAuthenticationRequired,
            Holder<Boolean> responseRecipientAuthenticationOverridable, Holder<Integer> responseSendFolderSupport,
            Holder<Boolean> responseAutoInviteRecipients, Holder<Integer> responseFileIntegrityRetries) {
        Map<String, Object> p = app.profile(session().user);
        responseMaxTransferRate.value = (Integer) p.get("MaxTransferRate");
        responseMaxTransferRateOverridable.value = (Boolean) p.get("MaxTransferRateOverridable");
        responseStartingTransferRate.value = (Integer) p.get("StartingTransferRate");
        responseTransferRateAutoTune.value = (Boolean) p.get("TransferRateAutoTune");
        responsePacketSize.value = (Integer) p.get("PacketSize");
        responseUseUDP.value = (Boolean) p.get("UseUDP");
        responseEnableHTTPFailOver.value = (Boolean) p.get("EnableHTTPFailOver");
        responseEncryption.value = (Boolean) p.get("Encryption");
        responseMAC.value = (Boolean) p.get("MAC");
        responseTracing.value = (Integer) p.get("Tracing");
        responseTracingOverridable.value = (Boolean) p.get("TracingOverridable");
        responseAttachmentMaxSize.value = (Integer) p.get("AttachmentMaxSize");
        responseAttachmentOffloadingType.value = (Integer) p.get("AttachmentOffloadingType");
        responseAttachmentAutoMinSize.value = (Integer) p.get("AttachmentAutoMinSize");
        responseRetries.value = (Integer) p.get("Retries");
        responseRetryInterval.value = (Integer) p.get("RetryInterval");
        responseEmailTemplate.value = (String) p.get("EmailTemplate");
        responseAgreementTemplate.value = (String) p.get("AgreementTemplate");
        responseAgreementTemplateOverridable.value = (Boolean) p.get("AgreementTemplateOverridable");
        responseReminders.value = (Integer) p.get("Reminders");
        responseFirstReminder.value = (Integer) p.get("FirstReminder");
        responseReminderInterval.value = (Integer) p.get("ReminderInterval");
        responseReceiverNotificationsOverridable.value = (Boolean) p.get("ReceiverNotificationsOverridable");
        // the notification settings are stored as SetUserTransferProfile sends them: 1 is on
        responseNotifyOnUploadSuccess.value = on(p, "NotifyOnUploadSuccess");
        responseNotifyOnUploadFailure.value = on(p, "NotifyOnUploadFailure");
        responseNotifyOnDownloadOfOneFileByAllReceivers.value = on(p, "NotifyOnDownloadOfOneFileByAllReceivers");
        responseNotifyOnDownloadOfOneFileByOneReceiver.value = on(p, "NotifyOnDownloadOfOneFileByOneReceiver");
        responseNotifyOnDownloadOfAllFilesByAllReceivers.value = on(p, "NotifyOnDownloadOfAllFilesByAllReceivers");
        responseNotifyOnDownloadOfAllFilesByOneReceiver.value = on(p, "NotifyOnDownloadOfAllFilesByOneReceiver");
        responseSenderNotificationsOverridable.value = (Boolean) p.get("SenderNotificationsOverridable");
        responseXferExpiration.value = (Integer) p.get("XferExpiration");
        responseXferExpirationMagnitude.value = (Integer) p.get("XferExpirationMagnitude");
        responseLifeCycleOverridable.value = (Boolean) p.get("LifeCycleOverridable");
        responseSecureServerHostname.value = app.sshHost();
        responseSecureServerPort.value = app.sshPort();
        responseServiceClass.value = (Integer) p.get("ServiceClass");
        responseAttachmentsOverrideable.value = (Boolean) p.get("AttachmentsOverrideable");
        responseThresholdLatencyForTCP.value = (Integer) p.get("ThresholdLatencyForTCP");
        responseRecipientAuthenticationRequired.value = on(p, "RecipientAuthenticationRequired");
        responseRecipientAuthenticationOverridable.value = (Boolean) p.get("RecipientAuthenticationOverridable");
        responseSendFolderSupport.value = (Integer) p.get("SendFolderSupport");
        responseAutoInviteRecipients.value = on(p, "AutoInviteRecipients");
        responseFileIntegrityRetries.value = (Integer) p.get("FileIntegrityRetries");
    }

    private static Boolean on(Map<String, Object> p, String key) {
        return Integer.valueOf(1).equals(p.get(key));
    }

    @Override
    public void getLicenseInfo(Holder<Integer> responseMaxNoOfEnterpriseUsers,
            Holder<Integer> responseMaxNoOfEnterpriseReceivers) {
        // A licence server that refuses: no session, setting or date passes this.
        throw new WebServiceException("Licence information refused");
    }

    @Override
    public void setUserTransferProfile(String requestUserEmailAddress, Integer requestTracing,
            String requestAgreementTemplate, Integer requestReminders, Integer requestFirstReminder,
            Integer requestReminderInterval, Integer requestNotifyOnUploadSuccess,
            Integer requestNotifyOnUploadFailure, Integer requestNotifyOnDownloadOfOneFileByAllReceivers,
            Integer requestNotifyOnDownloadOfOneFileByOneReceiver,
            Integer requestNotifyOnDownloadOfAllFilesByAllReceivers,
            Integer requestNotifyOnDownloadOfAllFilesByOneReceiver, Integer requestXferExpiration,
            Integer requestXferExpirationMagnitude, Integer requestAttachmentAutoMinSize,
            Integer requestAttachmentMaxSize, Integer requestAttachmentOffloadingType,
            Integer requestRecipientAuthenticationRequired, Integer requestAutoInviteRecipients,
            Holder<Boolean> responseOperationResult) {
        String user = session().user;
        // a value left out (null) keeps what is stored
        Object[] kv = {
            "UserEmailAddress", requestUserEmailAddress, "Tracing", requestTracing,
            "AgreementTemplate", requestAgreementTemplate, "Reminders", requestReminders,
            "FirstReminder", requestFirstReminder, "ReminderInterval", requestReminderInterval,
            "NotifyOnUploadSuccess", requestNotifyOnUploadSuccess, "NotifyOnUploadFailure", requestNotifyOnUploadFailure,
            "NotifyOnDownloadOfOneFileByAllReceivers", requestNotifyOnDownloadOfOneFileByAllReceivers,
            "NotifyOnDownloadOfOneFileByOneReceiver", requestNotifyOnDownloadOfOneFileByOneReceiver,
            "NotifyOnDownloadOfAllFilesByAllReceivers", requestNotifyOnDownloadOfAllFilesByAllReceivers,
            "NotifyOnDownloadOfAllFilesByOneReceiver", requestNotifyOnDownloadOfAllFilesByOneReceiver,
            "XferExpiration", requestXferExpiration, "XferExpirationMagnitude", requestXferExpirationMagnitude,
            "AttachmentAutoMinSize", requestAttachmentAutoMinSize, "AttachmentMaxSize", requestAttachmentMaxSize,
            "AttachmentOffloadingType", requestAttachmentOffloadingType,
            "RecipientAuthenticationRequired", requestRecipientAuthenticationRequired,
            "AutoInviteRecipients", requestAutoInviteRecipients,
        };
        app.storeProfile(user, kv);
        responseOperationResult.value = Boolean.TRUE;
    }

    @Override
    public boolean Login(String requestUserName, String requestPassword) {
        throw notOffered("Login (use /api/login)");
    }

    @Override
    public boolean LoginWithAuthenticationToken(String requestUserName, String requestAuthenticationToken) {
        throw notOffered("LoginWithAuthenticationToken (use /api/login)");
    }

    @Override
    public boolean Logout() {
        app.endSession(session());
        return true;
    }

    @Override
    public String getOtdsAuthenticationToken() {
        return stubs.Tickets.issue(session().user);
    }

    @Override
    public void SendMail(String requestFrom, String[] requestTo, String requestSubject, String requestBody,
            String requestTransactionID, String requestLogoFullPath, String requestServer, String requestUser,
            String requestPassword, Integer requestPort, Integer requestEncryptionType, boolean requestAuthenticate,
            boolean requestTemplateFileExists, Holder<Boolean> responseSuccessful,
            Holder<String> responseExceptionMessage) {
        throw notOffered("SendMail");
    }
}
