/*
 * Drives a running game through fights, death, score entry and level ends, then calls single rules
 * on a game whose thread is stopped. The first group starts from PlayTest.newGame, places a
 * creature by overwriting the first actor entry, moves the player through reflected fields and
 * waits on screen state the game thread sets. The second group uses stopped(), so Game.call runs
 * each rule with no frame running beside it. The tests share JurassicApp statics such as score,
 * selectedWeapon, ammunition and screenId, so each one sets the values it reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Play, part two: weapons, creatures, death, score entry and level ends, in a running game. */
public class CombatTest {

	/**
	 * Overwrites the first entry of the actors array rather than adding one: kind in slot 0, x in
	 * 1, y in 2 and points in 8. It returns that same array so a test can watch it change while
	 * the game thread runs.
	 */
	private static int[] creature(Game game, int kind, int x, int y, int points) throws Exception {
		int[] actor = ((int[][]) game.get("actors"))[0];
		actor[1] = x;
		actor[2] = y;
		actor[0] = kind;
		actor[8] = points;
		return actor;
	}

	/** A creature beside the player bites until the player dies. */
	private static Game dead(int score) throws Exception {
		// Energy 2 leaves room for only a few bites, so death comes quickly.
		Game game = PlayTest.newGame();
		game.set("energy", 2);
		// A kind-3 creature 10 pixels to the right of the player, with 50 points so it outlives
		// the bites.
		creature(game, 3, (Integer) game.get("playerX") + 10, (Integer) game.get("playerY"), 50);
		// Screen 9 with the No label on the right soft key is the continue question that
		// contactLowersEnergyAndDeathAsksToContinue checks.
		game.waitFor(() -> JurassicApp.screenId == 9 && game.screen.rightLabel == game.screen.noLabel);
		// The score is set only once the question is up, so anything play did to it cannot change
		// the value the next key handling reads.
		JurassicApp.score = score;
		return game;
	}

	private static void toExit(Game game, int x, int y) throws Exception {
		game.set("playerX", x);
		game.set("playerY", y);
		// The skip label appears once the player stands on the exit, and FIRE then passes it.
		game.waitFor(() -> game.screen.rightLabel == game.screen.skipLabel);
		game.key(Canvas.FIRE);
	}

	@Test
	public void switchingSkipsUnsetSlotsAndWeaponThreeRunsOutOfAmmunition() throws Exception {
		Game game = PlayTest.newGame();
		// Bits 1, 3 and 4 are set, so weapons 1, 3 and 4 are available and 2 is not.
		game.set("activeMask", 2 | 8 | 16);
		game.screen.keyPressed(Canvas.KEY_NUM3);
		game.waitFor(() -> JurassicApp.selectedWeapon == 3);
		game.screen.keyReleased(Canvas.KEY_NUM3);
		// Two rounds for weapon 3: the first shot leaves the counter at 1 and the second empties
		// it.
		JurassicApp.ammunition[0] = 2;
		game.tap(Canvas.FIRE);
		assertEquals(1, game.screen.counter);
		game.tap(Canvas.FIRE);
		// Emptying weapon 3 clears its bit, 2|8|16 becomes 2|16, and the selection falls to 4, as
		// clearSlot's downward search from 4 finds it first.
		assertEquals(4, JurassicApp.selectedWeapon);
		assertEquals(2 | 16, game.get("activeMask"));
	}

	@Test
	public void aShotLowersACreaturesPointsAndRaisesTheScore() throws Exception {
		Game game = PlayTest.newGame();
		JurassicApp.lastAction = 1;
		// level with the muzzle, 28 ahead and 4 below the player, so the aim runs straight
		int[] actor = creature(game, 3, 100, 36, 5);
		// One shot takes one point off the creature (5 to 4) and adds one to the score.
		game.tap(Canvas.FIRE);
		game.waitFor(() -> actor[8] == 4);
		assertEquals(1, JurassicApp.score);
	}

	@Test
	public void aNestInViewHatchesAndItsCreatureWalksToThePlayerUntilAWall() throws Exception {
		Game game = PlayTest.newGame();
		// Puts tile 1 in column 7 of rows 8 to 13 of the 32-wide map. For example, row 8 is index
		// 7 + 8 * 32 = 263. The walking creature is stopped by this column.
		for (int row = 8; row < 14; row++) {
			TileMap.tileIds[7 + row * 32] = 1;
		}
		// y 80 puts the player between the rows of that column.
		game.set("playerY", 80);
		byte[] nest = {12, 10, 3, 2};
		game.set("enemyDefs", new byte[][] {nest});
		int[] actor = ((int[][]) game.get("actors"))[0];
		game.waitFor(() -> actor[8] == 2);
		// The last byte of the nest entry, 2 before hatching, is back to 0 once the hatched
		// creature has its 2 points.
		assertEquals(0, nest[3]);
		game.waitFor(() -> actor[1] == 68);
		// Still at 68 after 200 ms shows that the creature stopped at the column rather than
		// passing x 68 on the way.
		Thread.sleep(200);
		assertEquals(68, actor[1]);
	}

	@Test
	public void contactLowersEnergyAndDeathAsksToContinue() throws Exception {
		Game game = PlayTest.newGame();
		creature(game, 3, (Integer) game.get("playerX") + 10, (Integer) game.get("playerY"), 50);
		// Full energy is 16, so any value below it shows that contact did damage.
		game.waitFor(() -> (Integer) game.get("energy") < 16);
		// Energy 1 makes the next bite fatal instead of waiting out all 16.
		game.set("energy", 1);
		game.waitFor(() -> JurassicApp.screenId == 9 && game.screen.rightLabel == game.screen.noLabel);
		// assertSame checks that the very table entry 10 is shown, not just equal text.
		assertSame(JurassicApp.stringTable[10], game.get("currentText"));
	}

	@Test
	public void noWithAQualifyingScoreOpensTheFormWhoseSaveKeepsTheName() throws Exception {
		Game game = dead(300);
		// The right soft key (-7) answers No. With 300 on the table, it opens the name form
		// instead of the menu.
		game.soft(-7);
		game.waitFor(() -> Display.getDisplay(game.app).getCurrent() instanceof Form);
		Form form = (Form) Display.getDisplay(game.app).getCurrent();
		JurassicApp.nameField.setString("ACE");
		// Calls the handler directly with the save command, the way the form would.
		game.app.commandAction(JurassicApp.backCommand, form);
		// Row 3 shows the first table entry, and the score prints with two zeros added, so 300
		// reads 30000.
		assertEquals("ACE      30000 ", game.text(3));
		// Clearing the table and reloading shows that the name reached the record store, not just
		// memory.
		game.call("resetHighScores");
		game.call("loadData");
		assertEquals("ACE", ((String[]) game.get("highNames"))[0]);
	}

	@Test
	public void yesContinuesTheSavedLevelWithFullEnergy() throws Exception {
		Game game = dead(0);
		// The left soft key (-6) answers Yes.
		game.soft(-6);
		game.waitFor(() -> game.screen.bottomBarEnabled);
		assertEquals(16, game.get("energy"));
		assertEquals(0, game.get("levelIndex"));
		assertFalse(JurassicApp.barHidden);
	}

	@Test
	public void reachingTheExitStartsTheNextLevel() throws Exception {
		Game game = PlayTest.newGame();
		// On level 0 the exit lies at 228, 228.
		toExit(game, 228, 228);
		game.waitFor(() -> game.screen.bottomBarEnabled && (Integer) game.get("levelIndex") == 1);
		// The saved level record "r" now holds 1, the level just started.
		assertEquals(1, ((byte[]) game.call("readRecord", "r"))[0]);
	}

	@Test
	public void finishingLevelFiveShowsTheCompletedMessage() throws Exception {
		Game game = Game.english();
		// A saved level of 5 makes Play offer Continue; the second line of that screen starts it.
		game.call("writeRecord", "r", new byte[] {5});
		game.key(Canvas.FIRE);
		game.down(1);
		game.key(Canvas.FIRE);
		game.waitFor(() -> game.screen.bottomBarEnabled);
		// On that level the exit lies at 2020, 484.
		toExit(game, 2020, 484);
		game.waitFor(() -> JurassicApp.screenId == 4);
		// Screen 4 is the high-score table the main menu opens. The test also expects entry 37 of
		// the map data to be set and text 12 to be shown.
		assertEquals(1, ((byte[][]) game.get("mapData"))[37][0]);
		assertSame(JurassicApp.stringTable[12], game.get("currentText"));
	}

	/** A started game whose thread is stopped, so its rules can be called alone. */
	private static Game stopped() throws Exception {
		// The thread is stopped first so that no frame touches the sprite pools that createPools
		// builds and the tests below fill.
		Game game = Game.start();
		game.stop();
		game.call("createPools");
		return game;
	}

	private static void shot(Game game, int type, int x, int y) throws Exception {
		// Positions go in multiplied by 256, while hitSprites takes whole pixels. For example, 100
		// becomes 25600.
		game.call("queueSprite", type, 0, x << 8, y << 8, 0, 0, 10, 0);
	}

	@Test
	public void theShotPoolRefusesASeventeenthAndTakesFreedSlotsBack() throws Exception {
		Game game = stopped();
		// Seventeen shots at x 0, 10 ... 160, but the count stops at 16.
		for (int i = 0; i < 17; i++) {
			shot(game, 1, 10 * i, 0);
		}
		assertEquals(16, JurassicApp.activeSpriteCount);
		// The box runs from x 25 to 35 and y -1 to 1, so only the shot at x 30 is inside. It is
		// the fourth queued, in slot 3, and the hit removes it.
		assertEquals(1, game.call("hitSprites", 25, -1, 35, 1, false));
		shot(game, 2, 500, 500);
		assertEquals(16, JurassicApp.activeSpriteCount);
		// With one slot free, the new type-2 shot lands in the freed slot 3 and the count is back
		// at 16.
		assertEquals(2, ((int[][]) game.get("spriteSlots"))[3][0]);
	}

	@Test
	public void hitSpritesCountsOnlyInsideItsOpenBoxAndTypeFourOnlyWhenAsked() throws Exception {
		Game game = stopped();
		shot(game, 2, 100, 100);
		// A sprite at x 100 is not counted when the box starts at 100, and the next call shows the
		// same for y, so the edges are outside the box.
		assertEquals(0, game.call("hitSprites", 100, 90, 110, 110, false));
		assertEquals(0, game.call("hitSprites", 90, 90, 110, 100, false));
		assertEquals(2, game.call("hitSprites", 99, 99, 101, 101, false));
		shot(game, 4, 100, 100);
		// A type-4 sprite is passed over unless the last argument is true; it stays active until
		// then.
		assertEquals(0, game.call("hitSprites", 90, 90, 110, 110, false));
		assertEquals(1, JurassicApp.activeSpriteCount);
		assertEquals(2, game.call("hitSprites", 90, 90, 110, 110, true));
		assertEquals(0, JurassicApp.activeSpriteCount);
	}

	@Test
	public void findNearestTargetKeepsTheNearestInsideTheConeInFront() throws Exception {
		Game game = stopped();
		game.set("nearestDistSq", Integer.MAX_VALUE);
		// (28, 40), (50, 30) and (0, 4), all with direction 1, are turned down, so the nearest
		// distance stays at its maximum.
		game.call("findNearestTarget", 28, 40, 1);
		game.call("findNearestTarget", 50, 30, 1);
		game.call("findNearestTarget", 0, 4, 1);
		assertEquals(Integer.MAX_VALUE, game.get("nearestDistSq"));
		game.call("findNearestTarget", 90, 10, 1);
		// Of the three accepted, (60, 10) is nearest at 3600 + 100 = 3700. The aim left in aimDx
		// and aimDy is 32 and 6.
		game.call("findNearestTarget", 60, 10, 1);
		game.call("findNearestTarget", 80, 4, 1);
		assertEquals(32, game.get("aimDx"));
		assertEquals(6, game.get("aimDy"));
	}

	@Test
	public void isqrtAndClassifyRatioGiveTheirRoundedDownAndSectorValues() throws Exception {
		Game game = stopped();
		// Roots round down: 15 gives 3 and 1616 gives 40, since 41 squared is 1681. 32767 squared
		// checks the largest exact case.
		int[][] roots = {{0, 0}, {15, 3}, {16, 4}, {1616, 40}, {32767 * 32767, 32767}};
		for (int[] root : roots) {
			assertEquals(root[1], game.call("isqrt", root[0]));
		}
		// Small first-to-second ratios give 0, equal ones 1 and large ones 2; 4142 over 10000
		// already counts as 1.
		assertEquals(0, game.call("classifyRatio", 3, 10));
		assertEquals(1, game.call("classifyRatio", 5, 5));
		assertEquals(2, game.call("classifyRatio", 10, 3));
		assertEquals(1, game.call("classifyRatio", 4142, 10000));
	}

	@Test
	public void clearSlotSelectsTheNextSetSlotCountingDownFromFour() throws Exception {
		Game game = stopped();
		// Slots 2, 4 and 7 are set.
		game.set("activeMask", 1 << 2 | 1 << 4 | 1 << 7);
		game.call("selectWeapon", 4);
		game.call("clearSlot", 4);
		// From 4 the search goes down and finds 2 first.
		assertEquals(2, JurassicApp.selectedWeapon);
		game.call("clearSlot", 2);
		// With nothing left below 4 it takes 7 above. With no slot left the selection is -1.
		assertEquals(7, JurassicApp.selectedWeapon);
		game.call("clearSlot", 7);
		assertEquals(-1, JurassicApp.selectedWeapon);
	}

	@Test
	public void damageReportsDeathOnlyOnce() throws Exception {
		Game game = stopped();
		// Sets up the state the death path reads: the continue text, the bar shown and energy 2.
		game.set("currentText", JurassicApp.stringTable[10]);
		game.screen.bottomBarEnabled = true;
		JurassicApp.barHidden = false;
		game.set("energy", 2);
		// Five damage on 2 energy leaves 0, not -3, hides the bar and starts the death sound,
		// whose state 0 means playing.
		game.call("damage", 5, 1);
		assertEquals(0, game.get("energy"));
		assertTrue(JurassicApp.barHidden);
		assertEquals(0, JurassicApp.dieSound.getState());
		JurassicApp.dieSound.stop();
		game.set("flashTimer", 0);
		// A second hit on a dead player sets no flash and does not restart the sound, which stays
		// at 1 after the stop above.
		game.call("damage", 5, 1);
		assertEquals(0, game.get("flashTimer"));
		assertEquals(1, JurassicApp.dieSound.getState());
	}
}
