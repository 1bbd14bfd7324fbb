/*
 * Plays the modes around the match through Host: it enters a hub or help entry, plays matches to a
 * turn with the Host helpers, applies cheat 177 and reads coins, medals, bracket slots and flags
 * afterwards. The class setup starts the game once, goes to the main menu and enables cheats,
 * which every use of Host.cheat needs. Before each test the game goes back to the main menu with
 * characterChosen set and character 5, so entry 500 opens the hub on screen 110 instead of screen
 * 150. The helpers hub, playFromVersusCard and stageMedals are shared by the tests, and hub must
 * be called from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The modes around the match, from the career hub and the help menu: career stages,
 * tournament, challenges, training drills, shop, premium purchases and online.
 */
public class ModesTest {
    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.toMainMenu();
        Host.enableCheats();
    }

    @Before
    public void toTheHub() throws Exception {
        // characterChosen true and playerCharacter 5 make entry 500 lead straight to the hub, as
        // the career test in MenuTest shows.
        Host.backToMainMenu();
        Host.set("GameCanvas", "characterChosen", true);
        Host.set("GameCanvas", "playerCharacter", 5);
    }

    /**
     * From the main menu to the hub entry at hubEntryIndex.
     */
    private static void hub(int hubEntryIndex, int screen) throws Exception {
        Host.choose(500);
        Host.waitFor(110, 5000);
        // Reads hubEntryIndex once and presses toward the target, so only one of the two loops
        // runs. Each press must move the index by one; going from entry 0 to entry 2 takes two
        // presses right.
        for (int i = Host.number("hubEntryIndex"); i < hubEntryIndex; i++) {
            Host.press(Host.RIGHT);
        }
        for (int i = Host.number("hubEntryIndex"); i > hubEntryIndex; i--) {
            Host.press(Host.LEFT);
        }
        // The pause before fire matches the one MenuTest makes after setting hubEntryIndex; then
        // the given screen is awaited for up to 5 seconds.
        Thread.sleep(600);
        Host.press(Host.FIRE);
        Host.waitFor(screen, 5000);
    }

    /**
     * After the match screen 210 shows the pair, through the loader, the intro and the toss to a
     * turn.
     */
    private static void playFromVersusCard() throws Exception {
        Host.waitFor(210, 5000);
        Host.press(Host.FIRE);
        // Waits up to 10 seconds for whichever of screens 579 and 700 comes first; career stages
        // stop at 700 for a bet, while other matches go on.
        Host.waitForAny(10000, 579, 700);
    }

    private static int stageMedals(int stage) throws Exception {
        // medals keeps three flags per stage at stage * 3 to stage * 3 + 2; stage 1, for example,
        // reads indices 3, 4 and 5.
        boolean[] medals = (boolean[]) Host.get("GameCanvas", "medals");
        return (medals[stage * 3] ? 1 : 0) + (medals[stage * 3 + 1] ? 1 : 0) + (medals[stage * 3 + 2] ? 1 : 0);
    }

    @Test
    public void aCareerStageWonWithABetPaysItEarnsMedalsAndUnlocksTheNextStage() throws Exception {
        // 1000 coins leave room to raise the bet above its minimum.
        Host.set("GameCanvas", "coins", 1000);
        hub(2, 230);
        int unlocked = (Integer) Host.call("GameUtil", "countUnlockedLevels");
        // Hub entry 2 opens screen 230 on the last playable stage, three below the unlocked count;
        // stage is kept for the medal and unlock checks.
        assertEquals("the last playable stage is picked", unlocked - 3, Host.number("stageIndex"));
        int stage = Host.number("stageIndex");
        Host.press(Host.FIRE);
        Host.waitFor(80, 3000);
        int background = Host.corner();
        for (int game = 0; game < 2; game++) {
            // stageGameTypeMenuIds gives, per stage, the menu ids of its games; both games of the
            // stage are played in turn.
            Host.choose(((int[][]) Host.get("GameCanvas", "stageGameTypeMenuIds"))[stage][game]);
            playFromVersusCard();
            // The second wait, with a 500 ms limit, confirms the game is still on screen 700
            // before the bet keys are sent; the same pattern is used for 280 and 350.
            Host.waitFor(700, 8000);
            Host.waitFor(700, 500);
            // The bet starts at its minimum; one press right must raise it, and fire must copy it
            // into committedBet.
            int minimum = Host.number("betValue");
            Host.press(Host.RIGHT);
            assertTrue(Host.number("betValue") > minimum);
            Host.press(Host.FIRE);
            assertEquals(Host.number("betValue"), Host.number("committedBet"));
            Host.tossToTurn();
            // bet and coins are read after the toss, so the checks compare against the state just
            // before cheat 177.
            int bet = Host.number("betValue");
            int coins = Host.number("coins");
            Host.cheat(177);
            Host.waitFor(280, 8000);
            Host.waitFor(280, 1000);
            assertEquals("the bet is paid", bet, Host.number("betReward"));
            // The coins after the match equal the coins before plus coinRewardTotal plus the bet;
            // for example 1000 + 200 + 150 = 1350.
            assertEquals(coins + Host.number("coinRewardTotal") + bet, Host.number("coins"));
            // Each game won adds one medal for the stage: one after the first game and two after
            // the second.
            assertEquals(game + 1, stageMedals(stage));
            Host.press(Host.FIRE);
            if (game == 0) {
                Host.waitFor(80, 10000);
                // The game list must be drawn again over the same background, compared through
                // Host.corner with the value read before the first match.
                assertEquals("the game list over its own background", background, Host.corner());
            }
        }
        Host.waitFor(350, 3000);
        Host.waitFor(350, 500);
        // Winning both games adds exactly one unlocked level.
        assertEquals(unlocked + 1, (int) (Integer) Host.call("GameUtil", "countUnlockedLevels"));
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(230, 10000);
        // Back on screen 230, the opponent of the next stage, stageOpponents[stage + 1], is
        // unlocked and that stage is selected.
        assertTrue("the opponent beaten is unlocked", ((boolean[]) Host.get("GameCanvas", "characterUnlocked"))[((int[]) Host.get("GameCanvas", "stageOpponents"))[stage + 1]]);
        assertEquals("the new stage is the one picked", stage + 1, Host.number("stageIndex"));
    }

    @Test
    public void aTournamentIsDrawnPlayedAndPaysItsPrizeAfterTheFinal() throws Exception {
        // Hub entry 1 opens screen 80 with subMode 2, and entry 47 draws the bracket on screen
        // 200.
        hub(1, 80);
        assertEquals(2, Host.number("subMode"));
        Host.choose(47);
        Host.waitFor(200, 3000);
        int[] field = (int[]) Host.get("GameCanvas", "firstRoundBracket");
        // Every one of the eight slots must hold a different player in its low byte; higher bits
        // are masked because settling a round sets bit 0x100 on players, as RulesTest checks.
        for (int i = 0; i < 8; i++) {
            for (int j = i + 1; j < 8; j++) {
                assertNotEquals("each player once", field[i] & 0xff, field[j] & 0xff);
            }
        }
        int prize = Host.number("tournamentPrize");
        assertTrue(prize > 0);
        int background = Host.corner();
        // Eight players need three rounds (8, 4, 2). Each round starts after a 3-second pause on
        // the bracket screen, is won through cheat 177 and returns to screen 200.
        for (int round = 0; round < 3; round++) {
            Thread.sleep(3000);
            assertEquals(round, Host.number("tournamentRound"));
            assertEquals("the bracket over its own background", background, Host.corner());
            Host.press(Host.FIRE);
            playFromVersusCard();
            Host.tossToTurn();
            Host.cheat(177);
            Host.waitFor(280, 8000);
            Host.waitFor(280, 1000);
            Host.press(Host.FIRE);
            Host.waitFor(200, 10000);
        }
        Thread.sleep(1000);
        // Coins are read just before the last fire, so the prize read before round 0 is the only
        // change once screen 390 appears.
        int coins = Host.number("coins");
        Host.press(Host.FIRE);
        Host.waitFor(390, 3000);
        assertEquals(coins + prize, Host.number("coins"));
    }

    @Test
    public void challengesArePlayedToSuccessAndToFailure() throws Exception {
        // Hub entry 3 opens screen 170; entry 97 opens list 180 in subMode 4, and entry 102 starts
        // a challenge with missionActive set.
        hub(3, 170);
        Host.choose(97);
        Host.waitFor(180, 3000);
        assertEquals(4, Host.number("subMode"));
        Host.choose(102);
        Host.waitFor(579, 10000);
        assertTrue(Host.flag("missionActive"));
        Host.waitTurn();
        // keepOnly and lineUp set up ball 1 before fire, so that the single shot completes the
        // challenge.
        Host.keepOnly(1);
        Host.lineUp(1, false);
        Host.press(Host.FIRE);
        Host.waitFor(280, 15000);
        // Each entry of challengeStates keeps a state in its low two bits: after the success,
        // entry 0 is 2 and entry 1 is 1.
        int[][] states = (int[][]) Host.get("GameCanvas", "challengeStates");
        assertEquals("the challenge is done", 2, states[0][0] & 3);
        assertEquals("the next one opens", 1, states[0][1] & 3);
        // rewardsThenRetryPrompt(19) steps past the rewards and the prompt after them, back to
        // list 180.
        Host.rewardsThenRetryPrompt(19);
        Host.waitFor(180, 10000);
        Host.choose(103);
        Host.waitFor(579, 10000);
        Host.waitTurn();
        // With one shot left, aim 3072 and ball 0 at 58,170, the shot must end the challenge with
        // bit 0x20 in matchFlags while entry 1 stays at state 1.
        Host.set("GameCanvas", "shotsLeft", 1);
        Host.call("GameCanvas", "setAim", 3072);
        Host.place(0, 58, 170);
        Host.press(Host.FIRE);
        Host.waitFor(280, 15000);
        assertEquals("out of shots", 0x20, Host.number("matchFlags") & 0x20);
        assertEquals(1, states[0][1] & 3);
        Host.rewardsThenRetryPrompt(19);
        Host.waitFor(180, 10000);
    }

    @Test
    public void aDrillCompletedSetsItsBitAndAQuitTakesTheRouteThrough400And650() throws Exception {
        // With the mask cleared, only this test sets its bits: drill 62 sets 2, and drill 61 later
        // adds 1, giving 3.
        Host.set("GameCanvas", "drillCompletedMask", 0);
        Host.choose(504);
        Host.waitFor(120, 3000);
        Host.choose(60);
        Host.waitFor(130, 3000);
        int background = Host.corner();
        Host.choose(62);
        Host.waitFor(579, 10000);
        assertEquals(5, Host.number("subMode"));
        Host.waitTurn();
        Host.keepOnly(1);
        Host.lineUp(1, false);
        Host.press(Host.FIRE);
        Host.waitFor(400, 15000);
        assertEquals(2, Host.number("drillCompletedMask"));
        Host.waitFor(400, 500);
        Host.press(Host.FIRE);
        Host.waitFor(130, 10000);
        assertEquals("the drill list over its own background", background, Host.corner());
        Host.choose(61);
        Host.waitFor(579, 10000);
        Host.waitTurn();
        // Soft left opens screen 300; entry 172 raises a prompt, and left then fire leave to
        // screen 50 with trainingExitPending set.
        Host.press(Host.SOFT_LEFT);
        Host.waitFor(300, 3000);
        Host.choose(172);
        Host.waitFor(60, 3000);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.waitFor(50, 10000);
        assertTrue(Host.flag("trainingExitPending"));
        // Finishing drill 61 afterwards must clear trainingExitPending and set bit 0 of the mask.
        Host.choose(504);
        Host.waitFor(120, 3000);
        Host.choose(60);
        Host.waitFor(130, 3000);
        Host.choose(61);
        Host.waitFor(579, 10000);
        Host.waitTurn();
        Host.keepOnly(1);
        Host.lineUp(1, false);
        Host.press(Host.FIRE);
        Host.waitFor(400, 15000);
        Host.waitFor(400, 500);
        Host.press(Host.FIRE);
        Host.waitFor(130, 10000);
        assertFalse(Host.flag("trainingExitPending"));
        assertEquals(3, Host.number("drillCompletedMask"));
    }

    @Test
    public void shopItemsAreBoughtEquippedAndReachTheMatchAndTheRewards() throws Exception {
        // 3000 coins and no owned items: the first purchase leaves 2700 coins and equips the item
        // at once as equippedPower 1.
        Host.set("GameCanvas", "coins", 3000);
        Host.set("GameCanvas", "ownedItemMask", 0);
        hub(4, 270);
        Host.press(Host.FIRE);
        Host.waitFor(60, 3000);
        assertEquals(5, Host.number("promptType"));
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.waitFor(330, 3000);
        assertEquals(2700, Host.number("coins"));
        assertEquals("bought and equipped", 1, Host.number("equippedPower"));
        Host.press(Host.FIRE);
        Host.waitFor(270, 3000);
        // Up moves to the category row, stepState 11; right then down select shopCategory 1, whose
        // purchase sets equippedBonus 1.
        Host.press(Host.UP);
        assertEquals("the category row", 11, Host.number("stepState"));
        Host.press(Host.RIGHT);
        Host.press(Host.DOWN);
        assertEquals(1, Host.number("shopCategory"));
        Host.press(Host.FIRE);
        Host.waitFor(60, 3000);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        Host.waitFor(330, 3000);
        assertEquals(1, Host.number("equippedBonus"));
        Host.press(Host.FIRE);
        Host.waitFor(270, 3000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(110, 3000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(50, 5000);
        // A match through entry 501 and game 43 checks the purchases: ballPower must equal
        // premiumPowerTable[1].
        Host.choose(501);
        Host.waitFor(80, 3000);
        Host.choose(43);
        Host.waitFor(579, 10000);
        assertEquals("the cue's power reaches the match", ((int[]) Host.get("GameTables", "premiumPowerTable"))[1], Host.number("ballPower"));
        Host.tossToTurn();
        Host.cheat(177);
        Host.waitFor(280, 8000);
        int[] stats = (int[]) Host.get("GameCanvas", "matchStats");
        // The points are the stage reward plus 10 per stats[0], raised by 10 percent. A reward of
        // 100 with 3 gives (100 + 30) * 110 / 100 = 143, and the check allows a difference of 1.
        assertEquals("the bonus scales the points", (((int[]) Host.get("GameCanvas", "stagePointRewards"))[Host.number("stageIndex")] + stats[0] * 10) * 110 / 100,
                Host.number("pointRewardStage") + Host.number("pointRewardHits"), 1);
    }

    @Test
    public void premiumPurchasesReachTheStoreStandInAndStayUnpaid() throws Exception {
        // With no balance, right moves to the first stage for sale (unlocked - 2). Fire opens
        // screen 273, and a second fire must leave the balance at 0, start screenTimer and unlock
        // nothing.
        Host.set("GameCanvas", "premiumBalance", 0);
        hub(2, 230);
        int unlocked = (Integer) Host.call("GameUtil", "countUnlockedLevels");
        Host.press(Host.RIGHT);
        assertEquals("the stage for sale", unlocked - 2, Host.number("stageIndex"));
        Host.press(Host.FIRE);
        Host.waitFor(273, 3000);
        Host.press(Host.FIRE);
        assertEquals("no payment, no balance", 0, Host.number("premiumBalance"));
        assertTrue("the refusal shows", Host.number("screenTimer") > 0);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(230, 3000);
        assertEquals(unlocked, (int) (Integer) Host.call("GameUtil", "countUnlockedLevels"));
        // With 100 held, the same stage raises prompt type 13; accepting it deducts
        // stageUnlockCosts[unlocked - 2] and adds one unlocked level.
        Host.set("GameCanvas", "premiumBalance", 100);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.waitFor(60, 3000);
        assertEquals(13, Host.number("promptType"));
        Host.press(Host.FIRE);
        Host.waitFor(230, 3000);
        assertEquals("the balance held buys the stage", 100 - ((int[]) Host.get("GameCanvas", "stageUnlockCosts"))[unlocked - 2], Host.number("premiumBalance"));
        assertEquals(unlocked + 1, (int) (Integer) Host.call("GameUtil", "countUnlockedLevels"));
    }

    @Test
    public void theOnlineSummaryConnectsAndSubmitsTheScoreThroughThePlatformStandIn() throws Exception {
        // points 1234 and nextScreen 440 make stage 20 go on to screen 440. Fire goes to 290 with
        // onlineConfirmed set and back to 440, then raises prompt type 8; accepting it shows title
        // 421 with 1234 as the first leaderboard score.
        Host.set("GameCanvas", "points", 1234);
        Host.set("GameCanvas", "nextScreen", 440);
        Host.startStage(20);
        Host.waitFor(440, 5000);
        Host.press(Host.FIRE);
        Host.waitFor(290, 3000);
        assertTrue(Host.flag("onlineConfirmed"));
        Host.press(Host.FIRE);
        Host.waitFor(440, 3000);
        Host.press(Host.FIRE);
        Host.waitFor(60, 3000);
        assertEquals(8, Host.number("promptType"));
        Host.press(Host.FIRE);
        Host.waitFor(240, 3000);
        assertEquals(421, Host.number("infoTitle"));
        assertEquals(1234, ((int[]) Host.get("GameCanvas", "leaderboardScores"))[0]);
        Host.press(Host.SOFT_RIGHT);
    }
}
