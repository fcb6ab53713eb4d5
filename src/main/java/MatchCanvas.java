import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The main gameplay canvas. Handles game states, rendering, input
 * and the main game loop of a match.
 *
 * This class implements Runnable for the game thread and extends FullCanvas
 * for full-screen rendering.
 */
class MatchCanvas extends FullCanvas implements Runnable {

    // ---------------------------------------------------------------------
    // Class members
    // ---------------------------------------------------------------------

    /** The main MIDlet instance */
    private final THQSoccer game;

    /** Logo/splash image displayed during intro/outro */
    Image logoImage;

    /** Screen dimensions (obtained from device) */
    int screenWidth;
    int screenHeight;

    /** Current keyboard/input state flags */
    int keyFlags;

    /** Frame counter for animation timing */
    int frameCount;

    /** Debug paint mode (0 = normal, 1 = draw labels and bounds) */
    int paintMode;

    /** The active menu */
    Menu menu;

    /** Current game state */
    int state;

    /** Pending state after fade transition */
    int nextState;

    /** String table for localized text */
    StringTable strings;

    /** Animated ball sprite shown on the language menu */
    Sprite ballSprite;

    /** Sprite for win/draw/lose result animation */
    Sprite resultSprite;

    /** Radar sprite (minimap background) */
    Sprite radarSprite;

    /** Array of result sprites: [0]=win, [1]=draw, [2]=lose */
    Sprite[] resultSprites = new Sprite[3];

    /** Saved options data from previous session */
    byte[] savedData;

    /** The savedData slots of the in-match options items: Back, Sound and Radar */
    static final int[] matchOptionSlots = {0, 1, 3};

    /** Set by menu action 2; suppresses the result screen when the match ends */
    boolean restartRequested = false;

    /** When set, computer-controlled players are not updated */
    boolean paused = false;

    /** Frame timing for game loop */
    long frameStart;
    long frameEnd;

    /** Array of language file paths */
    public String[] languageFiles = {
        "/langEN.bin", "/langFR.bin", "/langSP.bin", "/langGE.bin", "/langIT.bin"
    };

    /** Last menu input flags, used to ignore repeats */
    int lastInput;

    /** Current language index */
    int languageIndex = 0;

    /** The ball object with physics */
    Ball ball;

    /** Currently controlled player */
    Player selected;

    /** Pitch background image */
    Image pitchImage;

    /** Sprites drawn during the match */
    SpriteList spriteList;

    /** Kick charge indicator sprite */
    Sprite pointer;

    /** Marker sprite shown below the selected player */
    Sprite arrow;

    /** Digit sprite for score display */
    Sprite digits;

    /** Direction indicator sprite */
    Sprite directionSprite;

    /** Kick animation sprite shown on the pre-match screen */
    Sprite kickSprite;

    /** Camera X position (follows action) */
    int camX;

    /** Camera Y position (follows ball) */
    int camY;

    /** Target camera X for smooth movement */
    int targetX;

    /** Target camera Y for smooth movement */
    int targetY;

    /** Away team score */
    int awayScore;

    /** Home team score */
    int homeScore;

    /** Goal celebration in progress */
    boolean goalPending;

    /** Ball is touching a boundary rectangle */
    boolean ballOnBoundary;

    /** Skips the next fire release or press */
    boolean skipInput;

    /** Set once the final-seconds sound has played */
    boolean endWarningPlayed;

    /** Time has expired (match ended) */
    boolean timeExpired;

    /** True while a match is in progress */
    boolean matchRunning;

    /** Touch timestamp, reset at kickoff */
    long lastTouchTime;

    /** Goal celebration end timestamp */
    long goalEndTime;

    /** Label shown while a goal is celebrated */
    Image goalImage;

    /** Lose result label image */
    Image loseResultImage;

    /** Draw result label image */
    Image drawResultImage;

    /** Win result label image */
    Image winResultImage;

    /** Last movement direction (0-7) */
    int lastDirection;

    /** Which side scored the last goal (0=away, 1=home) */
    public int scoringSide;

    /** Index of the last boundary rectangle hit */
    private int hitIndex;

    /** Game thread */
    private volatile Thread thread;

    // ---------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------

    /**
     * Creates the match canvas and loads initial assets.
     *
     * @param soccer The main game object
     */
    public MatchCanvas(THQSoccer soccer) {
        game = soccer;
        frameCount = 0;
        paintMode = 0;
        menu = null;
        restartRequested = false;
        paused = false;
        languageFiles = new String[] {
            "/langEN.bin", "/langFR.bin", "/langSP.bin", "/langGE.bin", "/langIT.bin"
        };
        languageIndex = 0;
        goalImage = null;
        loseResultImage = null;
        drawResultImage = null;
        winResultImage = null;
        lastDirection = 0;
        strings = new StringTable();
        screenWidth = getWidth();
        screenHeight = getHeight();
        loadAssets();
    }

    /**
     * Called when the canvas is hidden (phone call, etc.)
     */
    protected final void hideNotify() {
        pauseIfPlaying();
    }

    /**
     * Called when the canvas becomes visible.
     */
    protected final void showNotify() {
        // intentionally empty
    }

    /**
     * Pauses the game if currently playing.
     */
    public final void pauseIfPlaying() {
        // State 4 is play. Pausing opens the main menu and switches to the menu state, so the game
        // loop stops updating the match.
        if (state == 4) {
            showMainMenu(matchRunning);
            state = 40;
        }
    }

    /**
     * Makes this canvas current again and closes the active menu.
     */
    public final void returnToMenu() {
        THQSoccer.getDisplay(game).setCurrent(this);
        if (menu != null) {
            menu.dirty = true;
        }
        THQSoccer.resumeTimer();
    }

    /**
     * Saves the options and quits the game.
     */
    private void quit() {
        saveRecord(savedData);
        game.destroyApp(false);
        game.notifyDestroyed();
    }

    /**
     * Loads images, restores saved options and starts the game thread.
     */
    private final synchronized void loadAssets() {
        try {
            resultSprite = null;
            radarSprite = new Sprite(Image.createImage("/radar.png"), 1);
            ballSprite = new Sprite(Image.createImage("/balla.png"), 2, 6);
            resultSprites[0] = new Sprite(Image.createImage("/win.png"), 2, 4);
            resultSprites[1] = new Sprite(Image.createImage("/draw.png"), 2, 4);
            resultSprites[2] = new Sprite(Image.createImage("/lose.png"), 2, 4);
            kickSprite = new Sprite(Image.createImage("/kick.png"), 2, 4);
        } catch (Exception e) {
            // Ignore load errors - use null placeholders
        }
        // The saved options must be loaded before showOptions, which copies them into the menu.
        // The menu is built even when no record exists, so that its data length sizes a default
        // savedData.
        savedData = loadRecord();
        showOptions();
        if (savedData == null) {
            savedData = new byte[menu.valueIndex.length];
            System.arraycopy(menu.valueIndex, 0, savedData, 0, savedData.length);
        }
        // Applying the toggles here puts the stored settings into effect before any match starts.
        // The menu is then dropped so that the language menu can replace it.
        applySettings(menu);
        menu = null;
        startLanguageMenu();
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Main game loop. Runs at approximately 25 FPS.
     */
    public final void run() {
        while (true) {
            frameStart = System.currentTimeMillis();
            frameCount++;
            tick();
            repaint();
            frameEnd = System.currentTimeMillis();
            long elapsed = frameEnd - frameStart;
            try {
                // Target 40ms per frame (25 FPS), minimum 8ms sleep
                Thread.sleep(40 - elapsed < 0 ? 8 : 40 - elapsed);
            } catch (Exception _ex) {
                // Ignore sleep interruption
            }
        }
    }

    /**
     * Clears the screen once, then switches to a new state.
     *
     * @param targetState The state to transition to
     */
    public final void startFade(int targetState) {
        state = 15;
        nextState = targetState;
    }

    /**
     * Initiates the logo intro sequence.
     */
    public final void showLogoIntro() {
        try {
            logoImage = Image.createImage("/logo1.png");
        } catch (Exception _ex) {
            // Ignore image load errors
        }
        startFade(0);
        frameCount = 0;
    }

    public final void showLogoOutro() {
        try {
            logoImage = Image.createImage("/logo2.png");
        } catch (Exception _ex) {
            // Ignore image load errors
        }
        state = 1;
        frameCount = 0;
    }

    /**
     * Creates a label image with the given text.
     *
     * @param text Text to display
     * @return Generated label image
     */
    public final Image makeLabel(String text) {
        // The label is padded 8 px wide and 12 px tall, and the text is centred vertically inside
        // the rounded border.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int width = font.stringWidth(text) + 8;
        int height = font.getHeight() + 12;
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setFont(font);
        g.setColor(0);
        g.drawRoundRect(0, 0, width - 1, height - 1, 4, 4);
        g.drawString(text, 2, (height - font.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    /**
     * Draws an image at the specified position, centering it on any axis given as 0.
     *
     * @param g       Graphics context
     * @param image   Image to draw
     * @param x       X position (0 = center horizontally)
     * @param y       Y position (0 = center vertically)
     */
    public final void drawCentered(Graphics g, Image image, int x, int y) {
        // An axis given as 0 is centred on the screen, so an image can never be drawn exactly at 0
        // on an axis passed as 0.
        if (x == 0) {
            x = (screenWidth - image.getWidth()) / 2;
        }
        if (y == 0) {
            y = (screenHeight - image.getHeight()) / 2;
        }
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Resets the ball sprite to frame 0.
     */
    public final void resetBall() {
        if (ballSprite != null) {
            ballSprite.setFrame(0);
        }
    }

    /**
     * Resets the result sprite to frame 0.
     */
    public final void resetResult() {
        if (resultSprite != null) {
            resultSprite.setFrame(0);
        }
    }

    /**
     * Displays the language selection menu.
     */
    public final void startLanguageMenu() {
        menu = new Menu("Select Language",
            new Sprite(5, 2, 1), new Sprite(7, 2, 1),
            screenWidth, screenHeight);
        menu.addItem("", 40);
        menu.addItem("", 41);
        menu.addItem("", 42);
        menu.addItem("", 43);
        menu.addItem("", 44);
        menu.textX = 24;
        menu.topY = 32;
        menu.enabled = false;
        try {
            menu.background = Image.createImage("/lang.png");
        } catch (Exception _ex) {
            // Ignore image load errors
        }
        state = 40;
    }

    /**
     * Displays the main menu.
     *
     * @param inMatch true to offer continuing the running match
     */
    public final void showMainMenu(boolean inMatch) {
        menu = new Menu("",
            new Sprite(5, 2, 1), new Sprite(7, 2, 1),
            screenWidth, screenHeight);
        if (inMatch) {
            menu.addItem(strings.getString(6), 19);
            menu.addItem(strings.getString(7), 9);
        } else {
            menu.addItem(strings.getString(3), 3);
        }
        menu.addItem(strings.getString(9), 18);
        menu.addItem(strings.getString(1), 12);
        menu.addItem(strings.getString(2), 11);
        menu.addItem(strings.getString(5), 14);
        resetBall();
    }

    /**
     * Displays the help screen, menu action 12.
     */
    public final void showHelp() {
        menu = new Menu(strings.getString(1),
            strings.getString(8), null, null,
            screenWidth, screenHeight);
        menu.setTimeout(THQSoccer.secondsToFrames(900));
    }

    /**
     * Displays the about screen, menu action 11.
     */
    public final void showAbout() {
        menu = new Menu(strings.getString(2),
            strings.getString(0), null, null,
            screenWidth, screenHeight);
        menu.setTimeout(THQSoccer.secondsToFrames(900));
    }

    /**
     * Displays the pre-match screen.
     */
    public final void startMatch() {
        menu = new Menu(null, null, null, null, screenWidth, screenHeight);
        menu.addItem(" ", 61);
        menu.addItem(" ", 61);
        menu.addItem(strings.getString(29), 61);
        menu.addItem(strings.getString(30), 61);
        menu.useNormalFont();
        menu.setCentered();
        menu.resetHighlight();
        state = 2;
        if (kickSprite != null) {
            kickSprite.setFrame(0);
        }
        menu.setTimeout(THQSoccer.secondsToFrames(500));
    }

    /**
     * Displays the post-game result screen.
     */
    public final void showResult() {
        menu = new Menu(null, null, null, null, screenWidth, screenHeight);
        if (homeScore == awayScore) {
            menu.addItem(strings.getString(34), 60);
            menu.addItem(strings.getString(35), 60);
            menu.addItem(strings.getString(36), 60);
            resultSprite = resultSprites[1];
        } else if (homeScore > awayScore) {
            menu.addItem(strings.getString(31), 60);
            menu.addItem(strings.getString(32), 60);
            menu.addItem(strings.getString(33), 60);
            resultSprite = resultSprites[0];
        } else {
            menu.addItem(strings.getString(37), 60);
            menu.addItem(strings.getString(38), 60);
            menu.addItem(strings.getString(39), 60);
            resultSprite = resultSprites[2];
        }
        menu.useNormalFont();
        menu.setCentered();
        menu.resetHighlight();
        resetResult();
        menu.setTimeout(THQSoccer.secondsToFrames(10));
    }

    /**
     * Selects a language and reloads the string table.
     *
     * @param languageIndex Index of the language (0-4)
     */
    private void selectLanguage(int languageIndex) {
        // Reloading strings also restarts the logo intro.
        if (strings != null) {
            strings = new StringTable(languageFiles[languageIndex]);
            showLogoIntro();
            startFade(0);
        }
    }

    /**
     * Applies settings from the menu to game state.
     *
     * @param m The menu containing toggle values
     */
    public final void applySettings(Menu m) {
        // Every item action is applied in turn, so when a menu holds several options for the same
        // setting, the last matching item wins.
        for (int i = 0; i < m.itemCount; i++) {
            switch (m.actionAt(i)) {
                case 2:  restartRequested = true; break;
                case 15: SoundPlayer.setMusicEnabled(true); break;
                case 16: SoundPlayer.setMusicEnabled(false); break;
                case 21: SoundPlayer.setSoundEnabled(true); break;
                case 22: SoundPlayer.setSoundEnabled(false); break;
                case 23: game.radar = 1; break;
                case 24: game.radar = 0; break;
                case 25: game.kickPower = 6; break;
                case 26: game.kickPower = 3; break;
                case 27: game.matchLength = 120000L; break;
                case 28: game.matchLength = 240000L; break;
                case 29: game.matchLength = 360000L; break;
                case 30: game.optionFlag = 1; break;
                case 31: game.optionFlag = 0; break;
                case 32: THQSoccer.difficulty = 0; break;
                case 33: THQSoccer.difficulty = 1; break;
                case 34: THQSoccer.difficulty = 2; break;
            }
        }
    }

    /**
     * Displays the options menu.
     */
    public final void showOptions() {
        menu = new Menu("",
            new Sprite(5, 2, 1), new Sprite(7, 2, 1),
            screenWidth, screenHeight);
        menu.addItem(strings.getString(4), 0);
        menu.addItem(strings.getString(13), 21);
        menu.addOption(strings.getString(14), 22);
        if (!matchRunning) {
            menu.addItem(strings.getString(25), 32);
            menu.addOption(strings.getString(26), 33);
            menu.addOption(strings.getString(27), 34);
        }
        menu.addItem(strings.getString(18), 23);
        menu.addOption(strings.getString(19), 24);
        if (!matchRunning) {
            menu.addItem(strings.getString(20), 25);
            menu.addOption(strings.getString(21), 26);
            menu.addItem(strings.getString(15), 27);
            menu.addOption(strings.getString(16), 28);
            menu.addOption(strings.getString(17), 29);
        }
        // Saved toggles are restored into each item from its own slot of the saved layout.
        if (savedData != null) {
            for (int i = 0; i < menu.itemCount; i++) {
                menu.valueIndex[i] = savedData[optionSlot(i)];
            }
        }
        resetBall();
    }

    /**
     * The slot of savedData that holds options item i. The in-match menu has fewer items, so its
     * items map to their slots of the full menu's layout.
     */
    private int optionSlot(int i) {
        return matchRunning ? matchOptionSlots[i] : i;
    }

    /**
     * Handles menu input and navigation.
     *
     * @param m     The menu to handle
     * @param input Keyboard input flags
     */
    public final void handleMenuInput(Menu m, int input) {
        // Input equal to the previous call's input is ignored. This way a held key moves the
        // cursor once instead of every frame. When pending, paint passes 512 to trigger the item.
        if (input == this.lastInput) {
            return;
        }
        this.lastInput = input;
        if ((input & 8) != 0) {
            m.previousValue();
        } else if ((input & 0x10) != 0) {
            m.nextValue();
        } else if ((input & 2) != 0) {
            m.previousItem();
        } else if ((input & 4) != 0) {
            m.nextItem();
        } else if ((input & 0x200) != 0 || (input & 0x400) != 0) {
            int action = m.currentValue();
            switch (action) {
                case -1: showMainMenu(matchRunning); return;
                case 0:
                case 15:
                case 16:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                    // Option actions copy each item's toggle into its slot of savedData. Quitting
                    // then writes that array to the record store.
                    if (savedData == null) {
                        savedData = new byte[menu.valueIndex.length];
                    }
                    for (int i = 0; i < menu.itemCount; i++) {
                        savedData[optionSlot(i)] = menu.valueIndex[i];
                    }
                    applySettings(menu);
                    showMainMenu(matchRunning);
                    return;
                case 60: matchRunning = false; state = 0; return;
                case 1:  startMatch(); return;
                case 3:  restartRequested = false; paused = false; startMatch(); return;
                case 7:  paused = true; restartRequested = false; state = 2; if (kickSprite != null) kickSprite.setFrame(0); return;
                case 8:  paused = false; showMainMenu(false); return;
                case 9:  matchRunning = false; showMainMenu(false); return;
                case 11: showAbout(); return;
                case 12: showHelp(); return;
                case 14: quit(); return;
                case 18: showOptions(); return;
                // Resuming clears any keys held when the menu opened, so they do not act on the
                // first play frame.
                case 19: state = 4; keyFlags = 0; THQSoccer.resumeTimer(); return;
                case 61: state = 3; return;
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                // The language index is the action minus 40.
                case 45: selectLanguage(action - 40); return;
                default:
                    return;
            }
        }
    }

    /**
     * Saves game data to RecordStore.
     *
     * @param data Data to save
     */
    private void saveRecord(byte[] data) {
        try {
            // The store is deleted first so that it always holds one record. loadRecord reads that
            // record as id 1.
            if (RecordStore.listRecordStores() != null) {
                RecordStore.deleteRecordStore("AFFSOC");
            }
            RecordStore store = RecordStore.openRecordStore("AFFSOC", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception _ex) {
            // Ignore save errors
        }
    }

    /**
     * Loads game data from RecordStore.
     *
     * @return Loaded data, or null if not found
     */
    private byte[] loadRecord() {
        byte[] data;
        try {
            RecordStore store = RecordStore.openRecordStore("AFFSOC", false);
            // Any failure, or an empty store, returns null, and callers treat null as no saved
            // options.
            if (store.getNumRecords() == 0) {
                data = null;
            } else {
                data = new byte[store.getRecordSize(1)];
                store.getRecord(1, data, 0);
            }
            store.closeRecordStore();
        } catch (Exception _ex) {
            data = null;
        }
        return data;
    }

    /**
     * Handles the fire key during play: starts a kick charge when the
     * selected player owns the ball, otherwise triggers a player action.
     *
     * @param source Value stored as the charge source
     */
    private void handleFire(int source) {
        if (selected == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // A charge starts only while the selected player owns the ball. Otherwise fire triggers
        // the keeper action or action 8, but not while a keeper holds the ball or action 8 is
        // already running.
        if (!game.charging) {
            if (selected.isBallOwner()) {
                if (!skipInput) {
                    startCharge();
                    game.chargeStart = now;
                    game.chargeSource = source;
                }
            } else if (!skipInput && !keeperHasBall() && selected.actionType != 8) {
                if (selected.mode == 1) {
                    selected.dive();
                } else {
                    selected.startAction(8);
                }
                skipInput = true;
            }
        } else if (now - game.chargeStart > 500L) {
        }
    }

    /**
     * Called when a key is repeated (long press).
     *
     * @param key Key code
     */
    public final void keyRepeated(int key) {
        keyPressed(key);
    }

    /**
     * Called when the fire key is released during play; kicks if the
     * selected player owns the ball.
     */
    private void onFireReleased() {
        // skipInput absorbs one release, or one key-0 press, after a non-kicking action was
        // started by fire. This stops the same press from also causing a kick.
        if (skipInput) {
            skipInput = false;
        } else {
            commandPlayer(selected, 1);
        }
        keyFlags = 0;
    }

    /**
     * Called when key 0 is pressed during play; passes or kicks.
     */
    private void onPassKey() {
        if (skipInput) {
            skipInput = false;
        } else if (!selected.isBallOwner()) {
            if (selected.hasTeamBall()) {
                ball.holder.sendBallTo(selected.getCenterX(), selected.getCenterY());
            }
        } else if (selected != null) {
            Player found = getPlayerInDirection();
            if (found != null) {
                Player.passTarget = found;
                commandPlayer(selected, 2);
            } else {
                selected.kickBall(ball, lastDirection);
            }
        }
    }

    /**
     * Called when a key is released; during play the fire key sets the release flag.
     */
    protected final void keyReleased(int key) {
        // Outside play, any release clears all flags. During play, releasing key 5 or the fire
        // action leaves only the 8192 release flag. applyCommand turns that flag into onFireReleased.
        if (state != 4) {
            keyFlags = 0;
            return;
        }
        switch (key) {
            case KEY_NUM5:
                keyFlags = 8192;
                return;
            default:
                switch (getGameAction(key)) {
                    case FIRE: keyFlags = 8192; return;
                    default: keyFlags = 0; return;
                }
        }
    }

    /**
     * Called when a key is pressed.
     *
     * @param key Key code
     */
    public final void keyPressed(int key) {
        boolean handled = false;
        int gameAction = getGameAction(key);
        switch (gameAction) {
            case UP: keyFlags |= 2; handled = true; break;
            case LEFT: keyFlags |= 8; handled = true; break;
            case RIGHT: keyFlags |= 16; handled = true; break;
            case DOWN: keyFlags |= 4; handled = true; break;
            case FIRE: keyFlags |= 512; handled = true; break;
        }
        if (handled) {
            return;
        }
        switch (key) {
            case -7:
            case -6:
                keyFlags |= 1024;
                break;
            case KEY_POUND:
            case KEY_STAR:
                keyFlags |= 2048;
                break;
            case KEY_NUM0: keyFlags |= 4096; break;
            case KEY_NUM1: keyFlags |= 32; break;
            case KEY_NUM2: keyFlags |= 2; break;
            case KEY_NUM3: keyFlags |= 64; break;
            case KEY_NUM4: keyFlags |= 8; break;
            case KEY_NUM5: keyFlags |= 512; break;
            case KEY_NUM6: keyFlags |= 16; break;
            case KEY_NUM7: keyFlags |= 128; break;
            case KEY_NUM8: keyFlags |= 4; break;
            case KEY_NUM9: keyFlags |= 256; break;
            // Unrecognised keys set several bits at once: 2, 64, 128, 256 and 16384.
            default: keyFlags |= 0x41c2; break;
        }
    }

    /**
     * Checks if the intro should be skipped.
     */
    private final void checkSkipIntro() {
        // The logo leaves after 40 frames (about 1.6 s at 25 FPS) or when fire is pressed.
        if (frameCount > 40 || (keyFlags & 512) != 0) {
            showLogoOutro();
        }
    }

    /**
     * Leaves the second logo for the main menu.
     */
    private final void checkSkipMenu() {
        if (frameCount > 40 || (keyFlags & 512) != 0) {
            showMainMenu(false);
            state = 40;
        }
    }

    /**
     * Main paint method called by the game loop.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                checkSkipIntro();
                if (logoImage != null) {
                    g.drawImage(logoImage,
                        (screenWidth - logoImage.getWidth()) / 2,
                        (screenHeight - logoImage.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 1:
                checkSkipMenu();
                if (logoImage != null) {
                    g.drawImage(logoImage,
                        (screenWidth - logoImage.getWidth()) / 2,
                        (screenHeight - logoImage.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 4:
                render(g);
                break;

            case 2:
                if (menu != null) {
                    if (menu.hasPending()) {
                        handleMenuInput(menu, 512);
                    } else {
                        handleMenuInput(menu, keyFlags);
                    }
                    menu.draw(g);
                }
                if (kickSprite == null) {
                    return;
                }
                // The animation holds on frame 6 and advances one frame every 3 ticks until then.
                if (kickSprite.getFrame() != 6 && frameCount % 3 == 0) {
                    kickSprite.nextFrame();
                }
                kickSprite.draw(g, (screenWidth - kickSprite.getFramesX()) / 2, 12);
                break;

            case 40:
                if (menu != null) {
                    if (menu.hasPending()) {
                        handleMenuInput(menu, 512);
                    } else {
                        handleMenuInput(menu, keyFlags);
                    }
                    menu.draw(g);
                    if (menu.enabled && menu.animationPhase == 1 && ballSprite != null) {
                        ballSprite.draw(g, 12, 26);
                        if (ballSprite.getFrame() < 11) {
                            ballSprite.nextFrame();
                        }
                    }
                }
                break;

            case 42:
                if (menu != null) {
                    if (menu.hasPending()) {
                        handleMenuInput(menu, 512);
                    } else {
                        handleMenuInput(menu, keyFlags);
                    }
                    menu.draw(g);
                    if (menu.animationPhase == 1 && resultSprite != null) {
                        resultSprite.draw(g,
                            (screenWidth - resultSprite.getFramesX()) / 2, 16);
                        if (resultSprite.getFrame() != 6 && frameCount % 3 == 0) {
                            resultSprite.nextFrame();
                        }
                    }
                }
                break;

            // State 15 clears the screen to white for exactly one frame, then moves on to
            // nextState.
            case 15:
                g.translate(0, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(16777215);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                state = nextState;
                break;
        }
    }

    /**
     * Updates game state based on current state.
     */
    public final void tick() {
        switch (state) {
            case 3:
                initGame();
                break;
            case 4:
                updateGame();
                break;
        }
    }

    /**
     * Initializes all game objects and state.
     */
    private void initGame() {
        logoImage = null;
        try {
            pitchImage = Image.createImage("/pitchl.png");
            goalImage = makeLabel(strings.getString(28));
        } catch (Exception _ex) {
            // Ignore image load errors
        }
        spriteList = new SpriteList();
        ball = new Ball(new Sprite(2, 4, 1), 0, 0);
        ball.setSize(ball.sprite.getFramesX(), ball.sprite.getFramesY() / 4);
        // Kickoff spot at 150 by 237 pixels, which is the centre of the 300 x 474 pitch. The
        // velocity is 4 px per frame on each axis.
        ball.setCenter(9830400, 15532032);
        ball.setVelocity(262144, 262144);
        spriteList.add(ball.sprite);
        arrow = new Sprite(8, 2, 1);
        spriteList.add(arrow);
        createPlayers();
        digits = new Sprite(6, 10, 1);
        directionSprite = new Sprite(0, 8, 1);
        directionSprite.setPosition((176 - directionSprite.getFramesX()) / 2, 10);
        directionSprite.setActive(true);
        spriteList.add(directionSprite);
        pointer = new Sprite(3, 1, 16);
        pointer.setActive(false);
        spriteList.add(pointer);
        resetMatch();
    }

    /**
     * Creates player objects and adds sprites to the sprite list.
     */
    private void createPlayers() {
        for (int i = 0; i < 11; i++) {
            Player home = new Player(makeSprite(4, 4, 4), 0, i);
            home.setSize(home.sprite.getFramesX(), home.sprite.getFramesY());
            // Players are kept within x 0..290 px and y -10..474 px.
            home.setArea(0, -655360, 19005440, 31064064);
            Player.setMatch(ball);
            game.homeTeam[i] = home;
            spriteList.add(home.sprite);

            Player away = new Player(makeSprite(1, 4, 4), 1, i);
            away.setSize(away.sprite.getFramesX(), away.sprite.getFramesY());
            away.setArea(0, -655360, 19005440, 31064064);
            Player.setMatch(ball);
            game.awayTeam[i] = away;
            spriteList.add(away.sprite);
        }
    }

    /**
     * Sets up the formation for both teams at kickoff.
     */
    private void layoutTeams() {
        placeFormations();
    }

    /**
     * Places all players in their kickoff positions.
     */
    private void placeFormations() {
        // Home team positions
        game.homeTeam[0].placeCentered(9830400, 2490368);
        game.homeTeam[0].setRoleAnimate(6);
        game.homeTeam[0].setMode(1);
        game.homeTeam[0].saveHome();
        // The keeper area is 96 px from the left edge, 8 px down, and 120 x 56 px in size.
        game.homeTeam[0].setArea(6291456, 524288, 7864320, 3670016);
        game.homeTeam[1].placeCentered(4915200, 7733248);
        game.homeTeam[1].setRoleAnimate(6);
        game.homeTeam[1].saveHome();
        game.homeTeam[1].setTarget(Player.midfieldSpots[0][0], Player.midfieldSpots[0][1]);
        game.homeTeam[2].placeCentered(14745600, 7733248);
        game.homeTeam[2].setRoleAnimate(6);
        game.homeTeam[2].saveHome();
        game.homeTeam[2].setTarget(Player.midfieldSpots[1][0], Player.midfieldSpots[1][1]);
        game.homeTeam[3].placeCentered(9830400, 15532032);
        game.homeTeam[3].setRoleAnimate(6);
        game.homeTeam[3].saveHome();
        if (THQSoccer.difficulty == 2) {
            game.homeTeam[3].setTarget(Player.midfieldSpots[2][0], Player.midfieldSpots[2][1]);
        }
        game.homeTeam[4].placeCentered(1048576, 15532032);
        game.homeTeam[4].setRoleAnimate(6);
        game.homeTeam[4].saveHome();
        if (THQSoccer.difficulty == 2) {
            game.homeTeam[4].setTarget(Player.supportSpots[0][0], Player.supportSpots[0][1]);
        }
        game.homeTeam[5].placeCentered(4194304, 7733248);
        game.homeTeam[5].setRoleAnimate(6);
        game.homeTeam[5].saveHome();
        game.homeTeam[5].setTarget(Player.supportSpots[1][0], Player.supportSpots[1][1]);
        game.homeTeam[6].placeCentered(4194304, 23265280);
        game.homeTeam[6].setRoleAnimate(6);
        game.homeTeam[6].saveHome();
        game.homeTeam[6].setTarget(Player.supportSpots[2][0], Player.supportSpots[2][1]);
        game.homeTeam[7].placeCentered(1048576, 12582912);
        game.homeTeam[7].setRoleAnimate(6);
        game.homeTeam[7].saveHome();
        game.homeTeam[7].setTarget(Player.wingSpots[0][0], Player.wingSpots[0][1]);
        game.homeTeam[8].placeCentered(2097152, 12582912);
        game.homeTeam[8].setRoleAnimate(6);
        game.homeTeam[8].saveHome();
        game.homeTeam[8].setTarget(Player.wingSpots[1][0], Player.wingSpots[1][1]);
        game.homeTeam[9].placeCentered(9830400, 12582912);
        game.homeTeam[9].setRoleAnimate(6);
        game.homeTeam[9].saveHome();
        game.homeTeam[9].setTarget(Player.wingSpots[2][0], Player.wingSpots[2][1]);
        game.homeTeam[10].placeCentered(18350080, 12582912);
        game.homeTeam[10].setRoleAnimate(6);
        game.homeTeam[10].saveHome();
        game.homeTeam[10].setTarget(Player.wingSpots[3][0], Player.wingSpots[3][1]);
        // Away team positions
        game.awayTeam[0].placeCentered(9830400, 27656192);
        game.awayTeam[0].setRoleAnimate(1);
        game.awayTeam[0].setMode(1);
        game.awayTeam[0].saveHome();
        game.awayTeam[0].setArea(6291456, 25952256, 7864320, 3670016);
        game.awayTeam[1].placeCentered(4915200, 23265280);
        game.awayTeam[1].setRoleAnimate(1);
        game.awayTeam[1].saveHome();
        game.awayTeam[1].setTarget(Player.counterSpots[0][0], Player.counterSpots[0][1]);
        game.awayTeam[2].placeCentered(14745600, 23265280);
        game.awayTeam[2].setRoleAnimate(1);
        game.awayTeam[2].saveHome();
        game.awayTeam[3].placeCentered(9830400, 23265280);
        game.awayTeam[3].setRoleAnimate(1);
        game.awayTeam[3].saveHome();
        game.awayTeam[3].setTarget(Player.counterSpots[2][0], Player.counterSpots[2][1]);
        game.awayTeam[4].placeCentered(3145728, 15532032);
        game.awayTeam[4].setRoleAnimate(1);
        game.awayTeam[4].saveHome();
        game.awayTeam[4].setTarget(Player.defendSpots[0][0], Player.defendSpots[0][1]);
        game.awayTeam[5].placeCentered(9830400, 18153472);
        game.awayTeam[5].setRoleAnimate(1);
        game.awayTeam[5].saveHome();
        game.awayTeam[6].placeCentered(18612224, 15532032);
        game.awayTeam[6].setRoleAnimate(1);
        game.awayTeam[6].saveHome();
        game.awayTeam[6].setTarget(Player.defendSpots[2][0], Player.defendSpots[2][1]);
        game.awayTeam[7].placeCentered(3145728, 15532032);
        game.awayTeam[7].setRoleAnimate(1);
        game.awayTeam[7].saveHome();
        game.awayTeam[7].setTarget(Player.attackSpots[0][0], Player.attackSpots[0][1]);
        game.awayTeam[8].placeCentered(9830400, 15532032);
        game.awayTeam[8].setRoleAnimate(1);
        game.awayTeam[8].saveHome();
        game.awayTeam[8].setTarget(Player.attackSpots[1][0], Player.attackSpots[1][1]);
        game.awayTeam[9].placeCentered(16515072, 15532032);
        game.awayTeam[9].setRoleAnimate(1);
        game.awayTeam[9].saveHome();
        game.awayTeam[9].setTarget(Player.attackSpots[2][0], Player.attackSpots[2][1]);
        game.awayTeam[10].placeCentered(8781824, 14483456);
        game.awayTeam[10].setRoleAnimate(1);
        game.awayTeam[10].saveHome();
        // Every player is reset after all players have been placed, so each reset sees the final
        // kickoff layout.
        for (int i = 0; i < 11; i++) {
            game.homeTeam[i].reset();
            game.awayTeam[i].reset();
        }
    }

    /**
     * Resets the match to kickoff state.
     */
    private void resetMatch() {
        layoutTeams();
        selected = null;
        Player.passTarget = null;
        // The team arrays must be set on Ball again after layout and before play, together with
        // the scores and flags cleared below.
        Ball.teamB = game.awayTeam;
        Ball.teamA = game.homeTeam;
        awayScore = 0;
        homeScore = 0;
        goalPending = false;
        ballOnBoundary = false;
        skipInput = false;
        endWarningPlayed = false;
        timeExpired = false;
        THQSoccer.goalShowing = false;
        matchRunning = true;
        Player.resetAll();
        SoundPlayer.playKickoff();
        camX = ball.posX;
        camY = ball.posY;
        lastTouchTime = 0L;
        // Starts the match clock from the chosen length: 2, 4 or 6 minutes in milliseconds.
        THQSoccer.startTimer(game.matchLength);
        state = 4;
    }

    /**
     * Creates a sprite whose hit box covers its whole frame.
     *
     * @return Created sprite
     */
    private Sprite makeSprite(int row, int col, int hit) {
        Sprite sprite = new Sprite(row, col, hit);
        sprite.setHitBox(0, 0, sprite.getFramesX(), sprite.getFramesY());
        return sprite;
    }

    /**
     * Updates camera to follow the ball.
     */
    private void stepCamera() {
        targetY = ball.posY;
        targetX = ball.posX;
        int dx = 0;
        int dy = 0;
        // Both distances are in whole pixels. Each axis moves 4 px per frame when the distance
        // is over 64 px, 2 px when it is over 4 px, and 1 px otherwise. For example, a 100 px gap
        // closes by 4 px, which is 262144 in fixed point.
        int diffY = targetY - camY >> 16;
        if (diffY != 0) {
            int absDiff = Math.abs(diffY);
            int speed = absDiff > 64 ? 4 : absDiff > 4 ? 2 : 1;
            // Dividing by absDiff keeps only the sign of the distance, so dy is speed pixels in
            // fixed point, pointing toward the target.
            dy = (speed * diffY << 16) / absDiff;
        }
        int diffX = targetX - camX >> 16;
        if (diffX != 0) {
            int absDiff = Math.abs(diffX);
            int speed = absDiff > 64 ? 4 : absDiff > 4 ? 2 : 1;
            dx = (speed * diffX << 16) / absDiff;
        }
        camY += dy;
        camX += dx;
    }

    /**
     * Finds a player in the direction of movement.
     *
     * @return Player at the specified direction, or null
     */
    public final Player getPlayerInDirection() {
        return selected.findPlayerInDirection(lastDirection);
    }

    /**
     * Moves player northwest.
     */
    private void moveNW(Player player) {
        // If the move is blocked, the facing direction, animation and last direction all stay
        // unchanged.
        if (!player.tryMove(-Player.runSpeedX << 16, -Player.runSpeedY << 16)) {
            return;
        }
        player.setRole(1);
        player.nextFrame();
        lastDirection = 7;
    }

    /**
     * Moves player northeast.
     */
    private void moveNE(Player player) {
        if (!player.tryMove(Player.runSpeedX << 16, -Player.runSpeedY << 16)) {
            return;
        }
        player.setRole(1);
        player.nextFrame();
        lastDirection = 1;
    }

    /**
     * Moves player southwest.
     */
    private void moveSW(Player player) {
        if (!player.tryMove(-Player.runSpeedX << 16, Player.runSpeedY << 16)) {
            return;
        }
        player.setRole(0);
        player.nextFrame();
        lastDirection = 5;
    }

    /**
     * Moves player southeast.
     */
    private void moveSE(Player player) {
        if (!player.tryMove(Player.runSpeedX << 16, Player.runSpeedY << 16)) {
            return;
        }
        player.setRole(0);
        player.nextFrame();
        lastDirection = 3;
    }

    /**
     * Moves player north.
     */
    private void moveN(Player player) {
        if (!player.tryMove(0, -Player.runSpeedY << 16)) {
            return;
        }
        player.setRole(1);
        player.nextFrame();
        lastDirection = 0;
    }

    /**
     * Moves player south.
     */
    private void moveS(Player player) {
        if (!player.tryMove(0, Player.runSpeedY << 16)) {
            return;
        }
        player.setRole(0);
        player.nextFrame();
        lastDirection = 4;
    }

    /**
     * Moves player west.
     */
    private void moveW(Player player) {
        if (!player.tryMove(-Player.runSpeedX << 16, 0)) {
            return;
        }
        player.setRole(2);
        player.nextFrame();
        lastDirection = 6;
    }

    /**
     * Moves player east.
     */
    private void moveE(Player player) {
        if (!player.tryMove(Player.runSpeedX << 16, 0)) {
            return;
        }
        player.setRole(3);
        player.nextFrame();
        lastDirection = 2;
    }

    /**
     * Player stays still.
     */
    private void stay(Player player) {
        player.resetFrame();
    }

    /**
     * Computes the kick power based on hold time.
     *
     * @return Power level (2-8)
     */
    private int computeSpeed() {
        // Charge time is capped at 500 ms and scaled by kickPower. For example, holding for 250 ms
        // with kickPower 6 gives 2 + 250*6/500 = 5. The maximum is 8 when kickPower is 6, or 5
        // when it is 3.
        return 2 + (int)Math.min(500L, SoundPlayer.getTime() - game.chargeStart) * game.kickPower / 500;
    }

    /**
     * Stops the kick charge indicator.
     */
    private void stopCharge() {
        game.charging = false;
        pointer.setActive(false);
    }

    /**
     * Starts the kick charge indicator.
     */
    private void startCharge() {
        // The charge flag and the pointer visibility must change together. stopCharge reverses
        // both.
        game.charging = true;
        pointer.setActive(true);
    }

    /**
     * Commands a player to perform a kick action.
     *
     * @param player The player to command
     * @param i      Kick type
     */
    private void commandPlayer(Player player, int i) {
        // Kicking happens only for the ball owner. The charge indicator is cleared only after a
        // kick.
        if (player != null && player.isBallOwner()) {
            player.kick(ball, 0, i, computeSpeed());
            stopCharge();
        }
    }

    /**
     * Applies player movement based on input.
     *
     * @param player The player to move
     * @param input  Input flags
     */
    private void applyCommand(Player player, int input) {
        if (!player.isBallOwner() && game.charging) {
            stopCharge();
        }
        // The checks are in priority order. Only the first set bit is acted on, so holding two
        // keys moves in a single direction.
        if ((input & 2) != 0) {
            moveN(player);
            return;
        }
        if ((input & 4) != 0) {
            moveS(player);
            return;
        }
        if ((input & 8) != 0) {
            moveW(player);
            return;
        }
        if ((input & 16) != 0) {
            moveE(player);
        } else if ((input & 32) != 0) {
            moveNW(player);
        } else if ((input & 64) != 0) {
            moveNE(player);
        } else if ((input & 128) != 0) {
            moveSW(player);
        } else if ((input & 256) != 0) {
            moveSE(player);
        } else if ((input & 512) != 0) {
            handleFire(0);
        } else if ((input & 8192) != 0) {
            onFireReleased();
        } else if ((input & 4096) != 0) {
            onPassKey();
        } else if ((input & 2048) != 0) {
            updateSelection();
        } else if (input == 0) {
            stay(player);
        }
        // Only the movement bits below 256 animate the held ball. The SE bit and the action bits
        // are excluded by this range.
        if (input < 256 && input > 0 && ball.holder == player) {
            ball.updateAnimation();
        }
    }

    /**
     * Finds the nearest player to the ball.
     *
     * @param team Team to search
     * @return Nearest player
     */
    private Player findNearest(Player[] team) {
        int minDist = 999999;
        Player nearest = null;
        for (Player player : team) {
            // Keepers (mode 1) and players in action 6 never become the nearest player. The result
            // is null if no player is left.
            if (player.mode != 1 && player.actionType != 6) {
                int dist = player.distSqTo(ball);
                if (dist < minDist) {
                    nearest = player;
                    minDist = dist;
                }
            }
        }
        return nearest;
    }

    /**
     * Checks whether the ball is held by a goalkeeper.
     *
     * @return true if the ball holder is in goalkeeper mode
     */
    private boolean keeperHasBall() {
        return ball.holder != null && ball.holder.mode == 1;
    }

    /**
     * Updates the currently controlled player.
     */
    private void updateSelection() {
        if (selected != null && !selected.hasTeamBall()) {
            Player.passTarget = findNearest(game.homeTeam);
        }
    }

    /**
     * Updates the active player and handles input.
     */
    private void updateActive() {
        // If nothing is selected, control goes to the home player nearest the ball. findNearest
        // can return null when every player is a keeper or in action 6, and then this frame does
        // nothing.
        if (selected == null) {
            selected = findNearest(game.homeTeam);
            Player.passTarget = selected;
        }
        if (selected == null) {
            return;
        }
        // Without possession, control moves to passTarget. With possession but not the ball,
        // control moves to the holder. The player left behind resumes its AI action: 4 for a
        // keeper, 13 otherwise.
        if (!selected.hasTeamBall()) {
            Player target = Player.passTarget;
            if (target != selected) {
                target.endAction();
                if (selected.mode == 1) {
                    selected.startAction(4);
                } else {
                    selected.startAction(13);
                }
                selected = target;
            }
        } else if (!selected.isBallOwner()) {
            Player holder = ball.holder;
            holder.endAction();
            if (selected.mode == 1) {
                selected.startAction(4);
            } else {
                selected.startAction(13);
            }
            selected = holder;
            Player.passTarget = selected;
        }
        // While the selected player is in action 8, 3, 12 or 15, it runs its own logic and keys
        // are ignored.
        if (selected != null && (selected.actionType == 8 || selected.actionType == 3 ||
                selected.actionType == 12 || selected.actionType == 15)) {
            selected.think();
        } else {
            applyCommand(selected, keyFlags);
        }
    }

    /**
     * Animates the directional arrow.
     */
    private void animateArrow() {
        if (selected != null) {
            arrow.setActive(true);
        } else {
            arrow.setActive(false);
        }
        if (frameCount % 4 == 0) {
            arrow.nextFrame();
        }
    }

    /**
     * Sets the goal celebration timer.
     */
    private void setGoalTimer() {
        goalEndTime = SoundPlayer.getTime() + 3000L;
    }

    /**
     * Checks if a point is inside a rectangle.
     *
     * @param px   Point X
     * @param py   Point Y
     * @param rect Rectangle [x, y, width, height]
     * @return true if point is inside
     */
    public final boolean inside(int px, int py, int[] rect) {
        int rx1 = rect[0];
        int ry1 = rect[1];
        int rx2 = rect[2];
        int ry2 = rect[3];
        // The comparisons are strict, so a point exactly on an edge counts as outside.
        return px > rx1 && px < rx1 + rx2 && py > ry1 && py < ry1 + ry2;
    }

    /**
     * Handles goals and boundary hits of the ball.
     */
    private void checkGoalsAndBounds() {
        int ballX = ball.getCenterX();
        int ballY = ball.getCenterY();
        if (ball.holder == null) {
            // Goals are scored only when the ball is free. A ball in goals[0] counts for the away
            // side and a ball in goals[1] for the home side. goalPending makes sure each goal is
            // counted once, even though the ball stays inside the rectangle for several frames.
            if (inside(ballX, ballY, THQSoccer.goals[0])) {
                if (!goalPending) {
                    awayScore++;
                    scoringSide = 0;
                    game.homeTeam[0].resetTeams(false);
                    setGoalTimer();
                    SoundPlayer.playFanfare();
                    goalPending = true;
                }
            } else if (inside(ballX, ballY, THQSoccer.goals[1])) {
                if (!goalPending) {
                    homeScore++;
                    game.homeTeam[0].resetTeams(false);
                    scoringSide = 1;
                    SoundPlayer.playCrowd();
                    setGoalTimer();
                    goalPending = true;
                }
            }
            if (hitAny(ballX, ballY)) {
                ballOnBoundary = true;
                ball.reverseVelocity();
            } else {
                ballOnBoundary = false;
            }
        } else if (hitAny(ballX, ballY)) {
            // Boundary rectangles in the second half of the array give the ball to the away
            // keeper, and the first half to the home keeper. With 8 rectangles, for example,
            // indices 4 to 7 satisfy hitIndex + 1 > 4.
            if (hitIndex + 1 > THQSoccer.boundaries.length / 2) {
                giveBallTo(game.awayTeam[0]);
            } else {
                giveBallTo(game.homeTeam[0]);
            }
            game.homeTeam[0].resetTeams(false);
        }
        // After the 3000 ms celebration, the side that conceded takes the ball. scoringSide 0
        // means the away side scored, so the home keeper takes the ball.
        if (goalPending && SoundPlayer.getTime() > goalEndTime) {
            goalPending = false;
            if (scoringSide == 0) {
                giveBallTo(game.homeTeam[0]);
                lastDirection = 4;
            } else {
                giveBallTo(game.awayTeam[0]);
            }
        }
    }

    /**
     * Makes a player the ball holder.
     *
     * @param player Player to grab the ball
     */
    private void giveBallTo(Player player) {
        player.endAction();
        player.resetToHome();
        ball.holder = player;
        ball.setCenter(player.getCenterX(), player.getCenterY());
        // Only away players (team other than 0) start action 5 on taking the ball. The home holder
        // waits for input.
        if (player.team != 0) {
            player.startAction(5);
        }
    }

    /**
     * Checks if point is in any boundary rectangle.
     *
     * @param px Ball X
     * @param py Ball Y
     * @return true if inside any boundary
     */
    private boolean hitAny(int px, int py) {
        boolean hit = false;
        int idx;
        // The empty loop body is intended. The loop stops at the first rectangle that contains the
        // point. When nothing is hit, hitIndex ends up equal to boundaries.length, so callers must
        // check the return value before trusting the index.
        for (idx = 0; idx < THQSoccer.boundaries.length && !(hit = inside(px, py, THQSoccer.boundaries[idx])); idx++);
        hitIndex = idx;
        return hit;
    }

    /**
     * Main game state update.
     */
    private void updateGame() {
        // Soft keys (flag 1024) open the in-match menu, which offers to continue the match.
        if ((keyFlags & 1024) != 0) {
            showMainMenu(true);
            keyFlags = 0;
            state = 40;
            return;
        }
        updateActive();
        if (!paused) {
            for (int i = 0; i < 11; i++) {
                Player home = game.homeTeam[i];
                // The selected home player is driven by input in updateActive, so it is not also
                // given AI here.
                if (home != null && home != selected) {
                    home.think();
                }
            }
            for (int i = 0; i < 11; i++) {
                Player away = game.awayTeam[i];
                if (away != null) {
                    away.think();
                }
            }
        }
        ball.update();
        stepCamera();
        if (!timeExpired) {
            checkGoalsAndBounds();
        }
        animateArrow();
        THQSoccer.updateTimer();
        long timeRemaining = THQSoccer.gameTime - THQSoccer.elapsedTotal;
        // The sound plays once, when fewer than 4000 ms remain.
        if (timeRemaining < 4000L && !endWarningPlayed) {
            endWarningPlayed = true;
            SoundPlayer.playWhistle();
        }
        if (timeRemaining <= 0L) {
            timeExpired = true;
            // The result screen appears only 10000 ms after time runs out. Until then the match
            // keeps updating and the HUD shows the result label. Restarting suppresses the result
            // screen.
            if (timeRemaining < -10000L) {
                matchRunning = false;
                if (!restartRequested) {
                    showResult();
                    state = 42;
                }
            }
        }
    }

    /**
     * Draws a boundary rectangle for debugging.
     *
     * @param g     Graphics
     * @param rect  Rectangle [x, y, width, height]
     * @param cx    Camera X
     * @param cy    Camera Y
     */
    private void drawBounds(Graphics g, int[] rect, int cx, int cy) {
        g.drawRect(rect[0] - cx >> 16, rect[1] - cy >> 16, rect[2] >> 16, rect[3] >> 16);
    }

    /**
     * Draws all boundary rectangles for debugging.
     */
    private void drawAllBounds(Graphics g, int[][] bounds, int cx, int cy) {
        for (int[] b : bounds) {
            drawBounds(g, b, cx, cy);
        }
    }

    /**
     * Draws a player's description above them.
     */
    private void drawPlayerLabel(Graphics g, Player player) {
        Sprite sprite = player.sprite;
        int y = sprite.getY() - 8;
        int x = sprite.getX();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(" " + player.describe(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws an indicator around the ball holder.
     */
    private void drawCursor(Graphics g, Ball ball) {
        Player holder = ball.holder;
        if (holder == null) {
            return;
        }
        Sprite sprite = holder.sprite;
        int y = sprite.getY() + 6;
        int x = sprite.getX() - 8;
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(">", x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString("<", x + 20, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a selector above the given player.
     */
    private void drawSelector(Graphics g, Player player) {
        if (player == null) {
            return;
        }
        Sprite sprite = player.sprite;
        int y = sprite.getY() + 2;
        int x = sprite.getX();
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString("V", x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Positions the kick charge pointer over the selected player while charging.
     */
    private void updatePointer(int cx, int cy) {
        if (game.charging) {
            int offsetY = selected.posY - cy >> 16;
            int offsetX = selected.posX - cx >> 16;
            pointer.setPosition(offsetX, offsetY - 4);
            // The pointer frame follows the same 500 ms cap, so it rises from 0 to 15. For
            // example, 250 ms of charging gives frame 7.
            int frame = (int)(15L * Math.min(500L, SoundPlayer.getTime() - game.chargeStart)) / 500;
            pointer.setFrame(frame);
        }
    }

    /**
     * Draws all pitch markers (player labels, cursors, bounds).
     */
    private void drawPitchMarkers(Graphics g, int cx, int cy) {
        g.setColor(0, 0, 0);
        for (int i = 0; i < 11; i++) {
            Player away = game.awayTeam[i];
            if (away != null) {
                drawPlayerLabel(g, away);
            }
        }
        drawSelector(g, Player.bestPlayers[0]);
        drawSelector(g, Player.bestPlayers[1]);
        drawCursor(g, Player.match);
        drawAllBounds(g, THQSoccer.goals, cx, cy);
        drawAllBounds(g, THQSoccer.boundaries, cx, cy);
    }

    /**
     * Updates the direction sprite to point from the ball to the selected player.
     */
    private void updateDirection() {
        Player target = selected;
        if (target == null) {
            return;
        }
        // The frame is chosen from whether the distance on each axis is over 16 px. When both
        // distances are within 16 px, the previous frame stays.
        if (!target.isBallOwner()) {
            int ballCenterX = ball.getCenterX();
            int ballCenterY = ball.getCenterY();
            int targetX = target.getCenterX();
            int targetY = target.getCenterY();
            int dx = targetX - ballCenterX >> 16;
            int dy = targetY - ballCenterY >> 16;
            directionSprite.setActive(true);
            int absDx = Math.abs(dx);
            int absDy = Math.abs(dy);
            boolean movedX = absDx > 16;
            boolean movedY = absDy > 16;
            if (movedX && movedY) {
                if (dx > 0) {
                    if (dy > 0) {
                        directionSprite.setFrame(7);
                    } else {
                        directionSprite.setFrame(5);
                    }
                } else {
                    if (dy > 0) {
                        directionSprite.setFrame(1);
                    } else {
                        directionSprite.setFrame(3);
                    }
                }
            } else if (movedX) {
                if (dx > 0) {
                    directionSprite.setFrame(6);
                } else {
                    directionSprite.setFrame(2);
                }
            } else if (movedY) {
                if (dy > 0) {
                    directionSprite.setFrame(0);
                } else {
                    directionSprite.setFrame(4);
                }
            }
        } else {
            directionSprite.setActive(false);
        }
    }

    /**
     * Updates the arrow position relative to the selected player.
     */
    private void updateIndicatorPos(int cx, int cy) {
        if (selected != null) {
            int offsetY = selected.posY - cy >> 16;
            int offsetX = selected.posX - cx >> 16;
            arrow.setPosition(offsetX, offsetY + 14);
            arrow.setActive(true);
        }
    }

    /**
     * Updates a player's sprite position relative to camera.
     */
    private void updatePlayerPos(Player player, int cx, int cy) {
        int relY = (player.posY >> 16) - (cy >> 16);
        int relX = (player.posX >> 16) - (cx >> 16);
        player.sprite.setPosition(relX, relY);
    }

    /**
     * Updates all player positions relative to camera.
     */
    private void updateAllPositions(int cx, int cy) {
        for (int i = 0; i < 11; i++) {
            Player home = game.homeTeam[i];
            Player away = game.awayTeam[i];
            if (home != null) {
                updatePlayerPos(home, cx, cy);
            }
            if (away != null) {
                updatePlayerPos(away, cx, cy);
            }
        }
    }

    /**
     * Draws the HUD (score, time, radar, indicators).
     */
    private void drawHud(Graphics g) {
        // Goal display lasts until goalEndTime, which setGoalTimer sets 3000 ms ahead.
        THQSoccer.goalShowing = SoundPlayer.getTime() < goalEndTime;
        int hudY = 0;
        int centerX = screenWidth / 2;
        if (THQSoccer.goalShowing) {
            drawCentered(g, goalImage, 88, hudY + 104);
        }
        if (timeExpired) {
            if (homeScore == awayScore) {
                if (drawResultImage == null) {
                    drawResultImage = makeLabel(strings.getString(24));
                }
                drawCentered(g, drawResultImage, 0, 0);
            } else if (homeScore > awayScore) {
                if (winResultImage == null) {
                    winResultImage = makeLabel(strings.getString(23));
                }
                drawCentered(g, winResultImage, 0, 0);
            } else {
                if (loseResultImage == null) {
                    loseResultImage = makeLabel(strings.getString(22));
                }
                drawCentered(g, loseResultImage, 0, 0);
            }
        }
        boolean showScore = frameCount % 5 < 2;
        // During a goal celebration, the scoring side's marker blinks: it shows 2 frames out of
        // every 5.
        if (!THQSoccer.goalShowing || scoringSide == 0 || showScore) {
            g.setColor(0);
            g.fillRect(centerX + 12 + 2, hudY, 4, 4);
        }
        digits.setFrame(homeScore / 10);
        digits.draw(g, centerX, hudY);
        digits.setFrame(homeScore % 10);
        digits.draw(g, centerX + 6, hudY);
        if (!THQSoccer.goalShowing || scoringSide == 1 || showScore) {
            g.setColor(4889855);
            g.fillRect(centerX - 15 - 4 - 2, hudY, 4, 4);
        }
        digits.setFrame(awayScore / 10);
        digits.draw(g, centerX - 15, hudY);
        digits.setFrame(awayScore % 10);
        digits.draw(g, centerX - 15 + 6, hudY);
        // This converts remaining milliseconds to minutes and seconds. For example, 125000 ms
        // gives 125 s, shown as minutes 2, tens 0 and ones 5. Only one digit is drawn for minutes,
        // so the display assumes at most 9 minutes remain.
        long totalSeconds = (THQSoccer.gameTime - THQSoccer.elapsedTotal) / 1000L;
        if (totalSeconds <= 0L) {
            totalSeconds = 0L;
        }
        int seconds = (int)(totalSeconds % 60L);
        int minutes = (int)(totalSeconds / 60L);
        int tens = seconds / 10;
        int onesDigit = seconds % 10;
        int timeX = 0;
        digits.setFrame(minutes);
        digits.draw(g, timeX, hudY);
        digits.setFrame(tens);
        digits.draw(g, timeX + 12, hudY);
        digits.setFrame(onesDigit);
        digits.draw(g, timeX + 18, hudY);
        if (game.radar == 1) {
            drawRadar(g);
        }
        updateDirection();
    }

    /**
     * Draws the minimap radar.
     */
    private void drawRadar(Graphics g) {
        // The ball dot shows 4 frames out of every 10.
        boolean blink = frameCount % 10 > 5;
        int radarX = 0;
        int radarY = 10;
        radarSprite.draw(g, radarX, radarY);
        int radarWidth = radarSprite.getFramesX();
        int radarHeight = radarSprite.getFramesY();
        for (int i = 0; i < 11; i++) {
            Player home = game.homeTeam[i];
            Player away = game.awayTeam[i];
            if (home != null) {
                // This maps pitch pixels (300 x 474) onto the radar image size. For example, with
                // a 60 px wide radar, posX of 150 px maps to 150*60/300 = 30. The multiplication
                // is done on the fixed-point value before the shift.
                int mapX = home.posX * radarWidth / 300 >> 16;
                int mapY = home.posY * radarHeight / 474 >> 16;
                if (selected != null && selected.isBallOwner() && home == Player.passTarget) {
                    g.setColor(0, 0, 0);
                } else if (home == selected && !home.isBallOwner()) {
                    g.setColor(255, 255, 0);
                } else {
                    g.setColor(255, 0, 0);
                }
                if (home == selected) {
                    g.fillRect(mapX + radarX, mapY + radarY, 4, 4);
                } else {
                    g.fillRect(mapX + radarX, mapY + radarY, 2, 2);
                }
            }
            if (away != null) {
                int mapX = away.posX * radarWidth / 300 >> 16;
                int mapY = away.posY * radarHeight / 474 >> 16;
                g.setColor(0, 0, 255);
                g.fillRect(mapX + radarX, mapY + radarY, 2, 2);
            }
        }
        int ballX = ball.posX * radarWidth / 300 >> 16;
        int ballY = ball.posY * radarHeight / 474 >> 16;
        g.setColor(255, 255, 255);
        if (blink) {
            g.fillRect(ballX + radarX, ballY + radarY, 4, 4);
        }
    }

    /**
     * Main render method called every frame during gameplay.
     */
    private void render(Graphics g) {
        // The pitch is 300 x 474 pixels in 16.16 fixed point, and the view is 176 x 208. The
        // offsets centre the ball at view pixel (88, 104), which is 5767168 and 6815744 in fixed
        // point. They are clamped to 0..124 px and 0..266 px (8126464 and 17432576), so the view
        // never leaves the pitch image.
        int offsetY = Math.max(0, Math.min(17432576, camY - 6815744));
        int offsetX = Math.max(0, Math.min(8126464, camX - 5767168));
        int ballRelY = ball.posY - offsetY >> 16;
        int ballRelX = ball.posX - offsetX >> 16;
        updateAllPositions(offsetX, offsetY);
        updatePointer(offsetX, offsetY);
        updateIndicatorPos(offsetX, offsetY);
        ball.sprite.setPosition(ballRelX, ballRelY);
        g.drawImage(pitchImage, -(offsetX >> 16), -(offsetY >> 16), Graphics.TOP | Graphics.LEFT);
        spriteList.drawAll(g, 0, 0);
        drawHud(g);
        if (paintMode == 1) {
            drawPitchMarkers(g, offsetX, offsetY);
        }
    }

}
