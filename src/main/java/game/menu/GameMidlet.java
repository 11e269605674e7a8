/*
 * startApp builds the canvas only once and shows it on every call, so resuming after pauseApp
 * reuses the same canvas and menu state. An IOException while loading resources becomes a
 * MIDletStateChangeException.
 */
package game.menu;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMidlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() throws MIDletStateChangeException {
        if (this.canvas == null) {
            try {
                this.canvas = new GameCanvas(this);
            } catch (IOException e) {
                throw new MIDletStateChangeException(e.toString());
            }
        }
        Display.getDisplay(this).setCurrent(this.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
