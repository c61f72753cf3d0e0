/*
 * Runs the game's top-level flow on top of the menu screen. A numbered state machine moves through
 * startup splashes and timers, language choice, menus, live play (state 9), runs stepped without
 * input (state 10), pause, and an end-of-run state that saves and shows results. Menu commands
 * arrive in handleAction, which picks a mission with loadMission and prepares it with startMission
 * and configureMission. update then steps the riders in whole 1024-unit substeps until stepBike or
 * the finish calls applyMissionResult, which ranks the run, awards stars and unlocks, and feeds
 * the statistics table and the per-mission stats array. Progress and highscores live in record
 * stores 1 and 2, and startSession must load them, the HUD frames and the glyph strokes before
 * play, because ranking, HUD layout and the score display read them.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public abstract class GameScreen extends MenuScreen {

    /**
     * Wall-clock time at which state 7 was entered. checkAchievements stores the whole seconds
     * elapsed since then, clamped to 1..127, as the completion mark of an achievement.
     */
    private long startTimeMillis;

    /**
     * Per-mission records, seven ints for each of 50 missions (350 in all). Slot 1 holds the best
     * rank, slot 3 the best result, and slots 2, 4 and 5 are counters bumped by
     * incrementMissionStat. It stays null until loadHighscores runs, which saveOnExit and
     * saveHighscores check before writing.
     */
    private int[] stats;

    /**
     * Fifty slots, recreated empty by every loadHighscores call; getEventBlob hands entries out by
     * index.
     */
    private byte[][] eventBlobs;

    /**
     * Fifty slots created by the constructor and handed out by getMissionBlob.
     */
    private byte[][] missionBlobs;

    /**
     * True for play modes 1 and 2 of startMission. Together with isCinematic and pendingAction it
     * makes isPlaying return false.
     */
    private boolean inMenu;

    /**
     * True for play mode 3. Like inMenu it turns isPlaying off, so stepBike and the finish check
     * in update record no result for that run.
     */
    private boolean isCinematic;

    /**
     * Current top-level state, changed here through transitionTo. update steps the riders with
     * player input in state 9 and without input in state 10, and values above 7 mean startup is
     * over.
     */
    public int currentState;

    /**
     * Copied from currentState by command 40 when condition 5 holds. The startup states in update
     * treat previousState equal to currentState as leave to move on without waiting for their
     * timer.
     */
    private int previousState;

    public int lastSelected;

    public int focusIndex;

    /**
     * Two rider slots; each non-null slot is updated against currentTrack once per simulation
     * substep.
     */
    public Rider[] activeBikes;

    /**
     * The player's rider. It is the source of trick input and HUD values, and its run is the one
     * ranked by applyMissionResult.
     */
    public Rider currentBike;

    public Track currentTrack;

    public int lastMissionId = -1;

    /**
     * Start position read from the track table by configureMission, or -1 when the mission has no
     * start row.
     */
    public int trackStartX;

    /**
     * Checkpoint read together with trackStartX. stepBike halts a rider once distanceTo this
     * checkpoint turns negative.
     */
    public int checkpointIndex;

    /**
     * Set by stepBike once the result has been applied at the checkpoint. It also stops render
     * from drawing the combo HUD and makes command 36 run the full pause.
     */
    private boolean resultApplied;

    /**
     * Set once the player reaches rider state 3, so the finish branch in update runs once per run;
     * configureMission clears it.
     */
    private boolean finished;

    /**
     * Frames left while an achievement banner shows. While it is above zero, checkAchievements
     * only counts it down, so at most one achievement is granted per 90 frames.
     */
    private int achievementBannerTimer;

    /**
     * Round-robin cursor over the 24 achievement rows; each checkAchievements call tests one row
     * and advances the cursor.
     */
    private int achievementIndex;

    /**
     * True when the mission's group column is 0. Tutorials award no stars and hide the bike
     * choice.
     */
    private boolean isTutorial;

    /**
     * Trick bits required by the current tutorial mission. isTrickUnlocked ORs them into the
     * unlocked set so the tutorial can use them before they are earned.
     */
    private int tutorialTricks;

    /**
     * Step reported by the rider and added to timeAccumulator each frame, in 1/1024 ticks.
     */
    private int timeStep;

    /**
     * Fractional simulation time in 1/1024 ticks. Whole ticks move to tickCount, and only the low
     * ten bits stay here.
     */
    private int timeAccumulator;

    /**
     * Counts the simulation substeps run during play and replay.
     */
    private int frameCount;

    public int pendingBonus;

    public int pendingDamage;

    /**
     * Substeps still to run this frame; the loop in update leaves it at -1.
     */
    private int tickCount;

    /**
     * Mission whose run is scored. startMission changes it only when a scored run starts, while
     * loadedMission follows the menus.
     */
    private int missionId;

    /**
     * Tutorial text taken from mission column 12. When it is non-negative, choosing a bike leads
     * to screen 29 instead of starting the mission at once.
     */
    private int tutorialTextId;

    /**
     * Rank 0 to 3 of the last run; 0 means the mission was not passed.
     */
    public int rank;

    /**
     * Set by recordBest when this run beat the stored best, and cleared at the start of each run.
     */
    private boolean newBestScore;

    /**
     * Whether the loaded mission has a stored best result; read by the mission info layout and by
     * condition 17.
     */
    private boolean hasBestResult;

    /**
     * Stars added by the last rank improvement, drawn as star items on result menu 15.
     */
    private int starsGained;

    /**
     * Bit i set means trick i (0 to 11) is unlocked. loadProgress seeds four bits and awardStars
     * adds more.
     */
    private int unlockedTricks;

    /**
     * Bit i set means bike i is owned; loadProgress always sets bit 0.
     */
    private int ownedBikes;

    /**
     * Stars collected so far, compared with column 3 of unlock table 123 to decide what is open.
     */
    private int starsTotal;

    /**
     * Boxes built by awardStars, one for each unlock reached. The result menu takes them once, and
     * then the field is cleared.
     */
    private Vector unlockWidgets;

    /**
     * Whether loadMission found a further unlock to show; read through condition 26.
     */
    private boolean hasNextMission;

    /**
     * Mission shown in, and started from, the menus.
     */
    private int loadedMission;

    /**
     * Type column of loadedMission. Type 3 adds trick icons to the mission info menu.
     */
    private int loadedMissionType;

    /**
     * Group chosen by command 44 or 32; -1 before any group is chosen.
     */
    private int selectedGroup = -1;

    /**
     * Menu index of the chosen group. Command 45 also passes it to playMusic.
     */
    private int selectedGroupMenu;

    /**
     * Type of the scored mission. applyMissionResult ranks types 0 and 1 by time, types 2, 4 and 5
     * by score, and type 3 by score plus required tricks.
     */
    private int missionType;

    /**
     * Non-negative while an action is pending. That makes isPlaying false, and startMission resets
     * it to -1.
     */
    public int pendingAction = -1;

    private int selectedBike;

    /**
     * Bike under focus in the bike menu. It picks the bike image and the stat comparison, and
     * command 49 commits it as the chosen bike.
     */
    private int focusedBike;

    private int screenWidth;

    private int screenHeight;

    /**
     * Centre of hudRoot. The score, multiplier and popups are centred on centerX.
     */
    public int centerX;

    public int centerY;

    /**
     * Twelve HUD rectangles created on the first layout: combo icons in 0 to 2 and trick pads in 3
     * to 6.
     */
    private Rect[] hudWidgets;

    private int[] hudFlags;

    /**
     * For entries 0 to 2 this holds 1040, 129 and 8196, the same key codes update consumes for the
     * three ground tricks.
     */
    private int[] hudColors;

    /**
     * Records that a play command came from menu 33, so the end of a run that is not scored
     * returns there instead of restarting the mission.
     */
    private boolean wasBikeSelected;

    public Rect hudRoot;

    /**
     * State saved by command 33 and restored by command 34; -1 when nothing is saved.
     */
    private int savedState = -1;

    /**
     * Mirror of the last next-state request. Command 34 chooses 1 or 2 on its own only when this
     * is -1.
     */
    private int nextState = -1;

    /**
     * Sound that onScrollStart plays when leaving menus 12, 13 or 17 with menu 5 selected.
     * beginMission sets it to 2, and it returns to -1 after use.
     */
    private int pendingSound = -1;

    /**
     * Set by onPause and command 35 and cleared by beginMission. With the sound setting at 1,
     * resuming a paused scored run goes through beginMission.
     */
    private boolean isPaused = false;

    /**
     * Makes onScrollStart ignore exactly one call after command 35.
     */
    private boolean skipNext = false;

    /**
     * Number of record store names onInit creates.
     */
    private int storeCount = 4;

    /**
     * Header text for each unlock box, indexed by the unlock's order within one awardStars call.
     */
    private int[] unlockHeaderTexts = {29, 30, 31, 32};

    /**
     * Header text of each group of four tricks, indexed by group.
     */
    private static final int[] groupHeaderTexts = {33, 34, 35};

    /**
     * Group name of a trick, indexed by trick >> 2.
     */
    private static final int[] groupNameTexts = {302, 298, 299};

    /**
     * Variant name of a trick, indexed by trick & 3.
     */
    private static final int[] variantTexts = {304, 305, 306, 307};

    /**
     * Reused each frame for the debug timing text, so no new buffer is allocated.
     */
    private StringBuffer stringBuilder = new StringBuffer();

    /**
     * Pixel offsets of a 3-by-3 glyph grid. A point index is row * 3 + column; drawDigits fills
     * the grid and drawGlyph reads it.
     */
    private int[] glyphGridX = new int[9];

    /**
     * Row offsets of the same grid, indexed the same way.
     */
    private int[] glyphGridY = new int[9];

    /**
     * Camera shake strength. It is set to 255 on a crash and lowered by 8 each frame while the
     * rider stays in state 2.
     */
    private int shakeAmount;

    /**
     * Image of each of the four bikes, indexed by focusedBike.
     */
    private static int[] bikeImages = {63, 64, 65, 66};

    /**
     * Scratch order array for fillTriangle, reused so no array is allocated per triangle.
     */
    private int[] sortOrder = new int[3];

    /**
     * Scratch vertex array for fillTriangle, reused for the same reason.
     */
    private Vertex[] vertexBuffer = new Vertex[3];

    /**
     * Score glyph cell size in 1/1024 pixels. 6144 is 6 px at the 240 px reference, and setSize
     * rescales it.
     */
    private int cellSize = 6144;

    /**
     * Multiplier glyph cell size, 4 px at the reference size.
     */
    private int multiplierCellSize = 4096;

    /**
     * Score last drawn; a different score starts the digit roll.
     */
    private int lastScore = 0;

    private int lastMultiplier = 0;

    /**
     * Roll progress from 0 to 1024. At 1024 or more the new digits are drawn without animation.
     */
    private int digitScroll = 1024;

    /**
     * Digits being rolled out. On each score change this buffer is swapped with newDigits, so no
     * array is allocated.
     */
    private char[] oldDigits = new char[9];

    /**
     * Shown digits, kept left-aligned. Because newDigitCount starts at 3, "000" shows before the
     * first score change.
     */
    private char[] newDigits = {'0', '0', '0', '0', '0', '0', '0', '0', '0'};

    private int oldDigitCount = 0;

    private int newDigitCount = 3;

    /** Reused buffer for the multiplier digits */
    private char[] multiplierDigits = new char[9];
    /**
     * Number of valid characters in multiplierDigits.
     */
    private int multiplierLength = 0;

    /**
     * ARGB colours for score popups, indexed by popup size clamped to 0..3.
     */
    private int[] popupColors = {-1, -16711936, -256, -32768};

    /**
     * Stroke list that drawGlyph reads as pairs of grid point indices.
     */
    private byte[] glyphData;

    /**
     * Top edge of the combo bars, computed by layoutHud.
     */
    private int hudY;

    /**
     * Stars still needed for the next unlock, drawn as items in the mission info menu.
     */
    private int starsToNextUnlock;

    /**
     * Subclass hook called from update. It receives 1024 for a full step, and after the substeps
     * the leftover fraction held in timeAccumulator.
     */
    protected abstract void advanceSimulation(int step);

    /**
     * Sets the resource ids the menu base uses for fonts, visual options, texts and stores, and
     * allocates two rider slots, 50 mission blob slots and the HUD root rectangle.
     */
    public GameScreen() {
        super(139);
        fontTableId = 112;
        visualOptionsId = 132;
        textTableId = 86;
        storeId = 0;
        activeBikes = new Rider[2];
        missionBlobs = new byte[50][];
        hudRoot = new Rect();
    }

    /**
     * Recomputes the screen metrics, HUD layout and glyph sizes whenever the canvas size changes.
     */
    public void setSize(int width, int height) {
        super.setSize(width, height);
        hudRoot.setTo(screenBounds);
        screenWidth = hudRoot.getWidth();
        screenHeight = hudRoot.getHeight();
        centerX = hudRoot.getCenterX();
        centerY = hudRoot.getCenterY();
        Resources.release(12);
        layoutHud();
        // scale is the short side over 240, in 1/1024 units. A 320x480 screen gives 327680/240 =
        // 1365, so cellSize becomes 1365*6144>>10 = 8190 (about 8 px) and multiplierCellSize
        // becomes 5460.
        int scale = (Math.min(width, height) << 10) / 240;
        cellSize = scale * 6144 >> 10;
        multiplierCellSize = scale * 4096 >> 10;
        // Cells never drop under 4 px. A 176x208 screen gives scale 750, cellSize 4500 and
        // multiplierCellSize 3000, which is raised to 4096.
        cellSize = Math.max(4096, cellSize);
        multiplierCellSize = Math.max(4096, multiplierCellSize);
        updateHudScale();
    }

    /**
     * Places the combo icons near the bottom and the four trick pads around the centre. It depends
     * on HUD frames from resource 83, so it does nothing until startSession has loaded them.
     */
    private void layoutHud() {
        if (!Resources.isLoaded(83)) {
            return;
        }
        // widgets: 0-2 = combo bars, 3-6 = direction pads
        if (hudWidgets == null) {
            hudWidgets = new Rect[12];
            hudFlags = new int[12];
            hudColors = new int[12];
            for (int i = 0; i < 12; ++i) {
                hudWidgets[i] = new Rect();
            }
        }
        int extW = Resources.getFrameWidth(2);
        int extH = Resources.getFrameHeight(2);
        int digH = Resources.getFrameHeight(5);
        Rect parent = this.hudRoot;
        // baseY puts the bottom of the icons at 988/1024 of the height, and hudY centres the
        // frame-5 bar tiles on the icons.
        int baseY = parent.top + (parent.getHeight() * 988 >> 10) - extH;
        this.hudY = baseY + (extH - digH >> 1);
        // leftX sits at 200/1024 of the width and rightX is centred; comboX mirrors leftX on the
        // right. A 240 px width with 20 px icons gives 46, 109 and 172.
        int leftX = parent.left + (parent.getWidth() * 200 >> 10);
        int rightX = parent.getCenterX() - extW / 2 - 1;
        int comboX = rightX + extW + 1 + (rightX - leftX - extW - 3) + 2;
        hudWidgets[0].set(leftX, baseY, extW, extH);
        hudWidgets[1].set(rightX, baseY, extW, extH);
        hudWidgets[2].set(comboX, baseY, extW, extH);
        hudColors[0] = 1040;
        hudColors[1] = 129;
        hudColors[2] = 8196;
        hudFlags[0] = 1;
        hudFlags[1] = 1;
        hudFlags[2] = 1;
        int pivotX = parent.getCenterX();
        int pivotY = parent.top + (parent.getHeight() - extH) / 2;
        // Pads sit one quarter of the short side from the pivot. The vertical distance is capped
        // so the lower pad stays two icon heights above the bottom.
        int dist = Math.min(parent.getWidth(), parent.getHeight()) / 4;
        int vertYmax = parent.bottom - extH * 2 - pivotY;
        if (vertYmax > dist) {
            vertYmax = dist;
        }
        int padW = Resources.getFrameWidth(6);
        int padH = Resources.getFrameHeight(6);
        Rect padLeft = hudWidgets[3];
        padLeft.set(0, 0, padW, padH);
        padLeft.setCenter(pivotX - dist, pivotY);
        Rect padRight = hudWidgets[4];
        padRight.set(0, 0, padW, padH);
        padRight.setCenter(pivotX + dist, pivotY);
        Rect padUp = hudWidgets[5];
        padUp.set(0, 0, padW, padH);
        padUp.setCenter(pivotX, pivotY - vertYmax);
        Rect padDown = hudWidgets[6];
        padDown.set(0, 0, padW, padH);
        padDown.setCenter(pivotX, pivotY + vertYmax);

        int screenX = parent.getCenterX();
        int screenY = parent.getCenterY();

        // pull the pads halfway towards the screen center
        int[] padIdx = {3, 4, 5, 6};
        for (int i = 0; i < padIdx.length; ++i) {
            int wi = padIdx[i];
            int cx = hudWidgets[wi].getCenterX();
            int cy = hudWidgets[wi].getCenterY();
            int dx = (screenX - cx) / 2;
            int dy = (screenY - cy) / 2;
            hudWidgets[wi].move(dx, dy);
        }
    }

    protected final void prepare() {
        super.prepare();
    }

    protected final void onInit() {
        // Store names are set only once. Indices 0 and 2 get suffixes, 1 and 3 use the bare
        // prefix, and a missing or "NULL" prefix becomes empty.
        if (Resources.getStoreNames() == null) {
            String[] storeNames = new String[storeCount];
            String prefix = appInfo[0];
            if ("NULL".equals(prefix) || prefix == null) {
                prefix = "";
            }
            storeNames[0] = prefix + "_opt";
            storeNames[1] = prefix;
            storeNames[2] = prefix + "_his";
            storeNames[3] = prefix;
            Resources.setStoreNames(storeNames);
        }
    }

    /**
     * Reads the web link after the app info, then enters state 1. State 1 chains to state 2 at
     * once, which starts the first music and the 2500 ms timer 0.
     */
    public final void loadAppInfo() {
        super.loadAppInfo();
        WebLink.url = WebLink.readUrl(midlet);
        transitionTo(1);
    }

    /**
     * When the screen becomes visible again after startup, requests next state 1 if the parent of
     * the selected menu is 6, and 0 otherwise.
     */
    public final void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (currentState > 7 && visible) {
            if (menuParents[selectedIndex] == 6) {
                setNextState(1);
            } else {
                setNextState(0);
            }
        }
    }

    /**
     * Switches the top-level state and runs that state's entry actions. Startup states (7 and
     * below) are refused while the selected menu carries flag 4, and re-entering the current state
     * is ignored, so entry actions never repeat. Some states recurse: state 1 moves on to 2 unless
     * that is refused, and state 12 always ends by entering state 8.
     */
    private void transitionTo(int state) {
        if (state <= 7 && selectedIndex >= 0 && hasFlag(selectedIndex, 4)) {
            return;
        }
        if (state == currentState) {
            return;
        }
        currentState = state;
        switch (state) {
        case 1: {
            transitionTo(2);
            break;
        }
        case 2: {
            playMusic(0, 1);
            startTimer(0, 2500);
            break;
        }
        case 4: {
            setMenuFocus(3, -1 - language);
            playMusic(3, 1);
            break;
        }
        case 5: {
            playMusic(4, 1);
            break;
        }
        case 6: {
            playMusic(1, 1);
            startTimer(0, 2500);
            break;
        }
        case 7: {
            playMusic(2, 1);
            // Start of the achievement clock read by checkAchievements.
            startTimeMillis = System.currentTimeMillis();
            startTimer(1, 6000);
            break;
        }
        case 9: {
            // States 9 and 10 only set the control mode and request the next state; update does
            // the actual stepping.
            setControlMode(1);
            setNextState(2);
            break;
        }
        case 10: {
            setControlMode(2);
            setNextState(1);
            break;
        }
        case 11: {
            if (soundPlayer != null) {
                soundPlayer.pause();
            }
            break;
        }
        case 12: {
            // End of a run. A scored run saves progress and highscores and shows result menu 15,
            // first recording the selected menu as the parent of menu 33 unless 33 is already
            // selected. A run that is not scored saves progress, then returns to menu 33 if it
            // started there, or otherwise restarts the same mission.
            if (isPlaying()) {
                saveProgress();
                saveHighscores();
                if (selectedIndex != 33) {
                    menuParents[33] = (byte) selectedIndex;
                    super.saveItemState();
                    selectedIndex = 33;
                    if (currentMenu != null) {
                        currentMenu = null;
                    }
                }
                setSelectedIndex(15);
            } else {
                saveProgress();
                if (wasBikeSelected) {
                    setSelectedIndex(33);
                } else {
                    loadMission(missionId);
                    startMission(0, missionId);
                    playMusic(13, -1);
                }
            }
            transitionTo(8);
            break;
        }
        default:
            break;
        }
    }

    public final void handleAction(int cmd) {
        // Commands carry an id in the low ten bits and an argument above them, as in 0x38 | stars
        // << 10 built by applyMissionResult.
        int argId = Command.getArgument(cmd);
        switch (Command.getId(cmd)) {
        case 15: {
            super.handleAction(cmd);
            if (currentState == 5) {
                transitionTo(6);
            }
            break;
        }
        case 16: {
            super.handleAction(cmd);
            setMenuFocus(3, getFocusedIndex());
            // After the language pick in state 4 the flow moves to state 5; otherwise the command
            // is passed on as command 19.
            if (currentState == 4) {
                transitionTo(5);
                break;
            }
            handleAction(19);
            break;
        }
        case 26: {
            int cur = getSelectedIndex();
            // With the sound setting at 1, starting from menu 13 first shows menu 5 through
            // beginMission. Play then begins when onScrollStart sees menu 5 being left.
            if (getSetting(SETTING_UI_SOUNDS) == 1 && cur == 13) {
                beginMission(2);
                break;
            }
            setSelectedIndex(25);
            // From menu 13 the run starts in state 9; from any other menu this only returns to
            // menu 13.
            if (cur == 13) {
                transitionTo(9);
            } else {
                setSelectedIndex(13);
            }
            break;
        }
        case 27: {
            setSelectedIndex(13);
            break;
        }
        case 28: {
            // Shows mission argId: loads its texts, prepares it in scored mode 0, then opens
            // tutorial screen 29 or mission menu 13.
            loadMission(argId);
            startMission(0, loadedMission);
            if (isTutorial) {
                setSelectedIndex(29);
            } else {
                setSelectedIndex(13);
            }
            break;
        }
        case 29:
        case 30:
        case 31: {
            wasBikeSelected = false;
            // Starting from menu 33 is remembered so that state 12 returns there.
            if (getSelectedIndex() == 33) {
                wasBikeSelected = true;
                clearSelection();
            }
            // When the command carries no argument, 29 gives play mode 1, 31 gives 2 and 30 gives
            // 3, and each of these makes isPlaying false. The run is then stepped without input in
            // state 10 and counted in stat 14.
            int playMode = 0;
            if (cmd == 29) {
                playMode = 1;
            }
            if (cmd == 31) {
                playMode = 2;
            }
            if (cmd == 30) {
                playMode = 3;
            }
            startMission(playMode, loadedMission);
            setSelectedIndex(25);
            transitionTo(10);
            addStat(14, 1);
            break;
        }
        case 32: {
            // Moves to the next mission. If it belongs to another group, the group menu whose
            // column 3 action equals command 44 for that group is found and placed under menu 18.
            // Command 28 then loads and shows the mission.
            int nextMission = findNextMission(missionId);
            int nextGroup = Resources.getCell(122, nextMission, 2);
            if (nextGroup != selectedGroup) {
                selectedGroup = nextGroup;
                int menus = Resources.getValue(menuDataId, 0);
                int menuCount = Resources.getSize(menus);
                int groupCommand = Command.make(44, nextGroup);
                int groupMenu = -1;
                for (int i = 0; i < menuCount; ++i) {
                    if (groupCommand == Resources.getCell(menus, i, 3)) {
                        groupMenu = i;
                        break;
                    }
                }
                selectedGroupMenu = groupMenu;
                setMenuParent(selectedGroupMenu, 18);
            }
            handleAction(Command.make(28, nextMission));
            break;
        }
        case 33: {
            setSelectedIndex(16);
            // Opens dialog 16 and enters state 13, keeping the state to return to in savedState.
            savedState = currentState;
            transitionTo(13);
            break;
        }
        case 34: {
            int cur = getPreviousIndex();
            // Without a pending request, returning from menus 15 or 33 goes to next state 2 and
            // from other menus to 1. The chosen state also serves as the sound id.
            if (nextState == -1) {
                if (cur != 15 && cur != 33) {
                    nextState = 1;
                } else {
                    nextState = 2;
                }
            }
            playSound(nextState, 134);
            setNextState(nextState);
            clearSelection();
            // The saved state is restored once and then forgotten.
            if (savedState != -1) {
                transitionTo(savedState);
                savedState = -1;
            }
            break;
        }
        case 35: {
            // Full pause: sounds stop, menu 17 opens under parent 25, state 11 pauses the sound
            // player, and the run is marked as paused.
            stopSounds();
            skipNext = true;
            isPaused = true;
            setSelectedIndex(17);
            setMenuParent(17, 25);
            transitionTo(11);
            handleAction(23);
            break;
        }
        case 36: {
            // Once the result has been applied during a scored run, the full pause runs; otherwise
            // only state 11 and menu 17 are entered.
            if (isPlaying() && resultApplied) {
                handleAction(35);
            } else {
                transitionTo(11);
                setSelectedIndex(17);
            }
            break;
        }
        case 37: {
            // Resumes in state 9 for a scored run and in state 10 otherwise. A paused scored run
            // with the sound setting at 1 goes through menu 5 first.
            int target = isPlaying() ? 9 : 10;
            if (getSetting(SETTING_UI_SOUNDS) == 1 && isPaused && target == 9) {
                beginMission(2);
                break;
            }
            super.handleAction(19);
            if (getSetting(SETTING_UI_SOUNDS) != 0) {
                if (target == 9) {
                    setReturnMode(2);
                } else {
                    setReturnMode(1);
                }
            }
            transitionTo(target);
            break;
        }
        case 38: {
            // Restarting from menu 17 counts as a retry in stat 8 and in mission slot 4, and stops
            // the music.
            if (getSelectedIndex() == 17) {
                addStat(8, 1);
                incrementMissionStat(4, 1);
                if (soundPlayer != null) {
                    soundPlayer.stop();
                }
            }
            clearSelection();
            // The run is rebuilt from missionId in mode 0, and menus 25 and then 13 are selected
            // in that order.
            loadMission(missionId);
            startMission(0, missionId);
            transitionTo(8);
            setSelectedIndex(25);
            setSelectedIndex(13);
            break;
        }
        case 39: {
            transitionTo(8);
            playMusic(6, -1);
            break;
        }
        case 40: {
            // When condition 5 holds, copying the current state lets update's startup states move
            // on without waiting for their timers.
            if (isActionEnabled(5)) {
                previousState = currentState;
            }
            break;
        }
        case 41: {
            setSelectedIndex(26);
            break;
        }
        case 42: {
            setControlMode(2);
            setNextState(1);
            break;
        }
        case 44: {
            // Keeps the group and its menu, and puts the group's name from table 51 into text 43.
            selectedGroup = argId;
            selectedGroupMenu = getSelectedIndex();
            Texts.set(43, Texts.get(Resources.getCell(51, selectedGroup, 0)));
            setControlMode(2);
            setNextState(1);
            break;
        }
        case 45: {
            transitionTo(8);
            // selectedGroupMenu also serves as the music id here.
            playMusic(selectedGroupMenu, -1);
            setControlMode(2);
            setNextState(1);
            break;
        }
        case 46: {
            // Focuses the saved bike in menu 12, or bike 0 when the saved bike is not owned.
            int bike = getSetting(0);
            if (!isBikeOwned(bike)) {
                bike = 0;
            }
            setMenuFocus(12, bike);
            break;
        }
        case 47: {
            focusedBike = argId;
            if (getSelectedIndex() == 12) {
                GuiElement statRows = getCurrentMenu().findByResourceId(58);
                // Each of the three rows compares the focused bike with all four bikes on columns
                // 4, 3 and 5 of table 119. Column 3 is combined with column 4 as sqrt(col3 *
                // col4).
                int[] columns = {4, 3, 5};
                for (int i = 0; i < 3; ++i) {
                    GuiElement statRow = statRows.getChild(i);
                    int column = columns[i];
                    int max = Integer.MIN_VALUE;
                    int min = Integer.MAX_VALUE;
                    int selectedValue = 0;
                    for (int k = 0; k < 4; ++k) {
                        int value = Resources.getCell(119, k, column);
                        if (column == 3) {
                            value = MathUtil.sqrt(value * Resources.getCell(119, k, 4));
                        }
                        if (value > max) {
                            max = value;
                        }
                        if (value < min) {
                            min = value;
                        }
                        if (k == focusedBike) {
                            selectedValue = value;
                        }
                    }
                    // 1..5 filled boxes relative to the range of all bikes
                    int filled = 1 + 4 * (selectedValue - min) / (max - min);
                    // For example, a minimum of 10, a maximum of 30 and a value of 20 give 1 +
                    // 4*10/20 = 3 boxes with frame 0; the rest of the five use frame 1.
                    GuiElement boxes = statRow.findByResourceId(61);
                    int z;
                    for (z = 0; z < filled; ++z) {
                        boxes.getChild(z).setImageId(Resources.getFrame(1, 0));
                    }
                    for (; z < 5; ++z) {
                        boxes.getChild(z).setImageId(Resources.getFrame(1, 1));
                    }
                }
                handleAction(23);
            }
            break;
        }
        case 48: {
            handleAction(Command.make(49, argId));
            break;
        }
        case 49: {
            // Saves the focused bike as setting 0 and rebuilds the run. A mission with tutorial
            // text goes to screen 29; otherwise command 26 starts it.
            selectedBike = focusedBike;
            setSetting(0, selectedBike);
            startMission(0, loadedMission);
            if (tutorialTextId >= 0) {
                setSelectedIndex(29);
                break;
            }
            handleAction(Command.make(26, loadedMission));
            break;
        }
        case 50: {
            // Deletes the progress and highscore records and reloads them, which restores the
            // default bike and trick set.
            Resources.deleteRecord(1);
            Resources.deleteRecord(2);
            setSetting(0, 0);
            loadProgress();
            loadHighscores();
            clearSelection();
            break;
        }
        case 51: {
            break;
        }
        case 52: {
            clearSelection();
            break;
        }
        case 53: {
            break;
        }
        case 54: {
            // Focus action of an achievement row, set as 0x36 | row << 10 in onLayoutItem. It adds
            // a detail box under the row only once. The box shows the achievement's description,
            // or text 257 when the achievement is neither owned (column 6 equal to 1) nor
            // completed (column 5 non-zero).
            GuiElement row = getCurrentMenu().findByResourceId(35).findByMenuId(argId);
            if (row.findByResourceId(20) == null) {
                int owned = Resources.getCell(125, argId, 6) == 1 ? 1 : 0;
                int visible = owned | (Resources.getCell(125, argId, 5) != 0 ? 1 : 0);
                int textId = Resources.getCell(125, argId, 1);
                if (visible == 0) {
                    textId = 257;
                }
                GuiElement box = new GuiElement();
                box.decodeFlags(87, 20);
                box.setLayout(0);
                box.setDrawAnchor(20);
                GuiElement mark = new GuiElement();
                mark.decodeFlags(87, 26);
                mark.setDrawAnchor(4);
                mark.setMaxSize(Texts.getLineHeight(4), 1);
                mark.setDrawFlags(24);
                mark.setColor(-7117306);
                mark.setPinned(true);
                GuiElement label = new GuiElement();
                label.decodeFlags(87, 16);
                label.setDrawAnchor(4);
                label.setDrawFlags(4);
                label.setColor(-11911904);
                label.setPinned(true);
                label.setTextId(textId);
                box.addChild(mark);
                box.addChild(label);
                row.addChild(box);
                handleAction(23);
            }
            break;
        }
        case 55: {
            // Blur action 0x37: removes the detail box added on focus, if it is present.
            GuiElement row = getCurrentMenu().findByResourceId(35).findByMenuId(argId);
            GuiElement mark = row.findByResourceId(20);
            if (mark != null) {
                row.removeChild(mark);
            }
            break;
        }
        case 56: {
            // Stars come from applyMissionResult as command 56; tutorials never award them.
            if (!isTutorial) {
                awardStars(argId);
            }
            break;
        }
        case 57: {
            String[] texts = new String[6];
            texts[0] = Texts.get(-1);
            texts[1] = Texts.get(-1);
            texts[2] = Texts.get(-1);
            texts[3] = Texts.get(-1);
            texts[4] = Texts.get(-1);
            texts[5] = Texts.get(-1);
            Texts.get(-1).toLowerCase();
            Sharing.share(texts);
            break;
        }
        case 58: {
            // Menu 7 is shown when a usable link was read, and menu 8 otherwise. This check also
            // rejects "nolink", which condition 30 accepts.
            boolean online = WebLink.url != null && !WebLink.url.equals("nolink") && !WebLink.url.equals("none");
            if (online) {
                setSelectedIndex(7);
            } else {
                setSelectedIndex(8);
            }
            break;
        }
        case 59: {
            String url = WebLink.url;
            // Option 9 replaces the read link with a fixed one before it is opened.
            if (Screen.getInstance().hasOption(9)) {
                url = "http://www.google.com";
            }
            launchUrl(url);
            break;
        }
        case 60: {
            setSelectedIndex(-1);
            break;
        }
        default: {
            super.handleAction(cmd);
            break;
        }
        }
    }

    public final void setNextState(int state) {
        // Mirrored so that command 34 can see what was last requested.
        this.nextState = state;
        super.setNextState(state);
    }

    public final void onScrollStart(int fromMenu, int direction) {
        // This applies only with the sound setting at 1. Leaving menu 5 starts play in state 9,
        // and leaving menus 12, 13 or 17 while menu 5 is selected plays the pending sound and
        // returns to menu 25.
        if (getSetting(SETTING_UI_SOUNDS) == 1) {
            if (skipNext) {
                skipNext = false;
            } else if (fromMenu == 5) {
                transitionTo(9);
            } else if (fromMenu == 12 || fromMenu == 13 || fromMenu == 17) {
                if (selectedIndex == 5) {
                    playSound(pendingSound, 134);
                    pendingSound = -1;
                    setSelectedIndex(25);
                }
            }
        }
        super.onScrollStart(fromMenu, direction);
    }

    private synchronized void beginMission(int mode) {
        // Shows menu 5 instead of starting play. The run starts from onScrollStart when menu 5 is
        // left, and pendingSound 2 plays on the way back from menus 12, 13 or 17.
        isPaused = false;
        pendingSound = 2;
        stopSounds();
        setSelectedIndex(5);
    }

    private void launchUrl(String url) {
        try {
            // stop() runs only when openUrl returns normally; a thrown exception leaves the app
            // running.
            Platform.openUrl(midlet, url);
            stop();
        } catch (Exception e) {
        }
    }

    /**
     * Adds stars, clamping a negative total to 0. When the total rises, it grants every row of
     * unlock table 123 whose star need (column 3) is now reached, starting from the first row
     * above the old total, and builds one result box per unlock.
     */
    private void awardStars(int stars) {
        unlockWidgets = null;
        int sum = starsTotal + stars;
        if (sum < 0) {
            sum = 0;
        }
        Log.log("Stars: " + starsTotal + "->" + sum);
        if (sum > starsTotal) {
            int unlock = findNextUnlock();
            if (unlock >= 0) {
                int count = 0;
                int neededStars = Resources.getCell(123, unlock, 3);
                int reached = starsTotal;
                // Each box gets one star item per star between the previous threshold and its own.
                // An old total of 5 plus 4 stars gives 9: rows needing 6 and 9 make boxes with 1
                // and 3 stars, and a row needing 12 ends the loop.
                while (neededStars <= sum && unlock < 49) {
                    if (unlockWidgets == null) {
                        unlockWidgets = new Vector();
                    }
                    int unlockTextId = -1;
                    String unlockName = "";
                    // Column 0 names a mission, 1 a bike and 2 a trick. When several are set, the
                    // last one decides the text id and name. Mission 21 is shown with lap 6.
                    int missionRef = Resources.getCell(123, unlock, 0);
                    if (missionRef > 0) {
                        Log.log("Gained access to mission " + missionRef);
                        int group = Resources.getCell(122, missionRef, 2);
                        int lap = Resources.getCell(122, missionRef, 3);
                        if (missionRef == 21) {
                            lap = 6;
                        }
                        unlockTextId = 5;
                        unlockName = Texts.get(Resources.getCell(51, group, 0)) + "-" + lap;
                    }
                    int bikeRef = Resources.getCell(123, unlock, 1);
                    if (bikeRef > 0) {
                        // Bikes and tricks are granted here as bits. A mission opens on its own
                        // through isMissionUnlocked once starsTotal has been raised.
                        ownedBikes |= 1 << bikeRef;
                        Log.log("Gained access to Bike " + bikeRef);
                        unlockTextId = 6;
                        unlockName = Texts.get(Resources.getCell(119, bikeRef, 0));
                    }
                    int trickRef = Resources.getCell(123, unlock, 2);
                    if (trickRef > 0) {
                        unlockedTricks |= 1 << trickRef;
                        Log.log("Gained access to Trick " + trickRef);
                        unlockTextId = 7;
                        unlockName = Texts.get(Resources.getCell(108, trickRef, 0));
                    }
                    GuiElement box = new GuiElement();
                    box.load(87, 88, 10);
                    GuiElement header = box.findByResourceId(52);
                    header.setTextId(unlockHeaderTexts[count]);
                    Texts.setParam(unlockTextId, unlockName);
                    Texts.setShownAs(unlockHeaderTexts[count], unlockTextId);
                    int newStars = neededStars - reached;
                    reached += newStars;
                    GuiElement items = box.findByResourceId(73);
                    for (int i = 0; i < newStars; ++i) {
                        GuiElement item = new GuiElement();
                        item.decodeFlags(87, 54);
                        items.addChild(item);
                    }
                    unlockWidgets.addElement(box);
                    ++count;
                    if (++unlock >= 49) {
                        break;
                    }
                    neededStars = Resources.getCell(123, unlock, 3);
                }
            }
        }
        // The total is updated only after the loop, so findNextUnlock above still saw the old
        // value. Stat 1 receives the new total through addStat.
        starsTotal = sum;
        addStat(1, starsTotal);
    }

    private int findNextUnlock() {
        // Returns the first unlock row that needs more stars than the current total, or -1 when
        // all 49 rows are reached.
        int index = -1;
        for (int i = 0; i < 49; ++i) {
            if (Resources.getCell(123, i, 3) > starsTotal) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Adds content when a menu is built. Index 6, node 8 (mission info), 15 (result), 12 (bike
     * stats), 31 (trick list) and 29 (tutorial) each get their own parts, and wide screens stretch
     * the entries of node 13.
     */
    public final void onMenuLoaded(GuiElement menu, int index) {
        super.onMenuLoaded(menu, index);
        if (index == 6) {
            menu.findByResourceId(8).setMaxSize(0, Texts.getLineHeight(0));
        } else if (menu.getNodeId() == 8) {
            GuiElement title = menu.findByResourceId(6);
            GuiElement bonuses = menu.findByNodeId(44);
            // Without a best result the bonus row is shown in select state 2. One star item is
            // then added per star still needed, followed by a closing item.
            if (!hasBestResult) {
                bonuses.setSelectState(2);
            }
            for (int i = 0; i < starsToNextUnlock; ++i) {
                GuiElement rect = new GuiElement();
                rect.decodeFlags(87, 54);
                bonuses.addChild(rect);
            }
            GuiElement item = new GuiElement();
            item.decodeFlags(87, 52);
            bonuses.addChild(item);
            // For trick missions, each of the three rank columns gets the icons of every trick
            // required for that rank, inserted before its label.
            if (loadedMissionType == 3) {
                GuiElement all = menu.findMatching(48, -1);
                for (int j = 0; j < 3; ++j) {
                    GuiElement col = all.getChild(j);
                    GuiElement columnLabel = col.findByResourceId(52);
                    GuiElement bikes = buildTrickList(j, -1);
                    col.insertChild(columnLabel.getChildIndex(), bikes);
                }
            }
            GuiElement medalTitle = menu.findByResourceId(22);
            // When a medal title exists, the menu is laid out once to measure it, and element 57
            // gets half of the spare height minus 2 px as a spacer.
            if (medalTitle != null) {
                menu.layoutWithin(screenBounds, this);
                GuiElement statsBox = menu.findByResourceId(48);
                int freeHeight = medalTitle.getBounds().top - title.getBounds().bottom - statsBox.getBounds().getHeight();
                if (freeHeight > 0) {
                    GuiElement bottomLine = menu.findByResourceId(57);
                    bottomLine.setMaxSize(screenWidth, (freeHeight >> 1) - 2);
                }
            }
        } else if (index == 15) {
            GuiElement total = menu.findByResourceId(67);
            // Condition 23 (rank not 0) means the mission was passed. The stars gained and any
            // unlock boxes are added, then unlockWidgets is cleared so the boxes are added only
            // once.
            if (isActionEnabled(23)) {
                if (starsGained > 0) {
                    GuiElement bonuses = menu.findByResourceId(63);
                    for (int i = 0; i < starsGained; ++i) {
                        GuiElement rect = new GuiElement();
                        rect.decodeFlags(87, 54);
                        bonuses.addChild(rect);
                    }
                    if (unlockWidgets != null) {
                        GuiElement container = menu.findByResourceId(65);
                        for (int j = 0; j < unlockWidgets.size(); ++j) {
                            container.addChild((GuiElement) unlockWidgets.elementAt(j));
                        }
                        GuiElement items = menu.findByResourceId(66);
                        if (items != null) {
                            GuiElement item = new GuiElement();
                            item.decodeFlags(87, 44);
                            items.addChild(item);
                        }
                    }
                    unlockWidgets = null;
                }
                total.setTextId(153);
                GuiElement result = menu.findByResourceId(68);
                result.setColor(-1072947132);
                result.setPinned(true);
            } else {
                GuiElement result = menu.findByResourceId(68);
                total.setTextId(154);
                result.setColor(-1057030144);
                GuiElement subtitle = new GuiElement();
                subtitle.decodeFlags(87, 70);
                subtitle.setTextId(85);
                GuiElement resultBody = result.findByResourceId(71);
                // For a failed trick mission, the rank-1 tricks not yet performed are listed.
                // computeMissingTricks gives the unperformed bits, and rank 0 of buildTrickList
                // reads column 10.
                if (missionType == 3) {
                    // show the tricks that are still missing
                    GuiElement missingTricks = buildTrickList(0, computeMissingTricks(currentBike));
                    missingTricks.setDrawAnchor(3);
                    resultBody.addChild(missingTricks);
                    resultBody.setLayout(2);
                    resultBody.setDrawAnchor(3);
                    resultBody.setDrawFlags(0);
                    subtitle.setDrawAnchor(6);
                    subtitle.setAnchor(6);
                    subtitle.setDrawFlags(0);
                    subtitle.setPadding(10, 0);
                }
                resultBody.addChild(subtitle);
                result.setPinned(true);
            }
        } else if (index == 12) {
            GuiElement box = menu.findByResourceId(58);
            int[] titles = {328, 329, 330};
            for (int i = 0; i < 3; ++i) {
                GuiElement list = new GuiElement();
                list.load(87, 88, 6);
                box.addChild(list);
                // Each stat row gets one of the three title texts 328 to 330, spread through its
                // children.
                list.propagateTextId(titles[i]);
            }
        } else if (index == 31) {
            int groupBits = 0;
            int nodeCount = 0;
            // Only unlocked tricks among the twelve get a row; each row shows its group name,
            // variant, icon, and the name and amount texts from table 108.
            for (int i = 0; i < 12; ++i) {
                if (isTrickUnlocked(i)) {
                    // add a group header before the first trick of each group
                    for (int j = 0; j < 3; ++j) {
                        // The header of group j is added once, the first time an unlocked trick
                        // index reaches j * 4.
                        if (i >= j << 2 && (groupBits & 1 << j) == 0) {
                            GuiElement header = new GuiElement();
                            header.decodeFlags(87, 36);
                            header.setDrawAnchor(3);
                            header.setLayout(2);
                            GuiElement label = new GuiElement();
                            label.decodeFlags(87, 30);
                            label.setTextId(groupHeaderTexts[j]);
                            label.setDrawAnchor(3);
                            label.setAnchor(3);
                            header.addChild(label);
                            nodeCount = addItem(menu, header, nodeCount);
                            groupBits |= 1 << j;
                        }
                    }
                    GuiElement trickRow = new GuiElement();
                    trickRow.decodeFlags(87, 36);
                    trickRow.setLayout(2);
                    trickRow.setFocused(true);
                    GuiElement background = new GuiElement();
                    background.decodeFlags(87, 26);
                    trickRow.addChild(background);
                    GuiElement groupName = new GuiElement();
                    groupName.decodeFlags(87, 30);
                    groupName.setTextId(groupNameTexts[i >> 2]);
                    trickRow.addChild(groupName);
                    GuiElement variant = new GuiElement();
                    variant.decodeFlags(87, 30);
                    variant.setDrawAnchor(6);
                    variant.setTextId(variantTexts[i & 3]);
                    trickRow.addChild(variant);
                    GuiElement icon = new GuiElement();
                    icon.decodeFlags(87, 27);
                    icon.setImageId(Resources.getFrame(10, i));
                    trickRow.addChild(icon);
                    GuiElement tricks = new GuiElement();
                    tricks.decodeFlags(87, 20);
                    tricks.setLayout(4);
                    tricks.setDrawAnchor(20);
                    GuiElement item = new GuiElement();
                    item.decodeFlags(87, 30);
                    item.setFont(4);
                    item.setTextId(Resources.getCell(108, i, 0));
                    tricks.addChild(item);
                    GuiElement amount = new GuiElement();
                    amount.decodeFlags(87, 30);
                    amount.setFont(4);
                    amount.setTextId(Resources.getCell(108, i, 1));
                    tricks.addChild(amount);
                    trickRow.addChild(tricks);
                    nodeCount = addItem(menu, trickRow, nodeCount);
                }
            }
        } else if (index == 29) {
            menu.findByResourceId(6).setTextId(303);
            menu.findByResourceId(15).setTextId(tutorialTextId);
        }
        // wide screens: stretch the entries of menu 13
        if ((screenWidth << 10) / screenHeight > 1540 && menu.getNodeId() == 13) {
            int width = screenWidth * 3 / 4;
            GuiElement[] items = new GuiElement[10];
            int count = menu.collectMatching(15, items, 0);
            for (int i = 0; i < count; ++i) {
                items[i].setMaxSize(width, 0);
            }
        }
    }

    protected final void onLayoutItem(GuiElement menu, int listLayout) {
        // Layout 109 lists statistics. Rows with flag bit 0 set are hidden, and column 2 chooses
        // how the value is formatted.
        if (listLayout == 109) {
            int styles = Resources.getValue(menuDataId, 3);
            int tree = Resources.getValue(menuDataId, 4);
            int rowCount = Resources.getSize(listLayout);
            int nodeCount = 0;
            for (int i = 0; i < rowCount; ++i) {
                int name = Resources.getCell(listLayout, i, 0);
                int value = Resources.getCell(listLayout, i, 4);
                int valueId = Resources.getCell(listLayout, i, 3);
                int format = Resources.getCell(listLayout, i, 2);
                int flags = Resources.getCell(listLayout, i, 5);
                if ((flags & 1) == 0) {
                    switch (format) {
                    case 6:
                        // Distance values are scaled by 1380/1024, so a value of 1000 shows as
                        // 1347.
                        Texts.set(valueId, Texts.formatDistance(value * 1380 >> 10));
                        break;
                    case 7:
                        Texts.set(valueId, Texts.formatClock(value));
                        break;
                    case 8:
                        Texts.set(valueId, Texts.formatCount(value));
                        break;
                    default:
                        Texts.set(valueId, String.valueOf(value));
                        break;
                    }
                    GuiElement list = new GuiElement();
                    list.load(styles, tree, 34);
                    GuiElement nameLabel = list.getChild(0);
                    GuiElement valueLabel = list.getChild(1);
                    nameLabel.setPadding(8, 0);
                    valueLabel.setPadding(8, 0);
                    nameLabel.setTextId(name);
                    valueLabel.setTextId(valueId);
                    nodeCount = addItem(menu, list, nodeCount);
                }
            }
            return;
        }
        if (listLayout == 125) {
            int styles = Resources.getValue(menuDataId, 3);
            int tree = Resources.getValue(menuDataId, 4);
            int rowCount = Resources.getSize(listLayout);
            int nodeCount = 0;
            // Layout 125 lists achievements. Focusing or leaving a row sends command 54 or 55 with
            // the row index in the argument bits.
            for (int i = 0; i < rowCount; ++i) {
                int nameId = Resources.getCell(listLayout, i, 0);
                int valueId = Resources.getCell(listLayout, i, 2);
                int condition = Resources.getCell(listLayout, i, 3);
                int done = Resources.getCell(listLayout, i, 5);
                GuiElement list = new GuiElement();
                list.load(styles, tree, 34);
                list.setFocused(true);
                list.setFocusAction(0x36 | i << 10);
                list.setBlurAction(0x37 | i << 10);
                GuiElement nameLabel = list.getChild(0);
                GuiElement valueLabel = list.getChild(1);
                // Completed rows show text 148 and rows without a condition show text 155. Goal
                // type 16 shows progress made from the stat's current value (table 109, column 4)
                // and the needed amount.
                if (done != 0) {
                    Texts.set(valueId, Texts.get(148));
                } else if (condition == 0) {
                    Texts.set(valueId, Texts.get(155));
                } else {
                    int goal = Resources.getCell(listLayout, i, 4);
                    if ((goal & 0x3ff) == 16) {
                        Texts.set(valueId, Texts.format(Resources.getCell(109, Command.getFirstParam(goal), 4), Command.getSecondParam(goal)));
                    }
                }
                nameLabel.setPadding(8, 0);
                valueLabel.setPadding(8, 0);
                nameLabel.setTextId(nameId);
                valueLabel.setTextId(valueId);
                nodeCount = addItem(menu, list, nodeCount);
            }
            return;
        }
        // Layout 122 decorates mission list entries. Entries whose action is command 28 carry the
        // mission in the bits above ten; they get the locked frame or the medal frame of their
        // rank from table 84, plus a mission type text if none is set.
        if (listLayout == 122) {
            GuiElement lines = menu.findByResourceId(22);
            int lineCount = lines.getChildCount();
            for (int i = 0; i < lineCount; ++i) {
                GuiElement line = lines.getChild(i);
                int data = line.getAction();
                if ((data & 0x3ff) == 28) {
                    int mission = data >> 10;
                    int frame = Resources.getFrame(0, 4);
                    if (isMissionUnlocked(mission)) {
                        frame = Resources.getCell(84, getMissionRank(mission), 1);
                    }
                    GuiElement slot = line.getChild(0);
                    if (slot != null) {
                        line.getChild(slot.getChildIndex()).setLayout(2);
                        slot.setImageId(frame);
                    }
                    GuiElement typeLabel = line.getChild(1);
                    if (typeLabel.getTextId() < 0) {
                        typeLabel.setTextId(getMissionTypeText(mission));
                    }
                }
            }
        }
    }

    protected final void onItemSelected(int index) {
        // Centres the trick list. With a 240 px screen and a 200 px list, the free width is 40,
        // the margin 4 and the icon padding 18.
        if (index == 31) {
            GuiElement menu = currentMenu;
            GuiElement list = menu.findByResourceId(35);
            list.clearLayout();
            list.setDrawAnchor(3);
            int elemWidth = list.getBounds().getWidth();
            int free = screenBounds.getWidth() - elemWidth;
            int margin = free / 10;
            int nodeWidth = free - margin;
            int size = list.getChildCount();
            for (int i = 0; i < size; ++i) {
                GuiElement node = list.getChild(i);
                node.setDrawFlags(4);
                if (node.getChildCount() > 3) {
                    node.getChild(0).setMaxSize(margin, 1);
                    node.getChild(3).setPadding(nodeWidth >> 1, 0);
                }
            }
            menu.layoutWithin(menu.getBounds(), this);
            return;
        }
        if (index != 13 && index != 14) {
            // Centres the result score row. The widths of the base and best elements and of text
            // 152 are summed, and half of the remaining canvas width becomes the width of spacer
            // element 26.
            if (index == 15) {
                GuiElement menu = currentMenu;
                menu.layoutWithin(menu.getBounds(), this);
                GuiElement score = menu.findByResourceId(79);
                if (score != null) {
                    score.setMaxSize(canvasWidth, score.getBounds().getHeight());
                    GuiElement row = menu.findByResourceId(76);
                    if (row != null) {
                        GuiElement base = row.findByResourceId(77);
                        base.layoutWithin(base.getBounds(), this);
                        int width = base.getBounds().getWidth();
                        GuiElement best = row.findByResourceId(80);
                        best.layoutWithin(best.getBounds(), this);
                        width += best.getBounds().getWidth();
                        GuiElement coin = menu.findByResourceId(78);
                        coin.layoutWithin(coin.getBounds(), this);
                        width += Texts.textWidth(152, coin.getFont());
                        // center the row
                        int offset = canvasWidth - width >> 1;
                        GuiElement icons = row.findByResourceId(26);
                        icons.setMaxSize(offset, icons.getBounds().getHeight());
                        icons.layoutWithin(icons.getBounds(), this);
                    }
                    menu.layoutWithin(menu.getBounds(), this);
                }
            }
            return;
        }
        // Menus 13 and 14 give their up to three boxes a common width: the widest one plus 4.
        GuiElement menu = currentMenu;
        GuiElement[] boxes = new GuiElement[3];
        int size = menu.collectMatching(50, boxes, 0);
        int widest = 0;
        for (int i = 0; i < size; ++i) {
            int width = boxes[i].getBounds().getWidth();
            if (width > widest) {
                widest = width;
            }
        }
        widest += 4;
        for (int i = 0; i < size; ++i) {
            boxes[i].setMaxSize(widest, 0);
        }
        handleAction(23);
    }

    /**
     * Restyles list entries when focus changes. Entries 24, 28 and 29 use font 1, font 2 when
     * focused and font 3 when disabled, and while focused they are indented by a twenty-fourth of
     * the screen width (10 px on 240). Entries 36 outside nodes 35 and 36 get a colour and are
     * pinned while focused.
     */
    private void setWidgetState(GuiElement item, boolean focused) {
        switch (item.getResourceId()) {
        case 24:
        case 28:
        case 29: {
            GuiElement marker = item.getChild(0);
            GuiElement indent = item.findByResourceId(26);
            if (!item.isEnabled()) {
                marker.setFont(3);
            } else {
                marker.setFont(1);
            }
            if (focused) {
                if (marker.getFont() == 1) {
                    marker.setFont(2);
                }
                item.setPinned(true);
                indent.setMaxSize(screenWidth / 24, 0);
            } else {
                if (marker.getFont() == 2) {
                    marker.setFont(1);
                }
                item.setPinned(false);
                indent.setMaxSize(0, 0);
            }
            handleAction(23);
            break;
        }
        case 36: {
            if (item.getNodeId() != 36 && item.getNodeId() != 35) {
                item.setColor(-1334006);
                item.setPinned(focused);
            }
            break;
        }
        default:
            break;
        }
    }

    public final void onItemAdded(GuiElement item) {
        // New entries start in the unfocused style.
        super.onItemAdded(item);
        setWidgetState(item, false);
    }

    public final void unfocusItem(GuiElement item) {
        super.unfocusItem(item);
        setWidgetState(item, false);
    }

    public final void focusItem(GuiElement item) {
        super.focusItem(item);
        setWidgetState(item, true);
    }

    /**
     * Refreshes view texts: the version parameter and three fixed numbers. In pause state 11 it
     * also refreshes the mission type and info of the mission being played.
     */
    public final void updateView() {
        super.updateView();
        Texts.setParam(0, midlet.getAppProperty("MIDlet-Version"));
        Texts.set(295, String.valueOf(7000));
        Texts.set(296, String.valueOf(15000));
        Texts.set(297, String.valueOf(25000));
        if (currentState == 11) {
            if (isPlaying()) {
                Texts.setShownAs(150, getMissionTypeText(missionId));
            }
            loadMission(missionId);
        }
        Rider.resetCaches();
    }

    /**
     * Ranks the player's run and applies the outcome. A presetRank of 0 or more is used as given
     * and skips scoring. Otherwise the limits in mission columns 4 to 6 (for ranks 3, 2 and 1) are
     * checked against the time or the score, depending on the type, the best result is recorded,
     * and text 152 holds the result. Stars are granted only when the rank improves.
     */
    private void applyMissionResult(int presetRank, Rider rider) {
        int mode = 0;
        rank = 0;
        if (presetRank >= 0) {
            rank = presetRank;
        } else {
            int rank1Limit = Resources.getCell(122, missionId, 6);
            int rank2Limit = Resources.getCell(122, missionId, 5);
            int rank3Limit = Resources.getCell(122, missionId, 4);
            switch (missionType) {
            case 0:
            case 1: {
                int s = rider.getTime();
                // Lower times are better. With limits 600, 800 and 1000, a time of 750 gives rank
                // 2 and 1200 gives 0.
                if (s <= rank3Limit) {
                    rank = 3;
                } else if (s <= rank2Limit) {
                    rank = 2;
                } else if (s <= rank1Limit) {
                    rank = 1;
                } else {
                    rank = 0;
                }
                break;
            }
            case 2: {
                mode = 1;
                rank = rankFromScore(rider, rank1Limit, rank2Limit, rank3Limit);
                break;
            }
            case 3: {
                mode = 1;
                // Trick missions need both the score limit and the trick bits of columns 8, 9 and
                // 10, for ranks 3, 2 and 1.
                int rank1Tricks = Resources.getCell(122, missionId, 10);
                int rank2Tricks = Resources.getCell(122, missionId, 9);
                if (meetsRequirements(rider, rank3Limit, Resources.getCell(122, missionId, 8))) {
                    rank = 3;
                } else if (meetsRequirements(rider, rank2Limit, rank2Tricks)) {
                    rank = 2;
                } else if (meetsRequirements(rider, rank1Limit, rank1Tricks)) {
                    rank = 1;
                } else {
                    rank = 0;
                }
                break;
            }
            case 4: {
                mode = 1;
                rank = rankFromScore(rider, rank1Limit, rank2Limit, rank3Limit);
                break;
            }
            case 5: {
                mode = 1;
                rank = rankFromScore(rider, rank1Limit, rank2Limit, rank3Limit);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown mission type!");
            }
            newBestScore = false;
            StringBuffer sb = new StringBuffer();
            // Scores compare higher-is-better (sign 1) and times lower-is-better (sign -1).
            if (mode != 0) {
                int score = rider.getScore();
                recordBest(score, 1, sb);
                sb.append(score);
            } else {
                int time = rider.getTime();
                recordBest(time, -1, sb);
                sb.append(formatTime(0, time));
            }
            Texts.set(152, sb.toString());
            Log.log("############################");
            Log.log("###   MISSION: " + missionId);
            Log.log("###   TIME: " + formatTime(0, rider.getTime()));
            Log.log("###   TICKS: " + rider.getTime());
            Log.log("###   SCORE: " + rider.getScore());
            Log.log("############################");
        }
        // Table 84 column 2 holds the stars for each rank. The difference to the old rank is
        // granted through command 56, so improving from rank 1 to 3 grants stars(3) minus
        // stars(1). Tutorials store the better rank without stars.
        int statBase = missionId * 7;
        int oldRank = stats[statBase + 1];
        starsGained = 0;
        if (rank > oldRank) {
            if (!isTutorial) {
                int prevStars = Resources.getCell(84, oldRank, 2);
                starsGained = Resources.getCell(84, rank, 2) - prevStars;
                handleAction(0x38 | starsGained << 10);
            }
            stats[statBase + 1] = rank;
        }
        updateProgressStats(rank);
    }

    /**
     * Feeds the statistics table after a run: counters by mission type and rank, the new-best
     * counter, and four percentages derived from ranks, achievements and unlocks. Achievements are
     * checked both before and after the percentages are written, so those that depend on them are
     * caught.
     */
    private void updateProgressStats(int rank) {
        switch (missionType) {
        case 0:
        case 1:
            addStat(10, 1);
            break;
        case 4:
            addStat(11, 1);
            break;
        case 5:
            addStat(12, 1);
            break;
        default:
            addStat(9, 1);
            break;
        }
        // every mission increases the games counter
        addStat(7, 1);
        if (rank == 0) {
            addStat(15, 1);
        } else if (rank == 1) {
            addStat(16, 1);
        } else if (rank == 2) {
            addStat(17, 1);
        } else if (rank == 3) {
            addStat(18, 1);
        }
        if (newBestScore) {
            addStat(13, 1);
        }
        // overall progress
        int rankSum = 0;
        int statBase = 0;
        for (int i = 0; i < 50; ++i) {
            rankSum += stats[statBase + 1];
            statBase += 7;
        }
        // Fifty missions with three ranks each give 150 points, so rankSum * 100 / 150 is the rank
        // percentage.
        addStat(2, rankSum * 100 / 150);
        // One pass tests each of the 24 rows once. A granted achievement starts the banner timer,
        // however, and the rest of the pass only counts the timer down.
        for (int i = 0; i < 24; ++i) {
            achievementIndex = i;
            checkAchievements();
        }
        int achievementsDone = 0;
        for (int i = 0; i < 24; ++i) {
            if (Resources.getCell(125, i, 5) != 0) {
                ++achievementsDone;
            }
        }
        // Percentage of achievements out of 23, capped at 100 because 24 rows are counted.
        addStat(3, Math.min(100, achievementsDone * 100 / 23));
        int nextUnlock = -1;
        // Unlike findNextUnlock, a row whose star need equals starsTotal counts as not reached
        // here; -1 means all 49 rows are reached.
        for (int i = 0; i < 49; ++i) {
            if (Resources.getCell(123, i, 3) >= starsTotal) {
                nextUnlock = i;
                break;
            }
        }
        int unlocksReached = nextUnlock;
        if (nextUnlock < 0) {
            unlocksReached = 49;
        }
        addStat(4, unlocksReached * 100 / 49);
        int done = unlocksReached + achievementsDone + rankSum;
        // 222 is 150 rank points plus 23 achievements plus 49 unlocks, so stat 0 is the overall
        // completion in percent.
        addStat(0, done * 100 / 222);
        for (int i = 0; i < 24; ++i) {
            achievementIndex = i;
            checkAchievements();
        }
        achievementIndex = 0;
    }

    private void recordBest(int score, int sign, StringBuffer sb) {
        // A stored best of 0 means there is none. sign flips the comparison, so for times (sign
        // -1) a best of 900 is replaced by 850, since -900 < -850.
        int best = getBestResult(missionId);
        if (best == 0 || best * sign < score * sign) {
            stats[3 + missionId * 7] = score;
            newBestScore = true;
        }
        if (newBestScore) {
            sb.append(Texts.get(84));
            sb.append(" ");
        }
    }

    private static int rankFromScore(Rider rider, int rank1Score, int rank2Score, int rank3Score) {
        // Limits are tested from the highest rank down; a score equal to a limit earns that rank.
        int score = rider.getScore();
        if (score >= rank3Score) {
            return 3;
        }
        if (score >= rank2Score) {
            return 2;
        }
        if (score >= rank1Score) {
            return 1;
        }
        return 0;
    }

    private static int computeMissingTricks(Rider rider) {
        // Returns the complement of the performed-trick bits, so bits 12 and above are always set.
        // Callers AND the result with a mask of required tricks.
        int mask = 0;
        int[] trickCounts = rider.getTrickCounts();
        for (int i = 0; i < 12; ++i) {
            if (trickCounts[i] > 0) {
                mask |= 1 << i;
            }
        }
        return ~mask;
    }

    private boolean meetsRequirements(Rider rider, int minScore, int requiredTricks) {
        // The run must include every trick in requiredTricks and also reach minScore.
        if ((computeMissingTricks(rider) & requiredTricks) != 0) {
            return false;
        }
        if (rider.getScore() < minScore) {
            return false;
        }
        return true;
    }

    /**
     * Returns {@code true} if the given trick is unlocked.
     */
    public final boolean isTrickUnlocked(int trick) {
        // Option 1 unlocks every trick, as it also opens all bikes and missions.
        int mask = 1 << trick;
        return ((unlockedTricks | tutorialTricks) & mask) == mask || hasOption(1);
    }

    private void clearPowerUps() {
        // Drops all five trick key presses, so one frame triggers at most one ground trick.
        consumeKey(129);
        consumeKey(520);
        consumeKey(8196);
        consumeKey(2050);
        consumeKey(1040);
    }

    /**
     * Runs once per frame: advances the startup states, then steps the simulation unless an
     * interactive menu covers the screen, and finally updates debug texts before the base update.
     */
    protected final void update() {
        switch (currentState) {
        case 1: {
            // State 1 moves on once command 40 has made previousState equal to currentState.
            if (previousState == currentState) {
                transitionTo(2);
            }
            break;
        }
        case 2: {
            // Without condition 5, action 9 is issued instead of moving to state 3.
            if (!isActionEnabled(5)) {
                handleAction(9);
                break;
            }
            transitionTo(3);
            break;
        }
        case 3: {
            // Timed states wait for their timer unless command 40 marked the state as seen. State
            // 3 then starts the session and goes to language choice (4) when condition 6 holds, or
            // else to state 5 with the current language focused.
            if (!isTimerDone(0) && previousState != currentState) {
                break;
            }
            startSession();
            if (isActionEnabled(6)) {
                transitionTo(4);
                break;
            }
            setMenuFocus(3, language);
            transitionTo(5);
            break;
        }
        case 6: {
            if (!isTimerDone(0) && previousState != currentState) {
                break;
            }
            transitionTo(7);
            break;
        }
        case 7: {
            if (!isTimerDone(1) && previousState != currentState) {
                break;
            }
            enterMenu();
            break;
        }
        default:
            break;
        }

        // While menu 6 is selected and its transition has completed, resources 62, 34 and 12 are
        // released.
        if (selectedIndex == 6) {
            if (transitionProgress >= TRANSITION_ONE) {
                Resources.release(62);
                Resources.release(34);
                Resources.release(12);
            }
        }
        if (!isInteractive(currentMenu)) {
            // Outside play and replay, and with no pending action, the scene is only advanced by
            // one full step.
            if (currentState != 9 && currentState != 10 && pendingAction < 0) {
                advanceSimulation(1024);
            } else {
                if (currentState == 9) {
                    Rider current = currentBike;
                    int trick = 0;
                    // Ground tricks (keys 1040, 129 and 8196) take precedence and clear all trick
                    // keys. Air tricks (keys 520 and 2050) are read only while airborne and leave
                    // the other keys untouched.
                    if (current.acceptsInput()) {
                        if (consumeKey(1040)) {
                            trick = 1024;
                            clearPowerUps();
                        } else if (consumeKey(129)) {
                            trick = 64;
                            clearPowerUps();
                        } else if (consumeKey(8196)) {
                            trick = 128;
                            clearPowerUps();
                        } else if (current.isAirborne()) {
                            if (consumeKey(520)) {
                                trick = 256;
                            } else if (consumeKey(2050)) {
                                trick = 512;
                            }
                        }
                    }
                    current.setPendingTrick(trick);
                }
                timeStep = currentBike.getTimeStep();
                // Whole ticks are carried out of the accumulator. An accumulator of 700 plus a
                // step of 1740 gives 2440, so two substeps run and 392 remains.
                timeAccumulator += timeStep;
                if (timeAccumulator >= 1024) {
                    tickCount = timeAccumulator >> 10;
                    timeAccumulator &= 0x3ff;
                    timeStep = MathUtil.clamp(timeStep, 1740, 1740);
                }
                advanceSimulation(1024);
                // When no whole tick has accumulated, tickCount is still -1 from the previous
                // loop, so no substep runs.
                while (--tickCount >= 0) {
                    frameCount++;
                    Rider player = currentBike;
                    if (currentState == 9) {
                        // In play, direction keys reach the rider only until stepBike halts it at
                        // the checkpoint.
                        if (!stepBike(player)) {
                            if (isUpHeld()) {
                                player.pressKey(2);
                            }
                            if (isLeftHeld()) {
                                player.pressKey(4);
                            }
                            if (isDownHeld()) {
                                player.pressKey(16);
                            }
                            if (isRightHeld()) {
                                player.pressKey(32);
                            }
                        }
                    } else if (currentState == 10) {
                        stepBike(player);
                    }
                    for (int i = 0; i < activeBikes.length; ++i) {
                        Rider b = activeBikes[i];
                        if (b != null) {
                            b.update(currentTrack);
                        }
                    }
                    // Reaching rider state 3 in a scored run applies the result once, unless
                    // stepBike has already done so.
                    if (!finished && player.getState() == 3 && isPlaying()) {
                        if (!finished) {
                            if (player.getState() != 3) {
                                player.forceFinish();
                            }
                            if (!resultApplied) {
                                applyMissionResult(-1, player);
                            }
                        }
                        finished = true;
                    }
                    if (currentState == 9) {
                        // A crash starts the camera shake and counts in stat 6 and mission slot 5.
                        // Landings feed the jump distance, jump height and air time stats.
                        if (player.hasFlag(Rider.CRASHED)) {
                            shakeAmount = 255;
                            addStat(6, 1);
                            incrementMissionStat(5, 1);
                        }
                        if (player.hasFlag(Rider.LANDED)) {
                            addStat(21, player.getJumpDistance(true));
                            addStat(19, player.getJumpHeight(true));
                            addStat(20, player.getAirTime());
                        }
                        if (player.getState() == 2) {
                            addStat(22, player.getCrashSpeed());
                        }
                        if (player.hasPendingTrick()) {
                            player.clearPendingTrick();
                        }
                        int trick = player.getCompletedTrick();
                        // Completed tricks count in stat 5 and by group: indices 0-3, 4-7 and 8-11
                        // go to stats 25, 26 and 27.
                        if (trick >= 0) {
                            addStat(5, 1);
                            if (trick < 4) {
                                addStat(25, 1);
                            } else if (trick < 8) {
                                addStat(26, 1);
                            } else {
                                addStat(27, 1);
                            }
                        }
                    }
                    if (currentState == 9 || currentState == 10) {
                        if (currentState == 9) {
                            checkAchievements();
                        }
                        if (currentState == 10) {
                            // In replay the cursor is set to 19 before each check, so only
                            // achievement row 19 is tested there.
                            achievementIndex = 19;
                            checkAchievements();
                        }
                        // Rider state 3 or 4 ends the run through state 12.
                        if (player.getState() == 3 || player.getState() == 4) {
                            transitionTo(12);
                        }
                    }
                }
                // The leftover fraction is passed to the hook after the substeps.
                advanceSimulation(timeAccumulator);
            }
        }
        // Option 0 shows debug timing in text 318, and option 5 shows free memory in text 319.
        if (hasOption(0)) {
            stringBuilder.setLength(0);
            stringBuilder.append(debugTime);
            stringBuilder.append('(');
            stringBuilder.append(debugCount);
            stringBuilder.append(')');
            Texts.set(318, stringBuilder.toString());
        }
        if (hasOption(5)) {
            Texts.set(319, String.valueOf(Runtime.getRuntime().freeMemory()));
        }
        super.update();
    }

    /**
     * Pausing from menu 5 before play runs the full pause. In other state 8 menus, the pause
     * dialog opens unless menu 16 is already selected, and during play or replay command 36
     * decides. States 9 and 11 are marked as paused.
     */
    public final synchronized void onPause() {
        if (currentState == 8 && selectedIndex == 5) {
            handleAction(35);
        } else if (currentState != 9 && currentState != 10) {
            if (currentState == 8) {
                if (selectedIndex != 16) {
                    stopSounds();
                    handleAction(33);
                }
            }
        } else {
            stopSounds();
            handleAction(36);
        }
        if (currentState == 9 || currentState == 11) {
            isPaused = true;
        }
    }

    private void checkAchievements() {
        // Grants at most one achievement per call. Column 5 equal to zero means not yet done, and
        // column 4 is the achievement's condition. The stored mark is the seconds since state 7,
        // clamped to 1..127, so it is never 0 and fits the signed byte that saveProgress writes.
        if (achievementBannerTimer <= 0) {
            int[] achievements = Resources.getTable(125);
            int row = achievementIndex * 7;
            if (achievements[row + 5] == 0 && isActionEnabled(achievements[row + 4])) {
                achievementBannerTimer = 90;
                int secs = (int) ((System.currentTimeMillis() - startTimeMillis) / 1000L);
                Resources.setCell(125, achievementIndex, 5, Math.max(1, Math.min(secs, 127)));
                int nameId = Resources.getCell(125, achievementIndex, 0);
                GuiElement banner = currentMenu.findByResourceId(74);
                if (banner != null) {
                    banner.propagateTextId(nameId);
                    banner.setLayout(4);
                }
            }
            ++achievementIndex;
            if (achievementIndex >= 24) {
                achievementIndex = 0;
            }
        } else {
            --achievementBannerTimer;
        }
    }

    public void shutdown() {
        cleanup();
        super.shutdown();
    }

    /**
     * Exit and the phone closing the game both save here: the progress once the session has
     * loaded it (with the highscores), then the settings.
     */
    public void saveOnExit() {
        if (stats != null) {
            saveProgress();
            saveHighscores();
        }
        super.saveOnExit();
    }

    public final boolean isActionEnabled(int condition) {
        // Conditions carry an id in the low ten bits and an argument above them, the same way
        // commands do.
        int id = condition >> 10;
        switch (condition & 0x3ff) {
        case 8:
            return currentState > 3;
        case 11:
            // Condition 11 tests the selected menu. For menu 3 it is false while paused in state
            // 11.
            if (selectedIndex == 3 && selectedIndex == id) {
                return currentState != 11;
            }
            return selectedIndex == id;
        case 12:
            return achievementBannerTimer > 0;
        case 16: {
            int stat = Command.getFirstParam(condition);
            int needed = Command.getSecondParam(condition);
            return Resources.getCell(109, stat, 4) >= needed;
        }
        case 17:
            return hasBestResult;
        case 18:
            return isGroupUnlocked(id);
        case 19:
            return isMissionUnlocked(id);
        case 20: {
            int owned = 0;
            // The bike choice is offered only outside tutorials, and only when two or more bikes
            // are owned.
            for (int i = 0; i < 4; ++i) {
                if (isBikeOwned(i)) {
                    ++owned;
                }
            }
            return !isTutorial && owned > 1;
        }
        case 21:
            return isBikeOwned(id);
        case 22:
            return findNextMission(missionId) >= 0;
        case 23:
            return rank != 0;
        case 24:
            return rank == 0;
        case 25:
            return unlockWidgets != null;
        case 26:
            return hasNextMission;
        case 27:
            return rank == id;
        case 28:
            return getMissionRank(id) > 0;
        case 29:
            return newBestScore;
        case 30:
            // Condition 30 accepts any read link except "none".
            return WebLink.url != null && !WebLink.url.equals("none");
        default:
            return super.isActionEnabled(condition);
        }
    }

    public final byte[] getEventBlob(int index) {
        return eventBlobs[index];
    }

    public final byte[] getMissionBlob(int index) {
        return missionBlobs[index];
    }

    public static byte[] loadMissionAsset(int mission) {
        // Column 11 of the mission table names a data asset; a negative id means there is none and
        // yields null.
        int assetId = Resources.getCell(122, mission, 11);
        if (assetId >= 0) {
            return Resources.loadData(assetId);
        }
        return null;
    }

    private int getMissionRank(int mission) {
        return stats[1 + mission * 7];
    }

    private int findNextMission(int mission) {
        // Only the directly following mission counts, and only when it is unlocked; after mission
        // 49 there is none.
        int next = mission + 1;
        if (next < 50 && isMissionUnlocked(next)) {
            return next;
        }
        return -1;
    }

    private boolean isMissionUnlocked(int id) {
        // Column 14 is the unlock row, and a negative value means the mission is always open.
        // Otherwise starsTotal must reach that row's star need, or option 1 must be set.
        int unlock = Resources.getCell(122, id, 14);
        if (unlock < 0) {
            return true;
        }
        int neededStars = Resources.getCell(123, unlock, 3);
        boolean enoughStars = starsTotal >= neededStars;
        boolean debugMode = hasOption(1);
        if (!enoughStars && !debugMode) {
            return false;
        }
        return true;
    }

    private static void addStat(int id, int value) {
        // Column 1 is the stat type: 3 keeps the maximum, 4 overwrites, and any other type adds.
        // The result is held in a long and saturated, so 2147483000 plus 1000 stays at
        // Integer.MAX_VALUE.
        int type = Resources.getCell(109, id, 1);
        long stat = Resources.getCell(109, id, 4);
        switch (type) {
        case 3:
            if (value > stat) {
                stat = value;
            }
            break;
        case 4:
            stat = value;
            break;
        default:
            stat += value;
            break;
        }
        if (stat > 2147483647L) {
            stat = 2147483647L;
        }
        Resources.setCell(109, id, 4, (int) stat);
    }

    private void startMission(int playMode, int mission) {
        // Play mode 0 is a scored run, 1 and 2 set inMenu, and 3 sets isCinematic. Only a scored
        // run takes over missionId and missionType and counts an attempt in mission slot 2.
        pendingAction = -1;
        inMenu = playMode == 2 || playMode == 1;
        isCinematic = playMode == 3;
        if (isPlaying()) {
            this.missionId = mission;
            missionType = Resources.getCell(122, mission, 0);
            Texts.setShownAs(150, getMissionTypeText(this.missionId));
            incrementMissionStat(2, 1);
        }
        int bike = getSetting(0);
        int track = getSetting(1);
        // missions without a group use the default bike
        if (Resources.getCell(122, mission, 2) == 0) {
            bike = 0;
        }
        configureMission(mission, playMode, bike, track);
        int type = Resources.getCell(122, mission, 0);
        int pose = -1;
        // Types 4 and 5 start from poses 2 and 4, and other types pass -1. Mission 6 also gives
        // the rider SAFE_LANDING.
        if (type == 4) {
            pose = 2;
        } else if (type == 5) {
            pose = 4;
        }
        currentBike.setStartPose(pose);
        if (mission == 6) {
            currentBike.addFlags(Rider.SAFE_LANDING);
        }
    }

    /**
     * Resets the per-run flags and reads the track start. In a scored tutorial, every required
     * trick bit (columns 8 to 10) becomes usable, and texts 136 and 137 are pointed at columns 12
     * and 13. The track comes from column 7 of circuit table 114 and is required before its start
     * row is read.
     */
    public void configureMission(int mission, int playMode, int bike, int track) {
        achievementBannerTimer = 0;
        tutorialTricks = 0;
        resultApplied = false;
        finished = false;
        rank = 0;
        newBestScore = false;
        Texts.set(152, "");
        isCinematic = playMode == 3;
        if (isPlaying()) {
            isTutorial = Resources.getCell(122, mission, 2) == 0;
            if (isTutorial) {
                tutorialTricks |= Resources.getCell(122, mission, 10);
                tutorialTricks |= Resources.getCell(122, mission, 9);
                tutorialTricks |= Resources.getCell(122, mission, 8);
                Texts.setShownAs(136, Resources.getCell(122, mission, 12));
                Texts.setShownAs(137, Resources.getCell(122, mission, 13));
            }
        }
        int circuitId = Resources.getCell(122, mission, 1);
        int startId = Resources.getCell(122, mission, 7);
        int trackId = Resources.getCell(114, circuitId, 7);
        Resources.require(trackId);
        if (startId >= 0) {
            trackStartX = Resources.getCell(trackId, startId, 0);
            checkpointIndex = Resources.getCell(trackId, startId, 1);
        } else {
            trackStartX = -1;
            checkpointIndex = -1;
        }
    }

    private boolean isGroupUnlocked(int group) {
        // A group is open when any of its missions passes condition 19 (0x13).
        for (int i = 0; i < 50; ++i) {
            if (group == Resources.getCell(122, i, 2)) {
                if (isActionEnabled(0x13 | i << 10)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void incrementMissionStat(int index, int value) {
        // Adds one to the given slot of the scored mission's record.
        ++stats[missionId * 7 + index];
    }

    private void loadMission(int id) {
        // Fills the mission info texts for the menus: the type name, the three rank limits, the
        // best result, and the next unlock with its name in parameter 2, 3 or 4.
        this.loadedMission = id;
        loadedMissionType = Resources.getCell(122, id, 0);
        isTutorial = Resources.getCell(122, id, 2) == 0;
        if (isTutorial) {
            Texts.setShownAs(331, Resources.getCell(122, id, 15));
        } else {
            Texts.setShownAs(331, -1);
        }
        tutorialTextId = Resources.getCell(122, id, 12);
        Texts.set(27, Texts.get(getMissionTypeText(id)));
        int t0 = Resources.getCell(122, id, 6);
        int t1 = Resources.getCell(122, id, 5);
        int t2 = Resources.getCell(122, id, 4);
        // setTimeText rounds the limits for display, and a limit of 0 shows nothing.
        setTimeText(85, loadedMissionType, t0);
        setTimeText(86, loadedMissionType, t1);
        setTimeText(87, loadedMissionType, t2);
        int best = getBestResult(id);
        hasBestResult = best > 0;
        if (hasBestResult) {
            Texts.setParam(8, formatTime(loadedMissionType, best));
        }
        starsToNextUnlock = 0;
        hasNextMission = false;
        int next;
        // Tutorials show no next unlock. Otherwise the stars still missing go to
        // starsToNextUnlock, and as in awardStars, the last of mission, bike or trick that is set
        // decides the text.
        if (!isTutorial && (next = findNextUnlock()) >= 0) {
            starsToNextUnlock = Resources.getCell(123, next, 3) - starsTotal;
            int unlockTextId = -1;
            String unlockName = "";
            hasNextMission = true;
            int unlockedMission = Resources.getCell(123, next, 0);
            if (unlockedMission > 0) {
                int group = Resources.getCell(122, unlockedMission, 2);
                int lap = Resources.getCell(122, unlockedMission, 3);
                if (unlockedMission == 21) {
                    lap = 6;
                }
                unlockTextId = 2;
                unlockName = Texts.get(Resources.getCell(51, group, 0)) + "-" + lap;
            }
            int bike = Resources.getCell(123, next, 1);
            if (bike > 0) {
                unlockTextId = 3;
                unlockName = Texts.get(Resources.getCell(119, bike, 0));
            }
            int trick = Resources.getCell(123, next, 2);
            if (trick > 0) {
                unlockTextId = 4;
                unlockName = Texts.get(Resources.getCell(108, trick, 0));
            }
            Texts.setParam(unlockTextId, unlockName);
            Texts.setShownAs(28, unlockTextId);
        }
    }

    private GuiElement buildTrickList(int rank, int mask) {
        // Ranks 0, 1 and 2 read columns 10, 9 and 8, the same requirement columns
        // applyMissionResult uses for ranks 1, 2 and 3. A mask of -1 shows every required trick.
        int requiredTricks = Resources.getCell(122, missionId, 10 - rank);
        int shownTricks = requiredTricks & mask;
        GuiElement table = new GuiElement();
        table.decodeFlags(87, 50);
        for (int i = 0; i < 12; ++i) {
            if ((shownTricks >> i & 1) != 0) {
                GuiElement box = new GuiElement();
                box.decodeFlags(87, 55);
                box.setImageId(Resources.getFrame(10, i));
                table.addChild(box);
            }
        }
        return table;
    }

    private static int getMissionTypeText(int mission) {
        // Maps the mission type to its name text; unknown types give -1.
        switch (Resources.getCell(122, mission, 0)) {
        case 0:
            return 38;
        case 1:
            return 37;
        case 2:
            return 39;
        case 3:
            return 40;
        case 4:
            return 41;
        case 5:
            return 42;
        default:
            return -1;
        }
    }

    private boolean stepBike(Rider rider) {
        // Halts a rider that is not finished and has passed the checkpoint. For the player in a
        // scored run, this applies the result once. Returning true tells update to stop forwarding
        // direction keys.
        if (!rider.isFinished() && rider.distanceTo(checkpointIndex) < 0) {
            rider.halt();
            if (isPlaying() && !resultApplied && rider == currentBike) {
                applyMissionResult(-1, rider);
                resultApplied = true;
            }
            rider.updateIdle(currentTrack);
            return true;
        }
        return false;
    }

    private int getBestResult(int mission) {
        return stats[mission * 7 + 3];
    }

    private String formatTime(int type, int time) {
        // Timed types multiply ticks by 60 (61440/1024) before formatting, so 100 ticks become
        // clock value 6000.
        if (isTimedCategory(type)) {
            return Texts.formatClock(time * 61440 >> 10);
        }
        return String.valueOf(time);
    }

    private void setTimeText(int textId, int type, int time) {
        // A zero limit clears the text, and timed limits get their last character replaced by 0.
        if (time == 0) {
            Texts.set(textId, "");
            return;
        }
        String str = formatTime(type, time);
        if (isTimedCategory(type)) {
            // replace the last digit with 0
            str = str.substring(0, str.length() - 1) + "0";
        }
        Texts.set(textId, str);
    }

    private boolean isBikeOwned(int bike) {
        // Option 1 makes every bike count as owned.
        if ((ownedBikes & 1 << bike) == 0 && !hasOption(1)) {
            return false;
        }
        return true;
    }

    public void startSession() {
        // Must run before play. It loads progress and highscores, seeds the random generator,
        // loads the HUD frames (resource 83) before layoutHud needs them, and loads the glyph
        // strokes used by the score display.
        loadProgress();
        loadHighscores();
        soundPlayer.setVolume(134);
        resetInput();
        MathUtil.setSeed((int) System.currentTimeMillis());
        Resources.load(83);
        glyphData = Resources.loadData(9);
        layoutHud();
    }

    public final void resetLanguage(boolean show) {
        super.resetLanguage(show);
        // When the language choice is shown, bike and track reset to 0 and the sound setting is
        // set to 1.
        if (show) {
            setSetting(0, 0);
            setSetting(1, 0);
            setSetting(SETTING_UI_SOUNDS, 1);
        }
    }

    private void loadHighscores() {
        // Recreates stats as 350 zeros. A stored count other than 50 is only logged, and the ints
        // are read anyway; a read error is logged and ends loading.
        stats = new int[350];
        eventBlobs = new byte[50][];
        DataInputStream din = Resources.openRecord(2);
        if (din != null) {
            try {
                if (din.readUnsignedShort() != 50) {
                    Log.log("Number of stored highscore does not match current number of events in this build!");
                }
                Resources.readInts(din, stats);
            } catch (Exception e) {
                Log.logError(e);
            } finally {
                Resources.closeInput(din);
            }
        }
    }

    private void loadProgress() {
        // Defaults: bike 0 and tricks 0, 1, 4 and 8 are always available. Stored bits are ORed on
        // top, so the defaults survive.
        ownedBikes = 1;
        unlockedTricks = 0;
        unlockedTricks |= 1;
        unlockedTricks |= 2;
        unlockedTricks |= 0x10;
        unlockedTricks |= 0x100;
        starsTotal = 0;
        DataInputStream di = Resources.openRecord(1);
        if (di != null) {
            try {
                unlockedTricks |= di.readInt();
                ownedBikes |= di.readInt();
                starsTotal |= di.readInt();
                // The record holds three ints, then a count and 28 stat ints, then a count and 24
                // achievement bytes: 152 bytes, as written by saveProgress. A block whose count
                // differs is skipped, and the current values are kept.
                int statCount = di.readUnsignedShort();
                if (statCount != 28) {
                    Resources.skip(di, statCount << 2);
                } else {
                    for (int i = 0; i < statCount; ++i) {
                        Resources.setCell(109, i, 4, di.readInt());
                    }
                }
                int achievementCount = di.readUnsignedShort();
                if (achievementCount != 24) {
                    Resources.skip(di, achievementCount);
                } else {
                    for (int i = 0; i < achievementCount; ++i) {
                        Resources.setCell(125, i, 5, di.readByte());
                    }
                }
            } catch (Exception e) {
                Log.logError(e);
            } finally {
                Resources.closeInput(di);
            }
        } else {
            // With no record, all stats and achievement marks are zeroed.
            for (int i = 0; i < 28; ++i) {
                Resources.setCell(109, i, 4, 0);
            }
            for (int i = 0; i < 24; ++i) {
                Resources.setCell(125, i, 5, 0);
            }
        }
    }

    public void enterMenu() {
        transitionTo(8);
        playMusic(6, 1);
        updateHudScale();
    }

    private void updateHudScale() {
        if (Resources.isLoaded(87)) {
            // Cell 18 of entry 26 in resource 87 scales with the width; it is 10 on a 240 px
            // screen.
            Resources.setCell(87, 26, 18, screenWidth * 20 / 480);
        }
    }

    private void saveProgress() {
        if (Resources.isStorageAvailable()) {
            // Writes the layout that loadProgress reads. A write error is logged, and the bytes
            // written so far are still saved.
            ByteArrayOutputStream bout = new ByteArrayOutputStream(140);
            DataOutputStream out = new DataOutputStream(bout);
            try {
                out.writeInt(unlockedTricks);
                out.writeInt(ownedBikes);
                out.writeInt(starsTotal);
                out.writeShort(28);
                for (int i = 0; i < 28; ++i) {
                    out.writeInt(Resources.getCell(109, i, 4));
                }
                out.writeShort(24);
                for (int i = 0; i < 24; ++i) {
                    out.writeByte(Resources.getCell(125, i, 5));
                }
            } catch (Exception e) {
                Log.logError(e);
            } finally {
                Resources.closeOutput(out);
            }
            saveBytes(1, bout.toByteArray());
        }
    }

    private void saveHighscores() {
        if (Resources.isStorageAvailable() && stats != null) {
            int len = 1 + (stats.length << 2);
            ByteArrayOutputStream bout = new ByteArrayOutputStream(len);
            DataOutputStream out = new DataOutputStream(bout);
            try {
                // The mission count 50 is written first so that loadHighscores can detect a
                // different layout.
                out.writeShort(50);
                for (int i = 0, length = stats.length; i < length; ++i) {
                    out.writeInt(stats[i]);
                }
            } catch (Exception e) {
                Log.logError(e);
            } finally {
                Resources.closeOutput(out);
            }
            saveBytes(2, bout.toByteArray());
        }
    }

    public final boolean isPlaying() {
        // A run is scored only in play mode 0 with no pending action.
        if (!inMenu && !isCinematic && pendingAction < 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws vector glyphs; sizes and positions are in 1/1024 units.
     * Also fills the glyph grid tables used by drawGlyph.
     */
    private void drawDigits(Painter g, char[] digits, int count, int cellW, int cellH, int x, int y, int anchor) {
        // Grid columns and rows sit at 0, half a cell and a full cell. i * cellW >> 11 converts
        // 1/1024 units to pixels and halves the result, so a 6144 cell gives 0, 3 and 6 px.
        for (int i = 0; i < 3; ++i) {
            int col = i * cellW >> 11;
            glyphGridX[i] = col;
            glyphGridX[i + 3] = col;
            glyphGridX[i + 6] = col;
        }
        for (int i = 0; i < 3; ++i) {
            int row = i * cellH >> 11;
            glyphGridY[i * 3] = row;
            glyphGridY[i * 3 + 1] = row;
            glyphGridY[i * 3 + 2] = row;
        }
        // Glyphs advance 1.5 cells each. Anchor bit 1 centres and bit 8 right-aligns the text,
        // while bit 2 centres and 0x20 bottom-aligns it vertically; a count of 0 only fills the
        // grid.
        int advance = cellW * 1536 >> 10;
        int startX = x << 10;
        int startY = y << 10;
        if ((anchor & 1) != 0) {
            startX -= (count * cellW * 1536 >> 10) - (advance - cellW) >> 1;
        } else if ((anchor & 8) != 0) {
            startX -= (count * cellW * 1536 >> 10) - (advance - cellW);
        }
        if ((anchor & 2) != 0) {
            startY -= cellH >> 1;
        } else if ((anchor & 0x20) != 0) {
            startY -= cellH + 1;
        }
        int originX = startX;
        for (int i = 0; i < count; ++i) {
            drawGlyph(g, digits[i], originX >> 10, startY >> 10);
            originX += advance;
        }
    }

    private void drawGlyph(Painter g, char digit, int x, int y) {
        int stroke = 0;
        int strokeEnd = 0;
        switch (digit) {
        case '+':
            stroke = 242;
            strokeEnd = 245;
            break;
        case ',':
        case '-':
            stroke = 246;
            strokeEnd = 247;
            break;
        case '.':
            stroke = 240;
            strokeEnd = 241;
            break;
        case '0':
            stroke = 102;
            strokeEnd = 109;
            break;
        case '1':
            stroke = 64;
            strokeEnd = 69;
            break;
        case '2':
            stroke = 190;
            strokeEnd = 199;
            break;
        case '3':
            stroke = 200;
            strokeEnd = 207;
            break;
        case '4':
            stroke = 208;
            strokeEnd = 213;
            break;
        case '5':
            stroke = 138;
            strokeEnd = 147;
            break;
        case '6':
            stroke = 214;
            strokeEnd = 223;
            break;
        case '7':
            stroke = 224;
            strokeEnd = 227;
            break;
        case '8':
            stroke = 8;
            strokeEnd = 17;
            break;
        case '9':
            stroke = 228;
            strokeEnd = 235;
            break;
        case ':':
            stroke = 236;
            strokeEnd = 239;
            break;
        case 'A':
        case 'a':
            stroke = 0;
            strokeEnd = 7;
            break;
        case 'B':
        case 'b':
            stroke = 8;
            strokeEnd = 17;
            break;
        case 'C':
        case 'c':
            stroke = 18;
            strokeEnd = 23;
            break;
        case 'D':
        case 'd':
            stroke = 24;
            strokeEnd = 33;
            break;
        case 'E':
        case 'e':
            stroke = 34;
            strokeEnd = 41;
            break;
        case 'F':
        case 'f':
            stroke = 42;
            strokeEnd = 47;
            break;
        case 'G':
        case 'g':
            stroke = 48;
            strokeEnd = 57;
            break;
        case 'H':
        case 'h':
            stroke = 58;
            strokeEnd = 63;
            break;
        case 'I':
        case 'i':
            stroke = 64;
            strokeEnd = 69;
            break;
        case 'J':
        case 'j':
            stroke = 70;
            strokeEnd = 75;
            break;
        case 'K':
        case 'k':
            stroke = 76;
            strokeEnd = 83;
            break;
        case 'L':
        case 'l':
            stroke = 84;
            strokeEnd = 87;
            break;
        case 'M':
        case 'm':
            stroke = 88;
            strokeEnd = 95;
            break;
        case 'N':
        case 'n':
            stroke = 96;
            strokeEnd = 101;
            break;
        case 'O':
        case 'o':
            stroke = 102;
            strokeEnd = 109;
            break;
        case 'P':
        case 'p':
            stroke = 110;
            strokeEnd = 117;
            break;
        case 'Q':
        case 'q':
            stroke = 118;
            strokeEnd = 127;
            break;
        case 'R':
        case 'r':
            stroke = 128;
            strokeEnd = 137;
            break;
        case 'S':
        case 's':
            stroke = 138;
            strokeEnd = 147;
            break;
        case 'T':
        case 't':
            stroke = 148;
            strokeEnd = 151;
            break;
        case 'U':
        case 'u':
            stroke = 152;
            strokeEnd = 157;
            break;
        case 'V':
        case 'v':
            stroke = 158;
            strokeEnd = 165;
            break;
        case 'W':
        case 'w':
            stroke = 166;
            strokeEnd = 173;
            break;
        case 'X':
        case 'x':
            stroke = 174;
            strokeEnd = 177;
            break;
        case 'Y':
        case 'y':
            stroke = 178;
            strokeEnd = 183;
            break;
        case 'Z':
        case 'z':
            stroke = 184;
            strokeEnd = 189;
            break;
        default:
            break;
        }
        // each stroke is a pair of grid point indices
        while (stroke < strokeEnd) {
            byte from = glyphData[stroke++];
            byte to = glyphData[stroke++];
            g.drawLine(glyphGridX[from] + x, glyphGridY[from] + y, glyphGridX[to] + x, glyphGridY[to] + y);
        }
    }

    public final void render(Painter g) {
        // Draws the in-race HUD only for scored runs in state 9: the shake, the time or rolling
        // score, the multiplier and popups, and then the combo bars and trick pads until the
        // result is applied.
        if (isPlaying()) {
            g.begin();
            if (currentState == 9) {
                Rider bike = currentBike;
                if (bike.getState() == 2) {
                    if (shakeAmount > 0) {
                        // A shake of 255 moves the view by up to 5*255>>8 = 4 px each way, fading
                        // by 8 per frame.
                        int shakeOffset = 5 * shakeAmount >> 8;
                        g.translate(MathUtil.randomRange(-shakeOffset, shakeOffset), MathUtil.randomRange(-shakeOffset, shakeOffset));
                        shakeAmount -= 8;
                    }
                } else {
                    shakeAmount = 0;
                }
                if (isTimedCategory(missionType)) {
                    char[] data = Texts.formatClock(bike.getTime() * 61440 >> 10).toCharArray();
                    g.setColor(-1);
                    drawDigits(g, data, data.length, cellSize, cellSize, centerX, 5, 17);
                } else {
                    int score = bike.getScore();
                    if (score != lastScore) {
                        lastScore = score;
                        digitScroll = 0;
                        char[] buffer = oldDigits;
                        oldDigits = newDigits;
                        oldDigitCount = newDigitCount;
                        newDigits = buffer;
                        newDigitCount = writeDigits(score, newDigits);
                        System.arraycopy(newDigits, 9 - newDigitCount, newDigits, 0, newDigitCount);
                        if (oldDigitCount != newDigitCount) {
                            int missing = newDigitCount - oldDigitCount;
                            if (missing > 0) {
                                System.arraycopy(oldDigits, 9 - oldDigitCount, oldDigits, missing, oldDigitCount);
                                for (int i = 0; i < missing; ++i) {
                                    oldDigits[i] = '\u00ff';
                                }
                            } else {
                                for (int i = 0; i < newDigitCount; ++i) {
                                    oldDigits[i] = '\u00ff';
                                }
                            }
                        }
                    }
                    g.setColor(-1);
                    if (digitScroll >= 1024) {
                        drawDigits(g, newDigits, newDigitCount, cellSize, cellSize, centerX, 5, 17);
                    } else {
                        // only sets up the glyph grid
                        drawDigits(g, newDigits, 0, cellSize, cellSize, 0, 0, 0);
                        // lastLeft is the left edge of the centred number in 1/1024 px, and
                        // rowHeight is the glyph advance in pixels. Drawing is clipped to the
                        // score area, so the rolling digits are cut at its edges.
                        int lastLeft = (centerX << 10) - ((newDigitCount * cellSize * 1536 >> 10) - (cellSize >> 1) >> 1);
                        int lastX = cellSize * 1536 >> 10;
                        int rowHeight = lastX >> 10;
                        g.save();
                        g.setClip(lastLeft >> 10, 5, newDigitCount * lastX >> 10, cellSize >> 10);
                        // writeDigits returns at least 1, so the division is by a positive count.
                        // Each later digit lags by step, and digitScroll grows by 128 per frame,
                        // so a roll takes eight frames.
                        int step = 1024 / newDigitCount;
                        for (int i = 0; i < newDigitCount; ++i) {
                            int x = lastLeft + i * lastX >> 10;
                            int visible = rowHeight * (1024 - digitScroll - i * step) / 341;
                            int sy = MathUtil.clamp(visible, 0, rowHeight) + (5 - rowHeight);
                            // old digit scrolls out, new digit scrolls in
                            drawGlyph(g, oldDigits[i], x, sy);
                            drawGlyph(g, newDigits[i], x, sy + rowHeight);
                        }
                        g.restore();
                        digitScroll += 128;
                    }
                    g.setColor(-1);
                    int speed = bike.getMultiplier();
                    // The multiplier is shown only when positive, and its digits are rebuilt only
                    // when it changes.
                    if (speed > 0) {
                        if (speed != lastMultiplier) {
                            lastMultiplier = speed;
                            multiplierLength = writeDigits(speed, multiplierDigits);
                            System.arraycopy(multiplierDigits, 9 - multiplierLength, multiplierDigits, 0, multiplierLength);
                        }
                        int lastY = 5 + ((cellSize >> 10) + 4);
                        g.setColor(-16724746);
                        drawDigits(g, multiplierDigits, multiplierLength, multiplierCellSize, multiplierCellSize, centerX, lastY, 17);
                        int lastY0 = lastY + ((multiplierCellSize >> 10) + 4);
                        int stateLen = bike.getPopupCount();
                        int offset = bike.getPopupStart();
                        char[][] values = bike.getPopupTexts();
                        int[] trickType = bike.getPopupSizes();
                        // Popups form a ring of three starting at getPopupStart. Size -1 draws a
                        // full cell, size 0 one pixel smaller, and larger sizes scale by (3 +
                        // 2t)/3, e.g. 5/3 for size 1.
                        for (int i = 0; i < stateLen; ++i) {
                            int index = (offset + i) % 3;
                            char[] data = values[index];
                            int ttype = trickType[index];
                            int bcell;
                            if (ttype == -1) {
                                bcell = cellSize;
                            } else if (ttype == 0) {
                                bcell = cellSize - 1024;
                            } else {
                                bcell = cellSize * (3 + ttype * 2) / 3;
                            }
                            g.setColor(popupColors[ttype < 0 ? 0 : ttype > 3 ? 3 : ttype]);
                            drawDigits(g, data, data.length, bcell, bcell, centerX, lastY0, 17);
                        }
                        bike.advancePopups();
                    }
                }
                if (!resultApplied) {
                    g.setColor(-1);
                    if ((bike.getHudFlags() & 1) != 0) {
                        Rect hud = this.hudRoot;
                        g.save();
                        g.setColor(-1);
                        int level = currentBike.getComboLevel();
                        int charge = currentBike.getComboCharge();
                        int extW = Resources.getFrameWidth(2);
                        int ax = hud.left + (hud.getWidth() * 200 >> 10);
                        int leftBar = ax + extW + 1;
                        int bx = hud.getCenterX() - extW / 2 - 1;
                        int rightBar = bx + extW + 1;
                        int barWidth = bx - ax - extW - 2;
                        int leftEnd = leftBar + barWidth;
                        int rightEnd = rightBar + barWidth;
                        // left bar shows 0..1024, right bar 1024..2048
                        int leftFill = MathUtil.clamp(level, 0, 1024);
                        int rightFill = MathUtil.clamp(level, 1024, 2048) - 1024;
                        // Charge is drawn after the fill with frame 1. A level of 1300 with a
                        // charge of 300 fills the left bar, fills the right bar to 276, and shows
                        // 300 units of charge after that.
                        int leftCharge = MathUtil.clamp(level + charge, leftFill, 1024) - leftFill;
                        int bar0Width = leftFill * barWidth >> 10;
                        drawBar(g, 5, 2, leftBar, hudY, bar0Width);
                        int barX = leftBar + bar0Width;
                        if (leftCharge > 0) {
                            int bar1Width = leftCharge * barWidth >> 10;
                            drawBar(g, 5, 1, barX, hudY, bar1Width);
                            barX += bar1Width;
                        }
                        drawBar(g, 5, 0, barX, hudY, leftEnd - barX);
                        int rightCharge = MathUtil.clamp(level + charge, rightFill, 2048) - rightFill - 1024;
                        int bar2Width = rightFill * barWidth >> 10;
                        drawBar(g, 5, 2, rightBar, hudY, bar2Width);
                        int barX2 = rightBar + bar2Width;
                        if (rightCharge > 0) {
                            int bar3Width = rightCharge * barWidth >> 10;
                            drawBar(g, 5, 1, barX2, hudY, bar3Width);
                            barX2 += bar3Width;
                        }
                        drawBar(g, 5, 0, barX2, hudY, rightEnd - barX2);
                        Rect r = hudWidgets[0];
                        g.drawFrameAnchored(2, r.getCenterX(), r.getCenterY(), getComboState(0), 3);
                        r = hudWidgets[1];
                        g.drawFrameAnchored(3, r.getCenterX(), r.getCenterY(), getComboState(1), 3);
                        r = hudWidgets[2];
                        g.drawFrameAnchored(4, r.getCenterX(), r.getCenterY(), getComboState(2), 3);
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        g.restore();
                        // Power icons are centred as a row with 4 px gaps and are taken from a
                        // ring of three.
                        if (bike.powerCount > 0) {
                            int unitSize = Resources.getFrameWidth(9);
                            int y = hudY - 5 - unitSize;
                            int total = bike.powerCount * unitSize + (bike.powerCount - 1 << 2);
                            int left = centerX - (total - unitSize >> 1);
                            for (int i = 0; i < bike.powerCount; ++i) {
                                g.drawFrame(9, left + i * (unitSize + 4) - 1, y, bike.powerIcons[(bike.powerStart + i) % 3]);
                            }
                        }
                        // In rider mode 1, the four trick slots of the current slot group are
                        // drawn on pads 3 to 6.
                        if (this.currentBike.getMode() == 1) {
                            g.save();
                            drawSlot(g, currentBike.slotGroup << 2, 3);
                            drawSlot(g, (currentBike.slotGroup << 2) + 1, 4);
                            drawSlot(g, (currentBike.slotGroup << 2) + 2, 5);
                            drawSlot(g, (currentBike.slotGroup << 2) + 3, 6);
                            g.restore();
                        }
                    }
                }
            }
            g.end();
        }
    }

    protected final void onPaintMenu(Painter g, GuiElement menu, int index) {
        int oldColor;
        // Menus in startup states, and state 8 menus other than 25, first get a full-screen fill:
        // white for index 0 and another colour otherwise.
        if (currentState > 7) {
            if (currentState == 8 && selectedIndex != 25) {
                oldColor = g.setColor(index == 0 ? -1 : -9408411);
                g.fillRect(screenBounds.left, screenBounds.top, screenBounds.getWidth(), screenBounds.getHeight());
                g.setColor(oldColor);
            }
        } else {
            oldColor = g.setColor(index == 0 ? -1 : -9408411);
            g.fillRect(screenBounds.left, screenBounds.top, screenBounds.getWidth(), screenBounds.getHeight());
            g.setColor(oldColor);
        }

        // Interactive menus get a black base and a translucent band between the visible header and
        // the footer.
        if (isInteractive(menu)) {
            Rect bounds = menu.getBounds();
            int left = bounds.left;
            int top = bounds.top;
            int width = bounds.getWidth();
            int height = bounds.getHeight();
            g.setColor(-16777216);
            g.fillRect(left, top, width, height);
            g.setColor(-1);
            GuiElement headerItem = menu.findMatching(6, GuiElement.IS_VISIBLE);
            GuiElement footerItem = menu.findByResourceId(10);
            int fillTop = top;
            int fillBottom = top + height;
            if (headerItem != null) {
                fillTop = headerItem.getBounds().bottom;
            }
            if (footerItem != null) {
                fillBottom = footerItem.getBounds().top;
            }
            g.setColor(-1620021147);
            g.fillRect(left, fillTop, width, fillBottom - fillTop);
        }

        g.setColor(-4276546);
        GuiElement header = menu.findMatching(6, GuiElement.IS_VISIBLE);
        if (header != null) {
            Rect bounds = header.getBounds();
            g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        }
        GuiElement footer = menu.findByResourceId(10);
        if (footer != null) {
            Rect bounds = footer.getBounds();
            g.fillRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight());
        }
        g.setColor(-1);
        // Bike menu 12 draws the focused bike image left of centre, with image 59 under its lower
        // part.
        if (index == 12) {
            int image = bikeImages[focusedBike];
            int height = Resources.getSize(image);
            int posx = screenBounds.getCenterX() * 3 / 4 - Resources.getImageWidth(image) / 2;
            int posy = screenBounds.top + ((screenBounds.getHeight() << 1) / 5 - height / 2);
            g.drawImage(59, posx, posy + height - height / 6);
            g.drawImage(image, posx, posy);
        }
        if (index == 6) {
            g.drawImage(60, screenBounds.left, screenBounds.top);
        }
    }

    private static boolean isInteractive(GuiElement menu) {
        // Menus built from nodes 5, 7, 11, 13 and 15 count as interactive, and update does not
        // step the simulation while one is current.
        if (menu == null) {
            return false;
        }
        int id = menu.getNodeId();
        return id == 5 || id == 7 || id == 11 || id == 13 || id == 15;
    }

    public final void fillTriangle(Painter g, Vertex p1, Vertex p2, Vertex p3) {
        // Fills a triangle row by row, in 1/1024 units. order holds the indices of the smallest
        // and largest y, and the middle index is 3 minus their sum. When all three y values are
        // equal, both ends pick vertex 2, the middle becomes -1 and nothing is drawn.
        Vertex[] vertices = vertexBuffer;
        vertices[0] = p1;
        vertices[1] = p2;
        vertices[2] = p3;
        int[] order = sortOrder;

        // indices of the vertices ordered by y
        if (p1.y < p2.y) {
            if (p1.y < p3.y) {
                order[0] = 0;
            } else {
                order[0] = 2;
            }
        } else if (p2.y < p3.y) {
            order[0] = 1;
        } else {
            order[0] = 2;
        }
        if (p1.y > p2.y) {
            if (p1.y > p3.y) {
                order[2] = 0;
            } else {
                order[2] = 2;
            }
        } else if (p2.y > p3.y) {
            order[2] = 1;
        } else {
            order[2] = 2;
        }
        order[1] = 3 - (order[0] + order[2]);

        if (order[1] < 0) {
            return;
        }
        Vertex top = vertices[order[0]];
        Vertex middle = vertices[order[1]];
        Vertex bottom = vertices[order[2]];
        int x1 = top.x;
        int y1 = top.y;
        int x2 = middle.x;
        int y2 = middle.y;
        int x3 = bottom.x;
        int y3 = bottom.y;

        // rows rounded up from 1/1024 units
        int topRow = y1 + 1023 >> 10;
        int middleRow = y2 + 1023 >> 10;
        int bottomRow = y3 + 1023 >> 10;

        // Rows are rounded up, so y = 1025 is row 2. A triangle whose top row is not above either
        // of the other rows is skipped.
        if (topRow >= middleRow && topRow >= bottomRow) {
            return;
        }

        // Edge x steps per row are in 1/1024 px. When both steps are 0 across a non-empty upper
        // part, the triangle is dropped. A flat top starts the first edge at the middle vertex.
        int stepToMiddle = middleRow != topRow ? (x2 - x1) / (middleRow - topRow) : 0;
        int stepToBottom = bottomRow != topRow ? (x3 - x1) / (bottomRow - topRow) : 0;
        if (stepToMiddle == 0 && stepToBottom == 0 && middleRow != topRow) {
            return;
        }
        int xai = x1;
        int xbi = x1;
        // upper part
        if (middleRow == topRow) {
            xai = x2;
            xbi = x1;
        } else {
            for (int i = topRow; i < middleRow; ++i) {
                g.drawLine(xai >> 10, i, xbi >> 10, i);
                xai += stepToMiddle;
                xbi += stepToBottom;
            }
        }
        // lower part
        if (bottomRow != middleRow) {
            // The lower part continues from the middle vertex toward the bottom, while the long
            // edge keeps its step.
            int stepMiddleToBottom = (x3 - x2) / (bottomRow - middleRow);
            for (int i = middleRow; i < bottomRow; ++i) {
                g.drawLine(xai >> 10, i, xbi >> 10, i);
                xai += stepMiddleToBottom;
                xbi += stepToBottom;
            }
        }
    }

    public static void drawTriangleOutline(Painter g, Vertex p1, Vertex p2, Vertex p3) {
        // Draws the outline with the corners truncated from 1/1024 units to pixels.
        int xa = p1.x >> 10;
        int ya = p1.y >> 10;
        int xb = p2.x >> 10;
        int yb = p2.y >> 10;
        int xc = p3.x >> 10;
        int yc = p3.y >> 10;
        g.drawLine(xa, ya, xb, yb);
        g.drawLine(xb, yb, xc, yc);
        g.drawLine(xc, yc, xa, ya);
    }

    protected final void paintFocus(Painter g, GuiElement item) {
    }

    private void drawSlot(Painter g, int slot, int pad) {
        // An unlocked slot shows icon 6 when its slotUses is 0 or less and icon 7 otherwise,
        // framed by slot index. A locked slot shows icon 8, frame 0.
        int icon;
        int frame;
        if (isTrickUnlocked(slot)) {
            icon = currentBike.slotUses[slot] <= 0 ? 6 : 7;
            frame = slot;
        } else {
            icon = 8;
            frame = 0;
        }
        Rect r = hudWidgets[pad];
        g.drawFrame(icon, r.left, r.top, frame);
    }

    private int getComboState(int bar) {
        // Bars 0, 1 and 2 have thresholds 0, 1024 and 2048. A level at or past the threshold gives
        // state 2 and a charge past it gives state 1; an airborne rider, or one without a combo,
        // shows 0.
        if (currentBike.hasCombo() && !currentBike.isAirborne()) {
            int threshold = bar << 10;
            if (currentBike.getComboLevel() >= threshold) {
                return 2;
            }
            if (currentBike.getComboCharge() >= threshold) {
                return 1;
            }
        }
        return 0;
    }

    private static void drawBar(Painter g, int image, int frame, int x, int y, int width) {
        // Tiles the given frame of image 5 from x onward, clipped to width so the last tile is
        // cut. Nothing is drawn when intersectClip reports no overlap.
        int tileWidth = Resources.getFrameWidth(5);
        int tileHeight = Resources.getFrameHeight(5);
        g.save();
        if (g.intersectClip(x, y, width, tileHeight)) {
            int end = x + width;
            for (; x < end; x += tileWidth) {
                g.drawFrame(5, x, y, frame);
            }
        }
        g.restore();
    }

    private static boolean isTimedCategory(int type) {
        // Mission types 0 and 1 are timed; every other type is scored.
        switch (type) {
        case 0:
        case 1:
            return true;
        default:
            return false;
        }
    }

    /**
     * Writes the decimal digits right-aligned into cs[0..8] and returns their count.
     */
    private static int writeDigits(int value, char[] digits) {
        // Always writes at least one digit, so 0 gives "0"; up to nine digits fit.
        int len = 1;
        for (int i = 8; i >= 0; --i) {
            digits[i] = (char) (48 + value % 10);
            if ((value /= 10) <= 0) {
                break;
            }
            ++len;
        }
        return len;
    }

    protected final void processInput() {
        // Key mask 1310720 in play or replay requests a pause through command 36 before normal
        // input handling.
        if ((currentState == 9 || currentState == 10) && isKeyDown(1310720)) {
            handleAction(36);
        }
        super.processInput();
    }

    protected final void processInputRepeat() {
        // Repeated key events also run the normal input pass first.
        super.processInput();
        super.processInputRepeat();
    }

    public static Screen getRoot() {
        return Screen.getInstance();
    }

    protected final GuiElement getContainer(GuiElement menu, GuiElement item) {
        // Maps an entry's resource id to the element that should hold it, and falls back to the
        // menu itself when that container is missing.
        GuiElement container = menu;
        switch (item.getResourceId()) {
        case 6:
        case 9:
            container = menu.findMatching(5, -1);
            break;
        case 15:
        case 42:
        case 81:
            container = menu.findMatching(12, -1);
            break;
        case 24:
        case 29:
            container = menu.findMatching(22, -1);
            break;
        case 27:
        case 28:
            container = menu.findMatching(22, -1);
            break;
        case 36:
            container = menu.findMatching(35, -1);
            break;
        case 49:
        case 51:
        case 56:
            container = menu.findMatching(48, -1);
            break;
        case 67:
        case 68:
        case 79:
            container = menu.findMatching(66, -1);
            break;
        case 69:
        case 70:
        case 71:
            container = menu.findMatching(68, -1);
            break;
        case 76:
            container = menu.findMatching(79, -1);
            break;
        case 77:
        case 78:
            container = menu.findMatching(76, -1);
            break;
        default:
            break;
        }
        if (container == null) {
            return menu;
        }
        return container;
    }

    protected final GuiElement getScroller(GuiElement menu) {
        // Bike menu 12 scrolls element 11; all other menus scroll element 10.
        if (menu.getNodeId() == 12) {
            return menu.findMatching(11, -1);
        }
        return menu.findMatching(10, -1);
    }

    protected final int getSoftKeyStyle(int side) {
        // Side 1 uses soft key style 14, and every other side uses 13.
        switch (side) {
        case 1:
            return 14;
        default:
            return 13;
        }
    }
}
