/*
 * Drives the start-up ad, the splash and the main menu by keys and touch on one shared MIDlet. It
 * checks menu wrap-around, opening entries, returning from help, about and score, the sound toggle
 * and exit. It also runs direct checks of GameScreen.angleOf and inButton. Name order runs those
 * two pure checks first, then job1 to job6; each job test leaves the menu on state 2 for the next,
 * and job6 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static BowlingCanvas canvas;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Phone.start();
        canvas = Phone.canvas;
    }

    // the centre of menu button k (0 new game ... 5 exit) as drawMenu lays it out
    static int[] button(int k) {
        // Mirrors drawMenu's layout: rows start at screenHeight / 3 - 15 and step by the button
        // height plus 10, right-aligned 10 px from the edge; every row uses the New Game image's
        // size.
        return new int[] {(int) (canvas.screenWidth - canvas.newGameImage.getWidth() / 2 - 10),
            (int) (canvas.screenHeight / 3 - 15 + k * (canvas.newGameImage.getHeight() + 10) + canvas.newGameImage.getHeight() / 2)};
    }

    static void openByKeys(int entry) {
        // DOWN advances menuIndex one entry per press; entries run 1 to 6, one more than the
        // button index.
        while (canvas.menuIndex != entry) {
            Phone.key(Canvas.DOWN);
        }
        Phone.key(Canvas.FIRE);
    }

    static void tapBackArrow() {
        // The bottom-right corner falls within the back arrow's box.
        Phone.tap((int) canvas.screenWidth - 10, (int) canvas.screenHeight - 10);
        assertEquals(2, canvas.state);
    }

    @Test
    public void job1StartShowsTheDefaultAdThenSplashThenMenu() {
        Image screen = Phone.screenshot();
        Image defaultAd = Phone.image("/add0.jpg");
        assertEquals(Phone.pixel(defaultAd, 160, 240), Phone.pixel(screen, 160, 240));
        Phone.softKey(-7);
        assertEquals(1, canvas.state);
        Phone.key(Canvas.FIRE);
        assertEquals(2, canvas.state);
        // the same by touch: the skip button, then a tap on the splash
        Phone.run(() -> canvas.state = 14);
        Phone.tap(310, 470);
        assertEquals(1, canvas.state);
        Phone.tap(160, 240);
        assertEquals(2, canvas.state);
    }

    @Test
    public void job2MenuMovesWithWrapAroundAndOpensByKeysAndTouch() {
        Phone.run(() -> canvas.menuIndex = 1);
        Phone.key(Canvas.UP);
        // UP from the first entry wraps to the sixth, and DOWN from the sixth wraps back to the
        // first.
        assertEquals(6, canvas.menuIndex);
        Phone.key(Canvas.DOWN);
        assertEquals(1, canvas.menuIndex);
        openByKeys(3);
        assertEquals(8, canvas.state);
        Phone.softKey(-7);
        int[] about = button(1);
        // A press alone selects the button under it; button index 1 is menu entry 2, About.
        Phone.run(() -> canvas.pointerPressed(about[0], about[1]));
        assertEquals(2, canvas.menuIndex);
        // released off the button it opens nothing
        Phone.run(() -> canvas.pointerReleased(10, 10));
        assertEquals(2, canvas.state);
        Phone.tap(about[0], about[1]);
        assertEquals(12, canvas.state);
        tapBackArrow();
    }

    @Test
    public void job3HelpAndAboutComeBackByArrowAndSoftKey() {
        for (int entry = 2; entry <= 3; entry++) {
            openByKeys(entry);
            // Entry 2 (About) opens state 12 and entry 3 (Help) opens state 8; each is left once
            // by the arrow and once by soft key -7.
            assertEquals(entry == 2 ? 12 : 8, canvas.state);
            tapBackArrow();
            int[] at = button(entry - 1);
            Phone.tap(at[0], at[1]);
            assertEquals(entry == 2 ? 12 : 8, canvas.state);
            Phone.softKey(-7);
            assertEquals(2, canvas.state);
        }
    }

    @Test
    public void job4ScoreShowsTheHighScore() {
        openByKeys(4);
        assertEquals(6, canvas.state);
        assertEquals(0, canvas.highScore);
        Phone.screenshot();
        tapBackArrow();
    }

    @Test
    public void job5SoundTogglesTheButton() {
        int[] sound = button(4);
        Image soundOn = Phone.image("/soundon.png");
        Image soundOff = Phone.image("/soundoff.png");
        assertTrue(canvas.soundEnabled);
        // The screen pixel at the button's centre is compared with a pixel of the expected button
        // image.
        assertEquals(Phone.pixel(soundOn, 5, 5), Phone.pixel(Phone.screenshot(), sound[0], sound[1]));
        Phone.tap(sound[0], sound[1]);
        assertEquals(false, canvas.soundEnabled);
        assertEquals(Phone.pixel(soundOff, 5, 5), Phone.pixel(Phone.screenshot(), sound[0], sound[1]));
        // Opening entry 5 by key toggles the sound back on and stays on the menu.
        openByKeys(5);
        assertTrue(canvas.soundEnabled);
        assertEquals(2, canvas.state);
    }

    @Test
    public void job6ExitShowsTheAdThenEnds() {
        openByKeys(6);
        assertEquals(15, canvas.state);
        Phone.softKey(-7);
        // After the exit ad is dismissed, the emulator no longer has this MIDlet as its current
        // one.
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void angleOfIsMeasuredClockwiseFromUpInEveryQuadrant() {
        // Arguments are (dy, dx) with y growing downwards: up-right gives π/4, down-right 3π/4,
        // down-left -3π/4; straight down hits the r == dy branch, which returns π.
        assertEquals(Math.PI / 4, GameScreen.angleOf(-1, 1), 1e-9);
        assertEquals(3 * Math.PI / 4, GameScreen.angleOf(1, 1), 1e-9);
        assertEquals(-3 * Math.PI / 4, GameScreen.angleOf(1, -1), 1e-9);
        assertEquals(-Math.atan(0.25), GameScreen.angleOf(-4, -1), 1e-9);
        assertEquals(Math.PI, Math.abs(GameScreen.angleOf(5, 0)), 1e-9);
    }

    @Test
    public void inButtonCountsTheMarginButNoMore() {
        // The button spans x 100 to 140 and y 200 to 220, widened by the 5 px margin to 95 to 145
        // and 195 to 225; 146 and 194 fall just outside.
        assertTrue(GameScreen.inButton(100, 200, 20, 10, 139, 219, 5));
        assertTrue(GameScreen.inButton(100, 200, 20, 10, 96, 224, 5));
        assertEquals(false, GameScreen.inButton(100, 200, 20, 10, 146, 210, 5));
        assertEquals(false, GameScreen.inButton(100, 200, 20, 10, 120, 194, 5));
    }
}
