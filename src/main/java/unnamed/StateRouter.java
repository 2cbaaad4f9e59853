/*
 * Routes the mission screens shown when GameView's screenState is 3 by a state number: 0 runs a
 * mission and 2 the mission select, each with an entry, a per-frame update and a render call into
 * MissionController. Other values do nothing in all three methods.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StateRouter {
    public static int state    = 0;
    public static int previousState;
    public static int difficulty = 1;

    /**
     * Entering state 0 stops music before the mission starts; assigning state directly would skip
     * this entry work.
     */
    public static void setState(int next) {
        state = next;
        switch (state) {
            case 0:
                GameResources.stopMusic();
                MissionController.startMission();
                break;

            case 2:
                MissionController.enterMissionSelect();
                break;
        }
    }

    public static void update() {
        switch (state) {
            case 0:
                MissionController.updateMission();
                break;

            case 2:
                MissionController.updateMissionSelect();
                break;
        }
    }

    public static void render(Graphics g) {
        switch (state) {
            case 0:
                MissionController.paintMission(g);
                break;

            case 2:
                MissionController.paintMissionSelect(g);
                break;
        }
    }
}
