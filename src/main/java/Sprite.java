/*
 * Parses a sprite from a binary stream holding counts, per-frame bounding boxes and an encoded
 * image with every frame in one row. The resource constructor reuses parsed data from Operation's
 * shape cache and registers itself there after loading. Drawing clips to one frame-sized box and
 * shifts the strip so only the chosen frame shows. That frame is the current sequence step plus
 * the block offset of the current orientation. setPosition turns an anchor point into a top-left
 * corner by orientation, and collision tests compare the bounding boxes of the current frames.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private Image image;
    private int[] sequence;
    private int[] animIds;
    private int frameCount;
    private int frameIndex;
    private int frameStride;
    private int frameOffset;
    private int x;
    private int y;
    private int anchorX;
    private int anchorY;
    private int lastX;
    private int lastY;
    private int orientation;
    private int frameWidth;
    private int frameHeight;
    private boolean hidden;
    private int[] boundLeft;
    private int[] boundTop;
    private int[] boundRight;
    private int[] boundBottom;
    private int[] boundWidths;

    /**
     * The cached sprite and this one share the same bound arrays and image, not copies; reset sets
     * sequence and position afresh. The shape is cached even when reading threw, after the stream
     * is closed and a 100 ms pause.
     */
    public Sprite(String resourceName) {
        Sprite stored;
        if ((stored = Operation.getShape(resourceName)) == null) {
            DataInputStream input = null;
            try {
                input = new DataInputStream(getClass().getResourceAsStream(resourceName));
                readFrom(input);
                input.close();
                input = null;
                System.gc();
            } catch (Exception e) {
                try {
                    input.close();
                    input = null;
                    System.gc();
                    Operation.sleep(100);
                } catch (Exception e2) {
                }
            }
            Operation.cacheShape(resourceName, this);
        } else {
            frameCount = stored.frameCount;
            animIds = stored.animIds;
            boundLeft = stored.boundLeft;
            boundTop = stored.boundTop;
            boundRight = stored.boundRight;
            boundBottom = stored.boundBottom;
            boundWidths = stored.boundWidths;
            image = stored.image;
        }
        reset();
    }

    public Sprite(DataInputStream input) throws IOException {
        readFrom(input);
        reset();
    }

    /**
     * Layout: a frame-count byte, an animation-count byte and that many id bytes. Then come four
     * unsigned bytes (left, top, right, bottom) for each of count × frames boxes, and last an int
     * length with that many encoded image bytes. Boxes are stored animation by animation, so index
     * = animation slot × frameCount + frame.
     */
    public final void readFrom(DataInputStream input) throws IOException {
        frameCount = input.readByte();

        byte animCount = input.readByte();
        animIds = new int[animCount];
        for (int i = 0; i < animCount; i++)
            animIds[i] = input.readByte();

        boundLeft = new int[animCount * frameCount];
        boundTop = new int[animCount * frameCount];
        boundRight = new int[animCount * frameCount];
        boundBottom = new int[animCount * frameCount];
        boundWidths = new int[animCount * frameCount];

        for (int i = 0; i < (animCount * frameCount); i++) {
            boundLeft[i] = readUnsignedByte(input);
            boundTop[i] = readUnsignedByte(input);
            boundRight[i] = readUnsignedByte(input);
            boundBottom[i] = readUnsignedByte(input);
            boundWidths[i] = boundRight[i] - boundLeft[i];
        }

        // The image block is read only while no image is held; otherwise its bytes are left unread
        // in the stream.
        if (image == null) {
            byte[] encoded = new byte[input.readInt()];
            input.readFully(encoded, 0, encoded.length);
            image = Image.createImage(encoded, 0, encoded.length);
        }
    }

    public final void reset() {
        setSequence(null);
        x = 0;
        y = 0;
        anchorX = 0;
        anchorY = 0;
        lastX = 0;
        lastY = 0;
        orientation = -1;
        hidden = false;
        // frameWidth assumes all frames of all animations sit side by side in one row: 2 ids × 4
        // frames over a 128-wide image gives 16 px frames.
        frameStride = animIds.length * frameCount;
        frameWidth = image.getWidth() / frameStride;
        frameHeight = image.getHeight();
        // orientation was set to -1 just above, so this call sees a change. If 0 is not among the
        // ids, orientation stays -1 and setPosition leaves x and y at 0.
        setOrientation(0);
    }

    public final void draw(Graphics graphics) {
        if (hidden)
            return;

        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        // A negative sequence entry marks a step that draws nothing.
        int frame = sequence[frameIndex] + frameOffset;
        if (sequence[frameIndex] < 0)
            return;

        // Skips drawing when the frame box misses the clip. Otherwise the strip is shifted left by
        // frame × frameWidth: frame 3, width 16, x 100 puts strip columns 48–63 at 100–115. The
        // caller's clip is restored afterwards.
        if (overlaps(x, x + getWidth(), clipX, clipX + clipW)
                && overlaps(y, y + getHeight(), clipY, clipY + clipH)) {
            graphics.clipRect(x, y, getWidth(), getHeight());
            graphics.drawImage(image, x - (frame * frameWidth), y, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Odd orientations swap width and height here and in getHeight.
     */
    public final int getWidth() {
        return (orientation & 1) == 0 ? frameWidth : frameHeight;
    }

    public final int getHeight() {
        return (orientation & 1) == 0 ? frameHeight : frameWidth;
    }

    public final int getFrameOrigin(int id) {
        return (orientation & 1) == 0 ? frameHeight - boundTop[id] : frameWidth - boundLeft[id];
    }

    public final void setAnchor(int ax, int ay) {
        anchorX = ax;
        anchorY = ay;
    }

    /**
     * lastX and lastY keep the requested point so setOrientation can re-place the sprite. For
     * orientation 2 with px 50, frameWidth 16 and anchorX 4, x becomes 38. Values outside 0–7
     * leave x and y unchanged.
     */
    public final void setPosition(int px, int py) {
        lastX = px;
        lastY = py;
        switch (orientation) {
            case 0:
                x = px - anchorX;
                y = py - anchorY;
                break;
            case 1:
                x = px - anchorY;
                y = py - frameWidth + anchorX;
                break;
            case 2:
                x = px - frameWidth + anchorX;
                y = py - frameHeight + anchorY;
                break;
            case 3:
                x = px - frameHeight + anchorY;
                y = py - anchorX;
                break;
            case 4:
                x = px - frameWidth + anchorX;
                y = py - anchorY;
                break;
            case 5:
                x = px - anchorY;
                y = py - anchorX;
                break;
            case 6:
                x = px - anchorX;
                y = py - frameHeight + anchorY;
                break;
            case 7:
                x = px - frameHeight + anchorY;
                y = py - frameWidth + anchorX;
                break;
        }
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    /**
     * A null argument yields 0..frameCount-1; otherwise the array is copied, so later writes to
     * the caller's array do not reach the sprite. Playback restarts at step 0.
     */
    public final void setSequence(int[] frames) {
        if (frames == null) {
            sequence = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                sequence[i] = i;
            }
        } else {
            sequence = new int[frames.length];
            for (int i = 0; i < sequence.length; i++) {
                sequence[i] = frames[i];
            }
        }
        frameIndex = 0;
    }

    /**
     * Returns the internal array, so writes to it change playback.
     */
    public final int[] getSequence() {
        return sequence;
    }

    public final void setFrame(int id) {
        if (id < 0 || id >= sequence.length)
            return;
        frameIndex = id;
    }

    /**
     * Wraps to step 0 and returns true when a full cycle completes; prevFrame mirrors this at the
     * start.
     */
    public final boolean nextFrame() {
        frameIndex++;
        if (frameIndex >= sequence.length) {
            frameIndex = 0;
            return true;
        }
        return false;
    }

    public final boolean prevFrame() {
        frameIndex--;
        if (frameIndex < 0) {
            frameIndex = sequence.length - 1;
            return true;
        }
        return false;
    }

    /**
     * The value excludes frameOffset, so on its own it is not a bound index.
     */
    public final int getCurrentFrame() {
        return sequence[frameIndex];
    }

    /**
     * These edge methods take a raw bound index, orientation offset included, and measure from the
     * anchor to the box edge.
     */
    public final int getRightEdge(int id) {
        return boundRight[id] - anchorX;
    }

    public final int getLeftEdge(int id) {
        return anchorX - boundLeft[id];
    }

    public final int getTopEdge(int id) {
        return anchorY - boundTop[id];
    }

    public final int getBottomEdge(int id) {
        return boundBottom[id] - anchorY;
    }

    /**
     * Only values listed in animIds are accepted, and the last matching slot sets the offset. Any
     * value different from the current one still re-places the sprite from lastX and lastY.
     */
    public final void setOrientation(int val) {
        if (val != orientation) {
            for (int i = 0; i < animIds.length; i++) {
                if (val == animIds[i]) {
                    orientation = val;
                    frameOffset = i * frameCount;
                }
            }
            setPosition(lastX, lastY);
        }
    }

    public final int getFrameWidth(int id) {
        return boundWidths[id];
    }

    public final void setHidden(boolean value) {
        hidden = value;
    }

    public final boolean isHidden() {
        return hidden;
    }

    /**
     * Compares the bounding boxes of both current frames with the open-range test, so boxes that
     * only touch at an edge do not collide.
     */
    public final boolean collidesWith(Sprite other) {
        if (hidden || other.hidden)
            return false;

        int frame = sequence[frameIndex] + frameOffset;
        int otherFrame = other.sequence[other.frameIndex] + other.frameOffset;
        if (!overlaps(x + boundLeft[frame], x + boundRight[frame], other.x + other.boundLeft[otherFrame], other.x + other.boundRight[otherFrame])
                || !overlaps(y + boundTop[frame], y + boundBottom[frame], other.y + other.boundTop[otherFrame], other.y + other.boundBottom[otherFrame]))
            return false;
        return true;
    }

    /**
     * px, py is a point tested strictly inside the other box: with left 10 and right 20, only 11
     * to 19 count.
     */
    public final boolean collidesWithAt(Sprite other, int px, int py) {
        if (hidden || other.hidden)
            return false;

        int otherFrame = other.sequence[other.frameIndex] + other.frameOffset;
        if (!overlaps(px, px, other.x + other.boundLeft[otherFrame], other.x + other.boundRight[otherFrame])
                || !overlaps(py, py, other.y + other.boundTop[otherFrame], other.y + other.boundBottom[otherFrame]))
            return false;
        return true;
    }

    /**
     * Treats both ranges as open: (0,10) against (10,20) gives false because 10 > 10 fails.
     */
    public final boolean overlaps(int p11, int p12, int p21, int p22) {
        if ((p11 < p22) && (p12 > p21)) {
            return true;
        }
        return false;
    }

    /**
     * Masks off the sign so box edges span 0–255; a stored -1 becomes 255.
     */
    private int readUnsignedByte(DataInputStream input) throws IOException {
        byte value = input.readByte();
        return value & 0xff;
    }
}
