/*
 * Stand-in for a Cast device on the Wi-Fi (see stubs/README.md). It runs on the project's LAN test
 * host and takes the app's commands over TCP, one JSON object a line, answering one line:
 *   {"type":"LOAD","contentId":url,"contentType":...,"currentTime":ms,...}  starts playing url
 *   {"type":"STATUS"} | {"type":"PAUSE"} | {"type":"PLAY"} | {"type":"STOP"}
 * Every answer carries the player's state: contentId, contentType, playerState (IDLE, BUFFERING,
 * PLAYING, PAUSED), idleReason (NONE, FINISHED, CANCELLED, ERROR), position (ms, from the share
 * of the content read and the stream duration when known, else 0) and bytes (how far into the
 * content the device has read).
 * LOAD answers once the device has opened the content: ok with its player state, or not ok, idle
 * with reason ERROR, when the content cannot be had. With a known duration, the device starts at
 * currentTime: it asks for the length (HEAD), then for the content from that share of its bytes
 * (a Range request).
 * "Playing" means fetching the content over HTTP(S) as a TV does, at most 4 MB/s as a player
 * reads ahead; the content finishes when the whole body has been read (a body that ends short of
 * its length is an ERROR). A pause holds until PLAY.
 * Run: java CastDevice.java <port>
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CastDevice {
    static String contentId = "", contentType = "", playerState = "IDLE", idleReason = "NONE";
    static long bytesRead, totalBytes = -1, durationMs = -1;
    static int session;
    static final long READ_RATE = 4_000_000;

    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket()) {
            server.bind(new InetSocketAddress(Integer.parseInt(args[0])));
            System.out.println("cast device on " + args[0]);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    static void serve(Socket client) {
        try (client) {
            client.setSoTimeout(10_000);
            String line = new BufferedReader(new InputStreamReader(client.getInputStream(),
                    StandardCharsets.UTF_8)).readLine();
            if (line == null) return;
            String type = text(line, "type");
            boolean ok = !type.equals("LOAD") || load(text(line, "contentId"), text(line, "contentType"),
                    number(line, "duration"), number(line, "currentTime"));
            synchronized (CastDevice.class) {
                switch (type) {
                    case "LOAD", "STATUS" -> { }
                    case "PAUSE" -> ok = playerState.equals("PLAYING") || playerState.equals("BUFFERING");
                    case "PLAY" -> ok = playerState.equals("PAUSED");
                    case "STOP" -> ok = !playerState.equals("IDLE") || !contentId.isEmpty();
                    default -> ok = false;
                }
                if (ok && type.equals("PAUSE")) playerState = "PAUSED";
                if (ok && type.equals("PLAY")) playerState = "PLAYING";
                if (ok && type.equals("STOP")) {
                    session++;
                    if (!playerState.equals("IDLE")) {
                        playerState = "IDLE";
                        idleReason = "CANCELLED";
                    }
                }
                CastDevice.class.notifyAll();
                System.out.println(type + " -> " + playerState + " " + contentId);
            }
            OutputStream output = client.getOutputStream();
            output.write((status(ok) + "\n").getBytes(StandardCharsets.UTF_8));
            output.flush();
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /** Opens the content, from currentTime when the duration tells where that is; false if it cannot be had. */
    static boolean load(String url, String type, long duration, long currentTime) {
        int mine;
        synchronized (CastDevice.class) {
            mine = ++session;
            contentId = url;
            contentType = type;
            durationMs = duration;
            bytesRead = 0;
            totalBytes = -1;
            playerState = "BUFFERING";
            idleReason = "NONE";
            CastDevice.class.notifyAll();
        }
        try {
            long from = 0;
            if (duration > 0 && currentTime > 0) {
                HttpURLConnection head = open(url, "HEAD", 0);
                from = Math.max(0, head.getContentLengthLong()) * Math.min(currentTime, duration) / duration;
                head.disconnect();
            }
            HttpURLConnection opened = open(url, "GET", from);
            long length = opened.getContentLengthLong() < 0 ? -1 : from + opened.getContentLengthLong();
            synchronized (CastDevice.class) {
                if (session != mine) {
                    opened.disconnect();
                    return true;
                }
                totalBytes = length;
                bytesRead = from;
                if (playerState.equals("BUFFERING")) playerState = "PLAYING";
            }
            new Thread(() -> fetch(mine, opened)).start();
            return true;
        } catch (Exception error) {
            synchronized (CastDevice.class) {
                if (session == mine) {
                    playerState = "IDLE";
                    idleReason = "ERROR";
                }
                System.out.println("ERROR " + error + " for " + url);
            }
            return false;
        }
    }

    static HttpURLConnection open(String url, String method, long from) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(4_000);
        connection.setReadTimeout(8_000);
        if (from > 0) connection.setRequestProperty("Range", "bytes=" + from + "-");
        int code = connection.getResponseCode();
        if (code != (from > 0 ? 206 : 200)) throw new IllegalStateException("HTTP " + code);
        return connection;
    }

    /** Reads the content as a player would, pausing while paused, until it ends or is replaced. */
    static void fetch(int mine, HttpURLConnection connection) {
        try {
            long started = System.nanoTime(), read = 0;
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[65_536];
                while (true) {
                    synchronized (CastDevice.class) {
                        while (session == mine && playerState.equals("PAUSED")) CastDevice.class.wait(500);
                        if (session != mine) return;
                    }
                    int count = input.read(buffer);
                    if (count < 0) break;
                    synchronized (CastDevice.class) {
                        if (session != mine) return;
                        bytesRead += count;
                    }
                    read += count;
                    long due = started + read * 1_000_000_000L / READ_RATE;
                    long early = due - System.nanoTime();
                    if (early > 0) Thread.sleep(early / 1_000_000, (int) (early % 1_000_000));
                }
            }
            synchronized (CastDevice.class) {
                if (session != mine) return;
                playerState = "IDLE";
                // A body that ends short of its length is a broken stream, not the end of the video.
                idleReason = totalBytes > 0 && bytesRead < totalBytes ? "ERROR" : "FINISHED";
                System.out.println(idleReason + " " + bytesRead + " bytes of " + contentId);
            }
        } catch (Exception error) {
            synchronized (CastDevice.class) {
                if (session != mine) return;
                playerState = "IDLE";
                idleReason = "ERROR";
                System.out.println("ERROR " + error + " for " + contentId);
            }
        }
    }

    static String status(boolean ok) {
        long position = durationMs > 0 && totalBytes > 0 ? durationMs * bytesRead / totalBytes : 0;
        return "{\"ok\":" + ok + ",\"contentId\":\"" + escape(contentId) + "\",\"contentType\":\""
                + escape(contentType) + "\",\"playerState\":\"" + playerState + "\",\"idleReason\":\""
                + idleReason + "\",\"position\":" + position + ",\"bytes\":" + bytesRead + "}";
    }

    static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static String text(String json, String key) {
        Matcher match = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return match.find() ? match.group(1).replace("\\/", "/").replace("\\\"", "\"") : "";
    }

    static long number(String json, String key) {
        Matcher match = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9]+)").matcher(json);
        return match.find() ? Long.parseLong(match.group(1)) : -1;
    }
}
