/*
 * Runs a complete tile-map role-playing game on a single game thread. After a splash, run() loops
 * on processKey, which sends the latest key to the handler for the current screenMode: onKey on
 * the map, handleBattleKey in battle, or the title, help and settings screens; paint draws the
 * screen with the same dispatch. Game state is held in static fields shared by all methods: the
 * stats array (hero, partner and enemy in blocks of ten, plus experience), items, equipment,
 * learned skills and script flags. On the map, checkTriggers finds TileMap script groups whose
 * conditions hold and runScript executes their actions, which can move the player, start battles,
 * open shops or load the next stage. Handlers call waitFrame to repaint synchronously and to pace
 * each step, and saveGame and loadGame keep progress in a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Key callbacks only record the key. All game logic runs on the thread started in the constructor,
 * and waitFrame's serviceRepaints makes each state change visible before that logic continues.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Logical screen size. Layout code often uses their halves as literals: 88 for the horizontal
     * centre and 102 for the vertical one.
     */
    private static final int WIDTH = 176;
    private static final int HEIGHT = 204;
    /**
     * Raw key codes of the soft keys. processKey passes them through unchanged and maps the
     * positive codes 21 and 22 onto them, so the menu switches can test them alongside the game
     * actions.
     */
    private static final int KEY_LEFT_SOFT = -21;
    private static final int KEY_RIGHT_SOFT = -22;

    /**
     * Help page shown by drawHelp, 0 or 1; the right soft key flips it with 1 - helpPage.
     */
    public int helpPage;
    /**
     * Set when a battle is lost. paint then shows the defeat message while gameOverTimer counts
     * paints up to 20, then returns to the title. Any key sets the timer to 30, so the next paint
     * ends the countdown at once.
     */
    private boolean gameOver = false;
    private byte gameOverTimer = 0;
    /**
     * Raised when the chosen skill costs more qi than the actor has. drawBattle shows a warning,
     * and the next key only clears the flag.
     */
    private boolean lowMorale = false;

    /**
     * Number of wide characters that fit in WIDTH - 30 pixels. A dialog page holds two such lines,
     * so page length is charsPerLine << 1.
     */
    public static byte charsPerLine;

    private static String[] helpTitles = {"游戏简介", "按键说明", "关于"};

    private int frameCounter;
    /**
     * Width of the side wipe in pixels. slideIn adds 1 and slideOut adds 3 per paint, and both
     * stop drawing once the value passes 88, half the width. Screens reset it to 0 when they
     * switch.
     */
    private int slideOffset;
    /**
     * Download error text, wrapped once in the constructor so drawError only draws the finished
     * lines.
     */
    private String[] errorMessages;
    private Image titleImage;
    private Image arrowImage;
    private Image fontImage;

    /**
     * Layers of the current stage, rebuilt by loadStage. currentLayer selects the layer that is
     * drawn, walked on and scripted.
     */
    private static TileMap[] layers;
    private static byte currentLayer;

    /**
     * Holds party, icon and effect frames and survives stage changes. effectSprite holds the
     * stage's enemy frames and is replaced on every loadStage.
     */
    public static SpriteSheet manSprite;
    private static SpriteSheet effectSprite;

    /**
     * Player tile position. lastX and lastY are updated only after a step finishes, and
     * checkCondition fires nothing while they differ from playerX and playerY.
     */
    public byte playerX, playerY;
    public static byte lastX, lastY;
    /**
     * Even values are standing poses: 0 left, 2 up, 4 right, 6 down. The odd value just above each
     * is the stepping pose shown during a move. The FIRE handler uses the even values to find the
     * tile in front of the player.
     */
    public static byte facing;
    private static byte layerCount;
    /**
     * Tile the player last examined with FIRE, or -1. Condition kind 3 compares against it, and
     * checkTriggers clears it once any group starts.
     */
    private static byte triggerX;
    private static byte triggerY;
    /**
     * Enemy id of the battle just finished, or -1. Condition kind 5 compares against it, so a
     * script can follow a particular battle.
     */
    private static byte triggerId;
    /**
     * Current task text. It is shown by the task entry of the main menu, replaced by script action
     * 19, and saved as its own record.
     */
    private static String sceneText;
    public static byte cameraX;
    public static byte cameraY;
    /**
     * Reset to -1 on stage load, on battle start, and whenever a script changes an object.
     */
    public static byte cameraLayer;
    /**
     * True right after a stage load or layer change. Condition kind 1 passes only then, and
     * processKey lets the idle key through only then, so such triggers run without a key press.
     * The first trigger check afterwards clears it.
     */
    private static boolean stageReady;
    /**
     * Selects which map overlay takes keys and is drawn: 0 walking or a running script, 1 system
     * menu, 2 main menu, 3 status, 4 item tabs, 5 item detail, 6 skill list, 7 skill target, 8
     * task text, 9 shop, 10 item info, 11 equipment.
     */
    private static byte menuState;
    /**
     * Script group being run, or -1. While it is set, keys advance the script instead of moving
     * the player.
     */
    public byte triggerIndex;
    /**
     * Index into the running group's action list; -1 before any group has started.
     */
    public static byte scriptStep;
    /**
     * 1 or 2. Partner rows, partner targets and partner experience are only offered when it is 2.
     */
    private static byte partySize;
    /**
     * Page of the dialog being shown; runScript resets it for each action. The item detail screen
     * reuses it as the chosen character, 0 or 1.
     */
    public static byte subIndex;

    // Per-character stats in blocks of ten (hero at 0, partner at 10, enemy at 20):
    // level, max hp, hp, max qi, qi, attack, defense, magic attack, magic defense, agility.
    // Slots 30 and 31 hold the experience of hero and partner.
    private static short[] stats = new short[32];
    /**
     * Steps since the last battle or scene change. A battle starts when random(6) is below this
     * value, and it is then reset to -5. So after a reset no battle can occur for five steps: on
     * the sixth the chance is 1 in 6, and from the eleventh it is certain.
     */
    private static byte encounterCounter = 0;
    /**
     * Starting values of the first twenty stat slots, hero then partner, copied by resetState.
     */
    private static byte[] initialStats = {1, 40, 40, 40, 40, 30, 30, 30, 30, 30, 3, 42, 42, 42, 42, 42, 93, 45, 98, 25};
    /**
     * Row in the open menu. The system menu sets it to -1, -2 or -3 to show saving, saved and
     * failed. In the shop it holds the shop category, where 4 means selling. In the status,
     * equipment and skill screens it is the character.
     */
    private static byte menuCursor;
    /**
     * Row in item, shop and skill lists; each list handler keeps it inside the current list.
     */
    private static byte itemCursor;
    /**
     * Number of the loaded stage; saves store it as their key.
     */
    private static byte chapter;
    public static byte mode = 0;

    /**
     * Item id or skill id under the cursor, depending on the open menu.
     */
    private static byte selectedItem;
    /**
     * Row in the skill target screen: 0 hero, 1 partner.
     */
    private static byte subCursor;
    /**
     * 1 while the end-of-stage autosave runs, so drawWorld shows a saving message.
     */
    private static byte autoSaveState;
    /**
     * 1 when item info was opened from the shop and returns there; 0 when it was opened from the
     * battle item list and returns to the battle.
     */
    private static byte shopMode;
    private static byte selectedShopItem;

    /**
     * Title menu option, 0 to 5. Each option is one sixth of fontImage, shown through a clip.
     */
    private static byte titleIndex;
    /**
     * 0 means no wipe. Phases 1 to 4 draw 2, 4, 6 and 8 black lines in every 8-line band, so phase
     * 4 blacks out the whole screen.
     */
    private static byte transitionPhase = 0;

    /**
     * Script flags. resetState clears 0 to 9, every loadStage clears 10 to 63, and a save made
     * between stages restores only 0 to 8.
     */
    private static boolean[] flags = new boolean[64];
    /**
     * Count owned per item id; id 0 means no item. Buying, drops and script gifts stop at 99.
     */
    private static byte[] itemCounts = new byte[32];
    /**
     * Equipped item ids, three slots per character in tab order weapon, body, accessory. The hero
     * uses slots 0 to 2 and the partner 3 to 5; 0 means empty.
     */
    private static byte[] equipment = new byte[6];
    public static boolean soundReady = true;
    /**
     * Coins. Shop sales and battle rewards cap the total at 9999.
     */
    private static short money;
    /**
     * Item ids listed by the item tabs or the shop.
     */
    private static byte[] menuItems;
    /**
     * 1 where a skill id is learned. Ids 1 to 6 belong to the hero and 7 to 13 to the partner;
     * index 0 is never listed.
     */
    private static byte[] unlocked = new byte[14];
    /**
     * Fibonacci numbers. levelUp grows stats by the ratio of the entry before the new level to the
     * entry at it, a ratio that settles near 0.6 as levels rise.
     */
    private static final short[] expTable = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181,
            6765, 10946, 17711};

    /**
     * Inclusive item id ranges per tab: weapons 1 to 8, body 9 to 14, accessories 15 to 19,
     * medicine 20 to 29, and 1 to 30 for the sell list. The tab number is also the slot within a
     * character's three equipment slots.
     */
    private byte[] categoryIds = {1, 9, 15, 20, 1};
    private byte[] categoryEnd = {8, 14, 19, 29, 30};
    private String[] shopTitles = {"购买武器", "购买衣服", "购买饰品", "购买药草", "出售物品"};

    /**
     * Names indexed by item id; entry 0 is shown for an empty slot.
     */
    private static String[] itemNames = {
        "空","生铁剑","青铜剑","飞虹剑","龙泉剑","花魁剑","真武剑","朱雀刃","惊天斧",

        "布衣","棉布袍","锁子甲","百炼衣","天蚕丝甲","神披风","草环结","清神环","护心镜","神风符","神龙佩",

        "草药","跌打酒","灵芝粉","雪参","提神散","狼牙末","豹肝","蓝圣水","圣芝","神水"};
    /**
     * Buying price per item id; selling pays half, rounded down.
     */
    private static short[] itemPrice = {0,35,60,150,200,600,800,1000,3000,50,150,240,360,800,1200,45,90,150,400,900,20,70,200,600,30,120,250,500,300,1600};
    // Packed item bonuses, decoded by itemStat.
    private static int[] itemBonuses = {0, 134217728, 335544320, 671088640, 1006632960, 1677721600, 2013270016, 1342197760,
            -1140850688, 6291456, 14680064, 27262976, 46137344, 63242240, 53452800, 4206592, 40960, 19267584, 1097728,
            1765376, 640, 1280, 3200, 4032, 10, 20, 40, 63, 1950, 4095};
    /**
     * Description per item id, wrapped to the panel width when shown.
     */
    private static String[] itemDescriptions = {"",
            "\u751f\u94c1\u6240\u94f8\u4e4b\u5251\uff0c\u4e00\u822c\u4e3a\u6253\u94c1\u5b66\u5f92\u7ec3\u4e60\u6240\u94f8\u3002\u653b\u51fb\u529b+2",
            "\u9752\u94dc\u6253\u9020\uff0c\u5df2\u53ef\u79f0\u4e4b\u4e3a\u5251\uff0c\u4f46\u786c\u5ea6\u4e00\u822c\u3002\u653b\u51fb\u529b+5",
            "\u5251\u8eab\u8f7b\u76c8\u5374\u6709\u4e00\u5b9a\u6740\u4f24\u529b\uff0c\u4e00\u822c\u4e3a\u5973\u6027\u914d\u5251\u3002\u653b\u51fb\u529b+10",
            "\u821e\u6b64\u5251\u65f6\u6709\u9ad8\u5c71\u6d41\u6c34\u4e4b\u58f0\uff0c\u5bf9\u6b66\u6797\u4eba\u58eb\u6765\u8bf4\u5df2\u662f\u4e0a\u54c1\u3002\u653b\u51fb\u529b+15",
            "\u5251\u8eab\u96d5\u6709\u7261\u4e39\u56fe\u6848\u3002\u867d\u7136\u6781\u8f7b\uff0c\u5374\u5251\u6c14\u903c\u4eba\u3002\u653b\u51fb\u529b+25",
            "\u51fa\u8272\u730e\u4eba\u624d\u914d\u62e5\u6709\u4e4b\u5251\u3002\u653b\u51fb\u529b+30\uff0c\u654f\u6377-3",
            "\u4ed9\u5883\u6731\u96c0\u795e\u6240\u8d50\u3002\u653b\u51fb\u529b+20\uff0c\u654f\u6377+5",
            "\u7531\u795e\u5947\u7684\u951f\u94c1\u51b6\u70bc\u800c\u6210\u3002\u653b\u51fb\u529b+47",
            "\u4e00\u822c\u9ebb\u5e03\u6240\u5236\uff0c\u5b9e\u7528\u548c\u7f8e\u89c2\u6027\u90fd\u4e00\u822c\u3002\u9632\u5fa1\u529b+3",
            "\u76f8\u6bd4\u5176\u9632\u5fa1\u6548\u679c\uff0c\u9632\u5bd2\u6548\u679c\u66f4\u4f73\u3002\u9632\u5fa1\u529b+7",
            "\u5c06\u58eb\u51fa\u5f81\u65f6\u6240\u7a7f\u4e4b\u62a4\u7532\uff0c\u9632\u5fa1\u6548\u679c\u751a\u4f73\u3002\u9632\u5fa1\u529b+13",
            "\u7f55\u89c1\u91d1\u5c5e\u5343\u9524\u767e\u70bc\u800c\u6210\uff0c\u5c5e\u9632\u5fa1\u4e2d\u6781\u54c1\u3002\u9632\u5fa1\u529b+22",
            "\u7687\u5ba4\u6240\u4f20\u4e4b\u9632\u8eab\u5b9d\u7532\uff0c\u4e00\u822c\u4eba\u89c1\u90fd\u96be\u5f97\u4e00\u89c1\u3002\u9632\u5fa1\u529b+30\uff0c\u9b54\u9632+5",
            "\u7528\u767d\u72d0\u76ae\u6240\u505a\u4e4b\u62ab\u98ce\u4eba\u95f4\u96be\u5f97\u4e00\u89c1\u3002\u9632\u5fa1\u529b+25\uff0c\u9b54\u9632+15\uff0c \u654f\u6377+10",
            "\u5927\u4f17\u5316\u7684\u9970\u54c1\uff0c\u4ef7\u683c\u4fbf\u5b9c\u3002\u654f\u6377+3\uff0c\u9632\u5fa1\u529b+2",
            "\u7531\u5f97\u9053\u9ad8\u50e7\u6240\u5236\u7684\u8033\u73af\uff0c\u5e26\u4e0a\u4e4b\u540e\u795e\u6e05\u6c14\u723d\u3002\u654f\u6377+10",
            "\u7f55\u89c1\u91d1\u5c5e\u953b\u9020\uff0c\u5c5e\u9632\u5fa1\u4e2d\u6781\u54c1\u3002\u9632\u5fa1\u529b+9\uff0c\u9b54\u9632+6",
            "\u4f20\u8bf4\u5e26\u4e0a\u6b64\u7b26\u53ef\u5065\u6b65\u5982\u98de\u3002\u654f\u6377+12\uff0c\u9b54\u653b+6",
            "\u5bab\u5ef7\u540d\u5320\u6240\u5236\uff0c\u7687\u5ba4\u5b9d\u7269\u4e4b\u4e00\u3002\u5177\u6709\u795e\u529b\u3002\u654f\u6377+15\uff0c\u9b54\u653b+10\uff0c\u9b54\u9632+10",
            "\u5c71\u4e2d\u751f\u957f\u7684\u91ce\u8349\uff0c\u7597\u4f24\u6548\u679c\u4e00\u822c\u3002\u5355\u4eba\u751f\u547d\u503c+10",
            "\u4e0a\u7b49\u533b\u7597\u7528\u836f\uff0c\u6548\u679c\u4e0d\u9519\u3002\u5355\u4eba\u751f\u547d+20",
            "\u7f55\u89c1\u73cd\u7a00\u8865\u836f\u3002\u5355\u4eba\u751f\u547d+50",
            "\u7531\u5317\u6781\u751f\u957f\u53c2\u63d0\u70bc\u3002\u5355\u4eba\u751f\u547d\u5168\u6ee1",
            "\u63d0\u795e\u9192\u8111\u7684\u826f\u836f\u3002\u5355\u4eba\u58eb\u6c14\u503c+10",
            "\u5c71\u4e2d\u72fc\u7cbe\u63d0\u70bc\u800c\u6210\u3002\u5355\u4eba\u6cd5\u529b\u503c+20",
            "\u7531\u91ce\u5c71\u8c79\u809d\u7cbe\u70bc\u800c\u6210\u3002\u5355\u4eba\u6cd5\u529b\u503c+40",
            "\u7531\u91ce\u5730\u7b2c\u4e00\u6ef4\u5723\u6c34\u98ce\u5e72\u3002\u5355\u4eba\u6cd5\u529b\u503c\u5168\u6ee1",
            "\u7531\u5723\u6c34\u548c\u7075\u829d\u63d0\u70bc\u800c\u6210\u3002\u5355\u4eba\u751f\u547d\u503c+30\uff0c\u6cd5\u529b\u503c+30",
            "\u7981\u836f\uff0c\u8bf7\u5c11\u7528\u3002\u5355\u4eba\u751f\u547d\u503c\u5168\u6ee1\uff0c\u6cd5\u529b\u503c\u5168\u6ee1"};
    /**
     * Runs from 0 to 360 while a stage loads. drawLoading draws a bar loadProgress / 3 pixels
     * wide, up to the full 120.
     */
    private int loadProgress;
    /**
     * Flipped by each drawSelector call and each loading tick, which makes the battle command
     * frame blink.
     */
    private boolean blinkToggle;

    /**
     * When false during a battle, paint draws only the command sheet over the last frame. Arrow
     * keys in the command menu and the idle loop clear it; processKey and showNotify set it again.
     */
    private boolean showMap = true;
    /**
     * Centre of each battle command icon, packed as x << 16 | y, in actionNames order.
     */
    private int[] menuPositions = {3276960, 3276986, 1704106, 4849834};

    /**
     * Command names in battleCursor order, the same order handleBattleKey uses for attack, skill,
     * item and flee.
     */
    private String[] actionNames = {"攻击", "绝技", "物品", "逃跑"};

    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static int fontHeight = font.getHeight();
    /**
     * Size of the centred menu panels. With the screen size this puts the panel's top-left corner
     * at (13, 27).
     */
    public static int panelWidth = 150;
    public static int panelHeight = 150;
    /**
     * Music setting, stored as one byte in record 1 of the sound store.
     */
    public static boolean soundOn;
    /**
     * Looping background music player; closed and recreated when music is toggled or the canvas is
     * shown again.
     */
    public static Player music;
    /**
     * Full-screen images, dropped when returning to the title and recreated before a game starts.
     */
    public static Image bufferA;
    public static Image bufferB;
    private boolean started;
    private boolean exitRequested;
    public static GameCanvas instance;
    /**
     * Background frame of the current layer, rebuilt by loadLayerTiles and drawn behind every
     * battle.
     */
    public Image battleBackground;
    /**
     * Skill ids listed by the skill menu, built by buildItemList.
     */
    private byte[] itemList;
    /**
     * Names per skill id. Ids 1 to 13 are the party's; the rest are reached only through
     * enemySkill.
     */
    private static String[] skillNames = {"", "旋风刺", "武仙剑", "伏魔剑", "突刺", "地呼啸", "乾坤一击", "致命地裂", "轮回神气", "飞玉漫天", "圆光附体", "强化", "金光护体", "玄天真气", "无根水", "寒冰诀", "叶舞术", "日月无光", "水淹七军", "三昧真火", "残金碎玉", "铁树开花", "天地无用", "铁树开花", "金光刃", "三昧真火", "土灵爪", "狂浪袭", "魔焰气"};
    /**
     * Multiplier applied to magic attack per skill id in the magic damage formula; 0 for skills
     * handled by other branches.
     */
    private static final byte[] attackMultiplier = {0,0,0,0,1,2,3,1,2,3,0,0,0,0,1,2,2,2,3,3,3,3,3,3,2,2,2,2,3};
    /**
     * Qi cost per skill id, taken from the user's current qi.
     */
    private static final byte[] skillCost = {0,10,25,45,5,20,40,10,30,50,5,25,30,50,20,25,25,30,40,60,50,80,90,70,40,50,40,45,100};
    /**
     * Skill of each enemy id, 0 for none; the enemy tries it on about half of its turns.
     */
    private static final byte[] enemySkill = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0};
    /**
     * Per enemy id, four bytes high first, unpacked by startBattle into enemy level, max hp, max
     * qi and attack.
     */
    private static final int[] enemyStats = {0, 19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269,
            125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495,
            245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996,
            127285052, 179587920, 248008851, 264786067, 351782844};
    /**
     * Per enemy id, four bytes high first, giving defense, magic attack, magic defense and
     * agility. A negative entry only means its top byte is 128 or more, which the & 0xFF in
     * startBattle undoes.
     */
    private static final int[] enemyStatsExt = {0, 252316175, 336531225, 672736030, 672736035, 840510765, 1008285480, 1360612407,
            1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996,
            -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856,
            -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
    /**
     * Experience given per enemy id to the hero, and to the partner when present.
     */
    private static final short[] expReward = {0, 4, 3, 4, 5, 6, 6, 8, 6, 10, 10, 12, 14, 14, 15, 15, 22, 28, 47, 30, 35, 73,
            39, 121, 50, 222, 18, 28, 33, 40, 385};
    /**
     * Per enemy id. endBattle takes value / 320 as coins and value % 32 as a dropped item id; a
     * value of 1000 would give 3 coins and item 8.
     */
    private static final short[] goldReward = {0, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800,
            5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606,
            32013};
    /**
     * Experience needed to reach each level; checkLevelUp compares against the entry after the
     * current level.
     */
    private static final short[] levelThreshold = {0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000};
    /**
     * Enemy id of the current battle, used for rewards and for special damage rules.
     */
    private static byte battleEnemy;
    /**
     * partySize - 1, the highest party actor index: 0 or 1.
     */
    private static byte partnerState;
    /**
     * Enemy frame in effectSprite; drawBattle adds hitFlash[2] while an action plays.
     */
    private static byte battleSprite;
    /**
     * 0 command choice, 1 skill list, 2 item list, 3 target choice, 4 result screen; negative
     * while an action plays.
     */
    private static byte battleState;
    /**
     * Command under the cursor: 0 attack, 1 skill, 2 item, 3 flee.
     */
    private static byte battleCursor;

    /**
     * Skill whose name banner is shown during an action. Items give negative values, which draw no
     * banner.
     */
    private static byte skillIndex;
    /**
     * Where and how the floating number is drawn: target * 3, plus 0 for damage, 1 for hp gained
     * or 2 for qi gained. So 0 to 2 is the hero, 3 to 5 the partner and 6 to 8 the enemy; -1 hides
     * the number.
     */
    private static byte damageTarget;
    /**
     * Actor the selector arrow points at: 0 hero, 1 partner, 2 enemy. During target choice it is
     * the chosen ally.
     */
    private static byte actorSelect;
    /**
     * Skill id, or negated item id, picked in the battle lists.
     */
    private static byte battleItem;
    /**
     * Whose turn it is: 0 hero, 1 partner, 2 enemy.
     */
    private static byte activeActor;
    /**
     * 0 won, 1 lost, 2 fled.
     */
    private static byte battleResult;
    /**
     * -1 or 1 while a physical attack plays against the hero or the partner; drawBattle moves the
     * enemy sprite for 1.
     */
    private static byte facingSide;
    /**
     * Row in the battle skill or item list; drawBattle clamps it to the list.
     */
    private static byte menuIndex;
    /**
     * Target of the running action. Below 2, the character sheet shows that party member.
     */
    private static byte actorIdx;
    /**
     * Effect frame drawn over the enemy while a party magic skill plays; 0 for none.
     */
    private static byte effectId;
    /**
     * Pose offset per actor (hero, partner, enemy) while its action plays: 0 idle, 1 physical
     * attack, 2 skill.
     */
    private static byte[] hitFlash = {0, 0, 0};
    private static short damageValue;
    /**
     * Victory lines built by endBattle; resultCount holds how many are filled.
     */
    private static String[] resultLines;
    private static byte resultCount;
    /**
     * Floating number colours indexed by damageTarget % 3: red for damage, green for hp, blue for
     * qi.
     */
    private static final int[] damageColors = {0xCC0000, 0xCC00, 0x00CC};
    /**
     * Character shown on the sheet during target choice.
     */
    private byte subSelect;
    /**
     * Set when the partner falls. On leaving the result screen the partner rejoins with at least 1
     * hp.
     */
    private boolean partnerDown;
    /**
     * Last key code, with -1000 meaning none. keyReleased tells processKey to clear it after
     * handling, so a key acts once unless it is held while walking.
     */
    private static int lastKey = -1000;
    private static boolean keyReleased;

    /**
     * Active screen: 1 map, 2 battle, 11 title, 12 splash, 13 help, 14 loading, 15 error, 16
     * settings, 17 about, 18 and 19 wipes. paint and processKey both switch on it.
     */
    private static byte screenMode;
    /**
     * Splash ticks of 100 ms, counted by run.
     */
    private static byte splashTimer;

    private static Random random = new Random();

    /**
     * Sets up the display and sound setting, then starts the game thread. That thread finds
     * started false and becomes the main loop; everything else in the game runs on it.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        soundOn = true;
        instance = this;
        bufferA = Image.createImage(WIDTH, HEIGHT);
        bufferB = Image.createImage(WIDTH, HEIGHT);
        // A 12-pixel wide character, for example, gives (176 - 30) / 12 = 12 per line. The
        // fallback avoids dividing by zero.
        if (font.charWidth('中') != 0) charsPerLine = (byte)((WIDTH - 30) / font.charWidth('中'));
        else charsPerLine = 12;
        // Splash screen, shown until run's timer or a key moves on to the title.
        screenMode = 12;
        errorMessages = wrapText("本游戏需要通过GPRS网络下载资源。如果资源下载失败，则可能是由于您的网络忙造成的。您可以重新尝试或在网络通畅时再试", WIDTH - 24, font, '\n');
        titleImage = loadImage("/net.png");
        try {
            // Reads the saved music setting; without a store, music defaults to on.
            RecordStore record = RecordStore.openRecordStore("sound", false);
            soundOn = (record.getRecord(1)[0] == 1);
            record.closeRecordStore();
        } catch (RecordStoreException ex) {
            soundOn = true;
        }

        new Thread(this).start();
    }

    /**
     * Sets up a new game: only the hero in the party, skills 4 and 7 learned, no items or
     * equipment, 100 coins and the starting stats.
     */
    private void resetState() {
        partySize = 1;
        for (int j = unlocked.length - 1; j >= 0; --j) {
            unlocked[j] = 0;
        }

        unlocked[4] = 1;
        unlocked[7] = 1;
        for (int i = 9; i >= 0; --i) flags[i] = false;

        for (int i = itemCounts.length - 1; i >= 0; --i) {
            itemCounts[i] = 0;
        }

        for (int i = equipment.length - 1; i >= 0; --i) {
            equipment[i] = 0;
        }

        money = 100;

        for (int i = 19; i >= 0; --i) {
            stats[i] = initialStats[i];
        }

        stats[30] = 0;
        // The partner starts at level 3 with exactly the 62 experience that levelThreshold
        // requires for that level.
        stats[31] = 62;
    }

    /**
     * Loads the shared party and interface frames; a read failure leaves manSprite null.
     */
    private void loadManSprite() {
        try {
            manSprite = new SpriteSheet(1, getClass().getResourceAsStream("/man.png"), WIDTH, HEIGHT);
        } catch (IOException ex) {
        }
    }

    /**
     * Loads a stage's map, tile sheet and enemy sheet, then its first layer, raising loadProgress
     * between parts. screenMode is set to loading before a second thread starts, because that
     * thread animates only while screenMode is 14 and ends when the stage finishes and sets 1.
     * Each stream is closed and memory collected before the next is opened, so only one resource
     * is held at a time.
     */
    private void loadStage(byte stage) throws IOException {
        chapter = stage;

        // Dropping the old tile sheet first lets the collector free it before the new one is read.
        TileMap.spriteSheet = null;
        System.gc();
        screenMode = 14;
        loadProgress = 0;
        repaint();
        serviceRepaints();

        new Thread(this).start();

        autoSaveState = 0;
        InputStream input;
        // Stages beyond the bundled ones are downloaded.
        if (stage > 5) input = downloadResource("m" + stage + ".png");
        else input = getClass().getResourceAsStream("/m" + stage + ".png");
        loadProgress = 40;
        repaint();
        serviceRepaints();

        // The map file starts with two skipped bytes, then the layer count, the layers, and the
        // start tile.
        input.skip(2);

        layerCount = (byte) input.read();
        loadProgress = 50;
        triggerX = -1;
        triggerY = -1;
        triggerId = -1;
        sceneText = "护送公主前往吐蕃";

        layers = new TileMap[layerCount];
        for (byte i = 0; i < layerCount; ++i) {
            layers[i] = new TileMap();
            layers[i].load(input, i);
        }

        loadProgress = 110;
        // The start tile follows the last layer. lastX and lastY are set to match, so triggers can
        // fire at once.
        lastX = (playerX = (byte) input.read());
        lastY = (playerY = (byte) input.read());
        // Stage 0 opens with the camera on a fixed tile instead of on the player.
        if (stage == 0) {
            layers[0].posX = 14;
            layers[0].posY = 10;
        } else {
            layers[0].posX = playerX;
            layers[0].posY = playerY;
        }

        facing = 0;

        input.close();
        input = null;

        System.gc();
        loadProgress = 120;
        repaint();
        serviceRepaints();
        if (stage > 5) input = downloadResource("p" + stage + ".png");
        else input = getClass().getResourceAsStream("/p" + stage + ".png");
        loadProgress = 160;
        repaint();
        serviceRepaints();

        currentLayer = 0;

        // Tile sheet shared by every layer of the stage through TileMap.spriteSheet.
        TileMap.spriteSheet = new SpriteSheet(0, input, WIDTH, HEIGHT);

        // Flags 10 and up belong to one stage and start cleared; flags 0 to 9 carry over.
        for (int j = 10; j < flags.length; ++j) {
            flags[j] = false;
        }

        input.close();
        input = null;

        System.gc();
        loadProgress = 260;
        repaint();
        serviceRepaints();

        if (stage > 5) {
            input = downloadResource("60b" + stage + ".png");
        } else {
            // Stages 3 to 5 share one enemy sheet.
            switch (stage) {
                case 0:
                case 1:
                case 2:
                    input = getClass().getResourceAsStream("/60b" + stage + ".png");
                    break;
                case 3:
                case 4:
                case 5:
                    input = getClass().getResourceAsStream("/60b3.png");
                    break;
                default:
                    break;
            }
        }

        loadProgress = 300;
        repaint();
        serviceRepaints();

        effectSprite = new SpriteSheet(1, input, WIDTH, HEIGHT);
        input.close();
        input = null;

        System.gc();

        loadProgress = 360;
        repaint();
        serviceRepaints();

        // Only the first layer's frames are loaded now; other layers load theirs when a script
        // moves the player there.
        loadLayerTiles(0);

        // Returns to the map with no menu, script or pending trigger; stageReady lets kind-1
        // conditions fire on the first pass.
        screenMode = 1;
        menuCursor = 0;
        itemCursor = 0;
        menuState = 0;
        triggerIndex = -1;
        scriptStep = -1;
        subIndex = -1;
        cameraX = -1;
        cameraY = -1;
        cameraLayer = -1;
        // The first step brings this to 0, which random(6) is never below, so no battle can start
        // on the first step.
        encounterCounter = -1;
        stageReady = true;
    }

    /**
     * Frees every tile-sheet frame, then loads only those the layer needs: tile frames named by
     * the low three bits of each tile code, then the frames of the layer's objects. Finally it
     * builds the battle background. Repaints between steps keep the loading screen moving.
     */
    private void loadLayerTiles(int index) {
        TileMap layer = layers[index];

        int spriteCount = TileMap.spriteSheet.getFrameCount();

        // frameIndex maps each counted sprite back to its frame; here it is the identity.
        byte[] useCount = new byte[spriteCount];
        byte[] frameIndex = new byte[spriteCount];
        for (byte i = 0; i < useCount.length; i++) {
            frameIndex[i] = i;
            TileMap.spriteSheet.releaseFrame(i);
        }

        battleBackground = null;

        System.gc();

        boolean[] usedFrames = new boolean[8];

        for (byte i = 0; i < layer.height; i++)
            for (byte j = 0; j < layer.width; j++) {
                // The low three bits of a tile code select its frame.
                usedFrames[layer.tiles[i][j] & 0x7] = true;
            }

        repaint();
        serviceRepaints();
        System.gc();

        for (byte i = 0; i < 7; ++i) {
            if (usedFrames[i]) {
                TileMap.spriteSheet.loadFrame(i);
            }
        }

        repaint();
        serviceRepaints();
        System.gc();

        for (byte i = 0; i < layer.objectCount; i++) {
            // Object sprites beyond the sheet's frame count are ignored.
            if (layer.objectSprite[i] < useCount.length) useCount[layer.objectSprite[i]]++;
        }

        repaint();
        serviceRepaints();
        System.gc();

        for (byte i = 0; i < useCount.length; ++i) {
            if (useCount[i] > 0) {
                TileMap.spriteSheet.loadFrame(frameIndex[i]);
            }
        }

        repaint();
        serviceRepaints();
        battleBackground = SpriteSheet.instance.createFrameImage(layers[index].backgroundFrame);
    }

    /**
     * Handles one key on the map according to menuState. In state 0 it either moves the player and
     * checks triggers or, while a script waits, advances the script. The other states are menus,
     * each returning to the state that opened it.
     */
    private void onKey(int lastKey) {
        switch (menuState) {
            case 0:

                // No script is waiting, so the key moves, turns, examines or opens a menu.
                if (triggerIndex < 0) {
                    int moved = 0;
                    switch (lastKey) {
                        case KEY_RIGHT_SOFT:
                            menuState = 1;
                            menuCursor = 0;
                            break;
                        case KEY_LEFT_SOFT:
                            menuState = 2;
                            menuCursor = 0;
                            break;

                        case UP:
                            // The stepping pose and the wait run even when the tile is blocked, so
                            // the player still turns to face a wall. The camera follows the
                            // player's tile.
                            if (layers[currentLayer].isWalkable(playerX, playerY - 1)) {
                                playerY--;
                                encounterCounter++;
                                moved = 1;
                            }
                            facing = 3;
                            layers[currentLayer].posX = playerX;
                            layers[currentLayer].posY = playerY;
                            waitFrame(200);
                            facing = 2;
                            lastY = playerY;
                            break;
                        case LEFT:
                            if (layers[currentLayer].isWalkable(playerX - 1, playerY)) {
                                playerX--;
                                encounterCounter++;
                                moved = 1;
                            }
                            facing = 1;
                            layers[currentLayer].posX = playerX;
                            layers[currentLayer].posY = playerY;
                            waitFrame(200);
                            facing = 0;
                            lastX = playerX;
                            break;
                        case RIGHT:
                            if (layers[currentLayer].isWalkable(playerX + 1, playerY)) {
                                playerX++;
                                encounterCounter++;
                                moved = 1;
                            }
                            facing = 5;
                            layers[currentLayer].posX = playerX;
                            layers[currentLayer].posY = playerY;
                            waitFrame(200);
                            facing = 4;
                            lastX = playerX;
                            break;
                        case DOWN:
                            if (layers[currentLayer].isWalkable(playerX, playerY + 1)) {
                                playerY++;
                                encounterCounter++;
                                moved = 1;
                            }
                            facing = 7;
                            layers[currentLayer].posX = playerX;
                            layers[currentLayer].posY = playerY;
                            waitFrame(200);
                            facing = 6;
                            lastY = playerY;
                            break;
                        case FIRE:
                            // The tile in front of the player.
                            triggerX = (byte) (playerX + (facing == 0 ? -1 : 0) + (facing == 4 ? 1 : 0));
                            triggerY = (byte) (playerY + (facing == 2 ? -1 : 0) + (facing == 6 ? 1 : 0));
                            break;
                        default:
                            break;
                    }

                    // Only real steps count toward a random battle. The layer's encounter table
                    // picks the enemy and its sprite, and the key is consumed without a trigger
                    // check.
                    if ((random(6) < encounterCounter) && moved != 0) {
                        encounterCounter = -5;
                        if (layers[currentLayer].encounterCount > 0) {
                            int encIndex = random(layers[currentLayer].encounterCount);

                            startBattle(layers[currentLayer].encounterEnemy[encIndex], layers[currentLayer].encounterSprite[encIndex]);
                            return;
                        }
                    }

                    // The first check after a stage load or layer change consumes stageReady.
                    if (stageReady) {
                        checkTriggers();
                        stageReady = false;
                    } else {
                        checkTriggers();
                    }
                }
                else {
                    // A script is paused on a waiting action. Kind 6 pages through dialog, kinds 7
                    // and 8 wait for confirm, and other keys do nothing.
                    switch (layers[currentLayer].actionKind[layers[currentLayer].groupActions[triggerIndex][scriptStep]]) {
                        case 6:
                            if (lastKey == FIRE || lastKey == KEY_RIGHT_SOFT) {
                                // Dialog text is a slice of the layer's shared text; an actionArg
                                // of 1 or 2 adds a speaker name in front.
                                byte n = layers[currentLayer].actionA[layers[currentLayer].groupActions[triggerIndex][scriptStep]];

                                String s = layers[currentLayer].text.substring(layers[currentLayer].stringStart[n], layers[currentLayer].stringEnd[n] + 1);
                                if (layers[currentLayer].actionArg[layers[currentLayer].groupActions[triggerIndex][scriptStep]] == 1) {
                                    s = "禄东赞: " + s;
                                }

                                if (layers[currentLayer].actionArg[layers[currentLayer].groupActions[triggerIndex][scriptStep]] == 2) {
                                    s = "吉鲁: " + s;
                                }

                                // Number of further text pages.
                                byte v = (byte) ((s.length() - 1) / (charsPerLine << 1));
                                // With charsPerLine 12, for example, a page holds 24 characters,
                                // so a 50-character text gives 49 / 24 = 2, meaning three pages.
                                // Confirm on the last page moves the script on.
                                if (subIndex < v) subIndex++;
                                else runScript(currentLayer, true);
                            }
                            break;

                        case 7:
                            if (lastKey == FIRE || lastKey == KEY_RIGHT_SOFT) runScript(currentLayer, true);
                            break;
                        case 8:
                            if (lastKey == FIRE || lastKey == KEY_RIGHT_SOFT) runScript(currentLayer, true);
                            break;

                        default:
                            break;
                    }
                }
                break;

            // System menu: continue, save, music on/off, back to title.
            case 1:
                switch (lastKey) {
                    case KEY_RIGHT_SOFT:
                    case FIRE:
                        if (menuCursor == 0) {
                            menuState = 0;
                        }
                        else if (menuCursor == 1) {
                            // While saving, the negative cursor values select the saving, done and
                            // failed messages in drawWorld.
                            menuCursor = -1;
                            waitFrame(100);
                            menuCursor = saveGame(chapter) ? (byte) -2 : (byte) -3;
                            waitFrame(200);
                            menuState = 0;
                        }
                        else if (menuCursor == 2) {
                            soundOn = !soundOn;
                            // The store is deleted and recreated so the setting is always record
                            // 1, which the constructor and loadGame read.
                            try {
                                RecordStore.deleteRecordStore("sound");
                            } catch (RecordStoreException e) {
                            }

                            try {
                                RecordStore record = RecordStore.openRecordStore("sound", true);

                                byte[] data = new byte[1];
                                data[0] = (byte) (soundOn ? 1 : 0);
                                record.addRecord(data, 0, data.length);
                                record.closeRecordStore();

                            } catch (RecordStoreException ex) {
                            }

                            try {
                                if (soundOn) {
                                    InputStream is = getClass().getResourceAsStream("1.mid");
                                    try {
                                        if (music != null) {
                                            music.close();
                                            music = null;
                                        }

                                        music = Manager.createPlayer(is, "audio/midi");
                                        music.setLoopCount(-1);
                                        music.start();
                                    } catch (Exception e) {
                                    }
                                } else {
                                    if (music != null) {
                                        music.close();
                                        music = null;
                                        System.gc();
                                    }
                                }
                            } catch (Exception e) {}
                        }
                        else if (menuCursor == 3) {
                            // Leaving for the title frees the large images and the tile sheet
                            // before the title art loads.
                            bufferA = null;
                            bufferB = null;
                            TileMap.spriteSheet = null;
                            System.gc();
                            loadTitle();
                        }
                        break;
                    case KEY_LEFT_SOFT:
                        // The menu cannot be closed while a save message is showing.
                        if (menuCursor >= 0)
                        menuState = 0;
                        break;
                    case UP:
                        --menuCursor;
                        if (menuCursor == -1) {
                            menuCursor = 3;
                        }
                        break;
                    case DOWN:
                        if (++menuCursor == 4) {
                            menuCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Main menu: status, items, equipment, skills, task.
            case 2:
                switch (lastKey) {
                    case KEY_RIGHT_SOFT:
                    case FIRE:
                        if (menuCursor == 0) {
                            menuState = 3;
                            menuCursor = 0;
                        }
                        else if (menuCursor == 3) {
                            menuState = 6;
                            menuCursor = 0;
                            buildItemList();
                        }

                        else if (menuCursor == 1) {
                            // Items open the inventory tabs on the weapons tab.
                            openShop(0);
                        }
                        else if (menuCursor == 2) {
                            menuState = 11;
                            menuCursor = 0;
                        } else if (menuCursor == 4) menuState = 8;

                        break;
                    case KEY_LEFT_SOFT:
                        menuState = 0;
                        break;

                    case UP:
                        --menuCursor;
                        if (menuCursor == -1) {
                            menuCursor = 4;
                        }
                        break;
                    case DOWN:

                        if (++menuCursor == 5) {
                            menuCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Status and equipment screens. UP picks the hero and DOWN the partner, if present.
            // Back returns the main menu cursor to the entry that opened the screen.
            case 3:
            case 11:
                switch (lastKey) {
                    case KEY_LEFT_SOFT:
                        menuCursor = menuState == 3 ? (byte) 0 : (byte) 2;
                        menuState = 2;
                        break;
                    case UP:
                        menuCursor = 0;
                        break;
                    case DOWN:
                        if (partySize == 2) {
                            menuCursor = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Inventory tabs. Unhandled keys go to TabBar, and a tab change reloads the owned
            // items of that tab.
            case 4:
                switch (lastKey) {
                    case KEY_RIGHT_SOFT:
                    case FIRE:
                        if (menuItems.length > 0) {
                            menuState = 5;
                            subIndex = 0;
                            selectedItem = menuItems[itemCursor];
                        }
                        break;
                    case KEY_LEFT_SOFT:
                        menuState = 2;
                        menuCursor = 1;
                        break;
                    case UP:
                        if (itemCursor > 0) --itemCursor;
                        break;
                    case DOWN:
                        if (itemCursor < menuItems.length - 1) {
                            ++itemCursor;
                        }
                        break;
                    default:
                        if (TabBar.moveSelection(lastKey)) {
                            menuItems = listIndices(categoryIds[TabBar.selected], categoryEnd[TabBar.selected], false);
                            itemCursor = 0;
                        }
                        break;
                }
                break;

            // Item detail. subIndex is the character the item is used on or equipped to.
            case 5:
                switch (lastKey) {
                    case KEY_RIGHT_SOFT:
                    case FIRE:
                        if (TabBar.selected == 3) {
                            // Medicine adds its hp and qi bonus, capped at the character's
                            // maximums.
                            stats[2 + 10 * subIndex] += itemStat(selectedItem, 1);
                            stats[4 + 10 * subIndex] += itemStat(selectedItem, 3);
                            if (stats[2 + 10 * subIndex] > stats[1 + 10 * subIndex]) stats[2 + 10 * subIndex] = stats[1 + 10 * subIndex];
                            if (stats[4 + 10 * subIndex] > stats[3 + 10 * subIndex]) stats[4 + 10 * subIndex] = stats[3 + 10 * subIndex];
                        } else {
                            // Equipping swaps items: the slot is tab plus three per character, so
                            // body armour on the partner goes to slot 1 + 3 = 4. The item it
                            // replaces goes back to the inventory.
                            byte slot = (byte) (TabBar.selected + 3 * subIndex);
                            ++itemCounts[equipment[slot]];
                            equipment[slot] = selectedItem;
                        }
                        --itemCounts[selectedItem];

                        // When the last one is gone, the list is rebuilt on the same tab, leaving
                        // the detail screen.
                        if (itemCounts[selectedItem] == 0) {
                            openShop(TabBar.selected);
                        }
                        break;
                    case KEY_LEFT_SOFT:
                        menuState = 4;
                        break;
                    case UP:
                        subIndex = 0;
                        break;
                    case DOWN:
                        if (partySize == 2) {
                            subIndex = 1;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Skill list of the hero or the partner (menuCursor); LEFT and RIGHT switch character
            // and rebuild the list.
            case 6:
                switch (lastKey) {
                    case KEY_LEFT_SOFT:
                        menuState = 2;
                        menuCursor = 3;
                        break;
                    case UP:
                        if (itemCursor > 0) {
                            --itemCursor;
                            selectedItem = itemList[itemCursor];
                        }
                        break;
                    case LEFT:
                        if (menuCursor > 0) {
                            menuCursor = 0;
                            buildItemList();
                        }
                        break;
                    case RIGHT:
                        if (partySize == 2 && menuCursor == 0) {
                            menuCursor = 1;
                            buildItemList();
                        }
                        break;
                    case DOWN:
                        if (itemCursor < itemList.length - 1) {
                            ++itemCursor;
                            selectedItem = itemList[itemCursor];
                        }
                        break;
                    case FIRE:
                        // Only the healing skills can be used outside battle.
                        if (selectedItem >= 10 && selectedItem <= 13 && skillCost[selectedItem] <= stats[4 + menuCursor * 10]) {
                            menuState = 7;
                            subCursor = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Target choice for a healing skill used outside battle.
            case 7:
                switch (lastKey) {
                    case KEY_LEFT_SOFT:
                        menuState = 6;
                        break;
                    case UP:
                        subCursor = 0;
                        break;
                    case DOWN:
                        subCursor = 1;
                        break;
                    case FIRE: {
                        int percent = 0;
                        if (selectedItem == 10) {
                            percent = 4;
                        }
                        if (selectedItem == 11) {
                            percent = 16;
                        }
                        if (selectedItem == 12) {
                            percent = 7;
                        }
                        if (selectedItem == 13) {
                            percent = 12;
                        }
                        // The heal is percent / 20 of max hp. Skill 11 gives 16/20, so a max of
                        // 100 heals 80, capped at the maximum.
                        short heroHp = (short) (stats[2] + stats[1] * percent / 20);
                        short partnerHp = (short) (stats[12] + stats[11] * percent / 20);

                        if (heroHp > stats[1]) heroHp = stats[1];
                        if (partnerHp > stats[11]) partnerHp = stats[11];

                        // Skills 10 and 11 heal the chosen character; 12 and 13 heal both.
                        if (selectedItem <= 11) {
                            if (subCursor == 0) {
                                stats[2] = heroHp;
                            } else {
                                stats[12] = partnerHp;
                            }
                        } else {
                            stats[2] = heroHp;
                            stats[12] = partnerHp;
                        }

                        // The cost comes from the partner's qi; the partner owns skills 7 to 13.
                        stats[14] -= skillCost[selectedItem];
                        menuState = 6;
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 8:
                switch (lastKey) {
                    case KEY_LEFT_SOFT:
                    case FIRE:
                        menuState = 2;
                        menuCursor = 4;
                        break;
                    default:
                        break;
                }
                break;
            // Shop. menuCursor is the category set by script action 14, with 4 meaning sell.
            case 9:
                // Selling the last of an item shortens the list, so the cursor is pulled back
                // inside it.
                if (itemCursor > 0 && itemCursor >= menuItems.length) {
                    itemCursor = (byte) (menuItems.length > 0 ? menuItems.length - 1 : 0);
                }
                switch (lastKey) {
                    case KEY_RIGHT_SOFT:
                    case FIRE:
                        if (menuItems.length == 0) break;
                        selectedItem = menuItems[itemCursor];
                        if (menuCursor == 4) {
                            // Selling returns half the price.
                            money += itemPrice[selectedItem] / 2;
                            if (money > 9999) money = 9999;
                            --itemCounts[selectedItem];
                        } else {
                            // Buying needs enough coins and fewer than 99 owned.
                            if (itemPrice[selectedItem] <= money &&
                                    itemCounts[selectedItem] < 99) {
                                money -= itemPrice[selectedItem];
                                ++itemCounts[selectedItem];
                            }
                        }
                        break;
                    // Leaving the shop resumes the script that paused at its shop action.
                    case KEY_LEFT_SOFT: {
                        menuState = 0;
                        runScript(currentLayer, true);
                        break;
                    }
                    case UP:
                        if (itemCursor > 0) {
                            --itemCursor;
                        }

                        break;
                    case RIGHT:
                        if (menuItems.length > 0) {
                            menuState = 10;
                            shopMode = 1;
                            selectedShopItem = menuItems[itemCursor];
                        }
                        break;
                    case DOWN:
                        if (itemCursor < menuItems.length - 1) {
                            ++itemCursor;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Item info returns to the shop, or to the battle when it was opened from the battle
            // items.
            case 10:
                switch (lastKey) {
                    case KEY_RIGHT_SOFT:
                    case KEY_LEFT_SOFT:
                    case FIRE:
                        if (shopMode == 1) {
                            menuState = 9;
                        } else {
                            screenMode = 2;
                            menuState = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Collects the learned skills of the character in menuCursor: hero ids 1 to 6 or partner ids 7
     * to 13. It uses two passes so the array has the exact length, then puts the cursor on the
     * first entry.
     */
    private void buildItemList() {
        byte n = 0;
        if (menuCursor == 0) {
            for (byte i = 1; i <= 6; i++) {
                if (unlocked[i] == 1) ++n;
            }
            itemList = new byte[n];

            byte j = 0;
            for (byte i = 1; i <= 6; i++) {
                if (unlocked[i] == 1) itemList[j++] = i;
            }

        } else {
            for (byte i = 7; i <= 13; i++) {
                if (unlocked[i] == 1) ++n;
            }

            itemList = new byte[n];

            byte j = 0;
            for (byte i = 7; i <= 13; i++) {
                if (unlocked[i] == 1) itemList[j++] = i;
            }
        }

        itemCursor = 0;
        selectedItem = itemList[itemCursor];
    }

    /**
     * Opens the inventory tab screen (menuState 4) on tab btn and lists the owned items of that
     * tab. The item detail screen calls it to return to the list.
     */
    private void openShop(int btn) {
        menuState = 4;
        itemCursor = 0;
        TabBar.init(0, new String[]{"武器" ,"身体" ,"饰品" ,"药品"}, new int[]{22, 23, 24, 25}, panelWidth / 5);
        TabBar.selected = btn;
        menuItems = listIndices(categoryIds[TabBar.selected], categoryEnd[TabBar.selected], false);
    }

    /**
     * Raises one character a level, up to 20, growing stats by r = expTable[L - 1] / expTable[L]
     * for the new level L. Hero from 1 to 2: r = 1/2, max hp 40 + 1*30*13/(2*2*10) = 49 and max qi
     * 40 + 1*30*3/(2*2*2) = 51, both refilled. Attack and defense each gain 49*4/(2*2*3) = 16 to
     * reach 46, magic stats gain 51/2 = 25 to reach 55, and agility gains 2 to reach 32. All
     * divisions truncate.
     */
    private void levelUp(byte actorNumber) {
        if (stats[actorNumber * 10] >= 20) return;

        stats[actorNumber * 10] += 1 ;
        if (actorNumber == 0) {

            stats[actorNumber * 0xA + 1] += expTable[stats[actorNumber * 0xA] - 1]
                                                  * Math.max(stats[actorNumber * 0xA + 5], stats[actorNumber * 0xA + 6]) * 13
                                                  / (expTable[stats[actorNumber * 0xA]] * stats[actorNumber * 0xA] * 10);
            stats[actorNumber * 0xA + 3] += expTable[stats[actorNumber * 0xA] - 1]
                                                  * Math.max(stats[actorNumber * 0xA + 7], stats[actorNumber * 0xA + 8]) * 3
                                                  / (expTable[stats[actorNumber * 0xA]] * stats[actorNumber * 0xA] * 2);
        } else {

            // The partner's growth uses other factors: 3/2 on hp and 6/5 on qi, where the hero has
            // 13/10 and 3/2.
            stats[actorNumber * 0xA + 1] += expTable[stats[actorNumber * 0xA] - 1]
                                                  * Math.max(stats[actorNumber * 0xA + 5], stats[actorNumber * 0xA + 6]) * 3
                                                  / (expTable[stats[actorNumber * 0xA]] * stats[actorNumber * 0xA] * 2);
            stats[actorNumber * 0xA + 3] += expTable[stats[actorNumber * 0xA] - 1]
                                                  * Math.max(stats[actorNumber * 0xA + 7], stats[actorNumber * 0xA + 8]) * 6
                                                  / (expTable[stats[actorNumber * 0xA]] * stats[actorNumber * 0xA] * 5);
        }
        stats[actorNumber * 0xA + 2] = stats[actorNumber * 0xA + 1];
        stats[actorNumber * 0xA + 4] = stats[actorNumber * 0xA + 3];

        stats[actorNumber * 0xA + 5] += stats[actorNumber * 0xA + 1] * expTable[stats[actorNumber * 0xA] - 1]
                                              * 4 / (expTable[stats[actorNumber * 0xA]] * stats[actorNumber * 0xA] * 3);
        stats[actorNumber * 0xA + 6] += stats[actorNumber * 0xA + 1] * expTable[stats[actorNumber * 0xA] - 1]
                                              * 4 / (expTable[stats[actorNumber * 0xA]] * stats[actorNumber * 0xA] * 3);
        stats[actorNumber * 0xA + 7] += stats[actorNumber * 0xA + 3] / stats[actorNumber * 0xA];
        stats[actorNumber * 0xA + 8] += stats[actorNumber * 0xA + 3] / stats[actorNumber * 0xA];
        stats[actorNumber * 0xA + 9] += stats[actorNumber * 0xA];
    }

    /**
     * Returns ids from first to last inclusive: all of them when showAll is set, otherwise only
     * owned ones, counted first so the array is exact.
     */
    private byte[] listIndices(int first, int last, boolean showAll) {
        byte[] table;

        if (showAll) {
            table = new byte[last - first + 1];
            for (int i = table.length - 1; i >= 0; --i) {
                table[i] = (byte) (i + first);
            }
            return table;
        }

        byte n = 0;
        for (int i = first; i <= last; i++) {
            if (itemCounts[i] > 0) ++n;
        }

        table = new byte[n];
        byte j = 0;
        for (int i = first; i <= last; i++) {
            if (itemCounts[i] > 0) table[j++] = (byte) i;
        }

        return table;
    }

    /**
     * Reads one bonus of an item from its packed int. Index 1 or 2 reads bits 6 to 11, 3 or 4 bits
     * 0 to 5, 5 bits 26 to 31, 6 bits 21 to 25, 7 bit 20 times 6, 8 bits 16 to 19 and 9 bits 12 to
     * 15; any other index gives 0. A packed value of 10 << 26 gives 10 for index 5 and 0
     * elsewhere.
     */
    private short itemStat(byte type, int index) {
        short value = 0;
        switch (index) {
            case 1:
            case 2:
                value = (short) ((itemBonuses[type] >> 6) & 0x3F);
                // A field of 63 is read as 300.
                if (value == 63) value = 300;
                break;
            case 3:
            case 4:
                value = (short) (itemBonuses[type] & 0x3F);
                if (value == 63) value = 300;
                break;
            case 5:
                value = (short) ((itemBonuses[type] >> 26) & 0x3F);
                break;
            case 6:
                value = (short) ((itemBonuses[type] >> 21) & 0x1F);
                break;
            case 7:
                // Item 19 gets 4 magic attack on top of what its bit gives.
                value = (short) (((itemBonuses[type] >> 20) & 1) * 6 + (type == 19 ? 4 : 0));
                break;
            case 8:
                value = (short) ((itemBonuses[type] >> 16) & 0x0F);
                break;
            case 9:
                value = (short) ((itemBonuses[type] >> 12) & 0x0F);
                // An agility field of 1 is read as -3.
                if (value == 1) value = (short)  -3;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Returns a stat including equipment: stored slot index, plus that stat's bonus (index % 10)
     * from the three items of the hero (indexes 0 to 9) or the partner (10 to 19). Enemy slots and
     * experience come back as stored. For example, index 15 adds the attack bonuses of equipment
     * slots 3, 4 and 5.
     */
    private short getStat(int index) {
        if (index > 19) {
            return stats[index];
        }

        return (short) (stats[index] + itemStat(equipment[0 + (index >= 10 ? 3 : 0)], index % 0xA) + itemStat(equipment[1 + (index >= 10 ? 3 : 0)], index % 0xA) + itemStat(equipment[2 + (index >= 10 ? 3 : 0)], index % 0xA));
    }

    /**
     * Draws the map, then the overlay for the current menuState on top of it.
     */
    private void drawWorld(Graphics g) {
        layers[currentLayer].paint(g, facing, playerX, playerY);

        switch (menuState) {
            case 0:
                if (autoSaveState == 1) {
                    drawMessage(g, "自动存盘中...");
                }
                break;
            case 1: {
                if (menuCursor == -1) {
                    drawMessage(g, "存盘中请稍候");
                    break;
                } else if (menuCursor == -2) {
                    drawMessage(g, "存盘完毕");
                    break;
                } else if (menuCursor == -3) {
                    drawMessage(g, "存盘失败");
                    break;
                }
                drawMenu(g, new String[]{"继续游戏" ,"保存进度" ,soundOn ? "关闭音乐" : "开启音乐" ,"返回主菜单"}, menuCursor, WIDTH / 2, HEIGHT / 2, true);
                break;
            }
            case 2: {
                drawMenu(g, new String[]{"属性" ,"物品" ,"装备" ,"绝技" ,"任务"}, menuCursor, WIDTH / 2, HEIGHT / 2, true);
                // Coins in the top right, outlined by drawing grey copies one pixel off in four
                // directions beneath the white text.
                String s = Integer.toString(money);
                int cx = WIDTH - s.length() * font.charWidth('0');
                manSprite.drawFrameAt(g, 0x15, cx - 18, 23);
                g.setColor(192, 192, 192);
                g.drawString(s, cx - 1 - 5, 2, Graphics.LEFT | Graphics.TOP);
                g.drawString(s, cx + 1 - 5, 2, Graphics.LEFT | Graphics.TOP);
                g.drawString(s, cx - 5, 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(s, cx - 5, 3, Graphics.LEFT | Graphics.TOP);

                g.setColor(0x00FFFFFF);
                g.drawString(s, cx - 5, 2, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 3:
                drawStatus(g, menuCursor);
                break;
            case 4:
                drawItemTable(g, -1);
                break;
            case 5:
                drawItemInfo(g, true, selectedItem, TabBar.selected);
                break;
            case 6:
                drawItemList(g);
                break;
            case 7:
                drawSkill(g);
                break;
            case 8:
                drawMessage(g, sceneText);
                break;
            case 9:
                layers[currentLayer].paint(g, facing, playerX, playerY);
                drawItemTable(g, menuCursor);
                break;
            case 10:
                drawItemInfo(g, false, selectedShopItem, (byte) (shopMode == 1 ? -1 : 3));
                break;
            case 11:
                drawInventory(g, menuCursor);
                break;
            default:
                break;
        }

        g.translate(0, 0);
    }

    /**
     * Applies at most one level to each character. Returns 1 if the hero rose, 2 if the partner
     * rose and 3 for both; endBattle tests the two bits. Skills are learned when the new level
     * reaches 4 or 11 for the hero, and 8, 15 or 16 for the partner.
     */
    private byte checkLevelUp() {
        byte levelled = 0;
        if (stats[30] >= levelThreshold[stats[0] + 1]) {
            levelUp((byte) 0);
            ++levelled;

            if (stats[0] >= 4) {
                unlocked[1] = 1;
            }
            if (stats[0] >= 11) {
                unlocked[2] = 1;
            }
        }
        if (stats[31] >= levelThreshold[stats[10] + 1]) {
            levelUp((byte) 1);
            levelled += 2;

            if (stats[10] >= 8) {
                unlocked[8] = 1;
            }
            if (stats[10] >= 15) {
                unlocked[9] = 1;
            }
            if (stats[10] >= 16) {
                unlocked[13] = 1;
            }
        }
        return levelled;
    }

    /**
     * Plays a four-step blackout wipe, then fills enemy slots 20 to 29 from the two packed tables
     * with hp and qi at their maximums. Opens the command menu with the hero to act.
     */
    private void startBattle(byte enemy, byte spriteId) {
        transitionPhase = 1;
        while (transitionPhase <= 4) {
            waitFrame(100);
            ++transitionPhase;
        }

        transitionPhase = 0;
        partnerState = (byte) (partySize - 1);
        battleEnemy = enemy;
        battleSprite = spriteId;

        stats[0x14] = (short) ((enemyStats[enemy] >> 24) & 0xFF);
        stats[0x15] = (short) ((enemyStats[enemy] >> 16) & 0xFF);
        stats[0x16] = stats[0x15];
        stats[0x17] = (short) ((enemyStats[enemy] >> 8) & 0xFF);
        stats[0x18] = stats[0x17];
        stats[0x19] = (short) (enemyStats[enemy] & 0xFF);

        stats[0x1A] = (short) ((enemyStatsExt[enemy] >> 24) & 0xFF);
        stats[0x1B] = (short) ((enemyStatsExt[enemy] >> 16) & 0xFF);
        stats[0x1C] = (short) ((enemyStatsExt[enemy] >> 8) & 0xFF);
        stats[0x1D] = (short) (enemyStatsExt[enemy] & 0xFF);

        cameraLayer = -1;
        screenMode = 2;
        battleState = 0;
        battleCursor = 0;
        effectId = 0;
        activeActor = 0;
        actorSelect = 0;

        System.gc();
    }

    /**
     * Draws the battle: background, enemy, effect and party, then either the result screen, the
     * action display (damage number and skill name), or the command sheet with any open list.
     */
    private void drawBattle(Graphics g) {
        partnerState = (byte) (partySize - 1);

        int bx = 17;
        int by = 116;
        if (facingSide == 1) {
            bx -= 4;
            by -= 34;
        }

        // While an action plays, the enemy frame is offset by the enemy's pose.
        int enemyFrame = battleSprite;
        if (battleState < 0) enemyFrame += hitFlash[2];

        g.drawImage(battleBackground, 0, 0, 20);

        // An idle enemy is drawn beneath the party; an acting enemy (hitFlash[2] > 0) is drawn
        // after them so it overlaps them.
        if (stats[0x16] > 0 && hitFlash[2] == 0) {
            effectSprite.drawFrameAt(g, enemyFrame, bx, by);
        }

        if (effectId > 0) {
            manSprite.drawFrameAt(g, effectId, 17, 116);
        }

        if (partnerState == 1) {
            manSprite.drawFrameAt(g, (battleState >= 0 ? (byte) 0 : hitFlash[1]) + 12, 128, 95);
        }

        manSprite.drawFrameAt(g, (battleState >= 0 ? (byte) 0 : hitFlash[0x0]) + 9, 132, 129);

        if (stats[0x16] > 0 && hitFlash[2] > 0) {
            effectSprite.drawFrameAt(g, enemyFrame, bx, by);
        }

        if (battleState == 4) {
            g.setColor(0x00C4DF9B);
            g.fillRect(0, HEIGHT - fontHeight - 6, WIDTH, fontHeight + 6);
            g.setColor(0x00005825);
            g.drawLine(0, HEIGHT - fontHeight - 6, WIDTH - 1, HEIGHT - fontHeight - 6);
            g.drawLine(WIDTH - 1, HEIGHT - 1, WIDTH - 1, HEIGHT - fontHeight - 6);
            g.drawLine(0, HEIGHT - fontHeight - 6, 0, HEIGHT - 1);
            g.drawLine(0, HEIGHT - 1, WIDTH - 1, HEIGHT - 1);

            g.setColor(0x009589F0);

            g.drawString(battleResult == 0 ? "战斗胜利" : (battleResult == 1 ? "战斗失败" : "脱离战斗"), 88, HEIGHT - fontHeight - 3, 0x11);

            // On victory the gains are listed in a centred panel whose height follows resultCount.
            if (battleResult == 0) {
                int width = 0;
                for (byte i = 0; i < resultCount; i++) {
                    if (resultLines[i].length() > width) width = resultLines[i].length();
                }

                width = width * 12;
                drawPanel(g, 24, 102 - (fontHeight + 2) * resultCount / 2 - 10, 152, 102 + (fontHeight + 2) * resultCount / 2 + 10, true);

                g.setColor(0x00FFFFFF);
                for (byte i = 0; i < resultCount; i++) {
                    g.drawString(resultLines[i], 88, 102 - (fontHeight + 2) * resultCount / 2 - 10 + i * (fontHeight + 2) + 13, 0x11);
                }
            }
            return;
        }

        if (battleState < 0) {
            // An action on a party member shows that member's sheet; an action on the enemy shows
            // the acting member's sheet.
            if (actorIdx < 2) drawCharacterSheet(g, actorIdx, -1);
            else drawCharacterSheet(g, activeActor, -1);

            if (skillIndex > 0) {
                drawPanel(g, 82 - skillNames[skillIndex].length() * (font.charWidth('中') >> 1), 4, 94 + skillNames[skillIndex].length() * (font.charWidth('中') >> 1), 4 + fontHeight + 6, true);
                g.setColor(0x00FFFFFF);
                g.drawString(skillNames[skillIndex], 88, 7, 0x11);
            }

            if (damageTarget >= 0) {
                int x;
                int y;
                if (damageTarget < 3) {
                    x = 146;
                    y = 124;
                } else if (damageTarget < 6) {
                    x = 142;
                    y = 90;
                } else {
                    x = 31;
                    y = 111;
                }

                g.setColor(255, 255, 255);
                String s;
                // A zero on a damage number means the hit was dodged.
                if (damageValue == 0 && damageTarget % 3 == 0) s = "躲闪";
                else s = String.valueOf(damageValue);

                g.drawString(s, x - 1, y, 0x11);
                g.drawString(s, x, y - 1, 0x11);
                g.drawString(s, x + 1, y, 0x11);
                g.drawString(s, x, y + 1, 0x11);

                g.setColor(damageColors[damageTarget % 3]);
                g.drawString(s, x, y, 0x11);
            }
        } else {
            // Selector over the actor whose turn it is, or over the chosen target.
            if (actorSelect == 0) {
                manSprite.drawFrameAt(g, 0x1A, 154, 111);
            } else if (actorSelect == 1) {
                manSprite.drawFrameAt(g, 0x1A, 150, 87);
            } else {
                manSprite.drawFrameAt(g, 0x1A, 39, 108);
            }

            drawCharacterSheet(g, activeActor, battleCursor);

            // The skill list shows names and qi costs; the item list shows names and counts of
            // owned medicine (ids 20 to 29).
            if (battleState == 1 || battleState == 2) {
                byte count = 0;
                byte cursor;
                byte[] items;
                byte[] prices;
                String[] names;

                if (battleState == 1) {
                    if (activeActor == 0) {
                        for (byte i = 1; i <= 6; i++) {
                            if (unlocked[i] == 1) ++count;
                        }
                        items = new byte[count];

                        cursor = 0;
                        for (byte i = 1; i <= 6; i++) {
                            if (unlocked[i] == 1) items[cursor++] = i;
                        }
                    } else {
                        for (byte i = 7; i <= 13; i++) {
                            if (unlocked[i] == 1) ++count;
                        }
                        items = new byte[count];

                        cursor = 0;
                        for (byte i = 7; i <= 13; i++) {
                            if (unlocked[i] == 1) items[cursor++] = i;
                        }
                    }

                    names = new String[cursor];
                    prices = new byte[cursor];
                    for (byte i = 0; i < cursor; i++) {
                        names[i] = skillNames[items[i]];
                        prices[i] = skillCost[items[i]];
                    }
                } else {
                    items = listIndices(20, 29, false);
                    cursor = (byte) items.length;
                    names = new String[cursor];
                    prices = new byte[cursor];
                    for (byte i = 0; i < cursor; ++i) {
                        names[i] = itemNames[items[i]];
                        prices[i] = itemCounts[items[i]];
                    }
                }

                drawPanel(g, (WIDTH - panelWidth) >> 1, (HEIGHT - panelHeight) >> 1, ((WIDTH - panelWidth) >> 1) + panelWidth, ((HEIGHT - panelHeight) >> 1) + panelHeight, true);

                if (cursor == 0) {
                    g.setColor(0x00FFFFFF);
                    g.drawString("空", ((WIDTH - panelWidth) >> 1) + (panelWidth >> 1), ((HEIGHT - panelHeight) >> 1) + (panelHeight >> 1), 0x11);
                } else {
                    // menuIndex moves freely in the key handler and is clamped here to the list.
                    if (menuIndex < 0) menuIndex = 0;
                    if (menuIndex >= cursor) menuIndex = (byte) (cursor - 1);

                    // Items are passed on negated so attack can tell them from skills.
                    battleItem = items[menuIndex];
                    if (battleState == 2) battleItem = (byte) -battleItem;

                    // Rows that fit, for example (150 - 8) / 16 = 8 with a 14-pixel font. The top
                    // row stays one above the selection where possible.
                    int rows = (panelHeight - 8) / (fontHeight + 2);
                    byte topItem = (byte) (menuIndex - 1);
                    if (topItem > cursor - rows) topItem = (byte) (cursor - rows);
                    if (topItem < 0) {
                        topItem = 0;
                    }

                    fillPanel(g, ((WIDTH - panelWidth) >> 1) + 5, (menuIndex - topItem) * (fontHeight + 2) + ((HEIGHT - panelHeight) >> 1) + 6, ((WIDTH - panelWidth) >> 1) + panelWidth - 10, (menuIndex - topItem) * (fontHeight + 2) + ((HEIGHT - panelHeight) >> 1) + 4 + fontHeight);

                    for (byte j = 0; j < rows && (topItem + j) < cursor; ++j) {
                        g.setColor(topItem + j == menuIndex ? 0x009589F0 : 0x00FFFFFF);
                        // Skills the actor cannot pay for are drawn in orange.
                        if (battleState == 1 && skillCost[items[topItem + j]] > stats[0x4 + activeActor * 10]) {
                            g.setColor(0x00F85800);
                        }
                        g.drawString(names[topItem + j], ((WIDTH - panelWidth) >> 1) + 9, j * (fontHeight + 2) + ((HEIGHT - panelHeight) >> 1) + 7, 0x14);
                        g.drawString(String.valueOf(prices[topItem + j]), ((WIDTH - panelWidth) >> 1) + panelWidth - 20, j * (fontHeight + 2) + ((HEIGHT - panelHeight) >> 1) + 7, 0x18);
                        // Small arrow beside the chosen item, marking that RIGHT opens its info.
                        if (battleState == 2 && (topItem + j) == menuIndex) {
                            g.drawLine(((WIDTH - panelWidth) >> 1) + panelWidth - 50, j * (fontHeight + 2) + ((HEIGHT - panelHeight) >> 1) + (fontHeight >> 1) - 1 + 4, ((WIDTH - panelWidth) >> 1) + panelWidth - 50, j * (fontHeight + 2) + ((HEIGHT - panelHeight) >> 1) + (fontHeight >> 1) - 1 + 8);
                            g.drawLine(((WIDTH - panelWidth) >> 1) + panelWidth - 49, j * (fontHeight + 2) + ((HEIGHT - panelHeight) >> 1) + (fontHeight >> 1) - 1 + 5, ((WIDTH - panelWidth) >> 1) + panelWidth - 49, j * (fontHeight + 2) + ((HEIGHT - panelHeight) >> 1) + (fontHeight >> 1) - 1 + 7);
                            g.drawLine(((WIDTH - panelWidth) >> 1) + panelWidth - 48, j * (fontHeight + 2) + ((HEIGHT - panelHeight) >> 1) + (fontHeight >> 1) - 1 + 6, ((WIDTH - panelWidth) >> 1) + panelWidth - 48, j * (fontHeight + 2) + ((HEIGHT - panelHeight) >> 1) + (fontHeight >> 1) - 1 + 6);
                        }
                    }

                    if (cursor > rows) {
                        drawBar(g, ((WIDTH - panelWidth) >> 1) + panelWidth - 10, 34, 3, (fontHeight + 2) * rows, topItem, cursor - topItem - rows, rows);
                    }
                }
            }
        }

        if (lowMorale) {
            drawMessage(g, "士气不足");
        }

        System.gc();
    }

    /**
     * Handles one key during a battle according to battleState. States that start an action call
     * battleTurn, which plays the whole round before returning.
     */
    private void handleBattleKey(int lastKey) {
        if (gameOver) {
            // A key during defeat skips the rest of the message: paint sees the timer past 20 and
            // returns to the title.
            gameOverTimer = 30;
            return;
        }
        if (lowMorale) {
            lowMorale = false;
            return;
        }

        switch (battleState) {
            case 0:
                switch (lastKey) {
                    case KEY_RIGHT_SOFT:
                    case FIRE:
                        switch (battleCursor) {
                            case 0:
                                battleTurn(activeActor, (byte) 2, (byte) 0);
                                break;

                            case 1:
                                battleState = 1;
                                menuIndex = 0;
                                break;

                            case 2:
                                battleState = 2;
                                menuIndex = 0;
                                break;

                            case 3:
                                endBattle(2);
                                break;
                            default:
                                break;
                        }
                        break;

                    // Arrows choose a command directly rather than stepping, and switch paint to
                    // the sheet-only view.
                    case UP:
                        battleCursor = 0;
                        showMap = false;
                        break;
                    case LEFT:
                        battleCursor = 2;
                        showMap = false;
                        break;
                    case RIGHT:
                        battleCursor = 3;
                        showMap = false;
                        break;
                    case DOWN:
                        battleCursor = 1;
                        showMap = false;
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (lastKey) {
                    case KEY_RIGHT_SOFT:
                    case FIRE:
                        if (skillCost[battleItem] > stats[0x4 + activeActor * 10]) {
                            lowMorale = true;
                            break;
                        }

                        // Healing skills go to target choice; other skills hit the enemy.
                        if (battleItem >= 10 && battleItem <= 13) {
                            battleState = 3;
                            actorSelect = 0;
                            break;
                        }

                        battleTurn(activeActor, (byte) 2, battleItem);
                        break;
                    case KEY_LEFT_SOFT:
                        battleState = 0;
                        break;
                    case UP:
                        --menuIndex;
                        break;
                    case DOWN:
                        ++menuIndex;
                        break;
                    default:
                        break;
                }
                break;

            case 2:
                switch (lastKey) {
                    case KEY_RIGHT_SOFT:
                    case FIRE:
                        // Nothing happens when no medicine is owned.
                        if (listIndices(20, 29, false).length == 0) {
                            break;
                        }

                        // With a partner, the player picks who gets the item; alone, the hero gets
                        // it.
                        if (partnerState == 1) {
                            battleState = 3;
                            actorSelect = 0;
                            break;
                        }

                        battleTurn(activeActor, (byte) 0, battleItem);
                        break;
                    case KEY_LEFT_SOFT:
                        battleState = 0;
                        break;
                    case UP:
                        --menuIndex;
                        break;
                    case RIGHT:
                        // RIGHT opens the item's info on the map screen, with battleItem negated
                        // back to the item id.
                        if (listIndices(20, 29, false).length > 0) {
                            screenMode = 1;
                            menuState = 10;
                            shopMode = 0;
                            selectedShopItem = (byte) -battleItem;
                        }
                        break;
                    case DOWN:
                        ++menuIndex;
                        break;
                    default:
                        break;
                }
                break;

            case 3:
                switch (lastKey) {
                    case KEY_RIGHT_SOFT:
                    case FIRE:
                        battleTurn(activeActor, actorSelect, battleItem);
                        break;

                    case KEY_LEFT_SOFT:
                        // Back returns to the list the choice came from: positive ids are skills,
                        // negative ids items.
                        if (battleItem > 0) battleState = 1;
                        else battleState = 2;
                        break;

                    case UP:
                    case RIGHT:
                        if (partnerState == 1) {
                            actorSelect = 1;
                            subSelect = 1;
                        }
                        break;

                    case LEFT:
                    case DOWN:
                        actorSelect = 0;
                        subSelect = 0;
                        break;
                    default:
                        break;
                }
                break;

            case 4:
                if (lastKey != FIRE && lastKey != KEY_RIGHT_SOFT) {
                    break;
                }
                // A fallen partner rejoins with at least 1 hp.
                if (partnerDown) {
                    partnerDown = false;
                    partySize = 2;
                    if (stats[12] == 0) stats[12] = 1;
                }

                screenMode = 1;
                // The enemy id lets kind-5 conditions start scripts that follow this battle.
                triggerId = battleEnemy;
                checkTriggers();

                waitFrame(200);
                break;
            default:
                break;
        }
    }

    /**
     * Plays one party action and, once every party member has acted, the enemy's reply. actor is 0
     * or 1; target is 0 hero, 1 partner or 2 enemy; skill is a skill id, 0 for a plain attack, or
     * a negated item id.
     */
    private void battleTurn(byte actor, byte target, byte skill) {
        battleState = -1;
        attack(actor, target, skill);
        battleCursor = 0;

        // An enemy at 0 hp ends the battle as a win before anyone else acts.
        if (stats[0x16] <= 0) {
            endBattle(0);
        } else {
            ++activeActor;
            if (activeActor > partnerState) {
                activeActor = 2;
            } else {
                actorSelect = activeActor;
            }

            // The enemy acts after the whole party.
            if (activeActor == 2) {
                // The enemy picks a random party member and, half the time, its own skill, which
                // is 0 for enemies without one.
                attack(2, random(partnerState + 1), random(2) == 0 ? enemySkill[battleEnemy] : 0);

                if (stats[2] <= 0) {
                    endBattle(1);
                    return;
                }
                // A fallen partner leaves the party for the rest of the battle; partnerDown brings
                // them back afterwards.
                if (stats[12] <= 0) {
                    partySize = 1;
                    partnerDown = true;
                }

                activeActor = 0;
                actorSelect = 0;
                subSelect = 0;
            }

            battleState = 0;
        }
    }

    /**
     * Applies one action and animates it with waitFrame pauses, chosen by skill: a negative value
     * uses an item, 0 to 3 is a physical hit, 10 to 13 heals, and any other id is magic.
     */
    private void attack(int subject, int target, int skill) {
        actorIdx = (byte) target;
        skillIndex = (byte) skill;
        facingSide = 0;

        damageTarget = -1;
        if (skill >= 0) {
            // Items skip the qi cost; for a plain attack the cost is 0.
            stats[4 + subject * 10] -= skillCost[skill];
        }

        if (skill < 0) {
            // Negative values are items.
            hitFlash[subject] = 0;

            --itemCounts[-skill];

            // The gains shown are measured after the caps, so an item used on a full character
            // shows nothing.
            short oldLevelHP = stats[0x2 + target * 10];
            short oldLevelQi = stats[0x4 + target * 10];

            stats[0x2 + 10 * target] += itemStat((byte) -skill, 0x1);
            stats[0x4 + 10 * target] += itemStat((byte) -skill, 0x3);

            if (stats[0x2 + 10 * target] > stats[0x1 + 10 * target]) {
                stats[0x2 + 10 * target] = stats[0x1 + 10 * target];
            }

            if (stats[0x4 + 10 * target] > stats[0x3 + 10 * target]) {
                stats[0x4 + 10 * target] = stats[0x3 + 10 * target];
            }

            short effHp = (short) (stats[0x2 + 10 * target] - oldLevelHP);
            short effQi = (short) (stats[0x4 + 10 * target] - oldLevelQi);

            if (effHp > 0) {
                damageValue = effHp;
                damageTarget = (byte) (0x1 + target * 0x3);
                waitFrame(500);
            }

            if (effQi > 0) {
                damageValue = effQi;
                damageTarget = (byte) (0x2 + target * 0x3);
                waitFrame(500);
            }
        } else if (skill <= 3) {

            // facingSide marks the physical target for drawBattle's enemy position.
            if (target == 0) {
                facingSide = -1;
            }
            if (target == 1) {
                facingSide = 1;
            }

            hitFlash[subject] = 1;
            waitFrame(500);

            damageTarget = (byte) (target * 0x3);
            // For example, agility 30 at level 1 against a level-1 target with agility 20 draws
            // random(30 * 2 / 1 = 60) and dodges when the draw is below 20 / 2 = 10, one time in
            // six.
            int damage;

            // Agility decides whether the target dodges.
            if (random(getStat(0x9 + subject * 10) * (stats[subject * 10] + 0x1) / stats[target * 10]) < getStat(0x9 + target * 10) / (stats[subject * 10] + 0x1)) {
                damage = 0;
            } else {

                // Close matchups use attack squared over three times defense; wider gaps use a
                // level-scaled difference. Both add random(level * 2). Attack 30 against defense
                // 25 gives 900 / 75 = 12, plus 0 or 1 at level 1. Attack 60 against 30 at levels 3
                // and 1 gives 5 * 30 / 3 = 50, plus 0 to 5.
                if (getStat(0x5 + subject * 10) - getStat(0x6 + target * 10) < 10) {
                    damage = getStat(0x5 + subject * 10) * getStat(0x5 + subject * 10) / (getStat(0x6 + target * 10) * 3) + random(stats[subject * 10] * 2);
                } else {
                    damage = (stats[subject * 10] + 2) * (getStat(0x5 + subject * 10) - getStat(0x6 + target * 10)) / (stats[target * 10] + 2) + random(stats[subject * 10] * 2);
                }

                if (skill == 1) {
                    damage = damage * 4 / 3;
                }
                if (skill == 2) {
                    damage = damage * 8 / 5;
                }
                if (skill == 3) {
                    damage = damage * 23 / 10;
                }

                // A plain attack doubles with chance agility / 999, so 30 agility doubles about 3
                // percent of hits.
                if (skill == 0 && random(999) < getStat(0x9 + subject * 10)) {
                    damage *= 2;
                }

                if (damage < 1) {
                    damage = 1;
                }

                // Defense above 250 limits every hit to 1.
                if (getStat(0x6 + target * 10) > 250) {
                    damage = 1;
                }

                // In a battle with an enemy id above 26, every physical hit, in either direction,
                // is divided by 3.
                if (battleEnemy > 26) {
                    damage /= 3;
                }
            }

            damageValue = (short) damage;
            waitFrame(500);
            stats[0x2 + 10 * target] -= damageValue;

            if (stats[0x2 + 10 * target] < 0) {
                stats[0x2 + 10 * target] = 0;
            }
        } else if (skill > 9 && skill <= 13) {
            hitFlash[subject] = 2;
            waitFrame(500);

            short lastHp1 = stats[2];
            short lastHp2 = stats[12];

            if (skill <= 11) {
                // Skill 10 heals the target by one fifth of max hp and skill 11 by all of it; 12
                // and 13 heal both characters by 7/20 and 12/20.
                stats[0x2 + 10 * target] += stats[0x1 + 10 * target] * (1 + (skill - 10) * 4) / 5;
            } else {
                stats[2] += stats[1] * (7 + (skill - 12) * 5) / 20;
                stats[12] += stats[11] * (7 + (skill - 12) * 5) / 20;
            }

            if (stats[2] > stats[1]) stats[2] = stats[1];
            if (stats[12] > stats[11]) stats[12] = stats[11];

            // Gains are shown as hero hp (damageTarget 1) and partner hp (damageTarget 4).
            short effHp = (short) (stats[2] - lastHp1);
            short effQi = (short) (stats[12] - lastHp2);

            if (effHp > 0) {
                damageValue = effHp;
                damageTarget = (byte) 1;
                waitFrame(500);
            }

            if (effQi > 0) {
                damageValue = effQi;
                damageTarget = (byte) 0x4;
                waitFrame(500);
            }
        } else {
            if (skill > 13) {
                facingSide = 0;
            }
            // Party magic skills 4 to 9 show an effect frame over the enemy.
            if (skill <= 13) {
                switch (skill) {
                    case 4:
                        effectId = (byte) 15;
                        break;
                    case 5:
                        effectId = (byte) 16;
                        break;
                    case 6:
                    case 7:
                        effectId = (byte) 17;
                        break;
                    case 8:
                        effectId = (byte) 18;
                        break;
                    case 9:
                        effectId = (byte) 19;
                        break;
                    default:
                        break;
                }
            }

            hitFlash[subject] = 2;
            waitFrame(500);

            effectId = 0;

            int damage;
            // Same shape as the physical formula, using magic attack times the skill multiplier
            // against magic defense, with no dodge. Magic attack 30 with multiplier 2 against 40
            // gives a gap of 20, at least 10, so damage is 30 * 20 * 2 / (40 * 5) = 6, plus
            // random(level * 2).
            if (getStat(0x7 + subject * 10) * attackMultiplier[skill] - getStat(0x8 + target * 10) < 10) {
                damage = getStat(0x7 + subject * 10) * attackMultiplier[skill] * getStat(0x7 + subject * 10) / (getStat(0x8 + target * 10) * 3) + random(stats[subject * 10] * 2);
            } else {
                damage = getStat(0x7 + subject * 10) * (getStat(0x7 + subject * 10) * attackMultiplier[skill] - getStat(0x8 + target * 10)) * 2 / (getStat(0x8 + target * 10) * 5) + random(stats[subject * 10] * 2);
            }

            // In a battle with enemy 30, magic damage in either direction is divided by 3.
            if (battleEnemy == 30) {
                damage /= 3;
            }

            damageValue = (short) damage;
            damageTarget = (byte) (target * 0x3);
            waitFrame(500);
            stats[0x2 + 10 * target] -= damageValue;

            if (stats[0x2 + 10 * target] < 0) {
                stats[0x2 + 10 * target] = 0;
            }

            // These skills also hit the other party member.
            if (skill > 22) {
                damageTarget = (byte) ((1 - target) * 0x3);

                if (getStat(0x7 + subject * 10) * attackMultiplier[skill] - getStat(0x8 + (1 - target) * 10) < 10) {
                    damage = getStat(0x7 + subject * 10) * attackMultiplier[skill] * getStat(0x7 + subject * 10) / (getStat(0x8 + (1 - target) * 10) * 3) + random(stats[subject * 10] * 2);
                } else {
                    damage = getStat(0x7 + subject * 10) * (getStat(0x7 + subject * 10) * attackMultiplier[skill] - getStat(0x8 + (1 - target) * 10)) * 2 / (getStat(0x8 + (1 - target) * 10) * 5) + random(stats[subject * 10] * 2);
                }

                if (battleEnemy == 30) {
                    damage /= 3;
                }

                damageValue = (short) damage;
                waitFrame(500);
                stats[0x2 + 10 * (1 - target)] -= damageValue;

                if (stats[0x2 + 10 * (1 - target)] < 0) {
                    stats[0x2 + 10 * (1 - target)] = 0;
                }
            }
        }

        // Clears the pose, banner and number so the next frame is idle.
        hitFlash[subject] = 0;
        facingSide = 0;

        damageTarget = -1;

        skillIndex = 0;
        waitFrame(500);
    }

    /**
     * Closes the battle with result 0 win, 1 loss or 2 flight; -1 also restores the partner to the
     * party. Flight returns to the map with both characters at least at 1 hp. A loss starts the
     * defeat countdown in paint. A win grants rewards and fills the result lines, staying on the
     * result screen until confirm.
     */
    private void endBattle(int result) {
        if (result == -1) {
            partySize = 2;
        }

        battleResult = (byte) result;
        battleState = 4;

        if (result == 2) {
            waitFrame(500);
            screenMode = 1;
            if (stats[2] == 0) {
                stats[2] = 1;
            }
            if (stats[12] == 0) stats[12] = 1;
            waitFrame(200);

        } else if (result == 1) {
            gameOver = true;
            repaint();
        } else {
            activeActor = 0;
            actorSelect = 0;
            subSelect = 0;

            resultLines = new String[10];
            resultCount = 0;

            resultLines[0] = "获得" + expReward[battleEnemy] + "点经验值";
            // Hero experience always grows; the partner's grows only while the partner is in the
            // party. Both are capped at 28000.
            stats[0x1E] += expReward[battleEnemy];

            if (stats[0x1E] > 28000) stats[0x1E] = 28000;
            if (partnerState == 1) {
                stats[0x1F] += expReward[battleEnemy];
            }
            if (stats[0x1F] > 28000) stats[0x1F] = 28000;

            byte levelChecked = checkLevelUp();

            // Value 1 in checkLevelUp's result is the hero; value 2 is the partner.
            if (levelChecked % 2 == 1) {
                ++resultCount;
                resultLines[resultCount] = "禄东赞升级";
            }

            if (levelChecked >= 2) {
                ++resultCount;
                resultLines[resultCount] = "吉鲁升级";
            }

            money += goldReward[battleEnemy] / 320;
            if (money > 9999) money = 9999;
            ++resultCount;
            resultLines[resultCount] = "获得" + (goldReward[battleEnemy] / 320) + "金币";

            // A drop id of 0 means no drop. Enemies above 18 always drop; others drop four times
            // in ten.
            int item = goldReward[battleEnemy] % itemCounts.length;
            if (item > 0 && (battleEnemy > 18 || random(10) < 4)) {
                ++itemCounts[item];

                if (itemCounts[item] > 99) itemCounts[item] = 99;

                ++resultCount;
                resultLines[resultCount] = "获得" + itemNames[item];
            }

            // Counts the first line too, so resultCount becomes the number of lines.
            ++resultCount;
        }
    }

    /**
     * Scroll bar. The thumb length is height * visible / total, and its offset is (height -
     * length) * position / (position + hidden). With height 100, position 5, 10 hidden and 5
     * visible, the thumb is 25 long at offset 75 * 5 / 15 = 25.
     */
    private static void drawBar(Graphics g, int x, int y, int width, int height, int position, int nHidden, int nVisible) {

        int barLen = height * nVisible / (position + nHidden + nVisible);
        g.setColor(0x00A1DFF9);
        g.drawLine(x + (width >> 1), y, x + (width >> 1), y + height);

        int offset = (height - barLen) * position / (position + nHidden);
        g.setColor(0x00005825);
        g.fillRect(x, y + offset, width, barLen);
    }

    /**
     * Framed panel from (x1, y1) to (x2, y2); mode first blacks out the area behind it.
     */
    public static void drawPanel(Graphics g, int x1, int y1, int x2, int y2, boolean mode) {
        if (mode) {
            g.setColor(0x00000000);
            g.fillRect(x1, y1, x2 - x1 + 1, y2 - y1);
        }

        g.setColor(0x00005825);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        g.setColor(0x00C4DF9B);
        g.fillRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);

        g.setColor(0x00778899);
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
        g.drawRect(x1 + 3, y1 + 3, x2 - x1 - 6, y2 - y1 - 6);
        g.fillRect(x1 - 1, y1 - 1, 6, 6);
        g.fillRect(x2 - 4, y1 - 1, 6, 6);
        g.fillRect(x1 - 1, y2 - 4, 6, 6);
        g.fillRect(x2 - 4, y2 - 4, 6, 6);
        g.setColor(0x00005825);
        g.fillRect(x1, y1, 4, 4);
        g.fillRect(x2 - 3, y1, 4, 4);
        g.fillRect(x1, y2 - 3, 4, 4);
        g.fillRect(x2 - 3, y2 - 3, 4, 4);
    }

    private static void fillPanel(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(0x009D1798);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Centred menu at (x, y). Its width comes from the longest entry times a wide character; a
     * highlight bar sits on row choice, and the chosen entry is drawn one pixel up and left in
     * another colour.
     */
    public static void drawMenu(Graphics g, String[] list, int choice, int x, int y, boolean hasBorder) {
        int fh = fontHeight + 4;
        int maxIdx = 0;

        for (byte j = 0; j < list.length; ++j) {
            if (list[j].length() > maxIdx) {
                maxIdx = list[j].length();
            }
        }

        int maxWidth = maxIdx * font.charWidth('勇');
        if (hasBorder) drawPanel(g, x - (maxWidth >> 1) - 11, y - (fh * list.length >> 1) - 10, x + (maxWidth >> 1) + 10, y + (fh * list.length >> 1) + 10, false);

        int offsetY = y - (fh * list.length >> 1) - 10 + choice * fh + 10;
        fillPanel(g, x - (maxWidth >> 1) - 6, offsetY, x + (maxWidth >> 1) + 5, offsetY + fh + 1);

        for (byte j = 0; j < list.length; ++j) {
            int ty = y - (fh * list.length >> 1) - 10 + j * fh + 13;
            if (j == choice) {
                g.setColor(0x009589F0);
                g.drawString(list[j], x - 1, ty - 1, 0x11);
            } else {
                g.setColor(0x00FFFFFF);
                g.drawString(list[j], x, ty, 0x11);
            }
        }
    }

    /**
     * Skill list of the character in menuCursor, with costs; skills the character cannot afford
     * are orange.
     */
    private void drawItemList(Graphics g) {
        g.translate((WIDTH - panelWidth) >> 1, (HEIGHT - panelHeight) >> 1);

        drawPanel(g, -10, 0, panelWidth - 1 + 10, panelHeight - 1, true);

        manSprite.drawFrameAt(g, 0x14, -12, 24);
        if (partySize == 2) {
            manSprite.drawFrameAt(g, 0x8, 39, 4);
        }

        g.setColor(0x00FFFFFF);
        g.drawString("气:" + stats[menuCursor * 10 + 4] + '/' + stats[menuCursor * 10 + 0x3], 77, 26, 0x14);

        g.setColor(0x009589F0);
        g.drawString((menuCursor == 0 ? "禄东赞" : "吉鲁"), 82, 6, 0x14);

        int count = itemList.length;
        int top = itemCursor - 1;

        // Rows that fit in the area. When the area divides evenly, one row is dropped so the rows
        // get spare pixels: a 14-pixel font gives 90 / 14 = 6 rows of 15 pixels, a 15-pixel font 5
        // rows of 18.
        int area = panelHeight - 60;
        int rows = area / fontHeight;
        if ((area % fontHeight) == 0) --rows;

        int rowHeight = area / rows;

        if (top > count - rows) top = count - rows;
        if (top < 0) top = 0;

        int oy = (itemCursor - top) * rowHeight + 53;
        fillPanel(g, 10, oy, panelWidth - 14, oy + rowHeight + 1);

        for (byte j = 0; j < rows && (top + j) < count; ++j) {
            if (skillCost[itemList[top + j]] > stats[4 + menuCursor * 10]) {
                g.setColor(0x00F85800);
            } else if (top + j == itemCursor) {
                g.setColor(0x009589F0);
            } else {
                g.setColor(0x00FFFFFF);
            }

            g.drawString(skillNames[itemList[top + j]], 14, j * rowHeight + 56, 0x14);
            g.drawString(Integer.toString(skillCost[itemList[top + j]]), panelWidth - 20, j * rowHeight + 56, 0x18);
        }

        if (count > rows) {
            drawBar(g, panelWidth - 10, 54, 3, area, itemCursor, count - top - rows, rows);
        }
    }

    /**
     * Bottom panel with a character's name, hp and qi, plus the four command icons; playerIndex
     * marks the chosen command, or -1 for none.
     */
    private void drawCharacterSheet(Graphics g, int actor, int playerIndex) {
        final int Y = 164;
        drawPanel(g, 0, Y, 174, 202, true);
        // While the target of a healing skill or item is chosen, the sheet is the target's.
        if (battleState == 3) actor = subSelect;

        String name = actor == 0 ? "禄东赞" : "吉鲁";
        g.setColor(0x00000000);
        g.drawString(name, 175, Y - 31, 0x28);
        g.drawString(name, 173, Y - 31, 0x28);
        g.drawString(name, 174, Y - 32, 0x28);
        g.drawString(name, 174, Y - 30, 0x28);
        g.setColor(0x00A1DFF9);
        g.drawString(name, 174, Y - 31, 0x28);

        g.setColor(0x009589F0);
        g.drawString("命:", 98, Y + 2 + ((HEIGHT - Y - 2 - (fontHeight << 1) - 2) >> 1), 0x14);
        g.drawString("气:", 98, Y + 2 + ((HEIGHT - Y - 2 - (fontHeight << 1) - 2) >> 1) + fontHeight + 2, 0x14);
        g.setColor(0x00F85800);
        g.drawString(Integer.toString(stats[actor * 10 + 2]) + '/' + Integer.toString(stats[actor * 10 + 1]), 118, Y + 2 + ((HEIGHT - Y - 2 - (fontHeight << 1) - 2) >> 1), 0x14);
        g.drawString(Integer.toString(stats[actor * 10 + 4]) + '/' + Integer.toString(stats[actor * 10 + 3]), 118, Y + 2 + ((HEIGHT - Y - 2 - (fontHeight << 1) - 2) >> 1) + fontHeight + 2, 0x14);

        // The selected icon is skipped here and drawn by drawSelector instead.
        for (int i = 3; i >= 0; --i) {
            if (i == playerIndex) continue;
            manSprite.drawFrameAnchored(g, 27 + i, menuPositions[i] >> 16, menuPositions[i] & 0xFFFF, 3, false);
        }

        if (playerIndex >= 0) {
            drawSelector(g, playerIndex);
            g.drawString(actionNames[playerIndex], 3, 200, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Draws the chosen command icon and, on every other call, a double frame around it, so
     * repeated paints make it blink.
     */
    private void drawSelector(Graphics g, int playerIndex) {
        manSprite.drawFrameAnchored(g, 27 + playerIndex, menuPositions[playerIndex] >> 16, menuPositions[playerIndex] & 0xFFFF, 3, false);
        if (blinkToggle) {
            g.setColor(0x00005825);
            g.drawRect((menuPositions[playerIndex] >> 16) - 12, (menuPositions[playerIndex] & 0xFFFF) - 12, 23, 23);
            g.drawRect((menuPositions[playerIndex] >> 16) - 11, (menuPositions[playerIndex] & 0xFFFF) - 11, 21, 21);
        }

        blinkToggle = !blinkToggle;
    }

    /**
     * Previews the heal of the chosen skill on both characters, using the same percent / 20 rule
     * the target handler applies.
     */
    private void drawSkill(Graphics g) {
        g.translate(((WIDTH - panelWidth) >> 1), (HEIGHT - panelHeight) >> 1);

        drawPanel(g, -7, 30, panelWidth + 7, panelHeight - 30, true);

        g.setColor(0x00FFFFFF);
        g.drawString("绝技", 15, 40, 0x14);
        g.setColor(0x009589F0);
        g.drawString(skillNames[selectedItem], 60, 40, 0x14);

        int percent = 0;

        if (selectedItem == 10) percent = 4;
        if (selectedItem == 11) percent = 16;
        if (selectedItem == 12) percent = 7;
        if (selectedItem == 13) percent = 12;

        short heroHp = (short) (stats[2] + stats[1] * percent / 20);
        short partnerHp = (short) (stats[12] + stats[11] * percent / 20);
        if (heroHp > stats[1]) heroHp = stats[1];
        if (partnerHp > stats[11]) partnerHp = stats[11];

        int space = fontHeight + 4;

        if (selectedItem <= 11) {
            int ox = 57 + subCursor * space;

            fillPanel(g, -2, ox, panelWidth + 2, ox + fontHeight + 5);

            g.setColor(subCursor == 0 ? 0x009589F0 : 0x00FFFFFF);
            g.drawString("禄东赞 命: " + stats[2] + "->" + heroHp, 2, 60, 0x14);

            g.setColor(subCursor == 1 ? 0x009589F0 : 0x00FFFFFF);
            g.drawString("吉鲁 命: " + stats[12] + "->" + partnerHp, 2, 60 + space, 0x14);
        } else {
            fillPanel(g, -2, 57, panelWidth + 2, 72 + space);
            g.setColor(0x009589F0);
            g.drawString("禄东赞 命:" + stats[2] + "->" + heroHp, 2, 60, 0x14);
            g.drawString("哮天犬 命:" + stats[12] + "->" + partnerHp, 2, 60 + space, 0x14);
        }
    }

    /**
     * Error screen with the wrapped download message; only the left soft key leaves it.
     */
    private void drawError(Graphics g) {
        drawPanel(g, 0, 0, WIDTH - 2, HEIGHT - 2, true);
        g.setColor(0x00FFFFFF);
        g.drawString("出错了", 88, 9, 0x11);

        for (int i = 0; i < errorMessages.length; i++) {
            g.drawString(errorMessages[i], 9, 26 + i * fontHeight, 0x14);
        }
        g.setColor(0x009589F0);
        g.drawString("返回", WIDTH - 3, HEIGHT - 3, 0x28);
    }

    /**
     * 26 bands of 8 lines cover 208 pixels, more than the 204-pixel height.
     */
    private void drawTransition(Graphics g) {
        g.setColor(0x00000000);
        for (byte i = 0; i < 26; i++) {
            for (byte j = 0; j <= (transitionPhase << 1) - 1; j++) {
                g.drawLine(0, (i << 3) + j, WIDTH, (i << 3) + j);
            }
        }
    }

    private void drawLoading(Graphics g) {
        System.gc();
        g.setColor(0x00000000);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(0x00FFFFFF);
        g.drawString("加载中...", 88, 102, 0x11);
        g.setColor(0x00C4DF9B);
        g.fillRect(28, 172, 120, 7);
        g.setColor(0x00005825);
        g.fillRect(28, 172, loadProgress / 3, 7);
    }

    /**
     * Box sized to the text, centred on the screen.
     */
    public static void drawMessage(Graphics g, String text) {
        drawPanel(g, (WIDTH - font.stringWidth(text) - 12) >> 1, (HEIGHT - fontHeight - 10) >> 1, (WIDTH + font.stringWidth(text) + 12) >> 1, (HEIGHT + fontHeight + 10) >> 1, false);
        g.setColor(0x00FFFFFF);
        g.drawString(text, 88, ((HEIGHT - fontHeight) >> 1), 0x11);
    }

    /**
     * Equipment screen: the party header, then the character's three equipped items.
     */
    private void drawInventory(Graphics g, int character) {
        drawHeader(g, character);

        g.translate((WIDTH - panelWidth) >> 1, (HEIGHT - panelHeight) >> 1);

        int x = 15;
        int y = 20;

        manSprite.drawFrameAt(g, 0x16, x - 11, y + 9);
        manSprite.drawFrameAt(g, 0x17, x - 3, y + 23 + 38);
        manSprite.drawFrameAt(g, 0x18, x - 15 + 3, y + 23 + 59);

        g.setColor(0x00FFFFFF);
        g.drawString("武器：", x + 20, y + 9, 0x14);
        g.drawString("身体：", x + 20, y + 35, 0x14);
        g.drawString("饰品：", x + 20, y + 60, 0x14);

        g.setColor(0x009589F0);

        int labelWidth = font.stringWidth("武器：") + 3;
        g.drawString(itemNames[equipment[0 + character * 3]], x + 9 + labelWidth, y + 9, 0x14);
        g.drawString(itemNames[equipment[1 + character * 3]], x + 9 + labelWidth, y + 35, 0x14);
        g.drawString(itemNames[equipment[2 + character * 3]], x + 9 + labelWidth, y + 60, 0x14);

        g.translate(0, 0);
    }

    /**
     * Party header with levels. The chosen character is highlighted, and the partner is listed
     * only when present.
     */
    private void drawHeader(Graphics g, int character) {
        g.translate((WIDTH - panelWidth) >> 1, (HEIGHT - panelHeight) >> 1);

        drawPanel(g, 0, 0, panelWidth, panelHeight, true);

        manSprite.drawFrameAnchored(g, character == 0 ? 0x14 : 8, 5, 8, 20, false);

        g.setColor((character == 0 ? 0x009589F0 : 0x00FFFFFF));
        g.drawString("禄东赞", 50, 5, 0x14);
        g.drawString(stats[0] + "级", panelWidth - 12, 5, 0x18);

        if (partySize == 2) {
            g.setColor((character == 1 ? 0x009589F0 : 0x00FFFFFF));
            g.drawString("吉鲁", 50, 5 + fontHeight + 1, 0x14);
            g.drawString(stats[10] + "级", panelWidth - 12, 5 + fontHeight + 1, 0x18);
        }

        g.translate(0, 0);
    }

    /**
     * hp and qi show stored values; the other five stats include equipment through getStat.
     */
    private void drawStatus(Graphics g, int character) {
        drawHeader(g, character);

        int colX = 7;
        int col2X = 82;
        int oY = 42;
        int space = 19;
        g.setColor(0x00FFFFFF);
        StringBuffer sb = new StringBuffer();

        sb.setLength(0);
        g.drawString(sb.append("命:").append(stats[character * 10 + 2]).append('/').append(stats[character * 10 + 1]).toString(), colX, oY + space, 0x14);
        sb.setLength(0);
        g.drawString(sb.append("气:").append(stats[character * 10 + 4]).append('/').append(stats[character * 10 + 3]).toString(), colX, oY + space * 2, 0x14);
        sb.setLength(0);
        g.drawString(sb.append("攻击: ").append(getStat(character * 0xA + 5)).toString(), colX, oY + space * 3, 0x14);
        sb.setLength(0);
        g.drawString(sb.append("防御: ").append(getStat(character * 0xA + 6)).toString(), colX, oY + space * 4, 0x14);
        sb.setLength(0);
        g.drawString(sb.append("魔攻: ").append(getStat(character * 0xA + 7)).toString(), col2X, oY + space, 0x14);
        sb.setLength(0);
        g.drawString(sb.append("魔防: ").append(getStat(character * 0xA + 8)).toString(), col2X, oY + space * 2, 0x14);
        sb.setLength(0);
        g.drawString(sb.append("敏捷: ").append(getStat(character * 0xA + 9)).toString(), col2X, oY + space * 3, 0x14);
    }

    /**
     * Item detail. btn is the tab, or -1 to derive it from the id ranges in categoryIds. showItem
     * adds the use/equip box of the item menu.
     */
    private void drawItemInfo(Graphics g, boolean showItem, byte index, int btn) {
        g.translate((WIDTH - panelWidth) >> 1, (HEIGHT - panelHeight) >> 1);
        if (btn == -1) {
            if (index < 9) {
                btn = 0;
            } else if (index < 15) {
                btn = 1;
            } else if (index < 20) {
                btn = 2;
            } else {
                btn = 3;
            }
        }

        drawPanel(g, 0, 0, panelWidth, panelHeight, false);

        int lineHeight = fontHeight + 1;
        int ww = font.charWidth('勇');
        int bx = 74;
        int by = 6;
        int bw = ww * 3 + 10;

        if (showItem) {
            g.setColor(0x00005825);
            g.drawRect(bx, by, bw, (fontHeight << 1) + 7);
            g.drawRect(bx, by, bw, fontHeight + 3);
            g.drawString(btn == 3 ? "使 用" : "装 备", bx + (bw >> 1), 8, 0x11);

            int hy = by + fontHeight + 3;

            fillPanel(g, bx + 2, hy, bx + bw - 3, hy + fontHeight + 1);
            g.setColor(0x009589F0);
            g.drawString("禄东赞", bx + (bw >> 1), by + fontHeight + 5, 0x11);
        }

        int y = 5;
        g.setColor(0x009589F0);

        // Narrow fonts indent the name further.
        if (ww < 14) {
            g.drawString(itemNames[index], 30, y, 0x14);
        } else {
            g.drawString(itemNames[index], 15, y, 0x14);
        }

        g.setColor(0x00FFFFFF);
        g.drawString((showItem ? "数量:" : "拥有数量:") + String.valueOf(itemCounts[index]), 5, y + lineHeight, 0x14);
        g.drawString((showItem ? "价格:" : "购买价格:") + String.valueOf(itemPrice[index]), 5, y + (lineHeight << 1), 0x14);
        String[] lines = wrapText(itemDescriptions[index], panelWidth - 8, font, '\n');
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 4, i * fontHeight + 70, 0x14);
        }
    }

    private void drawHelp(Graphics g) {
        int y = 2;
        int line = fontHeight + 2;
        g.setColor(0x00C4DF9B);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(0x00005825);
        g.fillRect(4, 4, WIDTH - 8, HEIGHT - 8);
        g.setColor(0x00FFFFFF);
        g.drawString(helpTitles[helpPage], 88, y, 0x11);
        if (helpPage == 0) {
            g.drawString("文成公主的进藏", 88, y + line, 0x11);
            g.drawString("为大唐的边境迎来了", 88, y + line * 2, 0x11);
            g.drawString("长时间的安定和繁荣", 88, y + line * 3, 0x11);
            g.drawString("直到今天，拉萨的布", 88, y + line * 4, 0x11);
            g.drawString("达拉宫还在见证着藏", 88, y + line * 5, 0x11);
            g.drawString("汉人民的深厚友谊", 88, y + line * 6, 0x11);
            g.drawString(" ", 88, y + line * 6, 0x11);
        } else if (helpPage == 1) {
            g.drawString("1,4键作用相同", 88, y + line, 0x11);
            g.drawString("2,3键作用相同", 88, y + line * 2, 0x11);
            g.drawString("6,9键作用相同", 88, y + line * 3, 0x11);
            g.drawString("7,8键作用相同", 88, y + line * 4, 0x11);
            g.drawString("确认键：触发剧情", 88, y + line * 5, 0x11);
            g.drawString("左软键：调出菜单", 88, y + line * 6, 0x11);
            g.drawString("右软键：调出剧情", 88, y + line * 7, 0x11);
        }
        g.drawString("返回", 3, HEIGHT - line, 0);
        g.drawString("翻页", 144, HEIGHT - line, 0);
        // The opening wipe advances on each paint until it passes the centre.
        if (slideOffset <= 88) slideOut(g);
    }

    /**
     * Item list for the inventory tabs (shop < 0, using TabBar's list) or for shop category shop.
     * Buying categories list every id in the range, selling lists only owned ones. The list is
     * rebuilt on each paint so it follows purchases.
     */
    private void drawItemTable(Graphics g, int shop) {
        g.translate((WIDTH - panelWidth) >> 1, (HEIGHT - panelHeight) >> 1);
        if (shop < 0) {
            TabBar.paint(g, false);
        } else {
            menuItems = listIndices(categoryIds[shop], categoryEnd[shop] - 1, shop < 4);
            drawPanel(g, 0, 0, panelWidth - 1, panelWidth - 1, false);
            g.setColor(0x00005825);
            g.drawLine(1, fontHeight + 8, panelWidth - 1, fontHeight + 8);
            g.setColor(0x00FFFFFF);
            g.drawString(shopTitles[shop], 3, 6, 0x14);
            String s = Integer.toString(money);
            int stringWidth = font.stringWidth(s);
            manSprite.drawFrameAnchored(g, 21, panelWidth - stringWidth - 20, 6, 20, false);
            g.drawString(s, panelWidth - stringWidth - 5, 6, 0x14);
        }
        int top = itemCursor - 1;
        int area = panelHeight - 38;
        int rows = area / fontHeight;
        if (area % fontHeight == 0) {
            rows--;
        }
        int rowHeight = area / rows;
        if (menuItems.length != 0) {
            if (top + rows > menuItems.length) {
                top = menuItems.length - rows;
            }
            if (top < 0) {
                top = 0;
            }
            for (int j = 0; j < rows; j++) {
                int ty = 32 + j * rowHeight;
                if (top + j >= menuItems.length) {
                    break;
                }
                if (top + j == itemCursor) {
                    fillPanel(g, 7, 29 + j * rowHeight, panelWidth - 5, 29 + j * rowHeight + fontHeight + 5);
                }
                g.setColor(top + j == itemCursor ? 0x009589F0 : 0x00FFFFFF);
                if (top + j == itemCursor && shop >= 0) {
                    g.drawLine(panelWidth - 19, ty + 4, panelWidth - 19, ty + 8);
                    g.drawLine(panelWidth - 18, ty + 5, panelWidth - 18, ty + 7);
                    g.drawLine(panelWidth - 17, ty + 6, panelWidth - 17, ty + 6);
                }
                // Items the player cannot afford are orange in the buying categories.
                if (shop >= 0 && shop < 4 && itemPrice[menuItems[top + j]] > money) {
                    g.setColor(0x00F85800);
                }
                if (shop < 0) {
                    g.drawString(itemNames[menuItems[top + j]], 8, ty, 0x14);
                    g.drawString(Integer.toString(itemCounts[menuItems[top + j]]), panelWidth - 22, ty, 0x14);
                } else {
                    g.drawString(itemNames[menuItems[top + j]] + " (" + itemCounts[menuItems[top + j]] + ")", 8, ty, 0x14);
                    // Selling shows half the price.
                    g.drawString(Integer.toString(shop == 4 ? itemPrice[menuItems[top + j]] >> 1 : itemPrice[menuItems[top + j]]),
                            panelWidth - 22, ty, 0x18);
                }
            }
        } else {
            g.setColor(0x00FFFFFF);
            g.drawString("空", panelWidth >> 1, 50, 0x11);
        }
        if (menuItems.length > rows) {
            drawBar(g, panelWidth - 7, 32, 3, area, top, menuItems.length - top - 5, 5);
        }
    }

    /**
     * Title art with the option label clipped to one sixth of fontImage, shifted up by titleIndex
     * rows. The arrows on either side are one image and its mirror.
     */
    private void drawTitle(Graphics g) {
        g.drawImage(titleImage, 0, 0, 0);

        if (frameCounter % 7 == 0) {
            g.drawImage(arrowImage, (WIDTH - fontImage.getWidth()) / 2 - (fontImage.getHeight() / 6), 170, 0x14);
            drawClipped(g, arrowImage, (WIDTH - fontImage.getWidth()) / 2 + fontImage.getWidth() + 3, 170, 0x14);
        }
        g.setClip((WIDTH - fontImage.getWidth()) / 2, 170, fontImage.getWidth(), fontImage.getHeight() / 6);
        g.drawImage(fontImage, (WIDTH - fontImage.getWidth()) / 2, 170 - titleIndex * fontImage.getHeight() / 6, 0x14);
        g.setClip(0, 0, WIDTH, HEIGHT);
    }

    /**
     * About screen with fixed text and the opening wipe.
     */
    private void drawAbout(Graphics g) {
        int y = 20;

        g.setColor(0x00C4DF9B);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(0x00005825);
        g.fillRect(4, 4, WIDTH - 8, HEIGHT - 8);

        g.setColor(0x00FFFFFF);

        g.drawString("关于", 88, y, 0x11);
        g.drawString("发行:示例游戏", 88, y + fontHeight, 0x11);
        g.drawString("娱乐工作室", 88, y + fontHeight * 2, 0x11);
        g.drawString("客服热线:", 88, y + fontHeight * 3, 0x11);
        g.drawString("000-00000000", 88, y + fontHeight * 4, 0x11);
        g.drawString("客服邮箱:", 88, y + fontHeight * 5, 0x11);
        g.drawString("service@publisher.example", 88, y + fontHeight * 6, 0x11);

        g.drawString("返回", 3, HEIGHT - fontHeight - 4, 0x00);

        if (slideOffset <= 88) slideOut(g);
    }

    /**
     * Draws the image mirrored left to right.
     */
    private void drawClipped(Graphics g, Image image, int x, int y, int a) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, a);
    }

    /**
     * Closing wipe: green bars grow one pixel per paint from both sides, and paint switches to the
     * title once they pass 88.
     */
    public void slideIn(Graphics g) {
        slideOffset++;
        g.setColor(0x00C4DF9B);
        g.fillRect(0, 0, slideOffset, 176);
        g.fillRect(WIDTH - slideOffset, 0, WIDTH, HEIGHT);
    }

    /**
     * Opening wipe: the covered parts shrink three pixels per paint away from the centre column at
     * 88.
     */
    public void slideOut(Graphics g) {
        slideOffset += 3;
        g.setColor(0x00C4DF9B);
        g.fillRect(0, 0, 88 - slideOffset, HEIGHT);
        g.fillRect(88 + slideOffset, 0, WIDTH, HEIGHT);
    }

    /**
     * Runs every enabled script group whose conditions hold, in order; a negative groupFlag means
     * disabled. When runScript returns false the script has paused or left the map, so the scan
     * stops. When it returns true the script finished, and later groups are still checked.
     */
    private void checkTriggers() {
        if (triggerIndex >= 0) return;

        byte layer = currentLayer;

        byte n = layers[layer].groupCount;
        for (byte triggerIdx = 0; triggerIdx < n; ++triggerIdx) {
            if (layers[layer].groupFlag[triggerIdx] < 0) continue;

            if (checkCondition(layer, triggerIdx)) {
                triggerIndex = triggerIdx;
                scriptStep = 0;

                // The examined tile and battle id are used up by the first group that starts.
                triggerX = -1;
                triggerY = -1;
                triggerId = -1;

                if (!runScript(layer, false)) {
                    return;
                }
            }
        }
    }

    /**
     * All of a group's conditions must hold. Nothing fires mid-step, while lastX and lastY lag
     * behind the player.
     */
    private boolean checkCondition(int layerIndex, byte trigger) {
        if (lastX != playerX || lastY != playerY) return false;

        for (byte j = 0; j < layers[layerIndex].groupConditions[trigger].length; ++j) {
            byte condIdx = layers[layerIndex].groupConditions[trigger][j];

            switch (layers[layerIndex].conditionKind[condIdx]) {
                // Kind 1 holds only right after a stage load or layer change.
                case 1:
                    if (stageReady) {
                        break;
                    }
                    return false;

                case 2:
                    // Player inside a rectangle.
                    if (playerX > layers[layerIndex].conditionB[condIdx] || playerX < layers[layerIndex].conditionArg[condIdx]) return false;

                    if (playerY > layers[layerIndex].conditionC[condIdx] || playerY < layers[layerIndex].conditionA[condIdx]) return false;

                    break;

                // Kind 3 needs the tile examined with FIRE.
                case 3:
                    if (triggerX != layers[layerIndex].conditionArg[condIdx]) {
                        return false;
                    }

                    if (triggerY != layers[layerIndex].conditionA[condIdx]) {
                        return false;
                    }

                    break;

                // Kind 4 needs flag conditionArg set when conditionA is above 0, and clear
                // otherwise.
                case 4:
                    if (flags[layers[layerIndex].conditionArg[condIdx]] != (layers[layerIndex].conditionA[condIdx] > 0)) {
                        return false;
                    }

                    break;

                // Kind 5 needs the enemy of the last battle.
                case 5:
                    if (triggerId != layers[layerIndex].conditionArg[condIdx]) {
                        return false;
                    }

                    break;
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * Runs the group's actions from scriptStep until one must wait; moveNext first steps past the
     * action that was waiting. Returns false when the script paused for input, a shop or a new
     * stage, and true when it ran to the end or changed layer. A finished group with groupFlag 0
     * is disabled, so it runs only once.
     */
    private boolean runScript(int layerIndex, boolean moveNext) {

        if (moveNext) scriptStep++;

        while (scriptStep < layers[layerIndex].groupActions[triggerIndex].length) {
            byte actionIdx = layers[layerIndex].groupActions[triggerIndex][scriptStep];
            subIndex = 0;

            switch (layers[layerIndex].actionKind[actionIdx]) {
                case 1:
                    // Stage finished.
                    if (chapter == 2) {
                        loadTitle();
                        return false;
                    }

                    encounterCounter = -5;
                    autoSaveState = 1;

                    waitFrame(300);
                    // Save key chapter + 101 marks a save between stages. loadGame loads key %
                    // 100, so after stage 1 the key 102 resumes at the start of stage 2.
                    saveGame((byte) (chapter + 101));
                    autoSaveState = 0;

                    // The wipe closes, the loading screen is set, and the wipe reopens over it
                    // before loading begins.
                    transitionPhase = 1;
                    while (transitionPhase <= 4) {
                        waitFrame(100);
                        ++transitionPhase;
                    }
                    transitionPhase = 0;

                    screenMode = 14;

                    TileMap.spriteSheet = null;

                    transitionPhase = 4;
                    while (transitionPhase >= 0) {
                        waitFrame(100);
                        --transitionPhase;
                    }

                    try {
                        loadStage((byte) (chapter + 1));
                    } catch (IOException ex) {
                        screenMode = 15;
                    }

                    this.repaint();
                    return false;

                case 2:
                    // Action 2 sets flag actionArg to whether actionA is nonzero.
                    flags[layers[layerIndex].actionArg[actionIdx]] = layers[layerIndex].actionA[actionIdx] != 0;
                    break;

                // Action 3 moves the player to another layer at (actionA, actionB), facing
                // actionC. A negative x puts the camera on a fixed spot for layers 1 and 2 instead
                // of on the player.
                case 3: {
                    encounterCounter = -5;
                    byte previousLayer = currentLayer;
                    currentLayer = layers[previousLayer].actionArg[actionIdx];

                    playerX = layers[previousLayer].actionA[actionIdx];
                    playerY = layers[previousLayer].actionB[actionIdx];
                    lastX = playerX;
                    lastY = playerY;
                    facing = layers[previousLayer].actionC[actionIdx];
                    stageReady = true;

                    loadLayerTiles(currentLayer);

                    if (playerX >= 0) {
                        layers[currentLayer].posX = playerX;
                        layers[currentLayer].posY = playerY;
                    } else {
                        if (currentLayer == 1) {
                            layers[1].posX = 3;
                            layers[1].posY = 4;
                        } else if (currentLayer == 2) {
                            layers[2].posX = (layers[2].posY = 5);
                        }
                    }

                    // The group ends here. Triggers of the new layer are checked at once, with
                    // stageReady still true for kind-1 conditions.
                    triggerIndex = -1;
                    if (previousLayer != currentLayer) {
                        checkTriggers();
                    }

                    waitFrame(200);

                    stageReady = false;

                    return true;
                }

                // Action 4 walks the player to (actionArg, actionA), first along x and then along
                // y, one tile per 400 ms with stepping poses.
                case 4: {
                    byte destX = layers[layerIndex].actionArg[actionIdx];
                    byte destY = layers[layerIndex].actionA[actionIdx];
                    waitFrame(200);
                    while (playerX != destX) {
                        facing = (byte) (playerX > destX ? 1 : 5);

                        // Adds +1 or -1: the difference divided by its own absolute size.
                        playerX += (destX - playerX) / Math.abs(destX - playerX);
                        layers[layerIndex].posX = playerX;
                        layers[layerIndex].posY = playerY;

                        waitFrame(200);
                        facing = (byte) (facing == 1 ? 0 : 4);
                        lastX = playerX;

                        waitFrame(200);
                    }
                    while (playerY != destY) {
                        facing = (byte) (playerY > destY ? 3 : 7);

                        playerY += (destY - playerY) / Math.abs(destY - playerY);

                        layers[layerIndex].posX = playerX;
                        layers[layerIndex].posY = playerY;
                        waitFrame(200);
                        facing = (byte) (facing == 3 ? 2 : 6);
                        lastY = playerY;

                        waitFrame(200);
                    }

                    break;
                }

                // Action 5 pans the camera one tile per 200 ms, x first and then y.
                case 5: {
                    byte x = layers[layerIndex].actionArg[actionIdx];
                    byte y = layers[layerIndex].actionA[actionIdx];

                    // -1 means a stored spot, or the player when no spot is given.
                    if (x == -1) {
                        if (y != -1) {
                            x = layers[layerIndex].objectX[y];
                            y = layers[layerIndex].objectY[y];
                        } else {
                            x = playerX;
                            y = playerY;
                        }
                    }

                    while (layers[layerIndex].posX > x) {
                        --layers[layerIndex].posX;
                        waitFrame(200);
                    }
                    while (layers[layerIndex].posX < x) {
                        ++layers[layerIndex].posX;
                        waitFrame(200);
                    }

                    while (layers[layerIndex].posY > y) {
                        --layers[layerIndex].posY;
                        waitFrame(200);
                    }
                    while (layers[layerIndex].posY < y) {
                        ++layers[layerIndex].posY;
                        waitFrame(200);
                    }
                    break;
                }

                // Actions 6 to 8 wait; onKey resumes them with moveNext.
                case 6:
                    subIndex = 0;
                    waitFrame(200);
                    return false;

                case 7:
                    subIndex = 0;
                    waitFrame(200);
                    return false;

                case 8:
                    subIndex = 0;
                    waitFrame(200);
                    return false;

                // Action 9 writes tile code actionB at row actionArg, column actionA.
                case 9:
                    layers[layerIndex].tiles[layers[layerIndex].actionArg[actionIdx]][layers[layerIndex].actionA[actionIdx]] = layers[layerIndex].actionB[actionIdx];
                    waitFrame(200);
                    break;

                // Actions 10 and 11 change an object's sprite or active value.
                case 10:
                    layers[layerIndex].objectSprite[layers[layerIndex].actionArg[actionIdx]] = layers[layerIndex].actionA[actionIdx];
                    cameraLayer = -1;
                    waitFrame(200);
                    break;

                case 11:
                    layers[layerIndex].objectActive[layers[layerIndex].actionArg[actionIdx]] = layers[layerIndex].actionA[actionIdx];
                    cameraLayer = -1;
                    waitFrame(200);
                    break;

                // Action 12 gives an item or coins; for example, 45 gives (45 - 40) * 10 = 50
                // coins.
                case 12:
                    // Values from 40 on give money instead of an item.
                    if (layers[layerIndex].actionArg[actionIdx] >= 40) money += (layers[layerIndex].actionArg[actionIdx] - 40) * 10;
                    else if (itemCounts[layers[layerIndex].actionArg[actionIdx]] < 99) itemCounts[layers[layerIndex].actionArg[actionIdx]]++;
                    break;

                // Action 13 starts a battle and the script keeps running; the battle takes the
                // keys until its result screen returns to the map.
                case 13:
                    startBattle(layers[layerIndex].actionArg[actionIdx], layers[layerIndex].actionA[actionIdx]);
                    break;

                // Action 14 opens shop category actionArg and pauses until the shop is left.
                case 14:
                    menuState = 9;
                    menuCursor = layers[layerIndex].actionArg[actionIdx];
                    itemCursor = 0;
                    return false;

                case 15:
                    return false;

                // Action 17 adds actionA to stat slot actionArg. With 99, it instead levels the
                // partner up to the hero's level and sets the partner's experience to that level's
                // threshold.
                case 17:
                    if (layers[layerIndex].actionArg[actionIdx] == 99) {
                        // Bring the partner up to the hero's level.
                        while (stats[10] < stats[0]) {
                            levelUp((byte) 1);
                        }
                        stats[0x1F] = levelThreshold[stats[10]];
                    } else {
                        stats[layers[layerIndex].actionArg[actionIdx]] += layers[layerIndex].actionA[actionIdx];
                    }
                    break;

                // Actions 18 to 21 set facing, task text, a learned skill and party size.
                case 18:
                    facing = layers[layerIndex].actionArg[actionIdx];
                    break;

                case 19:
                    sceneText = layers[layerIndex].text.substring(layers[layerIndex].stringStart[layers[layerIndex].actionArg[actionIdx]],
                            layers[layerIndex].stringEnd[layers[layerIndex].actionArg[actionIdx]] + 1);
                    break;

                case 20:
                    unlocked[layers[layerIndex].actionArg[actionIdx]] = 1;
                    break;

                case 21:
                    partySize = layers[layerIndex].actionArg[actionIdx];
                    break;

                default:
                    break;
            }

            ++scriptStep;
        }

        if (layers[layerIndex].groupFlag[triggerIndex] == 0) {
            layers[layerIndex].groupFlag[triggerIndex] = -1;
        }
        triggerIndex = -1;
        return true;
    }

    /**
     * Writes a save as a new store. Record 1 is a 176-byte state block and record 2 the task text;
     * for keys below 100, record 3 holds the tiles, objects and group flags of every layer.
     * Returns whether the new save was written.
     */
    private boolean saveGame(byte key) {
        // The save being replaced is kept here until the new one is written whole.
        byte[][] old = new byte[0][];
        try {
            RecordStore rmsYJ = RecordStore.openRecordStore("YangJianRMS", false);
            byte[][] records = new byte[rmsYJ.getNumRecords()][];
            for (int i = 0; i < records.length; i++) {
                records[i] = rmsYJ.getRecord(i + 1);
            }
            old = records;
            rmsYJ.closeRecordStore();
            RecordStore.deleteRecordStore("YangJianRMS");
        } catch (RecordStoreException ex) {
        }

        RecordStore rmsYJ = null;
        try {
            rmsYJ = RecordStore.openRecordStore("YangJianRMS", true);

            // Most values are split into hundreds and remainder to fit signed bytes, so 1234 coins
            // become 12 and 34.
            byte[] data = new byte[176];
            data[0] = key;
            data[1] = currentLayer;
            data[2] = playerX;
            data[3] = playerY;
            data[4] = partySize;
            data[5] = (byte) sceneText.getBytes().length;

            data[6] = (byte) (money / 100);
            data[7] = (byte) (money % 100);

            for (int i = 0; i < 20; ++i) {
                data[8 + i * 2] = (byte) (stats[i] / 100);
                data[8 + i * 2 + 1] = (byte) (stats[i] % 100);
            }

            // Experience is stored as high byte and low byte instead.
            data[48] = (byte) (stats[0x1E] >> 8);
            data[49] = (byte) stats[0x1E];
            data[50] = (byte) (stats[0x1F] >> 8);
            data[51] = (byte) stats[0x1F];
            // Item ids 1 to 31 go to bytes 52 to 82; equipment, skills and flags follow.
            for (int i = 1; i < 32; i++) {
                data[51 + i] = itemCounts[i];
            }
            for (int i = 0; i < 6; i++) {
                data[83 + i] = equipment[i];
            }
            for (int i = 0; i < 14; i++) {
                data[89 + i] = unlocked[i];
            }
            for (int i = 0; i < 64; i++) {
                data[103 + i] = (byte) (flags[i] ? 1 : 0);
            }
            // Current hp and qi are stored again here; loadGame reads these after the block above,
            // so they take effect.
            data[167] = (byte) (stats[2] / 100);
            data[168] = (byte) (stats[2] % 100);
            data[169] = (byte) (stats[4] / 100);
            data[170] = (byte) (stats[4] % 100);
            data[171] = (byte) (stats[12] / 100);
            data[172] = (byte) (stats[12] % 100);
            data[173] = (byte) (stats[14] / 100);
            data[174] = (byte) (stats[14] % 100);
            data[175] = facing;
            // Records go in as ids 1, 2 and 3 of the fresh store, the ids loadGame reads.
            rmsYJ.addRecord(data, 0, data.length);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(sceneText);
            byte[] textData = bytes.toByteArray();
            rmsYJ.addRecord(textData, 0, textData.length);

            // Saves made inside a stage also keep the map state.
            if (key < 100) {
                bytes.reset();
                // Map state is written in the order loadGame reads it: for each layer, all tiles
                // row by row, then object sprites, object active values and group flags.
                for (int i = 0; i < layerCount; i++) {
                    for (byte row = 0; row < layers[i].height; row++) {
                        for (byte col = 0; col < layers[i].width; col++) {
                            out.writeByte(layers[i].tiles[row][col]);
                        }
                    }
                    out.write(layers[i].objectSprite);
                    out.write(layers[i].objectActive);
                    out.write(layers[i].groupFlag);
                }
                byte[] mapData = bytes.toByteArray();
                rmsYJ.addRecord(mapData, 0, mapData.length);
            }
            rmsYJ.closeRecordStore();
            return true;
        } catch (RecordStoreException ex) {
        } catch (IOException ex) {
        }

        // The new save could not be written: its store is closed and the old save put back.
        try {
            if (rmsYJ != null) {
                rmsYJ.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
        }
        try {
            RecordStore.deleteRecordStore("YangJianRMS");
            if (old.length > 0) {
                rmsYJ = RecordStore.openRecordStore("YangJianRMS", true);
                for (int i = 0; i < old.length; i++) {
                    rmsYJ.addRecord(old[i], 0, old[i].length);
                }
                rmsYJ.closeRecordStore();
            }
        } catch (RecordStoreException ex) {
        }
        return false;
    }

    /**
     * Loads the save if one exists. It loads the stage given by key % 100, then restores party and
     * inventory; a save made inside a stage also restores the layer, position, all flags and map
     * state. Errors show the error screen. Music is then resumed or stopped according to the saved
     * setting.
     */
    private void loadGame() {
        if (recordStoreExists("YangJianRMS")) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("YangJianRMS", false);
                byte[] record = store.getRecord(1);
                // loadStage resets the map, so the saved values are applied after it.
                loadStage((byte) (record[0] % 100));
                if (record[0] < 100) {
                    currentLayer = record[1];
                    playerX = record[2];
                    playerY = record[3];
                    for (int i = 0; i < 64; i++) {
                        flags[i] = record[103 + i] == 1;
                    }
                } else {
                    // A between-stages save keeps the stage's start position and only the first
                    // nine flags.
                    for (int i = 0; i < 9; i++) {
                        flags[i] = record[103 + i] == 1;
                    }
                }
                partySize = record[4];
                money = (short) (record[6] * 100 + record[7]);
                for (int i = 0; i < 20; i++) {
                    stats[i] = (short) (record[8 + i * 2] * 100 + record[8 + i * 2 + 1]);
                }
                // The low byte is masked so a value above 127 does not turn negative.
                stats[30] = (short) ((record[48] << 8) | (record[49] & 0xFF));
                stats[31] = (short) ((record[50] << 8) | (record[51] & 0xFF));
                stats[2] = (short) (record[167] * 100 + record[168]);
                stats[4] = (short) (record[169] * 100 + record[170]);
                stats[12] = (short) (record[171] * 100 + record[172]);
                stats[14] = (short) (record[173] * 100 + record[174]);
                facing = record[175];
                for (int i = 1; i < 32; i++) {
                    itemCounts[i] = record[51 + i];
                }
                for (int i = 0; i < 6; i++) {
                    equipment[i] = record[83 + i];
                }
                for (int i = 0; i < 14; i++) {
                    unlocked[i] = record[89 + i];
                }
                byte[] textRecord = store.getRecord(2);
                sceneText = new DataInputStream(new ByteArrayInputStream(textRecord)).readUTF();
                if (record[0] < 100) {
                    byte[] mapRecord = store.getRecord(3);
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(mapRecord));
                    for (int i = 0; i < layerCount; i++) {
                        for (byte row = 0; row < layers[i].height; row++) {
                            for (byte col = 0; col < layers[i].width; col++) {
                                layers[i].tiles[row][col] = in.readByte();
                            }
                        }
                        in.read(layers[i].objectSprite);
                        in.read(layers[i].objectActive);
                        in.read(layers[i].groupFlag);
                    }
                }
                lastX = playerX;
                lastY = playerY;
                layers[currentLayer].posX = playerX;
                layers[currentLayer].posY = playerY;
                // Loads the frames of the saved layer, which may not be the first one.
                loadLayerTiles(currentLayer);
            } catch (IOException ex) {
                screenMode = 15;
                repaint();
                if (keyReleased) {
                    lastKey = -1000;
                }
            } catch (RecordStoreException ex) {
                screenMode = 15;
                repaint();
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException ex) {
                }
            }
        }
        try {
            RecordStore record = RecordStore.openRecordStore("sound", false);
            soundOn = record.getRecord(1)[0] == 1;
            record.closeRecordStore();
        } catch (RecordStoreException ex) {
            soundOn = true;
        }
        try {
            if (soundOn) {
                music.setMediaTime(0L);
                music.start();
            } else {
                music.stop();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Opens a stage resource over HTTP by file name. A failed or refused open ends in an
     * IOException, which callers turn into the error screen.
     */
    private static InputStream downloadResource(String name) throws IOException {
        HttpConnection connection = null;
        InputStream stream = null;
        try {
            connection = (HttpConnection) Connector.open("http://wap.game.example/rpg/" + name);
            stream = connection.openInputStream();
        } catch (IOException ex) {
        } catch (SecurityException ex) {
        }
        if (connection != null) {
            try {
                connection.close();
            } catch (IOException ex) {
            }
        }
        if (stream == null) {
            throw new IOException();
        }
        return stream;
    }

    /**
     * Draws the current screen, then the wipe on top of whichever screen it is.
     */
    public void paint(Graphics g) {
        g.setFont(font);
        switch (screenMode) {
            case 1:
                drawWorld(g);
                break;
            case 2:
                if (showMap) {
                    drawBattle(g);
                } else {
                    drawCharacterSheet(g, activeActor, battleCursor);
                }
                // Each defeat paint counts one and requests another, so the message lasts 20
                // paints before the title loads.
                if (gameOver) {
                    if (gameOverTimer < 20) {
                        gameOverTimer++;
                        drawMessage(g, "你挂了");
                    }
                    if (gameOverTimer >= 20) {
                        gameOver = false;
                        gameOverTimer = 0;
                        loadTitle();
                    }
                    repaint();
                }
                break;
            case 11:
                drawTitle(g);
                break;
            case 12:
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, WIDTH, HEIGHT);
                g.drawImage(titleImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 13:
                drawHelp(g);
                break;
            case 14:
                drawLoading(g);
                break;
            case 15:
                drawError(g);
                break;
            case 16:
                drawSettings(g);
                break;
            case 17:
                drawAbout(g);
                break;
            // Closing wipe, then the title.
            case 18:
                if (slideOffset <= 88) {
                    slideIn(g);
                    break;
                }
                slideOffset = 0;
                screenMode = 11;
                break;
            case 19:
                if (slideOffset <= 88) {
                    slideOut(g);
                    break;
                }
                slideOffset = 0;
                break;
            default:
                break;
        }
        if (transitionPhase > 0) {
            drawTransition(g);
        }
    }

    /**
     * Settings screen showing the music state, with the opening wipe.
     */
    private void drawSettings(Graphics g) {
        g.setColor(0x00C4DF9B);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(0x00005825);
        g.fillRect(4, 4, WIDTH - 8, HEIGHT - 8);
        g.setColor(0x00FFFFFF);
        g.drawString("音乐:    " + (soundOn ? "开" : "关"), 88, 92, 0x11);
        g.drawString("返回", 2, HEIGHT - fontHeight - 1, 0);
        g.drawString("设置", 146, HEIGHT - fontHeight - 1, 0);
        if (slideOffset <= 88) {
            slideOut(g);
        }
    }

    /**
     * The game thread reads lastKey in processKey; the callbacks only store it.
     */
    public void keyRepeated(int keyCode) {
        lastKey = keyCode;
        keyReleased = false;
    }

    public void keyPressed(int keyCode) {
        lastKey = keyCode;
        keyReleased = false;
    }

    /**
     * Marks the key as let go so processKey clears it after its next use.
     */
    public void keyReleased(int keyCode) {
        keyReleased = true;
    }

    /**
     * Turns one key code into an action, hands it to the current screen, then waits 200 ms. For
     * the idle code -1000 it returns false and does nothing, unless stageReady is set, which lets
     * pending stage-start triggers run.
     */
    private boolean processKey(int key) {
        if (key == -1000 && !stageReady) {
            return false;
        }
        // Any key returns the battle to full drawing.
        showMap = true;
        int action = 0;
        // Soft keys keep their negative codes, and the positive codes 21 and 22 become -21 and
        // -22.
        if (key != -1000 && key != KEY_RIGHT_SOFT && key != KEY_LEFT_SOFT && key != 22 && key != 21) {
            try {
                action = getGameAction(key);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Diagonal number keys act like the arrows.
            if (key == KEY_NUM3) {
                action = UP;
            } else if (key == KEY_NUM1) {
                action = LEFT;
            } else if (key == KEY_NUM9) {
                action = RIGHT;
            } else if (key == KEY_NUM7) {
                action = DOWN;
            }
        } else if (key < 0) {
            action = key;
        } else {
            action = -key;
        }
        // Walking on the map keeps the key held; everything else needs a new press.
        if (screenMode != 1 || menuState != 0 || action != LEFT && action != RIGHT && action != UP && action != DOWN) {
            keyReleased = true;
        }
        switch (screenMode) {
            case 1:
                onKey(action);
                break;
            case 2:
                handleBattleKey(action);
                break;
            case 11:
                switch (action) {
                    case KEY_RIGHT_SOFT:
                    case FIRE:
                        // Title options: new game, continue, settings, help, about, exit.
                        switch (titleIndex) {
                            case 0:
                                titleImage = null;
                                fontImage = null;
                                arrowImage = null;
                                System.gc();
                                if (bufferA == null) {
                                    bufferA = Image.createImage(WIDTH, HEIGHT);
                                }
                                if (bufferB == null) {
                                    bufferB = Image.createImage(WIDTH, HEIGHT);
                                }
                                newGame();
                                break;
                            case 1:
                                titleImage = null;
                                fontImage = null;
                                arrowImage = null;
                                System.gc();
                                if (bufferA == null) {
                                    bufferA = Image.createImage(WIDTH, HEIGHT);
                                }
                                if (bufferB == null) {
                                    bufferB = Image.createImage(WIDTH, HEIGHT);
                                }
                                loadGame();
                                break;
                            case 2:
                                screenMode = 16;
                                break;
                            case 3:
                                screenMode = 13;
                                helpPage = 0;
                                break;
                            case 4:
                                screenMode = 17;
                                break;
                            case 5:
                                exitRequested = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case LEFT:
                        titleIndex--;
                        // Continue is skipped when no save exists; for example, LEFT from 2
                        // reaches 1 and is skipped on to 0.
                        if (titleIndex == 1 && !recordStoreExists("YangJianRMS")) {
                            titleIndex--;
                        }
                        if (titleIndex == -1) {
                            titleIndex = 5;
                        }
                        break;
                    case RIGHT:
                        titleIndex++;
                        if (titleIndex == 1 && !recordStoreExists("YangJianRMS")) {
                            titleIndex++;
                        }
                        if (titleIndex == 6) {
                            titleIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Any key on the splash opens the title.
            case 12:
                loadTitle();
                break;
            case 13:
                switch (action) {
                    case KEY_RIGHT_SOFT:
                        helpPage = 1 - helpPage;
                        break;
                    case KEY_LEFT_SOFT:
                        screenMode = 11;
                        slideOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 15:
                if (action == KEY_LEFT_SOFT) {
                    loadTitle();
                }
                break;
            case 16:
                switch (action) {
                    case KEY_RIGHT_SOFT:
                    case FIRE:
                        soundOn = !soundOn;
                        try {
                            RecordStore.deleteRecordStore("sound");
                        } catch (RecordStoreException ex) {
                        }
                        try {
                            RecordStore record = RecordStore.openRecordStore("sound", true);
                            byte[] data = new byte[1];
                            data[0] = (byte) (soundOn ? 1 : 0);
                            record.addRecord(data, 0, data.length);
                            record.closeRecordStore();
                        } catch (RecordStoreException ex) {
                        }
                        try {
                            if (soundOn) {
                                InputStream is = getClass().getResourceAsStream("1.mid");
                                try {
                                    if (music != null) {
                                        music.close();
                                        music = null;
                                    }
                                    music = Manager.createPlayer(is, "audio/midi");
                                    music.setLoopCount(-1);
                                    music.start();
                                } catch (Exception ex) {
                                }
                            } else {
                                if (music != null) {
                                    music.close();
                                    music = null;
                                    System.gc();
                                }
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    case KEY_LEFT_SOFT:
                        screenMode = 11;
                        slideOffset = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                if (action == KEY_LEFT_SOFT) {
                    slideOffset = 0;
                    screenMode = 11;
                }
                break;
            default:
                break;
        }
        waitFrame(200);
        if (keyReleased) {
            lastKey = -1000;
        }
        return true;
    }

    /**
     * Loads the title art and shows the title with the first option selected.
     */
    private void loadTitle() {
        titleImage = loadImage("/title.png");
        arrowImage = loadImage("/arrow.png");
        fontImage = loadImage("/font.png");
        screenMode = 11;
        titleIndex = 0;
    }

    /**
     * Starts a new game from stage 0, or shows the error screen when the stage cannot be read.
     */
    private void newGame() {
        try {
            resetState();
            loadStage((byte) 0);
        } catch (IOException ex) {
            screenMode = 15;
            repaint();
        }
    }

    /**
     * Runs either as the loading animator or as the main loop, told apart by started. The first
     * thread sets started; every later thread, started by loadStage, only repaints while the
     * loading screen is up.
     */
    public void run() {
        try {
            if (started) {
                // Extra thread that animates the loading screen.
                while (screenMode == 14) {
                    repaint();
                    blinkToggle = !blinkToggle;
                    Thread.sleep(100L);
                }
            } else {
                started = true;
                loadManSprite();
                // Splash for up to 4 s: a second image appears after 1 s, and at 3 s a simulated
                // key press ends the loop. processKey then handles that key on the splash and
                // opens the title.
                while (lastKey == -1000 && splashTimer < 40) {
                    splashTimer++;
                    if (splashTimer > 10) {
                        titleImage = loadImage("/sp.png");
                    }
                    repaint();
                    Thread.sleep(100L);
                    if (splashTimer == 30) {
                        lastKey = KEY_NUM5;
                    }
                }
                if (soundOn) {
                    InputStream is = getClass().getResourceAsStream("1.mid");
                    try {
                        if (music != null) {
                            music.close();
                            music = null;
                        }
                        music = Manager.createPlayer(is, "audio/midi");
                        music.setLoopCount(-1);
                        music.start();
                    } catch (Exception ex) {
                    }
                }
                // Main loop. When processKey has nothing to do the thread idles: a battle command
                // menu switches to the sheet-only view after 300 ms, the map and battle sleep 100
                // ms, the title repaints every 200 ms, and help, about and settings repaint every
                // 20 ms for their wipes.
                while (!exitRequested) {
                    if (!processKey(lastKey)) {
                        if (screenMode == 2 && battleState == 0) {
                            waitFrame(300);
                            showMap = false;
                            continue;
                        }
                        if (screenMode != 11 && screenMode != 17 && screenMode != 13 && screenMode != 16) {
                            Thread.sleep(100L);
                            continue;
                        }
                        repaint();
                        if (screenMode == 11) {
                            Thread.sleep(200L);
                            continue;
                        }
                        Thread.sleep(20L);
                    }
                }
                // Choosing exit on the title ends the application through the MIDlet.
                RPGMIDlet.instance.destroyApp(true);
            }
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Paints synchronously and sleeps for the rest of time ms, so each game step lasts at least
     * that long; if painting took longer, it returns at once.
     */
    private void waitFrame(int time) {
        long start = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long elapsed = System.currentTimeMillis() - start;
        if (elapsed < time) {
            try {
                Thread.sleep(time - elapsed);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * Returns a value from 0 to n - 1. The >>> 1 clears the sign bit so % never goes negative; n
     * must be positive.
     */
    private static int random(int n) {
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * Checks the device's store names for an exact match.
     */
    private static boolean recordStoreExists(String name) {
        String[] names = RecordStore.listRecordStores();
        if (names != null) {
            for (byte i = 0; i < names.length; i++) {
                if (names[i].equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the image cannot be read.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Splits text at separator characters and before any character that would overflow width.
     * "ab\ncd" gives "ab" and "cd". A leading separator gives an empty line, while a trailing one
     * adds nothing.
     */
    private static String[] wrapText(String text, int width, Font font, char separator) {
        Vector lines = new Vector();
        int start = 0;
        int length = text.length();
        while (start < length) {
            if (text.charAt(start) == separator) {
                lines.addElement("");
                start++;
                continue;
            }
            int broken = 0;
            for (int len = 1; start + len < length; len++) {
                if (text.charAt(start + len) == separator) {
                    lines.addElement(text.substring(start, start + len));
                    start += len + 1;
                    broken = 1;
                    break;
                }
                if (font.charsWidth(text.toCharArray(), start, len + 1) > width) {
                    lines.addElement(text.substring(start, start + len));
                    start += len;
                    broken = 1;
                    break;
                }
            }
            if (broken == 0) {
                lines.addElement(text.substring(start));
                break;
            }
        }
        int size = lines.size();
        String[] result = new String[size];
        for (int i = 0; i < size; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * When the canvas is hidden, the music player is closed and the held key is dropped.
     */
    public void hideNotify() {
        if (music != null && soundOn) {
            music.close();
            music = null;
            System.gc();
        }
        keyReleased = true;
    }

    /**
     * On return, except on the splash, the music player is recreated and started, and a full
     * repaint follows.
     */
    public void showNotify() {
        if (screenMode != 12) {
            if (music != null && soundOn) {
                try {
                    music.setMediaTime(0L);
                    music.start();
                } catch (Exception ex) {
                }
            }
            if (soundOn) {
                InputStream is = getClass().getResourceAsStream("1.mid");
                try {
                    if (music != null) {
                        music.close();
                        music = null;
                    }
                    music = Manager.createPlayer(is, "audio/midi");
                    music.setLoopCount(-1);
                    music.start();
                } catch (Exception ex) {
                }
            }
        }
        showMap = true;
        repaint();
    }
}
