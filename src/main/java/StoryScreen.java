/*
 * Runs the story sequences: it draws a scrolling two-layer background, a speaker portrait and a
 * text box for the current script line, and an intro page with a column-by-column reveal and a
 * moving sprite. setScene must be called before paint, because it creates the TextPager that paint
 * uses; advance then steps through the scene, and dispose releases the pager and the image cache.
 * drawBackground moves the shared scrollOffset by 2 on each call, whichever drawing method calls
 * it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScreen {
    private int width;
    private int height;
    private TextPager textPanel;
    private int sceneIndex;
    private int lineIndex;
    private int screenWidth = GameConfig.getInstance().getWidth();
    private int screenHeight = GameConfig.getInstance().getHeight();
    private int scrollOffset;
    private int wordIndex;
    private int revealCount;

    /**
     * Each scene alternates a portrait path with the line spoken beside it, so lineIndex always
     * points at a portrait and lineIndex + 1 at its text.
     */
    private final String[][] script = {
            {
                    "/tx/nw.png",
                    "女娲：呼！~呼！~不好，我法力将要耗尽了，想不到密码石如此深奥，看来凭我之力无法完全复原，解铃还须系铃人啊!~",
                    "/tx/jzy.png",
                    "姜子牙：娘娘，找我有何事？请您吩咐便是。",
                    "/tx/nw.png",
                    "女娲：封神榜乃是天地灵气汇聚而成，必须由不同汇聚灵气的神器来破解封神密码，方可复原。",
                    "/tx/jzy.png",
                    "姜子牙：我该如何去做？我法力浅薄，天资愚钝，如何担此大任？",
                    "/tx/nw.png",
                    "女娲：我将方天之下的神器交付于你，可让众仙协助于你，封神榜与你有缘，劳烦你了。",
                    "/tx/jzy.png",
                    "姜子牙：请娘娘放心，姜子牙去也！"
            },
            {
                    "/tx/jzy.png",
                    "姜子牙：哪吒，我命你去收服凌云杖，解密其中封神名册",
                    "/tx/nz.png",
                    "哪吒：领命！"
            },
            {
                    "/tx/jzy.png",
                    "姜子牙：我借来了龙王的定海珠，你用雷锤敲打可以发挥无穷力量。",
                    "/tx/lzz.png",
                    "雷震子：我定不辱使命。"
            },
            {
                    "/tx/jzy.png",
                    "姜子牙：二郎神杨戬听令，命你和哮天犬拿着日月珠，解开神器密码。",
                    "/tx/els.png",
                    "二郎神：得令！哮天犬出发！"
            },
            {
                    "/tx/jzy.png",
                    "姜子牙：托塔天王李靖，命你率领金吒、木吒前去打探神器下落。",
                    "/tx/lj.png",
                    "李靖：我有玲珑宝塔，姜兄不必担心！我定收复那开天珠！"
            },
            {
                    "/tx/jzy.png",
                    "姜子牙：飞虎将军，地煞刀曾经是你的宝物，就劳驾你打开神器了。",
                    "/tx/hfh.png",
                    "黄飞虎：姜兄不必客气，能为女娲娘娘效力，义不容辞！"
            },
            {
                    "/tx/jzy.png",
                    "姜子牙：武王，您的帝王气息可以震慑一切妖魔。我用五色神光助您一臂之力！",
                    "/tx/jf.png",
                    "姬发：如果不能为苍生作出一点微薄之力，如何做一个君王！"
            },
            {
                    "/tx/jzy.png",
                    "姜子牙：自古英雄出少年，你是师祖的得意门生，定能获得金玲珑中的灵气！",
                    "/tx/yzz.png",
                    "云中子：我有神光石在手，封神名册定会恢复。"
            },
            {
                    "/tx/jzy.png",
                    "姜子牙：师弟，现在是生死存亡之际，希望你能摒弃前嫌，全力相助！",
                    "/tx/sgb.png",
                    "申公豹：我只是为我自己的神位恢复，那么番天印就归我啦，哈哈！"
            },
            {
                    "/tx/jzy.png",
                    "姜子牙：娘娘，法器已经全部用上了，可是神榜还有很多名字没有恢复。",
                    "/tx/nw.png",
                    "女娲：子牙不必自责，我法力恢复了八成，让我来做最后一些神位的恢复。"
            },
            {
                    "/tx/nw.png",
                    "女娲：万物皆于我所用，我将集合天地之精华，日月之灵气，解救众生于水火我将义不容辞！"
            }
    };

    public StoryScreen() {
        this.width = GameConfig.getInstance().getWidth();
        this.height = GameConfig.getInstance().getHeight();
    }


    public final void paint(Graphics g) {
        g.setColor(0x00403D);
        g.fillRect(0, 0, this.width, this.height);
        // Passing 150 - height moves the background strip up by the screen height minus 150.
        this.drawBackground(g, 150 - height);
        Image img = ResourceLoader.loadImage(script[this.sceneIndex][this.lineIndex]);
        GraphicsUtil.drawImageAt(g, img, 0, 150,
                Graphics.LEFT | Graphics.BOTTOM);
        Image img2 = ResourceLoader.loadImage("/dhk.png");
        GraphicsUtil.drawImageAt(g, img2, 0, 150,
                0);
        this.textPanel.paint(g);
        MenuRenderer.drawChoiceBar(g, MenuRenderer.LABEL_STORY_LEFT, MenuRenderer.LABEL_STORY_RIGHT);
    }

    private void showLine() {
        if (this.textPanel == null) {
            this.textPanel = new TextPager();
        }

        // The text box starts at (7, 155), spans the screen width less 14 and is 67 pixels high,
        // below the portrait row that ends at y 150.
        this.textPanel.layout(this.script[this.sceneIndex][this.lineIndex + 1], Fonts.plainFont, 7, 155, this.screenWidth - 14, 67, 0);
        this.textPanel.startAnimating((byte) 2);
        this.textPanel.setColor(0xAFF5FF);
    }

    public final void dispose() {
        if (this.textPanel != null) {
            this.textPanel.reset();
        }

        this.textPanel = null;
        ResourceLoader.clearCache();
    }

    public final void setScene(int sceneId) {
        this.sceneIndex = sceneId;
        this.lineIndex = 0;
        this.showLine();
    }

    /**
     * Returns true while there is more to show: first the rest of the current text, then the next
     * portrait and line pair. Example: scene 1 has four entries, so lineIndex goes from 0 to 2 and
     * then advance returns false. The last scene has two entries, so advance returns false once
     * its text has scrolled.
     */
    public final boolean advance() {
        if (this.textPanel != null && this.textPanel.canScrollDown()) {
            this.textPanel.scrollDown();
            return true;
        } else if (this.lineIndex < this.script[this.sceneIndex].length - 2) {
            this.lineIndex += 2;
            this.showLine();
            return true;
        } else {
            return false;
        }
    }

    private void drawBackground(Graphics g, int y) {
        // 滚动背景布
        Image imag = ResourceLoader.loadImage("/niaobg2.png");
        int rightWidth;

        int scrollSpeed = 2;
        // The wrap point is the width of niaobg2, and the second layer reuses the same offset.
        scrollOffset += scrollSpeed;
        if (scrollOffset >= imag.getWidth()) {
            scrollOffset = 0;
        }
        rightWidth = imag.getWidth() - scrollOffset;

        // Draws from scrollOffset to the image edge, then fills any gap from the image start.
        // Example: width 300, screen 240, offset 100: 200 pixels go to x 0, then 40 from source x
        // 0 go to x 200.
        GraphicsUtil.drawRegion(
                g,
                imag,
                scrollOffset,
                0,
                rightWidth < screenWidth ? rightWidth : screenWidth,
                imag.getHeight(),
                0,
                0,
                y,
                0);

        if (rightWidth < screenWidth) {
            GraphicsUtil.drawRegion(g, imag, 0, 0, screenWidth - rightWidth, imag.getHeight(), 0, rightWidth, y, 0);
        }

        Image background2 = ResourceLoader.loadImage("/niaobg.png");
        rightWidth = background2.getWidth() - scrollOffset;

        GraphicsUtil.drawRegion(
                g,
                background2,
                scrollOffset,
                0,
                rightWidth < screenWidth ? rightWidth : screenWidth,
                background2.getHeight(),
                0,
                0,
                y + imag.getHeight(),
                0);

        if (rightWidth < screenWidth) {
            GraphicsUtil.drawRegion(g, background2, 0, 0, screenWidth - rightWidth, background2.getHeight(), 0, rightWidth, y + imag.getHeight(), 0);
        }
    }

    public final boolean drawStoryPage(Graphics g) {
        drawBackground(g, 0);
        int stripHeight;
        Image img = ResourceLoader.loadImage("/kcw.png");

        // The kcw image is revealed from right to left as 11 columns, each in six steps. line
        // counts the full columns and remain the sixths of the next column to the left. Example:
        // revealCount 14 shows columns 9 and 10 whole and the top two sixths of column 8, offset
        // by (10, 15).
        if (this.revealCount > 0 && this.revealCount <= 66) {
            int line = this.revealCount / 6;
            if (line > 0) {
                stripHeight = img.getWidth() / 11;
                GraphicsUtil.drawRegion(g, img,
                        stripHeight * (11 - line), 0,
                        img.getWidth() / 11 * line,
                        img.getHeight(),
                        0, stripHeight * (11 - line) + 10, 15, Graphics.TOP | Graphics.LEFT);
            }

            int remain = this.revealCount % 6;
            if (remain != 0) {
                int remainIndex = img.getWidth() / 11 * (11 - line - 1);
                stripHeight = img.getHeight() / 6;

                GraphicsUtil.drawRegion(g, img,
                        remainIndex, 0,
                        img.getWidth() / 11,
                        remain * stripHeight,
                        0, remainIndex + 10, 15, Graphics.TOP | Graphics.LEFT);
            }
        }

        // Stops at 66 = 11 × 6, when every column is shown; only reset starts it again.
        if (this.revealCount < 66) {
            this.revealCount++;
        }

        Image imgW = ResourceLoader.loadImage("/xh.png");
        // Seven-frame strip, right-anchored at wordIndex × 5, so it moves 5 pixels and one frame
        // per call.
        GraphicsUtil.drawRegion(g, imgW, (imgW.getWidth() / 7) * (wordIndex % 7),
                0,
                imgW.getWidth() / 7,
                imgW.getHeight(),
                0,
                this.wordIndex * 5, 80, Graphics.TOP | Graphics.RIGHT);

        // Once the sprite has passed the right edge, wordIndex resets and true reports the intro
        // finished; until then a label from bword.png is drawn in the bottom-right corner.
        if (this.wordIndex * 5 - imgW.getWidth() / 7 > screenWidth) {
            this.wordIndex = 0;
            return true;
        } else {
            this.wordIndex++;
            Image imgI = ResourceLoader.loadImage("/bword.png");
            GraphicsUtil.drawRegion(
                    g,
                    imgI,
                    0,
                    13 * MenuRenderer.LABEL_STORY_RIGHT,
                    25,
                    13,
                    0,
                    this.screenWidth - (imgI.getWidth() >> 1),
                    this.screenHeight - 2,
                    Graphics.BOTTOM | Graphics.HCENTER);
            return false;
        }
    }

    public final void reset() {
        this.wordIndex = 0;
        this.scrollOffset = 0;
        this.revealCount = 0;
    }

    public final int getScene() {
        return this.sceneIndex;
    }
}
