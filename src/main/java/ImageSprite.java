import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite
extends SceneNode {
    private Image image;
    private int posX;
    private int posY;

    public ImageSprite() {
    }

    public ImageSprite(String string, int n, int n2) {
        this.image = Operation.loadImage(string);
        this.posX = n;
        this.posY = n2;
    }

    public final void setPosX(int n) {
        this.posX = n;
    }

    public final void setPosY(int n) {
        this.posY = n;
    }

    public final int getPosX() {
        return this.posX;
    }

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
