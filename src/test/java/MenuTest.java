/*
 * Starts the MIDlet for each test and works its menus only by key presses sent through Game, then
 * checks screenId, the shown text rows, soft-key labels, records and the theme's play state. Each
 * test begins with Game.start or Game.english, so its selection and statics start fresh. Lines are
 * reached by pressing UP enough times to reach the top and then DOWN, which works because the
 * selection stops at the ends instead of wrapping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The menu jobs, each run through the started MIDlet with keys. */
public class MenuTest {

	/**
	 * Soft-key codes: left answers Yes or confirms, right answers No or goes back.
	 */
	private static final int LEFT = -6, RIGHT = -7;

	private static byte[][][] strings() {
		// Returns the shared table itself, so assertSame can tell which entry is on screen.
		return JurassicApp.stringTable;
	}

	@Test
	public void languageRowSetsLanguageLabelsTextsAndTheme() throws Exception {
		Game game = Game.start();
		// The second language row sets language 1, whose German labels and menu text follow.
		game.down(1);
		game.key(Canvas.FIRE);
		game.waitFor(() -> JurassicApp.screenId == 0);
		assertEquals(1, JurassicApp.language);
		assertEquals("Nein", game.screen.noLabel);
		assertEquals("Auswahl", game.screen.leftLabel);
		assertEquals("Spielen", game.text(0));
		// Theme state 0 means the tune is playing.
		assertEquals(0, JurassicApp.themeSound.getState());
	}

	@Test
	public void mainMenuSelectionStaysInItsLinesAndEachLineOpensItsScreen() throws Exception {
		Game game = Game.english();
		// UP at the top and eight DOWNs past the bottom both stay inside the list, ending on the
		// last line, which asks the exit question (screen 7).
		game.key(Canvas.UP);
		game.down(8);
		game.key(Canvas.FIRE);
		assertEquals(7, JurassicApp.screenId);
		game.soft(RIGHT);
		int[] screens = {-1, 2, 5, 4, 5};
		boolean[] backWithFire = {false, false, true, true, false};
		for (int line = 1; line < screens.length; line++) {
			// Six UPs reach the top from any line.
			for (int i = 0; i < 6; i++) {
				game.key(Canvas.UP);
			}
			game.down(line);
			game.key(Canvas.FIRE);
			assertEquals(screens[line], JurassicApp.screenId);
			if (backWithFire[line]) {
				game.key(Canvas.FIRE);
			} else {
				game.soft(RIGHT);
			}
			game.waitFor(() -> JurassicApp.screenId == 0);
		}
	}

	@Test
	public void helpAndAboutPagesReturnToTheirOwnLine() throws Exception {
		Game game = Game.english();
		game.down(2);
		game.key(Canvas.FIRE);
		assertSame(strings()[2], game.get("currentText"));
		game.key(Canvas.FIRE);
		assertEquals(0, JurassicApp.screenId);
		// After going back, the selection is still on the same line, so FIRE reopens entry 2.
		game.key(Canvas.FIRE);
		assertSame(strings()[2], game.get("currentText"));
		game.key(Canvas.FIRE);
		game.down(2);
		for (int page = 3; page <= 5; page++) {
			game.key(Canvas.FIRE);
			assertSame(strings()[page], game.get("currentText"));
		}
		game.key(Canvas.FIRE);
		assertEquals(0, JurassicApp.screenId);
		game.key(Canvas.FIRE);
		assertSame(strings()[3], game.get("currentText"));
	}

	@Test
	public void optionsCycleAndToggleAndWriteTheirRecords() throws Exception {
		Game game = Game.english();
		game.down(1);
		game.key(Canvas.FIRE);
		assertEquals("Level: Easy", game.text(0));
		game.key(Canvas.FIRE);
		// Two presses take the level from Easy to Hard.
		game.key(Canvas.FIRE);
		assertEquals("Level: Hard", game.text(0));
		game.down(1);
		game.key(Canvas.FIRE);
		assertEquals("Sound Off", game.text(1));
		game.down(1);
		game.key(Canvas.FIRE);
		assertEquals("Panel Off", game.text(2));
		// The records read back as stored: "d" holds 2 for Hard, and "a" and "b" hold 1 for the
		// two lines switched off.
		assertEquals(2, game.call("readIntRecord", "d"));
		assertEquals(1, game.call("readIntRecord", "a"));
		assertEquals(1, game.call("readIntRecord", "b"));
		game.soft(RIGHT);
		game.waitFor(() -> JurassicApp.screenId == 0);
	}

	@Test
	public void resetScoresAsksThenRestoresSavesAndShowsTheDefaults() throws Exception {
		Game game = Game.english();
		((int[]) game.get("highScores"))[0] = 999;
		game.down(1);
		game.key(Canvas.FIRE);
		game.down(3);
		game.key(Canvas.FIRE);
		assertEquals(6, JurassicApp.screenId);
		// No returns from the confirm screen (6) to the options (2); FIRE asks again and Yes
		// resets.
		game.soft(RIGHT);
		assertEquals(2, JurassicApp.screenId);
		game.key(Canvas.FIRE);
		game.soft(LEFT);
		game.waitFor(() -> JurassicApp.screenId == 4);
		// Row 3 is the first entry: the default 245 shown with two zeros.
		assertEquals("AMO      24500 ", game.text(3));
		((int[]) game.get("highScores"))[0] = 1;
		// loadData returning 245 after the memory copy was changed shows that the reset also saved
		// the defaults.
		assertTrue((Boolean) game.call("loadData"));
		assertEquals(245, ((int[]) game.get("highScores"))[0]);
	}

	@Test
	public void highScoresShowNamesAndScoresWithTwoZeros() throws Exception {
		Game game = Game.english();
		game.down(3);
		game.key(Canvas.FIRE);
		assertEquals(4, JurassicApp.screenId);
		// Row 7 is the fifth entry, score 10, printed as 1000.
		assertEquals("KIT      1000  ", game.text(7));
		game.key(Canvas.FIRE);
		assertEquals(0, JurassicApp.screenId);
	}

	@Test
	public void exitAsksThenNoReturnsAndYesEndsTheMidlet() throws Exception {
		Game game = Game.english();
		game.down(5);
		game.key(Canvas.FIRE);
		assertEquals(7, JurassicApp.screenId);
		game.soft(RIGHT);
		assertEquals(0, JurassicApp.screenId);
		game.key(Canvas.FIRE);
		game.soft(LEFT);
		Thread thread = (Thread) game.get("gameThread");
		// Yes ends the game thread; the join waits up to 5 seconds for it.
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void themePlaysOnTheMenuStopsOnConfirmAndNotWithSoundOff() throws Exception {
		Game game = Game.english();
		Sound theme = JurassicApp.themeSound;
		assertEquals(0, theme.getState());
		game.down(1);
		game.key(Canvas.FIRE);
		// Opening the options stops the theme, so its state is 1.
		assertEquals(1, theme.getState());
		game.down(1);
		game.key(Canvas.FIRE);
		game.soft(RIGHT);
		game.waitFor(() -> JurassicApp.screenId == 0);
		// With sound switched off, going back to the menu leaves the theme stopped.
		assertEquals(1, theme.getState());
		game.key(Canvas.FIRE);
		game.down(1);
		game.key(Canvas.FIRE);
		game.soft(RIGHT);
		game.waitFor(() -> JurassicApp.screenId == 0);
		// Switching sound back on and returning starts the theme again.
		assertEquals(0, theme.getState());
	}

	@Test
	public void withASavedGameNewGameAsksToOverwriteThenShowsTheIntro() throws Exception {
		Game game = Game.english();
		// A saved level makes Play ask first: its text is entry 1, and FIRE on the first line asks
		// whether to overwrite (screen 8).
		game.call("writeRecord", "r", new byte[] {2});
		game.key(Canvas.FIRE);
		assertSame(strings()[1], game.get("currentText"));
		game.key(Canvas.FIRE);
		assertEquals(8, JurassicApp.screenId);
		game.soft(RIGHT);
		assertEquals(1, JurassicApp.screenId);
		game.key(Canvas.FIRE);
		game.soft(LEFT);
		// Yes shows the last string table entry before the play starts.
		assertSame(strings()[strings().length - 1], game.get("currentText"));
		game.soft(LEFT);
		game.waitFor(() -> game.screen.rightLabel == game.screen.skipLabel);
		// Overwriting starts a new game, not the saved one.
		assertEquals(false, game.get("continueSaved"));
	}
}
