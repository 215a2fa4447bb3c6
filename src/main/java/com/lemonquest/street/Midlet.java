package com.lemonquest.street;

import javax.microedition.midlet.MIDlet;

import unnamed.MatchCanvas;

/**
 * The start of the game: the one MatchCanvas sets itself as the current display and runs the
 * game thread, which calls notifyDestroyed when its loop ends.
 */
public final class Midlet extends MIDlet {

    private MatchCanvas canvas;

    protected void startApp() {
        // startApp can run again after a pause, so the canvas, and with it the game thread, is
        // made only on the first call.
        if (this.canvas == null) {
            this.canvas = new MatchCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (this.canvas != null) {
            // Clearing running ends the game loop, which then calls notifyDestroyed itself.
            this.canvas.running = false;
        }
    }
}
