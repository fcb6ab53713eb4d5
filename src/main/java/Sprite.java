/*
 * Draws animation frames cut from a sprite sheet and tests box overlap between sprites. Sprites
 * built from a frame type share one sheet image and a table of per-type sizes and offsets, loaded
 * on first construction from two resources; the other constructors take an image and measure
 * frames from its size. Drawing narrows the clip to one frame cell at the destination and draws
 * the whole image shifted so the chosen cell lands under it, then restores the clip. next and prev
 * let SpriteList chain sprites.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite implements ListItem, Constants {

    public Sprite next;
    public Sprite prev;
    static int typeCount;
    /**
     * Six bytes per type: sheet width, sheet height, then low-byte-first 16-bit x and y offsets.
     */
    static byte[] frameData;
    static Image sheet;
    Image image;
    public int type;
    int frameH;
    int frameW;
    int columns;
    int rows;
    int totalFrames;
    int clipH;
    int clipW;
    int offsetX;
    int offsetY;
    int currentFrame = 0;
    int posX;
    int posY;
    private int hitX;
    private int hitY;
    private int hitW;
    private int hitH;
    boolean active;
    /**
     * 1 for frame-type sprites, whose frames run across rows; 0 for image sprites, whose frames
     * run down columns.
     */
    int mode;

    public final void loadData() {
        try {
            sheet = Image.createImage("/spr1.png");
            // Failures are swallowed, which can leave sheet or frameData null.
            InputStream s = getClass().getResourceAsStream("/k.bin");
            // two leading bytes are skipped
            s.read();
            s.read();
            typeCount = s.read();
            // typeCount comes from a single read, so at most 255 types. A read of -1 at end of
            // stream makes this array size negative.
            frameData = new byte[typeCount * 6];
            s.read(frameData);
            s.close();
        } catch (Exception e) {
        }
    }

    public final void setActive(boolean b) {
        this.active = b;
    }

    public final boolean isActive() {
        return this.active;
    }

    public Sprite(int frameType, int columns, int rows) {
        // The static fields load once, so every frame-type sprite shares one sheet.
        if (sheet == null) {
            loadData();
        }
        this.setFrame(0);
        this.setPosition(0, 0);
        this.setActive(true);
        this.mode = 1;
        this.image = sheet;
        this.columns = columns;
        this.type = frameType;
        this.rows = rows;
        this.totalFrames = (columns * rows);
        // frameType must be below typeCount or these reads leave frameData's bounds.
        int data = frameType * 6;
        int frameW = frameData[data] & 255;
        int frameH = frameData[data + 1] & 255;
        // Offsets are stored low byte first and negated; bytes 0x10 0x00 give offsetX -16.
        this.offsetX = -(((frameData[data + 3] & 255) << 8) + (frameData[data + 2] & 255));
        this.offsetY = -(((frameData[data + 5] & 255) << 8) + (frameData[data + 4] & 255));
        // Cell size is the stored size split by the grid; a width of 64 over 4 columns gives
        // frameW 16.
        this.frameH = frameH / this.rows;
        this.frameW = frameW / this.columns;
        // The hit box starts 2 pixels in and is frameW - 2 wide, so it spans x from 2 to frameW.
        this.setHitBox(2, 2, this.frameW - 2, this.frameH - 2);
        this.setClipSize(this.frameW, this.frameH);
    }

    /**
     * A single column with one frame per row. Mode 0 selects the column-major drawing
     * path.
     */
    public Sprite(Image img, int rows) {
        this.setFrame(0);
        this.setPosition(0, 0);
        this.setActive(true);
        this.image = img;
        this.mode = 0;
        this.columns = 1;
        this.rows = rows;
        this.totalFrames = rows;
        this.measureFrames();
    }

    public Sprite(Image img, int columns, int rows) {
        this.setFrame(0);
        this.setPosition(0, 0);
        this.setActive(true);
        this.image = img;
        this.mode = 0;
        this.columns = columns;
        this.rows = rows;
        this.totalFrames = (columns * rows);
        this.measureFrames();
    }

    private void measureFrames() {
        int height = this.image.getHeight();
        int width = this.image.getWidth();
        this.frameH = height / this.rows;
        this.frameW = width / this.columns;
        this.setHitBox(2, 2, this.frameW - 2, this.frameH - 2);
        this.setClipSize(this.frameW, this.frameH);
        this.prev = null;
        this.next = null;
    }

    /**
     * The clip can be narrowed below a frame but never widened past it, so no neighbouring cell
     * shows.
     */
    public final void setClipSize(int w, int h) {
        if (w > this.frameW) {
            w = this.frameW;
        }
        this.clipW = w;
        if (h > this.frameH) {
            h = this.frameH;
        }
        this.clipH = h;
    }

    /**
     * The anchor is TOP | LEFT, so only the left and top branches of the helpers run here.
     */
    public final void draw(Graphics g, int x, int y) {
        if (this.mode == 0) {
            drawFrameRows(this.currentFrame, g, this.posX + x, this.posY + y, Graphics.TOP | Graphics.LEFT);
        } else {
            drawFrame(this.currentFrame, g, this.posX + x, this.posY + y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawFrame(int frame, Graphics g, int dx, int dy, int anchor) {
        try {
            int clipX, clipY, srcX, srcY;

            // Horizontal anchoring
            if ((anchor & Graphics.LEFT) != 0) {
                clipX = dx;
                // Column is frame % columns and row is frame / columns; with 4 columns frame 5 is
                // column 1, row 1, so the image shifts left by frameW and up by frameH.
                srcX = dx - (frame % this.columns) * this.frameW;
            } else { // RIGHT
                clipX = dx - this.frameW;
                srcX = dx - (frame % this.columns) * this.frameW;
            }

            // Vertical anchoring
            if ((anchor & Graphics.BOTTOM) != 0) {
                clipY = dy - this.frameH;
                srcY = dy + (this.rows - (frame / this.columns) - 1) * this.frameH;
            } else { // TOP
                clipY = dy;
                srcY = dy - (frame / this.columns) * this.frameH;
            }

            // Save and set clip
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            // Only the destination cell stays visible while the whole image is drawn; the offsets
            // then move the image but not this clip.
            g.setClip(clipX, clipY, this.clipW, this.clipH);

            // Draw the frame
            g.drawImage(this.image, srcX + this.offsetX, srcY + this.offsetY, anchor);

            // Restore clip
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        } catch (Exception e) {
        }
    }

    private void drawFrameRows(int frame, Graphics g, int dx, int dy, int anchor) {
        try {
            int clipX, clipY, srcX, srcY;
            // Parts of the cell left of or above 0 are cut from the clip, so dx -5 gives clipX 0
            // and a width of clipW - 5.
            int cutX = dx < 0 ? -dx : 0;
            int cutY = dy < 0 ? -dy : 0;

            // Horizontal anchoring
            if ((anchor & Graphics.LEFT) != 0) {
                clipX = dx + cutX;
                // Column is frame / rows and row is frame % rows; with 3 rows frame 4 is column 1,
                // row 1.
                srcX = dx - (frame / this.rows) * this.frameW;
            } else { // RIGHT
                clipX = dx - this.frameW;
                srcX = dx - (frame / this.rows) * this.frameW;
            }

            // Vertical anchoring
            if ((anchor & Graphics.BOTTOM) != 0) {
                clipY = dy - this.frameH;
                srcY = dy + (this.rows - (frame % this.rows) - 1) * this.frameH;
            } else { // TOP
                clipY = dy + cutY;
                srcY = dy - (frame % this.rows) * this.frameH;
            }

            // Save and set clip
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            g.setClip(clipX, clipY, this.clipW - cutX, this.clipH - cutY);

            // Draw the frame
            g.drawImage(this.image, srcX + this.offsetX, srcY + this.offsetY, anchor);

            // Restore clip
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        } catch (Exception e) {
        }
    }

    public final void setFrame(int frameIndex) {
        this.currentFrame = frameIndex;
    }

    public final int getFrame() {
        return this.currentFrame;
    }

    public final void nextFrame() {
        // The last frame, totalFrames - 1, is followed by 0.
        this.currentFrame = ((this.currentFrame + 1) % this.totalFrames);
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    public final void setHitBox(int x, int y, int width, int height) {
        this.hitX = x;
        this.hitY = y;
        this.hitW = width;
        this.hitH = height;
    }

    public final int getFramesX() {
        return this.frameW;
    }

    public final int getFramesY() {
        return this.frameH;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Edges are inclusive, so a box whose bottom equals the other's top still collides; the active
     * flag is not checked.
     */
    public final boolean collidesWith(Sprite other) {
        int topA = this.posY + this.hitY;
        int bottomA = topA + this.hitH;
        int topB = other.posY + other.hitY;

        if (bottomA < topB) {
            return false;
        }
        if (topA > (topB + other.hitH)) {
            return false;
        } else {
            int leftA = this.posX + this.hitX;
            int rightA = leftA + this.hitW;
            int leftB = other.posX + other.hitX;
            if (rightA < leftB) {
                return false;
            }
            if (leftA > (leftB + other.hitW)) {
                return false;
            } else {
                return true;
            }
        }
    }
}
