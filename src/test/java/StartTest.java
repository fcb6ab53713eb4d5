/*
 * Follows the first screens of a fresh start, in name order on one phone: the language menu, the
 * main menu in the chosen language's strings, then the help and about texts and the way back from
 * each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    static MatchCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = Phone.start();
    }

    @Test
    public void a_startShowsTheLanguageMenu() {
        // The language menu offers five languages as actions 40 to 44 over a background image, and
        // is not yet enabled to take keys.
        Phone.waitFor("the language menu", () -> canvas.state == 40 && canvas.menu != null);
        Menu languages = canvas.menu;
        assertEquals(5, languages.itemCount);
        assertEquals(40, languages.actionAt(0));
        assertEquals(44, languages.actionAt(4));
        assertNotNull(languages.background);
        assertFalse(languages.enabled);
    }

    @Test
    public void b_aPickedLanguageReachesTheMainMenuInItsStrings() {
        // Index 1 picks the second language, whose string 3 is the French word for play.
        Phone.chooseLanguage(1);
        assertEquals("Jouer", canvas.strings.getString(3));
        Menu main = canvas.menu;
        // The main menu holds play, options, help, about and quit as actions 3, 18, 12, 11 and 14.
        int[] actions = {3, 18, 12, 11, 14};
        assertEquals(actions.length, main.itemCount);
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i], main.actionAt(i));
        }
    }

    @Test
    public void c_helpAndAboutWrapScrollAndGoBackOnFire() {
        Phone.select(12);
        // A text screen has no items, and its content height is known only after it has been
        // drawn.
        Phone.press(Phone.key(Canvas.FIRE), "the help text", () -> canvas.menu.itemCount == 0);
        Menu help = canvas.menu;
        Phone.waitFor("the text drawn", () -> help.contentHeight > 0);
        // The help text is taller than two thirds of the screen, so it has room to scroll.
        assertTrue(help.contentHeight > 2 * canvas.screenHeight / 3);
        // Each down press scrolls by about one line: the second goes past one line height, and up
        // brings it back to at most one.
        Phone.press(Phone.key(Canvas.DOWN), "a scroll down", () -> help.scrollY > 0);
        Phone.press(Phone.key(Canvas.DOWN), "a scroll down", () -> help.scrollY > help.lineHeight);
        Phone.press(Phone.key(Canvas.UP), "a scroll up", () -> help.scrollY <= help.lineHeight);
        // Fire leaves the text and returns to the five-item main menu.
        Phone.press(Phone.key(Canvas.FIRE), "the main menu", () -> canvas.menu.itemCount == 5);

        Phone.select(11);
        Phone.press(Phone.key(Canvas.FIRE), "the about text", () -> canvas.menu.itemCount == 0);
        Phone.press(Phone.key(Canvas.FIRE), "the main menu", () -> canvas.menu.itemCount == 5);
    }
}
