import javax.microedition.lcdui.Graphics;

public interface Scene {
    /**
     * 绘制场景
     * @param g 标准画笔
     */
    void render(Graphics g);

    /**
     * 按键处理
     * @param keys 按下的按键
     */
    void handleKeys(int keys);

    /**
     * 触屏点击
     * @param index 点击的位置
     */
    boolean hitTest(int index);

    /**
     * 逻辑更新
     */
    void update();

    /**
     * 可视化
     * @param active 是否可视
     */
    void setActive(boolean active);
}
