/*
 * Drives the game end to end through its own canvas key handlers and reads the results from the
 * game's static GameLoop fields, its record stores and private fields reached by reflection. The
 * tests share one running emulator, so each one starts on the screen the previous one left behind:
 * NAME_ASCENDING fixes that order, and reordering or skipping one breaks the rest. Menus are
 * reached with press, which pauses so the game's thread can react, followed by waitMenu. In a
 * level, hold takes over the frame loop and play feeds scripted keys through frame, one
 * updateFrame call per frame. release hands control back to the game's thread before the next
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Plays Operation Plan_B in MicroEmulator's headless device, in-process, with the phone's keys:
 * one test a job, in the order a player meets them. Menus run on the game's own thread; in a
 * level the test holds that thread and runs the frames itself, so that every move lands on the
 * same pixel each run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Values of the MIDP number keys 5, 8 and 2, sent as raw key codes; SOFTKEY is passed to
     * keyPressed as it stands.
     */
    private static final int FIRE = 53, DOWN = 56, UP = 50, SOFTKEY = -6;
    private static KeyInputCanvas canvas;
    private static Operation midlet;
    private static long menuAfter;

    // mission scripts: KEYS*frames, G<x> walks to x; R right, L left, U 2, D 8, F 5, M 3, S *, W #, A 0
    private static final String MISSION_1 = ".*5 R*28 .*3 R*12 F .*2 F .*2 R*10 .*3 U .*7 R*14 .*2 M .*12 R*6 .*3 M .*12 R*2 .*2 M .*12"
            + " R*6 .*2 M .*4 U .*6 R*20 .*4 R*50 .*3 R*20 G1208 U .*3 U*90 .*5 R*15 G1320 .*3";
    /**
     * Ends while the mission goals are still open, so the barrier checkpoint stays at 2;
     * MISSION_2_BACK carries on from the spot where this script stops and only works after it in
     * the same level.
     */
    private static final String MISSION_2_DOWN = ".*5 G328 D*2 .*2 D*2 .*3 D*70 .*3 G936 U .*3 U*30";
    private static final String MISSION_2_BACK = "D*30 .*3 G328 U .*3 U*100 .*3 L*3 .*3 G136 S*2 .*2 G328 D*2 .*2 D*2 .*3 D*70 .*3 G936 U .*3 U*40"
            + " .*3 R*4 .*3 G1000 S*2 .*2 G1048 S*2 .*2 G1096 S*2 .*5";
    /**
     * Runs in fixed bursts of 30, 10 or 20 frames with 5-frame pauses in between, then climbs at x
     * 1448 and walks to the exit at 1512.
     */
    private static final String MISSION_3 = ".*5 R*30 .*5 R*30 .*5 R*30 .*5 R*10 .*5 R*10 .*5 R*10 .*5 R*30 .*5 R*30 .*5 R*20 .*5 G1448 U .*3 U*200"
            + " .*5 R*5 .*5 G1512 .*3";
    private static final String MISSION_4 = ".*5 G248 D*2 .*2 D*2 .*3 D*60 .*3 G328 S*2 .*2 G488 S*2 .*2 G568 S*2 .*2 G744 S*2 .*3 G872 S*2 .*3"
            + " G952 U .*3 U*60 .*5 R*4 .*5 G1016 S*2 .*2 G1080 S*2 .*2 G1224 S*2 .*2 G1320 .*3";
    private static final String MISSION_5 = ".*5 G168 D*2 .*2 D*2 .*3 D*90 .*3 G328 S*2 .*2 G488 S*2 .*2 G648 S*2 .*2 G808 S*2 .*2 G984 .*3 G1016"
            + " D*2 .*2 D*2 .*3 D*80 .*3 G984 S*2 .*2 G936 S*2 .*2 G888 S*2 .*2 G840 S*2 .*2 G1144 .*3";
    /**
     * Fires at x 620 and x 1000 and walks to x 1704 before the mission's countdown runs out.
     */
    private static final String MISSION_6 = ".*5 R*30 .*5 R*30 .*5 R*30 .*5 G620 F .*2 F .*2 G800 G1000 F .*2 F .*2 G1250 G1500 G1704 .*3";

    @BeforeClass
    public static void start() throws Exception {
        // The timer starts before boot, so menuAfter covers emulator start-up plus the splash
        // screen that t01 checks.
        long begin = System.currentTimeMillis();
        // Boots the emulator in this JVM with the MIDlet class Operation on the system class
        // loader, so the game's statics this test reads are the ones the running game uses.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "Operation"});
        waitMenu(4096);
        menuAfter = System.currentTimeMillis() - begin;
        // Read only after waitMenu has seen Operation.game and a menu, so both the canvas and the
        // MIDlet exist by then.
        canvas = GameLoop.gameCanvas;
        midlet = (Operation) MIDletBridge.getCurrentMIDlet();
    }

    @Test
    public void t01_splashGivesWayToTheMainMenu() {
        assertTrue("splash shown about 3 s, took " + menuAfter, menuAfter >= 2500);
        // Reads the menu's private entry count through field, since there is no accessor.
        assertEquals(6, field(GameLoop.menu, "entryCount"));
    }

    @Test
    public void t02_highscoreTableShowsFivePlaces() {
        choose(1, 4736);
        String[] columns = texts(GameLoop.menu);
        // texts ends every line with "\n" and this table's lines end in a space, so the prefix has
        // to match that exact form.
        assertTrue(columns[2], columns[2].startsWith("Soldier 1 \nSoldier 2 \nSoldier 3 \nSoldier 4 \nSoldier 5"));
        assertTrue(columns[3], columns[3].startsWith("5000 \n3000 \n2000 \n1000 \n500"));
        back();
    }

    @Test
    public void t03_optionsToggleSoundAndKeepIt() throws Exception {
        // The test uses the current value rather than a fixed one, so it passes whatever an
        // earlier run left in the store, and its second toggle restores that value.
        boolean before = SettingsStore.isEnabled();
        choose(2, 8448);
        press(DOWN);
        press(FIRE);
        waitMenu(8448);
        assertEquals(!before, SettingsStore.isEnabled());
        RecordStore settings = RecordStore.openRecordStore("Settings", false);
        // Record 1 of the "Settings" store holds the flag as the character 'T' or 'F'; with before
        // true, one toggle has to write 'F'.
        assertEquals(before ? 'F' : 'T', (char) settings.getRecord(1)[0]);
        settings.closeRecordStore();
        press(DOWN);
        press(FIRE);
        waitMenu(8448);
        assertEquals(before, SettingsStore.isEnabled());
        // UP then FIRE selects the entry that leaves the options menu and returns to the 4096
        // menu.
        press(UP);
        press(FIRE);
        waitMenu(4096);
    }

    @Test
    public void t04_helpAndAboutShowTheirTexts() {
        choose(3, 4736);
        // Keeps the panel itself, because topLine is read from it after the scroll.
        TextPanel help = (TextPanel) ((SceneNode[]) field(GameLoop.menu, "children"))[0];
        assertTrue(texts(GameLoop.menu)[0].startsWith("Key Assignment:"));
        press(DOWN);
        // One DOWN scrolls the help text by exactly one line, from 0 to 1.
        assertEquals(1, field(help, "topLine"));
        back();
        choose(4, 4736);
        assertTrue(texts(GameLoop.menu)[0].startsWith("Operation Plan_B"));
        back();
    }

    @Test
    public void t05_startMenuGoesBackAndContinueNeedsASave() {
        choose(0, 4352);
        // With no save, Continue starts nothing: after 600 ms GameLoop.scene is still null and the
        // start menu stays up.
        press(FIRE); // Continue, without a save
        sleep(600);
        assertNull(GameLoop.scene);
        press(UP);
        press(UP);
        press(FIRE);
        waitMenu(4096);
    }

    @Test
    public void t06_newGameTellsTheStoryAndLoadsMissionOne() {
        choose(0, 4352);
        press(DOWN);
        press(FIRE);
        waitMenu(5120);
        assertTrue(texts(GameLoop.menu)[0].startsWith("Gentlemen"));
        press(FIRE);
        // 5120 is the story screen and 5123 the briefing; enterLevel leaves the briefing and takes
        // over the frames.
        waitMenu(5123);
        assertTrue(texts(GameLoop.menu)[0].startsWith("MISSION 1"));
        enterLevel();
        assertEquals(1, GameLoop.difficulty);
        assertEquals(1, GameLoop.level);
        // Index 6 of the scene state is the player's x, as where() labels it; a fresh level starts
        // at x 24.
        assertEquals(24, GameLoop.scene.state[6]);
    }

    @Test
    public void t07_missionOnePlaysToItsExit() throws Exception {
        // Keeps this level's scene, because nextMission replaces GameLoop.scene and the goal
        // counts are read from the old one.
        PlayLevel player = GameLoop.scene;
        play(MISSION_1);
        assertEquals("ammo picked up", 60, player.state[22]);
        assertTrue("shot by the soldier", player.state[14] < 100);
        assertEquals(1, ((int[]) field(player, "missionCounts"))[2]);
        assertEquals("checkpoint passed", 1, player.state[21]);
        byte[] place = GameLoop.loadRecord(1);
        assertEquals(61, place[0]);
        assertEquals(22, place[1]);
        // play stops at the first frame where getState() is no longer 0, so the script's trailing
        // idle frames are skipped once the exit is reached.
        assertEquals(8, GameLoop.getState());
        assertEquals("Mission", lines(player.messageText)[0]);
        assertEquals(525, player.state[27]);
        nextMission(9);
        assertEquals(2, GameLoop.level);
        assertEquals(24, GameLoop.scene.state[6]);
    }

    @Test
    public void t08_pauseAndTheInGameMenu() throws Exception {
        play(".*2");
        // Showing another screen hides the canvas, and the next updateFrame run by hand has to
        // notice and pause.
        midlet.setScreen(new Form("call"));
        waitFor("hidden", new Condition() { boolean met() { return !canvas.isShown(); } });
        Operation.game.updateFrame();
        assertTrue(GameLoop.paused);
        midlet.setScreen(canvas);
        waitFor("shown", new Condition() { boolean met() { return canvas.isShown(); } });
        // tap, not press: no sleep is needed while the test runs the frames itself.
        tap(FIRE);
        assertFalse(GameLoop.paused);
        // SOFTKEY takes effect on the next frame, which opens the in-game menu with base state
        // 4608.
        tap(SOFTKEY);
        play(".");
        assertEquals(4608, field(GameLoop.menu, "baseState"));
        // The in-game menu runs on the game's thread, so the thread is handed back before FIRE
        // resumes; hold then takes the frames back for t09.
        release();
        press(FIRE);
        waitFor("resumed", new Condition() { boolean met() { return GameLoop.menu == null && GameLoop.getState() == 0; } });
        hold();
    }

    @Test
    public void t09_continueResumesAtTheLastCheckpoint() throws Exception {
        // Cloned so the values stay fixed after a Continue builds a new scene and changes the
        // state.
        int[] saved = GameLoop.scene.state.clone();
        assertEquals(2, saved[21]);
        assertEquals(2, GameLoop.loadRecord(3)[1]);
        // Leaves through the in-game menu (SOFTKEY, UP, FIRE) to the 4096 menu, so Continue below
        // has to load the saved checkpoint.
        release();
        press(SOFTKEY);
        press(UP);
        press(FIRE);
        waitMenu(4096);
        choose(0, 4352);
        press(FIRE);
        waitMenu(5123);
        assertTrue(texts(GameLoop.menu)[0].startsWith("MISSION 2"));
        enterLevel();
        int[] now = GameLoop.scene.state;
        assertEquals(24, now[6]);
        // Only the row of the y position, y divided by 16, is compared: a fresh placement need not
        // hit the same pixel.
        assertEquals(9, now[7] / 16);
        assertEquals(saved[14], now[14]);
        assertEquals(saved[22], now[22]);
        assertEquals(saved[27], now[27]);
        assertEquals(2, now[21]);
    }

    @Test
    public void t10_barrierCheckpointNeedsTheMissionGoals() throws Exception {
        PlayLevel player = GameLoop.scene;
        play(MISSION_2_DOWN);
        assertEquals(2, player.state[21]);
        // Reaching the barrier without the goals shows a message that starts "You have missed" and
        // leaves the checkpoint at 2.
        assertEquals("You have missed", lines(player.messageBox)[0]);
        play(MISSION_2_BACK);
        assertEquals(3, player.state[21]);
        assertEquals(8, GameLoop.getState());
        nextMission(9);
        assertEquals(3, GameLoop.level);
    }

    @Test
    public void t11_missionThreeLeadsToTheBunker() throws Exception {
        int ammo = GameLoop.scene.state[22];
        play(MISSION_3);
        assertEquals(7, GameLoop.getState());
        assertTrue("ammo picked up", GameLoop.scene.state[22] > ammo);
        // A score screen with base 1 comes after mission 3; the next mission starts again at level
        // 1 with difficulty 3.
        nextMission(1);
        assertEquals(3, GameLoop.difficulty);
        assertEquals(1, GameLoop.level);
        play(MISSION_4);
        // where() puts x, y, health, goals and checkpoint into the failure message.
        assertEquals(where(), 8, GameLoop.getState());
        // The player's y minus the map's scroll must stay at or below 115 pixels on screen.
        assertTrue("whole above the HUD at the exit", GameLoop.scene.state[7] - GameLoop.tileMap.getScrollY() <= 115);
        nextMission(9);
        play(MISSION_5);
        assertEquals(8, GameLoop.getState());
        nextMission(9);
        assertEquals(3, GameLoop.level);
        assertTrue(GameLoop.countdown > 2000);
    }

    @Test
    public void t12_missionSixEndsWhenTheCountdownRunsOut() throws Exception {
        // 2100 idle frames; play stops earlier once the countdown ends the level and the state
        // becomes 5.
        play(".*2100");
        assertEquals(5, GameLoop.getState());
        assertEquals("TOO LATE!!!", lines(GameLoop.scene.messageText)[0]);
        int score = GameLoop.scene.state[27];
        HighscoreForm form = enterHighscore(2);
        // commandAction(null, form) submits the name directly; each bad name must raise its own
        // Alert before the next one is tried.
        form.nameField.setString("");
        form.commandAction(null, form);
        assertAlert("Name too short!");
        form.nameField.setString("Ab!");
        form.commandAction(null, form);
        assertAlert("Invalid sign!");
        form.nameField.setString("Ace 1");
        form.commandAction(null, form);
        waitMenu(4736);
        // The space in "Ace 1" is stored as "_".
        assertEquals("Ace_1", HighscoreStore.getName(form.slot));
        assertEquals(score, HighscoreStore.getScore(form.slot));
        assertTrue(texts(GameLoop.menu)[2].indexOf("Ace_1") >= 0);
        back();
    }

    @Test
    public void t13_missionSixWonEndsTheGame() throws Exception {
        choose(0, 4352);
        press(FIRE);
        waitMenu(5123);
        assertTrue(texts(GameLoop.menu)[0].startsWith("MISSION 6"));
        enterLevel();
        assertTrue(GameLoop.countdown > 2000);
        play(MISSION_6);
        assertEquals(6, GameLoop.getState());
        assertEquals("the alarm raised", 1, ((int[]) field(GameLoop.scene, "missionCounts"))[1]);
        leaveScoreScreen(3);
        waitMenu(4096);
        // A won game must leave no "Player" record store behind, so Continue has nothing to load.
        String[] stores = RecordStore.listRecordStores();
        assertFalse(java.util.Arrays.asList(stores).contains("Player"));
    }

    @Test
    public void t14_gameOverAtNoHealth() throws Exception {
        choose(0, 4352);
        press(DOWN);
        press(FIRE);
        waitMenu(5120);
        press(FIRE);
        waitMenu(5123);
        enterLevel();
        PlayLevel player = GameLoop.scene;
        // # then 0 switches to the rifle (state 23 becomes 1), and one FIRE spends a single round,
        // leaving 49 ammo.
        play(".*5 W .*2 A .*2 F .*3");
        assertEquals("rifle", 1, player.state[23]);
        assertEquals("aimed shot", 49, player.state[22]);
        // Replays the start of mission 1 and walks on to x 568, until health runs out and the
        // state becomes 5.
        play(".*5 R*28 .*3 R*12 F .*2 F .*2 R*10 .*3 U .*7 R*14 .*2 G568");
        assertEquals(5, GameLoop.getState());
        assertEquals("Game", lines(GameLoop.scene.messageText)[0]);
        leaveScoreScreen(2);
        waitMenu(4096);
    }

    @Test
    public void t15_aScoreTakesItsPlaceAndMovesTheRestDown() {
        String second = HighscoreStore.getName(1);
        int fourth = HighscoreStore.getScore(3);
        // Saving at slot 1 pushes the old slots down by one, so old slot 1 goes to slot 2 and old
        // slot 3 to slot 4.
        HighscoreStore.saveScore(1, 4000, "Bob", true);
        assertEquals("Bob", HighscoreStore.getName(1));
        assertEquals(second, HighscoreStore.getName(2));
        assertEquals(fourth, HighscoreStore.getScore(4));
    }

    @Test
    public void t16_aSoundPlaysUnlessALouderOneIsPlaying() {
        SoundPlayer player = new SoundPlayer();
        com.nokia.mid.sound.Sound[] sounds = (com.nokia.mid.sound.Sound[]) field(player, "sounds");
        // 4 starts; 2 is then refused while 4 plays, 5 stops 4 and takes over, and with sound
        // disabled 2 stays stopped.
        player.playSound(4);
        player.playSound(2);
        assertEquals(com.nokia.mid.sound.Sound.SOUND_PLAYING, sounds[4].getState());
        assertEquals(com.nokia.mid.sound.Sound.SOUND_STOPPED, sounds[2].getState());
        player.playSound(5);
        assertEquals(com.nokia.mid.sound.Sound.SOUND_STOPPED, sounds[4].getState());
        assertEquals(com.nokia.mid.sound.Sound.SOUND_PLAYING, sounds[5].getState());
        player.stop();
        SettingsStore.setEnabled(false);
        player.playSound(2);
        SettingsStore.setEnabled(true);
        assertEquals(com.nokia.mid.sound.Sound.SOUND_STOPPED, sounds[2].getState());
    }

    @Test
    public void t17_exitEndsTheMidlet() {
        // Exit opens no menu, so -1 skips waitMenu and the test waits for the MIDlet to be
        // replaced instead.
        choose(5, -1);
        waitFor("destroyed", new Condition() { boolean met() { return MIDletBridge.getCurrentMIDlet() != midlet; } });
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    // ---- the phone's keys and the game's screens

    private abstract static class Condition {
        /**
         * A polled check for waitFor; it may throw, and waitFor turns any exception into a test
         * failure.
         */
        abstract boolean met() throws Exception;
    }

    /**
     * Polls every 50 ms for up to 20 s. A timeout reports the game state. AssertionErrors, such as
     * those thrown by field, pass through unchanged; other exceptions are wrapped.
     */
    private static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.met()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what + " in state " + GameLoop.getState());
                }
                Thread.sleep(50);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    // waits for the menu whose choices start at base, up and ready
    private static void waitMenu(final int base) {
        // Ready means the game exists, the current menu has the given base, nothing in it is
        // chosen yet (chosenState 0) and no level state is active (getState() at most 0).
        waitFor("menu " + base, new Condition() {
            boolean met() {
                AnimatedSprite menu = GameLoop.menu;
                return Operation.game != null && menu != null && (Integer) field(menu, "baseState") == base
                        && (Integer) field(menu, "chosenState") == 0 && GameLoop.getState() <= 0;
            }
        });
    }

    /**
     * The 300 ms pause gives the game's own thread time to handle the key before the next one
     * arrives.
     */
    private static void press(int key) {
        tap(key);
        sleep(300);
    }

    private static void tap(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    // from the main menu, chooses the entry and waits for its menu
    private static void choose(int entry, int base) {
        // Moves down from the top entry once per index, so entry 3 means three DOWNs and then
        // FIRE.
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        if (base != -1) {
            waitMenu(base);
        }
    }

    private static void back() {
        press(FIRE);
        waitMenu(4096);
    }

    /**
     * Joins each panel's first lineCount lines, each followed by "\n", because the lines array can
     * hold more entries than are in use.
     */
    private static String[] texts(AnimatedSprite menu) {
        SceneNode[] children = (SceneNode[]) field(menu, "children");
        String[] texts = new String[children.length];
        for (int i = 0; i < children.length; i++) {
            StringBuffer text = new StringBuffer();
            String[] lines = lines((TextPanel) children[i]);
            for (int line = 0; line < (Integer) field(children[i], "lineCount"); line++) {
                text.append(lines[line]).append('\n');
            }
            texts[i] = text.toString();
        }
        return texts;
    }

    private static String[] lines(TextPanel panel) {
        return (String[]) field(panel, "lines");
    }

    private static void assertAlert(final String title) {
        waitFor(title, new Condition() {
            boolean met() {
                Displayable current = Display.getDisplay(midlet).getCurrent();
                return current instanceof Alert && title.equals(current.getTitle());
            }
        });
    }

    // from a level's end, through the score screen, to the highscore form
    private static HighscoreForm enterHighscore(int scoreMenu) throws Exception {
        leaveScoreScreen(scoreMenu);
        waitFor("highscore form", new Condition() {
            boolean met() { return Display.getDisplay(midlet).getCurrent() instanceof HighscoreForm; }
        });
        return (HighscoreForm) Display.getDisplay(midlet).getCurrent();
    }

    // from a level's end, through the score screen and the briefing, into the next level
    private static void nextMission(int scoreMenu) throws Exception {
        leaveScoreScreen(scoreMenu);
        waitMenu(5123);
        enterLevel();
    }

    // lets the game show the score screen at a level's end, then closes it
    private static void leaveScoreScreen(int scoreMenu) {
        // Frames so far were run by hand, so the game's thread must be back before it can bring up
        // the score menu.
        release();
        waitMenu(scoreMenu);
        press(FIRE);
    }

    private static void enterLevel() {
        press(FIRE);
        waitFor("level", new Condition() {
            boolean met() { return GameLoop.getState() == 0 && GameLoop.menu == null && GameLoop.tileMap != null && !GameLoop.paused; }
        });
        hold();
    }

    // ---- frames run by the test

    private static String held = "";

    /**
     * Clears GameLoop's private thread field and waits 400 ms; after that, frames come only from
     * updateFrame calls made by the test.
     */
    private static void hold() {
        setThread(null);
        sleep(400);
    }

    private static void release() {
        // An empty frame first releases every key still held, so none stays down when the game's
        // thread takes over.
        frame("");
        Operation.game.startThread();
    }

    private static void setThread(Thread thread) {
        try {
            Field field = GameLoop.class.getDeclaredField("thread");
            field.setAccessible(true);
            field.set(Operation.game, thread);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sends only changes: a key released since the last frame gets keyReleased, a new one
     * keyPressed, and one held over several frames is pressed once. For example, held "R" then
     * keys "" sends keyReleased(54).
     */
    private static void frame(String keys) {
        for (int i = 0; i < held.length(); i++) {
            if (keys.indexOf(held.charAt(i)) < 0) {
                canvas.keyReleased(code(held.charAt(i)));
            }
        }
        for (int i = 0; i < keys.length(); i++) {
            if (held.indexOf(keys.charAt(i)) < 0) {
                canvas.keyPressed(code(keys.charAt(i)));
            }
        }
        held = keys;
        // An open message would halt the script, so it is closed here with SOFTKEY before the
        // frame runs.
        if (GameLoop.paused && GameLoop.overlayActive) {
            tap(SOFTKEY); // closes a message
        }
        Operation.game.updateFrame();
    }

    private static int code(char key) {
        // Letter index into the key codes, for example U is index 2, giving 50 (KEY_NUM2); a
        // letter not in the table gives 0.
        return "RLUDFMSWA".indexOf(key) < 0 ? 0 : new int[] {54, 52, 50, 56, 53, 51, 42, 35, 48}["RLUDFMSWA".indexOf(key)];
    }

    private static void play(String script) {
        // Tokens: "R*28" holds R for 28 frames, "F" is one frame, "." is an empty frame, "G1208"
        // walks to x 1208. Several letters before the star are held together.
        String[] steps = script.trim().split("\\s+");
        for (int step = 0; step < steps.length && GameLoop.getState() == 0; step++) {
            if (steps[step].startsWith("G")) {
                walkTo(Integer.parseInt(steps[step].substring(1)));
                continue;
            }
            String[] keys = steps[step].split("\\*");
            // A token without a star runs one frame.
            int count = keys.length > 1 ? Integer.parseInt(keys[1]) : 1;
            for (int i = 0; i < count && GameLoop.getState() == 0; i++) {
                frame(keys[0].equals(".") ? "" : keys[0]);
            }
        }
    }

    private static void walkTo(int x) {
        // Steps at most 400 times and stops within 4 pixels of x. For example, from x 24 to 328 it
        // holds R every frame until x is within 30 pixels.
        for (int i = 0; i < 400 && GameLoop.getState() == 0 && Math.abs(GameLoop.scene.state[6] - x) > 4; i++) {
            String key = GameLoop.scene.state[6] < x ? "R" : "L";
            frame(key);
            // Near the target, three empty frames follow each step, so the player closes in by
            // single taps instead of a held run.
            if (Math.abs(GameLoop.scene.state[6] - x) <= 30) {
                frame("");
                frame("");
                frame("");
            }
        }
        // stands still until the camera has come to rest
        for (int i = 0; i < 10; i++) {
            frame("");
        }
    }

    private static String where() {
        int[] state = GameLoop.scene.state;
        return "x=" + state[6] + " y=" + state[7] + " health=" + state[14] + " goals=" + state[16] + " checkpoint=" + state[21];
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, not its superclasses, so the
     * named field must be declared there.
     */
    private static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(int millis) {
        try {
            // An interrupted sleep fails the test instead of being ignored.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
