/*
 * Runs the DDR MIDlet in MicroEmulator without a window for all the test classes. One MIDlet and
 * its canvas are kept in static fields that every test shares. Keys go in as presses and releases
 * through the host's display access, and the MIDlet's run thread takes them in on its own frames.
 * Tests therefore never read a result at once but poll the canvas's fields by reflection with
 * waitFor. start, toTitle and pickSong bring the MIDlet to a known place, and play stands in for a
 * player by reading the note table against startTime.
 */
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The phone for the tests: starts the MIDlet DDR in MicroEmulator without a window, hands it keys
 * through the host's event queue, and reads the canvas's fields.
 */
class Phone {

    /**
     * The number keys 2, 4, 5, 6 and 8 serve as the arrows and select.
     */
    static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, SELECT = Canvas.KEY_NUM5, RIGHT = Canvas.KEY_NUM6,
            DOWN = Canvas.KEY_NUM8;
    /** The key of each lane: left, down, up, right. */
    static final int[] LANE_KEYS = {LEFT, DOWN, UP, RIGHT};

    static DDR midlet;
    static DDR.DanceCanvas canvas;

    /** Starts the MIDlet once (again after a quit) and waits for the title menu. */
    static synchronized void start() throws Exception {
        // Launches again when a quit has left MicroEmulator with a different current MIDlet.
        // synchronized so two callers cannot launch twice.
        if (midlet == null || MIDletBridge.getCurrentMIDlet() != midlet) {
            // Loading DDR through the system class loader keeps it the same class the tests cast
            // to and reach by reflection.
            Headless.main(new String[] {"--appclassloader", "system", "DDR"});
            midlet = (DDR) MIDletBridge.getCurrentMIDlet();
            canvas = (DDR.DanceCanvas) get(midlet, "canvas");
            waitFor(() -> i("screenState") == 2);
        }
    }

    /**
     * Brings the MIDlet back to the title menu the way the host does: pause, then start again. The
     * host's setCurrent in startApp also hides and shows the canvas, later, on its event queue.
     */
    static void toTitle() throws Exception {
        start();
        settle();
        // The pause and start cycle runs only when the MIDlet is away from the title menu. settle
        // afterwards lets the queued hide and show finish before the wait.
        if (i("menuState") != 0 || i("screenState") != 2) {
            host().pauseApp();
            host().startApp();
            settle();
        }
        waitFor(() -> i("screenState") == 2 && i("menuState") == 0 && flag("stateInit"));
        // a frame begun after the one that set stateInit: the title's images are loaded
        int frame = i("animCounter");
        waitFor(() -> i("animCounter") != frame);
    }

    /** Waits until the host's event queue has handed on what is in it, and what that puts in it. */
    static void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display display = Display.getDisplay(midlet);
        // The outer call runs after everything queued now, then queues the inner one behind
        // whatever those events added. The latch counts down only after both have run.
        display.callSerially(() -> display.callSerially(done::countDown));
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("the host's event queue is stuck");
        }
    }

    static MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    static void press(int key) {
        host().getDisplayAccess().keyPressed(key);
    }

    static void release(int key) {
        host().getDisplayAccess().keyReleased(key);
    }

    static void tap(int key) {
        press(key);
        release(key);
    }

    /** Taps a key and waits for the frame that takes it in. */
    static void step(int key, String field, int value) throws Exception {
        tap(key);
        waitFor(() -> i(field) == value);
    }

    /** From the title menu: character select, the entry n, select. */
    static void pickSong(int n) throws Exception {
        tap(SELECT);
        waitFor(() -> i("menuState") == 3 && flag("stateInit"));
        // Each DOWN moves charIndex on by one modulo 3, so at most two taps reach n. Waiting for
        // each change keeps taps from coming faster than frames take them in.
        while (i("charIndex") != n) {
            int before = i("charIndex");
            tap(DOWN);
            waitFor(() -> i("charIndex") != before);
        }
        tap(SELECT);
        waitFor(() -> i("screenState") == 3);
    }

    /**
     * Plays the running stage as a player would: presses a lane up to 80 ms before a note is due,
     * lets go once it is judged, and holds a hold until it is complete. Returns at the results
     * (subScreen 2) or when the stage is left.
     */
    static void play() throws Exception {
        waitFor(() -> i("subScreen") == 0);
        boolean[] down = new boolean[4];
        int[][] notes = (int[][]) get(canvas, "notes");
        while (i("screenState") == 3 && i("subScreen") != 2) {
            boolean[] want = new boolean[4];
            // Note times are measured from the canvas's startTime, the same clock the judging
            // uses.
            long now = System.currentTimeMillis() - (Long) get(canvas, "startTime");
            for (int[] note : notes) {
                int lane = note[2] & 15;
                // A slot with -1 in [0] is empty, and lanes above 3 have no key.
                if (note[0] == -1 || lane > 3) {
                    continue;
                }
                boolean judged = (note[2] & 16) != 0;
                // An unjudged note is pressed once it is within 80 ms of due or past it; for
                // example a note due at 5000 is pressed at 4925. A judged hold still in state 1
                // keeps its lane held.
                if (!judged && note[1] - now <= 80 || judged && note[5] == 0 && note[9] == 1) {
                    want[lane] = true;
                }
            }
            for (int lane = 0; lane < 4; lane++) {
                // Keys are pressed or released only on a change, so a held lane sees one press
                // rather than repeats.
                if (want[lane] != down[lane]) {
                    down[lane] = want[lane];
                    if (want[lane]) {
                        press(LANE_KEYS[lane]);
                    } else {
                        release(LANE_KEYS[lane]);
                    }
                }
            }
            Thread.sleep(5);
        }
    }

    static boolean playing() throws Exception {
        Player player = (Player) get(canvas, "player");
        // Only STARTED counts, so a player that exists but is stopped or paused reads as not
        // playing.
        return player != null && player.getState() == Player.STARTED;
    }

    static int i(String field) throws Exception {
        return (Integer) get(canvas, field);
    }

    static boolean flag(String field) throws Exception {
        return (Boolean) get(canvas, field);
    }

    static Object get(Object owner, String field) throws Exception {
        return field(owner, field).get(owner);
    }

    static void set(Object owner, String field, Object value) throws Exception {
        field(owner, field).set(owner, value);
    }

    static Field field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared on
        // DDR or DanceCanvas themselves. setAccessible opens private fields.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Polls a condition of the run thread's frames, with a generous deadline. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The 60 s deadline covers slow frames and song lengths. The timeout message reports where
        // the screens stood.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out at screenState " + i("screenState") + ", menuState " + i("menuState")
                        + ", subScreen " + i("subScreen"));
            }
            Thread.sleep(5);
        }
    }
}
