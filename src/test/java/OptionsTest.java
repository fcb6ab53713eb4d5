/*
 * Sets every option through the options menu, then checks that changing one in a match leaves the
 * others as saved, that quitting writes them to the record store, and that a fresh start reads
 * them back. The tests run in name order on one phone whose file record store lives under a home
 * directory emptied first, so each test depends on the options the last one left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    static MatchCanvas canvas;
    static THQSoccer game;

    @BeforeClass
    public static void start() throws Exception {
        // The options are kept in a file record store under a home of this build's own.
        File home = new File("target/phone-home").getAbsoluteFile();
        home.mkdirs();
        // Sorting the paths in reverse puts each file before the directory holding it, so every
        // directory is already empty when it is deleted.
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        System.setProperty("user.home", home.getPath());
        canvas = Phone.start("--rms", "file");
        game = Phone.midlet;
        Phone.chooseLanguage(0);
    }

    /**
     * Action 18 opens the options from the main or in-match menu; the options' first item then
     * reports action 0.
     */
    static void openOptions() {
        Phone.select(18);
        Phone.press(Phone.key(Canvas.FIRE), "the options", () -> canvas.menu.currentValue() == 0);
    }

    /**
     * Leaving the options shows as a new menu object, so the wait is on the menu being replaced.
     */
    static void fire(String what) {
        final Menu before = canvas.menu;
        Phone.press(Phone.key(Canvas.FIRE), what, () -> canvas.menu != before);
    }

    @Test
    public void a_leftAndRightCycleValuesAndFireAppliesEveryItem() {
        openOptions();
        Phone.select(21);
        // Each cycle checks the value shown after one left or right press, and values wrap: left
        // from 32 gives 34, and left from 27 gives 29.
        Phone.cycle(Canvas.RIGHT, 22);
        Phone.select(32);
        Phone.cycle(Canvas.LEFT, 34);
        Phone.cycle(Canvas.RIGHT, 32);
        Phone.cycle(Canvas.RIGHT, 33);
        Phone.select(23);
        Phone.cycle(Canvas.RIGHT, 24);
        Phone.select(25);
        Phone.cycle(Canvas.RIGHT, 26);
        Phone.select(27);
        Phone.cycle(Canvas.LEFT, 29);
        // The values chosen above should set sound off, difficulty 1, the radar off, kick power 3
        // and a match of 360000 ms, six minutes.
        fire("the main menu");
        assertEquals(3, canvas.menu.actionAt(0));
        assertFalse(SoundPlayer.soundEnabled);
        assertEquals(1, THQSoccer.difficulty);
        assertEquals(0, game.radar);
        assertEquals(3, game.kickPower);
        assertEquals(360000L, game.matchLength);
    }

    @Test
    public void b_anOptionChangedInAMatchLeavesTheOtherSavedOptions() {
        // A copy of the saved bytes is kept to compare with what the store holds after the match.
        byte[] saved = canvas.savedData.clone();
        Phone.select(3);
        Phone.press(Phone.key(Canvas.FIRE), "the pre-match screen", () -> canvas.state == 2);
        Phone.press(Phone.key(Canvas.FIRE), "the kick-off", () -> canvas.state == 4);
        // Key -6 is expected to open the in-match menu, whose options list has only three items.
        Phone.press(-6, "the in-match menu", () -> canvas.state == 40);
        openOptions();
        assertEquals(3, canvas.menu.itemCount);
        // select stops on either value of the radar item, whichever one is showing.
        Phone.select(23, 24);
        Phone.cycle(Canvas.RIGHT, 23);
        fire("the in-match menu");
        assertEquals(1, game.radar);
        Phone.select(9);
        fire("the main menu");
        assertEquals(3, canvas.menu.actionAt(0));
        // Only byte 3 is expected to change, to 0, once the radar was turned back on in the match;
        // every other byte stays as saved.
        saved[3] = 0;
        assertArrayEquals(saved, canvas.savedData);
        openOptions();
        Phone.select(32, 33, 34);
        // Reopening the options still shows difficulty 33 and the radar at 23, so the menu reads
        // the current settings.
        assertEquals(33, canvas.menu.currentValue());
        Phone.select(23, 24);
        assertEquals(23, canvas.menu.currentValue());
        fire("the main menu");
    }

    @Test
    public void c_quitSavesTheOptionsAndEndsTheMidlet() throws Exception {
        Phone.select(14);
        // Action 14 quits; hold is used here because it does not wait for a menu to see the key's
        // release.
        Phone.hold(Phone.key(Canvas.FIRE), "the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != game);
        // Passing false opens the store only if it already exists, and record 1 must hold exactly
        // the bytes saved.
        RecordStore store = RecordStore.openRecordStore("AFFSOC", false);
        assertArrayEquals(canvas.savedData, store.getRecord(1));
        store.closeRecordStore();
    }

    @Test
    public void d_theNextStartReadsTheSavedOptions() {
        byte[] saved = canvas.savedData;
        // A second start on the same file store should load the bytes written at quit.
        canvas = Phone.start("--rms", "file");
        assertArrayEquals(saved, canvas.savedData);
        assertFalse(SoundPlayer.soundEnabled);
        assertEquals(1, THQSoccer.difficulty);
        // The radar reads 1 as it was set in the match, while the other options keep the values
        // from the first test.
        assertEquals(1, Phone.midlet.radar);
        assertEquals(3, Phone.midlet.kickPower);
        assertEquals(360000L, Phone.midlet.matchLength);
        Phone.chooseLanguage(0);
        openOptions();
        Phone.select(32, 33, 34);
        assertEquals(33, canvas.menu.currentValue());
    }
}
