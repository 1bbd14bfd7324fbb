/*
 * Runs the logic and drawing of the game's menus, loaders and match turns as pairs of static run
 * and render methods over state held in GameCanvas. Many run methods use GameCanvas.stepState as a
 * small step machine: state 0 does one-time setup such as loading a layout, installing a menu and
 * asking for a full redraw, then sets 10, and later frames read keyState and leave through
 * GameUtil.startStage or GameCanvas.changeScreen. dispatchRender picks the render method for
 * currentScreen, with paintScreen drawing the table and match overlays under the in-match panels,
 * and always finishes with presentFrame. The loaders spread resource loading over several frames
 * with loadStep and loadStepCount, one step per call. pushScreen and popScreen keep a short stack
 * of screens so overlays such as the pause menu and the side choice can return to the screen they
 * covered.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenController {

    /**
     * Startup menu on layout 1 with the four startupMenuIds. The first frame installs the menu and
     * puts the cursor on entry 0. On every frame the menu input runs; once an item is chosen,
     * startupAccepted records whether it was id 18, and stage 20 starts.
     */
    static void runStartupMenu() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(1);
            GameUtil.resetCurrentLayout();
            GameUtil.setMenuItems(GameCanvas.startupMenuIds, 4);
            GameCanvas.selectedIndex = 0;
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }

        int selected = GameCanvas.handleMenuInput();
        // Palette 6 marks layout items 2 and 3 as highlighted and palette 7 as plain. The
        // highlight needs selectionActive as well as a matching selectedIndex, so while no cursor
        // is active both items are drawn plain.
        GameCanvas.setItemPalette(1, 2, GameCanvas.selectedIndex == 0 && GameCanvas.selectionActive ? 6 : 7);
        GameCanvas.setItemPalette(1, 3, GameCanvas.selectedIndex == 1 && GameCanvas.selectionActive ? 6 : 7);
        if (selected > 0) {
            // Only id 18 counts as acceptance; any other positive id leaves startupAccepted false.
            // runMenuLoader copies this flag into soundEnabled and saves the settings when it is
            // entered from screen 40.
            GameCanvas.startupAccepted = selected == 18;
            if (GameCanvas.startupAccepted) {
                // Both pending flags make runTitleScreen request sound 9 on each frame it runs
                // while either is set.
                GameCanvas.introSoundPending = true;
                GameCanvas.introMusicPending = true;
            }
            GameUtil.startStage(20);
        }
    }

    /**
     * Draws the startup menu. The black fill from y 240 down runs on every call; the full screen
     * clear, the layout, text 41 in item 6 and the menu items are drawn only while needsRedraw is
     * set, and the flag is then cleared so the next calls leave that part of the screen as it is.
     */
    static void renderStartupMenu() {
        GameCanvas.screenGraphics.setColor(0);
        // This fill runs even on frames where the early return below skips the rest of the
        // drawing.
        GameCanvas.screenGraphics.fillRect(0, 240, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (!GameCanvas.needsRedraw) {
            return;
        }
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.drawLayout();
        GameCanvas.drawLayoutText(6, 41, 1);
        GameUtil.drawMenuItems();
        GameCanvas.needsRedraw = false;
    }

    static void runIntro() {
        GameUtil.updateSplash();
    }

    /**
     * Frees the sprite slots a coming match does not use, then asks for garbage collection. Slots
     * 1, 2, 3, 4, 7 and 12 are kept, as are the portrait slots 13 + id of the two players; in
     * subMode 3 the slot of the next career opponent is also kept while opponentCharacter is below
     * 8.
     */
    static void releaseUnusedSprites() {
        // -1 matches no array index in the loop below, so outside subMode 3, or at
        // opponentCharacter 8 and above, no third portrait is spared.
        int nextOpponentSlot = -1;
        int playerSlot;
        int opponentSlot;

        // Same three-way split as runMatchupCard and renderMatchupCard: modes 0 and 1 take the
        // versus pick, mode 3 maps opponentCharacter through getCareerOpponent, and any other mode
        // uses playerCharacter and opponentCharacter directly.
        if (GameCanvas.subMode == 0 || GameCanvas.subMode == 1) {
            playerSlot = 13 + GameCanvas.versusPlayer;
            opponentSlot = 13 + GameCanvas.versusOpponent;
        } else if (GameCanvas.subMode == 3) {
            playerSlot = 13 + GameCanvas.playerCharacter;
            opponentSlot = 13 + GameUtil.getCareerOpponent(GameCanvas.opponentCharacter);
            // For opponentCharacter 3, slot 13 + getCareerOpponent(4) is spared as well, keeping
            // the portrait of the following career opponent in memory.
            if (GameCanvas.opponentCharacter < 8) {
                nextOpponentSlot = 13 + GameUtil.getCareerOpponent(GameCanvas.opponentCharacter + 1);
            }
        } else {
            playerSlot = 13 + GameCanvas.playerCharacter;
            opponentSlot = 13 + GameCanvas.opponentCharacter;
        }
        // A slot is released and set to null only when it holds a sprite, so a second call in a
        // row finds nothing more to free in the slots it already cleared.
        for (int i = 0; i < GameCanvas.sprites.length; i++) {
            if (i != 1 && i != 2 && i != 3 && i != 4 && i != 7 && i != playerSlot && i != opponentSlot && i != nextOpponentSlot && i != 12 && GameCanvas.sprites[i] != null) {
                GameCanvas.sprites[i].release();
                GameCanvas.sprites[i] = null;
            }
        }
        GameCanvas.collectGarbage();
    }

    /**
     * Waits on the title for confirm. With premium enabled and the store open, returnScreen 50 and
     * nextScreen 273 are set after starting 20. runPostMatchLoader goes to a non-negative
     * nextScreen when it finishes.
     */
    static void runTitleScreen() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(2);
            GameUtil.resetCurrentLayout();
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
            // loadingShown makes runMenuLoader go to 50 instead of 30 when it finishes without a
            // nextScreen, so after the title has been shown once later menu loads skip it.
            GameCanvas.loadingShown = true;
        }
        // While either flag from runStartupMenu is set, sound 9 is requested on every frame of
        // this screen.
        if (GameCanvas.introSoundPending || GameCanvas.introMusicPending) {
            Effects.playSound(9);
        }
        // 0x4020 is the key mask that runPlayerTurn also treats as confirm.
        if ((GameCanvas.keyState & 0x4020) != 0) {
            GameUtil.startStage(20);
            // Stage 20 is served by runMenuLoader, which reads nextScreen only when its last load
            // step ends, so setting nextScreen and returnScreen after startStage still takes
            // effect on that load.
            if (GameCanvas.premiumEnabled && Store.isOpen()) {
                GameCanvas.returnScreen = 50;
                GameCanvas.nextScreen = 273;
            }
        }
    }

    static void renderTitleScreen() {
        Effects.drawBackground();
        GameCanvas.drawLayout();
        // elapsedTime % 1000 above 500 is true for the second half of every second, so text 31
        // blinks with a one-second period: at 1700 the remainder is 700 and the text shows, at
        // 2300 it is 300 and the text is hidden.
        if (GameCanvas.elapsedTime % 1000L > 500L) {
            GameUtil.drawTextInItem(1, 31);
        }
        GameUtil.drawTextInItem(2, 187);
    }

    /**
     * Draws the top menu and, when Platform is available, a second pass over menuItemIds that adds
     * to the rows whatever their flags ask for: bit 1 hides a row, bit 2 appends a number-coded
     * text after the label, and bit 8 turns the row into a display of the player's name with a
     * blinking cursor sprite.
     */
    static void renderTopMenu() {
        Effects.drawBackground();
        GameCanvas.drawLayout();
        GameUtil.drawMenuItems();
        if (Platform.isAvailable()) {
            // A negative visibleItemCount means no limit, so every menu entry may take a layout
            // slot; otherwise at most that many slots are used.
            int limit = GameCanvas.visibleItemCount < 0 ? GameCanvas.menuItemIds.length : GameCanvas.visibleItemCount;
            // Layout slots are counted from menuFirstLayer and advance only for rows that are
            // drawn, so slot numbers follow visible rows, not menu indexes.
            int layoutItem = GameCanvas.menuFirstLayer;
            if (Platform.isConnected()) {
                GameCanvas.drawLayoutText(14, 11, 1);
            }
            // row counts menu entries and layoutItem counts layout slots used. The loop stops
            // at whichever runs out first.
            for (int row = 0; row < GameCanvas.menuItemIds.length - GameCanvas.scrollOffset && layoutItem < GameCanvas.menuFirstLayer + limit; row++) {
                int flags = GameCanvas.menuItemFlags[row + GameCanvas.scrollOffset];
                // continue comes before layoutItem++, so a hidden item leaves no gap.
                if ((flags & 1) != 0) {
                    continue;
                }
                int textId = GameCanvas.menuItemIds[row + GameCanvas.scrollOffset];
                GameCanvas.beginText(textId);
                // Bit 2 appends a space and the text with id flags >> 16; runOptionsMenu stores 48
                // << 16 | 2 = 0x300002 or 49 << 16 | 2 for its on/off rows, so those rows append
                // text 48 or 49.
                if ((flags & 2) != 0) {
                    Effects.appendText(" ");
                    GameCanvas.appendText(flags >> 16);
                }
                // Bit 8 rows draw playerNameBytes over the slot. The selected and unselected
                // branches compute the same geometry and differ only in the style passed to
                // drawScrollingName, 1 for the selected row and 2 for the others.
                if ((flags & 8) != 0) {
                    if (row + GameCanvas.scrollOffset == GameCanvas.selectedIndex) {
                        int boxX = GameUtil.layoutItemX(layoutItem);
                        int boxY = GameUtil.layoutItemY(layoutItem);
                        int width = GameCanvas.layout[layoutItem][3];
                        int height = GameCanvas.layout[layoutItem][4];
                        int cursorWidth = GameCanvas.sprites[4].frameWidth(8);
                        int cursorHeight = GameCanvas.sprites[4].frameHeight(8);
                        int fontIndex = GameCanvas.layerFont(layoutItem);
                        // textWidth measures the row's menu id text in the slot's font, not the
                        // player name, and that width decides both whether the name scrolls and
                        // where the cursor is drawn.
                        int textWidth = GameUtil.measureText(GameCanvas.fonts[fontIndex], GameCanvas.menuItemIds[row + GameCanvas.scrollOffset]);

                        if (GameCanvas.menuHighlightModes[0] == 0) {
                            // The name scrolls when half the text width plus the cursor width
                            // reaches half the box width plus 10: with width 160, cursor 8 and
                            // textWidth 150, 75 + 8 = 83 is below 90 and the name is drawn still;
                            // with textWidth 170, 85 + 8 = 93 reaches 90 and it scrolls.
                            if ((textWidth >> 1) + cursorWidth >= (width >> 1) + 10) {
                                GameUtil.drawScrollingName(layoutItem, GameCanvas.playerNameBytes, GameCanvas.playerNameLength, 1, 0);
                            } else {
                                GameCanvas.drawItemText(layoutItem, GameCanvas.playerNameBytes, GameCanvas.playerNameLength, 1);
                            }
                        } else {
                            GameCanvas.drawItemText(layoutItem, GameCanvas.playerNameBytes, GameCanvas.playerNameLength, 1);
                        }
                        // The cursor blinks on the same half-second rule as the title text but
                        // with menuTime, and is drawn only in highlight mode 0 and never on the
                        // row with menu id 11.
                        if (GameCanvas.menuTime % 1000L > 500L) {
                            if (GameCanvas.menuHighlightModes[0] == 0) {
                                if (GameCanvas.menuItemIds[row + GameCanvas.scrollOffset] != 11) {
                                    boxX++;
                                    // (height - cursorHeight) >> 1 centres the cursor sprite
                                    // vertically in the box; boxX was moved one pixel right on the
                                    // line above.
                                    int cursorY = boxY + (height - cursorHeight >> 1);
                                    // With a scrolling name the cursor sits textWidth to the right
                                    // of the box's left edge; with a still name it sits at the box
                                    // centre plus half the text width, just after centred text.
                                    if ((textWidth >> 1) + cursorWidth >= (width >> 1) + 10) {
                                        GameCanvas.sprites[4].drawFrame(GameCanvas.screenGraphics, 8, boxX + textWidth, cursorY, 0);
                                    } else {
                                        GameCanvas.sprites[4].drawFrame(GameCanvas.screenGraphics, 8, boxX + (width >> 1) + (textWidth >> 1), cursorY, 0);
                                    }
                                }
                            }
                        }
                    } else {
                        int boxX = GameUtil.layoutItemX(layoutItem);
                        int boxY = GameUtil.layoutItemY(layoutItem);
                        int width = GameCanvas.layout[layoutItem][3];
                        int height = GameCanvas.layout[layoutItem][4];
                        int cursorWidth = GameCanvas.sprites[4].frameWidth(8);
                        int cursorHeight = GameCanvas.sprites[4].frameHeight(8);
                        int fontIndex = GameCanvas.layerFont(layoutItem);
                        int textWidth = GameUtil.measureText(GameCanvas.fonts[fontIndex], GameCanvas.menuItemIds[row + GameCanvas.scrollOffset]);
                        if (GameCanvas.menuHighlightModes[0] == 0) {
                            if ((textWidth >> 1) + cursorWidth >= (width >> 1) + 10) {
                                GameUtil.drawScrollingName(layoutItem, GameCanvas.playerNameBytes, GameCanvas.playerNameLength, 2, 0);
                            } else {
                                GameCanvas.drawItemText(layoutItem, GameCanvas.playerNameBytes, GameCanvas.playerNameLength, 1);
                            }
                        } else {
                            GameCanvas.drawItemText(layoutItem, GameCanvas.playerNameBytes, GameCanvas.playerNameLength, 1);
                        }
                        if (GameCanvas.menuTime % 1000L > 500L) {
                            if (GameCanvas.menuHighlightModes[0] == 0) {
                                if (GameCanvas.menuItemIds[row + GameCanvas.scrollOffset] != 11) {
                                    boxX++;
                                    int cursorY = boxY + (height - cursorHeight >> 1);
                                    if ((textWidth >> 1) + cursorWidth >= (width >> 1) + 10) {
                                        GameCanvas.sprites[4].drawFrame(GameCanvas.screenGraphics, 8, boxX + textWidth, cursorY, 0);
                                    } else {
                                        GameCanvas.sprites[4].drawFrame(GameCanvas.screenGraphics, 8, boxX + (width >> 1) + (textWidth >> 1), cursorY, 0);
                                    }
                                }
                            }
                        }
                    }
                }
                layoutItem++;
            }
        }
        GameUtil.showSoftKeys(39, 36);

        // The cheat label is drawn with plain Graphics.drawString at the top-left corner after
        // everything else, so it lies over the menu.
        if (GameCanvas.cheatsEnabled) {
            GameCanvas.screenGraphics.drawString("cheats enabled", 0, 0, 0);
        }
    }

    /**
     * Portraits use sprite slot 13 + character id. subMode 3 maps the opponent through
     * getCareerOpponent.
     */
    static void runMatchupCard() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(22);
            GameUtil.resetCurrentLayout();
            // Items 2 and 3 get the left and right portrait slots, 13 + character id, written into
            // their column 3 before the first draw.
            if (GameCanvas.subMode == 0 || GameCanvas.subMode == 1) {
                GameCanvas.layout[2][3] = (short) (13 + GameCanvas.versusPlayer);
                GameCanvas.layout[3][3] = (short) (13 + GameCanvas.versusOpponent);
            } else if (GameCanvas.subMode == 3) {
                GameCanvas.layout[2][3] = (short) (13 + GameCanvas.playerCharacter);
                GameCanvas.layout[3][3] = (short) (13 + GameUtil.getCareerOpponent(GameCanvas.opponentCharacter));
            } else if (GameCanvas.subMode == 2) {
                GameCanvas.layout[2][3] = (short) (13 + GameCanvas.playerCharacter);
                GameCanvas.layout[3][3] = (short) (13 + GameCanvas.opponentCharacter);
            }
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        // Either 0x4020 key goes straight to Effects.startMatch; this card reads no other key.
        if ((GameCanvas.keyState & 0x4020) != 0) {
            Effects.startMatch();
        }
    }

    /**
     * Names come from string 353 + character id, with the same subMode rules as runMatchupCard.
     */
    static void renderMatchupCard() {
        Effects.drawBackground();
        GameCanvas.drawLayout();
        GameCanvas.fonts[0].setPalette(0);
        // Both labels stay null for a subMode outside 0 to 3 and are passed to drawString as null.
        String leftLabel = null;
        String rightLabel = null;
        if (GameCanvas.subMode == 0 || GameCanvas.subMode == 1) {
            leftLabel = GameUtil.getString(353 + GameCanvas.versusPlayer);
            rightLabel = GameUtil.getString(353 + GameCanvas.versusOpponent);
        } else if (GameCanvas.subMode == 3) {
            leftLabel = GameUtil.getString(353 + GameCanvas.playerCharacter);
            rightLabel = GameUtil.getString(353 + GameUtil.getCareerOpponent(GameCanvas.opponentCharacter));
        } else if (GameCanvas.subMode == 2) {
            leftLabel = GameUtil.getString(353 + GameCanvas.playerCharacter);
            rightLabel = GameUtil.getString(353 + GameCanvas.opponentCharacter);
        }
        Effects.drawString(GameCanvas.screenGraphics, GameCanvas.fonts, null, leftLabel, 0, 95, 166, 33);
        Effects.drawString(GameCanvas.screenGraphics, GameCanvas.fonts, null, rightLabel, 0, 290, 166, 33);

        // Same half-second blink as the title screen, for text 31 in item 12.
        if (GameCanvas.elapsedTime % 1000L > 500L) {
            GameUtil.drawTextInItem(12, 31);
        }
    }

    /**
     * Options list on layout 8, reached from the menus and from a paused match. Setup hides rows
     * that do not apply and writes the on/off state of the aim guide (7) and sound (8) into their
     * row flags; each later frame mirrors the flags onto layout items 1 to 5 and then acts on the
     * chosen row.
     */
    static void runOptionsMenu() {
        if (GameCanvas.stepState == 0) {
            // Entering while paused on screen 70 with helpPending set drops the pending help
            // request.
            if (GameCanvas.pausedInGame && GameCanvas.currentScreen == 70 && GameCanvas.helpPending) {
                GameCanvas.helpPending = false;
            }
            // Coming from screen 50 stops every sound and marks the music as not playing before
            // the options are shown.
            if (GameCanvas.previousScreen == 50) {
                Effects.stopAllSounds();
                GameCanvas.musicPlaying = false;
            }
            GameCanvas.loadLayout(8);
            GameCanvas.setBackVisible(!GameCanvas.pausedInGame);
            GameUtil.clearMenuFlags();
            GameCanvas.setMenu(GameCanvas.optionsMenuIds, 6, 5);
            // Flag 1 is the hidden bit, the same bit renderTopMenu skips rows for and the loop
            // below turns into an invisible layout item, so row 748 never shows.
            GameUtil.setItemFlags(748, 1);
            // The row flags carry a text id in the upper 16 bits plus bit 2: aim guide on gives 48
            // << 16 | 2 = 0x300002, off gives 0x310002, so the text after the label follows the
            // setting.
            int aimGuideFlags = (GameCanvas.aimGuideEnabled ? 48 : 49) << 16 | 2;
            GameUtil.setItemFlags(7, aimGuideFlags);
            int soundFlags = (GameCanvas.soundEnabled ? 48 : 49) << 16 | 2;
            GameUtil.setItemFlags(8, soundFlags);
            // While paused, rows 38 and 42 are hidden and no full redraw is asked for; outside a
            // match the whole screen is redrawn.
            if (GameCanvas.pausedInGame) {
                GameUtil.setItemFlags(38, 1);
                GameUtil.setItemFlags(42, 1);
            } else {
                GameCanvas.setFullRedraw(true);
            }
            // Row 42 is also hidden whenever there is no saved game, so either condition alone
            // hides it.
            if (!GameCanvas.hasSavedGame()) {
                GameUtil.setItemFlags(42, 1);
            }
            // In subMode 5 the aim guide row is hidden; paintScreen draws the guide in that mode
            // whatever aimGuideEnabled says.
            if (GameCanvas.subMode == 5) {
                GameUtil.setItemFlags(7, 1);
            }
            GameCanvas.stepState = 10;
        }
        int choice = GameCanvas.handleMenuInput();
        // Only the first five rows are mirrored, onto layout items 1 to 5; the highlight compares
        // scrollOffset + i with selectedIndex, so it follows the cursor as the list scrolls.
        for (int i = 0; i < 5; i++) {
            if ((GameCanvas.menuItemFlags[i] & 1) != 0) {
                GameCanvas.setLayoutItemVisible(8, 1 + i, false);
            } else {
                GameCanvas.setLayoutItemVisible(8, 1 + i, true);
                int palette = GameCanvas.scrollOffset + i == GameCanvas.selectedIndex && GameCanvas.selectionActive ? 26 : 25;
                GameCanvas.setItemPalette(8, 1 + i, palette);
            }
        }
        // Each toggle below flips its setting, rewrites that row's flags so the shown text changes
        // on the same frame, and saves the settings at once.
        if (choice == 5) {
            GameUtil.startStage(71);
        } else if (choice == 7) {
            GameCanvas.aimGuideEnabled = !GameCanvas.aimGuideEnabled;
            int aimGuideFlags = (GameCanvas.aimGuideEnabled ? 48 : 49) << 16 | 2;
            GameUtil.setItemFlags(7, aimGuideFlags);
            Effects.saveSettings();
        } else if (choice == 8) {
            GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
            int soundFlags = (GameCanvas.soundEnabled ? 48 : 49) << 16 | 2;
            GameUtil.setItemFlags(8, soundFlags);
            Effects.saveSettings();
        } else if (choice == 38) {
            GameUtil.startStage(290);
        } else if (choice == 42) {
            GameCanvas.openDialog(42, 1, GameCanvas.currentScreen, 1, 8, 19);
        } else if (choice < 0) {
            if (GameCanvas.pausedInGame) {
                GameCanvas.changeScreen(300);
                GameCanvas.inputResetCounter++;
            } else {
                Effects.saveSettings();
                GameUtil.startStage(50);
            }
        }
    }

    static void renderOptionsMenu() {
        Effects.drawBackground();
        GameCanvas.setTitle(36);
        GameCanvas.drawLayout();
        GameUtil.drawMenuItems();
        GameUtil.showSoftKeys(14, -1);
    }

    /**
     * Opens a dialog with -1 as the last openDialog argument, where the direct openDialog calls in
     * this file pass 19.
     */
    private static void openPrompt(int textId, int count, int targetScreen, int promptType, int callerLayout) {
        GameCanvas.openDialog(textId, count, targetScreen, promptType, callerLayout, -1);
    }

    /**
     * Yes/no prompt on layout 6, driven by promptType. Choice 18 carries out the action for the
     * type and choice 19 declines it; over a match (overlayMode 1) the field is first drawn under
     * layout 55 so the prompt sits on a picture of the table.
     */
    static void runPrompt() {
        // Items 5 and 6 are tinted before handleMenuInput runs and items 3 and 4 after it, so the
        // first pair follows the cursor as it stood before this frame's input.
        GameCanvas.setItemPalette(6, 5, GameCanvas.selectedIndex == 0 && GameCanvas.selectionActive ? 6 : 7);
        GameCanvas.setItemPalette(6, 6, GameCanvas.selectedIndex == 1 && GameCanvas.selectionActive ? 6 : 7);
        if (GameCanvas.stepState == 0) {
            if (GameCanvas.overlayMode == 1) {
                GameCanvas.loadLayout(55);
                GameCanvas.drawField(GameCanvas.cameraY, 0, true);
                Effects.redrawField();
            }
            GameCanvas.loadLayout(6);
            GameCanvas.setItemVisible(7, false);
            GameCanvas.setItemVisible(8, false);
            GameCanvas.setItemVisible(9, false);
            GameCanvas.setFullRedraw(true);
            GameUtil.clearMenuFlags();
            GameUtil.setMenuItems(GameCanvas.promptMenuIds, 3);
            // For types 0, 2, 3 and 5 the cursor starts on entry 1, so a confirm pressed straight
            // away picks the second entry rather than the first.
            if (GameCanvas.promptType == 3 || GameCanvas.promptType == 0 || GameCanvas.promptType == 2 || GameCanvas.promptType == 5) {
                GameCanvas.selectedIndex = 1;
            }
            GameCanvas.stepState = 10;
        }
        // resetPromptSelection moves the cursor back to entry 1 when asked, except for type 11,
        // where the flag is only cleared.
        if (GameCanvas.resetPromptSelection) {
            if (GameCanvas.promptType != 11) {
                GameCanvas.selectedIndex = 1;
            }
            GameCanvas.resetPromptSelection = false;
        }
        int choice = GameCanvas.handleMenuInput();
        GameCanvas.setItemPalette(6, 3, GameCanvas.selectedIndex == 0 && GameCanvas.selectionActive ? 6 : 7);
        GameCanvas.setItemPalette(6, 4, GameCanvas.selectedIndex == 1 && GameCanvas.selectionActive ? 6 : 7);

        // Choice 18 is the accepting entry; it clears pendingTutorial and, over a match that is
        // not paused, reloads layout 55 with a full redraw before the type's own action.
        if (choice == 18) {
            GameCanvas.pendingTutorial = false;
            if (GameCanvas.overlayMode == 1 && !GameCanvas.pausedInGame) {
                GameCanvas.loadLayout(55);
                GameCanvas.setFullRedraw(true);
            }
            // Type 13 buys with premiumBalance: purchaseCost was set by runStagePicker or
            // runChallengeList. A target of 230 unlocks stage stageIndex + 1; any other target
            // opens the challenge row saved in challengeRowToBuy. Settings and progress are both
            // saved before the target stage starts.
            if (GameCanvas.promptType == 13) {
                GameCanvas.premiumBalance -= GameCanvas.purchaseCost;
                if (GameCanvas.promptTargetScreen == 230) {
                    GameCanvas.stageUnlocked[GameCanvas.stageIndex + 1] = true;
                } else {
                    // Challenge status lives in the low two bits: 0 is a row that must be bought,
                    // 1 an open row and 2 a completed one, as runChallengeList and
                    // runChallengeDone read and write them.
                    GameCanvas.challengeStates[GameCanvas.challengeCategory][GameCanvas.challengeRowToBuy] = 1;
                }
                Effects.saveSettings();
                Effects.saveProgress();
                GameUtil.startStage(GameCanvas.promptTargetScreen);
            } else if (GameCanvas.promptType == 0) {
                if (GameCanvas.subMode == 5) {
                    GameCanvas.trainingExitPending = true;
                    Effects.saveSettings();
                }
                GameUtil.startStage(-1);
            } else if (GameCanvas.promptType == 1) {
                // Type 1 resets and saves progress, resumes the game, starts stage 70 and hides
                // the help.
                Effects.resetAndSaveProgress();
                Effects.resumeGame();
                GameUtil.startStage(70);
                GameCanvas.helpVisible = false;
            } else if (GameCanvas.promptType == 4) {
                Effects.resumeGame();
            } else if (GameCanvas.promptType == 2) {
                if (GameCanvas.subMode == 5) {
                    GameCanvas.trainingExitPending = true;
                    Effects.saveSettings();
                }
                GameCanvas.matchCounter = 0;
                GameCanvas.pausedInGame = false;
                if (GameCanvas.subMode == 3) {
                    GameCanvas.coins -= GameCanvas.committedBet;
                    GameCanvas.committedBet = 0;
                    Effects.saveProgress();
                }
                GameUtil.startStage(20);
            } else if (GameCanvas.promptType == 3) {
                Effects.stopAllSounds();
                GameCanvas.missionActive = false;
                GameCanvas.resultBannerVisible = false;
                Effects.clearMessagesAndKeys();
                GameCanvas.changeScreen(500);
                GameCanvas.matchCounter = 0;
                if (GameCanvas.subMode == 3) {
                    GameCanvas.coins -= GameCanvas.committedBet;
                    GameCanvas.committedBet = 0;
                    GameCanvas.betValue = 0;
                    Effects.saveProgress();
                }
            } else if (GameCanvas.promptType == 5) {
                applyPurchase();
                GameUtil.startStage(330);
            } else if (GameCanvas.promptType == 7) {
                equipShopItem();
                GameUtil.startStage(GameCanvas.promptTargetScreen);
            } else if (GameCanvas.promptType == 6) {
                Effects.exitApp(0);
            } else if (GameCanvas.promptType == 8) {
                Effects.submitScore();
            } else if (GameCanvas.promptType == 9) {
                // Types 9 and 10 answer the continue and rematch questions that runMatchDecided
                // pushed; popScreen returns to the screen below them on the stack.
                GameCanvas.continueAccepted = true;
                GameCanvas.continuePrompt = false;
                popScreen();
            } else if (GameCanvas.promptType == 10) {
                GameCanvas.rematchPrompt = false;
                popScreen();
            } else if (GameCanvas.promptType == 11) {
                // Type 11 turns sound on, saves the settings and changes to screen 560.
                GameCanvas.soundEnabled = true;
                Effects.saveSettings();
                GameCanvas.changeScreen(560);
            } else if (GameCanvas.promptType == 14) {
                GameUtil.startStage(80);
            }
        } else if (choice == 19) {
            if (GameCanvas.overlayMode == 1 && !GameCanvas.pausedInGame) {
                GameCanvas.loadLayout(55);
                GameCanvas.setFullRedraw(true);
            }
            if (GameCanvas.promptType == 9) {
                GameCanvas.continueAccepted = false;
                GameCanvas.continuePrompt = false;
                popScreen();
            } else if (GameCanvas.promptType == 10) {
                GameCanvas.rematchPrompt = false;
                // Declining a rematch also calls resetRematch; accepting one only clears
                // rematchPrompt.
                GameCanvas.resetRematch();
                popScreen();
            } else if (GameCanvas.promptType == 8) {
                GameCanvas.changeScreen(320);
            } else if (GameCanvas.overlayMode == 1) {
                GameCanvas.changeScreen(GameCanvas.promptTargetScreen);
            } else if (GameCanvas.promptType == 14) {
                // runTournamentBracket reads bracketPending and then skips settling the round.
                GameCanvas.bracketPending = true;
                GameUtil.startStage(200);
            } else {
                GameUtil.startStage(GameCanvas.promptTargetScreen);
            }
        }
    }

    /**
     * Draws the prompt. The panel items 7 to 9 and the text in item 10 depend on promptType; the
     * first matching branch wins, so in types 0, 2 and 3 a committed bet shows text 746 before the
     * later subMode 2 rule can give 709.
     */
    static void renderPrompt() {
        boolean panelVisible = false;
        int panelText = -1;
        if (GameCanvas.promptType == 13) {
            panelVisible = true;
        } else if (GameCanvas.committedBet > 0 && (GameCanvas.promptType == 3 || GameCanvas.promptType == 2 || GameCanvas.promptType == 0)) {
            panelVisible = true;
            panelText = 746;
        } else if (GameCanvas.promptType == 5) {
            panelVisible = true;
        } else if (GameCanvas.promptType == 1) {
            panelVisible = true;
            panelText = 728;
        } else if (GameCanvas.promptType == 11) {
            panelVisible = true;
            panelText = 696;
        } else if (GameCanvas.promptType == 14) {
            panelVisible = true;
            panelText = 709;
        } else if ((GameCanvas.promptType == 0 || GameCanvas.promptType == 2) && GameCanvas.subMode == 2) {
            panelVisible = true;
            panelText = 709;
        }
        GameCanvas.setItemVisible(7, panelVisible);
        GameCanvas.setItemVisible(8, panelVisible);
        GameCanvas.setItemVisible(9, panelVisible);
        Effects.drawBackground();
        GameCanvas.setTitle(GameCanvas.promptTitle);
        GameCanvas.drawLayout();
        // A shop purchase builds its panel from the item's name field [4], text 445 and a currency
        // word chosen by field [0] (0 gives 438, any other value 667), with the price field [1]
        // set as number 0.
        if (GameCanvas.promptType == 5) {
            GameCanvas.beginText(94);
            GameCanvas.appendText(GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][4]);
            GameCanvas.appendText(445);
            if (GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][0] == 0) {
                GameCanvas.appendText(438);
            } else {
                GameCanvas.appendText(667);
            }
            // copyBuffer takes the assembled sentence as bytes, and the price is set afterwards as
            // number 0 for drawItemBytes to fill in.
            byte[] textBuf = GameUtil.copyBuffer();
            Effects.setNumber(0, GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][1]);
            GameCanvas.drawItemBytes(10, textBuf);
        }
        GameUtil.drawTextInItem(2, GameCanvas.promptText);
        // Type 13 shows promptMessageValue formatted as a number in item 10 instead of a text
        // page.
        if (GameCanvas.promptType == 13) {
            GameCanvas.drawItemBytes(10, GameCanvas.formatValue(GameCanvas.promptMessageValue));
        } else if (panelText != -1) {
            // A panel text longer than one page flips between pages 0 and 1: blinkCounter cycles 1
            // to 41, page 1 shows while it is above 20, so each page stays about 20 frames. Only
            // those first two pages are ever drawn here.
            GameCanvas.pageCount = GameCanvas.pageCountAt(10, panelText, -1);
            // hasNextPage is true when pageCountAt reports more than one page for item 10.
            GameCanvas.hasNextPage = 0 < GameCanvas.pageCount - 1;
            if (GameCanvas.hasNextPage) {
                if (GameCanvas.blinkCounter > 40) {
                    GameCanvas.blinkCounter = 0;
                }
                GameCanvas.blinkCounter++;
                GameUtil.drawTextPageInItem(10, panelText, GameCanvas.blinkCounter > 20 ? 1 : 0);
            } else {
                GameCanvas.blinkCounter = 0;
                GameUtil.drawTextInItem(10, panelText);
            }
        }
        GameUtil.drawMenuItems();
    }

    /**
     * Game type list on layout 7, with two uses: entered from screen 120 or 240 a choice opens its
     * info page at 240; otherwise it sets selectedMode and ruleSet and leads to the match set-up
     * for the current subMode.
     */
    static void runGameTypeMenu() {
        if (GameCanvas.stepState == 0) {
            // fromInfoScreen is fixed once at setup from previousScreen, so the meaning of a
            // choice does not change while the list is open.
            if (GameCanvas.previousScreen == 120 || GameCanvas.previousScreen == 240) {
                GameCanvas.fromInfoScreen = true;
            } else {
                GameCanvas.fromInfoScreen = false;
            }
            if (GameCanvas.pausedInGame) {
                GameCanvas.loadLayout(55);
                GameCanvas.drawField(GameCanvas.cameraY, 0, true);
                Effects.redrawField();
            }
            GameCanvas.loadLayout(7);
            GameUtil.resetCurrentLayout();
            if (GameCanvas.subMode == 3) {
                // In subMode 3 the opponent comes from the stage and the entries come from that
                // stage's own id list.
                GameCanvas.opponentCharacter = GameUtil.nextStageIndex(GameCanvas.stageIndex);
                GameCanvas.setMenu(GameCanvas.stageGameTypeMenuIds[GameCanvas.stageIndex], 4, 1);
            } else {
                GameCanvas.setMenu(GameCanvas.gameTypeMenuIds, 4, 1);
            }
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        // lastSelection is reset on every frame and set only on the frame an entry is chosen.
        GameCanvas.lastSelection = -1;
        GameCanvas.beginScrollArrows(7, 11, 1);
        int choice = GameCanvas.handleMenuInput();
        GameCanvas.endScrollArrows(7, 11, 1);
        // Back returns by origin and mode: 120 from the help screens, 230 in subMode 3, 110 in
        // subMode 2, and 50 otherwise.
        if (choice < 0) {
            if (GameCanvas.fromInfoScreen) {
                GameUtil.startStage(120);
            } else if (GameCanvas.subMode == 3) {
                GameUtil.startStage(230);
            } else if (GameCanvas.subMode == 2) {
                GameUtil.startStage(110);
            } else {
                GameUtil.startStage(50);
            }
        } else if (choice > 0) {
            GameCanvas.lastSelection = GameCanvas.selectedIndex;
            if (!GameCanvas.fromInfoScreen) {
                GameCanvas.selectedMode = choice;
                // Ids 43 and 47 both give rule set 0, 44 gives 1, 45 gives 2 and 46 gives 5; any
                // other id leaves ruleSet as it was.
                switch (choice) {
                    case 43:
                    case 47:
                        GameCanvas.ruleSet = 0;
                        break;
                    case 44:
                        GameCanvas.ruleSet = 1;
                        break;
                    case 45:
                        GameCanvas.ruleSet = 2;
                        break;
                    case 46:
                        GameCanvas.ruleSet = 5;
                        break;
                }
                // subMode 0 picks both characters at once: the chosen character or a random one
                // for the player, then randomCharacter(versusPlayer) for the opponent, and the
                // arena follows the opponent before the match starts directly.
                if (GameCanvas.subMode == 0) {
                    if (GameCanvas.characterChosen) {
                        GameCanvas.versusPlayer = GameCanvas.playerCharacter;
                    } else {
                        GameCanvas.versusPlayer = GameCanvas.randomCharacter(-1);
                    }
                    GameCanvas.versusOpponent = GameCanvas.randomCharacter(GameCanvas.versusPlayer);
                    GameCanvas.arenaIndex = GameUtil.getCharacterArena(GameCanvas.versusOpponent);
                    Effects.startMatch();
                } else if (GameCanvas.subMode == 3 && GameCanvas.selectedMode < 47) {
                    GameUtil.startStage(210);
                } else if (GameCanvas.subMode != 2 && GameCanvas.selectedMode < 47) {
                    GameUtil.startStage(90);
                } else {
                    // tournamentRound -1 tells runTournamentBracket to draw a new bracket.
                    GameCanvas.tournamentRound = -1;
                    GameCanvas.tournamentBase = 0;
                    GameUtil.startStage(200);
                }
            } else {
                GameCanvas.infoTopic = choice;
                GameUtil.startStage(240);
            }
        } else {
            // With no choice this frame, item 12 shows frame (id - 43) % 4 of the highlighted
            // entry: id 45 shows frame 2 and id 47 wraps round to frame 0.
            GameCanvas.setItemFrame(12, (GameCanvas.menuItemIds[GameCanvas.selectedIndex] - 43) % 4);
        }
    }

    static void renderGameTypeMenu() {
        Effects.drawBackground();
        GameCanvas.setTitle(54);
        GameCanvas.drawLayout();
        GameUtil.drawMenuItems();
        // Career medals: for each visible row the medal at stageIndex * 3 + scrollOffset + row is
        // checked and frame 14 of slot 2 drawn 150 pixels right of item 4 + row; with stageIndex 2
        // and scrollOffset 0, rows 0 to 2 read medals 6, 7 and 8.
        if (GameCanvas.subMode == 3 && GameCanvas.previousScreen != 120 && GameCanvas.previousScreen != 240) {
            for (int i = 0; i < GameCanvas.menuItemIds.length - GameCanvas.scrollOffset; i++) {
                // The loop stops at visibleItemCount, so no medal is drawn for rows past the
                // visible area.
                if (i >= GameCanvas.visibleItemCount) {
                    break;
                }
                if (GameCanvas.medals[GameCanvas.stageIndex * 3 + GameCanvas.scrollOffset + i]) {
                    int x = GameCanvas.itemX(7, 4 + i) + 150;
                    int y = GameCanvas.itemY(7, 4 + i);
                    GameCanvas.sprites[2].drawFrame(GameCanvas.screenGraphics, 14, x, y + 3, 0);
                }
            }
        }
        GameCanvas.fonts[0].setPalette(0);
        GameUtil.showSoftKeys(14, 15);
    }

    /**
     * Versus pick in two stages: stepState 20 picks the player and 30 picks the opponent.
     * setPickArrowsVisible shows one pair of arrows at a time.
     */
    static void runVersusPick() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(20);
            GameCanvas.stepState = 20;
            // The player half starts active: arrows 3 and 4 are turned on and 5 and 6 off.
            setPickArrowsVisible(true, true);
            setPickArrowsVisible(false, false);
            // Without a chosen character the pick starts at character 0; otherwise at the player's
            // own.
            if (!GameCanvas.characterChosen) {
                GameCanvas.versusPlayer = 0;
            } else {
                GameCanvas.versusPlayer = GameCanvas.playerCharacter;
            }
            applyPlayerSlot();
            GameCanvas.setFullRedraw(true);
        }
        if (GameCanvas.stepState == 20) {
            GameCanvas.beginScrollArrows(3, 4, 1);
            GameCanvas.endScrollArrows(3, 4, 1);
            updatePlayerPick();
        }
        if (GameCanvas.stepState == 30) {
            GameCanvas.beginScrollArrows(5, 6, 1);
            GameCanvas.endScrollArrows(5, 6, 1);
            updateEnemyPick();
        }
    }

    /**
     * Writes 1 or 0 into column 6 of items 3 and 4 (player side) or 5 and 6 (opponent side); these
     * screens set column 6 to 1 to show an item and 0 to hide it.
     */
    private static void setPickArrowsVisible(boolean player, boolean enabled) {
        int[] slots = player ? new int[]{3, 4} : new int[]{5, 6};
        for (int i = 0; i < slots.length; i++) {
            GameCanvas.layout[slots[i]][6] = (short) (enabled ? 1 : 0);
        }
    }

    /**
     * Player half of the versus pick. The 0xc020 keys lock the player in, move to stepState 30 and
     * start the opponent at characterBefore(versusPlayer); 0x2040 and 0x1010 step through the
     * characters; 0x10000 returns to stage 80.
     */
    private static void updatePlayerPick() {
        if ((GameCanvas.keyState & 0xc020) != 0) {
            GameCanvas.stepState = 30;
            // The opponent starts next to the player instead of at a fixed id, and the arrows
            // switch to the opponent side.
            GameCanvas.versusOpponent = GameCanvas.characterBefore(GameCanvas.versusPlayer);
            applyEnemySlot();
            setPickArrowsVisible(true, false);
            setPickArrowsVisible(false, true);
            GameUtil.clearKeyState();
            Effects.playSound(5);
        } else if ((GameCanvas.keyState & 0x2040) != 0) {
            GameCanvas.versusPlayer = GameCanvas.characterAfter(GameCanvas.versusPlayer);
            applyPlayerSlot();
            GameUtil.clearKeyState();
        } else if ((GameCanvas.keyState & 0x1010) != 0) {
            GameCanvas.versusPlayer = GameCanvas.characterBefore(GameCanvas.versusPlayer);
            applyPlayerSlot();
            GameUtil.clearKeyState();
        } else if ((GameCanvas.keyState & 0x10000) != 0) {
            GameUtil.startStage(80);
        }
    }

    /**
     * Opponent half. The 0xc020 keys pick a random arena with randomRange(0, 5) and start stage
     * 210; 0x10000 returns to the player half on this same screen.
     */
    private static void updateEnemyPick() {
        if ((GameCanvas.keyState & 0xc020) != 0) {
            GameCanvas.arenaIndex = FixedMath.randomRange(0, 5);
            GameUtil.startStage(210);
            Effects.playSound(5);
        } else if ((GameCanvas.keyState & 0x10000) != 0) {
            GameCanvas.stepState = 20;
            setPickArrowsVisible(true, true);
            setPickArrowsVisible(false, false);
            applyPlayerSlot();
            GameUtil.clearKeyState();
        } else if ((GameCanvas.keyState & 0x2040) != 0) {
            // The do-while steps again whenever it lands on versusPlayer: with the player at 4 and
            // the opponent at 3, if characterAfter(3) is 4 the loop goes on to characterAfter(4).
            do {
                GameCanvas.versusOpponent = GameCanvas.characterAfter(GameCanvas.versusOpponent);
            } while (GameCanvas.versusOpponent == GameCanvas.versusPlayer);
            applyEnemySlot();
            GameUtil.clearKeyState();
        } else if ((GameCanvas.keyState & 0x1010) != 0) {
            do {
                GameCanvas.versusOpponent = GameCanvas.characterBefore(GameCanvas.versusOpponent);
            } while (GameCanvas.versusOpponent == GameCanvas.versusPlayer);
            applyEnemySlot();
            GameUtil.clearKeyState();
        }
    }

    /**
     * Puts the player's portrait slot into item 0 and sets column 6 of item 1 to 0; applyEnemySlot
     * fills item 1 and sets it to 1, so item 1 is shown only in the opponent half.
     */
    private static void applyPlayerSlot() {
        GameCanvas.layout[0][3] = (short) (13 + GameCanvas.versusPlayer);
        GameCanvas.layout[1][6] = 0;
    }

    private static void applyEnemySlot() {
        GameCanvas.layout[1][3] = (short) (13 + GameCanvas.versusOpponent);
        GameCanvas.layout[1][6] = 1;
    }

    static void renderPlayerPick() {
        Effects.drawBackground();
        GameCanvas.screenGraphics.setColor(0);
        FontData.fillArea(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Title 4 in subMode 0; otherwise 2 while the player is picked (stepState 20) and 3 while
        // the opponent is picked.
        int titleId = GameCanvas.subMode == 0 ? 4 : (GameCanvas.stepState == 20 ? 2 : 3);
        GameCanvas.setTitle(titleId);
        GameCanvas.drawLayout();
        GameUtil.drawTextInItem(7, 353 + GameCanvas.versusPlayer);
        // The opponent's name appears only after the player is locked in.
        if (GameCanvas.stepState != 20) {
            GameUtil.drawTextInItem(8, 353 + GameCanvas.versusOpponent);
        }
        GameUtil.showSoftKeys(14, 15);
    }

    /**
     * Chooses the player's character from teamCharacters on layout 21, wrapping at both ends.
     * Confirm is taken only for teamIndex 0 to 2; it unlocks character 0, 9 or both, saves, and
     * starts stage 114.
     */
    static void runTeamPicker() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(21);
            GameCanvas.teamIndex = 0;
            GameCanvas.playerCharacter = GameCanvas.teamCharacters[GameCanvas.teamIndex];
            resetTeamSprite();
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        if ((GameCanvas.keyState & 0xc020) != 0 && GameCanvas.teamIndex <= 2) {
            Effects.playSound(5);
            // Characters 0 and 9 unlock each other and 5 unlocks both; any other id unlocks 0 when
            // characterTeamFlags marks it and 9 otherwise. runDrillMenu and runChallengeList use
            // the same flag to choose 0 or 9 as the opponent.
            if (GameCanvas.playerCharacter == 9) {
                GameCanvas.characterUnlocked[0] = true;
            } else if (GameCanvas.playerCharacter != 0) {
                if (GameCanvas.playerCharacter == 5) {
                    GameCanvas.characterUnlocked[0] = true;
                    GameCanvas.characterUnlocked[9] = true;
                } else if (GameCanvas.characterTeamFlags[GameCanvas.playerCharacter]) {
                    GameCanvas.characterUnlocked[0] = true;
                } else {
                    GameCanvas.characterUnlocked[9] = true;
                }
            } else {
                GameCanvas.characterUnlocked[9] = true;
            }
            Effects.saveProgress();
            GameUtil.startStage(114);
        } else if ((GameCanvas.keyState & 0x2040) != 0) {
            // teamIndex wraps: stepping past the last entry returns to 0, and stepping below 0
            // goes to the last entry.
            GameCanvas.teamIndex++;
            if (GameCanvas.teamIndex >= GameCanvas.teamCharacters.length) {
                GameCanvas.teamIndex = 0;
            }
            GameCanvas.playerCharacter = GameCanvas.teamCharacters[GameCanvas.teamIndex];
            resetTeamSprite();
            GameUtil.clearKeyState();
        } else if ((GameCanvas.keyState & 0x1010) != 0) {
            GameCanvas.teamIndex--;
            if (GameCanvas.teamIndex < 0) {
                GameCanvas.teamIndex = GameCanvas.teamCharacters.length - 1;
            }
            GameCanvas.playerCharacter = GameCanvas.teamCharacters[GameCanvas.teamIndex];
            resetTeamSprite();
            GameUtil.clearKeyState();
        } else if ((GameCanvas.keyState & 0x10000) != 0) {
            GameUtil.startStage(50);
        }
        // Item 2 shows only on the first entry and item 3 on every other entry.
        if (GameCanvas.teamIndex == 0) {
            GameCanvas.setItemVisible(2, true);
            GameCanvas.setItemVisible(3, false);
        } else {
            GameCanvas.setItemVisible(2, false);
            GameCanvas.setItemVisible(3, true);
        }
    }

    /**
     * Sets column 3 of item 0 to 18 whichever character is selected.
     */
    static void resetTeamSprite() {
        GameCanvas.layout[0][3] = 18;
    }

    static void renderTeamPicker() {
        // Item 0 is hidden, and the right soft key removed, for entries past index 2, which
        // matches the confirm limit in runTeamPicker.
        if (GameCanvas.teamIndex > 2) {
            GameCanvas.setItemVisible(0, false);
        } else {
            GameCanvas.setItemVisible(0, true);
        }
        Effects.drawBackground();
        GameCanvas.screenGraphics.setColor(0);
        FontData.fillArea(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.setTitle(4);
        GameCanvas.drawLayout();
        GameUtil.drawTextInItem(5, 358);
        GameUtil.drawTextInItem(4, 353);
        GameUtil.showSoftKeys(14, GameCanvas.teamIndex <= 2 ? 15 : -1);
    }

    /**
     * Spreads a reload over ten calls, one loadStep per call: step 0 stops sound, steps 2 and 3
     * free slots 0 and 5, step 5 loads slots 25 to 47 from /pub, and steps 7 to 9 replace slot 34
     * from /pub_2. Steps without a case only advance the counter. It ends at 110 with a chosen
     * character, else 160.
     */
    static void runLoader() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadStep = 0;
            GameCanvas.loadStepCount = 10;
            GameCanvas.redrawLevel++;
            GameCanvas.stepState = 10;
        }
        switch (GameCanvas.loadStep) {
            case 0:
                Effects.stopAllSounds();
                break;
            case 2:
                if (GameCanvas.sprites[0] != null) {
                    GameCanvas.sprites[0].release();
                    GameCanvas.sprites[0] = null;
                }
                break;
            case 3:
                if (GameCanvas.sprites[5] != null) {
                    GameCanvas.sprites[5].release();
                    GameCanvas.sprites[5] = null;
                }
                break;
            case 5:
                GameUtil.loadResource("/pub");
                // Slot k reads segment k - 25, so slot 25 takes segment 0 and slot 47 segment 22;
                // every frame of a slot is prepared before finishLoad.
                for (int k = 25; k < 48; k++) {
                    GameCanvas.sprites[k] = new FontData();
                    GameCanvas.sprites[k].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(k - 25));
                    for (int i = 0; i < GameCanvas.sprites[k].frameCount; i++) {
                        GameCanvas.sprites[k].prepareFrame(i, 0, -1, -1);
                    }
                    GameCanvas.sprites[k].finishLoad();
                }
                Effects.closeResource();
                break;
            case 7:
                // /pub_2 is opened at step 7 and stays open until step 8 has read from it; its
                // frame is prepared one step later, at step 9.
                GameUtil.loadResource("/pub_2");
                break;
            case 8:
                // Slot 34 was filled from /pub segment 9 at step 5 and is replaced here by segment
                // 0 of /pub_2.
                GameCanvas.sprites[34] = new FontData();
                GameCanvas.sprites[34].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(0));
                Effects.closeResource();
                break;
            case 9:
                GameCanvas.sprites[34].prepareFrame(0, 0, -1, -1);
                GameCanvas.sprites[34].finishLoad();
                break;
        }
        GameCanvas.loadStep++;
        if (GameCanvas.loadStep >= GameCanvas.loadStepCount) {
            GameUtil.startStage(GameCanvas.characterChosen ? 110 : 160);
        }
    }

    static void renderSimpleScreen() {
        GameUtil.updateSplash();
    }

    static void runSetup() {
        GameCanvas.initialize();
    }

    /**
     * Reloads the menu art after a match over thirty calls, one loadStep per call: step 0 stops
     * sound and frees the match resources, later steps load /pub, /mlogo, /menu and the three
     * character packs into their slots, and /pub_2 refreshes slot 34. At the end it goes to
     * nextScreen when set, else to 80 when pendingVersusReturn is set, else to 110.
     */
    static void runPostMatchLoader() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadStep = 0;
            GameCanvas.loadStepCount = 30;
            GameCanvas.redrawLevel++;
            GameCanvas.stepState = 10;
        }
        switch (GameCanvas.loadStep) {
            case 0:
                Effects.stopAllSounds();
                releaseScreenResources();
                GameCanvas.collectGarbage();
                break;
            // Step 1 falls into step 2, so the /pub slots and the /mlogo stage pictures are both
            // loaded in the same call.
            case 1:
                GameUtil.loadResource("/pub");
                for (int k = 25; k < 48; k++) {
                    GameCanvas.sprites[k] = new FontData();
                    GameCanvas.sprites[k].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(k - 25));
                    for (int i = 0; i < GameCanvas.sprites[k].frameCount; i++) {
                        GameCanvas.sprites[k].prepareFrame(i, 0, -1, -1);
                    }
                    GameCanvas.sprites[k].finishLoad();
                }
                Effects.closeResource();
                // falls through
            case 2:
                GameUtil.loadResource("/mlogo");
                // Slots 51 to 60 take segments 0 to 9 of /mlogo; updateStageSelection shows slot
                // 51 + arenaIndex for a playable stage.
                for (int k = 51; k < 61; k++) {
                    GameCanvas.sprites[k] = new FontData();
                    GameCanvas.sprites[k].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(k - 51));
                }
                Effects.closeResource();
                break;
            case 4:
                // /menu is opened at step 4 and read by steps 6 to 9; step 9 closes it.
                GameUtil.loadResource("/menu");
                break;
            case 5:
                break;
            case 6:
                // The loop visits k 4 and 5 but skips 5, so only slot 4 is loaded, from segment 4;
                // step 7 does the same for slot 6.
                for (int k = 4; k < 6; k++) {
                    if (k == 5) {
                        continue;
                    }
                    GameCanvas.sprites[4] = new FontData();
                    GameCanvas.sprites[4].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(4));
                    for (int i = 0; i < GameCanvas.sprites[4].frameCount; i++) {
                        GameCanvas.sprites[4].prepareFrame(i, 0, -1, -1);
                    }
                    GameCanvas.sprites[4].finishLoad();
                }
                break;
            case 7:
                for (int k = 6; k < 8; k++) {
                    if (k == 7) {
                        continue;
                    }
                    GameCanvas.sprites[6] = new FontData();
                    GameCanvas.sprites[6].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(6));
                    for (int i = 0; i < GameCanvas.sprites[6].frameCount; i++) {
                        GameCanvas.sprites[6].prepareFrame(i, 0, -1, -1);
                    }
                    GameCanvas.sprites[6].finishLoad();
                }
                break;
            case 8:
                // Slots 8 and 9 take segments 8 and 9, but only slot 8 has its frames prepared;
                // runLoadSequence later reuses both slots as 104 and 105.
                for (int k = 8; k < 10; k++) {
                    GameCanvas.sprites[k] = new FontData();
                    GameCanvas.sprites[k].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(k));
                    if (k != 9) {
                        for (int i = 0; i < GameCanvas.sprites[k].frameCount; i++) {
                            GameCanvas.sprites[k].prepareFrame(i, 0, -1, -1);
                        }
                        GameCanvas.sprites[k].finishLoad();
                    }
                }
                break;
            case 9:
                // Slots 10 to 12 are loaded without preparing frames, and /menu is closed.
                for (int k = 10; k < 13; k++) {
                    GameCanvas.sprites[k] = new FontData();
                    GameCanvas.sprites[k].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(k));
                }
                Effects.closeResource();
                break;
            case 10:
                // Each character pack is read over two steps: /chr1 fills slots 13 and 14 from
                // segments 0 and 1, then 15 and 16 from segments 2 and 3 before closing; /chr2
                // repeats this for 17 to 20, and /chr3 for 21, 22 and 24.
                GameUtil.loadResource("/chr1");
                for (int k = 13; k < 15; k++) {
                    GameCanvas.sprites[k] = new FontData();
                    GameCanvas.sprites[k].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(k - 13));
                }
                break;
            case 11:
                for (int k = 15; k < 17; k++) {
                    GameCanvas.sprites[k] = new FontData();
                    GameCanvas.sprites[k].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(k - 13));
                }
                Effects.closeResource();
                break;
            case 12:
                GameUtil.loadResource("/chr2");
                for (int k = 17; k < 19; k++) {
                    GameCanvas.sprites[k] = new FontData();
                    GameCanvas.sprites[k].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(k - 17));
                }
                break;
            case 13:
                for (int k = 19; k < 21; k++) {
                    GameCanvas.sprites[k] = new FontData();
                    GameCanvas.sprites[k].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(k - 17));
                }
                Effects.closeResource();
                break;
            case 14:
                GameUtil.loadResource("/chr3");
                for (int k = 21; k < 23; k++) {
                    GameCanvas.sprites[k] = new FontData();
                    GameCanvas.sprites[k].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(k - 21));
                }
                break;
            case 15:
                for (int k = 23; k < 25; k++) {
                    // Only slot 24, from segment 3, is filled; slot 23 stays empty here, and
                    // runLoadSequence loads segment 2 of /chr3 into it for subMode 4 matches.
                    if (k != 23) {
                        GameCanvas.sprites[24] = new FontData();
                        GameCanvas.sprites[24].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(3));
                    }
                }
                Effects.closeResource();
                break;
            case 21:
                GameUtil.loadResource("/pub_2");
                // Segment 0 of /pub_2 replaces slot 34 as in runLoader, and the fall-through
                // prepares its frame in the same call.
                GameCanvas.sprites[34] = new FontData();
                GameCanvas.sprites[34].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(0));
                Effects.closeResource();
                // falls through
            case 22:
                GameCanvas.sprites[34].prepareFrame(0, 0, -1, -1);
                GameCanvas.sprites[34].finishLoad();
                break;
            case 30:
                GameCanvas.overlayActive = false;
                break;
        }
        GameCanvas.loadStep++;
        if (GameCanvas.loadStep >= GameCanvas.loadStepCount) {
            GameCanvas.needsRedraw = true;
            GameCanvas.overlayActive = false;
            // nextScreen wins over pendingVersusReturn; each is cleared after use, so a later load
            // does not repeat the jump.
            if (GameCanvas.nextScreen >= 0) {
                GameUtil.startStage(GameCanvas.nextScreen);
                GameCanvas.nextScreen = -1;
            } else if (GameCanvas.pendingVersusReturn) {
                GameUtil.startStage(80);
                GameCanvas.pendingVersusReturn = false;
            } else {
                GameUtil.startStage(110);
            }
        }
    }

    /**
     * Mode carousel over hubEntryIndex 0 to 4. scrollPosition is 8.8 fixed point, so a target of
     * 120 is stored as 30720. Confirm waits until selectionTimer is positive, which scrollCarousel
     * only adds to while the position matches the target.
     */
    static void runModeCarousel() {
        // Layout 23 is loaded at the top of each call because the end of this method leaves layout
        // 25 loaded, and scrollTarget must be read from layout 23.
        GameCanvas.loadLayout(23);
        if (GameCanvas.stepState == 0) {
            GameCanvas.selectionTimer = 0;
            // Column 1 of items 2 to 6 holds each entry's target position; the position starts
            // exactly on the target, so the first frame does not scroll and selectionTimer can
            // start growing at once.
            GameCanvas.scrollTarget = GameCanvas.layout[2 + GameCanvas.hubEntryIndex][1];
            GameCanvas.scrollPosition = GameCanvas.scrollTarget << 8;
            GameCanvas.scrollOffsetX = 0;
            GameCanvas.setFullRedraw(true);
            GameCanvas.loadLayout(23);
            GameCanvas.stepState = 10;
        }
        if ((GameCanvas.keyState & 0xc020) != 0 && GameCanvas.selectionTimer > 0) {
            Effects.playSound(5);
            // modeMenuIds maps the entry to an id; 67, 68 and 69 also fix subMode 2, 3 and 4
            // before leaving, while 40 goes to 260 and 70 to 270 without changing it.
            switch (GameCanvas.modeMenuIds[GameCanvas.hubEntryIndex]) {
                case 40:
                    GameUtil.startStage(260);
                    return;
                case 67:
                    GameCanvas.subMode = 2;
                    GameUtil.startStage(80);
                    return;
                case 68:
                    GameCanvas.subMode = 3;
                    GameUtil.startStage(230);
                    return;
                case 69:
                    GameCanvas.subMode = 4;
                    GameUtil.startStage(170);
                    return;
                case 70:
                    GameUtil.startStage(270);
                    break;
            }
            return;
        }
        // Back goes to 116, one of the two screens runMenuLoader serves.
        if ((GameCanvas.keyState & 0x10000) != 0) {
            GameUtil.startStage(116);
            return;
        }
        // The index is clamped to 0..4 instead of wrapping, and any move clears selectionTimer, so
        // confirm waits until the carousel has settled on the new entry.
        if ((GameCanvas.keyState & 0x2040) != 0 && GameCanvas.hubEntryIndex < 4) {
            GameCanvas.hubEntryIndex++;
            GameCanvas.selectionTimer = 0;
            GameUtil.clearKeyState();
        } else if ((GameCanvas.keyState & 0x1010) != 0 && GameCanvas.hubEntryIndex > 0) {
            GameCanvas.hubEntryIndex--;
            GameCanvas.selectionTimer = 0;
            GameUtil.clearKeyState();
        }
        GameCanvas.scrollTarget = GameCanvas.layout[2 + GameCanvas.hubEntryIndex][1];
        scrollCarousel();
        GameCanvas.loadLayout(25);
        GameCanvas.setItemVisible(4, false);
        GameCanvas.setItemVisible(5, false);
        // Items 0 to 2 show only while the speed is below 500 in 8.8 units, under about two pixels
        // per frame; renderModeCarousel uses the same test for the description text.
        boolean visible = FixedMath.abs(GameCanvas.scrollSpeed) < 500;
        GameCanvas.setItemVisible(0, visible);
        GameCanvas.setItemVisible(1, visible);
        GameCanvas.setItemVisible(2, visible);
    }

    /**
     * Eases scrollPosition toward scrollTarget by half the remaining distance per call: with
     * target 120 (30720) and position 25600 the speed is 2560 and the position becomes 28160, then
     * 29440. When halving gives 0 the remainder is added whole. Movement stops once the
     * whole-pixel part equals the target.
     */
    private static void scrollCarousel() {
        GameCanvas.scrollSpeed = ((GameCanvas.scrollTarget << 8) - GameCanvas.scrollPosition) / 2;
        if (GameCanvas.scrollPosition >> 8 != GameCanvas.scrollTarget) {
            GameCanvas.scrollPosition += GameCanvas.scrollSpeed != 0 ? GameCanvas.scrollSpeed : (GameCanvas.scrollTarget << 8) - GameCanvas.scrollPosition;
            // scrollOffsetX moves by the same speed and is wrapped into 0 to (screenWidth << 8) -
            // 1, so it cycles over one screen width in either direction.
            GameCanvas.scrollOffsetX += GameCanvas.scrollSpeed;
            while (GameCanvas.scrollOffsetX < 0) {
                GameCanvas.scrollOffsetX += GameCanvas.screenWidth << 8;
            }
            while (GameCanvas.scrollOffsetX >= GameCanvas.screenWidth << 8) {
                GameCanvas.scrollOffsetX -= GameCanvas.screenWidth << 8;
            }
        } else {
            // selectionTimer grows only while the whole-pixel position equals the target, which is
            // what lets runModeCarousel accept confirm.
            GameCanvas.selectionTimer += GameCanvas.frameDelta;
        }
    }

    private static void drawStripSpan(int scroll, int left, int right, boolean flip) {
        GameCanvas.drawSpan(scroll, left, right, flip, null);
    }

    private static void drawCarouselStrip() {
        GameCanvas.loadLayout(24);
        // Column 4 of items 0 to 4 keeps its even part and uses the low bit to mark the selected
        // entry: 6 becomes 7 for the selected item, and 7 becomes 6 for any other.
        for (int i = 0; i < 5; i++) {
            if (i == 0 + GameCanvas.hubEntryIndex) {
                GameCanvas.layout[i][4] = (short) (GameCanvas.layout[i][4] / 2 * 2 + 1);
            } else {
                GameCanvas.layout[i][4] = (short) (GameCanvas.layout[i][4] / 2 * 2);
            }
        }
        // The strip is clipped to the top 210 pixels while it is drawn, and the clip is put back
        // to the full screen afterwards.
        FontData.clipArea(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, 210);
        drawStripSpan(GameCanvas.scrollPosition >> 8, GameCanvas.scrollPosition >> 8, (GameCanvas.scrollPosition >> 8) + GameCanvas.screenWidth, false);
        FontData.clipArea(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Title is the entry's mode id; description text 72 + hubEntryIndex appears only when the
     * carousel is nearly still.
     */
    static void renderModeCarousel() {
        Effects.drawBackground();
        drawCarouselStrip();
        GameCanvas.setTitle(GameCanvas.modeMenuIds[GameCanvas.hubEntryIndex]);
        GameCanvas.loadLayout(25);
        GameCanvas.drawLayout();
        if (FixedMath.abs(GameCanvas.scrollSpeed) < 500) {
            GameUtil.drawTextInItem(3, 72 + GameCanvas.hubEntryIndex);
        }
        GameUtil.showSoftKeys(14, -1);
    }

    /**
     * Paints the menu background into the back buffer: frame 0 of slot 0 when it is loaded;
     * nothing when slot 0 is empty but slot 29 is loaded; otherwise the buffer's clip is reset and
     * the whole buffer filled black.
     */
    static void paintMenuBackground() {
        if (GameCanvas.sprites[0] != null) {
            GameCanvas.sprites[0].drawFrame(GameCanvas.bufferGraphics, 0, 0, 0, 0);
            return;
        }
        if (GameCanvas.sprites[29] != null) {
            return;
        }
        GameCanvas.bufferGraphics.setClip(0, 0, GameCanvas.bufferImage.getWidth(), GameCanvas.bufferImage.getHeight());
        GameCanvas.bufferGraphics.setColor(0);
        GameCanvas.bufferGraphics.fillRect(0, 0, GameCanvas.bufferImage.getWidth(), GameCanvas.bufferImage.getHeight());
    }

    /**
     * Stage picker for subMode 3. Stage indices run 0 to 6 and wrap. With u =
     * countUnlockedLevels(), stages below u - 2 can be played and stage u - 2 can be bought with
     * premium; higher stages stay closed.
     */
    static void runStagePicker() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.bufferGraphics.setColor(0);
            GameCanvas.bufferGraphics.fillRect(0, 0, GameCanvas.bufferImage.getWidth(), GameCanvas.bufferImage.getHeight());
            GameCanvas.loadLayout(27);
            GameCanvas.overlayActive = false;
            GameCanvas.setFullRedraw(true);
            // The stage is recomputed only when entering subMode 3 from somewhere other than 80
            // and 220; from 220 the last stage is kept. With 5 unlocked levels the start is 5 - 2
            // - 1 = 2, the highest playable stage, and the cap keeps it at 6 or below.
            if (GameCanvas.previousScreen != 80 && GameCanvas.subMode == 3) {
                if (GameCanvas.previousScreen != 220) {
                    GameCanvas.stageIndex = GameUtil.countUnlockedLevels() - 2 - 1;
                }
                if (GameCanvas.stageIndex >= 7) {
                    GameCanvas.stageIndex = 6;
                }
            }
            updateStageSelection();
            GameCanvas.confirmPending = false;
            GameCanvas.stepState = 10;
        }
        GameCanvas.resetScrollArrows(27, 5, 6, 1);
        GameUtil.updateArrows(27, 5, 6, 1);
        if ((GameCanvas.keyState & 0x2040) != 0 && !GameCanvas.confirmPending) {
            // Stepping wraps over 0 to 6 in both directions and is ignored while confirmPending is
            // set.
            GameCanvas.stageIndex = (GameCanvas.stageIndex + 1) % 7;
            updateStageSelection();
            GameUtil.clearKeyState();
        } else if ((GameCanvas.keyState & 0x1010) != 0 && !GameCanvas.confirmPending) {
            if (GameCanvas.stageIndex == 0) {
                GameCanvas.stageIndex = 6;
            } else {
                GameCanvas.stageIndex--;
            }
            updateStageSelection();
            GameUtil.clearKeyState();
        } else if ((GameCanvas.keyState & 0xc020) != 0) {
            // While confirmPending is set, a confirm only dismisses the confirmation panel that
            // renderStagePicker draws.
            if (!GameCanvas.confirmPending) {
                // On the purchasable stage the cost is checked first: too little premium goes to
                // 273 with this screen as returnScreen, otherwise a type 13 prompt opens;
                // runPrompt then charges purchaseCost and, when the target screen is 230, marks
                // stageUnlocked[stageIndex + 1].
                if (GameCanvas.premiumEnabled && GameCanvas.stageIndex == GameUtil.countUnlockedLevels() - 2) {
                    GameCanvas.purchaseCost = GameCanvas.stageUnlockCosts[GameCanvas.stageIndex];
                    if (GameCanvas.purchaseCost > GameCanvas.premiumBalance) {
                        GameCanvas.returnScreen = GameCanvas.currentScreen;
                        GameUtil.startStage(273);
                    } else {
                        GameCanvas.openDialog(68, 1, GameCanvas.currentScreen, 13, 27, 19);
                    }
                } else if (GameCanvas.stageIndex < GameUtil.countUnlockedLevels() - 2) {
                    GameUtil.startStage(80);
                }
            } else {
                GameCanvas.confirmPending = false;
            }
            Effects.playSound(5);
            GameUtil.clearKeyState();
        } else if ((GameCanvas.keyState & 0x10000) != 0) {
            GameUtil.startStage(110);
        }
    }

    /**
     * Refreshes the picker for stageIndex: the opponent and arena follow the stage, layout 27
     * shows the stage picture in slot 51 + arena only for playable stages, and layout 28 shows the
     * next opponent's portrait once the next stage is unlocked.
     */
    private static void updateStageSelection() {
        GameCanvas.opponentCharacter = GameUtil.nextStageIndex(GameCanvas.stageIndex);
        GameCanvas.arenaIndex = GameCanvas.stageIndex;
        GameCanvas.loadLayout(27);
        // stageIndex - (u - 2) of 0 or more hides item 1 for the purchasable and closed stages:
        // with u = 5, stages 3 and above hide it.
        if (GameCanvas.stageIndex - (GameUtil.countUnlockedLevels() - 2) >= 0) {
            GameCanvas.layout[1][6] = 0;
        } else {
            GameCanvas.layout[1][6] = 1;
            GameCanvas.layout[1][3] = (short) (51 + GameCanvas.arenaIndex);
        }
        GameCanvas.loadLayout(28);
        if (GameCanvas.stageUnlocked[GameUtil.nextStageIndex(GameCanvas.stageIndex)]) {
            GameCanvas.layout[3][6] = 1;
            GameCanvas.layout[3][3] = (short) (13 + GameUtil.getCareerOpponent(GameCanvas.opponentCharacter));
        } else {
            GameCanvas.layout[3][6] = 0;
        }
    }

    static void renderStagePicker() {
        Effects.drawBackground();
        GameCanvas.loadLayout(27);
        GameCanvas.drawLayout();
        FontData.clipArea(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.setTitle(68);
        GameCanvas.loadLayout(28);
        GameCanvas.drawLayout();
        // stageOffset below 0 is playable, 0 is the purchasable stage, and above 0 is closed. The
        // text and soft key follow that split.
        int stageOffset = GameCanvas.stageIndex - (GameUtil.countUnlockedLevels() - 2);
        if (stageOffset < 0) {
            GameUtil.drawTextInItem(6, 365 + GameCanvas.stageIndex);
        } else if (GameCanvas.premiumEnabled && stageOffset == 0) {
            Effects.setNumber(0, GameCanvas.stageUnlockCosts[GameCanvas.stageIndex]);
            GameUtil.drawTextInItem(6, 424);
        } else {
            GameUtil.drawTextInItem(6, 137);
        }
        // For a stage not yet playable, text 741 is followed by the name of the stage before it:
        // stage 3 appends text 367.
        if (stageOffset >= 0) {
            GameCanvas.beginText(741);
            GameCanvas.appendText(365 + GameCanvas.stageIndex - 1);
            GameCanvas.drawItemBytes(7, GameUtil.copyBuffer());
        }
        if (GameCanvas.confirmPending) {
            GameCanvas.loadLayout(29);
            GameCanvas.drawLayout();
            GameUtil.drawTextInItem(4, 138);
        }
        // Right soft key: 15 for a playable stage, 742 for the purchasable stage when premium is
        // on, none otherwise.
        GameUtil.showSoftKeys(14, stageOffset < 0 ? 15 : GameCanvas.premiumEnabled && stageOffset == 0 ? 742 : -1);
    }

    /**
     * Help list on layout 10, with four rows mirrored onto items 3 to 6 and row 60 hidden while
     * paused. Choices 55 and 57 open the info pages 240 with topics 55 and 162, 56 starts 80, and
     * 60 starts 130, the drill list.
     */
    static void runHelpMenu() {
        if (GameCanvas.stepState == 0) {
            if (GameCanvas.pausedInGame) {
                GameCanvas.loadLayout(55);
                GameCanvas.drawField(GameCanvas.cameraY, 0, true);
                Effects.redrawField();
                GameCanvas.restoreClip(GameCanvas.bufferGraphics);
            }
            GameCanvas.setBackVisible(!GameCanvas.pausedInGame);
            GameCanvas.setMenu(GameCanvas.helpMenuIds, 7, 4);
            GameUtil.clearMenuFlags();
            if (GameCanvas.pausedInGame) {
                GameUtil.setItemFlags(60, 1);
            }
            GameCanvas.loadLayout(10);
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        int choice = GameCanvas.handleMenuInput();
        for (int i = 0; i < 4; i++) {
            if ((GameCanvas.menuItemFlags[i] & 1) != 0) {
                GameCanvas.setLayoutItemVisible(10, 3 + i, false);
            } else {
                GameCanvas.setLayoutItemVisible(10, 3 + i, true);
                int palette = GameCanvas.scrollOffset + i == GameCanvas.selectedIndex && GameCanvas.selectionActive ? 26 : 25;
                GameCanvas.setItemPalette(10, 3 + i, palette);
            }
        }
        // Back behaves as in runOptionsMenu: the pause screen 300 while paused, otherwise stage
        // 50.
        if (choice < 0) {
            if (GameCanvas.pausedInGame) {
                GameCanvas.changeScreen(300);
                GameCanvas.inputResetCounter++;
            } else {
                GameUtil.startStage(50);
            }
        } else if (choice > 0) {
            switch (choice) {
                case 55:
                    GameCanvas.infoTopic = 55;
                    GameUtil.startStage(240);
                    break;
                case 56:
                    GameUtil.startStage(80);
                    break;
                case 57:
                    GameCanvas.infoTopic = 162;
                    GameUtil.startStage(240);
                    break;
                case 60:
                    GameUtil.startStage(130);
                    break;
                default:
                    break;
            }
        }
    }

    static void renderHelpMenu() {
        Effects.drawBackground();
        GameCanvas.setTitle(58);
        GameCanvas.drawLayout();
        GameUtil.drawMenuItems();
        GameCanvas.fonts[0].setPalette(0);
        GameUtil.showSoftKeys(14, -1);
    }

    /**
     * Drill list on layout 11. Ids 61 to 64 set practiceDrill 0 to 3, switch to subMode 5 and
     * start 370; the done marks come from drillCompletedMask.
     */
    static void runDrillMenu() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(11);
            GameUtil.setMenuItems(GameCanvas.practiceMenuIds, 4);
            GameCanvas.selectedIndex = 0;
            GameCanvas.visibleItemCount = 4;
            GameUtil.resetCurrentLayout();
            updateDrillMarks();
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        // The marks depend on which drills are in view, so they are rebuilt only when
        // handleMenuInput changed the scroll offset.
        int scrollTopBefore = GameUtil.getScrollOffset();
        GameCanvas.beginScrollArrows(12, 13, 0);
        int choice = GameCanvas.handleMenuInput();
        if (GameUtil.getScrollOffset() != scrollTopBefore) {
            GameUtil.resetCurrentLayout();
            updateDrillMarks();
        }
        GameCanvas.endScrollArrows(12, 13, 0);
        if (choice < 0) {
            GameUtil.startStage(120);
        } else if (choice > 0) {
            switch (choice) {
                case 61:
                    GameCanvas.practiceDrill = 0;
                    break;
                case 62:
                    GameCanvas.practiceDrill = 1;
                    break;
                case 63:
                    GameCanvas.practiceDrill = 2;
                    break;
                case 64:
                    GameCanvas.practiceDrill = 3;
                    break;
            }
            GameCanvas.drillStarted = false;
            GameCanvas.subMode = 5;
            GameCanvas.drillStarted = false;
            // Without a chosen character the versus pick's player is used; the opponent is 0 or 9
            // by characterTeamFlags, as in runChallengeList.
            GameCanvas.playerCharacter = GameCanvas.characterChosen ? GameCanvas.playerCharacter : GameCanvas.versusPlayer;
            GameCanvas.opponentCharacter = GameCanvas.characterTeamFlags[GameCanvas.playerCharacter] ? 0 : 9;
            GameUtil.startStage(370);
        }
    }

    /**
     * Bit scrollTop + i of drillCompletedMask gives the state of item 8 + i: with scrollTop 1 and
     * mask 0b100, the first visible row (drill 1) is unmarked and the second (drill 2) is marked.
     */
    private static void updateDrillMarks() {
        int scrollTop = GameUtil.getScrollOffset();
        for (int i = 0; i < GameUtil.getVisibleCount(); i++) {
            if ((GameCanvas.drillCompletedMask & 1 << scrollTop + i) != 0) {
                GameCanvas.setItemState(8 + i, 1);
            } else {
                GameCanvas.setItemState(8 + i, 0);
            }
        }
    }

    static void renderDrillMenu() {
        Effects.drawBackground();
        GameCanvas.setTitle(60);
        GameCanvas.drawLayout();
        GameUtil.drawMenuItems();
        GameUtil.showSoftKeys(14, 15);
    }

    /**
     * Story text 96 paged in item 5 of layout 19. The 0x900 keys turn the page while pages remain;
     * the 0xc020 keys accept, set characterChosen, save and start 110; 0x10000 goes back through
     * loader 116 with nextScreen 150.
     */
    static void runStoryPages() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.storyPage = 0;
            // Layout 23 is loaded only at setup; every frame then switches to layout 19 before
            // reading and writing its items.
            GameCanvas.loadLayout(23);
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        GameCanvas.loadLayout(19);
        // The page count is recomputed on every frame from item 5 of layout 19, and item 7 is
        // shown only while a next page exists.
        GameCanvas.storyPageCount = GameUtil.countTextPages(5, 96);
        boolean canPageNext = GameCanvas.storyPage < GameCanvas.storyPageCount - 1;
        GameCanvas.layout[7][6] = (short) (canPageNext ? 1 : 0);
        // The 0xc020 test comes first inside the block, so a confirm key accepts even when it
        // arrives together with a page key.
        if ((GameCanvas.keyState & 0xc020) != 0 || (GameCanvas.keyState & 0x900) != 0) {
            if ((GameCanvas.keyState & 0xc020) != 0) {
                GameCanvas.characterChosen = true;
                Effects.saveProgress();
                GameUtil.startStage(110);
                Effects.playSound(5);
                return;
            }
            if (canPageNext) {
                GameCanvas.storyPage++;
                GameUtil.clearKeyState();
            }
        } else if ((GameCanvas.keyState & 0x10000) != 0) {
            GameCanvas.nextScreen = 150;
            GameUtil.startStage(116);
            Effects.playSound(5);
        } else if ((GameCanvas.keyState & 0x8000) != 0) {
            GameCanvas.characterChosen = true;
            Effects.saveProgress();
            GameUtil.startStage(110);
            Effects.playSound(5);
        }
    }

    static void renderStoryPages() {
        Effects.drawBackground();
        GameCanvas.setTitle(34);
        GameCanvas.drawLayout();
        GameUtil.drawTextPageInItem(5, 96, GameCanvas.storyPage);
        // Right soft key 16 while more pages follow, 15 on the last page.
        if (GameCanvas.storyPage < GameCanvas.storyPageCount - 1) {
            GameUtil.showSoftKeys(14, 16);
        } else {
            GameUtil.showSoftKeys(14, 15);
        }
    }

    /**
     * Four challenge categories on layout 31; ids 97 to 100 set challengeCategory 0 to 3 and open
     * the list 180. A category's badge lights once all eight of its challenges are completed.
     */
    static void runChallengeCategories() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(31);
            GameUtil.setMenuItems(GameCanvas.challengeCategoryMenuIds, 6);
            GameUtil.clearMenuFlags();
            updateCategoryBadges();
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        GameCanvas.beginScrollArrows(15, 14, 0);
        GameCanvas.endScrollArrows(15, 14, 0);
        int choice = GameCanvas.handleMenuInput();
        GameCanvas.endScrollArrows(15, 14, 0);
        if (choice < 0) {
            GameUtil.startStage(110);
        } else if (choice > 0) {
            switch (choice) {
                case 97:
                    GameCanvas.challengeCategory = 0;
                    break;
                case 98:
                    GameCanvas.challengeCategory = 1;
                    break;
                case 99:
                    GameCanvas.challengeCategory = 2;
                    break;
                case 100:
                    GameCanvas.challengeCategory = 3;
                    break;
            }
            GameUtil.startStage(180);
        }
    }

    /**
     * Counts rows whose low two bits are 2, the completed state runChallengeDone writes; item 10 +
     * category gets state 1 only when all 8 are completed, and the state is set when j reaches 7,
     * after the last row has been counted.
     */
    private static void updateCategoryBadges() {
        for (int i = 0; i < 4; i++) {
            int completed = 0;
            for (int j = 0; j < 8; j++) {
                if ((GameCanvas.challengeStates[i][j] & 3) == 2) {
                    completed++;
                }
                if (j == 7) {
                    GameCanvas.setItemState(10 + i, (short) (completed == 8 ? 1 : 0));
                }
            }
        }
    }

    static void renderChallengeCategories() {
        Effects.drawBackground();
        GameCanvas.setTitle(101);
        GameCanvas.drawLayout();
        GameUtil.drawMenuItems();
        GameUtil.showSoftKeys(14, 15);
    }

    /**
     * The eight challenges of the chosen category on layout 32. Rows whose status is 0 get flag 4
     * as locked; confirm on a locked row buys it with premium when premium is on, and choosing any
     * other row starts it through 370 as challengeIndex category * 8 + row.
     */
    static void runChallengeList() {
        if (GameCanvas.stepState == 0) {
            // Entering the list fixes subMode 4 and clears missionActive; runMatchStart sets
            // missionActive again when a challenge starts.
            GameCanvas.subMode = 4;
            GameCanvas.missionActive = false;
            GameCanvas.loadLayout(32);
            int[] itemIds = GameCanvas.challengeCategory == 0 ? GameCanvas.firstCategoryChallengeIds : (GameCanvas.challengeCategory == 1 ? GameCanvas.secondCategoryChallengeIds : (GameCanvas.challengeCategory == 2 ? GameCanvas.thirdCategoryChallengeIds : GameCanvas.fourthCategoryChallengeIds));
            GameCanvas.setMenu(itemIds, 6, 4);
            GameCanvas.selectedIndex = 0;
            GameUtil.clearMenuFlags();
            for (int i = 0; i < 8; i++) {
                if ((GameCanvas.challengeStates[GameCanvas.challengeCategory][i] & 3) == 0) {
                    GameUtil.setItemFlags(itemIds[i], 4);
                }
            }
            updateChallengeIcons();
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        GameCanvas.beginScrollArrows(19, 20, 0);
        GameCanvas.endScrollArrows(19, 20, 0);
        // The purchase check runs before handleMenuInput and returns, so a confirm on a locked row
        // is not also handled as a menu choice.
        if (GameCanvas.premiumEnabled && (GameCanvas.keyState & 0xc020) != 0 && (GameCanvas.menuItemFlags[GameCanvas.selectedIndex] & 4) != 0) {
            Effects.playSound(5);
            // Rows 0 to 5 cost challengePrices[0]; later rows cost challengePrices[1].
            GameCanvas.purchaseCost = GameCanvas.selectedIndex < 6 ? GameCanvas.challengePrices[0] : GameCanvas.challengePrices[1];
            // Too little premium goes to 273 with this screen as returnScreen; otherwise the row
            // is stored in challengeRowToBuy for runPrompt's type 13 and the prompt opens.
            if (GameCanvas.purchaseCost > GameCanvas.premiumBalance) {
                GameCanvas.returnScreen = GameCanvas.currentScreen;
                GameUtil.startStage(273);
                return;
            }
            GameCanvas.challengeRowToBuy = GameCanvas.selectedIndex;
            GameCanvas.openDialog(97 + GameCanvas.challengeCategory, 1, GameCanvas.currentScreen, 13, 32, 19);
            return;
        }
        int scrollTop = GameUtil.getScrollOffset();
        int choice = GameCanvas.handleMenuInput();
        if (GameUtil.getScrollOffset() != scrollTop) {
            updateChallengeIcons();
        }
        if (choice < 0) {
            GameUtil.startStage(170);
        } else if (choice > 0) {
            // challengeIndex uses selectedIndex, the row within the full eight-row list: category
            // 2, row 5 gives 21.
            GameCanvas.challengeIndex = GameCanvas.challengeCategory * 8 + GameCanvas.selectedIndex;
            GameCanvas.playerCharacter = GameCanvas.characterChosen ? GameCanvas.playerCharacter : GameCanvas.versusPlayer;
            GameCanvas.opponentCharacter = GameCanvas.characterTeamFlags[GameCanvas.playerCharacter] ? 0 : 9;
            GameUtil.startStage(370);
        }
    }

    /**
     * For each visible row: status 2 shows item 10 + i in state 1, status 1 shows it in state 0,
     * and status 0 hides it and shows the lock item 14 + i instead. Status 3 leaves both items as
     * they were.
     */
    private static void updateChallengeIcons() {
        int scrollTop = GameUtil.getScrollOffset();
        for (int i = 0; i < GameUtil.getVisibleCount(); i++) {
            int status = GameCanvas.challengeStates[GameCanvas.challengeCategory][scrollTop + i] & 3;
            if (status == 2) {
                GameCanvas.setItemVisible(14 + i, false);
                GameCanvas.setItemVisible(10 + i, true);
                GameCanvas.setItemState(10 + i, 1);
            } else if (status == 1) {
                GameCanvas.setItemVisible(14 + i, false);
                GameCanvas.setItemVisible(10 + i, true);
                GameCanvas.setItemState(10 + i, 0);
            } else if (status == 0) {
                GameCanvas.setItemVisible(10 + i, false);
                GameCanvas.setItemVisible(14 + i, true);
            }
        }
    }

    static void renderChallengeList() {
        // locked follows the flag 4 that runChallengeList set; the price shown uses the same row
        // split as the purchase, challengePrices[0] for rows 0 to 5 and challengePrices[1] after.
        boolean locked = (GameCanvas.menuItemFlags[GameCanvas.selectedIndex] & 4) != 0;
        Effects.drawBackground();
        GameCanvas.setTitle(97 + GameCanvas.challengeCategory);
        GameCanvas.drawLayout();
        GameUtil.drawMenuItems();
        if (locked) {
            if (GameCanvas.premiumEnabled) {
                Effects.setNumber(0, GameCanvas.selectedIndex < 6 ? GameCanvas.challengePrices[0] : GameCanvas.challengePrices[1]);
                GameUtil.drawTextInItem(24, 424);
            } else {
                GameUtil.drawTextInItem(24, 135);
            }
        }
        GameUtil.showSoftKeys(14, locked && !GameCanvas.premiumEnabled ? -1 : 15);
    }

    /**
     * Info pages for infoTopic. Topic 55 is the tutorial on layout 34, walking tutorialSteps two
     * entries at a time; topics 162 and 421 build their text into the text buffer and page that;
     * other topics page a stored text, with game types 43 to 46 mapped to title and text pairs.
     * Back returns to previousScreen.
     */
    static void runHelpPages() {
        if (GameCanvas.stepState == 0) {
            if (GameCanvas.pausedInGame) {
                GameCanvas.loadLayout(55);
                GameCanvas.drawField(GameCanvas.cameraY, 0, true);
                Effects.redrawField();
                GameCanvas.restoreClip(GameCanvas.bufferGraphics);
            }
            GameCanvas.pageIndex = 0;
            GameCanvas.tutorialPage = 0;
            if (GameCanvas.infoTopic == 55) {
                GameCanvas.loadLayout(34);
            } else {
                GameCanvas.loadLayout(33);
            }
            GameCanvas.setFullRedraw(true);
            switch (GameCanvas.infoTopic) {
                case 55:
                    GameCanvas.infoTitle = GameCanvas.infoTopic;
                    break;
                case 162:
                    GameCanvas.infoTitle = GameCanvas.infoTopic;
                    GameCanvas.infoText = 163;
                    // Topic 162 builds text 163 followed by four copies of text 444 and sets
                    // numbers 0 to 3 to 100, 200, 100 and 500 for them.
                    GameCanvas.beginText(GameCanvas.infoText);
                    GameCanvas.appendText(444);
                    GameCanvas.appendText(444);
                    GameCanvas.appendText(444);
                    GameCanvas.appendText(444);
                    Effects.setNumber(0, 100);
                    Effects.setNumber(1, 200);
                    Effects.setNumber(2, 100);
                    Effects.setNumber(3, 500);
                    break;
                case 421:
                    GameCanvas.infoTitle = GameCanvas.infoTopic;
                    // Topic 421 uses store entry shopItemIndex + 1: text 423 when the entry has no
                    // name, else 422 followed by the name; both start with the formatted
                    // leaderboard score at shopItemIndex.
                    String name = Store.entryName(GameCanvas.shopItemIndex + 1);
                    // A null or blank name selects 423, and Store.entryName is called a second
                    // time below only when it gave a non-blank name.
                    if (name == null || name.trim().equals("")) {
                        GameCanvas.infoText = 423;
                    } else {
                        GameCanvas.infoText = 422;
                    }
                    GameCanvas.beginText(GameCanvas.infoText);
                    GameCanvas.appendBytes(GameCanvas.formatValue(GameCanvas.leaderboardScores[GameCanvas.shopItemIndex]));
                    if (GameCanvas.infoText == 422) {
                        GameCanvas.appendBytes(Store.entryName(GameCanvas.shopItemIndex + 1).getBytes());
                    }
                    break;
                default:
                    GameCanvas.infoTitle = GameCanvas.infoTopic;
                    // Game type ids map pairwise: 43 to title 154 and text 155, 44 to 156 and 157,
                    // 45 to 158 and 159, 46 to 160 and 161. Other ids keep the topic as title and
                    // infoText from before.
                    if (GameCanvas.infoTopic == 43) {
                        GameCanvas.infoTitle = 154;
                    } else if (GameCanvas.infoTopic == 44) {
                        GameCanvas.infoTitle = 156;
                    } else if (GameCanvas.infoTopic == 45) {
                        GameCanvas.infoTitle = 158;
                    } else if (GameCanvas.infoTopic == 46) {
                        GameCanvas.infoTitle = 160;
                    }
                    if (GameCanvas.infoTopic == 43) {
                        GameCanvas.infoText = 155;
                    } else if (GameCanvas.infoTopic == 44) {
                        GameCanvas.infoText = 157;
                    } else if (GameCanvas.infoTopic == 45) {
                        GameCanvas.infoText = 159;
                    } else if (GameCanvas.infoTopic == 46) {
                        GameCanvas.infoText = 161;
                    }
                    break;
            }
            // Built texts (title 421 and text 163) are counted from a copy of the buffer; stored
            // texts are counted by id.
            if (GameCanvas.infoTitle == 421) {
                GameCanvas.pageCount = GameCanvas.countPages(1, GameUtil.copyBuffer(), -1);
            } else if (GameCanvas.infoText == 163) {
                GameCanvas.pageCount = GameCanvas.countPages(1, GameUtil.copyBuffer(), -1);
            } else {
                GameCanvas.pageCount = GameUtil.countTextPages(1, GameCanvas.infoText);
            }
            GameCanvas.stepState = 10;
        }
        if (GameCanvas.infoTopic == 55) {
            // Tutorial arrows: item 4 hides on page 0 and item 5 from page 16. Item 7 shows for
            // pages below 6 and page 14, item 8 for pages above 4 except 14; item 10 moves to y 70
            // on page 14 and 50 otherwise.
            GameCanvas.layout[4][6] = (short) (GameCanvas.tutorialPage == 0 ? 0 : 1);
            GameCanvas.layout[5][6] = (short) (GameCanvas.tutorialPage < 16 ? 1 : 0);
            GameCanvas.layout[7][6] = (short) (GameCanvas.tutorialPage >= 6 && GameCanvas.tutorialPage != 14 ? 0 : 1);
            GameCanvas.layout[8][6] = (short) (GameCanvas.tutorialPage > 4 && GameCanvas.tutorialPage != 14 ? 1 : 0);
            if (GameCanvas.tutorialPage == 14) {
                GameCanvas.setItemY(10, (short) 70);
            } else {
                GameCanvas.setItemY(10, (short) 50);
            }
        } else {
            GameCanvas.hasNextPage = GameCanvas.pageIndex < GameCanvas.pageCount - 1;
            GameCanvas.layout[5][6] = (short) (GameCanvas.pageIndex == 0 ? 0 : 1);
            GameCanvas.layout[6][6] = (short) (GameCanvas.hasNextPage ? 1 : 0);
        }
        if (GameCanvas.infoTopic == 55) {
            GameCanvas.resetScrollArrows(34, 4, 5, 0);
            GameCanvas.endScrollArrows(4, 5, 0);
        } else {
            GameCanvas.resetScrollArrows(33, 5, 6, 0);
            GameCanvas.endScrollArrows(5, 6, 0);
        }
        // Tutorial pages move by two because each page draws two tutorialSteps entries; the limit
        // 16 makes the last pair entries 16 and 17.
        if ((GameCanvas.keyState & 0x900) != 0) {
            if (GameCanvas.infoTopic == 55) {
                if (GameCanvas.tutorialPage < 16) {
                    GameCanvas.tutorialPage += 2;
                }
            } else if (GameCanvas.hasNextPage) {
                GameCanvas.pageIndex++;
                GameUtil.clearKeyState();
            }
            GameUtil.clearKeyState();
        } else if ((GameCanvas.keyState & 0x404) != 0) {
            if (GameCanvas.infoTopic == 55) {
                if (GameCanvas.tutorialPage > 0) {
                    GameCanvas.tutorialPage -= 2;
                }
            } else if (GameCanvas.pageIndex > 0) {
                GameCanvas.pageIndex--;
            }
            GameUtil.clearKeyState();
        } else if ((GameCanvas.keyState & 0x10000) != 0) {
            if (GameCanvas.pausedInGame) {
                GameCanvas.loadLayout(55);
                GameCanvas.drawField(GameCanvas.cameraY, 0, true);
                Effects.redrawField();
                GameCanvas.restoreClip(GameCanvas.bufferGraphics);
            }
            GameUtil.startStage(GameCanvas.previousScreen);
        }
    }

    static void renderHelpPages() {
        Effects.drawBackground();
        GameCanvas.setTitle(GameCanvas.infoTitle);
        GameCanvas.drawLayout();
        // Column 9 of item 1 takes the page indicator frame for pageIndex.
        GameCanvas.layout[1][9] = (short) GameCanvas.pageIndicatorFrames[GameCanvas.pageIndex];
        // Built texts (topic 162 and title 421) are drawn from the buffer copy; topic 55 draws
        // tutorial entries; every other topic draws its stored text page.
        if (GameCanvas.infoTopic != 162 && GameCanvas.infoTitle != 421) {
            if (GameCanvas.infoTopic != 55) {
                GameUtil.drawTextPageInItem(1, GameCanvas.infoText, GameCanvas.pageIndex);
            } else {
                // Tutorial entry fields: [0] is the item, [1] the frame or state, [2] and [3] the
                // slot and text for drawTextInItem, and [4] set to 1 means setItemState. Entry page
                // + 1 is drawn as the second half. A [0] of -1 ends the list and hides items 11 and
                // 12.
                GameUtil.drawTextInItem(GameCanvas.tutorialSteps[GameCanvas.tutorialPage][2], GameCanvas.tutorialSteps[GameCanvas.tutorialPage][3]);
                if (GameCanvas.tutorialSteps[GameCanvas.tutorialPage][4] == 1) {
                    GameCanvas.setItemState(GameCanvas.tutorialSteps[GameCanvas.tutorialPage][0], GameCanvas.tutorialSteps[GameCanvas.tutorialPage][1]);
                } else {
                    GameCanvas.setItemFrame(GameCanvas.tutorialSteps[GameCanvas.tutorialPage][0], GameCanvas.tutorialSteps[GameCanvas.tutorialPage][1]);
                }
                if (GameCanvas.tutorialSteps[GameCanvas.tutorialPage + 1][0] != -1) {
                    GameUtil.drawTextInItem(GameCanvas.tutorialSteps[GameCanvas.tutorialPage + 1][2], GameCanvas.tutorialSteps[GameCanvas.tutorialPage + 1][3]);
                    GameCanvas.setItemFrame(GameCanvas.tutorialSteps[GameCanvas.tutorialPage + 1][0], GameCanvas.tutorialSteps[GameCanvas.tutorialPage + 1][1]);
                    GameCanvas.drawLayerAt(GameCanvas.tutorialSteps[GameCanvas.tutorialPage + 1][0], 0, 0, false);
                } else {
                    GameCanvas.layout[11][6] = 0;
                    GameCanvas.layout[12][6] = 0;
                }
            }
        } else {
            GameCanvas.drawTextPage(1, GameUtil.copyBuffer(), GameCanvas.pageIndex);
        }
        // The font palette is switched to 0 only for the soft keys and put back after.
        int savedFontFrame = GameCanvas.fonts[0].paletteIndex;
        GameCanvas.fonts[0].setPalette(0);
        GameUtil.showSoftKeys(14, -1);
        GameCanvas.fonts[0].setPalette(savedFontFrame);
    }

    /**
     * Bracket screen on layout 45 in subMode 2. On entry it seeds a new bracket, settles the round
     * just played, or only clears bracketPending; then names are revealed one at a time and the
     * player's pair blinks. Confirm starts the player's next match (210) or, after the final, pays
     * the prize and starts 390; back leaves through 80 or a type 14 prompt.
     */
    static void runTournamentBracket() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.subMode = 2;
            GameCanvas.loadLayout(45);
            GameCanvas.setFullRedraw(true);
            // A round of -1 means a fresh bracket, as runGameTypeMenu sets before entering. The
            // draw is made and the prize fixed once, then round and score start at 0.
            if (GameCanvas.tournamentRound == -1) {
                seedFirstRound(false);
                computeTournamentPrize();
                GameCanvas.tournamentRound = 0;
                GameCanvas.tournamentScore = 0;
            } else if (!GameCanvas.bracketPending) {
                // Coming back to an existing bracket, settleBracketRound(true) eliminates the
                // player's partner. Reaching this path therefore counts the player as winner of
                // their pair.
                settleBracketRound(true);
            } else {
                GameCanvas.bracketPending = false;
            }
            resetBracketLayout();
            // From round index 3 on, music 23 is played; rounds 1 and 2 play 8 and 17.
            if (GameCanvas.tournamentBase + GameCanvas.tournamentRound >= 3) {
                Effects.playMusic(23);
            }
            if (GameCanvas.tournamentRound == 1) {
                Effects.playMusic(8);
            }
            if (GameCanvas.tournamentRound == 2) {
                Effects.playMusic(17);
            }
            GameCanvas.revealIndex = 0;
            GameCanvas.revealTimer = 0;
            GameCanvas.stepState = 10;
        }
        // The round arrays are told apart by identity: first-round items start at 7, second at 15,
        // third at 19 and the final at 21.
        int[] roundEntries = GameCanvas.bracketRounds[GameCanvas.tournamentBase + GameCanvas.tournamentRound];
        int base = roundEntries == GameCanvas.firstRoundBracket ? 7 : (roundEntries == GameCanvas.secondRoundBracket ? 15 : (roundEntries == GameCanvas.thirdRoundBracket ? 19 : 21));
        if (GameCanvas.revealIndex < roundEntries.length) {
            // Once revealTimer passes 300, the next entry's column 4 gets frame 14 + character and
            // the timer restarts. revealTimer grows only in the final else, so it stands still on
            // a frame that holds the back key or accepts a confirm.
            if (GameCanvas.revealTimer > 300) {
                GameCanvas.layout[base + GameCanvas.revealIndex][4] = (short) (14 + roundEntries[GameCanvas.revealIndex]);
                GameCanvas.revealIndex++;
                GameCanvas.revealTimer = 0;
            }
        } else {
            // After the reveal, while a match remains, the player's cursor item and its partner's
            // blink between frames 0 and 1 every 250 of revealTimer; the partner is slot + 1 for
            // an even slot and slot - 1 for an odd one.
            if (GameCanvas.tournamentBase + GameCanvas.tournamentRound < 3) {
                // Cursor items start at 22 in the first round, 30 in the second and 34 otherwise.
                int firstCursor = roundEntries == GameCanvas.firstRoundBracket ? 22 : (roundEntries == GameCanvas.secondRoundBracket ? 30 : 34);
                GameCanvas.setItemFrame(firstCursor + GameCanvas.playerBracketSlot, GameCanvas.revealTimer % 500 > 250 ? 0 : 1);
                GameCanvas.setItemFrame(firstCursor + GameCanvas.playerBracketSlot + (GameCanvas.playerBracketSlot % 2 == 0 ? 1 : -1), GameCanvas.revealTimer % 500 > 250 ? 0 : 1);
            }
        }
        if ((GameCanvas.keyState & 0x10000) != 0) {
            if (GameCanvas.tournamentBase + GameCanvas.tournamentRound < 3) {
                // Leaving a tournament entered with selectedMode 47 or above first restores
                // subMode 3.
                if (GameCanvas.selectedMode >= 47) {
                    GameCanvas.subMode = 3;
                }
                // After round 0 a type 14 prompt asks first; runPrompt starts 80 on yes and on no
                // sets bracketPending and starts 200, so settling is skipped on the way back in.
                if (GameCanvas.tournamentRound > 0) {
                    GameCanvas.openDialog(710, 1, GameCanvas.currentScreen, 14, 45, 19);
                } else {
                    GameUtil.startStage(80);
                }
            }
        } else if ((GameCanvas.keyState & 0xc020) != 0 && GameCanvas.revealIndex >= roundEntries.length) {
            Effects.playSound(5);
            if (GameCanvas.tournamentBase + GameCanvas.tournamentRound < 3) {
                // slot == slot / 2 * 2 tests for an even slot: slot 4 meets slot 5 and slot 5
                // meets slot 4.
                if (GameCanvas.playerBracketSlot == GameCanvas.playerBracketSlot / 2 * 2) {
                    GameCanvas.opponentCharacter = roundEntries[GameCanvas.playerBracketSlot + 1];
                } else {
                    GameCanvas.opponentCharacter = roundEntries[GameCanvas.playerBracketSlot / 2 * 2];
                }
                GameCanvas.arenaIndex = GameUtil.getCharacterArena(GameCanvas.opponentCharacter);
                GameUtil.startStage(210);
            } else {
                // After the final the prize is added to coins and saved once, then stage 390
                // starts.
                GameCanvas.coins += GameCanvas.tournamentPrize;
                Effects.saveProgress();
                GameUtil.startStage(390);
            }
        } else {
            GameCanvas.revealTimer += GameCanvas.frameDelta;
        }
    }

    /**
     * Prepares layout 45 for the current round: entry items from the round's base up to 20 get
     * column 4 set to 26, item 21 gets 27, cursor items 22 to 35 go back to 0, and items 38 to 53
     * and 55 to 62 are shown.
     */
    private static void resetBracketLayout() {
        int[] roundEntries = GameCanvas.bracketRounds[GameCanvas.tournamentBase + GameCanvas.tournamentRound];
        int base = roundEntries == GameCanvas.firstRoundBracket ? 7 : (roundEntries == GameCanvas.secondRoundBracket ? 15 : (roundEntries == GameCanvas.thirdRoundBracket ? 19 : 21));
        for (int i = base; i < 21; i++) {
            GameCanvas.setItemVisible(i, true);
            GameCanvas.layout[i][4] = 26;
        }
        GameCanvas.layout[21][4] = 27;
        for (int i = 22; i <= 35; i++) {
            GameCanvas.setItemVisible(i, true);
            GameCanvas.layout[i][4] = 0;
        }
        for (int i = 38; i < 54; i++) {
            GameCanvas.setItemVisible(i, true);
        }
        for (int i = 55; i < 63; i++) {
            GameCanvas.setItemVisible(i, true);
        }
    }

    /**
     * Seeds the eight-slot first round; the parameter is not read.
     */
    private static void seedFirstRound(boolean unused) {
        seedBracket(8, GameCanvas.firstRoundBracket);
    }

    /**
     * Fills size slots with distinct characters: the player goes into a random slot, then the
     * other slots are filled in order with random ids, each pushed forward to the next id not yet
     * present, wrapping from 9 to 0.
     */
    private static void seedBracket(int size, int[] bracket) {
        for (int i = 0; i < size; i++) {
            bracket[i] = -1;
        }
        GameCanvas.playerBracketSlot = FixedMath.randomRange(0, size);
        bracket[GameCanvas.playerBracketSlot] = GameCanvas.playerCharacter;
        int slot = 0;
        // Slot 0 is passed over at once when the player took it; later the player's slot is passed
        // over right after the slot before it is filled.
        if (GameCanvas.playerBracketSlot == 0) {
            slot++;
        }
        do {
            // The draw only picks where the search starts; with ten ids and at most eight slots
            // filled, a free id always exists, so the walk ends. If the player is 3 and the draw
            // is 3, the slot gets 4 when 4 is free.
            int candidate = FixedMath.randomRange(0, 9);
            // pick the next character not already in the bracket
            while (GameUtil.containsValue(bracket, size, candidate)) {
                candidate++;
                if (candidate >= 10) {
                    candidate = 0;
                }
            }
            bracket[slot] = candidate;
            slot++;
            if (GameCanvas.playerBracketSlot == slot) {
                slot++;
            }
        } while (slot < size);
    }

    static void renderTournamentBracket() {
        Effects.drawBackground();
        GameCanvas.drawField(0, 0, false);
        int[] roundEntries = GameCanvas.bracketRounds[GameCanvas.tournamentBase + GameCanvas.tournamentRound];
        // The round title is chosen by array identity as in runTournamentBracket: 164 for the
        // first round through 167 for the final.
        int titleText = roundEntries == GameCanvas.firstRoundBracket ? 164 : (roundEntries == GameCanvas.secondRoundBracket ? 165 : (roundEntries == GameCanvas.thirdRoundBracket ? 166 : 167));
        GameUtil.drawTextInItem(6, titleText);
        GameUtil.drawTextInItem(83, 666);
        GameUtil.drawTextInItem(85, 438);
        Effects.setNumber(0, GameCanvas.tournamentPrize);
        GameUtil.drawTextInItem(84, 446);
        Effects.setNumber(0, GameCanvas.coins);
        GameUtil.drawTextInItem(86, 446);
        // Left soft key 14 while a match remains; right key 16 only once the reveal is complete.
        GameUtil.showSoftKeys(GameCanvas.tournamentBase + GameCanvas.tournamentRound < 3 ? 14 : -1, GameCanvas.revealIndex < roundEntries.length ? -1 : 16);
    }

    /**
     * Settles one bracket round. Pairs are slots (0,1), (2,3) and so on, and the loser of each
     * pair gets bit 0x100. playerWon decides the player's own pair: true eliminates the partner,
     * false eliminates the player. The survivors are then copied in order into the next round's
     * array.
     */
    private static void settleBracketRound(boolean playerWon) {
        int[] roundEntries = GameCanvas.bracketRounds[GameCanvas.tournamentBase + GameCanvas.tournamentRound];
        for (int i = 0; i < roundEntries.length; i += 2) {
            // The player's pair is never rolled. Its result comes only from playerWon.
            if (i == GameCanvas.playerBracketSlot || i + 1 == GameCanvas.playerBracketSlot) {
                if (playerWon) {
                    if (i == GameCanvas.playerBracketSlot) {
                        roundEntries[i + 1] |= 0x100;
                    } else {
                        roundEntries[i] |= 0x100;
                    }
                } else if (i == GameCanvas.playerBracketSlot) {
                    roundEntries[i] |= 0x100;
                } else {
                    roundEntries[i + 1] |= 0x100;
                }
                continue;
            }
            int firstCharacter = roundEntries[i];
            int secondCharacter = roundEntries[i + 1];
            // The first of the pair wins with chance 50 plus the rating difference: ratings 30 and
            // 20 give 60, so rolls 0 to 59 eliminate the second and 60 to 99 the first.
            int chance = 50 + GameCanvas.characterRatings[GameCanvas.characterRatingIndex[firstCharacter]] - GameCanvas.characterRatings[GameCanvas.characterRatingIndex[secondCharacter]];
            int roll = FixedMath.randomRange(0, 100);
            // 0x100 marks the eliminated side of each pairing
            if (roll < chance) {
                roundEntries[i + 1] |= 0x100;
            } else {
                roundEntries[i] |= 0x100;
            }
        }
        // Every round from tournamentBase to the current one is redrawn: eliminated entries show
        // frame 28 and survivors 14 + id.
        GameCanvas.loadLayout(45);
        for (int round = GameCanvas.tournamentBase; round <= GameCanvas.tournamentBase + GameCanvas.tournamentRound; round++) {
            int[] entries = GameCanvas.bracketRounds[round];
            int base = entries == GameCanvas.firstRoundBracket ? 7 : (entries == GameCanvas.secondRoundBracket ? 15 : 19);
            for (int i = 0; i < entries.length; i++) {
                GameCanvas.layout[base + i][4] = (short) ((entries[i] & 0x100) != 0 ? 28 : 14 + entries[i]);
            }
        }
        // The round counter moves on before the copy, so nextEntries is the array this round
        // feeds.
        GameCanvas.tournamentRound++;
        if (GameCanvas.tournamentBase + GameCanvas.tournamentRound <= 3) {
            int[] nextEntries = GameCanvas.bracketRounds[GameCanvas.tournamentBase + GameCanvas.tournamentRound];
            int nextSlot = 0;
            int i = 0;
            // Exactly one side of each pair survives, so pair i/2 lands at nextEntries[i/2] and
            // bracket order is kept. The player's new slot is found by id. That works because
            // seedBracket never puts the same id in two slots.
            while (i < roundEntries.length) {
                if ((roundEntries[i] & 0x100) == 0) {
                    if (roundEntries[i] == GameCanvas.playerCharacter) {
                        GameCanvas.playerBracketSlot = nextSlot;
                    }
                    nextEntries[nextSlot] = roundEntries[i];
                    nextSlot++;
                }
                i++;
            }
        } else {
            // Past the last round there is no next array, so the player's slot is reset to 0.
            GameCanvas.playerBracketSlot = 0;
        }
    }

    /**
     * Sums over the first round's entries other than the player's: characters 1 to 8 add the
     * average of their min and max bets, (min + max) / 2, and characters 0 and 9 add 85. With bets
     * 50 and 150 an entry adds 100.
     */
    private static void computeTournamentPrize() {
        int[] firstRound = GameCanvas.bracketRounds[GameCanvas.tournamentBase];
        GameCanvas.tournamentPrize = 0;
        for (int i = 0; i < firstRound.length; i++) {
            if (i != GameCanvas.playerBracketSlot) {
                int character = firstRound[i];
                if (character != 0 && character != 9) {
                    GameCanvas.tournamentPrize += (GameCanvas.minBets[character - 1] + GameCanvas.maxBets[character - 1]) / 2;
                } else {
                    GameCanvas.tournamentPrize += 85;
                }
            }
        }
    }

    /**
     * Tournament result with the player's portrait. With selectedMode 47 or above, confirm updates
     * the medals and, on exactly two medals for the stage while the final stage is closed, unlocks
     * the next stage and starts 440; otherwise it returns to 80 in subMode 3. Other tournaments go
     * to 110.
     */
    static void runTournamentResult() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(46);
            GameCanvas.setFullRedraw(true);
            GameCanvas.layout[4][3] = (short) (13 + GameCanvas.playerCharacter);
            GameCanvas.stepState = 10;
        } else if ((GameCanvas.keyState & 0xc020) != 0) {
            Effects.playSound(5);
            if (GameCanvas.selectedMode >= 47) {
                GameCanvas.updateMedals();
                int count = 0;
                for (int i = 0; i < 3; i++) {
                    if (GameCanvas.medals[GameCanvas.stageIndex * 3 + i]) {
                        count++;
                    }
                }
                if (count == 2 && !GameCanvas.finalStageUnlocked) {
                    GameCanvas.stageUnlocked[GameUtil.nextStageIndex(GameCanvas.stageIndex)] = true;
                    GameCanvas.finalStageUnlocked = true;
                    Effects.saveSettings();
                    GameUtil.startStage(440);
                } else {
                    if (GameCanvas.selectedMode >= 47) {
                        GameCanvas.subMode = 3;
                    }
                    GameUtil.startStage(80);
                }
            } else {
                GameUtil.startStage(110);
            }
            GameUtil.clearKeyState();
        }
    }

    static void renderTournamentResult() {
        Effects.drawBackground();
        GameCanvas.setTitle(67);
        GameCanvas.drawLayout();
        // Text 673 blinks on tickCount, shown for ticks 5 to 9 of every ten.
        if (GameCanvas.tickCount % 10 >= 5) {
            GameUtil.drawTextInItem(5, 673);
        }
        GameUtil.drawTextInItem(6, 666);
        GameUtil.drawTextInItem(7, 438);
        Effects.setNumber(0, GameCanvas.tournamentPrize);
        GameUtil.drawTextInItem(8, 446);
        Effects.setNumber(0, GameCanvas.coins);
        GameUtil.drawTextInItem(9, 446);
        GameUtil.showSoftKeys(-1, 16);
    }

    /**
     * Pause menu on layout 12 over a still picture of the field. Setup stops sound, redraws the
     * field under layout 55, installs pauseMenuIds with row 174 hidden unless cheats are on, and,
     * below screens 580, 506 or 579, hides row 169 and trims layout items from the bottom. Input
     * is read only in stepState 30.
     */
    static void runPauseMenu() {
        if (GameCanvas.stepState == 0) {
            Effects.stopAllSounds();
            GameCanvas.loadLayout(55);
            GameCanvas.drawField(GameCanvas.cameraY, 0, true);
            Effects.redrawField();
            GameCanvas.restoreClip(GameCanvas.bufferGraphics);
            GameCanvas.loadLayout(12);
            GameCanvas.setFullRedraw(true);
            GameCanvas.setMenu(GameCanvas.pauseMenuIds, 7, 6);
            GameUtil.clearMenuFlags();
            if (!GameCanvas.cheatsEnabled) {
                GameUtil.setItemFlags(174, 1);
            }
            // pushScreen stored the screen it left on the stack, so the top entry is the match
            // screen the pause was opened from.
            if (GameCanvas.screenStackSize > 0) {
                int previous = GameCanvas.screenStack[GameCanvas.screenStackSize - 1];
                if (previous == 580 || previous == 506 || previous == 579) {
                    GameUtil.setItemFlags(169, 1);
                    // count is the number of hidden rows among the first six plus one when cheats
                    // are off, and that many items are hidden from item 7 downward.
                    int count = 0;
                    for (int i = 0; i < 6; i++) {
                        if ((GameCanvas.menuItemFlags[i] & 0x1) != 0) {
                            count++;
                        }
                    }
                    if (!GameCanvas.cheatsEnabled) {
                        count++;
                    }
                    for (int i = 0; i < count; i++) {
                        GameCanvas.setLayoutItemVisible(12, 7 - i, false);
                    }
                }
            }
            // feed two synthetic key presses through the menu, then restore the real key state
            int savedKeyState = GameCanvas.keyState;
            // 1028 is 0x404 and 2304 is 0x900, the masks runHelpPages reads as previous and next.
            // One step each way runs the cursor through handleMenuInput's movement before the
            // first frame is drawn.
            GameCanvas.keyState = 1028;
            GameCanvas.handleMenuInput();
            GameCanvas.keyState = 2304;
            GameCanvas.handleMenuInput();
            GameCanvas.keyState = savedKeyState;
            GameCanvas.overlayActive = true;
            GameCanvas.pausedInGame = true;
            GameCanvas.needsRedraw = true;
            GameCanvas.startPause();
            GameCanvas.stepState = 10;
        } else if (GameCanvas.stepState == 20) {
            Effects.redrawField();
        } else if (GameCanvas.stepState == 30) {
            int selected = GameCanvas.handleMenuInput();

            for (int i = 0; i < 6; i++) {
                GameCanvas.setLayoutItemVisible(12, 1 + i, true);
                if (GameCanvas.screenStackSize > 0) {
                    int previous = GameCanvas.screenStack[GameCanvas.screenStackSize - 1];
                    if (previous == 580 || previous == 506) {
                        // Below 580 or 506 the highlight compares with selectedIndex - 1, offset
                        // by one row.
                        boolean highlighted = GameCanvas.scrollOffset + i == (GameCanvas.selectedIndex - 1) && GameCanvas.selectionActive;
                        GameCanvas.setItemPalette(12, 1 + i, highlighted ? 26 : 25);
                    } else {
                        boolean highlighted = GameCanvas.scrollOffset + i == GameCanvas.selectedIndex && GameCanvas.selectionActive;
                        GameCanvas.setItemPalette(12, 1 + i, highlighted ? 26 : 25);
                    }
                }
            }
            if (GameCanvas.screenStackSize > 0) {
                int previous = GameCanvas.screenStack[GameCanvas.screenStackSize - 1];
                if (previous == 580 || previous == 506) {
                    int count = 0;
                    for (int i = 0; i < 6; i++) {
                        if ((GameCanvas.menuItemFlags[i] & 0x1) != 0) {
                            count++;
                        }
                    }
                    if (!GameCanvas.cheatsEnabled) {
                        count++;
                    }
                    for (int i = 0; i < count; i++) {
                        GameCanvas.setLayoutItemVisible(12, 7 - i, false);
                    }
                } else {
                    // Below any other screen only item 6 is hidden, and only when cheats are off.
                    int count = 0;
                    if (!GameCanvas.cheatsEnabled) {
                        count++;
                    }
                    for (int i = 0; i < count; i++) {
                        GameCanvas.setLayoutItemVisible(12, 6, false);
                    }
                }
            }

            if (selected < 0) {
                Effects.stopAllSounds();
                Effects.playSound(5);
                // Back leaves the pause through closePauseMenu.
                closePauseMenu();
            } else if (selected > 0) {
                switch (selected) {
                    // Rows 39, 169 and 172 open prompts of types 0, 3 and 2 that target this
                    // screen from layout 12; 170 and 171 start 70 and 120; 174 switches to the
                    // cheat menu 310.
                    case 39:
                        openPrompt(39, 1, GameCanvas.currentScreen, 0, 12);
                        break;
                    case 169:
                        openPrompt(168, 1, GameCanvas.currentScreen, 3, 12);
                        break;
                    case 170:
                        GameUtil.startStage(70);
                        break;
                    case 171:
                        GameUtil.startStage(120);
                        break;
                    case 172:
                        openPrompt(71, 1, GameCanvas.currentScreen, 2, 12);
                        break;
                    case 174:
                        GameCanvas.switchScreen(310, true, false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Pushes the pause screen 300 over the current one after keeping the current layout in
     * savedLayout, which closePauseMenu puts back. On screen 440 nothing happens.
     */
    static void openPauseMenu() {
        if (GameCanvas.currentScreen != 440) {
            GameCanvas.savedLayout = GameCanvas.layout;
            pushScreen(300);
            GameCanvas.inputResetCounter++;
            GameCanvas.loadLayout(12);
            Effects.playSound(5);
        }
    }

    /**
     * Leaves the pause: restores savedLayout, clears messages and keys, and returns by
     * restoreScreen when the screen below is 710 or 720, else by popScreen. Then layout 55 is
     * loaded, the buffer clip set to 240 by 460 and a full redraw requested.
     */
    private static void closePauseMenu() {
        GameCanvas.overlayActive = false;
        GameCanvas.pausedInGame = false;
        GameCanvas.redrawLevel = 2;
        GameCanvas.layout = GameCanvas.savedLayout;
        Effects.clearMessagesAndKeys();
        // The stack top is read before popScreen lowers screenStackSize, so it is the screen the
        // pause covered.
        if (GameCanvas.screenStack[GameCanvas.screenStackSize - 1] == 710 || GameCanvas.screenStack[GameCanvas.screenStackSize - 1] == 720) {
            GameCanvas.restoreScreen(true, true);
        } else {
            popScreen();
        }

        GameCanvas.inputResetCounter++;
        GameCanvas.loadLayout(55);
        GameCanvas.bufferGraphics.setClip(0, 0, 240, 460);
        GameCanvas.setFullRedraw(true);
    }

    /**
     * Draws only in stepState 30, the state in which runPauseMenu reads input.
     */
    private static void renderPauseMenu() {
        if (GameCanvas.stepState == 30) {
            Effects.drawBackground();
            GameCanvas.drawTitle(173, false);
            GameCanvas.drawLayout();
            GameUtil.drawMenuItems();
            GameUtil.showSoftKeys(14, -1);
        }
    }

    /**
     * Career bet on layout 14. The bet starts at the opponent's minimum; 0x2040 and 0x1010 raise
     * and lower it by a tenth of the span from the minimum to the lower of coins and the
     * opponent's maximum, at least 1; confirm stores it in committedBet and changes to 505.
     */
    static void runBetEntry() {
        GameCanvas.resetScrollArrows(14, 17, 16, 1);
        GameUtil.updateArrows(14, 17, 16, 1);
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(14);
            // minBets and maxBets are indexed by opponentCharacter - 1, so this screen needs an
            // opponent of 1 or above.
            GameCanvas.betValue = GameCanvas.minBets[GameCanvas.opponentCharacter - 1];
            GameCanvas.betArrowState = 0;
            GameCanvas.setItemVisible(17, false);
            // Item 16 shows only when the player has more coins than the minimum bet.
            GameCanvas.setItemVisible(16, GameCanvas.coins > GameCanvas.betValue);
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
            GameCanvas.softKeysVisible = true;
        } else if (GameCanvas.stepState == 30) {
            GameCanvas.leftSoftKey = -1;
            int maxBet = GameCanvas.coins < GameCanvas.maxBets[GameCanvas.opponentCharacter - 1] ? GameCanvas.coins : GameCanvas.maxBets[GameCanvas.opponentCharacter - 1];
            int minBet = GameCanvas.minBets[GameCanvas.opponentCharacter - 1];
            // With minimum 50, maxBet 200 and 500 coins, the span is 150 and the step 10 * 150 /
            // 100 = 15; with 55 coins the span is 5, the step 0, and betStep becomes 1.
            int stepSize = 10 * (maxBet - minBet) / 100;
            int betStep = stepSize > 1 ? stepSize : 1;
            GameCanvas.resetScrollArrows(14, 17, 16, 1);
            GameCanvas.endScrollArrows(17, 16, 1);
            if ((GameCanvas.keyState & 0x2040) != 0) {
                GameCanvas.betValue += betStep;
                // A raise is clamped to maxBet and a lowering to minBet; reaching a limit hides
                // that side's arrow and shows the other.
                GameCanvas.betValue = GameCanvas.betValue < maxBet ? GameCanvas.betValue : maxBet;
                GameCanvas.loadLayout(14);
                if (GameCanvas.betValue != maxBet && GameCanvas.coins > GameCanvas.betValue) {
                    GameCanvas.betArrowState = 1;
                    GameCanvas.setItemVisible(17, true);
                } else {
                    GameCanvas.betArrowState = 2;
                    GameCanvas.setItemVisible(16, false);
                }
                GameUtil.clearKeyState();
            } else if ((GameCanvas.keyState & 0x1010) != 0) {
                GameCanvas.betValue -= betStep;
                GameCanvas.betValue = GameCanvas.betValue > minBet ? GameCanvas.betValue : minBet;
                GameCanvas.loadLayout(14);
                if (GameCanvas.betValue == minBet) {
                    GameCanvas.betArrowState = 0;
                    GameCanvas.setItemVisible(17, false);
                } else {
                    GameCanvas.betArrowState = 1;
                    GameCanvas.setItemVisible(16, true);
                }
                GameUtil.clearKeyState();
            } else if ((GameCanvas.keyState & 0xc020) != 0) {
                Effects.playSound(5);
                GameCanvas.softKeysVisible = true;
                GameCanvas.changeScreen(505);
                // committedBet is what quitting a subMode 3 match later deducts from coins in
                // runPrompt.
                GameCanvas.committedBet = GameCanvas.betValue;
            }
        }
    }

    private static void renderBetEntry() {
        GameCanvas.loadLayout(14);
        GameCanvas.drawLayout();
        GameUtil.drawTextInItem(10, 183);
        Effects.setNumber(0, GameCanvas.betValue);
        GameUtil.drawTextInItem(11, 446);
        GameUtil.drawTextInItem(4, 184);
        Effects.setNumber(0, GameCanvas.minBets[GameCanvas.opponentCharacter - 1]);
        GameUtil.drawTextInItem(5, 446);
        GameUtil.drawTextInItem(6, 185);
        Effects.setNumber(0, GameCanvas.maxBets[GameCanvas.opponentCharacter - 1]);
        GameUtil.drawTextInItem(7, 446);
        GameCanvas.drawLayoutText(8, 752, 1);
        Effects.setNumber(0, GameCanvas.coins);
        // coinsBefore records the coins while the bet is shown, before the match changes them;
        // renderRewardScreen prints it as the starting amount.
        GameCanvas.coinsBefore = GameCanvas.coins;
        GameCanvas.drawLayoutText(9, 446, 1);
        GameUtil.showSoftKeys(-1, 15);
        GameCanvas.loadLayout(56);
    }

    /**
     * Counts set bits among achievementMask's lowest 30 and stores a whole percentage: 15 bits
     * give 15 * 100 / 30 = 50, and 7 bits give 23 after truncation.
     */
    static void computeAchievementPercent() {
        for (int area = 0; area < 1; area++) {
            int cleared = 0;
            for (int i = 0; i < 30; i++) {
                if ((GameCanvas.achievementMask & 1 << i) != 0) {
                    cleared++;
                }
            }
            GameCanvas.achievementPercent[0] = cleared * 100 / 30;
        }
    }

    /**
     * Draws one credits page of text ids 188 to 281 inside item 11, from
     * creditsPageStart[creditsPage]. While measuring it records where the next page starts in
     * creditsPageStart[page + 1] and, for a line taller than the area, a shift in
     * creditsPageShift. The body is drawn only while needsRedraw is set; the arrow regions are
     * repainted on every call.
     */
    static void renderCredits() {
        if (GameCanvas.needsRedraw) {
            Effects.drawBackground();
            GameCanvas.drawLayout();
            GameUtil.drawTextInItem(8, 38);
            // The text area is centred vertically in item 11: with item height 300 and
            // creditsHeight 260, startY is creditsTop + 20.
            int startY = GameCanvas.creditsTop + (GameUtil.layoutItemHeight(11) - GameCanvas.creditsHeight >> 1);
            FontData.clipArea(GameCanvas.screenGraphics, 0, startY, GameCanvas.screenWidth, GameCanvas.creditsHeight);
            int savedFontFrame = GameCanvas.fonts[0].paletteIndex;
            GameCanvas.creditsUsedHeight = 0;
            for (int i = 188; i < 282; i++) {
                if (i < GameCanvas.creditsPageStart[GameCanvas.creditsPage]) {
                    continue;
                }
                int lineY = startY + GameCanvas.creditsUsedHeight;
                // Each line's height comes from laying its text out at creditsWidth with a 30000
                // limit, plus creditsLineGap.
                GameCanvas.creditsLineHeight = GameUtil.getPageHeight(GameCanvas.fonts, (FontData) null, i, 0, GameCanvas.creditsWidth, 30000, 0);

                GameCanvas.creditsLineHeight += GameCanvas.creditsLineGap;
                GameCanvas.creditsUsedHeight += GameCanvas.creditsLineHeight;
                // When the page fills, the next page starts after this line; a line that overran
                // the area starts the next page itself, unless the line alone is at least as tall
                // as the area.
                if (GameCanvas.creditsUsedHeight >= GameCanvas.creditsHeight || i == 282) {
                    GameCanvas.creditsPageStart[GameCanvas.creditsPage + 1] = i + 1;
                    if (GameCanvas.creditsUsedHeight != GameCanvas.creditsHeight) {
                        if (GameCanvas.creditsLineHeight < GameCanvas.creditsHeight) {
                            GameCanvas.creditsPageStart[GameCanvas.creditsPage + 1]--;
                            break;
                        }
                    }
                    // A line taller than the area records, once per page, how far to shift it up:
                    // lineHeight - usedHeight + creditsHeight; the next page starts with that line
                    // again.
                    if (GameCanvas.creditsLineHeight > GameCanvas.creditsHeight) {
                        if (GameCanvas.creditsPageShift[GameCanvas.creditsPage + 1] == 0) {
                            int shift = GameCanvas.creditsLineHeight - GameCanvas.creditsUsedHeight + GameCanvas.creditsHeight;
                            GameCanvas.creditsPageShift[GameCanvas.creditsPage + 1] = shift;
                        }
                        GameCanvas.creditsPageStart[GameCanvas.creditsPage + 1]--;
                    }
                }
                // Only lines whose top lies inside the area are drawn.
                if (lineY >= startY && lineY < startY + GameCanvas.creditsHeight) {
                    if (i == 188) {
                        GameUtil.getString(i);
                        if (GameUtil.getString(i).compareTo("N") == 0) {
                            GameCanvas.fonts[0].setPalette(1);
                            Effects.drawString(GameCanvas.screenGraphics, GameCanvas.fonts, null, GameCanvas.creditsTitle, 0, GameCanvas.screenWidth >> 1, lineY, 0x11);
                            GameCanvas.fonts[0].setPalette(0);
                        } else {
                            GameUtil.drawText(GameCanvas.screenGraphics, GameCanvas.fonts, null, i, 0, 30, lineY, GameCanvas.creditsWidth, 30000, 0, 17);
                        }
                    } else if (i == 189) {
                        GameCanvas.drawBytes(GameCanvas.screenGraphics, GameCanvas.fonts, null, GameCanvas.playerNameBytes, 0, GameCanvas.playerNameLength, 0, GameCanvas.screenWidth >> 1, lineY, 0x11);
                    } else {
                        if (GameCanvas.creditsLineHeight > GameCanvas.creditsHeight) {
                            lineY = lineY - GameCanvas.creditsPageShift[GameCanvas.creditsPage];
                        }
                        GameUtil.drawText(GameCanvas.screenGraphics, GameCanvas.fonts, null, i, 0, 30, lineY, GameCanvas.creditsWidth, 30000, 0, 17);
                    }
                }
                // The page stops when the area is exactly full or the used height minus this
                // page's shift goes past it.
                if (GameCanvas.creditsUsedHeight == GameCanvas.creditsHeight || GameCanvas.creditsUsedHeight - GameCanvas.creditsPageShift[GameCanvas.creditsPage] > GameCanvas.creditsHeight) {
                    break;
                }
            }

            FontData.clipArea(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            GameCanvas.fonts[0].setPalette(savedFontFrame);
            GameCanvas.needsRedraw = false;
        }
        // After page 0 the 33 by 25 region near item 9 is repainted from the background and
        // layout; the region near item 10 is repainted while another page follows.
        if (GameCanvas.creditsPage != 0) {
            int arrowsX = GameUtil.layoutItemX(9) - 10;
            int arrowsY = GameUtil.layoutItemY(9) - 15;
            FontData.clipArea(GameCanvas.screenGraphics, arrowsX, arrowsY, 33, 25);
            Effects.drawBackground();
            GameCanvas.drawLayout();
        }
        // A next-page start below 283 means another page follows.
        if (GameCanvas.creditsPageStart[GameCanvas.creditsPage + 1] < 283) {
            int arrowX2 = GameUtil.layoutItemX(10) - 20;
            int arrowY2 = GameUtil.layoutItemY(10);
            FontData.clipArea(GameCanvas.screenGraphics, arrowX2, arrowY2, 33, 25);
            Effects.drawBackground();
            GameCanvas.drawLayout();
        }
        int rightLabel = -1;
        // Coming from 440 the right soft key is 20 and the left one is removed; otherwise only the
        // left key 14 shows.
        if (GameCanvas.previousScreen == 440) {
            rightLabel = 20;
        }
        GameUtil.showSoftKeys(rightLabel == -1 ? 14 : -1, rightLabel);
        FontData.clipArea(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Achievement list on layout 48: thirty ids per page starting at 292 + page * 30, marks from
     * achievementMask, descriptions from 322 + page * 30; back starts 110.
     */
    static void runAchievements() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(48);
            GameCanvas.setMenu(GameCanvas.achievementMenuIds, 10, 4);
            GameCanvas.selectedIndex = 0;
            GameUtil.resetCurrentLayout();
            updateAchievementMarks();
            initAchievementIds();
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        GameCanvas.beginScrollArrows(14, 19, 0);
        GameCanvas.endScrollArrows(14, 19, 0);
        int scrollTop = GameUtil.getScrollOffset();
        GameCanvas.handleMenuInput();
        if (GameUtil.getScrollOffset() != scrollTop) {
            GameUtil.resetCurrentLayout();
            updateAchievementMarks();
        }
        if ((GameCanvas.keyState & 0x10000) != 0) {
            GameUtil.startStage(110);
        }
    }

    /**
     * Marks each visible row from bit page * 30 + scrollTop + i of achievementMask: on page 0 with
     * scrollTop 2, the first row reads bit 2. On screen 260 a set bit gives state 4, elsewhere
     * state 1.
     */
    private static void updateAchievementMarks() {
        int firstBit = GameCanvas.achievementPage * 30 + GameUtil.getScrollOffset();
        for (int i = 0; i < GameUtil.getVisibleCount(); i++) {
            if (GameCanvas.currentScreen == 260) {
                if ((GameCanvas.achievementMask & 1 << firstBit + i) != 0) {
                    GameCanvas.setItemState(15 + i, 4);
                } else {
                    GameCanvas.setItemState(15 + i, 0);
                }
            } else if ((GameCanvas.achievementMask & 1 << firstBit + i) != 0) {
                GameCanvas.setItemState(15 + i, 1);
            } else {
                GameCanvas.setItemState(15 + i, 0);
            }
        }
    }

    /**
     * Fills the 30 menu ids and the description base for achievementPage: page 0 uses ids 292 to
     * 321 and descriptions from 322.
     */
    private static void initAchievementIds() {
        for (int i = 0; i < 30; i++) {
            GameCanvas.achievementMenuIds[i] = 292 + GameCanvas.achievementPage * 30 + i;
        }
        GameCanvas.achievementDescBase = 322 + GameCanvas.achievementPage * 30;
    }

    /**
     * The selected row's description flips between its first two pages with the same blinkCounter
     * rule as renderPrompt's panel.
     */
    static void renderAchievements() {
        Effects.drawBackground();
        GameCanvas.setTitle(40);
        GameCanvas.drawLayout();
        GameCanvas.pageCount = GameCanvas.pageCountAt(9, GameCanvas.achievementDescBase + GameUtil.getSelectedIndex(), -1);
        GameCanvas.hasNextPage = 0 < GameCanvas.pageCount - 1;
        if (GameCanvas.hasNextPage) {
            if (GameCanvas.blinkCounter > 40) {
                GameCanvas.blinkCounter = 0;
            }
            GameCanvas.blinkCounter++;
            GameUtil.drawTextPageInItem(9, GameCanvas.achievementDescBase + GameUtil.getSelectedIndex(), GameCanvas.blinkCounter > 20 ? 1 : 0);
        } else {
            GameCanvas.blinkCounter = 0;
            GameUtil.drawTextInItem(9, GameCanvas.achievementDescBase + GameUtil.getSelectedIndex());
        }
        GameUtil.drawMenuItems();
        GameUtil.showSoftKeys(14, -1);
    }

    /**
     * Records the two match characters and each side's controller, changes to screen 500, and sets
     * the ball power from the equipped power item. Side 0 gets -1; side 1 gets -1 only in subMode
     * 1 and 0 otherwise, and routeNextScreen sends a -1 side to the person's turn 520.
     */
    private static void enterMatch(int subMode, int playerId, int opponentId) {
        GameCanvas.matchCharacters[0] = playerId;
        GameCanvas.matchCharacters[1] = opponentId;
        int opponentController = 0;
        if (subMode == 1) {
            opponentController = -1;
        }
        GameCanvas.sideControllers[0] = -1;
        GameCanvas.sideControllers[1] = opponentController;
        GameCanvas.changeScreen(500);

        // For a challenge only the low two status bits of its row are kept and any higher bits are
        // cleared.
        if (GameCanvas.subMode == 4) {
            GameCanvas.challengeStates[GameCanvas.challengeCategory][GameCanvas.challengeIndex - (GameCanvas.challengeCategory * 8)] &= 0x03;
        }
        // premiumEnabled reads premiumPowerTable, else powerTable, indexed by equippedPower
        // directly; powerLevel always scales powerTable so entry 0 maps to 12, and an entry twice
        // entry 0 gives 24.
        if (GameCanvas.premiumEnabled) {
            GameCanvas.ballPower = GameTables.premiumPowerTable[GameCanvas.equippedPower];
        } else {
            GameCanvas.ballPower = GameTables.powerTable[GameCanvas.equippedPower];
        }
        GameCanvas.powerLevel = 12 * GameTables.powerTable[GameCanvas.equippedPower] / GameTables.powerTable[0];
    }

    /**
     * Shop on layout 35 with three sub-states: 11 moves along the category row, 12 moves through a
     * category's items and buys or equips on confirm, and 13 shows a detail panel on layout 43
     * that back closes. Category 4 has no item list and leads to 273.
     */
    static void runShop() {
        for (int i = 0; i < GameCanvas.shopCategoryCount; i++) {
            // Category tabs 20 + i use palette i, plus 5 on the highlighted category.
            GameCanvas.setItemPalette(35, 20 + i, (i == GameCanvas.highlightedCategory ? 5 : 0) + i);
        }
        if (GameCanvas.stepState == 0) {
            GameCanvas.shopPageOffset = 0;
            GameCanvas.shopItemIndex = 0;
            GameCanvas.purchaseAvailable = Store.isOpen();
            GameCanvas.loadLayout(35);
            // Coming back from 60 or 330 keeps the category and scroll position; any other entry
            // starts at category 0 and the first item.
            if (GameCanvas.previousScreen != 60 && GameCanvas.previousScreen != 330) {
                GameCanvas.shopCategory = 0;
                GameCanvas.shopScrollTop = 0;
                GameCanvas.shopItemIndex = 0;
                GameCanvas.highlightedCategory = 0;
            }
            GameCanvas.stepState = 12;
            refreshShopRows();
            return;
        }
        if (GameCanvas.stepState == 11) {
            GameCanvas.setItemVisible(40, false);
            GameCanvas.setItemVisible(38, false);
            // Precedence groups this as confirm or (0x900 and category below 4): confirm always
            // acts, while 0x900 enters the item list only for categories 0 to 3.
            if ((GameCanvas.keyState & 0xc020) != 0 || (GameCanvas.keyState & 0x900) != 0 && GameCanvas.shopCategory < 4) {
                if (GameCanvas.shopCategory == 4) {
                    GameCanvas.returnScreen = GameCanvas.currentScreen;
                    GameUtil.startStage(273);
                } else {
                    GameCanvas.stepState = 12;
                }
                refreshShopRows();
                Effects.playSound(5);
                return;
            } else if ((GameCanvas.keyState & 0x10000) != 0) {
                GameUtil.startStage(110);
                GameUtil.clearKeyState();
                return;
            } else if ((GameCanvas.keyState & 0x1010) != 0) {
                if (GameCanvas.shopCategory > 0) {
                    GameCanvas.shopCategory--;
                    GameCanvas.shopItemIndex = 0;
                    refreshShopRows();
                    return;
                }
            } else if ((GameCanvas.keyState & 0x2040) != 0) {
                if (GameCanvas.shopCategory < GameCanvas.shopCategoryCount - 1) {
                    GameCanvas.shopCategory++;
                    GameCanvas.shopItemIndex = 0;
                    refreshShopRows();
                    return;
                }
            }
        } else if (GameCanvas.stepState == 12) {
            GameCanvas.setItemVisible(41, GameCanvas.shopItemIndex > 0);
            if (GameCanvas.shopCategory < 4) {
                GameCanvas.setItemVisible(39, GameCanvas.shopItemIndex < GameCanvas.shopItems[GameCanvas.shopCategory].length - 1);
            } else {
                GameCanvas.setItemVisible(39, false);
            }
            GameCanvas.setItemVisible(40, false);
            GameCanvas.setItemVisible(38, false);
            GameCanvas.beginScrollArrows(41, 39, 1);
            GameCanvas.endScrollArrows(41, 39, 1);
            if (GameCanvas.purchaseFailed) {
                GameCanvas.purchaseFailed = false;
                GameCanvas.returnScreen = GameCanvas.currentScreen;
                GameUtil.startStage(273);
            }
            if ((GameCanvas.keyState & 0xc020) != 0 && GameCanvas.shopInputEnabled) {
                // An item is usable once playerLevel + 1 reaches its level field [2]; below that,
                // confirm only clears the keys.
                if (GameCanvas.playerLevel + 1 >= GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][2]) {
                    // Owned items of categories 0 to 2 are equipped again; ownership is bit index
                    // + category * 5 of ownedItemMask, so item 2 of category 1 is bit 7.
                    if (GameCanvas.shopCategory < 3 && (GameCanvas.ownedItemMask & 1 << GameCanvas.shopItemIndex + GameCanvas.shopCategory * 5) != 0) {
                        equipShopItem();
                        Effects.saveProgress();
                    } else if (GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][0] == 1 && GameCanvas.shopPurchaseEnabled) {
                        Effects.playSound(5);
                        if (GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][1] <= GameCanvas.premiumBalance) {
                            openPrompt(70, 1, GameCanvas.currentScreen, 5, 35);
                        } else {
                            GameCanvas.returnScreen = GameCanvas.currentScreen;
                            GameUtil.startStage(273);
                        }
                    } else if (GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][0] == 0 && GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][1] <= GameCanvas.coins && GameCanvas.shopPurchaseEnabled) {
                        openPrompt(70, 1, GameCanvas.currentScreen, 5, 35);
                        Effects.playSound(5);
                    } else if (GameCanvas.shopPurchaseEnabled) {
                        Effects.playSound(5);
                        GameCanvas.stepState = 13;
                        GameCanvas.loadLayout(43);
                        // The panel copies columns 3 and 4 of the selected row's item 35 + (index
                        // - scrollTop) from the stored layout 35 into item 9.
                        GameCanvas.layout[9][3] = GameCanvas.screenLayouts[35][35 + GameCanvas.shopItemIndex - GameCanvas.shopScrollTop][3];
                        GameCanvas.layout[9][4] = GameCanvas.screenLayouts[35][35 + GameCanvas.shopItemIndex - GameCanvas.shopScrollTop][4];
                        GameCanvas.setFullRedraw(true);
                    }
                }
                GameUtil.clearKeyState();
                return;
            } else if ((GameCanvas.keyState & 0x10000) != 0) {
                GameUtil.startStage(110);
                GameUtil.clearKeyState();
                return;
            } else if ((GameCanvas.keyState & 0x404) != 0) {
                // Up leaves the item list for the category row.
                GameCanvas.stepState = 11;
                refreshShopRows();
                return;
            } else if ((GameCanvas.keyState & 0x1010) != 0) {
                if (GameCanvas.shopItemIndex > 0) {
                    GameCanvas.shopItemIndex--;
                    // shopPageOffset moves with the cursor near the ends of the list; the rows
                    // drawn follow shopScrollTop, which refreshShopRows recomputes.
                    if (GameCanvas.shopItemIndex < 2 && GameCanvas.shopItemIndex >= 0) {
                        GameCanvas.shopPageOffset--;
                    }
                    refreshShopRows();
                    return;
                }
            } else if ((GameCanvas.keyState & 0x2040) != 0) {
                if (GameCanvas.shopItemIndex < GameCanvas.shopItems[GameCanvas.shopCategory].length - 1) {
                    GameCanvas.shopItemIndex++;
                    if (GameCanvas.shopItemIndex > 2) {
                        GameCanvas.shopPageOffset++;
                    }
                    refreshShopRows();
                    return;
                }
            }
        } else if (GameCanvas.stepState == 13) {
            if ((GameCanvas.keyState & 0x10000) != 0) {
                GameCanvas.stepState = 12;
                GameCanvas.loadLayout(35);
                GameUtil.clearKeyState();
            }
        }
    }

    /**
     * Refreshes the shop's rows for the current category and cursor. Category 4 hides the three
     * item rows and cursors; otherwise shopScrollTop moves just enough to keep shopItemIndex in a
     * three-row window, and each row shows sprite 43 + category at frame scrollTop + i.
     */
    static void refreshShopRows() {
        GameUtil.clearKeyState();
        for (int i = 0; i < GameCanvas.shopCategoryCount; i++) {
            GameCanvas.setItemPalette(35, 20 + i, (i == GameCanvas.shopCategory ? 5 : 0) + i);
        }
        if (GameCanvas.shopCategory == 4) {
            for (int i = 0; i < 3; i++) {
                GameCanvas.setItemVisible(35 + i, false);
                GameCanvas.setItemVisible(12 + i, false);
            }
        } else {
            // Window rule: with scrollTop 0 and index 4, scrollTop becomes 2 and rows 2 to 4 show;
            // moving back to index 1 then sets scrollTop 1.
            if (GameCanvas.shopScrollTop > GameCanvas.shopItemIndex) {
                GameCanvas.shopScrollTop = GameCanvas.shopItemIndex;
            } else if (GameCanvas.shopScrollTop + 2 < GameCanvas.shopItemIndex) {
                GameCanvas.shopScrollTop = GameCanvas.shopItemIndex - 2;
            }
            for (int i = 0; i < 3; i++) {
                GameCanvas.setItemVisible(35 + i, true);
                GameCanvas.setItemSprite(35, 35 + i, 43 + GameCanvas.shopCategory);
                GameCanvas.setItemFrame(35 + i, GameCanvas.shopScrollTop + i);
                // Cursor item 12 + i shows only in state 12 and only on the selected row.
                GameCanvas.setItemVisible(12 + i, (i + GameCanvas.shopScrollTop == GameCanvas.shopItemIndex && GameCanvas.stepState == 12));
            }
        }
    }

    /**
     * Charges coins or premium according to field [0]; for categories 0 to 2 it equips the item
     * and sets its ownership bit, for category 3 it adds one to that consumable's count; then
     * sound 4 plays and progress is saved.
     */
    private static void applyPurchase() {
        if (GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][0] == 0) {
            GameCanvas.coins -= GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][1];
        } else {
            GameCanvas.premiumBalance -= GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][1];
        }
        if (GameCanvas.shopCategory < 3) {
            equipShopItem();
            GameCanvas.ownedItemMask |= 1 << GameCanvas.shopItemIndex + GameCanvas.shopCategory * 5;
        } else {
            GameCanvas.consumableCounts[GameCanvas.shopItemIndex]++;
        }
        Effects.playSound(4);
        Effects.saveProgress();
    }

    /**
     * equippedItems stores index + 1, so 0 means nothing equipped. runRewardScreen and
     * runMatchStart subtract 1 again from equippedBonus and equippedExtra; enterMatch indexes its
     * power tables with equippedPower as stored.
     */
    private static void equipShopItem() {
        GameCanvas.equippedItems[GameCanvas.shopCategory] = (byte) (GameCanvas.shopItemIndex + 1);
        GameCanvas.equippedPower = GameCanvas.equippedItems[0];
        GameCanvas.equippedBonus = GameCanvas.equippedItems[1];
        GameCanvas.equippedExtra = GameCanvas.equippedItems[2];
    }

    static void renderShop() {
        if (GameCanvas.stepState == 13) {
            Effects.drawBackground();
            GameCanvas.drawLayout();
            GameUtil.drawTextInItem(7, 92);
            GameCanvas.drawLayoutText(4, GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][4], 1);
            GameUtil.showSoftKeys(14, -1);
            return;
        }
        GameCanvas.drawLayout();
        Effects.setNumber(0, GameCanvas.coins);
        GameCanvas.drawLayoutText(18, 446, 1);
        if (GameCanvas.premiumEnabled) {
            Effects.setNumber(0, GameCanvas.premiumBalance);
            GameCanvas.drawLayoutText(19, 446, 1);
        }
        if (GameCanvas.premiumEnabled && GameCanvas.shopCategory == 4 && GameCanvas.purchaseAvailable) {
            GameUtil.drawTextInItem(25, 89);
        } else {
            GameCanvas.drawLayoutText(25, 84 + GameCanvas.shopCategory, 1);
        }
        GameUtil.drawTextInItem(42, 90);
        if (GameCanvas.shopCategory == 4) {
            GameCanvas.setItemFrame(24, 9);
        } else {
            for (int i = 0; i < 3; i++) {
                // A row is locked while playerLevel + 1 is below its level field; a locked row
                // shows frame 3 of slot 8 at the centre of item 28 + i.
                boolean locked = GameCanvas.playerLevel + 1 < GameCanvas.shopItems[GameCanvas.shopCategory][i + GameCanvas.shopScrollTop][2];

                if (i + GameCanvas.shopScrollTop == GameCanvas.shopItemIndex && GameCanvas.stepState == 12) {
                    // The selected row's name goes into item 34 and its detail into item 26: the
                    // required level when locked, text 396 + index for consumables, else the value
                    // field [3] with text 393 + category.
                    GameCanvas.drawLayoutText(34, GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][4], 1);
                    if (locked) {
                        Effects.setNumber(0, GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][2]);
                        GameUtil.drawTextInItem(26, 399);
                    } else if (GameCanvas.shopCategory == 3) {
                        GameUtil.drawTextInItem(26, 396 + GameCanvas.shopItemIndex);
                    } else {
                        Effects.setNumber(0, GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][3]);
                        GameUtil.drawTextInItem(26, 393 + GameCanvas.shopCategory);
                    }
                }
                if (locked) {
                    GameCanvas.sprites[8].drawFrame(GameCanvas.screenGraphics, 3, GameCanvas.layout[28 + i][1] + (GameCanvas.layout[28 + i][3] / 2), GameCanvas.layout[28 + i][2] + (GameCanvas.layout[28 + i][4] / 2), 0);
                } else if (GameCanvas.shopCategory < 3 && (GameCanvas.ownedItemMask & 1 << GameCanvas.shopScrollTop + i + GameCanvas.shopCategory * 5) != 0) {
                    if (GameCanvas.equippedItems[GameCanvas.shopCategory] - 1 == i + GameCanvas.shopScrollTop) {
                        GameUtil.drawTextInItem(28 + i, 401);
                    } else {
                        GameUtil.drawTextInItem(28 + i, 400);
                    }
                } else {
                    Effects.setNumber(0, GameCanvas.shopItems[GameCanvas.shopCategory][i + GameCanvas.shopScrollTop][1]);
                    GameUtil.drawTextInItem(28 + i, 446);
                    int x = GameCanvas.layout[28 + i][1] + (GameCanvas.layout[28 + i][3] - GameCanvas.iconWidths[0]) / 2;
                    int y = GameCanvas.layout[28 + i][2] + GameCanvas.layout[28 + i][4] / 2;
                    GameCanvas.sprites[1].drawFrame(GameCanvas.screenGraphics, 4 + GameCanvas.shopItems[GameCanvas.shopCategory][i + GameCanvas.shopScrollTop][0], x, y, 0);

                    if (GameCanvas.shopCategory == 3) {
                        Effects.setNumber(0, GameCanvas.consumableCounts[i + GameCanvas.shopScrollTop]);
                        GameUtil.drawTextInItem(31 + i, 446);
                    }
                }
            }
        }
        GameUtil.showSoftKeys(14, -1);
    }

    /**
     * Works out the match rewards once at setup and applies them unless rewardsSuppressed; later,
     * in stepState 30, confirm moves on. Coins come from the match statistics at fixed rates plus
     * the stage reward on a win, points use other rates scaled by the equipped bonus, and a career
     * bet is won or lost in full.
     */
    static void runRewardScreen() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.rewardStage = 0;
            GameCanvas.loadLayout(55);
            // Items 9 and 10 of layout 55 are hidden only while the field is drawn, then shown
            // again.
            GameCanvas.setItemVisible(9, false);
            GameCanvas.setItemVisible(10, false);
            GameCanvas.drawField(GameCanvas.cameraY, 0, true);
            GameCanvas.setItemVisible(9, true);
            GameCanvas.setItemVisible(10, true);
            Effects.redrawField();
            GameCanvas.loadLayout(44);
            GameCanvas.setFullRedraw(true);
            // The bet row appears only in subMode 3 and only when betValue is nonzero.
            GameCanvas.betShown = GameCanvas.subMode == 3;
            if (GameCanvas.betValue == 0) {
                GameCanvas.betShown = false;
            }
            // Coin rates per count: stat 0 × 50, stat 1 × 100, stat 3 × 100, stat 4 × 200, stat 2
            // × 100. With 4 in stat 0 and 1 in stat 4 that is 200 + 200 = 400 coins before the
            // stage reward.
            GameCanvas.coinRewardHits = GameCanvas.matchStats[0] * 50;
            GameCanvas.coinRewardPerfects = GameCanvas.matchStats[1] * 100;
            GameCanvas.coinRewardStrikes = GameCanvas.matchStats[3] * 100;
            GameCanvas.coinRewardSpecials = GameCanvas.matchStats[4] * 200;
            GameCanvas.coinRewardCombos = GameCanvas.matchStats[2] * 100;
            // runMatchStart sets matchOutcome 1 before each match, so only an outcome set to 0
            // afterwards adds the stage reward.
            GameCanvas.coinRewardStage = GameCanvas.matchOutcome == 0 ? GameCanvas.stageCoinRewards[GameCanvas.stageIndex] : 0;
            GameCanvas.coinRewardTotal = GameCanvas.coinRewardHits + GameCanvas.coinRewardPerfects + GameCanvas.coinRewardStrikes + GameCanvas.coinRewardSpecials + GameCanvas.coinRewardCombos + GameCanvas.coinRewardStage;
            // bonusPercent is a percentage. It is 100 plus the value field of the equipped
            // category-1 item, or plain 100 when equippedBonus is 0 and nothing is equipped.
            int bonusPercent = 100 + (GameCanvas.equippedBonus > 0 ? GameCanvas.shopItems[1][GameCanvas.equippedBonus - 1][3] : 0);
            // Each row is scaled and truncated on its own. With bonusPercent 120, 3 hits give 3 *
            // 10 * 120 / 100 = 36 points.
            GameCanvas.pointRewardHits = GameCanvas.matchStats[0] * 10 * bonusPercent / 100;
            GameCanvas.pointRewardPerfects = GameCanvas.matchStats[1] * 20 * bonusPercent / 100;
            GameCanvas.pointRewardCombos = GameCanvas.matchStats[2] * 50 * bonusPercent / 100;
            GameCanvas.pointRewardStrikes = GameCanvas.matchStats[3] * 50 * bonusPercent / 100;
            GameCanvas.pointRewardSpecials = GameCanvas.matchStats[4] * 50 * bonusPercent / 100;
            GameCanvas.pointRewardStage = (GameCanvas.matchOutcome == 0 ? GameCanvas.stagePointRewards[GameCanvas.stageIndex] : 0) * bonusPercent / 100;
            GameCanvas.pointRewardTotal = GameCanvas.pointRewardHits + GameCanvas.pointRewardPerfects + GameCanvas.pointRewardCombos + GameCanvas.pointRewardStrikes + GameCanvas.pointRewardSpecials + GameCanvas.pointRewardStage;
            if (GameCanvas.betShown) {
                // A win adds betValue and a loss subtracts it.
                GameCanvas.betReward = GameCanvas.matchOutcome == 0 ? GameCanvas.betValue : -GameCanvas.betValue;
            } else {
                GameCanvas.betReward = 0;
            }

            if (!GameCanvas.rewardsSuppressed) {
                // Coins, points and stats are updated and saved together; career wins also update
                // the medals that routeAfterRewards counts.
                GameCanvas.coins += GameCanvas.coinRewardTotal + GameCanvas.betReward;
                GameCanvas.points += GameCanvas.pointRewardTotal;
                GameCanvas.recalcStats();
                Effects.saveProgress();
                if (GameCanvas.subMode == 3 && GameCanvas.matchOutcome == 0) {
                    GameCanvas.updateMedals();
                }
            }
            GameCanvas.stepState = 10;
        } else if (GameCanvas.stepState == 30) {
            if ((GameCanvas.keyState & 0xc020) != 0) {
                // A career win that completes two medals shows the unlock page 350 first.
                int nextStage = GameCanvas.matchCharacters[1] + 1;
                // runUnlockPage calls routeAfterRewards itself when it is left, so both paths end
                // in the same routing.
                if (GameCanvas.subMode == 3 && GameCanvas.matchOutcome == 0 && !GameCanvas.rewardsSuppressed && nextStage < 8
                        && !GameCanvas.stageUnlocked[nextStage] && stageMedalCount() == 2) {
                    GameCanvas.changeScreen(350);
                } else {
                    routeAfterRewards();
                }
            }
        }
    }

    /**
     * Medals earned on the current career stage.
     */
    private static int stageMedalCount() {
        int count = 0;
        // Each stage owns three medals, at stageIndex * 3 to stageIndex * 3 + 2.
        for (int i = 0; i < 3; i++) {
            if (GameCanvas.medals[GameCanvas.stageIndex * 3 + i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets number 0 to value and draws text textId into the item with style 1.
     */
    private static void drawRewardRow(int value, int item, int textId) {
        Effects.setNumber(0, value);
        GameCanvas.drawLayoutText(item, textId, 1);
    }

    private static void renderRewardScreen() {
        Effects.drawBackground();
        GameCanvas.drawLayout();
        GameUtil.drawTextInItem(40, 429);
        GameUtil.drawTextInItem(41, 437);
        GameUtil.drawTextInItem(42, 438);
        GameUtil.drawTextInItem(4, 435);
        GameUtil.drawTextInItem(5, 436);
        GameUtil.drawTextInItem(6, 433);
        GameUtil.drawTextInItem(7, 431);
        GameUtil.drawTextInItem(8, 432);
        GameUtil.drawTextInItem(9, 434);
        // Point rows fill items 20 to 25 and coin rows items 14 to 19, each with text 446 carrying
        // its number.
        drawRewardRow(GameCanvas.pointRewardHits, 20, 446);
        drawRewardRow(GameCanvas.pointRewardPerfects, 21, 446);
        drawRewardRow(GameCanvas.pointRewardCombos, 22, 446);
        drawRewardRow(GameCanvas.pointRewardStrikes, 23, 446);
        drawRewardRow(GameCanvas.pointRewardSpecials, 24, 446);
        drawRewardRow(GameCanvas.pointRewardStage, 25, 446);
        drawRewardRow(GameCanvas.coinRewardHits, 14, 446);
        drawRewardRow(GameCanvas.coinRewardPerfects, 15, 446);
        drawRewardRow(GameCanvas.coinRewardCombos, 16, 446);
        drawRewardRow(GameCanvas.coinRewardStrikes, 17, 446);
        drawRewardRow(GameCanvas.coinRewardSpecials, 18, 446);
        drawRewardRow(GameCanvas.coinRewardStage, 19, 446);
        GameUtil.drawTextInItem(10, 439);
        GameUtil.drawTextInItem(11, 441);
        if (GameCanvas.betShown) {
            GameUtil.drawTextInItem(12, 440);
            GameUtil.drawTextInItem(13, 442);
        }
        // The summary shows coinsBefore from the bet screen, the coin total, the bet and its
        // result when shown, then level, coins and points after the rewards.
        Effects.setNumber(0, GameCanvas.coinsBefore);
        GameCanvas.drawLayoutText(26, 446, 1);
        Effects.setNumber(0, GameCanvas.coinRewardTotal);
        GameCanvas.drawLayoutText(27, 446, 1);
        if (GameCanvas.betShown) {
            Effects.setNumber(0, GameCanvas.betValue);
            GameCanvas.drawLayoutText(28, 446, 1);
            Effects.setNumber(0, GameCanvas.betReward);
            GameCanvas.drawLayoutText(29, 446, 1);
        }
        Effects.setNumber(0, GameCanvas.playerLevel);
        GameCanvas.drawLayoutText(30, 139, 1);
        GameCanvas.drawLayoutText(31, 443, 1);
        Effects.setNumber(0, GameCanvas.coins);
        GameCanvas.drawLayoutText(32, 446, 1);
        Effects.setNumber(0, GameCanvas.points);
        GameCanvas.drawLayoutText(33, 446, 1);
        GameUtil.showSoftKeys(-1, 16);
    }

    /**
     * Chooses where to go once the rewards are seen, by subMode and matchOutcome, and clears
     * rewardsSuppressed at the end. A career win with two stage medals unlocks the next opponent
     * and stage; a career loss returns to career when the coins no longer cover this opponent's
     * minimum bet.
     */
    static void routeAfterRewards() {
        if (GameCanvas.subMode == 3) {
            if (GameCanvas.matchOutcome == 0) {
                int count = 0;
                for (int i = 0; i < 3; i++) {
                    if (GameCanvas.medals[GameCanvas.stageIndex * 3 + i]) {
                        count++;
                    }
                }
                if (count == 2) {
                    // matchCharacters[1] holds the opponent id passed to enterMatch, so
                    // nextStage is the id after it.
                    int nextStage = GameCanvas.matchCharacters[1] + 1;
                    if (!GameCanvas.rewardsSuppressed) {
                        // The current opponent's character is marked unlocked, through
                        // getCareerOpponent, unless rewards were suppressed.
                        GameCanvas.characterUnlocked[GameUtil.getCareerOpponent(GameCanvas.matchCharacters[1])] = true;
                        Effects.saveProgress();
                    }
                    // With the next stage below 8 and still closed, the stage at
                    // countUnlockedLevels() - 1 opens, unlockedCharacter is stored, both saves
                    // run, and loader 118 returns to 230 through nextScreen with
                    // pendingVersusReturn also set.
                    if (nextStage < 8 && !GameCanvas.stageUnlocked[nextStage]) {
                        GameCanvas.stageUnlocked[GameUtil.countUnlockedLevels() - 1] = true;
                        GameCanvas.unlockedCharacter = GameUtil.getCareerOpponent(GameCanvas.opponentCharacter + 1);
                        Effects.saveSettings();
                        Effects.saveProgress();
                        GameCanvas.nextScreen = 230;
                        GameCanvas.pendingVersusReturn = true;
                        GameUtil.startStage(118);
                    } else if (nextStage == 8 && !GameCanvas.finalStageUnlocked) {
                        if (!GameCanvas.rewardsSuppressed) {
                            GameCanvas.stageUnlocked[nextStage] = true;
                            GameCanvas.finalStageUnlocked = true;
                            Effects.saveSettings();
                        }
                        GameCanvas.finalStageUnlocked = true;
                        GameCanvas.nextScreen = 440;
                        GameUtil.startStage(20);
                    } else {
                        GameCanvas.nextScreen = 230;
                        GameCanvas.pendingVersusReturn = true;
                        GameUtil.startStage(118);
                    }
                } else {
                    GameCanvas.pendingVersusReturn = true;
                    GameUtil.startStage(118);
                }
            } else if (GameCanvas.coins < GameCanvas.minBets[GameCanvas.opponentCharacter - 1]) {
                GameCanvas.nextScreen = 230;
                GameUtil.startStage(118);
            } else {
                GameCanvas.restorePending = false;
                GameCanvas.changeScreen(320);
            }
        } else if (GameCanvas.subMode == 0) {
            if (GameCanvas.matchOutcome == 0) {
                GameCanvas.nextScreen = 50;
                GameUtil.startStage(20);
            } else {
                GameCanvas.restorePending = false;
                GameCanvas.changeScreen(320);
            }
        } else if (GameCanvas.subMode == 2) {
            // Tournament: a win returns to the bracket 200 through loader 118; a loss is saved,
            // then shows the retry prompt when matchOutcome is -1 (a continue was accepted in
            // runMatchDecided) or goes to 110.
            if (GameCanvas.matchOutcome == 0) {
                GameCanvas.nextScreen = 200;
                GameUtil.startStage(118);
            } else {
                Effects.saveProgress();
                if (GameCanvas.matchOutcome == -1) {
                    GameCanvas.changeScreen(320);
                } else {
                    GameCanvas.nextScreen = 110;
                    GameUtil.startStage(118);
                }
            }
        } else {
            GameCanvas.restorePending = false;
            GameCanvas.changeScreen(320);
        }
        GameCanvas.rewardsSuppressed = false;
    }

    /**
     * Cheat list. 177 and 178 end the match at once through cheatWinMatch or cheatLoseMatch and
     * leave the pause.
     */
    static void runCheatMenu() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(13);
            GameUtil.setMenuItems(GameCanvas.cheatMenuIds, 7);
            if (!GameCanvas.pausedInGame) {
                GameCanvas.setFullRedraw(true);
            }
            GameCanvas.stepState = 10;
        } else if (GameCanvas.stepState == 30) {
            int choice = GameCanvas.handleMenuInput();
            GameCanvas.endScrollArrows(15, 16, 0);
            // Back returns to the pause screen 300.
            if (choice < 0) {
                GameCanvas.changeScreen(300);
                return;
            }
            if (choice > 0) {
                switch (choice) {
                    case 177:
                        cheatWinMatch();
                        closePauseMenu();
                        GameCanvas.changeScreen(580);
                        break;
                    case 178:
                        cheatLoseMatch();
                        closePauseMenu();
                        GameCanvas.changeScreen(580);
                        break;
                    case 179:
                        cheatUnlockAll();
                        GameCanvas.switchScreen(300, true, false);
                        break;
                    case 180:
                        cheatOpenChallenges();
                        GameCanvas.switchScreen(300, true, false);
                        break;
                    case 181:
                        cheatGrantAchievements();
                        GameCanvas.changeScreen(300);
                        break;
                    // Ids 437, 438 and 667 set points and coins to 5000 and premiumBalance to
                    // 1000; nothing is saved at this point.
                    case 437:
                        GameCanvas.points = 5000;
                        GameCanvas.changeScreen(300);
                        break;
                    case 438:
                        GameCanvas.coins = 5000;
                        GameCanvas.changeScreen(300);
                        break;
                    case 667:
                        GameCanvas.premiumBalance = 1000;
                        GameCanvas.changeScreen(300);
                        break;
                }
            }
        }
    }

    private static void renderCheatMenu() {
        Effects.drawBackground();
        GameCanvas.setTitle(176);
        GameCanvas.drawLayout();
        GameUtil.drawMenuItems();
        GameUtil.showSoftKeys(14, 15);
    }

    /**
     * Marks the match won: flag 8 set and 0x10 cleared, outcome 0, side 0; it changes to 560 in
     * subMode 4 and to 580 otherwise, and cheat message 0 shows for 3000.
     */
    private static void cheatWinMatch() {
        GameCanvas.matchFlags |= 8;
        GameCanvas.matchFlags &= ~0x10;
        GameCanvas.matchOutcome = 0;
        GameCanvas.currentSide = 0;
        if (GameCanvas.subMode == 4) {
            GameCanvas.changeScreen(560);
        } else {
            GameCanvas.changeScreen(580);
        }
        GameCanvas.cheatMessage = 0;
        GameCanvas.cheatMessageTime = 3000;
    }

    /**
     * Does nothing in subMode 4; otherwise flag 0x10, outcome 1 and side 1 mark a loss.
     */
    private static void cheatLoseMatch() {
        if (GameCanvas.subMode == 4) {
            return;
        }
        GameCanvas.matchFlags |= 0x10;
        GameCanvas.matchFlags &= ~8;
        GameCanvas.matchOutcome = 1;
        GameCanvas.currentSide = 1;
        GameCanvas.changeScreen(580);
        GameCanvas.cheatMessage = 1;
        GameCanvas.cheatMessageTime = 3000;
    }

    /**
     * Opens stages 0 to 9 and every character but the player's own, then saves both settings and
     * progress.
     */
    private static void cheatUnlockAll() {
        for (int i = 0; i < 10; i++) {
            GameCanvas.stageUnlocked[i] = true;
            if (i != GameCanvas.playerCharacter) {
                GameCanvas.characterUnlocked[i] = true;
            }
        }
        Effects.saveSettings();
        Effects.saveProgress();
        GameCanvas.cheatMessage = 2;
        GameCanvas.cheatMessageTime = 3000;
    }

    /**
     * Sets all 32 challenges to status 1, open, which also clears every completed status.
     */
    private static void cheatOpenChallenges() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 8; j++) {
                GameCanvas.challengeStates[i][j] = 0x01;
            }
        }
        Effects.saveSettings();
        Effects.saveProgress();
        GameCanvas.cheatMessage = 3;
        GameCanvas.cheatMessageTime = 3000;
    }

    /**
     * Sets bits 0 to 29 of achievementMask, the range computeAchievementPercent counts.
     */
    private static void cheatGrantAchievements() {
        GameCanvas.achievementMask = 0;
        for (int i = 0; i <= 29; i++) {
            GameCanvas.achievementMask |= 1 << i;
        }
        for (int i = 0; i < 1; i++) {
            Effects.updateAchievementPercent(0);
        }
        Effects.saveSettings();
        Effects.saveProgress();
        GameCanvas.cheatMessage = 4;
        GameCanvas.cheatMessageTime = 3000;
    }

    /**
     * Two-step online screen. Layout 26 asks first; confirm sets onlineConfirmed only when
     * Platform is available and starts 290 either way. Once confirmed, layout 15 is used and
     * confirm calls connectOnline.
     */
    static void runNetworkPrompt() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(26);
            GameUtil.resetCurrentLayout();
            GameCanvas.setFullRedraw(true);
            Effects.playSound(16);
            // Coming back from 290 loads layout 15 and keeps onlineConfirmed; any other entry sets
            // the player's portrait in item 5 and clears onlineConfirmed.
            if (GameCanvas.previousScreen == 290) {
                GameCanvas.loadLayout(15);
                GameUtil.resetCurrentLayout();
            } else {
                GameCanvas.setItemSprite(26, 5, (short) (13 + GameCanvas.playerCharacter));
                GameCanvas.onlineConfirmed = false;
            }
            GameCanvas.stepState = 10;
        }
        if (!GameCanvas.onlineConfirmed) {
            GameCanvas.loadLayout(26);
            if ((GameCanvas.keyState & 0xc020) != 0) {
                Effects.playSound(5);
                if (Platform.isAvailable()) {
                    GameCanvas.onlineConfirmed = true;
                    GameUtil.clearKeyState();
                }
                GameUtil.startStage(290);
            }
            return;
        }
        GameCanvas.loadLayout(15);
        if ((GameCanvas.keyState & 0xc020) != 0) {
            Effects.playSound(5);
            GameCanvas.connectOnline();
        }
    }

    static void renderNetworkPrompt() {
        if (GameCanvas.onlineConfirmed) {
            GameCanvas.loadLayout(15);
            Effects.drawBackground();
            GameCanvas.drawLayout();
            if (Platform.isAvailable()) {
                GameUtil.drawTextInItem(4, 12);
            } else {
                GameUtil.drawTextInItem(4, 673);
            }
        } else {
            GameCanvas.loadLayout(26);
            Effects.drawBackground();
            GameCanvas.setTitle(673);
            GameCanvas.drawLayout();
            GameCanvas.beginText(708);
            byte[] textBuf = GameCanvas.appendText(446);
            Effects.setNumber(0, GameCanvas.coins);
            GameCanvas.drawItemBytes(9, textBuf);
        }
        int savedFontFrame = GameCanvas.fonts[0].paletteIndex;
        GameCanvas.fonts[0].setPalette(0);
        GameUtil.showSoftKeys(-1, 20);
        GameCanvas.fonts[0].setPalette(savedFontFrame);
        GameCanvas.loadLayout(56);
    }

    /**
     * Retry prompt on the prompt layout 6 over the field, with the panel shown only in subMode 2.
     * In stepState 30, 18 restarts the match through 500; 19 leaves: a drill that has started
     * quits to the menu, one that has not sets drillAborted and goes to 20, a challenge returns to
     * its list 180 through 118, and other modes go to 20.
     */
    static void runRetryPrompt() {
        GameCanvas.setItemPalette(6, 5, GameCanvas.selectedIndex == 0 && GameCanvas.selectionActive ? 6 : 7);
        GameCanvas.setItemPalette(6, 6, GameCanvas.selectedIndex == 1 && GameCanvas.selectionActive ? 6 : 7);
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(55);
            GameCanvas.drawField(GameCanvas.cameraY, 0, true);
            Effects.redrawField();
            GameCanvas.loadLayout(6);
            GameUtil.setMenuItems(GameCanvas.promptMenuIds, 3);
            boolean panelVisible = GameCanvas.subMode == 2;
            GameCanvas.setItemVisible(7, panelVisible);
            GameCanvas.setItemVisible(8, panelVisible);
            GameCanvas.setItemVisible(9, panelVisible);
            GameCanvas.overlayActive = false;
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        } else if (GameCanvas.stepState == 30) {
            int choice = GameCanvas.handleMenuInput();
            if (choice > 0) {
                switch (choice) {
                    case 18:
                        GameCanvas.changeScreen(500);
                        break;
                    case 19:
                        if (GameCanvas.subMode == 5) {
                            if (GameCanvas.drillStarted) {
                                Effects.quitToMenu();
                            } else {
                                GameCanvas.drillAborted = true;
                                GameUtil.startStage(20);
                            }
                        } else if (GameCanvas.subMode == 4) {
                            GameCanvas.nextScreen = 180;
                            GameUtil.startStage(118);
                        } else {
                            GameUtil.startStage(20);
                        }
                        break;
                }
            }
        }
    }

    private static void renderRetryPrompt() {
        Effects.drawBackground();
        GameCanvas.setTitle(GameCanvas.subMode == 5 ? 724 : 487);
        GameCanvas.drawLayout();
        GameUtil.drawMenuItems();

        // Match flag 0x20, which finishShot sets when a drill or challenge runs out of shots,
        // selects text 751 instead of 486.
        if ((GameCanvas.matchFlags & 0x20) != 0) {
            GameCanvas.drawTextBox(2, null, 0, 751, 0, 0, 0);
        } else {
            GameCanvas.drawTextBox(2, null, 0, 486, 0, 0, 0);
        }
        GameUtil.showSoftKeys(-1, -1);
    }

    /**
     * Confirmation after a purchase on layout 43, copying columns 3 and 4 from the selected row's
     * item in layout 35 as runShop's state 13 does; confirm returns to 270.
     */
    static void runPurchaseDone() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(43);
            GameCanvas.layout[9][3] = GameCanvas.screenLayouts[35][35 + GameCanvas.shopItemIndex - GameCanvas.shopScrollTop][3];
            GameCanvas.layout[9][4] = GameCanvas.screenLayouts[35][35 + GameCanvas.shopItemIndex - GameCanvas.shopScrollTop][4];
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        if ((GameCanvas.keyState & 0xc020) != 0) {
            GameUtil.startStage(270);
            Effects.playSound(5);
        }
    }

    static void renderPurchaseDone() {
        Effects.drawBackground();
        GameCanvas.drawLayout();
        GameUtil.drawTextInItem(7, 515);
        GameCanvas.drawLayoutText(4, GameCanvas.shopItems[GameCanvas.shopCategory][GameCanvas.shopItemIndex][4], 1);
        GameUtil.showSoftKeys(-1, 16);
    }

    /**
     * Unlock page after a career win: opens stage countUnlockedLevels() - 1, takes
     * unlockedCharacter from the next career opponent and shows its portrait and paged text 489 +
     * id. In stepState 30 page keys turn pages, and leaving runs routeAfterRewards.
     */
    static void runUnlockPage() {
        if (GameCanvas.stepState == 0) {
            // Items 9 and 10 of layout 55 stay hidden while this page is up and are shown again on
            // leaving.
            GameCanvas.setLayoutItemVisible(55, 9, false);
            GameCanvas.setLayoutItemVisible(55, 10, false);
            GameCanvas.loadLayout(53);
            GameCanvas.stageUnlocked[GameUtil.countUnlockedLevels() - 1] = true;
            GameCanvas.unlockedCharacter = GameUtil.getCareerOpponent(GameCanvas.opponentCharacter + 1);
            GameCanvas.layout[7][3] = (short) (13 + GameCanvas.unlockedCharacter);
            GameCanvas.setFullRedraw(true);
            GameCanvas.layout[7][3] = (short) (13 + GameCanvas.unlockedCharacter);
            Effects.saveSettings();
            Effects.saveProgress();
            GameCanvas.unlockPageCount = GameUtil.countTextPages(8, 489 + GameCanvas.unlockedCharacter);
            GameCanvas.unlockPage = 0;
            GameCanvas.stepState = 10;
        }
        boolean canPageNext = GameCanvas.unlockPage < GameCanvas.unlockPageCount - 1;
        GameCanvas.layout[14][6] = (short) (canPageNext ? 1 : 0);
        if (GameCanvas.stepState == 30) {
            // 0x4020 shares bits with 0xc020 and is tested first, so a key in 0x4020 turns pages
            // and only the remaining 0x8000 bit reaches the else branch that leaves.
            if ((GameCanvas.keyState & 0x4020) != 0 || (GameCanvas.keyState & 0x900) != 0) {
                if (canPageNext) {
                    GameCanvas.unlockPage++;
                    GameUtil.clearKeyState();
                }
            } else if ((GameCanvas.keyState & 0xc020) != 0) {
                GameCanvas.setLayoutItemVisible(55, 9, true);
                GameCanvas.setLayoutItemVisible(55, 10, true);
                routeAfterRewards();
                Effects.playSound(5);
            }
        }
    }

    private static void renderUnlockPage() {
        Effects.drawBackground();
        GameCanvas.drawLayout();
        GameUtil.drawTextPageInItem(8, 489 + GameCanvas.unlockedCharacter, GameCanvas.unlockPage);
        GameUtil.drawTextInItem(9, 365 + GameCanvas.stageIndex);
        GameCanvas.drawLayoutText(13, 499, 1);
        GameUtil.showSoftKeys(-1, 15);
    }

    /**
     * Relay screen: setup restores the saved match state when restorePending is set; stepState 30
     * opens the pending prompt from layout 12 and sets restorePending, so the next entry here
     * restores the match.
     */
    static void runPromptRelay() {
        if (GameCanvas.stepState == 0) {
            if (GameCanvas.restorePending) {
                restoreSavedState();
                GameCanvas.restorePending = false;
            }
            GameCanvas.loadLayout(12);
            GameCanvas.overlayActive = true;
            GameCanvas.stepState = 10;
        } else if (GameCanvas.stepState == 30) {
            openPrompt(GameCanvas.pendingBoxId, GameCanvas.pendingBoxCount, GameCanvas.pendingBoxScreen, GameCanvas.pendingBoxMode, 12);
            GameCanvas.restorePending = true;
        }
    }

    /**
     * Passes straight to openPromptAndReturn with false as its last argument.
     */
    static void relayPrompt(int textId, int count, int targetScreen, int promptMode) {
        GameCanvas.openPromptAndReturn(textId, count, targetScreen, promptMode, false);
    }

    /**
     * Puts back the screen, step state and layout saved earlier, then changes to 500 and bumps
     * inputResetCounter.
     */
    private static void restoreSavedState() {
        GameCanvas.overlayActive = false;
        GameCanvas.redrawLevel = 2;
        GameCanvas.currentScreen = GameCanvas.savedScreen;
        GameCanvas.stepState = GameCanvas.savedStepState;
        GameCanvas.layout = GameCanvas.savedLayout;
        GameCanvas.changeScreen(500);
        GameCanvas.inputResetCounter++;
    }

    private static void renderPromptRelay() {
        Effects.drawBackground();
    }

    /**
     * Drill done on layout 57 over the field. In stepState 30 confirm goes to 650 when
     * trainingExitPending is set, clearing and saving it first, and quits to the menu otherwise;
     * stepState 20 reloads layout 55.
     */
    static void runDrillComplete() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(55);
            GameCanvas.setFullRedraw(true);
            Effects.redrawField();
            GameCanvas.loadLayout(57);
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        } else if (GameCanvas.stepState == 30) {
            if ((GameCanvas.keyState & 0xc020) != 0) {
                Effects.playSound(5);
                if (GameCanvas.trainingExitPending) {
                    GameCanvas.trainingExitPending = false;
                    Effects.saveSettings();
                    GameCanvas.changeScreen(650);
                } else {
                    Effects.quitToMenu();
                }
            }
        } else if (GameCanvas.stepState == 20) {
            GameCanvas.loadLayout(55);
            GameCanvas.setFullRedraw(true);
        }
    }

    private static void renderDrillComplete() {
        Effects.drawBackground();
        GameCanvas.drawLayout();
        if (GameCanvas.restorePending) {
        }
        GameUtil.drawTextInItem(7, 66);
        GameUtil.showSoftKeys(-1, 16);
    }

    /**
     * Coin toss on layout 16. State 0 waits for id 29 or 28 as guess 0 or 1, shows a random face
     * from coinFaces as item 11's state and notes the tick; 30 ticks later side 0 starts when that
     * state equals the guess, else side 1, and routeNextScreen picks the turn.
     */
    static void runCoinToss() {
        GameCanvas.setItemPalette(16, 12, GameCanvas.selectedIndex == 0 && GameCanvas.selectionActive ? 6 : 7);
        GameCanvas.setItemPalette(16, 13, GameCanvas.selectedIndex == 1 && GameCanvas.selectionActive ? 6 : 7);
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(16);
            GameCanvas.setMenu(GameCanvas.coinTossMenuIds, 14, 2);
            GameCanvas.selectedIndex = 0;
            GameCanvas.tossState = 0;
            updateCoinTossItems();
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
            GameCanvas.softKeysVisible = true;
        } else if (GameCanvas.stepState == 30) {
            switch (GameCanvas.tossState) {
                case 0:
                    int choice;
                    if ((choice = GameCanvas.handleMenuInput()) == 29 || choice == 28) {
                        if (choice == 29) {
                            GameCanvas.tossGuess = 0;
                        } else if (choice == 28) {
                            GameCanvas.tossGuess = 1;
                        }
                        GameCanvas.tossState = 1;
                        GameCanvas.tossStartTick = GameCanvas.tickCount;
                        GameCanvas.loadLayout(16);
                        int faceIndex = FixedMath.randomRange(0, GameCanvas.coinFaces.length);
                        GameCanvas.setItemState(11, (short) GameCanvas.coinFaces[faceIndex]);
                        GameCanvas.refreshLayout(16);
                        updateCoinTossItems();
                        GameUtil.clearKeyState();
                    }
                    break;
                case 1:
                    if (GameCanvas.tickCount - GameCanvas.tossStartTick >= 30) {
                        // coinTossPending is cleared before routeNextScreen, which checks it first
                        // and would otherwise send play back to 710.
                        GameCanvas.coinTossPending = false;
                        GameCanvas.currentSide = GameUtil.layoutItemState(16, 11) == GameCanvas.tossGuess ? 0 : 1;
                        GameCanvas.loadLayout(56);
                        GameCanvas.showBanner(2, 669, -1);
                        GameCanvas.softKeysVisible = false;
                        GameCanvas.softKeysVisible = true;
                        routeNextScreen();
                    }
                    break;
            }
        }
    }

    /**
     * Items 9 and 10 show while guessing and item 11, the coin, after the guess.
     */
    private static void updateCoinTossItems() {
        GameCanvas.setLayoutItemVisible(16, 10, GameCanvas.tossState == 0);
        GameCanvas.setLayoutItemVisible(16, 9, GameCanvas.tossState == 0);
        GameCanvas.setLayoutItemVisible(16, 11, GameCanvas.tossState == 1);
    }

    private static void renderCoinToss() {
        GameCanvas.loadLayout(16);
        GameCanvas.drawLayout();
        if (GameCanvas.tossState == 0) {
            GameUtil.drawTextInItem(8, 668);
        } else {
            GameUtil.drawTextInItem(8, 670);
        }
        GameUtil.drawMenuItems();
        if (GameCanvas.tickCount - GameCanvas.tossStartTick <= 30) {
        }
        GameUtil.showSoftKeys(-1, -1);
    }

    /**
     * Side choice, pushed by runMatchDecided for the continue and rematch questions and reached
     * from finishShot after a foul in rule set 1. With either question pending the menu is
     * rematchMenuIds and 18 or 19 answer it and pop back; otherwise 27 and 26 decide who plays on,
     * and 671 opens a panel that back closes.
     */
    static void runSideChoice() {
        GameCanvas.setItemPalette(17, 10, GameCanvas.selectedIndex == 0 && GameCanvas.selectionActive ? 6 : 7);
        GameCanvas.setItemPalette(17, 11, GameCanvas.selectedIndex == 1 && GameCanvas.selectionActive ? 6 : 7);
        GameCanvas.setItemPalette(17, 12, GameCanvas.selectedIndex == 2 && GameCanvas.selectionActive ? 6 : 7);
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(17);
            if (!GameCanvas.continuePrompt && !GameCanvas.rematchPrompt) {
                GameCanvas.setMenu(GameCanvas.continueMenuIds, 13, 3);
            } else {
                GameCanvas.setMenu(GameCanvas.rematchMenuIds, 13, 3);
            }
            GameCanvas.selectedIndex = 0;
            GameCanvas.sidePanelState = 0;
            updateSidePanel();
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
            GameCanvas.softKeysVisible = true;
        } else if (GameCanvas.stepState == 30) {
            switch (GameCanvas.sidePanelState) {
                case 0:
                    int choice = -1;
                    if ((GameCanvas.keyState & 0x8000) == 0) {
                        choice = GameCanvas.handleMenuInput();
                    }
                    // With selectionActive, a 0xc020 key takes the highlighted id straight from
                    // the menu ids, replacing whatever handleMenuInput returned or the -1 left
                    // when 0x8000 skipped it.
                    if (GameCanvas.selectionActive && (GameCanvas.keyState & 0xc020) != 0) {
                        if (!GameCanvas.continuePrompt && !GameCanvas.rematchPrompt) {
                            choice = GameCanvas.continueMenuIds[GameCanvas.selectedIndex];
                        } else {
                            choice = GameCanvas.rematchMenuIds[GameCanvas.selectedIndex];
                        }
                    }
                    if (choice == 18) {
                        if (GameCanvas.rematchPrompt) {
                            GameCanvas.rematchPrompt = false;
                        } else {
                            GameCanvas.continueAccepted = true;
                            GameCanvas.continuePrompt = false;
                        }
                        popScreen();
                    } else if (choice == 19) {
                        if (GameCanvas.rematchPrompt) {
                            GameCanvas.rematchPrompt = false;
                            GameCanvas.resetRematch();
                        } else {
                            GameCanvas.continueAccepted = false;
                            GameCanvas.continuePrompt = false;
                        }
                        popScreen();
                    } else if (choice == 27) {
                        // 27 and 26 call setSides in opposite orders for the same currentSide,
                        // then take nextSide as the side to play.
                        GameCanvas.loadLayout(56);
                        if (GameCanvas.currentSide == 0) {
                            GameCanvas.setSides(1, 0);
                        } else {
                            GameCanvas.setSides(0, 1);
                        }
                        GameCanvas.currentSide = GameCanvas.nextSide;
                        GameCanvas.softKeysVisible = true;
                        routeNextScreen();
                        GameUtil.clearKeyState();
                    } else if (choice == 26) {
                        GameCanvas.loadLayout(56);
                        if (GameCanvas.currentSide != 0) {
                            GameCanvas.setSides(1, 0);
                        } else {
                            GameCanvas.setSides(0, 1);
                        }
                        GameCanvas.currentSide = GameCanvas.nextSide;
                        GameCanvas.softKeysVisible = true;
                        routeNextScreen();
                        GameUtil.clearKeyState();
                    } else if (choice == 671) {
                        GameCanvas.softKeysVisible = false;
                        GameCanvas.sidePanelState = 1;
                        updateSidePanel();
                        GameUtil.clearKeyState();
                    }
                    break;
                case 1:
                    if ((GameCanvas.keyState & 0x10000) != 0) {
                        Effects.playSound(5);
                        GameCanvas.softKeysVisible = true;
                        GameCanvas.sidePanelState = 0;
                        updateSidePanel();
                        GameUtil.clearKeyState();
                    }
                    break;
            }
        }
    }

    /**
     * State 0 shows every item of layout 17; state 1 shows only items 5 and 6.
     */
    private static void updateSidePanel() {
        for (int i = 0; i < GameCanvas.screenLayouts[17].length; i++) {
            if (GameCanvas.sidePanelState == 0) {
                GameCanvas.setLayoutItemVisible(17, i, true);
            } else {
                if (i == 5 || i == 6) {
                    GameCanvas.setLayoutItemVisible(17, i, true);
                } else {
                    GameCanvas.setLayoutItemVisible(17, i, false);
                }
            }
        }
    }

    private static void renderSideChoice() {
        GameCanvas.loadLayout(17);
        GameCanvas.drawLayout();
        if (GameCanvas.sidePanelState == 0) {
            // The question text is 691 for continue, 692 for rematch and 672 for the side choice.
            if (GameCanvas.continuePrompt) {
                GameUtil.drawTextInItem(9, 691);
            } else if (GameCanvas.rematchPrompt) {
                GameUtil.drawTextInItem(9, 692);
            } else {
                GameUtil.drawTextInItem(9, 672);
            }
            GameUtil.drawMenuItems();
        }
        int savedFontFrame = GameCanvas.fonts[0].paletteIndex;
        GameCanvas.fonts[0].setPalette(0);
        if (GameCanvas.sidePanelState == 1) {
            GameUtil.showSoftKeys(14, -1);
        } else {
            GameUtil.showSoftKeys(-1, -1);
        }
        GameCanvas.fonts[0].setPalette(savedFontFrame);
    }

    /**
     * Loads a match over thirty calls, one loadStep each: frees unneeded sprites, picks stage
     * music, loads the table pieces from /ig1 and /ig2, a challenge's extra portrait from /chr3,
     * the hero and ball sprites, the crowd and overlay animations, /misc and /extend, then enters
     * the match with the mode's characters.
     */
    static void runLoadSequence() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.activeEffect = -1;
            GameCanvas.stepState = 10;
            Effects.stopAllSounds();
            GameCanvas.loadStep = 0;
            GameCanvas.loadStepCount = 30;
        }
        switch (GameCanvas.loadStep) {
            case 0:
                Effects.stopAllSounds();
                releaseUnusedSprites();
                break;
            case 1:
                GameUtil.loadResource("/s");
                // Music: 14 in subMode 2 and on stage 6, 11 on stages 1 and 2, 10 on 3 and 4, 13
                // on 5, 12 otherwise.
                if (GameCanvas.subMode == 2) {
                    GameCanvas.stageMusic = 14;
                } else if (GameCanvas.stageIndex != 1 && GameCanvas.stageIndex != 2) {
                    if (GameCanvas.stageIndex == 4 || GameCanvas.stageIndex == 3) {
                        GameCanvas.stageMusic = 10;
                    } else if (GameCanvas.stageIndex == 5) {
                        GameCanvas.stageMusic = 13;
                    } else if (GameCanvas.stageIndex == 6) {
                        GameCanvas.stageMusic = 14;
                    } else {
                        GameCanvas.stageMusic = 12;
                    }
                } else {
                    GameCanvas.stageMusic = 11;
                }
                Effects.loadStageMusic();
                Effects.closeResource();
                break;
            case 2:
                GameUtil.loadResource("/ig1");
                GameCanvas.sprites[100] = new FontData();
                GameCanvas.sprites[100].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(0));
                GameCanvas.sprites[100].prepareFrame(0, 0, -1, -1);
                GameCanvas.sprites[100].finishLoad();
                break;
            case 3:
                GameCanvas.sprites[101] = new FontData();
                GameCanvas.sprites[101].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(1));
                GameCanvas.sprites[101].prepareFrame(0, 0, -1, -1);
                GameCanvas.sprites[101].finishLoad();
                break;
            case 4:
                GameCanvas.sprites[102] = new FontData();
                GameCanvas.sprites[102].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(2));
                // The table sprite uses palette arenaIndex % 3 and prepares the frame with that
                // same number: arena 4 uses palette 1 and frame 1.
                GameCanvas.sprites[102].setPalette(GameCanvas.arenaIndex % 3);
                GameCanvas.sprites[102].prepareFrame(GameCanvas.sprites[102].paletteIndex, 0, -1, -1);
                GameCanvas.sprites[102].finishLoad();
                // Slots 104 and 105 point at the sprites already in slots 8 and 9.
                GameCanvas.sprites[104] = GameCanvas.sprites[8];
                GameCanvas.sprites[105] = GameCanvas.sprites[9];
                break;
            case 5:
                GameCanvas.sprites[106] = new FontData();
                // The arena picture is segment 5 + arenaIndex % 5: arena 7 reads segment 7.
                GameCanvas.sprites[106].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(5 + GameCanvas.arenaIndex % 5));
                GameCanvas.sprites[106].prepareFrame(0, 0, -1, -1);
                GameCanvas.sprites[106].finishLoad();
                Effects.closeResource();
                break;
            case 6:
                if (GameCanvas.subMode == 4) {
                    GameUtil.loadResource("/chr3");
                    // A challenge frees the opponent's portrait slot, loads /chr3 segment 2 into
                    // slot 23 (13 + 10) and sets opponentCharacter to 10.
                    if (GameCanvas.sprites[13 + GameCanvas.opponentCharacter] != null) {
                        GameCanvas.sprites[13 + GameCanvas.opponentCharacter].release();
                        GameCanvas.sprites[13 + GameCanvas.opponentCharacter] = null;
                    }
                    GameCanvas.sprites[23] = new FontData();
                    GameCanvas.sprites[23].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(2));
                    Effects.closeResource();
                    GameCanvas.opponentCharacter = 10;
                }
                break;
            case 8:
                GameUtil.loadResource("/ig2");
                GameCanvas.sprites[107] = new FontData();
                GameCanvas.sprites[107].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(0));
                GameCanvas.sprites[107].prepareFrame(0, 0, -1, -1);
                GameCanvas.sprites[107].finishLoad();
                break;
            case 9:
                // sharedPalette is null from here through step 15, so those frames are prepared
                // without a shared palette; step 16 loads one for the ball and releases it again.
                GameCanvas.sharedPalette = null;
                break;
            case 13:
                GameCanvas.fieldSprites = new FontData();
                GameCanvas.fieldSprites.load(GameCanvas.resourceData, GameUtil.getSegmentOffset(5));
                for (int i = 0; i < GameCanvas.fieldSprites.frameCount; i++) {
                    GameCanvas.fieldSprites.prepareFrameWith(i, 0, -1, -1, GameCanvas.sharedPalette);
                }
                GameCanvas.fieldSprites.finishLoad();
                break;
            case 14:
                GameCanvas.playerSprites = new FontData();
                GameCanvas.playerSprites.load(GameCanvas.resourceData, GameUtil.getSegmentOffset(3));
                for (int i = 0; i < GameCanvas.playerSprites.frameCount; i++) {
                    GameCanvas.playerSprites.prepareFrameWith(i, 0, -1, -1, GameCanvas.sharedPalette);
                }
                GameCanvas.playerSprites.finishLoad();
                // Slots 120 and 121 point at the player and opponent sprite sets.
                GameCanvas.sprites[120] = GameCanvas.playerSprites;
                break;
            case 15:
                GameCanvas.opponentSprites = new FontData();
                GameCanvas.opponentSprites.load(GameCanvas.resourceData, GameUtil.getSegmentOffset(4));
                for (int i = 0; i < GameCanvas.opponentSprites.frameCount; i++) {
                    GameCanvas.opponentSprites.prepareFrameWith(i, 0, -1, -1, GameCanvas.sharedPalette);
                }
                GameCanvas.opponentSprites.finishLoad();
                GameCanvas.sprites[121] = GameCanvas.opponentSprites;
                if (GameCanvas.sharedPalette != null) {
                    GameCanvas.sharedPalette.release();
                    GameCanvas.sharedPalette = null;
                }
                break;
            case 16:
                GameCanvas.sharedPalette = new FontData();
                GameCanvas.sharedPalette.load(GameCanvas.resourceData, GameUtil.getSegmentOffset(6));
                GameCanvas.ballSprites = new FontData();
                GameCanvas.ballSprites.load(GameCanvas.resourceData, GameUtil.getSegmentOffset(7));
                GameCanvas.ballSprites.prepareFrameWith(0, 0, -1, -1, GameCanvas.sharedPalette);
                GameCanvas.ballSprites.finishLoad();
                if (GameCanvas.sharedPalette != null) {
                    GameCanvas.sharedPalette.release();
                    GameCanvas.sharedPalette = null;
                }
                GameCanvas.shadowSprites = new FontData();
                GameCanvas.shadowSprites.load(GameCanvas.resourceData, GameUtil.getSegmentOffset(8));
                GameCanvas.shadowSprites.prepareFrame(0, 0, -1, -1);
                GameCanvas.shadowSprites.finishLoad();
                break;
            case 17:
                if (GameCanvas.sharedPalette != null) {
                    GameCanvas.sharedPalette.release();
                    GameCanvas.sharedPalette = null;
                }
                GameCanvas.bubbleSprites = new FontData();
                GameCanvas.bubbleSprites.load(GameCanvas.resourceData, GameUtil.getSegmentOffset(11));
                GameCanvas.bubbleSprites.prepareFrame(0, 0, -1, -1);
                GameCanvas.bubbleSprites.finishLoad();
                break;
            case 18:
                GameCanvas.crowdSprites = new FontData();
                GameCanvas.crowdSprites.load(GameCanvas.resourceData, GameUtil.getSegmentOffset(12));
                GameCanvas.crowdSprites.prepareFrame(0, 0, -1, -1);
                GameCanvas.crowdSprites.finishLoad();
                // The crowd animation is centred horizontally; the overlay starts at 0, 0 with
                // state 0, which paintScreen treats as not running.
                GameCanvas.crowdAnimation = new Dialog(GameCanvas.crowdSprites, GameCanvas.screenWidth >> 1, 0);
                GameCanvas.overlaySprites = new FontData();
                GameCanvas.overlaySprites.load(GameCanvas.resourceData, GameUtil.getSegmentOffset(13));
                GameCanvas.overlaySprites.prepareFrame(0, 0, -1, -1);
                GameCanvas.overlaySprites.finishLoad();
                GameCanvas.overlayAnimation = new Dialog(GameCanvas.overlaySprites, 0, 0);
                GameCanvas.overlayAnimation.state = 0;
                Effects.closeResource();
                break;
            case 20:
                GameCanvas.buildTable();
                break;
            case 22:
                GameUtil.loadResource("/misc");
                Effects.loadMisc();
                Effects.closeResource();
                break;
            case 24:
                GameUtil.loadResource("/extend");
                for (int i = 109; i < 112; i++) {
                    GameCanvas.sprites[i] = new FontData();
                    GameCanvas.sprites[i].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(i - 109));
                    // Slot 110 is loaded but its frame is not prepared or finished.
                    if (i != 110) {
                        GameCanvas.sprites[i].prepareFrame(0, 0, -1, -1);
                        GameCanvas.sprites[i].finishLoad();
                    }
                }
                Effects.closeResource();
                break;
        }
        GameCanvas.loadStep++;
        if (GameCanvas.loadStep >= GameCanvas.loadStepCount) {
            // Modes 0 and 1 use the versus pick; other modes use playerCharacter and
            // opponentCharacter, which step 6 set to 10 for a challenge.
            if (GameCanvas.subMode == 0 || GameCanvas.subMode == 1) {
                enterMatch(GameCanvas.subMode, GameCanvas.versusPlayer, GameCanvas.versusOpponent);
            } else {
                enterMatch(GameCanvas.subMode, GameCanvas.playerCharacter, GameCanvas.opponentCharacter);
            }
        }
    }

    static void runPreloadTick() {
        GameUtil.updateSplash();
    }

    /**
     * Frees what a match loaded: every sprite slot except 1, 2, 3, 7 and 109, the named sprite
     * sets, the animations and game object lists, the stage music and the Hero caches.
     */
    static void releaseScreenResources() {
        Effects.stopAllSounds();
        for (int i = 0; i < GameCanvas.sprites.length; i++) {
            if (i != 1 && i != 2 && i != 3 && i != 7 && i != 109 && GameCanvas.sprites[i] != null) {
                GameCanvas.sprites[i].release();
                GameCanvas.sprites[i] = null;
            }
        }
        if (GameCanvas.fieldSprites != null) {
            GameCanvas.fieldSprites.release();
            GameCanvas.fieldSprites = null;
        }
        if (GameCanvas.playerSprites != null) {
            GameCanvas.playerSprites.release();
            GameCanvas.playerSprites = null;
        }
        if (GameCanvas.opponentSprites != null) {
            GameCanvas.opponentSprites.release();
            GameCanvas.opponentSprites = null;
        }
        if (GameCanvas.ballSprites != null) {
            GameCanvas.ballSprites.release();
            GameCanvas.ballSprites = null;
        }
        if (GameCanvas.shadowSprites != null) {
            GameCanvas.shadowSprites.release();
            GameCanvas.shadowSprites = null;
        }
        if (GameCanvas.extraSprites != null) {
            GameCanvas.extraSprites.release();
            GameCanvas.extraSprites = null;
        }
        if (GameCanvas.bubbleSprites != null) {
            GameCanvas.bubbleSprites.release();
            GameCanvas.bubbleSprites = null;
        }
        if (GameCanvas.crowdSprites != null) {
            GameCanvas.crowdSprites.release();
            GameCanvas.crowdSprites = null;
        }
        if (GameCanvas.overlaySprites != null) {
            GameCanvas.overlaySprites.release();
            GameCanvas.overlaySprites = null;
        }
        GameCanvas.crowdAnimation = null;
        GameCanvas.overlayAnimation = null;
        GameCanvas.objectPool = null;
        GameCanvas.effectList = null;
        GameCanvas.hitList = null;
        GameCanvas.scoreList = null;
        GameCanvas.ball = null;
        GameCanvas.firstHero = null;
        GameCanvas.targetList = null;
        GameCanvas.pathList = null;
        GameCanvas.playerHero = null;
        GameCanvas.aiController = null;
        GameCanvas.replayData = null;
        GameCanvas.noticeTexts[0] = null;
        GameCanvas.bubbleLine1 = null;
        GameCanvas.bubbleLine2 = null;
        GameCanvas.releaseGameObjects();
        Effects.releaseStageMusic();
        GameCanvas.trailPoints = null;
        Hero.walkCache = null;
        Hero.runCache = null;
        Hero.hitCache = null;
        Hero.fallCache = null;
        Hero.dodgeCache = null;
        Hero.throwCache = null;
        Hero.catchCache = null;
        Hero.shadowCache = null;
        Hero.effectCache = null;
        Hero.trailCache = null;
        Hero.iconCache = null;
    }

    /**
     * Saves currentScreen on the stack and switches to screen; with 9 entries already stored it
     * returns without changing screen.
     */
    static void pushScreen(int screen) {
        if (GameCanvas.screenStackSize >= 9) {
            return;
        }
        GameCanvas.screenStack[GameCanvas.screenStackSize] = GameCanvas.currentScreen;
        GameCanvas.screenStackSize++;
        GameCanvas.switchScreen(screen, true, false);
    }

    /**
     * Switches back to the screen on top of the stack; with an empty stack the current screen
     * stays.
     */
    static void popScreen() {
        if (GameCanvas.screenStackSize <= 0) {
            return;
        }
        GameCanvas.screenStackSize--;
        GameCanvas.switchScreen(GameCanvas.screenStack[GameCanvas.screenStackSize], false, true);
    }

    /**
     * Picks the next turn screen. coinTossPending is checked first, then replay or demo, then the
     * current side's controller, where -1 picks 590 or 520 and any other value picks 600 or 610.
     */
    static void routeNextScreen() {
        if (GameCanvas.coinTossPending) {
            GameCanvas.changeScreen(710);
        } else if (GameCanvas.replayMode || GameCanvas.demoMode) {
            if (GameCanvas.sideControllers[GameCanvas.currentSide] == -1) {
                GameCanvas.changeScreen(590);
            } else {
                GameCanvas.changeScreen(600);
            }
        } else if (GameCanvas.sideControllers[GameCanvas.currentSide] == -1) {
            GameCanvas.changeScreen(520);
        } else {
            GameCanvas.changeScreen(610);
        }
    }

    /**
     * Moves the camera toward the targets of the side to play by a step of 25 through
     * FixedMath.approach; a vertical change sets redrawLevel 1. While paused the camera does not
     * move.
     */
    static void stepCamera() {
        if (!GameCanvas.pausedInGame) {
            GameCanvas.cameraX = FixedMath.approach(GameCanvas.cameraX, GameTables.cameraXTargets[GameCanvas.currentSide], 25);
            int previousCameraY = GameCanvas.cameraY;
            GameCanvas.cameraY = FixedMath.approach(GameCanvas.cameraY, GameTables.cameraYTargets[GameCanvas.currentSide], 25);
            if (previousCameraY != GameCanvas.cameraY) {
                GameCanvas.redrawLevel = 1;
            }
        }
    }

    /**
     * Draws the frame for currentScreen: menu-style screens use only their render method, match
     * screens go through paintScreen, with 579, 700, 710 and 720 drawing their panels over it, 500
     * draws nothing, and every case ends in presentFrame.
     */
    static void dispatchRender() {
        switch (GameCanvas.currentScreen) {
            case 60:
                renderPrompt();
                break;
            case 70:
                renderOptionsMenu();
                break;
            case 120:
                renderHelpMenu();
                break;
            case 130:
                renderDrillMenu();
                break;
            case 240:
                renderHelpPages();
                break;
            case 280:
                renderRewardScreen();
                break;
            case 300:
                renderPauseMenu();
                break;
            case 310:
                renderCheatMenu();
                break;
            case 320:
                renderRetryPrompt();
                break;
            case 350:
                renderUnlockPage();
                break;
            case 380:
                renderPromptRelay();
                break;
            case 400:
                renderDrillComplete();
                break;
            case 500:
                break;
            case 579:
                paintScreen(GameCanvas.screenGraphics);
                GameCanvas.drawMatchIntro();
                break;
            case 700:
                paintScreen(GameCanvas.screenGraphics);
                renderBetEntry();
                break;
            case 710:
                paintScreen(GameCanvas.screenGraphics);
                renderCoinToss();
                break;
            case 720:
                paintScreen(GameCanvas.screenGraphics);
                renderSideChoice();
                break;
            default:
                paintScreen(GameCanvas.screenGraphics);
                break;
        }
        GameCanvas.presentFrame(GameCanvas.screenGraphics);
    }

    /**
     * Draws the match picture in layers: backdrop and side marker, field, cue stick, overlay
     * animation, crowd, debug labels, player hero, ball and aim arrow, power bar, aim guide, crowd
     * animation, shots left, tips, banners, notices, foreground, soft keys, then the mode's
     * counters. It also updates the hero, ball and animations it draws.
     */
    static void paintScreen(Graphics g) {
        // With a static background the crowd is drawn once into the buffer; later frames only
        // update the first hero and its sprite, unless debugLabels makes it draw the crowd again
        // each time.
        if (GameCanvas.staticBackground) {
            if (GameCanvas.backgroundCached && !GameCanvas.debugLabels) {
                GameCanvas.firstHero.update();
                GameCanvas.firstHero.sprite.update();
            } else {
                GameCanvas.drawCrowd(GameCanvas.bufferGraphics);
                GameCanvas.backgroundCached = true;
            }
        }

        GameCanvas.loadLayout(56);

        GameCanvas.drawBackdrop(g);
        // In rule set 5 the side marker shows whose turn it is, hidden while the score banner or a
        // message is up.
        if (GameCanvas.ruleSet == 5 && !GameCanvas.scoreBannerVisible && !GameUtil.isMessageOpen()) {
            GameCanvas.drawSideMarker(GameCanvas.currentSide == 0);
        }

        GameCanvas.restoreClip(g);
        // On 506 the field is drawn later, after the notices; everywhere else it is drawn here,
        // before the hero and ball layers.
        if (GameCanvas.currentScreen != 506) {
            GameCanvas.drawField(GameCanvas.cameraY, 0, false);
        }

        if (GameCanvas.courtVisible) {
            GameCanvas.drawCueStick(g);
        }
        if (GameCanvas.overlayAnimation.state != 0) {
            if (GameCanvas.courtVisible) {
                GameCanvas.overlayAnimation.update();
                GameCanvas.restoreClip(g);
                GameCanvas.overlayAnimation.draw(g);
            }
        }
        if (!GameCanvas.staticBackground) {
            GameCanvas.drawCrowd(g);
        }

        if (GameCanvas.debugLabels) {
            Hero hero = GameCanvas.firstHero;

            // Labels are drawn for heroes with ids 1 to 15 still on the table, walking the list
            // until an id above 15.
            while (hero != null && (hero.id <= 15)) {
                if (!hero.removed && hero.id != 0) {
                    int x = hero.sprite.x;
                    int y = hero.sprite.y;
                    byte[] label = ("" + hero.id).getBytes();
                    GameCanvas.drawBytes(g, GameCanvas.fonts, null, label, 0, label.length, GameCanvas.currentFontIndex, x, y, 3);
                }

                hero = hero.next;
            }
        }

        if (GameCanvas.courtVisible) {
            if (!GameCanvas.pausedInGame) {
                GameCanvas.playerHero.update();
                GameCanvas.playerHero.sprite.setPosition(GameCanvas.playerHero.x, GameCanvas.playerHero.y);
                GameCanvas.playerHero.sprite.update();
            }
            GameCanvas.playerHero.sprite.draw(g);
        }

        if (GameCanvas.ballVisible) {
            GameCanvas.ball.update();
            // The aim arrow's angle is the aim vector's angle minus 1024.
            int aimAngle = FixedMath.angleOf(GameCanvas.aimVector[0], GameCanvas.aimVector[1]) - 1024;
            GameCanvas.drawAimArrow(aimAngle, GameCanvas.ball.x - 1, GameCanvas.ball.y, g);
        }

        if (GameCanvas.targetsVisible) {
            GameCanvas.drawPowerBar(g);
        }
        if (GameCanvas.guideVisible) {
            if (GameCanvas.aimGuideEnabled || GameCanvas.subMode == 5) {
                Hero.updateAll();

                // In a challenge, the listed special challenges raise the guide to level 2, and
                // challenges 28 and 29 then set level 1, over the level runMatchStart chose.
                if (GameCanvas.missionActive) {
                    for (int i = 0; i < GameCanvas.specialChallenges.length; i++) {
                        if (GameCanvas.specialChallenges[i] == GameCanvas.challengeIndex) {
                            GameCanvas.guideLevel = 2;
                            break;
                        }
                    }
                    if (29 == GameCanvas.challengeIndex || 28 == GameCanvas.challengeIndex) {
                        GameCanvas.guideLevel = 1;
                    }
                }
                GameCanvas.updateGuide(GameCanvas.firstHero.target, true, GameCanvas.guideLevel);
                GameCanvas.drawGuide(g);
            }
        }

        if (GameCanvas.crowdVisible) {
            GameCanvas.restoreClip(g);
            GameCanvas.crowdAnimation.update();
            GameCanvas.crowdAnimation.draw(g);
        }

        if (GameCanvas.messageVisible) {
            if (!GameUtil.isMessageOpen()) {
                GameCanvas.drawShotsLeft(g);
            }
        }

        GameCanvas.restoreClip(g);

        if (GameCanvas.inputEnabled) {
            if (GameCanvas.pendingTutorial) {
                GameCanvas.softKeysVisible = true;
                GameCanvas.showDrillTip();
            } else if (GameCanvas.currentScreen == 520) {
                // The stage number shows on the person's turn in modes 3, 0 and 2 while no notice
                // is queued.
                if ((GameCanvas.subMode == 3 || GameCanvas.subMode == 0 || GameCanvas.subMode == 2)) {
                    if (GameCanvas.noticeCount <= 0) {
                        GameCanvas.drawStageNumber();
                    }
                }
            }
        }

        if (GameCanvas.scoreBannerVisible) {
            if (!GameUtil.isMessageOpen()) {
                GameCanvas.restoreClip(g);
                GameCanvas.drawLayerAt(71, GameCanvas.cameraY, 0, false);
                GameCanvas.drawBannerText(72, -1, null, 0, GameCanvas.bannerValue, GameCanvas.cameraY, 0, -1, GameCanvas.bannerColor);
                if (GameCanvas.bannerExtra) {
                    GameCanvas.drawLayerAt(73, GameCanvas.cameraY, 0, false);
                }
            }
        }

        if (GameCanvas.resultBannerVisible) {
            GameCanvas.restoreClip(g);
            GameCanvas.drawLayerAt(69, GameCanvas.cameraY, 0, false);
            GameCanvas.drawBannerText(70, -1, null, 0, GameCanvas.bannerValue, GameCanvas.cameraY, 0, -1, GameCanvas.bannerColor);
            if (GameCanvas.bannerExtra) {
                GameCanvas.drawLayerAt(73, GameCanvas.cameraY, 20, false);
            }
        }
        drawNotice(g);

        if (GameCanvas.currentScreen == 506) {
            GameCanvas.drawField(GameCanvas.cameraY, 0, false);
        }
        GameCanvas.restoreClip(g);

        GameCanvas.drawForeground(g);

        if (!GameUtil.isSoftKeyLocked()) {
            if (GameCanvas.softKeysVisible) {
                if (!GameCanvas.softKeysHidden) {
                    GameCanvas.drawLayerAt(4, 0, 0, false);
                }
            }
        }

        // Challenges with more than one shot show shotsLeft in item 11, moved to follow cameraX.
        if (GameCanvas.subMode == 4) {
            if (GameCanvas.challengeData[GameCanvas.challengeIndex][3] > 1 && !GameCanvas.messageVisible) {
                GameCanvas.setItemX(11, (short) (GameCanvas.cameraX + 30 + 25));
                Effects.setNumber(0, GameCanvas.shotsLeft);
                GameUtil.drawTextInItem(11, 739);
            }
        }

        // On 620, item 11 shows the guide level: text 63, 64 or 62 for levels 2, 1 and 0.
        if (GameCanvas.currentScreen == 620) {
            GameCanvas.setItemY(11, (short) (GameCanvas.cameraBaseY + 178));
            GameCanvas.setItemX(11, (short) (GameCanvas.cameraX + 30 + (GameCanvas.currentSide == 0 ? 50 : 70)));
            if (GameCanvas.guideLevel == 2) {
                GameUtil.drawTextInItem(11, 63);
            } else if (GameCanvas.guideLevel == 1) {
                GameUtil.drawTextInItem(11, 64);
            } else if (GameCanvas.guideLevel == 0) {
                GameUtil.drawTextInItem(11, 62);
            }
        }

        GameCanvas.fonts[0].setPalette(0);

        // The soft keys are drawn last, only outside missions, with no notice or bubble up and not
        // on the person's turn 520.
        if (GameCanvas.missionActive == false) {
            if (GameCanvas.noticeCount <= 0 && GameCanvas.bubbleTime <= 0L && GameCanvas.currentScreen != 520) {
                GameUtil.showSoftKeys(GameCanvas.leftSoftKey, -1);
            }
        }
    }

    /**
     * Main menu: career (a saved career continues at 110 through 114, a new one starts at 150),
     * quick match and versus through 80 with subMode 0 and 1, options 70, help 120 and exit
     * through prompt type 6. The key sequence checkKeySequence follows enables the cheats.
     */
    static void runTopMenu() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(3);
            GameCanvas.setMenu(GameCanvas.topMenuIds, 4, -1);
            GameCanvas.pausedInGame = false;
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        // A matched key sequence uses up the frame: keys are cleared and no menu input is read.
        if (GameUtil.checkKeySequence(1)) {
            GameUtil.clearKeyState();
            return;
        }
        int choice = GameCanvas.handleMenuInput();
        // Rows use palette 26 when selected and 25 otherwise, whether or not selectionActive is
        // set.
        for (int i = 0; i < GameCanvas.topMenuIds.length; i++) {
            GameCanvas.setItemPalette(3, 15 + i, i == GameCanvas.selectedIndex ? 26 : 25);
        }
        switch (choice) {
            case 500:
                GameUtil.startStage(GameCanvas.characterChosen ? 114 : 150);
                break;
            case 501:
                GameCanvas.subMode = 0;
                GameUtil.startStage(80);
                break;
            case 502:
                GameCanvas.subMode = 1;
                GameUtil.startStage(80);
                break;
            case 503:
                GameUtil.startStage(70);
                break;
            case 504:
                GameUtil.startStage(120);
                break;
            case 505:
                GameCanvas.openDialog(505, 1, GameCanvas.currentScreen, 6, 3, 19);
                break;
        }
    }

    /**
     * Loader of screens 20 and 116: leaves any match, reloads the menu art, the characters and the
     * stage pictures over four frames, and
     * goes to nextScreen, else to the title the first time and to 50 after it. The first pass
     * after the sound prompt 40 applies its answer.
     */
    static void runMenuLoader() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadStep = 0;
            GameCanvas.loadStepCount = 4;
            // The screen stack is emptied on entry, so screens pushed earlier are forgotten.
            GameCanvas.screenStackSize = 0;
            GameCanvas.pausedInGame = false;
            GameCanvas.overlayActive = false;
            if (GameCanvas.previousScreen == 40) {
                GameCanvas.soundEnabled = GameCanvas.startupAccepted;
                Effects.saveSettings();
            }
            GameCanvas.stepState = 10;
        }
        switch (GameCanvas.loadStep) {
            case 0:
                // Match resources are released only when firstHero shows a match was loaded.
                if (GameCanvas.firstHero != null) {
                    releaseScreenResources();
                }
                break;
            case 1:
                GameUtil.loadResource("/menu");
                for (int k = 0; k < 13; k++) {
                    // Slots 1 to 12 are loaded only when empty, so the slots
                    // releaseScreenResources keeps (1, 2, 3, 7) are not read again; slot 0 comes
                    // from /menu_2 in the next step.
                    if (GameCanvas.sprites[k] == null && k != 0) {
                        GameCanvas.sprites[k] = new FontData();
                        GameCanvas.sprites[k].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(k));
                    }
                }
                Effects.closeResource();
                break;
            case 2:
                GameUtil.loadResource("/menu_2");
                GameCanvas.sprites[0] = new FontData();
                GameCanvas.sprites[0].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(0));
                Effects.closeResource();
                break;
            case 3:
                // Character c in slot 13 + c from /chr1, /chr2 and /chr3, stages from /mlogo.
                String[] packs = {"/chr1", "/chr2", "/chr3", "/mlogo"};
                int[] firstSlots = {13, 17, 21, 51};
                for (int pack = 0; pack < packs.length; pack++) {
                    GameUtil.loadResource(packs[pack]);
                    // segmentCount comes from the resource just opened, and one fewer than it
                    // reports is loaded per pack.
                    for (int k = 0; k < GameCanvas.segmentCount - 1; k++) {
                        GameCanvas.sprites[firstSlots[pack] + k] = new FontData();
                        GameCanvas.sprites[firstSlots[pack] + k].load(GameCanvas.resourceData, GameUtil.getSegmentOffset(k));
                    }
                    Effects.closeResource();
                }
                break;
        }
        GameCanvas.loadStep++;
        if (GameCanvas.loadStep >= GameCanvas.loadStepCount) {
            if (GameCanvas.nextScreen >= 0) {
                GameUtil.startStage(GameCanvas.nextScreen);
                GameCanvas.nextScreen = -1;
            } else {
                GameUtil.startStage(GameCanvas.loadingShown ? 50 : 30);
            }
        }
    }

    /**
     * Options item 5: the controls page, paged with up and down; back returns to the options.
     */
    static void runControlsScreen() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(33);
            GameCanvas.pageIndex = 0;
            GameCanvas.pageCount = GameUtil.countTextPages(1, 506);
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        // Column 6 of items 5 and 6 shows the previous and next arrows only where a page exists in
        // that direction.
        GameCanvas.layout[5][6] = (short) (GameCanvas.pageIndex == 0 ? 0 : 1);
        GameCanvas.layout[6][6] = (short) (GameCanvas.pageIndex < GameCanvas.pageCount - 1 ? 1 : 0);
        if ((GameCanvas.keyState & 0x900) != 0 && GameCanvas.pageIndex < GameCanvas.pageCount - 1) {
            GameCanvas.pageIndex++;
        } else if ((GameCanvas.keyState & 0x404) != 0 && GameCanvas.pageIndex > 0) {
            GameCanvas.pageIndex--;
        } else if ((GameCanvas.keyState & 0x10000) != 0) {
            GameUtil.startStage(70);
        }
    }

    static void renderControlsScreen() {
        Effects.drawBackground();
        GameCanvas.setTitle(5);
        GameCanvas.drawLayout();
        GameUtil.drawTextPageInItem(1, 506, GameCanvas.pageIndex);
        GameUtil.showSoftKeys(14, -1);
    }

    /**
     * Premium store: the catalogue's packs, bought through billing. Confirm asks BillingManager
     * for the payment; a payment that does not come back paid grants nothing and shows an error.
     * Back returns to returnScreen.
     */
    static void runPremiumStore() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.loadLayout(4);
            GameCanvas.setMenu(GameCanvas.storePackIds, 4, -1);
            // purchaseAvailable needs both the store and billing; without it choices are ignored
            // and renderPremiumStore shows text 509.
            GameCanvas.purchaseAvailable = Store.isOpen() && BillingManager.isAvailable();
            GameCanvas.screenTimer = 0;
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        // screenTimer counts down every frame; a failed payment sets it to 2000, so the error text
        // stays that long.
        GameCanvas.screenTimer -= GameCanvas.frameDelta;
        int choice = GameCanvas.handleMenuInput();
        if (choice > 0 && GameCanvas.purchaseAvailable) {
            Effects.playSound(5);
            if (BillingManager.purchase(choice)) {
                // The premium added is GameTables.shopPrices[choice], the value renderPremiumStore
                // prints for the pack.
                GameCanvas.premiumBalance += GameTables.shopPrices[choice];
                Effects.saveProgress();
            } else {
                GameCanvas.screenTimer = 2000;
            }
        } else if (choice < 0) {
            GameUtil.startStage(GameCanvas.returnScreen);
        }
    }

    static void renderPremiumStore() {
        Effects.drawBackground();
        GameCanvas.setTitle(89);
        GameCanvas.drawLayout();
        for (int i = 0; i < GameCanvas.storePackIds.length; i++) {
            int pack = GameCanvas.storePackIds[i];
            // Pack names come from Store.entryName and are drawn highlighted on the selected row;
            // icon and price come from GameTables by pack id.
            byte[] name = Store.entryName(pack).getBytes();
            GameCanvas.drawItemText(4 + i, name, name.length, i == GameCanvas.selectedIndex ? 1 : 0);
            GameCanvas.sprites[1].drawFrame(GameCanvas.screenGraphics, GameTables.shopIcons[pack], GameUtil.layoutItemX(4 + i) - 14, GameUtil.layoutItemY(4 + i), 0);
            Effects.setNumber(0, GameTables.shopPrices[pack]);
            GameUtil.drawTextInItem(7 + i, 507);
        }
        Effects.setNumber(0, GameCanvas.premiumBalance);
        GameUtil.drawTextInItem(10, 508);
        if (GameCanvas.screenTimer > 0 || !GameCanvas.purchaseAvailable) {
            GameUtil.drawTextInItem(11, 509);
        }
        GameUtil.showSoftKeys(14, 15);
    }

    // ---------------------------------------------------------------- the match screens

    /**
     * Work every match screen does each frame: the camera, the notice and banner timers.
     */
    private static void runMatchFrame() {
        stepCamera();
        GameCanvas.tickNotices();
        if (GameCanvas.crowdAnimation != null) {
            GameCanvas.crowdAnimation.update();
        }
    }

    /**
     * Screen 500 (re)starts a match: the rack of the rule set, or the set-up of the drill or the
     * challenge, with scores, groups and statistics cleared. A career match asks for the bet
     * (700), then the intro 579 follows.
     */
    static void runMatchStart() {
        // When firstHero is null no match is loaded, so stage 370 starts instead.
        if (GameCanvas.firstHero == null) {
            GameUtil.startStage(370);
            return;
        }
        GameCanvas.screenStackSize = 0;
        GameCanvas.pausedInGame = false;
        GameCanvas.overlayActive = false;
        if (GameCanvas.subMode == 5) {
            // Racks: drills use 2 + practiceDrill, challenges their data field [0], rule set 2
            // uses rack 1, and the rest rack 0.
            GameCanvas.rackBalls(2 + GameCanvas.practiceDrill);
        } else if (GameCanvas.subMode == 4) {
            GameCanvas.rackBalls(GameCanvas.challengeData[GameCanvas.challengeIndex][0]);
        } else {
            GameCanvas.rackBalls(GameCanvas.ruleSet == 2 ? 1 : 0);
        }
        GameCanvas.rowIndex = 0;
        // Shots come from the challenge's field [3], or from getBallSetupValue(4) outside
        // challenges.
        GameCanvas.shotsLeft = GameCanvas.subMode == 4 ? GameCanvas.challengeData[GameCanvas.challengeIndex][3] : GameUtil.getBallSetupValue(4);
        GameCanvas.missionActive = GameCanvas.subMode == 4;
        GameCanvas.messageVisible = GameCanvas.subMode >= 4;
        // The base guide level is the equipped category-2 item's value field, or 0 without one.
        GameCanvas.guideLevel = GameCanvas.equippedExtra > 0 ? GameCanvas.shopItems[2][GameCanvas.equippedExtra - 1][3] : 0;
        // A match uses up one of each consumable that serves it: 0 the full aim guide, 1 two more
        // shots in a drill or challenge, 2 no shot clock.
        GameCanvas.clockOff = false;
        if (GameCanvas.consumableCounts[0] > 0) {
            GameCanvas.consumableCounts[0]--;
            GameCanvas.guideLevel = 2;
        }
        if (GameCanvas.consumableCounts[1] > 0 && GameCanvas.subMode >= 4) {
            GameCanvas.consumableCounts[1]--;
            GameCanvas.shotsLeft += 2;
        }
        if (GameCanvas.consumableCounts[2] > 0 && GameCanvas.subMode < 4) {
            GameCanvas.consumableCounts[2]--;
            GameCanvas.clockOff = true;
        }
        // Progress is saved right after the consumables are used, before the first shot.
        Effects.saveProgress();
        GameCanvas.groups[0] = 0;
        GameCanvas.groups[1] = 0;
        GameCanvas.pocketScores[0] = 0;
        GameCanvas.pocketScores[1] = 0;
        for (int i = 0; i < GameCanvas.matchStats.length; i++) {
            GameCanvas.matchStats[i] = 0;
        }
        GameCanvas.matchFlags = 0;
        // matchOutcome starts at 1, so a match counts as lost until a win sets 0.
        GameCanvas.matchOutcome = 1;
        GameCanvas.currentSide = 0;
        GameCanvas.ballInHand = GameCanvas.subMode < 4;
        GameCanvas.breakShot = GameCanvas.subMode < 4;
        // Only modes below 4 toss a coin and start with ball in hand and a break shot.
        GameCanvas.coinTossPending = GameCanvas.subMode < 4;
        GameCanvas.pendingTutorial = GameCanvas.subMode == 5;
        GameCanvas.sideStrengths[0] = 0;
        GameCanvas.sideStrengths[1] = GameCanvas.opponentStrength();
        GameCanvas.crowdVisible = false;
        GameCanvas.courtVisible = true;
        GameCanvas.awaitingShot = false;
        GameCanvas.placingCueBall = false;
        GameCanvas.targetsVisible = false;
        GameCanvas.cueBall = GameCanvas.heroTable[0];
        clearNotices();
        GameCanvas.bubbleTime = -1L;
        Effects.clearMessagesAndKeys();
        Effects.playMusic(GameCanvas.stageMusic);
        // subMode 3 goes through the bet 700 first; runBetEntry changes to 505, which leads to the
        // intro 579.
        GameCanvas.changeScreen(GameCanvas.subMode == 3 ? 700 : 579);
    }

    /**
     * Screen 505 follows the bet: the match goes on to its intro.
     */
    static void runBetPlaced() {
        GameCanvas.changeScreen(579);
    }

    /**
     * Screen 579 shows the two players over the table for a moment, or until a key, then the first
     * turn (the coin toss 710 when one is due).
     */
    static void runMatchIntro() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.screenTimer = 1500;
            GameCanvas.ballVisible = false;
            GameCanvas.guideVisible = false;
            GameCanvas.setFullRedraw(true);
            GameCanvas.stepState = 10;
        }
        runMatchFrame();
        GameCanvas.screenTimer -= GameCanvas.frameDelta;
        if (GameCanvas.screenTimer <= 0 || (GameCanvas.keyState & 0xc020) != 0) {
            GameUtil.clearKeyState();
            routeNextScreen();
        }
    }

    /**
     * Screen 520, a person's turn: with the cue ball in hand the direction keys move it and
     * confirm puts it down where it touches no ball; then left and right aim, up and down set the
     * power and confirm shoots. A soft key opens the pause. The shot clock runs out into a foul.
     */
    static void runPlayerTurn() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.beginTurn();
            GameCanvas.stepState = 10;
        }
        runMatchFrame();
        boolean wasEnabled = GameCanvas.inputEnabled;
        // updatePlayerInput returning true means a message has the input this frame.
        GameCanvas.inputEnabled = !GameUtil.updatePlayerInput();
        if (!GameCanvas.inputEnabled || !wasEnabled) {
            // The key that ends a message does nothing else.
            return;
        }
        // Either bit of 0x18000 opens the pause.
        if ((GameCanvas.keyState & 0x18000) != 0) {
            openPauseMenu();
            return;
        }
        // The clock counts only while positive; at run-out pairCount is cleared before judgeShot,
        // and finishShot applies the result at once without waiting for balls.
        if (GameCanvas.shotClock > 0) {
            GameCanvas.shotClock -= GameCanvas.frameDelta;
            if (GameCanvas.shotClock <= 0) {
                GameCanvas.pairCount = 0;
                GameCanvas.judgeShot();
                finishShot();
                return;
            }
        }
        if (GameCanvas.ballInHand && GameCanvas.placingCueBall) {
            GameUtil.moveCueBallInHand();
            if ((GameCanvas.keyState & 0x4020) != 0 && GameCanvas.cuePlaceable()) {
                GameCanvas.placingCueBall = false;
                GameUtil.clearKeyState();
            }
            return;
        }
        int held = GameCanvas.heldKeyState | GameCanvas.keyState;
        // Aim turns 24 per frame while a key repeats, 4 otherwise.
        int turn = GameCanvas.repeatKeyState != 0 ? 24 : 4;
        if ((held & 0x1010) != 0) {
            GameCanvas.setAim(GameCanvas.aimAngle + turn);
        } else if ((held & 0x2040) != 0) {
            GameCanvas.setAim(GameCanvas.aimAngle - turn);
        }
        // Power stays within 5 to 100 and moves one unit per frame.
        if ((held & 0x404) != 0 && GameCanvas.shotPower < 100) {
            GameCanvas.shotPower++;
        } else if ((held & 0x900) != 0 && GameCanvas.shotPower > 5) {
            GameCanvas.shotPower--;
        }
        if ((GameCanvas.keyState & 0x4020) != 0) {
            GameUtil.clearKeyState();
            GameCanvas.shoot();
        }
    }

    /**
     * Screen 610, the computer's turn: it waits for the messages, places the cue ball when it has
     * it in hand, picks its shot, shows the aim for a moment and shoots.
     */
    static void runComputerTurn() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.beginTurn();
            GameCanvas.stepState = 10;
        }
        runMatchFrame();
        if (GameUtil.updatePlayerInput()) {
            return;
        }
        if ((GameCanvas.keyState & 0x18000) != 0) {
            openPauseMenu();
            return;
        }
        // State 10 plans once and moves to 11; state 11 counts 700 of frameDelta time down, then
        // shoots.
        if (GameCanvas.stepState == 10) {
            GameCanvas.planComputerShot();
            GameCanvas.screenTimer = 700;
            GameCanvas.stepState = 11;
        } else {
            GameCanvas.screenTimer -= GameCanvas.frameDelta;
            if (GameCanvas.screenTimer <= 0) {
                GameCanvas.shoot();
            }
        }
    }

    /**
     * Screen 506: the balls roll until they all stop, then the judge's decision is applied.
     */
    static void runShotRolling() {
        runMatchFrame();
        GameUtil.markBallsLeavingTable();
        if (GameUtil.stepRollingBalls()) {
            GameCanvas.judgeShot();
            finishShot();
        }
    }

    /**
     * Applies the judge's decision on the shot just played: groups, pocket scores and the
     * player's statistics, the cue ball back on the table after a scratch, ball in hand after a
     * foul, the message; then the end of the match or the next turn. In rule set 1 a person
     * coming in after a foul chooses on 720 who plays on. Drills and challenges count their shots
     * down to their goal.
     */
    static void finishShot() {
        int shooter = GameCanvas.currentSide;
        // Groups are assigned on the first shot without a foul that decides one: the shooter gets
        // judgedGroup and the other side 3 minus it, so groups 1 and 2 pair up.
        if (GameCanvas.judgedGroup != 0 && GameCanvas.groups[shooter] == 0 && !GameCanvas.judgedFoul) {
            GameCanvas.groups[shooter] = GameCanvas.judgedGroup;
            GameCanvas.groups[1 - shooter] = 3 - GameCanvas.judgedGroup;
            GameCanvas.queueNotice(480 + GameCanvas.judgedGroup, null, 0, 0);
        }
        // Only rule set 5 keeps pocket scores.
        if (GameCanvas.ruleSet == 5) {
            GameCanvas.pocketScores[shooter] += GameCanvas.judgedOwnPots;
            GameCanvas.pocketScores[1 - shooter] += GameCanvas.judgedOtherPots;
        }
        if (shooter == 0) {
            GameCanvas.countShot();
        }
        Hero cue = GameCanvas.heroTable[0];
        // A potted cue ball goes back at SPOT_X, HEAD_Y and is active again.
        if (cue.removed) {
            cue.removed = false;
            cue.inactive = false;
            cue.pottedPocket = null;
            cue.setPosition(GameCanvas.SPOT_X, GameCanvas.HEAD_Y);
        }
        // Bits 1 to 15 of judgedRespots name the balls to put back on the table.
        for (int i = 1; i < 16; i++) {
            if ((GameCanvas.judgedRespots & 1 << i) != 0) {
                GameCanvas.respot(GameCanvas.heroTable[i]);
            }
        }
        GameCanvas.breakShot = false;
        // Ball in hand follows a foul only in modes below 4.
        GameCanvas.ballInHand = GameCanvas.judgedFoul && GameCanvas.subMode < 4;
        if (GameCanvas.shotMessageId >= 0) {
            showBubble(1, GameUtil.getTextBytes(GameCanvas.shotMessageId), null);
            GameCanvas.skipAllowed = true;
        }
        // Drills and challenges: clearing groups 1 to 3 wins, running out of shots loses with flag
        // 0x20, otherwise play goes on.
        if (GameCanvas.subMode >= 4) {
            GameCanvas.shotsLeft--;
            if (GameCanvas.ballsLeft(1) + GameCanvas.ballsLeft(2) + GameCanvas.ballsLeft(3) == 0) {
                GameCanvas.endMatch(0);
            } else if (GameCanvas.shotsLeft <= 0) {
                GameCanvas.matchFlags |= 0x20;
                GameCanvas.endMatch(1);
            } else {
                routeNextScreen();
            }
        } else if (GameCanvas.judgedWinner >= 0) {
            GameCanvas.endMatch(GameCanvas.judgedWinner);
        } else {
            GameCanvas.currentSide = GameCanvas.nextSide;
            // In rule set 1, after a foul, a person coming in chooses on 720; a computer side goes
            // straight on.
            if (GameCanvas.ruleSet == 1 && GameCanvas.judgedFoul && GameCanvas.sideControllers[GameCanvas.currentSide] == -1) {
                GameCanvas.changeScreen(720);
            } else {
                routeNextScreen();
            }
        }
    }

    /**
     * Screen 560: a challenge met its goal. It is marked done, the next one in its category opens,
     * and the match ends as a win.
     */
    static void runChallengeDone() {
        int row = GameCanvas.challengeIndex - GameCanvas.challengeCategory * 8;
        // & ~3 | 2 replaces the low two bits with 2 and keeps any higher bits.
        GameCanvas.challengeStates[GameCanvas.challengeCategory][row] = GameCanvas.challengeStates[GameCanvas.challengeCategory][row] & ~3 | 2;
        // The next row opens only while it is still at status 0, so a next row already completed
        // keeps its status.
        if (row < 7 && (GameCanvas.challengeStates[GameCanvas.challengeCategory][row + 1] & 3) == 0) {
            GameCanvas.challengeStates[GameCanvas.challengeCategory][row + 1] |= 1;
        }
        Effects.saveProgress();
        GameCanvas.changeScreen(580);
    }

    /**
     * Screen 580, the match is decided: the result banner for a moment, a versus match offers a
     * rematch and a lost tournament match a continue (both on 720), then the rewards 280.
     */
    static void runMatchDecided() {
        if (GameCanvas.stepState == 0) {
            GameCanvas.screenTimer = 2500;
            GameCanvas.awaitingShot = false;
            GameCanvas.ballVisible = false;
            GameCanvas.guideVisible = false;
            GameCanvas.crowdVisible = true;
            GameCanvas.showBanner(2, GameCanvas.matchOutcome == 0 ? 475 : 476, -1);
            GameCanvas.checkAchievements();
            // Pending flags are announced once as notice 484 with their count, then cleared.
            if (GameUtil.hasPendingFlags()) {
                GameCanvas.queueNotice(484, null, 0, GameUtil.countActiveFlags());
                GameCanvas.pendingFlags = 0;
            }
            GameCanvas.stepState = 10;
            if (GameCanvas.subMode == 1) {
                GameCanvas.rematchPrompt = true;
                GameCanvas.rematchWanted = true;
                pushScreen(720);
            } else if (GameCanvas.subMode == 2 && GameCanvas.matchOutcome != 0) {
                GameCanvas.continuePrompt = true;
                GameCanvas.continueAccepted = false;
                pushScreen(720);
            }
            // The setup frame ends here, so the timer starts counting only on the next frame.
            return;
        }
        runMatchFrame();
        GameCanvas.screenTimer -= GameCanvas.frameDelta;
        if (GameCanvas.screenTimer <= 0 || (GameCanvas.keyState & 0xc020) != 0) {
            GameUtil.clearKeyState();
            if (GameCanvas.subMode == 1 && GameCanvas.rematchWanted) {
                GameCanvas.rematchWanted = false;
                GameCanvas.changeScreen(500);
            } else if (GameCanvas.subMode == 5) {
                GameCanvas.changeScreen(GameCanvas.matchOutcome == 0 ? 400 : 320);
            } else {
                // A lost tournament match whose continue was accepted becomes outcome -1, which
                // routeAfterRewards turns into the retry prompt.
                if (GameCanvas.subMode == 2 && GameCanvas.matchOutcome != 0 && GameCanvas.continueAccepted) {
                    GameCanvas.matchOutcome = -1;
                }
                GameCanvas.changeScreen(280);
            }
        }
    }

    /**
     * Screen 650 leaves the training drill for the drill list.
     */
    static void runDrillExit() {
        Effects.quitToMenu();
    }

    /**
     * Skips the message that holds the match up: it ends on the next frame.
     */
    static void skipTimer() {
        GameCanvas.bubbleTime = 0L;
    }

    static void clearNotices() {
        GameCanvas.noticeCount = 0;
    }

    static void addNotice(int textId, byte[] text, int style) {
        GameCanvas.queueNotice(textId, text, style, -1);
    }

    /**
     * Shifts later notices down by one over the five parallel arrays and nulls the freed last
     * text: with three notices, removing index 0 moves 1 to 0 and 2 to 1.
     */
    static void removeNotice(int index) {
        if (GameCanvas.noticeCount <= 0) {
            return;
        }
        for (int i = index + 1; i < GameCanvas.noticeCount; i++) {
            GameCanvas.noticeTimes[i - 1] = GameCanvas.noticeTimes[i];
            GameCanvas.noticeTexts[i - 1] = GameCanvas.noticeTexts[i];
            GameCanvas.noticeCloseModes[i - 1] = GameCanvas.noticeCloseModes[i];
            GameCanvas.noticeStyles[i - 1] = GameCanvas.noticeStyles[i];
            GameCanvas.noticeValues[i - 1] = GameCanvas.noticeValues[i];
        }
        GameCanvas.noticeCount--;
        GameCanvas.noticeTexts[GameCanvas.noticeCount] = null;
    }

    /**
     * Draws only the first queued notice, with its value as number 0: styles 0 and 1 use items 22
     * to 25 with text in item 26, any other style items 27 to 31 with text in item 32. With no
     * notice, the bubble shows while bubbleTime is positive.
     */
    private static void drawNotice(Graphics g) {
        if (GameCanvas.noticeCount > 0) {
            Effects.setNumber(0, GameCanvas.noticeValues[0]);
            byte[] text = GameCanvas.noticeTexts[0];
            int firstItem;
            int lastItem;
            int labelItem;
            switch (GameCanvas.noticeStyles[0]) {
                case 0:
                    firstItem = 22;
                    lastItem = 25;
                    labelItem = 26;
                    break;
                case 1:
                    firstItem = 22;
                    lastItem = 25;
                    labelItem = 26;
                    break;
                default:
                    firstItem = 27;
                    lastItem = 31;
                    labelItem = 32;
                    break;
            }

            for (int i = firstItem; i <= lastItem; i++) {
                GameCanvas.drawLayerAt(i, 0, 0, false);
            }
            int x = GameUtil.layoutItemX(labelItem);
            int y = GameUtil.layoutItemY(labelItem);
            int width = GameUtil.layoutItemWidth(labelItem);
            int height = GameUtil.layoutItemHeight(labelItem);
            GameCanvas.currentFontIndex = 0;
            GameCanvas.drawWrappedBytes(g, GameCanvas.fonts, 0, null, text, 0, text.length, x, y, width, height, 0, 1);
            GameCanvas.drawItemFrame(31, 0, 133);
            return;
        }
        if (GameCanvas.bubbleTime > 0L) {
            drawNoticeBubble(g);
        }
    }

    /**
     * Sizes and centres the bubble for one or two lines and starts it for 3400. The width is whole
     * middle pieces plus both edges: text 100 wide with 16-wide middles and 8-wide edges gives 6
     * middles and 96 + 16 = 112.
     */
    static void showBubble(int mode, byte[] line1, byte[] line2) {
        switch (mode) {
            case 1:
                GameCanvas.bubbleLines = 1;
                GameCanvas.bubbleLeftFrame = 0;
                GameCanvas.bubbleRightFrame = 2;
                GameCanvas.bubbleMiddleFrame = 1;
                GameCanvas.bubbleLine1 = line1;
                GameCanvas.bubbleTextWidth = GameCanvas.bytesWidth(GameCanvas.fonts[0], GameCanvas.bubbleLine1);
                GameCanvas.bubbleMiddleWidth = GameCanvas.bubbleSprites.frameWidth(GameCanvas.bubbleMiddleFrame);
                int middleHeight1 = GameCanvas.bubbleSprites.frameHeight(GameCanvas.bubbleMiddleFrame);
                GameCanvas.bubbleEdgeWidth = GameCanvas.bubbleSprites.frameWidth(GameCanvas.bubbleLeftFrame);
                GameCanvas.bubbleMiddleCount = GameCanvas.bubbleTextWidth / GameCanvas.bubbleMiddleWidth;
                GameCanvas.bubbleWidth = GameCanvas.bubbleMiddleCount * GameCanvas.bubbleMiddleWidth + (GameCanvas.bubbleEdgeWidth << 1);
                GameCanvas.bubbleHeight = middleHeight1;
                GameCanvas.bubbleX = (GameCanvas.screenWidth >> 1) - (GameCanvas.bubbleWidth >> 1);
                GameCanvas.bubbleY = (GameCanvas.screenHeight >> 1) - (GameCanvas.bubbleHeight >> 1);
                GameCanvas.bubbleLine1X = (GameCanvas.screenWidth >> 1) - (GameCanvas.bubbleTextWidth >> 1);
                GameCanvas.bubbleLine1Y = GameCanvas.bubbleY + (GameCanvas.bubbleHeight >> 1) - (GameUtil.getLineHeight(GameCanvas.fonts[0]) >> 1);
                break;
            case 2:
                GameCanvas.bubbleLines = 2;
                GameCanvas.bubbleLeftFrame = 0;
                GameCanvas.bubbleRightFrame = 2;
                GameCanvas.bubbleMiddleFrame = 1;
                GameCanvas.bubbleMiddleWidth = GameCanvas.bubbleSprites.frameWidth(GameCanvas.bubbleMiddleFrame);
                int middleHeight2 = GameCanvas.bubbleSprites.frameHeight(GameCanvas.bubbleMiddleFrame);
                GameCanvas.bubbleEdgeWidth = GameCanvas.bubbleSprites.frameWidth(GameCanvas.bubbleLeftFrame);
                GameCanvas.bubbleLine1 = line1;
                GameCanvas.bubbleTextWidth = GameCanvas.bytesWidth(GameCanvas.fonts[0], GameCanvas.bubbleLine1);
                GameCanvas.bubbleLine2 = line2;
                int line2Width = GameCanvas.bytesWidth(GameCanvas.fonts[0], GameCanvas.bubbleLine2);
                if (line2Width > GameCanvas.bubbleTextWidth) {
                    GameCanvas.bubbleTextWidth = line2Width;
                }
                GameCanvas.bubbleMiddleCount = GameCanvas.bubbleTextWidth / GameCanvas.bubbleMiddleWidth;
                GameCanvas.bubbleWidth = GameCanvas.bubbleMiddleCount * GameCanvas.bubbleMiddleWidth + (GameCanvas.bubbleEdgeWidth << 1);
                GameCanvas.bubbleHeight = middleHeight2;
                GameCanvas.bubbleX = (GameCanvas.screenWidth >> 1) - (GameCanvas.bubbleWidth >> 1);
                GameCanvas.bubbleY = (GameCanvas.screenHeight >> 1) - (GameCanvas.bubbleHeight >> 1);
                GameCanvas.bubbleTextWidth = GameCanvas.bytesWidth(GameCanvas.fonts[0], GameCanvas.bubbleLine1);
                GameCanvas.bubbleLine1X = (GameCanvas.screenWidth >> 1) - (GameCanvas.bubbleTextWidth >> 1);
                GameCanvas.bubbleLine2X = (GameCanvas.screenWidth >> 1) - (line2Width >> 1);
                // Two lines stack with the font's lineSpacing between them and are centred as one
                // block.
                int textHeight = GameUtil.getLineHeight(GameCanvas.fonts[0]) + GameCanvas.fonts[0].lineSpacing
                        + GameUtil.getLineHeight(GameCanvas.fonts[0]);
                GameCanvas.bubbleLine1Y = GameCanvas.bubbleY + (GameCanvas.bubbleHeight >> 1) - (textHeight >> 1);
                GameCanvas.bubbleLine2Y = GameCanvas.bubbleLine1Y + GameUtil.getLineHeight(GameCanvas.fonts[0]) + GameCanvas.fonts[0].lineSpacing;
                break;
        }
        GameCanvas.bubbleTime = 3400L;
    }

    /**
     * currentFontIndex and lineSpacing are switched for the bubble text and put back afterwards,
     * so the caller's text settings survive.
     */
    private static void drawNoticeBubble(Graphics g) {
        if (GameCanvas.bubbleTime < 0L) {
            return;
        }
        if (GameCanvas.bubbleSprites != null) {
            GameCanvas.bubbleSprites.drawFrame(g, GameCanvas.bubbleLeftFrame, GameCanvas.bubbleX, GameCanvas.bubbleY, 0);
            // bubbleMiddleCount + 1 middle pieces are drawn after the left edge; the right edge
            // sits at bubbleWidth minus the edge width.
            for (int i = 0; i <= GameCanvas.bubbleMiddleCount; i++) {
                GameCanvas.bubbleSprites.drawFrame(g, GameCanvas.bubbleMiddleFrame, GameCanvas.bubbleX + GameCanvas.bubbleEdgeWidth
                        + (i * GameCanvas.bubbleMiddleWidth), GameCanvas.bubbleY, 0);
            }
            GameCanvas.bubbleSprites.drawFrame(g, GameCanvas.bubbleRightFrame, GameCanvas.bubbleX + (GameCanvas.bubbleWidth - GameCanvas.bubbleEdgeWidth), GameCanvas.bubbleY, 0);
        }

        GameCanvas.fonts[0].setPalette(0);
        byte savedFontIndex = GameCanvas.currentFontIndex;
        int savedLineSpacing = GameCanvas.lineSpacing;
        GameCanvas.currentFontIndex = 0;
        GameCanvas.lineSpacing = GameCanvas.fonts[GameCanvas.currentFontIndex].lineSpacing;
        GameCanvas.textOffset = 0;
        if (GameCanvas.bubbleLines == 2) {
            GameCanvas.drawBytes(g, GameCanvas.fonts, null, GameCanvas.bubbleLine1, 0, GameCanvas.bubbleLine1.length, 0, GameCanvas.bubbleLine1X, GameCanvas.bubbleLine1Y, 20);
        } else {
            GameCanvas.drawWrappedBytes(g, GameCanvas.fonts, -1, null, GameCanvas.bubbleLine1, 0, GameCanvas.bubbleLine1.length, GameCanvas.bubbleLine1X, GameCanvas.bubbleLine1Y, GameCanvas.bubbleTextWidth, GameCanvas.bubbleTextWidth, 0, 17);
        }
        GameCanvas.currentFontIndex = savedFontIndex;
        GameCanvas.lineSpacing = savedLineSpacing;
        if (GameCanvas.bubbleLines == 2) {
            GameCanvas.drawBytes(g, GameCanvas.fonts, null, GameCanvas.bubbleLine2, 0, GameCanvas.bubbleLine2.length, 0, GameCanvas.bubbleLine2X, GameCanvas.bubbleLine2Y, 20);
        }
    }
}
