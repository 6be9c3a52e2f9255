/*
 * Runs the whole game on one canvas. A thread loop in run ticks about every 80 ms, calling update
 * for logic and then a synchronous repaint whose paint forwards to render. Both dispatch on
 * curScreen to one of five screen handlers with a step code: splash 2, menu 3, game 6, navigator 7
 * and loading 98. Screen changes are only requested with changeScreen and are applied at the end
 * of render. Going through screen 98 calls the target screen's step 8 once per frame with a rising
 * progress counter, so loading is spread over frames. State lives in static fields shared with
 * Sprite, FontSet, SoundThread and Navigator: flat flags/gameVars/gameTimers/gameStrings arrays
 * whose indices act as named variables, a byte-coded script interpreter for level events, and a
 * tile ring buffer for the map. Checkpoints copy those arrays into saved* mirrors, and a record
 * store named "heros" keeps six bytes of progress and settings.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game loop, rendering, input handling and state dispatch.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Text table decoded by getText. It is loaded once during the first menu load and is not
     * cleared by releaseScreenResources, so game screens still read it.
     */
    public static byte[] textPackA;
    /**
     * Second text table with the same layout, loaded together with textPackA. Level dialog,
     * in-game messages and loading titles are read from it.
     */
    public static byte[] textPackB;
    /**
     * Per-screen sheet array, rebuilt by each screen's loading step 1 and dropped on every screen
     * change. The game fills slots 2, 3 and 4 and also registers them in Sprite.sheets.
     */
    public static FontSet[] spriteSheets;
    /**
     * Per-screen images. The menu uses slot 0 as the header, slot 1 as the full background (slot 3
     * aliases it) and slot 2 as a blinking badge next to one item.
     */
    public static Image[] images;
    /**
     * Boolean slots whose meaning depends on the screen. On the menu there are four unlock bits.
     * In the game there are forty level-state bits, for example 37 and 38 for open dialogs, 20 for
     * letterbox bars and 11 for a pending failure.
     */
    public static boolean[] flags;
    /**
     * Created once and kept across screen changes, unlike menuState, so the main menu can restore
     * its highlighted row when the player returns to it.
     */
    public static byte[] menuSelection;
    /**
     * Byte slots shared by every menu. [0] is the screen's current sub-state, [1] the cursor row
     * inside the visible window, [2] the scroll offset, [3] the item count and [4] a page or
     * option index. [5] and [6] are a horizontal index and its count, [7] the previously
     * highlighted row, and [8] the state entered on menu confirm. [9] and [10] are the states
     * entered on confirm or back from the game's message page, and [11] is the camera shake
     * countdown.
     */
    public static byte[] menuState;
    /**
     * Integer slots whose meaning depends on the screen. In the game, [0] is one past the highest
     * sprite slot and bounds every sprite loop. On the menu, [0] and [1] hold the title and
     * message text ids of the two-choice dialog, with -1 meaning no message.
     */
    public static int[] gameVars;
    /**
     * Deadlines and durations on the nowMs clock: [0] end of the current dialog page, [1] per-page
     * display time, [3] end of the icon overlay, [4] end of the current message.
     */
    public static long[] gameTimers;
    /**
     * [4] holds the message box text, [5] the dialog body, and [7] the speaker part that precedes
     * the '|' separator.
     */
    public static String[] gameStrings;
    /**
     * Checkpoint mirrors. saveCheckpoint copies the live arrays into them and restoreCheckpoint
     * copies them back, so their lengths must match the live arrays allocated in the game's
     * loading step 1.
     */
    public static boolean[] savedFlags;
    public static byte[] savedMenuState;
    public static int[] savedVars;
    public static long[] savedTimers;
    public static String[] savedStrings;
    public static int[] savedHudSpriteIds;
    /**
     * Number of sound slots. players is sized from it the first time initSounds runs after a
     * release.
     */
    public static int soundCount;
    /**
     * Raw clip bytes per slot. createPlayer turns each one into a Player and nulls its bytes, and
     * initSounds then drops the whole array.
     */
    public static byte[][] soundData;
    /**
     * stepLoading passes the current value to the target screen's step 8 before incrementing it,
     * so the target sees 0 through progressMax - 1.
     */
    public static int progress;
    public static int progressMax;
    /**
     * Set once progress reaches progressMax. The loading screen then switches immediately, or
     * waits for a key when a title is shown.
     */
    public static boolean progressDone;
    public static boolean showProgressBar;
    public static boolean showTitle;
    /**
     * Offset added to a base text id to choose the title shown on the loading and level-complete
     * screens.
     */
    public static int titleIndex;
    /**
     * Gates the look-ahead pan in updateFollowCamera. While false, the follow camera keeps the
     * target it was last given.
     */
    public static boolean lookAhead = false;
    /**
     * Index into the Sprite zone arrays whose bounds clamp the camera in play mode; -1 means no
     * zone. Event 239 selects it by zone id.
     */
    public static int selectedZone = -1;
    /**
     * Camera offset in 8.8 fixed point, stored negated, so a sprite's screen x is (posX + camX) >>
     * 8. It is 0 at the map's left edge and becomes more negative as the view moves right.
     */
    public static int camX = 0;
    public static int camY = 0;
    /**
     * Position the camera moves toward. It is copied straight into camX/camY, or eased toward,
     * depending on flags[19].
     */
    public static int camTargetX = 0;
    public static int camTargetY = 0;
    /**
     * Top-left map pixel of the view, equal to -(camX >> 8). updateMapBuffer derives the visible
     * tile range from it.
     */
    public static int viewX = 0;
    public static int viewY = 0;
    /**
     * Per-frame camera velocity in 8.8 fixed point, clamped by applyScroll to ±4096 (16 pixels per
     * frame).
     */
    public static int scrollVx = 0;
    public static int scrollVy = 0;
    /**
     * Look-ahead offsets in pixels between the focus sprite and the screen centre, plus the
     * offsets they are walked toward at 9 pixels per frame.
     */
    public static int panX = 0;
    public static int panY = 0;
    public static int panTargetX = 0;
    public static int panTargetY = 0;
    /**
     * A value of 1 stops updateCamera from calling the follow camera, so the target stays where
     * scripts placed it. Script opcode 109 sets this field.
     */
    public static int cameraMode = 0;
    /**
     * Sprite the follow camera tracks during play. A cutscene parks it in previousFocus and clears
     * it; finishCutscene puts it back.
     */
    public static Sprite focusSprite = null;
    /**
     * One-shot request to centre the camera target on a sprite, consumed by the next follow-camera
     * update.
     */
    public static Sprite pendingFocus = null;
    public static int tileWidth = 8;
    public static int tileHeight = 8;
    /**
     * Ring-buffer width: enough tile columns for every column a 128-pixel view can partly show.
     * With 8-pixel tiles, 128 / 8 = 16 with no remainder, so one column is added, giving 17
     * columns or 136 pixels.
     */
    public static final int bufferWidth = (128 / GameCanvas.tileWidth + (128 % GameCanvas.tileWidth > 0 ? 2 : 1)) * GameCanvas.tileWidth;
    /**
     * Same rule for height: 116 / 8 = 14 with remainder 4, so two rows are added, giving 16 rows
     * or 128 pixels.
     */
    public static final int bufferHeight = (116 / GameCanvas.tileHeight + (116 % GameCanvas.tileHeight > 0 ? 2 : 1)) * GameCanvas.tileHeight;
    /**
     * Off-screen tile ring buffer. Tile (col, row) is always painted at (col * tileWidth %
     * bufferWidth, row * tileHeight % bufferHeight).
     */
    public static Image mapBuffer = null;
    public static Graphics mapBufferGraphics = null;
    /**
     * Tile range already painted into the ring buffer, with left/top inclusive and right/bottom
     * exclusive. Setting all four to 0 makes the next update repaint every column from 0 to the
     * view's right edge and every row from 0 to its bottom edge, which covers the whole view.
     */
    public static int drawnLeft;
    public static int drawnRight;
    public static int drawnTop;
    public static int drawnBottom;
    /**
     * Map size in tiles, read from the map header. getTileType and the camera limits depend on it.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * One tile id per cell in row-major order, at index col + row * mapCols. Id 255 leaves the
     * cell unpainted.
     */
    public static byte[] tileIds;
    public static FontSet tileSetA;
    /**
     * Two transform bits per cell, packed four cells per byte: cell i uses bits (i % 4) * 2 of
     * byte i >> 2.
     */
    public static byte[] tileFlipsA;
    /**
     * Second tile layer, present only when the overlay resource has exactly the base map's length.
     * It is drawn over layer A.
     */
    public static byte[] tileIdsB;
    public static FontSet tileSetB;
    public static byte[] tileFlipsB;
    /**
     * Tile-type table expanded from nibbles. Indexed by tile id, it gives the value getTileType
     * returns.
     */
    public static byte[] tileLookup;
    /**
     * Number of script groups. Each group has an id in scriptIds and scriptCounts consecutive
     * scripts.
     */
    static int scriptGroups;
    static short[] scriptIds;
    static byte[] scriptCounts;
    static int scriptTotal;
    /**
     * Start offset of each script in scriptData, plus one trailing entry holding the end of the
     * last script, so script i always ends at scriptOffsets[i + 1].
     */
    static short[] scriptOffsets;
    static byte[] scriptData;
    static boolean[] scriptActive;
    /**
     * Frames since the script started. startScript sets it to -1, so the first runScript call
     * makes it 0 and runs any key stamped with time 0.
     */
    static int[] scriptCounter;
    /**
     * What a script moves between keys: 1 the camera, 2 an existing sprite found by id, 3 a sprite
     * the script creates itself.
     */
    static byte[] scriptKind;
    /**
     * Bit 1, taken from the data, enables per-frame interpolation between keys. Bit 2 restarts the
     * script when it ends. Bit 4 marks it persistent, so it keeps running while limitScripts
     * returns true.
     */
    static byte[] scriptFlags;
    static int[] scriptPrevious;
    /**
     * Offset of the next key's time field, or -1 once the script has run its last key.
     */
    static int[] scriptNext;
    static int[] scriptEnd;
    /**
     * Per-frame step toward the next key position in 8.8 fixed point, recomputed after every key.
     */
    static int[] scriptDx;
    static int[] scriptDy;
    static Sprite[] scriptSprites;
    static Sprite[] scriptCreatedSprites;
    /**
     * Range of script indices that belong to the running cutscene. The background and persistent
     * runners skip this range so those scripts advance only once per frame.
     */
    static int groupCount;
    static int groupStart;
    /**
     * Becomes false when event 232 runs. The skip keys are then ignored, and a skip already in
     * progress stops.
     */
    static boolean cutsceneSkippable;
    /**
     * While set during a cutscene, runCutscene puts the camera on this sprite, shifted by the
     * follow offsets, every frame. Opcodes 11 and 12 clear it.
     */
    static Sprite followSprite;
    static int followOffsetX;
    static int followOffsetY;
    /**
     * Zero-terminated list with room for 128 entries; playCutsceneGroup writes into the first free
     * slot.
     */
    static short[] recentIds = new short[128];
    public static long lastTypedMs;
    /**
     * Sub-mode of the level: 0 play, 1 header dialog, 3 cutscene, 4 cutscene finishing, 5 bottom
     * dialog. The game screen's update switches on it.
     */
    public static int mode;
    public static int previousMode = -1;
    public static int stage = 0;
    /**
     * Saved sprite states. Each row is a saveState array matched back by its element 0 id, and row
     * 550 always holds the player.
     */
    static int[][] savedSprites;
    static int savedCount;
    static boolean[] savedScriptActive;
    static int[] savedScriptCounter;
    static int savedGroupStart;
    static int savedGroupCount;
    static int savedSelectedZone;
    static int savedCameraMode;
    static int savedMode;
    static int savedPreviousMode;
    static int[][] savedRequirementLists;
    static int[] savedSpriteGlobals;
    static int savedHealth;
    static int savedEnergy;
    /**
     * Cosine over 256 steps per full turn in fixed point: 4096 at index 0, 0 at index 64 and -4096
     * at index 128.
     */
    public static final int[] COS_TABLE = {4096, 4095, 4091, 4085, 4076, 4065, 4052, 4036, 4017, 3996, 3973, 3948, 3920, 3889,
            3857, 3822, 3784, 3745, 3703, 3659, 3612, 3564, 3513, 3461, 3406, 3349, 3290, 3229, 3166, 3102, 3035, 2967,
            2896, 2824, 2751, 2675, 2598, 2520, 2440, 2359, 2276, 2191, 2106, 2019, 1931, 1842, 1751, 1660, 1567, 1474,
            1380, 1285, 1189, 1092, 995, 897, 799, 700, 601, 501, 401, 301, 201, 101, 0, -101, -201, -301, -401, -501,
            -601, -700, -799, -897, -995, -1092, -1189, -1285, -1380, -1474, -1567, -1660, -1751, -1842, -1931, -2019,
            -2106, -2191, -2276, -2359, -2440, -2520, -2598, -2675, -2751, -2824, -2896, -2967, -3035, -3102, -3166,
            -3229, -3290, -3349, -3406, -3461, -3513, -3564, -3612, -3659, -3703, -3745, -3784, -3822, -3857, -3889,
            -3920, -3948, -3973, -3996, -4017, -4036, -4052, -4065, -4076, -4085, -4091, -4095, -4096, -4095, -4091,
            -4085, -4076, -4065, -4052, -4036, -4017, -3996, -3973, -3948, -3920, -3889, -3857, -3822, -3784, -3745,
            -3703, -3659, -3612, -3564, -3513, -3461, -3406, -3349, -3290, -3229, -3166, -3102, -3035, -2967, -2896,
            -2824, -2751, -2675, -2598, -2520, -2440, -2359, -2276, -2191, -2106, -2019, -1931, -1842, -1751, -1660,
            -1567, -1474, -1380, -1285, -1189, -1092, -995, -897, -799, -700, -601, -501, -401, -301, -201, -101, 0,
            101, 201, 301, 401, 501, 601, 700, 799, 897, 995, 1092, 1189, 1285, 1380, 1474, 1567, 1660, 1751, 1842,
            1931, 2019, 2106, 2191, 2276, 2359, 2440, 2520, 2598, 2675, 2751, 2824, 2896, 2967, 3035, 3102, 3166, 3229,
            3290, 3349, 3406, 3461, 3513, 3564, 3612, 3659, 3703, 3745, 3784, 3822, 3857, 3889, 3920, 3948, 3973, 3996,
            4017, 4036, 4052, 4065, 4076, 4085, 4091, 4095};
    /**
     * Tells resetMenu to restore the saved highlighted row instead of starting at the top.
     */
    public static boolean restoreMenuSelection;
    /**
     * Frame in spriteSheets[4] drawn for each value of gameVars[8], so that value must stay within
     * 0..5.
     */
    static final int[] ITEM_FRAMES;
    /**
     * Thirteen entries of {x, y, frame}, scattered by resetBubbles and drawn by drawFlashEffect.
     */
    static int[][] bubbles;
    static Sprite previousFocus;
    /**
     * Set when the player asks to skip a cutscene. Dialog events 110 and 216 are ignored while
     * both this and cutsceneSkippable are set.
     */
    static boolean skipRequested;
    static short[] pendingSpawns;
    /**
     * View rectangle {left, top, right, bottom} in world 8.8 fixed point: 32768 is 128 << 8 and
     * 29696 is 116 << 8.
     */
    static int[] cullRect;
    /**
     * Text id that failLevel shows when checkLevelFailed reports a failure.
     */
    public static int exitReason;
    public static Sprite[] sprites;
    /**
     * Sprites with a sheet that are not hidden and are active this frame; they are updated and
     * drawn. Capacity is 64.
     */
    static int visibleCount;
    static Sprite[] visibleSprites;
    /**
     * Sheetless sprites whose bounds intersect the view; they are updated but not drawn. Capacity
     * is 32.
     */
    static int boxCount;
    static Sprite[] boxSprites;
    /**
     * Position in levelIds of the level being played; stage holds that level's stage number.
     */
    static int levelIndex;
    /**
     * Set by the last loading step so the first drawn play frame starts the level music.
     */
    static boolean levelMusicPending;
    /**
     * Index permutation and keys used by drawSprites, 64 entries each to match the visibleSprites
     * capacity.
     */
    public static int[] sortOrder;
    public static int[] sortKeys;
    public static short[] spriteInfo;
    public static int[] spriteGroupMap;
    public static int[] activeSpriteIds;
    public static int[] spriteIdMap;
    public static int[] spriteLinks;
    public static int[] spriteTargets;
    public static int[] spriteParents;
    public static int[] spriteChildren;
    public static int[] spriteLayerMap;
    /**
     * Slot 0 names a sprite drawn as part of the HUD; 0 means none.
     */
    public static int[] hudSpriteIds;
    public static int[] spriteQueue;
    public static Sprite player;
    /**
     * Event-driven checklists. Event 220 fills a row with 1s. Events 221 and 228 fire a cutscene
     * or a group once every entry of the row is 1, then drop the row.
     */
    public static int[][] requirementLists;
    /**
     * Seven resource ids per stage: tile types, tile set A, tile set B or -1, map, overlay map or
     * -1, scripts, sprites. Stages that do not appear in levelIds have empty rows.
     */
    public static int[][] stageResources;
    /**
     * Stage number for each level in play order; levelIndex indexes it.
     */
    static final int[] levelIds;
    public static long rngSeed;
    /**
     * Graphics of the paint in progress, set by render. Helpers that draw through it directly only
     * work during a paint.
     */
    public static Graphics gfx;
    /**
     * Bit 1 keeps the run loop alive; toggling it, as menu states 23 and 60 do, ends the loop and
     * destroys the MIDlet. Bit 2 marks the game as paused.
     */
    public static int gameFlags;
    public static long prevTime;
    public static long lastTime;
    /**
     * Milliseconds between the last two loop iterations. It is added to nowMs only while gameplay
     * runs.
     */
    public static long frameDelta;
    /**
     * Game clock, advanced only during active play, so message and dialog deadlines freeze while
     * menus are open.
     */
    public static long nowMs;
    /**
     * Incremented once per loop iteration. Blinking and pulsing effects use it modulo small
     * numbers.
     */
    public static int frameCounter;
    public static int frameIndex;
    /**
     * dirtyFlag asks for a partial redraw of changed rows; redrawFlag asks for a full repaint of
     * the current screen.
     */
    public static boolean dirtyFlag;
    public static boolean redrawFlag;
    /**
     * On menus these are text ids of the soft-key labels; in play, drawSoftIcons treats them as
     * frame indices in spriteSheets[4]. -1 hides a side.
     */
    public static int leftSoftLabel;
    public static int rightSoftLabel;
    public static int fontHeight;
    public static int fontWidth;
    public static int menuVisibleRows;
    public static FontSet fontSet;
    /**
     * Colours cycled by frameCounter % 6 to make the selection bar pulse.
     */
    public static final int[] selectionColors;
    /**
     * Screen numbers: 2 splash, 3 menu, 6 game, 7 navigator, 98 loading. screenId is the screen
     * the loading screen is preparing.
     */
    public static int lastScreen;
    public static int curScreen;
    public static int pendingScreen;
    public static int screenId;
    public static int selectedLevel;
    public static boolean screenChange;
    public static boolean firstFrame;
    public static int frameCount;
    public static long screenTime;
    public static long splashStart;
    public static boolean skipIntro;
    public static boolean soundOn;
    public static int saveSlot;
    /**
     * Number of levels unlocked. The level select lists at most this many.
     */
    public static int maxLevel;
    /**
     * One-based index of the level that continue starts.
     */
    public static int levelPick;
    public static boolean hasFullUnlock;
    public static boolean musicUnlocked;
    /**
     * Current intro text page on the menu; it runs from 1 to 2.
     */
    public static short introStep;
    static boolean navigatorReady;
    public static SoundThread soundThread;
    public static int currentSound;
    public static int resumeSound;
    public static int soundMode;
    /**
     * One Player per sound slot; startSound skips slots that are null.
     */
    public static Player[] players;
    public static long soundStartMs;
    /**
     * Table of 10-byte entries read once from resource "/0". loadResource uses it to find each
     * resource's bank, size and offset.
     */
    public static byte[] resourceIndex;
    /**
     * Open stream on the current bank, plus how many bytes have been consumed from it, so
     * loadResource can skip forward instead of reopening.
     */
    public static DataInputStream resourceStream;
    public static int resourceBank;
    public static int resourceOffset;
    /**
     * For each cheat combo, how many keys of its sequence have been matched so far.
     */
    public static int[] comboCounts;
    /**
     * Toggle states set by combos 3 and 4: [3] disables zone clamping of the camera, [4] stops
     * checkLevelFailed from reporting failure.
     */
    public static boolean[] comboDone;
    static final int[][] comboSequences;
    /**
     * keysDown and keysReleased collect key edges since the last update and are cleared after it.
     * keysHeld tracks the keys currently held.
     */
    public static int keysDown;
    public static int keysHeld;
    public static int keysReleased;

    static {
        restoreMenuSelection = false;
        ITEM_FRAMES = new int[]{8, 8, 32, 30, 31, 33};
        pendingSpawns = new short[20];
        cullRect = new int[4];
        sortOrder = null;
        sortKeys = null;
        spriteInfo = null;
        spriteGroupMap = null;
        activeSpriteIds = null;
        spriteIdMap = null;
        spriteLinks = null;
        spriteTargets = null;
        spriteParents = null;
        spriteChildren = null;
        spriteLayerMap = null;
        hudSpriteIds = null;
        spriteQueue = null;
        player = null;
        requirementLists = null;
        stageResources = new int[][]{new int[0], {8, 9, -1, 10, -1, 11, 12}, {8, 9, -1, 13, -1, 14, 15},
                {16, 17, -1, 18, -1, 19, 20}, {16, 17, -1, 21, -1, 22, 23}, new int[0], new int[0],
                {24, 25, -1, 26, -1, 27, 28}, {24, 25, -1, 29, -1, 30, 31}, {24, 25, -1, 32, -1, 33, 34},
                {24, 25, -1, 35, -1, 36, 37}};
        levelIds = new int[]{3, 4, 1, 2, 7, 8, 9, 10};
        selectionColors = new int[]{16744448, 16752640, 16760832, 16760832, 16752640, 16744448};
        splashStart = 0L;
        skipIntro = false;
        soundOn = true;
        musicUnlocked = true;
        introStep = 1;
        navigatorReady = false;
        soundThread = null;
        currentSound = -1;
        resumeSound = -1;
        soundMode = 1;
        soundStartMs = 0L;
        comboCounts = new int[5];
        comboDone = new boolean[5];
        // Five six-key sequences for checkCheats, each starting with the masks mapKey gives to '*'
        // and '#'.
        comboSequences = new int[][]{{2048, 1024, 128, 8, 256, 8}, {2048, 1024, 16, 16, 128, 64}, {2048, 1024, 64, 16, 4, 4},
                {2048, 1024, 128, 512, 32, 4}, {2048, 1024, 64, 16, 32, 16}};
    }

    public static void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * Draws through gfx, so it is usable only from code running inside render.
     */
    private static void setColor(int color) {
        gfx.setColor(color);
    }

    private static void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Maps a bank number from the resource index to a JAR resource name; loadResource prefixes the
     * name with "/".
     */
    private static String resourceFileName(int bank) {
        switch (bank) {
            case 0:
                return "RES_SYSTEM";
            case 1:
                return "RES_MAINMENU";
            case 2:
                return "RES_LEVEL2";
            case 3:
                return "RES_LEVEL3";
            case 4:
                return "RES_LEVEL4";
            case 5:
                return "RES_LEVEL5";
            case 6:
                return "RES_LEVEL8";
            case 7:
                return "RES_LEVEL9";
            case 8:
                return "RES_LEVEL10";
            case 9:
                return "RES_LEVEL11";
            case 10:
                return "RES_SPRITES";
            case 11:
                return "RES_SPRITES_2";
            case 12:
                return "RES_SPRITES_3";
            case 13:
                return "RES_SPRITES_4";
            case 14:
                return "RES_SPRITES_5";
            case 15:
                return "RES_IMAGES";
            case 16:
                return "RES_SOUNDS";
            default:
                return "";
        }
    }

    /**
     * Scales degrees to 256 steps per turn with truncating division: 90 gives 64, 45 gives 32, and
     * -90 gives -64, which cos masks to 192.
     */
    private static int degreesToIndex(int degrees) {
        return degrees * 256 / 360;
    }

    /**
     * The & 0xff wraps any angle into the table, so cos(360) and cos(0) both read index 0 (4096),
     * and cos(180) reads index 128 (-4096).
     */
    public static final int cos(int angle) {
        return COS_TABLE[degreesToIndex(angle) & 0xff];
    }

    /**
     * Shifts by a quarter turn: sin(90) reads cos(0) = 4096, and sin(0) reads index 192, which
     * holds 0.
     */
    public static final int sin(int angle) {
        return cos(angle - 90);
    }

    /**
     * render calls this when leaving any screen except loading. Data the loading screen builds
     * therefore survives into its target, while every other screen drops its own.
     */
    private static void releaseScreenResources() {
        spriteSheets = null;
        flags = null;
        gameVars = null;
        gameTimers = null;
        gameStrings = null;
        images = null;
    }

    /**
     * Sets the step count for the screen being loaded: 6 for the menu, 101 for the game (which
     * also shows the level title), and none for the navigator, which also hides the bar.
     */
    private static void initLoadingScreen() {
        progressDone = false;
        progress = 0;
        showProgressBar = true;
        switch (screenId) {
            case 3:
                showTitle = false;
                progressMax = 6;
                return;
            case 6:
                showTitle = true;
                titleIndex = stage;
                progressMax = 101;
                return;
            case 7:
                progressMax = 0;
                showProgressBar = false;
                break;
            default:
                break;
        }
        showTitle = false;
    }

    /**
     * Runs the target screen's step 8 with the current progress, then advances the counter. A full
     * repaint is requested at the halfway point, for example at progress 51 when progressMax is
     * 101.
     */
    private static void stepLoading() {
        dispatchScreen(screenId, 8);
        if (!progressDone) {
            progress++;
            if (progress == (progressMax + 1) / 2) {
                redrawFlag = true;
            }
        }
        if (progress >= progressMax) {
            progressDone = true;
        }
    }

    /**
     * Clears per-level variables and sprite and camera bookkeeping before a level loads. The
     * game's loading step 1 calls it right after allocating the arrays.
     */
    private static void resetLevelState() {
        gameVars[15] = 0;
        gameVars[18] = 0;
        gameVars[19] = 0;
        gameVars[22] = 0;
        gameVars[23] = 0;
        gameVars[28] = 0;
        gameVars[29] = 0;
        gameVars[30] = 0;
        gameVars[33] = 0;
        gameVars[47] = 0;
        gameVars[48] = 0;
        Sprite.zoneCount = 0;
        groupStart = 0;
        groupCount = 0;
        focusSprite = null;
        pendingFocus = null;
        mode = 0;
        previousMode = -1;
        visibleCount = 0;
        boxCount = 0;
    }

    /**
     * Records are sequences of little-endian 16-bit words. The fifth word (bytes 8-9) gives the
     * number of extra words, so a record holds that number plus 5 words. Word 1 is the sprite id
     * and also its slot in sprites.
     */
    private static void loadSprites(byte[] data) {
        int pos = 0;
        Sprite.resetAll();
        int maxId = 0;
        while (pos < data.length) {
            int count;
            // Example: if bytes 8-9 read 3, the record is 8 words (16 bytes) long, and pos
            // advances by 16.
            int[] entry = new int[count = ((data[pos + 8 + 1] & 0xff) << 8 | data[pos + 8] & 0xff) + 5];
            for (int i = 0; i < count; i++) {
                entry[i] = (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff;
                pos += 2;
            }
            int id = entry[1];
            sprites[id] = new Sprite(entry, id);
            if (id > maxId) {
                maxId = id;
            }
        }
        // The highest id plus one becomes the bound used by every sprite loop.
        gameVars[0] = maxId + 1;
        sortOrder = null;
        sortKeys = null;
        // The sort buffers are reset to the identity order, sized for 64 visible sprites.
        sortOrder = new int[64];
        sortKeys = new int[64];
        for (int i = 0; i < sortOrder.length; i++) {
            sortOrder[i] = i;
            sortKeys[i] = i;
        }
    }

    /**
     * Delegates to createFontSet with the same arguments.
     */
    public static FontSet loadFontSet(int resourceId, int pageMask, boolean closeAfter) {
        return createFontSet(resourceId, pageMask, closeAfter);
    }

    /**
     * Builds only the pages whose bit is set in pageMask. For example, mask 3 builds pages 0 and 1,
     * and mask 1 only page 0.
     */
    public static FontSet createFontSet(int resourceId, int pageMask, boolean closeAfter) {
        // closeAfter closes the bank stream after this read. Passing false keeps it open, so the
        // next resource in the same bank continues from the current position.
        FontSet font = new FontSet(loadResource(resourceId, closeAfter), 0);
        for (int i = 0; i < font.pageCount; i++) {
            if ((pageMask >> i & 1) != 0) {
                font.buildPage(i, 0, -1, -1);
            }
        }
        // Called once, after the selected pages are built and before the set is returned.
        font.finishLoading();
        return font;
    }

    /**
     * Paints the loading screen and the level-complete screen; drawTitle adds a heading and is
     * used only by the level-complete state. Everything above the progress area is repainted only
     * on a full redraw.
     */
    private static void drawLoadingScreen(Graphics graphics, boolean drawTitle) {
        if (redrawFlag) {
            setClip(graphics, 0, 0, 128, 116);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 116);
            if (drawTitle) {
                fontSet.drawString(graphics, getText(textPackB, 27), 64, 3, 1);
            }
            if (showTitle) {
                // With a progress bar (loading a level) the title is text 104 + titleIndex;
                // without one (level complete) it is text 83 + titleIndex.
                int textId = !showProgressBar ? 83 + titleIndex : 104 + titleIndex;
                int textHeight = fontSet.drawWrapped(graphics, getText(textPackA, textId), 0, 0, 126, 0, 0, -1, 0, 1, true);
                fontSet.drawWrapped(graphics, getText(textPackA, textId), 64, 59, 126, 0, 0, -1, 3, 0, true);
                graphics.setColor(16776960);
                // The first wrapped draw's return value is used as the text height. Lines go half
                // that height plus 5 above and below y 59, so a height of 20 gives lines at y 44
                // and 74.
                int halfSpan = (textHeight >> 1) + 5;
                int lineTop = 59 - halfSpan;
                int lineBottom = 59 + halfSpan;
                graphics.drawLine(0, lineTop, 128, lineTop);
                graphics.drawLine(0, lineBottom, 128, lineBottom);
                if (textPackB != null && !drawTitle) {
                    fontSet.drawWrapped(graphics, getText(textPackB, 12 + stage), 64, 59 - (textHeight >> 1) - 5 - 18, 126, -1, -1, -1, 1, 0, true);
                }
            }
        }
        graphics.setColor(16777215);
        // After loading with a title, a blinking prompt replaces the bar. Its strip is cleared
        // every frame, and the text is drawn when frameCounter % 6 is 4 or 5.
        if (progressDone && showTitle) {
            setColor(0);
            fillRect(graphics, 0, 98, 128, 18);
            if (frameCounter % 6 > 3) {
                fontSet.drawString(graphics, getText(textPackA, 15), 64, 106, 3);
            }
        } else if (showProgressBar) {
            // The loading label is skipped when coming straight from the splash screen.
            if (redrawFlag && lastScreen != 2) {
                fontSet.drawString(graphics, getText(textPackA, 92), 64, 100, 1);
            }
            setColor(16747600);
            int width;
            // Bar width scales progress to 64 pixels over progressMax - 1 steps, so progress 50 of
            // 101 gives 32 pixels. The cap keeps the final step inside the frame.
            if ((width = 64 * progress / (progressMax - 1)) > 64) {
                width = 64;
            }
            fillRect(graphics, 32, 108, width, 2);
            setColor(6316128);
            graphics.drawRect(32, 108, 64, 2);
        }
        redrawFlag = false;
    }

    /**
     * menuSelection holds the last absolute choice [0] and the scroll offset [1]. When returning
     * with restoreMenuSelection set, the cursor row is rebuilt as choice minus offset, so the same
     * item stays highlighted.
     */
    private static void resetMenu() {
        menuState[1] = restoreMenuSelection ? (byte) (menuSelection[0] - menuSelection[1]) : (byte) 0;
        menuState[2] = restoreMenuSelection ? menuSelection[1] : (byte) 0;
        // Item and page counts are cleared here, so callers must set menuState[3] and [6] after
        // calling resetMenu.
        menuState[3] = 0;
        menuState[4] = 0;
        menuState[5] = 0;
        menuState[6] = 0;
        dirtyFlag = true;
        redrawFlag = true;
    }

    /**
     * Moves the cursor within a window of at most maxVisible rows over menuState[3] items,
     * scrolling when the cursor reaches the window edge and wrapping at both ends. Masks: 0x4004
     * (keyCode -1 or digit 2) moves to the previous row, 0x20100 (-6 or digit 8) to the next, and
     * 0x8010/0x10040 step the horizontal index.
     */
    private static void updateMenuNavigation(int maxVisible) {
        int visible;
        if ((visible = menuState[3]) > maxVisible) {
            visible = maxVisible;
        }
        if ((keysDown & 0x4004) > 0) {
            dirtyFlag = true;
            if (menuState[1] > 0) {
                // The old row is kept in menuState[7] so drawMenu can erase its highlight without
                // a full repaint.
                menuState[7] = menuState[1];
                menuState[1]--;
            } else if (menuState[2] > 0) {
                redrawFlag = true;
                menuState[2]--;
            } else {
                redrawFlag = true;
                menuState[7] = menuState[1];
                // Wrapping from the first item jumps to the last one. With 8 items and 3 visible
                // rows, the cursor lands on row 2 with offset 5, which is item 7.
                menuState[1] = (byte) (visible - 1);
                menuState[2] = (byte) (menuState[3] - visible);
            }
        }
        if ((keysDown & 0x20100) > 0) {
            dirtyFlag = true;
            if (menuState[1] < visible - 1) {
                menuState[7] = menuState[1];
                menuState[1]++;
            } else if (menuState[2] < menuState[3] - visible) {
                redrawFlag = true;
                menuState[2]++;
            } else {
                redrawFlag = true;
                menuState[7] = menuState[1];
                menuState[1] = 0;
                menuState[2] = 0;
            }
        }
        // The horizontal index cycles through 0..menuState[6]-1 in both directions.
        if ((keysDown & 0x8010) > 0) {
            dirtyFlag = true;
            if (menuState[5] > 0) {
                menuState[5]--;
            } else {
                menuState[5] = (byte) (menuState[6] - 1);
            }
        }
        if ((keysDown & 0x10040) > 0) {
            dirtyFlag = true;
            if (menuState[5] < menuState[6] - 1) {
                menuState[5]++;
                return;
            }
            menuState[5] = 0;
        }
    }

    /**
     * Draws one page of a multi-page text, where page p of base textId is text textId + p + 1. The
     * frame and arrows are repainted only on a full redraw; the body is repainted whenever the
     * page changes.
     */
    private static void drawTextPage(Graphics graphics, int maxVisible, int textId, boolean hasImage, int top) {
        if (redrawFlag) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 116);
            if (hasImage) {
                graphics.drawImage(images[0], 64, 0, 17);
            }
            drawFrameBand(graphics, 0, 32, 128, fontHeight + 8, 1);
            fontSet.drawString(graphics, getText(textPackA, textId), 64, 37, 1);
            drawArrow(graphics, 7, 80, 8);
            drawArrow(graphics, 121, 80, 2);
        }
        if (dirtyFlag) {
            String text = getText(textPackA, textId + menuState[4] + 1);
            if (textId + menuState[4] + 1 == 62) {
                // Substitutes the MIDlet version into the placeholder.
                int index = text.indexOf("X.X.X");
                String version = GloftHERO.midlet.getAppProperty("MIDlet-Version");
                text = new StringBuffer().append(text.substring(0, index)).append(version)
                        .append(text.substring(index + 5, text.length())).toString();
            }
            fontSet.drawWrapped(graphics, text, 15, top, 108, -1, -1, -1, 6, 0, true);
        }
    }

    /**
     * 0x10040 and 0x8010 step the page index forward and back with wraparound. Both force a full
     * repaint because the whole page text changes.
     */
    private static void updatePageNavigation() {
        if ((keysDown & 0x10040) > 0) {
            dirtyFlag = true;
            if (menuState[4] < menuState[6] - 1) {
                menuState[4]++;
            } else {
                menuState[4] = 0;
            }
            redrawFlag = true;
            dirtyFlag = true;
        }
        if ((keysDown & 0x8010) > 0) {
            dirtyFlag = true;
            if (menuState[4] > 0) {
                menuState[4]--;
            } else {
                menuState[4] = (byte) (menuState[6] - 1);
            }
            redrawFlag = true;
            dirtyFlag = true;
        }
    }

    /**
     * Draws a scrolling list whose title is text titleId, with the items following it. On the main
     * menu (title 21), items 23, 24 and 25 are left out when flags[0], [1] or [2] is false, so
     * text ids are computed by skipping them.
     */
    private static void drawMenu(Graphics graphics, int maxVisible, int titleId, boolean hasImage) {
        int visible;
        if ((visible = menuState[3]) > maxVisible) {
            visible = maxVisible;
        }
        if (redrawFlag) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 116);
            int offsetY = 0;
            if (hasImage) {
                graphics.drawImage(images[0], 64, 0, 17);
            } else {
                offsetY = -28;
            }
            drawFrameBand(graphics, 0, 32 + offsetY, 128, fontHeight + 8, 1);
            fontSet.drawString(graphics, getText(textPackA, titleId), 64, 37 + offsetY, 1);
        }
        titleId++;
        int skipped = menuState[2];
        // 1 for each hidden main-menu item, in the order of items 23, 24 and 25.
        int[] hidden = {flags[0] ? 0 : 1, flags[1] ? 0 : 1, flags[2] ? 0 : 1};
        // The scroll offset counts only visible rows, so hidden items already passed are added
        // back. Example: flags[0] false and offset 1: i=0 adds 1 and i=1 stops, giving text id 22
        // + 2 = 24, the first visible item after the hidden 23.
        if (titleId == 22 && menuState[2] >= 1) {
            for (int i = 0; i < hidden.length && (hidden[i] != 0 || menuState[2] > i + 1); i++) {
                skipped += hidden[i];
            }
        }
        int textId = titleId + skipped;
        int rowY;
        // Rows stack upward from the bottom with a 13-pixel pitch for a 7-pixel font. With 3
        // visible rows the first row sits at y 65, and the up-arrow anchor sits 5 pixels above it
        // at 60.
        int arrowTopY = (rowY = 116 - fontHeight - visible * (fontHeight + 4 + 2) - (fontHeight + 4) / 2) - (fontHeight + 4 >> 1);
        for (int row = 0; row < visible; row++) {
            // On the main menu, a hidden item reached inside the window is skipped again, so the
            // row shows the next visible text.
            if (menuState[0] == 1) {
                if (!flags[0] && textId == 23) {
                    textId++;
                }
                if (!flags[1] && textId == 24) {
                    textId++;
                }
                if (!flags[2] && textId == 25) {
                    textId++;
                }
            }
            // Same layout as the first-row position above, moved 20 pixels up when no header image
            // is drawn.
            rowY = 116 - fontHeight - visible * (fontHeight + 4 + 2) + (row * (fontHeight + 4 + 2) - (fontHeight + 4 >> 1));
            if (!hasImage) {
                rowY -= 20;
            }
            // The selected row gets a pulsing bar under its text. Its text is drawn again below
            // because the bar is repainted every frame.
            if (row == menuState[1]) {
                drawSelectionBar(graphics, rowY, fontSet.stringWidth(getText(textPackA, textId)) + 20);
            } else if (dirtyFlag && row == menuState[7]) {
                graphics.setColor(0);
                graphics.fillRect(0, rowY, 128, fontHeight);
                // Text 26 is the sound row: label 31 plus an on or off suffix (texts 117 and 118)
                // that follows soundOn.
                if (textId == 26) {
                    fontSet.drawString(graphics,
                            new StringBuffer().append(getText(textPackA, 31)).append(soundOn ? getText(textPackA, 117) : getText(textPackA, 118)).toString(), 64,
                            rowY, 1);
                } else {
                    fontSet.drawString(graphics, getText(textPackA, textId), 64, rowY, 1);
                }
            }
            if (redrawFlag || row == menuState[1]) {
                if (textId == 26) {
                    fontSet.drawString(graphics,
                            new StringBuffer().append(getText(textPackA, 31)).append(soundOn ? getText(textPackA, 117) : getText(textPackA, 118)).toString(), 64,
                            rowY, 1);
                } else {
                    fontSet.drawString(graphics, getText(textPackA, textId), 64, rowY, 1);
                }
            }
            // The badge next to item 25 blinks: it is erased on every fifth frame and drawn on the
            // others.
            if (menuState[0] == 1 && flags[3] && textId == 25) {
                if (frameCounter % 5 != 0) {
                    graphics.drawImage(images[2], 126 - images[2].getWidth(), rowY - 1, 0);
                } else {
                    graphics.setColor(0);
                    graphics.fillRect(126 - images[2].getWidth() - 1, rowY - 1, images[2].getWidth() + 2,
                            images[2].getHeight() + 2);
                }
            }
            textId++;
        }
        graphics.setColor(selectionColors[0]);
        // An up arrow shows when items are scrolled off above; a down arrow shows when items
        // remain below the window.
        if (menuState[2] > 0) {
            drawArrow(graphics, 64, arrowTopY, 1);
        }
        if (menuState[2] + visible < menuState[3]) {
            drawArrow(graphics, 64, rowY + (fontHeight + 4 >> 1) + (fontHeight + 4 >> 1), 4);
        }
    }

    /**
     * Paints bands of the given thickness at the top and bottom edges of a box: an outer dark
     * stripe and an inner light one. For y 32, height 15 and thickness 1, the dark rows are 32 and
     * 46 and the light rows 33 and 45.
     */
    private static void drawFrameBand(Graphics graphics, int x, int y, int width, int height, int thickness) {
        graphics.setColor(11837293);
        graphics.fillRect(x, y, width, thickness);
        graphics.fillRect(x, y + height - thickness, width, thickness);
        graphics.setColor(16377782);
        graphics.fillRect(x, y + thickness, width, thickness);
        graphics.fillRect(x, y + height - thickness * 2, width, thickness);
    }

    /**
     * Shows two fixed choices, texts 16 and 17, under a wrapped title and an optional message (-1
     * for none). With a 7-pixel font the choices sit at y 71 and 84 below a message, or at y 45
     * and 58 without one.
     */
    private static void drawConfirmMenu(Graphics graphics, int titleId, int messageId) {
        int textId = 16;
        if (redrawFlag) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 116);
            drawFrameBand(graphics, 0, 4, 128, fontHeight + 8, 1);
            fontSet.drawWrapped(graphics, getText(textPackA, titleId), 64, 9, 96, -1, -1, -1, 1, 0, true);
            if (messageId != -1) {
                fontSet.drawWrapped(graphics, getText(textPackA, messageId), 64, 58, 96, -1, -1, -1, 33, 0, true);
            }
        }
        for (int row = 0; row < 2; row++) {
            int rowY = messageId != -1 ? 58 + 2 * (fontHeight + 4 + 2) / 2 + row * (fontHeight + 4 + 2)
                    : 58 - 2 * (fontHeight + 4 + 2) / 2 + row * (fontHeight + 4 + 2);
            if (row == menuState[1]) {
                drawSelectionBar(graphics, rowY, fontSet.stringWidth(getText(textPackA, textId)) + 10);
            } else if (dirtyFlag && row == menuState[7]) {
                graphics.setColor(0);
                graphics.fillRect(32, rowY, 64, fontHeight);
                fontSet.drawString(graphics, getText(textPackA, textId), 64, rowY, 1);
            }
            if (redrawFlag || row == menuState[1]) {
                fontSet.drawString(graphics, getText(textPackA, textId), 64, rowY, 1);
            }
            textId++;
        }
    }

    /**
     * Interpolates each channel linearly, with step clamped to 0..totalSteps and alpha forced to
     * 0xFF. Example: black to white at step 1 of 2 gives 127 in each channel.
     */
    private static int blendColor(int colorA, int colorB, int step, int totalSteps) {
        if (step < 0) {
            step = 0;
        }
        if (step > totalSteps) {
            step = totalSteps;
        }
        int r1 = colorA >> 16 & 0xff;
        int g1 = colorA >> 8 & 0xff;
        int b1 = colorA & 0xff;
        int r2 = colorB >> 16 & 0xff;
        int g2 = colorB >> 8 & 0xff;
        int b2 = colorB & 0xff;
        int r = r1 + (r2 - r1) * step / totalSteps;
        int b = b1 + (b2 - b1) * step / totalSteps;
        return -16777216 + (r << 16) + (g1 + (g2 - g1) * step / totalSteps << 8) + b;
    }

    /**
     * Draws one line per pixel column (horizontal) or per pixel row, each blended from startColor
     * to endColor by its position. drawMessage passes equal colours to get a flat box with a
     * border.
     */
    public static void drawGradient(Graphics graphics, int x, int y, int width, int height, int startColor, int endColor, int borderColor, boolean horizontal,
            boolean border) {
        if (horizontal) {
            for (int i = 0; i < width; i++) {
                graphics.setColor(blendColor(startColor, endColor, i, width));
                graphics.drawLine(x + i, y, x + i, y + height);
            }
        } else {
            for (int i = 0; i < height; i++) {
                graphics.setColor(blendColor(startColor, endColor, i, height));
                graphics.drawLine(x, y + i, x + width, y + i);
            }
        }
        if (border) {
            graphics.setColor(borderColor);
            graphics.drawRect(x, y, width, height);
        }
    }

    /**
     * Fills width * percent / 100 pixels over the background colour; a 25-pixel bar at 40 percent
     * fills 10 pixels.
     */
    private static void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int fillColor, int backgroundColor, int percent) {
        graphics.setColor(backgroundColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, width * percent / 100, height);
    }

    // Draw status overlay graphics (health, weapons, notices).
    private static void drawHud(Graphics graphics) {
        // gameVars[70] counts down a vertical meter. The fill is shortened from 50 pixels by
        // (gameVars[46] - 4) * 50 / 100, so a value of 54 leaves 25 pixels. The meter blinks white
        // on even counts when flags[6] is set and counts down only during play.
        if (gameVars[70] > 0) {
            setClip(graphics, 0, 0, 128, 116);
            int level = (gameVars[46] - 4) * 50 / 100;
            graphics.setColor(0);
            graphics.drawRect(5, 33, 5, 51);
            if (flags[6] && gameVars[70] % 2 == 0) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(16711680);
            }
            graphics.fillRect(6, 33 + level + 1, 4, 50 - level);
            System.out.println(new StringBuffer().append(50).append("     ").append(level).toString());
            if (isPlaying()) {
                gameVars[70]--;
            }
        }
        // Header dialog: a black 33-pixel strip with portrait frame 1 + gameVars[7], the speaker
        // name and the typed body text.
        if (flags[37]) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 33);
            if (flags[37]) {
                spriteSheets[4].paintFrame(graphics, 1 + gameVars[7], 2, 2, 0, 0, 0);
            }
            if (flags[37]) {
                fontSet.drawString(graphics, gameStrings[7], 25, 4, 20);
            } else {
                fontSet.drawString(graphics, gameStrings[7], 25, -36, 20);
            }
            drawDialogText(graphics, gameStrings[5], flags[37] ? 25 : gameStrings[7].length() * (fontWidth - 2) + 2, 15, 100, 20);
        } else {
            setClip(graphics, 0, 0, 128, 116);
            if (flags[35]) {
                spriteSheets[4].paintFrame(graphics, 1 + gameVars[7], 2, 2, 0, 0, 0);
            }
            // The regular HUD is hidden during dialogs and cutscenes (modes 1, 3 and 5). Both bars
            // are 75 pixels at a value of 100: health (gameVars[9]) in red and energy
            // (gameVars[10]) in blue.
            if (mode != 3 && mode != 5 && mode != 1) {
                graphics.setColor(16711680);
                graphics.fillRect(30, 2, 75 * gameVars[9] / 100, 3);
                graphics.setColor(255);
                graphics.fillRect(30, 7, 75 * gameVars[10] / 100, 3);
                spriteSheets[4].paintFrame(graphics, 0, 0, 0, 0, 0, 0);
                spriteSheets[4].paintFrame(graphics, 1 + gameVars[7], 0, 0, 0, 0, 0);
                // A short bar 50 pixels above the player, gameVars[43] pixels long and capped at
                // 25. It shrinks by one per frame during play unless flags[12] is set, in which
                // case it blinks instead.
                if (gameVars[43] > 0 && (!flags[12] || frameCounter % 4 < 2)) {
                    int x = Sprite.player.posX + camX >> 8;
                    int y = (Sprite.player.posY + camY >> 8) - 50;
                    if (gameVars[43] > 25) {
                        gameVars[43] = 25;
                    }
                    graphics.setColor(255, 0, 0);
                    graphics.fillRect(x - 12, y, gameVars[43], 3);
                    graphics.setColor(255, 255, 255);
                    graphics.drawRect(x - 12, y, 25, 3);
                    if (isPlaying() && !flags[12]) {
                        gameVars[43]--;
                    }
                }
                drawHudSprite(graphics);
                drawWeapon(graphics);
            }
        }
        // Bottom dialog box; it stays hidden while the pause menu is open.
        if (flags[38] && menuState[0] != 1) {
            graphics.setClip(0, 0, 128, 116);
            graphics.setColor(0);
            graphics.fillRect(0, 84, 128, 29);
            fontSet.drawString(graphics, gameStrings[7], 4, 87, 20);
            drawDialogText(graphics, gameStrings[5], 35, 87, 85, 20);
        }
        graphics.setClip(0, 0, 128, 116);
        // Countdown started by event 208, which sets gameVars[16] and gameVars[17] to its length.
        // It is drawn as the percentage remaining and decremented on every drawn play frame. On
        // the frame that reads 0, it shows the expiry message, marks a pending failure (flags[11])
        // and plays sound 15. A length of 250 lasts about 20 seconds at 80 ms per frame.
        if (flags[17] && 0 == mode && isPlaying()) {
            if (frameCounter % 3 < 2) {
                drawProgressBar(graphics, 81, 32, 25, 4, 15206400, 0, gameVars[16] * 100 / gameVars[17]);
            } else {
                drawProgressBar(graphics, 81, 32, 25, 4, 16777215, 0, gameVars[16] * 100 / gameVars[17]);
            }
            graphics.setColor(1071288);
            graphics.drawRect(81, 32, 25, 4);
            spriteSheets[4].paintFrame(graphics, 35, 0, 0, 0, 0, 0);
            if (gameVars[16]-- == 0 && !flags[11]) {
                showMessage(getText(textPackB, 4), 7000L, 1);
                flags[11] = true;
                playSound(15);
            }
        }
        // Gauge of gameVars[53] out of 200. It blinks white from 80 percent (a value of 160)
        // upward.
        if (flags[27] && 0 == mode && isPlaying()) {
            if (gameVars[53] * 100 / 200 >= 80 && frameCounter % 3 >= 2) {
                drawProgressBar(graphics, 81, 32, 25, 4, 16777215, 0, gameVars[53] * 100 / 200);
            } else {
                drawProgressBar(graphics, 81, 32, 25, 4, 15206400, 0, gameVars[53] * 100 / 200);
            }
            graphics.setColor(1071288);
            graphics.drawRect(81, 32, 25, 4);
            spriteSheets[4].paintFrame(graphics, 34, 0, 0, 0, 0, 0);
        }
        // Icons above the player: animation 45 while gameVars[59] is positive and Sprite.hasIcon
        // holds, animation 18 while flags[33] is set.
        if (gameVars[59] > 0 && Sprite.hasIcon()) {
            drawPlayerIcon(graphics, 45);
        }
        if (flags[33]) {
            drawPlayerIcon(graphics, 18);
        }
        setClip(graphics, 0, 0, 128, 116);
    }

    /**
     * Labels are drawn only on a full repaint; a negative id hides that side.
     */
    private static void drawSoftLabels(Graphics graphics) {
        if (redrawFlag) {
            if (leftSoftLabel >= 0) {
                fontSet.drawString(graphics, getText(textPackA, leftSoftLabel), 2, 116 - fontHeight, 4);
            }
            if (rightSoftLabel >= 0) {
                fontSet.drawString(graphics, getText(textPackA, rightSoftLabel), 126, 116 - fontHeight, 8);
            }
        }
    }

    /**
     * In play the label ids are frame indices of spriteSheets[4], drawn as icons near the bottom
     * corners.
     */
    private static void drawSoftIcons(Graphics graphics) {
        if (leftSoftLabel >= 0) {
            spriteSheets[4].paintFrame(graphics, leftSoftLabel, 5, 115, 0, 0, 0);
        }
        if (rightSoftLabel >= 0) {
            spriteSheets[4].paintFrame(graphics, rightSoftLabel, 123, 115, 0, 0, 0);
        }
    }

    /**
     * direction is a bitmask: 1 up, 2 right, 4 down, 8 left. The values 3, 6, 9 and 12 combine two
     * of these into diagonal corner arrows. Each arrow is a small filled triangle about 7 pixels
     * across, placed around x, y.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int direction) {
        switch (direction) {
            case 1:
                {
                    int top = y - 3;
                    graphics.drawLine(x, top, x, top);
                    graphics.drawLine(x - 1, top + 1, x + 1, top + 1);
                    graphics.drawLine(x - 2, top + 2, x + 2, top + 2);
                    graphics.drawLine(x - 3, top + 3, x + 3, top + 3);
                    return;
                }
            case 2:
                {
                    int tip = x + 3;
                    graphics.drawLine(tip, y, tip, y);
                    graphics.drawLine(tip - 1, y - 1, tip - 1, y + 1);
                    graphics.drawLine(tip - 2, y - 2, tip - 2, y + 2);
                    graphics.drawLine(tip - 3, y - 3, tip - 3, y + 3);
                    return;
                }
            case 3:
                {
                    int top = y - 3;
                    int right = x + 3;
                    graphics.drawLine(right, top, right, top);
                    graphics.drawLine(right - 1, top, right, top + 1);
                    graphics.drawLine(right - 2, top, right, top + 2);
                    graphics.drawLine(right - 3, top, right, top + 3);
                    graphics.drawLine(right - 4, top, right, top + 4);
                    return;
                }
            case 4:
                {
                    int bottom = y + 3;
                    graphics.drawLine(x, bottom, x, bottom);
                    graphics.drawLine(x - 1, bottom - 1, x + 1, bottom - 1);
                    graphics.drawLine(x - 2, bottom - 2, x + 2, bottom - 2);
                    graphics.drawLine(x - 3, bottom - 3, x + 3, bottom - 3);
                    return;
                }
            case 6:
                {
                    int bottom = y + 3;
                    int right = x + 3;
                    graphics.drawLine(right, bottom, right, bottom);
                    graphics.drawLine(right - 1, bottom, right, bottom - 1);
                    graphics.drawLine(right - 2, bottom, right, bottom - 2);
                    graphics.drawLine(right - 3, bottom, right, bottom - 3);
                    graphics.drawLine(right - 4, bottom, right, bottom - 4);
                    return;
                }
            case 8:
                {
                    int tip = x - 3;
                    graphics.drawLine(tip, y, tip, y);
                    graphics.drawLine(tip + 1, y - 1, tip + 1, y + 1);
                    graphics.drawLine(tip + 2, y - 2, tip + 2, y + 2);
                    graphics.drawLine(tip + 3, y - 3, tip + 3, y + 3);
                    return;
                }
            case 9:
                {
                    int top = y - 3;
                    int left = x - 3;
                    graphics.drawLine(left, top, left, top);
                    graphics.drawLine(left + 1, top, left, top + 1);
                    graphics.drawLine(left + 2, top, left, top + 2);
                    graphics.drawLine(left + 3, top, left, top + 3);
                    graphics.drawLine(left + 4, top, left, top + 4);
                    break;
                }
            case 12:
                {
                    int bottom = y + 3;
                    int left = x - 3;
                    graphics.drawLine(left, bottom, left, bottom);
                    graphics.drawLine(left + 1, bottom, left, bottom - 1);
                    graphics.drawLine(left + 2, bottom, left, bottom - 2);
                    graphics.drawLine(left + 3, bottom, left, bottom - 3);
                    graphics.drawLine(left + 4, bottom, left, bottom - 4);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * flags[20] opens 12-pixel letterbox bars. Because each step is 12, the bars appear or vanish
     * in a single frame, and both heights are clamped together to 0..12.
     */
    private static void drawCinemaBars(Graphics graphics) {
        int step = flags[20] ? 12 : -12;
        gameVars[25] += step;
        gameVars[26] += step;
        if (gameVars[25] <= 12 && gameVars[26] <= 12) {
            if (gameVars[25] < 0 || gameVars[26] < 0) {
                gameVars[25] = 0;
                gameVars[26] = 0;
            }
        } else {
            gameVars[25] = 12;
            gameVars[26] = 12;
        }
        if (gameVars[25] > 0 || gameVars[26] > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, gameVars[25]);
            graphics.fillRect(0, 116 - gameVars[26], 128, gameVars[26]);
        }
    }

    private static void drawHudSprite(Graphics graphics) {
        if (hudSpriteIds[0] != 0) {
            sprites[hudSpriteIds[0]].paint(graphics, 0, 0, 0, 0, 0);
        }
    }

    /**
     * In stages 1 and 2 the HUD draws this class's player sprite instead of an item frame.
     * Animation 4 counts down params[0]; at 0 it switches to non-looping animation 5, resets
     * gameVars[8] and returns Sprite.player to action 2.
     */
    private static void drawWeapon(Graphics graphics) {
        switch (stage) {
            case 1:
            case 2:
                {
                    if (player.animation == 4) {
                        if (player.params[0]-- == 0) {
                            player.setAnimation(5);
                            player.looping = false;
                            gameVars[8] = 0;
                            Sprite.player.setAction(2);
                        }
                    } else if (player.animation == 5 && player.isAnimationDone()) {
                        Sprite.player.setAction(2);
                    }
                    if (checkLevelFailed(stage)) {
                        player.setAnimation(0);
                    }
                    player.paint(graphics, 0, 0, 0, 0, 0);
                    return;
                }
            default:
                // Other stages show the item frame chosen by gameVars[8] through ITEM_FRAMES.
                spriteSheets[4].paintFrame(graphics, ITEM_FRAMES[gameVars[8]], 0, 0, 0, 0, 0);
                return;
        }
    }

    /**
     * Stage 10 shows a permanent wide bar at the bottom. Other stages show a small bar for 25
     * frames after each setBossBar hit. Negative health makes overlay frame 29 blink. gameVars[38]
     * is the divisor, so it must be set before drawing.
     */
    private static void drawBossBar(Graphics graphics) {
        if (stage == 10) {
            drawProgressBar(graphics, 29, 102, 84, 4, 12895232, 0, gameVars[39] * 100 / gameVars[38]);
            graphics.setColor(1071288);
            graphics.drawRect(29, 102, 84, 4);
            spriteSheets[4].paintFrame(graphics, 28, 12, 96, 0, 0, 0);
            if (gameVars[39] < 0 && frameCounter % 4 < 2) {
                spriteSheets[4].paintFrame(graphics, 29, 12, 96, 0, 0, 0);
                return;
            }
        } else if (gameVars[41] > 0) {
            gameVars[41]--;
            drawProgressBar(graphics, 43, 28, 25, 4, 12895232, 0, gameVars[39] * 100 / gameVars[38]);
            graphics.setColor(1071288);
            graphics.drawRect(43, 28, 25, 4);
            spriteSheets[4].paintFrame(graphics, 26 + gameVars[36], 27, 23, 0, 0, 0);
            if (gameVars[39] < 0 && gameVars[41] % 4 < 2) {
                spriteSheets[4].paintFrame(graphics, 29, 27, 23, 0, 0, 0);
            }
        }
    }

    /**
     * In stage 10 health is held at 50 or more, except when the first active sprite's params[0] is
     * 45; then it becomes -1, which starts the blink. Elsewhere the bar switches only when health
     * drops or the previous bar has expired, so a hit on a healthier enemy does not replace a bar
     * still on screen.
     */
    public static void setBossBar(int iconId, int maxHealth, int health) {
        if (stage == 10) {
            gameVars[38] = maxHealth;
            gameVars[39] = health;
            if (gameVars[39] < 50) {
                if (sprites[activeSpriteIds[0]].params[0] == 45) {
                    gameVars[39] = -1;
                    return;
                }
                gameVars[39] = 50;
                return;
            }
        } else if (health < gameVars[39] || gameVars[41] <= 0) {
            gameVars[36] = iconId - 1;
            gameVars[38] = maxHealth;
            gameVars[39] = health;
            gameVars[41] = 25;
        }
    }

    /**
     * Three phases driven by gameVars[50], which starts at 15. Below 30 the screen is black with
     * gameVars[50] / gameVars[51] bubbles (at most 13); gameVars[51] shrinks by one per frame down
     * to 1, so bubbles appear faster. From 30 to 61 a white strobe shows on three of every eight
     * frames. From 62 the effect ends and is re-armed.
     */
    private static void drawFlashEffect(Graphics graphics) {
        if (gameVars[50] < 30) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 116);
            for (int i = 0; i < gameVars[50] / gameVars[51] && i < 13; i++) {
                Sprite.sheets[4].paintFrame(graphics, bubbles[i][2], bubbles[i][0], bubbles[i][1], 0, 0, 0);
            }
        } else if (gameVars[50] < 62) {
            if ((gameVars[50] - 30) % 8 > 4) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 128, 116);
            }
        } else {
            flags[24] = false;
            resetBubbles();
        }
        gameVars[50]++;
        if (gameVars[51]-- < 1) {
            gameVars[51] = 1;
        }
    }

    /**
     * Restarts both flash counters at 15 and scatters the bubbles over the 128x116 screen with
     * random frames 0..2.
     */
    private static void resetBubbles() {
        gameVars[50] = 15;
        gameVars[51] = 15;
        bubbles = new int[13][3];
        for (int i = 0; i < 13; i++) {
            bubbles[i][0] = random(128);
            bubbles[i][1] = random(116);
            bubbles[i][2] = random(3);
        }
    }

    /**
     * Shows sprite gameVars[60] as a looping icon 65 pixels above the player's screen position.
     */
    private static void drawPlayerIcon(Graphics graphics, int animation) {
        sprites[gameVars[60]].setAnimation(animation);
        sprites[gameVars[60]].looping = true;
        sprites[gameVars[60]].paint(graphics, Sprite.player.posX + camX >> 8, (Sprite.player.posY + camY >> 8) - 65, sprites[gameVars[60]].stateFlags, 0, 0);
    }

    /**
     * The bar is at least 64 pixels wide and is centred, so a width of 80 starts at x 24.
     */
    private static void drawSelectionBar(Graphics graphics, int y, int width) {
        if (width < 64) {
            width = 64;
        }
        graphics.setColor(selectionColors[frameCounter % 6]);
        graphics.fillRect(128 - width >> 1, y + 1, width, 3);
    }

    /**
     * Moves the camera target so focusSprite appears at an offset from the centre. 16384 is 64 <<
     * 8, half the screen width; the vertical centre is 58 plus one tile.
     */
    private static void updateFollowCamera() {
        if (pendingFocus != null) {
            camTargetX = -pendingFocus.posX + 16384;
            camTargetY = -pendingFocus.posY + (58 + tileHeight << 8);
            pendingFocus = null;
            return;
        }
        if (focusSprite == null) {
            return;
        }
        // Look-ahead panning only runs while `lookAhead` is set. Otherwise the target stays where
        // the last centring left it.
        if (!lookAhead) {
            return;
        }
        // The current pan is the focus sprite's offset from the centre under the existing target.
        // It is stepped 9 pixels toward panTarget, except in a direction blocked by Sprite.facing,
        // and the target is rebuilt from the stepped pan.
        panX = 64 - (camTargetX + focusSprite.posX >> 8);
        panY = 58 - (camTargetY + focusSprite.posY >> 8) + tileHeight;
        if (panX < panTargetX) {
            if (Sprite.facing != 2) {
                panX += 9;
                if (panX > panTargetX) {
                    panX = panTargetX;
                }
            }
        } else if (panX > panTargetX && Sprite.facing != 3) {
            panX -= 9;
            if (panX < panTargetX) {
                panX = panTargetX;
            }
        }
        if (panY < panTargetY) {
            if (Sprite.facing != 0) {
                panY += 9;
                if (panY > panTargetY) {
                    panY = panTargetY;
                }
            }
        } else if (panY > panTargetY && Sprite.facing != 1) {
            panY -= 9;
            if (panY < panTargetY) {
                panY = panTargetY;
            }
        }
        camTargetX = -focusSprite.posX + (64 - panX << 8);
        camTargetY = -focusSprite.posY + (58 - panY + tileHeight << 8);
    }

    /**
     * Outside modes 3 and 4, the target comes from the follow camera, the shake and the zone; camX
     * is then eased or snapped to it and clamped to the map. In modes 3 and 4 scripts own the
     * camera and only the shake is applied.
     */
    private static void updateCamera() {
        if (mode != 3 && mode != 4) {
            switch (cameraMode) {
                case 1:
                    break;
                default:
                    updateFollowCamera();
                    break;
            }
            if (menuState[11] > 0) {
                // The shake alternates direction by parity at half a pixel per count: 15 gives
                // -1920 (-7.5 pixels) and 14 gives +1792 (+7 pixels).
                camTargetX += menuState[11] % 2 == 0 ? menuState[11] << 7 : -(menuState[11] << 7);
                menuState[11]--;
            }
            // Map limits: with 40 columns there are 40 * 8 - 128 = 192 pixels of scroll, so camX
            // may go down to -49152.
            int minX = -(mapCols * tileWidth - 128 << 8);
            int minY = -(mapRows * tileHeight - 116 << 8);
            // Zone bounds are stored as positive offsets and compared negated. Combo 3
            // (comboDone[3]) turns this clamp off.
            if (!comboDone[3] && mode == 0 && selectedZone >= 0) {
                if (camTargetX > -Sprite.zoneLeft[selectedZone]) {
                    camTargetX = -Sprite.zoneLeft[selectedZone];
                }
                if (camTargetX < -Sprite.zoneRight[selectedZone]) {
                    camTargetX = -Sprite.zoneRight[selectedZone];
                }
                if (camTargetY > -Sprite.zoneTop[selectedZone]) {
                    camTargetY = -Sprite.zoneTop[selectedZone];
                }
                if (camTargetY < -Sprite.zoneBottom[selectedZone]) {
                    camTargetY = -Sprite.zoneBottom[selectedZone];
                }
            }
            // flags[19] selects the eased camera. It is set at level load for stages other than 0,
            // 1, 2, 5 and 6.
            if (flags[19]) {
                easeCamera();
            } else {
                camX = camTargetX;
                camY = camTargetY;
            }
            if (camX > 0) {
                camX = 0;
            }
            if (camX < minX) {
                camX = minX;
            }
            if (camY > 0) {
                camY = 0;
            }
            if (camY < minY) {
                camY = minY;
            }
            return;
        }
        if (menuState[11] > 0) {
            // In cutscene modes camX is assigned the alternating offset itself rather than having
            // it added.
            camX = menuState[11] % 2 == 0 ? menuState[11] << 7 : -(menuState[11] << 7);
            menuState[11]--;
        }
    }

    // Smoothly follow the target camera position using velocity easing.
    private static void easeCamera() {
        // Each axis moves half the remaining distance per frame, capped at 16 pixels: 40 pixels
        // away gives 20, which is capped to 16.
        if (camTargetX != camX) {
            scrollVx = camTargetX - camX >> 1;
        }
        if (camTargetY != camY) {
            scrollVy = camTargetY - camY >> 1;
        }
        applyScroll();
    }

    /**
     * Clamps both velocities to ±4096 before adding them to the camera.
     */
    private static void applyScroll() {
        if (scrollVx < -4096) {
            scrollVx = -4096;
        } else if (scrollVx > 4096) {
            scrollVx = 4096;
        }
        if (scrollVy < -4096) {
            scrollVy = -4096;
        } else if (scrollVy > 4096) {
            scrollVy = 4096;
        }
        if (scrollVx != 0) {
            camX += scrollVx;
        }
        if (scrollVy != 0) {
            camY += scrollVy;
        }
    }

    /**
     * Does the same centring as a pendingFocus request but applies it to camX/camY immediately,
     * then clamps to the zone (ignoring the combo 3 override) and to the map. Copying the result
     * into the target keeps easing from moving it again.
     */
    static void centerCamera(Sprite sprite) {
        if (sprite != null) {
            camX = -sprite.posX + 16384;
            camY = -sprite.posY + (58 + tileHeight << 8);
            int minX = -(mapCols * tileWidth - 128 << 8);
            int minY = -(mapRows * tileHeight - 116 << 8);
            if (mode == 0 && selectedZone >= 0) {
                if (camX > -Sprite.zoneLeft[selectedZone]) {
                    camX = -Sprite.zoneLeft[selectedZone];
                }
                if (camX < -Sprite.zoneRight[selectedZone]) {
                    camX = -Sprite.zoneRight[selectedZone];
                }
                if (camY > -Sprite.zoneTop[selectedZone]) {
                    camY = -Sprite.zoneTop[selectedZone];
                }
                if (camY < -Sprite.zoneBottom[selectedZone]) {
                    camY = -Sprite.zoneBottom[selectedZone];
                }
            }
            if (camX > 0) {
                camX = 0;
            }
            if (camX < minX) {
                camX = minX;
            }
            if (camY > 0) {
                camY = 0;
            }
            if (camY < minY) {
                camY = minY;
            }
            camTargetX = camX;
            camTargetY = camY;
        }
    }

    /**
     * Map data is two big-endian 16-bit dimensions followed by two bytes per cell: the tile id,
     * then transform bits in the low 2 bits of the second byte. The overlay uses the same layout
     * and is used only when its length equals the base map's.
     */
    private static void loadMap(byte[] mapData, byte[] overlayData) {
        int pos = 4;
        mapCols = mapData[0] << 8 | mapData[1] & 0xff;
        mapRows = mapData[2] << 8 | mapData[3] & 0xff;
        int cells;
        tileIds = new byte[cells = mapCols * mapRows];
        tileFlipsA = new byte[(cells >> 2) + (cells % 4 == 0 ? 0 : 1)];
        if (overlayData != null && overlayData.length == mapData.length) {
            tileIdsB = new byte[cells];
            tileFlipsB = new byte[(cells >> 2) + (cells % 4 == 0 ? 0 : 1)];
        }
        for (int i = 0; i < cells; i++) {
            // Example: cell 6 goes into flip byte 1 at shift 4.
            int shift = i % 4 << 1;
            int flipIndex = i >> 2;
            tileIds[i] = mapData[pos];
            tileFlipsA[flipIndex] |= (mapData[pos + 1] & 3) << shift;
            if (tileIdsB != null) {
                tileIdsB[i] = overlayData[pos];
                tileFlipsB[flipIndex] |= (overlayData[pos + 1] & 3) << shift;
            }
            pos += 2;
        }
        // The tile ring buffer is created once and reused across maps. The menu clears it by
        // setting mapBuffer to null.
        if (mapBuffer == null) {
            mapBuffer = Image.createImage(bufferWidth, bufferHeight);
            mapBufferGraphics = mapBuffer.getGraphics();
        }
    }

    /**
     * Each byte carries two 4-bit tile types, high nibble first, so 0x3A yields 3 and then 10.
     */
    private static void loadTileTypes(byte[] data) {
        tileLookup = new byte[data.length << 1];
        int out = 0;
        for (int i = 0; i < data.length; i++) {
            tileLookup[out++] = (byte) (data[i] >> 4 & 0xf);
            tileLookup[out++] = (byte) (data[i] & 0xf);
        }
    }

    /**
     * Drops all map data and zeroes the drawn range, so the next map repaints fully.
     */
    private static void unloadMap() {
        tileIds = null;
        tileFlipsA = null;
        tileSetA = null;
        tileIdsB = null;
        tileFlipsB = null;
        tileSetB = null;
        tileLookup = null;
        mapCols = 0;
        mapRows = 0;
        resetDrawnArea();
    }

    private static void resetDrawnArea() {
        drawnLeft = 0;
        drawnRight = 0;
        drawnTop = 0;
        drawnBottom = 0;
    }

    /**
     * Takes 8.8 fixed-point coordinates and returns the tile type under them, or -1 outside the
     * map or for an id beyond the type table. Truncating division maps pixel values from -1 to -7
     * to column or row 0.
     */
    public static final byte getTileType(int pixelX, int pixelY) {
        int col = (pixelX >> 8) / tileWidth;
        int row = (pixelY >> 8) / tileHeight;
        if (col >= 0 && col < mapCols) {
            if (row >= 0 && row < mapRows) {
                int id;
                if ((id = tileIds[col + row * mapCols] & 0xff) >= 0 && id < tileLookup.length) {
                    return tileLookup[id];
                }
                return -1;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Scrolls the camera, paints newly exposed tiles into the ring buffer, then blits the buffer
     * up to four times so its wrapped parts cover the 128x116 view.
     */
    private static void drawMap(Graphics graphics) {
        updateCamera();
        viewX = -(camX >> 8);
        viewY = -(camY >> 8);
        updateMapBuffer(mapBufferGraphics);
        // Example: viewX 20 gives drawX -20, so copies at x -20 and x 116 together cover 0..128.
        int drawX = -viewX % bufferWidth;
        int drawY = -viewY % bufferHeight;
        graphics.drawImage(mapBuffer, drawX, drawY, 0);
        // drawY is 0 only when viewY is a multiple of bufferHeight; the second copy then lands at
        // -bufferHeight, fully off screen.
        if (drawX < 0) {
            graphics.drawImage(mapBuffer, drawX + bufferWidth, drawY, 0);
            if (drawY < 0) {
                graphics.drawImage(mapBuffer, drawX, drawY + bufferHeight, 0);
                graphics.drawImage(mapBuffer, drawX + bufferWidth, drawY + bufferHeight, 0);
                return;
            }
            graphics.drawImage(mapBuffer, drawX, drawY - bufferHeight, 0);
            graphics.drawImage(mapBuffer, drawX + bufferWidth, drawY - bufferHeight, 0);
            return;
        }
        if (drawY < 0) {
            graphics.drawImage(mapBuffer, drawX, drawY + bufferHeight, 0);
            return;
        }
        graphics.drawImage(mapBuffer, drawX, drawY - bufferHeight, 0);
    }

    // Redraw only the newly revealed map tiles after a scroll step.
    private static void updateMapBuffer(Graphics graphics) {
        int left = viewX;
        int top = viewY;
        // New tile range: every column and row the view touches, plus one more on the right and
        // bottom.
        int newLeft = left / tileWidth;
        int newTop = top / tileHeight;
        int newRight = (left + 128) / tileWidth + 1;
        int newBottom = (top + 116) / tileHeight + 1;
        // Columns newly in view on the left are painted for every visible row.
        if (newLeft < drawnLeft) {
            for (int col = newLeft; col < drawnLeft; col++) {
                for (int row = newTop; row < newBottom; row++) {
                    if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
                        drawTile(graphics, col, row);
                    }
                }
            }
        }
        // Example: viewX moving from 0 to 9 gives newRight (9 + 128) / 8 + 1 = 18 against
        // drawnRight 17. Column 17 is painted into slot 136 % 136 = 0, over column 0, which has
        // just scrolled off.
        if (newRight > drawnRight) {
            for (int col = drawnRight; col < newRight; col++) {
                for (int row = newTop; row < newBottom; row++) {
                    if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
                        drawTile(graphics, col, row);
                    }
                }
            }
        }
        // Row strips use the new column range, so on a diagonal scroll the corner tiles are
        // painted by both passes.
        if (newTop < drawnTop) {
            for (int row = newTop; row < drawnTop; row++) {
                for (int col = newLeft; col < newRight; col++) {
                    if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
                        drawTile(graphics, col, row);
                    }
                }
            }
        }
        if (newBottom > drawnBottom) {
            for (int row = drawnBottom; row < newBottom; row++) {
                for (int col = newLeft; col < newRight; col++) {
                    if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
                        drawTile(graphics, col, row);
                    }
                }
            }
        }
        // The drawn range always becomes the current view, so later calls repaint only the strips
        // that change.
        drawnLeft = newLeft;
        drawnRight = newRight;
        drawnTop = newTop;
        drawnBottom = newBottom;
    }

    /**
     * Paints one cell into its ring slot: layer A first, then layer B on top, skipping id 255 on
     * either layer. The transform comes from the packed flip bytes.
     */
    private static final void drawTile(Graphics graphics, int col, int row) {
        int index;
        int flipShift = (index = col + row * mapCols) % 4 << 1;
        if ((tileIds[index] & 0xff) != 255) {
            int destX = col * tileWidth % bufferWidth;
            int destY = row * tileHeight % bufferHeight;
            tileSetA.paintModule(graphics, tileIds[index] & 0xff, destX, destY, tileFlipsA[index >> 2] >> flipShift & 3);
        }
        if (tileIdsB != null && (tileIdsB[index] & 0xff) != 255) {
            tileSetB.paintModule(graphics, tileIdsB[index] & 0xff, col * tileWidth % bufferWidth, row * tileHeight % bufferHeight, tileFlipsB[index >> 2] >> flipShift & 3);
        }
    }

    /**
     * Script layout: a group count byte; per group a little-endian 16-bit id and a script count
     * byte; then each script as kind byte, flags byte, a 16-bit sprite id for kinds 2 and 3, a
     * 16-bit key count, and keys of 16-bit time, op count byte and ops. This pass only records
     * offsets, so the operand sizes below must match what runScript reads.
     */
    private static void loadScripts(byte[] data) {
        scriptTotal = 0;
        // Offsets are held in shorts, which limits the script data to 32767 bytes.
        short pos = 1;
        scriptGroups = data[0];
        scriptIds = new short[scriptGroups];
        scriptCounts = new byte[scriptGroups];
        for (int i = 0; i < scriptGroups; i++) {
            scriptIds[i] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
            short countPos = (short) (pos + 2);
            pos = (short) (countPos + 1);
            scriptCounts[i] = data[countPos];
            scriptTotal += scriptCounts[i];
        }
        scriptOffsets = new short[scriptTotal + 1];
        scriptActive = new boolean[scriptTotal];
        scriptCounter = new int[scriptTotal];
        scriptKind = new byte[scriptTotal];
        scriptFlags = new byte[scriptTotal];
        scriptPrevious = new int[scriptTotal];
        scriptNext = new int[scriptTotal];
        scriptEnd = new int[scriptTotal];
        scriptDx = new int[scriptTotal];
        scriptDy = new int[scriptTotal];
        scriptSprites = new Sprite[scriptTotal];
        scriptCreatedSprites = new Sprite[scriptTotal];
        scriptData = data;
        int scriptIndex = 0;
        for (int group = 0; group < scriptGroups; group++) {
            for (int i = 0; i < scriptCounts[group]; i++) {
                scriptOffsets[scriptIndex] = pos;
                byte kind = data[pos];
                scriptKind[scriptIndex] = kind;
                scriptFlags[scriptIndex] = data[pos + 1];
                short headerEnd = (short) (pos + 2);
                if (kind == 2 || kind == 3) {
                    headerEnd += 2;
                }
                short commandCount = (short) ((data[headerEnd + 1] & 0xff) << 8 | data[headerEnd] & 0xff);
                pos = (short) (headerEnd + 2);
                for (int command = 0; command < commandCount; command++) {
                    // Each key starts with its 2-byte time, followed by its op count.
                    short countPos = (short) (pos + 2);
                    pos = (short) (countPos + 1);
                    byte opCount = data[countPos];
                    for (int op = 0; op < opCount; op++) {
                        short opPos = pos;
                        pos++;
                        // Skip the operands of each script operation.
                        switch (data[opPos]) {
                            case 11:
                                pos += 4;
                                break;
                            case 12:
                                pos += 4;
                                break;
                            case 13:
                                pos += 5;
                                break;
                            case 21:
                                pos += 4;
                                break;
                            case 22:
                                pos++;
                                break;
                            case 23:
                                pos += 4;
                                break;
                            case 24:
                                pos += 4;
                                break;
                            case 31:
                                pos += 4;
                                break;
                            case 32:
                                pos += 2;
                                break;
                            case 34:
                                pos += 4;
                                break;
                            case 35:
                                pos += 6;
                                break;
                            case 36:
                                pos += 8;
                                break;
                            case 37:
                                pos += 2;
                                break;
                            case 38:
                                pos += 4;
                                break;
                            case 39:
                                pos += 6;
                                break;
                            case 41:
                                pos += 4;
                                break;
                            case 42:
                                pos++;
                                break;
                            case 43:
                                pos += 4;
                                break;
                            case 44:
                                pos += 4;
                                break;
                            case 100:
                                pos += 4;
                                break;
                            case 101:
                                pos += 4;
                                break;
                            case 102:
                                pos += 2;
                                break;
                            case 103:
                                pos += 8;
                                break;
                            case 104:
                                pos += 2;
                                break;
                            case 105:
                                pos += 2;
                                break;
                            case 106:
                                pos += 14;
                                break;
                            case 107:
                                pos += 2;
                                break;
                            case 108:
                                pos += 2;
                                break;
                            case 109:
                                pos += 2;
                                break;
                            case 110:
                                pos += 2;
                                break;
                            case 111:
                                pos += 2;
                                break;
                            default:
                                break;
                        }
                    }
                }
                scriptIndex++;
            }
        }
        // Sentinel offset marking the end of the last script.
        scriptOffsets[scriptTotal] = pos;
    }

    private static void startScript(int scriptIndex, boolean restartOnEnd) {
        startScript(scriptIndex, restartOnEnd, false);
    }

    /**
     * Resets a script to its first key. Kind 2 binds every sprite carrying the id (the loop does
     * not stop at the first match) and notifies it. Kind 3 creates its own sprite, using
     * gameVars[0] as its id and advancing that count.
     */
    private static void startScript(int scriptIndex, boolean restartOnEnd, boolean persistent) {
        stopScript(scriptIndex);
        scriptActive[scriptIndex] = true;
        scriptCounter[scriptIndex] = -1;
        scriptPrevious[scriptIndex] = -1;
        scriptEnd[scriptIndex] = scriptOffsets[scriptIndex + 1];
        scriptDx[scriptIndex] = 0;
        scriptDy[scriptIndex] = 0;
        // Skips the kind and flags bytes; kinds 2 and 3 then consume their sprite id.
        int pos = scriptOffsets[scriptIndex] + 2;
        switch (scriptKind[scriptIndex]) {
            case 2:
                {
                    short spriteId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                    pos += 2;
                    for (int i = 0; i < gameVars[0]; i++) {
                        if (sprites[i] != null && sprites[i].id == spriteId) {
                            scriptSprites[scriptIndex] = sprites[i];
                            if (persistent) {
                                scriptSprites[scriptIndex].scripted = true;
                            }
                            if (sprites[i].type == 2 || sprites[i].type == 24) {
                                // Types 2 and 24 receive event 22 when a script starts and event
                                // 23 from stopScript, so the pair brackets scripted control.
                                sprites[i].onEvent(22, -1, -1);
                            }
                            if (sprites[i].type == 33) {
                                // A type-33 sprite records which script drives it; stopScript sets
                                // that value back to 0.
                                sprites[i].params[0] = scriptIndex;
                            }
                            if (sprites[i].type == 17 || sprites[i].type == 28 || sprites[i].type == 18 || sprites[i].type == 3 || sprites[i].type == 38) {
                                Sprite.setBossActive(true);
                            }
                        }
                    }
                    break;
                }
            case 3:
                {
                    short spriteId = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                    pos += 2;
                    scriptCreatedSprites[scriptIndex] = new Sprite(new int[]{2, scriptIndex, 0, 0, 0, spriteId, 0, 0, -1}, gameVars[0]++);
                    break;
                }
            default:
                break;
        }
        // Skips the key count, so scriptNext points at the first key's time.
        pos += 2;
        scriptNext[scriptIndex] = pos;
        // Bits 2 and 4 are rewritten on every start, while bit 1 from the data is left as loaded.
        if (restartOnEnd) {
            scriptFlags[scriptIndex] |= 2;
        } else {
            scriptFlags[scriptIndex] &= ~2;
        }
        if (persistent) {
            scriptFlags[scriptIndex] |= 4;
            return;
        }
        scriptFlags[scriptIndex] &= ~4;
    }

    // Clears a script instance and resets any sprite state tied to it.
    private static void stopScript(int scriptIndex) {
        // startScript calls this first, so a restart always releases the previous binding. A
        // type-24 sprite that is already dead does not receive event 23.
        scriptActive[scriptIndex] = false;
        Sprite sprite;
        if ((sprite = scriptSprites[scriptIndex]) != null) {
            if (sprite.type != 24 || !sprite.isDead()) {
                sprite.onEvent(23, -1, -1);
            }
            if (sprite.type == 17 || sprite.type == 28 || sprite.type == 18 || sprite.type == 3 || sprite.type == 38) {
                Sprite.setBossActive(false);
            }
            if (sprite == Sprite.player && flags[19]) {
                Sprite.resetControls();
                sprite.setAction(0);
                sprite.refresh();
            }
            // For persistent scripts the scripted mark is cleared again, except for the listed
            // sprite types, which keep it.
            if ((scriptFlags[scriptIndex] & 4) > 0) {
                switch (sprite.type) {
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                    case 12:
                    case 13:
                    case 15:
                    case 17:
                    case 18:
                    case 23:
                    case 28:
                    case 36:
                    case 38:
                    case 41:
                    case 47:
                        break;
                    default:
                        sprite.scripted = false;
                        break;
                }
            }
            if (sprite.type == 33) {
                sprite.params[0] = 0;
            }
        }
        scriptSprites[scriptIndex] = null;
        scriptCreatedSprites[scriptIndex] = null;
    }

    /**
     * During a cutscene, endCutscene runs first, which also switches mode to 4.
     */
    private static void stopAllScripts() {
        if (mode == 3) {
            endCutscene();
        }
        for (int i = 0; i < scriptTotal; i++) {
            stopScript(i);
        }
    }

    private static boolean stopScriptGroup(int scriptId) {
        for (int i = 0; i < scriptGroups; i++) {
            if (scriptIds[i] == scriptId) {
                stopGroupAt(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Also updates groupStart and groupCount, so the stopped group becomes the range the
     * background runners skip.
     */
    private static void stopGroupAt(int groupIndex) {
        int first = 0;
        for (int i = 0; i < groupIndex; i++) {
            first += scriptCounts[i];
        }
        groupStart = first;
        groupCount = scriptCounts[groupIndex];
        for (int i = 0; i < groupCount; i++) {
            stopScript(groupStart + i);
        }
    }

    /**
     * Looks up the group by id and starts it as a cutscene; returns false when no group has that
     * id.
     */
    static boolean playCutscene(int scriptId) {
        for (int i = 0; i < scriptGroups; i++) {
            if (scriptIds[i] == scriptId) {
                playCutsceneGroup(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Enters cutscene mode: skipping allowed, letterbox bars shown, focus saved in previousFocus
     * for finishCutscene, pending spawns cleared, and every script of the group started without
     * restart. groupStart and groupCount mark the range runCutscene drives.
     */
    private static void playCutsceneGroup(int groupIndex) {
        setMode(3);
        setPreviousMode(-1);
        cutsceneSkippable = true;
        skipRequested = false;
        flags[20] = true;
        if (flags[0]) {
            Sprite.player.applyCommand(2, 1);
        }
        int scriptHash = (stage << 8) + groupIndex + 1;
        // cutsceneSkippable was just set true, so the hash is not recorded here.
        if (!cutsceneSkippable) {
            int i;
            for (i = 0; i < 128 && recentIds[i] != 0; i++) {}
            if (i < 128) {
                recentIds[i] = (short) scriptHash;
            }
        }
        // Falls back to the player, so finishCutscene always has a focus to restore.
        if (focusSprite == null) {
            focusSprite = Sprite.player;
        }
        if (Sprite.focused != null) {
            Sprite.focused.setTimer(0);
        }
        previousFocus = focusSprite;
        focusSprite = null;
        followSprite = null;
        Sprite.bossHits = 0;
        Sprite.bossTimer = 0;
        for (int i = 0; i < 20; i++) {
            pendingSpawns[i] = -1;
        }
        int first = 0;
        for (int i = 0; i < groupIndex; i++) {
            first += scriptCounts[i];
        }
        groupStart = first;
        groupCount = scriptCounts[groupIndex];
        for (int i = 0; i < groupCount; i++) {
            startScript(groupStart + i, false);
        }
    }

    static void startScriptGroup(int scriptId, boolean restartOnEnd) {
        startScriptGroup(scriptId, restartOnEnd, false);
    }

    /**
     * Unknown ids are ignored. Unlike playCutscene, this leaves groupStart and groupCount alone,
     * so the group runs as background scripts.
     */
    static void startScriptGroup(int scriptId, boolean restartOnEnd, boolean persistent) {
        for (int i = 0; i < scriptGroups; i++) {
            if (scriptIds[i] == scriptId) {
                startGroupAt(i, restartOnEnd, persistent);
                return;
            }
        }
    }

    private static void startGroupAt(int groupIndex, boolean restartOnEnd, boolean persistent) {
        int first = 0;
        for (int i = 0; i < groupIndex; i++) {
            first += scriptCounts[i];
        }
        for (int i = 0; i < scriptCounts[groupIndex]; i++) {
            startScript(first + i, restartOnEnd, persistent);
        }
    }

    // Ends the running cutscene group.
    private static void endCutscene() {
        // Mode 4 makes the next update call finishCutscene.
        Sprite.player.onEvent(23, -1, -1);
        for (int i = 0; i < groupCount; i++) {
            stopScript(groupStart + i);
        }
        setMode(4);
    }

    /**
     * Advances a script by one frame and returns true only once it has no keys left. When the
     * counter reaches the next key's time, all of that key's ops run and the per-frame step toward
     * the following key is computed. Between keys, with flags bit 1 set, the bound target moves by
     * that step.
     */
    private static boolean runScript(int index) {
        if (scriptNext[index] == -1) {
            return true;
        }
        scriptCounter[index]++;
        short time = (short) ((scriptData[scriptNext[index] + 1] & 0xff) << 8 | scriptData[scriptNext[index]] & 0xff);
        if (scriptCounter[index] == time) {
            int pos = scriptNext[index] + 2;
            int opCount = scriptData[pos++] & 0xff;
            for (int k = 0; k < opCount; k++) {
                switch (scriptData[pos++] & 0xff) {
                    case 11:
                        {
                            short pointX = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short pointY = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            // Camera ops act only in dialog and cutscene modes (1, 3 and 5), but
                            // their operands are consumed in every mode.
                            if (mode != 3 && 5 != mode && 1 != mode) {
                                break;
                            }
                            int dx;
                            // Example: with camX -2560 (10 pixels) and x 200, the jump is 190
                            // pixels, which is at least a screen, so the drawn area is reset and
                            // the ring buffer repaints fully.
                            int distX = (dx = (camX >> 8) + pointX) > 0 ? dx : -dx;
                            int dy;
                            int distY = (dy = (camY >> 8) + pointY) > 0 ? dy : -dy;
                            if (distX >= 128 || distY >= 116) {
                                resetDrawnArea();
                            }
                            // Places map point (x, y) at the top-left of the view.
                            camX = -(pointX << 8);
                            camY = -(pointY << 8);
                            camTargetX = camX;
                            camTargetY = camY;
                            followSprite = null;
                            break;
                        }
                    case 12:
                        {
                            int pointX = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            int pointY = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            if (mode != 3 && 5 != mode && 1 != mode) {
                                break;
                            }
                            // Opcode 12 centres the view on the point by subtracting half the
                            // screen (64, 58).
                            pointX -= 64;
                            pointY -= 58;
                            camX = -(pointX << 8);
                            camY = -(pointY << 8);
                            camTargetX = camX;
                            camTargetY = camY;
                            followSprite = null;
                            break;
                        }
                    case 13:
                        // The first operand byte is skipped. runCutscene applies these offsets
                        // while followSprite is set.
                        pos++;
                        followOffsetX = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        followOffsetY = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                        pos += 2;
                        break;
                    case 21:
                        {
                            short pointX = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short pointY = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            scriptSprites[index].posX = pointX << 8;
                            scriptSprites[index].posY = pointY << 8;
                            // Moves by opcode 21 and by interpolation both clear settled.
                            scriptSprites[index].settled = false;
                            break;
                        }
                    case 22:
                        {
                            int animation = scriptData[pos++] & 0xff;
                            scriptSprites[index].setAnimation(animation);
                            break;
                        }
                    case 23:
                        {
                            int mask = (scriptData[pos + 3] & 0xff) << 24 | (scriptData[pos + 2] & 0xff) << 16 | (scriptData[pos + 1] & 0xff) << 8
                                    | scriptData[pos] & 0xff;
                            pos += 4;
                            // Bit 0x800000 in the mask hides or shows the sprite instead of
                            // changing stateFlags.
                            if ((mask & 0x800000) != 0) {
                                scriptSprites[index].hidden = true;
                                break;
                            }
                            scriptSprites[index].stateFlags |= mask;
                            break;
                        }
                    case 24:
                        {
                            int mask = (scriptData[pos + 3] & 0xff) << 24 | (scriptData[pos + 2] & 0xff) << 16 | (scriptData[pos + 1] & 0xff) << 8
                                    | scriptData[pos] & 0xff;
                            pos += 4;
                            if ((mask & 0x800000) != 0) {
                                scriptSprites[index].hidden = false;
                                break;
                            }
                            scriptSprites[index].stateFlags &= ~mask;
                            break;
                        }
                    // Opcodes 31 and 32 consume their operands and do nothing else.
                    case 31:
                        pos += 2;
                        pos += 2;
                        break;
                    case 32:
                        pos += 2;
                        break;
                    case 34:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg2 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            // Delivers an event with arguments to the first sprite with the given
                            // id; sendEvent routes events 205 and 227 to handleEvent instead.
                            sendEvent(arg1, arg2, -1, -1);
                            break;
                        }
                    case 35:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg2 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg3 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            sendEvent(arg1, arg2, arg3, -1);
                            break;
                        }
                    case 36:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg2 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg3 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg4 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            sendEvent(arg1, arg2, arg3, arg4);
                            break;
                        }
                    case 37:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            // Opcodes 37 to 39 call handleEvent directly with one to three
                            // arguments, passing -1 for the missing ones.
                            handleEvent(arg1, -1, -1);
                            break;
                        }
                    case 38:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg2 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            handleEvent(arg1, arg2, -1);
                            break;
                        }
                    case 39:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg2 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg3 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            handleEvent(arg1, arg2, arg3);
                            break;
                        }
                    case 41:
                        {
                            short pointX = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short pointY = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            // Opcodes 41 to 44 mirror 21 to 24, but act on the sprite this script
                            // created.
                            scriptCreatedSprites[index].posX = pointX << 8;
                            scriptCreatedSprites[index].posY = pointY << 8;
                            break;
                        }
                    case 42:
                        {
                            int animation = scriptData[pos++] & 0xff;
                            scriptCreatedSprites[index].setAnimation(animation);
                            break;
                        }
                    case 43:
                        {
                            int mask = (scriptData[pos + 3] & 0xff) << 24 | (scriptData[pos + 2] & 0xff) << 16 | (scriptData[pos + 1] & 0xff) << 8
                                    | scriptData[pos] & 0xff;
                            pos += 4;
                            if ((mask & 0x800000) != 0) {
                                scriptCreatedSprites[index].hidden = true;
                                break;
                            }
                            scriptCreatedSprites[index].stateFlags |= mask;
                            break;
                        }
                    case 44:
                        {
                            int mask = (scriptData[pos + 3] & 0xff) << 24 | (scriptData[pos + 2] & 0xff) << 16 | (scriptData[pos + 1] & 0xff) << 8
                                    | scriptData[pos] & 0xff;
                            pos += 4;
                            if ((mask & 0x800000) != 0) {
                                scriptCreatedSprites[index].hidden = false;
                                break;
                            }
                            scriptCreatedSprites[index].stateFlags &= ~mask;
                            break;
                        }
                    case 100:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg2 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            // Only stores message text and position; a later event 201 shows them.
                            handleEvent(2, arg1, arg2);
                            break;
                        }
                    case 101:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg2 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            Sprite.player.applyCommand(arg1, arg2);
                            break;
                        }
                    case 102:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            // Selects the item shown in the HUD; the value must stay within
                            // ITEM_FRAMES.
                            gameVars[8] = arg1;
                            break;
                        }
                    case 103:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg2 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg3 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            short arg4 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            Sprite.changeSpriteSet(arg1, arg2, arg3, arg4);
                            break;
                        }
                    case 104:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            scriptSprites[index].setState(arg1);
                            break;
                        }
                    case 105:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            // Opcodes 105, 107 and 108 open a bottom dialog, open a header dialog,
                            // and choose the header portrait.
                            handleEvent(110, arg1, -1);
                            break;
                        }
                    // Opcode 106 does nothing when run; its 14 operand bytes are skipped.
                    case 106:
                        pos += 14;
                        break;
                    case 107:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            handleEvent(216, arg1, -1);
                            break;
                        }
                    case 108:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            handleEvent(217, arg1, -1);
                            break;
                        }
                    case 109:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            // A value of 1 freezes the follow camera; 0 restores it.
                            cameraMode = arg1;
                            break;
                        }
                    case 110:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            playSound(arg1);
                            break;
                        }
                    case 111:
                        {
                            short arg1 = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                            pos += 2;
                            scriptSprites[index].looping = arg1 == 1;
                            break;
                        }
                    default:
                        break;
                }
            }
            // The steps are cleared, so nothing moves on the frame a key runs.
            scriptDx[index] = 0;
            scriptDy[index] = 0;
            scriptPrevious[index] = scriptNext[index];
            if (pos >= scriptEnd[index]) {
                scriptNext[index] = -1;
            } else {
                scriptNext[index] = pos;
                int now = scriptCounter[index];
                short nextTime = (short) ((scriptData[pos + 1] & 0xff) << 8 | scriptData[pos] & 0xff);
                // Precompute per-frame movement towards the next key position.
                switch (scriptKind[index]) {
                    case 1:
                        if (followSprite != null) {
                            break;
                        }
                        // The next key's first opcode sits 3 bytes after its time field (time,
                        // then op count), and only a matching first op produces interpolation.
                        // Example: with camX -2560 and a next key 20 frames later moving to x 40,
                        // the step is (-10240 + 2560) / 20 = -384 per frame, or 1.5 pixels.
                        if (scriptData[pos + 3] == 11) {
                            int targetX = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff) << 8;
                            int targetY = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff) << 8;
                            // Truncating division can leave a small remainder; the next key's own
                            // op then sets the exact position.
                            scriptDx[index] = (-targetX - camX) / (nextTime - now);
                            scriptDy[index] = (-targetY - camY) / (nextTime - now);
                            break;
                        }
                        if (scriptData[pos + 3] == 12) {
                            int targetX = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff) - 64 << 8;
                            int targetY = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff) - 58 << 8;
                            scriptDx[index] = (-targetX - camX) / (nextTime - now);
                            scriptDy[index] = (-targetY - camY) / (nextTime - now);
                        }
                        break;
                    case 2:
                        if (scriptData[pos + 3] == 21) {
                            int targetX = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff) << 8;
                            int targetY = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff) << 8;
                            scriptDx[index] = (targetX - scriptSprites[index].posX) / (nextTime - now);
                            scriptDy[index] = (targetY - scriptSprites[index].posY) / (nextTime - now);
                        }
                        break;
                    case 3:
                        if (scriptData[pos + 3] == 41) {
                            int targetX = (short) ((scriptData[pos + 4 + 1] & 0xff) << 8 | scriptData[pos + 4] & 0xff) << 8;
                            int targetY = (short) ((scriptData[pos + 6 + 1] & 0xff) << 8 | scriptData[pos + 6] & 0xff) << 8;
                            scriptDx[index] = (targetX - scriptCreatedSprites[index].posX) / (nextTime - now);
                            scriptDy[index] = (targetY - scriptCreatedSprites[index].posY) / (nextTime - now);
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if ((scriptFlags[index] & 1) != 0) {
            // Between keys, with flags bit 1 set, the bound target moves by the precomputed step
            // each frame.
            switch (scriptKind[index]) {
                case 1:
                    camX += scriptDx[index];
                    camY += scriptDy[index];
                    camTargetX = camX;
                    camTargetY = camY;
                    break;
                case 2:
                    scriptSprites[index].posX += scriptDx[index];
                    scriptSprites[index].posY += scriptDy[index];
                    scriptSprites[index].settled = false;
                    break;
                case 3:
                    scriptCreatedSprites[index].posX += scriptDx[index];
                    scriptCreatedSprites[index].posY += scriptDy[index];
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Runs one cutscene frame: sprites update, every script of the group ticks, and the follow
     * sprite, if any, overrides the camera after the scripts. Returns true only when every group
     * script has finished.
     */
    private static boolean runCutscene() {
        updateSprites();
        boolean finished = true;
        for (int i = 0; i < groupCount; i++) {
            finished &= runScript(groupStart + i);
        }
        if (followSprite != null) {
            camX = -followSprite.posX - followOffsetX;
            camY = -followSprite.posY - followOffsetY;
            camTargetX = camX;
            camTargetY = camY;
        }
        return finished;
    }

    /**
     * Ticks every active script outside the cutscene range. A finished script restarts if its bit
     * 2 is set; otherwise it is stopped.
     */
    private static void runBackgroundScripts() {
        for (int i = 0; i < scriptTotal; i++) {
            if (scriptActive[i] && (i < groupStart || i >= groupStart + groupCount) && runScript(i)) {
                if ((scriptFlags[i] & 2) != 0) {
                    startScript(i, true);
                } else {
                    stopScript(i);
                }
            }
        }
    }

    /**
     * Same as runBackgroundScripts, but only for scripts marked persistent (bit 4). The game uses
     * it while limitScripts returns true.
     */
    private static void runPersistentScripts() {
        for (int i = 0; i < scriptTotal; i++) {
            if (scriptActive[i] && (scriptFlags[i] & 4) != 0 && (i < groupStart || i >= groupStart + groupCount) && runScript(i)) {
                if ((scriptFlags[i] & 2) != 0) {
                    startScript(i, true);
                } else {
                    stopScript(i);
                }
            }
        }
    }

    private static void updateCutscene() {
        boolean finished = false;
        // Skipping is key 0x1000 (code -21), or 0x40020 (code -20 or '5') when flags[29] is set.
        // Frames are then run in a loop until the group ends. Event 232 clears cutsceneSkippable
        // and stops the skip loop early.
        if (cutsceneSkippable && ((keysDown & 0x1000) > 0 || flags[29] && (keysDown & 0x40020) > 0 || skipRequested)) {
            skipRequested = true;
            // Whole cutscene frames run inside one update with no drawing. Dialog events are
            // ignored while skipping, so the loop does not stall on them.
            while (!(finished = runCutscene())) {
                if (!cutsceneSkippable) {
                    skipRequested = false;
                    break;
                }
            }
            // A skip that reached the end finishes now. A stopped skip falls through to a normal
            // single frame.
            if (finished) {
                endCutscene();
                return;
            }
        }
        if (!finished && runCutscene()) {
            endCutscene();
        }
    }

    /**
     * Central event dispatcher, used by script opcodes, by sendEvent for events 205 and 227, and
     * by Sprite code. Unknown events, and events whose condition fails, do nothing.
     */
    static void handleEvent(int event, int arg1, int arg2) {
        int completed = 0;
        switch (event) {
            case -6:
                // Starts a 15-frame camera shake.
                menuState[11] = 15;
                return;
            case 0:
                return;
            case 2:
                // Only stores the text and position; event 201 shows them.
                gameStrings[4] = getText(textPackB, arg1);
                gameVars[32] = arg2;
                return;
            case 110:
                {
                    // Dialogs are dropped while a cutscene is being skipped, so the skip loop
                    // keeps running.
                    if (cutsceneSkippable && skipRequested) {
                        return;
                    }
                    gameStrings[5] = getText(textPackB, arg1);
                    showDialog(gameStrings[5], 3000L);
                    setMode(5);
                    return;
                }
            case 201:
                {
                    if (arg1 < 1) {
                        arg1 = 3000;
                    }
                    int position = gameVars[32];
                    // The two-argument showMessage resets the position to 0, so the stored
                    // position is put back afterwards. An arg1 below 1 means 3000 ms.
                    showMessage(gameStrings[4], arg1);
                    gameVars[32] = position;
                    return;
                }
            // In stages 0 to 2 the win is staged: flags[10] makes drawMessage call completeLevel
            // when the current message expires. Other stages complete at once.
            case 203:
                switch (stage) {
                    case 0:
                    case 1:
                    case 2:
                        flags[10] = true;
                        flags[2] = false;
                        Sprite.player.setAction(3);
                        return;
                    default:
                        completeLevel();
                        return;
                }
            case 204:
                return;
            // arg1 selects how group arg2 starts: 0 as a cutscene, 1 once, 2 repeating, 3
            // persistent. Before a cutscene, the player is set to loop and, under the listed
            // conditions, to the idle animation for its facing.
            case 205:
                if (arg1 == 0) {
                    Sprite.player.looping = true;
                    if (!flags[19] && Sprite.player.type == 3 && (Sprite.player.animation < 15 || Sprite.player.animation > 22)) {
                        Sprite.player.setAnimation(0 + Sprite.facing);
                    }
                    playCutscene(arg2);
                    return;
                }
                if (arg1 == 1) {
                    startScriptGroup(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    startScriptGroup(arg2, true);
                    return;
                }
                if (arg1 == 3) {
                    startScriptGroup(arg2, false, true);
                    return;
                }
                break;
            case 206:
                if (arg1 < 1) {
                    flags[2] = true;
                    return;
                }
                flags[2] = false;
                return;
            case 208:
                flags[17] = true;
                gameVars[16] = arg1;
                gameVars[17] = arg1;
                return;
            case 209:
                flags[17] = false;
                return;
            case 210:
                if (!flags[0]) {
                    Sprite.player.setAction(2);
                    return;
                }
                break;
            case 211:
                if (flags[0]) {
                    Sprite.player.setAction(2);
                    return;
                }
                break;
            case 212:
                flags[4] = true;
                gameVars[13] = 0;
                return;
            case 213:
                flags[4] = false;
                return;
            case 214:
                flags[5] = true;
                gameVars[13] = 0;
                return;
            case 215:
                flags[5] = false;
                return;
            case 216:
                {
                    if (cutsceneSkippable && skipRequested) {
                        return;
                    }
                    gameStrings[5] = getText(textPackB, arg1);
                    showHeaderDialog(gameStrings[5], 3000L);
                    setMode(1);
                    return;
                }
            case 217:
                gameVars[7] = arg1;
                return;
            case 218:
                // Both lists get arg1 rows; event 219 then sizes each row.
                requirementLists = new int[arg1][];
                savedRequirementLists = new int[arg1][];
                if (requirementLists == null) {
                    return;
                }
                break;
            case 219:
                if (requirementLists != null) {
                    try {
                        // Index errors caused by bad arguments are swallowed.
                        requirementLists[arg1] = new int[arg2];
                        savedRequirementLists[arg1] = new int[arg2];
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }
                break;
            case 220:
                if (requirementLists[arg1] != null) {
                    try {
                        requirementLists[arg1][arg2] = 1;
                        return;
                    } catch (Exception ex) {
                        return;
                    }
                }
                break;
            // Counts entries set to 1. When all of them are, cutscene arg2 plays and the row is
            // dropped, so it fires only once. A 3-entry row needs event 220 for indices 0, 1 and
            // 2.
            case 221:
                if (requirementLists != null && requirementLists[arg1] != null) {
                    for (int i = 0; i < requirementLists[arg1].length; i++) {
                        if (requirementLists[arg1][i] == 1) {
                            completed++;
                        }
                    }
                    if (completed == requirementLists[arg1].length) {
                        playCutscene(arg2);
                        requirementLists[arg1] = null;
                        return;
                    }
                }
                break;
            case 222:
                gameVars[10] = arg1;
                return;
            case 223:
                {
                    // Spawning and despawning are delegated to Sprite.
                    Sprite.trySpawn(arg1);
                    return;
                }
            case 224:
                if (flags[16]) {
                    flags[16] = false;
                    return;
                }
                flags[16] = true;
                return;
            case 225:
                {
                    Sprite.despawn(arg1);
                    return;
                }
            case 227:
                {
                    stopScriptGroup(arg1);
                    return;
                }
            // Same check as event 221, but it starts group arg2 once instead of playing a
            // cutscene.
            case 228:
                if (requirementLists != null && requirementLists[arg1] != null) {
                    for (int i = 0; i < requirementLists[arg1].length; i++) {
                        if (requirementLists[arg1][i] == 1) {
                            completed++;
                        }
                    }
                    if (completed == requirementLists[arg1].length) {
                        startScriptGroup(arg2, false);
                        requirementLists[arg1] = null;
                        return;
                    }
                }
                break;
            case 229:
                // drawGame shows frame 56 + arg1 of sheet 11 until arg2 ms from now.
                gameVars[20] = arg1;
                gameTimers[3] = nowMs + arg2;
                return;
            case 230:
                // Chooses group arg1 or arg2 by flags[0] and starts it persistent; an id of 0
                // starts nothing.
                if (flags[0]) {
                    if (arg1 != 0) {
                        startScriptGroup(arg1, false, true);
                        return;
                    }
                    break;
                }
                if (arg2 != 0) {
                    startScriptGroup(arg2, false, true);
                    return;
                }
                break;
            case 231:
                flags[23] = true;
                flags[6] = false;
                return;
            case 232:
                // Turns skipping off; a skip already running stops at its next frame.
                cutsceneSkippable = false;
                return;
            case 233:
                failLevel(arg1);
                return;
            case 234:
                if (arg1 == 0) {
                    flags[27] = false;
                    return;
                }
                flags[27] = true;
                return;
            case 235:
                if (arg1 == 0) {
                    flags[31] = false;
                    return;
                }
                flags[31] = true;
                return;
            case 236:
                if (arg1 == 0) {
                    flags[35] = false;
                    return;
                }
                flags[35] = true;
                return;
            case 237:
                if (arg1 == 0) {
                    flags[20] = false;
                    return;
                }
                flags[20] = true;
                break;
            case 238:
                if (flags[36]) {
                    flags[36] = false;
                    return;
                }
                flags[36] = true;
                return;
            case 239:
                // Selects the camera zone whose id is arg1; an unknown id keeps the current zone.
                for (int i = 0; i < Sprite.zoneCount; i++) {
                    if (Sprite.zoneIds[i] == arg1) {
                        selectedZone = i;
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Leaves mode 4 for play. The drawn area is reset so the ring buffer repaints after the script
     * camera, one sprite update runs, dialogs close, and focus returns to previousFocus. The
     * camera is recentred unless the player is hidden, a failure is pending, or
     * Sprite.player.isActive() is true.
     */
    private static void finishCutscene() {
        resetDrawnArea();
        updateSprites();
        flags[37] = false;
        flags[38] = false;
        focusSprite = previousFocus;
        if (!Sprite.player.hidden && !flags[11] && !Sprite.player.isActive()) {
            centerCamera(previousFocus);
        }
        flags[20] = false;
        setMode(0);
        if (flags[19]) {
            Sprite.player.setAction(0);
        }
    }

    /**
     * Events 205 and 227 go to handleEvent with the sprite id moved into the last argument, which
     * makes it the group id for event 205. Other events reach only the first sprite with that id.
     */
    static void sendEvent(int spriteId, int event, int arg1, int arg2) {
        if (event != 205 && event != 227) {
            for (int i = 0; i < gameVars[0]; i++) {
                if (sprites[i] != null && sprites[i].id == spriteId) {
                    sprites[i].onEvent(event, arg1, arg2);
                    return;
                }
            }
            return;
        }
        handleEvent(event, arg1, spriteId);
    }

    /**
     * Per-level reset run by the last loading step. It puts the camera at the origin focused on
     * the player, clears the timers, sets full health and energy, resets the stage 1/2 HUD sprite
     * and all sprites, centres the camera on the player, and records the start position in
     * gameVars[11] and [12].
     */
    private static void initLevel() {
        focusSprite = Sprite.player;
        cameraMode = 0;
        camX = 0;
        camY = 0;
        camTargetX = camX;
        camTargetY = camY;
        gameTimers[0] = 0L;
        gameTimers[4] = 0L;
        gameTimers[1] = 0L;
        selectedZone = -1;
        flags[2] = true;
        flags[37] = false;
        flags[38] = false;
        gameVars[9] = 100;
        gameVars[10] = 100;
        gameVars[13] = 0;
        gameVars[14] = 1;
        gameVars[35] = 0;
        gameVars[34] = 0;
        switch (stage) {
            case 1:
            case 2:
                player.setAnimation(0);
                player.sheet = Sprite.sheets[player.sheetIndex];
                break;
            default:
                break;
        }
        resetSprites();
        centerCamera(Sprite.player);
        gameVars[11] = Sprite.player.posX;
        gameVars[12] = Sprite.player.posY;
    }

    /**
     * Opens the level-complete screen (state 19, or 30 after the last level) and plays sound 16.
     * The title is 6 after the first level, 7 after the sixth, and random 0..5 otherwise.
     */
    private static void completeLevel() {
        if (levelIndex < levelIds.length - 1) {
            menuState[0] = 19;
        } else {
            menuState[0] = 30;
        }
        playSound(16);
        showTitle = true;
        if (levelIndex == 0) {
            titleIndex = 6;
        } else if (levelIndex == 5) {
            titleIndex = 7;
        } else {
            titleIndex = random(6);
        }
        showProgressBar = false;
        progressDone = false;
    }

    /**
     * Rebuilds both per-frame lists. Sprites with a sheet are listed when not hidden and active,
     * with no view test; sheetless sprites are listed when their bounds meet the view rectangle.
     * onScreen is cleared first, so it reflects this frame only.
     */
    private static void collectVisibleSprites() {
        cullRect[0] = 0 - camX;
        cullRect[1] = 0 - camY;
        cullRect[2] = 32768 - camX;
        cullRect[3] = 29696 - camY;
        visibleCount = 0;
        boxCount = 0;
        for (int i = 0; i < gameVars[0]; i++) {
            Sprite sprite;
            if ((sprite = sprites[i]) != null) {
                sprite.onScreen = false;
                if (sprite.sheetIndex > -1) {
                    if (!sprite.hidden && sprite.isActive()) {
                        sprite.onScreen = true;
                        visibleSprites[visibleCount] = sprite;
                        visibleCount++;
                    }
                } else if (sprite.bounds != null && Sprite.intersects(cullRect, sprite.bounds)) {
                    sprite.onScreen = true;
                    boxSprites[boxCount] = sprite;
                    boxCount++;
                }
            }
        }
    }

    /**
     * Updates all listed sprites, then coordinates type-24 sprites. It counts those attacking
     * (states 2, 18 and 3) and those eligible for targeting. It promotes up to two attackers, or
     * three when one is below 30 percent health, marking the first as leader. When more than two
     * are eligible, it sends the highest-priority one to state 0 as the target.
     */
    private static void updateSprites() {
        flags[15] = false;
        for (int i = 0; i < visibleCount; i++) {
            visibleSprites[i].update();
        }
        for (int i = 0; i < boxCount; i++) {
            boxSprites[i].update();
        }
        int attackers = 0;
        int lowHealth = 0;
        int leaderSet = 0;
        int candidates = 0;
        int bestIndex = -1;
        long bestPriority = 0L;
        for (int i = 0; i < visibleCount; i++) {
            Sprite sprite;
            if ((sprite = visibleSprites[i]).type == 24) {
                sprite.targeted = false;
                if (!sprite.hidden && sprite.params[0] != 10) {
                    if (!sprite.busy && (8 == sprite.params[0] || 18 == sprite.params[0] || 16 == sprite.params[0]) && sprite.isActive() && 0 == sprite.params[4]) {
                        candidates++;
                        long priority;
                        if ((priority = sprite.priority()) > bestPriority) {
                            bestPriority = priority;
                            bestIndex = i;
                        }
                    }
                    if (sprite.params[0] == 2 || sprite.params[0] == 18 || sprite.params[0] == 3) {
                        if (sprite.params[27] == -1) {
                            leaderSet = 1;
                        }
                        if (sprite.params[6] * 100 / sprite.params[15] < 30) {
                            lowHealth = 1;
                        }
                        attackers++;
                    }
                }
            }
        }
        // Example: with one attacker present and none at low health, exactly one more sprite is
        // promoted, because the loop stops once attackers reaches 2.
        for (int i = 0; i < visibleCount && attackers < 2 + lowHealth; i++) {
            Sprite sprite;
            if ((sprite = visibleSprites[i]).type == 24 && !sprite.hidden && sprite.onScreen && sprite.params[4] != 3 && 4 != sprite.params[4]
                    && (sprite.params[0] == 8 || sprite.params[0] == 16)) {
                if (leaderSet == 0) {
                    sprite.params[27] = -1;
                    leaderSet = 1;
                } else {
                    sprite.params[27] = 1;
                }
                if (sprite.params[4] != 2 && sprite.params[4] != 6) {
                    sprite.params[28] = 0;
                } else {
                    sprite.params[28] = 1;
                }
                sprite.setState(18);
                sprite.params[30] = 0;
                attackers++;
            }
        }
        if (candidates > 2 && bestIndex != -1) {
            visibleSprites[bestIndex].setState(0);
            visibleSprites[bestIndex].targeted = true;
        }
        // flags[15] is cleared at the start and may be set during sprite updates; its final value
        // is published as flags[14].
        flags[14] = flags[15];
    }

    private static void resetSprites() {
        for (int i = 0; i < gameVars[0]; i++) {
            if (sprites[i] != null) {
                sprites[i].reset();
            }
        }
    }

    // Build draw order keys and render visible sprites in sorted layer order.
    private static void drawSprites(Graphics graphics) {
        for (int i = 0; i < visibleCount; i++) {
            Sprite sprite = visibleSprites[i];
            // Key order is layer in the top bits, then y, then x, then the low id byte. Example:
            // layer 1, y 50, x 30, id 7 gives 0x10000000 + (50 << 18) + (30 << 8) + 7. Lower
            // layers draw first, and within a layer, sprites higher on screen draw first.
            sortKeys[i] = (sprite.layer << 28) + (sprite.posY >> 8 << 18) + (sprite.posX >> 8 << 8) + (sprite.id & 0xff);
            sortOrder[i] = i;
        }
        sortSprites(0, visibleCount - 1);
        for (int i = 0; i < visibleCount; i++) {
            if (visibleSprites[sortOrder[i]] != null) {
                visibleSprites[sortOrder[i]].draw(graphics);
            }
        }
    }

    private static void setMode(int newMode) {
        mode = newMode;
    }

    private static void setPreviousMode(int newPreviousMode) {
        previousMode = newPreviousMode;
    }

    /**
     * Recursive in-place quicksort of sortOrder by sortKeys. With no visible sprites it is called
     * as (0, -1) and returns after one pass without swapping.
     */
    private static void sortSprites(int lo, int hi) {
        int i = lo;
        int j = hi;
        int pivot = sortKeys[sortOrder[(lo + hi) / 2]];
        while (true) {
            if (i < hi && sortKeys[sortOrder[i]] < pivot) {
                i++;
                continue;
            }
            for (; j > lo && pivot < sortKeys[sortOrder[j]]; j--) {}
            if (i <= j) {
                int swap = sortOrder[i];
                sortOrder[i] = sortOrder[j];
                sortOrder[j] = swap;
                i++;
                j--;
            }
            if (i > j) {
                if (lo < j) {
                    sortSprites(lo, j);
                }
                if (i < hi) {
                    sortSprites(i, hi);
                }
                return;
            }
        }
    }

    static void showMessage(String text, long duration) {
        showMessage(text, duration, 0);
    }

    /**
     * Position 0 places the box near the bottom, 1 in the centre and 2 at the top.
     */
    static void showMessage(String text, long duration, int position) {
        gameTimers[4] = nowMs + duration;
        gameStrings[4] = text;
        gameVars[32] = position;
    }

    /**
     * Text has the form "speaker|body": the speaker goes to gameStrings[7] and the body is laid
     * out for an 85-pixel box. The string must contain '|'.
     */
    private static void showDialog(String text, long duration) {
        flags[38] = true;
        gameStrings[5] = text.substring(text.indexOf("|") + 1);
        gameTimers[1] = duration;
        gameStrings[7] = text.substring(0, text.indexOf("|"));
        prepareDialogText(gameStrings[5], duration, 85);
    }

    private static void showHeaderDialog(String text, long duration) {
        flags[37] = true;
        gameStrings[5] = text.substring(text.indexOf("|") + 1);
        gameTimers[1] = duration;
        prepareDialogText(gameStrings[5], duration, 100);
        gameStrings[7] = text.substring(0, text.indexOf("|"));
    }

    /**
     * Splits the text into two-line pages: the layout call's result is halved, rounding up, so 5
     * gives 3 pages. gameVars[64] is the page's first line, [65] the page count, [66] the page
     * index, [67] the characters on the page and [68] the characters revealed. The deadline adds
     * 125 ms per character, so 40 characters over 3000 ms give 8000 ms.
     */
    private static void prepareDialogText(String text, long duration, int width) {
        gameVars[63] = fontSet.drawWrapped(gfx, text, 0, 0, width, 0, 0, -1, 0, 3, true);
        gameVars[64] = 0;
        gameVars[65] = gameVars[63] / 2 + (gameVars[63] % 2 == 0 ? 0 : 1);
        gameVars[66] = 0;
        gameVars[67] = FontSet.lineCharCount(gameVars[64], 2);
        gameVars[68] = 0;
        gameTimers[0] = nowMs + duration + 125L * gameVars[67];
    }

    /**
     * Turns the page when its deadline passes. After the last page it clears both dialog flags and
     * returns true, and the game update then leaves the dialog mode.
     */
    private static boolean drawDialogText(Graphics graphics, String text, int x, int y, int width, int anchor) {
        if (nowMs > gameTimers[0]) {
            nextDialogPage();
        }
        if (gameVars[66] >= gameVars[65]) {
            flags[37] = false;
            flags[38] = false;
            return true;
        }
        drawTypedText(graphics, text, x, y, width, gameVars[64], 2, anchor);
        return false;
    }

    private static void drawTypedText(Graphics graphics, String text, int x, int y, int width, int firstLine, int lineCount, int anchor) {
        // Reveals at most one more character per call, once 25 ms have passed. Since frames are at
        // least 80 ms apart, that means one character per frame.
        if (nowMs - lastTypedMs > 25L) {
            lastTypedMs = nowMs;
            gameVars[68]++;
            if (gameVars[68] > gameVars[67]) {
                gameVars[68] = gameVars[67];
            }
        }
        fontSet.drawWrapped(graphics, text, x, y, width, firstLine, lineCount, gameVars[68], anchor, 2, true);
    }

    /**
     * The first press reveals the whole page; a second press turns it.
     */
    private static void advanceDialog() {
        if (gameVars[68] < gameVars[67]) {
            gameVars[68] = gameVars[67];
            return;
        }
        nextDialogPage();
    }

    private static void nextDialogPage() {
        gameVars[66]++;
        gameVars[64] += 2;
        gameVars[67] = FontSet.lineCharCount(gameVars[64], 2);
        gameVars[68] = 0;
        gameTimers[0] = nowMs + gameTimers[1] + 125L * gameVars[67];
    }

    /**
     * Rebuilds the level from the last checkpoint. Arrays and sprite states are copied back, the
     * player from row 550, then Sprite globals and the camera. Scripts are stopped, then each
     * saved active non-cutscene script is restarted and replayed for its saved tick count.
     * Transient effects and flags are cleared last.
     */
    private static void restoreCheckpoint() {
        System.arraycopy(savedFlags, 0, flags, 0, flags.length);
        System.arraycopy(savedMenuState, 0, menuState, 0, menuState.length);
        System.arraycopy(savedVars, 0, gameVars, 0, gameVars.length);
        System.arraycopy(savedTimers, 0, gameTimers, 0, gameTimers.length);
        System.arraycopy(savedStrings, 0, gameStrings, 0, gameStrings.length);
        System.arraycopy(savedHudSpriteIds, 0, hudSpriteIds, 0, hudSpriteIds.length);
        for (int i = 0; i < gameVars[0]; i++) {
            if (sprites[i] != null) {
                for (int j = 0; j < savedCount; j++) {
                    if (savedSprites[j][0] == sprites[i].id) {
                        sprites[i].loadState(savedSprites[j]);
                    }
                }
            }
        }
        player.loadState(savedSprites[550]);
        Sprite.phase = savedSpriteGlobals[0];
        Sprite.phaseTimer = savedSpriteGlobals[1];
        Sprite.phaseTarget = savedSpriteGlobals[2];
        Sprite.phaseStep = savedSpriteGlobals[3];
        Sprite.phaseCount = savedSpriteGlobals[4];
        Sprite.bossHits = savedSpriteGlobals[5];
        Sprite.bossTimer = savedSpriteGlobals[6];
        Sprite.bossState = savedSpriteGlobals[7];
        cameraMode = savedCameraMode;
        selectedZone = savedSelectedZone;
        centerCamera(Sprite.player);
        resetDrawnArea();
        stopAllScripts();
        for (int i = 0; i < scriptTotal; i++) {
            // Replaying goes through runScript, so the ops in those keys (events, sounds, spawns)
            // run again during the restore.
            if (savedScriptActive[i] && (i < savedGroupStart || i >= savedGroupStart + savedGroupCount)) {
                startScript(i, (scriptFlags[i] & 2) != 0, (scriptFlags[i] & 4) != 0);
                for (int step = 0; step < savedScriptCounter[i]; step++) {
                    runScript(i);
                }
            }
        }
        // Replaces the activity left by the replay with the saved activity.
        System.arraycopy(savedScriptActive, 0, scriptActive, 0, savedScriptActive.length);
        groupStart = savedGroupStart;
        groupCount = savedGroupCount;
        for (int i = 0; savedRequirementLists != null && i < savedRequirementLists.length; i++) {
            if (savedRequirementLists[i] != null) {
                requirementLists[i] = new int[savedRequirementLists[i].length];
                System.arraycopy(savedRequirementLists[i], 0, requirementLists[i], 0, savedRequirementLists[i].length);
            } else {
                requirementLists[i] = null;
            }
        }
        flags[0] = false;
        flags[3] = false;
        gameVars[14] = 1;
        flags[13] = false;
        flags[12] = false;
        gameVars[9] = savedHealth;
        gameVars[10] = savedEnergy;
        gameVars[53] = 0;
        flags[7] = false;
        flags[8] = false;
        flags[9] = false;
        flags[10] = false;
        flags[11] = false;
        flags[20] = false;
        gameVars[25] = 0;
        gameVars[26] = 0;
        gameVars[57] = 0;
        gameVars[42] = 0;
        gameVars[43] = 0;
        menuState[11] = 0;
        flags[16] = false;
        if (stage != 0 && stage != 1 && stage != 2 && stage != 7) {
            resetBubbles();
        }
        // Mode comes from the checkpoint, so a checkpoint taken in play resumes in play.
        mode = savedMode;
        previousMode = savedPreviousMode;
        Sprite.lastAttacker = null;
        Sprite.lastTarget = null;
        Sprite.lastHit = null;
        focusSprite = Sprite.player;
        gameVars[53] = 0;
    }

    /**
     * Saves only in play mode with no failure detected or pending, and returns whether it saved.
     * flags[21] is set before copying, so both live and saved flags record that a checkpoint
     * exists; this enables the pause menu's restart entry.
     */
    static boolean saveCheckpoint() {
        if (!checkLevelFailed(stage) && !flags[11] && mode == 0) {
            savedCount = 0;
            if (savedSprites != null) {
                for (int i = 0; i < savedSprites.length; i++) {
                    savedSprites[i] = null;
                }
                savedSprites = null;
            }
            // Row 550 is reserved for the player, so up to 550 other sprite states fit before it.
            savedSprites = new int[551][];
            flags[21] = true;
            System.arraycopy(flags, 0, savedFlags, 0, savedFlags.length);
            System.arraycopy(menuState, 0, savedMenuState, 0, savedMenuState.length);
            System.arraycopy(gameVars, 0, savedVars, 0, savedVars.length);
            System.arraycopy(gameTimers, 0, savedTimers, 0, savedTimers.length);
            System.arraycopy(gameStrings, 0, savedStrings, 0, savedStrings.length);
            System.arraycopy(hudSpriteIds, 0, savedHudSpriteIds, 0, savedHudSpriteIds.length);
            savedScriptCounter = new int[scriptTotal];
            System.arraycopy(scriptCounter, 0, savedScriptCounter, 0, savedScriptCounter.length);
            savedScriptActive = new boolean[scriptTotal];
            System.arraycopy(scriptActive, 0, savedScriptActive, 0, savedScriptActive.length);
            savedGroupStart = groupStart;
            savedGroupCount = groupCount;
            for (int i = 0; requirementLists != null && i < requirementLists.length; i++) {
                if (requirementLists[i] != null) {
                    // Each savedRequirementLists row was sized by event 219 to match its
                    // requirementLists row.
                    System.arraycopy(requirementLists[i], 0, savedRequirementLists[i], 0, requirementLists[i].length);
                } else {
                    savedRequirementLists[i] = null;
                }
            }
            savedSpriteGlobals = new int[8];
            savedSpriteGlobals[0] = Sprite.phase;
            savedSpriteGlobals[1] = Sprite.phaseTimer;
            savedSpriteGlobals[2] = Sprite.phaseTarget;
            savedSpriteGlobals[3] = Sprite.phaseStep;
            savedSpriteGlobals[4] = Sprite.phaseCount;
            savedSpriteGlobals[5] = Sprite.bossHits;
            savedSpriteGlobals[6] = Sprite.bossTimer;
            savedSpriteGlobals[7] = Sprite.bossState;
            savedMode = mode;
            savedPreviousMode = previousMode;
            savedHealth = gameVars[9];
            savedEnergy = gameVars[10];
            savedSelectedZone = selectedZone;
            savedCameraMode = cameraMode;
            for (int i = 0; i < gameVars[0]; i++) {
                // Type-1 sprites are not saved.
                if (sprites[i] != null && sprites[i].type != 1) {
                    savedSprites[savedCount] = sprites[i].saveState();
                    savedCount++;
                }
            }
            savedSprites[550] = player.saveState();
            return true;
        }
        return false;
    }

    /**
     * Called after a failure, so a restart from the checkpoint begins with full health and energy.
     */
    private static void resetSavedHealth() {
        savedHealth = 100;
        savedEnergy = 100;
    }

    /**
     * Returns {width + 10, height + 6, 0} as a padded box size for the text.
     */
    static int[] measureText(FontSet font, String text) {
        int[] size = new int[3];
        font.measure(text);
        size[0] = FontSet.measuredWidth + 10;
        size[1] = FontSet.measuredHeight + 6;
        return size;
    }

    /**
     * While a message is active, its box height is measured with a null Graphics and the box is
     * placed by gameVars[32]. On expiry, pending outcomes fire in order: a staged win, then a
     * failure page (text 122, where confirm restores the checkpoint and back returns to the main
     * menu), then a requested pause menu.
     */
    private static void drawMessage(Graphics graphics) {
        if (gameTimers[4] > nowMs) {
            int boxHeight = fontSet.drawWrapped(null, gameStrings[4], 0, 0, 85, -1, -1, -1, 20, 1, true) + fontHeight;
            if (gameVars[32] == 0) {
                drawGradient(graphics, 14, 116 - boxHeight - fontHeight * 2 - 8, 100, boxHeight, 0, 0, 16777215, false, true);
                fontSet.drawWrapped(graphics, gameStrings[4], 64, 116 - boxHeight - fontHeight - (fontHeight >> 1) - 8, 85, -1, -1, -1, 1, 0, true);
            } else if (gameVars[32] == 1) {
                drawGradient(graphics, 14, 58 - (boxHeight >> 1) - fontHeight, 100, boxHeight, 0, 0, 16777215, false, true);
                fontSet.drawWrapped(graphics, gameStrings[4], 64, 58 - (boxHeight >> 1) - (fontHeight >> 1), 85, -1, -1, -1, 1, 0, true);
            } else if (gameVars[32] == 2) {
                drawGradient(graphics, 14, fontHeight + 5, 100, boxHeight, 0, 0, 16777215, false, true);
                fontSet.drawWrapped(graphics, gameStrings[4], 64, (fontHeight >> 1) + 5, 85, -1, -1, -1, 1, 0, true);
            }
            // A warning frame blinks every third frame while the listed conditions hold.
            if ((flags[23] && !flags[6] && gameVars[46] < 100 && !flags[11] || flags[23] && stage == 10) && frameCounter % 3 == 0) {
                Sprite.sheets[11].paintFrame(graphics, 76, 64, 58, 0, 0, 0);
                return;
            }
        } else {
            if (flags[10]) {
                flags[10] = false;
                completeLevel();
                return;
            }
            if (flags[11]) {
                menuState[0] = 14;
                flags[11] = false;
                gameVars[69] = 122;
                menuState[9] = 10;
                menuState[10] = 22;
                return;
            }
            if (flags[26]) {
                flags[26] = false;
                menuState[0] = 11;
            }
        }
    }

    /**
     * Stops play input (flags[2]), plays the failure sound once, resets the saved health for the
     * restart, and shows text textId centred for 3 seconds. drawMessage opens the failure page
     * when the message expires.
     */
    private static void failLevel(int textId) {
        flags[2] = false;
        if (!flags[11]) {
            playSound(15);
            flags[11] = true;
        }
        resetSavedHealth();
        showMessage(getText(textPackB, textId), 3000L, 1);
    }

    /**
     * Reports the stage's failure condition: flags[12] in stages 1 and 2, health at or below 0
     * elsewhere. Combo 4 (comboDone[4]) disables the check. Once failLevel has set flags[11], this
     * returns false, so a failure is handled only once.
     */
    private static boolean checkLevelFailed(int stageId) {
        if (comboDone[4]) {
            flags[12] = false;
            return false;
        }
        boolean failed = false;
        if (flags[11]) {
            return false;
        }
        switch (stageId) {
            case 1:
            case 2:
                if (flags[12] && !flags[11]) {
                    exitReason = 1;
                    Sprite.player.setAction(4);
                    failed = true;
                }
                break;
            default:
                if (gameVars[9] <= 0) {
                    failed = true;
                    exitReason = 5;
                }
                break;
        }
        return failed;
    }

    /**
     * True while flags[0] is set and the item is 5 or 0, or the item is 1 on nine of every ten
     * frames. The game then runs only persistent scripts.
     */
    static boolean limitScripts() {
        if (flags[0] && (gameVars[8] == 5 || gameVars[8] == 0 || gameVars[8] == 1 && frameCounter % 10 != 0)) {
            return true;
        }
        return false;
    }

    /**
     * Draws layers in this order: map, sprites, letterbox, teleport or flash effects (only with no
     * menu open), HUD, boss bar in play, timed icon overlay, then full-screen black (flags[16]) or
     * a black/white strobe (flags[28] or [36]).
     */
    private static void drawGame(Graphics graphics) {
        drawMap(graphics);
        drawSprites(graphics);
        drawCinemaBars(graphics);
        if (menuState[0] == 0) {
            drawTeleportEffect(graphics);
        }
        drawHud(graphics);
        if (0 == mode && isPlaying()) {
            drawBossBar(graphics);
        }
        if (gameTimers[3] > nowMs && frameCounter % 8 != 0) {
            Sprite.sheets[11].paintFrame(graphics, 56 + gameVars[20], 64, 58, 0, 0, 0);
        }
        if (flags[16]) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 116);
        }
        if (flags[28] || flags[36]) {
            if (frameCounter % 2 == 0) {
                graphics.setColor(16777215);
            } else {
                graphics.setColor(0);
            }
            graphics.fillRect(0, 0, 128, 116);
        }
    }

    /**
     * Draws a ring of diameter gameVars[14] around the player. With flags[3] it grows by 50 per
     * frame when flags[0] is set and shrinks otherwise; either way it ends with a white flash, and
     * the shrinking case also clears flags[3]. flags[4] and flags[5] show a fixed 58-pixel ring at
     * the screen centre whose spokes rotate 10 degrees per frame in opposite directions through
     * gameVars[13].
     */
    private static void drawTeleportEffect(Graphics graphics) {
        if (flags[3] && gameVars[14] < 116 || flags[4] || flags[5]) {
            int x = Sprite.player.posX + camX >> 8;
            int y = Sprite.player.posY + camY >> 8;
            if (flags[4]) {
                gameVars[13] += 10;
                gameVars[14] = 58;
                x = 64;
                y = 58;
            } else if (flags[5]) {
                gameVars[13] -= 10;
                gameVars[14] = 58;
                x = 64;
                y = 58;
            } else {
                gameVars[13] = 0;
            }
            int left = x - (gameVars[14] >> 1);
            int top = y - (gameVars[14] >> 1);
            graphics.setColor(10079487);
            graphics.drawArc(left - 1, top - 1, gameVars[14] + 2, gameVars[14] + 2, 0, 360);
            graphics.drawArc(left - 1, top - 1, gameVars[14] + 1, gameVars[14] + 1, 0, 360);
            graphics.drawArc(left, top, gameVars[14] + 1, gameVars[14] + 1, 0, 360);
            graphics.setColor(3381759);
            graphics.drawArc(left, top, gameVars[14], gameVars[14], 0, 360);
            graphics.setColor(13434879);
            graphics.drawArc(left - 2, top - 2, gameVars[14] + 4, gameVars[14] + 4, 0, 360);
            graphics.fillArc(left + 20, top + 20, gameVars[14] - 40, gameVars[14] - 40, Math.abs((60 - gameVars[13]) % 360), 4);
            graphics.fillArc(left + 30, top + 30, gameVars[14] - 60, gameVars[14] - 60, Math.abs((-gameVars[13] >> 1) % 360), 4);
            graphics.setColor(3381759);
            graphics.fillArc(left + 20, top + 20, gameVars[14] - 40, gameVars[14] - 40, Math.abs((60 - gameVars[13]) % 360) + 1, 2);
            graphics.fillArc(left + 30, top + 30, gameVars[14] - 60, gameVars[14] - 60, Math.abs((-gameVars[13] >> 1) % 360) + 1, 2);
            spriteSheets[2].paintFrame(graphics, 0, x, y - (gameVars[14] >> 1), 0, 0, 0);
            spriteSheets[2].paintFrame(graphics, 1, x + (gameVars[14] >> 1), y, 0, 0, 0);
            spriteSheets[2].paintFrame(graphics, 2, x, y + (gameVars[14] >> 1), 0, 0, 0);
            spriteSheets[2].paintFrame(graphics, 3, x - (gameVars[14] >> 1), y, 0, 0, 0);
            if (flags[0]) {
                gameVars[14] += 50;
                if (gameVars[14] >= 116) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 116);
                }
            } else {
                gameVars[14] -= 50;
                if (gameVars[14] < 0) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 128, 116);
                    flags[3] = false;
                }
            }
        }
        if (flags[24]) {
            drawFlashEffect(graphics);
        }
    }

    /**
     * Full-screen text 135 from textPackB, painted on a full redraw.
     */
    private static void drawDemoScreen() {
        if (redrawFlag) {
            gfx.setColor(0);
            setClip(gfx, 0, 0, 128, 116);
            gfx.fillRect(0, 0, 128, 116);
            fontSet.drawWrapped(gfx, getText(textPackB, 135), 64, 58, 100, -1, -1, -1, 3, 0, true);
        }
    }

    static final boolean isPlaying() {
        if (menuState[0] == 0) {
            return true;
        }
        return false;
    }

    /**
     * Step 0 loads the splash image and the font, reads saved settings and starts a 3.5-second
     * timer. Step 1 then moves to the loading screen with the menu as target. Step 2 draws the
     * image centred, and step 3 drops it.
     */
    private static void splashScreen(int step) {
        switch (step) {
            case 0:
                {
                    images = new Image[1];
                    images[0] = Image.createImage(loadResource(0, false), 0, 343);
                    screenTime = 0L;
                    fontSet = createFontSet(1, 3, true);
                    accessRecordStore(false);
                    splashStart = System.currentTimeMillis();
                    return;
                }
            case 1:
                if (System.currentTimeMillis() - splashStart > 3500L) {
                    changeScreen(98, 3);
                    return;
                }
                break;
            case 2:
                setClip(gfx, 0, 0, 128, 116);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 128, 116);
                if (images != null && images[0] != null) {
                    gfx.drawImage(images[0], 64, 58, 3);
                    return;
                }
                break;
            case 3:
                images[0] = null;
                break;
            default:
                return;
        }
    }

    /**
     * Step 1 advances loading by one step per frame. When loading is done it switches to the
     * target at once, or after any key when a title is shown.
     */
    private static void loadingScreen(int step) {
        switch (step) {
            case 0:
                initLoadingScreen();
                stopSound();
                return;
            case 1:
                if (!progressDone) {
                    stepLoading();
                }
                if (progressDone) {
                    if (showTitle) {
                        if (keysDown != 0) {
                            changeScreen(screenId, 0);
                            return;
                        }
                        break;
                    }
                    changeScreen(screenId, 0);
                    return;
                }
                break;
            case 2:
                drawLoadingScreen(gfx, false);
                break;
            case 3:
                return;
            case 6:
                return;
            case 7:
                return;
            default:
                return;
        }
    }

    /**
     * Hands control to Navigator. Step 0 saves settings if musicUnlocked was set (clearing it),
     * silences sound and opens Navigator. Step 1 translates key masks into the codes
     * Navigator.handleKey expects, and a true result returns to the main menu.
     */
    private static void navigatorScreen(int step) {
        switch (step) {
            case 0:
                if (musicUnlocked) {
                    musicUnlocked = false;
                    accessRecordStore(true);
                }
                stopSound();
                leftSoftLabel = -1;
                rightSoftLabel = -1;
                Navigator.open(getText(textPackA, 92));
                return;
            case 1:
                {
                    int key = 0;
                    if (keysDown != 0) {
                        if ((keysDown & 0x4004) > 0) {
                            key = 21;
                        } else if ((keysDown & 0x20100) > 0) {
                            key = 32;
                        } else if ((keysDown & 0x8010) > 0) {
                            key = 23;
                        } else if ((keysDown & 0x10040) > 0) {
                            key = 24;
                        } else if ((keysDown & 0x1000) > 0) {
                            key = 26;
                        } else if ((keysDown & 0x42020) > 0) {
                            key = 25;
                        } else if ((keysDown & 0x400) > 0) {
                            key = 11;
                        }
                    }
                    if (Navigator.handleKey(key)) {
                        skipIntro = true;
                        changeScreen(98, 3);
                        restoreMenuSelection = true;
                        return;
                    }
                    break;
                }
            case 2:
                Navigator.paint(gfx);
                break;
            case 3:
            case 6:
            case 7:
                break;
            default:
                return;
        }
    }

    /**
     * Menu screen. In step 1, each two-digit state of menuState[0] sets up a page and falls
     * through into its one-digit running state. Step 2 draws the running state, and step 8 loads
     * menu resources over progress 0..5.
     */
    private static void menuScreen(int step) {
        done: switch (step) {
            case 0:
                leftSoftLabel = -1;
                rightSoftLabel = -1;
                mapBuffer = null;
                releaseSounds();
                initSounds();
                // With skipIntro the main menu opens directly; otherwise the intro pages run
                // first.
                if (skipIntro) {
                    menuState[0] = 31;
                } else {
                    menuState[0] = 39;
                }
                menuVisibleRows = 3;
                return;
            case 1:
                switch (menuState[0]) {
                    // Generic two-choice dialog with title gameVars[0] and message gameVars[1],
                    // cursor on the second choice; confirm moves to menuState[8]. Without a
                    // message (gameVars[1] == -1), the back key and the left label are disabled.
                    case 30:
                        leftSoftLabel = 9;
                        rightSoftLabel = 13;
                        resetMenu();
                        menuState[3] = 2;
                        menuState[1] = 1;
                        menuState[0] = 0;
                        if (gameVars[1] == -1) {
                            leftSoftLabel = -1;
                        }
                    case 0:
                        updateMenuNavigation(menuVisibleRows);
                        if ((keysDown & 0x42020) > 0) {
                            menuState[0] = menuState[8];
                            // Sound question: the first choice turns sound on and the second turns
                            // it off; both continue to state 32.
                            if (menuState[8] == 32) {
                                switch (menuState[1]) {
                                    case 0:
                                        soundOn = true;
                                        break;
                                    case 1:
                                        soundOn = false;
                                        break done;
                                    default:
                                        break done;
                                }
                            } else if (menuState[8] == 61 && menuState[1] == 1) {
                                // New game over existing progress: the second choice cancels back
                                // to the main menu.
                                menuState[0] = 31;
                                break done;
                            }
                        } else if ((keysDown & 0x1000) > 0 && gameVars[1] != -1) {
                            restoreMenuSelection = true;
                            menuState[0] = 31;
                            break done;
                        }
                        break;
                    // Main menu setup: 8 items, minus one for each locked item. menuState[4]
                    // mirrors the sound state for the sound row.
                    case 31:
                        playSound(1);
                        leftSoftLabel = -1;
                        rightSoftLabel = 13;
                        resetMenu();
                        menuState[3] = 8;
                        if (soundOn) {
                            menuState[4] = 0;
                        } else {
                            menuState[4] = 1;
                        }
                        menuState[6] = 2;
                        if (!flags[0]) {
                            menuState[3]--;
                        }
                        if (!flags[1]) {
                            menuState[3]--;
                        }
                        if (!flags[2]) {
                            menuState[3]--;
                        }
                        menuState[0] = 1;
                    case 1:
                        {
                            updateMenuNavigation(menuVisibleRows);
                            checkCheats();
                            // Turns the visible row into a logical item by re-inserting hidden
                            // items. With flags[0] false, visible row 1 becomes item 2.
                            int item = menuState[1] + menuState[2];
                            if (!flags[0] && item >= 1) {
                                item++;
                            }
                            if (!flags[1] && item >= 2) {
                                item++;
                            }
                            if (!flags[2] && item >= 3) {
                                item++;
                            }
                            if ((keysDown & 0x42020) > 0) {
                                restoreMenuSelection = false;
                                menuSelection[0] = 0;
                                menuSelection[1] = menuState[2];
                                stopSound();
                                switch (item) {
                                    // Item 0 starts a new game, asking first (title 22, message
                                    // 119) when progress exists. Item 1 continues, 2 opens level
                                    // select, 3 the navigator, 4 toggles sound in place, 5 and 6
                                    // open text pages, and 7 asks to exit.
                                    case 0:
                                        if (maxLevel != 0) {
                                            menuState[0] = 30;
                                            menuState[8] = 61;
                                            gameVars[0] = 22;
                                            gameVars[1] = 119;
                                            break;
                                        }
                                        menuState[0] = 61;
                                        break;
                                    case 1:
                                        menuState[0] = 34;
                                        break;
                                    case 2:
                                        {
                                            int selection = flags[0] ? item : item - 1;
                                            // menuSelection[0] stores the visible row, undoing the
                                            // same hidden-item shifts, so resetMenu can restore
                                            // the highlight.
                                            menuSelection[0] = (byte) selection;
                                            menuState[0] = 33;
                                            break;
                                        }
                                    case 3:
                                        {
                                            int selection = flags[0] ? item : item - 1;
                                            int adjusted = flags[1] ? selection : selection - 1;
                                            menuSelection[0] = (byte) adjusted;
                                            changeScreen(98, 7);
                                            break;
                                        }
                                    case 4:
                                        {
                                            int selection = flags[0] ? item : item - 1;
                                            int adjusted = flags[1] ? selection : selection - 1;
                                            int finalSelection = flags[2] ? adjusted : adjusted - 1;
                                            menuSelection[0] = (byte) finalSelection;
                                            menuState[4]--;
                                            soundOn = !soundOn;
                                            if (menuState[4] < 0) {
                                                menuState[4] += menuState[6];
                                            }
                                            redrawFlag = true;
                                            dirtyFlag = true;
                                            if (soundOn) {
                                                playSound(1);
                                                break;
                                            }
                                            stopSound();
                                            break;
                                        }
                                    case 5:
                                        {
                                            int selection = flags[0] ? item : item - 1;
                                            int adjusted = flags[1] ? selection : selection - 1;
                                            int finalSelection = flags[2] ? adjusted : adjusted - 1;
                                            menuSelection[0] = (byte) finalSelection;
                                            menuState[0] = 37;
                                            break;
                                        }
                                    case 6:
                                        {
                                            int selection = flags[0] ? item : item - 1;
                                            int adjusted = flags[1] ? selection : selection - 1;
                                            int finalSelection = flags[2] ? adjusted : adjusted - 1;
                                            menuSelection[0] = (byte) finalSelection;
                                            menuState[0] = 38;
                                            break;
                                        }
                                    case 7:
                                        {
                                            int selection = flags[0] ? item : item - 1;
                                            int adjusted = flags[1] ? selection : selection - 1;
                                            int finalSelection = flags[2] ? adjusted : adjusted - 1;
                                            menuSelection[0] = (byte) finalSelection;
                                            menuState[0] = 30;
                                            menuState[8] = 60;
                                            gameVars[0] = 29;
                                            gameVars[1] = 20;
                                            break done;
                                        }
                                    default:
                                        break done;
                                }
                            }
                            break;
                        }
                    // Title screen with music 0; any key returns to the main menu.
                    case 32:
                        playSound(0);
                        leftSoftLabel = -1;
                        rightSoftLabel = -1;
                        resetMenu();
                        menuState[0] = 2;
                    case 2:
                        if (keysDown != 0) {
                            menuState[0] = 31;
                            break done;
                        }
                        break;
                    case 33:
                        leftSoftLabel = 9;
                        rightSoftLabel = 13;
                        resetMenu();
                        // Lists levelIds in order, up to maxLevel entries and at most 8. Confirm
                        // starts the chosen level through the loading screen.
                        menuState[3] = (byte) (maxLevel > levelIds.length ? levelIds.length : maxLevel);
                        menuState[0] = 3;
                    case 3:
                        updateMenuNavigation(menuVisibleRows);
                        if ((keysDown & 0x42020) > 0) {
                            stage = levelIds[menuState[1] + menuState[2]];
                            levelIndex = menuState[1] + menuState[2];
                            changeScreen(98, 6);
                            break done;
                        }
                        if ((keysDown & 0x1000) > 0) {
                            restoreMenuSelection = true;
                            menuState[0] = 31;
                        }
                        break;
                    case 34:
                        menuState[0] = 4;
                    case 4:
                        // Continue starts levelPick, which is one-based, so it must be at least 1
                        // here.
                        selectedLevel = levelPick - 1;
                        stage = levelIds[selectedLevel];
                        levelIndex = selectedLevel;
                        changeScreen(98, 6);
                        break done;
                    // Options page: confirm on row 0 toggles sound, rows wrap by modular stepping,
                    // and back saves the settings.
                    case 36:
                        if (soundOn) {
                            menuState[4] = 0;
                        } else {
                            menuState[4] = 1;
                        }
                        leftSoftLabel = 9;
                        rightSoftLabel = 13;
                        resetMenu();
                        menuState[3] = 2;
                        menuState[6] = 2;
                        menuState[0] = 6;
                    case 6:
                        if ((keysDown & 0x42020) > 0 && menuState[1] == 0) {
                            menuState[4]--;
                            soundOn = !soundOn;
                            if (menuState[4] < 0) {
                                menuState[4] += menuState[6];
                            }
                            redrawFlag = true;
                            dirtyFlag = true;
                            if (soundOn) {
                                playSound(2);
                            }
                        }
                        if ((keysDown & 0x4004) > 0) {
                            menuState[1]--;
                            if (menuState[1] < 0) {
                                menuState[1] += menuState[3];
                            }
                            redrawFlag = true;
                            dirtyFlag = true;
                        }
                        if ((keysDown & 0x20100) > 0) {
                            menuState[1]++;
                            if (menuState[1] >= menuState[3]) {
                                menuState[1] -= menuState[3];
                            }
                            redrawFlag = true;
                            dirtyFlag = true;
                        }
                        if ((keysDown & 0x1000) > 0) {
                            restoreMenuSelection = true;
                            accessRecordStore(true);
                            menuState[0] = 31;
                            break done;
                        }
                        break;
                    case 37:
                        leftSoftLabel = 9;
                        rightSoftLabel = -1;
                        resetMenu();
                        // Help has 5 pages. The about pages below have 21, and the version is
                        // substituted into their first page.
                        menuState[6] = 5;
                        menuState[0] = 7;
                    case 7:
                        updatePageNavigation();
                        if ((keysDown & 0x1000) > 0) {
                            restoreMenuSelection = true;
                            menuState[0] = 31;
                            break done;
                        }
                        break;
                    case 38:
                        leftSoftLabel = 9;
                        rightSoftLabel = -1;
                        resetMenu();
                        menuState[6] = 21;
                        menuState[0] = 8;
                    case 8:
                        updatePageNavigation();
                        if ((keysDown & 0x1000) > 0) {
                            restoreMenuSelection = true;
                            menuState[0] = 31;
                            break done;
                        }
                        break;
                    case 39:
                        gameVars[2] = 60;
                        menuState[0] = 9;
                        leftSoftLabel = 116;
                        rightSoftLabel = -1;
                    case 9:
                        // Each intro page lasts 30 frames, because the counter drops by two per
                        // frame; key 0x1000 jumps to the next page. After page 2 the sound
                        // question opens with no message, so it has no back key.
                        redrawFlag = true;
                        if ((keysDown & 0x1000) > 0) {
                            if (introStep < 2) {
                                introStep++;
                                gameVars[2] = 60;
                            } else {
                                gameVars[2] = 0;
                            }
                        } else {
                            gameVars[2]--;
                        }
                        if (gameVars[2] > 0) {
                            gameVars[2]--;
                            break done;
                        }
                        if (introStep < 2) {
                            introStep++;
                            gameVars[2] = 60;
                            break done;
                        }
                        menuState[0] = 30;
                        menuState[8] = 32;
                        gameVars[0] = 18;
                        gameVars[1] = -1;
                        break done;
                    case 60:
                        // Exit dialog: the second choice returns to the main menu, and the first
                        // toggles gameFlags bit 1, which ends the run loop.
                        if (menuState[1] + menuState[2] == 1) {
                            menuState[0] = 31;
                            restoreMenuSelection = true;
                            break done;
                        }
                        gameFlags ^= 1;
                        break done;
                    case 61:
                        {
                            // A new game resets progress to the first level, saves it and starts
                            // levelIds[0].
                            levelPick = 1;
                            maxLevel = 1;
                            accessRecordStore(true);
                            stage = levelIds[0];
                            levelIndex = 0;
                            changeScreen(98, 6);
                            break done;
                        }
                    default:
                        break;
                }
                return;
            case 2:
                switch (menuState[0]) {
                    case -1:
                        setClip(gfx, 0, 0, 128, 116);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 128, 116);
                        break;
                    case 0:
                        drawConfirmMenu(gfx, gameVars[0], gameVars[1]);
                        break;
                    case 1:
                        drawMenu(gfx, menuVisibleRows, 21, true);
                        break;
                    case 2:
                        if (redrawFlag) {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 128, 116);
                            gfx.drawImage(images[1], 64, 116, 33);
                            gfx.drawImage(images[0], 64, 0, 17);
                        }
                        // The prompt shows on 6 of every 10 frames. On the other frames the
                        // background is redrawn under a clip to erase it.
                        if (frameCounter % 10 > 3) {
                            fontSet.drawString(gfx, getText(textPackA, 15), 64, 58, 1);
                            break;
                        }
                        setClip(gfx, 0, 55, 128, fontHeight + 3);
                        gfx.drawImage(images[1], 64, 116, 33);
                        break;
                    case 3:
                        drawMenu(gfx, menuVisibleRows, 33, true);
                        break;
                    case 6:
                        {
                            if (redrawFlag) {
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 128, 116);
                                gfx.drawImage(images[0], 64, 0, 17);
                                drawFrameBand(gfx, 0, 32, 128, fontHeight + 8, 1);
                                fontSet.drawString(gfx, getText(textPackA, 30), 64, 37, 1);
                            }
                            // Options list; row 0 carries the sound on/off suffix.
                            int textId = 31 + menuState[2];
                            for (int row = 0; row < menuState[3]; row++) {
                                int rowY = 58 + (row + 1) * (fontHeight + 4 + 2);
                                if (row == menuState[1]) {
                                    drawSelectionBar(gfx, rowY, fontSet.stringWidth(getText(textPackA, textId)) + 20);
                                } else if (dirtyFlag && row == menuState[7]) {
                                    gfx.setColor(0);
                                    gfx.fillRect(32, rowY, 64, fontHeight);
                                    if (row == 0) {
                                        fontSet.drawString(gfx, new StringBuffer().append(getText(textPackA, textId))
                                                .append(soundOn ? getText(textPackA, 117) : getText(textPackA, 118)).toString(), 64, rowY, 1);
                                    } else {
                                        fontSet.drawString(gfx, getText(textPackA, textId), 64, rowY, 1);
                                    }
                                }
                                if (redrawFlag || row == menuState[1]) {
                                    if (row == 0) {
                                        fontSet.drawString(gfx, new StringBuffer().append(getText(textPackA, textId))
                                                .append(soundOn ? getText(textPackA, 117) : getText(textPackA, 118)).toString(), 64, rowY, 1);
                                    } else {
                                        fontSet.drawString(gfx, getText(textPackA, textId), 64, rowY, 1);
                                    }
                                }
                                textId++;
                            }
                            break;
                        }
                    case 7:
                        drawTextPage(gfx, 5, 54, true, 78);
                        break;
                    case 8:
                        drawTextPage(gfx, 21, 61, true, 78);
                        break;
                    case 9:
                        if (redrawFlag) {
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 128, 116);
                            fontSet.drawParagraph(gfx, getText(textPackA, 126 + introStep - 1), 64, 58, 3);
                            drawSoftLabels(gfx);
                        }
                        break;
                    default:
                        break;
                }
                drawSoftLabels(gfx);
                redrawFlag = false;
                dirtyFlag = false;
                return;
            case 3:
                break;
            case 6:
                // Resuming on one of these confirm dialogs puts the cursor back on the second
                // choice.
                if (0 == menuState[0] && (gameVars[0] == 22 || gameVars[0] == 29 || gameVars[0] == 18)) {
                    menuState[1] = 1;
                }
                break;
            case 7:
                return;
            case 8:
                // Menu loading steps: 1 allocates the small per-screen arrays and loads both text
                // tables once, 2 sets font metrics, 3 decodes the images, 4 loads the two menu
                // tunes, and 5 derives the unlock flags.
                switch (progress) {
                    case 0:
                        break done;
                    case 1:
                        spriteSheets = new FontSet[1];
                        images = new Image[4];
                        menuState = new byte[9];
                        for (int i = 0; i < 9; i++) {
                            menuState[i] = -1;
                        }
                        if (menuSelection == null) {
                            menuSelection = new byte[2];
                        }
                        gameVars = new int[3];
                        flags = new boolean[4];
                        if (textPackA == null) {
                            textPackA = loadResource(7, true);
                            textPackB = loadResource(129, true);
                            break done;
                        }
                        break;
                    case 2:
                        fontHeight = 7;
                        fontWidth = 8;
                        break done;
                    case 3:
                        images[0] = Image.createImage(loadResource(3, false), 0, 1958);
                        images[1] = Image.createImage(loadResource(4, false), 0, 3307);
                        // Slot 3 shares the background image.
                        images[3] = images[1];
                        if (musicUnlocked) {
                            images[2] = Image.createImage(loadResource(6, false), 0, 220);
                            break done;
                        }
                        break;
                    case 4:
                        soundCount = 3;
                        soundData = new byte[3][];
                        soundData[0] = loadResource(130, false);
                        soundData[1] = loadResource(131, false);
                        break done;
                    case 5:
                        // [0] shows continue when progress exists, [1] level select from two
                        // unlocked levels, [2] the navigator item with hasFullUnlock, and [3] the
                        // badge when musicUnlocked.
                        flags[0] = maxLevel != 0 && levelPick != 0;
                        flags[1] = maxLevel >= 2;
                        flags[2] = hasFullUnlock;
                        flags[3] = musicUnlocked;
                        break;
                    default:
                        break;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Game screen. Step 1 runs either play (menuState[0] 0, switching on mode) or one of the
     * in-game menu states. Step 2 draws, step 3 frees everything level-related, and step 8 loads a
     * level over progress 0..100.
     */
    private static void gameScreen(int step) {
        done: switch (step) {
            case 0:
                leftSoftLabel = -1;
                rightSoftLabel = -1;
                releaseSounds();
                initSounds();
                menuVisibleRows = 7;
                return;
            case 1:
                switch (menuState[0]) {
                    case 0:
                        // The game clock advances only during play.
                        nowMs += frameDelta;
                        collectVisibleSprites();
                        // Key 0x2000 (keyCode -22) opens the pause menu.
                        if ((keysDown & 0x2000) > 0) {
                            menuState[0] = 11;
                            stopSound();
                            return;
                        }
                        switch (mode) {
                            case 0:
                                checkCheats();
                                updateSprites();
                                // A random spawn is tried every second frame, unless one of the
                                // listed conditions holds or Sprite.trySpawn already spawned
                                // something.
                                if ((stage != 1 && stage != 2 || !flags[13]) && (stage != 6 || Sprite.phase != 17 || !flags[0]) && frameCounter % 2 == 0
                                        && gameVars[8] != 5 && !flags[32] && !Sprite.trySpawn(flags[0] ? -1 : 0)) {
                                    Sprite.spawnRandom();
                                }
                                // No scripts run while a failure is pending.
                                if (!flags[11]) {
                                    if (!limitScripts()) {
                                        runBackgroundScripts();
                                    } else {
                                        runPersistentScripts();
                                    }
                                }
                                if (flags[31]) {
                                    Sprite.applyCurrent(1);
                                }
                                if (checkLevelFailed(stage)) {
                                    failLevel(exitReason);
                                    break;
                                }
                                break done;
                            case 1:
                                runBackgroundScripts();
                                // Header dialog: 0x40020 advances the text, and 0x1000 closes it
                                // and requests a skip. Once it is closed, the cutscene resumes in
                                // mode 3.
                                if ((keysDown & 0x40020) > 0) {
                                    advanceDialog();
                                } else if ((keysDown & 0x1000) > 0) {
                                    flags[37] = false;
                                    skipRequested = true;
                                }
                                if (!flags[37] && mode != 6 && mode != 5) {
                                    setMode(3);
                                    break;
                                }
                                break done;
                            case 2:
                                break;
                            case 3:
                                runBackgroundScripts();
                                updateCutscene();
                                if (checkLevelFailed(stage)) {
                                    failLevel(exitReason);
                                    break;
                                }
                                break done;
                            case 4:
                                finishCutscene();
                                break;
                            case 5:
                                runBackgroundScripts();
                                if ((keysDown & 0x40020) > 0) {
                                    advanceDialog();
                                } else if ((keysDown & 0x1000) > 0) {
                                    flags[38] = false;
                                    skipRequested = true;
                                }
                                if (!flags[38] && mode != 6 && mode != 1) {
                                    setMode(3);
                                }
                                break done;
                            default:
                                break done;
                        }
                        break;
                    // Pause menu with 7 rows: resume, restart from checkpoint (only with
                    // flags[21]), restart level, sound toggle, help, main menu and exit. Restart,
                    // main menu and exit ask for confirmation on the message page (state 14).
                    case 11:
                        menuState[1] = 0;
                        menuState[2] = 0;
                        menuState[3] = 7;
                        dirtyFlag = true;
                        redrawFlag = true;
                        leftSoftLabel = 9;
                        rightSoftLabel = 13;
                        menuState[0] = 1;
                    case 1:
                        updateMenuNavigation(menuVisibleRows);
                        if ((keysDown & 0x42020) > 0) {
                            switch (menuState[1] + menuState[2]) {
                                case 0:
                                    menuState[0] = 10;
                                    break;
                                case 1:
                                    if (flags[21]) {
                                        gameVars[69] = 123;
                                        menuState[9] = 10;
                                        menuState[10] = 1;
                                        menuState[0] = 14;
                                        break;
                                    }
                                    break done;
                                case 2:
                                    gameVars[69] = 124;
                                    menuState[9] = 21;
                                    menuState[10] = 1;
                                    menuState[0] = 14;
                                    break;
                                case 3:
                                    soundOn = !soundOn;
                                    if (soundOn) {
                                        playSound(12);
                                        break;
                                    }
                                    break done;
                                case 4:
                                    menuState[0] = 15;
                                    break;
                                case 5:
                                    gameVars[69] = 120;
                                    menuState[9] = 22;
                                    menuState[10] = 1;
                                    menuState[0] = 14;
                                    break;
                                case 6:
                                    gameVars[69] = 121;
                                    menuState[9] = 23;
                                    menuState[10] = 1;
                                    menuState[0] = 14;
                                    break done;
                                default:
                                    break done;
                            }
                        } else if ((keysDown & 0x1000) > 0) {
                            menuState[0] = 10;
                            break done;
                        }
                        break;
                    // Message page: 0x2000 confirms into menuState[9] and 0x1000 backs out into
                    // menuState[10]. Text 125 cannot be confirmed without hasFullUnlock. A confirm
                    // target of 10 restores the checkpoint instead; restoreCheckpoint overwrites
                    // menuState, so the next state comes from the saved copy.
                    case 14:
                        dirtyFlag = true;
                        redrawFlag = true;
                        menuState[0] = 4;
                    case 4:
                        if ((keysDown & 0x2000) > 0 && (gameVars[69] != 125 || hasFullUnlock)) {
                            if (menuState[9] == 10) {
                                stopSound();
                                restoreCheckpoint();
                                break done;
                            }
                            menuState[0] = menuState[9];
                            dirtyFlag = true;
                            redrawFlag = true;
                            break done;
                        }
                        if ((keysDown & 0x1000) > 0) {
                            menuState[0] = menuState[10];
                            dirtyFlag = true;
                            redrawFlag = true;
                            break done;
                        }
                        break;
                    case 15:
                        leftSoftLabel = 9;
                        rightSoftLabel = -1;
                        resetMenu();
                        menuState[6] = 5;
                        menuState[0] = 5;
                    case 5:
                        updatePageNavigation();
                        if ((keysDown & 0x1000) > 0) {
                            menuState[0] = 11;
                            break done;
                        }
                        break;
                    case 10:
                        // Keys pressed in the menu are dropped so they do not act in play.
                        clearKeys();
                        menuState[0] = 0;
                        dirtyFlag = true;
                        redrawFlag = true;
                        break done;
                    case 19:
                        {
                            // Level complete: unlocks the next level and saves. Confirm then loads
                            // the next level (unless the stage is 10), and back returns to the
                            // main menu.
                            if (levelIndex < levelIds.length - 1) {
                                rightSoftLabel = 10;
                            } else {
                                rightSoftLabel = -1;
                            }
                            leftSoftLabel = 9;
                            if (levelIndex < levelIds.length - 1) {
                                levelPick = levelIndex + 2;
                            }
                            if (levelIndex + 2 > maxLevel) {
                                maxLevel++;
                            }
                            accessRecordStore(true);
                            menuState[0] = 20;
                        }
                    case 20:
                        if (keysDown != 0) {
                            if ((keysDown & 0x42020) > 0) {
                                if (stage < 10) {
                                    levelIndex++;
                                    stage = levelIds[levelIndex];
                                    changeScreen(98, 6);
                                    break done;
                                }
                                break;
                            }
                            if ((keysDown & 0x1000) > 0) {
                                skipIntro = true;
                                changeScreen(98, 3);
                                break done;
                            }
                        }
                        break;
                    // Targets of the confirm page: 21 reloads the level, 22 goes to the main menu,
                    // 23 ends the run loop, and 24 opens the navigator.
                    case 21:
                        resumeSound = -1;
                        changeScreen(98, 6);
                        break done;
                    case 22:
                        skipIntro = true;
                        resumeSound = -1;
                        changeScreen(98, 3);
                        break done;
                    case 23:
                        gameFlags ^= 1;
                        break done;
                    case 24:
                        resumeSound = -1;
                        changeScreen(98, 7);
                        break done;
                    // Shown after the last level: confirm opens text 125, whose confirm goes to
                    // the navigator and whose back goes to the main menu.
                    case 30:
                        leftSoftLabel = -1;
                        rightSoftLabel = 10;
                        resetMenu();
                        dirtyFlag = true;
                        redrawFlag = true;
                        menuState[0] = 31;
                    case 31:
                        if ((keysDown & 0x42020) > 0) {
                            gameVars[69] = 125;
                            menuState[9] = 24;
                            menuState[10] = 22;
                            menuState[0] = 14;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (menuState[0]) {
                    case 0:
                        // The level music starts on the first drawn play frame after loading.
                        if (levelMusicPending) {
                            playSound(2);
                            levelMusicPending = false;
                        }
                        drawGame(gfx);
                        drawMessage(gfx);
                        if (flags[23] && stage == 10 && frameCounter % 3 == 0) {
                            Sprite.sheets[11].paintFrame(gfx, 47, 64, 58, 0, 0, 0);
                        }
                        // In play the soft keys show icons. In dialogs and cutscenes they show
                        // text labels, with the skip label only while skipping is allowed.
                        if (mode == 0) {
                            rightSoftLabel = 37;
                            leftSoftLabel = Sprite.canUseItem() ? 38 : -1;
                            drawSoftIcons(gfx);
                            break done;
                        }
                        if (mode != 3 && mode != 1 && mode != 5) {
                            break;
                        }
                        dirtyFlag = true;
                        redrawFlag = true;
                        rightSoftLabel = 115;
                        if (cutsceneSkippable) {
                            leftSoftLabel = 116;
                        } else {
                            leftSoftLabel = -1;
                        }
                        drawSoftLabels(gfx);
                        break done;
                    case 1:
                        {
                            if (redrawFlag) {
                                drawGame(gfx);
                                gfx.setColor(0);
                                gfx.fillRect(10, 1, 108, 100);
                                gfx.setColor(16777215);
                                gfx.drawRect(10, 1, 108, 100);
                            }
                            // Pause menu rows; row 3 is the sound toggle with its on/off suffix.
                            // With a 7-pixel font, rows start at y 20 with a 12-pixel pitch.
                            int[] textIds = {43, 44, 45, 31, 27, 46, 47};
                            fontSet.drawString(gfx, getText(textPackA, 42), 64, 6, 1);
                            for (int row = 0; row < 7; row++) {
                                int rowY = 58 - 7 * (fontHeight + 4 + 2) / 2 + row * (fontHeight + 4 + 2 - 1) + 7;
                                String text = getText(textPackA, textIds[row]);
                                if (row == 3) {
                                    text = new StringBuffer().append(text).append(getText(textPackA, soundOn ? 117 : 118)).toString();
                                }
                                if (row == menuState[1]) {
                                    gfx.setColor(selectionColors[frameCounter % 6]);
                                    gfx.fillRect(32, rowY + 1, 64, 3);
                                } else if (dirtyFlag && row == menuState[7]) {
                                    gfx.setColor(0);
                                    gfx.fillRect(19, rowY, 90, fontHeight);
                                    fontSet.drawString(gfx, text, 64, rowY, 1);
                                }
                                if (redrawFlag || row == menuState[1]) {
                                    // The sound row clears its own slot before drawing the bar and
                                    // text, because its text changes when sound is toggled.
                                    if (row == 3 && row == menuState[1]) {
                                        gfx.setColor(0);
                                        gfx.fillRect(32, rowY, 64, fontHeight);
                                        gfx.setColor(selectionColors[frameCounter % 6]);
                                        gfx.fillRect(32, rowY + 1, 64, 3);
                                    }
                                    fontSet.drawString(gfx, text, 64, rowY, 1);
                                }
                            }
                            if (redrawFlag) {
                                gfx.setColor(0);
                                gfx.fillRect(0, 106, 128, 10);
                            }
                            leftSoftLabel = 9;
                            rightSoftLabel = 13;
                            drawSoftLabels(gfx);
                            redrawFlag = false;
                            dirtyFlag = false;
                            break done;
                        }
                    case 4:
                        // Message page: text gameVars[69] on black. For text 125 without
                        // hasFullUnlock, only the left label is shown.
                        if (redrawFlag) {
                            if (gameVars[69] == 125) {
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 128, 116);
                            } else {
                                drawGame(gfx);
                                gfx.setColor(0);
                                gfx.fillRect(0, 0, 128, 116);
                            }
                            fontSet.drawWrapped(gfx, getText(textPackA, gameVars[69]), 64, 58, 100, -1, -1, -1, 3, 0, true);
                            if (redrawFlag) {
                                gfx.setColor(0);
                                gfx.fillRect(0, 106, 128, 10);
                            }
                            if (gameVars[69] == 125 && !hasFullUnlock) {
                                leftSoftLabel = 21;
                                rightSoftLabel = -1;
                            } else {
                                leftSoftLabel = 17;
                                rightSoftLabel = 16;
                            }
                            drawSoftLabels(gfx);
                        }
                        redrawFlag = false;
                        dirtyFlag = false;
                        break done;
                    case 5:
                        drawTextPage(gfx, 5, 54, false, 78);
                        drawSoftLabels(gfx);
                        redrawFlag = false;
                        dirtyFlag = false;
                        break done;
                    case 20:
                        drawLoadingScreen(gfx, true);
                        gfx.setClip(0, 0, 128, 116);
                        redrawFlag = true;
                        drawSoftLabels(gfx);
                        break done;
                    case 31:
                        drawDemoScreen();
                        drawSoftLabels(gfx);
                        redrawFlag = false;
                        dirtyFlag = false;
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                // Releases every level structure (sprites, script bindings, map and ring buffer)
                // before the next screen loads.
                Sprite.release();
                sprites = null;
                spriteInfo = null;
                spriteGroupMap = null;
                spriteIdMap = null;
                activeSpriteIds = null;
                spriteLinks = null;
                spriteTargets = null;
                spriteParents = null;
                spriteChildren = null;
                spriteLayerMap = null;
                spriteQueue = null;
                visibleSprites = null;
                boxSprites = null;
                Sprite.player = null;
                previousFocus = null;
                followSprite = null;
                focusSprite = null;
                savedSprites = null;
                scriptSprites = null;
                scriptCreatedSprites = null;
                Sprite.player = null;
                previousFocus = null;
                followSprite = null;
                focusSprite = null;
                savedSprites = null;
                scriptSprites = null;
                scriptCreatedSprites = null;
                player = null;
                unloadMap();
                mapBuffer = null;
                System.gc();
                break;
            case 6:
                return;
            case 7:
                // Pausing during play opens the pause menu on return, while the confirm page is
                // left as it is.
                if (menuState[0] == 0) {
                    menuState[0] = 11;
                }
                if (menuState[0] == 4) {
                    return;
                }
                break;
            case 8:
                // Level loading steps: 1 allocates all arrays and decides the eased camera; 2 to 5
                // read tile types, tile sets, the map, scripts and sprites from stageResources; 6
                // to 95 load sheets 0..89; 96 puts shared sheets into slots 85, 86, 88 and 89,
                // replacing what steps 91 to 95 loaded there; 97 arms the flash effect; 98 loads
                // sounds 3..16; 99 initialises the level and takes the first checkpoint; 100 saves
                // progress and queues the music.
                switch (progress) {
                    case 0:
                        break done;
                    case 1:
                        flags = new boolean[40];
                        spriteSheets = new FontSet[7];
                        images = new Image[2];
                        menuState = new byte[12];
                        gameVars = new int[71];
                        gameTimers = new long[5];
                        gameStrings = new String[8];
                        savedFlags = new boolean[40];
                        savedMenuState = new byte[12];
                        savedVars = new int[71];
                        savedTimers = new long[5];
                        savedStrings = new String[8];
                        savedHudSpriteIds = new int[4];
                        sprites = new Sprite[550];
                        spriteInfo = new short[550];
                        spriteGroupMap = new int[256];
                        activeSpriteIds = new int[64];
                        spriteLinks = new int[128];
                        spriteTargets = new int[128];
                        spriteParents = new int[128];
                        spriteChildren = new int[128];
                        spriteIdMap = new int[64];
                        spriteLayerMap = new int[256];
                        spriteQueue = new int[32];
                        visibleSprites = new Sprite[64];
                        boxSprites = new Sprite[32];
                        hudSpriteIds = new int[4];
                        player = new Sprite();
                        resetLevelState();
                        // flags[19] selects the eased camera for stages other than 0, 1, 2, 5 and
                        // 6.
                        if (stage != 0 && stage != 1 && stage != 2 && stage != 5 && stage != 6) {
                            flags[19] = true;
                            break done;
                        }
                        flags[19] = false;
                        break done;
                    case 2:
                        loadTileTypes(loadResource(stageResources[stage][0], false));
                        tileSetA = createFontSet(stageResources[stage][1], 1, false);
                        if (stageResources[stage][2] != -1) {
                            tileSetB = createFontSet(stageResources[stage][2], 1, false);
                            break done;
                        }
                        break;
                    case 3:
                        if (stageResources[stage][4] != -1) {
                            loadMap(loadResource(stageResources[stage][3], false), loadResource(stageResources[stage][4], false));
                            break done;
                        }
                        loadMap(loadResource(stageResources[stage][3], false), null);
                        break done;
                    case 4:
                        loadScripts(loadResource(stageResources[stage][5], false));
                        break done;
                    case 5:
                        loadSprites(loadResource(stageResources[stage][6], false));
                        break done;
                    case 96:
                        Sprite.sheets[85] = fontSet;
                        spriteSheets[4] = createFontSet(124, 1, false);
                        Sprite.sheets[86] = spriteSheets[4];
                        spriteSheets[2] = createFontSet(126, 1, false);
                        Sprite.sheets[88] = spriteSheets[2];
                        spriteSheets[3] = createFontSet(127, 1, false);
                        Sprite.sheets[89] = spriteSheets[3];
                        break done;
                    case 97:
                        resetBubbles();
                        break done;
                    case 98:
                        soundCount = 17;
                        soundData = new byte[17][];
                        soundData[3] = loadResource(134, false);
                        soundData[4] = loadResource(135, false);
                        soundData[5] = loadResource(136, false);
                        soundData[6] = loadResource(137, false);
                        soundData[7] = loadResource(138, false);
                        soundData[8] = loadResource(139, false);
                        soundData[9] = loadResource(140, false);
                        soundData[10] = loadResource(141, false);
                        soundData[12] = loadResource(142, false);
                        soundData[15] = loadResource(143, false);
                        // The last sound read closes the bank stream.
                        soundData[16] = loadResource(144, true);
                        break done;
                    case 99:
                        {
                            initLevel();
                            // State 10 is saved into the checkpoint, so a restore passes through
                            // the resume state, which clears keys before play continues.
                            menuState[0] = 10;
                            saveCheckpoint();
                            break done;
                        }
                    case 100:
                        {
                            levelPick = levelIndex + 1;
                            accessRecordStore(true);
                            levelMusicPending = true;
                            break done;
                        }
                    default:
                        {
                            Sprite.loadSheet(progress - 6);
                            break;
                        }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Resets timing, screen and progress fields; the first screen is the splash (2). hasFullUnlock
     * comes from Navigator.available, and musicUnlocked starts equal to it until the saved record
     * is read.
     */
    private static void initGame() {
        if (!navigatorReady) {
            Navigator.init();
            navigatorReady = true;
        }
        lastTime = System.currentTimeMillis();
        nowMs = 0L;
        frameIndex = 0;
        saveSlot = -1;
        maxLevel = 0;
        levelPick = 0;
        hasFullUnlock = Navigator.available;
        musicUnlocked = hasFullUnlock;
        lastScreen = -1;
        curScreen = 2;
        pendingScreen = -1;
        screenChange = false;
        firstFrame = true;
        frameCount = 0;
        screenTime = 0L;
        rngSeed = 0L;
    }

    /**
     * Does nothing when already paused. Otherwise it lets the screen react (step 7), remembers the
     * tune if isSoundPlaying estimates it still runs, then stops sound and drops keys.
     */
    public static void pause() {
        if ((gameFlags & 2) == 0) {
            gameFlags |= 2;
            dispatchScreen(curScreen, 7);
            if (isSoundPlaying()) {
                resumeSound = currentSound;
            } else {
                resumeSound = -1;
            }
            stopSound();
            clearKeys();
        }
    }

    /**
     * Clears the pause bit, lets the screen react (step 6) and forces a full repaint. The
     * remembered tune restarts unless the game is in its pause menu (states 1 or 11), where it is
     * kept for later.
     */
    public static void resume() {
        if ((gameFlags & 2) != 0) {
            gameFlags &= ~2;
            dispatchScreen(curScreen, 6);
            dirtyFlag = true;
            redrawFlag = true;
            if (curScreen != 6 || menuState[0] != 1 && menuState[0] != 11) {
                if (soundOn) {
                    startSound(resumeSound);
                } else {
                    stopSound();
                }
                resumeSound = -1;
            }
            clearKeys();
        }
    }

    /**
     * Only records the request; render applies it after drawing the frame. For the loading screen,
     * the target's id is stored in screenId.
     */
    private static void changeScreen(int nextScreen, int nextScreenId) {
        pendingScreen = nextScreen;
        if (nextScreen == 98) {
            screenId = nextScreenId;
        }
        screenChange = true;
    }

    /**
     * Steps: 0 enter, 1 update, 2 draw, 3 leave, 6 resume, 7 pause, 8 one loading step.
     */
    private static void dispatchScreen(int screen, int step) {
        switch (screen) {
            case 2:
                splashScreen(step);
                return;
            case 3:
                menuScreen(step);
                return;
            case 6:
                gameScreen(step);
                return;
            case 7:
                navigatorScreen(step);
                return;
            case 98:
                loadingScreen(step);
                return;
            default:
                return;
        }
    }

    /**
     * One logic tick. It runs the screen's enter step on the first frame after a change, then its
     * update step, then clears the edge-triggered key bits so each press is seen by exactly one
     * tick. Any Throwable ends the tick silently.
     */
    private static void update() {
        try {
            if (!soundOn) {
                stopSound();
            }
            if (curScreen == 3 && !soundOn && players != null && 1 < players.length && players[1] != null) {
                players[1].stop();
            }
            if ((gameFlags & 2) != 0) {
                return;
            }
            if (firstFrame) {
                firstFrame = false;
                frameCount = 0;
                screenTime = 0L;
                dispatchScreen(curScreen, 0);
                redrawFlag = true;
                dirtyFlag = true;
            }
            dispatchScreen(curScreen, 1);
            // keysHeld is left as it is, so held state persists across ticks.
            keysReleased = 0;
            keysDown = 0;
            if ((gameFlags & 2) != 0) {
                if (isSoundPlaying()) {
                    resumeSound = currentSound;
                }
                stopSound();
            }
            return;
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Draws the current screen, then completes any pending screen change: the leave step, the
     * resource release (skipped when leaving the loading screen), and firstFrame so the next
     * update runs the enter step.
     */
    private static void render(Graphics graphics) {
        if ((gameFlags & 2) != 0) {
            return;
        }
        gfx = graphics;
        dispatchScreen(curScreen, 2);
        if (screenChange) {
            dispatchScreen(curScreen, 3);
            screenChange = false;
            firstFrame = true;
            if (curScreen != 98) {
                releaseScreenResources();
            }
            lastScreen = curScreen;
            curScreen = pendingScreen;
            pendingScreen = -1;
        }
        frameIndex++;
        frameCount++;
        screenTime += frameDelta;
    }

    /**
     * Uses the multiplier, increment and 48-bit mask of java.util.Random's generator, but reseeds
     * from the clock on every call. A power-of-two bound takes the top bits, so for bound 4, 4 *
     * bits >> 31 gives 0..3. Other bounds use the remainder with a rejection test.
     */
    public static int random(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        long seed;
        rngSeed = seed = (rngSeed + System.currentTimeMillis() ^ 0x5deece66dL) & 0xffffffffffffL;
        if ((bound & -bound) == bound) {
            return (int) (bound * ((seed * 25214903917L + 11L & 0xffffffffffffL) >>> 17) >> 31);
        }
        int bits;
        int value;
        do {
            long nextSeed = (rngSeed + System.currentTimeMillis() ^ 0x5deece66dL) & 0xffffffffffffL;
            bits = (int) ((nextSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 17);
            value = bits % bound;
        } while (bits - value + (bound - 1) < 0);
        return value;
    }

    /**
     * Creates a Player from a clip by checking its first four bytes against two signatures for
     * MIDI and WAV; anything else is treated as AMR. Missing clips and clips shorter than four
     * bytes are skipped. The raw bytes are released once the player exists.
     */
    private static void createPlayer(int soundIndex) throws Exception {
        if (soundData[soundIndex] == null) {
            return;
        }
        if (soundData[soundIndex].length < 4) {
            return;
        }
        if (soundData[soundIndex][0] == 77 && soundData[soundIndex][1] == 84 && soundData[soundIndex][2] == 104 && soundData[soundIndex][3] == 100) {
            players[soundIndex] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), "audio/midi");
        } else if (soundData[soundIndex][0] == 82 && soundData[soundIndex][1] == 73 && soundData[soundIndex][2] == 70 && soundData[soundIndex][3] == 70) {
            players[soundIndex] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), "audio/x-wav");
        } else {
            players[soundIndex] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), "audio/amr");
        }
        soundData[soundIndex] = null;
    }

    /**
     * Builds players for all sound slots (a failure leaves the slot null) and starts the sound
     * thread once. players is allocated only when null, so releaseSounds must run first to resize
     * it.
     */
    private static void initSounds() {
        if (players == null) {
            players = new Player[soundCount];
        }
        for (int i = 0; i < soundCount; i++) {
            try {
                createPlayer(i);
            } catch (Exception ex) {}
        }
        soundData = null;
        if (soundThread == null) {
            soundThread = new SoundThread();
            new Thread(soundThread).start();
        }
    }

    static void playSound(int soundIndex) {
        startSound(soundIndex);
    }

    /**
     * Requires sound on and a player in the slot. The previous sound is stopped, playback goes
     * through SoundThread, and the start time is kept for isSoundPlaying.
     */
    private static void startSound(int soundIndex) {
        if (soundIndex >= 0 && soundOn && players != null && soundIndex >= 0 && players[soundIndex] != null) {
            stopSound();
            if (soundThread != null) {
                SoundThread.play(soundIndex);
                soundStartMs = System.currentTimeMillis();
            }
            currentSound = soundIndex;
            return;
        }
    }

    /**
     * Acts only when a known sound is current; stopping goes through the sound thread, and the
     * current index is cleared.
     */
    private static void stopSound() {
        if (players != null && currentSound >= 0 && players[currentSound] != null) {
            if (currentSound < 0) {
                return;
            }
            if (soundThread != null) {
                soundThread.stop();
            }
            currentSound = -1;
            return;
        }
    }

    /**
     * Stops and closes every player, ignoring errors, and drops the array so initSounds
     * reallocates it with the new soundCount.
     */
    private static void releaseSounds() {
        currentSound = -1;
        if (players == null) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            try {
                if (players[i] != null) {
                    players[i].stop();
                    players[i].close();
                }
            } catch (Exception ex) {}
            players[i] = null;
        }
        players = null;
        System.gc();
    }

    /**
     * Does not query the players; it estimates from elapsed time for four tunes: menu 0 and 1 for
     * 27 s and 24 s, game 15 and 16 for 12 s and 9 s. Any other sound reports false, so pause does
     * not remember it.
     */
    private static boolean isSoundPlaying() {
        if (players != null && currentSound >= 0 && currentSound < players.length) {
            if (curScreen == 3) {
                switch (currentSound) {
                    case 0:
                        if (System.currentTimeMillis() - soundStartMs < 27000L) {
                            return true;
                        }
                        return false;
                    case 1:
                        if (System.currentTimeMillis() - soundStartMs < 24000L) {
                            return true;
                        }
                        return false;
                    default:
                        break;
                }
            } else {
                switch (currentSound) {
                    case 15:
                        if (System.currentTimeMillis() - soundStartMs < 12000L) {
                            return true;
                        }
                        return false;
                    case 16:
                        if (System.currentTimeMillis() - soundStartMs < 9000L) {
                            return true;
                        }
                        return false;
                    default:
                        break;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Reads the fixed 1450-byte index: 145 entries of 10 bytes, with [0] the bank, [2..5] the size
     * and [6..9] the offset, both big-endian. On error the index stays null.
     */
    private static void loadResourceIndex() {
        if (resourceIndex != null) {
            return;
        }
        try {
            DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/0"));
            resourceIndex = new byte[1450];
            stream.readFully(resourceIndex, 0, 1450);
            stream.close();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Also resets resourceOffset, so the next read starts from a fresh stream.
     */
    private static void closeResourceStream() {
        try {
            resourceStream.close();
            resourceStream = null;
            System.gc();
            resourceOffset = 0;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Pack layout: byte 0 is the byte width of each number, the count follows from byte 1, the
     * offset table starts at byte 3, and NUL-terminated strings start after it at count * width +
     * 3. Example: width 2 and count 200 put the strings at byte 403, and the offset of id 5 in
     * bytes 13 and 14. Text is decoded as ISO-8859-1.
     */
    public static String getText(byte[] pack, int textId) {
        byte width = pack[0];
        int count = 0;
        for (int i = 0; i < width; i++) {
            count = (count << 8) + (pack[i + 1] & 0xff);
        }
        int offset = 0;
        for (int i = 0; i < width; i++) {
            offset = (offset << 8) + (pack[i + 3 + textId * width] & 0xff);
        }
        int start;
        int end;
        for (end = start = offset + (count * width + 3); pack[end] != 0; end++) {}
        String text = null;
        try {
            text = new String(pack, start, end - start, "ISO-8859-1");
        } catch (Exception ex) {}
        return text;
    }

    /**
     * Reads a resource through the index; id 7, for example, uses index bytes 70..79. Switching
     * banks closes the old stream. A forward offset is reached by skipping bytes and a backward
     * one by reopening the bank, so reading a bank in increasing offset order avoids reopening.
     * Errors return null.
     */
    private static byte[] loadResource(int id, boolean closeAfter) {
        byte bank = resourceIndex[id * 10];
        int offset = (resourceIndex[id * 10 + 1 + 1 + 4] & 0xff) << 24 | (resourceIndex[id * 10 + 1 + 1 + 4 + 1] & 0xff) << 16
                | (resourceIndex[id * 10 + 1 + 1 + 4 + 2] & 0xff) << 8 | resourceIndex[id * 10 + 1 + 1 + 4 + 3] & 0xff;
        int size = (resourceIndex[id * 10 + 1 + 1] & 0xff) << 24 | (resourceIndex[id * 10 + 1 + 1 + 1] & 0xff) << 16
                | (resourceIndex[id * 10 + 1 + 1 + 2] & 0xff) << 8 | resourceIndex[id * 10 + 1 + 1 + 3] & 0xff;
        if (resourceBank != bank) {
            if (resourceStream != null) {
                closeResourceStream();
            }
            resourceBank = bank;
        }
        if (resourceStream == null) {
            try {
                Thread.yield();
            } catch (Exception ex) {}
            resourceStream = new DataInputStream("".getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(resourceFileName(bank)).toString()));
            resourceOffset = 0;
        }
        int skip;
        if ((skip = offset - resourceOffset) < 0) {
            closeResourceStream();
            resourceStream = new DataInputStream("".getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(resourceFileName(bank)).toString()));
            resourceOffset = 0;
            skip = offset;
        }
        try {
            int chunk;
            // Skipped bytes are read into throwaway buffers of at most 5120 bytes.
            for (int remaining = skip; remaining > 0; remaining -= chunk) {
                byte[] buffer = new byte[chunk = remaining > 5120 ? 5120 : remaining];
                resourceStream.readFully(buffer);
            }
            byte[] data = new byte[size];
            resourceStream.readFully(data);
            if (closeAfter) {
                closeResourceStream();
            } else {
                // The stream position now sits right after this resource.
                resourceOffset += skip + size;
            }
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Saves or loads one six-byte record in store "heros": [0] save slot, [1] and [2] sound on,
     * [3] music unlocked, [4] maxLevel, [5] levelPick. Saving overwrites the first record or adds
     * one. Loading from an empty store returns false and leaves the fields unchanged. The store is
     * closed in finally.
     */
    private static boolean accessRecordStore(boolean saving) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        try {
            byte[] data = new byte[6];
            enumeration = (store = RecordStore.openRecordStore("heros", true)).enumerateRecords(null, null, false);
            if (saving) {
                data[0] = (byte) saveSlot;
                data[1] = (byte) (soundOn ? 1 : 0);
                data[2] = (byte) (soundOn ? 1 : 0);
                data[3] = (byte) (musicUnlocked ? 1 : 0);
                data[4] = (byte) maxLevel;
                data[5] = (byte) levelPick;
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
                    return true;
                }
                store.addRecord(data, 0, data.length);
                return true;
            }
            try {
                byte[] record;
                saveSlot = (record = store.getRecord(enumeration.nextRecordId()))[0];
                soundOn = record[1] != 0;
                maxLevel = record[4];
                levelPick = record[5];
                // The music flag sticks only while hasFullUnlock is true.
                musicUnlocked = record[3] != 0 && hasFullUnlock;
                return true;
            } catch (InvalidRecordIDException ex) {
                enumeration.reset();
            }
        } catch (RecordStoreException ex) {
            return false;
        } finally {
            if (enumeration != null) {
                enumeration.destroy();
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException ex) {}
            }
            System.gc();
        }
        return false;
    }

    /**
     * A combo advances when this tick's keysDown equals its next mask exactly and restarts on any
     * other key, so only a single key per tick counts. On completion: 0 unlocks all levels from
     * the menu and reloads it, 1 wins the level, 2 fails it, and 3 and 4 toggle camera zone
     * clamping and failure checks. A combo completed on the wrong screen sets clearCombos to 0, so
     * the counters are not reset.
     */
    private static void checkCheats() {
        if (keysDown != 0) {
            int pressed = keysDown;
            for (int combo = 0; combo < 5; combo++) {
                if (comboCounts[combo] < comboSequences[combo].length) {
                    if (pressed == comboSequences[combo][comboCounts[combo]]) {
                        comboCounts[combo]++;
                        if (comboCounts[combo] == comboSequences[combo].length) {
                            int clearCombos = 1;
                            switch (combo) {
                                case 0:
                                    if (curScreen != 3) {
                                        clearCombos = 0;
                                        break;
                                    }
                                    if (maxLevel != levelIds.length + 1) {
                                        // levelIds.length + 1 (9) exceeds the number of levels, so
                                        // level select then lists all 8.
                                        maxLevel = levelIds.length + 1;
                                        accessRecordStore(true);
                                        changeScreen(98, 3);
                                        skipIntro = true;
                                    }
                                    break;
                                case 1:
                                    if (curScreen == 6) {
                                        flags[10] = true;
                                        flags[2] = false;
                                        Sprite.player.setAction(3);
                                        showMessage(getText(textPackB, 27), 4000L, 1);
                                        break;
                                    }
                                    clearCombos = 0;
                                    break;
                                case 2:
                                    if (curScreen == 6) {
                                        failLevel(6);
                                        break;
                                    }
                                    clearCombos = 0;
                                    break;
                                case 3:
                                    comboDone[combo] = !comboDone[combo];
                                    break;
                                case 4:
                                    comboDone[combo] = !comboDone[combo];
                                    break;
                                default:
                                    break;
                            }
                            if (clearCombos != 0) {
                                for (int i = 0; i < 5; i++) {
                                    comboCounts[i] = 0;
                                }
                            }
                        }
                    } else {
                        comboCounts[combo] = 0;
                    }
                }
            }
        }
    }

    /**
     * Switches to full-screen mode and resets the game fields; the loop itself starts through
     * start().
     */
    public GameCanvas() {
        setFullScreenMode(true);
        initGame();
        System.gc();
    }

    public static void start() {
        new Thread(GloftHERO.canvas).start();
    }

    /**
     * Main loop. It sets the run bit, loads the resource index and shows this canvas if nothing is
     * current. Each iteration measures frame time, forwards any Navigator URL to platformRequest,
     * runs update and a synchronous repaint unless paused, and yields until 80 ms have passed.
     * Clearing bit 1 ends the loop, after which the MIDlet is destroyed.
     */
    public final void run() {
        gameFlags |= 1;
        loadResourceIndex();
        try {
            if (Display.getDisplay(GloftHERO.midlet).getCurrent() == null) {
                GloftHERO.display.setCurrent(this);
            }
        } catch (Exception ex) {}
        while ((gameFlags & 1) != 0) {
            try {
                // If the clock went backwards, both stamps are reset, so frameDelta becomes 0.
                if (System.currentTimeMillis() < lastTime) {
                    prevTime = lastTime = System.currentTimeMillis();
                } else {
                    prevTime = lastTime;
                    lastTime = System.currentTimeMillis();
                }
                frameDelta = lastTime - prevTime;
                frameCounter++;
                if (Navigator.pendingUrl != null) {
                    try {
                        GloftHERO.midlet.platformRequest(Navigator.pendingUrl);
                    } catch (Exception ex) {}
                    Navigator.pendingUrl = null;
                }
                if ((gameFlags & 2) == 0) {
                    update();
                    repaint();
                    serviceRepaints();
                }
                try {
                    // Yields in a loop instead of sleeping; the first condition also exits if the
                    // clock moves backwards.
                    while (System.currentTimeMillis() - lastTime >= 0L && System.currentTimeMillis() - lastTime < 80L) {
                        Thread.yield();
                    }
                } catch (Exception ex) {}
            } catch (Throwable t) {}
        }
        players = null;
        Display.getDisplay(GloftHERO.midlet).setCurrent(null);
        GloftHERO.midlet.destroyApp(true);
    }

    /**
     * Delegates to render, which draws the frame and applies screen changes.
     */
    public final void paint(Graphics graphics) {
        render(graphics);
    }

    /**
     * Coming back to the foreground resumes the game and forces a full repaint.
     */
    public final void showNotify() {
        resume();
        setFullScreenMode(true);
        dirtyFlag = true;
        redrawFlag = true;
    }

    public final void hideNotify() {
        pause();
    }

    /**
     * A press sets both the edge bit (keysDown) and the level bit (keysHeld).
     */
    protected final void keyPressed(int keyCode) {
        int mask = mapKey(keyCode);
        keysDown |= mask;
        keysHeld |= mask;
    }

    protected final void keyReleased(int keyCode) {
        int mask = mapKey(keyCode);
        keysReleased |= mask;
        keysHeld &= ~mask;
    }

    private static void clearKeys() {
        keysDown = 0;
        keysReleased = 0;
        keysHeld = 0;
    }

    /**
     * Digit keys 0..9 (codes 48..57) map to 1 << digit, '#' (35) to 1024 and '*' (42) to 2048. The
     * negative platform codes and codes 23 and 24 map to higher bits, and unknown codes give 0.
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case -22:
                return 8192;
            case -21:
                return 4096;
            case -20:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 65536;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 23:
                return 524288;
            case 24:
                return 1048576;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }
}
