/*
 * Stand-in (stubs/) for the transfer server's web application, on the JDK HTTP server, bound to
 * the given host (127.0.0.1). Under /<context>:
 *   MFTWSCS                 SOAP service MFT (MftEndpoint, jaxws-rt Endpoint), WSDL at ?wsdl
 *   api/login               POST {"UserID","Password"} (checked against the users file) or GET
 *                           with header X-UserToken of a live session; answers 200
 *                           {"UserToken":...} with "Set-Cookie: JSESSIONID=<id>; Path=/<context>",
 *                           else 401
 *   api/fileTransferStatus  POST of Manager's hand-built JSON status record (X-UserToken of a live
 *                           session, else 401); see FileTransferStatusHandler for the answers
 *   transfer                the HTTP transfer URL (TransferHandler)
 * A session (JSESSIONID + user token) lives until the SOAP Logout. The users file (stubs.Users) is
 * read again at each login and profile request (profile values: "name.profile.Key=value"). Profiles (SetUserTransferProfile) and file states are kept in memory.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.ws.Endpoint;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import stubs.Users;
import stubs.ssh.SshServerStub;

public class WebAppStub {
    /** One login: the JSESSIONID cookie value, the user token, the user. */
    public static final class Session {
        final String id;
        final String token;
        final String user;

        Session(String id, String token, String user) {
            this.id = id;
            this.token = token;
            this.user = user;
        }
    }

    /** What the profile operation answers when the user has stored nothing (SetUserTransferProfile). */
    private static final Map<String, Object> DEFAULT_PROFILE = new LinkedHashMap<>();
    static {
        Object[] kv = {
            "MaxTransferRate", 100000, "MaxTransferRateOverridable", true, "StartingTransferRate", 10000,
            "TransferRateAutoTune", true, "PacketSize", 1400, "UseUDP", false, "EnableHTTPFailOver", false,
            "Encryption", true, "MAC", true, "Tracing", 0, "TracingOverridable", true,
            "AttachmentMaxSize", 2048, "AttachmentOffloadingType", 1, "AttachmentAutoMinSize", 0,
            "Retries", 3, "RetryInterval", 1, "EmailTemplate", "", "AgreementTemplate", "",
            "AgreementTemplateOverridable", true, "Reminders", 0, "FirstReminder", 0, "ReminderInterval", 0,
            "ReceiverNotificationsOverridable", true, "NotifyOnUploadSuccess", 0, "NotifyOnUploadFailure", 0,
            "NotifyOnDownloadOfOneFileByAllReceivers", 0, "NotifyOnDownloadOfOneFileByOneReceiver", 0,
            "NotifyOnDownloadOfAllFilesByAllReceivers", 0, "NotifyOnDownloadOfAllFilesByOneReceiver", 0,
            "SenderNotificationsOverridable", true, "XferExpiration", 7, "XferExpirationMagnitude", 0,
            "LifeCycleOverridable", true, "ServiceClass", 0, "AttachmentsOverrideable", true,
            "ThresholdLatencyForTCP", 10, "RecipientAuthenticationRequired", 0,
            "RecipientAuthenticationOverridable", true, "SendFolderSupport", 0, "AutoInviteRecipients", 0,
            "FileIntegrityRetries", 2, "UserEmailAddress", "",
        };
        for (int i = 0; i < kv.length; i += 2) {
            DEFAULT_PROFILE.put((String) kv[i], kv[i + 1]);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService executor;
    private final String host;
    private final String context;
    private final Path usersFile;
    private final String sshHost;
    private final int sshPort;
    private Endpoint endpoint;
    private final AtomicLong ids = new AtomicLong();
    private final Map<String, Session> sessionsById = new ConcurrentHashMap<>();
    private final Map<String, Session> sessionsByToken = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> profiles = new HashMap<>();
    final FileTransferStatusHandler fileStates = new FileTransferStatusHandler(this);

    private WebAppStub(HttpServer server, ExecutorService executor, String host, String context, Path usersFile,
            String sshHost, int sshPort) {
        this.server = server;
        this.executor = executor;
        this.host = host;
        this.context = context;
        this.usersFile = usersFile;
        this.sshHost = sshHost;
        this.sshPort = sshPort;
    }

    /**
     * Starts the web application on host:port (0: a free port) under /context (not empty), with
     * the users file shared with the SSH stand-in, whose host and port the profile operation
     * gives, and rootFolder for the HTTP transfer URL.
     */
    public static WebAppStub start(String host, int port, String context, Path usersFile,
            String sshHost, int sshPort, Path rootFolder) throws IOException {
        String ctx = context.replaceAll("^/+|/+$", "");
        if (ctx.isEmpty()) {
            throw new IllegalArgumentException("the context path must not be empty");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "WebAppStub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        WebAppStub app = new WebAppStub(server, executor, host, ctx, usersFile, sshHost, sshPort);
        server.createContext("/" + ctx + "/api/login", app::login);
        server.createContext("/" + ctx + "/api/fileTransferStatus", app.fileStates);
        server.createContext("/" + ctx + "/transfer", new TransferHandler(rootFolder));
        app.endpoint = Endpoint.create(new MftEndpoint(app));
        app.endpoint.publish(server.createContext("/" + ctx + "/MFTWSCS"));
        server.start();
        return app;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void close() {
        endpoint.stop();
        server.stop(0);
        executor.shutdownNow();
    }

    /** The state last recorded for a file by /api/fileTransferStatus ("Started", ...), or null. */
    public String fileStatus(String fileId) {
        return fileStates.status(fileId);
    }

    /** From now on every status for this file is answered 301 (expired). */
    public void expire(String fileId) {
        fileStates.mark(fileId, FileTransferStatusHandler.EXPIRED);
    }

    /** From now on every status for this file is answered 303 (recalled). */
    public void recall(String fileId) {
        fileStates.mark(fileId, FileTransferStatusHandler.RECALLED);
    }

    String baseUrl() {
        return "http://" + host + ":" + getPort() + "/" + context;
    }

    String sshHost() {
        return sshHost;
    }

    int sshPort() {
        return sshPort;
    }

    String newId(String prefix) {
        return prefix + ids.incrementAndGet();
    }

    /**
     * The defaults, then the user's values "name.profile.Key=value" of the users file (e.g.
     * alice.profile.EnableHTTPFailOver=true), then what SetUserTransferProfile stored.
     */
    synchronized Map<String, Object> profile(String user) {
        Map<String, Object> p = new HashMap<>(DEFAULT_PROFILE);
        try {
            Users users = new Users(usersFile);
            for (Map.Entry<String, Object> e : DEFAULT_PROFILE.entrySet()) {
                String v = users.value(user, "profile." + e.getKey());
                if (v != null) {
                    p.put(e.getKey(), e.getValue() instanceof Boolean ? (Object) Boolean.valueOf(v)
                            : e.getValue() instanceof Integer ? (Object) Integer.valueOf(v) : v);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("users file " + usersFile + ": " + e, e);
        }
        p.putAll(profiles.getOrDefault(user, Map.of()));
        return p;
    }

    /** Stores the non-null values of the key/value pairs kv in the user's profile. */
    synchronized void storeProfile(String user, Object[] kv) {
        Map<String, Object> p = profiles.computeIfAbsent(user, u -> new HashMap<>());
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                p.put((String) kv[i], kv[i + 1]);
            }
        }
    }

    /** The live session a Cookie header names with JSESSIONID, or null. */
    Session sessionOfCookie(String cookieHeader) {
        for (String part : cookieHeader.split(";")) {
            String[] nv = part.trim().split("=", 2);
            if (nv.length == 2 && nv[0].equals("JSESSIONID")) {
                Session s = sessionsById.get(nv[1]);
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    /** The live session of an X-UserToken header (sent URL-encoded), or null. */
    Session sessionOfToken(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("X-UserToken");
        return token == null ? null : sessionsByToken.get(URLDecoder.decode(token, StandardCharsets.UTF_8));
    }

    void endSession(Session s) {
        sessionsById.remove(s.id);
        sessionsByToken.remove(s.token);
    }

    private static String random() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private void login(HttpExchange ex) throws IOException {
        try (ex) {
            Session s = null;
            if ("POST".equals(ex.getRequestMethod())) {
                String user = null;
                String password = null;
                try {
                    JSONObject o = (JSONObject) new JSONParser().parse(body(ex));
                    user = (String) o.get("UserID");
                    password = (String) o.get("Password");
                } catch (Exception e) {
                    // not a JSON object with strings: refused below
                }
                if (new Users(usersFile).check(user, password)) {
                    s = new Session(random(), random(), user);
                    sessionsById.put(s.id, s);
                    sessionsByToken.put(s.token, s);
                }
            } else if ("GET".equals(ex.getRequestMethod())) {
                s = sessionOfToken(ex);
            }
            if (s == null) {
                ex.sendResponseHeaders(401, -1);
                return;
            }
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/" + context);
            JSONObject answer = new JSONObject();
            answer.put("UserToken", s.token);
            sendJson(ex, 200, answer.toJSONString());
        }
    }

    static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /**
     * Starts the SSH/SFTP stand-in and the web application in one JVM (service tickets pass
     * between them in memory), both on 127.0.0.1, sharing the users file and the root folder.
     * Arguments: webPort sshPort usersFile rootFolder [context, default "mft"]. Prints both ports.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 4 && args.length != 5) {
            System.err.println("usage: WebAppStub webPort sshPort usersFile rootFolder [context]");
            System.exit(2);
        }
        Path users = Paths.get(args[2]);
        Path root = Paths.get(args[3]);
        String ctx = args.length == 5 ? args[4] : "mft";
        SshServerStub ssh = SshServerStub.start("127.0.0.1", Integer.parseInt(args[1]), users, root);
        WebAppStub web = start("127.0.0.1", Integer.parseInt(args[0]), ctx, users, "127.0.0.1", ssh.getPort(), root);
        System.out.println("ssh " + ssh.getPort());
        System.out.println("web " + web.baseUrl() + "/MFTWSCS?wsdl");
        System.out.flush();
        Thread.currentThread().join();
    }
}
