import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MatchTest {

    @Test
    public void playShowsThePreMatchScreenThenKicksOffWithoutAPaintException() {
        MatchCanvas canvas = Phone.start();
        Phone.chooseLanguage(0);
        Phone.press(Phone.key(Canvas.FIRE), "the pre-match screen", () -> canvas.state == 2);
        assertEquals("Press fire to start", canvas.strings.getString(30));
        Phone.waitFor("the kick animation", () -> canvas.kickSprite.getFrame() == 6);

        PrintStream err = System.err;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        System.setErr(new PrintStream(trace, true));
        try {
            Phone.press(Phone.key(Canvas.FIRE), "the kick-off", () -> canvas.state == 4);
            Phone.waitFor("a player selected", () -> canvas.selected != null && canvas.frameCount > 5);
        } finally {
            System.setErr(err);
        }
        assertEquals("", trace.toString());

        THQSoccer game = Phone.midlet;
        for (int i = 0; i < 11; i++) {
            assertNotNull(game.homeTeam[i]);
            assertNotNull(game.awayTeam[i]);
        }
        assertEquals(150, game.homeTeam[3].getCenterX() >> 16);
        assertTrue(game.homeTeam[0].getCenterY() < game.awayTeam[0].getCenterY());
        assertEquals(120000L, THQSoccer.gameTime);
        assertTrue(THQSoccer.elapsedTotal < 120000L);
        assertFalse(canvas.timeExpired);
    }
}
