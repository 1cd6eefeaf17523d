/*
 * Stand-in (stubs/) for the transfer server web application's /<context>/api/fileTransferStatus.
 * Takes the JSON record Manager.internalSetFileTransferStatusUsingREST builds by hand
 * ("UserID", "ID", "Activity", "Status", "SenderID", "ServerID", "ClientPath", "TransactionID",
 * "SISHash"; Windows paths arrive with single backslashes, so every backslash is doubled before
 * parsing) and keeps each file's state by "ID". Needs the X-UserToken of a live session, else 401;
 * a body without "ID" or "Status" gets 400. Answers, in this order (the refusals are HTTP 409, not
 * the 3xx codes themselves, which HttpURLConnection would take for redirects; Manager reads only
 * the header):
 *   409 + "X-Error-Number: 301"  the file was marked expired (WebAppStub.expire)
 *   409 + "X-Error-Number: 303"  the file was marked recalled (WebAppStub.recall)
 *   409 + "X-Error-Number: 304"  "Started" for a file whose recorded state is "Completed"
 *                                (already uploaded); the state is kept
 *   200 {"SISStatus":"DUPLICATE"} the record carries a SISHash that another file whose state is
 *                                "Completed" has (the content is already stored); else
 *   200 {"SISStatus":"UNIQUE"}
 * On 200 the status is recorded, with the SISHash when one is sent.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class FileTransferStatusHandler implements HttpHandler {
    static final String EXPIRED = "Expired";
    static final String RECALLED = "Recalled";

    private static final class FileState {
        String status;
        String hash;
    }

    private final WebAppStub app;
    private final Map<String, FileState> files = new HashMap<>();

    FileTransferStatusHandler(WebAppStub app) {
        this.app = app;
    }

    synchronized String status(String fileId) {
        FileState f = files.get(fileId);
        return f == null ? null : f.status;
    }

    synchronized void mark(String fileId, String status) {
        files.computeIfAbsent(fileId, k -> new FileState()).status = status;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            if (app.sessionOfToken(ex) == null) {
                ex.sendResponseHeaders(401, -1);
                return;
            }
            JSONObject o;
            try {
                o = (JSONObject) new JSONParser().parse(WebAppStub.body(ex).replace("\\", "\\\\"));
            } catch (Exception e) {
                o = new JSONObject();
            }
            String id = (String) o.get("ID");
            String status = (String) o.get("Status");
            String hash = (String) o.get("SISHash");
            if (id == null || id.isEmpty() || status == null) {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            int error = 0;
            boolean duplicate = false;
            synchronized (this) {
                FileState f = files.computeIfAbsent(id, k -> new FileState());
                if (EXPIRED.equals(f.status)) {
                    error = 301;
                } else if (RECALLED.equals(f.status)) {
                    error = 303;
                } else if ("Completed".equalsIgnoreCase(f.status) && "Started".equalsIgnoreCase(status)) {
                    error = 304;
                } else {
                    if (hash != null && !hash.isEmpty()) {
                        for (FileState other : files.values()) {
                            duplicate |= other != f && hash.equals(other.hash) && "Completed".equalsIgnoreCase(other.status);
                        }
                        f.hash = hash;
                    }
                    f.status = status;
                }
            }
            if (error != 0) {
                ex.getResponseHeaders().set("X-Error-Number", Integer.toString(error));
                ex.sendResponseHeaders(409, -1);
                return;
            }
            WebAppStub.sendJson(ex, 200, "{\"SISStatus\":\"" + (duplicate ? "DUPLICATE" : "UNIQUE") + "\"}");
        }
    }
}
