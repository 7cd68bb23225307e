/*
 * Canvas that paints nothing; its constructor ignores the BowlingCanvas it receives.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas {
    
    GameCanvas(final BowlingCanvas bowlingCanvas) {
    }
    
    @Override
    protected final void paint(final Graphics g) {
    }
}
