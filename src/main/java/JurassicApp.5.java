/*
 * Runs scripted cutscenes and saves settings for a MIDlet that drives a GameScreen canvas.
 * playCutscene picks the images for the script chosen by cutscene. It then loops once per frame,
 * writing positions, flags and caption lines into the canvas's shared arrays, and repaints until
 * the script ends or a key skips it; afterwards it clears that shared state. updateStatus derives
 * two on/off flags from menu text and stores only those that changed. classifyRatio puts a
 * width/height pair into one of three sectors.
 */
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class JurassicApp extends MIDlet implements Runnable, CommandListener {
	/**
	 * Values 0 to 5 each have a caption set in the cutscene scripts; any other value leaves the
	 * captions as they were.
	 */
	public static int language = 0;

	public static Image fontImage;
	public static short activeEffectCount = 0;
	private static byte[] buffer;

	private static final byte[] cycleSpeeds = {6,6,6,6};

	private GameScreen gameCanvas;
	public static byte[][][] stringTable;

	/**
	 * soundOff and hudOff hold the 0 or 1 last passed to writeRecordShort, so updateStatus can
	 * skip writes that would not change anything.
	 */
	private static int difficulty, soundOff, hudOff;
	
	/**
	 * Read by cutscene 1 on every frame, so it must be set before that script runs.
	 */
	private static Random random;
	private static byte[][] currentText;
	/**
	 * Only 0, 1 and 2 have scripts, and playCutscene always leaves it at -1 when it finishes
	 * normally.
	 */
	public int cutscene;
	
	private void playCutscene() {
		System.out.println("inside this");
		int movieFrameCount = 0;
		long startTime = 0;
		boolean texture = false;
		// Any exception, such as a missing image resource, is printed, and the reset after the
		// loop is then not reached.
		try
		{
			gameCanvas.activeObject = 0;
			switch(cutscene)
			{
			case 0:
				// graphics2, actors and actionQueue are parallel arrays: slot i of each belongs to
				// the same picture.
				gameCanvas.graphics2 = new Image[2];
				gameCanvas.actors = new int[2];
				gameCanvas.actionQueue = new int[2];
				gameCanvas.graphics2[0] = Image.createImage("/cut0.png");
				gameCanvas.graphics2[1] = Image.createImage("/cut1.png");
				break;
			case 1:
				gameCanvas.graphics2 = new Image[3];
				gameCanvas.actors = new int[3];
				gameCanvas.actionQueue = new int[3];
				gameCanvas.graphics2[0] = Image.createImage("/cut0.png");
				gameCanvas.graphics2[2] = Image.createImage("/car.png");
				// Both slots point to one image, and the loop keeps their actors values 176 apart.
				gameCanvas.graphics2[1] = gameCanvas.graphics2[0];
				gameCanvas.lines = null;
				break;
			case 2:
				gameCanvas.graphics2 = new Image[2];
				gameCanvas.actors = new int[2];
				gameCanvas.actionQueue = new int[2];
				gameCanvas.graphics2[0] = Image.createImage("/fall.png");
				gameCanvas.graphics2[1] = Image.createImage("/hel.png");
				gameCanvas.lines = null;
				break;
			}
			// Clearing these keys before the loop keeps an earlier press from being read as a
			// skip.
			gameCanvas.keys[8] = false;
			gameCanvas.keys[5] = false;
			gameCanvas.keys[13] = false;
			gameCanvas.keys[14] = false;
			gameCanvas.setPhase(10);
			while(!texture)
			{
				startTime = System.currentTimeMillis();
				switch(cutscene)
				{
				case 0:
					// A skip counts only after frame 8, so the first frames always play.
					if((movieFrameCount>8) && ((gameCanvas.keys[8]) || (gameCanvas.keys[14]) || (gameCanvas.cycleLengths == gameCanvas.levelLimit)))
					{
						texture = true;
						cutscene = -1;
					}
					if(movieFrameCount < 160)
					{
						if(language == 0)
							gameCanvas.lines = new String[] {"Dr. Alan Grant and the rest ", "are on a tour of ", "Jurassic Park."};
						else if(language == 1)
							gameCanvas.lines = new String[] {"Dr. Alan Grant und die", "anderen sind auf einer Tour", "durch den Jurassic Park."};
						else if(language == 2)
							gameCanvas.lines = new String[] {"Dott. Alan Grant e il resto", "del gruppo partecipano ad un", "tour al Jurassic Park."};
						else if(language == 3)
							gameCanvas.lines = new String[] {"Dr. Alan Grant en de anderen", "maken een tocht door", "Jurassic Park."};
						else if(language == 4)
							gameCanvas.lines = new String[] {"Le Dr Alan Grant et les", "autres font un tour de", "Jurassique Park."};
						else if(language == 5)
							gameCanvas.lines = new String[] {"El doctor Alan Grant y el", "resto del grupo están dando", "una vuelta por Parque Jurásico."};
						// The value slides left by one per frame, from 140 at frame 0 down to -19
						// at frame 159.
						gameCanvas.actors[1] = 140 - movieFrameCount;
						gameCanvas.actionQueue[1] = -24;
					}					
					else if(movieFrameCount == 192)
					{
						if(language == 0)
							gameCanvas.lines = new String[] {"Dr. Alan Grant and the rest ", "are on a tour of ", "Jurassic Park."};
						else if(language == 1)
							gameCanvas.lines = new String[] {"Dr. Alan Grant und die", "anderensind auf einer Tour", "durch den Jurassic Park."};
						else if(language == 2)
							gameCanvas.lines = new String[] {"Dott. Alan Grant e il resto", "del gruppo partecipano ad un", "tour al Jurassic Park."};
						else if(language == 3)
							gameCanvas.lines = new String[] {"Dr. Alan Grant en de anderen", "maken een tocht door", "Jurassic Park."};
						else if(language == 4)
							gameCanvas.lines = new String[] {"Le Dr Alan Grant et les", "autres font un tour de", "Jurassique Park."};
						else if(language == 5)
							gameCanvas.lines = new String[] {"El doctor Alan Grant y el", "resto del grupo están dando", "una vuelta por Parque Jurásico."};
					}
					else if((movieFrameCount > 192) && (movieFrameCount < 272))
					{
						// The value is 1 only in the last 4 frames of each 32-frame block: frame
						// 220 gives 220&31 = 28, so 1, while frame 200 gives 8, so 0.
						int power = (movieFrameCount&31) >= 28 ? 1 : 0;

						if(language == 0)
							gameCanvas.lines = new String[] {"When the power fails..."};
						else if(language == 1)
							gameCanvas.lines = new String[] {"Der Strom fällt aus ..."};
						else if(language == 2)
							gameCanvas.lines = new String[] {"Quando l'energia", "elettrica manca.."};
						else if(language == 3)
							gameCanvas.lines = new String[] {"Toen de stroom uitviel..."};
						else if(language == 4)
							gameCanvas.lines = new String[] {"lorsqu'il y a une", "coupure de courant"};
						else if(language == 5)
							gameCanvas.lines = new String[] {"Cuando la energía el\u00e9ctrica", "falla..."};
						gameCanvas.actionQueue[0] = power;
						gameCanvas.actionQueue[1] = power - 24;
					}
					else if(movieFrameCount == 272)
					{
						if(language == 0)
							gameCanvas.lines = new String[] {"Group seperates with ","Grant and kids together."};
						else if(language == 1)
							gameCanvas.lines = new String[] {"Die Gruppe trennt sich,", "Grant und die Kinder", "bleiben zusammen."};
						else if(language == 2)
							gameCanvas.lines = new String[] {"I gruppi si separano con", "Grant e i bambini insieme."};
						else if(language == 3)
							gameCanvas.lines = new String[] {"De groep splitst zich:", "Grant blijft bij de kinderen."};
						else if(language == 4)
							gameCanvas.lines = new String[] {"Les groupes se séparent", "Grant et les enfant", "restent ensemble."};
						else if(language == 5)
							gameCanvas.lines = new String[] {"El grupo se separa con Grant", "y los niños se mantienen juntos."};
						// Frames 273 to 335 match no branch, so these captions and dirX = 1 stay
						// in place until frame 336.
						gameCanvas.dirX = 1;
					}
					else if(movieFrameCount >= 336) //Seperate Alan and kids
					{
						if(language == 0)
							gameCanvas.lines = new String[] {"Group seperates with ","Grant and kids together."};
						else if(language == 1)
							gameCanvas.lines = new String[] {"Die Gruppe trennt sich,", "Grant und die Kinder", "bleiben zusammen."};
						else if(language == 2)
							gameCanvas.lines = new String[] {"I gruppi si separano con", "Grant e i bambini insieme."};
						else if(language == 3)
							gameCanvas.lines = new String[] {"De groep splitst zich:", "Grant blijft bij de kinderen."};
						else if(language == 4)
							gameCanvas.lines = new String[] {"Les groupes se séparent;", "Grant et les enfant", "restent ensemble."};
						else if(language == 5)
							gameCanvas.lines = new String[] {"El grupo se separa con Grant", "y los niños se mantienen juntos."};
						texture = true;
						// dirX goes back to 0 so later use of the canvas does not inherit the
						// value set at frame 272.
						gameCanvas.dirX = 0;
						for(int i=0;i<gameCanvas.graphics2.length;i++) gameCanvas.graphics2[i] = null;
					}
					break;
					
				case 1:
					if((movieFrameCount >8) && ((gameCanvas.keys[8]) || (gameCanvas.keys[13])))
					{
						cutscene = -1;
						texture = true;
					}

					// Java's % keeps the sign of the dividend, so the value stays between -175 and
					// 0: frame 10 gives -60, and frame 30 gives -180 % 176 = -4, with slot 1 then
					// at 172.
					gameCanvas.actors[0] = (-movieFrameCount * 6) % 176;
					gameCanvas.actors[1] = gameCanvas.actors[0] + 176;
					// About one frame in eight toggles slot 2 between 0 and 1, starting from the
					// array's initial 0.
					if(((random.nextInt()) & 7) == 0)//flip flop
					{
						gameCanvas.actionQueue[2] ^= 1;
					}
					// At 40 ms per frame, 128 frames last about 5.1 seconds.
					if(movieFrameCount == 128)
					{	
						texture = true;
						for(int i=0;i<gameCanvas.graphics2.length;i++) gameCanvas.graphics2[i] = null;
					}
					break;

				case 2:
					if((movieFrameCount > 8) && ((gameCanvas.keys[8]) || (gameCanvas.keys[14])))
					{
						cutscene = -1;
						texture = true;
					}
					gameCanvas.actors[1] = -64;
					// This moves by one every four frames: 32 at frame 0, and -66 at frame 395.
					gameCanvas.actionQueue[1] = 32 - (movieFrameCount >> 2);
					if(movieFrameCount < 396)
					{
						// This moves by one every two frames, from 198 at frame 0 to 1 at frame
						// 395, before the end branch sets it to 0.
						gameCanvas.actionQueue[0] = 198 - (movieFrameCount >> 1);
					}
					else
					{
						texture = true;
						gameCanvas.actionQueue[0] = 0;
						for(int i=0;i<gameCanvas.graphics2.length;i++) gameCanvas.graphics2[i] = null;
					}
					break;
				}
				
				// serviceRepaints blocks until the paint is done, so each frame is drawn before
				// the next update changes the shared arrays.
				gameCanvas.repaint();	
				gameCanvas.serviceRepaints();
				
				// very lazy throttle!
				while(System.currentTimeMillis() - startTime < 40L) Thread.yield();
				movieFrameCount++;
			}
			// This clears the images again, which covers skip exits that leave the loop without a
			// script's own clearing.
			for(int i=0;i<gameCanvas.graphics2.length;i++) gameCanvas.graphics2[i] = null;
			gameCanvas.activeObject = 8;
			gameCanvas.graphics2 = null;
			gameCanvas.lines = null;
			cutscene = -1;
			gameCanvas.keys[8] = false;
			gameCanvas.keys[5] = false;
			gameCanvas.keys[13] = false;
			gameCanvas.keys[14] = false;
		} 
		catch (Exception e) { System.out.println("CUTSCENE "+e); }
	}
	
	/**
	 * Difficulty is written on every call, but the two flags are written only when their value
	 * changes.
	 */
	public void updateStatus() {
		writeRecordShort("d", difficulty);
		// The flag is 0 when the second text row ends with that table entry and 1 otherwise; the
		// third row sets hudOff the same way.
		int v = endsWith(currentText[1], stringTable[13][5]) ? 0 : 1;
		if(soundOff != v) {
			soundOff = v;
			writeRecordShort("a", v);
		}
		v = endsWith(currentText[2], stringTable[13][5]) ? 0 : 1;
		if(hudOff != v) {
			hudOff = v;
			writeRecordShort("b", v);	
		}
	}

	
	// 4142/10000 approximates tan(22.5 degrees): sorts the ratio into three sectors
	private int classifyRatio(int width, int height)
	{
		// Example: width 3 and height 10 give 30000 < 41420, so 0; width 10 and height 3 give 2;
		// equal sides give 1. Both values must stay below about 214,000 so that multiplying by
		// 10000 fits in an int.
		if(width * 10000 < 4142 * height)
			return 0;
		if(height * 10000 < 4142 * width)
			return 2;
		return 1;
	}
}
