/*
 * Turns a language resource into an array of strings: the whole stream is read into bytes, decoded
 * as UTF-8 and cut at line breaks.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class TextParser {

    /**
     * Reads one language file, plain UTF-8 text with one entry per line, into count strings;
     * entries the file does not hold are empty.
     */
    public static String[] parse(DataInputStream in, int count) {
        String[] texts = new String[count];
        String source = "";
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int read; (read = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            // If reading fails, source stays empty, so every entry comes out as an empty string.
            source = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException exception) {
            System.out.println("ERROR: texts");
        }
        int start = 0;
        for (int i = 0; i < count; ++i) {
            int end = source.indexOf('\n', start);
            if (end < 0) {
                end = source.length();
            }
            // A trailing carriage return is dropped, so CRLF files give the same texts as LF
            // files.
            texts[i] = source.substring(start, end > start && source.charAt(end - 1) == '\r' ? end - 1 : end);
            // Clamping start to the length makes every entry past the last line empty instead of
            // making substring fail.
            start = Math.min(end + 1, source.length());
        }
        return texts;
    }
}
