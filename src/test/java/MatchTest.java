/*
 * Plays one match through its opening moves, with the tests run in name order on a single shared
 * phone: kick-off from the pre-match screen, control handed to the nearest player and moved, then
 * shooting, passing, tackling and the keeper's kick and dive, and finally both computer-driven
 * teams changing states. Each test relies on where the last one left the match, such as the
 * selected player and the direction last pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {

    static MatchCanvas canvas;
    static THQSoccer game;

    @BeforeClass
    public static void start() {
        canvas = Phone.start();
        game = Phone.midlet;
        Phone.chooseLanguage(0);
    }

    @Test
    public void a_playShowsThePreMatchScreenThenKicksOffWithoutAPaintException() {
        // Item action 3 starts a match, as in Phone.kickOff, which this test steps through by hand
        // so it can check each screen.
        Phone.select(3);
        Phone.press(Phone.key(Canvas.FIRE), "the pre-match screen", () -> canvas.state == 2);
        assertEquals("Press fire to start", canvas.strings.getString(30));
        Phone.waitFor("the kick animation", () -> canvas.kickSprite.getFrame() == 6);

        // Standard error is captured through the kick-off and the first frames, so any exception
        // trace printed while painting fails the empty-string check below; the finally block
        // restores it even when a wait times out.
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

        for (int i = 0; i < 11; i++) {
            assertNotNull(game.homeTeam[i]);
            assertNotNull(game.awayTeam[i]);
        }
        // Shifting a fixed-point position right by 16 gives whole pixels; the home keeper is
        // expected nearer the top of the pitch than the away keeper.
        assertEquals(150, game.homeTeam[3].getCenterX() >> 16);
        assertTrue(game.homeTeam[0].getCenterY() < game.awayTeam[0].getCenterY());
        // The default match length is 120000 ms, two minutes, and only part of it has passed since
        // kick-off.
        assertEquals(120000L, THQSoccer.gameTime);
        assertTrue(THQSoccer.elapsedTotal < 120000L);
        assertFalse(canvas.timeExpired);
    }

    @Test
    public void b_controlGoesToTheNearestPlayerWhoMovesAndCarriesTheBall() {
        Phone.freezeWithBallAt(100, 160);
        Player nearest = Phone.nearestHomePlayer();
        // Key code 35 is the phone's pound key, expected to hand control to the home player
        // nearest the ball.
        Phone.press(35, "control to the nearest player", () -> canvas.selected == nearest);
        // The marker arrow should settle about 14 pixels below the chosen player's sprite, within
        // one pixel.
        Phone.waitFor("the marker below it", () -> canvas.arrow.isActive()
                && Math.abs(canvas.arrow.getY() - nearest.sprite.getY() - 14) <= 1);
        // The camera should come within one pixel of the ball, 65536 in fixed point.
        Phone.waitFor("the camera on the ball", () -> Math.abs(canvas.camX - canvas.ball.posX) < 65536
                && Math.abs(canvas.camY - canvas.ball.posY) < 65536);

        int x = nearest.posX;
        // Holding right moves the player at least 8 pixels east, recorded as direction 2; key 49,
        // the 1 key, moves it north-west, direction 7.
        Phone.hold(Phone.key(Canvas.RIGHT), "a move east", () -> nearest.posX >= x + (8 << 16));
        assertEquals(2, canvas.lastDirection);
        int y = nearest.posY;
        int x2 = nearest.posX;
        Phone.hold(49, "a move north-west", () -> nearest.posY <= y - (8 << 16));
        assertTrue(nearest.posX < x2);
        assertEquals(7, canvas.lastDirection);

        // Once the player has the ball and carries it south, the ball should sit 8 pixels right of
        // and 16 pixels below the holder's position.
        Phone.giveBallTo(nearest);
        Phone.hold(Phone.key(Canvas.DOWN), "the ball carried south", () -> nearest.posY >= y);
        Phone.waitFor("the ball in front of its holder", () -> canvas.ball.posX == nearest.posX + (8 << 16)
                && canvas.ball.posY == nearest.posY + (16 << 16));
    }

    @Test
    public void c_heldFireShootsWithItsPowerZeroPassesAndFireWithoutTheBallTackles() {
        Player shooter = canvas.selected;
        Phone.giveBallTo(shooter);
        // Fire is held for more than 550 ms of the sound player's clock, with the power pointer
        // shown, so the shot leaves at full charge.
        Phone.hold(Phone.key(Canvas.FIRE), "a full charge", () -> game.charging && canvas.pointer.isActive()
                && SoundPlayer.getTime() - game.chargeStart > 550L);
        Phone.waitFor("the shot", () -> canvas.ball.holder == null);
        // The shot's damping is expected to be two more than the kick power option, and its
        // positive vertical velocity sends it down the pitch toward the away goal.
        assertEquals(2 + game.kickPower, canvas.ball.damping);
        assertTrue(canvas.ball.velY > 0);
        assertFalse(game.charging);
        assertFalse(canvas.pointer.isActive());

        Phone.freezeWithBallAt(100, 160);
        Phone.giveBallTo(shooter);
        // The mate is the player found in the direction last pressed, so key 48, the 0 key, should
        // pass to it and move control to it.
        Player mate = shooter.findPlayerInDirection(canvas.lastDirection);
        assertNotNull(mate);
        Phone.press(48, "the pass", () -> canvas.ball.holder == null && canvas.selected == mate);
        Ball ball = canvas.ball;
        // A positive dot product of the mate's offset and the ball's velocity means the ball heads
        // toward the mate; the products are widened to long because fixed-point values this large
        // overflow an int.
        assertTrue((long) (mate.getCenterX() - ball.getCenterX()) * ball.velX
                + (long) (mate.getCenterY() - ball.getCenterY()) * ball.velY > 0);

        Phone.freezeWithBallAt(100, 300);
        // Fire without the ball makes the selected player, now the mate, slide-tackle, action type
        // 8.
        Phone.press(Phone.key(Canvas.FIRE), "a slide tackle", () -> mate.actionType == 8);

        Player keeper = game.homeTeam[0];
        Phone.freezeWithBallAt(150, 60);
        Phone.giveBallTo(keeper);
        Phone.hold(Phone.key(Canvas.FIRE), "a charge", () -> game.charging);
        Phone.waitFor("the keeper's kick", () -> canvas.ball.holder == null);
        // After the keeper's charged kick has left, fire again should make the keeper dive, action
        // type 3.
        Phone.press(Phone.key(Canvas.FIRE), "a dive", () -> keeper.actionType == 3);
    }

    @Test
    public void d_bothTeamsRunTheirStates() {
        // Unpausing lets the computer players run again after freezeWithBallAt stopped them.
        canvas.paused = false;
        Set<Integer> home = new HashSet<>();
        Set<Integer> away = new HashSet<>();
        // The sets gather every action type seen across polls, until each team has shown more than
        // three.
        Phone.waitFor("both teams in several states", () -> {
            for (int i = 0; i < 11; i++) {
                home.add(game.homeTeam[i].actionType);
                away.add(game.awayTeam[i].actionType);
            }
            return home.size() > 3 && away.size() > 3;
        });
    }
}
