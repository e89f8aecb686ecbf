/*
 * Creates two small system fonts, bold and plain, as shared constants when the class loads, and
 * also requests medium and large plain fonts.
 */
import javax.microedition.lcdui.Font;

public final class Fonts {
	//=======================================================================================//
	////////////////////////////////////FONTS ID CONFIGURATION	/////////////////////////////////
	//=======================================================================================//
	public static final Font 	boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
								plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	static {
		// The medium and large fonts fetched here are not stored, so only boldFont and plainFont
		// can be used.
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	}
}
