/*
 * Drives the running DDR MIDlet from end to end through Phone's key taps and field reads. Each
 * test starts at the title menu, which the @Before method restores. It then walks the menus, plays
 * or fails a stage, and checks the canvas's fields as its frames change them. Helpers here cover
 * the paths several tests share: opening the options, flipping the music setting and going back,
 * and clearing a song to its results. The MIDlet and its settings are shared by all tests, so a
 * test that changes music must change it back before it ends.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * One test a job of shared/JOBS.md, each driving the running MIDlet from the title menu through
 * the host's key events and calls.
 */
public class DDRJobsTest extends Phone {

    /**
     * Indexed by charIndex: the infoText each song shows once picked, checked after character
     * select and after a retry.
     */
    static final String[] TITLES = {"First Steps", "Second Wind", "Third Light"};

    @Before
    public void title() throws Exception {
        // toTitle pauses and restarts the MIDlet when it is elsewhere, so every test begins at
        // menuState 0 of screenState 2 whatever the previous test left behind.
        toTitle();
    }

    static Image[] images() throws Exception {
        // The canvas's live image array, so later reads see images as the run thread loads or
        // drops them.
        return (Image[]) get(canvas, "images");
    }

    static int[] ints(String field) throws Exception {
        return (int[]) get(canvas, field);
    }

    static void openOptions() throws Exception {
        // The options entry sits right of the cursor's first position. Waiting for stateInit as
        // well as menuState 1 makes sure the options screen has run its entry frame before more
        // keys arrive.
        step(RIGHT, "menuCursor", 1);
        tap(SELECT);
        waitFor(() -> i("menuState") == 1 && flag("stateInit"));
    }

    static void toggleMusic() throws Exception {
        // musicOn is read first so the wait knows which way it has to flip. The cursor then goes
        // down to entry 2, select flips music, and entry 3 with select returns to menuState 0.
        boolean was = flag("musicOn");
        openOptions();
        step(DOWN, "menuCursor", 1);
        step(DOWN, "menuCursor", 2);
        tap(SELECT);
        waitFor(() -> flag("musicOn") != was);
        step(DOWN, "menuCursor", 3);
        step(SELECT, "menuState", 0);
    }

    /** Plays song n through to its results, whose prompt then takes keys. */
    static void clearSong(int n) throws Exception {
        pickSong(n);
        play();
        // subScreen 2 is the results. Waiting past 60 ticks gives the prompt its frames before a
        // test taps a key.
        waitFor(() -> i("subScreen") == 2 && i("stateTicks") > 60);
    }

    @Test
    public void startShowsTheLogosThenLoadsTheTitle() throws Exception {
        // Runs after the @Before return to the title: the canvas is current, title images 4 to 10
        // are loaded while 11 to 14 are not, and a changing animCounter shows frames are still
        // being drawn.
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
        assertEquals(1, i("logoStep"));
        assertEquals(97, i("introTimer"));
        for (int i = 11; i <= 14; i++) {
            assertNull(images()[i]);
        }
        for (int i = 4; i <= 10; i++) {
            assertNotNull(images()[i]);
        }
        int frame = i("animCounter");
        waitFor(() -> i("animCounter") != frame);
    }

    @Test
    public void titleMenuMovesOnItsGridAndSelectOpensCharacterSelect() throws Exception {
        // The cursor moves on a 2 by 2 grid, with entries 0 and 1 on top and 2 and 3 below: right
        // adds one, down adds two. Select on entry 0 opens menuState 3, character select.
        step(RIGHT, "menuCursor", 1);
        step(DOWN, "menuCursor", 3);
        step(LEFT, "menuCursor", 2);
        step(UP, "menuCursor", 0);
        step(SELECT, "menuState", 3);
    }

    @Test
    public void optionsCycleLaneRangeDifficultyAndMusicThenReturn() throws Exception {
        // The live settings array, so the waits below see the canvas's own writes without reading
        // the field again.
        int[] settings = ints("settings");
        openOptions();
        // Left from value 0 wraps the lane range round to 3, and right wraps it back to 0.
        tap(LEFT);
        waitFor(() -> settings[4] == 3);
        tap(RIGHT);
        waitFor(() -> settings[4] == 0);
        step(DOWN, "menuCursor", 1);
        step(RIGHT, "difficulty", 1);
        // Difficulty is kept both in its own field and in settings[1].
        assertEquals(1, settings[1]);
        step(LEFT, "difficulty", 0);
        step(DOWN, "menuCursor", 2);
        // Each select on the music entry flips musicOn, so two taps leave it as later tests
        // expect.
        tap(SELECT);
        waitFor(() -> !flag("musicOn"));
        tap(SELECT);
        waitFor(() -> flag("musicOn"));
        step(DOWN, "menuCursor", 3);
        step(SELECT, "menuState", 0);
    }

    @Test
    public void helpScrollsWithUpAndDownAndSelectReturns() throws Exception {
        // Help is entry 2. Each down or up moves scrollPos by 10.
        step(DOWN, "menuCursor", 2);
        step(SELECT, "menuState", 2);
        assertEquals(0, i("scrollPos"));
        step(DOWN, "scrollPos", 10);
        step(DOWN, "scrollPos", 20);
        step(UP, "scrollPos", 10);
        step(SELECT, "menuState", 0);
    }

    @Test
    public void characterSelectCyclesThreeSongsAndSelectLoadsOne() throws Exception {
        tap(SELECT);
        waitFor(() -> i("menuState") == 3 && flag("stateInit"));
        // Up steps charIndex back one modulo 3, so from 0 it goes to 2, and two downs then reach
        // 1.
        int first = i("charIndex");
        step(UP, "charIndex", (first + 2) % 3);
        step(DOWN, "charIndex", first);
        step(DOWN, "charIndex", (first + 1) % 3);
        // Select enters screenState 3 at subScreen 4, the stage intro, shows the picked title and
        // starts sound 3.
        step(SELECT, "screenState", 3);
        assertEquals(4, i("subScreen"));
        assertEquals(TITLES[(first + 1) % 3], get(canvas, "infoText"));
        waitFor(() -> i("currentSoundId") == 3 && playing());
    }

    @Test
    public void stageIntroWipesShowsTwoPanelsThenPlays() throws Exception {
        pickSong(1);
        assertEquals(TITLES[1], get(canvas, "infoText"));
        // The intro starts at stateStep -1, moves to step 1, then hands over to subScreen 0, the
        // play screen.
        waitFor(() -> i("subScreen") == 4 && i("stateStep") == -1);
        waitFor(() -> i("stateStep") == 1);
        waitFor(() -> i("subScreen") == 0);
    }

    @Test
    public void playJudgesNotesFromTheChartAndPlaysTheSong() throws Exception {
        pickSong(0);
        waitFor(() -> i("subScreen") == 0 && i("currentSoundId") == 0 && playing());
        Player song = (Player) get(canvas, "player");
        // A media time past 0 shows the song really runs before play starts pressing lanes against
        // startTime.
        waitFor(() -> song.getMediaTime() > 0);
        play();
        // the 14 taps and the hold of s0.asi at difficulty 0, all in time
        assertArrayEquals(new int[] {15, 0, 0, 0, 0, 1, 0}, ints("judgeCounts"));
        // All 15 judged notes come in one unbroken combo, so maxCombo counts every one.
        assertEquals(15, i("maxCombo"));
        assertTrue(i("score") > 0);
        assertEquals(20, ints("gauge")[1]);
    }

    @Test
    public void aLaneKeyHeldDownJudgesNoNoteThatArrivesLater() throws Exception {
        pickSong(0);
        waitFor(() -> i("subScreen") == 0 && flag("stateEntered"));
        int[] counts = ints("judgeCounts");
        // LEFT goes down before any note is due and stays down. A lane key held from earlier never
        // counts as a press, so passing notes only add to judgeCounts[4].
        press(LEFT);
        try {
            // the first five taps of s0.asi, two of them on the held lane, all pass unjudged
            waitFor(() -> counts[0] + counts[1] + counts[2] + counts[3] + counts[4] >= 5);
            assertEquals(0, counts[0] + counts[1] + counts[2] + counts[3]);
        } finally {
            // Released even on failure, so no key stays held for the tests that follow on the
            // shared MIDlet.
            release(LEFT);
        }
    }

    @Test
    public void anEmptyGaugeStopsTheSongAndFailsToTheTitle() throws Exception {
        pickSong(2);
        // Nothing is pressed, so the gauge drains until subScreen 5: resultMode 0, the song
        // stopped, then a wipe back to the title.
        waitFor(() -> i("subScreen") == 0 && playing());
        waitFor(() -> i("subScreen") == 5);
        assertEquals(0, ints("gauge")[1]);
        assertEquals(0, i("resultMode"));
        assertFalse(playing());
        waitFor(() -> i("stateStep") == 1);
        waitFor(() -> i("stateStep") == -1);
        waitFor(() -> i("screenState") == 2 && i("menuState") == 0);
    }

    @Test
    public void resultsShowTheCountsAndRankPlaySound4AndTakeAChoice() throws Exception {
        // A song cleared with every note on time gets rank 0, and the results start sound 4.
        clearSong(0);
        assertFalse(flag("chartLoading"));
        assertEquals(15, ints("judgeCounts")[0]);
        assertEquals(0, i("rankIndex"));
        waitFor(() -> i("currentSoundId") == 4 && playing());
        // Left picks 0 and right picks -1. Select on 0 goes back to subScreen 4, the stage intro.
        step(LEFT, "optionPick", 0);
        step(RIGHT, "optionPick", -1);
        step(LEFT, "optionPick", 0);
        step(SELECT, "subScreen", 4);
    }

    @Test
    public void retryPlaysTheSameSongAgainWithEverythingReset() throws Exception {
        clearSong(2);
        // Picking 0 retries. The same charIndex and title remain, but counts, score and maxCombo
        // are zeroed and the gauge is back at 13, the difficulty 0 start.
        step(LEFT, "optionPick", 0);
        step(SELECT, "subScreen", 4);
        waitFor(() -> i("subScreen") == 0);
        assertEquals(2, i("charIndex"));
        assertEquals(TITLES[2], get(canvas, "infoText"));
        assertArrayEquals(new int[7], ints("judgeCounts"));
        assertEquals(0, i("score"));
        assertEquals(0, i("maxCombo"));
        assertEquals(13, ints("gauge")[1]);
        waitFor(() -> i("currentSoundId") == 2 && playing());
    }

    @Test
    public void staffRollFollowsACleanClearAndSelectReturnsToTheTitle() throws Exception {
        clearSong(1);
        // A clear at rank 0 to 2 sets resultMode 3, which offers the staff roll.
        assertEquals(3, i("resultMode"));
        step(RIGHT, "optionPick", -1);
        // Picking -1 then select moves to subScreen 3, the staff roll, whose entry loads image 19.
        step(SELECT, "subScreen", 3);
        waitFor(() -> flag("stateEntered"));
        assertNotNull(images()[19]);
        assertTrue(i("creditLineGap") > 0);
        // The line gap follows from lastTime: for example a lastTime of 14700 gives (14700 -
        // 11000) / 37 = 100.
        assertEquals((i("lastTime") - 11000) / 37, i("creditLineGap"));
        step(SELECT, "screenState", 2);
        assertEquals(0, i("menuState"));
    }

    @Test
    public void pauseStopsTheSongAndDropsToTheTitleAndStartShowsTheCanvasAgain() throws Exception {
        pickSong(0);
        waitFor(() -> i("subScreen") == 0 && playing());
        // pauseApp stops the song, drops to screenState 2 and frees images 0 and 18. Title images
        // 4 to 10 come back on later frames, so they are polled for.
        host().pauseApp();
        assertFalse(playing());
        assertEquals(2, i("screenState"));
        assertNull(images()[0]);
        assertNull(images()[18]);
        waitFor(() -> {
            for (int i = 4; i <= 10; i++) {
                if (images()[i] == null) {
                    return false;
                }
            }
            return true;
        });
        // startApp makes the canvas the current displayable again.
        host().startApp();
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void withMusicOffNoSongStarts() throws Exception {
        // With music off, picking a song never starts the player and pendingSoundId stays -1. The
        // finally block goes back to the title and flips music on again for the tests that share
        // this MIDlet.
        toggleMusic();
        try {
            pickSong(1);
            waitFor(() -> i("subScreen") == 0 && i("stateTicks") > 5);
            assertFalse(playing());
            assertEquals(-1, i("pendingSoundId"));
        } finally {
            toTitle();
            toggleMusic();
        }
    }
}
