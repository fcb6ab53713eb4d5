/*
 * Keeps sprites in a doubly linked chain through their own next and prev fields and draws the
 * active ones in insertion order, so later sprites paint over earlier ones. count tracks
 * additions, and nothing here unlinks a sprite.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteList {

    ListItem head;
    ListItem tail;
    int count;
    boolean dirty = false;

    public SpriteList() {
        this.count = 0;
        setDirty(false);
        tail = null;
        head = null;
    }

    public final void setDirty(boolean b) {
        this.dirty = b;
    }

    public final void add(ListItem sprite) {
        if (sprite == null) {
            return;
        }
        // Items are cast to Sprite, so any other ListItem throws ClassCastException here.
        Sprite s = (Sprite) sprite;
        s.prev = (Sprite) tail;
        if (this.tail != null) {
            ((Sprite) this.tail).next = s; // link previous tail to current sprite
        }
        s.next = null;
        if (this.head == null) {
            this.head = sprite;
        }
        this.tail = sprite;
        this.count++;
    }

    private void onUpdate() {
    }

    /**
     * The offsets are added to every sprite's own position.
     */
    public final void drawAll(Graphics g, int offsetx, int offsety) {
        if (this.dirty) {
            this.onUpdate();
        }
        Sprite current = (Sprite) head;
        while (current != null) {
            if (current.isActive()) {
                current.draw(g, offsetx, offsety);
            }
            current = current.next;
        }
    }
}
