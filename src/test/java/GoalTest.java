/*
 * Checks goals, posts and the radar on one shared match, started once and run in name order, so
 * each test begins where the last one left it. Each scene freezes the players at their kick-off
 * places and lays the ball at a pitch point, with positions and velocities given in whole pixels
 * and shifted into fixed point with 16 fractional bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GoalTest {

    static MatchCanvas canvas;
    static THQSoccer game;

    @BeforeClass
    public static void start() {
        canvas = Phone.start();
        game = Phone.midlet;
        Phone.chooseLanguage(0);
        Phone.kickOff();
    }

    static void freezeWithBallAt(int x, int y, int vx, int vy) {
        Phone.freezeWithBallAt(x, y);
        canvas.ball.heading = 0;
        canvas.ball.setVelocity(vx << 16, vy << 16);
    }

    @Test
    public void a_aFreeBallInTheGoalMouthScoresOnceThenTheConcedingKeeperHasIt() {
        // A still ball at (156, 455) lies in the goal the home side attacks, so it should count
        // one home goal and then go to the away keeper.
        freezeWithBallAt(156, 455, 0, 0);
        Phone.waitFor("the goal", () -> canvas.homeScore == 1 && THQSoccer.goalShowing);
        Phone.waitFor("the goal label gone", () -> !THQSoccer.goalShowing);
        Phone.waitFor("the away keeper's ball", () -> canvas.ball.holder == game.awayTeam[0]);
        assertEquals(1, canvas.homeScore);
        assertEquals(0, canvas.awayScore);
    }

    @Test
    public void b_postsBounceTheBallAndACarriedBallGoesToThatEndsKeeper() {
        // Rolling up at 3 pixels a step from (106, 44) sends the ball into a post, and a positive
        // vertical velocity afterwards shows it bounced back.
        freezeWithBallAt(106, 44, 0, -3);
        Phone.waitFor("the bounce off the post", () -> canvas.ball.velY > 0);

        freezeWithBallAt(100, 300, 0, 0);
        // A home player carrying the ball is placed near the same goal, and the ball is expected
        // to pass to the away keeper there.
        Player carrier = game.homeTeam[5];
        carrier.setRole(0);
        carrier.posX = 138 << 16;
        carrier.posY = 445 << 16;
        canvas.ball.holder = carrier;
        // The ball's sprite still sits where the last paint drew it, so it is moved away again
        // before it can touch a player.
        Phone.offScreen();
        Phone.waitFor("the away keeper's ball", () -> canvas.ball.holder == game.awayTeam[0]);
    }

    @Test
    public void c_theHudShowsTheRadarOnlyWhenItIsOn() {
        // The pixel at (1, 11) of a painted frame should show the radar's colour while the radar
        // is on, and something else once it is off.
        assertEquals(0xff145014, radarPixel());
        game.radar = 0;
        assertNotEquals(0xff145014, radarPixel());
        // The radar is switched back on for any later test on this shared match.
        game.radar = 1;
    }

    static int radarPixel() {
        Image image = Image.createImage(canvas.screenWidth, canvas.screenHeight);
        canvas.paint(image.getGraphics());
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 1, 11, 1, 1);
        return pixel[0];
    }
}
