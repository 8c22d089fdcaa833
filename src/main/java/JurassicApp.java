/*
 * A MIDlet game keeps nearly all of its state in static fields: strings, map flags, tiles, pools
 * and scores. loadResources fills stringTable for the chosen language and fills mapData,
 * levelObjectIndices and startTiles from the "/d" resource. loadLevel builds the tile grid and
 * blockingTiles from a stream and patches some tiles using the mapData flags, so resources must be
 * loaded first. queueSprite and hitSprites share a 16-slot sprite pool whose free slot indices
 * cycle through a ring. queueEffect fills a second 16-slot pool the same way. commandAction merges
 * a finished score into the high-score table and builds the rows that show it.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Implementing CommandListener lets showNameEntry register this instance as the listener of the
 * form it builds.
 */
public class JurassicApp extends MIDlet implements Runnable, CommandListener {

	private Thread gameThread;
	private GameScreen gameCanvas;
	/**
	 * difficulty cycles 0, 1, 2; soundOff and hudOff are 0 or 1 and pick their label as
	 * stringTable[13][5 - value], so 0 shows entry 5 and 1 shows entry 4.
	 *
	 * soundOff and hudOff hold the 0 or 1 last passed to writeRecordShort, so updateStatus can
	 * skip writes that would not change anything.
	 */
	private static int difficulty;
	private static int soundOff;
	private static int hudOff;
	/**
	 * Set to the top table score when the scores are viewed and to 245 when the records are reset.
	 */
	private static int bestScore;
	/**
	 * Values 0 to 5 each select their own title, prompt and command label in showNameEntry.
	 *
	 * Used as an index into the per-language choices below and set straight from the selected line
	 * of screen 11, so the line order on that screen must follow these codes.
	 */
	// 0=EN 1=GE 2=IT 3=DU 4=FR 5=SP
	/**
	 * Values 0 to 5 each have a caption set in the cutscene scripts; any other value leaves the
	 * captions as they were.
	 */
	public static int language = 0;
	public static byte gameState = 0;
	public static byte hazardFlag = 0;
	private short[] blockingTiles;
	private TileMap tileMap;
	/**
	 * Map width in 8-pixel tiles, and also the row stride tileAt uses to index TileMap.tileIds.
	 */
	private static int mapWidth;
	private static int mapHeight;
	// which menu/screen is active
	public static int screenId = -1;
	/**
	 * Any value other than -1 puts the canvas in mode 1 on entry, unless the canvas labelMode already
	 * holds 100.
	 */
	public static int pendingLevel;
	private static int cellCount;
	// active menu lines
	private static byte[] [] currentText;
	/**
	 * Set true when play starts from the saved-game choice or from screen 9, false when the intro
	 * text is acknowledged.
	 */
	private boolean continueSaved;
	private static byte[] startTiles;
	private static final byte[] dirX = {
		0, 1, 0, -1
	};
	/**
	 * Read with dirX by facing index: 0 is (0,-1), 1 is (1,0), 2 is (0,1), 3 is (-1,0), with y
	 * growing downward.
	 */
	private static final byte[] dirY = {
		-1, 0, 1, 0
	};

	/**
	 * Selects the tile patches that loadLevel applies; levels 2 and 5 have their own.
	 *
	 * Selects which hard-coded tile IDs and zones apply in hitsObstacle and terrainCost.
	 */
	private static int levelIndex;
	private static int lastCount;
	private static int viewTilesH;
	/**
	 * Per-group byte arrays; slot 0 of each is never read from the resource, so it starts at zero
	 * and serves as a flag that queueActionIfFree and loadLevel test against 0 or 1.
	 *
	 * Only element [37][0] is read here: a value of 1 while scoreCheckDone is 0 makes the high-score
	 * screen play the theme, open in canvas mode 7 and run the score check once.
	 */
	private static byte[] [] mapData;
	private static byte[] [] levelObjectIndices;
	private static byte[] activeObject;
	public static Image fontImage;
	public static Image altFontImage;
	public static Image bannerImage = null;
	public static Image barImage;
	public static Image imgLogo;
	public static Image imgTitle;
	public static Image backgroundImage;
	public static short activeSpriteCount = 0;
	public static short activeEffectCount = 0;

	private static int startX;
	/**
	 * The player's centre in map pixels.
	 */
	private static int playerX, playerY;
	private static int hitCounter;
	/**
	 * Per row: [0] to [3] give a half-open tile rectangle, and [4] equal to 1 makes it solid.
	 */
	private static byte[] [] itemDefs;
	private static int collectedCount;
	/**
	 * One bit per weapon slot, 0 to 8; bit k set means slot k is available.
	 */
	private static int activeMask;
	private static int energy;
	public static int[] ammunition;
	public static int score;
	public static int selectedWeapon;

	private static int flashTimer;
	//  set in damage()
	private static int lastHitSource;
	private static int idleCounter;
	private static boolean fireHeld;
	private static int jumpTimer;
	private static int velocityY;
	private static int lastPlayerX;
	private static int bonusTimer;
	private static int bobOffset;
	private static int attackTimer;
	private static int heavySpawnBudget;
	private static int lightSpawnBudget;
	public static int displayedEnergy;
	private static int aimDirection;
	private static byte[] collisionMap;
	private static int messageFrames;
	private static boolean inMenu;
	private static int bonusCount;
	private static int spawnCount;
	/**
	 * Best squared distance found so far; findNearestTarget only replaces it with a smaller value,
	 * so a scan starts from whatever it holds.
	 */
	private static int nearestDistSq;
	private static boolean tickFlag;
	private static boolean pendingFlag;
	private static byte[] auxBuffer;

	/**
	 * Sprite slots handed out so far; a slot is free only while spriteSlotHead is less than
	 * spriteBase + 16.
	 */
	private static int spriteSlotHead;
	/**
	 * Ring of 16 sprite slot indices: queueSprite reads at spriteSlotHead and hitSprites writes
	 * freed indices back at spriteBase, both masked with & 15.
	 */
	private static byte[] spriteOrder;
	/**
	 * Sprite slots returned so far; each freed slot pushes its index into spriteOrder at this position.
	 */
	private static int spriteBase;
	/**
	 * Used as the probe direction in hitsObstacle when no actor is passed; terrainCost overwrites
	 * it.
	 */
	public static byte facingDir;
	/**
	 * Effect pool of 16 slots, laid out as type, a zeroed field, x and y; effectOrder and
	 * effectSlotHead index it the same way spriteOrder indexes spriteSlots.
	 */
	private static int[] [] effectSlots;
	private static byte[] effectOrder;
	private static int effectSlotHead;
	private static int effectBase;

	// Half widths and half heights of the actor kinds, indexed by kind - 1
	private static final byte[] halfWidths = {
		12, 12, 4, 4
	};

	/**
	 * Sprite pool of 16 slots, each laid out as type (0 means empty), subtype, x, y, the two
	 * direction values, speed and two zeroed fields.
	 */
	private static int[] [] spriteSlots;

	private static final byte[] halfHeights = {
		6, 6, 6, 6
	};
	private static final byte[] cycleSteps = {
		10, 16, 1, 2
	};

	/**
	 * One row per actor: index 0 is the kind (1 to 4, minus one indexes the half-size tables), 1
	 * and 2 are the pixel centre, 5 is the direction, and 8 must be positive for the actor to
	 * block others.
	 */
	private static int[] [] actors;

	/**
	 * Holds at most 24 entries of six ints; actionCount is the next free row, and new entries
	 * beyond that limit are dropped.
	 */
	private static int[] [] actionQueue;
	private static int actionCount;

	public static boolean barHidden;
	private static byte[] [] dialogTexts;

	private static int bufferLen;
	private boolean started;
	/**
	 * Per row: [1] and [2] are the tile position, [3] is a type that sets the box height, and [4]
	 * and [5] index mapData flags that gate whether the row is solid.
	 */
	private static byte[] [] levelData;

	/**
	 * Per row: [0] and [1] are the tile position, and [3] must be positive for the enemy to block.
	 */
	private static byte[] [] enemyDefs;

	// high score names
	/**
	 * Parallel with highScores: entry i is the name shown beside score i, top score first, and
	 * both fill rows 3 to 7 of the score screen.
	 */
	private static String[] highNames = {
		"AMO", "ABJ", "MAC", "BON", "KIT"
	};
	/**
	 * Kept sorted high to low by commandAction; each value is shown with "00" appended, so 245 is
	 * displayed as 24500.
	 */
	// high score list
	/**
	 * Shown with "00" appended, so 245 reads as 24500 on screen.
	 */
	private static int[] highScores = {
		245, 200, 100, 50, 10
	};
	private static int finalScore;

	/**
	 * The first index picks a text group as used here: 0 main menu, 1 saved-game choice, 2 to 5
	 * text pages, 6 pause menu, 7 to 9 single prompts, 13 option fragments, the last entry the
	 * intro text. The second index picks a line, the third a byte of it.
	 */
	// language strings
	public static byte[] [] [] stringTable;

	public static TextField nameField;
	/**
	 * Holds the command of the most recently built name form, labelled for the current language.
	 *
	 * When non-null, the loop neither moves the backdrop nor draws any menu panel, text or sprite;
	 * input, music and the slide still run.
	 */
	public static Command backCommand;
	private static byte[] saveBuffer;

	/**
	 * Working buffer handed to loadSound when the death sound is first loaded.
	 */
	public static byte[] soundBuffer = new byte[1000];
	/**
	 * Theme tune, loaded from /thm1.ott into soundBuffer the first time a screen needs it and then
	 * kept for every later screen.
	 */
	public static Sound themeSound;

	/**
	 * Read by cutscene 1 on every frame, so it must be set before that script runs.
	 */
	private static Random random;

	public void commandAction(Command command, Displayable displayable) {
		// Only the back command records a score; any other command just returns to the canvas in
		// mode 7.
		if (command == backCommand) {
			finalScore = score;
			// A new entry can only replace the lowest score, in slot 4; the sort below then moves
			// it up to its rank.
			if (highScores[4] < finalScore) {
				highNames[4] = nameField.getString();
				highScores[4] = finalScore;
			}
			// bubble sort the high score table, highest score first
			for (int pass = 4; pass > 0; pass--) {
				for (int idx = 0; idx < pass; idx++) {
					int scoreA = highScores[idx];
					int scoreB = highScores[idx + 1];
					String nameA = highNames[idx];
					String nameB = highNames[idx + 1];
					// The strict comparison leaves equal scores in their order, so an older entry
					// stays above a new one with the same score.
					if (highScores[idx] < highScores[idx + 1]) {
						highScores[idx] = scoreB;
						highScores[idx + 1] = scoreA;
						highNames[idx] = nameB;
						highNames[idx + 1] = nameA;
					}
				}
			}
			saveRecords();
			backCommand = null;
			gameCanvas.savedLabel = "";
			currentText = new byte[9][];
			currentText[0] = stringTable[0][3];
			// Rows 3 to 7 hold the five entries: the name padded or cut to 4 characters, five
			// spaces, then the score plus "00" cut to 6 characters. Rows 1, 2 and 8 stay null.
			for (int row = 3; row < 8; row++) {
				currentText[row] = ((highNames[row - 3] + "     ").substring(0, 4)
						+ "     "
						+ (highScores[row - 3] + "00     ").substring(0, 6)).getBytes();
			}
			gameState = 1;
			screenId = 4;
		}
		Display.getDisplay(this).setCurrent(gameCanvas);
		gameCanvas.setMode(7);
	}

	// integer square root, bit by bit
	private static final int isqrt(int value) {
		int root = 0;
		for (int bit = 16384; bit != 0; bit >>= 1) {
			int candidate = root | bit;
			if (candidate * candidate <= value) {
				root = candidate;
			}
		}
		return root;
	}

	private void loadResources() {
		try {
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/str"));
			int offset = 0;
			// The offset moves the stream to the block for the selected language; language 0 reads
			// from the start.
			if (language == 1) {
				offset = 1373;
			} else if (language == 2) {
				offset = 2890;
			} else if (language == 3) {
				offset = 4518;
			} else if (language == 4) {
				offset = 6019;
			} else if (language == 5) {
				offset = 7526;
			} else if (language == 6) {
				offset = 9011;
			}
			stream.readFully(new byte[offset]);
			// Each level of the nesting starts with an unsigned byte count and each string with an
			// unsigned byte length, so at most 255 groups, 255 entries and 255 bytes per string.
			stringTable = new byte[stream.readUnsignedByte()][][];

			for (int group = 0; group < stringTable.length; ++group) {
				stringTable[group] = new byte[stream.readUnsignedByte()][];

				for (int entry = 0; entry < stringTable[group].length; ++entry) {
					stringTable[group][entry] = new byte[stream.readUnsignedByte()];
					stream.readFully(stringTable[group][entry]);
				}
			}
			stream.close();
			stream = new DataInputStream(this.getClass().getResourceAsStream("/d"));
			mapData = new byte[stream.readUnsignedByte()][];

			for (int group = 0; group < mapData.length; ++group) {
				mapData[group] = new byte[stream.readByte()];

				// Starts at 1: a group of declared length n consumes only n - 1 bytes, leaving
				// slot 0 as a flag.
				for (int entry = 1; entry < mapData[group].length; ++entry) {
					mapData[group][entry] = stream.readByte();
				}
			}
			levelObjectIndices = new byte[6][];

			for (int group = 0; group < 6; ++group) {
				levelObjectIndices[group] = new byte[stream.readUnsignedByte()];

				for (int entry = 0; entry < levelObjectIndices[group].length; ++entry) {
					levelObjectIndices[group][entry] = stream.readByte();
				}
			}
			startTiles = new byte[stream.readUnsignedByte()];

			for (int entry = 0; entry < startTiles.length; ++entry) {
				startTiles[entry] = stream.readByte();
			}
			stream.close();
		} catch (IOException e) {
		}
	}

	private static void queueSprite(int type, int subtype, int x, int y, int dirX, int dirY, int speed, int param) {
		// Refuses the spawn when all 16 slots are in use, so an excess request is silently lost.
		if (spriteSlotHead < spriteBase + 16) {
			int[] sprite = spriteSlots[spriteOrder[spriteSlotHead++ & 15]];
			sprite[0] = type;
			sprite[1] = subtype;
			// The start point is set back by two direction steps, so x = 1000 with dirX = 256
			// stores 488.
			sprite[2] = x - 2 * dirX;
			sprite[3] = y - 2 * dirY;
			if (2 == type) {
				if (subtype != 1 && subtype != 3) {
					sprite[2] += 3 * dirX;
				} else {
					sprite[3] += 4 * dirY;
				}
			} else if (4 == type && (subtype == 0 || subtype == 2)) {
				sprite[3] += 2 * dirY;
			}
			sprite[4] = dirX;
			sprite[5] = dirY;
			sprite[6] = speed;
			sprite[7] = 0;
			sprite[8] = 0;
			++activeSpriteCount;
		}
	}

	private final int hitSprites(int left, int top, int right, int bottom, boolean includeTypeFour) {
		int hitCount = 0;
		if (activeSpriteCount > 0) {
			for (int index = 0; index < 16 && activeSpriteCount > 0; ++index) {
				int[] sprite = spriteSlots[index];
				if (sprite[0] != 0) {
					int x = sprite[2] >> 8;
					int y = sprite[3] >> 8;
					// Bounds are exclusive: x must lie strictly between left and right and y
					// strictly between top and bottom; both are the positions shifted right by 8.
					if (x > left && x < right && y > top && y < bottom) {
						// The cases fall through: type 4 (only when includeTypeFour is true) and
						// type 2 score 2 each, type 1 scores 1, all three with effect 6. Type 3
						// scores 20 with effect 2, and other types are removed for nothing.
						switch (sprite[0]) {
						case 4:
							if (!includeTypeFour) {
								continue;
							}
						case 2:
							++hitCount;
						case 1:
							++hitCount;
							queueEffect(6, x, y);
							break;
						case 3:
							hitCount += 20;
							queueEffect(2, x, y);
							break;
						default:
							break;
						}

						// A type 4 sprite skipped by the continue is not removed; every other
						// sprite in the box goes back to the free ring.
						sprite[0] = 0;
						--activeSpriteCount;
						spriteOrder[spriteBase++ & 15] = (byte) index;
					}
				}
			}
		}
		return hitCount;
	}

	private static void queueEffect(int type, int x, int y) {
		// Mirrors queueSprite: nothing is queued once 16 effects are outstanding past effectBase.
		if (effectSlotHead < effectBase + 16) {
			int[] effect = effectSlots[effectOrder[effectSlotHead++ & 15]];
			effect[0] = type;
			effect[1] = 0;
			effect[2] = x;
			effect[3] = y;
			++activeEffectCount;
		}
	}

	private void queueAction(int type, int x, int y, int param1, int param2, int param3) {
		// Actions at points outside the view are never stored.
		if (!isOutsideView(x, y) && actionCount < 24) {
			int[] action = actionQueue[actionCount++];
			action[0] = type;
			action[1] = x;
			action[2] = y;
			action[3] = param1;
			action[4] = param2;
			action[5] = param3;
		}
	}

	private void queueActionIfFree(int type, int x, int y, int param1, int param2, int param3, int tile1, int tile2) {
		// A tile index of -1 drops that condition; otherwise tile1's flag must be 1 and tile2's
		// flag must be 0.
		if ((tile1 == -1 || mapData[tile1][0] == 1) && (tile2 == -1 || mapData[tile2][0] == 0)) {
			queueAction(type, x, y, param1, param2, param3);
		}
	}

	private final void setTile(int x, int y, int value) {
		// Row-major with stride mapWidth; an out-of-range pair throws
		// ArrayIndexOutOfBoundsException, which the level 5 patch catches.
		tileMap.tileIds[x + y * mapWidth] = (short) value;
	}

	private void loadLevel(DataInputStream stream) throws IOException {
		tileMap.tileIds = null;
		// The header holds base-2 exponents, so a byte of 8 makes a grid 256 tiles wide; mapWidth
		// holds the exponent only until it is overwritten below.
		mapWidth = (byte) stream.readUnsignedByte();
		tileMap.mapTilesW = (short) (1 << mapWidth);
		tileMap.mapTilesH = (short) (1 << stream.readUnsignedByte());
		mapWidth = tileMap.mapTilesW;
		mapHeight = tileMap.mapTilesH;
		if (tileMap.tileIds == null) {
			tileMap.tileIds = new short[tileMap.mapTilesW * tileMap.mapTilesH];
		}
		for (int i = 0; i < tileMap.tileIds.length; i++) {
			tileMap.tileIds[i] = stream.readShort();
		}
		// The count is a signed byte, so at most 127 entries; containsValue expects them in
		// ascending order.
		blockingTiles = new short[stream.readByte()];
		for (int i = 0; i < blockingTiles.length; i++) {
			blockingTiles[i] = stream.readShort();
		}
		if (levelIndex == 2 && mapData[7][0] == 0) {
			int rowAlt;
			for (int row = 40; row <= 46; row++) {
				// Java uses only the low 5 bits of an int shift, so rows 40 to 46 shift by 16, 24,
				// 0, 8, 16, 24, 0 and pick one byte of the constant for each row.
				rowAlt = (row - 54 << 3) & 0xff;
				setTile(203, row, 1494 + ((268504832 >> rowAlt) & 0xff));
				for (int col = 204; col <= 213; col++) {
					setTile(col, row, 487);
				}
			}
		}
		if (levelIndex == 5) {
			for (int i = 0; i < 3; i++) {
				// activeMask >> 9 << 2 selects a 4-bit group of the constant, and bit i of it sets
				// arg. For activeMask 1024 that is bits 8 to 11. arg 0 patches rows 10 to 13 and
				// arg 1 patches rows 14 to 17, in columns 149 + 4i to 152 + 4i.
				int arg = ((1948345648 >> (activeMask >> 9 << 2)) & 0xf) >> i & 1;
				for (int row = 10 + arg * 4; row < 14 + arg * 4; row++) {
					int tile;
					int tile2;
					if (arg == 0) {
						tile = 429;
						tile2 = 427;
					} else {
						tile = 397;
						tile2 = 427;
					}
					try {
						setTile(149 + i * 4, row, tile);
						setTile(150 + i * 4, row, tile2);
						setTile(151 + i * 4, row, 428);
						setTile(152 + i * 4, row, arg == 0 ? 395 : 396);
					} catch (Exception e2) {
					}
				}
			}
		}
	}

	// two bisection steps over the sorted table, then a linear scan of the remaining range
	private final boolean containsValue(int value) {
		// Needs a non-empty table: with length 8 and the value at index 6, mid goes 3 then 5, and
		// the scan then checks indices 5 to 7.
		int low = 0;
		int mid = 1;
		int high = blockingTiles.length - 1;
		for (int iter = 1; iter < 3; ++iter) {
			mid = (low + high) / 2;
			if (value == blockingTiles[mid]) {
				return true;
			}
			if (blockingTiles[mid] > value) {
				high = mid;
			} else {
				low = mid;
			}
		}
		while (low <= high) {
			if (value == blockingTiles[low++]) {
				return true;
			}
		}
		return false;
	}

	// a tile can be walked unless the level lists it as blocking
	private final boolean isPassable(int tile) {
		return !containsValue(tile);
	}

	/**
	 * Only 0, 1 and 2 have scripts, and playCutscene always leaves it at -1 when it finishes
	 * normally.
	 */
	public int cutscene;
	public static byte lastAction = 0;

	public int colorA = 286619510;
	public int colorB = 343372818;
	public int colorC = 272842770;

	/*
	 * A game MIDlet that keeps its map, actor and level state in static fields, answers collision and
	 * terrain queries over that state, and shows a localized high-score name form. hitsObstacle
	 * decides whether a box at a proposed pixel position is blocked. It tests, in order, the map
	 * edges, level rows, enemy rows and other actors near the view, item rectangles, a fixed point,
	 * and finally tile probes judged by isPassable. terrainCost turns a position into 0, 8 or 1024
	 * using tile IDs picked by lastAction and levelIndex. Both queries write shared statics as a side
	 * effect: terrainCost copies lastAction into facingDir, and hitsObstacle may set scanIndex.
	 */

    /**
     * Shifted left by 3 in isOutsideView, so it counts 8-pixel tiles of view width; viewTilesH does
     * the same for height.
     *
     * Multiplied by 4 (<<2) wherever they become positions, both for the backdrop drift range and
     * for the vertical centre of the menu text.
     */
    private static int      viewTilesW;
    public         int      frameTimer = 0;
    private        boolean  stateFlag;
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

        // probeDx is the horizontal probe offset, probeDy the vertical one
        int probeDy = 4, probeDx = 4;
        int tile1 = 0;
        int tile2;
        int tile3 = 0;
        int tileCount = TileMap.tileIds.length;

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
        int itemCount = itemDefs.length;
        checkCount = (checkCount < itemCount) ? itemCount : checkCount;
        int levelCount = levelData.length;
        int enemyCount = enemyDefs.length;
        for (int i = 0; i < checkCount; i++) {
            if (i < levelCount) {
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
                        int halfH = (levelRow[3] == 2 || levelRow[3] == 4 || levelRow[3] == 6) ? 16 : ((levelRow[3] == 5) ? 20 : 2);
                        int halfW = 8;
                        // Strict inequalities mean touching edges don't collide: with newX 100,
                        // halfWidth 4 and itemX 112, the test 104 > 104 fails.
                        if (newX + halfWidth > itemX - halfW && newX - halfWidth < itemX + halfW
                            && newY + halfHeight > itemY - halfH && newY - halfHeight < itemY + halfH) {
                            return true;
                        }
                    }
                }
            }
            if (i < enemyCount) {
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
                        int halfW = halfWidths[activeActor[0] - 1];
                        int halfH = halfHeights[activeActor[0] - 1];
                        if (newX + halfWidth > activeActor[1] - halfW && newX - halfWidth < activeActor[1] + halfW
                                && newY + halfHeight > activeActor[2] - halfH && newY - halfHeight < activeActor[2] + halfH) {
                            return true;
                        }
                    }
                }
            }

            // Item rectangles are in tile units and half-open, so the tile at column [2] or row
            // [3] is outside.
            if (actor != null && i < itemCount) {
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
            // and 12 above to 12 below (every 6) are sampled. Any tile failing isPassable blocks;
            // otherwise the method returns false without the directional probes.
            if (frameTimer != 0) {
                int preciseRightX = newX + halfWidth + 16;
                int preciseLeftX = newX - halfWidth - 12;
                int preciseBottomY = newY + halfHeight + 12;
                int preciseTopY = newY - halfHeight - 12;
                for (int probeY = preciseTopY; probeY <= preciseBottomY; probeY += 6) {
                    for (int probeX = preciseLeftX; probeX <= preciseRightX; probeX += pad) {
                        int elIndex = (probeY / TileMap.tileSize) * tileMap.mapTilesW
                                + probeX / TileMap.tileSize;
                        // Out of range keeps the previous tile
                        if (elIndex >= 0 && elIndex < tileCount) {
                            // Masking with 32767 keeps only the low 15 bits of the stored tile.
                            tile1 = 32767 & TileMap.tileIds[elIndex];
                        }
                        if (!isPassable(tile1)) {
                            return true;
                        }
                    }
                }
                return false;
            } else {
                // Kinds 1 and 2 use wider probe offsets; for kinds 3 and above, direction 3 gives
                // a horizontal offset of -6, probing left of the box.
                if (actor[0] < 3) {
                    probeDx = (direction == 1 || direction == 3) ? 8 : 6;
                    probeDy = 5;
                } else {
                    probeDx = (direction == 3) ? -6 : 5;
                    probeDy = 6;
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

        // Offsets are in 4-pixel cells that tileAt halves, so +2 moves one tile and a probeDy of 6
        // moves three; the direction decides which rows or columns are sampled.
        if (direction == 0) {
            tile1 = tileAt(probeX + probeDx, probeY, tileCount);
            tile2 = tileAt(probeX, probeY, tileCount);
            tile3 = tileAt(probeX + 2, probeY + probeDy, tileCount);
        } else if (direction == 2) {
            tile1 = tileAt(probeX + probeDx, probeY + probeDy, tileCount);
            tile2 = tileAt(probeX, probeY + probeDy, tileCount);
            tile3 = tileAt(probeX + 2, probeY + probeDy, tileCount);
            // On level 0, meeting tile 231 while probing in direction 2 raises scanIndex without
            // blocking.
            if (levelIndex == 0 && (tile3 == 231 || tile1 == 231 || tile2 == 231)) {
                scanIndex = 1;
            }
        } else if (direction == 1) {
            tile1 = tileAt(probeX + probeDx, probeY, tileCount);
            tile2 = tileAt(probeX + probeDx, probeY + probeDy, tileCount);
        } else {
            tile1 = tileAt(probeX, probeY, tileCount);
            tile2 = tileAt(probeX, probeY + probeDy, tileCount);
        }

        // Only direction 0 tests the third sample for blocking; direction 2 reads it just for
        // scanIndex.
        if (direction == 0) {
            if (!isPassable(tile3)) {
                return true;
            }
            if (levelIndex == 0 && (tile3 == 167 || tile1 == 225 || tile2 == 225)) {
                scanIndex = 1;
            } else if (levelIndex == 1 && (tile3 == 207 || tile1 == 207 || tile2 == 207)) {
                scanIndex = 1;
            }
        }
        if (!isPassable(tile1) || !isPassable(tile2)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the tile ID at the given half-tile coordinates, or -1 outside the map.
     */
    public int tileAt(int colIndex, int rowIndex, int tileCount) {
        // Halving turns cells into tiles: column 9, row 5 with mapWidth 40 gives 4 + 2*40 = 84.
        int tileIndex = (colIndex >> 1) + (rowIndex >> 1) * mapWidth;
        if (tileIndex >= tileCount || tileIndex < 0) return -1;
        return TileMap.tileIds[tileIndex];
    }

    /**
     * Pixel-space view test with margins: 24 pixels on either side, 4 above, and 32 below a bottom
     * edge set at viewTilesH minus 2 tiles.
     */
    private final boolean isOutsideView(int x, int y) {
        return x<tileMap.scrollX-24 || x>tileMap.scrollX+(viewTilesW<<3)+24
            || y<tileMap.scrollY-4  || y>tileMap.scrollY+(viewTilesH-2<<3)+32;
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
    int tileCount = TileMap.tileIds.length;

    // ---- Zones with a fixed cost of 8 ----
    if (levelIndex == 0 && tileX>=58 && tileY>=340 && tileX<70 && tileY<358
     || levelIndex == 4 && tileX>=90 && tileY>=20 && tileX<110 && tileY<26) return 8;

    int tile;
    // Because hitsObstacle reads facingDir as its default direction, this call also changes later
    // collision probes.
    facingDir = lastAction;
    if (facingDir == 0) {
       tile = tileAt(tileX, tileY + 2, tileCount);
       // The listed IDs return 0 before the final isPassable test, so they count as passable even
       // where isPassable would reject them.
       if (levelIndex == 3) if (tile == 10 || tile == 11 || tile == 12 || tile == 42 || tile == 43 || tile == 44 || tile == 74 || tile == 75 || tile == 76 || tile == 106 || tile == 107 || tile == 108 || tile == 139 || tile == 140 || tile == 264 || tile == 366) return 0;
       // On level 1, facing 0, these IDs are impassable outright.
       if (levelIndex == 1) if (tile == 456 || tile == 457 || tile == 458 || tile == 455) return 1024;
       if (levelIndex == 5) if (tile == 205 || tile == 169 || tile == 171 || tile == 137 || tile == 14) return 0;

    } else if (facingDir == 2) {
        tile = tileAt(tileX, tileY, tileCount);
        if (levelIndex == 3) if (tile == 10 || tile == 11 || tile == 12 || tile == 42 || tile == 43 || tile == 44 || tile == 74 || tile == 75 || tile == 76 || tile == 106 || tile == 107 || tile == 108 || tile == 139 || tile == 140 || tile == 264 || tile == 366) return 0;
        if (levelIndex == 1) if (tile == 3 || tile == 45 || tile == 47 || tile == 67 || tile == 66 || tile == 76 || tile == 332 || tile == 364 || tile == 365 || tile == 296) return 0;
        if (levelIndex == 5) if (tile == 205 || tile == 169 || tile == 171 || tile == 137 || tile == 14) return 0;

    } else if (facingDir == 1) {
        tile = tileAt(tileX, tileY + 2, tileCount);
        if (levelIndex == 3) if (tile == 10 || tile == 11 || tile == 12 || tile == 42 || tile == 43 || tile == 44 || tile == 74 || tile == 75 || tile == 76 || tile == 106 || tile == 107 || tile == 108 || tile == 139 || tile == 140 || tile == 264 || tile == 366) return 0;
        if (levelIndex == 1) if (tile == 75 || tile == 67 || tile == 365 || tile == 67 || tile == 296 || tile == 47 || tile == 364 || tile == 66) return 0;
        if (levelIndex == 0) if (tile == 134 || tile == 160 || tile == 161 || tile == 167 || tile == 168 || tile == 169 || tile == 170 || tile == 192 || tile == 193 || tile == 256 || tile == 260 || tile == 292 || tile == 321 || tile == 322 || tile == 323 || tile == 324 || tile == 355 || tile == 356 || tile == 387 || tile == 388 || tile == 292 || tile == 449 || tile == 450 || tile == 451 || tile == 453 || tile == 455 || tile == 456 || tile == 427 || tile == 429 || tile == 458 || tile == 194 || tile == 195 || tile == 431 || tile == 353) return 0;
        if (levelIndex == 5) if (tile == 363 || tile == 364) return 0;

        // On level 0, facing 1 also samples one and two tiles to the left (-2 and -4 cells), and
        // any failing sample makes the cell impassable.
        int twoBehind = tileAt(tileX - 4, tileY + 2, tileCount);
        int oneBehind = tileAt(tileX - 2, tileY + 2, tileCount);
        if (levelIndex == 0) {
            if (!isPassable(twoBehind) || !isPassable(oneBehind) || !isPassable(tile)) return 1024;
        } else {
            tile = tileAt(tileX, tileY + 2, tileCount);
        }

    } else {
        tile = tileAt(tileX, tileY + 2, tileCount);
        if (levelIndex == 3) if (tile == 10 || tile == 11 || tile == 12 || tile == 42 || tile == 43 || tile == 44 || tile == 74 || tile == 75 || tile == 76 || tile == 106 || tile == 107 || tile == 108 || tile == 139 || tile == 140 || tile == 264 || tile == 366) return 0;
        if (levelIndex == 1) if (tile == 67 || tile == 66 || tile == 207 || tile == 233 || tile == 235 || tile == 365 || tile == 67 || tile == 296 || tile == 47 || tile == 364 || tile == 66) return 0;
        if (levelIndex == 0) if (tile == 134 || tile == 160 || tile == 161 || tile == 167 || tile == 168 || tile == 169 || tile == 170 || tile == 192 || tile == 193 || tile == 256 || tile == 260 || tile == 292 || tile == 321 || tile == 322 || tile == 323 || tile == 324 || tile == 355 || tile == 356 || tile == 387 || tile == 388 || tile == 292 || tile == 449 || tile == 450 || tile == 451 || tile == 453 || tile == 455 || tile == 456 || tile == 427 || tile == 429 || tile == 458 || tile == 194 || tile == 195 || tile == 431 || tile == 353) return 0;
        if (levelIndex == 5) if (tile == 363 || tile == 364) return 0;

        // The mirror of the facing-1 case, sampling one and two tiles to the right.
        int twoBehind = tileAt(tileX + 4, tileY + 2, tileCount);
        int oneBehind = tileAt(tileX + 2, tileY + 2, tileCount);
        if (levelIndex == 0) {
            if (!isPassable(tile) || !isPassable(twoBehind) || !isPassable(oneBehind)) return 1024;
        } else {
            tile = tileAt(tileX, tileY + 2, tileCount);
        }
    }

    // A blocked tile under the probe makes the cell impassable
    if (!isPassable(tile)) return 1024;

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
        nameField = new TextField("", "", 4, TextField.ANY);
        nameForm.append(nameField);

        if (JurassicApp.language == 0) {
            backCommand = new Command("Save", Command.BACK, 1);
        } else if (JurassicApp.language == 1) {
            backCommand = new Command("Speichern", Command.BACK, 1);
        } else if (JurassicApp.language == 2) {
            backCommand = new Command("Salva", Command.BACK, 1);
        } else if (JurassicApp.language == 3) {
            backCommand = new Command("Opslaan", Command.BACK, 1);
        } else if (JurassicApp.language == 4) {
            backCommand = new Command("Sauver", Command.BACK, 1);
        } else if (JurassicApp.language == 5) {
            backCommand = new Command("Guardar", Command.BACK, 1);
        }

        nameForm.addCommand(backCommand);
        nameForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(nameForm);
    }


	/*
	 * A game MIDlet that creates the tile map and game canvas, starts the game thread, and keeps
	 * shared game state in static fields. High scores are five name/score pairs kept in the record
	 * store "RMSData", and small integers are stored as two-byte records. Weapon slots are tracked as
	 * bits of activeMask, and damage() drains energy and reports death to the canvas. Text is drawn
	 * one clipped 4x8 cell at a time from a font image laid out 13 glyphs per row.
	 */
	

	public static Sound dieSound;


	
	private static int aimDx;
	private static int aimDy;

	// 1 if the current score beats any entry of the high score list
	public int showHighScoreCheck() {
		// The comparison is strict, so a score equal to an entry does not qualify: with the
		// default list, 10 returns 0 and 11 returns 1.
		for (int i=0;i<5;i++) {
			if (highScores[i]<score)
				return 1;
		}
		return 0;
	}

	public void resetHighScores() {
		// Restores the same defaults as the field initializers, but only in memory; saveRecords
		// must run for the record store to change.
		highNames[0]="AMO";
		highNames[1]="ABJ";
		highNames[2]="MAC";
		highNames[3]="BON";
		highNames[4]="KIT";
		highScores[0]=245;
		highScores[1]=200;
		highScores[2]=100;
		highScores[3]=50;
		highScores[4]=10;
	}

	private static final boolean loadData() {
		boolean loaded = false;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			// The store is opened without creating it, so a first run throws and this method
			// returns false, keeping the defaults.
			RecordStore rs = RecordStore.openRecordStore("RMSData", false);
			int count = rs.getNumRecords();
			if (count > 0) {
				loaded = false;
				byte[] b = rs.getRecord(1);
				if (b != null) {
					bais = new ByteArrayInputStream(b);
					dis = new DataInputStream(bais);
					rs.closeRecordStore();
					// The record must hold five readUTF/readInt pairs in saveRecords' order; a
					// short record throws, which gives false, though entries already read stay
					// replaced.
					for (byte i=0; i < 5; i++) {
						highNames[i] = dis.readUTF();
						highScores[i] = dis.readInt();
					}
					loaded = true;
				}
				dis.close();
				dis = null;
				bais.close();
				bais = null;
			} else {
				loaded = false;
			}
		} catch (Exception e) {
			loaded = false;
		}
		return loaded;
	}

	public static void saveRecords() {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			for (byte i=0; i < 5; i++) {
				dos.writeUTF(highNames[i]);
				dos.writeInt(highScores[i]);
			}
			dos.flush();
			byte[] b = baos.toByteArray();
			
			// Record 1 is the only record used: it is added on the first save and overwritten
			// after that. All failures are silently ignored.
			RecordStore rs = RecordStore.openRecordStore("RMSData", true);
			int count = rs.getNumRecords();
			if (count == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
			dos.close();
			dos = null;
			baos.close();
			baos = null;
		} catch (Exception e) {
		}		
	}
	
	public JurassicApp() {
		// The thread is created here but only started in startApp.
		this.gameThread = new Thread(this);

		// creates and initializes a new tilemap
		this.tileMap = new TileMap((short)128, (short)160);
		this.tileMap.createBuffer();
		tileMap.spriteAnchorX = 23;
		tileMap.spriteAnchorY = 20;
		tileMap.layerA = new short [8];
		tileMap.layerB = new short [8];
		tileMap.layerC = new short [8];
		tileMap.gap1 = 0;
		
		this.gameCanvas = new GameScreen(this, this.tileMap);
		// Copies the canvas's view size in tiles at construction time only.
		viewTilesW = GameScreen.tilesWide;
		viewTilesH = GameScreen.tilesHigh;
		try {
			fontImage = Image.createImage("/font");
			altFontImage = Image.createImage("/font1");
			bannerImage = Image.createImage("/ig");
		} catch (Exception e) {
		}
		Display.getDisplay(this).setCurrent(this.gameCanvas);
	}

	private static final byte[] readRecord(String recordName) {
		try{
			RecordStore rs = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				byte[] b = re.nextRecord();
				rs.closeRecordStore();
				return b;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return null;
	}

	private static final int readIntRecord(String recordName) {
		byte[] b = readRecord(recordName);
		if (b == null)
			return 0;
		// Reads the first two bytes as an unsigned big-endian value: {0x01, 0x2C} gives 300. A
		// missing store gives 0.
		return (b[0] << 8) & 0xFF00  | b[1] & 0xFF;
	}

	private static final void writeRecord(String recordName, byte[] b) {
		try {
			// Deleting the whole store first means the new record is always the only one, which
			// readRecord relies on when it takes the first record.
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception e) {
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(recordName, true);
			rs.addRecord(b, 0, b.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static void writeRecordShort(String recordName, int value) {
		byte[] b = new byte[2];
		// Keeps only the low 16 bits: 300 is stored as {1, 44}, and 70000 reads back as 4464.
		b[0] = (byte)(value >> 8);
		b[1] = (byte)value;
		writeRecord(recordName, b);
	}

	public void startApp() throws MIDletStateChangeException {
		// startApp runs again after a pause; this flag keeps the same Thread from being started
		// twice, which would throw.
		if(!this.started) {
			gameThread.start();
		}
		this.started = true;
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	public void run() {
		// The banner shows while loading; each step fills a fifth of its 40-pixel bar.
		showProgress(0);
		random = new Random();
		loadResources();
		showProgress(8);
		loadData();
		difficulty = readIntRecord("d");
		soundOff = readIntRecord("a");
		hudOff = readIntRecord("b");
		showProgress(16);
		createPools();
		ammunition = new int[2];
		showProgress(24);
		try {
			barImage = Image.createImage("/bar.png");
			tileMap.tileImage = Image.createImage("/tiles.png");
			tileMap.spriteImages = new Image[] {Image.createImage("/sprites.png")};
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/s"));
			TileMap.spriteStarts = readShorts(stream);
			TileMap.spriteParts = readShorts(stream);
			stream.close();
			showProgress(32);
			// level 0 is the menu's drifting backdrop
			loadLevel(new DataInputStream(getClass().getResourceAsStream("/l0")));
			tileMap.setScroll(0, 0);
		} catch (IOException e) {
		}
		// processFrame draws through the Graphics of the canvas's first paint
		do {
			showProgress(40);
		} while (gameCanvas.graphics == null);
		gameCanvas.showing = true;
		currentText = stringTable[11];
		screenId = 11;
		while (!processFrame(true)) {
			try {
				play();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * One play session: a new game (continueSaved false) or the level saved in record "r", played
	 * until the player quits, dies or finishes the last level. It leaves screenId and currentText
	 * set for the menu that follows.
	 */
	private void play() throws IOException {
		if (continueSaved) {
			saveBuffer = readRecord("r");
			levelIndex = saveBuffer[0];
		} else {
			levelIndex = 0;
			score = 0;
			loadResources();
			cutscene = 0;
			playCutscene();
		}
		// weapons 1 to 4, with the ammunition of 3 and 4
		activeMask = 30;
		ammunition[0] = ammunition[1] = 20;
		selectWeapon(1);
		gameCanvas.savedLabel = "";
		energy = 16;
		startLevel();
		boolean[] keys = gameCanvas.keyStates;
		while (true) {
			long start = System.currentTimeMillis();
			tileMap.graphics = gameCanvas.graphics;
			// keys 1 and 3 pick the previous or the next weapon that is set
			if (keys[15] || keys[16]) {
				for (int i = 1; i < 9; i++) {
					int slot = (selectedWeapon + 9 + (keys[15] ? -i : i)) % 9;
					if ((activeMask & 1 << slot) != 0) {
						selectWeapon(slot);
						break;
					}
				}
				keys[15] = keys[16] = false;
			}
			int action = keys[1] ? 0 : keys[5] ? 1 : keys[6] ? 2 : keys[2] ? 3 : -1;
			if (action != -1) {
				lastAction = (byte) action;
				int cost = terrainCost(playerX + 2 * dirX[action], playerY + 2 * dirY[action]);
				int newX = playerX + (cost == 8 ? 1 : 2) * dirX[action];
				int newY = playerY + (cost == 8 ? 1 : 2) * dirY[action];
				if (cost != 1024 && !hitsObstacle(newX, newY, 8, 8, 0, 0, null)) {
					playerX = newX;
					playerY = newY;
				}
			}
			if (keys[8] && !fireHeld && selectedWeapon > 0) {
				fire();
			}
			fireHeld = keys[8];
			// the view keeps the player in the middle of the playfield above the bar
			tileMap.setOffset(playerX - 64, playerY - 72);
			moveCreatures();
			moveShots();
			actionCount = 0;
			for (int i = 0; i < levelData.length; i++) {
				byte[] row = levelData[i];
				queueActionIfFree(row[3], (row[1] & 0xFF) << 3, (row[2] & 0xFF) << 3, 0, 0, 0, row[4], row[5]);
			}
			for (int i = 0; i < actionCount; i++) {
				tileMap.placeSprite((short) actionQueue[i][1], (short) actionQueue[i][2], 4 + actionQueue[i][0], (byte) 0, (byte) 0);
			}
			// the player blinks while a hit's flash runs
			if ((flashTimer & 1) == 0) {
				tileMap.placeSprite((short) playerX, (short) playerY, lastAction, (byte) 0, (byte) 0);
			}
			if (flashTimer > 0) {
				--flashTimer;
			}
			if (displayedEnergy != energy) {
				displayedEnergy += displayedEnergy < energy ? 1 : -1;
			}
			if (gameCanvas.slideOffset > 0) {
				--gameCanvas.slideOffset;
			}
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
			if (energy == 0) {
				gameCanvas.bottomBarEnabled = false;
				currentText = stringTable[10];
				screenId = 9;
				return;
			}
			if (inItemArea(playerX, playerY)) {
				if (levelIndex == 5) {
					cutscene = 2;
					playCutscene();
					mapData[37][0] = 1;
					gameCanvas.bottomBarEnabled = false;
					currentText = stringTable[12];
					screenId = 4;
					return;
				}
				cutscene = 1;
				playCutscene();
				++levelIndex;
				startLevel();
			}
			if (gameCanvas.savedLabel == gameCanvas.pauseLabel || keys[19]) {
				gameCanvas.savedLabel = "";
				keys[19] = false;
				currentText = stringTable[6];
				screenId = 3;
				boolean quit = processFrame(false);
				// the pause menu returns before it reads off the fire key that chose its line
				keys[8] = false;
				if (quit) {
					currentText = stringTable[0];
					screenId = 0;
					return;
				}
			}
			while (System.currentTimeMillis() - start < 40L) {
				Thread.yield();
			}
		}
	}

	/**
	 * Saves levelIndex in record "r", loads its map, objects and start tile, and opens the view.
	 */
	private void startLevel() throws IOException {
		saveBuffer = new byte[] {(byte) levelIndex};
		writeRecord("r", saveBuffer);
		DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/l" + levelIndex));
		loadLevel(stream);
		enemyDefs = readRows(stream, 4);
		itemDefs = readRows(stream, 5);
		stream.close();
		levelData = new byte[levelObjectIndices[levelIndex].length][];
		for (int i = 0; i < levelData.length; i++) {
			levelData[i] = mapData[levelObjectIndices[levelIndex][i]];
		}
		createPools();
		playerX = startTiles[2 * levelIndex] << 3;
		playerY = startTiles[2 * levelIndex + 1] << 3;
		tileMap.setScroll(playerX - 64, playerY - 72);
		gameCanvas.bottomBarEnabled = true;
		gameCanvas.setMode(0);
		barHidden = false;
		showLoading = 0;
	}

	/**
	 * Shoots the selected weapon from the player, at the nearest creature in front or straight
	 * ahead; weapons 3 and 4 spend one of their ammunition and are dropped when it runs out.
	 */
	private void fire() {
		nearestDistSq = Integer.MAX_VALUE;
		for (int i = 0; i < actors.length; i++) {
			if (actors[i][8] > 0) {
				findNearestTarget(actors[i][1] - playerX, actors[i][2] - playerY, lastAction);
			}
		}
		int dx = dirX[lastAction] << 10;
		int dy = dirY[lastAction] << 10;
		if (nearestDistSq != Integer.MAX_VALUE) {
			int distance = isqrt(nearestDistSq);
			dx = (aimDx << 10) / distance;
			dy = (aimDy << 10) / distance;
		}
		queueSprite(selectedWeapon, lastAction, playerX << 8, playerY << 8, dx, dy, 24, 0);
		if (selectedWeapon == 3 || selectedWeapon == 4) {
			int ammo = --ammunition[selectedWeapon - 3];
			gameCanvas.showCounter(ammo);
			if (ammo == 0) {
				clearSlot(selectedWeapon);
			}
		}
	}

	/**
	 * Hatches nests that come into view, walks each creature toward the player, lets it bite and
	 * be shot, and draws it.
	 */
	private void moveCreatures() {
		for (int n = 0; n < enemyDefs.length; n++) {
			byte[] nest = enemyDefs[n];
			int x = (nest[0] & 0xFF) << 3, y = (nest[1] & 0xFF) << 3;
			for (int i = 0; nest[3] > 0 && i < actors.length && !isOutsideView(x, y); i++) {
				if (actors[i][8] <= 0) {
					int[] actor = actors[i];
					actor[0] = nest[2];
					actor[1] = x;
					actor[2] = y;
					actor[5] = 2;
					actor[8] = nest[3];
					nest[3] = 0;
				}
			}
		}
		for (int i = 0; i < actors.length; i++) {
			int[] actor = actors[i];
			if (actor[8] <= 0) {
				continue;
			}
			int halfW = halfWidths[actor[0] - 1], halfH = halfHeights[actor[0] - 1];
			int dx = playerX - actor[1], dy = playerY - actor[2];
			int sector = classifyRatio(Math.abs(dx), Math.abs(dy));
			int stepX = sector > 0 && dx != 0 ? (dx > 0 ? 1 : -1) : 0;
			int stepY = sector < 2 && dy != 0 ? (dy > 0 ? 1 : -1) : 0;
			actor[5] = stepX > 0 ? 1 : stepX < 0 ? 3 : stepY > 0 ? 2 : 0;
			if (!hitsObstacle(actor[1] + stepX, actor[2] + stepY, halfW, halfH, playerX, playerY, actor)) {
				actor[1] += stepX;
				actor[2] += stepY;
			}
			if (flashTimer == 0 && Math.abs(playerX - actor[1]) <= halfW + 8 && Math.abs(playerY - actor[2]) <= halfH + 8) {
				damage(1 + difficulty, actor[0]);
			}
			int hit = hitSprites(actor[1] - halfW, actor[2] - halfH, actor[1] + halfW, actor[2] + halfH, true);
			actor[8] -= hit;
			score += hit;
			if (actor[8] <= 0) {
				queueEffect(2, actor[1], actor[2]);
			}
			tileMap.placeSprite((short) actor[1], (short) actor[2], 12 + remapSpriteKind(actor[0], actor[1], actor[2]), (byte) 0, (byte) (actor[5] == 3 ? 1 : 0));
		}
	}

	/**
	 * Moves each shot by its direction until its range ends or it leaves the view, and ages each
	 * effect for a few frames; both give their slots back to their rings.
	 */
	private void moveShots() {
		for (int i = 0; i < 16; i++) {
			int[] shot = spriteSlots[i];
			if (shot[0] != 0) {
				shot[2] += shot[4];
				shot[3] += shot[5];
				if (--shot[6] <= 0 || isOutsideView(shot[2] >> 8, shot[3] >> 8)) {
					shot[0] = 0;
					--activeSpriteCount;
					spriteOrder[spriteBase++ & 15] = (byte) i;
				} else {
					tileMap.placeSprite((short) (shot[2] >> 8), (short) (shot[3] >> 8), 22 + shot[0], (byte) 0, (byte) 0);
				}
			}
			int[] effect = effectSlots[i];
			if (effect[0] != 0) {
				tileMap.placeSprite((short) effect[2], (short) effect[3], 30 + effect[0], (byte) 0, (byte) 0);
				if (++effect[1] > 6) {
					effect[0] = 0;
					--activeEffectCount;
					effectOrder[effectBase++ & 15] = (byte) i;
				}
			}
		}
	}

	// a count, then that many rows of width bytes
	private static byte[][] readRows(DataInputStream stream, int width) throws IOException {
		byte[][] rows = new byte[stream.readUnsignedByte()][width];
		for (int i = 0; i < rows.length; i++) {
			stream.readFully(rows[i]);
		}
		return rows;
	}

	// a count, then that many shorts
	private static short[] readShorts(DataInputStream stream) throws IOException {
		short[] values = new short[stream.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = stream.readShort();
		}
		return values;
	}

	// empty pools, with every slot on its free ring
	private static void createPools() {
		spriteSlots = new int[16][9];
		spriteOrder = new byte[16];
		effectSlots = new int[16][4];
		effectOrder = new byte[16];
		for (byte i = 0; i < 16; i++) {
			spriteOrder[i] = i;
			effectOrder[i] = i;
		}
		spriteSlotHead = spriteBase = effectSlotHead = effectBase = 0;
		activeSpriteCount = activeEffectCount = 0;
		actionQueue = new int[24][6];
		actors = new int[4][9];
	}

	private void showProgress(int width) {
		gameCanvas.progress = width;
		gameCanvas.repaint();
		gameCanvas.serviceRepaints();
	}

	// the whole resource is read into buffer, which must be large enough
	private Sound loadSound(JurassicApp midlet, String path, byte[] buffer) throws IOException {
		DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
		int length = stream.read(buffer);
		stream.close();
		return new Sound(copyRange(buffer, 0, length), 1);
	}

	private void stopMusic() {
		if (themeSound != null) {
			themeSound.stop();
		}
	}

	public void pauseApp() {
	}

	private byte[] concatBytes(byte[] src, byte[] append) {
		byte[] dst = new byte[src.length + append.length];
		for (int i=0; i<src.length; i++)
			dst[i] = src[i];
		for (int i=0; i<append.length; i++)
			dst[i + src.length] = append[i];
		return dst;
	}

	/**
	 * Copies the half-open range [from, to), so to must not be smaller than from.
	 */
	private byte[] copyRange(byte[] src, int from, int to) {
		byte[] dst = new byte[to - from];
		for (int i=0; i<dst.length; i++)
			dst[i] = src[i + from];
		return dst;
	}

	private boolean endsWith(byte[] text, byte[] suffix) {
		// text must be at least as long as suffix, or the index goes negative.
		for (int i=0; i<suffix.length; i++) {
			if (text[text.length - suffix.length + i] != suffix[i])
				return false;
		}
		return true;
	}

	// true if the pixel position lies in one of the tile rectangles of itemDefs
	private static final boolean inItemArea(int x, int y) {
		// Pixels become 8-pixel tiles; each itemDefs entry is an unsigned half-open tile rectangle
		// {x0, y0, x1, y1}. Pixel (20, 9) is tile (2, 1).
		x >>= 3;
		y >>= 3;
		for (int i=0; i<itemDefs.length; i++) {
			byte[] area = itemDefs[i];
			if ((x >= (area[0] & 0xFF)) && (y >= (area[1] & 0xFF)) && (x < (area[2] & 0xFF)) && (y < (area[3] & 0xFF)))
				return true;
		}
		return false;
	}


	private void selectWeapon(int weapon) {
		this.selectedWeapon = weapon;
		// The displayed counter is capped at three digits.
		if (ammunition[0] > 999)
			ammunition[0] = 999;
		switch (weapon) {
		case 3: gameCanvas.showCounter(ammunition[0]); break;
		case 4: gameCanvas.showCounter(ammunition[1]); break;
		default: gameCanvas.showCounter(-1);
		}
	}

	private void clearSlot(int slot) {
		this.activeMask &= ~(1 << slot);
		if (slot == selectedWeapon) {
			selectWeapon(-1);
			for (int j=0; j < 9; j++) {
				// Scans for another set slot in the order 4,3,2,1,0,8,7,6,5; if none is set, the
				// selection stays at -1.
				int k = (4 - j + 9) % 9;
				if ((activeMask & 1 << k) != 0) {
					selectWeapon(k);
					break;
				}
			}
		}
	}

	private static final void findNearestTarget(int targetX, int targetY, int facing) {
		// origin offsets per facing, one byte per direction
		int packedX = -453239802;
		int packedY = -65602332;
		// Each facing selects one signed byte of the packed constants as the origin offset; y gets
		// 8 more.
		int originX = (byte)(packedX >> (facing<<3)) + 0;
		int originY = (byte)(packedY >> (facing<<3)) + 8;
		int dx = targetX - originX;
		int dy = targetY - originY;
		// dot is the distance ahead of the origin along the facing; targets level with or behind
		// it are ignored.
		int dot = dx*dirX[facing] + dy*dirY[facing];
		if (dot <= 0) return;
		int side = dx*dirY[facing] - dy*dirX[facing];
		if (side < 0)
			side = -side;
		// only targets inside the cone in front of the facing direction
		if (15 * side >= 10 * dot) return;
		int distSq = dx*dx + dy*dy;
		// Targets 4 pixels or closer are skipped; aimDx and aimDy keep the offset of the nearest
		// accepted target.
		if (distSq > 16 && distSq < nearestDistSq) {
			nearestDistSq = distSq;
			aimDx = dx;
			aimDy = dy;
		}
	}

	private void damage(int amount, int source) {
		// Once energy is zero, further hits do nothing, so death is handled only once.
		if (energy <= 0) return;
		flashTimer = 4;
		energy -= amount;
		if (energy <= 0) {
			energy = 0;
			lastHitSource = source;
			gameCanvas.hideNotify();
			if (soundOff == 0) {
				try {
					// The sound is loaded on the first death and then reused.
					if (dieSound == null)
						dieSound = loadSound(this, "/die.ott", soundBuffer);
				} catch (Exception e) {}
				System.out.println("playing sound");
				// equals on byte arrays compares identity, so this only checks whether
				// currentText[0] is that same array object.
				if (dieSound != null && !currentText[0].equals(stringTable[13][13]))
					dieSound.play(1);
			}
		}
	}

	private int getSpanLength(byte[] text) {
		// Four pixels per glyph, one byte excluded: a 5-byte text gives 16.
		return (text.length-1)*4;
	}

	public final void drawTextBytes(byte[] text, int x, int y, Graphics g, int align, int id) {
		String s = new String(text);
		drawText(s, x, y, g, align, id);
	}

	public final void drawText(String text, int x, int y, Graphics g, int align, int id) {
		if (fontImage == null || altFontImage == null)
			return;
		int length = text.length();

		// Right and left alignment ignore the x passed in and keep 6 pixels from the edges of the
		// 128-pixel screen.
		if (align == (Graphics.TOP | Graphics.RIGHT)) {
			x = 122 - (length*4);
		} else if (align == (Graphics.TOP | Graphics.LEFT)) {
			x = 6;
		} else if (align == (Graphics.TOP | Graphics.HCENTER)) {
			// Centering shifts by half the width: length 6 moves x left 12, and length 5 moves it
			// left 10, which is 2.5 glyphs.
			if (length%2 == 0)
				x -= length/2*4;
			else
				x = x - length/2*4 - 2;
		}
		char[] arr = text.toCharArray();
		int doublePad = 0;
		for (int i=0; i < length; i++) {
			int w = 4;
			int h = 8;
			char c = Character.toUpperCase(arr[i]);
			// Spaces and control characters draw nothing but still use their cell, because the
			// position comes from i.
			if (c <= ' ')
				continue;
			if (c == '@') {
				c = '#';
				g.setClip(x + i*w, y, w, h);
			}
			// accented letters map to spare glyphs of the font
			if (c == 'ñ' || c == 'Ñ') {
				c = '"';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ü' || c == 'Ü') {
				c = '&';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ä' || c == 'Ä') {
				c = '<';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == '¿') {
				c = ';';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == '¡') {
				c = '@';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'à' || c == 'À') {
				c = '%';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'á' || c == 'Á') {
				c = '[';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'è' || c == 'È') {
				c = '*';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'é' || c == 'É') {
				c = '^';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ò' || c == 'Ò') {
				c = '+';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ö' || c == 'Ö') {
				c = '>';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ß') {
				c = '$';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ê' || c == 'Ê') {
				c = '_';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'î' || c == 'Î') {
				c = '`';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ô' || c == 'Ô') {
				c = ']';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ú' || c == 'Ú') {
				c = '\\';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'í' || c == 'Í') {
				c = '=';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ó' || c == 'Ó') {
				c = ' ';
				g.setClip(x + i*w, y, w, h);
			}
			else {
				g.setClip(x + i*w + doublePad, y, w, h);
			}

			if (id == 0) {
				// The sheet starts at code 32 with 13 cells per row, and the image is shifted so
				// the wanted cell falls in the clip: 'A' (65) is cell 33, which is column 7, row
				// 2.
				g.drawImage(altFontImage, x + i*w - ((c-32)%13)*w + doublePad, y - ((c-32)/13)*h, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(fontImage, x + i*w - ((c-32)%13)*w, y - ((c-32)/13)*h, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Restores the full 128x160 clip for later drawing.
		g.setClip(0, 0, 128, 160);
	}

	/*
	 * Runs the game's menus as a MIDlet. processFrame drives a blocking loop of about 20 ms frames.
	 * Each frame it reads one-shot key flags and soft-key labels from the GameScreen and moves a
	 * highlighted line through currentText. On confirm or back it moves screenId to the next screen
	 * and asks the canvas for a new mode. Static fields hold the state all screens share: the current
	 * screen and its lines, option values, the high-score table and the theme Sound. The same loop
	 * serves the title menu, which has a drifting tile-map backdrop, and the in-game pause menu; it
	 * redraws the text over the TileMap each frame and slides the canvas out before returning.
	 */










    private static byte[] keyBuffer;
    /**
     * Set to 1 each time a confirm is accepted, whatever the screen.
     */
    public static byte showLoading = 0;
    /**
     * Guards the one-time path on the high-score screen: 0 lets it run, and it becomes 1 the first
     * time that path is taken.
     */
    public int scoreCheckDone = 0;
    public boolean processFrame(boolean isMenu) {
        try {
            // Points the tile map at the canvas graphics so panels, backdrop and sprites drawn
            // through tileMap land on the same surface as the canvas's own drawing.
            tileMap.graphics = gameCanvas.graphics;

            // The two logo images are loaded once and kept in static fields for all later
            // sessions.
            if (imgLogo == null) {
                imgLogo = Image.createImage("/Jlogo");
                imgTitle = Image.createImage("/jp");
            }

            // Set by a start or an acknowledged intro; after that the loop runs only until
            // slideOffset reaches 8.
            boolean quit = false;
            int introShown = 0; // 1 once the intro text screen is shown
            int selectedLine = isMenu ? 0 : 2; // selected menu line

            // backdrop scroll position and direction
            int driftX = ((mapWidth - viewTilesW) << 2);
            // Both backdrop offsets (driftX above and driftY here) start at four times the map's
            // extent past viewTilesW or viewTilesH and later bounce between 0 and twice that. For
            // example, mapWidth - viewTilesW = 16 gives a start of 64 and turning points 0 and 128.
            int driftY = ((mapHeight - viewTilesH) << 2);
            // Bit 1 of a random int is 0 or 2, and subtracting 1 turns that into a step of -1 or
            // +1, chosen on its own for each axis.
            int driftSignX = ((random.nextInt() & 2) - 1); // -1 or +1
            int driftSignY = ((random.nextInt() & 2) - 1);

            // Places the backdrop before the first repaint so the opening frame already shows the
            // start position.
            if (isMenu && backCommand == null) tileMap.setOffset((short) driftX, (short) driftY);

            // Paints the current state at once, before the first pass of the loop.
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();

            // Theme control runs only while a real screen is active; -1 and the language screen 11
            // leave the music as it is. The theme plays on screens 0 and 9, and on screen 4 while
            // the one-time score check is pending; every other screen stops it.
            if (screenId != -1 && screenId != 11) {
                // menu theme
                if ((screenId == 0 || screenId == 9) || (mapData[37][0] == 1 && this.scoreCheckDone == 0 && screenId == 4)) {
                    // soundOff 0 lets the theme play. Any load failure is swallowed, leaving
                    // themeSound as it was, and with no theme loaded nothing plays.
                    if (soundOff == 0) {
                        try {
                            if (themeSound == null) {
                                themeSound = loadSound(this, "/thm1.ott", soundBuffer);
                            }
                        } catch (Exception e) {
                        }
                        // play(0) is issued only when the theme is loaded and getState() is
                        // non-zero; the same test guards every later start of the theme in this
                        // method.
                        if (themeSound != null && themeSound.getState() != 0)
                            themeSound.play(0);
                    }
                } else
                    stopMusic();
            }

            if (pendingLevel != -1 && gameCanvas.labelMode != 100)
                gameCanvas.setMode(1);

            if (screenId == 9)
                gameCanvas.setMode(4);

            // Same condition as the theme test above, so the pending score check opens in canvas
            // mode 7.
            if (screenId != -1 && screenId != 11 && mapData[37][0] == 1 && this.scoreCheckDone == 0 && screenId == 4) {
                gameCanvas.setMode(7);
            }

            // MENU LOOP
            while (!quit || gameCanvas.slideOffset < 8) {
                long start = System.currentTimeMillis();
                // The tile map's tick is saved here and restored after the repaint, so menu frames
                // leave it unchanged.
                int savedTick = tileMap.tick;

                if (!quit) {
                    if (gameCanvas.keyStates[1] && selectedLine > 0 && (screenId != 3 || selectedLine > 2))
                        --selectedLine; // uparrow

                    // Down stops at the last line of currentText, so the selection always indexes
                    // an existing row.
                    if (gameCanvas.keyStates[6] && selectedLine < currentText.length - 1)
                        ++selectedLine; // downarrow

                    // select / confirm
                    if (screenId <= 5 && (gameCanvas.savedLabel == gameCanvas.okLabel || gameCanvas.savedLabel == gameCanvas.nextLabel || gameCanvas.savedLabel == gameCanvas.selectLabel || gameCanvas.keyStates[8]) || gameCanvas.savedLabel == gameCanvas.yesLabel || (screenId == 10 && gameCanvas.savedLabel == gameCanvas.nextLabel) || ((screenId == 6 || screenId == 7 || screenId == 8 || screenId == 9) && gameCanvas.keyStates[8]) || (gameCanvas.keyStates[19] && screenId == 3) || (screenId == 11 && (gameCanvas.keyStates[8] || gameCanvas.savedLabel == gameCanvas.selectLabel))) {
                        showLoading = 1;

                        // Each case handles confirm for the current screen: it usually replaces
                        // currentText, moves screenId on, resets the selection and sets a canvas
                        // mode.
                        switch (screenId) {

                            // ── MAIN MENU ──────────────────────────────────────
                            case 0:
                                switch (selectedLine) {

                                    case 0: // PLAY
                                        // With no "r" record, the intro text is shown at once
                                        // (introShown = 1) instead of the saved-game choice. Clearing
                                        // slot 8 stops the same press from also being taken as
                                        // acknowledging it.
                                        if (readRecord("r") == null) {
                                            if (introShown == 0) {
                                                gameCanvas.resetScreen();
                                                introShown = 1;
                                                gameCanvas.setMode(7);
                                                currentText = stringTable[stringTable.length - 1];
                                                gameCanvas.keyStates[8] = false;
                                            }
                                        } else {
                                            currentText = stringTable[1];
                                            screenId = 1;
                                            selectedLine = 0;
                                            gameCanvas.setMode(6);
                                            gameCanvas.keyStates[8] = false;
                                        }
                                        break;

                                    case 1: // OPTIONS
                                        // Options lines are built from fragments. For difficulty 2
                                        // the first line is stringTable[13][0] followed by
                                        // stringTable[13][3]; sound and HUD show entry 5 when
                                        // their value is 0 and entry 4 when it is 1. The fourth
                                        // line leads to the reset confirmation.
                                        currentText = new byte[][]{
                                            concatBytes(stringTable[13][0], stringTable[13][1 + difficulty]),
                                            concatBytes(stringTable[13][6], stringTable[13][5 - soundOff]),
                                            concatBytes(stringTable[13][7], stringTable[13][5 - hudOff]),
                                            stringTable[7][0]};
                                        screenId = 2;
                                        selectedLine = 0;
                                        gameCanvas.setMode(6);
                                        break;

                                    // Opens the single text page stringTable[2] as screen 5.
                                    case 2:
                                        currentText = stringTable[2];
                                        screenId = 5;
                                        gameCanvas.setMode(7);
                                        break;

                                    case 3: // HIGH SCORES
                                        bestScore = highScores[0];
                                        // Nine rows: 0 is the heading, rows 1, 2 and 8 stay empty,
                                        // and rows 3 to 7 hold the five entries.
                                        currentText = new byte[9][0];
                                        currentText[0] = stringTable[0][3];
                                        byte highIdx = 3;
                                        while (highIdx < 8) {
                                            // Each row is the name padded and cut to 4 characters,
                                            // five spaces, then the score with "00" appended,
                                            // padded and cut to 6 characters. "AMO" and 245 give
                                            // "AMO " + five spaces + "24500 ".
                                            currentText[highIdx] = new StringBuffer().append(new StringBuffer().append(highNames[highIdx - 3]).append("     ").toString().substring(0, 4)).append("     ").append(new StringBuffer().append(highScores[highIdx - 3]).append("00     ").toString().substring(0, 6)).toString().getBytes();
                                            ++highIdx;
                                        }
                                        screenId = 4;
                                        gameCanvas.setMode(7);
                                        break;

                                    case 4:
                                        // Starts the chain of pages 3, 4 and 5 that screen 5 steps
                                        // through on each confirm.
                                        currentText = stringTable[3];
                                        screenId = 5;
                                        gameCanvas.setMode(2);
                                        break;

                                    case 5: // EXIT
                                        // The exit question has three rows with only row 0 filled;
                                        // confirming on screen 7 then destroys the MIDlet.
                                        currentText = new byte[3][0];
                                        currentText[0] = stringTable[8][0];
                                        screenId = 7;
                                        gameCanvas.setMode(4);
                                        break;
                                }
                                // Once the intro is showing, a further OK or slot-8 press marks
                                // savedLabel with okLabel, which the drawing code below turns into
                                // quit. Otherwise the label is cleared so it can't act again next
                                // frame.
                                if (introShown >= 1 && (gameCanvas.keyStates[8] || gameCanvas.savedLabel == gameCanvas.okLabel))
                                    gameCanvas.savedLabel = gameCanvas.okLabel;
                                else
                                    gameCanvas.savedLabel = "";
                                // Music stops on any main-menu confirm; the screens that want the
                                // theme start it again on the way back.
                                stopMusic();
                                break;

                            // ── SAVED GAME CHOICE ───────────────────────────────
                            case 1:
                                if (selectedLine == 1) {
                                    continueSaved = true;
                                    quit = true;
                                    gameCanvas.resetScreen();
                                } else {
                                    // Any other line asks for confirmation on screen 8. German
                                    // splits the question over two rows; the other languages use
                                    // stringTable[9][0] alone.
                                    currentText = new byte[3][0];
                                    if (language == 1) {
                                        currentText[0] = "Gespeichertes".getBytes();
                                        currentText[1] = "Spiel überschreiben?".getBytes();
                                    } else
                                        currentText[0] = stringTable[9][0];
                                    screenId = 8;
                                    gameCanvas.setMode(4);
                                }
                                gameCanvas.savedLabel = "";
                                break;

                            // ── OPTIONS ─────────────────────────────────────────
                            case 2:
                                if (selectedLine == 0) {
                                    difficulty = (difficulty + 1) % 3;
                                    currentText[0] = concatBytes(stringTable[13][0], stringTable[13][1 + difficulty]);
                                    gameCanvas.savedLabel = "";
                                    updateStatus();
                                } else if (selectedLine < 3) {
                                    // The toggle keeps a prefix of the line whose length depends
                                    // on the language (6, 7 or 3 bytes) and swaps its ending: a
                                    // line ending in stringTable[13][4] gets [13][5], anything
                                    // else gets [13][4]. Only the displayed line changes here
                                    // before updateStatus is called.
                                    if (selectedLine == 1) { // sound toggle
                                        if (language == 0 || language == 1 || language == 2)
                                            currentText[selectedLine] = concatBytes(copyRange(currentText[selectedLine], 0, 6), endsWith(currentText[selectedLine], stringTable[13][4]) ? stringTable[13][5] : stringTable[13][4]);
                                        else if (language == 3 || language == 5)
                                            currentText[selectedLine] = concatBytes(copyRange(currentText[selectedLine], 0, 7), endsWith(currentText[selectedLine], stringTable[13][4]) ? stringTable[13][5] : stringTable[13][4]);
                                        else if (language == 4)
                                            currentText[selectedLine] = concatBytes(copyRange(currentText[selectedLine], 0, 3), endsWith(currentText[selectedLine], stringTable[13][4]) ? stringTable[13][5] : stringTable[13][4]);
                                    } else if (selectedLine == 2) { // HUD toggle
                                        // The HUD line uses the same swap with prefixes of 6, 9 or
                                        // 13 bytes by language.
                                        if (language == 0)
                                            currentText[selectedLine] = concatBytes(copyRange(currentText[selectedLine], 0, 6), endsWith(currentText[selectedLine], stringTable[13][4]) ? stringTable[13][5] : stringTable[13][4]);
                                        else if (language == 1 || language == 5 || language == 4)
                                            currentText[selectedLine] = concatBytes(copyRange(currentText[selectedLine], 0, 9), endsWith(currentText[selectedLine], stringTable[13][4]) ? stringTable[13][5] : stringTable[13][4]);
                                        else if (language == 2 || language == 3)
                                            currentText[selectedLine] = concatBytes(copyRange(currentText[selectedLine], 0, 13), endsWith(currentText[selectedLine], stringTable[13][4]) ? stringTable[13][5] : stringTable[13][4]);
                                    }
                                    updateStatus();
                                } else {
                                    // last item: ask for confirmation (screen 6)
                                    screenId = 6;
                                    // Confirmation screen 6 shows the stringTable[7][0] line above
                                    // an empty row.
                                    currentText = new byte[][]{stringTable[7][0], new byte[0]};
                                    gameCanvas.setMode(4);
                                }
                                gameCanvas.savedLabel = "";
                                break;

                            // ── IN-GAME PAUSE MENU ──────────────────────────────
                            case 3:
                                // Slot 19 on the pause menu always acts as Resume, whatever line
                                // is selected.
                                if (gameCanvas.keyStates[19]) selectedLine = 2;
                                switch (selectedLine) {

                                    case 2: // RESUME
                                        // Resume returns false straight away, with no slide-out.
                                        gameCanvas.setMode(0);
                                        gameCanvas.savedLabel = "";
                                        return false;

                                    case 3: // OPTIONS
                                        // The in-game options list has only three lines, so the
                                        // reset entry can't be reached during play.
                                        currentText = new byte[][]{
                                            concatBytes(stringTable[13][0], stringTable[13][1 + difficulty]),
                                            concatBytes(stringTable[13][6], stringTable[13][5 - soundOff]),
                                            concatBytes(stringTable[13][7], stringTable[13][5 - hudOff])};
                                        screenId = 2;
                                        gameCanvas.setMode(9);
                                        selectedLine = 0;
                                        gameCanvas.savedLabel = "";
                                        break;

                                    case 4:
                                        // From the pause menu the same text page opens as screen
                                        // 10, which keeps the session in the pause flow when the
                                        // page ends.
                                        currentText = stringTable[2];
                                        screenId = 10;
                                        gameCanvas.savedLabel = "";
                                        gameCanvas.setMode(8);
                                        gameCanvas.keyStates[8] = false;
                                        break;

                                    case 5: // QUIT
                                        // Quit clears the bottom bar, sets the canvas labelMode to
                                        // 100 and returns true with no slide-out. screenId -1
                                        // leaves no menu active for the next call.
                                        gameCanvas.bottomBarEnabled = false;
                                        gameCanvas.resetScreen();
                                        gameCanvas.savedLabel = "";
                                        gameCanvas.labelMode = 100;
                                        screenId = -1;
                                        return true;
                                }
                                break;

                            // ── HIGH SCORES DISPLAY ─────────────────────────────
                            case 4:
                                // Picks the main-menu line to highlight on return: 0 when
                                // gameState is 1, otherwise 3, the high-score line.
                                if (gameState == 1)
                                    selectedLine = 0;
                                else
                                    selectedLine = 3;
                                gameState = 0;

                                // Runs once while scoreCheckDone is 0: showHighScoreCheck returning 1
                                // leads to name entry, and anything else goes back to the main
                                // menu with the theme.
                                if (mapData[37][0] == 1 && this.scoreCheckDone == 0) {
                                    this.scoreCheckDone = 1;
                                    stopMusic();
                                    if (showHighScoreCheck() == 1) {
                                        selectedLine = 0;
                                        showNameEntry();
                                    } else {
                                        gameCanvas.setMode(1);
                                        currentText = stringTable[0];
                                        screenId = 0;
                                        selectedLine = 0;
                                        if (soundOff == 0) {
                                            try {
                                                if (themeSound == null) themeSound = loadSound(this, "/thm1.ott", soundBuffer);
                                            } catch (Exception e) {
                                            }
                                            if (themeSound != null && themeSound.getState() != 0)
                                                themeSound.play(0);
                                        }
                                    }
                                    gameCanvas.savedLabel = "";
                                } else {
                                    // Otherwise the main menu returns with the line chosen above
                                    // still selected.
                                    currentText = stringTable[0];
                                    screenId = 0;
                                    gameCanvas.savedLabel = "";
                                    gameCanvas.setMode(1);
                                    if (soundOff == 0) {
                                        try {
                                            if (themeSound == null) themeSound = loadSound(this, "/thm1.ott", soundBuffer);
                                        } catch (Exception e) {
                                        }
                                        if (themeSound != null && themeSound.getState() != 0)
                                            themeSound.play(0);
                                    }
                                }
                                break;

                            // ── TEXT PAGES ──────────────────────────────────────
                            case 5:
                            case 10:
                                // Pages are compared by array identity: page 3 leads to 4, page 4
                                // leads to 5 (switching to mode 7), and any other page ends the
                                // chain.
                                if (currentText == stringTable[3]) {
                                    currentText = stringTable[4];
                                } else if (currentText == stringTable[4]) {
                                    currentText = stringTable[5];
                                    gameCanvas.setMode(7);
                                } else {
                                    if (currentText == stringTable[2])
                                        selectedLine = 2;
                                    else
                                        selectedLine = 4;

                                    // Screen 10 was opened from the pause menu and stays as it is
                                    // here; the back handling below takes it to the pause menu.
                                    if (screenId != 10) {
                                        currentText = stringTable[0];
                                        screenId = 0;
                                        gameCanvas.setMode(1);
                                        if (soundOff == 0) {
                                            try {
                                                if (themeSound == null) themeSound = loadSound(this, "/thm1.ott", soundBuffer);
                                            } catch (Exception e) {
                                            }
                                            if (themeSound != null && themeSound.getState() != 0)
                                                themeSound.play(0);
                                        }
                                    }
                                }
                                gameCanvas.savedLabel = "";
                                break;

                            // ── RESET RECORDS ───────────────────────────────────
                            case 6:
                                // Resetting restores the default table, writes it and reads it
                                // back, then rebuilds the table in the same layout as the score
                                // view.
                                bestScore = 245;
                                resetHighScores();
                                saveRecords();
                                loadData();
                                // Unlike in the score view, rows 1, 2 and 8 are null here; the
                                // drawing loops skip null rows.
                                currentText = new byte[9][];
                                currentText[0] = stringTable[0][3];

                                for (byte recIdx = 3; recIdx < 8; ++recIdx) {
                                    currentText[recIdx] = new StringBuffer().append(new StringBuffer().append(highNames[recIdx - 3]).append("     ").toString().substring(0, 4)).append("     ").append(new StringBuffer().append(highScores[recIdx - 3]).append("00     ").toString().substring(0, 6)).toString().getBytes();
                                }

                                screenId = 4;
                                gameCanvas.setMode(5);
                                gameCanvas.savedLabel = "";
                                break;

                            // ── QUIT ────────────────────────────────────────────
                            case 7:
                                // Confirming the exit question ends the MIDlet and reports true.
                                notifyDestroyed();
                                return true;

                            // ── OVERWRITE CONFIRMED: intro text ─────────────────
                            case 8:
                                // After the overwrite is confirmed, the intro text is shown the
                                // same way as on a first start.
                                if (introShown == 0) {
                                    introShown = 1;
                                    gameCanvas.setMode(7);
                                    currentText = stringTable[stringTable.length - 1];
                                    gameCanvas.keyStates[8] = false;
                                }
                                if (introShown >= 1 && (gameCanvas.keyStates[8] || gameCanvas.savedLabel == gameCanvas.okLabel))
                                    gameCanvas.savedLabel = gameCanvas.okLabel;
                                break;

                            case 9:
                                // Screen 9 starts play with the theme stopped.
                                stopMusic();
                                continueSaved = true;
                                quit = true;
                                gameCanvas.resetScreen();
                                gameCanvas.savedLabel = "";
                                break;

                            // ── LANGUAGE SELECT ─────────────────────────────────
                            case 11:
                                // The selected row becomes the language code directly.
                                language = selectedLine;
                                // Every soft-key label is cleared and then set for the chosen
                                // language. The confirm and back tests match these exact String
                                // objects, so they take effect from the next frame.
                                gameCanvas.resetScreen();
                                gameCanvas.savedLabel = "";
                                gameCanvas.pauseLabel = "";
                                gameCanvas.selectLabel = "";
                                gameCanvas.nextLabel = "";
                                gameCanvas.backLabel = "";
                                gameCanvas.yesLabel = "";
                                gameCanvas.noLabel = "";
                                gameCanvas.menuLabel = "";
                                gameCanvas.okLabel = "";
                                switch (language) {
                                    case 0: // English
                                        gameCanvas.pauseLabel = "Pause ";
                                        gameCanvas.selectLabel = "Select ";
                                        gameCanvas.nextLabel = "Next ";
                                        gameCanvas.backLabel = "Back ";
                                        gameCanvas.yesLabel = "Yes ";
                                        gameCanvas.noLabel = "No ";
                                        gameCanvas.menuLabel = "Menu ";
                                        gameCanvas.okLabel = "OK ";
                                        break;
                                    case 1: // German
                                        gameCanvas.pauseLabel = "Pause ";
                                        gameCanvas.selectLabel = "Auswahl";
                                        gameCanvas.nextLabel = "Weiter";
                                        gameCanvas.backLabel = "Zurück";
                                        gameCanvas.yesLabel = "Ja";
                                        gameCanvas.noLabel = "Nein";
                                        gameCanvas.menuLabel = "Menü";
                                        gameCanvas.okLabel = "OK";
                                        break;
                                    case 2: // Italian
                                        gameCanvas.pauseLabel = "Pausa";
                                        gameCanvas.selectLabel = "Seleziona";
                                        gameCanvas.nextLabel = "Successivo";
                                        gameCanvas.backLabel = "Indietro";
                                        gameCanvas.yesLabel = "Si";
                                        gameCanvas.noLabel = "No";
                                        gameCanvas.menuLabel = "Menu ";
                                        gameCanvas.okLabel = "OK ";
                                        break;
                                    case 3: // Dutch
                                        gameCanvas.pauseLabel = "Pauze";
                                        gameCanvas.selectLabel = "Kiezen";
                                        gameCanvas.nextLabel = "Volgende";
                                        gameCanvas.backLabel = "Terug";
                                        gameCanvas.yesLabel = "Ja";
                                        gameCanvas.noLabel = "Nee";
                                        gameCanvas.menuLabel = "Menu ";
                                        gameCanvas.okLabel = "OK ";
                                        break;
                                    case 4: // French
                                        gameCanvas.pauseLabel = "Pause ";
                                        gameCanvas.selectLabel = "Sélectionner";
                                        gameCanvas.nextLabel = "Suivant ";
                                        gameCanvas.backLabel = "Retour ";
                                        gameCanvas.yesLabel = "Oui";
                                        gameCanvas.noLabel = "Non";
                                        gameCanvas.menuLabel = "Menu ";
                                        gameCanvas.okLabel = "OK ";
                                        break;
                                    case 5: // Spanish
                                        gameCanvas.pauseLabel = "Pausa ";
                                        gameCanvas.selectLabel = "Selecc. ";
                                        gameCanvas.nextLabel = "Siguiente ";
                                        gameCanvas.backLabel = "Atrás ";
                                        gameCanvas.yesLabel = "Sí ";
                                        gameCanvas.noLabel = "No ";
                                        gameCanvas.menuLabel = "Menú ";
                                        gameCanvas.okLabel = "OK ";
                                        break;
                                }
                                selectedLine = 0;
                                // loadResources runs before stringTable[0] is read as the main
                                // menu.
                                loadResources();
                                currentText = stringTable[0];
                                screenId = 0;
                                gameCanvas.setMode(1);
                                if (soundOff == 0) {
                                    try {
                                        if (themeSound == null) themeSound = loadSound(this, "/thm1.ott", soundBuffer);
                                    } catch (Exception e) {
                                    }
                                    if (themeSound != null && themeSound.getState() != 0)
                                        themeSound.play(0);
                                }
                                break;
                        }
                    }

                    // BACK / MENU button
                    handleBack:
                    if (gameCanvas.keyStates[14] || gameCanvas.savedLabel == gameCanvas.noLabel || gameCanvas.savedLabel == gameCanvas.menuLabel || (screenId == 10 && (gameCanvas.savedLabel == gameCanvas.backLabel || gameCanvas.keyStates[8])) || (screenId == 2 && gameCanvas.savedLabel == gameCanvas.backLabel) || (gameCanvas.keyStates[19] && screenId != 9)) {
                        // Cases 1, 5 and 7, and options from the title menu, fall through to the
                        // shared return to the main menu below the switch. Every other case leaves
                        // through break handleBack.
                        switch (screenId) {
                            case 1:
                            case 5:
                            case 7:
                                break;

                            case 2:
                            case 10:
                                // In play, back from options or from the screen-10 page reopens
                                // the pause menu with the line that led there selected: 3 for
                                // options, 4 for the page.
                                if (!isMenu) {
                                    currentText = stringTable[6];
                                    selectedLine = screenId == 10 ? 4 : 3;
                                    screenId = 3;
                                    gameCanvas.savedLabel = "";
                                    gameCanvas.setMode(1);
                                    break handleBack;
                                }
                                selectedLine = 1;
                                break;

                            case 4:
                                selectedLine = 3;
                                currentText = stringTable[0];
                                screenId = 0;
                                gameCanvas.setMode(1);
                                gameCanvas.savedLabel = "";
                                if (soundOff == 0) {
                                    try {
                                        if (themeSound == null) themeSound = loadSound(this, "/thm1.ott", soundBuffer);
                                    } catch (Exception e) {
                                    }
                                    if (themeSound != null && themeSound.getState() != 0)
                                        themeSound.play(0);
                                }
                                break handleBack;

                            case 6:
                                // Backing out of the reset confirmation rebuilds the full options
                                // list with its last line selected.
                                currentText = new byte[][]{concatBytes(stringTable[13][0], stringTable[13][1 + difficulty]), concatBytes(stringTable[13][6], stringTable[13][5 - soundOff]), concatBytes(stringTable[13][7], stringTable[13][5 - hudOff]), stringTable[7][0]};
                                screenId = 2;
                                gameCanvas.setMode(6);
                                selectedLine = 3;
                                gameCanvas.savedLabel = "";
                                break handleBack;

                            case 8:
                                selectedLine = 0;
                                currentText = stringTable[1];
                                screenId = 1;
                                gameCanvas.setMode(6);
                                gameCanvas.savedLabel = "";
                                break handleBack;

                            case 9:
                                stopMusic();
                                // Back on screen 9 runs the same score check as the one-time path
                                // on screen 4.
                                if (showHighScoreCheck() == 1) {
                                    selectedLine = 0;
                                    showNameEntry();
                                } else {
                                    gameCanvas.setMode(1);
                                    currentText = stringTable[0];
                                    screenId = 0;
                                    selectedLine = 0;
                                    if (soundOff == 0) {
                                        try {
                                            if (themeSound == null) themeSound = loadSound(this, "/thm1.ott", soundBuffer);
                                        } catch (Exception e) {
                                        }
                                        if (themeSound != null && themeSound.getState() != 0)
                                            themeSound.play(0);
                                    }
                                }
                                gameCanvas.savedLabel = "";
                                break handleBack;

                            default:
                                break handleBack;
                        }
                        // back to the main menu, selecting the item that led here
                        if (currentText == stringTable[1]) selectedLine = 0;
                        else if (currentText == stringTable[2]) selectedLine = 2;
                        else if (currentText == stringTable[3] || currentText == stringTable[4] || currentText == stringTable[5]) selectedLine = 4;
                        else if (currentText == stringTable[8]) selectedLine = 5;
                        currentText = stringTable[0];
                        screenId = 0;
                        gameCanvas.savedLabel = "";
                        gameCanvas.setMode(1);
                        if (soundOff == 0) {
                            try {
                                if (themeSound == null) themeSound = loadSound(this, "/thm1.ott", soundBuffer);
                            } catch (Exception e) {
                            }
                            if (themeSound != null && themeSound.getState() != 0)
                                themeSound.play(0);
                        }
                    }

                    // Presses are consumed here, so each one is handled in a single frame.
                    gameCanvas.keyStates[1] = false;
                    gameCanvas.keyStates[6] = false;
                    gameCanvas.keyStates[8] = false;
                    gameCanvas.keyStates[2] = false;
                    gameCanvas.keyStates[5] = false;
                    gameCanvas.keyStates[13] = false;
                    gameCanvas.keyStates[14] = false;
                    gameCanvas.keyStates[19] = false;
                }

                // MENU BACKDROP SCROLLING
                if (isMenu && introShown == 0) {
                    // Each axis turns around at 0 and at twice its start value, so the backdrop
                    // swings back and forth one unit per frame.
                    if (driftX == 0 || driftX == ((mapWidth - viewTilesW) << 3))
                        driftSignX = -driftSignX;
                    if (driftY == 0 || driftY == ((mapHeight - viewTilesH) << 3))
                        driftSignY = -driftSignY;
                    driftX += driftSignX;
                    driftY += driftSignY;
                    if (backCommand == null) tileMap.setOffset((short) driftX, (short) driftY);
                    // A canvas labelMode of 100 is switched back to mode 1 on every drifting frame.
                    if (gameCanvas.labelMode == 100) gameCanvas.setMode(1);
                }

                // MENU SCREEN RENDERING
                if (isMenu && screenId < 4 && backCommand == null) {
                    // Title-menu text is centred on four times viewTilesH. With viewTilesH 20 and 6
                    // lines, textBaseY is 80 - 58 + 12 = 34 and lineY is 34 + (-11 >> 1) = 28.
                    // Rows then land at 28 + 44 = 72, 83, 94 and so on.
                    int textBaseY = (viewTilesH << 2) - 58 + (isMenu ? 12 : 0);

                    // Clip and panel use the full 128x160 area: screens 5 and 8 clear it all, and
                    // the others get a black 102x130 panel at (13, 15).
                    tileMap.graphics.setClip(0, 0, 128, 160);

                    tileMap.graphics.setColor(0);
                    if (screenId == 5 || screenId == 8)
                        tileMap.graphics.fillRect(0, 0, 128, 160);
                    else
                        tileMap.graphics.fillRect(13, 15, 102, 130);

                    // An OK on the intro ends the session with continueSaved false.
                    if (introShown == 1 && gameCanvas.savedLabel == gameCanvas.okLabel) {
                        continueSaved = false;
                        quit = true;
                        gameCanvas.resetScreen();
                        gameCanvas.savedLabel = "";
                    }

                    gameCanvas.graphics.setColor(0);
                    // With the intro showing, the whole screen is cleared; otherwise only a
                    // 12-pixel strip at y 128 below the panel is cleared.
                    gameCanvas.graphics.fillRect(introShown >= 1 ? 0 : 13, introShown >= 1 ? 0 : 128, introShown >= 1 ? 128 : 102, introShown >= 1 ? 160 : 12);

                    // The logo images are drawn only on the main menu, never over the intro.
                    if (introShown == 0 && screenId == 0) {
                        gameCanvas.graphics.drawImage(imgLogo, 48, 1, Graphics.TOP | Graphics.LEFT);
                        gameCanvas.graphics.drawImage(imgTitle, 24, 28, Graphics.TOP | Graphics.LEFT);
                    }

                    if (screenId == 2) {
                        // The options title is chosen in code for each language, not taken from
                        // stringTable.
                        if (language == 0) drawText("OPTIONS", 60, 16, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, 1);
                        else if (language == 1) drawText("Optionen", 60, 16, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, 1);
                        else if (language == 2) drawText("Opzioni", 60, 16, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, 1);
                        else if (language == 3) drawText("Opties", 60, 16, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, 1);
                        else if (language == 4) drawText("Options", 60, 16, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, 1);
                        else if (language == 5) drawText("Opciones", 60, 16, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, 1);
                    }

                    int lineY = textBaseY + (((5 - currentText.length) * 11) >> 1);
                    // The intro starts at y 2 with 9-pixel rows; menus use 11-pixel rows.
                    int rowY = introShown >= 1 ? 2 : lineY;

                    int rowIdx = 0;
                    while (rowIdx < currentText.length) {
                        // In the intro layout every row after the first moves up one slot, so rows
                        // 0 and 1 share a y position.
                        int rowOffset = rowIdx > 0 ? (rowIdx - 1) : rowIdx;
                        int drawY = introShown >= 1 ? (rowY + (rowOffset) * 9) : rowY + (rowIdx) * 11 + 44;
                        int subIndent = 0;
                        if (currentText[rowIdx] != null) {
                            if (introShown == 1) {
                                // In the intro, rows 0 and 4 are headings drawn with style 1. The
                                // row after each is drawn on the same line, indented by the
                                // heading's width, and rowIdx is advanced so that row is not drawn
                                // twice.
                                if (rowIdx == 0 || rowIdx == 4) {
                                    drawTextBytes(currentText[rowIdx], 1, drawY, gameCanvas.graphics, 30, 1);
                                    subIndent = getSpanLength(currentText[rowIdx]);
                                    ++rowIdx;
                                }
                                // Intro rows past index 5 are lifted by 8 pixels.
                                drawTextBytes(currentText[rowIdx], 1 + subIndent, drawY - (rowIdx > 5 ? 8 : 0), gameCanvas.graphics, 30, 0);
                            } else
                                drawTextBytes(currentText[rowIdx], gameCanvas.getWidth() / 2, drawY, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, (selectedLine == rowIdx && introShown == 0) ? 1 : 0);
                        }
                        ++rowIdx;
                    }
                } else if (backCommand == null) {
                    // Pause-flow text is centred on four times viewTilesH, or two units higher in
                    // play. With viewTilesH 20 in the menu and 4 lines, textBaseY is 80 - (42 >> 1) =
                    // 59, and row 0 lands at 59 + 2 * 9 = 77.
                    int textBaseY = ((isMenu ? viewTilesH : viewTilesH - 2) << 2) - ((currentText.length * 11 - 2) >> 1);

                    tileMap.graphics.setClip(0, 0, 128, 160);

                    tileMap.graphics.setColor(0);
                    if (screenId == 5 || screenId == 8) tileMap.graphics.fillRect(0, 0, 128, 160);
                    else {
                        // Exactly one of these two tests is true, so on every screen but 5 and 8
                        // the panel is drawn once.
                        if (screenId != 3 && ((screenId != 2 && screenId != 10) || isMenu) && introShown < 1)
                            tileMap.graphics.fillRect(13, 15, 102, 130);
                        if (screenId == 3 || ((screenId == 2 || screenId == 10) && !isMenu) || introShown >= 1)
                            tileMap.graphics.fillRect(13, 15, 102, 130);
                    }

                    if (introShown >= 1) {
                        // For the intro, rows start at y 2 and the selection is parked at 20.
                        textBaseY = 2;
                        selectedLine = 20;
                    }

                    if (screenId == 5 || screenId == 10) {
                        drawTextBytes(currentText == stringTable[2] ? stringTable[0][2] : stringTable[0][4], (gameCanvas.getWidth() / 2), screenId == 10 ? 10 : 15, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, 1);
                    }

                    if (screenId == 2) {
                        if (language == 0) drawText("OPTIONS", 60, 16, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, 1);
                        else if (language == 1) drawText("Optionen", 60, 16, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, 1);
                        else if (language == 2) drawText("Opzioni", 60, 16, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, 1);
                        else if (language == 3) drawText("Opties", 60, 16, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, 1);
                        else if (language == 4) drawText("Options", 60, 16, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, 1);
                        else if (language == 5) drawText("Opciones", 60, 16, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, 1);
                    }

                    int rowIdx = 0;
                    while (rowIdx < currentText.length) {
                        int rowOffset = rowIdx > 0 ? (rowIdx - 1) : rowIdx;
                        int drawY = introShown >= 1 ? (textBaseY + (rowOffset) * 9) : textBaseY + (rowIdx + 2) * 9;
                        int subIndent = 0;
                        if (currentText[rowIdx] != null) {
                            if (introShown == 1) {
                                if (rowIdx == 0 || rowIdx == 4) {
                                    drawTextBytes(currentText[rowIdx], 1, drawY, gameCanvas.graphics, 30, 1);
                                    subIndent = getSpanLength(currentText[rowIdx]);
                                    ++rowIdx;
                                }
                                drawTextBytes(currentText[rowIdx], 1 + subIndent, drawY - (rowIdx > 5 ? 8 : 0), gameCanvas.graphics, 30, 0);
                            } else if (backCommand == null)
                                drawTextBytes(currentText[rowIdx], gameCanvas.getWidth() / 2, drawY, gameCanvas.graphics, Graphics.TOP | Graphics.HCENTER, ((selectedLine == rowIdx && screenId != 4 && screenId != 10 & screenId != 5 && screenId != 8) || (screenId == 3 && rowIdx == 0) || (screenId == 4 && rowIdx == 0)) ? 1 : 0);
                        }
                        ++rowIdx;
                    }

                    // The same intro acknowledgement as in the title-menu branch.
                    if (introShown == 1 && gameCanvas.savedLabel == gameCanvas.okLabel) {
                        continueSaved = false;
                        quit = true;
                        gameCanvas.resetScreen();
                        gameCanvas.savedLabel = "";
                    }

                    if (screenId != -1 && screenId != 11) {
                        // Arrays use identity for equals, so a sprite is placed only when row 0 is
                        // that very stringTable[13] entry. It sits 41 below the text base, offset
                        // by the tile map's scroll.
                        if (currentText[0].equals(stringTable[13][13]) && backCommand == null)
                            tileMap.placeSprite((short) (tileMap.scrollX + (viewTilesW << 2)), (short) (tileMap.scrollY + textBaseY + 33 + 8), 24, (byte) 0, (byte) 0);
                        if (currentText[0].equals(stringTable[13][14]))
                            tileMap.placeSprite((short) (tileMap.scrollX + (viewTilesW << 2)), (short) (tileMap.scrollY + textBaseY + 33 + 8), 27, (byte) 0, (byte) 0);
                    }
                }

                // The slide counts up to 8 while quitting and back down to 0 otherwise, one step
                // per frame.
                if (quit) {
                    if (gameCanvas.slideOffset < 8) ++gameCanvas.slideOffset;
                } else if (gameCanvas.slideOffset > 0) --gameCanvas.slideOffset;

                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
                tileMap.tick = savedTick;

                // Yields until 20 ms have passed since the frame began, capping the loop at about
                // 50 frames a second; a slower frame moves on at once.
                while (System.currentTimeMillis() - start < 20L)
                    Thread.yield();
            }
        } catch (Exception e) {
        }
        // Reached when the slide-out completes or when any exception ends the loop.
        return false;
    }


	/*
	 * Runs scripted cutscenes and saves settings for a MIDlet that drives a GameScreen canvas.
	 * playCutscene picks the images for the script chosen by cutscene. It then loops once per frame,
	 * writing positions, flags and caption lines into the canvas's shared arrays, and repaints until
	 * the script ends or a key skips it; afterwards it clears that shared state. updateStatus derives
	 * two on/off flags from menu text and stores only those that changed. classifyRatio puts a
	 * width/height pair into one of three sectors.
	 */




	
	
	private void playCutscene() {
		System.out.println("inside this");
		int movieFrameCount = 0;
		long startTime = 0;
		boolean done = false;
		// Any exception, such as a missing image resource, is printed, and the reset after the
		// loop still runs.
		try
		{
			gameCanvas.slideOffset = 0;
			switch(cutscene)
			{
			case 0:
				// pictures, pictureX and pictureY are parallel arrays: slot i of each belongs to
				// the same picture.
				gameCanvas.pictures = new Image[2];
				gameCanvas.pictureX = new int[2];
				gameCanvas.pictureY = new int[2];
				gameCanvas.pictures[0] = Image.createImage("/cut0.png");
				gameCanvas.pictures[1] = Image.createImage("/cut1.png");
				break;
			case 1:
				gameCanvas.pictures = new Image[3];
				gameCanvas.pictureX = new int[3];
				gameCanvas.pictureY = new int[3];
				gameCanvas.pictures[0] = Image.createImage("/cut0.png");
				gameCanvas.pictures[2] = Image.createImage("/car.png");
				// Both slots point to one image, and the loop keeps their pictureX values 176 apart.
				gameCanvas.pictures[1] = gameCanvas.pictures[0];
				gameCanvas.lines = null;
				break;
			case 2:
				gameCanvas.pictures = new Image[2];
				gameCanvas.pictureX = new int[2];
				gameCanvas.pictureY = new int[2];
				gameCanvas.pictures[0] = Image.createImage("/fall.png");
				gameCanvas.pictures[1] = Image.createImage("/hel.png");
				gameCanvas.lines = null;
				break;
			}
			// Clearing these keys before the loop keeps an earlier press from being read as a
			// skip.
			gameCanvas.keyStates[8] = false;
			gameCanvas.keyStates[5] = false;
			gameCanvas.keyStates[13] = false;
			gameCanvas.keyStates[14] = false;
			gameCanvas.setMode(10);
			while(!done)
			{
				startTime = System.currentTimeMillis();
				switch(cutscene)
				{
				case 0:
					// A skip counts only after frame 8, so the first frames always play.
					if((movieFrameCount>8) && ((gameCanvas.keyStates[8]) || (gameCanvas.keyStates[14]) || (gameCanvas.savedLabel == gameCanvas.skipLabel)))
					{
						done = true;
						cutscene = -1;
					}
					if(movieFrameCount < 160)
					{
						if(language == 0)
							gameCanvas.lines = new String[] {"Dr. Alan Grant and the rest ", "are on a tour of ", "Jurassic Park."};
						else if(language == 1)
							gameCanvas.lines = new String[] {"Dr. Alan Grant und die", "anderen sind auf einer Tour", "durch den Jurassic Park."};
						else if(language == 2)
							gameCanvas.lines = new String[] {"Dott. Alan Grant e il resto", "del gruppo partecipano ad un", "tour al Jurassic Park."};
						else if(language == 3)
							gameCanvas.lines = new String[] {"Dr. Alan Grant en de anderen", "maken een tocht door", "Jurassic Park."};
						else if(language == 4)
							gameCanvas.lines = new String[] {"Le Dr Alan Grant et les", "autres font un tour de", "Jurassique Park."};
						else if(language == 5)
							gameCanvas.lines = new String[] {"El doctor Alan Grant y el", "resto del grupo están dando", "una vuelta por Parque Jurásico."};
						// The value slides left by one per frame, from 140 at frame 0 down to -19
						// at frame 159.
						gameCanvas.pictureX[1] = 140 - movieFrameCount;
						gameCanvas.pictureY[1] = -24;
					}					
					else if(movieFrameCount == 192)
					{
						if(language == 0)
							gameCanvas.lines = new String[] {"Dr. Alan Grant and the rest ", "are on a tour of ", "Jurassic Park."};
						else if(language == 1)
							gameCanvas.lines = new String[] {"Dr. Alan Grant und die", "anderensind auf einer Tour", "durch den Jurassic Park."};
						else if(language == 2)
							gameCanvas.lines = new String[] {"Dott. Alan Grant e il resto", "del gruppo partecipano ad un", "tour al Jurassic Park."};
						else if(language == 3)
							gameCanvas.lines = new String[] {"Dr. Alan Grant en de anderen", "maken een tocht door", "Jurassic Park."};
						else if(language == 4)
							gameCanvas.lines = new String[] {"Le Dr Alan Grant et les", "autres font un tour de", "Jurassique Park."};
						else if(language == 5)
							gameCanvas.lines = new String[] {"El doctor Alan Grant y el", "resto del grupo están dando", "una vuelta por Parque Jurásico."};
					}
					else if((movieFrameCount > 192) && (movieFrameCount < 272))
					{
						// The value is 1 only in the last 4 frames of each 32-frame block: frame
						// 220 gives 220&31 = 28, so 1, while frame 200 gives 8, so 0.
						int power = (movieFrameCount&31) >= 28 ? 1 : 0;

						if(language == 0)
							gameCanvas.lines = new String[] {"When the power fails..."};
						else if(language == 1)
							gameCanvas.lines = new String[] {"Der Strom fällt aus ..."};
						else if(language == 2)
							gameCanvas.lines = new String[] {"Quando l'energia", "elettrica manca.."};
						else if(language == 3)
							gameCanvas.lines = new String[] {"Toen de stroom uitviel..."};
						else if(language == 4)
							gameCanvas.lines = new String[] {"lorsqu'il y a une", "coupure de courant"};
						else if(language == 5)
							gameCanvas.lines = new String[] {"Cuando la energía el\u00e9ctrica", "falla..."};
						gameCanvas.pictureY[0] = power;
						gameCanvas.pictureY[1] = power - 24;
					}
					else if(movieFrameCount == 272)
					{
						if(language == 0)
							gameCanvas.lines = new String[] {"Group seperates with ","Grant and kids together."};
						else if(language == 1)
							gameCanvas.lines = new String[] {"Die Gruppe trennt sich,", "Grant und die Kinder", "bleiben zusammen."};
						else if(language == 2)
							gameCanvas.lines = new String[] {"I gruppi si separano con", "Grant e i bambini insieme."};
						else if(language == 3)
							gameCanvas.lines = new String[] {"De groep splitst zich:", "Grant blijft bij de kinderen."};
						else if(language == 4)
							gameCanvas.lines = new String[] {"Les groupes se séparent", "Grant et les enfant", "restent ensemble."};
						else if(language == 5)
							gameCanvas.lines = new String[] {"El grupo se separa con Grant", "y los niños se mantienen juntos."};
						// Frames 273 to 335 match no branch, so these captions and drawMode 1 stay
						// in place until frame 336.
						gameCanvas.drawMode = 1;
					}
					else if(movieFrameCount >= 336) //Seperate Alan and kids
					{
						if(language == 0)
							gameCanvas.lines = new String[] {"Group seperates with ","Grant and kids together."};
						else if(language == 1)
							gameCanvas.lines = new String[] {"Die Gruppe trennt sich,", "Grant und die Kinder", "bleiben zusammen."};
						else if(language == 2)
							gameCanvas.lines = new String[] {"I gruppi si separano con", "Grant e i bambini insieme."};
						else if(language == 3)
							gameCanvas.lines = new String[] {"De groep splitst zich:", "Grant blijft bij de kinderen."};
						else if(language == 4)
							gameCanvas.lines = new String[] {"Les groupes se séparent;", "Grant et les enfant", "restent ensemble."};
						else if(language == 5)
							gameCanvas.lines = new String[] {"El grupo se separa con Grant", "y los niños se mantienen juntos."};
						done = true;
						// drawMode goes back to 0 so later use of the canvas does not inherit the
						// value set at frame 272.
						gameCanvas.drawMode = 0;
						for(int i=0;i<gameCanvas.pictures.length;i++) gameCanvas.pictures[i] = null;
					}
					break;
					
				case 1:
					if((movieFrameCount >8) && ((gameCanvas.keyStates[8]) || (gameCanvas.keyStates[13])))
					{
						cutscene = -1;
						done = true;
					}

					// Java's % keeps the sign of the dividend, so the value stays between -175 and
					// 0: frame 10 gives -60, and frame 30 gives -180 % 176 = -4, with slot 1 then
					// at 172.
					gameCanvas.pictureX[0] = (-movieFrameCount * 6) % 176;
					gameCanvas.pictureX[1] = gameCanvas.pictureX[0] + 176;
					// About one frame in eight toggles slot 2 between 0 and 1, starting from the
					// array's initial 0.
					if(((random.nextInt()) & 7) == 0)//flip flop
					{
						gameCanvas.pictureY[2] ^= 1;
					}
					// At 40 ms per frame, 128 frames last about 5.1 seconds.
					if(movieFrameCount == 128)
					{	
						done = true;
						for(int i=0;i<gameCanvas.pictures.length;i++) gameCanvas.pictures[i] = null;
					}
					break;

				case 2:
					if((movieFrameCount > 8) && ((gameCanvas.keyStates[8]) || (gameCanvas.keyStates[14])))
					{
						cutscene = -1;
						done = true;
					}
					gameCanvas.pictureX[1] = -64;
					// This moves by one every four frames: 32 at frame 0, and -66 at frame 395.
					gameCanvas.pictureY[1] = 32 - (movieFrameCount >> 2);
					if(movieFrameCount < 396)
					{
						// This moves by one every two frames, from 198 at frame 0 to 1 at frame
						// 395, before the end branch sets it to 0.
						gameCanvas.pictureY[0] = 198 - (movieFrameCount >> 1);
					}
					else
					{
						done = true;
						gameCanvas.pictureY[0] = 0;
						for(int i=0;i<gameCanvas.pictures.length;i++) gameCanvas.pictures[i] = null;
					}
					break;
				}
				
				// serviceRepaints blocks until the paint is done, so each frame is drawn before
				// the next update changes the shared arrays.
				gameCanvas.repaint();	
				gameCanvas.serviceRepaints();
				
				// very lazy throttle!
				while(System.currentTimeMillis() - startTime < 40L) Thread.yield();
				movieFrameCount++;
			}
		} 
		catch (Exception e) { System.out.println("CUTSCENE "+e); }
		// This clears the images again, which covers skip exits that leave the loop without a
		// script's own clearing.
		for(int i=0;i<gameCanvas.pictures.length;i++) gameCanvas.pictures[i] = null;
		gameCanvas.slideOffset = 8;
		gameCanvas.pictures = null;
		gameCanvas.lines = null;
		cutscene = -1;
		gameCanvas.keyStates[8] = false;
		gameCanvas.keyStates[5] = false;
		gameCanvas.keyStates[13] = false;
		gameCanvas.keyStates[14] = false;
	}
	
	/**
	 * Difficulty is written on every call, but the two flags are written only when their value
	 * changes.
	 */
	public void updateStatus() {
		writeRecordShort("d", difficulty);
		// The flag is 0 when the second text row ends with that table entry and 1 otherwise; the
		// third row sets hudOff the same way.
		int v = endsWith(currentText[1], stringTable[13][5]) ? 0 : 1;
		if(soundOff != v) {
			soundOff = v;
			writeRecordShort("a", v);
		}
		v = endsWith(currentText[2], stringTable[13][5]) ? 0 : 1;
		if(hudOff != v) {
			hudOff = v;
			writeRecordShort("b", v);	
		}
	}

	
	// 4142/10000 approximates tan(22.5 degrees): sorts the ratio into three sectors
	private int classifyRatio(int width, int height)
	{
		// Example: width 3 and height 10 give 30000 < 41420, so 0; width 10 and height 3 give 2;
		// equal sides give 1. Both values must stay below about 214,000 so that multiplying by
		// 10000 fits in an int.
		if(width * 10000 < 4142 * height)
			return 0;
		if(height * 10000 < 4142 * width)
			return 2;
		return 1;
	}
}
