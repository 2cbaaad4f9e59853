/*
 * Drives combat on the mission deck through simulated key presses, then checks the game's shared
 * static state: the unit rows in Bootstrap.units, the map cells, the kill and command-point
 * counters, and the popup shown. Each test first opens a mission, either directly with openMission
 * or through one of the setup helpers here, and the class setup picks the first language once
 * before any test runs. genestealerInSightOf and steer wrap steps that many tests share.
 * crosshairRed reads one screen pixel to tell whether the current aim is a valid target. After
 * most actions the tests call settle before they read the state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class CombatTest extends Phone {
    @BeforeClass
    public static void toTheMainMenu() throws InterruptedException {
        // Runs once, before any test in the class; LanguagesTest expects the English strings at
        // language index 0.
        chooseLanguage(0);
    }

    /**
     * Scans the 30 unit slots in index order and returns the first one that Bootstrap.canAttack
     * lets this marine hit, or -1 if there is none. Callers use the result as an index without
     * checking it, so the mission must place a Genestealer in sight.
     */
    static int genestealerInSightOf(int marine) {
        for (int i = 0; i < 30; ++i) {
            if (Bootstrap.canAttack(marine, i, true)) {
                return i;
            }
        }
        return -1;
    }

    /** Challenge 1 of the Terminators: the blips in sight are revealed as the turn starts. */
    static void terminatorChallenge(int col) throws InterruptedException {
        openMission(1, 0, col);
        // The caller selects a unit only after this press and settle, so the turn has already
        // begun when the test starts acting.
        press(SOFT_RIGHT);
        settle();
    }

    @Test
    public void fireKillsOrMissesAGenestealerInSightForOneApAndWithoutApShowsPopupZero() throws Exception {
        terminatorChallenge(1);
        int m = Bootstrap.unitAt(12, 17);
        int gs = genestealerInSightOf(m);
        // Column 0 holds the unit's kind: these tests treat 1 as a Terminator, 2 as a Genestealer,
        // 3 as a blip and 0 as a slot that is gone.
        assertEquals(2, Bootstrap.units[gs][0]);
        select(m);
        // Action 5 is the shot that every ranged-fire test here orders before it aims.
        order(5);
        aim(Bootstrap.units[gs][1], Bootstrap.units[gs][2]);
        // With rolls 2 and 3 the shot misses: the target stays kind 2, column 8 (the AP) ends at
        // 3, and the kill count stays 0.
        dice(2, 3);
        press(FIRE);
        // The tracer is looked for right after FIRE and before settle, by scanning every particle
        // slot for one that is active and whose field 2 equals the tracer kind.
        boolean tracer = false;
        for (int i = 0; i < GameResources.effects.maxParticles; ++i) {
            tracer |= GameResources.effects.particleActive[i] && GameResources.effects.particleData[i][2] == GameResources.effectTracer;
        }
        assertTrue(tracer);
        settle();
        assertEquals(2, Bootstrap.units[gs][0]);
        assertEquals(3, Bootstrap.units[m][8]);
        assertEquals(0, MissionController.killCount);
        // With a 6 among the rolls the Genestealer dies: its kind turns to 0, killCount rises to
        // 1, and one more AP goes, leaving 2.
        dice(6, 1);
        press(FIRE);
        settle();
        assertEquals(0, Bootstrap.units[gs][0]);
        assertEquals(1, MissionController.killCount);
        assertEquals(2, Bootstrap.units[m][8]);

        // With the first target dead, the scan returns the next Genestealer in the marine's sight.
        int other = genestealerInSightOf(m);
        aim(Bootstrap.units[other][1], Bootstrap.units[other][2]);
        // The four 1s cover two missed shots, which take the AP from 2 to 0. The third FIRE then
        // finds no AP, so it shows popup 0 and leaves the target at kind 2.
        dice(1, 1, 1, 1);
        press(FIRE);
        settle();
        press(FIRE);
        settle();
        assertEquals(0, Bootstrap.units[m][8]);
        press(FIRE);
        assertEquals(0, popup());
        assertEquals(2, Bootstrap.units[other][0]);
    }

    /**
     * Draws a frame and reads the pixel at (125,165). The tests take any colour other than the
     * grey 0x505050 there to mean the aim is a valid target.
     */
    static boolean crosshairRed() {
        frame();
        return pixel(125, 165) != 0x505050;
    }

    @Test
    public void aGenestealerOutOfSightCannotBeTargeted() throws Exception {
        terminatorChallenge(1);
        int m = Bootstrap.unitAt(12, 17);
        int gs = genestealerInSightOf(m);
        select(m);
        order(5);
        aim(Bootstrap.units[gs][1], Bootstrap.units[gs][2]);
        // At the start the Genestealer is in sight, so the crosshair is not grey.
        assertTrue(crosshairRed());
        // Cancelling, ordering action 3 (the Terminator steering action, as in steer) and turning
        // right once takes the same Genestealer out of sight.
        press(SOFT_LEFT);
        order(3);
        press(RIGHT);
        press(SOFT_LEFT);
        order(5);
        aim(Bootstrap.units[gs][1], Bootstrap.units[gs][2]);
        assertFalse(crosshairRed());
        // Even with two 6s no shot happens: the target stays kind 2 and the AP stays at the 3 that
        // the turn left.
        dice(6, 6);
        press(FIRE);
        settle();
        assertEquals(2, Bootstrap.units[gs][0]);
        assertEquals(3, Bootstrap.units[m][8]);
    }

    @Test
    public void aBlipInSightCannotBeTargeted() throws Exception {
        openMission(0, 1, 1);
        press(SOFT_RIGHT);
        settle();
        // The Genestealer player first puts a blip at (17,10) and hands on to the Terminators.
        aim(17, 10);
        press(FIRE);
        settle();
        briefing();
        // The Terminator at (17,30) turns left, walks up two cells to y 28, and ZERO works the
        // closed door ahead. mapCells is indexed [y][x], so [27][17] is that door at (17,27),
        // which then reads 6.
        int s = Bootstrap.unitAt(17, 30);
        steer(s);
        press(LEFT);
        press(UP);
        settle();
        press(UP);
        settle();
        press(ZERO);
        assertEquals(28, Bootstrap.units[s][2]);
        assertEquals(0, Bootstrap.units[s][3]);
        assertEquals(6, MissionController.mapCells[27][17]);
        press(SOFT_LEFT);
        order(5);
        int blip = Bootstrap.unitAt(17, 10);
        // The blip is in sight through the open door, but it is still kind 3, the crosshair stays
        // grey, and FIRE neither reveals it nor raises any popup (-1).
        assertEquals(3, Bootstrap.units[blip][0]);
        aim(17, 10);
        assertFalse(crosshairRed());
        press(FIRE);
        settle();
        assertEquals(3, Bootstrap.units[blip][0]);
        assertEquals(-1, popup());
    }

    @Test
    public void flamerSetsTheCellAndItsNeighboursBurningAndClearsTheFlameTargetAndWinsTheChallenge() throws Exception {
        terminatorChallenge(3);
        int f = Bootstrap.unitAt(12, 16);
        select(f);
        // Selecting the flamer opens menu category 3. Action 10 there only answers with popup 5.
        assertEquals(3, MissionController.menuCategory);
        order(10);
        assertEquals(5, popup());
        // Action 14 is the flamer shot.
        order(14);
        aim(12, 10);
        press(FIRE);
        settle();
        // Burning the flame target at (12,10) sets the first field of flameTargets[0] to 0.
        assertEquals(0, MissionController.flameTargets[0][0]);
        // Column 10 counts the flamer's shots left: 1 after the first. The out-of-fuel test shows
        // that a second shot takes it to 0.
        assertEquals(1, Bootstrap.units[f][10]);
        assertEquals(2, Bootstrap.units[f][8]);
        // Counts the flame slots in use. The aimed cell and its four neighbours give 5.
        int burning = 0;
        for (int[] flame : Bootstrap.flames) {
            burning += flame[0] != 0 ? 1 : 0;
        }
        assertEquals(5, burning);
        endTurn();
        // The win is checked by identity, comparing which string array GameResources.wrappedLines
        // refers to, not by its contents.
        assertTrue(MissionController.challengeWonText == GameResources.wrappedLines);
    }

    @Test
    public void flamerOutOfFuelShowsPopupTwo() throws Exception {
        terminatorChallenge(3);
        int f = Bootstrap.unitAt(12, 16);
        select(f);
        order(14);
        aim(12, 12);
        press(FIRE);
        settle();
        press(SOFT_LEFT);
        order(14);
        aim(12, 11);
        press(FIRE);
        settle();
        // Two flamer shots use up column 10. After that, both action 14 and action 10 answer with
        // popup 2.
        assertEquals(0, Bootstrap.units[f][10]);
        press(SOFT_LEFT);
        order(14);
        assertEquals(2, popup());
        order(10);
        assertEquals(2, popup());
    }

    /** Mission 1_1 for two players: the Genestealer player places its first blip on the entry cell (28,34). */
    static int clearanceWithABlipAtTheSouthEntry(int genestealers) throws InterruptedException {
        openMission(0, 1, 1);
        press(SOFT_RIGHT);
        settle();
        aim(28, 34);
        // The roll passed is one more than the Genestealers wanted in the blip. With genestealers
        // 2 the roll is 3, and the reveal test then finds 2 in the blip's column 11.
        dice(genestealers + 1);
        press(FIRE);
        settle();
        // The second SOFT_RIGHT and settle bring the game on to the Terminators' turn, where
        // callers select a marine.
        press(SOFT_RIGHT);
        settle();
        return Bootstrap.unitAt(28, 34);
    }

    /**
     * Selects the unit and opens its steering action, number 3 for a Terminator (kind 1) and 4 for
     * any other kind. After that, the arrow keys walk or turn the unit.
     */
    static void steer(int unit) {
        select(unit);
        order(Bootstrap.units[unit][0] == 1 ? 3 : 4);
    }

    @Test
    public void closeAssaultOnTheTerminatorInFrontRollsAndNeitherOrOneDies() throws Exception {
        openMission(2, 0, 1, 3);
        placeBlips();
        int gs = Bootstrap.unitAt(12, 10);
        assertEquals(2, Bootstrap.units[gs][0]);
        select(gs);
        // Action 6 aimed at an empty cell walks the Genestealer there, down to y 14.
        order(6);
        aim(12, 14);
        press(FIRE);
        settle();
        assertEquals(14, Bootstrap.units[gs][2]);
        // Facing 2 is the one in which y grows, toward the Terminator at (12,15). The loop turns
        // left until the Genestealer faces that way.
        if (Bootstrap.units[gs][3] != 2) {
            steer(gs);
            while (Bootstrap.units[gs][3] != 2) {
                press(LEFT);
            }
        }
        // The AP is read after the walk and any turns, so the assault's own cost of one can be
        // checked.
        int ap = Bootstrap.units[gs][8];
        int m = Bootstrap.unitAt(12, 15);
        press(SOFT_LEFT);
        order(6);
        aim(12, 15);
        // The first four rolls leave both units standing and cost one AP. The next four kill the
        // Terminator, and ending the turn wins the challenge.
        dice(3, 2, 1, 3);
        press(FIRE);
        settle();
        assertEquals(1, Bootstrap.units[m][0]);
        assertEquals(2, Bootstrap.units[gs][0]);
        assertEquals(ap - 1, Bootstrap.units[gs][8]);
        dice(1, 6, 1, 5);
        press(FIRE);
        settle();
        assertEquals(0, Bootstrap.units[m][0]);
        endTurn();
        assertTrue(MissionController.challengeWonText == GameResources.wrappedLines);
    }

    @Test
    public void overwatchFiresAtAGenestealerSteppingInSightAndJamsOnDoublesAndTheMenuOffersClearJam() throws Exception {
        int b = clearanceWithABlipAtTheSouthEntry(1);
        int m = Bootstrap.unitAt(19, 30);
        select(m);
        // Action 8 sets column 9 to 1 and uses all the marine's AP, leaving 0.
        order(8);
        assertEquals(1, Bootstrap.units[m][9]);
        assertEquals(0, Bootstrap.units[m][8]);
        endTurn();
        placeBlips();
        select(b);
        // Action 13 reveals the blip into a Genestealer and uses all its AP.
        order(13);
        assertEquals(2, Bootstrap.units[b][0]);
        assertEquals(0, Bootstrap.units[b][8]);
        endTurn();
        briefing();
        select(m);
        // Overwatch is ordered again, because the marine's next turn needs it set anew.
        order(8);
        endTurn();
        placeBlips();
        select(b);
        order(6);
        aim(28, 30);
        // The doubles 3,3 go to the overwatch shot that the move sets off. The shot misses and
        // jams (popup 1, column 14 set to 1), so the Genestealer reaches (28,30) alive.
        dice(3, 3);
        press(FIRE);
        settle();
        assertEquals(30, Bootstrap.units[b][2]);
        assertEquals(m, Bootstrap.sequenceUnit);
        // The view pans to the firing marine: 19 * 40 + 20 - 120 = 660, which is its column times
        // 40, plus 20, less half of the 240-pixel screen width.
        assertEquals(19 * 40 + 20 - 120, GameResources.panX);
        assertEquals(1, popup());
        assertEquals(1, Bootstrap.units[m][14]);
        assertEquals(2, Bootstrap.units[b][0]);
        endTurn();
        briefing();
        select(m);
        // A jammed marine's menu opens in category 2. Action 9 clears the jam for one AP (4 to 3)
        // and turns the menu back to category 1.
        assertEquals(2, MissionController.menuCategory);
        order(9);
        assertEquals(0, Bootstrap.units[m][14]);
        assertEquals(3, Bootstrap.units[m][8]);
        assertEquals(1, MissionController.menuCategory);
    }

    @Test
    public void commandPointsShowWhenUsedAndPayForAnActionWithoutAp() throws Exception {
        clearanceWithABlipAtTheSouthEntry(1);
        int m = Bootstrap.unitAt(19, 30);
        steer(m);
        // Four left turns use the four AP, one AP each, and leave facing 1. A fifth turn with no
        // AP shows popup 0 and changes nothing.
        press(LEFT, 4);
        assertEquals(0, Bootstrap.units[m][8]);
        assertEquals(1, Bootstrap.units[m][3]);
        press(LEFT);
        assertEquals(0, popup());
        assertEquals(1, Bootstrap.units[m][3]);
        press(SOFT_LEFT);
        // Action 2 and then action 7 switch the command points on. Their number must lie between 1
        // and 6.
        order(2);
        press(SOFT_LEFT);
        order(7);
        assertTrue(Bootstrap.commandPointsActive);
        int points = Bootstrap.commandPoints;
        assertTrue(points >= 1 && points <= 6);
        steer(m);
        // With no AP left, the turn is paid with one command point instead. Popup 3 and the
        // 0x2850C8 pixel at (230,285) show that the points were used.
        press(LEFT);
        assertEquals(0, Bootstrap.units[m][3]);
        assertEquals(points - 1, Bootstrap.commandPoints);
        assertEquals(3, popup());
        assertEquals(0x2850C8, pixel(230, 285));
    }

    @Test
    public void revealingABlipTurnsItIntoItsGenestealersOrNothingAndABlipComingIntoSightIsRevealedAndFiredAtOnOverwatch() throws Exception {
        int b = clearanceWithABlipAtTheSouthEntry(2);
        // Column 11 holds the number of Genestealers in the blip.
        assertEquals(2, Bootstrap.units[b][11]);
        int m = Bootstrap.unitAt(19, 30);
        select(m);
        order(8);
        endTurn();
        // A roll of 1 makes the next blip placed an empty one, by the same rule as in
        // clearanceWithABlipAtTheSouthEntry: the count is the roll less one.
        dice(1);
        placeBlips();
        int empty = Bootstrap.unitAt(8, 12);
        assertEquals(0, Bootstrap.units[empty][11]);
        select(empty);
        order(13);
        // Revealing an empty blip leaves nothing, so its kind becomes 0, and popup 6 shows.
        assertEquals(0, Bootstrap.units[empty][0]);
        assertEquals(6, popup());

        steer(b);
        // Of the four moves up, the blip stops at (28,30) when it comes into the overwatching
        // marine's sight. It is revealed there with no AP, the marine becomes the sequence unit,
        // and the blip becomes its pending target.
        for (int i = 0; i < 4; ++i) {
            press(UP);
            settle();
        }
        assertEquals(30, Bootstrap.units[b][2]);
        assertEquals(2, Bootstrap.units[b][0]);
        assertEquals(0, Bootstrap.units[b][8]);
        assertEquals(m, Bootstrap.sequenceUnit);
        assertEquals(b, Bootstrap.pendingTarget);
        // Counts the Genestealers within one cell of (28,30) in x and y. The blip held 2, so both
        // appear around the spot.
        int around = 0;
        for (int i = 0; i < 30; ++i) {
            around += Bootstrap.units[i][0] == 2 && Math.abs(Bootstrap.units[i][1] - 28) <= 1 && Math.abs(Bootstrap.units[i][2] - 30) <= 1 ? 1 : 0;
        }
        assertEquals(2, around);
    }

    @Test
    public void shootingAClosedDoorLeavesRubbleThatStaysAfterSaveAndQuitAndResume() throws Exception {
        clearanceWithABlipAtTheSouthEntry(1);
        int s = Bootstrap.unitAt(17, 30);
        steer(s);
        press(LEFT);
        press(SOFT_LEFT);
        order(5);
        aim(17, 27);
        dice(6, 2);
        press(FIRE);
        settle();
        // mapCells is read [y][x] and tileMap [x][y], so both asserts check the door cell (17,27):
        // its map cell becomes 1 and its tile 9.
        assertEquals(1, MissionController.mapCells[27][17]);
        assertEquals(9, TiledBackground.tileMap[17][27]);
        endTurn();
        placeBlips();
        // SOFT_RIGHT, three DOWNs and SOFT_RIGHT choose Save and quit in the in-game menu, the
        // same path that MissionTest's save helper takes.
        press(SOFT_RIGHT);
        press(DOWN, 3);
        press(SOFT_RIGHT);
        // Main menu entry 2 reopens the saved mission from the grid. The rubble and rubbleCount
        // must come back from the save.
        mainMenu(2);
        until("the mission grid", () -> GameView.screenState == 3 && StateRouter.state == 2, 5000);
        press(SOFT_RIGHT);
        assertEquals(1, MissionController.mapCells[27][17]);
        assertEquals(9, TiledBackground.tileMap[17][27]);
        assertEquals(1, Bootstrap.rubbleCount);
    }

    @Test
    public void burningBothFlameTargetsWinsCleansingAndTheFlamesGoOutAfterTheTurn() throws Exception {
        openMission(0, 1, 3);
        placeBlips();
        press(SOFT_RIGHT);
        settle();
        int f = Bootstrap.unitAt(17, 13);
        select(f);
        order(14);
        aim(17, 19);
        press(FIRE);
        settle();
        // (17,18) is a neighbour of the aimed cell, so its flame makes it not free.
        assertFalse(Bootstrap.isCellFree(17, 18));
        press(SOFT_LEFT);
        order(12);
        aim(17, 15);
        press(FIRE);
        settle();
        // Action 12 walks the flamer to the cell aimed at, here y 15.
        assertEquals(15, Bootstrap.units[f][2]);
        endTurn();
        placeBlips();
        endTurn();
        briefing();
        // After a full round the flames are out and the cell is free again.
        assertTrue(Bootstrap.isCellFree(17, 18));
        steer(f);
        press(LEFT);
        assertEquals(1, Bootstrap.units[f][3]);
        press(SOFT_LEFT);
        order(14);
        aim(20, 15);
        // The second flamer shot burns the other flame target. The win comes when the turn ends.
        press(FIRE);
        settle();
        endTurn();
        assertTrue(MissionController.terminatorsWonText == GameResources.wrappedLines);
    }

    @Test
    public void destroyingTheTargetByFireWinsDemolition() throws Exception {
        openMission(0, 2, 5);
        placeBlips();
        press(SOFT_RIGHT);
        settle();
        int m = Bootstrap.unitAt(34, 12);
        select(m);
        order(12);
        aim(33, 10);
        press(FIRE);
        settle();
        // The walk to (33,10) ends with the marine at facing 3.
        assertEquals(3, Bootstrap.units[m][3]);
        press(SOFT_LEFT);
        order(5);
        aim(27, 9);
        // With a 6 among the rolls, the shot at (27,9) destroys the target, which clears
        // hasTargetCell. The win is declared when the turn ends.
        dice(1, 6);
        press(FIRE);
        settle();
        assertFalse(MissionController.hasTargetCell);
        endTurn();
        assertTrue(MissionController.terminatorsWonText == GameResources.wrappedLines);
    }
}
