/*
 * Stand-in for the school server (stubs/): a small local server that answers the app's
 * WebSocket, JSON and upload requests, so the app can be run and tested without the real one.
 *
 * - WebSocket on any path (the app uses ws://HOST:PORT/websocket). Text messages from clients
 *   are recorded; push(text) sends a text to every connected socket. The server is started
 *   with a socket read timeout of 0 (none): NanoWSD sends no pings of its own and its default
 *   5 s read timeout would close an idle socket, so an idle client stays connected until it
 *   or the server closes the connection.
 * - POST JSON (/API/GroupSensorData/AddGroupSensorData, /Api/InsReport/tips,
 *   /Api/InsReport/photographEvent): recorded, answered {"path":..., "received":<the JSON>}.
 * - POST multipart uploads (/Api/GroupRead/Upload, /Api/File/Upload,
 *   /Api/File/UploadVideoWithThumbnail, /Api/File//UploadAudio, /Api/File/UploadPicWithThumbnail,
 *   /Api/File/UploadPic): each file is stored in the storage directory under a new name that
 *   keeps its extension, and the answer carries its URL http://<Host header>/files/<name>.
 * - GET /files/<name> returns a stored file; anything else is 404.
 * Every request is recorded in {@link #received} (see {@link #await}) and printed as one line.
 *
 * Bodies and text fields are read as UTF-8 (NanoHTTPD 2.3.1 would read them as US-ASCII when
 * the Content-Type names no charset). NanoHTTPD 2.3.1 renames every file part after the first
 * by appending its index ("files", "files1", "thumbnail2"); the names are restored, and a
 * repeated name is recorded as "files", "files2", "files3", ... in arrival order.
 *
 * Command line: java schoolserver.SchoolServer PORT [STORAGE_DIR]
 * Each line read from standard input is pushed to the connected sockets; when standard input
 * ends the server keeps running until the process is killed.
 */
package schoolserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import fi.iki.elonen.NanoWSD;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SchoolServer extends NanoWSD {

    /** One request as the server received it. */
    public static final class Received {
        public final String method;
        public final String path;
        /** The body text of a JSON request, else null. */
        public final String json;
        /** The text fields of a multipart request (first value of each). */
        public final Map<String, String> fields;
        /** Part name -> stored file, in arrival order (a repeated name: "files", "files2", ...). */
        public final Map<String, File> files;

        Received(String method, String path, String json, Map<String, String> fields,
                Map<String, File> files) {
            this.method = method;
            this.path = path;
            this.json = json;
            this.fields = Collections.unmodifiableMap(fields);
            this.files = Collections.unmodifiableMap(files);
        }

        @Override
        public String toString() {
            return method + " " + path + (json != null ? " json=" + describeJson(json) : "")
                    + " fields=" + shortened(fields) + " files=" + files.entrySet();
        }
    }

    /** Every request received, in order. */
    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    /** Every WebSocket text message received, in order. */
    public final List<String> socketMessages = Collections.synchronizedList(new ArrayList<>());

    private final File storageDir;
    private final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    private final Map<String, File> stored = new ConcurrentHashMap<>();
    private final Set<Received> awaited = new HashSet<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    /** The temp files NanoHTTPD creates while parsing the current request, in creation order. */
    private final ThreadLocal<List<String>> tempFiles = ThreadLocal.withInitial(ArrayList::new);

    public SchoolServer(int port, File storageDir) throws IOException {
        super("127.0.0.1", port);
        this.storageDir = storageDir != null
                ? storageDir : Files.createTempDirectory("schoolserver").toFile();
        this.storageDir.mkdirs();
        setTempFileManagerFactory(() -> new DefaultTempFileManager() {
            @Override
            public TempFile createTempFile(String filenameHint) throws Exception {
                TempFile file = super.createTempFile(filenameHint);
                tempFiles.get().add(file.getName());
                return file;
            }
        });
    }

    /** Starts listening with no socket read timeout (idle WebSockets stay open). */
    @Override
    public void start() throws IOException {
        start(0, true);
    }

    /** The port the server really listens on. */
    public int getPort() {
        return getListeningPort();
    }

    public File getStorageDir() {
        return storageDir;
    }

    /** Sends the text to every connected socket; returns how many it was sent to. */
    public int push(String text) {
        int count = 0;
        for (WebSocket socket : sockets) {
            try {
                socket.send(text);
                count++;
            } catch (IOException e) {
                System.out.println("school server: push failed: " + e);
            }
        }
        System.out.println("school server: pushed to " + count + " socket(s): " + shorten(text));
        return count;
    }

    /** Waits until at least one WebSocket is connected; false on timeout. */
    public boolean awaitSocket(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (sockets) {
            while (sockets.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                sockets.wait(left);
            }
            return true;
        }
    }

    /**
     * Returns the first request to the path not yet returned by await, waiting for it up to
     * timeoutMillis; null on timeout.
     */
    public Received await(String path, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            while (true) {
                for (Received request : received) {
                    if (request.path.equals(path) && awaited.add(request)) {
                        return request;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new WebSocket(handshake) {
            @Override
            protected void onOpen() {
                synchronized (sockets) {
                    sockets.add(this);
                    sockets.notifyAll();
                }
                System.out.println("school server: websocket opened " + handshake.getUri());
            }

            /** The client's close frame: NanoWSD 2.3.1 reports its own code to onClose instead. */
            private WebSocketFrame.CloseFrame closedByClient;

            @Override
            protected void debugFrameReceived(WebSocketFrame frame) {
                if (frame instanceof WebSocketFrame.CloseFrame close) {
                    closedByClient = close;
                }
            }

            @Override
            protected void onClose(WebSocketFrame.CloseCode code, String reason,
                    boolean initiatedByRemote) {
                sockets.remove(this);
                System.out.println("school server: websocket closed " + (closedByClient != null
                        ? "by the client " + closedByClient.getCloseCode() : code + " " + reason));
            }

            @Override
            protected void onMessage(WebSocketFrame message) {
                String text = message.getTextPayload();
                socketMessages.add(text);
                System.out.println("school server: websocket received " + shorten(text));
            }

            @Override
            protected void onPong(WebSocketFrame pong) {
            }

            @Override
            protected void onException(IOException e) {
                sockets.remove(this);
                System.out.println("school server: websocket error " + e);
            }
        };
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        String path = session.getUri();
        String json = null;
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, File> files = new LinkedHashMap<>();
        Reply reply;
        try {
            if (session.getMethod() == Method.POST) {
                String contentType = session.getHeaders().getOrDefault("content-type", "");
                if (!contentType.toLowerCase().contains("charset=")) {
                    session.getHeaders().put("content-type", contentType + "; charset=UTF-8");
                }
                Map<String, String> tempByName = new HashMap<>();
                tempFiles.get().clear();
                session.parseBody(tempByName);
                if (contentType.startsWith("multipart/")) {
                    readMultipart(session, tempByName, fields, files);
                } else {
                    json = tempByName.get("postData");
                }
            }
            reply = answer(session, path, json, fields, files);
        } catch (Exception e) {
            reply = text(Response.Status.BAD_REQUEST, "cannot read the request: " + e);
        }
        Received request = new Received(session.getMethod().name(), path, json, fields, files);
        synchronized (received) {
            received.add(request);
            received.notifyAll();
        }
        System.out.println("school server: " + request + " -> "
                + reply.status().getRequestStatus() + " " + shorten(reply.text()));
        if (reply.file() != null) {
            try {
                return newFixedLengthResponse(reply.status(), reply.mime(),
                        new FileInputStream(reply.file()), reply.file().length());
            } catch (IOException e) {
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT,
                        e.toString());
            }
        }
        return newFixedLengthResponse(reply.status(), reply.mime(), reply.text());
    }

    /** An answer: a text, or a stored file (text then only describes it for the log). */
    private record Reply(Response.Status status, String mime, String text, File file) {
    }

    private Reply answer(IHTTPSession session, String path, String json,
            Map<String, String> fields, Map<String, File> files) {
        if (session.getMethod() == Method.GET && path.startsWith("/files/")) {
            File file = stored.get(path.substring("/files/".length()));
            if (file == null) {
                return text(Response.Status.NOT_FOUND, "no stored file " + path);
            }
            return new Reply(Response.Status.OK, getMimeTypeForFile(file.getName()),
                    file.getName() + " (" + file.length() + " bytes)", file);
        }
        if (session.getMethod() != Method.POST) {
            return text(Response.Status.NOT_FOUND, "not found: " + path);
        }
        String host = session.getHeaders().getOrDefault("host", "127.0.0.1:" + getPort());
        String filesUrl = "http://" + host + "/files/";
        File first = files.isEmpty() ? null : files.values().iterator().next();
        switch (path) {
            case "/API/GroupSensorData/AddGroupSensorData", "/Api/InsReport/tips",
                    "/Api/InsReport/photographEvent" -> {
                JSONObject body = new JSONObject(true);
                body.put("path", path);
                body.put("received", json == null ? null : JSON.parse(json));
                return json(body);
            }
            case "/Api/GroupRead/Upload", "/Api/File/UploadPicWithThumbnail",
                    "/Api/File/UploadPic" -> {
                if (first == null) {
                    return noFile();
                }
                return text(Response.Status.OK, filesUrl + first.getName());
            }
            case "/Api/File/Upload" -> {
                if (first == null) {
                    return noFile();
                }
                JSONObject body = uploadIds(fields);
                body.put("thumbWebUrl", filesUrl + first.getName());
                return json(body);
            }
            case "/Api/File/UploadVideoWithThumbnail" -> {
                if (first == null) {
                    return noFile();
                }
                List<File> videos = named(files, "file", "files");
                File video = videos.isEmpty() ? first : videos.get(0);
                File thumbnail = files.containsKey("thumbnail") ? files.get("thumbnail")
                        : videos.size() > 1 ? videos.get(1) : video;
                JSONObject body = uploadIds(fields);
                body.put("thumbWebUrl", filesUrl + thumbnail.getName());
                body.put("VideoWebUrl", filesUrl + video.getName());
                return json(body);
            }
            case "/Api/File//UploadAudio" -> {
                if (first == null) {
                    return noFile();
                }
                JSONObject body = new JSONObject(true);
                body.put("AudioWebUrl", filesUrl + first.getName());
                return json(body);
            }
            default -> {
                return text(Response.Status.NOT_FOUND, "not found: " + path);
            }
        }
    }

    /** teachingRecordId and groupId echo the request's fields ("" when absent); Theid is new. */
    private JSONObject uploadIds(Map<String, String> fields) {
        JSONObject body = new JSONObject(true);
        body.put("teachingRecordId", fields.getOrDefault("teachingRecordid", ""));
        body.put("groupId", fields.getOrDefault("groupid", ""));
        body.put("Theid", nextId.getAndIncrement());
        return body;
    }

    /** The files of the parts with one of the names, repeats included, in arrival order. */
    private static List<File> named(Map<String, File> files, String... names) {
        List<File> found = new ArrayList<>();
        files.forEach((key, file) -> {
            for (String name : names) {
                if (key.matches(Pattern.quote(name) + "\\d*")) {
                    found.add(file);
                    break;
                }
            }
        });
        return found;
    }

    private static Reply json(JSONObject body) {
        String text = JSON.toJSONString(body, SerializerFeature.WriteMapNullValue);
        return new Reply(Response.Status.OK, "application/json", text, null);
    }

    private static Reply text(Response.Status status, String text) {
        return new Reply(status, MIME_PLAINTEXT, text, null);
    }

    private static Reply noFile() {
        return text(Response.Status.BAD_REQUEST, "no file part");
    }

    private void readMultipart(IHTTPSession session, Map<String, String> tempByName,
            Map<String, String> fields, Map<String, File> files) throws IOException {
        List<String> order = tempFiles.get();
        List<String> keys = new ArrayList<>(tempByName.keySet());
        keys.sort(Comparator.comparingInt(key -> order.indexOf(tempByName.get(key))));
        for (int index = 0; index < keys.size(); index++) {
            String key = keys.get(index);
            // NanoHTTPD 2.3.1 appends its index to the name of every file part after the first.
            String suffix = String.valueOf(index);
            String name = index > 0 && key.endsWith(suffix)
                    ? key.substring(0, key.length() - suffix.length()) : key;
            String unique = name;
            for (int count = 2; files.containsKey(unique); count++) {
                unique = name + count;
            }
            String originalName = session.getParameters().get(key).get(0);
            files.put(unique, store(new File(tempByName.get(key)), originalName));
        }
        session.getParameters().forEach((name, values) -> {
            if (!tempByName.containsKey(name)) {
                fields.put(name, values.get(0));
            }
        });
    }

    /** Copies an uploaded file into the storage directory under a new name with its extension. */
    private File store(File temp, String originalName) throws IOException {
        int dot = originalName.lastIndexOf('.');
        String extension = dot >= 0 ? originalName.substring(dot) : "";
        File file = Files.createTempFile(storageDir.toPath(), "upload-", extension).toFile();
        Files.copy(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        stored.put(file.getName(), file);
        return file;
    }

    /** Long values (such as base64) cut to their first 60 characters for the log. */
    static String shorten(String text) {
        if (text == null || text.length() <= 60) {
            return text;
        }
        return text.substring(0, 60) + "...(" + text.length() + " chars)";
    }

    static String shortened(Map<?, ?> map) {
        return map.entrySet().stream()
                .map(entry -> entry.getKey() + "=" + shorten(String.valueOf(entry.getValue())))
                .collect(Collectors.joining(", ", "{", "}"));
    }

    /** A JSON object with each top-level value shortened, for the log. */
    static String describeJson(String json) {
        try {
            if (JSON.parse(json) instanceof Map<?, ?> map) {
                return shortened(map);
            }
        } catch (RuntimeException e) {
            // not JSON: shown as text
        }
        return shorten(json);
    }

    /** Runs the server: args PORT [STORAGE_DIR]; pushes each line of standard input. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        SchoolServer server = new SchoolServer(port, args.length > 1 ? new File(args[1]) : null);
        server.start();
        System.out.println("school server on 127.0.0.1:" + server.getPort());
        System.out.println("school server: files stored in " + server.getStorageDir());
        BufferedReader in = new BufferedReader(
                new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            server.push(line);
        }
        Thread.sleep(Long.MAX_VALUE);
    }
}
