/*
 * Runs the game as a MIDlet. The first startApp builds a BowlingCanvas, shows it and runs it on
 * its own thread. pauseApp adjusts the canvas state and stops its two players. Every inneractive
 * callback throws UnsupportedOperationException.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BowlingBowBow extends MIDlet {
    private BowlingCanvas game = null;
    public boolean gamestart;

    @Override
    public void startApp() {
        // gamestart is set only after the thread starts, so any later resume returns here and
        // keeps the running canvas.
        if (gamestart) {
            return;
        }
        try {
            if (gamestart) {
                game.menuIndex = 0;
                if (game.state == 10) {
                    game.state = 10;
                }
                if (game.state == 3) {
                    game.state = 10;
                }
                if (game.state == 11) {
                    game.state = 11;
                }
                return;
            }
            // The same canvas object is both displayed and handed to the new Thread as its
            // Runnable.
            game = new BowlingCanvas(this);
            Display.getDisplay(this).setCurrent(game);
            Thread t = new Thread(game);
            t.start();
            gamestart = true;
        }
        catch (Exception e) {
        }
    }

    @Override
    public void pauseApp() {
        // Any exception is caught and ignored, including a null game when pause comes before the
        // first start.
        try {
            game.menuIndex = 0;
            // On pause, state 3 becomes 10; states 10 and 11 stay as they are.
            if (game.state == 3) {
                game.state = 10;
            }
            if (game.state == 10) {
                game.state = 10;
            }
            if (game.state == 11) {
                game.state = 11;
            }
            game.players[0].stop();
            game.players[1].stop();
        }
        catch (Exception e) {
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
    }

    public void inneractiveOnReceiveAd() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void inneractiveOnFailedToReceiveAd() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void inneractiveOnClickAd() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void inneractiveOnSkipAd() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void inneractiveOnReceiveDefaultAd() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
