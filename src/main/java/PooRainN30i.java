/*
 * Runs a falling-object dodging game on a MIDP phone. A game thread repeatedly draws the current
 * state into an off-screen image and asks the canvas to repaint, while key events change state,
 * move the player and drive an option menu. The state field moves from intro to title menu, then
 * through prepare, play and game over, and update() picks the drawing routine for each. Menu
 * screens are loaded by setScreen, whose choices array maps rows to label indices that
 * selectOption acts on. A list overlay shows instructions, credits or a five-entry high-score
 * table kept in a record store, which is updated once per game over.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The game thread is started from the constructor, so frames are drawn into the off-screen buffer
 * even before startApp makes the canvas current.
 */
public class PooRainN30i extends MIDlet{
	PooRainN30i midlet = this;
	Display display = Display.getDisplay(midlet);
	 /**
	  * Built during field initialization, before the constructor body runs; its constructor also
	  * writes screenWidth and screenHeight below.
	  */
	 GameCanvas canvas = new GameCanvas(this);
	
	 /**
	  * These have no initializer, so the values the GameCanvas constructor wrote during field
	  * setup are not overwritten afterwards.
	  */
	 int screenWidth;
	 int screenHeight;
	public PooRainN30i() {
		new Thread(canvas).start();
	}

	public void destroyApp(boolean arg0) {
		
	}

	public void pauseApp() {
		
	}

	public void startApp() throws MIDletStateChangeException {
		display.setCurrent(canvas);
	}
	
	
	/**
	 * Text list overlay with a title, four visible rows and a scroll bar. It also owns the
	 * high-score table, held as five [rank, value] string pairs where value is a number or
	 * emptyScore.
	 */
	class ListScreen{
		String title;
		String[] items;
		int scroll=0;
		String[][] scores;
		String emptyScore=" - - - ";
		 /**
		  * Integer marker for an empty slot in addScore; it is lower than any positive score, so
		  * it sorts last.
		  */
		 int noScore=-1;
		String recordName="PooRainN30i";
		RecordStore store=null;
		int scoreCount=5;
		public ListScreen(){
			// Starts with ranks 1 to 5 and empty values, which remain when the record store can't
			// be read.
			scores=new String[scoreCount][2];
			for (int i = 0; i < scores.length; i++) {
				scores[i][0]=""+(i+1);
				scores[i][1]=emptyScore;
			}
		}
		boolean active;
		public void setActive(boolean b){
			active=b;
		}
		public boolean isActive(){
			return active;
		}
		/**
		 * For the high-score title the given items are ignored and rows are rebuilt from the
		 * store, e.g. "1. 120 Point" or "2.  - - - ". scroll resets to the top on every open.
		 */
		private void open(String title,String[] items){
			this.title=title;
			scroll=0;
			if (title.equals("High scores")) {
				loadScores();
				String[] sc=new String[scoreCount];
				for (int i = 0; i < scores.length; i++) {
					if(scores[i][1].equals(emptyScore)){
						sc[i]=scores[i][0]+". "+scores[i][1];
					}else{
						sc[i]=scores[i][0]+". "+scores[i][1]+" Point";
					}
				}
				this.items=sc;
			}else{
				this.items=items;
			}
		}
		
		
		public void paint(Graphics g){
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(136,160,224);
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(f);
			
			g.fillRect(0, 3, screenWidth, 2);
			// Trimming before padding keeps the title from gaining two more spaces on every
			// repaint.
			title=" "+title.trim()+" ";
			int titleWidth=0;
			for (int i = 0; i < title.length(); i++) {
				titleWidth+=f.stringWidth(title.substring(i, i+1));
			}
			// Centres the title; the white bar drawn next cuts the blue rule under it so the text
			// sits in a gap.
			int x=screenWidth/2-titleWidth/2;
			g.setColor(0xffffff);
			g.fillRect(x, 3, titleWidth, 2);
			g.setColor(0,0,0);
			g.drawString(title, x, 0,g.TOP|g.LEFT);
			
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			// Draws at most four rows starting at scroll, 12 pixels apart from y 14; indices past
			// the end are skipped.
			for (int i = scroll; i < scroll+4; i++) {
				if(i<items.length){
					g.drawString(items[i], 0, 14+(i-scroll)*12,g.TOP|g.LEFT);
				}
			}
			
			
			// scroll bar
			int sw=2;
			int sx=screenWidth-sw;
			// The thumb position scales scroll over the height minus 22 pixels. With a 64-pixel
			// screen, 12 items and scroll 3: sy = 13 + 3*42/12 = 23 and sh = 64/12 = 5.
			int sy=13+scroll*(screenHeight-12-10)/items.length;
			int sh=screenHeight/items.length;
			
			g.setColor(136,160,224);
			g.fillRect(sx, 12, sw, 4*11);// track
			g.setColor(0,0,255);
			g.fillRect(sx, sy, sw, sh);// thumb
			g.setColor(0xffffff);
			// One-pixel white lines above and below separate the thumb from the track.
			g.fillRect(sx, sy-1, sw, 1);
			g.fillRect(sx, sy+sh, sw, 1);
			
			// Clears a white patch at the bottom right before the Back label is drawn at fixed
			// coordinates.
			g.fillRect(screenWidth-30, screenHeight-12, 40, 12);
			
			g.setColor(0,0,0);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.drawString("Back", 70, 55,g.TOP|g.LEFT);
			
		}
		
		
		public void moveUp(){
			scroll--;
			if (scroll<0) {
				scroll=0;
			}

		}
		public void moveDown(){
			scroll++;
			// scroll stops at the last index, so the list can scroll until only the last item is
			// showing at the top.
			if (scroll>=items.length-1) {
				scroll=items.length-1;
			}

		}
		
		
		
		/**
		 * Reads records 1 to 5 into the score values in rank order. On a newly created store the
		 * first getRecord throws; the message is printed, the store is closed and the values keep
		 * what they held before.
		 */
		public void loadScores() {
			try {
				// If record store doesn't exists create it
				store = RecordStore.openRecordStore(recordName, true);
				for (int i = 0; i < scores.length; i++) {
					scores[i][0]=Integer.toString(i+1);
					scores[i][1]=new String(store.getRecord(i+1));
				}
				store.closeRecordStore();
			} catch (Exception ee) {
				System.out.println("RecordStore Read error");
				try {
					store.closeRecordStore();
				} catch (Exception e) {}
			}
		}
		
		/**
		 * Inserts a positive score into the descending table and saves it, so the lowest entry
		 * drops off. A score of zero or below leaves the table untouched.
		 */
		public synchronized void addScore(int score) {
			int []sc=new int[scoreCount];
			if (score<=0) {
				return;
			}
			int currentScore=score;
			loadScores();
			// Empty rows become noScore so the whole table can be compared as integers.
			for (int i = 0; i < scores.length; i++) {
				if (scores[i][1].equals(emptyScore)) {
					sc[i]=noScore;
				}else{
					sc[i]=Integer.parseInt(scores[i][1]);
				}
				
			}
			
			// Carries the new score down the table: each slot keeps the larger of the carried and
			// stored values, and the smaller one is carried on. For example, [50,30,-1,-1,-1] with
			// 40 gives 50 (carry 40), 40 (carry 30), 30 (carry -1), then -1 and -1.
			for (int i = 0; i < sc.length; i++) {
				int t=sc[i];
				sc[i]=Math.max(currentScore, t);
				currentScore=Math.min(currentScore, t);
			}
			for (int i = 0; i < sc.length; i++) {
				scores[i][1]= (sc[i]==noScore)?emptyScore:Integer.toString(sc[i]);
			}
			saveScores();
		}
		public void saveScores() {
			try {
				// If record store doesn't exists create it
				store = RecordStore.openRecordStore(recordName, true);
				int nextRecordId = store.getNextRecordID();
				for (int i = 1; i <= scoreCount; i++) {
					
					
					// Ids below getNextRecordID already exist and are overwritten. From there on,
					// records are appended, which assigns ids in sequence so each id keeps
					// matching its rank. A new store reports 1, so all five are added.
					if (i >= nextRecordId) {
						store.addRecord(scores[i-1][1].getBytes(), 0,
								scores[i-1][1].getBytes().length);
					} else {
						store.setRecord(i ,scores[i-1][1].getBytes(), 0,
								scores[i-1][1].getBytes().length);
					}
				}
				store.closeRecordStore();
			} catch (Exception ee) {
				System.out.println("RecordStore Read error");
			}
		}
	}
	

	 class GameCanvas extends FullCanvas implements Runnable{
		
	
		private OptionMenu menu;
		private byte selected;
		/**
		 * Number of rows on the current screen, used as the exclusive bound when wrapping
		 * selected.
		 */
		private byte lastOption;
		/**
		 * For each menu screen, the menuLabels indices of its rows, ended by -1.
		 */
		private byte[][] options;
		/**
		 * Rows of the current screen as label indices. setScreen copies a screen's list in, then
		 * rewrites the sound and vibrate rows to match the current setting.
		 */
		private byte[] choices;
		private String[] menuLabels;
		private String[] creditLines;
		private String[] instructionLines;
		private int introTimer;
		private int spare = 0;
		/**
		 * Index into options of the current menu screen: 1 is the main menu, 2 settings, 3 the
		 * in-game menu.
		 */
		private int screen = 0;
		ListScreen list;

		/**
		 * One of the STATE_ constants; it chooses what update draws and how keys are handled.
		 */
		int state; 
		/**
		 * Index into peopleImages: 0–1 standing, 2–4 running right, 5–7 running left, 8 after a
		 * hit.
		 */
		private byte frame; 
		int direction; 
		/**
		 * Advanced each time drawPlay checks a free slot; a drop spawns only when the old value is
		 * a multiple of 12.
		 */
		int spawnTimer;
		int score; 
		
		int hitHalfWidth; 
		int hitHalfHeight; 
		
		
		public final int STATE_INTRO = 10; 
		public final int STATE_MENU = 20; 
		public final int STATE_PREPARE = 25; 
		public final int STATE_PLAY = 30; 
		public final int STATE_OVER = 40; 
		public final int TIMEOUT = 300; 
		public final int MARGIN = 75;
		public final int HALF_SIZE = 64; 
		public final int LEFT = -1; 
		public final int STOP_LEFT = -2; 
		public final int STILL = 0; 
		public final int RIGHT = 1; 
		public final int STOP_RIGHT = 2; 
		public final int BASE_DELAY = 100; 
		public final int FRAME_DELAY = 100; 
		public final int SLOW_DELAY = 70; 

		
		/**
		 * Slots available for drops. Only the first dropSlots - slotReduction are used, and
		 * slotReduction falls as the score rises.
		 */
		private byte dropSlots = 20; 
		private byte slotReduction = 0; 
		
	
		/**
		 * Target length of one loop pass in milliseconds; startGame switches to the shorter
		 * SLOW_DELAY for play.
		 */
		int frameDelay = FRAME_DELAY;
		int playerX = 47; 
		int playerY = 56; 
		/**
		 * Frames spent moving in the current direction. It sets the speed step, and after the key
		 * is released it counts the slowdown back down.
		 */
		int moveSteps; 
	
		boolean nearMiss; 
		/**
		 * Frames left to show the near-miss image; showSplash sets it and drawSplash counts it
		 * down.
		 */
		int splashFrames; 
		/**
		 * Frame counter used for blinking on the title screen and to sequence game over; it is
		 * reset to 0 on a hit.
		 */
		int stateTimer; 
		
		
		/**
		 * Centre of the drop in each slot. dropState is -1 for a free slot, 0 while falling, 1 and
		 * 2 once landed, and also indexes dungImages.
		 */
		int dropX[]; 
		int dropY[]; 
		private byte dropState[]; 
	
		boolean soundOn = true; 
		boolean vibrateOn = true; 
		boolean paused; 
		Random random = new Random(); 
		
		// splash screen logo
		Image splashLogo; 
		Image logo; // logo of title screen
		Image pressImage; // "press any key"
		
	
		Image scoreboard; // scoreboard during game
		Image box; 
		Image fieldImages[]; 
		Image dungImages[]; 
		Image peopleImages[]; 
		Image digitImages[]; 
		Image buffer; 
		Image endImages[]; // end state screen.. gameover and pause during end
		Image messImages[]; // near-miss splash and message images
		
		Graphics bufferGraphics; // buffer's graphics
		
		private Sound introSound; // sound for intro screen
		private Sound startSound; // sound when gameplay starts
		private Sound failSound; // sound when gameplay ends
		
		String soundFiles[] = {"intro.ott","start.ott","fail.ott"}; 
		/**
		 * Number of bytes read from each tone file, in the same order as soundFiles.
		 */
		int soundSizes[] = {73,21,38}; 

		
		public GameCanvas(PooRainN30i p) {
			super();
			screenWidth=getWidth();
			screenHeight=getHeight();
			
			
			
			// Screen 0 has no rows; screen 1 holds labels 4–9 (New game to Exit); screen 2 sound,
			// vibrate and back; screen 3 the in-game rows.
			options = new byte[][] { { -1 }, { 4, 5, 6, 7, 8, 9, -1 },
									 { 0, 2, 13, -1 },
				                     { 10, 11, 12, 0, 2, 13, 9, -1 } }; 
			// Large enough for the longest row list plus its terminator.
			choices = new byte[]   { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }; 
			menuLabels = new String[]  {  "Sound on", "Sound off", "Vibrate on", 
				                          "Vibrate off", "New game", "Instructions", 
				                          "High scores", "Settings", "Credits", 
				                          "Exit",         "Pause",        "Resume", 
				                          "Restart",       "Back to menu" }; 
			
			creditLines = new String[]  {  " OrbitPlay:",       "  eng.orbitplay.example", 
					                       " Quill-Studio:",   "  www.quill-studio.",
					                       "  example" }; 
			
			instructionLines = new String[]  {  "Guess what is ",     "raining down from", 
					                            "the sky ...",        "If it hits you you're ", 
					                            "not only smelly but",   "also dead. ", 
					                            "The only way to ",    "survive is to run ", 
					                            "sideways to avoid ",     "it.", 
					                            "Right - key 6",      "Left  - key 4" }; 
			
		
			// Loading images
			
			try {
				splashLogo = Image.createImage("/ldc.png"); 
				logo = Image.createImage("/logo.png");
				pressImage = Image.createImage("/press.png"); 
				
				scoreboard = Image.createImage("/scoreboard.png"); 
				box = Image.createImage("/box.png"); 
				
				fieldImages = new Image[2]; 
				for (int i = 0; i < fieldImages.length; i++) {
					fieldImages[i] = Image.createImage("/field_" + i + ".png"); 
					
				}
				
				dungImages = new Image[3];
				for (int i = 0; i < dungImages.length; i++) {
					dungImages[i] = Image.createImage("/dung_" + i + ".png"); 
				}
				
				peopleImages = new Image[9]; 
				for (int i = 0; i < peopleImages.length; i++) {
					peopleImages[i] = Image.createImage("/peo_" + i + ".png"); 
				}
				
				digitImages = new Image[10]; 
				// Each digit is cut from the sheet by drawing the sheet shifted 3 pixels left per
				// digit into a 3×5 image. For example, digit 4 draws the sheet at x -12, which
				// shows its columns 12 to 14.
				Image sheet = Image.createImage("/num.png"); 
				for (int i = 0; i < digitImages.length; i++) {
					digitImages[i] = Image.createImage(3,5); 
					digitImages[i].getGraphics().drawImage(sheet, i * -3,0, Graphics.TOP | Graphics.LEFT);
				}
				
				
				messImages = new Image[3]; 
				for (int i = 0; i < messImages.length; i++) {
					messImages[i] = Image.createImage("/mess_" + i + ".png"); 
				}
				
				endImages = new Image[3]; 
				for (int i = 0; i < endImages.length; i++) {
					endImages[i] = Image.createImage("/end_" + i + ".png"); 
				}
			} catch (Exception e) {}

			menu = new OptionMenu(menuLabels);
			menu.setTitle("PooRain");
			setScreen(1);
			// All drawing goes into this full-screen image, and paint only copies it. It is not
			// cleared between frames, so each state draws its own background.
			buffer = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = buffer.getGraphics(); 
			
			list = new ListScreen();

			// hitHalf.. is half the width and height of people and poo within the hit range
			hitHalfWidth = (dungImages[0].getWidth() + peopleImages[0].getWidth())/4;
			// For example, sprite heights of 10 and 22 give (10+22)/4 = 8, so a drop centre within
			// 8 pixels above or below the player centre can hit.
			hitHalfHeight = (dungImages[0].getHeight() + peopleImages[0].getHeight())/4;

			introSound = new Sound(loadBytes(soundFiles[0], soundSizes[0]), Sound.FORMAT_TONE);
			startSound = new Sound(loadBytes(soundFiles[1], soundSizes[1]), Sound.FORMAT_TONE);
			failSound = new Sound(loadBytes(soundFiles[2], soundSizes[2]), Sound.FORMAT_TONE);
			
			// state of falling poo
			dropX = new int[dropSlots]; 
			dropY = new int[dropSlots]; 
			dropState = new byte[dropSlots]; 

			
			// set start state
			state = STATE_INTRO;
		}
		
		// update game according to current state
		public synchronized void update() {
			// Each routine draws a full frame into the buffer, and repaint then copies it to the
			// screen. Key handling also calls this directly so changes show at once.
			switch (state) { 
				case STATE_INTRO:
					drawIntro();
					break;
					
				case STATE_MENU:
					drawMenu();
					break;
					
				case STATE_PREPARE:
					drawPrepare(); 
					break;
					
				case STATE_PLAY:
					drawPlay(); 
					break;
					
				case STATE_OVER:
					drawOver(); 
					break;
			}
			
			repaint(); 
		}
				
		
	  
		// draws splash, powered by..
		private void drawIntro() { 
			
			String text1 = "Powered by"; 
			String text2 = "OrbitPlay"; 
			
			if (splashLogo != null)
				bufferGraphics.drawImage(splashLogo,(screenWidth - splashLogo.getWidth())/2, 0, Graphics.TOP | Graphics.LEFT); 
			
			Font font = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN, Font.SIZE_LARGE); 
			bufferGraphics.setFont(font);
			bufferGraphics.setColor(136,160,224); 
			bufferGraphics.drawString(text1, (screenWidth - font
					.stringWidth(text1)) >> 1, 35, Graphics.TOP | Graphics.LEFT);
			bufferGraphics.drawString(text2, (screenWidth - font
					.stringWidth(text2)) >> 1, 49, Graphics.TOP | Graphics.LEFT);

			
			// transition after some time into menu
			if (introTimer == 15) { 
				// The state changes before playSound(0) because playSound does nothing while state
				// is still STATE_INTRO. run raises introTimer until it reaches 15.
				state = STATE_MENU;
				playSound(0); 
				frameDelay = FRAME_DELAY; 
			} else {
				// The logo is drawn only on the first intro frame. It stays on screen because the
				// buffer isn't cleared, and dropping the reference lets System.gc reclaim it.
				splashLogo = null; 
			}
			System.gc(); 
		}
		
		
		// draws title screen and menu
		private void drawMenu() { 
			if (list.isActive())// si y'a un list ouvert,on affiche que lui
				list.paint(bufferGraphics);
			else{
			// midlet logo
			bufferGraphics.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
						
			if (menu.isShowing()) {
				menu.paint(bufferGraphics, selected, lastOption, choices); 
			} else {
				stateTimer++; 
				
			
				// The prompt shows when stateTimer % 6 < 2 and stateTimer % 4 <= 1, which is at 0,
				// 1, 12, 13, 24, 25 and so on: two frames in every twelve.
				if (stateTimer % 6 < 2) {
					if (stateTimer % 4 <= 1) {
						bufferGraphics.drawImage(pressImage, screenWidth/2, screenHeight - 10, Graphics.VCENTER | Graphics.HCENTER); 
					}
				}
			}
				
			}
		}
		
	
		// draws state between menu and gameplay
		public void drawPrepare() { 
			// Shows the frozen playfield with the box and message image until a key starts play.
			drawField(); 
			drawScore(); 
			
			bufferGraphics.drawImage(box, screenWidth/2, screenHeight/2, 
					Graphics.VCENTER | Graphics.HCENTER);
			bufferGraphics.drawImage(messImages[2], screenWidth/2, screenHeight/2, 
					Graphics.VCENTER | Graphics.HCENTER);
			
			bufferGraphics.drawImage(peopleImages[frame], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER); 
			
				
			drawPauseBox(); 
			
			// draw option menu
			if (menu.isShowing()) {
				menu.paint(bufferGraphics, selected, lastOption, choices); 
			}			
		}
		
		  
		// draws scoreboard
		public void drawScore() { 
			bufferGraphics.drawImage(scoreboard, 2, 2, Graphics.TOP | Graphics.LEFT);
			// score starts at 0 and only grows, so every character is a digit for drawNumber.
			drawNumber(4, 4, Integer.toString(score)); 
		}
	
		
		// draw falling poos, sequence to draw splashes, move player characters
		public void drawPlay() { 
			drawField(); 
			// The flag covers one frame only; it is recomputed from the drops below.
			nearMiss = false; 
			
			if (!paused) { 
				
				// draw falling drop state
				for(byte b = 0; b < dropSlots - slotReduction; ++b) { 
					if (dropState[b] == -1) {
						
						// only add new drop if spawn timer is a multiple of 12
						if((spawnTimer++ % 12) == 0) {
							// Spawn x lies in [10, screenWidth - 10), the same range the player is
							// clamped to.
							dropX[b] = randomRange(10,  screenWidth - 10); 
							dropY[b] = 0; 
							dropState[b] = 0; 
						}
					} else { 
						if (dropState[b] == 0) { 
							// increase speed (ie, the distance fallen per frame) as the poo comes nearer to the player
							if(dropY[b] <= screenHeight/3) {
								dropY[b] += 2;
							} else if(dropY[b] <= screenHeight/2) {
								dropY[b] += 4;
							} else if (dropY[b] >= screenHeight - 10) { 
								dropState[b] = 1; 
							} else { 
								dropY[b] += 6; 
							}
							
							// poo hits player
							if ( (playerX - hitHalfWidth <= dropX[b]) 
							  && (dropX[b] <= playerX + hitHalfWidth) 
						      && (playerY - hitHalfHeight <= dropY[b]) 
							  && (dropY[b] <= playerY + hitHalfHeight)) {
								// The hit test runs after the move, including the frame in which
								// the drop reaches the ground.
								frame = 8; 
								frameDelay = FRAME_DELAY; 
								stateTimer = 0; 
								state = STATE_OVER; 
								
								vibrate();
								playSound(2); 
								
								// update draws the first game-over frame now. Returning skips the
								// remaining drops and this frame's player movement.
								update(); 
								
								return; 
							}
							
							
							else if ( (playerX - 10 <= dropX[b]) 
							  && (dropX[b] <= playerX + 10) 
							  && (playerY - (2*hitHalfHeight) - 10 <= dropY[b]) 
							  && (dropY[b] <= playerY + (2*hitHalfHeight))) {
								 // A drop within 10 pixels sideways and inside a taller vertical
								 // band counts as a near miss; several such drops still set the
								 // flag only once.
								 nearMiss = true; 
						    }
						} 
						
						// poo hits ground
						else if (dropState[b] == 1) { 
							// The landed image 1 shows for one frame and image 2 for one more,
							// then the slot is scored and freed.
							dropState[b] = 2; 
						} else if (dropState[b] == 2) { 
							// update score
							score += 1; 
							
							
							// Fewer slots are held back as the score rises. A score of 120 gives
							// 6, so 14 slots are in use; from 700 on, all 20 are used.
							if (score < 50) {
								slotReduction = 10; 
							} else if (score < 100) {
								slotReduction = 8; 
							} else if (score < 200) {
								slotReduction = 6; 
							} else if (score < 500) {
								slotReduction = 4; 
							} else if (score < 700) {
								slotReduction = 2; 
							} else { 
								slotReduction = 0; 
							}
							
							dropState[b] = -1; 
							continue; // the cleared slot is not drawn
						}
						
						// draw drop
						bufferGraphics.drawImage(dungImages[(dropState[b])], dropX[b], dropY[b], Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				
				
				// Every frame with a near miss restarts the six-frame splash and adds 2 points.
				if (nearMiss) { 
					showSplash(); 
					score += 2; 
				}
				
				drawSplash(); 
				// frame advances once per frame, and each direction below wraps it into its own
				// animation range.
				frame++; 
				
				if(direction == LEFT) { 
					if(frame > 7) {
						frame = 5; 
					}
					
					// Speed rises with how long the key is held: 4 pixels while moveSteps is below
					// 10, 5 while below 20, then 6.
					++moveSteps; 
					if (moveSteps < 10) {
						playerX -= 4; 
					} else if (moveSteps < 20) {
						playerX -= 5; 
					} else { 
						playerX -= 6; 
					}
					
				} else if (direction == STOP_LEFT) { 
					// Post-decrement: the old count decides when to stop and the new count sets
					// the speed. After 12 steps, for example, the player slides 3 pixels for 7
					// frames, then 2 pixels for 5 frames, then stops.
					if(moveSteps-- <= 0) {
						direction = STILL; 
					} else if(moveSteps < 5) {
						playerX -= 2; 
					} else if(moveSteps < 15) {
						playerX -= 3; 
					} else { 
						playerX -= 4; 
					}
					
					
					frame = 0; 
				} else if (direction == STILL) { 
					if (frame > 1) {
						frame = 0; 
					}
				} else if (direction == RIGHT) { 
					if(frame > 4) {
						frame = 2; 
					}
					
					
					++moveSteps; 
					if (moveSteps < 10) {
						playerX += 4; 
					} else if (moveSteps < 20) {
						playerX += 5; 
					} else { 
						playerX += 6; 
					}
					
				} else if (direction == STOP_RIGHT) { 
					if (moveSteps-- <= 0) {
						direction = STILL; 
					} else if (moveSteps < 5) {
						playerX += 2; 
					} else if (moveSteps < 15) {
						playerX += 3; 
					} else { 
						playerX += 4; 
					}

					frame = 0; 
				}
				
				// Keeps the player centre at least 10 pixels inside each edge.
				if(playerX <= 10) { 
					playerX = 10; 
				} else if (playerX >= screenWidth - 10) {
					playerX = screenWidth - 10; 
				}
				
			} else { 
				// handle paused state here
	
				for (byte b = 0; b < dropSlots - slotReduction; b++) {
					if (dropState[b] != -1) { 
						bufferGraphics.drawImage(dungImages[(dropState[b])], dropX[b], dropY[b], 
								Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				
				drawPauseBox(); 
			}
			
			// draw score on top of all images
			drawScore(); 
			// Drawn after the score so the player appears on top of it.
			bufferGraphics.drawImage(peopleImages[frame], playerX, playerY, Graphics.HCENTER | Graphics.VCENTER);
		
			// draw option menu on top if needed
			if (menu.isShowing()) {
				menu.paint(bufferGraphics, selected, lastOption, choices); 
			}
		}
		
		
		// draws score
		private void drawNumber(int x,final int y, final String str) {
			int len = str.length();
			for (int i = 0; i < len; i++) {
				// Each character is parsed as a digit 0–9 and drawn from its 3-pixel glyph, 4
				// pixels apart.
				final int n = Integer.parseInt(str.substring(i, i + 1));
				bufferGraphics
						.drawImage(digitImages[n], x + i * 4, y, Graphics.TOP |
								Graphics.LEFT);
			}
		}
		
		
		// show splash
		private void showSplash() {
			splashFrames = 6; 
		}
		
		// draw splash
		private void drawSplash() { 
			// Post-decrement: showSplash's 6 gives six drawn frames, after which the count stays
			// below zero until the next splash.
			if(splashFrames-- > 0) { 
				bufferGraphics.drawImage(messImages[0], playerX - 5, 
						playerY - 15, 
						Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		
		
		// draws gameover state
		public void drawOver() { 
			// This is 1 on the frame drawn from the hit, since the hit sets it to 0.
			stateTimer++; 
			
			if (stateTimer != 1) { 
				// The score is recorded once, on the third frame.
				if (stateTimer == 3) { 
					list.addScore(score);
				}
			}
			
			drawField(); 
			
			
			// The first three frames keep the final scene; after that the game-over image takes
			// over.
			if (stateTimer <= 3) {
				for (byte b1 = 0; b1 < dropSlots; b1++) {
					if (dropState[b1] != -1) {
						bufferGraphics.drawImage(dungImages[(dropState[b1])],
								dropX[b1], dropY[b1],
								Graphics.HCENTER | Graphics.VCENTER);
					}
				}
				drawScore();
				bufferGraphics.drawImage(peopleImages[frame], playerX, playerY,
						Graphics.HCENTER | Graphics.VCENTER);
			} else {
				// The title alternates every two frames between endImages[2] and endImages[1];
				// while paused, endImages[1] stays.
				bufferGraphics.drawImage(endImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
				
				// draw text gameover blinking
				if ((stateTimer%4) >= 2 && !paused) {
					bufferGraphics.drawImage(endImages[2], 56, 1, Graphics.TOP | Graphics.LEFT);
				} else {
					bufferGraphics.drawImage(endImages[1], 56, 1, Graphics.TOP | Graphics.LEFT);
				}
			}
			
		
			// After frame 20 the prompt blinks five frames on and five off; keyPressed ignores
			// keys until then.
			if (stateTimer > 20) {
				if ((stateTimer%10) < 5) { 
					bufferGraphics.drawImage(pressImage, screenWidth/2, screenHeight - 10, Graphics.VCENTER | Graphics.HCENTER); 
				}
			}
			
			drawPauseBox(); 
			
			// draw option menu on top if needed
			if (menu.isShowing()) {
				menu.paint(bufferGraphics, selected, lastOption, choices); 
			}
		}
		
		
		// draws background field
		public void drawField() {
			
			// Backgrounds swap every 100 points: 0–99 and 200–299 use field_0, 100–199 use
			// field_1.
			if ( (score/100 % 2) == 0) {
				if (fieldImages[0] != null)
					bufferGraphics.drawImage(fieldImages[0], 0, 0, Graphics.TOP | Graphics.LEFT); 
			} else { 
				if (fieldImages[1] != null)
					bufferGraphics.drawImage(fieldImages[1], 0, 0, Graphics.TOP | Graphics.LEFT); 
			}
		}
		
		
		/**
		 * Keys are handled in priority order: intro skip, opening the menu, list navigation, soft
		 * keys and 5 on the menu, menu navigation, then game keys. Each matching branch returns.
		 */
		public synchronized void keyPressed(int key){ 
			
			// stop any playing sound
			playSound(-1); 
			
			if (state == STATE_INTRO) { 
				// any key skips the intro
				state = STATE_MENU; 
				playSound(0); 
				return; 
			} else if(state == STATE_MENU && !menu.isShowing()) { 
				paused = true; 
				menu.setShowing(true); 
				return; 
			} else if(state == STATE_MENU && list.isActive()) {
				switch (key) {
				case -1: case Canvas.KEY_NUM2:
					list.moveUp();
					break;
				case -2: case Canvas.KEY_NUM8:
					list.moveDown();
					break;
				case Canvas.KEY_NUM5:case -5: case -6: case -7: case 32:
					list.setActive(false);
					break;
				}
				return;
			} else if( ((state == STATE_MENU) || (state == STATE_PREPARE) || (state == STATE_PLAY) || (state == STATE_OVER)) 
		     && !menu.isShowing() 
		     && ((key == -6)  // soft buttons raise menu
				 || (key == -7)) ) { 
				paused = true; 
				menu.setShowing(true); 
				return; 
			}
			
			
			
			// soft buttons and key 5 act on the option menu if present
			else if(((state == STATE_MENU) || (state == STATE_PREPARE) || (state == STATE_PLAY) || (state == STATE_OVER)) 
		     && menu.isShowing() 
		     && (
			    (key == -6) 
				|| (key == -7) 
				|| (key == Canvas.KEY_NUM5))) {  
				// -6 or 5 passes the selected row's label index to selectOption.
				if ((key == -6) || (key == Canvas.KEY_NUM5)) {
					// choose the selected option
					paused = false; 
					selectOption(choices[selected]); 
					return; 
				} else if ((screen == 1) || (screen == 3)) { 
					
					// On the main and in-game menus, -7 closes the menu and unpauses; on settings
					// it goes back through option 13.
					paused = false; 
					menu.setShowing(false); 
					return; 
				} else { 
					// goes back (to the root menu)
					
					selectOption(13); 
					return; 
				}
				

			} else if(((state == STATE_MENU) || (state == STATE_PREPARE) || (state == STATE_PLAY) || (state == STATE_OVER)) 
					&& menu.isShowing()) {  
				// other keys move the selection in the option menu
				switch (key) {
				case -2:
					selected++; 
					// selected wraps within 0 to lastOption - 1. On the main menu's 6 rows, moving
					// down from 5 returns to 0.
					if(selected >= lastOption) {
						selected = 0; 
					}
					break;
					
				case -1:
					selected--; 
					if(selected < 0) {
						selected = (byte)(lastOption - 1);
					}
					break;
				}
				return; 
			}
			
			
			// Game keys are ignored while paused.
			if (paused)
				return; 
			
			switch (state) {				
			// Any key on the prepare screen starts play.
			case STATE_PREPARE: 
				state = STATE_PLAY; 

				break;
				
			case STATE_PLAY: 
				switch (key) {
				// Pressing 4 or 6 restarts the run from step 0 at the first frame of that
				// direction's animation.
				case Canvas.KEY_NUM4:
					direction = LEFT;
					frame = 5; 
					moveSteps = 0; 
					break;
					
				case Canvas.KEY_NUM6: 
					direction = RIGHT; 
					frame = 2; 
					moveSteps = 0; 
					break;
				}
				break;
				
			case STATE_OVER:
				// Keys are ignored until the prompt appears; after that any key starts a new game.
				if (stateTimer <= 20) {
					return;
				}
				selectOption(4);
				break;
			}
		}
		
	
		
		/**
		 * Releasing 4 or 6 switches to the slowdown, which drawPlay runs by counting moveSteps
		 * back down.
		 */
		public void keyReleased(int key){ 
			if (state == STATE_PLAY) {
				switch (key) {
				case Canvas.KEY_NUM4:
					direction = STOP_LEFT;
					break;
					
				case Canvas.KEY_NUM6:
					direction = STOP_RIGHT;
					break;
				}
			}
		}
		
		public void paint(Graphics g) {
			g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		
		
				
		/**
		 * Loads a menu screen into choices and sets the sound and vibrate rows to the label for
		 * the current setting: 0 or 1 for sound, 2 or 3 for vibrate. Settings holds them at rows 0
		 * and 1, the in-game menu at rows 3 and 4.
		 */
		public void setScreen(int s) {
			screen = s; 
			
			// Cleared first so a shorter screen doesn't keep the rows of a longer one.
			for(int i = 0; i < choices.length; ++i) {
				choices[i] = -1; 
			}
			// Entry count minus the -1 terminator; screen 3 has 8 entries, so 7 rows.
			lastOption = (byte)(options[screen].length - 1); 
			
			System.arraycopy(options[screen], 0, choices, 0, options[screen].length); 
			
			// Screen 0 has no rows, so there is nothing to relabel.
			if (lastOption <= 0) {
				return; 
			}
		
			if (soundOn) {
				if (screen == 2) { 
					choices[0] = 0; 
				} else if (screen == 3) { 
					choices[3] = 0; 
				}
			} else { 
				if (screen == 2) { 
					choices[0] = 1; 
				} else if (screen == 3) { 
					choices[3] = 1; 
				}
			}
			
			if (vibrateOn) {
				if (screen == 2) { 
					choices[1] = 2; 
				} else if (screen == 3) { 
					choices[4] = 2; 
				}
			} else { 
				if (screen == 2) { 
					choices[1] = 3; 
				} else if (screen == 3) { 
					choices[4] = 3; 
				}
			}
			
			selected = 0; 
		}
		

		private void openList(String title,String[] items){
			list.open(title,items);
			list.setActive(true);
		}
		
		/**
		 * n is a label index: 0–3 toggle settings, 4–9 are the main-menu items, 10–12 are pause,
		 * resume and restart, and 13 goes back.
		 */
		void selectOption(int n) {
			switch (n) {
			case 0:
				// Choosing "Sound on" turns sound off and relabels the row "Sound off"; cases 1–3
				// toggle the same way. paused is set so the game stays still while the menu is up.
				paused = true; 
				soundOn = false; 
				if ( screen == 2) { 
					choices[0] = 1; 
				} else if( screen == 3) { 
					choices[3] = 1; 
				}
				break;
				
			case 1: 
				paused = true; 
				soundOn = true; 
				if ( screen == 2) { 
					choices[0] = 0; 
				} else if( screen == 3) { 
					choices[3] = 0; 
				}
				break;

			case 2:
				paused = true; 
				vibrateOn = false; 
				if ( screen == 2) { 
					choices[1] = 3; 
				} else if( screen == 3) { 
					choices[4] = 3; 
				}
				break;
				
			case 3:
				paused = true; 
				vibrateOn = true; 
				if ( screen == 2) { 
					choices[1] = 2; 
				} else if( screen == 3) { 
					choices[4] = 2; 
				}
				break;
			
			case 4: // new game
				startGame();
				break;
				
			case 5: // instructions
				openList("Instructions",instructionLines);
				break;
				
			case 6: // scores
				// null is accepted here because open rebuilds the rows from the record store for
				// this title.
				openList("High scores", null);
				break;

			case 7: // settings
				menu.setTitle("Settings"); 
				setScreen(2); 
				break;
				
			case 8:  // credits
				openList("Credits",creditLines);
				break;
				
			case 9:
				menu.setShowing(false); 
				exit(); 
				break;
				
			case 10:
				menu.setShowing(false); 
				paused = true; 
				break;
				
			case 11: 
				menu.setShowing(false); 
				paused = false; 
				break;
				
			case 12:
				startGame(); 
				break;
				
			case 13:
				frameDelay = FRAME_DELAY; 
				switch (screen) {
				// Settings falls through to the screen 4 case, which returns to the main menu and
				// leaves the menu up.
				case 2: 
				
				case 4:
					menu.setTitle("PooRain"); 
					setScreen(1); 
					break;
					
				// From the in-game menu, the game returns to the title screen with the menu closed
				// and the pause cleared.
				case 3: 
					menu.setTitle("PooRain"); 
					setScreen(1); 
					menu.setShowing(false); 
					paused = false; 
					break;
				}

				selected = 0; 
				state = STATE_MENU; 
				break;	
			}

			// Redraws at once so the change shows without waiting for the next loop pass.
			update();

			}

		/**
		 * Resets drops, score and animation, switches to the in-game menu and the shorter frame
		 * delay, then waits in STATE_PREPARE for a key. playerX is kept, so the player starts
		 * where the last game ended.
		 */
		private void startGame() {
			playSound(1); 
			
		
			menu.setTitle("Game menu"); 
			setScreen(3); 
			menu.setShowing(false); 
			
			frame = 0; 
			direction = STILL; 
			frameDelay = SLOW_DELAY; 
			
			// All 20 slots are cleared, not just the active ones, so slots that open up later as
			// slotReduction drops start out free.
			for (byte b = 0; b < dropSlots; b++) {
				dropX[b] = 0; 
				dropY[b] = 0; 
				dropState[b] = -1; 
			}
			
			slotReduction = 10; 
			score = 0; 
			splashFrames = 0; 

			state = STATE_PREPARE; 
		}
		
		// draws option menu for popups 
		public void drawMenuOverlay() {
			if (menu.isShowing()) {
				menu.paint(bufferGraphics, selected, lastOption, choices); 
			}
		}
		
		// draws special graphics behind option menu if game is paused
		public void drawPauseBox() { 
			if (paused) { 
				bufferGraphics.drawImage(box, screenWidth/2, screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
				bufferGraphics.drawImage(messImages[2], screenWidth/2, screenHeight/2,  Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		


		
		private int randomRange(int start, int end) {
		
			// Returns a value in [start, end); end must be greater than start.
			return Math.abs(random.nextInt())%(end - start) + start; 
		}
		
		
		private int randomRangeUnsigned(int start, int end) { 
			// The unsigned shift makes the value non-negative before the modulo, so the result
			// lies in [start, end).
			return (random.nextInt() >>> 1) % (end - start) + start; 
		}

		
		
		public void vibrate() { 
			if (vibrateOn) { 
				try {
					// Vibrates for 100 ms when enabled; an IllegalStateException from the device
					// is ignored.
					DeviceControl.startVibra(50, 100); 
				} catch (IllegalStateException e) { }
			}
		}
	
		
		// game loop
		public void run() { 
			long time1 = 0;
			long time2 = 0;
			long delay = 0;
			
		
			while (true) {
				time1 = System.currentTimeMillis(); 
				
			
				update(); 
				time2 = System.currentTimeMillis(); 
				// Sleeps for what is left of frameDelay, but at least 5 ms. With 70 ms and a 20 ms
				// update, it sleeps 50 ms.
				delay = frameDelay - (time2 - time1); 
				sleep(delay > 5 ? delay : 5); 
				
				
				// Counts loop passes up to 15, the value at which drawIntro leaves the intro.
				if (introTimer < 15) {
					 introTimer++; 
				}
			}
		}
		
		// sleeps/waits
		public void sleep(long time) {
			try {
				Thread.sleep(time); 
			} catch (InterruptedException e) {}
		}
		
		
		
		public void exit() {
			// destroyApp is empty, so notifyDestroyed is what ends the MIDlet.
			midlet.destroyApp(false); 
			midlet.notifyDestroyed(); 
		}
		
		
		
		/**
		 * Reads up to size bytes with a single read call into a new array. On an exception it
		 * prints the message and returns that array, or null if allocation was not reached.
		 */
		private byte[] loadBytes(String file, int size) { 
			InputStream stream = null; 
			byte[] bytes = null; 
			try {
				stream = getClass().getResourceAsStream("/"+file); 
				bytes = new byte[size]; 
				stream.read(bytes, 0, size); 
				stream.close();
				return bytes;
			} catch (Exception e) {
				System.out.println("error "+e);
				return bytes; 
			}
		}
		

		private void playSound(int soundIndex) { 
			// Nothing plays while sound is off or during the intro.
			if (!soundOn || (state == STATE_INTRO)) {
				return; 
			}
			
			// Stops any of the three sounds still playing so only one plays at a time; an index
			// outside 0–2 only stops them.
			if (introSound.getState() == Sound.SOUND_PLAYING) { 
				introSound.stop();
			}
			
			if (startSound.getState() == Sound.SOUND_PLAYING) { 
				startSound.stop(); 
			} 
			

			if (failSound.getState() == Sound.SOUND_PLAYING) { 
				failSound.stop(); 
			} 
			
			try {
				switch (soundIndex) {
				case 0: // intro sound
					introSound.play(1); 
					break;
					
				case 1: // start sound
					startSound.play(1); 
					break;
					
				case 2: // fail sound
					failSound.play(1); 
					break;
				}
			} catch (IllegalArgumentException e) {}
		}
	}

}
