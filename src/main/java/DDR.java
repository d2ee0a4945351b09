/*
 * Runs a four-lane rhythm game on a single Canvas. The canvas's own thread calls repaint and
 * serviceRepaints in a loop, so every frame happens inside paint. paint dispatches on screenState:
 * 0 loads the logo images, 1 plays the logo animation, 2 runs the menu chosen by menuState (title,
 * options, help, song pick), and 3 runs the play screen chosen by subScreen (gameplay, results,
 * staff roll, stage intro, closing wipe). Images sit in a 21-slot array filled by index from
 * numbered PNG resources, and screen changes null the slots the next screen does not use before
 * loading its own set. A chart resource is read into chartBuffer, its notes enter a 200-slot ring
 * as the song clock advances, and key presses are judged against them to update score, combo and
 * gauge.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet lifecycle wrapper around the one canvas. The constructor builds the canvas, startApp
 * shows it and starts its thread only once, and pauseApp stops sound and releases the large images
 * so the title menu reloads them on return.
 */
public class DDR extends MIDlet {

    private Display display;
    private DanceCanvas canvas;

    /**
     * The first startApp sets this to false, so a later resume only shows the canvas again and
     * does not start a second render thread.
     */
    private boolean firstStart = true;

    public String[] pendingStrings = new String[4];

    public DDR() {
        display = Display.getDisplay(this);
        canvas = new DanceCanvas();
    }

    public void startApp() {

        if (firstStart) {
            firstStart = false;
            display.setCurrent(canvas);
            // The canvas is itself the Runnable; its run loop drives every frame until quitting is
            // set.
            Thread t = new Thread(canvas);
            t.start();
        } else {
            display.setCurrent(canvas);
            canvas.onStart();
        }
    }

    public void pauseApp() {

        // Clearing keyFlags drops menu input queued before the pause so it is not acted on after
        // resuming.
        canvas.keyFlags = 0;

        // Once quitting is set the run loop takes care of shutdown on its next pass, so no
        // teardown is done here.
        if (!canvas.quitting) {
            canvas.stopPlayer();
            canvas.prevScreenState = canvas.screenState;

            // Whatever screen was active, resuming lands on the title menu (screenState 2,
            // menuState 0), and stateInit false makes updateTitleMenu run its setup again.
            canvas.screenState = 2;
            canvas.stateInit = false;
            canvas.menuState = 0;

            // reloadPending makes updateTitleMenu load images 4-10 on its next setup. Slots 0-3
            // and 18-20 hold play-screen and character pictures, which the stage intro loads again
            // when needed.
            canvas.reloadPending = true;
            canvas.images[0] = null;
            canvas.images[1] = null;
            System.gc();
            canvas.images[2] = null;
            canvas.images[3] = null;
            canvas.images[18] = null;
            canvas.images[19] = null;
            canvas.images[20] = null;
            System.gc();
        }
    }

    /**
     * Only stops the current player. stopPlayer catches every exception, including the one raised
     * when no player exists yet.
     */
    public void destroyApp(boolean unconditional) {
        canvas.stopPlayer();
    }

    /**
     * Holds all game and drawing state. The render thread, the key callbacks and the MIDlet
     * lifecycle callbacks all write its fields. Drawing targets a 176x180 play area placed at
     * offsetX, offsetY, and most sprite tables below are in 240-based units that are multiplied by
     * 3/4 when drawn (240 * 3/4 = 180).
     */
    class DanceCanvas extends Canvas implements CommandListener, Runnable, PlayerListener {

        private boolean loaded = false;
        private int frameCounter = 0;
        private long lastFrameTime = 0;
        private long idleSince = 0;
        private long idleStart = 0;
        /**
         * True until the first paint, which then creates the startup player, measures fonts and
         * sets screenState 0.
         */
        private boolean needsInit = true;
        private Graphics graphics;
        /**
         * Margins that centre the fixed 176x180 play area on a larger screen; each is 0 when the
         * screen is smaller than the area in that direction.
         */
        private int offsetX;
        private int offsetY;
        private int unusedA;
        private int screenWidth;
        private int screenHeight;
        private int unusedO;
        private int logoStep = 0;
        private boolean reloadPending = false;
        /**
         * loadImage(i) reads /NN.png into slot i. Slots 18-20 hold the three character pictures
         * picked by charIndex; the other indices are loaded in groups: logo 11-14, title 4-10,
         * song pick 15-17, play 0-3.
         */
        private Image[] images = new Image[21];
        private Image currentImage;
        private int introTimer = 0;
        private int introFrame = 0;
        private Image[] smallImages = new Image[4];
        private int unusedBO;
        private Font fontLarge = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        private Font fontPlain = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        /**
         * lineHeight is the height of font plus 4; the staff roll uses it for its start position
         * and its visible band.
         */
        private int lineHeight;
        private int smallLineHeight;
        private Command[] commands = new Command[7];
        /**
         * Set by the title menu's last entry. The run loop checks it under the canvas lock and
         * then destroys the MIDlet, and the pause and hide handlers skip their teardown once it is
         * set.
         */
        private boolean quitting = false;
        private boolean ready = false;
        private boolean optionsOpen = false;
        private boolean busy = true;
        /**
         * Set when the results screen starts a retry after reloading the play images itself, so
         * runStageIntro does not load them again and just clears the flag.
         */
        private boolean resumeFromGame = false;
        private boolean firstRun = true;
        /**
         * The one MIDI player. paint's first frame creates it, and each playSound call closes it
         * and builds a new one.
         */
        private Player player;
        /**
         * Id of the sound last started by playSound. stopSoundIfPlaying stops the player only
         * while this is 0 or more.
         */
        private int currentSoundId = -1;
        /**
         * Sound requested through setPendingSound. paint starts it at the top of the next frame,
         * and a successful playSound resets it to -1.
         */
        private int pendingSoundId = -1;
        private int queuedSound = -1;
        /**
         * Song title read from bytes 1-30 of the chart. It stays empty when settings[9] is
         * non-zero or the read fails. infoTextWidth is used to centre it on the stage intro.
         */
        private String infoText = "";
        private int infoTextWidth;
        private int phase = 0;
        private boolean optionA = true;
        /**
         * Toggled on the options screen. When false, playSound drops the request without making a
         * player.
         */
        private boolean musicOn = true;
        private boolean flagM = false;
        private boolean resultsShown;
        /**
         * Wall-clock start of the song clock. During play currentTime is measured from it, and the
         * staff roll restarts it for its own scroll.
         */
        private long startTime;
        /**
         * Set once a song is picked, so drawMenuStrip does not draw the pick screen on the same
         * frame its images are released.
         */
        private boolean finished = false;
        private int counter = 0;
        /**
         * paint stores here the text of any Throwable thrown by the per-state frame code.
         */
        private String errorText = "";
        private String titleText = "";
        private String subtitleText = "";
        private String labelText = "";
        private String tipText = "";
        private String debugText = "";
        private long nowTime;
        private long prevTickTime;
        private long pauseSum;
        private int sampleCount = 0;
        /**
         * Frame-time calibration. runGameplay adds frame intervals between 10 and 130 ms until 20
         * are counted, and from the 11th on avgFrameMs becomes their mean. runFrame pads frames
         * toward 55 ms with it, and the staff roll uses it to absorb stalls.
         */
        private int frameSamples;
        private int sampleTotal = 0;
        private int avgFrameMs = 50;
        /**
         * Set when a gameplay frame came more than 100 ms after the one before. After calibration
         * runFrame then skips its sleeps for that frame and clears the flag.
         */
        private boolean slowFrame = false;
        private int tickCounter = 0;
        private int unusedAj = 0;
        private boolean unusedCo = true;
        private int unusedBV = 0;
        private long[] timestamps = new long[8];
        private boolean menuFirst = true;
        public String statusText = "";
        public int statusCode = 0;
        private InputStream resourceStream;
        private boolean unusedM = true;
        private boolean unusedBG = true;
        private boolean unusedBo = false;
        // menu input bits: 8192 down, 4096 up, 32768 left, 16384 right, 1024 select
        private int keyFlags;
        private int prevSoundId = -1;
        private int musicId = -1;
        private boolean unusedBS = false;
        private boolean unusedY = false;
        private int unusedIntY = 0;
        private boolean[] unusedBy = {false, false, false, false, false,};
        /**
         * Eight held-key flags used in gameplay: 0-3 for the left, right, down and up game
         * actions, 4-7 for keys 2, 4, 6 and 8. keyPressed sets them while subScreen is 0,
         * keyReleased clears them, and updatePressMask turns them into pressMask bits.
         */
        private boolean[] keyHeld = {false, false, false, false, false, false, false, false};
        private boolean[] unusedX = {false, false, false, false, false, false, false, false};
        private int scrollPos = 0;
        /**
         * pressMask bits that count as a press on each lane, each joining a game-action bit and a
         * number-key bit. Lane 0 is 32768 | 16 (left or 4), lane 1 is 8192 | 256 (down or 8), lane
         * 2 is 4096 | 4 (up or 2), lane 3 is 16384 | 64 (right or 6).
         */
        private int[] laneMasks = {32784, 8448, 4100, 16448};
        /**
         * Per-lane switch read by parseChartHeader and processNotes. A lane set to false has its
         * notes left out of noteCount and not placed in the ring.
         */
        private boolean[] laneEnabled = {true, true, true, true, true};
        private int unusedL = 0;
        /**
         * Holds the start of the chart file, at most 4096 bytes, filled by one read in
         * loadChartFile. Header fields, the title and every note event are read from it.
         */
        private byte[] chartBuffer = new byte[4096];
        private byte[] chartBufferB = new byte[11000];
        private byte[] chartBufferC = new byte[20000];
        /**
         * Ring of 200 note slots with 10 ints each, laid out as the comment above processNotes
         * gives. A slot with [0] == -1 is empty, and [2] == 8 marks a cleared slot, which matches
         * no lane number in updateJudgements.
         */
        private int[][] notes = new int[200][10];
        /**
         * Multiplies songLength / 5 in the timing formulas. At its initial 0 those terms vanish,
         * so a note appears at its chart time and is due songLength ms later.
         */
        private int offsetMs = 0;
        private int unusedAF;
        /**
         * False until runFrame has painted the black border once. updateTitleMenu resets it, so
         * the next visit to the play screens repaints the border.
         */
        private boolean layoutReady = false;
        private int unusedBc;
        private int unusedCj;
        /**
         * 0-2, set from the options screen. A chart note loads only when its level is at most this
         * value, and resetGame starts the gauge at 13 - 2 * difficulty.
         */
        private int difficulty = 0;
        /**
         * Song clock in ms since startTime, set each gameplay frame; all times in the note ring
         * are compared against it.
         */
        private int currentTime;
        /**
         * Wall-clock time when processNotes read the end marker. Gameplay sets resultMode 1
         * songLength ms after it and leaves for the wipe 3000 ms later still.
         */
        private long noteEndTime;
        /**
         * Last non-zero currentTime of the stage. The staff roll uses it to spread the credit
         * lines over roughly the song's length.
         */
        private int lastTime;
        /**
         * Number of playable notes for the chosen difficulty and enabled lanes, counted by
         * parseChartHeader.
         */
        private int noteCount = 1;
        /**
         * Next ring slot to fill; it wraps from 199 back to 0.
         */
        private int noteIndex;
        /**
         * Time after a note's hit time, or a hold's end time, at which processNotes drops it. With
         * offsetMs 0 it is 33 * songLength / 184, so a songLength of 1500 gives 269 ms.
         */
        private int lookahead;
        /**
         * True while processNotes still has chart events to read; it is cleared at the end marker.
         */
        private boolean chartLoading;
        /**
         * Bytes 31-32 of the chart times 10, used as the lead time in ms between a note entering
         * the ring and its hit time. A stored value of 150 gives 1500.
         */
        private int songLength;
        /**
         * Fixed-point scroll rate with 16 fraction bits, 12058624 / songLength. Because 12058624 /
         * 65536 = 184, a note travels 184 units during songLength ms.
         */
        private int pixelsPerMs;
        /**
         * Read position in chartBuffer. It starts at byte 98's value plus 99, and each event is
         * two time bytes, a kind byte and, for notes, a flags byte.
         */
        private int chartOffset;
        /**
         * Key bits held this frame, rebuilt from keyHeld by updatePressMask.
         */
        private int pressMask;
        /**
         * Top-level state read by paint: 0 logo load, 1 logo animation, 2 menus, 3 play screens.
         */
        private int screenState = 0;
        private int prevScreenState = 0;
        /**
         * Set true by runFrame. In drawHud it gates the per-frame countdowns of hit flashes, lane
         * effects and the judgement text.
         */
        private boolean frameTick;
        /**
         * Menu frame counter, wrapped after 103 by updateFrame. drawOptionMenu switches the
         * highlight image every 4 frames from it, and runFrame also advances it.
         */
        private int animCounter = 0;
        /**
         * Clock sample for the current frame. The stage intro and the closing wipe measure their
         * step durations from it.
         */
        private long frameStart;
        /**
         * Menu screen under screenState 2: 0 title, 1 options, 2 help, 3 song pick.
         */
        private int menuState = 0;
        private boolean justEntered = false;
        /**
         * False makes the current menu screen run its setup on its next frame.
         */
        private boolean stateInit = false;
        private boolean unusedAu;
        private int unusedK;
        private int unusedBA;
        private int cursor = 1;
        private int unusedCK;
        private int unusedAa = 1;
        /**
         * Selected entry. On the title it indexes a 2x2 grid (0 top-left, 1 top-right, 2
         * bottom-left, 3 bottom-right); on the options screen it is a row from 0 to 3.
         */
        private int menuCursor = 0;
        private int menuCursorB = 0;
        /**
         * Song-pick choice, 0-2. It selects the chart s<charIndex>.asi through loadSong, the music
         * id requested in parseChartHeader and the picture in slot 18 + charIndex.
         */
        private int charIndex = 0;
        /**
         * Shared temporary in drawResults: first the counter being drawn, then the rank index,
         * then the blink phase.
         */
        private int scratch = 0;
        private int rankStep = 0;
        private int digitIndex = 0;
        private int[][] digitFrames;
        /**
         * Lets the options cursor skip rows. The cursor loop stops only on a true entry, so at
         * least one entry must stay true.
         */
        private boolean[] optionEnabled = {true, true, true, true};
        /**
         * [0] is the last judgement, used as a row of judgeFrames; [1] is the number of frames
         * left to show it, and -1 hides it.
         */
        private int[] hitEffect = new int[2];
        /**
         * Per-lane effect state: [0] is a row of judgeFrames, [1] the frames left to draw it, and
         * [2] is 1 while the lane has no active hold. addScore doubles the multiplier when any
         * lane's [2] is 0.
         */
        private int[][] lanes = new int[4][3];
        /**
         * pressMask as it was at the end of the previous play frame. updateJudgements ignores a
         * lane whose keys were already down then, so a held key judges only once.
         */
        private int releaseMask;
        private int unusedB;
        private int unusedCE;
        private int unusedCy;
        /**
         * Count per judgement: 0-4 come from judgeNote (4 is a miss), 5 counts completed holds and
         * 6 broken holds. computeRank uses 0-4, and drawResults shows 0-5.
         */
        private int[] judgeCounts = new int[7];
        private int comboCount;
        private int maxCombo;
        private boolean comboDirty;
        /**
         * Score multiplier taken from comboSteps at the current combo length; judgements 2-4 reset
         * it to 1.
         */
        private int comboMultiplier;
        private int unusedCa = 1;
        /**
         * Points per judgement before multipliers; only judgements 0-2 reach addScore.
         */
        private int[] scoreValues = {20000, 15000, 10000, 0, 0, 0};
        private int score;
        /**
         * 0 is the best rank and 6 the worst; computeRank sets it, and drawResults shows the
         * matching rankSprites entry.
         */
        private int rankIndex;
        private boolean scoreDirty;
        /**
         * Multiplier for combo lengths 0-12; from 13 on judgeNote uses 17. A combo of 4 gives 5,
         * so a good hit worth 15000 adds 75000, or 150000 while a hold is active.
         */
        private int[] comboSteps = {1, 5, 5, 5, 6, 7, 8, 9, 10, 13, 13, 13, 17};
        private int worstJudge;
        /**
         * [0] is the bar length 0-48, [1] the gauge level 0-24, [2] the progress toward the next
         * level in quarter steps. The stage fails when [1] reaches 0.
         */
        private int[] gauge = new int[3];
        private boolean gaugeDirty;
        private int unusedBK;
        private int unusedCk;
        /**
         * True from resetGame until the first gameplay frame ends. While set, drawHud repaints the
         * frame artwork and the score.
         */
        private boolean fullRedraw = true;
        /**
         * -1 during play, 0 after the gauge empties, 1 after the song ends, 3 after the song ends
         * with rank 0-2. It selects the wipe style and whether the staff roll follows the results.
         */
        private int resultMode;
        private boolean transitioning = false;
        /**
         * False makes the current play sub-screen run its setup on its next frame.
         */
        private boolean stateEntered = false;
        /**
         * Play sub-screen under screenState 3: 0 gameplay, 2 results, 3 staff roll, 4 stage intro,
         * 5 closing wipe. 1 is set on the way back to the menu. keyReleased tests this value
         * without checking screenState.
         */
        private int subScreen = 1;
        /**
         * Frames since the current sub-screen began. animFrame and the results timing are driven
         * by it.
         */
        private int stateTicks;
        /**
         * Choice on the results screen: 0 retry, -1 back to the menu.
         */
        private int optionPick;
        private boolean judgeFlash = false;
        private long lastTick = 0;
        /**
         * Extra distance added to the base 240 of the stripe wipes; the intro uses entry 0 and the
         * closing wipe entry 1 or 2.
         */
        private int[] offsets = {120, 120, 0};
        /**
         * Start time and current step of the stage intro and the closing wipe. A step ends when
         * frameStart passes stateStart by that step's duration.
         */
        private long stateStart;
        private int stateStep;
        /**
         * Vertical limits for drawing notes, copied from laneSpot by settings[4] in resetGame.
         * Note sprites are trimmed to the range laneTop to laneBottom - 18.
         */
        private int laneTop = 39;
        private int laneBottom = 225;
        private int creditLineGap;
        private int[] layoutA = {13, 14, 22, -1, 11, 14, 0, 3, 8, 13, 6};
        /**
         * Two frames of the judge-line artwork in slot 0: source x, source y, width, height,
         * target x, target y. drawHud uses row 1 when animFrame is 3, and judgePos[0][5] is also
         * the y where hit arrows are drawn.
         */
        private int[][] judgePos = {{0, 241, 164, 39, 9, 41}, {0, 281, 164, 39, 9, 41},};
        /**
         * Per lane, eight sprites: source x, source y, width, height, target x, y offset, image
         * slot. Parts 0-4 are arrow states drawn by drawNote and drawHoldNote; parts 5-7 are
         * overlay pieces added one per animFrame step.
         */
        private int[][][] noteSprites = {
            {{162, 281, 39, 39, 9, 1, 1}, {0, 248, 39, 39, 9, 1, 1}, {0, 239, 41, 41, 8, 0, 2}, {0, 280, 39, 39, 9, 1, 2}, {162, 280, 39, 39, 9, 1, 2}, {100, 290, 8, 6, 26, 16, 1}, {100, 299, 9, 6, 16, 16, 1}, {0, 290, 18, 30, 5, 4, 1},},
            {{202, 281, 39, 39, 51, 0, 1}, {40, 248, 39, 39, 51, 0, 1}, {41, 239, 40, 41, 50, -1, 2}, {41, 281, 39, 39, 51, 0, 2}, {202, 280, 39, 39, 51, 0, 2}, {109, 290, 6, 8, 16, 5, 1}, {109, 299, 6, 8, 16, 15, 1}, {19, 290, 30, 18, 4, 16, 1},},
            {{162, 242, 39, 39, 92, 0, 1}, {79, 248, 39, 39, 92, 0, 1}, {81, 239, 40, 41, 91, -1, 2}, {81, 281, 39, 39, 92, 0, 2}, {162, 239, 39, 39, 92, 0, 2}, {116, 290, 6, 8, 16, 26, 1}, {116, 299, 6, 8, 16, 16, 1}, {50, 290, 30, 18, 4, 5, 1},},
            {{201, 242, 39, 39, 133, 1, 1}, {118, 247, 39, 39, 133, 1, 1}, {121, 239, 41, 41, 132, 0, 2}, {121, 280, 39, 39, 133, 1, 2}, {201, 239, 39, 39, 133, 1, 2}, {123, 290, 8, 6, 5, 16, 1}, {123, 299, 8, 6, 15, 16, 1}, {81, 290, 18, 30, 16, 4, 1},},};
        /**
         * Per lane and hold state 0-2: source x and image slot of the strip used for the hold
         * body.
         */
        private int[][][] noteLayout = {
            {{0, 1}, {0, 2}, {162, 1},},
            {{41, 1}, {41, 2}, {202, 1},},
            {{81, 1}, {81, 2}, {162, 2},},
            {{121, 1}, {121, 2}, {201, 2},},
        };
        /**
         * laneTop and laneBottom pairs chosen by settings[4]. Row 0 keeps notes visible from 39 to
         * 207, row 1 from 145 to 207, row 2 from 39 to 127, and row 3 sets both limits to 39.
         */
        private int[][] laneSpot = {
            {39, 225},
            {145, 225},
            {39, 145},
            {39, 39},
        };
        /**
         * Judgement and lane-effect sprites: source x, source y, width, height, target x, target
         * y. Rows 0-4 are the centre text picked by judgement; rows 5 and 6 are the completed and
         * broken hold marks, drawn per lane at laneX.
         */
        private int[][] judgeFrames = {
            {1, 107, 96, 13, 43, 92},
            {1, 121, 68, 13, 57, 92},
            {1, 135, 49, 13, 66, 92},
            {1, 149, 38, 13, 72, 92},
            {70, 121, 53, 13, 64, 92},
            {196, 248, 43, 13, 0, 88},
            {203, 262, 36, 13, 0, 88},
        };
        /**
         * Left edge of each lane's effect sprite, in 240-based units.
         */
        private int[] laneX = {12, 54, 94, 135};
        /**
         * Source position of digits 0-9 in image slot 0, used for the in-game score.
         */
        private int[][] digitPos = {
            {145, 207},
            {152, 207},
            {159, 207},
            {166, 207},
            {173, 207},
            {145, 218},
            {152, 218},
            {159, 218},
            {166, 218},
            {173, 218},
        };
        /**
         * Source rectangles of centred banners: rows 3 and 4 from slot 0 on the stage intro, rows
         * 0-2 from slot 3 on the closing wipe.
         */
        private int[][] panels = {
            {1, 28, 177, 30},
            {1, 59, 148, 30},
            {1, 90, 118, 30},
            {1, 210, 214, 30},
            {1, 179, 134, 30},
        };
        /**
         * Labels of the results screen: source x, source y, width, height, then target x and y in
         * 240-based units.
         */
        private int[][] hudPos = {
            {0, 199, 62, 13, 10, 44},
            {0, 213, 62, 13, 10, 67},
            {0, 227, 62, 13, 10, 90},
            {62, 199, 62, 13, 10, 112},
            {62, 213, 62, 13, 10, 135},
            {62, 227, 62, 13, 10, 158},
            {48, 163, 29, 16, 143, 152},
            {59, 75, 64, 12, 10, 183}
        };
        /**
         * Three digit sets in image 4 (x, y, width, height); index 10 is the glyph drawn in empty
         * leading places.
         */
        private int[][][] digitSprites = {
            {{169, 216, 7, 10}, {124, 123, 7, 10}, {124, 134, 7, 10}, {124, 146, 7, 10}, {127, 216, 7, 10}, {134, 216, 7, 10}, {141, 216, 7, 10}, {148, 216, 7, 10}, {155, 216, 7, 10}, {162, 216, 7, 10}, {124, 112, 7, 10}},
            {{0, 181, 12, 18}, {12, 181, 12, 18}, {24, 181, 12, 18}, {36, 181, 12, 18}, {48, 181, 12, 18}, {60, 181, 12, 18}, {72, 181, 12, 18}, {84, 181, 12, 18}, {96, 181, 12, 18}, {108, 181, 12, 18}, {120, 181, 12, 18}},
            {{97, 163, 9, 12}, {106, 163, 8, 12}, {114, 163, 8, 12}, {122, 163, 9, 12}, {128, 227, 10, 13}, {138, 227, 8, 13}, {146, 227, 8, 13}, {154, 227, 9, 13}, {163, 227, 8, 13}, {171, 227, 9, 13}, {89, 163, 8, 12}},};
        /**
         * One row per results counter: x, y, number of digits, digit set, spacing. Rows 0-5 show
         * judgeCounts, row 6 the max combo and row 7 the score.
         */
        private int[][] counterPos = {
            {99, 46, 3, 0, 11},
            {99, 70, 3, 0, 11},
            {99, 93, 3, 0, 11},
            {99, 115, 3, 0, 11},
            {99, 137, 3, 0, 11},
            {99, 161, 3, 0, 11},
            {182, 151, 3, 1, 17},
            {108, 183, 9, 2, 14}
        };
        /**
         * Extra x shift for each rank sprite on the results screen.
         */
        private int[] ratingXOff = {1, 2, 11, 11, 11, 11, 11};
        /**
         * Source rectangles in image 4 for ranks 0-6.
         */
        private int[][] rankSprites = {
            {0, 75, 59, 35},
            {0, 110, 57, 35},
            {132, 75, 48, 36},
            {132, 111, 48, 34},
            {131, 145, 49, 36},
            {132, 181, 48, 35},
            {0, 145, 48, 36},
        };
        private int[][] menuData = {
            {6, 0, 12, 4, 48, 18, 19, 0, 17, 19},
            {12, 20, 18, 8, 2, 48, 11, 8, 18, 19},
            {14, 15, 19, 8, 14, 13},
        };
        private int[] fallbackMap = {13, 14, 22, -1, 11, 14, 0, 3, 8, 13, 6};
        private int[] keyMap = {13, 14, 22, -1, 11, 14, 0, 3, 8, 13, 6};
        private String[][] labelsA = {
            {"\u6834\u5831\u507a\u5f0c\u5c30\u66fd\u6704\u50aa\u5ddc\u6395\u505f\u5091\u5061"},
            {"\u517d\u8521\u6339\u51f9\ue1b4\u507a\u6117\u509d\u61fc\u504a\u5051", "\u5071\u5052\u5091\u5061"},
            {"\u65e0\u4e28\u628a\u507a\u6337\u6121\u5051\u5071\u5052\u5091\u5061"},
            {"\u5566\u9981\u590b\u67fa\u508a\u6820\u509d\u5091\u5061"},
        };
        private String[][] labelsB = {
            {"\u6360\u5fe2\u507a\u510c\u4e55\u50ea\u5071\u5061"},
            {"\u590b\u67fa\u62de\u58b0\u5050\u509c\u6834\u5831\u5824\u85dc\u857a\u5051", "\u5f9a\u504a\u5091\u5061"},
            {"\u590b\u67fa\u62de\u58b0\u5050\u509c\u6834\u5831\u5824\u85dc\u857a\u5051", "\u5f0c\u5c30\u505f\u5091\u5061"},
            {"\u6834\u5831\u5824\u85dc\u857a\u5051\u661e\u5e35\u505d\u509f\u5091\u5063\u50ab"},
        };
        private int[][] charData = {
            {0, 15, 15, 4, 0, 17, 0, 13, 2, 4},
            {21, 8, 1, 17, 0, 19, 8, 14, 13},
            {21, 14, 11, 20, 12, 4},
            {1, 0, 2, 10},
        };
        private int[][] helpData = {
            {21, 8, 18, 8, 1, 11, 4},
            {7, 8, 3, 3, 4, 13},
            {18, 20, 3, 3, 4, 13},
            {18, 19, 4, 0, 11, 19, 7},
        };
        private int[][] pageData = {
            {14, 13},
            {14, 5, 5},
        };
        private int[][] fontMap = {
            {27, 26, 26, 46},
            {34, 26, 46},
            {32, 26, 46},
            {30, 26, 46},
            {28, 26, 46},
            {26, 46},
        };
        private int[][] mapData = {
            {12, 14, 3, 4, -1, 18, 4, 11, 4, 2, 19},
            {11, 8, 6, 7, 19},
            {18, 19, 0, 13, 3, 0, 17, 3},
            {7, 4, 0, 21, 24},
        };
        private int[] yPositions = {140, 160, 180, 200};
        private int[][] glyphMap = {
            {1, 0, 10, 8}, {13, 0, 11, 8}, {26, 0, 10, 8}, {38, 0, 11, 8}, {51, 0, 10, 8}, {63, 0, 11, 8}, {76, 0, 10, 8}, {88, 0, 11, 8}, {101, 0, 3, 8}, {105, 0, 11, 8}, {117, 0, 11, 8},
            {1, 8, 11, 8}, {13, 8, 11, 8}, {26, 8, 11, 8}, {39, 8, 10, 8}, {51, 8, 11, 8}, {64, 8, 10, 8}, {76, 8, 11, 8}, {89, 8, 11, 8}, {102, 8, 11, 8}, {115, 8, 10, 8},
            {1, 16, 10, 8}, {13, 16, 11, 8}, {26, 16, 10, 8}, {38, 16, 11, 8}, {51, 16, 10, 8}, {109, 24, 11, 8},
            {2, 24, 5, 8}, {9, 24, 11, 8}, {22, 24, 10, 8}, {34, 24, 11, 8}, {47, 24, 10, 8}, {59, 24, 11, 8}, {72, 24, 11, 8}, {84, 24, 11, 8}, {97, 24, 10, 8},
            {12, 32, 5, 7}, {23, 32, 4, 7}, {32, 32, 5, 7}, {42, 32, 5, 7}, {52, 32, 5, 7}, {62, 32, 5, 7}, {73, 32, 5, 7}, {83, 32, 5, 7}, {93, 32, 5, 7}, {103, 32, 5, 7},
            {113, 32, 7, 7},
            {121, 24, 7, 8},
            {124, 16, 6, 8},
        };
        private boolean unusedAh = false;
        /**
         * Option values: [1] is the difficulty 0-2, [4] the lane display row of laneSpot 0-3, and
         * a non-zero [9] makes loadSong skip the chart.
         */
        private int[] settings = new int[14];
        /**
         * Lines of the staff roll, scrolled in order by drawStaffRollFrame.
         */
        private String[] creditLines = {
            "Example Studio Branch",
            " STAFF",
            "",
            "",
            "Director ",
            "  Alex Reed",
            "  Bea Stone",
            "",
            "",
            "Design ",
            "  Bea Stone",
            "",
            "",
            "Programme",
            "  Carl Moss",
            "  Dana Wolf",
            "",
            "",
            "Music",
            "  Eli Park",
            "",
            "",
            "Art Design",
            "  Fay Lund",
            "",
            "",
            "Special Thanks",
            "  Gil Ward",
            "  Hal Brook",
            "  Ivy Lane",
            "  Jon Hale",
            "",
            "",
            "",
            "(C)2005 Example Studio",
            "(C)Example Studio Branch",
            "",};
        private String[] helpLines = {
            "***  \u6360\u6023\u50c4\u5114\u4e55  ***",
            " ",
            "\u6360\u6023\u5075\u5e50\u6515\u505f\u5091\u505f\u5068\u4e05",
            "\u6360\u6023\u5071\u5052\u509e\u5a10\u5aec\u5071",
            "\u5d5e\u6419\u5e5a\u5cf4\u505f\u5070\u58d3\u505d\u5044\u4e05",
            " ",
            "\u5bdb\u6395\u50c9\u4e55\u4e17\u4ff7\u4ff2",};

        /**
         * Centring example: on a 240x320 screen offsetX = (240 - 176) / 2 = 32 and offsetY = (320
         * - 180) / 2 = 70. On a screen narrower than 176 offsetX stays 0 and the right side of the
         * play area falls off screen.
         */
        public DanceCanvas() {
            screenWidth = getWidth();
            screenHeight = getHeight();
            if (screenWidth >= 176) {
                offsetX = (screenWidth - 176) / 2;
            } else {
                offsetX = 0;
            }
            if (screenHeight >= 180) {
                offsetY = (screenHeight - 180) / 2;
            } else {
                offsetY = 0;
            }
            needsInit = true;
        }

        /**
         * Slots below 18 act as a cache: an occupied slot returns at once. Slots 18-20 are loaded
         * on every call. Index 5 reads /05.png and index 18 reads /18.png. A failed load is
         * swallowed and leaves the slot as it was, so a later drawImage can receive null.
         */
        public void loadImage(int i) {
            if (images[i] != null && i < 18) {
                return;
            }
            try {
                String number = i < 10 ? "0" + i : "" + i;
                String path = "/" + number + ".png";
                images[i] = Image.createImage(path);
            } catch (Exception _ex) {
            }
        }

        /**
         * Called once in paint's first frame, after the fonts exist.
         */
        public void computeLineHeights() {
            lineHeight = font.getHeight() + 4;
            smallLineHeight = fontPlain.getHeight() + 4;
        }

        /**
         * Runs for a single frame in screenState 0. It loads logo frames 11-14 and moves to
         * screenState 1 with introTimer at 0, so updateIntro starts with its blank frames.
         */
        private void showLogo() {
            logoStep++;
            loadImage(11);
            System.out.println("LOGO1_IDX!!!");
            loadImage(12);
            System.out.println("LOGO2_IDX!!!");
            loadImage(13);
            System.out.println("LOGO3_IDX!!!");
            loadImage(14);
            System.out.println("LOGO4_IDX!!!");
            prevScreenState = screenState;
            screenState = 1;
            introTimer = 0;
        }

        /**
         * The chart is loaded and its title measured only when settings[9] is 0; otherwise
         * infoText stays empty and chartBuffer keeps what it held. The result of loadChartFile is
         * not checked, so a missing file also leaves the old buffer in place.
         */
        public void loadSong(int songIndex) {
            infoText = "";
            if (settings[9] == 0) {
                loadChartFile(songIndex);
                infoText = readSongTitle();
                infoTextWidth = font.stringWidth(infoText);
            }
        }

        /**
         * Decodes bytes 1-30 of chartBuffer with the platform default charset and trims them; any
         * exception gives an empty title.
         */
        public String readSongTitle() {
            try {
                return new String(chartBuffer, 1, 30).trim();
            } catch (Exception _ex) {
                return "";
            }
        }

        public void onStart() {
        }

        public void markFrameTime() {
            lastFrameTime = System.currentTimeMillis();
        }

        public void showNotify() {
        }

        /**
         * Called when the canvas is hidden. Unless quitting, it stops sound, returns to the title
         * menu and releases the play and character images, and reloadPending makes the title
         * reload its own set.
         */
        public void hideNotify() {
            keyFlags = 0;
            if (!quitting) {
                stopPlayer();
                prevScreenState = screenState;
                screenState = 2;
                stateInit = false;
                menuState = 0;
                reloadPending = true;
                images[0] = images[1] = images[2] = images[3] = null;
                images[18] = images[19] = images[20] = null;
                System.gc();
            }
        }

        /**
         * Each pass draws one full frame. The quitting flag is checked under the canvas lock
         * before every frame, and the thread ends after destroyApp and notifyDestroyed.
         */
        public void run() {
            while (true) {
                // Holding the lock across repaint and serviceRepaints means the quitting check is
                // made only between finished frames.
                synchronized (this) {
                    if (quitting) {
                        DDR.this.destroyApp(true);
                        DDR.this.notifyDestroyed();
                        return;
                    }
                    // serviceRepaints blocks until paint returns, so frames run back to back. Only
                    // runFrame sleeps; menu frames have no pacing of their own.
                    repaint();
                    serviceRepaints();
                }
            }
        }

        /**
         * Only screenState 2 and 3 react. Most menus queue bits in keyFlags for the next frame,
         * while the options screen changes settings directly here and the results and staff-roll
         * screens switch screens from inside this callback.
         */
        protected void keyPressed(int keyCode) {
            if (screenState == 2) {
                switch (menuState) {
                    case 0:
                        // Each direction accepts the game action or the matching number key: 8
                        // down, 2 up, 4 left, 6 right, 5 select.
                        if (getGameAction(keyCode) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                            keyFlags |= 8192;
                        } else if (getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                            keyFlags |= 4096;
                        } else if (getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                            keyFlags |= 32768;
                        } else if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                            keyFlags |= 16384;
                        } else if (getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                            keyFlags |= 1024;
                        }
                        break;

                    // Options are applied immediately, so drawOptionMenu only shows them.
                    case 1:
                        if (getGameAction(keyCode) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                            // The cursor wraps modulo 4 and skips rows whose optionEnabled entry
                            // is false; from row 3, down gives (3 + 1) % 4 = 0.
                            do {
                                menuCursor = (menuCursor + 1) % 4;
                            } while (!optionEnabled[menuCursor]);
                        } else if (getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                            do {
                                menuCursor = (4 + menuCursor - 1) % 4;
                            } while (!optionEnabled[menuCursor]);
                        }
                        // This switch also runs after a cursor move, but an up or down key passes
                        // none of the left, right or select tests below, so moving does not change
                        // a value.
                        switch (menuCursor) {
                            case 0:
                                if (getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                                    // Lane display cycles backward through 0-3; from 0, (4 + 0 -
                                    // 1) % 4 = 3.
                                    settings[4] = (4 + settings[4] - 1) % 4;
                                } else if (getGameAction(keyCode) == Canvas.RIGHT || getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM5) {
                                    settings[4] = (settings[4] + 1) % 4;
                                }
                                break;

                            case 1:
                                if (getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                                    // Difficulty cycles through 0-2 and is copied into difficulty,
                                    // which the chart loader filters on.
                                    settings[1] = (3 + settings[1] - 1) % 3;
                                    difficulty = settings[1];
                                } else if (getGameAction(keyCode) == Canvas.RIGHT || getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM5) {
                                    // (3 + settings[1] + 1) % 3 wraps 2 to 0.
                                    settings[1] = (3 + settings[1] + 1) % 3;
                                    difficulty = settings[1];
                                }
                                break;

                            case 2:
                                if (getGameAction(keyCode) == Canvas.RIGHT || getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM5
                                        || getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                                    // Any horizontal or select key flips music. A song already
                                    // playing keeps playing, since only playSound reads musicOn.
                                    musicOn = !musicOn;
                                }
                                break;

                            case 3:
                                // Select on the last row returns to the title menu with its cursor
                                // reset.
                                if (getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                                    stateInit = false;
                                    menuState = 0;
                                    menuCursor = 0;
                                }
                                break;

                            default:
                                break;
                        }
                        break;

                    // Help takes only up, down and select.
                    case 2:
                        if (getGameAction(keyCode) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                            keyFlags |= 8192;
                        } else if (getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                            keyFlags |= 4096;
                        } else if (getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                            keyFlags |= 1024;
                        }
                        break;

                    case 3:
                        if (getGameAction(keyCode) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
                            keyFlags |= 8192;
                        } else if (getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
                            keyFlags |= 4096;
                        } else if (getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                            // Select on the song-pick screen also requests sound 3, which paint
                            // starts on its next frame.
                            keyFlags |= 1024;
                            setPendingSound(3);
                        }
                        break;

                    default:
                        break;
                }
            } else if (screenState == 3) {
                switch (subScreen) {
                    // In gameplay each matching test sets its own flag. On a device where key 2
                    // also reports UP, one press sets both keyHeld[3] and keyHeld[4], and both
                    // bits lie in lane 2's mask.
                    case 0:
                        if (getGameAction(keyCode) == Canvas.LEFT) {
                            keyHeld[0] = true;
                        }
                        if (getGameAction(keyCode) == Canvas.RIGHT) {
                            keyHeld[1] = true;
                        }
                        if (getGameAction(keyCode) == Canvas.DOWN) {
                            keyHeld[2] = true;
                        }
                        if (getGameAction(keyCode) == Canvas.UP) {
                            keyHeld[3] = true;
                        }
                        if (keyCode == Canvas.KEY_NUM2) {
                            keyHeld[4] = true;
                        }
                        if (keyCode == Canvas.KEY_NUM4) {
                            keyHeld[5] = true;
                        }
                        if (keyCode == Canvas.KEY_NUM6) {
                            keyHeld[6] = true;
                        }
                        if (keyCode == Canvas.KEY_NUM8) {
                            keyHeld[7] = true;
                        }
                        break;

                    case 2:
                        // The results choices accept input only after 60 frames, when drawResults
                        // starts showing them.
                        if (stateTicks > 60) {
                            if (getGameAction(keyCode) == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                                optionPick = 0;
                            } else if (getGameAction(keyCode) == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
                                optionPick = -1;
                            } else if (getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
                                if (optionPick == 0) {
                                    // play the same song again
                                    stateEntered = false;
                                    // A retry goes back to the stage intro (subScreen 4). The play
                                    // images are reloaded here and resumeFromGame stops
                                    // runStageIntro from loading them again. chartBuffer is not
                                    // read again; runGameplay's parseChartHeader reparses it from
                                    // its header.
                                    stateTicks = 0;
                                    subScreen = 4;
                                    images[0] = null;
                                    images[1] = null;
                                    System.gc();
                                    images[2] = null;
                                    images[18] = null;
                                    images[19] = null;
                                    images[20] = null;
                                    images[3] = null;
                                    images[4] = null;
                                    System.gc();
                                    loadImage(0);
                                    System.out.println("GAME01_IDX!!!");
                                    loadImage(1);
                                    System.out.println("GAME02_IDX!!!");
                                    loadImage(2);
                                    System.out.println("GAME03_IDX!!!");
                                    loadImage(18 + charIndex);
                                    System.out.println("CHARA01_IDX !!!" + charIndex);
                                    resumeFromGame = true;
                                    frameStart = System.currentTimeMillis();
                                    menuFirst = false;
                                    return;
                                }
                                // After a song cleared with rank 0-2 (mode 3) the staff roll comes
                                // first, over the character picture that is still loaded.
                                if (resultMode == 3) {
                                    stateEntered = false;
                                    stateTicks = 0;
                                    subScreen = 3;
                                    return;
                                }
                                // Otherwise the game returns to the title menu. The play and
                                // character images are released and the title set 5-10 is loaded
                                // here; image 4 is not released and stays in use for the title.
                                prevScreenState = screenState;
                                screenState = 2;
                                stateInit = false;
                                menuState = 0;
                                transitioning = true;
                                subScreen = 1;
                                images[0] = null;
                                images[1] = null;
                                System.gc();
                                images[2] = null;
                                images[3] = null;
                                images[18] = null;
                                images[19] = null;
                                images[20] = null;
                                System.gc();
                                loadImage(5);
                                System.out.println("TITLE01_IDX!!!");
                                loadImage(6);
                                System.out.println("COPYRIGHT_IDX!!!");
                                loadImage(7);
                                System.out.println("TITLE02_IDX!!!");
                                loadImage(8);
                                System.out.println("TITLECONTENTS_IDX!!!");
                                loadImage(9);
                                System.out.println("TITLECONTENTS_IDX!!!");
                                loadImage(10);
                                System.out.println("HELP_IDX!!!");
                            }
                        }
                        break;

                    case 3:
                        // The staff roll ends only on select; other keys leave it scrolling.
                        if (getGameAction(keyCode) != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
                            break;
                        }
                        // Same return to the title menu as from the results screen, with the title
                        // images loaded here.
                        prevScreenState = screenState;
                        screenState = 2;
                        stateInit = false;
                        menuState = 0;
                        transitioning = true;
                        subScreen = 1;
                        resultsShown = false;
                        images[0] = null;
                        images[1] = null;
                        System.gc();
                        images[2] = null;
                        images[3] = null;
                        images[18] = null;
                        images[19] = null;
                        images[20] = null;
                        System.gc();
                        loadImage(5);
                        System.out.println("TITLE01_IDX!!!");
                        loadImage(6);
                        System.out.println("COPYRIGHT_IDX!!!");
                        loadImage(7);
                        System.out.println("TITLE02_IDX!!!");
                        loadImage(8);
                        System.out.println("TITLECONTENTS_IDX!!!");
                        loadImage(9);
                        System.out.println("TITLECONTENTS_IDX!!!");
                        loadImage(10);
                        System.out.println("HELP_IDX!!!");
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * Clears held flags only while subScreen is 0, without checking screenState. A key
         * released on another screen leaves its flag set until runGameplay clears all eight flags
         * at its start.
         */
        protected void keyReleased(int keyCode) {
            if (subScreen == 0) {
                if (getGameAction(keyCode) == Canvas.LEFT) {
                    keyHeld[0] = false;
                }
                if (getGameAction(keyCode) == Canvas.RIGHT) {
                    keyHeld[1] = false;
                }
                if (getGameAction(keyCode) == Canvas.DOWN) {
                    keyHeld[2] = false;
                }
                if (getGameAction(keyCode) == Canvas.UP) {
                    keyHeld[3] = false;
                }
                if (keyCode == Canvas.KEY_NUM2) {
                    keyHeld[4] = false;
                }
                if (keyCode == Canvas.KEY_NUM4) {
                    keyHeld[5] = false;
                }
                if (keyCode == Canvas.KEY_NUM6) {
                    keyHeld[6] = false;
                }
                if (keyCode == Canvas.KEY_NUM8) {
                    keyHeld[7] = false;
                }
            }
        }

        public void commandAction(Command command, Displayable displayable) {
        }

        /**
         * Defers playback to the render thread; paint checks pendingSoundId at the start of each
         * frame.
         */
        public void setPendingSound(int soundId) {
            this.pendingSoundId = soundId;
        }

        public void stopSoundIfPlaying() {
            if (currentSoundId >= 0) {
                stopPlayer();
            }
        }

        /**
         * Stops and deallocates the player only when it is in the STARTED state, keeping the
         * object so the next playSound can close it. Every exception is ignored, including the one
         * raised when no player exists.
         */
        public void stopPlayer() {
            try {
                if (player.getState() == Player.STARTED) {
                    System.out.println("stop nowsound = " + currentSoundId);
                    player.stop();
                    player.deallocate();
                }
            } catch (Exception _ex) {
            }
        }

        /**
         * Closes the old player, builds a new one from resource s<id>.mid, then prefetches and
         * starts it. On success currentSoundId takes pendingSoundId rather than the argument;
         * paint passes pendingSoundId itself, so the two agree. If a step throws, pendingSoundId
         * stays set and paint tries again on the next frame.
         */
        public void playSound(int soundId) {
            try {
                if (musicOn) {
                    player.close();
                    player = Manager.createPlayer(getClass().getResourceAsStream("s" + soundId + ".mid"), "audio/midi");
                    player.deallocate();
                    player.prefetch();
                    player.start();
                    currentSoundId = pendingSoundId;
                    pendingSoundId = -1;
                } else {
                    pendingSoundId = -1;
                }
            } catch (Exception e) {
                System.out.println("PLAY SOUND E " + e.toString());
            }
        }

        public void playerUpdate(Player p, String event, Object eventData) {
        }

        /**
         * Every frame runs here. The run thread calls repaint and serviceRepaints in a loop, and
         * all helpers draw through the Graphics of the current call.
         */
        public void paint(Graphics g) {
            this.graphics = g;
            // First-frame setup: the startup player for s0.mid is created but not started, and
            // screenState 0 sends the switch below to showLogo.
            if (needsInit) {
                needsInit = false;
                markFrameTime();
                computeLineHeights();
                try {
                    player = Manager.createPlayer(getClass().getResourceAsStream("s0.mid"), "audio/midi");
                    player.deallocate();
                    player.addPlayerListener(this);
                    currentSoundId = 0;
                } catch (Exception e) {
                    System.out.println("SOUND ERROR " + e.toString());
                }
                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(offsetX + 0, offsetY + 0, 176, 180);
                prevScreenState = screenState;
                screenState = 0;
            }
            // The counter resets once it passes 10, so a collection is forced every 11th frame.
            if (++frameCounter > 10) {
                System.gc();
                frameCounter = 0;
            }
            // Sound requests from any thread are started here on the render thread, before the
            // frame is drawn.
            if (pendingSoundId >= 0) {
                stopSoundIfPlaying();
                playSound(pendingSoundId);
            }
            // A Throwable from the frame code is stored in errorText and the frame still ends with
            // the border pass below, so the loop keeps going.
            try {
                switch (screenState) {
                    case 0:
                        showLogo();
                        break;

                    case 1:
                        updateIntro();
                        break;

                    case 2:
                        updateFrame();
                        break;

                    case 3:
                        runFrame();
                        break;

                    default:
                        break;
                }
            } catch (Throwable e) {
                errorText = e.toString();
            }
            // Paints black over everything outside the 176x180 play area, including 12 rows below
            // the screen height, then leaves the clip on the play area for the next frame.
            this.graphics.setClip(0, 0, screenWidth, screenHeight + 12);
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(0, 0, offsetX, screenHeight + 12);
            this.graphics.fillRect(176 + offsetX, 0, offsetX + 1, screenHeight + 12);
            this.graphics.fillRect(0, 0, screenWidth, offsetY);
            this.graphics.fillRect(0, 180 + offsetY, screenWidth, offsetY + 1 + 12);
            this.graphics.setClip(offsetX + 0, offsetY + 0, 176, 180);
        }

        public void clearScreen() {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(offsetX + 0, offsetY + 0, 176, 180);
        }

        /**
         * introTimer counts frames: 0-2 plain white, 3-8 image 11, 9-12 image 12, 13-20 image 13,
         * 21-95 image 14. At 96 the logo images are released, the title set and image 4 are
         * loaded, and the title menu starts.
         */
        public void updateIntro() {
            if (introTimer <= 2) {
                introFrame = -1;
            } else if (introTimer <= 8) {
                introFrame = 0;
            } else if (introTimer <= 12) {
                introFrame = 1;
            } else if (introTimer <= 20) {
                introFrame = 2;
            } else if (introTimer <= 95) {
                introFrame = 3;
            } else {
                prevScreenState = screenState;
                screenState = 2;
                stateInit = false;
                menuState = 0;
                images[11] = images[12] = images[13] = images[14] = null;
                images[0] = images[1] = null;
                System.gc();
                images[2] = images[3] = null;
                images[18] = images[19] = images[20] = null;
                System.gc();
                loadImage(5);
                System.out.println("TITLE01_IDX!!!");
                loadImage(6);
                System.out.println("COPYRIGHT_IDX!!!");
                loadImage(7);
                System.out.println("TITLE02_IDX!!!");
                loadImage(8);
                System.out.println("TITLECONTENTS_IDX!!!");
                loadImage(9);
                System.out.println("TITLECONTENTS_IDX!!!");
                loadImage(10);
                System.out.println("HELP_IDX!!!");
                loadImage(4);
                System.out.println("GAME05_IDX!!!");
            }
            // The white fill and the logo stop on the frame that switches to the menu.
            if (introTimer <= 95) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(offsetX + 0, offsetY + 0, 176, 180);
            }
            if (introTimer <= 95 && introFrame >= 0) {
                graphics.setClip(offsetX + 0, offsetY + 0, 240, 240);
                switch (introFrame) {
                    case 0:
                        graphics.drawImage(images[11], offsetX + 26, offsetY + 75, Graphics.TOP | Graphics.LEFT);
                        break;

                    case 1:
                        graphics.drawImage(images[12], offsetX + 26, offsetY + 75, Graphics.TOP | Graphics.LEFT);
                        break;

                    case 2:
                        graphics.drawImage(images[13], offsetX + 26, offsetY + 75, Graphics.TOP | Graphics.LEFT);
                        break;

                    case 3:
                        graphics.drawImage(images[14], offsetX + 26, offsetY + 75, Graphics.TOP | Graphics.LEFT);
                        break;

                    default:
                        break;
                }
            }
            introTimer++;
        }

        /**
         * Menu frame: advances animCounter, runs the screen chosen by menuState and collects
         * garbage after each frame.
         */
        public void updateFrame() {
            frameStart = System.currentTimeMillis();
            justEntered = false;
            animCounter++;
            if (animCounter > 103) {
                animCounter = 0;
            }
            switch (menuState) {
                case 0:
                    updateTitleMenu();
                    break;

                case 1:
                    drawOptionMenu();
                    break;

                case 2:
                    updateHelp();
                    break;

                case 3:
                    drawMenuStrip();
                    break;

                default:
                    break;
            }
            System.gc();
        }

        /**
         * Setup runs while stateInit is false; it resets the cursor and, after a pause or hide,
         * reloads the title images. After that, one queued key bit is handled per frame in the
         * order down, up, left, right, select, and a lower bit stays queued for a later frame.
         */
        public void updateTitleMenu() {
            if (!stateInit) {
                menuCursor = 0;
                menuCursorB = 4;
                phase = 0;
                unusedBc = 0;
                stateInit = true;
                layoutReady = false;
                if (reloadPending) {
                    reloadPending = false;
                    loadImage(5);
                    loadImage(6);
                    loadImage(7);
                    loadImage(8);
                    loadImage(9);
                    loadImage(4);
                    loadImage(10);
                }
                clearScreen();
            }
            if ((keyFlags & 8192) != 0) {
                keyFlags &= ~8192;
                // Up and down switch rows of the 2x2 grid by adding 2 modulo 4, so 1 goes to 3 and
                // 3 goes to 1.
                menuCursor = (menuCursor + 2) % 4;
            } else if ((keyFlags & 4096) != 0) {
                keyFlags &= ~4096;
                menuCursor = (4 + menuCursor - 2) % 4;
            } else if ((keyFlags & 32768) != 0) {
                keyFlags &= ~32768;
                // Left and right flip the column within the row. On the bottom row 2 + (menuCursor
                // - 1) % 2 sends 2 to 3 and 3 to 2.
                if (menuCursor == 0 || menuCursor == 1) {
                    menuCursor = (2 + menuCursor - 1) % 2;
                } else {
                    menuCursor = 2 + (menuCursor - 1) % 2;
                }
            } else if ((keyFlags & 16384) != 0) {
                keyFlags &= ~16384;
                if (menuCursor == 0 || menuCursor == 1) {
                    menuCursor = (menuCursor + 1) % 2;
                } else {
                    menuCursor = 2 + (menuCursor + 1) % 2;
                }
            } else if ((keyFlags & 1024) != 0) {
                // Select clears every queued bit, then opens the screen for the cursor: 0 song
                // pick, 1 options, 2 help, 3 quit.
                keyFlags &= ~1024;
                keyFlags = 0;
                if (menuCursor == 1) {
                    stateInit = false;
                    menuState = 1;
                } else if (menuCursor == 2) {
                    stateInit = false;
                    menuState = 2;
                    scrollPos = 0;
                } else if (menuCursor == 0) {
                    stateInit = false;
                    menuState = 3;
                    justEntered = true;
                    stateEntered = false;
                    // Entering the song pick releases the title images; drawMenuStrip loads its
                    // own set (15-17) on its first frame.
                    images[5] = images[6] = images[7] = null;
                    System.gc();
                    images[8] = images[9] = images[10] = images[4] = null;
                    System.gc();
                } else {
                    quitting = true;
                }
            }
            // Once quitting is set the title is not drawn again; the run loop ends the MIDlet at
            // the top of its next pass.
            if (!quitting) {
                drawTitle(true, true);
            }
            System.gc();
        }

        /**
         * Redraws the options screen each frame from images 4, 8 and 9 using clipped blits of
         * 26x13 and 13x13 cells. A row's caption uses image 8 when the cursor is on it and image 9
         * otherwise. The selected row's value alternates between 8 and 9 through currentImage,
         * while the other rows use 9.
         */
        public void drawOptionMenu() {
            if (!stateInit) {
                menuCursor = 0;
                stateInit = true;
            }
            drawBackgroundTop();
            graphics.setClip(offsetX + 22, offsetY + 12, 57, 13);
            graphics.drawImage(images[4], offsetX - 36 - 1, offsetY - 75 - 1, Graphics.TOP | Graphics.LEFT);
            // animCounter / 4 % 2 changes every 4 frames: counts 0-3 pick image 8 and 4-7 pick
            // image 9.
            if (animCounter / 4 % 2 == 0) {
                currentImage = images[8];
            } else {
                currentImage = images[9];
            }
            if (menuCursor == 0) {
                graphics.setClip(offsetX + 27, offsetY + 40, 26, 13);
                graphics.drawImage(images[8], offsetX + 27 - 104, offsetY + 40, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(offsetX + 27 + 26, offsetY + 40, 26, 13);
                graphics.drawImage(images[8], offsetX + 27 + 26, offsetY + 40 - 13, Graphics.TOP | Graphics.LEFT);
                // The value cell is chosen by settings[4]; each case draws a different cell of the
                // sheet at the same spot through negative source offsets.
                switch (settings[4]) {
                    case 0:
                        graphics.setClip(offsetX + 117, offsetY + 40, 26, 13);
                        graphics.drawImage(currentImage, offsetX + 117 - 26, offsetY + 40 - 13, Graphics.TOP | Graphics.LEFT);
                        break;

                    case 1:
                        graphics.setClip(offsetX + 117, offsetY + 40, 26, 13);
                        graphics.drawImage(currentImage, offsetX + 117 - 78, offsetY + 40 - 13, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(offsetX + 117 + 26, offsetY + 40, 26, 13);
                        graphics.drawImage(currentImage, offsetX + 117 + 26, offsetY + 40 - 26, Graphics.TOP | Graphics.LEFT);
                        break;

                    case 2:
                        graphics.setClip(offsetX + 117, offsetY + 40, 26, 13);
                        graphics.drawImage(currentImage, offsetX + 117 - 78, offsetY + 40 - 13, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(offsetX + 117 + 26, offsetY + 40, 13, 13);
                        graphics.drawImage(currentImage, offsetX + 117 + 26 - 91, offsetY + 40, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(offsetX + 117 + 39, offsetY + 40, 13, 13);
                        graphics.drawImage(currentImage, offsetX + 117 + 39 - 104, offsetY + 40 - 13, Graphics.TOP | Graphics.LEFT);
                        break;

                    default:
                        graphics.setClip(offsetX + 117, offsetY + 40, 26, 13);
                        graphics.drawImage(currentImage, offsetX + 117 - 52, offsetY + 40 - 13, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            } else {
                graphics.setClip(offsetX + 27, offsetY + 40, 26, 13);
                graphics.drawImage(images[9], offsetX + 27 - 104, offsetY + 40, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(offsetX + 27 + 26, offsetY + 40, 26, 13);
                graphics.drawImage(images[9], offsetX + 27 + 26, offsetY + 40 - 13, Graphics.TOP | Graphics.LEFT);
                switch (settings[4]) {
                    case 0:
                        graphics.setClip(offsetX + 117, offsetY + 40, 26, 13);
                        graphics.drawImage(images[9], offsetX + 117 - 26, offsetY + 40 - 13, Graphics.TOP | Graphics.LEFT);
                        break;

                    case 1:
                        graphics.setClip(offsetX + 117, offsetY + 40, 26, 13);
                        graphics.drawImage(images[9], offsetX + 117 - 78, offsetY + 40 - 13, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(offsetX + 117 + 26, offsetY + 40, 26, 13);
                        graphics.drawImage(images[9], offsetX + 117 + 26, offsetY + 40 - 26, Graphics.TOP | Graphics.LEFT);
                        break;

                    case 2:
                        graphics.setClip(offsetX + 117, offsetY + 40, 26, 13);
                        graphics.drawImage(images[9], offsetX + 117 - 78, offsetY + 40 - 13, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(offsetX + 117 + 26, offsetY + 40, 13, 13);
                        graphics.drawImage(images[9], offsetX + 117 + 26 - 91, offsetY + 40, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(offsetX + 117 + 39, offsetY + 40, 13, 13);
                        graphics.drawImage(images[9], offsetX + 117 + 39 - 104, offsetY + 40 - 13, Graphics.TOP | Graphics.LEFT);
                        break;

                    default:
                        graphics.setClip(offsetX + 117, offsetY + 40, 26, 13);
                        graphics.drawImage(images[9], offsetX + 117 - 52, offsetY + 40 - 13, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
            if (menuCursor == 1) {
                graphics.setClip(offsetX + 27, offsetY + 70, 26, 13);
                graphics.drawImage(images[8], offsetX + 27 - 26, offsetY + 70 - 26, Graphics.TOP | Graphics.LEFT);
                // The difficulty value is chosen by settings[1] in the same way, with cases 0 and
                // 1 and the default covering 2.
                switch (settings[1]) {
                    case 0:
                        graphics.setClip(offsetX + 117, offsetY + 70, 26, 13);
                        graphics.drawImage(currentImage, offsetX + 117 - 52, offsetY + 70 - 26, Graphics.TOP | Graphics.LEFT);
                        break;

                    case 1:
                        graphics.setClip(offsetX + 117, offsetY + 70, 26, 13);
                        graphics.drawImage(currentImage, offsetX + 117 - 26, offsetY + 70 - 13, Graphics.TOP | Graphics.LEFT);
                        break;

                    default:
                        graphics.setClip(offsetX + 117, offsetY + 70, 13, 13);
                        graphics.drawImage(currentImage, offsetX + 117 - 78, offsetY + 70 - 26, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(offsetX + 117 + 13, offsetY + 70, 13, 13);
                        graphics.drawImage(currentImage, offsetX + 117 + 13 - 26, offsetY + 70 - 26, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            } else {
                graphics.setClip(offsetX + 27, offsetY + 70, 26, 13);
                graphics.drawImage(images[9], offsetX + 27 - 26, offsetY + 70 - 26, Graphics.TOP | Graphics.LEFT);
                switch (settings[1]) {
                    case 0:
                        graphics.setClip(offsetX + 117, offsetY + 70, 26, 13);
                        graphics.drawImage(images[9], offsetX + 117 - 52, offsetY + 70 - 26, Graphics.TOP | Graphics.LEFT);
                        break;

                    case 1:
                        graphics.setClip(offsetX + 117, offsetY + 70, 26, 13);
                        graphics.drawImage(images[9], offsetX + 117 - 26, offsetY + 70 - 13, Graphics.TOP | Graphics.LEFT);
                        break;

                    default:
                        graphics.setClip(offsetX + 117, offsetY + 70, 13, 13);
                        graphics.drawImage(images[9], offsetX + 117 - 78, offsetY + 70 - 26, Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(offsetX + 117 + 13, offsetY + 70, 13, 13);
                        graphics.drawImage(images[9], offsetX + 117 + 13 - 26, offsetY + 70 - 26, Graphics.TOP | Graphics.LEFT);
                        break;
                }
            }
            if (menuCursor == 2) {
                graphics.setClip(offsetX + 27, offsetY + 100, 26, 13);
                graphics.drawImage(images[8], offsetX + 27 - 91, offsetY + 100 - 26, Graphics.TOP | Graphics.LEFT);
                // The music row shows one of two 13x13 cells depending on musicOn.
                if (musicOn) {
                    graphics.setClip(offsetX + 117, offsetY + 100, 13, 13);
                    graphics.drawImage(currentImage, offsetX + 117, offsetY + 100, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(offsetX + 117, offsetY + 100, 13, 13);
                    graphics.drawImage(currentImage, offsetX + 117 - 117, offsetY + 100 - 13, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.setClip(offsetX + 27, offsetY + 100, 26, 13);
                graphics.drawImage(images[9], offsetX + 27 - 91, offsetY + 100 - 26, Graphics.TOP | Graphics.LEFT);
                if (musicOn) {
                    graphics.setClip(offsetX + 117, offsetY + 100, 13, 13);
                    graphics.drawImage(images[9], offsetX + 117, offsetY + 100, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(offsetX + 117, offsetY + 100, 13, 13);
                    graphics.drawImage(images[9], offsetX + 117 - 117, offsetY + 100 - 13, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (menuCursor == 3) {
                graphics.setClip(offsetX + 27, offsetY + 130, 26, 13);
                graphics.drawImage(images[8], offsetX + 27 - 117, offsetY + 130 - 26, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setClip(offsetX + 27, offsetY + 130, 26, 13);
                graphics.drawImage(images[9], offsetX + 27 - 117, offsetY + 130 - 26, Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Draws the help image moved up by scrollPos, then handles one key: down and up move it 10
         * units within 0-110, and select returns to the title. The image was drawn before the key
         * was read, so a scroll shows on the next frame.
         */
        public void updateHelp() {
            graphics.setClip(offsetX + 0, offsetY + 0, 176, 180);
            graphics.drawImage(images[10], offsetX + 0, offsetY + 0 - scrollPos, Graphics.TOP | Graphics.LEFT);
            if ((keyFlags & 8192) != 0) {
                keyFlags &= ~8192;
                scrollPos += 10;
                if (scrollPos > 110) {
                    scrollPos = 110;
                }
            } else if ((keyFlags & 4096) != 0) {
                keyFlags &= ~4096;
                scrollPos -= 10;
                if (scrollPos < 0) {
                    scrollPos = 0;
                }
            } else if ((keyFlags & 1024) != 0) {
                keyFlags = 0;
                stateInit = false;
                menuState = 0;
            }
        }

        /**
         * Song-pick screen. Up and down rotate charIndex through 0-2 with wraparound. Select
         * releases the pick images, loads the chart for charIndex and enters the play screens at
         * the stage intro (subScreen 4).
         */
        public void drawMenuStrip() {
            if (!stateInit) {
                loadImage(15);
                loadImage(16);
                loadImage(17);
                stateInit = true;
                finished = false;
            }
            if ((keyFlags & 8192) != 0) {
                keyFlags &= ~8192;
                charIndex++;
                if (3 <= charIndex) {
                    charIndex = 0;
                }
            } else if ((keyFlags & 4096) != 0) {
                keyFlags &= ~4096;
                charIndex--;
                if (charIndex < 0) {
                    charIndex = 2;
                }
            } else if ((keyFlags & 1024) != 0) {
                keyFlags = 0;
                finished = true;
                images[15] = images[17] = images[16] = null;
                System.gc();
                // All three branches pass charIndex itself to loadSong.
                if (charIndex == 0) {
                    loadSong(0);
                } else {
                    if (charIndex == 1) {
                        loadSong(1);
                    } else {
                        loadSong(2);
                    }
                }
                prevScreenState = screenState;
                screenState = 3;
                justEntered = true;
                stateEntered = false;
                subScreen = 4;
            }
            if (!finished) {
                graphics.setClip(offsetX + 0, offsetY + 0, 176, 180);
                graphics.drawImage(images[15], offsetX + 0, offsetY + 0, Graphics.TOP | Graphics.LEFT);
                // Draws three 143x17 rows, the middle one (i = 1) from image 17 and the others
                // from image 16; the indent 6 * |i - 1| puts the middle row 6 units left of the
                // outer ones. The middle row shows cell charIndex, with the previous and next
                // entries around it, so charIndex 0 shows cells 2, 0, 1.
                for (int i = 0; i < 3; i++) {
                    if (i == 1) {
                        graphics.setClip(offsetX + 31 + 6 * (i - 1 < 0 ? -(i - 1) : i - 1), offsetY + 56 + 21 * i, 143, 17);
                        graphics.drawImage(images[17], offsetX + 31 + 6 * (i - 1 < 0 ? -(i - 1) : i - 1), offsetY + 56 + 21 * i - (charIndex + i + 2) % 3 * 17, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.setClip(offsetX + 31 + 6 * (i - 1 < 0 ? -(i - 1) : i - 1), offsetY + 56 + 21 * i, 143, 17);
                        graphics.drawImage(images[16], offsetX + 31 + 6 * (i - 1 < 0 ? -(i - 1) : i - 1), offsetY + 56 + 21 * i - (charIndex + i + 2) % 3 * 17, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        /**
         * Reads the start of s<num>.asi with one read call. It returns false when the resource is
         * missing or the read throws.
         */
        public boolean loadChartFile(int songNum) {
            try {
                resourceStream = new DataInputStream(getClass().getResourceAsStream("s" + songNum + ".asi"));
                resourceStream.read(chartBuffer);
                resourceStream.close();
                return true;
            } catch (Throwable e1) {
                return false;
            }
        }

        // the chart header holds the song length at bytes 31-32 and the note data offset at byte 98
        public void parseChartHeader() {
            try {
                // chartLoading is set before the scan so the processNotes call at the end reads
                // from the first event.
                chartLoading = true;

                // Bytes 31-32 are a signed high byte and an unsigned low byte, times 10 for ms:
                // bytes 0x00 0x96 give 150, so songLength is 1500.
                songLength = chartBuffer[31] * 256 + (chartBuffer[32] & 255);
                songLength *= 10;
                // With offsetMs 0 and songLength 1500: lookahead = 33 * 1500 / 184 = 269 and
                // pixelsPerMs = 12058624 / 1500 = 8039.
                lookahead = 33 * (songLength - songLength / 5 * offsetMs) / 184;
                pixelsPerMs = 12058624 / (songLength - songLength / 5 * offsetMs);
                // Note data begins after a variable header whose extra length is byte 98; a value
                // of 0 puts the first event at byte 99.
                chartOffset = (chartBuffer[98] & 0xFF) + 99;

                int pos = chartOffset;
                noteCount = 0;

                // This pass only counts notes: it walks 4-byte events (two time bytes, kind,
                // flags) until a kind byte of 1. A note counts when its low nibble is a lane 1-4,
                // bits 4-5 are at most difficulty and that lane is enabled. An index past the
                // buffer end ends the scan through the catch.
                do {
                    pos += 2;
                    if ((chartBuffer[pos++] & 0xff) == 1) {
                        // At the end marker the ring is emptied, the clock set to 0 and
                        // processNotes run once, so notes due at time 0 enter before the first
                        // frame.
                        for (int i = 0; i < 200; i++) {
                            this.notes[i][0] = -1;
                            this.notes[i][1] = -1;
                            this.notes[i][2] = 8;
                        }
                        this.noteIndex = 0;
                        currentTime = 0;

                        processNotes();
                        System.gc();
                        // The chosen song is requested here and starts at the next paint.
                        // startTime is taken before the 100 ms sleep, so the first gameplay frame
                        // sees currentTime of at least 100.
                        setPendingSound(charIndex);
                        startTime = System.currentTimeMillis();
                        try {
                            Thread.sleep(100L);
                        } catch (Exception exception) {
                        }
                        unusedAu = false;
                        return;
                    }

                    int flags = chartBuffer[pos++] & 0xff;

                    int laneNo = flags & 15;
                    if (laneNo > 0 && laneNo <= 4 && (flags >> 4 & 3) <= difficulty && laneEnabled[laneNo - 1]) {
                        noteCount++;
                    }

                } while (true);
            } catch (Exception _ex) {
            }
        }

        // note slot: 0 show time, 1 hit time, 2 lane and judged flag (0x10), 3 hit flash frames,
        // 4 judge time, 5 hold flag (0 hold, -1 tap), 6/7 hold end times, 8 release frames, 9 hold state
        public void processNotes() {
            // At most one note event is taken per call: each path after a note ends in break,
            // while events of other non-zero kinds are passed over by continue. Notes due together
            // therefore enter on consecutive frames, but each keeps its own chart time, so their
            // positions are unaffected.
            while (chartLoading) {
                // Event time is a big-endian 16-bit value in 10 ms units: bytes 0x01 0x2C give
                // 300, so 3000 ms.
                int timeMs = ((chartBuffer[this.chartOffset] & 255) * 256 + (chartBuffer[this.chartOffset + 1] & 255)) * 10;
                if (timeMs > this.currentTime) {
                    break;
                }
                this.chartOffset += 2;

                int kind = this.chartBuffer[this.chartOffset++] & 255;
                if (kind == 1) {  // End of chart
                    this.chartLoading = false;
                    this.noteEndTime = System.currentTimeMillis();
                    break;

                } else if (kind != 0) {
                    continue;
                }

                int flags = this.chartBuffer[this.chartOffset++] & 255;
                // The high nibble of flags is the level, compared to difficulty; bits 0-1 are the
                // lane and bits 2-3 the note type. Type 1 starts a hold whose end is the next
                // type-2 note on the same lane, and type 2 itself is not placed.
                int level = flags >> 4 & 15;
                if (level <= this.difficulty) {
                    // The slot is claimed before the checks below, so a rejected note still
                    // advances noteIndex.
                    int slot = this.noteIndex;
                    this.noteIndex++;
                    if (this.noteIndex == 200) {
                        this.noteIndex = 0;
                    }

                    if (slot == 200) {
                        break;
                    }

                    int lane = flags & 3;
                    int noteType = (flags & 15) >> 2;
                    if (noteType == 2 || lane < 0 || lane >= 4 || !this.laneEnabled[lane]) {
                        break;
                    }

                    int holdStart = -1;
                    if (noteType == 1) {
                        // The hold end is found by scanning forward in 4-byte steps for a note
                        // event (kind 0) on the same lane with type 2 and an allowed level; its
                        // time becomes holdStart.
                        for (int scan = this.chartOffset; scan < this.chartBuffer.length; scan += 4) {
                            int scanFlags = this.chartBuffer[scan + 3] & 255;
                            if ((scanFlags >> 4 & 15) <= this.difficulty && (scanFlags & 3) == lane && (scanFlags & 15) >> 2 == 2 && this.chartBuffer[scan + 2] == 0) {
                                holdStart = ((this.chartBuffer[scan] & 255) * 256 + (this.chartBuffer[scan + 1] & 255)) * 10;
                                break;
                            }
                        }
                        // Without a matching end the hold is not placed.
                        if (holdStart == -1) {
                            break;
                        }

                        this.notes[slot][5] = 0;
                        this.notes[slot][9] = 0;
                        // Hold end times follow the same rule as note times: [6] is when the tail
                        // appears and [7] when it is due.
                        this.notes[slot][6] = holdStart + this.songLength / 5 * this.offsetMs;
                        this.notes[slot][7] = holdStart + this.songLength;
                    } else {
                        this.notes[slot][5] = -1;
                    }

                    // With offsetMs 0 a note at 3000 ms and songLength 1500 appears at 3000 and is
                    // due at 4500.
                    this.notes[slot][0] = timeMs + this.songLength / 5 * this.offsetMs;
                    this.notes[slot][1] = timeMs + this.songLength;
                    this.notes[slot][2] = lane;
                    // [3] = -1 marks an arrow not yet hit, which drawHud draws moving.
                    this.notes[slot][3] = -1;
                }
                break;
            }

            // Misses: an unjudged note more than 150 ms past its hit time gets the judged bit (16)
            // and judgement 4.
            for (int i = 0; i < 200; i++) {
                if (this.notes[i][0] != -1 && (this.notes[i][2] & 240) == 0 && this.notes[i][1] <= this.currentTime - 150) {
                    this.notes[i][2] |= 16;
                    judgeNote(i, 4);
                }
            }

            // Removal: a tap is dropped lookahead ms after its hit time and a hold lookahead ms
            // after its end time; one still unjudged is counted as a miss first.
            for (int i = 0; i < 200; i++) {
                if (this.notes[i][0] != -1) {
                    if (this.notes[i][1] + this.lookahead <= this.currentTime && this.notes[i][5] == -1 || this.notes[i][7] + this.lookahead <= this.currentTime && this.notes[i][5] == 0) {
                        if ((this.notes[i][2] & 240) == 0) {
                            this.notes[i][2] |= 16;
                            judgeNote(i, 4);
                        }
                        this.notes[i][0] = -1;
                    }
                }
            }

        }

        /**
         * For each lane pressed this frame but not held in the previous one, the note nearest its
         * hit time in the window -150 to +300 ms is judged. A judged note carries bit 16 in [2],
         * so it no longer equals the lane number and is skipped; with equal distances the later
         * slot wins.
         */
        public void updateJudgements() {
            for (int lane = 0; lane < this.laneMasks.length; lane++) {
                if ((this.laneMasks[lane] & this.pressMask) == 0 || (this.laneMasks[lane] & this.releaseMask) != 0) {
                    continue;
                }
                int bestDiff = 65535, bestAbs = 65535;
                int bestIdx = -1;
                for (int n = 0; n < 200; n++) {
                    if (this.notes[n][2] != lane) {
                        continue;
                    }

                    int diff = this.notes[n][1] - this.currentTime;
                    if (bestAbs < Math.abs(diff) || diff <= -150 || diff >= 300) {
                        continue;
                    }

                    bestDiff = diff;
                    bestAbs = Math.abs(diff);
                    bestIdx = n;

                }

                if (bestIdx == -1) {
                    continue;
                }

                this.notes[bestIdx][2] |= 16;
                // diff is hit time minus now, positive for an early press. |diff| up to 100 gives
                // 0; early 101-150 gives 1; late 101-149 or early 151-199 gives 2; early 200-299
                // gives 3. Example: 120 ms early is judgement 1, 120 ms late is judgement 2.
                if (bestDiff >= -100 && bestDiff <= 100) {
                    judgeNote(bestIdx, 0);
                } else if (bestDiff >= -100 && bestDiff <= 150) {
                    judgeNote(bestIdx, 1);
                } else if (bestDiff > -150 && bestDiff < 200) {

                    judgeNote(bestIdx, 2);
                } else if (bestDiff >= -150 && bestDiff < 300) {
                    judgeNote(bestIdx, 3);
                } else {
                    judgeNote(bestIdx, 4);
                }
            }

            // Tracks holds in state 1 (judged 0-2). [8] counts frames with the lane's keys up and
            // resets while they are held. Three released frames break the hold (state 2,
            // judgeCounts[6], lane sprite 6); reaching the end time completes it (state 3,
            // judgeCounts[5], sprite 5). Either outcome sets the lane's no-hold flag back to 1 and
            // shows the lane effect for 5 frames.
            for (int m = 0; m < 200; m++) {
                if (this.notes[m][0] != -1 && this.notes[m][5] == 0 && (this.notes[m][2] & 240) != 0 && this.notes[m][9] == 1) {
                    int lane = this.notes[m][2] & 15;
                    this.notes[m][8]++;
                    if ((this.laneMasks[this.notes[m][2] & 15] & this.pressMask) != 0) {
                        this.notes[m][8] = 0;
                    }

                    if (this.notes[m][8] >= 3) {
                        this.notes[m][9] = 2;
                        this.lanes[lane][1] = 5;
                        this.lanes[lane][0] = 6;
                        this.lanes[lane][2] = 1;
                        this.judgeCounts[6]++;
                        continue;
                    }

                    if (this.notes[m][7] <= this.currentTime) {
                        this.notes[m][9] = 3;
                        this.lanes[lane][1] = 5;
                        this.lanes[lane][0] = 5;
                        this.lanes[lane][2] = 1;
                        this.judgeCounts[5]++;
                    }
                }
            }

        }

        /**
         * Maps the eight held flags to the bits used in laneMasks: left, right, down, up to 32768,
         * 16384, 8192, 4096, and keys 2, 4, 6, 8 to 4, 16, 64, 256.
         */
        public void updatePressMask() {
            this.pressMask = 0;
            if (keyHeld[0]) {
                this.pressMask |= 32768;
            }
            if (keyHeld[1]) {
                this.pressMask |= 16384;
            }
            if (keyHeld[2]) {
                this.pressMask |= 8192;
            }
            if (keyHeld[3]) {
                this.pressMask |= 4096;
            }
            if (keyHeld[4]) {
                this.pressMask |= 4;
            }
            if (keyHeld[5]) {
                this.pressMask |= 16;
            }
            if (keyHeld[6]) {
                this.pressMask |= 64;
            }
            if (keyHeld[7]) {
                this.pressMask |= 256;
            }
        }

        /**
         * Gain is scoreValues[judge] * multiplier, doubled while any lane has an active hold, with
         * the total capped at 999999000. Example: judgement 0 with multiplier 5 during a hold adds
         * 20000 * 5 * 2 = 200000.
         */
        public void addScore(int scoreIndex, int multiplier) {
            int allCleared = 1;
            for (int i = 0; i < this.lanes.length; i++) {
                allCleared &= this.lanes[i][2];
            }
            if (allCleared == 0) {
                multiplier *= 2;
            }

            this.score += this.scoreValues[scoreIndex] * multiplier;
            if (this.score > 999999000) {
                this.score = 999999000;
            }

            this.scoreDirty = true;
        }

        /**
         * Play-screen frame. The first call after the menus paints the border once; then the
         * sub-screen runs, pressMask is saved as releaseMask for the next frame's press test, and
         * the frame is padded with sleeps.
         */
        public int runFrame() {
            if (!this.layoutReady) {
                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(0, 0, this.offsetX, this.screenHeight);
                this.graphics.fillRect(176 + this.offsetX, 0, this.offsetX + 1, this.screenHeight);
                this.graphics.fillRect(0, 0, this.screenWidth, this.offsetY);
                this.graphics.fillRect(0, 180 + this.offsetY, this.screenWidth, this.offsetY + 1);
                this.transitioning = false;
                this.layoutReady = true;
                this.unusedCj = 0;
            }

            this.frameStart = System.currentTimeMillis();
            this.judgeFlash = false;
            this.frameTick = true;
            // frameStart runs 100 ms ahead of the clock sample; the stage intro and the closing
            // wipe compare it with stateStart, which is also taken from it.
            this.frameStart += 100L;
            this.stateTicks++;
            this.animCounter++;

            switch (this.subScreen) {
                case 0:
                    runGameplay();
                    break;

                case 2:
                    runResultFrame();
                    break;

                case 3:
                    runStaffRoll();
                    break;

                case 4:
                    runStageIntro();
                    break;

                case 5:
                    runStageTransition();
                    break;
            }

            // Saved for updateJudgements on the next frame.
            this.releaseMask = this.pressMask;

            if (this.releaseMask != this.pressMask && this.releaseMask != 8192 && this.releaseMask != 4096 && this.releaseMask != 32768 && this.releaseMask != 16384 && this.releaseMask != 4 && this.releaseMask != 16 && this.releaseMask != 64 && this.releaseMask != 256) {
                this.releaseMask = 0;
            }

            // Pacing: 10 ms while calibrating or on a normal frame. Once 20 samples exist, a
            // further 55 - avgFrameMs ms brings fast frames near 55 ms, so an average of 30 sleeps
            // 10 + 25. After calibration a slow frame skips both sleeps once.
            try {
                if (this.frameSamples < 20 || !this.slowFrame) {
                    Thread.sleep(10L);

                    if (this.avgFrameMs < 55 && this.frameSamples >= 20) {
                        Thread.sleep(55 - this.avgFrameMs);
                    }
                }

                this.slowFrame = false;
            } catch (Exception _ex) {
            }

            return 1;
        }

        /**
         * Stagger for the stripe wipes, in 240-based units. Mode 0: even stripes use pos / 2 + 80
         * and odd ones (240 - pos) / 2, so stripe 4 (pos 80) gives 120 and stripe 5 (pos 100)
         * gives 70. Mode 1 uses the distance from 120 plus 80 on odd stripes; mode 2 gives 80 for
         * even stripes and 0 for odd ones.
         */
        public int slideOffset(int pos, int frame, int mode) {
            switch (mode) {
                case 0:
                    return frame % 2 == 0 ? pos / 2 + 80 : (240 - pos) / 2;

                case 1:
                    return pos < 120 ? 120 - pos + ((frame % 2 == 1) ? 80 : 0) : pos - 120 + ((frame % 2 == 1) ? 80 : 0);

                case 2:
                    return frame % 2 == 0 ? 80 : 0;

                default:
                    return 0;
            }
        }

        /**
         * Stage intro. On entry it loads the play images unless a retry already did, resets the
         * stage and starts at step 0. Step 0 (1.5 s) slides the stripes, step -1 (1 s) shows
         * banner 4, step 1 (1 s) shows banner 3 and then starts gameplay.
         */
        public void runStageIntro() {
            if (!this.stateEntered) {
                this.stateEntered = true;
                this.clearScreen();

                if (!this.resumeFromGame) {
                    this.loadImage(0);
                    System.out.println("GAME01_IDX!!!");
                    this.loadImage(1);
                    System.out.println("GAME02_IDX!!!");
                    this.loadImage(2);
                    System.out.println("GAME03_IDX!!!");
                    this.loadImage(18 + charIndex);
                    System.out.println("CHARA01_IDX !!!" + charIndex);

                } else {
                    this.resumeFromGame = false;
                }

                this.resetGame();
                this.stateStart = this.frameStart;
                this.stateStep = 0;
                this.resultsShown = true;
            }

            switch (this.stateStep) {
                case -1:
                    this.busy = true;
                    this.drawHud();
                    this.drawCentered(this.images[0], this.panels[4][0], this.panels[4][1], this.panels[4][2], this.panels[4][3]);

                    if (this.frameStart - this.stateStart > 1000L) {
                        this.stateStart = this.frameStart;
                        this.stateStep = 1;
                    }
                    break;

                case 0: {  // sliding stripes
                    int count = 13;
                    this.busy = true;
                    this.drawHud();

                    // Even stripes move right from off screen and odd ones move left, staggered by
                    // slideOffset. With offsets[0] at 120, baseX is 360, so at 500 ms an even
                    // stripe has travelled (360 + 80) * 500 / 1000 = 220 units.
                    int baseX = this.offsets[0] + 240;
                    graphics.setColor(0, 0, 0);
                    for (int idx = 0; idx < count; idx++) {
                        if (idx % 2 == 0) {
                            this.drawSlide((int) ((baseX + 80) * (this.frameStart - this.stateStart) / 1000L) - slideOffset(idx * 20, idx, 0), idx * 20, 0, 0);
                        } else {
                            this.drawSlide(baseX - (int) (baseX * (this.frameStart - this.stateStart) / 1000L) + slideOffset(idx * 20, idx, 0) - this.offsets[0], idx * 20, 1, 0);
                        }
                    }

                    if (this.frameStart - this.stateStart > 1500L) {
                        this.stateStart = this.frameStart;
                        this.stateStep = -1;
                    }

                    break;
                }

                case 1: {
                    this.busy = true;
                    this.drawHud();
                    this.drawCentered(this.images[0], this.panels[3][0], this.panels[3][1], this.panels[3][2], this.panels[3][3]);
                    if (this.frameStart - this.stateStart > 1000L) {
                        this.stateEntered = false;
                        this.stateTicks = 0;
                        this.subScreen = 0;
                    }
                    break;
                }

                default:
                    break;
            }

            // the song title read from the chart, centred in the play area
            this.graphics.setClip(offsetX + 0, offsetY + 0, 176, 180);
            this.graphics.setFont(this.font);
            // The title is centred with (176 - width) / 2 and sits on y 150 through the BOTTOM
            // anchor of drawShadowText.
            this.drawShadowText(this.infoText, (176 - this.infoTextWidth) / 2, 150);
        }

        /**
         * Closing wipe. On entry computeRank sets rankIndex and may turn resultMode 1 into 3.
         * After a failed stage (resultMode 0), step 1 shows a second banner and step -1 returns to
         * the title after 1.2 s; other endings wait 1 s in step 2 and open the results (subScreen
         * 2).
         */
        public void runStageTransition() {
            if (!this.stateEntered) {
                this.stateEntered = true;

                this.computeRank();
                this.stateStart = this.frameStart;
                this.stateStep = 0;
            }

            switch (this.stateStep) {
                case -1:
                    if (this.frameStart - this.stateStart <= 1200L) {
                        break;
                    }

                    this.transitioning = true;
                    this.stateInit = false;
                    this.subScreen = 1;
                    this.stateEntered = false;

                    this.prevScreenState = this.screenState;
                    this.screenState = 2;
                    this.menuState = 0;
                    // Images 3 and 18-20 are released before the title set loads; image 4 stays
                    // for the title.
                    this.images[3] = this.images[18] = this.images[19] = this.images[20] = null;
                    System.gc();
                    this.loadImage(5);
                    System.out.println("TITLE01_IDX!!!");
                    this.loadImage(6);
                    System.out.println("COPYRIGHT_IDX!!!");
                    this.loadImage(7);
                    System.out.println("TITLE02_IDX!!!");
                    this.loadImage(8);
                    System.out.println("TITLECONTENTS_IDX!!!");
                    this.loadImage(9);
                    System.out.println("TITLECONTENTS_IDX!!!");
                    this.loadImage(10);
                    System.out.println("HELP_IDX!!!");
                    break;

                case 0: {  // sliding stripes
                    int wipeOffset;
                    int wipeDur;
                    int wipeMode;
                    int wipeTime;

                    this.graphics.setColor(0, 0, 0);
                    // A failed stage uses wipe style 1 over 700 ms and ends the step at 1000 ms;
                    // other endings use style 0 over 1000 ms and end it at 1200 ms.
                    if (this.resultMode == 0) {
                        wipeOffset = 2;
                        wipeDur = 700;
                        wipeMode = 1;
                        wipeTime = 1000;
                    } else {
                        wipeOffset = 1;
                        wipeDur = 1000;
                        wipeMode = 0;
                        wipeTime = 1200;
                    }

                    int baseX = this.offsets[wipeOffset] + 240;
                    int count = 13;
                    for (int idx = 0; idx < count; idx++) {
                        if (idx % 2 == 0) {
                            // Stripes run across 320 units over wipeDur, so at 350 ms of a 700 ms
                            // wipe they have moved 160.
                            this.drawSlide((int) (320L * (this.frameStart - this.stateStart) / wipeDur) - slideOffset(idx * 20, idx, wipeOffset), idx * 20, 1, wipeMode);
                        } else {
                            this.drawSlide(320 - (int) (320L * (this.frameStart - this.stateStart) / wipeDur) + slideOffset(idx * 20, idx, wipeOffset) - this.offsets[wipeOffset], idx * 20, 0, wipeMode);
                        }
                    }

                    // After the stripes, the border and the bottom 20 rows of the play area are
                    // painted black.
                    graphics.setColor(0, 0, 0);
                    graphics.setClip(offsetX + 0, offsetY + 0, 320, 320);
                    graphics.fillRect(0, 0, offsetX, screenHeight);
                    graphics.fillRect(176 + offsetX, 0, offsetX + 1, screenHeight);
                    graphics.fillRect(0, 0, screenWidth, offsetY);
                    graphics.fillRect(0, 180 + offsetY - 20, screenWidth, offsetY + 20);

                    if (this.frameStart - this.stateStart <= wipeTime) {
                        break;
                    }

                    this.stateStart = this.frameStart;
                    this.clearScreen();
                    // Play images 0-2 are released; image 3 holds the banners and image 4 the
                    // results screen.
                    this.images[0] = this.images[1] = this.images[2] = null;
                    System.gc();
                    this.loadImage(3);
                    this.loadImage(4);

                    int nextPanel;
                    if (this.resultMode == 0) {
                        this.stateStep = 1;
                        nextPanel = 2;
                    } else {
                        this.stateStep = 2;
                        nextPanel = 1;
                    }

                    this.drawCentered(this.images[3], this.panels[nextPanel][0], this.panels[nextPanel][1], this.panels[nextPanel][2], this.panels[nextPanel][3]);
                    break;
                }

                case 1:
                    if (this.frameStart - this.stateStart <= 1000L) {
                        break;
                    }

                    this.clearScreen();
                    this.drawCentered(this.images[3], this.panels[0][0], this.panels[0][1], this.panels[0][2], this.panels[0][3]);

                    this.stateStart = this.frameStart;
                    this.stateStep = -1;
                    break;

                case 2:
                    if (this.frameStart - this.stateStart <= 1000L) {
                        break;
                    }

                    this.stateEntered = false;
                    this.stateTicks = 0;
                    this.subScreen = 2;
                    break;
            }
        }

        /**
         * First frame: clears held keys, parses the chart (which also requests the music and sets
         * startTime) and draws the whole HUD. Each frame after that samples the clock, advances
         * the notes, judges presses and redraws.
         */
        public void runGameplay() {
            if (!this.stateEntered) {
                this.busy = true;
                System.out.println("start popn_task_game");

                this.pressMask = 0;
                for (int i = 0; i < 8; i++) {
                    this.keyHeld[i] = false;
                }
                this.unusedAF = 0;
                this.stateEntered = true;

                parseChartHeader();

                this.graphics.setColor(0, 0, 0);
                this.graphics.fillRect(0, 0, 176 + this.offsetX * 2, 180 + this.offsetY * 2);
                this.graphics.setColor(255, 255, 255);

                this.drawHud();
                this.fullRedraw = false;

                if (!this.unusedAu) {
                    this.frameStart = System.currentTimeMillis();
                }
                System.out.println("start popn_task_game");

                this.prevTickTime = System.currentTimeMillis();
                this.slowFrame = false;
                this.pauseSum = 0L;
                this.tickCounter = 0;
                this.busy = false;
            }

            updatePressMask();

            this.nowTime = System.currentTimeMillis();
            this.debugText = "";

            // average frame time over the first 20 frames
            if (this.frameSamples < 20 && this.nowTime - this.prevTickTime < 130L && this.nowTime - this.prevTickTime > 10L) {
                if (this.frameSamples < 10) {
                    this.sampleTotal = (int) (this.sampleTotal + (this.nowTime - this.prevTickTime));
                    this.frameSamples++;
                } else {
                    this.sampleTotal = (int) (this.sampleTotal + (this.nowTime - this.prevTickTime));
                    this.frameSamples++;
                    this.avgFrameMs = this.sampleTotal / this.frameSamples;
                }
            }

            // A gap over 100 ms marks this frame slow for runFrame's pacing.
            if (this.nowTime - this.prevTickTime > 100L) {
                this.slowFrame = true;
            }
            this.prevTickTime = System.currentTimeMillis();

            // The song clock comes from wall time, so stalled frames move the notes forward
            // instead of slowing them down.
            this.currentTime = (int) (this.nowTime - this.startTime);
            this.debugText = this.debugText + this.currentTime + "," + this.tickCounter;
            if (this.currentTime != 0) {
                this.lastTime = this.currentTime;
            }

            processNotes();
            updateJudgements();
            drawHud();

            // song finished
            if (!this.chartLoading && this.noteEndTime + this.songLength < System.currentTimeMillis()) {
                this.busy = true;
                // resultMode 1 does not leave gameplay; the move to the closing wipe happens 3 s
                // later in the check below.
                this.resultMode = 1;
            }

            // gauge emptied
            if (this.gauge[1] == 0) {
                this.busy = true;
                stopSoundIfPlaying();
                // A failed stage leaves at once with resultMode 0; subScreen 5 keeps runGameplay
                // from running again.
                this.resultsShown = false;
                this.resultMode = 0;
                this.stateEntered = false;
                this.stateTicks = 0;
                this.subScreen = 5;
                this.frameStart = System.currentTimeMillis();
            }

            if (!this.chartLoading && this.noteEndTime + this.songLength + 3000L < System.currentTimeMillis()) {
                this.busy = true;
                this.stateEntered = false;
                this.stateTicks = 0;
                this.subScreen = 5;
                this.unusedAu = false;
                this.frameStart = System.currentTimeMillis();

                try {
                    stopSoundIfPlaying();
                } catch (Exception _ex) {
                }
            }

            this.fullRedraw = false;
        }

        /**
         * Per-stage reset run by the stage intro: counts, combo, score, the gauge start 13 - 2 *
         * difficulty (13, 11 or 9 of 24), lane effects and the note ring. The lane display limits
         * are taken from settings[4].
         */
        public void resetGame() {
            this.unusedCE = 0;
            this.pressMask = 0;
            for (int i = 0; i < this.judgeCounts.length; i++) {
                this.judgeCounts[i] = 0;
            }
            this.comboCount = 0;
            this.maxCombo = 0;
            this.comboDirty = true;
            this.score = 0;
            this.scoreDirty = true;
            this.comboMultiplier = 1;
            this.worstJudge = 1;
            this.gauge[2] = 0;
            this.gauge[1] = 13 - this.difficulty * 2;
            this.gaugeDirty = true;
            this.unusedBK = 0;
            this.unusedCk = -1;
            this.fullRedraw = true;
            this.unusedCy = 0;
            this.resultMode = -1;
            this.hitEffect[1] = -1;
            for (int i = 0; i < this.lanes.length; i++) {
                this.lanes[i][1] = -1;
                this.lanes[i][2] = 1;
            }
            for (int i = 0; i < 200; i++) {
                this.notes[i][0] = -1;
                this.notes[i][1] = -1;
                this.notes[i][2] = 8;
            }
            this.laneTop = this.laneSpot[this.settings[4]][0];
            this.laneBottom = this.laneSpot[this.settings[4]][1];
        }

        /**
         * Cycles 0-3, stepping every 3 play frames: stateTicks 0-2 give 0, 9-11 give 3, and 12
         * wraps back to 0.
         */
        public int animFrame() {
            return this.stateTicks / 3 % 4;
        }

        /**
         * Records a judgement: counts it, stores its time in [4] and starts the centre judgement
         * text for 5 frames. A hold judged 0-2 starts tracking in updateJudgements; a worse one
         * breaks at once and loses 2 gauge levels on top of the 1 below.
         */
        public void judgeNote(int noteIdx, int judge) {
            this.unusedCE = 3;
            this.unusedCy = 5;

            this.judgeCounts[judge]++;
            this.notes[noteIdx][4] = this.currentTime;

            // [2] may carry the judged bit 16 by now, so the lane is taken from its low nibble.
            int lane = this.notes[noteIdx][2] & 15;

            this.hitEffect[0] = judge;
            this.hitEffect[1] = 5;


            if (this.notes[noteIdx][5] == 0) {
                if (judge == 0 || judge == 1 || judge == 2) {
                    this.notes[noteIdx][8] = 0;
                    this.notes[noteIdx][9] = 1;
                    this.lanes[lane][2] = 0;
                } else {
                    this.lanes[lane][1] = -1;
                    reduceGauge(2);
                    this.notes[noteIdx][9] = 2;
                    this.lanes[lane][0] = 6;
                    this.judgeCounts[6]++;
                }
            }

            switch (judge) {
                case 0:
                    // Judgement 0 sets [4] to the exact hit time and then shares the judgement 1
                    // path.
                    this.notes[noteIdx][4] = this.notes[noteIdx][1];
                    // fall through

                case 1:
                    // A hit tap shows its flash at the judge row for 5 frames ([3] = 5), and each
                    // hit adds 2 quarter steps to the gauge.
                    this.notes[noteIdx][3] = 5;
                    addGauge(2);
                    this.comboCount++;
                    if (this.comboCount > this.maxCombo) {
                        this.maxCombo = this.comboCount;
                    }
                    this.comboDirty = true;

                    // comboSteps is read after the increment, so the first hit of a chain uses
                    // comboSteps[1] = 5.
                    if (this.comboCount >= this.comboSteps.length) {
                        this.comboMultiplier = 17;
                    } else {
                        this.comboMultiplier = this.comboSteps[this.comboCount];
                    }
                    addScore(judge, this.comboMultiplier);
                    this.judgeFlash = true;
                    break;

                case 2:
                    // Judgement 2 scores at the current multiplier, then breaks the combo without
                    // changing the gauge.
                    this.notes[noteIdx][3] = -1;
                    addScore(judge, this.comboMultiplier);
                    // worstJudge only gets worse during a stage: 1, then 2, then 3, then 4.
                    if (this.worstJudge == 1) {
                        this.worstJudge = 2;
                    }
                    this.comboMultiplier = 1;
                    this.comboCount = 0;
                    this.comboDirty = true;
                    break;

                case 3:
                case 4:
                    this.notes[noteIdx][3] = -1;
                    this.reduceGauge(1);
                    if (judge == 3) {
                        if (this.worstJudge <= 2) {
                            this.worstJudge = 3;
                        }
                    } else {
                        this.worstJudge = 4;
                    }
                    this.comboMultiplier = 1;
                    this.comboCount = 0;
                    this.comboDirty = true;
                    break;
            }
        }

        /**
         * gauge[2] collects quarter steps, and each 4 raise the level by one up to 24. Two hits (2
         * + 2) add one level, and [0] = 48 * level / 24 is the bar length, so level 12 gives 24.
         */
        public void addGauge(int amount) {
            this.gauge[2] += amount;
            if (this.gauge[2] >= 4) {
                this.gauge[2] -= 4;
                this.gauge[1]++;

                if (this.gauge[1] > 24) {
                    this.gauge[1] = 24;
                } else {
                    this.gauge[0] = 48 * this.gauge[1] / 24;
                }
            }

            this.gaugeDirty = true;
        }

        /**
         * A loss also clears the partial progress in gauge[2]. The level stops at 0, which
         * runGameplay treats as a failed stage; from the hardest start of 9, nine misses without
         * gains reach it.
         */
        public void reduceGauge(int amount) {
            this.gauge[2] = 0;
            this.gauge[1] -= amount;
            if (this.gauge[1] < 0) {
                this.gauge[1] = 0;
            }

            this.gauge[0] = 48 * this.gauge[1] / 24;
            this.gaugeDirty = true;
        }

        /**
         * Ranks by the share of the best one or two judgements among judgements 0-4, as integer
         * percentages. 95% or more judgement 0 gives 0, 90% gives 1; otherwise judgements 0 and 1
         * together give 2 at 85%, 3 at 80%, 4 at 65%, 5 at 50%, and 6 below. Example: 100 notes
         * with 88 perfect and 5 good give 88% and 93%, so rank 2.
         */
        public void computeRank() {
            if (this.resultMode == 0) {
                return;
            }

            int total = 0;
            for (int grade = 0; grade < 5; grade++) {
                total += this.judgeCounts[grade];
            }

            if (this.judgeCounts[0] * 100 / total >= 95) {
                this.rankIndex = 0;
            } else if (this.judgeCounts[0] * 100 / total >= 90) {
                this.rankIndex = 1;
            } else if ((this.judgeCounts[0] + this.judgeCounts[1]) * 100 / total >= 85) {
                this.rankIndex = 2;
            } else if ((this.judgeCounts[0] + this.judgeCounts[1]) * 100 / total >= 80) {
                this.rankIndex = 3;
            } else if ((this.judgeCounts[0] + this.judgeCounts[1]) * 100 / total >= 65) {
                this.rankIndex = 4;
            } else if ((this.judgeCounts[0] + this.judgeCounts[1]) * 100 / total >= 50) {
                this.rankIndex = 5;
            } else {
                this.rankIndex = 6;
            }

            // A cleared song with rank 0-2 becomes resultMode 3, which sends the results screen on
            // to the staff roll.
            if (this.resultMode == 1 && (this.rankIndex == 0 || this.rankIndex == 1 || this.rankIndex == 2)) {
                this.resultMode = 3;
            }
        }

        /**
         * At frame 10 the results music (sound 4) is requested; all drawing is done by
         * drawResults.
         */
        public void runResultFrame() {
            if (!this.stateEntered) {
                this.stateEntered = true;
            }
            if (this.stateTicks == 10) {
                setPendingSound(4);
            }

            this.drawResults();
        }

        /**
         * On entry the scroll clock restarts and creditLineGap spreads the lines over the last
         * song time minus 11 s. With lastTime 71000 and 37 lines the gap is 60000 / 37 = 1621 ms.
         */
        public void runStaffRoll() {
            if (!this.stateEntered) {
                this.startTime = System.currentTimeMillis();
                this.prevTickTime = System.currentTimeMillis();
                this.drawStaffRollFrame();
                this.stateEntered = true;
                this.creditLineGap = (this.lastTime - 5000 - 6000) / this.creditLines.length;
                try {
                    Thread.sleep(300L);
                } catch (Exception e) {
                }
                this.prevTickTime = System.currentTimeMillis();
            }

            this.drawStaffRollFrame();
        }

        public void drawStaffRollFrame() {
            this.graphics.setFont(this.font);
            this.graphics.setColor(0, 0, 0);
            this.graphics.fillRect(this.offsetX + 0, this.offsetY + 0, 176, 180);

            this.graphics.setClip(this.offsetX + 0, this.offsetY + 19, 180, 140);
            if (this.charIndex == 0) {
                this.graphics.drawImage(this.images[18], this.offsetX + 0, this.offsetY + 19, Graphics.TOP | Graphics.LEFT);
            } else {
                if (this.charIndex == 1) {
                    this.graphics.drawImage(this.images[19], this.offsetX + 0, this.offsetY + 19, Graphics.TOP | Graphics.LEFT);
                } else {
                    this.graphics.drawImage(this.images[20], this.offsetX + 0, this.offsetY + 19, Graphics.TOP | Graphics.LEFT);
                }
            }

            this.nowTime = System.currentTimeMillis();
            // skip stalled frames so the scroll does not jump
            if (this.nowTime - this.prevTickTime > 130L) {
                // A stall over 130 ms moves startTime forward by the stall minus one normal frame
                // (avgFrameMs + 10), so the text carries on from where it was. A backward clock
                // step is absorbed the same way below.
                this.startTime += this.nowTime - this.prevTickTime - (this.avgFrameMs + 10);
            }

            if (this.nowTime - this.prevTickTime < 0L) {
                this.startTime += this.nowTime - this.prevTickTime - this.avgFrameMs;
            }
            this.prevTickTime = System.currentTimeMillis();

            int elapsed = (int) (this.nowTime - this.startTime);
            if (elapsed != 0) {
                this.graphics.setColor(255, 255, 255);

                for (int lineIdx = 0; lineIdx < this.creditLines.length; lineIdx++) {
                    int lineX = 10;
                    int lineY = 240 + this.lineHeight - 240 * (elapsed - this.creditLineGap * lineIdx) / 6000;

                    if (lineY > -this.lineHeight && lineY < 240 + this.lineHeight / 2) {
                        this.drawShadowText(this.creditLines[lineIdx], lineX, lineY);
                    }

                }
            }
        }


        /**
         * Eight black copies one pixel around the text, then white on top, give a 1 px outline.
         */
        public void drawShadowText(String text, int x, int y) {
            graphics.setColor(0, 0, 0);
            // Coordinates are relative to the play area, and y is the bottom edge of the text
            // through the BOTTOM anchor.
            graphics.drawString(text, offsetX + x - 1, offsetY + y - 1, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(text, offsetX + x + 1, offsetY + y - 1, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(text, offsetX + x, offsetY + y - 1, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(text, offsetX + x - 1, offsetY + y + 1, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(text, offsetX + x + 1, offsetY + y + 1, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(text, offsetX + x, offsetY + y + 1, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(text, offsetX + x - 1, offsetY + y, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawString(text, offsetX + x + 1, offsetY + y, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setColor(255, 255, 255);
            graphics.drawString(text, offsetX + x, offsetY + y, Graphics.BOTTOM | Graphics.LEFT);
        }

        /**
         * Draws the title background, a white band from y 97 to 176 and the black border. When
         * showItems is set it adds the four entry boxes, the marker in menuCursor's cell, the four
         * labels and the strip from image 6.
         */
        public void drawTitle(boolean showItems, boolean showFrame) {
            graphics.drawImage(images[5], offsetX + 0, offsetY + 0, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(offsetX + 0, offsetY + 139 - 42, 176, 79);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, offsetX, screenHeight);
            graphics.fillRect(176 + offsetX, 0, offsetX + 1, screenHeight);
            graphics.fillRect(0, 0, screenWidth, offsetY);
            graphics.fillRect(0, 180 + offsetY, screenWidth, offsetY + 1);
            if (showItems) {
                graphics.setClip(offsetX + 21, offsetY + 108, 60, 18);
                graphics.drawImage(images[7], offsetX + 21, offsetY + 108, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(offsetX + 99, offsetY + 108, 60, 18);
                graphics.drawImage(images[7], offsetX + 99, offsetY + 108, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(offsetX + 21, offsetY + 138, 60, 18);
                graphics.drawImage(images[7], offsetX + 21, offsetY + 138, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(offsetX + 99, offsetY + 138, 60, 18);
                graphics.drawImage(images[7], offsetX + 99, offsetY + 138, Graphics.TOP | Graphics.LEFT);
                if (menuCursor == 0) {
                    graphics.setClip(offsetX + 7, offsetY + 109, 12, 12);
                    graphics.drawImage(images[7], offsetX + 7 - 60, offsetY + 109 - 6, Graphics.TOP | Graphics.LEFT);
                } else if (menuCursor == 1) {
                    graphics.setClip(offsetX + 85, offsetY + 109, 12, 12);
                    graphics.drawImage(images[7], offsetX + 85 - 60, offsetY + 109 - 6, Graphics.TOP | Graphics.LEFT);
                } else if (menuCursor == 2) {
                    graphics.setClip(offsetX + 7, offsetY + 139, 12, 12);
                    graphics.drawImage(images[7], offsetX + 7 - 60, offsetY + 139 - 6, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.setClip(offsetX + 85, offsetY + 139, 12, 12);
                    graphics.drawImage(images[7], offsetX + 85 - 60, offsetY + 139 - 6, Graphics.TOP | Graphics.LEFT);
                }
                graphics.setClip(offsetX + 39, offsetY + 108, 26, 13);
                graphics.drawImage(images[8], offsetX + 39, offsetY + 108, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(offsetX + 117, offsetY + 108, 26, 13);
                graphics.drawImage(images[8], offsetX + 117 - 26, offsetY + 108, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(offsetX + 39, offsetY + 139, 26, 13);
                graphics.drawImage(images[8], offsetX + 39 - 52, offsetY + 139, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(offsetX + 117, offsetY + 139, 26, 13);
                graphics.drawImage(images[8], offsetX + 117 - 78, offsetY + 139, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(offsetX + 0, offsetY + 0, 176, 180);
                graphics.drawImage(images[6], offsetX + 45, offsetY + 162 + 1, Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Draws one 60x15 stripe end at a 240-based position scaled by 3/4, with black filled
         * behind it: direction 0 fills from the stripe to the right side, direction 1 from the
         * left side to the stripe. frame picks the sprite cell at source x 38 + 64 * frame, y 101
         * + 33 * frame.
         */
        public void drawSlide(int x, int y, int dir, int frame) {
            switch (dir) {
                case 0:
                    graphics.setClip(offsetX + x * 3 / 4 - 60, offsetY + y * 3 / 4, 60, 15);
                    graphics.drawImage(images[0], offsetX + (x * 3 / 4 - 60 - (38 + 64 * frame)), offsetY + (y * 3 / 4 - (101 + 33 * frame)), Graphics.TOP | Graphics.LEFT);
                    if (x < 176) {
                        graphics.setClip(offsetX + 0, offsetY + 0, 176, 180);
                        graphics.fillRect(offsetX + x * 3 / 4, offsetY + y * 3 / 4, (240 - x) * 3 / 4, 15);
                    }
                    break;

                case 1:
                    graphics.setClip(offsetX + x * 3 / 4, offsetY + y * 3 / 4, 60, 15);
                    graphics.drawImage(images[0], offsetX + (x * 3 / 4 - (38 + 64 * frame)), offsetY + (y * 3 / 4 - (101 + 33 * frame)), Graphics.TOP | Graphics.LEFT);
                    if (x > 0) {
                        graphics.setClip(offsetX + 0, offsetY + 0, 176, 180);
                        graphics.fillRect(offsetX + 0, offsetY + y * 3 / 4, x * 3 / 4, 15);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Centres a w by h region of image in the 180-unit square, with source positions also
         * scaled by 3/4. Panel 3, 214 wide, lands at x (26 * 3 / 4) / 2 = 9 with a clip 160 wide.
         */
        public void drawCentered(Image image, int x, int y, int w, int h) {
            graphics.setClip(offsetX + (240 - w) * 3 / 4 / 2, offsetY + (240 - h) * 3 / 4 / 2, w * 3 / 4, h * 3 / 4);
            graphics.drawImage(image, offsetX + (240 - w) * 3 / 4 / 2 - x * 3 / 4, offsetY + (240 - h) * 3 / 4 / 2 - y * 3 / 4, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Play-screen drawing in order: optional full artwork, gauge bar, character picture, judge
         * line, notes from slot 199 down, difficulty label, score, combo, lane effects and the
         * judgement text. Later draws cover earlier ones, so the character picture lies beneath
         * the notes.
         */
        public void drawHud() {
            if (this.fullRedraw) {
                this.graphics.fillRect(offsetX + 0, offsetY + 0, 176, 180);
                this.graphics.setClip(offsetX + 0, offsetY + 0, 180, 29);
                this.graphics.drawImage(this.images[0], offsetX + 0, offsetY + 0, Graphics.TOP | Graphics.LEFT);
                this.graphics.setClip(offsetX + 0, offsetY + 169 - 16, 180, 35);
                this.graphics.drawImage(this.images[0], offsetX + 0, offsetY + 138 - 14, Graphics.TOP | Graphics.LEFT);
                this.graphics.setColor(0, 0, 0);
                this.graphics.setClip(offsetX + 0, offsetY + 0, 176, 180);
                this.graphics.fillRect(offsetX + 0, offsetY + 203 - 18, 180, 20);
            }

            // gauge bar
            this.graphics.setColor(0, 0, 0);
            this.graphics.setClip(offsetX + 0, offsetY + 0, 176, 176);
            this.graphics.fillRect(offsetX + 9, offsetY + 16, 110, 8);
            // At full gauge the bar source moves 12 units up to another strip.
            int barOffset = this.gauge[1] >= 24 ? -12 : 0;

            // Bar width is level * 147 / 24 in 240-based units: level 12 gives 73, drawn 54 pixels
            // wide. The source shifts 9 units every 3 frames through a 36-unit cycle, which
            // animates the bar.
            int barWidth = this.gauge[1] * 147 / 24;
            this.graphics.setClip(offsetX + 9, offsetY + 16, barWidth * 3 / 4, 8);
            this.graphics.drawImage(this.images[0], offsetX + (13 - (92 - this.stateTicks / 3 * 9 % 36)) * 3 / 4, offsetY + (22 - (167 + barOffset)) * 3 / 4, Graphics.TOP | Graphics.LEFT);

            this.graphics.setClip(offsetX + 9, offsetY + 16, 110, 8);
            this.graphics.drawImage(this.images[0], offsetX + 0, offsetY + 0, Graphics.TOP | Graphics.LEFT);

            this.graphics.setClip(offsetX + 0, offsetY + 29, 180, 126);
            if (this.charIndex == 0) {
                this.graphics.drawImage(this.images[18], offsetX + 0, offsetY + 29, Graphics.TOP | Graphics.LEFT);
            } else {
                if (this.charIndex == 1) {
                    this.graphics.drawImage(this.images[19], offsetX + 0, offsetY + 29, Graphics.TOP | Graphics.LEFT);
                } else {
                    this.graphics.drawImage(this.images[20], offsetX + 0, offsetY + 29, Graphics.TOP | Graphics.LEFT);
                }
            }
            int judgeRow = 0;
            if (this.animFrame() == 3) {
                judgeRow = 1;
            }
            this.graphics.setClip(offsetX + this.judgePos[judgeRow][4] * 3 / 4, offsetY + this.judgePos[judgeRow][5] * 3 / 4, this.judgePos[judgeRow][2] * 3 / 4, this.judgePos[judgeRow][3] * 3 / 4 + 1);
            this.graphics.drawImage(this.images[0], offsetX + (this.judgePos[judgeRow][4] - this.judgePos[judgeRow][0]) * 3 / 4, offsetY + (this.judgePos[judgeRow][5] - this.judgePos[judgeRow][1]) * 3 / 4, Graphics.TOP | Graphics.LEFT);

            for (int slot = 199; slot >= 0; slot--) {
                if (this.notes[slot][0] == -1) {
                    continue;
                }

                // y is 220 when a note appears and falls 184 units over songLength ms, reaching 36
                // at its hit time. With pixelsPerMs 8039, 750 ms after appearing y = 220 - 750 *
                // 8039 / 65536 = 129.
                int yPos = 220 - (this.currentTime - this.notes[slot][0]) * this.pixelsPerMs / 65536;
                if (this.notes[slot][5] == -1) {
                    // [3] of -1 draws the moving arrow. A positive [3] counts down the hit flash
                    // at the judge row, using part 2 and then part 3 for its last three frames. At
                    // 0 the tap is no longer drawn.
                    if (this.notes[slot][3] == -1) {
                        drawNote(this.notes[slot][2] & 15, yPos, 0);
                    } else if (this.notes[slot][3] > 0) {
                        int judgeY = this.judgePos[0][5];
                        int judgeFrame = 2;
                        if (this.notes[slot][3] <= 3) {
                            judgeFrame = 3;
                        }
                        if (this.frameTick) {
                            this.notes[slot][3]--;
                        }
                        drawNote(this.notes[slot][2] & 15, judgeY, judgeFrame);
                    }
                } else if (this.notes[slot][9] != 3) {
                    int noteY = yPos;
                    if (this.notes[slot][9] == 1) {
                        noteY = this.judgePos[0][5];
                    }
                    drawHoldNote(this.notes[slot][2] & 15, noteY, 264 - (this.currentTime - this.notes[slot][6]) * this.pixelsPerMs / 65536, this.notes[slot][9]);
                }
            }

            this.graphics.setClip(offsetX + 99, offsetY + 157 - 16, 80, 16);
            // The difficulty label's source row moves 23 units per level.
            this.graphics.drawImage(this.images[0], offsetX + 0, offsetY + (210 - (86 + 23 * this.difficulty)) * 3 / 4 - 16, Graphics.TOP | Graphics.LEFT);

            // score
            if (this.scoreDirty || this.fullRedraw) {
                this.scoreDirty = false;
                int scoreLeft = this.score;
                this.graphics.setColor(0, 0, 0);
                for (int col = 9; col >= 0; col--) {
                    this.graphics.setClip(offsetX + (96 + col * 8), offsetY + 177 - 16, 7, 10);
                    this.graphics.drawImage(this.images[0], offsetX + (96 + col * 8 - digitPos[scoreLeft % 10][0]), offsetY + (177 - digitPos[scoreLeft % 10][1]) - 16, Graphics.TOP | Graphics.LEFT);
                    scoreLeft /= 10;
                }
            }

            // combo
            if (this.comboCount >= 4) {
                this.graphics.setClip(offsetX + 124, offsetY + 130 - 5, 47, 11);
                this.graphics.drawImage(this.images[0], offsetX - 8, offsetY - 97 - 6, Graphics.TOP | Graphics.LEFT);
                int combo = this.comboCount;
                for (int col = 2; col >= 0; col--) {
                    this.graphics.setClip(offsetX + (93 + 10 * col), offsetY + 126 - 5, 9, 15);
                    this.graphics.drawImage(this.images[0], offsetX + (93 + 10 * col - combo % 10 * 9), offsetY + 126 - 69, Graphics.TOP | Graphics.LEFT);
                    combo /= 10;
                }
                this.comboDirty = false;
            }

            for (int lane = 0; lane < this.lanes.length; lane++) {
                // Each lane effect counts down on play frames and is drawn at its lane with the
                // judgeFrames row in lanes[lane][0].
                if (this.lanes[lane][1] > 0) {
                    if (this.frameTick) {
                        this.lanes[lane][1]--;
                    }
                    int spr = this.lanes[lane][0];
                    this.graphics.setClip(offsetX + this.laneX[lane] * 3 / 4, offsetY + this.judgeFrames[spr][5] * 3 / 4, this.judgeFrames[spr][2] * 3 / 4, this.judgeFrames[spr][3] * 3 / 4);
                    this.graphics.drawImage(this.images[0], offsetX + (this.laneX[lane] - this.judgeFrames[spr][0]) * 3 / 4, offsetY + (this.judgeFrames[spr][5] - this.judgeFrames[spr][1]) * 3 / 4, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (this.hitEffect[1] >= 0) {
                if (this.frameTick) {
                    this.hitEffect[1]--;
                }
                int hitType = this.hitEffect[0];
                int dx = 0;
                int dy = 0;

                // Judgement 3 shakes sideways, dx cycling through 1, 0, -1 as frames count down;
                // judgement 4 slides down one unit per frame.
                switch (this.hitEffect[0]) {
                    case 3:
                        dx = (this.hitEffect[1] + 1) % 3 - 1;
                        break;

                    case 4:
                        dy = 5 - this.hitEffect[1];
                        break;

                    default:
                        break;
                }

                this.graphics.setClip(offsetX + (dx + this.judgeFrames[hitType][4]) * 3 / 4, offsetY + (dy + this.judgeFrames[hitType][5]) * 3 / 4, this.judgeFrames[hitType][2] * 3 / 4, this.judgeFrames[hitType][3] * 3 / 4);
                this.graphics.drawImage(this.images[0], offsetX + (dx + this.judgeFrames[hitType][4] - this.judgeFrames[hitType][0]) * 3 / 4, offsetY + (dy + this.judgeFrames[hitType][5] - this.judgeFrames[hitType][1]) * 3 / 4, Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Draws one part of a lane's arrow with its top at y plus the sprite's offset, trimmed to
         * laneTop to laneBottom - 18 by shifting the source. Parts 0 and 1 then add animFrame
         * overlay pieces (0 to 3), each trimmed by what the body lost.
         */
        public void drawNote(int lane, int y, int part) {
            int[] sprite = this.noteSprites[lane][part];

            int top = y + sprite[5];

            int spriteX = sprite[4];
            int clipTop = top;
            int srcY = sprite[1];
            int clipH = sprite[3];
            int skipTop = 0;
            int fullH = sprite[3];

            // clip the sprite to the lane area
            if (top < this.laneTop) {
                if (this.laneTop - top > sprite[3]) {
                    return;
                }
                srcY += this.laneTop - top;
                clipH -= this.laneTop - top;
                clipTop = this.laneTop;
                skipTop += this.laneTop - top;
            } else if (this.laneBottom - 18 - top < sprite[3]) {
                if (this.laneBottom - 18 - top < 0) {
                    return;
                }
                clipH = this.laneBottom - 18 - top;
                fullH = clipH;
            }

            this.graphics.setClip(offsetX + spriteX * 3 / 4, offsetY + clipTop * 3 / 4, sprite[2] * 3 / 4, clipH * 3 / 4);

            this.graphics.drawImage(this.images[sprite[6]], offsetX + (spriteX - sprite[0]) * 3 / 4, offsetY + (clipTop - srcY) * 3 / 4, Graphics.TOP | Graphics.LEFT);

            if (part == 0 || part == 1) {
                int count = this.animFrame();
                for (int k = 0; k < count; k++) {
                    int[] sprite2 = this.noteSprites[lane][5 + k];
                    int top2 = sprite2[5];
                    int h2 = sprite2[3];
                    int srcY2 = sprite2[1];

                    // An overlay piece above the trimmed edge is cut the same way; once the cut
                    // passes the piece's height the remaining pieces are skipped too.
                    if (skipTop > top2) {
                        if (skipTop - top2 > sprite2[3]) {
                            return;
                        }
                        srcY2 += skipTop - top2;
                        h2 -= skipTop - top2;
                        top2 = skipTop;
                    } else {
                        if (fullH - top2 < sprite2[3]) {
                            if (fullH - top2 < 0) {
                                continue;
                            }
                            h2 = fullH - top2;
                        }
                    }

                    this.graphics.setClip(offsetX + (spriteX + sprite2[4]) * 3 / 4, offsetY + (top + top2) * 3 / 4, sprite2[2] * 3 / 4, h2 * 3 / 4);
                    this.graphics.drawImage(this.images[sprite2[6]], offsetX + (spriteX + sprite2[4] - sprite2[0]) * 3 / 4, offsetY + (top + top2 - srcY2) * 3 / 4, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        /**
         * Draws a hold's body between the head (startY plus half the sprite height) and the tail
         * endY, trimmed to the lane area, then the head as part 1, 2 or 4 for hold states 0, 1, 2.
         * Nothing is drawn once the head is at or below the tail.
         */
        public void drawHoldNote(int lane, int startY, int endY, int part) {
            int[] sprite = this.noteSprites[lane][0];
            int[] layout = this.noteLayout[lane][part];
            int top = startY + sprite[3] / 2;
            int bottom = endY;

            if (startY < endY) {
                if (top < this.laneBottom - 18 && bottom > this.laneTop) {
                    if (top < this.laneTop) {
                        top = this.laneTop;
                    }

                    // capY selects the source row of the body strip. When the tail is below the
                    // lane area the body is cut at laneBottom - 18 and the source row shifts with
                    // the tail's distance past it.
                    int capY = 216;
                    if (endY > this.laneBottom - 18) {
                        bottom = this.laneBottom - 18;
                        if (endY - this.laneBottom <= 19) {
                            capY = 216 - (endY - this.laneBottom) - 18;
                        } else {
                            capY = 197 - endY % 12 - 18;
                        }
                    }

                    int bodyY = capY - (bottom - top);
                    if (bottom - top > 0) {
                        this.graphics.setClip(offsetX + sprite[4] * 3 / 4, offsetY + top * 3 / 4, sprite[2] * 3 / 4, (bottom - top) * 3 / 4);
                        this.graphics.drawImage(this.images[layout[1]], offsetX + (sprite[4] - layout[0]) * 3 / 4, offsetY + (top - bodyY) * 3 / 4, Graphics.TOP | Graphics.LEFT);
                    }
                }

                switch (part) {
                    case 0:
                        drawNote(lane, startY, 1);
                        break;

                    case 1:
                        drawNote(lane, startY, 2);
                        break;

                    case 2:
                        drawNote(lane, startY, 4);
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * Tiles 12-pixel strips of image 4 down the play area every 16 units, then the top
         * 28-pixel band and a lower band from y 155.
         */
        public void drawBackgroundTop() {
            for (int row = 0; row < 197; row += 16) {
                this.graphics.setClip(offsetX + 0, offsetY + (38 + row) * 3 / 4, 180, 12);
                this.graphics.drawImage(this.images[4], offsetX + 0, offsetY + (38 + row - 38) * 3 / 4, Graphics.TOP | Graphics.LEFT);
            }

            this.graphics.setClip(offsetX + 0, offsetY + 0, 180, 28);
            this.graphics.drawImage(this.images[4], offsetX + 0, offsetY + 0, Graphics.TOP | Graphics.LEFT);
            this.graphics.setClip(offsetX + 0, offsetY + 153 + 2, 180, 28);
            this.graphics.drawImage(this.images[4], offsetX + 0, offsetY + 105 + 4, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Same tiling as drawBackgroundTop, with the lower band at y 176 taken from a different
         * source row.
         */
        public void drawBackgroundBottom() {
            for (int row = 0; row < 197; row += 16) {
                this.graphics.setClip(offsetX + 0, offsetY + (38 + row) * 3 / 4, 180, 12);
                this.graphics.drawImage(this.images[4], offsetX + 0, offsetY + (38 + row - 38) * 3 / 4, Graphics.TOP | Graphics.LEFT);
            }

            this.graphics.setClip(offsetX + 0, offsetY + 0, 180, 28);
            this.graphics.drawImage(this.images[4], offsetX + 0, offsetY + 0, Graphics.TOP | Graphics.LEFT);
            this.graphics.setClip(offsetX + 0, offsetY + 167 + 9, 180, 26);
            this.graphics.drawImage(this.images[4], offsetX + 0, offsetY + 118 + 9, Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Results screen on image 4: labels from hudPos, counters shown one every 3 frames from
         * frame 25, a strip of the character picture, the rank from frame 55, and from frame 60
         * the retry and menu choice, which blinks while stateTicks loops between 60 and 161.
         */
        public void drawResults() {
            drawBackgroundBottom();
            for (int row = 0; row < this.hudPos.length; row++) {
                this.graphics.setClip(offsetX + this.hudPos[row][4] * 3 / 4, offsetY + this.hudPos[row][5] * 3 / 4, this.hudPos[row][2], this.hudPos[row][3]);
                this.graphics.drawImage(this.images[4], offsetX + (this.hudPos[row][4] * 3 / 4 - this.hudPos[row][0]), offsetY + (this.hudPos[row][5] * 3 / 4 - this.hudPos[row][1]), Graphics.TOP | Graphics.LEFT);
            }

            // counters appear one by one
            if (this.stateTicks > 25) {
                this.scratch = 0;
                for (int col = 0; col < 8; col++) {
                    // rankStep = (stateTicks - 25) / 3; at tick 31 it is 2, so counters 0-2 are
                    // shown.
                    this.rankStep = (this.stateTicks - 25) / 3;
                    if (this.rankStep < col) {
                        break;
                    }
                    switch (col) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            this.scratch = this.judgeCounts[col];
                            break;

                        case 6:
                            this.scratch = this.maxCombo;
                            break;

                        case 7:
                            this.scratch = this.score;
                            break;

                        default:
                            break;
                    }

                    this.digitFrames = this.digitSprites[this.counterPos[col][3]];
                    // Digits are drawn from the rightmost place. Once the remaining value is 0 the
                    // place shows glyph 10, so leading places and a counter of 0 itself show that
                    // glyph.
                    for (int place = this.counterPos[col][2] - 1; place >= 0; place--) {
                        this.digitIndex = this.scratch % 10;
                        if (this.scratch == 0) {
                            this.digitIndex = 10;
                        }
                        this.graphics.setClip(offsetX + (this.counterPos[col][0] + place * this.counterPos[col][4]) * 3 / 4, offsetY + this.counterPos[col][1] * 3 / 4, this.digitFrames[this.digitIndex][2], this.digitFrames[this.digitIndex][3]);
                        this.graphics.drawImage(this.images[4], offsetX + (this.counterPos[col][0] + place * this.counterPos[col][4]) * 3 / 4 - this.digitFrames[this.digitIndex][0], offsetY + (this.counterPos[col][1] * 3 / 4 - this.digitFrames[this.digitIndex][1]), Graphics.TOP | Graphics.LEFT);
                        this.scratch /= 10;
                    }
                }
            }
            this.graphics.setClip(offsetX + 108, offsetY + 33, 66, 51);
            this.graphics.drawImage(this.images[4], offsetX + 51, offsetY - 77, Graphics.TOP | Graphics.LEFT);
            this.graphics.setClip(offsetX + 108, offsetY + 87, 66, 23);
            if (this.charIndex == 0) {
                this.graphics.drawImage(this.images[18], offsetX + 108, offsetY - 52, Graphics.TOP | Graphics.LEFT);
            } else {
                if (this.charIndex == 1) {
                    this.graphics.drawImage(this.images[19], offsetX + 108, offsetY - 52, Graphics.TOP | Graphics.LEFT);
                } else {
                    this.graphics.drawImage(this.images[20], offsetX + 108, offsetY - 52, Graphics.TOP | Graphics.LEFT);
                }
            }

            if (this.stateTicks >= 55) {
                this.scratch = this.rankIndex;
                this.graphics.setClip(offsetX + (144 + this.ratingXOff[this.scratch]) * 3 / 4, offsetY + 53 - 4 - 12, this.rankSprites[this.scratch][2], this.rankSprites[this.scratch][3]);
                this.graphics.drawImage(this.images[4], offsetX + ((144 + this.ratingXOff[this.scratch]) * 3 / 4 - this.rankSprites[this.scratch][0]), offsetY + (37 - this.rankSprites[this.scratch][1]), Graphics.TOP | Graphics.LEFT);
            }
            if (this.stateTicks >= 60) {
                this.scratch = 0;
                // stateTicks / 2 % 4 < 2 switches the first choice's source row every 4 frames.
                if (this.stateTicks / 2 % 4 < 2) {
                    this.scratch = 1;
                }
                this.graphics.setClip(offsetX + 57, offsetY + 159, 54, 9);
                this.graphics.drawImage(this.images[3], offsetX + 57, offsetY + (212 - 14 * this.scratch) * 3 / 4, Graphics.TOP | Graphics.LEFT);
                this.graphics.setClip(offsetX + 116, offsetY + 159, 60, 9);
                this.graphics.drawImage(this.images[3], offsetX + 61, offsetY + 212 - 64, Graphics.TOP | Graphics.LEFT);
                // The highlight follows optionPick: -1 marks the right choice and 0 the left.
                if (this.optionPick == -1) {
                    this.graphics.setClip(offsetX + 156, offsetY + 160, 19, 8);
                    this.graphics.drawImage(this.images[3], offsetX + 60, offsetY + 159, Graphics.TOP | Graphics.LEFT);
                } else {
                    this.graphics.setClip(offsetX + 116, offsetY + 160, 28, 8);
                    this.graphics.drawImage(this.images[3], offsetX + 61, offsetY + 159, Graphics.TOP | Graphics.LEFT);
                }
                // Holding stateTicks within 60-161 keeps keyPressed's 60-frame gate open and every
                // reveal step shown.
                if (this.stateTicks >= 162) {
                    this.stateTicks = 60;
                }
            }
        }
    }
}
