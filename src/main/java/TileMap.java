import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	private final int tileWidth;
	private final int tileHeight;
	private int mapWidth;
	private int mapHeight;
	public static int lastHit;
	Image[] tileImages;
	byte[] tileIndices = null;
	private int scrollX = 0;
	private int scrollY = 0;
	private int offsetX;
	private int offsetY;
	private int extraWidth;
	private int extraHeight;
	private int[] topBlockers;
	private int[] bottomBlockers;
	private int[] leftBlockers;
	private int[] rightBlockers;
	private byte[][] polyX;
	private byte[][] polyY;
	private Image overlay;
	private int scrollDelta = 0;

	public TileMap(String string, String string2, boolean bl, String string3, int n, int n2, int n3, int n4, int n5, int[] tiles0, int[] topTiles, int[] bottomTiles, int[] leftTiles, int[] tiles4, int[] tiles5, int[] rightTiles, int[] tiles7, int[] tiles8, int[] tiles9, byte[][] polygonsX, byte[][] polygonsY) {
		FrameCache frameCache = new FrameCache();
		this.setBlockers(tiles0, topTiles, bottomTiles, leftTiles, tiles4, tiles5, rightTiles, tiles7, tiles8, tiles9);
		frameCache.loadFrames(string, n, bl);
		this.tileWidth = frameCache.getFrame(0, 0).getWidth();
		this.tileHeight = frameCache.getFrame(0, 0).getHeight();
		TileMap.lastHit = -1;
		DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(string2));
		try {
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
			int n6 = this.tileIndices[i] & 255;
			if (this.tileImages[n6] != null) continue;
			int n7 = n6 & 31;
			int n8 = (n6 & 96) << 3;
			if (string3 != null && this.isBlockedUp(n7)) {
				int n9 = (n6 & 96) >> 5;
				if ((n6 & 128) == 128) {
					n9 += 4;
				}
				this.tileImages[n6] = Operation.loadImage("/" + string3 + n7 + "_" + n9 + ".png");
				continue;
			}
			if ((n6 & 128) == 128) {
				n8 |= DirectGraphics.FLIP_HORIZONTAL;
			}
			this.tileImages[n6] = frameCache.getFrame(n7, n8);
		}
		this.offsetX = n2;
		this.offsetY = n3;
		this.extraWidth = n4 - n2;
		this.extraHeight = n5 - n3;
		frameCache.clear();
		this.polyX = polygonsX;
		this.polyY = polygonsY;
	}

	public final void setOverlay(String string) {
		this.overlay = Operation.loadImage(string);
	}

	public final void paint(Graphics graphics) {
		int n;
		int n2 = this.scrollY / this.tileHeight;
		int n3 = -(this.scrollY % this.tileHeight);
		int n4 = n3 + this.offsetY;
		int n5 = n2 * this.mapWidth;
		int n6 = (this.scrollX + this.offsetX) / this.tileWidth;
		int n7 = -((this.scrollX + this.offsetX) % this.tileWidth);
		if (n7 > 0) {
			n7 -= this.tileWidth;
			--n6;
		}
		if (this.overlay != null) {
			for (int i = 0; i <= GameLoop.getCanvas().getWidth() / this.overlay.getWidth(); ++i) {
				graphics.drawImage(this.overlay, i * this.overlay.getWidth(), 13, Graphics.LEFT | Graphics.TOP);
			}
		} else {
			graphics.setColor(6710886);
			graphics.fillRect(0, 0, 128, 128);
		}
		int n8 = this.offsetY + this.extraHeight;
		int n9 = this.offsetX + this.extraWidth;
		int n10 = n4;
		while (n10 < n8) {
			int n11 = n6;
			for (n = n7; n < n9; n += this.tileWidth) {
				int n12;
				if (n11 >= 0 && n2 >= 0 && n11 < this.mapWidth && n2 < this.mapHeight && (n12 = this.tileIndices[n5 + n11] & 255) != 0) {
					graphics.drawImage(this.tileImages[n12], n, n10, Graphics.LEFT | Graphics.TOP);
				}
				++n11;
			}
			n10 += this.tileHeight;
			n5 += this.mapWidth;
			++n2;
		}
	}

	public final void setScroll(int n, int n2) {
		if (this.scrollX != n) {
			this.scrollDelta += this.scrollX - n;
		}
		this.scrollX = n;
		this.scrollY = n2;
	}

	public final void setScrollY(int n) {
		this.scrollY = n;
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

	public final void setBlockers(int[] tiles0, int[] topTiles, int[] bottomTiles, int[] leftTiles, int[] tiles4, int[] tiles5, int[] rightTiles, int[] tiles7, int[] tiles8, int[] tiles9) {
		this.topBlockers = topTiles;
		this.bottomBlockers = bottomTiles;
		this.leftBlockers = leftTiles;
		this.rightBlockers = rightTiles;
	}

	private boolean containsTile(int[] tiles, int n) {
		if (tiles == null || n == -1) {
			return false;
		}
		int n2 = n & 31;
		for (int i = 0; i < tiles.length; ++i) {
			if (n2 != tiles[i]) continue;
			return true;
		}
		return false;
	}

	public final boolean isBlockedUp(int n) {
		return this.containsTile(this.topBlockers, n);
	}

	public final boolean isBlockedDown(int n) {
		return this.containsTile(this.bottomBlockers, n);
	}

	public final boolean isBlockedLeft(int n) {
		return this.containsTile(this.leftBlockers, n);
	}

	public final boolean isBlockedRight(int n) {
		return this.containsTile(this.rightBlockers, n);
	}

	public final boolean checkHit(int n, int n2) {
		int n3 = 0;
		int n4 = 0;
		int n5 = 0;
		int n6 = 0;
		int n7 = 0;
		while (n7 < GameLoop.actorCount) {
			if (GameLoop.actors[n7] != null && GameLoop.actors[n7].state[0] == 15) {
				Sprite sprite = GameLoop.actors[n7].getSprite();
				n3 = GameLoop.actors[n7].state[2];
				n4 = GameLoop.actors[n7].state[3] + 1;
				n5 = n3 + sprite.getRightEdge(sprite.getCurrentFrame());
				n3 -= sprite.getLeftEdge(sprite.getCurrentFrame());
				n6 = n4 - sprite.getTopEdge(sprite.getCurrentFrame());
				n4 += sprite.getBottomEdge(sprite.getCurrentFrame());
				if (n > n3 && n < n5 && n2 >= n6 && n2 <= n4) {
					TileMap.lastHit = GameLoop.actors[n7].state[0];
					return true;
				}
			}
			++n7;
		}
		n5 = PlayLevel.checkpointLimiter.getX() + PlayLevel.checkpointLimiter.getRightEdge(0);
		n3 = PlayLevel.checkpointLimiter.getX() - PlayLevel.checkpointLimiter.getLeftEdge(0);
		n6 = PlayLevel.checkpointLimiter.getY() - PlayLevel.checkpointLimiter.getTopEdge(0);
		n4 = PlayLevel.checkpointLimiter.getY() + PlayLevel.checkpointLimiter.getBottomEdge(0);
		if (n > n3 && n < n5 && n2 >= n6 && n2 <= n4) {
			TileMap.lastHit = 32;
			return true;
		}
		return false;
	}

	public final int getTileType(int n, int n2) {
		if (n >= 0 && n2 >= 0) {
			int n3 = 0;
			if ((n3 = this.tileAt(n, n2)) == -1) {
				return -1;
			}
			int n4 = (n3 & 255) >> 5;
			int n5 = n3 & 31;
			if (this.polyX == null || this.polyX[n5] == null || this.pointInPolygon(n % this.tileWidth, n2 % this.tileWidth, this.polyX[n5], this.polyY[n5], n4)) {
				return n5;
			}
			return 0;
		}
		return -1;
	}

	public final int tileAt(int n, int n2) {
		TileMap.lastHit = -1;
		if (n / this.tileWidth >= 0 && n2 / this.tileHeight >= 0 && n / this.tileWidth < this.mapWidth && n2 / this.tileHeight < this.mapHeight) {
			if (this.checkHit(n, n2)) {
				switch (TileMap.lastHit) {
				case 15: {
					return GameLoop.itemTypeA;
				}
				case 32: {
					return GameLoop.itemTypeB;
				}
				}
			}
			return this.tileIndices[n2 / this.tileHeight * this.mapWidth + n / this.tileWidth];
		}
		return -1;
	}

	// tests a point against a tile's collision polygon after applying the tile's flip/rotate flags
	private boolean pointInPolygon(int n, int n2, byte[] xs, byte[] ys, int n3) {
		int n4 = 0;
		if ((n3 & 2) != 0) {
			n2 = this.tileWidth - n2 - 1;
			n3 ^= 4;
		}
		if ((n3 & 4) != 0) {
			n = this.tileWidth - n - 1;
		}
		if ((n3 & 1) != 0) {
			int n5 = n;
			n = this.tileWidth - n2 - 1;
			n2 = n5;
		}
		int n6 = 0;
		while (n6 < xs.length) {
			int n7 = n6 < xs.length - 1 ? n6 + 1 : 0;
			n4 += (n2 - ys[n6]) * (xs[n7] - xs[n6]) - (n - xs[n6]) * (ys[n7] - ys[n6]) <= 0 ? 1 : 0;
			++n6;
		}
		if (n4 == xs.length) {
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
		this.tileImages = null;
		this.overlay = null;
	}
}
