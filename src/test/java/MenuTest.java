/*
 * Drives the running game through the Host helper, which starts it, presses keys, picks menu
 * entries by id, waits for screen numbers and reads or writes named fields and static methods. It
 * checks each menu reached from screen 50, then calls the menu, scroll, text layout and number
 * format routines directly. The class setup starts the game once and walks it to the main menu.
 * Before each test the game is put back on screen 50, so the tests share one running game and rely
 * on that reset rather than on their order. Most steps pair a choose or press with a waitFor on
 * the expected screen, with a limit in milliseconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The menus, driven by keys from the main menu: main menu, options, credits, help, career start
 * and achievements; then the menu rules they rest on.
 */
public class MenuTest {
    /**
     * Runs once for the class, so every test acts on the same started game and on whatever fields
     * earlier tests left behind.
     */
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.toMainMenu();
    }

    @Before
    public void backToMainMenu() throws Exception {
        // Stage 50 is restarted only when a test ended elsewhere, including one that failed
        // midway, so each test begins on screen 50.
        if (Host.screen() != 50) {
            Host.startStage(50);
        }
    }

    @Test
    public void mainMenuOpensEachEntryAndTheKeySequenceEnablesCheats() throws Exception {
        // Each pair is an entry id and the screen it must open; the right soft key must then bring
        // the game back to 50 before the next pair is tried.
        int[][] entries = {{500, 150}, {501, 80}, {502, 80}, {503, 70}, {504, 120}};
        for (int[] entry : entries) {
            Host.choose(entry[0]);
            Host.waitFor(entry[1], 3000);
            // Entries 501 and 502 both open screen 80 and differ only in subMode, which must be 0
            // for 501 and 1 for 502.
            if (entry[0] == 501 || entry[0] == 502) {
                assertEquals(entry[0] - 501, Host.number("subMode"));
            }
            Host.press(Host.SOFT_RIGHT);
            Host.waitFor(50, 3000);
        }
        // Entry 505 raises a prompt of type 6 on screen 60; answering it with right then fire
        // returns to 50 with cheats still off, so cheatsEnabled only becomes true through
        // Host.enableCheats.
        Host.choose(505);
        Host.waitFor(60, 3000);
        assertEquals(6, Host.number("promptType"));
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitFor(50, 3000);
        assertFalse(Host.flag("cheatsEnabled"));
        Host.enableCheats();
        assertTrue(Host.flag("cheatsEnabled"));
    }

    @Test
    public void optionsToggleAndSaveAtOnceAndOpenTheirScreens() throws Exception {
        // Setting characterChosen first gives entry 42 something to clear, which the assertFalse
        // further down then checks.
        Host.set("GameCanvas", "characterChosen", true);
        Host.choose(503);
        Host.waitFor(70, 3000);
        boolean aim = Host.flag("aimGuideEnabled");
        Host.choose(7);
        assertEquals(!aim, Host.flag("aimGuideEnabled"));
        boolean sound = Host.flag("soundEnabled");
        Host.choose(8);
        assertEquals(!sound, Host.flag("soundEnabled"));
        // The old values are written back to the fields and then reloaded; only if entries 7 and 8
        // already stored the new values does loadSettings bring the flipped values back.
        Host.set("GameCanvas", "aimGuideEnabled", aim);
        Host.set("GameCanvas", "soundEnabled", sound);
        Host.call("Effects", "loadSettings");
        assertEquals("toggles are saved at once", !aim, Host.flag("aimGuideEnabled"));
        assertEquals(!sound, Host.flag("soundEnabled"));
        Host.choose(38);
        Host.waitFor(290, 3000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(70, 3000);
        Host.choose(5);
        Host.waitFor(71, 3000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(70, 3000);
        // With coins set to 4321, the 500 checked below can only come from accepting entry 42's
        // prompt of type 1.
        Host.set("GameCanvas", "coins", 4321);
        Host.choose(42);
        Host.waitFor(60, 3000);
        assertEquals(1, Host.number("promptType"));
        Host.press(Host.FIRE);
        Host.waitFor(70, 3000);
        assertEquals("a new game starts with the new player's coins", 500, Host.number("coins"));
        assertFalse(Host.flag("characterChosen"));
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(50, 3000);
    }

    @Test
    public void creditsPageThroughTheirTextsAndReturn() throws Exception {
        Host.choose(503);
        Host.waitFor(70, 3000);
        Host.choose(38);
        Host.waitFor(290, 3000);
        // creditsPageStart holds the first text id of each page; the first page starts at text
        // 188, and the entry after the last page must be past 281 or 0.
        int[] starts = (int[]) Host.get("GameCanvas", "creditsPageStart");
        assertEquals(188, starts[0]);
        int pages = 1;
        // Presses down while each press still moves creditsPage one page on, for at most 20 pages.
        // With pages 0 and 1 the loop presses twice and ends with pages at 3 on page 1, so one
        // press up must reach page 0, which is pages - 3.
        while (Host.number("creditsPage") == pages - 1 && pages < 20) {
            Host.press(Host.DOWN);
            pages++;
        }
        assertTrue("the credits span pages", Host.number("creditsPage") > 0);
        assertTrue("the last page ends at text 281", starts[Host.number("creditsPage") + 1] >= 282 || starts[Host.number("creditsPage") + 1] == 0);
        Host.press(Host.UP);
        assertEquals(Host.number("creditsPage"), pages - 3);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(70, 3000);
    }

    @Test
    public void helpShowsHowToPlayScoringAndTheRulesOfEachGame() throws Exception {
        Host.choose(504);
        Host.waitFor(120, 3000);
        Host.choose(55);
        Host.waitFor(240, 3000);
        Host.press(Host.DOWN);
        assertEquals(2, Host.number("tutorialPage"));
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(120, 3000);
        Host.choose(57);
        Host.waitFor(240, 3000);
        assertEquals(162, Host.number("infoTitle"));
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(120, 3000);
        Host.choose(56);
        Host.waitFor(80, 3000);
        // Entries 43 to 46 each show title 154 + 2 * game and the text just after it; for game 2
        // that is entry 45, title 158 and text 159.
        for (int game = 0; game < 4; game++) {
            Host.choose(43 + game);
            Host.waitFor(240, 3000);
            assertEquals(154 + 2 * game, Host.number("infoTitle"));
            assertEquals(155 + 2 * game, Host.number("infoText"));
            Host.press(Host.SOFT_RIGHT);
            Host.waitFor(80, 3000);
        }
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(120, 3000);
    }

    @Test
    public void careerStartsWithATeamAndContinuesAtTheHub() throws Exception {
        // With no character chosen, entry 500 opens screen 150; right then fire picks character 5
        // and opens screen 160.
        Host.set("GameCanvas", "characterChosen", false);
        Host.choose(500);
        Host.waitFor(150, 3000);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitFor(160, 5000);
        assertEquals(5, Host.number("playerCharacter"));
        // The story's one page is its last, so the right soft key reads OK (15), not Next (16).
        Thread.sleep(300);
        // Scans rows 300 to 319 and columns 120 to 239 of the 240-pixel-wide frame for the
        // leftmost pixel whose RGB part is not black; labelLeft stays 240 if none is found.
        int[] frame = Host.pixels();
        int labelLeft = 240;
        for (int y = 300; y < 320; y++) {
            for (int x = 120; x < 240; x++) {
                if ((frame[y * 240 + x] & 0xffffff) != 0) {
                    labelLeft = Math.min(labelLeft, x);
                }
            }
        }
        Object font = ((Object[]) Host.get("GameCanvas", "fonts"))[0];
        // The label ends at x 238, so its left edge is 238 minus the width of text 15 in the first
        // font; another label passes only if it has the same width.
        assertEquals(238 - (Integer) Host.call("GameUtil", "measureText", font, 15), labelLeft);
        Host.press(Host.FIRE);
        Host.waitFor(110, 3000);
        assertTrue(Host.flag("characterChosen"));
        // Clearing the field and reloading progress shows that characterChosen was stored when the
        // choice was made, not only held in memory.
        Host.set("GameCanvas", "characterChosen", false);
        Host.call("Effects", "loadProgress");
        assertTrue("the choice is saved", Host.flag("characterChosen"));
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(50, 5000);
        // With the choice saved, entry 500 skips screen 150 and goes straight to 110.
        Host.choose(500);
        Host.waitFor(110, 5000);
    }

    @Test
    public void achievementsListTheirDescriptionsAndEarnedMarks() throws Exception {
        Host.set("GameCanvas", "characterChosen", true);
        // Mask 5 sets bits 0 and 2, so records 15 and 17 of layout 48 carry 4 at index 5 and
        // record 16, between them, carries 0.
        Host.set("GameCanvas", "achievementMask", 5);
        Host.choose(500);
        Host.waitFor(110, 5000);
        Host.set("GameCanvas", "hubEntryIndex", 0);
        // The sleep gives the running game time to pick up the new hubEntryIndex before fire is
        // pressed.
        Thread.sleep(700);
        Host.press(Host.FIRE);
        Host.waitFor(260, 3000);
        short[][] layout = ((short[][][]) Host.get("GameCanvas", "screenLayouts"))[48];
        assertEquals(4, layout[15][5]);
        assertEquals(0, layout[16][5]);
        assertEquals(4, layout[17][5]);
        assertEquals(322, Host.number("achievementDescBase"));
        Host.press(Host.DOWN);
        assertEquals(1, Host.call("GameUtil", "getSelectedIndex"));
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(110, 3000);
    }

    @Test
    public void menuSelectionSkipsHiddenEntriesAndKeepsTheWindowOnIt() throws Exception {
        Host.startStage(130);
        // setMenu takes six entry ids and two numbers; in the menuItemFlags it leaves, the tests
        // below use a 1 to mark an entry hidden.
        Host.call("GameCanvas", "setMenu", new Object[]{new int[]{61, 62, 63, 64, 65, 66}, 4, 3});
        int[] flags = (int[]) Host.get("GameCanvas", "menuItemFlags");
        flags[1] = 1;
        // One call with keyState 0x900 must move the selection to index 2, past index 1, whose
        // flag is 1.
        Host.set("GameCanvas", "keyState", 0x900);
        Host.call("GameCanvas", "handleMenuInput");
        assertEquals("the hidden entry is passed over", 2, Host.number("selectedIndex"));
        flags[1] = 0;
        flags[3] = 1;
        // With index 3 hidden, keeping index 4 in view must not count the hidden row, which leaves
        // scrollOffset at 1.
        Host.set("GameCanvas", "selectedIndex", 4);
        Host.call("GameUtil", "updateScrollWindow");
        assertEquals("the hidden entry takes no row", 1, Host.number("scrollOffset"));
        // From index 0, keyState 0x404 must wrap the selection round to the last entry, 5.
        Host.set("GameCanvas", "keyState", 0x404);
        Host.set("GameCanvas", "selectedIndex", 0);
        Host.set("GameCanvas", "scrollOffset", 0);
        Host.call("GameCanvas", "handleMenuInput");
        assertEquals("up from the first entry wraps", 5, Host.number("selectedIndex"));
    }

    @Test
    public void textsWrapIntoPagesAndNumbersGetSeparators() throws Exception {
        // lineCount holds the index of the last line, hence the + 1. With the limits 60 and 24,
        // two lines fit a page, so 5 lines give (5 + 1) / 2 = 3 pages; with 1000 and 100 the whole
        // text fits one page.
        Object fonts = Host.get("GameCanvas", "fonts");
        byte[] text = "one two three four five six seven eight nine ten eleven twelve".getBytes();
        int pages = (Integer) Host.call("GameUtil", "layoutText", fonts, null, text, 0, text.length, 0, 60, 24);
        int lines = Host.number("lineCount") + 1;
        assertTrue("more lines than fit one page", lines > 2);
        assertEquals((lines + 1) / 2, pages);
        assertEquals(1, (int) (Integer) Host.call("GameUtil", "layoutText", fonts, null, text, 0, text.length, 0, 1000, 100));
        // formatValue groups digits in threes with commas, keeps a leading minus sign and leaves
        // values below 1000 as they are.
        assertEquals("1,234,567", new String((byte[]) Host.call("GameCanvas", "formatValue", 1234567)));
        assertEquals("999", new String((byte[]) Host.call("GameCanvas", "formatValue", 999)));
        assertEquals("-5,000", new String((byte[]) Host.call("GameCanvas", "formatValue", -5000)));
        assertNotEquals(0, Host.number("lineSpacing"));
    }
}
