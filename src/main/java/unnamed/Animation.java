package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite animation read from one .lqa resource: the name of its frame sheet (UTF), the frame
 * width and height and the milliseconds per frame (shorts), the sequence count (byte) and each
 * sequence's frame count (byte). Sequence s takes row s of the sheet, frame f column f.
 */
public final class Animation {

    private Image sheet;
    private int frameWidth;
    private int frameHeight;
    private int frameMillis;
    private byte[] frameCounts;

    public Animation(DataInputStream in) {
        try {
            // The frame sheet is named by the first field of the stream; the numbers follow it in
            // this order.
            this.sheet = Utils.loadImage(in.readUTF());
            this.frameWidth = in.readShort();
            this.frameHeight = in.readShort();
            this.frameMillis = in.readShort();
            this.frameCounts = new byte[in.readByte()];
            for (int i = 0; i < this.frameCounts.length; ++i) {
                this.frameCounts[i] = in.readByte();
            }
            // The stream is closed only when every field was read; after a read error the fields
            // read so far keep their values.
            in.close();
        } catch (IOException exception) {
            System.out.println("ERROR: animation");
        }
    }

    /**
     * Draws the current frame of the sequence with its top-left at x, y; a sequence that does
     * not loop stays on its first frame.
     */
    public final void draw(Graphics g, int sequence, long nowMillis, int x, int y, boolean loop) {
        // The frame is whole frame periods since zero, wrapped by the sequence's frame count: 100
        // ms per frame, 4 frames and nowMillis 1350 give 13 % 4 = frame 1.
        int frame = loop ? (int) (nowMillis / this.frameMillis % this.frameCounts[sequence]) : 0;
        // The clip shows one cell; the sheet is shifted left by frame widths and up by sequence
        // heights so that cell lands at x, y.
        g.setClip(x, y, this.frameWidth, this.frameHeight);
        g.drawImage(this.sheet, x - frame * this.frameWidth, y - sequence * this.frameHeight, Graphics.TOP | Graphics.LEFT);
    }

    public final int frameWidth(int sequence) {
        // Every sequence has the same width, so the argument is not used.
        return this.frameWidth;
    }
}
