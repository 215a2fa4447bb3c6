/*
 * Tests of the menu screens, each on its own Screens canvas. Keys go in through press, open and
 * choose, and frames are painted onto a 128 by 128 image. Results are checked through GameMenu
 * states and, for scrolling and tables, through the painted pixels. The chosen language is kept in
 * the streetoptions record store, so tests that need the splash or the language screen clear it
 * first with forgetLanguage.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MenuTest {

    /** Scrolls a text screen one step down, checks that it changed, and returns how it looked. */
    private static int[] scrollsDown(Screens s) {
        // This is the screen as painted before the press; it must differ from the one painted a
        // frame after the press.
        int[] top = s.pixels();
        s.press(Canvas.DOWN);
        s.frames(1);
        assertFalse(Arrays.equals(top, s.pixels()));
        return top;
    }

    @Test
    public void splashGoesToTheLanguageScreenAfterThreeSeconds() throws Exception {
        Screens.forgetLanguage();
        Screens s = new Screens();
        s.frames(1);
        assertEquals(GameMenu.STATE_SPLASH, s.canvas.menu.state);
        // The splash waits three seconds of real time, so the test sleeps past them.
        Thread.sleep(3100);
        s.frames(1);
        assertEquals(GameMenu.STATE_LANG, s.canvas.menu.state);
    }

    @Test
    public void chosenLanguageIsKeptAndTheNextStartSkipsItsScreen() throws Exception {
        Screens.forgetLanguage();
        Screens s = new Screens();
        s.canvas.menu.setState(GameMenu.STATE_LANG);
        s.press(Canvas.UP);
        s.press(Canvas.UP);
        s.press(Canvas.DOWN);
        s.press(Canvas.UP);
        s.press(Canvas.FIRE);
        assertEquals("SPIELEN", s.canvas.menu.texts[1]);

        // A new canvas in the same JVM finds the kept choice: after the splash it goes to state
        // 15, not to the language screen, and has the same texts.
        Screens next = new Screens();
        Thread.sleep(3100);
        next.frames(1);
        assertEquals(15, next.canvas.menu.state);
        assertEquals("SPIELEN", next.canvas.menu.texts[1]);
    }

    @Test
    public void mainMenuMovesItsSelectionAndOpensTheChosenItem() throws Exception {
        Screens s = new Screens();
        s.toMainMenu(1);
        assertEquals(9, s.canvas.menu.state);
        s.press(Canvas.DOWN);
        s.press(Canvas.DOWN);
        // Down, down, up leaves the second item selected, which opens state 5, the options screen.
        s.press(Canvas.UP);
        s.choose(Canvas.FIRE);
        assertEquals(5, s.canvas.menu.state);
    }

    @Test
    public void optionsOpenTheScrollingHelpAndChangeTheLanguage() throws Exception {
        Screens s = new Screens();
        s.toMainMenu(1);
        s.open(1);
        s.open(0);
        assertEquals(3, s.canvas.menu.state);
        int[] top = scrollsDown(s);
        s.press(Canvas.UP);
        s.frames(1);
        // UP brings back exactly the first picture.
        assertArrayEquals(top, s.pixels());
        s.choose(Screens.BACK);
        assertEquals(5, s.canvas.menu.state);

        s.open(1);
        assertEquals(GameMenu.STATE_LANG, s.canvas.menu.state);
        s.press(Canvas.UP);
        s.press(Canvas.FIRE);
        // setState(9) goes straight to the main menu, and texts[1] then holds the newly chosen
        // language's word.
        s.canvas.menu.setState(9);
        s.frames(30);
        assertEquals(9, s.canvas.menu.state);
        assertEquals("JUGAR", s.canvas.menu.texts[1]);
    }

    @Test
    public void aboutScrollsAndGoesBack() throws Exception {
        Screens s = new Screens();
        s.toMainMenu(1);
        s.open(3);
        assertEquals(4, s.canvas.menu.state);
        scrollsDown(s);
        s.choose(Screens.BACK);
        assertEquals(9, s.canvas.menu.state);
    }

    @Test
    public void highScoresShowNamesAndScoresAndGoBack() throws Exception {
        Screens s = new Screens();
        s.toMainMenu(1);
        s.open(2);
        assertEquals(6, s.canvas.menu.state);
        int[] rgb = s.pixels();
        // Six rows, 11 px apart from y 40: 3 px into each row, x 30 and x 100 are opaque white
        // (0xffffffff in ARGB), where the names and scores are drawn.
        for (int row = 0; row < 6; ++row) {
            int y = 40 + 11 * row + 3;
            assertEquals(0xffffffff, rgb[y * 128 + 30]);
            assertEquals(0xffffffff, rgb[y * 128 + 100]);
        }
        s.choose(Screens.BACK);
        assertEquals(9, s.canvas.menu.state);
    }

    @Test
    public void streetGridMovesWithinItsEdgesAndFireStartsTheMatch() throws Exception {
        Screens s = new Screens();
        s.toMainMenu(1);
        s.choose(Canvas.FIRE);
        assertEquals(GameMenu.STATE_MAP_SELECTION, s.canvas.menu.state);
        // Traced moves: UP and LEFT keep index 0, DOWN and three RIGHTs stop at 5, a further DOWN
        // stays at 5, and UP gives 2. So the streets lie in two rows of three, and moves past an
        // edge are ignored.
        s.press(Canvas.UP);
        s.press(Canvas.LEFT);
        assertEquals(0, s.canvas.menu.selectedIndex);
        s.press(Canvas.DOWN);
        s.press(Canvas.RIGHT);
        s.press(Canvas.RIGHT);
        s.press(Canvas.RIGHT);
        s.press(Canvas.DOWN);
        assertEquals(5, s.canvas.menu.selectedIndex);
        s.press(Canvas.UP);
        assertEquals(2, s.canvas.menu.selectedIndex);
        s.choose(Screens.BACK);
        assertEquals(9, s.canvas.menu.state);

        s.choose(Canvas.FIRE);
        s.press(Canvas.RIGHT);
        s.press(Canvas.FIRE);
        s.frames(40);
        assertEquals(1, s.canvas.state);
        // One RIGHT from the first street starts the match with pitchVariant 3.
        assertEquals(3, s.canvas.pitchVariant);
        assertNotNull(s.canvas.match);
    }

    @Test
    public void aMissingResourceGivesNullAndIsRecorded() throws Exception {
        Screens s = new Screens();
        // lastError is preset, so the assert shows that openStream itself recorded the missing
        // file.
        GameMenu.lastError = "NADA";
        assertNull(s.canvas.resourceArchive.openStream("missing.lqa"));
        assertEquals("EXCEPTION2", GameMenu.lastError);
    }

    @Test
    public void exitEndsTheGameLoop() throws Exception {
        Screens s = new Screens();
        s.toMainMenu(1);
        // The fifth item, index 4, clears running, which ends the game loop.
        s.open(4);
        assertTrue(!s.canvas.running);
    }
}
