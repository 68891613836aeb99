/*
 * Starts the MIDlet in English, picks Exit, the fourth main-menu entry, and waits until the
 * emulator no longer reports that MIDlet as the current one.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10: Exit ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Snood2 midlet = Phone.startInEnglish();
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        Phone.select(3); // Exit
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
