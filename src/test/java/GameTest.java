/*
 * End-to-end tests that start the real MIDlet and drive GameView by calling its key handlers and
 * by writing its fields directly, then poll with waitFor until the game loop has reacted. Every
 * test shares the one static view, so each begins by putting the game in a known place with toMenu
 * or startPractice. Later tests depend on what earlier ones saved, such as the story progress t13
 * writes and t14 reads back after a restart. Egg tests stop random laying and place eggs with
 * roll, so each outcome is fixed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game as the phone starts it (Game in MicroEmulator, without a window), driven by its keys.
 * The tests run in name order on one running game: the first sees the first launch, the last exits and starts again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Arrow and soft keys send negative codes; the game compares soft keys through Math.abs, so
     * MENU_SOFT -6 matches menuSoftKey 6.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU_SOFT = -6, TOOL_SOFT = -7;

    /**
     * Replaced by the second start in t14.
     */
    static GameView view;

    // A phone with no saved data yet: its record stores are files in a new home folder
    @BeforeClass
    public static void startPhone() throws Exception {
        // With "--rms file" the record store lives under this empty folder, so SaveData.load finds
        // no records and sets firstLaunch.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("phone").toString());
        view = start();
    }

    static GameView start() {
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "Game"});
        Display display = Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet());
        // The MIDlet shows its view asynchronously, so the test waits until GameView is current
        // before using it.
        waitFor(() -> display.getCurrent() instanceof GameView);
        return (GameView) display.getCurrent();
    }

    static void waitFor(BooleanSupplier condition) {
        // Twenty seconds at most; a condition that never holds fails with "timed out" instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            view.keyPressed(keyCode);
            // Releasing right after each press makes consecutive codes count as separate presses.
            view.keyReleased(keyCode);
        }
    }

    // Back at the main menu, cursor on Start, as after a finished game
    static void toMenu() {
        view.active = true;
        view.inSubmenu = false;
        // Menu state is set directly rather than by navigation, so the test does not depend on
        // where the previous test left off.
        view.menuIndex = 1;
        view.setState(2);
    }

    // Start, in practice, the chosen game (0 eggs, 1 wood, 2 mine), until GO has gone
    static void startPractice(int game) {
        toMenu();
        // RIGHT on Start switches between practice and story, so it is pressed only when story is
        // set.
        if (view.saveData.settings[2] != 0) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(() -> GameView.state == 5);
        // On the state-5 screen RIGHT steps settings[1] through the games until it matches the one
        // wanted.
        while (view.saveData.settings[1] != game) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(() -> GameView.state == 7);
        press(FIRE);
        waitFor(() -> GameView.state == 8 && view.subState == 2);
        assertEquals(game, view.gameMode);
    }

    // No new eggs: only those a test puts on a slope roll
    static void stopEggs() {
        // 1 << 20 is 1048576 ticks, far longer than any test waits.
        view.spawnDelay = 1 << 20;
        for (int i = 0; i < view.birds.length; i++) {
            view.birds[i].reset();
        }
    }

    // Bird i's egg of that kind at the last step before the sheep's hands
    static Bird roll(int i, int kind) {
        Bird bird = view.birds[i];
        bird.setState(1);
        // Set after setState, this overrides the kind that setState drew at random.
        bird.kind = kind;
        // Bird.update checks the sheep at this step, so after frameDelay ticks the egg is either
        // caught or breaks.
        bird.step = Consts.eggPaths[bird.side].length - 2;
        return bird;
    }

    @Test
    public void t01_firstLaunchAsksSoundThenSplashThenMenu() throws Exception {
        assertTrue(view.saveData.firstLaunch);
        Thread.sleep(2000);
        // Two seconds pass the splash minimum, yet the logo stays in state 0 until FIRE. LEFT and
        // RIGHT here change the sound setting: LEFT sets 1, and RIGHT then LEFT leaves it at 1.
        assertEquals("the logo waits for FIRE", 0, GameView.state);
        press(LEFT);
        assertEquals(1, view.saveData.settings[0]);
        press(RIGHT, LEFT);
        assertEquals(1, view.saveData.settings[0]);
        press(FIRE);
        assertEquals(1, GameView.state);
        waitFor(() -> GameView.state == 2);
        assertTrue(view.splashShown && view.resourcesLoaded && view.splashDone);
        assertEquals(view.imageWidth("m1_sheep") / 3, view.frameWidth("m1_sheep"));
        // A paint whose drawing throws leaves the screen refreshing
        view.updating = false;
        // With updating off, clearing graphics makes paintScreen's drawing fail; the test then
        // waits for a later paint to store a Graphics again.
        Thread.sleep(300);
        view.graphics = null;
        view.paintScreen();
        view.updating = true;
        waitFor(() -> view.graphics != null);
    }

    @Test
    public void t02_menuMovesAndSwitchesModeAndSound() {
        toMenu();
        press(DOWN);
        assertEquals(2, view.menuIndex);
        press(UP, UP);
        // UP from item 2 goes to 1, then wraps past the hidden item 0 to the last item, 6.
        assertEquals("the hidden first item is skipped", 6, view.menuIndex);
        press(DOWN);
        assertEquals(1, view.menuIndex);
        press(RIGHT);
        assertEquals("story", 1, view.saveData.settings[2]);
        press(LEFT);
        assertEquals("practice", 0, view.saveData.settings[2]);
        press(DOWN, DOWN);
        // Two items below Start is the sound switch: RIGHT turns it off, and FIRE turns it back
        // on.
        assertEquals(1, view.saveData.settings[0]);
        // A loop count of -1 repeats the music without end, so a player is still current when
        // sound is switched off.
        view.playMusic(0, -1);
        assertTrue(view.player != null);
        press(RIGHT);
        assertEquals(0, view.saveData.settings[0]);
        assertNull("turning sound off stops it", view.player);
        view.playSound(3);
        assertNull("nothing sounds while off", view.player);
        press(FIRE);
        assertEquals(1, view.saveData.settings[0]);
    }

    @Test
    public void t03_helpPagesAndAbout() {
        toMenu();
        press(DOWN, DOWN, DOWN, FIRE);
        waitFor(() -> GameView.state == 4);
        assertEquals(0, view.helpPage);
        press(DOWN);
        assertEquals(1, view.helpPage);
        press(DOWN);
        assertEquals(1, view.helpPage);
        press(UP);
        assertEquals(0, view.helpPage);
        press(FIRE);
        waitFor(() -> GameView.state == 2);
        press(DOWN, FIRE);
        waitFor(() -> GameView.state == 9);
        press(MENU_SOFT);
        waitFor(() -> GameView.state == 2);
    }

    @Test
    public void t04_menuCommandLeavesGameAndFirstItemContinues() {
        startPractice(1);
        view.score = 77;
        // The menu command acts like the menu soft key, leaving for a menu whose item 0 continues
        // the game with its score of 77 kept.
        view.commandAction(view.menuCommand, view);
        waitFor(() -> GameView.state == 2);
        assertTrue(view.inSubmenu);
        assertEquals(0, view.menuIndex);
        press(FIRE);
        waitFor(() -> GameView.state == 8);
        assertEquals(2, view.subState);
        assertEquals(77, view.score);
        press(MENU_SOFT);
        waitFor(() -> GameView.state == 2);
        assertEquals(0, view.menuIndex);
    }

    @Test
    public void t05_woodGameChopsToGameOverThenRetriesOrLeaves() {
        startPractice(1);
        waitFor(() -> view.patternIndex == 3);
        // One chop at pattern 3 scores woodPoints[variant] and starts a combo of 1.
        int points = Consts.woodPoints[view.variant];
        press(FIRE);
        assertEquals(points, view.score);
        assertEquals(1, view.combo);
        // One tick left ends the round: subState 3 saves the score as the best of table 1, then
        // subState 4 offers FIRE to retry from 0 or DOWN, FIRE to leave.
        view.timeLeft = 1;
        waitFor(() -> view.subState == 3);
        assertEquals(points, view.saveData.scores[1][0]);
        waitFor(() -> view.subState == 4);
        press(FIRE);
        waitFor(() -> view.subState == 2);
        assertEquals(0, view.score);
        view.timeLeft = 1;
        waitFor(() -> view.subState == 4);
        press(DOWN, FIRE);
        waitFor(() -> GameView.state == 2);
    }

    @Test
    public void t06_debugKeysCountScoresTenfold() {
        startPractice(1);
        // Six presses of '1' and six of '7' turn on cheats 0 and 2. With both on, '*' adds 1000;
        // with cheat 0 off it adds 100 (1000 to 1100); with cheat 2 off too it adds nothing.
        press('1', '1', '1', '1', '1', '1', '7', '7', '7', '7', '7', '7');
        assertTrue(GameView.cheatEnabled[0] && GameView.cheatEnabled[2]);
        press('*');
        assertEquals(1000, view.score);
        press('1', '1', '1', '1', '1', '1', '*');
        assertFalse(GameView.cheatEnabled[0]);
        assertEquals(1100, view.score);
        press('7', '7', '7', '7', '7', '7', '*');
        assertEquals(1100, view.score);
    }

    @Test
    public void t07_eggGameRollsEggsRaisesStageAndEndsAtNoLives() {
        startPractice(0);
        // Waiting for any bird to lay shows the loop is running before laying is stopped.
        waitFor(() -> view.birds[0].state + view.birds[1].state + view.birds[2].state + view.birds[3].state > 0);
        stopEggs();
        press(LEFT);
        assertEquals(0, view.sheepPos);
        // Bird 1's eggs are caught at position 0, where the sheep now stands; the plain egg's 10
        // points carry the score from 5 below the threshold past it, giving stage 2.
        view.score = view.nextThreshold - 5;
        roll(1, 0);
        waitFor(() -> view.stage == 2);
        view.lives = 1;
        // Bird 3's egg is caught only at position 2, so with the sheep at 0 it breaks and takes
        // the last life.
        roll(3, 0);
        waitFor(() -> view.subState == 3);
        assertEquals(0, view.lives);
        waitFor(() -> view.subState == 4);
        assertEquals(view.score, view.saveData.scores[0][0]);
    }

    @Test
    public void t08_caughtEggsScoreAndCaughtBombExplodes() {
        startPractice(0);
        stopEggs();
        press(RIGHT);
        // Position 2 is where bird 3's eggs are caught.
        assertEquals("bottom-right", 2, view.sheepPos);
        roll(3, 0);
        waitFor(() -> view.score == 10);
        assertEquals("+10", view.popupText);
        roll(3, 2);
        waitFor(() -> view.score == 110);
        roll(3, 3);
        // A plain egg adds 10, a golden one 100 (10 to 110) and a life egg 25 with full lives (110
        // to 135).
        waitFor(() -> view.score == 135);
        roll(3, 1);
        waitFor(() -> view.eggState == 2);
        assertEquals(2, view.lives);
        assertEquals("-1 Life", view.popupText);
        // The next egg waits until the explosion has played out, since Bird lets one catch through
        // at a time.
        waitFor(() -> view.eggState == 0);
        roll(3, 3);
        // With a life missing, a life egg restores it instead of scoring, so the score stays 135.
        waitFor(() -> view.lives == 3);
        assertEquals(135, view.score);
    }

    @Test
    public void t09_missedEggCostsLifeAndFallenBombNothing() {
        startPractice(0);
        stopEggs();
        press(LEFT);
        // Bird 0's eggs are caught at position 6, so with the sheep at 0 this egg breaks.
        Bird bird = roll(0, 0);
        waitFor(() -> bird.step == Consts.eggPaths[0].length - 1);
        waitFor(() -> view.lives == 2);
        waitFor(() -> bird.state == 0);
        roll(0, 1);
        waitFor(() -> bird.state == 0);
        assertEquals(2, view.lives);
        assertEquals(0, view.score);
    }

    @Test
    public void t10_mineHookCatchesRocksMissesComesBackAndLevelsUp() {
        startPractice(2);
        int link = view.ropeLinkIndex;
        // A changing link index shows the rope is animating before the hook is fired.
        waitFor(() -> view.ropeLinkIndex != link);
        // With no rocks, the hook can only miss and come back empty.
        view.rocks = new Vector();
        press(FIRE);
        assertEquals(1, view.hookState);
        waitFor(() -> view.hookState == 0);
        assertEquals("missed: back empty", 0, view.score);
        press(FIRE);
        int distance = view.ropeMinLen + 8 * view.lengthScale[0];
        // Trig values are scaled by 10000, so dividing turns distance * cos and distance * sin
        // back into pixels along the rope's angle.
        Rock rock = new Rock(view, Consts.borderPair[0] + distance * Trig.cos(view.ropeAngle) / 10000 - 5,
                Consts.borderPair[1] + distance * Trig.sin(view.ropeAngle) / 10000 - 4, 3);
        view.rocks.addElement(rock);
        // Bringing in this type 3 rock scores rockPoints[2], exactly what is still needed for the
        // next stage.
        view.score = view.nextThreshold - Consts.rockPoints[2];
        waitFor(() -> view.caughtRock == 3);
        // A rock of type 3 pulls the rope back at lengthScale[3] per tick.
        assertEquals(-view.lengthScale[3], view.ropeVelocity);
        assertFalse(view.rocks.contains(rock));
        waitFor(() -> view.subState == 7);
        assertEquals(2, view.stage);
        int time = view.timeLeft;
        waitFor(() -> view.subState == 2);
        // The new stage adds 40 to the time and lays out the sum of stageRocks[1] as rocks.
        assertEquals(time + 40, view.timeLeft);
        int rocks = 0;
        for (int k = 0; k < 5; k++) {
            rocks += Consts.stageRocks[1][k];
        }
        assertEquals(rocks, view.rocks.size());
        view.timeLeft = 1;
        waitFor(() -> view.subState == 4);
    }

    @Test
    public void t11_toolShopSellsWhatTheScorePaysAndHashUsesIt() {
        startPractice(2);
        // At 120 points, the second tool costs 100 (the score drops to 20); '#' then uses it,
        // adding at least 14 to the time and clearing the selection.
        view.score = 120;
        press(TOOL_SOFT);
        assertEquals(6, view.subState);
        press(DOWN, FIRE);
        assertEquals(2, view.subState);
        assertEquals(20, view.score);
        assertEquals(1, view.selectedTool);
        int time = view.timeLeft;
        press('#');
        assertTrue(view.timeLeft >= time + 14);
        assertEquals(-1, view.selectedTool);
        // The save command also opens the shop, since it maps to the tool soft key.
        view.commandAction(view.saveCommand, view);
        assertEquals(6, view.subState);
        press(FIRE);
        assertEquals("too dear: still in the shop", 6, view.subState);
        press(DOWN);
        // DOWN skips the sold-out tool and lands on index 2.
        assertEquals("sold out is passed over", 2, view.toolIndex);
        press(TOOL_SOFT);
        assertEquals(2, view.subState);
    }

    @Test
    public void t12_rankingListsBestFirstAndDropsTheWorst() {
        SaveData data = view.saveData;
        int[] best = {90000, 80000, 70000, 60000, 50000};
        // 40000 is below all five entries, so it never enters; each other score pushes lower ones
        // down.
        for (int score : new int[]{60000, 90000, 50000, 70000, 40000, 80000}) {
            data.submitScore(2, score);
        }
        assertArrayEquals(best, data.scores[2]);
        toMenu();
        press(DOWN, FIRE);
        waitFor(() -> GameView.state == 3);
        assertEquals(0, view.rankIndex);
        // Four tables wrap around: LEFT from 0 gives 3, and three RIGHTs give 2.
        press(LEFT);
        assertEquals(3, view.rankIndex);
        press(RIGHT, RIGHT, RIGHT);
        assertEquals(2, view.rankIndex);
        press(FIRE);
        waitFor(() -> GameView.state == 2);
    }

    @Test
    public void t13_storyPassesLevelOneIntoTheWoodGame() {
        toMenu();
        press(RIGHT, FIRE);
        waitFor(() -> GameView.state == 6);
        press(DOWN, FIRE);
        waitFor(() -> GameView.state == 8 && view.subState == 2);
        assertEquals(0, view.gameMode);
        stopEggs();
        press(LEFT);
        // Ten points short, so one plain egg meets the level 1 target, saving level 1 and the
        // score in settings 3 and 4 before the wood game starts.
        view.score = Consts.passTargets[0] - 10;
        roll(1, 0);
        waitFor(() -> view.subState == 5);
        assertEquals("pass", view.clearText);
        waitFor(() -> view.level == 1 && view.subState == 2);
        assertEquals(1, view.gameMode);
        assertEquals(1, view.saveData.settings[3]);
        assertEquals(Consts.passTargets[0], view.saveData.settings[4]);
    }

    @Test
    public void t14_exitEndsAndAllIsThereAfterANewStart() {
        int[] settings = view.saveData.settings.clone();
        int[] scores = view.saveData.scores[2].clone();
        toMenu();
        // The loop thread is kept so that the test can wait for it to end after Exit.
        Thread loop = GameView.gameThread;
        press(UP, FIRE);
        waitFor(() -> !loop.isAlive());
        // A new start loads the classes afresh
        GameView.state = 0;
        GameView.frameCount = 0;
        view = start();
        assertFalse(view.saveData.firstLaunch);
        // Not a first launch, so the sound question is skipped and the game reaches the menu.
        waitFor(() -> GameView.state == 2);
        assertArrayEquals(settings, view.saveData.settings);
        assertArrayEquals(scores, view.saveData.scores[2]);
        press(FIRE);
        waitFor(() -> GameView.state == 6);
        // Story continues at the saved level 1 with the saved score, in the wood game.
        press(FIRE);
        waitFor(() -> GameView.state == 8);
        assertEquals(1, view.level);
        assertEquals(Consts.passTargets[0], view.score);
        assertEquals(1, view.gameMode);
    }
}
