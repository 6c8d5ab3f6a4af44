import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtils {
    private static int[] rotations = new int[]{0, 90, 180, 270};

    public static final void drawTransformed(Graphics graphics, Image image, int n, int n2, int n3, int n4) {
        DirectUtils.getDirectGraphics(graphics).drawImage(image, n, n2, n3, n4 & (DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL) | rotations[(n4 & 3840) >> 8]);
    }

    public static final Image createRotatedImage(Image image, int n, int n2, int n3, int n4, int n5, String string) {
        Image image2 = null;
        if ((n5 & 256) != 0) {
            image2 = DirectUtils.createImage(n4, n3, 0);
        } else {
            image2 = DirectUtils.createImage(n3, n4, 0);
        }
        ImageUtils.drawTransformed(image2.getGraphics(), image, -n, -n2, Graphics.LEFT | Graphics.TOP, n5);
        return Image.createImage(image2);
    }
}
