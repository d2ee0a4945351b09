/*
 * Checks the two ways the MIDlet ends. Choosing the title menu's last entry sets quitting and
 * leaves MicroEmulator with another current MIDlet. destroyApp during a song has to stop its
 * player. The second part works because toTitle, through Phone.start, launches a fresh MIDlet once
 * the current one no longer matches.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 13 in a JVM of its own: the MIDlets it ends are not used again. */
public class DDRQuitTest extends Phone {

    @Test
    public void quitEndsTheMidletAndDestroyStopsThePlayer() throws Exception {
        toTitle();
        // Down, then right, reaches entry 3 of the 2 by 2 title grid, the one that quits.
        step(DOWN, "menuCursor", 2);
        step(RIGHT, "menuCursor", 3);
        tap(SELECT);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue(flag("quitting"));

        // start sees the current MIDlet has changed, so it launches a new one and reads its
        // canvas.
        toTitle();
        pickSong(0);
        waitFor(() -> playing());
        // Called directly on the host access while the song plays; afterwards the player must no
        // longer be STARTED.
        host().destroyApp(true);
        assertFalse(playing());
    }
}
