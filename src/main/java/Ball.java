/**
 * Keeps one ball's position, velocity and spin in 16.16 fixed point and steps it once per update
 * call. While a player holds it, each update lets tackling or colliding players claim it and then
 * pins it beside the holder. While free, it looks for a colliding player, then moves, bounces
 * inside a fixed rectangle, rotates and damps its velocity. The two static team arrays are shared
 * by every ball and must be set before any player can take it. Releases go through leaveBall or
 * bounceOff, which start a short cooldown against the last holder.
 */
public class Ball {

    public static Player[] teamA = null;
    public static Player[] teamB = null;
    public static int speedScale = 2;
    int posX;
    int posY;
    int angle;
    int velX;
    int velY;
    int spin;
    int sizeX;
    int sizeY;
    Sprite sprite;
    /**
     * Tick count after which previousHolder may take the ball again; set ten ticks ahead on each
     * release.
     */
    int cooldownUntil;
    int frame = 0;
    /**
     * Right-shift used in update to damp velocity: each tick an axis loses velocity >> damping, so
     * 5 removes 1/32 and a smaller value stops the ball sooner.
     */
    int damping = 5;
    int spare = 0;
    /**
     * Index passed to Trig.cos and Trig.sin in update to rotate the velocity each tick.
     */
    public int heading = 2;
    public Player holder;
    public Player previousHolder;
    public int tick;

    public Ball(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        this.posX = x;
        this.posY = y;
        this.angle = 0;
        this.tick = 0;
    }
    
    public final void setSize(int x, int y) {
        setWidth(x);
        setHeight(y);
    }

    public final void setHeight(int y) {
        this.sizeY = y;
    }

    public final void setWidth(int x) {
        this.sizeX = x;
    }

    public final void setCenter(int x, int y) {
        // Sizes are whole pixels, so half the size is shifted into 16.16 before subtracting;
        // integer division makes a width of 5 give an offset of 2 pixels.
        this.posX = x - ((this.sizeX / 2) << 16);
        this.posY = y - ((this.sizeY / 2) << 16);
    }

    public final int getCenterX() {
        return this.posX + ((this.sizeX / 2) << 16);
    }

    public final int getCenterY() {
        return this.posY + ((this.sizeY / 2) << 16);
    }

    public final void setVelocity(int x, int y) {
        this.velX = x;
        this.velY = y;
    }

    public final int speedSquared() {
        // Only whole-pixel parts are squared, so any axis speed under one pixel per tick counts as
        // 0.
        int vx = this.velX >> 16;
        int vy = this.velY >> 16;
        return (vx * vx) + (vy * vy);
    }

    public final int getHolderTeam() {
        if (this.holder == null) {
            // -1 marks a free ball.
            return -1;
        }
        return this.holder.team;
    }

    public final void updateAnimation() {
        // The frame advances on every third tick and the sprite cycles through frames 0, 1 and 2.
        if (tick % 3 == 0) {
            this.frame++;
        }
        this.sprite.setFrame(this.frame % 3);
    }

    // the last holder may take the ball again only after the cooldown
    private final boolean mayTake(Player p) {
        // Because the test is strictly greater, the earliest tick the last holder can retake is
        // cooldownUntil + 1, eleven ticks after the release.
        return p != this.previousHolder || this.tick > this.cooldownUntil;
    }

    public final void leaveBall(int x, int y) {
        this.previousHolder = this.holder;
        this.holder = null;
        this.cooldownUntil = this.tick + 10;
        this.velX = x;
        this.velY = y;
        // A plain release always resets damping to 5; kickWithPower then overrides it with its
        // power.
        this.damping = 5;
    }

    public final void kickWithPower(int x, int y, int power) {
        leaveBall(x, y);
        this.damping = power;
    }

    public final void reverseVelocity() {
        this.velX = -this.velX;
        this.velY = -this.velY;
    }

    /**
     * The player becomes the blocked previous holder, the velocity flips, and damping 3 makes the
     * ball lose 1/8 of its speed per tick.
     */
    public final void bounceOff(Player p) {
        this.previousHolder = p;
        this.holder = null;
        this.cooldownUntil = this.tick + 10;
        this.velX = -this.velX;
        this.velY = -this.velY;
        this.damping = 3;
    }

    /**
     * The holder's getRole value picks the offset; a value outside 0 to 3 places the ball at the
     * holder's own position.
     */
    public final void followHolder(Ball ball) {
        int direction = this.holder.getRole();
        int x = 0;
        int y = 0;
        // offset of the ball from the holder, by direction of motion
        switch (direction) {
            case 0:
                x = 8 << 16;
                y = 16 << 16;
                break;
            case 1:
                x = 8 << 16;
                y = 12 << 16;
                break;
            case 2:
                x = -4 << 16;
                y = 12 << 16;
                break;
            case 3:
                x = 12 << 16;
                y = 12 << 16;
                break;
            default:
                break;
        }
        this.posX = this.holder.posX + x;
        this.posY = this.holder.posY + y;
    }

    public final boolean canBeTakenBy(Player p) {
        // No player can take the ball while THQSoccer.goalShowing is set.
        return !THQSoccer.goalShowing && mayTake(p) && this.sprite.collidesWith(p.sprite);
    }

    public final void tryTake(Player[] team) {
        for (int i = 0; i < team.length; i++) {
            Player p = team[i];
            // The first colliding player ends the scan, even one already holding the ball, so
            // later team members are not checked.
            if (canBeTakenBy(p)) {
                if (p.actionType == 3) {
                    bounceOff(p);
                } else if (this.holder != p) {
                    this.holder = p;
                    if (p.mode == 1) {
                        // resetTeams(false) runs only when the new holder's mode is 1.
                        p.resetTeams(false);
                    }
                }
                return;
            }
        }
    }

    public final void tryTakeFromTeams() {
        if (teamA != null) {
            // Team A is scanned first; if a team B player also collides, the second scan replaces
            // the holder in the same tick.
            tryTake(teamA);
        }
        if (teamB != null) {
            tryTake(teamB);
        }
    }

    /**
     * Team A players must be slide tackling to claim the ball, while any colliding team B player takes
     * it. Each claim overrides the current holder.
     */
    public final void claimFromHolder() {
        int size = teamA == null ? 0 : teamA.length;
        for (int i = 0; i < size; i++) {
            if (teamA != null && teamA[i].isSlideTackling() && this.sprite.collidesWith(teamA[i].sprite)) {
                this.holder = teamA[i];
                SoundPlayer.tick(500);
                return;
            }
        }
        size = teamB == null ? 0 : teamB.length;
        for (int i = 0; i < size; i++) {
            if (this.sprite.collidesWith(teamB[i].sprite)) {
                this.holder = teamB[i];
                SoundPlayer.playNothing();
                return;
            }
        }
    }

    public final void update() {
        this.tick++;
        // A held ball skips movement, so its velocity stays as it was until leaveBall or bounceOff
        // replaces it.
        if (this.holder != null) {
            claimFromHolder();
            followHolder(this);
            return;
        }
        // Takes happen before moving, so a ball taken now still moves this tick with its old
        // velocity.
        tryTakeFromTeams();
        int x2 = this.posX + this.velX;
        int y2 = this.posY + this.velY;
        int angle2 = this.angle + this.spin;
        // Bounds are tested on the position after this tick's step; a hit reverses and halves that
        // axis, e.g. velX 4<<16 becomes -2<<16, and the position then moves by the new value
        // rather than to x2.
        if (x2 + (this.sizeX << 16) > (300 << 16) || x2 < 0) {
            this.velX = -this.velX;
            this.velX /= 2;
        }
        this.posX += this.velX;
        if (y2 + (this.sizeY << 16) > (474 << 16) || y2 < 0) {
            this.velY = -this.velY;
            this.velY /= 2;
        }
        this.posY += this.velY;
        // Spin reverses at either end of 0 to 255<<16 but is halved only at the low end.
        if (angle2 > (255 << 16) || angle2 < 0) {
            this.spin = -this.spin;
            if (angle2 < 0) {
                this.spin /= 2;
            }
        }
        this.angle += this.spin;

        // rotate the velocity by the heading
        int rotX = this.velX * Trig.cos(this.heading) - this.velY * Trig.sin(this.heading);
        int rotY = this.velX * Trig.sin(this.heading) + this.velY * Trig.cos(this.heading);
        // The rotated sums are divided by 1024 to give the new velocity.
        this.velX = rotX / 1024;
        this.velY = rotY / 1024;

        // With damping 5, a velX of 65536 loses 2048 and becomes 63488.
        this.velX -= this.velX >> this.damping;
        // Below 4096, a sixteenth of a pixel per tick, an axis snaps to zero so the ball comes to
        // rest instead of creeping.
        if (Math.abs(this.velX) < 4096) {
            this.velX = 0;
        }
        this.velY -= this.velY >> this.damping;
        if (Math.abs(this.velY) < 4096) {
            this.velY = 0;
        }
        // Animation runs only while the ball moves.
        if (this.velX != 0 || this.velY != 0) {
            updateAnimation();
        }
    }
}
