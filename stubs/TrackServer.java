/*
 * Stand-in for the web host of the playlist's tracks, which cannot be had here. Run it with
 * `java stubs/TrackServer.java` from the project's root: it reads the track URLs of the
 * track_files string array in src/main/res/values/playlist.xml and serves each of them on
 * localhost, at the port they name, as a generated two-second WAV tone (the frequency is the number
 * in the file's name, 440 Hz without one). Anything else gets 404.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackServer {
    private static final int SAMPLE_RATE = 22050;

    public static void main(final String[] args) throws IOException {
        final String xml = new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "src/main/res/values/playlist.xml")), "UTF-8");
        final Matcher array = Pattern.compile("<string-array name=\"track_files\">(.*?)</string-array>", Pattern.DOTALL).matcher(xml);
        if (!array.find()) {
            throw new IllegalArgumentException("No track_files array");
        }
        final Set<String> paths = new HashSet<>();
        int port = -1;
        final Matcher item = Pattern.compile("<item>(.*?)</item>").matcher(array.group(1));
        while (item.find()) {
            final URI uri = URI.create(item.group(1).trim());
            paths.add(uri.getPath());
            port = uri.getPort();
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            if (!paths.contains(path)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            final Matcher digits = Pattern.compile("(\\d+)").matcher(path.substring(path.lastIndexOf('/')));
            final byte[] body = tone(digits.find() ? Integer.parseInt(digits.group(1)) : 440);
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Serving " + paths.size() + " tracks on http://localhost:" + port);
    }

    /**
     * Two seconds of a sine tone, as a 16-bit mono PCM WAV file.
     */
    static byte[] tone(final int frequency) {
        final int samples = SAMPLE_RATE * 2;
        final ByteBuffer data = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            data.putShort((short) (Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * 12000));
        }
        final ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + data.capacity()).put("WAVE".getBytes());
        header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        header.put("data".getBytes()).putInt(data.capacity());
        final ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write(header.array(), 0, 44);
        wav.write(data.array(), 0, data.capacity());
        return wav.toByteArray();
    }
}
