package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.melnobex.SpaceHulk.SpaceHulkMidlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageListTest extends Phone {
    @Test
    public void arrowsMoveTheChoiceWithinTheList() {
        assertEquals(0, GameView.screenState);
        // DOWN stops at the last entry and UP at the first. Nine presses from index 2 go past the
        // end, which lies at languageNames.length - 1.
        press(DOWN, 2);
        assertEquals(2, GameView.menuIndex);
        press(DOWN, 9);
        assertEquals(GameView.languageNames.length - 1, GameView.menuIndex);
        press(UP, 9);
        assertEquals(0, GameView.menuIndex);
    }

    @Test
    public void exitQuitsTheGame() throws InterruptedException {
        press(SOFT_LEFT);
        assertFalse(GameView.running);
        assertEquals(0, GameView.screenState);
        // Once running is false, the game thread is interrupted and joined for up to five seconds.
        // After that, the midlet's static instance must be null.
        Thread game = GameView.thread;
        game.interrupt();
        game.join(5000);
        assertNull(SpaceHulkMidlet.instance);
    }
}
