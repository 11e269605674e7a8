/*
 * A full-screen canvas that owns the menu. The constructor records the screen size, loads the
 * assets, builds the menu in splash state 20 and starts its timer. A background thread then
 * repaints about every 50 ms. Painting and key presses go to MenuScreen, which sets nextScreen or
 * exitRequested for the thread to act on. Value 11 runs the match on this thread with the menu
 * timer stopped; exit stops the timer and the sound before ending the MIDlet.
 */
package game.menu;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Static so other classes can read the screen size without a reference; set once in the
     * constructor.
     */
    public static int width;
    public static int height;
    // The pause: set when the canvas is hidden, cleared by -7 (resume).
    public static boolean paused;

    // What the menu's cloud timer grows by each frame; the clouds step when it reaches 100.
    public int cloudSpeed = 25;
    /**
     * Ends the loop; the cleanup after it runs on the loop thread, not on the thread that set the
     * flag.
     */
    public boolean exitRequested;
    // 11 hands the setup to the match.
    public int nextScreen;

    private final GameMidlet midlet;
    final GameAssets assets;
    final MenuScreen menu;

    public GameCanvas(GameMidlet midlet) throws IOException {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        // MenuScreen's static block reads the height, so both are set before it is touched.
        width = this.getWidth();
        height = this.getHeight();
        this.assets = new GameAssets();
        this.menu = new MenuScreen(this, this.assets);
        // The timer started next is what moves the splash on from this state.
        MenuScreen.state = 20;
        this.menu.startTimer();
        if (GameAssets.soundEnabled) {
            this.assets.startSound();
        }
        new Thread(this).start();
    }

    public void run() {
        while (!this.exitRequested) {
            if (this.nextScreen == 11) {
                this.menu.stopTimer();
                // Blocks the loop thread until play returns, so no repaints happen during the
                // match.
                GameState.play(this.assets);
                MenuScreen.state = 1;
                this.menu.resetState();
                this.menu.startTimer();
                // Cleared last, so a reader that sees 0 knows the match has returned and the menu
                // is back in state 1.
                this.nextScreen = 0;
            }
            this.repaint();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
        this.menu.stopTimer();
        this.assets.stopSound();
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        this.menu.render(g);
    }

    protected void keyPressed(int keyCode) {
        this.menu.onKey(keyCode, this.getGameAction(keyCode));
    }

    protected void hideNotify() {
        paused = true;
        // The music stays off until resume, which restarts it only if sound is enabled.
        this.assets.stopSound();
    }

    public void resume() {
        paused = false;
        if (GameAssets.soundEnabled) {
            this.assets.startSound();
        }
    }
}
