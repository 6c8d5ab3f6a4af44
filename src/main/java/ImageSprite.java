/*
 * Draws an image taken from Operation's cache with its top-left corner at an adjustable position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite
extends SceneNode {
    private Image image;
    private int posX;
    private int posY;

    public ImageSprite() {
    }

    public ImageSprite(String path, int x, int y) {
        this.image = Operation.loadImage(path);
        this.posX = x;
        this.posY = y;
    }

    public final void setPosX(int x) {
        this.posX = x;
    }

    public final void setPosY(int y) {
        this.posY = y;
    }

    public final int getPosX() {
        return this.posX;
    }

    /**
     * Width and height come from the image, so they need the path constructor; the no-argument
     * constructor leaves the image null.
     */
    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    public final void paint(Graphics graphics) {
        graphics.drawImage(this.image, this.posX, this.posY, Graphics.LEFT | Graphics.TOP);
    }
}
