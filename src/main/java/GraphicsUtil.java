/*
 * Thin wrappers over Graphics.drawRegion that always draw without a transform; drawImageAt draws a
 * whole image anchored at the given point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    public static void drawRegion(Graphics g, Image src, int x_src, int y_src, int width, int height,
                                  int transform, int x_dest, int y_dest, int anchor) {
        g.drawRegion(src, x_src, y_src, width, height, 0, x_dest, y_dest, anchor);
    }

    public static void drawImageAt(Graphics g, Image img, int x_dest, int y_dest, int anchor) {

        g.drawRegion(img, 0, 0, img.getWidth(),
                img.getHeight(), 0, x_dest, y_dest, anchor);
    }
}
