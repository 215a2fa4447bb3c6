/*
 * Runs the match screen of a small football game on a 128×128 full-screen canvas. A game thread
 * updates and repaints about every 50 ms, and `state` decides whether a frame shows the menu (2),
 * live play (1) or a result or interval panel (20). Key handlers record held directions and fire
 * in flags; updateGame folds them into one move per frame, hands it to the Battlefield and scrolls
 * the pitch after the camera. Match assets load in ten-point stages keyed by the menu's progress
 * counter. updateClock runs the game clock, stopping at 45 and 90 minutes with a panel chosen by
 * setSubState.
 */
package unnamed;

import com.lemonquest.street.Midlet;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the canvas itself is the game thread's body, and CommandListener so LCDUI
 * commands reach keyPressed.
 */
public final class MatchCanvas extends Canvas implements Runnable, GameTables, CommandListener {
    /**
     * Milliseconds since startTime, refreshed at the top of each loop pass; run measures each
     * frame's work against it.
     */
    public long elapsed;
    private long startTime;
    /**
     * Number of extra paints the overlay stays in one blink phase; with 3 the phase flips on every
     * fifth paint of play.
     */
    private int blinkPeriod = 3;
    private int blinkCounter;
    private boolean blinkOn;
    public Assets cache;
    public Midlet midlet;
    public GameMenu menu;
    public Utils assets;
    public GameBoard pitch;
    public Thread gameThread;
    public TextBox scoreFont;
    public TextBox clockFont;
    public TextBox messageFont;
    public Battlefield match;
    public boolean halfTime = false;
    public boolean penaltyShootout;
    public Image circleMarkYellow, circleMarkRed;
    /**
     * Set by resumeMatch; the kick-off banner can be dismissed only more than 3000 ms after it.
     */
    private long stateTime;
    /**
     * Screen mode read by run, paint and keyPressed: 1 is live play, 2 the menu, 20 a panel chosen
     * by subState.
     */
    public int state;
    /**
     * Last time the once-a-second housekeeping in updateClock ran.
     */
    private long lastSecondTick;
    /**
     * Last time the game clock advanced by one game second.
     */
    private long lastClockTick;
    public long now;
    private boolean fireHeld;
    private boolean upHeld;
    private boolean downHeld;
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean key1Held;
    private boolean key2Held;
    private boolean key3Held;
    private boolean key4Held;
    private boolean key6Held;
    private boolean key7Held;
    private boolean key8Held;
    private boolean key9Held;
    public int introPhase;
    /**
     * True while the kick-off banner is up; updateGame then holds play and the clock.
     */
    private boolean vsActive;
    public int bannerHeight;
    public int vsY;
    public int scoreY;
    private Image vsBanner;
    public int homeGoals;
    public int awayGoals;
    private int seconds;
    private int minutes;
    private String clockText;
    /**
     * Time of the last pitch animation step, taken at most every three seconds.
     */
    private long lastRefresh;
    public Animation headSprite;
    private int headX;
    private int headY;
    /**
     * Index into overlayImages of the message now blinking over play, or 15 for none.
     */
    public byte overlayIndex;
    private Image[] overlayImages;
    public int bonusScore;
    /**
     * Value of now when the overlay was set; updateClock clears it about two seconds later.
     */
    private long overlayStart;
    private int subState;
    private Image dotEmptyImage;
    private Image dotFullImage;
    private boolean[] dotFilled;
    private int dotCount;
    private int shotScore;
    public ResourceLoader resourceArchive;
    private Command okCommand;
    private Command backCommand;
    public Animation ball;
    public String kitTexture;
    public String pitchTexture;
    public byte pitchVariant;
    public byte pitchType;
    public int bannerY;
    private int kitVariant;
    /**
     * Cleared to end the game loop, which then calls notifyDestroyed.
     */
    public boolean running = true;
    /**
     * The level that Battlefield.applyLevel reads; nothing raises it, so it stays 1.
     */
    public int level = 1;

    /**
     * Puts the menu on screen at its splash state and starts the game thread. state is set to 2
     * before the thread starts, so its first frames paint the menu rather than a match that does
     * not exist yet. The banner sizes set after start are first read when match assets load.
     */
    public MatchCanvas(Midlet midlet) {
    	this.kitTexture = null;
    	this.pitchTexture = null;
        this.pitchVariant = this.pitchType = 0;
        this.ball = null;
        this.bannerY = 0;
        this.bannerHeight = 0;
        this.scoreY = 0;
        this.vsY = 0;
        this.setFullScreenMode(true);
        this.resourceArchive = new ResourceLoader();
        new Random(System.currentTimeMillis());
        this.midlet = midlet;
        this.menu = new GameMenu(this);
        this.assets = new Utils(this.midlet);
        this.cache = new Assets();
        this.bonusScore = 0;
        this.state = 2;
        this.menu.setState(GameMenu.STATE_SPLASH);
        Display.getDisplay(this.midlet).setCurrent((Displayable)this);
        (this.gameThread = new Thread(this)).start();
        this.bannerY = 61;
        this.bannerHeight = 23;
    }

    /**
     * Routes both commands through keyPressed as the left and right soft keys, so commands and raw
     * keys take one path.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command.equals(this.okCommand)) {
            this.keyPressed(GameMenu.KEY_SOFT_LEFT);
        }
        else if (command.equals(this.backCommand)) {
            this.keyPressed(GameMenu.KEY_SOFT_RIGHT);
        }
    }

    /**
     * Game loop until running turns false, then ends the MIDlet. Only state 1 advances the game;
     * other states just repaint, and serviceRepaints waits for paint to finish, so the timing
     * below covers drawing as well.
     */
    @Override
    public final void run() {
        while (this.running) {
            this.elapsed = System.currentTimeMillis() - this.startTime;
            if (this.state == 1) {
                this.updateGame();
            }
            this.repaint();
            this.serviceRepaints();
            // aim for roughly 50 ms per frame
            final long frameTime;
            // frameTime minus elapsed is the work done this pass: if it took 12 ms the thread
            // sleeps 38, and if it took 50 ms or more it still sleeps 5.
            if ((frameTime = System.currentTimeMillis() - this.startTime) - this.elapsed < 50L) {
                Utils.pause(50 - (int)(frameTime - this.elapsed));
            }
            else {
                Utils.pause(5);
            }
        }
        this.midlet.notifyDestroyed();
    }

    // Holds the canvas lock as the key handlers do, so a key released meanwhile stays released.
    private synchronized void updateGame() {
        // One timestamp per frame, shared by updateClock and setOverlay.
        this.now = System.currentTimeMillis();
    	// While the banner is up no move is made and the clock does not run.
    	if (vsActive) {
    		// The banner closes only when fire is held more than 3000 ms after stateTime.
    		if (fireHeld)
    			if ((this.now - stateTime) > 3000) {
    				vsActive = false;
    			}
    		// Keeping lastSecondTick current means the once-a-second work does not fire at once on
    		// the first frame of play.
    		lastSecondTick = this.now;
        	// Camera coordinates are in 1/256 pixel units, so cameraX of 2560 scrolls the view to
        	// 32 + 10. The same offset is applied after every move so the pitch scrolls with the
        	// players and the ball.
        	pitch.setOffset(32 + (match.cameraX >> 8), 34 + (match.cameraY >> 8));
    		return;
    	}
    	// numeric keys steer as well; 1, 3, 7 and 9 move diagonally
    	if (key2Held || upHeld)
            upHeld = true;
        else if (key8Held || downHeld) {
            downHeld = true;
        }
        else if (key4Held || leftHeld)
            leftHeld = true;
        else if (key6Held || rightHeld)
            rightHeld = true;
        else if (key1Held) {
            // Diagonal keys set two flags; they are reached only when no straight direction is
            // held. The chain acts on the first matching key only, and the flags it sets stay set
            // until keyReleased clears them.
            upHeld = true;
            leftHeld = true;
        }
        else if (key3Held) {
            upHeld = true;
            rightHeld = true;
        }
        else if (key7Held) {
            downHeld = true;
            leftHeld = true;
        }
        else if (key9Held) {
            downHeld = true;
            rightHeld = true;
        }
        // When update returns false the fire flag is cleared, so a held fire key acts again only
        // after a new press.
        if (!match.update(leftHeld, rightHeld, upHeld, downHeld, fireHeld, true)) {
        	fireHeld = false;
        }
    	pitch.setOffset(32 + (match.cameraX >> 8), 34 + (match.cameraY >> 8));
        updateClock();
    }

    /**
     * Draws the frame for the current state; any other state value draws nothing. Unlike the key
     * handlers and updateGame it is not synchronized.
     */
    public final void paint(final Graphics graphics) {
        switch (this.state) {
            case 1: {
                // Layers go back to front, so the players drawn by match sit above the markers and
                // below the top bulbs.
                this.pitch.paint(graphics);
                this.pitch.paintBottomBulbs(graphics);
                this.pitch.paintMarkers(graphics);
                this.match.paint(graphics);
                this.pitch.paintTopBulbs(graphics);
                if (this.overlayIndex != 15) {
                    graphics.setClip(0, 0, 128, 128);
                    // An index past the three loaded images draws nothing and leaves the blink
                    // counter where it was.
                    if (this.overlayIndex < this.overlayImages.length) {
                        if (this.blinkOn) {
                            // (128 - w) >> 1 centres the image because shift binds looser than
                            // minus: an 80 px wide image lands at x 24.
                            graphics.drawImage(this.overlayImages[this.overlayIndex], 128 - this.overlayImages[this.overlayIndex].getWidth() >> 1, 128 - this.overlayImages[this.overlayIndex].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                        }
                        // The post-decrement compares the old value, so from 3 the counter passes
                        // 3, 2, 1, 0 and toggles on -1: five paints per phase.
                        if (this.blinkCounter-- < 0) {
                            this.blinkCounter = this.blinkPeriod;
                            this.blinkOn = !this.blinkOn;
                        }
                    }
                }
                graphics.setClip(0, 0, 128, 128);
                // The head sprite shows only while the team A player at keeperIndex holds the
                // ball.
                if (this.match.teamAPlayers[this.match.keeperIndex].hasBall) {
                    this.headSprite.draw(graphics, 0, System.currentTimeMillis(), this.headX, this.headY, true);
                }
                this.scoreFont.drawText(graphics, 5, 5, this.homeGoals + ":" + this.awayGoals, 0);
                this.clockFont.drawText(graphics, 88, 5, this.clockText, 0);
                if (vsActive) {
                	graphics.setClip(0, 0, 128, 128);
                	graphics.setColor(16777215);
                	// The white strip is two pixels taller than the fill painted over it, which
                	// leaves a one-pixel white edge above and below the banner.
                	graphics.fillRect(0, 101, 128, bannerHeight + 2);
                	graphics.setColor(7237491);
                	graphics.fillRect(0, 102, 128, bannerHeight);
                	graphics.drawImage(vsBanner, 128 - vsBanner.getWidth() >> 1, vsY, Graphics.TOP | Graphics.LEFT);
                    // Tile x sits 8 px plus one 24 px tile width to the left of the centred
                    // banner. The label in front of it is placed using the width of STREET_CODES[2]
                    // as measured in messageFont.
                    final int teamTileX = (128 - vsBanner.getWidth() >> 1) - 8 - 24;
                    menu.drawAltTile(graphics, teamTileX, scoreY, 0);
                    final int teamCodeX = teamTileX - 2 - messageFont.measureWidth(GameMenu.STREET_CODES[2]) + 1;
                    menu.smallFont.drawText(graphics, teamCodeX, scoreY + 6, menu.texts[39], 0);
                    // The street tile mirrors the team tile: 8 px right of the banner, with its
                    // code 2 px past the 24 px tile.
                    final int streetTileX = (128 + vsBanner.getWidth() >> 1) + 8;
                    menu.drawTile(graphics, streetTileX, scoreY, menu.selectedIndex);
                    menu.smallFont.drawText(graphics, streetTileX + 24 + 2, scoreY + 6, GameMenu.STREET_CODES[menu.selectedIndex], 0);
                }
                graphics.drawImage(this.menu.splashImage, 101, 121, Graphics.TOP | Graphics.LEFT);
                break;
            }
            case 2: {
            	this.menu.paint(graphics);
            	break;
            }
            case 20: {
                this.paintSubState(graphics);
            	break;
            }
        }
    }

    /**
     * Clears flags in two passes, the game action first and then the raw numeric code, so a key
     * mapped to both clears its action and numeric flags. Releasing a diagonal key clears both of
     * its directions.
     */
    @Override
    public final synchronized void keyReleased(int keyCode) {
        switch (this.getGameAction(keyCode)) {
            case Canvas.UP: {
                this.key2Held = false;
                this.upHeld = false;
                break;
            }
            case Canvas.DOWN: {
                this.key8Held = false;
                this.downHeld = false;
                break;
            }
            case Canvas.LEFT: {
                this.key4Held = false;
                this.leftHeld = false;
                break;
            }
            case Canvas.RIGHT: {
                this.key6Held = false;
                this.rightHeld = false;
                break;
            }
            case Canvas.FIRE: {
                this.fireHeld = false;
                break;
            }
        }
        switch (keyCode) {
            case Canvas.KEY_NUM1: {
                this.key1Held = false;
                this.upHeld = false;
                this.leftHeld = false;
                break;
            }
            case Canvas.KEY_NUM2: {
                this.key2Held = false;
                this.upHeld = false;
                break;
            }
            case Canvas.KEY_NUM3: {
                this.key3Held = false;
                this.upHeld = false;
                this.rightHeld = false;
                break;
            }
            case Canvas.KEY_NUM4: {
                this.key4Held = false;
                this.leftHeld = false;
                break;
            }
            case Canvas.KEY_NUM6: {
                this.key6Held = false;
                this.rightHeld = false;
                break;
            }
            case Canvas.KEY_NUM9: {
                this.key9Held = false;
                this.downHeld = false;
                this.rightHeld = false;
                break;
            }
            case Canvas.KEY_NUM7: {
                this.key7Held = false;
                this.downHeld = false;
                this.leftHeld = false;
                break;
            }
            case Canvas.KEY_NUM8: {
                this.key8Held = false;
                this.downHeld = false;
                break;
            }
        }
    }

    /**
     * Records held keys and then acts on the current state. Flags are set in every state, so
     * fireHeld is already true when the panel checks below read it.
     */
    @Override
    public final synchronized void keyPressed(int keyCode) {
        // The right soft key is kept away from the game-action mapping, so on a device that also
        // maps it to an action it does not steer. It is used only as the back/quit key further
        // down.
        if (keyCode != GameMenu.KEY_SOFT_RIGHT) {
            switch (this.getGameAction(keyCode)) {
                case Canvas.UP: {
                    this.upHeld = true;
                    break;
                }
                case Canvas.DOWN: {
                    this.downHeld = true;
                    break;
                }
                case Canvas.LEFT: {
                    this.leftHeld = true;
                    break;
                }
                case Canvas.RIGHT: {
                    this.rightHeld = true;
                    break;
                }
                case Canvas.FIRE: {
                    this.fireHeld = true;
                    break;
                }
            }
        }
        // Numeric keys are tracked apart from game actions; updateGame turns them into directions.
        switch (keyCode) {
            case Canvas.KEY_NUM1: {
                this.key1Held = true;
                break;
            }
            case Canvas.KEY_NUM2: {
                this.key2Held = true;
                break;
            }
            case Canvas.KEY_NUM3: {
                this.key3Held = true;
                break;
            }
            case Canvas.KEY_NUM4: {
                this.key4Held = true;
                break;
            }
            case Canvas.KEY_NUM6: {
                this.key6Held = true;
                break;
            }
            case Canvas.KEY_NUM7: {
                this.key7Held = true;
                break;
            }
            case Canvas.KEY_NUM8: {
                this.key8Held = true;
                break;
            }
            case Canvas.KEY_NUM9: {
                this.key9Held = true;
                break;
            }
        }
        switch (this.state) {
            case 1: {
                // Back during play drops to the menu in the quit dialog without freeing match
                // resources; hideNotify does the same when the canvas is hidden.
                if (keyCode == GameMenu.KEY_SOFT_RIGHT) {
                    this.state = 2;
                    this.menu.state = GameMenu.STATE_QUIT_DIALOG;
                    this.repaint();
                    return;
                }
                break;
            }
            case 2: {
                if (keyCode != GameMenu.KEY_SOFT_RIGHT) {
                    // the menu expects numeric key codes
                    switch (this.getGameAction(keyCode)) {
                        case Canvas.UP: {
                            keyCode = Canvas.KEY_NUM2;
                            break;
                        }
                        case Canvas.DOWN: {
                            keyCode = Canvas.KEY_NUM8;
                            break;
                        }
                        case Canvas.LEFT: {
                            keyCode = Canvas.KEY_NUM4;
                            break;
                        }
                        case Canvas.RIGHT: {
                            keyCode = Canvas.KEY_NUM6;
                            break;
                        }
                        case Canvas.FIRE: {
                            keyCode = Canvas.KEY_NUM5;
                            break;
                        }
                    }
                }
                this.menu.keyPressed(keyCode);
                this.repaint();
                break;
            }
            case 20: {
                switch (this.subState) {
                    case 6:
                    case 7: {
                        // A panel closes on the right soft key, on 5, or on any key mapped to
                        // fire; other keys are ignored.
                        if (keyCode != GameMenu.KEY_SOFT_RIGHT && !this.fireHeld && keyCode != Canvas.KEY_NUM5) {
                            break;
                        }
                        this.state = 2;
                        this.menu.state = GameMenu.STATE_GAME_PLAYING;
                        // releaseResources nulls pitch and match, so nothing may return to state 1
                        // until the assets are loaded again.
                        this.releaseResources();
                        this.menu.setState(GameMenu.STATE_MENU_MAIN);
                        break;
                    }
                    case 9: {
                        if (keyCode != GameMenu.KEY_SOFT_RIGHT && !this.fireHeld && keyCode != Canvas.KEY_NUM5) {
                            break;
                        }
                        // Only the non-winning panel clears bonusScore; the win panel keeps the
                        // value setSubState stored.
                        this.bonusScore = 0;
                        this.state = 2;
                        this.menu.state = GameMenu.STATE_GAME_PLAYING;
                        this.releaseResources();
                        this.menu.setState(GameMenu.STATE_MENU_MAIN);
                        break;
                    }
                    case 10: {
                        if (keyCode != GameMenu.KEY_SOFT_RIGHT && !this.fireHeld && keyCode != Canvas.KEY_NUM5) {
                            break;
                        }
                        // The interval panel restarts play with a fresh Battlefield. halfTime
                        // stays true, so the clock stays at 45:00 until the kick-off clears it.
                        this.createMatch(false);
                        this.state = 1;
                        break;
                    }
                }
                // Any key in panel mode clears every held flag afterwards, so the key that closed
                // a panel does not keep steering once play resumes.
                this.clearKeys();
                break;
            }
        }
    }

    /**
     * Drops the pitch, message font, banner, match and head sprite so the garbage collector can
     * reclaim them, running gc twice with a 100 ms pause between. pitch must be non-null on entry,
     * since its images are released first.
     */
    public final void releaseResources() {
        this.pitch.releaseImages();
        this.pitch = null;
        this.messageFont = null;
        this.vsBanner = null;
        this.match = null;
        final Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        Utils.pause(100);
        runtime.gc();
        this.headSprite = null;
    }

    /**
     * Maps pitchVariant 0 to 5 onto three grass textures and pitchType, with 3 to 5 repeating 0 to
     * 2; they differ only in the wall image chosen in loadStateAssets. Any other value leaves both
     * fields unchanged.
     */
    private void selectPitchTexture() {
        switch (pitchVariant) {
            case 0: {
            	pitchType = 0;
            	pitchTexture = "trawaGreen.png";
            	break;
            }
            case 1: {
            	pitchType = 1;
            	pitchTexture = "trawaBlack.png";
            	break;
            }
            case 2: {
            	pitchType = 2;
            	pitchTexture = "trawaGrey.png";
            	break;
            }
            case 3: {
            	pitchType = 0;
            	pitchTexture = "trawaGreen.png";
            	break;
            }
            case 4: {
            	pitchType = 1;
            	pitchTexture = "trawaBlack.png";
            	break;
            }
            case 5: {
            	pitchType = 2;
            	pitchTexture = "trawaGrey.png";
            	break;
            }
        }
    }

    /**
     * Loads one stage per call, chosen by menu.progress in steps of ten from 10 to 90, and raises
     * progress by 10, so the menu must call it repeatedly and the stages run in order. The pitch
     * from stage 10 is used at 20, the kit texture from 30 by the match built at 80, and the fonts
     * from 40 by banner painting. Any other progress value does nothing.
     */
    public final void loadStateAssets() {
        // Held keys are cleared on every stage call, so presses made during loading never reach
        // the first frame of play.
        this.clearKeys();
        this.selectPitchTexture();
        if (this.menu.progress == 10) {
            (this.pitch = new GameBoard(32, 34, 6, 4)).buildBuffer(Utils.loadImage(this.pitchTexture), 192, 255, 4, 4, 14, 17);
            this.pitch.bulbImage = Utils.loadImage("farola.png");
            this.pitch.flagImage = Utils.loadImage("grafo.png");
            this.pitch.pillarImage = Utils.loadImage("roto.png");
            // Variants 3 to 5 take the first bandy tile as their wall image, 0 to 2 take
            // ladrillo.png.
            switch (pitchVariant) {
            	case 0:
            	case 1:
            	case 2: {
            		this.pitch.wallImage = Utils.loadImage("ladrillo.png");
            		break;
            	}
            	case 3:
            	case 4:
            	case 5: {
            		this.pitch.wallImage = Utils.loadImage("bandy/0_t.png");
            		break;
            	}
            }
            // pitchType from selectPitchTexture picks the .lqa archive that matches the grass
            // texture.
            switch (pitchType) {
	            case 0: {
	            	this.pitch.sprites = new Animation(resourceArchive.openStream("manchasGreen.lqa"));
	            	break;
	            }
	            case 1: {
	            	this.pitch.sprites = new Animation(resourceArchive.openStream("manchasBlack.lqa"));
	            	break;
	            }
	            case 2: {
	            	this.pitch.sprites = new Animation(resourceArchive.openStream("manchasGrey.lqa"));
	            	break;
	            }
            }
            this.pitch.labelImage = Utils.loadImage("bancos.png");
            ball = new Animation(resourceArchive.openStream("ball.lqa"));
            this.pitch.loadSprites();
            this.menu.addProgress(10);
            return;
        }
        if (this.menu.progress == 20) {
            final Image[] array = new Image[2];
            final Image[] array2 = new Image[2];
            final Image[] array3 = new Image[2];
            int i = 0;
            // Only index 0 of each array is filled, and array2 is passed with no images in it.
            while (i < 1) {
            	array[i] = pitch.wallImage;
                array3[i] = Utils.loadImage("bandy/" + Integer.toString(i) + "_t.png");
                ++i;
            }
            this.pitch.loadImages(Utils.loadImage("cone.png"), array, array2, array3);
            this.menu.addProgress(10);
            return;
        }
        if (this.menu.progress == 30) {
        	selectKitVariant();
        	selectKitTexture();
        	introPhase = 1;
            vsActive = true;
            vsBanner = Utils.loadImage("vs.png");
            // scoreY centres a 19 px tall row in the banner: with bannerHeight 23 it is 102 + 2 =
            // 104.
            this.scoreY = 102 + (this.bannerHeight - 19 >> 1);
            this.vsBanner.getHeight();
            // vsY centres the vs image the same way: a 15 px tall image would give 102 + 4 = 106.
            this.vsY = 102 + (this.bannerHeight - this.vsBanner.getHeight() >> 1);
            this.menu.addProgress(10);
            return;
        }
        if (this.menu.progress == 40) {
            this.scoreFont = new TextBox(GameTables.digitCodes, GameTables.symbolAdvances, (byte)10, Utils.loadImage("digitsBig.png"));
            this.clockFont = new TextBox(GameTables.digitCodes, GameTables.symbolWidths, (byte)7, Utils.loadImage("digitsSmall.png"));
            final Image image = Utils.loadImage("fontSmall.png");
            (this.messageFont = new TextBox(8, 8, 112, 112, 0, 0, 0, 0, 0)).loadGlyphs(GameTables.glyphCodes, GameTables.glyphWidths, (byte)7, image);
            this.messageFont.textTop = 28;
            this.messageFont.toggleFrame();
            this.menu.addProgress(10);
            return;
        }
        if (this.menu.progress == 50) {
            this.headSprite = new Animation(resourceArchive.openStream("cabeza.lqa"));
            // (128 - frame width) >> 1 centres frame 0 of the head sprite across the screen.
            this.headX = 128 - this.headSprite.frameWidth(0) >> 1;
            this.headY = 4;
            this.menu.addProgress(10);
            return;
        }
        if (this.menu.progress == 60) {
            this.overlayImages = new Image[3];
            this.overlayImages[0] = Utils.loadImage("t_goal.png");
            this.overlayImages[1] = Utils.loadImage("t_foul.png");
            this.overlayImages[2] = Utils.loadImage("t_penalty.png");
            // 15 means no overlay, so play starts with none shown.
            this.overlayIndex = 15;
            this.menu.addProgress(10);
            return;
        }
        if (this.menu.progress == 70) {
            // Score and clock restart at 00:00 for a new match, and clearing penaltyShootout
            // re-enables the 45-minute stop.
            this.homeGoals = (this.awayGoals = (this.minutes = (this.seconds = 0)));
            this.clockText = "00:00";
            this.penaltyShootout = false;
            this.menu.addProgress(10);
            return;
        }
        if (this.menu.progress == 80) {
            Utils.loadImage("strzalki.png");
            this.circleMarkYellow = Utils.loadImage("circle_mark_y.png");
            this.circleMarkRed = Utils.loadImage("circle_mark_r.png");
            this.createMatch(false);
            this.menu.addProgress(10);
            return;
        }
        if (this.menu.progress == 90) {
            // stateTime starts here, so the three-second banner wait counts from the end of
            // loading.
            this.resumeMatch();
            this.lastRefresh = this.stateTime;
            this.menu.addProgress(10);
        }
    }

    /**
     * When the canvas is hidden mid-play, the same quit dialog as the back key is shown, so the
     * game thread stops advancing the match.
     */
    @Override
    public final void hideNotify() {
        if (this.state == 1) {
            this.state = 2;
            this.menu.state = GameMenu.STATE_QUIT_DIALOG;
            this.repaint();
        }
    }

    @Override
    public final void showNotify() {
    }

    /**
     * Called once per frame of live play, after the move. Does the once-a-second housekeeping and
     * then, unless halfTime stops it, advances the game clock by one second per tick.
     */
    private void updateClock() {
        if (this.now - this.lastSecondTick > 1000L) {
            this.lastSecondTick = this.now;
            // The overlay check runs only on these second ticks, so a message stays between two
            // and about three seconds.
            if (this.overlayIndex != 15 && this.now - this.overlayStart > 2000L) {
                this.setOverlay((byte)15);
            }
            if (this.now - this.lastRefresh > 3000L) {
                this.pitch.advanceAnimation();
                this.lastRefresh = this.now;
            }
        }
        if (this.halfTime) {
            return;
        }
        // A tick needs more than 55 ms and comes at most once per frame, so 45 game minutes (2700
        // ticks) take at least about 151 seconds.
        if (this.now - this.lastClockTick > 55L) {
            this.lastClockTick = this.now;
            ++this.seconds;
            if (this.seconds > 59) {
                ++this.minutes;
                this.seconds = 0;
            }
            // Builds mm:ss with zero padding: 5 minutes 7 seconds gives "05:07".
            if (this.minutes < 10) {
                this.clockText = "0" + this.minutes;
            }
            else {
                this.clockText = Integer.toString(this.minutes);
            }
            this.clockText = this.clockText + ":";
            if (this.seconds < 10) {
                this.clockText = this.clockText + "0";
            }
            this.clockText = this.clockText + this.seconds;
            // The first half ends on the tick that reaches 45:01; the clock is pinned to 45:00 and
            // halfTime stops it until resumeMatch.
            if (!this.penaltyShootout && 45 == this.minutes && 0 < this.seconds) {
                this.halfTime = true;
                this.minutes = 45;
                this.seconds = 0;
                this.setSubState(10);
                return;
            }
            // At 90:01 a home lead gives the win panel 6; a draw or an away lead gives panel 9.
            if (90 == this.minutes && 0 < this.seconds) {
                this.halfTime = true;
                this.minutes = 90;
                this.seconds = 0;
                if (this.homeGoals > this.awayGoals) {
                    this.setSubState(6);
                }
                else {
                    this.setSubState(9);
                }
            }
        }
    }

    /**
     * Shows the overlay at the given index from its visible blink phase and restarts its
     * two-second life; 15 hides it.
     */
    public final void setOverlay(final byte overlayIndex) {
        this.overlayIndex = overlayIndex;
        this.overlayStart = this.now;
        this.blinkOn = true;
        this.blinkCounter = this.blinkPeriod;
    }

    /**
     * Restarts stateTime and lets the clock run again.
     */
    public final void resumeMatch() {
        this.stateTime = System.currentTimeMillis();
        this.halfTime = false;
    }

    /**
     * Draws the panel for subState; a subState not listed draws nothing.
     */
    private void paintSubState(final Graphics graphics) {
        switch (this.subState) {
            case 12: {
                this.menu.drawDialog(graphics, 21, 46, 85, 35);
                break;
            }
            case 5:
            case 8: {
                this.paintPanel(graphics);
                graphics.setClip(0, 0, 128, 128);
                for (int i = 0; i < this.dotCount; ++i) {
                    Image image;
                    if (this.dotFilled[i]) {
                        image = this.dotFullImage;
                    }
                    else {
                        image = this.dotEmptyImage;
                    }
                    // Dots run right from x 81, one dot width plus 3 px apart: with 8 px dots the
                    // third sits at 81 + 2 * 11 = 103.
                    graphics.drawImage(image, 81 + i * (this.dotEmptyImage.getWidth() + 3), 8, Graphics.TOP | Graphics.LEFT);
                }
                this.scoreFont.drawText(graphics, 5, 5, Integer.toString(this.shotScore), 0);
                break;
            }
            case 6:
            case 7:
            case 9: {
                this.paintPanel(graphics);
                break;
            }
            case 10: {
            	graphics.setClip(0, 0, 128, 128);
            	graphics.setColor(16777215);
            	graphics.fillRect(0, 101, 128, bannerHeight + 2);
            	graphics.setColor(7237491);
            	graphics.fillRect(0, 102, 128, bannerHeight);
            	graphics.drawImage(this.menu.splashImage, 101, 121, Graphics.TOP | Graphics.LEFT);
                // Interval screen: the score is centred at vsY where the vs image sat, with the
                // same team and street tiles as the banner.
                this.scoreFont.drawText(graphics, 128 - this.scoreFont.measureWidth(this.homeGoals + ":" + this.awayGoals) >> 1, this.vsY, this.homeGoals + ":" + this.awayGoals, 0);
                final int teamTileX = (128 - vsBanner.getWidth() >> 1) - 8 - 24;
                menu.drawAltTile(graphics, teamTileX, scoreY, 0);
                final int teamCodeX = teamTileX - 2 - messageFont.measureWidth(GameMenu.STREET_CODES[2]);
                menu.smallFont.drawText(graphics, teamCodeX, scoreY + 6, menu.texts[39], 0);
                final int streetTileX = (128 + vsBanner.getWidth() >> 1) + 8;
                menu.drawTile(graphics, streetTileX, scoreY, menu.selectedIndex);
                menu.smallFont.drawText(graphics, streetTileX + 24 + 2, scoreY + 6, GameMenu.STREET_CODES[menu.selectedIndex], 0);
                break;
            }
        }
    }

    /**
     * Reduces pitchVariant to 0, 1 or 2, its value mod 3 for 0 to 5; other values keep the
     * previous kitVariant.
     */
    private void selectKitVariant() {
        switch (pitchVariant) {
            case 0: {
                kitVariant = 0;
                break;
            }
            case 3: {
            	kitVariant = 0;
                break;
            }
            case 1: {
            	kitVariant = 1;
                break;
            }
            case 4: {
            	kitVariant = 1;
                break;
            }
            case 2: {
            	kitVariant = 2;
                break;
            }
            case 5: {
            	kitVariant = 2;
            	break;
            }
        }
    }
    
    /**
     * Builds a new Battlefield with the current kit. kitVariant and kitTexture must already be set
     * by loading stage 30, and ball by stage 10.
     */
    private void createMatch(boolean homeDefending) {
        match = new Battlefield(this, homeDefending, true, 7, 384, 510, 32, 34, 166, 231, 128, 128, Utils.loadImage("pilka.png"), Utils.loadImage("p.png"), Utils.loadImage("p" + Integer.toString(kitVariant) + ".png"), Utils.loadImage("p3.png"), Utils.loadImage("b1f.png"), Utils.loadImage(kitTexture), Utils.loadImage("x.png"), null, ball);
    }
    
    /**
     * Maps kitVariant 0 to 2 to one of three kit images; other values leave kitTexture as it was.
     */
    private void selectKitTexture() {
        switch (kitVariant) {
            case 0: {
                kitTexture = "b2f.png";
                break;
            }
            case 1: {
                kitTexture = "b3f.png";
                break;
            }
            case 2: {
                kitTexture = "b4f.png";
                break;
            }
        }
    }

    /**
     * Resets every held flag; called on each loading stage and after any key in panel mode.
     */
    public final void clearKeys() {
        this.key4Held = false;
        this.leftHeld = false;
        this.key6Held = false;
        this.rightHeld = false;
        this.key2Held = false;
        this.upHeld = false;
        this.key8Held = false;
        this.downHeld = false;
        this.fireHeld = false;
        this.key1Held = false;
        this.key3Held = false;
        this.key7Held = false;
        this.key9Held = false;
    }

    /**
     * A rounded 112 px panel inset 8 px in the 128 px screen, filled and then outlined in white,
     * with the laid-out message text centred in it.
     */
    private void paintPanel(final Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(7237491);
        graphics.fillRoundRect(8, 8, 112, 112, 20, 20);
        graphics.setColor(16777215);
        graphics.drawRoundRect(8, 8, 112, 112, 20, 20);
        this.messageFont.paintCenteredLines(graphics);
    }

    /**
     * Stores the panel id, prepares its text or score, and switches to state 20, which stops
     * updateGame and sends paint to paintSubState.
     */
    private void setSubState(final int subState) {
        this.subState = subState;
        switch (this.subState) {
            // Setting penaltyShootout here keeps the 45-minute stop in updateClock from firing
            // again in the second half.
            case 10: {
                this.penaltyShootout = true;
                break;
            }
            case 6: {
                // Win bonus: 3000 plus 500 per home goal minus 300 per away goal, floored at 0; a
                // 3:1 win gives 3000 + 1500 - 300 = 4200.
                this.shotScore = 3000;
                this.shotScore += this.homeGoals * 500;
                this.shotScore += this.awayGoals * -300;
                if (this.shotScore < 0) {
                    this.shotScore = 0;
                }
                this.bonusScore = this.shotScore;
                this.messageFont.layoutText(this.menu.texts[20] + this.menu.texts[18] + " " + this.shotScore + " #" + this.menu.texts[19] + " " + this.bonusScore, 0, 1, 1);
                break;
            }
            case 7: {
                this.messageFont.layoutText(this.menu.texts[21], 0, 1, 1);
                break;
            }
            // The loss or draw text shows bonusScore as it stands, without computing a new one.
            case 9: {
                this.messageFont.layoutText(this.menu.texts[22] + this.menu.texts[19] + " " + this.bonusScore, 0, 1, 1);
                break;
            }
            case 12: {
                this.menu.setupNameEntry();
                break;
            }
        }
        this.state = 20;
    }
}
