/*
 * Constant tables shared by the classes that implement this interface: character codes with
 * matching pixel widths and advances for a proportional bitmap font, a smaller set for a digit
 * font, and a default ten-entry score list.
 */
package unnamed;

public interface GameTables {

    /**
     * Non-ASCII entries are written as hex code points; all stay below 256, so they fit TextBox's
     * 256-entry width and offset tables.
     */
    int[] glyphCodes = { // 52
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
		'K', 'L', 'M', 'N', 0x00d1, 'O', 'P', 'Q', 'R', 'S',
		'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '1', '2', '3',
		'4', '5', '6', '7', '8', '9', '0', ',', '.', ':',
		'-', ';', '!', '?', '/', '&', 0x00c4, 0x00d6, 0x00dc, 0x00df,
		0x00c9, ' '
    };

    int[] glyphWidths = { // 53
		6, 6, 6, 6, 6, 6, 6, 6, 3, 6,
		6, 6, 7, 7, 7, 6, 6, 6, 6, 6,
		7, 6, 6, 7, 6, 6, 6, 3, 6, 6,
		6, 6, 6, 5, 6, 6, 6, 4, 3, 3,
		5, 4, 3, 5, 5, 7, 6, 6, 6, 6,
		6, 6, 6
    };

    int[] glyphAdvances = { // 52
		7, 7, 7, 7, 7, 7, 7, 7, 4, 7,
		7, 7, 10, 7, 7, 7, 7, 7, 7, 7,
		8, 7, 7, 10, 7, 7, 7, 5, 7, 7,
		7, 7, 7, 7, 7, 7, 7, 4, 4, 4,
		7, 4, 4, 6, 6, 9, 7, 7, 7, 7,
		7, 7
    };

    int[] digitCodes = { // 12
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
		':', ' '
    };

    int[] symbolWidths = { // 12
		6, 3, 6, 6, 6, 6, 6, 5, 6, 6,
		3, 3
    };

    int[] symbolAdvances = { // 12
		11, 7, 11, 11, 11, 11, 11, 11, 11, 10,
		4, 3
    };

    /**
     * Each name is padded to five characters with trailing spaces; the list pairs by index with
     * playerScores.
     */
    String[] playerNames = { // 10
         "CHRIS", "WILLI", "RYAN ", "JAMES", "NOAH ",
         "LOGAN", "JOSE ", "JUSTI", "ISAAC", "DAVID"
    };

    /**
     * Scores fall in order and each fits in a short.
     */
    short[] playerScores = { // 10
         11500, 11300, 11100, 10900, 10500,
         10300, 10100, 10000, 9000, 8500
    };

}
