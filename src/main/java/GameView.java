/*
 * Runs a three-mode handheld game as a fixed-rate loop on one background thread. run steps the
 * current screen (logo, splash, menu, play and so on) and calls refresh, and paintScreen draws
 * that same screen, so both read the same fields: state, subState, active, updating and painting.
 * keyPressed sends input to a per-screen handler, and every screen change goes through setState,
 * which swaps the loaded image group and works out layout values the first time. During play,
 * gameMode picks one update, paint and key method per mode. addScore drives practice stage rises
 * and story level passes, and endGame sends the final score to saveData.
 */
import java.util.Random;
import java.util.Vector;

/**
 * Runnable because run is the body of the single loop thread that the constructor starts; the loop
 * keeps going only while the running thread is the one held in gameThread.
 */
final class GameView extends GameCanvas implements Runnable {
    /**
     * Current screen, 0 to 9, as switched on in run, paintScreen and keyPressed; setState assigns
     * it last, after the new images are loaded.
     */
    public static int state = 0;

    /**
     * Static, so a second instance won't start a second loop; run exits as soon as this no longer
     * refers to the running thread.
     */
    public static Thread gameThread = null;

    /**
     * Frames since the last reset by setState, startGame or endGame; timed waits such as
     * toTicks(3500) in the intro or toTicks(4000) after the end banner count from those resets.
     */
    public static int frameCount = 0;

    /**
     * Milliseconds left in the current frame budget; it goes negative when a frame overruns, and
     * run then sleeps only 1 ms.
     */
    public static long sleepTime = 0;

    /**
     * When false, keyPressed drops input after the debug-key handling; it is cleared when lives or
     * time run out and when a story level is passed, and set again when play or the result screen
     * resumes.
     */
    public boolean active = true;

    /**
     * Gates refresh in run; setState clears it while images are swapped, and the splash clears it
     * once loading starts.
     */
    public boolean updating = true;

    /**
     * Raised for the length of paintScreen so run does not ask for another refresh while a paint
     * is in progress.
     */
    public boolean painting = false;

    public Random random = new Random( System.currentTimeMillis());

    /**
     * Top of the logo and sound-choice block; 0 means not yet computed, and it is worked out on
     * the first logo frame.
     */
    int logoY = 0;

    /**
     * Set by paintSplash once the splash image has been drawn; run waits for it before it starts
     * loading resources.
     */
    public boolean splashShown = false;

    long stateTimer = 0;

    /**
     * Maps a menu row to the action number that selectMenuItem switches on; here each row maps to
     * its own index.
     */
    public int[] menuItems = null;

    /**
     * Highlighted menu row; row 0 (resume play) is reachable only while inSubmenu is true.
     */
    public int menuIndex = 1;

    /**
     * True when the menu was opened from a running game; only then is the first menu entry drawn
     * and selectable.
     */
    public boolean inSubmenu = false;

    /**
     * Frame of the menu animation, picked from sheepFrames each frame in run.
     */
    int sheepFrame = 0;

    int sheepRow = 0;

    /**
     * Pairs of frames alternated every two frames; the row is re-rolled every 10 frames, and row
     * {6, 6} holds one still pose.
     */
    int[][] sheepFrames = {{0, 1},{3, 4},{6, 6},{7,8}};

    /**
     * Score table shown on the ranking screen; up to 2 it lists all scores of one table, above 2
     * it shows a single best score with a grade.
     */
    public int rankIndex = 0;

    /**
     * Ranking layout, computed on the first entry to state 3 (rankX still 0) by centring the rank
     * images on the screen.
     */
    public int rankX;

    public int rankY;

    public int rankLabelY;

    public int rank0X;

    public int rank0Y;

    public int rank0LabelY;

    /**
     * Help page, kept at 0 or 1 by helpKey and reset to 0 on entering the help screen.
     */
    public int helpPage = 0;

    int storyHeight;

    int storyY;

    /**
     * Phase within play: 0 setup, 1 intro banner, 2 playing, 3 end banner, 4 result menu, 5 pass
     * banner, 6 tool menu and 7 level-up banner; run, the paint methods and the key handlers all
     * branch on it.
     */
    public int subState = 0;

    public int score = 0;

    /**
     * Score when the current story level began; the level is passed once score minus this reaches
     * passTarget.
     */
    public int scoreAtPass = 0;

    /**
     * Story level, an index into Consts.passTargets; level % 3 picks the mode in story play.
     */
    public int level;

    /**
     * Row on the story select screen: 0 continues from saved progress, 1 starts anew, 2 returns to
     * the menu.
     */
    public int selectIndex = 0;

    public int passTarget = 0;

    /**
     * Grade frame of word2, from 0 to 4, shown on the story select screen once a round is over.
     */
    public int clearRank = 0;

    /**
     * Name of the image drawn during the pass banner, "pass" or "all_clear"; it is emptied after
     * an all-clear result is handled.
     */
    String clearText;

    /**
     * Lives in mode 0, held between 0 and 3; extra-life pickups never raise it past 3.
     */
    int lives = 3;

    /**
     * Counts frames only while subState is 2, so spawn timing and countdowns pause during banners
     * and menus.
     */
    public int tick = 0;

    /**
     * Practice stage, from 1 to maxStage; nextThreshold is the score that raises it, and stageStep
     * is how much that threshold grows per stage.
     */
    public int stage = 1;
    public int maxStage = 20;
    public int nextThreshold = 0;
    public int stageStep = 0;

    /**
     * Seconds left in modes 1 and 2; it drops by one every toTicks(1000) play ticks and is raised
     * by bonuses.
     */
    public int timeLeft;

    /**
     * Height of the board1 image, set on the first menu entry and used as the y of the timer
     * board.
     */
    int boardTopY;

    int gameMode;

    /**
     * Intro "go" banner position; goX0 and goY0 are its centred resting place, computed once in
     * setState(8).
     */
    int goX;

    int goY;

    int goX0;

    int goY0;

    /**
     * End banner position; endX0 and endY0 are its centred resting place, and it slides up from
     * the bottom edge.
     */
    int theEndX;

    int theEndY;

    int endX0;

    int endY0;

    /**
     * Level-up and pass banners slide up from getHeight() to these centred targets.
     */
    int levelupY;

    int levelupTargetY;

    int passY;

    int passTargetY;

    /**
     * Vertical offset that centres a word1 frame inside a board9 row; 0 means not yet computed.
     */
    int textOffsetY;

    /**
     * Floating score text: set with a 6-frame life, and run moves it up by unitSize / 2 each frame
     * until the timer runs out.
     */
    String popupText;

    int popupX;

    int popupY;

    int popupColor = 0;

    int popupTimer = 0;

    /**
     * Second floating text, right-aligned to the screen edge, used for the combo time bonus; it
     * rises the same way as the popup.
     */
    String toastText;

    int toastX;

    int toastY;

    int toastColor = 0;

    int toastTimer = 0;

    /**
     * The four spawn points of mode 0, rebuilt by each startGame.
     */
    Bird[] birds = null;

    /**
     * Index into Consts.waypointTable that places the player sprite; climbing sets it through
     * columnPlaces, and LEFT or RIGHT at either end picks a side place.
     */
    int sheepPos = 0;

    /**
     * Climb position from 0 to 4; stepping past either end clamps it and stops the climb.
     */
    int column = 0;

    /**
     * 0 after LEFT, 1 after RIGHT; it selects the side offsets for the egg, bomb and popup
     * drawing.
     */
    int eggSlot = 0;

    /**
     * Timed sequence of mode 0: 0 idle, 1 holding a result until eggTimer runs out, 2 showing the
     * bomb after a loss, 3 recovering; birds update only in states 0 and 1.
     */
    public int eggState = 0;

    /**
     * Added to the sprite's base frame from waypointTable; 1 also makes paintEggMode draw the egg.
     */
    public int eggFrame = 0;

    public int eggTimer = 0;

    /**
     * Result waiting to be applied in mode 0: -1 none, 0 and 2 add points, 1 takes a life, 3 gives
     * a life or points; updateEggMode applies it and resets it to -1.
     */
    public int pendingAction = -1;

    /**
     * Place and side used by showPopup to position text over the player.
     */
    public int catchPlace = 0;

    public int catchSlot = 0;

    /**
     * Loads the save data before starting the thread, so run and the first logo frame already see
     * the stored settings and the firstLaunch flag.
     */
    public GameView(Game game) {


        super(game);

		saveData = new SaveData(this, 4, 5, 3, 2, 5);
		saveData.load();

        menuItems = new int[]{0, 1, 2, 3, 4, 5, 6};
        // The thread starts only if none is held yet; any failure to start is swallowed, which
        // leaves no loop running.
        try {
            if (gameThread == null) {
                gameThread = new Thread(this);
                gameThread.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds points to the score and shows them as a popup, then checks for a practice stage rise
     * and a story level pass. Points are multiplied by 10 while debug option 0 is on, so 15 points
     * add and show as +150. The popup is placed per mode: over the player in mode 0, at a fixed
     * spot coloured by variant in mode 1, and at the hook in mode 2, where rock type 4 gets its
     * own colour.
     */
    public final void addScore(int points) {
        int gained = points * (cheatEnabled[0] ? 10 : 1);
        score += gained;
        switch (gameMode) {
            case 0:
                showPopup("+" + gained, 16750080);
                break;
            case 1:
                showPopupAt("+" + gained, Consts.spacingPair[0], Consts.margins[1], colors[variant]);
                break;
            case 2:
                showPopupAt("+" + gained, catchX, catchY, caughtRock == 4 ? 16711680 : 16750080);
                break;
        }
        // Practice mode: raise the stage once the next score threshold is reached
        if (stage < maxStage && score >= nextThreshold && saveData.settings[2] == 0) {
            stage++;
            if (stage > maxStage) {
                stage = maxStage;
            }
            // Each new threshold counts from the current score. For example, with a first
            // threshold of 100 and a stageStep of 50, reaching stage 3 at a score of 260 sets the
            // next target to 260 + 100 + 2 * 50 = 460.
            nextThreshold = score + Consts.stageThresholds[gameMode][0] + (stage - 1) * stageStep;
            levelIndex = stage - 1;
            switch (gameMode) {
                case 0:
                    // levelIndex is stage - 1, so this reads stageTable row stage - 2; stage 2
                    // reads row 0. A climb step of 4 also drops Bird.frameDelay from the 3 set in
                    // startGame to 2.
                    stepSize = stageTable[levelIndex - 1][2];
                    if (stepSize == 4) {
                        Bird.frameDelay = 2;
                    }
                    break;
                case 1:
                    // A larger divisor makes the combo time bonus less frequent as stages rise,
                    // and every stage rise gives 10 more seconds.
                    comboBonusDiv = 5 + stage;
                    showPopupAt("+10s", Consts.margins[0], Consts.margins[1], 16711680);
					timeLeft += 10;
                    break;
                case 2:
                    // Pulls the rope back to its shortest straight length and drops any caught
                    // rock, then shows the level-up banner; run's subState 7 branch later adds 40
                    // seconds and lays out new rocks.
                    caughtRock = 0;
                    hookState = 0;
                    strengthTimer = 0;
                    ropeLength = ropeMinLen;
                    ropeTipX = Consts.borderPair[0];
                    ropeTipY = Consts.borderPair[1] + ropeLength;
                    catchX = Consts.borderPair[0] - halfCatchW;
                    catchY = Consts.borderPair[1] + ropeLength;
                    subState = 7;
                    break;
            }
        }
        // Story pass check: points gained since the level began against that level's target. Input
        // is blocked while the pass banner plays, and passing the last level also sends the total
        // to score table 3 and sets the all-clear banner.
        if (saveData.settings[2] == 1 && score - scoreAtPass >= passTarget) {
            subState = 5;
            int nextLevel = level + 1;
            active = false;
            if (nextLevel == Consts.passTargets.length) {
                saveData.submitScore(3, score);
                clearText = "all_clear";
            } else {
                clearText = "pass";
            }
        }
    }

    /**
     * Centres the text in a box of width Consts.sizeLimits[3] that starts at the player's waypoint
     * plus a per-side offset, so different text widths stay centred above the sprite.
     */
    public final void showPopup(String text, int color) {
        popupText = text;
        popupTimer = 6;
        popupColor = color;
        popupX = Consts.waypointTable[catchPlace][0] + Consts.sizeLimits[catchSlot] + (Consts.sizeLimits[3] - font.stringWidth(text)) / 2;
        popupY = Consts.waypointTable[catchPlace][1] + Consts.sizeLimits[2];
    }

    public final void showPopupAt(String text, int x, int y, int color) {
        popupText = text;
        popupTimer = 6;
        popupColor = color;
        popupX = x;
        popupY = y;
    }

    /**
     * Right-aligns the text to the screen edge and places it one text unit plus 4 pixels above
     * Consts.margins[1].
     */
    public final void showToast(String text, int color) {
        toastText = text;
        toastTimer = 6;
        toastColor = color;
        toastX = getWidth() - font.stringWidth(text);
        toastY = Consts.margins[1] - unitSize - 4;
    }

    /**
     * Converts milliseconds to whole frames with integer division; with a frameTime of 100, 1500
     * ms gives 15 frames. Callers divide by or take the remainder of the result, so millis must be
     * at least frameTime.
     */
    public final int toTicks(int millis) {
        return millis / (int) frameTime;
    }

    /**
     * Loop body of the game thread: one pass per frame steps the current screen's logic,
     * refreshes, counts the frame, then sleeps until the next frame is due. Exceptions are printed
     * and the loop carries on with the next frame.
     */
    public final void run() {
        initCanvas();
        long nextFrame = System.currentTimeMillis();
        Thread current = Thread.currentThread();
        while (current == gameThread) {
            try {
                switch (state) {
                    case 0:
                        if (logoY == 0) {
                            // Centres the logo, a 30-pixel gap and the sound-choice image as one
                            // block.
                            logoY = (getHeight() - (imageHeight("0logo") + 30 + imageHeight("0sound"))) / 2;
                        }
                        // Later launches skip ahead after 1.5 seconds; on first launch the screen
                        // waits for FIRE in logoKey.
                        if (frameCount >= toTicks(1500) && !saveData.firstLaunch) {
								setState(1);
							}
                        break;
                    case 1:
                        // Starts loading once, after the splash has been painted; clearing
                        // updating stops refreshes during the load and also keeps this branch from
                        // running again.
                        if (!resourcesLoaded && splashShown && updating) {
                            stateTimer = System.currentTimeMillis();

                            playSound(2);
                            updating = false;
                            startLoading();
                        }
                        if ((splashDone) && (resourcesLoaded) &&
                                (System.currentTimeMillis() - stateTimer >= 0)) {
                            // Set back on after setState, which turns updating on itself, so menu
                            // drawing resumes.
                            setState(2);

                            updating = true;
                        }
                        break;
                    case 2:
                        // Repeat the held key in the menu
                        if ((keyHeld) && (frameCount - lastKeyTick > 2)) {
                            // With the test above, a held key repeats every third frame.
                            menuKey(lastKey);
                            lastKeyTick = frameCount;
                        }
                        if (frameCount % 10 == 0) {
                            sheepRow = randomInRange(0, 3);
                        }
                        // (frameCount / 2 % 2) alternates between the row's two frames every two
                        // frames.
                        sheepFrame = sheepFrames[sheepRow][(frameCount / 2 % 2)];
                        break;
                    case 8:
                        // Only the active mode's update runs; run then handles the shared floating
                        // texts and banners below.
                        switch (gameMode) {
                            case 0:
                                updateEggMode();
                                break;
                            case 1:
                                updateWoodMode();
                                break;
                            case 2:
                                updateMineMode();
                                break;
                        }
                        if (popupTimer > 0) {
                            popupY -= unitSize / 2;
                            popupTimer -= 1;
                        }
                        if (toastTimer > 0) {
                            toastY -= unitSize / 2;
                            toastTimer -= 1;
                        }
                        if (subState == 2) {
                            tick += 1;
                        }
                        // Result animation for tiers 0 and 2: animFrame steps from 1 to 4 every
                        // third frame and wraps to 1, and paintGame draws that many pieces.
                        if (subState == 4) {
                            switch (rankTier) {
                                case 0:
                                case 2:
                                    if (frameCount % 3 == 0) {
                                        animFrame += 1;
                                    }
                                    if (animFrame > 4) {
                                        animFrame = 1;
                                    }
                                    break;
                            }
                        }
                        if (subState == 5) {
                            if (passY > passTargetY) {
                                // Slides the banner up by passTargetY / toTicks(2000) pixels per
                                // frame and snaps it to the target once it would pass; with a
                                // target of 100 and 20 frames per 2 seconds it moves 5 pixels a
                                // frame.
                                passY -= passTargetY / toTicks(2000);
                            } else {
                                passY = passTargetY;
                            }
                            // Waits until the banner is in place and frameCount, counted from its
                            // last reset, passes 5 seconds' worth of frames.
                            if ((passY == passTargetY) && (frameCount > toTicks(5000))) {
                                level += 1;
                                scoreAtPass = score;
                                // Remaining levels restart play at once with the new level; after
                                // the last one the game returns to the story select screen with
                                // the round result.
                                if (level < Consts.passTargets.length) {
                                    startGame();
                                } else {
                                    // An all-clear result shows the top grade, 0, and empties the
                                    // banner name.
                                    if (clearText.equals("all_clear")) {
                                        clearRank = 0;
                                        clearText = "";
                                    }
                                    active = true;

                                    roundOver = true;
                                    selectIndex = 0;
                                    setState(6);
                                }
                            }
                        }
                        // After the end banner has risen and 4 seconds have passed since endGame,
                        // practice play goes to the result menu in subState 4, and story play gets
                        // a grade and goes back to the story select screen.
                        if (subState == 3) {
                            if (theEndY > endY0) {
                                theEndY -= (endY0 / toTicks(2000));
                            } else {
                                theEndY = endY0;
                            }
                            if (frameCount >= toTicks(4000)) {
                                active = true;
                                if (saveData.settings[2] == 0) {
                                    frameCount = 0;
                                    animFrame = 1;
                                    stage = 1;
                                    subState = 4;
                                } else {
                                    // Grades a story score against four ascending cut-offs; a
                                    // score at or above gradeScores[1] but below gradeScores[2]
                                    // gets grade 2.
                                    if (score < Consts.gradeScores[0]) {
                                        clearRank = 4;
                                    } else if (score < Consts.gradeScores[1]) {
                                        clearRank = 3;
                                    } else if (score < Consts.gradeScores[2]) {
                                        clearRank = 2;
                                    } else if (score < Consts.gradeScores[3]) {
                                        clearRank = 1;
                                    } else {
                                        clearRank = 0;
                                    }
                                    roundOver = true;
                                    selectIndex = 0;
                                    setState(6);
                                }
                            }
                        }
                        // Mine level-up: the banner slides in like the pass banner, then play
                        // resumes with 40 more seconds and a new rock layout for the raised stage.
                        if (subState == 7) {
                            if (levelupY > levelupTargetY) {
                                levelupY -= levelupTargetY / toTicks(2000);
                            } else {
                                levelupY = levelupTargetY;
                            }
                            if ((levelupY == levelupTargetY) && (frameCount > toTicks(5000))) {
                                hookState = 0;
                                caughtRock = 0;
                                showPopupAt("+" + 40, Consts.ratioPair[0], Consts.paddingPair[1], 16711680);
                                timeLeft += 40;
                                spawnRocks();
                                subState = 2;
                            }
                        }
                        break;
                }
                // Skipped while a paint is running or a state change is in progress.
                if ((updating) && (!painting)) {
                    refresh();
                }

                frameCount += 1;

                // Keep a steady frame rate; resync when too far behind or ahead
                nextFrame += frameTime;
                sleepTime = nextFrame - System.currentTimeMillis();
                // If the loop has drifted more than one frame from the schedule, the schedule
                // restarts from now instead of rushing to catch up. With a frameTime of 100, a 350
                // ms frame gives a sleepTime of -250, so the next frame is scheduled from the
                // current time.
                if (Math.abs(sleepTime) > frameTime) {
                    nextFrame = System.currentTimeMillis();
                }
                // Sleeps at least 1 ms even when late, so the loop always gives up the processor.
                Thread.sleep(Math.max(1L, sleepTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mode 0 logic. In subState 1 the intro banner slides in and then bobs until 3.5 seconds have
     * passed, and then play and music start. In subState 2 it updates the birds, starts new ones
     * on a random delay, applies results held in pendingAction through the eggState timer
     * sequence, moves the player along the columns and ends the game when no lives are left.
     */
    public final void updateEggMode() {
        switch (subState) {
            case 1:
                // The banner moves (width + goX0) / toTicks(1500) pixels per frame from its
                // off-screen start at minus its width, so it arrives in about 1.5 seconds; with a
                // width of 60, goX0 of 90 and 15 frames that is 10 pixels a frame, then a final
                // snap to goX0.
                if (goX < goX0 - (imageWidth("go") + goX0) / toTicks(1500)) {
                    goX += (imageWidth("go") + goX0) / toTicks(1500);
                } else if (goX < goX0) {
                    goX = goX0;
                } else if (goX == goX0) {
                    // frameCount % 3 - 1 cycles -1, 0, 1, so the resting banner bobs 10 pixels up
                    // and down.
                    goY = goY0 + (frameCount % 3 - 1) * 10;
                }
                if (frameCount >= toTicks(3500)) {
                    subState = 2;
                    active = true;

                    playMusic(0, -1);
                }
                break;
            case 2:
                if (eggState <= 1) {
                    for (int i = 0; i < birds.length; i++) {
                        birds[i].update();
                    }
                }
                // When the delay runs out, the next delay is drawn from the stage row's minimum
                // and maximum, for example 10 to 30 ticks for row {10, 30, 1}. One of the four
                // birds is picked at random, and it starts only if it is idle, so a busy pick
                // skips this spawn.
                if (lastSpawnStep + spawnDelay == tick) {
                    lastSpawnStep = tick;
                    spawnDelay = randomInRange(stageTable[levelIndex][0], stageTable[levelIndex][1]);

                    int birdIndex = randomInRange(0, 3);
                    if (birds[birdIndex].state == 0) {
                        birds[birdIndex].setState(1);
                    }
                    spawnStep = tick;
                }
                // A result that arrives outside eggState 1 is applied at once; inside eggState 1
                // it waits for the timer branch below.
                if ((pendingAction >= 0) && (eggState != 1)) {
                    switch (pendingAction) {
                        case 0:
                            addScore(Consts.eggPoints[pendingAction]);
                            break;
                        case 1:
                            // Taking the last life blocks input at once, and lives never go below
                            // 0.
                            lives -= 1;
                            if (lives <= 0) {
                                if (lives == 0) {
                                    active = false;
                                }
                                lives = 0;
                            }
                            break;
                        case 2:
                            addScore(Consts.eggPoints[pendingAction]);
                            break;
                        case 3:
                            // An extra life only up to 3; at full lives the pickup scores its
                            // points instead.
                            if (lives < 3) {
                                showPopup("+1 Life", 16750080);
                                lives += 1;
                            } else {
                                addScore(Consts.eggPoints[pendingAction]);
                            }
                            break;
                    }
                    pendingAction = -1;
                }
                // Timer chain: state 1 either starts a loss (state 2 with the bomb for 3 frames,
                // then state 3 on frame 2 for 4 frames, then idle) or applies the held points or
                // life and goes idle.
                if ((eggTimer > 0) && (eggState > 0)) {
                    eggTimer -= 1;
                    if (eggTimer <= 0) {
                        switch (eggState) {
                            case 1:
                                if (pendingAction == 1) {
                                    eggState = 2;
                                    eggFrame = 0;
                                    eggTimer = 3;
                                    lives -= 1;
                                    if (lives <= 0) {
                                        active = false;
                                    }
                                    showPopup("-1 Life", 16711680);
                                    if (lives <= 0) {
                                        lives = 0;
                                    }
                                } else {
                                    eggState = 0;
                                    eggFrame = 0;
                                    switch (pendingAction) {
                                        case 0:
                                            addScore(Consts.eggPoints[pendingAction]);
                                            break;
                                        case 2:
                                            addScore(Consts.eggPoints[pendingAction]);
                                            break;
                                        case 3:
                                            if (lives < 3) {
                                                showPopup("+1 Life", 16750080);
                                                lives += 1;
                                            } else {
                                                addScore(Consts.eggPoints[pendingAction]);
                                            }
                                            break;
                                    }
                                }
                                pendingAction = -1;
                                break;
                            case 2:
                                eggState = 3;
                                eggFrame = 2;
                                eggTimer = 4;
                                break;
                            case 3:
                                eggState = 0;
                                eggFrame = 0;
                                break;
                        }
                    }
                }
                // Climbs stepSize columns per frame. With a step of 2 from column 0 the player is
                // at column 2, then column 4, and the next step overshoots, clamps to 4 and stops
                // without moving the sprite again.
                if (climbingUp) {
                    eggFrame = 0;
                    column += stepSize;
                    if (column <= 4) {
                        sheepPos = columnPlaces[column];
                    } else {
                        column = 4;
                        climbingUp = false;
                    }
                }
                if (climbingDown) {
                    eggFrame = 0;
                    column -= stepSize;
                    if (column >= 0) {
                        sheepPos = columnPlaces[column];
                    } else {
                        column = 0;
                        climbingDown = false;
                    }
                }
                // Debug option 3 keeps the game running with no lives left.
                if ((lives <= 0) &&
                        (!cheatEnabled[3])) {
                    active = false;
                    endGame();
                }
                break;
        }
    }

    /**
     * Mode 1 logic: the intro banner drops from above, then the clock counts down while the pose
     * walks through a fixed timing pattern that FIRE is judged against in woodModeKey; after a hit
     * or miss pose has been held, a new target variant is rolled.
     */
    public final void updateWoodMode() {
        switch (subState) {
            case 1:
                if (goY < goY0) {
                    // Drops the banner by a tenth of (its height + goY0) per frame, so it lands in
                    // about 10 frames.
                    goY += (imageHeight("go") + goY0) / 10;
                } else {
                    goY = goY0;
                }
                if (frameCount >= toTicks(3500)) {
                    subState = 2;
                    active = true;

                    playMusic(0, -1);
                }
                break;
            case 2:
                // Counts down one second every toTicks(1000) play ticks; reaching 0 blocks input,
                // and the check further down ends the round.
                if ((timeLeft > 0) && (tick % toTicks(1000) == 0)) {
                    timeLeft -= 1;
                    if (timeLeft <= 0) {
                        active = false;
                    }
                }
                // Poses 0 to 3 follow patternSteps {0, 1, 4, 10}: pose 1 at tick 0, pose 2 at tick
                // 1 and pose 3 at tick 4; at tick 10 the index would pass the end, so it is
                // clamped and the pose stays at 3.
                if (poseState <= 3) {
                    if (patternTick == patternSteps[patternIndex]) {
                        patternIndex += 1;
                        if (patternIndex >= patternSteps.length) {
                            patternIndex = (patternSteps.length - 1);
                        }
                        poseState = patternIndex;
                    }
                    patternTick += 1;
                } else {
                    // Poses 4 and up are hit or miss poses held for poseTimer frames, after which
                    // the pattern restarts from pose 0.
                    if (poseTimer > 0) {
                        poseTimer -= 1;
                    } else {
                        if (poseState <= 6) {
                            int roll;
                            // A roll of 1 to 10 gives variant 0 for 1 to 6, variant 1 for 7 to 9
                            // and variant 2 for 10. It is rolled only for pose values up to 6, so
                            // misses on variants 1 and 2 (poses 7 and 8) keep the same variant.
                            if ((roll = randomInRange(1, 10)) <= 6) {
                                variant = 0;
                            } else if (roll <= 9) {
                                variant = 1;
                            } else {
                                variant = 2;
                            }
                        }
                        flashFrames = 0;
                        poseState = 0;
                    }
                }
                if ((timeLeft <= 0) &&
                        (!cheatEnabled[3])) {
                    endGame();
                }
                break;
        }
    }

    /**
     * Mode 2 logic: after the intro banner, the clock counts down and rocks and timers update. A
     * thrown tool travels down the rope, and the hook swings, extends and retracts, grabbing the
     * first rock it touches. Landing a rock scores it and updates the per-type counts, and the
     * round ends when time runs out or, on the top stage, when all the counted rock types are
     * cleared.
     */
    public final void updateMineMode() {
        switch (subState) {
            case 1:
                if (goY < goY0) {
                    goY += (imageHeight("go") + goY0) / 10;
                } else {
                    goY = goY0;
                }
                if (frameCount >= toTicks(3500)) {
                    subState = 2;
                    active = true;

                    playMusic(0, -1);
                }
                break;
            case 2:
                if ((timeLeft > 0) && (tick % toTicks(1000) == 0)) {
                    timeLeft -= 1;
                    if (timeLeft <= 0) {
                        active = false;
                    }
                }
                for (int i = 0; i < rocks.size(); i++) {
                    ((Rock) rocks.elementAt(i)).update();
                }
                if (strengthTimer > 0) {
                    strengthTimer -= 1;
                }
                if (bombTimer > 0) {
                    bombTimer -= 1;
                }
                // The thrown tool travels along the rope and blows up the caught rock
                if (toolActive) {
                    toolPath += lengthScale[1];
                    // Points along the rope are the pivot Consts.borderPair plus length times
                    // Trig.cos or Trig.sin of ropeAngle, divided by 10000, and centred by
                    // subtracting half the sprite size.
                    toolX = Consts.borderPair[0] + toolPath * Trig.cos(ropeAngle) / 10000 - frameWidth("m3_tools") / 2;
                    toolY = Consts.borderPair[1] + toolPath * Trig.sin(ropeAngle) / 10000 - frameHeight("m3_tools") / 2;
                    // At the rope's end the tool drops the caught rock, pulls the rope back at the
                    // fastest speed and leaves a bomb image centred where the tool stopped for
                    // bombTimer frames.
                    if (toolPath >= ropeLength) {
                        toolActive = false;
                        caughtRock = 0;
                        toolPath = 0;
                        bombTimer = 1;
                        ropeVelocity = (-lengthScale[6]);
                        toolX += (frameWidth("m3_tools") - imageWidth("m1_bomb")) / 2;
                        toolY += (frameHeight("m3_tools") - imageHeight("m1_bomb")) / 2;
                    }
                    // While the tool is in flight the hook is held in the swing state, so no
                    // reeling step runs.
                    hookState = 0;
                }
                // Hook states: 0 swinging, 1 extending or retracting, 2 holding a landed rock
                // until its score popup ends.
                switch (hookState) {
                    case 0:
                        if (swingTick % swingPeriod == swingPeriod - 1) {
                            ropeLinkIndex += ropeDir;
                            // Each swing step moves 11 degrees: link 0 is 156 degrees, link 6 is
                            // 90 degrees and link 12 is 24 degrees, and the direction flips at
                            // both ends of the 13 links.
                            ropeAngle = 156 - this.ropeLinkIndex * 11;
                            ropeTipX = Consts.borderPair[0] + ropeLength * Trig.cos(ropeAngle) / 10000;
                            ropeTipY = Consts.borderPair[1] + ropeLength * Trig.sin(ropeAngle) / 10000;
                            catchX = Consts.borderPair[0] + (ropeLength + halfCatchW) * Trig.cos(ropeAngle) / 10000 - halfCatchW;
                            catchY = Consts.borderPair[1] + (ropeLength + halfCatchH) * Trig.sin(ropeAngle) / 10000 - halfCatchH;
                            if (ropeLinkIndex == ropeLinks - 1) {
                                ropeDir = -1;
                            }
                            if (ropeLinkIndex == 0) {
                                ropeDir = 1;
                            }
                        }
                        swingTick += 1;
                        break;
                    case 1:
                        if (hookTick % hookPeriod == hookPeriod - 1) {
                            // Each reeling step adds ropeVelocity to the length and moves the tip
                            // and the catch box along ropeAngle.
                            ropeLength += ropeVelocity;
                            ropeTipX = Consts.borderPair[0] + ropeLength * Trig.cos(ropeAngle) / 10000;
                            ropeTipY = Consts.borderPair[1] + ropeLength * Trig.sin(ropeAngle) / 10000;
                            ropeEndX = Consts.borderPair[0] + (ropeLength + halfCatchW) * Trig.cos(ropeAngle) / 10000;
                            ropeEndY = Consts.borderPair[1] + (ropeLength + halfCatchH) * Trig.sin(ropeAngle) / 10000;
                            catchX = ropeEndX - halfCatchW;
                            catchY = ropeEndY - halfCatchH;
                            if (ropeVelocity >= 0) {
                                // Only while extending: the first rock whose box meets the catch
                                // box is taken off the field, and the retract speed comes from its
                                // type, or is the fastest while the strength timer runs.
                                for (int i = 0; i < rocks.size(); i++) {
                                    Rock rock = (Rock) rocks.elementAt(i);
                                    if (rock.intersects(new int[]{catchX, catchY, frameWidth("m3_catch"), frameHeight("m3_catch")})) {
                                        caughtRock = rock.type;
                                        ropeVelocity = (strengthTimer > 0 ? -lengthScale[6] : -lengthScale[caughtRock]);
                                        rocks.removeElement(rock);
                                        break;
                                    }
                                }
                            }
                            // An empty hook that reaches the bottom of the screen turns back at
                            // the fastest speed.
                            if ((caughtRock == 0) && (ropeLength >= getHeight() - Consts.borderPair[1])) {
                                ropeVelocity = (-lengthScale[6]);
                            }
                            if (caughtRock > 0) {
                                rockX = ropeEndX - imageWidth("m3_rock" + caughtRock) / 2;
                            }
                            // Within one step of the shortest length the rope snaps to it and
                            // stops; a carried rock then scores its points and moves the hook to
                            // state 2, while an empty hook goes back to swinging.
                            if ((ropeVelocity < 0) && (ropeLength - ropeMinLen <= Math.abs(ropeVelocity))) {
                                ropeLength = ropeMinLen;
                                ropeVelocity = 0;
                                if (caughtRock > 0) {
                                    hookState = 2;
                                    addScore(Consts.rockPoints[(caughtRock - 1)]);
                                } else {
                                    hookState = 0;
                                }
                            }
                        }
                        hookTick += 1;
                        break;
                    case 2:
                        // Timed off the popup that addScore has just set to 6: at 5 the rope and
                        // rock positions are redrawn at the shortest length once, and at 0 the
                        // rock is counted off.
                        if (popupTimer == 5) {
                            ropeTipX = Consts.borderPair[0] + ropeLength * Trig.cos(ropeAngle) / 10000;
                            ropeTipY = Consts.borderPair[1] + ropeLength * Trig.sin(ropeAngle) / 10000;
                            ropeEndX = Consts.borderPair[0] + (ropeLength + halfCatchW) * Trig.cos(ropeAngle) / 10000;
                            ropeEndY = Consts.borderPair[1] + (ropeLength + halfCatchH) * Trig.sin(ropeAngle) / 10000;
                            catchX = ropeEndX - halfCatchW;
                            catchY = ropeEndY - halfCatchH;
                            if (caughtRock > 0) {
                                rockX = ropeEndX - imageWidth("m3_rock" + caughtRock) / 2;
                            }
                        }
                        if (popupTimer == 0) {
                            rockCounts[(caughtRock - 1)] -= 1;
                            int remaining = 0;
                            // Rock type 4, at index 3, is left out of the remaining count, so it
                            // never holds up the end of the top stage.
                            for (int k = 0; k < rockCounts.length; k++) {
                                if (k != 3) {
                                    remaining += rockCounts[k];
                                }
                            }
                            if ((stage == maxStage) && (remaining == 0)) {
                                endGame();
                            }
                            hookState = 0;
                            caughtRock = 0;
                        }
                        break;
                }
                if ((timeLeft <= 0) &&
                        (!cheatEnabled[3])) {
                    active = false;

                    endGame();
                }
                break;
        }
    }

    /**
     * Draws the current screen, then a text marker at the top left for each debug option that is
     * on, one text row apart; any paint exception is swallowed, and the painting flag is always
     * cleared.
     */
    public final void paintScreen() {
        try {
            painting = true;
            switch (state) {
                case 0:
                    paintLogo();
                    break;
                case 1:
                    paintSplash();
                    break;
                case 2:
                    paintMenu();
                    break;
                case 3:
                    paintRanking();
                    break;
                case 4:
                    paintHelp();
                    break;
                case 5:
                    paintGameSelect();
                    break;
                case 6:
                    paintStorySelect();
                    break;
                case 7:
                    paintStory();
                    break;
                case 8:
                    paintGame();
                    break;
                case 9:
                    paintAbout();
                    break;
            }
            if (cheatEnabled[0]) {
                drawText("d1:", 0, 0, 16777215, 0);
            }
            if (cheatEnabled[1]) {
                drawText("d3:", 0, unitSize, 16777215, 0);
            }
            if (cheatEnabled[2]) {
                drawText("d7:", 0, unitSize * 2, 16777215, 0);
            }
            if (cheatEnabled[3]) {
                drawText("d9:", 0, unitSize * 3, 16777215, 0);
            }
        } catch (Exception e) {
        } finally {
            painting = false;
        }
    }

    /**
     * After a finished story round, the header shows the score and the clearRank grade; otherwise
     * it shows the story banner on a board8 box. Three option rows follow, and the selected row's
     * label is drawn 19 pixels in from the board's left instead of centred, with an arrow at that
     * row.
     */
    public final void paintStorySelect() {
        drawImage("bg", 0, 0);
        int top;
        if (roundOver) {
            drawHCentered("practice", 0);
            int practiceH = imageHeight("practice");
            int overX = drawHCentered("over1", practiceH);
            drawNumber(score, overX + Consts.roundScoreOffset[0], practiceH + Consts.roundScoreOffset[1], 0, false);
            int gradeY = practiceH + imageHeight("over1");
            drawFrameHCentered("word2", gradeY, clearRank);
            top = gradeY + (frameHeight("word2") +
                    5);
        } else {
            drawBox("board8", 0, 0, getWidth(), imageHeight("story1"), 0);
            drawHCentered("story1", 0);
            top = 0 + (imageHeight("story1") +
                    5);
        }
        int rowH = imageHeight("board9");
        int boardX = centerOffset(0, getWidth(), imageWidth("board9"));
        for (int row = 0; row < 3; row++) {
            drawHCentered("board9", top + row * rowH);
            if (selectIndex == row) {
                drawFrame("word1", boardX + 19, top + textOffsetY + row * rowH, row);
            } else {
                drawFrameHCentered("word1", top + textOffsetY + row * rowH, row);
            }
        }
        drawImage("m3_arr", boardX + Consts.arrowOffset[0], top + selectIndex * rowH + Consts.arrowOffset[1]);
    }

    /**
     * Shows the three mode choices with the chosen mode (settings[1]) on board7, and draws that
     * mode's character, plus a cart for mode 2.
     */
    public final void paintGameSelect() {
        drawImage("bg", 0, 0);
        drawHCentered("top", 1);
        int mode = saveData.settings[1];
        drawFrame("m" + (mode + 1) + "_sheep", Consts.layoutRowsC[mode][0], Consts.layoutRowsC[mode][1], 0);
        if (mode == 2) {
            drawFrame("m3_car", Consts.layoutRowsC[mode][2], Consts.layoutRowsC[mode][3], 0);
        }
        for (int j = 0; j < 3; j++) {
            drawImage(j == mode ? "board7" : "board6", Consts.layoutRowsB[j][0], Consts.layoutRowsB[j][1]);
            drawImage("select" + (j + 1), Consts.layoutRowsA[j][0], Consts.layoutRowsA[j][1]);
        }
    }

    /**
     * Until the logo image is loaded, shows a text notice on a solid background. On first launch
     * it also draws the sound choice: the box sits 55 pixels further right when settings[0] is 0
     * than when it is 1.
     */
    public final void paintLogo() {
        if (images.get("0logo.png") != null) {
            setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            if (saveData.firstLaunch) {
                drawHCentered("0logo", logoY);
                int soundY = logoY + (imageHeight("0logo") +
                        30);
                int soundX = drawHCentered("0sound", soundY);
                setColor(65535);
                graphics.drawRect(soundX + Consts.soundBoxOffset[0] + (saveData.settings[0] + 1) % 2 * 55, soundY + Consts.soundBoxOffset[1], Consts.soundBoxSize[0], Consts.soundBoxSize[1]);
            } else {
                drawCentered("0logo");
            }
        } else {
            String message = "資料載入中，請稍候...";
            setFont(1);
            int width = font.stringWidth(message) + 2;
            setColor(26265);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            drawString(message, (getWidth() - width) / 2, this.getHeight() * 4 / 5, 16777215);
        }
    }

    /**
     * Draws nothing until the splash image is loaded, so splashShown and the load in run wait for
     * it.
     */
    public final void paintSplash() {
        if (images.get("1splash.png") != null) {
            setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            drawCentered("1splash");
            splashShown = true;
        }
    }

    /**
     * Tables 0 to 2 list saveData.scoreCount scores 14 pixels apart; later tables show only the
     * top score and grade it with the same cut-offs that run uses for story rounds.
     */
    protected final void paintRanking() {
        drawImage("bg", 0, 0);
        if (rankIndex <= 2) {
            drawBox("board8", rankX, rankY, imageWidth("rank"), imageHeight("rank"), 0);
            drawCentered("rank");
            drawHCentered("rank1", rankLabelY);
            drawFrameHCentered("word3", rankY + 12, rankIndex);
            for (int i = 0; i < saveData.scoreCount; i++) {
                drawNumber(saveData.scores[rankIndex][i], rankX + Consts.rankScoreOffset[0], rankY + Consts.rankScoreOffset[1] + i * 14, 0, false);
            }
        } else {
            drawBox("board8", rank0X, rank0Y, imageWidth("rank0"), imageHeight("rank0"), 0);
            drawCentered("rank0");
            drawHCentered("rank1", rank0LabelY);
            drawFrameHCentered("word3", rank0Y + 14, rankIndex);
            int best = saveData.scores[rankIndex][0];
            int grade = 0;
            if (best < Consts.gradeScores[0]) {
                grade = 4;
            } else if (best < Consts.gradeScores[1]) {
                grade = 3;
            } else if (best < Consts.gradeScores[2]) {
                grade = 2;
            } else if (best < Consts.gradeScores[3]) {
                grade = 1;
            } else {
                grade = 0;
            }
            drawFrameHCentered("word2", rank0Y + 34, grade);
            drawNumber(best, rank0X + Consts.storyRankScoreOffset[0], rank0Y + Consts.storyRankScoreOffset[1], 0, false);
        }
    }

    /**
     * Draws the mode screen, then the floating texts and any pass or level-up banner on top. In
     * subState 4 the result screen covers everything: the score, a picture chosen by rankTier with
     * its animation, and a two-row menu with an arrow at menuCursor.
     */
    protected final void paintGame() {
        switch (gameMode) {
            case 0:
                paintEggMode();
                break;
            case 1:
                paintWoodMode();
                break;
            case 2:
                paintMineMode();
        }
        if (popupTimer > 0) {
            drawText(popupText, popupX, popupY, 0, popupColor);
        }
        if (toastTimer > 0) {
            drawText(toastText, toastX, toastY, 0, toastColor);
        }
        if (subState == 5) {
            drawHCentered(clearText, passY);
        }
        if (subState == 7) {
            drawHCentered("levelup", levelupY);
        }
        if (subState == 4) {
            drawImage("bg", 0, 0);
            int overX = drawHCentered("over1", Consts.statusPositions[0]);
            drawNumber(score, overX + Consts.overScoreOffset[0], Consts.statusPositions[0] + Consts.overScoreOffset[1], 0, false);
            int pictureY = Consts.statusPositions[0] + imageHeight("over1") + Consts.statusPositions[1];
            int pictureX = drawFrameHCentered("over2", pictureY, rankTier);
            switch (rankTier) {
                case 0:
                    for (int m = 0; m < animFrame; m++) {
                        drawImage("over3", pictureX + Consts.spawnGrid[rankTier][m][0], pictureY + Consts.spawnGrid[rankTier][m][1]);
                    }
                    break;
                case 1:
                    // Tier 1 moves two sprites between two positions every three frames, using
                    // spawnGrid entries 0 and 1 for one sprite and 2 and 3 for the other.
                    drawImage("over4", pictureX + Consts.spawnGrid[1][(frameCount / 3 % 2)][0], pictureY + Consts.spawnGrid[1][(frameCount / 3 % 2)][1]);
                    drawImage("over5", pictureX + Consts.spawnGrid[1][(2 + frameCount / 3 % 2)][0], pictureY + Consts.spawnGrid[1][(2 + frameCount / 3 % 2)][1]);
                    break;
                case 2:
                    for (int m = 0; m < animFrame; m++) {
                        drawImage(m <= 1 ? "over7" : "over6", pictureX + Consts.spawnGrid[rankTier][m][0], pictureY + Consts.spawnGrid[rankTier][m][1]);
                    }
                    break;
            }
            int menuY = pictureY + frameHeight("over2") + Consts.statusPositions[2];
            int rowH = imageHeight("board9");
            int boardX = centerOffset(0, getWidth(), imageWidth("board9"));
            // Rows use word1 frames 1 and 2; FIRE on row 0 restarts play and on row 1 returns to
            // the menu, as gameKey handles it.
            for (int row = 0; row < 2; row++) {
                drawHCentered("board9", menuY + row * rowH);
                if (menuCursor == row) {
                    drawFrame("word1", boardX + 19, menuY + textOffsetY + row * rowH, row + 1);
                } else {
                    drawFrameHCentered("word1", menuY + textOffsetY + row * rowH, row + 1);
                }
            }
            drawImage("m3_arr", boardX + Consts.arrowOffset[0], menuY + menuCursor * rowH + Consts.arrowOffset[1]);
        }
    }

    protected final void paintEggMode() {
        try {
            drawImage("m1_bg", 0, 0);
            drawImage("board1", 0, 0);
            drawFrame("title", Consts.topLabelPos[0], Consts.topLabelPos[2], 1);
            drawNumber(score, Consts.topNumberPos[0], Consts.topNumberPos[2], 0, false);
            // The target box shows in story play and on practice stages below the top; it reads
            // scoreAtPass + passTarget in story play and nextThreshold in practice.
            if ((saveData.settings[2] != 0) || (stage < maxStage)) {
                drawFrame("title", Consts.topLabelPos[1], Consts.topLabelPos[2], 4);
                drawNumber(saveData.settings[2] == 1 ? scoreAtPass + passTarget : nextThreshold, Consts.topNumberPos[1], Consts.topNumberPos[2], 0, false);
            }
            int boardX = drawHCentered("board2", boardTopY);
            drawFrame("title", boardX + Consts.boardLabelOffset[0],
                    boardTopY + Consts.boardLabelOffset[1],
                    saveData.settings[2] == 0 ? 3 : 0);
            if (saveData.settings[2] == 0) {
                if (stage >= maxStage) {
                    drawImage("max", boardX + Consts.boardNumberOffset[0], boardTopY + Consts.boardNumberOffset[1]);
                } else {
                    drawNumber(stage, boardX + Consts.boardNumberOffset[0], boardTopY + Consts.boardNumberOffset[1], 0, false);
                }
            } else {
                drawNumber(level + 1, boardX + Consts.boardNumberOffset[0], boardTopY + Consts.boardNumberOffset[1], 0, false);
            }
            for (int j = 0; j < birds.length; j++) {
                birds[j].paint();
            }
            for (int j = 0; j < birds.length; j++) {
                if (j <= 1) {
                    drawFrame("m1_birdw", Consts.birdPositions[j][0] + Consts.birdOffsets[0], Consts.birdPositions[j][1] + Consts.birdOffsets[2], 0);
                } else {
                    drawFrame("m1_birdw", Consts.birdPositions[j][0] + Consts.birdOffsets[1], Consts.birdPositions[j][1] + Consts.birdOffsets[2], 1);
                }
            }
            drawImage("m1_chair", Consts.widthPair[0], Consts.widthPair[1]);
            // While eggFrame is 1 the egg is drawn at the chosen side, using frame pendingAction *
            // 3 + 1.
            if (eggFrame == 1) {
                drawFrame("m1_egg", Consts.waypointTable[sheepPos][0] + Consts.offsetPairs[eggSlot][0],
                        Consts.waypointTable[sheepPos][1] + Consts.offsetPairs[eggSlot][1],
                        pendingAction * 3 + 1);
            }
            drawFrame("m1_sheep", Consts.waypointTable[sheepPos][0], Consts.waypointTable[sheepPos][1],
					Consts.waypointTable[sheepPos][2] + eggFrame);
            if (eggState == 2) {
                drawImage("m1_bomb", Consts.waypointTable[sheepPos][0] + Consts.heightLimits[eggSlot],
                        Consts.waypointTable[sheepPos][1] + Consts.heightLimits[2]);
            }
            // The bottom board sits flush with the screen bottom, with one icon per remaining life
            // spaced Consts.colorTriple[2] apart.
            int bottomY = getHeight() - imageHeight("board3");
            drawImage("board3", 0, bottomY);
            for (int k = 0; k < lives; k++) {
                drawImage("m1_eggs", Consts.colorTriple[0] + k * Consts.colorTriple[2], bottomY + Consts.colorTriple[1]);
            }
            if (subState == 1) {
                drawImage("go", goX, goY);
            }
            if (subState == 3) {
                drawImage("the_end", theEndX, theEndY);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The countdown is drawn on a board at boardTopY and the stage or level on a mirrored board
     * boardTopY above the bottom. The combo image sits left of the right-aligned combo digits, and
     * the target is drawn with frame variant * 2 + flashFrames.
     */
    protected final void paintWoodMode() {
        drawImage("m2_bg", 0, 0);
        drawImage("board1", 0, 0);
        drawFrame("title", Consts.topLabelPos[0], Consts.topLabelPos[2], 1);
        drawNumber(score, Consts.topNumberPos[0], Consts.topNumberPos[2], 0, false);
        if ((saveData.settings[2] != 0) || (stage < maxStage)) {
            drawFrame("title", Consts.topLabelPos[1], Consts.topLabelPos[2], 4);
            drawNumber(saveData.settings[2] == 1 ? scoreAtPass + passTarget : nextThreshold, Consts.topNumberPos[1], Consts.topNumberPos[2], 0, false);
        }
        drawImage("board2", 0, boardTopY);
        drawFrame("title", Consts.boardLabelOffset[0],
                boardTopY + Consts.boardLabelOffset[1], 2);
        drawNumber(timeLeft, Consts.boardNumberOffset[0], boardTopY + Consts.boardNumberOffset[1], 0, false);
        int bottomY = getHeight() - boardTopY;
        drawImage("board2", 0, bottomY);
        drawFrame("title", Consts.boardLabelOffset[0],
                bottomY + Consts.boardLabelOffset[1],
                saveData.settings[2] == 0 ? 3 : 0);
        if (saveData.settings[2] == 0) {
            if (stage >= maxStage) {
                drawImage("max", Consts.boardNumberOffset[0], bottomY + Consts.boardNumberOffset[1]);
            } else {
                drawNumber(stage, Consts.boardNumberOffset[0], bottomY + Consts.boardNumberOffset[1], 0, false);
            }
        } else {
            drawNumber(level + 1, Consts.boardNumberOffset[0], bottomY + Consts.boardNumberOffset[1], 0, false);
        }
        comboDigits = String.valueOf(combo).length();
        // The combo label is placed left of the digits, moved by their count times one digit
        // width, so it stays next to the right-aligned number as it grows.
        drawImage("combo", this.getWidth() - imageWidth("combo") - comboDigits * frameWidth("no1"), Consts.margins[1] - 4);
        drawDigits("no1", combo, this.getWidth(), Consts.margins[1] -
                4, 1, false);

        drawFrame("m2_sheep", Consts.margins[0], Consts.margins[1], poseState);

        drawFrame("m2_wood", woodX, woodY, variant * 2 + flashFrames);
        if (subState == 1) {
            drawImage("go", goX, goY);
        }
        if (subState == 3) {
            drawImage("the_end", theEndX, theEndY);
        }
    }

    /**
     * The character frame follows the caught rock type: 1 and 5 share one pose, and 4 alternates
     * two frames every two ticks. The +STR text blinks on even frames in the strength timer's last
     * 20 frames. Rock 5 flickers between two images with an overlay, and the tool menu marks each
     * tool whose count is 0.
     */
    protected final void paintMineMode() {
        drawImage("m3_bg", 0, 0);
        if ((caughtRock == 1) || (caughtRock == 5)) {
            drawFrame("m3_sheep", Consts.ratioPair[0], Consts.ratioPair[1], 1);
        } else if (caughtRock == 4) {
            drawFrame("m3_sheep", Consts.ratioPair[0], Consts.ratioPair[1], 2 + tick / 2 % 2);
        } else {
            drawFrame("m3_sheep", Consts.ratioPair[0], Consts.ratioPair[1], 0);
        }
        drawFrame("m3_car", Consts.paddingPair[0], Consts.paddingPair[1], caughtRock > 0 ? tick % 2 : 0);
        if ((strengthTimer > 0) &&
                ((strengthTimer > 20) || ((strengthTimer <= 20) && (frameCount % 2 == 0)))) {
            drawText("+STR", Consts.paddingPair[0] + frameWidth("m3_car") + 3, Consts.paddingPair[1], 0, 16750080);
        }
        drawImage("board1", 0, 0);
        drawFrame("title", Consts.topLabelPos[0], Consts.topLabelPos[2], 1);
        drawNumber(score, Consts.topNumberPos[0], Consts.topNumberPos[2], 0, false);
        if ((saveData.settings[2] != 0) || (stage < maxStage)) {
            drawFrame("title", Consts.topLabelPos[1], Consts.topLabelPos[2], 4);
            drawNumber(saveData.settings[2] == 1 ? scoreAtPass + passTarget : nextThreshold, Consts.topNumberPos[1], Consts.topNumberPos[2], 0, false);
        }
        drawImage("board2", 0, boardTopY);
        drawFrame("title", Consts.boardLabelOffset[0],
                boardTopY + Consts.boardLabelOffset[1], 2);
        drawNumber(timeLeft, Consts.boardNumberOffset[0], boardTopY + Consts.boardNumberOffset[1], 0, false);
        // The stage board sits two board heights down, below the score board and the timer board.
        int stageY = boardTopY * 2;
        drawImage("board3", 0, stageY);
        drawFrame("title", Consts.stageLabelOffset[0],
                stageY + Consts.stageLabelOffset[1],
                saveData.settings[2] == 0 ? 3 : 0);
        if (saveData.settings[2] == 0) {
            if (stage >= maxStage) {
                drawImage("max", Consts.stageNumberPos[0], stageY + Consts.stageNumberPos[1]);
            } else {
                drawNumber(stage, Consts.stageNumberPos[0], stageY + Consts.stageNumberPos[1], 0, false);
            }
        } else {
            drawNumber(level + 1, Consts.stageNumberPos[0], stageY + Consts.stageNumberPos[1], 0, false);
        }
        int toolBoxX = getWidth() - imageWidth("board10");
        drawImage("board10", toolBoxX, imageHeight("board1"));
        if (selectedTool >= 0) {
            drawFrame("m3_tools", toolBoxX + (imageWidth("board10") - frameWidth("m3_tools")) / 2,
                    imageHeight("board1") + (imageHeight("board10") - frameHeight("m3_tools")) / 2, selectedTool);
        }
        for (int k = 0; k < rocks.size(); k++) {
            ((Rock) rocks.elementAt(k)).paint();
        }
        if (caughtRock > 0) {
            if (caughtRock == 5) {
                drawImage("m3_rock" + (frameCount % 2 == 0 ? 5 : 6), rockX, catchY);
                if (frameCount % 2 == 0) {
                    drawImage("m3_rock7", rockX - (imageWidth("m3_rock7") - imageWidth("m3_rock5")) / 2, catchY);
                }
            } else {
                drawImage("m3_rock" + caughtRock, rockX, catchY);
            }
        }
        setColor(0);
        graphics.drawLine(Consts.borderPair[0], Consts.borderPair[1], ropeTipX, ropeTipY);
        drawFrame("m3_catch", catchX, catchY, ropeLinkIndex);
        if (toolActive) {
            drawFrame("m3_tools", toolX, toolY, 0);
        }
        if (bombTimer > 0) {
            drawImage("m1_bomb", toolX, toolY);
        }
        if (subState == 1) {
            drawImage("go", goX, goY);
        }
        if (subState == 6) {
            int[] panel = drawCentered("m3_tool");
            int itemX = panel[0] + Consts.anglePair[0];
            for (int k = 0; k < toolCounts.length; k++) {
                // Tool menu rows are 21 pixels apart, with the arrow at toolIndex.
                int itemY = panel[1] + Consts.anglePair[1] + k * 21;
                if (toolCounts[k] == 0) {
                    drawFrame("m3_toolw", itemX, itemY, k);
                }
                if (toolIndex == k) {
                    drawImage("m3_arr", panel[0] + Consts.volumePair[0], panel[1] + Consts.volumePair[1] + k * 21);
                }
            }
        }
        if (subState == 3) {
            drawImage("the_end", theEndX, theEndY);
        }
    }

    /**
     * The story board box starts 5 pixels above the bottom of the header image, with the OK image
     * 10 pixels below the story frame chosen by the selected mode.
     */
    protected final void paintStory() {
        drawImage("bg", 0, 0);
        drawBox("board8", 0, storyY, getWidth(), storyHeight, 0);
        drawHCentered("master", 0);
        drawFrameHCentered("story", storyY, saveData.settings[1]);
        drawHCentered("ok", storyY + frameHeight("story") + 10);
    }

    protected final void paintHelp() {
        drawImage("bg", 0, 0);
        // Help pages come from Consts.resourceGroups[4], the same group that setState loads for
        // state 4.
        drawCentered(Consts.resourceGroups[4][helpPage]);
    }

    protected final void paintAbout() {
        drawImage("bg", 0, 0);
        drawCentered("about");
    }

    /**
     * The highlight bar moves 15 pixels per row, with a per-row x offset. Outside a game the clip
     * hides the top 15-pixel row of the menu image, and extra images mark story mode and muted
     * sound.
     */
    protected final void paintMenu() {
        drawImage("bg", 0, 0);
        drawHCentered("top", 1);
        drawFrame("m1_sheep", Consts.menuSheepPos[0], Consts.menuSheepPos[1], sheepFrame);
        int menuX = Consts.menuPos[0];
        int menuY = Consts.menuPos[1];
        drawImage("board5", menuX + Consts.menuBarOffsets[menuIndex], menuY - 2 + menuIndex * 15);
        // Outside a running game the first entry is hidden
        if (!inSubmenu) {
            graphics.setClip(Consts.menuPos[0], Consts.menuPos[1] + 15, imageWidth("menu"), imageHeight("menu") - 15);
        }
        drawImage("menu", Consts.menuPos[0], Consts.menuPos[1]);
        if (!inSubmenu) {
            graphics.setClip(0, 0, getWidth(), getHeight());
        }
        if (saveData.settings[2] == 1) {
            drawImage("menu1", menuX + Consts.storyMarkOffset[0], menuY + Consts.storyMarkOffset[1]);
        }
        if (saveData.settings[0] == 0) {
            drawImage("menu2", menuX + Consts.soundOffMarkOffset[0], menuY + Consts.soundOffMarkOffset[1]);
        }
    }

    // Draws a box from an image split into 3x3 tiles: corners, tiled edges and a filled centre
    public final void drawBox(String name, int x, int y, int width, int height, int fillMode) {
        // The source image holds 3x3 tiles read as frames in row order: 0 to 2 across the top, 3
        // and 5 for the left and right edges, 6 to 8 across the bottom. The middle frame 4 is
        // never drawn; the centre is filled with a colour instead. When the size is not a whole
        // number of tiles, the last edge tile is pulled back by overW or overH so it ends flush
        // with the box.
        int col = 0;
        int row = 0;
        int tileW = imageWidth(name) / 3;
        int tileH = imageHeight(name) / 3;
        int restW = width % tileW;
        int restH = height % tileH;
        int overW = tileW - restW;
        int overH = tileH - restH;
        // With a 10-pixel tile and a width of 35, restW and overW are 5 and cols is 4, so the
        // right-hand tiles start at x + 30 - 5 = x + 25 and end exactly at x + 35.
        int cols = restW == 0 ? width / tileW : width / tileW + 1;
        int rows = restH == 0 ? height / tileH : height / tileH + 1;
        // At least two columns and rows, so the corners always have room even for tiny boxes.
        if (cols < 2) {
            cols = 2;
        }
        if (rows < 2) {
            rows = 2;
        }
        int innerCols = cols < 3 ? cols - 1 : cols - 2;
        int innerRows = rows < 3 ? rows - 1 : rows - 2;
        if (fillMode == 0) {
            setColor(12441443);
            graphics.fillRect(x + tileW - 2, y + tileH - 2, width - 2 * tileW + 4, height - 2 * tileH + 4);
        }
        // Only the first column and first row of this grid draw anything: top-edge tiles at i >= 1
        // and left-edge tiles at j >= 1.
        for (int i = 0; i < innerCols; i++) {
            for (int j = 0; j < innerRows; j++) {
                if ((i == 0) || (j != 0)) {
                    if ((i == 0) && (j != 0)) {
                        drawFrame(name, x, y + j * tileH, 3);
                    }
                } else {
                    drawFrame(name, x + i * tileW, y, 1);
                }
            }
        }
        if (cols > 3) {
            // The last top-edge tile is placed so it meets the right corner; with exactly three
            // columns a single top tile is centred instead.
            drawFrame(name, x + tileW * innerCols - (restW != 0 ? overW : 0), y, 1);
        } else if (cols == 3) {
            drawFrame(name, x + (width - tileW) / 2, y, 1);
        }
        if (rows > 3) {
            drawFrame(name, x, y + tileH * innerRows - (restH != 0 ? overH : 0), 3);
        } else if (rows == 3) {
            drawFrame(name, x, y + (height - tileH) / 2, 3);
        }
        int bottomY = y + tileH * (rows - 1) - (restH != 0 ? overH : 0);
        if (cols > 3) {
            for (col = 1; col < cols - 1; col++) {
                if (restW == 0) {
                    drawFrame(name, x + col * tileW, bottomY, 7);
                } else {
                    drawFrame(name, x + col * tileW - (col == cols - 2 ? overW : 0), bottomY, 7);
                }
            }
        } else if (cols == 3) {
            drawFrame(name, x + (width - tileW) / 2, bottomY, 7);
        }
        int rightX = x + tileW * (cols - 1) - (restW != 0 ? overW : 0);
        if (rows > 3) {
            for (row = 1; row < rows - 1; row++) {
                if (restH == 0) {
                    drawFrame(name, rightX, y + row * tileH, 5);
                } else {
                    drawFrame(name, rightX, y + row * tileH - (row == rows - 2 ? overH : 0), 5);
                }
            }
        } else if (rows == 3) {
            drawFrame(name, rightX, y + (height - tileH) / 2, 5);
        }
        drawFrame(name, rightX, bottomY, 8);
        drawFrame(name, x, bottomY, 6);
        drawFrame(name, rightX, y, 2);
        drawFrame(name, x, y, 0);
        // The centre fill runs 2 pixels into the edge tiles on each side and is drawn after them.
        setColor(16760408);
        graphics.fillRect(x + tileW - 2, y + tileH - 2, width - 2 * tileW + 4, height - 2 * tileH + 4);
    }

    public final void drawNumber(int value, int x, int y, int align, boolean signed) {
        drawDigits("no", value, x, y, align, signed);
    }

    // Draws a number with digit frames 0-9; frames 10 and 11 are the plus and minus signs
    public final void drawDigits(String name, int value, int x, int y, int align, boolean signed) {
        int rest = Math.abs(value);
        int length = String.valueOf(rest).length();
        if ((signed) || (value < 0)) {
            int signX = align == 0 ? x : x - (length + 1) * frameWidth(name);
            if (value < 0) {
                drawFrame(name, signX, y, 11);
            } else {
                drawFrame(name, signX, y, 10);
            }
        }
        int endX = align == 0 ? x + length * frameWidth(name) : x;
        // rightX is where the last digit ends; it moves one frame right only when a sign is drawn
        // at the left.
        int rightX = ((!signed) && (value >= 0)) || (align != 0) ? endX : endX + frameWidth(name);
        for (int n = 0; n < length; n++) {
            int digit = rest % 10;
            rest /= 10;
            drawFrame(name, rightX - (n + 1) * frameWidth(name), y, digit);
        }
    }

    /**
     * Ends key repeat; run repeats menu keys only while keyHeld is set.
     */
    protected final void keyReleased(int keyCode) {
        keyHeld = false;
    }

    /**
     * Handles debug toggles and the debug score key first, then drops input while play is blocked
     * or another key is still being handled. It records the key for menu repeat, except for the
     * two soft keys, and passes it to the handler for the current screen.
     */
    protected final synchronized void keyPressed(int keyCode) {
        try {
            // Pressing 1, 3, 7 or 9 six times toggles the matching debug option
            if (debugKeysEnabled) {
                int cheat = -1;
                switch (keyCode) {
                    case KEY_NUM1:
                        cheat = 0;
                        break;
                    case KEY_NUM3:
                        cheat = 1;
                        break;
                    case KEY_NUM7:
                        cheat = 2;
                        break;
                    case KEY_NUM9:
                        cheat = 3;
                        break;
                }
                if (cheat != -1) {
                    // The count is per key, and the sixth press toggles that option and starts the
                    // count again.
                    keyPressCounts[cheat] += 1;
                    if (keyPressCounts[cheat] == 6) {
                        keyPressCounts[cheat] = 0;
                        cheatEnabled[cheat] = !cheatEnabled[cheat];
                    }
                }
            }
            if ((cheatEnabled[2]) &&
                    (keyCode == KEY_STAR)) {
                // Adds 100 points through addScore, so stage and pass checks apply and debug
                // option 0 makes it 1000.
                addScore(100);
            }
            if (!active) {
                return;
            }
            if (keyBusy) {
                return;
            }
            keyBusy = true;
            if ((!repeatDisabled) && (Math.abs(keyCode) != menuSoftKey) && (Math.abs(keyCode) != toolSoftKey)) {
                lastKey = keyCode;
                keyHeld = true;
                lastKeyTick = frameCount;
            }
            switch (state) {
                case 0:
                    logoKey(keyCode);
                    break;
                case 2:
                    menuKey(keyCode);
                    break;
                case 3:
                    rankingKey(keyCode);
                    break;
                case 4:
                    helpKey(keyCode);
                    break;
                case 5:
                    gameSelectKey(keyCode);
                    break;
                case 6:
                    storySelectKey(keyCode);
                    break;
                case 7:
                    storyKey(keyCode);
                    break;
                case 8:
                    gameKey(keyCode);
                    break;
                case 9:
                    aboutKey(keyCode);
                    break;
            }
            keyBusy = false;
        } catch (Exception e) {
        }
    }

    /**
     * Any key on the story screen starts play.
     */
    protected final void storyKey(int keyCode) {
        startGame();
    }

    /**
     * Acts only on first launch: LEFT or RIGHT toggles the stored sound setting between 0 and 1,
     * and FIRE moves on to the splash.
     */
    protected final void logoKey(int keyCode) {
        if (!saveData.firstLaunch) {
            return;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
            case RIGHT:
                saveData.settings[0] += 1;
                saveData.settings[0] %= 2;
                saveData.setSetting(0, saveData.settings[0]);
                return;
            case FIRE:
                setState(1);
                break;
        }
    }

    /**
     * UP and DOWN keep the page between 0 and 1; FIRE or the menu soft key returns to the menu.
     */
    protected final void helpKey(int keyCode) {
        if (Math.abs(keyCode) == menuSoftKey) {
            setState(2);
            return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                helpPage -= 1;
                if (helpPage < 0) {
                    helpPage = 0;
                    return;
                }
                break;
            case DOWN:
                helpPage += 1;
                if (helpPage >= 2) {
                    helpPage = 1;
                    return;
                }
                break;
            case FIRE:
                setState(2);
                break;
        }
    }

    protected final void aboutKey(int keyCode) {
        if (Math.abs(keyCode) == menuSoftKey) {
            setState(2);
            return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
            case DOWN:
            case FIRE:
                setState(2);
                break;
        }
    }

    /**
     * Each mode's handler acts only in its own phases; the shared result menu in subState 4
     * toggles between its two rows on UP or DOWN, and FIRE restarts from a zero score or returns
     * to the main menu.
     */
    protected final void gameKey(int keyCode) {
        switch (gameMode) {
            case 0:
                eggModeKey(keyCode);
                break;
            case 1:
                woodModeKey(keyCode);
                break;
            case 2:
                mineModeKey(keyCode);
                break;
        }
        if (subState == 4) {
            switch (getGameAction(keyCode)) {
                case UP:
                case DOWN:
                    menuCursor += 1;
                    menuCursor %= 2;
                    return;
                case FIRE:
                    if (menuCursor == 0) {
                        score = 0;
                        startGame();
                        return;
                    }
                    inSubmenu = false;
                    menuIndex = 1;
                    setState(2);
                    break;
            }
        }
    }

    /**
     * During play, the menu soft key opens the menu with the resume row selected. UP and DOWN
     * start climbs, and LEFT and RIGHT choose a side; at either end column they also swap the
     * sprite to that side's place. Every key in play, action or not, resets the egg sequence to
     * idle and cuts short any running eggState timer.
     */
    protected final void eggModeKey(int keyCode) {
        switch (subState) {
            case 2:
                if (Math.abs(keyCode) == menuSoftKey) {
                    inSubmenu = true;
                    menuIndex = 0;
                    setState(2);
                    return;
                }
                switch (getGameAction(keyCode)) {
                    case UP:
                        if (column < 4) {
                            climbingUp = true;
                            climbingDown = false;
                        }
                        break;
                    case LEFT:
                        eggSlot = 0;
                        if (column == 0) {
                            sheepPos = 0;
                        }
                        if (column == 4) {
                            sheepPos = 6;
                        }
                        break;
                    case RIGHT:
                        eggSlot = 1;
                        if (column == 0) {
                            sheepPos = 2;
                        }
                        if (column == 4) {
                            sheepPos = 8;
                        }
                        break;
                    case DOWN:
                        if (column > 0) {
                            climbingDown = true;
                            climbingUp = false;
                        }
                        break;
                }
                eggState = 0;
                eggFrame = 0;
                eggTimer = 0;
                break;
        }
    }

    /**
     * FIRE counts only during poses 0 to 3: it is a hit when patternIndex is above the variant or
     * the variant is 0, so variant 1 needs patternIndex 2 or more and variant 2 needs 3. Both hit
     * and miss restart the timing pattern.
     */
    protected final void woodModeKey(int keyCode) {
        switch (subState) {
            case 2:
                if (Math.abs(keyCode) == menuSoftKey) {
                    inSubmenu = true;
                    menuIndex = 0;
                    setState(2);
                    return;
                }
                switch (getGameAction(keyCode)) {
                    case FIRE:
                        if (poseState <= 3) {
                            if ((patternIndex > variant) || (variant == 0)) {
                                combo += 1;
                                // Every comboBonusDiv-th hit in a row gives 5 seconds; at practice
                                // stage 1 the divisor is 6, so hits 6, 12 and so on qualify.
                                if (combo % comboBonusDiv == 0) {
                                    showToast("combo:+5s", 16711680);
                                    timeLeft += 5;
                                }
                                addScore(Consts.woodPoints[variant]);
                                poseState = variant + 4;
                                flashFrames = 1;
                                poseTimer = 2;
                            } else {
                                // A miss resets the combo and holds the miss pose for 5 frames,
                                // longer than the 2 frames of a hit pose.
                                combo = 0;
                                poseState = (variant + 6);
                                flashFrames = 10;
                                poseTimer = 5;
                            }
                            patternTick = 0;
                            patternIndex = 0;
                        }
                        break;
                }
                eggState = 0;
                eggFrame = 0;
                eggTimer = 0;
                break;
        }
    }

    /**
     * During play, the tool soft key opens the tool menu on the first tool still in stock, the
     * pound key uses the bought tool, and FIRE drops the hook when it is swinging. In the tool
     * menu, UP and DOWN move between tools in stock, FIRE buys one with score points, and the tool
     * soft key closes the menu.
     */
    protected final void mineModeKey(int keyCode) {
        switch (subState) {
            case 2:
                if (Math.abs(keyCode) == menuSoftKey) {
                    inSubmenu = true;
                    menuIndex = 0;
                    setState(2);
                    return;
                }
                if (Math.abs(keyCode) == toolSoftKey) {
                    subState = 6;
                    for (int j = 0; j < toolCounts.length; j++) {
                        if (toolCounts[j] > 0) {
                            toolIndex = j;
                            return;
                        }
                    }
                    return;
                }
                // '#' uses the selected tool
                if (keyCode == KEY_POUND) {
                    if (selectedTool >= 0) {
                        switch (selectedTool) {
                            case 0:
                                // The thrown tool needs a rock on the hook; without one the tool
                                // stays selected.
                                if (caughtRock > 0) {
                                    toolActive = true;
                                    toolX = Consts.borderPair[0] - frameWidth("m3_tools") / 2;
                                    toolY = Consts.borderPair[1];
                                    selectedTool = -1;
                                }
                                break;
                            case 1:
                                timeLeft += 15;
                                selectedTool = -1;
                                break;
                            case 2:
                                // Strength lasts 30 seconds of frames and makes every catch
                                // retract at the fastest speed.
                                strengthTimer = toTicks(30000);
                                selectedTool = -1;
                                break;
                            case 3:
                                // Adds 5 percent of the score, rounded down, so 250 points give 12
                                // before the addScore multiplier.
                                int bonus = score * 5 / 100;
                                addScore(bonus);
                                selectedTool = -1;
                        }
                    }
                    return;
                }
                switch (getGameAction(keyCode)) {
                    case FIRE:
                        if (hookState == 0) {
                            ropeVelocity = lengthScale[0];
                            hookState = 1;
                        }
                        break;
                }
                return;
            case 6:
                if (Math.abs(keyCode) == toolSoftKey) {
                    subState = 2;
                    return;
                }
                switch (getGameAction(keyCode)) {
                    case UP:
                        toolIndex -= 1;
                        toolIndex += toolCounts.length;
                        toolIndex %= toolCounts.length;
                        // Steps back past tools that are out of stock, at most length - 1 times,
                        // so with none in stock the cursor stops after one full lap. With counts
                        // {1, 0, 0, 1} and the cursor on 3, UP lands on 0.
                        for (int k = toolCounts.length - 1; (toolCounts[toolIndex] == 0) && (k > 0); k--) {
                            toolIndex -= 1;
                            toolIndex += toolCounts.length;
                            toolIndex %= toolCounts.length;
                        }
                        return;
                    case DOWN:
                        toolIndex += 1;
                        toolIndex %= toolCounts.length;
                        for (int k = toolCounts.length - 1; (toolCounts[toolIndex] == 0) && (k > 0); k--) {
                            toolIndex += 1;
                            toolIndex %= toolCounts.length;
                        }
                        return;
                    case FIRE:
                        // Buying needs stock and enough score; the price comes off the score, and
                        // debug option 1 keeps the stock. The purchase replaces any unused
                        // selected tool.
                        if ((toolCounts[toolIndex] > 0) &&
                                (score >= Consts.pricePoints[toolIndex])) {
                            score -= Consts.pricePoints[toolIndex];
                            if (!cheatEnabled[1]) {
                                toolCounts[toolIndex] -= 1;
                            }
                            selectedTool = toolIndex;
                            subState = 2;
                        }
                        return;
                }
                break;
        }
    }

    /**
     * Moves between menu rows with wrap-around: from the in-game menu over rows 0 to 6, from the
     * main menu over rows 1 to 6. LEFT or RIGHT on row 1 toggles practice and story mode, which
     * also leaves the in-game menu; on row 3 it toggles sound and stops any sound that is playing
     * when muted.
     */
    protected final void menuKey(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                menuIndex -= 1;
                if (inSubmenu) {
                    if (menuIndex < 0) {
                        menuIndex = (menuItems.length - 1);
                        return;
                    }
                } else if (menuIndex < 1) {
                    menuIndex = (menuItems.length - 1);
                    return;
                }
                break;
            case LEFT:
            case RIGHT:
                if (menuItems[menuIndex] == 1) {
                    saveData.settings[2] += 1;
                    saveData.settings[2] %= 2;
                    saveData.setSetting(2, saveData.settings[2]);
                    inSubmenu = false;
                    menuIndex = 1;
                }
                if (menuItems[menuIndex] == 3) {
                    saveData.settings[0] += 1;
                    saveData.settings[0] %= 2;
                    if (saveData.settings[0] == 0) {
                        stopSound();
                    }
                    saveData.setSetting(0, saveData.settings[0]);
                    return;
                }
                break;
            case DOWN:
                menuIndex += 1;
                if (inSubmenu) {
                    if (menuIndex >= menuItems.length) {
                        menuIndex = 0;
                        return;
                    }
                } else if (menuIndex >= menuItems.length) {
                    menuIndex = 1;
                    return;
                }
                break;
            case FIRE:
                selectMenuItem();
                break;
        }
    }

    /**
     * LEFT and RIGHT cycle through saveData.tableCount tables with wrap-around; adding tableCount
     * first keeps the index from going negative.
     */
    protected final void rankingKey(int keyCode) {
        if (Math.abs(keyCode) == menuSoftKey) {
            setState(2);
            return;
        }
        switch (getGameAction(keyCode)) {
            case LEFT:
                rankIndex += saveData.tableCount;
                rankIndex -= 1;
                rankIndex %= saveData.tableCount;
                return;
            case RIGHT:
                rankIndex += 1;
                rankIndex %= saveData.tableCount;
                return;
            case FIRE:
                setState(2);
                break;
        }
    }

    /**
     * Cycles the mode from 0 to 2 with wrap-around and saves it only on FIRE; FIRE also starts a
     * fresh practice run from stage 1 through the story screen, whose key starts play.
     */
    protected final void gameSelectKey(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
            case LEFT:
                saveData.settings[1] -= 1;
                saveData.settings[1] += 3;
                saveData.settings[1] %= 3;
                return;
            case RIGHT:
            case DOWN:
                saveData.settings[1] += 1;
                saveData.settings[1] %= 3;
                return;
            case FIRE:
                saveData.setSetting(1, saveData.settings[1]);
                score = 0;
                scoreAtPass = 0;
                stage = 1;
                setState(7);
                break;
        }
    }

    protected final void storySelectKey(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                selectIndex -= 1;
                selectIndex += 3;
                selectIndex %= 3;
                return;
            case DOWN:
                selectIndex += 1;
                selectIndex %= 3;
                return;
            case FIRE:
                switch (selectIndex) {
                    case 0:
                        // Continue restores the level and score saved by startGame in settings 3
                        // and 4.
                        level = saveData.settings[3];
                        score = saveData.settings[4];
                        scoreAtPass = score;
                        startGame();
                        return;
                    case 1:
                        level = 0;
                        score = 0;
                        scoreAtPass = 0;
                        stage = 1;
                        startGame();
                        return;
                    case 2:
                        menuIndex = 1;

                        setState(2);

                        return;
                }
                break;
        }
    }

    /**
     * Runs the action of the selected row: resume play, start (practice goes to mode select, story
     * to story select), rankings, sound toggle, help, about, or close the save data and end the
     * application.
     */
    protected final void selectMenuItem() {
        switch (menuItems[menuIndex]) {
            case 0:
                setState(8);
                return;
            case 1:
                saveData.setSetting(2, saveData.settings[2]);
                if (saveData.settings[2] == 0) {
                    setState(5);
                    return;
                }
                roundOver = false;
                selectIndex = 0;
                setState(6);
                return;
            case 2:
                setState(3);
                return;
            case 3:
                saveData.settings[0] += 1;
                saveData.settings[0] %= 2;
                if (saveData.settings[0] == 0) {
                    stopSound();
                }
                saveData.setSetting(0, saveData.settings[0]);
                return;
            case 4:
                setState(4);
                return;
            case 5:
                setState(9);
                return;
            case 6:
                saveData.close();
                midlet.destroyApp(true);
                break;
        }
    }

    /**
     * Resets the round counters, works out the mode and the story or practice difficulty, switches
     * to the play screen, then sets up the chosen mode and enters the intro phase. setState(8) has
     * to come before the mode setup, because it computes goY0, endX0, halfCatchW and the rope
     * speeds that the setup reads. Any failure is printed and leaves the state set so far.
     */
    private void startGame() {
        try {
            subState = 0;
            timeLeft = 60;
            tick = 0;
            frameCount = 0;
            // Story play cycles the modes by level: levels 0, 3, 6 use mode 0, levels 1, 4, 7 mode
            // 1, and so on.
            gameMode = (saveData.settings[2] == 0 ? saveData.settings[1] : level % 3);
            if (saveData.settings[2] == 1) {
                passY = getHeight();
                passTarget = Consts.passTargets[level];
                // Levels 0 to 2 use difficulty row 1, levels 3 to 5 row 3 and levels 6 to 8 row 5;
                // progress is saved only below level 30.
                levelIndex = (1 + level / 3 * 2);
                if (level < 30) {
                    saveData.setSetting(3, level);
                    saveData.setSetting(4, score);
                }
                switch (gameMode) {
                    case 0:
                        stepSize = stageTable[(levelIndex - 1)][2];
                        break;
                    case 1:
                        comboBonusDiv = (5 + level / 4);
                }
            } else {
                // Splits the distance between a mode's first and last threshold into equal steps;
                // with thresholds 100 and 1000 and a divisor of 18 the step is 50, so stage 3
                // starts with a target of 200.
                stageStep = ((Consts.stageThresholds[gameMode][1] - Consts.stageThresholds[gameMode][0]) / Consts.stageThresholds[gameMode][2]);
                nextThreshold = (Consts.stageThresholds[gameMode][0] + (stage - 1) * stageStep);
                levelIndex = (stage - 1);
                stepSize = 1;
                comboBonusDiv = (5 + stage);
            }
            setState(8);

            switch (gameMode) {
                case 0:
                    lives = 3;
                    eggSlot = 0;
                    column = 0;
                    sheepPos = 1;
                    eggFrame = 0;
                    eggState = 0;
                    pendingAction = -1;
                    goX = (-imageWidth("go"));
                    goY = goY0;
                    theEndX = endX0;
                    theEndY = getHeight();
                    spawnStep = 0;
                    spawnDelay = 4;
                    lastSpawnStep = 0;
                    Bird.frameDelay = 3;
                    birds = new Bird[4];
                    for (int i = 0; i < birds.length; i++) {
                        birds[i] = new Bird(this, i);
                        birds[i].reset();
                    }
                    break;
                case 1:
                    if (saveData.settings[2] == 1) {
                        // Story levels of mode 1 take one second off the 60 per level number.
                        timeLeft -= level;
                    }
                    goX = goX0;
                    goY = (-imageHeight("go"));
                    theEndX = endX0;
                    theEndY = getHeight();
                    poseState = 0;
                    patternTick = 0;
                    patternIndex = 0;
                    combo = 0;
                    flashFrames = 0;
                    variant = randomInRange(0, 2);
                    woodX = Consts.spacingPair[0];
                    woodY = Consts.spacingPair[1];
                    break;
                case 2:
                    goX = goX0;
                    goY = (-imageHeight("go"));
                    theEndX = endX0;
                    theEndY = getHeight();
                    // The rope starts hanging straight at 90 degrees on link 6, swinging toward
                    // lower links, with nothing caught and strength off.
                    ropeAngle = 90;
                    ropeLinkIndex = 6;
                    ropeDir = 1;
                    caughtRock = 0;
                    hookState = 0;
                    strengthTimer = 0;
                    ropeLength = ropeMinLen;
                    ropeTipX = Consts.borderPair[0];
                    ropeTipY = Consts.borderPair[1] + ropeLength;
                    catchX = Consts.borderPair[0] - halfCatchW;
                    catchY = Consts.borderPair[1] + ropeLength;
                    spawnRocks();
                    break;
            }
            subState = 1;
        } catch (Exception e) {
            System.out.println("initGame err:" + e);
        }
        playSound(3);
    }

    /**
     * Restocks one of each tool, clears the selected tool and lays out rocks for the current stage
     * or story row. Each rock type's count comes from Consts.stageRocks, and each rock is placed
     * by picking one of the 13 swing angles and a whole number of extension steps inside that
     * type's reach, so it lies on a path the hook can follow. Placements too far off the left,
     * right or bottom edge, or touching a placed rock, are drawn again.
     */
    private void spawnRocks() {
        levelupY = getHeight();
        selectedTool = -1;
        for (int i = 0; i < toolCounts.length; i++) {
            toolCounts[i] = 1;
        }
        rocks = new Vector();
        int row = saveData.settings[2] == 0 ? stage - 1 : 1 + level / 3 * 2;
        for (int k = 0; k < Consts.stageRocks[0].length; k++) {
            int count = Consts.stageRocks[row][k];
            rockCounts[k] = count;

            String name = "m3_rock" + (k + 1);
            // Place rocks at random points on the rope's reach, on screen and without overlaps
            while (count > 0) {
                int link = randomInRange(0, 12);
                int steps = randomInRange(Consts.rockReach[k][0], Consts.rockReach[k][1]);
                int angle = 156 - link * 11;
                int distance = ropeMinLen + steps * lengthScale[0];
                int rockLeft = Consts.borderPair[0] + distance * Trig.cos(angle) / 10000 - imageWidth(name) / 2;
                int rockTop = Consts.borderPair[1] + distance * Trig.sin(angle) / 10000 - imageHeight(name) / 2;
                // A rock may hang up to two thirds of its width past the left edge, two thirds
                // past the right edge, and two thirds of its height past the bottom.
                if ((rockLeft <= -imageWidth(name) * 2 / 3) || (rockLeft >= getWidth() - imageWidth(name) / 3) ||
                        (rockTop >= getHeight() - imageHeight(name) / 3)) {
                    continue;
                }
                Rock rock = new Rock(this, rockLeft, rockTop, k + 1);
                if (rocks.size() > 0) {
                    boolean overlapping = false;
                    for (int i = 0; i < rocks.size(); i++) {
                        if (rock.overlaps((Rock) rocks.elementAt(i))) {
                            overlapping = true;
                            break;
                        }
                    }
                    if (overlapping) {
                        continue;
                    }
                }
                rocks.addElement(rock);
                count -= 1;
            }
        }
    }

    /**
     * Starts the end banner and resets the result cursor; practice scores go to the mode's own
     * table and set the result tier from two cut-offs, while story scores go to table 3. Zeroing
     * frameCount starts the 4-second wait in run.
     */
    private void endGame() {
        subState = 3;
        menuCursor = 0;

        playSound(1);
        inSubmenu = false;
        if (saveData.settings[2] == 0) {
            saveData.submitScore(gameMode, score);
            if (score <= Consts.tierScores[1]) {
                rankTier = 0;
            } else if (score <= Consts.tierScores[2]) {
                rankTier = 1;
            } else {
                rankTier = 2;
            }
        } else {
            saveData.submitScore(3, score);
        }
        frameCount = 0;
    }

    /**
     * Start of a span of length size centred in [start, end); centring 60 pixels on a 240-pixel
     * screen gives 90.
     */
    public final int centerOffset(int start, int end, int size) {
        return start + (end - start - size) / 2;
    }

    /**
     * Parses each string as a decimal int; a non-number throws NumberFormatException to the
     * caller.
     */
    public static final int[] parseInts(String[] values) {
        int[] numbers = new int[values.length];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = Integer.parseInt(values[i]);
        }
        return numbers;
    }

    /**
     * Whole number from min to max, both included; the remainder is taken over max + 1 - min
     * values, and abs brings negative remainders into range.
     */
    public final int randomInRange(int min, int max) {
        return Math.abs(random.nextInt() % (max + 1 - min)) + min;
    }

    /**
     * Switching to the current state does nothing. Otherwise it stops refreshes, sleeps one frame
     * so any frame in progress can finish, drops the old images, loads the group listed for the
     * new state and zeroes frameCount. Per-state layout values are computed only while they are
     * still 0, and state is assigned last so run and paintScreen never see the new screen without
     * its images. A failure is printed and leaves state unchanged.
     */
    public final void setState(int newState) {
        if (state == newState) {
            return;
        }
        keyHeld = false;
        try {
            updating = false;
            Thread.sleep(frameTime);
            images.clear();
            loadImages(Consts.resourceGroups[newState]);
            frameCount = 0;
            switch (newState) {
                case 2:
                    // The in-game commands are removed when the menu is entered again after play
                    // added them.
                    if ((!noCommands) && (commandsAdded)) {
                        removeMenuCommand();
                        removeSaveCommand();
                        commandsAdded = false;
                    }
                    if (textOffsetY == 0) {
                        textOffsetY = centerOffset(0, imageHeight("board9"), frameHeight("word1"));
                        boardTopY = imageHeight("board1");
                    }
                    break;
                case 3:
                    if (rankX == 0) {
                        rankX = centerOffset(0, this.getWidth(), imageWidth("rank"));
                        rankY = centerOffset(0, getHeight(), imageHeight("rank"));
                        rankLabelY = (rankY - imageHeight("rank1") * 2 / 3);
                        rank0X = centerOffset(0, this.getWidth(), imageWidth("rank0"));
                        rank0Y = centerOffset(0, getHeight(), imageHeight("rank0"));
                        rank0LabelY = (rank0Y - imageHeight("rank1") * 2 / 3);
                    }
                    break;
                case 4:
                    helpPage = 0;
                    break;
                case 6:
                    if (passTargetY == 0) {
                        passTargetY = ((getHeight() - imageHeight("pass")) / 2);
                    }
                    break;
                case 7:
                    storyHeight = frameHeight("story");
                    storyY = (0 + imageHeight("master") - 5);
                    break;
                case 8:
                    if (!noCommands) {
                        commandsAdded = true;
                        setMenuLabel("回選單");
                        setSaveLabel("儲存記錄");
                    }
                    // Resumes the music when returning to a game already in progress with sound
                    // on.
                    if ((saveData.settings[0] == 1) && (subState == 2)) {
                        playMusic(0, -1);
                    }
                    if (goX0 == 0) {
                        goX0 = centerOffset(0, this.getWidth(), imageWidth("go"));
                        goY0 = centerOffset(0, getHeight(), imageHeight("go"));
                        endX0 = centerOffset(0, this.getWidth(), imageWidth("the_end"));
                        endY0 = centerOffset(0, getHeight(), imageHeight("the_end"));
                        levelupTargetY = centerOffset(0, getHeight(), imageHeight("levelup"));
                        halfCatchW = frameWidth("m3_catch") / 2;
                        halfCatchH = frameHeight("m3_catch") / 2;
                        // Turn the divisors into rope speeds for the available rope length
                        int reach = getHeight() + frameHeight("m3_catch") - Consts.borderPair[1] - ropeMinLen;
                        // Turns each divisor into pixels per step once, guarded by goX0 being 0,
                        // since a second pass would divide the speeds again. With a reach of 300,
                        // index 0 becomes 20 pixels per extension step and index 6 becomes 60;
                        // per-type retract speeds are indices 1 to 5.
                        for (int j = 0; j < lengthScale.length; j++) {
                            lengthScale[j] = (reach / lengthScale[j]);
                        }
                    }
                    keyHeld = false;
                    break;
            }
            updating = true;
            state = newState;
        } catch (Exception e) {
            System.out.println("setState:" + e);
        }
    }

    /**
     * Waypoint index for each climb column 0 to 4.
     */
    int[] columnPlaces = {1, 3, 4, 5, 7};

    boolean climbingUp;

    boolean climbingDown;

    /**
     * Columns moved per climb frame: 1 in practice unless the stage table raises it, and the table
     * row's value in story play.
     */
    int stepSize;

    /**
     * One row per difficulty: the lowest and highest spawn delay in ticks, and the climb step.
     */
    int[][] stageTable = new int[][]{
            {10, 30, 1}, {10, 28, 1}, {8, 26, 1},
            {8, 24, 1}, {8, 22, 1}, {8, 20, 1},
            {8, 18, 1}, {6, 18, 1}, {6, 17, 2},
            {6, 16, 2}, {5, 15, 2}, {5, 14, 2},
            {5, 13, 2}, {4, 12, 2}, {4, 11, 2},
            {4, 10, 2}, {4, 8, 2}, {3, 8, 4},
            {3, 6, 4}, {3, 5, 4}};

    int spawnStep = 0;

    int spawnDelay = 0;

    int lastSpawnStep = 0;

    /**
     * Target type in mode 1, from 0 to 2; it picks the points, the hit rule, the popup colour and
     * the target frame.
     */
    int variant = 1;

    int flashFrames = 0;

    int woodX;

    int woodY;

    /**
     * Pose of mode 1: 0 to 3 follow the timing pattern, variant + 4 is a hit pose and variant + 6
     * a miss pose.
     */
    int poseState = 0;

    int poseTimer = 0;

    int patternIndex = 0;

    /**
     * Ticks since the pattern restart at which the pose advances.
     */
    int[] patternSteps = new int[]{0, 1, 4, 10};

    int patternTick = 0;

    /**
     * Popup colour for each target variant.
     */
    int[] colors = new int[]{6339327, 16750080, 16776960};

    int combo = 0;

    int comboBonusDiv;

    int comboDigits;

    /**
     * Half the catch sprite's size, used to centre it on the rope end; set once in setState(8).
     */
    int halfCatchW;

    int halfCatchH;

    int ropeEndX;

    int ropeEndY;

    int catchX;

    int catchY;

    /**
     * 0 when the hook is empty, otherwise the rock type from 1 to 5; it also picks the carried
     * image and the retract speed.
     */
    int caughtRock = 0;

    int rockX;

    /**
     * Number of swing positions, links 0 to 12.
     */
    int ropeLinks = 13;

    int ropeAngle;

    int ropeLinkIndex;

    int ropeDir;

    int swingTick;

    int swingPeriod = 1;

    /**
     * Shortest rope length in pixels; rocks are placed and the rope rests at or beyond it.
     */
    int ropeMinLen = 10;

    int ropeLength;

    /**
     * Pixels added per reeling step; positive while extending, negative while retracting, 0 at
     * rest.
     */
    int ropeVelocity = 0;

    int ropeTipX;

    int ropeTipY;

    int hookTick = 0;

    int hookPeriod = 1;

    /**
     * Starts as divisors of the rope reach and is turned into pixel speeds once in setState(8):
     * index 0 extends, indices 1 to 5 retract with rock types 1 to 5, index 6 is the fastest
     * retract.
     */
    int[] lengthScale = new int[]{15, 10, 40, 10, 40, 15, 5};

    int hookState = 0;

    Vector rocks = new Vector();

    int toolIndex = 0;

    /**
     * Stock of each of the four tools; spawnRocks sets each to 1.
     */
    int[] toolCounts = new int[4];

    /**
     * Bought tool waiting to be used with the pound key, or -1 when none.
     */
    int selectedTool = 0;

    /**
     * Frames of strength left; while above 0 every catch retracts at the fastest speed.
     */
    int strengthTimer = 0;

    boolean toolActive = false;

    int toolX;

    int toolY;

    /**
     * Distance the thrown tool has travelled along the rope.
     */
    int toolPath;

    int bombTimer;

    /**
     * Rocks of each type still to collect; type 4 is left out of the top-stage end check.
     */
    int[] rockCounts = new int[5];

    /**
     * True when the story select screen is showing a finished round's result instead of the story
     * banner.
     */
    boolean roundOver = false;

    /**
     * Row of stageTable in use, set from the stage or the story level.
     */
    int levelIndex;

    /**
     * Result menu row: 0 plays again, 1 returns to the menu.
     */
    int menuCursor = 0;

    /**
     * Result tier from 0 to 2, set by endGame from the practice score; it picks the result picture
     * and animation.
     */
    int rankTier;

    int animFrame;

    /**
     * Presses of each debug key since its last toggle; static, so they carry across instances.
     */
    public static int[] keyPressCounts = new int[4];

    /**
     * Debug options toggled by six presses of 1, 3, 7 or 9: score times 10, free tool purchases,
     * the star key adding points, and no game over.
     */
    public static boolean[] cheatEnabled = new boolean[4];
}
