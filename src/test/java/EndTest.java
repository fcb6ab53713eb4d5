/*
 * Plays a match to its final whistle with the home side ahead, then follows what comes after: the
 * win label, the result screen and its animation, a logo, then the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndTest {

    @Test
    public void atZeroTheResultLabelShowsThenTheResultScreenThenTheMainMenu() {
        MatchCanvas canvas = Phone.start();
        Phone.chooseLanguage(0);
        Phone.kickOff();
        canvas.homeScore = 1;
        // Setting the match length one second past the time already played makes the clock run out
        // about a second later.
        THQSoccer.gameTime = THQSoccer.elapsedTotal + 1000L;
        Phone.waitFor("the win label", () -> canvas.timeExpired && canvas.winResultImage != null);
        assertEquals(4, canvas.state);

        Phone.waitFor("the result screen", () -> canvas.state == 42);
        assertTrue(THQSoccer.gameTime - THQSoccer.elapsedTotal < -10000L);
        assertEquals(3, canvas.menu.itemCount);
        assertSame(canvas.resultSprites[0], canvas.resultSprite);
        Phone.waitFor("the result animation", () -> canvas.resultSprite.getFrame() == 6);

        Phone.waitFor("the logo", () -> canvas.state == 0 || canvas.state == 1);
        Phone.waitFor("the main menu", () -> canvas.state == 40 && canvas.menu.actionAt(0) == 3);
        assertEquals(5, canvas.menu.itemCount);
    }
}
