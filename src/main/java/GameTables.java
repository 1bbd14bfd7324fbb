/**
 * Constant tables of the match and the premium store.
 */
public final class GameTables {
    /** Camera position each side's turn slides to; the whole table fits, so both are 0. */
    static int[] cameraXTargets = {0, 0};
    static int[] cameraYTargets = {0, 0};
    /** Top speed of the cue ball, Q14 table units per second, by equipped cue (0 none). */
    static int[] powerTable = {8192000, 8847360, 9502720, 10158080, 10813440};
    static int[] premiumPowerTable = {8192000, 9011200, 9830400, 10649600, 11468800};
    /** Premium currency of each store pack, entries 1 to 3 offered, 4 and 5 the alternatives. */
    static int[] shopPrices = {0, 100, 300, 1000, 150, 500};
    /** Frame of sprite slot 1 showing each pack. */
    static int[] shopIcons = {0, 5, 5, 5, 6, 6};
    /** Seconds a person has for a shot, by currentLevel. */
    static int[] timeLimits = {30};
}
