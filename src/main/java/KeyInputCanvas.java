/*
 * Turns key events into two bit masks for the game loop. heldKeys tracks the keys that are down,
 * and pressedKeys records new presses until consumePressedKeys takes them. Game actions use bit 1
 * << action, the softkeys (codes -6 and -7) use bits 29 and 30, and digit, star and pound keys use
 * bit keyCode - KEY_NUM0 + 16. Painting and each accepted press are forwarded to the owning
 * Operation.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class KeyInputCanvas
extends FullCanvas {
    private Operation owner;
    private int heldKeys = 0;
    private int pressedKeys = 0;
    private boolean ignoreKeys = false;

    public KeyInputCanvas(Operation operation) {
        this.owner = operation;
    }

    protected final void paint(Graphics graphics) {
        this.owner.paint(graphics);
    }

    protected final void hideNotify() {
        // Clearing both masks stops keys that were down while the canvas was hidden from staying
        // held.
        this.pressedKeys = 0;
        this.heldKeys = 0;
    }

    protected final void keyPressed(int keyCode) {
        this.ignoreKeys = false;
        // In the listed GameLoop states presses are dropped. The flag also suppresses releases
        // until the next press resets it.
        if (GameLoop.getState() == 5 || GameLoop.getState() == 6 || GameLoop.getState() == 7 || GameLoop.getState() == 8 || GameLoop.getState() == 9 || GameLoop.getState() == 5123) {
            this.ignoreKeys = true;
        }
        if (!this.ignoreKeys) {
            int action = this.getGameAction(keyCode);
            if (keyCode == -6 || keyCode == -7) {
                int softkey = keyCode == -6 ? 536870912 : 1073741824;
                // Masking with ~heldKeys makes a press count once; repeats while the key is still
                // held add nothing.
                this.pressedKeys |= softkey & ~this.heldKeys;
                this.heldKeys |= softkey;
            }
            // The excluded keys are recorded as digit bits instead of game actions; for example,
            // '9' sets bit 57 - 48 + 16 = 25.
            if (action != 0 && keyCode != KEY_POUND && keyCode != KEY_STAR && keyCode != KEY_NUM9 && keyCode != KEY_NUM0 && keyCode != KEY_NUM1 && keyCode != KEY_NUM3) {
                this.pressedKeys |= 1 << action & ~this.heldKeys;
                this.heldKeys |= 1 << action;
            } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR) {
                this.pressedKeys |= 1 << keyCode - KEY_NUM0 + 16 & ~this.heldKeys;
                this.heldKeys |= 1 << keyCode - KEY_NUM0 + 16;
            }
            this.owner.handleKey(keyCode, action);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (!this.ignoreKeys) {
            int action;
            if ((action = this.getGameAction(keyCode)) != 0 && keyCode != KEY_POUND && keyCode != KEY_STAR) {
                // Releases clear the action bit and the digit bit independently, so whichever
                // mapping the press used is undone.
                this.heldKeys &= ~(1 << action);
            }
            if (keyCode == -6 || keyCode == -7) {
                int softkey = keyCode == -6 ? 536870912 : 1073741824;
                this.heldKeys &= ~softkey;
            }
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR) {
                this.heldKeys &= ~(1 << keyCode - KEY_NUM0 + 16);
            }
        }
    }

    public final int getHeldKeys() {
        return this.heldKeys;
    }

    public final int consumePressedKeys() {
        int pressed = this.pressedKeys;
        // Only the returned bits are cleared, so each press is reported once.
        this.pressedKeys &= ~pressed;
        return pressed;
    }
}
