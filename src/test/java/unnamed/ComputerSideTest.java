/*
 * Checks the single-player missions, where the computer plays the side the player did not take.
 * The tests let the game's own thread run that side and poll the shared state with until, using
 * long timeouts. board takes a snapshot of every unit row before the computer's turn, so positions
 * can be compared afterwards, and count tallies the units of one kind. In these tests the first
 * argument of openMission goes with the test names: 1 for playing the Terminators, 2 for the
 * Genestealers and 3 for the demo.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The side that the player does not command plays by itself. */
public class ComputerSideTest extends Phone {
    @BeforeClass
    public static void toTheMainMenu() throws InterruptedException {
        chooseLanguage(0);
    }

    /**
     * Clones each of the 30 rows, so later changes to the live array leave the snapshot as it was.
     */
    static int[][] board() {
        int[][] copy = new int[30][];
        for (int i = 0; i < 30; ++i) {
            copy[i] = Bootstrap.units[i].clone();
        }
        return copy;
    }

    /**
     * Counts, over all 30 slots, the units whose column 0 equals the kind given.
     */
    static int count(int type) {
        int n = 0;
        for (int i = 0; i < 30; ++i) {
            n += Bootstrap.units[i][0] == type ? 1 : 0;
        }
        return n;
    }

    @Test
    public void asTheTerminatorsTheComputerGenestealersBringInBlipsCloseInAndHandTheTurnBack() throws InterruptedException {
        openMission(1, 1, 1);
        briefing();
        // Blips and Genestealers are counted together, so a blip that turns into Genestealers
        // still counts.
        int blips = count(3) + count(2);
        int[][] before = board();
        endTurn();
        assertEquals(1, MissionController.currentMode);
        briefing();
        // The computer's turn runs on the game thread, and the test waits up to two minutes for
        // mode 0 to return. The blip count must then have grown by at least one, and at least one
        // earlier blip must have moved.
        until("the Terminators' second turn", () -> MissionController.currentMode == 0, 120000);
        assertEquals(2, MissionController.turnNumber);
        assertTrue(count(3) + count(2) >= blips + 1);
        int moved = 0;
        for (int i = 0; i < 30; ++i) {
            moved += before[i][0] == 3 && (Bootstrap.units[i][1] != before[i][1] || Bootstrap.units[i][2] != before[i][2]) ? 1 : 0;
        }
        assertTrue(moved > 0);
    }

    @Test
    public void asTheGenestealersTheComputerTerminatorsWalkTowardTheExitInAColumnAndHandTheTurnBack() throws InterruptedException {
        openMission(2, 1, 2);
        placeBlips();
        assertEquals(0, MissionController.currentMode);
        int[][] before = board();
        briefing();
        until("the Genestealers' turn", () -> MissionController.currentMode == 1, 120000);
        int ahead = 0;
        for (int i = 0; i < 30; ++i) {
            // A Terminator counts as moved ahead if it is still kind 1 and its x has grown. All
            // three of the column must pass.
            ahead += before[i][0] == 1 && Bootstrap.units[i][0] == 1 && Bootstrap.units[i][1] > before[i][1] ? 1 : 0;
        }
        assertEquals("each of the column, the ones behind too", 3, ahead);
    }

    @Test
    public void aComputerTerminatorOnePastAFlameTargetGoesOnOutOfItsBlast() throws InterruptedException {
        openMission(2, 2, 4);
        placeBlips();
        int t = Bootstrap.unitAt(35, 19);
        // The Terminator is placed by hand at (41,30), one cell past the flame target whose x the
        // test checks as 40. After the computer's turn, its distance in x plus y from (40,30) must
        // exceed 1.
        Bootstrap.units[t][1] = 41;
        Bootstrap.units[t][2] = 30;
        briefing();
        until("the Genestealers' turn", () -> MissionController.currentMode == 1, 120000);
        assertEquals(40, MissionController.flameTargets[1][0]);
        assertTrue(Math.abs(Bootstrap.units[t][1] - 40) + Math.abs(Bootstrap.units[t][2] - 30) > 1);
    }

    @Test
    public void theDemoPlaysAMissionToItsResult() throws InterruptedException {
        openMission(3, 1, 1, 1);
        // The demo waits up to five minutes for either of the two demo result texts to be the one
        // on show.
        until("the result", () -> GameResources.wrappedLines == MissionController.demoTerminatorsWonText
                || GameResources.wrappedLines == MissionController.demoGenestealersWonText, 300000);
    }
}
