import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu of up to 8 items, each cycling through up to 8 values. With no items it shows
 * word-wrapped text that scrolls instead.
 */
public class Menu {

    // Label/value data (8 entries each)
    private String[][] labels = new String[8][8];    // display strings for items and their values
    /**
     * Values are stored as bytes, so addItem and addOption keep only the low 8 bits of the int they
     * are given.
     */
    private byte[][]   values = new byte[8][8];      // value data per item/value pair
    /**
     * Fixed capacity of 8 items and 8 values per item; a ninth addItem or addOption throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte[] valueCounts = new byte[8];         // how many values each item has
    public byte[] valueIndex  = new byte[8];         // current selected value per item

    // Item counts
    public int itemCount;

    // Layout and state
    private int selectedIndex = 0;
    public int animationPhase;
    public int frameCount;
    public int textX = 40;
    public int topY  = 0;
    int lineHeight = 12;

    // Colors
    public int backColor;
    public int normalColor;
    public int highlightColor;

    // Dimensions
    private int width;
    private int height;

    // Fonts
    private Font normalFont;
    private Font activeFont;

    // State flags
    public boolean dirty;
    public boolean centered;
    int scrollY;
    public boolean enabled = true;
    public Image background;

    // Title / content height
    private String title;
    int contentHeight;

    // Text content
    private String text;

    // Arrow sprites
    private Sprite leftArrow;    // left arrow sprite
    private Sprite rightArrow;   // right arrow sprite

    // Timeout
    int timeoutFrames;

    // ---- Timeout ----

    public final boolean hasPending() {
        // A timeout of 0 means the menu never times out; otherwise it times out only once
        // frameCount is strictly greater.
        return timeoutFrames != 0 && frameCount > timeoutFrames;
    }

    public final void setTimeout(int frames) {
        timeoutFrames = frames;
    }

    // ---- Centered ----

    public final void setCentered() {
        centered = true;
    }

    public final void clearCentered() {
        centered = false;
    }

    // ---- Builder / setup ----

    /**
     * Creates a menu showing the given text, with the given arrow sprites and size.
     */
    public Menu(String text, Sprite leftSprite, Sprite rightSprite, int width, int height) {
        init(text, leftSprite, rightSprite, width, height);
    }

    /**
     * Creates a menu with a title string; the line height follows the normal font.
     */
    public Menu(String title, String text, Sprite leftSprite, Sprite rightSprite, int width, int height) {
        init(text, leftSprite, rightSprite, width, height);
        this.title = title;
        // Must come after init, which resets lineHeight to 0 and title to null.
        lineHeight = normalFont.getHeight();
    }

    public final void init(String text, Sprite leftSprite, Sprite rightSprite, int width, int height) {
        this.text      = text;
        this.leftArrow = leftSprite;
        this.rightArrow  = rightSprite;
        this.selectedIndex  = 0;
        this.backColor      = 0;
        this.normalColor    = 0xFFFFFF;
        this.highlightColor = 0x00FF00;
        this.dirty  = true;
        this.width  = width;
        this.height = height;
        this.normalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // paint draws item labels in this font.
        this.activeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
        // 0 makes drawEntering and drawList fall back to the current font height for each row.
        this.lineHeight = 0;
        this.topY = 0;
        this.title = null;
        clearCentered();
        this.scrollY    = 0;
        this.animationPhase = 0;
        this.frameCount = 0;
        this.itemCount  = 0;
        this.timeoutFrames = 0;
        this.background = null;
        // Reset value counts and selected values
        for (int i = 0; i < 8; i++) {
            this.valueCounts[i] = 0;
            this.valueIndex[i]  = 0;
        }
    }

    public final void addItem(String label, int value) {
        if (label.length() == 1 && label.charAt(0) == '#') {
            return; // a lone "#" adds no item
        }
        // Every added item starts with one value, so valueCounts is never 0 for an item and
        // nextValue cannot divide by zero.
        valueCounts[itemCount] = 1;
        valueIndex[itemCount]  = 0;
        values[itemCount][0]   = (byte) value;
        labels[itemCount][0]   = label;
        itemCount++;
    }

    public final void addOption(String label, int value) {
        // Attaches to the most recently added item; calling this before any addItem uses index -1
        // and throws.
        int idx = itemCount - 1;
        byte count = valueCounts[idx];
        values[idx][count]  = (byte) value;
        labels[idx][count]  = label;
        valueCounts[idx]++;
    }

    // ---- Value navigation ----

    public final int nextValue() {
        if (itemCount == 0) {
            return -1;
        }
        int i = selectedIndex;
        int v = valueIndex[i];
        // Wraps forward; with 3 values, index 2 goes to 0.
        valueIndex[i] = (byte)((v + 1) % valueCounts[i]);
        return values[selectedIndex][valueIndex[selectedIndex]];
    }

    public final int previousValue() {
        if (itemCount == 0) {
            return -1;
        }
        int i = selectedIndex;
        int v = valueIndex[i] - 1;
        if (v < 0) {
            // Wraps backward from the first value to the last.
            v = valueCounts[i] - 1;
        }
        valueIndex[i] = (byte) v;
        return values[selectedIndex][valueIndex[selectedIndex]];
    }

    public final int actionAt(int itemIdx) {
        // Only the upper bound is checked; a negative index throws.
        if (itemIdx >= itemCount) {
            return -1;
        }
        return values[itemIdx][valueIndex[itemIdx]];
    }

    // ---- Item navigation ----

    public final int previousItem() {
        if (itemCount == 0) {
            // With no items, up and down scroll the text by one font height and set dirty so paint
            // redraws it.
            if (scrollY > 0) {
                dirty   = true;
                scrollY -= normalFont.getHeight();
            }
            return -1;
        }
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = itemCount - 1;
        }
        return values[selectedIndex][valueIndex[selectedIndex]];
    }

    public final int nextItem() {
        if (itemCount == 0) {
            // Scrolling stops once scrollY reaches contentHeight - height + lineHeight.
            // contentHeight is set by drawText, so it is 0 until the text has been drawn once.
            if (scrollY < contentHeight - height + lineHeight) {
                dirty   = true;
                scrollY += normalFont.getHeight();
            }
            return -1;
        }
        selectedIndex++;
        // Wraps from the last item back to 0.
        selectedIndex %= itemCount;
        return values[selectedIndex][valueIndex[selectedIndex]];
    }

    public final int currentValue() {
        if (itemCount == 0) {
            return -1;
        }
        return values[selectedIndex][valueIndex[selectedIndex]];
    }

    // ---- Text drawing (word-wrap, used when itemCount == 0) ----

    /**
     * Renders the text into the Graphics context, word-wrapping at width.
     * Optionally draws the title centered in green above it.
     */
    public final void drawText(Graphics g) {
        String myText = this.text;
        Font previousFont = g.getFont();
        int lineIndex = -1;

        // Width allocation buffers (sized based on character count)
        int spaceWidth = this.normalFont.charWidth(' ');
        char[] chars   = myText.toCharArray();
        int charCount  = myText.length();
        // Worst-case line count, as if every character were as wide as 'W'. Any two lines in a row
        // are wider together than width, so there are at most twice as many lines as widths of
        // text, plus 2. With 50 chars, 'W' 10 px and width 100, that gives 12.
        int maxLines   = (2 * charCount * this.normalFont.charWidth('W')) / width + 2;
        int[] lineStarts = new int[maxLines];
        // One shorter than lineStarts, because lineStarts[i + 1] marks where line i ends.
        int[] lineWidths = new int[lineStarts.length - 1];
        // lineStarts[i] holds the index just before line i begins, so substring(lineStarts[i] + 1,
        // ...) starts the first line at 0.
        lineStarts[0]    = -1;
        int wordWidth    = 0;

        // Word-wrap loop over the characters
        for (int x = 0; x < charCount; x++) {
            if (chars[x] != ' ') {
                wordWidth += this.normalFont.charWidth(chars[x]);
            }
            // A word ends at a space or at the last character.
            if (x == charCount - 1 || chars[x] == ' ') {
                // The word joins the current line, with a space, if it still fits in width;
                // otherwise it starts a new line. lineIndex -1 forces a new line for the first
                // word.
                if (lineIndex != -1 && lineWidths[lineIndex] + wordWidth + spaceWidth <= width) {
                    lineWidths[lineIndex] += spaceWidth;
                } else {
                    lineIndex++;
                }
                lineWidths[lineIndex] += wordWidth;
                // For the last word x + 1 keeps the final character; otherwise x is the space
                // index, which the substring excludes.
                lineStarts[lineIndex + 1] = (x == charCount - 1) ? x + 1
                : x;
                wordWidth = 0;
            }
        }

        String line = null;
        int lineH = this.normalFont.getHeight();
        g.setFont(this.normalFont);

        // Draw title if present
        if (title != null) {
            g.setColor(0x00FF00);
            g.drawString(title, (width - this.normalFont.stringWidth(title)) / 2, 0, Graphics.TOP | Graphics.LEFT);
            // Restricts later drawing to the area below the title row.
            g.setClip(0, lineHeight, width, height - lineHeight);
        }

        // Draw word-wrapped lines
        g.setColor(this.normalColor);
        for (int i = 0; i <= lineIndex; i++) {
            if (centered) {
                line = myText.substring(lineStarts[i] + 1, lineStarts[i + 1]);
                // Centered lines start below the title row too; every line is spaced lineH + 1
                // pixels apart.
                g.drawString(line, (width - lineWidths[i]) >> 1, lineHeight + i * (lineH + 1) - scrollY, Graphics.TOP | Graphics.LEFT);
            } else {
                line = myText.substring(lineStarts[i] + 1, lineStarts[i + 1]);
                g.drawString(line, 0, lineHeight + i * (lineH + 1) - scrollY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Counts one line more than was drawn; with lineIndex 2 and lineH 12 this gives 48.
        // nextItem uses it to limit scrolling.
        contentHeight = (lineIndex + 2) * lineH;
        g.setFont(previousFont);
    }

    // ---- Rendering ----

    public final void useNormalFont() {
        activeFont = normalFont;
    }

    public final void resetHighlight() {
        highlightColor = normalColor;
    }

    /**
     * Main paint entry point.
     * Handles both text mode (no items) and menu mode (itemCount > 0).
     */
    public final void draw(Graphics g) {
        // Counts every paint call; it drives the slide-in animation and hasPending.
        frameCount++;
        if (itemCount == 0) {
            // Text mode: render word-wrapped text when dirty
            if (dirty) {
                g.setColor(backColor);
                if (background != null) {
                    g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.fillRect(0, 0, width, height);
                }
                drawText(g);
                dirty = false;
            }
            return;
        }
        // Menu mode: draw background
        g.setColor(backColor);
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            g.fillRect(0, 0, width, height);
        }
        // Save and set active font
        Font previousFont = g.getFont();
        g.setFont(activeFont);
        // Phase 0 slides the items in and phase 1 shows the static list. Any other phase draws
        // only the background.
        switch (animationPhase) {
            case 0:
                drawEntering(g);
                break;
            case 1:
                drawList(g);
                break;
        }
        g.setFont(previousFont);
    }

    // ---- Internal rendering helpers ----

    /**
     * Returns the display label for the currently selected value of an item.
     */
    private final String labelAt(int itemIdx) {
        return labels[itemIdx][valueIndex[itemIdx]];
    }

    /**
     * Draws the title centered in green and sets a clip region below it.
     * Called only inside drawList().
     */
    private void drawTitle(Graphics g) {
        if (title != null) {
            g.setColor(0x00FF00);
            g.drawString(title, (width - normalFont.stringWidth(title)) / 2, 0,
                    Graphics.TOP | Graphics.LEFT);
            g.setClip(0, lineHeight, width, height - lineHeight);
        }
    }

    private void drawEntering(Graphics g) {
        Font myFont = g.getFont();
        int itemH;
        if (lineHeight != 0) {
            itemH = lineHeight;
        } else {
            itemH = g.getFont().getHeight();
        }
        int startY;
        if (topY != 0) {
            startY = topY;
        } else {
            // Centers the block vertically; height 160 with 4 rows of 12 gives 56. A nonzero topY
            // overrides this.
            startY = (height - itemCount * itemH) / 2;
        }
        int moving = 0;
        for (int i = 0; i < itemCount; i++) {
            int ref = valueIndex[i];
            g.setColor(normalColor);
            int strW = myFont.stringWidth(labels[i][ref]);
            int targetX;
            // Even items slide in from the left at 8 px per frame and odd items from the right at
            // 16 px per frame. Each is delayed 8 px per index and clamped at textX.
            if (i % 2 == 0) {
                targetX = Math.min(-strW - i * 8 + frameCount * 8, textX);
            } else {
                targetX = Math.max(width + i * 8 - frameCount * 2 * 8, textX);
            }
            if (targetX != textX) {
                moving++;
            }
            g.drawString(labels[i][ref], targetX, startY + i * itemH,
                    Graphics.TOP | Graphics.LEFT);
        }
        if (moving == 0) {
            // Once every label rests at textX, the next paint draws the static list instead.
            animationPhase = 1;
        }
    }

    /**
     * Draws the static menu state: title, item labels, and selection arrows.
     * Called only when animationPhase == 1.
     */
    private void drawList(Graphics g) {
        Font myFont = g.getFont();
        int itemH;
        if (lineHeight != 0) {
            itemH = lineHeight;
        } else {
            itemH = g.getFont().getHeight();
        }
        drawTitle(g);
        int startY;
        if (topY != 0) {
            startY = topY;
        } else {
            startY = (height - itemCount * itemH) / 2;
        }
        for (int i = 0; i < itemCount; i++) {
            if (selectedIndex == i) {
                g.setColor(highlightColor);
            } else {
                g.setColor(normalColor);
            }
            int ref = valueIndex[i];
            if (centered) {
                int strW = myFont.stringWidth(labels[i][ref]);
                g.drawString(labels[i][ref], (width - strW) / 2, startY + i * itemH,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(labels[i][ref], textX, startY + i * itemH,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        // Advance the arrows and draw them beside the current item
        if (leftArrow != null) {
            // Arrows advance one frame per drawList call, which is once per paint while in phase
            // 1.
            leftArrow.nextFrame();
        }
        if (rightArrow != null) {
            rightArrow.nextFrame();
        }
        Sprite selectedArrow;
        // An item with several values gets the left arrow before its label and the right arrow
        // after it. A single-value item gets only the right arrow, placed before the label.
        if (valueCounts[selectedIndex] > 1) {
            int strW = myFont.stringWidth(labelAt(selectedIndex));
            selectedArrow = leftArrow;
            if (rightArrow != null) {
                // Placed at textX + strW even when centered is set. It is lowered by half of itemH
                // minus getFramesY().
                rightArrow.draw(g, textX + strW,
                        startY + itemH * selectedIndex + (itemH - rightArrow.getFramesY()) / 2);
            }
        } else {
            selectedArrow = rightArrow;
        }
        if (selectedArrow != null) {
            selectedArrow.draw(g,
                    textX - selectedArrow.getFramesX(),
                    startY + itemH * selectedIndex + (itemH - selectedArrow.getFramesY()) / 2);
        }
    }
}
