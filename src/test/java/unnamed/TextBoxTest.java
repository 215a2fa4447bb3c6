/*
 * Starts the emulator once, then lays text into boxes and reads TextBox's lines and thumbHeight
 * fields by reflection to check wrapping at spaces and at '#', long words kept whole, and layout
 * with zero lines per page.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextBoxTest {

    @BeforeClass
    public static void emulator() {
        // Runs once before all tests in the class.
        Emulator.start();
    }

    /** Lays the text out in a box of the given size with the small font's widths (A-Z 6 px, space 6 px). */
    private static TextBox laidOut(int width, int height, String text, int linesPerPage) {
        TextBox box = new TextBox(0, 0, width, height, 0, 0, 0, 0, 0);
        box.loadGlyphs(GameTables.glyphCodes, GameTables.glyphWidths, (byte) 7, null);
        box.layoutText(text, 0, 1, linesPerPage);
        return box;
    }

    private static Object field(TextBox box, String name) throws Exception {
        Field field = TextBox.class.getDeclaredField(name);
        // getDeclaredField finds only fields declared on TextBox itself; setAccessible lets get
        // read them even when private.
        field.setAccessible(true);
        return field.get(box);
    }

    @Test
    public void textWrapsAtSpacesAndBreaksAndKeepsWordsWiderThanTheLine() throws Exception {
        // the first letter of a wrapped line counts: "BBB CCC" is 42 px, over 40
        assertArrayEquals(new String[] { "AA", "BBB", "CCC" }, (Object[]) field(laidOut(40, 40, "AA BBB CCC", 1), "lines"));
        // "AB CD" would be 30 px and fit in 40, so the split comes from '#' alone.
        assertArrayEquals(new String[] { "AB", "CD" }, (Object[]) field(laidOut(40, 40, "AB#CD", 1), "lines"));
        // Ten B's are 60 px, wider than the line, yet stay whole on a line of their own.
        assertArrayEquals(new String[] { "A", "BBBBBBBBBB", "C" }, (Object[]) field(laidOut(40, 40, "A BBBBBBBBBB C", 1), "lines"));
        assertArrayEquals(new String[] { "CCCCCCCCCC" }, (Object[]) field(laidOut(40, 40, "CCCCCCCCCC", 1), "lines"));
    }

    @Test
    public void noLinesPerPageLaysOutWithoutAThumb() throws Exception {
        TextBox box = laidOut(40, 20, "AAAA BBBB CCCC", 0);
        // "AAAA BBBB" is 24 + 6 + 24 = 54 px, over 40, so each word takes its own line.
        assertEquals(3, ((Object[]) field(box, "lines")).length);
        assertEquals(0, field(box, "thumbHeight"));
    }
}
