/*
 * Starts the host once for the class and follows its screens to the main menu. The test checks
 * that the screen layouts and text tables are loaded and samples screen pixels to find the cleared
 * background, a panel and two buttons. It then presses through two further screens, reaches screen
 * 50 and checks that tickCount keeps rising.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program starts in the host, runs its loop, loads every pack and reaches the main
 * menu.
 */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    @Test
    public void startReachesTheMainMenuThroughItsScreens() throws Exception {
        Host.waitFor(10, 10000);
        Host.waitFor(40, 15000);
        assertTrue(Host.get("GameCanvas", "screenLayouts") != null);
        assertTrue(Host.get("GameCanvas", "textTableOffsets") != null);
        // The pause lets a frame be drawn before pixels are sampled.
        Thread.sleep(200);
        int[] pixels = Host.pixels();
        // Pixels are read row by row, 240 per row, so 5 * 240 + 5 is x 5, y 5; the mask drops the
        // alpha byte.
        assertEquals("the screen around the prompt is cleared", 0, pixels[5 * 240 + 5] & 0xffffff);
        assertEquals("layout 1's panel box where the layout puts it", 0x203050, pixels[95 * 240 + 25] & 0xffffff);
        int button = pixels[195 * 240 + 35] & 0xffffff;
        assertTrue("the button frames over the panel", button != 0x203050 && button != 0);
        // The pixels at x 35 and x 135 on row 195 must differ.
        assertEquals("both buttons", button != (pixels[195 * 240 + 135] & 0xffffff), true);
        Host.press(Host.FIRE);
        Host.waitFor(30, 5000);
        Host.press(Host.FIRE);
        Host.waitFor(273, 5000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(50, 5000);
        int ticks = Host.number("tickCount");
        Thread.sleep(300);
        // A higher count after 300 ms shows the loop is still running.
        assertTrue("the loop runs", Host.number("tickCount") > ticks);
        assertEquals(50, Host.screen());
    }
}
