/*
 * Draws a scrolling view from static state: a black clear, a slower far background, then the map
 * tiles from tileMap. paint turns the world position into a starting map cell and a sub-tile pixel
 * offset. paintTiles then walks the visible cells, cutting each tile from a four-column atlas with
 * a clip rectangle. All working values are static fields shared across calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledBackground {

    /**
     * Two more than fit whole, covering the division's remainder and the partial tile exposed by
     * the negative offset.
     */
    public static int tilesAcross = (GameResources.screenWidth / GameResources.margin) + 2;
    public static int tilesDown = (GameResources.screenHeight / GameResources.margin) + 2;
    public static int tileWidth = GameResources.margin;
    public static int tileHeight = GameResources.margin;
    public static int halfTileWidth = GameResources.margin >> 1;
    public static int halfTileHeight = GameResources.margin >> 1;
    public static int scale = 1639;
    public static Image tileImage;
    /**
     * Indexed [col][row]; a value of 0 or less marks an empty cell.
     */
    public static int[][] tileMap = new int[64][64];
    private static int mapX;
    private static int mapY;
    private static int offsetX;
    private static int offsetY;
    private static int scrollX;
    private static int scrollY;
    public static int clipDx;
    public static int clipDy;
    public static int clipOffX;
    public static int clipOffY;
    public static int col;
    public static int row;
    public static int drawX;
    public static int drawY;
    public static int tile;
    public static int subCol;
    public static int subRow;

    public static void paint(Graphics g, int x, int y) {
        // Fixed-point scaling: multiply by scale, then shift right 16. For example, x = 400 gives
        // 655600 >> 16 = 10.
        mapX = x * TiledBackground.scale >> 16;
        mapY = y * TiledBackground.scale >> 16;
        // The remainder is negated so the first column starts partly left of the screen and tiles
        // slide smoothly between whole-cell steps.
        offsetX = -(Math.abs(x) % TiledBackground.tileWidth);
        offsetY = -(Math.abs(y) % TiledBackground.tileHeight);

        g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);

        // draw the tacmap background
        scrollX = (x >> 4) & 0x7f;
        // The far layer moves vertically at y/128 and horizontally at x/16 wrapped to 0..127. Four
        // copies 128 pixels apart and three stacked by image height fill the view.
        scrollY = y >> 7;
        for (int i = 0; i < 4; i++) {
            g.drawImage(GameResources.tacmapBackground, (i << 7) - scrollX, -scrollY, Graphics.LEFT | Graphics.TOP);
            g.drawImage(GameResources.tacmapBackground, (i << 7) - scrollX, -scrollY +
                    GameResources.tacmapBackground.getHeight(), Graphics.LEFT | Graphics.TOP);
            g.drawImage(GameResources.tacmapBackground, (i << 7) - scrollX, -scrollY +
                    (GameResources.tacmapBackground.getHeight() << 1), Graphics.LEFT | Graphics.TOP);
        }

        TiledBackground.paintTiles(g, offsetX, offsetY);
    }

    private static void paintTiles(Graphics g, int offsetX, int offsetY) {
        drawY = offsetY;
        for (row = mapY; row < mapY + TiledBackground.tilesDown; ++row) {
            // Cells before the map start still advance the draw position so later cells stay
            // aligned.
            if (row < 0) {
                drawY += TiledBackground.tileHeight;
                continue;
            }
            drawX = offsetX;
            for (col = mapX; col < mapX + TiledBackground.tilesAcross; ++col) {
                if (col < 0) {
                    drawX += TiledBackground.tileWidth;
                    continue;
                }
                tile = TiledBackground.tileMap[col][row];
                if (tile > 0) {
                    // Tile numbers start at 1 and run four per atlas row. Tile 5 gives row 1,
                    // column 0, while tile 4 gives column -1, which wraps to row 0, column 3.
                    subRow = tile >> 2;
                    subCol = tile - (subRow << 2) - 1;
                    if (subCol < 0) {
                        subCol = 3;
                        --subRow;
                    }
                    clipDx = 0;
                    clipDy = 0;
                    clipOffX = 0;
                    clipOffY = 0;
                    // Trims the clip at the usable edges; for drawX = -5 the clip starts at 0 and
                    // is tileWidth - 5 wide.
                    if (drawX > GameResources.usableWidth) {
                        clipDx = GameResources.usableWidth - drawX;
                    } else if (drawX < 0) {
                        clipDx = drawX;
                        clipOffX = Math.abs(drawX);
                    }
                    if (drawY > GameResources.usableHeight) {
                        clipDy = GameResources.usableHeight - drawY;
                    } else if (drawY < 0) {
                        clipDy = drawY;
                        clipOffY = Math.abs(drawY);
                    }
                    g.setClip(drawX + clipOffX, drawY + clipOffY, TiledBackground.tileWidth + clipDx, TiledBackground.tileHeight + clipDy);
                    // Shifts the whole atlas so the chosen cell lands at drawX, drawY, and the
                    // clip hides the rest.
                    g.drawImage(TiledBackground.tileImage, drawX - TiledBackground.tileWidth * subCol, drawY - TiledBackground.tileHeight * subRow, Graphics.LEFT | Graphics.TOP);
                }
                drawX += TiledBackground.tileWidth;
            }
            drawY += TiledBackground.tileHeight;
        }
    }
}
