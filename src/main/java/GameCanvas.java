/*
 * Runs a small top-down collecting game on a full-screen MIDP canvas. A background thread ticks
 * about fifteen times a second: it handles the one state it owns itself, level start, and then
 * forces a repaint. Most of the state machine lives in paint, which draws the current menu or
 * message through the shared Screen object and, while playing, calls updateGame to turn the hero,
 * move enemies, test collisions and move the camera. keyPressed only turns keys into a pressedKey
 * digit, which paint and updateGame read and clear. Each level is built by loadLevel from a seeded
 * linear congruential generator, which scatters ten items inside an elliptical play area and
 * places two to four enemies of fixed types.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable {
   /**
    * Set by the Exit row of either menu; the game thread checks it after each tick and asks the
    * MIDlet to destroy itself.
    */
   boolean exitRequested = false;
   static final int KEY_A = 65;

   /**
    * Advances a linear congruential generator in place and returns the new seed. Int overflow
    * wraps modulo 2^32, so results can be negative, and callers mask off low bits with & to get a
    * non-negative range. From a seed of 0 the first result is 2531011.
    */
   public int nextRandom() {
      randomSeed = randomSeed * 214013 + 2531011;
      return randomSeed;
   }


   // Screen properties
   public int screenWidth = getWidth();
   /**
    * Both sizes are read in field initializers, which run before the constructor body, so they are
    * ready when the constructor builds the Screen with them.
    */
   public int screenHeight = getHeight();

   // Game screen manager
   Screen screen;

   // Thread
   Thread gameThread;

   /**
    * pressedKey holds this when no key is waiting; menus reset it after consuming a key so that
    * one press acts once.
    */
   static final int NO_KEY = -1;
   /**
    * Holds a digit 0–9 after keyPressed remaps arrows and soft keys, 15 for any non-digit key in
    * the main menu, or NO_KEY. It stays set while the key is held, so in play a held 4 or 6 turns
    * the hero every frame.
    */
   int pressedKey;
   /**
    * Page of Texts.levels shown on the how-to-play screen; it wraps to 0 after the last page.
    */
   int levelIndex;

   boolean paused = false;

   // Game state
   static final int STATE_SPLASH       = 0;
   static final int STATE_MENU         = 1;
   static final int STATE_HOW_TO_PLAY  = 2;
   static final int STATE_LOADING      = 5;
   /**
    * START is the only state the game thread handles; every other state is advanced inside paint
    * or keyPressed.
    */
   static final int STATE_START        = 6;
   static final int STATE_PLAY         = 7;
   static final int STATE_NEXT_LEVEL   = 8;
   static final int STATE_GAME_WON     = 9;
   static final int STATE_MESSAGE      = 10;
   static final int STATE_GAME_MENU    = 11;
   static final int STATE_RETRY_MENU   = 12;
   /**
    * RESET lasts one paint: it resets the screen and hands over to STATE_START.
    */
   static final int STATE_RESET        = 21;

   /**
    * Toggled from either menu; playSound does nothing while it is false.
    */
   boolean soundOn = true;
   /**
    * Records which menu opened the how-to-play pages so they can return to it. Paint sets it true
    * on each frame of the in-game menu and false on each frame of the main menu.
    */
   boolean inSubMenu = false;

   /**
    * Number of items scattered per level; collecting this many ends the level, and pointCoords
    * holds two shorts per item.
    */
   static final int ITEM_COUNT = 10;

   /**
    * Hero heading 0–7, used as an index into the movement tables in updateGame; keys 4 and 6 step
    * it down and up with wraparound.
    */
   int direction = 0;
   /**
    * Top-left corner of the visible window in map coordinates, recomputed each frame and clamped
    * to a 384 by 232 map.
    */
   int cameraX   = 0;
   int cameraY   = 0;
   /**
    * Position at the end of the last frame; updateGame restores an axis to it when a move leaves
    * the elliptical play area.
    */
   int prevPlayerX;
   int prevPlayerY;
   int playerX = 208;
   int playerY = 146;
   int velocityX = 0;
   int velocityY = 0;
   /**
    * Damage taken: it rises by 3 for each frame an enemy's contact point touches the hero. Above
    * 27 the hero dies, and moving on to a new level halves it.
    */
   int hitCount;
   /**
    * 0 while playing, 2 while the death sequence runs, 3 once every item is collected. Any
    * non-zero value stops hero movement and enemy damage and makes phaseTimer count.
    */
   int gamePhase;
   /**
    * Frames spent in the current non-zero gamePhase; it is reset by loadLevel and when death
    * starts.
    */
   int phaseTimer;
   /**
    * Number of leading slots of enemies in use this level (2 to 4); slots beyond it are ignored.
    */
   int enemyCount;
   Sprite[] enemies = new Sprite[ENEMY_LIMIT];
   Sprite hero = new Sprite(this);
   int collectedCount = 0;
   int pointCount = 0;
   /**
    * Item positions stored as x,y pairs, item i at indices 2i and 2i+1. An x of -1 marks an item
    * as collected. The > 0 test in updateGame relies on this, because addPoint never produces an x
    * below 13.
    */
   short pointCoords[] = new short[ITEM_COUNT * 2];
   int frameCount = 0;
   /**
    * animFlip toggles every frame and animPhase toggles on every second frame, giving a two-frame
    * animation step.
    */
   int animFlip = 0;
   int animPhase = 0;
   /**
    * Clock reading taken when the current state or level started. It feeds the splash timer, the
    * 1200 ms start delay, elapsedSeconds and the random seeding.
    */
   long stateStartTime;
   long prevFrameTime;
   long frameTime;
   long elapsedSeconds;
   int levelNumber = 0;
   /**
    * Stays -1 until the first paint, which switches to STATE_SPLASH and starts the splash tune.
    */
   int state = -1;
   /**
    * Cursor row shared by the main menu (0–3), the in-game menu (0–3) and the retry menu (0–1).
    */
   int menuIndex = 0;
   /**
    * Counts paints spent on the game-won screen; after 160 it returns to the menu by itself.
    */
   int messageTimer = 0;
   int randomSeed = 0;

   /**
    * Capacity of enemies; loadLevel fills at most four slots.
    */
   static final int ENEMY_LIMIT = 10; // Max number of enemies

   // Audio player
   Sound[] sounds;
   int currentSound = 0;

   // Reference to the main MIDlet
   Toro midlet;

   // Load audio player
   void loadSounds() {
      // Builds six tone sequences from hex-encoded byte strings. The indices are fixed because
      // callers of playSound pass them directly: 0 at the splash, 1 at level start, 2 for the last
      // item, 3 for other items and 5 on death.
      sounds = new Sound[6];
      String s = "024A3A69D1BDC9BD7DA5B9D1C9BC0400AD18A2AC2702B02C92B027022C49C61A61981A81C49C8288C09B0AB08B126A0720A22C26C49C6288B12698718558560560698A22C49C41861C61A41661A61961561861661561581581A6288B12710618718690598698658558618598558560560698A22C49C41861C61A41661A61961561861661520000";
      String s1 = "024A3A51D1BDC9BC04003D1C5585605605605605605605605605605605605605585985A05A05A05A05A05A05A05A05A05A0620620598552000";
      String s2 = "024A3A51D1BDC9BC04000F1C560558A2302AC22C00";
      String s3 = "024A3A51D1BDC9BC04000B1C4606A0A23000";
      String s4 = "024A3A51D1BDC9BC0400091C45AA22C000";
      String s5 = "024A3A51D1BDC9BC0400111CA22C4988158188116800";
      sounds[0] = new Sound(hexToBytes(s), Sound.FORMAT_TONE);
      sounds[0].init(hexToBytes(s), Sound.FORMAT_TONE);
      sounds[1] = new Sound(hexToBytes(s1), Sound.FORMAT_TONE);
      sounds[1].init(hexToBytes(s1), Sound.FORMAT_TONE);
      sounds[2] = new Sound(hexToBytes(s2), Sound.FORMAT_TONE);
      sounds[2].init(hexToBytes(s2), Sound.FORMAT_TONE);
      sounds[3] = new Sound(hexToBytes(s3), Sound.FORMAT_TONE);
      sounds[3].init(hexToBytes(s3), Sound.FORMAT_TONE);
      sounds[4] = new Sound(hexToBytes(s4), Sound.FORMAT_TONE);
      sounds[4].init(hexToBytes(s4), Sound.FORMAT_TONE);
      sounds[5] = new Sound(hexToBytes(s5), Sound.FORMAT_TONE);
      sounds[5].init(hexToBytes(s5), Sound.FORMAT_TONE);
      // Asks the VM to collect the temporary byte arrays and strings now, during construction.
      System.gc();
   }

   /**
    * Turns each pair of characters into one byte, high nibble first. It expects an even-length
    * string: with an odd length, the last pass reads past the end and throws.
    */
   private static byte[] hexToBytes(String s) {
      byte[] raw = new byte[s.length() / 2];
      for (int i = 0; i < s.length(); i += 2) {
         // The low nibble comes from the second character: '0'–'9' map to 0–9, and any other
         // character is taken as an uppercase letter, with 'A' giving 10.
         int value = (s.charAt(i+1) >= '0' && s.charAt(i+1) <= '9') ? s.charAt(i+1) - 0x30 : s.charAt(i+1) - 0x41 + 10;
         value += ((s.charAt(i) >= '0' && s.charAt(i) <= '9') ? s.charAt(i) - 0x30 : s.charAt(i) - 0x41 + 10) * 0x10;
         // Maps 128–255 onto -128..-1 so the value fits a signed byte. For "FF", 15·16 + 15 = 255
         // becomes -1, while "7F" stays 127.
         raw[i/2] = (byte)(value < 128 ? value : value - 256);
      }
      return raw;
   }



  // Play specific audio file
   void playSound(int index, int loop) {
      // Stops whichever sound started last before starting the new one, so only one plays at a
      // time; loop is the repeat count passed to Sound.play. With sound off nothing happens and
      // currentSound is left unchanged.
      if (soundOn) {
         sounds[currentSound].stop();
         sounds[index].play(loop);
         currentSound = index;
      }
   }

   public void doNothing() {

   }

   // Get random point
   void addPoint() {
      // x is 0–511 and y is 0–255 from the masked random values. The pair is kept only if the
      // offset point (x+8, y+5) lies inside an ellipse centred on (191, 131) whose horizontal
      // reach is twice its vertical one.
      int x = nextRandom() & 0x1FF;
      int y = nextRandom() & 0xFF;
      int dx = x + 8 - 191;
      int dy = y + 5 - 131;
      // Rejection sampling: draw again until the point falls inside. For example, x=183, y=126
      // gives dx=dy=0 and is kept; x=400 gives dx=217, and 217² = 47089 > 29200, so it is redrawn.
      // Any kept x is at least 13, because dx must be at least -170 (170² = 28900 fits, 171² =
      // 29241 does not).
      while (dx * dx + dy * dy * 4 > 29200) {
         x = nextRandom() & 0x1FF;
         y = nextRandom() & 0xFF;
         dx = x + 8 - 191;
         dy = y + 5 - 131;

      }
      // The caller must keep pointCount below ITEM_COUNT, or the pair index runs past the 20-slot
      // array.
      pointCoords[pointCount << 1] = (short)x;
      pointCoords[(pointCount << 1) + 1] = (short)y;
      pointCount++;
   }

   // Reset level
   private void loadLevel() {
      // Camera and hero go back to fixed start values. The hero's reference point (216, 156) lies
      // well inside the play ellipse: 25² + 4·25² = 3125, far below 30784.
      cameraX = 191;
      cameraY = 131;
      playerX = 208;
      playerY = 146;
      // Counters are cleared before the ten addPoint calls, which append from index 0.
      pointCount = 0;
      collectedCount = 0;
      gamePhase = 0;
      phaseTimer = 0;
      for (int i = 0; i < ITEM_COUNT; i++)
         addPoint();

      // Initialize enemies for the current level
      switch (levelNumber) {
      // Each case sets how many enemy slots are live. It gives each slot a fresh Sprite nudged
      // 0–15 pixels (0–31 for the third) from the Sprite's starting position, a random heading
      // 0–15 and a fixed type. levelNumber stays within 0–13 because STATE_NEXT_LEVEL stops at 13.
      case 0:
         enemyCount = 2;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 2;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 3;
         break;
      case 1:
         enemyCount = 2;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 2;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 1;
         break;
      case 2:
         enemyCount = 2;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 0;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 1;
         break;
      case 3:
         enemyCount = 2;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 0;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 11;
         break;
      case 4:
         // Levels 0–3 use two enemies, levels 4–7 three and levels 8–13 four; the random draws
         // happen in a fixed order, so layouts depend only on the generator state.
         enemyCount = 3;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 2;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 3;
         enemies[2] = new Sprite(this);
         enemies[2].x += nextRandom() & 0x1f;
         enemies[2].y += nextRandom() & 0x1f;
         enemies[2].heading = nextRandom() & 0xf;
         enemies[2].type = 3;
         break;
      case 5:
         enemyCount = 3;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 2;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 1;
         enemies[2] = new Sprite(this);
         enemies[2].x += nextRandom() & 0x1f;
         enemies[2].y += nextRandom() & 0x1f;
         enemies[2].heading = nextRandom() & 0xf;
         enemies[2].type = 3;
         break;
      case 6:
         enemyCount = 3;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 2;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 1;
         enemies[2] = new Sprite(this);
         enemies[2].x += nextRandom() & 0x1f;
         enemies[2].y += nextRandom() & 0x1f;
         enemies[2].heading = nextRandom() & 0xf;
         enemies[2].type = 1;
         break;
      case 7:
         enemyCount = 3;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 0;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 1;
         enemies[2] = new Sprite(this);
         enemies[2].x += nextRandom() & 0x1f;
         enemies[2].y += nextRandom() & 0x1f;
         enemies[2].heading = nextRandom() & 0xf;
         enemies[2].type = 9;
         break;
      case 8:
         enemyCount = 4;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 2;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 3;
         enemies[2] = new Sprite(this);
         enemies[2].x += nextRandom() & 0x1f;
         enemies[2].y += nextRandom() & 0x1f;
         enemies[2].heading = nextRandom() & 0xf;
         enemies[2].type = 1;
         enemies[3] = new Sprite(this);
         enemies[3].x += nextRandom() & 0xf;
         enemies[3].y += nextRandom() & 0xf;
         enemies[3].heading = nextRandom() & 0xf;
         enemies[3].type = 7;
         break;
      case 9:
         enemyCount = 4;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 2;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 1;
         enemies[2] = new Sprite(this);
         enemies[2].x += nextRandom() & 0x1f;
         enemies[2].y += nextRandom() & 0x1f;
         enemies[2].heading = nextRandom() & 0xf;
         enemies[2].type = 1;
         enemies[3] = new Sprite(this);
         enemies[3].x += nextRandom() & 0xf;
         enemies[3].y += nextRandom() & 0xf;
         enemies[3].heading = nextRandom() & 0xf;
         enemies[3].type = 7;
         break;
      case 10:
         enemyCount = 4;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 0;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 1;
         enemies[2] = new Sprite(this);
         enemies[2].x += nextRandom() & 0x1f;
         enemies[2].y += nextRandom() & 0x1f;
         enemies[2].heading = nextRandom() & 0xf;
         enemies[2].type = 1;
         enemies[3] = new Sprite(this);
         enemies[3].x += nextRandom() & 0xf;
         enemies[3].y += nextRandom() & 0xf;
         enemies[3].heading = nextRandom() & 0xf;
         enemies[3].type = 7;
         break;
      case 11:
         enemyCount = 4;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 0;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 1;
         enemies[2] = new Sprite(this);
         enemies[2].x += nextRandom() & 0x1f;
         enemies[2].y += nextRandom() & 0x1f;
         enemies[2].heading = nextRandom() & 0xf;
         enemies[2].type = 1;
         enemies[3] = new Sprite(this);
         enemies[3].x += nextRandom() & 0xf;
         enemies[3].y += nextRandom() & 0xf;
         enemies[3].heading = nextRandom() & 0xf;
         enemies[3].type = 3;
         break;
      case 12:
         enemyCount = 4;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 0;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 9;
         enemies[2] = new Sprite(this);
         enemies[2].x += nextRandom() & 0x1f;
         enemies[2].y += nextRandom() & 0x1f;
         enemies[2].heading = nextRandom() & 0xf;
         enemies[2].type = 1;
         enemies[3] = new Sprite(this);
         enemies[3].x += nextRandom() & 0xf;
         enemies[3].y += nextRandom() & 0xf;
         enemies[3].heading = nextRandom() & 0xf;
         enemies[3].type = 3;
         break;
      case 13:
         enemyCount = 4;
         enemies[0] = new Sprite(this);
         enemies[0].x += nextRandom() & 0xf;
         enemies[0].y += nextRandom() & 0xf;
         enemies[0].heading = nextRandom() & 0xf;
         enemies[0].type = 8;
         enemies[1] = new Sprite(this);
         enemies[1].x += nextRandom() & 0xf;
         enemies[1].y += nextRandom() & 0xf;
         enemies[1].heading = nextRandom() & 0xf;
         enemies[1].type = 9;
         enemies[2] = new Sprite(this);
         enemies[2].x += nextRandom() & 0x1f;
         enemies[2].y += nextRandom() & 0x1f;
         enemies[2].heading = nextRandom() & 0xf;
         enemies[2].type = 1;
         enemies[3] = new Sprite(this);
         enemies[3].x += nextRandom() & 0xf;
         enemies[3].y += nextRandom() & 0xf;
         enemies[3].heading = nextRandom() & 0xf;
         enemies[3].type = 3;
         break;
      }
      // Restarts the clock after the level is built so that elapsedSeconds counts from here.
      stateStartTime = System.currentTimeMillis();
   }

   // Main game thread
   public void run() {
      // Main game loop
      while (gameThread != null) {
         Thread.yield();
         // Level start is the one state handled on this thread. It plays the start tune, prepares
         // Screen, loads the level's data, holds until 1200 ms have passed since stateStartTime,
         // then builds enemies and items and enters play.
         if (state == STATE_START) {
            playSound(1, 1);
            stateStartTime = System.currentTimeMillis();
            // init runs only on the first start; update and load run on every start.
            if (!screen.initialized)
               screen.init();
            screen.update();
            screen.load(levelNumber);
            while (System.currentTimeMillis() - stateStartTime < 1200);
            loadLevel();
            // Both clocks restart after the wait, so elapsed time in the first frame starts near
            // zero.
            stateStartTime = System.currentTimeMillis();
            frameTime = stateStartTime;
            state = STATE_PLAY;
         }
     // Exit chosen in a menu is acted on here, on the game thread, rather than inside paint.
     if (exitRequested) {
         midlet.destroyApp(false);
     }
         // repaint queues a paint and serviceRepaints waits until it has been processed, so each
         // tick's pass through paint, and through updateGame during play, finishes before the
         // thread sleeps.
         repaint();
         serviceRepaints();
         try {
            // About 66 ms between ticks (1000/15 in integer maths), so the game runs at up to 15
            // frames per second; phase timers and messageTimer count these frames.
            gameThread.sleep(1000 / 15);
         } catch (InterruptedException e) {}
      }
   }

   /**
    * Runs one play frame, called from paint. It advances animation and clocks, turns the hero,
    * applies enemy damage, collects items, moves the hero inside the play ellipse, places the
    * camera and renders via Screen. Last, it steps the death or level-complete sequence, which
    * changes state.
    */
   void updateGame() {
      // Update animation
      if (animFlip == 0) {
         // Over successive frames (flip, phase) runs (0,0) → (1,1) → (0,1) → (1,0) → (0,0), so
         // animPhase changes every second frame.
         animFlip = 1;
         if (animPhase == 0)
            animPhase = 1;
         else
            animPhase = 0;
      }
      else
         animFlip = 0;

      // prevFrameTime keeps the previous frame's clock; elapsedSeconds is whole seconds since the
      // level started, so 4500 ms gives 4.
      prevFrameTime = frameTime;
      frameTime = System.currentTimeMillis();
      elapsedSeconds = (frameTime - stateStartTime) / 1000;

      // Use hero keys
      if (pressedKey == 4) {
         // Key 4 turns one step toward lower headings; from 0 it wraps to 7.
         direction--;
         if (direction < 0)
            direction = 7;
      }

      // Key 6 turns the other way, wrapping 7 to 0.
      if (pressedKey == 6) {
         direction++;
         if (direction >= 8)
            direction = 0;
      }

      // Update enemy positions and check hero collision
      for (int i = 0; i < enemyCount; i++) {
         // update moves the enemy first, so the collision test uses its new position and
         // direction.
         enemies[i].update();
         // Per-direction offset of each enemy's contact point from its sprite origin, and the
         // squared contact radius (13² = 169 or 14² = 196). enemies[i].direction must be 0–7 to
         // index these tables.
         int[] headOffsetsX = { 5, 7, 16, 24, 27, 26, 15, 32 };
         int[] headOffsetsY = { 13, 22, 20, 22, 12, 5, 4, 6 };
         int[] headRadiiSquared = {169, 196, 196, 196, 169, 169, 196, 196};
         int headX = headOffsetsX[enemies[i].direction];
         int headY = headOffsetsY[enemies[i].direction];
         int radiusSquared = headRadiiSquared[enemies[i].direction];
         // Vector from the enemy's contact point to the hero point (playerX+7, playerY+10).
         int x = enemies[i].x + headX - playerX - 7;
         int y = enemies[i].y + headY - playerY - 10;
         // Damage applies only while gamePhase is 0, at three points per touching enemy per frame.
         // Starting from zero, nine touching frames reach only 27, and the tenth reaches 30 > 27,
         // which starts the death sequence.
         if (x * x + y * y < radiusSquared && gamePhase == 0) {
            hitCount++;
            hitCount++;
            hitCount++;
            if (hitCount > 27) {
               gamePhase = 2;
               phaseTimer = 0;
            }
         }
      }

      // Check point collisions (collect items)
      for (int i = 0; i < pointCount; i++)
         if (pointCoords[i << 1] > 0) {
            // The hero point (playerX, playerY+7) collects an item within 14 pixels: offsets 10
            // and 9 give 181 < 196, which counts as a hit.
            int x = pointCoords[i << 1] - playerX;
            int y = pointCoords[(i << 1) + 1] - playerY - 7;
            if (x * x + y * y < 196) {
               collectedCount++;
               // -1 takes the item out of play for the rest of this level; loadLevel regenerates
               // all coordinates.
               pointCoords[i << 1] = -1;
               // The tenth item plays tune 2 and every earlier one plays tune 3.
               if (collectedCount == ITEM_COUNT)
                  playSound(2, 1);
              else
                  playSound(3, 1);
            }
         }

      // Move hero based on direction
      byte[] directionsX = new byte[] { -2, -4, -2, 0,  2, 4,  2,  0};
      // Steps per heading are 0 (-2,2), 1 (-4,0), 2 (-2,-2), 3 (0,-4), 4 (2,-2), 5 (4,0), 6 (2,2)
      // and 7 (0,4). Straight headings move 4 pixels on one axis, diagonals 2 on each.
      byte[] directionsY = new byte[] {  2,  0, -2, -4, -2, 0,  2,  4};
      // Velocity is set even when the hero cannot move, so the camera lead below still follows the
      // heading.
      velocityX = directionsX[direction];
      velocityY = directionsY[direction];

      // Apply movement if player is alive
      if (gamePhase == 0) {
         playerX += velocityX;
         playerY += velocityY;
      }

      // Check map boundary collision and adjust movement
      int centreDx = playerX + 8 - 191;
      // The hero reference point (playerX+8, playerY+10) is compared with the same (191, 131)
      // centre as addPoint, with vertical offsets weighted by four, against a slightly larger
      // bound of 30784.
      int centreDy = playerY + 10 - 131;
      int distance = centreDx * centreDx + centreDy * centreDy * 4;
      // Check if outside allowed boundary
      if (distance > 30784) {
         // When out of bounds, each axis is tested separately. If undoing only the x step would
         // bring the point closer, x goes back to its previous value; the y step is then tested
         // the same way using the possibly restored x. An axis whose step does not push outward
         // keeps its move.
         int dx = playerX + 8 - velocityX - 191;
         int dy = playerY + 10 - 131;
         if (distance > dx * dx + dy * dy * 4)
            playerX = prevPlayerX;
         dx = playerX + 8 - 191;
         dy = playerY + 10 - velocityY - 131;
         if (distance > dx * dx + dy * dy * 4)
            playerY = prevPlayerY;
      }

      // Saved after the correction, so the next frame restores to this frame's final position.
      prevPlayerX = playerX;
      prevPlayerY = playerY;

      // Adjust camera offset based on player position
      cameraX = playerX - screenWidth / 2 + 8 + (velocityX >> 1);
      // The window is centred on the hero point (player +8, +10) and leads by half the velocity,
      // where >> 1 rounds toward negative (-2 gives -1, -4 gives -2). Moving down at 4 from
      // playerY 146 on a screen of height h gives cameraY = 146 − h/2 + 10 + 2.
      cameraY = playerY - screenHeight / 2 + 10 + (velocityY >> 1);
      // Constrain camera to map bounds
      if (cameraX < 0)
         cameraX = 0;
      // Clamping keeps the window inside the 384×232 map; the lower bounds are applied first, then
      // the upper bounds.
      if (cameraY < 0)
         cameraY = 0;
      if (cameraX > 384 - screenWidth)
         cameraX = 384 - screenWidth;
      if (cameraY > 232 - screenHeight)
         cameraY = 232 - screenHeight;

      // Rendering happens after the camera is final and before the phase handling, so the frame
      // that completes the level is still drawn.
      screen.render();

      // Check if level complete
      if (collectedCount == ITEM_COUNT)
         gamePhase = 3;
      // Once all items are collected, phase 3 is set again each frame; phaseTimer counts frames in
      // either non-zero phase.
      if (gamePhase != 0) {
         phaseTimer++;

         if (gamePhase == 2) {
            // The death tune starts on the second death frame; after eleven frames the retry menu
            // opens and damage is cleared for the retry.
            if (phaseTimer == 2)
               if (soundOn)
                  playSound(5, 1);
            if (phaseTimer > 10) {
               state = STATE_RETRY_MENU;
               hitCount = 0;
            }
         }

         // The level end waits fifteen frames (phaseTimer > 14), about one second at 15 frames per
         // second; level 13 is the last.
         if (gamePhase == 3)
            if (phaseTimer > 14)
               if (levelNumber == 13) {
                  state = STATE_GAME_WON;
               }
               else {
                  state = STATE_NEXT_LEVEL;
               }
      }

      frameCount++;
   }

    /**
     * Maps arrows to 2/4/6/8, soft key 1 to * and soft keys 2 and 3 to 5, then stores a digit in
     * pressedKey for paint and updateGame to consume.
     */
    public void keyPressed(int keyCode) {
         if (keyCode == FullCanvas.KEY_UP_ARROW)
            keyCode = Canvas.KEY_NUM2;
         if (keyCode == FullCanvas.KEY_DOWN_ARROW)
            keyCode = Canvas.KEY_NUM8;
         if (keyCode == FullCanvas.KEY_LEFT_ARROW)
            keyCode = Canvas.KEY_NUM4;
         if (keyCode == FullCanvas.KEY_RIGHT_ARROW)
            keyCode = Canvas.KEY_NUM6;
         if (keyCode == FullCanvas.KEY_SOFTKEY1)
            keyCode = Canvas.KEY_STAR;
         if (keyCode == FullCanvas.KEY_SOFTKEY2)
            keyCode = Canvas.KEY_NUM5;
         if (keyCode == FullCanvas.KEY_SOFTKEY3)
            keyCode = Canvas.KEY_NUM5;

         // * during play opens the in-game menu. Because * is not a digit, the branch below then
         // clears pressedKey.
         if (state == STATE_PLAY && keyCode == Canvas.KEY_STAR) {
            state = STATE_GAME_MENU;
         }

         // Any key ends the splash: its tune stops, the main menu is shown, and the key itself is
         // not stored.
         if (state == STATE_SPLASH) {
            sounds[0].stop();
            state = STATE_MENU;
         }
         else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            pressedKey = keyCode - Canvas.KEY_NUM0;
         else {
            // Non-digit keys clear pressedKey, except in the main menu, where they become 15, a
            // positive value that the menu's intro branch accepts as any key.
            pressedKey = NO_KEY;
            if (state == STATE_MENU)
               pressedKey = 15;
         }
   }

    /**
     * Releasing any key clears pressedKey, which ends continuous turning in play.
     */
    public void keyReleased(int keyCode) {
        pressedKey = NO_KEY;
    }

   // Create the canvas
   public GameCanvas(Toro midlet) {
      this.midlet = midlet;
      // Screen receives this canvas and its size; it must exist before the thread starts, because
      // both run and paint use it.
      screen = new Screen(this, screenWidth, screenHeight);
      loadSounds();
      stateStartTime = System.currentTimeMillis();
      // Seeds the generator by discarding 0–31 values chosen by the clock: a start time of 12345
      // ms gives 1234 & 31 = 18 calls.
      for (int i = 0; i < ((stateStartTime / 10) & 31); i++)
         nextRandom();

      // The thread starts last, once sounds, screen and seed are ready; it runs while gameThread
      // is non-null.
      gameThread = new Thread(this);
      gameThread.start();
      System.gc();
   }

   // Paint the screen
   public void paint(Graphics g) {
      // Screen draws through this Graphics, so it is handed over at the start of every paint; the
      // clip extends one pixel past the screen size.
      screen.graphics = g;
      screen.graphics.setColor(0, 0, 0);
      screen.graphics.setClip(0, 0, screenWidth + 1, screenHeight + 1);
      screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      // On the first paint after construction, this starts the splash clock and plays the splash
      // tune with loop count 2.
      if (state == -1) {
         stateStartTime = System.currentTimeMillis();
         System.gc();
         state = STATE_SPLASH;
         playSound(0, 2);
      }
      else if (state == STATE_SPLASH) {
         // The splash passes elapsed milliseconds to drawLoading; it ends only when keyPressed
         // sees a key.
         screen.drawLoading((int)(System.currentTimeMillis() - stateStartTime));
      }
      else if (state == STATE_MENU) {
         // A negative menuIndex shows the title and four help lines; any positive key then stops
         // the splash tune and selects the first menu row.
         if (menuIndex < 0) {
            screen.draw();
            screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            screen.graphics.drawString(Texts.title, 25, 58, Graphics.TOP | Graphics.LEFT);
            screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            screen.graphics.drawString(Texts.help1, 35, 86, Graphics.TOP | Graphics.LEFT);
            screen.graphics.drawString(Texts.help2, 35, 101, Graphics.TOP | Graphics.LEFT);
            screen.graphics.drawString(Texts.help3, 35, 116, Graphics.TOP | Graphics.LEFT);
            screen.graphics.drawString(Texts.help4, 35, 131, Graphics.TOP | Graphics.LEFT);
            if (pressedKey > 0) {
               if (soundOn)
                  sounds[0].stop();
               menuIndex = 0;
               pressedKey = NO_KEY;
            }
         }
         else {
            screen.draw();
            // The selected row is drawn bold, and the font is reset to plain after it.
            if (menuIndex == 0)
               screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            screen.graphics.drawString(Texts.menuStart, 27, 63, Graphics.TOP | Graphics.LEFT);
            screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            
            if (menuIndex == 1)
               screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (soundOn)
               screen.graphics.drawString(Texts.soundOn, 27, 78, Graphics.TOP | Graphics.LEFT);
            else
               screen.graphics.drawString(Texts.soundOff, 27, 78, Graphics.TOP | Graphics.LEFT);
            screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            if (menuIndex == 2)
               screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            screen.graphics.drawString(Texts.menuOptions, 27, 93, Graphics.TOP | Graphics.LEFT);
            screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            if (menuIndex == 3)
               screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            screen.graphics.drawString(Texts.menuExit, 27, 108, Graphics.TOP | Graphics.LEFT);
            screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            // Cursor y = 23 + 15·menuIndex + 2 + 38, which gives 63, 78, 93 and 108 for rows 0–3,
            // matching the rows drawn above.
            screen.graphics.drawString(">", 22, 23 + menuIndex * 15 + 2 + 38, Graphics.TOP | Graphics.LEFT);
         }
         inSubMenu = false;
         // Key 5 activates the row, and keys 2 and 8 move the cursor up and down with wraparound
         // over 0–3. Each consumed key resets pressedKey so it acts only once.
         if (pressedKey == 5) {
            pressedKey = NO_KEY;
            switch (menuIndex) {
               case 0:
                  // Start passes through LOADING, RESET and START; the cached menu image is
                  // dropped and a collection is requested first.
                  state = STATE_LOADING;
                  screen.cachedImage = null;
                  System.gc();
                  break;
               case 1:
                  soundOn = !soundOn;
                  break;
               case 2:
                  state = STATE_HOW_TO_PLAY;
                  pressedKey = NO_KEY;
                  break;
               case 3:
                  // Exit only sets the flag; the game thread calls destroyApp on its next tick.
                  exitRequested = true;
                  break;
            }
         }
         else if (pressedKey == 2) {
            menuIndex--;
            if (menuIndex < 0)
               menuIndex = 3;
            pressedKey = NO_KEY;
         }
         else if (pressedKey == 8) {
            menuIndex++;
            if (menuIndex > 3)
               menuIndex = 0;
            pressedKey = NO_KEY;
         }
      }

      // Handle options key submenu
      else if (state == STATE_GAME_MENU) {
         // Uses the same layout and keys as the main menu, but row 0 resumes play. updateGame is
         // not called while this state is shown, so the level is paused.
         inSubMenu = true;
         screen.draw();
         if (menuIndex == 0)
            screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
         screen.graphics.drawString(Texts.menuContinue, 27, 63, Graphics.TOP | Graphics.LEFT);
         screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

         if (menuIndex == 1)
            screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
         if (soundOn)
            screen.graphics.drawString(Texts.soundOn, 27, 78, Graphics.TOP | Graphics.LEFT);
         else
            screen.graphics.drawString(Texts.soundOff, 27, 78, Graphics.TOP | Graphics.LEFT);
         screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
         screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
         if (menuIndex == 2)
            screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

         screen.graphics.drawString(Texts.menuOptions, 27, 93, Graphics.TOP | Graphics.LEFT);
         screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
         if (menuIndex == 3)
            screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
         screen.graphics.drawString(Texts.menuExit, 27, 108, Graphics.TOP | Graphics.LEFT);
         screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
         screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
         screen.graphics.drawString(">", 22, 23 + menuIndex * 15 + 2 + 38, Graphics.TOP | Graphics.LEFT);
         if (pressedKey == 5) {
            pressedKey = NO_KEY;
            switch (menuIndex) {
               case 0:
                  state = STATE_PLAY;
                  break;
               case 1:
                  soundOn = !soundOn;
                  break;
               case 2:
                  state = STATE_HOW_TO_PLAY;
                  pressedKey = NO_KEY;
                  break;
               case 3:
                  exitRequested = true;
                  break;
            }
         }
         else if (pressedKey == 2) {
            menuIndex--;
            if (menuIndex < 0)
               menuIndex = 3;
            pressedKey = NO_KEY;
         }
         else if (pressedKey == 8) {
            menuIndex++;
            if (menuIndex > 3)
               menuIndex = 0;
            pressedKey = NO_KEY;
         }

      }

      else if (state == STATE_HOW_TO_PLAY) {
         screen.draw();
         // Each page is a five-line string array from Texts.levels, drawn 18 pixels apart starting
         // at y = 65.
         String[] texts = Texts.levels[levelIndex];
         screen.graphics.drawString(texts[0], 20, 65, Graphics.TOP | Graphics.LEFT);
         screen.graphics.drawString(texts[1], 20, 83, Graphics.TOP | Graphics.LEFT);
         screen.graphics.drawString(texts[2], 20, 101, Graphics.TOP | Graphics.LEFT);
         screen.graphics.drawString(texts[3], 20, 119, Graphics.TOP | Graphics.LEFT);
         screen.graphics.drawString(texts[4], 20, 137, Graphics.TOP | Graphics.LEFT);
         // Any stored key (a digit or 15) turns the page; after the last page, levelIndex resets
         // and control returns to whichever menu inSubMenu names.
         if (pressedKey >= 0) {
            levelIndex++;
            if (levelIndex >= Texts.levels.length) {
               levelIndex = 0;
               if (inSubMenu)
                  state = STATE_GAME_MENU;
               else
                  state = STATE_MENU;
            }
            pressedKey = NO_KEY;
         }
      }
      else if (state == STATE_LOADING) {
         // Draws one frame of the menu background; RESET then runs on the next paint.
         screen.draw();
         state = STATE_RESET;
      }
      else if (state == STATE_RESET) {
         // Resets Screen and hands the actual level start to the game thread through STATE_START.
         // Restart from the retry menu also comes here, so levelNumber is unchanged.
         stateStartTime = System.currentTimeMillis();
         screen.reset();

         state = STATE_START;
      }
      else if (state == STATE_NEXT_LEVEL) {
         // After level 13 the game is won. Otherwise damage carries over halved (24 becomes 12),
         // and the next level is built through RESET.
         if (levelNumber == 13) {
            state = STATE_GAME_WON;
            stateStartTime = System.currentTimeMillis();
            frameTime = stateStartTime;
         }
         else {
            stateStartTime = System.currentTimeMillis();
            frameTime = stateStartTime;
            hitCount >>= 1;
            levelNumber++;
            state = STATE_RESET;
         }
      }
      else if (state == STATE_GAME_WON) {
         // messageTimer counts paints on this screen; a key press, or more than 160 paints,
         // returns to the menu and restarts from level 0.
         screen.drawMessage(messageTimer++);
         if (pressedKey >= 0 || messageTimer > 160) {
            messageTimer = 0;
            levelNumber = 0;
            state = STATE_MENU;
            pressedKey = NO_KEY;
         }
      }
      else if (state == STATE_MESSAGE) {
         screen.draw();
         // Centred horizontally at y = screenHeight/2 − 16 + 38 + 2, which is 24 pixels below the
         // middle.
         screen.graphics.drawString(Texts.levelComplete, screenWidth / 2, screenHeight / 2 - 16 + 38 + 2, Graphics.TOP | Graphics.HCENTER);
         if (pressedKey >= 0) {
            state = STATE_MENU;
            pressedKey = NO_KEY;
         }
      }
      else if (state == STATE_RETRY_MENU) {
         screen.draw();
         screen.graphics.drawString(Texts.restart, 27, 77, Graphics.TOP | Graphics.LEFT);
         screen.graphics.drawString(Texts.menuMain, 27, 97, Graphics.TOP | Graphics.LEFT);
         // Cursor y = 40 + 20·menuIndex − 3 + 40 = 77 + 20·menuIndex, matching the restart row
         // (77) and the main menu row (97).
         screen.graphics.drawString(">", 22, 40 + 20 * menuIndex - 3 + 40, Graphics.TOP | Graphics.LEFT);
         if (pressedKey == 5) {
            pressedKey = NO_KEY;
            switch (menuIndex) {
               case 0:
                  // Restart keeps levelNumber, and hitCount was already cleared on death; the
                  // level is rebuilt through RESET.
                  state = STATE_RESET;
                  break;
               case 1:
                  state = STATE_MENU;
                  break;
            }
         }
         else if (pressedKey == 2) {
            menuIndex--;
            if (menuIndex < 0)
               menuIndex = 1;
            pressedKey = NO_KEY;
         }
         else if (pressedKey == 8) {
            menuIndex++;
            if (menuIndex > 1)
               menuIndex = 0;
            pressedKey = NO_KEY;
         }
      }

      // Update game
      else if (state == STATE_PLAY) {
         // All play logic runs inside paint, once per repaint forced by the game thread.
         updateGame();
      }
      // Runs after every branch, copying Screen's buffer image to the canvas with its top-left
      // corner at (0, 198).
      g.drawImage(screen.buffer, 0, 198, Graphics.TOP | Graphics.LEFT);
   }
}
