package unnamed;

import static org.junit.Assert.assertTrue;

import com.melnobex.SpaceHulk.SpaceHulkMidlet;

import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/** Starts the MIDlet once in headless MicroEmulator; the test then paints every frame and presses the keys. */
public abstract class Phone {
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, ZERO = 48, STAR = 42, POUND = 35;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameView view;
    static Image screen;
    static Graphics g;

    @BeforeClass
    public static void startPhone() throws Exception {
        // Static state outlives a test class, so every later @BeforeClass finds the phone already
        // started and returns.
        if (view != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", "target/spacehulk.jad", "com.melnobex.SpaceHulk.SpaceHulkMidlet"});
        // The MIDlet starts on MicroEmulator's own thread, so this polls until the game has built
        // its view.
        while (SpaceHulkMidlet.gameView == null) {
            Thread.sleep(10);
        }
        // the game's own thread goes to sleep: each frame is painted by the test
        GameView.frameDelay = Integer.MAX_VALUE;
        Thread.sleep(300);
        view = SpaceHulkMidlet.gameView;
        screen = Image.createImage(240, 320);
        g = screen.getGraphics();
    }

    static void frame() {
        view.paint(g);
    }

    static void frames(int n) {
        for (int i = 0; i < n; ++i) {
            frame();
        }
    }

    static void press(int key) {
        view.keyPressed(key);
        frame();
        view.keyReleased(key);
        frame();
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; ++i) {
            press(key);
        }
    }

    static void until(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            frame();
            Thread.sleep(2);
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Masking drops the alpha byte, so results compare with plain 0xRRGGBB values.
        return rgb[0] & 0xFFFFFF;
    }

    /** From the language list, through the splash and the loading, to the main menu. */
    static void chooseLanguage(int index) throws InterruptedException {
        // Five presses up go back to the first language before counting down to index.
        press(UP, 5);
        press(DOWN, index);
        press(SOFT_RIGHT);
        until("the main menu", () -> GameView.screenState == 2, 30000);
        frame();
    }

    /** Picks item 1..6 of the main menu. */
    static void mainMenu(int item) {
        press(UP, 6);
        press(DOWN, item - 1);
        press(SOFT_RIGHT);
    }

    /** Back to the main menu: from a mission through the in-game menu that opens when the phone hides the game. */
    static void toMainMenu() {
        // In play, hiding and showing the canvas opens the in-game menu; two presses down pick its
        // third item.
        if (GameView.screenState == 3 && StateRouter.state == 0) {
            view.hideNotify();
            view.showNotify();
            frame();
            press(DOWN, 2);
            press(SOFT_RIGHT);
        } else if (GameView.screenState == 3) {
            press(SOFT_LEFT);
        }
        if (MenuScreen.state == 5) {
            press(SOFT_LEFT);
        }
    }

    /** The mission grid for two players (0), or single player as the Terminators (1), the Genestealers (2), the demo (3). */
    static void missionGrid(int mode) throws InterruptedException {
        toMainMenu();
        if (mode == 0) {
            mainMenu(2);
        } else {
            mainMenu(1);
            press(UP, 3);
            press(DOWN, mode - 1);
            press(SOFT_RIGHT);
        }
        until("the mission grid", () -> GameView.screenState == 3 && StateRouter.state == 2, 30000);
    }

    static void openMission(int mode, int row, int col) throws InterruptedException {
        openMission(mode, row, col, 1);
    }

    /** Opens a mission, the game's dice seeded as it loads, so that its play repeats. */
    static void openMission(int mode, int row, int col, long seed) throws InterruptedException {
        missionGrid(mode);
        press(UP, 3);
        // Rows move relative to the grid's current row; seven presses left reach the first column,
        // then col presses right.
        press(DOWN, row - MissionController.currentRow);
        press(LEFT, 7);
        press(RIGHT, col);
        if (MissionController.cellTypes[row][col] == 0) {
            // the grid's own shortcut: ten presses of * open every mission
            press(STAR, 10);
        }
        // Seeded before the confirming press, because the dice are already rolled while the
        // mission loads.
        GameResources.random = new Random(seed);
        press(SOFT_RIGHT);
        assertTrue(StateRouter.state == 0);
    }

    /** Frames until no unit acts and the camera stands still, and the action menu has slid. */
    static void settle() {
        // The cap of 2000 frames keeps a stuck action from hanging the test; the 12 frames after
        // it let the action menu finish sliding.
        for (int i = 0; i < 2000 && (Bootstrap.actionInProgress || Bootstrap.sequenceActive
                || GameResources.scrollTargetX != -1 || GameResources.scrollTargetY != -1); ++i) {
            frame();
        }
        frames(12);
    }

    /** Puts the cursor (the middle of the screen) on a cell. */
    static void aim(int x, int y) {
        // Cells are 40 pixels, so this centres cell x in the 240-wide screen: x=3 gives
        // 3*40+20-120 = 20.
        GameResources.panX = x * 40 + 20 - 120;
        GameResources.panY = y * 40 + 20 - 160;
        // -1 means no scroll target, so the camera stays where it was put.
        GameResources.scrollTargetX = -1;
        GameResources.scrollTargetY = -1;
        frame();
    }

    /** The Genestealer player places blips on the entry cells until no more are due. */
    static void placeBlips() {
        press(SOFT_RIGHT);
        // At most 20 blips, stopping as soon as targetMode leaves 2.
        for (int i = 0; i < 20 && MissionController.targetMode == 2; ++i) {
            press(STAR);
            settle();
            press(FIRE);
        }
        settle();
    }

    /** Chooses an icon of the open action menu. */
    static void order(int icon) {
        settle();
        int[] icons = MissionController.menuOptions[MissionController.menuCategory];
        int index = 0;
        // An icon not in the menu runs past the end of the array and throws.
        while (icons[index] != icon) {
            ++index;
        }
        // This relies on the menu wrapping downward: index 1, menuIndex 3, five icons gives
        // (1-3+5)%5 = 3 presses.
        press(DOWN, (index - MissionController.menuIndex + icons.length) % icons.length);
        press(FIRE);
        settle();
    }

    /** Opens the action menu of the unit. */
    static void select(int unit) {
        aim(Bootstrap.units[unit][1], Bootstrap.units[unit][2]);
        press(FIRE);
        settle();
    }

    /** Continue past a briefing. */
    static void briefing() {
        press(SOFT_RIGHT);
        settle();
    }

    /** The side's menu (after dropping the unit's order or menu), End turn, and Yes. */
    static void endTurn() {
        int icon = MissionController.currentMode == 0 ? 0 : 1;
        press(SOFT_LEFT);
        settle();
        // If the side's icon is not in the open menu, order 2 is chosen and backed out of before
        // trying again.
        if (java.util.Arrays.stream(MissionController.menuOptions[MissionController.menuCategory]).noneMatch(i -> i == icon)) {
            order(2);
            press(SOFT_LEFT);
        }
        order(icon);
        press(SOFT_RIGHT);
        settle();
    }


    /** The next die rolls (1..6) of the game's random source, then ones. */
    static void dice(final int... faces) {
        GameResources.random = new Random() {
            int next;

            public int nextInt() {
                // Only the no-argument nextInt is replaced. Faces 1..6 come out as 0..5 and 0 once
                // they run out, so dice(6, 2) yields 5, 1, 0, 0…
                return next < faces.length ? faces[next++] - 1 : 0;
            }
        };
    }

    /** The popup on screen (MissionController keeps it private), -1 for none. */
    static int popup() throws Exception {
        java.lang.reflect.Field f = MissionController.class.getDeclaredField("popupIndex");
        f.setAccessible(true);
        return f.getInt(null);
    }
}
