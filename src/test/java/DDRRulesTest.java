/*
 * Tests the game rules one method at a time on a DanceCanvas built fresh for each test. No thread
 * paints that canvas, so each test sets fields by reflection, calls one method and reads what
 * changed, with no timing involved. The MIDlet still runs, because the inner canvas is built from
 * the shared DDR instance. note writes one note into slot 0 of the canvas's own notes table. The
 * tests cover judging, scoring, gauge, rank, holds, chart reading and two drawing checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a canvas of the running MIDlet's own that no thread paints: the
 * tests set its state and call its methods.
 */
public class DDRRulesTest extends Phone {

    /**
     * This test's own canvas, apart from Phone.canvas, which the run thread drives.
     */
    DDR.DanceCanvas c;
    int[][] notes;

    @Before
    public void freshCanvas() throws Exception {
        start();
        c = midlet.new DanceCanvas();
        // resetGame gives the new canvas its starting gauge, lanes and note table before any test
        // reads them.
        c.resetGame();
        // The live table of c, so writes made through note reach the canvas directly.
        notes = (int[][]) get(c, "notes");
    }

    int v(String field) throws Exception {
        return (Integer) get(c, field);
    }

    void put(String field, Object value) throws Exception {
        set(c, field, value);
    }

    int[] ints(String field) throws Exception {
        return (int[]) get(c, field);
    }

    /** A note in slot 0 on the lane, due at hitTime; a hold ends at endTime. */
    void note(int lane, int hitTime, boolean hold, int endTime) {
        // The appear time sits 2000 ms before the hit time. [5] is 0 for a hold and -1 for a tap,
        // [7] is the hold's end, and [9] starts at 0; the hold tests show 1 for held, 2 for
        // dropped and 3 for complete.
        notes[0][0] = hitTime - 2000;
        notes[0][1] = hitTime;
        notes[0][2] = lane;
        notes[0][3] = -1;
        notes[0][5] = hold ? 0 : -1;
        notes[0][7] = endTime;
        notes[0][9] = 0;
    }

    @Test
    public void judgeBandsOfUpdateJudgementsAtTheirEdges() throws Exception {
        // ms the press comes before the hit time, and the judge (-1: not judged)
        int[][] cases = {{100, 0}, {-100, 0}, {101, 1}, {150, 1}, {151, 2}, {199, 2}, {-101, 2}, {-149, 2},
            {200, 3}, {299, 3}, {300, -1}, {-150, -1}};
        // The bands the cases set out: within 100 ms either side gives judge 0, up to 150 early
        // gives 1, up to 199 early or 149 late gives 2, and 200 to 299 early gives 3; anything
        // further is not judged. Each case gets a fresh canvas so counts hold one press only.
        for (int[] k : cases) {
            freshCanvas();
            note(3, 5000 + k[0], false, 0);
            put("currentTime", 5000);
            put("pressMask", 16384);
            c.updateJudgements();
            for (int judge = 0; judge < 5; judge++) {
                assertEquals("press " + k[0] + " ms early, judge " + judge, judge == k[1] ? 1 : 0, ints("judgeCounts")[judge]);
            }
        }
    }

    @Test
    public void judgeNoteStepsTheComboMultiplierAndBreaksTheCombo() throws Exception {
        // Multipliers follow comboSteps for hits 1 to 12, then 17. A judge 0 scores 20000 times
        // that, so hit 13 alone adds 340000.
        int[] steps = ints("comboSteps");
        int score = 0;
        for (int hit = 1; hit <= 14; hit++) {
            note(0, 0, false, 0);
            c.judgeNote(0, 0);
            int multiplier = hit < 13 ? steps[hit] : 17;
            score += 20000 * multiplier;
            assertEquals(multiplier, v("comboMultiplier"));
            assertEquals(score, v("score"));
        }
        // judge 2 still scores at the current multiplier, then resets it and the combo
        c.judgeNote(0, 2);
        // Judge 2 is worth 10000 a multiplier step, half of judge 0.
        assertEquals(score + 10000 * 17, v("score"));
        assertEquals(0, v("comboCount"));
        assertEquals(14, v("maxCombo"));
        assertEquals(1, v("comboMultiplier"));
        int gauge = ints("gauge")[1];
        // Judge 3 costs one gauge segment. worstJudge keeps the worst judge seen so far.
        c.judgeNote(0, 3);
        assertEquals(gauge - 1, ints("gauge")[1]);
        assertEquals(3, v("worstJudge"));
        c.judgeNote(0, 4);
        assertEquals(4, v("worstJudge"));
    }

    @Test
    public void addScoreDoublesDuringAHoldAndStopsAtTheCap() throws Exception {
        // Judge 0 at multiplier 5 adds 20000 × 5 = 100000. With lanes[2][2] at 0, as during a
        // hold, it adds twice that, so 100000 becomes 300000. Near the cap, 999990000 plus 340000
        // stops at 999999000.
        c.addScore(0, 5);
        assertEquals(100000, v("score"));
        ((int[][]) get(c, "lanes"))[2][2] = 0;
        c.addScore(0, 5);
        assertEquals(300000, v("score"));
        put("score", 999990000);
        c.addScore(0, 17);
        assertEquals(999999000, v("score"));
    }

    @Test
    public void resetGameSetsTheStartingGaugeByDifficultyAndTheLaneRange() throws Exception {
        int[] settings = ints("settings");
        // laneTop and laneBottom for each lane range value 0 to 3; the loop tries 1 to 3. The
        // starting gauge is 13, 11 and 9 for difficulties 0, 1 and 2.
        int[][] rows = {{39, 225}, {145, 225}, {39, 145}, {39, 39}};
        for (int d = 0; d < 3; d++) {
            put("difficulty", d);
            settings[4] = d + 1;
            c.resetGame();
            assertEquals(13 - 2 * d, ints("gauge")[1]);
            assertEquals(rows[d + 1][0], v("laneTop"));
            assertEquals(rows[d + 1][1], v("laneBottom"));
        }
    }

    @Test
    public void gaugeTurnsFourPointsIntoASegmentWithinZeroTo24() throws Exception {
        int[] gauge = ints("gauge");
        // Two points give no segment yet and two more make four, one segment: 13 becomes 14, and
        // the partial count in gauge[2] returns to 0.
        c.addGauge(2);
        assertEquals(13, gauge[1]);
        c.addGauge(2);
        assertEquals(14, gauge[1]);
        assertEquals(0, gauge[2]);
        assertEquals(28, gauge[0]);
        // a loss discards the partial points
        c.addGauge(2);
        c.reduceGauge(1);
        assertEquals(13, gauge[1]);
        assertEquals(0, gauge[2]);
        // A loss larger than the gauge stops at 0. At 24, a full segment's gain leaves it at 24.
        c.reduceGauge(20);
        assertEquals(0, gauge[1]);
        gauge[1] = 24;
        c.addGauge(4);
        assertEquals(24, gauge[1]);
    }

    @Test
    public void computeRankThresholdsAndMode3() throws Exception {
        // judge 0 and judge 1 counts out of 100 notes (the rest judge 4), and the rank
        int[][] cases = {{95, 0, 0}, {94, 0, 1}, {89, 0, 2}, {0, 85, 2}, {0, 84, 3}, {0, 79, 4}, {0, 64, 5}, {0, 49, 6}};
        for (int[] k : cases) {
            // Counts are out of 100 notes: 95 judge 0 ranks 0, 94 ranks 1, 89 ranks 2, 85 judge 1
            // alone ranks 2, and 84 ranks 3. Ranks 0 to 2 turn resultMode 1 into 3.
            int[] counts = ints("judgeCounts");
            counts[0] = k[0];
            counts[1] = k[1];
            counts[4] = 100 - k[0] - k[1];
            put("resultMode", 1);
            c.computeRank();
            assertEquals(k[2], v("rankIndex"));
            assertEquals(k[2] <= 2 ? 3 : 1, v("resultMode"));
        }
        // an emptied gauge gets no rank
        put("rankIndex", 2);
        put("resultMode", 0);
        c.computeRank();
        assertEquals(2, v("rankIndex"));
        assertEquals(0, v("resultMode"));
    }

    @Test
    public void holdsCompleteWhenHeldToTheEndAndDropAfterThreeReleasedFrames() throws Exception {
        // Pressed at the hit time, the hold goes to state 1. Still pressed at its end time, it
        // completes as state 3 and adds to judgeCounts[5].
        note(1, 1000, true, 3000);
        put("currentTime", 1000);
        put("pressMask", 8192);
        c.updateJudgements();
        assertEquals(1, notes[0][9]);
        put("currentTime", 3000);
        c.updateJudgements();
        assertEquals(3, notes[0][9]);
        assertEquals(1, ints("judgeCounts")[5]);

        freshCanvas();
        note(1, 1000, true, 3000);
        put("currentTime", 1000);
        put("pressMask", 8192);
        c.updateJudgements();
        // After release, two frames keep the hold at state 1 and the third drops it to 2, adding
        // to judgeCounts[6].
        put("pressMask", 0);
        c.updateJudgements();
        c.updateJudgements();
        assertEquals(1, notes[0][9]);
        c.updateJudgements();
        assertEquals(2, notes[0][9]);
        assertEquals(1, ints("judgeCounts")[6]);
    }

    @Test
    public void aHoldStartedOutOfTimeFailsAtOnce() throws Exception {
        note(1, 1000, true, 3000);
        // Bit 16 of notes[0][2] marks the note judged, as play also reads it. A judge 3 on a hold
        // then fails it at once and the gauge falls from 13 to 10.
        notes[0][2] |= 16;
        c.judgeNote(0, 3);
        assertEquals(2, notes[0][9]);
        assertEquals(1, ints("judgeCounts")[6]);
        assertEquals(13 - 3, ints("gauge")[1]);
    }

    @Test
    public void processNotesTakesOneEventACallAndFiltersByLevelAndLane() throws Exception {
        byte[] chart = (byte[]) get(c, "chartBuffer");
        // at time 0: a level-1 tap on lane 0, level-0 taps on lanes 1 and 2, then the end
        byte[] events = {0, 0, 0, 0x10, 0, 0, 0, 0x01, 0, 0, 0, 0x02, 0, 0, 1, 0};
        // Events go straight into the chart buffer. processNotes reads one 4-byte event a call, so
        // two calls leave chartOffset at 8.
        System.arraycopy(events, 0, chart, 0, events.length);
        put("chartOffset", 0);
        put("chartLoading", true);
        put("songLength", 2000);
        ((boolean[]) get(c, "laneEnabled"))[1] = false;
        c.processNotes();
        c.processNotes();
        assertEquals(8, v("chartOffset"));
        // The third call stores only the lane 2 tap: lane 1 is disabled and the level 1 tap is
        // filtered out. The stored note's hit time is 2000, equal to the songLength set above.
        c.processNotes();
        int stored = 0;
        for (int[] slot : notes) {
            if (slot[0] != -1) {
                stored++;
                assertEquals(2, slot[2]);
                assertEquals(2000, slot[1]);
            }
        }
        assertEquals(1, stored);
        // The fourth call reaches the end event and clears chartLoading.
        c.processNotes();
        assertFalse((Boolean) get(c, "chartLoading"));
    }

    @Test
    public void parseChartHeaderReadsEachShippedChart() throws Exception {
        Set<String> titles = new HashSet<String>();
        for (int n = 0; n < 3; n++) {
            freshCanvas();
            put("charIndex", n);
            // Each shipped chart gives songLength 2000, pixelsPerMs 6029 and lookahead 358, and
            // queues the sound whose id is the chart index.
            assertTrue(c.loadChartFile(n));
            c.parseChartHeader();
            titles.add(c.readSongTitle());
            assertEquals(2000, v("songLength"));
            assertEquals(6029, v("pixelsPerMs"));
            assertEquals(358, v("lookahead"));
            assertEquals(n, v("pendingSoundId"));
            // pressing nothing at difficulty 0: every lane and a hold come, and the gauge empties
            Set<Integer> lanes = new HashSet<Integer>();
            boolean hold = false;
            int time = 0;
            // Time steps in 50 ms, and updateJudgements is never called. The misses and the
            // emptied gauge therefore come from processNotes alone letting unpressed notes go by.
            for (; time < 20000; time += 50) {
                put("currentTime", time);
                c.processNotes();
                for (int[] slot : notes) {
                    if (slot[0] != -1) {
                        lanes.add(slot[2] & 15);
                        hold |= slot[5] == 0;
                    }
                }
                // The loop ends once the chart is read out and 11 s have passed. Reaching 20000 ms
                // fails the assertion below.
                if (!(Boolean) get(c, "chartLoading") && time > 11000) {
                    break;
                }
            }
            assertTrue("chart " + n + " ends after 11 s", time < 20000);
            assertEquals(4, lanes.size());
            assertTrue(hold);
            assertTrue(ints("judgeCounts")[4] >= 14);
            assertEquals(0, ints("gauge")[1]);
        }
        // Three distinct titles show each chart carries its own.
        assertEquals(3, titles.size());
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so comparisons use plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void helpDrawsImage10ShiftedUpByScrollPosWithin0To110() throws Exception {
        // The help image is black with one white row at y 10, installed as image 10. At scrollPos
        // 0 that row lands 10 px below offsetY; after one down step it lands on offsetY itself.
        Image screen = Image.createImage(240, 320);
        put("graphics", screen.getGraphics());
        Image help = Image.createImage(240, 320);
        Graphics g = help.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 10, 240, 1);
        ((Image[]) get(c, "images"))[10] = help;
        int x = v("offsetX") + 5;
        int y = v("offsetY");
        c.updateHelp();
        assertEquals(0xFFFFFF, pixel(screen, x, y + 10));
        put("keyFlags", 8192);
        c.updateHelp();
        // updateHelp clears keyFlags once it has taken the key.
        assertEquals(0, v("keyFlags"));
        assertEquals(10, v("scrollPos"));
        c.updateHelp();
        assertEquals(0xFFFFFF, pixel(screen, x, y));
        // At 110, down no longer moves the help, and at 0, up does not either.
        put("scrollPos", 110);
        put("keyFlags", 8192);
        c.updateHelp();
        assertEquals(110, v("scrollPos"));
        put("scrollPos", 0);
        put("keyFlags", 4096);
        c.updateHelp();
        assertEquals(0, v("scrollPos"));
    }

    @Test
    public void stageIntroDrawsTheSongTitleCentred() throws Exception {
        Image screen = Image.createImage(240, 320);
        put("graphics", screen.getGraphics());
        c.loadSong(1);
        c.runStageIntro();
        int left = v("offsetX");
        int top = v("offsetY");
        int minX = 999;
        int maxX = -1;
        // Scans the 176 by 180 area at the canvas offset for grey to white pixels, whose span has
        // to sit inside infoTextWidth centred there. For example, a width of 100 allows x from
        // left + 38 to left + 138, with the midpoint within 4 px of the centre.
        for (int y = top; y < top + 180; y++) {
            for (int x = left; x < left + 176; x++) {
                int rgb = pixel(screen, x, y);
                // the white text, smoothed into greys over the black wipe
                if (rgb >> 16 == (rgb & 255) && (rgb >> 8 & 255) == (rgb & 255) && (rgb & 255) >= 128) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                }
            }
        }
        int width = v("infoTextWidth");
        assertTrue(width > 0);
        assertTrue("title drawn", maxX >= minX);
        assertTrue(minX >= left + (176 - width) / 2 && maxX < left + (176 + width) / 2 + 1);
        assertTrue(Math.abs(minX + maxX + 1 - 2 * left - 176) <= 4);
    }
}
