/*
 * Stand-in for the licence server that LicenceValidator posts to, https://<projectName>.l.vendor.example
 * (not to be had here). It always refuses: whatever is posted to it, it answers as LicenceResult reads a
 * reply, code "200" and data holding a blocked licence with its message, and asks to be asked again at
 * once (config.next: the moment of the reply, in ms since LicenceValidator's zero point, 2022-02-01 00:00).
 * Whatever is fetched from it (the remote icon a reply may name) is a square PNG. It serves HTTPS on the
 * loopback address, port 443, with the JVM's default SSL context, whose key store (javax.net.ssl.keyStore)
 * the build makes with keytool; the start's -Dlicence=stub points the licence host at it (README).
 */
package standin.licence;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

public final class LicenceServer {
    private static final int PORT = 443;
    private static final int ICON_SIZE = 48;
    private static final int ICON_COLOR = 0x3F51B5;
    private static final String REFUSAL = "{\"code\":\"200\",\"msg\":\"refused\",\"data\":{\"config\":{\"next\":%d},"
            + "\"licence\":{\"blocked\":true,\"message\":\"This copy of the app has no licence.\"}}}";

    private LicenceServer() {
    }

    /** Starts the stand-in on the loopback address; the caller stops it with {@code stop(0)}. */
    public static HttpsServer start() throws IOException, NoSuchAlgorithmException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            boolean fetch = "GET".equals(exchange.getRequestMethod());
            byte[] reply = fetch ? icon() : String.format(Locale.ROOT, REFUSAL, sinceZeroPoint()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", fetch ? "image/png" : "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(reply);
            }
        });
        server.start();
        return server;
    }

    private static long sinceZeroPoint() {
        Calendar zero = Calendar.getInstance();
        zero.set(2022, Calendar.FEBRUARY, 1, 0, 0, 0);
        return System.currentTimeMillis() - zero.getTimeInMillis();
    }

    private static byte[] icon() throws IOException {
        BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < ICON_SIZE * ICON_SIZE; i++) {
            image.setRGB(i % ICON_SIZE, i / ICON_SIZE, ICON_COLOR);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
