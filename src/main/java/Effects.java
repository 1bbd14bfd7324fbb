import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds and music, saved settings and progress, the text parameters, and the actions the screens
 * share.
 */
public final class Effects {
    /** Record ids in the record store GameUtil.loadKeyedBytes reads. */
    static final int SETTINGS_RECORD = 1;
    static final int PROGRESS_RECORD = 2;
    static final int SCORES_RECORD = 3;

    /** Sound and music players by sound id, made from the segments of the /s pack. */
    private static Player[] sounds = new Player[24];

    // ---------------------------------------------------------------- texts

    static void setNumber(int index, int value) {
        GameCanvas.textParams[index] = value;
    }

    static void appendText(String text) {
        GameCanvas.appendBytes(text.getBytes());
    }

    static void nextLine() {
        GameCanvas.lineCount++;
    }

    static void nextPage() {
        GameCanvas.wrappedPageCount++;
    }

    static void drawString(Graphics g, FontData[] fonts, FontData font, String text, int fontIndex, int x, int y, int anchor) {
        byte[] bytes = text.getBytes();
        GameCanvas.drawBytes(g, fonts, font, bytes, 0, bytes.length, fontIndex, x, y, anchor);
    }

    /**
     * Loads the text table of a language: one segment holding the text bytes (an int length and the
     * bytes), then the number of offsets and the offsets, where text i spans offsets i to i + 1.
     */
    static void applyLanguage(int language) {
        GameUtil.loadResource("/".concat(GameCanvas.languageCodes[language]));
        GameCanvas.streamBytes = GameCanvas.resourceData;
        GameCanvas.streamPos = GameUtil.getSegmentOffset(0);
        GameCanvas.textTableBytes = GameUtil.readByteArray();
        GameCanvas.textTableOffsets = new int[GameUtil.readInt()];
        for (int i = 0; i < GameCanvas.textTableOffsets.length; i++) {
            GameCanvas.textTableOffsets[i] = GameUtil.readInt();
        }
        GameCanvas.streamBytes = null;
        closeResource();
    }

    // ---------------------------------------------------------------- resources and drawing

    /**
     * Drops the last loaded pack.
     */
    static void closeResource() {
        GameCanvas.resourceData = null;
        System.gc();
    }

    /**
     * Shows the back buffer: the menu background, or the match as it was when a screen opened
     * over it.
     */
    static void drawBackground() {
        if (GameCanvas.backVisible) {
            ScreenController.paintMenuBackground();
        }
        GameCanvas.screenGraphics.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Adds the current layout's items to the field kept in the back buffer.
     */
    static void redrawField() {
        Graphics screen = GameCanvas.screenGraphics;
        GameCanvas.screenGraphics = GameCanvas.bufferGraphics;
        GameCanvas.drawLayout();
        GameCanvas.screenGraphics = screen;
        GameCanvas.needsRedraw = true;
    }

    static void repaintAll() {
        GameCanvas.needsRedraw = true;
        GameCanvas.redrawLevel = 2;
    }

    /**
     * The loaders' screen: black with a bar that grows with the load steps. The black is kept in
     * the back buffer, so that the screens after a loader start from it and not from the match.
     */
    static void drawLoading() {
        Graphics g = GameCanvas.screenGraphics;
        GameCanvas.restoreClip(GameCanvas.bufferGraphics);
        GameCanvas.bufferGraphics.setColor(0);
        GameCanvas.bufferGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(GameCanvas.bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (GameCanvas.loadStepCount > 0) {
            g.setColor(0x40a040);
            g.fillRect(20, GameCanvas.screenHeight - 40, (GameCanvas.screenWidth - 40) * GameCanvas.loadStep / GameCanvas.loadStepCount, 6);
        }
    }

    static void exitApp(int code) {
        stopAllSounds();
        GameCanvas.currentScreen = -1;
        if (GameCanvas.instance != null) {
            GameCanvas.instance.stop();
        }
        if (PoolMidlet.instance != null) {
            PoolMidlet.instance.notifyDestroyed();
        }
    }

    // ---------------------------------------------------------------- sound and music

    /**
     * Makes a player from segment id of the open /s pack. A host that cannot play leaves no player,
     * and the game goes on silent.
     */
    static void loadSound(int id) {
        byte[] data = GameUtil.copySegment(id);
        if (data == null || sounds[id] != null) {
            return;
        }
        try {
            sounds[id] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            sounds[id].realize();
            sounds[id].prefetch();
        } catch (Throwable e) {
            sounds[id] = null;
        }
    }

    static void loadStageMusic() {
        loadSound(GameCanvas.stageMusic);
    }

    /**
     * Plays a sound once when sound is on; a sound still playing is not restarted.
     */
    static void playSound(int id) {
        if (!GameCanvas.soundEnabled || !GameCanvas.sfxOn || sounds[id] == null) {
            return;
        }
        try {
            if (sounds[id].getState() != Player.STARTED) {
                sounds[id].setLoopCount(1);
                sounds[id].setMediaTime(0);
                sounds[id].start();
            }
        } catch (Throwable e) {
            sounds[id] = null;
        }
    }

    /**
     * Loops a sound as music when sound and music are on, stopping the music before it.
     */
    static void playMusic(int id) {
        if (!GameCanvas.soundEnabled || !GameCanvas.musicOn || sounds[id] == null) {
            return;
        }
        if (GameCanvas.musicPlayer != null && GameCanvas.musicPlayer != sounds[id]) {
            stopPlayer(GameCanvas.musicPlayer);
        }
        GameCanvas.musicPlayer = sounds[id];
        try {
            if (GameCanvas.musicPlayer.getState() != Player.STARTED) {
                GameCanvas.musicPlayer.setLoopCount(-1);
                GameCanvas.musicPlayer.start();
            }
            GameCanvas.musicPlaying = true;
        } catch (Throwable e) {
            GameCanvas.musicPlayer = null;
        }
    }

    private static void stopPlayer(Player player) {
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Stops every sound and the music.
     */
    static void stopAllSounds() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                stopPlayer(sounds[i]);
            }
        }
        GameCanvas.musicPlaying = false;
    }

    /**
     * Frees the match music.
     */
    static void releaseStageMusic() {
        int id = GameCanvas.stageMusic;
        if (id > 0 && sounds[id] != null) {
            stopPlayer(sounds[id]);
            sounds[id].close();
            sounds[id] = null;
            if (GameCanvas.musicPlayer != null && GameCanvas.musicPlayer.getState() == Player.CLOSED) {
                GameCanvas.musicPlayer = null;
            }
        }
    }

    // ---------------------------------------------------------------- saved settings and progress

    static void loadSettings() {
        byte[] record = GameUtil.loadKeyedBytes(SETTINGS_RECORD);
        GameCanvas.stageUnlocked = new boolean[10];
        GameCanvas.stageUnlocked[0] = true;
        GameCanvas.stageUnlocked[1] = true;
        GameCanvas.stageUnlocked[9] = true;
        if (record == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            GameCanvas.soundEnabled = in.readBoolean();
            GameCanvas.aimGuideEnabled = in.readBoolean();
            GameCanvas.savedMusic = in.readByte();
            GameCanvas.savedSfx = in.readByte();
            GameCanvas.trainingExitPending = in.readBoolean();
            GameCanvas.finalStageUnlocked = in.readBoolean();
            for (int i = 0; i < GameCanvas.stageUnlocked.length; i++) {
                GameCanvas.stageUnlocked[i] = in.readBoolean();
            }
        } catch (IOException e) {
        }
    }

    static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(GameCanvas.soundEnabled);
            out.writeBoolean(GameCanvas.aimGuideEnabled);
            out.writeByte(GameCanvas.soundEnabled ? 1 : 0);
            out.writeByte(GameCanvas.soundEnabled ? 1 : 0);
            out.writeBoolean(GameCanvas.trainingExitPending);
            out.writeBoolean(GameCanvas.finalStageUnlocked);
            for (int i = 0; i < GameCanvas.stageUnlocked.length; i++) {
                out.writeBoolean(GameCanvas.stageUnlocked[i]);
            }
            GameCanvas.saveRecord(SETTINGS_RECORD, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Reads the progress record; a fresh install starts with the values of a new player.
     */
    static void loadProgress() {
        byte[] record = GameUtil.loadKeyedBytes(PROGRESS_RECORD);
        resetProgress();
        if (record == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            GameCanvas.coins = in.readInt();
            GameCanvas.points = in.readInt();
            GameCanvas.premiumBalance = in.readInt();
            GameCanvas.characterChosen = in.readBoolean();
            GameCanvas.playerCharacter = in.readByte();
            GameCanvas.achievementMask = in.readInt();
            GameCanvas.drillCompletedMask = in.readInt();
            GameCanvas.ownedItemMask = in.readInt();
            for (int i = 0; i < GameCanvas.characterUnlocked.length; i++) {
                GameCanvas.characterUnlocked[i] = in.readBoolean();
            }
            for (int i = 0; i < GameCanvas.medals.length; i++) {
                GameCanvas.medals[i] = in.readBoolean();
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 8; j++) {
                    GameCanvas.challengeStates[i][j] = in.readByte();
                }
            }
            for (int i = 0; i < GameCanvas.equippedItems.length; i++) {
                GameCanvas.equippedItems[i] = in.readByte();
            }
            for (int i = 0; i < GameCanvas.consumableCounts.length; i++) {
                GameCanvas.consumableCounts[i] = in.readInt();
            }
        } catch (IOException e) {
        }
        GameCanvas.equippedPower = GameCanvas.equippedItems[0];
        GameCanvas.equippedBonus = GameCanvas.equippedItems[1];
        GameCanvas.equippedExtra = GameCanvas.equippedItems[2];
        GameCanvas.recalcStats();
    }

    /**
     * The progress of a new player.
     */
    static void resetProgress() {
        GameCanvas.coins = 500;
        GameCanvas.points = 0;
        GameCanvas.premiumBalance = 0;
        GameCanvas.characterChosen = false;
        GameCanvas.playerCharacter = 0;
        GameCanvas.achievementMask = 0;
        GameCanvas.drillCompletedMask = 0;
        GameCanvas.ownedItemMask = 0;
        GameCanvas.characterUnlocked = new boolean[11];
        GameCanvas.medals = new boolean[30];
        GameCanvas.challengeStates = new int[4][8];
        for (int i = 0; i < 4; i++) {
            GameCanvas.challengeStates[i][0] = 1;
        }
        GameCanvas.equippedItems = new byte[3];
        GameCanvas.consumableCounts = new int[3];
        GameCanvas.equippedPower = 0;
        GameCanvas.equippedBonus = 0;
        GameCanvas.equippedExtra = 0;
        GameCanvas.recalcStats();
    }

    static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(GameCanvas.coins);
            out.writeInt(GameCanvas.points);
            out.writeInt(GameCanvas.premiumBalance);
            out.writeBoolean(GameCanvas.characterChosen);
            out.writeByte(GameCanvas.playerCharacter);
            out.writeInt(GameCanvas.achievementMask);
            out.writeInt(GameCanvas.drillCompletedMask);
            out.writeInt(GameCanvas.ownedItemMask);
            for (int i = 0; i < GameCanvas.characterUnlocked.length; i++) {
                out.writeBoolean(GameCanvas.characterUnlocked[i]);
            }
            for (int i = 0; i < GameCanvas.medals.length; i++) {
                out.writeBoolean(GameCanvas.medals[i]);
            }
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 8; j++) {
                    out.writeByte(GameCanvas.challengeStates[i][j]);
                }
            }
            for (int i = 0; i < GameCanvas.equippedItems.length; i++) {
                out.writeByte(GameCanvas.equippedItems[i]);
            }
            for (int i = 0; i < GameCanvas.consumableCounts.length; i++) {
                out.writeInt(GameCanvas.consumableCounts[i]);
            }
            GameCanvas.saveRecord(PROGRESS_RECORD, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Reads the leaderboard scores kept from the last connection.
     */
    static void loadScores() {
        byte[] record = GameUtil.loadKeyedBytes(SCORES_RECORD);
        GameCanvas.leaderboardScores = new int[3];
        if (record == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < GameCanvas.leaderboardScores.length; i++) {
                GameCanvas.leaderboardScores[i] = in.readInt();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Option 42 starts the game over: progress goes back to that of a new player.
     */
    static void resetAndSaveProgress() {
        resetProgress();
        saveProgress();
    }

    // ---------------------------------------------------------------- the match

    /**
     * The match loader 370 prepares the match chosen on the menus.
     */
    static void startMatch() {
        GameUtil.startStage(370);
    }

    /**
     * Clears what a shot left over the match: notices, message, banners and keys.
     */
    static void clearMessagesAndKeys() {
        ScreenController.clearNotices();
        GameCanvas.bubbleTime = -1L;
        GameCanvas.scoreBannerVisible = false;
        GameCanvas.resultBannerVisible = false;
        GameUtil.clearKeyState();
    }

    static void resumeGame() {
        GameCanvas.pausedInGame = false;
        GameCanvas.overlayActive = false;
    }

    /**
     * Leaves the match for the menu of its mode.
     */
    static void quitToMenu() {
        GameCanvas.pausedInGame = false;
        GameCanvas.committedBet = 0;
        int[] menus = {50, 50, 110, 230, 180, 130};
        GameCanvas.nextScreen = menus[GameCanvas.subMode];
        // The main menu's screens (50 and the drill list 130) come back through the menu loader.
        GameUtil.startStage(GameCanvas.nextScreen == 50 || GameCanvas.nextScreen == 130 ? 20 : 118);
    }

    /**
     * Reads the match's extra art from the open /misc pack: the ball sprites when the loader
     * left none.
     */
    static void loadMisc() {
        if (GameCanvas.ballSprites == null) {
            GameCanvas.ballSprites = new FontData();
            GameCanvas.ballSprites.load(GameCanvas.resourceData, GameUtil.getSegmentOffset(0));
        }
    }

    /**
     * Brings the share of achievements earned up to date.
     */
    static void updateAchievementPercent(int page) {
        ScreenController.computeAchievementPercent();
    }

    // ---------------------------------------------------------------- the online platform

    /**
     * Sends the player's points to the platform stand-in and keeps its best scores.
     */
    static void submitScore() {
        if (Platform.submitScore(GameCanvas.points)) {
            int[] best = Platform.topScores();
            for (int i = 0; i < GameCanvas.leaderboardScores.length; i++) {
                GameCanvas.leaderboardScores[i] = i < best.length ? best[i] : 0;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                for (int i = 0; i < GameCanvas.leaderboardScores.length; i++) {
                    out.writeInt(GameCanvas.leaderboardScores[i]);
                }
                GameCanvas.saveRecord(SCORES_RECORD, bytes.toByteArray());
            } catch (IOException e) {
            }
            GameCanvas.infoTopic = 421;
            GameUtil.startStage(240);
        } else {
            GameCanvas.changeScreen(320);
        }
    }
}
