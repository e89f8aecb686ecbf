/*
 * Drives the game. A thread runs run() as the main loop, while the platform delivers key, pointer,
 * paint and visibility callbacks to this full-screen canvas. Key callbacks OR one-bit flags from
 * keyToFlag into per-frame masks under the canvas lock. Each loop iteration copies those masks
 * into the static activeKeys and repeatKeys, repaints synchronously so paint renders and updates
 * the current Scene, then passes activeKeys to that Scene's handleKeys. Other classes use the
 * static setScreen, stop and requestRedraw to switch scenes, end the loop or skip a frame's sleep.
 * GameConfig supplies the size, font, frame time, memory limit and the pointer and double-buffer
 * switches.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏画布类，负责游戏的主循环和事件处理
 * @see Runnable
 */
public final class GameCanvas extends Canvas implements Runnable {
    // 存储当前按下的键，用于检测游戏中的按键事件
    private static int activeKeys = 0;
    // 存储重复按下的键，用于检测长按事件
    private static int repeatKeys = 0;
    // 当前帧的按下键状态
    private int pressedKeys = 0;
    // 当前帧的释放键状态
    private int releasedKeys = 0;
    // 当前游戏屏幕引用
    private static Scene screen;
    // 触摸事件处理器
    private HitRegions pointerHandler;
    // 游戏是否停止标志
    private static boolean stopped = false;
    // MIDlet引用，用于游戏退出时通知
    private MIDlet midlet = null;
    // 用于双缓冲的离屏图像
    private Image backBuffer = null;
    // 是否启用双缓冲标志
    private boolean doubleBuffered = false;
    // 是否正在等待重绘标志
    private static boolean repaintPending;
    // 是否请求重绘标志
    private static boolean redrawRequested;
    /**
     * 构造函数，初始化游戏画布并设置双缓冲（如果配置允许）
     * @param midlet 父MIDlet实例，用于生命周期通知
     */
    public GameCanvas(MIDlet midlet) {
        // The MIDlet is used only after the loop ends, to call notifyDestroyed.
        this.midlet = midlet;
        // 初始化游戏配置实例（单例模式）
        GameConfig.getInstance();
        // 设置全屏模式，隐藏系统UI
        this.setFullScreenMode(true);
        // 如果配置启用双缓冲且设备支持，则创建离屏缓冲图像
        if (GameConfig.getInstance().isDoubleBuffered() && this.isDoubleBuffered()) {
            // This runs only when both switches are true, so GameConfig.setWidth must already hold
            // a positive width, or getWidth throws IllegalStateException. The buffer takes the
            // configured size, not the canvas size.
            this.backBuffer = Image.createImage(GameConfig.getInstance().getWidth(), GameConfig.getInstance().getHeight());
        }
    }

    /**
     * 游戏主循环，实现游戏的渲染、输入处理和时间控制
     * @see Runnable#run()
     */
    public final void run() {
        // Any exception, including InterruptedException from sleep, ends the loop and is only
        // printed, so notifyDestroyed is then not reached.
        try {
            // 主游戏循环，直到stopped标志为true才退出
            while (!stopped) {
                // 记录当前时间，用于帧时间控制
                long startTime = System.currentTimeMillis();
                // 检查是否有重绘请求
                boolean hasRedrawRequest = redrawRequested;
                // 重置状态标志
                repaintPending = false;
                // The flag is cleared before this frame's work, so a requestRedraw made during
                // render, update or handleKeys is seen at the start of the next iteration, and
                // that iteration skips its sleep.
                redrawRequested = false;
                // 更新当前帧的按键状态（与按键回调互斥，读取和重置之间的按键不会丢失）
                synchronized (this) {
                    activeKeys = this.pressedKeys;
                    // 合并重复按键状态，同时移除已释放的键
                    repeatKeys |= this.pressedKeys;
                    // repeatKeys ends up as the set of held keys: a bit joins on press or repeat
                    // and leaves on release. Example: fire pressed and released within one frame
                    // gives activeKeys 16384 for that frame, while repeatKeys gains and loses
                    // 16384 in the same step.
                    repeatKeys &= ~this.releasedKeys;
                    // 重置按键状态
                    this.pressedKeys = 0;
                    this.releasedKeys = 0;
                }
                // 如果当前有活动的游戏屏幕
                if (screen != null) {
                    // 触发屏幕重绘
                    this.repaint();
                    // serviceRepaints blocks until paint has run, so this frame's render and
                    // update finish before keys are dispatched.
                    this.serviceRepaints();
                    // 将按键分发给当前屏幕
                    if (repeatKeys != 0) {
                        // 如果有重复按下的键，更新游戏状态
                        if (activeKeys != 0) {
                            // Both branches call handleKeys only when activeKeys is non-zero, once
                            // per frame, with all of this frame's new presses combined.
                            screen.handleKeys(activeKeys);
                        }
                    } else if (activeKeys != 0) {
                        // 如果有按下的键，更新游戏状态
                        screen.handleKeys(activeKeys);
                    }
                }
                // 检查是否需要立即进入下一帧（有重绘请求或新的按键事件）
                boolean needsImmediateRedraw = hasRedrawRequest || this.pressedKeys != 0 || this.releasedKeys != 0;
                // pressedKeys or releasedKeys can be non-zero here only if a callback arrived
                // after the reset above. The loop then skips sleeping so it handles that input at
                // once.
                if (!needsImmediateRedraw) {
                    // 检查内存使用情况，必要时建议垃圾回收
                    if (GameConfig.getInstance().getMemoryLimit() > 0L && 
                        Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() > GameConfig.getInstance().getMemoryLimit()) {
                        // A collection hint is given when used memory, in bytes, exceeds the
                        // configured limit. A limit of 0 or less turns the check off.
                        System.gc(); // 建议垃圾回收
                        Logger.debug(GameConfig.getInstance().getMemoryLimit() + "" + "");
                    }
                    // 计算帧时间和休眠时间，实现固定帧率
                    long frameTime = GameConfig.getInstance().getFrameTimeMillis() - (System.currentTimeMillis() - startTime);
                    if (frameTime > 0L) {
                        Thread.sleep(frameTime);
                    } else {
                        Thread.sleep(1L);
                    }
                }
            }
            // 游戏结束时的清理工作
            Thread.sleep(1000L);
            // 通知MIDlet管理器游戏已销毁
            this.midlet.notifyDestroyed();
        } catch (Exception e) {
            // 捕获并记录异常
            System.out.println(e + "");
        }

    }

    /**
     * 申请重绘
     */
    public static void requestRedraw() {
        // The loop reads and clears this once per iteration. It only shortens the wait; the loop
        // repaints every iteration regardless.
        redrawRequested = true;
    }

    /**
     * 按键按下事件回调
     * 重写Canvas的按键事件处理方法
     * @param keyCode 按下的键码
     */
    protected final synchronized void keyPressed(int keyCode) {
        // 获取按键对应的游戏标志位
        int gameKeyFlag = keyToFlag(keyCode);
        // 更新按下键状态
        this.pressedKeys |= gameKeyFlag;
    }

    /**
     * 按键重复事件回调
     * 重写Canvas的按键重复事件处理方法
     * @param keyCode 重复的键码
     */
    protected final synchronized void keyRepeated(int keyCode) {
        // 获取按键对应的游戏标志位
        int gameKeyFlag = keyToFlag(keyCode);
        // 更新重复键状态
        repeatKeys |= gameKeyFlag;
    }

    /**
     * 按键释放事件回调
     * 重写Canvas的按键释放事件处理方法
     * @param keyCode 释放的键码
     */
    protected final synchronized void keyReleased(int keyCode) {
        // 获取按键对应的游戏标志位
        int gameKeyFlag = keyToFlag(keyCode);
        // 更新释放键状态
        this.releasedKeys |= gameKeyFlag;
    }

    /**
     * 绘制方法，负责渲染游戏画面
     * 启用双缓冲时，先将上一帧的离屏缓冲复制到屏幕，再在离屏缓冲上绘制
     * @param paintGraphics 图形上下文
     */
    public final void paint(Graphics paintGraphics) {
        // 选择绘制目标：优先使用双缓冲
        Graphics target = this.backBuffer != null ? this.backBuffer.getGraphics() : paintGraphics;
        // With a back buffer, this copy shows what was drawn into the buffer during the previous
        // paint, so the screen trails rendering by one frame. Anchor 3 is HCENTER|VCENTER, which
        // centres the buffer on the canvas.
        if (this.backBuffer != null) {
            // 将离屏缓冲内容复制到屏幕（带坐标调整）
            paintGraphics.drawImage(this.backBuffer, this.getWidth() >> 1, this.getHeight() >> 1, 3);
        }
        // 设置绘制目标画笔的字体
        target.setFont(GameConfig.getInstance().getFont());

        // 如果有游戏屏幕，则渲染并更新
        if (screen != null) {
            // screen is read again for each call. When render switches scenes through setScreen,
            // as SplashScreen does, update runs on the new scene before that scene has rendered.
            screen.render(target);
            screen.update();
        }

    }

    /**
     * 设置当前游戏屏幕
     * @param newScreen 新的游戏屏幕实例
     */
    public static void setScreen(Scene newScreen) {
        // There is no locking or notification. The next paint or dispatch that reads the field
        // picks up the new scene, and neither scene gets a setActive call.
        screen = newScreen;
    }

    /**
     * 触摸释放事件处理
     * 当触摸点释放时调用
     * @param x 触摸点x坐标
     * @param y 触摸点y坐标
     */
    protected final void pointerReleased(int x, int y) {
        // 检查是否启用触摸事件且触摸处理器存在
        if (this.hasPointerEvents() && this.pointerHandler != null) {
            // 进行碰撞检测
            this.pointerHandler.hitTest(x, y);
            // 如果有碰撞发生，清除活动键（避免重复处理）
            if (this.pointerHandler.hitIndex != -1) {
                // The state returned by hitTest is not dispatched on release. A hit only zeroes
                // the static activeKeys copy.
                activeKeys = 0;
            }
        }

    }

    /**
     * 停止游戏主循环
     */
    public static void stop() {
        // This only sets the flag. The loop finishes its current iteration, waits one second and
        // calls notifyDestroyed. Nothing here resets stopped.
        stopped = true;
    }

    /**
     * 触摸按下事件处理
     * 当触摸点按下时调用
     * @param x 触摸点x坐标
     * @param y 触摸点y坐标
     */
    protected final void pointerPressed(int x, int y) {
        // 检查是否启用触摸事件且触摸处理器存在
        if (this.hasPointerEvents() && this.pointerHandler != null) {
            // 进行碰撞检测并获取触摸状态
            int pointerState = this.pointerHandler.hitTest(x, y);
            // 如果有碰撞发生
            if (this.pointerHandler.hitIndex != -1) {
                // 询问当前屏幕是否响应该位置
                if (screen.hitTest(this.pointerHandler.hitIndex)) {
                    // 处理触摸事件
                    screen.handleKeys(pointerState);
                } else {
                    // 位置无效，清除活动键
                    activeKeys = 0;
                }
            }
        }

    }

    /**
     * 设置触摸事件处理器
     * @param handler 触摸事件处理器实例
     */
    public final void setPointerHandler(HitRegions handler) {
        // Pointer input is ignored while this is null or hasPointerEvents returns false.
        this.pointerHandler = handler;
    }

    /**
     * 将键码转换为游戏标志位
     * 处理数字键、符号键和控制键的映射
     * @param keyCode 要转换的键码
     * @return 对应的游戏标志位，如果键码未识别则返回0
     */
    private static int keyToFlag(int keyCode) {
        // 处理MIDP键码到游戏键状态的转换
        switch (keyCode) {
            // Each recognised key maps to a single bit, so several held keys can be ORed into one
            // mask. Digits '0' to '9' take bits 0 to 9 (1 to 512), the direction, fire and soft
            // keys take bits 10 to 16, '*' and '#' take bits 18 and 19, and the two spare keys
            // take bits 20 and 21.
            case '#':
                // 井号键，涉及到游戏特定功能
                return 524288;
            case '*':
                // 星号键，用于特殊功能
                return 262144;
            // Codes that match no case are compared with the GridIndices constants in order.
            // Anything else yields 0, which sets no bit.
            default:
                // 处理其他特殊键
                if (keyCode == GridIndices.KEY_UP) {
                    return 1024;
                }

                if (keyCode == GridIndices.KEY_DOWN) {
                    return 2048;
                }

                if (keyCode == GridIndices.KEY_LEFT) {
                    return 4096;
                }

                if (keyCode == GridIndices.KEY_RIGHT) {
                    return 8192;
                }

                if (keyCode == GridIndices.KEY_FIRE) {
                    return 16384;
                }

                if (keyCode == GridIndices.KEY_SOFT_LEFT) {
                    return 32768;
                }

                if (keyCode == GridIndices.KEY_SOFT_RIGHT) {
                    return 65536;
                }

                if (keyCode == GridIndices.KEY_SPARE_1) {
                    return 1048576;
                }

                return keyCode == GridIndices.KEY_SPARE_2 ? 2097152 : 0;
            case '0':
                // 数字0：返回游戏特定功能键
                return 1;
            case '1':
                // 数字1：返回游戏特定功能键
                return 2;
            case '2':
            // Each letter shares the bit of the digit it is paired with, so either key of a pair
            // reads as the same game key.
            case 't':
                // 数字2或字母t：返回游戏特定功能键
                return 4;
            case '3':
                // 数字3：返回游戏特定功能键
                return 8;
            case '4':
            case 'f':
                // 数字4或字母f：返回游戏特定功能键
                return 16;
            case '5':
                // 数字5：返回游戏特定功能键
                return 32;
            case '6':
            case 'h':
                // 数字6或字母h：返回游戏特定功能键
                return 64;
            case '7':
                // 数字7：返回游戏特定功能键
                return 128;
            case '8':
            case 'b':
                // 数字8或字母b：返回游戏特定功能键
                return 256;
            case '9':
                // 数字9：返回游戏特定功能键
                return 512;
        }
    }

    /**
     * 显示通知回调
     * 当画布可见时调用
     */
    protected final void showNotify() {
        // 调用父类方法
        super.showNotify();
        // 激活当前屏幕
        screen.setActive(true);
    }

    /**
     * 隐藏通知回调
     * 当画布被隐藏时调用
     */
    protected final void hideNotify() {
        // 调用父类方法
        super.hideNotify();
        // 停用当前屏幕
        screen.setActive(false);
    }

    /**
     * 检查是否启用触摸事件
     * 结合游戏配置和父类支持
     * @return 如果启用触摸事件则返回true，否则返回false
     */
    public final boolean hasPointerEvents() {
        // 检查游戏配置是否启用触摸事件，父类是否支持触摸事件
        return GameConfig.getInstance().isPointerEnabled() && super.hasPointerEvents();
    }
}
