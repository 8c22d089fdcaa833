/*
 * A game MIDlet that keeps its map, actor and level state in static fields, answers collision and
 * terrain queries over that state, and shows a localized high-score name form. hitsObstacle
 * decides whether a box at a proposed pixel position is blocked. It tests, in order, the map
 * edges, level rows, enemy rows and other actors near the view, item rectangles, a fixed point,
 * and finally tile probes judged by checkValue. terrainCost turns a position into 0, 8 or 1024
 * using tile IDs picked by lastAction and levelIndex. Both queries write shared statics as a side
 * effect: terrainCost copies lastAction into facingDir, and hitsObstacle may set scanIndex.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Implementing CommandListener lets showNameEntry register this instance as the listener of the
 * form it builds.
 */
public class JurassicApp extends MIDlet implements Runnable, CommandListener {

    // --- Input Commands & State ---
    public static TextField  nameField;
    /**
     * Holds the command of the most recently built name form, labelled for the current language.
     */
    public static Command    backCommand;
    /**
     * Values 0 to 5 each select their own title, prompt and command label in showNameEntry.
     */
    public static int        language = 0;

    // Half widths and half heights of the actor kinds, indexed by kind - 1
    private static final byte[] cycleLengths = { 12, 12,  4,  4 };
    private static final byte[] cycleSpeeds  = {  6,  6,  6,  6 };
    // --- Runtime State Flags ---
    private static byte[][] mapData;
    public  static Image    backdropImage;
    private static int      mapHeight;
    /**
     * One row per actor: index 0 is the kind (1 to 4, minus one indexes the half-size tables), 1
     * and 2 are the pixel centre, 5 is the direction, and 8 must be positive for the actor to
     * block others.
     */
    private static int[][]  actors;
    /**
     * Shifted left by 3 in isOutsideView, so it counts 8-pixel tiles of view width; offsetY does
     * the same for height.
     */
    private static int      offsetX;
    /**
     * Selects which hard-coded tile IDs and zones apply in hitsObstacle and terrainCost.
     */
    private static int      levelIndex;
    /**
     * Map width in 8-pixel tiles, and also the row stride tileAt uses to index TileMap.tiles.
     */
    private static int      mapWidth;
    private        TileMap  tileMap;
    private static int      offsetY;
    /**
     * Per row: [1] and [2] are the tile position, [3] is a type that sets the box height, and [4]
     * and [5] index mapData flags that gate whether the row is solid.
     */
    private static byte[][] levelData;
    /**
     * Per row: [0] and [1] are the tile position, and [3] must be positive for the enemy to block.
     */
    private static byte[][] enemyDefs;
    public         int      frameTimer = 0;
    private        boolean  stateFlag;
    /**
     * Per row: [0] to [3] give a half-open tile rectangle, and [4] equal to 1 makes it solid.
     */
    private static byte[][] itemDefs;
    /**
     * Used as the probe direction in hitsObstacle when no actor is passed; terrainCost overwrites
     * it.
     */
    public  static byte     facingDir;
    public  static byte     lastAction;
    /**
     * A positive value replaces the actor's own direction in hitsObstacle; -1 and 0 leave it
     * alone.
     */
    public         byte     forcedDirection = -1;
    /**
     * Set to 1 by hitsObstacle when a probed tile matches a level-specific ID; nothing here resets
     * it.
     */
    public  static byte     scanIndex = 0;
    public  static short    rescuedCount = 0;

    /**
     * Returns true when a box with the given half sizes, centred at newX,newY in pixels, would be
     * blocked, and stops at the first hit. A null actor skips the item rectangles, the
     * worldX,worldY point and the wide probe, and takes its direction from facingDir.
     */
    private boolean hitsObstacle(int newX, int newY,
                             int halfWidth, int halfHeight,
                             int worldX, int worldY,
                             int[] actor) {

        // edgeDx3 is the horizontal probe offset, edgeDx the vertical one
        int edgeDx = 4, edgeDx3 = 4;
        int tileIndex = 0;
        int tileIndex2;
        int tileIndex3 = 0;
        int tileCount = TileMap.tiles.length;

        // Horizontal step of the wide probe grid used while frameTimer is running.
        int pad = 4;

        // The map spans mapWidth*8 by mapHeight*8 pixels; a 40-tile-wide map covers x 0 to 319, so
        // a box edge reaching 320 is blocked.
        if (newX - halfWidth < 0) {
            return true;
        }
        if (newX + halfWidth >= (mapWidth << 3)) {
            return true;
        }
        if (newY - halfHeight < 0) {
            return true;
        }
        if (newY + halfHeight >= (mapHeight << 3)) {
            return true;
        }
        // One loop walks the longest of the three tables, and each table is guarded by its own
        // length so shorter ones drop out.
        int checkCount = (enemyDefs.length > levelData.length) ? enemyDefs.length : levelData.length;
        int checkCount2 = itemDefs.length;
        checkCount = (checkCount < checkCount2) ? checkCount2 : checkCount;
        int n3 = levelData.length;
        int n4 = enemyDefs.length;
        for (int i = 0; i < checkCount; i++) {
            if (i < n3) {
                byte[] levelRow = levelData[i];
                int itemX = (levelRow[1] & 0xFF) << 3;
                int itemY = (levelRow[2] & 0xFF) << 3;
                // Objects away from the view never block.
                if (!isOutsideView(itemX, itemY)) {
                    // A row is solid when its first flag index is -1 or points at a mapData entry
                    // of 1, and its second is -1 or points at an entry of 0.
                    if ((levelRow[4] == -1 || mapData[levelRow[4]][0] == 1)
                            && (levelRow[5] == -1 || mapData[levelRow[5]][0] == 0)) {
                        // Half height comes from the type: 16 for types 2, 4 and 6, 20 for type 5,
                        // otherwise 2; half width is always 8.
                        int n6 = (levelRow[3] == 2 || levelRow[3] == 4 || levelRow[3] == 6) ? 16 : ((levelRow[3] == 5) ? 20 : 2);
                        int n7 = 8;
                        // Strict inequalities mean touching edges don't collide: with newX 100,
                        // halfWidth 4 and itemX 112, the test 104 > 104 fails.
                        if (newX + halfWidth > itemX - n7 && newX - halfWidth < itemX + n7
                            && newY + halfHeight > itemY - n6 && newY - halfHeight < itemY + n6) {
                            return true;
                        }
                    }
                }
            }
            if (i < n4) {
                byte[] enemyDef = enemyDefs[i];
                int enemyX = (enemyDef[0] & 0xFF) << 3;
                int enemyY = (enemyDef[1] & 0xFF) << 3;
                // The enemy box runs from 16 pixels above its point down to the point itself.
                if (!isOutsideView(enemyX, enemyY) && enemyDef[3] > 0) {
                    int xHalf = 6;
                    int top = 16;
                    if (newX + halfWidth > enemyX - xHalf && newX - halfWidth < enemyX + xHalf
                        && newY + halfHeight > enemyY - top && newY - halfHeight < enemyY) {
                        return true;
                    }
                }
            }
            // Only the first four actors are tested, and the moving actor is skipped by reference
            // so it never hits itself.
            if (i < 4 && i < actors.length) {
                int[] activeActor = actors[i];
                if (activeActor != actor) {
                    if (activeActor[8] > 0) {
                        int halfW = cycleLengths[activeActor[0] - 1];
                        int halfH = cycleSpeeds[activeActor[0] - 1];
                        if (newX + halfWidth > activeActor[1] - halfW && newX - halfWidth < activeActor[1] + halfW
                                && newY + halfHeight > activeActor[2] - halfH && newY - halfHeight < activeActor[2] + halfH) {
                            return true;
                        }
                    }
                }
            }

            // Item rectangles are in tile units and half-open, so the tile at column [2] or row
            // [3] is outside.
            if (actor != null && i < checkCount2) {
                int newTileX = newX >> 3;
                int newTileY = newY >> 3;
                if (itemDefs[i][4] == 1 && newTileX >= (itemDefs[i][0] & 0xFF) && newTileY >= (itemDefs[i][1] & 0xFF)
                        && newTileX < (itemDefs[i][2] & 0xFF) && newTileY < (itemDefs[i][3] & 0xFF)) {
                    return true;
                }
            }
        }

        // A fixed 16 by 4 pixel box around worldX,worldY blocks every actor.
        if (actor != null) {
            if (newX + halfWidth > worldX - 8 && newX - halfWidth < worldX + 8
                    && newY + halfHeight > worldY - 2 && newY - halfHeight < worldY + 2) {
                return true;
            }
        }

        int direction = facingDir;
        if (actor != null) {
            direction = actor[5];
            if (forcedDirection > 0) direction = forcedDirection;
            // While frameTimer runs, points from 12 left to 16 right of the box (every pad pixels)
            // and 12 above to 12 below (every 6) are sampled. Any tile failing checkValue blocks;
            // otherwise the method returns false without the directional probes.
            if (frameTimer != 0) {
                int preciseRightX = newX + halfWidth + 16;
                int preciseLeftX = newX - halfWidth - 12;
                int preciseBottomY = newY + halfHeight + 12;
                int preciseTopY = newY - halfHeight - 12;
                for (int probeY = preciseTopY; probeY <= preciseBottomY; probeY += 6) {
                    for (int probeX = preciseLeftX; probeX <= preciseRightX; probeX += pad) {
                        int elIndex = (probeY / TileMap.tileSize) * tileMap.rowStride
                                + probeX / TileMap.tileSize;
                        // Out of range keeps the previous tile
                        if (elIndex >= 0 && elIndex < tileCount) {
                            // Masking with 32767 keeps only the low 15 bits of the stored tile.
                            tileIndex = 32767 & TileMap.tiles[elIndex];
                        }
                        if (!checkValue(tileIndex)) {
                            return true;
                        }
                    }
                }
                return false;
            } else {
                // Kinds 1 and 2 use wider probe offsets; for kinds 3 and above, direction 3 gives
                // a horizontal offset of -6, probing left of the box.
                if (actor[0] < 3) {
                    edgeDx3 = (direction == 1 || direction == 3) ? 8 : 6;
                    edgeDx = 5;
                } else {
                    edgeDx3 = (direction == 3) ? -6 : 5;
                    edgeDx = 6;
                }
            }
        }

        // Only the first probe cell of the box is tested
        int probeY = newY - halfHeight >> 2;
        int probeX;
        // Shift binds looser than minus, so each bound is (coordinate ± half) >> 2 in 4-pixel
        // cells; newY 50 with halfHeight 6 gives cell 11.
        while (true) {
            if (probeY > newY + halfHeight >> 2) {
                return false;
            }
            probeX = newX - halfWidth >> 2;
            if (probeX <= newX + halfWidth >> 2) {
                break;
            }
            probeY++;
        }

        // Offsets are in 4-pixel cells that tileAt halves, so +2 moves one tile and an edgeDx of 6
        // moves three; the direction decides which rows or columns are sampled.
        if (direction == 0) {
            tileIndex = tileAt(probeX + edgeDx3, probeY, tileCount);
            tileIndex2 = tileAt(probeX, probeY, tileCount);
            tileIndex3 = tileAt(probeX + 2, probeY + edgeDx, tileCount);
        } else if (direction == 2) {
            tileIndex = tileAt(probeX + edgeDx3, probeY + edgeDx, tileCount);
            tileIndex2 = tileAt(probeX, probeY + edgeDx, tileCount);
            tileIndex3 = tileAt(probeX + 2, probeY + edgeDx, tileCount);
            // On level 0, meeting tile 231 while probing in direction 2 raises scanIndex without
            // blocking.
            if (levelIndex == 0 && (tileIndex3 == 231 || tileIndex == 231 || tileIndex2 == 231)) {
                scanIndex = 1;
            }
        } else if (direction == 1) {
            tileIndex = tileAt(probeX + edgeDx3, probeY, tileCount);
            tileIndex2 = tileAt(probeX + edgeDx3, probeY + edgeDx, tileCount);
        } else {
            tileIndex = tileAt(probeX, probeY, tileCount);
            tileIndex2 = tileAt(probeX, probeY + edgeDx, tileCount);
        }

        // Only direction 0 tests the third sample for blocking; direction 2 reads it just for
        // scanIndex.
        if (direction == 0) {
            if (!checkValue(tileIndex3)) {
                return true;
            }
            if (levelIndex == 0 && (tileIndex3 == 167 || tileIndex == 225 || tileIndex2 == 225)) {
                scanIndex = 1;
            } else if (levelIndex == 1 && (tileIndex3 == 207 || tileIndex == 207 || tileIndex2 == 207)) {
                scanIndex = 1;
            }
        }
        if (!checkValue(tileIndex) || !checkValue(tileIndex2)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the tile ID at the given half-tile coordinates, or -1 outside the map.
     */
    public int tileAt(int colIndex, int rowIndex, int mapTileLength) {
        // Halving turns cells into tiles: column 9, row 5 with mapWidth 40 gives 4 + 2*40 = 84.
        int tileIndex = (colIndex >> 1) + (rowIndex >> 1) * mapWidth;
        if (tileIndex >= mapTileLength || tileIndex < 0) return -1;
        return TileMap.tiles[tileIndex];
    }

    /**
     * Pixel-space view test with margins: 24 pixels on either side, 4 above, and 32 below a bottom
     * edge set at offsetY minus 2 tiles.
     */
    private final boolean isOutsideView(int x, int y) {
        return x<tileMap.originX-24 || x>tileMap.originX+(offsetX<<3)+24
            || y<tileMap.originY-4  || y>tileMap.originY+(offsetY-2<<3)+32;
    }

    /**
     * Returns 1024 outside the map or on a blocked tile, 8 inside two fixed level zones, and 0
     * otherwise. Position is in pixels, checked per 4-pixel cell; most directions probe one tile
     * below (row + 2 cells).
     */
    private int terrainCost(int preciseX, int preciseY) {
    int tileX  = preciseX >> 2;   // coarse grid: /4 (each cell = 4px)
    int tileY  = preciseY >> 2;

    // Boundary check
    if (tileX<0 || tileX>=(mapWidth<<1) || tileY<0 || tileY>=(mapHeight<<1)) return 1024;

    // Number of tiles in the map
    int mapIndex = TileMap.tiles.length;

    // ---- Zones with a fixed cost of 8 ----
    if (levelIndex == 0 && tileX>=58 && tileY>=340 && tileX<70 && tileY<358
     || levelIndex == 4 && tileX>=90 && tileY>=20 && tileX<110 && tileY<26) return 8;

    int bl;
    // Because hitsObstacle reads facingDir as its default direction, this call also changes later
    // collision probes.
    facingDir = lastAction;
    if (facingDir == 0) {
       bl = tileAt(tileX, tileY + 2, mapIndex);
       // The listed IDs return 0 before the final checkValue test, so they count as passable even
       // where checkValue would reject them.
       if (levelIndex == 3) if (bl == 10 || bl == 11 || bl == 12 || bl == 42 || bl == 43 || bl == 44 || bl == 74 || bl == 75 || bl == 76 || bl == 106 || bl == 107 || bl == 108 || bl == 139 || bl == 140 || bl == 264 || bl == 366) return 0;
       // On level 1, facing 0, these IDs are impassable outright.
       if (levelIndex == 1) if (bl == 456 || bl == 457 || bl == 458 || bl == 455) return 1024;
       if (levelIndex == 5) if (bl == 205 || bl == 169 || bl == 171 || bl == 137 || bl == 14) return 0;

    } else if (facingDir == 2) {
        bl = tileAt(tileX, tileY, mapIndex);
        if (levelIndex == 3) if (bl == 10 || bl == 11 || bl == 12 || bl == 42 || bl == 43 || bl == 44 || bl == 74 || bl == 75 || bl == 76 || bl == 106 || bl == 107 || bl == 108 || bl == 139 || bl == 140 || bl == 264 || bl == 366) return 0;
        if (levelIndex == 1) if (bl == 3 || bl == 45 || bl == 47 || bl == 67 || bl == 66 || bl == 76 || bl == 332 || bl == 364 || bl == 365 || bl == 296) return 0;
        if (levelIndex == 5) if (bl == 205 || bl == 169 || bl == 171 || bl == 137 || bl == 14) return 0;

    } else if (facingDir == 1) {
        bl = tileAt(tileX, tileY + 2, mapIndex);
        if (levelIndex == 3) if (bl == 10 || bl == 11 || bl == 12 || bl == 42 || bl == 43 || bl == 44 || bl == 74 || bl == 75 || bl == 76 || bl == 106 || bl == 107 || bl == 108 || bl == 139 || bl == 140 || bl == 264 || bl == 366) return 0;
        if (levelIndex == 1) if (bl == 75 || bl == 67 || bl == 365 || bl == 67 || bl == 296 || bl == 47 || bl == 364 || bl == 66) return 0;
        if (levelIndex == 0) if (bl == 134 || bl == 160 || bl == 161 || bl == 167 || bl == 168 || bl == 169 || bl == 170 || bl == 192 || bl == 193 || bl == 256 || bl == 260 || bl == 292 || bl == 321 || bl == 322 || bl == 323 || bl == 324 || bl == 355 || bl == 356 || bl == 387 || bl == 388 || bl == 292 || bl == 449 || bl == 450 || bl == 451 || bl == 453 || bl == 455 || bl == 456 || bl == 427 || bl == 429 || bl == 458 || bl == 194 || bl == 195 || bl == 431 || bl == 353) return 0;
        if (levelIndex == 5) if (bl == 363 || bl == 364) return 0;

        // On level 0, facing 1 also samples one and two tiles to the left (-2 and -4 cells), and
        // any failing sample makes the cell impassable.
        int bb = tileAt(tileX - 4, tileY + 2, mapIndex);
        int br = tileAt(tileX - 2, tileY + 2, mapIndex);
        if (levelIndex == 0) {
            if (!checkValue(bb) || !checkValue(br) || !checkValue(bl)) return 1024;
        } else {
            bl = tileAt(tileX, tileY + 2, mapIndex);
        }

    } else {
        bl = tileAt(tileX, tileY + 2, mapIndex);
        if (levelIndex == 3) if (bl == 10 || bl == 11 || bl == 12 || bl == 42 || bl == 43 || bl == 44 || bl == 74 || bl == 75 || bl == 76 || bl == 106 || bl == 107 || bl == 108 || bl == 139 || bl == 140 || bl == 264 || bl == 366) return 0;
        if (levelIndex == 1) if (bl == 67 || bl == 66 || bl == 207 || bl == 233 || bl == 235 || bl == 365 || bl == 67 || bl == 296 || bl == 47 || bl == 364 || bl == 66) return 0;
        if (levelIndex == 0) if (bl == 134 || bl == 160 || bl == 161 || bl == 167 || bl == 168 || bl == 169 || bl == 170 || bl == 192 || bl == 193 || bl == 256 || bl == 260 || bl == 292 || bl == 321 || bl == 322 || bl == 323 || bl == 324 || bl == 355 || bl == 356 || bl == 387 || bl == 388 || bl == 292 || bl == 449 || bl == 450 || bl == 451 || bl == 453 || bl == 455 || bl == 456 || bl == 427 || bl == 429 || bl == 458 || bl == 194 || bl == 195 || bl == 431 || bl == 353) return 0;
        if (levelIndex == 5) if (bl == 363 || bl == 364) return 0;

        // The mirror of the facing-1 case, sampling one and two tiles to the right.
        int bb = tileAt(tileX + 4, tileY + 2, mapIndex);
        int br = tileAt(tileX + 2, tileY + 2, mapIndex);
        if (levelIndex == 0) {
            if (!checkValue(bl) || !checkValue(bb) || !checkValue(br)) return 1024;
        } else {
            bl = tileAt(tileX, tileY + 2, mapIndex);
        }
    }

    // A blocked tile under the probe makes the cell impassable
    if (!checkValue(bl)) return 1024;

    return 0;
    }

    // Picks a sub-kind of kind 3 from the position; other kinds are returned unchanged.
    private static final int remapSpriteKind(int kind, int x, int y) {
        if (kind != 3) return kind;
        if (x > 1752 && y < 272) return 9;
        if (x > 1336 && y < 272) return 6;
        if (x < 216  && y > 288) return 7;
        if (x < 520  && y > 288) return 8;
        return kind;
    }

    // ================================================================
    //  MIDlet / Midlet helpers
    // ================================================================

    public void showNameEntry() {
        Form nameForm = null;
        if (JurassicApp.language == 0) {
            nameForm = new Form("HighScore!");
            nameForm.append("Please enter your name");
        } else if (JurassicApp.language == 1) {
            nameForm = new Form("HighScore!");
            nameForm.append("Name eingeben");
        } else if (JurassicApp.language == 2) {
            nameForm = new Form("Punteggi migliori!");
            nameForm.append("Inserisci il nome");
        } else if (JurassicApp.language == 3) {
            nameForm = new Form(" TopScore!");
            nameForm.append("Naam invullen");
        } else if (JurassicApp.language == 4) {
            nameForm = new Form("Score élevé!");
            nameForm.append("Entrer initiales");
        } else if (JurassicApp.language == 5) {
            nameForm = new Form("Récords");
            nameForm.append("Introduce nombre");
        }
        // Name input field of up to four characters
        nameField = new TextField("", "", 4, 0);
        nameForm.append(nameField);

        if (JurassicApp.language == 0) {
            // In MIDP, command type 2 is Command.BACK; the priority is 1.
            backCommand = new Command("Save", 2, 1);
        } else if (JurassicApp.language == 1) {
            backCommand = new Command("Speichern", 2, 1);
        } else if (JurassicApp.language == 2) {
            backCommand = new Command("Salva", 2, 1);
        } else if (JurassicApp.language == 3) {
            backCommand = new Command("Opslaan", 2, 1);
        } else if (JurassicApp.language == 4) {
            backCommand = new Command("Sauver", 2, 1);
        } else if (JurassicApp.language == 5) {
            backCommand = new Command("Guardar", 2, 1);
        }

        nameForm.addCommand(backCommand);
        nameForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(nameForm);
    }

}
