/*
 * Plays two-player missions and the mission grid through key presses, checking unit rows, map
 * cells, the turn and mode counters, saved progress and screen pixels. terminatorTurnOfClearance
 * brings a test to the start of the Terminators' first turn. jump moves the cursor with one key
 * and returns the unit under it. saveQuitRestartAndResume saves through the in-game menu, re-reads
 * the record with loadAll as a restart would, and reopens the saved mission. Several tests set
 * static fields directly, such as killCount or a unit's position, to reach an outcome without
 * playing it out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Two players on one device (both sides are the player's), and the mission grid. */
public class MissionTest extends Phone {
    @BeforeClass
    public static void toTheMainMenu() throws InterruptedException {
        chooseLanguage(0);
    }

    /** Mission 1_1 for two players, through the Genestealer player's first placement, to the Terminators' turn. */
    static void terminatorTurnOfClearance() throws InterruptedException {
        openMission(0, 1, 1);
        placeBlips();
        press(SOFT_RIGHT);
        settle();
    }

    @Test
    public void briefingShowsTurnOneAndTheObjective() throws InterruptedException {
        openMission(0, 1, 1);
        // Mode 1, the Genestealer player's placement, comes first. After placeBlips the mode is 0,
        // the Terminators' turn 1.
        assertEquals(1, MissionController.currentMode);
        assertTrue(MissionController.storyTextsB[1][0] == GameResources.wrappedLines);
        placeBlips();
        assertEquals(0, MissionController.currentMode);
        assertEquals(1, MissionController.turnNumber);
        assertTrue(MissionController.storyTextsA[1][0] == GameResources.wrappedLines);
        assertTrue(String.join(" ", GameResources.wrappedLines).contains("kill 6 Genestealers"));
    }

    @Test
    public void deckShowsTheUnitsWhereTheMissionFilePutsThem() throws InterruptedException {
        terminatorTurnOfClearance();
        // Each row holds x, y and the expected value of column 4 for the Terminator there. Each
        // Terminator starts with 4 AP.
        int[][] marines = {{15, 30, 0}, {17, 30, 1}, {19, 30, 0}};
        for (int[] m : marines) {
            int u = Bootstrap.unitAt(m[0], m[1]);
            assertEquals(1, Bootstrap.units[u][0]);
            assertEquals(m[2], Bootstrap.units[u][4]);
            assertEquals(4, Bootstrap.units[u][8]);
        }
        assertEquals(3, Bootstrap.units[Bootstrap.unitAt(8, 13)][0]);
        assertEquals(3, Bootstrap.units[Bootstrap.unitAt(28, 18)][0]);
        aim(17, 30);
        assertEquals(0xDC8C14, pixel(102, 142));
        assertEquals(0xBE1E1E, pixel(102 - 80, 142));
        // The Terminator at (17,30) starts at facing 1. The steering test relies on this when one
        // left turn gives facing 0.
        assertEquals(1, Bootstrap.units[Bootstrap.unitAt(17, 30)][3]);
    }

    @Test
    public void cursorScrollsTheDeck() throws InterruptedException {
        terminatorTurnOfClearance();
        aim(17, 30);
        int x = GameResources.panX;
        // The key is held for ten frames rather than pressed once, so the view must scroll by more
        // than 40 pixels and the cursor must move past column 17.
        view.keyPressed(RIGHT);
        frames(10);
        view.keyReleased(RIGHT);
        settle();
        assertTrue(GameResources.panX > x + 40);
        assertTrue(MissionController.cursorCellX > 17);
    }

    @Test
    public void selectOnATerminatorOpensItsActionMenu() throws InterruptedException {
        terminatorTurnOfClearance();
        select(Bootstrap.unitAt(17, 30));
        assertEquals(Bootstrap.unitAt(17, 30), MissionController.focusUnit);
        assertEquals(1, MissionController.menuCategory);
        assertTrue(MissionController.menuY < GameResources.screenHeight);
    }

    @Test
    public void steeringWalksBackAndTurnsPaidInApAndStopsAtWallsUnitsAndClosedDoors() throws InterruptedException {
        terminatorTurnOfClearance();
        int m = Bootstrap.unitAt(19, 30);
        select(m);
        order(3);
        // A step back moves the marine from x 19 to 18 and costs 2 AP, from 4 to 2. A second step
        // back is blocked by the unit behind and costs nothing.
        press(DOWN);
        settle();
        assertEquals(18, Bootstrap.units[m][1]);
        assertEquals(2, Bootstrap.units[m][8]);
        press(DOWN);
        settle();
        assertEquals("a unit stands behind", 18, Bootstrap.units[m][1]);
        assertEquals(2, Bootstrap.units[m][8]);

        int s = Bootstrap.unitAt(17, 30);
        press(SOFT_LEFT);
        order(2);
        select(s);
        order(3);
        press(LEFT);
        // One left turn from facing 1 gives facing 0, the facing in which UP lowers y.
        assertEquals(0, Bootstrap.units[s][3]);
        press(UP);
        settle();
        press(UP);
        settle();
        assertEquals(28, Bootstrap.units[s][2]);
        // The turn and two steps forward, one AP each, leave 1 of the 4 AP. The third UP is
        // blocked by the closed door.
        assertEquals(1, Bootstrap.units[s][8]);
        press(UP);
        settle();
        assertEquals("a closed door stands in front", 28, Bootstrap.units[s][2]);
        // ZERO opens the door (cell 6), spending the last AP, so RIGHT can no longer turn.
        press(ZERO);
        assertEquals(6, MissionController.mapCells[27][17]);
        assertEquals(0, Bootstrap.units[s][8]);
        press(RIGHT);
        assertEquals("no AP left to turn", 0, Bootstrap.units[s][3]);

        int w = Bootstrap.unitAt(15, 30);
        press(SOFT_LEFT);
        order(2);
        select(w);
        order(3);
        press(LEFT);
        press(UP);
        settle();
        assertEquals("a wall stands in front", 30, Bootstrap.units[w][2]);
        // The step into the wall costs nothing: the 4 AP less the one turn leaves 3.
        assertEquals(3, Bootstrap.units[w][8]);
    }

    @Test
    public void moveToACellWalksTheShortestPathAndRefusesACellOutOfReach() throws InterruptedException {
        terminatorTurnOfClearance();
        int m = Bootstrap.unitAt(19, 30);
        select(m);
        order(12);
        // (25,30) lies six cells away, more than the 4 AP allow, so the order is refused and
        // nothing is spent. (22,30) is three steps away, which leaves 1 AP and facing 1.
        aim(25, 30);
        press(FIRE);
        settle();
        assertEquals(19, Bootstrap.units[m][1]);
        assertEquals(4, Bootstrap.units[m][8]);
        aim(22, 30);
        press(FIRE);
        settle();
        assertEquals(22, Bootstrap.units[m][1]);
        assertEquals(1, Bootstrap.units[m][8]);
        assertEquals(1, Bootstrap.units[m][3]);
    }

    /**
     * Presses the key, waits for the cursor to settle, and returns the unit under the cursor, or
     * -1 if unitAt finds none.
     */
    static int jump(int key) {
        press(key);
        settle();
        return Bootstrap.unitAt(MissionController.cursorCellX, MissionController.cursorCellY);
    }

    @Test
    public void poundAndStarGoThroughTheSidesUnitsOneByOne() throws InterruptedException {
        terminatorTurnOfClearance();
        aim(25, 22);
        // POUND goes through the three Terminators and wraps to the first on the fourth press.
        // STAR goes back the other way.
        int first = jump(POUND);
        int second = jump(POUND);
        int third = jump(POUND);
        assertEquals(first, jump(POUND));
        assertEquals(3, new java.util.HashSet<>(java.util.Arrays.asList(first, second, third)).size());
        for (int u : new int[] {first, second, third}) {
            assertEquals(1, Bootstrap.units[u][0]);
        }
        assertEquals(third, jump(STAR));
        assertEquals(second, jump(STAR));
    }

    @Test
    public void tacticalMapShowsTheDeckTheUnitsAndTheCursor() throws InterruptedException {
        terminatorTurnOfClearance();
        press(SOFT_LEFT);
        order(11);
        assertTrue(MissionController.isMapOpen);
        frames(3);
        assertTrue(MissionController.mapDrawn);
        int red = 0;
        int floor = 0;
        // Scans the whole 240x320 screen. Any 0xFF0000 pixel counts as a Terminator drawn, and
        // more than 100 pixels of 0x646464 count as the deck.
        for (int y = 0; y < 320; ++y) {
            for (int x = 0; x < 240; ++x) {
                red += pixel(x, y) == 0xFF0000 ? 1 : 0;
                floor += pixel(x, y) == 0x646464 ? 1 : 0;
            }
        }
        assertTrue("Terminators drawn", red > 0);
        assertTrue("the deck drawn", floor > 100);
        press(SOFT_LEFT);
        assertFalse(MissionController.isMapOpen);
    }

    @Test
    public void endTurnHandsOverToTheGenestealerPlayerWhoPlacesAndMovesBlips() throws InterruptedException {
        terminatorTurnOfClearance();
        endTurn();
        assertEquals(1, MissionController.currentMode);
        int blips = 0;
        for (int i = 0; i < 30; ++i) {
            blips += Bootstrap.units[i][0] == 3 ? 1 : 0;
        }
        placeBlips();
        int placed = 0;
        for (int i = 0; i < 30; ++i) {
            placed += Bootstrap.units[i][0] == 3 ? 1 : 0;
        }
        // Placement raises the blip count by exactly limits[6].
        assertEquals(blips + MissionController.limits[6], placed);
        int b = Bootstrap.unitAt(28, 18);
        select(b);
        assertEquals(7, MissionController.menuCategory);
        order(4);
        int y = Bootstrap.units[b][2];
        int f = Bootstrap.units[b][3];
        press(UP);
        settle();
        // One step moves the blip's y by -1 at facing 0, by +1 at facing 2, and not at all at
        // other facings. Column 8 is left at 5.
        assertEquals(y + (f == 0 ? -1 : f == 2 ? 1 : 0), Bootstrap.units[b][2]);
        assertEquals(5, Bootstrap.units[b][8]);
    }

    @Test
    public void selectOnARowsFirstCellScrollsItsBriefingAndStarTenTimesOpensEveryMission() throws InterruptedException {
        missionGrid(0);
        // UP three times and LEFT seven times reach the first cell of the row, whose briefing
        // SOFT_RIGHT opens.
        press(UP, 3);
        press(LEFT, 7);
        press(SOFT_RIGHT);
        assertTrue(MissionController.rowBriefings[1] == GameResources.wrappedLines);
        int y = GameResources.textScrollY;
        frames(5);
        // The briefing scrolls by one pixel a frame, so five frames lower textScrollY by 5.
        assertEquals(y - 5, GameResources.textScrollY);
        press(SOFT_LEFT);
        assertEquals(0, MissionController.phase);

        assertEquals(0, MissionController.gridTemplateB[2][1]);
        // Nine STARs leave gridTemplateB unchanged. The tenth changes it, after which no cell
        // holds 0 or 3.
        press(STAR, 9);
        assertEquals(0, MissionController.gridTemplateB[2][1]);
        press(STAR);
        for (byte[] row : MissionController.gridTemplateB) {
            for (byte cell : row) {
                assertTrue(cell != 0 && cell != 3);
            }
        }
    }

    @Test
    public void hidingTheGameOpensTheInGameMenuAndResumeReturnsToTheDeck() throws InterruptedException {
        terminatorTurnOfClearance();
        // Hiding and then showing the view opens the in-game menu (state 3) on the next frame.
        // SOFT_RIGHT there resumes the deck.
        view.hideNotify();
        view.showNotify();
        frame();
        assertEquals(2, GameView.screenState);
        assertEquals(3, MenuScreen.state);
        press(SOFT_RIGHT);
        assertEquals(3, GameView.screenState);
        assertEquals(0, StateRouter.state);
    }

    /** In-game menu, Save and quit, a restart (the progress record re-read), Two players and the saved mission. */
    static void saveQuitRestartAndResume() throws InterruptedException {
        press(SOFT_RIGHT);
        assertEquals(3, MenuScreen.state);
        // Three DOWNs reach Save and quit, which returns to the main menu.
        press(DOWN, 3);
        press(SOFT_RIGHT);
        assertEquals(0, MenuScreen.state);
        assertEquals(2, GameView.screenState);
        // The flag is cleared first, so that only loadAll, reading the stored record, can set it
        // back.
        MissionController.hasSavedPosition = false;
        GameResources.menuScreen.loadAll();
        assertTrue(MissionController.hasSavedPosition);
        mainMenu(2);
        until("the mission grid", () -> GameView.screenState == 3 && StateRouter.state == 2, 5000);
        assertEquals(1, MissionController.currentRow);
        assertEquals(1, MissionController.currentCol);
        press(SOFT_RIGHT);
    }

    @Test
    public void saveAndQuitSurvivesARestartAndTheResumedMissionPlaysOnFromItsTurnStart() throws InterruptedException {
        // saved in the opening placement: the blip placed hands on to the Terminators' turn 1
        openMission(0, 1, 1);
        press(SOFT_RIGHT);
        saveQuitRestartAndResume();
        assertEquals(1, MissionController.currentMode);
        placeBlips();
        assertEquals(0, MissionController.currentMode);
        assertEquals(1, MissionController.turnNumber);
        briefing();
        int m = Bootstrap.unitAt(19, 30);
        select(m);
        order(12);
        aim(21, 30);
        press(FIRE);
        settle();
        assertEquals(21, Bootstrap.units[m][1]);
        // The second save comes after the move. Resuming starts the turn again, so the marine is
        // back at (19,30) with 4 AP and (21,30) is empty.
        saveQuitRestartAndResume();
        assertEquals(0, MissionController.currentMode);
        assertTrue(MissionController.storyTextsA[1][0] == GameResources.wrappedLines);
        assertEquals(1, Bootstrap.units[Bootstrap.unitAt(19, 30)][0]);
        assertEquals(-1, Bootstrap.unitAt(21, 30));
        assertEquals(4, Bootstrap.units[Bootstrap.unitAt(19, 30)][8]);
        briefing();
        endTurn();
        placeBlips();
        assertEquals(1, MissionController.currentMode);
        endTurn();
        assertEquals(0, MissionController.currentMode);
        assertEquals(2, MissionController.turnNumber);
    }

    @Test
    public void withEveryEntryCellTakenTheGenestealerTurnGoesOnWithoutPlacing() throws InterruptedException {
        openMission(0, 1, 2);
        placeBlips();
        briefing();
        endTurn();
        placeBlips();
        endTurn();
        briefing();
        endTurn();
        briefing();
        assertEquals(1, MissionController.currentMode);
        // targetMode is 0 because no entry cell is free, yet it is the Genestealers' turn, and
        // ending it still leads to turn 3.
        assertEquals(0, MissionController.targetMode);
        endTurn();
        assertEquals(0, MissionController.currentMode);
        assertEquals(3, MissionController.turnNumber);
    }

    @Test
    public void aTwoPlayerWinTicksTheTwoPlayerGrid() throws InterruptedException {
        terminatorTurnOfClearance();
        // as if the Terminators had killed their six Genestealers this turn
        MissionController.killCount = 6;
        endTurn();
        assertTrue(MissionController.terminatorsWonText == GameResources.wrappedLines);
        press(SOFT_RIGHT);
        assertEquals(2, StateRouter.state);
        // cellTypes[1][1] becomes 2, the value that marks the mission won on the two-player grid.
        assertEquals(2, MissionController.cellTypes[1][1]);
    }

    @Test
    public void onlyALivingTerminatorOnTheSpotWinsTheConsole() throws InterruptedException {
        openMission(0, 2, 1);
        placeBlips();
        briefing();
        // as if a Genestealer had come to the spot, and then a Terminator
        Bootstrap.spawnUnit(2, 34, 21, 0, null);
        endTurn();
        assertEquals(1, MissionController.currentMode);
        // The Genestealer is taken off by setting its kind to 0.
        Bootstrap.units[Bootstrap.unitAt(34, 21)][0] = 0;
        placeBlips();
        endTurn();
        briefing();
        // nextUnit(true, 0) supplies a Terminator, which is then moved onto the spot by hand.
        int m = Bootstrap.nextUnit(true, 0);
        Bootstrap.units[m][1] = 34;
        Bootstrap.units[m][2] = 21;
        endTurn();
        assertTrue(MissionController.terminatorsWonText == GameResources.wrappedLines);
    }

    @Test
    public void aTerminatorSteppingOntoTheExitEscapesAndTheChallengeIsWonAndKeptAfterARestart() throws InterruptedException {
        openMission(1, 0, 2);
        assertTrue(MissionController.storyTextsA[0][1] == GameResources.wrappedLines);
        press(SOFT_RIGHT);
        settle();
        int m = Bootstrap.unitAt(9, 10);
        select(m);
        order(12);
        aim(13, 10);
        press(FIRE);
        settle();
        // Stepping onto the exit takes the Terminator off the deck (kind 0) and counts it in
        // escapedCount.
        assertEquals(0, Bootstrap.units[m][0]);
        assertEquals(1, MissionController.escapedCount);
        endTurn();
        assertTrue(MissionController.challengeWonText == GameResources.wrappedLines);
        assertEquals(2, MissionController.gridTemplateA[0][2]);
        press(SOFT_RIGHT);
        assertEquals(2, StateRouter.state);

        // The cell is set back to 1, and loadAll must restore the saved 2.
        MissionController.gridTemplateA[0][2] = 1;
        GameResources.menuScreen.loadAll();
        assertEquals(2, MissionController.gridTemplateA[0][2]);
    }

    @Test
    public void meetingTheObjectiveOfTheLastMissionOfAGroupOpensTheNextGroup() throws InterruptedException {
        // The other missions of the group are marked done and the next group's cells 4 and 6 are
        // set to 0. Winning mission (1,1) must then set both to 1.
        MissionController.gridTemplateA[1][2] = 2;
        MissionController.gridTemplateA[1][3] = 2;
        MissionController.gridTemplateA[1][4] = 0;
        MissionController.gridTemplateA[1][6] = 0;
        openMission(1, 1, 1);
        press(SOFT_RIGHT);
        settle();
        // as if the Terminators had killed their six Genestealers this turn
        MissionController.killCount = 6;
        endTurn();
        assertTrue(MissionController.terminatorsWonText == GameResources.wrappedLines);
        assertEquals(2, MissionController.gridTemplateA[1][1]);
        assertEquals(1, MissionController.gridTemplateA[1][4]);
        assertEquals(1, MissionController.gridTemplateA[1][6]);
    }

    @Test
    public void aTerminatorSteppingOntoTheCatPicksItUpAndWinsRecovery() throws InterruptedException {
        openMission(0, 1, 4);
        placeBlips();
        briefing();
        int m = Bootstrap.unitAt(17, 19);
        select(m);
        order(12);
        aim(18, 22);
        press(FIRE);
        settle();
        endTurn();
        placeBlips();
        endTurn();
        briefing();
        aim(18, 22);
        // ZERO works the door beside the marine. Its cell at (19,22), read [y][x], then holds 6.
        press(ZERO);
        assertEquals(6, MissionController.mapCells[22][19]);
        select(m);
        order(12);
        aim(21, 22);
        press(FIRE);
        settle();
        endTurn();
        placeBlips();
        endTurn();
        briefing();
        select(m);
        order(3);
        press(UP);
        settle();
        press(RIGHT);
        press(UP);
        settle();
        // The last step onto (22,23) picks the cat up, so catCount becomes 1. The win comes when
        // the turn ends.
        assertEquals(1, MissionController.catCount);
        assertEquals(m, Bootstrap.unitAt(22, 23));
        endTurn();
        assertTrue(MissionController.terminatorsWonText == GameResources.wrappedLines);
    }
}
