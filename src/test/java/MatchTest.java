/*
 * Plays matches by key presses through Host, reading and forcing GameCanvas fields by reflection,
 * on one emulator started once for the class. Each test begins on main menu 50. startMatch carries
 * a test through the game choice to the coin toss and a free turn. Tests then shorten play by
 * placing balls and lining up shots, or by playing pause cheats 177 and 178, which end a match at
 * once. That lets results, rewards, saved progress and the retry and quit routes be checked
 * without playing whole games.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The match, played by keys: versus, a match's play, quick match against the computer, pause,
 * rewards and their routes.
 */
public class MatchTest {
    /**
     * Cheats are enabled once here, on the main menu, since Host.cheat reaches the pause's cheat
     * list through entry 174.
     */
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.toMainMenu();
        Host.enableCheats();
    }

    /**
     * A test may end on any screen, and startMatch's menu choices need the main menu's entries.
     */
    @Before
    public void backToMainMenu() throws Exception {
        Host.backToMainMenu();
    }

    /**
     * From the main menu into a match of game type id (43 to 46) until a person's turn.
     */
    private static void startMatch(int entry, int game) throws Exception {
        // Entry 502 is versus, with both sides on controller -1, and 501 is the quick match
        // against the computer.
        Host.choose(entry);
        Host.waitFor(80, 3000);
        Host.choose(game);
        // Only versus passes through screens 90 and 210, pressed through with fire, twice on 90
        // and once on 210.
        if (entry == 502) {
            Host.waitFor(90, 3000);
            Host.press(Host.FIRE);
            Host.press(Host.FIRE);
            Host.waitFor(210, 3000);
            Host.press(Host.FIRE);
        }
        Host.waitFor(579, 8000);
        Host.tossToTurn();
    }

    @Test
    public void versusMatchesOfEachGameArePlayedToTheirEnd() throws Exception {
        for (int game = 43; game <= 46; game++) {
            startMatch(502, game);
            assertEquals(1, Host.number("subMode"));
            int[] controllers = (int[]) Host.get("GameCanvas", "sideControllers");
            assertEquals(-1, controllers[0]);
            assertEquals(-1, controllers[1]);
            // Game ids 43 to 46 map to rule sets 0, 1, 2 and 5. For example, game 45 is index 2,
            // rule set 2, which winWithOneShot wins by potting ball 9.
            assertEquals(new int[]{0, 1, 2, 5}[game - 43], Host.number("ruleSet"));
            Host.winWithOneShot();
            Host.waitFor(720, 3000);
            // A finished versus match shows the rematch prompt on 720. Answer 19 declines it and
            // leads through rewards 280 to the retry prompt, where 19 quits to 50.
            assertTrue(Host.flag("rematchPrompt"));
            Host.choose(19);
            Host.waitFor(280, 8000);
            Host.rewardsThenRetryPrompt(19);
            Host.waitFor(50, 8000);
        }
    }

    @Test
    public void aMatchIsPlayedByAimingSettingPowerAndShootingWithFoulsGivingBallInHand() throws Exception {
        // Set before the match starts, so the first shot already draws its guide.
        Host.set("GameCanvas", "aimGuideEnabled", true);
        startMatch(502, 43);
        assertTrue("the breaker has the cue ball in hand", Host.flag("ballInHand"));
        // The breaker has ball in hand, so RIGHT moves the cue ball itself, and FIRE puts it down
        // and turns the keys to aiming.
        int x = (Integer) Host.member(Host.ball(0), "x");
        Host.press(Host.RIGHT);
        assertNotEquals(x, Host.member(Host.ball(0), "x"));
        Host.press(Host.FIRE);
        assertFalse("the cue ball is put down", Host.flag("placingCueBall"));
        int angle = Host.number("aimAngle");
        // Held rather than pressed, so the loop has 300 ms to apply the key to the aim and then
        // the power.
        Host.hold(Host.LEFT, 300);
        assertNotEquals(angle, Host.number("aimAngle"));
        int power = Host.number("shotPower");
        Host.hold(Host.UP, 300);
        assertTrue(Host.number("shotPower") > power);
        Host.call("GameCanvas", "aimAt", Host.ball(1));
        // The target is cleared and 100 ms allowed, so a non-null target means the loop set it
        // again from the aim at ball 1.
        Host.setMember(Host.ball(0), "target", null);
        Thread.sleep(100);
        assertNotNull("the guide shows with the setting on", Host.member(Host.ball(0), "target"));
        Host.press(Host.FIRE);
        Host.waitFor(506, 3000);
        Thread.sleep(300);
        // Checked on screen 506, 300 ms after the shot began.
        assertTrue("the balls collided", Host.number("pairCount") > 1);
        Host.waitTurn();
        Host.set("GameCanvas", "aimGuideEnabled", false);
        Host.setMember(Host.ball(0), "target", null);
        Thread.sleep(100);
        assertNull("no guide with the setting off", Host.member(Host.ball(0), "target"));
        int shooter = Host.number("currentSide");
        Host.call("GameCanvas", "setAim", 3072);
        // The cue ball sits between the two remaining balls, 28 units from each in x, placed so
        // that the shot at aim 3072 touches neither.
        Host.keepOnly(1, 2);
        Host.place(0, 58, 100);
        Host.place(1, 30, 40);
        Host.place(2, 86, 40);
        Host.press(Host.FIRE);
        Host.waitFor(506, 3000);
        Host.waitTurn();
        assertEquals("a shot that hits no ball is a foul", 0x40, Host.number("matchFlags") & 0x40);
        assertEquals(1 - shooter, Host.number("currentSide"));
        assertTrue("the other side has the ball in hand", Host.flag("ballInHand") && Host.flag("placingCueBall"));
        // FIRE puts down the cue ball. Groups 1 and 2 and side 0 are then forced before lineUp, so
        // that ball 2 counts as side 0's own ball.
        Host.press(Host.FIRE);
        int[] groups = (int[]) Host.get("GameCanvas", "groups");
        groups[0] = 1;
        groups[1] = 2;
        Host.set("GameCanvas", "currentSide", 0);
        Host.lineUp(2, false);
        Host.press(Host.FIRE);
        Host.waitFor(506, 3000);
        Host.waitTurn();
        assertEquals("a pot of the side's ball keeps the turn", 0, Host.number("currentSide"));
        assertEquals(1, ((int[]) Host.get("GameCanvas", "matchStats"))[0]);
        Host.keepOnly(8);
        Host.winWithOneShot();
    }

    @Test
    public void aQuickMatchAgainstTheComputerIsPlayedToItsEndAndPaid() throws Exception {
        // A known base of 1000 lets a paid win show as coins above 1000.
        Host.set("GameCanvas", "coins", 1000);
        startMatch(501, 45);
        int[] controllers = (int[]) Host.get("GameCanvas", "sideControllers");
        assertEquals(0, controllers[1]);
        int opponent = ((int[]) Host.get("GameCanvas", "matchCharacters"))[1];
        assertTrue(opponent >= 0 && opponent <= 9);
        // On a person's first turn, FIRE puts down the cue ball, and a shot from (58, 170) with
        // only balls 1 to 3 left pots nothing, so the turn passes.
        if (Host.screen() == 520) {
            Host.press(Host.FIRE);
            Host.call("GameCanvas", "setAim", 3072);
            Host.keepOnly(1, 2, 3);
            Host.place(0, 58, 170);
            Host.press(Host.FIRE);
            Host.waitFor(506, 3000);
            Host.waitTurn();
        }
        assertEquals("the computer plays its turn on 610", 610, Host.screen());
        Host.waitFor(506, 10000);
        // The computer's play may end the match; on reaching 580 the test stops without the win
        // check.
        while (Host.screen() != 520) {
            if (Host.screen() == 580) {
                return;
            }
            Thread.sleep(50);
        }
        Host.waitTurn();
        Host.winWithOneShot();
        // The second wait on 280 gives the rewards screen time to take input before the coins are
        // read.
        Host.waitFor(280, 8000);
        Host.waitFor(280, 1000);
        assertTrue("the win is paid", Host.number("coins") > 1000);
        Host.press(Host.FIRE);
        Host.waitFor(50, 8000);
    }

    @Test
    public void thePauseResumesRestartsQuitsAndOpensOptionsHelpAndCheats() throws Exception {
        startMatch(502, 43);
        int side = Host.number("currentSide");
        // SOFT_LEFT opens pause 300, and SOFT_RIGHT resumes on 520 with the same side to play.
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(300, 3000);
        assertTrue(Host.flag("pausedInGame"));
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(520, 3000);
        assertEquals(side, Host.number("currentSide"));
        assertFalse(Host.flag("pausedInGame"));
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(300, 3000);
        Host.choose(170);
        Host.waitFor(70, 3000);
        // Bit 1 of the fourth entry's flags is set when options are opened from the pause.
        assertEquals("options in the pause disable credits", 1, ((int[]) Host.get("GameCanvas", "menuItemFlags"))[3] & 1);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(300, 3000);
        Host.choose(171);
        Host.waitFor(120, 3000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(300, 3000);
        // LEFT then FIRE answers prompt 60, and the match restarts at 579 with a new toss.
        Host.choose(169);
        Host.waitFor(60, 3000);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.waitFor(579, 5000);
        Host.tossToTurn();
        // Cheat 178 ends this versus match with outcome 1, and 18 on 720 replays it through 580.
        Host.cheat(178);
        Host.waitFor(720, 3000);
        assertEquals(1, Host.number("matchOutcome"));
        Host.choose(18);
        Host.waitFor(580, 3000);
        Host.press(Host.FIRE);
        Host.waitFor(579, 5000);
        Host.tossToTurn();
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(300, 3000);
        // Quitting from the pause uses the same LEFT and FIRE answer on 60, ending on the main
        // menu.
        Host.choose(172);
        Host.waitFor(60, 3000);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.waitFor(50, 8000);
    }

    @Test
    public void rewardsFollowTheResultAreSavedAndLeadToRetryOrQuit() throws Exception {
        // Known coin and point values let the reward totals be checked exactly.
        Host.set("GameCanvas", "coins", 200);
        Host.set("GameCanvas", "points", 0);
        startMatch(501, 43);
        Host.cheat(177);
        Host.waitFor(580, 3000);
        Host.waitFor(280, 8000);
        int total = Host.number("coinRewardTotal");
        assertTrue(total > 0);
        assertEquals(200 + total, Host.number("coins"));
        assertEquals(Host.number("pointRewardTotal"), Host.number("points"));
        // Zeroing the coins and reloading progress shows that the reward was saved, not just held
        // in the field.
        Host.set("GameCanvas", "coins", 0);
        Host.call("Effects", "loadProgress");
        assertEquals("the reward is saved", 200 + total, Host.number("coins"));
        Host.waitFor(280, 1000);
        Host.press(Host.FIRE);
        Host.waitFor(50, 8000);
        // After cheat 178 the rewards lead to the retry prompt: 18 retries back to 579, then 19
        // quits to 50.
        startMatch(501, 43);
        Host.cheat(178);
        Host.waitFor(280, 8000);
        Host.rewardsThenRetryPrompt(18);
        Host.waitFor(579, 5000);
        Host.tossToTurn();
        Host.cheat(178);
        Host.waitFor(280, 8000);
        Host.rewardsThenRetryPrompt(19);
        Host.waitFor(50, 8000);
    }
}
