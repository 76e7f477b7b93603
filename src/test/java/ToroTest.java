/*
 * Runs the Toro MIDlet in a headless MicroEmulator and checks its game through the canvas, as a
 * phone would drive it. Before each test the emulator starts and the test waits for the splash;
 * after it, the MIDlet is destroyed. Keys go straight to keyPressed and keyReleased, and waitFor
 * polls canvas.state, because the game thread changes state on its own time. Tests that must count
 * frames exactly call stopLoop first and then drive Sprite.update or updateGame themselves.
 */
import static org.junit.Assert.*;

import com.nokia.mid.ui.FullCanvas;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Starts Toro in MicroEmulator as a phone would and plays it through its canvas keys.
public class ToroTest {
    Toro toro;
    GameCanvas canvas;

    @Before
    public void start() throws Exception {
        // Each test boots a fresh emulator on the MIDlet class named Toro.
        Headless.main(new String[] {"--usesystemclassloader", "Toro"});
        started();
    }

    // Ends this phone's MIDlet, so that the next test's phone starts with its own record store
    @After
    public void end() {
        // Clearing gameThread is the same signal stopLoop relies on to end the game loop. It is
        // given before the MIDlet is destroyed.
        canvas.gameThread = null;
        toro.destroyApp(true);
    }

    void started() throws Exception {
        toro = (Toro) MIDletBridge.getCurrentMIDlet();
        canvas = toro.canvas;
        waitFor(GameCanvas.STATE_SPLASH);
    }

    void waitFor(int state) throws Exception {
        // Polls every 25 ms, at most 200 times, which is about 5 seconds. The assert then reports
        // the last state seen if the wanted one never came.
        for (int i = 0; i < 200 && canvas.state != state; i++)
            Thread.sleep(25);
        assertEquals(state, canvas.state);
    }

    void press(int key) throws Exception {
        canvas.keyPressed(key);
        // The key stays down for 150 ms before it is released, which is longer than the 67 ms
        // frame pause the tests use elsewhere.
        Thread.sleep(150);
        canvas.keyReleased(key);
    }

    void menu() throws Exception {
        press('1');
        // Any key leaves the splash. The state is checked at once, with no waiting, because the
        // key handler itself switches it.
        assertEquals(GameCanvas.STATE_MENU, canvas.state);
    }

    void play() throws Exception {
        menu();
        // '5' picks the marked entry, here the first one, which starts play. The play state
        // arrives later, so it is waited for.
        press('5');
        waitFor(GameCanvas.STATE_PLAY);
    }

    void takeItemAtHero(int i) {
        // Putting the item on the hero, 7 pixels lower, lets the running game collect it on its
        // next frame.
        canvas.pointCoords[i << 1] = (short) canvas.playerX;
        canvas.pointCoords[(i << 1) + 1] = (short) (canvas.playerY + 7);
    }

    // Stops the game thread, so that a test can run frames of play itself
    void stopLoop() throws Exception {
        Thread thread = canvas.gameThread;
        canvas.gameThread = null;
        // Waits up to 2 seconds for the loop to finish its current frame, so it no longer changes
        // the fields the test sets.
        thread.join(2000);
    }

    @Test
    public void splashPlaysIntroUntilAKeyOpensTheMenu() throws Exception {
        assertTrue(canvas.sounds[0].playing);
        menu();
        assertFalse(canvas.sounds[0].playing);
    }

    @Test
    public void splashEndsByItself() throws Exception {
        // With no key pressed, the splash ends after SPLASH_MS (3000 ms), well within waitFor's 5
        // seconds.
        waitFor(GameCanvas.STATE_MENU);
    }

    @Test
    public void mainMenuMarkerWrapsRoundAndChooses() throws Exception {
        menu();
        // Up from entry 0 wraps to entry 3, and down ('8') from entry 3 wraps back to 0, so the
        // menu has four entries. Softkey 3 then chooses entry 1, which turns the sound off.
        press(FullCanvas.KEY_UP_ARROW);
        assertEquals(3, canvas.menuIndex);
        press('8');
        assertEquals(0, canvas.menuIndex);
        press(FullCanvas.KEY_DOWN_ARROW);
        press(FullCanvas.KEY_SOFTKEY3);
        assertFalse(canvas.soundOn);
    }

    @Test
    public void optionsTurnsThePagesBackToTheMainMenu() throws Exception {
        menu();
        canvas.menuIndex = 2;
        press('5');
        // There is one page per Texts.levels entry, and levelIndex follows the page. The '5' on
        // the last page returns to the menu.
        for (int page = 0; page < Texts.levels.length; page++) {
            assertEquals(GameCanvas.STATE_HOW_TO_PLAY, canvas.state);
            assertEquals(page, canvas.levelIndex);
            press('5');
        }
        assertEquals(GameCanvas.STATE_MENU, canvas.state);
    }

    @Test
    public void startLoadsTheFirstLevel() throws Exception {
        play();
        // Starting play frees the splash picture and prepares the arena. Level 0 has ITEM_COUNT
        // items and two bulls, of types 2 and 3.
        assertNull(canvas.screen.cachedImage);
        assertTrue(canvas.screen.initialized);
        assertEquals(0, canvas.levelNumber);
        assertEquals(GameCanvas.ITEM_COUNT, canvas.pointCount);
        assertEquals(2, canvas.enemyCount);
        assertEquals(2, canvas.enemies[0].type);
        assertEquals(3, canvas.enemies[1].type);
        // the phone pauses the game (a call) and resumes it: the same game goes on
        MIDletBridge.getMIDletAccess(toro).pauseApp();
        MIDletBridge.getMIDletAccess(toro).startApp();
        assertSame(canvas, toro.canvas);
        assertEquals(GameCanvas.STATE_PLAY, canvas.state);
    }

    @Test
    public void heroTurnsRunsInsideTheWallAndTheCameraFollows() throws Exception {
        play();
        canvas.enemyCount = 0;
        press('4');
        assertTrue(canvas.direction >= 5);
        for (int frame = 0; frame < 40; frame++) {
            Thread.sleep(67);
            // The distance is measured from the hero's centre (+8, +10) to the arena centre (191,
            // 131). dx² + 4dy² < 33000 is an ellipse with half-axes of about 181 and 91 pixels, so
            // the hero stays within the wall for 40 frames.
            int dx = canvas.playerX + 8 - 191;
            int dy = canvas.playerY + 10 - 131;
            assertTrue(dx * dx + dy * dy * 4 < 33000);
        }
        assertNotEquals(208, canvas.playerX);
        int onScreenX = canvas.playerX - canvas.cameraX;
        int onScreenY = canvas.playerY - canvas.cameraY;
        // The camera must keep the whole 16×20 hero on screen.
        assertTrue(onScreenX > 0 && onScreenX < canvas.screenWidth - 16);
        assertTrue(onScreenY > 0 && onScreenY < canvas.screenHeight - 20);
    }

    @Test
    public void bullsRunAtTheHero() throws Exception {
        play();
        canvas.gamePhase = 1; // the hero stands still and cannot be hurt
        int[] nearest = { 999, 999 };
        for (int frame = 0; frame < 60; frame++) {
            Thread.sleep(67);
            for (int i = 0; i < 2; i++) {
                Sprite bull = canvas.enemies[i];
                // This is the Manhattan distance from the bull's centre (+16, +16) to the hero's
                // centre. Each bull must come within 24 of it at some point in about 4 seconds.
                int distance = Math.abs(bull.x + 16 - canvas.playerX - 8) + Math.abs(bull.y + 16 - canvas.playerY - 10);
                nearest[i] = Math.min(nearest[i], distance);
            }
        }
        assertTrue(nearest[0] < 24 && nearest[1] < 24);
    }

    @Test
    public void bullTypeBitsSlowOrSpeedIt() throws Exception {
        play();
        stopLoop();
        canvas.animFlip = 0;
        canvas.playerX = 300;
        canvas.playerY = 121;
        int[] types = { 0, 2, 8 };
        // Over 5 updates, type 0 moves 3 pixels a frame, type 2 moves 2 and type 8 moves 4, which
        // gives 15, 10 and 20.
        int[] steps = { 15, 10, 20 };
        for (int t = 0; t < types.length; t++) {
            Sprite bull = new Sprite(canvas);
            bull.x = 100;
            bull.y = 115;
            bull.heading = 8; // facing right, at the hero
            bull.type = types[t];
            for (int frame = 0; frame < 5; frame++)
                bull.update();
            assertEquals(100 + steps[t], bull.x);
        }
        // type 1: a bull with another coming near above it turns away, down, on the next frame
        canvas.enemyCount = 2;
        Sprite bull = canvas.enemies[0], other = canvas.enemies[1];
        // The other bull starts 10 pixels right and 10 pixels above. After two updates the heading
        // must drop from 8 to 7.
        bull.x = 100; bull.y = 100; bull.heading = 8; bull.dx = 3; bull.dy = 1; bull.turnRate = 0; bull.type = 1;
        other.x = 110; other.y = 90; other.dx = 0; other.dy = 0;
        bull.update();
        bull.update();
        assertEquals(7, bull.heading);
    }

    @Test
    public void tenItemsWinTheLevelAndTheNextStartsWithHalfTheDamage() throws Exception {
        play();
        canvas.enemyCount = 0;
        canvas.hitCount = 20;
        takeItemAtHero(0);
        Thread.sleep(300);
        assertEquals(1, canvas.collectedCount);
        assertEquals(3, canvas.currentSound);
        // This item is the tenth, which wins the level. Sound 3 marks an item and sound 2 marks
        // the win.
        canvas.collectedCount = 9;
        takeItemAtHero(1);
        Thread.sleep(300);
        assertEquals(2, canvas.currentSound);
        waitFor(GameCanvas.STATE_RESET);
        waitFor(GameCanvas.STATE_PLAY);
        assertEquals(1, canvas.levelNumber);
        // The damage carried into the next level is halved, 20 to 10. On level 1 the second bull
        // is of type 1.
        assertEquals(10, canvas.hitCount);
        assertEquals(0, canvas.collectedCount);
        assertEquals(1, canvas.enemies[1].type);
    }

    @Test
    public void hitHeroFallsAndRestartsTheLevel() throws Exception {
        play();
        canvas.enemyCount = 1;
        Sprite bull = canvas.enemies[0];
        // The bull is set down every 20 ms, 23 pixels left and 3 up, facing the hero, until he
        // falls (phase 2) or 200 tries pass.
        for (int i = 0; i < 200 && canvas.gamePhase != 2; i++) {
            bull.heading = 8;
            bull.x = canvas.playerX - 23;
            bull.y = canvas.playerY - 3;
            Thread.sleep(20);
        }
        assertTrue(canvas.hitCount > 27);
        waitFor(GameCanvas.STATE_RETRY_MENU);
        assertEquals(5, canvas.currentSound);
        // Falling plays sound 5, clears the damage and opens the retry menu. After two presses of
        // '8' the marker is back on entry 0, which restarts level 0.
        assertEquals(0, canvas.hitCount);
        press('8');
        press('8');
        assertEquals(0, canvas.menuIndex);
        press('5');
        waitFor(GameCanvas.STATE_PLAY);
        assertEquals(0, canvas.levelNumber);
    }

    @Test
    public void bullHeadOnTheHeroHurtsAndAFarBullDoesNot() throws Exception {
        play();
        stopLoop();
        canvas.enemyCount = 1;
        canvas.playerX = 208;
        canvas.playerY = 146;
        canvas.hitCount = 0;
        Sprite bull = canvas.enemies[0];
        bull.type = 0;
        bull.heading = 8; // facing right, at the hero
        bull.x = canvas.playerX - 23;
        bull.y = canvas.playerY - 3;
        // With the loop stopped, one updateGame call adds exactly 3 hits for a bull head-on. Moved
        // 100 pixels away, it adds none.
        canvas.updateGame();
        assertEquals(3, canvas.hitCount);
        bull.x = canvas.playerX - 100;
        canvas.updateGame();
        assertEquals(3, canvas.hitCount);
    }

    @Test
    public void starOpensTheGameMenuWhoseOptionsComeBackToIt() throws Exception {
        play();
        press(FullCanvas.KEY_SOFTKEY1);
        assertEquals(GameCanvas.STATE_GAME_MENU, canvas.state);
        canvas.menuIndex = 2;
        press('5');
        // From the game menu, paging through options returns to the game menu, not the main menu.
        // Entry 0 there resumes play.
        for (int page = 0; page < Texts.levels.length; page++)
            press('5');
        assertEquals(GameCanvas.STATE_GAME_MENU, canvas.state);
        canvas.menuIndex = 0;
        press('5');
        assertEquals(GameCanvas.STATE_PLAY, canvas.state);
    }

    @Test
    public void lastLevelWonShowsTheEndThenTheMenuAtTheFirstLevel() throws Exception {
        play();
        canvas.enemyCount = 0;
        // Level 13 is played as the last level. Winning it shows the end message, and the message
        // timer runs before '5' goes to the menu at level 0.
        canvas.levelNumber = 13;
        canvas.collectedCount = 9;
        takeItemAtHero(0);
        waitFor(GameCanvas.STATE_GAME_WON);
        Thread.sleep(300);
        assertTrue(canvas.messageTimer > 0);
        press('5');
        assertEquals(GameCanvas.STATE_MENU, canvas.state);
        assertEquals(0, canvas.levelNumber);
    }

    @Test
    public void noTuneWhileSoundIsOff() throws Exception {
        menu();
        canvas.menuIndex = 1;
        // Entry 1 turns the sound off, '2' moves back up to entry 0, and '5' starts play. The play
        // tune must then stay silent.
        press('5');
        press('2');
        press('5');
        waitFor(GameCanvas.STATE_PLAY);
        assertFalse(canvas.sounds[1].playing);
    }

    @Test
    public void soundSettingIsBackAfterARestart() throws Exception {
        menu();
        canvas.menuIndex = 1;
        press('5');
        // Entry 3 ends the MIDlet. A new one started by initMIDlet must read the sound setting
        // back from its record store.
        canvas.menuIndex = 3;
        press('5');
        Thread.sleep(300);
        assertNotSame(toro, MIDletBridge.getCurrentMIDlet());
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        started();
        assertFalse(canvas.soundOn);
    }

    @Test
    public void exitFromTheGameMenuEndsTheMidlet() throws Exception {
        play();
        // '*' opens the game menu, where entry 3 ends the MIDlet.
        press('*');
        canvas.menuIndex = 3;
        press('5');
        Thread.sleep(300);
        assertNotSame(toro, MIDletBridge.getCurrentMIDlet());
    }
}
