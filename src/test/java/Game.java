/*
 * Test helper: starts the MIDlet the way the README does, headless in MicroEmulator, sends keys
 * to its GameScreen and reads or writes its fields, most of which are private statics.
 */
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Game {

	final JurassicApp app;
	final GameScreen screen;

	private Game(JurassicApp app) throws Exception {
		this.app = app;
		this.screen = (GameScreen) get("gameCanvas");
	}

	/** Starts the MIDlet and waits for the language screen. */
	static Game start() throws Exception {
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160", "JurassicApp"});
		Game game = new Game((JurassicApp) MIDletBridge.getCurrentMIDlet());
		game.waitFor(() -> JurassicApp.screenId == 11 && game.screen.slideOffset == 0);
		return game;
	}

	/** Starts the MIDlet and picks English, which opens the main menu. */
	static Game english() throws Exception {
		Game game = start();
		game.key(Canvas.FIRE);
		game.waitFor(() -> JurassicApp.screenId == 0);
		return game;
	}

	Object get(String name) throws Exception {
		Field field = JurassicApp.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(app);
	}

	void set(String name, Object value) throws Exception {
		Field field = JurassicApp.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(app, value);
	}

	/** Presses and releases the key of a game action once the game has read the press. */
	void key(int gameAction) throws Exception {
		int code = screen.getKeyCode(gameAction);
		screen.keyPressed(code);
		waitFor(() -> !screen.keyStates[gameAction]);
		screen.keyReleased(code);
	}

	/** Presses a number key, for play, where the bar is on. */
	void number(int code, int slot, int frames) throws Exception {
		screen.keyPressed(code);
		Thread.sleep(frames * 40L);
		screen.keyReleased(code);
	}

	/** Presses the left (-6) or right (-7) soft key and waits for the game to take its label. */
	void soft(int code) throws Exception {
		screen.keyPressed(code);
		waitFor(() -> !screen.savedLabel.equals(code == -6 ? screen.leftLabel : screen.rightLabel)
				|| screen.savedLabel.length() == 0);
		screen.keyReleased(code);
	}

	/** Moves the menu selection down. */
	void down(int times) throws Exception {
		for (int i = 0; i < times; i++) {
			key(Canvas.DOWN);
		}
	}

	void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting; screenId " + JurassicApp.screenId);
			}
			Thread.sleep(5);
		}
	}

	String text(int row) throws Exception {
		byte[] line = ((byte[][]) get("currentText"))[row];
		return line == null ? null : new String(line);
	}
}
