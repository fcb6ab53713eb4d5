/*
 * Plays tone sequences through the Sound class and also holds small integer math helpers. Each
 * entry of tracks is hex text; playTrack decodes it to bytes and replaces any sound still playing,
 * but only while soundEnabled is set. sqrt, distSq and segmentDistSq work on 16.16 coordinates,
 * and nextRandom steps a shared seed.
 */
import com.nokia.mid.sound.Sound;

public final class SoundPlayer {

    private static int seed = 22;
    public static String[] tracks = {
        "024A3A5D39BDADC9A5B99C0400B898CBE4D84E04E05A05584E04D85985584184D84E04E05A05584E04D85985584184D84E04E05A05584E04D85985584204E04E06206206186186A05984D84584604E04D84E04E05A05584E04D85985584184D84E04E05A05584E04D85985584184D84E04E05A05584E04D85985584204E04E06206206186186A05984D84584604D8000",
        "024A3A51D195CDD004001F12A2344904288D12410A23449042882000",
        "024A3A5DD5B9A5C9A5B99C04002698EBEA22C2C822C2C80000",
        "024A3A5DD5B9A5C9A5B99C04002698EBEA22C2C822C2C80000",
        "024A3A5DD5B9A5C9A5B99C04002698EBEA22C2C822C2C80000",
        "024A3A5DD5B9A5C9A5B99C04002698EBEA22C2C822C2C80000"
    };
    private static Sound play = null;
    public static boolean musicEnabled;
    public static boolean soundEnabled;
    private static boolean stop = false;

    public static final long getTime() {
        return System.currentTimeMillis();
    }

    public static final void setSoundEnabled(boolean s) {
        soundEnabled = s;
    }

    public static final void setMusicEnabled(boolean m) {
        musicEnabled = m;
    }

    public static final void tick(int id) {
        if (!musicEnabled) {
            return;
        }
    }

    public static final int sqrt(int i) {
        if (i == 0) {
            return 0;
        }
        // Newton iteration on the value scaled by 256, stopping after 10 rounds or when two
        // estimates differ by less than 2; sqrt(16) goes 2048, 1280, 1024, 1024 and returns
        // 1024/256 = 4.
        int best = 256 * i / 2;
        int prev = -1;
        for (int j = 0; j < 10; j++) {
            best = (best + 256 * (i * 256 / best)) / 2;
            if (Math.abs(prev - best) < 2) {
                break;
            }
            prev = best;
        }
        return best / 256;
    }

    /**
     * Distance squared for ints.
     */
    public static final int distSq(int x1, int y1, int x2, int y2) {
        // Shifting before squaring gives whole pixels squared; a gap of 3 by 4 pixels gives 25.
        int vx = (x2 - x1) >> 16;
        int vy = (y2 - y1) >> 16;
        return (vx * vx + vy * vy);
    }

    /**
     * Squared distance from the point to the segment; negated when the
     * nearest point is one of the segment's ends.
     */
    public static final int segmentDistSq(int x, int y, int lx1, int ly1, int lx2, int ly2) {
        // The point is projected onto the segment: a dot product of 0 or less means the start is
        // nearest, and one at least the squared length means the end is nearest.
        int vx = (lx2 - lx1) >> 16;
        int vy = (ly2 - ly1) >> 16;
        int dot = ((x - lx1) >> 16) * vx + ((y - ly1) >> 16) * vy;
        if (dot <= 0) {
            return -distSq(x, y, lx1, ly1);
        }
        int len = (vx * vx + vy * vy);
        if (len <= dot) {
            return -distSq(x, y, lx2, ly2);
        }
        // ratio is the projection fraction in 16.16, so ratio * vx lands the foot point back in
        // 16.16 coordinates.
        int ratio = (dot << 16) / len;
        return distSq(x, y, lx1 + ratio * vx, ly1 + ratio * vy);
    }

    public static final int nextRandom() {
        // Multiplicative step modulo 30269; from the seed 22 the first value is 3762, and every
        // result stays below 30269.
        return seed = (seed * 171) % 30269;
    }

    public static final void playKickoff() {
        playTrack(2);
    }

    public static final void playWhistle() {
        playTrack(1);
    }

    public static final void playNothing() {
    }

    public static final void playCrowd() {
        playTrack(2);
    }

    public static final void playFanfare() {
        playTrack(2);
    }

    private static byte[] decodeHex(String hex) throws Exception
	 {
		  // Two hex digits make each byte; an odd trailing digit is ignored, and a non-hex pair
		  // raises Exception, which playData swallows.
		  byte[] bts = new byte[hex.length() / 2];
		  for (int i=0; i<bts.length; i++)
		  {
				String str = hex.substring(2 * i, 2* i + 2);
				int dig = 0;
				try
				{
					dig = Integer.parseInt(str,16);
				}
				catch(NumberFormatException ex)
				{
					 throw new Exception("");
				}

				// The cast keeps the low 8 bits, so the pair FF becomes -1.
				bts[i] = (byte) dig;
		  }
		  return bts;
	 }

    public static final void playTrack(int num) {
        playData(tracks[num]);
    }

    public static final void playData(String data) {
        if (!soundEnabled) {
            return;
        }
        // Only one Sound is kept; the previous one is stopped before a new one is built.
        if (play != null) {
            play.stop();
        }
        try {
            play = new Sound(decodeHex(data), Sound.FORMAT_TONE);
            // Inside the try, so a sound that fails to decode plays nothing.
            play.play(1);
        } catch (Exception e) {
        }
    }
}
