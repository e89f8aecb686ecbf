/*
 * Keeps one shared game state: the mode, the current and best level, per-level best scores,
 * timed-mode totals and ranking, and the text tables shown in help screens. getInstance builds the
 * single object and fills it from record 1 of the record store, or writes a default record when
 * the store is empty. save writes the same fields in the same order and then closes the store, so
 * the record layout is set by the order of the writes in save and the reads in getInstance.
 * advanceTurn, submitRanking and setPaused call save, while setMode and resetOutcome recompute
 * item kinds, item slots and the current score from the mode and level. It also draws item
 * descriptions and the countdown bar and digits.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 该类用于保存游戏的状态。
 * 便于游戏的开局、暂停、结束以及保存恢复。
 * 该类中的数据可分为两种，一种为游戏进程中不用回存的临时数据，
 * 另一种为游戏关卡进行中存储的关卡和积分信息。
 * 这些信息当关卡状态发生变化时会保存一次到Record Store中。
 */
public final class GameState {
    /**
     * Set once by getInstance and used directly by applyModeSettings, so every caller shares this
     * one object.
     */
    private static GameState instance = null;
    /**
     * One of three flags isBusy checks; only setSuspended changes it.
     */
    private boolean suspended = false;
    /** 音乐音效标志 */
    private boolean soundEnabled = true;
    /** 是否为首次进入游戏 */
    private boolean firstLaunch = true;
    /** 排名 */
    private int[] ranking = new int[5];

    /** 游戏模式 */
    private int mode = 0; // 0:剧情模式, 1:生存时间, 2:记忆测试

    /** 暂停标志 */
    private boolean paused = false;

    /** 图块宽度 */
    public static int tileWidth = 7 + 14;
    /** 图块高度 */
    public static int tileHeight = 7 + 14;
    /** 格子宽度 */
    public static int cellWidth = 9 + 16;
    /** 格子高度 */
    public static int cellHeight = 9 + 16;

    /** 每关分数 */
    private int[] levelScores = new int[27];

    public static int textColor = 8726022;
    /**
     * Only setOutcome sets it to a non-zero value; resetOutcome puts it back to 0.
     */
    private int outcome = 0;

    // 游戏关卡进行中存储的关卡和积分信息

    /** 当前进行到的关卡。 */
    private int level = 0;
    /** 当前通过的最大关卡数 */
    private int maxLevel = 0;
    /** 通关次数 */
    private int stagesCleared = 0;
    /** 总分 */
    private int totalScore = 0;
    /** 能量值 */
    private int energy = 500;
    /** 当前完成的奖励关卡计数 */
    private int bonusCount = 0;
    /** 备用步数 */
    private int spareMoves = 0;
    /** 道具种类 */
    private int itemKinds = 0;
    /** 道具槽数量 */
    private int itemSlots = 0;
    /** 当前分数 */
    private int currentScore = 0;
    /** 现有能量 */
    private int charge = 0;

    /** 各个道具对应槽子的位置 */
    public static final int[] slotPositions = new int[] {
            46, 68
            , 46, 89
            , 46, 110
            , 46, 131
            , 46, 152
            , 46, 173
            , 46, 194
    };

    /** 道具名称与说明 */
    public String[][] itemInfo = {
            {"七巧玲珑心", "同时消除4个宝石即可随机获得，可炸掉以它为中心的8个宝石，闯过“三仙岛”奖励获得此法宝。"},
            {"定海珠", "同时消除4个宝石即可随机获得，可消除它所在行的所有宝石，闯过“轩辕坟”奖励获得此法宝"},
            {"日月珠", "同时消除4个宝石即可随机获得，可消除它所在列的所有宝石，闯过“游魂关”奖励获得此法宝"},
            {"开天珠", "同时消除4个宝石即可随机获得，可消除以它为中心的行和列的所有宝石，闯过“李古庄”奖励获得此法宝"},
            {"定风珠", "同时消除4个宝石即可随机获得，可消除某种相同颜色的宝石，闯过“碧游宫”奖励获得此法宝"},
            {"五色神光", "同时消除4个宝石即可随机获得，可随机将多个宝石变为同一个花色，闯过“古战场”奖励获得此法宝"},
            {"神光石", "同时消除4个宝石即可随机获得，可消去四个角落16个宝石，闯过“西岐”奖励获得此法宝"},
            {"番天印", "同时消除4个宝石即可随机获得，可代替任何种类的宝石，闯过“桃花岭”奖励获得此法宝"},
            {"凌云杖", "连续消除2次绿宝石即可激活，同时可随机获得2个法宝，闯过“九龙岛”奖励获得此神器"},
            {"三宝玉如意", "连续消除2次黄宝石即可激活，同时可以击碎以任意黄宝石为中心的9个宝石，闯过“三山关”奖励获得此神器"},
            {"火魂棍", "连续消除2次红玛瑙即可激活，同时可以让时钟倒流1分钟，闯过“朝歌”可获得此神器"},
            {"封魔剑", "连续消除2次蓝宝石即可激活，同时冰冻所有宝石的自动掉落，时间也会停止，闯过“汜水关”奖励获得此神器"},
            {"地煞刀", "连续消除2次紫宝石即可激活，可连续消除密码石下面的3个宝石，闯过“蓬莱”奖励获得此神器"},
            {"开山斧", "连续消除2次灰宝石即可激活，同时出现一道闪电，劈开石头，闯过“崇城”奖励获得此神器"},
            {"金玲珑", "连续消除2次金宝石即可激活，同时可提前召唤出一个密码石，闯过“绝龙岭”奖励获得此神器"},
            {"石头", "用于在有石头的关卡中，占一个位置不动，除了开山斧能消去以外，其他均不能消去，"},
            {"密码石", "内涵封神印字，可以组成封神榜的名册"},
            {"激光灯", "激光灯全部亮起后，会招唤麒麟之火，消除更多宝石"},
            {"时钟", "计算时间的钟表"},
    };
    /** 规则、操作介绍的文本 */
    public String[] ruleTexts = {
            "密码石：是胜利的关键，通过消去宝石把它下降到最下面一行，密码石被收集到名册袋中。在规定的时间内收集10个密码石，游戏胜利。",
            "名册盅：是用来存放收集到的密码石，每关有10个密码石。每收集到一个密码石将点亮一个名册",
            "钟表：是用来计算每关时间的，每关有X秒，倒数到0时，时间耗尽,游戏失败",
            "神器鼎：是用来放神器的口袋，闯关后陆续会有神器出现，神器具有强大的法力，可以帮助你快速的收集到密码石。每关开始要仔细阅读神器的功能哦",
            "连续消除4个宝石，将会获得一个法宝，每关都会有新法宝出现，他们功能强大，可以帮助你快速的收集密码石。每关开始要仔细阅读神器的功能哦！",
            "您已经消除了1次该颜色宝石，还需要再消除1次相同同颜色宝石才能激活相应神器哦!",
            "太棒了，你已经学会如何使用神器了！",
            "激光灯：每消除一次宝石，就会亮起一盏灯，全部亮起后，会召唤麒麟之火，消除更多宝石。如果长时间不消去宝石，激光灯会灭哦"
    };
    /** 游戏菜单标题 */
    public String[] menuTitles = {"游戏规则", "操作方法", "法宝介绍", "神器介绍", "其他介绍"};
    /** 游戏单机模式介绍 */
    public String[] modeTexts = {
            "剧情模式：本模式是由剧情的引导下，在规定的时间内，通过宝石移动使相同颜色的宝石横、竖排列3个以上即消去，使每关出现的密码石下降到最下面一行，成功完成封神榜的名册修复。",
            "时速挑战：本模式是不断的消去宝石，当集满上面的能量条，则游戏胜利进入下一关。如果不消去宝石，能量条会减少哦，当能量条减少为0时，游戏失败！",
            "记忆大考验：游戏中会穿插记忆大考验的小游戏，游戏开始时宝石按照随机顺序排放，玩家可同时翻开2个花色的宝石，必须记住其翻开的花色，相同的2个花色既可消除。",
            "在规定的时间内，通过宝石移动使相同颜色的宝石横、竖排列3个以上即消去，使每关出现的密码石下降到最下面一行，成功完成封神榜的名册修复。"
    };

    /** 模式介绍与操作方法 */
    public String[] helpTexts = {
            "1> " + modeTexts[0] + "\n\n2> " + modeTexts[1] + "\n\n 3>" + modeTexts[2],
            GameMidlet.getGameCanvas().hasPointerEvents() ? "本游戏为全屏触摸，请点击相应位置实现相应功能。" :
            "2或向上键：向上\n8或向下键：向下\n6或右键：向右\n4或左键：向左\n5或中键：选择\n左软键：确定\n右软键：返回"
    };

    /** 英雄姓名 */
    public static final String[] heroNames = new String[]{
            "柏鉴 黄天化 黄飞虎 闻聘",
            "崇黑虎 崔英 蒋雄 陈梦庚",
            "闻仲 武衍公 罗宣 胡云鹏",
            "朱招 高震 申公豹 高系平",
            "王蛟 刘环 吕岳 周信 李奇",
            "朱天麟 杨文辉 李平 恶来",
            "苏护 金奎 姬叔明 黄天禄",
            "龙环 孙子羽 胡升 鲁仁杰",
            "晁雷 姬叔 伯邑考 叶景昌",
            "周纪 胡雷 高贵 余成 孙宝",
            "黄天祥 魔礼红 比干 窦荣",
            "韩升 韩变 苏全忠 魔礼寿",
            "鄂顺 郭宸 董忠 高衍 黄真",
            "卢昌 纪丙 姚公孝 魔礼海",
            "施桧 孙乙 李豹 朱义 陈坎",
            "黎仙 方保 李洪仁 王龙茂",
            "詹秀 邓玉 李新 典通 吴旭",
            "徐正道 吕自成 龚清 王虎",
            "单百招 高可 任来聘 戚成",
            "卜同 姚公 唐天正 张智雄",
            "申礼 闻杰 毕德 刘达 贾成",
            "程三益 陈继真 须成 孙祥",
            "黄景元 呼百颜 王平 革高",
            "柏有患 鲁修德 刘衡 夏祥",
            "余惠 鲍龙 鲁芝 张奇 郭巳",
            "黄丙庆 金南道 陈元 车坤",
            "桑成道 周庚 齐公 霍之元"
    };

    public int[] scoreTable = {
            455, 193, 449, 232,
            381, 256, 311, 262,
            216, 277, 235, 229,
            362, 195, 299, 185,
            247, 179, 280, 128,
            346, 129, 403, 156,
            459, 107, 402, 74,
            337, 60, 279, 28,
            230, 72, 164, 135,
            126, 176, 184, 188,
            152, 257, 90, 254,
            36, 279, 15, 226,
            102, 214, 53, 160,
            122, 80, 36, 61
    };

    /** 存档 */
    private RecordStore recordStore = null;
    /** 存档名称 */
    private String recordStoreName = "rrtouch_abdk-009";
    /** 道具说明最后一次绘制的id */
    private int lastDrawnIndex = -1;
    /** 共用的道具说明文字框 */
    private TextPager textBox = null;

    /**
     * 获取GameState类的唯一对象实例
     * @return GameState对象。
     */
    public static GameState getInstance() {
        // Only the first call builds and loads the object; later calls return it unchanged, even
        // if loading failed.
        if (instance == null) {
            instance = new GameState();
            //打开存档
            if (instance.recordStore == null) {
                // openRecordStore leaves recordStore null when opening throws, which the next
                // check relies on.
                instance.openRecordStore();
            }
            //存档打不开时用默认数据
            if (instance.recordStore == null) {
                // With no store the object keeps its field defaults: first launch, level 0, energy
                // 500 and an all-zero ranking.
                return instance;
            }
            int rsNum = 0;
            try {
                rsNum = instance.recordStore.getNumRecords();
                // An empty store gets a default record written at once, so record id 1 exists from
                // then on; save also closes the store.
                if (rsNum == 0) {
                    //如果record store中没记录，则写一个默认的存档
                    instance.save();
                } else {
                    //如果record store中有记录，则读档
                    PacketReader reader = new PacketReader();
                    // Must match the flatSize used by the writer in save.
                    reader.flatSize = 9992;
                    byte[] record = null;
                    try {
                        // Only record 1 is used; save adds it when the store is empty and
                        // overwrites it later.
                        record = instance.recordStore.getRecord(1);
                    } catch (InvalidRecordIDException e8) {
                        e8.printStackTrace();
                    } catch (RecordStoreException e8) {
                        e8.printStackTrace();
                    }
                    reader.readPacket(new ByteArrayInputStream(record));
                    // The flag written by writeBoolean in save is read back as one byte and counts
                    // as true only when it equals 1.
                    instance.firstLaunch = (reader.readByte() == 1);

                    // Fields are read in exactly the order save writes them; adding or moving a
                    // field means changing both methods together.
                    instance.maxLevel = reader.readInt();
                    // 恢复时从最高关开始
                    instance.level = instance.maxLevel;
                    instance.bonusCount = reader.readInt();
                    // level was just set to maxLevel, so this reads the same number of scores that
                    // save wrote (one per level up to maxLevel).
                    for (int i = 0; i < instance.level; i++) {
                        instance.levelScores[i] = reader.readInt();
                    }
                    instance.stagesCleared = reader.readInt();
                    instance.totalScore = reader.readInt();
                    instance.energy = reader.readInt();
                    // Five ranking entries follow, matching the ranking array length.
                    for (int i = 0; i < instance.ranking.length; i++) {
                        instance.ranking[i] = reader.readInt();
                    }
                    // The current score is not saved, so a restored game always starts it at 0.
                    instance.currentScore = 0;
                }
            } catch (RecordStoreNotOpenException e6) {
                e6.printStackTrace();
            }
        }
        // When a record is read, the store is left open here, and the next save reuses that open
        // handle.
        return instance;
    }

    /**
     * 存档方法。
     * 本游戏的存档主要是存储某个游戏进程中的里程碑，
     * 存档后会关闭Record Store。
     */
    public final void save() {
        //存recode
        PacketWriter packetWriter = new PacketWriter();
        // Same value as in getInstance, so the reader and writer agree.
        packetWriter.flatSize = 9992;
        packetWriter.writeBoolean(this.firstLaunch);

        packetWriter.writeInt(this.maxLevel);
        packetWriter.writeInt(this.bonusCount);
        // Only the first maxLevel scores are stored. For example, maxLevel 3 writes
        // levelScores[0..2], and getInstance reads back exactly three.
        for (int i = 0; i < this.maxLevel; i++) {
            packetWriter.writeInt(this.levelScores[i]);
        }
        packetWriter.writeInt(this.stagesCleared);
        packetWriter.writeInt(this.totalScore);
        packetWriter.writeInt(this.energy);
        for (int i = 0; i < this.ranking.length; i++) {
            packetWriter.writeInt(this.ranking[i]);
        }

        byte[] data = packetWriter.toBytes();
        try {
            // The store may have been closed by an earlier save, so it is reopened on demand.
            if (this.recordStore == null) {
                openRecordStore();
            }
            //存档打不开时不存
            if (this.recordStore == null) {
                return;
            }
            int num = this.recordStore.getNumRecords();
            // The first write adds the record, which gets id 1 in a new store; later writes
            // replace record 1 in place.
            if (num == 0)//没有存档
            {
                this.recordStore.addRecord(data, 0, data.length);//没有记录则写新档
            } else {
                this.recordStore.setRecord(1, data, 0, data.length);//有记录则保存存档
            }

        } catch (RecordStoreNotOpenException e3) {
            e3.printStackTrace();
        } catch (InvalidRecordIDException e3) {
            e3.printStackTrace();
        } catch (RecordStoreFullException e3) {
            e3.printStackTrace();
        } catch (RecordStoreException e6) {
            e6.printStackTrace();
        }


        // Closing here means every save reopens the store on its next call.
        if (this.recordStore != null) {
            try {
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException e6) {
                e6.printStackTrace();
            }
            this.recordStore = null;
        }
    }

    /**
     * 获取当前处于第几关的信息。
     * @return 当前关卡数。
     */
    public final int getLevel() {
        return this.level;
    }

    /**
     * 设置当前关卡。
     * @param lvl 关卡数，限制在0到27之间。
     */
    public final void setLevel(int lvl) {
        // Values outside 0 to 27 are clamped, so -3 becomes 0 and 40 becomes 27.
        if (lvl < 0) {
            lvl = 0;
        }
        if (lvl > 27) {
            lvl = 27;
        }
        this.level = lvl;
    }

    /**
     * 获取备用步数。
     * @return 备用步数。
     */
    public final int getSpareMoves() {
        return this.spareMoves;
    }

    /**
     * 设置备用步数。
     * @param step 备用步数。
     */
    public final void setSpareMoves(int step) {
        this.spareMoves = step;
    }

    /**
     * 道具槽数量
     * @return 道具槽数量
     */
    public final int getItemSlots() {
        return this.itemSlots;
    }

    /**
     * 随机产生一个道具
     * @return 道具或null。
     */
    public final Tile pickRandomItem() {
        // 生存时间模式无法获得道具
        if (this.itemKinds >= 1 && this.mode != 1) {
            // The byte cast applies to the random result before the subtraction, so the index is
            // one less than randomInt(1, itemKinds). With itemKinds 0, or in mode 1, no item is
            // made and null is returned.
            return Tile.create(1, (byte) RandomUtil.randomInt(1, this.itemKinds) - 1);
        } else {
            return null;
        }
    }

    /**
     * 判断道具槽是否开启
     * @param slot 道具槽位置
     * @return 如果道具槽未开启则返回-1.
     */
    public final int checkSlot(int slot) {
        // Slot numbers below itemSlots + 8 count as open. With itemSlots 2, slots 0 to 9 return
        // themselves and 10 or above return -1.
        if (slot >= this.itemSlots + 8) {
            return -1;
        } else {
            return slot;
        }
    }

    /**
     * 获取当前关卡的图案参数
     * @return levelPattern，无则返回null
     */
    public final int[] getLevelPattern() {
        // Mode 2 always uses the same pair, whatever the level.
        if (this.mode == 2) {
            // 记忆大考验
            return new int[]{2, 5};
        }

        if (this.mode == 1) {
            return null;
        }

        int[] result = null;
        // In mode 0 only levels 12 to 26 have a pattern; any other level falls to the default and
        // returns null.
        switch (this.level) {
            case 12:
                result = new int[]{2, 5};
                break;
            case 13:
                result = new int[]{3, 5};
                break;
            case 14:
                result = new int[]{4, 5};
                break;
            case 15:
                result = new int[]{2, 5};
                break;
            case 16:
                result = new int[]{2, 5};
                break;
            case 17:
                result = new int[]{3, 5};
                break;
            case 18:
                result = new int[]{4, 5};
                break;
            case 19:
                result = new int[]{4, 5};
                break;
            case 20:
                result = new int[]{3, 5};
                break;
            case 21:
                result = new int[]{3, 5};
                break;
            case 22:
                result = new int[]{3, 5};
                break;
            case 23:
                result = new int[]{3, 4, 5, 6};
                break;
            case 24:
                result = new int[]{3, 5, 5, 4, 3, 3};
                break;
            case 25:
                result = new int[]{1, 3, 4, 5, 4, 3, 6, 4};
                break;
            case 26:
                result = new int[]{1, 5, 2, 2, 3, 4, 4, 4, 5, 6};
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * 获取当前分数。
     * @return 当前分数。
     */
    public final int getCurrentScore() {
        return this.currentScore;
    }

    /**
     * 增加当前分数。
     * @param score 变化的分数。
     */
    public final void addCurrentScore(int score) {
        // In mode 1 points go to the running total and the energy bar instead of the current
        // score, and nothing is clamped here, unlike addScoreAndEnergy.
        if (this.mode == 1) {
            this.totalScore += score;
            this.energy += score;
            return;
        }
        this.currentScore += score;
    }

    /**
     * 获得方块
     * @param r 行
     * @param c 列
     * @return {r-1,c-1,r-1,c,r-1,c+1,r,c-1,r,c,r,c+1,r+1,c-1,r+1,c,r+1,c+1}
     */
    public static int[] getNeighbors(int r, int c) {
        // The nine row/column pairs of the 3x3 block centred on (r, c), in row order. Nothing is
        // bounded here, so at a board edge some entries can be -1 or past the last index.
        return new int[]{
                r - 1, c - 1
                , r - 1, c
                , r - 1, c + 1
                , r, c - 1
                , r, c
                , r, c + 1
                , r + 1, c - 1
                , r + 1, c
                , r + 1, c + 1
        };
    }

    /**
     * 获取颜色数。
     * @return 颜色数目。
     */
    public final int getColorCount() {
        if (this.mode == 1) {
            return 6;
        }
        if (this.mode == 2) {
            return 6;
        }
        // One more colour every five levels, capped at 6: levels 0-4 give 3, 5-9 give 4, 10-14
        // give 5, and 15 or higher give 6.
        int c = 3 + this.level / 5;

        if (c >= 6) {
            return 6;
        }
        return c;
    }

    /**
     * Values are kept in the range 0 to 7 by setCharge.
     */
    public final int getCharge() {
        return this.charge;
    }

    public final void setCharge(int charge) {
        // Out-of-range values are clamped, so -2 becomes 0 and 9 becomes 7.
        if (charge < 0) {
            charge = 0;
        } else if (charge > 7) {
            charge = 7;
        }
        this.charge = charge;
    }

    public final void addCharge(int charge) {
        // The sum is stored first and then clamped by setCharge. For example, charge 6 plus 3
        // gives 9, which is stored as 7.
        setCharge(this.charge += charge);
    }

    /**
     * 打开存档
     */
    private void openRecordStore() {
        try {
            // The second argument creates the store if it does not exist. Any failure is only
            // printed, leaving recordStore null.
            this.recordStore = RecordStore.openRecordStore(this.recordStoreName, true);
        } catch (RecordStoreNotOpenException e1) {
            e1.printStackTrace();
        } catch (RecordStoreFullException e1) {
            e1.printStackTrace();
        } catch (RecordStoreException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 获取当前游戏模式。
     * @return 0 剧情模式，1 时速挑战，2 记忆大考验
     */
    public final int getMode() {
        return this.mode;
    }

    /**
     * 设置当前游戏模式。
     * @param mode 0 剧情模式，1 时速挑战，2 记忆大考验。
     */
    public final void setMode(int mode) {
        this.mode = mode;
        // Item kinds, slots and the current score depend on the mode, so they are recomputed on
        // every mode change.
        applyModeSettings();
    }

    /**
     * Uses the current level, so in mode 0 the level must be set before calling setMode or
     * resetOutcome.
     */
    private void applyModeSettings() {
        if (this.mode == 0) {
            // One more item kind every three levels, capped at 8. For example, level 1 gives 1,
            // level 4 gives 2, and level 0 gives 0, which makes pickRandomItem return null.
            int kinds = (this.level + 2) / 3;
            if (kinds > 8) {
                kinds = 8;
            }
            instance.itemKinds = kinds;

            // Levels 0 and 1 have no slots; otherwise (level + 1) / 3, capped at 7. For example,
            // level 5 gives 2 and level 20 gives 7.
            int slots = this.level <= 1 ? 0 : (this.level + 1) / 3;
            if (slots > 7) {
                slots = 7;
            }
            instance.itemSlots = slots;

            this.currentScore = 0;
        } else if (this.mode == 2) {
            instance.itemKinds = 8;
            instance.itemSlots = 7;

            // Mode 2 starts from this fixed score rather than 0.
            this.currentScore = 89876;
        } else {
            instance.itemKinds = 8;
            instance.itemSlots = 0;

            this.currentScore = 0;
        }
    }

    /**
     * Also reruns the mode settings, so the current score is reset for a retry.
     */
    public final void resetOutcome() {
        this.outcome = 0;
        applyModeSettings();
    }

    public final int getOutcome() {
        return this.outcome;
    }

    public final void setOutcome(int outcome) {
        this.outcome = outcome;
    }


    /**
     * 用于获取特殊花色的封神榜图片编号
     * @return 不用于封神榜图片刷新时，返回-1，否则返回图片编号.
     */
    public final int getSpecialIndex() {
        // Levels 1, 4, 7, … 22 map to 0 to 7. Java's % keeps the sign, so level 0 gives -1 % 3 =
        // -1 and does not match.
        if (this.level < 23 && (this.level - 1) % 3 == 0) {
            // 1,4,7,10,...,22
            int r = (this.level - 1) / 3;
            return r;

        }
        // Levels 2, 5, 8, … 20 map to 8 to 14. For example, level 11 gives 8 + 3 = 11; every other
        // level returns -1.
        if (this.level < 21 && (this.level - 2) % 3 == 0) {
            // 2,5,8,11,...,20
            int r = (this.level - 2) / 3;
            return 8 + r;
        }
        return -1;
    }

    /**
     * 绘制道具说明
     * @param g 画布
     * @param x 未使用，图标固定绘制在X为20处
     * @param y 图标框的坐标Y
     * @param propId 道具编号
     */
    public final void drawItemInfo(Graphics g, int x, int y, int propId) {
        // 绘制道具图标
        // 绘制图标框
        GraphicsUtil.drawImageAt(g, ResourceLoader.loadImage("/kuang.png")
                , GameConfig.getInstance().getWidth() >> 1, y, Graphics.TOP | Graphics.HCENTER);
        // The passed x is overwritten, and the icon and text start 50 pixels below the frame top.
        x = 20;
        y += 50;
        // 绘制描述文字
        if (propId != this.lastDrawnIndex) {
            // The text box is laid out only when a different item is asked for, so repeated
            // per-frame calls with the same id keep its running animation. lastDrawnIndex is the
            // cache key.
            if (this.textBox == null) {
                this.textBox = new TextPager();
            }
            this.lastDrawnIndex = propId;
            this.textBox.layout(this.itemInfo[propId][1],
                    Fonts.plainFont, x, y, GameConfig.getInstance().getWidth() - 40, 100, 0);
            this.textBox.setColor(0xb00303);
            this.textBox.startAnimating((byte) 2);
        }

        Image image = null;
        int w = 0;
        int h = 0;

        // Ids 0-7 and 15-16 use columns of a 17-column, 2-row strip. Ids 8-14 use rows of a 7-row
        // image, and ids 17-18 use the two columns of a 2x2 image.
        if (propId < 8) {
            image = ResourceLoader.loadImage("/pty.png");
            w = image.getWidth() / 17;
            h = image.getHeight() / 2;
            // The row is chosen at random on each call, so the icon alternates between the strip's
            // two rows from frame to frame.
            int h2 = RandomUtil.randomInt(0, 1) == 0 ? h : 0;
            GraphicsUtil.drawRegion(g, image, w * propId, h2, w, h, 0, x, y, Graphics.TOP
                    | Graphics.LEFT);
        } else {
            if (propId < 15) {
                image = ResourceLoader.loadImage("/faq0.png");
                w = image.getWidth();
                h = image.getHeight() / 7;
                GraphicsUtil.drawRegion(g, image, 0, h * (propId - 8), w, h, 0, x, y, Graphics.TOP
                        | Graphics.LEFT);
            } else {
                if (propId < 17) {
                    image = ResourceLoader.loadImage("/pty.png");
                    w = image.getWidth() / 17;
                    h = image.getHeight() / 2;
                    int h2 = RandomUtil.randomInt(0, 1) == 0 ? h : 0;
                    GraphicsUtil.drawRegion(g, image, w * propId, h2, w, h, 0, x, y,
                            Graphics.TOP
                                    | Graphics.LEFT);
                } else {

                    image = ResourceLoader.loadImage("/qita.png");
                    w = image.getWidth() / 2;
                    h = image.getHeight() / 2;
                    // Only ids 17 and 18 reach here, giving columns 0 and 1.
                    int w2 = w * (propId - 17);
                    int h2 = RandomUtil.randomInt(0, 1) == 0 ? h : 0;
                    GraphicsUtil.drawRegion(g, image, w2, h2, w, h, 0, x, y, Graphics.TOP
                            | Graphics.LEFT);
                }
            }
        }

        // 绘制标题
        g.setColor(0xff0000);
        g.setFont(Fonts.plainFont);
        // The title is placed 5 pixels to the right of the icon, using the icon width w from
        // whichever branch ran.
        g.drawString(this.itemInfo[propId][0], x + w + 5, y,
                Graphics.TOP | Graphics.LEFT);

        // textBox is always set by now: the first call has a propId different from -1, so the
        // block above creates it.
        this.textBox.paint(g);
    }

    public final boolean getPaused() {
        return this.paused;
    }

    public final void setPaused(boolean p) {
        this.paused = p;
        // Only timed mode saves when paused, which keeps its running total and energy in the
        // record.
        if (p && this.mode == 1) {
            save();
        }
    }

    /**
     * 完成（闯关）操作后调用。
     * 奖励关卡和生存时间时没有胜利进程，所以不记录过关的最大数.
     */
    public final void advanceTurn() {
        // In story mode a pending bonus level only raises bonusCount. This makes isBonusLevel
        // false at the same level, so the next call advances normally.
        if (this.mode == 0) {
            if (isBonusLevel()) {
                this.bonusCount += 1;
            } else {
                // Keeps the best score for each level; a lower score does not replace it.
                if (this.levelScores[this.level] < this.currentScore) {
                    this.levelScores[this.level] = this.currentScore;
                }
                // The level stops at 26, the last index of levelScores, and maxLevel follows it
                // upward only.
                if (this.level < 26) {
                    this.level += 1;
                    if (this.maxLevel < this.level) {
                        this.maxLevel = this.level;
                    }
                }
            }
        } else {
            // Other modes count cleared stages and refill energy to 500 instead of moving the
            // level.
            this.stagesCleared += 1;
            this.energy = 500;
        }
        save();
    }

    /**
     * In timed mode this inserts totalScore into the five-entry ranking, which is kept in
     * descending order. The loop walks from the last place upward, shifting lower entries down
     * until it finds an entry at least as large. For example, with [500,400,300,200,100] and a
     * total of 350, the result is [500,400,350,300,200]; a total not above the last entry leaves
     * the list unchanged.
     */
    public final void submitRanking() {
        if (this.mode == 1) {
            // 提交结果
            //用于判断当前模式为生存时间模式时，将玩家的总分插入排名。

            for (int i = ranking.length - 1; i >= 0; i--) {
                // At the top place, the total either goes second (ties keep the older score first)
                // or takes first place after the old first moves down.
                if (i == 0) {
                    //第一名不小于玩家时玩家为第二名，否则玩家为第一名
                    if (ranking[i] >= totalScore) {
                        ranking[1] = totalScore;
                        break;
                    } else {
                        ranking[i + 1] = ranking[i];
                        ranking[0] = totalScore;
                    }
                } else if (ranking[i] >= totalScore) {
                    //第i名不小于玩家
                    if (i != ranking.length - 1) {
                        ranking[i + 1] = totalScore;
                    }
                    break;
                } else if (i != ranking.length - 1) {
                    //将i位上的数据赋值给i+1位上
                    ranking[i + 1] = ranking[i];
                }

            }

            for (int i = 0; i < ranking.length; i++) {
                Logger.debug("ranking[i]=" + ranking[i]);
            }
            // 重置基本信息
            this.stagesCleared = 0;
            this.energy = 500;
            this.totalScore = 0;
        }
        save();
    }

    /**
     * 每关分数，总共27关。
     * @return 27个int型分数
     */
    public final int[] getLevelScores() {
        // Returns the internal array, so changes by a caller go into the data save writes.
        return this.levelScores;
    }

    /**
     * 有无声音。
     * @return true 有声音，否则无。
     */
    public final boolean getSoundEnabled() {
        return this.soundEnabled;
    }

    public final void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    /**
     * 排名
     * @return 排名前五。
     */
    public final int[] getRanking() {
        // Returns the internal array, so changes by a caller are saved too.
        return this.ranking;
    }

    /**
     * 是否为奖励关卡。
     * @return true 是奖励关卡。
     */
    public final boolean isBonusLevel() {
        // Levels 1, 4, 7, … are bonus levels until that many bonuses are done. At level 4, (4 + 2)
        // / 3 = 2, so it is a bonus level while bonusCount is below 2.
        return (this.level % 3) == 1 && this.bonusCount < ((this.level + 2) / 3);
    }

    /**
     * 获得当前完成的奖励关卡数。
     * @return 当前完成的奖励关卡数。
     */
    public final int getBonusCount() {
        return this.bonusCount;
    }

    /**
     * 绘制倒计时。
     * @param g 绘图上下文。
     */
    public static void drawCountdown(Graphics g) {
        // A negative countdown is drawn as 0.
        int cnt = ClockTicker.getInstance().getCountdown();
        if (cnt < 0) {
            cnt = 0;
        }

        // 绘制时钟进度条
        Image jdt = ResourceLoader.loadImage("/jdt.png");
        // The bar shows cnt/960 of the image height, taken from its bottom and capped at full
        // height. For example, with cnt 480 and an image 100 pixels tall, the bottom 50 rows are
        // drawn.
        int h3 = (cnt * jdt.getHeight()) / 960;
        if (h3 > jdt.getHeight()) {
            h3 = jdt.getHeight();
        } else if (h3 < 0) {
            h3 = 1;
        }
        GraphicsUtil.drawRegion(g, jdt, 0, jdt.getHeight() - h3
                , jdt.getWidth(), h3, Sprite.TRANS_NONE, 268, 206, Graphics.LEFT | Graphics.TOP);

        Image img = ResourceLoader.loadImage("/znum.png");
        int w = img.getWidth() / 10;
        // Digits are drawn from right to left, starting two digit widths right of 285. For
        // example, 125 puts 5 at 285 + 2w, 2 at 285 + w and 1 at 285.
        int x = 285 + (w << 1);
        // Zero gets its own branch because the digit loop below would draw nothing.
        if (cnt == 0) {
            GraphicsUtil.drawRegion(g, img, 0, 0, w, img.getHeight(), Sprite.TRANS_NONE
                    , x, 185, Graphics.TOP | Graphics.LEFT);
        } else {
            while (cnt != 0) {
                GraphicsUtil.drawRegion(g, img, (cnt % 10) * w, 0, w, img.getHeight(), Sprite.TRANS_NONE
                        , x, 185, Graphics.TOP | Graphics.LEFT);
                cnt /= 10;
                x -= w;
            }
        }
    }

    /**
     * 获得当前完成的闯关数。
     * @return 完成的闯关数。
     */
    public final int getStagesCleared() {
        return this.stagesCleared;
    }

    public final int getEnergy() {
        return this.energy;
    }

    /**
     * Unlike addCurrentScore, both values are clamped at 0, so negative points can lower them but
     * never below zero.
     */
    public final void addScoreAndEnergy(int points) {
        this.totalScore += points;
        this.energy += points;
        if (this.energy < 0) {
            this.energy = 0;
        }
        if (this.totalScore < 0) {
            this.totalScore = 0;
        }
    }

    /**
     * 获得当前关卡的通关奖励分数。根据通关次数来决定。
     * @return 当前通关奖励分数。
     */
    public final int getStageBonus() {
        // Grows by 1000 per cleared stage; for example, 2 cleared stages give 3000.
        return 1000 + (1000 * this.stagesCleared);
    }

    /**
     * 获得当前总分数。
     * @return 当前总分数。
     */
    public final int getTotalScore() {
        return this.totalScore;
    }

    /**
     * 判断当前GameState是否处于暂停状态或其它不接受用户操作的状态。
     * @return true是处于不接受操作状态，false为处于正常接受操作状态。
     */
    public final boolean isBusy() {
        // Any one of pause, suspend or the screen's interrupted flag blocks input.
        if (this.paused || this.suspended || BaseScreen.interrupted) {
            return true;
        }
        return false;
    }

    public final void setSuspended(boolean sus) {
        this.suspended = sus;
    }

    /**
     * 判断当前程序是否首次运行。
     * @return true为是首次运行，否则不是。
     */
    public final boolean getFirstLaunch() {
        return this.firstLaunch;
    }

    /**
     * 设置首次运行数据为false。以后再运行为读取进程数据。
     * @param flag 未使用，总是设置为false.
     */
    public final void clearFirstLaunch(boolean flag) {
        // The argument is ignored; the flag only reaches the record on the next save.
        this.firstLaunch = false;
    }

    /**
     * 重置备用步数。
     */
    public final void resetSpareMoves() {
        // Story mode gives 4 - level spare moves on levels 0 to 3, for example 4 at level 0 and 1
        // at level 3, and none from level 4 on; mode 2 always gives 3.
        if (this.mode == 0) {
            if (this.level < 4) {
                this.spareMoves = 4 - this.level;
            } else {
                this.spareMoves = 0;
            }
        } else if (this.mode == 2) {
            this.spareMoves = 3;
        } else {
            this.spareMoves = 0;
        }
    }

    public final int getMaxLevel() {
        return this.maxLevel;
    }

}
