/*
 * Lays out and draws text in a bordered, rounded box with a scrollbar, using either a glyph strip
 * image or the default font. A glyph strip is one image with glyphs side by side; loadGlyphs
 * records each character's width and x offset, and drawing clips to one glyph and shifts the strip
 * so it lands in place. layoutText wraps a string into lines and sizes the scrollbar thumb, so it
 * must follow loadGlyphs, which sets the lineHeight it divides by. It must also come before
 * paintLines or paintCenteredLines, which read the wrapped lines. scrollUp and scrollDown move the
 * first visible line and the thumb by one step.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextBox {

    /**
     * Box bounds in screen pixels; drawClippedText also uses them as the clip for each character.
     */
    private int x;
    private int y;
    private int width;
    private int height;

    private int cornerRadius;
    private int borderWidth;

    /**
     * Offset of the first line's top below y; starts at borderWidth so text begins inside the
     * border.
     */
    public int textTop;
    private int leftPadding;

    private int innerColor;
    private int outerColor;
    private boolean frameVisible;
    private boolean scrollbarVisible;

    private int scrollbarX;
    private int scrollbarY;
    private int scrollbarWidth;
    private int scrollbarHeight;
    private int padding;
    /**
     * Side of the square arrow blocks and width of the thumb, the scrollbar width less padding on
     * both sides.
     */
    private int thumbSize;
    private int trackColor;
    private int thumbColor;
    private int arrowColor;
    /**
     * Top and length of the thumb, set by layoutText and moved by the scroll methods.
     */
    private int thumbY;
    private int thumbHeight;
    private int thumbGap;

    private byte lineHeight;
    private int lineSpacing;
    private int charSpacing;
    private int textColor;
    // MIDP takes a null font as the default one, but MicroEmulator's setFont fails on null.
    private Font font = Font.getDefaultFont();
    private boolean useSystemFont;

    private static char spaceChar = ' ';
    /**
     * A space is a break that can be used if the line fits; '#' always forces a break.
     */
    private static char breakChar = '#';
    private String[] lines;
    private int lineCount;
    private int visibleLines;
    private int firstLine;
    private int scrollStep;

    private Image glyphImage;
    /**
     * Indexed by character code, so a character at or above 256 throws
     * ArrayIndexOutOfBoundsException; characters never loaded have width 0 and offset 0.
     */
    public byte[] glyphWidths = new byte[256];
    /**
     * X position of each character's glyph within the strip image.
     */
    private short[] glyphOffsets = new short[256];

    public final void toggleFrame() {
        frameVisible = !frameVisible;
    }

    public final void toggleScrollbar() {
        scrollbarVisible = !scrollbarVisible;
    }

    /**
     * Sets up glyphs only; the box geometry stays at zero.
     */
    public TextBox(int[] glyphCodes, int[] glyphWidths, byte lineHeight, Image glyphImage) {
        loadGlyphs(glyphCodes, glyphWidths, lineHeight, glyphImage);
    }

    /**
     * The scrollbar runs down the right edge over the whole height of the box.
     */
    public TextBox(int x, int y, int width, int height, int cornerRadius, int borderWidth, int innerColor, int outerColor, int scrollbarWidth) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        this.cornerRadius = cornerRadius;
        this.borderWidth = borderWidth;
        textTop = this.borderWidth;
        leftPadding = this.borderWidth;
        this.innerColor = innerColor;
        this.outerColor = outerColor;
        padding = 1;
        this.scrollbarWidth = scrollbarWidth;
        // With scrollbarWidth 8 and padding 1, thumbSize is 6.
        thumbSize = this.scrollbarWidth - (padding << 1);
        scrollbarY = this.y;
        scrollbarHeight = this.height;
        // The scrollbar sits flush with the right edge: x 10, width 120 and scrollbarWidth 8 give
        // scrollbarX 122.
        scrollbarX = this.x + this.width - this.scrollbarWidth;
        trackColor = 0x111111;
        thumbColor = arrowColor = 0xff6600;
        frameVisible = scrollbarVisible = true;
    }

    // Wraps text at spaces or '#': the first pass counts the lines, the second fills them.
    public final void layoutText(String text, int charSpacing, int lineSpacing, int linesPerPage) {
        // The first pass writes each wrapped line to standard output as it counts it.
        System.out.println("---->>START");
        this.charSpacing = charSpacing;
        this.lineSpacing = lineSpacing;
        scrollStep = linesPerPage;
        // A box 100 high with lineHeight 10 and lineSpacing 2 shows 100 / 12 = 8 lines.
        visibleLines = height / (lineHeight + lineSpacing);
        firstLine = 0;
        // The thumb starts just below the top arrow block.
        thumbY = y + thumbSize + (padding << 1);
        // Text may use the box width less the scrollbar.
        int lineWidth = width - scrollbarWidth;
        String source = text;
        int runWidth = 0;
        int lineStart = 0;
        int lastBreak = -1;
        lineCount = 0;
        // Trace with lineWidth 30 and 7 px per character: in "AB CD EF" the first space fits at
        // 21, so it is kept as lastBreak 2. The second space reaches 42, so "AB" is cut there, and
        // the run restarts at "CD". The final "EF" leaves a run of 35, wider than 30, so the tail
        // splits into "CD" and "EF", giving three lines.
        for (int index = 0; index < source.length(); ++index) {
            // The width of a space or '#' is counted in the run too.
            runWidth += glyphWidths[source.charAt(index)] + charSpacing;
            if (source.charAt(index) != spaceChar && source.charAt(index) != breakChar) continue;
            if (runWidth < lineWidth && source.charAt(index) != breakChar) {
                lastBreak = index;
                continue;
            }
            // '#' is cut where it stands, and so is a run with no break of its own; otherwise the
            // line ends at the last break that fitted.
            if (runWidth < lineWidth || lastBreak < lineStart) {
                lastBreak = index;
            }
            System.out.println(source.substring(lineStart, lastBreak));
            // Restart after the cut; ++index then lands on the new line's first character.
            lineStart = lastBreak + 1;
            index = lastBreak;
            lineCount++;
            runWidth = 0;
        }
        // Text after the last break is still open and must become one or two more lines.
        if (runWidth > 0) {
            // A remaining run wider than the line is split at its last break, if it has one: every
            // break in it fitted, so only the last word can still be too wide.
            if (runWidth > lineWidth && lastBreak >= lineStart) {
                System.out.println(source.substring(lineStart, lastBreak));
                System.out.println(source.substring(lastBreak + 1, source.length()));
                lineCount += 2;
            } else {
                System.out.println(source.substring(lineStart, source.length()));
                ++lineCount;
            }
        }
        // The second pass repeats the first pass's steps exactly, so it fills exactly lineCount
        // slots; any change must be made to both passes, or the array is overrun or left with null
        // lines.
        lines = new String[lineCount];
        int widthSum = 0;
        int start = 0;
        int breakPos = -1;
        // Track space between the arrows, divided by the number of pages: height 100, padding 1
        // and thumbSize 6 leave 84; 20 lines, 8 visible and 4 per page give 12 / 4 + 1 = 4 pages,
        // so the thumb is 21. The thumb is 0 when everything fits or the step is not positive,
        // which also avoids dividing by zero.
        thumbHeight = lineCount - visibleLines > 0 && linesPerPage > 0 ? (height - (padding << 2) - (thumbSize << 1)) / ((lineCount - visibleLines) / linesPerPage + 1) : 0;
        int lineIdx = 0;
        for (int index = 0; index < source.length(); ++index) {
            widthSum += glyphWidths[source.charAt(index)] + charSpacing;
            if (source.charAt(index) != spaceChar && source.charAt(index) != breakChar) continue;
            if (widthSum < lineWidth && source.charAt(index) != breakChar) {
                breakPos = index;
                continue;
            }
            if (widthSum < lineWidth || breakPos < start) {
                breakPos = index;
            }
            lines[lineIdx] = source.substring(start, breakPos);
            start = breakPos + 1;
            index = breakPos;
            ++lineIdx;
            widthSum = 0;
        }
        if (widthSum > 0) {
            if (widthSum > lineWidth && breakPos >= start) {
                // The split tail takes the last two slots, as the first pass counted.
                lines[lineCount - 2] = source.substring(start, breakPos);
                lines[lineCount - 1] = source.substring(breakPos + 1, source.length());
            } else {
                lines[lineCount - 1] = source.substring(start, source.length());
            }
        }
    }

    /**
     * Offsets are running totals of the widths in code order, so the strip must hold the glyphs in
     * that order with no gaps: widths 6, 6, 3 give offsets 0, 6, 12.
     */
    public final void loadGlyphs(int[] glyphCodes, int[] glyphWidths, byte lineHeight, Image glyphImage) {
        this.glyphImage = glyphImage;
        this.lineHeight = lineHeight;
        for (int x = 0, index = 0; index < glyphCodes.length; ++index) {
            this.glyphWidths[glyphCodes[index]] = (byte) glyphWidths[index];
            glyphOffsets[glyphCodes[index]] = (short) x;
            x += this.glyphWidths[glyphCodes[index]];
        }
    }

    /**
     * Clips each character to the box: a glyph crossing the right or bottom edge is trimmed, and
     * one above the top has its clip moved down.
     */
    private void drawClippedText(Graphics graphics, int x, int y, String text, int charSpacing) {
        int endX = this.x + width;
        int endY = this.y + height;
        if (useSystemFont) {
            for (int offsetX = 0, i = 0; i < text.length(); i++) {
                int charWidth = font.charWidth(text.charAt(i));
                int cx = x + offsetX;
                int cy = y;
                int cw = charWidth;
                int ch = lineHeight;
                // A character left of the box ends the whole line rather than being skipped.
                if (cx < this.x) { return; }
                if (cx + cw > endX) { cw -= cx + cw - endX; }
                if (y < this.y) { cy += this.y - y; ch -= this.y - y; }
                else if (y + ch > endY) { ch -= y + ch - endY; }
                graphics.setClip(cx, cy, cw, ch);
                graphics.drawChar(text.charAt(i), cx, y, Graphics.TOP | Graphics.LEFT);
                offsetX += charWidth + charSpacing;
            }
        } else {
            for (int offsetX = 0, i = 0; i < text.length(); i++) {
                int charWidth = glyphWidths[text.charAt(i)];
                int cx = x + offsetX;
                int cy = y;
                int cw = charWidth;
                int ch = lineHeight;
                if (cx < this.x) { return; }
                if (cx + cw > endX) { cw -= cx + cw - endX; }
                if (y < this.y) { cy += this.y - y; ch -= this.y - y; }
                else if (y + ch > endY) { ch -= y + ch - endY; }
                graphics.setClip(cx, cy, cw, ch);
                // The glyph is still drawn at y, not cy, so trimming the clip hides part of it
                // without moving it.
                graphics.drawImage(glyphImage, cx - glyphOffsets[text.charAt(i)], y, Graphics.TOP | Graphics.LEFT);
                offsetX += charWidth + charSpacing;
            }
        }
    }

    /**
     * Draws with no box bounds; each glyph is clipped only to its own cell.
     */
    public final void drawText(Graphics graphics, int x, int y, String text, int charSpacing) {
        for (int offsetX = 0, i = 0; i < text.length(); i++) {
            int charWidth = glyphWidths[text.charAt(i)];
            int cx = x + offsetX;
            graphics.setClip(cx, y, charWidth, lineHeight);
            graphics.drawImage(glyphImage, cx - glyphOffsets[text.charAt(i)], y, Graphics.TOP | Graphics.LEFT);
            offsetX += charWidth + charSpacing;
        }
    }

    public final void drawTextAbove(Graphics graphics, int x, int y, String text, int charSpacing) {
        for (int offsetX = 0, i = 0; i < text.length(); i++) {
            int charWidth = glyphWidths[text.charAt(i)];
            int cx = x + offsetX;
            // Clip height is twice lineHeight, reaching lineHeight above y, because the strip is
            // vertically centred on y.
            graphics.setClip(cx, y - lineHeight, charWidth, lineHeight * 2);
            graphics.drawImage(glyphImage, cx - glyphOffsets[text.charAt(i)], y, Graphics.VCENTER | Graphics.LEFT);
            offsetX += charWidth + charSpacing;
        }
    }

    public final void drawTextCentered(Graphics graphics, int centerX, int y, String text, int charSpacing) {
        int offsetX = 0;
        int textWidth = 0;
        // The centring width leaves out charSpacing, so "AB" with 6 px glyphs is placed at centerX
        // - 6 even though spacing 1 makes the drawn run 13 px.
        for (int i = 0; i < text.length(); i++) { textWidth += glyphWidths[text.charAt(i)]; }
        int x = centerX - (textWidth / 2);
        for (int i = 0; i < text.length(); i++) {
            int charWidth = glyphWidths[text.charAt(i)];
            int cx = x + offsetX;
            graphics.setClip(cx, y, charWidth, lineHeight);
            graphics.drawImage(glyphImage, cx - glyphOffsets[text.charAt(i)], y, Graphics.TOP | Graphics.LEFT);
            offsetX += charWidth + charSpacing;
        }
    }

    /**
     * Draws at most visibleLines lines starting at firstLine; the scroll methods keep firstLine +
     * visibleLines within lineCount whenever lines outnumber the view.
     */
    public final void paintLines(Graphics graphics) {
        paintFrame(graphics);
        int count = visibleLines;
        if (lineCount < visibleLines) { count = lineCount; }
        for (int i = 0; i < count; i++) {
            // Line i sits i times lineHeight + lineSpacing below textTop.
            drawClippedText(graphics, x + leftPadding, y + textTop + i * (lineHeight + lineSpacing), lines[firstLine + i], charSpacing);
        }
    }

    public final void paintCenteredLines(Graphics graphics) {
        paintFrame(graphics);
        int count = visibleLines;
        if (lineCount < visibleLines) { count = lineCount; }
        graphics.setColor(textColor);
        graphics.setFont(font);
        for (int i = 0; i < count; i++) {
            drawClippedText(graphics, x + leftPadding + centerOffset(lines[firstLine + i]), y + textTop + i * (lineHeight + lineSpacing), lines[firstLine + i], charSpacing);
        }
    }

    public final int measureWidth(String text) {
        int totalWidth = 0;
        // Only one of the two loops runs, chosen by useSystemFont; spacing is added after every
        // character, the last one included.
        for (int i = 0; i < (useSystemFont ? 0 : text.length()); i++) { totalWidth += glyphWidths[text.charAt(i)] + charSpacing; }
        for (int i = 0; i < (useSystemFont ? text.length() : 0); i++) { totalWidth += font.charWidth(text.charAt(i)) + charSpacing; }
        return totalWidth;
    }

    /**
     * Always uses the bitmap widths, with the spacing given.
     */
    public final int measureWidthSpaced(String text, int charSpacing) {
        int totalWidth = 0;
        for (int i = 0; i < text.length(); i++) { totalWidth += glyphWidths[text.charAt(i)] + charSpacing; }
        return totalWidth;
    }
    
    private int centerOffset(String text) {
        // Half the free line width: a box 120 wide with an 8 px scrollbar and a 50 px line gives
        // (62) >> 1 = 31.
        return (width - scrollbarWidth - measureWidth(text)) >> 1;
    }

    /**
     * Moves up one step and clamps both the first line and the thumb at their starting positions,
     * which match what layoutText sets.
     */
    public final void scrollUp() {
        if (scrollStep <= 0) { return; }
        firstLine -= scrollStep;
        thumbY -= thumbHeight + thumbGap;
        if (firstLine < 0) { firstLine = 0; }
        if (thumbY < scrollbarY + thumbSize + (padding << 1)) { thumbY = scrollbarY + thumbSize + (padding << 1); }
    }

    public final void scrollDown() {
        // Does nothing when all lines fit, so firstLine stays 0.
        if (scrollStep <= 0 || lineCount <= visibleLines) { return; }
        firstLine += scrollStep;
        thumbY += thumbHeight + thumbGap;
        // Keeps the last page full: 20 lines with 8 visible clamp firstLine to 12.
        if (lineCount - (firstLine + visibleLines) <= 0) { firstLine = lineCount - visibleLines; }
        // Lowest thumb top that keeps the thumb one padding above the bottom arrow block.
        int maxThumbY = scrollbarY + scrollbarHeight - (thumbHeight + padding) - (thumbSize + padding);
        if (thumbY > maxThumbY) { thumbY = maxThumbY; }
    }

    /**
     * Fills the outer color over the whole box, then the inner color inset by borderWidth on each
     * side, then the scrollbar; with the frame hidden, only the scrollbar is drawn.
     */
    private void paintFrame(Graphics graphics) {
        if (!frameVisible) {
            paintScrollbar(graphics);
            return;
        }
        graphics.setClip(x, y, width, height);
        graphics.setColor(outerColor);
        graphics.fillRoundRect(x, y, width, height, cornerRadius, cornerRadius);
        graphics.setColor(innerColor);
        graphics.fillRoundRect(x + borderWidth, y + borderWidth, width - (borderWidth << 1), height - (borderWidth << 1), cornerRadius, cornerRadius);
        paintScrollbar(graphics);
    }

    private void paintScrollbar(Graphics graphics) {
        if (!scrollbarVisible) { return; }
        graphics.setClip(scrollbarX, scrollbarY, scrollbarWidth, height);
        graphics.setColor(trackColor);
        graphics.fillRect(scrollbarX, scrollbarY, scrollbarWidth, scrollbarHeight);
        graphics.setColor(arrowColor);
        // Arrow blocks at the top and bottom of the track, each inset by padding.
        graphics.fillRect(scrollbarX + padding, scrollbarY + padding, thumbSize, thumbSize);
        graphics.fillRect(scrollbarX + padding, scrollbarY + scrollbarHeight - thumbSize - padding, thumbSize, thumbSize);
        graphics.setColor(thumbColor);
        graphics.fillRect(scrollbarX + padding, thumbY, thumbSize, thumbHeight);
    }
}
