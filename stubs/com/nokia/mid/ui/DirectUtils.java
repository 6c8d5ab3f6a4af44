// Stand-in for Nokia's UI API (com.nokia.mid.ui) on MicroEmulator, handing on to MIDP 2.0.
// Flips and counter-clockwise rotations become Graphics.drawRegion transforms.
// MIDP's mutable images are opaque: createImage gives an opaque image filled with the colour's RGB part.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    // MIDP transform per rotation (0, 90, 180, 270 counter-clockwise), plain and mirrored
    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90};

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                int turn = (manipulation & 0x1ff) / 90 % 4;
                boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
                if ((manipulation & FLIP_VERTICAL) != 0) {
                    // a vertical flip is a horizontal flip turned by 180 degrees
                    flipH = !flipH;
                    turn = (turn + 2) % 4;
                }
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                        flipH ? MIRRORED[turn] : PLAIN[turn], x, y, anchor);
            }
        };
    }

    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(argb & 0xffffff);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
}
