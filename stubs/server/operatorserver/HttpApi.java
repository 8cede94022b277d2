// Stand-in for the operator's HTTP API, the part the app's profile.ProfileStorage uses:
// UploadDownloadFile.do (chat files) and profilePictureHandler.do (profile pictures, nickname
// and email). Requests and replies are the ones ProfileStorage, ims/transfer/FileDownloader and
// ProgressMultipartEntity make and read.
package operatorserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The HTTP API on 127.0.0.1. Every request carries user, password and nonce (query or form
 * parts); password must be the MD5 hex of nonce + user + the user's password, else the reply is
 * status 401. Text replies are "&lt;r&gt;status=N,name=value,...&lt;/r&gt;" with URL-encoded
 * values.
 * <ul>
 * <li>.../UploadDownloadFile.do, multipart with part "file": keeps the file, replies status 200
 * and fileName, the name to download it by.</li>
 * <li>.../UploadDownloadFile.do?fileName=..: the kept file's bytes, or status 404.</li>
 * <li>.../profilePictureHandler.do, multipart with part "file": the user's new picture, status
 * 200.</li>
 * <li>.../profilePictureHandler.do?fileName=number: that number's picture as image/jpeg, or
 * status 404.</li>
 * <li>.../profilePictureHandler.do?nickname=..&amp;email=..: stores them, status 200.</li>
 * <li>.../profilePictureHandler.do with credentials only: status 200, nickname, email and
 * photoUrl ("null" when unset).</li>
 * </ul>
 */
final class HttpApi {

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File files;
    private final File pictures;
    private final Map<String, String> users;
    private final Map<String, String> nicknames = new ConcurrentHashMap<>();
    private final Map<String, String> emails = new ConcurrentHashMap<>();
    private final AtomicLong uploads = new AtomicLong();

    HttpApi(int port, File folder, Map<String, String> users) throws IOException {
        this.users = users;
        files = new File(folder, "files");
        pictures = new File(folder, "pictures");
        files.mkdirs();
        pictures.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, "<r>status=500</r>");
            } finally {
                exchange.close();
            }
        });
    }

    void start() {
        server.start();
    }

    void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, MultipartForm.Part> form = contentType != null && contentType.startsWith("multipart/form-data")
                ? MultipartForm.parse(body, contentType) : new HashMap<>();
        for (Map.Entry<String, MultipartForm.Part> part : form.entrySet()) {
            if (part.getValue().fileName == null) {
                params.put(part.getKey(), part.getValue().text());
            }
        }
        boolean fileTransfer = path.endsWith("/UploadDownloadFile.do");
        if (!fileTransfer && !path.endsWith("/profilePictureHandler.do")) {
            reply(exchange, 404, "<r>status=404</r>");
            return;
        }
        String user = params.get("user");
        if (!isSigned(user, params.get("password"), params.get("nonce"))) {
            reply(exchange, 200, "<r>status=401</r>");
            return;
        }
        MultipartForm.Part upload = form.get("file");
        String fileName = params.get("fileName");
        if (fileTransfer && upload != null) {
            String name = uploads.incrementAndGet() + "-" + upload.fileName.replaceAll("[^A-Za-z0-9._-]", "_");
            Files.write(new File(files, name).toPath(), upload.data);
            reply(exchange, 200, "<r>status=200,fileName=" + encode(name) + "</r>");
        } else if (fileTransfer) {
            sendFile(exchange, files, fileName, "application/octet-stream");
        } else if (upload != null) {
            Files.write(new File(pictures, user + ".jpg").toPath(), upload.data);
            reply(exchange, 200, "<r>status=200</r>");
        } else if (fileName != null) {
            sendFile(exchange, pictures, fileName + ".jpg", "image/jpeg");
        } else if (params.containsKey("nickname")) {
            nicknames.put(user, params.get("nickname"));
            emails.put(user, params.containsKey("email") ? params.get("email") : "");
            reply(exchange, 200, "<r>status=200</r>");
        } else {
            String photoUrl = new File(pictures, user + ".jpg").exists()
                    ? "http://" + exchange.getRequestHeaders().getFirst("Host") + path + "?fileName=" + encode(user)
                    : "null";
            reply(exchange, 200, "<r>status=200,nickname=" + encode(valueOrNull(nicknames.get(user)))
                    + ",email=" + encode(valueOrNull(emails.get(user))) + ",photoUrl=" + encode(photoUrl) + "</r>");
        }
    }

    /** True when digest is the MD5 hex of nonce + user + user's password, as the app signs. */
    private boolean isSigned(String user, String digest, String nonce) {
        String password = user == null ? null : users.get(user);
        return password != null && digest != null && digest.equals(md5Hex(nonce + user + password));
    }

    /** Sends folder/name as contentType, or status 404 when there is no such file there. */
    private static void sendFile(HttpExchange exchange, File folder, String name, String contentType) throws IOException {
        File file = name == null ? null : new File(folder, name);
        if (file == null || !name.equals(file.getName()) || !file.isFile()) {
            reply(exchange, 200, "<r>status=404</r>");
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (query == null) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String valueOrNull(String value) {
        return value == null ? "null" : value;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
