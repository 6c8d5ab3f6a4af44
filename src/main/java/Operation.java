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
    private static String loadedPack = "";

    public Operation() {
        SettingsStore.isEnabled();
    }

    // starts game
    protected final void startApp() throws MIDletStateChangeException {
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
    protected final void destroyApp(boolean bl) {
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
    public final void handleKey(int n, int n2) {
        if (game != null) {
            game.onCanvasChanged(n, n2);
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
    public static final Image loadImage(String string) {
        Image image = null;
        if ((image = (Image)imageCache.get(string)) == null) {
            try {
                image = Image.createImage(string);
                Operation.cacheImage(string, image);
            }
            catch (IOException iOException) {
                image = null;
            }
        }
        return image;
    }

    // stores an image in the cache
    public static final void cacheImage(String string, Image image) {
        imageCache.put(string, image);
    }

    // loads a pack of images for use when playing the game
    public static final void loadPack(String string) {
        if (loadedPack.equals(string)) {
            return;
        }
        System.gc();
        Operation.sleep(100);
        DataInputStream dataInputStream = new DataInputStream(game.getClass().getResourceAsStream(string));
        try {
            int n = dataInputStream.readUnsignedShort();
            byte[] buffer = new byte[dataInputStream.readUnsignedShort()];
            for (int i = 0; i < n; ++i) {
                String string2 = dataInputStream.readUTF();
                int n2 = dataInputStream.readUnsignedShort();
                dataInputStream.readFully(buffer, 0, n2);
                Operation.cacheImage(string2, Image.createImage(buffer, 0, n2));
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
        loadedPack = string;
    }

    // clears images from cache
    public static final void clearImages() {
        imageCache.clear();
        loadedPack = "";
    }

    // loads shapes for use when playing the game
    public static final void loadShapes(String string) {
        DataInputStream dataInputStream = new DataInputStream(game.getClass().getResourceAsStream(string));
        System.gc();
        Operation.sleep(100);
        try {
            short s = dataInputStream.readShort();
            for (int i = 0; i < s; ++i) {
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
    public static final void cacheShape(String string, Sprite sprite) {
        shapeCache.put(string, sprite);
    }

    // returns a shape
    public static final Sprite getShape(String string) {
        return (Sprite)shapeCache.get(string);
    }

    // clears shapes from cache
    public static final void clearShapes() {
        shapeCache.clear();
    }

    // sleeps the current thread for x milliseconds
    public static final void sleep(int n) {
        try {
            if (n > 0) {
                Thread.sleep(n);
            }
        }
        catch (InterruptedException interruptedException) {
        }
    }

    // converts an int value to array of bytes
    public static final byte[] intToBytes(int n) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte)(n >>> 24 & 255);
        bytes[1] = (byte)(n >>> 16 & 255);
        bytes[2] = (byte)(n >>> 8 & 255);
        bytes[3] = (byte)(n & 255);
        return bytes;
    }

    // converts four bytes to an int value
    public static final int bytesToInt(byte[] bytes) {
        return (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | bytes[3] & 255;
    }
}
