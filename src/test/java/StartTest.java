/*
 * Checks that a start shows the six-row language screen and that picking English opens the main
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsToLanguageScreenThenMainMenu() throws Exception {
		Game game = Game.start();
		assertEquals(6, ((byte[][]) game.get("currentText")).length);
		assertEquals("English", game.text(0));
		game.key(javax.microedition.lcdui.Canvas.FIRE);
		game.waitFor(() -> JurassicApp.screenId == 0);
		assertEquals("Play", game.text(0));
	}
}
