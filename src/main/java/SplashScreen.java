/*
 * Shows the start-up logos one after another, each centred over its background colour, then
 * switches the canvas to GameScreen. Time is counted in render calls, each taken as 100 ms, which
 * is the default frame time. index walks logoPaths, and durations and colors are read at the same
 * index. Hiding the canvas drops the current Image, and showing it again reloads it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Scene {
    private byte state;
	private String[] logoPaths = {"/logo1.png"};
    // 每张图片的显示持续时间，单位为毫秒
    private int[] durations = {2000,2000,2000};
    // 每张图片的背景色：黑、黑、白
    private int[] colors = {0x000000,0x000000,0xFFFFFF};
    private int index = 0;// 当前图片索引
    private Image logo = null;// 默认无图片
    /**
     * For example, with a duration of 2000 the 21st render gives 2100 > 2000, and the screen moves
     * on.
     */
    private int time = 0;// 当前图片已绘制的次数
    private int width;// 屏幕宽
    private int height;// 屏幕高
    public SplashScreen() {
    	this.width = GameConfig.getInstance().getWidth(); //获取屏幕宽
        this.height = GameConfig.getInstance().getHeight(); //获取屏幕高
    	this.state = (byte)1;
    	this.index = 0;
        this.loadLogo(); //加载cover
        // The loop therefore skips the wait after its first frame.
        GameCanvas.requestRedraw(); //最开始，不用按键，直接刷新
    }
    
    @Override
	public void setActive(boolean isActive) {
		if(isActive) {
			this.loadLogo();// 重新加载当前图片
		} else {
			this.logo = null;// 设空，释放
		}
    }
    
    /**
     * 逻辑更新
     */
    public void update() {
    	
    }
    
    /**
     * 触屏点击判定
     * @param hitIndex 点击位置
     * @return 始终返回false
     */
    @Override
	public boolean hitTest(int hitIndex) {
    	
    	return false;
    }

    @Override
	public void handleKeys(int keys) {
    }

	/**
	 * 依次绘制开场图片，全部展示完毕后进入游戏
	 * @param g 标准画笔
	 */
	@Override
	public void render(Graphics g) {
        // 画面展示完毕，加载游戏
        if(this.index == this.logoPaths.length){
			this.logo = null;
	    	// This runs inside paint, so GameCanvas calls update on the new scene right after this
	    	// render returns.
	    	GameCanvas.setScreen(new GameScreen());
        } else {
		    if(this.index < this.logoPaths.length){//还未到最后一张
		    	g.setColor(this.colors[this.index]);//设置背景色
		    	g.fillRect(0, 0, this.width, this.height);//绘制背景
		    	GraphicsUtil.drawImageAt(g,this.logo,this.width >> 1, this.height >> 1, 3);
		    }
		    // 绘制次数*100 > 当前图片的持续时间
	    	if(++this.time*100 > this.durations[this.index] && ++this.index < this.logoPaths.length){// 更新指针和帧间隔
	    		this.loadLogo();// 显示下一张
	    		this.time = 0;// 时间累计清0
		    }
	    }
    }
    
    /**
     * 加载cover
     */
    private void loadLogo() {
    	try {
			this.logo = Image.createImage(this.logoPaths[this.index]);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
}
