import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator's headless host the way the README's start
 * command does, presses keys through the host's display, and reads or sets the game's state. The
 * host loads the game with its own class loader, so the game's classes are reached by reflection.
 */
final class Host {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private static ClassLoader loader;

    /**
     * Starts the MIDlet on a 240x320 device with the project's descriptor; extra arguments go
     * first (for example "--rms", "file").
     */
    static void start(String... extra) throws Exception {
        String[] args = new String[extra.length + 6];
        System.arraycopy(extra, 0, args, 0, extra.length);
        String[] game = {"--resizableDevice", "240", "320", "PoolMidlet", "--propertiesjad", "pool.jad"};
        System.arraycopy(game, 0, args, extra.length, game.length);
        Headless.main(args);
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null || !"PoolMidlet".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /**
     * A class as the game's class loader sees it.
     */
    static Class<?> gameClass(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    static Field field(String type, String name) throws Exception {
        Field field = Class.forName(type, true, loader).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static Object get(String type, String name) throws Exception {
        return field(type, name).get(null);
    }

    static int number(String name) throws Exception {
        return ((Number) get("GameCanvas", name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return (Boolean) get("GameCanvas", name);
    }

    static void set(String type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    static Object member(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static void setMember(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    /**
     * Ball id of the table.
     */
    static Object ball(int id) throws Exception {
        return ((Object[]) get("GameCanvas", "heroTable"))[id];
    }

    /**
     * Puts ball id at (x, -y) in table units, or off the table when x is negative.
     */
    static void place(int id, double x, double y) throws Exception {
        Object ball = ball(id);
        setMember(ball, "removed", x < 0);
        setMember(ball, "inactive", x < 0);
        setMember(ball, "x", (int) (x * 16384));
        setMember(ball, "y", (int) (-y * 16384));
    }

    /**
     * Leaves only the cue ball and the given balls on the table.
     */
    static void keepOnly(int... ids) throws Exception {
        for (int id = 1; id < 16; id++) {
            boolean kept = false;
            for (int k : ids) {
                kept |= k == id;
            }
            if (!kept) {
                place(id, -1, 0);
            }
        }
    }

    /**
     * Sets up a shot for the side to play that sends ball id into the top-left pocket (the
     * top-right one for side 1 in the pocket game), and starts the turn afresh so that the aim
     * points at the lowest ball.
     */
    static void lineUp(int id, boolean rightPocket) throws Exception {
        double sign = rightPocket ? -1 : 1;
        double pocketX = rightPocket ? 104 : 12;
        place(id, pocketX + sign * 17.7, 33.7);
        place(0, pocketX + sign * 35.4, 51.4);
        set("GameCanvas", "ballInHand", false);
        set("GameCanvas", "breakShot", false);
        call("GameCanvas", "beginTurn");
    }

    /**
     * Waits for a person's or the computer's turn with the input free, ending any message.
     */
    static void waitTurn() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (screen() != 520 && screen() != 610 || flag("awaitingShot") && number("stepState") == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no turn came, on " + screen());
            }
            Thread.sleep(30);
        }
        Thread.sleep(200);
        while (((Number) get("GameCanvas", "bubbleTime")).longValue() >= 0 || number("noticeCount") > 0) {
            press(((Number) get("GameCanvas", "bubbleTime")).longValue() > 0 ? SOFT_LEFT : FIRE);
        }
        Thread.sleep(100);
    }

    /**
     * Plays a cheat of the pause's cheat list (cheats enabled).
     */
    static void cheat(int id) throws Exception {
        waitTurn();
        press(SOFT_LEFT);
        waitFor(300, 3000);
        choose(174);
        waitFor(310, 3000);
        choose(id);
    }

    /**
     * Lines up the winning ball of the game for the side to play and shoots it.
     */
    static void winWithOneShot() throws Exception {
        int side = number("currentSide");
        int ruleSet = number("ruleSet");
        int[] groups = (int[]) get("GameCanvas", "groups");
        if (ruleSet == 2) {
            keepOnly(9);
            lineUp(9, false);
        } else if (ruleSet == 5) {
            ((int[]) get("GameCanvas", "pocketScores"))[side] = 7;
            keepOnly(3);
            lineUp(3, side == 1);
        } else {
            groups[side] = 1;
            groups[1 - side] = 2;
            keepOnly(8);
            lineUp(8, false);
        }
        press(FIRE);
        waitForAny(8000, 580, 720);
        if (number("matchOutcome") != (side == 0 ? 0 : 1)) {
            throw new AssertionError("the shooter did not win");
        }
    }

    /**
     * Calls a static method of a game class.
     */
    static Object call(String type, String name, Object... args) throws Exception {
        for (Method method : Class.forName(type, true, loader).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(type + "." + name);
    }

    static int screen() throws Exception {
        return number("currentScreen");
    }

    /**
     * Presses and releases a key through the host, leaving the game a few frames to read it.
     */
    static void press(int key) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(50);
        display.keyReleased(key);
        Thread.sleep(120);
    }

    /**
     * From the coin toss of a match to the first turn.
     */
    static void tossToTurn() throws Exception {
        waitFor(710, 5000);
        press(FIRE);
        waitTurn();
    }

    /**
     * From the rewards screen 280, once it takes input, on to the retry prompt 320 and its answer
     * (18 retry, 19 quit).
     */
    static void rewardsThenRetryPrompt(int answer) throws Exception {
        waitFor(280, 1000);
        press(FIRE);
        waitFor(320, 3000);
        waitFor(320, 1000);
        choose(answer);
    }

    /**
     * Holds a key down for a time.
     */
    static void hold(int key, long ms) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(100);
    }

    /**
     * From the start of the program, through the sound prompt, the title and the store offer, to
     * the main menu.
     */
    static void toMainMenu() throws Exception {
        waitFor(40, 20000);
        press(FIRE);
        waitFor(30, 5000);
        press(FIRE);
        waitFor(273, 5000);
        press(SOFT_RIGHT);
        waitFor(50, 5000);
    }

    /**
     * Leaves whatever screen a test ended on for the main menu, through the menu loader 20.
     */
    static void backToMainMenu() throws Exception {
        if (screen() != 50) {
            startStage(20);
            waitFor(50, 5000);
        }
    }

    /**
     * Enters the key sequence that enables the cheats (#, *, #, *, 0) on the main menu.
     */
    static void enableCheats() throws Exception {
        for (int key : new int[]{35, 42, 35, 42, 48}) {
            press(key);
        }
    }

    /**
     * Moves the selection of the current menu down to the entry with text id and confirms it.
     */
    static void choose(int id) throws Exception {
        for (int i = 0; i < 20; i++) {
            int[] ids = (int[]) get("GameCanvas", "menuItemIds");
            if (ids[number("selectedIndex")] == id) {
                press(FIRE);
                return;
            }
            press(DOWN);
        }
        throw new AssertionError("no menu entry " + id);
    }

    /**
     * Switches to a screen the way the game's own startStage does, to begin a test there.
     */
    static void startStage(int screen) throws Exception {
        call("GameUtil", "startStage", screen);
        waitFor(screen, 3000);
    }

    /**
     * The pixels of the last frame the game drew, 240x320 RGB.
     */
    static int[] pixels() throws Exception {
        javax.microedition.lcdui.Image image = (javax.microedition.lcdui.Image) get("GameCanvas", "secondBufferImage");
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    /**
     * The colour of the top-left corner of the last frame, where a menu screen shows only its
     * background.
     */
    static int corner() throws Exception {
        return pixels()[5 * 240 + 5];
    }

    /**
     * Waits until the game shows one of the screens.
     */
    static void waitForAny(long timeout, int... screens) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            for (int screen : screens) {
                if (screen() == screen) {
                    Thread.sleep(150);
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for a screen of " + java.util.Arrays.toString(screens) + ", on " + screen());
            }
            Thread.sleep(20);
        }
    }

    /**
     * Waits until the game shows a screen; fails after the timeout.
     */
    static void waitFor(int screen, long timeout) throws Exception {
        long end = System.currentTimeMillis() + timeout;
        while (screen() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for screen " + screen + ", on " + screen() + " step " + number("stepState"));
            }
            Thread.sleep(20);
        }
        Thread.sleep(150);
    }
}
