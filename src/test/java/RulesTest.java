/*
 * Calls the game's rule, physics, placement and shot-scoring routines one at a time through Host,
 * plus the pack, layout, bracket, medal and bet routines. Setup runs once: it starts the game,
 * waits for screen 40 and builds the table. Before each test the balls are racked for set 0, and
 * the fields are reset to rule set 0, subMode 1, side 0 and groups 1 and 2, so each test sets only
 * what differs. judge replays a shot as contacts passed to logContact and returns the matchFlags
 * left by judgeShot; chain links shot nodes for scoreShotCandidate.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the game rests on, run inside the started game: the pack and layout readers, the rules
 * judge of each game, the table's physics, the computer's shot scorer, and the rules of the
 * modes (bets, brackets, medals).
 */
public class RulesTest {
    /**
     * Pocket indexes as judge takes them, -1 - n: the first pocket is -1 and the second is -2.
     */
    private static final int POCKET_TOP_LEFT = 0;
    private static final int POCKET_TOP_RIGHT = 1;

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
        Host.waitFor(40, 20000);
        // buildTable runs once for all tests; each test then racks the balls afresh.
        Host.call("GameCanvas", "buildTable");
    }

    @Before
    public void rack() throws Exception {
        Host.call("GameCanvas", "rackBalls", 0);
        Host.set("GameCanvas", "ruleSet", 0);
        Host.set("GameCanvas", "subMode", 1);
        Host.set("GameCanvas", "currentSide", 0);
        Host.set("GameCanvas", "breakShot", false);
        Host.set("GameCanvas", "ballInHand", false);
        Host.set("GameCanvas", "ballLeftTable", false);
        // Side 0 plays group 1 and side 1 group 2 unless a test changes this through groups.
        groups(1, 2);
    }

    private static void groups(int first, int second) throws Exception {
        int[] groups = (int[]) Host.get("GameCanvas", "groups");
        groups[0] = first;
        groups[1] = second;
    }

    private static Object pocket(int n) throws Exception {
        return ((Object[]) Host.get("GameCanvas", "pockets"))[n];
    }

    /**
     * Judges a shot made of the contacts given as pairs of ball ids; -1 - n is pocket n.
     */
    private static int judge(int... contacts) throws Exception {
        // beginTurn runs and pairCount is cleared so that only the given contacts are judged;
        // judge(0, 2, 2, -1) logs ball 0 meeting ball 2, then ball 2 meeting pocket 0.
        Host.call("GameCanvas", "beginTurn");
        Host.set("GameCanvas", "pairCount", 0);
        for (int i = 0; i < contacts.length; i += 2) {
            Object met = contacts[i + 1] < 0 ? pocket(-1 - contacts[i + 1]) : Host.ball(contacts[i + 1]);
            Host.call("GameCanvas", "logContact", Host.ball(contacts[i]), met);
        }
        Host.call("GameCanvas", "judgeShot");
        return Host.number("matchFlags");
    }

    @Test
    public void packsGiveTheirSegmentsAndLayoutsTheirRecords() throws Exception {
        // Pack /mlogo has ten segments and an eleven-entry offset table; offsets start after 2 + 4
        // * 11 = 46 bytes, and a copied segment is as long as the gap to the next offset.
        assertTrue((Boolean) Host.call("GameUtil", "loadResource", "/mlogo"));
        assertEquals("ten segments and the closing offset", 11, Host.number("segmentCount"));
        assertEquals("offsets count from the end of the table", 2 + 4 * 11, (int) (Integer) Host.call("GameUtil", "getSegmentOffset", 0));
        assertEquals("the closing offset is no segment", -1, (int) (Integer) Host.call("GameUtil", "getSegmentOffset", 10));
        assertEquals(((byte[]) Host.call("GameUtil", "copySegment", 1)).length, (Integer) Host.call("GameUtil", "getSegmentOffset", 2) - (Integer) Host.call("GameUtil", "getSegmentOffset", 1));
        // In layout 56 each of the 74 records keeps only as many values as its kind needs, so the
        // records differ in length.
        short[][][] layouts = (short[][][]) Host.get("GameCanvas", "screenLayouts");
        assertEquals(59, layouts.length);
        assertEquals(74, layouts[56].length);
        assertEquals("a box keeps all its values", 11, layouts[56][0].length);
        assertEquals("a text record keeps values up to 9", 10, layouts[56][5].length);
        assertEquals("a sprite record keeps values up to 7", 8, layouts[56][73].length);
        // Writing 0x201 shows that layoutItemState strips the 0x200 bit; the value is set back to
        // 0 because the layouts belong to the running game.
        layouts[16][11][5] = 0x201;
        assertEquals("the 0x200 tag is removed", 1, (int) (Integer) Host.call("GameUtil", "layoutItemState", 16, 11));
        layouts[16][11][5] = 0;
        assertEquals("only sprite records have cell flags", -1, (int) (Integer) Host.call("GameUtil", "layoutItemState", 16, 8));
        assertEquals("N", Host.call("GameUtil", "getString", 188));
    }

    @Test
    public void eightBallPotsKeepTheTurnAndFoulsPassItWithBallInHand() throws Exception {
        // Hitting ball 2 and potting it sets 0x2000 and keeps side 0; potting ball 0 instead sets
        // bit 2 and a foul, and passes the turn to side 1.
        assertEquals(0x2000, judge(0, 2, 2, -1) & 0x2000);
        assertEquals("a pot of the side's ball keeps the turn", 0, Host.number("nextSide"));
        int flags = judge(0, 2, 0, -1);
        assertEquals("the cue ball potted", 2, flags & 2);
        assertTrue(Host.flag("judgedFoul"));
        assertEquals(1, Host.number("nextSide"));
        // Hitting ball 10 first and hitting nothing both set 0x40, the latter with message 470;
        // potting ball 10 sets 0x40000.
        assertEquals("a ball of the other group first", 0x40, judge(0, 10, 10, -1) & 0x40);
        assertEquals("no ball hit", 0x40, judge() & 0x40);
        assertEquals(470, Host.number("shotMessageId"));
        assertEquals("the other group's ball potted", 0x40000, judge(0, 2, 10, -1) & 0x40000);
        // With both groups at 0 the table is open, and potting ball 11 in pocket 1 gives
        // judgedGroup 2.
        groups(0, 0);
        judge(0, 11, 11, -2);
        assertEquals("the first pot on an open table gives the group", 2, Host.number("judgedGroup"));
    }

    @Test
    public void eightBallIsWonWithTheEightAfterTheGroupAndLostBefore() throws Exception {
        // Bits 0x8 and 0x10 are read together: the 8 potted with group balls left gives 0x10 and
        // winner 1; with only 8, 9 and 10 left it gives 8 and winner 0, but also potting ball 0
        // gives 0x10.
        assertEquals("the eight before the group is cleared loses", 0x10, judge(0, 8, 8, -1) & 0x18);
        assertEquals(1, Host.number("judgedWinner"));
        Host.keepOnly(8, 9, 10);
        assertEquals("the eight after the group wins", 8, judge(0, 8, 8, -1) & 0x18);
        assertEquals(0, Host.number("judgedWinner"));
        assertEquals("the eight with a scratch loses", 0x10, judge(0, 8, 8, -1, 0, -2) & 0x18);
        // On a fresh rack with breakShot set, ball 8 potted in pocket 2 sets bit 8 of
        // judgedRespots, and no winner, -1, is decided.
        Host.call("GameCanvas", "rackBalls", 0);
        Host.set("GameCanvas", "breakShot", true);
        judge(0, 1, 8, -3);
        assertEquals("the eight potted on the break goes back", 1 << 8, Host.number("judgedRespots"));
        assertEquals(-1, Host.number("judgedWinner"));
    }

    @Test
    public void nineBallNeedsTheLowestBallFirstAndIsWonWithTheNine() throws Exception {
        // Rack 1 with rule set 2: hitting ball 3 before ball 1 sets 0x40. Hitting 1 and potting 3
        // sets 0x20000 and keeps the turn; the 9 wins after hitting 1 but is respotted after
        // hitting 2.
        Host.call("GameCanvas", "rackBalls", 1);
        Host.set("GameCanvas", "ruleSet", 2);
        assertEquals("the lowest ball first", 0x40, judge(0, 3, 3, -1) & 0x40);
        assertEquals(0x20000, judge(0, 1, 3, -1) & 0x20000);
        assertEquals("any legal pot keeps the turn", 0, Host.number("nextSide"));
        assertEquals("the nine on a legal shot wins", 8, judge(0, 1, 9, -1) & 8);
        judge(0, 2, 9, -1);
        assertEquals("the nine on a foul goes back", 1 << 9, Host.number("judgedRespots"));
        assertEquals(-1, Host.number("judgedWinner"));
    }

    @Test
    public void thePocketGameScoresEachSidesOwnPocket() throws Exception {
        // Rule set 5 counts pocketScores per side: pocket 0 counts for side 0 and pocket 1 for
        // side 1, which also passes the turn, and pocket 4 (-5) respots. At 7, one more pot
        // decides the game.
        Host.set("GameCanvas", "ruleSet", 5);
        int[] scores = (int[]) Host.get("GameCanvas", "pocketScores");
        scores[0] = 0;
        scores[1] = 0;
        assertEquals(0x2000, judge(0, 4, 4, -1 - POCKET_TOP_LEFT) & 0x2000);
        assertEquals(1, Host.number("judgedOwnPots"));
        assertEquals("a ball in the other side's pocket counts for it", 0x40000, judge(0, 4, 4, -1 - POCKET_TOP_RIGHT) & 0x40000);
        assertEquals(1, Host.number("nextSide"));
        judge(0, 4, 4, -5);
        assertEquals("a ball in a pocket nobody owns goes back", 1 << 4, Host.number("judgedRespots"));
        scores[0] = 7;
        assertEquals("the eighth ball wins", 8, judge(0, 4, 4, -1 - POCKET_TOP_LEFT) & 8);
        scores[0] = 0;
        scores[1] = 7;
        assertEquals("the other side's eighth loses", 0x10, judge(0, 4, 4, -1 - POCKET_TOP_RIGHT) & 0x10);
    }

    @Test
    public void ukEightBallFromTheDMayNotPlayFirstIntoBaulk() throws Exception {
        // Rule set 1 with ball in hand and ball 2 at 58,170: hitting it first sets 0x40 and
        // message 472, while the same contact without ball in hand is fair.
        Host.set("GameCanvas", "ruleSet", 1);
        Host.set("GameCanvas", "ballInHand", true);
        Host.place(2, 58, 170);
        assertEquals("a ball in baulk first from hand", 0x40, judge(0, 2) & 0x40);
        assertEquals(472, Host.number("shotMessageId"));
        Host.set("GameCanvas", "ballInHand", false);
        assertEquals("from anywhere else it is fair", 0, judge(0, 2) & 0x40);
    }

    private static void roll(int ms) throws Exception {
        // Advances the physics in 50 ms calls to Hero.step; roll(300) makes six calls.
        for (int t = 0; t < ms; t += 50) {
            Host.call("Hero", "step", 50);
        }
    }

    @Test
    public void ballsCollideBounceOffCushionsAndDropIntoPockets() throws Exception {
        Host.keepOnly(1);
        Host.place(0, 58, 150);
        Host.place(1, 58, 100);
        Host.set("GameCanvas", "pairCount", 0);
        // Speeds are in table units times 1 << 14, as units below also scales them, so 200 << 14
        // is 200 units.
        int[] velocity = (int[]) Host.member(Host.ball(0), "velocity");
        velocity[0] = 0;
        velocity[1] = 200 << 14;
        Host.setMember(Host.ball(0), "moving", true);
        // In a straight hit of ball 0 into ball 1, ball 1 must leave at above 100 units and ball 0
        // fall below 20, with pairCount at least 2.
        roll(300);
        int[] hit = (int[]) Host.member(Host.ball(1), "velocity");
        assertTrue("the struck ball takes the speed", hit[1] > 100 << 14);
        assertTrue("the cue ball stops nearly dead", Math.abs(velocity[1]) < 20 << 14);
        assertTrue(Host.number("pairCount") >= 2);
        // Sent at -150 from x 30, ball 1 must come back from the cushion with a positive but
        // smaller speed.
        Host.place(1, 30, 140);
        Host.setMember(Host.ball(1), "moving", true);
        hit[0] = -150 << 14;
        hit[1] = 0;
        roll(300);
        assertTrue("the cushion turns the ball back", hit[0] > 0 && hit[0] < 150 << 14);
        // Sent from 30,34 with velocity (-100, 100), the ball must end removed, with pottedPocket
        // set to pocket 0.
        Host.place(1, 30, 34);
        hit[0] = -100 << 14;
        hit[1] = 100 << 14;
        Host.setMember(Host.ball(1), "moving", true);
        roll(500);
        assertTrue("the ball dropped", (Boolean) Host.member(Host.ball(1), "removed"));
        assertEquals(pocket(POCKET_TOP_LEFT), Host.member(Host.ball(1), "pottedPocket"));
        roll(3000);
        // After 3 more seconds and with activeCount cleared, stepRollingBalls must report that
        // every ball has stopped.
        Host.set("Hero", "activeCount", 0);
        assertTrue("everything stops", (Boolean) Host.call("GameUtil", "stepRollingBalls"));
    }

    @Test
    public void theCueBallIsPlaceableOnlyClearOfTheBallsAlongItsPath() throws Exception {
        Host.keepOnly(1);
        Host.place(1, 58, 100);
        // With ball 0 as the cue ball, 4 units from ball 1 it is not placeable, while 40 units
        // away it is.
        Host.set("GameCanvas", "cueBall", Host.ball(0));
        Host.place(0, 58, 104);
        assertFalse("touching a ball", (Boolean) Host.call("GameCanvas", "cuePlaceable"));
        Host.place(0, 58, 140);
        assertTrue((Boolean) Host.call("GameCanvas", "cuePlaceable"));
        // The probe starts at ball 0's position with a path velocity; isPlaceable fails for path
        // (0, 80) because of ball 1 and passes for (30, 80).
        Object probe = Host.member(Host.ball(0), "probe");
        Host.setMember(probe, "x", Host.member(Host.ball(0), "x"));
        Host.setMember(probe, "y", Host.member(Host.ball(0), "y"));
        int[] path = (int[]) Host.member(probe, "velocity");
        path[0] = 0;
        path[1] = 80 << 14;
        assertFalse("the path runs into the ball", (Boolean) Host.call("GameUtil", "isPlaceable", Host.ball(0)));
        path[0] = 30 << 14;
        assertTrue("a path beside it is clear", (Boolean) Host.call("GameUtil", "isPlaceable", Host.ball(0)));
    }

    /**
     * Scores the chain pocket, (cushion,) ball 1, cue ball with the given travel vectors in table
     * units: the cue ball's approach, the ball's travel and, for a bank, its rebound.
     */
    private static int chain(double[] approach, double[] travel, double[] rebound) throws Exception {
        // Clears both counts, then links pocket 0, cushion 2 if there is a rebound, ball 1 and
        // ball 0 from parent to child; the last node is the only candidate scored.
        Host.set("GameCanvas", "shotPathNodeCount", 0);
        Host.set("GameCanvas", "shotCandidateCount", 0);
        Object[][] rows = (Object[][]) Host.get("GameCanvas", "shotPathNodes");
        Object[] parent = rows[(Integer) Host.call("GameUtil", "addShotNode", pocket(POCKET_TOP_LEFT), null, null, new int[]{0x4000, 0, 0x1000}, null)];
        if (rebound != null) {
            Object cushion = ((Object[]) Host.get("GameCanvas", "cushions"))[2];
            parent = rows[(Integer) Host.call("GameUtil", "addShotNode", cushion, null, units(rebound), null, parent)];
        }
        Object[] middle = rows[(Integer) Host.call("GameUtil", "addShotNode", Host.ball(1), null, units(travel), null, parent)];
        int leaf = (Integer) Host.call("GameUtil", "addShotNode", Host.ball(0), null, units(approach), null, middle);
        return (Integer) Host.call("GameUtil", "scoreShotCandidate", Host.call("GameUtil", "addShotCandidate", leaf));
    }

    private static int[] units(double[] vector) {
        // Scales by 16384 and truncates, so 20.5 becomes 335872.
        return new int[]{(int) (vector[0] * 16384), (int) (vector[1] * 16384)};
    }

    private static double[] toward(double degrees, double length) {
        // Makes a vector of the given length at the given angle in degrees; toward(135, 20) is
        // about (-14.14, 14.14).
        return new double[]{Math.cos(Math.toRadians(degrees)) * length, Math.sin(Math.toRadians(degrees)) * length};
    }

    @Test
    public void theScorerRejectsCutsPastNinetyDegreesHalvesBanksAndKeepsEachRowsLeast() throws Exception {
        // Row 3 for both sides: a straight pot along 135 degrees scores above 8000, while an
        // approach at 45 against travel at 135, a 90-degree cut, scores 0.
        Host.set("GameCanvas", "sideStrengths", new int[]{3, 3});
        Host.call("GameCanvas", "beginTurn");
        int straight = chain(toward(135, 20), toward(135, 20), null);
        assertTrue("a straight pot scores", straight > 8000);
        assertEquals("a cut of 90 degrees or more scores nothing", 0, chain(toward(45, 20), toward(135, 20), null));
        // Adding a rebound off cushion 2 must give a positive score below half of the straight
        // pot's score.
        int bank = chain(toward(135, 20), toward(135, 20), toward(225, 20));
        assertTrue("a bank scores", bank > 0);
        assertTrue("below half of the same shot without the cushion", bank < straight / 2);
        // An 80-degree cut scores with row 3 but gives 0 with row 0, falling below that row's
        // least gain, while a 40-degree cut still scores with row 0.
        assertTrue("the strong row plays a thin cut", chain(toward(135 + 80, 10), toward(135, 10), null) > 0);
        Host.set("GameCanvas", "sideStrengths", new int[]{0, 0});
        assertEquals("below the weak row's least gain", 0, chain(toward(135 + 80, 10), toward(135, 10), null));
        assertTrue(chain(toward(135 + 40, 10), toward(135, 10), null) > 0);
    }

    @Test
    public void theComputerSkipsBlockedPathsAndAimsItsBestShotWithThePowerOfItsRow() throws Exception {
        // Side 1 plays group 1 here. Balls 1, 2 and 0 lie on one diagonal in that order, so ball 2
        // blocks the path from ball 0 to ball 1, and scoreShot gives 0.
        Host.keepOnly(1, 2);
        groups(2, 1);
        Host.set("GameCanvas", "currentSide", 1);
        Host.set("GameCanvas", "sideStrengths", new int[]{3, 3});
        Host.place(1, 29.7, 33.7);
        Host.place(0, 47.4, 51.4);
        Host.place(2, 38.5, 42.5);
        Host.call("GameCanvas", "beginTurn");
        assertEquals("a ball in the way", 0, (int) (Integer) Host.call("GameCanvas", "scoreShot", Host.ball(1), pocket(POCKET_TOP_LEFT), null, false));
        // Once ball 2 is moved away, planComputerShot must aim within 8 angle units of angleOf(-1,
        // 1).
        Host.place(2, 90, 180);
        Host.call("GameCanvas", "planComputerShot");
        int toPocket = (Integer) Host.call("FixedMath", "angleOf", -1, 1);
        assertTrue("aimed at the pocket", Math.abs(Host.number("aimAngle") - toPocket) < 8);
        // levelStats rows are 14 wide, and row 3's values 5 and 2 feed adjustShotPower. A negative
        // power gives 819; with value 2 at 0x4000, an input of 0x5000 gives 0x4000; with 0x2000,
        // an input of 0x2000 gives 0x1000.
        int[] stats = (int[]) Host.get("GameCanvas", "levelStats");
        stats[3 * 14 + 5] = 0;
        stats[3 * 14 + 2] = 0x4000;
        assertEquals("a negative power becomes the least", 819, (int) (Integer) Host.call("GameUtil", "adjustShotPower", -5));
        assertEquals(0x4000, (int) (Integer) Host.call("GameUtil", "adjustShotPower", 0x5000));
        stats[3 * 14 + 2] = 0x2000;
        assertEquals("the row scales the power", 0x1000, (int) (Integer) Host.call("GameUtil", "adjustShotPower", 0x2000));
    }

    @Test
    public void bracketsSettleEachPairOnceAndMedalsUnlockOnce() throws Exception {
        int[] first = (int[]) Host.get("GameCanvas", "firstRoundBracket");
        Host.set("GameCanvas", "playerCharacter", 5);
        Host.set("GameCanvas", "tournamentBase", 0);
        Host.set("GameCanvas", "tournamentRound", 0);
        // seedBracket puts player 5 at playerBracketSlot. The prize adds up the other seven slots:
        // 85 for players 0 and 9, otherwise the mean of minBets and maxBets at player - 1, so bets
        // of 50 and 150 add 100.
        Host.call("ScreenController", "seedBracket", 8, first);
        int slot = Host.number("playerBracketSlot");
        assertEquals(5, first[slot]);
        Host.call("ScreenController", "computeTournamentPrize");
        int prize = 0;
        for (int i = 0; i < 8; i++) {
            if (i != slot) {
                prize += first[i] == 0 || first[i] == 9 ? 85 : (((int[]) Host.get("GameCanvas", "minBets"))[first[i] - 1] + ((int[]) Host.get("GameCanvas", "maxBets"))[first[i] - 1]) / 2;
            }
        }
        assertEquals(prize, Host.number("tournamentPrize"));
        // Settling the round sets bit 0x100 on exactly one player of each adjacent pair, moves
        // player 5 into secondRoundBracket and sets tournamentRound to 1.
        Host.call("ScreenController", "settleBracketRound", true);
        for (int i = 0; i < 8; i += 2) {
            assertTrue("one of each pair is out", ((first[i] ^ first[i + 1]) & 0x100) != 0);
        }
        int[] second = (int[]) Host.get("GameCanvas", "secondRoundBracket");
        assertEquals("the player goes on", 5, second[Host.number("playerBracketSlot")]);
        assertEquals(1, Host.number("tournamentRound"));
        boolean[] medals = (boolean[]) Host.get("GameCanvas", "medals");
        // For stage 1, selections 0 and 2 set medals 3 and 5 (stage * 3 + selection) and leave 4
        // clear.
        Host.set("GameCanvas", "stageIndex", 1);
        Host.set("GameCanvas", "lastSelection", 0);
        Host.call("GameCanvas", "updateMedals");
        Host.set("GameCanvas", "lastSelection", 2);
        Host.call("GameCanvas", "updateMedals");
        assertTrue(medals[3] && !medals[4] && medals[5]);
    }

    @Test
    public void betsStepByATenthOfTheRangeUpToTheCoinsOrTheMaximum() throws Exception {
        // Against opponent 1 with 120 coins and a bet of 50, twenty presses with keyState 0x2040
        // never pass 120 and stop there.
        Host.set("GameCanvas", "opponentCharacter", 1);
        Host.set("GameCanvas", "coins", 120);
        Host.set("GameCanvas", "betValue", 50);
        for (int press = 0; press < 20; press++) {
            Host.set("GameCanvas", "stepState", 30);
            Host.set("GameCanvas", "keyState", 0x2040);
            Host.call("ScreenController", "runBetEntry");
            assertTrue(Host.number("betValue") <= 120);
        }
        assertEquals("capped by the coins", 120, Host.number("betValue"));
        // keyState 0x1010 lowers the bet by a tenth of 120 - 50, that is 7, to 113.
        Host.set("GameCanvas", "keyState", 0x1010);
        Host.call("ScreenController", "runBetEntry");
        assertEquals("a tenth of 120 - 50", 113, Host.number("betValue"));
        // With 5000 coins the step from 113 is 15, a tenth of a range of 150, giving 128.
        Host.set("GameCanvas", "coins", 5000);
        Host.set("GameCanvas", "keyState", 0x2040);
        Host.call("ScreenController", "runBetEntry");
        assertEquals("the step grows with the range", 128, Host.number("betValue"));
    }
}
