// Stand-in for the school's API server (the real one can't be had here): records every
// request the app makes (form posts, the fancam multipart upload), serves the fancam
// palette / art catalogues and art images from a folder, and saves uploads there.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    public static final class Report {
        public final String endpoint;
        public final Map<String, String> fields;

        Report(String endpoint, Map<String, String> fields) {
            this.endpoint = endpoint;
            this.fields = Collections.unmodifiableMap(fields);
        }

        @Override
        public String toString() {
            return endpoint + " " + fields;
        }
    }

    public final List<Report> reports = new CopyOnWriteArrayList<>();

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor;
    private final AtomicInteger uploadCounter = new AtomicInteger();

    public ApiServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "apiserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public Report last(String endpoint) {
        for (int i = reports.size() - 1; i >= 0; i--) {
            Report report = reports.get(i);
            if (report.endpoint.equals(endpoint)) {
                return report;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> fields = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), fields);

            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String answer = "OK";
            if (path.startsWith("/art/")) {
                record(endpoint, fields);
                File file = new File(new File(folder, "art"), path.substring("/art/".length()));
                if (file.isFile()) {
                    send(exchange, 200, guessType(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
                answer = parseMultipart(body, boundary(contentType), fields);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), fields);
            }
            record(endpoint, fields);

            if (endpoint.equals("get_fancam_palette.php") || endpoint.equals("get_fancam_art.php")) {
                boolean palette = endpoint.equals("get_fancam_palette.php");
                File file = new File(folder, palette ? "fancam_palette.json" : "fancam_art.json");
                // With none held: an empty list of colours, and no art catalogue at all
                byte[] json = file.isFile() ? Files.readAllBytes(file.toPath()) : (palette ? "[]" : "").getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "application/json", json);
            } else {
                send(exchange, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void record(String endpoint, Map<String, String> fields) {
        Report report = new Report(endpoint, fields);
        reports.add(report);
        System.out.println("api: " + report);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // One request a connection, so that a stopped server leaves no kept-alive one to wait on
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static void parseForm(String text, Map<String, String> fields) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String contentType) {
        Matcher m = Pattern.compile("boundary=(\"?)([^\";]+)\\1").matcher(contentType);
        if (!m.find()) {
            throw new IllegalArgumentException("no boundary in " + contentType);
        }
        return m.group(2);
    }

    /** Parses the multipart body, saves the file parts, returns the path of the last saved file. */
    private String parseMultipart(byte[] body, String boundary, Map<String, String> fields) throws IOException {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        String saved = "OK";
        // The first delimiter has no leading CRLF.
        int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        if (pos >= 0) {
            pos += delimiter.length - 2;
        }
        while (pos >= 0 && pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersStart = pos + 2;
            int headersEnd = indexOf(body, headerEnd, headersStart);
            int next = indexOf(body, delimiter, headersEnd + headerEnd.length);
            if (headersEnd < 0 || next < 0) {
                throw new IllegalArgumentException("malformed multipart body");
            }
            int contentStart = headersEnd + headerEnd.length;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (filename == null) {
                fields.put(name, new String(body, contentStart, next - contentStart, StandardCharsets.UTF_8));
            } else {
                int dot = filename.lastIndexOf('.');
                String ext = dot < 0 ? "" : filename.substring(dot);
                File uploads = new File(folder, "uploads");
                uploads.mkdirs();
                File file = new File(uploads, "upload-" + System.currentTimeMillis() + "-" + uploadCounter.incrementAndGet() + ext);
                Files.write(file.toPath(), Arrays.copyOfRange(body, contentStart, next));
                saved = file.getAbsolutePath();
                fields.put(name, saved);
            }
            pos = next + delimiter.length;
        }
        return saved;
    }

    private static String headerParam(String headers, String param) {
        Matcher m = Pattern.compile("[;\\s]" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] needle, int start) {
        outer:
        for (int i = Math.max(start, 0); i + needle.length <= data.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (data[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String guessType(String name) {
        String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "application/octet-stream";
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "target/apiserver");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        folder.mkdirs();
        new ApiServer(port, folder);
        System.out.println("api: listening on http://127.0.0.1:" + port + "/ serving " + folder);
        Thread.currentThread().join();
    }
}
