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
        this.pressedKeys = 0;
        this.heldKeys = 0;
    }

    protected final void keyPressed(int n) {
        this.ignoreKeys = false;
        if (GameLoop.getState() == 5 || GameLoop.getState() == 6 || GameLoop.getState() == 7 || GameLoop.getState() == 8 || GameLoop.getState() == 9 || GameLoop.getState() == 5123) {
            this.ignoreKeys = true;
        }
        if (!this.ignoreKeys) {
            int n2 = this.getGameAction(n);
            if (n == -6 || n == -7) {
                int n3 = n == -6 ? 536870912 : 1073741824;
                this.pressedKeys |= n3 & ~this.heldKeys;
                this.heldKeys |= n3;
            }
            if (n2 != 0 && n != KEY_POUND && n != KEY_STAR && n != KEY_NUM9 && n != KEY_NUM0 && n != KEY_NUM1 && n != KEY_NUM3) {
                this.pressedKeys |= 1 << n2 & ~this.heldKeys;
                this.heldKeys |= 1 << n2;
            } else if (n >= KEY_NUM0 && n <= KEY_NUM9 || n == KEY_POUND || n == KEY_STAR) {
                this.pressedKeys |= 1 << n - KEY_NUM0 + 16 & ~this.heldKeys;
                this.heldKeys |= 1 << n - KEY_NUM0 + 16;
            }
            this.owner.handleKey(n, n2);
        }
    }

    protected final void keyReleased(int n) {
        if (!this.ignoreKeys) {
            int n2;
            if ((n2 = this.getGameAction(n)) != 0 && n != KEY_POUND && n != KEY_STAR) {
                this.heldKeys &= ~(1 << n2);
            }
            if (n == -6 || n == -7) {
                int n3 = n == -6 ? 536870912 : 1073741824;
                this.heldKeys &= ~n3;
            }
            if (n >= KEY_NUM0 && n <= KEY_NUM9 || n == KEY_POUND || n == KEY_STAR) {
                this.heldKeys &= ~(1 << n - KEY_NUM0 + 16);
            }
        }
    }

    public final int getHeldKeys() {
        return this.heldKeys;
    }

    public final int consumePressedKeys() {
        int n = this.pressedKeys;
        this.pressedKeys &= ~n;
        return n;
    }
}
