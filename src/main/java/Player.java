/**
 * Models one footballer: a position kept in 16.16 fixed point, a sprite whose frames and hit box
 * follow the facing, and a timed state machine that steers the player and the shared ball. Each
 * tick, think() stores the squared pixel distance to the ball and records the nearest non-keeper
 * of each team. It then runs updateStep, which picks a new state through decideAction when
 * needsUpdate is 1, ends a state whose deadline has passed, and otherwise sends the update event
 * to the current state's handler. startAction and endAction keep the static per-team counters
 * balanced, and decideAction and chooseAfterLoss read them to limit how many players chase or
 * attack. The static match ball must be set through setMatch before any method reads match, and
 * index 0 of each team array is skipped by the team-wide loops and used as the back-pass target.
 */
public class Player {
    // Formation positions in 16.16 fixed point
    public static int[][] attackSpots = {{3145728, 7733248}, {9830400, 7733248}, {16515072, 7733248}, {8781824, 14483456}};
    public static int[][] defendSpots = {{3145728, 15532032}, {9830400, 18153472}, {18612224, 15532032}};
    public static int[][] counterSpots = {{4915200, 23265280}, {14745600, 23265280}, {9830400, 23265280}, {3145728, 23265280}};
    public static int[][] midfieldSpots = {{4194304, 7733248}, {9830400, 7733248}, {15466496, 7733248}, {8781824, 14483456}};
    public static int[][] supportSpots = {{3145728, 15532032}, {9830400, 18153472}, {18612224, 15532032}};
    public static int[][] wingSpots = {{3866624, 24313856}, {13697024, 24313856}, {9830400, 24313856}, {1048576, 24313856}};

    /**
     * Pixels moved per step; moveTowardTarget and updateSlideTackle shift or scale them by 16 into
     * 16.16 steps.
     */
    public static int runSpeedX = 2;
    public static int runSpeedY = 2;
    /**
     * Pixel scale for kicks. sendBall and kickTowards turn it into 16.16 ball velocities.
     */
    public static int ballSpeedX = 4;
    public static int ballSpeedY = 4;

    /**
     * Indexed by actionType, so entry 0 is the idle state and each number passed to startAction
     * names its entry; describe prints it.
     */
    public static final String[] stateNames = {"none", "goalie", "goaliewait", "goaliedive", "goaliehome", "goaliepass", "getnearball", "standaround", "slidetackle", "attack", "attackwithball", "defend", "home", "wait", "waitingattack", "waitforgoalietokick", "getonball", "getfairlynear", "babeline"};

    /**
     * Player that kick kind 2 passes to and sends into state 16; resetAll clears it.
     */
    public static Player passTarget = null;
    /**
     * Per-team counters indexed by team (0 or 1). startAction increments and endAction decrements
     * them for the same states, so each holds how many players are now in that state: kick-wait
     * 15, near-ball 6, stand 7, and attack 9 or 14.
     */
    public static int[] goalieKickWaitCounts = new int[2];
    public static int[] nearBallCounts = new int[2];
    public static int[] standCounts = new int[2];
    public static int[] attackCounts = new int[2];
    public static int[] reserveCounts = new int[2];
    public static int[] extraCounts = new int[2];
    /**
     * Nearest non-keeper per team and its squared pixel distance, written by think; the minimum
     * carries over until resetAll restores the 90000 start.
     */
    public static Player[] bestPlayers = new Player[2];
    public static int[] bestDistances = new int[2];
    /**
     * Shared ball; every ownership check and ball movement goes through it.
     */
    public static Ball match;
    /**
     * Times on the SoundPlayer.getTime clock: state start, state end checked by updateStep, and
     * the retarget time checked by isDelayRunning.
     */
    long actionStart;
    long stateDeadline;
    long nextThinkTime;
    int shirtNumber;
    /**
     * Current state number, 0 when none; dispatch routes events by it.
     */
    int actionType;
    /**
     * When 1, the next updateStep calls decideAction; reset and an expired state set it.
     */
    int needsUpdate;
    int dirX;
    int dirY;
    /**
     * Top-left corner in 16.16; getCenterX and getCenterY derive the center used for distances and
     * targets.
     */
    int posX;
    int posY;
    int ticks;
    int homeX;
    int homeY;
    /**
     * Whole pixels, shifted into 16.16 wherever they are added to positions.
     */
    int width;
    int height;
    int phase;
    /**
     * Facing and animation row: 0 is +y, 1 is -y, 2 is -x and 3 is +x, as turnToward and
     * kickTowards both use it.
     */
    int role;
    
    public Sprite sprite;
    
    int team;
    /**
     * Squared distance to the ball in whole pixels, refreshed at the start of think.
     */
    int distToBall;
    /**
     * 1 marks keeper behaviour (goalie states, ignoreKeepers checks), 2 is set by setTarget and
     * makes decideAction choose support state 18.
     */
    int mode;
    /**
     * Their product becomes the ball heading in kickTowards; the constructor starts them at 0 and
     * 1.
     */
    int kickPower;
    int kickMultiplier;
    /**
     * Animation range: frameStart is an absolute frame, frameSpan is the cycle length, and
     * frameIndex counts within it.
     */
    int baseFrame;
    int frameStart;
    int frameLength;
    int frameSpan;
    int frameIndex;
    /**
     * Point in 16.16 that moveTowardTarget walks the center to; targetX2 and targetY2 hold the
     * anchor from setTarget that updateSupport jitters around.
     */
    int targetX;
    int targetY;
    int targetX2;
    int targetY2;
    /**
     * Hit box in pixels, mirrored to the sprite by setFrame.
     */
    int frameX;
    int frameY;
    int frameW;
    int frameH;
    /**
     * Rectangle in 16.16 that tryMove keeps posX and posY within.
     */
    int areaLeft;
    int areaTop;
    int areaW;
    int areaH;
    /**
     * Eight direction vectors stored as x,y pairs, read at index 2*dir.
     */
    int[] dirTable;
    /**
     * Delay tables indexed [team][difficulty]: aiTimes sets state 13's length, formationTimes
     * feeds setFormationDelay and randomTimes feeds setRandomDelay.
     */
    private long[][] shortTimes;
    private long[][] aiTimes;
    private long[][] formationTimes;
    private long[][] randomTimes;
    private int[][] roleTable;
    /**
     * Rows indexed by shirtNumber. pickPass reads a non-negative entry as an index into the own
     * team array and a negative one as a shot at goal.
     */
    private int[][] passTable;

    /**
     * distToBall is a squared pixel distance, so below 1024 means closer than 32 px; it is only as
     * fresh as the last think call.
     */
    public final boolean isNearBall() {
        return distToBall < 1024;
    }
    
    public final String describe() {
        // Remaining time of the current state, negative once the deadline has passed.
        long time = stateDeadline - SoundPlayer.getTime();
    	return new StringBuffer().append(shirtNumber).append(":").append(stateNames[actionType]).append(" ").append(time).append(" ").append(isNearBall()).toString();
    }

    /**
     * Builds the per-instance tables, then setRole(1) sets the frames and hit box, so sprite must
     * not be null.
     */
    public Player(Sprite sprite, int team, int shirtNumber) {
        role = 0;
        mode = 0;
        kickPower = 0;
        kickMultiplier = 1;
        // Pairs run clockwise from -y: (0,-256), (256,-256), (256,0), (256,256), (0,256),
        // (-256,256), (-256,0), (-256,-256) pixels, each in 16.16.
        dirTable = new int[]{0, -16777216, 0x1000000, -16777216, 0x1000000, 0, 0x1000000, 0x1000000, 0, 0x1000000, 
        	-16777216, 0x1000000, -16777216, 0, -16777216, -16777216};
        shortTimes = new long[][] {{ 500L, 1000L, 3000L},  {1500L, 1000L, 100L}};
        aiTimes = new long[][] {{ 500L, 1500L, 3000L},  {3000L, 1500L, 500L}};
        formationTimes = new long[][] {{3500L, 3500L, 3500L},  {3500L, 7000L, 10500L}};
        randomTimes = new long[][] {{ 500L,  500L, 500L},  {1500L, 1000L, 500L}};
        roleTable = new int[][] { 
        	{1, 2, 3,  4}, 
        	{2, 3, 4, -1}, 
        	{4, 4, 3,  3, -1, 1},
        	{-1, -1, 4,  2}, 
        	{3, 2, -1, -1, -1}, 
        	{-1}
        };
        passTable = new int[][] { 
        	{1, 2,  3,  4,  5,  6}, 
        	{4, 5,  4,  5, 10}, 
        	{3, 5,  5,  5,  5}, 
        	{4, 6,  4}, 
        	{5, 10, 7,  7,  7, -1}, 
        	{6, 10, 4, -1}, 
        	{9,  9,10,  8}, 
        	{8,  9,-1}, 
        	{9,  7,-1, -1, -1}, 
        	{-1, 7, 8, -1}, 
        	{7,  8, 9,  7,  8,  9, -1}, 
        	{-1}
        };
        this.sprite = sprite;
        posX = 0;
        posY = 0;
        ticks = 0;
        this.team = team;
        this.shirtNumber = shirtNumber;
        setRole(1);
    }

    /**
     * Clears every shared per-team counter, the nearest-player record and passTarget.
     */
    public static final void resetAll() {
        for (int i = 0; i < 2; i++) {
            goalieKickWaitCounts[i] = 0;
            nearBallCounts[i] = 0;
            standCounts[i] = 0;
            attackCounts[i] = 0;
            reserveCounts[i] = 0;
            extraCounts[i] = 0;
            // 90000 is 300 squared, so think records any player nearer than 300 px on its first
            // call after a reset.
            bestDistances[i] = 90000;
            bestPlayers[i] = null;
        }

        passTarget = null;
    }

    private Player[] ownTeam() {
        // Team 0 plays in Ball.teamA and any other value in Ball.teamB; teammates() and the inline
        // lookups use the same choice.
        return team != 0 ? Ball.teamB : Ball.teamA;
    }

    public final int opponentIndex() {
        // XOR with 1 maps 0 to 1 and 1 to 0, which selects the other side's goal box.
        return team ^ 1;
    }

    public static final void setMatch(Ball ball) {
        match = ball;
    }

    public final void setArea(int x, int y, int w, int h) {
        areaLeft = x;
        areaTop = y;
        areaW = w;
        areaH = h;
    }

    public final void setSize(int w, int h) {
        setWidth(w);
        setHeight(h);
    }

    /**
     * Moves by (dx, dy) in 16.16 only if the new top-left stays inside the area, and returns
     * whether it moved.
     */
    public final boolean tryMove(int dx, int dy) {
        if (isBallOwner()) {
            // The ball owner moves at three quarters speed: a 2 px step (131072) becomes 98304, or
            // 1.5 px.
            dx = dx * 3 / 4;
            dy = dy * 3 / 4;
        }
        int newX = posX + dx;
        int newY = posY + dy;
        int offsetX = 0;
        int offsetY = 0;
        if (isBallOwner()) {
            // For the owner the allowed x range shifts 4 px (262144) against the direction of
            // travel, so a right-moving owner stops 4 px short of the right edge. The y offsets
            // stay 0 in both branches.
            if (dx > 0) {
                offsetX = -262144;
            } else if (dx < 0) {
                offsetX = 0x40000;
            }
            if (dy > 0) {
                offsetY = 0;
            } else if (dy < 0) {
                offsetY = 0;
            }
        }
        int minX = areaLeft + offsetX;
        int maxX = areaLeft + areaW + offsetX;
        int minY = areaTop + offsetY;
        int maxY = areaTop + areaH + offsetY;
        // On failure nothing changes, including dirX and dirY; moveTowardTarget treats this as
        // arrival.
        if (newX < minX || newX > maxX || newY < minY || newY > maxY) return false;
        posX = newX;
        posY = newY;
        // Records the step actually taken, after the owner's slowdown.
        dirX = dx;
        dirY = dy;
        return true;
    }

    public final void setWidth(int w) {
        width = w;
    }

    public final void setHeight(int h) {
        height = h;
    }

    /**
     * The inverse of getCenterX and getCenterY: w and h are pixels and x and y are 16.16.
     */
    public final void placeCentered(int x, int y) {
        posX = x - (width / 2 << 16);
        posY = y - (height - 4 << 16);
    }

    public final void setFrame(int x, int y, int w, int h) {
        frameX = x;
        frameY = y;
        frameW = w;
        frameH = h;
        // Hit box is forwarded to the sprite; this differs from sprite.setFrame, which picks the
        // image.
        sprite.setHitBox(frameX, frameY, frameW, frameH);
    }

    public final void setTarget(int x, int y) {
        // Only the anchor is stored; mode 2 makes decideAction choose state 18 on its next call.
        targetX2 = x;
        targetY2 = y;
        mode = 2;
    }

    public final void resetToHome() {
        // homeX and homeY are center coordinates, so placeCentered turns them back into a
        // top-left.
        placeCentered(homeX, homeY);
    }

    public final void saveHome() {
        setHome(getCenterX(), getCenterY());
    }

    public final void setHome(int x, int y) {
        homeX = x;
        homeY = y;
    }

    public final int getCenterX() {
        // Center x lies half the width right of posX; center y lies 4 px above the bottom. For a
        // 16 by 24 px sprite, the center is posX + (8<<16) and posY + (20<<16).
        return posX + (width / 2 << 16);
    }

    public final int getCenterY() {
        return posY + (height - 4 << 16);
    }

    public final void setDir(int x, int y) {
        dirX = x;
        dirY = y;
    }

    public final boolean isBallOwner() {
        // Compares against the ball's holder, so match must already be set.
        return this == match.holder;
    }

    public final boolean hasTeamBall() {
        return match.getHolderTeam() == team;
    }

    public final boolean opponentHasBall() {
        // Checks for a holder before asking which team holds it.
        return match.holder != null && !hasTeamBall();
    }

    public final boolean isPressing() {
        // Same test as opponentHasBall; the state logic reads it as the signal to press.
        return opponentHasBall();
    }

    public final boolean keeperHasBall() {
        // True only when the holder is in keeper mode 1.
        return match.holder != null && match.holder.mode == 1;
    }

    public final boolean isSlideTackling() {
        return actionType == 8;
    }

    public final void setMode(int m) {
        mode = m;
    }

    /**
     * A player blocks a line if segmentDistSq places its center in the range 0 to 127.
     */
    public final boolean blocksPath(int x1, int y1, int x2, int y2) {
        int distSq = SoundPlayer.segmentDistSq(getCenterX(), getCenterY(), x1, y1, x2, y2);
        return distSq >= 0 && distSq < 128;
    }

    /**
     * Starts at a random index and wraps. With 5 players and start 3 it checks 3, 4, 0, 1, 2 and
     * returns the first that is not this player, or null when there is no other player.
     */
    private Player findTeammate() {
    	Player[] players = team != 0 ? Ball.teamB : Ball.teamA;
        int count = players.length;
        int start = SoundPlayer.nextRandom() % count;
        for (int n = 0; n < count; n++) {
            Player p = players[(n + start) % count];
            if (p != this) return p;
        }
        return null;
    }

    private boolean canPassTo(Player target) {
        // Passes isSpaceFree with ignoreKeepers false, so enemy keepers can also block the pass
        // line.
        return isSpaceFree(target.getCenterX(), target.getCenterY(), false);
    }

    /**
     * The space is free only if no enemy lies in the blocking band of the line from this player to
     * (x, y). With ignoreKeepers set, enemies in mode 1 are ignored.
     */
    private boolean isSpaceFree(int x, int y, boolean ignoreKeepers) {
        int fromX = getCenterX();
        int fromY = getCenterY();
        Player[] enemies = team != 0 ? Ball.teamA : Ball.teamB;
        for (Player enemy : enemies) {
            // Stops at the first blocking enemy.
            if ((!ignoreKeepers || enemy.mode != 1) && enemy.blocksPath(fromX, fromY, x, y)) return false;
        }
        return true;
    }

    private int sign(int v) {
        return v == 0 ? 0 : v > 0 ? 1 : -1;
    }

    /**
     * Clamps to plus or minus 196608 (3<<16) so steep slopes in findPlayerInDirection compare as
     * equal.
     */
    private int clampSpeed(int v) {
        if (v < 0) {
            if (v < -196608) return -196608;
            return v;
        }
        if (v > 196608) return 196608;
        return v;
    }

    /**
     * Finds the teammate whose offset from this player best matches the slope of direction dir;
     * index 0 of the team is never considered.
     */
    public final Player findPlayerInDirection(int dir) {
    	Player[] players = team != 0 ? Ball.teamB : Ball.teamA;
        int d = 2 * dir;
        // x stays in 16.16 while y is shifted to pixels, so the ratio below has 16.16 scale. For
        // dir 2 the vector is (256,0) px: targetDy becomes 1 and baseAngle clamps to -196608, with
        // signX -1.
        int targetDx = -dirTable[d];
        int targetDy = -dirTable[d + 1] >> 16;
        int signX = sign(targetDx);
        int signY = sign(targetDy);
        if (targetDy == 0) targetDy = 1;
        int baseAngle = clampSpeed(targetDx / targetDy);
        // Any clamped difference is at most 2*196608, so the first candidate that passes the sign
        // filters always replaces this start value; null comes back only if every one is filtered
        // out.
        int bestScore = 0x1000000;
        Player best = null;
        int length = players.length;
        for (int i = 1; i < length; i++) {
            Player other = players[i];
            if (this == other) continue;
            int relX = getCenterX() - other.getCenterX();
            int sx = sign(relX);
            // rel is this minus other, the same sense as the negated direction, so a teammate is
            // rejected only when a sign is fully opposite (a difference of 2).
            if (Math.abs(signX - sx) > 1) continue;
            int relY = (getCenterY() - other.getCenterY()) >> 16;
            int sy = sign(relY);
            if (Math.abs(signY - sy) > 1) continue;
            if (relY == 0) relY = 1;
            int angle = clampSpeed(relX / relY);
            int diff = Math.abs(Math.abs(angle) - Math.abs(baseAngle));
            if (diff < bestScore) {
                bestScore = diff;
                best = other;
            }
        }
        return best;
    }

    /**
     * frameStart adds row and start; frameSpan is end minus start. setFrames(10, 0, 4) cycles
     * frames 10 to 13.
     */
    public final void setFrames(int row, int start, int end) {
        baseFrame = row;
        frameStart = start + row;
        frameLength = end;
        frameSpan = end - start;
    }

    public final void nextFrame() {
        // Wraps to 0 after frameSpan - 1, then shows that frame.
        if (++frameIndex > frameSpan - 1) frameIndex = 0;
        sprite.setFrame(frameStart + frameIndex);
    }

    public final void resetFrame() {
        sprite.setFrame(baseFrame);
    }

    /**
     * Unlike setRole, this also shows the base frame at once.
     */
    public final void setRoleAnimate(int newRole) {
        setRole(newRole);
        sprite.setFrame(baseFrame);
    }

    /**
     * Roles 0 to 3 each set an animation range and hit box; any other value changes only role.
     */
    public final void setRole(int a) {
    	role = a;
    	
        switch (role) {
            case 0:
                setFrames(7, 1, 3);
                setFrame(8, 14, 6, 4);
                return;
            case 1:
                setFrames(0, 1, 3);
                setFrame(8, 10, 6, 4);
                return;
            case 2:
                setFrames(10, 0, 4);
                setFrame(0, 14, 6, 4);
                return;
            case 3:
                setFrames(3, 0, 4);
                setFrame(8, 14, 6, 4);
                return;
        }
    }

    public final int getRole() {
        return role;
    }

    private Player[] teammates() {
        return team != 0 ? Ball.teamB : Ball.teamA;
    }

    /**
     * Kind 1 shoots at the opponent goal's x plus a random offset of up to 19 px. Kind 2 passes to
     * passTarget and first sends it into state 16 to collect the ball. Kind 3 plays back to index
     * 0 of the own team, and other kinds do nothing.
     */
    public final void kick(Ball ball, int slot, int kind, int power) {
        int[] box = THQSoccer.goals[opponentIndex()];
        int tx;
        switch (kind) {
            case 1:
                tx = box[0] + (SoundPlayer.nextRandom() % 20 << 16);
                sendBall(tx, box[1], power);
                return;
            case 2:
                Player target = passTarget;
                target.startAction(16);
                sendBall(target.getCenterX(), target.getCenterY(), power);
                return;
            case 3:
                Player keeper = teammates()[0];
                sendBall(keeper.getCenterX(), keeper.getCenterY(), power);
                return;
        }
    }

    public final void kickBall(Ball ball, int i) {
        int d = 2 * i;
        // Shifting by 6 turns 256 px into 4 px (0x40000 in 16.16), sent with power 6.
        ball.kickWithPower(dirTable[d] >> 6, dirTable[d + 1] >> 6, 6);
    }

    /**
     * Does nothing unless this player holds the ball. It sets the heading first, then kicks along
     * the facing: role 2 to -x, 3 to +x, 0 to +y and 1 to -y.
     */
    private void kickTowards(Ball ball, int power) {
        if (ball.holder == this) {
            ball.heading = kickPower * kickMultiplier;
            int vx;
            int vy;
            switch (role) {
                default:
                    vx = 0;
                    vy = 0;
                    break;
                case 2:
                    vx = -ballSpeedX << 16;
                    vy = 0;
                    break;
                case 3:
                    vx = ballSpeedX << 16;
                    vy = 0;
                    break;
                case 0:
                    vx = 0;
                    vy = ballSpeedY << 16;
                    break;
                case 1:
                    vx = 0;
                    vy = -ballSpeedY << 16;
                    break;
            }
            ball.kickWithPower(vx, vy, power);
        }
    }

    public final int distSqTo(Ball ball) {
        // Shifts to whole pixels before squaring to keep the products within int range; 30 px and
        // 40 px give 2500.
        int dx = (ball.getCenterX() - getCenterX()) >> 16;
        int dy = (ball.getCenterY() - getCenterY()) >> 16;
        return dx * dx + dy * dy;
    }

    public final void faceBall() {
        if (isBallAhead()) faceForward();
        else faceBack();
    }

    public final void faceForward() {
        // Team 0 faces +y (role 0) and team 1 faces -y (role 1), which matches isBallAhead.
        if (team == 0) {
            setRoleAnimate(0);
        } else {
            setRoleAnimate(1);
        }
    }

    public final void faceBack() {
        if (team == 0) {
            setRoleAnimate(1);
        } else {
            setRoleAnimate(0);
        }
    }

    public final boolean isBallAhead() {
        // Ahead means larger y for team 0 and smaller y for team 1.
        boolean ahead = match.posY > getCenterY();
        if (team == 1) return !ahead;
        return ahead;
    }

    private void turnToward(int dx, int dy) {
        // The larger axis wins, and ties go to the vertical roles.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                setRole(3);
            } else {
                setRole(2);
            }
            return;
        }
        if (dy > 0) {
            setRole(0);
        } else {
            setRole(1);
        }
    }

    /**
     * Walks one axis per call, y first, using 2 px as the tolerance. It returns false while still
     * moving and true when within 2 px on both axes or when tryMove refuses the step. With dx 10
     * and dy 1, it steps right by runSpeedX.
     */
    private boolean moveTowardTarget() {
        int dx = (targetX - getCenterX()) >> 16;
        int dy = (targetY - getCenterY()) >> 16;
        if (Math.abs(dy) > 2) {
            if (dy > 0) {
                setRole(0);
                if (!tryMove(0, runSpeedY << 16)) return true;
                nextFrame();
            } else {
                setRole(1);
                if (!tryMove(0, -runSpeedY << 16)) return true;
                nextFrame();
            }
            return false;
        }
        if (Math.abs(dx) > 2) {
            if (dx > 0) {
                setRole(3);
                if (!tryMove(runSpeedX << 16, 0)) return true;
                nextFrame();
            } else {
                setRole(2);
                if (!tryMove(-runSpeedX << 16, 0)) return true;
                nextFrame();
            }
            return false;
        }
        return true;
    }

    private void setDuration(long duration) {
        // Only the slide tackle uses this; it resets both the start and the deadline.
        long now = SoundPlayer.getTime();
        actionStart = now;
        stateDeadline = now + duration;
    }

    /**
     * Event 1 aims at where the ball will be in 12 ticks if it is loose, or at the ball itself
     * when someone holds it. The speed is normalized to runSpeed. Event 2 ends the state when a
     * move is blocked or the ball has been gained.
     */
    private void updateSlideTackle(int event) {
        switch (event) {
            case 1:
                int offset = 12;
                int vx;
                int vy;
                if (match.holder != null) {
                    vx = 0;
                    vy = 0;
                } else {
                    vx = match.velX;
                    vy = match.velY;
                }
                targetX = match.getCenterX() + offset * vx;
                targetY = match.getCenterY() + offset * vy;
                int dx = (targetX - getCenterX()) >> 16;
                int dy = (targetY - getCenterY()) >> 16;
                int dist = SoundPlayer.sqrt(dx * dx + dy * dy);
                if (dist == 0) dist = 1;
                // Speed is normalized to the integer distance: dx 30 and dy 40 give dist 50 and sx
                // = (2*30<<16)/50 = 78643, about 1.2 px.
                int sx = (runSpeedX * dx << 16) / dist;
                int sy = (runSpeedY * dy << 16) / dist;
                setFrame(0, 3 * sprite.getFramesX() / 4, sprite.getFramesX(), sprite.getFramesY() - frameY);
                // The shown frame follows the horizontal direction: 11 when moving to -x,
                // otherwise 6.
                if (sx < 0) {
                    sprite.setFrame(11);
                } else {
                    sprite.setFrame(6);
                }
                setDuration(2000L);
                setDir(sx, sy);
                return;
            case 2:
                // On an ended slide, updateStep picks the next state on the following tick.
                if (!tryMove(dirX, dirY) || isBallOwner()) {
                    endAction();
                    return;
                }
                return;
            case 3:
                return;
        }
    }

    private void updateWaitForGoalieToKick(int event) {
        switch (event) {
            case 1:
                return;
            case 2:
                // Holds until the ball is loose or held by someone who is not in keeper mode.
                if (match.holder == null || match.holder.mode != 1) {
                    endAction();
                }
                return;
            case 3:
                return;
        }
    }

    private void updateHome(int event) {
        switch (event) {
            case 1:
                targetX = homeX;
                targetY = homeY;
                return;
            case 2:
                // On arrival home the player faces back and waits in state 15 for the keeper to
                // kick.
                if (moveTowardTarget()) {
                    faceBack();
                    startAction(15);
                }
                return;
            case 3:
                return;
        }
    }

    /**
     * Sends every player but index 0 of team A to the home state; the flag is not read.
     */
    public final void resetHomeTeam(boolean unused) {
        for (int i = 1; i < Ball.teamA.length; i++) Ball.teamA[i].startAction(12);
    }

    public final void resetAwayTeam(boolean unused) {
        for (int i = 1; i < Ball.teamB.length; i++) Ball.teamB[i].startAction(12);
    }

    public final void resetTeams(boolean flag) {
        // The away team is reset first, then the home team.
        resetAwayTeam(flag);
        resetHomeTeam(flag);
    }

    /**
     * An owner passes to a random teammate, or kicks along its facing with power 8 when it has
     * none. Then every player but index 0 on both teams leaves its state, so each chooses a new
     * one through updateStep.
     */
    private void regroup() {
        if (isBallOwner()) {
            Player mate = findTeammate();
            if (mate != null) {
                sendBallTo(mate.getCenterX(), mate.getCenterY());
            } else {
                kickTowards(match, 8);
            }
        }
        for (int i = 1; i < Ball.teamB.length; i++) Ball.teamB[i].endAction();
        for (int i = 1; i < Ball.teamA.length; i++) Ball.teamA[i].endAction();
    }

    private void updateGoaliePass(int event) {
        switch (event) {
            case 1:
                return;
            case 2:
                return;
            case 3:
                // Regrouping happens only when the pass state is left, which includes its 4000
                // deadline.
                regroup();
                return;
        }
    }

    private void updateGoalieWait(int event) {
        switch (event) {
            case 1:
                // Entering the wait sends all outfield players home while the keeper holds the
                // ball.
                resetTeams(false);
                return;
            case 2:
                return;
            case 3:
                regroup();
                return;
        }
    }

    private void updateGoalieHome(int event) {
        switch (event) {
            case 1:
                targetX = homeX;
                targetY = homeY;
                return;
            case 2:
                if (moveTowardTarget()) {
                    // The keeper returns to goalie state 1 only after reaching home.
                    startAction(1);
                }
                return;
            case 3:
                return;
        }
    }

    private void updateGoalieDive(int event) {
        switch (event) {
            case 1:
                return;
            case 2:
                // Slides 4 px per tick along dirX. The dive lasts 300 on the state clock, after
                // which updateStep sends a keeper into state 4.
                tryMove(dirX, dirY);
                return;
            case 3:
                faceForward();
                return;
        }
    }

    /**
     * Steps 4 px toward the ball's x when it is more than 4 px away. The step is kept only while
     * the new center stays within limit of homeX; limit 1048576 is 16 px.
     */
    private void updateBlock(int limit) {
        int diff = match.posX - posX;
        int newX = posX;
        int delta;
        if (diff > 0) {
            delta = 262144;
        } else {
            delta = -262144;
        }
        if (Math.abs(diff) > 262144) newX += delta;
        if (Math.abs(newX + (width / 2 << 16) - homeX) < limit) {
            posX = newX;
        }
    }

    private void diveRight() {
        sprite.setFrame(14);
        if (team == 0) {
            setFrame(0, 4, 12, 4);
        } else {
            setFrame(0, 0, 12, 4);
        }
        dirX = 262144;
        dirY = 0;
        startAction(3);
    }

    private void diveLeft() {
        sprite.setFrame(15);
        if (team == 0) {
            setFrame(0, 4, 12, 4);
        } else {
            setFrame(0, 0, 12, 4);
        }
        dirX = -262144;
        dirY = 0;
        startAction(3);
    }

    public final void dive() {
        // Compares against posX; a ball at the same x dives left.
        int side = match.posX - posX > 0 ? 1 : 0;
        if (side != 0) {
            diveRight();
        } else {
            diveLeft();
        }
    }

    private void updateGoalie(int event) {
        switch (event) {
            case 1:
                return;
            case 2:
                // Checks run in priority order: holding the ball starts the 5000 wait, and a team
                // ball or a distant threat makes the keeper shadow the ball along the line.
                if (isBallOwner()) {
                    faceForward();
                    startAction(2);
                } else if (hasTeamBall()) {
                    faceForward();
                    updateBlock(1048576);
                } else if (isPressing()) {
                    // 1600 is 40 squared, so an opponent holding the ball within 40 px makes the
                    // keeper go for it in state 16.
                    if (distToBall < 1600) {
                        startAction(16);
                    } else {
                        faceForward();
                        updateBlock(1048576);
                    }
                } else if (distToBall < 1600) {
                    int diff = match.posY - posY;
                    // A loose ball within 40 px dives only when it is in front and moving toward
                    // the goal: larger y and moving to -y for team 0, smaller y and moving to +y
                    // for team 1.
                    if (match.velY < 0 && team == 0 && diff > 0 || match.velY > 0 && team == 1 && diff < 0) {
                        if (match.posX - posX > 0) {
                            sprite.setFrame(14);
                            if (team == 0) {
                                setFrame(0, 4, 12, 4);
                            } else {
                                setFrame(0, 0, 12, 4);
                            }
                            dirX = 262144;
                            dirY = 0;
                            startAction(3);
                        } else {
                            sprite.setFrame(15);
                            if (team == 0) {
                                setFrame(0, 4, 12, 4);
                            } else {
                                setFrame(0, 0, 12, 4);
                            }
                            dirX = -262144;
                            dirY = 0;
                            startAction(3);
                        }
                    }
                } else {
                    faceForward();
                    updateBlock(1048576);
                }
                return;
            case 3:
                return;
        }
    }

    private int randomX() {
        // Pixel x from 10 upward, below 300 when nextRandom is non-negative.
        return 10 + SoundPlayer.nextRandom() % 290;
    }

    private int targetLine(int y, boolean flag) {
        // Pixel y lines for defenders. With the ball, team 0 uses 237 when the ball's y is past
        // 237 and 118 otherwise; for example, ball y 300 gives 237. Without it, team 0 uses 118
        // and team 1 uses 355.
        int low = 118;
        int high = 355;
        int mid = 237;
        if (flag) {
            if (team == 0) {
                return y > mid ? mid : low;
            } else {
                return y < mid ? mid : high;
            }
        }
        if (team == 0) {
            return low;
        }
        return high;
    }

    private int attackY() {
        if (team == 0) {
            // Team 0 dribbles to y 358 px; team 1 to between 101 and 120 px when nextRandom is
            // non-negative.
            return 358;
        }
        return 100 + (-(SoundPlayer.nextRandom() % 20) + 20);
    }

    private int oppositeSideX(int x) {
        // 5767168 is 88 px. Because - binds tighter than <<, 176 - 10 << 16 is 166 px, so a ball
        // on the left sends the runner right and a ball on the right sends it to 10 px.
        if (x < 5767168) {
            return 176 - 10 << 16;
        }
        return 10 << 16;
    }

    private void updateWaitingAttack(int event) {
        switch (event) {
            case 1:
                return;
            case 2:
                // Attacks again when the ball comes within 30 px on x (1966080) or is more than 42
                // px away on y (2752512).
                if (Math.abs(match.getCenterX() - getCenterX()) < 1966080) {
                    startAction(9);
                } else if (Math.abs(match.getCenterY() - getCenterY()) > 2752512) {
                    startAction(9);
                }
                return;
            case 3:
                return;
        }
    }

    private void updateAttack(int event) {
        switch (event) {
            case 1:
                targetX = oppositeSideX(match.getCenterX());
                // The offset is pushed 20 px away from zero, so the runner stays clear of the
                // ball's row: -5 gives -25 px and 7 gives 27 px.
                int offset = -20 + SoundPlayer.nextRandom() % 40;
                targetY = match.getCenterY() + (offset + (offset < 0 ? -20 : 20) << 16);
                return;
            case 2:
                if (moveTowardTarget()) {
                    faceForward();
                    startAction(14);
                } else if (!hasTeamBall() || isBallOwner()) {
                    chooseAfterLoss();
                    return;
                }
                return;
            case 3:
                return;
        }
    }

    public final void sendBallTo(int x, int y) {
        sendBall(x, y, 8);
    }

    /**
     * Sends the ball, not the player, toward (x, y). The direction is normalized by the integer
     * distance, so the speed is about ballSpeed px per tick in 16.16. For example, dx=30 and dy=40
     * give dist 50 and kx = 4*30<<16/50, which is about 2.4 px. dist is forced to 1 when zero to
     * avoid dividing by zero.
     */
    private void sendBall(int x, int y, int power) {
        int dx = (x - match.getCenterX()) >> 16;
        int dy = (y - match.getCenterY()) >> 16;
        int dist = SoundPlayer.sqrt(dx * dx + dy * dy);
        if (dist == 0) dist = 1;
        int kx = ballSpeedX * dx << 16;
        int ky = ballSpeedY * dy << 16;
        kx /= dist;
        ky /= dist;
        match.heading = 0;
        match.kickWithPower(kx, ky, power);
        turnToward(kx, ky);
    }

    private void shootAtGoal() {
        int[] box = THQSoccer.goals[opponentIndex()];
        // Aims within 20 px from the goal box's x at its top y.
        int tx = box[0] + (SoundPlayer.nextRandom() % 20 << 16);
        int ty = box[1];
        sendBallTo(tx, ty);
    }

    private void setFormationDelay() {
        // difficulty indexes a 3-column row, so it must be 0, 1 or 2.
        nextThinkTime = SoundPlayer.getTime() + formationTimes[team][THQSoccer.difficulty];
    }

    private void setRandomDelay() {
        // The multiplier is nextRandom % 5, so a 0 makes the delay expire at once and the target
        // is refreshed on the next tick.
        nextThinkTime = SoundPlayer.getTime() + randomTimes[team][THQSoccer.difficulty] * (SoundPlayer.nextRandom() % 5);
    }

    /**
     * Returns true while the delay is still running. Callers use !isDelayRunning() to mean the
     * delay has expired.
     */
    private boolean isDelayRunning() {
        return SoundPlayer.getTime() < nextThinkTime;
    }

    private void updateAttackWithBall(int event) {
        switch (event) {
            case 1:
                targetX = randomX() << 16;
                targetY = attackY() << 16;
                phase = 0;
                setFormationDelay();
                return;
            case 2:
                // Ends as soon as the ball is lost, which includes the tick after a shot.
                if (!isBallOwner()) {
                    endAction();
                    return;
                }
                // A shot follows arrival or a blocked move.
                if (moveTowardTarget()) {
                    faceForward();
                    shootAtGoal();
                    return;
                }
                return;
            case 3:
                return;
        }
    }

    private void updateWait(int event) {
        switch (event) {
            case 1:
                faceForward();
                return;
            case 2:
                // Re-faces every tick until the aiTimes deadline ends the state.
                faceForward();
                return;
            case 3:
                return;
        }
    }

    private void updateStandAround(int event) {
        switch (event) {
            case 1:
                return;
            case 2:
                if (isBallAhead()) {
                    faceForward();
                } else {
                    faceBack();
                }
                // When a teammate other than the keeper gets the ball, the player leaves to attack
                // or defend.
                if (hasTeamBall() && !keeperHasBall()) {
                    chooseAfterLoss();
                    return;
                }
                return;
            case 3:
                return;
        }
    }

    private void updateGetOnBall(int event) {
        switch (event) {
            case 1:
                targetX = match.getCenterX();
                targetY = match.getCenterY();
                setRandomDelay();
                return;
            case 2:
                // The target is only refreshed after the random delay, so the player chases where
                // the ball was.
                if (!isDelayRunning()) {
                    targetX = match.getCenterX();
                    targetY = match.getCenterY();
                    setRandomDelay();
                }
                if (moveTowardTarget()) {
                    // On arrival without the team ball, a keeper heads home (state 4) and others
                    // slide (state 8). With the team ball, a keeper just ends its state and others
                    // wait in state 13.
                    if (!hasTeamBall()) {
                        if (mode == 1) {
                            startAction(4);
                        } else {
                            startAction(8);
                        }
                        return;
                    }
                    if (mode == 1) {
                        endAction();
                    } else {
                        startAction(13);
                    }
                    return;
                }
                return;
            case 3:
                return;
        }
    }

    private void updateGetNearBall(int event) {
        switch (event) {
            case 1:
                targetX = match.getCenterX();
                targetY = match.getCenterY();
                setRandomDelay();
                return;
            case 2:
                if (!isDelayRunning()) {
                    targetX = match.getCenterX();
                    targetY = match.getCenterY();
                    setRandomDelay();
                }
                if (moveTowardTarget()) {
                    if (!hasTeamBall()) {
                        startAction(8);
                    } else {
                        startAction(13);
                    }
                }
                // Checked after the arrival step, so a player who just got the ball switches to
                // attacking with it in the same tick.
                if (isBallOwner()) {
                    chooseAfterLoss();
                    return;
                }
                return;
            case 3:
                return;
        }
    }

    private void updateDefend(int event) {
        switch (event) {
            case 1:
                targetX = homeX;
                // The line is chosen once, on entry, from the ball's pixel y and current
                // possession.
                targetY = targetLine(match.getCenterY() >> 16, hasTeamBall()) << 16;
                return;
            case 2:
                if (isBallOwner()) {
                    // Owner attacks, a nearby opponent ball is tackled, and arrival on the line
                    // moves to standing around.
                    startAction(10);
                } else if (isNearBall() && !hasTeamBall()) {
                    startAction(8);
                } else if (moveTowardTarget()) {
                    startAction(7);
                    return;
                }
                return;
            case 3:
                return;
        }
    }

    private void pickPass() {
    	int[][] table = this.passTable;
        int length = table[shirtNumber].length;
        // A random entry of this shirt's row; shirtNumber must index a row and a non-negative
        // entry must index the own team.
        int index = SoundPlayer.nextRandom() % length;
        // Fallback dribble of 16 px along x: positive for team 0, negative for team 1.
        int offset = (team == 0 ? 16 : -16) << 16;
        int target = table[shirtNumber][index];
        switch (target) {
            case -3:
            case -2:
            case -1:
                int[] box = THQSoccer.goals[opponentIndex()];
                // Shot point: a random whole pixel across the goal box width (box[2]) at half its
                // height.
                int px = box[0] + (SoundPlayer.nextRandom() % (box[2] >> 16) << 16);
                int py = box[1] + box[3] / 2;
                if (!isSpaceFree(px, py, false)) {
                    targetX = getCenterX() + offset;
                    targetY = getCenterY();
                    // The target is 16 px away, so this first step reports true only when tryMove
                    // is blocked, and only then does the owner switch to state 10.
                    if (moveTowardTarget()) {
                        startAction(10);
                    }
                    return;
                }
                sendBallTo(px, py);
                startAction(13);
                return;
            default:
                Player mate = ownTeam()[target];
                if (!canPassTo(mate)) {
                    targetX = getCenterX() + offset;
                    targetY = getCenterY();
                    if (moveTowardTarget()) {
                        startAction(10);
                    }
                    return;
                }
                sendBallTo(mate.getCenterX(), mate.getCenterY());
                startAction(13);
                return;
        }
    }

    private void updateSupport(int event) {
        switch (event) {
            case 1:
                faceBall();
                // Entry jitters the anchor by up to about 10 px on each axis and faces the ball.
                targetX = targetX2 + (-10 + SoundPlayer.nextRandom() % 20 << 16);
                targetY = targetY2 + (-10 + SoundPlayer.nextRandom() % 20 << 16);
                return;
            case 2:
                // Difficulty 2 for team 0 keeps an owner dribbling in state 10 instead of passing
                // and never slide-tackles.
                if (THQSoccer.difficulty == 2 && team == 0) {
                    if (isBallOwner()) {
                        startAction(10);
                    } else if (moveTowardTarget()) {
                        faceBall();
                    }
                    return;
                }
                if (isBallOwner()) {
                    // Otherwise the owner passes, a nearby opponent ball draws a tackle, and
                    // arrival only re-faces the ball.
                    pickPass();
                } else if (isNearBall() && !hasTeamBall()) {
                    startAction(8);
                } else if (moveTowardTarget()) {
                    faceBall();
                }
                return;
            case 3:
                return;
        }
    }

    // event: 1 = enter state, 2 = update, 3 = leave state
    private void dispatch(int event) {
        switch (actionType) {
            case 1:
                updateGoalie(event);
                return;
            case 2:
                updateGoalieWait(event);
                return;
            case 3:
                updateGoalieDive(event);
                return;
            case 4:
                updateGoalieHome(event);
                return;
            case 5:
                updateGoaliePass(event);
                return;
            case 6:
                updateGetNearBall(event);
                return;
            case 7:
                updateStandAround(event);
                return;
            case 8:
                updateSlideTackle(event);
                return;
            case 9:
                updateAttack(event);
                return;
            case 10:
                updateAttackWithBall(event);
                return;
            case 11:
                updateDefend(event);
                return;
            case 12:
                updateHome(event);
                return;
            case 13:
                updateWait(event);
                return;
            case 14:
                updateWaitingAttack(event);
                return;
            case 15:
                updateWaitForGoalieToKick(event);
                return;
            case 16:
                updateGetOnBall(event);
                return;
            case 17:
            // State 17 and unknown numbers ignore every event.
            default:
                return;
            case 18:
                updateSupport(event);
                return;
        }
    }

    private void chooseAfterLoss() {
        // Owner dribbles; with the team ball the first player goes to attack when nobody else is
        // attacking, and later ones defend.
        if (isBallOwner()) {
            startAction(10);
        } else if (hasTeamBall()) {
            if (attackCounts[team] == 0) {
                startAction(9);
            } else {
                startAction(11);
            }
        } else if (isPressing()) {
        }
    }

    public final void endAction() {
        // The leave event runs while actionType still names the state, so its handler is reached;
        // regroup in those handlers may end other players' states as well.
        if (actionType != 0) dispatch(3);
        // Each decrement mirrors an increment in startAction, which keeps the counters equal to
        // the number of players in those states.
        switch (actionType) {
            case 15:
                goalieKickWaitCounts[team]--;
                break;
            case 9:
            case 14:
                attackCounts[team]--;
                break;
            case 6:
                nearBallCounts[team]--;
                break;
            case 7:
                standCounts[team]--;
                break;
        }
        
        actionType = 0;
    }

    public final void startAction(int i) {
        long duration = 10000L;
        // The old state is left first so its counter drops before the new one rises.
        if (actionType != 0) endAction();
        long now = SoundPlayer.getTime();
        actionType = i;
        actionStart = now;
        // Most states use 10000; those below override it, and states 9 and 14 keep it while adding
        // to attackCounts.
        stateDeadline = now + duration;
        switch (i) {
            case 1:
                stateDeadline = now + 2000L;
                break;
            case 2:
                stateDeadline = now + 5000L;
                break;
            case 3:
                stateDeadline = now + 300L;
                break;
            case 4:
                stateDeadline = now + 13000L;
                break;
            case 6:
                stateDeadline = now + duration;
                nearBallCounts[team]++;
                break;
            case 7:
                stateDeadline = now + 2000L;
                standCounts[team]++;
                break;
            case 8:
                stateDeadline = now + 2000L;
                break;
            case 9:
                attackCounts[team]++;
                break;
            case 10:
                stateDeadline = now + 15000L;
                break;
            case 18:
                // 1000 plus 10 times a value from 0 to 299, giving 1000 to 3990 when nextRandom is
                // non-negative.
                stateDeadline = now + 1000L + 10 * (SoundPlayer.nextRandom() % 300);
                break;
            case 14:
                attackCounts[team]++;
                break;
            case 15:
                stateDeadline = now + 8000L;
                goalieKickWaitCounts[team]++;
                break;
            case 13:
                stateDeadline = now + aiTimes[team][THQSoccer.difficulty];
                break;
            case 5:
                stateDeadline = now + 4000L;
                break;
            case 12:
                stateDeadline = now + 15000L;
                break;
            default:
                break;
        }
        // The counter already includes this player when the enter handler runs.
        dispatch(1);
    }

    private void decideAction(int i) {
        // Acts only when asked (i == 1). Keeper and support modes go first, then possession; fewer
        // than two attackers or chasers admit another, and the rest defend or stand.
        if (i == 1) {
            if (mode == 2) {
                startAction(18);
            } else if (mode == 1) {
                startAction(1);
            } else if (isBallOwner()) {
                startAction(10);
            } else if (hasTeamBall()) {
                if (attackCounts[team] < 2) {
                    startAction(9);
                } else {
                    startAction(11);
                }
            } else if (isPressing()) {
                if (nearBallCounts[team] < 2) {
                    startAction(6);
                } else {
                    startAction(11);
                }
            } else {
                if (nearBallCounts[team] < 2) {
                    startAction(6);
                } else {
                    startAction(7);
                }
            }
        }
    }

    private void updateStep() {
        // The decision runs before the deadline check, so a state started here gets a fresh
        // deadline and is not ended on the same tick.
        decideAction(needsUpdate);
        needsUpdate = 0;
        long now = SoundPlayer.getTime();
        if (actionType == 0 || now > stateDeadline) {
            int previous = actionType;
            endAction();
            // A keeper leaving a dive or the ball-holding wait heads home; anyone else has a new
            // state chosen on the next tick.
            if (mode == 1 && (previous == 3 || previous == 2)) {
                startAction(4);
            } else {
                needsUpdate = 1;
            }
        } else {
            dispatch(2);
        }
    }

    public final void reset() {
        // No leave handler runs and no counter changes; resetAll clears the counters separately.
        actionType = 0;
        needsUpdate = 1;
    }

    public final void think() {
        // distToBall must be refreshed before updateStep, because isNearBall and the goalie checks
        // read it.
        distToBall = distSqTo(match);
        if (mode != 1 && distToBall < bestDistances[team]) {
            bestDistances[team] = distToBall;
            bestPlayers[team] = this;
        }
        updateStep();
    }
}
