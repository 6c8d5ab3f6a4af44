// Stand-in for Nokia's UI API (com.nokia.mid.ui) on MicroEmulator: a MIDP 2.0 Canvas in full-screen mode.
// Like the Nokia phones, it gives the keys 2, 4, 5, 6 and 8 the game actions up, left, fire, right and down.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, whose addCommand and setCommandListener throw, this stub inherits
 * Canvas and accepts commands.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: return UP;
            case KEY_NUM4: return LEFT;
            case KEY_NUM5: return FIRE;
            case KEY_NUM6: return RIGHT;
            case KEY_NUM8: return DOWN;
            default: return super.getGameAction(keyCode);
        }
    }
}
