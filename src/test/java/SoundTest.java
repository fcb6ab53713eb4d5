/*
 * Plays one match with sound off and then one with it on, reading the sound player's private
 * current tone by reflection to see which tracks start. With sound off no tone exists even after a
 * goal; with it on the kick-off track starts, the end warning starts another, and a goal starts
 * the kick-off track again as a new tone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class SoundTest {

    static MatchCanvas canvas;

    /**
     * Reads a private field by reflection; a null owner reads a static field.
     */
    static Object field(Class<?> type, Object of, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(of);
    }

    static Sound sound() throws Exception {
        return (Sound) field(SoundPlayer.class, null, "play");
    }

    /** Waits for a new tone that plays the given track. */
    static Sound played(Sound before, int track) throws Exception {
        Phone.waitFor("track " + track, () -> sound() != before);
        Sound sound = sound();
        // The tone's data should be half as long as the track string, one byte for every two
        // characters, and it should be playing.
        assertEquals(SoundPlayer.tracks[track].length() / 2, ((byte[]) field(Sound.class, sound, "data")).length);
        assertTrue((Boolean) field(Sound.class, sound, "playing"));
        return sound;
    }

    static void setSound(int action) {
        Phone.select(18);
        Phone.press(Phone.key(Canvas.FIRE), "the options", () -> canvas.menu.currentValue() == 0);
        Phone.select(21, 22);
        // The sound item shows 21 or 22, and one right press switches between them, so the press
        // is made only when the wanted value is not showing.
        if (canvas.menu.currentValue() != action) {
            Phone.cycle(Canvas.RIGHT, action);
        }
        Phone.press(Phone.key(Canvas.FIRE), "the main menu", () -> canvas.menu.actionAt(0) == 3);
    }

    static void endSoon() {
        // Setting the end 4500 ms past the time played brings the last-seconds warning within a
        // few seconds.
        THQSoccer.gameTime = THQSoccer.elapsedTotal + 4500L;
        Phone.waitFor("the last seconds", () -> canvas.endWarningPlayed);
    }

    @Test
    public void kickOffWhistleAndGoalSoundsPlayOnlyWithSoundOn() throws Exception {
        canvas = Phone.start();
        Phone.chooseLanguage(0);
        setSound(22);
        Phone.kickOff();
        endSoon();
        Phone.freezeWithBallAt(156, 455);
        Phone.waitFor("the goal", () -> canvas.homeScore == 1);
        // With sound off, no tone has been created even after the kick-off, the end warning and a
        // goal.
        assertNull(sound());
        Phone.press(-6, "the in-match menu", () -> canvas.state == 40);
        Phone.select(9);
        Phone.press(Phone.key(Canvas.FIRE), "the main menu", () -> canvas.menu.actionAt(0) == 3);

        setSound(21);
        Phone.kickOff();
        Sound kickOff = played(null, 2);
        endSoon();
        Sound whistle = played(kickOff, 1);
        Phone.freezeWithBallAt(156, 455);
        // The goal plays track 2 again as a new tone, not the whistle's.
        assertNotSame(whistle, played(whistle, 2));
    }
}
