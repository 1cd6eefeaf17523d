/*
 * Stand-in (stubs/) for the transfer server's SSH/SFTP service, on Apache MINA SSHD.
 *
 * Algorithms as the client needs them: diffie-hellman-group1-sha1, an ssh-dss host key (1024-bit
 * DSA, made at start), aes128-cbc, hmac-sha1, compression "zlib" (listed first) and "none".
 * Rekeying is off (the client cannot rekey); idle timeouts are off.
 *
 * Logins: "password" (users file), the service-ticket method
 * "otds@weldero.com" (stubs.Tickets.redeem must give the same user), the certificate method
 * "landlord_authentication@weldero.com". Global request "getLandlordCredentials@weldero.com".
 * Channels: "session" with subsystem "sftp" (rooted at rootFolder, plus the pause request
 * "transfer-paused@weldero.com") and pty-req + shell ("/bin/sh +m -i", stderr joined to stdout).
 *
 * Users file values read here (stubs.Users; the file is read again at each login and request):
 *   name=password                          password login
 *   server.trusted_certificates=p1,p2      PEM or DER X.509 files trusted for the certificate
 *                                          method (the presented certificate is accepted when it
 *                                          is valid today and equals one of them or is signed by
 *                                          one of them; the user name the client sends is not
 *                                          checked)
 *   server.landlord_credentials.<ticket>=resourceID,resourceKey,otdsAdminID,ticket
 *                                          the four strings the global request answers for <ticket>
 *   ("server" is a pseudo-user: it has no password line, so it cannot log in.)
 */
package stubs.ssh;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.SshConstants;
import org.apache.sshd.common.channel.RequestHandler;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.compression.BuiltinCompressions;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.session.ConnectionService;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.AbstractUserAuth;
import org.apache.sshd.server.auth.AbstractUserAuthFactory;
import org.apache.sshd.server.auth.UserAuth;
import org.apache.sshd.server.auth.password.UserAuthPasswordFactory;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.server.SftpSubsystem;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import stubs.Tickets;
import stubs.Users;

public class SshServerStub {
    static final String TICKET_METHOD = "otds@weldero.com";
    static final String LANDLORD_METHOD = "landlord_authentication@weldero.com";
    static final String LANDLORD_REQUEST = "getLandlordCredentials@weldero.com";
    static final String PAUSE_EXTENSION = "transfer-paused@weldero.com";
    /** The certificate method's "key acceptable" reply (the client waits for 67, Authenticate). */
    static final byte SSH_MSG_USERAUTH_LANDLORD_OK = 67;

    private final SshServer server;
    private final Path usersFile;
    private final List<String> pauseRequests = Collections.synchronizedList(new ArrayList<>());

    private SshServerStub(SshServer server, Path usersFile) {
        this.server = server;
        this.usersFile = usersFile;
    }

    public static SshServerStub start(String host, int port, Path usersFile, Path rootFolder) throws IOException {
        KeyPair hostKey;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("DSA");
            gen.initialize(1024);
            hostKey = gen.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }

        SshServer sshd = ServerBuilder.builder()
                .keyExchangeFactories(NamedFactory.setUpTransformedFactories(false,
                        List.of(BuiltinDHFactories.dhg1), ServerBuilder.DH2KEX))
                .signatureFactories(List.of(BuiltinSignatures.dsa))
                .cipherFactories(List.of(BuiltinCiphers.aes128cbc))
                .macFactories(List.of(BuiltinMacs.hmacsha1))
                .compressionFactories(List.of(BuiltinCompressions.zlib, BuiltinCompressions.none))
                .build();
        SshServerStub stub = new SshServerStub(sshd, usersFile);

        sshd.setHost(host);
        sshd.setPort(port);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey));

        CoreModuleProperties.REKEY_BYTES_LIMIT.set(sshd, 0L);
        CoreModuleProperties.REKEY_TIME_LIMIT.set(sshd, Duration.ZERO);
        CoreModuleProperties.REKEY_PACKETS_LIMIT.set(sshd, 0L);
        CoreModuleProperties.REKEY_BLOCKS_LIMIT.set(sshd, Long.MAX_VALUE);
        CoreModuleProperties.IDLE_TIMEOUT.set(sshd, Duration.ZERO);
        CoreModuleProperties.NIO2_READ_TIMEOUT.set(sshd, Duration.ZERO);

        sshd.setPasswordAuthenticator((user, password, session) -> stub.users().check(user, password));
        sshd.setUserAuthFactories(List.of(
                UserAuthPasswordFactory.INSTANCE,
                new AbstractUserAuthFactory(TICKET_METHOD) {
                    @Override
                    public UserAuth createUserAuth(ServerSession session) {
                        return new TicketAuth();
                    }
                },
                new AbstractUserAuthFactory(LANDLORD_METHOD) {
                    @Override
                    public UserAuth createUserAuth(ServerSession session) {
                        return stub.new LandlordAuth();
                    }
                }));

        List<RequestHandler<ConnectionService>> handlers = new ArrayList<>(ServerBuilder.DEFAULT_GLOBAL_REQUEST_HANDLERS);
        handlers.add(0, stub::landlordCredentials);
        sshd.setGlobalRequestHandlers(handlers);

        Files.createDirectories(rootFolder);
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(rootFolder.toAbsolutePath()));
        sshd.setSubsystemFactories(List.of(stub.new PauseAwareSftpFactory()));
        // MINA runs "/bin/sh -c <command>"; stderr is joined to stdout since the client reads
        // channel data only (no extended data)
        sshd.setShellFactory(new ProcessShellFactory("exec /bin/sh +m -i 2>&1", "/bin/sh", "+m", "-i"));

        sshd.start();
        return stub;
    }

    public int getPort() {
        return server.getPort();
    }

    public void close() {
        try {
            server.stop(true);
        } catch (IOException e) {
            // ignored: the server is going away
        }
    }

    /** The transfer instance ids received with the pause request, in order. */
    public List<String> pauseRequests() {
        synchronized (pauseRequests) {
            return new ArrayList<>(pauseRequests);
        }
    }

    /** Arguments: port usersFile rootFolder. Binds 127.0.0.1, prints the port, runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: SshServerStub port usersFile rootFolder");
            System.exit(2);
        }
        SshServerStub stub = start("127.0.0.1", Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
        System.out.println(stub.getPort());
        System.out.flush();
        Thread.currentThread().join();
    }

    Users users() {
        try {
            return new Users(usersFile);
        } catch (IOException e) {
            throw new IllegalStateException("users file " + usersFile + ": " + e, e);
        }
    }

    /*
     * Global request as the client sends it (SSHConnection.sendLandlordCredentialReqPacket):
     * string name, string ticket, byte want_reply (the flag after the ticket). MINA has already
     * taken the first byte of the ticket's length as want_reply, so the ticket is read from one
     * byte back, and the reply is always sent: success with four strings (Manager reads resource
     * ID, resource key, OTDS admin ID, ticket), failure for an unknown ticket.
     */
    private RequestHandler.Result landlordCredentials(ConnectionService service, String request, boolean wantReply,
            Buffer buffer) throws Exception {
        if (!LANDLORD_REQUEST.equals(request)) {
            return RequestHandler.Result.Unsupported;
        }
        buffer.rpos(buffer.rpos() - 1);
        String ticket = buffer.getString();
        String value = users().value("server", "landlord_credentials." + ticket);
        Session session = service.getSession();
        Buffer reply;
        if (value == null) {
            reply = session.createBuffer(SshConstants.SSH_MSG_REQUEST_FAILURE, 0);
        } else {
            reply = session.createBuffer(SshConstants.SSH_MSG_REQUEST_SUCCESS, 256);
            String[] parts = value.split(",", 4);
            for (int i = 0; i < 4; i++) {
                reply.putString(i < parts.length ? parts[i].trim() : "");
            }
        }
        session.writePacket(reply);
        return RequestHandler.Result.Replied;
    }

    /** "otds@weldero.com": one string, the service ticket, which must belong to the user. */
    static class TicketAuth extends AbstractUserAuth {
        TicketAuth() {
            super(TICKET_METHOD);
        }

        @Override
        protected Boolean doAuth(Buffer buffer, boolean init) {
            String ticket = buffer.getString();
            String owner = Tickets.redeem(ticket);
            return owner != null && owner.equals(getUsername());
        }
    }

    /*
     * "landlord_authentication@weldero.com" (Authenticate.sendLandlordAuthValidateUserAuthPacket):
     * boolean signed, string algorithm, string key blob, string certificate (X.509 DER), and when
     * signed, string signature (string algorithm name, string raw Java signature). The client signs
     * string session id, byte 50, string user, string "ssh-connection", string method, byte 1,
     * string algorithm, string key blob, string certificate, with SHA1withRSA or SHA1withDSA.
     */
    class LandlordAuth extends AbstractUserAuth {
        LandlordAuth() {
            super(LANDLORD_METHOD);
        }

        @Override
        protected Boolean doAuth(Buffer buffer, boolean init) throws Exception {
            boolean signed = buffer.getBoolean();
            String alg = buffer.getString();
            byte[] blob = buffer.getBytes();
            byte[] certBytes = buffer.getBytes();
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certBytes));
            if (!isTrusted(cert)) {
                return false;
            }
            ServerSession session = getServerSession();
            if (!signed) {
                Buffer ok = session.createBuffer(SSH_MSG_USERAUTH_LANDLORD_OK, alg.length() + blob.length + 16);
                ok.putString(alg);
                ok.putBytes(blob);
                session.writePacket(ok);
                return null;
            }
            Buffer sigBlob = new ByteArrayBuffer(buffer.getBytes());
            sigBlob.getString();
            byte[] sig = sigBlob.getBytes();

            Buffer data = new ByteArrayBuffer();
            data.putBytes(session.getSessionId());
            data.putByte((byte) 50);
            data.putString(getUsername());
            data.putString(getService());
            data.putString(LANDLORD_METHOD);
            data.putBoolean(true);
            data.putString(alg);
            data.putBytes(blob);
            data.putBytes(certBytes);

            PublicKey key = cert.getPublicKey();
            java.security.Signature verifier = java.security.Signature.getInstance(
                    "DSA".equals(key.getAlgorithm()) ? "SHA1withDSA" : "SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(data.array(), data.rpos(), data.available());
            return verifier.verify(sig);
        }
    }

    private boolean isTrusted(X509Certificate cert) {
        String list = users().value("server", "trusted_certificates");
        if (list == null) {
            return false;
        }
        try {
            cert.checkValidity();
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (String name : list.split(",")) {
                if (name.isBlank()) {
                    continue;
                }
                try (InputStream in = Files.newInputStream(Paths.get(name.trim()))) {
                    for (java.security.cert.Certificate c : factory.generateCertificates(in)) {
                        X509Certificate trusted = (X509Certificate) c;
                        if (trusted.equals(cert)) {
                            return true;
                        }
                        if (trusted.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                            try {
                                cert.verify(trusted.getPublicKey());
                                return true;
                            } catch (GeneralSecurityException e) {
                                // not signed by this one
                            }
                        }
                    }
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            return false;
        }
        return false;
    }

    /** SFTP with the pause request: string transfer instance id, answered with STATUS OK. */
    class PauseAwareSftpFactory extends SftpSubsystemFactory {
        @Override
        public Command createSubsystem(ChannelSession channel) throws IOException {
            SftpSubsystem subsystem = new SftpSubsystem(channel, this) {
                @Override
                protected void executeExtendedCommand(Buffer buffer, int id, String extension) throws IOException {
                    if (!PAUSE_EXTENSION.equals(extension)) {
                        super.executeExtendedCommand(buffer, id, extension);
                        return;
                    }
                    pauseRequests.add(buffer.getString());
                    sendStatus(prepareReply(buffer), id, SftpConstants.SSH_FX_OK, "");
                }
            };
            getRegisteredListeners().forEach(subsystem::addSftpEventListener);
            return subsystem;
        }
    }
}
