/*
 * Draws menu parts from images that are fetched through ResourceLoader on every call. These are a
 * bottom bar with optional left and right buttons, a title background with one of four title
 * strips, a tiled background, and numbers cut from a digit sheet. The byte constants choose which
 * 13-pixel label row of bword.png a button shows, and NO_VALUE hides that button.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//-------------------------------------------------------------------------------------//
/******************************* MENU UI *********************************************/
//------------------------------------------------------------------------------------//
public final class MenuRenderer {
	public static byte NO_VALUE = -1;
	public static byte VALUE_0 = 0, VALUE_1 = 1, VALUE_2 = 2, VALUE_3 = 3, VALUE_4 = 4, VALUE_5 = 5, VALUE_6 = 6, VALUE_7 = 7;
	/**
	 * Several names share a value, so BACK and LABEL_DIALOG_RIGHT both select label row 1.
	 */
	public static byte OK = VALUE_0, BACK = VALUE_1, MENU = VALUE_2, UP = VALUE_4, LABEL_DIALOG_RIGHT = VALUE_1, LABEL_STORY_LEFT = VALUE_4, LABEL_STORY_RIGHT = VALUE_6;

	/**
	 * Draw selection bars
	 */
	public static void drawChoiceBar(Graphics g, int leftValue, int rightValue) {
		int screenH = GameConfig.getInstance().getHeight();
		int screenW = GameConfig.getInstance().getWidth();
		Image backbgd = ResourceLoader.loadImage("/bar.png");
		GraphicsUtil.drawImageAt(g, backbgd, 0, screenH, Graphics.BOTTOM
				| Graphics.LEFT);
		Image arrowF = ResourceLoader.loadImage("/button.png");
		if (leftValue != NO_VALUE) {
			GraphicsUtil.drawImageAt(g, arrowF, 0, screenH, Graphics.BOTTOM
					| Graphics.LEFT);
			// The label row starts at 13 * leftValue, so BACK (1) reads pixels 13 to 25 of
			// bword.png. The label is centred half a button width from the left edge, 2 pixels
			// above the bottom.
			GraphicsUtil.drawRegion(g, ResourceLoader.loadImage("/bword.png"), 0, 13 * leftValue, 25, 13, 0,
					arrowF.getWidth() >> 1, screenH - 2, Graphics.BOTTOM
							| Graphics.HCENTER);
		}
		if (rightValue != NO_VALUE) {
			GraphicsUtil.drawImageAt(g, arrowF, screenW, screenH,
					Graphics.BOTTOM | Graphics.RIGHT);
			// This mirrors the left button: it is anchored at the right edge, with its label
			// centred half a button width in from the right.
			GraphicsUtil.drawRegion(g, ResourceLoader.loadImage("/bword.png"), 0, 13 * rightValue, 25, 13, 0,
					screenW - (arrowF.getWidth() >> 1), screenH - 2,
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Draw the background and, unless index is -1, the title strip at the given index
	 */
	public static void drawTitle(Graphics g, int index) {
		Image backbgd = ResourceLoader.loadImage("/titlebg.png");
		GraphicsUtil.drawImageAt(g, backbgd, 0, 0, 0);
		if (index != -1) {
			Image regionImage = ResourceLoader.loadImage("/an.png");
			GraphicsUtil.drawImageAt(g, regionImage,
					GameConfig.getInstance().getWidth() >> 1, 15, Graphics.VCENTER
							| Graphics.HCENTER);
			regionImage = ResourceLoader.loadImage("/title.png");
			int w = regionImage.getWidth();
			// The title sheet is split into four equal rows. For a 100-pixel-tall sheet and index
			// 2, the strip is 25 pixels high and starts at y=50.
			int srcH = regionImage.getHeight() / 4;
			int srcY = srcH * index;
			GraphicsUtil.drawRegion(g, regionImage, 0, srcY, w, srcH, 0,
					GameConfig.getInstance().getWidth() >> 1, 17, Graphics.VCENTER
							| Graphics.HCENTER);
		}
	}

	/**
	 * Draw image background
	 */
	public static void drawBackground(Graphics g) {
		Image img = ResourceLoader.loadImage("/bg.png");
		// Tiles downward from y=0 in steps of the image height until the screen height is reached,
		// so the last tile may extend past the bottom.
		for (int i = 0; i < GameConfig.getInstance().getHeight(); i += img.getHeight()) {
			GraphicsUtil.drawImageAt(g, img, 0, i, 0);
		}
	}

	/**
	 * Draw text number
	 */
	public static void drawNumber(Graphics g, int pNum, int x, int y,
			boolean drawTitle) {
		if (drawTitle) {
			// The caption image sits 5 pixels left of x, while the digits below are shifted 5
			// pixels right and 2 pixels up.
			GraphicsUtil.drawImageAt(g, ResourceLoader.loadImage("/df.png"), x - 5, y,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		Image imstr = ResourceLoader.loadImage("/jf.png");
		// The sheet is cut into 11 equal cells, and digit d is taken from cell d.
		int w = imstr.getWidth() / 11;
		x += 5;
		y -= 2;
		// Zero and negative numbers both draw just cell 0, the zero digit.
		if (pNum <= 0) {
			GraphicsUtil.drawRegion(g, imstr, 0, 0, w, imstr.getHeight(), 0, x, y,
					Graphics.BOTTOM | Graphics.LEFT);
		} else {
			int temp = pNum;
			int len = ("" + pNum).length();
			// digits are drawn right to left, starting from the last one
			int startX = x + w * (len - 1);
			while (temp != 0) {
				int digit = temp % 10;
				temp /= 10;
				GraphicsUtil.drawRegion(g, imstr, digit * w, 0, w, imstr.getHeight(), 0,
						startX, y, Graphics.BOTTOM | Graphics.LEFT);
				startX -= w;
			}
		}
	}

}
