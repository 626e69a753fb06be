/*
 * Base Canvas for the game view, supplying drawing, text, commands and sound. paint stores the
 * Graphics it is given and calls the subclass's paintScreen, so the drawing helpers work only
 * while that Graphics is stored. Images are loaded on first use and cached by name. Each sprite
 * sheet is cut into equal frames, using column and row counts that a thread started by
 * startLoading parses; the same thread also prefetches every MIDI player. Soft key commands become
 * negative key codes passed to keyPressed, and at most one player sounds at a time, gated by
 * saveData.settings[0].
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The Canvas under GameView: images and sprite frames, text, keys, the soft key commands,
 * loading after the splash, and sound.
 */
abstract class GameCanvas extends Canvas implements CommandListener {
    Game midlet;

    /**
     * Must be set before playMusic runs, which reads settings[0] from it.
     */
    SaveData saveData;

    // Loaded images, keyed "name.png"
    Hashtable images = new Hashtable();

    // Sprite sheets from Consts.spriteDefinitions: name -> {columns, rows}
    Hashtable frames = new Hashtable();

    Graphics graphics;

    Font font = Font.getDefaultFont();

    /**
     * Set from the default font's height in initCanvas.
     */
    int unitSize;

    long frameTime = 100;

    boolean keyHeld;

    int lastKey;

    int lastKeyTick;

    boolean keyBusy;

    boolean repeatDisabled;

    boolean debugKeysEnabled = true;

    // The soft keys' codes, compared with Math.abs(keyCode)
    int menuSoftKey = 6;

    /**
     * commandAction sends the negation of this code for any command other than menuCommand.
     */
    int toolSoftKey = 7;

    boolean noCommands;

    boolean commandsAdded;

    /**
     * Replaced by setMenuLabel; commandAction tells it apart by reference, so it must be the
     * object that was added.
     */
    Command menuCommand;

    Command saveCommand;

    /**
     * Set by the loading thread once every sprite grid and sound has been tried; splashDone
     * follows once at least two seconds have passed since loading began.
     */
    boolean resourcesLoaded;

    boolean splashDone;

    /**
     * One slot per entry of Consts.soundNames, filled on first use and then kept; a failed
     * creation leaves the slot null.
     */
    Player[] players = new Player[Consts.soundNames.length];

    /**
     * The player last started; stopSound clears it.
     */
    Player player;

    /**
     * Registering itself as listener is what routes soft key commands to commandAction.
     */
    GameCanvas(Game midlet) {
        this.midlet = midlet;
        setCommandListener(this);
    }

    abstract void paintScreen();

    /**
     * Helpers called later draw with the stored Graphics, so outside a paint they use the last
     * one, or null before the first paint.
     */
    protected void paint(Graphics g) {
        graphics = g;
        g.setFont(font);
        paintScreen();
    }

    final void initCanvas() {
        unitSize = font.getHeight();
        // Only the first resource group is loaded here; any other image loads when first drawn or
        // measured.
        loadImages(Consts.resourceGroups[0]);
    }

    final void refresh() {
        repaint();
        serviceRepaints();
    }

    // The sprite definitions and the sounds, loaded while the splash shows; the splash stays two seconds
    final void startLoading() {
        new Thread(new Runnable() {
            public void run() {
                long start = System.currentTimeMillis();
                for (int i = 0; i < Consts.spriteDefinitions.length; i++) {
                    String definition = Consts.spriteDefinitions[i];
                    int first = definition.indexOf(',');
                    int second = definition.indexOf(',', first + 1);
                    // A definition "a,3,2" puts {3, 2} under "a": the name runs up to the first
                    // comma, and GameView.parseInts gets the two count substrings.
                    frames.put(definition.substring(0, first), GameView.parseInts(new String[]{
                            definition.substring(first + 1, second), definition.substring(second + 1)}));
                }
                for (int i = 0; i < players.length; i++) {
                    loadSound(i);
                }
                resourcesLoaded = true;
                try {
                    // Sleeps the rest of two seconds: loading that took 600 ms sleeps 1400 ms;
                    // loading that took 2500 ms sleeps the 1 ms floor.
                    Thread.sleep(Math.max(1L, 2000 - (System.currentTimeMillis() - start)));
                } catch (InterruptedException e) {
                }
                splashDone = true;
            }
        }).start();
    }

    final void loadImages(String[] names) {
        for (int i = 0; i < names.length; i++) {
            image(names[i]);
        }
    }

    // An image not loaded yet is loaded when asked for
    final Image image(String name) {
        // The cache key carries ".png" while callers pass bare names. A failed load caches nothing
        // and returns null, so the next call tries again.
        Image image = (Image) images.get(name + ".png");
        if (image == null) {
            try {
                image = Image.createImage("/" + name + ".png");
                images.put(name + ".png", image);
            } catch (Exception e) {
                System.out.println("image " + name + ": " + e);
            }
        }
        return image;
    }

    final int imageWidth(String name) {
        return image(name).getWidth();
    }

    final int imageHeight(String name) {
        return image(name).getHeight();
    }

    // An image not in the sprite definitions is one frame
    final int[] grid(String name) {
        int[] grid = (int[]) frames.get(name);
        // The fallback {1, 1} makes frame 0 the whole image.
        return grid == null ? new int[]{1, 1} : grid;
    }

    final int frameWidth(String name) {
        // An image 90 pixels wide with 3 columns gives frames 30 pixels wide.
        return imageWidth(name) / grid(name)[0];
    }

    final int frameHeight(String name) {
        return imageHeight(name) / grid(name)[1];
    }

    final void drawImage(String name, int x, int y) {
        graphics.drawImage(image(name), x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Frames count row by row; a frame past the sheet draws nothing
    final void drawFrame(String name, int x, int y, int frame) {
        int[] grid = grid(name);
        if (frame < 0 || frame >= grid[0] * grid[1]) {
            return;
        }
        int width = frameWidth(name);
        int height = frameHeight(name);
        // The source corner is column frame % columns and row frame / columns: with a {3, 2} grid,
        // frame 4 is column 1, row 1.
        graphics.drawRegion(image(name), frame % grid[0] * width, frame / grid[0] * height, width, height,
                Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    final int drawHCentered(String name, int y) {
        int x = (getWidth() - imageWidth(name)) / 2;
        drawImage(name, x, y);
        // Returns the left edge so callers can place other things beside the image.
        return x;
    }

    final int drawFrameHCentered(String name, int y, int frame) {
        int x = (getWidth() - frameWidth(name)) / 2;
        drawFrame(name, x, y, frame);
        return x;
    }

    final int[] drawCentered(String name) {
        int[] position = {(getWidth() - imageWidth(name)) / 2, (getHeight() - imageHeight(name)) / 2};
        drawImage(name, position[0], position[1]);
        return position;
    }

    final void setColor(int color) {
        graphics.setColor(color);
    }

    final void setFont(int style) {
        font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
        // Keeping the field in step means the next paint sets the same font again.
        graphics.setFont(font);
    }

    final void drawString(String text, int x, int y, int color) {
        setColor(color);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Text in one colour with an outline of another around it
    final void drawText(String text, int x, int y, int outline, int color) {
        // Four copies shifted one pixel form the outline; the main colour is drawn last so it
        // covers their middle.
        drawString(text, x - 1, y, outline);
        drawString(text, x + 1, y, outline);
        drawString(text, x, y - 1, outline);
        drawString(text, x, y + 1, outline);
        drawString(text, x, y, color);
    }

    final void setMenuLabel(String label) {
        removeMenuCommand();
        // The old command is removed first, so only one menu command is shown at a time.
        addCommand(menuCommand = new Command(label, Command.BACK, 1));
    }

    final void setSaveLabel(String label) {
        removeSaveCommand();
        addCommand(saveCommand = new Command(label, Command.SCREEN, 1));
    }

    final void removeMenuCommand() {
        if (menuCommand != null) {
            removeCommand(menuCommand);
        }
    }

    final void removeSaveCommand() {
        if (saveCommand != null) {
            removeCommand(saveCommand);
        }
    }

    // A command does what the soft key under it does
    public void commandAction(Command command, Displayable displayable) {
        keyPressed(-(command == menuCommand ? menuSoftKey : toolSoftKey));
    }

    final Player loadSound(int index) {
        try {
            if (players[index] == null) {
                players[index] = Manager.createPlayer(getClass().getResourceAsStream(
                        "/" + Consts.soundNames[index] + ".mid"), "audio/midi");
                players[index].prefetch();
            }
        } catch (Exception e) {
            System.out.println("sound " + Consts.soundNames[index] + ": " + e);
        }
        // Returns the slot's content even after a failure: null when creation failed, or a player
        // that was created but not prefetched.
        return players[index];
    }

    final void playSound(int index) {
        playMusic(index, 1);
    }

    // Nothing sounds while the sound setting is off
    final void playMusic(int index, int loopCount) {
        if (saveData.settings[0] == 0) {
            return;
        }
        // Stopping first keeps a single current player.
        stopSound();
        try {
            player = loadSound(index);
            player.setLoopCount(loopCount);
            player.start();
        } catch (Exception e) {
            // loadSound returning null makes setLoopCount throw, which lands here and leaves
            // nothing marked as playing.
            player = null;
        }
    }

    final void stopSound() {
        try {
            if (player != null) {
                player.stop();
                // Rewinding means the next start plays from the beginning.
                player.setMediaTime(0);
            }
        } catch (Exception e) {
        }
        player = null;
    }
}
