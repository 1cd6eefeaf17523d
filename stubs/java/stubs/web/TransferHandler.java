/*
 * Stand-in (stubs/) for the transfer server web application's HTTP transfer URL
 * (Manager.setHttpTransferURL, served at /<context>/transfer). Only the connection check is
 * answered here: a request with header "Accept-otmft-action: CheckConnection" gets 200 and an
 * empty body. Anything else gets 501 until uploads and downloads are added here.
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Path;

public class TransferHandler implements HttpHandler {
    protected final WebAppStub app;
    protected final Path rootFolder;

    public TransferHandler(WebAppStub app, Path rootFolder) {
        this.app = app;
        this.rootFolder = rootFolder;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String action = ex.getRequestHeaders().getFirst("Accept-otmft-action");
            if ("CheckConnection".equalsIgnoreCase(action)) {
                ex.sendResponseHeaders(200, -1);
            } else {
                ex.sendResponseHeaders(501, -1);
            }
        }
    }
}
