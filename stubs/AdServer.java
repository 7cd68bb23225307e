// Stand-in for the ad server, not the real ad network: a plain HTTP proxy on 127.0.0.1 that the game
// reaches through the JVM's proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
// The ad request gets a page with two quoted links, the click target and then the banner; the banner
// URL gets a blank placeholder PNG; anything else 404. Run: java stubs/AdServer.java PORT
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.imageio.ImageIO;

public class AdServer {
    static final String BASE = "http://ads.example/openx-server/www/";
    static final String CLICK = BASE + "delivery/click?zone=100";
    static final String BANNER = BASE + "images/banner.png";

    public static void main(String[] args) throws IOException {
        BufferedImage image = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, 0xC04080);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        byte[] page = ("<a href='" + CLICK + "'><img src='" + BANNER + "'></a>").getBytes("US-ASCII");
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("AdServer: listening on 127.0.0.1:" + args[0]);
            while (true) {
                try (Socket client = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "US-ASCII"));
                    // through a proxy the request line names the whole URL: GET http://... HTTP/1.1
                    String[] request = String.valueOf(in.readLine()).split(" ");
                    for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    }
                    String url = request.length > 1 ? request[1] : "";
                    System.out.println("AdServer: " + url);
                    if (url.equals(BANNER)) {
                        answer(client, "200 OK", "image/png", png.toByteArray());
                    } else if (url.contains("&n=")) {
                        answer(client, "200 OK", "text/html", page);
                    } else {
                        answer(client, "404 Not Found", "text/plain", new byte[0]);
                    }
                }
            }
        }
    }

    static void answer(Socket client, String status, String type, byte[] body) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
        out.write(body);
        out.flush();
    }
}
