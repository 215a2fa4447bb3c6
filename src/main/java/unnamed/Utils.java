/*
 * Static helpers that load an image from the jar root and sleep the current thread; failures are
 * written to standard output, not thrown.
 */
package unnamed;

import com.lemonquest.street.Midlet;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Utils implements GameTables {

    public Utils(Midlet owner) {
        System.currentTimeMillis();
    }

    /**
     * Returns null when the image cannot be read, so callers must check.
     */
    public static Image loadImage(String resourcePath) {
        try {
            return Image.createImage("/" + resourcePath);
        } catch (IOException exception) {
            System.out.println("ERROR: loadfile: " + resourcePath);
            return null;
        }
    }

    public static void pause(int sleepMs) {
        try {
            Thread.sleep(sleepMs);
        } catch (InterruptedException exception) {
            System.out.println("ERROR: sleep(int)");
        }
    }

}
