/*
 * Runs the game's front end as one state machine keyed by screenState. onEvent switches the state
 * and lays out any text it needs, render draws that state and advances its animation counters once
 * per call, and handleKeys turns key masks into focus moves or state changes. With a touch screen,
 * updateTouchRegions rebuilds tappable regions after each change and hitTest moves focus on taps.
 * The dialog TextPager is shared by the info, help, ranking and link screens, so its layout must
 * happen in onEvent or handleKeys before render paints it. The inherited state object supplies
 * levels, scores and map positions, and enterLevel hands control to StageScreen or
 * MemoryGameScreen.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen
{
	// 当前界面状态
	private byte screenState;
	// 选择的主菜单项索引
	private byte menuCursor;

	/**
	 * 正在显示的文字剪切层
	 */
	private TextPager dialog;

	/**
	 * Selection animation step: -1 means idle. A cursor move sets it to 0, and render then shows
	 * three frames (0, 1, 2), one per call, before setting it back to -1 and drawing the
	 * highlighted label.
	 */
	private int blinkTimer;

	/**
	 * Action id for each main-menu row. handleKeys dispatches on these values rather than on the
	 * row index, and render uses the same value to pick the row's strip from the label images,
	 * which are cut into 7 equal horizontal strips.
	 */
	private final int[] menuItems;
	/**
	 * 下级场景
	 */
	private BaseScreen nextScreen;
	/**
	 * 移动界面
	 */
	private int scrollX;
	/**
	 * Horizontal map offset, clamped in render to the range -(mapWidth - screenWidth) to 0.
	 * Example: a 480 px map on a 240 px screen keeps it between -240 and 0.
	 */
	private int scrollY;
	/**
	 * 自动移动速度
	 */
	private int speedX,speedY;
	/**
	 * 关卡界面
	 */
	private StageScreen stageScreen;
	/**
	 * 小游戏的界面
	 */
	private MemoryGameScreen memoryGame;
	/**
	 * 聚焦在第几个菜单项
	 */
	private int focusRow;
	
	/**
	 * 子列表的焦点，-1 表示未进入子列表
	 */
	private int subFocus;
	/**
	 * 消息确认
	 */
	private boolean confirming;

	/**
	 * 剧情界面
	 */
	private StoryScreen popup;
	
	/**
	 * Gate screen. In the story and ranking states, confirming or going back shows this screen
	 * instead of continuing until isComplete() returns true. It is also created lazily if it is
	 * null.
	 */
	private SmsScreen prompt;
	
	/**
	 * Frame counter for the map flag. It rises by one on each map render and drives both the
	 * flag's two-frame flip and its 1 px bob.
	 */
	private int animFrame;
	
	
	/**
	 * Starts in state 0, the sound question. Calling onEvent here also clears the image cache and
	 * builds the touch regions for that state before the background music is requested.
	 */
	public GameScreen()
	{
		this.screenState = 0;
		this.menuItems = new int[]
		{ 0, 1, 2, 3, 4 };
		blinkTimer = -1;
		dialog = new TextPager();

		scrollX = 0;
		scrollY = 0;
		// 自动移动速度
		speedX = 0;
		speedY = 0;
		stageScreen = null;
		memoryGame = null;
		subFocus = -1;
		popup = null;
		animFrame = 0;
		onEvent((byte) 0);
		playSound("/bg.mid", -1);
		prompt = new SmsScreen();

		
	}

	/**
	 * Every call stores the new state, clears the image cache and rebuilds touch regions. Cases
	 * that show text lay out the shared dialog first. States with no case here (0, 2, 9, 18) only
	 * record the state, so anything they draw must already be prepared, such as popup for state 9.
	 */
	public final void onEvent(byte state)
	{
		switch (state)
		{
			case 3:
				// Entering the main menu cancels any selection animation still running.
				blinkTimer = -1;
				break;

			// Lays out the text in a box 35 px in from each side, starting at y 55 and 220 px
			// high. On a 240 px wide screen the box is 240 - 35 - 35 = 170 px wide.
			case 4:
				// /游戏信息
				dialog.layout(GameConfig.getInstance().getSubtitle(), Fonts.plainFont, 35, 55, screenWidth
						- 35 - 35, 220, 0);
				dialog.setColor(0);
				break;

			case 5:
				// /游戏说明
				dialog.layout(GameConfig.getInstance().getTitle(), Fonts.plainFont, 35, 55, screenWidth
						- 35 - 35, 220, 0);
				dialog.setColor(GameState.textColor);
				break;

			case 7:
				// /停止播放音乐
				audio.stop();
				break;

			// Centres the map on the level before the current one, so the flag starts there and
			// slides to the current level while render drains the speeds.
			case 8:
				// /屏幕定位，取得当前自动到达的位置
				scrollToLevel(1);
				break;

			// Builds the ranking text: the current total first, then one numbered line per saved
			// score, counting from 1. An empty ranking array leaves only the current-total line.
			// render later moves the box to (15, 50).
			case 15:
				// /显示排行榜
				StringBuffer buf = new StringBuffer();
				buf.append("当前： ").append(this.state.getTotalScore());
				int[] saved = this.state.getRanking();
				for (int i = 0; i < saved.length; i++)
				{
					buf.append("\n第 ").append(i + 1).append(" 名 ").append(saved[i])
							.append("分");
				}
				dialog.layout(buf.toString(), Fonts.plainFont, 0, 0, screenWidth - 30, screenHeight - 60, 0);
				dialog.setColor(0);
				dialog.setAlignCenter(2);
				break;

			// The box is sized from GameConfig rather than screenWidth and starts at y 30. render
			// moves it to x 10, 30 px above mid-screen, before painting.
			case 22:
				if (this.dialog == null)
				{
					this.dialog = new TextPager();
				}
				this.dialog.layout("更多精彩游戏\n尽在游戏频道\nwap.gamechannel.example", Fonts.plainFont, 0, 30, GameConfig
						.getInstance().getWidth()
						- 10, GameConfig.getInstance().getHeight() - 60, 0);
				this.dialog.setColor(16777215);
				this.dialog.setAlignCenter(2);
				break;

			case 23:
				if (dialog == null)
				{
					this.dialog = new TextPager();
				}
				this.dialog.layout("你确定要访问游戏频道并退出游戏吗？", Fonts.plainFont, 0, 30, GameConfig.getInstance()
						.getWidth()
						- 10, GameConfig.getInstance().getHeight() - 60, 0);
				this.dialog.setColor(16777215);
				this.dialog.setAlignCenter(2);
				break;

			// Reuses a single StoryScreen and resets it each time. render for state 101 depends on
			// this, because it calls popup without a null check.
			case 101:
				// /剧情
				if(popup == null){
					popup = new StoryScreen();
				}
				popup.reset();
				break;
		}

		this.screenState = state;

		// 清除图片缓存
		ResourceLoader.clearCache();
		// Must run after screenState is assigned, because the regions it registers are chosen by
		// the new state.
		updateTouchRegions();
	}
	
	/**
	 * 显示剧情界面
	 * @param num
	 *            场景编号
	 */
	public final void showStory(int num)
	{
		// /初始化弹出信息
		popup = new StoryScreen();
		// Each call builds a fresh StoryScreen for the given scene, then enters state 9. onEvent
		// has no case 9, so the popup is left exactly as set up here.
		popup.setScene(num);
		this.onEvent((byte) 9);
	}

	/**
	 * 绘制当前界面
	 */
	public final void render(Graphics g)
	{
		// Besides drawing, several states step their animations here: the blink timer, the map
		// scroll and the flag frame. This makes each call one frame of motion.
		switch (this.screenState)
		{
			case 0:
				// 背景色
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// 文注
				g.setFont(Fonts.plainFont);
				g.setColor(16777215);
				// The question sits centred with its top at mid-screen. The two labels at the
				// bottom corners match the two key masks handled for state 0 in handleKeys.
				g.drawString("是否开启音效？", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
				// 按键
				g.drawString("是", 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				g.drawString("否", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
				break;

			case 2:
				// Cover screen: the hint is drawn only on frames where the random draw is above 0,
				// so it flickers irregularly. Canvases with pointer events get the tap wording.
				GraphicsUtil.drawImageAt(g, ResourceLoader.loadImage("/cover.png"), 0, 0, 0);
				// 闪烁按任意键继续
				if (RandomUtil.randomInt(0, 3) > 0)
				{
					g.setFont(Fonts.plainFont);
					g.setColor(16777215);
					g.drawString((GameMidlet.getGameCanvas().hasPointerEvents()) ? "点击屏幕继续"
							: "按任意键继续", screenWidth
							/ 2, screenHeight - 20, Graphics.HCENTER | Graphics.BOTTOM);
				}
				break;

			case 3:
				// 绘制背景
				GraphicsUtil.drawImageAt(g, ResourceLoader.loadImage("/m_bg.png"), 0, 0, 0);
				// 选项背景
				int itemsY;
				int coreY = 0;
				int corex = 0;
				Image word = ResourceLoader.loadImage("/word1.png");
				int x = screenWidth >> 1;
				for (int i = 0; i < this.menuItems.length; i++)
				{
					itemsY = 55 + (i * 28);
					GraphicsUtil.drawImageAt(g, ResourceLoader.loadImage("/an.png"), x, itemsY, 3);
					// 绘制文字
					 coreY = word.getHeight() / 7 * this.menuItems[i];
					 corex = word.getWidth();
					 GraphicsUtil.drawRegion(g, word, 0, coreY,
							 corex, word.getHeight() / 7, 0, x, itemsY + 2, 3);
				}

				// y of the selected row. Example: cursor 4 gives 55 + 112 = 167.
				itemsY = 55 + (this.menuCursor * 28);
				// 绘制选中效果
				GraphicsUtil.drawImageAt(g, ResourceLoader.loadImage("/an1.png"), x, itemsY, 3);

				// 绘制选中动画
				if (blinkTimer >= 0 && blinkTimer < 3)
				{
					// msd.png holds three equal-width frames, chosen by blinkTimer. Once the timer
					// leaves the range 0 to 2, the else branch resets it and draws the selected
					// label from word.png instead.
					Image msd = ResourceLoader.loadImage("/msd.png");
					GraphicsUtil.drawRegion(g, msd,
							msd.getWidth() / 3 * (blinkTimer % 3),
							0, msd.getWidth() / 3, msd.getHeight(), 0, x, itemsY, 3);
				}
				else
				{
					blinkTimer = -1;

					// 绘制文字
					word = ResourceLoader.loadImage("/word.png");
					GraphicsUtil.drawRegion(g, word, 0, this.menuItems[this.menuCursor] * (word.getHeight() / 7),
							 word.getWidth(), word.getHeight() / 7, 0, x, itemsY + 2, 3);
				}

				// Counts up only while an animation is running, so an idle -1 stays put.
				if (blinkTimer >= 0)
					blinkTimer++;

				MenuRenderer.drawChoiceBar(g, 0, MenuRenderer.MENU);
				drawSkipHint(g);
				// dialogVisible is a flag shared through BaseScreen. When it is set, the bar is
				// redrawn with the back option.
				if (BaseScreen.dialogVisible)
				{
					MenuRenderer.drawChoiceBar(g, 0, MenuRenderer.BACK);
				}
				break;

			case 4:
				/** 游戏信息 */
				if (subFocus == -1)
				{
					MenuRenderer.drawTitle(g, 1);

					// drawMenuItem returns the y for the next row, so the rows stack from y 50
					// with the focused row drawn in the highlight colours.
					int itemY = 50;
					for (int i = 0; i < this.state.menuTitles.length; i++)
					{
						itemY = drawMenuItem(g, this.state.menuTitles[i], 3, itemY, i == this.focusRow);
					}
					// 菜单栏
					MenuRenderer.drawChoiceBar(g, MenuRenderer.OK, MenuRenderer.BACK);
				}
				// /说明
				else
				{
					MenuRenderer.drawTitle(g, -1);
					// Rows 0 and 1 show scrolling help text laid out in handleKeys. Rows 2, 3 and
					// 4 list itemInfo entries 0–7, 8–14 and 15 onward. subFocus counts from the
					// start of that slice, so the detail index adds 0, 8 or 15. Example: subFocus
					// 2 in row 3 shows itemInfo[10].
					switch (this.focusRow)
					{
						case 0:
						case 1:
							dialog.paint(g);
							drawArrows(g);
							MenuRenderer.drawChoiceBar(g, 0, MenuRenderer.NO_VALUE);
							break;

						case 2:
							int itemY = 30;
							for (int i = 0; i < 8; i++)
							{
								itemY = drawMenuItem(g, this.state.itemInfo[i][0], 3, itemY, i == this.subFocus);
							}
							// 菜单栏
							MenuRenderer.drawChoiceBar(g, MenuRenderer.OK, MenuRenderer.BACK);
							// While confirming, the focused entry's detail is drawn on a
							// background over the list.
							if (confirming)
							{
								MenuRenderer.drawBackground(g);
								state.drawItemInfo(g, 0, 30, this.subFocus);
								MenuRenderer.drawChoiceBar(g, 0, MenuRenderer.NO_VALUE);
							}
							break;

						case 3:
							itemY = 30;
							for (int i = 8; i < 15; i++)
							{
								itemY = drawMenuItem(g, this.state.itemInfo[i][0], 3, itemY, (i - 8) == this.subFocus);
							}
							// 菜单栏
							MenuRenderer.drawChoiceBar(g, MenuRenderer.OK, MenuRenderer.BACK);
							if (confirming)
							{
								MenuRenderer.drawBackground(g);
								state.drawItemInfo(g, 0, 30, this.subFocus + 8);
								MenuRenderer.drawChoiceBar(g, 0, MenuRenderer.NO_VALUE);
							}
							break;
						case 4:
							itemY = 30;
							for (int i = 15; i < this.state.itemInfo.length; i++)
							{
								itemY = drawMenuItem(g, this.state.itemInfo[i][0], 3, itemY, (i - 15) == this.subFocus);
							}
							// 菜单栏
							MenuRenderer.drawChoiceBar(g, MenuRenderer.OK, MenuRenderer.BACK);
							if (confirming)
							{
								MenuRenderer.drawBackground(g);
								this.state.drawItemInfo(g, 0, 30, this.subFocus + 15);
								MenuRenderer.drawChoiceBar(g, 0, MenuRenderer.NO_VALUE);
							}
							break;
					}
				}
				break;

			case 5:
				/** 游戏说明 */
				MenuRenderer.drawTitle(g, 3);
				
				// The text was laid out by onEvent(5), so only painting and the scroll arrows
				// happen here.
				dialog.paint(g);
				drawArrows(g);
				MenuRenderer.drawChoiceBar(g, MenuRenderer.NO_VALUE, MenuRenderer.BACK);
				break;

			case 7:
				/** 音量 */
				MenuRenderer.drawTitle(g, 2);
				// 绘制ON/OFF
				Image sound = ResourceLoader.loadImage("/sound.png");
				// sound.png is cut into four equal columns. Columns 0–1 together form the label
				// drawn right-aligned 10 px left of centre. Column 2 or 3, chosen by
				// getSoundEnabled, is drawn 10 px right of centre.
				int normalHeight = sound.getHeight();
				int normalWidth = sound.getWidth() / 4;
				GraphicsUtil.drawRegion(g, sound, 0, 0, sound.getWidth() / 2, sound.getHeight(), 0, (screenWidth >> 1) - 10, 100,
						Graphics.TOP | Graphics.RIGHT);
				GraphicsUtil.drawRegion(g, sound, sound.getWidth() / 4 * (state.getSoundEnabled() ? 2 : 3), 0, sound
						.getWidth()
						/ 4, sound.getHeight(), 0, (screenWidth >> 1) + 10, 100, Graphics.TOP | Graphics.LEFT);

				// 绘制箭头
				Image jiant = ResourceLoader.loadImage("/jiant.png");
				// The top half of jiant.png is the upper arrow and the bottom half the lower. A
				// random left or right half is picked each frame, which makes the arrows flicker.
				// Both arrows are centred over the switch using a quarter of the sound image's
				// width.
				GraphicsUtil.drawRegion(g, jiant, RandomUtil.randomInt(0, 1) == 1 ? jiant.getWidth() >> 1 : 0, 0,
						jiant.getWidth() >> 1, jiant.getHeight() >> 1, 0, (screenWidth >> 1) + 10 + normalWidth / 2,
						100 - 2, Graphics.BOTTOM | Graphics.HCENTER);

				GraphicsUtil.drawRegion(g, jiant, RandomUtil.randomInt(0, 1) == 1 ? jiant.getWidth() >> 1 : 0,
						jiant.getHeight() >> 1, jiant.getWidth() >> 1, jiant.getHeight() >> 1, 0,
						(screenWidth >> 1) + 10 + normalWidth / 2, 100 + normalHeight + 2, Graphics.TOP | Graphics.HCENTER);

				MenuRenderer.drawChoiceBar(g, MenuRenderer.NO_VALUE, MenuRenderer.BACK);
				break;

			case 8:
				/** 进入大地图 */
				{
					// Load background image
					Image bg = ResourceLoader.loadImage("/map.png");
					// Clamps scrollX so the map image never leaves a gap at either side.
					int mapWidth = bg.getWidth();
					// Force limit the scroll range
					if (scrollX < -(mapWidth - screenWidth))
					{
						scrollX = -(mapWidth - screenWidth);
					}
					if (scrollX > 0)
					{
						scrollX = 0;
					}
					// The map image itself only scrolls horizontally, because its vertical offset
					// is reset on every frame.
					scrollY = 0;

					// A solid fill sits behind the map for any area the image does not cover.
					g.setColor(0xff0000);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// Draw background image underlay
					GraphicsUtil.drawImageAt(g, ResourceLoader.loadImage("/map.png"), scrollX, scrollY, 0);
					// scoreTable holds an x,y pair for each level at indices 2i and 2i+1. Each
					// reached level's score is drawn 30 px left of and 10 px below its point.
					for (int i = 0; i < this.state.getMaxLevel(); i++)
					{
						MenuRenderer.drawNumber(g, this.state.getLevelScores()[i], this.state.scoreTable[i << 1]
								+ scrollX - 30, this.state.scoreTable[(i << 1) + 1] + scrollY + 10, false);
					}

					// Draw the local pointer
					Image flag = ResourceLoader.loadImage("/flag.png");

					int currentLevel = this.state.getLevel();
					// The flag is drawn at the current level's point plus the remaining speed, so
					// it starts at the previous point and closes in as the speeds fall to 0. Its
					// frame flips every 3 frames: animFrame 0–2 gives frame 0, 3–5 gives frame 1.
					GraphicsUtil.drawRegion(g, flag, flag.getWidth() / 2 * ((animFrame / 3) % 2), 0, flag.getWidth() / 2, flag.getHeight(), 0,
							this.state.scoreTable[currentLevel << 1] + speedX + scrollX, this.state.scoreTable[(currentLevel << 1) + 1] + speedY + scrollY + (animFrame / 4) % 2 * 1,
							Graphics.BOTTOM | Graphics.HCENTER);
					if (++animFrame == 0)
						animFrame = 0;

					// Moves at most 2 px per frame. scrollX and speedX change by opposite amounts,
					// so the flag's screen x stays fixed while the map slides under it. Example:
					// speedX 5 drains in steps of 2, 2, 1.
					if (speedX != 0)
					{
						if (speedX > 0)
						{
							if (speedX > 2)
							{
								scrollX += 2;
								speedX -= 2;
							}
							else
							{
								scrollX += speedX;
								speedX = 0;
							}
						}
						else
						{
							if (speedX < -2)
							{
								scrollX -= 2;
								speedX += 2;
							}
							else
							{
								scrollX += speedX;
								speedX = 0;
							}
						}
					}
					// speedY is drained toward 0 the same way, by at most 2 per frame.
					if (speedY != 0)
					{
						if (speedY > 0)
						{
							if (speedY > 2)
							{
								scrollY -= 2;
								speedY -= 2;
							}
							else
							{
								scrollY -= speedY;
								speedY = 0;
							}
						}
						else
						{
							if (speedY < -2)
							{
								scrollY += 2;
								speedY += 2;
							}
							else
							{
								scrollY += speedY;
								speedY = 0;
							}
						}
					}
					// 绘制菜单栏
					MenuRenderer.drawChoiceBar(g, 0, MenuRenderer.BACK);

					// 底部背景
					GraphicsUtil.drawImageAt(g, ResourceLoader.loadImage("/mapwbg.png"), screenWidth >> 1, screenHeight,
							Graphics.BOTTOM | Graphics.HCENTER);

					// mapw.png is cut into 28 equal strips, and the strip for the current level is
					// drawn at the bottom centre.
					Image mapw = ResourceLoader.loadImage("/mapw.png");
					GraphicsUtil.drawRegion(g, mapw,
							0, mapw.getHeight() / 28 * this.state
									.getLevel(), mapw.getWidth(),
							mapw.getHeight() / 28, 0, screenWidth >> 1, screenHeight - 3,
							Graphics.BOTTOM | Graphics.HCENTER);

					// 左右
					if (RandomUtil.randomInt(0, 10) > 1)
					{
						// Drawn on most frames at random. The first half shows while the level is
						// below getMaxLevel and the second half while the level is above 0,
						// matching the two level-change masks in handleKeys.
						Image lr = ResourceLoader.loadImage("/lr.png");
						// 绘制左方向
						if (GameState.getInstance().getMaxLevel() > GameState.getInstance().getLevel())
							GraphicsUtil.drawRegion(g, lr,
									0,
									0, lr.getWidth() / 2, lr.getHeight(), 0, (screenWidth >> 1) - 25,
									screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
						// 绘制右方向
						if (GameState.getInstance().getLevel() > 0)
							GraphicsUtil.drawRegion(g, lr,
									lr.getWidth() / 2,
									0, lr.getWidth() / 2, lr.getHeight(), 0, (screenWidth >> 1) + 25,
									screenHeight, Graphics.BOTTOM | Graphics.LEFT);
					}
				}
				break;

			case 9:
				/** 弹出一个界面，过场动画 */
				if (popup != null)
				{
					popup.paint(g);
				}
				break;

			case 15:
				/** 排行榜 */
				GraphicsUtil.drawImageAt(g, ResourceLoader.loadImage("/phbj.png"), 0, 0, 0);
				// Draw scrolling text panel
				dialog.setPosition(15, 50);
				// The ranking box is moved to (15, 50) here, not where onEvent laid it out.
				dialog.paint(g);
				
				MenuRenderer.drawChoiceBar(g, MenuRenderer.UP, MenuRenderer.BACK);
				break;

			case 18:
				// Background color
				g.setColor(0xfdebbe);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0x000000);
				// Dialog content
				g.setFont(Fonts.plainFont);
				g.drawString("确定要退出游戏?", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
				MenuRenderer.drawChoiceBar(g, 0, MenuRenderer.BACK);
				break;

			case 22:
				// The image is loaded through loadImageMode with false and drawn centred on the
				// screen.
				GraphicsUtil.drawImageAt(g, ResourceLoader.loadImageMode("/bbx/last.png", false), this.screenWidth >> 1,
						this.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
				this.dialog.setPosition(10, (this.screenHeight >> 1) - 30);
				this.dialog.paint(g);
				// 绘制菜单栏
				MenuRenderer.drawChoiceBar(g, 0, MenuRenderer.MENU);
				break;

			case 23:
				GraphicsUtil.drawImageAt(g, ResourceLoader.loadImageMode("/bbx/last.png", false), this.screenWidth >> 1,
						this.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
				this.dialog.setPosition(10, (this.screenHeight >> 1) - 30);
				this.dialog.paint(g);
				// 绘制菜单栏
				MenuRenderer.drawChoiceBar(g, 0, MenuRenderer.BACK);
				break;
			// When drawStoryPage returns true the story has finished and the main menu is entered.
			// popup must already exist from onEvent(101).
			case 101:
				/** 剧情 */
				if (popup.drawStoryPage(g))
				{
							onEvent((byte) 3);
				}
				break;
		}
		// 绘制继续游戏提示
        drawContinueHint(g);
	}

	/**
	 * 将地图定位到相邻关卡，并设置旗标自动滚动的距离
	 * @param nextLevel 大于 0 时从前一关滚动到当前关，否则从后一关滚动到当前关
	 */
	private void scrollToLevel(int nextLevel)
	{
		// Get the level reached
		int level = this.state.getLevel();
		// A positive argument centres the map on the level before the current one and sets the
		// speeds so the flag travels from there to the current level. Any other argument centres
		// on the level after it.
		int currentLevel = level;
		if (nextLevel > 0)
		{
			if (currentLevel == 0)
			{
				currentLevel = 0;
			}
			else
			{
				currentLevel -= 1;
			}

			// Centring: scrollX = -(pointX - screenWidth/2). Example: a point at x 300 on a 240 px
			// screen gives scrollX -180.
			scrollX = -(this.state.scoreTable[currentLevel << 1] - (screenWidth >> 1));
			if (level == 0)
			{
				speedX = 0;
				speedY = 0;
			}
			else
			{
				// Calculate scroll axis controlled by speedX and speedY
				speedX = this.state.scoreTable[currentLevel << 1]
						- this.state.scoreTable[level << 1];
				speedY = this.state.scoreTable[(currentLevel << 1) + 1]
						- this.state.scoreTable[(level << 1) + 1];
			}
		}
		else
		{
			// Level 0 and level n both centre on n + 1, so n = 0 behaves the same as the general
			// case.
			if (currentLevel == 0)
			{

				currentLevel = 1;
			}
			else
			{
				currentLevel += 1;
			}
			scrollX = -(this.state.scoreTable[currentLevel << 1] - (screenWidth >> 1));

			// Calculate scroll axis controlled by speedX and speedY
			if (level < 27)
			{
				// Speeds are set only below level 27. At 27 they keep their old values.
				speedX = this.state.scoreTable[((level + 1) << 1)]
						- this.state.scoreTable[level << 1];
				speedY = this.state.scoreTable[((level + 1) << 1) + 1]
						- this.state.scoreTable[(level << 1) + 1];
			}
		}
	}

	/**
	 * 绘制滚动提示
	 * 
	 * @param g
	 */
	private void drawArrows(Graphics g)
	{
		// The up arrow is drawn just above y = screenHeight - 31 and the down arrow just below y =
		// screenHeight - 29. The touch regions for help rows 0 and 1 cover these spots.
		Image jiant = ResourceLoader.loadImage("/jiant.png");
		if (dialog.canScrollUp())
		{
			// 上
			GraphicsUtil.drawRegion(g, jiant, RandomUtil.randomInt(0, 1) == 1 ? jiant.getWidth() >> 1 : 0, 0,
					jiant.getWidth() >> 1, jiant.getHeight() >> 1, 0, screenWidth >> 1, screenHeight - 30 - 1,
					Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (dialog.canScrollDown())
		{
			// 下
			GraphicsUtil.drawRegion(g, jiant, RandomUtil.randomInt(0, 1) == 1 ? jiant.getWidth() >> 1 : 0,
					jiant.getHeight() >> 1, jiant.getWidth() >> 1, jiant.getHeight() >> 1, 0, screenWidth >> 1,
					screenHeight - 30 + 1, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Draws one bar from x to screenWidth - x, Fonts.plainFont height + 2 tall, with fill and
	 * border colours swapped when focused. It returns the next row's y with a 1 px gap. Example: a
	 * 16 px font and y 50 give h 18 and a return of 69.
	 */
	private int drawMenuItem(Graphics g, String menu, int x, int y, boolean focus)
	{
		int h = Fonts.plainFont.getHeight() + 2;
		g.setFont(Fonts.plainFont);
		if (focus)
		{
			g.setColor(0xe7b597);
			g.fillRect(x, y, screenWidth - x - x, h);
			g.setColor(0xaf8064);
			g.drawRect(x, y, screenWidth - x - x - 1, h - 1);
			g.setColor(0xa90404);
		}
		else
		{
			g.setColor(0xaf8064);
			g.fillRect(x, y, screenWidth - x - x, h);
			g.setColor(0xe7b597);
			g.drawRect(x, y, screenWidth - x - x - 1, h - 1);
			g.setColor(0xffffff);
		}
		g.drawString(menu, 8, y + 1, 0);
		return (y + h) + 1;
	}

	/**
	 *  游戏逻辑
	 * */
	public final void update()
	{
	}

	/**
	 * While the screen is interrupted, any nonzero key only resumes it and is consumed. Otherwise
	 * the current state handles the key and touch regions are rebuilt at the end. Paths that hand
	 * control to nextScreen return early and skip that rebuild.
	 */
	public final void handleKeys(int keyState)
	{
		// 任意键恢复界面
        if (BaseScreen.interrupted)
        {
            if (keyState != 0)
            {
            	BaseScreen.interrupted = false;
            	setActive(true);
            }
            return;
        }
		
		switch (this.screenState)
		{
			// Either answer moves to the cover, state 2. Mask 32768 also turns sound on and
			// restarts the music, and 65536 turns it off.
			case 0:
				if (hasFlag(keyState, 32768))
				{
					// 打开音乐并播放背景音乐
					this.state.setSoundEnabled(true);
					playSound("/bg.mid", -1);
					onEvent((byte) 2);
				}
				else if (hasFlag(keyState, 65536))
				{
					this.state.setSoundEnabled(false);
					onEvent((byte) 2);
				}
				break;

			case 2:
				if (keyState != 0)
				{
					onEvent((byte) 101);
				}
				break;

			case 3:
				// Up and down wrap around the five rows, so up from row 0 lands on row 4. Each
				// move restarts the selection animation.
				if (hasFlag(keyState, 1028))
				{
					this.menuCursor = (this.menuCursor == 0) ? (byte) (this.menuItems.length - 1)
							: (byte) (this.menuCursor - 1);
					blinkTimer = 0;
				}
				else if (hasFlag(keyState, 2304))
				{
					this.menuCursor = (this.menuCursor == this.menuItems.length - 1) ? 0
							: (byte) (this.menuCursor + 1);
					blinkTimer = 0;
				}
				else if (hasFlag(keyState, 49184))
				{
					switch (this.menuItems[this.menuCursor])
					{
						// On first launch this sets mode 2 and plays story scene 10. Otherwise it
						// sets mode 0, then plays story scene 0 at level 0, which leads to the map
						// when it ends, or goes straight to the map.
						case 0:
							/** 开始游戏 */
							if (this.state.getFirstLaunch())
							{
								// 初始化
								this.state.setMode(2);
								// 新手引导
								this.showStory(10);
							}
							else
							{
								this.state.setMode(0);

								if (this.state.getLevel() == 0)
								{
									// 剧情
									this.showStory(0);
								}
								else
								{
									// 大地图
									this.onEvent((byte) 8);
								}
							}
							break;
						case 1:
							// Mode 1 makes enterLevel choose StageScreen even on a bonus level,
							// which matters when play starts from the ranking screen.
							this.state.setMode(1);
							/** 排行榜 */
							this.onEvent((byte) 15);
							break;
						case 2:
							/** 音量 */
							this.onEvent((byte) 7);
							break;
						case 3:
							/** 游戏信息 */
							this.onEvent((byte) 4);
							break;
						case 4:
							/** 游戏说明 */
							this.onEvent((byte) 5);
							break;
						case 5:
							/** 退出 */
							onEvent((byte) 18);
							break;
						case 6:
							this.onEvent((byte) 23);
							break;
					}
				}
				else if (hasFlag(keyState, 65536))
				{
					onEvent((byte) 18);
				}
				break;

			case 4:
				// subFocus -1 means the top list is showing rather than one row's contents.
				if (this.subFocus == -1)
				{
					// 游戏信息列表
					if (hasFlag(keyState, 1028))
					{
						this.focusRow = (this.focusRow == 0) ? this.state.menuTitles.length - 1 : this.focusRow - 1;
					}
					else if (hasFlag(keyState, 2304))
					{
						this.focusRow = (this.focusRow == (this.state.menuTitles.length - 1)) ? 0 : this.focusRow + 1;
					}
					else if (hasFlag(keyState, 49184))
					{
						// The dialog is reset before it is laid out again. Rows 0 and 1 load help
						// text into a box at (10, 15), screenWidth - 20 wide and 200 tall. Rows
						// 2–4 open their list with the detail overlay closed.
						dialog.reset();
						switch (this.focusRow)
						{
							case 0:
							case 1:

								dialog.layout(this.state.helpTexts[this.focusRow], Fonts.plainFont, 10, 15, screenWidth - 20,
										200, 0);
								dialog.setColor(GameState.textColor);
								this.subFocus = 0;
								break;

							case 2:
							case 3:
							case 4:
								this.confirming = false;
								this.subFocus = 0;
								break;
						}
					}
					else if (hasFlag(keyState, 65536))
					{
						// If a caller set nextScreen, back returns there and clears the field, so
						// the redirect is used only once.
						if (nextScreen == null)
						{
							onEvent((byte) 3);
							dialog.reset();
						}
						else
						{
							GameCanvas.setScreen(nextScreen);
							nextScreen.updateTouchRegions();
							nextScreen = null;
						}
					}
				}
				else
				{
					int num;
					switch (this.focusRow)
					{
						case 0:
						case 1:
							// 滚动操作
							if (hasFlag(keyState, 1028))
							{
								dialog.scrollUp();
							}
							else if (hasFlag(keyState, 2304))
							{
								dialog.scrollDown();
							}
							// 返回游戏信息列表
							else if (hasFlag(keyState, 49184))
							{
								this.subFocus = -1;
								dialog.reset();
							}
							break;

						case 2:
						case 3:
						case 4:
							// num is the last valid subFocus in each slice: 7 for entries 0–7, 6
							// for entries 8–14 and 3 for row 4. Example: down from 7 in row 2
							// wraps to 0.
							num = (this.focusRow == 2) ? 7 : (this.focusRow == 3) ? 6 : 3;
							// 消息确认
							if (this.confirming)
							{
								// 取消消息确认
								if (hasFlag(keyState, 49184))
								{
									// While the detail overlay is open, only the confirm mask
									// closes it and every other key is ignored.
									this.confirming = false;
								}
							}
							else if (hasFlag(keyState, 1028))
							{
								this.subFocus = (this.subFocus == 0) ? num : this.subFocus - 1;
							}
							else if (hasFlag(keyState, 2304))
							{
								this.subFocus = (this.subFocus == num) ? 0 : this.subFocus + 1;
							}
							else if (hasFlag(keyState, 49184))
							{
								// confirming is false on this path, so the toggle opens the
								// overlay.
								this.confirming = !this.confirming;
							}
							// 返回游戏信息列表
							else if (hasFlag(keyState, 65536))
							{
								this.subFocus = -1;
							}
							break;
					}
				}
				break;

			case 5:
				if (hasFlag(keyState, 65536))
				{
					onEvent((byte) 3);
				}
				break;

			case 7:
				if (hasFlag(keyState, 65536))
				{
					// Leaving the volume screen restarts the music if sound ended up enabled.
					if (state.getSoundEnabled())
					{
						playSound("/bg.mid", -1);
					}
                    if (nextScreen == null)
                    {
                        onEvent((byte) 3);
                    }
                    else
                    {
                        GameCanvas.setScreen(nextScreen);
                        nextScreen.updateTouchRegions();
                        nextScreen = null;
                        return;
                    }
				}
				else if (hasFlag(keyState, 3332))
				{
					// Toggles sound, and render shows the result through the column it picks from
					// sound.png.
					state.setSoundEnabled(!state.getSoundEnabled());
				}
				break;

			/** 进入地图 */
			case 8:
				// Map input is ignored until the flag has finished sliding and both speeds are 0.
				if (this.speedX == 0 && this.speedY == 0)
				{
					// On a bonus level whose index % 3 == 1, a story comes first. Its scene is
					// level / 3 + 1, so level 4 plays scene 2, and since that scene is not 0 its
					// end enters the level.
					if (hasFlag(keyState, 49184))
					{
						/** 奖励关卡前先显示剧情 */
						if (this.state.getLevel() % 3 == 1
								&& this.state.isBonusLevel())
						{
							this.showStory(this.state.getLevel() / 3 + 1);
						}
						else
						{
							// 进入关卡
							this.enterLevel();
						}
					}
					else if (hasFlag(keyState, 65536))
					{
						this.onEvent((byte) 3);
					}
					// /下一关
					else if (hasFlag(keyState, 5140))
					{
						// The level is raised first, so scrollToLevel(1) animates from the old
						// level to the new one.
						if (GameState.getInstance().getMaxLevel() > GameState.getInstance().getLevel())
						{
							GameState.getInstance()
									.setLevel(GameState.getInstance().getLevel() + 1);
							scrollToLevel(1);
						}
					}
					// /上一关
					else if (hasFlag(keyState, 10560) && GameState.getInstance().getLevel() > 0)
					{
						GameState.getInstance()
								.setLevel(GameState.getInstance().getLevel() - 1);
						// After lowering the level, scrollToLevel(-1) centres on level + 1, the
						// one just left, and the flag slides back from there.
						scrollToLevel(-1);
					}
				}
				break;

			/** 剧情界面 */
			case 9:
				// Once the gate is complete, confirm advances a page. When advance() returns false
				// the story is over: scene 0 leads to the map and any other scene enters the
				// level, and popup is disposed after the next screen is chosen. Back skips the
				// remaining pages with the same routing.
				if (hasFlag(keyState, 49184))
				{
					if (prompt == null)
					{
						prompt = new SmsScreen();
					}
					// 未完成时先显示提示界面
					if (!prompt.isComplete())
					{
						prompt.showScreen(this);
					}
					else
					{
						if (!popup.advance())
						{
							if (popup.getScene() == 0)
							{
								this.onEvent((byte) 8);
							}
							else
							{
								this.enterLevel();
							}
							popup.dispose();
						}
					}
				}
				else if (hasFlag(keyState, 65536))
				{
					if (prompt == null)
					{
						prompt = new SmsScreen();
					}
					// 未完成时先显示提示界面
					if (!prompt.isComplete())
					{
						prompt.showScreen(this);
					}
					else
					{
						if (popup.getScene() == 0)
						{
							this.onEvent((byte) 8);
						}
						else
						{
							this.enterLevel();
						}
						popup.dispose();
					}
				}
				break;

			/** 排名页面 */
			case 15:
				// After the gate, confirm enters the level in the mode set from the menu.
				if (hasFlag(keyState, 49184))
				{
					if (prompt == null)
					{
						prompt = new SmsScreen();
					}
					// 未完成时先显示提示界面
					if (!prompt.isComplete())
					{
						prompt.showScreen(this);
					}
					else
					{
						// 进入关卡
						this.enterLevel();
					}
				}
				else if (hasFlag(keyState, 65536))
				{
					// 主菜单
					this.onEvent((byte) 3);
				}
				break;

			/** 确定退出游戏 */
			case 18:
				if (hasFlag(keyState, 65536))
				{
					// With nextScreen set, the music is stopped before control passes to that
					// screen. Without it, back returns to the main menu.
					if (nextScreen == null)
					{
						onEvent((byte) 3);
					}
					else
					{
						audio.stop();
						GameCanvas.setScreen(nextScreen);
						nextScreen.updateTouchRegions();
						nextScreen = null;
						return;
					}
				}
				else if (hasFlag(keyState, 32768))
				{
					GameCanvas.stop();
				}
				break;

			case 22:
				// openWebsite already stops the canvas and quits in its finally block, and the
				// extra stop follows it.
				if (hasFlag(keyState, 32768))
				{
					openWebsite();
					GameCanvas.stop();
				}
				else if (hasFlag(keyState, 65536))
				{
					GameCanvas.stop();
				}
				break;

			case 23:
				if (hasFlag(keyState, 32768))
				{
					openWebsite();
					GameCanvas.stop();
				}
				else if (hasFlag(keyState, 65536))
				{
					this.onEvent((byte) 3);
				}
				break;
			case 101:
				// 剧情
				if (hasFlag(keyState, 65536))
				{
					this.onEvent((byte) 3);
				}
				break;
		}
		
		updateTouchRegions();
	}
	
	/**
	 * 设置界面激活状态
	 * 
	 * @param active
	 */
	public final void setActive(boolean active)
	{
		// Touch regions are rebuilt on activation, which handleKeys relies on after resuming from
		// an interruption.
		super.setActive(active);
		updateTouchRegions();
	}

	/**
	 * 进入关卡
	 */
	public final void enterLevel()
	{
		// Only mode 0 with a bonus level goes to the memory game, loaded with getBonusCount. Every
		// other case restarts StageScreen. Both screens are built once, given this screen, and
		// reused afterwards.
		if (this.state.getMode() == 0
				&& this.state.isBonusLevel())
		{
			if (memoryGame == null)
			{
				memoryGame = new MemoryGameScreen(this);
			}
			this.memoryGame.loadLevel(this.state.getBonusCount());
			GameCanvas.setScreen(memoryGame);
		}
		else
		{
			if (stageScreen == null)
			{
				stageScreen = new StageScreen(this);
			}
                this.stageScreen.restart();
                GameCanvas.setScreen(stageScreen);
		}
		// The cache is cleared after the switch, so the new screen loads only what it needs.
		ResourceLoader.clearCache();
	}

	/**
	 * 切换到某个下级场景
	 * 
	 * @param screen
	 */
	public final void setNextScreen(BaseScreen screen)
	{
		// Stored until a back action in states 4, 7 or 18 uses it once and clears it.
		nextScreen = screen;
		updateTouchRegions();
	}
	
	public final void updateTouchRegions()
	{
		// Does nothing without pointer events. Otherwise it clears the old regions, adds the
		// regions for the current state plus those from addLeftTouch and addRightTouch, then
		// registers them.
		if (!GameMidlet.getGameCanvas().hasPointerEvents())
		{
			return;
		}
		BaseScreen.resetTouchKeys();
		int x, y, width, height;
		switch (screenState)
		{
			case 2:
				// 点击任意键
				BaseScreen.addTouchRegion(16384, 0, 0, screenWidth, screenHeight - 20);
				break;

			case 3:
				// 主菜单
				x = screenWidth >> 1;
				for (int i = 0; i < this.menuItems.length; i++)
				{
					// Each menu row gets a 100×26 box centred on the row drawn in render. Example:
					// row 0 starts at (screenWidth/2 - 50, 42).
					BaseScreen.addTouchRegion(16384, x - 50, 55 + (i * 28) - 13, 100, 26);
				}
				break;

			case 4:
				if (subFocus == -1)
				{
					x = 0;
					y = 100;
					width = screenWidth;
					height = Fonts.plainFont.getHeight() + 2;

					for (int i = 0; i < this.state.menuTitles.length; i++)
					{
						BaseScreen.addTouchRegion(16384, x, y, width, height - 1);
						y += height;
					}
				}
				else
				{
					// 关于游戏
					switch (this.focusRow)
					{
						case 0:
						case 1:
							// Two 20×10 boxes sit over the up and down arrows that drawArrows
							// draws.
							x = (screenWidth >> 1) - 10;
							y = screenHeight - 30 - 1 - 10;
							width = 20;
							height = 10;
							BaseScreen.addTouchRegion(1024, x, y, width, height);
							BaseScreen.addTouchRegion(2048, x, screenHeight - 30 - 1 + 1, width, height);
							break;

						case 2:
							x = 0;
							y = 60;
							width = screenWidth;
							height = Fonts.plainFont.getHeight() + 2;
							for (int i = 0; i < 8; i++)
							{
								BaseScreen.addTouchRegion(16384, x, y, width, height - 1);
								y += height;
							}
							if (confirming)
							{
								//隐藏其他按钮
								BaseScreen.resetTouchKeys();
								BaseScreen.addTouchRegion(16384, 0, 100, screenWidth, 180);
							}
							break;

						case 3:
							x = 0;
							y = 60;
							width = screenWidth;
							height = Fonts.plainFont.getHeight() + 2;
							for (int i = 8; i < 15; i++)
							{
								BaseScreen.addTouchRegion(16384, x, y, width, height - 1);
								y += height;
							}
							if (confirming)
							{
								//隐藏其他按钮
								BaseScreen.resetTouchKeys();
								BaseScreen.addTouchRegion(16384, 0, 100, screenWidth, 180);
							}
							break;

						case 4:
							x = 0;
							y = 60;
							width = screenWidth;
							height = Fonts.plainFont.getHeight() + 2;
							for (int i = 15; i < this.state.itemInfo.length; i++)
							{
								BaseScreen.addTouchRegion(16384, x, y, width, height - 1);
								y += height;
							}
							if (confirming)
							{
								//隐藏其他按钮
								BaseScreen.resetTouchKeys();
								BaseScreen.addTouchRegion(16384, 0, 100, screenWidth, 180);
							}
							break;
					}
				}
				break;

			case 7:
				// 音量
				BaseScreen.addTouchRegion(1024, 125, 100 - 12, 25, 12);
				BaseScreen.addTouchRegion(2048, 125, 100 + 15, 25, 12);
				break;

			case 8:
				// 地图
				int bottom = screenHeight;
				// Two 15×20 boxes sit beside the level arrows at the bottom centre. This case
				// falls through into default, which only breaks.
				BaseScreen.addTouchRegion(4096, (screenWidth >> 1) - 25 - 15, bottom - 20, 15, 20);
				BaseScreen.addTouchRegion(8192, (screenWidth >> 1) + 25, bottom - 20, 15, 20);

			default:
				break;
		}
		addLeftTouch();
		addRightTouch();
		BaseScreen.registerTouchKeys();
	}

	/**
	 * 点击操作
	 */
	public final boolean hitTest(int index)
	{
		// Returns false when the tap only moved focus to a different row. It returns true when the
		// row was already focused, the index is out of range, or the state has no list. Example:
		// with the menu cursor on 1, tapping 3 moves the cursor and returns false, and tapping 3
		// again returns true.
		switch (screenState)
		{
			case 3:
				if (index < this.menuItems.length)
				{
					if (this.menuCursor != index)
					{
						this.menuCursor = (byte) index;
						return false;
					}
				}
				break;

			case 4:
				if (subFocus == -1)
				{
					// 游戏信息列表
					if (index < this.state.menuTitles.length)
					{
						if (this.focusRow != index)
						{
							this.focusRow = index;
							return false;
						}
					}
				}
				// 主要是用来定位焦点的位置
				else
				{
					// While the detail overlay is open, taps do not move focus.
					if (!confirming)
					{
						// 子列表选项区
						switch (this.focusRow)
						{
							case 2:
								if (index < 8)
								{
									if (subFocus != index)
									{
										subFocus = index;
										return false;
									}
								}
								break;
							case 3:
								if (index < 7)
								{
									if (subFocus != index)
									{
										subFocus = index;
										return false;
									}
								}
								break;

							case 4:
								if (index < (this.state.itemInfo.length - 15))
								{
									if (subFocus != index)
									{
										subFocus = index;
										return false;
									}
								}
								break;
						}
					}
				}
				break;
		}
		return true;
	}

	private static void openWebsite()
	{
		try
		{
			// The stack trace is printed if the request fails. Either way the finally block stops
			// the canvas and quits the MIDlet.
			GameMidlet.getInstance().platformRequest("http://gameportal.example/gamecms/go/jpgd");
		}
		catch (ConnectionNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			GameCanvas.stop();
			GameMidlet.quit();
		}
	}
	
}
