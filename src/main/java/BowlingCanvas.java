/*
 * Runs a touch- and key-driven bowling game on a MIDP canvas, with an ad screen at start-up and
 * another on exit. The integer field state selects the screen. paint draws that screen, and the
 * pointer and key handlers route input by it; the game, pause and info screens are mostly handed
 * to a GameScreen that shares this object's images, pins, ball and score arrays. The constructor
 * opens the record store, reads the saved high score, loads the images (which also racks the pins
 * and starts an ad download on its own thread), then sets up the sound players and the digit font.
 * paint ends by asking for another repaint, which keeps frames coming and moves the intro (13) on
 * to the start-up ad (14). Skipping that ad leads to the splash (1) and then the menu (2), and the
 * high score is kept as one decimal-string record in the "Bowling" record store.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class BowlingCanvas extends Canvas implements Runnable{
    private MIDlet midlet;
    /**
     * Slot 0 holds the co.wav player and slot 1 the thrw.wav player, which throwBall plays. A slot
     * whose player could not be built stays null, and playSound catches the exception that
     * results.
     */
    protected Player[] players;
    private RecordStore recordStore = null;
    /**
     * Flipped by menu entry 5 through the fire key or a touch; playSound starts a player only
     * while this is true.
     */
    boolean soundEnabled = true;
    /**
     * Screen code: 1 splash, 2 menu, 3 game, 6 high score, 8 help, 10 pause, 11 your score, 12
     * about, 13 intro, 14 start-up ad, 15 exit ad.
     */
    int state;
    /**
     * Loaded from the record store at construction, and raised from frameScores[30] whenever the
     * score entry is opened.
     */
    int highScore;
    /**
     * Highlighted menu entry: 1 new game, 2 about, 3 help, 4 score, 5 sound, 6 exit. 0 means
     * nothing is highlighted, which is what touch handling leaves behind.
     */
    int menuIndex = 1;
    /**
     * 35 slots that resetGame sets to -1. The score screens and the high-score check read slot 30
     * as the game's score.
     */
    int[] frameScores;
    int[] pinCounts;
    /**
     * Start at 320x480 until the constructor and sizeChanged put in the real size. Positions held
     * as 0..1 fractions are multiplied by these to get pixels.
     */
    float screenWidth = 320f;
    float screenHeight = 480f;
    private GameScreen gameScreen;
    private Image introImage;
    Image ballImage;
    Image shadowImage;
    Image scoreboardImage;
    Image selectionBarImage;
    Image strikeImage;
    Image spareImage;
    Image gutterImage;
    Image backgroundImage;
    Image aboutUsTextImage;
    Image helpTextImage;
    Image yourScoreTextImage;
    Image highScoreTextImage;
    Image pinboardColorImage;
    Image[] floorImages;
    Image[] digitImages;
    Image[] starImages;
    Image[] pinImages;
    Image[] continueImages;
    Image[][] laneImages;
    Image[] hangerImages;
    Image[] soundImages;
    Image pauseImage;
    Image backArrowImage;
    Image newGameImage;
    Image helpImage;
    Image exitImage;
    Image scoreImage;
    Image aboutUsImage;
    Image[] aimImages;
    private Image splashImage;
    /**
     * The ten pins, placed by resetLane.
     */
    Shot[] pins;
    Frame[] particles;
    /**
     * Position is held in fractions of the screen. Its thrown flag blocks aiming and a second
     * throw.
     */
    Ball ball;
    /**
     * Starting bounds for the three meters are set by resetGame.
     */
    private Frame powerMeter;
    private Frame angleMeter;
    Frame spinMeter;

    // ad screen state
    private String timeStamp;    
    private String adZoneId = "100";
    /**
     * Second matching link in the ad response; it is the source of adImage.
     */
    private String adUrl;
    /**
     * First matching link in the ad response, opened by openAdLink once an ad image has arrived.
     */
    private String clickUrl;
    /**
     * Stays null until a download succeeds, and paint shows defaultAdImage meanwhile. It is
     * written on the download thread and read by paint and openAdLink.
     */
    private Image adImage;
    private Image defaultAdImage;
    private String adRequestUrl;
    private Image downloadAdImage;
    private Image skipAdImage;
    private Image exitAdImage;
    /**
     * Int size used only for drawing the ad screen. The field initialiser runs before the
     * constructor body; loadImages and sizeChanged set it again later.
     */
    private int canvasWidth = getWidth();
    private int canvasHeight = getHeight();
    /**
     * Last value loadHighScore parsed; it stays 0 while the store holds no record.
     */
    private int cachedHighScore;
    
    
    public BowlingCanvas(MIDlet midlet){
        this.midlet = midlet;
        setFullScreenMode(true);
        try {
            // Must come before loadHighScore below. If opening fails, recordStore stays null and
            // loadHighScore falls back to 0 through its catch.
            recordStore = RecordStore.openRecordStore("Bowling", true);
        } catch (Exception e) {
        }
        // The real size has to be in place before loadImages copies it into canvasWidth and
        // canvasHeight.
        screenWidth = getWidth();
        screenHeight = getHeight();
        highScore = loadHighScore();
        // Start on the intro screen; paint moves on from it by itself.
        state = 13;
        // Besides images, this builds the pins, ball, meters and score arrays and calls resetGame,
        // so it must run before any game can start.
        loadImages();
        try {
            players = new Player[2];
            players[0] = Manager.createPlayer(getClass().getResourceAsStream("/co.wav"), "audio/x-wav");
            players[1] = Manager.createPlayer(getClass().getResourceAsStream("/thrw.wav"), "audio/x-wav");
        } catch (Exception e) {
        }
        loadFont();
        Display.getDisplay(midlet);
        GameCanvas gameCanvas = new GameCanvas(this);
        gameCanvas.hasPointerEvents();
    }

    // the host gives the full screen's size once the canvas is shown
    protected final void sizeChanged(int w, int h) {
        // The float copies drive the game layout and handleAdTouch's hit tests, while the int
        // copies drive the ad screen's drawing. Updating both keeps what is drawn and what is
        // touched in line.
        screenWidth = w;
        screenHeight = h;
        canvasWidth = w;
        canvasHeight = h;
    }

    /**
     * A missing resource leaves its field null, because loadImage returns null instead of
     * throwing. The game objects are built after the images, and resetGame at the end needs every
     * one of them.
     */
    private void loadImages() {
        introImage = loadImage("/mano.png");
        backgroundImage = loadImage("/bg.jpg");
        splashImage = loadImage("/splash1.jpg");
        selectionBarImage = loadImage("/selectionbar.png");
        strikeImage = loadImage("/strike.png");
        spareImage = loadImage("/spare.png");
        gutterImage = loadImage("/gutter.png");
        // Resources star0 to star6.
        starImages = new Image[7];
        for (int idx = 0; idx < starImages.length; idx++) {
            starImages[idx] = loadImage("/star" + idx + ".png");
        }
        scoreboardImage = loadImage("/scoreboard.png");
        // Only slots 0 and 1 are filled here; slot 2 stays null.
        floorImages = new Image[3];
        floorImages[0] = loadImage("/floor0.png");
        floorImages[1] = loadImage("/floor1.png");
        aboutUsTextImage = loadImage("/aboutustext.png");
        helpTextImage = loadImage("/helptext.png");
        yourScoreTextImage = loadImage("/yourscore.png");
        highScoreTextImage = loadImage("/highscore.png");
        loadImage("/gameover.png");
        hangerImages = new Image[2];
        hangerImages[0] = loadImage("/hanger.png");
        continueImages = new Image[2];
        continueImages[0] = loadImage("/continue0.png");
        continueImages[1] = loadImage("/continue1.png");
        pinboardColorImage = loadImage("/pinboardcolor.png");
        // Resources vc0 to vc21.
        pinImages = new Image[22];
        for (int idx = 0; idx < pinImages.length; idx++) {
            pinImages[idx] = loadImage("/vc" + idx + ".png");
        }
        ballImage = loadImage("/p0.png");
        shadowImage = loadImage("/shadow.png");
        newGameImage = loadImage("/newgame.png");
        helpImage = loadImage("/help.png");
        scoreImage = loadImage("/score.png");
        exitImage = loadImage("/exit.png");
        aboutUsImage = loadImage("/aboutus.png");
        soundImages = new Image[2];
        soundImages[0] = loadImage("/soundon.png");
        soundImages[1] = loadImage("/soundoff.png");
        backArrowImage = loadImage("/backarrow.png");
        pauseImage = loadImage("/pause.png");
        loadImage("/continue.png");
        // Frames /0.png to /118.png. throwBall picks one through gameScreen.aimIndex.
        aimImages = new Image[119];
        for (int idx = 0; idx < aimImages.length; idx++) {
            aimImages[idx] = loadImage("/" + idx + ".png");
        }
        // These objects must exist before resetGame at the end of this method positions them.
        pins = new Shot[10];
        for (int idx = 0; idx < pins.length; idx++) {
            pins[idx] = new Shot();
        }
        ball = new Ball();
        particles = new Frame[50];
        for (int idx = 0; idx < particles.length; idx++) {
            particles[idx] = new Frame();
        }
        powerMeter = new Frame();
        angleMeter = new Frame();
        spinMeter = new Frame();
        // 16 rows by 5 columns; each column c comes from a file with index c (0 to 4) under a row
        // letter.
        laneImages = new Image[16][5];
        frameScores = new int[35];
        pinCounts = new int[15];
        for (int idx = 0; idx < pinCounts.length; idx++) {
            pinCounts[idx] = 0;
        }
        // even rows (from 2 on) are the 180-degree rotated copies of the row above
        for (int r = 0; r < laneImages.length; r++) {
            for (int c = 0; c < laneImages[r].length; c++) {
                // Rows 0 to 15 use the letters a, b, b, c, c, d, d, e, e, f, f, g, g, h, h, i. A
                // tile that fails to load or rotate stays null: loadImage returns null, and
                // rotateImage's exception on a null source is caught.
                if (r == 0) {
                    laneImages[r][c] = loadImage("/a" + c + ".png");
                }
                if (r == 1) {
                    laneImages[r][c] = loadImage("/b" + c + ".png");
                }
                if (r == 2) {
                    Image tileImage = loadImage("/b" + c + ".png");
                    try {
                        laneImages[r][c] = rotateImage(tileImage, 180);
                    } catch (Exception e) {
                    }
                }
                if (r == 3) {
                    laneImages[r][c] = loadImage("/c" + c + ".png");
                }
                if (r == 4) {
                    try {
                        Image tileImage = loadImage("/c" + c + ".png");
                        laneImages[r][c] = rotateImage(tileImage, 180);
                    } catch (Exception e) {
                    }
                }
                if (r == 5) {
                    laneImages[r][c] = loadImage("/d" + c + ".png");
                }
                if (r == 6) {
                    try {
                        Image tileImage = loadImage("/d" + c + ".png");
                        laneImages[r][c] = rotateImage(tileImage, 180);
                    } catch (Exception e) {
                    }
                }
                if (r == 7) {
                    laneImages[r][c] = loadImage("/e" + c + ".png");
                }
                if (r == 8) {
                    try {
                        Image tileImage = loadImage("/e" + c + ".png");
                        laneImages[r][c] = rotateImage(tileImage, 180);
                    } catch (Exception e) {
                    }
                }
                if (r == 9) {
                    laneImages[r][c] = loadImage("/f" + c + ".png");
                }
                if (r == 10) {
                    try {
                        Image tileImage = loadImage("/f" + c + ".png");
                        laneImages[r][c] = rotateImage(tileImage, 180);
                    } catch (Exception e) {
                    }
                }
                if (r == 11) {
                    laneImages[r][c] = loadImage("/g" + c + ".png");
                }
                if (r == 12) {
                    try {
                        Image tileImage = loadImage("/g" + c + ".png");
                        laneImages[r][c] = rotateImage(tileImage, 180);
                    } catch (Exception e) {
                    }
                }
                if (r == 13) {
                    laneImages[r][c] = loadImage("/h" + c + ".png");
                }
                if (r == 14) {
                    Image tileImage = loadImage("/h" + c + ".png");
                    try {
                        laneImages[r][c] = rotateImage(tileImage, 180);
                    } catch (Exception e) {
                    }
                }
                if (r == 15) {
                    laneImages[r][c] = loadImage("/i" + c + ".png");
                }
            }
        }
        // The int copies used by the ad screen take the size read in the constructor.
        canvasWidth = (int) screenWidth;
        canvasHeight = (int) screenHeight;

        // The ad request starts on its own thread here. The ad screen buttons loaded below are
        // needed only once state reaches 14.
        fetchAd();
        downloadAdImage = loadImage("/downloadAD.png");
        skipAdImage = loadImage("/skipAD.png");
        defaultAdImage = loadImage("/add0.jpg");
        exitAdImage = loadImage("/ExitAD.png");

        resetGame();
    }

    /**
     * Returns null on any failure, so every image field may be null when its file is absent.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    final void resetGame() {
        // -1 marks an unset slot. Until a game writes slot 30, the score check highScore <
        // frameScores[30] fails for any high score of 0 or more.
        for (int idx = 0; idx < frameScores.length; idx++) {
            frameScores[idx] = -1;
        }
        for (int idx = 0; idx < pinCounts.length; idx++) {
            pinCounts[idx] = 0;
        }
        // Every new game racks all ten pins and puts the ball back.
        resetLane(true);
        // Power and angle meters sit at opposite sides (x 0.05 and 0.95). Only spinMeter gets a
        // nonzero fourth value.
        powerMeter.setBounds(0.05f, 0.35f, 0.0f, 0.0f, 0);
        angleMeter.setBounds(0.95f, 0.35f, 0.0f, 0.0f, 0);
        spinMeter.setBounds(0.5f, 3.0f, 0.0f, 0.008f, 0);
    }

    // racks the pins when asked and puts the ball back at the foul line
    final void resetLane(boolean rerack) {
        // pins are placed in rows of 4, 3, 2 and 1
        for (int pinIdx = 0; rerack && pinIdx < pins.length; pinIdx++) {
            // rerack is part of the loop condition, so with false no pin moves and only the ball
            // is reset. Worked positions: pins 0 to 3 at x 0.407, 0.467, 0.527, 0.587 on y 0.34;
            // pins 4 to 6 at 0.43, 0.494, 0.558 on y 0.352; pins 7 and 8 at 0.471, 0.541 on y
            // 0.362; pin 9 at 0.504 on y 0.38.
            if (pinIdx < 4) {
                pins[pinIdx].reset(0.407f + 0.06f * pinIdx, 0.34f, 0.0f, 0.0f);
            } else if (pinIdx < 7) {
                pins[pinIdx].reset(0.43f + 0.064f * (pinIdx - 4), 0.352f, 0.0f, 0.0f);
            } else if (pinIdx < 9) {
                pins[pinIdx].reset(0.471f + 0.07f * (pinIdx - 7), 0.362f, 0.0f, 0.0f);
            } else {
                pins[pinIdx].reset(0.504f + 0.072f * (pinIdx - 9), 0.38f, 0.0f, 0.0f);
            }
        }
        // Bottom centre in screen fractions; throwBall multiplies positionX by screenWidth.
        ball.reset(0.5, 0.9f, 0.0, 0.0);
    }
    

    /**
     * Touch event types are the same in every handler: 0 press, 1 drag, 2 release. A drag matters
     * only during a game.
     */
    protected final void pointerDragged(int x, int y) {
        switch (state) {
            case 3:
                gameScreen.handleTouch(1, x, y);
                return;
        }
    }

    /**
     * States 8 and 12 share the help handler, and both ad screens share handleAdTouch.
     */
    public final void pointerReleased(int x,int y) {
        switch (state) {
            case 2:
                handleMenuTouch(2, x, y);
                return;
            case 3:
                gameScreen.handleTouch(2, x, y);
                return;
            case 6:
                gameScreen.handleHighScoreTouch(2, x, y);
                return;
            case 8:
            case 12:
                gameScreen.handleHelpTouch(2, x, y);
                return;
            case 10:
                gameScreen.handlePauseTouch(2, x, y);
                return;
            case 11:
                gameScreen.handleYourScoreTouch(2, x, y);
                return;
            case 14:
            case 15:
                handleAdTouch(2, x, y);
                return;
        }
    }
    public final void pointerPressed(int x,int y) {
        switch (state) {
            // Any touch on the splash opens the menu with menuIndex 0, so no entry is highlighted
            // until a button is pressed.
            case 1:
                state = 2;
                menuIndex = 0;
                return;
            case 2:
                handleMenuTouch(0, x, y);
                return;
            case 3:
                gameScreen.handleTouch(0, x, y);
                return;
            case 6:
                gameScreen.handleHighScoreTouch(0, x, y);
                return;
            case 8:
            case 12:
                gameScreen.handleHelpTouch(0, x, y);
                return;
            case 10:
                gameScreen.handlePauseTouch(0, x, y);
                return;
            case 11:
                gameScreen.handleYourScoreTouch(0, x, y);
                return;
            case 14:
            case 15:
                handleAdTouch(0, x, y);
                return;
        }
    }

    /**
     * Bounds are strict: for a rectangle at x 0 with width 100, x values 1 to 99 hit, while 0 and
     * 100 miss.
     */
    private static boolean hitTest(int x, int y, int rectX, int rectY, int rectW, int rectH) {
        if (x > rectX && x < rectX + rectW) {
            if (y > rectY && y < rectY + rectH) {
                return true;
            }
        }
        return false;
    }


    protected final void keyReleased(int keyCode) {
        getGameAction(keyCode);
    }

    protected final void keyPressed(int keyCode) {
        final int action = getGameAction(keyCode);
        // soft keys on the ad screens: left opens the ad, right skips or exits
        if (state == 14 || state == 15) {
            // On the ad screens the soft keys are checked before the general handling below.
            if (keyCode == -6) {
                openAdLink();
            }
            if (keyCode == -7) {
                // The state 14 test runs first. Skipping from 14 sets state to 1, so the following
                // test for 15 then fails; from 15 the MIDlet is ended.
                if (state == 14) {
                    state = 1;
                }
                if (state == 15) {
                    midlet.notifyDestroyed();
                }
            }
        }
        // Sends the game, pause, score, help and about screens back to the menu. menuIndex becomes
        // 1 whatever the state, including right after a skip from the start-up ad.
        if (keyCode == -7){
            if((state == 10 || state == 11 || state == 6) || (state == 12 || state == 8) || (state == 3)) {
                state = 2;
            } 
            menuIndex = 1;
        }
        // Pauses a running game. paint keeps drawing the scene in state 10.
        if(keyCode == -6 && state == 3) {
            state = 10;
        }

        switch (action) {
            case UP:
            case KEY_NUM2:
                // Wraps in the menu: from entry 1, UP gives 0, which becomes 6. Outside the menu
                // the counter is only decremented.
                menuIndex--;
                if (state == 2 && menuIndex <= 0) {
                    menuIndex = 6;
                    return;
                }
                return;
            case LEFT:
                if (state == 3) {
                    if (ball.thrown) {
                        return;
                    }
                    // Moving the ball restarts the aim cycle and shifts the ball by 0.05 of the
                    // screen width; nothing moves once the ball is thrown.
                    gameScreen.aimStep = 0;
                    ball.positionX -= 0.05f;
                    // Clamp example: from 0.18 a step gives 0.13, which is below 0.15, so it is
                    // set to 0.155.
                    if (ball.positionX < 0.15) {
                        ball.positionX = 0.155f;
                        return;
                    }
                }
                return;
            case RIGHT:
            case KEY_NUM6:
                if (state == 3) {
                    if (ball.thrown) {
                        return;
                    }
                    gameScreen.aimStep = 0;
                    ball.positionX += 0.05f;
                    // Clamp example: from 0.82 a step gives 0.87, which is above 0.85, so it
                    // becomes 0.845.
                    if (ball.positionX > 0.85d) {
                        ball.positionX = 0.845f;
                        return;
                    }
                }
                return;
            case DOWN:
            case KEY_NUM8:
                menuIndex++;
                // Wraps in the menu: from entry 6, DOWN gives 7, which becomes 1.
                if (state == 2 && menuIndex > 6) {
                    menuIndex = 1;
                    return;
                }
                return;
            case FIRE:
            case KEY_NUM5:
                if (state == 3) {
                    throwBall();
                    return;
                } else {
                    // Fire on the pause screen resumes the game. Every menu case below acts only
                    // in state 2, so resuming, or pressing fire on the splash, triggers no entry.
                    if (state == 10) {
                        state = 3;
                    }
                    switch (menuIndex) {
                    case 1:
                        switch (state) {
                            case 2:
                                try {
                                    // A new game builds a fresh GameScreen. If the constructor
                                    // throws, the assignment does not happen and gameScreen keeps
                                    // its previous object.
                                    gameScreen = new GameScreen(this);
                                } catch (Exception e) {
                                }
                                gameScreen.start();
                                // The cursor goes to a point far outside the 0..1 fractions that
                                // the menu's setCursor calls use.
                                gameScreen.setCursor(-100.0f, -100.0f);
                                state = 3;
                                break;
                            default:
                        }
                        break;
                    case 2:
                        switch (state) {
                            case 2:
                                state = 12;
                                break;
                            default:
                        }
                        break;
                    case 3:
                        switch (state) {
                            case 2:
                                state=8;
                                break;
                            default:
                        }
                        break;
                    case 4:
                        switch (state) {
                            case 2:
                                // Promotes slot 30 before the screen shows. Example: highScore 90
                                // and a score of 120 make highScore 120, and "120" is passed to
                                // saveHighScore.
                                if (highScore < frameScores[30]) {
                                    highScore = frameScores[30];
                                    saveHighScore(frameScores[30] + "");
                                }
                                state = 6;
                                break;
                            default:
                        }
                        break;
                    case 5:
                        switch (state) {
                            case 2:
                                    soundEnabled = !soundEnabled;                
                                break;
                            default:
                        }
                        break;
                    case 6:
                        switch (state) {  
                            case 2:
                                // Starts a new ad download and shows the exit ad; the MIDlet ends
                                // from there through the corner button or the right soft key.
                                fetchAd();
                                state = 15;
                                break;
                            default:
                        }
                        break;
                    default:
                    }
                    // After toggling sound the highlight stays on entry 5, so repeated fire
                    // presses keep toggling. Every other outcome goes back to entry 1.
                    if(state == 2){
                        if(menuIndex == 5){
                            menuIndex = 5;
                        }else{
                            menuIndex = 1;
                        }                       
                    }else{
                        menuIndex = 1;
                    }
                    // Fire on the splash leads to the menu.
                    if(state==1){
                        state=2;
                        return;
                    }                    
                    return;
                }
            default:
                return;
        }
    }

    // throw the ball towards the current aim frame
    final void throwBall() {
        // Further throws are ignored while the ball's thrown flag is set.
        if (ball.thrown) {
            return;
        }
        // Aim point in pixels, from the ball and the current aim frame. Example: ball x 0.5 on 320
        // px is 160, a frame 60 wide adds 60/3 = 20, and aimIndex 20 subtracts 11, so aimX is 169
        // and dx is 9. dy is minus about half the frame's height.
        int aimX = (int) (ball.positionX * screenWidth + aimImages[gameScreen.aimIndex].getWidth() / 3 - gameScreen.aimIndex * 0.55f);
        int aimY = (int) (ball.positionY * screenHeight - aimImages[gameScreen.aimIndex].getHeight() / 2);
        double dx = aimX - ball.positionX * screenWidth;
        double dy = aimY - ball.positionY * screenHeight;
        double angle = GameScreen.angleOf(dy, dx);
        // sin and cos of one angle give a velocity of length 0.025 per update, in screen
        // fractions, whatever angleOf returns.
        ball.velocityY = (-Math.cos(angle)) * 0.025d;
        ball.velocityX = Math.sin(angle) * 0.025d;
        // Starts a throw: clears the spin meter's y, restarts the aim cycle, blocks rethrows,
        // counts the shot and plays sound 1.
        spinMeter.y = 0;
        gameScreen.aimStep = 0;
        ball.thrown = true;
        gameScreen.shotCount++;
        playSound(1);
    }

    /**
     * Glyphs are laid left to right, one glyph width apart, each centred on its point (anchor 3).
     */
    final void drawScore(Graphics g, int value, int x, int y, boolean asMark) {
        String scoreText = "" + value;
        float charWidth = digitImages[0].getWidth();
        // In mark mode 10 draws glyph 10, 0 draws glyph 11 and 11 draws glyph 12; any other value
        // is drawn as digits.
        if (asMark) {
            if (value == 10) {
                g.drawImage(digitImages[10], x, y, 3);
                return;
            } else if (value == 0) {
                g.drawImage(digitImages[11], x, y, 3);
                return;
            } else if (value == 11) {
                g.drawImage(digitImages[12], x, y, 3);
                return;
            } else {
                for (int i = 0; i < scoreText.length(); i++) {
                    int digit = scoreText.charAt(i) - 48;
                    if (digit >= 0 && digit < digitImages.length) {
                        g.drawImage(digitImages[digit], (int) (x + i * charWidth), y, 3);
                    }
                }
                return;
            }
        }
        // Each character minus '0' (48) picks a glyph. Characters outside the glyph range are
        // skipped, so -1 draws only a "1", one glyph width right of x.
        for (int i = 0; i < scoreText.length(); i++) {
            int digit = scoreText.charAt(i) - 48;
            if (digit >= 0 && digit < digitImages.length) {
                g.drawImage(digitImages[digit], (int) (x + i * charWidth), y, 3);
            }
        }
    }

    // cuts the font strip into equally wide glyphs
    private void loadFont() {
        digitImages = new Image[13];
        Image fontImage = loadImage("/font.png");
        // 13 equal columns: digits 0 to 9, then the three marks drawScore uses. Example: a strip
        // 140 wide gives glyphs 10 wide, and glyph 12 starts at 1680/13 = 129. Pixels left over
        // from the integer division are dropped at the right.
        for (int idx = 0; idx < digitImages.length; idx++) {
            digitImages[idx] = Image.createImage(fontImage, (idx * fontImage.getWidth()) / digitImages.length, 0, fontImage.getWidth() / digitImages.length, fontImage.getHeight(), 0);
        }
    }


    public final void paint(Graphics g) {
        // Every frame starts from a black screen.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());
        switch (state) {

            case 1:
                g.drawImage(this.splashImage, 0, 0, 20);
                break;

            case 2:
                // Relies on gameScreen existing; it is built while the start-up ad (state 14) is
                // showing.
                gameScreen.drawMenu(g);
                break;
            case 3:
            // The pause screen draws the same scene as the game.
            case 10:
                gameScreen.drawScene(g);
                break;
            case 6:
                g.drawImage(backgroundImage, 0, 0, 20);
                // Info screens share one layout: the background, a text image centred right of the
                // middle, and a back arrow in the corner.
                g.drawImage(highScoreTextImage, (int) ((screenWidth / 2.0f) + 40), (int) (screenHeight / 3.0f), 3);
                // The arrow is centred at (width - w/2, height - h/2), so its bottom-right corner
                // meets the screen's.
                g.drawImage(backArrowImage, (int) (screenWidth - backArrowImage.getWidth() / 2), (int) (screenHeight - backArrowImage.getHeight() / 2), 3);
                String hsString = (highScore)+ "";
                // Estimated text width is half a glyph width per character. Example: "120" with 20
                // px glyphs gives 30, so on a 320 px screen the text starts at 160 - 15 + 40 =
                // 185.
                int highScoreTextWidth = (hsString.length() * (digitImages[0].getWidth() / 2));
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                g.setColor(255, 255, 255);
                g.drawString(hsString, (int) ((screenWidth / 2.0f) - highScoreTextWidth / 2 + 40), (int) ((screenHeight / 4.0f) + 50), 0);
                break;
            case 8:
                g.drawImage(backgroundImage, 0, 0, 20);
                g.drawImage(helpTextImage, (int) ((screenWidth / 2.0f) + 35), (int) screenHeight / 2, 3);
                g.drawImage(backArrowImage, (int) (screenWidth - backArrowImage.getWidth() / 2), (int) (screenHeight - backArrowImage.getHeight() / 2), 3);
                break;
            case 11:
                g.drawImage(backgroundImage, 0, 0, 20);
                g.drawImage(yourScoreTextImage, (int) ((screenWidth / 2.0f) + 40), (int) ((screenHeight / 3.0f) + 50), 3);
                g.drawImage(backArrowImage, (int) (screenWidth - backArrowImage.getWidth() / 2), (int) (screenHeight - backArrowImage.getHeight() / 2), 3);
                // Slot 30 shows -1 until a game has written a score.
                String yourScoreString = ""+(frameScores[30]);
                int yourScoreTextWidth = (yourScoreString.length() * (digitImages[0].getWidth() / 2));
                Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
                g.setColor(255, 255, 255);
                g.drawString(yourScoreString, (int) ((screenWidth / 2.0f) - yourScoreTextWidth / 2 + 40), (int) ((screenHeight / 3.0f) + 80), 0);
                break;
            case 12:
                g.drawImage(backgroundImage, 0, 0, 20);
                g.drawImage(aboutUsTextImage, (int) ((screenWidth / 2.0f) + 25), (int) screenHeight / 2, 3);
                g.drawImage(backArrowImage, (int) (screenWidth - backArrowImage.getWidth() / 2), (int) (screenHeight - backArrowImage.getHeight() / 2), 3);
                break;
            case 13:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.drawImage(this.introImage, getWidth() / 2, getHeight() / 2, 3);
                break;

            case 14:
            case 15:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, canvasWidth, canvasHeight);
                // The built-in ad stands in until a download has produced adImage.
                if (adImage != null) {
                    drawCentered(g, adImage, canvasWidth / 2, canvasHeight / 2);
                } else {
                    drawCentered(g, defaultAdImage, canvasWidth / 2, canvasHeight / 2);
                }
                // Download button bottom-left, skip (14) or exit (15) bottom-right: the same
                // rectangles handleAdTouch tests, with anchor 0 placing them by their top-left
                // corner.
                drawImageAt(g, downloadAdImage, 0, canvasHeight - downloadAdImage.getHeight());
                if (state == 14) {
                    drawImageAt(g, skipAdImage, canvasWidth - skipAdImage.getWidth(), canvasHeight - skipAdImage.getHeight());
                }
                if (state == 15) {
                    drawImageAt(g, exitAdImage, canvasWidth - exitAdImage.getWidth(), canvasHeight - exitAdImage.getHeight());
                }
                break;

        }

        try {
            // the intro screen is followed by the start-up ad screen
            if (state == 13) {
                // The intro gets one frame plus this 50 ms pause before the ad takes over.
                Thread.sleep(50);
                state = 14;
            }
            // A GameScreen is rebuilt on every start-up ad frame, so one exists once the menu's
            // drawMenu runs.
            if (state == 14){
                gameScreen = new GameScreen(this);
            }
            else{
                // Other screens pause 20 ms per frame, and the repaint below queues the next call.
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {

        }
        repaint();
    }
    /**
     * Requests a single repaint when run on a thread.
     */
    public final void run() {
        try {
            Thread.sleep(0);
            repaint();
            return;
        } catch (InterruptedException e) {
            return;
        }
    }

    // type 0 selects the menu entry under the pointer, type 2 activates it
    private boolean handleMenuTouch(int type, int x, int y) {
        // Buttons are right-aligned 10 px from the edge, and row k starts at screenHeight/3 - 15 +
        // k * (newGameImage height + 10). Example: on a 480 px screen with 40 px images, rows 0 to
        // 5 sit at 145, 195, 245, 295, 345 and 395. The cursor moves only when the selection
        // changes, in screen fractions.
        int oldSelection = menuIndex;
        if (type == 0) {
            // A press outside every button leaves 0, which matches no case when the pointer is
            // released.
            menuIndex = 0;
            if (GameScreen.inButton(this.screenWidth - newGameImage.getWidth() - 10.0f, this.screenHeight / 3.0f - 15.0f, newGameImage.getWidth() / 2, newGameImage.getHeight() / 2, x, y, 5.0f)) {
                menuIndex = 1;
                if (oldSelection != menuIndex) {
                    this.gameScreen.setCursor((this.screenWidth - newGameImage.getWidth() - 10.0f) / this.screenWidth, (this.screenHeight / 3.0f - 15.0f) / this.screenHeight);
                }
            }
            if (GameScreen.inButton(this.screenWidth - aboutUsImage.getWidth() - 10.0f, this.screenHeight / 3.0f - 15.0f + newGameImage.getHeight() + 10.0f, newGameImage.getWidth() / 2, newGameImage.getHeight() / 2, x, y, 5.0f)) {
                menuIndex = 2;
                if (oldSelection != menuIndex) {
                    this.gameScreen.setCursor((this.screenWidth - aboutUsImage.getWidth() - 10.0f) / this.screenWidth, (this.screenHeight / 3.0f - 15.0f + newGameImage.getHeight() + 10.0f) / this.screenHeight);
                }
            }
            if (GameScreen.inButton(this.screenWidth - helpImage.getWidth() - 10.0f, this.screenHeight / 3.0f - 15.0f + 2 * newGameImage.getHeight() + 20.0f, newGameImage.getWidth() / 2, newGameImage.getHeight() / 2, x, y, 5.0f)) {
                menuIndex = 3;
                if (oldSelection != menuIndex) {
                    this.gameScreen.setCursor((this.screenWidth - newGameImage.getWidth() - 10.0f) / this.screenWidth, (this.screenHeight / 3.0f - 15.0f + 2 * newGameImage.getHeight() + 20.0f) / this.screenHeight);
                }
            }
            if (GameScreen.inButton(this.screenWidth - scoreImage.getWidth() - 10.0f, this.screenHeight / 3.0f - 15.0f + 3 * newGameImage.getHeight() + 30.0f, newGameImage.getWidth() / 2, newGameImage.getHeight() / 2, x, y, 5.0f)) {
                menuIndex = 4;
                if (oldSelection != menuIndex) {
                    this.gameScreen.setCursor((this.screenWidth - exitImage.getWidth() - 10.0f) / this.screenWidth, (this.screenHeight / 3.0f - 15.0f + 3 * newGameImage.getHeight() + 30.0f) / this.screenHeight);
                }
            }
            if (GameScreen.inButton(this.screenWidth - soundImages[0].getWidth() - 10.0f, this.screenHeight / 3.0f - 15.0f + 4 * newGameImage.getHeight() + 40.0f, newGameImage.getWidth() / 2, newGameImage.getHeight() / 2, x, y, 5.0f)) {
                menuIndex = 5;
                if (oldSelection != menuIndex) {
                    this.gameScreen.setCursor((this.screenWidth - soundImages[0].getWidth() - 10.0f) / this.screenWidth, (this.screenHeight / 3.0f - 15.0f + 4 * soundImages[0].getHeight() + 40.0f) / this.screenHeight);
                }
            }
            if (GameScreen.inButton(this.screenWidth - exitImage.getWidth() - 10.0f, this.screenHeight / 3.0f - 15.0f + 5 * newGameImage.getHeight() + 50.0f, newGameImage.getWidth() / 2, newGameImage.getHeight() / 2, x, y, 5.0f)) {
                menuIndex = 6;
                if (oldSelection != menuIndex) {
                    this.gameScreen.setCursor((this.screenWidth - exitImage.getWidth() - 10.0f) / this.screenWidth, (this.screenHeight / 3.0f - 15.0f + 5 * newGameImage.getHeight() + 50.0f) / this.screenHeight);
                }
            }
        }
        // A release acts only while the pointer is still within the button chosen on press. The
        // highlight is then cleared to 0 whatever happened.
        if (type == 2) {
            switch(menuIndex){
                case 1:
                    if (GameScreen.inButton(this.screenWidth - newGameImage.getWidth() - 10.0f, this.screenHeight / 3.0f - 15.0f, newGameImage.getWidth() / 2, newGameImage.getHeight() / 2, x, y, 5.0f)) {
                        // The touch path starts the existing gameScreen, while the fire key builds
                        // a new one first.
                        gameScreen.start();
                        state = 3;
                    }
                    break;
                case 2:
                    if (GameScreen.inButton(this.screenWidth - aboutUsImage.getWidth() - 10.0f, this.screenHeight / 3.0f - 15.0f + newGameImage.getHeight() + 10.0f, aboutUsImage.getWidth() / 2, aboutUsImage.getHeight() / 2, x, y, 5.0f)) {
                        state = 12;
                    }
                    break;
                case 3:
                    if (GameScreen.inButton(this.screenWidth - helpImage.getWidth() - 10.0f, this.screenHeight / 3.0f - 15.0f + 2 * newGameImage.getHeight() + 20.0f, helpImage.getWidth() / 2, helpImage.getHeight() / 2, x, y, 5.0f)) {
                        state = 8;
                    }
                    break;
                case 4:
                    if (GameScreen.inButton(this.screenWidth - scoreImage.getWidth() - 10.0f, this.screenHeight / 3.0f - 15.0f + 3 * newGameImage.getHeight() + 30.0f, newGameImage.getWidth() / 2, newGameImage.getHeight() / 2, x, y, 5.0f)) {
                        // Same promotion of slot 30 to the high score as the fire-key path.
                        if(highScore < frameScores[30]) {
                            highScore = frameScores[30];
                            saveHighScore(frameScores[30]+"");
                        }
                        state = 6;
                    }
                    break;
                case 5:
                    if (GameScreen.inButton(this.screenWidth - soundImages[0].getWidth() - 10.0f, this.screenHeight / 3.0f - 15.0f + 4 * newGameImage.getHeight() + 40.0f, newGameImage.getWidth() / 2, newGameImage.getHeight() / 2, x, y, 5.0f)) {
                        soundEnabled = !soundEnabled;
                    }
                    break;
                case 6:
                    if (GameScreen.inButton(this.screenWidth - exitImage.getWidth() - 10.0f, this.screenHeight / 3.0f - 15.0f + 5 * newGameImage.getHeight() + 50.0f, newGameImage.getWidth() / 2, newGameImage.getHeight() / 2, x, y, 5.0f)) {
                        // Starts a fresh ad download and shows the exit ad screen.
                        fetchAd();
                        state = 15;
                    }
                    break;
                default:
                    break;
            }         
            menuIndex = 0;
        }
        // The result is true in every case.
        return true;
    }    

    public final void playSound(int soundIndex) {
        try {
            // Only index 1 (the throw) is played in this class. Any failure, a null player
            // included, is ignored.
            if (soundEnabled) {
                players[soundIndex].start();
            }
        }catch (Exception e) {
            
        }
    }

    private int loadHighScore() {
        try {
            byte[] scoreBuffer = new byte[5];
            // Records 1 to getNumRecords are each parsed, so the last one wins; saveHighScore
            // keeps just one. The buffer grows when needed: a 7-byte record replaces the 5-byte
            // buffer.
            for (int recordId = 1; recordId <= recordStore.getNumRecords(); recordId++) {
                if (recordStore.getRecordSize(recordId) > scoreBuffer.length) {
                    scoreBuffer = new byte[recordStore.getRecordSize(recordId)];
                }
                int scoreLength = recordStore.getRecord(recordId, scoreBuffer, 0);
                // An unreadable record or a null store ends the loop, and the last parsed value (0
                // if none) is returned.
                cachedHighScore = Integer.parseInt(new String(scoreBuffer, 0, scoreLength));
            }
        } catch (Exception e) {
        }
        return cachedHighScore;
    }

    public final void saveHighScore(String scoreString) {
        // The argument must be a decimal integer; a parse failure propagates to the caller.
        // Example: with 120 stored, saving "95" changes nothing.
        int score = Integer.parseInt(scoreString);
        if (score > loadHighScore()) {
            // listRecordStores returns null when the MIDlet has no store. Deleting and re-creating
            // the store leaves the new score as its only record.
            if (RecordStore.listRecordStores() != null) {
                try {
                    recordStore.closeRecordStore();
                    RecordStore.deleteRecordStore("Bowling");
                } catch (Exception e) {
                }
            }
            byte[] scoreBytes = (score + "").getBytes();
            try {
                recordStore = RecordStore.openRecordStore("Bowling", true);
                recordStore.addRecord(scoreBytes, 0, scoreBytes.length);
            } catch (Exception e) {
            }
        }
    }

    // reverses the pixel order, which turns the image by 180 degrees
    private static Image rotateImage(Image sourceImage, int angle) {
        int imgWidth = sourceImage.getWidth();
        int imgHeight = sourceImage.getHeight();
        int[] tempBuffer = new int[imgWidth];
        int[] rotatedPixels = new int[(imgWidth * imgHeight)];
        for (int y = 0; y < imgHeight; y++) {
            sourceImage.getRGB(tempBuffer, 0, imgWidth, 0, y, imgWidth, 1);
            for (int x = 0; x < imgWidth; x++) {
                // Pixel (x, y) goes to index W*H - y*W - x - 1. For a 4x3 image, (0,0) lands at
                // 11, the last slot, and (3,2) lands at 12 - 8 - 3 - 1 = 0.
                rotatedPixels[(((imgWidth * imgHeight) - (y * imgWidth)) - x) - 1] = tempBuffer[x];
            }
        }
        // Alpha is kept, so transparent pixels stay transparent after the turn.
        return Image.createRGBImage(rotatedPixels, imgWidth, imgHeight, true);
    }

    // the ad is fetched on a thread of its own, so that a slow network doesn't hold up the screen
    private void fetchAd() {
        // Each call starts another thread. It is called from loadImages and from both exit paths
        // of the menu.
        new Thread() {
            public void run() {
                requestAd();
            }
        }.start();
    }

    // the first quoted ad server link is the click target, the second the banner image
    private void requestAd() {
        // Only the last six hex digits of the clock are kept: "1a2b3c4d5e" becomes "3c4d5e". The
        // value changes every millisecond, so successive requests carry different query strings.
        timeStamp = Long.toString(System.currentTimeMillis(), 16);
        if (timeStamp.length() > 6) {
            timeStamp = timeStamp.substring(timeStamp.length() - 6);
        }
        adRequestUrl = "http://" + adZoneId + "&n=" + timeStamp;
        try {
            String responseStr = fetchUrl(adRequestUrl);
            // splitString returns the pieces between single quotes, which are where the links in
            // the response sit.
            String[] parts = splitString(responseStr, "'");
            int links = 0;
            // Only pieces with the fixed ad-server prefix count: the first becomes clickUrl and
            // the second adUrl, and any further matches are ignored.
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("http://ads.example/openx-server/www/")) {
                    if (links == 0) {
                        clickUrl = parts[i];
                    }
                    if (links == 1) {
                        adUrl = parts[i];
                    }
                    links++;
                }
            }
            // Any failure on the way is swallowed and leaves adImage as it was, so the default ad
            // keeps showing.
            adImage = loadRemoteImage(adUrl);
        } catch (Exception e) {
        }
    }

    /**
     * Returns one piece for each separator: the text after it up to the next separator or the end.
     * Text before the first separator is dropped. Example: "a'b'c'd" gives {"b", "c", "d"}; a
     * string without the separator gives an empty array.
     */
    private static String[] splitString(String str, String separator) {
        int i;
        int count = 0;
        String temp = str;
        while (true) {
            i = temp.indexOf(separator);
            if (i == -1) {
                break;
            }
            temp = temp.substring(i + separator.length());
            count++;
        }
        String[] result = new String[count];
        int idx = 0;
        String temp2 = str;
        while (true) {
            i = temp2.indexOf(separator);
            if (i == -1) {
                return result;
            }
            // Cutting at j keeps the closing separator at the front, so it opens the next piece.
            int j = temp2.indexOf(separator, i + 1);
            if (j != -1) {
                result[idx] = temp2.substring(i + separator.length(), j);
                idx++;
                temp2 = temp2.substring(j);
            } else {
                result[idx] = temp2.substring(i + separator.length());
                idx++;
                temp2 = temp2.substring(i + 1);
            }
        }
    }

    private static Image loadRemoteImage(String url) throws IOException {
        HttpConnection httpConn = null;
        DataInputStream dis = null;
        try {
            httpConn = (HttpConnection) Connector.open(url);
            long declaredLength = httpConn.getLength();
            dis = new DataInputStream(httpConn.openInputStream());
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            long remaining = declaredLength;
            // With a known length the loop reads exactly that many bytes: 2500 takes reads of
            // 1024, 1024 and 452. A negative length (unknown) reads until end of stream.
            while (declaredLength < 0 || remaining > 0) {
                int want = chunk.length;
                if (declaredLength >= 0 && remaining < want) {
                    want = (int) remaining;
                }
                int n = dis.read(chunk, 0, want);
                if (n == -1) {
                    break;
                }
                buffer.write(chunk, 0, n);
                remaining -= n;
            }
            byte[] imageData = buffer.toByteArray();
            return Image.createImage(imageData, 0, imageData.length);
        } finally {
            if (httpConn != null) {
                httpConn.close();
            }
            if (dis != null) {
                dis.close();
            }
        }
    }

    private static String fetchUrl(String url) throws IOException {
        StringBuffer response = new StringBuffer();
        HttpConnection httpConn = (HttpConnection) Connector.open(url);
        InputStream is = null;
        try {
            is = httpConn.openInputStream();
            long responseLength = httpConn.getLength();
            int responseCode = httpConn.getResponseCode();
            // Any status other than 200 throws, which requestAd catches.
            if (responseCode != 200) {
                throw new IOException("HTTP response code: " + responseCode);
            }
            int ch;
            // With a known length exactly that many reads are made, and end-of-stream results are
            // skipped. Otherwise it reads until end of stream; each byte becomes one char either
            // way.
            if (responseLength != -1) {
                for (int i = 0; i < responseLength; i++) {
                    ch = is.read();
                    if (ch != -1) {
                        response.append((char) ch);
                    }
                }
            } else {
                while (true) {
                    ch = is.read();
                    if (ch == -1) {
                        break;
                    }
                    is.available();
                    response.append((char) ch);
                }
            }
        } finally {
            if (is != null) {
                is.close();
            }
            httpConn.close();
        }
        return response.toString();
    }

    private void openAdLink() {
        try {
            // The downloaded ad's click link is opened only once its image has arrived; otherwise
            // a fixed store page is opened. Failures of platformRequest are ignored.
            if (adImage != null) {
                midlet.platformRequest(clickUrl);
            } else {
                midlet.platformRequest("http://store.ovi.com/content/328061");
            }

        } catch (Exception e) {
        }
    }
    private static void drawCentered(Graphics g, Image img, int cx, int cy) {
        // Anchor 3 centres the image on (cx, cy).
        g.drawImage(img, cx, cy, 3);
    }

    private static void drawImageAt(Graphics g, Image img, int x, int y) {
        // Anchor 0 is treated as top-left.
        g.drawImage(img, x, y, 0);
    }
    private void handleAdTouch(int eventType, int x, int y) {
        // The bottom-right button is skip on the start-up ad and exit on the exit ad.
        Image cornerImage = state == 15 ? exitAdImage : skipAdImage;
        // Only a release acts. The download button is tested first, then the corner button; any
        // other touch on the screen also opens the ad.
        if (eventType == 2) {
            if (hitTest(x, y, 0, (int) screenHeight - downloadAdImage.getHeight(), downloadAdImage.getWidth(), downloadAdImage.getHeight())) {
                openAdLink();
            } else if (hitTest(x, y, (int) screenWidth - cornerImage.getWidth(), (int) screenHeight - cornerImage.getHeight(), cornerImage.getWidth(), cornerImage.getHeight())) {
                // The state 14 test comes first, so a skip sets 1 and the test for 15 then fails.
                if (state == 14) {
                    state = 1;
                }
                if (state == 15) {
                    midlet.notifyDestroyed();
                }
            } else if (hitTest(x, y, 0, 0, (int) screenWidth, (int) screenHeight)) {
                openAdLink();
            }
        }
    }
}
