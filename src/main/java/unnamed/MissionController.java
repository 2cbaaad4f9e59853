/*
 * Runs the mission layer of a two-sided, turn-based tactical game. It covers a campaign board for
 * choosing a mission, loading a mission resource into a 64x64 cell grid and tile map, the
 * per-frame input and computer-player loop, painting, end-of-mission checks and a save snapshot
 * kept in the MIDP record store. All state is static and shared directly with Bootstrap,
 * GameResources, TiledBackground, StateRouter and MenuScreen. The board runs enterMissionSelect
 * once, then updateMissionSelect and paintMissionSelect every frame. startMission loads the chosen
 * file, places units and calls beginTurn, after which updateMission and paintMission alternate
 * each frame and beginTurn runs again at every change of side. stateCode and targetMode decide
 * which input handler and which overlay run.
 */
package unnamed;

import com.melnobex.SpaceHulk.SpaceHulkMidlet;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static, so the class works as one global controller whose fields other classes
 * read and write directly instead of through calls.
 */
public final class MissionController {
    /**
     * Campaign cell of the stored save, -1 until one is known. With the two flags below it decides
     * whether the current setup matches the save. A two-player save matches only when neither side
     * is computer-driven. A one-player save matches only when exactly one side is, with
     * savedAsTerminators true alongside computerGenestealers or false alongside
     * computerTerminators.
     */
    public static int savedRow = -1;
    public static int savedCol = -1;
    public static boolean savedTwoPlayers = false;
    public static boolean savedAsTerminators = false;
    /**
     * startMission clears this after restoring the matching save, so the next start of the same
     * mission begins fresh instead of loading it again.
     */
    public static boolean hasSavedPosition = false;

    /**
     * Board sub-state: 0 while the cursor moves over the board, 1 while a row briefing scrolls. A
     * back press in phase 1 returns to 0.
     */
    public static int phase;
    public static int currentRow = 0;
    public static int currentCol = 0;
    /**
     * Refers to gridTemplateA or gridTemplateB itself, not a copy, so writing through it changes
     * that template. Values 0 and 3 cannot be chosen, unlocking turns 0 into 1 and 3 into 4, and 2
     * marks a won mission. In both templates column 0 holds only 3 or 4 and opens the row
     * briefing.
     */
    public static byte[][] cellTypes;

    /**
     * Board used when the genestealers side is computer-driven or neither side is. Rows are
     * jagged. Row 0 holds the challenges, in row 1 columns 1 to 3 start open, and row 2 starts
     * fully locked.
     */
    public static byte[][] gridTemplateA = new byte[][] {
        {4, 1, 1, 1},
        {4, 1, 1, 1, 0, 0, 0},
        {3, 0, 0, 0, 0, 0, 0}
    };
    /**
     * Board used when only the terminators side is computer-driven. It matches template A except
     * that its challenge row is one mission shorter.
     */
    public static byte[][] gridTemplateB = new byte[][] {
        {4, 1, 1},
        {4, 1, 1, 1, 0, 0, 0},
        {3, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Bits 1, 2 and 4 each draw a campaignExtras marker at a cell corner, but only when the board
     * was entered from state 1. The flag templates are swapped in together with their grids.
     */
    public static byte[][] cellFlags;
    public static byte[][] flagsTemplateA = new byte[][] {
        {0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0}
    };
    public static byte[][] flagsTemplateB = new byte[][] {
        {0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Texts are indexed as follows: rowBriefings and rowCaptions by row, cellSubtitles by row and
     * column, storyTextsA and storyTextsB by row and column minus one, popupTexts by popup id and
     * actionTexts by menu action id.
     */
    public static String endText;
    public static String waitText;
    public static String turnLabel;
    public static String killLabel;
    public static String objectiveLabel;
    public static String[][] popupTexts;
    public static String[][] rowBriefings;
    public static String[] rowCaptions;
    public static String[][] cellSubtitles;
    public static String[] challengeWonText;
    public static String[] challengeLostText;
    public static String[] demoTerminatorsWonText;
    public static String[] demoGenestealersWonText;
    public static String[] terminatorsWonText;
    public static String[] terminatorsLostText;
    public static String[] genestealersWonText;
    public static String[] genestealersLostText;

    /**
     * Counts star presses on the board. Other keys do not reset it, so the presses need not follow
     * each other directly.
     */
    private static int tickCounter = 0;
    /**
     * Topmost row the board cursor can reach. It is 0 only when exactly one side is
     * computer-driven and the board was entered from state 0, otherwise 1, which hides the
     * challenge row.
     */
    private static int minRow;
    private static int drawRow;
    private static int drawCol;
    /**
     * Centres a board 142 pixels wide: seven 16-pixel cells 21 pixels apart end at 6*21+16 = 142.
     * On a 176-pixel screen this gives (176-142)>>1 = 17.
     */
    private static final int boardOffsetX = (GameResources.screenWidth - 112 - 30) >> 1;
    /**
     * Vertical centring of the board, whose rows are drawn 26 pixels apart.
     */
    private static final int boardOffsetY = (GameResources.screenHeight - 64 - 30) >> 1;
    /**
     * The selection outline's green channel swings between 100 and 255, moving by one each paint.
     * pulseDown records the direction of travel.
     */
    private static boolean pulseDown = false;
    private static int pulseLevel = 255;
    /**
     * Paint counter behind the blinking mission markers. It runs from 1 to 21 and then restarts at
     * 0.
     */
    public static int animTick = 0;

    /**
     * Cells that must each hold a unit of type 1 for side 0 to finish. reservedCount says how many
     * entries are valid.
     */
    public static int[][] reservedSpots;
    public static int reservedCount;
    /**
     * Cells read from the mission file as (x, y). An entry whose x is 0 is treated as gone by both
     * checkMissionEnd and the marker painter. The field is null when the file lists none.
     */
    public static int[][] flameTargets;
    /**
     * Up to four cells of code 10 from the grid. loadMission sets both coordinates of every slot
     * to -1 first, and -1 in x marks an unused slot.
     */
    public static int[][] exitCells;
    public static int exitCellCount;
    /**
     * hasExitPoint, isTimedMission, hasTargetCell and targetX/targetY are set by buildTileMap for
     * particular missions. checkMissionEnd tests them together with whether the target cell still
     * exists.
     */
    public static boolean hasExitPoint;
    public static boolean isTimedMission;
    public static boolean hasTargetCell;
    public static int targetX;
    public static int targetY;
    /**
     * Per-mission numbers read from the file, at most 20. Index 0 is the type-1 unit threshold for
     * side 1, 1 the escape goal, 2 the kill goal, 3 the catCount goal, 4 the turn limit, 6 the
     * units placed per side-1 turn and 8 the starting mode.
     */
    public static int[] limits;
    /**
     * Written by checkMissionEnd and read by showMissionResult to choose the result text and which
     * board to update.
     */
    public static boolean terminatorsWon;
    public static int killCount;
    public static int escapedCount;
    public static int catCount;
    /**
     * Lower edge of the text area for turn and result texts, 24 pixels above the screen bottom.
     */
    public static final int bottomY;
    public static String[][][] storyTextsA;
    public static String[][][] storyTextsB;
    public static String[][] actionTexts;

    /**
     * 0 for the side whose selectable units have type 1, which computerTerminators drives. 1 for
     * the other side, which computerGenestealers drives.
     */
    public static int currentMode;
    public static int startMode;
    /**
     * Starts at 1 and grows when a full round ends. The opening placement round is absorbed
     * through autoReturn.
     */
    public static int turnNumber;
    /**
     * True for row 0. A challenge ends when its first turn ends: it is won only if checkMissionEnd
     * is satisfied at that point.
     */
    public static boolean isChallenge;
    public static boolean challengeWon;

    public static boolean computerTerminators;
    public static boolean computerGenestealers;

    /**
     * Unit the computer side is currently driving, -1 for none. hasSelection says whether that
     * choice is still in use.
     */
    public static int selectedUnit;
    public static boolean hasSelection;
    /**
     * Input state: 0 computer turn, 1 turn briefing screen, 2 cursor panning, 3 stepping the
     * focused unit, 4 action menu, 5 end-of-turn confirmation, 8 mission result screen.
     */
    private static int stateCode;
    /**
     * Cursor purpose inside state 2: 0 picks a unit, 1 picks a target for moveUnit, 2 places units
     * on entry cells of code 5.
     */
    public static int targetMode;
    /**
     * Cell codes indexed [row][col], the reverse of TiledBackground.tileMap, which is indexed
     * [col][row].
     */
    public static int[][] mapCells;
    /**
     * Triples of bytes read from the mission file, up to 50.
     */
    public static int[][] patrolRoutes;
    /**
     * Entry cells of code 5 as (x, y), up to 30. Scripted reinforcements add more during a
     * mission.
     */
    public static int[][] spawnSlots;
    public static int spawnSlotCount;
    /**
     * Entry slot the camera visits when cycling entry cells with pound and star during placement.
     */
    public static int spawnIndex;
    /**
     * Units still to place this turn on the side whose turn it is. It is refilled from limits[6]
     * at the start of each side-1 turn.
     */
    public static int remainingSpawns;
    private static int tempResult;
    public static int[][] menuOptions;
    /**
     * menuCategory is the menu on screen and menuTargetCategory the one requested. They differ
     * while the old menu slides away, and menu keys are ignored until they match.
     */
    public static int menuCategory;
    public static int menuTargetCategory;
    public static int menuIndex;
    public static int menuX;
    public static int menuY;
    /**
     * Popup on screen, or -1 for none. popupAlpha is its grey level and doubles as its remaining
     * fade time.
     */
    private static int popupIndex;
    private static int popupAlpha;
    /**
     * Map cell under the screen centre, recomputed from the pan position every frame in state 2.
     */
    public static int cursorCellX;
    public static int cursorCellY;
    /**
     * Unit whose menu or step is in progress for a human side. moveUnit keeps the unit that chose
     * a target, so it survives focusUnit being cleared.
     */
    public static int focusUnit;
    public static int moveUnit;
    public static boolean showSpecialHint;
    public static boolean showSpecialHintB;
    /**
     * Crosshair hints set during update and cleared by paintMission after it draws the crosshair,
     * so they must be set again each frame to stay visible.
     */
    public static boolean attackPending;
    public static boolean rangedAttack;
    public static boolean flameAttack;
    public static boolean pathFlagC;
    /**
     * isMapOpen shows the overview map. mapSeen makes one normal frame paint first. mapDrawn stops
     * the overview being redrawn on later paints.
     */
    public static boolean isMapOpen;
    public static boolean mapSeen;
    public static boolean mapDrawn;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapDrawX;
    public static int mapDrawY;
    public static int mapUnitIndex;
    public static int mapCellSize;
    /**
     * Unit under the cursor, or the unit the camera starts on at a turn change.
     */
    private static int hoverUnit;
    /**
     * True during the opening placement turn that beginTurn(true) forces onto side 1. Ending that
     * turn does not advance turnNumber.
     */
    private static boolean autoReturn;
    public static int[] cursorSteps;
    /**
     * Indexes into cursorSteps for the horizontal and vertical pan speed. Index 7 means still.
     */
    public static int menuOffsetX;
    public static int menuOffsetY;
    /**
     * Frames in a row in which the computer side found no unit able to act.
     */
    public static int waitCounter;
    public static int screenX;
    public static int screenY;
    /**
     * Bounds of non-empty cells found by buildTileMap. The maxima include fixed margins of 5
     * columns and 7 rows.
     */
    private static int maxCellX;
    private static int maxCellY;
    private static int minCellX;
    private static int minCellY;
    /**
     * Scan-order state for decorated wall tiles: how many plain walls have passed, after how many
     * a decorated one is placed, and the range of decorated tile ids.
     */
    private static int wallRun;
    private static int wallRunMax;
    private static int wallStartId;
    private static int wallEndId;
    private static int wallNextId;
    public static InputStream fileStream;
    public static DataInputStream fileReader;
    private static int readY;
    private static int readX;
    private static int flameTargetDataLength;
    private static int scriptLength;
    private static int limitLength;
    private static int flameTargetIndex;
    private static int tileByte;
    private static int unitSprite;
    private static byte[] saveBuffer;
    private static int saveOffset;
    private static byte saveCellX;
    private static byte saveCellY;
    private static RecordStore saveStore;
    private static byte scratchByte;
    private static int byteValue0;
    private static int byteValue1;
    private static int byteValue2;
    private static int byteValue3;
    /**
     * Start cells found in the grid as [kind, x, y, placed], where kind is the cell code minus 2.
     * At most 10 fit.
     */
    private static int[][] routeEntries;
    private static int routeCount;

    static {
        // At most four reserved spots and four exit cells.
        reservedSpots = new int[4][2];
        exitCells = new int[4][2];
        bottomY = GameResources.screenHeight - 24;
        limits = new int[20];
        // The grid is a fixed 64x64, matching the size loadMission reads.
        mapCells = new int[64][64];
        patrolRoutes = new int[50][3];
        spawnSlots = new int[30][2];
        // Menus by category, each a list of action ids that are also iconsOn/iconsOff frames and
        // actionTexts indexes. 0 and 4 are the general menus of side 0 and side 1, 5 is the
        // placement menu, 1 to 3 are unit menus of side 0 and 6 to 7 unit menus of side 1.
        menuOptions = new int[][] {{2, 7, 11, 0}, {3, 5, 12, 8, 2}, {3, 9, 12, 2}, {3, 14, 12, 10, 2}, {2, 11, 1}, {2, 11}, {4, 6, 2}, {4, 13, 2}};
        menuX = 0;
        // The menu starts just below the screen and slides up from there.
        menuY = GameResources.screenHeight;
        popupIndex = -1;
        popupAlpha = 0;
        // Pan speeds for each key direction. Holding right jumps from index 7 to 8 (+4 pixels) and
        // climbs one index per frame up to 14 (+10). Releasing the key moves the index back one
        // step per frame to 7.
        cursorSteps = new int[] {-10, -9, -8, -7, -6, -5, -4, 0, 4, 5, 6, 7, 8, 9, 10};
        menuOffsetX = 7;
        menuOffsetY = 7;
        // One save record of fixed size. packSaveData fills it, writeSave stores it whole, and
        // loadSave reads record 1 back into it.
        saveBuffer = new byte[6144];
        routeEntries = new int[10][4];
        routeCount = 0;
    }

    /**
     * Chooses the board and flag template by which side is computer-driven, then places the
     * cursor. When no save exists, the saved-mode flags are overwritten to describe the current
     * mode. With a save present they keep their stored values.
     */
    public static void enterMissionSelect() {
        phase = 0;
        if (MissionController.computerGenestealers) {
            MissionController.cellTypes = MissionController.gridTemplateA;
            MissionController.cellFlags = MissionController.flagsTemplateA;
            if (!MissionController.hasSavedPosition) {
                MissionController.savedAsTerminators = true;
                MissionController.savedTwoPlayers = false;
            }
        } else if (MissionController.computerTerminators) {
            MissionController.cellTypes = MissionController.gridTemplateB;
            MissionController.cellFlags = MissionController.flagsTemplateB;
            if (!MissionController.hasSavedPosition) {
                MissionController.savedAsTerminators = false;
                MissionController.savedTwoPlayers = false;
            }
        } else {
            MissionController.cellTypes = MissionController.gridTemplateA;
            MissionController.cellFlags = MissionController.flagsTemplateA;
            if (!MissionController.hasSavedPosition) {
                MissionController.savedTwoPlayers = true;
            }
        }

        // The two middle clauses together require exactly one computer side, so row 0 is reachable
        // only in that case and only when arriving from state 0.
        if (StateRouter.previousState == 0 && (!MissionController.computerTerminators || !MissionController.computerGenestealers) && (MissionController.computerTerminators || MissionController.computerGenestealers)) {
            MissionController.minRow = 0;
        } else {
            MissionController.minRow = 1;
            // When row 0 is hidden, a cursor left on it moves to row 1.
            if (MissionController.currentRow < MissionController.minRow) {
                MissionController.currentRow = MissionController.minRow;
            }
        }

        // Arriving from state 0 with a save moves the cursor onto the saved mission, even across
        // the row limit set above.
        if (StateRouter.previousState == 0 && MissionController.hasSavedPosition) {
            MissionController.currentRow = MissionController.savedRow;
            MissionController.currentCol = MissionController.savedCol;
        }

        // Two humans or two computer sides have no challenge row, so a cursor restored onto row 0
        // is moved to the head of row 1.
        if (!MissionController.computerTerminators && !MissionController.computerGenestealers && MissionController.currentRow == 0) {
            MissionController.currentRow = 1;
            MissionController.currentCol = 0;
        }

        if (MissionController.computerTerminators && MissionController.computerGenestealers && MissionController.currentRow == 0) {
            MissionController.currentRow = 1;
            MissionController.currentCol = 0;
        }
    }

    /**
     * Per-frame input for the board. Phase 0 moves the cursor, opens a row briefing from column 0,
     * or returns to StateRouter.previousState from an open mission cell. Phase 1 waits for a back
     * press.
     */
    public static void updateMissionSelect() {
        switch(phase) {
        case 0:
            if (GameResources.keyStar) {
                GameResources.keyStar = false;
                // ten presses unlock every mission
                if (++tickCounter > 9) {
                    tickCounter = 0;
                    // Both templates are opened, whichever one is shown. Only 0 and 3 change, so
                    // won cells keep their 2.
                    for (int i = 0; i < gridTemplateA.length; ++i) {
                        for (int j = 0; j < gridTemplateA[i].length; ++j) {
                            if (gridTemplateA[i][j] == 3) {
                                gridTemplateA[i][j] = 4;
                            }

                            if (gridTemplateA[i][j] == 0) {
                                gridTemplateA[i][j] = 1;
                            }
                        }
                    }

                    for (int i = 0; i < gridTemplateB.length; ++i) {
                        for (int j = 0; j < gridTemplateB[i].length; ++j) {
                            if (gridTemplateB[i][j] == 3) {
                                gridTemplateB[i][j] = 4;
                            }

                            if (gridTemplateB[i][j] == 0) {
                                gridTemplateB[i][j] = 1;
                            }
                        }
                    }
                }
            }

            // Back returns to the menu: state 0 when no side is computer-driven, state 5
            // otherwise. GameView.screenState 2 hands control to it.
            if (GameResources.consumeBackPress()) {
                if (!computerTerminators && !computerGenestealers) {
                    MenuScreen.state = 0;
                    MenuScreen.cursor = 1;
                } else {
                    MenuScreen.state = 5;
                }

                MenuScreen.cursor = 1;
                GameView.screenState = 2;
                return;
            }

            // Cursor keys act only when neither fire nor the forward soft key was pressed. Either
            // press falls through to the selection code below instead.
            if (!GameResources.keyFire && !GameResources.consumeForwardPress()) {
                if (GameResources.keyUp) {
                    GameResources.keyUp = false;
                    if (currentRow > minRow) {
                        --currentRow;
                    }
                } else if (GameResources.keyDown) {
                    GameResources.keyDown = false;
                    if (currentRow < cellTypes.length - 1) {
                        ++currentRow;
                    }
                } else if (GameResources.keyLeft) {
                    GameResources.keyLeft = false;
                    if (currentCol > 0) {
                        --currentCol;
                    }
                } else if (GameResources.keyRight) {
                    GameResources.keyRight = false;
                    if (currentCol < cellTypes[currentRow].length - 1) {
                        ++currentCol;
                    }
                }

                // Rows differ in length, so after moving between rows the column is clamped to the
                // new row's last cell. For example, column 3 on a 4-cell challenge row stays at 3,
                // while column 6 moving up onto it becomes 3.
                if (currentCol >= cellTypes[currentRow].length) {
                    currentCol = cellTypes[currentRow].length - 1;
                    return;
                }
                break;
            }

            GameResources.keyFire = false;
            // Locked cells (0 and 3) ignore fire.
            if (cellTypes[currentRow][currentCol] != 0 && cellTypes[currentRow][currentCol] != 3) {
                // The row head opens that row's briefing in a text area ending 16 pixels above the
                // screen bottom.
                if (currentCol == 0) {
                    phase = 1;
                    GameResources.wrappedLines = rowBriefings[currentRow];
                    GameResources.setTextArea(null, true, 0, GameResources.screenHeight - 16);
                    return;
                }

                // A mission cell returns to the calling state. currentRow and currentCol stay on
                // the chosen cell, and they are what startMission uses to build the file name.
                StateRouter.setState(StateRouter.previousState);
            }
            return;
        case 1:
            if (GameResources.consumeBackPress()) {
                phase = 0;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Paints the star background, the optional centred spareImage and then either the board or the
     * scrolling briefing. It also starts the music if it is not already playing.
     */
    public static void paintMissionSelect(Graphics g) {
        if (!GameResources.musicPlaying) {
            GameResources.startMusic();
        }

        g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
        GameResources.drawBackgroundStars(g);
        if (GameResources.spareImage != null) {
            g.drawImage(GameResources.spareImage, GameResources.screenWidth - GameResources.spareImage.getWidth() >> 1, GameResources.screenHeight - GameResources.spareImage.getHeight() >> 1, 20);
        }

        switch(phase) {
        case 0:
            // The outline pulses because the green level changes by one every paint, reversing
            // below 100 and above 254.
            g.setColor(50, pulseLevel, 50);
            if (pulseDown) {
                if (++pulseLevel > 254) {
                    pulseDown = false;
                }
            } else if (--pulseLevel < 100) {
                pulseDown = true;
            }

            // The 19x19 outline lies 2 pixels outside a 16-pixel cell, and four lines run from it
            // to the screen edges through the cell centre, 8 pixels in. With boardOffsetX 17 at
            // column 2, the cell starts at x 59 and the vertical lines sit at x 67.
            g.drawRect(boardOffsetX + currentCol * 21 - 2, boardOffsetY + currentRow * 26 - 2, 19, 19);
            g.drawLine(boardOffsetX + currentCol * 21 + 8, 0, boardOffsetX + currentCol * 21 + 8, boardOffsetY + currentRow * 26 - 2);
            g.drawLine(boardOffsetX + currentCol * 21 + 8, boardOffsetY + currentRow * 26 + 16 + 2, boardOffsetX + currentCol * 21 + 8, GameResources.screenHeight);
            g.drawLine(0, boardOffsetY + currentRow * 26 + 8, boardOffsetX + currentCol * 21 - 2, boardOffsetY + currentRow * 26 + 8);
            g.drawLine(boardOffsetX + currentCol * 21 + 2 + 16, boardOffsetY + currentRow * 26 + 8, GameResources.screenWidth, boardOffsetY + currentRow * 26 + 8);
            // Drawing starts at minRow, so the challenge row is not drawn when it cannot be
            // reached.
            drawRow = minRow;
            while (drawRow < cellTypes.length) {
                drawCol = 0;
                while (drawCol < cellTypes[drawRow].length) {
                    // Icon frames: 3 uses frame 1, 4 uses frame 0, and 0 uses frame 5 or 3. Any
                    // other value (1 or 2) uses frame 4 or 2. In each pair the first frame is
                    // chosen when computerTerminators is set.
                    if (cellTypes[drawRow][drawCol] == 3) {
                        GameResources.campaignIcons.setFrame(1);
                    } else if (cellTypes[drawRow][drawCol] == 4) {
                        GameResources.campaignIcons.setFrame(0);
                    } else if (cellTypes[drawRow][drawCol] == 0) {
                        if (computerTerminators) {
                            GameResources.campaignIcons.setFrame(5);
                        } else {
                            GameResources.campaignIcons.setFrame(3);
                        }
                    } else if (computerTerminators) {
                        GameResources.campaignIcons.setFrame(4);
                    } else {
                        GameResources.campaignIcons.setFrame(2);
                    }

                    // A white square behind the icon marks the saved mission, using the same
                    // save-match test as enterMissionSelect's fields. It is skipped when the board
                    // was entered from state 1.
                    if (StateRouter.previousState != 1 && hasSavedPosition && savedRow == drawRow && savedCol == drawCol && (savedTwoPlayers && !computerGenestealers && !computerTerminators || !savedTwoPlayers && (computerGenestealers ^ computerTerminators) && (computerGenestealers && savedAsTerminators || computerTerminators && !savedAsTerminators))) {
                        g.setColor(16777215);
                        g.fillRect(boardOffsetX + drawCol * 21 - 1, boardOffsetY + drawRow * 26 - 1, 18, 18);
                    }

                    GameResources.campaignIcons.paint(g, boardOffsetX + drawCol * 21, boardOffsetY + drawRow * 26);
                    // Entered from state 1, open mission cells show their cellFlags corner
                    // markers. Otherwise only won cells (2) show the frame-2 marker.
                    if (StateRouter.previousState == 1) {
                        if (cellTypes[drawRow][drawCol] != 0 && drawCol > 0) {
                            if ((cellFlags[drawRow][drawCol] & 1) > 0) {
                                GameResources.campaignExtras.setFrame(2);
                                GameResources.campaignExtras.paint(g, boardOffsetX + drawCol * 21 - 2, boardOffsetY + drawRow * 26 - 2);
                            }

                            if ((cellFlags[drawRow][drawCol] & 2) > 0) {
                                GameResources.campaignExtras.setFrame(0);
                                GameResources.campaignExtras.paint(g, boardOffsetX + drawCol * 21 + 16 - 6, boardOffsetY + drawRow * 26 - 2);
                            }

                            if ((cellFlags[drawRow][drawCol] & 4) > 0) {
                                GameResources.campaignExtras.setFrame(1);
                                GameResources.campaignExtras.paint(g, boardOffsetX + drawCol * 21 - 2, boardOffsetY + drawRow * 26 + 16 - 6);
                            }
                        }
                    } else if (cellTypes[drawRow][drawCol] == 2) {
                        GameResources.campaignExtras.setFrame(2);
                        GameResources.campaignExtras.paint(g, boardOffsetX + drawCol * 21 - 2, boardOffsetY + drawRow * 26 - 2);
                    }

                    ++drawCol;
                }
                ++drawRow;
            }

            // The caption and subtitle appear only for cells that can be chosen.
            if (cellTypes[currentRow][currentCol] != 0 && cellTypes[currentRow][currentCol] != 3) {
                GameResources.drawText(g, rowCaptions[currentRow], null, GameResources.screenWidth >> 1, 24, 33, 16777215, 0);
                GameResources.drawText(g, cellSubtitles[currentRow][currentCol], null, GameResources.screenWidth >> 1, 26, 17, 16777215, 0);
            }

            // drawItemNames gets 2 for a row head, 10 for the saved mission cell, 8 for other open
            // missions and -1 for locked cells.
            if (cellTypes[currentRow][currentCol] != 0 && cellTypes[currentRow][currentCol] != 3) {
                if (currentCol == 0) {
                    GameResources.drawItemNames(g, 1, 2);
                    return;
                }

                if (hasSavedPosition && savedRow == currentRow && savedCol == currentCol && (savedTwoPlayers && !computerGenestealers && !computerTerminators || !savedTwoPlayers && (computerGenestealers ^ computerTerminators) && (computerGenestealers && savedAsTerminators || computerTerminators && !savedAsTerminators))) {
                    GameResources.drawItemNames(g, 1, 10);
                    return;
                }

                GameResources.drawItemNames(g, 1, 8);
                return;
            }

            GameResources.drawItemNames(g, 1, -1);
            return;
        case 1:
            GameResources.drawScrollingText(g, false);
            GameResources.drawItemNames(g, 1, -1);
            break;
        default:
            break;
        }
    }

    /**
     * Drops back to plain cursor panning and abandons any target choice. focusUnit is left
     * unchanged.
     */
    public static void returnToCursor() {
        stateCode = 2;
        targetMode = 0;
    }

    /**
     * Only requests the category. paintMission slides the shown menu away before switching, and
     * updateMission ignores menu keys until menuCategory catches up.
     */
    private static void openMenu(int category) {
        menuTargetCategory = category;
        stateCode = 4;
    }

    /**
     * For category 1, a unit with field 25 equal to 1 gets menu 3, otherwise one with field 14
     * equal to 1 gets menu 2. For category 6, a unit of type 3 gets menu 7. Other categories
     * change nothing; the shown callers pass only 1 or 6.
     */
    private static void openUnitMenu(int category, int unitIndex) {
        switch(category) {
        case 1:
            if (Bootstrap.units[unitIndex][25] == 1) {
                menuTargetCategory = 3;
                stateCode = 4;
            } else if (Bootstrap.units[unitIndex][14] == 1) {
                menuTargetCategory = 2;
                stateCode = 4;
            } else {
                menuTargetCategory = category;
                stateCode = 4;
            }
            break;
        case 6:
            if (Bootstrap.units[unitIndex][0] == 3) {
                menuTargetCategory = 7;
                stateCode = 4;
            } else {
                menuTargetCategory = category;
                stateCode = 4;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Restarts the fade from full white even if another popup is still showing.
     */
    public static void showPopup(int popupId) {
        popupIndex = popupId;
        popupAlpha = 255;
    }

    /**
     * The text colour is the fade level copied into red, green and blue. The level drops by 8 each
     * paint, 255, 247 and so on down to 7, so a popup lasts 32 paints before it clears itself.
     */
    private static void paintPopup(Graphics g) {
        if (popupIndex != -1 && popupAlpha > 0) {
            g.setColor(popupAlpha << 16 | popupAlpha << 8 | popupAlpha);
            GameResources.drawLines(g, popupTexts[popupIndex], MenuScreen.font, GameResources.screenWidth >> 1, 40, 17, popupAlpha << 16 | popupAlpha << 8 | popupAlpha, 0);
            popupAlpha -= 8;
            if (popupAlpha < 0) {
                popupAlpha = 0;
                popupIndex = -1;
            }
        }
    }

    /**
     * Resets units, loads the file for the chosen cell, sets the counters, lets a computer
     * genestealers side place its first units, and opens the first turn. A matching save then
     * overwrites that fresh setup. Exceptions from resetting or loading are swallowed, so a
     * missing file leaves the previous grid contents in place.
     */
    public static void startMission() {
        isMapOpen = false;
        Bootstrap.sequenceActive = false;

        try {
            Bootstrap.resetUnits();
        } catch (Exception ignored) {
        }

        // Row 1, column 3 loads "1_3.shed". Row 0, column 2 loads "0_2_TSM.shed" when genestealers
        // are computer-driven and "0_2_GS.shed" otherwise, so each challenge has one file per
        // human side.
        try {
            if (currentRow == 0) {
                isChallenge = true;
                if (computerGenestealers) {
                    loadMission("" + currentRow + "_" + currentCol + "_TSM.shed", mapCells);
                } else {
                    loadMission("" + currentRow + "_" + currentCol + "_GS.shed", mapCells);
                }
            } else {
                isChallenge = false;
                loadMission("" + currentRow + "_" + currentCol + ".shed", mapCells);
            }
        } catch (Exception ignored) {
        }

        // limits[8] comes from the file just read. 0 lets side 0 move first and anything else lets
        // side 1 move first.
        if (limits[8] == 0) {
            startMode = 0;
        } else {
            startMode = 1;
        }

        turnNumber = 1;
        currentMode = startMode;
        stateCode = 1;
        selectedUnit = -1;
        hasSelection = false;
        focusUnit = -1;
        killCount = 0;
        escapedCount = 0;
        catCount = 0;
        remainingSpawns = limits[6];
        if (computerGenestealers) {
            // Up to 20 random draws over the entry slots. A draw is wasted on an occupied slot or
            // a refused spawn, so fewer than limits[6] units may appear.
            int attempts = 20;
            do {
                if (remainingSpawns <= 0) {
                    break;
                }

                int slot = GameResources.randomBelow(spawnSlotCount);
                if (Bootstrap.isCellFree(spawnSlots[slot][0], spawnSlots[slot][1]) && Bootstrap.spawnUnit(3, spawnSlots[slot][0], spawnSlots[slot][1], -1, new int[] {GameResources.randomBelow(7)})) {
                    --remainingSpawns;
                }
            } while (--attempts > 0);
        }

        // startTurn runs before beginTurn(true), which sets up side-specific text and the camera.
        // The router state is set only after that.
        Bootstrap.startTurn();
        beginTurn(true);
        StateRouter.state = 0;
        // The save is loaded after the fresh mission setup, so its units, counters, limits and
        // cell changes replace those just loaded, while the rest of the tile map stays as
        // buildTileMap made it.
        if (hasSavedPosition && savedRow == currentRow && savedCol == currentCol && (savedTwoPlayers && !computerGenestealers && !computerTerminators || !savedTwoPlayers && (computerGenestealers ^ computerTerminators) && (computerGenestealers && savedAsTerminators || computerTerminators && !savedAsTerminators))) {
            loadSave();
            hasSavedPosition = false;
            // The briefing follows the restored mode. Story texts are indexed by column minus one
            // because column 0 is the row head.
            GameResources.wrappedLines = currentMode == 1 ? storyTextsB[currentRow][currentCol - 1] : storyTextsA[currentRow][currentCol - 1];
        }
    }

    /**
     * Called with false when a side's turn ends, with currentMode still naming that side. It
     * checks whether the mission is over, hands over to the other side and prepares briefing text,
     * spawns and camera. With true, from startMission, it skips the end check and the side switch.
     */
    private static void beginTurn(boolean resetTurn) {
        popupIndex = -1;
        menuY = GameResources.screenHeight;
        // If the side that just finished is not the starting side, a full round has passed, so the
        // turn counter advances. Ending the opening placement turn clears autoReturn instead, and
        // the turn stays at 1.
        if (currentMode != startMode) {
            Bootstrap.startTurn();
            if (autoReturn) {
                autoReturn = false;
            } else {
                ++turnNumber;
            }
        }

        // The finished side is checked first, and a win stops here before any switch of side.
        if (!resetTurn) {
            if (checkMissionEnd(currentMode)) {
                if (isChallenge) {
                    challengeWon = true;
                }

                showMissionResult();
                return;
            }

            // A challenge not won by the end of its first turn is lost at once.
            if (isChallenge) {
                challengeWon = false;
                showMissionResult();
                return;
            }

            if (currentMode == 0) {
                currentMode = 1;
            } else {
                currentMode = 0;
            }
        }

        // The briefing text area spans from 40 pixels down to bottomY.
        GameResources.setTextArea(null, true, 40, bottomY);
        if (currentMode == 1) {
            GameResources.wrappedLines = storyTextsB[currentRow][currentCol - 1];
            // scripted reinforcements for particular missions
            if (currentRow == 2 && currentCol == 6 && turnNumber == 4) {
                // Coordinates use three orders: spawnSlots stores (x, y), mapCells is [y][x] and
                // tileMap is [x][y]. The new slot (34, 18) is therefore written as
                // mapCells[18][34] and tileMap[34][18].
                limits[6] = 2;
                spawnSlots[spawnSlotCount][0] = 34;
                spawnSlots[spawnSlotCount][1] = 18;
                ++spawnSlotCount;
                spawnSlots[spawnSlotCount][0] = 34;
                spawnSlots[spawnSlotCount][1] = 24;
                ++spawnSlotCount;
                mapCells[18][34] = 5;
                mapCells[24][34] = 5;
                TiledBackground.tileMap[34][18] = 3;
                TiledBackground.tileMap[34][24] = 3;
            } else if (currentRow == 2 && currentCol == 3 && turnNumber == 8) {
                // From turn 8 of this mission no further units are placed.
                limits[6] = 0;
            }

            // Each side-1 turn may place limits[6] units, whatever was left unplaced before.
            remainingSpawns = limits[6];
            if (computerGenestealers) {
                try {
                    // The computer side gets ten random draws per turn, and any units it fails to
                    // place are lost for that turn.
                    int attempts = 10;
                    while (remainingSpawns > 0) {
                        int slot = GameResources.randomBelow(spawnSlotCount);
                        if (Bootstrap.isCellFree(spawnSlots[slot][0], spawnSlots[slot][1]) && Bootstrap.spawnUnit(3, spawnSlots[slot][0], spawnSlots[slot][1], -1, new int[] {GameResources.randomBelow(7)})) {
                            --remainingSpawns;
                        }

                        if (--attempts <= 0) {
                            break;
                        }
                    }

                    Bootstrap.settleSpawns();
                } catch (Exception ignored) {
                }

                // The camera is centred on the first unit of the new side. Cell times tile size
                // plus the unit's pixel offsets plus half a tile, minus half the screen, puts the
                // unit's centre mid-screen. With 24-pixel tiles on a 176-pixel screen, a unit in
                // column 10 with no offset gives 240+12-88 = 164.
                hoverUnit = Bootstrap.nextUnit(currentMode == 0, -1);
                if (hoverUnit != -1) {
                    GameResources.panX = Bootstrap.units[hoverUnit][1] * TiledBackground.tileWidth + Bootstrap.units[hoverUnit][5] + (TiledBackground.tileWidth >> 1) - (GameResources.screenWidth >> 1);
                    GameResources.panY = Bootstrap.units[hoverUnit][2] * TiledBackground.tileHeight + Bootstrap.units[hoverUnit][6] + (TiledBackground.tileHeight >> 1) - (GameResources.screenHeight >> 1);
                    GameResources.scrollTargetX = -1;
                    GameResources.scrollTargetY = -1;
                }
            } else {
                // A human side 1 sees the entry slot at spawnIndex. The index then goes back to 0
                // for pound and star cycling.
                GameResources.panX = spawnSlots[spawnIndex][0] * TiledBackground.tileWidth + (TiledBackground.tileWidth >> 1) - (GameResources.screenWidth >> 1);
                GameResources.panY = spawnSlots[spawnIndex][1] * TiledBackground.tileHeight + (TiledBackground.tileHeight >> 1) - (GameResources.screenHeight >> 1);
            }

            spawnIndex = 0;
        } else {
            GameResources.wrappedLines = storyTextsA[currentRow][currentCol - 1];
            hoverUnit = Bootstrap.nextUnit(currentMode == 0, -1);
            Bootstrap.prepareSideTurn();
            if (hoverUnit != -1) {
                GameResources.panX = Bootstrap.units[hoverUnit][1] * TiledBackground.tileWidth + Bootstrap.units[hoverUnit][5] + (TiledBackground.tileWidth >> 1) - (GameResources.screenWidth >> 1);
                GameResources.panY = Bootstrap.units[hoverUnit][2] * TiledBackground.tileHeight + Bootstrap.units[hoverUnit][6] + (TiledBackground.tileHeight >> 1) - (GameResources.screenHeight >> 1);
            }
        }

        // Whatever the side, the turn opens on the briefing state (1) with no selection, no target
        // and the pan speed at rest.
        Bootstrap.refresh();
        selectedUnit = -1;
        hasSelection = false;
        focusUnit = -1;
        moveUnit = -1;
        Bootstrap.pendingTarget = -1;
        Bootstrap.actionInProgress = false;
        GameResources.scrollTargetX = -1;
        GameResources.scrollTargetY = -1;
        menuOffsetX = 7;
        menuOffsetY = 7;
        stateCode = 1;
        targetMode = 0;
        // When side 0 starts and side 1 is human, side 1 first gets a placement turn. currentMode
        // is forced to 1 and autoReturn marks that turn as not counting.
        if (resetTurn) {
            if (!computerGenestealers && startMode != 1) {
                stateCode = 1;
                targetMode = 0;
                currentMode = 1;
                autoReturn = true;
                GameResources.wrappedLines = storyTextsB[currentRow][currentCol - 1];
            } else {
                autoReturn = false;
            }
        }

        // A snapshot is packed at every turn start, so a save written later resumes at the start
        // of the current turn.
        packSaveData();

        // Requests a garbage collection and pauses for a quarter second. An interruption or any
        // other exception is ignored.
        try {
            System.gc();
            Thread.sleep(250L);
        } catch (Exception ignored) {
        }
    }

    // an entry cell where a blip can be placed
    private static boolean entryFree() {
        // Returns true at the first free slot. With no slots it returns false, which ends
        // placement.
        for (int i = 0; i < spawnSlotCount; ++i) {
            if (Bootstrap.isCellFree(spawnSlots[i][0], spawnSlots[i][1])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the given side's goals are met or a scripted mission ends the game. It
     * writes terminatorsWon only when it returns true.
     */
    private static boolean checkMissionEnd(int side) {
        boolean done = true;
        // For side 0 every applicable goal must hold: no flame target left, limits[2] kills,
        // limits[1] escapes, limits[3] catCount, and every reserved spot occupied by a type-1
        // unit. A limit of 0 switches its goal off.
        if (side == 0) {
            if (flameTargets != null) {
                for (int i = 0; i < flameTargets.length; ++i) {
                    if (flameTargets[i][0] != 0) {
                        done = false;
                        break;
                    }
                }
            }

            if (limits[2] > 0 && killCount < limits[2]) {
                done = false;
            }

            if (limits[1] > 0 && escapedCount < limits[1]) {
                done = false;
            }

            if (limits[3] > 0 && catCount < limits[3]) {
                done = false;
            }

            // One empty reserved spot is enough to fail. A spot counts as occupied whichever
            // type-1 unit stands on it.
            if (reservedCount > 0) {
                for (int i = 0; i < reservedCount; ++i) {
                    int occupied = 0;
                    for (int u = 0; u < Bootstrap.units.length; ++u) {
                        if (Bootstrap.units[u][0] == 1 && Bootstrap.units[u][1] == reservedSpots[i][0] && Bootstrap.units[u][2] == reservedSpots[i][1]) {
                            occupied = 1;
                        }
                    }

                    if (occupied == 0) {
                        done = false;
                        break;
                    }
                }
            }

            // A timed mission overrides the goals above: it is done exactly when its target cell
            // is gone, whatever the other goals say.
            if (isTimedMission && hasTargetCell) {
                done = false;
            } else if (isTimedMission && !hasTargetCell) {
                done = true;
            }

            // In this mission, side 0 loses once the turn reaches limits[4] without limits[1]
            // escapes.
            if (currentRow == 2 && currentCol == 6 && escapedCount < limits[1] && turnNumber >= limits[4]) {
                terminatorsWon = false;
                return true;
            }

            // Side 0 can never finish this mission by its own goals; only side 1's turn limit
            // below ends it in side 0's favour.
            if (currentRow == 1 && currentCol == 6) {
                done = false;
            }

            if (done) {
                terminatorsWon = true;
            }
        } else {
            // When flame targets exist, any type-1 unit with field 25 equal to 1 keeps side 1 from
            // finishing, and type-1 units are not counted. Otherwise live type-1 units are
            // counted.
            int alive = 0;
            for (int i = 0; i < Bootstrap.units.length; ++i) {
                if (flameTargets != null) {
                    if (Bootstrap.units[i][0] == 1 && Bootstrap.units[i][25] == 1) {
                        done = false;
                    }
                } else if (Bootstrap.units[i][0] == 1) {
                    ++alive;
                }
            }

            // Side 1 finishes once limits[0] exceeds the type-1 units still alive (plus escaped
            // ones when an escape goal exists). With limits[0] 3, two alive and none escaped, 3 <=
            // 2 fails and done stays true.
            if (limits[1] > 0) {
                if (limits[0] <= alive + escapedCount) {
                    done = false;
                }
            } else if (limits[0] <= alive) {
                done = false;
            }

            // With an exit point, side 1 is done exactly when the target cell is gone, overriding
            // the count above.
            if (hasExitPoint && hasTargetCell) {
                done = false;
            } else if (hasExitPoint && !hasTargetCell) {
                done = true;
            }

            // In this mission, side 1 failing past turn limits[4] gives side 0 the win instead.
            if (!done && currentRow == 1 && currentCol == 6 && limits[4] > 0 && turnNumber > limits[4]) {
                terminatorsWon = true;
                return true;
            }

            if (done) {
                terminatorsWon = false;
            }
        }

        return done;
    }

    /**
     * Per-frame update. The overview map and the result screen each take only their own keys.
     * Otherwise a running Bootstrap sequence is stepped, or the computer side acts, or the human
     * input state machine runs. Bootstrap, effects, pan clamping and scrolling are then updated
     * every frame.
     */
    public static void updateMission() {
        if (isMapOpen) {
            if (GameResources.consumeBackPress()) {
                isMapOpen = false;
            }

            return;
        }

        // On the result screen only the forward soft key acts, and it switches the router to state
        // 2.
        if (stateCode == 8) {
            if (GameResources.consumeForwardPress()) {
                StateRouter.state = 2;
            }

            return;
        }

        // Back or the right soft key opens the pause menu, except on the briefing and end-turn
        // screens, which use back themselves.
        if (stateCode != 5 && stateCode != 1 && stateCode != 8 && (GameResources.keyBack || GameResources.consumeRightPress())) {
            GameResources.keyBack = false;
            MenuScreen.openPauseMenu(GameView.screenState);
            GameView.screenState = 2;
        }

        // A sequence moves through three steps. Each waits until no scroll is pending and then six
        // more frames, since the timer must exceed 5. Step 0 scrolls to sequenceUnit, step 1 runs
        // it, and step 2 ends the sequence.
        if (Bootstrap.sequenceActive) {
            switch(Bootstrap.sequenceStep) {
            case 0:
                if (GameResources.scrollTargetX == -1 && GameResources.scrollTargetY == -1 && ++Bootstrap.sequenceTimer > 5) {
                    Bootstrap.sequenceTimer = 0;
                    Bootstrap.sequenceStep = 1;
                    if (Bootstrap.sequenceUnit != -1) {
                        GameResources.scrollTargetX = Bootstrap.units[Bootstrap.sequenceUnit][1] * TiledBackground.tileWidth + Bootstrap.units[Bootstrap.sequenceUnit][5] + (TiledBackground.tileWidth >> 1) - (GameResources.screenWidth >> 1);
                        GameResources.scrollTargetY = Bootstrap.units[Bootstrap.sequenceUnit][2] * TiledBackground.tileHeight + Bootstrap.units[Bootstrap.sequenceUnit][6] + (TiledBackground.tileHeight >> 1) - (GameResources.screenHeight >> 1);
                    }
                }
                break;
            case 1:
                if (GameResources.scrollTargetX == -1 && GameResources.scrollTargetY == -1 && ++Bootstrap.sequenceTimer > 5) {
                    Bootstrap.sequenceTimer = 0;
                    Bootstrap.sequenceStep = 2;
                    Bootstrap.runSequenceStep();
                }
                break;
            case 2:
                if (++Bootstrap.sequenceTimer > 5) {
                    Bootstrap.sequenceTimer = 0;
                    Bootstrap.sequenceActive = false;
                }
                break;
            default:
                break;
            }
        } else {
            // Key 0 is handed to Bootstrap.handleTransition, and nothing else runs this frame.
            if (GameResources.key0) {
                GameResources.key0 = false;
                Bootstrap.handleTransition();
                return;
            }

            // The computer plays a side only outside challenges and after the briefing, and only
            // when that side's computer flag is set: computerTerminators for mode 0,
            // computerGenestealers for mode 1.
            if (!isChallenge && stateCode != 1 && (currentMode != 0 || computerTerminators) && (currentMode != 1 || computerGenestealers)) {
                // computer-controlled side
                stateCode = 0;
                // A selected unit whose type has become 0 is dropped, so the next unit is chosen.
                if (selectedUnit > -1 && Bootstrap.units[selectedUnit][0] == 0) {
                    hasSelection = false;
                    selectedUnit = -1;
                }

                if (!hasSelection) {
                    selectedUnit = Bootstrap.nextUnit(currentMode == 0, selectedUnit);
                }

                if (selectedUnit != -1) {
                    focusUnit = selectedUnit;
                    hasSelection = true;
                }

                // While Bootstrap is mid-action, the camera only follows the unit. Between
                // actions, stepUnit(..., true) decides whether the unit acted.
                if (!Bootstrap.actionInProgress) {
                    if (Bootstrap.stepUnit(selectedUnit, true)) {
                        waitCounter = 0;
                        GameResources.scrollTargetX = Bootstrap.units[selectedUnit][1] * TiledBackground.tileWidth + Bootstrap.units[selectedUnit][5] + (TiledBackground.tileWidth >> 1) - (GameResources.screenWidth >> 1);
                        GameResources.scrollTargetY = Bootstrap.units[selectedUnit][2] * TiledBackground.tileHeight + Bootstrap.units[selectedUnit][6] + (TiledBackground.tileHeight >> 1) - (GameResources.screenHeight >> 1);
                    } else {
                        hasSelection = false;
                        // After 31 idle frames in a row, side 0 first switches command points on
                        // and waits again. Once they are on, or on side 1, the turn ends.
                        if (++waitCounter > 30) {
                            if (currentMode == 0 && !Bootstrap.commandPointsActive) {
                                Bootstrap.commandPointsActive = true;
                                waitCounter = 0;
                            } else {
                                waitCounter = 0;
                                selectedUnit = -1;
                                beginTurn(false);
                            }
                        }
                    }
                } else if (selectedUnit != -1) {
                    GameResources.scrollTargetX = Bootstrap.units[selectedUnit][1] * TiledBackground.tileWidth + Bootstrap.units[selectedUnit][5] + (TiledBackground.tileWidth >> 1) - (GameResources.screenWidth >> 1);
                    GameResources.scrollTargetY = Bootstrap.units[selectedUnit][2] * TiledBackground.tileHeight + Bootstrap.units[selectedUnit][6] + (TiledBackground.tileHeight >> 1) - (GameResources.screenHeight >> 1);
                }
            } else {
                // Human input, dispatched on stateCode.
                switch(stateCode) {
                case 1:
                    // With both sides computer-driven the briefing is skipped at once. A human
                    // side 1 that still has units to place and a free entry cell begins in
                    // placement mode. If nothing can be placed during the opening turn, that turn
                    // ends immediately.
                    if (computerGenestealers && computerTerminators || GameResources.keyFire || GameResources.consumeForwardPress()) {
                        GameResources.keyFire = false;
                        stateCode = 2;
                        if (currentMode == 1 && !computerGenestealers) {
                            if (remainingSpawns > 0 && entryFree()) {
                                targetMode = 2;
                            } else if (autoReturn) {
                                beginTurn(false);
                                return;
                            }
                        }
                    }
                    break;
                case 2:
                    // Manual panning waits until any automatic scroll has finished. Left and right
                    // (and likewise up and down) jump past the centre index and then ramp through
                    // cursorSteps, so reversing direction changes speed at once.
                    if (GameResources.scrollTargetX == -1 && GameResources.scrollTargetY == -1) {
                        if (GameResources.keyLeft) {
                            if (menuOffsetX > 7) {
                                menuOffsetX = 6;
                            } else if (--menuOffsetX < 0) {
                                menuOffsetX = 0;
                            }
                        } else if (GameResources.keyRight) {
                            if (menuOffsetX < 7) {
                                menuOffsetX = 8;
                            } else if (++menuOffsetX >= cursorSteps.length) {
                                menuOffsetX = cursorSteps.length - 1;
                            }
                        } else if (menuOffsetX > 7) {
                            --menuOffsetX;
                        } else if (menuOffsetX < 7) {
                            ++menuOffsetX;
                        }

                        if (GameResources.keyUp) {
                            if (menuOffsetY > 7) {
                                menuOffsetY = 6;
                            } else if (--menuOffsetY < 0) {
                                menuOffsetY = 0;
                            }
                        } else if (GameResources.keyDown) {
                            if (menuOffsetY < 7) {
                                menuOffsetY = 8;
                            } else if (++menuOffsetY >= cursorSteps.length) {
                                menuOffsetY = cursorSteps.length - 1;
                            }
                        } else if (menuOffsetY > 7) {
                            --menuOffsetY;
                        } else if (menuOffsetY < 7) {
                            ++menuOffsetY;
                        }

                        GameResources.panX += cursorSteps[menuOffsetX];
                        GameResources.panY += cursorSteps[menuOffsetY];
                    }

                    // The screen centre is converted from pixels to a cell through
                    // TiledBackground.scale and a shift of 16, a 16.16 fixed-point factor. With a
                    // scale of 2731, pixel 120 gives 327720>>16 = 5.
                    cursorCellX = (GameResources.panX + (GameResources.screenWidth >> 1)) * TiledBackground.scale >> 16;
                    cursorCellY = (GameResources.panY + (GameResources.screenHeight >> 1)) * TiledBackground.scale >> 16;
                    hoverUnit = Bootstrap.unitAt(cursorCellX, cursorCellY);
                    // Target mode only previews here by setting attackPending for the crosshair. A
                    // flame target needs an empty cell or an enemy and canTargetCell. A unit
                    // target needs an enemy type and canAttack. An empty cell is tested with
                    // tryMove and a final false.
                    if (targetMode == 1) {
                        if (flameAttack) {
                            if ((hoverUnit == -1 || hoverUnit != -1 && hoverUnit != moveUnit && Bootstrap.units[moveUnit][0] != Bootstrap.units[hoverUnit][0]) && Bootstrap.canTargetCell(moveUnit, cursorCellX, cursorCellY)) {
                                attackPending = true;
                            }
                        } else if (hoverUnit != -1 && hoverUnit != moveUnit) {
                            if (Bootstrap.units[moveUnit][0] != Bootstrap.units[hoverUnit][0]) {
                                attackPending = Bootstrap.canAttack(moveUnit, hoverUnit, rangedAttack);
                            }
                        } else if (Bootstrap.tryMove(moveUnit, cursorCellX, cursorCellY, rangedAttack, false)) {
                            attackPending = true;
                        }
                    } else if (targetMode == 2) {
                        if (mapCells[cursorCellY][cursorCellX] == 5) {
                            attackPending = true;
                        }

                        // During placement, pound steps backwards and star forwards through the
                        // entry slots, both wrapping, and the camera scrolls to the chosen slot.
                        if (GameResources.keyPound) {
                            GameResources.keyPound = false;
                            if (--spawnIndex < 0) {
                                spawnIndex = spawnSlotCount - 1;
                            }

                            GameResources.scrollTargetX = spawnSlots[spawnIndex][0] * TiledBackground.tileWidth + (TiledBackground.tileWidth >> 1) - (GameResources.screenWidth >> 1);
                            GameResources.scrollTargetY = spawnSlots[spawnIndex][1] * TiledBackground.tileHeight + (TiledBackground.tileHeight >> 1) - (GameResources.screenHeight >> 1);
                        } else if (GameResources.keyStar) {
                            GameResources.keyStar = false;
                            if (++spawnIndex >= spawnSlotCount) {
                                spawnIndex = 0;
                            }

                            GameResources.scrollTargetX = spawnSlots[spawnIndex][0] * TiledBackground.tileWidth + (TiledBackground.tileWidth >> 1) - (GameResources.screenWidth >> 1);
                            GameResources.scrollTargetY = spawnSlots[spawnIndex][1] * TiledBackground.tileHeight + (TiledBackground.tileHeight >> 1) - (GameResources.screenHeight >> 1);
                        }
                    }

                    // Fire acts on the current target mode.
                    if (GameResources.keyFire) {
                        GameResources.keyFire = false;
                        switch(targetMode) {
                        case 1:
                            if (flameAttack && attackPending) {
                                if (Bootstrap.targetCell(moveUnit, pathFlagC, cursorCellX, cursorCellY)) {
                                    Bootstrap.applyCellEffect(cursorCellX, cursorCellY);
                                }
                                break;
                            }

                            if (hoverUnit != -1) {
                                if (hoverUnit != moveUnit && Bootstrap.units[moveUnit][0] != Bootstrap.units[hoverUnit][0] && Bootstrap.canAttack(moveUnit, hoverUnit, rangedAttack)) {
                                    tempResult = Bootstrap.resolveAttack(moveUnit, hoverUnit, rangedAttack);
                                    // A result of -2 shows popup 0. A result equal to the
                                    // attacking unit clears the focus and returns to plain cursor
                                    // mode.
                                    if (tempResult == -2) {
                                        showPopup(0);
                                        break;
                                    }

                                    if (tempResult == moveUnit) {
                                        focusUnit = -1;
                                        targetMode = 0;
                                        stateCode = 2;
                                    }
                                }
                                break;
                            }

                            // With no unit under the cursor, the same tryMove call is repeated
                            // with true.
                            Bootstrap.tryMove(moveUnit, cursorCellX, cursorCellY, rangedAttack, true);
                            break;
                        case 2:
                            // The decrement runs only after a successful spawn. Placement ends
                            // when none are left or no entry cell is free, either finishing the
                            // opening turn or returning to unit picking.
                            if (mapCells[cursorCellY][cursorCellX] == 5 && Bootstrap.spawnUnit(3, cursorCellX, cursorCellY, -1, new int[] {GameResources.randomBelow(7)}) && (--remainingSpawns <= 0 || !entryFree())) {
                                if (autoReturn) {
                                    beginTurn(false);
                                    return;
                                }

                                targetMode = 0;
                            }
                            break;
                        default:
                            // Side 0 can pick only type-1 units and side 1 only units of other
                            // types. Picking one opens its unit menu.
                            if (hoverUnit != -1) {
                                if (currentMode == 0) {
                                    if (Bootstrap.units[hoverUnit][0] == 1) {
                                        focusUnit = hoverUnit;
                                        openUnitMenu(1, focusUnit);
                                    }
                                    break;
                                }

                                if (Bootstrap.units[hoverUnit][0] != 1) {
                                    focusUnit = hoverUnit;
                                    openUnitMenu(6, focusUnit);
                                }
                            }
                            break;
                        }
                    }

                    // Back is ignored while an action runs. In target mode it reopens the unit
                    // menu for moveUnit. During placement it opens menu 5, and otherwise it opens
                    // the side's general menu (0 or 4).
                    if (!Bootstrap.actionInProgress && GameResources.consumeBackPress()) {
                        if (targetMode == 1) {
                            stateCode = 3;
                            focusUnit = moveUnit;
                            targetMode = 0;
                            if (currentMode == 0) {
                                openUnitMenu(1, focusUnit);
                            } else {
                                openUnitMenu(6, focusUnit);
                            }
                        } else if (targetMode == 2) {
                            openMenu(5);
                        } else if (currentMode == 0) {
                            openMenu(0);
                        } else {
                            openMenu(4);
                        }
                    }

                    // Pound jumps the camera to the side's next unit and star to the previous one,
                    // then clears the focus. This assumes the side has a unit, since the index is
                    // used directly.
                    if (GameResources.keyPound) {
                        GameResources.keyPound = false;
                        focusUnit = Bootstrap.nextUnit(currentMode == 0, -1);
                        stateCode = 2;
                        targetMode = 0;
                        GameResources.scrollTargetX = Bootstrap.units[focusUnit][1] * TiledBackground.tileWidth + Bootstrap.units[focusUnit][5] + (TiledBackground.tileWidth >> 1) - (GameResources.screenWidth >> 1);
                        GameResources.scrollTargetY = Bootstrap.units[focusUnit][2] * TiledBackground.tileHeight + Bootstrap.units[focusUnit][6] + (TiledBackground.tileHeight >> 1) - (GameResources.screenHeight >> 1);
                        focusUnit = -1;
                        break;
                    }

                    if (GameResources.keyStar) {
                        GameResources.keyStar = false;
                        focusUnit = Bootstrap.previousUnit(currentMode == 0, -1);
                        stateCode = 2;
                        targetMode = 0;
                        GameResources.scrollTargetX = Bootstrap.units[focusUnit][1] * TiledBackground.tileWidth + Bootstrap.units[focusUnit][5] + (TiledBackground.tileWidth >> 1) - (GameResources.screenWidth >> 1);
                        GameResources.scrollTargetY = Bootstrap.units[focusUnit][2] * TiledBackground.tileHeight + Bootstrap.units[focusUnit][6] + (TiledBackground.tileHeight >> 1) - (GameResources.screenHeight >> 1);
                        focusUnit = -1;
                    }
                    break;
                // Steps the focused unit each frame, with camera and cursor cell following it.
                // Pound and star leave it the same way as in state 2, searching from this unit.
                case 3:
                    switch(targetMode) {
                    case 0:
                        Bootstrap.stepUnit(focusUnit, false);
                        if (focusUnit != -1) {
                            GameResources.scrollTargetX = Bootstrap.units[focusUnit][1] * TiledBackground.tileWidth + Bootstrap.units[focusUnit][5] + (TiledBackground.tileWidth >> 1) - (GameResources.screenWidth >> 1);
                            GameResources.scrollTargetY = Bootstrap.units[focusUnit][2] * TiledBackground.tileHeight + Bootstrap.units[focusUnit][6] + (TiledBackground.tileHeight >> 1) - (GameResources.screenHeight >> 1);
                            cursorCellX = Bootstrap.units[focusUnit][1];
                            cursorCellY = Bootstrap.units[focusUnit][2];
                        }
                        break;
                    default:
                        break;
                    }

                    if (!Bootstrap.actionInProgress && GameResources.consumeBackPress()) {
                        if (currentMode == 0) {
                            openUnitMenu(1, focusUnit);
                        } else {
                            openUnitMenu(6, focusUnit);
                        }
                    }

                    if (GameResources.keyPound) {
                        GameResources.keyPound = false;
                        focusUnit = Bootstrap.nextUnit(currentMode == 0, focusUnit);
                        stateCode = 2;
                        targetMode = 0;
                        GameResources.scrollTargetX = Bootstrap.units[focusUnit][1] * TiledBackground.tileWidth + Bootstrap.units[focusUnit][5] + (TiledBackground.tileWidth >> 1) - (GameResources.screenWidth >> 1);
                        GameResources.scrollTargetY = Bootstrap.units[focusUnit][2] * TiledBackground.tileHeight + Bootstrap.units[focusUnit][6] + (TiledBackground.tileHeight >> 1) - (GameResources.screenHeight >> 1);
                        focusUnit = -1;
                        break;
                    }

                    if (GameResources.keyStar) {
                        GameResources.keyStar = false;
                        focusUnit = Bootstrap.previousUnit(currentMode == 0, focusUnit);
                        stateCode = 2;
                        targetMode = 0;
                        GameResources.scrollTargetX = Bootstrap.units[focusUnit][1] * TiledBackground.tileWidth + Bootstrap.units[focusUnit][5] + (TiledBackground.tileWidth >> 1) - (GameResources.screenWidth >> 1);
                        GameResources.scrollTargetY = Bootstrap.units[focusUnit][2] * TiledBackground.tileHeight + Bootstrap.units[focusUnit][6] + (TiledBackground.tileHeight >> 1) - (GameResources.screenHeight >> 1);
                        focusUnit = -1;
                    }
                    break;
                // Keys are read only once the requested menu has fully replaced the old one. Up
                // and down wrap, and fire or the left soft key chooses the highlighted action.
                case 4:
                    if (menuTargetCategory == menuCategory) {
                        if (GameResources.keyDown) {
                            GameResources.keyDown = false;
                            if (++menuIndex >= menuOptions[menuCategory].length) {
                                menuIndex = 0;
                            }
                            break;
                        }

                        if (GameResources.keyUp) {
                            GameResources.keyUp = false;
                            if (--menuIndex < 0) {
                                menuIndex = menuOptions[menuCategory].length - 1;
                            }
                            break;
                        }

                        if (!GameResources.consumeLeftPress() && !GameResources.keyFire) {
                            break;
                        }

                        GameResources.keyFire = false;
                        // General menus: actions 0 and 1 ask to end the turn, 2 returns to the
                        // cursor, 7 enables command points and 11 opens the overview map.
                        switch(menuCategory) {
                        case 0:
                        case 4:
                        case 5:
                            switch(menuOptions[menuCategory][menuIndex]) {
                            case 0:
                            case 1:
                                stateCode = 5;
                                break;
                            case 2:
                                stateCode = 2;
                                break;
                            case 7:
                                Bootstrap.commandPointsActive = true;
                                stateCode = 2;
                                break;
                            case 11:
                                isMapOpen = true;
                                mapSeen = false;
                                mapDrawn = false;
                                break;
                            default:
                                break;
                            }
                            break;
                        // Unit menus: 3 and 4 step the unit, 5 picks a ranged target, 6 and 12 a
                        // melee target, and 14 a flame target when canUseSpecial allows it. 8, 9,
                        // 10 and 13 call the matching Bootstrap action on the unit.
                        case 1:
                        case 2:
                        case 3:
                        case 6:
                        case 7:
                            switch(menuOptions[menuCategory][menuIndex]) {
                            case 2:
                                focusUnit = -1;
                                stateCode = 2;
                                break;
                            case 3:
                            case 4:
                                targetMode = 0;
                                stateCode = 3;
                                break;
                            case 5:
                                targetMode = 1;
                                stateCode = 2;
                                moveUnit = focusUnit;
                                rangedAttack = true;
                                flameAttack = false;
                                pathFlagC = false;
                                break;
                            case 6:
                            case 12:
                                targetMode = 1;
                                stateCode = 2;
                                moveUnit = focusUnit;
                                rangedAttack = false;
                                flameAttack = false;
                                break;
                            case 8:
                                // The unit is released only if completeUnitAction reports success.
                                if (Bootstrap.completeUnitAction(focusUnit)) {
                                    focusUnit = -1;
                                    stateCode = 2;
                                }
                                break;
                            case 9:
                                // A successful mode toggle reopens the side-0 unit menu, which may
                                // now resolve to a different variant.
                                if (Bootstrap.toggleUnitMode(focusUnit)) {
                                    openUnitMenu(1, focusUnit);
                                }
                                break;
                            case 10:
                                if (focusUnit != -1) {
                                    Bootstrap.showUnitInfo(focusUnit);
                                } else {
                                    Bootstrap.showUnitInfo(moveUnit);
                                }
                                break;
                            case 13:
                                Bootstrap.endUnitTurn(focusUnit, true);
                                focusUnit = -1;
                                stateCode = 2;
                                break;
                            case 14:
                                if (Bootstrap.canUseSpecial(focusUnit, false)) {
                                    targetMode = 1;
                                    stateCode = 2;
                                    moveUnit = focusUnit;
                                    rangedAttack = true;
                                    flameAttack = true;
                                    pathFlagC = false;
                                }
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                // On the end-of-turn confirmation, back returns to the cursor. Forward, or two
                // computer sides, ends the turn through beginTurn(false).
                case 5:
                    if (GameResources.consumeBackPress()) {
                        stateCode = 2;
                        break;
                    }

                    if (computerGenestealers && computerTerminators || GameResources.consumeForwardPress()) {
                        beginTurn(false);
                    }
                    break;
                default:
                    break;
                }
            }
        }

        Bootstrap.update();
        GameResources.effects.update();
        // Pan limits are 0 and the map size plus margin minus the screen. With maxCellX 45,
        // 24-pixel tiles and a 176-pixel screen, panX stays within 0..904.
        if (GameResources.panX < 0) {
            GameResources.panX = 0;
        } else if (GameResources.panX > maxCellX * TiledBackground.tileWidth - GameResources.screenWidth) {
            GameResources.panX = maxCellX * TiledBackground.tileWidth - GameResources.screenWidth;
        }

        if (GameResources.panY < 0) {
            GameResources.panY = 0;
        } else if (GameResources.panY > maxCellY * TiledBackground.tileHeight - GameResources.screenHeight) {
            GameResources.panY = maxCellY * TiledBackground.tileHeight - GameResources.screenHeight;
        }

        GameResources.updateScroll();
    }

    /**
     * Chooses the result text, records wins on the board and saves through MenuScreen. Only a
     * human side's win changes the board: a won challenge, side 0 against computer genestealers or
     * two humans (template A), or side 1 against computer terminators (template B).
     */
    private static void showMissionResult() {
        GameResources.setTextArea(null, true, 40, bottomY);
        if (isChallenge) {
            if (challengeWon) {
                GameResources.wrappedLines = challengeWonText;
                // cellTypes refers to the active template, so this marks the challenge won in that
                // template.
                cellTypes[currentRow][currentCol] = 2;
            } else {
                GameResources.wrappedLines = challengeLostText;
            }
        } else if (terminatorsWon) {
            if (computerTerminators && computerGenestealers) {
                GameResources.wrappedLines = demoTerminatorsWonText;
            } else if (computerTerminators && !computerGenestealers) {
                GameResources.wrappedLines = genestealersLostText;
            } else {
                GameResources.wrappedLines = terminatorsWonText;
                gridTemplateA[currentRow][currentCol] = 2;
                unlockNextMissions(true);
            }
        } else if (computerTerminators && computerGenestealers) {
            GameResources.wrappedLines = demoGenestealersWonText;
        } else if (computerTerminators && !computerGenestealers) {
            GameResources.wrappedLines = genestealersWonText;
            gridTemplateB[currentRow][currentCol] = 2;
            unlockNextMissions(false);
        } else {
            GameResources.wrappedLines = terminatorsLostText;
        }

        // The result screen (state 8) waits for the forward soft key in updateMission.
        StateRouter.state = 0;
        stateCode = 8;
        GameResources.startMusic();
        GameResources.menuScreen.saveRecord(0);
    }

    /**
     * Opens the next group of missions in the chosen template (A when true), each group only after
     * the previous one is all won. Row 1 columns 1-3 open row 1 columns 4-6, which open row 2's
     * head and columns 1-3, which open row 2 columns 4-6. Only 0 and 3 change, so won cells keep
     * their 2.
     */
    private static void unlockNextMissions(boolean level2B) {
        if (level2B) {
            if (gridTemplateA[1][1] == 2 && gridTemplateA[1][2] == 2 && gridTemplateA[1][3] == 2) {
                if (gridTemplateA[1][4] == 2 && gridTemplateA[1][5] == 2 && gridTemplateA[1][6] == 2) {
                    if (gridTemplateA[2][1] == 2 && gridTemplateA[2][2] == 2 && gridTemplateA[2][3] == 2) {
                        if (gridTemplateA[2][4] != 2 && gridTemplateA[2][5] != 2 && gridTemplateA[2][6] != 2) {
                            if (gridTemplateA[2][4] == 0) {
                                gridTemplateA[2][4] = 1;
                            }

                            if (gridTemplateA[2][5] == 0) {
                                gridTemplateA[2][5] = 1;
                            }

                            if (gridTemplateA[2][6] == 0) {
                                gridTemplateA[2][6] = 1;
                            }
                        }
                    } else {
                        if (gridTemplateA[2][0] == 3) {
                            gridTemplateA[2][0] = 4;
                        }

                        if (gridTemplateA[2][1] == 0) {
                            gridTemplateA[2][1] = 1;
                        }

                        if (gridTemplateA[2][2] == 0) {
                            gridTemplateA[2][2] = 1;
                        }

                        if (gridTemplateA[2][3] == 0) {
                            gridTemplateA[2][3] = 1;
                        }
                    }
                } else {
                    if (gridTemplateA[1][4] == 0) {
                        gridTemplateA[1][4] = 1;
                    }

                    if (gridTemplateA[1][5] == 0) {
                        gridTemplateA[1][5] = 1;
                    }

                    if (gridTemplateA[1][6] == 0) {
                        gridTemplateA[1][6] = 1;
                    }
                }
            }
        } else if (gridTemplateB[1][1] == 2 && gridTemplateB[1][2] == 2 && gridTemplateB[1][3] == 2) {
            if (gridTemplateB[1][4] == 2 && gridTemplateB[1][5] == 2 && gridTemplateB[1][6] == 2) {
                if (gridTemplateB[2][1] == 2 && gridTemplateB[2][2] == 2 && gridTemplateB[2][3] == 2) {
                    if (gridTemplateB[2][4] != 2 && gridTemplateB[2][5] != 2 && gridTemplateB[2][6] != 2) {
                        if (gridTemplateB[2][4] == 0) {
                            gridTemplateB[2][4] = 1;
                        }

                        if (gridTemplateB[2][5] == 0) {
                            gridTemplateB[2][5] = 1;
                        }

                        if (gridTemplateB[2][6] == 0) {
                            gridTemplateB[2][6] = 1;
                        }
                    }
                } else {
                    if (gridTemplateB[2][0] == 3) {
                        gridTemplateB[2][0] = 4;
                    }

                    if (gridTemplateB[2][1] == 0) {
                        gridTemplateB[2][1] = 1;
                    }

                    if (gridTemplateB[2][2] == 0) {
                        gridTemplateB[2][2] = 1;
                    }

                    if (gridTemplateB[2][3] == 0) {
                        gridTemplateB[2][3] = 1;
                    }
                }
            } else {
                if (gridTemplateB[1][4] == 0) {
                    gridTemplateB[1][4] = 1;
                }

                if (gridTemplateB[1][5] == 0) {
                    gridTemplateB[1][5] = 1;
                }

                if (gridTemplateB[1][6] == 0) {
                    gridTemplateB[1][6] = 1;
                }
            }
        }
    }

    /**
     * Paints either the overview map, once, or a full-screen state (result, end-turn, briefing),
     * or the tactical view with markers, flames, effects, units, borders, crosshair, sliding menu,
     * unit info and popup.
     */
    public static void paintMission(Graphics g) {
        if (isMapOpen && mapSeen) {
            if (!mapDrawn) {
                // Width is maxCellX-4-minCellX, which after buildTileMap's +5 margin equals the
                // exact number of filled columns. Height keeps two extra rows from its +7 margin.
                // Columns 3 to 40 give a width of 38.
                mapWidth = maxCellX - 4 - minCellX;
                mapHeight = maxCellY - 4 - minCellY;
                mapDrawX = 0;
                mapDrawY = 0;
                mapCellSize = 8;

                // shrink the cells until the whole map fits on screen
                while (mapWidth * mapCellSize > GameResources.screenWidth - 8 || mapHeight * mapCellSize > GameResources.screenHeight - 8) {
                    if (--mapCellSize < 1) {
                        mapCellSize = 1;
                        break;
                    }
                }

                // The map is centred. With width 38 on a 176-pixel screen, cell size 8 needs 304 >
                // 168, and the loop above stops at 4 (152), leaving a left margin of (176-152)>>1
                // = 12.
                int left = GameResources.screenWidth - mapWidth * mapCellSize >> 1;
                int top = GameResources.screenHeight - mapHeight * mapCellSize >> 1;
                g.setClip(left - 1, top - 1, mapWidth * mapCellSize + 3, mapHeight * mapCellSize + 3);

                for (int row = minCellY; row < maxCellY - 4; ++row) {
                    for (int col = minCellX; col < maxCellX - 4; ++col) {
                        // Colours by cell code: 0 near black, 1-4 mid grey, 5 purple, 6 and 8
                        // light grey, 7 lighter grey, 10 yellow and anything else, such as 11,
                        // blue.
                        switch(mapCells[row][col]) {
                        case 0:
                            g.setColor(25, 25, 25);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            g.setColor(100, 100, 100);
                            break;
                        case 5:
                            g.setColor(150, 25, 150);
                            break;
                        case 6:
                        case 8:
                            g.setColor(150, 150, 150);
                            break;
                        case 7:
                            g.setColor(200, 200, 200);
                            break;
                        case 10:
                            g.setColor(255, 255, 0);
                            break;
                        default:
                            g.setColor(0, 0, 150);
                            break;
                        }

                        g.fillRect(left + mapDrawX * mapCellSize, top + mapDrawY * mapCellSize, mapCellSize, mapCellSize);
                        // An occupied cell is blanked and drawn with a smaller inner square in its
                        // unit type's colour: type 1 red, 2 blue, 3 green, others white.
                        if (mapCells[row][col] != 0) {
                            mapUnitIndex = Bootstrap.unitAt(col, row);
                            if (mapUnitIndex != -1) {
                                g.setColor(25, 25, 25);
                                g.fillRect(left + mapDrawX * mapCellSize, top + mapDrawY * mapCellSize, mapCellSize, mapCellSize);
                                if (Bootstrap.units[mapUnitIndex][0] == 1) {
                                    g.setColor(255, 0, 0);
                                } else if (Bootstrap.units[mapUnitIndex][0] == 2) {
                                    g.setColor(0, 0, 255);
                                } else if (Bootstrap.units[mapUnitIndex][0] == 3) {
                                    g.setColor(0, 255, 0);
                                } else {
                                    g.setColor(255, 255, 255);
                                }

                                g.fillRect(left + (mapDrawX * mapCellSize + 1), top + (mapDrawY * mapCellSize + 1), mapCellSize - 2, mapCellSize - 2);
                            }
                        }
                        ++mapDrawX;
                    }
                    mapDrawX = 0;
                    ++mapDrawY;
                }

                // The view marker uses the top-left pan position, not the screen centre, and
                // always has a fixed 16x20 size.
                cursorCellX = GameResources.panX * TiledBackground.scale >> 16;
                cursorCellY = GameResources.panY * TiledBackground.scale >> 16;
                g.setColor(255, 255, 255);
                g.drawRect(left + (cursorCellX - minCellX) * mapCellSize, top + (cursorCellY - minCellY) * mapCellSize, 16, 20);
                g.setColor(75, 75, 150);
                g.drawRect(left, top, mapWidth * mapCellSize, mapHeight * mapCellSize);
                g.setColor(0);
                g.drawRect(left - 1, top - 1, mapWidth * mapCellSize + 2, mapHeight * mapCellSize + 2);
                g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                GameResources.drawItemNames(g, 1, -1);
                // Once drawn, later paints leave the overview untouched until updateMission closes
                // it with back.
                mapDrawn = true;
            }
        } else {
            // Set during the normal paint, so opening the map from the menu first paints one
            // tactical frame that the map is then drawn over.
            mapSeen = true;
            // Result screen border: the human side's border when only one side is computer-driven,
            // and the current mode's border when both are.
            if (stateCode == 8) {
                g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                if (!computerTerminators) {
                    drawHudLeft(g);
                } else if (!computerGenestealers) {
                    drawHudRight(g);
                } else if (currentMode == 0) {
                    drawHudLeft(g);
                } else {
                    drawHudRight(g);
                }

                GameResources.drawScrollingText(g, false);
                GameResources.drawItemNames(g, -1, 2);
                return;
            }

            if (stateCode == 5) {
                g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                if (currentMode == 0) {
                    drawHudLeft(g);
                } else {
                    drawHudRight(g);
                }

                g.setColor(16777215);
                g.drawString(endText, GameResources.screenWidth >> 1, GameResources.screenHeight >> 1, 17);
                GameResources.drawItemNames(g, 4, 3);
                return;
            }

            // Two computer sides skip the briefing paint, matching update, which skips the state
            // itself.
            if (stateCode == 1) {
                if (computerGenestealers && computerTerminators) {
                    return;
                }

                g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                GameResources.drawScrollingText(g, false);
                g.setColor(14540287);
                // The kill counter takes the bottom line. When both goals exist, the escape
                // counter moves up a line.
                if (limits[2] > 0) {
                    g.drawString(killLabel + " " + killCount + "/" + limits[2], GameResources.screenWidth >> 1, GameResources.screenHeight - 16, 33);
                    if (limits[1] > 0) {
                        g.drawString(objectiveLabel + " " + escapedCount + "/" + limits[1], GameResources.screenWidth >> 1, GameResources.screenHeight - 32, 33);
                    }
                } else if (limits[1] > 0) {
                    g.drawString(objectiveLabel + " " + escapedCount + "/" + limits[1], GameResources.screenWidth >> 1, GameResources.screenHeight - 16, 33);
                }

                g.setColor(255, 255, 255);
                // During the opening placement turn, waitText replaces the turn counter. When a
                // turn limit exists the counter reads as n/limit.
                if (currentMode != 0 && autoReturn) {
                    g.drawString(waitText, GameResources.screenWidth >> 1, 26, 17);
                } else if (limits[4] > 0) {
                    g.drawString(turnLabel + " " + turnNumber + "/" + limits[4], GameResources.screenWidth >> 1, 26, 17);
                } else {
                    g.drawString(turnLabel + " " + turnNumber, GameResources.screenWidth >> 1, 26, 17);
                }

                if (currentMode == 0) {
                    drawHudLeft(g);
                } else {
                    drawHudRight(g);
                }

                GameResources.drawItemNames(g, -1, 9);
                return;
            }

            g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            TiledBackground.paint(g, GameResources.panX, GameResources.panY);
            // markers blink: shown during the second half of the cycle
            if (++animTick > 10) {
                g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                // A marker is drawn only when its cell lies within one tile left or above the
                // screen and half a tile right or below it. Icons are offset 12 pixels into the
                // cell.
                if (flameTargets != null) {
                    for (int j = 0; j < flameTargets.length; ++j) {
                        if (flameTargets[j][0] != 0) {
                            screenX = flameTargets[j][0] * TiledBackground.tileWidth - GameResources.panX;
                            screenY = flameTargets[j][1] * TiledBackground.tileHeight - GameResources.panY;
                            if (screenX <= GameResources.screenWidth + TiledBackground.halfTileWidth && screenY <= GameResources.screenHeight + TiledBackground.halfTileHeight && screenX >= -TiledBackground.tileWidth && screenY >= -TiledBackground.tileHeight) {
                                GameResources.tacmapIcons.setFrame(2);
                                GameResources.tacmapIcons.paint(g, screenX + 12, screenY + 12);
                            }
                        }
                    }
                }

                for (int j = 0; j < exitCells.length; ++j) {
                    if (exitCells[j][0] != -1) {
                        screenX = exitCells[j][0] * TiledBackground.tileWidth - GameResources.panX;
                        screenY = exitCells[j][1] * TiledBackground.tileHeight - GameResources.panY;
                        if (screenX <= GameResources.screenWidth + TiledBackground.halfTileWidth && screenY <= GameResources.screenHeight + TiledBackground.halfTileHeight && screenX >= -TiledBackground.tileWidth && screenY >= -TiledBackground.tileHeight) {
                            GameResources.tacmapIcons.setFrame(3);
                            GameResources.tacmapIcons.paint(g, screenX + 12, screenY + 12);
                        }
                    }
                }

                for (int j = 0; j < reservedCount; ++j) {
                    screenX = reservedSpots[j][0] * TiledBackground.tileWidth - GameResources.panX;
                    screenY = reservedSpots[j][1] * TiledBackground.tileHeight - GameResources.panY;
                    if (screenX <= GameResources.screenWidth + TiledBackground.halfTileWidth && screenY <= GameResources.screenHeight + TiledBackground.halfTileHeight && screenX >= -TiledBackground.tileWidth && screenY >= -TiledBackground.tileHeight) {
                        GameResources.tacmapIcons.setFrame(4);
                        GameResources.tacmapIcons.paint(g, screenX + 12, screenY + 12);
                    }
                }

                // Ticks 1 to 10 draw no markers and ticks 11 to 21 draw them, so one blink cycle
                // lasts 21 paints.
                if (animTick > 20) {
                    animTick = 0;
                }
            }

            // Flames whose x is not 0 are drawn with the same visibility test. The shared sprite
            // advances once per paint, so all flames animate in step.
            for (int i = 0; i < Bootstrap.flames.length; ++i) {
                if (Bootstrap.flames[i][0] != 0) {
                    screenX = Bootstrap.flames[i][0] * TiledBackground.tileWidth - GameResources.panX;
                    screenY = Bootstrap.flames[i][1] * TiledBackground.tileHeight - GameResources.panY;
                    if (screenX <= GameResources.screenWidth + TiledBackground.halfTileWidth && screenY <= GameResources.screenHeight + TiledBackground.halfTileHeight && screenX >= -TiledBackground.tileWidth && screenY >= -TiledBackground.tileHeight) {
                        g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                        GameResources.tacmapFlames.paint(g, screenX, screenY);
                    }
                }
            }

            GameResources.tacmapFlames.nextFrame();
            g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            GameResources.effects.render(g);
            g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
            Bootstrap.render(g);
            if (currentMode == 0) {
                drawHudLeft(g);
            } else {
                drawHudRight(g);
            }

            // In cursor mode the crosshair shows sequence 2 for a valid target, 1 for the current
            // side's hint and 0 otherwise. It is hidden while a sequence runs.
            switch(stateCode) {
            case 2:
                if (!Bootstrap.sequenceActive) {
                    if (attackPending) {
                        GameResources.crosshairSprite.setSequence(2);
                    } else if (showSpecialHint && currentMode == 0) {
                        GameResources.crosshairSprite.setSequence(1);
                    } else if (showSpecialHintB && currentMode == 1) {
                        GameResources.crosshairSprite.setSequence(1);
                    } else {
                        GameResources.crosshairSprite.setSequence(0);
                    }

                    showSpecialHint = false;
                    showSpecialHintB = false;
                    attackPending = false;
                    GameResources.crosshairSprite.paint(g, GameResources.screenWidth >> 1, GameResources.screenHeight >> 1);
                    GameResources.crosshairSprite.nextFrame();
                }
                break;
            case 4:
                // Under the menu, the highlighted action's description is shown.
                GameResources.drawLines(g, actionTexts[menuOptions[menuCategory][menuIndex]], MenuScreen.font, GameResources.screenWidth >> 1, GameResources.screenHeight - 64, 17, 16777215, 0);
                break;
            default:
                break;
            }

            // During placement, popup 4 is shown again each time the previous one has faded.
            if (targetMode == 2 && popupIndex == -1) {
                showPopup(4);
            }

            // slide the action menu in, or out and switch to the requested one
            if (stateCode == 4 && menuCategory == menuTargetCategory) {
                // The menu rises 16 pixels a frame until all its icons show. With four 20-pixel
                // icons on a 208-pixel screen it stops at 128, five frames after starting.
                if (menuY > GameResources.screenHeight - menuOptions[menuCategory].length * GameResources.iconsOn.frameHeight) {
                    menuY -= 16;
                }
            } else if (menuY < GameResources.screenHeight) {
                menuY += 16;
            } else {
                menuCategory = menuTargetCategory;
                menuIndex = 0;
            }

            // Icons are drawn from menuY down. The highlighted one uses iconsOn and the others
            // iconsOff, with the action id as the frame.
            for (int i = 0; i < menuOptions[menuCategory].length; ++i) {
                if (i == menuIndex) {
                    GameResources.iconsOn.setFrame(menuOptions[menuCategory][i]);
                    GameResources.iconsOn.paint(g, menuX, menuY + i * GameResources.iconsOn.frameHeight);
                } else {
                    GameResources.iconsOff.setFrame(menuOptions[menuCategory][i]);
                    GameResources.iconsOff.paint(g, menuX, menuY + i * GameResources.iconsOff.frameHeight);
                }
            }

            // The cap icon above the menu appears only on a human side's turn.
            if (currentMode == 0 && !computerTerminators || currentMode == 1 && !computerGenestealers) {
                GameResources.capIcons.paint(g, menuX, menuY - GameResources.capIcons.frameHeight);
                GameResources.capIcons.nextFrame();
            }

            drawSelectedUnitInfo(g);
            paintPopup(g);
        }
    }

    /**
     * Converts cell codes into TiledBackground.tileMap tile ids, records the bounds of non-empty
     * cells, applies fixed per-mission tiles and goals, then adds edge and corner tiles around
     * empty cells. Entries of the tile map that this pass does not write keep their previous
     * value.
     */
    private static void buildTileMap(int[][] cells) {
        maxCellX = 0;
        maxCellY = 0;
        minCellX = 64;
        minCellY = 64;
        wallRun = 0;
        wallRunMax = 10;
        wallStartId = 13;
        wallEndId = 16;
        wallNextId = wallStartId;

        for (int row = 0; row < cells.length; ++row) {
            for (int col = 0; col < cells[0].length; ++col) {
                switch(cells[row][col]) {
                case 0:
                    TiledBackground.tileMap[col][row] = 0;
                    break;
                case 1:
                    // every few wall tiles use a decorated variant
                    if (++wallRun > wallRunMax) {
                        // Counting runs across rows in scan order: the 11th wall cell gets tile
                        // 13, the 22nd 14, the 33rd 15, the 44th 16 and the 55th 13 again.
                        TiledBackground.tileMap[col][row] = wallNextId;
                        if (++wallNextId > wallEndId) {
                            wallNextId = wallStartId;
                        }

                        wallRun = 0;
                        break;
                    }

                    TiledBackground.tileMap[col][row] = 1;
                    break;
                case 2:
                case 3:
                case 4:
                    TiledBackground.tileMap[col][row] = 2;
                    break;
                case 5:
                    TiledBackground.tileMap[col][row] = 3;
                    break;
                case 6:
                case 8:
                    // Codes 6/8 and 7 choose a different tile when the cell to the left is empty:
                    // 6 or 8, and 5 or 7.
                    if (cells[row][col - 1] == 0) {
                        TiledBackground.tileMap[col][row] = 6;
                        break;
                    }

                    TiledBackground.tileMap[col][row] = 8;
                    break;
                case 7:
                    if (cells[row][col - 1] == 0) {
                        TiledBackground.tileMap[col][row] = 5;
                        break;
                    }

                    TiledBackground.tileMap[col][row] = 7;
                    break;
                case 10:
                    TiledBackground.tileMap[col][row] = 4;
                    break;
                default:
                    break;
                }

                // Only cells above 0 count toward the bounds. Negative bytes from the file are
                // ignored here.
                if (cells[row][col] > 0) {
                    if (col > maxCellX) {
                        maxCellX = col;
                    }

                    if (col < minCellX) {
                        minCellX = col;
                    }

                    if (row > maxCellY) {
                        maxCellY = row;
                    }

                    if (row < minCellY) {
                        minCellY = row;
                    }
                }
            }
        }

        // Margins beyond the last filled cell. The pan clamp in updateMission and the overview
        // size both rely on them.
        maxCellX += 5;
        maxCellY += 7;
        reservedCount = 0;
        hasTargetCell = false;
        hasExitPoint = false;
        isTimedMission = false;
        // Per-mission fixtures. Each cell is written twice in opposite index orders:
        // tileMap[35][21] and cells[21][35] are the same cell (x 35, y 21), with the reserved spot
        // beside it at (34, 21).
        switch(currentRow) {
        case 1:
            switch(currentCol) {
            case 1:
                TiledBackground.tileMap[13][30] = 12;
                TiledBackground.tileMap[14][30] = 12;
                TiledBackground.tileMap[15][30] = 12;
                break;
            case 4:
                TiledBackground.tileMap[17][15] = 11;
                TiledBackground.tileMap[17][26] = 11;
                break;
            case 6:
                TiledBackground.tileMap[29][38] = 10;
                cells[38][29] = 11;
                hasTargetCell = true;
                hasExitPoint = true;
                targetX = 29;
                targetY = 38;
                break;
            default:
                break;
            }
            break;
        case 2:
            switch(currentCol) {
            case 1:
                TiledBackground.tileMap[35][21] = 12;
                cells[21][35] = 11;
                reservedSpots[reservedCount][0] = 34;
                reservedSpots[reservedCount][1] = 21;
                ++reservedCount;
                break;
            case 5:
                TiledBackground.tileMap[27][9] = 12;
                cells[9][27] = 11;
                hasTargetCell = true;
                isTimedMission = true;
                targetX = 27;
                targetY = 9;
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }

        // edge tiles around the walkable area
        for (int row = 1; row < cells.length - 1; ++row) {
            for (int col = 1; col < cells[0].length - 1; ++col) {
                // For an empty cell with exactly one filled side across a row or column, the tile
                // depends on which side is filled and whether the cell above or below (or left or
                // right) is filled too. Examples are 17-20 for those combinations and 21-24 for a
                // single edge.
                if (cells[row][col] == 0) {
                    if (cells[row][col - 1] == 0 && cells[row][col + 1] != 0) {
                        if (cells[row - 1][col] != 0) {
                            TiledBackground.tileMap[col][row] = 18;
                        } else if (cells[row + 1][col] != 0) {
                            TiledBackground.tileMap[col][row] = 20;
                        } else {
                            TiledBackground.tileMap[col][row] = 24;
                        }
                    } else if (cells[row][col + 1] == 0 && cells[row][col - 1] != 0) {
                        if (cells[row - 1][col] != 0) {
                            TiledBackground.tileMap[col][row] = 17;
                        } else if (cells[row + 1][col] != 0) {
                            TiledBackground.tileMap[col][row] = 19;
                        } else {
                            TiledBackground.tileMap[col][row] = 23;
                        }
                    } else if (cells[row - 1][col] == 0 && cells[row + 1][col] != 0) {
                        if (cells[row][col - 1] != 0) {
                            TiledBackground.tileMap[col][row] = 19;
                        } else if (cells[row][col + 1] != 0) {
                            TiledBackground.tileMap[col][row] = 20;
                        } else {
                            TiledBackground.tileMap[col][row] = 21;
                        }
                    } else if (cells[row + 1][col] == 0 && cells[row - 1][col] != 0) {
                        if (cells[row][col - 1] != 0) {
                            TiledBackground.tileMap[col][row] = 17;
                        } else if (cells[row][col + 1] != 0) {
                            TiledBackground.tileMap[col][row] = 18;
                        } else {
                            TiledBackground.tileMap[col][row] = 22;
                        }
                    }
                }
            }
        }

        // outer corner tiles
        for (int row = 1; row < cells.length - 1; ++row) {
            for (int col = 1; col < cells[0].length - 1; ++col) {
                // This pass runs second and overwrites: an empty cell whose two neighbours toward
                // a filled diagonal are both empty gets one of tiles 25-28, one for each diagonal.
                if (cells[row][col] == 0) {
                    if (cells[row][col + 1] == 0 && cells[row + 1][col] == 0 && cells[row + 1][col + 1] != 0) {
                        TiledBackground.tileMap[col][row] = 25;
                    } else if (cells[row][col - 1] == 0 && cells[row + 1][col] == 0 && cells[row + 1][col - 1] != 0) {
                        TiledBackground.tileMap[col][row] = 26;
                    } else if (cells[row][col + 1] == 0 && cells[row - 1][col] == 0 && cells[row - 1][col + 1] != 0) {
                        TiledBackground.tileMap[col][row] = 27;
                    } else if (cells[row][col - 1] == 0 && cells[row - 1][col] == 0 && cells[row - 1][col - 1] != 0) {
                        TiledBackground.tileMap[col][row] = 28;
                    }
                }
            }
        }
    }

    /**
     * Reads a mission resource as a sequence of blocks, each a tag byte and a length short. The
     * blocks are the 64x64 grid, flame targets, pre-placed side-1 units, one type-4 unit, three
     * position blocks that are read but not used, limits and patrol routes. Any exception ends the
     * reading early, yet the stream is still closed and the tile map rebuilt.
     */
    private static void loadMission(String fileName, int[][] cells) {
        try {
            fileStream = SpaceHulkMidlet.instance.getClass().getResourceAsStream("/MISSIONS_TLV/" + fileName);
            fileReader = new DataInputStream(fileStream);
            // an extra byte follows the 1-3-3-7 signature
            if (fileReader.readByte() == 1 && fileReader.readByte() == 3 && fileReader.readByte() == 3 && fileReader.readByte() == 7) {
                fileReader.readByte();
            }

            // Because && stops at the first mismatch, the number of signature bytes consumed
            // varies: one byte when the first is not 1, five when all four match.
            fileReader.readByte();
            fileReader.readShort();
            // Start-cell, entry and exit tables are rebuilt from scratch, and the grid is read row
            // by row, i as y and j as x.
            if (cells != null) {
                spawnSlotCount = 0;
                exitCellCount = 0;

                for (int i = 0; i < exitCells.length; ++i) {
                    exitCells[i][0] = -1;
                    exitCells[i][1] = -1;
                }

                routeCount = 0;

                for (int i = 0; i < 64; ++i) {
                    for (int j = 0; j < 64; ++j) {
                        try {
                            tileByte = fileReader.readByte();
                            cells[i][j] = tileByte;
                            // Codes 2, 3 and 4 become start cells of kind 0, 1 and 2. Code 5 adds
                            // an entry slot and code 10 an exit cell. Each cell has its own try,
                            // so a table overflow only skips that cell's record.
                            switch(tileByte) {
                            case 2:
                                routeEntries[routeCount][0] = 0;
                                routeEntries[routeCount][1] = j;
                                routeEntries[routeCount][2] = i;
                                ++routeCount;
                                break;
                            case 3:
                                routeEntries[routeCount][0] = 1;
                                routeEntries[routeCount][1] = j;
                                routeEntries[routeCount][2] = i;
                                ++routeCount;
                                break;
                            case 4:
                                routeEntries[routeCount][0] = 2;
                                routeEntries[routeCount][1] = j;
                                routeEntries[routeCount][2] = i;
                                ++routeCount;
                                break;
                            case 5:
                                spawnSlots[spawnSlotCount][0] = j;
                                spawnSlots[spawnSlotCount][1] = i;
                                ++spawnSlotCount;
                                break;
                            case 10:
                                exitCells[exitCellCount][0] = j;
                                exitCells[exitCellCount][1] = i;
                                ++exitCellCount;
                                break;
                            default:
                                break;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Start-cell units are spawned as soon as the grid is read, before any other
                // block.
                orderRouteEntries();
            }

            fileReader.readByte();
            flameTargetDataLength = fileReader.readShort();
            if (flameTargetDataLength == 0) {
                flameTargets = null;
            } else {
                // The length counts bytes, two per target: a length of 6 gives three targets.
                flameTargets = new int[flameTargetDataLength >> 1][2];
                flameTargetIndex = 0;

                for (int i = 0; i < flameTargetDataLength; i += 2) {
                    flameTargets[flameTargetIndex][0] = fileReader.readByte();
                    flameTargets[flameTargetIndex][1] = fileReader.readByte();
                    ++flameTargetIndex;
                }
            }

            fileReader.readByte();
            scriptLength = fileReader.readShort();

            for (int i = 0; i < scriptLength; i += 2) {
                readX = fileReader.readByte();
                readY = fileReader.readByte();
                // Each byte pair places a side-1 unit. Challenges pass randomBelow(6)+1 instead of
                // randomBelow(7).
                if (isChallenge) {
                    Bootstrap.spawnUnit(3, readX, readY, -2, new int[] {GameResources.randomBelow(6) + 1});
                } else {
                    Bootstrap.spawnUnit(3, readX, readY, -2, new int[] {GameResources.randomBelow(7)});
                }
            }

            fileReader.readByte();
            fileReader.readShort();
            readX = fileReader.readByte();
            readY = fileReader.readByte();
            // An x of -1 means no type-4 unit.
            if (readX != -1) {
                Bootstrap.spawnUnit(4, readX, readY, 2, null);
            }

            fileReader.readByte();
            fileReader.readShort();
            readX = fileReader.readByte();
            readY = fileReader.readByte();
            fileReader.readByte();
            fileReader.readShort();
            readX = fileReader.readByte();
            readY = fileReader.readByte();
            fileReader.readByte();
            fileReader.readShort();
            readX = fileReader.readByte();
            readY = fileReader.readByte();
            // Up to limitLength bytes go into limits, which holds at most 20.
            fileReader.readByte();
            limitLength = fileReader.readShort();

            for (int i = 0; i < limitLength; ++i) {
                limits[i] = fileReader.readByte();
            }

            fileReader.readByte();
            limitLength = fileReader.readShort();
            int route = 0;

            // The loop stops while three bytes remain: a length of 9 reads two triples, at i 0 and
            // 3.
            for (int i = 0; i < limitLength - 3; i += 3) {
                patrolRoutes[route][0] = fileReader.readByte();
                patrolRoutes[route][1] = fileReader.readByte();
                patrolRoutes[route][2] = fileReader.readByte();
                ++route;
            }

            // Each of the 30 unit slots is initialised once all units are placed.
            for (int i = 0; i < 30; ++i) {
                Bootstrap.initUnit(i);
            }
        } catch (Exception ignored) {
        }
        try {
            fileReader.close();
        } catch (Exception ignored) {
        }

        // Runs even after a failed read, rebuilding the tiles from whatever mapCells now holds.
        buildTileMap(mapCells);
    }

    /**
     * Border for mode 0: the same image at the left edge and, mirrored, anchored at the last pixel
     * column.
     */
    private static void drawHudLeft(Graphics g) {
        GameResources.tsmBorder.setFlipped(false);
        GameResources.tsmBorder.paint(g, 0, 0);
        GameResources.tsmBorder.setFlipped(true);
        GameResources.tsmBorder.paint(g, GameResources.screenWidth - 1, 0);
    }

    /**
     * Border for mode 1, built the same way from gsBorder.
     */
    private static void drawHudRight(Graphics g) {
        GameResources.gsBorder.setFlipped(false);
        GameResources.gsBorder.paint(g, 0, 0);
        GameResources.gsBorder.setFlipped(true);
        GameResources.gsBorder.paint(g, GameResources.screenWidth - 1, 0);
        GameResources.gsBorder.paint(g, GameResources.screenWidth - 1, 0);
    }

    /**
     * Shows the unit's field 8 as a scoreFont frame beside apSprite frame 0, and on side 0 also
     * the command points once active. On the computer's turn focusUnit equals selectedUnit, set in
     * updateMission. Exceptions are swallowed.
     */
    private static void drawSelectedUnitInfo(Graphics g) {
        try {
            if (stateCode == 0 && selectedUnit > -1 && hasSelection || stateCode != 0 && focusUnit > -1) {
                unitSprite = Bootstrap.units[focusUnit][8];
                GameResources.apSprite.setFrame(0);
                GameResources.apSprite.paint(g, GameResources.screenWidth - 8, GameResources.screenHeight - 8);
                GameResources.scoreFont.setFrame(unitSprite);
                GameResources.scoreFont.paint(g, GameResources.screenWidth - 8 - 12, GameResources.screenHeight - 8 - 17);
                if (Bootstrap.commandPointsActive && currentMode == 0) {
                    GameResources.apSprite.setFrame(1);
                    GameResources.apSprite.paint(g, GameResources.screenWidth - 8, GameResources.screenHeight - 32);
                    GameResources.scoreFont.setFrame(Bootstrap.commandPoints);
                    GameResources.scoreFont.paint(g, GameResources.screenWidth - 8 - 12, GameResources.screenHeight - 32 - 17);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Packs the turn-start state into saveBuffer in the order loadSave reads it. There are five
     * little-endian ints (20 bytes), two flag bytes and 20 limit ints (80 bytes), so the
     * flame-target flag sits at offset 102. After that come the targets, every unit field, cell
     * lists ended by -1 pairs, the flame triples and the autoReturn byte.
     */
    private static void packSaveData() {
        try {
            saveOffset = 0;
            writeIntAt(currentMode, saveOffset);
            saveOffset += 4;
            writeIntAt(turnNumber, saveOffset);
            saveOffset += 4;
            writeIntAt(killCount, saveOffset);
            saveOffset += 4;
            writeIntAt(escapedCount, saveOffset);
            saveOffset += 4;
            writeIntAt(catCount, saveOffset);
            saveOffset += 4;
            if (hasTargetCell) {
                saveBuffer[saveOffset] = 1;
            } else {
                saveBuffer[saveOffset] = 0;
            }

            ++saveOffset;
            if (isTimedMission) {
                saveBuffer[saveOffset] = 1;
            } else {
                saveBuffer[saveOffset] = 0;
            }

            ++saveOffset;

            for (int i = 0; i < limits.length; ++i) {
                writeIntAt(limits[i], saveOffset);
                saveOffset += 4;
            }

            // With targets, a count byte follows the flag and the targets start at 104: three
            // targets of two ints fill 104-127. Without targets the units start at 103.
            if (flameTargets == null) {
                saveBuffer[saveOffset] = 0;
            } else {
                saveBuffer[saveOffset] = 1;
                ++saveOffset;
                saveBuffer[saveOffset] = (byte)flameTargets.length;
            }

            ++saveOffset;
            if (flameTargets != null) {
                for (int i = 0; i < flameTargets.length; ++i) {
                    for (int j = 0; j < flameTargets[0].length; ++j) {
                        writeIntAt(flameTargets[i][j], saveOffset);
                        saveOffset += 4;
                    }
                }
            }

            // Every field of every unit is stored as a 4-byte int, whatever its use.
            for (int i = 0; i < Bootstrap.units.length; ++i) {
                for (int j = 0; j < Bootstrap.units[0].length; ++j) {
                    writeIntAt(Bootstrap.units[i][j], saveOffset);
                    saveOffset += 4;
                }
            }

            // Cells of code 6 are listed as (x, y) byte pairs, since the reloaded mission file
            // cannot reproduce changes to them. Coordinates stay within 0..63, so the -1 pair
            // cannot be mistaken for a cell.
            for (int i = 0; i < mapCells.length; ++i) {
                for (int j = 0; j < mapCells[0].length; ++j) {
                    if (mapCells[i][j] == 6) {
                        saveBuffer[saveOffset] = (byte)j;
                        ++saveOffset;
                        saveBuffer[saveOffset] = (byte)i;
                        ++saveOffset;
                    }
                }
            }

            saveBuffer[saveOffset] = -1;
            ++saveOffset;
            saveBuffer[saveOffset] = -1;
            ++saveOffset;

            // Rubble cells follow as their own -1-terminated list of byte pairs.
            for (int i = 0; i < Bootstrap.rubbleCount; ++i) {
                saveBuffer[saveOffset] = (byte)Bootstrap.rubble[i][0];
                ++saveOffset;
                saveBuffer[saveOffset] = (byte)Bootstrap.rubble[i][1];
                ++saveOffset;
            }

            saveBuffer[saveOffset] = -1;
            ++saveOffset;
            saveBuffer[saveOffset] = -1;
            ++saveOffset;

            // Flames are a fixed number of byte triples, so they need no terminator.
            for (int i = 0; i < Bootstrap.flames.length; ++i) {
                saveBuffer[saveOffset] = (byte)Bootstrap.flames[i][0];
                ++saveOffset;
                saveBuffer[saveOffset] = (byte)Bootstrap.flames[i][1];
                ++saveOffset;
                saveBuffer[saveOffset] = (byte)Bootstrap.flames[i][2];
                ++saveOffset;
            }

            // saved in the opening placement, before the Terminators' turn 1
            saveBuffer[saveOffset] = (byte)(autoReturn ? 1 : 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the record store if needed and stores the whole 6144-byte buffer as record 1, adding
     * it on first use and overwriting it afterwards. Any failure is ignored.
     */
    public static void writeSave() {
        try {
            saveStore = RecordStore.openRecordStore("SpaceHulkRMS_GameSave", true);
            if (saveStore.getNumRecords() == 0) {
                saveStore.addRecord(saveBuffer, 0, saveBuffer.length);
            } else {
                saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
            }
            saveStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    /**
     * Restores the state packed by packSaveData over a freshly loaded mission. Opening without
     * create throws when no store exists, and that exception ends the load silently.
     */
    private static void loadSave() {
        try {
            saveStore = RecordStore.openRecordStore("SpaceHulkRMS_GameSave", false);
            if (saveStore.getNumRecords() == 0) {
                saveStore.closeRecordStore();
                return;
            }

            // Record 1 is copied into the shared buffer before any value is read.
            saveStore.getRecord(1, saveBuffer, 0);
            saveStore.closeRecordStore();
            saveOffset = 0;
            currentMode = readIntAt(saveOffset);
            saveOffset += 4;
            turnNumber = readIntAt(saveOffset);
            saveOffset += 4;
            killCount = readIntAt(saveOffset);
            saveOffset += 4;
            escapedCount = readIntAt(saveOffset);
            saveOffset += 4;
            catCount = readIntAt(saveOffset);
            saveOffset += 4;
            hasTargetCell = saveBuffer[saveOffset] == 1;
            ++saveOffset;
            isTimedMission = saveBuffer[saveOffset] == 1;
            ++saveOffset;

            for (int i = 0; i < limits.length; ++i) {
                limits[i] = readIntAt(saveOffset);
                saveOffset += 4;
            }

            // The count byte is signed, so the layout holds up to 127 targets.
            if (saveBuffer[saveOffset] == 1) {
                ++saveOffset;
                byte count = saveBuffer[saveOffset];
                ++saveOffset;
                flameTargets = new int[count][2];

                for (int j = 0; j < count; ++j) {
                    for (int k = 0; k < 2; ++k) {
                        flameTargets[j][k] = readIntAt(saveOffset);
                        saveOffset += 4;
                    }
                }
            } else {
                ++saveOffset;
            }

            // The unit table is overwritten in place and must have the same dimensions as when it
            // was saved.
            for (int i = 0; i < Bootstrap.units.length; ++i) {
                for (int j = 0; j < Bootstrap.units[0].length; ++j) {
                    Bootstrap.units[i][j] = readIntAt(saveOffset);
                    saveOffset += 4;
                }
            }

            saveCellX = saveBuffer[saveOffset];
            ++saveOffset;
            saveCellY = saveBuffer[saveOffset];
            ++saveOffset;

            // Each listed cell becomes code 6 again, with tile 6 or 8 chosen by its left neighbour
            // exactly as buildTileMap does.
            while (saveCellX != -1) {
                mapCells[saveCellY][saveCellX] = 6;
                if (mapCells[saveCellY][saveCellX - 1] == 0) {
                    TiledBackground.tileMap[saveCellX][saveCellY] = 6;
                } else {
                    TiledBackground.tileMap[saveCellX][saveCellY] = 8;
                }

                saveCellX = saveBuffer[saveOffset];
                ++saveOffset;
                saveCellY = saveBuffer[saveOffset];
                ++saveOffset;
            }

            saveCellX = saveBuffer[saveOffset];
            ++saveOffset;
            saveCellY = saveBuffer[saveOffset];
            ++saveOffset;
            Bootstrap.rubbleCount = 0;

            // Rubble cells are re-added to Bootstrap's list and turned into code 1 with tile 9.
            while (saveCellX != -1) {
                Bootstrap.rubble[Bootstrap.rubbleCount][0] = saveCellX;
                Bootstrap.rubble[Bootstrap.rubbleCount][1] = saveCellY;
                ++Bootstrap.rubbleCount;
                mapCells[saveCellY][saveCellX] = 1;
                TiledBackground.tileMap[saveCellX][saveCellY] = 9;
                saveCellX = saveBuffer[saveOffset];
                ++saveOffset;
                saveCellY = saveBuffer[saveOffset];
                ++saveOffset;
            }

            for (int i = 0; i < Bootstrap.flames.length; ++i) {
                Bootstrap.flames[i][0] = saveBuffer[saveOffset];
                ++saveOffset;
                Bootstrap.flames[i][1] = saveBuffer[saveOffset];
                ++saveOffset;
                Bootstrap.flames[i][2] = saveBuffer[saveOffset];
                ++saveOffset;
            }

            // Restores whether the saved turn was the opening placement turn.
            autoReturn = saveBuffer[saveOffset] == 1;
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores value little-endian, low byte first: 300 becomes 44, 1, 0, 0.
     */
    private static void writeIntAt(int value, int offset) {
        scratchByte = (byte)(value & 255);
        saveBuffer[offset] = scratchByte;
        scratchByte = (byte)(value >> 8 & 255);
        saveBuffer[offset + 1] = scratchByte;
        scratchByte = (byte)(value >> 16 & 255);
        saveBuffer[offset + 2] = scratchByte;
        scratchByte = (byte)(value >> 24 & 255);
        saveBuffer[offset + 3] = scratchByte;
    }

    /**
     * Reassembles a little-endian int from signed bytes by first adding 256 to negatives. An
     * offset past the buffer returns 0.
     */
    private static int readIntAt(int offset) {
        try {
            byteValue0 = saveBuffer[offset];
            byteValue1 = saveBuffer[offset + 1];
            byteValue2 = saveBuffer[offset + 2];
            byteValue3 = saveBuffer[offset + 3];
            if (byteValue0 < 0) {
                byteValue0 += 256;
            }

            if (byteValue1 < 0) {
                byteValue1 += 256;
            }

            if (byteValue2 < 0) {
                byteValue2 += 256;
            }

            if (byteValue3 < 0) {
                byteValue3 += 256;
            }

            // The sum wraps in int arithmetic: four bytes of -1 give 255 each, and -16777216 +
            // 16711680 + 65280 + 255 = -1.
            return (byteValue3 << 24) + (byteValue2 << 16) + (byteValue1 << 8) + byteValue0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    // places the Terminators on their start cells as chains of neighbouring cells, each chain starting at the flamer
    private static void orderRouteEntries() {
        // Field 3 marks entries already spawned.
        for (int i = 0; i < routeCount; ++i) {
            routeEntries[i][3] = 0;
        }

        boolean foundStart = true;

        while (foundStart) {
            int startX = -1;
            int startY = -1;
            foundStart = false;

            // Each chain starts at the first unplaced entry of kind 2, and every spawned unit is
            // given its entry's kind.
            for (int j = 0; j < routeCount; ++j) {
                if (routeEntries[j][3] == 0 && routeEntries[j][0] == 2) {
                    foundStart = true;
                    routeEntries[j][3] = 1;
                    startX = routeEntries[j][1];
                    startY = routeEntries[j][2];
                    Bootstrap.spawnUnit(1, routeEntries[j][1], routeEntries[j][2], -2, new int[] {routeEntries[j][0]});
                    break;
                }
            }

            if (foundStart) {
                boolean extended = true;
                while (extended) {
                    extended = false;
                    for (int j = 0; j < routeCount; ++j) {
                        // The chain grows from the last placed cell to any unplaced entry one step
                        // left, right, up or down, taking the first found. With (5,5) of kind 2
                        // and entries at (6,5), (7,5) and (9,9), the order is (5,5), (6,5), (7,5),
                        // then (9,9) later.
                        if (routeEntries[j][3] == 0 && (Math.abs(routeEntries[j][1] - startX) == 1 && routeEntries[j][2] == startY || Math.abs(routeEntries[j][2] - startY) == 1 && routeEntries[j][1] == startX)) {
                            extended = true;
                            routeEntries[j][3] = 1;
                            startX = routeEntries[j][1];
                            startY = routeEntries[j][2];
                            Bootstrap.spawnUnit(1, routeEntries[j][1], routeEntries[j][2], -2, new int[] {routeEntries[j][0]});
                            break;
                        }
                    }
                }
            }
        }

        // Entries not reached by any chain are spawned last, in the order they were read.
        for (int j = 0; j < routeCount; ++j) {
            if (routeEntries[j][3] == 0) {
                Bootstrap.spawnUnit(1, routeEntries[j][1], routeEntries[j][2], -2, new int[] {routeEntries[j][0]});
            }
        }
    }
}
