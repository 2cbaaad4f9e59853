/*
 * Checks that each language loads its own strings, by running the resource loader's steps 44 to 95
 * again with menuIndex set to that language. It also checks that the language chosen is stored,
 * since loadAll brings it back. The two arrays hold one expected string per language, in the order
 * of GameView.languageCodes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguagesTest extends Phone {
    static final String[] SINGLE_PLAYER = {"Single player", "Un joueur", "Giocatore singolo", "Ein Spieler", "Un jugador"};
    static final String[] OBJECTIVE = {"Objective", "Objectif", "Obiettivo", "Ziel", "Objetivo"};

    @Test
    public void eachLanguageFileLoadsItsOwnStringsAndTheChoiceIsRemembered() throws InterruptedException {
        chooseLanguage(3);
        assertEquals("Ein Spieler", MenuScreen.menuItems[0][1][0]);
        assertEquals("Schwierigkeit", MenuScreen.menuItems[1][2][0]);
        // menuIndex is cleared so that only loadAll, reading the stored choice, can set it back to
        // 3.
        GameView.menuIndex = 0;
        GameResources.menuScreen.loadAll();
        assertEquals(3, GameView.menuIndex);

        for (int language = 0; language < GameView.languageCodes.length; ++language) {
            GameView.menuIndex = language;
            // menuIndex selects which language's files the loader steps read. The loop calls
            // loadNextResource until loadStep passes 95.
            GameResources.loadStep = 44;
            while (GameResources.loadStep <= 95) {
                GameResources.loadNextResource();
            }
            assertEquals(SINGLE_PLAYER[language], MenuScreen.menuItems[0][1][0]);
            assertTrue(String.join(" ", MissionController.storyTextsA[1][0]).contains(OBJECTIVE[language]));
            // Every language must give the same counts: 17 action texts and 8 popup texts.
            assertEquals(17, MissionController.actionTexts.length);
            assertEquals(8, MissionController.popupTexts.length);
        }
    }
}
