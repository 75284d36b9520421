/*
 * Starts the game once: the first startApp creates the full-screen GameCanvas and starts its
 * thread, and later calls only show it again.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one full-screen GameCanvas run by its own thread.
 */
public final class GameMidlet extends MIDlet {

    GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.setFullScreenMode(true);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }

    void exit() {
        // Stops the game loop before telling the platform the midlet is done.
        destroyApp(true);
        notifyDestroyed();
    }
}
