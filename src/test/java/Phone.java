/*
 * Starts MicroEmulator headless on a resizable 320 × 480 device, then waits until the MIDlet shows
 * its canvas on the start-up ad screen. Every test action goes through run, which queues the
 * action with callSerially and waits for it, so tests can read and change canvas fields without
 * racing the game loop. waitFor polls a condition through run, and the key and touch helpers call
 * the canvas's own event methods. screenshot paints one frame into an offscreen image; in play
 * that paint also advances the game by one tick.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// runs the MIDlet in MicroEmulator's headless host and drives its canvas on the host's event thread
final class Phone {
    interface Check {
        boolean holds();
    }

    /**
     * Set by start and shared by every test class.
     */
    static BowlingBowBow midlet;
    static BowlingCanvas canvas;

    static void start() throws InterruptedException {
        // With the system class loader, the MIDlet's classes are the ones the tests compile
        // against, so the casts below succeed.
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "480", "BowlingBowBow"});
        // Polls for up to 200 × 50 ms until the current MIDlet's displayed screen is the canvas.
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            midlet = (BowlingBowBow) MIDletBridge.getCurrentMIDlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof BowlingCanvas) {
                canvas = (BowlingCanvas) Display.getDisplay(midlet).getCurrent();
            }
        }
        // State 14 is the start-up ad screen.
        waitFor(() -> canvas.state == 14);
    }

    // runs the action between two ticks of the game loop
    static void run(Runnable action) {
        final boolean[] done = {false};
        final RuntimeException[] failure = {null};
        // callSerially runs the action on the display's event thread; a runtime exception is kept
        // and rethrown on the test thread.
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                action.run();
            } catch (RuntimeException e) {
                failure[0] = e;
            }
            synchronized (done) {
                done[0] = true;
                done.notify();
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            // Waits in 100 ms slices for at most 10 s, re-checking the flag after each wake.
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        assertTrue("the host ran the action", done[0]);
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    static void waitFor(Check check) {
        long end = System.currentTimeMillis() + 20000;
        final boolean[] held = {false};
        while (System.currentTimeMillis() < end) {
            // Each check is its own queued action, so game ticks run between polls.
            run(() -> held[0] = check.holds());
            if (held[0]) {
                return;
            }
        }
        assertTrue("timed out", false);
    }

    static void key(int gameAction) {
        run(() -> canvas.keyPressed(canvas.getKeyCode(gameAction)));
    }

    static void softKey(int keyCode) {
        run(() -> canvas.keyPressed(keyCode));
    }

    static GameScreen screen() {
        try {
            // The game screen is held in a private field, so it is read by reflection.
            java.lang.reflect.Field field = BowlingCanvas.class.getDeclaredField("gameScreen");
            field.setAccessible(true);
            return (GameScreen) field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // what the player sees: one paint of the canvas
    static Image screenshot() {
        Image screen = Image.createImage((int) canvas.screenWidth, (int) canvas.screenHeight);
        run(() -> canvas.paint(screen.getGraphics()));
        return screen;
    }

    static Image image(String name) {
        try {
            return Image.createImage(name);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the one pixel as an ARGB int.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    static void tap(int x, int y) {
        // Press and release are separate actions, so a tick can fall between them.
        run(() -> canvas.pointerPressed(x, y));
        run(() -> canvas.pointerReleased(x, y));
    }
}
