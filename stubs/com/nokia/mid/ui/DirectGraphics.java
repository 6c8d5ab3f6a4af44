// Stand-in for Nokia's UI API (com.nokia.mid.ui) on MicroEmulator: the drawing calls the game makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 0x2000;
    int FLIP_VERTICAL = 0x4000;

    /**
     * Only drawImage here; Nokia's DirectGraphics also declares pixel and polygon calls.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
