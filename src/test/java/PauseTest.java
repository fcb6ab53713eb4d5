/*
 * Checks that the in-match menu freezes both the clock and the ball, that continuing restarts the
 * clock without counting the paused time, and that hiding the canvas also opens the menu, from
 * which ending the match goes back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest {

    @Test
    public void aSoftKeyPausesPlayAndTheClockContinueResumesThemAndEndMatchLeaves() {
        MatchCanvas canvas = Phone.start();
        Phone.chooseLanguage(0);
        Phone.kickOff();
        Phone.waitFor("some time played", () -> THQSoccer.elapsedTotal > 500L);

        // Soft key -7 opens the in-match menu with six items: continue, end match, options, help,
        // about and quit.
        Phone.press(-7, "the in-match menu", () -> canvas.state == 40);
        int[] actions = {19, 9, 18, 12, 11, 14};
        assertEquals(actions.length, canvas.menu.itemCount);
        for (int i = 0; i < actions.length; i++) {
            assertEquals(actions[i], canvas.menu.actionAt(i));
        }
        long played = THQSoccer.elapsedTotal;
        int x = canvas.ball.posX;
        int y = canvas.ball.posY;
        Phone.waitMillis(2000L);
        assertEquals(played, THQSoccer.elapsedTotal);
        assertEquals(x, canvas.ball.posX);
        assertEquals(y, canvas.ball.posY);

        Phone.press(Phone.key(Canvas.FIRE), "play again", () -> canvas.state == 4);
        Phone.waitFor("the clock going on", () -> THQSoccer.elapsedTotal > played);
        // Less than a second is counted after resuming, so the two paused seconds were not added.
        assertTrue(THQSoccer.elapsedTotal < played + 1000L);

        // hideNotify, sent when the phone hides the canvas, is expected to open the same in-match
        // menu.
        canvas.hideNotify();
        Phone.waitFor("the in-match menu", () -> canvas.state == 40 && canvas.menu.actionAt(0) == 19);
        Phone.select(9);
        Phone.press(Phone.key(Canvas.FIRE), "the main menu", () -> canvas.menu.actionAt(0) == 3);
        assertFalse(canvas.matchRunning);
    }
}
