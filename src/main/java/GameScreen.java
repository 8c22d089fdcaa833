/*
 * Full-screen canvas that paints, over what the TileMap draws, a startup banner with a progress
 * bar, a bottom status bar, a closing curtain with localized loading text, a centered picture
 * overlay with message lines, and two soft-key labels. It also turns key events into the keyStates
 * flags that game code polls. Most state is public fields set by JurassicApp before a repaint, and
 * paint also reads JurassicApp statics such as screenId, language and selectedWeapon. paint ends
 * by narrowing the clip on the stored Graphics, so later drawing through it is limited to the
 * playfield or the bottom bar.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas {

	private JurassicApp game;
	private TileMap map;
	/**
	 * Slots 0-12 take getGameAction codes, while number keys with the bottom bar on write slots 1,
	 * 2, 5, 6, 8, 15-17 and 19, so both paths share indices.
	 */
	public boolean[] keyStates;
	public String leftLabel, rightLabel, pauseLabel = "Pause ", emptyLabel = "", selectLabel = "Select ", nextLabel = "Next ", backLabel = "Back ", yesLabel = "Yes ", noLabel = "No ", menuLabel = "Menu ", okLabel = "OK ", skipLabel = "Skip ", savedLabel;
	/**
	 * slideOffset 8 hides the view fully and 0 shows it fully; labelMode -1 means no label set was
	 * chosen yet, so setMode skips clearing.
	 */
	public byte slideOffset, labelMode = -1;
	/**
	 * Canvas size in whole 8-pixel tiles, static and so shared by every instance.
	 */
	public static int tilesWide, tilesHigh;
	/**
	 * Overlay images, each shifted by the pictureX and pictureY entries at its own index; a non-null
	 * pictures array also suppresses the bottom bar.
	 */
	public Image[] pictures; public int[] pictureX, pictureY;
	public String[] lines;
	public int drawMode;
	/**
	 * dirty makes paint end with the clip on the bottom bar; it stays true while the curtain is
	 * moving.
	 */
	public boolean showing, bottomBarEnabled, dirty;
	public int counter;
	public Graphics graphics;
	public boolean paused;

	/**
	 * Fill width in pixels; the frame drawn in paint leaves a 40-pixel interior.
	 */
	public int progress;

	public GameScreen(JurassicApp game, TileMap areaMap) {
		this.game = game; map = areaMap;
		// A 128x160 canvas gives 16 by 20 tiles.
		tilesWide = getWidth() >> 3; tilesHigh = getHeight() >> 3;
		keyStates = new boolean[20];
		// Starting at 8 means the view begins fully covered by the curtain.
		slideOffset = 8; progress = 0;
	}

	public void paint(Graphics graphics) {
		this.graphics = graphics;
		// screenId -1 is the startup screen: black background, banner and progress bar.
		if (JurassicApp.screenId == -1) {
		graphics.setColor(0); graphics.fillRect(0, 0, getWidth(), getHeight());
		if(game.bannerImage != null){
			// the bitmap banner
			graphics.drawImage(game.bannerImage, getWidth() / 2, getHeight() / 2 - game.bannerImage.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
			graphics.setColor(0xffffff); graphics.setClip(0, 0, 176, 160);
			graphics.drawRect(45, 140, 41, 11); graphics.setColor(0xff0000);
			graphics.fillRect(46, 141, progress, 10);
		}
		} if (JurassicApp.screenId > -1 && game.bannerImage != null) game.bannerImage = null;

		if (showing) {
			int clipInset = 0;
			// The bar is drawn only when enabled, with no overlay, and before hideNotify has set
			// barHidden.
			if (bottomBarEnabled && pictures == null && !JurassicApp.barHidden) {
				graphics.setClip(0, 0, 128, 160);
				graphics.drawImage(game.barImage, 0, getHeight() - 16, Graphics.TOP | Graphics.LEFT);
				// One yellow line per energy point, two pixels apart from x 27, inside the
				// 16-pixel bottom strip.
				for (int a = 0; a < JurassicApp.displayedEnergy; a++) {
					graphics.setColor(255, 255, 0);
					graphics.drawLine(27 + a * 2, getHeight() - 11, 27 + a * 2, getHeight() - 3);
				}
				// Weapons 3 and 4 show counter padded to two digits, so 7 becomes 07; weapon 2
				// shows dashes and other weapons show nothing.
				if (JurassicApp.selectedWeapon == 3 || JurassicApp.selectedWeapon == 4) game.drawText(((counter < 10) ? "0" : "") + counter, 67, getHeight() - 10, map.graphics, 12, 0);
				else if (JurassicApp.selectedWeapon == 2) game.drawText("---", 67, getHeight() - 10, map.graphics, 12, 0);
			} if (slideOffset > 0) {
				// Each step of slideOffset hides half a tile column per side: with 16 tiles
				// across, 8 gives clipInset 64 on a 128-pixel screen, a zero-width clip, and 4
				// gives 32.
				clipInset = (tilesWide * slideOffset) >> 1;
				// Labels are blanked only while fully covered and only for the pause or select
				// sets.
				if (slideOffset == 8 && (labelMode == 1 || labelMode == 0)) resetScreen();
				// While showLoading is non-zero the whole 128x160 area turns black with a loading
				// message chosen by language index, and the right label is emptied so nothing
				// shows beside it.
				if (JurassicApp.showLoading != 0) {
					rightLabel = ""; graphics.setColor(0);
					graphics.setClip(0, 0, 128, 160);
					graphics.fillRect(0, 0, 128, 160); graphics.setColor(0xffffff);
					if (JurassicApp.language == 0) game.drawText("Loading...", getWidth() / 2 - 20, getHeight() / 2, map.graphics, 12, 0);
					else if (JurassicApp.language == 1) game.drawText("Lade ...", getWidth() / 2 - 16, getHeight() / 2, map.graphics, 12, 0);
					else if (JurassicApp.language == 2) game.drawText("Caricamento in corso..", getWidth() / 2 - 44, getHeight() / 2, map.graphics, 12, 0);
					else if (JurassicApp.language == 3) game.drawText("Laden ...", getWidth() / 2 - 20, getHeight() / 2, map.graphics, 12, 0);
					else if (JurassicApp.language == 4) { game.drawText("Téléchargement", getWidth() / 2 - 28, getHeight() / 2, map.graphics, 12, 0);
					game.drawText("en cours..", getWidth() / 2 - 20, getHeight() / 2 + 10, map.graphics, 12, 0); }
					else if (JurassicApp.language == 5) game.drawText("Cargando...", getWidth() / 2 - 22, getHeight() / 2, map.graphics, 12, 0);
				}
			} if (pictures != null) {
				// Centers a 120x64 picture area on the tile-aligned screen; a width of 128 gives
				// imageX 4.
				int imageX = 0 + (((tilesWide * 8) - 120) >> 1), imageY = 0 + (((tilesHigh * 8) - 64) >> 1);
				// The overlay uses the curtain inset, so it opens with the same edges as the rest.
				graphics.setClip(0 + clipInset, 0, tilesWide * 8 - (clipInset * 2), tilesHigh * 8);
				graphics.setColor(0); graphics.fillRect(0, 0, tilesWide * 8, tilesHigh * 8);
				graphics.clipRect(imageX, imageY, 120, 64);
				// drawMode 1 keeps the black panel but draws no images; null entries are skipped,
				// and pictureX and pictureY need at least pictures.length entries.
				if (drawMode != 1) for (int a = 0; a < pictures.length; a++) {
					if (pictures[a] != null) graphics.drawImage(pictures[a], imageX - pictureX[a], imageY - pictureY[a], Graphics.LEFT | Graphics.TOP);
				} if (lines != null) {
					// messageY comes from tilesWide, so on a 128-pixel-wide screen lines start
					// at y 104 and step 6 pixels.
					int messageY = (tilesWide * 8) - 24;
					for (int a = 0; a < lines.length; a++) game.drawText(lines[a], 1, messageY + a * 6, map.graphics, Graphics.TOP | Graphics.LEFT, 2);
				}
			} if (leftLabel != null) game.drawText(leftLabel, 5, getHeight() - 10, map.graphics, 12, 0);
			// Right alignment assumes 5 pixels per character.
			if (rightLabel != null) game.drawText(rightLabel, getWidth() - rightLabel.length() * 5, getHeight() - 10, map.graphics, 12, 0);
			// The clip leaves out the curtain margins and, with the bar on, the bottom 16 pixels;
			// when dirty it is narrowed to just that strip, and afterwards dirty is reset to
			// whether the curtain is still moving.
			graphics.setClip(0 + clipInset, 0, tilesWide * 8 - (clipInset * 2), tilesHigh * 8 - (bottomBarEnabled ? 16 : 0));
			if (bottomBarEnabled && dirty) graphics.setClip(0 + clipInset, 0 + tilesHigh * 8 - 16, tilesWide * 8 - (clipInset * 2), 16);
		} dirty = slideOffset > 0;
	}

	/**
	 * Does nothing while game.backCommand is set. With the bar on, number keys and code 255 go to
	 * fixed slots and return; any other key falls through to getGameAction, stored only below 13,
	 * and codes it rejects throw and are swallowed.
	 */
	private void setKeyState(int key, boolean pressed) {
		if (game.backCommand != null) return;
		if (bottomBarEnabled) switch(key) {
			case 255: keyStates[19] = pressed; return;
			case Canvas.KEY_NUM7: keyStates[17] = pressed; return;
			case Canvas.KEY_NUM2: keyStates[1] = pressed; return;
			case Canvas.KEY_NUM4: keyStates[2] = pressed; return;
			case Canvas.KEY_NUM6: keyStates[5] = pressed; return;
			case Canvas.KEY_NUM8: keyStates[6] = pressed; return;
			case Canvas.KEY_NUM5: keyStates[8] = pressed; return;
			case Canvas.KEY_NUM1: keyStates[15] = pressed; return;
			case Canvas.KEY_NUM3: keyStates[16] = pressed; return;
		} try {
			key = getGameAction(key);
		if (key < 13) keyStates[key] = pressed;
		} catch (Exception e) {}
	}

	/**
	 * Code -10 is always dropped; -6 and -7 first copy the left or right label into savedLabel.
	 * Without the bar the keys 2, 4, 5, 6 and 8 are dropped, and with it -6 is dropped after its
	 * label is saved.
	 */
	public void keyPressed(int key) {
		if (key == -10) return; if (key == -6) savedLabel = leftLabel;
		else if (key == -7) savedLabel = rightLabel; if (!bottomBarEnabled && (key == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM5)) return;
		else if (bottomBarEnabled && (key == -6 || key == -10)) return;
		setKeyState(key, true);
	}

	/**
	 * Releases skip the keyPressed filters and go straight through the same mapping.
	 */
	public void keyReleased(int key) { setKeyState(key, false); }

	/**
	 * Values over 999 are capped, and 999 is then also written to JurassicApp.ammunition[0];
	 * 1200 stores 999. dirty asks the next paint to end on the bar.
	 */
	public void showCounter(int value) {
		if (value > 999) {
			value = 999; JurassicApp.ammunition[0] = 999;
		} counter = value; if (counter != -1) {
			value--;
		} dirty = true;
	}

	/**
	 * Once a mode has been stored, the old labels are cleared first, so modes 5 and 8, which set
	 * only leftLabel, leave the right label blank, and unlisted modes such as 3 blank both.
	 */
	public void setMode(int labelMode) {
		if (this.labelMode > -1) resetScreen();
		switch (labelMode) {
			case 0: rightLabel = pauseLabel; leftLabel = ""; break;
			case 1: leftLabel = selectLabel; rightLabel = ""; break;
			case 2: leftLabel = nextLabel; rightLabel = menuLabel; break;
			case 4: leftLabel = yesLabel; rightLabel = noLabel; break;
			case 5: leftLabel = menuLabel; break;
			case 6: leftLabel = selectLabel; rightLabel = menuLabel; break;
			case 7: leftLabel = okLabel; rightLabel = emptyLabel; break;
			case 8: leftLabel = backLabel; break;
			case 9: leftLabel = selectLabel; rightLabel = backLabel; break;
			case 10: leftLabel = " "; rightLabel = skipLabel; break;
		} this.labelMode = (byte) labelMode;
	}

	public void resetScreen() { leftLabel = ""; rightLabel = ""; }

	/**
	 * With the bar on, barHidden makes paint skip the bar from now on before the repaint; the
	 * thread then yields.
	 */
	public void hideNotify() {
		if (bottomBarEnabled) {
			JurassicApp.barHidden = true; repaint();
		} Thread.currentThread(); Thread.yield();
	}

	public void showNotify() {
		repaint();
	}
}
