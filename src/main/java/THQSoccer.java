/*
 * Entry point of the program: the constructor makes two 11-slot player arrays, takes the Display,
 * and builds the match canvas with a reference back to this object, and each startApp returns that
 * canvas to its menu. A static match clock is shared through class fields: startTimer resets it,
 * updateTimer refreshes elapsedTotal, and resumeTimer rebases the segment start so elapsed time
 * carries on.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class THQSoccer extends MIDlet {

    /**
     * Low 16 bits of the clock plus 22, so the seed lies between 22 and 65557.
     */
    public static int randomSeed  = (int)(System.currentTimeMillis() & 0xffffL) + 22;

    public static int[][] goals = {
            {7602176, 524288, 5242880, 917504},
            {7602176, 29622272, 5242880, 917504}
    };

    public static int[][] boundaries = {
            {6291456, 524288, 1310720, 1966080},
            {12845056, 524288, 1310720, 1966080},
            {7602176, 524288, 5242880, 524288},
            {6291456, 28573696, 1310720, 1966080},
            {12845056, 28573696, 1310720, 1966080},
            {7602176, 30015488, 5242880, 524288}
    };

    public static int[][] rightRects = {
            {-2031616, -6160384, 1966080, 3670016}
    };

    // --- Core screens ---
    public boolean started;
    private MatchCanvas gameScreen;

    // --- State booleans ---
    boolean initialized;
    public static boolean muted;
    public static boolean goalShowing;
    boolean charging;

    // --- Clock / timing ---
    public static int tickCount;
    long lastTick;
    long pausedTime;
    static long elapsedTotal;
    static long offsetTime;
    static long segmentStart;
    static long gameTime;
    long chargeStart;

    // --- Game state numerics ---
    int gameState;
    int homeGoals;
    int awayGoals;
    int periodCount;
    public static int difficulty;
    int radar;
    int kickPower;
    long matchLength;
    int optionFlag;
    int chargeSource;

    // --- Player arrays ---
    Player[] homeTeam;
    Player[] awayTeam;

    // --- UI ---
    private Display display;

    // --- Utility ---
    public static final int secondsToFrames(int seconds) { return seconds * 1000 / 40; }

    protected final void startApp() { gameScreen.returnToMenu(); }
    protected final void pauseApp() {}
    protected final void destroyApp(boolean b) {}

    public THQSoccer() {
        started = false;
        initialized = false;
        homeGoals = 0;
        awayGoals = 0;
        periodCount = 6;
        homeTeam = new Player[11];
        awayTeam = new Player[11];
        // Display is taken before the canvas is built, so getDisplay returns it from then on.
        display = Display.getDisplay(this);
        gameScreen = new MatchCanvas(this);
    }

    public static final void updateTimer() {
        // Elapsed time is offsetTime plus the wall time since segmentStart; resetClock zeroes
        // offsetTime.
        elapsedTotal = offsetTime + (System.currentTimeMillis() - segmentStart);
    }

    private static void resetClock(long length) {
        gameTime = length;
        offsetTime = 0L;
        elapsedTotal = 0L;
        segmentStart = System.currentTimeMillis();
    }

    /**
     * Moves segmentStart back by elapsedTotal so counting continues from the last value: with 5000
     * ms elapsed, updateTimer one second after this gives 6000 ms.
     */
    public static final void resumeTimer() { segmentStart = System.currentTimeMillis() - elapsedTotal; }

    public static final void startTimer(long length) { resetClock(length); }

    static final Display getDisplay(THQSoccer midlet) { return midlet.display; }
}
