/*
 * Checks single rules of the game's own classes, built directly rather than reached through menus:
 * how menu items and values wrap, how text screens lay out, string lookups, sprite collision and
 * frames, how a free ball slows and bounces and where a held one sits, the match clock across a
 * pause, and how long the computer waits at each difficulty. The phone is started once, so images,
 * fonts and resources load as they do in play.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on the game's own classes in the running phone. */
public class RulesTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Builds a sprite over a blank image cut into columns by rows frames, so a 16 by 8 image in 2
     * columns gives two 8 by 8 frames.
     */
    static Sprite sprite(int width, int height, int columns, int rows) {
        return new Sprite(Image.createImage(width, height), columns, rows);
    }

    @Test
    public void menuItemsAndValuesWrapAround() {
        // An empty menu reports -1; addItem starts a new item and addOption adds a value to the
        // last one, so item one holds 21 and 22, and item two holds 32, 33 and 34.
        Menu menu = new Menu("", null, null, 176, 220);
        assertEquals(-1, menu.currentValue());
        menu.addItem("Sound on", 21);
        menu.addOption("Sound off", 22);
        menu.addItem("Easy", 32);
        menu.addOption("Medium", 33);
        menu.addOption("Hard", 34);
        // Values cycle within the current item and wrap at both ends, and each item keeps its
        // chosen value, so moving back to the first item shows 22 and moving back to the second
        // shows 34.
        assertEquals(22, menu.nextValue());
        assertEquals(21, menu.nextValue());
        assertEquals(22, menu.previousValue());
        assertEquals(32, menu.nextItem());
        assertEquals(34, menu.previousValue());
        assertEquals(22, menu.nextItem());
        assertEquals(34, menu.previousItem());
        // actionAt gives an item's chosen value, and -1 past the last item.
        assertEquals(34, menu.actionAt(1));
        assertEquals(-1, menu.actionAt(2));
    }

    @Test
    public void aTextScreenGivesEachWordWiderThanHalfTheScreenALineOfItsOwn() {
        // Twelve copies of a long word, each wider than half the 176-pixel screen, are expected to
        // take 13 line heights of the small system font, one more than the word count.
        StringBuilder text = new StringBuilder("Meisterschaftsendspiel");
        for (int i = 1; i < 12; i++) {
            text.append(" Meisterschaftsendspiel");
        }
        Menu menu = new Menu(text.toString(), null, null, 176, 220);
        menu.draw(Image.createImage(176, 220).getGraphics());
        assertEquals(13 * Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), menu.contentHeight);
    }

    @Test
    public void aTitledCenteredTextShowsItsFirstLineBelowTheTitle() {
        // A titled, centred text screen should draw some red in its top band, one line height
        // tall.
        Menu menu = new Menu("Goal", "Kick off", null, null, 176, 220);
        menu.setCentered();
        Image screen = Image.createImage(176, 220);
        menu.draw(screen.getGraphics());
        int[] rgb = new int[176 * menu.lineHeight];
        screen.getRGB(rgb, 0, 176, 0, menu.lineHeight, 176, menu.lineHeight);
        boolean shown = false;
        for (int pixel : rgb) {
            shown |= (pixel & 0xFF0000) != 0;
        }
        assertTrue(shown);
    }

    @Test
    public void stringTableGivesItsStringsAndMarksAnIdPastTheCount() {
        // The German table is read from a resource; an id past the table's count comes back as a
        // question mark followed by the id, as with 40.
        StringTable strings = new StringTable("/langGE.bin");
        assertEquals("Spielen", strings.getString(3));
        assertEquals("Schwer", strings.getString(27));
        assertEquals("?40", strings.getString(40));
    }

    @Test
    public void spritesCollideWhenTheirBoxesTouchAndFramesWrap() {
        Sprite a = sprite(16, 8, 2, 1);
        Sprite b = sprite(16, 8, 2, 1);
        b.setPosition(6, 6);
        assertTrue(a.collidesWith(b));
        b.setPosition(7, 0);
        assertFalse(a.collidesWith(b));
        // With two frames, nextFrame goes from 0 to 1 and then wraps back to 0.
        a.nextFrame();
        assertEquals(1, a.getFrame());
        a.nextFrame();
        assertEquals(0, a.getFrame());
    }

    @Test
    public void aFreeBallSlowsStopsAndBouncesOffThePitchEdge() {
        // A free ball loses a thirty-second of its speed each update: 4 pixels, 262144, drops by
        // 8192 to 253952.
        Ball ball = new Ball(sprite(32, 8, 4, 1), 0, 0);
        ball.setSize(8, 2);
        ball.heading = 0;
        ball.setCenter(150 << 16, 200 << 16);
        ball.setVelocity(4 << 16, 0);
        ball.update();
        assertEquals((4 << 16) - (4 << 16 >> 5), ball.velX);
        assertEquals(0, ball.velY);
        // A speed of 4000, well under one pixel, is expected to stop outright rather than keep
        // shrinking.
        ball.setVelocity(4000, 0);
        ball.update();
        assertEquals(0, ball.velX);

        // Moving right from x 296, the ball should come back at less than two pixels a step,
        // turned round and slowed.
        ball.setCenter(296 << 16, 200 << 16);
        ball.setVelocity(4 << 16, 0);
        ball.update();
        assertTrue(ball.velX < 0 && ball.velX > -(2 << 16));
    }

    @Test
    public void aHeldBallSitsBesideItsHolderByWhereItFacesAndADivingPlayerKnocksItBack() {
        Ball ball = new Ball(sprite(32, 8, 4, 1), 0, 0);
        Player holder = new Player(sprite(64, 80, 4, 4), 0, 1);
        holder.posX = 100 << 16;
        holder.posY = 50 << 16;
        ball.holder = holder;
        // A held ball ignores its own velocity and sits at a fixed offset from its holder that
        // changes with setRole; this table gives each role's offset in pixels.
        int[][] offsets = {{8, 16}, {8, 12}, {-4, 12}, {12, 12}};
        for (int role = 0; role < 4; role++) {
            holder.setRole(role);
            ball.update();
            assertEquals(holder.posX + (offsets[role][0] << 16), ball.posX);
            assertEquals(holder.posY + (offsets[role][1] << 16), ball.posY);
        }

        ball.holder = null;
        holder.setRole(1);
        ball.sprite.setPosition(8, 8);
        holder.sprite.setPosition(0, 0);
        ball.setVelocity(0, -3 << 16);
        holder.actionType = 3;
        // A diving player, action 3, touching a free ball that moves up at 3 pixels does not take
        // it but sends it back down at the same speed.
        ball.tryTake(new Player[] {holder});
        assertNull(ball.holder);
        assertEquals(3 << 16, ball.velY);
        holder.actionType = 0;
        // Once the player is no longer diving and the ball's tick has moved on by 11, the same
        // player is expected to take the ball.
        ball.tick += 11;
        ball.tryTake(new Player[] {holder});
        assertSame(holder, ball.holder);
    }

    @Test
    public void theMatchClockStandsStillWhilePaused() {
        // The clock starts a 120000 ms match, and an update after 300 ms counts at least that
        // much.
        THQSoccer.startTimer(120000L);
        Phone.waitMillis(300L);
        THQSoccer.updateTimer();
        long played = THQSoccer.elapsedTotal;
        assertTrue(played >= 300L);
        Phone.waitMillis(500L);
        // The half second between the last update and resumeTimer should not be counted: the next
        // update adds under 200 ms, and the match length stays the same.
        THQSoccer.resumeTimer();
        THQSoccer.updateTimer();
        assertTrue(THQSoccer.elapsedTotal - played < 200L);
        assertEquals(120000L, THQSoccer.gameTime);
    }

    @Test
    public void theComputerWaitsLessOnHarderDifficulty() {
        Player away = new Player(sprite(64, 80, 4, 4), 1, 5);
        long[] waits = {3000L, 1500L, 500L};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            THQSoccer.difficulty = difficulty;
            // Action 13 sets an away player's deadline after its start: 3000, 1500 and 500 ms on
            // difficulties 0, 1 and 2.
            away.startAction(13);
            assertEquals(waits[difficulty], away.stateDeadline - away.actionStart);
        }
        // Difficulty is static and shared, so it is set back to 0 for other tests.
        THQSoccer.difficulty = 0;
    }
}
