/*
 * Base for a board cell that keeps its kind, variant, flags, a timer, a pixel position and a grid
 * column and row; subclasses supply the drawing. cellToX and cellToY turn grid indices into the
 * pixel centre of a cell, e.g. with cellWidth 20, column 2 gives 60 + 40 + 10 = 110.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GridCell {

    protected byte kind;
    protected int stateTime;
    public byte variant;
    private byte flags;
    private int x;
    private int y;
    public int col;
    public int row;

    public GridCell() {
        this.kind = 0;
        this.stateTime = 0;
        this.variant = 0;
        this.flags = 0;
        this.x = 0;
        this.y = 0;
        this.col = 0;
        this.row = 0;
    }

    public abstract void draw(Graphics g, int row, int col, boolean animate);


    public static int cellToX(int cellX) {
        return 60 + cellX * GameState.cellWidth + (GameState.cellWidth / 2);
    }

    public static int cellToY(int cellY) {
        return 36 + cellY * GameState.cellHeight + (GameState.cellHeight / 2);
    }

    public final int getX() {
        return this.x;
    }

    public final void setX(int value) {
        this.x = value;
    }

    public final int getY() {
        return this.y;
    }

    public final void setY(int value) {
        this.y = value;
    }

    public final byte getFlags() {
        return this.flags;
    }

    /**
     * Changing the flags restarts stateTime from 0.
     */
    public final void setFlags(byte value) {
        this.flags = value;
        this.stateTime = 0;
    }

    public final byte getKind() {
        return this.kind;
    }
}
