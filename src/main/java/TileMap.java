/*
 * Keeps an off-screen image one tile larger than the screen on every side, filled with 8x8 tiles
 * from a tile sheet, and treats it as a wrap-around ring so scrolling redraws only the strip
 * coming into view. setScroll places the view and fills the whole buffer; setOffset then moves
 * toward a target in steps of at most one tile, redrawing the crossed strip each time, and copies
 * the buffer onto graphics. createBuffer, tileIds, mapTilesW/H, tileImage and graphics must be
 * set before either call. placeSprite draws sprites built from rectangles of a frame image,
 * optionally mirrored, in the same scrolled coordinates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

	/**
	 * Screen size in tiles plus two, in tiles and in pixels.
	 */
	private int bufferTilesW, bufferTilesH, bufferWidth, bufferHeight;
	public short mapTilesW, mapTilesH;
	public static byte tileSize = 8;
	/**
	 * View position in map pixels; tileScrollX/Y mark where the buffer contents start, normally 8
	 * pixels behind.
	 */
	public short scrollX, scrollY;
	private short tileScrollX, tileScrollY;
	public byte mode = 0, spriteAnchorX, spriteAnchorY;
	public Image[] spriteImages;
	public Image tileImage;
	public Graphics graphics;
	private Graphics bufferGraphics;
	private Image buffer;
	/**
	 * tileIds holds map tiles row by row, mapTilesW per row. spriteStarts gives each sequence's
	 * first index into spriteParts, which holds 6 shorts per part.
	 */
	public static short[] tileIds = null, spriteStarts, spriteParts;
	public short[] layerC, layerB, layerA;
	public int gap1, tick = 0;

	public TileMap(short screenWidth, short screenHeight) {
		int tilesScreenW = screenWidth >> 3, tilesScreenH = screenHeight >> 3;
		bufferTilesW = tilesScreenW + 2; bufferTilesH = tilesScreenH + 2;
		// A 128x160 screen gives 16x20 tiles, an 18x22-tile buffer and 144x176 pixels.
		bufferWidth = bufferTilesW << 3; bufferHeight = bufferTilesH << 3;
	}

	public void createBuffer() {
		// The old image is dropped first so it is no longer referenced while the new one is
		// allocated.
		releaseBuffer();
		buffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = buffer.getGraphics();
	}

	public void releaseBuffer() { buffer = null; bufferGraphics = null; }

	// The buffer is used as a ring: positions before the wrap point map to the next block of map tiles
	private void drawTiles(int destX, int destY, int areaWidth, int areaHeight, int layerOffset) {
		// lastTileX/Y is the slot where the ring wraps; slots before it show the next block of
		// bufferTilesW or bufferTilesH map tiles, and baseTileX/Y is the map tile at slot 0 before
		// wrapping.
		int lastTileX = (tileScrollX >> 3) % bufferTilesW, lastTileY = (tileScrollY >> 3) % bufferTilesH;
		// During a sub-tile scroll the wrap column is refreshed a few rows at a time: with
		// bufferTilesH 22 and 3 pixels scrolled, pixelOffsetX is 8, so rows 0-7 of that column
		// already show the new tile. pixelOffsetY does the same across columns of the wrap row.
		int pixelOffsetX = ((tileScrollX & 7) * bufferTilesH) >> 3, pixelOffsetY = ((tileScrollY & 7) * bufferTilesW) >> 3;
		int baseTileX = (tileScrollX >> 3) - lastTileX, baseTileY = (tileScrollY >> 3) - lastTileY;
		int rowHeight, columnWidth;
		// The area is cut into pieces that never cross a tile edge, and positions wrap back to 0
		// at bufferWidth or bufferHeight.
		for (int y = destY; areaHeight > 0; areaHeight -= rowHeight) {
			rowHeight = 8 - (y & 7); if (rowHeight > areaHeight) rowHeight = areaHeight;
			for (int x = destX, remainingWidth = areaWidth; remainingWidth > 0; remainingWidth -= columnWidth) {
				columnWidth = 8 - (x & 7); if (columnWidth > remainingWidth) columnWidth = remainingWidth;
				int tileX = baseTileX + (x >> 3), tileY = baseTileY + (y >> 3);
				if (x >> 3 < lastTileX || (x >> 3 == lastTileX && y >> 3 < pixelOffsetX)) tileX += bufferTilesW;
				if (y >> 3 < lastTileY || (y >> 3 == lastTileY && x >> 3 < pixelOffsetY)) tileY += bufferTilesH;
				int tileIndex = tileX + tileY * mapTilesW; short sourceTile = tileIds[tileIndex];
				// With a non-zero layerOffset, a tile is redrawn only if it differs from the tile
				// that held the same slot before the scroll; setOffset passes plus or minus
				// bufferTilesW for columns and mapTilesW*bufferTilesH for rows.
				if (layerOffset == 0 || sourceTile != tileIds[tileIndex + layerOffset]) {
					bufferGraphics.setClip(x, y, columnWidth, rowHeight);
					// The sheet is 32 tiles across: bits 0-4 give the column and bits 5-8 the row,
					// so tile 37 draws the sheet at -40, -8 from the tile corner, clipped to the
					// piece.
					bufferGraphics.drawImage(tileImage, (x & ~7) - ((sourceTile & 31) << 3), (y & ~7) - ((sourceTile & 480) >> 2), Graphics.LEFT | Graphics.TOP);
				} x += columnWidth; if (x >= bufferWidth) x -= bufferWidth;
			} y += rowHeight; if (y >= bufferHeight) y -= bufferHeight;
		}
	}

	private int clamp(int value, int minimum, int maximum) {
		if (value < minimum) return minimum; if (value > maximum) return maximum;
		return value;
	}

	public void setScroll(int x, int y) {
		// With a 64-tile map and a 144-pixel buffer, scrollX is held to 0..384 and tileScrollX to
		// 0..368.
		scrollX = (short) clamp(x, 0, mapTilesW * 8 - bufferWidth + 16);
		scrollY = (short) clamp(y, 0, mapTilesH * 8 - bufferHeight + 16);
		// tileScrollX trails by 8, leaving a spare tile on the left and top; the whole buffer is
		// then redrawn with no comparison.
		tileScrollX = (short) clamp(x - 8, 0, mapTilesW * 8 - bufferWidth);
		tileScrollY = (short) clamp(y - 8, 0, mapTilesH * 8 - bufferHeight); drawTiles(0, 0, bufferWidth, bufferHeight, 0);
	}

	/**
	 * Horizontal then vertical, each step stops at the next tile boundary, so one drawTiles call
	 * covers at most one crossing strip. The buffer is then drawn up to four times at
	 * -scrollX%bufferWidth and -scrollY%bufferHeight so its wrapped parts line up on screen.
	 */
	public void setOffset(int x, int y) {
		int desiredScrollX = clamp(x, 0, mapTilesW * 8 - bufferWidth + 16);
		while (scrollX > desiredScrollX) {
			// Distance down to the previous multiple of 8, a full 8 when already on one: scrollX
			// 20 steps 4 and scrollX 16 steps 8.
			int scrollAmount = scrollX - ((scrollX - 1) & ~7);
			if (scrollAmount > scrollX - desiredScrollX) scrollAmount = scrollX - desiredScrollX;
			// The buffer origin moves only between 8 and 8 below the limit; nearer the map edges
			// the view slides over the spare border instead.
			scrollX -= scrollAmount; if (scrollX >= 8 && scrollX < mapTilesW * 8 - bufferWidth + 8) {
				// destX1..destX2 is the band of pixel rows, in whole tiles, refreshed in the wrap
				// column: going from offset 0 to 3 with bufferTilesH 22 covers rows 0 to 64.
				tileScrollX -= scrollAmount; int destX1 = ((tileScrollX & 7) * bufferTilesH) & ~7, destX2 = (((tileScrollX & 7) + scrollAmount) * bufferTilesH) & ~7;
				drawTiles((tileScrollX & ~7) % bufferWidth, destX1, 8, destX2 - destX1, bufferTilesW);
			}
		}
		while (scrollX < desiredScrollX) {
			// Distance up to the next multiple of 8: scrollX 20 steps 4 and scrollX 16 steps 8.
			int scrollAmount = ((scrollX + 8) & ~7) - scrollX;
			if (scrollAmount > desiredScrollX - scrollX) scrollAmount = desiredScrollX - scrollX;
			scrollX += scrollAmount; if (scrollX > 8 && scrollX <= mapTilesW * 8 - bufferWidth + 8) {
				int destX1 = ((tileScrollX & 7) * bufferTilesH) & ~7, destX2 = (((tileScrollX & 7) + scrollAmount) * bufferTilesH) & ~7;
				// The band and column come from the old offset, since that slot becomes the
				// incoming column after the move.
				short oldTileScrollX = tileScrollX; tileScrollX += scrollAmount;
				drawTiles((oldTileScrollX & ~7) % bufferWidth, destX1, 8, destX2 - destX1, -bufferTilesW);
			}
		}
		int desiredScrollY = clamp(y, 0, mapTilesH * 8 - bufferHeight + 16);
		while (scrollY > desiredScrollY) {
			int scrollAmount = scrollY - ((scrollY - 1) & ~7);
			if (scrollAmount > scrollY - desiredScrollY) scrollAmount = scrollY - desiredScrollY;
			scrollY -= scrollAmount; if (scrollY >= 8 && scrollY < mapTilesH * 8 - bufferHeight + 8) {
				tileScrollY -= scrollAmount; int destY1 = ((tileScrollY & 7) * bufferTilesW) & ~7, destY2 = (((tileScrollY & 7) + scrollAmount) * bufferTilesW) & ~7;
				// For rows the band runs across columns, and the comparison distance is
				// bufferTilesH map rows.
				drawTiles(destY1, (tileScrollY & ~7) % bufferHeight, destY2 - destY1, 8, mapTilesW * bufferTilesH);
			}
		}
		while (scrollY < desiredScrollY) {
			int scrollAmount = ((scrollY + 8) & ~7) - scrollY;
			if (scrollAmount > desiredScrollY - scrollY) scrollAmount = desiredScrollY - scrollY;
			scrollY += scrollAmount; if (scrollY > 8 && scrollY <= mapTilesH * 8 - bufferHeight + 8) {
				int destY1 = ((tileScrollY & 7) * bufferTilesW) & ~7, destY2 = (((tileScrollY & 7) + scrollAmount) * bufferTilesW) & ~7;
				short oldTileScrollY = tileScrollY; tileScrollY += scrollAmount;
				drawTiles(destY1, (oldTileScrollY & ~7) % bufferHeight, destY2 - destY1, 8, -mapTilesW * bufferTilesH);
			}
		} for (int drawY = -scrollY % bufferHeight; drawY < bufferHeight - 16; drawY += bufferHeight)
			for (int drawX = -scrollX % bufferWidth; drawX < bufferWidth - 16; drawX += bufferWidth)
				graphics.drawImage(buffer, drawX, drawY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Map coordinates become screen ones by subtracting the scroll and the anchor, and each part
	 * of the sequence is drawn from spriteImages[frame]. Any exception, such as a bad index,
	 * silently ends the sprite.
	 */
	public void placeSprite(short renderX, short renderY, int sequence, byte frame, byte flipped) {
		try {
			renderX -= scrollX + (flipped == 0 ? spriteAnchorX : spriteAnchorX);
			renderY -= scrollY + spriteAnchorY;
			int nextOffset;
			// The last sequence runs to the end of spriteParts; others end where the next begins.
			if (sequence == spriteStarts.length - 1) nextOffset = spriteParts.length;
			else nextOffset = spriteStarts[sequence + 1];
			// Each part is source x, source y, destination x, destination y, width and height,
			// with the destination relative to the anchored position.
			for (short currentOffset = spriteStarts[sequence]; currentOffset < nextOffset; currentOffset += 6) {
				if (flipped != 0) {
					// Mirrored parts are drawn one pixel column at a time
					int destX = renderX + spriteParts[currentOffset + 2], destY = renderY + spriteParts[currentOffset + 3];
					short width = spriteParts[currentOffset + 4], height = spriteParts[currentOffset + 5];
					int imageX = renderX + spriteParts[currentOffset + 2] - spriteParts[currentOffset + 0], imageY = renderY + spriteParts[currentOffset + 3] - spriteParts[currentOffset + 1];
					// mirroredX reflects the part about spriteAnchorX: a part at x 2 with width 4
					// and anchor 8 lands at local x 10.
					int mirroredX = renderX + (spriteAnchorX + (spriteAnchorX - spriteParts[currentOffset + 2])) - width + 0, mirroredOffset = width + (renderX + spriteParts[currentOffset + 2] - mirroredX);
					int rightEdge = mirroredX + width / 2, halfWidth = width / 2;
					// Each pass draws one column from each half, shifting the image two pixels per
					// column, so screen column mirroredX+step shows source column srcX+width-1-step
					// and the part appears reversed.
					for (int column = mirroredX, step = 0; column < rightEdge; column++, step++) {
						graphics.setClip(column, destY, 1, height);
						graphics.drawImage(spriteImages[frame], imageX + 1 + 2 * step - mirroredOffset, imageY, Graphics.LEFT | Graphics.TOP);
						graphics.setClip(mirroredX + halfWidth + step, destY, 1, height);
						graphics.drawImage(spriteImages[frame], imageX + 1 + 2 * (halfWidth + step) - mirroredOffset, imageY, Graphics.LEFT | Graphics.TOP);
					}
				} else {
					// Unmirrored parts clip to the destination rectangle and offset the image so
					// the source corner lands on it.
					graphics.setClip(renderX + spriteParts[currentOffset + 2], renderY + spriteParts[currentOffset + 3], spriteParts[currentOffset + 4], spriteParts[currentOffset + 5]);
					graphics.drawImage(spriteImages[frame], renderX + spriteParts[currentOffset + 2] - spriteParts[currentOffset + 0], renderY + spriteParts[currentOffset + 3] - spriteParts[currentOffset + 1], Graphics.LEFT | Graphics.TOP);
				}
			}
		} catch (Exception exception) {}
	}
}
