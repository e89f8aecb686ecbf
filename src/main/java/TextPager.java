/*
 * Wraps a string into lines that fit a width and paints them in a clipped box, with line-by-line
 * scrolling and an optional reveal animation. layout does the wrapping and works out how far
 * scrolling may go. In mode 0, paint draws every line from firstLine on. In modes 1 and 2, each
 * paint call widens a reveal window held in curLineWidth and curLineHeight until the box is full.
 * Scroll calls only move firstLine and set dirty; paint clears dirty and restores the caller's
 * clip. Nothing is painted until layout has set the text.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
    private int x;
    private int y;
    private int width;
    private int height;
    private String text;
    /**
     * Index of the top visible line.
     */
    private int firstLine = 0;
    /**
     * After layout, this is the index of the last line, one less than the line count.
     */
    private int lineCount;
    private int lineSpacing;
    private Vector lines;
    private int lineHeight;
    /**
     * Largest firstLine that still fills the box, never below 0.
     */
    private int maxFirstLine = 0;
    private boolean dirty = false;
    private Font font;
    private int color;
    private int align = 0;
    /**
     * 0 paints all lines at once; 1 and 2 reveal them step by step.
     */
    private byte mode = 0;
    private boolean flag = false;
    /**
     * Reveal progress: curLineHeight is the y offset of the row being revealed, and curLineWidth
     * is how much of its width is uncovered.
     */
    private int curLineWidth = 0;
    private int curLineHeight = 0;

    public final void scrollDown() {
        switch (this.mode) {
            case 1:
            case 2:
                if (!this.isAtEnd()) {
                    ++this.firstLine;
                    this.dirty = true;
                }

                // While dirty, the current row's reveal restarts from width 0, and a negative
                // curLineHeight is clamped to 0.
                if (this.dirty) {
                    if (this.curLineHeight < 0) {
                        this.curLineHeight = 0;
                    }

                    this.curLineWidth = 0;
                    return;
                }
                break;
            default:
                if (!this.isAtEnd()) {
                    ++this.firstLine;
                    this.dirty = true;
                }

                return;
        }
    }

    public final void scrollUp() {
        if (this.canScrollUp()) {
            --this.firstLine;
            this.dirty = true;
        }
    }

    public final boolean canScrollUp() {
        return this.firstLine > 0;
    }

    public final boolean canScrollDown() {
        return !this.isAtEnd();
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setColor(int newColor) {
        this.color = newColor;
    }

    public final void reset() {
        this.text = null;
        this.lines = null;
        this.mode = 0;
        this.curLineWidth = 0;
        this.curLineHeight = 0;
    }

    public final Vector layout(String text, Font f, int x, int y, int width, int height, int limit) {
        this.reset();
        this.text = text;
        this.firstLine = 0;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.lineSpacing = 0;
        this.font = f;
        this.lineHeight = f.getHeight();
        this.lineCount = 0;
        this.lines = new Vector(5, 2);
        int startIndex = 0;

        for (int i = 0; i < this.text.length(); ++i) {
            char currentChar;
            // A line ends at '\n', which is dropped, or when the text up to and including this
            // char reaches the width, in which case the char starts the next line. At width 30
            // with 10 px chars, "abcd" gives "ab" and "cd".
            if ((currentChar = this.text.charAt(i)) == '\n' || f.stringWidth(this.text.substring(startIndex, i + 1)) >= this.width) {
                this.lines.addElement(this.text.substring(startIndex, i));
                if (currentChar == '\n') {
                    startIndex = i + 1;
                } else {
                    startIndex = i;
                }

                ++this.lineCount;
            }

            if (i == this.text.length() - 1) {
                // The last char flushes the rest; text ending in '\n' adds an empty last line.
                // Empty text adds no lines.
                this.lines.addElement(this.text.substring(startIndex, i + 1));
                ++this.lineCount;
            }
        }

        // Turns the count into a last index, so empty text gives -1.
        --this.lineCount;
        this.maxFirstLine = this.lineCount - height / (this.lineHeight + this.lineSpacing) + 1;
        if (this.maxFirstLine < 0) {
            this.maxFirstLine = 0;
        }

        return this.lines;
    }

    public final void paint(Graphics graphics) {
        if (this.text == null) {
            return;
        }

        // The caller's clip is saved so it can be restored after this paint's own clips.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        switch (this.mode) {
            case 1:
            case 2:
                int i = this.firstLine;
                if (this.curLineWidth == this.width && this.curLineHeight == this.height) {
                    this.paintAll(graphics);
                } else if (this.curLineHeight != this.height && this.curLineHeight != 0) {
                    graphics.setClip(this.x, this.y, this.width, this.curLineHeight);
                    graphics.setColor(this.color);
                    graphics.setFont(this.font);

                    for (i = this.firstLine; i < this.lines.size() && (i - this.firstLine) * (this.lineHeight + this.lineSpacing) < this.curLineHeight; ++i) {
                        this.drawLine(graphics, (String) this.lines.elementAt(i), i);
                    }
                }

                int step;
                if (this.mode == 1) {
                    // Mode 1 advances by the width of a fixed two-char string per call; mode 2
                    // uses the full width, so a row appears in one call.
                    step = this.font.stringWidth("\ufffd\ufffd");
                } else {
                    step = this.width;
                }

                // Row i is the first row not yet fully shown. The clip uses the width from before
                // this call's step, so the first call for a row shows none of it.
                if (this.curLineWidth != this.width && i < this.lines.size()) {
                    int remaining = this.height - this.curLineHeight;
                    // The clip is at least one line tall, even near the bottom of the box.
                    graphics.setClip(this.x, this.y + this.curLineHeight, this.curLineWidth, remaining < this.lineHeight ? this.lineHeight : remaining);
                    graphics.setColor(this.color);
                    graphics.setFont(this.font);
                    String line = (String) this.lines.elementAt(i);
                    switch (this.align) {
                        case 1:
                            graphics.drawString(line, this.x + this.width, this.y + this.curLineHeight, 24);
                            break;
                        case 2:
                            graphics.drawString(line, this.x + (this.width >> 1), this.y + this.curLineHeight, 17);
                            break;
                        default:
                            graphics.drawString(line, this.x, this.y + this.curLineHeight, 0);
                    }

                    this.curLineWidth += step;
                    if (this.curLineWidth >= this.width) {
                        // At the last line, or when no room is left for another row, the reveal
                        // jumps to fully shown. With line height 12 and height 40, offset 12 moves
                        // to 24 (12 + 24 ≤ 40), but at 24 the box is marked full.
                        if (i + 1 == this.lines.size()) {
                            this.curLineWidth = this.width;
                            this.curLineHeight = this.height;
                        } else if (this.curLineHeight + (this.lineHeight + this.lineSpacing << 1) <= this.height) {
                            this.curLineHeight += this.lineHeight + this.lineSpacing;
                            this.curLineWidth = 0;
                        } else {
                            this.curLineWidth = this.width;
                            this.curLineHeight = this.height;
                        }
                    }
                }
                break;
            default:
                this.paintAll(graphics);
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
        // Any paint clears dirty, whatever it drew.
        this.dirty = false;
    }

    private void paintAll(Graphics graphics) {
        graphics.setClip(this.x, this.y, this.width, this.height);
        graphics.setColor(this.color);
        graphics.setFont(this.font);

        for (int i = this.firstLine; i < this.lines.size(); ++i) {
            this.drawLine(graphics, (String) this.lines.elementAt(i), i);
        }

    }

    public final void setPosition(int newX, int newY) {
        this.x = newX;
        this.y = newY;
    }

    private void drawLine(Graphics g, String line, int lineIndex) {
        switch (this.align) {
            case 1:
                // Rows are placed from firstLine down: with firstLine 2, index 4 and line height
                // 12, the row is drawn at y + 24. Anchor 24 is TOP|RIGHT, 17 is TOP|HCENTER and 0
                // is the default top-left.
                g.drawString(line, this.x + this.width, this.y + (lineIndex - this.firstLine) * (this.lineHeight + this.lineSpacing), 24);
                break;
            case 2:
                g.drawString(line, this.x + (this.width >> 1), this.y + (lineIndex - this.firstLine) * (this.lineHeight + this.lineSpacing), 17);
                break;
            default:
                g.drawString(line, this.x, this.y + (lineIndex - this.firstLine) * (this.lineHeight + this.lineSpacing), 0);
        }

    }

    public final void startAnimating(byte style) {
        // Style is not read; this always selects mode 2 and restarts the reveal from the top-left.
        this.mode = 2;
        this.curLineWidth = 0;
        this.curLineHeight = 0;
    }

    private boolean isAtEnd() {
        // Either bound stops scrolling, so short text that fits the box cannot scroll at all.
        return this.firstLine >= this.lineCount || this.firstLine >= this.maxFirstLine;
    }

    public final void setAlignCenter(int alignment) {
        // The argument is not read; alignment is always set to centre (2).
        this.align = 2;
    }
}
