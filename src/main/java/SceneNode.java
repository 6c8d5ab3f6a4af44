import javax.microedition.lcdui.Graphics;

public abstract class SceneNode {
    public void update(int n, int n2) {
    }

    public void paint(Graphics graphics) {
    }

    public int getState() {
        return 0;
    }

    public void release() {
    }
}
