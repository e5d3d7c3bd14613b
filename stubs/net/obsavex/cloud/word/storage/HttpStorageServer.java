// Stand-in for the HTTP storage server that receives exported files: saves the multipart "file" part under its folder by the "fileName" or "filename" part.
package net.obsavex.cloud.word.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class HttpStorageServer {

    private final HttpServer server;
    private final File folder;

    /** Listens on 127.0.0.1; port 0 takes a free port. */
    public HttpStorageServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::receive);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
    }

    public File getFolder() {
        return folder;
    }

    public void stop() {
        server.stop(0);
    }

    private void receive(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer = "saved";
        try {
            byte[] file = null;
            String name = null;
            FileItemIterator parts = new FileUpload().getItemIterator(context(exchange));
            while (parts.hasNext()) {
                FileItemStream part = parts.next();
                try (InputStream in = part.openStream()) {
                    if ("file".equals(part.getFieldName())) {
                        file = IOUtils.toByteArray(in);
                    } else if ("fileName".equalsIgnoreCase(part.getFieldName())) {
                        name = Streams.asString(in, "UTF-8");
                    }
                }
            }
            if (file == null || name == null) {
                code = 400;
                answer = "a file part and a fileName part are needed";
            } else {
                File target = new File(folder, name);
                target.getParentFile().mkdirs();
                FileUtils.writeByteArrayToFile(target, file);
            }
        } catch (Exception e) {
            code = 500;
            answer = e.toString();
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static RequestContext context(final HttpExchange exchange) {
        return new RequestContext() {
            public String getCharacterEncoding() {
                return "UTF-8";
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            @Deprecated
            public int getContentLength() {
                return -1;
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        };
    }
}
