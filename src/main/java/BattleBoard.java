/*
 * Runs a turn-based tile battle: it loads art and settings, builds each stage's map and starting
 * units, and then moves everything forward from onTick, where each call adds 50 to clock. onTick
 * and paint both branch on shared state: gameState picks intro text or battle, phase picks the
 * step of a turn, and aiState picks the step of the computer player. Menus and dialogs are
 * MenuWidget scenes, and their results come back through handleCommand. A turn runs from cursor
 * input or planAiTurn through beginMove, the walk, beginUnitTurn and an action such as
 * resolveAction, then finishAttack and showEndTurnPrompt; resetTurnState starts the phase 8 panel
 * slide, which calls startTurn for the next side. updateScript plays each stage's scripted events
 * and checks for a win or a loss, and serializeState and loadState must keep one byte order for
 * the save slots.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Gets width, height, halfWidth, halfHeight and the static game from HelpText; game.setScene is
 * how every dialog created here is shown, and the board itself is the scene whenever the map is
 * interactive.
 */
public final class BattleBoard extends HelpText {
   /**
    * Map viewport size; initMap reduces screenHeight by PANEL_HEIGHT so the map stops above the
    * bottom panel, and it is set back to the full height before the main menu is shown.
    */
   public int screenWidth;
   public int screenHeight;
   /**
    * Cap on a side's units, not counting type 10, checked by canSpawnUnit and canSpawnUnitOfType;
    * loadStage sets 100, and it is saved as a single byte.
    */
   public int unitCap;
   /**
    * Set to 0 by a new game; in mode 0 a loaded save sets battleActive, and in mode 1 the
    * game-over menu appears without the 3 second wait.
    */
   public byte gameMode;
   /**
    * Side index given the human leader in loadStage; the enemy index is (playerSide + 1) % 2, so
    * with 0 the enemy is side 1.
    */
   public int playerSide;
   public Sprite[] icons;
   /**
    * handleCommand matches these labels by their literal text, so changing one here also needs the
    * matching equals test changed.
    */
   public String[] inGameMenuItems = { "结束当前回合", "地图", "目标", "保存游戏", "主菜单" };
   public Sprite[] actionIcons;
   /**
    * handleCommand matches these by index: 0 starts a new game, 1 loads, 2 opens settings, 3 help,
    * 4 about and 5 quit.
    */
   public String[] mainMenuItems = { "新游戏", "继续游戏", "游戏设置", "帮助", "关于", "退出" };
   /**
    * Frame orders for mapCursor.setOrder: entry 0 is used while idle, 1 while choosing an attack
    * target and 2 while choosing a move tile.
    */
   public static final byte[][] frameSequences;
   /**
    * Side colours, indexed by colorIndices values (1 and 2 after loadStage) and by the owner index
    * kept for each save slot.
    */
   public static final int[] palette;
   public AnimatedUnit mapCursor;
   public AnimatedUnit effectSprite;
   public AnimatedUnit strikeSprite;
   /**
    * Indexed [column][row]; each value indexes mapTiles and terrainTypes, and values at or above
    * firstBuildingTile are buildings whose owner is encoded in the value itself.
    */
   public byte[][] mapData;
   /**
    * Step of the current turn as used by onTick and paint: 0 idle cursor, 1 choosing a move tile,
    * 2 unit walking, 3 action menu after a move, 6 and 7 choosing a target, 8 turn change slide, 9
    * one tick after a capture, 10 stage ended, 11 game over, 13 combat exchange, 14 final black
    * screen.
    */
   public byte phase;
   /**
    * Game time in milliseconds, raised by 50 per onTick; every delay in the board (cursor frames,
    * combat stages, AI waits) compares against it.
    */
   public long clock;
   public int stage;
   public Unit selectedUnit;
   /**
    * Per-tile marks [column][row]; a value above 0 means the tile is in the move or attack range
    * being shown, drawTiles overlays those tiles, and the phase 1 confirm only accepts them.
    */
   public byte[][] moveBuffer;
   /**
    * While true the left soft key is drawn and, in human play, holding it acts as a press of key
    * 16.
    */
   public boolean canConfirm;
   /**
    * Picks overlay frame 1 instead of 0 in drawTiles; in phase 0 it also records whether the key
    * 32 range preview is showing, so that key toggles it.
    */
   public boolean attackColors;
   public byte playerCount;
   public byte[] colorIndices;
   /**
    * Side whose turn it is; startTurn moves it on modulo playerCount.
    */
   public byte currentPlayer;
   public short turnNumber;
   /**
    * One leader per side, or null; the AI changes its targets when its own leader is missing.
    */
   public Unit[] leaders;
   /**
    * Units indexed by side and slot, with unitCounts giving how many slots are used; key 512
    * cycles through them and the AI reuses slots whose unit is out of play (actionState 3).
    */
   public Unit[][] unitsBySide;
   public int[] unitCounts;
   public int[] sideGold;
   /**
    * Per side, the cursor tile saved in startTurn as that side's turn ends, so the cursor returns
    * there when the side plays again; also written into saves.
    */
   public byte[][] leaderPositions;
   /**
    * 1 marks a side played from the keys, 0 a side driven by updateAi.
    */
   public byte[] humanControlled;
   public MenuWidget actionMenu;
   /**
    * Effect sprites updated and painted every tick; an effect is dropped as soon as it is no
    * longer active.
    */
   public Vector effectList;
   /**
    * Unit whose health reached 0 in finishAttack; onTick takes it out of play 300 ms later, once
    * the camera is on its tile.
    */
   public Unit fallenUnit;
   /**
    * Target in actionState 4 struck through resolveAction; after deathCountdown ticks onTick plays
    * playDeathEffect and sets its tile to 27.
    */
   public Unit defender;
   public long attackEndTime;
   public int deathCountdown;
   public boolean canCancel;
   public boolean rangeShown;
   /**
    * Combat step in phase 13: 0 attacker strikes, 1 counter-strike after 800 ms, 2 wait 800 ms
    * more then finishAttack.
    */
   public int attackStage;
   public Unit combatAttacker;
   public Unit combatTarget;
   public boolean needsRedraw;
   /**
    * Position in this stage's script in updateScript; -1 stops the script, and setTarget also
    * moves it on.
    */
   public int scriptStep;
   /**
    * Set after recruiting, so beginMove leaves canCancel false and the new unit cannot back out of
    * its first move.
    */
   public boolean moveUncancellable;
   /**
    * One [x, y, owner at load] entry per building tile, in column-major scan order;
    * buildingCommitment, buildingClaimedBy, claimDistance and villageDustSprites share its
    * indexes.
    */
   public byte[][] spawnPoints;
   public int menuAnchorX;
   public int menuAnchorY;
   /**
    * Effects started during the tick and moved into effectList only after effectList has been
    * updated, so a new effect starts its update on the next tick.
    */
   public Vector pendingEffects;
   public MenuWidget ownedItemList;
   public int focusStep;
   /**
    * Label of each of the three save slots; "空" with owner index -1 marks an empty slot.
    */
   public String[] saveNames;
   public byte[] ownerIndexes;
   public MenuWidget saveSlotList;
   public MenuWidget saveSlotLabel;
   /**
    * Pixel inset of the range overlay; beginMove sets 12 and onTick removes 4 per tick, so 12, 8,
    * 4, 0 grows each overlay square from its centre over three ticks.
    */
   public int rangeInset;
   /**
    * Step of the computer player in updateAi: 0 pick the next unit, 2 wait for the walk, 3
    * scripted approach, 4 after arrival, 5 pause before acting, 6 pause after an action, 7 wait
    * for the hit replacement.
    */
   public byte aiState;
   public long aiStepTime;
   public long randomSeed;
   public int totalFood;
   public boolean scriptDelayed;
	public int screenCenterX;
	public int centerY;
	public static String[] itemDescriptions = {"增加兵力（生命）60点，不足60则补满",
			"增加防御力5点", "增加攻击力5点"};
	public static short[] itemPrices = {100, 150, 300};
	public String[] onOffLabels = {"开", "关"};
	public AnimatedUnit[] manSprites;
	public AnimatedUnit bottomBar;
	public int cursorCol;
	public int cursorRow;
	public byte previousPhase;
	public int attackTargetIndex;
	public Unit[] attackTargets;
	public Vector unitList;
	public long phaseStartTime;
	public boolean isLoading;
	public MenuWidget helpDialog;
	public MenuWidget helpPageList;
	public MenuWidget helpBody;
	public MenuWidget endTurnDialog;
	public MenuWidget gameMenuList;
	public MenuWidget objectiveDialog;
	public MenuWidget rulesButton;
	public boolean battleActive;
	public MenuWidget settingsDialog;
	public MenuWidget settingToggle;
	public MenuWidget recruitDialog;
	public MenuWidget recruitPreview;
	public MenuWidget recruitList;
	public MenuWidget recruitInfo;
	public MenuWidget itemDialog;
	public MenuWidget itemSlot;
	public MenuWidget shopItemList;
	public MenuWidget shopItemInfo;
	public MenuWidget useItemDialog;
	public MenuWidget ownedItemPreview;
	public MenuWidget ownedItemInfo;
	public String mapTitle;
	public MenuWidget loadDialog;
	public MenuWidget saveDialog;
	public MenuWidget quitConfirm;
	public MenuWidget endTurnConfirm;
	public MenuWidget overwriteDialog;
	/**
	 * Asks paint to redraw the bottom panel with gold; paint clears it after drawing.
	 */
	public boolean dirty;
	/**
	 * Unit the camera tracks in centerCamera instead of the cursor, set while a unit walks.
	 */
	public Unit followedUnit;
	public boolean busy;
   /**
    * Tile values at or above 40 are buildings; (value - 40) / 2 is the owner and the low bit keeps
    * the building's look.
    */
   public int firstBuildingTile;
   public int mapPixelWidth;
   public int mapHeight;
   public int mapColumnCount;
   public int mapRowCount;
   public AnimatedUnit rangeOverlaySprite;
   public boolean aiTurn;
   public Vector movePath;
   public byte[] ownerSides;
   public byte[] teamOf;
   public Unit attacker;
   public boolean exitDelayActive;
   public long attackStageTime;
   public byte[][] keyPoints;
   public AnimatedUnit[] villageDustSprites;
   public AnimatedUnit dustSprite;
   public boolean turnEnded;
   public Vector levelUpQueue;
   public boolean gameOver;
   /**
    * Per spawn point, the AI unit that has claimed it as a goal; planAiTurn skips points claimed
    * by others and scoreCell penalises standing on them.
    */
   public Unit[] buildingClaimedBy;
   public byte[] claimDistance;
   /**
    * Per spawn point, the estimated damage the AI has already sent toward it this turn; startTurn
    * resets it to 0 and planAiTurn adds it to a point's cost.
    */
   public int[] buildingCommitment;
   /**
    * Flood-fill result from the AI goal tile; scoreCell rewards higher values, and claimDistance
    * stores 10 minus the value at the chosen tile.
    */
   public byte[][] distanceMap;
   public int keyPointCount;
   public Unit lastActedUnit;
   public boolean ended;
    /**
     * Key bits for the soft keys, as used with game.isKeyHeld, consumeKey and drawSoftKey.
     */
    public static final int LEFT_SOFT_KEY = 1024;
    public static final int RIGHT_SOFT_KEY = 2048;
    public long lastCursorFrameTime;
    public long lastCursorMoveTime;
    public int cameraX;
    public int cameraY;
    /**
     * Tile a unit left in phase 1; cancelling the action menu in phase 3 puts it back there.
     */
    public int moveOriginX;
    public int moveOriginY;
    public boolean cursorAnimating;
    public int dialogId;
    public int turnBannerShown;
    public byte hitType;
    public long hitStartTime;
    public byte gameState;
    public int introStep;
    public int endingTimer;
    public int pendingHint;
    public int gameOverMenuShown;
    public Unit hoverUnit;
    /**
     * Downward pixel offset of the bottom panel: while ending a turn it doubles from 1 up to
     * PANEL_HEIGHT, afterwards it halves back to 0.
     */
    public int bottomBarSlide;
    public boolean bottomBarHeld;
    public int battleFadeStep;
    public boolean battleFadeAdvancing;
    public boolean battleFadeActive;
    public AnimatedUnit levelUpSprite;
    public int levelUpTick;
    public Unit activeUnit2;
    public boolean isRedraw;
    public int dialogType;
    public boolean cameraSettled;
    public int turnIncome;
    public Unit aiAttackTarget;
    public int battleExitState;
    public boolean timerActive;
    public long timerDuration;
    public long timerStart;
    /**
     * Height of the bottom panel in pixels; initMap takes it off the map viewport.
     */
    public static byte PANEL_HEIGHT = 32;
    public byte resultType;
    /**
     * Defence bonus by terrain type: shown in the terrain box and added to every AI cell score.
     */
    public static final byte[] TERRAIN_DEFENSE = {
            0, 5, 0, 10, 0, 0, 15, 15, 15, 15
    };
    public Sprite[] mapTiles;
    public AnimatedUnit pathEndSprite;
    public AnimatedUnit compareBoxSprite;
    public int textFadeStep;
    public AnimatedUnit goldSprite;
    public int fadeStep;
    public boolean fadingOut;
    public boolean fadeIn;
    public int percent;
    public int maxScrollStep;
    public int minScrollStep;
    public int lineSpace;
    public int textScrollY;
    public int visibleTextLines;
    public int firstTextLine;
    public Sprite introPicture;
    public String[] textLines;
    public boolean textClosing;
    public byte stateAfterText;
    public int textFadeInStyle;
    public int textFadeOutStyle;
    public int textTop;
    public int dialogY;
    public int pathWidth;
    public int pathHalfWidth;
   public int maxRecruitType;
   public AnimatedUnit hudSprite;
   public AnimatedUnit arrowIconSprite;
   public int bottomGap;
   /**
    * AI move order by unit type; sortUnitsByPriority queues lower values first.
    */
   public static final byte[] unitPriority = new byte[]{0, 2, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3};
   public int bestX;
   public int bestY;
   public Unit bestHelper;
   public Unit fallbackUnit;
   public int moveStage;
   public Unit[] armyList;
   public int candidateBuilding;
   public int goalBuilding;
   public Vector moveQueue;
    /**
     * Movement cost by terrain type; scoreCell adds 20 for cells whose cost is at most 1.
     */
    public static final byte[] TERRAIN_MOVE_COST = {1, 100, 1, 100, 100, 3, 100, 1, 1, 1};
    public int delay;
    public boolean autoPlay;
    public MenuWidget stageTitleNotice;
    public int[][] goalCandidates;
    public int maxScore;
    public int goalX;
    public int goalY;
    public int bgm;
    public byte hintState;
    public boolean aiEnabled;
    public long taskEndTime;
    public boolean retreatStarted;
    public int hintTimer;
    public int pendingCount;
    public boolean inputLocked;
    public boolean battleLost;
    public int scriptTargetX;
    public int scriptTargetY;
    public int baseCmd;

   public AnimatedUnit portraitSprite;
   public AnimatedUnit arrowSprite;
   public AnimatedUnit sideArrowSprite;
   public AnimatedUnit bigCircle;
   public AnimatedUnit smallCircle;
   public AnimatedUnit menuBarSprite;
   public AnimatedUnit propertySprite;
   public AnimatedUnit miniIconSprite;
   public AnimatedUnit gameMenuSprite;
   public Image logoImage;
   public Sprite[] miniMapTiles;
   /**
    * Indexed by the command codes buildActionMenu produces; the same code also picks the icon from
    * actionIcons, and null slots are codes it never offers.
    */
   public String[] commandLabels = {"购买兵种", "占领", null, "进攻", null, "移动", "移动结束", "购买道具", "查看属性", "使用道具", null};
   // terrain type of each tile: 0 plain, 2 grass and road, 3 mountain, 4 water, 5 hills, 7 bridge, 8 village, 9 castle
   public byte[] terrainTypes = {0, 0, 0, 0, 2, 5, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 2, 7, 7, 4, 4, 4, 4, 3, 3, 3, 4, 4, 4,
         3, 3, 3, 4, 4, 4, 3, 3, 3, 4, 8, 9, 8, 9, 8, 9, 8, 9};
   /**
    * Indexed by unit type 0 to 11 for the info, recruit and help pages; help page p above 4 shows
    * entry p - 5.
    */
   public static String[] unitDescriptions = {
         "弓箭手：远程兵种，可攻击1到2格内的敌人，移动3格。",
         "骑兵：行动迅速的近战兵种，移动4格。",
         "法师：以法术攻击1到2格内的敌人，移动2格。",
         "步兵：廉价可靠的近战兵种，移动2格。",
         "闻仲：商朝太师，久经沙场的主将。",
         "赵公明：截教仙人，法力高强。",
         "辛环：闻仲麾下猛将，远近皆可攻击。",
         "妲己：千年狐妖，迷惑纣王的妖妃。",
         "哪吒：脚踏风火轮，行动迅速的近战英雄。",
         "杨戬：神通广大，可攻击1到2格内的敌人。",
         "雷震子：展开风雷翅，近战勇猛。",
         "姜子牙：西岐丞相，元始天尊门下，必须存活。"};
   /**
    * Entry 0 heads help pages 1 to 4, and entry p - 4 heads each page p above 4, so page 5 pairs
    * helpTitles[1] with unitDescriptions[0].
    */
   public static String[] helpTitles = {"游戏规则", "弓箭手", "骑兵", "法师", "步兵", "闻仲", "赵公明", "辛环", "妲己", "哪吒", "杨戬", "雷震子", "姜子牙"};
   public static String[] treasureNames = {"兵力", "防御", "攻击"};

   public BattleBoard(Display display) {
      // Registers this board as the one MenuWidget reads from before any widget is built.
      MenuWidget.battleBoard = this;
      // Starts with the full screen; initMap later shrinks screenHeight for the bottom panel.
      this.screenWidth = this.width;
      this.screenHeight = this.height;
      this.screenCenterX = this.halfWidth;
      this.centerY = this.halfHeight;
      this.minScrollStep = 1;
      this.maxScrollStep = 16;
      this.pathWidth = 6;
      this.pathHalfWidth = 3;
      this.bottomGap = 30;
      this.firstBuildingTile = 40;
      this.unitList = new Vector();
      this.effectList = new Vector();
      this.pendingEffects = new Vector();
      this.levelUpQueue = new Vector();
      // Sized for two sides; ownerSides has five slots because owner indexes are looked up through
      // it.
      this.ownerSides = new byte[5];
      this.colorIndices = new byte[2];
      this.teamOf = new byte[2];
      this.humanControlled = new byte[2];
      this.sideGold = new int[2];
      this.leaderPositions = new byte[2][2];
   }

   // Loads the packed art, the tables and the settings, and reads the labels of the three save slots.
   public final void loadResources() throws Exception {
      // Resource data, glyphs, the sine table and the unit tables must be ready before the sprites
      // below are built from them.
      GameCanvas.loadResources();
      GameCanvas.initGlyphSets();
      HelpText.initSinTable();
      Unit.loadTables(this);
      loadSettings();
      this.mapCursor = new AnimatedUnit("cursor", (byte) 6, (byte) 0, (byte) 24, (byte) 24);
      this.effectSprite = new AnimatedUnit("hit", (byte) 4, (byte) 0, (byte) 24, (byte) 24);
      this.strikeSprite = new AnimatedUnit("strike", (byte) 4, (byte) 0, (byte) 24, (byte) 24);
      this.portraitSprite = new AnimatedUnit("portrait", (byte) 7, (byte) 0, (byte) 40, (byte) 40);
      this.dustSprite = new AnimatedUnit("dust", (byte) 3, (byte) 0, (byte) 8, (byte) 8);
      this.levelUpSprite = new AnimatedUnit("levelup", (byte) 1, (byte) 0, (byte) 24, (byte) 8);
      this.pathEndSprite = new AnimatedUnit("pathend", (byte) 1, (byte) 0, (byte) 12, (byte) 12);
      this.compareBoxSprite = new AnimatedUnit("compare", (byte) 1, (byte) 0, (byte) 8, (byte) 32);
      this.rangeOverlaySprite = new AnimatedUnit("range", (byte) 2, (byte) 0, (byte) 24, (byte) 24);
      this.manSprites = new AnimatedUnit[16];
      // One walker sprite per index 0 to 15; getImage maps a team and unit type onto these
      // indexes.
      for (int kind = 0; kind < 16; ++kind) {
         this.manSprites[kind] = new AnimatedUnit("man" + kind + "_", (byte) 6, (byte) 0, (byte) 24, (byte) 24);
      }
      this.hudSprite = new AnimatedUnit("hud", (byte) 3, (byte) 0, (byte) 8, (byte) 8);
      this.goldSprite = new AnimatedUnit("gold", (byte) 2, (byte) 0, (byte) 10, (byte) 10);
      this.arrowIconSprite = new AnimatedUnit("updown", (byte) 2, (byte) 0, (byte) 5, (byte) 7);
      this.arrowSprite = new AnimatedUnit("arrow", (byte) 2, (byte) 0, (byte) 10, (byte) 6);
      this.sideArrowSprite = new AnimatedUnit("sidearrow", (byte) 2, (byte) 0, (byte) 6, (byte) 10);
      this.bigCircle = new AnimatedUnit("bigcircle", (byte) 2, (byte) 0, (byte) 28, (byte) 28);
      this.smallCircle = new AnimatedUnit("smallcircle", (byte) 2, (byte) 0, (byte) 18, (byte) 18);
      this.bottomBar = new AnimatedUnit("softkey", (byte) 4, (byte) 0, (byte) 24, (byte) 16);
      this.menuBarSprite = new AnimatedUnit("border", (byte) 8, (byte) 0, (byte) 5, (byte) 5);
      this.propertySprite = new AnimatedUnit("item", (byte) 3, (byte) 0, (byte) 16, (byte) 16);
      this.miniIconSprite = new AnimatedUnit("marker", (byte) 4, (byte) 0, (byte) 6, (byte) 6);
      this.gameMenuSprite = new AnimatedUnit("menuart", (byte) 6, (byte) 0, (byte) 40, (byte) 40);
      byte[] logo = GameCanvas.findData("logo");
      this.logoImage = Image.createImage(logo, 0, logo.length);
      // Only the frames of these strips are kept, as tile and icon arrays indexed by tile value or
      // command code.
      this.miniMapTiles = new AnimatedUnit("minitile", (byte) 16, (byte) 0, (byte) 6, (byte) 6).frames;
      this.mapTiles = new AnimatedUnit("tile", (byte) 48, (byte) 0, (byte) 24, (byte) 24).frames;
      this.icons = new AnimatedUnit("menuicon", (byte) 5, (byte) 0, (byte) 20, (byte) 20).frames;
      this.actionIcons = new AnimatedUnit("action_icons", (byte) 11, (byte) 0, (byte) 20, (byte) 20).frames;
      this.saveNames = new String[3];
      this.ownerIndexes = new byte[3];
      for (int slot = 0; slot < 3; ++slot) {
         this.saveNames[slot] = "空";
         this.ownerIndexes[slot] = -1;
         // Reads just enough of each save to label it: mode, stage, current player and turn, then
         // skips scriptStep, playerCount and the 6-byte records of the sides before the current
         // one. With current player 1 it skips 2 + 6 bytes and reads side 1's colour byte, the
         // same value saveGame stores as ownerIndexes.
         byte[] data = GameCanvas.loadRecord("save", slot);
         if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            byte mode = in.readByte();
            byte stage = in.readByte();
            in.skipBytes(1);
            byte player = in.readByte();
            in.skipBytes(1);
            short turn = in.readShort();
            in.skipBytes(2 + player * 6);
            this.saveNames[slot] = this.formatSaveName(mode, stage, turn);
            this.ownerIndexes[slot] = in.readByte();
         }
      }
   }

   // Resets what a battle left behind, before a stage is loaded or a save restored.
   private void initMap() {
      this.gameState = 1;
      // With a screen height of 208, for example, the map viewport becomes 176 pixels and centerY
      // 88.
      this.screenHeight = this.height - PANEL_HEIGHT;
      this.centerY = this.screenHeight / 2;
      this.pendingHint = -1;
      this.scriptTargetX = -1;
      this.scriptTargetY = -1;
      this.delay = 0;
      this.battleLost = false;
      this.battleActive = false;
      this.battleExitState = 0;
      this.exitDelayActive = false;
      this.battleFadeActive = false;
      this.gameOverMenuShown = 0;
      this.fadeIn = false;
      this.fadeStep = 0;
      this.bottomBarSlide = 0;
      this.bottomBarHeld = false;
      this.timerActive = false;
      // Effects queued by an earlier battle would otherwise be merged into the new effect list on
      // its first tick.
      this.pendingEffects.removeAllElements();
      this.dirty = true;
   }

   // Called when the board becomes the scene again: the bottom bar and the terrain box are painted anew.
   public final void update() {
      this.dirty = true;
      this.isRedraw = true;
   }

   public final boolean isCurrentGame() {
      return this.battleActive;
   }

   // Writes exactly what loadState reads.
   private byte[] serializeState() throws Exception {
      // Layout: header bytes, one 6-byte record per side, the unit cap, one byte per building
      // tile, then the unit records and four trailing fields.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(this.gameMode);
      out.writeByte(this.stage);
      out.writeByte(this.playerCount);
      out.writeByte(this.currentPlayer);
      // Padding byte; loadState reads it and throws it away.
      out.writeByte(0);
      out.writeShort(this.turnNumber);
      // scriptStep is written here as a byte and again as a short near the end; loadState reads
      // both, and the later short is the value kept.
      out.writeByte(this.scriptStep);
      out.writeByte(this.playerCount);

      for(int player = 0; player < this.playerCount; ++player) {
         out.writeByte(this.colorIndices[player]);
         out.writeByte(this.humanControlled[player]);
         out.writeShort(this.sideGold[player]);
         out.writeByte(this.leaderPositions[player][0]);
         out.writeByte(this.leaderPositions[player][1]);
      }

      out.writeByte(this.unitCap);

      // Only building tiles are written, because ownership is stored in the tile value; loadState
      // gets every other tile from loadStage.
      for(int point = 0; point < this.spawnPoints.length; ++point) {
         out.writeByte(this.mapData[this.spawnPoints[point][0]][this.spawnPoints[point][1]]);
      }

      // The unit count is a single byte, and each unit record follows in unitList order.
      out.writeByte(this.unitList.size());

      for(int index = 0; index < this.unitList.size(); ++index) {
         Unit unit = (Unit)this.unitList.elementAt(index);
         out.writeByte(unit.type);
         out.writeByte(unit.team);
         out.writeByte(unit.actionState);
         out.writeByte(unit.statusFlags);
         out.writeByte(unit.health);
         out.writeByte(unit.level);
         out.writeByte(unit.sightRange);
         out.writeShort(unit.experience);
         out.writeShort(unit.gridX);
         out.writeShort(unit.gridY);
         out.writeByte(unit.turnsUntilRemoved);
         out.writeByte(unit.stunnedBy);

         for(int slot = 0; slot < 3; ++slot) {
            out.writeByte(unit.itemCounts[slot]);
         }

         // Type 9 units carry two extra fields, their status byte once more and their cost, which
         // loadState reads back with addStatus and cost.
         if (unit.type == 9) {
            out.writeByte(unit.statusFlags);
            out.writeShort(unit.cost);
         }

         // Leader flag per unit, so loadState can rebuild the leaders array from the unit records.
         out.writeByte(this.leaders[unit.team] == unit ? 1 : 0);
      }

      out.writeShort(this.scriptStep);
      // Only the low 32 bits of randomSeed are stored.
      out.writeInt((int)this.randomSeed);
      out.writeInt(this.totalFood);
      out.writeByte(this.scriptDelayed ? 1 : 0);
      out.close();
      return bytes.toByteArray();
   }

   private String formatSaveName(int mode, int stage, int turn) {
      return new StringBuffer().append("第").append(stage + 1).append("关 第").append(turn).append("回合").toString();
   }

   // Restores a saved game from its serialized form.
   private void loadState(byte[] data) throws Exception {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      this.gameMode = in.readByte();
      this.stage = in.readByte();
      this.playerCount = in.readByte();
      // The stage is loaded as soon as its number is known, so mapData, spawnPoints and the other
      // tables exist before the saved tile bytes are written into them; the fields it resets are
      // overwritten by the reads below.
      this.loadStage(this.stage);
      this.currentPlayer = in.readByte();
      // Padding byte written by serializeState.
      in.readByte();
      this.turnNumber = in.readShort();
      this.scriptStep = in.readByte();
      this.playerCount = in.readByte();

      for(int player = 0; player < this.playerCount; ++player) {
         this.colorIndices[player] = in.readByte();
         this.humanControlled[player] = in.readByte();
         this.sideGold[player] = in.readShort();
         this.leaderPositions[player][0] = in.readByte();
         this.leaderPositions[player][1] = in.readByte();
      }

      this.unitCap = in.readByte();

      for(int point = 0; point < this.spawnPoints.length; ++point) {
         this.mapData[this.spawnPoints[point][0]][this.spawnPoints[point][1]] = in.readByte();
      }

      // Per-side tables are rebuilt for the saved player count, and resetState gives an empty
      // unitList before the saved units are spawned.
      this.unitsBySide = new Unit[this.playerCount][4];
      this.unitCounts = new int[this.playerCount];
      this.resetState();
      byte unitCount = in.readByte();

      for(int index = 0; index < unitCount; ++index) {
         byte type = in.readByte();
         byte side = in.readByte();
         byte state = in.readByte();
         byte flags = in.readByte();
         byte health = in.readByte();
         byte level = in.readByte();
         byte sight = in.readByte();
         short experience = in.readShort();
         short x = in.readShort();
         short y = in.readShort();
         byte reserved = in.readByte();
         byte stunnedBy = in.readByte();
         Unit unit;
         (unit = Unit.spawn(type, side, x, y)).actionState = state;
         unit.experience = experience;
         unit.setLevel(level);
         unit.statusFlags = flags;
         unit.recalcStatus();
         unit.health = health;
         unit.sightRange = sight;
         unit.turnsUntilRemoved = reserved;
         unit.stunnedBy = stunnedBy;

         for(int slot = 0; slot < 3; ++slot) {
            unit.itemCounts[slot] = in.readByte();
         }

         // Matches the extra fields serializeState writes for type 9.
         if (type == 9) {
            byte status = in.readByte();
            short cost = in.readShort();
            unit.addStatus(status);
            unit.cost = cost;
         }

         if (in.readByte() == 1) {
            this.leaders[unit.team] = unit;
         }
      }

      this.scriptStep = in.readShort();
      this.randomSeed = in.readInt();
      this.totalFood = in.readInt();
      this.scriptDelayed = in.readByte() != 0;
      in.close();
      // The cursor and camera open on the tile the current side last used.
      this.selectTile(this.leaderPositions[this.currentPlayer][0], this.leaderPositions[this.currentPlayer][1]);
      this.centerOnTile(this.leaderPositions[this.currentPlayer][0], this.leaderPositions[this.currentPlayer][1]);
   }

   /**
    * Writes the slot and refreshes its cached label and colour; either way a one-second notice is
    * shown with next as its parent, but on failure the cached label is not touched.
    */
   private void saveGame(int slot, HelpText next) {
      try {
         GameCanvas.saveRecord("save", slot, this.serializeState());
         this.saveNames[slot] = this.formatSaveName(this.gameMode, this.stage, this.turnNumber);
         this.ownerIndexes[slot] = this.colorIndices[this.currentPlayer];
         this.saveSlotLabel.layoutTextBlock(null, this.saveNames[slot], this.screenWidth, -1);
         this.saveSlotLabel.edgeColor = palette[this.ownerIndexes[slot]];
         this.saveSlotLabel.update();
         MenuWidget notice;
         (notice = this.createNotice(null, "保存游戏", this.screenHeight, 1000)).parent = next;
         game.setScene(notice);
      } catch (Exception e) {
         MenuWidget notice;
         (notice = this.createNotice(null, "保存失败", this.screenHeight, 1000)).parent = next;
         game.setScene(notice);
      }
   }

   /**
    * Bit n of the one stored byte sets feature flag n for n = 0 to 2, so 0b101 turns on flags 0
    * and 2; a missing record or any read error leaves the flags unchanged.
    */
   private static void loadSettings() {
      try {
         byte[] data = GameCanvas.loadRecord("settings", 0);

         for(int bit = 0; bit < 3; ++bit) {
            GameCanvas.featureFlags[bit] = (data[0] & 1 << bit) != 0;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Inverse of loadSettings: packs the three flags into one byte and ignores write errors.
    */
   private static void saveSettings() {
      try {
         byte[] data = new byte[1];

         for(int bit = 0; bit < 3; ++bit) {
            if (GameCanvas.featureFlags[bit]) {
               data[0] |= 1 << bit;
            }
         }

         GameCanvas.saveRecord("settings", 0, data);
      } catch (Exception e) {
      }
   }

   private void selectUnit(Unit unit) {
      this.focusStep = 0;
      this.selectTile(unit.gridX, unit.gridY);
      this.selectedUnit = unit;
   }

   /**
    * Starts the action of a selected attack. A target in actionState 4 gets no combat exchange: it
    * is struck, marked as defender and finished off by onTick six ticks later, while the
    * attacker's turn ends at once. Any other target starts phase 13 at attackStage 0.
    */
   private void resolveAction(Unit attackingUnit, Unit target) {
      if (target.actionState == 4) {
         this.defender = target;
         this.addSprite(this.strikeSprite, this.defender.offsetX, this.defender.offsetY, 0, 0, 1, 50);
         this.deathCountdown = 6;
         this.selectedUnit.finishAction();
         this.showEndTurnPrompt();
         this.phase = 0;
         this.clearSelection();
         this.mapCursor.setOrder(frameSequences[0]);
         // A computer side waits in aiState 6 for one second before choosing its next unit.
         if (this.humanControlled[this.currentPlayer] == 0) {
            this.aiStepTime = this.clock;
            this.aiState = 6;
         }

      } else {
         this.phase = 13;
         this.attackStage = 0;
         this.mapCursor.setOrder(frameSequences[0]);
         this.combatAttacker = attackingUnit;
         this.combatTarget = target;
      }
   }

   /**
    * Settles phase 13 after the exchange: picks a fallen unit, queues level-ups, applies trait
    * 128's status and hands control back.
    */
   private void finishAttack() {
      this.clearSelection();
      // The attacker is tested first, so if both sides reach zero health the target is the one
      // left in fallenUnit.
      if (this.combatAttacker.health <= 0) {
         this.fallenUnit = this.combatAttacker;
      } else if (this.combatAttacker.tryLevelUp()) {
         this.levelUpQueue.addElement(this.combatAttacker);
      }

      if (this.combatTarget.health <= 0) {
         this.fallenUnit = this.combatTarget;
      } else {
         // A surviving target of an attacker with trait 128 gets status 1, which the info page
         // lists as "毒药" and startTurn clears when the side in stunnedBy begins its turn.
         if (this.combatAttacker.hasTrait((short)128)) {
            this.addSprite(this.effectSprite, this.combatTarget.offsetX, this.combatTarget.offsetY, 0, 0, 1, 50);
            this.combatTarget.addStatus((byte)1);
         }

         if (this.combatTarget.tryLevelUp()) {
            this.levelUpQueue.addElement(this.combatTarget);
         }
      }

      // The cursor goes to the fallen unit, so the 300 ms removal step in onTick waits for the
      // camera to arrive there.
      if (this.fallenUnit != null) {
         this.selectTile(this.fallenUnit.gridX, this.fallenUnit.gridY);
         this.addSprite(this.effectSprite, this.fallenUnit.offsetX, this.fallenUnit.offsetY, 0, 0, 1, 50);
      }

      this.attackEndTime = this.clock;
      if (this.humanControlled[this.currentPlayer] == 0) {
         this.aiStepTime = this.clock;
         this.aiState = 6;
      }

      this.mapCursor.setOrder(frameSequences[0]);
      this.phase = 0;
      this.combatAttacker.finishAction();
      // With a fallen unit the prompt is left to onTick, which shows it after the removal.
      if (this.fallenUnit == null && this.combatAttacker.team == 0) {
         this.showEndTurnPrompt();
      }

      this.combatTarget = null;
      this.combatAttacker = null;
   }

   /**
    * Copies the template into a new effect that drifts by (dx, dy), runs repeat times with the
    * given frame duration, and is placed at map pixel (x, y).
    */
   public final AnimatedUnit addSprite(AnimatedUnit template, int x, int y, int dx, int dy, int repeat, int duration) {
      AnimatedUnit sprite;
      (sprite = AnimatedUnit.createEffect(template, dx, dy, 0, repeat, duration, (byte)0)).setOffset(x, y);
      this.effectList.addElement(sprite);
      return sprite;
   }

   /**
    * Opens phase 1 for the unit: clears moveBuffer, floods its reachable tiles into it and
    * restarts the overlay inset at 12.
    */
   private void beginMove(Unit unit) {
      this.rangeShown = true;
      this.canCancel = !this.moveUncancellable;
      this.rangeInset = 12;
      this.phase = 1;
      this.needsRedraw = true;
      fillGrid(this.moveBuffer, 0);
      unit.floodMoveRange(this.moveBuffer);
      this.canConfirm = true;
      this.attackColors = false;
      this.mapCursor.setOrder(frameSequences[2]);
   }

   private void showMainMenu(HelpText parent) {
      MenuWidget menu = new MenuWidget((byte)0, 0);
      menu.initBanner(this.mainMenuItems, this.width, this.height);
      menu.setParent(parent);
      game.setScene(menu);
   }

   /**
    * Circular menu of inGameMenuItems anchored 100 pixels above the given point; its choices
    * return to handleCommand through the menu's parent.
    */
   private void showInGameMenu(int cityX, int cityY, HelpText parent) {
      MenuWidget menu = new MenuWidget((byte)4, 0);
      this.menuAnchorX = cityX;
      this.menuAnchorY = cityY;
      menu.initCircularMenu(this.inGameMenuItems, this.icons, this.halfWidth, this.menuAnchorX, this.menuAnchorY - 100, 3, (byte)1);
      menu.setParent(parent);
      game.setScene(menu);
   }

   /**
    * Builds the circular action menu from command codes; each code gives both the label in
    * commandLabels and the icon in actionIcons.
    */
   private void showActionMenu(byte[] commands, byte unused) {
      this.actionMenu = new MenuWidget((byte)4, 0);
      int count = commands.length;
      String[] labels = new String[count];
      Sprite[] sprites = new Sprite[count];

      for(int index = 0; index < commands.length; ++index) {
         labels[index] = this.commandLabels[commands[index]];
         sprites[index] = this.actionIcons[commands[index]];
      }

      this.actionMenu.initCircularMenu(labels, sprites, this.halfWidth, this.halfHeight, 0, 3, (byte)2);
      this.actionMenu.setParent(this);
      game.setScene(this.actionMenu);
   }

   /**
    * Builds the shared save and load dialog: a slot list, the label of the selected slot (starting
    * on slot 0, tinted in its owner's colour) and a title, centred in the viewport; saveSlotList
    * events redraw the label as the selection changes.
    */
   private MenuWidget createSaveDialog(String title, Sprite unused) {
      String[] slotLabels = new String[3];

      for(int slot = 0; slot < 3; ++slot) {
         slotLabels[slot] = new StringBuffer().append("记录 ").append(slot + 1).append("/").append(3).toString();
      }

      this.saveSlotList = new MenuWidget((byte)14, 0);
      this.saveSlotList.initList(slotLabels, this.screenWidth, -1);
      this.saveSlotList.hidden = true;
      this.saveSlotLabel = new MenuWidget((byte)10, 0);
      this.saveSlotLabel.layoutTextBlock(null, this.saveNames[0], this.screenWidth, -1);
      this.saveSlotLabel.hidden = true;
      if (this.ownerIndexes[0] != -1) {
         this.saveSlotLabel.edgeColor = palette[this.ownerIndexes[0]];
      }

      MenuWidget dialog = new MenuWidget((byte)15, 15);
      // Top edge that centres the list and label pair in the viewport.
      int top = (this.screenHeight - this.saveSlotList.widgetHeight - this.saveSlotLabel.widgetHeight) / 2;
      MenuWidget titleWidget;
      (titleWidget = new MenuWidget((byte)10, 0)).layoutTextBlock(null, title, this.screenWidth, -1);
      titleWidget.extraTile = null;
      dialog.addChild(titleWidget, 0, 0, 0);
      int listTop = top + titleWidget.widgetHeight / 2;
      dialog.addChild(this.saveSlotList, 0, listTop, 0);
      top = listTop + this.saveSlotList.widgetHeight;
      dialog.addChild(this.saveSlotLabel, 0, top, 20);
      dialog.multiSelect = true;
      dialog.setKeyEnabled((byte)0, true);
      return dialog;
   }

   static {
      // Side colours, with index 1 and 2 used by the two sides as set up in loadStage.
      palette = new int[]{10526880, 26054, 15204434, 39473, 16754};
      frameSequences = new byte[][]{{0, 1}, {2, 3, 4}, {0, 1}, {5}};
   }

	/**
	 * Receives every dialog event: eventSource is the widget, selectedCell the highlighted row,
	 * eventText the chosen label and eventType the kind of event. Here 0 confirms and 1 cancels,
	 * and for types 2 and 3 the preview is redrawn for selectedCell. Dialogs are matched by
	 * identity first; the rest fall through to the label tests at the end.
	 */
	public final void handleCommand(MenuWidget eventSource, int selectedCell, String eventText, byte eventType) throws Exception {
		// Cancelling the action menu only means something after a move: phase 3 puts the unit back
		// and reopens phase 1, and any other phase ignores it.
		if (eventSource == this.actionMenu && eventType == 1) {
			if (this.phase == 3) {
				// Put the unit back on its starting tile and show its move range again.
				this.selectedUnit.setPosition(this.moveOriginX, this.moveOriginY);
				this.selectedUnit.floodMoveRange(this.moveBuffer);
				this.beginMove(this.selectedUnit);
				this.needsRedraw = true;
			}
			return;
		}
		// Confirm ends the game loop; any other event just drops the dialog.
		if (eventSource == this.quitConfirm) {
			if (eventType == 0) {
				game.stopLoop();
				return;
			}
			this.quitConfirm = null;
			return;
		}
		// Confirm starts the phase 8 turn change; otherwise play returns to idle with the same
		// side.
		if (eventSource == this.endTurnConfirm) {
			if (eventType == 0) {
				this.resetTurnState();
				game.setScene(this);
				return;
			}
			this.phase = 0;
			this.endTurnConfirm = null;
			return;
		}
		if (eventSource == this.overwriteDialog) {
			if (eventType == 0) {
				this.saveGame(this.saveSlotList.selected, this.saveDialog);
			}
			this.overwriteDialog = null;
			return;
		}
		// As the highlighted recruit changes, the text and preview show that unit's type.
		if (eventSource == this.recruitList) {
			if (eventType == 2 || eventType == 3) {
				String msg = unitDescriptions[this.recruitList.units[selectedCell].type];
				this.recruitInfo.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - this.recruitPreview.widgetHeight - this.recruitList.widgetHeight);
				this.recruitPreview.unit = this.recruitList.units[selectedCell];
				this.recruitInfo.update();
				this.recruitPreview.update();
			}
			return;
		}
		if (eventSource == this.shopItemList) {
			if (eventType == 2 || eventType == 3) {
				String msg = itemDescriptions[selectedCell];
				this.shopItemInfo.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - this.itemSlot.widgetHeight - this.shopItemList.widgetHeight);
				this.itemSlot.itemIndex = (byte) selectedCell;
				this.shopItemInfo.update();
				this.itemSlot.update();
			}
			return;
		}
		if (eventSource == this.ownedItemList) {
			if (eventType == 2 || eventType == 3) {
				String msg = itemDescriptions[this.ownedItemList.ownedItems[selectedCell][0]];
				this.ownedItemInfo.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - this.ownedItemPreview.widgetHeight - this.ownedItemList.widgetHeight);
				this.ownedItemPreview.itemIndex = this.ownedItemList.ownedItems[selectedCell][0];
				this.ownedItemPreview.quantity = this.ownedItemList.ownedItems[selectedCell][1];
				this.ownedItemInfo.update();
				this.ownedItemPreview.update();
			}
			return;
		}
		// Confirm spawns the chosen unit on the cursor tile only if canSpawnUnitOfType passes; if
		// not, the dialog stays up and its fields are kept. The new unit must move at once with no
		// cancel.
		if (eventSource == this.recruitDialog) {
			if (eventType == 0) {
				Unit unit = this.recruitList.units[this.recruitList.selected];
				// canSpawnUnitOfType refills moveBuffer as it checks, and beginMove below floods
				// it again for the placed unit.
				if (!this.canSpawnUnitOfType(unit, this.cursorCol, this.cursorRow)) {
					return;
				}
				this.selectedUnit = this.placeUnit(unit, this.cursorCol, this.cursorRow);
				this.moveUncancellable = true;
				this.beginMove(this.selectedUnit);
				game.setScene(this);
			}
			this.recruitDialog = null;
			this.recruitList = null;
			this.recruitInfo = null;
			this.recruitPreview = null;
			return;
		}
		// Confirm applies the highlighted item to the unit on the cursor and uses up one of it:
		// item 0 adds 60 health, item 1 adds 5 armor, item 2 adds 5 to maxAttack, each capped at
		// 100. A unit at 70 health ends at 100.
		if (eventSource == this.useItemDialog) {
			if (eventType == 0) {
				Unit unit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte) 0);
				switch (this.ownedItemList.ownedItems[this.ownedItemList.selected][0]) {
					case 0: // 增加兵力
						unit.health += 60;
						if (unit.health > 100) {
							unit.health = 100;
						}
						break;
					case 1: // 增加防御力
						unit.armor += 5;
						if (unit.armor > 100) {
							unit.armor = 100;
						}
						break;
					case 2: // 增加攻击力
						unit.maxAttack += 5;
						if (unit.maxAttack > 100) {
							unit.maxAttack = 100;
						}
						break;
					default:
						break;
				}
				unit.itemCounts[this.ownedItemList.ownedItems[this.ownedItemList.selected][0]]--;

				unit.finishAction();
				this.showEndTurnPrompt();
				this.phase = 0;
				game.setScene(this);
				this.useItemDialog = null;
				this.ownedItemList = null;
				this.ownedItemPreview = null;
				this.ownedItemPreview = null;
				return;
			}
			return;
		}
		// Confirm buys the highlighted item for the unit on the cursor if the side has the gold,
		// ending its action; without enough gold the dialog stays. Any other event in phase 3 goes
		// back to the action menu.
		if (eventSource == this.itemDialog) {
			Unit unit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte) 0);
			if (eventType == 0) {
				if (itemPrices[this.shopItemList.selected] > this.sideGold[this.currentPlayer]) {
					return;
				}
				unit.itemCounts[this.shopItemList.selected]++;
				this.sideGold[this.currentPlayer] -= itemPrices[this.shopItemList.selected];
				unit.finishAction();
				this.showEndTurnPrompt();
				this.phase = 0;
				game.setScene(this);
			} else if (this.phase == 3) {
				this.showActionMenu(this.buildActionMenu(unit, (byte) 0), (byte) 0);
			} else {
				this.phase = 0;
			}
			this.itemDialog = null;
			this.shopItemList = null;
			this.itemSlot = null;
			this.itemSlot = null;
			return;
		}
		// Page 0 is the intro text, pages 1 to 4 are hints 0 to 3, and pages above 4 describe unit
		// type page - 5.
		if (eventSource == this.helpPageList) {
			if (eventType == 2 || eventType == 3) {
				String msg;
				if (selectedCell == 0) {
					msg = "《封神榜》是一款精彩的战棋类游戏，你会在游戏中体验到中国古代神话传说的魅力，丰富精彩的人物情节，招式绚丽夺目的各种将领，都会在这款游戏中一一展现，带你进入神话的世界。";
				} else if (selectedCell > 4) {
					msg = unitDescriptions[selectedCell - 5];
				} else {
					msg = getHint(selectedCell - 1, true);
				}
				this.helpBody.layoutTextBlock(null, msg, this.screenWidth, this.helpBody.widgetHeight);
				this.helpBody.update();
			}
			return;
		}
		if (eventSource == this.helpDialog) {
			this.helpDialog = null;
			this.helpPageList = null;
			this.helpBody = null;
			return;
		}
		if (eventSource == this.objectiveDialog) {
			if (eventType == 0) {
				game.setScene(this);
			}
			return;
		}
		// Cancel closes the settings; only feature flag 0 is edited here, with toggle row 0
		// meaning on, and a changed value is saved at once.
		if (eventSource == this.settingsDialog) {
			if (eventType == 1) {
				boolean dataChanged = false;
				for (int i = 0; i < 1; i++) {
					boolean on = this.settingToggle.selected == 0;

					if (on != GameCanvas.featureFlags[i]) {
						GameCanvas.featureFlags[i] = on;
						dataChanged = true;
					}
				}

				if (dataChanged) {
					saveSettings();
					return;
				}
				this.settingsDialog = null;
				this.settingToggle = null;
				return;
			}
			return;
		}

		// Confirm writes straight into an empty slot (owner index -1); an occupied slot first asks
		// for confirmation through overwriteDialog.
		if (eventSource == this.saveDialog) {
			if (eventType == 0) {
				int slot = this.saveSlotList.selected;
				if (this.ownerIndexes[slot] == -1) {
					this.saveGame(slot, eventSource);
				} else {
					this.overwriteDialog = this.createNotice(null, "掩盖当前保存游戏, 确定吗?", this.screenHeight, -1);
					this.overwriteDialog.setKeyEnabled((byte) 0x0, true);
					this.overwriteDialog.setParent(eventSource);
					game.setScene(this.overwriteDialog);
				}
			} else {
				this.saveDialog = null;
				this.saveSlotList = null;
				this.saveSlotLabel = null;
			}
		} else if (eventSource == this.loadDialog) {
			if (eventType == 0) {
				byte[] data = null;

				try {
					data = GameCanvas.loadRecord("save", this.saveSlotList.selected);
				} catch (Exception e) {
				}

				if (data != null) {
					this.loadDialog = null;
					this.saveSlotList = null;
					this.saveSlotLabel = null;

					game.setScene(this);
					this.isLoading = true;
					game.repaintNow();
					this.initMap();
					this.loadState(data);
					if (this.gameMode == 0) {
						this.battleActive = true;
					}

					this.isLoading = false;

					this.phase = 0;
				}
			} else {
				this.loadDialog = null;
				this.saveSlotList = null;
				this.saveSlotLabel = null;
			}
		} else {
			// Moving through the slots redraws the label; an empty slot gets a fixed dark edge
			// colour instead of an owner colour.
			if (eventSource == this.saveSlotList) {
				if (eventType == 2 || eventType == 3) {
					this.saveSlotLabel.layoutTextBlock(null, this.saveNames[selectedCell], this.screenWidth, -1);

					if (this.ownerIndexes[selectedCell] == -1) {
						this.saveSlotLabel.edgeColor = 0x242A45;
					} else {
						this.saveSlotLabel.edgeColor = palette[this.ownerIndexes[selectedCell]];
					}
					this.saveSlotLabel.update();
				}
				return;
			}
			if (eventSource == this.endTurnDialog) {
				this.gameMenuList = new MenuWidget((byte) 0x9, 0xf);
				this.gameMenuList.setParent(this);
				game.setScene(this.gameMenuList);
				this.endTurnDialog = null;
				return;
			}
			if (eventSource == this.gameMenuList) {
			}
		}

		// A kind 7 widget only returns to the board, and past this point only confirm events that
		// carry a label are handled.
		if (eventSource.kind == 0x7) {
			game.setScene(this);
			return;
		} else if (eventText == null || eventType != 0x0) {
			return;
		}

		// Label commands; the first main menu label or the rules button starts a new game in the
		// final branch.
		if (!eventText.equals(this.mainMenuItems[0]) && eventSource != this.rulesButton) {
			if (eventText.equals("查看属性")) {
				// Same info layout as the key 256 dialog in onTick, but without the status lines.
				Unit pick = this.findUnitAt(this.cursorCol, this.cursorRow, (byte) 0x0);

				if (pick != null) {
					MenuWidget dialog = new MenuWidget((byte) 0xF, 0xF);
					dialog.height = this.screenHeight;

					MenuWidget title = new MenuWidget((byte) 0x5, 0x2);

					MenuWidget info = new MenuWidget((byte) 0xA, 0x1);
					info.focusable = true;

					String msg = unitDescriptions[pick.type];

					if (pick.statusFlags != 0) {
					}

					info.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - title.widgetHeight);

					dialog.addChild(title, 0, 0, 0);
					dialog.addChild(info, 0, title.widgetHeight, 0);
					info.slideOffset = info.slideOffset + info.widgetWidth;
					title.slideOffset = title.slideOffset - title.widgetWidth;
					dialog.slideOffset = title.slideOffset;
					dialog.multiSelect = true;
					dialog.setParent(this);
					game.setScene(dialog);
				}
				return;
			} else if (eventText.equals("使用道具")) {
				// Collects the unit's items with a count above 0 into packed rows of [item,
				// count]; count starts at -1, so count + 1 is the number of rows. With itemCounts
				// {0, 2, 1} the rows are {1, 2} and {2, 1}, and msg ends on item 2's text.
				Unit pick = this.findUnitAt(this.cursorCol, this.cursorRow, (byte) 0x0);

				if (pick != null) {
					byte[][] items = new byte[3][2];
					byte count = -1;
					String msg = "无道具";
					boolean hasItems = false;

					for (byte i = 0; i < 3; i += 1) {
						if (pick.itemCounts[i] > 0) {
							msg = itemDescriptions[i];
							count++;

							items[count][0] = i;
							items[count][1] = pick.itemCounts[i];
							hasItems = true;
						}
					}

					this.useItemDialog = new MenuWidget((byte) 0xF, 0xF);
					this.useItemDialog.height = this.screenHeight;

					this.ownedItemPreview = new MenuWidget((byte) 0x14, 0x2);
					this.ownedItemList = new MenuWidget((byte) 0x11, count + 1);
					this.ownedItemInfo = new MenuWidget((byte) 0xA, 0x3);
					this.ownedItemInfo.focusable = true;

					this.ownedItemPreview.itemIndex = -2;

					// With no items the list still gets three empty rows, the preview shows index
					// -1 and the confirm key stays disabled.
					if (count + 1 != 0) {
						this.ownedItemList.ownedItems = new byte[count + 1][2];

						System.arraycopy(items, 0, this.ownedItemList.ownedItems, 0, count + 1);

						this.ownedItemPreview.itemIndex = this.ownedItemList.ownedItems[0][0];
						this.ownedItemPreview.quantity = this.ownedItemList.ownedItems[0][1];
					} else {
						this.ownedItemList.ownedItems = new byte[3][2];
						this.ownedItemPreview.itemIndex = -1;
						this.ownedItemPreview.quantity = 0;
					}

					this.ownedItemInfo.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - this.ownedItemPreview.widgetHeight - this.ownedItemList.widgetHeight);

					this.useItemDialog.addChild(this.ownedItemPreview, 0, 0, 0);
					this.useItemDialog.addChild(this.ownedItemInfo, 0, this.ownedItemPreview.widgetHeight, 0);
					this.useItemDialog.addChild(this.ownedItemList, 0, this.screenHeight, 32);
					this.ownedItemPreview.slideOffset = this.ownedItemPreview.slideOffset - this.ownedItemPreview.widgetWidth;
					this.ownedItemInfo.slideOffset = this.ownedItemInfo.slideOffset + this.ownedItemInfo.widgetWidth;
					this.ownedItemList.slideOffset = this.ownedItemList.slideOffset - this.ownedItemList.widgetWidth;
					this.useItemDialog.multiSelect = true;
					this.useItemDialog.setParent(this);
					if (hasItems) {
						this.useItemDialog.setKeyEnabled((byte) 0x0, true);
					}
					game.setScene(this.useItemDialog);
				}
				return;
			} else if (eventText.equals("保存游戏")) {
				// Save and load share createSaveDialog; which one opened it is told apart by the
				// field that holds the result.
				this.saveDialog = this.createSaveDialog(eventText, this.actionIcons[10]);
				this.saveDialog.setParent(eventSource);
				game.setScene(this.saveDialog);
				return;
			} else if (eventText.equals(this.mainMenuItems[1])) {
				this.loadDialog = this.createSaveDialog(eventText, this.actionIcons[2]);
				this.loadDialog.setParent(eventSource);
				game.setScene(this.loadDialog);
				return;
			} else if (eventText.equals(this.mainMenuItems[2])) {
				this.settingsDialog = new MenuWidget((byte) 0xF, 0xF);
				MenuWidget title = new MenuWidget((byte) 0xA, 0x0);
				title.extraTile = null;
				title.layoutTextBlock(null, eventText, this.screenWidth, -1);

				this.settingsDialog.addChild(title, 0, 0, 20);
				int y = title.widgetHeight;

				MenuWidget label = new MenuWidget((byte) 0xA, 0x8);
				label.layoutTextBlock(null, GameCanvas.optionNames[0], this.screenCenterX, -1);

				this.settingsDialog.addChild(label, 0, y, 20);

				// Two rows, on and off, with the current flag 0 preselected.
				this.settingToggle = new MenuWidget((byte) 0xE, 0x4);
				this.settingToggle.initList(this.onOffLabels, this.screenCenterX, label.widgetHeight);

				this.settingToggle.selected = (GameCanvas.featureFlags[0]) ? 0 : 1;
				this.settingsDialog.addChild(this.settingToggle, screenCenterX, y, 20);

				y += label.widgetHeight;

				this.settingsDialog.selectedChild = 2;
				this.settingsDialog.setParent(eventSource);
				game.setScene(this.settingsDialog);
				return;
			} else if (eventText.equals(this.mainMenuItems[3])) {
				this.helpDialog = new MenuWidget((byte) 0xF, 0xF);

				MenuWidget title = new MenuWidget((byte) 0xA, 0x0);
				title.layoutTextBlock(null, eventText, this.screenWidth, -1);
				title.extraTile = null;

				// Builds 17 tab titles for pages 0 to 16: page 0 is the intro, 1 to 4 are rules
				// pages and page p above 4 uses helpTitles[p - 4], so page 16 is helpTitles[12].
				int pageCount = 0x10;
				String[] titles = new String[pageCount + 1]; // +1 for "Intro"

				// One tab title per help page.
				for (int page = 0; page <= pageCount; page++) {
					if (0 < page && page < 5) {
						titles[page] = (helpTitles[0] + " " + page + "/" + pageCount);
					} else if (page > 4) {
						titles[page] = (helpTitles[page - 4] + " " + page + "/" + pageCount);
					} else if (page == 0) {
						titles[page] = ("介绍 " + page + "/" + pageCount);
					}
				}

				this.helpPageList = new MenuWidget((byte) 0xE, 0x2);
				this.helpPageList.initList(titles, this.screenWidth, -1);
				this.helpPageList.hidden = true;

				this.helpBody = new MenuWidget((byte) 0xA, 0x1);
				this.helpBody.hidden = true;
				// Opens on the intro text, matching page 0 of helpPageList.
				this.helpBody.layoutTextBlock(null, "《封神榜》是一款精彩的战棋类游戏，你会在游戏中体验到中国古代神话传说的魅力，丰富精彩的人物情节，招式绚丽夺目的各种将领，都会在这款游戏中一一展现，带你进入神话的世界。", this.screenWidth, this.screenHeight - title.widgetHeight - this.helpPageList.widgetHeight - this.bottomBar.cellHeight * 2);
				int tabsY = title.widgetHeight + this.bottomBar.cellHeight;
				this.helpDialog.addChild(this.helpPageList, this.screenCenterX, tabsY, 17);
				int bodyY = tabsY + this.helpPageList.widgetHeight;
				this.helpDialog.addChild(this.helpBody, this.screenCenterX, bodyY, 17);

				this.helpDialog.addChild(title, 0, 0, 0);
				this.helpDialog.setParent(eventSource);
				this.helpDialog.multiSelect = true;
				game.setScene(this.helpDialog);
				return;
			} else if (eventText.equals(this.mainMenuItems[4])) {
				// About page with the game's details, laid out under a title.
				MenuWidget dialog = new MenuWidget((byte) 0xF, 0xF);
				MenuWidget title = new MenuWidget((byte) 0xA, 0x0);
				title.layoutTextBlock(null, eventText, this.screenWidth, -1);

				title.extraTile = null;
				MenuWidget info = new MenuWidget((byte) 0xA, 0x0);
				info.layoutTextBlock(null,
				"游戏名称"+"\n"+
				"封神榜"+"\n"+
				"游戏版本"+"\n"+
				" V1.0.0"+"\n"+
				" 服务提供商"+"\n"+
				"示例公司"+"\n"+
				" 客服电话"+"\n"+
				"000-00000000"+"\n"+
				" 客服EMAIL"+"\n"+
				" service@"+"\n"+
				" support.example"
				, this.screenWidth, this.screenHeight - title.widgetHeight - this.bottomBar.cellHeight * 2);
				info.hidden = true;
				dialog.addChild(info, 0, (this.screenHeight + title.widgetHeight) / 2, 6);
				dialog.addChild(title, 0, 0, 0);
				dialog.setParent(eventSource);
				dialog.multiSelect = true;
				game.setScene(dialog);
				return;
			} else if (eventText.equals(this.mainMenuItems[5])) {
				this.quitConfirm = this.createNotice(null, "退出游戏，确定吗?", this.screenHeight, -1);
				this.quitConfirm.setKeyEnabled((byte) 0x0, true);
				this.quitConfirm.setParent(eventSource);
				game.setScene(this.quitConfirm);
				return;
			} else if (eventText.equals("主菜单")) {
				showMainMenu(eventSource);
				return;
			} else if (eventText.equals("移动")) {
				// The unit can cancel this move, unlike a move straight after recruiting.
				this.moveUncancellable = false;
				this.beginMove(this.selectedUnit);
				game.setScene(this);
				return;
			} else if (eventText.equals("进攻")) {
				fillGrid(this.moveBuffer, 0x0);
				this.previousPhase = this.phase;
				this.phase = 0x6;
				this.needsRedraw = true;
				this.attackTargets = this.selectedUnit.findTargets(this.selectedUnit.gridX, this.selectedUnit.gridY, (byte) 0x0);

				this.attackTargetIndex = 0;
				this.rangeShown = true;
				this.attackColors = true;
				this.selectedUnit.markAttackRange(this.moveBuffer, this.selectedUnit.gridX, this.selectedUnit.gridY);
				this.mapCursor.setOrder(frameSequences[1]);
				this.selectTile(this.attackTargets[this.attackTargetIndex].gridX, this.attackTargets[this.attackTargetIndex].gridY);
				this.canCancel = true;
				this.canConfirm = true;
				game.setScene(this);
				return;
			} else if (eventText.equals("购买兵种")) {
				// The recruit list widget supplies the units; the preview and text start on the
				// first one.
				this.recruitDialog = new MenuWidget((byte) 0xF, 0xF);

				this.recruitDialog.height = this.screenHeight;

				this.recruitPreview = new MenuWidget((byte) 0x2, 0x2);
				this.recruitList = new MenuWidget((byte) 0x3, 0x1);
				this.recruitInfo = new MenuWidget((byte) 0xA, 0x3);

				this.recruitList.hidden = true;
				this.recruitInfo.focusable = true;
				this.recruitInfo.hidden = true;

				// 添加默认选择信息
				this.recruitPreview.unit = this.recruitList.units[0];
				this.recruitInfo.layoutTextBlock(null, unitDescriptions[this.recruitList.units[0].type], this.screenWidth, this.screenHeight - this.recruitPreview.widgetHeight - this.recruitList.widgetHeight);

				this.recruitDialog.addChild(this.recruitPreview, 0, 0, 0);
				this.recruitDialog.addChild(this.recruitInfo, 0, this.recruitPreview.widgetHeight, 0);
				this.recruitDialog.addChild(this.recruitList, 0, this.screenHeight, 32);
				this.recruitPreview.slideOffset = this.recruitPreview.slideOffset - this.recruitPreview.widgetWidth;
				this.recruitInfo.slideOffset = this.recruitInfo.slideOffset + this.recruitInfo.widgetWidth;
				this.recruitList.slideOffset = this.recruitList.slideOffset - this.recruitList.widgetWidth;
				this.recruitDialog.multiSelect = true;
				this.recruitDialog.setParent(this);
				this.recruitDialog.setKeyEnabled((byte) 0x0, true);
				game.setScene(this.recruitDialog);
				return;
			} else if (eventText.equals("购买道具")) {
				// The shop opens on item 0, matching the first row of shopItemList.
				this.itemDialog = new MenuWidget((byte) 0xF, 0xF);

				this.itemDialog.height = this.screenHeight;

				this.itemSlot = new MenuWidget((byte) 20, 0x2);
				this.shopItemList = new MenuWidget((byte) 12, 0x1);
				this.shopItemInfo = new MenuWidget((byte) 10, 0x3);

				this.shopItemInfo.focusable = true;

				this.itemSlot.itemIndex = 0;
				// 添加默认选择信息
				this.shopItemInfo.layoutTextBlock(null, itemDescriptions[0], this.screenWidth, this.screenHeight - this.itemSlot.widgetHeight - this.shopItemList.widgetHeight);

				this.itemDialog.addChild(this.itemSlot, 0, 0, 0);
				this.itemDialog.addChild(this.shopItemInfo, 0, this.itemSlot.widgetHeight, 0);
				this.itemDialog.addChild(this.shopItemList, 0, this.screenHeight, 32);
				this.itemSlot.slideOffset = this.itemSlot.slideOffset - this.itemSlot.widgetWidth;
				this.shopItemInfo.slideOffset = this.shopItemInfo.slideOffset + this.shopItemInfo.widgetWidth;
				this.shopItemList.slideOffset = this.shopItemList.slideOffset - this.shopItemList.widgetWidth;
				this.itemDialog.multiSelect = true;
				this.itemDialog.setParent(this);
				this.itemDialog.setKeyEnabled((byte) 0x0, true);
				game.setScene(this.itemDialog);
				return;
			} else if (eventText.equals("移动结束")) {
				// Ends the unit's action without doing anything else and checks whether side 0 has
				// any ready units left.
				this.selectedUnit.finishAction();
				clearSelection();
				this.phase = 0;
				game.setScene(this);
				this.showEndTurnPrompt();
				return;
			} else if (eventText.equals("结束当前回合")) {
				this.resetTurnState();
				game.setScene(this);
				return;
			} else if (eventText.equals("占领")) {

				// A capture sets the building's owner to the unit's side colour, shows a short
				// notice and passes one tick in phase 9; the action ends either way.
				if (this.isCaptureTarget(this.selectedUnit)) {
					this.setTileOwner(this.selectedUnit.gridX, this.selectedUnit.gridY, this.colorIndices[this.selectedUnit.team]);
					game.setScene(this.createNotice(null, "被占领", this.screenHeight, 1000));
					this.phase = 0x9;
					this.phaseStartTime = this.clock;
				}

				this.selectedUnit.finishAction();
				this.showEndTurnPrompt();

				return;
			} else if (eventText.equals("地图")) {
				// Mini map sized to the viewport below the title, built from the live map and unit
				// list.
				MenuWidget dialog = new MenuWidget((byte) 0xF, 0xF);
				MenuWidget title = new MenuWidget((byte) 0xA, 0x0);
				title.layoutTextBlock(null, this.mapTitle, this.screenWidth, -1);

				MenuWidget mapView = new MenuWidget((byte) 0x8, 0x0);
				mapView.initGrid(this.screenWidth, this.screenHeight - title.widgetHeight - this.bottomBar.cellHeight, this.mapData, this.unitList);
				dialog.addChild(mapView, this.screenCenterX, this.centerY + (title.widgetHeight - this.bottomBar.cellHeight) / 2, 3);

				dialog.addChild(title, 0, 0, 0);
				dialog.setParent(eventSource);
				dialog.multiSelect = true;
				game.setScene(dialog);
				return;
			} else if (eventText.equals("目标")) {
				// The objective notice is reused from loadStage, with its confirm key turned off
				// while viewed from the menu.
				this.objectiveDialog.setKeyEnabled((byte) 0x0, false);

				this.objectiveDialog.setParent(eventSource);
				game.setScene(this.objectiveDialog);
				return;
			}
		} else {
			// Start a new game from the first stage.
			game.setScene(this);
			this.stage = 0;
			this.gameMode = 0;
			this.humanControlled[1] = 0;
			// isLoading makes paint draw the loading screen, and repaintNow shows it before the
			// stage is built.
			this.isLoading = true;

			game.repaintNow();
			System.gc();

			this.initMap();

			this.loadStage(this.stage);

			this.isLoading = false;
			this.setUpStage();
			this.gameMenuList = null;
			this.phase = 0;
		}
	}

	/**
	 * Puts a unit on the map at full health and charges its cost to the current side; a unit
	 * already in unitList, such as a reused slot, is not added twice.
	 */
	private Unit placeUnit(Unit unit, int x, int y) {
		this.sideGold[this.currentPlayer] -= unit.cost;
		unit.health = 100;
		unit.setPosition(x, y);
		if (!this.unitList.contains(unit)) {
			this.unitList.addElement(unit);
		}
		this.dirty = true;
		return unit;
	}

	/**
	 * New unit of the given type for the current side, charged at Unit.costs[type].
	 */
	private Unit createUnit(byte type, int x, int y) {
		this.sideGold[this.currentPlayer] -= Unit.costs[type];
		this.dirty = true;
		return Unit.spawn(type, this.currentPlayer, x, y);
	}

	/**
	 * Chooses the walker sprite: types 0 to 3 have one sprite per team at type * 2 (team 0) or
	 * type * 2 + 1, and higher types use type + 4. Type 2 on team 1 gives 5; type 11 gives 15, the
	 * last of the 16 sprites.
	 */
	public final AnimatedUnit getImage(byte team, byte type) {
		byte kind = type;
		if (type <= 3) {
			// Types 0..3 have two sprites each, one per team.
			if (team == 0) {
				kind = ((byte) (type * 2));
			} else {
				kind = ((byte) (type * 2 + 1));
			}

		} else {
			kind = ((byte) (type + 4));
		}

		return this.manSprites[kind];
	}

	/**
	 * Empties the unit list and drops any references to the old units.
	 */
	private void resetState() {
		this.unitList = new Vector();
		this.selectedUnit = null;
		this.attackTargets = null;
		this.followedUnit = null;
	}

   /**
    * Builds a stage from scratch: clears per-battle state, sets up the two-side layout, fills
    * mapData and spawns the starting units for the stage, then indexes the building tiles and sets
    * up the cursor, camera and AI tables. Stages 0 to 6 exist; any other number leaves mapData
    * null.
    */
   private void loadStage(int stage) throws Exception {
        this.effectList = new Vector();
        this.turnEnded = false;
        this.aiTurn = true;
        this.exitDelayActive = false;
        this.gameOver = false;
        this.movePath = null;
        this.fallenUnit = null;
        this.combatAttacker = null;
        this.defender = null;
        this.attacker = null;
        this.levelUpQueue.removeAllElements();
        this.turnNumber = 0;
        this.currentPlayer = 0;
        this.scriptStep = 0;
        this.resetState();
        this.leaders = null;
        this.mapData = null;
        this.moveBuffer = null;
        this.playerCount = 0;

        int i;
        for(i = 0; i < 5; ++i) {
            this.ownerSides[i] = -1;
        }

        this.needsRedraw = true;
        // The layout is the same for every stage: two sides with colours 1 and 2 on teams 0 and 1,
        // side 0 human and side 1 computer; ownerSides maps owner 1 back to side 0 and owner 2 to
        // side 1.
        this.playerCount = 2;
        this.sideGold[0] = 0;
        this.sideGold[1] = 0;
        this.ownerSides[1] = 0;
        this.ownerSides[2] = 1;
        this.colorIndices[0] = 1;
        this.colorIndices[1] = 2;
        this.teamOf[0] = 0;
        this.teamOf[1] = 1;
        this.humanControlled[0] = 1;
        this.humanControlled[1] = 0;
        this.unitCap = 100;
        this.unitsBySide = new Unit[this.playerCount][4];
        this.unitCounts = new int[this.playerCount];
        this.leaders = new Unit[this.playerCount];
        byte enemyIndex = (byte)((this.playerSide + 1) % 2);
        int owner;
        switch(stage) {
        case 0:
            // Stage 1: 揭竿而起
            this.mapTitle = "揭竿而起";
            this.mapColumnCount = 15;
            this.mapRowCount = 15;
            // The first index of mapData is the column, so each inner array literal here is one
            // column of the map.
            this.mapData = new byte[][] {
                    {22, 28, 34, 5, 5, 0, 0, 9, 0, 0, 3, 3, 3, 24, 31},
                    {23, 28, 39, 15, 15, 15, 15, 19, 15, 15, 15, 20, 0, 26, 31},
                    {4, 23, 35, 0, 0, 0, 0, 9, 2, 5, 0, 13, 0, 1, 25},
                    {2, 0, 0, 1, 1, 0, 44, 9, 0, 0, 0, 18, 11, 11, 25},
                    {1, 8, 11, 11, 7, 3, 0, 9, 12, 15, 15, 16, 1, 5, 25},
                    {1, 9, 44, 2, 9, 3, 1, 9, 13, 40, 0, 0, 24, 30, 31},
                    {11, 17, 0, 0, 9, 1, 0, 9, 13, 0, 0, 1, 25, 31, 31},
                    {2, 42, 2, 3, 10, 11, 11, 6, 18, 11, 11, 11, 26, 32, 32},
                    {4, 24, 30, 30, 36, 1, 42, 9, 14, 15, 15, 15, 20, 0, 0},
                    {24, 31, 31, 31, 37, 3, 0, 10, 11, 11, 7, 0, 13, 0, 1},
                    {31, 31, 31, 31, 37, 2, 0, 5, 5, 0, 10, 11, 18, 11, 11},
                    {31, 31, 31, 31, 31, 36, 0, 0, 21, 33, 42, 1, 13, 0, 1},
                    {31, 31, 31, 31, 31, 37, 2, 21, 28, 34, 2, 1, 13, 0, 0},
                    {32, 32, 32, 32, 25, 37, 21, 28, 28, 39, 15, 15, 16, 0, 4},
                    {2, 4, 2, 4, 25, 37, 22, 28, 28, 34, 5, 5, 0, 3, 4}
                    };
            this.leaders[this.playerSide] = Unit.spawn((byte)11, (byte)this.playerSide, 7, 7);
            this.leaders[enemyIndex] = Unit.spawn((byte)7, enemyIndex, 6, 4);
            this.objectiveDialog = this.createNotice("揭竿而起", "战胜妲己，姜子牙必须存活。", screenHeight, -1);
            break;
        
        case 1:
        	// Stage 2: 太师闻仲
            this.mapTitle = "太师闻仲";
            this.mapColumnCount = 16;
            this.mapRowCount = 16;
            this.mapData = new byte[][] {
            		{ 4, 0, 24, 30, 36, 21, 27, 33, 4, 21, 27, 33, 1, 0, 0, 0 } , 
            		{ 3, 24, 31, 31, 37, 22, 28, 28, 27, 28, 28, 28, 33, 3, 1, 4 } , 
            		{ 3, 26, 31, 31, 37, 23, 29, 29, 28, 28, 28, 28, 34, 12, 20, 42 } , 
            		{ 0, 4, 26, 32, 38, 5, 3, 3, 23, 29, 28, 28, 39, 16, 13, 0 } , 
            		{ 2, 0, 0, 44, 5, 5, 3, 5, 0, 4, 22, 28, 35, 0, 13, 3 } , 
            		{ 2, 0, 1, 1, 0, 0, 0, 2, 0, 2, 23, 35, 42, 1, 13, 0 } , 
            		{ 1, 3, 3, 2, 3, 3, 0, 5, 5, 1, 1, 3, 0, 1, 13, 3 } , 
            		{ 3, 21, 27, 33, 44, 0, 0, 3, 1, 8, 11, 11, 7, 4, 13, 3 } , 
            		{ 21, 28, 28, 39, 20, 2, 2, 3, 3, 9, 46, 1, 10, 11, 18, 11 } , 
            		{ 22, 28, 28, 34, 13, 0, 1, 8, 11, 6, 7, 1, 2, 0, 13, 3 } , 
            		{ 22, 28, 28, 35, 13, 1, 1, 9, 3, 9, 9, 12, 15, 15, 16, 4 } , 
            		{ 23, 28, 34, 0, 14, 15, 20, 9, 3, 10, 6, 13, 2, 2, 24, 30 } , 
            		{ 3, 23, 35, 42, 8, 11, 18, 17, 40, 1, 9, 13, 1, 24, 31, 31 } , 
            		{ 3, 1, 1, 4, 9, 1, 14, 15, 15, 15, 19, 16, 3, 25, 31, 31 } , 
            		{ 3, 2, 3, 8, 17, 2, 3, 2, 2, 42, 9, 3, 3, 26, 31, 31 } , 
            		{ 4, 5, 0, 9, 0, 3, 8, 11, 11, 11, 17, 42, 5, 4, 26, 31 } 
            };
            this.leaders[this.playerSide] = Unit.spawn((byte)11, (byte)this.playerSide, 7, 8);
            Unit.spawn((byte)9, (byte)this.playerSide, 7, 9);
            Unit.spawn((byte)3, (byte)this.playerSide, 6, 11);
            Unit.spawn((byte)3, (byte)this.playerSide, 7, 11);
            Unit.spawn((byte)0, (byte)this.playerSide, 6, 12);
            Unit.spawn((byte)2, (byte)this.playerSide, 8, 10);
            this.leaders[enemyIndex] = Unit.spawn((byte)4, enemyIndex, 6, 4);
            Unit.spawn((byte)6, enemyIndex, 5, 5);
            Unit.spawn((byte)3, enemyIndex, 5, 2);
            Unit.spawn((byte)3, enemyIndex, 4, 2);
            Unit.spawn((byte)0, enemyIndex, 6, 3);
            Unit.spawn((byte)2, enemyIndex, 6, 2);
            this.objectiveDialog = this.createNotice("太师闻仲", "战胜闻仲，姜子牙必须存活。", screenHeight, -1);
            break;
            
        case 2:
        	// Stage 3: 养精蓄锐
            this.mapTitle = "养精蓄锐";
            this.mapColumnCount = 16;
            this.mapRowCount = 16;
            this.mapData = new byte[][]{
                    { 2, 0, 0, 23, 28, 28, 35, 9, 2, 0, 0, 0, 4, 21, 33, 4 } , 
                    { 30, 36, 4, 0, 23, 35, 2, 9, 42, 0, 1, 3, 21, 28, 34, 4 } , 
                    { 32, 31, 36, 0, 44, 0, 0, 9, 1, 3, 0, 0, 22, 28, 39, 20 } , 
                    { 2, 25, 37, 0, 0, 0, 0, 9, 2, 3, 0, 42, 23, 29, 35, 13 } , 
                    { 30, 31, 37, 0, 2, 0, 3, 9, 3, 0, 0, 24, 36, 4, 4, 13 } , 
                    { 32, 32, 38, 1, 3, 0, 40, 10, 11, 7, 0, 26, 31, 30, 36, 13 } , 
                    { 5, 1, 42, 0, 0, 8, 11, 11, 11, 6, 11, 7, 26, 32, 38, 13 } , 
                    { 0, 0, 0, 2, 0, 9, 2, 1, 5, 9, 1, 9, 46, 12, 15, 16 } , 
                    { 0, 0, 1, 0, 24, 30, 36, 12, 15, 19, 20, 10, 11, 18, 11, 11 } , 
                    { 0, 2, 0, 0, 25, 31, 38, 13, 0, 9, 13, 3, 45, 13, 0, 0 } , 
                    { 0, 1, 43, 0, 26, 38, 5, 13, 1, 9, 13, 1, 2, 14, 20, 3 } , 
                    { 2, 24, 36, 0, 4, 21, 33, 13, 0, 9, 14, 15, 20, 3, 13, 1 } , 
                    { 24, 31, 37, 2, 21, 28, 39, 16, 1, 9, 42, 0, 13, 1, 13, 2 } , 
                    { 25, 31, 37, 1, 22, 28, 28, 33, 3, 10, 11, 7, 14, 15, 16, 1 } , 
                    { 26, 32, 38, 3, 23, 29, 28, 34, 0, 3, 0, 9, 0, 0, 3, 4 } , 
                    { 5, 1, 4, 1, 3, 3, 23, 35, 1, 2, 3, 9, 3, 2, 4, 4 } 
            };
            this.leaders[this.playerSide] = Unit.spawn((byte)8, (byte)this.playerSide, 7, 10);
            Unit.spawn((byte)9, (byte)this.playerSide, 9, 12);
            Unit.spawn((byte)3, (byte)this.playerSide, 7, 11);
            Unit.spawn((byte)3, (byte)this.playerSide, 6, 11);
            Unit.spawn((byte)0, (byte)this.playerSide, 8, 12);
            this.leaders[enemyIndex] = Unit.spawn((byte)4, enemyIndex, 6, 4);
            Unit.spawn((byte)6, enemyIndex, 5, 5);
            Unit.spawn((byte)3, enemyIndex, 8, 3);
            Unit.spawn((byte)3, enemyIndex, 7, 3);
            Unit.spawn((byte)2, enemyIndex, 5, 1);
            Unit.spawn((byte)0, enemyIndex, 4, 4);
            this.objectiveDialog = this.createNotice("养精蓄锐", "全部消灭敌军，哪吒存活。", screenHeight, -1);
            break;
            
        case 3:
        	// Stage 4: 一决雌雄
            this.mapTitle = "一决雌雄";
            this.mapColumnCount = 20;
            this.mapRowCount = 20;
            this.mapData = new byte[][]{
            		{ 2, 25, 31, 36, 5, 0, 9, 0, 0, 1, 1, 21, 28, 34, 1, 0, 26, 31, 31, 31 } , 
            		{ 7, 26, 31, 31, 36, 2, 9, 2, 2, 21, 27, 28, 28, 39, 20, 0, 4, 26, 32, 32 } , 
            		{ 9, 42, 26, 32, 38, 0, 9, 4, 5, 22, 28, 28, 28, 35, 13, 0, 0, 2, 2, 5 } , 
            		{ 10, 11, 11, 11, 7, 1, 9, 24, 36, 23, 29, 28, 34, 0, 13, 1, 0, 8, 11, 11 } , 
            		{ 0, 0, 0, 44, 9, 1, 9, 25, 31, 30, 36, 22, 34, 2, 13, 1, 42, 9, 1, 0 } , 
            		{ 0, 1, 1, 8, 6, 11, 17, 26, 32, 32, 38, 23, 35, 8, 18, 11, 11, 17, 0, 2 } , 
            		{ 0, 1, 2, 9, 9, 43, 0, 0, 2, 5, 8, 17, 2, 9, 14, 15, 15, 20, 0, 2 } , 
            		{ 0, 3, 3, 9, 9, 0, 1, 0, 1, 0, 9, 0, 42, 9, 0, 0, 0, 13, 0, 0 } , 
            		{ 0, 0, 3, 9, 10, 11, 11, 7, 0, 1, 9, 3, 8, 17, 3, 3, 2, 13, 0, 0 } , 
            		{ 11, 11, 11, 17, 3, 1, 0, 9, 0, 40, 9, 3, 9, 46, 3, 12, 15, 16, 0, 3 } , 
            		{ 0, 0, 1, 3, 3, 0, 0, 10, 11, 11, 6, 11, 6, 11, 11, 18, 11, 11, 7, 0 } , 
            		{ 0, 4, 24, 37, 2, 0, 0, 1, 42, 2, 9, 2, 9, 3, 3, 13, 0, 3, 9, 3 } , 
            		{ 1, 24, 31, 37, 1, 0, 0, 1, 3, 0, 9, 12, 19, 15, 15, 16, 1, 1, 9, 2 } , 
            		{ 0, 25, 31, 38, 5, 0, 0, 3, 2, 8, 17, 13, 9, 42, 2, 1, 24, 36, 10, 11 } , 
            		{ 0, 25, 37, 5, 4, 0, 0, 1, 3, 9, 0, 13, 10, 11, 11, 7, 25, 31, 36, 5 } , 
            		{ 1, 26, 38, 4, 2, 0, 21, 33, 0, 9, 2, 13, 0, 3, 0, 9, 26, 32, 31, 30 } , 
            		{ 0, 42, 1, 21, 27, 27, 28, 39, 15, 19, 15, 16, 0, 3, 45, 9, 0, 5, 25, 31 } , 
            		{ 0, 21, 27, 28, 28, 28, 28, 35, 0, 9, 3, 1, 24, 30, 36, 10, 11, 7, 26, 32 } , 
            		{ 0, 22, 28, 29, 35, 23, 35, 3, 0, 9, 1, 3, 25, 31, 31, 36, 0, 9, 42, 4 } , 
            		{ 0, 22, 34, 4, 0, 4, 5, 3, 3, 9, 1, 4, 25, 31, 31, 37, 5, 9, 0, 1 } 
            };
            this.leaders[this.playerSide] = Unit.spawn((byte) 11, (byte)this.playerSide, 10, 12);
            Unit.spawn((byte)8, (byte)this.playerSide, 11, 12);
            Unit.spawn((byte)9, (byte)this.playerSide, 11, 14);
            Unit.spawn((byte)3, (byte)this.playerSide, 8, 15);
            Unit.spawn((byte)3, (byte)this.playerSide, 7, 14);
            Unit.spawn((byte)2, (byte)this.playerSide, 10, 17);
            Unit.spawn((byte)0, (byte)this.playerSide, 12, 17);
            this.leaders[enemyIndex] = Unit.spawn((byte)4, enemyIndex, 8, 5);
            Unit.spawn((byte)6, enemyIndex, 9, 5);
            Unit.spawn((byte)5, enemyIndex, 9, 4);
            Unit.spawn((byte)3, enemyIndex, 5, 1);
            Unit.spawn((byte)3, enemyIndex, 6, 1);
            Unit.spawn((byte)2, enemyIndex, 6, 7);
            Unit.spawn((byte)0, enemyIndex, 4, 6);
            this.objectiveDialog = this.createNotice("一决雌雄", "战胜闻仲，姜子牙必须存活。", screenHeight, -1);
            break;
            
        case 4:
        	// Stage 5: 乘胜追击
            this.mapTitle = "乘胜追击";
            this.mapColumnCount = 20;
            this.mapRowCount = 20;
            this.mapData = new byte[][]{
            		{ 0, 5, 0, 24, 30, 36, 4, 9, 3, 3, 1, 2, 0, 42, 0, 2, 9, 1, 4, 0 } , 
            		{ 2, 2, 24, 31, 31, 37, 3, 9, 0, 0, 2, 21, 28, 33, 0, 1, 9, 1, 12, 15 } , 
            		{ 0, 1, 25, 31, 31, 37, 3, 9, 44, 1, 21, 28, 28, 28, 33, 0, 9, 0, 13, 1 } , 
            		{ 1, 42, 25, 31, 31, 38, 8, 17, 0, 3, 22, 28, 28, 28, 39, 20, 10, 11, 18, 7 } , 
            		{ 1, 3, 26, 32, 38, 5, 9, 1, 1, 3, 23, 29, 29, 29, 35, 13, 42, 1, 13, 9 } , 
            		{ 11, 11, 7, 5, 0, 43, 9, 2, 1, 0, 3, 3, 4, 46, 2, 13, 2, 1, 13, 9 } , 
            		{ 0, 3, 10, 11, 11, 11, 17, 0, 0, 1, 2, 0, 24, 30, 36, 14, 15, 15, 16, 9 } , 
            		{ 0, 4, 0, 0, 44, 3, 0, 4, 0, 2, 0, 4, 32, 31, 37, 2, 0, 8, 11, 17 } , 
            		{ 0, 0, 1, 3, 3, 2, 0, 5, 5, 1, 42, 25, 37, 26, 38, 0, 0, 9, 45, 24 } , 
            		{ 2, 1, 3, 3, 21, 27, 33, 2, 3, 0, 3, 26, 38, 4, 8, 11, 11, 17, 24, 31 } , 
            		{ 0, 3, 21, 28, 28, 28, 34, 3, 40, 3, 8, 5, 12, 15, 19, 20, 2, 1, 25, 31 } , 
            		{ 0, 2, 22, 28, 28, 28, 39, 15, 15, 20, 9, 1, 13, 0, 9, 13, 46, 0, 26, 31 } , 
            		{ 0, 2, 22, 28, 28, 29, 35, 3, 0, 13, 9, 1, 13, 0, 9, 14, 15, 15, 20, 26 } , 
            		{ 21, 28, 28, 28, 34, 3, 8, 11, 11, 18, 6, 11, 18, 11, 6, 11, 11, 11, 18, 11 } , 
            		{ 22, 28, 28, 28, 34, 3, 9, 1, 0, 13, 9, 0, 13, 0, 10, 21, 28, 33, 13, 0 } , 
            		{ 23, 29, 29, 29, 35, 0, 9, 0, 0, 13, 9, 3, 13, 21, 28, 28, 28, 39, 16, 1 } , 
            		{ 0, 0, 3, 0, 3, 42, 10, 11, 7, 13, 9, 3, 13, 23, 28, 28, 28, 34, 1, 2 } , 
            		{ 4, 24, 36, 5, 3, 3, 0, 0, 9, 14, 19, 15, 16, 2, 23, 29, 29, 28, 33, 2 } , 
            		{ 24, 31, 30, 30, 36, 3, 3, 1, 9, 0, 9, 0, 0, 0, 0, 2, 2, 22, 34, 4 } , 
            		{ 31, 31, 31, 31, 37, 5, 3, 3, 9, 2, 9, 0, 1, 42, 3, 2, 0, 23, 34, 4 } 
            };
            this.leaders[this.playerSide] = Unit.spawn((byte) 11, (byte)this.playerSide, 13, 14);
            Unit.spawn((byte)8, (byte)this.playerSide, 12, 13);
            Unit.spawn((byte)3, (byte)this.playerSide, 8, 14);
            Unit.spawn((byte)3, (byte)this.playerSide, 9, 13);
            Unit.spawn((byte)0, (byte)this.playerSide, 15, 11);
            Unit.spawn((byte)2, (byte)this.playerSide, 12, 13);
            Unit.spawn((byte)1, (byte)this.playerSide, 14, 13);
            this.leaders[enemyIndex] = Unit.spawn((byte) 4, enemyIndex, 6, 6);
            Unit.spawn((byte)5, enemyIndex, 8, 5);
            Unit.spawn((byte)3, enemyIndex, 6, 8);
            Unit.spawn((byte)3, enemyIndex, 4, 7);
            Unit.spawn((byte)2, enemyIndex, 8, 6);
            Unit.spawn((byte)1, enemyIndex, 4, 5);
            this.objectiveDialog = this.createNotice("乘胜追击", "战胜闻仲军队,姜子牙必须存活。", screenHeight, -1);
            break;
            
        case 5:
        	// Stage 6: 雷震子
            this.mapTitle = "雷震子";
            this.mapColumnCount = 20;
            this.mapRowCount = 20;
            this.mapData = new byte[][]{
            		{ 0, 0, 0, 0, 0, 4, 4, 21, 28, 34, 4, 4, 0, 0, 1, 0, 2, 0, 4, 4 } , 
            		{ 0, 0, 42, 21, 27, 27, 27, 28, 29, 35, 4, 0, 2, 1, 3, 0, 0, 2, 2, 5 } , 
            		{ 1, 21, 27, 28, 28, 29, 28, 34, 4, 0, 0, 1, 1, 3, 3, 4, 0, 2, 2, 0 } , 
            		{ 0, 22, 28, 28, 39, 20, 23, 35, 0, 46, 1, 1, 3, 45, 0, 0, 42, 1, 1, 0 } , 
            		{ 1, 23, 29, 29, 35, 14, 15, 15, 20, 0, 5, 3, 3, 0, 4, 0, 24, 31, 30, 30 } , 
            		{ 3, 3, 2, 3, 4, 8, 11, 11, 18, 7, 0, 5, 1, 0, 0, 3, 25, 31, 31, 32 } , 
            		{ 11, 11, 7, 3, 3, 9, 42, 0, 13, 9, 2, 3, 2, 0, 0, 3, 25, 31, 37, 5 } , 
            		{ 0, 44, 9, 3, 3, 9, 1, 2, 13, 9, 0, 2, 0, 1, 3, 5, 25, 31, 37, 12 } , 
            		{ 3, 2, 9, 4, 2, 9, 3, 3, 14, 19, 15, 20, 3, 0, 46, 3, 25, 31, 37, 13 } , 
            		{ 3, 1, 10, 11, 11, 17, 3, 3, 3, 9, 40, 13, 0, 1, 3, 4, 26, 32, 38, 13 } , 
            		{ 3, 0, 1, 1, 0, 4, 3, 3, 2, 10, 11, 18, 7, 42, 0, 21, 27, 33, 0, 13 } , 
            		{ 4, 3, 43, 1, 3, 3, 3, 12, 15, 15, 15, 16, 9, 0, 0, 22, 28, 39, 15, 16 } , 
            		{ 30, 36, 5, 0, 3, 3, 2, 13, 2, 4, 1, 8, 17, 21, 27, 28, 28, 35, 3, 0 } , 
            		{ 31, 30, 30, 36, 1, 0, 8, 18, 11, 11, 11, 17, 21, 28, 28, 28, 35, 0, 3, 3 } , 
            		{ 31, 31, 31, 37, 0, 0, 9, 14, 15, 15, 20, 1, 22, 28, 39, 15, 15, 20, 0, 1 } , 
            		{ 31, 31, 31, 37, 0, 1, 10, 7, 2, 3, 13, 1, 23, 29, 35, 9, 2, 13, 3, 3 } , 
            		{ 32, 31, 31, 37, 3, 0, 44, 9, 3, 3, 13, 3, 3, 3, 3, 9, 42, 13, 3, 1 } , 
            		{ 5, 26, 32, 38, 0, 3, 2, 9, 1, 1, 13, 3, 2, 12, 15, 19, 15, 16, 0, 3 } , 
            		{ 0, 0, 4, 0, 3, 3, 4, 10, 11, 11, 18, 11, 11, 13, 2, 9, 1, 0, 4, 4 } , 
            		{ 0, 3, 3, 3, 5, 0, 0, 1, 0, 42, 14, 15, 15, 16, 3, 9, 0, 1, 4, 4 } 
            };
            this.leaders[this.playerSide] = Unit.spawn((byte) 10, (byte)this.playerSide, 19, 10);
            Unit.spawn((byte)3, (byte)this.playerSide, 12, 14);
            Unit.spawn((byte)3, (byte)this.playerSide, 14, 15);
            Unit.spawn((byte)0, (byte)this.playerSide, 9, 14);
            Unit.spawn((byte)2, (byte)this.playerSide, 12, 13);
            Unit.spawn((byte)1, (byte)this.playerSide, 13, 11);
            this.leaders[enemyIndex] = Unit.spawn((byte) 6, enemyIndex, 6, 7);
            Unit.spawn((byte)4, enemyIndex, 6, 6);
            Unit.spawn((byte)3, enemyIndex, 6, 4);
            Unit.spawn((byte)3, enemyIndex, 4, 4);
            Unit.spawn((byte)0, enemyIndex, 3, 7);
            Unit.spawn((byte)2, enemyIndex, 2, 8);
            this.objectiveDialog = this.createNotice("雷震子", "雷震子必须存活。", screenHeight, -1);
            break;
            
        case 6:
        	// Stage 7: 辅佐周朝
            this.mapTitle = "辅佐周朝";
            this.mapColumnCount = 20;
            this.mapRowCount = 20;
            this.mapData = new byte[][]{
            		{ 2, 1, 24, 31, 31, 31, 37, 4, 4, 5, 0, 1, 3, 42, 9, 2, 0, 3, 3, 3 } , 
            		{ 2, 0, 26, 31, 31, 31, 37, 4, 0, 1, 1, 0, 4, 4, 9, 24, 30, 36, 5, 3 } , 
            		{ 0, 0, 5, 26, 32, 32, 38, 21, 33, 0, 46, 0, 3, 4, 9, 25, 31, 31, 36, 0 } , 
            		{ 5, 0, 0, 3, 3, 21, 27, 28, 35, 0, 4, 0, 3, 3, 9, 25, 31, 31, 37, 0 } , 
            		{ 1, 5, 3, 42, 21, 28, 28, 35, 3, 4, 0, 3, 45, 3, 9, 26, 32, 31, 37, 0 } , 
            		{ 1, 3, 3, 2, 22, 28, 34, 5, 3, 0, 4, 2, 3, 3, 9, 1, 5, 26, 38, 2 } , 
            		{ 1, 1, 1, 5, 22, 28, 34, 3, 5, 1, 0, 8, 11, 11, 17, 3, 3, 0, 42, 2 } , 
            		{ 0, 3, 0, 1, 22, 28, 34, 3, 3, 0, 1, 9, 3, 5, 46, 1, 1, 4, 3, 2 } , 
            		{ 3, 3, 0, 1, 22, 28, 39, 15, 15, 20, 0, 9, 3, 3, 8, 11, 11, 7, 4, 3 } , 
            		{ 4, 3, 0, 2, 22, 28, 34, 1, 8, 18, 11, 6, 11, 11, 17, 1, 4, 10, 11, 11 } , 
            		{ 4, 1, 1, 4, 23, 29, 35, 3, 9, 13, 5, 9, 1, 5, 21, 27, 27, 33, 2, 2 } , 
            		{ 11, 11, 11, 7, 1, 42, 3, 3, 9, 13, 1, 9, 42, 1, 22, 28, 28, 39, 20, 2 } , 
            		{ 3, 4, 0, 9, 3, 8, 11, 11, 17, 14, 15, 19, 20, 0, 22, 28, 28, 35, 14, 20 } , 
            		{ 3, 0, 44, 9, 3, 9, 5, 3, 5, 42, 2, 9, 13, 21, 28, 28, 35, 0, 5, 13 } , 
            		{ 0, 3, 0, 9, 5, 9, 3, 5, 5, 1, 3, 9, 13, 22, 28, 34, 0, 5, 12, 16 } , 
            		{ 42, 8, 11, 6, 11, 17, 0, 1, 3, 4, 5, 9, 13, 22, 28, 34, 0, 1, 13, 0 } , 
            		{ 3, 9, 5, 9, 0, 1, 1, 3, 8, 11, 11, 17, 13, 23, 29, 35, 0, 5, 13, 2 } , 
            		{ 3, 9, 3, 9, 43, 0, 1, 3, 9, 2, 4, 1, 14, 15, 15, 20, 1, 4, 13, 3 } , 
            		{ 5, 9, 3, 9, 3, 3, 0, 3, 9, 0, 2, 5, 0, 3, 3, 14, 15, 15, 16, 4 } , 
            		{ 1, 9, 3, 9, 1, 3, 0, 5, 9, 44, 0, 3, 3, 3, 42, 1, 3, 1, 4, 4 },
            		};
            this.leaders[this.playerSide] = Unit.spawn((byte) 11, (byte)this.playerSide, 5, 12);
            Unit.spawn((byte)8, (byte)this.playerSide, 8, 11);
            Unit.spawn((byte)9, (byte)this.playerSide, 6, 11);
            Unit.spawn((byte)3, (byte)this.playerSide, 5, 15);
            Unit.spawn((byte)0, (byte)this.playerSide, 6, 15);
            Unit.spawn((byte)2, (byte)this.playerSide, 9, 13);
            this.leaders[enemyIndex] = Unit.spawn((byte)4, enemyIndex, 15, 5);
            Unit.spawn((byte)6, enemyIndex, 16, 4);
            Unit.spawn((byte)5, enemyIndex, 13, 5);
            Unit.spawn((byte)3, enemyIndex, 10, 2);
            Unit.spawn((byte)3, enemyIndex, 12, 3);
            Unit.spawn((byte)0, enemyIndex, 15, 1);
            Unit.spawn((byte)2, enemyIndex, 18, 2);
            Unit.spawn((byte)1, enemyIndex, 17, 3);
            this.objectiveDialog = this.createNotice("辅佐周朝", "战胜敌军。", screenHeight, -1);
            break;

        default:
            break;
        }

        // Both buffers are indexed [column][row] like mapData.
        this.moveBuffer = new byte[this.mapColumnCount][this.mapRowCount];
        this.distanceMap = new byte[this.mapColumnCount][this.mapRowCount];
        this.keyPointCount = 0;
        int totalCount = 0;
        // Scratch capacity for the scan below: a map may hold at most 30 building tiles.
        byte[][] spawnData = new byte[30][3];
        byte[][] keyPointData = new byte[30][2];

        // Record every cell at or above firstBuildingTile; cells of type 9 also go into keyPoints.
        short x;
        short y;
        for(x = 0; x < this.mapColumnCount; ++x) {
            for(y = 0; y < this.mapRowCount; ++y) {
                this.moveBuffer[x][y] = 0;
                if (this.mapData[x][y] >= this.firstBuildingTile) {
                    owner = this.getTileOwner(x, y);
                    spawnData[totalCount][0] = (byte)x;
                    spawnData[totalCount][1] = (byte)y;
                    spawnData[totalCount][2] = (byte)owner;
                    ++totalCount;
                    // Terrain type 9 tiles (castles) are also key points, counted by
                    // countKeyPointsOwned when deciding whether a side can still play.
                    if (this.getTileType(x, y) == 9) {
                        keyPointData[this.keyPointCount][0] = (byte)x;
                        keyPointData[this.keyPointCount][1] = (byte)y;
                        ++this.keyPointCount;
                    }
                }
            }
        }

        // Arrays are trimmed to the number found; the spawn rows are shared with spawnData rather
        // than copied.
        this.buildingCommitment = new int[totalCount];
        this.spawnPoints = new byte[totalCount][];

        for(y = 0; y < totalCount; ++y) {
            this.spawnPoints[y] = spawnData[y];
        }

        this.keyPoints = new byte[this.keyPointCount][2];
        System.arraycopy(keyPointData, 0, this.keyPoints, 0, this.keyPointCount);

        this.mapPixelWidth = this.mapColumnCount * 24;
        this.mapHeight = this.mapRowCount * 24;
        this.ended = false;
        this.lastActedUnit = null;

        // A side without a leader starts with its saved cursor at (0, 0).
        for(y = 0; y < this.leaders.length; ++y) {
            if (this.leaders[y] == null) {
                this.leaderPositions[y][0] = 0;
                this.leaderPositions[y][1] = 0;
            } else {
                this.leaderPositions[y][0] = (byte)this.leaders[y].gridX;
                this.leaderPositions[y][1] = (byte)this.leaders[y].gridY;
            }
        }

        if (this.leaders[this.currentPlayer] != null) {
            this.centerOnTile(this.leaders[this.currentPlayer].gridX, this.leaders[this.currentPlayer].gridY);
            this.selectTile(this.leaders[this.currentPlayer].gridX, this.leaders[this.currentPlayer].gridY);
        }

        this.buildingClaimedBy = new Unit[this.spawnPoints.length];
        this.claimDistance = new byte[this.spawnPoints.length];
        this.villageDustSprites = new AnimatedUnit[this.spawnPoints.length];

        // Only terrain type 8 buildings (villages) get a dust puff, created inactive; onTick
        // starts them at random once the village has an owner.
        for(y = 0; y < this.spawnPoints.length; ++y) {
            if (this.getTileType(this.spawnPoints[y][0], this.spawnPoints[y][1]) == 8) {
                this.villageDustSprites[y] = AnimatedUnit.createEffect(this.dustSprite, 0, -1, 0, 1, 250, (byte) 0);
                this.villageDustSprites[y].active = false;
            }
        }

        // A computer side that starts the stage needs its move queue built here, since startTurn
        // is not called for the first turn.
        if (this.humanControlled[this.currentPlayer] == 0) {
            this.sortUnitsByPriority();
        }

    }

    /**
     * Looks at side 0's units still in play, from the end of the list, and puts the cursor on the
     * first with actionState 0. If none is ready it asks whether to end the turn. With no units at
     * all the loop does not run and no prompt appears.
     */
    private void showEndTurnPrompt() {
        Unit[] playerUnits = getUnits(-1, -1, (byte) 0);

        for (int i = playerUnits.length - 1; i > -1; --i) {
            if (playerUnits[i].actionState == 0) {
                selectTile(playerUnits[i].gridX, playerUnits[i].gridY);
                break;
            }

            if (i == 0) {
                dialogId = 122;
                endTurnConfirm = createNotice(null, "是否结束此回合?", screenHeight, -1);
                endTurnConfirm.setKeyEnabled((byte) 0, true);
                endTurnConfirm.setParent(this);
                game.setScene(endTurnConfirm);
                return;
            }
        }

    }

    /**
     * Drops the selection and targets and hides every overlay.
     */
    private void clearSelection() {
        attackTargetIndex = 0;
        selectedUnit = null;
        attackTargets = new Unit[0];
        fillGrid(moveBuffer, 0);
        rangeShown = false;
        attackColors = false;
    }

    /**
     * Fills the whole map area of a [column][row] grid with one value.
     */
    private void fillGrid(byte[][] grid, int value) {
        for (int x = 0; x < mapColumnCount; x++) {
            for (int y = 0; y < mapRowCount; y++) {
                grid[x][y] = (byte) value;
            }
        }

    }

    /**
     * Called once the unit has stopped walking: a human side gets the post-move action menu in
     * phase 3, and a computer side resumes updateAi at aiState 4.
     */
    private void beginUnitTurn(Unit unit) {
        followedUnit = null;
        fillGrid(moveBuffer, 0);
        rangeShown = false;
        if (humanControlled[currentPlayer] == 1) {
            dialogType = 1;
            cursorAnimating = true;
            mapCursor.setOrder(frameSequences[0]);
            phase = 3;
            showActionMenu(buildActionMenu(unit, (byte) 0), (byte) 0);
        } else if (humanControlled[currentPlayer] == 0) {
            aiState = 4;
            phase = 0;
        }
    }

    /**
     * Lists the command codes for a unit. mode 1 is before moving and adds move, info and item
     * use; mode 0 is after moving and adds end move. Before moving, a type 3 unit on an enemy
     * village with a foe in reach gets {1, 3, 5, 8, 9}. Recruit (0) needs the selected unit on its
     * own castle, and shop (7) needs an owned village under the cursor.
     */
    private byte[] buildActionMenu(Unit unit, byte mode) {
        int optionCount = 0;
        byte[] options = new byte[commandLabels.length];
        if (mode == 1 && getTileType(selectedUnit.gridX, selectedUnit.gridY) == 9
                && isOwnedBySide(selectedUnit.gridX, selectedUnit.gridY, unit.team)) {
            options[optionCount++] = 0;
        }
        if (isCaptureTarget(unit)) {
            options[optionCount++] = 1;
        }

        if ((mode == 1 || unit.type != 20) && unit.findTargets(unit.gridX, unit.gridY, (byte) 0).length > 0) {
            options[optionCount++] = 3;
        }

        if (getTileType(cursorCol, cursorRow) == 8 && isOwnedBySide(cursorCol, cursorRow, currentPlayer)) {
            options[optionCount++] = 7;
        }

        if (mode == 1) {
            options[optionCount++] = 5;
            options[optionCount++] = 8;
            options[optionCount++] = 9;
        } else {
            options[optionCount++] = 6;
        }

        byte[] actionList = new byte[optionCount];
        System.arraycopy(options, 0, actionList, 0, optionCount);
        return actionList;
    }

    /**
     * Step 0 starts intro text 0 and moves on; the next call, after the text hands back gameState
     * 0, shows the main menu.
     */
    private void runIntro() throws Exception {
        switch (introStep) {
            case 0:
                ++introStep;
                startIntro(0, 1, 2);
                return;
            case 1:
                showMainMenu(null);
                game.clearKeys();
            default:

        }
    }

    /**
     * One game step. Text screens and the intro take the whole tick; in battle the script runs
     * first, and if a dialog is the scene the board is frozen. Otherwise the tick runs the timers,
     * the panel, the turn change, combat and input, and ends with unit, camera and effect updates.
     */
    public final void onTick() throws Exception {
        clock += 50L;
        if (gameState == 3) {
            updateText();
        } else if (gameState == 0) {
            runIntro();
        } else {
            updateScript();
            // A queued hint is shown only when feature flag 0 is on, but it is cleared either way,
            // so a hint raised while the flag is off is lost.
            if (pendingHint != -1) {
                if (GameCanvas.featureFlags[0]) {
                    MenuWidget hintPanel = createPanel(HelpText.getHint(pendingHint, true), (byte) -1, (byte) 2);
                    hintPanel.fillColor = 7831691;
                    hintPanel.edgeColor = 7831691;
                    hintPanel.textColor = 16250855;
                }

                pendingHint = -1;
            }

            // While any dialog is on top, units, camera, effects and input all wait.
            if (game.scene != this) {
                return;
            }

            if (phase == 0) {
                for (int i = 0; i < villageDustSprites.length; ++i) {
                    int owner = getTileOwner(spawnPoints[i][0], spawnPoints[i][1]);
                    // Only villages with an owner other than 0 or -1 puff dust; an idle puff
                    // restarts with a chance of about one in eight per tick, near the tile's top
                    // right corner.
                    if (villageDustSprites[i] != null && owner != -1 && owner != 0) {
                        if (!villageDustSprites[i].active && GameCanvas.random.nextInt() % 8 == 0) {
                            villageDustSprites[i].active = true;
                            villageDustSprites[i].setFrame(0);
                            villageDustSprites[i].lifeCount = 1;
                            villageDustSprites[i].setOffset((spawnPoints[i][0] + 1) * 24 - dustSprite.cellWidth, spawnPoints[i][1] * 24 - 2);
                            pendingEffects.addElement(villageDustSprites[i]);
                        }
                    }
                }
            }

            // The fade-in takes 17 ticks, counting fadeStep from 1 past 16.
            if (fadeIn && ++fadeStep > 16) {
                fadeIn = false;
                fadeStep = 0;
            }

            if (timerActive && clock - timerStart >= timerDuration) {
                timerActive = false;
            }

            // After a stage end or a defeat the board waits 17 ticks: phase 10 then moves on to
            // loading the next stage, phase 11 starts the black fade, and anything else just
            // clears the selection.
            if (exitDelayActive) {
                ++endingTimer;
                if (endingTimer > 16) {
                    if (phase == 10) {
                        battleExitState = 1;
                    } else if (phase == 11) {
                        battleFadeActive = true;
                        battleFadeAdvancing = true;
                        battleFadeStep = 0;
                        gameOverMenuShown = 0;
                        phaseStartTime = clock;
                    } else {
                        aiAttackTarget = null;
                        clearSelection();
                    }

                    exitDelayActive = false;
                }

            } else {
                // While busy the fade climbs to 16 and holds there; otherwise it climbs once past
                // 16 and stops advancing.
                if (battleFadeActive) {
                    if (busy) {
                        if (battleFadeStep < 16) {
                            ++battleFadeStep;
                        }
                    } else if (battleFadeAdvancing) {
                        ++battleFadeStep;
                        if (battleFadeStep > 16) {
                            battleFadeAdvancing = false;
                        }
                    }
                }

                if (rangeShown && rangeInset > 0) {
                    rangeInset -= 4;
                    if (rangeInset < 0) {
                        rangeInset = 0;
                    }
                }

                // Every 200 ms, that is every fourth tick, the cursor shows its next frame.
                if (cursorAnimating && clock - lastCursorFrameTime >= 200L) {
                    mapCursor.nextFrame();
                    lastCursorFrameTime = clock;
                }

                // Move the cursor sprite 8 pixels per tick towards the cursor tile
                int destOffsetX = cursorCol * 24;
                int destOffsetY = cursorRow * 24;
                int currOffsetX = mapCursor.offsetX;
                int currOffsetY = mapCursor.offsetY;
                // Tiles are 24 pixels wide, so a one-tile step takes three ticks; the input check
                // below waits until both offsets are multiples of 24 again.
                if (destOffsetX > currOffsetX) {
                    currOffsetX += 8;
                } else if (destOffsetX < currOffsetX) {
                    currOffsetX -= 8;
                }

                if (destOffsetY > currOffsetY) {
                    currOffsetY += 8;
                } else if (destOffsetY < currOffsetY) {
                    currOffsetY -= 8;
                }

                mapCursor.setOffset(currOffsetX, currOffsetY);
                // When the panel is not held it slides back by halving: 32, 16, 8, 4, 2, 1, 0.
                if (!bottomBarHeld && bottomBarSlide > 0) {
                    if (bottomBarSlide < 2) {
                        bottomBarSlide = 0;
                    } else {
                        bottomBarSlide /= 2;
                    }

                    dirty = true;
                    isRedraw = true;
                } else if (phase == 8) {
                    if (turnBannerShown != 0) {
                        // Units of the new side standing on their own villages heal up to 20: one
                        // at 90 health gets +10, one at 50 gets +20, each with a floating label.
                        for (int i = unitList.size() - 1; i >= 0; i--) {
                            Unit u = (Unit) unitList.elementAt(i);
                            if (u.actionState != 3 && currentPlayer == u.team && getTileType(u.gridX, u.gridY) == 8
                                    && isOwnedBy(u.gridX, u.gridY, teamOf[u.team]) && u.health < 100) {
                                int healAmount = 100 - u.health;
                                if (healAmount > 20) {
                                    healAmount = 20;
                                }

                                u.health += healAmount;
                                AnimatedUnit healLabel = AnimatedUnit.createLabel("+" + healAmount, 0, -4, (byte) 1);
                                healLabel.setOffset(u.offsetX + u.cellWidth / 2, u.offsetY + u.cellHeight);
                                effectList.addElement(healLabel);
                            }
                        }

                        turnBannerShown = 0;
                        bottomBarHeld = false;
                        phase = 0;
                    } else if (bottomBarSlide >= PANEL_HEIGHT) {
                        turnBannerShown = 1;
                        startTurn();
                        String turnIntro;
                        // Only a human side's income is shown in the banner; a computer side's is
                        // hidden.
                        if (humanControlled[currentPlayer] == 1) {
                            turnIntro = new StringBuffer().append("").append(turnIncome).toString();
                        } else {
                            turnIntro = "未知";
                        }

                        MenuWidget turnBanner = null;
                        if (colorIndices[currentPlayer] == 1) {
                            turnBanner = createNotice(new StringBuffer().append("第").append(turnNumber).append("回合").toString(),
                                    HelpText.formatLabel(76, turnIntro), screenHeight, 1500);
                        } else if (colorIndices[currentPlayer] == 2) {
                            turnBanner = createNotice("敌方回合", HelpText.formatLabel(76, turnIntro), screenHeight, 1500);
                        }

                        game.setScene(turnBanner);
                        turnBanner.edgeColor = palette[colorIndices[currentPlayer]];
                        return;
                    } else {
                        if (bottomBarSlide == 0) {
                            bottomBarHeld = true;
                            bottomBarSlide = 1;
                        } else {
                            bottomBarSlide *= 2;
                        }

                        dirty = true;
                        isRedraw = true;
                    }
                } else if (phase == 9) {
                    phase = 0;
                } else if (phase == 11) {
                    // The game-over screen waits 3 seconds or for any key, or not at all in mode
                    // 1, then shows the main menu once with the full screen height restored.
                    if (!exitDelayActive && gameOverMenuShown == 0 && (gameMode == 1 || clock - phaseStartTime >= 3000L || game.isAnyKeyHeld())) {
                        screenHeight = height;
                        centerY = halfHeight;
                        showMainMenu(null);
                        gameOverMenuShown = 1;
                        battleFadeAdvancing = false;
                    }
                } else if (phase != 10 && phase != 14) {
                    if (phase == 13) {
                        if (attackStage == 0) {
                            // First strike: damage is applied, the target flashes and a red label
                            // rises from below its sprite.
                            int damage = combatAttacker.attack(combatTarget);
                            combatTarget.startFlashing(400);
                            addSprite(strikeSprite, combatTarget.offsetX, combatTarget.offsetY, 0, 0, 2, 50);
                            AnimatedUnit dmg = AnimatedUnit.createLabel("-" + damage, 0, -4, (byte) 1);
                            int dmgMapX = combatTarget.offsetX + combatTarget.cellWidth / 2;
                            // The label is kept inside the map width: with a 360-pixel map, a
                            // 20-pixel label and a target at offsetX 348, the centre 360 moves to
                            // 350.
                            if (dmgMapX + dmg.cellWidth / 2 > mapPixelWidth) {
                                dmgMapX = mapPixelWidth - dmg.cellWidth / 2;
                            } else if (dmgMapX - dmg.cellWidth / 2 < 0) {
                                dmgMapX = dmg.cellWidth / 2;
                            }

                            dmg.setOffset(dmgMapX, combatTarget.offsetY + combatTarget.cellHeight);
                            effectList.addElement(dmg);
                            attackStageTime = clock;
                            ++attackStage;
                        } else if (attackStage == 1) {
                            // After 800 ms the target strikes back only if canMeleeAttack allows
                            // it from the attacker's tile; if not, the exchange ends here.
                            if (clock - attackStageTime >= 800L) {
                                selectTile(combatAttacker.gridX, combatAttacker.gridY);
                                if (combatTarget.canMeleeAttack(combatAttacker.gridX, combatAttacker.gridY)) {
                                    int damage = combatTarget.attack(combatAttacker);
                                    combatAttacker.startFlashing(400);
                                    addSprite(strikeSprite, combatAttacker.offsetX, combatAttacker.offsetY, 0, 0, 2, 50);
                                    AnimatedUnit dmg = AnimatedUnit.createLabel("-" + damage, 0, -4, (byte) 1);
                                    int dmgMapX = combatAttacker.offsetX + combatAttacker.cellWidth / 2;
                                    if (dmgMapX + dmg.cellWidth / 2 > mapPixelWidth) {
                                        dmgMapX = mapPixelWidth - dmg.cellWidth / 2;
                                    } else if (dmgMapX - dmg.cellWidth / 2 < 0) {
                                        dmgMapX = dmg.cellWidth / 2;
                                    }

                                    dmg.setOffset(dmgMapX, combatAttacker.offsetY + combatAttacker.cellHeight);
                                    effectList.addElement(dmg);
                                    attackStageTime = clock;
                                    ++attackStage;
                                } else {
                                    finishAttack();
                                }
                            }
                        } else if (clock - attackStageTime >= 800L) {
                            finishAttack();
                        }
                    } else if (activeUnit2 == null) {
                        if (defender != null) {
                            --deathCountdown;
                            if (deathCountdown <= 0) {
                                playDeathEffect(defender);
                                setTile((byte) 27, defender.gridX, defender.gridY);
                                defender = null;
                            }
                        } else if (fallenUnit != null) {
                            if (clock - attackEndTime >= 300L && isCameraOnTile(fallenUnit.gridX, fallenUnit.gridY)) {
                                // In mode 0 on stage 7 the side 1 leader is not taken out of play;
                                // aiTurn is set instead.
                                if (gameMode == 0 && stage == 7 && fallenUnit == leaders[1]) {
                                    aiTurn = true;
                                } else {
                                    // A fallen unit goes out of play (actionState 3) and startTurn
                                    // removes it after three turn changes; type 11 is removed
                                    // straight away.
                                    fallenUnit.actionState = 3;
                                    fallenUnit.turnsUntilRemoved = 3;
                                    if (fallenUnit.type == 11) {
                                        fallenUnit.remove();
                                    }
                                }

                                fallenUnit = null;
                                showEndTurnPrompt();
                            }
                        } else if (levelUpQueue.size() > 0) {
                            Unit promoted = (Unit) levelUpQueue.elementAt(0);
                            // The first tick moves the cursor to the unit; once the camera
                            // arrives, ticks 1 to 5 place a sprite 4 pixels higher each time (the
                            // last stays 1000 ms), and at tick 20 the entry leaves the queue.
                            if (levelUpTick == 0) {
                                selectTile(promoted.gridX, promoted.gridY);
                                levelUpTick = 1;
                            } else if (isCameraOnTile(promoted.gridX, promoted.gridY)) {
                                if (levelUpTick <= 5) {
                                    int comboInterval = 200;
                                    if (levelUpTick == 5) {
                                        comboInterval = 1000;
                                    }

                                    int mapX = promoted.offsetX + (promoted.cellWidth - levelUpSprite.cellWidth) / 2;
                                    int mapY = promoted.offsetY - levelUpTick * 4;
                                    if (mapX < 0) {
                                        mapX = 0;
                                    } else if (mapX + levelUpSprite.cellWidth > mapPixelWidth) {
                                        mapX = mapPixelWidth - levelUpSprite.cellWidth;
                                    }

                                    if (mapY < 0) {
                                        mapY = 0;
                                    }

                                    addSprite(levelUpSprite, mapX, mapY, 0, 0, 1, comboInterval);
                                }

                                ++levelUpTick;
                                if (levelUpTick >= 20) {
                                    levelUpQueue.removeElement(promoted);
                                    levelUpTick = 0;
                                    // A rank notice is shown only for even levels up to 6, and
                                    // never for type 9.
                                    if (promoted.type != 9 && promoted.level <= 6 && promoted.level % 2 == 0) {
                                        game.setScene(createNotice(null, new StringBuffer().append("晋升:\n").append(promoted.name).toString(), screenWidth, 2000));
                                    }
                                }
                            }
                        } else if (attacker != null) {
                            // After a phase 7 hit, 400 ms later the target is swapped for a type
                            // 10 unit of the acting side on the same tile, already finished for
                            // this turn.
                            if (clock - hitStartTime >= 400L) {
                                attacker.remove();
                                Unit replacement = Unit.spawn((byte) 10, hitType, attacker.gridX, attacker.gridY);
                                replacement.finishAction();
                                attacker = null;
                            }
                        } else if (!ended) {
                            // Phase 2 ends when the walker leaves actionState 1 and the camera has
                            // settled, so the menu or AI step never opens before the view has
                            // caught up.
                            if (phase == 2) {
                                if (selectedUnit.actionState != 1 && cameraSettled) {
                                    beginUnitTurn(selectedUnit);
                                }
                            } else if (humanControlled[currentPlayer] == 0) {
                                updateAi();
                            } else if (isCurrentGame()) {
                                // Holding the left soft key acts as key 16, so the soft key
                                // confirms wherever canConfirm is set.
                                if (canConfirm && game.isKeyHeld(LEFT_SOFT_KEY)) {
                                    game.pressKey(16);
                                    game.releaseKey(LEFT_SOFT_KEY);
                                }

                                if (phase != 5) {
                                    if (phase != 6 && phase != 7) {
                                        // The cursor moves at most once every 150 ms and only when
                                        // its sprite sits exactly on a tile, so a held key walks
                                        // one tile per step.
                                        if (clock - lastCursorMoveTime >= 150L && mapCursor.offsetX % 24 == 0 && mapCursor.offsetY % 24 == 0) {
                                            if (game.consumeKey(4) || game.isLongPress(4)) {
                                                if (cursorCol > 0) {
                                                    --cursorCol;
                                                }

                                                needsRedraw = true;
                                                lastCursorMoveTime = clock;
                                            } else if (game.consumeKey(8) || game.isLongPress(8)) {
                                                if (cursorCol < mapColumnCount - 1) {
                                                    ++cursorCol;
                                                }

                                                needsRedraw = true;
                                                lastCursorMoveTime = clock;
                                            }

                                            if (game.consumeKey(1) || game.isLongPress(1)) {
                                                if (cursorRow > 0) {
                                                    --cursorRow;
                                                }

                                                needsRedraw = true;
                                                lastCursorMoveTime = clock;
                                            } else if (game.consumeKey(2) || game.isLongPress(2)) {
                                                if (cursorRow < mapRowCount - 1) {
                                                    ++cursorRow;
                                                }

                                                needsRedraw = true;
                                                lastCursorMoveTime = clock;
                                            }

                                            // In phase 1 the path is rebuilt only when the cursor
                                            // is on a reachable tile, so an unreachable tile keeps
                                            // the last path shown.
                                            if (needsRedraw) {
                                                if (phase == 1) {
                                                    if (moveBuffer[cursorCol][cursorRow] > 0) {
                                                        movePath = selectedUnit.buildPath(selectedUnit.gridX, selectedUnit.gridY, cursorCol, cursorRow);
                                                    }
                                                } else {
                                                    hoverUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                }

                                                isRedraw = true;
                                            }

                                            needsRedraw = false;
                                        }

                                        if (phase == 1 || phase == 0) {
                                            // Key 256 opens the info page of the unit under the
                                            // cursor, with status lines for flags 2 and 1 above
                                            // its description.
                                            if (game.consumeKey(256)) {
                                                Unit unit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                if (unit != null) {
                                                    MenuWidget dialog = new MenuWidget((byte) 15, 15);
                                                    dialog.availHeight = screenHeight;
                                                    dialog.hidden = true;
                                                    MenuWidget header = new MenuWidget((byte) 5, 2);
                                                    header.slideOffset -= header.widgetWidth;
                                                    dialog.slideOffset = header.slideOffset;
                                                    MenuWidget info = new MenuWidget((byte) 10, 1);
                                                    info.focusable = true;
                                                    String text = unitDescriptions[unit.type];
                                                    if (unit.statusFlags != 0) {
                                                        StringBuffer sb = new StringBuffer("状态");
                                                        if ((unit.statusFlags & 2) != 0) {
                                                            sb.append('\n');
                                                            sb.append("光环");
                                                        }

                                                        if ((unit.statusFlags & 1) != 0) {
                                                            sb.append('\n');
                                                            sb.append("毒药");
                                                        }

                                                        sb.append("\n-----------\n");
                                                        text = new StringBuffer().append(sb.toString()).append(text).toString();
                                                    }

                                                    info.layoutTextBlock(null, text, screenWidth, screenHeight - header.widgetHeight);
                                                    info.slideOffset += info.widgetWidth;
                                                    dialog.addChild(header, 0, 0, 0);
                                                    dialog.addChild(info, 0, header.widgetHeight, 0);
                                                    dialog.multiSelect = true;
                                                    dialog.setParent(this);
                                                    game.setScene(dialog);
                                                }

                                                game.releaseKey(256);
                                            }
                                        }

                                        if (phase == 1) {
                                            if (game.consumeKey(16) && selectedUnit != null) {
                                                Unit occupant = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                // A move is accepted only onto a reachable tile that
                                                // is empty or holds the unit itself; its origin is
                                                // saved so the phase 3 cancel can undo it.
                                                if (moveBuffer[cursorCol][cursorRow] > 0 && (occupant == null || occupant == selectedUnit)) {
                                                    moveOriginX = selectedUnit.gridX;
                                                    moveOriginY = selectedUnit.gridY;
                                                    selectedUnit.moveTo(cursorCol, cursorRow, true);
                                                    followedUnit = selectedUnit;
                                                    cursorAnimating = false;
                                                    rangeShown = false;
                                                    movePath = null;
                                                    actionMenu = null;
                                                    canCancel = false;
                                                    canConfirm = false;
                                                    phase = 2;
                                                }

                                                game.releaseKey(16);
                                            }
                                        } else if (phase == 0) {
                                            // Key 512 jumps to the current side's units in slot
                                            // order: from the leader, or from the slot after a
                                            // hovered type 6 unit, skipping out-of-play units for
                                            // at most unitCounts tries.
                                            if (game.consumeKey(512)) {
                                                int tries = 0;
                                                Unit leader = leaders[currentPlayer];
                                                if (hoverUnit != null && hoverUnit.type == 6) {
                                                    leader = unitsBySide[currentPlayer][(hoverUnit.slot + 1) % unitCounts[currentPlayer]];
                                                }

                                                // Skip over units that are already out of play
                                                while (++tries < unitCounts[currentPlayer] && leader.actionState == 3) {
                                                    leader = unitsBySide[currentPlayer][(leader.slot + 1) % unitCounts[currentPlayer]];
                                                }

                                                if (leader != null && leader.actionState != 3) {
                                                    selectTile(leader.gridX, leader.gridY);
                                                    centerOnTile(leader.gridX, leader.gridY);
                                                }
                                            } else if (game.consumeKey(32)) {
                                                if (attackColors) {
                                                    fillGrid(moveBuffer, 0);
                                                    rangeShown = false;
                                                    attackColors = false;
                                                } else {
                                                    selectedUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                    if (selectedUnit != null) {
                                                        fillGrid(moveBuffer, 0);
                                                        selectedUnit.markMoveRange(moveBuffer);
                                                        attackColors = true;
                                                        rangeShown = true;
                                                        rangeInset = 12;
                                                    }
                                                }

                                                game.releaseKey(32);
                                            } else if (game.consumeKey(16) || game.consumeKey(LEFT_SOFT_KEY)) {
                                                selectedUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                if (selectedUnit != null && selectedUnit.actionState == 0 && selectedUnit.team == currentPlayer) {
                                                    byte[] actions = buildActionMenu(selectedUnit, (byte) 1);
                                                    if (actions.length > 1) {
                                                        showActionMenu(actions, (byte) 0);
                                                    } else {
                                                        moveUncancellable = false;
                                                        beginMove(selectedUnit);
                                                    }
                                                } else if (getTileType(cursorCol, cursorRow) == 9 && isOwnedBySide(cursorCol, cursorRow, currentPlayer)) {
                                                    showActionMenu(new byte[]{0}, (byte) 0);
                                                } else {
                                                    selectedUnit = null;
                                                    showInGameMenu(halfHeight, height, this);
                                                }

                                                game.clearKeys();
                                            }
                                        }

                                    } else {
                                        // Left or up picks the previous target and right or down
                                        // the next, wrapping at both ends; with three targets,
                                        // index 0 minus one becomes 2.
                                        if (game.consumeKey(4) || game.consumeKey(1)) {
                                            --attackTargetIndex;
                                            if (attackTargetIndex < 0) {
                                                attackTargetIndex = attackTargets.length - 1;
                                            }

                                            game.releaseKey(4);
                                            game.releaseKey(1);
                                            needsRedraw = true;
                                        } else if (game.consumeKey(8) || game.consumeKey(2)) {
                                            ++attackTargetIndex;
                                            if (attackTargetIndex >= attackTargets.length) {
                                                attackTargetIndex = 0;
                                            }

                                            game.releaseKey(8);
                                            game.releaseKey(2);
                                            needsRedraw = true;
                                        }

                                        selectTile(attackTargets[attackTargetIndex].gridX, attackTargets[attackTargetIndex].gridY);
                                        if (needsRedraw) {
                                            hoverUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                            isRedraw = true;
                                        }

                                        if (game.consumeKey(16)) {
                                            // Phase 6 starts the attack exchange; phase 7 plays
                                            // the hit effect, whose type 10 replacement arrives
                                            // 400 ms later, and ends the unit's action.
                                            if (phase == 6) {
                                                resolveAction(selectedUnit, attackTargets[attackTargetIndex]);
                                            } else if (phase == 7) {
                                                playHitEffect(attackTargets[attackTargetIndex], currentPlayer);
                                                selectedUnit.finishAction();
                                                showEndTurnPrompt();
                                                phase = 0;
                                            }

                                            actionMenu = null;
                                            rangeShown = false;
                                            attackColors = false;
                                            canCancel = false;
                                            canConfirm = false;
                                        }

                                        needsRedraw = false;
                                    }
                                }

                            }
                        }
                    }
                } else if (battleExitState != 1 && (phase != 14 || battleExitState == 2)) {
                    if (battleExitState == 0) {
                        exitDelayActive = true;
                        endingTimer = 0;
                    } else if (battleExitState == 2) {
                        if (phase == 14) {
                            screenHeight = height;
                            centerY = halfHeight;
                            showMainMenu(null);
                            return;
                        }

                        if (stage <= 6) {
                            loadStage(stage);
                            setUpStage();
                            phase = 0;
                            battleExitState = 0;
                        }
                    }
                } else {
                    ++stage;
                    battleExitState = 2;
                }

                int unitCount = unitList.size();

                for (int idx = 0; idx < unitCount; ++idx) {
                    ((Unit) unitList.elementAt(idx)).update();
                }

                centerCamera();
                if (canCancel && game.isKeyHeld(RIGHT_SOFT_KEY)) {
                    if (phase == 1) {
                        phase = 0;
                        fillGrid(moveBuffer, 0);
                        movePath = null;
                        mapCursor.setOrder(frameSequences[0]);
                        selectTile(selectedUnit.gridX, selectedUnit.gridY);
                        selectedUnit = null;
                    } else if (phase == 6 || phase == 7) {
                        phase = previousPhase;
                        fillGrid(moveBuffer, 0);
                        mapCursor.setOrder(frameSequences[0]);
                        selectTile(selectedUnit.gridX, selectedUnit.gridY);
                        game.setScene(actionMenu);
                    }

                    rangeShown = false;
                    attackColors = false;
                    game.releaseKey(RIGHT_SOFT_KEY);
                    canCancel = false;
                    canConfirm = false;
                }

                // Effects are walked from the end, so removing one does not skip the next.
                for (int i = effectList.size() - 1; i >= 0; i--) {
                    AnimatedUnit current = (AnimatedUnit) effectList.elementAt(i);
                    current.update();
                    if (!current.active) {
                        effectList.removeElement(current);
                    }
                }

                // Queued effects join only after the update pass, so they start updating next
                // tick.
                int total = pendingEffects.size();

                for (int idx = 0; idx < total; ++idx) {
                    effectList.addElement(pendingEffects.elementAt(idx));
                }

                pendingEffects.removeAllElements();
            }
        }
    }

    /**
     * Five dust puffs spread from -2 to +2 pixels per step sideways, each rising 1 to 4 pixels
     * with a random 50 to 200 ms frame time, plus one hit flash.
     */
    private void playDeathEffect(Unit unit) {
        int bottom = unit.offsetY + 24;

        int puff;
        int dy;
        for (puff = 0; puff < 5; ++puff) {
            dy = GameCanvas.randomRange(-4, -1);
            int lifeCount = 1;
            int duration = 50 + 50 * GameCanvas.randomBelow(4);
            addSprite(dustSprite, unit.offsetX, bottom - dustSprite.cellHeight, -2 + puff, dy, lifeCount, duration);
        }

        addSprite(effectSprite, unit.offsetX, unit.offsetY, 0, 0, 1, 100);
    }

    /**
     * Four flashes start 8 pixels off each corner of the target and drift toward it; hitStartTime
     * and attacker start the 400 ms replacement step in onTick.
     */
    private void playHitEffect(Unit target, byte team) {
        this.attacker = target;
        hitType = team;
        addSprite(effectSprite, target.offsetX - 8, target.offsetY - 8, 1, 1, 3, 50);
        addSprite(effectSprite, target.offsetX + 8, target.offsetY - 8, -1, 1, 3, 50);
        addSprite(effectSprite, target.offsetX - 8, target.offsetY + 8, 1, -1, 3, 50);
        addSprite(effectSprite, target.offsetX + 8, target.offsetY + 8, -1, -1, 3, 50);
        hitStartTime = clock;
    }

    /**
     * Aims at the centre of the cursor tile, or of the walking unit while one is followed, 12
     * pixels in from its corner.
     */
    private void centerCamera() {
        if (followedUnit == null) {
            smoothScroll(mapCursor.offsetX + 12, mapCursor.offsetY + 12);
        } else {
            smoothScroll(followedUnit.offsetX + 12, followedUnit.offsetY + 12);
        }
    }

    /**
     * True when the camera already equals the clamped position for that pixel, so a tile near the
     * map edge still counts as reached.
     */
    private boolean isCameraAtPixel(int x, int y) {
        return cameraX == clampCameraX(x) && cameraY == clampCameraY(y);
    }

    private boolean isCameraOnTile(int col, int row) {
        return isCameraAtPixel(col * 24 + 12, row * 24 + 12);
    }

    /**
     * Camera x is the map's drawing offset, so centring pixel x gives screenCenterX - x, clamped
     * between screenWidth - mapPixelWidth and 0. With a 176-pixel screen and a 360-pixel map, x =
     * 12 gives 0 and x = 348 gives -184; a map narrower than the screen is centred instead.
     */
    private int clampCameraX(int x) {
        if (mapPixelWidth > screenWidth) {
            x = screenCenterX - x;
            if (x > 0) {
                x = 0;
            } else if (x < screenWidth - mapPixelWidth) {
                x = screenWidth - mapPixelWidth;
            }
        } else {
            x = (screenWidth - mapPixelWidth) / 2;
        }

        return x;
    }

    /**
     * Same rule as clampCameraX on the viewport height, so the map never scrolls past its top or
     * bottom edge.
     */
    private int clampCameraY(int y) {
        int offset;
        if (mapHeight > screenHeight) {
            if ((offset = centerY - y) > 0) {
                offset = 0;
            } else if (offset < screenHeight - mapHeight) {
                offset = screenHeight - mapHeight;
            }
        } else {
            offset = (screenHeight - mapHeight) / 2;
        }
        return offset;
    }

    private void setViewOffset(int x, int y) {
        cameraX = clampCameraX(x);
        cameraY = clampCameraY(y);
    }

    /**
     * Jumps the camera straight to the tile's centre with no easing.
     */
    private void centerOnTile(int col, int row) {
        setViewOffset((col * 24) + 12, (row * 24) + 12);
    }

    /**
     * Moves each axis by half the remaining distance, clamped to 1 to 16 pixels per tick: 100
     * pixels off moves 16, 3 off moves 1, and 1 off moves 1. cameraSettled is true only when
     * neither axis had to move on this call.
     */
    private void smoothScroll(int targetX, int targetY) {
        cameraSettled = true;
        int destX = clampCameraX(targetX);
        int destY = clampCameraY(targetY);
        int deltaX = destX - cameraX;
        int deltaY = destY - cameraY;
        if (deltaX != 0) {
            int step = deltaX / 2;
            if (deltaX < 0) {
                if (step > -minScrollStep) {
                    step = -minScrollStep;
                } else if (step < -maxScrollStep) {
                    step = -maxScrollStep;
                }
            } else if (step < minScrollStep) {
                step = minScrollStep;
            } else if (step > maxScrollStep) {
                step = maxScrollStep;
            }
            cameraX += step;
            cameraSettled = false;
        }
        if (deltaY != 0) {
            int step = deltaY / 2;
            if (deltaY < 0) {
                if (step > -minScrollStep) {
                    step = -minScrollStep;
                } else if (step < -maxScrollStep) {
                    step = -maxScrollStep;
                }
            } else if (step < minScrollStep) {
                step = minScrollStep;
            } else if (step > maxScrollStep) {
                step = maxScrollStep;
            }
            cameraY += step;
            cameraSettled = false;
        }
    }

    /**
     * Moves the cursor tile and its sprite at once, unlike the eased movement in onTick, and
     * refreshes hoverUnit and the terrain box.
     */
    private void selectTile(int col, int row) {
        cursorCol = col;
        cursorRow = row;
        mapCursor.setOffset(col * 24, row * 24);
        hoverUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
        isRedraw = true;
    }

    /**
     * Draws only the tiles under the viewport. drawX is the partial offset of the first column:
     * with cameraX -30, startCol is 1 and it is drawn at -6. The range overlay is clipped
     * rangeInset pixels in from each side, so it grows as the inset falls.
     */
    private void drawTiles(Graphics g) {
        int startCol = -cameraX / 24;
        int startRow = -cameraY / 24;
        if (startRow < 0) {
            startRow = 0;
        }
        int endCol = (screenWidth - cameraX - 1) / 24;
        int endRow = (screenHeight - cameraY - 1) / 24;
        if (endRow >= mapRowCount) {
            endRow = mapRowCount - 1;
        }
        int drawX = cameraX < 0 ? cameraX % 24 : cameraX;
        int drawY = cameraY < 0 ? cameraY % 24 : cameraY;
        int flashFrame = 0;
        if (attackColors) {
            flashFrame = 1;
        }
        for (int row = startRow; row <= endRow; row++) {
            int px = drawX;
            for (int col = startCol; col <= endCol; col++) {
                byte tile = mapData[col][row];
                mapTiles[tile].draw(g, px, drawY);
                if (rangeShown && moveBuffer[col][row] > 0) {
                    if (rangeInset != 0) {
                        // The whole inset square is below the viewport, so an empty clip hides
                        // this tile's overlay.
                        if (drawY + rangeInset >= screenHeight) {
                            g.setClip(0, 0, 0, 0);
                        } else {
                            g.clipRect(px + rangeInset, drawY + rangeInset,
                                24 - (rangeInset << 1),
                                24 - (rangeInset << 1));
                        }
                    }
                    rangeOverlaySprite.paintFrame(g, flashFrame, px, drawY, 0);
                    if (rangeInset != 0) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                    }
                }
                px += 24;
            }
            drawY += 24;
        }
    }

    private void drawLoading(Graphics g) {
        g.setFont(GameCanvas.smallFont);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(16777215);
        GameCanvas.drawTextAt(g, "加载...", width / 2, (height - GameCanvas.smallFont.getHeight()) / 2, 17);
    }

    /**
     * Mixes each channel from col0 toward col1 by num/den, masking red and green so the carries
     * stay in their own byte. From 0 toward 0xDFE0CA at 8/16 it gives 0x6F7065.
     */
    public static int blendColor(int col0, int col1, int num, int den) {
        if (num == 0) return col0;
        if (num == den) return col1;
        int r0 = col0 & 0xFF0000;
        int g0 = col0 & 0xFF00;
        int b0 = col0 & 0xFF;
        int r = r0 + ((((col1 & 0xFF0000) - r0) * num / den) & 0xFF0000);
        int g = g0 + ((((col1 & 0xFF00) - g0) * num / den) & 0xFF00);
        int b = b0 + (((col1 & 0xFF) - b0) * num / den);
        return r | g | b;
    }

    /**
     * Scales every channel toward black by num/den, for example half of 0xDFE0CA is 0x6F7065.
     */
    private static int scaleColor(int col0, int num, int den) {
        int r = ((col0 & 0xFF0000) * num / den) & 0xFF0000;
        int g = ((col0 & 0xFF00) * num / den) & 0xFF00;
        int blue = ((col0 & 0xFF) * num / den);
        return r | g | blue;
    }

    /**
     * Starts a text screen with an optional picture: style 3 is treated as style 1 here, and the
     * screen returns to the current gameState when it closes. Without a picture the text takes the
     * whole height and starts fully faded in.
     */
    private void startIntro(int introIndex, int dialogState, int dialogCount) throws Exception {
        this.textFadeInStyle = dialogState;
        this.textFadeOutStyle = dialogCount;
        if (this.textFadeInStyle == 3) {
            this.textFadeInStyle = 1;
        }
        if (this.textFadeOutStyle == 3) {
            this.textFadeOutStyle = 1;
        }
        stateAfterText = gameState;
        try {
            introPicture = new Sprite("intro", introIndex);
        } catch (Exception e) {
            // 没有插图时只显示文字
        }
        lineSpace = GameCanvas.italicLineHeight;
        if (introPicture != null) {
            textTop = introPicture.height;
            textFadeStep = 0;
            visibleTextLines = (height - introPicture.height) / lineSpace;
        } else {
            textTop = 0;
            textFadeStep = 16;
            visibleTextLines = height / lineSpace;
        }
        String text = null;
        switch (introIndex) {
            case 0:
                text = "\u7ea3\u738b\u7684\u79cd\u79cd\u66b4\u8650\uff0c\u6700\u7ec8\u5bfc\u81f4\u4ed6\u9677\u4e8e\u4f17\u53db\u4eb2\u79bb\u3001\u6c11\u6028\u6cb8\u817e\u7684\u5b64\u7acb\u5883\u5730\uff0c\u5546\u738b\u671d\u7684\u7edf\u6cbb\u5c8c\u5c8c\u53ef\u5371\u3002\u8fd9\u65f6\u5019\u5728\u897f\u65b9\uff0c\u4e00\u4e2a\u65b0\u5174\u7684\u56fd\u5bb6\u897f\u5468\u6b63\u5728\u5d1b\u8d77\u3002\u65f6\u673a\u6210\u719f\u540e\uff0c\u6b66\u738b\u59ec\u53d1\u5728\u59dc\u5c1a\u7684\u8f85\u4f50\u4e0b\uff0c\u7387\u9886\u5927\u519b\u8ba8\u4f10\u3002\u8fd9\u65f6\uff0c\u7ea3\u738b\u5e9f\u9edc\u4e86\u5fe0\u81e3\u5fae\u5b50\u3001\u7b95\u5b50\uff0c\u6740\u4e86\u53d4\u7236\u6bd4\u5e72\uff0c\u6b63\u548c\u59b2\u5df1\u5728\u9e7f\u53f0\u996e\u9152\u4f5c\u4e50\uff0c\u542c\u5230\u6d88\u606f\uff0c\u5306\u5fd9\u628a70\u4e07\u5974\u96b6\u7f16\u6210\u519b\u961f\uff0c\u5f00\u4e0a\u524d\u7ebf\u8fce\u6218\u2026\u2026";
                break;
            case 1:
                text = "\u95fb\u592a\u5e08\u5f81\u4f10\u897f\u5c90\uff0c\u4e91\u4e2d\u5b50\u6390\u6307\u4e00\u7b97\uff0c\u6070\u597d\u662f\u96f7\u9707\u5b50\u4e0b\u5c71\u534f\u52a9\u5468\u671d\u4e4b\u65f6\uff0c\u4e8e\u662f\u4ed6\u53eb\u6765\u96f7\u9707\u5b50\uff0c\u5429\u5490\u4ed6\u4e0b\u5c71\u53bb\u6295\u5954\u6b66\u738b\u59ec\u53d1\uff0c\u534f\u52a9\u5468\u671d\u4f10\u7ea3\u3002\u96f7\u9707\u5b50\u5c0a\u5e08\u547d\u51fa\u6d1e\uff0c\u5c06\u98ce\u96f7\u7fc5\u4e00\u5c55\uff0c\u9877\u523b\u95f4\u5c31\u6765\u5230\u4e86\u897f\u5c90\u2026\u2026";
                break;
            default:
                break;
        }
        // Lines are wrapped to the full width, and the first one starts one line above the bottom
        // edge so it scrolls up into view.
        textLines = wrapText(text, width, GameCanvas.italicFont);
        textScrollY = height - lineSpace;
        firstTextLine = 0;
        textClosing = false;
        game.clearKeys();
        gameState = 3;
    }

    /**
     * Text-only screen with both styles 3, used at the end of the last stage; it also returns to
     * the current gameState when done.
     */
    private void startText(String text) {
        stateAfterText = gameState;
        textLines = wrapText(text, width, GameCanvas.italicFont);
        textFadeStep = 16;
        textClosing = false;
        textFadeInStyle = 3;
        textFadeOutStyle = 3;
        textTop = 0;
        lineSpace = GameCanvas.italicLineHeight;
        visibleTextLines = height / lineSpace;
        textScrollY = height - lineSpace;
        firstTextLine = 0;
        game.clearKeys();
        gameState = 3;
    }

    /**
     * Fades in over 16 steps (40 for style 2), then scrolls up one pixel per tick. When a line
     * passes textTop, textScrollY jumps back a line and firstTextLine moves on, so the text flows
     * without a jump. Key 16, the left soft key or the end of the text starts the fade out.
     */
    private void updateText() {
        if (textClosing) {
            textFadeStep--;
            if (textFadeStep < 0) {
                textFadeStep = 0;
                gameState = stateAfterText;
                introPicture = null;
                textLines = null;
                return;
            }
        } else {
            if ((textFadeInStyle == 2 && textFadeStep < 40)
                    || (textFadeInStyle != 2 && textFadeStep < 16)) {
                textFadeStep++;
            } else {
                textScrollY--;
                if (textScrollY < textTop) {
                    textScrollY = textTop + lineSpace;
                    firstTextLine++;
                }
            }
            if (game.isKeyHeld(16) || firstTextLine >= textLines.length || game.isKeyHeld(LEFT_SOFT_KEY)) {
                textClosing = true;
                // With no picture, text that simply ran out closes on the next tick, because the
                // step falls below 0 at once.
                if (introPicture == null
                        && firstTextLine >= textLines.length) {
                    textFadeStep = 0;
                } else {
                    if (textFadeOutStyle == 2) {
                        textFadeStep = 40;
                    } else {
                        textFadeStep = 16;
                    }
                }
            }
        }
    }

    /**
     * Draws the picture with its current fade, then the visible lines. A line partly behind the
     * top or bottom edge is dimmed in proportion to how much of it shows, and all lines dim
     * together while closing.
     */
    private void drawText(Graphics g) {
        g.setFont(GameCanvas.italicFont);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (introPicture != null) {
            int fadeSteps = 16;
            //背景渐隐渐现
            if (!textClosing
                    && ((textFadeInStyle == 2 && textFadeStep >= 40)
                    || (textFadeInStyle != 2 && textFadeStep >= 16))) {
                introPicture.draw(g, 0, 0);
            } else {
                if ((textFadeOutStyle == 2 && textClosing)
                        || (textFadeInStyle == 2 && !textClosing)) {
                    drawRotatingBar(g, textFadeStep, 40, 0, introPicture, 0, 0, 3);
                } else if ((textFadeOutStyle == 3 && textClosing)
                        || (textFadeInStyle == 3 && !textClosing)) {
                    introPicture.draw(g, 0, 0);
                    // Black overlay whose alpha falls from 255 to 0 as textFadeStep goes from 0 to
                    // 16.
                    int blend = 255 * (fadeSteps - textFadeStep) / fadeSteps << 24;
                    GameCanvas.fillColorRect(g, blend, 0, 0, introPicture.width,
                        introPicture.height);
                } else {
                    introPicture.draw(g, 0, 0);
                    if (textClosing) {
                        if (textFadeOutStyle == 1 && textFadeStep <= fadeSteps) {
                            drawFadeStripes(g, 0, fadeSteps - textFadeStep, fadeSteps, 0, 0, 0, 0, width,
                                    height);
                        }
                    } else {
                        //显示模式
                        if (textFadeInStyle == 0) {
                            //显示从白到透明
                            if (textFadeStep <= fadeSteps) {
                                drawFadeStripes(g, 0xFFFFFF, textFadeStep, fadeSteps, 1, 0, 0, 0,
                                        width, height);
                            }
                        } else if (textFadeInStyle == 1) {
                            //显示从黑到透明
                            if (textFadeStep <= fadeSteps) {
                                drawFadeStripes(g, 0, textFadeStep, fadeSteps, 1, 0, 0, 0, width,
                                        introPicture.height);
                            }
                        }
                    }
                }
            }
        }
        g.setClip(0, 0, width, height);
        int textFade = textFadeStep;
        if (textClosing && textFadeOutStyle == 2) {
            // A style 2 close runs 40 steps, so the text starts dimming only in its last 16.
            textFade -= 24;
            if (textFade < 0) textFade = 0;
        }
        int drawY = textScrollY;
        for (int i = firstTextLine;
             i < firstTextLine + visibleTextLines && i < textLines.length && drawY < height - lineSpace;
             i++, drawY += lineSpace) {
            int visibleHeight = lineSpace;
            if (drawY < textTop + lineSpace) {
                visibleHeight = drawY - textTop;
            } else if (drawY + lineSpace > height - lineSpace) {
                visibleHeight = height - lineSpace - drawY;
            }
            int color = 0xDFE0CA;
            if (visibleHeight < lineSpace) {
                color = scaleColor(color, visibleHeight, lineSpace);
            }
            if (textClosing) {
                color = blendColor(0, color, textFade, 16);
            }
            g.setColor(color);
            GameCanvas.drawTextAt(g, textLines[i], halfWidth, drawY + 3, 17);
        }
        if (!textClosing) {
            drawSoftKey(g, LEFT_SOFT_KEY, 2, height);
        }
    }

    private void drawBackdrop(Graphics g) {
        switch (dialogType) {
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                break;
            default:
                break;
        }
    }

    private void drawMusicPrompt(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(16777215);
        GameCanvas.drawTextAt(g, "是否开启音乐", width >> 1, height >> 1, 17);
        GameCanvas.drawTextAt(g, "是", 10, height, 36);
        GameCanvas.drawTextAt(g, "否", width - 10, height, 40);
    }

    /**
     * Draws in layers: the loading bar, text screen, music prompt, loading and fade screens take
     * the whole frame and return early. Otherwise it draws tiles, units, health bars, the move
     * path, the selected unit on top, the cursor, effects, the bottom panel, the terrain box and
     * the attack comparison, then the soft keys and the fade stripes.
     */
    public final void paint(Graphics g) {
        if (gameState == 4) {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.setFont(GameCanvas.smallFont);
            g.setColor(0);
            g.drawString("加载", width / 2, (height / 2) - 1, 33);
            int h = height / 18;
            if (h < 12) {
                h = 12;
            }
            int y = (height / 2) + 1;
            g.setColor(13553358);
            MenuWidget.fillRoundRect(g, 1, y, width - 2, h);
            g.setColor(2370117);
            // The bar fills percent of its inner width: 50 percent on a 176-pixel screen gives 85
            // pixels.
            MenuWidget.fillRoundRect(g, 2, y + 2,
                (percent * (width - 6)) / 100, h - 4);
            return;
        }
        if (gameState == 3) {
            drawText(g);
            return;
        }
        if (gameState == 20) {
            drawMusicPrompt(g);
            return;
        }
        if (isLoading) {
            drawLoading(g);
            return;
        }
        if (battleFadeActive) {
            if (battleFadeStep >= 16) {
                if (phase == 11 || phase == 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    return;
                }
                drawLoading(g);
            } else {
                // The black stripes cover the map over 16 steps before the loading screen takes
                // over.
                drawFadeStripes(g, 0, battleFadeStep, 16, 0, 0, 0, 0, width, height);
            }
            return;
        }
        if (gameState == 0) {
            drawBackdrop(g);
        } else if (phase == 14) {
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        } else if (phase == 10 && battleExitState >= 1) {
            drawLoading(g);
        } else if (phase != 11 || battleFadeActive) {
            g.setClip(0, 0, screenWidth, screenHeight);//限定绘制范围
            if (mapPixelWidth < screenWidth || mapHeight < screenHeight) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);//以黑色填充
            }
            if (timerActive) {
                // While the timer runs the map is shifted by a random offset each frame to shake
                // it.
                int x = GameCanvas.nextRandom() % 10;
                int y = GameCanvas.nextRandom() % 4;
                g.translate(x, y);//移动坐标系
                drawTiles(g);
                g.translate(-x, -y);
            } else {
                drawTiles(g);
            }
            int n = unitList.size();
            for (int i = 0; i < n; i++) {//画单位
                Unit u = (Unit) unitList.elementAt(i);
                // The selected unit is skipped here and drawn last, so it stays above the others
                // and the path.
                if (u.actionState != 3 && u != selectedUnit) u.paint(g, cameraX, cameraY);
            }
            n = unitList.size();
            for (int i = 0; i < n; i++) {//画血条
                ((Unit) unitList.elementAt(i)).drawHealth(g, cameraX, cameraY);
            }
            //画选中单位的移动路线
            if (movePath != null) {
                g.setColor(14745682);
                // Each path cell draws half-segments toward the cells before and after it: with
                // pathWidth 6 the length is 13 and the far one starts 11 pixels in, so halves meet
                // at the centre with a small overlap.
                int segmentLength = 12 + (pathWidth / 4);
                int farStart = 24 - segmentLength;
                int pathLength = movePath.size();
                for (int i = 0; i < pathLength; i++) {
                    short[] next;
                    short[] prev;
                    short[] cell = (short[]) movePath.elementAt(i);
                    int x = cell[0] * 24 + cameraX;
                    int y = cell[1] * 24 + cameraY;
                    int cx = x + 12, cy = y + 12;
                    if (i != 0) {
                        prev = (short[]) movePath.elementAt(i - 1);
                        if (prev[0] == cell[0] + 1) {
                            g.fillRect(x + farStart, cy - pathHalfWidth, segmentLength, pathWidth);
                        } else if (prev[0] == cell[0] - 1) {
                            g.fillRect(x, cy - pathHalfWidth, segmentLength, pathWidth);
                        } else if (prev[1] == cell[1] + 1) {
                            g.fillRect(cx - pathHalfWidth, y + farStart, pathWidth, segmentLength);
                        } else if (prev[1] == cell[1] - 1) {
                            g.fillRect(cx - pathHalfWidth, y, pathWidth, segmentLength);
                        }
                    }
                    if (i == pathLength - 1) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        pathEndSprite.paintCurrent(g, cx, cy, 3);
                    } else {
                        next = (short[]) movePath.elementAt(i + 1);
                        if (next[0] == cell[0] + 1) {
                            g.fillRect(x + farStart, cy - pathHalfWidth, segmentLength, pathWidth);
                        } else if (next[0] == cell[0] - 1) {
                            g.fillRect(x, cy - pathHalfWidth, segmentLength, pathWidth);
                        } else if (next[1] == cell[1] + 1) {
                            g.fillRect(cx - pathHalfWidth, y + farStart, pathWidth, segmentLength);
                        } else if (next[1] == cell[1] - 1) {
                            g.fillRect(cx - pathHalfWidth, y, pathWidth, segmentLength);
                        }
                    }
                }
            }
            if (selectedUnit != null) {
                selectedUnit.paint(g, cameraX, cameraY);
                selectedUnit.drawHealth(g, cameraX, cameraY);
            }
            if (cursorAnimating) {
                mapCursor.paintCurrent(g, cameraX + 12, cameraY + 12, 3);
            }
            //游戏界面的特效
            n = effectList.size();
            for (int i = 0; i < n; i++) {
                AnimatedUnit effect = (AnimatedUnit) effectList.elementAt(i);
                effect.paint(g, cameraX, cameraY + effect.bounce);
            }
            g.setClip(0, 0, width, height);
            int panelTop = height - PANEL_HEIGHT;
            if (bottomBarSlide > 0) {
                MenuWidget.drawPanel(g, 0, panelTop, screenWidth, PANEL_HEIGHT, 14);
                g.setClip(0, 0, width, height);
            }
            int pad = (PANEL_HEIGHT - 24) >> 1;
            int boxSize = 24 + pad * 2;
            int boxX = width - boxSize;
            int top = panelTop + bottomBarSlide;
            // The gold panel is repainted only when dirty, with side colours; a computer side's
            // gold shows as dashes.
            if (dirty) {
                dirty = false;
                MenuWidget.drawBorderedPanel(g, 0, top, boxX + 1, PANEL_HEIGHT, 0, 5779975,
                        palette[colorIndices[currentPlayer]], bottomBarSlide, PANEL_HEIGHT);
                int textY = height - PANEL_HEIGHT / 2 + bottomBarSlide;
                int goldX = 10;
                if (screenWidth <= 120) {
                    goldX = 4;
                }
                goldSprite.paintFrame(g, 1, goldX, textY, 6);
                int textX = goldX + (goldSprite.cellWidth + 1);
                if (humanControlled[currentPlayer] == 1) {
                    GameCanvas.drawText(g, "" + sideGold[currentPlayer], textX, textY, 1, 6);
                } else {
                    GameCanvas.drawText(g, "- - -", textX, textY, 1, 6);
                }
                g.setClip(0, 0, width, height);
            }
            Unit unitAtCursor;
            // When the bottom panel has padding, the name of the unit under the cursor goes in a
            // frame above it, coloured by its side.
            if (cursorAnimating && pad > 0 && (unitAtCursor = findUnitAt(cursorCol, cursorRow, (byte) 0)) != null) {
                if (pad > 0) {
                    //上屏单位名字框
                    drawFrame(g, boxX - boxSize - 18, top - PANEL_HEIGHT - 2, boxSize * 2 + 20, PANEL_HEIGHT);
                }
                g.setColor(palette[colorIndices[unitAtCursor.team]]);
                GameCanvas.drawTextAt(g, unitAtCursor.name, boxX - 5, top - PANEL_HEIGHT + 4, 17);
            }
            // The terrain box shows the tile under the cursor and its terrain defence, and is
            // redrawn only when isRedraw is set.
            if (isRedraw) {
                isRedraw = false;
                if (pad > 0) {
                    //地形框
                    drawFrame(g, boxX, top, boxSize, PANEL_HEIGHT);
                }
                int tileX = boxX + pad;
                int tileY = top + pad;
                mapTiles[mapData[cursorCol][cursorRow]]
                        .draw(g, tileX, tileY);

                GameCanvas.drawText(g,
                        "."
                                + TERRAIN_DEFENSE[getTileType(
                                cursorCol, cursorRow)],
                        tileX + 24, tileY + 24, 0, 40);
                if (pad == 0) {
                    g.setColor(0);
                    g.drawRect(tileX, tileY, 24, 24);
                }
            }
            // Targets in actionState 4 get no comparison; the box goes to the bottom when the
            // cursor row's pixel offset is in the upper half of the viewport height.
            if (phase == 6 && attackTargets[attackTargetIndex].actionState != 4) {
                int comparisonY = 0;
                if (cursorRow * 24 <= screenHeight / 2 - 24) {
                    comparisonY = screenHeight - compareBoxSprite.cellHeight - dialogY + 2;
                }
                drawUnitComparison(g, selectedUnit,
                        attackTargets[attackTargetIndex], comparisonY);
            }
        } else {
            String s = "游戏结束";
            g.setClip(0, 0, width, height);
            g.setFont(GameCanvas.smallFont);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            if (resultType == 0) {
                g.setColor(16777215);
                int y = halfHeight - GameCanvas.smallFont.getHeight() / 2;
                GameCanvas.drawTextAt(g, s, halfWidth, y, 17);
            }
        }
        if (isCurrentGame()) {
            if (canCancel) {
                drawSoftKey(g, RIGHT_SOFT_KEY, 1, screenHeight);
            }
            if (canConfirm) {
                drawSoftKey(g, LEFT_SOFT_KEY, 0, screenHeight);
            }
            // Shows the menu soft key in battle when it is the computer's turn or when idle, but
            // never on the game-over screen.
            if (gameState == 1 && (humanControlled[currentPlayer] == 0 || phase == 0) && phase != 11) {
                drawSoftKey(g, LEFT_SOFT_KEY, 3, screenHeight);
            }
        }
        if (fadingOut || fadeIn) {
            drawFadeStripes(g, 0, fadeStep, 16, fadingOut ? 0 : 1, 0, 0, 0, width, height);
        }
    }

    //画带边框的面板
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(4344163);
        g.fillRect(x, y, w, h);
        g.setColor(16115637);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(4344163);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
    }

   /**
    * Two-row table, attacker then defender, with three columns: attack range, armor and level.
    * Column widths depend on screen width, and an arrow marks a positive or negative matchup
    * bonus.
    */
   private void drawUnitComparison(Graphics graphics, Unit first, Unit second, int top) {
      int barHeight = this.bottomGap - 2;
      graphics.setColor(5779975);
      graphics.fillRect(0, top, this.screenWidth, barHeight);
      graphics.setColor(0);
      graphics.fillRect(0, barHeight + top, this.screenWidth, 2);
      int x = 0;
      int rowHeight;
      int iconY = (rowHeight = barHeight / 2) + top;

      for(int column = 0; column < 3; ++column) {
         this.hudSprite.paintFrame(graphics, column, x + 1, iconY, 6);
         int cellX = x + (this.hudSprite.cellWidth + 2);
         int cellY = top + 1;
         int cellWidth;
         if (column == 0) {
            if (this.width <= 120) {
               cellWidth = 54;
            } else if (this.width <= 132) {
               cellWidth = 56;
            } else {
               cellWidth = 61 * this.screenWidth / 176;
            }
         } else if (column == 1) {
            if (this.width <= 120) {
               cellWidth = 25;
            } else if (this.width <= 132) {
               cellWidth = 28;
            } else {
               cellWidth = 47 * this.screenWidth / 176;
            }
         } else {
            cellWidth = this.screenWidth - cellX;
         }

         for(int row = 0; row < 2; ++row) {
            Unit unit;
            Unit opponent;
            if (row == 0) {
               unit = first;
               opponent = second;
            } else {
               unit = second;
               opponent = first;
            }

            int cellHeight = barHeight / 2 - 2;
            graphics.setColor(1312768);
            graphics.fillRect(cellX, cellY, cellWidth, cellHeight);
            int textX = cellX + 1;
            if (column == 0 || this.width > 132) {
               graphics.setColor(palette[this.colorIndices[unit.team]]);
               graphics.fillRect(textX, cellY + 1, 3, cellHeight - 2);
               textX += 4;
            }

            int bonus = 0;
            String text;
            if (column == 0) {
               // the second unit only shows attack values if it can strike back
               if (row == 0 || second.canMeleeAttack(first.gridX, first.gridY)) {
                  bonus = unit.getAttackBonus(opponent);
                  String attackText = "" + (unit.minAttack + bonus);
                  text = attackText + "-" + (unit.maxAttack + bonus);
               } else {
                  text = "0-0";
               }
            } else if (column == 1) {
               bonus = unit.getDefenseBonus(opponent);
               text = "" + (unit.armor + bonus);
            } else {
               text = "" + unit.level;
            }

            GameCanvas.drawGlyphs(graphics, text, textX, cellY + 1, 0);
            if (bonus > 0) {
               this.arrowIconSprite.paintFrame(graphics, 0, textX + 1 + GameCanvas.glyphTextWidth((byte)0, text), cellY + cellHeight / 2, 6);
            } else if (bonus < 0) {
               this.arrowIconSprite.paintFrame(graphics, 1, textX + 1 + GameCanvas.glyphTextWidth((byte)0, text), cellY + cellHeight / 2, 6);
            }

            cellY += rowHeight;
         }

         x = cellX + cellWidth;
      }

   }

   /**
    * Anchors 36 and 40 are the MIDP BOTTOM|LEFT and BOTTOM|RIGHT, so the keys sit in the bottom
    * corners at y.
    */
   public final void drawSoftKey(Graphics graphics, int align, int frame, int y) {
      int x = 0;
      int anchor = 0;
      if (align == LEFT_SOFT_KEY) {
         anchor = 36;
      } else if (align == RIGHT_SOFT_KEY) {
         x = this.width;
         anchor = 40;
      }

      this.bottomBar.paintFrame(graphics, frame, x, y, anchor);
   }

   /**
    * A walking unit (actionState 1) counts at its target tile. Mode 0 finds units in play, mode 1
    * only out-of-play units (actionState 3), and the first match in unitList wins.
    */
   public final Unit findUnitAt(int x, int y, byte mode) {
      Unit found = null;
      int size = this.unitList.size();

      for(int index = 0; index < size; ++index) {
         Unit unit;
         int unitX;
         int unitY;
         if ((unit = (Unit)this.unitList.elementAt(index)).actionState == 1) {
            unitX = unit.targetX;
            unitY = unit.targetY;
         } else {
            unitX = unit.gridX;
            unitY = unit.gridY;
         }

         if (x == unitX && y == unitY) {
            if (mode == 0) {
               if (unit.actionState != 3) {
                  found = unit;
                  break;
               }
            } else if (mode == 1 && unit.actionState == 3) {
               found = unit;
               break;
            }
         }
      }

      return found;
   }

   public final byte getTileType(int x, int y) {
      return this.terrainTypes[this.mapData[x][y]];
   }

   /**
    * Starts the phase 8 slide, which calls startTurn once the panel is fully out.
    */
   private void resetTurnState() {
      this.turnBannerShown = 0;
      this.bottomBarSlide = 0;
      this.phase = 8;
      this.phaseStartTime = this.clock;
   }

   /**
    * Hands the turn on: stores the outgoing side's cursor, counts the turn, advances currentPlayer
    * and refreshes units and income for the new side.
    */
   private void startTurn() {
      this.leaderPositions[this.currentPlayer][0] = (byte)this.cursorCol;
      this.leaderPositions[this.currentPlayer][1] = (byte)this.cursorRow;
      ++this.turnNumber;
      this.currentPlayer = (byte)((this.currentPlayer + 1) % this.playerCount);

      Unit unit;
      for(int index = this.unitList.size() - 1; index >= 0; --index) {
         // Out-of-play units count down and are removed at 0, except type 9; all others become
         // ready, lose status 1 if the side in stunnedBy is about to play, and, if they belong to
         // the new side, lose status 2.
         if ((unit = (Unit)this.unitList.elementAt(index)).actionState == 3) {
            if (unit.type != 9 && --unit.turnsUntilRemoved <= 0) {
               unit.remove();
            }
         } else {
            unit.actionState = 0;
            if ((unit.statusFlags & 1) != 0 && unit.stunnedBy == this.currentPlayer) {
               unit.removeStatus((byte) 1);
            }

            if (unit.team == this.currentPlayer) {
               unit.removeStatus((byte) 2);
            }

            unit.committedStrength = 0;
         }
      }

      this.turnIncome = 0;

      // owned buildings pay income at the start of the turn
      for(int x = 0; x < this.mapData.length; ++x) {
         for(int y = 0; y < this.mapData[x].length; ++y) {
            if (this.isOwnedBySide(x, y, this.currentPlayer)) {
               if (this.getTileType(x, y) == 8) {
                  this.turnIncome += 30;
               } else if (this.getTileType(x, y) == 9) {
                  this.turnIncome += 50;
               }
            }
         }
      }

      this.sideGold[this.currentPlayer] += this.turnIncome;

      for(int index = 0; index < this.spawnPoints.length; ++index) {
         this.buildingCommitment[index] = 0;
      }

      if (this.humanControlled[this.currentPlayer] == 1) {
         this.selectTile(this.leaderPositions[this.currentPlayer][0], this.leaderPositions[this.currentPlayer][1]);
      }

      this.needsRedraw = true;
      this.dirty = true;
      if (this.humanControlled[this.currentPlayer] == 0) {
         this.sortUnitsByPriority();
      } else {
         Unit.speed = Unit.defaultSpeed;
      }

      // skip sides that have neither units nor key points left
      if (this.countUnits(-1, 0, this.currentPlayer) <= 0 && this.countKeyPointsOwned(this.currentPlayer) == 0) {
         this.startTurn();
      }

   }

   /**
    * Type 0 unit on a type 7 tile that is not a building.
    */
   private boolean isCapturable(Unit unit) {
      return unit.type == 0 && this.getTileType(unit.gridX, unit.gridY) == 7 && this.mapData[unit.gridX][unit.gridY] < this.firstBuildingTile;
   }

   /**
    * Unit types above 2 may take a village or castle that their team does not already own.
    */
   private boolean isCaptureTarget(Unit unit) {
      return unit.type > 2 && (this.getTileType(unit.gridX, unit.gridY) == 9 || this.getTileType(unit.gridX, unit.gridY) == 8) && !this.isOwnedBy(unit.gridX, unit.gridY, this.teamOf[unit.team]);
   }

   private void setTile(byte tile, int x, int y) {
      this.mapData[x][y] = tile;
   }

   /**
    * Keeps the building's look bit while replacing the owner: tile 42 (owner 1) given owner 2
    * becomes 44, and tile 45 given owner 1 becomes 43. Tiles below firstBuildingTile are left
    * alone.
    */
   private void setTileOwner(int x, int y, int owner) {
      if (this.mapData[x][y] >= this.firstBuildingTile) {
         this.setTile((byte)(this.firstBuildingTile + owner * 2 + (this.mapData[x][y] - this.firstBuildingTile) % 2), x, y);
      }

   }

   private int getTileOwner(int x, int y) {
      return this.getOwnerFrom(x, y, this.mapData);
   }

   /**
    * Owner index of a building tile, or -1 for other tiles: 44 gives 2 and 45 also gives 2.
    */
   private int getOwnerFrom(int x, int y, byte[][] map) {
      return map[x][y] >= this.firstBuildingTile ? (map[x][y] - this.firstBuildingTile) / 2 : -1;
   }

   /**
    * Owners -1 and 0 belong to no side; others map through ownerSides, so owner 2 is side 1.
    */
   private int sideOfOwner(int owner) {
      return owner != -1 && owner != 0 ? this.ownerSides[owner] : -1;
   }

   /**
    * Compares teams rather than sides, so a building owned by an ally also counts.
    */
   public final boolean isOwnedBy(int x, int y, int team) {
      int player;
      if ((player = this.sideOfOwner(this.getTileOwner(x, y))) > -1) {
         return team == this.teamOf[player];
      } else {
         return false;
      }
   }

   /**
    * Compares the tile's owner with the side's colour index, so with colour 1 only owner 1 tiles
    * match.
    */
   private boolean isOwnedBySide(int x, int y, int player) {
      return this.getTileOwner(x, y) == this.colorIndices[player];
   }

   private int countKeyPointsOwned(int player) {
      int count = 0;

      for(int index = 0; index < this.keyPointCount; ++index) {
         if (this.isOwnedBySide(this.keyPoints[index][0], this.keyPoints[index][1], player)) {
            ++count;
         }
      }

      return count;
   }

   /**
    * type -1 matches any type, player -1 any side; state -1 matches any unit still in play, while
    * any other state must match exactly.
    */
   private int countUnits(int type, int state, byte player) {
      int count = 0;
      int size = this.unitList.size();

      for(int index = 0; index < size; ++index) {
         Unit unit = (Unit)this.unitList.elementAt(index);
         if ((type == -1 || unit.type == type) && (state == -1 && unit.actionState != 3 || state == unit.actionState) && (player == -1 || unit.team == player)) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Same filter as countUnits, returning the matches in unitList order.
    */
   private Unit[] getUnits(int type, int state, byte player) {
      Vector matches = new Vector();
      int size = this.unitList.size();

      for(int index = 0; index < size; ++index) {
         Unit unit = (Unit)this.unitList.elementAt(index);
         if ((type == -1 || unit.type == type) && (state == -1 && unit.actionState != 3 || state == unit.actionState) && (player == -1 || unit.team == player)) {
            matches.addElement(unit);
         }
      }

      Unit[] result = new Unit[matches.size()];
      matches.copyInto(result);
      return result;
   }

   /**
    * Draws the sprite one line at a time, each shifted along a sine wave: the visible width grows
    * and the sway shrinks as progress rises. With width 176, total 40 and progress 10 the line is
    * 44 pixels wide with up to 33 pixels of sway; getSin is scaled by 1024.
    */
   private static void drawRotatingBar(Graphics graphics, int progress, int total, int orientation, Sprite sprite, int x, int y, int wavePhase) {
      int size;
      int depth;
      if (orientation == 0) {
         size = sprite.width;
         depth = sprite.height;
      } else {
         size = sprite.height;
         depth = sprite.width;
      }

      int halfSize = size / 2;
      int lines = depth;
      int visible = size * progress / total;
      int amplitude = size * (total - progress) / (total * 4);
      int angle = 360 * progress / total;
      int step = 360 * wavePhase / lines;

      // draw the sprite line by line, each line shifted along a sine wave
      for(int line = 0; line < lines; ++line) {
         int offset = amplitude * HelpText.getSin(angle) >> 10;
         if (orientation == 0) {
            graphics.setClip(x + halfSize - (visible >> 1) + offset, y + line, visible, 1);
            sprite.draw(graphics, x + offset, y);
         } else {
            graphics.setClip(x + line, y + halfSize - visible / 2 + offset, 1, visible);
            sprite.draw(graphics, x, y + offset);
         }

         angle += step;
      }

   }

   /**
    * Eight stripes, each starting one step after the one before it, with fadeLength = total - 7 so
    * the last one finishes at total. Alpha follows how much of each stripe is filled. direction 1
    * clears each stripe from its left edge, and sides other than 0 also draw horizontal bands.
    */
   public static void drawFadeStripes(Graphics graphics, int color, int progress, int total, int direction, int sides, int x, int y, int areaWidth, int areaHeight) {
      int stripeWidth = areaWidth >> 3;
      ++stripeWidth;
      int fadeLength = total - 7;

      for(int stripe = 0; stripe < 8; ++stripe) {
         int stripeProgress = progress - stripe;
         if (stripeProgress < 0) {
            stripeProgress = 0;
         }

         int fill;
         if (stripeProgress >= fadeLength) {
            fill = stripeWidth;
         } else {
            fill = stripeWidth * stripeProgress / fadeLength;
         }

         int offset;
         if (direction == 1) {
            offset = stripe * stripeWidth + fill;
            fill = stripeWidth - fill;
         } else {
            offset = stripe * stripeWidth;
         }

         stripeProgress = 255 * fill / stripeWidth;
         GameCanvas.setColor(graphics, stripeProgress << 24 | color);
         if (sides == 0) {
            graphics.fillRect(x + offset, y, fill, areaHeight);
         } else {
            graphics.fillRect(x + offset, y, fill, areaHeight);
            graphics.fillRect(x, y + offset, areaWidth, fill);
         }
      }

   }

   /**
    * Checks the side's cap (type 10 units not counted), the recruit level, that the cost is
    * positive and affordable, and finally Unit.floodFill from the spawn tile; the fill rewrites
    * moveBuffer, so callers must not rely on its old contents.
    */
   private boolean canSpawnUnit(byte type, int x, int y) {
      if (this.unitCap > this.countUnits(-1, -1, this.currentPlayer) - this.countUnits(10, -1, this.currentPlayer) && type <= this.maxRecruitType && Unit.costs[type] <= this.sideGold[this.currentPlayer] && Unit.costs[type] > 0) {
         this.fillGrid(this.moveBuffer, 0);
         return Unit.floodFill(this.moveBuffer, x, y, Unit.moveRange[type], -1, type, this.currentPlayer, true);
      } else {
         return false;
      }
   }

   /**
    * Same as canSpawnUnit for an existing unit, except that type 6 passes the recruit-level test
    * and the cost is not required to be positive.
    */
   private boolean canSpawnUnitOfType(Unit unit, int x, int y) {
      if (this.unitCap > this.countUnits(-1, -1, this.currentPlayer) - this.countUnits(10, -1, this.currentPlayer) && (unit.type <= this.maxRecruitType || unit.type == 6) && unit.cost <= this.sideGold[this.currentPlayer]) {
         this.fillGrid(this.moveBuffer, 0);
         return Unit.floodFill(this.moveBuffer, x, y, Unit.moveRange[unit.type], -1, unit.type, this.currentPlayer, true);
      } else {
         return false;
      }
   }

   /**
    * Builds the move queue of the current side's ready units, lower unitPriority first and, for
    * equal priority, lower health first. Type 3 at 40 health goes before type 3 at 80, and both
    * after type 0. It also resets the AI's building claims and step counters.
    */
   private void sortUnitsByPriority() {
      Unit[] readyUnits = this.getUnits(-1, 0, this.currentPlayer);
      this.moveQueue = new Vector(readyUnits.length);

      // insertion sort by priority, then by remaining health
      for(int index = 0; index < readyUnits.length; ++index) {
         int position;
         for(position = 0; position < index; ++position) {
            Unit queued = (Unit)this.moveQueue.elementAt(position);
            byte queuedPriority = unitPriority[queued.type];
            byte priority;
            if ((priority = unitPriority[readyUnits[index].type]) < queuedPriority || priority == queuedPriority && readyUnits[index].health < queued.health) {
               this.moveQueue.insertElementAt(readyUnits[index], position);
               break;
            }
         }

         if (position == index) {
            this.moveQueue.addElement(readyUnits[index]);
         }
      }

      this.buildingClaimedBy = new Unit[this.spawnPoints.length];
      this.claimDistance = new byte[this.spawnPoints.length];
      Unit.speed = Unit.labelOffsetY;
      this.moveStage = 0;
      this.aiState = 0;
   }

   /**
    * Computer player step, run from onTick; aiState picks the step, and the queue runs one unit at
    * a time until recruiting ends the turn.
    */
   private void updateAi() throws Exception {
      if (this.aiState == 4) {
         // After the walk with nothing to attack: capture if possible, otherwise finish; a
         // captured building other than the planned goal swaps claims, so the goal is freed for
         // its holder.
         if (this.aiAttackTarget == null && this.bestHelper == null) {
            if (this.isCaptureTarget(this.selectedUnit)) {
               int tileIndex = this.findTileIndex(this.selectedUnit.gridX, this.selectedUnit.gridY);
               if (this.goalBuilding != -1 && this.goalBuilding != tileIndex) {
                  this.buildingClaimedBy[this.goalBuilding] = this.buildingClaimedBy[tileIndex];
                  this.buildingClaimedBy[tileIndex] = this.selectedUnit;
               }

               this.setTileOwner(this.selectedUnit.gridX, this.selectedUnit.gridY, this.colorIndices[this.selectedUnit.team]);
               HelpText.game.setScene(createNotice(null, "\u88ab\u5360\u9886!", this.screenHeight, 1000));
               this.phase = 9;
               this.phaseStartTime = this.clock;
            } else if (!this.isCapturable(this.selectedUnit)) {
               this.phase = 0;
            }

            this.selectedUnit.finishAction();
            this.selectedUnit = null;
            this.aiState = 0;
         } else {
            this.aiState = 5;
            this.selectedUnit.markAttackRange(this.moveBuffer, this.selectedUnit.gridX, this.selectedUnit.gridY);
            this.attackColors = true;
            this.canConfirm = true;
            this.aiStepTime = this.clock;
            if (this.aiAttackTarget != null) {
               this.mapCursor.setOrder(frameSequences[1]);
               this.selectTile(this.aiAttackTarget.gridX, this.aiAttackTarget.gridY);
            } else if (this.bestHelper != null) {
               this.selectTile(this.bestHelper.gridX, this.bestHelper.gridY);
            }
         }

         this.aiTurn = true;
      } else {
         if (this.aiState == 5) {
            if (this.clock - this.aiStepTime >= 500L) {
               if (this.aiAttackTarget != null) {
                  this.resolveAction(this.selectedUnit, this.aiAttackTarget);
               } else if (this.bestHelper != null) {
                  this.playHitEffect(this.bestHelper, this.currentPlayer);
                  this.bestHelper = null;
                  this.aiState = 7;
                  this.selectedUnit.finishAction();
               }

               this.canConfirm = false;
               this.attackColors = false;
            }
         } else if (this.aiState == 7) {
            if (this.attacker == null) {
               this.aiState = 0;
               this.phase = 0;
            }
         } else if (this.aiState == 6) {
            if (this.clock - this.aiStepTime >= 1000L) {
               this.aiAttackTarget = null;
               this.aiState = 0;
               this.phase = 0;
            }
         } else {
            if (this.aiState == 2) {
               return;
            }

            // Scripted approach in stages: wait until the camera reaches the unit, pause 100 ms,
            // show the path to (bestX, bestY) after 200 ms, and 200 ms later start the walk and
            // wait in aiState 2 with phase 2.
            if (this.aiState == 3) {
               // scripted leader move: wait for the camera, then walk to the chosen tile
               if (this.moveStage == 0) {
                  if (this.isCameraAtPixel(this.selectedUnit.offsetX + 12, this.selectedUnit.offsetY + 12)) {
                     if (this.gameMode == 0 && this.stage == 7 && this.selectedUnit == this.leaders[1]) {
                        this.followedUnit = null;
                        Unit[] candidates;
                        if ((candidates = this.getUnits(-1, -1, (byte)0)).length > 0) {
                           this.selectUnit(candidates[GameCanvas.randomBelow(candidates.length)]);
                        }

                        this.aiState = 4;
                        return;
                     }

                     this.moveStage = 1;
                     this.aiStepTime = this.clock;
                  }
               } else if (this.moveStage == 1) {
                  if (this.clock - this.aiStepTime >= 100L) {
                     this.canConfirm = true;
                     this.attackColors = false;
                     this.moveStage = 2;
                     this.phase = 1;
                     this.aiStepTime = this.clock;
                  }
               } else if (this.moveStage == 2) {
                  if (this.clock - this.aiStepTime >= 200L) {
                     this.cursorCol = this.bestX;
                     this.cursorRow = this.bestY;
                     this.mapCursor.setOffset(this.bestX * 24, this.bestY * 24);
                     this.movePath = this.selectedUnit.buildPath(this.selectedUnit.gridX, this.selectedUnit.gridY, this.cursorCol, this.cursorRow);
                     this.moveStage = 3;
                     this.aiStepTime = this.clock;
                  }
               } else if (this.moveStage == 3 && this.clock - this.aiStepTime >= 200L) {
                  this.movePath = null;
                  this.selectedUnit.moveTo(this.bestX, this.bestY, true);
                  this.aiState = 2;
                  this.moveStage = 0;
                  this.phase = 2;
               }
            } else if (this.moveQueue.size() == 0) {
               // all units moved: pick the base closest to the enemy and recruit there
               Unit recruited = null;
               int ownedBases = 0;
               byte baseY = 0;
               byte baseX = 0;
               int bestDistance = 6666;

               for(int index = 0; index < this.spawnPoints.length; ++index) {
                  byte pointX = this.spawnPoints[index][0];
                  byte pointY = this.spawnPoints[index][1];
                  if (this.getTileType(pointX, pointY) == 9 && this.isOwnedBySide(pointX, pointY, this.currentPlayer)) {
                     if (ownedBases == 0) {
                        baseX = pointX;
                        baseY = pointY;
                     }

                     ++ownedBases;
                     int enemies = 0;

                     int distance;
                     for(int unitIndex = this.unitList.size() - 1; unitIndex >= 0; --unitIndex) {
                        Unit other;
                        if (this.teamOf[(other = (Unit)this.unitList.elementAt(unitIndex)).team] != this.teamOf[this.currentPlayer] && other.hasTrait((short)16)) {
                           if ((distance = Math.abs(other.gridX - pointX) + Math.abs(other.gridY - pointY)) < bestDistance) {
                              bestDistance = distance;
                              baseX = pointX;
                              baseY = pointY;
                           }

                           ++enemies;
                        }
                     }

                     if (enemies == 0) {
                        for(int otherIndex = 0; otherIndex < this.spawnPoints.length; ++otherIndex) {
                           byte otherX = this.spawnPoints[otherIndex][0];
                           byte otherY = this.spawnPoints[otherIndex][1];
                           if (this.getTileType(otherX, otherY) == 9 && !this.isOwnedBySide(otherX, otherY, this.currentPlayer) && (distance = Math.abs(otherX - pointX) + Math.abs(otherY - pointY)) < bestDistance) {
                              bestDistance = distance;
                              baseX = pointX;
                              baseY = pointY;
                           }
                        }
                     }
                  }
               }

               if (ownedBases > 0) {
                  // Out-of-play units in the side's slots are put back first, at no new unit cost
                  // beyond their own.
                  for(int slot = 0; slot < this.unitCounts[this.currentPlayer]; ++slot) {
                     if (this.unitsBySide[this.currentPlayer][slot] != null && this.unitsBySide[this.currentPlayer][slot].actionState == 3 && this.canSpawnUnitOfType(this.unitsBySide[this.currentPlayer][slot], baseX, baseY)) {
                        recruited = this.placeUnit(this.unitsBySide[this.currentPlayer][slot], baseX, baseY);
                     }
                  }
               }

               if (ownedBases > 0 && recruited == null) {
                  // New units go by these rules: up to two of type 0, then up to two of type 1,
                  // and after that a random type 1 to 13 the side lacks or costing at least 600,
                  // if the side is rich, small or outnumbered.
                  if (this.countUnits(0, -1, this.currentPlayer) < 2 && this.canSpawnUnit((byte)0, baseX, baseY)) {
                     recruited = this.createUnit((byte)0, baseX, baseY);
                  } else if (this.countUnits(1, -1, this.currentPlayer) < 2 && this.canSpawnUnit((byte)1, baseX, baseY)) {
                     recruited = this.createUnit((byte)1, baseX, baseY);
                  } else {
                     int alliedUnits = 0;
                     int enemyUnits = 0;

                     for(byte player = 0; player < this.playerCount; ++player) {
                        if (this.teamOf[player] == this.teamOf[this.currentPlayer]) {
                           alliedUnits += this.countUnits(-1, -1, player);
                        } else {
                           enemyUnits += this.countUnits(-1, -1, player);
                        }
                     }

                     if (this.sideGold[this.currentPlayer] >= 1000 || this.countUnits(-1, -1, this.currentPlayer) < 8 || alliedUnits < enemyUnits) {
                        int choiceCount = 0;
                        byte[] choices = new byte[12];

                        for(byte type = 1; type < 14; ++type) {
                           if ((this.countUnits(type, -1, this.currentPlayer) < 1 || Unit.costs[type] >= 600) && this.canSpawnUnit(type, baseX, baseY)) {
                              choices[choiceCount] = type;
                              ++choiceCount;
                           }
                        }

                        if (choiceCount > 0) {
                           recruited = this.createUnit(choices[Math.abs(GameCanvas.nextRandom()) % choiceCount], baseX, baseY);
                        }
                     }
                  }
               }

               // A recruit gets a plan straight away; without one the turn ends with the phase 8
               // slide.
               if (recruited != null) {
                  this.planAiTurn(recruited);
               } else {
                  this.armyList = null;
                  this.moveQueue = null;
                  this.resetTurnState();
               }
            } else {
               if (this.gameMode == 0 && this.stage == 7 && this.leaders[1].actionState != 2) {
                  Unit leader = this.leaders[1];
                  this.selectedUnit = leader;
                  this.selectTile(leader.gridX, leader.gridY);
                  this.followedUnit = leader;
                  this.aiState = 3;
                  this.moveQueue.removeElement(leader);
                  return;
               }

               // If the last plan was blocked by another ready unit, that unit is planned first,
               // and the blocked one stays in the queue.
               Unit next;
               if ((next = this.fallbackUnit) == null) {
                  next = (Unit)this.moveQueue.elementAt(0);
               }

               this.planAiTurn(next);
               if (this.fallbackUnit == null) {
                  this.moveQueue.removeElement(next);
               }
            }
         }
      }

   }

    /**
     * Chooses the unit's destination and action. It scores goal rows [x, y, threat score,
     * distance, cost] for own units, leaders and spawn points, then picks a goal: a retreat tile,
     * the best row, or the nearest building to claim. It floods distanceMap from the goal and
     * scores every reachable cell with scoreCell, with and without each attack.
     */
    private void planAiTurn(Unit unit) {
        this.selectedUnit = unit;
        this.aiTurn = true;
        fillGrid(moveBuffer, 0);
        this.selectedUnit.floodMoveRange(moveBuffer);
        Unit other = null;
        this.canConfirm = false;
        // units of the current player
        this.armyList = getUnits(-1, -1, this.currentPlayer);
        // one analysis row per unit, per leader and per spawn point
        int row = 0;
        // Rows are ordered army first, then leaders, then spawn points; the bestIdx mapping below
        // depends on this order.
        this.goalCandidates = new int[this.leaders.length + this.armyList.length + this.spawnPoints.length][5];
        // calculate the attack analysis
        this.maxScore = 0;
        int minDist = 10000;
        this.goalX = -1;
        this.goalY = -1;
        this.candidateBuilding = -1;
        this.goalBuilding = -1;
        for (int k = 0; k < this.armyList.length + this.leaders.length; k++) {
            other = null;
            if (k >= this.armyList.length) {
                // leaders
                if ((other = this.leaders[k - this.armyList.length]) != null) {
                    if (other.actionState == 3) {
                        other = null;
                    } else if (this.teamOf[other.team] != this.teamOf[this.currentPlayer] && this.leaders[this.currentPlayer] == null) {
                        // our own leader is gone: target enemy leaders
                        this.goalCandidates[row][2] += other.estimateDamage(other.gridX, other.gridY, null) * 2;
                    } else if (this.turnNumber >= 15 && this.teamOf[other.team] != this.teamOf[this.currentPlayer] && countUnits(-1, -1, other.team) < 4 && countUnits(-1, -1, this.currentPlayer) >= 8) {
                        // attack weak leaders with superior armies
                        this.goalCandidates[row][2] += other.estimateDamage(other.gridX, other.gridY, null) * 2;
                    } else if (other.team != this.currentPlayer) {
                        // skip leaders of other teams
                        other = null;
                    }
                }
            } else if (this.leaders[this.currentPlayer] != null) {
                // our own units, only while our leader is alive
                other = this.armyList[k];
            }
            if (other != null) {
                this.goalCandidates[row][0] = other.gridX;
                this.goalCandidates[row][1] = other.gridY;
                if (other.team == this.currentPlayer) {
                    Unit[] foe = other.collectTargets(other.gridX, other.gridY, 1, 5, (byte) 0);
                    for (int j = 0; j < foe.length; j++) {
                        if (foe[j].actionState != 4) {
                            // skip dead units
                            this.goalCandidates[row][2] += foe[j].estimateDamage(foe[j].gridX, foe[j].gridY, other);
                        }
                    }
                }
                // threatened position: add its costs and its distance
                if (this.goalCandidates[row][2] > 0) {
                    this.goalCandidates[row][4] += other.estimateDamage(other.gridX, other.gridY, null);
                    this.goalCandidates[row][4] += other.committedStrength;
                    if (this.goalCandidates[row][2] > this.maxScore) {
                        this.maxScore = this.goalCandidates[row][2];
                    }
                    // distance from the selected unit, at least 1
                    this.goalCandidates[row][3] = Math.abs(other.gridX - this.selectedUnit.gridX) + Math.abs(other.gridY - this.selectedUnit.gridY);
                    if (this.goalCandidates[row][3] < 1) {
                        this.goalCandidates[row][3] = 1;
                    }
                    if (this.goalCandidates[row][3] < minDist) {
                        minDist = this.goalCandidates[row][3];
                    }
                } else {
                    // will be skipped later
                    this.goalCandidates[row][2] = -6666;
                }
            } else {
                this.goalCandidates[row][2] = -6666;
            }
            row++;
        }
        // add spawn points
        int nearestSpawnDist = 666;
        int bestDist = 666;
        int nearestSpawn = -1;
        int bestIndex = -1;
        for (int s = 0; s < this.spawnPoints.length; s++) {
            byte x = this.spawnPoints[s][0];
            byte spawnY = this.spawnPoints[s][1];
            byte terrain = getTileType(x, spawnY);
            boolean isOwned = isOwnedBySide(x, spawnY, this.selectedUnit.team);
            this.goalCandidates[row][2] = -6666;
            // Only spawn points owned by the unit's side or already claimed are scored as goals.
            if ((isOwned || this.buildingClaimedBy[s] != null)) {
                Unit[] foes = this.selectedUnit.collectTargets(x, spawnY, 1, 5, (byte) 0);
                this.goalCandidates[row][0] = x;
                this.goalCandidates[row][1] = spawnY;
                this.goalCandidates[row][2] = 0;
                // add estimated damage
                for (int k = 0; k < foes.length; k++) {
                    if (foes[k].actionState != 4) {
                        if (this.buildingClaimedBy[s] != null && !isOwned) {
                            this.goalCandidates[row][2] += foes[k].estimateDamage(foes[k].gridX, foes[k].gridY, null);
                        } else if (terrain == 8 && foes[k].hasTrait((short) 8) || terrain == 9 && foes[k].hasTrait((short) 16)) {
                            this.goalCandidates[row][2] += foes[k].estimateDamage(foes[k].gridX, foes[k].gridY, null);
                        }
                    }
                }
                // nothing scored at this spawn point
                if (this.goalCandidates[row][2] == 0) {
                    // A claimed but not yet owned point with no threats still gets score 100, but
                    // with cost 2000 it rarely wins.
                    if (this.buildingClaimedBy[s] != null && !isOwned) {
                        this.goalCandidates[row][2] = 100;
                        this.goalCandidates[row][4] += 2000;
                    } else {
                        this.goalCandidates[row][2] = -6666;
                    }
                }
                if (this.goalCandidates[row][2] != -6666) {
                    this.goalCandidates[row][4] += this.buildingCommitment[s];
                    if (this.goalCandidates[row][2] > this.maxScore) {
                        this.maxScore = this.goalCandidates[row][2];
                    }
                    // distance from the selected unit, at least 1
                    this.goalCandidates[row][3] = Math.abs(x - this.selectedUnit.gridX) + Math.abs(spawnY - this.selectedUnit.gridY);
                    if (this.goalCandidates[row][3] < 1) {
                        this.goalCandidates[row][3] = 1;
                    }
                    if (this.goalCandidates[row][3] < minDist) {
                        minDist = this.goalCandidates[row][3];
                    }
                }
            }
            // track the nearest owned free spawn point and the nearest claimable one
            if (isOwnedBy(x, spawnY, this.teamOf[this.selectedUnit.team])) {
                Unit stacked = findUnitAt(x, spawnY, (byte) 0);
                if (((stacked == null) || (stacked.team == this.selectedUnit.team))) {
                    int dist = 0;
                    if ((dist = Math.abs(x - this.selectedUnit.gridX) + Math.abs(spawnY - this.selectedUnit.gridY)) < bestDist) {
                        bestIndex = s;
                        bestDist = dist;
                    }
                }
            } else if ((this.buildingClaimedBy[s] == null || this.buildingClaimedBy[s] == this.selectedUnit) && ((terrain == 8 && this.selectedUnit.type > 3) || (terrain == 9 && this.selectedUnit.type > 3))) {
                int dist = 0;
                if ((dist = Math.abs(x - this.selectedUnit.gridX) + Math.abs(spawnY - this.selectedUnit.gridY)) < nearestSpawnDist) {
                    nearestSpawn = s;
                    nearestSpawnDist = dist;
                }
                Unit stacked = findUnitAt(x, spawnY, (byte) 0);
                if (dist < bestDist && moveBuffer[x][spawnY] > 0 && ((stacked == null) || (stacked.team == this.selectedUnit.team))) {
                    bestIndex = s;
                    bestDist = dist;
                }
            }
            row++;
        }
        // a weak unit retreats to the chosen spawn point, else the analysis decides
        if (this.selectedUnit.health < 50 && bestIndex != -1) {
            if (bestIndex == nearestSpawn) {
                this.goalBuilding = nearestSpawn;
            }
            this.buildingClaimedBy[bestIndex] = this.selectedUnit;
            this.goalX = this.spawnPoints[bestIndex][0];
            this.goalY = this.spawnPoints[bestIndex][1];
            fillGrid(this.distanceMap, 0);
            Unit.floodFill(this.distanceMap, this.goalX, this.goalY, 10, -1, this.selectedUnit.type, this.currentPlayer, false);
        } else if (this.leaders[this.currentPlayer] == null || nearestSpawn == -1 || (!this.selectedUnit.hasTrait((short) 16) && !this.selectedUnit.hasTrait((short) 8))) {
            // pick the row with the best score
            int bestIdx = -1;
            int bestValue = -6666;
            for (int r = 0; r < row; r++) {
                if (this.goalCandidates[r][2] > -6666) {
                    if (this.goalCandidates[r][2] > 0) {
                        // Closer rows count more: score 120 at distance 4 with minDist 2 and cost
                        // 30 gives 120 * 2 / 4 - 30 = 30.
                        this.goalCandidates[r][2] = this.goalCandidates[r][2] * minDist / this.goalCandidates[r][3];
                    }
                    this.goalCandidates[r][2] -= this.goalCandidates[r][4];
                    if (this.goalCandidates[r][2] > bestValue) {
                        bestValue = this.goalCandidates[r][2];
                        bestIdx = r;
                    }
                }
            }
            // The unit's estimated damage is added to the chosen row's commitment, so later units
            // are less drawn to the same goal.
            if (bestIdx != -1) {
                int estimated = 0;
                estimated = this.selectedUnit.estimateDamage(this.selectedUnit.gridX, this.selectedUnit.gridY, null);
                if (bestIdx < this.armyList.length) {
                    this.armyList[bestIdx].committedStrength += estimated;
                } else if (bestIdx < this.leaders.length + this.armyList.length) {
                    this.leaders[bestIdx - this.armyList.length].committedStrength += estimated;
                } else {
                    this.candidateBuilding = bestIdx - this.leaders.length - this.armyList.length;
                    this.buildingCommitment[this.candidateBuilding] += estimated;
                }
                this.goalX = this.goalCandidates[bestIdx][0];
                this.goalY = this.goalCandidates[bestIdx][1];
                fillGrid(this.distanceMap, 0);
                Unit.floodFill(this.distanceMap, this.goalX, this.goalY, 10, -1, this.selectedUnit.type, this.currentPlayer, false);
            }
        } else {
            // flagged unit heads for the nearest claimable spawn point
            this.goalBuilding = nearestSpawn;
            this.buildingClaimedBy[nearestSpawn] = this.selectedUnit;
            this.goalX = this.spawnPoints[nearestSpawn][0];
            this.goalY = this.spawnPoints[nearestSpawn][1];
            fillGrid(this.distanceMap, 0);
            Unit.floodFill(this.distanceMap, this.goalX, this.goalY, 10, -1, this.selectedUnit.type, this.currentPlayer, false);
        }
        // now evaluate all the moves to find the best spot...
        int bestScore = -10000;
        int columnCount = this.moveBuffer.length;
        for (int x = 0; x < columnCount; x++) {
            int rowCount = this.moveBuffer[x].length;
            for (int y = 0; y < rowCount; y++) {
                other = null;
                Unit stacked = null;
                // skip if unreachable or stacked with another unit (unless it's a waiting unit of our team)
                if (this.moveBuffer[x][y] > 0 && (((stacked = findUnitAt(x, y, (byte) 0)) == null) || (stacked == this.selectedUnit) || (this.fallbackUnit == null && stacked.team == this.selectedUnit.team && stacked.actionState == 0))) {
                    // evaluate all available targets
                    if (!this.selectedUnit.hasTrait((short) 512) || (stacked == this.selectedUnit)) {
                        Unit[] opponents = this.selectedUnit.findTargets(x, y, (byte) 0);
                        for (int k = 0; k < opponents.length; k++) {
                            int curScore = 0;
                            if ((curScore = scoreCell(this.selectedUnit, x, y, opponents[k], null)) > bestScore) {
                                this.bestHelper = null;
                                this.aiAttackTarget = opponents[k];
                                bestScore = curScore;
                                this.bestX = x;
                                this.bestY = y;
                            }
                        }
                    }
                    // basic score without attacking...
                    int curScore = 0;
                    if ((curScore = scoreCell(this.selectedUnit, x, y, null, null)) > bestScore) {
                        this.aiAttackTarget = null;
                        this.bestHelper = null;
                        bestScore = curScore;
                        this.bestX = x;
                        this.bestY = y;
                    }
                }
            }
        }
        // claimDistance records how far the chosen cell still is from the goal building, which
        // scoreCell uses to decide whether the claim still holds.
        if (this.goalBuilding != -1) {
            // mark our target destination
            this.claimDistance[this.goalBuilding] = (byte) (10 - this.distanceMap[this.bestX][this.bestY]);
        }
        // When the best cell holds another unit, that unit becomes fallbackUnit and aiState 0
        // plans it next.
        this.fallbackUnit = null;
        if ((other = findUnitAt(this.bestX, this.bestY, (byte) 0)) != null && other != this.selectedUnit) {
            // another unit occupies the chosen cell
            this.fallbackUnit = other;
            this.aiState = 0;
            return;
        }
        // do the actual move (or attack)
        selectTile(this.selectedUnit.gridX, this.selectedUnit.gridY);
        this.followedUnit = this.selectedUnit;
        this.aiState = 3;
    }

    /**
     * Cell value for the AI: goal progress, tiles to take, attack value, terrain defence, healing
     * on owned tiles and a bonus for distance moved, minus a penalty for a point reserved by
     * another ready unit. The opponent argument only feeds the type 3 and 4 bonuses.
     */
    private int scoreCell(Unit unit, int x, int y, Unit target, Unit opponent) {
        int score = 0;
        // calculate proximity score
        if (this.goalBuilding != -1 && this.leaders[unit.team] != null) {
            if (this.goalX != -1) {
                if (this.distanceMap[x][y] > 0) {
                    // inside the flood-filled area around the goal
                    score += 100 + 100 * this.distanceMap[x][y] / 10;
                } else {
                    // progress toward the goal
                    score += 100 * (Math.abs(this.goalX - unit.gridX) + Math.abs(this.goalY - unit.gridY) - (Math.abs(this.goalX - x) + Math.abs(this.goalY - y))) / (Unit.moveRange[unit.type] - 1);
                    if (TERRAIN_MOVE_COST[getTileType(x, y)] <= 1) {
                        score += 20;
                    }
                }
            }
            // On a tile its team does not own, a unit with trait 16 gets 300 for a castle and one
            // with trait 8 gets 200 for a village or tile 27.
            if (target == null && !isOwnedBy(x, y, this.teamOf[unit.team])) {
                // flagged units prefer matching tiles they don't own
                if (unit.hasTrait((short) 16) && getTileType(x, y) == 9) {
                    score += 300;
                } else if (unit.hasTrait((short) 8) && (getTileType(x, y) == 8 || this.mapData[x][y] == 27)) {
                    score += 200;
                }
            }
        }
        // type-specific bonus
        switch (unit.type) {
            case 3:
                if (opponent != null) {
                    score += 100;
                }
                break;
            case 4:
                Unit[] foe = unit.collectTargets(x, y, 1, 2, (byte) 2);
                if (opponent != null) {
                    score += 25 * foe.length;
                }
                break;
        }
        if (target != null) {
            if (target.actionState == 4) {
                int cityOwner = getTileOwner(target.gridX, target.gridY);
                int spotIndex = findTileIndex(target.gridX, target.gridY);
                if (cityOwner != 0 && spotIndex != -1 && this.buildingClaimedBy[spotIndex] == null) {
                    score += unit.estimateDamage(x, y, target) / 2;
                }
            } else {
                // A target that cannot hit back is worth twice the damage; otherwise 1.5 times the
                // damage minus the counter, so 40 dealt and 30 taken scores 30.
                if (!target.canMeleeAttack(x, y)) {
                    // target cannot strike back from here
                    score += 2 * unit.estimateDamage(x, y, target);
                } else {
                    // subtract the counter damage
                    score += 3 * unit.estimateDamage(x, y, target) / 2 - target.estimateDamage(x, y, unit);
                }
                if (target.type == 6) {
                    score += 25;
                } else if (target.type == 11) {
                    score += 100;
                }
            }
        }
        // add terrain importance score
        int terrain = TERRAIN_DEFENSE[getTileType(x, y)];
        score += terrain;
        // wounded units value owned tiles
        if (unit.health < 100 && isOwnedBy(x, y, this.teamOf[unit.team])) {
            score += 100 - unit.health;
        }
        int tileIndex = findTileIndex(x, y);
        if (this.distanceMap[x][y] > 0) {
            // capped closeness to the goal
            int closeness = this.distanceMap[x][y];
            // Closeness inside the goal fill is capped at 10 - moveRange / 2, so move range 4 caps
            // at 8 and gives 50 to 150.
            int cap = 10 - Unit.moveRange[unit.type] / 2;
            if (closeness > cap) {
                closeness = cap;
            }
            score += 50 + 100 * closeness / cap;
        } else if (this.goalX != -1) {
            // give scores according to distance to our goal...
            score += 50 * (Math.abs(this.goalX - unit.gridX) + Math.abs(this.goalY - unit.gridY) - (Math.abs(this.goalX - x) + Math.abs(this.goalY - y))) / (Unit.moveRange[unit.type] - 1);
        }
        // penalty for a spawn point reserved by another waiting unit
        Unit other;
        // A point reserved by another ready unit that is closer than its own move range costs 200.
        if ((tileIndex != -1) && (((other = this.buildingClaimedBy[tileIndex]) != null) && (other != unit) && (other.actionState == 0) && (this.claimDistance[tileIndex] < Unit.moveRange[other.type]))) {
            score -= 200;
        }
        // bonus for the distance moved
        score += 20 * (Math.abs(x - unit.gridX) + Math.abs(y - unit.gridY)) / (Unit.moveRange[unit.type] - 1);
        return score;
    }

    /**
     * Index of the spawn point at (x, y), or -1 if the tile is not a building.
     */
    private int findTileIndex(int x, int y) {
        for (int k = 0; k < this.spawnPoints.length; k++) {
            if (this.spawnPoints[k][0] == x && this.spawnPoints[k][1] == y) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Pauses the script: setDelay(5) skips four passes of updateScript, and the fifth runs the
     * next step.
     */
    private void setDelay(int delay) {
        this.delay = delay;
        this.scriptDelayed = true;
    }

    /**
     * Shows a three-line text panel along the bottom of the screen at once as the scene.
     */
    private MenuWidget createPanel(String text, byte style, byte tone) {
        int align = -1;
        MenuWidget panel = new MenuWidget((byte) 7, 12);
        int panelHeight = GameCanvas.smallLineHeight * 3;
        panel.setText(text, this.width, panelHeight, (byte) align);
        panel.hidden = true;
        panel.layoutAt(0, this.height - panelHeight, 0);
        HelpText.game.setScene(panel);
        return panel;
    }

    /**
     * Centres the notice in areaHeight; timeout is in milliseconds, and the board is its parent so
     * it returns to the map.
     */
    private MenuWidget createNotice(String title, String caption, int areaHeight, int timeout) {
        return createNoticeLines(title, caption, areaHeight, -1, timeout);
    }

    private MenuWidget createNoticeLines(String title, String caption, int areaHeight, int maxHeight, int timeout) {
        MenuWidget button;
        (button = new MenuWidget((byte) 10, 12)).layoutTextBlock(title, caption, this.width, maxHeight);
        button.layoutAt(this.halfWidth, areaHeight / 2, 3);
        button.parent = this;
        button.timeout = timeout;
        return button;
    }

    /**
     * Sets up a stage after loadStage: in mode 0 the panel starts fully out and the black fade
     * starts, then each stage gets its gold, its recruit level and a camera start. Stage 4 also
     * plays intro text 1.
     */
    private void setUpStage() throws Exception {
        if (this.gameMode == 0) {
            this.bottomBarSlide = PANEL_HEIGHT;
            this.bottomBarHeld = true;
            this.autoPlay = false;
            this.stageTitleNotice = createNotice(null, this.mapTitle, this.height, 2000);
            this.stageTitleNotice.layoutAt(this.halfWidth, this.halfHeight, 3);
            this.battleFadeActive = true;
            this.battleFadeAdvancing = true;
            this.battleFadeStep = 0;
        }
        // per-stage setup
        if (this.stage == 0) {
            this.maxRecruitType = 0;
            this.sideGold[0] = 0;
            this.sideGold[1] = 0;
            Unit.speed = 4;
            this.bgm = 2;
            centerOnTile(this.leaders[0].gridX, this.leaders[0].gridY);
            selectTile(this.leaders[0].gridX, this.leaders[0].gridY);
            this.battleFadeActive = false;
            this.aiTurn = false;
            this.scriptStep = 0;
        } else if (this.stage == 1) {
            this.maxRecruitType = 1;
            this.sideGold[0] = 300;
            this.sideGold[1] = 50;
            this.battleFadeActive = false;
            this.aiTurn = false;
            this.scriptStep = 0;
        } else if (this.stage == 2) {
            this.maxRecruitType = 0;
            this.sideGold[0] = 0;
            this.sideGold[1] = 0;
            this.battleFadeActive = false;
            this.aiTurn = false;
            this.scriptStep = 0;
        } else if (this.stage == 3) {
            this.maxRecruitType = 1;
            this.sideGold[0] = 400;
            this.sideGold[1] = 400;
            centerOnTile(this.leaders[0].gridX, this.leaders[0].gridY);
            this.battleFadeActive = false;
            this.aiTurn = false;
            this.scriptStep = 0;
        } else if (this.stage == 4) {
            this.maxRecruitType = 1;
            this.sideGold[0] = 300;
            this.sideGold[1] = 50;
            this.battleFadeActive = false;
            this.aiTurn = false;
            startIntro(1, 3, 3);
            centerOnTile(this.leaders[0].gridX, this.leaders[0].gridY);
            this.scriptStep = 0;
        } else if (this.stage == 5) {
            this.maxRecruitType = 1;
            this.battleFadeActive = false;
            this.sideGold[0] = 600;
            this.sideGold[1] = 0;
            selectTile(this.leaders[0].gridX, this.leaders[0].gridY);
            setTarget(this.leaders[0].gridX, this.leaders[0].gridY);
            this.aiTurn = false;
            this.scriptStep = 0;
        } else if (this.stage == 6) {
            this.maxRecruitType = 1;
            this.battleFadeActive = false;
            this.sideGold[0] = 600;
            this.sideGold[1] = 0;
            selectTile(this.leaders[0].gridX, this.leaders[0].gridY);
            setTarget(this.leaders[0].gridX, this.leaders[0].gridY);
            this.aiTurn = false;
            this.scriptStep = 0;
        }
    }

    /**
     * Stage script, run at the start of every battle tick. It handles the delay, a loss, the wait
     * for the camera to reach its target, and the retreat and empty-side checks, then runs one
     * step of the current stage's script.
     */
    private void updateScript() throws Exception {
        if (delay > 0) {
            delay--;
            if (delay > 0) {
                return;
            }
        }

        // After a loss the first pass switches to phase 11, and later passes do nothing.
        if (this.battleLost) {
            if (scriptStep == 0) {
                retreatStarted = true;
                hintTimer = 0;
                phase = 11;
                phaseStartTime = clock; // 游戏结束 stays 3 s (phase 11 in onTick())
                scriptStep = 1;
            }
            return;
        }

        if (gameState != 1 || scriptStep == -1) {
            return;
        }

        // wait until the camera has reached the target tile
        if (scriptTargetX != -1) {
            if (!isCameraOnTile(scriptTargetX, scriptTargetY)) {
                return;
            }
            scriptTargetX = -1;
            scriptTargetY = -1;
        }

        // On any stage but 5, a player unit out of play on side 0 loses the stage. On stage 5 the
        // stage ends once side 0 has no units in play.
        if (stage != 5) {
            if (phase != 11) {
                // any player unit in status 3 forces a retreat
                int noRetreat = 1;
                for (int i = 0; i < unitCounts[0]; ++i) {
                    if (unitsBySide[0][i].actionState == 3) {
                        noRetreat = 0;
                        break;
                    }
                }
                if (noRetreat == 0) {
                    retreat();
                    return;
                }
            }
        } else if (phase != 11 && countUnits(-1, -1, (byte) 0) == 0) {
            createPanel("\u6211\u4e5f\u4e0d\u7528\u8ffd\u8d76\uff0c\u89c1\u5230\u5e08\u53d4\u548c\u7687\u5144\uff0c\u80af\u5b9a\u8fd8\u4f1a\u9047\u5230\u4ed6\u4eec\uff0c\u6b64\u65f6\u6211\u5e94\u5148\u53bb\u897f\u5c90\u519b\u4e2d\u62a5\u9053\u3002",
                    (byte) 2, (byte) 4);
            setDelay(5);
            endTask();
            return;
        }

        switch (stage) {
        case 0:
            // campaign 1
            switch (scriptStep) {
            case 0:
                scriptStep++;
                break;
            case 1:
                game.setScene(stageTitleNotice);
                setDelay(10);
                scriptStep++;
                break;
            case 2:
                fadeIn = true;
                scriptStep++;
                break;
            case 3:
                scriptStep++;
                break;
            case 4:
                setDelay(15);
                bgm = 12;
                Unit.speed = Unit.defaultSpeed;
                scriptStep++;
                break;
            case 5:
                createPanel(
                        "\u59b2\u5df1\uff0c\u4f60\u8fd9\u5996\u5b7d\uff0c\u8ff7\u60d1\u7ea3\u738b\u6b8b\u5bb3\u767e\u59d3\uff0c\u5feb\u62ff\u547d\u6765\uff01",
                        (byte) 1, (byte) 4);
                setDelay(5);
                scriptStep++;
                break;
            case 6:
                createPanel(
                        "\u54fc\uff0c\u59dc\u5c1a\uff0c\u4f60\u8fd9\u8001\u5934\u5904\u5904\u4e0e\u6211\u4e3a\u654c\uff0c\u4eca\u65e5\u5c31\u8ba9\u4f60\u5c1d\u5c1d\u6211\u7684\u5389\u5bb3\u3002",
                        (byte) 0, (byte) 4);
                setDelay(5);
                scriptStep++;
                break;
            case 7:
                Unit.spawn((byte) 3, (byte) 0, 6, 11).moveTo(6, 9,
                        false);
                Unit.spawn((byte) 0, (byte) 0, 9, 11).moveTo(9, 7,
                        false);
                Unit.spawn((byte) 2, (byte) 0, 7, 11).moveTo(7, 8,
                        false);
                setDelay(15);
                scriptStep++;
                break;
            case 8:
                // setTarget moves scriptStep on itself, so this step does not advance it.
                setTarget(4, 2);
                setDelay(15);
                break;
            case 9:
                Unit.spawn((byte) 3, (byte) 1,
                        4, 0).moveTo(4, 3, false);
                Unit.spawn((byte) 3, (byte) 1,
                        6, 0).moveTo(6, 3, false);
                Unit.spawn((byte) 2, (byte) 1,
                        4, 0).moveTo(4, 2, false);
                setDelay(20);
                scriptStep++;
                break;
            case 10:
                setTarget(leaders[0].gridX, leaders[0].gridY);
                setDelay(15);
                resetScene();
                break;
            case 11:
                // Waits until pendingCount is 0 before showing the first hint.
                if (pendingCount == 0) {
                    pendingHint = 0;
                    scriptStep++;
                }
                break;
            case 12:
                if (currentPlayer == 0 && phase == 1
                        && rangeInset == 0) {
                    pendingHint = 1;
                    scriptStep++;
                }
                break;
            case 13:
                if (currentPlayer == 0 && lastActedUnit != null) {
                    pendingHint = 2;
                    scriptStep++;
                }
                break;
            case 14:
                if (currentPlayer == 0 && lastActedUnit != null) {
                    pendingHint = 3;
                    scriptStep++;
                }
                break;
            case 15:
                // Three or more side 0 units in actionState 2 show hint 4; otherwise turn 1 moves
                // on without it.
                if (countUnits(-1, 2, (byte) 0) >= 3) {
                    pendingHint = 4;
                    scriptStep = 16;
                } else if (turnNumber >= 1) {
                    scriptStep += 1;
                }
                break;
            case 16:
                if (turnNumber >= 2) {
                    pendingHint = 5;
                    scriptStep++;
                }
                break;
            case 17:
                pendingHint = 6;
                scriptStep += 1;
                break;
            case 18:
                if (phase == 1 && currentPlayer == 0) {
                    pendingHint = 7;
                    scriptStep += 1;
                }
                break;
            case 19:
                // Each stage is won when side 1 has no units left; battle and AI stop and, after a
                // delay, endTask shows the end notice.
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(10);
                    scriptStep = 20;
                }
                break;
            case 20:
                endTask();
                break;
            }
            break;
        case 1:
            // campaign 2
            switch (scriptStep) {
            case 0:
                game.setScene(stageTitleNotice);
                setDelay(5);
                scriptStep = 1;
                break;
            case 1:
                fadeIn = true;
                setTarget(leaders[0].gridX,
                        leaders[0].gridY);
                setDelay(15);
                break;
            case 2:
                createPanel(
                        "\u63a2\u5b50\u56de\u62a5\uff0c\u95fb\u4ef2\u5df2\u7ecf\u5e26\u4e09\u5341\u4e07\u7684\u4eba\u9a6c\u5728\u5357\u95e8\u5b89\u8425\u3002",
                        (byte) 6, (byte) 4);
                setDelay(5);
                scriptStep = 3;
                break;
            case 3:
                createPanel(
                        "\u6211\u5728\u671d\u6b4c\u7684\u65f6\u5019\u6ca1\u6709\u89c1\u8fc7\u592a\u5e08\uff0c\u4eca\u5929\u4ed6\u9886\u5175\u6765\u6b64\uff0c\u6211\u8981\u53bb\u4f1a\u4f1a\u4ed6\uff0c\u770b\u4ed6\u519b\u961f\u7eaa\u6cd5\u5982\u4f55\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                scriptStep = 4;
                break;
            case 4:
                scriptStep = 5;
                break;
            case 5:
                resetScene();
                scriptStep = 6;
                break;
            case 6:
                setDelay(5);
                scriptStep = 7;
                break;
            case 7:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(10);
                    scriptStep = 8;
                }
                break;
            case 8:
                endTask();
                break;
            }
            break;
        case 2:;
            // campaign 3
            switch (scriptStep) {
            case 0:
                game.setScene(stageTitleNotice);
                setDelay(5);
                scriptStep = 1;
                break;
            case 1:
                fadeIn = true;
                selectTile(leaders[0].gridX,
                        leaders[0].gridY);
                setDelay(15);
                scriptStep++;
                break;
            case 2:
                createPanel(
                        "\u95fb\u4ef2\u5e26\u5175\u7684\u6c34\u5e73\u679c\u7136\u975e\u540c\u5c0f\u53ef\uff0c\u53ea\u53ef\u60dc\u7ea3\u738b\u65e0\u5fb7\uff0c\u5546\u671d\u7684\u5929\u6570\u5df2\u5230\uff0c\u6211\u4eec\u8981\u8f85\u4f50\u6b66\u738b\u5e73\u5b9a\u653b\u4e0b\u671d\u6b4c\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                scriptStep = 3;
                break;
            case 3:
                createPanel(
                        "\u4e1e\u76f8\u6682\u4e14\u4f11\u606f\u51e0\u65e5\u518d\u4e0e\u4ed6\u4ea4\u6218\uff0c\u5b9a\u80fd\u6218\u80dc\u95fb\u4ef2\uff0c\u5982\u679c\u80fd\u4e58\u80dc\u52ab\u8425\uff0c\u632b\u5176\u524d\u950b\uff0c\u4e00\u5b9a\u53ef\u4ee5\u6218\u80dc\u95fb\u4ef2\u5927\u519b\u3002",
                        (byte) 6, (byte) 4);
                setDelay(5);
                scriptStep = 4;
                break;
            case 4:
                createPanel(
                        "\u4e1e\u76f8\u5728\u6b64\u4f11\u606f\uff0c\u770b\u6211\u5e26\u4eba\u53bb\u4e0e\u4ed6\u4ea4\u6218\u3002",
                        (byte) 3, (byte) 4);
                setDelay(5);
                scriptStep = 5;
                break;
            case 5:
                resetScene();
                setDelay(5);
                scriptStep = 6;
                break;
            case 6:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(10);
                    scriptStep = 7;
                }
                break;
            case 7:
                endTask();
                break;
            }
            break;
        case 3:
            // campaign 4
            switch (scriptStep) {
            case 0:
                setDelay(5);
                scriptStep = 1;
                break;
            case 1:
                game.setScene(stageTitleNotice);
                setDelay(17);
                fadeIn = true;
                scriptStep = 2;
                break;
            case 2:
                createPanel(
                        "\u6211\u519b\u5df2\u7ecf\u4f11\u606f\u4e863\u65e5\uff0c\u4eca\u65e5\u8981\u548c\u95fb\u4ef2\u4e00\u51b3\u96cc\u96c4\uff0c\u54ea\u5412\u3001\u6768\u622c\uff0c\u4f60\u4eec\u4e14\u968f\u6211\u4e00\u540c\u51fa\u6218\u3002",
                        (byte) 1, (byte) 4);
                setDelay(8);
                scriptStep = 3;
                break;
            case 3:
                createPanel("\u662f\uff0c\u5e08\u53d4\u3002", (byte) 3, (byte) 4);
                scriptStep = 4;
                break;
            case 4:
                createPanel("\u662f\uff0c\u5e08\u53d4\u3002", (byte) 6, (byte) 4);
                scriptStep = 5;
                setDelay(5);
                break;
            case 5:
                resetScene();
                setDelay(15);
                scriptStep = 6;
                break;
            case 6:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    setDelay(15);
                    scriptStep = 7;
                    battleActive = false;
                }
                break;
            case 7:
                endTask();
                break;
            }
            break;
        case 4:
            // campaign 5
            switch (scriptStep) {
            case 0:
                setDelay(5);
                scriptStep = 1;
                break;
            case 1:
                game.setScene(stageTitleNotice);
                fadeIn = true;
                setDelay(10);
                scriptStep = 2;
                break;
            case 2:
                setDelay(15);
                scriptStep = 3;
                break;
            case 3:
                createPanel(
                        "\u4eca\u65e5\u65d7\u5f00\u5f97\u80dc\uff0c\u6211\u4eec\u5fc5\u987b\u4e58\u80dc\u8ffd\u51fb\uff0c\u4e0d\u80fd\u7ed9\u95fb\u592a\u5e08\u4e00\u70b9\u673a\u4f1a\uff0c\u6768\u622c\uff0c\u4f60\u5e26\u4eba\u53bb\u5c06\u95fb\u4ef2\u519b\u961f\u7684\u884c\u7cae\u70e7\u6bc1\uff0c\u6211\u4eec\u4ece\u524d\u9762\u4f6f\u653b\uff0c\u5fc5\u80fd\u5f97\u624b\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                scriptStep = 4;
                break;
            case 4:
                createPanel("\u672b\u5c06\u8fd9\u5c31\u5e26\u5175\u524d\u5f80\uff0c\u4e1e\u76f8\u653e\u5fc3\u3002",
                        (byte) 6, (byte) 4);
                setDelay(5);
                scriptStep = 5;
                break;
            case 5:
                resetScene();
                scriptStep = 6;
                break;
            case 6:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    aiEnabled = false;
                    setDelay(10);
                    scriptStep = 7;
                }
                break;
            case 7:
                createPanel(
                        "\u4e0d\u597d\uff0c\u6211\u519b\u7cae\u8349\u88ab\u70e7\uff0c\u5927\u8425\u96be\u7acb\uff0c\u4eca\u65e5\u9700\u901f\u901f\u64a4\u9000\uff0c\u91cd\u632f\u65d7\u9f13\u540e\u518d\u5e73\u5b9a\u8fd9\u4e9b\u53db\u8d3c\u3002",
                        (byte) 6, (byte) 4);
                setDelay(5);
                battleActive = false;
                scriptStep = 8;
                break;
            case 8:
                endTask();
                break;
            }
            break;
        case 5:
            // campaign 6
            switch (scriptStep) {
            case 0:
                setDelay(5);
                scriptStep = 1;
                break;
            case 1:
                game.setScene(stageTitleNotice);
                fadeIn = true;
                setDelay(10);
                scriptStep = 2;
                break;
            case 2:
                setDelay(15);
                scriptStep = 3;
                break;
            case 3:
                createPanel(
                        "\u5e08\u5085\u547d\u6211\u4e0b\u5c71\u8f85\u4f50\u5468\u671d\uff0c\u5e78\u597d\u8fd9\u5c31\u9047\u5230\u8d25\u5175\uff0c\u6211\u4e14\u4e0a\u524d\u5927\u6218\u4e00\u756a\uff0c\u4e5f\u7b97\u7acb\u4e2a\u5c0f\u529f\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                scriptStep = 4;
                break;
            case 4:
                findUnitAt(19, 10, (byte) 0).moveTo(10, 10,
                        false);
                setDelay(15);
                scriptStep = 5;
                break;
            case 5:
                createPanel(
                        "\u4e0d\u597d\uff0c\u8f9b\u73af\uff0c\u4f60\u770b\u524d\u9762\u98de\u6765\u4e00\u4eba\uff0c\u751a\u662f\u51f6\u6076\uff0c\u4f60\u53ef\u8981\u5c0f\u5fc3\u3002",
                        (byte) 4, (byte) 4);
                setDelay(5);
                scriptStep = 6;
                break;
            case 6:
                createPanel("\u54ea\u91cc\u8d70\uff0c\u5403\u6211\u4e00\u62db\uff01", (byte) 6, (byte) 4);
                setDelay(5);
                scriptStep = 7;
                break;
            case 7:
                // setTarget advances scriptStep, so the next pass waits for the camera before step
                // 8.
                setTarget(6, 6);
                createPanel("\u592a\u5e08\u5148\u884c\u64a4\u5175\uff0c\u672b\u5c06\u4e0a\u524d\u62b5\u6321\u3002",
                        (byte) 5, (byte) 4);
                setDelay(5);
                break;
            case 8:
                findUnitAt(6, 6, (byte) 0).moveTo(6, 0,
                        false);
                setDelay(15);
                scriptStep = 9;
                break;
            case 9:
                findUnitAt(6, 0, (byte) 0).remove();
                setDelay(5);
                scriptStep = 10;
                break;
            case 10:
                resetScene();
                scriptStep = 11;
                break;
            case 11:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(10);
                    scriptStep = 12;
                }
                break;
            case 12:
                createPanel(
                        "\u54c8\u54c8\uff0c\u5546\u671d\u5927\u519b\u4e5f\u4e0d\u8fc7\u5982\u6b64\uff0c\u5f85\u6211\u53bb\u89c1\u5e08\u53d4\u548c\u7687\u5144\uff0c\u518d\u6765\u6740\u4e2a\u75db\u5feb\u3002",
                        (byte) 2, (byte) 4);
                setDelay(5);
                scriptStep = 13;
                break;
            case 13:
                endTask();
                break;
            }
            break;
        case 6:
            // campaign 7
            switch (scriptStep) {
            case 0:
                game.setScene(stageTitleNotice);
                setDelay(15);
                scriptStep = 1;
                break;
            case 1:
                fadeIn = true;
                setDelay(15);
                scriptStep = 2;
                break;
            case 2:
                createPanel(
                        "\u4eca\u65e5\u80fd\u987a\u5229\u52ab\u8425\uff0c\u632b\u95fb\u592a\u5e08\u7684\u950b\u9510\uff0c\u90fd\u662f\u5404\u4f4d\u7684\u529f\u52b3\uff0c\u4e5f\u662f\u6211\u6b66\u738b\u7684\u793e\u7a37\u4e4b\u798f\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                scriptStep = 3;
                break;
            case 3:
                setTarget(1, 14);
                setDelay(15);
                break;
            case 4:
                Unit.spawn((byte) 10, (byte) 0, 1, 14)
                        .moveTo(7, 13, false);
                setDelay(15);
                scriptStep = 5;
                break;
            case 5:
                createPanel(
                        "\u5e08\u53d4\uff0c\u5f1f\u5b50\u4e43\u7ec8\u5357\u5c71\u7389\u67f1\u6d1e\u4e91\u4e2d\u5b50\u95e8\u4e0b\u96f7\u9707\u5b50\uff0c\u4eca\u65e5\u5949\u5e08\u547d\u4e0b\u5c71\uff0c\u4e00\u662f\u5e2e\u5e08\u53d4\u7acb\u529f\uff0c\u4e8c\u4e5f\u662f\u4e0e\u6211\u7687\u5144\u76f8\u89c1\u3002",
                        (byte) 2, (byte) 4);
                setDelay(5);
                scriptStep = 6;
                break;
            case 6:
                createPanel(
                        "\u542c\u5148\u738b\u8bf4\u51fa\u4e94\u5173\u65f6\u5c31\u662f\u9047\u5230\u96f7\u9707\u5b50\u6551\u62a4\uff0c\u4eca\u65e5\u4f60\u80fd\u6765\u8f85\u4f50\u5468\u671d\uff0c\u5b9e\u5728\u662f\u6b66\u738b\u6d2a\u798f\u3002\u4eca\u65e5\u5c31\u4e0e\u6211\u519b\u4e00\u540c\u51fa\u5f81\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                scriptStep = 7;
                break;
            case 7:
                createPanel("\u5f1f\u5b50\u9075\u547d\uff01", (byte) 2, (byte) 4);
                setDelay(5);
                scriptStep = 8;
                break;
            case 8:
                scriptStep = 9;
                break;
            case 9:
                resetScene();
                setDelay(10);
                scriptStep = 10;
                break;
            case 10:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(30);
                    scriptStep = 11;
                }
                break;
            case 11:
                // After the camera reaches (19, 11), setTarget moves on to step 12, which spawns
                // the last wave.
                setTarget(19, 11);
                break;
            case 12:
                Unit.spawn((byte) 3, (byte) 1, 20, 10)
                        .moveTo(14, 10, false);
                Unit.spawn((byte) 2, (byte) 1, 19, 11)
                        .moveTo(14, 11, false);
                Unit.spawn((byte) 2, (byte) 1, 20, 11)
                        .moveTo(15, 11, false);
                Unit.spawn((byte) 1, (byte) 1, 19, 10)
                        .moveTo(13, 10, false);
                setDelay(20);
                scriptStep = 13;
                break;
            case 13:
                aiEnabled = true;
                battleActive = true;
                scriptStep = 14;
                break;
            case 14:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(15);
                    scriptStep = 15;
                }
                break;
            case 15:
                battleActive = true;
                startText(
                        "\u95fb\u4ef2\u5175\u8d25\u897f\u5c90\u5c71\u4e03\u5341\u91cc\uff0c\u6574\u987f\u4eba\u9a6c\uff0c\u635f\u5931\u60e8\u91cd\u3002\u592a\u5e08\u95f7\u95f7\u4e0d\u4e50\uff0c\u5de6\u601d\u53f3\u60f3\uff0c\u51b3\u5b9a\u53bb\u62dc\u8bbf\u9053\u53cb\uff0c\u5bfb\u627e\u63f4\u624b\uff0c\u53c8\u4e00\u573a\u6076\u6218\u5728\u6240\u96be\u514d\u3002");
                scriptStep = 16;
                break;
            case 16:
                baseCmd = 0;
                hintState = 1;
                // Phase 14 makes onTick skip the delay and return to the main menu, after the
                // final text screen closes.
                phase = 14;
                scriptStep = 17;
                break;
            }
            break;
        }
        // Cleared on every pass that reaches here, so steps that test lastActedUnit only see a
        // value set since the previous pass.
        lastActedUnit = null;
    }

    /**
     * Hands control to the player: shows the objectives with confirm only, restores the normal
     * unit speed and turns the AI and battle on.
     */
    private void resetScene() {
        stageTitleNotice = null;
        bgm = 12;
        Unit.speed = Unit.defaultSpeed;
        objectiveDialog.setKeyEnabled((byte) 0, true);
        objectiveDialog.setKeyEnabled((byte) 1, false);
        game.setScene(objectiveDialog);
        this.aiEnabled = true;
        this.battleActive = true;
        this.bottomBarHeld = false;
        this.inputLocked = false;
    }

    /**
     * Moves the cursor at once; updateScript then waits until the camera reaches the tile before
     * the next step.
     */
    private void setTarget(int tx, int ty) {
        scriptTargetX = tx;
        scriptTargetY = ty;
        selectTile(tx, ty);
        scriptStep++;
    }

    /**
     * Shows the end notice for 3 seconds, stops the script and sets phase 10, so onTick starts the
     * exit delay and loads the next stage.
     */
    private void endTask() {
        game.setScene(createNotice(null, "\u4efb\u52a1\u7ed3\u675f", this.screenHeight, 3000));
        taskEndTime = clock;
        scriptStep = -1;
        baseCmd = 0;
        phase = 10;
    }

    /**
     * Marks the loss; 20 ticks later updateScript moves to phase 11.
     */
    private void retreat() {
        this.battleLost = true;
        scriptStep = 0;
        setDelay(20);
    }

    /**
     * Shakes the map for duration milliseconds of clock; onTick stops it when the time has passed.
     */
    public final void startTimer(int duration) {
        timerActive = true;
        timerDuration = duration;
        timerStart = clock;
    }
}
