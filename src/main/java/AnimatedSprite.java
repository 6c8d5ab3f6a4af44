import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite
extends SceneNode {
    private Image image;
    private int frameCount;
    private SceneNode[] children;
    private int frame;
    private int yOffset;
    private int baseFrame;
    private int drawX;
    private int drawY;
    private int rowSpacing;
    private int frameLimit;
    private int activeFrame = 0;
    private int frameOnFlagA;
    private int frameOnFlagB;
    private int frameOnFlagC;
    private int frameOnFlagD;
    private boolean[] extraFrames;

    public AnimatedSprite(String string, int n, int n2, int n3, int n4, int n5, int n6, int n7, int n8, int n9, boolean[] extraFrameFlags, SceneNode[] childNodes) {
        this.image = Operation.loadImage(string);
        this.drawX = n;
        this.drawY = n2;
        this.rowSpacing = n3;
        this.frameCount = n4;
        this.baseFrame = n6;
        this.frame = n9;
        this.children = childNodes;
        this.frameLimit = n5;
        this.frameOnFlagA = this.frameOnFlagC = n7;
        this.frameOnFlagB = this.frameOnFlagD = n8;
        this.extraFrames = extraFrameFlags;
        this.yOffset = n9;
        for (int i = 0; i < this.frame; ++i) {
            if (!this.extraFrames[i]) continue;
            ++this.yOffset;
        }
    }

    public final int getState() {
        return this.activeFrame;
    }

    public final void update(int n, int n2) {
        if ((n & 2) != 0 && this.frame > 0) {
            --this.frame;
            if (this.extraFrames[this.frame]) {
                this.yOffset -= 2;
            } else {
                --this.yOffset;
            }
        } else if ((n & 64) != 0 && this.frame < this.frameCount - 1) {
            ++this.frame;
            if (this.extraFrames[this.frame - 1]) {
                this.yOffset += 2;
            } else {
                ++this.yOffset;
            }
        } else if (this.frame < this.frameLimit && ((n & 256) != 0 || (n & 536870912) != 0 && this.frameOnFlagA == -1 || (n & 4) != 0 && this.frameOnFlagC == -1 || (n & 1073741824) != 0 && this.frameOnFlagB == -1 || (n & 32) != 0 && this.frameOnFlagD == -1)) {
            this.activeFrame = ((n & 536870912) != 0 && this.frameOnFlagA == -1 || (n & 4) != 0) && this.frameOnFlagC == -1 ? this.baseFrame - this.frame : this.baseFrame + this.frame;
        } else if ((n & 536870912) != 0 && this.frameOnFlagA != -1) {
            this.activeFrame = this.frameOnFlagA;
        } else if ((n & 4) != 0 && this.frameOnFlagC != -1) {
            this.activeFrame = this.frameOnFlagC;
        } else if ((n & 1073741824) != 0 && this.frameOnFlagB != -1) {
            this.activeFrame = this.frameOnFlagB;
        } else if ((n & 32) != 0 && this.frameOnFlagD != -1) {
            this.activeFrame = this.frameOnFlagD;
        }
        if (this.children != null) {
            for (int i = 0; i < this.children.length; ++i) {
                if (this.children[i] == null) continue;
                this.children[i].update(n, n2);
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
        graphics.drawImage(this.image, this.drawX, this.drawY + this.yOffset * this.rowSpacing, Graphics.LEFT | Graphics.TOP);
    }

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
