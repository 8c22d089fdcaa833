/*
 * Plays through the started MIDlet by keys and direct key states, and checks the player's place,
 * the view, pause and quit, and the save record. Its helpers are shared: newGame is the starting
 * point of CombatTest, and place and walk read and move the player. The last group stops the game
 * thread and calls map rules such as loadLevel, containsValue and terrainCost directly on the
 * loaded level files.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Play, part one: starting, walking, pausing and quitting, through the running MIDlet. */
public class PlayTest {

	/** From the main menu with no saved game: Play, then OK on the intro. */
	static Game newGame() throws Exception {
		// With no save, the first FIRE opens Play and the second confirms the intro. The wait for
		// the skip label and a third FIRE pass the cutscene, and play begins once the bottom bar
		// is on.
		Game game = Game.english();
		game.key(Canvas.FIRE);
		game.key(Canvas.FIRE);
		game.waitFor(() -> game.screen.rightLabel == game.screen.skipLabel);
		game.key(Canvas.FIRE);
		game.waitFor(() -> game.screen.bottomBarEnabled);
		return game;
	}

	static int[] place(Game game) throws Exception {
		return new int[] {(Integer) game.get("playerX"), (Integer) game.get("playerY")};
	}

	/** Holds a direction slot for some frames and returns the player's x and y. */
	static int[] walk(Game game, int slot, int frames) throws Exception {
		// Writes the key state directly, counting a frame as 40 ms plus a 20 ms margin. The 80 ms
		// after release lets the last move finish before the place is read.
		game.screen.keyStates[slot] = true;
		Thread.sleep(frames * 40L + 20);
		game.screen.keyStates[slot] = false;
		Thread.sleep(80);
		return place(game);
	}

	@Test
	public void aNewGameSkipsTheCutsceneAndStartsLevelZeroSavingIt() throws Exception {
		Game game = newGame();
		assertEquals(false, game.get("continueSaved"));
		assertEquals(0, game.get("levelIndex"));
		assertEquals(0, ((byte[]) game.call("readRecord", "r"))[0]);
		// A cutscene of -1 shows that none is running.
		assertEquals(-1, game.app.cutscene);
		assertEquals(32, place(game)[0]);
	}

	@Test
	public void continueStartsAtTheSavedLevel() throws Exception {
		Game game = Game.english();
		game.call("writeRecord", "r", new byte[] {3});
		// no weapons, as on a fresh start
		game.set("activeMask", 0);
		// Clears the weapons, so any weapon seen later comes from starting the level.
		JurassicApp.selectedWeapon = 0;
		game.key(Canvas.FIRE);
		assertEquals(1, JurassicApp.screenId);
		game.down(1);
		game.key(Canvas.FIRE);
		game.waitFor(() -> game.screen.bottomBarEnabled);
		assertEquals(true, game.get("continueSaved"));
		assertEquals(3, game.get("levelIndex"));
		assertEquals(1, JurassicApp.selectedWeapon);
		// Key 5 fires; a new active sprite shows the shot left.
		game.screen.keyPressed(Canvas.KEY_NUM5);
		game.waitFor(() -> JurassicApp.activeSpriteCount > 0);
		game.screen.keyReleased(Canvas.KEY_NUM5);
	}

	@Test
	public void thePlayerWalksOnFloorAndStopsAtWallsAndSolidObjects() throws Exception {
		Game game = newGame();
		// Twenty frames up stop at y 16, and four down move away from it.
		assertEquals(16, walk(game, Canvas.UP, 20)[1]);
		assertTrue(walk(game, Canvas.DOWN, 4)[1] > 16);
		// Walking right stops at x 64.
		assertEquals(64, walk(game, Canvas.RIGHT, 30)[0]);
		((byte[][]) game.get("mapData"))[10][0] = 1;
		// Setting map data entry 10 to 1 lets the player walk on past 72.
		assertTrue(walk(game, Canvas.RIGHT, 12)[0] > 72);
	}

	@Test
	public void theViewStopsAtTheBottomOfTheMap() throws Exception {
		Game game = newGame();
		TileMap map = (TileMap) game.get("tileMap");
		game.set("playerY", 232);
		Thread.sleep(300);
		// The map is 32 tiles of 8 pixels, 256 tall, and the screen is 160 tall, so scrolling
		// stops at 96.
		assertEquals(32 * 8 - 160, map.scrollY);
	}

	@Test
	public void pauseThenResumeKeepsThePlace() throws Exception {
		Game game = newGame();
		walk(game, Canvas.DOWN, 5);
		// The right soft key during play pauses (screen 3).
		game.soft(-7);
		game.waitFor(() -> JurassicApp.screenId == 3);
		int[] place = place(game);
		game.tap(Canvas.FIRE);
		// FIRE on the first pause line resumes without moving the player, and the label returns to
		// "Pause ".
		assertArrayEquals(place, place(game));
		assertEquals("Pause ", game.screen.rightLabel);
	}

	@Test
	public void pauseThenQuitReturnsToTheMenuAndPlayThenOffersContinue() throws Exception {
		Game game = newGame();
		game.soft(-7);
		game.waitFor(() -> JurassicApp.screenId == 3);
		// The fourth pause line quits to the menu.
		game.down(3);
		game.tap(Canvas.FIRE);
		game.waitFor(() -> JurassicApp.screenId == 0);
		assertSame(JurassicApp.stringTable[0], game.get("currentText"));
		game.key(Canvas.FIRE);
		// The level saved at the start makes Play offer Continue (screen 1).
		assertEquals(1, JurassicApp.screenId);
	}

	/** Loads a level's map into the stopped game the way a level start does. */
	static void load(Game game, int level) throws Exception {
		game.set("levelIndex", level);
		// Each level's map is the resource "/l" followed by its number.
		game.call("loadLevel", new DataInputStream(PlayTest.class.getResourceAsStream("/l" + level)));
	}

	@Test
	public void containsValueFindsEachEntryOfAShortAndALongTable() throws Exception {
		Game game = Game.start();
		game.stop();
		// Twenty entries: 2, 4 ... 40.
		short[] longTable = new short[20];
		for (int i = 0; i < longTable.length; i++) {
			longTable[i] = (short) (2 * i + 2);
		}
		for (short[] table : new short[][] {{7}, longTable}) {
			game.set("blockingTiles", table);
			for (int value = 0; value <= 42; value++) {
				// Every value from 0 to 42 is checked against both a one-entry table and the
				// longer one, so misses below, between and above the entries are all covered.
				boolean listed = table.length == 1 ? value == 7 : value > 0 && value % 2 == 0 && value <= 40;
				assertEquals("value " + value, listed, game.call("containsValue", value));
			}
		}
	}

	@Test
	public void theLevelTwoPatchIsLaidOnlyWhileItsFlagIsClear() throws Exception {
		Game game = Game.start();
		game.stop();
		load(game, 2);
		// The tile grid is 256 wide, so index x + y * 256. Loading level 2 puts 1495 at (203, 40)
		// and 487 at (213, 46).
		assertEquals(1495, TileMap.tileIds[203 + 40 * 256]);
		assertEquals(487, TileMap.tileIds[213 + 46 * 256]);
		((byte[][]) game.get("mapData"))[7][0] = 1;
		load(game, 2);
		// With map data entry 7 set, a reload leaves the first of those tiles at 0.
		assertEquals(0, TileMap.tileIds[203 + 40 * 256]);
	}

	@Test
	public void terrainCostIsEightInItsZoneAndBlocksOutsideTheMap() throws Exception {
		Game game = Game.start();
		game.stop();
		load(game, 4);
		// Level 4 costs 8 at (400, 90) and nothing at (300, 90); x positions outside the map on
		// either side give 1024.
		assertEquals(8, game.call("terrainCost", 400, 90));
		assertEquals(0, game.call("terrainCost", 300, 90));
		assertEquals(1024, game.call("terrainCost", -4, 90));
		assertEquals(1024, game.call("terrainCost", 512, 90));
	}
}
