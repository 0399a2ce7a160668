/*
 * Stand-in for the outside world (see stubs/README.md): what the internet test host serves that no
 * served package does, written from the app's own client code. Every answer comes from what it
 * was sent and what it stored under the data folder.
 *   GET /__down?bytes=N, POST /__up                      speed test
 *   POST /browser-advisor/v1/advice                     network advisor (worker and profile advice)
 *   /browser-backup/v1/objects/{id}[/chunks/{i}|/complete|/file]   the two backup nodes, told
 *                                                       apart by Host (origin-sg / origin-us)
 *   PUT /uploads/{name}, POST /uploads/ (multipart)     plain upload destinations
 *   /tus/ and /tus/{id}                                 tus 1.0.0: creation, concatenation, checksum
 *   /error/{status}                                     answers that status, for failure paths
 * Run: java HostServer.java <port> <data folder>, behind nginx (which does TLS).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostServer {
    static final long CHUNK = 4_194_304L;
    static final long RETENTION = 259_200_000L;
    static Path data;

    public static void main(String[] args) throws Exception {
        data = Path.of(args[1]);
        Files.createDirectories(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 64);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", HostServer::handle);
        server.start();
        System.out.println("host server on " + args[0]);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/__down")) speedDown(exchange);
            else if (path.equals("/__up")) speedUp(exchange);
            else if (path.equals("/browser-advisor/v1/advice")) advice(exchange);
            else if (path.startsWith("/browser-backup/v1/objects/")) Backup.handle(exchange, path);
            else if (path.startsWith("/uploads/")) upload(exchange, path);
            else if (path.startsWith("/tus/")) Tus.handle(exchange, path);
            else if (path.startsWith("/error/")) send(exchange, Integer.parseInt(path.substring(7)), "text/plain", "Error\n");
            else send(exchange, 404, "text/plain", "Not found\n");
        } catch (RuntimeException error) {
            error.printStackTrace();
            try {
                send(exchange, 400, "text/plain", "Bad request\n");
            } catch (IOException ignored) {
            }
        }
    }

    // ---- speed test ----

    static void speedDown(HttpExchange exchange) throws IOException {
        long bytes = Long.parseLong(query(exchange).getOrDefault("bytes", "0"));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(200, bytes == 0 ? -1 : bytes);
        byte[] block = new byte[65_536];
        new Random(bytes).nextBytes(block);
        try (OutputStream output = exchange.getResponseBody()) {
            for (long left = bytes; left > 0; left -= block.length) {
                output.write(block, 0, (int) Math.min(block.length, left));
            }
        }
    }

    static void speedUp(HttpExchange exchange) throws IOException {
        long received = exchange.getRequestBody().transferTo(OutputStream.nullOutputStream());
        send(exchange, 200, "application/json", "{\"received\":" + received + "}");
    }

    // ---- network advisor ----

    /**
     * Profile requests ("kind":"profile") get the user's mode with the mode's worker count,
     * reliable browsing when asked for or when no more than one connection is ready, and merging
     * only when more than one selected connection is ready. Worker advice halves the workers after
     * errors, adds up to two with enough clean evidence, and otherwise has nothing to say.
     */
    static void advice(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", "POST only\n");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int mode = (int) number(body, "mode");
        if ("profile".equals(text(body, "kind"))) {
            int workers = mode == 99 ? 32 : mode == 75 ? 16 : 8;
            long ready = (long) number(body, "readyPaths");
            boolean multiple = flag(body, "multiplePaths");
            boolean reliable = flag(body, "reliableBrowsing") || ready <= 1;
            send(exchange, 200, "application/json", "{\"available\":true,\"profile\":{\"mode\":" + mode
                    + ",\"reliableBrowsing\":" + reliable + ",\"mergeConnections\":" + (multiple && ready > 1)
                    + ",\"downloadWorkers\":" + workers + ",\"uploadWorkers\":" + workers + "}}");
            return;
        }
        int active = (int) number(body, "activeWorkers");
        int ceiling = (int) number(body, "serverWorkerCeiling");
        int errors = (int) number(body, "networkErrors");
        double seconds = number(body, "sampleSeconds");
        String answer;
        if (errors > 0 && active > 1) {
            answer = advice(Math.max(1, active / 2), "reduce", "congestion");
        } else if (errors == 0 && seconds >= 5 && active < ceiling) {
            answer = advice(Math.min(ceiling, active + 2), "increase", "underutilized");
        } else {
            answer = "{\"available\":false}";
        }
        send(exchange, 200, "application/json", answer);
    }

    static String advice(int workers, String action, String reason) {
        return "{\"available\":true,\"advice\":{\"downloadWorkers\":" + workers + ",\"action\":\"" + action
                + "\",\"reason\":\"" + reason + "\"}}";
    }

    // ---- plain uploads ----

    static void upload(HttpExchange exchange, String path) throws IOException {
        Path folder = data.resolve("uploads");
        Files.createDirectories(folder);
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method)) {
            String name = safe(URLDecoder.decode(path.substring("/uploads/".length()), StandardCharsets.UTF_8));
            long size = store(exchange.getRequestBody(), folder.resolve(name));
            send(exchange, 201, "application/json", "{\"name\":\"" + name + "\",\"size\":" + size + "}");
        } else if ("POST".equals(method)) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(type == null ? "" : type);
            if (!boundary.find()) {
                send(exchange, 415, "text/plain", "multipart/form-data only\n");
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            Part part = Part.first(body, boundary.group(1).replace("\"", ""));
            if (part == null) {
                send(exchange, 400, "text/plain", "No file part\n");
                return;
            }
            Files.write(folder.resolve(safe(part.filename)), part.content);
            send(exchange, 201, "application/json", "{\"name\":\"" + safe(part.filename) + "\",\"size\":"
                    + part.content.length + "}");
        } else {
            send(exchange, 405, "text/plain", "PUT or POST\n");
        }
    }

    record Part(String filename, byte[] content) {
        static Part first(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + boundary;
            int start = text.indexOf(delimiter);
            while (start >= 0) {
                int headEnd = text.indexOf("\r\n\r\n", start);
                int next = text.indexOf("\r\n" + delimiter, headEnd);
                if (headEnd < 0 || next < 0) return null;
                String head = text.substring(start, headEnd);
                Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    String filename = URLDecoder.decode(name.group(1), StandardCharsets.UTF_8);
                    byte[] content = new byte[next - headEnd - 4];
                    System.arraycopy(body, headEnd + 4, content, 0, content.length);
                    return new Part(filename, content);
                }
                start = next + 2;
            }
            return null;
        }
    }

    // ---- tus 1.0.0 ----

    static final class Tus {
        static final Map<String, Upload> uploads = new LinkedHashMap<>();

        static final class Upload {
            final String id;
            final long length;
            final boolean partial;
            final List<String> parts;
            final Path file;
            long offset;
            String metadata = "";

            Upload(String id, long length, boolean partial, List<String> parts, Path file) {
                this.id = id;
                this.length = length;
                this.partial = partial;
                this.parts = parts;
                this.file = file;
            }
        }

        static void handle(HttpExchange exchange, String path) throws IOException {
            var headers = exchange.getResponseHeaders();
            headers.set("Tus-Resumable", "1.0.0");
            headers.set("Cache-Control", "no-store");
            String method = exchange.getRequestMethod();
            if ("OPTIONS".equals(method)) {
                headers.set("Tus-Version", "1.0.0");
                headers.set("Tus-Extension", "creation,concatenation,checksum");
                // Only sha256 is offered, and patch rejects any other algorithm with 400, while a
                // tus server with the checksum extension must also support sha1.
                headers.set("Tus-Checksum-Algorithm", "sha256");
                headers.set("Tus-Max-Size", Long.toString(1L << 34));
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            if (!"1.0.0".equals(exchange.getRequestHeaders().getFirst("Tus-Resumable"))) {
                headers.set("Tus-Version", "1.0.0");
                send(exchange, 412, "text/plain", "Tus-Resumable 1.0.0 required\n");
                return;
            }
            String id = path.substring("/tus/".length());
            if (id.isEmpty() && "POST".equals(method)) create(exchange);
            else if ("HEAD".equals(method)) head(exchange, id);
            else if ("PATCH".equals(method)) patch(exchange, id);
            else send(exchange, 405, "text/plain", "Not allowed\n");
        }

        static synchronized Upload find(String id) {
            return uploads.get(id);
        }

        static void create(HttpExchange exchange) throws IOException {
            String concat = exchange.getRequestHeaders().getFirst("Upload-Concat");
            Path folder = data.resolve("tus");
            Files.createDirectories(folder);
            String id = UUID.randomUUID().toString().replace("-", "");
            Upload created;
            if (concat != null && concat.startsWith("final;")) {
                List<String> parts = new ArrayList<>();
                long length = 0;
                Path file = folder.resolve(id);
                try (OutputStream output = Files.newOutputStream(file)) {
                    for (String part : concat.substring(6).trim().split(" +")) {
                        Upload upload = find(part.substring(part.lastIndexOf('/') + 1));
                        if (upload == null || !upload.partial || upload.offset != upload.length) {
                            send(exchange, 400, "text/plain", "ERR_PART_INCOMPLETE: every part must be complete\n");
                            return;
                        }
                        parts.add(part);
                        length += upload.length;
                        Files.copy(upload.file, output);
                    }
                }
                created = new Upload(id, length, false, parts, file);
                created.offset = length;
                created.metadata = String.valueOf(exchange.getRequestHeaders().getFirst("Upload-Metadata"));
                String name = metadata(created.metadata, "filename");
                if (!name.isEmpty()) {
                    Files.createDirectories(data.resolve("uploads"));
                    Files.copy(file, data.resolve("uploads").resolve(safe(name)), StandardCopyOption.REPLACE_EXISTING);
                }
            } else {
                // Upload-Length is not checked against the advertised Tus-Max-Size, whereas tus
                // asks for 413 above that limit. A missing or non-numeric value throws
                // NumberFormatException, which handle answers with 400. Upload-Metadata sent with
                // this request is not kept, so head never returns it, unlike tus, which returns
                // metadata given at creation.
                long length = Long.parseLong(exchange.getRequestHeaders().getFirst("Upload-Length"));
                Path file = folder.resolve(id);
                Files.write(file, new byte[0]);
                created = new Upload(id, length, "partial".equals(concat), List.of(), file);
            }
            synchronized (Tus.class) {
                uploads.put(id, created);
            }
            exchange.getResponseHeaders().set("Location", "/tus/" + id);
            exchange.sendResponseHeaders(201, -1);
        }

        static void head(HttpExchange exchange, String id) throws IOException {
            Upload upload = find(id);
            if (upload == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            var headers = exchange.getResponseHeaders();
            synchronized (upload) {
                headers.set("Upload-Offset", Long.toString(upload.offset));
            }
            headers.set("Upload-Length", Long.toString(upload.length));
            headers.set("Upload-Concat", upload.partial ? "partial" : "final;" + String.join(" ", upload.parts));
            if (!upload.metadata.isEmpty() && !upload.partial) headers.set("Upload-Metadata", upload.metadata);
            exchange.sendResponseHeaders(200, -1);
        }

        static void patch(HttpExchange exchange, String id) throws IOException {
            Upload upload = find(id);
            // PATCH is taken only for partial uploads: a plain upload made without Upload-Concat
            // and a final upload both get 404, whereas tus accepts PATCH on a plain upload and
            // answers 403 for a final one.
            if (upload == null || !upload.partial) {
                send(exchange, 404, "text/plain", "Unknown upload\n");
                return;
            }
            var request = exchange.getRequestHeaders();
            if (!"application/offset+octet-stream".equals(request.getFirst("Content-Type"))) {
                send(exchange, 415, "text/plain", "application/offset+octet-stream only\n");
                return;
            }
            long offset = Long.parseLong(request.getFirst("Upload-Offset"));
            synchronized (upload) {
                if (offset != upload.offset) {
                    send(exchange, 409, "text/plain", "ERR_UPLOAD_OFFSET_MISMATCH: offset is " + upload.offset + "\n");
                    return;
                }
                byte[] body = paced(exchange.getRequestBody());
                if (offset + body.length > upload.length) {
                    send(exchange, 400, "text/plain", "ERR_UPLOAD_TOO_LARGE: past Upload-Length\n");
                    return;
                }
                String checksum = request.getFirst("Upload-Checksum");
                if (checksum != null) {
                    String[] parts = checksum.trim().split(" ");
                    if (!parts[0].equals("sha256")) {
                        send(exchange, 400, "text/plain", "ERR_CHECKSUM_ALGORITHM: sha256 only\n");
                        return;
                    }
                    if (!Base64.getEncoder().encodeToString(sha256(body)).equals(parts[1])) {
                        send(exchange, 460, "text/plain", "ERR_CHECKSUM_MISMATCH: checksum mismatch\n");
                        return;
                    }
                }
                try (RandomAccessFile file = new RandomAccessFile(upload.file.toFile(), "rw")) {
                    file.seek(offset);
                    file.write(body);
                }
                upload.offset = offset + body.length;
                exchange.getResponseHeaders().set("Upload-Offset", Long.toString(upload.offset));
            }
            exchange.sendResponseHeaders(204, -1);
        }

        /** Reads a part at most 1 MB/s, as a busy server does, so an upload can be stopped midway. */
        static byte[] paced(InputStream input) throws IOException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[65_536];
            long started = System.nanoTime();
            int count;
            while ((count = input.read(buffer)) >= 0) {
                body.write(buffer, 0, count);
                long early = started + body.size() * 1_000L - System.nanoTime();
                if (early > 0) {
                    try {
                        Thread.sleep(early / 1_000_000);
                    } catch (InterruptedException stop) {
                        throw new IOException(stop);
                    }
                }
            }
            return body.toByteArray();
        }

        static String metadata(String header, String key) {
            for (String pair : header.split(",")) {
                String[] parts = pair.trim().split(" ");
                if (parts.length == 2 && parts[0].equals(key)) {
                    return new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                }
            }
            return "";
        }
    }

    // ---- backup nodes ----

    static final class Backup {
        static final Pattern PATH = Pattern.compile(
                "/browser-backup/v1/objects/([0-9a-f]{32})(/chunks/([0-9]+)|/complete|/file)?");

        static void handle(HttpExchange exchange, String path) throws IOException {
            Matcher match = PATH.matcher(path);
            if (!match.matches()) {
                send(exchange, 404, "application/json", "{\"error\":\"not_found\"}");
                return;
            }
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host"));
            String node = host.startsWith("origin-us.") ? "us" : "sg";
            String id = match.group(1);
            String secret = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
                    .replaceFirst("^Bearer ", "");
            String method = exchange.getRequestMethod();
            String suffix = match.group(2) == null ? "" : match.group(2);
            synchronized (Backup.class) {
                Meta meta = Meta.load(node, id);
                if (meta == null && "POST".equals(method) && suffix.isEmpty()) {
                    create(exchange, node, id, secret);
                    return;
                }
                if (meta == null) {
                    send(exchange, 404, "application/json", "{\"error\":\"not_found\"}");
                    return;
                }
                if (!meta.secret.equals(secret)) {
                    send(exchange, 403, "application/json", "{\"error\":\"forbidden\"}");
                    return;
                }
                meta.expire();
                if ("DELETE".equals(method) && suffix.isEmpty()) {
                    if (!meta.state.equals("expired")) meta.state = "deleted";
                    Files.deleteIfExists(meta.file());
                    meta.save();
                    send(exchange, 200, "application/json", meta.json());
                } else if ("GET".equals(method) && suffix.isEmpty()) {
                    send(exchange, 200, "application/json", meta.json());
                } else if ("POST".equals(method) && suffix.isEmpty()) {
                    send(exchange, 200, "application/json", meta.json());
                } else if ("PUT".equals(method) && suffix.startsWith("/chunks/")) {
                    chunk(exchange, meta, Integer.parseInt(match.group(3)));
                } else if ("POST".equals(method) && suffix.equals("/complete")) {
                    complete(exchange, meta);
                } else if ("GET".equals(method) && suffix.equals("/file")) {
                    file(exchange, meta);
                } else {
                    send(exchange, 405, "application/json", "{\"error\":\"method\"}");
                }
            }
        }

        static void create(HttpExchange exchange, String node, String id, String secret) throws IOException {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Meta meta = new Meta();
            meta.node = node;
            meta.id = id;
            meta.secret = secret;
            meta.kind = text(body, "kind");
            meta.filename = text(body, "filename");
            meta.acceptedAt = System.currentTimeMillis();
            if ("upload".equals(meta.kind)) {
                meta.size = (long) number(body, "size");
                meta.sha256 = text(body, "sha256");
                meta.state = "receiving";
                Files.createDirectories(meta.file().getParent());
                try (RandomAccessFile file = new RandomAccessFile(meta.file().toFile(), "rw")) {
                    file.setLength(meta.size);
                }
            } else if ("capture".equals(meta.kind)) {
                meta.sourceUrl = text(body, "sourceUrl");
                meta.state = "preparing";
                capture(meta);
            } else {
                send(exchange, 400, "application/json", "{\"error\":\"kind\"}");
                return;
            }
            meta.save();
            send(exchange, 201, "application/json", meta.json());
        }

        /** A capture fetches its source on this node, then replicates. */
        static void capture(Meta meta) {
            Thread fetch = new Thread(() -> {
                try {
                    Files.createDirectories(meta.file().getParent());
                    HttpResponse<Path> response = HttpClient.newBuilder()
                            .followRedirects(HttpClient.Redirect.NORMAL).build()
                            .send(HttpRequest.newBuilder(URI.create(meta.sourceUrl)).build(),
                                    HttpResponse.BodyHandlers.ofFile(meta.file()));
                    synchronized (Backup.class) {
                        Meta current = Meta.load(meta.node, meta.id);
                        if (current == null || !current.state.equals("preparing")) return;
                        if (response.statusCode() != 200) {
                            current.state = "failed";
                            current.save();
                            return;
                        }
                        current.size = Files.size(current.file());
                        current.sha256 = HexFormat.of().formatHex(sha256(Files.readAllBytes(current.file())));
                        current.bytes = current.size;
                        replicate(current);
                    }
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }, "capture-" + meta.id);
            fetch.start();
        }

        static void chunk(HttpExchange exchange, Meta meta, int index) throws IOException {
            byte[] body = exchange.getRequestBody().readAllBytes();
            long offset = index * CHUNK;
            String digest = exchange.getRequestHeaders().getFirst("X-Chunk-SHA256");
            if (!meta.state.equals("receiving") || offset >= Math.max(1, meta.size)
                    || body.length != Math.min(CHUNK, meta.size - offset)) {
                send(exchange, 409, "application/json", "{\"error\":\"chunk\"}");
                return;
            }
            if (!HexFormat.of().formatHex(sha256(body)).equals(digest)) {
                send(exchange, 422, "application/json", "{\"error\":\"digest\"}");
                return;
            }
            try (RandomAccessFile file = new RandomAccessFile(meta.file().toFile(), "rw")) {
                file.seek(offset);
                file.write(body);
            }
            meta.chunks.add(index);
            meta.bytes = Math.min(meta.size, meta.chunks.size() * CHUNK);
            meta.save();
            send(exchange, 200, "application/json", "{\"index\":" + index + ",\"stored\":true}");
        }

        static void complete(HttpExchange exchange, Meta meta) throws IOException {
            long expected = (meta.size + CHUNK - 1) / CHUNK;
            if (meta.state.equals("receiving")) {
                if (meta.chunks.size() != expected
                        || !HexFormat.of().formatHex(sha256(Files.readAllBytes(meta.file()))).equals(meta.sha256)) {
                    send(exchange, 409, "application/json", "{\"error\":\"incomplete\"}");
                    return;
                }
                meta.bytes = meta.size;
                replicate(meta);
            }
            send(exchange, 200, "application/json", meta.json());
        }

        /** The second node gets its own copy; both then report ready with two replicas. */
        static void replicate(Meta meta) throws IOException {
            Meta copy = Meta.load(meta.other(), meta.id);
            if (copy == null) copy = new Meta();
            copy.node = meta.other();
            copy.id = meta.id;
            copy.secret = meta.secret;
            copy.kind = meta.kind;
            copy.filename = meta.filename;
            copy.sourceUrl = meta.sourceUrl;
            copy.acceptedAt = meta.acceptedAt;
            copy.size = meta.size;
            copy.sha256 = meta.sha256;
            copy.bytes = meta.size;
            copy.chunks = meta.chunks;
            Files.createDirectories(copy.file().getParent());
            Files.copy(meta.file(), copy.file(), StandardCopyOption.REPLACE_EXISTING);
            copy.state = "ready";
            meta.state = "ready";
            copy.save();
            meta.save();
        }

        static void file(HttpExchange exchange, Meta meta) throws IOException {
            if (Set.of("deleted", "expired").contains(meta.state)) {
                send(exchange, 410, "application/json", "{\"error\":\"gone\"}");
                return;
            }
            if (!meta.state.equals("ready")) {
                send(exchange, 404, "application/json", "{\"error\":\"not_ready\"}");
                return;
            }
            String etag = "\"sha256-" + meta.sha256 + "\"";
            var headers = exchange.getResponseHeaders();
            headers.set("ETag", etag);
            headers.set("Accept-Ranges", "bytes");
            headers.set("Content-Type", "application/octet-stream");
            String range = exchange.getRequestHeaders().getFirst("Range");
            String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            long start = 0, end = meta.size - 1;
            boolean partial = false;
            if (range != null && (ifRange == null || ifRange.equals(etag)) && meta.size > 0) {
                // Only one bytes=first- or bytes=first-last range is read. A suffix range such as
                // bytes=-500, or a list of ranges, gets 416 here, while HTTP serves a suffix range
                // that overlaps the content with 206 and lets a server answer a list of ranges in
                // full with 200.
                Matcher bytes = Pattern.compile("bytes=([0-9]+)-([0-9]*)").matcher(range);
                if (!bytes.matches() || Long.parseLong(bytes.group(1)) >= meta.size) {
                    headers.set("Content-Range", "bytes */" + meta.size);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                start = Long.parseLong(bytes.group(1));
                if (!bytes.group(2).isEmpty()) end = Math.min(end, Long.parseLong(bytes.group(2)));
                partial = true;
                headers.set("Content-Range", "bytes " + start + "-" + end + "/" + meta.size);
            }
            long length = meta.size == 0 ? 0 : end - start + 1;
            exchange.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
            if (length == 0) return;
            try (RandomAccessFile file = new RandomAccessFile(meta.file().toFile(), "r");
                 OutputStream output = exchange.getResponseBody()) {
                file.seek(start);
                byte[] buffer = new byte[65_536];
                for (long left = length; left > 0; ) {
                    int count = file.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (count < 0) break;
                    output.write(buffer, 0, count);
                    left -= count;
                }
            }
        }
    }

    static final class Meta {
        String node, id, secret, kind, filename = "", sourceUrl = "", state, sha256 = "";
        long acceptedAt, size = -1, bytes;
        TreeSet<Integer> chunks = new TreeSet<>();

        Path folder() {
            return data.resolve("backup").resolve(node).resolve(id);
        }

        Path file() {
            return folder().resolve("content");
        }

        String other() {
            return node.equals("sg") ? "us" : "sg";
        }

        void expire() throws IOException {
            if (System.currentTimeMillis() >= acceptedAt + RETENTION && !state.equals("deleted")) {
                state = "expired";
                Files.deleteIfExists(file());
                save();
            }
        }

        String json() {
            StringBuilder out = new StringBuilder("{\"id\":\"").append(id).append("\",\"kind\":\"").append(kind)
                    .append("\",\"state\":\"").append(state).append("\",\"acceptedAt\":").append(acceptedAt)
                    .append(",\"expiresAt\":").append(acceptedAt + RETENTION)
                    .append(",\"bytes\":").append(bytes).append(",\"size\":").append(size)
                    .append(",\"chunkBytes\":").append(CHUNK).append(",\"chunks\":").append(chunks.toString().replace(" ", ""));
            if (!sha256.isEmpty()) {
                out.append(",\"sha256\":\"").append(sha256).append("\",\"etag\":\"\\\"sha256-").append(sha256).append("\\\"\"");
            }
            if (state.equals("ready")) out.append(",\"replicas\":2");
            return out.append('}').toString();
        }

        void save() throws IOException {
            Files.createDirectories(folder());
            String saved = String.join("\n", node, id, secret, kind, filename, sourceUrl, state, sha256,
                    Long.toString(acceptedAt), Long.toString(size), Long.toString(bytes),
                    chunks.toString().replaceAll("[\\[\\] ]", ""));
            Files.writeString(folder().resolve("meta"), saved);
        }

        static Meta load(String node, String id) throws IOException {
            Path file = data.resolve("backup").resolve(node).resolve(id).resolve("meta");
            if (!Files.isRegularFile(file)) return null;
            String[] lines = Files.readString(file).split("\n", -1);
            Meta meta = new Meta();
            meta.node = lines[0];
            meta.id = lines[1];
            meta.secret = lines[2];
            meta.kind = lines[3];
            meta.filename = lines[4];
            meta.sourceUrl = lines[5];
            meta.state = lines[6];
            meta.sha256 = lines[7];
            meta.acceptedAt = Long.parseLong(lines[8]);
            meta.size = Long.parseLong(lines[9]);
            meta.bytes = Long.parseLong(lines[10]);
            for (String chunk : lines[11].split(",")) if (!chunk.isEmpty()) meta.chunks.add(Integer.parseInt(chunk));
            return meta;
        }
    }

    // ---- helpers ----

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
        if (!head) exchange.getResponseBody().write(bytes);
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** A JSON string field of a flat object, or "". */
    static String text(String json, String key) {
        Matcher match = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return match.find() ? match.group(1).replace("\\/", "/").replace("\\\"", "\"") : "";
    }

    /** A JSON number field of a flat object, or 0. */
    static double number(String json, String key) {
        Matcher match = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.eE+]+)").matcher(json);
        return match.find() ? Double.parseDouble(match.group(1)) : 0;
    }

    static boolean flag(String json, String key) {
        return Pattern.compile("\"" + key + "\"\\s*:\\s*true").matcher(json).find();
    }

    static long store(InputStream input, Path file) throws IOException {
        return Files.copy(input, file, StandardCopyOption.REPLACE_EXISTING);
    }

    static String safe(String name) {
        String clean = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return clean.isEmpty() || clean.startsWith(".") ? "upload" + clean : clean;
    }

    static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
