/*
 * Base node whose update, paint and release do nothing and whose state is 0.
 */
import javax.microedition.lcdui.Graphics;

public abstract class SceneNode {
    public void update(int pressed, int held) {
    }

    public void paint(Graphics graphics) {
    }

    public int getState() {
        return 0;
    }

    public void release() {
    }
}
