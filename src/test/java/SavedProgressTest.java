/*
 * Checks that saved state survives a restart and that sounds follow the sound setting. The first
 * test runs the host with file record stores under a temporary home, then changes a setting, coins
 * and character progress through menu choices and direct field writes. It quits, starts again and
 * reads the values back. The second test puts a recording proxy player into two sound slots and
 * toggles soundEnabled, checking which player calls each play method makes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Saved progress: settings and progress survive a restart of the program, on the host's
 * file record stores. Sound and music: the program runs without an audio device, and
 * sounds follow the sound setting.
 */
public class SavedProgressTest {
    @Test
    public void settingsAndProgressSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("pool-home").toFile();
        // Pointing user.home at a fresh temporary directory starts the file record stores empty,
        // so only what this run saves can come back.
        System.setProperty("user.home", home.getPath());
        Host.start("--rms", "file");
        Host.toMainMenu();
        Host.choose(503);
        Host.waitFor(70, 3000);
        // The flag is read before choice 7 flips it, so the check after the restart expects its
        // inverse whatever the default is.
        boolean aim = Host.flag("aimGuideEnabled");
        Host.choose(7);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(50, 3000);
        // Coins are written directly so that a distinctive value must come back from the stores.
        Host.set("GameCanvas", "coins", 777);
        // This walk through screens must leave characterChosen set and the first entry of
        // characterUnlocked true for the checks after the restart.
        Host.choose(500);
        Host.waitFor(150, 3000);
        Host.press(Host.FIRE);
        Host.waitFor(160, 5000);
        Host.press(Host.FIRE);
        Host.waitFor(110, 3000);
        Host.press(Host.SOFT_RIGHT);
        Host.waitFor(50, 5000);
        Host.choose(505);
        Host.waitFor(60, 3000);
        Host.press(Host.FIRE);
        Thread.sleep(500);
        // The first run must have left its screens before the second start reads the saved
        // records.
        assertEquals(-1, Host.screen());

        Host.start("--rms", "file");
        // The wait is longer here than after other steps.
        Host.waitFor(40, 20000);
        assertEquals("the setting came back", !aim, Host.flag("aimGuideEnabled"));
        assertEquals(777, Host.number("coins"));
        assertTrue(Host.flag("characterChosen"));
        assertTrue("the team's unlock came back", ((boolean[]) Host.get("GameCanvas", "characterUnlocked"))[0]);
    }

    @Test
    public void soundsRunWithoutAnAudioDeviceAndFollowTheSetting() throws Exception {
        Host.start();
        Host.toMainMenu();
        assertEquals("the game reached its menu without sound players", 50, Host.screen());
        final List<String> calls = new ArrayList<String>();
        Class<?> playerType = Host.gameClass("javax.microedition.media.Player");
        // The proxy records each method name and returns 300 for int methods, 0L for long ones and
        // null otherwise, so callers never unbox a null.
        Object player = Proxy.newProxyInstance(playerType.getClassLoader(), new Class[]{playerType}, new InvocationHandler() {
            public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
                calls.add(method.getName());
                if (method.getReturnType() == int.class) {
                    return 300;
                }
                return method.getReturnType() == long.class ? (Object) 0L : null;
            }
        });
        ((Object[]) Host.get("Effects", "sounds"))[5] = player;
        ((Object[]) Host.get("Effects", "sounds"))[9] = player;
        // With sound off, neither playSound nor playMusic may reach start on the player.
        Host.set("GameCanvas", "soundEnabled", false);
        Host.call("Effects", "playSound", 5);
        Host.call("Effects", "playMusic", 9);
        assertFalse(calls.contains("start"));
        Host.set("GameCanvas", "soundEnabled", true);
        Host.call("Effects", "playSound", 5);
        assertTrue("a sound plays with sound on", calls.contains("start"));
        // Clearing keeps the earlier start call from satisfying the music check.
        calls.clear();
        Host.call("Effects", "playMusic", 9);
        assertTrue(calls.contains("setLoopCount") && calls.contains("start"));
        Host.call("Effects", "stopAllSounds");
        assertFalse(Host.flag("musicPlaying"));
    }
}
