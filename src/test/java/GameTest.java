/*
 * Plays bowling in the emulator and checks its scoring. startGame skips the ad, passes the splash
 * and opens a game. The game1 to game5 tests share that canvas and depend on one another: game2
 * reads the 300 left by game1, and game4 resumes play. The rules tests call finishRoll directly
 * through play, with no physics, and check the ball slots [0..20] and the running frame totals
 * [21..30] of frameScores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Name order runs game1 to game5 in sequence and the rules tests after them, since "game" sorts
 * before "rules".
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    // the aim frame that sends the ball straight up the lane
    static final int STRAIGHT = 58;
    static BowlingCanvas canvas;
    static GameScreen game;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        canvas = Phone.canvas;
        // Soft key -7 skips the start-up ad to the splash, FIRE reaches the menu, and FIRE again
        // opens the selected entry, which the assertion requires to be play.
        Phone.softKey(-7);
        Phone.key(Canvas.FIRE);
        Phone.key(Canvas.FIRE);
        assertEquals(3, canvas.state);
        game = Phone.screen();
    }

    // waits for the sweep to reach the aim frame, fires, and waits for the next ball or the end
    static int bowl(int aim) {
        // Taken before the throw, because finishRoll advances frameIndex and ballIndex; for
        // example frame 3 ball 1 gives slot 7, and the tenth frame's third ball gives 2 × 9 + 2 =
        // 20.
        int ball = 2 * game.frameIndex + game.ballIndex;
        // Each check runs on the event thread between ticks, so FIRE is pressed on the very tick
        // the sweep shows the wanted frame; while the previous ball is still out, the check keeps
        // returning false.
        Phone.waitFor(() -> {
            if (canvas.ball.thrown || game.aimIndex != aim) {
                return false;
            }
            canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
            return true;
        });
        Phone.waitFor(() -> canvas.ball.scored);
        return canvas.frameScores[ball];
    }

    /**
     * All rolls go in a single event-thread action, so no tick interleaves; the holder array lets
     * the lambda hand back the cloned scores.
     */
    static int[] play(int... balls) {
        int[][] scores = new int[1][];
        Phone.run(() -> {
            game.start();
            for (int pins : balls) {
                game.finishRoll(pins);
            }
            scores[0] = canvas.frameScores.clone();
        });
        return scores[0];
    }

    @Test
    public void game1WholeGameByKeysEndsOnYourScore() {
        Phone.key(Canvas.LEFT);
        assertEquals(0.45, canvas.ball.positionX, 1e-6);
        Phone.key(Canvas.RIGHT);
        // A perfect game takes 12 strikes: one in each of frames 1 to 9 and three in the tenth.
        for (int ball = 0; ball < 12; ball++) {
            assertEquals(10, bowl(STRAIGHT));
            assertSame(canvas.strikeImage, game.banner);
        }
        Phone.waitFor(() -> canvas.state == 11);
        for (int f = 0; f < 10; f++) {
            // Each frame of a perfect game scores 10 + 10 + 10 = 30, so frame f's running total is
            // 30(f + 1).
            assertEquals(30 * (f + 1), canvas.frameScores[21 + f]);
        }
        assertEquals(300, canvas.frameScores[30]);
        Phone.screenshot();
    }

    // follows the game above, as a player goes from the your-score screen to the menu's Score
    @Test
    public void game2ThatTotalBecomesTheHighScoreAndStays() {
        assertEquals(11, canvas.state);
        Phone.softKey(-7);
        // Borrows MenuTest's key helper; menu entry 4 is Score, state 6.
        MenuTest.canvas = canvas;
        MenuTest.openByKeys(4);
        assertEquals(6, canvas.state);
        assertEquals(300, canvas.highScore);
        // a new run of the MIDlet reads it back from the record store
        BowlingCanvas[] again = new BowlingCanvas[1];
        // A freshly built canvas has to load the stored high score itself.
        Phone.run(() -> again[0] = new BowlingCanvas(Phone.midlet));
        assertEquals(300, again[0].highScore);
        Phone.softKey(-7);
    }

    @Test
    public void game3ThrowByTouchRolls() {
        Phone.run(() -> game.start());
        Phone.run(() -> canvas.state = 3);
        // Press at x 100, then drag to 130; the ball follows to 130 / screenWidth, inside the
        // 0.155 to 0.845 clamp.
        Phone.run(() -> canvas.pointerPressed(100, 400));
        Phone.run(() -> canvas.pointerDragged(130, 390));
        assertEquals(130 / canvas.screenWidth, canvas.ball.positionX, 1e-6);
        Phone.run(() -> canvas.pointerReleased(130, 390));
        assertTrue(canvas.ball.thrown);
        // Waits until the ball is well up the lane, then drags far to the right; if the ball still
        // followed, it would jump to the 0.845 clamp.
        Phone.waitFor(() -> canvas.ball.positionY < 0.6);
        // once thrown the ball no longer follows the finger
        Phone.run(() -> canvas.pointerDragged(300, 390));
        Phone.waitFor(() -> canvas.ball.scored);
        assertTrue(Math.abs(canvas.ball.positionX - 300 / canvas.screenWidth) > 0.1);
    }

    @Test
    public void game4PauseAndResume() {
        Phone.softKey(-6);
        assertEquals(10, canvas.state);
        int aim = game.aimIndex;
        // drawScene ticks only in state 3, so two paints while paused must leave the aim frame
        // unchanged.
        Phone.screenshot();
        Phone.screenshot();
        assertEquals(aim, game.aimIndex);
        Phone.key(Canvas.FIRE);
        assertEquals(3, canvas.state);
        // the pause button under the scoreboard, then continue in the middle
        Phone.tap((int) canvas.screenWidth - 20, canvas.scoreboardImage.getHeight() + 20);
        assertEquals(10, canvas.state);
        Phone.tap((int) canvas.screenWidth / 2, (int) canvas.screenHeight / 2);
        assertEquals(3, canvas.state);
        // A platform pause also moves the game to the paused state.
        Phone.run(() -> MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp());
        assertEquals(10, canvas.state);
        Phone.tap((int) canvas.screenWidth - 10, (int) canvas.screenHeight - 10);
        assertEquals(2, canvas.state);
    }

    @Test
    public void game5GutterSpareAndStrikeShowTheirBanners() {
        Phone.run(() -> game.start());
        Phone.run(() -> canvas.state = 3);
        // Seven LEFT presses push the ball towards the left edge; the last aim frame then sends it
        // off the lane bed into the gutter.
        for (int i = 0; i < 7; i++) {
            Phone.key(Canvas.LEFT);
        }
        assertEquals(0, bowl(canvas.aimImages.length - 1));
        assertTrue(canvas.ball.inGutter);
        assertSame(canvas.gutterImage, game.banner);
        assertEquals(10, bowl(STRAIGHT));
        assertSame(canvas.spareImage, game.banner);
        assertEquals(10, bowl(STRAIGHT));
        assertSame(canvas.strikeImage, game.banner);
    }

    @Test
    public void rulesStrikesAndSparesScoreTheirBonusBalls() {
        // Trace: strike 10 + 7 + 3 = 20; spare 7 + 3 + 5 = 15 gives 35; open 5 + 2 = 7 gives 42;
        // frame 4 has no balls, so it stays -1, as does the strike frame's unused slot 1.
        int[] scores = play(10, 7, 3, 5, 2);
        assertEquals(-1, scores[1]);
        assertEquals(20, scores[21]);
        assertEquals(35, scores[22]);
        assertEquals(42, scores[23]);
        assertEquals(-1, scores[24]);
        // a strike and a spare wait for their bonus balls
        assertEquals(-1, play(10, 4)[21]);
        assertEquals(-1, play(6, 4)[21]);
        // the second ball bowls at what is left; the next frame re-racks
        play(7);
        assertEquals(false, game.rerack);
        assertEquals(3, game.rackPins);
        play(7, 2);
        assertTrue(game.rerack);
        assertEquals(10, game.rackPins);
    }

    @Test
    public void rulesTenthFrameGivesBonusBallsAfterStrikeOrSpareOnly() {
        // Eighteen zeros fill frames 1 to 9, so only the tenth frame counts: 30 after three
        // strikes, 7 + 3 + 5 = 15 after a spare, 9 after an open 7 and 2, while 7 and 3 alone
        // still waits for its bonus ball in frame 9.
        int[] nine = new int[18];
        assertEquals(30, play(concat(nine, 10, 10, 10))[30]);
        assertEquals(10, game.frameIndex);
        assertEquals(15, play(concat(nine, 7, 3, 5))[30]);
        assertEquals(10, game.frameIndex);
        assertEquals(-1, play(concat(nine, 7, 3))[30]);
        assertEquals(9, game.frameIndex);
        assertEquals(9, play(concat(nine, 7, 2))[30]);
        assertEquals(10, game.frameIndex);
    }

    @Test
    public void rulesPerfectGameAndAllGutterGame() {
        assertEquals(300, play(10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10)[30]);
        assertEquals(10, game.frameIndex);
        // Twenty zeros: two balls in each of the ten frames.
        assertEquals(0, play(new int[20])[30]);
        assertEquals(10, game.frameIndex);
    }

    static int[] concat(int[] head, int... tail) {
        int[] all = new int[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }
}
