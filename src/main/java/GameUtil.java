import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameUtil {
    /**
     * Gives one bit per key so several held keys fit in one int mask; unrecognised codes give 0.
     * Digits '0'..'9' take bits 0..9.
     */
    static int getKeyMask(int key) {
        switch (key) {
            case 48: // '0'
                return 1;
            case 49: // '1'
                return 2;
            case 50: // '2'
                return 4;
            case 51: // '3'
                return 8;
            case 52: // '4'
                return 16;
            case 53: // '5'
                return 32;
            case 54: // '6'
                return 64;
            case 55: // '7'
                return 128;
            case 56: // '8'
                return 256;
            case 57: // '9'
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
            case 35: // '#'
                return 0x80000;
            case 42: // '*'
                return 0x40000;
            case 255:
                return 0x20000;
            case 11: // '\013'
                return 0x200000;
        }
        return 0;
    }

    /**
     * Column 1 of the object row, or 0 for a negative index. drawObjectBox adds it to the x
     * coordinate.
     */
    static int getSpriteWidth(int i2) {
        if (i2 < 0) {
            return 0;
        }
        return GameCanvas.layout[i2][1];
    }

    /**
     * Column 2 of the object row, or 0 for a negative index. drawObjectBox adds it to the y
     * coordinate.
     */
    static int getSpriteHeight(int i2) {
        if (i2 < 0) {
            return 0;
        }
        return GameCanvas.layout[i2][2];
    }

    /**
     * Returns value 5 of a type 0 record with the 0x200 or 0x400 tag from buildObjectLayers
     * removed, or -1 for any other type.
     */
    static int getCellFlags(int i2, int i3) {
        if (GameCanvas.screenLayouts[i2][i3][0] == 0) {
            if ((GameCanvas.screenLayouts[i2][i3][5] & 0x200) != 0) {
                return GameCanvas.screenLayouts[i2][i3][5] & 0xfffffdff;
            }
            if ((GameCanvas.screenLayouts[i2][i3][5] & 0x400) != 0) {
                return GameCanvas.screenLayouts[i2][i3][5] & 0xfffffbff;
            }
            return GameCanvas.screenLayouts[i2][i3][5];
        }
        return -1;
    }

    static int getValueA(int i2) {
        return GameCanvas.getObjectSpriteIndex(-1, i2);
    }

    static int getValueB(int i2) {
        return GameCanvas.getObjectAnim(-1, i2);
    }

    static int getSlotValue(int i2, int i3) {
        return GameCanvas.pageCountAt(i2, i3, -1);
    }

    static int getSelectedIndex() {
        return GameCanvas.selectedIndex;
    }

    static int getVisibleCount() {
        return GameCanvas.visibleItemCount;
    }

    static int getCursorPos() {
        return GameCanvas.scrollOffset;
    }

    static int getUnitCost(int i2) {
        return GameCanvas.keyMap[i2];
    }

    static int countUnlockedLevels() {
        int i2 = 0;
        for (int i3 = 0; i3 < 10; i3++) {
            if (GameCanvas.stageUnlocked[i3]) {
                i2++;
            }
        }
        return i2;
    }

    static int nextIndex(int i2) {
        return i2 + 1;
    }

    /**
     * Counts cells of the 4 × 8 slotGrid whose low two bits equal 2, so isMode32 is true only when
     * all 32 cells qualify.
     */
    private static int countCompletedSlots() {
        int i2 = 0;
        for (int i3 = 0; i3 < 4; i3++) {
            for (int i4 = 0; i4 < 8; i4++) {
                if ((GameCanvas.itemStates[i3][i4] & 3) == 2) {
                    i2++;
                }
            }
        }
        return i2;
    }

    static int getStatByte(int i2) {
        return GameCanvas.moveCosts[i2];
    }

    /**
     * Tries layer 56 objects 21, 26 and 32 in turn as the layout box for dialog i2. Returns the
     * index of the first whose layout ends with lineIndex at most 1, or 3 when none does.
     */
    static int findFirstFit(int i2) {
        int ai[] = {21, 26, 32};
        Effects.setNumber(0, GameCanvas.noticeValues[i2]);
        byte abyte0[] = GameCanvas.noticeTexts[i2];
        int i3 = 0;
        GameCanvas.currentFontIndex = 0;
        int i4;
        do {
            int i5 = ai[i3];
            int i6 = GameCanvas.getObjectSpriteIndex(56, i5);
            int i7 = GameCanvas.getObjectAnim(56, i5);
            if ((i4 = layoutText(GameCanvas.fonts, null, abyte0, 0, abyte0.length, GameCanvas.currentFontIndex, i6, i7)) > 1) {
                i3++;
            }
        } while (i4 > 1 && i3 <= 2);
        return i3;
    }

    /**
     * Switches to mode kind, keeping the previous mode in lastButton. modeSub 0 makes the new mode
     * run its setup branch on its next update. Input state is cleared so a key held during the
     * switch does not act in the new mode. Returns kind.
     */
    public static int startStage(int kind) {
        GameCanvas.difficulty3 = 0;
        GameCanvas.previousScreen = GameCanvas.currentScreen;
        GameCanvas.currentScreen = kind;
        GameCanvas.stepState = 0;
        GameCanvas.redrawLevel = 5;
        GameCanvas.savedTime = GameCanvas.lastFrameTime;
        resetCounters();
        GameCanvas.idleCounter = 1;
        return kind;
    }

    /**
     * Returns the level limit only when aiLevels for the current player is -1, the menu is open,
     * input is enabled, and subMode is neither 4 nor 5. Otherwise returns 100.
     */
    static int getTimeLimit() {
        if (GameCanvas.sideControllers[GameCanvas.currentSide] == -1 && GameCanvas.inMenu && GameCanvas.inputEnabled && GameCanvas.subMode != 4 && GameCanvas.subMode != 5) {
            return GameTables.timeLimits[GameCanvas.currentLevel];
        }
        return 100;
    }

    /**
     * Outside mode 1, counts the set bits 0..16 of bitmask. In mode 1 the bitmask is ignored and
     * heroes 0..15 are counted when their y is at most anchors[2].y, excluding cursorUnit.
     */
    static int countVisibleSprites() {
        int i2 = 0;
        for (int i3 = 0; i3 <= 16; i3++) {
            if ((GameCanvas.bitmask >> i3 & 1) != 0 && GameCanvas.ruleSet != 1) {
                i2++;
                continue;
            }
            if (i3 < 16 && GameCanvas.ruleSet == 1 && GameCanvas.heroTable[i3].y <= GameCanvas.anchors[2].y && GameCanvas.heroTable[i3] != GameCanvas.firstHero) {
                i2++;
            }
        }

        return i2;
    }

    /**
     * Fills the next data row as a chain node: [0] hero, [1] and [2] two-int vectors copied in or
     * set to (0,0) when null, [3] parent node, [4] precomputed result. Vector arrays are allocated
     * only on a row's first use and reused after. Returns the row index.
     */
    static int addEffectNode(Hero hero, int ai[], int ai1[], int ai2[], Object aobj[]) {
        Object aobj1[] = GameCanvas.dataRows[GameCanvas.dataCount];
        aobj1[0] = hero;
        if (aobj1[1] == null) {
            aobj1[1] = new int[2];
        }
        if (ai != null) {
            FixedMath.copyVector((int[]) aobj1[1], ai);
        } else {
            FixedMath.setVector((int[]) aobj1[1], 0, 0);
        }
        if (aobj1[2] == null) {
            aobj1[2] = new int[2];
        }
        if (ai1 != null) {
            FixedMath.copyVector((int[]) aobj1[2], ai1);
        } else {
            FixedMath.setVector((int[]) aobj1[2], 0, 0);
        }
        aobj1[4] = ai2;
        aobj1[3] = aobj;
        return GameCanvas.dataCount++;
    }

    /**
     * Adds a three-int track whose slot 0 is data row i2. computeTrackVolume fills slots 1 and 2.
     */
    static int addTrack(int i2) {
        GameCanvas.frameDelays[GameCanvas.frameDelayCount * 3 + 0] = i2;
        return GameCanvas.frameDelayCount++;
    }

    /**
     * Memoised gain for one node of a chain linked through slot 3, kept in slot 4 as {gain,
     * accumulated length, factor}. The chain must end in a node whose slot 4 is already filled, as
     * addEffectNode allows through its ai2 argument, because that array supplies the starting
     * values. Values are Q14 fixed point, with 0x4000 being 1.0.
     */
    private static int computeNodeGain(Object aobj[]) {
        if (aobj[4] != null) {
            return ((int[]) aobj[4])[0];
        }
        // The result array goes into slot 4 before the recursion. A second visit to this node,
        // even through a cycle in the slot-3 chain, therefore reads the cached gain, which is
        // still 0, instead of recursing again.
        int ai[] = new int[4];
        aobj[4] = ai;
        Object aobj1[] = (Object[]) aobj[3];
        ai[0] = computeNodeGain(aobj1);
        // A zero parent gain ends the chain's contribution. This node stores gain 0 and its
        // vectors are never examined.
        if (ai[0] == 0) {
            ai[0] = 0;
            return 0;
        }
        int ai1[] = (int[]) aobj1[4];
        Object obj = null;
        Object obj1 = null;
        Object obj2 = null;
        int ai2[] = FixedMath.cloneVector((int[]) aobj[2]);
        Hero hero = (Hero) aobj1[0];
        int ai3[] = FixedMath.cloneVector((int[]) aobj1[2]);
        ai[1] = FixedMath.vectorLength(ai2);
        ai[2] = ai1[2];
        FixedMath.normalizeVector(ai2);
        FixedMath.normalizeVector(ai3);
        // The cosine defaults to 1.0 and keeps that value when the parent's direction is the zero
        // vector.
        int i3 = 0x4000;
        if (hero.type == 8) {
            // (x << 28) / 8192 >> 14 divides by 0.5 in Q14, so a type 8 hero in the parent doubles
            // the factor: 3000 becomes 6000.
            ai[2] = (int) (((long) ai1[2] << 28) / 8192L >> 14);
        } else if (hero.type == 1) {
            // For a type 1 parent, the two normalised directions are compared by dot product. A
            // cosine of zero or less means the path turned back, and the node gets gain 0.
            if (ai3[0] != 0 || ai3[1] != 0) {
                i3 = FixedMath.dot(ai2, ai3);
            }
            if (i3 <= 0) {
                ai[0] = 0;
                return 0;
            }
            // The factor is divided by the cosine and the gain is multiplied by it. At cosine 8192
            // (0.5), a gain of 16384 becomes 8192 and the factor doubles.
            ai[2] = (int) (((long) ai[2] << 28) / i3 >> 14);
            ai[0] = (int) ((long) ai1[0] * (long) i3 >> 14);
        }
        ai[2] = Hero.combine(ai[2], ai[1]);
        ai[1] += ai1[1];
        // A combined factor above 32768 (2.0 in Q14) zeroes the gain. The factor and length are
        // still stored.
        if (ai[2] > 32768) {
            ai[0] = 0;
        }
        aobj[4] = ai;
        return ai[0];
    }

    /**
     * Returns the gain of track i2. frameDelays holds three ints per track: [0] is the data row
     * from addTrack, [1] the gain before rule modifiers, and [2] the rule multiplier. The result
     * is the Q14 product of [1] and [2]. It is 0 when the gain is zero, below the level minimum,
     * or cancelled by rule flag 0x10.
     */
    static int computeTrackVolume(int i2) {
        Object aobj[] = (Object[]) (GameCanvas.dataRows[GameCanvas.frameDelays[i2 * 3 + 0]])[3];
        Hero hero = (Hero) aobj[0];
        Object obj = null;
        GameCanvas.frameDelays[i2 * 3 + 1] = computeNodeGain(GameCanvas.dataRows[GameCanvas.frameDelays[i2 * 3 + 0]]);
        if (GameCanvas.frameDelays[i2 * 3 + 1] == 0) {
            GameCanvas.frameDelays[i2 * 3 + 2] = 0;
            return 0;
        }
        // levelStats holds 14 ints per entry, chosen by the current player's defense value. Entry
        // 6 is the minimum gain below which the track is silenced.
        if (GameCanvas.frameDelays[i2 * 3 + 1] < GameCanvas.levelStats[GameCanvas.defense[GameCanvas.currentSide] * 14 + 6]) {
            GameCanvas.frameDelays[i2 * 3 + 2] = 0;
            return 0;
        }
        int i3 = 0;
        int i4 = -1;
        int i5 = 0;
        Object obj1 = GameCanvas.dataRows[GameCanvas.frameDelays[i2 * 3 + 0]];
        // pairCount is cleared before this walk. The walk calls applyMove once for each
        // neighbouring pair in which both heroes are present, starting with the parent's hero.
        GameCanvas.pairCount = 0;
        for (; obj1 != null; obj1 = ((Object[]) obj1)[3]) {
            Hero hero2 = (Hero) ((Object[]) obj1)[0];
            i5 += FixedMath.vectorLength((int[]) ((Object[]) obj1)[2]);
            // i4 starts at -1, so it ends as the node count minus one.
            i4++;
            if (hero2.type == 8) {
                i3 = 1;
            }
            if (hero != null && hero2 != null) {
                // When the current hero is not type 1, the previous hero stays the one carried to
                // the next pair. Otherwise the current hero is passed first and carried on.
                if (hero2.type != 1) {
                    GameCanvas.applyMove(hero, hero2);
                    hero2 = hero;
                } else {
                    GameCanvas.applyMove(hero2, hero);
                }
            }
            hero = hero2;
        }

        GameCanvas.resetPath();
        // An elapsedMillis of -1 makes updateTimer return false at once, because it ignores
        // negative values.
        GameCanvas.errorCode = -1;
        GameCanvas.fallbackScreenId = -1;
        GameCanvas.bubbleTime = -1L;
        // The rule multiplier starts at 1.0. Flag 8 quadruples it and skips every other rule.
        // Otherwise each matching flag or mode halves it, 0x20 quarters it, and 0x10 without 0x20
        // silences the track.
        GameCanvas.frameDelays[i2 * 3 + 2] = 0x4000;
        if ((GameCanvas.matchFlags & 8) != 0) {
            GameCanvas.frameDelays[i2 * 3 + 2] <<= 2;
        } else {
            if ((GameCanvas.matchFlags & 0x40) != 0) {
                GameCanvas.frameDelays[i2 * 3 + 2] >>= 1;
            }
            // Halving applies when neither flag 0x2000 nor mode 2 is set. In mode 2 it applies
            // only when neither 0x2000 nor 0x20000 is set.
            if ((GameCanvas.matchFlags & 0x2000) != 0 || GameCanvas.ruleSet == 2) {
                if ((GameCanvas.matchFlags & 0x2000) == 0 && (GameCanvas.matchFlags & 0x20000) == 0 && GameCanvas.ruleSet == 2) {
                    GameCanvas.frameDelays[i2 * 3 + 2] >>= 1;
                }
            } else {
                GameCanvas.frameDelays[i2 * 3 + 2] >>= 1;
            }
            if ((GameCanvas.matchFlags & 0x40000) != 0 || (GameCanvas.matchFlags & 0x4000) != 0) {
                GameCanvas.frameDelays[i2 * 3 + 2] >>= 1;
            }
            if ((GameCanvas.matchFlags & 2) != 0) {
                GameCanvas.frameDelays[i2 * 3 + 2] >>= 1;
            }
            if ((GameCanvas.matchFlags & 0x20) != 0) {
                GameCanvas.frameDelays[i2 * 3 + 2] >>= 2;
            } else if ((GameCanvas.matchFlags & 0x10) != 0) {
                GameCanvas.frameDelays[i2 * 3 + 2] = 0;
                return 0;
            }
        }
        // A type 8 hero anywhere along the chain halves the gain.
        if (i3 != 0) {
            GameCanvas.frameDelays[i2 * 3 + 1] = (int) ((long) GameCanvas.frameDelays[i2 * 3 + 1] * 8192L >> 14);
        }
        // Length penalty: the gain is scaled by 1 - i5 / (8 × screenHeight), with i5 read as Q14.
        // With screenHeight 320 and i5 = 640 << 14, the fraction is 4096 (0.25), so the gain keeps
        // 0.75 of its value.
        if (i5 > 0) {
            GameCanvas.frameDelays[i2 * 3 + 1] = (int) ((long) GameCanvas.frameDelays[i2 * 3 + 1] * ((long) 0x4000 - (long) (int) ((long) ((long) i5 << 28) / (long) (GameCanvas.screenHeight << 3 << 14) >> 14)) >> 14);
        }
        // 4398046511104 is 1 << 42, so the factor is 0x4000 / (i4 - 1) in Q14. With four nodes, i4
        // is 3 and the gain is halved.
        if (i4 > 1) {
            GameCanvas.frameDelays[i2 * 3 + 1] = (int) ((long) GameCanvas.frameDelays[i2 * 3 + 1] * (long) (int) (4398046511104L / (long) (i4 - 1 << 14) >> 14) >> 14);
        }
        int i6 = GameCanvas.frameDelays[i2 * 3 + 1];
        // Multiplies by each modifier slot from index 2 up. With three ints per track, only the
        // rule multiplier applies.
        for (int i7 = 2; i7 < 3; i7++) {
            i6 = (int) ((long) i6 * (long) GameCanvas.frameDelays[i2 * 3 + i7] >> 14);
        }

        return i6;
    }

    /**
     * Scales by levelStats entry 2 and adds a random share of entry 5. (random & 0x3ff) << 14 >>
     * 10 is a Q14 fraction from 0 to 16368, so the added amount stays just under all of entry 5.
     */
    static int clampVolume(int i2) {
        i2 = (int) ((long) i2 * (long) GameCanvas.levelStats[GameCanvas.defense[GameCanvas.currentSide] * 14 + 2] >> 14) + (int) ((long) GameCanvas.levelStats[GameCanvas.defense[GameCanvas.currentSide] * 14 + 5] * (long) ((FixedMath.random() & 0x3ff) << 14 >> 10) >> 14);
        // A negative result becomes 819, and anything above 0x4000 is capped, so the result lies
        // in 0..0x4000. An exact 0 passes through.
        if (i2 < 0) {
            i2 = 819;
        } else if (i2 > 0x4000) {
            i2 = 0x4000;
        }
        return i2;
    }

    /**
     * ballisticTable rows hold 6 values. rowIndex picks the row and i2 the column, 0..5.
     */
    static int getHitboxValue(int i2) {
        return GameCanvas.ballisticTable[GameCanvas.ballisticSet][i2 + GameCanvas.rowIndex * 6];
    }

    static int getHitboxCount() {
        return GameCanvas.ballisticTable[GameCanvas.ballisticSet].length / 6;
    }

    /**
     * Counts bits 0..29 of pendingFlags; bits 30 and 31 are not counted.
     */
    static int countActiveFlags() {
        int i2 = 0;
        for (int i3 = 0; i3 < 30; i3++) {
            if ((GameCanvas.pendingFlags & 1 << i3) != 0) {
                i2++;
            }
        }
        return i2;
    }

    /**
     * Only slot 0 is inspected. If it holds an id, returns 1 and sets noSelection to 0; otherwise
     * returns 0 with noSelection at -1.
     */
    static int countPressedKeys() {
        GameCanvas.noSelection = -1;
        int i2 = 0;
        for (int i3 = 0; i3 < 1; i3++) {
            if (GameCanvas.slotIds[0] != -1) {
                i2++;
                GameCanvas.noSelection = 0;
            }
        }
        return i2;
    }

    /**
     * Valid indices run from 0 to segmentCount - 2, because the last offset only marks where the
     * previous segment ends. Other indices give -1.
     */
    static int getLevelOffset(int i2) {
        if (i2 >= 0 && i2 < GameCanvas.segmentCount - 1) {
            return GameCanvas.segmentOffsets[i2];
        } else {
            return -1;
        }
    }

    private static int getLevelSize(int i2) {
        if (i2 >= 0 && i2 < GameCanvas.segmentCount - 1) {
            return GameCanvas.segmentOffsets[i2 + 1] - GameCanvas.segmentOffsets[i2];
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
    static int readIntAt(byte abyte0[], int i2) {
        return (abyte0[i2] & 0xff) << 24 | (abyte0[i2 + 1] & 0xff) << 16 | (abyte0[i2 + 2] & 0xff) << 8 | abyte0[i2 + 3] & 0xff;
    }

    /**
     * Pulses from colour i3 toward i4 over i2 animTicks, so i2 must not be 0. The weight is |sin|
     * rescaled by 255 >> 12, and each channel moves by (target - start) * weight >> 8. Even full
     * weight stops short: red going from 0 toward 255 reaches 254.
     */
    static int blendColor(int i2, int i3, int i4) {
        int i5 = FixedMath.sin(GameCanvas.tickCount % i2 * 4096 / i2);
        i5 = FixedMath.abs(i5) * 255 >> 12;
        int i6 = i3 >> 16 & 0xff;
        int i7 = i3 >> 8 & 0xff;
        int i8 = i3 & 0xff;
        int i9 = i6 + (((i4 >> 16 & 0xff) - i6) * i5 >> 8) & 0xff;
        int i10 = i7 + (((i4 >> 8 & 0xff) - i7) * i5 >> 8) & 0xff;
        int i11 = i8 + (((i4 & 0xff) - i8) * i5 >> 8) & 0xff;
        return i9 << 16 | i10 << 8 | i11;
    }

    /**
     * particleIds is an offset table into resourceBytes, so text i2 spans particleIds[i2] to
     * particleIds[i2 + 1].
     */
    static int getTextOffset(int i2) {
        return GameCanvas.particleIds[i2];
    }

    static int getTextLength(int i2) {
        return GameCanvas.particleIds[i2 + 1] - GameCanvas.particleIds[i2];
    }

    /**
     * Lays out the whole range page by page and returns GameCanvas.lineIndex afterwards. Each
     * wrapText call stops after page i8. The next call resumes one past the end of the line
     * recorded for the current page's first line.
     */
    public static int layoutText(FontData fontdata[], FontData resources, byte abyte0[], int i2, int i3, int i4, int i5, int i6) {
        // lastLayoutId becomes 0, so a later getLineOffset or drawText for any other id starts a
        // fresh layout.
        GameCanvas.lineIndex = 0;
        GameCanvas.lineCount = 0;
        GameCanvas.lastLayoutId = 0;
        GameCanvas.currentFontIndex = 0;
        GameCanvas.lineSpacing = fontdata[0].lineSpacing;
        GameCanvas.textAlign = 0;
        GameCanvas.textStyle = 0;
        int i8 = 0;
        do {
            int i7 = GameCanvas.lineIndex != 0 ? GameCanvas.lineEnds[GameCanvas.pageFirstLines[GameCanvas.lineIndex]] + 1 : i2;
            wrapText(fontdata, abyte0, i7, GameCanvas.lineIndex == 0 ? i3 : i2 + i3 - i7, i5, i6, i8);
            i8++;
        } while (GameCanvas.pageStarts[GameCanvas.lineIndex] < i2 + i3);

        return GameCanvas.lineIndex;
    }

    /**
     * Returns the height of page i6 of text i2, laying out further only when page i6 is not yet
     * reached. The layout is reused while i2 equals lastLayoutId; a different id restarts it with
     * font i3.
     */
    public static int getLineOffset(FontData fontdata[], FontData resources, int i2, int i3, int i4, int i5, int i6) {
        if (i2 != GameCanvas.lastLayoutId) {
            GameCanvas.lineIndex = 0;
            GameCanvas.lineCount = 0;
            GameCanvas.lastLayoutId = i2;
            GameCanvas.currentFontIndex = (byte) i3;
            // Mode 290 uses a fixed line spacing of 3 instead of the font's.
            if (GameCanvas.currentScreen == 290) {
                GameCanvas.lineSpacing = 3;
            } else {
                GameCanvas.lineSpacing = fontdata[i3].lineSpacing;
            }
            GameCanvas.textAlign = 0;
            GameCanvas.textStyle = 0;
        }
        if (i6 >= GameCanvas.lineIndex) {
            int i7 = getTextOffset(i2);
            int i8 = getTextLength(i2);
            int i9 = GameCanvas.lineIndex != 0 ? GameCanvas.lineEnds[GameCanvas.pageFirstLines[GameCanvas.lineIndex]] + 1 : i7;
            int i10 = GameCanvas.lineIndex != 0 ? i7 + i8 - i9 : i8;
            wrapText(fontdata, GameCanvas.resourceBytes, i9, i10, i4, i5, i6);
        }
        return GameCanvas.pageHeights[i6];
    }

    /**
     * Breaks the bytes [i2, i2 + i3) into lines no wider than i4 and pages no taller than i5. It
     * fills the per-line arrays (lineEnds, lineWidths, lineFonts) and the per-page arrays
     * (pageStarts, pageFirstLines, pageHeights, pageWidths, and the font, align and style each
     * page starts with). It resumes from the current lineCount and lineIndex, and returns early
     * once lineIndex passes i6, so callers lay out only the pages they need.
     */
    public static int wrapText(FontData fontdata[], byte abyte0[], int i2, int i3, int i4, int i5, int i6) {
        int i7 = 0;
        int i8 = i2 + i3;
        int i9 = 0;
        int i10 = 0;
        byte byte0 = 0;
        byte byte1 = 0;
        int i11 = 0;
        // These hold the font, align and style at the start of the current line. If that line is
        // pushed onto a new page, the page starts with them.
        byte byte2 = GameCanvas.currentFontIndex;
        byte byte3 = GameCanvas.textAlign;
        byte byte4 = GameCanvas.textStyle;
        boolean flag = false;
        boolean flag1 = false;
        int i12 = getLineHeight(fontdata[GameCanvas.currentFontIndex]);
        // Only the first line of a layout initialises page 0. flag1 marks that the next finished
        // line opens its page.
        if (GameCanvas.lineCount == 0) {
            GameCanvas.lineWidths[0] = 0;
            GameCanvas.pageStarts[0] = 0;
            GameCanvas.pageFirstLines[0] = 0;
            GameCanvas.pageFonts[0] = byte2;
            GameCanvas.pageStyles[0] = 0;
            GameCanvas.lineFonts[0] = byte2;
            GameCanvas.pageAligns[0] = byte3;
            flag1 = true;
        }
        // utf8CharLength gives the extra bytes of a two-byte sequence, so the step is 2 for those
        // and 1 otherwise.
        for (int i13 = i2; i13 < i8; i13 += utf8CharLength(abyte0, i13), i13++) {
            int i14;
            if ((i14 = readUtf8Char(abyte0, i13)) > 32) {
                if (i14 == 37) {
                    // '%' starts a formatting code, optionally preceded by a repeat count
                    i13++;
                    int j = abyte0[i13] & 0xff;
                    // i16 stays -1 when no digits follow the '%'. Otherwise it is the decimal
                    // count, for example 12 for "%12n".
                    int i16 = -1;
                    for (; j >= 48 && j <= 57; j = abyte0[i13] & 0xff) {
                        if (i16 < 0) {
                            i16 = 0;
                        }
                        i16 = i16 * 10 + (j - 48);
                        i13++;
                    }

                    // A count makes the layout use that many '0' glyph widths in place of the
                    // value.
                    for (int l = 0; l < i16; l++) {
                        int j2 = FontData.charToGlyph(48) & 0xff;
                        i2 = getGlyphLeft(fontdata[GameCanvas.currentFontIndex], j2);
                        GameCanvas.lineWidths[GameCanvas.lineCount] += getGlyphWidth(fontdata[GameCanvas.currentFontIndex], j2) - i2 + fontdata[GameCanvas.currentFontIndex].charSpacing[1];
                    }

                    int k;
                    // 'n' without a count measures the current parameter formatted by
                    // formatThousands. With or without a count it consumes one parameter, since
                    // textStyle serves as the parameter index.
                    if ((k = abyte0[i13] & 0xff) == 110) {
                        if (i16 == -1) {
                            int k1 = formatThousands(GameCanvas.textParams[GameCanvas.textStyle]);
                            for (int l1 = 0; l1 < k1; l1++) {
                                int i15 = FontData.charToGlyph(GameCanvas.numberChars[l1]) & 0xff;
                                i2 = getGlyphLeft(fontdata[GameCanvas.currentFontIndex], i15);
                                GameCanvas.lineWidths[GameCanvas.lineCount] += getGlyphWidth(fontdata[GameCanvas.currentFontIndex], i15) - i2 + fontdata[GameCanvas.currentFontIndex].charSpacing[1];
                            }

                        }
                        GameCanvas.textStyle++;
                    } else if (k != 116) {
                        // 't' matches no branch and adds no width. 'i' followed by digits skips
                        // the digits without consuming a parameter, while a bare 'i' consumes one.
                        if (k == 105) {
                            if (i13 + 1 < i8 && abyte0[i13 + 1] != 10 && abyte0[i13 + 1] >= 48 && abyte0[i13 + 1] <= 57) {
                                for (i13++; i13 + 1 < i8 && abyte0[i13 + 1] != 10 && abyte0[i13 + 1] >= 48 && abyte0[i13 + 1] <= 57; i13++) {
                                    ;
                                }
                            } else {
                                GameCanvas.textStyle++;
                            }
                        } else if (k == 102) {
                            int i1;
                            // 'f' plus digits switches to that font if the index exists, and
                            // resets textAlign. The line's font rises to the tallest used on the
                            // line, which sets the line height.
                            for (i1 = abyte0[++i13] - 48; i13 + 1 < i8 && abyte0[i13 + 1] != 10 && abyte0[i13 + 1] >= 48 && abyte0[i13 + 1] <= 57; i1 = i1 * 10 + abyte0[i13] - 48) {
                                i13++;
                            }

                            if (i1 < fontdata.length) {
                                i12 = getLineHeight(fontdata[i1]);
                                if (i12 > getLineHeight(fontdata[GameCanvas.lineFonts[GameCanvas.lineCount]])) {
                                    GameCanvas.lineFonts[GameCanvas.lineCount] = (byte) i1;
                                }
                                GameCanvas.currentFontIndex = (byte) i1;
                                GameCanvas.textAlign = 0;
                            }
                        } else if (k == 112) {
                            // 'p' plus one digit selects a palette in textAlign. It is ignored
                            // unless the digit is below the font's paletteCount.
                            int j1 = abyte0[++i13] - 48;
                            if (j1 < fontdata[GameCanvas.currentFontIndex].frameCount) {
                                GameCanvas.textAlign = (byte) j1;
                            }
                        } else if (k == 106) {
                            // 'j' closes the line and the page right after the code. A new page
                            // starts carrying the current font, align and style, and a new line
                            // opens only if text remains.
                            i13++;
                            GameCanvas.lineEnds[GameCanvas.lineCount] = i13;
                            GameCanvas.lineWidths[GameCanvas.lineCount] = i10;
                            GameCanvas.lineFonts[GameCanvas.lineCount] = byte0;
                            GameCanvas.textStyle = byte1;
                            GameCanvas.lineWidths[GameCanvas.lineCount] -= fontdata[GameCanvas.currentFontIndex].charSpacing[1];
                            if (flag1) {
                                GameCanvas.pageHeights[GameCanvas.lineIndex] = fontdata[GameCanvas.lineFonts[GameCanvas.lineCount]].lineHeights[0] & 0xff;
                            } else {
                                GameCanvas.pageHeights[GameCanvas.lineIndex] += GameCanvas.lineSpacing + (fontdata[GameCanvas.lineFonts[GameCanvas.lineCount]].lineHeights[0] & 0xff);
                            }
                            Effects.nextPage();
                            GameCanvas.pageStarts[GameCanvas.lineIndex] = GameCanvas.lineEnds[GameCanvas.lineCount] + 1;
                            GameCanvas.pageFirstLines[GameCanvas.lineIndex] = GameCanvas.lineCount + 1;
                            GameCanvas.pageStyles[GameCanvas.lineIndex] = GameCanvas.textStyle;
                            GameCanvas.pageFonts[GameCanvas.lineIndex] = GameCanvas.currentFontIndex;
                            GameCanvas.pageAligns[GameCanvas.lineIndex] = GameCanvas.textAlign;
                            flag1 = true;
                            if (i13 < i8 - 1) {
                                Effects.nextLine();
                                GameCanvas.lineWidths[GameCanvas.lineCount] = 0;
                                GameCanvas.lineFonts[GameCanvas.lineCount] = GameCanvas.currentFontIndex;
                                i9 = 0;
                            }
                            if (i6 < GameCanvas.lineIndex) {
                                return i13;
                            }

                            byte2 = GameCanvas.currentFontIndex;
                            byte3 = GameCanvas.textAlign;
                            byte4 = GameCanvas.textStyle;
                        } else if (k == 37) {
                            // '%%' is a literal percent sign and is measured as one glyph.
                            int j1 = FontData.charToGlyph(k) & 0xff;
                            i2 = getGlyphLeft(fontdata[GameCanvas.currentFontIndex], j1);
                            GameCanvas.lineWidths[GameCanvas.lineCount] += getGlyphWidth(fontdata[GameCanvas.currentFontIndex], j1) - i2 + fontdata[GameCanvas.currentFontIndex].charSpacing[1];
                        }
                    }
                } else if (i14 == 92 && (abyte0[i13 + 1] & 0xff) == 110) {
                    // A backslash followed by 'n' ends the line like a newline byte, and the 'n'
                    // is consumed.
                    GameCanvas.lineEnds[GameCanvas.lineCount] = ++i13;
                    flag = true;
                } else {
                    int k1 = FontData.charToGlyph(i14) & 0xff;
                    i2 = getGlyphLeft(fontdata[GameCanvas.currentFontIndex], k1);
                    GameCanvas.lineWidths[GameCanvas.lineCount] += getGlyphWidth(fontdata[GameCanvas.currentFontIndex], k1) - i2 + fontdata[GameCanvas.currentFontIndex].charSpacing[1];
                }
                // Overflow rolls back to the last space. Width, line font and parameter index
                // return to their values before that space, and scanning resumes after it. A line
                // with no space yet keeps growing past i4.
                if (GameCanvas.lineWidths[GameCanvas.lineCount] > i4 && i9 > 0) {
                    GameCanvas.lineEnds[GameCanvas.lineCount] = i9;
                    GameCanvas.lineWidths[GameCanvas.lineCount] = i10;
                    GameCanvas.lineFonts[GameCanvas.lineCount] = byte0;
                    GameCanvas.textStyle = byte1;
                    i13 = i9;
                    flag = true;
                }
            } else if (i14 == 32) {
                // The break candidate is recorded before the space width is added, so a break here
                // drops the space. Glyph 0 supplies the space width.
                i9 = i13;
                i10 = GameCanvas.lineWidths[GameCanvas.lineCount];
                byte0 = GameCanvas.lineFonts[GameCanvas.lineCount];
                byte1 = GameCanvas.textStyle;
                GameCanvas.lineWidths[GameCanvas.lineCount] += getGlyphWidth(fontdata[GameCanvas.currentFontIndex], 0) + fontdata[GameCanvas.currentFontIndex].charSpacing[1];
            } else if (i14 == 10) {
                GameCanvas.lineEnds[GameCanvas.lineCount] = i13;
                flag = true;
            }
            int j3 = utf8CharLength(abyte0, i13);
            // The last character of the range ends the line even without a newline.
            if (i13 + j3 == i8 - 1) {
                GameCanvas.lineEnds[GameCanvas.lineCount] = i8;
                flag = true;
            }

            if (flag) {
                // Every glyph added its trailing charSpacing[1], so the one after the last glyph
                // is removed.
                GameCanvas.lineWidths[GameCanvas.lineCount] -= fontdata[GameCanvas.currentFontIndex].charSpacing[1];
                if (flag1) {
                    GameCanvas.pageHeights[GameCanvas.lineIndex] = i12;
                    GameCanvas.pageWidths[GameCanvas.lineIndex] = GameCanvas.lineWidths[GameCanvas.lineCount];
                    flag1 = false;
                } else {
                    int k3 = GameCanvas.lineSpacing + i12;
                    GameCanvas.pageHeights[GameCanvas.lineIndex] += k3;
                    // A line that would push the page past i5 starts a new page instead. That page
                    // begins after the previous line, with the font, align and style the line
                    // started with.
                    if (GameCanvas.pageHeights[GameCanvas.lineIndex] > i5) {
                        GameCanvas.pageHeights[GameCanvas.lineIndex] -= k3;
                        Effects.nextPage();
                        GameCanvas.pageStarts[GameCanvas.lineIndex] = GameCanvas.lineEnds[GameCanvas.lineCount - 1] + 1;
                        GameCanvas.pageFirstLines[GameCanvas.lineIndex] = GameCanvas.lineCount;
                        GameCanvas.pageHeights[GameCanvas.lineIndex] = i12;
                        GameCanvas.pageWidths[GameCanvas.lineIndex] = GameCanvas.lineWidths[GameCanvas.lineCount];
                        GameCanvas.pageStyles[GameCanvas.lineIndex] = byte4;
                        GameCanvas.pageFonts[GameCanvas.lineIndex] = byte2;
                        GameCanvas.pageAligns[GameCanvas.lineIndex] = byte3;
                    } else if (GameCanvas.lineWidths[GameCanvas.lineCount] > GameCanvas.pageWidths[GameCanvas.lineIndex]) {
                        GameCanvas.pageWidths[GameCanvas.lineIndex] = GameCanvas.lineWidths[GameCanvas.lineCount];
                    }
                }
                // A new line opens only while characters remain, so the range never ends on an
                // empty line.
                if (i13 + j3 < i8 - 1) {
                    Effects.nextLine();
                    GameCanvas.lineWidths[GameCanvas.lineCount] = 0;
                    GameCanvas.lineFonts[GameCanvas.lineCount] = GameCanvas.currentFontIndex;
                    i9 = 0;
                }
                if (i6 < GameCanvas.lineIndex) {
                    return i13;
                }

                byte2 = GameCanvas.currentFontIndex;
                byte3 = GameCanvas.textAlign;
                byte4 = GameCanvas.textStyle;
                flag = false;
            }
        }

        // A closing page entry starts at the range end. layoutText stops once pageStarts at the
        // current index reaches the end.
        Effects.nextPage();
        GameCanvas.pageStarts[GameCanvas.lineIndex] = i8;
        GameCanvas.pageFirstLines[GameCanvas.lineIndex] = GameCanvas.lineCount + 1;
        return i2 + i3;
    }

    static int getGlyphWidth(FontData resources, int i2) {
        byte byte0 = 0;
        int ai[] = new int[4];
        byte0 = 0;
        byte byte1 = 0;
        resources.getFrameRect(ai, i2, byte0, byte1, 0);
        int i3;
        return (i3 = ai[2] - ai[0]) + byte0;
    }

    static int getGlyphLeft(FontData resources, int i2) {
        byte byte0 = 0;
        int ai[] = new int[4];
        byte byte1 = 0;
        byte byte2 = 0;
        resources.getFrameRect(ai, i2, byte0, byte1, byte2);
        return ai[0];
    }

    static int getLineHeight(FontData resources) {
        byte byte0 = 0;
        int i2;
        return (i2 = resources.lineHeights[0] & 0xff) + byte0;
    }

    /**
     * lineCount and textStyle are reset first so widths start at line 0.
     */
    static int measureText(FontData resources, int i2) {
        int i3 = getTextOffset(i2);
        int i4 = getTextLength(i2);
        GameCanvas.lineCount = 0;
        GameCanvas.textStyle = 0;
        return measureText(resources, GameCanvas.resourceBytes, i3, i4);
    }

    /**
     * Returns FontData.measuredHeight as left by the last measureText call.
     */
    static int getSpaceWidth(FontData resources) {
        return FontData.measuredHeight;
    }

    /**
     * Single-font measure. Each newline stores the finished line's width, moves to the next line,
     * and adds lineSpacing plus line height to FontData.measuredHeight. Returns the width of the
     * last line only, without its trailing charSpacing[1].
     */
    static int measureText(FontData resources, byte abyte0[], int i2, int i3) {
        FontData.measuredHeight = resources.lineHeights[0] & 0xff;
        int i4 = 0;
        int i5 = i2 + i3;
        for (int i6 = i2; i6 < i5; i6++) {
            int j;
            if ((j = readUtf8Char(abyte0, i6)) > 32) {
                int k = j;
                k = FontData.charToGlyph(k) & 0xff;
                int i7 = getGlyphLeft(resources, k);
                i4 += getGlyphWidth(resources, k) - i7 + resources.charSpacing[1];
                i6 += utf8CharLength(abyte0, i6);
                continue;
            }
            if (j == 32) {
                i4 += (resources.spaceWidths[0] & 0xff) + resources.charSpacing[1];
            } else if (j == 10) {
                GameCanvas.lineWidths[GameCanvas.lineCount] = i4 - resources.charSpacing[1];
                Effects.nextLine();
                i4 = 0;
                FontData.measuredHeight += resources.lineSpacing + (resources.lineHeights[0] & 0xff);
            }
        }

        GameCanvas.lineWidths[GameCanvas.lineCount] = i4 - resources.charSpacing[1];
        return GameCanvas.lineWidths[GameCanvas.lineCount];
    }

    /**
     * Formats i2 with string 726 as a separator every three digits, once the digit count reaches
     * the minimum in string 727. The characters are stored as bytes in numberChars and their count
     * is returned. String 727 must hold a decimal integer, because Integer.parseInt throws
     * otherwise and nothing here catches it.
     */
    static int formatThousands(int i2) {
        StringBuffer stringbuffer = new StringBuffer(String.valueOf(FixedMath.abs(i2)));
        byte byte0 = 0;
        int i3 = Integer.parseInt(getString(727));
        if (stringbuffer.length() < i3) {
            byte0 = 0;
        } else {
            // Separators needed: digits / 3, minus one when the count is a multiple of 3. 7 digits
            // give 2 and 6 digits give 1.
            byte0 = (byte) (stringbuffer.length() / 3 - (stringbuffer.length() % 3 != 0 ? 0 : 1));
        }
        stringbuffer.reverse();
        for (int j = 0; j < byte0; j++) {
            try {
                // Each separator is inserted into the reversed digits at 3, 7, 11 and so on, which
                // counts every earlier separator as one character. A failed insert is ignored.
                stringbuffer.insert(j + j * 3 + 3, getString(726));
            } catch (Exception exception) {
            }
        }

        stringbuffer.reverse();
        if (i2 < 0) {
            stringbuffer.insert(0, "-");
        }
        String s;
        // Only the first byte of each character's encoding is stored.
        int l = (s = stringbuffer.toString()).length();
        for (int k = l; k != 0; k--) {
            byte byte1 = s.substring(k - 1, k).getBytes()[0];
            GameCanvas.numberChars[k - 1] = byte1;
        }

        return l;
    }

    /**
     * Decodes a two-byte UTF-8 sequence (lead byte 110xxxxx) into its code point: C3 A9 gives
     * 0xE9. Any other byte is returned as is, so longer sequences are not combined.
     */
    static int readUtf8Char(byte abyte0[], int i2) {
        int i3;
        int j;
        if (((j = abyte0[i2] & 0xff) & 0xe0) == 192) {
            i3 = (j & 0x1f) << 6 | abyte0[i2 + 1] & 0xff & 0x3f;
        } else {
            i3 = j & 0xff;
        }
        return i3;
    }

    /**
     * Counts extra bytes after the lead: 1 for a two-byte lead and 0 otherwise. Callers add 1 for
     * the lead themselves.
     */
    static int utf8CharLength(byte abyte0[], int i2) {
        int j;
        if (((j = abyte0[i2] & 0xff) & 0xe0) == 192) {
            return 1;
        }
        return 0;
    }

    /**
     * Falls back to "EN" when the property is missing or cannot be read.
     */
    static String getLocale() {
        String s = null;
        try {
            s = System.getProperty("microedition.locale");
        } catch (Exception exception) {
        }
        if (s == null) {
            return "EN";
        }
        return s;
    }

    /**
     * Decodes text i2 as UTF-8. An out-of-range index or a decoding failure yields an empty
     * string.
     */
    public static String getString(int i2) {
        try {
            return new String(GameCanvas.resourceBytes, GameCanvas.particleIds[i2], GameCanvas.particleIds[i2 + 1] - GameCanvas.particleIds[i2], "UTF-8");
        } catch (Exception exception) {
        }
        return "";
    }

    /**
     * Replaces the first "%t" in the current text buffer with abyte0 and returns a copy; without a
     * marker the text comes back unchanged. The buffer is copied first because it is rebuilt in
     * place from bufferLength 0.
     */
    static byte[] fillTemplate(byte abyte0[]) {
        int i3 = 0;
        byte abyte1[] = copyBuffer();
        GameCanvas.bufferLength = 0;
        for (int i2 = 0; i2 < abyte1.length; i2++) {
            if (abyte1[i2] == 37 && abyte1[i2 + 1] == 116) {
                GameCanvas.appendBytesRange(abyte1, 0, i2 - 0);
                GameCanvas.appendBytes(abyte0);
                i3 = i2 + 2;
                break;
            }
        }

        GameCanvas.appendBytesRange(abyte1, i3, abyte1.length - i3);
        return copyBuffer();
    }

    /**
     * Returns the smallest number among non-excluded heroes after cursorUnit. The walk stops at
     * the first hero numbered above 15, and 15 is returned when none qualifies.
     */
    static byte getMinPriority() {
        byte byte0 = 15;
        for (Hero hero = GameCanvas.firstHero.next; hero != null && hero.id <= 15; hero = hero.next) {
            if (hero.id <= byte0 && !hero.removed) {
                byte0 = (byte) hero.id;
            }
        }

        return byte0;
    }

    /**
     * Returns a copy of segment i2, or null when the index is out of range or the segment is
     * empty.
     */
    static byte[] getLevelBytes(int i2) {
        if (i2 >= 0 && i2 < GameCanvas.segmentCount - 1) {
            int j = 0;
            if ((j = GameCanvas.segmentOffsets[i2 + 1] - GameCanvas.segmentOffsets[i2]) == 0) {
                return null;
            }
            byte abyte0[] = new byte[j];
            System.arraycopy(GameCanvas.resourceData, getLevelOffset(i2), abyte0, 0, j);
            return abyte0;
        } else {
            return null;

        }
    }

    /**
     * The length comes first as a little-endian int from readInt, followed by that many bytes.
     */
    static byte[] readByteArray() {
        byte abyte0[] = new byte[readInt()];
        for (int i2 = 0; i2 < abyte0.length; i2++) {
            abyte0[i2] = (byte) readByte();
        }

        return abyte0;
    }

    static byte[] loadKeyedBytes(int i2) {
        return GameCanvas.loadRecord(i2, "MidnightPool3");
    }

    static byte booleanToByte(boolean flag) {
        return (byte) (flag ? 1 : 0);
    }

    /**
     * Returns a copy of text i2's raw bytes, or null on any failure.
     */
    public static byte[] getSegmentBytes(int i2) {
        try {
            int j = GameCanvas.particleIds[i2];
            byte abyte0[] = new byte[GameCanvas.particleIds[i2 + 1] - GameCanvas.particleIds[i2]];
            System.arraycopy(GameCanvas.resourceBytes, j, abyte0, 0, abyte0.length);
            return abyte0;
        } catch (Exception exception) {
        }
        return null;

    }

    static byte[] copyBuffer() {
        byte abyte0[] = new byte[GameCanvas.bufferLength];
        System.arraycopy(GameCanvas.bufferBytes2, 0, abyte0, 0, GameCanvas.bufferLength);
        return abyte0;
    }

    static void playAnim(int i2, int i3) {
        GameCanvas.drawTextBox(i2, null, 0, i3, 0, 0, -1);
    }

    /**
     * i9 values 0/1/2 and i10 values 0/1/2 select the Graphics LEFT/HCENTER/RIGHT and
     * TOP/VCENTER/BOTTOM bits; other values add no bit. A negative i2 leaves the palette
     * unchanged. currentFontIndex becomes i1 before drawing.
     */
    static boolean initSprite(int i1, int i2, byte abyte0[], int i3, int i4, int i5, int i6, int i7, int i8, int i9, int i10) {
        int i11 = 0;
        if (i9 == 0) {
            i11 = 4;
        } else if (i9 == 1) {
            i11 = 1;
        } else if (i9 == 2) {
            i11 = 8;
        }
        if (i10 == 0) {
            i11 |= 0x10;
        } else if (i10 == 1) {
            i11 |= 2;
        } else if (i10 == 2) {
            i11 |= 0x20;
        }
        if (i2 >= 0) {
            GameCanvas.fonts[i1].setFrame(i2);
        }
        GameCanvas.currentFontIndex = (byte) i1;
        return GameCanvas.drawWrappedBytes(GameCanvas.screenGraphics, GameCanvas.fonts, i2, null, abyte0, 0, i3, i4, i5, i6, i7, i8, i11);
    }

    static boolean isMode16() {
        if (countCompletedSlots() == 16) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isMode32() {
        if (countCompletedSlots() == 32) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks only at the first i2 entries and stops at the first match.
     */
    static boolean containsValue(int ai[], int i2, int i3) {
        boolean flag = false;
        int j = 0;
        for (; !flag & j < i2; j++) {
            if (ai[j] == i3) {
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Runs the menu with scroll arrows (objects 9 and 10 of layer 51) over the entries in bulletX.
     * modeSub 0 is the first-frame setup that startStage arranges. Always returns false.
     */
    static boolean updateMainMenu() {
        boolean flag = false;
        if (GameCanvas.stepState == 0) {
            GameCanvas.needsRedraw = true;
            GameCanvas.creditsTitle = ((MIDlet) PoolMidlet.instance).getAppProperty("MIDlet-Name").toUpperCase();
            GameCanvas.beginText(189);
            Effects.appendText(GameCanvas.appVersion);
            GameCanvas.loadLayout(51);
            GameCanvas.creditsTop = getSpriteHeight(11);
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
            GameCanvas.creditsLineGap = 3;
            GameCanvas.creditsWidth = GameCanvas.screenWidth - 60;
            GameCanvas.creditsHeight = getValueB(11);
            // bulletPos is rounded down to a multiple of the row pitch (font height plus
            // bulletGap), and moves one more row back if the remainder was under the gap. With
            // height 12, gap 3 and bulletPos 47, the remainder is 2, giving 45 and then 30.
            int i2 = GameCanvas.creditsHeight % (GameCanvas.fonts[0].getHeight() + GameCanvas.creditsLineGap);
            GameCanvas.creditsHeight -= i2;
            if (i2 < GameCanvas.creditsLineGap) {
                GameCanvas.creditsHeight -= GameCanvas.fonts[0].getHeight() + GameCanvas.creditsLineGap;
            }
            GameCanvas.creditsPageStart[0] = 188;
            GameCanvas.creditsPage = 0;
        }
        // isStateActive is true only while the player is started, so music restarts only after it
        // has stopped.
        if (!isStateActive() && GameCanvas.musicOn) {
            Effects.playMusic(9);
        }
        GameCanvas.arrowsShown = true;
        GameCanvas.beginScrollArrows(9, 10, 0);
        GameCanvas.endScrollArrows(9, 10, 0);
        int i3 = GameCanvas.keyState;
        // 0x900 holds the getKeyMask bits of key -2 and '8', and 0x404 those of key -1 and '2'.
        // Moving forward needs the next bulletX entry to be non-zero and below 282.
        if ((i3 & 0x900) != 0) {
            GameCanvas.needsRedraw = true;
            if (GameCanvas.creditsPageStart[GameCanvas.creditsPage + 1] != 0 && GameCanvas.creditsPageStart[GameCanvas.creditsPage + 1] < 282) {
                GameCanvas.creditsPage++;
            }
        } else if ((i3 & 0x404) != 0) {
            GameCanvas.needsRedraw = true;
            GameCanvas.creditsPage--;
            if (GameCanvas.creditsPage < 0) {
                GameCanvas.creditsPage = 0;
            }
        }
        // Confirm is the 0x10000 soft key, or in mode 440 key -5, '5' or the 0x8000 soft key.
        // lastButton holds the mode active before this one, as set by startStage, and with
        // onlineConfirmed the menu returns to it.
        if ((i3 & 0x10000) != 0 && !GameCanvas.onlineConfirmed && GameCanvas.previousScreen != 440
                || (i3 & 0x10000) != 0 && GameCanvas.onlineConfirmed && GameCanvas.previousScreen == 70
                || (i3 & 0xc020) != 0 && GameCanvas.previousScreen == 440) {
            GameCanvas.lineSpacing = GameCanvas.fonts[GameCanvas.currentFontIndex].lineSpacing;
            if (GameCanvas.onlineConfirmed) {
                startStage(GameCanvas.previousScreen);
            } else if (GameCanvas.previousScreen == 440) {
                // sprites[0] is loaded only at the last step of updateStateMachine, and while it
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
        return flag;
    }

    /**
     * Follows the key sequence in bitMasks. A key in the next mask advances, and any other key
     * restarts the sequence. Completing it sets showHint and returns true once, after which the
     * sequence is no longer checked. Only i2 == 1 checks the sequence, but messageTimer drops by
     * frameDelta on every call.
     */
    static boolean checkKeySequence(int i2) {
        boolean flag = false;
        if (!GameCanvas.cheatsEnabled && i2 == 1) {
            int j;
            if (((j = GameCanvas.keyState) & GameCanvas.bitMasks[GameCanvas.lastOption]) != 0) {
                GameCanvas.lastOption++;
                if (GameCanvas.lastOption >= GameCanvas.bitMasks.length) {
                    GameCanvas.cheatsEnabled = true;
                    flag = true;
                }
            } else if (j != 0) {
                GameCanvas.lastOption = 0;
            }
        }
        GameCanvas.cheatMessageTime -= GameCanvas.frameDelta;
        return flag;
    }

    static boolean isStageChanged() {
        if (GameCanvas.cameraY != GameTables.cameraYTargets[GameCanvas.currentSide]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * levelDoneFlags holds three flags per level. Returns true when exactly one of level 5's flags
     * is set in sub-mode 3 with pickIndex 0.
     */
    static boolean isSelectionOne() {
        if (GameCanvas.subMode == 3 && GameCanvas.stageIndex == 5 && GameCanvas.pickIndex == 0) {
            int i2 = 0;
            for (int j = 0; j < 3; j++) {
                if (GameCanvas.medals[GameCanvas.stageIndex * 3 + j]) {
                    i2++;
                }
            }

            if (i2 == 1) {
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
    static boolean isSelectionAny() {
        if (GameCanvas.subMode == 3 && GameCanvas.stageIndex == 6 && GameCanvas.pickIndex == 0) {
            int i2 = 0;
            for (int j = 0; j < 3; j++) {
                if (GameCanvas.medals[GameCanvas.stageIndex * 3 + j]) {
                    i2++;
                }
            }

            if (i2 >= 1) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * While cooldown is positive, input is swallowed, except in mode 500 sub-state 0. Skipping is
     * then disabled, and dialogs 1 and 2 close on a 0x4020 or 0x8000 key. The timer gets a turn
     * only otherwise.
     */
    static boolean updatePlayerInput() {
        boolean flag = false;
        if ((GameCanvas.currentScreen != 500 || GameCanvas.currentScreen == 500 && GameCanvas.stepState != 0) && GameCanvas.noticeCount > 0) {
            GameCanvas.skipAllowed = false;
            GameCanvas.fadeTimer = 16;
            if ((GameCanvas.noticeIds[0] == 1 || GameCanvas.noticeIds[0] == 2) && ((GameCanvas.keyState & 0x4020) != 0 || (GameCanvas.keyState & 0x8000) != 0)) {
                ScreenController.removeNotice(0);
                GameCanvas.fadeTimer = -1;
            }
            flag = true;
        }
        if (!flag) {
            flag = updateTimer();
        }
        return flag;
    }

    /**
     * Countdown that blocks other input. A negative elapsedMillis means no timer, and hasBonus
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
     * Moves focusCar by scrollStep in at most one direction per frame, read from keyState or
     * frameTick and checked in the order +x, -x, +y, -y. A pointer drag then overrides the
     * position. Returns true if anything moved.
     */
    static boolean updateCamera() {
        boolean flag = false;
        if (!GameCanvas.cameraEnabled) {
            return false;
        }
        if ((GameCanvas.keyState & 0x2040) != 0 || (GameCanvas.frameTick & 0x2040) != 0) {
            flag = true;
            GameCanvas.focusCar.moveBy(GameCanvas.scrollStep, 0);
            if (GameCanvas.mirrored && GameCanvas.ruleSet == 1) {
                int ac[] = new int[2];
                // In mirrored mode 1, the car is held within radius 409600 of (966656, -2342912).
                // 109951162777600 is 409600 << 28, so the scale is 409600 / length in Q14. At
                // length 819200 the scale is 8192, which halves the offset back onto the circle.
                ac[0] = GameCanvas.focusCar.x - 966656;
                ac[1] = GameCanvas.focusCar.y + 2342912;
                int i2 = 0;
                if ((i2 = FixedMath.vectorLength(ac)) > 409600) {
                    FixedMath.scaleVector(ac, (int) (109951162777600L / (long) i2 >> 14));
                    GameCanvas.focusCar.x = ac[0] + 966656;
                    GameCanvas.focusCar.y = ac[1] - 2342912;
                }
                if (GameCanvas.focusCar.x > 1359872) {
                    GameCanvas.focusCar.x = 1359872;
                }
            } else if (GameCanvas.focusCar.x > 1646592) {
                GameCanvas.focusCar.x = 1646592;
            }
        } else if ((GameCanvas.keyState & 0x1010) != 0 || (GameCanvas.frameTick & 0x1010) != 0) {
            flag = true;
            GameCanvas.focusCar.moveBy(-GameCanvas.scrollStep, 0);
            if (GameCanvas.mirrored && GameCanvas.ruleSet == 1) {
                int ai[] = new int[2];
                ai[0] = GameCanvas.focusCar.x - 966656;
                ai[1] = GameCanvas.focusCar.y + 2342912;
                int i3 = 0;
                if ((i3 = FixedMath.vectorLength(ai)) > 409600) {
                    FixedMath.scaleVector(ai, (int) (109951162777600L / (long) i3 >> 14));
                    GameCanvas.focusCar.x = ai[0] + 966656;
                    GameCanvas.focusCar.y = ai[1] - 2342912;
                }
                if (GameCanvas.focusCar.x < 573440) {
                    GameCanvas.focusCar.x = 573440;
                }
            } else if (GameCanvas.focusCar.x < 253952) {
                GameCanvas.focusCar.x = 253952;
            }
        } else if ((GameCanvas.keyState & 0x404) != 0 || (GameCanvas.frameTick & 0x404) != 0) {
            flag = true;
            GameCanvas.focusCar.moveBy(0, GameCanvas.scrollStep);
            if (GameCanvas.mirrored) {
                if (GameCanvas.focusCar.y > -2359296) {
                    GameCanvas.focusCar.y = -2359296;
                }
            } else if (GameCanvas.focusCar.y > -319488) {
                GameCanvas.focusCar.y = -319488;
            }
        } else if ((GameCanvas.keyState & 0x900) != 0 || (GameCanvas.frameTick & 0x900) != 0) {
            flag = true;
            GameCanvas.focusCar.moveBy(0, -GameCanvas.scrollStep);
            if (GameCanvas.mirrored && GameCanvas.ruleSet == 1) {
                int ai1[] = new int[2];
                ai1[0] = GameCanvas.focusCar.x - 966656;
                ai1[1] = GameCanvas.focusCar.y + 2342912;
                int i4 = 0;
                if ((i4 = FixedMath.vectorLength(ai1)) > 409600) {
                    FixedMath.scaleVector(ai1, (int) (109951162777600L / (long) i4 >> 14));
                    GameCanvas.focusCar.x = ai1[0] + 966656;
                    GameCanvas.focusCar.y = ai1[1] - 2342912;
                }
                if (GameCanvas.focusCar.y < -2736128) {
                    GameCanvas.focusCar.y = -2736128;
                }
            } else if (GameCanvas.focusCar.y < -3072000) {
                GameCanvas.focusCar.y = -3072000;
            }
        }
        // Dragging sets the position directly and clamps it to the current mode's rectangle,
        // without the circle limit.
        if (GameCanvas.pointerDragging) {
            flag = true;
            GameCanvas.focusCar.setPosition(GameCanvas.pointerToWorldX(GameCanvas.dragX), GameCanvas.pointerToWorldY(GameCanvas.dragY));
            if (GameCanvas.mirrored && GameCanvas.ruleSet == 1) {
                if (GameCanvas.focusCar.x > 1359872) {
                    GameCanvas.focusCar.x = 1359872;
                }
                if (GameCanvas.focusCar.x < 573440) {
                    GameCanvas.focusCar.x = 573440;
                }
                if (GameCanvas.focusCar.y > -319488) {
                    GameCanvas.focusCar.y = -319488;
                }
                if (GameCanvas.focusCar.y < -2736128) {
                    GameCanvas.focusCar.y = -2736128;
                }
            } else {
                if (GameCanvas.focusCar.x > 1646592) {
                    GameCanvas.focusCar.x = 1646592;
                }
                if (GameCanvas.focusCar.x < 253952) {
                    GameCanvas.focusCar.x = 253952;
                }
                if (GameCanvas.focusCar.y > -319488) {
                    GameCanvas.focusCar.y = -319488;
                }
                if (GameCanvas.focusCar.y < -3072000) {
                    GameCanvas.focusCar.y = -3072000;
                }
            }
        }
        return flag;
    }

    /**
     * Marks heroes as off the table when their ±57344 box lies wholly outside x -98304..1998848 or
     * -y -32768..3424256. The table is scanned up to its first null entry. Returns true when
     * Hero.activeCount is 0 after Hero.step(50).
     */
    static boolean cullOffscreenSprites() {
        Hero.activeCount = 0;
        Hero.step(50);
        for (int i2 = 0; i2 < GameCanvas.heroTable.length; i2++) {
            Hero hero;
            if ((hero = GameCanvas.heroTable[i2]) == null) {
                break;
            }
            // y is compared negated, so the vertical limits apply to -y.
            if ((hero.x + 57344 < -98304 || hero.x - 57344 > 1998848 || -hero.y + 57344 < -32768 || -hero.y - 57344 > 3424256)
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

    static boolean isSpawnable(Hero hero) {
        if (hero.type == 1 && !hero.inactive && hero != GameCanvas.firstHero) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks slots 15 down to 0. The first time a hero that is neither attached nor inactive
     * leaves the area, its bit is set in exitedMask, and a set bit prevents another report. On x
     * the test fires once the ±57344 box crosses an edge; on y only once the box is wholly past.
     */
    static boolean activateOffscreenSprites() {
        boolean flag = false;
        for (int i2 = 15; i2 >= 0; i2--) {
            Hero hero;
            if ((GameCanvas.exitedMask >> i2 & 1) == 0 && GameCanvas.heroTable[i2].attached == null && !GameCanvas.heroTable[i2].inactive
                    && ((hero = GameCanvas.heroTable[i2]).x - 57344 < -98304
                    || hero.x + 57344 > 1998848 || -hero.y + 57344 < -32768
                    || -hero.y - 57344 > 3424256)) {
                if (i2 == 0) {
                    GameCanvas.firstBallOut = true;
                    GameCanvas.dirtyFlag = false;
                    // With rule flag 0x1000, slot 0 only raises firstBallOut. Its bit is not set,
                    // so it is checked again on the next call.
                    if ((GameCanvas.matchFlags & 0x1000) != 0) {
                        continue;
                    }
                }
                GameCanvas.exitedMask |= 1 << i2;
                GameCanvas.inMenu2 = true;
                flag = true;
            }
        }

        return flag;
    }

    /**
     * Tests the probe in mode 1 and restores mode 0 afterwards. A collision result of 1016 or more
     * counts as placeable.
     */
    static boolean isPlaceable(Hero hero) {
        hero.probe.mode = 1;
        int i2 = FixedMath.abs(hero.probe.velocity[1]);
        // Above 1769472 the velocity is halved, and the probe is tested at its position and, if
        // that passes, one half step on. The probe then returns to the hero's position and the
        // velocity is doubled back, which clears the lowest bit of odd components.
        if (i2 > 1769472) {
            FixedMath.setVector(hero.probe.velocity, hero.probe.velocity[0] >> 1, hero.probe.velocity[1] >> 1);
            i2 = Hero.testCollision(Hero.colliders, 0x400, false, true, false);
            if (i2 >= 1016) {
                hero.probe.setPosition(hero.probe.x + hero.probe.velocity[0], hero.probe.y + hero.probe.velocity[1]);
                i2 = Hero.testCollision(Hero.colliders, 0x400, false, true, false);
                hero.probe.setPosition(hero.x, hero.y);
            }
            FixedMath.setVector(hero.probe.velocity, hero.probe.velocity[0] << 1, hero.probe.velocity[1] << 1);
        } else {
            i2 = Hero.testCollision(Hero.colliders, 0x400, false, true, false);
        }
        hero.probe.mode = 0;
        if (i2 >= 1016) {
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
     * Returns false when s has no '/' or nothing after the first one, and true otherwise.
     */
    static boolean isResourcePath(String s) {
        int i2 = 0;
        i2 = s.indexOf("/");
        if (i2 < 0) {
            return false;
        }

        String s1 = s.substring(i2 + 1);
        if (s1 == null || s1.equals("")) {
            return false;
        }
        int j = 0;
        for (; j < GameCanvas.versionStrings.length; j++) {
            if (GameCanvas.versionStrings[j] != null && s1.startsWith(GameCanvas.versionStrings[j])) {
                break;
            }
        }

        return true;
    }

    /**
     * Loads a packed resource into spriteData and rebuilds segmentOffsets, replacing whatever was
     * loaded before. Every getLevelOffset, getLevelBytes and buildObjectLayers call therefore
     * refers to the latest resource. Returns false on any exception.
     */
    static boolean loadResource(String s) {
        Effects.closeResource();
        try {
            GameCanvas.keepAlive();
            Object obj = null;
            // A path starting with '/' is resolved from the root of the application's resources.
            InputStream inputstream = "a".getClass().getResourceAsStream(s);
            GameCanvas.keepAlive();
            int i2;
            // little-endian length prefix, then the packed data
            byte abyte0[] = new byte[i2 = inputstream.read() & 0xff | (inputstream.read() & 0xff) << 8 | (inputstream.read() & 0xff) << 16 | (inputstream.read() & 0xff) << 24];
            new DataInputStream(inputstream).readFully(abyte0, 0, i2);
            inputstream.close();
            GameCanvas.resourceData = abyte0;
            GameCanvas.keepAlive();
            GameCanvas.readPos = 0;
            // The table is a two-byte little-endian segment count, followed by one four-byte
            // little-endian offset per segment.
            GameCanvas.segmentCount = GameCanvas.resourceData[GameCanvas.readPos++] & 0xff;
            GameCanvas.segmentCount += (GameCanvas.resourceData[GameCanvas.readPos++] & 0xff) << 8;
            GameCanvas.segmentOffsets = new int[GameCanvas.segmentCount];
            // Stored offsets are relative to the end of the table and are made absolute here. With
            // 3 segments the table ends at 2 + 12 = 14, so a stored 0 becomes 14.
            int i3 = 2 + 4 * GameCanvas.segmentCount;
            for (int i4 = 0; i4 < GameCanvas.segmentCount; i4++) {
                GameCanvas.segmentOffsets[i4] = GameCanvas.resourceData[GameCanvas.readPos++] & 0xff;
                GameCanvas.segmentOffsets[i4] += (GameCanvas.resourceData[GameCanvas.readPos++] & 0xff) << 8;
                GameCanvas.segmentOffsets[i4] += (GameCanvas.resourceData[GameCanvas.readPos++] & 0xff) << 16;
                GameCanvas.segmentOffsets[i4] += (GameCanvas.resourceData[GameCanvas.readPos++] & 0xff) << 24;
                GameCanvas.segmentOffsets[i4] += i3;
            }

            GameCanvas.keepAlive();
            return true;
        } catch (Exception exception) {
        }
        return false;
    }

    static boolean isNonZero(byte byte0) {
        if (byte0 != 0) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isPlayerReady() {
        return GameCanvas.checkReady();
    }

    /**
     * 400 is Player.STARTED in the Mobile Media API. A missing player counts as not playing.
     */
    static boolean isStateActive() {
        if (GameCanvas.musicPlayer == null) {
            return false;
        }
        if (GameCanvas.musicPlayer.getState() == 400) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same layout reset as getLineOffset, except that a new id always starts with font 0.
     */
    public static boolean drawText(Graphics graphics, FontData afontdata[], FontData resources, int i2, int i3, int j, int k, int l, int i1, int j1, int k1) {
        if (i2 != GameCanvas.lastLayoutId) {
            GameCanvas.lineIndex = 0;
            GameCanvas.lineCount = 0;
            GameCanvas.lastLayoutId = i2;
            GameCanvas.currentFontIndex = (byte) 0;
            if (GameCanvas.currentScreen == 290) {
                GameCanvas.lineSpacing = 3;
            } else {
                GameCanvas.lineSpacing = afontdata[0].lineSpacing;
            }
            GameCanvas.textAlign = 0;
            GameCanvas.textStyle = 0;
        }
        int i4 = getTextOffset(i2);
        int i5 = getTextLength(i2);
        return GameCanvas.drawWrappedBytes(graphics, afontdata, -1, resources, GameCanvas.resourceBytes, i4, i5, j, k, l, i1, j1, k1);
    }

    static short[] readShortArray() {
        short aword0[] = new short[readInt()];
        for (int i2 = 0; i2 < aword0.length; i2++) {
            aword0[i2] = (short) readShort();
        }

        return aword0;
    }

    static void resetCounters() {
        GameCanvas.keyCode = 0;
        GameCanvas.keyState = 0;
        GameCanvas.keysReleased = 0;
        GameCanvas.keyRepeat = 0;
        GameCanvas.keyTimer = 0;
        GameCanvas.frameTick = 0;
    }

    /**
     * Builds 59 layers from segments 0..58 of whichever resource was loaded last;
     * updateStateMachine calls it right after "/interf". Each record becomes a short[]: [0] is the
     * type, [1] and [2] are little-endian shorts, and the record's values follow from index 3.
     */
    private static void buildObjectLayers() {
        GameCanvas.screenLayouts = new short[59][][];
        for (int layer = 0; layer < 59; layer++) {
            byte[] data = GameCanvas.resourceData;
            int size = getLevelSize(0 + layer);
            int offset;
            int end = (offset = getLevelOffset(0 + layer)) + size;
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
            offset = getLevelOffset(0 + layer);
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
                        // 5 is tagged with 0x200 or 0x400. getCellFlags removes the tag again.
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

    public static void initGameData() {
        GameCanvas.loadObjects(GameCanvas.layout);
    }

    static void drawSpriteAt(int i2, int j, int k) {
        GameCanvas.drawObject(i2, null, 0, j, 0, 0, -1, k);
    }

    static void drawObjectBox(int i2, int j, int k, boolean flag) {
        boolean flag1 = GameCanvas.layout[i2][10] != 0;
        if (flag1 && flag || !flag1 && !flag) {
            // the colour is stored as separate bytes in the object row
            int color = GameCanvas.layout[i2][5] & 0xff;
            // Columns 5..8 are joined most significant first: 0xFF, 0x20, 0x40, 0x80 give
            // 0xFF204080. Column 10 selects the back buffer over the screen, and the box is drawn
            // only on the pass whose flag matches it.
            color = (color << 8) + (GameCanvas.layout[i2][6] & 0xff);
            color = (color << 8) + (GameCanvas.layout[i2][7] & 0xff);
            color = (color << 8) + (GameCanvas.layout[i2][8] & 0xff);
            FontData.drawBox(flag1 ? GameCanvas.bufferGraphics : GameCanvas.screenGraphics, getSpriteWidth(i2) + j, getSpriteHeight(i2) + k,
                    GameCanvas.layout[i2][3], GameCanvas.layout[i2][4], color, true);
        }
    }

    static void drawTile(int i2, byte abyte0[], int j, int k, int l) {
        GameCanvas.drawTextObject(i2, abyte0, j, -1, 0, 0, k, 0, l);
    }

    /**
     * Writes value 5 of records j and k. For l == 0 they get 1 and 2 (5 and 6 when the toggles are
     * on); otherwise 3 and 4 (7 and 8). None carries the 0x200 or 0x400 tag, so getCellFlags
     * returns them unchanged.
     */
    public static void setCellFlags(int i2, int j, int k, int l) {
        if (l == 0) {
            GameCanvas.screenLayouts[i2][j][5] = (short) (GameCanvas.firstToggleOn ? 5 : 1);
            GameCanvas.screenLayouts[i2][k][5] = (short) (GameCanvas.secondToggleOn ? 6 : 2);
        } else {
            GameCanvas.screenLayouts[i2][j][5] = (short) (GameCanvas.thirdToggleOn ? 7 : 3);
            GameCanvas.screenLayouts[i2][k][5] = (short) (GameCanvas.fourthToggleOn ? 8 : 4);
        }
    }

    /**
     * The text's y is one font height plus 4 pixels above the bottom edge.
     */
    static void showMessage(int i2, int j) {
        GameCanvas.messageSticky = false;
        GameCanvas.messageBlink = false;
        GameCanvas.showText(i2, j, GameCanvas.screenHeight - GameCanvas.fonts[0].getHeight() - 1 - 3);
    }

    static void clearSelection() {
        GameCanvas.hiddenCount = 0;
        for (int i2 = 0; i2 < 100; i2++) {
            GameCanvas.menuItemFlags[i2] = 0;
        }
    }

    /**
     * Leaves selectedIndex unchanged when i2 is not among menuItems.
     */
    static void findIndexOf(int i2) {
        for (int j = 0; j < GameCanvas.menuItemIds.length; j++) {
            if (GameCanvas.menuItemIds[j] == i2) {
                GameCanvas.selectedIndex = j;
                return;
            }
        }
    }

    static void selectItem(int i2, int j) {
        GameCanvas.setMenuItemFlag(null, i2, j);
    }

    /**
     * Counts hidden items (flag bit 1) among the first ai.length entries of menuFlags.
     */
    static void countSelected(int ai[]) {
        GameCanvas.hiddenCount = 0;
        for (int j = 0; j < ai.length; j++) {
            if ((GameCanvas.menuItemFlags[j] & 1) != 0) {
                GameCanvas.hiddenCount++;
            }
        }
    }

    static void processItems(int ai[], int i2) {
        GameCanvas.setMenu(ai, i2, -1);
    }

    /**
     * Keeps selectedIndex inside the window of menuRows rows starting at firstVisible. With
     * menuRows 0 or less, moving down leaves the window alone.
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
            for (int i2 = GameCanvas.selectedIndex - 1; i2 >= GameCanvas.scrollOffset && GameCanvas.scrollOffset > 0; i2--) {
                if ((GameCanvas.menuItemFlags[i2] & 1) != 0) {
                    GameCanvas.scrollOffset--;
                }
            }
        }
    }

    /**
     * Draws rows from menuStartRow, and a negative menuRows shows every item. Flag bit 1 hides an
     * item without using a row, bit 2 appends the number in the upper 16 bits, and bit 8 leaves
     * the row empty.
     */
    static void drawMenuItems() {
        int i2 = GameCanvas.visibleItemCount >= 0 ? GameCanvas.visibleItemCount : GameCanvas.menuItemIds.length;
        int j = GameCanvas.menuFirstLayer;
        for (int k = 0; k < GameCanvas.menuItemIds.length - GameCanvas.scrollOffset && j < GameCanvas.menuFirstLayer + i2; k++) {
            int l = GameCanvas.scrollOffset + k;
            if ((GameCanvas.menuItemFlags[l] & 1) != 0) {
                continue;
            }
            GameCanvas.beginText(GameCanvas.menuItemIds[l]);
            if ((GameCanvas.menuItemFlags[l] & 2) != 0) {
                Effects.appendText(" ");
                GameCanvas.appendText(GameCanvas.menuItemFlags[l] >> 16);
            }
            if ((GameCanvas.menuItemFlags[l] & 8) == 0) {
                if (l == GameCanvas.selectedIndex && (GameCanvas.currentScreen == 130 || GameCanvas.currentScreen == 710 && GameCanvas.selectionActive || GameCanvas.currentScreen == 260 || GameCanvas.currentScreen == 170 || GameCanvas.currentScreen == 180 || GameCanvas.currentScreen == 360)) {
                    if (GameCanvas.currentScreen == 70 && GameCanvas.subMode == 5 && j == 7) {
                        j = 8;
                    }
                    GameCanvas.drawItemText(j, GameCanvas.bufferBytes2, GameCanvas.bufferLength, 1);
                } else {
                    // In mode 70 sub-mode 5, row 7 is passed over and drawing continues at row 8.
                    if (GameCanvas.currentScreen == 70 && GameCanvas.subMode == 5 && j == 7) {
                        j = 8;
                    }
                    GameCanvas.drawItemText(j, GameCanvas.bufferBytes2, GameCanvas.bufferLength, 0);
                }
            }
            j++;
        }

    }

    /**
     * Each FontData loads from spriteData before the next loadResource replaces it. Palettes are
     * built for all but the last of paletteCount. Ends by entering mode 10.
     */
    public static void loadAssets() {
        GameCanvas.bufferImage = Image.createImage(240, 460);
        GameCanvas.bufferGraphics = GameCanvas.bufferImage.getGraphics();
        FontData.init();
        FixedMath.init();
        loadResource("/i");
        GameCanvas.activeMenu = new FontData();
        GameCanvas.activeMenu.load(GameCanvas.resourceData, getLevelOffset(0));
        Effects.closeResource();
        if (Config.useSecondBuffer) {
            GameCanvas.secondBufferImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.graphicsBuffer = GameCanvas.secondBufferImage.getGraphics();
        }
        Effects.applyLanguage(GameCanvas.pendingMenu);
        loadResource("/f");
        GameCanvas.fonts[0] = new FontData();
        GameCanvas.fonts[0].load(GameCanvas.resourceData, getLevelOffset(1));
        for (int i2 = 0; i2 < GameCanvas.fonts[0].frameCount - 1; i2++) {
            GameCanvas.fonts[0].prepareFrame(i2, 0, -1, -1);
        }

        GameCanvas.fonts[0].finishLoad();
        GameCanvas.messageHeight = GameCanvas.fonts[0].getHeight();
        Effects.closeResource();
        startStage(10);
    }

    /**
     * Leaves the splash once its dialog has finished and 5000 ms have passed since it began. The
     * start time is pulled back if the clock reads earlier, so a clock set back restarts the wait
     * rather than stalling it. activeMenu is unloaded before mode 25.
     */
    static void updateSplash() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.activeDialog = new Dialog(GameCanvas.activeMenu, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
            GameCanvas.activeDialog.flags |= 0x100000;
            GameCanvas.frameTime = System.currentTimeMillis();
            GameCanvas.stepState = 10;
        }
        long l;
        if ((l = System.currentTimeMillis()) < GameCanvas.frameTime) {
            GameCanvas.frameTime = l;
        }
        if (GameCanvas.activeDialog.isFinished()) {
            if (l - GameCanvas.frameTime < 5000L) {
                return;
            }
            if (GameCanvas.activeMenu != null) {
                GameCanvas.activeMenu.release();
                GameCanvas.activeMenu = null;
            }
            startStage(25);
        }
    }

    static void drawSplash() {
        GameCanvas.screenGraphics.setColor(0);
        FontData.fillArea(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.activeDialog.update();
        GameCanvas.activeDialog.draw(GameCanvas.screenGraphics);
    }

    /**
     * Runs one loading step per call across steps 0..28, and steps with no case do nothing. Step 4
     * must come before step 21, which edits objectLayers[35]. After the last step, mode 40 starts
     * and music and sound follow the saved settings.
     */
    public static void updateStateMachine() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadStep = 0;
            GameCanvas.loadStepCount = 29;
            GameCanvas.redrawLevel++;
            GameCanvas.stepState = 10;
        }
        switch (GameCanvas.loadStep) {
            case 0: // '\0'
                FixedMath.reset();
                loadResource("/menu");
                for (int i2 = 0; i2 < 13; i2++) {
                    if (i2 == 1 || i2 == 2 || i2 == 3 || i2 == 7 || i2 == 5) {
                        GameCanvas.sprites[i2] = new FontData();
                        GameCanvas.sprites[i2].load(GameCanvas.resourceData, getLevelOffset(i2));
                        for (int i3 = 0; i3 < GameCanvas.sprites[i2].frameCount; i3++) {
                            GameCanvas.sprites[i2].prepareFrame(i3, 0, -1, -1);
                        }

                        GameCanvas.sprites[i2].finishLoad();
                    }
                }

                Effects.closeResource();
                break;

            case 4: // '\004'
                loadResource("/interf");
                buildObjectLayers();
                Effects.closeResource();
                break;

            case 6: // '\006'
                GameCanvas.appVersion = ((MIDlet) PoolMidlet.instance).getAppProperty("MIDlet-Version");
                // An absent or empty MIDlet-Version becomes "0.0.0".
                if (GameCanvas.appVersion == null || GameCanvas.appVersion.length() == 0) {
                    GameCanvas.appVersion = "0.0.0";
                }
                Effects.loadSettings();
                Effects.loadProgress();
                Effects.loadScores();
                break;

            case 12: // '\f'
                loadResource("/s");
                break;

            case 13: // '\r'
                Effects.loadSound(5);
                Effects.loadSound(0);
                Effects.loadSound(3);
                Effects.loadSound(4);
                break;

            case 14: // '\016'
                Effects.loadSound(1);
                break;

            case 15: // '\017'
                Effects.loadSound(2);
                Effects.loadSound(7);
                break;

            case 16: // '\020'
                Effects.loadSound(9);
                break;

            case 18: // '\022'
                Effects.loadSound(15);
                Effects.loadSound(16);
                break;

            case 19: // '\023'
                Effects.loadSound(17);
                break;

            case 20: // '\024'
                Effects.closeResource();
                break;

            case 21: // '\025'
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
                    int i4 = GameTables.shopPrices[1];
                    GameTables.shopPrices[1] = GameTables.shopPrices[4];
                    GameTables.shopPrices[4] = i4;
                    i4 = GameTables.shopPrices[2];
                    GameTables.shopPrices[2] = GameTables.shopPrices[5];
                    GameTables.shopPrices[5] = i4;
                    i4 = GameTables.shopIcons[1];
                    GameTables.shopIcons[1] = GameTables.shopIcons[4];
                    GameTables.shopIcons[4] = i4;
                    i4 = GameTables.shopIcons[2];
                    GameTables.shopIcons[2] = GameTables.shopIcons[5];
                    GameTables.shopIcons[5] = i4;
                } else {
                    GameCanvas.shopItems = GameCanvas.shopItemsA;
                    GameCanvas.shopCategoryCount = 4;
                    // The spacing is taken from object 24's x before the swap: with objects 20 and
                    // 24 at x 10 and 100 it is 30. Object 23 then takes object 24's position,
                    // objects 21 and 22 move to 40 and 70, and object 24 is hidden.
                    int i5 = (GameCanvas.screenLayouts[35][24][1] - GameCanvas.screenLayouts[35][20][1]) / (GameCanvas.shopCategoryCount - 1);
                    short tmp = GameCanvas.screenLayouts[35][24][1];
                    GameCanvas.screenLayouts[35][24][1] = GameCanvas.screenLayouts[35][23][1];
                    GameCanvas.screenLayouts[35][23][1] = tmp;
                    tmp = GameCanvas.screenLayouts[35][24][2];
                    GameCanvas.screenLayouts[35][24][2] = GameCanvas.screenLayouts[35][23][2];
                    GameCanvas.screenLayouts[35][23][2] = tmp;
                    for (int i6 = 1; i6 < GameCanvas.shopCategoryCount - 1; i6++) {
                        GameCanvas.screenLayouts[35][20 + i6][1] = (short) (GameCanvas.screenLayouts[35][20][1] + i5 * i6);
                    }

                    GameCanvas.setLayoutItemVisible(35, 24, false);
                    GameCanvas.setLayoutItemVisible(35, 17, false);
                }
                break;

            case 28: // '\034'
                loadResource("/menu_2");
                GameCanvas.sprites[0] = new FontData();
                GameCanvas.sprites[0].load(GameCanvas.resourceData, getLevelOffset(0));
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
        GameCanvas.screenLayouts[number][up][5] = (short) ((GameCanvas.keyRepeat & (mode == 0 ? 0x404 : 0x1010)) != 0 ? 1 : 0);
        GameCanvas.screenLayouts[number][down][5] = (short) ((GameCanvas.keyRepeat & (mode == 0 ? 0x900 : 0x2040)) != 0 ? 1 : 0);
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
