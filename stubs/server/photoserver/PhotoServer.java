/*
 * Stand-in for the photo-management web server that the app uploads to and signs on at, which
 * can't be had here; written from the app's own calls (DataUploard, SingleSignOn, AppUtils).
 * It listens on 127.0.0.1 at the port it is given, with the accounts it is given:
 *  - upload: a multipart POST to a path ending in ".do" with the parts DataUploard sends
 *    (filedo[i], commentdo[i], volumeName, geolat, geolong, username, password, itemID,
 *    linkTitle, registUnit). With a known account it keeps what it received (uploads()) and
 *    answers "成功:<volume>:<photos>:<registUnit>:<item IDs>", one new item ("t" + 12 digits)
 *    for r0 and one per photo for r1; with a wrong account the answer starts with "失敗:".
 *  - single sign-on: a POST to "<container>/sso" with loginID and password: 200 and a new
 *    passcode for a known account, 401 otherwise.
 * Start it by hand (port, then user:password pairs):
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=photoserver.PhotoServer -Dexec.args="8080 user:password"
 */
package photoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PhotoServer {

    /** What one accepted upload carried: its text fields and its files, by part name. */
    public static class Upload {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    private final HttpServer server;
    private final Map<String, String> accounts;
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private long lastItem = 0;

    public PhotoServer(int port, Map<String, String> accounts) throws IOException {
        this.accounts = accounts;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public List<Upload> uploads() {
        return uploads;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                respond(exchange, 405, "POST only");
            } else if (path.endsWith(".do")) {
                upload(exchange);
            } else if (path.endsWith("/sso")) {
                signOn(exchange);
            } else {
                respond(exchange, 404, "not found: " + path);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            respond(exchange, 500, e.toString());
        }
    }

    private void upload(final HttpExchange exchange) throws Exception {
        Upload upload = new Upload();
        final byte[] body = exchange.getRequestBody().readAllBytes();
        List<FileItem> items = new FileUpload(new DiskFileItemFactory()).parseRequest(new RequestContext() {
            public String getCharacterEncoding() {
                return null;
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            public int getContentLength() {
                return -1;
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream(body);
            }
        });
        for (FileItem item : items) {
            if (item.isFormField()) {
                upload.fields.put(item.getFieldName(), item.getString());
            } else {
                upload.files.put(item.getFieldName(), item.get());
            }
        }
        if (!isKnown(upload.fields.get("username"), upload.fields.get("password"))) {
            respond(exchange, 200, "失敗:ユーザーIDまたはパスワードが正しくありません。");
            return;
        }
        uploads.add(upload);
        String unit = upload.fields.get("registUnit");
        int newItems = "r1".equals(unit) ? upload.files.size() : 1;
        StringBuilder answer = new StringBuilder("成功:" + upload.fields.get("volumeName") + ":" + upload.files.size() + ":" + unit);
        synchronized (this) {
            for (int i = 0; i < newItems; i++) {
                answer.append(String.format(":t%012d", ++lastItem));
            }
        }
        respond(exchange, 200, answer.toString());
    }

    private void signOn(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        if (isKnown(form.get("loginID"), form.get("password"))) {
            respond(exchange, 200, UUID.randomUUID().toString().replace("-", ""));
        } else {
            respond(exchange, 401, "unauthorized");
        }
    }

    private boolean isKnown(String user, String password) {
        return user != null && password != null && password.equals(accounts.get(user));
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            accounts.put(account[0], account[1]);
        }
        PhotoServer server = new PhotoServer(Integer.parseInt(args[0]), accounts);
        System.out.println("photo server stand-in on http://127.0.0.1:" + server.port() + "/");
    }
}
