/*
 * Holds the framework's settings in one shared instance, created on the first getInstance call and
 * read by GameCanvas, SplashScreen and ResourceLoader. Each setting is a plain field with a getter
 * and setter. Only width, memory limit and key codes do more than store a value. GameCanvas and
 * SplashScreen read the settings in their constructors, so size and switches must be set before
 * those objects are built.
 */
import javax.microedition.lcdui.Font;

/**
 * 游戏框架配置
 */
public final class GameConfig {
	// 是否需要解密图片资源
	private boolean decryptResources = false;
	// 是否启用调试
    private boolean debugEnabled = false;
    // 游戏画布的宽度
    private int width = 0;
    // 游戏画布的高度
    private int height = 0;
    // 游戏标题
    private String title = null;
    // 游戏副标题
    private String subtitle = null;
    // 每帧时间（毫秒），默认100毫秒
    private int frameTimeMillis = 100;
    // 内存限制
    private long memoryLimit = 10000000L;
    private boolean doubleBuffered = false;
    private boolean pointerEnabled = false;
    private Font font;
    private static GameConfig instance;
    private int[][] presets;
    private int[] keyCodes;

    static {
        instance = null;
    }

    /**
     * keyCodes is row 0 of presets itself, so applyPreset writes into the same array that
     * getKeyCodes hands out, and anyone holding it sees the change.
     */
    private GameConfig() {
    	this.font = Fonts.plainFont;
        this.presets = new int[][]{{-1, -2, -3, -4, -5, -6, -7, -8, -10}};
        this.keyCodes = this.presets[0];
    }

    public static GameConfig getInstance() {
    	if (instance == null) {
        	instance = new GameConfig();
        }

        return instance;
    }

    public final boolean isDecryptResources() {
        return this.decryptResources;
    }

    public final void setDecryptResources(boolean decryptResources) {
        this.decryptResources = decryptResources;
    }

    public final int getWidth() {
        // Unlike getHeight, width has no usable default: any read before a positive setWidth
        // throws.
        if (this.width <= 0) {
            throw new IllegalStateException("Config.getWidth():\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03f7\ufffd\ufffd\u013b\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00f2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        }

        return this.width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final String getTitle() {
        // An unset title or subtitle comes back as an empty string rather than null.
        return this.title == null ? "" : this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getSubtitle() {
        return this.subtitle == null ? "" : this.subtitle;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final int[] getKeyCodes() {
        return this.keyCodes;
    }

    /**
     * presets holds a single row, so 0 is the only id accepted; copying row 0 onto keyCodes copies
     * it onto itself.
     */
    public final void applyPreset(int setID) {
        if (setID < 0 || setID >= this.presets.length) {
            throw new IllegalArgumentException("config.setMobileModel():\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u00f4\ufffd\ufffd\ufffd");
        }

        System.arraycopy(this.presets[setID], 0, this.keyCodes, 0, this.keyCodes.length);
    }

    public final int getFrameTimeMillis() {
        return this.frameTimeMillis;
    }

    public final void setFrameTimeMillis(int frameTimeMillis) {
        this.frameTimeMillis = frameTimeMillis;
    }

    public final long getMemoryLimit() {
        return this.memoryLimit;
    }

    public final void setMemoryLimit(int memoryLimit) {
        // The argument is multiplied by 1024 to get the byte count that the canvas compares with
        // used memory; for example, 4096 stores 4194304.
        this.memoryLimit = memoryLimit << 10;
    }

    public final boolean isDoubleBuffered() {
        return this.doubleBuffered;
    }

    public final void setDoubleBuffered(boolean doubleBuffered) {
        this.doubleBuffered = doubleBuffered;
    }

    public final boolean isPointerEnabled() {
        return this.pointerEnabled;
    }

    public final void setPointerEnabled(boolean pointerEnabled) {
        this.pointerEnabled = pointerEnabled;
    }

    public final Font getFont() {
        return this.font;
    }
}
