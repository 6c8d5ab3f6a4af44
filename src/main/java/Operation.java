/*
 * Runs the MIDlet. On first start it builds the game loop with a key-input canvas, then forwards
 * painting, key presses and pause to the static GameLoop, and tears everything down on destroy.
 * Static caches keyed by name hold images and shapes. loadImage fills the image cache one file at
 * a time, loadPack bulk-loads a packed resource and remembers its path, and loadShapes reads shape
 * entries. The static game field must be set before loadPack or loadShapes, because both open
 * resources through its class.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Operation
extends MIDlet {
    private KeyInputCanvas canvas = new KeyInputCanvas(this);
    public static GameLoop game = null;
    private static Hashtable imageCache = new Hashtable();
    private static Hashtable shapeCache = new Hashtable();
    private static Hashtable extraCache = new Hashtable();
    private static Hashtable spareCache = new Hashtable();
    /**
     * Path last passed to loadPack; it is reset to empty by clearImages so that any path loads
     * again.
     */
    private static String loadedPack = "";

    public Operation() {
        SettingsStore.isEnabled();
    }

    // starts game
    protected final void startApp() throws MIDletStateChangeException {
        // A current displayable exists only after the first start, so later calls just show the
        // canvas again.
        if (Display.getDisplay(this).getCurrent() == null) {
            game = new GameLoop(this, this.canvas);
            Display.getDisplay(this).setCurrent(this.canvas);
            game.startThread();
        } else {
            Display.getDisplay(this).setCurrent(this.canvas);
        }
    }

    // handles if game is paused
    protected final void pauseApp() {
        if (game != null) {
            GameLoop.pauseGame();
        }
    }

    // destroys all non necessary objects to ensure no memory is leaked
    protected final void destroyApp(boolean unconditional) {
        this.canvas = null;
        if (game != null) {
            game.releaseResources(true, false, true, true, true, true);
        }
        if (imageCache != null) {
            imageCache.clear();
        }
        if (shapeCache != null) {
            shapeCache.clear();
        }
        if (extraCache != null) {
            extraCache.clear();
        }
        if (spareCache != null) {
            spareCache.clear();
        }
        System.gc();
    }

    // sets Display to given displayable
    public final void setScreen(Displayable displayable) {
        Display.getDisplay(this).setCurrent(displayable);
    }

    // handles an incoming keypress for game
    public final void handleKey(int keyCode, int gameAction) {
        if (game != null) {
            game.onKeyPressed(keyCode, gameAction);
        }
    }

    // destroys and exits the application
    public final void quit() {
        this.destroyApp(false);
        this.notifyDestroyed();
    }

    // handles paint method of game
    public final void paint(Graphics graphics) {
        if (game != null) {
            game.render(graphics);
        }
    }

    // loads an image, using the cache if it is already there
    public static final Image loadImage(String name) {
        Image image = null;
        // A failed load returns null and caches nothing, so the next call for that name tries
        // again.
        if ((image = (Image)imageCache.get(name)) == null) {
            try {
                image = Image.createImage(name);
                Operation.cacheImage(name, image);
            }
            catch (IOException iOException) {
                image = null;
            }
        }
        return image;
    }

    // stores an image in the cache
    public static final void cacheImage(String name, Image image) {
        imageCache.put(name, image);
    }

    // loads a pack of images for use when playing the game
    public static final void loadPack(String path) {
        // A repeated call with the same path returns at once without reading anything.
        if (loadedPack.equals(path)) {
            return;
        }
        System.gc();
        Operation.sleep(100);
        // Pack format: an unsigned-short entry count and an unsigned-short buffer size, then per
        // entry a UTF name, an unsigned-short length and that many image bytes. The buffer size
        // must be at least every entry length.
        DataInputStream dataInputStream = new DataInputStream(game.getClass().getResourceAsStream(path));
        try {
            int count = dataInputStream.readUnsignedShort();
            // One buffer is reused; each image is decoded from it before the next entry is read.
            byte[] buffer = new byte[dataInputStream.readUnsignedShort()];
            for (int i = 0; i < count; ++i) {
                String name = dataInputStream.readUTF();
                int length = dataInputStream.readUnsignedShort();
                dataInputStream.readFully(buffer, 0, length);
                Operation.cacheImage(name, Image.createImage(buffer, 0, length));
            }
            dataInputStream.close();
            dataInputStream = null;
            System.gc();
        }
        catch (Exception exception) {
            try {
                dataInputStream.close();
                System.gc();
            }
            catch (Exception exception2) {}
        }
        // Also reached after an exception, so a failed pack stays marked as loaded until
        // clearImages.
        loadedPack = path;
    }

    // clears images from cache
    public static final void clearImages() {
        imageCache.clear();
        loadedPack = "";
    }

    // loads shapes for use when playing the game
    public static final void loadShapes(String path) {
        // There is no path check, so each call rereads the resource and replaces any shapes with
        // the same names.
        DataInputStream dataInputStream = new DataInputStream(game.getClass().getResourceAsStream(path));
        System.gc();
        Operation.sleep(100);
        try {
            // Signed-short count, then per entry a UTF name followed by data that the Sprite
            // constructor reads from the same stream; each Sprite must consume exactly its own
            // entry.
            short count = dataInputStream.readShort();
            for (int i = 0; i < count; ++i) {
                Operation.cacheShape(dataInputStream.readUTF(), new Sprite(dataInputStream));
            }
            dataInputStream.close();
            dataInputStream = null;
            System.gc();
        }
        catch (Exception exception) {
            try {
                dataInputStream.close();
                System.gc();
            }
            catch (Exception exception2) {}
        }
    }

    // stores a shape in the cache
    public static final void cacheShape(String name, Sprite sprite) {
        shapeCache.put(name, sprite);
    }

    // returns a shape
    public static final Sprite getShape(String name) {
        // Returns null for a name that has not been loaded.
        return (Sprite)shapeCache.get(name);
    }

    // clears shapes from cache
    public static final void clearShapes() {
        shapeCache.clear();
    }

    // sleeps the current thread for x milliseconds
    public static final void sleep(int millis) {
        try {
            // Zero or negative durations return at once; an interrupt ends the sleep early without
            // an error.
            if (millis > 0) {
                Thread.sleep(millis);
            }
        }
        catch (InterruptedException interruptedException) {
        }
    }

    // converts an int value to array of bytes
    public static final byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        // Big-endian: 0x01020304 becomes {1, 2, 3, 4}.
        bytes[0] = (byte)(value >>> 24 & 255);
        bytes[1] = (byte)(value >>> 16 & 255);
        bytes[2] = (byte)(value >>> 8 & 255);
        bytes[3] = (byte)(value & 255);
        return bytes;
    }

    // converts four bytes to an int value
    public static final int bytesToInt(byte[] bytes) {
        // Masking each byte with 255 undoes sign extension, so byte -1 contributes 255. Only the
        // first four bytes are read, so the array needs at least four.
        return (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
    }
}
