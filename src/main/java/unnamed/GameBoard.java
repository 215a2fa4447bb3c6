/*
 * Draws a scrolling playfield: a tiled background pre-rendered into an off-screen image, with
 * markings, wall strips, bulbs, labels and marker sprites placed at fixed world coordinates and
 * shifted by the camera. buildBuffer must run before paint, and loadSprites needs the public
 * images set first. setOffset moves the camera by storing cameraX and cameraY, which every paint
 * method subtracts from its world coordinates. paint draws the buffer and the layers kept private
 * here; the bulb, label and marker methods are public and not called from paint, so the caller
 * chooses when they are drawn. releaseImages clears five image references.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard implements GameTables {

    private Image edgeImage;
    private Image backBuffer;
    private Graphics bufferGraphics;
    /**
     * Five frame numbers rebuilt by advanceAnimation; see there for the values they end up
     * holding.
     */
    private byte[] frameIndices;
    /**
     * Set by advanceAnimation; paintWalls counts animTicks down once per call and clears animating
     * when it drops below zero.
     */
    private boolean animating;
    private int animTicks;
    private int tileWidth;
    private int tileHeight;
    private int columns;
    private int rows;
    private int bufferWidth;
    private int bufferHeight;
    private int viewportWidth;
    private int viewportHeight;
    private int cameraX;
    private int cameraY;
    /**
     * Offset at which the back buffer is drawn, within one tile of the origin, so the tile pattern
     * follows the camera while the buffer itself barely moves.
     */
    private int tileOffsetY;
    private int tileOffsetX;
    public Image bulbImage;
    public Image labelImage;
    public Image flagImage;
    public Image pillarImage;
    public Image wallImage;
    /**
     * World anchor points of the four bulbs, filled by loadSprites; entries 0 and 1 are drawn by
     * paintBottomBulbs, 2 and 3 by paintTopBulbs.
     */
    private int[] cornerX;
    private int[] cornerY;
    private int bulbWidth;
    private int bulbHeight;
    public Animation sprites = null;
    /**
     * Parallel world positions; paintMarkers draws one sprite per entry and passes its index to
     * the sprite set.
     */
    public int[] markerX = null;
    public int[] markerY = null;
    private int[] labelX;
    private int[] labelY;
    private int labelWidth;
    private int labelHalfHeight;

    public GameBoard(int tileWidth, int tileHeight, int columns, int extraRows) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.columns = columns;
        // The buffer holds two more rows than asked for; its pixel size is the tile count times
        // the tile size, e.g. 8 columns of 32 px give 256.
        rows = extraRows + 2;
        bufferWidth = this.columns * this.tileWidth;
        bufferHeight = rows * this.tileHeight;
    }

    /**
     * Tiles tileImage over a new buffer once, so paint only has to copy one image; the offsets
     * start one whole tile up and to the left.
     */
    public final void buildBuffer(Image tileImage, int cameraX, int cameraY, int width, int height, int viewportWidth, int viewportHeight) {
        backBuffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = backBuffer.getGraphics();
        for (int column = 0; column < columns; ++column) {
            for (int row = 0; row < rows; ++row) {
                // The clip covers the whole buffer, so each tile is drawn in full.
                bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                bufferGraphics.drawImage(tileImage, tileWidth * column, tileHeight * row, Graphics.LEFT | Graphics.TOP);
            }
        }
        tileOffsetY = -tileHeight;
        tileOffsetX = -tileWidth;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.cameraX = cameraX;
        this.cameraY = cameraY;
    }

    public final void setOffset(int cameraX, int cameraY) {
        // The remainder keeps the shift under one tile: cameraX 70 with 32 px tiles gives
        // tileOffsetX -6. A negative camera gives a negative remainder and so a positive offset.
        tileOffsetY = -(cameraY % tileHeight);
        tileOffsetX = -(cameraX % tileWidth);
        this.cameraX = cameraX;
        this.cameraY = cameraY;
    }

    /**
     * Keeps edgeImage and seeds the frame table; advanceAnimation then fills the rest and starts
     * the countdown.
     */
    public final void loadImages(Image edgeImage, Image[] imagesA, Image[] imagesB, Image[] wallImages) {
        this.edgeImage = edgeImage;
        frameIndices = new byte[5];
        frameIndices[0] = 0;
        advanceAnimation();
    }

    /**
     * The buffer goes first so every later layer draws over it, and walls come last so they cover
     * the markings.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, bufferWidth, bufferHeight);
        graphics.drawImage(backBuffer, tileOffsetX, tileOffsetY, Graphics.LEFT | Graphics.TOP);
        paintLines(graphics);
        paintTopLabels(graphics);
        paintWalls(graphics);
    }

    public final void releaseImages() {
        edgeImage = null;
        backBuffer = null;
        pillarImage = null;
        bulbImage = null;
        wallImage = null;
    }

    public final void loadSprites() {
        // Reads the sizes of bulbImage and labelImage, so both must be assigned before this call.
        // labelHalfHeight is half the label image: the two label methods each show one half.
        bulbWidth = bulbImage.getWidth();
        bulbHeight = bulbImage.getHeight();
        labelWidth = labelImage.getWidth();
        labelHalfHeight = labelImage.getHeight() / 2;
        cornerX = new int[4];
        cornerY = new int[4];
        // Indexes 0 and 1 share world y 26, indexes 2 and 3 share y 552, each pair at x 121 and
        // 326.
        cornerX[0] = 121;
        cornerY[0] = 26;
        cornerX[1] = 326;
        cornerY[1] = 26;
        cornerX[2] = 121;
        cornerY[2] = 552;
        cornerX[3] = 326;
        cornerY[3] = 552;
        labelX = new int[2];
        labelY = new int[2];
        // labelX[0] puts the label's right edge at x 182. With labelHalfHeight 9, labelY[0] is 34
        // - (17 - 9) / 2 = 30, using integer division.
        labelX[0] = 182 - labelWidth;
        labelY[0] = 34 - (17 - labelHalfHeight) / 2;
        labelX[1] = 268;
        labelY[1] = 544 + (17 - labelHalfHeight) / 2 + labelHalfHeight;
        markerX = new int[] { 52, 160, 340, 128, 224, 386, 376, 92 };
        markerY = new int[] { 59, 244, 97, 161, 416, 504, 309, 304 };
    }

    public final void paintBottomBulbs(Graphics graphics) {
        for (int index = 0; index < 2; ++index) {
            // Centres the bulb on the anchor x and rests its bottom on the anchor y: with
            // bulbWidth 10, bulbHeight 12 and the camera at 0, corner 0 gives x 116, y 14.
            int x = cornerX[index] - (bulbWidth >> 1) - cameraX;
            int y = cornerY[index] - bulbHeight - cameraY;
            graphics.setClip(x, y, bulbWidth, bulbHeight);
            graphics.drawImage(bulbImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
        for (int index = 0; index < 1; ++index) {
            int x = labelX[index] - cameraX;
            int y = labelY[index] - labelHalfHeight - cameraY;
            // The clip is labelHalfHeight tall and the image is drawn at its top, so only the
            // image's upper half shows.
            graphics.setClip(x, y, labelWidth, labelHalfHeight);
            graphics.drawImage(labelImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void paintTopBulbs(Graphics graphics) {
        for (int index = 2; index < 4; ++index) {
            int x = cornerX[index] - (bulbWidth >> 1) - cameraX;
            int y = cornerY[index] - bulbHeight - cameraY;
            graphics.setClip(x, y, bulbWidth, bulbHeight);
            graphics.drawImage(bulbImage, x, y, Graphics.LEFT | Graphics.TOP);
        }
        for (int index = 1; index < 2; ++index) {
            int x = labelX[index] - cameraX;
            int y = labelY[index] - labelHalfHeight - cameraY;
            graphics.setClip(x, y, labelWidth, labelHalfHeight);
            // The image is drawn a further half-height above the clip, so the clip shows its lower
            // half instead.
            graphics.drawImage(labelImage, x, y - labelHalfHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void paintMarkers(Graphics graphics) {
        for (int i = 0; i < markerX.length; i++) {
            // The clock is read for each marker, and the index i tells the sprite set which entry
            // to draw.
            sprites.draw(graphics, i, System.currentTimeMillis(), markerX[i] - cameraX, markerY[i] - cameraY, false);
        }
    }

    public final void paintBottomLabels(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        // Two copies of edgeImage, 59 px apart and horizontally centred, hang down from world y
        // 533; drawing is clipped to 128 by 128 at the origin.
        graphics.drawImage(edgeImage, 194 - cameraX, 533 - cameraY, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(edgeImage, 194 - cameraX + 59, 533 - cameraY, Graphics.HCENTER | Graphics.TOP);
    }

    private void paintLines(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        // All outlines are drawn in one color at world coordinates minus the camera.
        graphics.setColor(12232595);
        // The outer rectangle runs from (32,34) to (416,544). The shapes mirror about y 289, with
        // a box pair, an arc and a dot at each end, and a line, circle and dot centred on
        // (224,289).
        graphics.drawRect(32 - cameraX, 34 - cameraY, 384, 510);
        graphics.drawRect(131 - cameraX, 34 - cameraY, 185, 78);
        graphics.drawRect(182 - cameraX, 34 - cameraY, 84, 27);
        graphics.drawArc(182 - cameraX, 42 - cameraY, 84, 84, 223, 96);
        graphics.fillArc(224 - cameraX, 84 - cameraY, 4, 4, 0, 360);
        graphics.drawRect(131 - cameraX, 466 - cameraY, 185, 78);
        graphics.drawRect(182 - cameraX, 517 - cameraY, 84, 27);
        graphics.drawArc(182 - cameraX, 452 - cameraY, 84, 84, 40, 100);
        graphics.fillArc(224 - cameraX, 494 - cameraY, 4, 4, 0, 360);
        graphics.drawLine(32 - cameraX, 289 - cameraY, 416 - cameraX, 289 - cameraY);
        graphics.drawArc(182 - cameraX, 247 - cameraY, 84, 84, 0, 360);
        graphics.fillArc(222 - cameraX, 287 - cameraY, 4, 4, 0, 360);
        // Quarter arcs of 14 px at the four corners of the outer rectangle.
        graphics.drawArc(409 - cameraX, 537 - cameraY, 14, 14, 90, 90);
        graphics.drawArc(25 - cameraX, 537 - cameraY, 14, 14, 0, 90);
        graphics.drawArc(409 - cameraX, 27 - cameraY, 14, 14, 180, 90);
        graphics.drawArc(25 - cameraX, 27 - cameraY, 14, 14, 270, 90);
    }

    private void paintWalls(Graphics graphics) {
        // The top wall is drawn only while cameraY is under 16: 128 copies 32 px apart span 4096
        // px at world y 0, with the flag centred at x 224 and two pillars.
        if (cameraY < 16) {
            for (int column = 0; column < 128; ++column) {
                int x = 32 * column - cameraX;
                graphics.drawImage(wallImage, x, 0 - cameraY, Graphics.LEFT | Graphics.TOP);
            }
            graphics.drawImage(flagImage, 224 - cameraX, 0 - cameraY, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(pillarImage, 64 - cameraX, 0 - cameraY, Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(pillarImage, 384 - cameraX, 5 - cameraY, Graphics.LEFT | Graphics.TOP);
        } else if (cameraY > 434) {
            // The bottom wall rises from screen y 128 as the camera passes 434: cameraY 450 gives
            // offset 16, so the strip is drawn at y 112.
            int offset = cameraY - 434;
            for (int column = 0; column < 128; ++column) {
                int x = 32 * column - cameraX;
                graphics.drawImage(wallImage, x, 128 - offset, Graphics.LEFT | Graphics.TOP);
            }
        }
        // After advanceAnimation sets 5 ticks, the sixth call takes the count to -1 and clears
        // animating.
        if (animating && --animTicks < 0) { animating = false; }
    }

    public final void advanceAnimation() {
        // frameIndices[0] becomes 1 and wraps straight back to 0, so the loop sees a base of 0 and
        // sets entry i to i - 1 for i of 1 and up, giving {0, 0, 1, 2, 3}.
        ++frameIndices[0];
        frameIndices[0] = frameIndices[0] >= 1 ? 0 : frameIndices[0];
        for (int index = 0; index < 5; ++index) {
            int index2 = frameIndices[0] + index;
            frameIndices[index] = (byte) (index2 >= 1 ? index2 - 1 : index2);
        }
        animating = true;
        animTicks = 5;
    }

    /**
     * Same two copies as paintBottomLabels, but anchored by their bottom edge at world y 34, so
     * they sit above the outer rectangle's top line.
     */
    private void paintTopLabels(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(edgeImage, 194 - cameraX, 34 - cameraY, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setClip(0, 0, 128, 128);
        graphics.drawImage(edgeImage, 194 - cameraX + 59, 34 - cameraY, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
