import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the menu and the lane, runs one game tick per paint, keeps the score and routes touches.
 * The states used here are 2 menu, 3 play, 10 paused and 11 your score.
 */
public final class GameScreen {
    // the lane is seen in perspective: depth counts this many times its height on the screen
    static final float DEPTH = 3.0f;
    BowlingCanvas canvas;
    int aimIndex;
    int aimStep;
    int shotCount;
    // the touched menu entry, as fractions of the screen
    float cursorX = -100f;
    float cursorY = -100f;
    // frame 0-9 (10 when the game is over), ball in the frame, pins standing when it is thrown,
    // whether they are a fresh rack
    int frameIndex;
    int ballIndex;
    int rackPins;
    boolean rerack;
    /**
     * Lets the hit sound play only once per ball; it is cleared when the next ball comes up.
     */
    boolean pinHit;
    int holdTicks;
    Image banner;
    private Random random = new Random();

    GameScreen(BowlingCanvas canvas) {
        this.canvas = canvas;
    }

    // a new game: first frame, first ball, aiming
    final void start() {
        canvas.resetGame();
        frameIndex = 0;
        ballIndex = 0;
        rackPins = 10;
        rerack = true;
        shotCount = 0;
        aimStep = 0;
        holdTicks = 0;
        pinHit = false;
        banner = null;
    }

    final void setCursor(float x, float y) {
        cursorX = x;
        cursorY = y;
    }

    // the main menu: six buttons down the right side, the selection bar behind the selected one
    final void drawMenu(Graphics g) {
        // These are MIDP anchors: 20 is TOP|LEFT, 3 centres the image on the point, and 33 is
        // BOTTOM|HCENTER.
        g.drawImage(canvas.backgroundImage, 0, 0, 20);
        Image[] buttons = {canvas.newGameImage, canvas.aboutUsImage, canvas.helpImage, canvas.scoreImage,
            canvas.soundImages[canvas.soundEnabled ? 0 : 1], canvas.exitImage};
        float barX = cursorX * canvas.screenWidth;
        float barY = cursorY * canvas.screenHeight;
        // menuIndex is one-based. MenuTest.button repeats this row layout, so the two must change
        // together.
        if (canvas.menuIndex >= 1 && canvas.menuIndex <= 6) {
            barX = canvas.screenWidth - buttons[canvas.menuIndex - 1].getWidth() - 10.0f;
            barY = canvas.screenHeight / 3.0f - 15.0f + (canvas.menuIndex - 1) * (canvas.newGameImage.getHeight() + 10.0f);
        }
        g.drawImage(canvas.selectionBarImage, (int) barX + canvas.newGameImage.getWidth() / 2, (int) barY + canvas.newGameImage.getHeight() / 2, 3);
        for (int k = 0; k < buttons.length; k++) {
            g.drawImage(buttons[k], (int) (canvas.screenWidth - buttons[k].getWidth() - 10.0f), (int) (canvas.screenHeight / 3.0f - 15.0f + k * (canvas.newGameImage.getHeight() + 10.0f)), 20);
        }
    }

    // the game: in state 3 each paint is one tick, in state 10 (paused) the scene stands still
    final void drawScene(Graphics g) {
        // Painting drives the game, so no tick runs while the game is paused.
        if (canvas.state == 3) {
            tick();
        }
        int w = (int) canvas.screenWidth;
        int h = (int) canvas.screenHeight;
        Ball ball = canvas.ball;
        for (int r = 0; r < canvas.laneImages.length; r++) {
            for (int c = 0; c < canvas.laneImages[r].length; c++) {
                Image tile = canvas.laneImages[r][c];
                g.drawImage(tile, c * tile.getWidth(), r * tile.getHeight(), 20);
            }
        }
        g.drawImage(canvas.floorImages[0], w / 2, (int) (0.36f * h), 3);
        g.drawImage(canvas.floorImages[1], w / 2, (int) (0.9f * h) + canvas.ballImage.getHeight(), 3);
        g.drawImage(canvas.hangerImages[0], w / 2, (int) (0.3f * h), 33);
        // the back row first; the pins that fell to an earlier ball are swept away
        for (int i = 0; i < canvas.pins.length; i++) {
            Shot pin = canvas.pins[i];
            // Pin states are 0 standing, 1 flying and 2 at rest.
            if (pin.state == 0 || ball.thrown) {
                g.drawImage(canvas.pinImages[pin.frame], (int) (pin.x * w), (int) (pin.y * h), 33);
            }
        }
        int ballX = (int) (ball.positionX * w);
        int ballY = (int) (ball.positionY * h);
        if (!ball.thrown) {
            g.drawImage(canvas.aimImages[aimIndex], ballX, ballY, 33);
        }
        if (!ball.finished) {
            g.drawImage(canvas.shadowImage, ballX + 3, ballY + 3, 3);
            g.drawImage(canvas.ballImage, ballX, ballY, 3);
        }
        for (int i = 0; i < canvas.particles.length; i++) {
            Frame p = canvas.particles[i];
            if (p.index > 0) {
                // As index counts down from 14 to 1, the image goes from 0 to 6.
                g.drawImage(canvas.starImages[(14 - p.index) / 2], (int) (p.x * w), (int) (p.y * h), 3);
            }
        }
        if (banner != null) {
            g.drawImage(banner, w / 2, h / 2, 3);
        }
        drawScoreboard(g);
        g.drawImage(canvas.pauseImage, w - canvas.pauseImage.getWidth() - 5, canvas.scoreboardImage.getHeight() + 5, 20);
        if (canvas.state == 10) {
            g.drawImage(canvas.continueImages[(int) (System.currentTimeMillis() / 500 % 2)], w / 2, h / 2, 3);
            g.drawImage(canvas.backArrowImage, w - canvas.backArrowImage.getWidth() / 2, h - canvas.backArrowImage.getHeight() / 2, 3);
        }
    }

    // each ball's mark (10 strike, 11 spare, 0 miss) and the running total of each frame
    private void drawScoreboard(Graphics g) {
        Image board = canvas.scoreboardImage;
        g.drawImage(board, 0, 0, 20);
        int cell = board.getWidth() / 10;
        for (int f = 0; f < 10; f++) {
            int balls = f == 9 ? 3 : 2;
            int standing = 10;
            boolean fresh = true;
            for (int k = 0; k < balls; k++) {
                // A value below 0 means the ball was not bowled, as in the slot after a strike.
                int pins = canvas.frameScores[2 * f + k];
                if (pins >= 0) {
                    int mark = pins == standing ? (fresh ? 10 : 11) : pins;
                    // Slot k is centred at (2k+1)/(2·balls) of the cell, so a 32 px cell with two
                    // balls gives 8 and 24.
                    canvas.drawScore(g, mark, f * cell + cell * (2 * k + 1) / (2 * balls), board.getHeight() / 4, true);
                    fresh = pins == standing;
                    // A clear re-racks, so a tenth frame of 10, 7, 3 shows strike, 7, spare.
                    standing = fresh ? 10 : standing - pins;
                }
            }
            if (canvas.frameScores[21 + f] >= 0) {
                canvas.drawScore(g, canvas.frameScores[21 + f], f * cell + cell / 4, board.getHeight() * 3 / 4, false);
            }
        }
    }

    // one tick: the aim sweeps while the ball waits, then the ball rolls and the pins fly until all rest
    private void tick() {
        Ball ball = canvas.ball;
        Shot[] pins = canvas.pins;
        for (int i = 0; i < canvas.particles.length; i++) {
            Frame p = canvas.particles[i];
            if (p.index > 0) {
                p.index--;
                p.x += p.width;
                p.y += p.height;
            }
        }
        if (!ball.thrown) {
            int last = canvas.aimImages.length - 1;
            // The aim frame sweeps up and back. With last at 4, steps 0 to 7 give 0,1,2,3,4,3,2,1.
            int sweep = aimStep % (2 * last);
            aimIndex = sweep <= last ? sweep : 2 * last - sweep;
            aimStep++;
            return;
        }
        // in steps, so that a fast ball cannot pass through a pin
        for (int step = 0; step < 4 && !ball.finished; step++) {
            ball.positionX += ball.velocityX / 4;
            ball.positionY += ball.velocityY / 4;
            // off the side of the lane bed, which narrows towards the pins, the ball drops into the gutter
            if (!ball.inGutter && ball.positionY > 0.33 && Math.abs(ball.positionX - 0.5) > 0.12 + (ball.positionY - 0.34) * 0.41) {
                ball.inGutter = true;
                ball.velocityX = 0;
                banner = canvas.gutterImage;
            }
            for (int i = 0; i < pins.length && !ball.inGutter; i++) {
                knock(pins[i], (float) ball.positionX, (float) ball.positionY, 14, 5);
            }
            ball.finished = ball.positionY < 0.3;
        }
        boolean moving = false;
        for (int i = 0; i < pins.length; i++) {
            Shot pin = pins[i];
            if (pin.state == 1) {
                moving = true;
                pin.x += pin.velocityX;
                pin.y += pin.velocityY;
                pin.velocityX *= 0.9f;
                pin.velocityY *= 0.9f;
                float speed = (float) Math.sqrt(sq(pin.velocityX * canvas.screenWidth) + sq(pin.velocityY * canvas.screenHeight * DEPTH));
                for (int j = 0; j < pins.length; j++) {
                    // A flying pin knocks standing pins within 14 px at 70% of its own speed, so
                    // falls chain across the rack. knock skips any pin that is not standing.
                    knock(pins[j], pin.x, pin.y, 14, speed * 0.7f);
                }
                if (++pin.frame == canvas.pinImages.length - 1) {
                    pin.state = 2;
                }
            }
        }
        // Scoring happens once, after the ball is done and no pin moves. For example, 3 standing
        // at the throw with 1 left means 2 knocked.
        if (ball.finished && !moving && !ball.scored) {
            ball.scored = true;
            int standing = 0;
            for (int i = 0; i < pins.length; i++) {
                standing += pins[i].state == 0 ? 1 : 0;
            }
            finishRoll(rackPins - standing);
            holdTicks = 40;
        } else if (ball.scored && --holdTicks <= 0) {
            banner = null;
            pinHit = false;
            if (frameIndex == 10) {
                canvas.state = 11;
            } else {
                canvas.resetLane(rerack);
                aimStep = 0;
            }
        }
    }

    private static float sq(float v) {
        return v * v;
    }

    // a standing pin within reach of (x, y) falls, sent away from that point at the given speed
    private void knock(Shot pin, float x, float y, float reach, float speed) {
        // y is stretched by DEPTH so that reach is measured along the lane. At 320 by 480, 14 px
        // is 0.044 of the width but under 0.01 of the height.
        float dx = (pin.x - x) * canvas.screenWidth;
        float dy = (pin.y - y) * canvas.screenHeight * DEPTH;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        if (pin.state != 0 || d >= reach) {
            return;
        }
        pin.state = 1;
        pin.velocityX = dx / d * speed / canvas.screenWidth;
        pin.velocityY = dy / d * speed / (canvas.screenHeight * DEPTH);
        // three stars fly off the pin: a particle's width and height are its velocity, its index the ticks left
        for (int i = 0, n = 0; i < canvas.particles.length && n < 3; i++) {
            if (canvas.particles[i].index <= 0) {
                canvas.particles[i].setBounds(pin.x, pin.y, (random.nextFloat() - 0.5f) * 0.01f, -random.nextFloat() * 0.01f, 14);
                n++;
            }
        }
        if (!pinHit) {
            pinHit = true;
            canvas.playSound(0);
        }
    }

    // records a ball's pins, totals the frames, picks the banner and the next ball;
    // balls are kept at frameScores[0..20], the running frame totals at [21..30]
    final void finishRoll(int knocked) {
        int[] scores = canvas.frameScores;
        // The tenth frame's balls go to slots 18, 19 and 20.
        scores[2 * frameIndex + ballIndex] = knocked;
        boolean cleared = knocked == rackPins;
        if (cleared) {
            banner = rerack ? canvas.strikeImage : canvas.spareImage;
        }
        rackPins -= knocked;
        ballIndex++;
        // the tenth frame gives a third ball after a strike or a spare
        boolean more = frameIndex == 9 ? ballIndex < 2 || ballIndex == 2 && scores[18] + scores[19] >= 10 : ballIndex < 2 && !cleared;
        // In the tenth frame, 7 then 3 earns a third ball, while 7 then 2 ends the game with
        // frameIndex 10.
        if (!more) {
            frameIndex++;
            ballIndex = 0;
        }
        // Without a re-rack the second ball faces what is left, such as 3 pins after a 7.
        rerack = cleared || ballIndex == 0;
        if (rerack) {
            rackPins = 10;
        }
        // a strike scores the next two balls as well, a spare the next one
        int[] rolls = new int[21];
        // rolls holds the bowled balls without the empty slots, and first[f] is where frame f
        // starts. Balls 10, 7, 3 give first 0, 1, 2.
        int[] first = new int[10];
        int n = 0;
        for (int f = 0; f < 10; f++) {
            first[f] = n;
            for (int b = 2 * f; b < (f == 9 ? 21 : 2 * f + 2); b++) {
                if (scores[b] >= 0) {
                    rolls[n++] = scores[b];
                }
            }
        }
        int total = 0;
        for (int f = 0; f < 10; f++) {
            int i = first[f];
            // A strike or spare counts three rolls from its start; any other frame counts two.
            int balls = (i < n && rolls[i] == 10) || (i + 1 < n && rolls[i] + rolls[i + 1] == 10) ? 3 : 2;
            if (i + balls > n) {
                // A frame still short of balls stops the loop, leaving its total and all later
                // ones unchanged. Balls 10, 7, 3, 5, 2 give 20, 35, 42 and no fourth total.
                return;
            }
            for (int k = 0; k < balls; k++) {
                total += rolls[i + k];
            }
            scores[21 + f] = total;
        }
    }

    // in play: the pause button pauses; a press or drag moves the ball sideways, the release throws it
    final void handleTouch(int type, int x, int y) {
        Image pause = canvas.pauseImage;
        // Type 0 is a press and type 2 a release. The pause button works even while the ball
        // rolls.
        if (type == 0 && inButton(canvas.screenWidth - pause.getWidth() - 5, canvas.scoreboardImage.getHeight() + 5, pause.getWidth() / 2, pause.getHeight() / 2, x, y, 5.0f)) {
            canvas.state = 10;
            return;
        }
        if (canvas.ball.thrown) {
            return;
        }
        if (type == 2) {
            canvas.throwBall();
            return;
        }
        aimStep = 0;
        canvas.ball.positionX = x / canvas.screenWidth;
        // The range 0.155 to 0.845 lies within the bed that tick allows at y 0.9, which is about
        // 0.15 to 0.85.
        if (canvas.ball.positionX < 0.15) {
            canvas.ball.positionX = 0.155f;
        }
        if (canvas.ball.positionX > 0.85d) {
            canvas.ball.positionX = 0.845f;
        }
    }

    // paused: continue resumes, the back arrow leads to the menu
    final void handlePauseTouch(int type, int x, int y) {
        Image button = canvas.continueImages[0];
        if (type == 2 && inButton(canvas.screenWidth / 2 - button.getWidth() / 2, canvas.screenHeight / 2 - button.getHeight() / 2, button.getWidth() / 2, button.getHeight() / 2, x, y, 5.0f)) {
            canvas.state = 3;
        }
        // The same release is also checked against the back arrow.
        backTouch(type, x, y);
    }

    // high score screen
    final void handleHighScoreTouch(int type, int x, int y) {
        backTouch(type, x, y);
    }

    // help and about screens
    final void handleHelpTouch(int type, int x, int y) {
        backTouch(type, x, y);
    }

    // your score screen
    final void handleYourScoreTouch(int type, int x, int y) {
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
        // Edges and margin count as inside. At (100, 200) with halves 20 and 10 and a margin of 5,
        // x runs from 95 to 145 and y from 195 to 225.
        return px >= x - margin && px <= x + 2 * halfWidth + margin && py >= y - margin && py <= y + 2 * halfHeight + margin;
    }

    // the angle of (dx, dy) clockwise from straight up; CLDC has no atan, so
    // tan(a/2) is halved twice more by the half-angle formula and summed as a series
    static double angleOf(double dy, double dx) {
        double r = Math.sqrt(dx * dx + dy * dy);
        // This is true only when dx is 0 and dy is not negative. Straight down gives PI, the zero
        // vector gives 0, and r - dy below stays positive.
        if (r == dy) {
            return dy == 0 ? 0 : Math.PI;
        }
        // With y growing downward, this is tan(a/2) with a measured clockwise from up. dy 0 and dx
        // 1 give 1, so a is PI/2.
        double t = dx / (r - dy);
        // Two halvings leave tan(a/8), which is at most about 0.414, so twenty series terms
        // suffice.
        for (int i = 0; i < 2; i++) {
            t = t / (1 + Math.sqrt(1 + t * t));
        }
        double sum = 0;
        double term = t;
        for (int n = 1; n < 40; n += 2) {
            sum += term / n;
            term *= -t * t;
        }
        // The sum is a/8, and the results lie in (-PI, PI].
        return 8 * sum;
    }
}
