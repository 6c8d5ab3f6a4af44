/*
 * Loads a tile map and its tile images, draws the visible part with a scroll offset, and answers
 * collision queries at world pixel positions. Each map byte packs a type in its low five bits, two
 * rotation bits and a horizontal flip bit. The constructor resolves each distinct byte to an image
 * once, using either a per-tile file or a transformed frame. tileAt and getTileType find the byte
 * under a point, let certain actors and the checkpoint limiter override it, and test the tile's
 * collision polygon; the type lists from setBlockers drive the type checks.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	private final int tileWidth;
	private final int tileHeight;
	private int mapWidth;
	private int mapHeight;
	/**
	 * Set by tileAt and checkHit to -1 for no override, 15 for an actor hit or 32 for the
	 * checkpoint limiter; shared by all maps.
	 */
	public static int lastHit;
	/**
	 * Indexed by the whole tile byte (0-255), so each rotation and flip combination gets its own
	 * image.
	 */
	Image[] tileImages;
	/**
	 * Stored row-major, with mapWidth bytes per row.
	 */
	byte[] tileIndices = null;
	private int scrollX = 0;
	private int scrollY = 0;
	private int offsetX;
	private int offsetY;
	private int viewWidth;
	private int viewHeight;
	private int[] ownImageTiles;
	private int[] floorTiles;
	private int[] ladderTiles;
	private int[] solidTiles;
	/**
	 * Per-type polygon vertices in tile-local pixels; a null entry makes the whole tile report its
	 * type.
	 */
	private byte[][] polyX;
	private byte[][] polyY;
	private Image overlay;
	private int scrollDelta = 0;

	public TileMap(String tileset, String mapName, boolean pairedFrames, String imagePrefix, int frameWidth, int left, int top, int right, int bottom, int[] tiles0, int[] ownImageTiles, int[] floorTiles, int[] ladderTiles, int[] tiles4, int[] tiles5, int[] solidTiles, int[] tiles7, int[] tiles8, int[] tiles9, byte[][] polygonsX, byte[][] polygonsY) {
		FrameCache frameCache = new FrameCache();
		// Must run before the image loop, because hasOwnImage reads ownImageTiles.
		this.setBlockers(tiles0, ownImageTiles, floorTiles, ladderTiles, tiles4, tiles5, solidTiles, tiles7, tiles8, tiles9);
		frameCache.loadFrames(tileset, frameWidth, pairedFrames);
		// The whole map uses the size of frame 0.
		this.tileWidth = frameCache.getFrame(0, 0).getWidth();
		this.tileHeight = frameCache.getFrame(0, 0).getHeight();
		TileMap.lastHit = -1;
		DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(mapName));
		try {
			// Map resource: signed-short width, signed-short height, then width*height tile bytes.
			this.mapWidth = dataInputStream.readShort();
			this.mapHeight = dataInputStream.readShort();
			this.tileIndices = new byte[this.mapWidth * this.mapHeight];
			dataInputStream.readFully(this.tileIndices, 0, this.mapWidth * this.mapHeight);
			dataInputStream.close();
			dataInputStream = null;
			System.gc();
		}
		catch (Exception exception) {
			try {
				dataInputStream.close();
				System.gc();
			}
			catch (Exception exception2) {
			}
		}
		this.tileImages = new Image[256];
		for (int i = 0; i < this.mapWidth * this.mapHeight; ++i) {
			int tile = this.tileIndices[i] & 255;
			if (this.tileImages[tile] != null) continue;
			int type = tile & 31;
			// Bits 5 and 6 move to bits 8 and 9, the rotation field of ImageUtils' transform
			// format; byte 64 gives 512, a half turn.
			int transform = (tile & 96) << 3;
			if (imagePrefix != null && this.hasOwnImage(type)) {
				// Example: byte 163 (128 + 32 + 3) gives type 3 and variant 1 + 4 = 5, which loads
				// "/" + prefix + "3_5.png".
				int variant = (tile & 96) >> 5;
				if ((tile & 128) == 128) {
					variant += 4;
				}
				this.tileImages[tile] = Operation.loadImage("/" + imagePrefix + type + "_" + variant + ".png");
				continue;
			}
			if ((tile & 128) == 128) {
				transform |= DirectGraphics.FLIP_HORIZONTAL;
			}
			// Other tiles get a frame for their type, with bit 7 adding a horizontal flip.
			this.tileImages[tile] = frameCache.getFrame(type, transform);
		}
		this.offsetX = left;
		this.offsetY = top;
		this.viewWidth = right - left;
		this.viewHeight = bottom - top;
		frameCache.clear();
		this.polyX = polygonsX;
		this.polyY = polygonsY;
	}

	public final void setOverlay(String path) {
		this.overlay = Operation.loadImage(path);
	}

	public final void paint(Graphics graphics) {
		int x;
		// The vertical start uses scrollY alone, while the horizontal start uses scrollX plus
		// offsetX.
		int row = this.scrollY / this.tileHeight;
		int tileY = -(this.scrollY % this.tileHeight);
		int y0 = tileY + this.offsetY;
		int index = row * this.mapWidth;
		int firstCol = (this.scrollX + this.offsetX) / this.tileWidth;
		// With 16-pixel tiles, a sum of 40 gives column 2 at x0 -8. A sum of -8 gives column 0
		// with x0 8, which the correction below turns into column -1 at -8, keeping x0 at or left
		// of zero.
		int x0 = -((this.scrollX + this.offsetX) % this.tileWidth);
		if (x0 > 0) {
			x0 -= this.tileWidth;
			--firstCol;
		}
		if (this.overlay != null) {
			// The inclusive bound adds one copy to cover the remainder; a 128-pixel canvas with a
			// 40-pixel overlay draws four copies.
			for (int i = 0; i <= GameLoop.getCanvas().getWidth() / this.overlay.getWidth(); ++i) {
				graphics.drawImage(this.overlay, i * this.overlay.getWidth(), 13, Graphics.LEFT | Graphics.TOP);
			}
		} else {
			graphics.setColor(6710886);
			graphics.fillRect(0, 0, 128, 128);
		}
		int bottom = this.offsetY + this.viewHeight;
		int right = this.offsetX + this.viewWidth;
		int y = y0;
		while (y < bottom) {
			int col = firstCol;
			for (x = x0; x < right; x += this.tileWidth) {
				int tile;
				// Cells outside the map and tile 0 are skipped, so the background shows through.
				if (col >= 0 && row >= 0 && col < this.mapWidth && row < this.mapHeight && (tile = this.tileIndices[index + col] & 255) != 0) {
					graphics.drawImage(this.tileImages[tile], x, y, Graphics.LEFT | Graphics.TOP);
				}
				++col;
			}
			y += this.tileHeight;
			index += this.mapWidth;
			++row;
		}
	}

	public final void setScroll(int x, int y) {
		if (this.scrollX != x) {
			// Accumulates horizontal movement as old minus new; moving from 10 to 14 adds -4.
			// setScrollY does not change it.
			this.scrollDelta += this.scrollX - x;
		}
		this.scrollX = x;
		this.scrollY = y;
	}

	public final void setScrollY(int y) {
		this.scrollY = y;
	}

	public final int getTileWidth() {
		return this.tileWidth;
	}

	public final int getMapWidth() {
		return this.mapWidth;
	}

	public final int getMapHeight() {
		return this.mapHeight;
	}

	public final int getScrollX() {
		return this.scrollX;
	}

	public final int getScrollY() {
		return this.scrollY;
	}

	public final void setBlockers(int[] tiles0, int[] ownImageTiles, int[] floorTiles, int[] ladderTiles, int[] tiles4, int[] tiles5, int[] solidTiles, int[] tiles7, int[] tiles8, int[] tiles9) {
		// Only these four lists are kept; the other arguments are not stored.
		this.ownImageTiles = ownImageTiles;
		this.floorTiles = floorTiles;
		this.ladderTiles = ladderTiles;
		this.solidTiles = solidTiles;
	}

	private boolean containsTile(int[] tiles, int tile) {
		// -1 means no tile, and a null list matches nothing.
		if (tiles == null || tile == -1) {
			return false;
		}
		// Rotation and flip bits are masked off, so the lists hold types 0-31.
		int type = tile & 31;
		for (int i = 0; i < tiles.length; ++i) {
			if (type != tiles[i]) continue;
			return true;
		}
		return false;
	}

	public final boolean hasOwnImage(int tile) {
		return this.containsTile(this.ownImageTiles, tile);
	}

	public final boolean isFloor(int tile) {
		return this.containsTile(this.floorTiles, tile);
	}

	public final boolean isLadder(int tile) {
		return this.containsTile(this.ladderTiles, tile);
	}

	public final boolean isSolid(int tile) {
		return this.containsTile(this.solidTiles, tile);
	}

	public final boolean checkHit(int x, int y) {
		int left = 0;
		int bottom = 0;
		int right = 0;
		int top = 0;
		int i = 0;
		while (i < GameLoop.actorCount) {
			// An actor's box runs from x minus the frame's left edge to x plus its right edge,
			// with both ends excluded. Vertically it runs from state[3] + 1 minus the top edge to
			// that value plus the bottom edge, with both ends included.
			if (GameLoop.actors[i] != null && GameLoop.actors[i].state[0] == 15) {
				Sprite sprite = GameLoop.actors[i].getSprite();
				left = GameLoop.actors[i].state[2];
				bottom = GameLoop.actors[i].state[3] + 1;
				right = left + sprite.getRightEdge(sprite.getCurrentFrame());
				left -= sprite.getLeftEdge(sprite.getCurrentFrame());
				top = bottom - sprite.getTopEdge(sprite.getCurrentFrame());
				bottom += sprite.getBottomEdge(sprite.getCurrentFrame());
				if (x > left && x < right && y >= top && y <= bottom) {
					TileMap.lastHit = GameLoop.actors[i].state[0];
					return true;
				}
			}
			++i;
		}
		// The limiter box uses frame 0 with the same rules; actors are checked first, so an actor
		// hit wins.
		right = PlayLevel.checkpointLimiter.getX() + PlayLevel.checkpointLimiter.getRightEdge(0);
		left = PlayLevel.checkpointLimiter.getX() - PlayLevel.checkpointLimiter.getLeftEdge(0);
		top = PlayLevel.checkpointLimiter.getY() - PlayLevel.checkpointLimiter.getTopEdge(0);
		bottom = PlayLevel.checkpointLimiter.getY() + PlayLevel.checkpointLimiter.getBottomEdge(0);
		if (x > left && x < right && y >= top && y <= bottom) {
			TileMap.lastHit = 32;
			return true;
		}
		return false;
	}

	public final int getTileType(int x, int y) {
		// Negative positions are rejected here because tileAt's division would round small
		// negatives to column or row 0.
		if (x >= 0 && y >= 0) {
			int tile = 0;
			if ((tile = this.tileAt(x, y)) == -1) {
				return -1;
			}
			// Masking with 255 removes the sign of bytes with bit 7 set. Flag bit 0 is the tile's
			// bit 5, flag bit 1 its bit 6, and flag bit 2 its flip bit.
			int flags = (tile & 255) >> 5;
			int type = tile & 31;
			// Both local coordinates are taken modulo tileWidth. If the type has a polygon, a
			// point outside it gives 0 instead of the type.
			if (this.polyX == null || this.polyX[type] == null || this.pointInPolygon(x % this.tileWidth, y % this.tileWidth, this.polyX[type], this.polyY[type], flags)) {
				return type;
			}
			return 0;
		}
		return -1;
	}

	public final int tileAt(int x, int y) {
		TileMap.lastHit = -1;
		// Bounds are tested in tile units, so positions past the map edge return -1.
		if (x / this.tileWidth >= 0 && y / this.tileHeight >= 0 && x / this.tileWidth < this.mapWidth && y / this.tileHeight < this.mapHeight) {
			// Only lastHit 15 or 32 replaces the map byte; any other result falls through to the
			// stored tile.
			if (this.checkHit(x, y)) {
				switch (TileMap.lastHit) {
				case 15: {
					return GameLoop.doorTile;
				}
				case 32: {
					return GameLoop.barrierTile;
				}
				}
			}
			// The byte comes back signed, so tiles with bit 7 set are negative here.
			return this.tileIndices[y / this.tileHeight * this.mapWidth + x / this.tileWidth];
		}
		return -1;
	}

	// tests a point against a tile's collision polygon after applying the tile's flip/rotate flags
	private boolean pointInPolygon(int x, int y, byte[] xs, byte[] ys, int flags) {
		int inside = 0;
		// Bit 1 mirrors y and toggles the x mirror below, so on its own it amounts to a half turn.
		if ((flags & 2) != 0) {
			y = this.tileWidth - y - 1;
			flags ^= 4;
		}
		if ((flags & 4) != 0) {
			x = this.tileWidth - x - 1;
		}
		// Bit 0 turns the point a quarter turn, so (x, y) becomes (tileWidth - 1 - y, x).
		if ((flags & 1) != 0) {
			int swap = x;
			x = this.tileWidth - y - 1;
			y = swap;
		}
		int i = 0;
		while (i < xs.length) {
			// The last vertex wraps back to the first to close the polygon.
			int next = i < xs.length - 1 ? i + 1 : 0;
			// Counts edges with a non-positive cross product; the point is inside only if every
			// edge agrees, with points on an edge counting as inside. For (0,0), (0,15), (15,15),
			// (15,0), the point (5,5) scores -75, -150, -150 and -75, so it is inside.
			inside += (y - ys[i]) * (xs[next] - xs[i]) - (x - xs[i]) * (ys[next] - ys[i]) <= 0 ? 1 : 0;
			++i;
		}
		if (inside == xs.length) {
			return true;
		}
		return false;
	}

	public final void release() {
		if (this.tileImages != null) {
			for (int i = 0; i < this.tileImages.length; ++i) {
				this.tileImages[i] = null;
			}
		}
		// tileIndices is kept, so tile lookups still work after release.
		this.tileImages = null;
		this.overlay = null;
	}
}
