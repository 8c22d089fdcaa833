/*
 * Checks the rules behind the menus by calling JurassicApp's methods directly: inserting into the
 * five-place score table, saving and loading it, the two-byte option records, the qualify check,
 * right-aligned text and the option lines in each language. Scores are added through commandAction
 * with a name field and Save command built by submit. The record tests use the in-memory store of
 * a fresh start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the menu jobs rest on: the score table, its records and the option lines. */
public class RulesTest {

	private static void submit(Game game, String name, int score) throws Exception {
		// Builds the name field and Save command the form would have, then hands the command to
		// the handler.
		JurassicApp.nameField = new TextField("", name, 4, 0);
		JurassicApp.backCommand = new Command("Save", Command.BACK, 1);
		JurassicApp.score = score;
		game.app.commandAction(JurassicApp.backCommand, null);
	}

	@Test
	public void aNewScoreReplacesOnlyTheLowestAndSortsBelowEqualOlderOnes() throws Exception {
		Game game = Game.english();
		submit(game, "NEW", 150);
		submit(game, "EQ", 100);
		submit(game, "LOW", 5);
		// From the defaults, 150 takes the lowest place and the rest move down. The new 100 sorts
		// below the older 100 (MAC), and 5 qualifies nowhere.
		assertArrayEquals(new String[] {"AMO", "ABJ", "NEW", "MAC", "EQ"}, (String[]) game.get("highNames"));
		assertArrayEquals(new int[] {245, 200, 150, 100, 100}, (int[]) game.get("highScores"));
		assertEquals(4, JurassicApp.screenId);
		// Row 5 is the third entry, NEW.
		assertEquals("NEW      15000 ", game.text(5));
		game.call("resetHighScores");
		assertTrue((Boolean) game.call("loadData"));
		assertEquals("EQ", ((String[]) game.get("highNames"))[4]);
	}

	@Test
	public void aShortScoreRecordFailsButKeepsTheEntriesAlreadyRead() throws Exception {
		Game game = Game.start();
		// A fresh store has no score record, so loadData fails; saveRecords then writes the
		// defaults.
		assertFalse((Boolean) game.call("loadData"));
		game.call("saveRecords");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("ONE");
		out.writeInt(7);
		RecordStore store = RecordStore.openRecordStore("RMSData", false);
		// Record 1 now holds only one name and score.
		store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();
		assertFalse((Boolean) game.call("loadData"));
		assertEquals("ONE", ((String[]) game.get("highNames"))[0]);
		assertEquals(7, ((int[]) game.get("highScores"))[0]);
		// The read stops at the end but keeps what it got: ONE with 7 first, and the second entry
		// still holds the default ABJ.
		assertEquals("ABJ", ((String[]) game.get("highNames"))[1]);
	}

	@Test
	public void smallRecordsKeepTwoBytesAndAMissingOneReadsZero() throws Exception {
		Game game = Game.start();
		game.call("writeRecordShort", "t", 300);
		// 300 is 1 * 256 + 44.
		assertArrayEquals(new byte[] {1, 44}, (byte[]) game.call("readRecord", "t"));
		assertEquals(300, game.call("readIntRecord", "t"));
		game.call("writeRecordShort", "t", 70000);
		// Only the low 16 bits are kept: 70000 - 65536 = 4464.
		assertEquals(4464, game.call("readIntRecord", "t"));
		assertEquals(0, game.call("readIntRecord", "none"));
	}

	@Test
	public void aScoreQualifiesOnlyAboveAnEntry() throws Exception {
		Game game = Game.start();
		JurassicApp.score = 10;
		// The lowest entry is 10, so 10 does not qualify and 11 does.
		assertEquals(0, game.call("showHighScoreCheck"));
		JurassicApp.score = 11;
		assertEquals(1, game.call("showHighScoreCheck"));
	}

	@Test
	public void rightAlignedTextEndsSixPixelsFromTheScreensEdge() throws Exception {
		Game game = Game.start();
		Image image = Image.createImage(128, 8);
		Graphics graphics = image.getGraphics();
		// The fill uses the default black, so any non-black pixel is ink.
		graphics.fillRect(0, 0, 128, 8);
		game.app.drawText("AB", 0, 0, graphics, Graphics.TOP | Graphics.RIGHT, 0);
		int[] row = new int[128];
		boolean inked = false;
		for (int y = 0; y < 8; y++) {
			image.getRGB(row, 0, 128, 0, y, 128, 1);
			// Ink must appear between 114 and 121, and none from 122 on, which is 128 - 6.
			for (int x = 114; x < 128; x++) {
				inked |= x < 122 && (row[x] & 0xffffff) != 0;
				assertTrue("x " + x, x < 122 || (row[x] & 0xffffff) == 0);
			}
		}
		assertTrue(inked);
	}

	@Test
	public void togglesKeepEachLanguagesPrefixAndStoreTheRightValue() throws Exception {
		Game game = Game.start();
		for (int language = 0; language < 6; language++) {
			game.down(language);
			game.key(Canvas.FIRE);
			game.down(1);
			game.key(Canvas.FIRE);
			byte[][] parts = JurassicApp.stringTable[13];
			for (int line = 1; line <= 2; line++) {
				String option = line == 1 ? "soundOff" : "hudOff";
				// The line's prefix is part 6 or 7, and the value is part 4 after the first press
				// and part 5 after the second.
				String prefix = new String(parts[5 + line]);
				game.down(1);
				game.key(Canvas.FIRE);
				assertEquals(prefix + new String(parts[4]), game.text(line));
				assertEquals(1, game.get(option));
				game.key(Canvas.FIRE);
				assertEquals(prefix + new String(parts[5]), game.text(line));
				assertEquals(0, game.get(option));
			}
			game.soft(-7);
			// Returns to the language screen by setting its text and screen id, then moves to the
			// top for the next language.
			game.set("currentText", JurassicApp.stringTable[11]);
			JurassicApp.screenId = 11;
			for (int i = 0; i < 6; i++) {
				game.key(Canvas.UP);
			}
		}
	}
}
