/*
 * Runs the game's menus as a MIDlet. processFrame drives a blocking loop of about 20 ms frames.
 * Each frame it reads one-shot key flags and soft-key labels from the GameScreen and moves a
 * highlighted line through currentText. On confirm or back it moves screenId to the next screen
 * and asks the canvas for a new mode. Static fields hold the state all screens share: the current
 * screen and its lines, option values, the high-score table and the theme Sound. The same loop
 * serves the title menu, which has a drifting tile-map backdrop, and the in-game pause menu; it
 * redraws the text over the TileMap each frame and slides the canvas out before returning.
 */
import com.nokia.mid.sound.Sound;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class JurassicApp extends MIDlet implements Runnable, CommandListener {
    /**
     * Used as an index into the per-language choices below and set straight from the selected line
     * of screen 11, so the line order on that screen must follow these codes.
     */
    public static int   language = 0;  // 0=EN 1=GE 2=IT 3=DU 4=FR 5=SP
    public static byte gameState = 0;
    /**
     * When non-null, the loop neither moves the backdrop nor draws any menu panel, text or sprite;
     * input, music and the slide still run.
     */
    public static Command backCommand;

    /**
     * Multiplied by 4 (<<2) wherever they become positions, both for the backdrop drift range and
     * for the vertical centre of the menu text.
     */
    private static int offsetX, offsetY;

    /**
     * Only element [37][0] is read here: a value of 1 while hintShown is 0 makes the high-score
     * screen play the theme, open in canvas mode 7 and run the score check once.
     */
    private static byte[][] mapData;
    private static byte[][] levelObjectIndices;
    private static byte[] activeObject;

    public static Image fontImage, altFontImage, backdropImage, imgLogo, imgFont, backgroundImage;

    public static short activeMonsterCount = 0;
    public static short activeEffectCount = 0;

    private static int[][] monsterStates;

    private static byte[] buffer;
    private static int[][] efects;

    private static final byte[] iDat = new byte[]{12, 12, 4, 4};
    private static final byte[] iWid = new byte[]{6, 6, 6, 6};

    private TileMap tileMap;
    private GameScreen gameCanvas;

    private static int mapWidth;
    private static int mapHeight;
    public int frameCounter2 = 0;
    /**
     * Parallel with highScores: entry i is the name shown beside score i, top score first, and
     * both fill rows 3 to 7 of the score screen.
     */
    private static String highNames[] = new String[]{"AMO", "ABJ", "MAC", "BON", "KIT"};
    /**
     * Shown with "00" appended, so 245 reads as 24500 on screen.
     */
    private static int   highScores[] = new int[]{245, 200, 100, 50, 10};

    /**
     * The first index picks a text group as used here: 0 main menu, 1 saved-game choice, 2 to 5
     * text pages, 6 pause menu, 7 to 9 single prompts, 13 option fragments, the last entry the
     * intro text. The second index picks a line, the third a byte of it.
     */
    public static byte[][][] stringTable; // language strings

    /**
     * Theme tune, loaded from /thm1.ott into soundBuffer the first time a screen needs it and then
     * kept for every later screen.
     */
    public static Sound dieSound;
    public static byte[] soundBuffer = new byte[1000];
    /**
     * difficulty cycles 0, 1, 2; soundOff and hudOff are 0 or 1 and pick their label as
     * stringTable[13][5 - value], so 0 shows entry 5 and 1 shows entry 4.
     */
    private static int difficulty, soundOff, hudOff;
    /**
     * Set to the top table score when the scores are viewed and to 245 when the records are reset.
     */
    private static int bestScore;

    /**
     * Set true when play starts from the saved-game choice or from screen 9, false when the intro
     * text is acknowledged.
     */
    private boolean hasSound;
    private static Random random;
    private static byte[][] currentText; // active menu lines
    public static int screenId = -1; // which menu/screen is active
    /**
     * Any value other than -1 puts the canvas in mode 1 on entry, unless the canvas buffer already
     * holds 100.
     */
    public static int pendingLevel;
    private static byte[] saveBuffer;
    private static byte[] keyBuffer;
    /**
     * Set to 1 each time a confirm is accepted, whatever the screen.
     */
    public static byte bannerIndex = 0;
    /**
     * Guards the one-time path on the high-score screen: 0 lets it run, and it becomes 1 the first
     * time that path is taken.
     */
    public int hintShown = 0;
    public boolean processFrame(boolean isMenu) {
        try {
            // Points the tile map at the canvas graphics so panels, backdrop and sprites drawn
            // through tileMap land on the same surface as the canvas's own drawing.
            tileMap.graphics = gameCanvas.graphics;

            // The two logo images are loaded once and kept in static fields for all later
            // sessions.
            if (imgLogo == null) {
                imgLogo = Image.createImage("/Jlogo");
                imgFont = Image.createImage("/jp");
            }

            // Set by a start or an acknowledged intro; after that the loop runs only until
            // slideOffset reaches 8.
            boolean quit = false;
            int allI = 0; // 1 once the intro text screen is shown
            int demoTicks = isMenu ? 0 : 2; // selected menu line

            // backdrop scroll position and direction
            int driftX = ((mapWidth - offsetX) << 2);
            // Both backdrop offsets (driftX above and driftY here) start at four times the map's
            // extent past offsetX or offsetY and later bounce between 0 and twice that. For
            // example, mapWidth - offsetX = 16 gives a start of 64 and turning points 0 and 128.
            int driftY = ((mapHeight - offsetY) << 2);
            // Bit 1 of a random int is 0 or 2, and subtracting 1 turns that into a step of -1 or
            // +1, chosen on its own for each axis.
            int driftSign = ((random.nextInt() & 2) - 1); // -1 or +1
            int driftSign2 = ((random.nextInt() & 2) - 1);

            // Places the backdrop before the first repaint so the opening frame already shows the
            // start position.
            if (isMenu && backCommand == null) tileMap.setOffset((short) driftX, (short) driftY);

            // Paints the current state at once, before the first pass of the loop.
            gameCanvas.repaint();
            gameCanvas.serviceRepaints();

            // Theme control runs only while a real screen is active; -1 and the language screen 11
            // leave the music as it is. The theme plays on screens 0 and 9, and on screen 4 while
            // the one-time score check is pending; every other screen stops it.
            if (screenId != -1 && screenId != 11) {
                // menu theme
                if ((screenId == 0 || screenId == 9) || (mapData[37][0] == 1 && this.hintShown == 0 && screenId == 4)) {
                    // soundOff 0 lets the theme play. Any load failure is swallowed, leaving
                    // dieSound as it was.
                    if (soundOff == 0) {
                        try {
                            if (dieSound == null) {
                                dieSound = loadSound(this, "/thm1.ott", soundBuffer);
                            }
                        } catch (Exception exception1) {
                        }
                        // play(0) is issued only when getState() is non-zero; the same test guards
                        // every later start of the theme in this method.
                        if (dieSound.getState() != 0)
                            dieSound.play(0);
                    }
                } else
                    stopMusic();
            }

            if (pendingLevel != -1 && gameCanvas.buffer != 100)
                gameCanvas.setMode(1);

            if (screenId == 9)
                gameCanvas.setMode(4);

            // Same condition as the theme test above, so the pending score check opens in canvas
            // mode 7.
            if (screenId != -1 && screenId != 11 && mapData[37][0] == 1 && this.hintShown == 0 && screenId == 4) {
                gameCanvas.setMode(7);
            }

            // MENU LOOP
            while (!quit || gameCanvas.slideOffset < 8) {
                long start = System.currentTimeMillis();
                // The tile map's tick is saved here and restored after the repaint, so menu frames
                // leave it unchanged.
                int savedTick = tileMap.tick;

                if (!quit) {
                    if (gameCanvas.keyStates[1] && demoTicks > 0 && (screenId != 3 || demoTicks > 2))
                        --demoTicks; // uparrow

                    // Down stops at the last line of currentText, so the selection always indexes
                    // an existing row.
                    if (gameCanvas.keyStates[6] && demoTicks < currentText.length - 1)
                        ++demoTicks; // downarrow

                    // select / confirm
                    if (screenId <= 5 && (gameCanvas.savedLabel == gameCanvas.okLabel || gameCanvas.savedLabel == gameCanvas.nextLabel || gameCanvas.savedLabel == gameCanvas.counter2 || gameCanvas.keyStates[8]) || gameCanvas.savedLabel == gameCanvas.yesLabel || (screenId == 10 && gameCanvas.savedLabel == gameCanvas.nextLabel) || ((screenId == 6 || screenId == 7 || screenId == 8 || screenId == 9) && gameCanvas.keyStates[8]) || (gameCanvas.keyStates[19] && screenId == 3) || (screenId == 11 && (gameCanvas.keyStates[8] || gameCanvas.savedLabel == gameCanvas.counter2))) {
                        bannerIndex = 1;

                        // Each case handles confirm for the current screen: it usually replaces
                        // currentText, moves screenId on, resets the selection and sets a canvas
                        // mode.
                        switch (screenId) {

                            // ── MAIN MENU ──────────────────────────────────────
                            case 0:
                                switch (demoTicks) {

                                    case 0: // PLAY
                                        // With no "r" record, the intro text is shown at once
                                        // (allI = 1) instead of the saved-game choice. Clearing
                                        // slot 8 stops the same press from also being taken as
                                        // acknowledging it.
                                        if (readRecordBytes("r") == null) {
                                            if (allI == 0) {
                                                gameCanvas.resetScreen();
                                                allI = 1;
                                                gameCanvas.setMode(7);
                                                currentText = stringTable[stringTable.length - 1];
                                                gameCanvas.keyStates[8] = false;
                                            }
                                        } else {
                                            currentText = stringTable[1];
                                            screenId = 1;
                                            demoTicks = 0;
                                            gameCanvas.setMode(6);
                                            gameCanvas.keyStates[8] = false;
                                        }
                                        break;

                                    case 1: // OPTIONS
                                        // Options lines are built from fragments. For difficulty 2
                                        // the first line is stringTable[13][0] followed by
                                        // stringTable[13][3]; sound and HUD show entry 5 when
                                        // their value is 0 and entry 4 when it is 1. The fourth
                                        // line leads to the reset confirmation.
                                        currentText = new byte[][]{
                                            concatBytes(stringTable[13][0], stringTable[13][1 + difficulty]),
                                            concatBytes(stringTable[13][6], stringTable[13][5 - soundOff]),
                                            concatBytes(stringTable[13][7], stringTable[13][5 - hudOff]),
                                            stringTable[7][0]};
                                        screenId = 2;
                                        demoTicks = 0;
                                        gameCanvas.setMode(6);
                                        break;

                                    // Opens the single text page stringTable[2] as screen 5.
                                    case 2:
                                        currentText = stringTable[2];
                                        screenId = 5;
                                        gameCanvas.setMode(7);
                                        break;

                                    case 3: // HIGH SCORES
                                        bestScore = highScores[0];
                                        // Nine rows: 0 is the heading, rows 1, 2 and 8 stay empty,
                                        // and rows 3 to 7 hold the five entries.
                                        currentText = new byte[9][0];
                                        currentText[0] = stringTable[0][3];
                                        byte highIdx = 3;
                                        while (highIdx < 8) {
                                            // Each row is the name padded and cut to 4 characters,
                                            // five spaces, then the score with "00" appended,
                                            // padded and cut to 6 characters. "AMO" and 245 give
                                            // "AMO " + five spaces + "24500 ".
                                            currentText[highIdx] = new StringBuffer().append(new StringBuffer().append(highNames[highIdx - 3]).append("     ").toString().substring(0, 4)).append("     ").append(new StringBuffer().append(highScores[highIdx - 3]).append("00     ").toString().substring(0, 6)).toString().getBytes();
                                            ++highIdx;
                                        }
                                        screenId = 4;
                                        gameCanvas.setMode(7);
                                        break;

                                    case 4:
                                        // Starts the chain of pages 3, 4 and 5 that screen 5 steps
                                        // through on each confirm.
                                        currentText = stringTable[3];
                                        screenId = 5;
                                        gameCanvas.setMode(2);
                                        break;

                                    case 5: // EXIT
                                        // The exit question has three rows with only row 0 filled;
                                        // confirming on screen 7 then destroys the MIDlet.
                                        currentText = new byte[3][0];
                                        currentText[0] = stringTable[8][0];
                                        screenId = 7;
                                        gameCanvas.setMode(4);
                                        break;
                                }
                                // Once the intro is showing, a further OK or slot-8 press marks
                                // savedLabel with okLabel, which the drawing code below turns into
                                // quit. Otherwise the label is cleared so it can't act again next
                                // frame.
                                if (allI >= 1 && (gameCanvas.keyStates[8] || gameCanvas.savedLabel == gameCanvas.okLabel))
                                    gameCanvas.savedLabel = gameCanvas.okLabel;
                                else
                                    gameCanvas.savedLabel = "";
                                // Music stops on any main-menu confirm; the screens that want the
                                // theme start it again on the way back.
                                stopMusic();
                                break;

                            // ── SAVED GAME CHOICE ───────────────────────────────
                            case 1:
                                if (demoTicks == 1) {
                                    hasSound = true;
                                    quit = true;
                                    gameCanvas.resetScreen();
                                } else {
                                    // Any other line asks for confirmation on screen 8. German
                                    // splits the question over two rows; the other languages use
                                    // stringTable[9][0] alone.
                                    currentText = new byte[3][0];
                                    if (language == 1) {
                                        currentText[0] = "Gespeichertes".getBytes();
                                        currentText[1] = "Spiel überschreiben?".getBytes();
                                    } else
                                        currentText[0] = stringTable[9][0];
                                    screenId = 8;
                                    gameCanvas.setMode(4);
                                }
                                gameCanvas.savedLabel = "";
                                break;

                            // ── OPTIONS ─────────────────────────────────────────
                            case 2:
                                if (demoTicks == 0) {
                                    difficulty = (difficulty + 1) % 3;
                                    currentText[0] = concatBytes(stringTable[13][0], stringTable[13][1 + difficulty]);
                                    gameCanvas.savedLabel = "";
                                    updateStatus();
                                } else if (demoTicks < 3) {
                                    // The toggle keeps a prefix of the line whose length depends
                                    // on the language (6, 7 or 3 bytes) and swaps its ending: a
                                    // line ending in stringTable[13][4] gets [13][5], anything
                                    // else gets [13][4]. Only the displayed line changes here
                                    // before updateStatus is called.
                                    if (demoTicks == 1) { // sound toggle
                                        if (language == 0 || language == 1 || language == 2)
                                            currentText[demoTicks] = concatBytes(copyRange(currentText[demoTicks], 0, 6), endsWith(currentText[demoTicks], stringTable[13][4]) ? stringTable[13][5] : stringTable[13][4]);
                                        else if (language == 3 || language == 5)
                                            currentText[demoTicks] = concatBytes(copyRange(currentText[demoTicks], 0, 7), endsWith(currentText[demoTicks], stringTable[13][4]) ? stringTable[13][5] : stringTable[13][4]);
                                        else if (language == 4)
                                            currentText[demoTicks] = concatBytes(copyRange(currentText[demoTicks], 0, 3), endsWith(currentText[demoTicks], stringTable[13][4]) ? stringTable[13][5] : stringTable[13][4]);
                                    } else if (demoTicks == 2) { // HUD toggle
                                        // The HUD line uses the same swap with prefixes of 6, 9 or
                                        // 13 bytes by language.
                                        if (language == 0)
                                            currentText[demoTicks] = concatBytes(copyRange(currentText[demoTicks], 0, 6), endsWith(currentText[demoTicks], stringTable[13][4]) ? stringTable[13][5] : stringTable[13][4]);
                                        else if (language == 1 || language == 5 || language == 4)
                                            currentText[demoTicks] = concatBytes(copyRange(currentText[demoTicks], 0, 9), endsWith(currentText[demoTicks], stringTable[13][4]) ? stringTable[13][5] : stringTable[13][4]);
                                        else if (language == 2 || language == 3)
                                            currentText[demoTicks] = concatBytes(copyRange(currentText[demoTicks], 0, 13), endsWith(currentText[demoTicks], stringTable[13][4]) ? stringTable[13][5] : stringTable[13][4]);
                                    }
                                    updateStatus();
                                } else {
                                    // last item: ask for confirmation (screen 6)
                                    screenId = 6;
                                    // Confirmation screen 6 shows the stringTable[7][0] line above
                                    // an empty row.
                                    currentText = new byte[][]{stringTable[7][0], new byte[0]};
                                    gameCanvas.setMode(4);
                                }
                                gameCanvas.savedLabel = "";
                                break;

                            // ── IN-GAME PAUSE MENU ──────────────────────────────
                            case 3:
                                // Slot 19 on the pause menu always acts as Resume, whatever line
                                // is selected.
                                if (gameCanvas.keyStates[19]) demoTicks = 2;
                                switch (demoTicks) {

                                    case 2: // RESUME
                                        // Resume returns false straight away, with no slide-out.
                                        gameCanvas.setMode(0);
                                        gameCanvas.savedLabel = "";
                                        return false;

                                    case 3: // OPTIONS
                                        // The in-game options list has only three lines, so the
                                        // reset entry can't be reached during play.
                                        currentText = new byte[][]{
                                            concatBytes(stringTable[13][0], stringTable[13][1 + difficulty]),
                                            concatBytes(stringTable[13][6], stringTable[13][5 - soundOff]),
                                            concatBytes(stringTable[13][7], stringTable[13][5 - hudOff])};
                                        screenId = 2;
                                        gameCanvas.setMode(9);
                                        demoTicks = 0;
                                        gameCanvas.savedLabel = "";
                                        break;

                                    case 4:
                                        // From the pause menu the same text page opens as screen
                                        // 10, which keeps the session in the pause flow when the
                                        // page ends.
                                        currentText = stringTable[2];
                                        screenId = 10;
                                        gameCanvas.savedLabel = "";
                                        gameCanvas.setMode(8);
                                        gameCanvas.keyStates[8] = false;
                                        break;

                                    case 5: // QUIT
                                        // Quit clears the bottom bar, sets the canvas buffer to
                                        // 100 and returns true with no slide-out. screenId -1
                                        // leaves no menu active for the next call.
                                        gameCanvas.bottomBarEnabled = false;
                                        gameCanvas.resetScreen();
                                        gameCanvas.savedLabel = "";
                                        gameCanvas.buffer = 100;
                                        screenId = -1;
                                        return true;
                                }
                                break;

                            // ── HIGH SCORES DISPLAY ─────────────────────────────
                            case 4:
                                // Picks the main-menu line to highlight on return: 0 when
                                // gameState is 1, otherwise 3, the high-score line.
                                if (gameState == 1)
                                    demoTicks = 0;
                                else
                                    demoTicks = 3;
                                gameState = 0;

                                // Runs once while hintShown is 0: showHighScoreCheck returning 1
                                // leads to name entry, and anything else goes back to the main
                                // menu with the theme.
                                if (mapData[37][0] == 1 && this.hintShown == 0) {
                                    this.hintShown = 1;
                                    stopMusic();
                                    if (showHighScoreCheck() == 1) {
                                        demoTicks = 0;
                                        showNameEntry();
                                    } else {
                                        gameCanvas.setMode(1);
                                        currentText = stringTable[0];
                                        screenId = 0;
                                        demoTicks = 0;
                                        if (soundOff == 0) {
                                            try {
                                                if (dieSound == null) dieSound = loadSound(this, "/thm1.ott", soundBuffer);
                                            } catch (Exception exception6) {
                                            }
                                            if (dieSound.getState() != 0)
                                                dieSound.play(0);
                                        }
                                    }
                                    gameCanvas.savedLabel = "";
                                } else {
                                    // Otherwise the main menu returns with the line chosen above
                                    // still selected.
                                    currentText = stringTable[0];
                                    screenId = 0;
                                    gameCanvas.savedLabel = "";
                                    gameCanvas.setMode(1);
                                    if (soundOff == 0) {
                                        try {
                                            if (dieSound == null) dieSound = loadSound(this, "/thm1.ott", soundBuffer);
                                        } catch (Exception exception7) {
                                        }
                                        if (dieSound.getState() != 0)
                                            dieSound.play(0);
                                    }
                                }
                                break;

                            // ── TEXT PAGES ──────────────────────────────────────
                            case 5:
                            case 10:
                                // Pages are compared by array identity: page 3 leads to 4, page 4
                                // leads to 5 (switching to mode 7), and any other page ends the
                                // chain.
                                if (currentText == stringTable[3]) {
                                    currentText = stringTable[4];
                                } else if (currentText == stringTable[4]) {
                                    currentText = stringTable[5];
                                    gameCanvas.setMode(7);
                                } else {
                                    if (currentText == stringTable[2])
                                        demoTicks = 2;
                                    else
                                        demoTicks = 4;

                                    // Screen 10 was opened from the pause menu and stays as it is
                                    // here; the back handling below takes it to the pause menu.
                                    if (screenId != 10) {
                                        currentText = stringTable[0];
                                        screenId = 0;
                                        gameCanvas.setMode(1);
                                        if (soundOff == 0) {
                                            try {
                                                if (dieSound == null) dieSound = loadSound(this, "/thm1.ott", soundBuffer);
                                            } catch (Exception exception8) {
                                            }
                                            if (dieSound.getState() != 0)
                                                dieSound.play(0);
                                        }
                                    }
                                }
                                gameCanvas.savedLabel = "";
                                break;

                            // ── RESET RECORDS ───────────────────────────────────
                            case 6:
                                // Resetting restores the default table, writes it and reads it
                                // back, then rebuilds the table in the same layout as the score
                                // view.
                                bestScore = 245;
                                resetDefaultRecords();
                                saveRecords();
                                loadRecords();
                                // Unlike in the score view, rows 1, 2 and 8 are null here; the
                                // drawing loops skip null rows.
                                currentText = new byte[9][];
                                currentText[0] = stringTable[0][3];

                                for (byte recIdx = 3; recIdx < 8; ++recIdx) {
                                    currentText[recIdx] = new StringBuffer().append(new StringBuffer().append(highNames[recIdx - 3]).append("     ").toString().substring(0, 4)).append("     ").append(new StringBuffer().append(highScores[recIdx - 3]).append("00     ").toString().substring(0, 6)).toString().getBytes();
                                }

                                screenId = 4;
                                gameCanvas.setMode(5);
                                gameCanvas.savedLabel = "";
                                break;

                            // ── QUIT ────────────────────────────────────────────
                            case 7:
                                // Confirming the exit question ends the MIDlet and reports true.
                                notifyDestroyed();
                                return true;

                            // ── OVERWRITE CONFIRMED: intro text ─────────────────
                            case 8:
                                // After the overwrite is confirmed, the intro text is shown the
                                // same way as on a first start.
                                if (allI == 0) {
                                    allI = 1;
                                    gameCanvas.setMode(7);
                                    currentText = stringTable[stringTable.length - 1];
                                    gameCanvas.keyStates[8] = false;
                                }
                                if (allI >= 1 && (gameCanvas.keyStates[8] || gameCanvas.savedLabel == gameCanvas.okLabel))
                                    gameCanvas.savedLabel = gameCanvas.okLabel;
                                break;

                            case 9:
                                // Screen 9 starts play with the theme stopped.
                                stopMusic();
                                hasSound = true;
                                quit = true;
                                gameCanvas.resetScreen();
                                gameCanvas.savedLabel = "";
                                break;

                            // ── LANGUAGE SELECT ─────────────────────────────────
                            case 11:
                                // The selected row becomes the language code directly.
                                language = demoTicks;
                                // Every soft-key label is cleared and then set for the chosen
                                // language. The confirm and back tests match these exact String
                                // objects, so they take effect from the next frame.
                                gameCanvas.resetScreen();
                                gameCanvas.savedLabel = "";
                                gameCanvas.pauseLabel = "";
                                gameCanvas.counter2 = "";
                                gameCanvas.nextLabel = "";
                                gameCanvas.backLabel = "";
                                gameCanvas.yesLabel = "";
                                gameCanvas.noLabel = "";
                                gameCanvas.menuLabel = "";
                                gameCanvas.okLabel = "";
                                switch (language) {
                                    case 0: // English
                                        gameCanvas.pauseLabel = "Pause ";
                                        gameCanvas.counter2 = "Select ";
                                        gameCanvas.nextLabel = "Next ";
                                        gameCanvas.backLabel = "Back ";
                                        gameCanvas.yesLabel = "Yes ";
                                        gameCanvas.noLabel = "No ";
                                        gameCanvas.menuLabel = "Menu ";
                                        gameCanvas.okLabel = "OK ";
                                        break;
                                    case 1: // German
                                        gameCanvas.pauseLabel = "Pause ";
                                        gameCanvas.counter2 = "Auswahl";
                                        gameCanvas.nextLabel = "Weiter";
                                        gameCanvas.backLabel = "Zurück";
                                        gameCanvas.yesLabel = "Ja";
                                        gameCanvas.noLabel = "Nein";
                                        gameCanvas.menuLabel = "Menü";
                                        gameCanvas.okLabel = "OK";
                                        break;
                                    case 2: // Italian
                                        gameCanvas.pauseLabel = "Pausa";
                                        gameCanvas.counter2 = "Seleziona";
                                        gameCanvas.nextLabel = "Successivo";
                                        gameCanvas.backLabel = "Indietro";
                                        gameCanvas.yesLabel = "Si";
                                        gameCanvas.noLabel = "No";
                                        gameCanvas.menuLabel = "Menu ";
                                        gameCanvas.okLabel = "OK ";
                                        break;
                                    case 3: // Dutch
                                        gameCanvas.pauseLabel = "Pauze";
                                        gameCanvas.counter2 = "Kiezen";
                                        gameCanvas.nextLabel = "Volgende";
                                        gameCanvas.backLabel = "Terug";
                                        gameCanvas.yesLabel = "Ja";
                                        gameCanvas.noLabel = "Nee";
                                        gameCanvas.menuLabel = "Menu ";
                                        gameCanvas.okLabel = "OK ";
                                        break;
                                    case 4: // French
                                        gameCanvas.pauseLabel = "Pause ";
                                        gameCanvas.counter2 = "Sélectionner";
                                        gameCanvas.nextLabel = "Suivant ";
                                        gameCanvas.backLabel = "Retour ";
                                        gameCanvas.yesLabel = "Oui";
                                        gameCanvas.noLabel = "Non";
                                        gameCanvas.menuLabel = "Menu ";
                                        gameCanvas.okLabel = "OK ";
                                        break;
                                    case 5: // Spanish
                                        gameCanvas.pauseLabel = "Pausa ";
                                        gameCanvas.counter2 = "Selecc. ";
                                        gameCanvas.nextLabel = "Siguiente ";
                                        gameCanvas.backLabel = "Atrás ";
                                        gameCanvas.yesLabel = "Sí ";
                                        gameCanvas.noLabel = "No ";
                                        gameCanvas.menuLabel = "Menú ";
                                        gameCanvas.okLabel = "OK ";
                                        break;
                                }
                                demoTicks = 0;
                                // loadResources runs before stringTable[0] is read as the main
                                // menu.
                                loadResources();
                                currentText = stringTable[0];
                                screenId = 0;
                                gameCanvas.setMode(1);
                                if (soundOff == 0) {
                                    try {
                                        if (dieSound == null) dieSound = loadSound(this, "/thm1.ott", soundBuffer);
                                    } catch (Exception exception9) {
                                    }
                                    if (dieSound.getState() != 0)
                                        dieSound.play(0);
                                }
                                break;
                        }
                    }

                    // BACK / MENU button
                    handleBack:
                    if (gameCanvas.keyStates[14] || gameCanvas.savedLabel == gameCanvas.noLabel || gameCanvas.savedLabel == gameCanvas.menuLabel || (screenId == 10 && (gameCanvas.savedLabel == gameCanvas.backLabel || gameCanvas.keyStates[8])) || (screenId == 2 && gameCanvas.savedLabel == gameCanvas.backLabel) || (gameCanvas.keyStates[19] && screenId != 9)) {
                        // Cases 1, 5 and 7, and options from the title menu, fall through to the
                        // shared return to the main menu below the switch. Every other case leaves
                        // through break handleBack.
                        switch (screenId) {
                            case 1:
                            case 5:
                            case 7:
                                break;

                            case 2:
                            case 10:
                                // In play, back from options or from the screen-10 page reopens
                                // the pause menu with the line that led there selected: 3 for
                                // options, 4 for the page.
                                if (!isMenu) {
                                    currentText = stringTable[6];
                                    demoTicks = screenId == 10 ? 4 : 3;
                                    screenId = 3;
                                    gameCanvas.savedLabel = "";
                                    gameCanvas.setMode(1);
                                    break handleBack;
                                }
                                demoTicks = 1;
                                break;

                            case 4:
                                demoTicks = 3;
                                currentText = stringTable[0];
                                screenId = 0;
                                gameCanvas.setMode(1);
                                gameCanvas.savedLabel = "";
                                if (soundOff == 0) {
                                    try {
                                        if (dieSound == null) dieSound = loadSound(this, "/thm1.ott", soundBuffer);
                                    } catch (Exception exception14) {
                                    }
                                    if (dieSound.getState() != 0)
                                        dieSound.play(0);
                                }
                                break handleBack;

                            case 6:
                                // Backing out of the reset confirmation rebuilds the full options
                                // list with its last line selected.
                                currentText = new byte[][]{concatBytes(stringTable[13][0], stringTable[13][1 + difficulty]), concatBytes(stringTable[13][6], stringTable[13][5 - soundOff]), concatBytes(stringTable[13][7], stringTable[13][5 - hudOff]), stringTable[7][0]};
                                screenId = 2;
                                gameCanvas.setMode(6);
                                demoTicks = 3;
                                gameCanvas.savedLabel = "";
                                break handleBack;

                            case 8:
                                demoTicks = 0;
                                currentText = stringTable[1];
                                screenId = 1;
                                gameCanvas.setMode(6);
                                gameCanvas.savedLabel = "";
                                break handleBack;

                            case 9:
                                stopMusic();
                                // Back on screen 9 runs the same score check as the one-time path
                                // on screen 4.
                                if (showHighScoreCheck() == 1) {
                                    demoTicks = 0;
                                    showNameEntry();
                                } else {
                                    gameCanvas.setMode(1);
                                    currentText = stringTable[0];
                                    screenId = 0;
                                    demoTicks = 0;
                                    if (soundOff == 0) {
                                        try {
                                            if (dieSound == null) dieSound = loadSound(this, "/thm1.ott", soundBuffer);
                                        } catch (Exception exception5) {
                                        }
                                        if (dieSound.getState() != 0)
                                            dieSound.play(0);
                                    }
                                }
                                gameCanvas.savedLabel = "";
                                break handleBack;

                            default:
                                break handleBack;
                        }
                        // back to the main menu, selecting the item that led here
                        if (currentText == stringTable[1]) demoTicks = 0;
                        else if (currentText == stringTable[2]) demoTicks = 2;
                        else if (currentText == stringTable[3] || currentText == stringTable[4] || currentText == stringTable[5]) demoTicks = 4;
                        else if (currentText == stringTable[8]) demoTicks = 5;
                        currentText = stringTable[0];
                        screenId = 0;
                        gameCanvas.savedLabel = "";
                        gameCanvas.setMode(1);
                        if (soundOff == 0) {
                            try {
                                if (dieSound == null) dieSound = loadSound(this, "/thm1.ott", soundBuffer);
                            } catch (Exception exception13) {
                            }
                            if (dieSound.getState() != 0)
                                dieSound.play(0);
                        }
                    }

                    // Presses are consumed here, so each one is handled in a single frame.
                    gameCanvas.keyStates[1] = false;
                    gameCanvas.keyStates[6] = false;
                    gameCanvas.keyStates[8] = false;
                    gameCanvas.keyStates[2] = false;
                    gameCanvas.keyStates[5] = false;
                    gameCanvas.keyStates[13] = false;
                    gameCanvas.keyStates[14] = false;
                    gameCanvas.keyStates[19] = false;
                }

                // MENU BACKDROP SCROLLING
                if (isMenu && allI == 0) {
                    // Each axis turns around at 0 and at twice its start value, so the backdrop
                    // swings back and forth one unit per frame.
                    if (driftX == 0 || driftX == ((mapWidth - offsetX) << 3))
                        driftSign = -driftSign;
                    if (driftY == 0 || driftY == ((mapHeight - offsetY) << 3))
                        driftSign2 = -driftSign2;
                    driftX += driftSign;
                    driftY += driftSign2;
                    if (backCommand == null) tileMap.setOffset((short) driftX, (short) driftY);
                    // A canvas buffer of 100 is switched back to mode 1 on every drifting frame.
                    if (gameCanvas.buffer == 100) gameCanvas.setMode(1);
                }

                // MENU SCREEN RENDERING
                if (isMenu && screenId < 4 && backCommand == null) {
                    // Title-menu text is centred on four times offsetY. With offsetY 20 and 6
                    // lines, textBaseY is 80 - 58 + 12 = 34 and lineY is 34 + (-11 >> 1) = 28.
                    // Rows then land at 28 + 44 = 72, 83, 94 and so on.
                    int textBaseY = (offsetY << 2) - 58 + (isMenu ? 12 : 0);

                    // Clip and panel use the full 128x160 area: screens 5 and 8 clear it all, and
                    // the others get a black 102x130 panel at (13, 15).
                    tileMap.graphics.setClip(0, 0, 128, 160);

                    tileMap.graphics.setColor(0);
                    if (screenId == 5 || screenId == 8)
                        tileMap.graphics.fillRect(0, 0, 128, 160);
                    else
                        tileMap.graphics.fillRect(13, 15, 102, 130);

                    // An OK on the intro ends the session with hasSound false.
                    if (allI == 1 && gameCanvas.savedLabel == gameCanvas.okLabel) {
                        hasSound = false;
                        quit = true;
                        gameCanvas.resetScreen();
                        gameCanvas.savedLabel = "";
                    }

                    gameCanvas.graphics.setColor(0);
                    // With the intro showing, the whole screen is cleared; otherwise only a
                    // 12-pixel strip at y 128 below the panel is cleared.
                    gameCanvas.graphics.fillRect(allI >= 1 ? 0 : 13, allI >= 1 ? 0 : 128, allI >= 1 ? 128 : 102, allI >= 1 ? 160 : 12);

                    // The logo images are drawn only on the main menu, never over the intro.
                    if (allI == 0 && screenId == 0) {
                        gameCanvas.graphics.drawImage(imgLogo, 48, 1, 20);
                        gameCanvas.graphics.drawImage(imgFont, 24, 28, 20);
                    }

                    if (screenId == 2) {
                        // The options title is chosen in code for each language, not taken from
                        // stringTable.
                        if (language == 0) drawText("OPTIONS", 60, 16, gameCanvas.graphics, 17, 1);
                        else if (language == 1) drawText("Optionen", 60, 16, gameCanvas.graphics, 17, 1);
                        else if (language == 2) drawText("Opzioni", 60, 16, gameCanvas.graphics, 17, 1);
                        else if (language == 3) drawText("Opties", 60, 16, gameCanvas.graphics, 17, 1);
                        else if (language == 4) drawText("Options", 60, 16, gameCanvas.graphics, 17, 1);
                        else if (language == 5) drawText("Opciones", 60, 16, gameCanvas.graphics, 17, 1);
                    }

                    int lineY = textBaseY + (((5 - currentText.length) * 11) >> 1);
                    // The intro starts at y 2 with 9-pixel rows; menus use 11-pixel rows.
                    int rowY = allI >= 1 ? 2 : lineY;

                    int rowIdx = 0;
                    while (rowIdx < currentText.length) {
                        // In the intro layout every row after the first moves up one slot, so rows
                        // 0 and 1 share a y position.
                        int rowOffset = rowIdx > 0 ? (rowIdx - 1) : rowIdx;
                        int drawY = allI >= 1 ? (rowY + (rowOffset) * 9) : rowY + (rowIdx) * 11 + 44;
                        int subIndent = 0;
                        if (currentText[rowIdx] != null) {
                            if (allI == 1) {
                                // In the intro, rows 0 and 4 are headings drawn with style 1. The
                                // row after each is drawn on the same line, indented by the
                                // heading's width, and rowIdx is advanced so that row is not drawn
                                // twice.
                                if (rowIdx == 0 || rowIdx == 4) {
                                    drawTextBytes(currentText[rowIdx], 1, drawY, gameCanvas.graphics, 30, 1);
                                    subIndent = getSpanLength(currentText[rowIdx]);
                                    ++rowIdx;
                                }
                                // Intro rows past index 5 are lifted by 8 pixels.
                                drawTextBytes(currentText[rowIdx], 1 + subIndent, drawY - (rowIdx > 5 ? 8 : 0), gameCanvas.graphics, 30, 0);
                            } else
                                drawTextBytes(currentText[rowIdx], gameCanvas.getWidth() / 2, drawY, gameCanvas.graphics, 17, (demoTicks == rowIdx && allI == 0) ? 1 : 0);
                        }
                        ++rowIdx;
                    }
                } else if (backCommand == null) {
                    // Pause-flow text is centred on four times offsetY, or two units higher in
                    // play. With offsetY 20 in the menu and 4 lines, textBaseY is 80 - (42 >> 1) =
                    // 59, and row 0 lands at 59 + 2 * 9 = 77.
                    int textBaseY = ((isMenu ? offsetY : offsetY - 2) << 2) - ((currentText.length * 11 - 2) >> 1);

                    tileMap.graphics.setClip(0, 0, 128, 160);

                    tileMap.graphics.setColor(0);
                    if (screenId == 5 || screenId == 8) tileMap.graphics.fillRect(0, 0, 128, 160);
                    else {
                        // Exactly one of these two tests is true, so on every screen but 5 and 8
                        // the panel is drawn once.
                        if (screenId != 3 && ((screenId != 2 && screenId != 10) || isMenu) && allI < 1)
                            tileMap.graphics.fillRect(13, 15, 102, 130);
                        if (screenId == 3 || ((screenId == 2 || screenId == 10) && !isMenu) || allI >= 1)
                            tileMap.graphics.fillRect(13, 15, 102, 130);
                    }

                    if (allI >= 1) {
                        // For the intro, rows start at y 2 and the selection is parked at 20.
                        textBaseY = 2;
                        demoTicks = 20;
                    }

                    if (screenId == 5 || screenId == 10) {
                        drawTextBytes(currentText == stringTable[2] ? stringTable[0][2] : stringTable[0][4], (gameCanvas.getWidth() / 2), screenId == 10 ? 10 : 15, gameCanvas.graphics, 17, 1);
                    }

                    if (screenId == 2) {
                        if (language == 0) drawText("OPTIONS", 60, 16, gameCanvas.graphics, 17, 1);
                        else if (language == 1) drawText("Optionen", 60, 16, gameCanvas.graphics, 17, 1);
                        else if (language == 2) drawText("Opzioni", 60, 16, gameCanvas.graphics, 17, 1);
                        else if (language == 3) drawText("Opties", 60, 16, gameCanvas.graphics, 17, 1);
                        else if (language == 4) drawText("Options", 60, 16, gameCanvas.graphics, 17, 1);
                        else if (language == 5) drawText("Opciones", 60, 16, gameCanvas.graphics, 17, 1);
                    }

                    int rowIdx = 0;
                    while (rowIdx < currentText.length) {
                        int rowOffset = rowIdx > 0 ? (rowIdx - 1) : rowIdx;
                        int drawY = allI >= 1 ? (textBaseY + (rowOffset) * 9) : textBaseY + (rowIdx + 2) * 9;
                        int subIndent = 0;
                        if (currentText[rowIdx] != null) {
                            if (allI == 1) {
                                if (rowIdx == 0 || rowIdx == 4) {
                                    drawTextBytes(currentText[rowIdx], 1, drawY, gameCanvas.graphics, 30, 1);
                                    subIndent = getSpanLength(currentText[rowIdx]);
                                    ++rowIdx;
                                }
                                drawTextBytes(currentText[rowIdx], 1 + subIndent, drawY - (rowIdx > 5 ? 8 : 0), gameCanvas.graphics, 30, 0);
                            } else if (backCommand == null)
                                drawTextBytes(currentText[rowIdx], gameCanvas.getWidth() / 2, drawY, gameCanvas.graphics, 17, ((demoTicks == rowIdx && screenId != 4 && screenId != 10 & screenId != 5 && screenId != 8) || (screenId == 3 && rowIdx == 0) || (screenId == 4 && rowIdx == 0)) ? 1 : 0);
                        }
                        ++rowIdx;
                    }

                    // The same intro acknowledgement as in the title-menu branch.
                    if (allI == 1 && gameCanvas.savedLabel == gameCanvas.okLabel) {
                        hasSound = false;
                        quit = true;
                        gameCanvas.resetScreen();
                        gameCanvas.savedLabel = "";
                    }

                    if (screenId != -1 && screenId != 11) {
                        // Arrays use identity for equals, so a sprite is placed only when row 0 is
                        // that very stringTable[13] entry. It sits 41 below the text base, offset
                        // by the tile map's scroll.
                        if (currentText[0].equals(stringTable[13][13]) && backCommand == null)
                            tileMap.placeSprite((short) (tileMap.scrollX + (offsetX << 2)), (short) (tileMap.scrollY + textBaseY + 33 + 8), 24, (byte) 0, (byte) 0);
                        if (currentText[0].equals(stringTable[13][14]))
                            tileMap.placeSprite((short) (tileMap.scrollX + (offsetX << 2)), (short) (tileMap.scrollY + textBaseY + 33 + 8), 27, (byte) 0, (byte) 0);
                    }
                }

                // The slide counts up to 8 while quitting and back down to 0 otherwise, one step
                // per frame.
                if (quit) {
                    if (gameCanvas.slideOffset < 8) ++gameCanvas.slideOffset;
                } else if (gameCanvas.slideOffset > 0) --gameCanvas.slideOffset;

                gameCanvas.repaint();
                gameCanvas.serviceRepaints();
                tileMap.tick = savedTick;

                // Yields until 20 ms have passed since the frame began, capping the loop at about
                // 50 frames a second; a slower frame moves on at once.
                while (System.currentTimeMillis() - start < 20L)
                    Thread.yield();
            }
        } catch (Exception exception15) {
        }
        // Reached when the slide-out completes or when any exception ends the loop.
        return false;
    }

}
