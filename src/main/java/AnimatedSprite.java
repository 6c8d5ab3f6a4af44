/*
 * Moves a highlight image over a vertical list of entries and turns key presses into a chosen
 * state value. update reads the new-press and held key masks, moves the cursor with the up and
 * down bits, and on a confirm key stores a state that is either taken from baseState and the
 * cursor or a fixed softkey state. getState then returns that state. The highlight's row counts
 * one extra row for each tall entry above the cursor. Child nodes are updated, painted beneath the
 * highlight, and released along with it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
extends SceneNode {
    private Image image;
    private int entryCount;
    private SceneNode[] children;
    private int selected;
    /**
     * Visual row of the highlight: the entry index plus one for each tall entry above it, so a
     * tall entry spans two rows.
     */
    private int barRow;
    private int baseState;
    private int drawX;
    private int drawY;
    private int rowSpacing;
    private int choiceCount;
    /**
     * Keeps its last value until another key sets it; it is 0 before the first choice.
     */
    private int chosenState = 0;
    private int leftSoftkeyState;
    private int rightSoftkeyState;
    private int leftKeyState;
    private int rightKeyState;
    private boolean[] tallRows;

    public AnimatedSprite(String path, int x, int y, int spacing, int entries, int choices, int base, int leftState, int rightState, int selected, boolean[] tallRowFlags, SceneNode[] childNodes) {
        this.image = Operation.loadImage(path);
        this.drawX = x;
        this.drawY = y;
        this.rowSpacing = spacing;
        this.entryCount = entries;
        this.baseState = base;
        this.selected = selected;
        this.children = childNodes;
        this.choiceCount = choices;
        this.leftSoftkeyState = this.leftKeyState = leftState;
        this.rightSoftkeyState = this.rightKeyState = rightState;
        this.tallRows = tallRowFlags;
        this.barRow = selected;
        // Example: tallRows {false, true, false} with selected 2 gives barRow 2 + 1 = 3; tallRows
        // needs at least selected entries.
        for (int i = 0; i < this.selected; ++i) {
            if (!this.tallRows[i]) continue;
            ++this.barRow;
        }
    }

    public final int getState() {
        return this.chosenState;
    }

    public final void update(int pressed, int held) {
        // Bit 2 is 1 << Canvas.UP as KeyInputCanvas sets it. Moving onto a tall entry subtracts
        // two rows, e.g. from index 2 at barRow 3 with index 1 tall to barRow 1.
        if ((pressed & 2) != 0 && this.selected > 0) {
            --this.selected;
            if (this.tallRows[this.selected]) {
                this.barRow -= 2;
            } else {
                --this.barRow;
            }
        } else if ((pressed & 64) != 0 && this.selected < this.entryCount - 1) {
            ++this.selected;
            if (this.tallRows[this.selected - 1]) {
                this.barRow += 2;
            } else {
                ++this.barRow;
            }
        } else if (this.selected < this.choiceCount && ((pressed & 256) != 0 || (pressed & 536870912) != 0 && this.leftSoftkeyState == -1 || (pressed & 4) != 0 && this.leftKeyState == -1 || (pressed & 1073741824) != 0 && this.rightSoftkeyState == -1 || (pressed & 32) != 0 && this.rightKeyState == -1)) {
            // Both left fields hold the same constructor value. A left key or left softkey with
            // leftState -1 gives baseState minus the index, and any other confirm gives baseState
            // plus it; with baseState 100 and index 2 that is 98 or 102.
            this.chosenState = ((pressed & 536870912) != 0 && this.leftSoftkeyState == -1 || (pressed & 4) != 0) && this.leftKeyState == -1 ? this.baseState - this.selected : this.baseState + this.selected;
        } else if ((pressed & 536870912) != 0 && this.leftSoftkeyState != -1) {
            this.chosenState = this.leftSoftkeyState;
        } else if ((pressed & 4) != 0 && this.leftKeyState != -1) {
            this.chosenState = this.leftKeyState;
        } else if ((pressed & 1073741824) != 0 && this.rightSoftkeyState != -1) {
            this.chosenState = this.rightSoftkeyState;
        } else if ((pressed & 32) != 0 && this.rightKeyState != -1) {
            this.chosenState = this.rightKeyState;
        }
        // Children get the same masks after this node has acted; null slots, including those
        // cleared by release, are skipped.
        if (this.children != null) {
            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i] == null) continue;
                this.children[i].update(pressed, held);
            }
        }
    }

    public final void paint(Graphics graphics) {
        if (this.children != null) {
            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i] == null) continue;
                this.children[i].paint(graphics);
            }
        }
        // Children are painted first, so the highlight lands on top of them.
        graphics.drawImage(this.image, this.drawX, this.drawY + this.barRow * this.rowSpacing, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Releases and clears every child slot; the highlight image stays referenced.
     */
    public final void release() {
        if (this.children != null) {
            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i] == null) continue;
                this.children[i].release();
                this.children[i] = null;
            }
        }
    }
}
