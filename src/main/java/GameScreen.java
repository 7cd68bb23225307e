import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    BowlingCanvas canvas;
    int aimIndex;
    int aimStep;
    int shotCount;
    // the touched menu entry, as fractions of the screen
    float cursorX = -100f;
    float cursorY = -100f;

    GameScreen(BowlingCanvas canvas) {
        this.canvas = canvas;
    }

    final void start() {
    }

    final void setCursor(float x, float y) {
        cursorX = x;
        cursorY = y;
    }

    // the main menu: six buttons down the right side, the selection bar behind the selected one
    final void drawBowling(Graphics g) {
        g.drawImage(canvas.backgroundImage, 0, 0, 20);
        Image[] buttons = {canvas.newGameImage, canvas.aboutUsImage, canvas.helpImage, canvas.scoreImage,
            canvas.soundImages[canvas.soundEnabled ? 0 : 1], canvas.exitImage};
        float barX = cursorX * canvas.screenWidth;
        float barY = cursorY * canvas.screenHeight;
        if (canvas.menuIndex >= 1 && canvas.menuIndex <= 6) {
            barX = canvas.screenWidth - buttons[canvas.menuIndex - 1].getWidth() - 10.0f;
            barY = canvas.screenHeight / 3.0f - 15.0f + (canvas.menuIndex - 1) * (canvas.newGameImage.getHeight() + 10.0f);
        }
        g.drawImage(canvas.selectionBarImage, (int) barX + canvas.newGameImage.getWidth() / 2, (int) barY + canvas.newGameImage.getHeight() / 2, 3);
        for (int k = 0; k < buttons.length; k++) {
            g.drawImage(buttons[k], (int) (canvas.screenWidth - buttons[k].getWidth() - 10.0f), (int) (canvas.screenHeight / 3.0f - 15.0f + k * (canvas.newGameImage.getHeight() + 10.0f)), 20);
        }
    }

    final void drawScene(Graphics g) {
    }

    final void handleTouch(int type, int x, int y) {
    }

    final void handleScoreTouch(int type, int x, int y) {
    }

    // high score screen
    final void handleResultTouch(int type, int x, int y) {
        backTouch(type, x, y);
    }

    // help and about screens
    final void handleScoreboardTouch(int type, int x, int y) {
        backTouch(type, x, y);
    }

    // your score screen
    final void handleStatsTouch(int type, int x, int y) {
        backTouch(type, x, y);
    }

    // a tap on the back arrow at the bottom right leads to the menu
    private void backTouch(int type, int x, int y) {
        if (type == 2 && onBackArrow(x, y)) {
            canvas.state = 2;
        }
    }

    private boolean onBackArrow(int x, int y) {
        Image arrow = canvas.backArrowImage;
        return inButton(canvas.screenWidth - arrow.getWidth(), canvas.screenHeight - arrow.getHeight(), arrow.getWidth() / 2, arrow.getHeight() / 2, x, y, 5.0f);
    }

    // (x, y) is the button's top-left corner; margin pixels of slack around it
    static boolean inButton(float x, float y, float halfWidth, float halfHeight, int px, int py, float margin) {
        return px >= x - margin && px <= x + 2 * halfWidth + margin && py >= y - margin && py <= y + 2 * halfHeight + margin;
    }

    // the angle of (dx, dy) clockwise from straight up; CLDC has no atan, so
    // tan(a/2) is halved twice more by the half-angle formula and summed as a series
    static double angleOf(double dy, double dx) {
        double r = Math.sqrt(dx * dx + dy * dy);
        if (r == dy) {
            return dy == 0 ? 0 : Math.PI;
        }
        double t = dx / (r - dy);
        for (int i = 0; i < 2; i++) {
            t = t / (1 + Math.sqrt(1 + t * t));
        }
        double sum = 0;
        double term = t;
        for (int n = 1; n < 40; n += 2) {
            sum += term / n;
            term *= -t * t;
        }
        return 8 * sum;
    }
}
