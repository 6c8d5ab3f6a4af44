/*
 * Cuts a horizontal sheet into fixed-width frame images stored by integer index, then builds
 * oriented variants on first request and caches them under the index OR-ed with the orientation
 * bits. The paired flag and name prefix set by the latest loadFrames call steer getFrame.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class FrameCache {
    private Hashtable frames = null;
    private int nextIndex = 0;
    private boolean paired;
    private String baseName;

    /**
     * Returns the first new index, or, if the sheet fails to load, the current index with nothing
     * added. E.g. width 64, frameWidth 8, paired: count is 4, and the partner of frame 1 comes
     * from x 40.
     */
    public final int loadFrames(String resourceBase, int frameWidth, boolean pairedFrames) {
        int startIndex = nextIndex;
        if (frames == null)
            frames = new Hashtable();

        Image sheet = Operation.loadImage(resourceBase + "." + 1);
        baseName = resourceBase;
        if (sheet == null)
            return startIndex;

        int h = sheet.getHeight();
        int count = sheet.getWidth() / frameWidth;
        paired = pairedFrames;
        if (paired)
            count /= 2;

        for (int i = 0; i < count; i++) {
            String name = baseName + String.valueOf(nextIndex);
            Image frame = ImageUtils.createRotatedImage(sheet, i * frameWidth, 0, frameWidth, h, 0, name);
            frames.put(new Integer(nextIndex), frame);
            if (paired) {
                // paired frames sit in the second half of the sheet, keyed with bit 0x100
                String resourceName = baseName + String.valueOf(nextIndex | 0x100);
                Image paired = ImageUtils.createRotatedImage(sheet, (i + count) * frameWidth, 0, frameWidth, h, 0, resourceName);
                frames.put(new Integer(nextIndex | 0x100), paired);
            }
            nextIndex++;
        }

        return startIndex;
    }

    /**
     * On a miss, only bit 0x100 (and only in paired mode) is kept to find the base frame, which is
     * rotated and cached. Tile 8 with orientation 0x101 in paired mode falls back to key 0x108.
     */
    public final Image getFrame(int tile, int orientation) {
        Image result = (Image) frames.get(new Integer(tile | orientation));
        if (result == null) {
            Image source = (Image) frames.get(new Integer(tile | (orientation & (paired ? 256 : 0))));
            if(source == null) return null;

            result = ImageUtils.createRotatedImage(source, 0, 0, source.getWidth(), source.getHeight(), orientation, baseName + String.valueOf(tile | orientation));
            frames.put(new Integer(tile | orientation), result);
        }
        return result;
    }

    public final void clear() {
        // nextIndex is kept, so later loads keep counting on from the last index.
        frames.clear();
        frames = null;
    }
}
