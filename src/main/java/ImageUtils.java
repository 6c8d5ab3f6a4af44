import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageUtils {
    private static int[] rotations = new int[]{0, 90, 180, 270};

    public static final void drawTransformed(Graphics graphics, Image image, int n, int n2, int n3, int n4) {
        DirectGraphics directGraphics;
        (directGraphics = DirectUtils.getDirectGraphics(graphics)).drawImage(image, n, n2, n3, n4 & 24576 | rotations[(n4 & 3840) >> 8]);
    }

    public static final Image createRotatedImage(Image image, int n, int n2, int n3, int n4, int n5, String string) {
        Graphics graphics = null;
        Image image2 = null;
        if ((n5 & 256) != 0) {
            image2 = DirectUtils.createImage((int)n4, (int)n3, (int)0);
        } else {
            image2 = DirectUtils.createImage((int)n3, (int)n4, (int)0);
        }
        ImageUtils.drawTransformed(graphics = image2.getGraphics(), image, -n, -n2, 20, n5);
        Image image3 = Image.createImage((Image)image2);
        return image3;
    }
}
