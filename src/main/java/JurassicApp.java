/*
 * A MIDlet game keeps nearly all of its state in static fields: strings, map flags, tiles, pools
 * and scores. loadResources fills stringTable for the chosen language and fills mapData,
 * levelObjectIndices and lookupTable from the "/d" resource. loadLevel builds the tile grid and
 * valueTable from a stream and patches some tiles using the mapData flags, so resources must be
 * loaded first. queueSprite and hitSprites share a 16-slot sprite pool whose free slot indices
 * cycle through a ring. queueEffect fills a second 16-slot pool the same way. commandAction merges
 * a finished score into the high-score table and builds the rows that show it.
 */
import com.nokia.mid.sound.Sound;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class JurassicApp extends MIDlet implements Runnable, CommandListener {

	private Thread gameThread;
	private GameScreen gameCanvas;
	private static int difficulty;
	private static int soundOff;
	private static int hudOff;
	private static int bestScore;
	public static int language = 0;
	public static byte gameState = 0;
	public static byte hazardFlag = 0;
	private short[] valueTable;
	public int frameCounter2 = 0;
	private TileMap tileMap;
	private static int mapWidth;
	private static int mapHeight;
	public static int screenId = -1;
	public static int pendingLevel;
	private static int cellCount;
	private static byte[] [] currentText;
	private boolean hasSound;
	private static byte[] lookupTable;
	private static final byte[] dirX = {
		0, 1, 0, -1
	};
	private static final byte[] dirY = {
		-1, 0, 1, 0
	};

	/**
	 * Selects the tile patches that loadLevel applies; levels 2 and 5 have their own.
	 */
	private static int levelIndex;
	private static int lastCount;
	private static int offsetY;
	/**
	 * Per-group byte arrays; slot 0 of each is never read from the resource, so it starts at zero
	 * and serves as a flag that queueActionIfFree and loadLevel test against 0 or 1.
	 */
	private static byte[] [] mapData;
	private static byte[] [] levelObjectIndices;
	private static byte[] activeObject;
	public static Image fontImage;
	public static Image altFontImage;
	public static Image bannerImage = null;
	public byte bannerIndex = -1;
	public static Image backdropImage;
	public static Image imgLogo;
	public static Image imgFont;
	public static Image backgroundImage;
	public static short activeMonsterCount = 0;
	public static short activeEffectCount = 0;

	private static int startX;
	private static int hitCounter;
	private static byte[] [] itemDefs;
	private static int collectedCount;
	private static int activeMask;
	private static int energy;
	public static int[] highScoreBuffer;
	public static int score;
	public static int selectedWeapon;

	private static int flashTimer;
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
	private static int displayedEnergy;
	private static int aimDirection;
	private static byte[] collisionMap;
	private static int messageFrames;
	private static boolean inMenu;
	private static int bonusCount;
	private static int spawnCount;
	private static int nearestDistSq;
	private static boolean tickFlag;
	private static boolean pendingFlag;
	private static byte[] auxBuffer;

	/**
	 * Sprite slots handed out so far; a slot is free only while monsterSlotHead is less than
	 * frameCounter + 16.
	 */
	private static int monsterSlotHead;
	/**
	 * Ring of 16 sprite slot indices: queueSprite reads at monsterSlotHead and hitSprites writes
	 * freed indices back at frameCounter, both masked with & 15.
	 */
	private static byte[] buffer;
	/**
	 * Sprite slots returned so far; each freed slot pushes its index into buffer at this position.
	 */
	private static int frameCounter;
	public static byte facingDir;
	/**
	 * Effect pool of 16 slots, laid out as type, a zeroed field, x and y; effectOrder and
	 * effectSlotHead index it the same way buffer indexes monsterStates.
	 */
	private static int[] [] effectSlots;
	private static byte[] effectOrder;
	private static int effectSlotHead;
	private static int effectBase;

	private static final byte[] cycleLengths = {
		12, 12, 4, 4
	};

	/**
	 * Sprite pool of 16 slots, each laid out as type (0 means empty), subtype, x, y, the two
	 * direction values, speed and two zeroed fields.
	 */
	private static int[] [] monsterStates;

	private static final byte[] cycleSpeeds = {
		6, 6, 6, 6
	};
	private static final byte[] cycleSteps = {
		10, 16, 1, 2
	};

	private static int[] [] actors;

	/**
	 * Holds at most 24 entries of six ints; actionCount is the next free row, and new entries
	 * beyond that limit are dropped.
	 */
	private static int[] [] actionQueue;
	private static int actionCount;

	public static boolean dialogDone;
	private static byte[] [] dialogTexts;

	private static int bufferLen;
	private boolean dialogActive;
	private static byte[] [] levelData;

	private static byte[] [] enemyDefs;

	private static String[] highNames = {
		"AAA", "BBB", "CCC", "DDD", "EEE"
	};
	/**
	 * Kept sorted high to low by commandAction; each value is shown with "00" appended, so 245 is
	 * displayed as 24500.
	 */
	private static int[] highScores = {
		245, 200, 100, 50, 10
	};
	private static int finalScore;

	public static byte[] [] [] stringTable;

	public static TextField nameField;
	public static Command backCommand;
	private static byte[] saveBuffer;

	public static byte[] soundBuffer = new byte[1000];
	public static Sound dieSound;

	private static Random random;

	public static int pendingLevel2;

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
			saveHighScores();
			backCommand = null;
			gameCanvas.statusText = "";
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
			stream.skip((long) offset);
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
				byte length = stream.readByte();
				mapData[group] = new byte[length];

				// Starts at 1: a group of declared length n consumes only n - 1 bytes, leaving
				// slot 0 as a flag.
				for (int entry = 1; entry < mapData[group].length; ++entry) {
					byte value = stream.readByte();
					mapData[group][entry] = (byte) value;
				}
			}
			levelObjectIndices = new byte[6][];

			for (int group = 0; group < 6; ++group) {
				int length = stream.readUnsignedByte();
				levelObjectIndices[group] = new byte[length];

				for (int entry = 0; entry < levelObjectIndices[group].length; ++entry) {
					byte value = stream.readByte();
					levelObjectIndices[group][entry] = (byte) value;
				}
			}
			lookupTable = new byte[stream.readUnsignedByte()];

			for (int entry = 0; entry < lookupTable.length; ++entry) {
				byte value = stream.readByte();
				lookupTable[entry] = (byte) value;
			}
			stream.close();
		} catch (IOException e) {
		}
	}

	private static void queueSprite(int type, int subtype, int x, int y, int dirX, int dirY, int speed, int param) {
		// Refuses the spawn when all 16 slots are in use, so an excess request is silently lost.
		if (monsterSlotHead < frameCounter + 16) {
			int[] sprite = monsterStates[buffer[monsterSlotHead++ & 15]];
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
			++activeMonsterCount;
		}
	}

	private final int hitSprites(int tx, int ty, int forceAttack, int itemType, boolean ignoreOffScreen) {
		int hitCount = 0;
		if (activeMonsterCount > 0) {
			for (int index = 0; index < 16 && activeMonsterCount > 0; ++index) {
				int[] sprite = monsterStates[index];
				if (sprite[0] != 0) {
					int x = sprite[2] >> 8;
					int y = sprite[3] >> 8;
					// Bounds are exclusive: x must lie strictly between tx and forceAttack and y
					// strictly between ty and itemType; both are the positions shifted right by 8.
					if (x > tx && x < forceAttack && y > ty && y < itemType) {
						// The cases fall through: type 4 (only when ignoreOffScreen is true) and
						// type 2 score 2 each, type 1 scores 1, all three with effect 6. Type 3
						// scores 20 with effect 2, and other types are removed for nothing.
						switch (sprite[0]) {
						case 4:
							if (!ignoreOffScreen) {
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
						--activeMonsterCount;
						buffer[frameCounter++ & 15] = (byte) index;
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
		tileMap.rowStride = (short) (1 << mapWidth);
		tileMap.drawMode = (short) (1 << stream.readUnsignedByte());
		mapWidth = tileMap.rowStride;
		mapHeight = tileMap.drawMode;
		if (tileMap.tileIds == null) {
			tileMap.tileIds = new short[tileMap.rowStride * tileMap.drawMode];
		}
		for (int i = 0; i < tileMap.tileIds.length; i++) {
			tileMap.tileIds[i] = stream.readShort();
		}
		// The count is a signed byte, so at most 127 entries; containsValue expects them in
		// ascending order.
		valueTable = new short[stream.readByte()];
		for (int i = 0; i < valueTable.length; i++) {
			valueTable[i] = stream.readShort();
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
		int high = valueTable.length - 1;
		for (int iter = 1; iter < 3; ++iter) {
			mid = (low + high) / 2;
			if (value == valueTable[mid]) {
				return true;
			}
			if (valueTable[mid] > value) {
				high = mid;
			} else {
				low = mid;
			}
		}
		while (low <= high) {
			if (value == valueTable[low++]) {
				return true;
			}
		}
		return false;
	}

	public static byte facingDir2;
	public int frameCounter22 = 0;

	public int cutscene;
	public static byte lastAction = 0;

	public int colorA = 286619510;
	public int colorB = 343372818;
	public int colorC = 272842770;
}
