import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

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
        Phone.chooseLanguage(1);
        assertEquals("Jouer", canvas.strings.getString(3));
        Menu main = canvas.menu;
        int[] actions = {3, 18, 12, 11, 14};
        assertEquals(actions.length, main.itemCount);
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i], main.actionAt(i));
        }
    }
}
