package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import com.lemonquest.street.Midlet;

/**
 * Drives the game as its Midlet joins it: one MatchCanvas, whose game thread is stopped so the
 * test paints the frames and presses the keys itself.
 */
final class Screens {

    /**
     * Negative, so press passes it on as a raw key code and not as a game action.
     */
    static final int BACK = -7;

    final MatchCanvas canvas;
    final Image screen;

    Screens() throws InterruptedException {
        Emulator.start();
        screen = Image.createImage(128, 128);
        // startApp is never called; the canvas is built directly from a new Midlet.
        canvas = new MatchCanvas(new Midlet());
        // Clearing running ends the game thread; once it has joined, running is set again, so the
        // canvas still counts as running while only the test drives frames.
        canvas.running = false;
        canvas.gameThread.join();
        canvas.running = true;
    }

    static void forgetLanguage() {
        try {
            // Deleting the options store makes the next start ask for a language; if there is no
            // store, nothing is done.
            RecordStore.deleteRecordStore("streetoptions");
        } catch (Exception nothingStored) {
        }
    }

    void frames(int count) {
        for (int i = 0; i < count; ++i) {
            canvas.paint(screen.getGraphics());
        }
    }

    void press(int action) {
        // Negative values such as BACK are raw key codes; the others are game actions turned into
        // this device's key codes.
        canvas.keyPressed(action < 0 ? action : canvas.getKeyCode(action));
        canvas.keyReleased(action < 0 ? action : canvas.getKeyCode(action));
    }

    void choose(int action) {
        press(action);
        // Thirty painted frames let the menu finish changing screen.
        frames(30);
    }

    /** Opens the item of the current menu that lies the given number of rows down. */
    void open(int item) {
        for (int i = 0; i < item; ++i) {
            press(Canvas.DOWN);
        }
        choose(Canvas.FIRE);
    }

    /** Chooses a language on its screen and goes on through the logo to the main menu. */
    void toMainMenu(int downs) {
        canvas.menu.setState(GameMenu.STATE_LANG);
        for (int i = 0; i < downs; ++i) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        // State 9 is the main menu.
        canvas.menu.setState(9);
        frames(30);
    }

    /** From the main menu into a match on the first street, its intro banner showing. */
    void toMatch() {
        toMainMenu(1);
        choose(Canvas.FIRE);
        press(Canvas.FIRE);
        frames(40);
    }

    /** Runs the canvas's own frames of play, each followed by its paint. */
    void tick(int count) throws Exception {
        // updateGame is private, so reflection runs one step of the game.
        Method update = MatchCanvas.class.getDeclaredMethod("updateGame");
        update.setAccessible(true);
        for (int i = 0; i < count; ++i) {
            update.invoke(canvas);
            frames(1);
        }
    }

    /** Sets a private field of the canvas, for the clock and timers that run on real time. */
    void set(String name, long value) throws Exception {
        Field field = MatchCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        // int fields take the value cut down to an int; other fields take the whole long.
        if (field.getType() == int.class) {
            field.setInt(canvas, (int) value);
        } else {
            field.setLong(canvas, value);
        }
    }

    Object get(String name) throws Exception {
        Field field = MatchCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    int[] pixels() {
        int[] rgb = new int[128 * 128];
        // 128 by 128 is the size of the screen image the frames are painted on.
        screen.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }
}
