/*
 * Runs the front end of a 128x128 game screen as a state machine. setState loads the images and
 * text boxes a screen needs and picks the state. paint draws that state each frame and also drives
 * its timers, blinks and animations. keyPressed reacts to keys for the current state. Returning to
 * the main menu from play, the sound question or the logo, and starting play, all pass through a
 * loading state whose bar is stepped inside paint until it hands over to nextState. The chosen
 * language index is kept as a single text record in a record store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The glyph tables and playerScores used below are not declared in this class, so they come from
 * the implemented GameTables interface. Every TextBox built here is given those glyph tables.
 */
public final class GameMenu implements GameTables {

	/**
	 * Indexed by languageSelection 0..3. loadTexts maps the same index to a text file, so the
	 * order here must match its switch.
	 */
	public final static String[] LANGUAGE_NAMES = { "ESPAÑOL", "ENGLISH",
			"DEUTSCH", "FRENCH" };
	/**
	 * Prompt above the language list, laid out again in the highlighted language each time the
	 * selection moves.
	 */
	public final static String[] LANGUAGE_PROMPT = { "SELECCIONE IDIOMA:",
			"CHOOSE YOUR LANGUAGE:", "WÄHLEN SIE IHRE SPRACHE:",
			"CHOISIR VOTRE LANGUE:" };

	
	public MatchCanvas canvas;

	public Utils loader;

	/**
	 * Cleared at the start of setState and set at its end. paint returns at once while it is
	 * false, so no frame is drawn from half-loaded fields.
	 */
	private boolean objectsReady;

	/**
	 * state is the screen that paint and keyPressed act on. nextState is where a menu exit
	 * animation or the loading bar goes once it finishes.
	 */
	public int state;
	public int nextState;

    
    /**
     * Index into STREET_NAMES of the highlighted street, clamped to 0..5 by the map selection key
     * handler.
     */
    public int selectedIndex;
    /**
     * Number of grid cells drawn on the map screen; with columnCount 3 that is two rows.
     */
    private int totalItems = 6;
    /**
     * Offset added to each cell's tile index. Scrolling clamps it to STREET_NAMES.length -
     * totalItems, which is 0 for six streets.
     */
    private int firstVisibleItem;
    private int columnCount;
    /**
     * Position of the blinking highlight within the visible grid, kept in 0..totalItems-1 and
     * moved together with selectedIndex.
     */
    private int cursorIndex;
    
    public static final String[] STREET_NAMES = new String[] { "SAMBAIA", "CRUCEIRO", "IPANEMA", "LAGO SUR", "PARANÁ", "BELA ISLA" };
    
    /**
     * Parallel to STREET_NAMES by index.
     */
    public static final String[] STREET_CODES = new String[] { "SMB", "CRU", "IPN", "LS", "PRN", "BI" };
    
    /**
     * Left edge of the map grid. setState recentres it for columnCount cells of 26 pixels: (128 -
     * 78) >> 1 = 25 for three columns.
     */
    public int gridX = 7;
    
    /**
     * Recomputed on every map selection frame from the box height and canvas.bannerY.
     */
    public int gridY;

    private Image backgroundImage;
	private Image tileSheet;
	private Image secondTileSheet; 
	private Image highlightImage;
	private Image versusImage;
	
	private TextBox bigFont;
	
	public TextBox smallFont;
	
	private TextBox highlightFont;
	
	/**
	 * Flipped by options entry 2, which swaps menuLabels[2] between texts[10] and texts[11].
	 */
	private boolean toggleOn;
	
	/**
	 * Which of two choices is active. In the sound question it is copied into canvas.cache on
	 * confirm. In the quit dialog, true returns to the main menu and false resumes the match.
	 */
	public boolean firstChosen;
	
	/**
	 * Row highlighted in the sound question. It is flipped together with firstChosen, so both
	 * always name the same option.
	 */
	private int optionIndex = 0;
	
	private String[] optionLabels;
	
	/**
	 * Positions of the two dialog choice labels. option2X right-aligns the second label to x 106,
	 * the right edge of the text box at x 21 with width 85.
	 */
	private int option1Y, option2Y, option1X, option2X;

	
	public int logoX;
	
	public int logoY;
	
	/**
	 * y position the logo aims for. After logoY reaches it, a key in splash or title moves the
	 * target to 128.
	 */
	private int logoTargetY;
	
	public String[] texts;
	
	private int languageSelection = 0;
	
	public Image splashImage;
	
	private RecordTable highScores;
	
	private int pageStart;
	
	private int pageSize;
	
	/**
	 * Row on the high score page that is taking a name, or -1 when none. It is set from findRank
	 * for pendingScore and reset to -1 once the name is stored.
	 */
	private int editingSlot;
	
	/**
	 * Score waiting for a name, copied from canvas.bonusScore when a loading pass ends.
	 */
	private int pendingScore;
	
	/**
	 * Fixed six-character name buffer. Its length bounds nameCursor.
	 */
	private char[] nameCharacters = new char[]{'A','A','A','A','A','A'};
	
	private int nameCursor;
		
	/**
	 * Index in NAME_CHARS of the character under the name cursor. It is re-read with indexOf
	 * whenever the cursor moves.
	 */
	private int charIndex;
		
	private int blinkCounter;
	
	private boolean renderSelectionBox;
	
	/**
	 * Timestamp in milliseconds taken when a timed screen starts. It is compared against 3000 ms
	 * auto-advances and a 1500 ms skip.
	 */
	private long loadCounter;
	
	public int progress;
	
	/**
	 * -1 means no language is stored yet. Values 0..2 select the ES, EN and DE files; any other
	 * value selects FR.
	 */
	private int savedLanguage;
	
	/**
	 * Reads the stored language first, so the splash screen can later choose between the language
	 * menu and the logo. Six entries in each cursor array cover the largest menu built here, which
	 * has five rows.
	 */
	public GameMenu(MatchCanvas inCanvas) {
		canvas = inCanvas;
		savedLanguage = -1;
		loadLanguage();
		loader = new Utils(canvas.midlet);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		labelCursor = new int[6];
		itemCursor = new int[6];
		firstChosen= true;
		objectsReady = false;
	}

	/**
	 * Stores the language index as decimal text, for example "2", which loadLanguage later parses
	 * back with parseInt.
	 */
	private void saveLanguage() {
		StringBuffer tmpOpts = new StringBuffer("");
		tmpOpts.append(savedLanguage);
		writeRecord("streetoptions", tmpOpts.toString());
	}

	/**
	 * Deletes every existing record before adding one, so the store only ever holds the latest
	 * payload, written with writeUTF. Any failure is printed and swallowed, leaving the caller
	 * unaware.
	 */
	static void writeRecord(String storeName, String payload) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			RecordEnumeration enumer = store.enumerateRecords(null, null, false);
			while (enumer.hasNextElement()) {
				store.deleteRecord(enumer.nextRecordId());
			}
			ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream(outBytes);
			outStream.writeUTF(payload);
			byte[] rawData = outBytes.toByteArray();
			store.addRecord(rawData, 0, rawData.length);
			outStream.close();
			store.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * If the store does not exist, readRecord yields null and savedLanguage keeps its value. A
	 * read or parse failure resets it to -1, which sends the splash to the language menu.
	 */
	private boolean loadLanguage() {
		try {
			DataInputStream inStream = readRecord("streetoptions");
			if (inStream != null) {
				savedLanguage = Integer.parseInt(inStream.readUTF());
				inStream.close();
			}
			return true;
		} catch (Exception ex) {
			savedLanguage = -1;
			return false;
		}
	}

	/**
	 * Opens without creating, so a missing store throws and returns null. The record bytes are
	 * wrapped in a memory stream, which stays readable after the store is closed. Only the first
	 * enumerated record is read; writeRecord keeps just one.
	 */
	static DataInputStream readRecord(String storeName) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration enumer = store.enumerateRecords(null, null, false);
			ByteArrayInputStream inBytes = new ByteArrayInputStream(enumer.nextRecord());
			DataInputStream inStream = new DataInputStream(inBytes);
			store.closeRecordStore();
			return inStream;
		} catch (Exception ex) {
			return null;
		}
	}

	
	private void drawFooter(Graphics g) {
		smallFont.drawText(g, 85, 116, texts[12], 0);
	}

	
	private void drawBackground(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	
	/**
	 * Screen ids compared in the switches of paint, keyPressed and setState. The numbers only need
	 * to differ from one another.
	 */
	private static final int STATE_GAME_LOADING = 11;
	public static final int STATE_GAME_PLAYING = 12;
	public static final int STATE_SPLASH = 13;
	private static final int STATE_SOUND_QUESTION = 14;
	private static final int STATE_LOGO = 15;
	private static final int STATE_TITLE = 241;
	public static final int STATE_QUIT_DIALOG = 8;
	
	public static final int STATE_MENU_MAIN = 9;
	private static final int STATE_MENU_HIGHSCORES = 6;
	private static final int STATE_MENU_ABOUT = 4;
	private static final int STATE_MENU_HELP = 3;
	private static final int STATE_MENU_OPTIONS = 5;
	public static final int STATE_LANG = 243;
	public static final int STATE_MAP_SELECTION = 242;

	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;

	// characters selectable when entering a high score name
	private static final String NAME_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";

	/**
	 * Per-row x positions that centre each label using the big font's width. They are filled by
	 * layoutMenu.
	 */
	private int[] labelCursor;

	
	/**
	 * Per-row y positions, 71 + 11 * i, read by drawMenuList and by the options title placed 20
	 * pixels above row 0.
	 */
	private int[] itemCursor;

	/**
	 * Menu phases. TRANSITION_IN waits for layoutMenu. IN_STEPPING reveals rows one at a time.
	 * INTER_STEPPING is idle. OUT_STEPPING hides rows and then calls setState(nextState).
	 */
	private static final int MENU_TRANSITION_IN = 236;
	private static final int MENU_IN_STEPPING = 237;
	
	private static final int MENU_INTER_STEPPING = 239;
	private static final int MENU_OUT_STEPPING = 238;

	
	/**
	 * With 0, the post-decrement test animTicks-- < 0 passes every second frame (0 becomes -1,
	 * then -1 triggers and resets), so one row is revealed or hidden per two frames.
	 */
	private static final int ANIM_SPEED = 0;
	
	private int menuSize;
	
	private int firstItem;
	
	/**
	 * Highest row drawn. drawMenuList shows rows 0..cursorItem, so it grows while stepping in and
	 * drops to -1, drawing nothing, at the end of stepping out.
	 */
	private int cursorItem;
	
	private int selectedItem;
	
	private int animTicks;
	
	private int menuPhase;
	
	private String[] menuLabels;
	
	private Image[] menuImages;

	
	/**
	 * Besides drawing, several branches advance time: auto-advance timers, blink counters, menu
	 * stepping and the loading steps. These only progress while repaint keeps being requested,
	 * which most branches do at their end.
	 */
	public final void paint(Graphics g) {
		if (!objectsReady) {
			return;
		}
		switch (state) {
			case STATE_LOGO:
				g.setClip(0, 0, 128, 128);
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 128);
				drawBackground(g);
				// Since prevState is then LOGO, setState sends the main menu through the loading
				// bar first.
				if (System.currentTimeMillis() - loadCounter > 3000L) {
					setState(STATE_MENU_MAIN);
				}
				canvas.repaint();
				break;

			case STATE_TITLE:
				g.setClip(0, 0, 128, 128);
				g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (System.currentTimeMillis() - loadCounter > 3000L) {
					setState(STATE_SOUND_QUESTION);
				}
				canvas.repaint();
				break;

			case STATE_SOUND_QUESTION:

				g.setClip(0, 0, 128, 128);
				drawBackground(g);
				drawOptions(g);
				canvas.repaint();

				break;

			case STATE_QUIT_DIALOG:
				g.setClip(0, 0, 128, 128);
				g.setColor(0x000000);
				g.fillRoundRect(13, 38, 101, 59, 20, 20);
				drawDialog(g, 21, 46, 85, 35);
				break;

			case STATE_GAME_LOADING:
				// The bar occupies the bottom 16 rows as a black strip, a white band 14 pixels
				// tall, a black inside 12 pixels tall and a red fill 10 pixels tall.
				g.setClip(0, 108, 128, 16);
				g.setColor(0x000000);
				g.fillRect(0, 108, 128, 16);

				// BORDER (WHITE)
				g.setColor(0xffffff);
				g.fillRect(0, 109, 128, 14);

				// BACKGROUND (BLACK)
				g.setColor(0x000000);
				g.fillRect(0, 110, 128, 12);

				// PROGRESS (RED)
				g.setColor(0xFF0000);
				// Fill width scales with progress: 60 gives 128 * 60 / 100 = 76 pixels. Progress
				// runs past 100 before the hand-over, and the clip set above keeps the wider fill
				// on screen.
				g.fillRect(0, 111, 128 * progress / 100, 10);

				// May change state and nextState during this same paint once progress passes 120.
				updateLoading();
				canvas.repaint();
				break;

			

			case STATE_LANG:
				drawLanguageMenu(g, languageSelection);
				break;

		
			case STATE_MAP_SELECTION:
				int itemHeight = 21;
				int itemGap = 2;
				int rowCount = totalItems / columnCount;
				int boxWidth = 128;
				// Two rows of 21 pixels plus the gap and border give 2 * 21 + 2 + 2 = 46.
				int boxHeight = rowCount * itemHeight + itemGap + 2;
				
				
				// Centres the box in the space left above the banner strip, then shifts it down 6.
				// For example, bannerY 20 gives (128 - 46 - 20 - 2) / 2 + 6 = 36.
				gridY = (128 - boxHeight - canvas.bannerY - 2) / 2 + 6;
				
				drawBackground(g);
				
				smallFont.drawTextCentered(g, 64, gridY - 19 + 5, texts[37], 0);
		
				g.setClip(0, 0, 128, 128);
				g.setColor(0xffffff);
				g.fillRect(0, gridY-2-1, boxWidth, boxHeight);
				g.setColor(0x6E6F73);
				// Tiles the pattern inside the white frame, one row lower and two pixels shorter,
				// so a one-pixel white edge stays visible.
				tileFill(g, 0, gridY-2, boxWidth, boxHeight - 2, tilePattern, 32);

				
				g.setClip(0, 0, 128, 128);
				g.setColor(0xffffff);
				g.fillRect(0, gridY + boxHeight, boxWidth, canvas.bannerY + 2);
				g.setColor(0x6E6F73);
				tileFill(g, 0, gridY + boxHeight + 1, boxWidth, canvas.bannerY
						, tilePattern, 32);

				
				
				// Baseline of the lower panel, just below the grid box, where the two animated
				// rows and the versus image sit.
				rowY = 2+gridY + boxHeight + 1;

				// Places a 24-pixel frame plus 8 pixels of spacing to the left of where the
				// centred versus image starts.
				int leftX = ((128 - versusImage.getWidth()) >> 1) - 8 - 24;

				weeAnimation.draw(g, 0, System.currentTimeMillis(), leftX, rowY, true);
				int labelX = leftX + 24 + 2;
				smallFont.drawTextAbove(g, labelX, rowY + 9, texts[38], 0);
				int streetX = labelX - 24 - 2;

				g.setClip(0, 0, 128, 128);
				// Subtraction binds tighter than the shift, so this is (128 - width) >> 1, which
				// centres the image horizontally.
				g.drawImage(versusImage, 128 - versusImage.getWidth()
						>> 1, rowY + 19 + 9, Graphics.VCENTER | Graphics.LEFT);

				// Frame 0 of this animation goes with the fixed label above it. Frame
				// selectedIndex + 1 goes with the chosen street, so the animation needs one more
				// frame than there are streets.
				weeAnimation.draw(g, selectedIndex + 1,
						System.currentTimeMillis(), streetX, rowY + 38, true);
				smallFont.drawTextAbove(g, streetX + 24 + 2, rowY + 38 + 9,
						STREET_NAMES[selectedIndex], 0);

				drawFooter(g);

				// Cells run left to right, then top to bottom, at a 26 by 21 pitch, each showing
				// tile i + firstVisibleItem.
				for (int i = 0; i < totalItems; i++) {
					drawTile(g, gridX + 26 * (i % columnCount), gridY
							+ 21 * (i / columnCount), i + firstVisibleItem);

				}

				int cursorDrawX = gridX + 26 * (cursorIndex % columnCount);
				int cursorDrawY = gridY + 21
						* (cursorIndex / columnCount);

				if (renderSelectionBox) {
					g.setClip(cursorDrawX - 1, cursorDrawY - 1, highlightImage
							.getWidth(), highlightImage.getHeight());
					g.drawImage(highlightImage, cursorDrawX - 1,
							cursorDrawY - 1, Graphics.TOP | Graphics.LEFT);
				}
				// Starting from 2, the counter passes 2, 1, 0 and -1 before the test fires, so the
				// highlight toggles every fourth frame.
				if (blinkCounter-- < 0) {
					blinkCounter = 2;
					renderSelectionBox = !renderSelectionBox;
				}

				canvas.repaint();
				break;

	

			case STATE_MENU_HELP:

				drawBackground(g);
				drawFooter(g);
				// Centres the title: with the precedence of - over >>, this is (128 - width) >> 1.
				smallFont.drawText(g, 128 - smallFont.measureWidth(texts[5]) >> 1, 27, texts[5], 0);
				smallFont.paintLines(g);
		
				break;

			case STATE_MENU_ABOUT:

				drawBackground(g);
				drawFooter(g);
				smallFont.drawText(g, 128 - smallFont.measureWidth(texts[6]) >> 1, 27, texts[6], 0);
				smallFont.paintCenteredLines(g);
				break;

			case STATE_MENU_OPTIONS:

				drawBackground(g);
				drawFooter(g);
				smallFont.drawText(g, 128 - smallFont.measureWidth(texts[4]) >> 1, itemCursor[0]-20, texts[4], 0);
				drawMenuList(g);
				break;

			case STATE_MENU_MAIN:
				g.setClip(0, 0, 128, 128);
				drawBackground(g);
				drawMenuList(g);
				break;

			case STATE_MENU_HIGHSCORES: {
				drawBackground(g);
				// Reloaded on every frame, so the list always reflects what insert last stored.
				highScores.load();
				smallFont.drawText(g, 128 - smallFont.measureWidth(texts[3]) >> 1, 27, texts[3], 0);
				
				
				for (int i = 0; i < pageSize; i++) {
					int entry = pageStart + i;
					String nameText = highScores.getName(entry);
					String scoreText = Integer.toString(highScores.getScore(entry));
					if (i == editingSlot) {
						// Shifts the rank by the width difference from "2", so rank numbers of
						// different widths end at the same x. The score is right-aligned to x 108.
						smallFont.drawText(g, 20 + (smallFont.measureWidth("2")-smallFont.measureWidth(Integer.toString(entry+1))), 40 + 11 * i, 
								Integer.toString(entry + 1) + ". " + String.valueOf(nameCharacters), 0);
						smallFont.drawText(g, 128 - smallFont.measureWidth(Integer.toString(pendingScore)) - 20, 40 + 11 * i,
								Integer.toString(pendingScore), 0);
						// x position of the edited character: the same left edge, plus the rank,
						// plus ". ", plus the widths of the characters before nameCursor. The
						// highlight font then redraws that one character on top.
						int caretPixel = 20+(smallFont.measureWidth("2")-smallFont.measureWidth(Integer.toString(entry+1))) + smallFont.measureWidth(Integer.toString(entry + 1))+smallFont.measureWidth(". ");
						for (int c = 0; c < nameCursor; c++) {
							caretPixel += smallFont.measureWidth(String.valueOf(nameCharacters[c]));
						}
						highlightFont.drawText(g, caretPixel, 40 + 11 * i,
								String.valueOf(nameCharacters[nameCursor]), 0);
					} else {
						smallFont.drawText(g, 20 + (smallFont.measureWidth("2")-smallFont.measureWidth(Integer.toString(entry+1))), 40 + 11 * i,
								Integer.toString(entry + 1) + ". " + nameText, 0);
						smallFont.drawText(g, 128 - smallFont.measureWidth(scoreText) - 20, 40 + 11 * i,
								scoreText, 0);
					}
				}
				drawFooter(g);
				break;
			}
			case STATE_SPLASH:

				g.setColor(0xffffff);
				g.fillRect(0, 0, 128, 128);

				// DRAW BOX BANNER
				g.drawImage(backgroundImage, 64, 0,
						Graphics.TOP | Graphics.HCENTER);

				// After three seconds a stored language skips straight to the logo after loading
				// its texts. Without one, the language menu is shown first.
				if (System.currentTimeMillis() - loadCounter > 3000L) {
					if (savedLanguage != -1) {
						loadTexts();
						setState(STATE_LOGO);
					} else {
						setState(STATE_LANG);
					}
				}
				break;
		}
	}

	/**
	 * Repeats the tile on a step-sized grid. Loops run one step past the area so partial tiles
	 * reach its edges, and the clip set first hides the overflow.
	 */
	private static void tileFill(Graphics g, int destX, int destY, int areaWidth,
			int areaHeight, Image tile, int step) {
		g.setClip(destX, destY, areaWidth, areaHeight);
		for (int y0 = destY; y0 <= destY + areaHeight + step; y0 += step) {
			for (int x0 = destX; x0 < areaWidth + step; x0 += step) {
				g.drawImage(tile, x0, y0, Graphics.TOP | Graphics.LEFT);

			}
		}
	}

	/**
	 * Rows start at y 50 and are 17 apart: 50, 67, 84, 101. The highlight image is drawn under the
	 * row whose index equals flagOffset.
	 */
	private void drawLanguageMenu(Graphics g, int flagOffset) {
		g.setClip(0,0,128,128);
		g.setColor(0x000000);
		g.fillRect(0,0,128,128);
		int py = 50;
		for (int i = 0; i < 4; i++) {
			g.setClip(0,0,128,128);
			
			smallFont.paintCenteredLines(g);
			
			if(i==flagOffset){
				g.setClip(0,0,128,128);
				g.drawImage(menuImages[0], 64, py, Graphics.TOP|Graphics.HCENTER);
			}
			int textWidth = smallFont.measureWidthSpaced(LANGUAGE_NAMES[i], 0);
			// Vertically centres the 7-pixel small-font text, matching the size given when that
			// font is built, within the highlight image's height.
			smallFont.drawText(g, 64 - textWidth / 2, py
					+ (menuImages[0].getHeight() - 7) / 2,
					LANGUAGE_NAMES[i], 0);
			py += 17;
		}
		g.setClip(0,0,128,128);
	}

	private static final int PROGRESS_TXT_BASE = 120;

	private static final int PROGRESS_TXT2_BASE = 100;

	
	/**
	 * Only one text table is kept. The old one is dropped and collected before the new file is
	 * parsed, to lower peak memory.
	 */
	private void loadTexts() {
		texts = null;
		System.gc();
		switch (savedLanguage) {
			case 0:
				texts = TextParser.parse(canvas.resourceArchive.openStream("ES.dat"), 40);
				break;
			case 1:
				texts = TextParser.parse(canvas.resourceArchive.openStream("EN.dat"), 40);
				break;
			case 2:
				texts = TextParser.parse(canvas.resourceArchive.openStream("DE.dat"), 40);
				break;
			default:
				texts = TextParser.parse(canvas.resourceArchive.openStream("FR.dat"), 40);
				break;
		}
	}

	/**
	 * Dispatches on state. Several branches only set nextState and start the exit animation, and
	 * the actual switch happens later in drawMenuList.
	 */
	public final void keyPressed(int keyCode) {
		switch (state) {
			case STATE_MENU_HELP:
				if (keyCode == KEY_SOFT_RIGHT) {
					this.setState(STATE_MENU_OPTIONS);
					return;
				}
				switch (keyCode) {
					case Canvas.KEY_NUM2:
					case Canvas.UP:
						smallFont.scrollUp();
						canvas.repaint();
						return;
					case Canvas.KEY_NUM8:
					case Canvas.DOWN:
						smallFont.scrollDown();
						canvas.repaint();
						return;
				}
				return;
			case STATE_MENU_ABOUT:
				if (keyCode == KEY_SOFT_RIGHT) {
					this.setState(STATE_MENU_MAIN);
					return;
				}
				switch (keyCode) {
					case Canvas.KEY_NUM2:
					case Canvas.UP:
						smallFont.scrollUp();
						canvas.repaint();
						return;
					case Canvas.KEY_NUM8:
					case Canvas.DOWN:
						smallFont.scrollDown();
						canvas.repaint();
						return;
				}
				return;
			case STATE_MENU_OPTIONS:
				// Up and down are handled before the back key is checked, so selectedItem can move
				// even on the press that leaves.
				moveSelection(keyCode);
				if (keyCode == KEY_SOFT_RIGHT) {
					this.setState(STATE_MENU_MAIN);
					return;
				}
				if (keyCode != Canvas.KEY_NUM5 && keyCode != Canvas.FIRE) {
					return;
				}
				// Index 0 opens help through the exit animation. Index 1 jumps straight to the
				// language menu without animating.
				switch (selectedItem) {
					case 0:
						nextState = (STATE_MENU_HELP);
						resetScroll();
						return;
					case 1:
						setState(STATE_LANG);
						return;
					case 2:
						toggleOn = !toggleOn;
						menuLabels[2] = (toggleOn ? texts[10]
								: texts[11]);
						return;
					case 3:
						nextState = (STATE_MENU_MAIN);
						resetScroll();
						return;
					default:
						return;
				}
			case STATE_MENU_MAIN:
				moveSelection(keyCode);
				if (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE) {
					switch (selectedItem) {
						case 0:
							
							// The background changes at once, while the state only changes after
							// the rows have stepped out.
							nextState = (STATE_MAP_SELECTION);
							backgroundImage=Utils.loadImage("menu2.png");
							// resetScroll only acts once all rows have stepped in. A press before
							// that sets nextState but does not leave the menu.
							resetScroll();
							return;
						case 1:
							nextState = (STATE_MENU_OPTIONS);
							resetScroll();
							return;
						case 2:
							nextState = (STATE_MENU_HIGHSCORES);
							resetScroll();
							return;
						case 3:
							nextState = (STATE_MENU_ABOUT);
							resetScroll();
							return;
						case 4:
							// Stops the canvas loop and falls through to the default return.
							canvas.running = false;
						default:
							return;
					}
				}
				return;
			case STATE_QUIT_DIALOG:
				if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.LEFT
						|| keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.RIGHT) {
					// Left and right both flip between the two choices; there are only two.
					firstChosen = !firstChosen;
					canvas.repaint();
					return;
				}
				if (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE) {
					if (firstChosen) {
						objectsReady = false;
						canvas.releaseResources();
						// Marking the state as GAME_PLAYING makes setState treat the jump as
						// coming from play, so the main menu is rebuilt through the loading bar.
						canvas.state = 2;
						state = STATE_GAME_PLAYING;
						canvas.bonusScore = 0;
						setState(STATE_MENU_MAIN);
						return;
					}
					// Returns control to the match without reloading anything.
					canvas.state = 1;
					canvas.clearKeys();
					canvas.resumeMatch();
				}
				return;
			case STATE_SPLASH:
			case STATE_TITLE:
				// Only acts once the logo is at its target. It then moves the target off screen to
				// 128.
				if (logoY < logoTargetY) {
					return;
				}
				logoTargetY = 128;
				return;
			case STATE_SOUND_QUESTION:

				if (keyCode != Canvas.DOWN
						&& keyCode != Canvas.UP
						&& keyCode != Canvas.KEY_NUM8
						&& keyCode != Canvas.KEY_NUM2) {
					// Confirming copies the highlighted choice into canvas.cache before going to
					// the logo.
					if (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE) {
						canvas.cache.firstChosen = firstChosen;
						setState(STATE_LOGO);
						return;
					}
					return;
				}
				// Up or down toggles between the two options; both fields flip together.
				optionIndex = (optionIndex == 0 ? 1 : 0);
				firstChosen = !firstChosen;
				canvas.repaint();
				
				break;
			case STATE_LOGO:
				// A key can cut the logo short, but only after 1.5 seconds.
				if (System.currentTimeMillis() - loadCounter > 1500) {
					setState(STATE_MENU_MAIN);
				}
				return;
			case STATE_MENU_HIGHSCORES:
				if (keyCode == KEY_SOFT_RIGHT) {
					setState(STATE_MENU_MAIN);
					return;
				}
				
				if (editingSlot > -1) {
					if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.UP) {
						// Cycles through the 37 characters with wrap-around: up from 'A' (index 0)
						// gives ' ' (index 36).
						charIndex--;
						if (charIndex < 0) {
							charIndex = NAME_CHARS.length() - 1;
						}
						nameCharacters[nameCursor] = NAME_CHARS.charAt(charIndex);
					} else if (keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.DOWN) {
						charIndex++;
						if (charIndex >= NAME_CHARS.length()) {
							charIndex = 0;
						}
						nameCharacters[nameCursor] = NAME_CHARS.charAt(charIndex);
					} else if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.LEFT) {
						// The cursor is clamped at both ends of the six-character name and does
						// not wrap.
						nameCursor--;
						if (nameCursor < 0) {
							nameCursor = 0;
						}
						charIndex = NAME_CHARS.indexOf(nameCharacters[nameCursor]);
					} else if (keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.RIGHT) {
						nameCursor++;
						if (nameCursor >= nameCharacters.length) {
							nameCursor = nameCharacters.length - 1;
						}
						charIndex = NAME_CHARS.indexOf(nameCharacters[nameCursor]);
					} else if (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE) {
						// Stores the name and score, then leaves editing mode. The soft right key
						// still returns to the main menu.
						highScores.insert(String.valueOf(nameCharacters), pendingScore);
						editingSlot = -1;
						pendingScore = 0;
					}
					return;
				}
				return;
			case STATE_MAP_SELECTION:
				
				if (keyCode == KEY_SOFT_RIGHT) {
					backgroundImage = Utils.loadImage("menu.png");
					setState(STATE_MENU_MAIN);
					return;
				}

				// index 8 is never a selectable cell
				if (keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.FIRE) {
					System.out.println("SELECTED");
					// The street index becomes the match variant, then play starts through the
					// loading bar.
					canvas.pitchVariant = (byte) selectedIndex;
					setState(STATE_GAME_PLAYING);
					return;
				} else if (keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.LEFT) {
					// Example: at selectedIndex 0 and cursorIndex 0, left gives -1 for both.
					// selectedIndex clamps to 0. The cursor branch then scrolls back a row, clamps
					// firstVisibleItem to 0 and parks the cursor on cell 0.
					selectedIndex--;
					if (selectedIndex == 8){
						--selectedIndex; 
						
					}
					selectedIndex = (selectedIndex < 0 ? 0 : selectedIndex);
					cursorIndex--;
					if (cursorIndex == 8){
						--cursorIndex;
					}
					
					if (cursorIndex < 0) {
						firstVisibleItem -= columnCount;
						// Moving back a full row moves the street index back columnCount in total.
						// One step was already taken above, hence columnCount - 1 here.
						selectedIndex -= columnCount - 1;
						selectedIndex = selectedIndex < 0 ? 0 : selectedIndex;
						firstVisibleItem = (firstVisibleItem < 0 ? 0 : firstVisibleItem);
						cursorIndex = 0;
						return;
					}
				} else if (keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.RIGHT) {
					// Mirrors the left move. The street index is clamped to the last street, 5.
					selectedIndex++;
					if (selectedIndex == 8){
						++selectedIndex;
					}
					selectedIndex = (selectedIndex > STREET_NAMES.length - 1 ? STREET_NAMES.length - 1
							: selectedIndex);
					cursorIndex++;
					if (cursorIndex == 8){
						++cursorIndex;
					}
					
					
					// Example: from cursorIndex 5, right gives 6, which is past the last cell.
					// firstVisibleItem becomes 3 and clamps to 6 - 6 = 0, selectedIndex clamps to
					// 5, and the cursor stays on cell 5.
					if (cursorIndex > totalItems - 1) {
						firstVisibleItem += columnCount;
						selectedIndex += columnCount - 1;
						selectedIndex = selectedIndex > STREET_NAMES.length - 1 ? STREET_NAMES.length - 1
								: selectedIndex;
						firstVisibleItem = firstVisibleItem > STREET_NAMES.length
								- totalItems ? STREET_NAMES.length - totalItems : firstVisibleItem;
						cursorIndex = totalItems - 1;
						return;
					}
				} else if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.UP) {
					// Example: from street 1, up gives -2, which is negative, so it is moved back
					// to 1. Moves off the top row are undone rather than wrapped.
					selectedIndex -= columnCount;
					if (selectedIndex == 8){
						selectedIndex += columnCount;
					}
					selectedIndex = (selectedIndex < 0 ? selectedIndex + columnCount
							: selectedIndex);
					cursorIndex -= columnCount;
					if (cursorIndex == 8){
						cursorIndex += columnCount;
					}
					if (cursorIndex < 0) {
						firstVisibleItem -= columnCount;
						cursorIndex += columnCount;
						firstVisibleItem = firstVisibleItem < 0 ? firstVisibleItem + columnCount
								: firstVisibleItem;
						return;
					}
				} else if (keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.DOWN) {
					// Example: from street 4, down gives 7, which is past 5, so it drops back to
					// 4. The cursor is treated the same way against totalItems.
					selectedIndex += columnCount;
					if (selectedIndex == 8){
						selectedIndex -= columnCount;
					}
					selectedIndex = (selectedIndex > STREET_NAMES.length - 1 ? selectedIndex
							- columnCount : selectedIndex);
					cursorIndex += columnCount;
					if (cursorIndex == 8){
						cursorIndex -= columnCount;
					}
					if (cursorIndex > totalItems - 1) {
						cursorIndex -= columnCount;
						firstVisibleItem += columnCount;
						firstVisibleItem = (firstVisibleItem > STREET_NAMES.length - totalItems ? firstVisibleItem
								- columnCount
								: firstVisibleItem);
						return;
					}
				}
				return;
			case STATE_LANG:
				if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.UP) {
					// Wraps in both directions over the four languages: up from 0 gives 3, and
					// down from 3 gives 0.
					languageSelection = languageSelection - 1 < 0 ? 3
							: languageSelection - 1;
					smallFont.layoutText(LANGUAGE_PROMPT[languageSelection], 0, 1, 1);
					return;
				} else if (keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.DOWN) {
					languageSelection = (languageSelection + 1) % 4;
					smallFont.layoutText(LANGUAGE_PROMPT[languageSelection], 0, 1, 1);
					return;
				} else if (keyCode == Canvas.FIRE
						|| (keyCode == Canvas.KEY_NUM5)
						|| (keyCode == KEY_SOFT_LEFT)
						|| (keyCode == KEY_SOFT_RIGHT)) {
					// Loading the texts before saving means a failed save still leaves the menus
					// usable in the chosen language for this session.
					savedLanguage = languageSelection;
					loadTexts();
					System.out.println(lastError);
					saveLanguage();
					System.out.println(lastError);
					setState(STATE_LOGO);
					return;
				}
				return;

			case STATE_GAME_LOADING:
				
				break;
		}
	}

	/**
	 * Drops menu images, fonts and animations before play. Two collections 100 ms apart give the
	 * runtime a second chance to reclaim them.
	 */
	private void releaseResources() {
		backgroundImage = null;
		highlightImage = null;
		versusImage = null;
		bigFont = null;
		highlightFont = null;
		menuAnimation = null;
		Runtime runtime = Runtime.getRuntime();
		runtime.gc();
		Utils.pause(100);
		runtime.gc();
		
		tilePattern = null;

		weeAnimation = null;
	}

	
	/**
	 * Draws rows 0..cursorItem and moves the animation on the selected row. It also advances the
	 * stepping phase, and at the end of stepping out it calls setState itself.
	 */
	private void drawMenuList(Graphics g) {

		int centeringOffset = (menuImages[0].getHeight() - 7) >> 1;

		for (int i = 0; i <= cursorItem; i++) {

			g.setClip(0, 0, 128, 128);

			if (i == selectedItem) {
				g.drawImage(menuImages[0], (128
						- menuImages[0].getWidth()) >> 1, itemCursor[i]
						- centeringOffset, Graphics.TOP | Graphics.LEFT);
				
				// menuDir is both the animation frame passed here and the direction. The sprite
				// moves one pixel per frame right to menuMaxX, then left back to the bar's left
				// edge.
				menuAnimation.draw(g, menuDir, System.currentTimeMillis(), menuOffsetX , itemCursor[i]- centeringOffset - 1
					, true);
				
				
				if (menuDir == 1) {
					if (menuOffsetX <= menuMaxX) {
						menuOffsetX += 1;
					} else {
						menuDir = 0;
					}
				} else {
					if (menuOffsetX >= ((128 - menuImages[0]
							.getWidth()) >> 1)) {
						menuOffsetX -= 1;
					} else {
						menuDir = 1;
					}
				}
			}

			smallFont.drawTextCentered(g, 64, itemCursor[i], menuLabels[i],
					0);

		}
		
		// While stepping in, rows appear one per two frames until the last row is reached, then
		// the menu goes idle.
		if (menuPhase == MENU_IN_STEPPING) {
			if (animTicks-- < 0) {
				animTicks = ANIM_SPEED;
				cursorItem += 1;
				if (cursorItem >= menuSize) {
					cursorItem = (menuSize - 1);
					menuPhase = MENU_INTER_STEPPING;
				}
			}
		} else if (menuPhase == MENU_OUT_STEPPING) {
			if (animTicks-- < 0) {
				animTicks = ANIM_SPEED;
				cursorItem -= 1;
				// Stepping out stops below firstItem - 1, at -1 for menus starting at row 0, and
				// only then switches to nextState.
				if (cursorItem < firstItem - 1) {
					cursorItem = (firstItem - 1);
					menuPhase = MENU_INTER_STEPPING;
					setState(nextState);
				}
			}
		}
		canvas.repaint();
	}

	

	
	/**
	 * Same stepping logic as drawMenuList, but always shows two fixed rows at y 64 and 84 under
	 * the texts[28] prompt, highlighting optionIndex.
	 */
	private void drawOptions(Graphics g) {

		int centeringOffset = (menuImages[0].getHeight() - 7) >> 1;
		int optionY = 64;
		smallFont.drawTextCentered(g, 64, 42, texts[28], 0);
		for (int i = 0; i < 2; i++) {
			g.setClip(0, 0, 128, 128);

			if (i == optionIndex) {
				g.drawImage(menuImages[0], (128
						- menuImages[0].getWidth()) >> 1,
						optionY - centeringOffset, Graphics.TOP
								| Graphics.LEFT);

			}

			smallFont.drawTextCentered(g, 64, optionY, optionLabels[i],
					0);
			optionY += 20;
		}
		
		if (menuPhase == MENU_IN_STEPPING) {
			if (animTicks-- < 0) {
				animTicks = ANIM_SPEED;
				cursorItem += 1;
				if (cursorItem >= menuSize) {
					cursorItem = (menuSize - 1);
					menuPhase = MENU_INTER_STEPPING;
				}
			}
		} else if (menuPhase == MENU_OUT_STEPPING) {
			if (animTicks-- < 0) {
				animTicks = ANIM_SPEED;
				cursorItem -= 1;
				if (cursorItem < firstItem - 1) {
					cursorItem = (firstItem - 1);
					menuPhase = MENU_INTER_STEPPING;
					setState(nextState);
				}
			}
		}
		canvas.repaint();
	}

	/**
	 * Runs only in the TRANSITION_IN phase, so repeated calls do not restart the slide-in. Rows
	 * are placed at y 71, 82, 93 and so on.
	 */
	private void layoutMenu() {
		if (menuPhase != MENU_TRANSITION_IN) {
			return;
		}
		cursorItem = firstItem;
		menuPhase = MENU_IN_STEPPING;
		animTicks = ANIM_SPEED;
		for (int i = 0; i < menuSize; i++) {
			itemCursor[i] = 71 + 11 * i;
			labelCursor[i] = ((128 - bigFont.measureWidthSpaced(
					menuLabels[i], 0)) >> 1);
		}
	}

	/**
	 * Starts the exit animation only from the idle phase, from the last row downwards.
	 */
	private void resetScroll() {
		if (menuPhase != MENU_INTER_STEPPING) {
			return;
		}
		cursorItem = (menuSize - 1);
		menuPhase = MENU_OUT_STEPPING;
		animTicks = ANIM_SPEED;
	}

	/**
	 * Clamps to firstItem..menuSize-1 with no wrap-around. Other keys leave the selection as it
	 * is.
	 */
	private void moveSelection(int keyCode) {
		if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.UP) {
			selectedItem -= 1;
			selectedItem = selectedItem < firstItem ? firstItem : selectedItem;
		} else {
			if (keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.DOWN) {
				selectedItem += 1;
				selectedItem = selectedItem >= menuSize ? menuSize - 1
						: selectedItem;
			}
		}
	}

	
	/**
	 * Loads whatever the target screen needs, sets state and re-enables painting. Some targets
	 * only start the loading bar, which reaches the screen later through nextState.
	 */
	public final void setState(int stateId) {
		objectsReady = false;
		nextState = stateId;
		int prevState = state;
		switch (stateId) {
			case STATE_MENU_MAIN:
				// Coming from play, the sound question or the logo, the menu assets still have to
				// be built, so the loading bar runs first. Otherwise the menu rows are rebuilt at
				// once.
				if (prevState == STATE_GAME_PLAYING
						|| prevState == STATE_SOUND_QUESTION
						|| prevState == STATE_LOGO) {
					startLoading();
				} else {
					initMenuItems();
					state = STATE_MENU_MAIN;
				}
				// Both fonts and the background are rebuilt whichever branch ran above.
				bigFont = new TextBox(glyphCodes, glyphAdvances, (byte) 10, Utils.loadImage("fontBig.png"));
				smallFont = new TextBox(glyphCodes, glyphWidths, (byte) 7, Utils.loadImage("fontSmall.png"));
				backgroundImage = Utils.loadImage("menu.png");
				break;
			case STATE_GAME_PLAYING:
				startLoading();
				break;
			case STATE_SPLASH:
				splashImage = Utils.loadImage("b.png");
				backgroundImage = Utils.loadImage("0.png");
				logoX = (128 - backgroundImage.getWidth()) >> 1;
				// Starts the logo already at its target, which lets a key press move the target on
				// right away.
				logoTargetY = (128 - backgroundImage.getHeight()) >> 1;
				logoY = logoTargetY;
				loadCounter = System.currentTimeMillis();
				state = STATE_SPLASH;
				break;
			case STATE_TITLE:
				backgroundImage = Utils.loadImage("t.png");
				logoX = (128 - backgroundImage.getWidth()) >> 1;
				logoTargetY = (128 - backgroundImage.getHeight()) >> 1;
				logoY = logoTargetY;
				loadCounter = System.currentTimeMillis();
				state = STATE_TITLE;
				break;
			case STATE_LANG:
				menuImages = new Image[1];
				menuImages[0] = Utils.loadImage("menuitem1.png");
				Image smallImg = Utils.loadImage("fontSmall.png");
				// Text box for the language prompt, at x 21 and y 30, 85 wide and 20 tall.
				smallFont = new TextBox(21, 30, 85, 20, 0, 0, 0, 0, 0);
				smallFont.loadGlyphs(glyphCodes, glyphWidths, (byte) 7, smallImg);
				smallFont.layoutText(LANGUAGE_PROMPT[languageSelection], 0, 1, 1);
				state = STATE_LANG;
				break;
			case STATE_MAP_SELECTION:

				firstVisibleItem = 0;
				columnCount = 3;
				// Three columns of 26 pixels give gridX 25.
				gridX = (128 - (26 * columnCount)) >> 1;
				blinkCounter = 0;
				versusImage = Utils.loadImage("vs.png");
				secondTileSheet = Utils.loadImage("b_ronal.png");
				versusImage.getHeight();
				tileSheet = Utils.loadImage("f.png");
				highlightImage = Utils.loadImage("fr.png");
				state = STATE_MAP_SELECTION;
				break;
			case STATE_LOGO:
				backgroundImage = Utils.loadImage("t.png");
				logoX = (128 - backgroundImage.getWidth()) >> 1;
				logoY = (128 - backgroundImage.getHeight()) >> 1;
				loadCounter = System.currentTimeMillis();
				state = STATE_LOGO;
				break;
			case STATE_SOUND_QUESTION:
				// The old small font is dropped before the new one is loaded, presumably to limit
				// peak memory.
				smallFont = null;
				Image smallImg2 = Utils.loadImage("fontSmall.png");
				
				menuImages = new Image[1];
				menuImages[0] = Utils.loadImage("menuitem1.png");
				smallFont = new TextBox(21, 46, 85, 35, 0, 0, 0, 0, 0);
				smallFont.loadGlyphs(glyphCodes, glyphWidths, (byte) 7, smallImg2);
				smallFont.toggleFrame();
				smallFont.layoutText(texts[28], 0, 1, 1);
				highlightFont = null;
				highlightFont = new TextBox(glyphCodes, glyphWidths, (byte) 7, Utils.loadImage("fontSmall_r.png"));
				state = stateId;
				option1Y = 81;
				option2Y = 81;
				option1X = 21;
				// Same right-alignment to x 106 as the quit dialog uses.
				option2X = 106 - highlightFont.measureWidth(texts[30]);
				state = stateId;
				backgroundImage = Utils.loadImage("splashSound.png");
				optionLabels = new String[2];
				optionLabels[0] = texts[29];
				optionLabels[1] = texts[30];
				break;
			case STATE_MENU_HIGHSCORES:
				bigFont = null;
				bigFont = new TextBox(glyphCodes, glyphAdvances, (byte) 10, Utils.loadImage("fontBig.png"));
				smallFont = null;
				smallFont = new TextBox(glyphCodes, glyphWidths, (byte) 7, Utils.loadImage("fontSmall.png"));
				highlightFont = null;
				highlightFont = new TextBox(glyphCodes, glyphWidths, (byte) 7, Utils.loadImage("fontSmall_r.png"));
				// Capacity comes from the length of playerScores. findRank decides whether
				// pendingScore earns a row to name.
				highScores = new RecordTable("hs", playerScores.length);
				highScores.load();
				pageSize = 6;
				pageStart = 0;
				editingSlot = highScores.findRank(pendingScore);
				menuPhase = MENU_TRANSITION_IN;
				state = stateId;
				backgroundImage = Utils.loadImage("menu2.png");
				break;
			case STATE_MENU_ABOUT:
			case STATE_MENU_HELP:
				smallFont = null;
				Image smallImg3 = Utils.loadImage("fontSmall.png");
				smallFont = new TextBox(6, 42, 115, 70, 0, 0, 0, 0, 0);
				smallFont.loadGlyphs(glyphCodes, glyphWidths, (byte) 7, smallImg3);
				// Help and about share this branch; only the text index and two layout arguments
				// differ between them.
				smallFont.layoutText(stateId == STATE_MENU_HELP ? texts[24]
						: texts[23], 0,
						stateId == STATE_MENU_HELP ? 1 : 2,
						stateId == STATE_MENU_HELP ? 10 : 1);
				smallFont.toggleFrame();
				smallFont.toggleScrollbar();
				menuPhase = MENU_TRANSITION_IN;
				state = stateId;
				backgroundImage = Utils.loadImage("menu2.png");
				break;
			case STATE_MENU_OPTIONS:
				selectedItem = 0;
				firstItem = 0;
				menuPhase = MENU_TRANSITION_IN;
				// Two rows only. Item 0 opens help and item 1 opens the language menu.
				menuSize = 2;
				menuLabels = new String[menuSize];
		
				menuLabels[0] = texts[5];
				menuLabels[1] = texts[36];
			
				state = stateId;
				backgroundImage = Utils.loadImage("menu.png");
				layoutMenu();
				break;
		}
		objectsReady = true;
	}

	/**
	 * Leaves nextState untouched, so the bar knows where to go. canvas.state is set to 2 while
	 * loading.
	 */
	private void startLoading() {
		progress = 0;
		canvas.state = 2;
		state = STATE_GAME_LOADING;
	}

	public final void addProgress(int amount) {
		progress += amount;
    	
        System.out.println("addProgress: " + progress);

	}

	/**
	 * Called once per loading frame. For the main menu, progress goes 0, 20, 40, 60, 80, 90, 100,
	 * then climbs by 10 per frame. The frame that starts at 130 is the first above 120 and hands
	 * over.
	 */
	private void updateLoading() {

		if (progress > PROGRESS_TXT_BASE) {
			backgroundImage = Utils.loadImage("menu.png");
			state = nextState;
			// Entering play sets canvas.state to 1. Any other target keeps canvas.state at 2 and,
			// if a bonus score is waiting, goes on to the high score screen to name it.
			switch (nextState) {
				case STATE_GAME_PLAYING:
					canvas.state = 1;
					break;
				default:
					canvas.state = 2;
					if (canvas.bonusScore > 0) {
						pendingScore = canvas.bonusScore;
						canvas.bonusScore = 0;
						setState(STATE_MENU_HIGHSCORES);
					}
					break;
			}
		}

		Utils.pause(10);

		if (progress >= PROGRESS_TXT2_BASE) {
			addProgress(10);
		} else {
			switch (nextState) {
				case STATE_MENU_MAIN:
					// Each step only runs when progress is exactly 20, 40 and so on. Heavy loads
					// are spread across frames so the bar keeps redrawing between them.
					if (progress < 10) {
						backgroundImage = Utils.loadImage("t.png");
						tilePattern = Utils.loadImage("tile.png");
						menuAnimation = new Animation(canvas.resourceArchive.openStream("menu.lqa"));
						weeAnimation = new Animation(canvas.resourceArchive.openStream("wee.lqa"));
						addProgress(20);
					} else if (progress == 20) {
						menuImages = new Image[1];
						menuImages[0] = Utils.loadImage("menuitem1.png");
						menuOffsetX = (128 - menuImages[0]
								.getWidth()) >> 1;
						// Right limit of the sprite: the right edge of the highlight bar minus the
						// width of animation frame 1.
						menuMaxX = menuImages[0].getWidth() - menuAnimation.frameWidth(1)
								+ ((128 - menuImages[0].getWidth()) >> 1);
						addProgress(20);
					} else if (progress == 40) {
						bigFont = new TextBox(glyphCodes, glyphAdvances,
								(byte) 10, Utils.loadImage("fontBig.png"));
						addProgress(20);
					} else if (progress == 60) {
						addProgress(20);
					} else if (progress == 80) {
						addProgress(10);
					} else if (progress == 90) {
						initMenuItems();
						addProgress(10);
					}

					return;
				case STATE_GAME_PLAYING:
					// The first frame frees the menu assets and builds the dialog fonts. After
					// that this method does not raise progress itself below 100; the canvas asset
					// loading is called each frame until progress reaches 100.
					if (progress < 10) {
						releaseResources();
						smallFont = null;
						smallFont = new TextBox(21, 46, 85, 35, 0, 0, 0, 0, 0);
						Image smallImg = Utils.loadImage("fontSmall.png");
						smallFont.loadGlyphs(glyphCodes, glyphWidths, (byte) 7, smallImg);
						smallFont.layoutText(texts[26], 0, 1, 1);
						smallFont.toggleFrame();
						highlightFont = null;
						highlightFont = new TextBox(glyphCodes, glyphWidths, (byte) 7, Utils.loadImage("fontSmall_r.png"));
						option2Y = 81;
						option1Y = 81;
						option1X = 21;
						option2X = 106 - highlightFont.measureWidth(texts[30]);
						addProgress(10);
					} else {
						 canvas.loadStateAssets();
					
					}

					return;

			}
		}

	}

	/**
	 * Builds the five main menu rows from text indices 1, 4, 3, 6 and 7, then lays them out.
	 * layoutMenu acts because the phase was just set to TRANSITION_IN.
	 */
	private void initMenuItems() {
		selectedItem = 0;
		firstItem = 0;
		menuSize = 5;
		menuPhase = MENU_TRANSITION_IN;
		menuLabels = new String[menuSize];
		
		menuLabels[0] = texts[1];
		menuLabels[1] = texts[4];
		menuLabels[2] = texts[3];
		menuLabels[3] = texts[6];
		menuLabels[4] = texts[7];
		Utils.pause(100);
		layoutMenu();
	}

	
	private static final int POPUP_PADDING = 8;

	
	/**
	 * Draws a grey rounded panel and its white outline, padded by 8 on each side and bh + 24 tall,
	 * then the prompt and both choices. The active choice is overdrawn in the highlight font only
	 * on blink-on frames.
	 */
	public final void drawDialog(Graphics g, int bx, int by, int bw, int bh) {
		g.setClip(0, 0, 128, 128);
		g.setColor(0x6E6F73);
		g.fillRoundRect(bx - POPUP_PADDING, by - POPUP_PADDING, bw + (POPUP_PADDING << 1), bh
			+ 24, 20, 20);
		
		g.setColor(0xffffff);
		g.drawRoundRect(bx - POPUP_PADDING, by - POPUP_PADDING, bw + (POPUP_PADDING << 1), bh + 24, 20, 20);
		
		smallFont.paintCenteredLines(g);
		smallFont.drawText(g, option1X, option1Y, texts[29], 0);
		smallFont.drawText(g, option2X, option2Y, texts[30], 0);
		// Resetting to 4 makes the highlight toggle every sixth frame, slower than the map grid's.
		if (blinkCounter-- < 0) {
			blinkCounter = 4;
			renderSelectionBox = !renderSelectionBox;
		}

		if (firstChosen) {
			if(!renderSelectionBox)
				return;
			highlightFont.drawText(g, option1X, option1Y, texts[29], 0);
		} else {
			if(!renderSelectionBox)
				return;
			highlightFont.drawText(g, option2X, option2Y, texts[30], 0);
		}
	}


  	/**
  	 * Prepares the same dialog layout as the quit dialog, with texts[25] as the prompt. It reuses
  	 * the option positions, so the same drawDialog call can show it.
  	 */
  	public final void setupNameEntry() {
		
		smallFont = null;
		Image smallImg2 = Utils.loadImage("fontSmall.png");
		smallFont = new TextBox(21, 46, 85, 35, 0, 0, 0, 0, 0);
		smallFont.loadGlyphs(glyphCodes, glyphWidths, (byte) 7, smallImg2);
		smallFont.toggleFrame();
		smallFont.layoutText(texts[25], 0, 1, 1);
		highlightFont = null;
		highlightFont = new TextBox(glyphCodes, glyphWidths, (byte) 7, Utils.loadImage("fontSmall_r.png"));
		option1Y = 81;
		option2Y = 81;
		option1X = 21;
		option2X = 106 - highlightFont.measureWidth(texts[30]);

	
	}
	
	/**
	 * Picks cell p from a sheet of 24x19 cells laid out row by row. With a 72-pixel-wide sheet (3
	 * columns), p 4 gives source (24, 19). The whole sheet is drawn shifted so that only that cell
	 * falls inside the clip.
	 */
	public final void drawTile(Graphics g, int x, int y, int p) {
		int srcX = (p % (tileSheet.getWidth() / 24)) * 24;
		int srcY = (p / (tileSheet.getWidth() / 24)) * 19;
		g.setClip(x, y, 24, 19);
		g.drawImage(tileSheet, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		
	
	}
	
	/**
	 * Computes the cell position from the first sheet's width but draws the second sheet, so both
	 * sheets are expected to share one layout.
	 */
	public final void drawAltTile(Graphics g, int x, int y, int p) {
		int srcX = (p % (tileSheet.getWidth() / 24)) * 24;
		int srcY = (p / (tileSheet.getWidth() / 24)) * 19;
		g.setClip(x, y, 24, 19);
		g.drawImage(secondTileSheet, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		
	
	}
	
	
    /**
     * Sprite that slides along the selected menu row. It is created during the main menu loading
     * and dropped before play.
     */
    public Animation menuAnimation = null;
    
    /**
     * Animation for the map selection screen: frame 0 next to the fixed label, then one frame per
     * street.
     */
    public Animation weeAnimation = null;
    
    public int menuOffsetX = 0;

    public int menuMaxX = 0;
    
    public int menuDir = 1;
    
    
    public static String lastError = "NADA";
    
    /**
     * Top of the lower panel on the map screen, recomputed each frame below the grid box.
     */
    private int rowY;
    
    /**
     * Pattern tiled behind the map grid and banner strip. It is loaded with the main menu assets.
     */
    public Image tilePattern = null;

}
