/*
 * Runs the title, options, help, side-selection and in-game menus, plus the scrolling text pages,
 * as one state machine driven by the static state and cursor. The input methods moveUp, moveDown,
 * confirm and goBack change state, cursor and originY, and paint reads them on the next frame to
 * pick the softkey commands, the item list or page, and the scroll bar. Progress and settings are
 * kept in two record stores by copying static fields of MissionController, GameResources,
 * StateRouter and GameView through one 256-byte buffer, so saveRecord and loadRecord must walk the
 * fields in the same order. openPauseMenu is static and can switch into the in-game menu without
 * an instance.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MenuScreen {

    /**
     * Field initializers run before this body, so topY and bottomY are already set;
     * GameResources.screenHeight must therefore be known before construction.
     */
    public MenuScreen() {
        running = true;
        state = 0;
        cursor = 1;
        // Lines that fit the text area, minus one; for example, screenHeight 208 and a 12-pixel
        // font give (184 - 24) / 12 - 1 = 12.
        linesPerPage = (bottomY - topY) / font.getHeight() - 1;
    }

    /**
     * Loads progress first and settings second; a failed settings load rewrites that store from
     * the current values.
     */
    public final void loadAll() {
        loadRecord(0);
        loadRecord(1);
    }

    // Record 0 holds mission progress, record 1 the settings.
    public final void saveRecord(int num) {
        // Serializes the chosen record into recordData from index 0, and saveOffset ends as the
        // record length; loadRecord reads these bytes back in exactly this order.
        try {
            saveOffset = 0;
            switch(num) {
            case 0:
                // The four grids are written row by row; their combined size plus the trailing
                // bytes must fit in the 256-byte buffer, or the resulting exception is caught and
                // nothing is saved.
                for(int i=0; i<MissionController.gridTemplateA.length; i++) {
                    for(int j=0; j<MissionController.gridTemplateA[i].length; j++)
                        recordData[saveOffset++] = MissionController.gridTemplateA[i][j];
                }
                for(int i=0; i<MissionController.gridTemplateB.length; i++) {
                    for(int j=0; j<MissionController.gridTemplateB[i].length; j++)
                        recordData[saveOffset++] = MissionController.gridTemplateB[i][j];
                }
                for(int i=0; i<MissionController.flagsTemplateA.length; i++) {
                    for(int j=0; j<MissionController.flagsTemplateA[i].length; j++)
                        recordData[saveOffset++] = MissionController.flagsTemplateA[i][j];
                }
                for(int i=0; i<MissionController.flagsTemplateB.length; i++) {
                    for(int j=0; j<MissionController.flagsTemplateB[i].length; j++)
                        recordData[saveOffset++] = MissionController.flagsTemplateB[i][j];
                }
                // Row and column are stored as single bytes, so only values from -128 to 127
                // survive the round trip.
                recordData[saveOffset++] = (byte)MissionController.savedRow;
                recordData[saveOffset++] = (byte)MissionController.savedCol;
                // Booleans are stored as 1 or 0; loadRecord treats only 1 as true.
                if(MissionController.savedTwoPlayers)
                    recordData[saveOffset++] = 1;
                else
                    recordData[saveOffset++] = 0;
                if(MissionController.savedAsTerminators)
                    recordData[saveOffset++] = 1;
                else
                    recordData[saveOffset++] = 0;
                if(MissionController.hasSavedPosition)
                    recordData[saveOffset++] = 1;
                else
                    recordData[saveOffset++] = 0;
                break;
            case 1:
                if(GameResources.musicEnabled)
                    recordData[saveOffset++] = 1;
                else
                    recordData[saveOffset++] = 0;
                if(GameResources.sfxEnabled)
                    recordData[saveOffset++] = 1;
                else
                    recordData[saveOffset++] = 0;
                // Difficulty and the menu index are each stored in one byte.
                recordData[saveOffset++] = (byte)StateRouter.difficulty;
                recordData[saveOffset++] = (byte)GameView.menuIndex;
                break;
            default:
                break;
            }
            // Each record number has its own store, named by a fixed prefix followed by the
            // number, and it is created if missing.
            store = RecordStore.openRecordStore((new StringBuffer()).append("SpaceHulkRMS").append(num).toString(), true);
            // Each store holds one record: the first save adds it, and since record IDs start at
            // 1, later saves overwrite ID 1.
            if(store.getNumRecords() == 0)
                store.addRecord(recordData, 0, saveOffset);
            else
                store.setRecord(1, recordData, 0, saveOffset);
            store.closeRecordStore();
        } catch(Exception ex) {
            return;
        }
    }

    /**
     * Opens without creating, so a missing store throws and falls into the catch; returns true
     * only when parsing reached its end.
     */
    private boolean loadRecord(int num) {
        try {
            store = RecordStore.openRecordStore((new StringBuffer()).append("SpaceHulkRMS").append(num).toString(), false);
            if(store.getNumRecords() == 0) {
                store.closeRecordStore();
            } else {
                // Copies record ID 1 into recordData starting at index 0.
                store.getRecord(1, recordData, 0);
                store.closeRecordStore();
            }
            // Reads fields in the same order saveRecord wrote them.
            readOffset = 0;
            switch(num) {
            case 0:
                for(int i=0; i<MissionController.gridTemplateA.length; i++) {
                    for(int j=0; j<MissionController.gridTemplateA[i].length; j++)
                        MissionController.gridTemplateA[i][j] = recordData[readOffset++];
                }
                for(int i=0; i<MissionController.gridTemplateB.length; i++) {
                    for(int j=0; j<MissionController.gridTemplateB[i].length; j++)
                        MissionController.gridTemplateB[i][j] = recordData[readOffset++];
                }
                for(int i=0; i<MissionController.flagsTemplateA.length; i++) {
                    for(int j=0; j<MissionController.flagsTemplateA[i].length; j++)
                        MissionController.flagsTemplateA[i][j] = recordData[readOffset++];
                }
                for(int i=0; i<MissionController.flagsTemplateB.length; i++) {
                    for(int j=0; j<MissionController.flagsTemplateB[i].length; j++)
                        MissionController.flagsTemplateB[i][j] = recordData[readOffset++];
                }
                // The stored bytes sign-extend into the int fields.
                MissionController.savedRow = recordData[readOffset++];
                MissionController.savedCol = recordData[readOffset++];
                MissionController.savedTwoPlayers = recordData[readOffset++] == 1;
                MissionController.savedAsTerminators = recordData[readOffset++] == 1;
                MissionController.hasSavedPosition = recordData[readOffset++] == 1;
                break;
            case 1:
                GameResources.musicEnabled = recordData[readOffset++] == 1;
                GameResources.sfxEnabled = recordData[readOffset++] == 1;
                StateRouter.difficulty = recordData[readOffset++];
                GameView.menuIndex = recordData[readOffset++];
                break;
            default:
                break;
            }
        } catch(Exception ex) {
            // a missing settings record is created with the current values
            if(num != 0)
                saveRecord(num);
            // False tells the caller that nothing was loaded.
            return false;
        }
        return true;
    }

    /**
     * Each frame restarts music if needed, chooses the softkey commands, draws the background and
     * logo, then the menu list or text page for the state, the options extras and the scroll bar,
     * and the softkey labels last.
     */
    public final void paint(Graphics g) {
        // Music is restarted only while the in-game menu is not open and GameView is in screen
        // state 2.
        if(!suspended && !GameResources.musicPlaying && GameView.screenState == 2) {
            GameResources.startMusic();
        }
        // -1 means no command for that key unless the state's case sets one.
        softkeyLeft = -1;
        softkeyRight = -1;
        switch(state) {
            case 0:
                softkeyRight = 0;
                break;

            case 1:
                softkeyLeft = 2;
                softkeyRight = 5;
                break;

            case 4:
                softkeyLeft = 1;
                // In the help menu the right softkey is offered only while the cursor is below 6.
                if(cursor < 6)
                    softkeyRight = 0;
                break;

            case 100:
                softkeyRight = 2;
                break;

            case 200:
                softkeyLeft = 4;
                softkeyRight = 3;
                break;

            case 203:
                softkeyLeft = 1;
                softkeyRight = 2;
                break;

            case 202:
                softkeyLeft = 1;
                softkeyRight = 6;
                break;

            case 2:
            case 201:
                softkeyLeft = 1;
                softkeyRight = 6;
                break;

            default:
                softkeyLeft = 1;
                softkeyRight = 0;
                break;
        }
        // Centred by (screen - image) >> 1, since subtraction binds tighter than the shift; anchor
        // 20 is TOP|LEFT.
        if(GameResources.spareImage != null)
            g.drawImage(GameResources.spareImage, GameResources.screenWidth - GameResources.spareImage.getWidth() >> 1, GameResources.screenHeight - GameResources.spareImage.getHeight() >> 1, 20);
        else {
            g.setColor(0);
            g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            GameResources.drawBackgroundStars(g);
        }
        // The logo is hidden once a text page has been drawn; anchor 17 is TOP|HCENTER.
        if(GameResources.splashLogo != null && !textVisible)
            g.drawImage(GameResources.splashLogo, GameResources.screenWidth >> 1, 8, 17);
        g.setFont(font);
        switch(state) {
            default:
                // Every list-style menu state takes this branch; state 0 starts one text line
                // (font height + 2) higher than the others.
                yOffset = 64;
                if(state == 0)
                    yOffset -= font.getHeight() + 2;
                // baseColor bounces across the palette every second frame: at the top end index 29
                // becomes 27 and the direction flips, so the run goes 27, 28, 27, 26; at the
                // bottom -1 becomes 1.
                currentColor = baseColor;
                targetColor = toggleColor;
                if(++colorStep > 1) {
                    colorStep = 0;
                    if(toggleColor) {
                        baseColor++;
                        if(baseColor >= bgPalette.length) {
                            baseColor -= 2;
                            toggleColor = false;
                        }
                    } else {
                        baseColor--;
                        if(baseColor < 0) {
                            baseColor = 1;
                            toggleColor = true;
                        }
                    }
                }
                // From baseColor, each later item steps one palette index with the same bounce
                // rule; both palettes have 29 entries, so an index is valid in either.
                for(int i = 0; i < menuItems[state].length; i++) {
                    // the last entry of the in-game menu is hidden when both campaign flags are set
                    if(MissionController.computerTerminators && MissionController.computerGenestealers && state == 3 && i == menuItems[state].length - 1)
                        continue;
                    // Item 0 keeps the frame's starting colour.
                    if(i != 0) {
                        if(targetColor) {
                            currentColor++;
                            if(currentColor >= themePalette.length) {
                                currentColor -= 2;
                                targetColor = false;
                            }
                        } else {
                            currentColor--;
                            if(currentColor < 0) {
                                currentColor = 1;
                                targetColor = true;
                            }
                        }
                    }
                    // An entry may span several lines; the selected entry takes its colours from
                    // bgPalette instead of themePalette.
                    for(int j = 0; j < menuItems[state][i].length; j++) {
                        if(i == cursor)
                            GameResources.drawText(g, menuItems[state][i][j], font, GameResources.screenWidth >> 1, yOffset, 17, bgPalette[currentColor], 0);
                        else
                            GameResources.drawText(g, menuItems[state][i][j], font, GameResources.screenWidth >> 1, yOffset, 17, themePalette[currentColor], 0);
                        yOffset += font.getHeight() + 2;
                    }

                    // Outside state 0, item 0 is drawn as a title with a rule under it, which is
                    // why menu cursors start at 1.
                    if(state > 0 && i == 0) {
                        g.drawLine(GameResources.screenWidth >> 3, yOffset - 2, GameResources.screenWidth - (GameResources.screenWidth >> 3), yOffset - 2);
                        yOffset += 3;
                    } else {
                        yOffset++;
                    }
                    // Fixed 12-pixel gap between items.
                    yOffset += 12;
                }
                break;

            case 100:
            case 200:
                // Static pages (help and the exit question) are drawn from originY, and cursor is
                // recomputed as the index of the first line drawn; the scroll bar and moveDown
                // depend on that value.
                textVisible = true;
                try {
                    g.setClip(0, topY, GameResources.screenWidth, (bottomY - topY) + 6);
                    lineY = originY;
                    cursor = -1;
                    for(int i = 0; i < GameResources.wrappedLines.length; i++) {
                        // A line is drawn only if its y lies strictly between topY - 20 and
                        // bottomY, and the loop stops once lines pass the bottom.
                        if(lineY > topY - 20 && lineY < bottomY) {
                            drawOutlinedText(g, GameResources.wrappedLines[i], 13, lineY, 20, 0, 0xffffff);
                            if(cursor == -1)
                                cursor = i;
                        }
                        lineY += font.getHeight() + 2;
                        if(lineY > bottomY)
                            break;
                    }

                } catch(Exception ex) { }
                // Restores the full-screen clip for the drawing that follows.
                g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                break;

            case 2:
            case 201:
            case 202:
            case 203:
                // The pages of the about sequence scroll by themselves; the post-decrement means
                // this frame draws at the old originY, and drawing starts at line index cursor,
                // which handleSelect sets to 0.
                textVisible = true;
                try {
                    g.setClip(0, topY, GameResources.screenWidth, bottomY - topY);
                    // text scrolls up by itself and restarts once the last line has left the top
                    lineY = originY--;
                    for(int i = cursor; i < GameResources.wrappedLines.length; i++) {
                        if(lineY > topY - 20 && lineY < bottomY)
                            drawOutlinedText(g, GameResources.wrappedLines[i], 13, lineY, 20, 0, 0xffffff);
                        lineY += font.getHeight() + 2;
                        // Once the line after the last one would sit above topY - 20, originY
                        // jumps back to bottomY and the text enters again from the bottom.
                        if(i == GameResources.wrappedLines.length - 1 && lineY < topY - 20)
                            originY = bottomY;
                        if(lineY > bottomY)
                            break;
                    }

                } catch(Exception ex) { }
                g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                break;
        }
        // On the options screen, cursor 2 shows the difficulty label at the bottom (anchor 33 is
        // BOTTOM|HCENTER); otherwise the tick sprite shows frame 0 only when cursor is 1 and music
        // is on.
        if(state == 1) {
            if(cursor == 2)
                GameResources.drawText(g, difficultyLabels[StateRouter.difficulty], font, GameResources.screenWidth >> 1, GameResources.screenHeight - 16, 33, 0xffffff, 0);
            else {
                if(cursor == 1 && GameResources.musicEnabled)
                    GameResources.tickCrossSprite.setFrame(0);
                else
                    GameResources.tickCrossSprite.setFrame(1);
                GameResources.tickCrossSprite.paint(g, (GameResources.screenWidth >> 1) - 8, GameResources.screenHeight - 32);
            }
        }
        // The scroll bar is shown only for static pages longer than one page; pageDepth becomes
        // the number of scroll positions, lines - (linesPerPage - 1).
        if(textPage && state != 2 && state != 201 && state != 202 && state != 203) {
            try {
                // A null page gives -1, so no bar is drawn.
                pageDepth = GameResources.wrappedLines.length;
            } catch(Exception ex) {
                pageDepth = -1;
            }
            if(pageDepth > linesPerPage) {
                if(pageDepth >= linesPerPage)
                    pageDepth -= linesPerPage - 1;
                // Example: 30 lines with linesPerPage 12 gives pageDepth 19; a 160-pixel area
                // gives stepSize 8 and sliderHeight 152, and the marker sits cursor * 8 below the
                // bar top.
                stepSize = scrollableArea / pageDepth;
                sliderHeight = stepSize * pageDepth;
                g.setColor(trackColor);
                g.fillRect(2, scrollTop - (sliderHeight >> 1) - 1, 8, sliderHeight + 2);
                g.setColor(indicatorColor1);
                g.fillRect(3, scrollTop - (sliderHeight >> 1), 6, sliderHeight);
                g.setColor(indicatorColor2);
                g.fillRect(3, scrollTop - (sliderHeight >> 1) + cursor * stepSize, 6, stepSize);
                if(cursor != 0 || cursor == 0 && originY < topY) {
                    GameResources.arrowSprite.setFrame(0);
                    GameResources.arrowSprite.paint(g, 2, scrollTop - (sliderHeight >> 1) - 10 - iX[pulseIdx]);
                }
                // The down arrow shows while more lines are left below the last full page.
                if(cursor < GameResources.wrappedLines.length - linesPerPage) {
                    GameResources.arrowSprite.setFrame(1);
                    GameResources.arrowSprite.paint(g, 2, scrollTop + (sliderHeight >> 1) + 2 + iX[pulseIdx]);
                }
                // The arrows bob by iX, one entry per frame, wrapping after 12.
                if(++pulseIdx >= iX.length)
                    pulseIdx = 0;
            }
        }
        GameResources.drawItemNames(g, softkeyLeft, softkeyRight);
    }

    /**
     * Draws the text in the outline colour at every offset in textOffset (here up-left and
     * down-right by one pixel), then draws it in the main colour on top.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outlineColor, int color)
    {
        g.setColor(outlineColor);
        for(outlineIndex = 0; outlineIndex < textOffset.length; outlineIndex++)
            g.drawString(text, x + textOffset[outlineIndex][0], y + textOffset[outlineIndex][1], anchor);

        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public final void moveUp() {
        cursorUp();
        if(!textPage) {
            running = false;
            GameResources.keyUp = false;
            return;
        }
        if(textVisible) {
            originY += 4;
            if(originY > topY)
                originY -= 4;
        }
    }


    /**
     * Scrolls text 4 pixels and undoes the step once cursor has reached the last full page, or
     * when the whole page fits; with 30 lines and linesPerPage 12, scrolling stops at cursor 18.
     */
    public final void moveDown() {
        cursorDown();
        if(!textPage) {
            running = false;
            GameResources.keyDown = false;
            return;
        }
        if(textVisible && cursor < GameResources.wrappedLines.length) {
            originY -= 4;
            if(GameResources.wrappedLines.length > linesPerPage) {
                if(cursor >= GameResources.wrappedLines.length - linesPerPage)
                    originY += 4;
            } else
            if(GameResources.wrappedLines.length <= linesPerPage)
                originY += 4;
            else
            if(cursor >= GameResources.wrappedLines.length - 1)
                originY += 4;
        }
    }

    /**
     * Before a page is first drawn, the cursor is clamped at 0; in menus it is clamped at 1, below
     * the title; while a page is visible, paint owns the cursor and it is left alone.
     */
    private static void cursorUp() {
        if(textPage && !textVisible) {
            if(--cursor < 0)
                cursor = 0;
        } else
        if(!textPage)
            if(--cursor < 1)
                cursor = 1;

    }

    /**
     * The upper bound is the last page line or the last menu item; in the in-game menu with both
     * computer flags set, the bound is one lower, matching the entry paint hides.
     */
    private static void cursorDown() {
        if(textPage && !textVisible) {
            if(++cursor > GameResources.wrappedLines.length - 1)
                cursor = GameResources.wrappedLines.length - 1;
        } else
        if(!textPage)
            if(MissionController.computerTerminators && MissionController.computerGenestealers && state == 3) {
                if(++cursor > menuItems[state].length - 2)
                    cursor = menuItems[state].length - 2;
            } else
            if(++cursor > menuItems[state].length - 1)
                cursor = menuItems[state].length - 1;
    }

    public final void confirm() {
        // Acts on the current selection, then clears running.
        handleSelect();
        running = false;
    }

    public final void resume() {
        running = true;
    }

    /**
     * Central menu selection handler
     */
    private void handleSelect() {
        // The cursor values in each case are positions in menuItems[state].
        switch(state) {
            case 0:
                switch(cursor) {
                    // Main menu item 1 opens side selection (state 5).
                    case 1:
                        StateRouter.previousState = 0;
                        state = 5;
                        cursor = 1;
                        break;

                    // Item 2 clears both computer flags before starting the game.
                    case 2:
                        cursor = 1;
                        MissionController.computerTerminators = false;
                        MissionController.computerGenestealers = false;
                        StateRouter.previousState = 0;
                        // If loading has not reached step 100, the music is marked loaded and
                        // screen state 1 is entered; otherwise the router goes to state 2 and the
                        // screen to state 3.
                        if(GameResources.loadStep < 100) {
                            GameResources.musicLoaded = true;
                            GameView.screenState = 1;
                        } else {
                            StateRouter.setState(2);
                            GameView.screenState = 3;
                        }
                        break;

                    // Item 5 starts the about sequence aboutPage1, 2, 3, 4 (states 2, 201, 202,
                    // 203), each entering from the bottom.
                    case 5:
                        GameResources.wrappedLines = aboutPage1;
                        state = 2;
                        cursor = 0;
                        textPage = true;
                        originY = bottomY;
                        break;

                    // Options records where goBack should return.
                    case 3:
                        previousState = 0;
                        previousCursor = 3;
                        state = 1;
                        cursor = 1;
                        break;

                    case 4:
                        state = 4;
                        cursor = 1;
                        break;

                    // The exit question is a static page placed just below topY.
                    case 6:
                        GameResources.wrappedLines = exitQuestion;
                        textPage = true;
                        state = 200;
                        cursor = 0;
                        originY = topY + 5;
                        break;
                }
                return;

            case 1:
                switch(cursor) {
                    case 1:
                        // The music toggle applies at once unless the in-game menu is open.
                        GameResources.musicEnabled = !GameResources.musicEnabled;
                        if(!suspended)
                            if(GameResources.musicEnabled) {
                                GameResources.musicPlaying = false;
                                GameResources.startMusic();
                            } else {
                                GameResources.stopMusic();
                            }
                        break;

                    case 2:
                        // Difficulty cycles 0, 1, 2, 0.
                        if(++StateRouter.difficulty > 2)
                            StateRouter.difficulty = 0;
                        break;
                }
                return;

            case 4:
                // Items 1 to 3 choose the help text; any cursor below 6 opens whatever page is in
                // wrappedLines as state 100, keeping the cursor in pageCursor.
                switch(cursor) {
                    case 1:
                        GameResources.wrappedLines = helpControls;
                        break;

                    case 2:
                        GameResources.wrappedLines = helpRules;
                        break;

                    case 3:
                        GameResources.wrappedLines = helpMissions;
                        break;
                }
                if(cursor < 6) {
                    pageCursor = cursor;
                    state = 100;
                    cursor = 0;
                    textPage = true;
                    originY = topY;
                }
                break;

            case 5:
            case 6:
                // Cursor 1 makes the computer play the genestealers, 2 the terminators, 3 both;
                // other values keep the current flags.
                switch(cursor) {
                    case 1:
                        MissionController.computerTerminators = false;
                        MissionController.computerGenestealers = true;
                        break;

                    case 2:
                        MissionController.computerTerminators = true;
                        MissionController.computerGenestealers = false;
                        break;

                    case 3:
                        MissionController.computerTerminators = true;
                        MissionController.computerGenestealers = true;
                        break;

                    default:
                        break;
                }
                if(GameResources.loadStep < 100) {
                    GameResources.musicLoaded = true;
                    GameView.screenState = 1;
                } else {
                    StateRouter.setState(2);
                    GameView.screenState = 3;
                }
                break;

            // Confirm moves to the next page of the about sequence.
            case 2:
                state = 201;
                GameResources.wrappedLines = aboutPage2;
                cursor = 0;
                originY = bottomY;
                textPage = true;
                return;

            case 3:
                // In-game menu: 1 resumes the screen saved in returnMode, 2 opens options, 3
                // returns to the main menu, and 4 records the current position and saves before
                // returning.
                switch(cursor) {
                    case 1:
                        GameView.screenState = returnMode;
                        suspended = false;
                        GameResources.stopMusic();
                        break;

                    case 2:
                        previousState = 3;
                        previousCursor = 2;
                        state = 1;
                        cursor = 1;
                        break;

                    case 3:
                        suspended = false;
                        state = 0;
                        cursor = 1;
                        GameResources.startMusic();
                        break;

                    case 4:
                        suspended = false;
                        state = 0;
                        cursor = 1;
                        MissionController.hasSavedPosition = true;
                        MissionController.savedRow = MissionController.currentRow;
                        MissionController.savedCol = MissionController.currentCol;
                        MissionController.writeSave();
                        saveRecord(0);
                        GameResources.startMusic();
                        break;
                }
                return;

            // Confirming the exit question saves progress, stops music and clears
            // GameView.running.
            case 200:
                saveRecord(0);
                GameResources.stopMusic();
                GameView.running = false;
                return;

            // Leaving a help page returns to the help menu at the item that opened it.
            case 100:
                state = 4;
                cursor = pageCursor;
                textPage = false;
                textVisible = false;
                return;

            case 202:
                state = 203;
                GameResources.wrappedLines = aboutPage4;
                cursor = 0;
                textPage = true;
                originY = bottomY;
                return;

            case 203:
                state = 0;
                cursor = 5;
                textPage = false;
                textVisible = false;
                originY = bottomY;
                return;

            case 201:
                state = 202;
                GameResources.wrappedLines = aboutPage3;
                cursor = 0;
                textPage = true;
                originY = bottomY;
                return;

            default:
                // Any other state only clears running.
                running = false;
                break;
        }
    }

    /**
     * Back returns each screen to its parent; in the in-game menu it restores returnMode without
     * changing suspended or state.
     */
    public final void goBack() {
        switch(state) {
            case 3:
                GameView.screenState = returnMode;
                break;

            case 5:
            case 6:
                state = 0;
                cursor = 1;
                break;

            case 1:
                // Leaving options is where settings are saved to store 1.
                state = previousState;
                cursor = previousCursor;
                saveRecord(1);
                break;

            case 200:
                state = 0;
                // Leaving a page puts the cursor back on the main menu item that opened it: 6 for
                // exit, 5 for about, 4 for help.
                cursor = 6;
                textPage = false;
                textVisible = false;
                break;

            case 2:
            case 201:
            case 202:
            case 203:
                state = 0;
                cursor = 5;
                textPage = false;
                textVisible = false;
                break;

            case 4:
                state = 0;
                cursor = 4;
                textVisible = false;
                break;

            default:
                break;
        }
    }

    /**
     * Opens the in-game menu (state 3); the given screen state is restored on resume.
     */
    public static void openPauseMenu(int mode) {
        // suspended stops paint from restarting music and the options toggle from starting or
        // stopping it while the game is paused.
        suspended = true;
        returnMode = mode;
        state = 3;
        cursor = 1;
        textPage = false;
    }

    // menu states
    public static int state;    // current menu state

    // ui
    public static Font font = Font.getFont(0, 1, 8);
    public static boolean suspended = false;  // true while the in-game menu is open over a running game

    /**
     * Current selected item index; in text pages the first visible line.
     */
    public static int cursor;

    /**
     * Menu entries per state; each entry may span several lines.
     */
    public static String menuItems[][][];

    /**
     * Labels for the values of {@code StateRouter.difficulty}, shown on the options screen.
     */
    public static String difficultyLabels[];

    // Text pages opened from menu state 4 (shown in state 100)
    public static String helpControls[];
    public static String helpRules[];
    public static String helpMissions[];

    /**
     * First of the text pages scrolled in sequence from main menu item 5.
     */
    public static String aboutPage1[];

    /**
     * Second page of that sequence.
     */
    public static String aboutPage2[];

    /**
     * Text shown from main menu item 6; confirming it saves and quits.
     */
    public static String exitQuestion[];

    /**
     * Third page of the sequence started from main menu item 5.
     */
    public static String aboutPage3[];

    /**
     * Last page of the sequence started from main menu item 5.
     */
    public static String aboutPage4[];

    public static boolean textPage;          // true while a scrollable text page is shown
    private static boolean textVisible;      // true once a text page is drawn; hides the logo and enables scrolling
    private int softkeyLeft = -1;            // command mapped to left softkey
    private int softkeyRight = -1;           // command mapped to right softkey
    public int previousState;                // state to return to when leaving the options screen
    public int previousCursor;               // cursor to return to when leaving the options screen

    public int pageCursor;                   // cursor of state 4 restored when leaving state 100
    public int yOffset;                      // current Y offset for menu item rendering
    public int lineY;                        // current Y offset for text page lines

    /**
     * Static, so it is shared with the static cursor methods; moveUp and moveDown shift it by 4
     * pixels per step.
     */
    private static int originY;              // Y of the first line in text pages
    private int pageDepth;                   // total lines in current page
    private int linesPerPage;                // visible lines per page
    private int sliderHeight = 64;           // scroll indicator bar height
    public static int returnMode;            // screen state restored when leaving the in-game menu

    private int topY = 24;                                   // top Y of scrollable text area
    /**
     * Taken from screenHeight when the object is built; later changes to the screen height do not
     * move it.
     */
    private int bottomY = GameResources.screenHeight - 24;   // bottom Y of scrollable text area
    /**
     * Parsed as ((bottomY - topY) >> 1) + topY; with screenHeight 208 this is 80 + 24 = 104.
     */
    private int scrollTop = (bottomY - topY >> 1) + topY;    // vertical center of scrollable area
    private final int scrollableArea = bottomY - topY;       // height of scrollable area

    private int stepSize;                    // indicator height per scroll step
    public int pulseIdx = 0;                                 // current index in iX
    public int[] iX = {0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 1, 1}; // vertical arrow pulse animation offsets

    public static int trackColor = 0x666677;        // scroll track background color
    public static int indicatorColor1 = 0x9999AA;   // scroll indicator bar color (inner)
    public static int indicatorColor2 = 0xCCCCFF;   // scroll position marker color

    // palette for the selected item
    private int bgPalette[] = {9474048, 9737216, 10000384, 10263552, 10526720, 10789888, 11053056, 11316224, 11579392, 11842560,
            12105728, 12368896, 12632064, 12895232, 13158400, 13421568, 13684736, 13947904, 14211072, 14474240,
            14737408, 15000576, 15263744, 15526912, 15790080, 16053248, 16316416, 16579584, 16776960};
    // palette for the other menu items
    private int themePalette[] = {9474192, 9737364, 10000536, 10263708, 10526880, 10790052, 11053224, 11316396, 11579568, 11842740,
            12105912, 12369084, 12632256, 12895428, 13158600, 13421772, 13684944, 13948116, 14211288, 14474460,
            14737632, 15000804, 15263976, 15527148, 15790320, 16053492, 16316664, 16579836, 16777215};
    private int baseColor = 0;               // palette index of the first item, cycled every other frame
    private boolean toggleColor = true;      // direction of the base palette cycle
    private int currentColor = 0;            // current palette index
    private int colorStep = 0;               // step counter for palette cycling
    private boolean targetColor = true;      // direction while stepping the palette from item to item
    private int outlineIndex;                // loop index for outline offsets
    /**
     * True after construction and resume; cleared by confirm and by cursor moves in menus.
     */
    public boolean running;

    // outline offsets for drawOutlinedText
    private int textOffset[][] = {{-1, -1}, {1, 1}};

    /**
     * Opened and closed within each save or load call.
     */
    private RecordStore store = null;         // persistence store
    private int readOffset;                   // read cursor for loadRecord
    private int saveOffset;                   // write cursor for saveRecord
    private byte recordData[] = new byte[256];         // record buffer for load and save
}
