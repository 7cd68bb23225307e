/*
 * Starts a separate Java process running the ad server from stubs/AdServer.java on a free port and
 * makes that port the HTTP proxy port before the MIDlet starts. It also records every emulator
 * message text, so that the tests can wait for the MIDlet to ask the device to open a link. The
 * tests run in name order against the one MIDlet. The first waits for the served banner, follows
 * its link by soft key and by touch, and skips to the splash. The second points the proxy at a
 * socket that never answers and checks that Exit still reaches its ad screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

// with the ad server's stand-in (stubs/AdServer.java) as the proxy
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdTest {
    static Process adServer;
    static List<String> messages = new Vector<>();

    @BeforeClass
    public static void startAdServerAndMidlet() throws Exception {
        int port;
        // Port 0 lets the system pick a free port; the socket closes at once so the server process
        // can bind that number.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the same JDK's launcher on a single source file; the merged error stream means a
        // startup failure also reaches the readLine below.
        adServer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "stubs/AdServer.java", "" + port).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(adServer.getInputStream()));
        // readLine blocks until the server prints its first line, so the MIDlet starts only once
        // the port is bound.
        assertTrue(out.readLine().startsWith("AdServer: listening"));
        System.setProperty("http.proxyPort", "" + port);
        // Vector is synchronized, since the emulator may call this listener from a thread other
        // than the test's.
        Message.addListener((level, title, text, error) -> messages.add(text));
        Phone.start();
    }

    @AfterClass
    public static void stopAdServer() {
        adServer.destroy();
    }

    static void waitForLink(String url) {
        // remove returns true only once per recorded message and consumes it, so the second wait
        // for the same link needs a fresh request.
        Phone.waitFor(() -> messages.remove("MIDlet requests that the device handle the following URL: " + url));
    }

    @Test
    public void startUpAdShowsTheBannerAndOpensItsLink() throws InterruptedException {
        BowlingCanvas canvas = Phone.canvas;
        // Polls for up to 200 × 50 ms for the centre pixel to reach the expected ARGB value.
        for (int i = 0; i < 200 && Phone.pixel(Phone.screenshot(), 160, 240) != 0xFFC04080; i++) {
            Thread.sleep(50);
        }
        assertEquals(0xFFC04080, Phone.pixel(Phone.screenshot(), 160, 240));
        Phone.softKey(-6);
        waitForLink("http://ads.example/openx-server/www/delivery/click?zone=100");
        Phone.tap(10, 470);
        waitForLink("http://ads.example/openx-server/www/delivery/click?zone=100");
        Phone.tap(310, 470);
        assertEquals(1, canvas.state);
        Phone.key(Canvas.FIRE);
        // Puts the canvas back on the ad screen, so that the right soft key can be checked to skip
        // it too.
        Phone.run(() -> canvas.state = 14);
        Phone.softKey(-7);
        assertEquals(1, canvas.state);
    }

    // an ad server that takes the request and never answers must not hold up the exit ad
    @Test
    public void theExitAdShowsWhileTheAdServerIsSilent() throws Exception {
        // The socket is bound but never accepts or replies, so a request to it stays unanswered.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + silent.getLocalPort());
            Phone.run(() -> {
                Phone.canvas.state = 2;
                Phone.canvas.menuIndex = 6;
            });
            Phone.key(Canvas.FIRE);
            // State 15 is checked right after the key press returns, so the exit ad must not wait
            // on the network.
            assertEquals(15, Phone.canvas.state);
        }
    }
}
