/*
 * Drives the main menu from the language list onward. The class setup picks the first language
 * with SOFT_RIGHT, records the splash colour, and draws frames until screenState reaches 2, noting
 * whether the loading bar's green pixel appeared on any frame. The tests open menu entries by
 * number with mainMenu and check MenuScreen.state and the text array on show. The tests share one
 * running game, so each one ends with the menu back at state 0 or with what it changed undone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnobex.SpaceHulk.SpaceHulkMidlet;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends Phone {
    /**
     * Sampled once, right after the language is chosen and before loading ends.
     */
    static int splashPixel;
    static boolean loadingBarSeen;

    @BeforeClass
    public static void toTheMainMenu() throws InterruptedException {
        press(SOFT_RIGHT);
        splashPixel = pixel(120, 160);
        // Polls every 2 ms, so that a loading bar seen on only a few frames is still caught.
        while (GameView.screenState != 2) {
            frame();
            loadingBarSeen |= pixel(72, 307) == 0x22DD22;
            Thread.sleep(2);
        }
        frame();
    }

    @Test
    public void englishShowsTheSplashThenTheLoadingBarThenTheMainMenuInEnglish() {
        assertEquals(0xB4B4B4, splashPixel);
        assertTrue(loadingBarSeen);
        assertEquals("Single player", MenuScreen.menuItems[0][1][0]);
        assertEquals("Exit", MenuScreen.menuItems[0][6][0]);
    }

    @Test
    public void optionsToggleTheMusicAndCycleTheDifficultyAndKeepThemAfterARestart() {
        boolean music = GameResources.musicEnabled;
        int difficulty = StateRouter.difficulty;
        mainMenu(3);
        assertEquals(1, MenuScreen.state);
        press(FIRE);
        assertEquals(!music, GameResources.musicEnabled);
        press(DOWN);
        press(FIRE);
        // The difficulty cycles through three levels: 2 goes back to 0.
        assertEquals((difficulty + 1) % 3, StateRouter.difficulty);
        press(SOFT_LEFT);
        assertEquals(0, MenuScreen.state);

        // a restart reads the settings record again, as GameView.run does
        GameResources.musicEnabled = music;
        StateRouter.difficulty = difficulty;
        GameResources.menuScreen.loadAll();
        // The toggled values come back from the stored settings, not from the fields that were
        // just reset.
        assertEquals(!music, GameResources.musicEnabled);
        assertEquals((difficulty + 1) % 3, StateRouter.difficulty);
    }

    @Test
    public void helpOpensThreePagesThatEachScroll() {
        mainMenu(4);
        assertEquals(4, MenuScreen.state);
        String[][] pages = {MenuScreen.helpControls, MenuScreen.helpRules, MenuScreen.helpMissions};
        for (int page = 1; page <= 3; ++page) {
            // Three UPs return to the first help entry whatever was chosen before, and DOWN page -
            // 1 times picks the page.
            press(UP, 3);
            press(DOWN, page - 1);
            press(FIRE);
            assertEquals(100, MenuScreen.state);
            assertTrue(pages[page - 1] == GameResources.wrappedLines);
            frame();
            assertEquals(0, MenuScreen.cursor);
            // Forty DOWNs are more than a page needs, enough to show that the cursor moves off 0.
            press(DOWN, 40);
            assertTrue("page " + page + " scrolls", MenuScreen.cursor > 0);
            press(SOFT_RIGHT);
            assertEquals(4, MenuScreen.state);
        }
        press(SOFT_LEFT);
        assertEquals(0, MenuScreen.state);
    }

    @Test
    public void aboutRunsThroughFourPagesAndShowsTheVersion() {
        mainMenu(5);
        String[] last = MenuScreen.aboutPage1;
        assertEquals("1.0.0", SpaceHulkMidlet.version);
        assertTrue(last[last.length - 1].endsWith("Version " + SpaceHulkMidlet.version));
        // The About pages have states 2, 201, 202 and 203. Each SOFT_RIGHT steps to the next page,
        // and from the last page it returns to 0.
        int[] states = {2, 201, 202, 203};
        String[][] pages = {MenuScreen.aboutPage1, MenuScreen.aboutPage2, MenuScreen.aboutPage3, MenuScreen.aboutPage4};
        for (int i = 0; i < 4; ++i) {
            assertEquals(states[i], MenuScreen.state);
            assertTrue(pages[i] == GameResources.wrappedLines);
            press(SOFT_RIGHT);
        }
        assertEquals(0, MenuScreen.state);
    }

    @Test
    public void singlePlayerOpensTheSideChoice() {
        mainMenu(1);
        assertEquals(5, MenuScreen.state);
        assertEquals("Choose your side", MenuScreen.menuItems[5][0][0]);
        press(SOFT_LEFT);
        assertEquals(0, MenuScreen.state);
    }

    @Test
    public void exitAsksAndNoStaysAndYesQuits() {
        mainMenu(6);
        assertEquals(200, MenuScreen.state);
        assertTrue(MenuScreen.exitQuestion == GameResources.wrappedLines);
        press(SOFT_LEFT);
        assertEquals(0, MenuScreen.state);
        assertTrue(GameView.running);
        mainMenu(6);
        press(SOFT_RIGHT);
        assertFalse(GameView.running);
        // running is set back and goBack is called, so later tests find the game running and the
        // menu at its top.
        GameView.running = true;
        GameResources.menuScreen.goBack();
    }
}
