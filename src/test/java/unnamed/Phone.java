package unnamed;

import static org.junit.Assert.assertTrue;

import com.melnobex.SpaceHulk.SpaceHulkMidlet;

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
        if (view != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320",
                "com.melnobex.SpaceHulk.SpaceHulkMidlet"});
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
        return rgb[0] & 0xFFFFFF;
    }

    /** From the language list, through the splash and the loading, to the main menu. */
    static void chooseLanguage(int index) throws InterruptedException {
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
}
