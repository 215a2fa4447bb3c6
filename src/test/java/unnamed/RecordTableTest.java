/*
 * Tests RecordTable on Emulator's in-memory record store; each test uses its own store name, so
 * loading starts from the built-in rows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordTableTest {

    @BeforeClass
    public static void emulator() {
        Emulator.start();
    }

    @Test
    public void ranksBelowEqualScoresAndNeverZero() {
        RecordTable table = new RecordTable("rank", 10);
        table.load();
        // The built-in rows run from 11500 down to 8500, and a tie ranks below: 11500 gets row 1
        // and 8500 gets no row.
        assertEquals(0, table.findRank(11501));
        assertEquals(1, table.findRank(11500));
        assertEquals(9, table.findRank(8501));
        assertEquals(-1, table.findRank(8500));
        assertEquals(-1, table.findRank(0));
    }

    @Test
    public void insertMovesLowerRowsDownAndKeepsThemInTheStore() {
        RecordTable table = new RecordTable("keep", 10);
        table.load();
        // 10950 enters row 3, the old rows from 3 down move one row lower, and the old last row
        // drops off.
        table.insert("ZOE", 10950);
        assertEquals("ZOE", table.getName(3));
        assertEquals(10950, table.getScore(3));
        assertEquals("JAMES", table.getName(4));
        assertEquals(9000, table.getScore(9));

        // A fresh table on the same store reads back the saved rows.
        RecordTable again = new RecordTable("keep", 10);
        again.load();
        assertEquals("ZOE", again.getName(3));
        assertEquals("JAMES", again.getName(4));
        assertEquals(10500, again.getScore(5));
        assertEquals(9000, again.getScore(9));
    }
}
