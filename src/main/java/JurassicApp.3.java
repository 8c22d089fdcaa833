/*
 * A game MIDlet that creates the tile map and game canvas, starts the game thread, and keeps
 * shared game state in static fields. High scores are five name/score pairs kept in the record
 * store "RMSData", and small integers are stored as two-byte records. Weapon slots are tracked as
 * bits of activeMask, and damage() drains energy and reports death to the canvas. Text is drawn
 * one clipped 4x8 cell at a time from a font image laid out 13 glyphs per row.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class JurassicApp extends MIDlet implements Runnable, CommandListener {
	
	private boolean dialogActive;
	public static Command backCommand;
	private static int False;
	private static int motionX;
	private static int motionY;
	private static byte[][] mapData;
	private static byte[] activeObject;
	public static Image fontImage;
	public static Image altFontImage;
	public static Image backdropImage;
	public static short activeEffectCount = 0;
	private static byte[] buffer;
	private static int frameCounter;
	private static int[][] actors;
	private static int[][] actionQueue;
	private Thread gameThread;
	private TileMap tileMap;
	private GameScreen gameCanvas;

	private static String[] highNames = {"AMO", "ABJ", "MAC", "BON", "KIT"}; // high score names
	private static int[] highScores = {245, 200, 100, 50, 10}; // high score list
	public static byte[][][] stringTable;
	/**
	 * Read with dirX by facing index: 0 is (0,-1), 1 is (1,0), 2 is (0,1), 3 is (-1,0), with y
	 * growing downward.
	 */
	private static final byte[] dirY = {-1,  0, 1, 0};
	public static Sound die;
	/**
	 * Working buffer handed to loadSound when the death sound is first loaded.
	 */
	public static byte[] soundBuffer = new byte[1000];

	private static byte[][] currentText;
	private static byte[][] itemDefs;
	/**
	 * One bit per weapon slot, 0 to 8; bit k set means slot k is available.
	 */
	private static int activeMask;
	private static int energy;
	public static int[] arr;
	public static int score;
	public static int selectedWeapon;

	private static int flashTimer;
	private static int lastHitSource;  //  set in damage()
	
	private static int aimDx;
	private static int aimDy;
	/**
	 * Best squared distance found so far; findNearestTarget only replaces it with a smaller value,
	 * so a scan starts from whatever it holds.
	 */
	private static int nearestDistSq;
	public static Image bannerImage = null;

	// 1 if the current score beats any entry of the high score list
	public int qualifiesForHighScore() {
		// The comparison is strict, so a score equal to an entry does not qualify: with the
		// default list, 10 returns 0 and 11 returns 1.
		for (int i=0;i<5;i++) {
			if (highScores[i]<score)
				return 1;
		}
		return 0;
	}

	public void resetHighScores() {
		// Restores the same defaults as the field initializers, but only in memory; saveRecords
		// must run for the record store to change.
		highNames[0]="AMO";
		highNames[1]="ABJ";
		highNames[2]="MAC";
		highNames[3]="BON";
		highNames[4]="KIT";
		highScores[0]=245;
		highScores[1]=200;
		highScores[2]=100;
		highScores[3]=50;
		highScores[4]=10;
	}

	private static final boolean loadData() {
		boolean a = false;
		ByteArrayInputStream x = null;
		DataInputStream y = null;
		try {
			// The store is opened without creating it, so a first run throws and this method
			// returns false, keeping the defaults.
			RecordStore rs = RecordStore.openRecordStore("RMSData", false);
			int count = rs.getNumRecords();
			if (count > 0) {
				a = false;
				byte[] b = rs.getRecord(1);
				if (b != null) {
					x = new ByteArrayInputStream(b);
					y = new DataInputStream(x);
					rs.closeRecordStore();
					// The record must hold five readUTF/readInt pairs in saveRecords' order; a
					// short record throws, which gives false, though entries already read stay
					// replaced.
					for (byte i=0; i < 5; i++) {
						highNames[i] = y.readUTF();
						highScores[i] = y.readInt();
					}
					a = true;
				}
				y.close();
				y = null;
				x.close();
				x = null;
			} else {
				a = false;
			}
		} catch (Exception e) {
			a = false;
		}
		return a;
	}

	public static void saveRecords() {
		DataOutputStream dos = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			for (byte i=0; i < 5; i++) {
				String s = highNames[i];
				dos.writeUTF(s);
				dos.writeInt(highScores[i]);
			}
			dos.flush();
			byte[] b = baos.toByteArray();
			
			// Record 1 is the only record used: it is added on the first save and overwritten
			// after that. All failures are silently ignored.
			RecordStore rs = RecordStore.openRecordStore("RMSData", true);
			int count = rs.getNumRecords();
			if (count == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
			dos.close();
			dos = null;
			baos.close();
			baos = null;
		} catch (Exception e) {
		}		
	}
	
	public JurassicApp() {
		// The thread is created here but only started in startApp.
		this.gameThread = new Thread(this);

		// creates and initializes a new tilemap
		this.tileMap = new TileMap((short)128, (short)160);
		this.tileMap.init();
		tileMap.dirty = 23;
		tileMap.map = 20;
		tileMap.tileFlags = new short [8];
		tileMap.tileLayerB = new short [8];
		tileMap.tileLayerC = new short [8];
		tileMap.extraCount = 0;
		
		this.gameCanvas = new GameScreen(this, this.tileMap);
		// Copies the canvas's static motion values at construction time only.
		motionX = GameScreen.motionX;
		motionY = GameScreen.motionY;
		try {
			fontImage = Image.createImage("/font");
			altFontImage = Image.createImage("/font1");
			bannerImage = Image.createImage("/ig");
		} catch (Exception e) {
		}
		Display.getDisplay((MIDlet)this).setCurrent(this.gameCanvas);
	}

	private static final byte[] readRecord(String recordName) {
		try{
			RecordStore rs = RecordStore.openRecordStore(recordName, false);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (re.hasNextElement()) {
				byte[] b = re.nextRecord();
				rs.closeRecordStore();
				return b;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
		return null;
	}

	private static final int readIntRecord(String recordName) {
		byte[] b = readRecord(recordName);
		if (b == null)
			return 0;
		// Reads the first two bytes as an unsigned big-endian value: {0x01, 0x2C} gives 300. A
		// missing store gives 0.
		int i = (b[0] << 8) & 0xFF00  | b[1] & 0xFF;
		return i;
	}

	private static final void writeRecord(String recordName, byte[] b) {
		try {
			// Deleting the whole store first means the new record is always the only one, which
			// readRecord relies on when it takes the first record.
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception e) {
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(recordName, true);
			rs.addRecord(b, 0, b.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static void writeIntRecord(String recordName, int i) {
		byte[] b = new byte[2];
		// Keeps only the low 16 bits: 300 is stored as {1, 44}, and 70000 reads back as 4464.
		b[0] = (byte)(i >> 8);
		b[1] = (byte)i;
		writeRecord(recordName, b);
	}

	public void startApp() throws MIDletStateChangeException {
		// startApp runs again after a pause; this flag keeps the same Thread from being started
		// twice, which would throw.
		if(!this.dialogActive) {
			gameThread.start();
		}
		this.dialogActive = true;
	}

	public void destroyApp(boolean arg0) throws MIDletStateChangeException {
	}

	public void pauseApp() {
	}

	private byte[] concat(byte[] src, byte[] append) {
		byte[] dst = new byte[src.length + append.length];
		for (int i=0; i<src.length; i++)
			dst[i] = src[i];
		for (int i=0; i<append.length; i++)
			dst[i + src.length] = append[i];
		return dst;
	}

	/**
	 * Copies the half-open range [a, b), so b must not be smaller than a.
	 */
	private byte[] subArray(byte[] src, int a, int b) {
		byte[] dst = new byte[b - a];
		for (int i=0; i<dst.length; i++)
			dst[i] = src[i + a];
		return dst;
	}

	private boolean endsWith(byte[] a, byte[] b) {
		// a must be at least as long as b, or the index goes negative.
		for (int i=0; i<b.length; i++) {
			if (a[a.length - b.length + i] != b[i])
				return false;
		}
		return true;
	}

	// true if the pixel position lies in one of the tile rectangles of itemDefs
	private static final boolean inItemArea(int x, int y) {
		// Pixels become 8-pixel tiles; each itemDefs entry is an unsigned half-open tile rectangle
		// {x0, y0, x1, y1}. Pixel (20, 9) is tile (2, 1).
		x >>= 3;
		y >>= 3;
		for (int i=0; i<itemDefs.length; i++) {
			byte[] b = itemDefs[i];
			if ((x >= (b[0] & 0xFF)) && (y >= (b[1] & 0xFF)) && (x < (b[2] & 0xFF)) && (y < (b[3] & 0xFF)))
				return true;
		}
		return false;
	}

	private static final byte[] dirX = {0, 1,  0, -1};

	private void selectWeapon(int i) {
		this.selectedWeapon = i;
		// The displayed counter is capped at three digits.
		if (arr[0] > 999)
			arr[0] = 999;
		switch (i) {
		case 3: gameCanvas.showCounter(arr[0]); break;
		case 4: gameCanvas.showCounter(arr[1]); break;
		default: gameCanvas.showCounter(-1);
		}
	}

	private void clearSlot(int i) {
		this.activeMask &= ~(1 << i);
		if (i == selectedWeapon) {
			selectWeapon(-1);
			for (int j=0; j < 9; j++) {
				// Scans for another set slot in the order 4,3,2,1,0,8,7,6,5; if none is set, the
				// selection stays at -1.
				int k = (4 - j + 9) % 9;
				if ((activeMask & 1 << k) != 0) {
					selectWeapon(k);
					break;
				}
			}
		}
	}

	private static final void findNearestTarget(int bx, int by, int facing) {
		// origin offsets per facing, one byte per direction
		int packedX = -453239802;
		int packedY = -65602332;
		// Each facing selects one signed byte of the packed constants as the origin offset; y gets
		// 8 more.
		int scx = (byte)(packedX >> (facing<<3)) + 0;
		int scy = (byte)(packedY >> (facing<<3)) + 8;
		int dx = bx - scx;
		int dy = by - scy;
		// dot is the distance ahead of the origin along the facing; targets level with or behind
		// it are ignored.
		int dot = dx*dirX[facing] + dy*dirY[facing];
		if (dot <= 0) return;
		int pcd = dx*dirY[facing] - dy*dirX[facing];
		if (pcd < 0)
			pcd = -pcd;
		// only targets inside the cone in front of the facing direction
		if (15 * pcd >= 10 * dot) return;
		int distSq = dx*dx + dy*dy;
		// Targets 4 pixels or closer are skipped; aimDx and aimDy keep the offset of the nearest
		// accepted target.
		if (distSq > 16 && distSq < nearestDistSq) {
			nearestDistSq = distSq;
			aimDx = dx;
			aimDy = dy;
		}
	}

	private void damage(int i, int source) {
		// Once energy is zero, further hits do nothing, so death is handled only once.
		if (energy <= 0) return;
		flashTimer = 4;
		energy -= i;
		if (energy <= 0) {
			energy = 0;
			lastHitSource = source;
			gameCanvas.onPlayerDeath();
			if (False == 0) {
				try {
					// The sound is loaded on the first death and then reused.
					if (die == null)
						die = loadSound(this, "/die.ott", soundBuffer);
				} catch (Exception _ex) {}
				System.out.println("playing sound");
				// equals on byte arrays compares identity, so this only checks whether
				// currentText[0] is that same array object.
				if (!currentText[0].equals(stringTable[13][13]))
					die.play(1);
			}
		}
	}

	private int getSpanLength(byte[] text) {
		// Four pixels per glyph, one byte excluded: a 5-byte text gives 16.
		return (text.length-1)*4;
	}

	public final void drawTextBytes(byte[] text, int x, int y, Graphics g, int align, int id) {
		String s = new String(text);
		drawText(s, x, y, g, align, id);
	}

	public final void drawText(String text, int x, int y, Graphics g, int align, int id) {
		if (fontImage == null || altFontImage == null)
			return;
		int length = text.length();
		int padding = 0;

		// Right and left alignment ignore the x passed in.
		if (align == 24) { //right-aligned
			x = 170 - (length*4);
		} else if (align == 20) { //left-aligned
			x = 6;
		} else if (align == 17) { //centered
			// Centering shifts by half the width: length 6 moves x left 12, and length 5 moves it
			// left 10, which is 2.5 glyphs.
			if (length%2 == 0)
				x -= length/2*4;
			else
				x = x - length/2*4 - 2;
		}
		char[] arr = text.toCharArray();
		int slide = 0;
		int doublePad = 0;
		for (int i=0; i < length; i++) {
			int w = 4;
			int h = 8;
			char src = arr[i];
			char c = Character.toUpperCase(arr[i]);
			// Spaces and control characters draw nothing but still use their cell, because the
			// position comes from i.
			if (c <= ' ')
				continue;
			if (c == '@') {
				c = '#';
				g.setClip(x + i*w, y, w, h);
			}
			// accented letters map to spare glyphs of the font
			if (c == 'ñ' || c == 'Ñ') {
				c = '"';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ü' || c == 'Ü') {
				c = '&';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ä' || c == 'Ä') {
				c = '<';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == '¿') {
				c = ';';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == '¡') {
				c = '@';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'à' || c == 'À') {
				c = '%';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'á' || c == 'Á') {
				c = '[';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'è' || c == 'È') {
				c = '*';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'é' || c == 'É') {
				c = '^';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ò' || c == 'Ò') {
				c = '+';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ö' || c == 'Ö') {
				c = '>';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ß') {
				c = '$';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ê' || c == 'Ê') {
				c = '_';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'î' || c == 'Î') {
				c = '`';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ô' || c == 'Ô') {
				c = ']';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ú' || c == 'Ú') {
				c = '\\';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'í' || c == 'Í') {
				c = '=';
				g.setClip(x + i*w, y, w, h);
			}
			if (c == 'ó' || c == 'Ó') {
				c = ' ';
				g.setClip(x + i*w, y, w, h);
			}
			else {
				g.setClip(x + i*w + doublePad, y, w, h);
			}

			if (id == 0) {
				// The sheet starts at code 32 with 13 cells per row, and the image is shifted so
				// the wanted cell falls in the clip: 'A' (65) is cell 33, which is column 7, row
				// 2.
				g.drawImage(altFontImage, x + i*w - ((c-32)%13)*w + doublePad, y - ((c-32)/13)*h, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(fontImage, x + i*w - ((c-32)%13)*w, y - ((c-32)/13)*h, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Restores the full 128x160 clip for later drawing.
		g.setClip(0, 0, 128, 160);
	}
}
