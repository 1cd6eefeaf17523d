/*
 * Stand-in (stubs/) for the transfer server web application's HTTP transfer URL
 * (Manager.setHttpTransferURL, served at /<context>/transfer). The client (SSHsftp.httpPutFile and
 * httpGetFile over util.MFTHttpConnection) names everything in headers;
 * this wire format is fixed here and in SSHsftp:
 *   Accept-otmft-action: CheckConnection   any method; answered 200, empty body
 *   Accept-otmft-action: Upload            POST; body = the file's bytes (Content-Length)
 *   Accept-otmft-action: Download          GET; answered 200 with the file's bytes (Content-Length)
 *   otmft-file-name: <name>                the file, URL-encoded UTF-8 ('/' separates folders)
 *   otmft-transaction-id: <id>             optional: the file lives in the transaction's folder
 *                                          <root>/<id>/, else in <root>/
 * An upload is written to a temp file and moved in place only when the whole body arrived; it is
 * answered 200, empty body. A missing file is answered 404, a name outside the folder 400, an
 * unknown action 501, each with a one-line text body.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class TransferHandler implements HttpHandler {
    protected final Path rootFolder;

    public TransferHandler(Path rootFolder) {
        this.rootFolder = rootFolder;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String action = ex.getRequestHeaders().getFirst("Accept-otmft-action");
            if ("CheckConnection".equalsIgnoreCase(action)) {
                ex.sendResponseHeaders(200, -1);
            } else if ("Upload".equalsIgnoreCase(action) && "POST".equals(ex.getRequestMethod())) {
                Path file = file(ex);
                if (file != null) {
                    upload(ex, file);
                }
            } else if ("Download".equalsIgnoreCase(action) && "GET".equals(ex.getRequestMethod())) {
                Path file = file(ex);
                if (file != null) {
                    download(ex, file);
                }
            } else {
                text(ex, 501, "Unknown action: " + action);
            }
        }
    }

    /** The file the headers name, inside the transaction's folder; null after answering 400. */
    private Path file(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("otmft-file-name");
        String name = header == null ? null : URLDecoder.decode(header, StandardCharsets.UTF_8);
        String transaction = ex.getRequestHeaders().getFirst("otmft-transaction-id");
        Path root = rootFolder.toAbsolutePath().normalize();
        Path folder = transaction == null || transaction.isEmpty() ? root : root.resolve(transaction).normalize();
        Path file = name == null || name.isEmpty() ? null : folder.resolve(name).normalize();
        if (file == null || !folder.startsWith(root) || !file.startsWith(folder) || file.equals(folder)) {
            text(ex, 400, "Bad file name: " + name);
            return null;
        }
        return file;
    }

    private void upload(HttpExchange ex, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = Files.createTempFile(file.getParent(), ".upload", ".tmp");
        try (InputStream in = ex.getRequestBody()) {
            // a body cut short throws here, and nothing is stored
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
        ex.sendResponseHeaders(200, -1);
    }

    private void download(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            text(ex, 404, "No such file: " + rootFolder.toAbsolutePath().normalize().relativize(file));
            return;
        }
        long size = Files.size(file);
        // length -1 sends "Content-length: 0"; 0 would mean chunked, which the client does not read
        ex.sendResponseHeaders(200, size == 0 ? -1 : size);
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void text(HttpExchange ex, int code, String message) throws IOException {
        byte[] b = message.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
