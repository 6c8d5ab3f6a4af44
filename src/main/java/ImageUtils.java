/*
 * Draws images through the Nokia DirectGraphics API using a packed transform. The flip flags pass
 * straight through, and bits 8-11 pick a quarter-turn rotation from the table. createRotatedImage
 * renders a source region into a new transparent image.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtils {
    private static int[] rotations = new int[]{0, 90, 180, 270};

    public static final void drawTransformed(Graphics graphics, Image image, int x, int y, int anchor, int transform) {
        // Only rotation indices 0-3 exist in the table; a transform of 512 selects 180 degrees.
        DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, transform & (DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL) | rotations[(transform & 3840) >> 8]);
    }

    public static final Image createRotatedImage(Image source, int x, int y, int width, int height, int transform, String name) {
        Image image = null;
        // Bit 256 marks a 90 or 270 degree turn, so width and height swap.
        if ((transform & 256) != 0) {
            image = DirectUtils.createImage(height, width, 0);
        } else {
            image = DirectUtils.createImage(width, height, 0);
        }
        // Drawing at -x, -y places the source region at the origin; the result comes back as an
        // immutable copy.
        ImageUtils.drawTransformed(image.getGraphics(), source, -x, -y, Graphics.LEFT | Graphics.TOP, transform);
        return Image.createImage(image);
    }
}
