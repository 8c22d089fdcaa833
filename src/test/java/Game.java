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

	private static Game running;

	/**
	 * Starts the MIDlet and waits for the language screen. Each start has a new, empty record
	 * store in memory, unless "--rms", "file" is given: that one is kept under user.home.
	 */
	static Game start(String... rms) throws Exception {
		if (running != null) {
			// a new start has the statics of a new phone session
			running.stop();
			running.call("resetHighScores");
			running.set("levelIndex", 0);
		}
		JurassicApp.screenId = -1;
		JurassicApp.showLoading = 0;
		JurassicApp.backCommand = null;
		String[] args = {"--appclassloader", "system", "--resizableDevice", "128", "160", "JurassicApp"};
		String[] all = new String[rms.length + args.length];
		System.arraycopy(rms, 0, all, 0, rms.length);
		System.arraycopy(args, 0, all, rms.length, args.length);
		Headless.main(all);
		Game game = new Game((JurassicApp) MIDletBridge.getCurrentMIDlet());
		running = game;
		game.waitFor(() -> JurassicApp.screenId == 11 && game.screen.slideOffset == 0);
		return game;
	}

	/** Starts the MIDlet and picks English, which opens the main menu. */
	static Game english(String... rms) throws Exception {
		Game game = start(rms);
		game.key(Canvas.FIRE);
		game.waitFor(() -> JurassicApp.screenId == 0);
		return game;
	}

	/** Ends a game thread that the test left running, so the next start has the statics alone. */
	@SuppressWarnings("deprecation")
	void stop() throws Exception {
		Thread thread = (Thread) get("gameThread");
		if (thread.isAlive()) {
			thread.stop();
			thread.join();
		}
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

	/** Holds the key of a game action for a few frames, for screens that return before reading it off. */
	void tap(int gameAction) throws Exception {
		int code = screen.getKeyCode(gameAction);
		screen.keyPressed(code);
		Thread.sleep(100);
		screen.keyReleased(code);
		Thread.sleep(100);
	}

	/**
	 * Presses the left (-6) or right (-7) soft key and gives the game a few frames to act on the
	 * label, which most screens then clear.
	 */
	void soft(int code) throws Exception {
		screen.keyPressed(code);
		String label = screen.savedLabel;
		long end = System.currentTimeMillis() + 300;
		while (screen.savedLabel == label && label.length() > 0 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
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

	Object call(String name, Object... args) throws Exception {
		for (java.lang.reflect.Method method : JurassicApp.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				return method.invoke(app, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	String text(int row) throws Exception {
		byte[] line = ((byte[][]) get("currentText"))[row];
		return line == null ? null : new String(line);
	}
}
