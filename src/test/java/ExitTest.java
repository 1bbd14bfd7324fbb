/*
 * Drives the main menu's exit entry to its prompt and answers it with fire. It then checks that
 * the screen becomes -1, that the tick counter stops advancing, and that the MIDlet's instance
 * field stays set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Exit asks through prompt type 6, and yes ends the program.
 */
public class ExitTest {
    @Test
    public void exitAsksThenEndsTheProgram() throws Exception {
        Host.start();
        Host.toMainMenu();
        Host.choose(505);
        Host.waitFor(60, 3000);
        assertEquals(6, Host.number("promptType"));
        int ticks = Host.number("tickCount");
        Host.press(Host.FIRE);
        Thread.sleep(500);
        assertEquals(-1, Host.screen());
        // Read again after the answer, so that only ticks after the stop are compared.
        ticks = Host.number("tickCount");
        Thread.sleep(300);
        assertEquals("the loop has stopped", ticks, Host.number("tickCount"));
        assertTrue(Host.get("PoolMidlet", "instance") != null);
    }
}
