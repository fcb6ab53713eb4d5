import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts THQSoccer in MicroEmulator's headless phone, in this class loader, and drives it through
 * the canvas's key calls as the phone sends them. Every wait is a bounded poll.
 */
final class Phone {

    static THQSoccer midlet;
    static MatchCanvas canvas;

    static MatchCanvas start(String... options) {
        // The arguments are the system class loader flag, the given options, then the MIDlet class
        // last.
        String[] args = new String[options.length + 2];
        args[0] = "--usesystemclassloader";
        System.arraycopy(options, 0, args, 1, options.length);
        args[args.length - 1] = "THQSoccer";
        // Remembered so a second start waits for a new MIDlet, not the one still current.
        final THQSoccer previous = midlet;
        Headless.main(args);
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof THQSoccer
                && MIDletBridge.getCurrentMIDlet() != previous);
        midlet = (THQSoccer) MIDletBridge.getCurrentMIDlet();
        waitFor("the canvas shown", () -> Display.getDisplay(midlet).getCurrent() instanceof MatchCanvas);
        canvas = (MatchCanvas) Display.getDisplay(midlet).getCurrent();
        return canvas;
    }

    static void waitFor(String what, Callable<Boolean> condition) {
        // Each wait fails after 30 seconds, polling every 5 ms.
        long end = System.currentTimeMillis() + 30000L;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    Assert.fail("timed out waiting for " + what);
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            // An Assert.fail is an Error, not an Exception, so it passes here unwrapped; only
            // condition errors are wrapped.
            throw new AssertionError(what, e);
        }
    }

    /** Lets time pass, as a poll on the clock. */
    static void waitMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(millis + " ms", () -> System.currentTimeMillis() > end);
    }

    static int key(int gameAction) {
        // Maps a game action to this phone's own key code.
        return canvas.getKeyCode(gameAction);
    }

    /** Presses a key, waits for what it should do, and releases it. */
    static void press(int key, String what, Callable<Boolean> effect) {
        canvas.keyPressed(key);
        waitFor(what, effect);
        canvas.keyReleased(key);
        // A menu acts on a change of keys, so it must see the release before the next press.
        waitFor("the release", () -> canvas.state != 40 && canvas.state != 42 && canvas.state != 2
                || canvas.lastInput == 0);
    }

    /** Moves down the menu to the item showing one of these actions. */
    static void select(int... actions) {
        // At most eight moves down, then the test fails.
        for (int i = 0; i < 8; i++) {
            for (int action : actions) {
                if (canvas.menu.currentValue() == action) {
                    return;
                }
            }
            final Menu menu = canvas.menu;
            final int before = menu.currentValue();
            // Waits for the move so the next check sees the new item.
            press(key(Canvas.DOWN), "the next item", () -> menu.currentValue() != before);
        }
        // The message names only the first action asked for.
        Assert.fail("no item for action " + actions[0]);
    }

    /** Changes the selected item's value with left or right. */
    static void cycle(int gameAction, int expected) {
        final int before = canvas.menu.currentValue();
        press(key(gameAction), "value " + expected, () -> canvas.menu.currentValue() != before);
        Assert.assertEquals(expected, canvas.menu.currentValue());
    }

    /** From the main menu, plays a match: the pre-match screen, then the kick-off. */
    static void kickOff() {
        select(3);
        press(key(Canvas.FIRE), "the pre-match screen", () -> canvas.state == 2);
        press(key(Canvas.FIRE), "the kick-off", () -> canvas.state == 4);
        waitFor("a selected player", () -> canvas.selected != null);
    }

    /** Holds a key until what it should do is seen, then releases it. */
    static void hold(int key, String what, Callable<Boolean> effect) {
        canvas.keyPressed(key);
        waitFor(what, effect);
        canvas.keyReleased(key);
    }

    /** Stops the computer players at their kick-off places and lays the ball at a pitch point. */
    static void freezeWithBallAt(int x, int y) {
        // The computer players stay still while paused.
        canvas.paused = true;
        for (int i = 0; i < 11; i++) {
            midlet.homeTeam[i].resetToHome();
            midlet.homeTeam[i].reset();
            midlet.awayTeam[i].resetToHome();
            midlet.awayTeam[i].reset();
        }
        canvas.ball.holder = null;
        canvas.ball.setVelocity(0, 0);
        // Pixel coordinates become 16.16 fixed point.
        canvas.ball.setCenter(x << 16, y << 16);
        offScreen();
    }

    /** Keeps the ball's sprite, placed at the last paint, from touching anyone until the next one. */
    static void offScreen() {
        canvas.ball.sprite.setPosition(-1000, -1000);
    }

    static Player nearestHomePlayer() {
        Player nearest = null;
        for (Player p : midlet.homeTeam) {
            // Players in mode 1 are never counted as nearest.
            if (p.mode != 1 && (nearest == null || p.distSqTo(canvas.ball) < nearest.distSqTo(canvas.ball))) {
                nearest = p;
            }
        }
        return nearest;
    }

    static void giveBallTo(Player p) {
        canvas.ball.holder = p;
        offScreen();
        // Also waits for the game to move control to the new holder.
        Phone.waitFor("the holder selected", () -> canvas.selected == p && canvas.ball.holder == p);
    }

    /** Picks a language on the language menu and waits for the main menu. */
    static void chooseLanguage(int index) {
        for (int i = 0; i < index; i++) {
            final Menu menu = canvas.menu;
            final int before = menu.currentValue();
            press(key(Canvas.DOWN), "the next language", () -> menu.currentValue() != before);
        }
        // After the language pick the first logo shows as state 0 or 15.
        press(key(Canvas.FIRE), "the first logo", () -> canvas.state == 0 || canvas.state == 15);
        waitFor("the main menu", () -> canvas.state == 40 && canvas.menu.enabled && canvas.lastInput == 0);
    }
}
