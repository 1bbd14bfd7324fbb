import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameUtil {
    /**
     * Gives one bit per key so several held keys fit in one int mask; unrecognised codes give 0.
     * Digits '0'..'9' take bits 0..9.
     */
    static int getKeyMask(int key) {
        switch (key) {
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            case -1:
                return 0x400;
            case -2:
                return 0x800;
            case -3:
                return 0x1000;
            case -4:
                return 0x2000;
            case -5:
                return 0x4000;
            // Soft keys -6 and -7 exchange bits when Config.swapSoftKeys is set, so a bit test
            // refers to a soft-key role rather than a physical key.
            case -7:
                return !Config.swapSoftKeys ? 0x10000 : 0x8000;
            case -6:
                return !Config.swapSoftKeys ? 0x8000 : 0x10000;
            case Canvas.KEY_POUND:
                return 0x80000;
            case Canvas.KEY_STAR:
                return 0x40000;
            case 255:
                return 0x20000;
            case 11:
                return 0x200000;
        }
        return 0;
    }

    /**
     * Column 1 of the object row, or 0 for a negative index. drawObjectBox adds it to the x
     * coordinate.
     */
    static int layoutItemX(int item) {
        if (item < 0) {
            return 0;
        }
        return GameCanvas.layout[item][1];
    }

    /**
     * Column 2 of the object row, or 0 for a negative index. drawObjectBox adds it to the y
     * coordinate.
     */
    static int layoutItemY(int item) {
        if (item < 0) {
            return 0;
        }
        return GameCanvas.layout[item][2];
    }

    /**
     * Returns value 5 of a type 0 record with the 0x200 or 0x400 tag from buildObjectLayers
     * removed, or -1 for any other type.
     */
    static int layoutItemState(int number, int item) {
        if (GameCanvas.screenLayouts[number][item][0] == 0) {
            if ((GameCanvas.screenLayouts[number][item][5] & 0x200) != 0) {
                return GameCanvas.screenLayouts[number][item][5] & 0xfffffdff;
            }
            if ((GameCanvas.screenLayouts[number][item][5] & 0x400) != 0) {
                return GameCanvas.screenLayouts[number][item][5] & 0xfffffbff;
            }
            return GameCanvas.screenLayouts[number][item][5];
        }
        return -1;
    }

    static int layoutItemWidth(int item) {
        return GameCanvas.itemWidth(-1, item);
    }

    static int layoutItemHeight(int item) {
        return GameCanvas.itemHeight(-1, item);
    }

    static int countTextPages(int item, int textId) {
        return GameCanvas.pageCountAt(item, textId, -1);
    }

    static int getSelectedIndex() {
        return GameCanvas.selectedIndex;
    }

    static int getVisibleCount() {
        return GameCanvas.visibleItemCount;
    }

    static int getScrollOffset() {
        return GameCanvas.scrollOffset;
    }

    static int getCharacterArena(int character) {
        return GameCanvas.characterArenas[character];
    }

    static int countUnlockedLevels() {
        int count = 0;
        for (int stage = 0; stage < 10; stage++) {
            if (GameCanvas.stageUnlocked[stage]) {
                count++;
            }
        }
        return count;
    }

    static int nextStageIndex(int index) {
        return index + 1;
    }

    /**
     * Counts cells of the 4 × 8 challengeStates whose low two bits equal 2, so
     * allChallengesCompleted is true only when all 32 cells qualify.
     */
    private static int countCompletedChallenges() {
        int count = 0;
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 8; column++) {
                if ((GameCanvas.challengeStates[row][column] & 3) == 2) {
                    count++;
                }
            }
        }
        return count;
    }

    static int getCareerOpponent(int character) {
        return GameCanvas.stageOpponents[character];
    }

    /**
     * Tries layer 56 objects 21, 26 and 32 in turn as the layout box for dialog noticeIndex.
     * Returns the index of the first whose layout ends with wrappedPageCount at most 1, or 3 when
     * none does.
     */
    static int findFirstFit(int noticeIndex) {
        int boxItems[] = {21, 26, 32};
        Effects.setNumber(0, GameCanvas.noticeValues[noticeIndex]);
        byte text[] = GameCanvas.noticeTexts[noticeIndex];
        int fit = 0;
        GameCanvas.currentFontIndex = 0;
        int pages;
        do {
            int item = boxItems[fit];
            int width = GameCanvas.itemWidth(56, item);
            int height = GameCanvas.itemHeight(56, item);
            if ((pages = layoutText(GameCanvas.fonts, null, text, 0, text.length, GameCanvas.currentFontIndex, width, height)) > 1) {
                fit++;
            }
        } while (pages > 1 && fit <= 2);
        return fit;
    }

    /**
     * Switches to mode kind, keeping the previous mode in previousScreen. stepState 0 makes the new
     * mode run its setup branch on its next update. Input state is cleared so a key held during the
     * switch does not act in the new mode. Returns kind.
     */
    public static int startStage(int kind) {
        GameCanvas.difficulty3 = 0;
        GameCanvas.previousScreen = GameCanvas.currentScreen;
        GameCanvas.currentScreen = kind;
        GameCanvas.stepState = 0;
        GameCanvas.redrawLevel = 5;
        GameCanvas.savedTime = GameCanvas.lastFrameTime;
        clearKeyState();
        GameCanvas.idleCounter = 1;
        return kind;
    }

    /**
     * Returns the level limit only when sideControllers for the current side is -1, the menu is
     * open, input is enabled, and subMode is neither 4 nor 5. Otherwise returns 100.
     */
    static int getTimeLimit() {
        if (GameCanvas.sideControllers[GameCanvas.currentSide] == -1 && GameCanvas.awaitingShot && GameCanvas.inputEnabled && GameCanvas.subMode != 4 && GameCanvas.subMode != 5) {
            return GameTables.timeLimits[GameCanvas.currentLevel];
        }
        return 100;
    }

    /**
     * Outside mode 1, counts the set bits 0..16 of groupBallMask. In mode 1 the groupBallMask is
     * ignored and heroes 0..15 are counted when their y is at most anchors[2].y, excluding
     * firstHero.
     */
    static int countVisibleSprites() {
        int count = 0;
        for (int slot = 0; slot <= 16; slot++) {
            if ((GameCanvas.groupBallMask >> slot & 1) != 0 && GameCanvas.ruleSet != 1) {
                count++;
                continue;
            }
            if (slot < 16 && GameCanvas.ruleSet == 1 && GameCanvas.heroTable[slot].y <= GameCanvas.anchors[2].y && GameCanvas.heroTable[slot] != GameCanvas.firstHero) {
                count++;
            }
        }

        return count;
    }

    /**
     * Fills the next data row as a chain node: [0] hero, [1] and [2] two-int vectors copied in or
     * set to (0,0) when null, [3] parent node, [4] precomputed result. Vector arrays are allocated
     * only on a row's first use and reused after. Returns the row index.
     */
    static int addShotNode(Hero hero, int point[], int travel[], int preset[], Object parent[]) {
        Object row[] = GameCanvas.shotPathNodes[GameCanvas.shotPathNodeCount];
        row[0] = hero;
        if (row[1] == null) {
            row[1] = new int[2];
        }
        if (point != null) {
            FixedMath.copyVector((int[]) row[1], point);
        } else {
            FixedMath.setVector((int[]) row[1], 0, 0);
        }
        if (row[2] == null) {
            row[2] = new int[2];
        }
        if (travel != null) {
            FixedMath.copyVector((int[]) row[2], travel);
        } else {
            FixedMath.setVector((int[]) row[2], 0, 0);
        }
        row[4] = preset;
        row[3] = parent;
        return GameCanvas.shotPathNodeCount++;
    }

    /**
     * Adds a three-int shot candidate whose slot 0 is data row leafRow. scoreShotCandidate fills
     * slots 1 and 2.
     */
    static int addShotCandidate(int leafRow) {
        GameCanvas.shotCandidates[GameCanvas.shotCandidateCount * 3 + 0] = leafRow;
        return GameCanvas.shotCandidateCount++;
    }

    /**
     * Memoised gain for one node of a chain linked through slot 3, kept in slot 4 as {gain,
     * accumulated length, factor}. The chain must end in a node whose slot 4 is already filled, as
     * addShotNode allows through its preset argument, because that array supplies the starting
     * values. Values are Q14 fixed point, with 0x4000 being 1.0.
     */
    private static int computeNodeGain(Object node[]) {
        if (node[4] != null) {
            return ((int[]) node[4])[0];
        }
        // The result array goes into slot 4 before the recursion. A second visit to this node,
        // even through a cycle in the slot-3 chain, therefore reads the cached gain, which is
        // still 0, instead of recursing again.
        int result[] = new int[4];
        node[4] = result;
        Object parent[] = (Object[]) node[3];
        result[0] = computeNodeGain(parent);
        // A zero parent gain ends the chain's contribution. This node stores gain 0 and its
        // vectors are never examined.
        if (result[0] == 0) {
            result[0] = 0;
            return 0;
        }
        int parentResult[] = (int[]) parent[4];
        int direction[] = FixedMath.cloneVector((int[]) node[2]);
        Hero parentHero = (Hero) parent[0];
        int parentDirection[] = FixedMath.cloneVector((int[]) parent[2]);
        result[1] = FixedMath.vectorLength(direction);
        result[2] = parentResult[2];
        FixedMath.normalizeVector(direction);
        FixedMath.normalizeVector(parentDirection);
        // The cosine defaults to 1.0 and keeps that value when the parent's direction is the zero
        // vector.
        int cosine = 0x4000;
        if (parentHero.type == Hero.CUSHION) {
            // (x << 28) / 8192 >> 14 divides by 0.5 in Q14, so a cushion (type 8) in the parent
            // doubles the factor: 3000 becomes 6000.
            result[2] = (int) (((long) parentResult[2] << 28) / 8192L >> 14);
        } else if (parentHero.type == Hero.BALL) {
            // For a ball (type 1) parent, the two normalised directions are compared by dot
            // product. A cosine of zero or less means the path turned back, and the node gets gain
            // 0.
            if (parentDirection[0] != 0 || parentDirection[1] != 0) {
                cosine = FixedMath.dot(direction, parentDirection);
            }
            if (cosine <= 0) {
                result[0] = 0;
                return 0;
            }
            // The factor is divided by the cosine and the gain is multiplied by it. At cosine 8192
            // (0.5), a gain of 16384 becomes 8192 and the factor doubles.
            result[2] = (int) (((long) result[2] << 28) / cosine >> 14);
            result[0] = (int) ((long) parentResult[0] * cosine >> 14);
        }
        result[2] = Hero.growErrorByLength(result[2], result[1]);
        result[1] += parentResult[1];
        // A combined factor above 32768 (2.0 in Q14) zeroes the gain. The factor and length are
        // still stored.
        if (result[2] > 32768) {
            result[0] = 0;
        }
        node[4] = result;
        return result[0];
    }

    /**
     * Returns the score of the given candidate. shotCandidates holds three ints per candidate: [0]
     * is the data row from addShotCandidate, [1] the gain before rule modifiers, and [2] the rule
     * multiplier. The result is the Q14 product of [1] and [2]. It is 0 when the gain is zero,
     * below the level minimum, or cancelled by rule flag 0x10.
     */
    static int scoreShotCandidate(int candidate) {
        Object parent[] = (Object[]) (GameCanvas.shotPathNodes[GameCanvas.shotCandidates[candidate * 3 + 0]])[3];
        Hero previousHero = (Hero) parent[0];
        GameCanvas.shotCandidates[candidate * 3 + 1] = computeNodeGain(GameCanvas.shotPathNodes[GameCanvas.shotCandidates[candidate * 3 + 0]]);
        if (GameCanvas.shotCandidates[candidate * 3 + 1] == 0) {
            GameCanvas.shotCandidates[candidate * 3 + 2] = 0;
            return 0;
        }
        // levelStats holds 14 ints per entry, chosen by the current side's sideStrengths entry.
        // Entry 6 is the minimum gain below which the candidate scores 0.
        if (GameCanvas.shotCandidates[candidate * 3 + 1] < GameCanvas.levelStats[GameCanvas.sideStrengths[GameCanvas.currentSide] * 14 + 6]) {
            GameCanvas.shotCandidates[candidate * 3 + 2] = 0;
            return 0;
        }
        int cushionSeen = 0;
        int linkCount = -1;
        int pathLength = 0;
        Object node = GameCanvas.shotPathNodes[GameCanvas.shotCandidates[candidate * 3 + 0]];
        // pairCount is cleared before this walk. The walk calls logContact once for each
        // neighbouring pair in which both heroes are present, starting with the parent's hero.
        GameCanvas.pairCount = 0;
        for (; node != null; node = ((Object[]) node)[3]) {
            Hero currentHero = (Hero) ((Object[]) node)[0];
            pathLength += FixedMath.vectorLength((int[]) ((Object[]) node)[2]);
            // linkCount starts at -1, so it ends as the node count minus one.
            linkCount++;
            if (currentHero.type == Hero.CUSHION) {
                cushionSeen = 1;
            }
            if (previousHero != null && currentHero != null) {
                // When the current hero is not a ball (type 1), the previous hero stays the one
                // carried to the next pair. Otherwise the current hero is passed first and carried
                // on.
                if (currentHero.type != Hero.BALL) {
                    GameCanvas.logContact(previousHero, currentHero);
                    currentHero = previousHero;
                } else {
                    GameCanvas.logContact(currentHero, previousHero);
                }
            }
            previousHero = currentHero;
        }

        GameCanvas.judgeShot();
        // A bubbleTime of -1 makes updateTimer return false at once, because it ignores
        // negative values.
        GameCanvas.shotMessageId = -1;
        GameCanvas.fallbackScreenId = -1;
        GameCanvas.bubbleTime = -1L;
        // The rule multiplier starts at 1.0. Flag 8 quadruples it and skips every other rule.
        // Otherwise each matching flag or mode halves it, 0x20 quarters it, and 0x10 without 0x20
        // makes the score 0.
        GameCanvas.shotCandidates[candidate * 3 + 2] = 0x4000;
        if ((GameCanvas.matchFlags & 8) != 0) {
            GameCanvas.shotCandidates[candidate * 3 + 2] <<= 2;
        } else {
            if ((GameCanvas.matchFlags & 0x40) != 0) {
                GameCanvas.shotCandidates[candidate * 3 + 2] >>= 1;
            }
            // Halving applies when neither flag 0x2000 nor mode 2 is set. In mode 2 it applies
            // only when neither 0x2000 nor 0x20000 is set.
            if ((GameCanvas.matchFlags & 0x2000) != 0 || GameCanvas.ruleSet == 2) {
                if ((GameCanvas.matchFlags & 0x2000) == 0 && (GameCanvas.matchFlags & 0x20000) == 0 && GameCanvas.ruleSet == 2) {
                    GameCanvas.shotCandidates[candidate * 3 + 2] >>= 1;
                }
            } else {
                GameCanvas.shotCandidates[candidate * 3 + 2] >>= 1;
            }
            if ((GameCanvas.matchFlags & 0x40000) != 0 || (GameCanvas.matchFlags & 0x4000) != 0) {
                GameCanvas.shotCandidates[candidate * 3 + 2] >>= 1;
            }
            if ((GameCanvas.matchFlags & 2) != 0) {
                GameCanvas.shotCandidates[candidate * 3 + 2] >>= 1;
            }
            if ((GameCanvas.matchFlags & 0x20) != 0) {
                GameCanvas.shotCandidates[candidate * 3 + 2] >>= 2;
            } else if ((GameCanvas.matchFlags & 0x10) != 0) {
                GameCanvas.shotCandidates[candidate * 3 + 2] = 0;
                return 0;
            }
        }
        // A cushion (type 8) anywhere along the chain halves the gain.
        if (cushionSeen != 0) {
            GameCanvas.shotCandidates[candidate * 3 + 1] = (int) ((long) GameCanvas.shotCandidates[candidate * 3 + 1] * 8192L >> 14);
        }
        // Length penalty: the gain is scaled by 1 - pathLength / (8 × screenHeight), with
        // pathLength read as Q14. With screenHeight 320 and pathLength = 640 << 14, the fraction is
        // 4096 (0.25), so the gain keeps 0.75 of its value.
        if (pathLength > 0) {
            GameCanvas.shotCandidates[candidate * 3 + 1] = (int) ((long) GameCanvas.shotCandidates[candidate * 3 + 1] * ((long) 0x4000 - (int) (((long) pathLength << 28) / (GameCanvas.screenHeight << 3 << 14) >> 14)) >> 14);
        }
        // 4398046511104 is 1 << 42, so the factor is 0x4000 / (linkCount - 1) in Q14. With four
        // nodes, linkCount is 3 and the gain is halved.
        if (linkCount > 1) {
            GameCanvas.shotCandidates[candidate * 3 + 1] = (int) ((long) GameCanvas.shotCandidates[candidate * 3 + 1] * (int) (4398046511104L / (linkCount - 1 << 14) >> 14) >> 14);
        }
        int score = GameCanvas.shotCandidates[candidate * 3 + 1];
        // Multiplies by each modifier slot from index 2 up. With three ints per candidate, only the
        // rule multiplier applies.
        for (int slot = 2; slot < 3; slot++) {
            score = (int) ((long) score * GameCanvas.shotCandidates[candidate * 3 + slot] >> 14);
        }

        return score;
    }

    /**
     * Scales by levelStats entry 2 and adds a random share of entry 5. (random & 0x3ff) << 14 >>
     * 10 is a Q14 fraction from 0 to 16368, so the added amount stays just under all of entry 5.
     */
    static int adjustShotPower(int power) {
        power = (int) ((long) power * GameCanvas.levelStats[GameCanvas.sideStrengths[GameCanvas.currentSide] * 14 + 2] >> 14) + (int) ((long) GameCanvas.levelStats[GameCanvas.sideStrengths[GameCanvas.currentSide] * 14 + 5] * ((FixedMath.random() & 0x3ff) << 14 >> 10) >> 14);
        // A negative result becomes 819, and anything above 0x4000 is capped, so the result lies
        // in 0..0x4000. An exact 0 passes through.
        if (power < 0) {
            power = 819;
        } else if (power > 0x4000) {
            power = 0x4000;
        }
        return power;
    }

    /**
     * ballSetups rows hold 6 values. rowIndex picks the row and column picks the column, 0..5.
     */
    static int getBallSetupValue(int column) {
        return GameCanvas.ballSetups[GameCanvas.ballSetupIndex][column + GameCanvas.rowIndex * 6];
    }

    static int getBallSetupRowCount() {
        return GameCanvas.ballSetups[GameCanvas.ballSetupIndex].length / 6;
    }

    /**
     * Counts bits 0..29 of pendingFlags; bits 30 and 31 are not counted.
     */
    static int countActiveFlags() {
        int count = 0;
        for (int bit = 0; bit < 30; bit++) {
            if ((GameCanvas.pendingFlags & 1 << bit) != 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Only slot 0 is inspected. If it holds an id, returns 1 and sets noSelection to 0; otherwise
     * returns 0 with noSelection at -1.
     */
    static int countPressedKeys() {
        GameCanvas.noSelection = -1;
        int count = 0;
        for (int i = 0; i < 1; i++) {
            if (GameCanvas.slotIds[0] != -1) {
                count++;
                GameCanvas.noSelection = 0;
            }
        }
        return count;
    }

    /**
     * Valid indices run from 0 to segmentCount - 2, because the last offset only marks where the
     * previous segment ends. Other indices give -1.
     */
    static int getSegmentOffset(int segment) {
        if (segment >= 0 && segment < GameCanvas.segmentCount - 1) {
            return GameCanvas.segmentOffsets[segment];
        } else {
            return -1;
        }
    }

    private static int getSegmentSize(int segment) {
        if (segment >= 0 && segment < GameCanvas.segmentCount - 1) {
            return GameCanvas.segmentOffsets[segment + 1] - GameCanvas.segmentOffsets[segment];
        } else {
            return -1;
        }
    }

    /**
     * Little-endian, advancing streamPos by 4: bytes 01 02 00 00 read as 513.
     */
    static int readInt() {
        return (GameCanvas.streamBytes[GameCanvas.streamPos++] & 0xff) + ((GameCanvas.streamBytes[GameCanvas.streamPos++] & 0xff) << 8) + ((GameCanvas.streamBytes[GameCanvas.streamPos++] & 0xff) << 16) + ((GameCanvas.streamBytes[GameCanvas.streamPos++] & 0xff) << 24);
    }

    /**
     * Little-endian and unsigned, 0..65535. readShortArray narrows the value to short.
     */
    private static int readShort() {
        return (GameCanvas.streamBytes[GameCanvas.streamPos++] & 0xff) + ((GameCanvas.streamBytes[GameCanvas.streamPos++] & 0xff) << 8);
    }

    static int readByte() {
        return GameCanvas.streamBytes[GameCanvas.streamPos++] & 0xff;
    }

    /**
     * Big-endian, leaving streamPos unchanged: bytes 01 02 00 00 read as 0x01020000.
     */
    static int readIntAt(byte bytes[], int offset) {
        return (bytes[offset] & 0xff) << 24 | (bytes[offset + 1] & 0xff) << 16 | (bytes[offset + 2] & 0xff) << 8 | bytes[offset + 3] & 0xff;
    }

    /**
     * Pulses from colour startColor toward targetColor over period ticks of tickCount, so period
     * must not be 0. The weight is |sin| rescaled by 255 >> 12, and each channel moves by
     * (target - start) * weight >> 8. Even full weight stops short: red going from 0 toward 255
     * reaches 254.
     */
    static int blendColor(int period, int startColor, int targetColor) {
        int weight = FixedMath.sin(GameCanvas.tickCount % period * 4096 / period);
        weight = FixedMath.abs(weight) * 255 >> 12;
        int startRed = startColor >> 16 & 0xff;
        int startGreen = startColor >> 8 & 0xff;
        int startBlue = startColor & 0xff;
        int red = startRed + (((targetColor >> 16 & 0xff) - startRed) * weight >> 8) & 0xff;
        int green = startGreen + (((targetColor >> 8 & 0xff) - startGreen) * weight >> 8) & 0xff;
        int blue = startBlue + (((targetColor & 0xff) - startBlue) * weight >> 8) & 0xff;
        return red << 16 | green << 8 | blue;
    }

    /**
     * textTableOffsets is an offset table into textTableBytes, so text textId spans
     * textTableOffsets[textId] to textTableOffsets[textId + 1].
     */
    static int getTextOffset(int textId) {
        return GameCanvas.textTableOffsets[textId];
    }

    static int getTextLength(int textId) {
        return GameCanvas.textTableOffsets[textId + 1] - GameCanvas.textTableOffsets[textId];
    }

    /**
     * Lays out the whole range page by page and returns GameCanvas.wrappedPageCount afterwards.
     * Each wrapText call stops after page lastPage. The next call resumes one past the end of the
     * line recorded for the current page's first line.
     */
    public static int layoutText(FontData fontList[], FontData font, byte bytes[], int offset, int length, int fontIndex, int width, int height) {
        // lastLayoutId becomes 0, so a later getPageHeight or drawText for any other id starts a
        // fresh layout.
        GameCanvas.wrappedPageCount = 0;
        GameCanvas.lineCount = 0;
        GameCanvas.lastLayoutId = 0;
        GameCanvas.currentFontIndex = 0;
        GameCanvas.lineSpacing = fontList[0].lineSpacing;
        GameCanvas.textPalette = 0;
        GameCanvas.textParamIndex = 0;
        int lastPage = 0;
        do {
            int start = GameCanvas.wrappedPageCount != 0 ? GameCanvas.lineEnds[GameCanvas.pageFirstLines[GameCanvas.wrappedPageCount]] + 1 : offset;
            wrapText(fontList, bytes, start, GameCanvas.wrappedPageCount == 0 ? length : offset + length - start, width, height, lastPage);
            lastPage++;
        } while (GameCanvas.pageStarts[GameCanvas.wrappedPageCount] < offset + length);

        return GameCanvas.wrappedPageCount;
    }

    /**
     * Returns the height of page pageIndex of text textId, laying out further only when page
     * pageIndex is not yet reached. The layout is reused while textId equals lastLayoutId; a
     * different id restarts it with font fontIndex.
     */
    public static int getPageHeight(FontData fontList[], FontData font, int textId, int fontIndex, int width, int height, int pageIndex) {
        if (textId != GameCanvas.lastLayoutId) {
            GameCanvas.wrappedPageCount = 0;
            GameCanvas.lineCount = 0;
            GameCanvas.lastLayoutId = textId;
            GameCanvas.currentFontIndex = (byte) fontIndex;
            // Mode 290 uses a fixed line spacing of 3 instead of the font's.
            if (GameCanvas.currentScreen == 290) {
                GameCanvas.lineSpacing = 3;
            } else {
                GameCanvas.lineSpacing = fontList[fontIndex].lineSpacing;
            }
            GameCanvas.textPalette = 0;
            GameCanvas.textParamIndex = 0;
        }
        if (pageIndex >= GameCanvas.wrappedPageCount) {
            int offset = getTextOffset(textId);
            int length = getTextLength(textId);
            int start = GameCanvas.wrappedPageCount != 0 ? GameCanvas.lineEnds[GameCanvas.pageFirstLines[GameCanvas.wrappedPageCount]] + 1 : offset;
            int rangeLength = GameCanvas.wrappedPageCount != 0 ? offset + length - start : length;
            wrapText(fontList, GameCanvas.textTableBytes, start, rangeLength, width, height, pageIndex);
        }
        return GameCanvas.pageHeights[pageIndex];
    }

    /**
     * Breaks the bytes [offset, offset + length) into lines no wider than width and pages no taller
     * than height. It fills the per-line arrays (lineEnds, lineWidths, lineFonts) and the per-page
     * arrays (pageStarts, pageFirstLines, pageHeights, pageWidths, and the font, align and style
     * each page starts with). It resumes from the current lineCount and wrappedPageCount, and
     * returns early once wrappedPageCount passes lastPage, so callers lay out only the pages they
     * need.
     */
    public static int wrapText(FontData fontList[], byte bytes[], int offset, int length, int width, int height, int lastPage) {
        int end = offset + length;
        int breakPos = 0;
        int breakWidth = 0;
        byte breakFont = 0;
        byte breakStyle = 0;
        // These hold the font, align and style at the start of the current line. If that line is
        // pushed onto a new page, the page starts with them.
        byte lineStartFont = GameCanvas.currentFontIndex;
        byte lineStartAlign = GameCanvas.textPalette;
        byte lineStartStyle = GameCanvas.textParamIndex;
        boolean lineDone = false;
        boolean opensPage = false;
        int lineHeight = getLineHeight(fontList[GameCanvas.currentFontIndex]);
        // Only the first line of a layout initialises page 0. opensPage marks that the next
        // finished line opens its page.
        if (GameCanvas.lineCount == 0) {
            GameCanvas.lineWidths[0] = 0;
            GameCanvas.pageStarts[0] = 0;
            GameCanvas.pageFirstLines[0] = 0;
            GameCanvas.pageFonts[0] = lineStartFont;
            GameCanvas.pageParamIndexes[0] = 0;
            GameCanvas.lineFonts[0] = lineStartFont;
            GameCanvas.pagePalettes[0] = lineStartAlign;
            opensPage = true;
        }
        // utf8ExtraBytes gives the extra bytes of a two-byte sequence, so the step is 2 for those
        // and 1 otherwise.
        for (int pos = offset; pos < end; pos += utf8ExtraBytes(bytes, pos), pos++) {
            int character;
            if ((character = readUtf8Char(bytes, pos)) > 32) {
                if (character == 37) {
                    // '%' starts a formatting code, optionally preceded by a repeat count
                    pos++;
                    int digit = bytes[pos] & 0xff;
                    // repeatCount stays -1 when no digits follow the '%'. Otherwise it is the
                    // decimal count, for example 12 for "%12n".
                    int repeatCount = -1;
                    for (; digit >= 48 && digit <= 57; digit = bytes[pos] & 0xff) {
                        if (repeatCount < 0) {
                            repeatCount = 0;
                        }
                        repeatCount = repeatCount * 10 + (digit - 48);
                        pos++;
                    }

                    // A count makes the layout use that many '0' glyph widths in place of the
                    // value.
                    for (int i = 0; i < repeatCount; i++) {
                        int glyph = FontData.charToGlyph(48) & 0xff;
                        offset = getGlyphLeft(fontList[GameCanvas.currentFontIndex], glyph);
                        GameCanvas.lineWidths[GameCanvas.lineCount] += getGlyphWidth(fontList[GameCanvas.currentFontIndex], glyph) - offset + fontList[GameCanvas.currentFontIndex].charSpacing[1];
                    }

                    int code;
                    // 'n' without a count measures the current parameter formatted by
                    // formatThousands. With or without a count it consumes one parameter, since
                    // textParamIndex serves as the parameter index.
                    if ((code = bytes[pos] & 0xff) == 110) {
                        if (repeatCount == -1) {
                            int digitCount = formatThousands(GameCanvas.textParams[GameCanvas.textParamIndex]);
                            for (int i = 0; i < digitCount; i++) {
                                int glyph = FontData.charToGlyph(GameCanvas.numberChars[i]) & 0xff;
                                offset = getGlyphLeft(fontList[GameCanvas.currentFontIndex], glyph);
                                GameCanvas.lineWidths[GameCanvas.lineCount] += getGlyphWidth(fontList[GameCanvas.currentFontIndex], glyph) - offset + fontList[GameCanvas.currentFontIndex].charSpacing[1];
                            }

                        }
                        GameCanvas.textParamIndex++;
                    } else if (code != 116) {
                        // 't' matches no branch and adds no width. 'i' followed by digits skips
                        // the digits without consuming a parameter, while a bare 'i' consumes one.
                        if (code == 105) {
                            if (pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57) {
                                for (pos++; pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57; pos++) {
                                    ;
                                }
                            } else {
                                GameCanvas.textParamIndex++;
                            }
                        } else if (code == 102) {
                            int fontIndex;
                            // 'f' plus digits switches to that font if the index exists, and
                            // resets textPalette. The line's font rises to the tallest used on the
                            // line, which sets the line height.
                            for (fontIndex = bytes[++pos] - 48; pos + 1 < end && bytes[pos + 1] != 10 && bytes[pos + 1] >= 48 && bytes[pos + 1] <= 57; fontIndex = fontIndex * 10 + bytes[pos] - 48) {
                                pos++;
                            }

                            if (fontIndex < fontList.length) {
                                lineHeight = getLineHeight(fontList[fontIndex]);
                                if (lineHeight > getLineHeight(fontList[GameCanvas.lineFonts[GameCanvas.lineCount]])) {
                                    GameCanvas.lineFonts[GameCanvas.lineCount] = (byte) fontIndex;
                                }
                                GameCanvas.currentFontIndex = (byte) fontIndex;
                                GameCanvas.textPalette = 0;
                            }
                        } else if (code == 112) {
                            // 'p' plus one digit selects a palette in textPalette. It is ignored
                            // unless the digit is below the font's frameCount.
                            int palette = bytes[++pos] - 48;
                            if (palette < fontList[GameCanvas.currentFontIndex].frameCount) {
                                GameCanvas.textPalette = (byte) palette;
                            }
                        } else if (code == 106) {
                            // 'j' closes the line and the page right after the code. A new page
                            // starts carrying the current font, align and style, and a new line
                            // opens only if text remains.
                            pos++;
                            GameCanvas.lineEnds[GameCanvas.lineCount] = pos;
                            GameCanvas.lineWidths[GameCanvas.lineCount] = breakWidth;
                            GameCanvas.lineFonts[GameCanvas.lineCount] = breakFont;
                            GameCanvas.textParamIndex = breakStyle;
                            GameCanvas.lineWidths[GameCanvas.lineCount] -= fontList[GameCanvas.currentFontIndex].charSpacing[1];
                            if (opensPage) {
                                GameCanvas.pageHeights[GameCanvas.wrappedPageCount] = fontList[GameCanvas.lineFonts[GameCanvas.lineCount]].lineHeights[0] & 0xff;
                            } else {
                                GameCanvas.pageHeights[GameCanvas.wrappedPageCount] += GameCanvas.lineSpacing + (fontList[GameCanvas.lineFonts[GameCanvas.lineCount]].lineHeights[0] & 0xff);
                            }
                            Effects.nextPage();
                            GameCanvas.pageStarts[GameCanvas.wrappedPageCount] = GameCanvas.lineEnds[GameCanvas.lineCount] + 1;
                            GameCanvas.pageFirstLines[GameCanvas.wrappedPageCount] = GameCanvas.lineCount + 1;
                            GameCanvas.pageParamIndexes[GameCanvas.wrappedPageCount] = GameCanvas.textParamIndex;
                            GameCanvas.pageFonts[GameCanvas.wrappedPageCount] = GameCanvas.currentFontIndex;
                            GameCanvas.pagePalettes[GameCanvas.wrappedPageCount] = GameCanvas.textPalette;
                            opensPage = true;
                            if (pos < end - 1) {
                                Effects.nextLine();
                                GameCanvas.lineWidths[GameCanvas.lineCount] = 0;
                                GameCanvas.lineFonts[GameCanvas.lineCount] = GameCanvas.currentFontIndex;
                                breakPos = 0;
                            }
                            if (lastPage < GameCanvas.wrappedPageCount) {
                                return pos;
                            }

                            lineStartFont = GameCanvas.currentFontIndex;
                            lineStartAlign = GameCanvas.textPalette;
                            lineStartStyle = GameCanvas.textParamIndex;
                        } else if (code == 37) {
                            // '%%' is a literal percent sign and is measured as one glyph.
                            int glyph = FontData.charToGlyph(code) & 0xff;
                            offset = getGlyphLeft(fontList[GameCanvas.currentFontIndex], glyph);
                            GameCanvas.lineWidths[GameCanvas.lineCount] += getGlyphWidth(fontList[GameCanvas.currentFontIndex], glyph) - offset + fontList[GameCanvas.currentFontIndex].charSpacing[1];
                        }
                    }
                } else if (character == 92 && (bytes[pos + 1] & 0xff) == 110) {
                    // A backslash followed by 'n' ends the line like a newline byte, and the 'n'
                    // is consumed.
                    GameCanvas.lineEnds[GameCanvas.lineCount] = ++pos;
                    lineDone = true;
                } else {
                    int glyph = FontData.charToGlyph(character) & 0xff;
                    offset = getGlyphLeft(fontList[GameCanvas.currentFontIndex], glyph);
                    GameCanvas.lineWidths[GameCanvas.lineCount] += getGlyphWidth(fontList[GameCanvas.currentFontIndex], glyph) - offset + fontList[GameCanvas.currentFontIndex].charSpacing[1];
                }
                // Overflow rolls back to the last space. Width, line font and parameter index
                // return to their values before that space, and scanning resumes after it. A line
                // with no space yet keeps growing past width.
                if (GameCanvas.lineWidths[GameCanvas.lineCount] > width && breakPos > 0) {
                    GameCanvas.lineEnds[GameCanvas.lineCount] = breakPos;
                    GameCanvas.lineWidths[GameCanvas.lineCount] = breakWidth;
                    GameCanvas.lineFonts[GameCanvas.lineCount] = breakFont;
                    GameCanvas.textParamIndex = breakStyle;
                    pos = breakPos;
                    lineDone = true;
                }
            } else if (character == 32) {
                // The break candidate is recorded before the space width is added, so a break here
                // drops the space. Glyph 0 supplies the space width.
                breakPos = pos;
                breakWidth = GameCanvas.lineWidths[GameCanvas.lineCount];
                breakFont = GameCanvas.lineFonts[GameCanvas.lineCount];
                breakStyle = GameCanvas.textParamIndex;
                GameCanvas.lineWidths[GameCanvas.lineCount] += getGlyphWidth(fontList[GameCanvas.currentFontIndex], 0) + fontList[GameCanvas.currentFontIndex].charSpacing[1];
            } else if (character == 10) {
                GameCanvas.lineEnds[GameCanvas.lineCount] = pos;
                lineDone = true;
            }
            int extraBytes = utf8ExtraBytes(bytes, pos);
            // The last character of the range ends the line even without a newline.
            if (pos + extraBytes == end - 1) {
                GameCanvas.lineEnds[GameCanvas.lineCount] = end;
                lineDone = true;
            }

            if (lineDone) {
                // Every glyph added its trailing charSpacing[1], so the one after the last glyph
                // is removed.
                GameCanvas.lineWidths[GameCanvas.lineCount] -= fontList[GameCanvas.currentFontIndex].charSpacing[1];
                if (opensPage) {
                    GameCanvas.pageHeights[GameCanvas.wrappedPageCount] = lineHeight;
                    GameCanvas.pageWidths[GameCanvas.wrappedPageCount] = GameCanvas.lineWidths[GameCanvas.lineCount];
                    opensPage = false;
                } else {
                    int lineAdvance = GameCanvas.lineSpacing + lineHeight;
                    GameCanvas.pageHeights[GameCanvas.wrappedPageCount] += lineAdvance;
                    // A line that would push the page past height starts a new page instead. That
                    // page begins after the previous line, with the font, align and style the line
                    // started with.
                    if (GameCanvas.pageHeights[GameCanvas.wrappedPageCount] > height) {
                        GameCanvas.pageHeights[GameCanvas.wrappedPageCount] -= lineAdvance;
                        Effects.nextPage();
                        GameCanvas.pageStarts[GameCanvas.wrappedPageCount] = GameCanvas.lineEnds[GameCanvas.lineCount - 1] + 1;
                        GameCanvas.pageFirstLines[GameCanvas.wrappedPageCount] = GameCanvas.lineCount;
                        GameCanvas.pageHeights[GameCanvas.wrappedPageCount] = lineHeight;
                        GameCanvas.pageWidths[GameCanvas.wrappedPageCount] = GameCanvas.lineWidths[GameCanvas.lineCount];
                        GameCanvas.pageParamIndexes[GameCanvas.wrappedPageCount] = lineStartStyle;
                        GameCanvas.pageFonts[GameCanvas.wrappedPageCount] = lineStartFont;
                        GameCanvas.pagePalettes[GameCanvas.wrappedPageCount] = lineStartAlign;
                    } else if (GameCanvas.lineWidths[GameCanvas.lineCount] > GameCanvas.pageWidths[GameCanvas.wrappedPageCount]) {
                        GameCanvas.pageWidths[GameCanvas.wrappedPageCount] = GameCanvas.lineWidths[GameCanvas.lineCount];
                    }
                }
                // A new line opens only while characters remain, so the range never ends on an
                // empty line.
                if (pos + extraBytes < end - 1) {
                    Effects.nextLine();
                    GameCanvas.lineWidths[GameCanvas.lineCount] = 0;
                    GameCanvas.lineFonts[GameCanvas.lineCount] = GameCanvas.currentFontIndex;
                    breakPos = 0;
                }
                if (lastPage < GameCanvas.wrappedPageCount) {
                    return pos;
                }

                lineStartFont = GameCanvas.currentFontIndex;
                lineStartAlign = GameCanvas.textPalette;
                lineStartStyle = GameCanvas.textParamIndex;
                lineDone = false;
            }
        }

        // A closing page entry starts at the range end. layoutText stops once pageStarts at the
        // current index reaches the end.
        Effects.nextPage();
        GameCanvas.pageStarts[GameCanvas.wrappedPageCount] = end;
        GameCanvas.pageFirstLines[GameCanvas.wrappedPageCount] = GameCanvas.lineCount + 1;
        return offset + length;
    }

    static int getGlyphWidth(FontData font, int glyph) {
        byte x = 0;
        int rect[] = new int[4];
        x = 0;
        byte y = 0;
        font.getFrameRect(rect, glyph, x, y, 0);
        return (rect[2] - rect[0]) + x;
    }

    static int getGlyphLeft(FontData font, int glyph) {
        byte x = 0;
        int rect[] = new int[4];
        byte y = 0;
        byte flags = 0;
        font.getFrameRect(rect, glyph, x, y, flags);
        return rect[0];
    }

    static int getLineHeight(FontData font) {
        byte padding = 0;
        return (font.lineHeights[0] & 0xff) + padding;
    }

    /**
     * lineCount and textParamIndex are reset first so widths start at line 0.
     */
    static int measureText(FontData font, int textId) {
        int offset = getTextOffset(textId);
        int length = getTextLength(textId);
        GameCanvas.lineCount = 0;
        GameCanvas.textParamIndex = 0;
        return measureText(font, GameCanvas.textTableBytes, offset, length);
    }

    /**
     * Returns FontData.measuredHeight as left by the last measureText call.
     */
    static int getMeasuredHeight(FontData font) {
        return FontData.measuredHeight;
    }

    /**
     * Single-font measure. Each newline stores the finished line's width, moves to the next line,
     * and adds lineSpacing plus line height to FontData.measuredHeight. Returns the width of the
     * last line only, without its trailing charSpacing[1].
     */
    static int measureText(FontData font, byte bytes[], int offset, int length) {
        FontData.measuredHeight = font.lineHeights[0] & 0xff;
        int width = 0;
        int end = offset + length;
        for (int pos = offset; pos < end; pos++) {
            int character;
            if ((character = readUtf8Char(bytes, pos)) > 32) {
                int glyph = character;
                glyph = FontData.charToGlyph(glyph) & 0xff;
                int left = getGlyphLeft(font, glyph);
                width += getGlyphWidth(font, glyph) - left + font.charSpacing[1];
                pos += utf8ExtraBytes(bytes, pos);
                continue;
            }
            if (character == 32) {
                width += (font.spaceWidths[0] & 0xff) + font.charSpacing[1];
            } else if (character == 10) {
                GameCanvas.lineWidths[GameCanvas.lineCount] = width - font.charSpacing[1];
                Effects.nextLine();
                width = 0;
                FontData.measuredHeight += font.lineSpacing + (font.lineHeights[0] & 0xff);
            }
        }

        GameCanvas.lineWidths[GameCanvas.lineCount] = width - font.charSpacing[1];
        return GameCanvas.lineWidths[GameCanvas.lineCount];
    }

    /**
     * Formats value with string 726 as a separator every three digits, once the digit count reaches
     * the minimum in string 727. The characters are stored as bytes in numberChars and their count
     * is returned. String 727 must hold a decimal integer, because Integer.parseInt throws
     * otherwise and nothing here catches it.
     */
    static int formatThousands(int value) {
        StringBuffer text = new StringBuffer(String.valueOf(FixedMath.abs(value)));
        byte separatorCount = 0;
        int minDigits = Integer.parseInt(getString(727));
        if (text.length() < minDigits) {
            separatorCount = 0;
        } else {
            // Separators needed: digits / 3, minus one when the count is a multiple of 3. 7 digits
            // give 2 and 6 digits give 1.
            separatorCount = (byte) (text.length() / 3 - (text.length() % 3 != 0 ? 0 : 1));
        }
        text.reverse();
        for (int j = 0; j < separatorCount; j++) {
            try {
                // Each separator is inserted into the reversed digits at 3, 7, 11 and so on, which
                // counts every earlier separator as one character. A failed insert is ignored.
                text.insert(j + j * 3 + 3, getString(726));
            } catch (Exception exception) {
            }
        }

        text.reverse();
        if (value < 0) {
            text.insert(0, "-");
        }
        String formatted;
        // Only the first byte of each character's encoding is stored.
        int length = (formatted = text.toString()).length();
        for (int k = length; k != 0; k--) {
            byte firstByte = formatted.substring(k - 1, k).getBytes()[0];
            GameCanvas.numberChars[k - 1] = firstByte;
        }

        return length;
    }

    /**
     * Decodes a two-byte UTF-8 sequence (lead byte 110xxxxx) into its code point: C3 A9 gives
     * 0xE9. Any other byte is returned as is, so longer sequences are not combined.
     */
    static int readUtf8Char(byte bytes[], int pos) {
        int codePoint;
        int lead;
        if (((lead = bytes[pos] & 0xff) & 0xe0) == 192) {
            codePoint = (lead & 0x1f) << 6 | bytes[pos + 1] & 0xff & 0x3f;
        } else {
            codePoint = lead & 0xff;
        }
        return codePoint;
    }

    /**
     * Counts extra bytes after the lead: 1 for a two-byte lead and 0 otherwise. Callers add 1 for
     * the lead themselves.
     */
    static int utf8ExtraBytes(byte bytes[], int pos) {
        if (((bytes[pos] & 0xff) & 0xe0) == 192) {
            return 1;
        }
        return 0;
    }

    /**
     * Falls back to "EN" when the property is missing or cannot be read.
     */
    static String getLocale() {
        String locale = null;
        try {
            locale = System.getProperty("microedition.locale");
        } catch (Exception exception) {
        }
        if (locale == null) {
            return "EN";
        }
        return locale;
    }

    /**
     * Decodes text textId as UTF-8. An out-of-range index or a decoding failure yields an empty
     * string.
     */
    public static String getString(int textId) {
        try {
            return new String(GameCanvas.textTableBytes, GameCanvas.textTableOffsets[textId], GameCanvas.textTableOffsets[textId + 1] - GameCanvas.textTableOffsets[textId], "UTF-8");
        } catch (Exception exception) {
        }
        return "";
    }

    /**
     * Replaces the first "%t" in the current text buffer with replacement and returns a copy;
     * without a marker the text comes back unchanged. The buffer is copied first because it is
     * rebuilt in place from bufferLength 0.
     */
    static byte[] fillTemplate(byte replacement[]) {
        int restStart = 0;
        byte template[] = copyBuffer();
        GameCanvas.bufferLength = 0;
        for (int i = 0; i < template.length; i++) {
            if (template[i] == 37 && template[i + 1] == 116) {
                GameCanvas.appendBytesRange(template, 0, i - 0);
                GameCanvas.appendBytes(replacement);
                restStart = i + 2;
                break;
            }
        }

        GameCanvas.appendBytesRange(template, restStart, template.length - restStart);
        return copyBuffer();
    }

    /**
     * Returns the smallest number among non-excluded heroes after firstHero. The walk stops at
     * the first hero numbered above 15, and 15 is returned when none qualifies.
     */
    static byte getLowestBall() {
        byte lowest = 15;
        for (Hero hero = GameCanvas.firstHero.next; hero != null && hero.id <= 15; hero = hero.next) {
            if (hero.id <= lowest && !hero.removed) {
                lowest = (byte) hero.id;
            }
        }

        return lowest;
    }

    /**
     * Returns a copy of the given segment, or null when the index is out of range or the segment is
     * empty.
     */
    static byte[] copySegment(int segment) {
        if (segment >= 0 && segment < GameCanvas.segmentCount - 1) {
            int size = 0;
            if ((size = GameCanvas.segmentOffsets[segment + 1] - GameCanvas.segmentOffsets[segment]) == 0) {
                return null;
            }
            byte bytes[] = new byte[size];
            System.arraycopy(GameCanvas.resourceData, getSegmentOffset(segment), bytes, 0, size);
            return bytes;
        } else {
            return null;

        }
    }

    /**
     * The length comes first as a little-endian int from readInt, followed by that many bytes.
     */
    static byte[] readByteArray() {
        byte bytes[] = new byte[readInt()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) readByte();
        }

        return bytes;
    }

    static byte[] loadKeyedBytes(int recordId) {
        return GameCanvas.loadRecord(recordId, "MidnightPool3");
    }

    static byte booleanToByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    /**
     * Returns a copy of text textId's raw bytes, or null on any failure.
     */
    public static byte[] getTextBytes(int textId) {
        try {
            int offset = GameCanvas.textTableOffsets[textId];
            byte bytes[] = new byte[GameCanvas.textTableOffsets[textId + 1] - GameCanvas.textTableOffsets[textId]];
            System.arraycopy(GameCanvas.textTableBytes, offset, bytes, 0, bytes.length);
            return bytes;
        } catch (Exception exception) {
        }
        return null;

    }

    static byte[] copyBuffer() {
        byte copy[] = new byte[GameCanvas.bufferLength];
        System.arraycopy(GameCanvas.textBufferBytes, 0, copy, 0, GameCanvas.bufferLength);
        return copy;
    }

    static void drawTextInItem(int item, int textId) {
        GameCanvas.drawTextBox(item, null, 0, textId, 0, 0, -1);
    }

    /**
     * horizontalAlign values 0/1/2 and verticalAlign values 0/1/2 select the Graphics
     * LEFT/HCENTER/RIGHT and TOP/VCENTER/BOTTOM bits; other values add no bit. A negative palette
     * leaves the palette unchanged. currentFontIndex becomes fontIndex before drawing.
     */
    static boolean drawAlignedBytes(int fontIndex, int palette, byte bytes[], int length, int x, int y, int width, int height, int page, int horizontalAlign, int verticalAlign) {
        int anchor = 0;
        if (horizontalAlign == 0) {
            anchor = 4;
        } else if (horizontalAlign == 1) {
            anchor = 1;
        } else if (horizontalAlign == 2) {
            anchor = 8;
        }
        if (verticalAlign == 0) {
            anchor |= 0x10;
        } else if (verticalAlign == 1) {
            anchor |= 2;
        } else if (verticalAlign == 2) {
            anchor |= 0x20;
        }
        if (palette >= 0) {
            GameCanvas.fonts[fontIndex].setPalette(palette);
        }
        GameCanvas.currentFontIndex = (byte) fontIndex;
        return GameCanvas.drawWrappedBytes(GameCanvas.screenGraphics, GameCanvas.fonts, palette, null, bytes, 0, length, x, y, width, height, page, anchor);
    }

    static boolean halfChallengesCompleted() {
        if (countCompletedChallenges() == 16) {
            return true;
        } else {
            return false;
        }
    }

    static boolean allChallengesCompleted() {
        if (countCompletedChallenges() == 32) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks only at the first count entries and stops at the first match.
     */
    static boolean containsValue(int values[], int count, int value) {
        boolean found = false;
        int j = 0;
        for (; !found & j < count; j++) {
            if (values[j] == value) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Runs the menu with scroll arrows (objects 9 and 10 of layer 51) over the entries in
     * creditsPageStart. stepState 0 is the first-frame setup that startStage arranges. Always
     * returns false.
     */
    static boolean updateCredits() {
        boolean handled = false;
        if (GameCanvas.stepState == 0) {
            GameCanvas.needsRedraw = true;
            GameCanvas.creditsTitle = PoolMidlet.instance.getAppProperty("MIDlet-Name").toUpperCase();
            GameCanvas.beginText(189);
            Effects.appendText(GameCanvas.appVersion);
            GameCanvas.loadLayout(51);
            GameCanvas.creditsTop = layoutItemY(11);
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
            GameCanvas.creditsLineGap = 3;
            GameCanvas.creditsWidth = GameCanvas.screenWidth - 60;
            GameCanvas.creditsHeight = layoutItemHeight(11);
            // creditsHeight is rounded down to a multiple of the row pitch (font height plus
            // creditsLineGap), and moves one more row back if the remainder was under the gap. With
            // height 12, gap 3 and creditsHeight 47, the remainder is 2, giving 45 and then 30.
            int remainder = GameCanvas.creditsHeight % (GameCanvas.fonts[0].getHeight() + GameCanvas.creditsLineGap);
            GameCanvas.creditsHeight -= remainder;
            if (remainder < GameCanvas.creditsLineGap) {
                GameCanvas.creditsHeight -= GameCanvas.fonts[0].getHeight() + GameCanvas.creditsLineGap;
            }
            GameCanvas.creditsPageStart[0] = 188;
            GameCanvas.creditsPage = 0;
        }
        // isMusicPlaying is true only while the player is started, so music restarts only after it
        // has stopped.
        if (!isMusicPlaying() && GameCanvas.musicOn) {
            Effects.playMusic(9);
        }
        GameCanvas.arrowsShown = true;
        GameCanvas.beginScrollArrows(9, 10, 0);
        GameCanvas.endScrollArrows(9, 10, 0);
        int keys = GameCanvas.keyState;
        // 0x900 holds the getKeyMask bits of key -2 and '8', and 0x404 those of key -1 and '2'.
        // Moving forward needs the next creditsPageStart entry to be non-zero and below 282.
        if ((keys & 0x900) != 0) {
            GameCanvas.needsRedraw = true;
            if (GameCanvas.creditsPageStart[GameCanvas.creditsPage + 1] != 0 && GameCanvas.creditsPageStart[GameCanvas.creditsPage + 1] < 282) {
                GameCanvas.creditsPage++;
            }
        } else if ((keys & 0x404) != 0) {
            GameCanvas.needsRedraw = true;
            GameCanvas.creditsPage--;
            if (GameCanvas.creditsPage < 0) {
                GameCanvas.creditsPage = 0;
            }
        }
        // Confirm is the 0x10000 soft key, or in mode 440 key -5, '5' or the 0x8000 soft key.
        // previousScreen holds the mode active before this one, as set by startStage, and with
        // onlineConfirmed the menu returns to it.
        if ((keys & 0x10000) != 0 && !GameCanvas.onlineConfirmed && GameCanvas.previousScreen != 440
                || (keys & 0x10000) != 0 && GameCanvas.onlineConfirmed && GameCanvas.previousScreen == 70
                || (keys & 0xc020) != 0 && GameCanvas.previousScreen == 440) {
            GameCanvas.lineSpacing = GameCanvas.fonts[GameCanvas.currentFontIndex].lineSpacing;
            if (GameCanvas.onlineConfirmed) {
                startStage(GameCanvas.previousScreen);
            } else if (GameCanvas.previousScreen == 440) {
                // sprites[0] is loaded only at the last step of updateBootLoader, and while it
                // is null mode 116 is chosen.
                if (GameCanvas.sprites[0] == null) {
                    startStage(116);
                } else {
                    startStage(50);
                }
            } else {
                startStage(70);
            }
        }
        GameCanvas.endScrollArrows(9, 10, 0);
        if (GameCanvas.creditsPage == 0) {
            GameCanvas.setLayoutItemVisible(51, 9, false);
            GameCanvas.setLayoutItemVisible(51, 10, true);
        } else if (GameCanvas.creditsPageStart[GameCanvas.creditsPage + 1] != 0 && GameCanvas.creditsPageStart[GameCanvas.creditsPage + 1] < 282) {
            GameCanvas.setLayoutItemVisible(51, 9, true);
            GameCanvas.setLayoutItemVisible(51, 10, true);
        } else {
            GameCanvas.setLayoutItemVisible(51, 9, true);
            GameCanvas.setLayoutItemVisible(51, 10, false);
        }
        return handled;
    }

    /**
     * Follows the key sequence in cheatKeySequence. A key in the next mask advances, and any other
     * key restarts the sequence. Completing it sets cheatsEnabled and returns true once, after
     * which the sequence is no longer checked. Only mode == 1 checks the sequence, but
     * cheatMessageTime drops by frameDelta on every call.
     */
    static boolean checkKeySequence(int mode) {
        boolean completed = false;
        if (!GameCanvas.cheatsEnabled && mode == 1) {
            int keys;
            if (((keys = GameCanvas.keyState) & GameCanvas.cheatKeySequence[GameCanvas.cheatKeyStep]) != 0) {
                GameCanvas.cheatKeyStep++;
                if (GameCanvas.cheatKeyStep >= GameCanvas.cheatKeySequence.length) {
                    GameCanvas.cheatsEnabled = true;
                    completed = true;
                }
            } else if (keys != 0) {
                GameCanvas.cheatKeyStep = 0;
            }
        }
        GameCanvas.cheatMessageTime -= GameCanvas.frameDelta;
        return completed;
    }

    static boolean isCameraMoving() {
        if (GameCanvas.cameraY != GameTables.cameraYTargets[GameCanvas.currentSide]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * medals holds three flags per level. Returns true when exactly one of level 5's flags
     * is set in sub-mode 3 with pickIndex 0.
     */
    static boolean hasOneMedalOnStage5() {
        if (GameCanvas.subMode == 3 && GameCanvas.stageIndex == 5 && GameCanvas.pickIndex == 0) {
            int count = 0;
            for (int j = 0; j < 3; j++) {
                if (GameCanvas.medals[GameCanvas.stageIndex * 3 + j]) {
                    count++;
                }
            }

            if (count == 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true when at least one of level 6's three flags is set in sub-mode 3 with pickIndex
     * 0.
     */
    static boolean hasMedalOnStage6() {
        if (GameCanvas.subMode == 3 && GameCanvas.stageIndex == 6 && GameCanvas.pickIndex == 0) {
            int count = 0;
            for (int j = 0; j < 3; j++) {
                if (GameCanvas.medals[GameCanvas.stageIndex * 3 + j]) {
                    count++;
                }
            }

            if (count >= 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * While noticeCount is positive, input is swallowed, except in mode 500 sub-state 0. Skipping
     * is then disabled, and dialogs 1 and 2 close on a 0x4020 or 0x8000 key. The timer gets a turn
     * only otherwise.
     */
    static boolean updatePlayerInput() {
        boolean blocked = false;
        if ((GameCanvas.currentScreen != 500 || GameCanvas.currentScreen == 500 && GameCanvas.stepState != 0) && GameCanvas.noticeCount > 0) {
            GameCanvas.skipAllowed = false;
            GameCanvas.fadeTimer = 16;
            if ((GameCanvas.noticeCloseModes[0] == 1 || GameCanvas.noticeCloseModes[0] == 2) && ((GameCanvas.keyState & 0x4020) != 0 || (GameCanvas.keyState & 0x8000) != 0)) {
                ScreenController.removeNotice(0);
                GameCanvas.fadeTimer = -1;
            }
            blocked = true;
        }
        if (!blocked) {
            blocked = updateTimer();
        }
        return blocked;
    }

    /**
     * Countdown that blocks other input. A negative bubbleTime means no timer, and hasBonus
     * suspends it. While it runs, each frame returns true and sets pendingEvent, timerPhase and
     * timerStep. Once it is at or below 0, a 0x4020 key ends it.
     */
    private static boolean updateTimer() {
        if (GameCanvas.bubbleTime < 0L) {
            return false;
        }
        if (GameCanvas.hasBonus) {
            return false;
        }
        if (GameCanvas.skipAllowed && !GameCanvas.soundMuted && (GameCanvas.keyState & 0x8000) != 0) {
            ScreenController.skipTimer();
        }
        GameCanvas.bubbleTime -= GameCanvas.frameDelta;
        if (GameCanvas.bubbleTime <= 0L && (GameCanvas.keyState & 0x4020) != 0) {
            GameCanvas.bubbleTime = -1L;
            return false;
        }
        GameCanvas.pendingEvent = 0;
        GameCanvas.timerPhase = 2;
        GameCanvas.timerStep = 1;
        return true;
    }

    /**
     * Moves cueBall by cueMoveStep in at most one direction per frame, read from keyState or
     * repeatKeyState and checked in the order +x, -x, +y, -y. A pointer drag then overrides the
     * position. Returns true if anything moved.
     */
    static boolean moveCueBallInHand() {
        boolean moved = false;
        if (!GameCanvas.placingCueBall) {
            return false;
        }
        if ((GameCanvas.keyState & 0x2040) != 0 || (GameCanvas.repeatKeyState & 0x2040) != 0) {
            moved = true;
            GameCanvas.cueBall.moveBy(GameCanvas.cueMoveStep, 0);
            if (GameCanvas.baulkPlacement && GameCanvas.ruleSet == 1) {
                int offset[] = new int[2];
                // With baulkPlacement in rule set 1, the cue ball is held within radius 409600 of
                // (966656, -2342912). 109951162777600 is 409600 << 28, so the scale is 409600 /
                // length in Q14. At length 819200 the scale is 8192, which halves the offset back
                // onto the circle.
                offset[0] = GameCanvas.cueBall.x - 966656;
                offset[1] = GameCanvas.cueBall.y + 2342912;
                int length = 0;
                if ((length = FixedMath.vectorLength(offset)) > 409600) {
                    FixedMath.scaleVector(offset, (int) (109951162777600L / length >> 14));
                    GameCanvas.cueBall.x = offset[0] + 966656;
                    GameCanvas.cueBall.y = offset[1] - 2342912;
                }
                if (GameCanvas.cueBall.x > 1359872) {
                    GameCanvas.cueBall.x = 1359872;
                }
            } else if (GameCanvas.cueBall.x > Hero.RIGHT) {
                GameCanvas.cueBall.x = Hero.RIGHT;
            }
        } else if ((GameCanvas.keyState & 0x1010) != 0 || (GameCanvas.repeatKeyState & 0x1010) != 0) {
            moved = true;
            GameCanvas.cueBall.moveBy(-GameCanvas.cueMoveStep, 0);
            if (GameCanvas.baulkPlacement && GameCanvas.ruleSet == 1) {
                int offset[] = new int[2];
                offset[0] = GameCanvas.cueBall.x - 966656;
                offset[1] = GameCanvas.cueBall.y + 2342912;
                int length = 0;
                if ((length = FixedMath.vectorLength(offset)) > 409600) {
                    FixedMath.scaleVector(offset, (int) (109951162777600L / length >> 14));
                    GameCanvas.cueBall.x = offset[0] + 966656;
                    GameCanvas.cueBall.y = offset[1] - 2342912;
                }
                if (GameCanvas.cueBall.x < 573440) {
                    GameCanvas.cueBall.x = 573440;
                }
            } else if (GameCanvas.cueBall.x < Hero.LEFT) {
                GameCanvas.cueBall.x = Hero.LEFT;
            }
        } else if ((GameCanvas.keyState & 0x404) != 0 || (GameCanvas.repeatKeyState & 0x404) != 0) {
            moved = true;
            GameCanvas.cueBall.moveBy(0, GameCanvas.cueMoveStep);
            if (GameCanvas.baulkPlacement) {
                if (GameCanvas.cueBall.y > -2359296) {
                    GameCanvas.cueBall.y = -2359296;
                }
            } else if (GameCanvas.cueBall.y > Hero.TOP) {
                GameCanvas.cueBall.y = Hero.TOP;
            }
        } else if ((GameCanvas.keyState & 0x900) != 0 || (GameCanvas.repeatKeyState & 0x900) != 0) {
            moved = true;
            GameCanvas.cueBall.moveBy(0, -GameCanvas.cueMoveStep);
            if (GameCanvas.baulkPlacement && GameCanvas.ruleSet == 1) {
                int offset[] = new int[2];
                offset[0] = GameCanvas.cueBall.x - 966656;
                offset[1] = GameCanvas.cueBall.y + 2342912;
                int length = 0;
                if ((length = FixedMath.vectorLength(offset)) > 409600) {
                    FixedMath.scaleVector(offset, (int) (109951162777600L / length >> 14));
                    GameCanvas.cueBall.x = offset[0] + 966656;
                    GameCanvas.cueBall.y = offset[1] - 2342912;
                }
                if (GameCanvas.cueBall.y < -2736128) {
                    GameCanvas.cueBall.y = -2736128;
                }
            } else if (GameCanvas.cueBall.y < Hero.BOTTOM) {
                GameCanvas.cueBall.y = Hero.BOTTOM;
            }
        }
        // Dragging sets the position directly and clamps it to the current mode's rectangle,
        // without the circle limit.
        if (GameCanvas.pointerDragging) {
            moved = true;
            GameCanvas.cueBall.setPosition(GameCanvas.pointerToWorldX(GameCanvas.dragX), GameCanvas.pointerToWorldY(GameCanvas.dragY));
            if (GameCanvas.baulkPlacement && GameCanvas.ruleSet == 1) {
                if (GameCanvas.cueBall.x > 1359872) {
                    GameCanvas.cueBall.x = 1359872;
                }
                if (GameCanvas.cueBall.x < 573440) {
                    GameCanvas.cueBall.x = 573440;
                }
                if (GameCanvas.cueBall.y > Hero.TOP) {
                    GameCanvas.cueBall.y = Hero.TOP;
                }
                if (GameCanvas.cueBall.y < -2736128) {
                    GameCanvas.cueBall.y = -2736128;
                }
            } else {
                if (GameCanvas.cueBall.x > Hero.RIGHT) {
                    GameCanvas.cueBall.x = Hero.RIGHT;
                }
                if (GameCanvas.cueBall.x < Hero.LEFT) {
                    GameCanvas.cueBall.x = Hero.LEFT;
                }
                if (GameCanvas.cueBall.y > Hero.TOP) {
                    GameCanvas.cueBall.y = Hero.TOP;
                }
                if (GameCanvas.cueBall.y < Hero.BOTTOM) {
                    GameCanvas.cueBall.y = Hero.BOTTOM;
                }
            }
        }
        return moved;
    }

    /**
     * Marks heroes as off the table when their ±57344 box lies wholly outside x -98304..1998848 or
     * -y -32768..3424256. The table is scanned up to its first null entry. Returns true when
     * Hero.activeCount is 0 after Hero.step(50).
     */
    static boolean stepRollingBalls() {
        Hero.activeCount = 0;
        Hero.step(50);
        for (int i = 0; i < GameCanvas.heroTable.length; i++) {
            Hero hero;
            if ((hero = GameCanvas.heroTable[i]) == null) {
                break;
            }
            // y is compared negated, so the vertical limits apply to -y.
            if ((hero.x + Hero.RADIUS < -98304 || hero.x - Hero.RADIUS > 1998848 || -hero.y + Hero.RADIUS < -32768 || -hero.y - Hero.RADIUS > 3424256)
                    && !hero.inactive) {
                hero.offTable = true;
                hero.inactive = true;
                hero.moving = false;
            }
        }

        if (GameCanvas.firstHero.mode <= 0 && !GameCanvas.firstHero.inactive) {
            GameCanvas.firstHero.state = 5;
            GameCanvas.firstHero.sprite.setAnimation(5);
        }
        if (Hero.activeCount == 0) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isObjectBallInPlay(Hero hero) {
        if (hero.type == Hero.BALL && !hero.inactive && hero != GameCanvas.firstHero) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks slots 15 down to 0. The first time a hero that is neither potted (pottedPocket) nor
     * inactive leaves the area, its bit is set in exitedMask, and a set bit prevents another
     * report. On x the test fires once the ±57344 box crosses an edge; on y only once the box is
     * wholly past.
     */
    static boolean markBallsLeavingTable() {
        boolean anyExited = false;
        for (int slot = 15; slot >= 0; slot--) {
            Hero hero;
            if ((GameCanvas.exitedMask >> slot & 1) == 0 && GameCanvas.heroTable[slot].pottedPocket == null && !GameCanvas.heroTable[slot].inactive
                    && ((hero = GameCanvas.heroTable[slot]).x - Hero.RADIUS < -98304
                    || hero.x + Hero.RADIUS > 1998848 || -hero.y + Hero.RADIUS < -32768
                    || -hero.y - Hero.RADIUS > 3424256)) {
                if (slot == 0) {
                    GameCanvas.cueBallOut = true;
                    GameCanvas.dirtyFlag = false;
                    // With rule flag 0x1000, slot 0 only raises cueBallOut. Its bit is not set,
                    // so it is checked again on the next call.
                    if ((GameCanvas.matchFlags & 0x1000) != 0) {
                        continue;
                    }
                }
                GameCanvas.exitedMask |= 1 << slot;
                GameCanvas.ballLeftTable = true;
                anyExited = true;
            }
        }

        return anyExited;
    }

    /**
     * Tests the probe in mode 1 and restores mode 0 afterwards. A collision result of 1016 or more
     * counts as placeable.
     */
    static boolean isPlaceable(Hero hero) {
        hero.probe.mode = 1;
        int value = FixedMath.abs(hero.probe.velocity[1]);
        // Above 1769472 the velocity is halved, and the probe is tested at its position and, if
        // that passes, one half step on. The probe then returns to the hero's position and the
        // velocity is doubled back, which clears the lowest bit of odd components.
        if (value > 1769472) {
            FixedMath.setVector(hero.probe.velocity, hero.probe.velocity[0] >> 1, hero.probe.velocity[1] >> 1);
            value = Hero.testCollision(Hero.colliders, 0x400, false, true, false);
            if (value >= 1016) {
                hero.probe.setPosition(hero.probe.x + hero.probe.velocity[0], hero.probe.y + hero.probe.velocity[1]);
                value = Hero.testCollision(Hero.colliders, 0x400, false, true, false);
                hero.probe.setPosition(hero.x, hero.y);
            }
            FixedMath.setVector(hero.probe.velocity, hero.probe.velocity[0] << 1, hero.probe.velocity[1] << 1);
        } else {
            value = Hero.testCollision(Hero.colliders, 0x400, false, true, false);
        }
        hero.probe.mode = 0;
        if (value >= 1016) {
            return true;
        } else {
            return false;
        }
    }

    static boolean hasPendingFlags() {
        if (GameCanvas.pendingFlags != 0 && !GameCanvas.hasBonus) {
            return true;
        } else {
            return false;
        }
    }

    static boolean hasActiveInput() {
        if (countPressedKeys() != 0 && !GameCanvas.hasBonus) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns false when path has no '/' or nothing after the first one, and true otherwise.
     */
    static boolean isResourcePath(String path) {
        int slash = 0;
        slash = path.indexOf("/");
        if (slash < 0) {
            return false;
        }

        String rest = path.substring(slash + 1);
        if (rest == null || rest.equals("")) {
            return false;
        }
        int j = 0;
        for (; j < GameCanvas.languageCodes.length; j++) {
            if (GameCanvas.languageCodes[j] != null && rest.startsWith(GameCanvas.languageCodes[j])) {
                break;
            }
        }

        return true;
    }

    /**
     * Loads a packed resource into resourceData and rebuilds segmentOffsets, replacing whatever was
     * loaded before. Every getSegmentOffset, copySegment and buildObjectLayers call therefore
     * refers to the latest resource. Returns false on any exception.
     */
    static boolean loadResource(String path) {
        Effects.closeResource();
        try {
            GameCanvas.keepAlive();
            // A path starting with '/' is resolved from the root of the application's resources.
            InputStream input = "a".getClass().getResourceAsStream(path);
            GameCanvas.keepAlive();
            int size;
            // little-endian length prefix, then the packed data
            byte data[] = new byte[size = input.read() & 0xff | (input.read() & 0xff) << 8 | (input.read() & 0xff) << 16 | (input.read() & 0xff) << 24];
            new DataInputStream(input).readFully(data, 0, size);
            input.close();
            GameCanvas.resourceData = data;
            GameCanvas.keepAlive();
            GameCanvas.readPos = 0;
            // The table is a two-byte little-endian segment count, followed by one four-byte
            // little-endian offset per segment.
            GameCanvas.segmentCount = GameCanvas.resourceData[GameCanvas.readPos++] & 0xff;
            GameCanvas.segmentCount += (GameCanvas.resourceData[GameCanvas.readPos++] & 0xff) << 8;
            GameCanvas.segmentOffsets = new int[GameCanvas.segmentCount];
            // Stored offsets are relative to the end of the table and are made absolute here. With
            // 3 segments the table ends at 2 + 12 = 14, so a stored 0 becomes 14.
            int tableEnd = 2 + 4 * GameCanvas.segmentCount;
            for (int segment = 0; segment < GameCanvas.segmentCount; segment++) {
                GameCanvas.segmentOffsets[segment] = GameCanvas.resourceData[GameCanvas.readPos++] & 0xff;
                GameCanvas.segmentOffsets[segment] += (GameCanvas.resourceData[GameCanvas.readPos++] & 0xff) << 8;
                GameCanvas.segmentOffsets[segment] += (GameCanvas.resourceData[GameCanvas.readPos++] & 0xff) << 16;
                GameCanvas.segmentOffsets[segment] += (GameCanvas.resourceData[GameCanvas.readPos++] & 0xff) << 24;
                GameCanvas.segmentOffsets[segment] += tableEnd;
            }

            GameCanvas.keepAlive();
            return true;
        } catch (Exception exception) {
        }
        return false;
    }

    static boolean isNonZero(byte value) {
        if (value != 0) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isGameInitialized() {
        return GameCanvas.checkReady();
    }

    /**
     * True while the music player is in the Mobile Media API's STARTED state. A missing player
     * counts as not playing.
     */
    static boolean isMusicPlaying() {
        if (GameCanvas.musicPlayer == null) {
            return false;
        }
        if (GameCanvas.musicPlayer.getState() == Player.STARTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same layout reset as getPageHeight, except that a new id always starts with font 0.
     */
    public static boolean drawText(Graphics graphics, FontData fontList[], FontData font, int textId, int fontIndex, int x, int y, int width, int height, int page, int anchor) {
        if (textId != GameCanvas.lastLayoutId) {
            GameCanvas.wrappedPageCount = 0;
            GameCanvas.lineCount = 0;
            GameCanvas.lastLayoutId = textId;
            GameCanvas.currentFontIndex = 0;
            if (GameCanvas.currentScreen == 290) {
                GameCanvas.lineSpacing = 3;
            } else {
                GameCanvas.lineSpacing = fontList[0].lineSpacing;
            }
            GameCanvas.textPalette = 0;
            GameCanvas.textParamIndex = 0;
        }
        int offset = getTextOffset(textId);
        int length = getTextLength(textId);
        return GameCanvas.drawWrappedBytes(graphics, fontList, -1, font, GameCanvas.textTableBytes, offset, length, x, y, width, height, page, anchor);
    }

    static short[] readShortArray() {
        short values[] = new short[readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) readShort();
        }

        return values;
    }

    static void clearKeyState() {
        GameCanvas.keyCode = 0;
        GameCanvas.keyState = 0;
        GameCanvas.keysReleased = 0;
        GameCanvas.heldKeyState = 0;
        GameCanvas.keyTimer = 0;
        GameCanvas.repeatKeyState = 0;
    }

    /**
     * Builds 59 layers from segments 0..58 of whichever resource was loaded last;
     * updateBootLoader calls it right after "/interf". Each record becomes a short[]: [0] is the
     * type, [1] and [2] are little-endian shorts, and the record's values follow from index 3.
     */
    private static void buildObjectLayers() {
        GameCanvas.screenLayouts = new short[59][][];
        for (int layer = 0; layer < 59; layer++) {
            byte[] data = GameCanvas.resourceData;
            int size = getSegmentSize(0 + layer);
            int offset;
            int end = (offset = getSegmentOffset(0 + layer)) + size;
            int count = 0;
            GameCanvas.screenLayouts[layer] = null;
            // first pass counts the records: 7 header bytes, a value count, then 2 bytes per value
            while (offset < end) {
                count++;
                offset += 7;
                offset += 2 * (data[offset] & 0xff);
                offset++;
            }
            GameCanvas.screenLayouts[layer] = new short[count][];
            offset = getSegmentOffset(0 + layer);
            count = 0;
            while (offset < end) {
                // Types 0 and 1 get an array one longer than their value count. Other types get
                // three plus the count.
                if ((data[offset] & 0xff) != 0 && (data[offset] & 0xff) != 1) {
                    GameCanvas.screenLayouts[layer][count] = new short[3 + (data[offset + 7] & 0xff)];
                } else {
                    GameCanvas.screenLayouts[layer][count] = new short[3 + (data[offset + 7] & 0xff) + 1 + 1 - 4];
                }
                GameCanvas.screenLayouts[layer][count][0] = (short) (data[offset++] & 0xff);
                // Bytes 1 and 2 of each record are skipped.
                offset += 2;
                GameCanvas.screenLayouts[layer][count][1] = (short) ((data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8));
                GameCanvas.screenLayouts[layer][count][2] = (short) ((data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8));
                byte valueCount = data[offset++];
                for (int i = 0; i < valueCount; i++) {
                    // Type 0 keeps values up to index 7 and type 1 up to index 9. Further values
                    // are skipped two bytes at a time.
                    if (((GameCanvas.screenLayouts[layer][count][0] == 0) && (3 + i > 7))
                            || ((GameCanvas.screenLayouts[layer][count][0] == 1) && (3 + i > 9))) {
                        offset += 2;
                    } else {
                        GameCanvas.screenLayouts[layer][count][3 + i] = (short) ((data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8));
                        // For type 0, when value 5 is non-negative and value 4 is -2 or -3, value
                        // 5 is tagged with 0x200 or 0x400. layoutItemState removes the tag again.
                        if ((GameCanvas.screenLayouts[layer][count][0] == 0) && (3 + i == 5)
                                && GameCanvas.screenLayouts[layer][count][5] >= 0 && GameCanvas.screenLayouts[layer][count][4] < 0) {
                            if (GameCanvas.screenLayouts[layer][count][4] == -2) {
                                GameCanvas.screenLayouts[layer][count][5] |= 0x200;
                            } else if (GameCanvas.screenLayouts[layer][count][4] == -3) {
                                GameCanvas.screenLayouts[layer][count][5] |= 0x400;
                            }
                        }
                    }
                }
                count++;
            }
        }
    }

    public static void resetCurrentLayout() {
        GameCanvas.resetLayout(GameCanvas.layout);
    }

    static void drawTextPageInItem(int item, int textId, int page) {
        GameCanvas.drawTextBoxPage(item, null, 0, textId, 0, 0, -1, page);
    }

    static void drawObjectBox(int item, int dx, int dy, boolean toBuffer) {
        boolean usesBuffer = GameCanvas.layout[item][10] != 0;
        if (usesBuffer && toBuffer || !usesBuffer && !toBuffer) {
            // the colour is stored as separate bytes in the object row
            int color = GameCanvas.layout[item][5] & 0xff;
            // Columns 5..8 are joined most significant first: 0xFF, 0x20, 0x40, 0x80 give
            // 0xFF204080. Column 10 selects the back buffer over the screen, and the box is drawn
            // only on the pass whose flag matches it.
            color = (color << 8) + (GameCanvas.layout[item][6] & 0xff);
            color = (color << 8) + (GameCanvas.layout[item][7] & 0xff);
            color = (color << 8) + (GameCanvas.layout[item][8] & 0xff);
            FontData.drawBox(usesBuffer ? GameCanvas.bufferGraphics : GameCanvas.screenGraphics, layoutItemX(item) + dx, layoutItemY(item) + dy,
                    GameCanvas.layout[item][3], GameCanvas.layout[item][4], color, true);
        }
    }

    static void drawScrollingName(int item, byte bytes[], int length, int mode, int x) {
        GameCanvas.drawTextObject(item, bytes, length, -1, 0, 0, mode, 0, x);
    }

    /**
     * Writes value 5 of records firstItem and secondItem. For variant == 0 they get 1 and 2 (5 and
     * 6 when the toggles are on); otherwise 3 and 4 (7 and 8). None carries the 0x200 or 0x400 tag,
     * so layoutItemState returns them unchanged.
     */
    public static void setToggleStates(int number, int firstItem, int secondItem, int variant) {
        if (variant == 0) {
            GameCanvas.screenLayouts[number][firstItem][5] = (short) (GameCanvas.firstToggleOn ? 5 : 1);
            GameCanvas.screenLayouts[number][secondItem][5] = (short) (GameCanvas.secondToggleOn ? 6 : 2);
        } else {
            GameCanvas.screenLayouts[number][firstItem][5] = (short) (GameCanvas.thirdToggleOn ? 7 : 3);
            GameCanvas.screenLayouts[number][secondItem][5] = (short) (GameCanvas.fourthToggleOn ? 8 : 4);
        }
    }

    /**
     * Draws the soft-key labels, texts left and right (-1 for none). The text's y is one font
     * height plus 4 pixels above the bottom edge.
     */
    static void showSoftKeys(int left, int right) {
        GameCanvas.messageSticky = false;
        GameCanvas.messageBlink = false;
        GameCanvas.drawSoftKeyLabels(left, right, GameCanvas.screenHeight - GameCanvas.fonts[0].getHeight() - 1 - 3);
    }

    static void clearMenuFlags() {
        GameCanvas.hiddenCount = 0;
        for (int i = 0; i < 100; i++) {
            GameCanvas.menuItemFlags[i] = 0;
        }
    }

    /**
     * Leaves selectedIndex unchanged when id is not among menuItemIds.
     */
    static void selectMenuId(int id) {
        for (int j = 0; j < GameCanvas.menuItemIds.length; j++) {
            if (GameCanvas.menuItemIds[j] == id) {
                GameCanvas.selectedIndex = j;
                return;
            }
        }
    }

    static void setItemFlags(int id, int flag) {
        GameCanvas.setMenuItemFlag(null, id, flag);
    }

    /**
     * Counts hidden items (flag bit 1) among the first ids.length entries of menuItemFlags.
     */
    static void countHiddenItems(int ids[]) {
        GameCanvas.hiddenCount = 0;
        for (int j = 0; j < ids.length; j++) {
            if ((GameCanvas.menuItemFlags[j] & 1) != 0) {
                GameCanvas.hiddenCount++;
            }
        }
    }

    static void setMenuItems(int ids[], int firstSlot) {
        GameCanvas.setMenu(ids, firstSlot, -1);
    }

    /**
     * Keeps selectedIndex inside the window of visibleItemCount rows starting at scrollOffset. With
     * visibleItemCount 0 or less, moving down leaves the window alone.
     */
    static void updateScrollWindow() {
        if (GameCanvas.selectedIndex < GameCanvas.scrollOffset) {
            GameCanvas.scrollOffset = GameCanvas.selectedIndex;
            return;
        }
        if (GameCanvas.visibleItemCount > 0 && GameCanvas.selectedIndex >= GameCanvas.scrollOffset + GameCanvas.visibleItemCount) {
            GameCanvas.scrollOffset = GameCanvas.selectedIndex - (GameCanvas.visibleItemCount - 1);
            // Hidden items (flag bit 1) take no row, so the window start moves back one for each
            // hidden item inside it.
            for (int index = GameCanvas.selectedIndex - 1; index >= GameCanvas.scrollOffset && GameCanvas.scrollOffset > 0; index--) {
                if ((GameCanvas.menuItemFlags[index] & 1) != 0) {
                    GameCanvas.scrollOffset--;
                }
            }
        }
    }

    /**
     * Draws rows from menuFirstLayer, and a negative visibleItemCount shows every item. Flag bit 1
     * hides an item without using a row, bit 2 appends the number in the upper 16 bits, and bit 8
     * leaves the row empty.
     */
    static void drawMenuItems() {
        int rows = GameCanvas.visibleItemCount >= 0 ? GameCanvas.visibleItemCount : GameCanvas.menuItemIds.length;
        int item = GameCanvas.menuFirstLayer;
        for (int k = 0; k < GameCanvas.menuItemIds.length - GameCanvas.scrollOffset && item < GameCanvas.menuFirstLayer + rows; k++) {
            int index = GameCanvas.scrollOffset + k;
            if ((GameCanvas.menuItemFlags[index] & 1) != 0) {
                continue;
            }
            GameCanvas.beginText(GameCanvas.menuItemIds[index]);
            if ((GameCanvas.menuItemFlags[index] & 2) != 0) {
                Effects.appendText(" ");
                GameCanvas.appendText(GameCanvas.menuItemFlags[index] >> 16);
            }
            if ((GameCanvas.menuItemFlags[index] & 8) == 0) {
                if (index == GameCanvas.selectedIndex && (GameCanvas.currentScreen == 130 || GameCanvas.currentScreen == 710 && GameCanvas.selectionActive || GameCanvas.currentScreen == 260 || GameCanvas.currentScreen == 170 || GameCanvas.currentScreen == 180 || GameCanvas.currentScreen == 360)) {
                    if (GameCanvas.currentScreen == 70 && GameCanvas.subMode == 5 && item == 7) {
                        item = 8;
                    }
                    GameCanvas.drawItemText(item, GameCanvas.textBufferBytes, GameCanvas.bufferLength, 1);
                } else {
                    // In mode 70 sub-mode 5, row 7 is passed over and drawing continues at row 8.
                    if (GameCanvas.currentScreen == 70 && GameCanvas.subMode == 5 && item == 7) {
                        item = 8;
                    }
                    GameCanvas.drawItemText(item, GameCanvas.textBufferBytes, GameCanvas.bufferLength, 0);
                }
            }
            item++;
        }

    }

    /**
     * Each FontData loads from resourceData before the next loadResource replaces it. Palettes are
     * built for all but the last of frameCount. Ends by entering mode 10.
     */
    public static void loadAssets() {
        GameCanvas.bufferImage = Image.createImage(240, 460);
        GameCanvas.bufferGraphics = GameCanvas.bufferImage.getGraphics();
        FontData.init();
        FixedMath.init();
        loadResource("/i");
        GameCanvas.splashSprite = new FontData();
        GameCanvas.splashSprite.load(GameCanvas.resourceData, getSegmentOffset(0));
        Effects.closeResource();
        if (Config.useSecondBuffer) {
            GameCanvas.secondBufferImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.secondBufferGraphics = GameCanvas.secondBufferImage.getGraphics();
        }
        Effects.applyLanguage(GameCanvas.languageIndex);
        loadResource("/f");
        GameCanvas.fonts[0] = new FontData();
        GameCanvas.fonts[0].load(GameCanvas.resourceData, getSegmentOffset(1));
        for (int frame = 0; frame < GameCanvas.fonts[0].frameCount - 1; frame++) {
            GameCanvas.fonts[0].prepareFrame(frame, 0, -1, -1);
        }

        GameCanvas.fonts[0].finishLoad();
        GameCanvas.messageHeight = GameCanvas.fonts[0].getHeight();
        Effects.closeResource();
        startStage(10);
    }

    /**
     * Leaves the splash once its dialog has finished and 5000 ms have passed since it began. The
     * start time is pulled back if the clock reads earlier, so a clock set back restarts the wait
     * rather than stalling it. splashSprite is unloaded before mode 25.
     */
    static void updateSplash() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.splashAnimation = new Dialog(GameCanvas.splashSprite, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
            GameCanvas.splashAnimation.flags |= 0x100000;
            GameCanvas.splashStartTime = System.currentTimeMillis();
            GameCanvas.stepState = 10;
        }
        long now;
        if ((now = System.currentTimeMillis()) < GameCanvas.splashStartTime) {
            GameCanvas.splashStartTime = now;
        }
        if (GameCanvas.splashAnimation.isFinished()) {
            if (now - GameCanvas.splashStartTime < 5000L) {
                return;
            }
            if (GameCanvas.splashSprite != null) {
                GameCanvas.splashSprite.release();
                GameCanvas.splashSprite = null;
            }
            startStage(25);
        }
    }

    static void drawSplash() {
        GameCanvas.screenGraphics.setColor(0);
        FontData.fillArea(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.splashAnimation.update();
        GameCanvas.splashAnimation.draw(GameCanvas.screenGraphics);
    }

    /**
     * Runs one loading step per call across steps 0..28, and steps with no case do nothing. Step 4
     * must come before step 21, which edits screenLayouts[35]. After the last step, mode 40 starts
     * and music and sound follow the saved settings.
     */
    public static void updateBootLoader() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadStep = 0;
            GameCanvas.loadStepCount = 29;
            GameCanvas.redrawLevel++;
            GameCanvas.stepState = 10;
        }
        switch (GameCanvas.loadStep) {
            case 0:
                FixedMath.reset();
                loadResource("/menu");
                for (int slot = 0; slot < 13; slot++) {
                    if (slot == 1 || slot == 2 || slot == 3 || slot == 7 || slot == 5) {
                        GameCanvas.sprites[slot] = new FontData();
                        GameCanvas.sprites[slot].load(GameCanvas.resourceData, getSegmentOffset(slot));
                        for (int frame = 0; frame < GameCanvas.sprites[slot].frameCount; frame++) {
                            GameCanvas.sprites[slot].prepareFrame(frame, 0, -1, -1);
                        }

                        GameCanvas.sprites[slot].finishLoad();
                    }
                }

                Effects.closeResource();
                break;

            case 4:
                loadResource("/interf");
                buildObjectLayers();
                Effects.closeResource();
                break;

            case 6:
                GameCanvas.appVersion = PoolMidlet.instance.getAppProperty("MIDlet-Version");
                // An absent or empty MIDlet-Version becomes "0.0.0".
                if (GameCanvas.appVersion == null || GameCanvas.appVersion.length() == 0) {
                    GameCanvas.appVersion = "0.0.0";
                }
                Effects.loadSettings();
                Effects.loadProgress();
                Effects.loadScores();
                break;

            case 12:
                loadResource("/s");
                break;

            case 13:
                Effects.loadSound(5);
                Effects.loadSound(0);
                Effects.loadSound(3);
                Effects.loadSound(4);
                break;

            case 14:
                Effects.loadSound(1);
                break;

            case 15:
                Effects.loadSound(2);
                Effects.loadSound(7);
                break;

            case 16:
                Effects.loadSound(9);
                break;

            case 18:
                Effects.loadSound(15);
                Effects.loadSound(16);
                break;

            case 19:
                Effects.loadSound(17);
                break;

            case 20:
                Effects.closeResource();
                break;

            case 21:
                if ("1".equals(((MIDlet) PoolMidlet.instance).getAppProperty("IAP-EnableIAP"))) {
                    try {
                        GameCanvas.premiumEnabled = BillingManager.isAvailable();
                    } catch (Exception exception) {
                        GameCanvas.premiumEnabled = false;
                    }
                } else {
                    GameCanvas.premiumEnabled = false;
                }
                if (GameCanvas.premiumEnabled) {
                    // With billing available, shop entries 1 and 4, and 2 and 5, trade prices and
                    // icons.
                    GameCanvas.shopItems = GameCanvas.shopItemsB;
                    int swap = GameTables.shopPrices[1];
                    GameTables.shopPrices[1] = GameTables.shopPrices[4];
                    GameTables.shopPrices[4] = swap;
                    swap = GameTables.shopPrices[2];
                    GameTables.shopPrices[2] = GameTables.shopPrices[5];
                    GameTables.shopPrices[5] = swap;
                    swap = GameTables.shopIcons[1];
                    GameTables.shopIcons[1] = GameTables.shopIcons[4];
                    GameTables.shopIcons[4] = swap;
                    swap = GameTables.shopIcons[2];
                    GameTables.shopIcons[2] = GameTables.shopIcons[5];
                    GameTables.shopIcons[5] = swap;
                } else {
                    GameCanvas.shopItems = GameCanvas.shopItemsA;
                    GameCanvas.shopCategoryCount = 4;
                    // The spacing is taken from object 24's x before the swap: with objects 20 and
                    // 24 at x 10 and 100 it is 30. Object 23 then takes object 24's position,
                    // objects 21 and 22 move to 40 and 70, and object 24 is hidden.
                    int spacing = (GameCanvas.screenLayouts[35][24][1] - GameCanvas.screenLayouts[35][20][1]) / (GameCanvas.shopCategoryCount - 1);
                    short tmp = GameCanvas.screenLayouts[35][24][1];
                    GameCanvas.screenLayouts[35][24][1] = GameCanvas.screenLayouts[35][23][1];
                    GameCanvas.screenLayouts[35][23][1] = tmp;
                    tmp = GameCanvas.screenLayouts[35][24][2];
                    GameCanvas.screenLayouts[35][24][2] = GameCanvas.screenLayouts[35][23][2];
                    GameCanvas.screenLayouts[35][23][2] = tmp;
                    for (int i = 1; i < GameCanvas.shopCategoryCount - 1; i++) {
                        GameCanvas.screenLayouts[35][20 + i][1] = (short) (GameCanvas.screenLayouts[35][20][1] + spacing * i);
                    }

                    GameCanvas.setLayoutItemVisible(35, 24, false);
                    GameCanvas.setLayoutItemVisible(35, 17, false);
                }
                break;

            case 28:
                loadResource("/menu_2");
                GameCanvas.sprites[0] = new FontData();
                GameCanvas.sprites[0].load(GameCanvas.resourceData, getSegmentOffset(0));
                Effects.closeResource();
                break;
        }
        GameCanvas.loadStep++;
        if (GameCanvas.loadStep >= GameCanvas.loadStepCount) {
            startStage(40);
            GameCanvas.soundChanged = true;
            GameCanvas.musicOn = GameCanvas.savedMusic != 0;
            GameCanvas.sfxOn = GameCanvas.savedSfx != 0;
        }
    }

    /**
     * Shows arrow items up and down of layout number pressed while their key is held: up and
     * down keys for mode 0, left and right for mode 1.
     */
    static void updateArrows(int number, int up, int down, int mode) {
        GameCanvas.screenLayouts[number][up][5] = (short) ((GameCanvas.heldKeyState & (mode == 0 ? 0x404 : 0x1010)) != 0 ? 1 : 0);
        GameCanvas.screenLayouts[number][down][5] = (short) ((GameCanvas.heldKeyState & (mode == 0 ? 0x900 : 0x2040)) != 0 ? 1 : 0);
    }

    /**
     * True while the message bubble covers the match.
     */
    static boolean isMessageOpen() {
        return GameCanvas.bubbleTime > 0L;
    }

    /**
     * True while notices or a message hold the match's input, so the soft keys do nothing.
     */
    static boolean isSoftKeyLocked() {
        return GameCanvas.noticeCount > 0 || GameCanvas.bubbleTime >= 0L;
    }

    static void refreshScreen() {
        Effects.repaintAll();
    }
}
