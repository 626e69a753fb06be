import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the GameView and shows it.
 */
public final class Game extends MIDlet {
    GameView view;

    protected void startApp() {
        if (view == null) {
            view = new GameView(this);
        }
        Display.getDisplay(this).setCurrent(view);
    }

    protected void pauseApp() {
    }

    // Ends the program: the game loop stops and the phone closes the MIDlet
    protected void destroyApp(boolean unconditional) {
        GameView.gameThread = null;
        notifyDestroyed();
    }
}
