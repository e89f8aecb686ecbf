/*
 * Draws one grid cell of the board from the /pty.png sheet and its overlays, and animates the
 * cell's slide into place. draw places the cell at cellToX(gridY), cellToY(gridX) plus the pixel
 * offsets from getX and getY, and skips drawing outside the board area that starts at 60, 36. It
 * picks the picture by kind and by getFlags, then halves the offsets. stateTime counts draws. It
 * drives the two-row alternation in the sheet, the six-frame selection overlay and the clear
 * effect; the clear effect moves the cell to flag 3, after which nothing is drawn. create maps a
 * requested kind to the stored kind and sheet column.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tile extends GridCell {

    private Tile(byte kind, byte variant) {
        this.kind = kind;
        this.variant = variant;
    }

    public final void draw(Graphics graphics, int gridX, int gridY, boolean animate) {
        // 边界检查（确保在绘制区域内）
        if (cellToX(gridY) + this.getX() >= 60 && 
            cellToX(gridY) + this.getX() <= 60 + cellToX(7) && 
            cellToY(gridX) + this.getY() >= 36 && 
            cellToY(gridX) + this.getY() <= cellToY(7) + 36) {
            
            // Kinds 0 and 7 share one drawing path. Kinds other than 0, 1, 7 and 8 draw nothing,
            // and create makes only those four.
            switch (this.kind) {
                case 0:
                case 7:
                    switch (this.getFlags()) {
                        // Flag 1 alternates the sheet row every three stateTime steps: 0 to 2 give
                        // row 0 and 3 to 5 give row 1. The counter advances only while the cell is
                        // still, and it wraps at 6, so the row and the overlay frame stay in step.
                        case 1: // 选中状态
                            // 绘制单元格（两帧交替）
                            GraphicsUtil.drawRegion(graphics, 
                                ResourceLoader.loadImage("/pty.png"), 
                                this.variant * GameState.tileWidth, 
                                this.stateTime / 3 % 2 * GameState.tileHeight, 
                                GameState.tileWidth, 
                                GameState.tileHeight, 
                                0, 
                                cellToX(gridY) + this.getX(), 
                                cellToY(gridX) + this.getY(), 
                                3
                            );
                            // 单元格停止移动时，绘制选中框动画（6帧循环）
                            if (this.getX() == 0 && this.getY() == 0) {
                                // Overlay frames are sixths of /selected.png, drawn at the cell
                                // position without offset. For example, stateTime 4 draws tile row
                                // 1, then advances to 5 and shows overlay frame 5.
                                Image imgEffect = ResourceLoader.loadImage("/selected.png");
                                this.stateTime++;
                                if (this.stateTime >= 6) {
                                    this.stateTime = 0;
                                }
                                GraphicsUtil.drawRegion(graphics, imgEffect, 
                                    imgEffect.getWidth() / 6 * this.stateTime, 
                                    0, 
                                    imgEffect.getWidth() / 6, 
                                    imgEffect.getHeight(), 
                                    0,       
                                    cellToX(gridY), 
                                    cellToY(gridX),
                                    3
                                );
                            }
                            break;
                        // Flag 2 plays /clear.png, split into thirds, once the cell has stopped.
                        // The counter is raised before drawing: starting from 0 it shows frame 1,
                        // then frame 2 while switching to flag 3, which draws nothing.
                        case 2: // 消除动画，播放完后转为状态3
                            if (this.getX() == 0 && this.getY() == 0) {
                                Image effectImg = ResourceLoader.loadImage("/clear.png");
                                this.stateTime++;
                                if (this.stateTime >= 2) {
                                    this.setFlags((byte)3);
                                }
                                GraphicsUtil.drawRegion(graphics, effectImg, effectImg.getWidth() / 3 * this.stateTime, 0, effectImg.getWidth() / 3, effectImg.getHeight(), 0, cellToX(gridY), cellToY(gridX), 3);
                            }
                            break;
                        case 3:
                            break;
                        default:
                            // For other flags, the rows alternate and the counter advances only
                            // when animate is true. Otherwise row 0 is shown and the counter
                            // holds.
                            GraphicsUtil.drawRegion(
                                graphics, 
                                ResourceLoader.loadImage("/pty.png"), 
                                this.variant * GameState.tileHeight, 
                                animate ? this.stateTime / 3 % 2 * GameState.tileHeight : 0, 
                                GameState.tileWidth, 
                                GameState.tileHeight,      
                                0, 
                                cellToX(gridY) + this.getX(), 
                                cellToY(gridX) + this.getY(), 
                                3
                            );
                            if (animate) {
                                ++this.stateTime;
                            }
                            break;
                    }
                    break;
                    
                // Kind 1 ignores animate and counts every draw for any flag other than 2 and 3.
                case 1: // 始终播放两帧交替动画
                    switch (this.getFlags()) {
                        case 2:
                            if (this.getX() == 0 && this.getY() == 0) {
                                Image effectImg = ResourceLoader.loadImage("/clear.png");
                                this.stateTime++;
                                if (this.stateTime >= 2) {
                                    this.setFlags((byte)3);
                                }
                                GraphicsUtil.drawRegion(graphics, effectImg, effectImg.getWidth() / 3 * this.stateTime, 0, effectImg.getWidth() / 3, effectImg.getHeight(), 0, cellToX(gridY), cellToY(gridX), 3);
                            }
                            break;
                        case 3:
                            break;
                        default:
                            GraphicsUtil.drawRegion(graphics, ResourceLoader.loadImage("/pty.png"), this.variant * GameState.tileHeight, this.stateTime / 3 % 2 * GameState.tileHeight, GameState.tileWidth, GameState.tileHeight,0, cellToX(gridY) + this.getX(), cellToY(gridX) + this.getY(), 3);
                            ++this.stateTime;
                    }
                    break;
                    
                // Kind 8 never animates: flag 4 picks sheet row 1, flag 2 plays the clear effect,
                // and any other flag shows row 0.
                case 8: // 状态4时绘制第二行图块
                    if (this.getFlags() == 4) {
                        GraphicsUtil.drawRegion(graphics, ResourceLoader.loadImage("/pty.png"), this.variant * GameState.tileWidth, GameState.tileHeight, GameState.tileWidth, GameState.tileHeight,0, cellToX(gridY) + this.getX(), cellToY(gridX) + this.getY(), 3);
                    } else {
                        if (this.getFlags() == 2) {
                            if (this.getX() == 0 && this.getY() == 0) {
                                Image effectImg = ResourceLoader.loadImage("/clear.png");
                                this.stateTime++;
                                if (this.stateTime >= 2) {
                                    this.setFlags((byte)3);
                                }
                                GraphicsUtil.drawRegion(graphics, effectImg, effectImg.getWidth() / 3 * this.stateTime, 0, effectImg.getWidth() / 3, effectImg.getHeight(), 0, cellToX(gridY), cellToY(gridX), 3);
                            }
                        } else {
                            GraphicsUtil.drawRegion(graphics, ResourceLoader.loadImage("/pty.png"), this.variant * GameState.tileWidth, 0, GameState.tileWidth, GameState.tileHeight, 0, cellToX(gridY) + this.getX(), cellToY(gridX) + this.getY(), 3);
                        }
                    }
            }
        }
        
        // 偏移量逐帧减半，实现移动动画
        if (this.getX() != 0) {
            // This runs even when the cell lies outside the board area, so the offsets shrink on
            // every draw. For example, 48 becomes 24, 12, 6, then 0, because any magnitude up to 7
            // snaps to 0; -20 goes to -10, -5, then 0.
            if (Math.abs(this.getX()) <= 7) {
                this.setX(0);
            } else {
                this.setX(this.getX() / 2);
            }
        }
        
        if (this.getY() != 0) {
            if (Math.abs(this.getY()) <= 7) {
                this.setY(0);
            } else {
                this.setY(this.getY() / 2);
            }
        }
    }

    /**
     * Kinds 7 and 8 get fixed variants 16 and 15 whatever variant is passed. Kind 1 keeps the
     * variant. Any other kind becomes kind 0 with variant + 8; for example, create(3, 2) gives
     * kind 0, variant 10.
     */
    public static Tile create(int kind, int variant) {
        switch (kind) {
            case 1:
                return new Tile((byte)1, (byte)variant);
            case 7:
                return new Tile((byte)7, (byte)16);
            case 8:
                return new Tile((byte)8, (byte)15);
            default:
                return new Tile((byte)0, (byte)(variant + 8));
        }
    }
}
