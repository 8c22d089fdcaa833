/*
 * Checks that options and scores saved on disk outlive a restart. The first start changes the
 * level and sound options, saves a high score and exits. The static fields are then cleared, and a
 * second start must read the values back.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** What the menus save is read back by the next start, from a record store kept on disk. */
public class RestartTest {

	@Test
	public void optionsAndScoresAreReadBackByTheNextStart() throws Exception {
		// Empties the store kept under user.home so that no earlier run's records can satisfy the
		// checks.
		File store = new File(System.getProperty("user.home"), ".microemulator/suite-null");
		if (store.exists()) {
			for (File record : store.listFiles()) {
				record.delete();
			}
		}
		Game game = Game.start("--rms", "file");
		game.key(Canvas.FIRE);
		game.down(1);
		game.key(Canvas.FIRE);
		// One FIRE moves the level up one step, to 1; the next line turns sound off.
		game.key(Canvas.FIRE);
		game.down(1);
		game.key(Canvas.FIRE);
		game.soft(-7);
		((String[]) game.get("highNames"))[0] = "ZED";
		((int[]) game.get("highScores"))[0] = 999;
		game.call("saveRecords");
		// From the options line, four more down reach the exit line.
		game.down(4);
		game.key(Canvas.FIRE);
		game.soft(-6);
		((Thread) game.get("gameThread")).join(5000);
		// Clearing the statics ensures the later checks pass only if the second start reads them
		// from disk.
		game.call("resetHighScores");
		game.set("difficulty", 0);
		game.set("soundOff", 0);

		game = Game.english("--rms", "file");
		assertEquals(1, game.get("difficulty"));
		assertEquals(1, game.get("soundOff"));
		game.down(3);
		game.key(Canvas.FIRE);
		assertEquals("ZED      99900 ", game.text(3));
	}
}
