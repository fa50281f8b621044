package solmelor.tools;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/**
 * Holds the app's six font faces, loaded once from the assets.
 */
public class FontHolder {
	
	private static final String FONT_DIR = "fonts/";
	
	private static final FontHolder instance_ = new FontHolder();
	
	private Typeface fontBasic_;
	private Typeface fontBold_;
	private Typeface fontBoldItalic_;
	private Typeface fontItalic_;
	private Typeface fontLight_;
	private Typeface fontLightItalic_;
	
	private FontHolder() {
	}
	
	public static FontHolder getInstance() {
		return instance_;
	}
	
	public void set(AssetManager assets) {
		fontBasic_ = Typeface.createFromAsset(assets, FONT_DIR + "basic.ttf");
		fontBold_ = Typeface.createFromAsset(assets, FONT_DIR + "bold.ttf");
		fontBoldItalic_ = Typeface.createFromAsset(assets, FONT_DIR + "bolditalic.ttf");
		fontItalic_ = Typeface.createFromAsset(assets, FONT_DIR + "italic.ttf");
		fontLight_ = Typeface.createFromAsset(assets, FONT_DIR + "light.ttf");
		fontLightItalic_ = Typeface.createFromAsset(assets, FONT_DIR + "lightitalic.ttf");
	}
	
	public Typeface getFontBasic() {
		return fontBasic_;
	}
	
	public Typeface getFontBold() {
		return fontBold_;
	}
	
	public Typeface getFontBoldItalic() {
		return fontBoldItalic_;
	}
	
	public Typeface getFontItalic() {
		return fontItalic_;
	}
	
	public Typeface getFontLight() {
		return fontLight_;
	}
	
	public Typeface getFontLightItalic() {
		return fontLightItalic_;
	}
}
