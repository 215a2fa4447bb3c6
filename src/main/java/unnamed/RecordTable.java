package unnamed;

import java.io.DataInputStream;

/**
 * The high-score table, highest score first. It starts from GameTables.playerNames and
 * playerScores and is kept as one record of "NAME=SCORE;" rows in its record store.
 */
public final class RecordTable implements GameTables {

    private String storeName;
    private String[] names;
    private int[] scores;
    private boolean loaded;

    public RecordTable(String storeName, int size) {
        this.storeName = storeName;
        this.names = new String[size];
        this.scores = new int[size];
        for (int i = 0; i < size; ++i) {
            // size must not exceed the length of playerNames and playerScores, or this throws.
            this.names[i] = playerNames[i];
            this.scores[i] = playerScores[i];
        }
    }

    /**
     * Reads the stored table once; later calls keep what is in memory.
     */
    public final void load() {
        if (this.loaded) {
            return;
        }
        // Set before reading, so a failed or empty read is not tried again and the default rows
        // stay.
        this.loaded = true;
        try {
            DataInputStream in = GameMenu.readRecord(this.storeName);
            // With no stream the default rows stand.
            if (in == null) {
                return;
            }
            String rows = in.readUTF();
            in.close();
            // Parsing stops when the text ends or the table is full; rows beyond the stored text
            // keep their defaults.
            for (int i = 0, start = 0; i < this.names.length && start < rows.length(); ++i) {
                int equals = rows.indexOf('=', start);
                // Searching from the '=' means a name must hold no '=' and no ';', or the row
                // boundaries shift.
                int end = rows.indexOf(';', equals);
                this.names[i] = rows.substring(start, equals);
                this.scores[i] = Integer.parseInt(rows.substring(equals + 1, end));
                start = end + 1;
            }
        } catch (Exception exception) {
            System.out.println("ERROR: load " + this.storeName);
        }
    }

    /**
     * The row a score enters, below any equal score, or -1 when it ranks nowhere; 0 never enters.
     */
    public final int findRank(int score) {
        if (score <= 0) {
            return -1;
        }
        for (int i = 0; i < this.scores.length; ++i) {
            // Strictly greater, so a tie goes below the score already in the table.
            if (score > this.scores[i]) {
                return i;
            }
        }
        return -1;
    }

    public final String getName(int row) {
        return this.names[row];
    }

    public final int getScore(int row) {
        return this.scores[row];
    }

    /**
     * Puts the score in its row, moves the lower rows down so the last drops, and saves.
     */
    public final void insert(String name, int score) {
        int rank = findRank(score);
        if (rank < 0) {
            return;
        }
        // Copying from the bottom up moves each row before it is overwritten; the old last row is
        // lost.
        for (int i = this.scores.length - 1; i > rank; --i) {
            this.names[i] = this.names[i - 1];
            this.scores[i] = this.scores[i - 1];
        }
        this.names[rank] = name;
        this.scores[rank] = score;
        // The whole table is written again as one string, e.g. "ZOE=10950;JAMES=10900;".
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < this.scores.length; ++i) {
            rows.append(this.names[i]).append('=').append(this.scores[i]).append(';');
        }
        GameMenu.writeRecord(this.storeName, rows.toString());
    }
}
