import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleBoard extends HelpText {
   public int screenWidth;
   public int screenHeight;
   public int mapDepth;
   public byte phase2;
   public int counter;
   public Sprite[] icons;
   public String[] inGameMenuItems = { "结束当前回合", "地图", "目标", "保存游戏", "主菜单" };
   public Sprite[] actionIcons;
   public String[] mainMenuItems = { "新游戏", "继续游戏", "游戏设置", "帮助", "关于", "退出" };
   public static final byte[][] frameSequences;
   public static final int[] palette;
   public AnimatedUnit camera;
   public AnimatedUnit effectSprite;
   public AnimatedUnit activeSprite;
   public byte[][] mapData;
   public byte phase;
   public long clock;
   public int stage;
   public Unit selectedUnit;
   public byte[][] moveBuffer;
   public boolean attackPending;
   public boolean animating;
   public byte playerCount;
   public byte[] colorIndices;
   public byte currentPlayer;
   public short mapSeed;
   public Unit[] leaders;
   public Unit[][] unitGrid;
   public int[] unitCounts;
   public int[] cameraPos;
   public byte[][] leaderPositions;
   public byte[] autoPlay2;
   public MenuWidget mainWindow;
   public Vector effectList;
   public Unit attackTarget;
   public Unit defender;
   public long attackStartTime;
   public int deathCountdown;
   public boolean canAttack;
   public boolean attackFlag;
   public int attackStage;
   public Unit activeUnit;
   public Unit attackerCity;
   public boolean needsRedraw;
   public int gfxFleeTimer;
   public boolean isAnimating;
   public byte[][] spawnPoints;
   public int cityX;
   public int cityY;
   public Vector pendingEvents;
   public MenuWidget foodFont;
   public int focusStep;
   public String[] saveNames;
   public byte[] ownerIndexes;
   public MenuWidget recordLabel;
   public MenuWidget costFont;
   public int cheatRound;
   public byte aiState;
   public long dateTime;
   public long randomSeed;
   public int totalFood;
   public boolean gameOver2;
   public boolean ready;
	public int cameraMaxX;
	public int centerY;
	public byte mode;
	public static String[] itemDescriptions = {"增加兵力（生命）60点，不足60则补满",
			"增加防御力5点", "增加攻击力5点"};
	public static short[] unitCosts = {100, 150, 300};
	public String[] onOffLabels = {"开", "关"};
	public AnimatedUnit[] manSprites;
	public int frameIndex;
	public AnimatedUnit bottomBar;
	public AnimatedUnit cursorSprite;
	public int cursorCol;
	public int cursorRow;
	public byte previousPhase;
	public int activeIndex;
	public Unit[] units;
	public Vector unitList;
	public long elapsedTime;
	public byte turnState;
	public boolean isRecruitAnimating;
	public MenuWidget helpDialog;
	public MenuWidget helpText;
	public MenuWidget helpBody;
	public MenuWidget endTurnDialog;
	public MenuWidget gameMenuList;
	public MenuWidget dialog;
	public MenuWidget rulesButton;
	public boolean battleActive;
	public MenuWidget settingsDialog;
	public MenuWidget bottomFont;
	public MenuWidget headerFont;
	public MenuWidget footerFont;
	public MenuWidget recruitList;
	public MenuWidget hintFont;
	public MenuWidget itemDialog;
	public MenuWidget itemSlot;
	public MenuWidget captionFont;
	public MenuWidget itemName;
	public MenuWidget popupWindow;
	public MenuWidget goldFont;
	public MenuWidget troopFont;
	public String mapTitle;
	public MenuWidget nameFont;
	public MenuWidget rankFont;
	public MenuWidget scoreWidget;
	public MenuWidget debugWidget;
	public MenuWidget overwriteDialog;
	public boolean dirty;
	public Unit cursorUnit;
	public boolean busy;
   public int blockOffset;
   public int lastKey;
   public int mapHeight;
   public int mapCols2;
   public int mapCols;
   public AnimatedUnit boardEffect;
   public boolean aiTurn;
   public Vector eventList;
   public byte[] indexMap;
   public byte[] teamOf;
   public Unit attacker;
   public boolean ended2;
   public long attackStageTime;
   public byte[][] keyPoints;
   public AnimatedUnit[] cellSprites;
   public AnimatedUnit effectSprite3;
   public boolean turnEnded;
   public Vector attackQueue;
   public boolean gameOver;
   public Unit[] fleetList;
   public byte[] cellFlags;
   public int[] cellScores;
   public byte[][] distanceMap;
   public int arenaRow;
   public Unit hovered;
   public boolean ended;
    public static final int FLAG_TOP = 1024;
    public static final int FLAG_BOTTOM = 2048;
    public byte subMode;
    public int pendingIndex;
    public long lastCameraTime;
    public long lastCursorMoveTime;
    public int cameraX;
    public int cameraY;
    public int cityCount;
    public int landCount;
    public boolean cursorAnimating;
    public int dialogId;
    public int attackConfirmed;
    public byte hitType;
    public long hitStartTime;
    public byte gameState;
    public int dialogType2;
    public int endingTimer;
    public int checkpoint;
    public int markerX;
    public int animFrame;
    public Unit hoverUnit;
    public int delay2;
    public boolean holdCharging;
    public int dialogAnim;
    public boolean dialogClosing;
    public boolean dialogActive;
    public AnimatedUnit levelUpSprite;
    public int comboCount;
    public AnimatedUnit pointerSprite;
    public Unit activeUnit2;
    public boolean isRedraw;
    public int dialogType;
    public boolean isMovedOnMap;
    public byte nextMode;
    public int markerY;
    public int aiRound;
    public static final byte[] moveCosts = {0, 2, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    public Unit attackTarget2;
    public int menuIndex;
    public int battleExitState;
    public boolean timerActive;
    public long timerDuration;
    public long timerStart;
    public int scrollStep;
    public static byte PANEL_HEIGHT = 32;
    public byte resultType;
    public int frameCount;
    public long startTime;
    public static final byte[] TILE_SCORES = {
            0, 5, 0, 10, 0, 0, 15, 15, 15, 15
    };
    public Sprite[] mapTiles;
    public AnimatedUnit shadowSprite;
    public AnimatedUnit dialogSprite;
    public int menuCurrentIndex;
    public long lastTime;
    public AnimatedUnit hudSprite2;
    public int fadeStep;
    public boolean fadingOut;
    public boolean fadeIn;
    public int percent;
    public int maxScrollStep;
    public int minScrollStep;
    public int lineSpace;
    public int unitSpellCount;
    public int menuMaxVisible;
    public int dialogIndex;
    public Sprite nextItemErrorMessage;
    public String[] menuNames;
    public boolean isDialogShown;
    public byte skipToMessageIfSeen;
    public int dialogState;
    public int dialogCount;
    public int textState;
    public int dialogY;
    public int pathWidth;
    public int pathHalfWidth;
   public int gridSize;
   public AnimatedUnit hudSprite;
   public AnimatedUnit arrowIconSprite;
   public int cheatSeed;
   public int cheatCount;
   public int bottomGap;
   public static final byte[] unitPriority = new byte[]{0, 2, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 3};
   public int bestX;
   public int bestY;
   public Unit bestHelper;
   public Unit fallbackUnit;
   public int moveStage;
   public Unit[] armyList;
   public int comboTimer;
   public int comboLimit;
   public Vector moveQueue;
   public boolean confirmed;
    public static final byte[] terrainDefense = {1, 100, 1, 100, 100, 3, 100, 1, 1, 1};
    public int delay;
    public boolean autoPlay;
    public MenuWidget frameFont;
    public int[][] mapLayers;
    public int maxScore;
    public int arenaCol;
    public int arenaSize;
    public int bgm;
    public byte hintState;
    public int index;
    public boolean aiEnabled;
    public long taskEndTime;
    public boolean retreatStarted;
    public int hintTimer;
    public int pendingCount;
    public boolean inputLocked;
    public boolean isBattlePaused;
    public int prevX;
    public int menuPage;
    public int baseCmd;

   public AnimatedUnit effectSprite2;
   public AnimatedUnit arrowSprite;
   public AnimatedUnit sideArrowSprite;
   public AnimatedUnit bigCircle;
   public AnimatedUnit smallCircle;
   public AnimatedUnit menuBarSprite;
   public AnimatedUnit propertySprite;
   public AnimatedUnit miniIconSprite;
   public AnimatedUnit gameMenuSprite;
   public Image logoImage;
   public Sprite[] tiles;
   public String[] commandLabels = {"购买兵种", "占领", null, "进攻", null, "移动", "移动结束", "购买道具", "查看属性", "使用道具", null};
   // terrain type of each tile: 0 plain, 2 grass and road, 3 mountain, 4 water, 5 hills, 7 bridge, 8 village, 9 castle
   public byte[] terrainTypes = {0, 0, 0, 0, 2, 5, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 2, 7, 7, 4, 4, 4, 4, 3, 3, 3, 4, 4, 4,
         3, 3, 3, 4, 4, 4, 3, 3, 3, 4, 8, 9, 8, 9, 8, 9, 8, 9};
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
   public static String[] helpTitles = {"游戏规则", "弓箭手", "骑兵", "法师", "步兵", "闻仲", "赵公明", "辛环", "妲己", "哪吒", "杨戬", "雷震子", "姜子牙"};
   public static String[] treasureNames = {"兵力", "防御", "攻击"};

   public BattleBoard(Display display) {
      MenuWidget.game2 = this;
      this.screenWidth = this.width;
      this.screenHeight = this.height;
      this.cameraMaxX = this.halfWidth;
      this.centerY = this.halfHeight;
      this.minScrollStep = 1;
      this.maxScrollStep = 16;
      this.pathWidth = 6;
      this.pathHalfWidth = 3;
      this.bottomGap = 30;
      this.blockOffset = 40;
      this.unitList = new Vector();
      this.effectList = new Vector();
      this.pendingEvents = new Vector();
      this.attackQueue = new Vector();
      this.indexMap = new byte[5];
      this.colorIndices = new byte[2];
      this.teamOf = new byte[2];
      this.autoPlay2 = new byte[2];
      this.cameraPos = new int[2];
      this.leaderPositions = new byte[2][2];
   }

   // Loads the packed art, the tables and the settings, and reads the labels of the three save slots.
   public final void loadResources() throws Exception {
      GameCanvas.loadResources();
      GameCanvas.initGlyphSets();
      HelpText.initSinTable();
      Unit.loadTables(this);
      loadSettings();
      this.camera = new AnimatedUnit("cursor", (byte) 6, (byte) 0, (byte) 24, (byte) 24);
      this.effectSprite = new AnimatedUnit("hit", (byte) 4, (byte) 0, (byte) 24, (byte) 24);
      this.activeSprite = new AnimatedUnit("strike", (byte) 4, (byte) 0, (byte) 24, (byte) 24);
      this.effectSprite2 = new AnimatedUnit("portrait", (byte) 7, (byte) 0, (byte) 40, (byte) 40);
      this.effectSprite3 = new AnimatedUnit("dust", (byte) 3, (byte) 0, (byte) 8, (byte) 8);
      this.levelUpSprite = new AnimatedUnit("levelup", (byte) 1, (byte) 0, (byte) 24, (byte) 8);
      this.shadowSprite = new AnimatedUnit("pathend", (byte) 1, (byte) 0, (byte) 12, (byte) 12);
      this.dialogSprite = new AnimatedUnit("compare", (byte) 1, (byte) 0, (byte) 8, (byte) 32);
      this.boardEffect = new AnimatedUnit("range", (byte) 2, (byte) 0, (byte) 24, (byte) 24);
      this.manSprites = new AnimatedUnit[16];
      for (int kind = 0; kind < 16; ++kind) {
         this.manSprites[kind] = new AnimatedUnit("man" + kind + "_", (byte) 6, (byte) 0, (byte) 24, (byte) 24);
      }
      this.hudSprite = new AnimatedUnit("hud", (byte) 3, (byte) 0, (byte) 8, (byte) 8);
      this.hudSprite2 = new AnimatedUnit("gold", (byte) 2, (byte) 0, (byte) 10, (byte) 10);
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
      this.tiles = new AnimatedUnit("minitile", (byte) 16, (byte) 0, (byte) 6, (byte) 6).frames;
      this.mapTiles = new AnimatedUnit("tile", (byte) 48, (byte) 0, (byte) 24, (byte) 24).frames;
      this.icons = new AnimatedUnit("menuicon", (byte) 5, (byte) 0, (byte) 20, (byte) 20).frames;
      this.actionIcons = new AnimatedUnit("action_icons", (byte) 11, (byte) 0, (byte) 20, (byte) 20).frames;
      this.saveNames = new String[3];
      this.ownerIndexes = new byte[3];
      for (int slot = 0; slot < 3; ++slot) {
         this.saveNames[slot] = "空";
         this.ownerIndexes[slot] = -1;
         byte[] data = GameCanvas.loadRecord("save", slot);
         if (data != null) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            byte phase2 = in.readByte();
            byte stage = in.readByte();
            in.skipBytes(1);
            byte player = in.readByte();
            in.skipBytes(1);
            short mapSeed = in.readShort();
            in.skipBytes(2 + player * 6);
            this.saveNames[slot] = this.formatSaveName(phase2, stage, mapSeed);
            this.ownerIndexes[slot] = in.readByte();
         }
      }
   }

   // Resets what a battle left behind, before a stage is loaded or a save restored.
   private void initMap() {
      this.gameState = 1;
      this.screenHeight = this.height - PANEL_HEIGHT;
      this.centerY = this.screenHeight / 2;
      this.checkpoint = -1;
      this.prevX = -1;
      this.menuPage = -1;
      this.delay = 0;
      this.isBattlePaused = false;
      this.battleActive = false;
      this.battleExitState = 0;
      this.ended2 = false;
      this.dialogActive = false;
      this.animFrame = 0;
      this.fadeIn = false;
      this.fadeStep = 0;
      this.delay2 = 0;
      this.holdCharging = false;
      this.timerActive = false;
      this.pendingEvents.removeAllElements();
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
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(this.phase2);
      out.writeByte(this.stage);
      out.writeByte(this.playerCount);
      out.writeByte(this.currentPlayer);
      out.writeByte(0);
      out.writeShort(this.mapSeed);
      out.writeByte(this.gfxFleeTimer);
      out.writeByte(this.playerCount);

      for(int player = 0; player < this.playerCount; ++player) {
         out.writeByte(this.colorIndices[player]);
         out.writeByte(this.autoPlay2[player]);
         out.writeShort(this.cameraPos[player]);
         out.writeByte(this.leaderPositions[player][0]);
         out.writeByte(this.leaderPositions[player][1]);
      }

      out.writeByte(this.mapDepth);

      for(int point = 0; point < this.spawnPoints.length; ++point) {
         out.writeByte(this.mapData[this.spawnPoints[point][0]][this.spawnPoints[point][1]]);
      }

      out.writeByte(this.unitList.size());

      for(int index = 0; index < this.unitList.size(); ++index) {
         Unit unit = (Unit)this.unitList.elementAt(index);
         out.writeByte(unit.type);
         out.writeByte(unit.team);
         out.writeByte(unit.state2);
         out.writeByte(unit.statusFlags);
         out.writeByte(unit.health);
         out.writeByte(unit.level);
         out.writeByte(unit.sightRange);
         out.writeShort(unit.experience);
         out.writeShort(unit.gridX);
         out.writeShort(unit.gridY);
         out.writeByte(unit.reserved);
         out.writeByte(unit.stunnedBy);

         for(int slot = 0; slot < 3; ++slot) {
            out.writeByte(unit.statuses[slot]);
         }

         if (unit.type == 9) {
            out.writeByte(unit.statusFlags);
            out.writeShort(unit.cost);
         }

         out.writeByte(this.leaders[unit.team] == unit ? 1 : 0);
      }

      out.writeShort(this.gfxFleeTimer);
      out.writeInt((int)this.randomSeed);
      out.writeInt(this.totalFood);
      out.writeByte(this.gameOver2 ? 1 : 0);
      out.close();
      return bytes.toByteArray();
   }

   private String formatSaveName(int phase2, int stage, int turn) {
      return new StringBuffer().append("第").append(stage + 1).append("关 第").append(turn).append("回合").toString();
   }

   // Restores a saved game from its serialized form.
   private void loadState(byte[] data) throws Exception {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      this.phase2 = in.readByte();
      this.stage = in.readByte();
      this.playerCount = in.readByte();
      this.loadStage(this.stage);
      this.currentPlayer = in.readByte();
      in.readByte();
      this.mapSeed = in.readShort();
      this.gfxFleeTimer = in.readByte();
      this.playerCount = in.readByte();

      for(int player = 0; player < this.playerCount; ++player) {
         this.colorIndices[player] = in.readByte();
         this.autoPlay2[player] = in.readByte();
         this.cameraPos[player] = in.readShort();
         this.leaderPositions[player][0] = in.readByte();
         this.leaderPositions[player][1] = in.readByte();
      }

      this.mapDepth = in.readByte();

      for(int point = 0; point < this.spawnPoints.length; ++point) {
         this.mapData[this.spawnPoints[point][0]][this.spawnPoints[point][1]] = in.readByte();
      }

      this.unitGrid = new Unit[this.playerCount][4];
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
         (unit = Unit.spawn(type, side, x, y)).state2 = state;
         unit.experience = experience;
         unit.setLevel(level);
         unit.statusFlags = flags;
         unit.recalcStatus();
         unit.health = health;
         unit.sightRange = sight;
         unit.reserved = reserved;
         unit.stunnedBy = stunnedBy;

         for(int slot = 0; slot < 3; ++slot) {
            unit.statuses[slot] = in.readByte();
         }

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

      this.gfxFleeTimer = in.readShort();
      this.randomSeed = in.readInt();
      this.totalFood = in.readInt();
      this.gameOver2 = in.readByte() != 0;
      in.close();
      this.selectTile(this.leaderPositions[this.currentPlayer][0], this.leaderPositions[this.currentPlayer][1]);
      this.centerOnTile(this.leaderPositions[this.currentPlayer][0], this.leaderPositions[this.currentPlayer][1]);
   }

   private void saveGame(int slot, HelpText next) {
      try {
         GameCanvas.saveRecord("save", slot, this.serializeState());
         this.saveNames[slot] = this.formatSaveName(this.phase2, this.stage, this.mapSeed);
         this.ownerIndexes[slot] = this.colorIndices[this.currentPlayer];
         this.costFont.layoutTextBlock(null, this.saveNames[slot], this.screenWidth, -1);
         this.costFont.edgeColor = palette[this.ownerIndexes[slot]];
         this.costFont.update();
         MenuWidget notice;
         (notice = this.createButton(null, "保存游戏", this.screenHeight, 1000)).parent = next;
         game.setScene(notice);
      } catch (Exception e) {
         MenuWidget notice;
         (notice = this.createButton(null, "保存失败", this.screenHeight, 1000)).parent = next;
         game.setScene(notice);
      }
   }

   private static void loadSettings() {
      try {
         byte[] data = GameCanvas.loadRecord("settings", 0);

         for(int bit = 0; bit < 3; ++bit) {
            GameCanvas.featureFlags[bit] = (data[0] & 1 << bit) != 0;
         }
      } catch (Exception e) {
      }
   }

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

   private void resolveAction(Unit attackingUnit, Unit target) {
      if (target.state2 == 4) {
         this.defender = target;
         this.addSprite(this.activeSprite, this.defender.offsetX, this.defender.offsetY, 0, 0, 1, 50);
         this.deathCountdown = 6;
         this.selectedUnit.retreat();
         this.showEndTurnPrompt();
         this.phase = 0;
         this.clearSelection();
         this.camera.setOrder(frameSequences[0]);
         if (this.autoPlay2[this.currentPlayer] == 0) {
            this.dateTime = this.clock;
            this.aiState = 6;
         }

      } else {
         this.phase = 13;
         this.attackStage = 0;
         this.camera.setOrder(frameSequences[0]);
         this.activeUnit = attackingUnit;
         this.attackerCity = target;
      }
   }

   private void resolveTurn() {
      this.clearSelection();
      if (this.activeUnit.health <= 0) {
         this.attackTarget = this.activeUnit;
      } else if (this.activeUnit.tryLevelUp()) {
         this.attackQueue.addElement(this.activeUnit);
      }

      if (this.attackerCity.health <= 0) {
         this.attackTarget = this.attackerCity;
      } else {
         if (this.activeUnit.hasStatus((short)128)) {
            this.addSprite(this.effectSprite, this.attackerCity.offsetX, this.attackerCity.offsetY, 0, 0, 1, 50);
            this.attackerCity.addStatus((byte)1);
         }

         if (this.attackerCity.tryLevelUp()) {
            this.attackQueue.addElement(this.attackerCity);
         }
      }

      if (this.attackTarget != null) {
         this.selectTile(this.attackTarget.gridX, this.attackTarget.gridY);
         this.addSprite(this.effectSprite, this.attackTarget.offsetX, this.attackTarget.offsetY, 0, 0, 1, 50);
      }

      this.attackStartTime = this.clock;
      if (this.autoPlay2[this.currentPlayer] == 0) {
         this.dateTime = this.clock;
         this.aiState = 6;
      }

      this.camera.setOrder(frameSequences[0]);
      this.phase = 0;
      this.activeUnit.retreat();
      if (this.attackTarget == null && this.activeUnit.team == 0) {
         this.showEndTurnPrompt();
      }

      this.attackerCity = null;
      this.activeUnit = null;
   }

   public final AnimatedUnit addSprite(AnimatedUnit template, int x, int y, int dx, int dy, int repeat, int duration) {
      AnimatedUnit sprite;
      (sprite = AnimatedUnit.createEffect(template, dx, dy, 0, repeat, duration, (byte)0)).setOffset(x, y);
      this.effectList.addElement(sprite);
      return sprite;
   }

   private void beginAttack(Unit unit) {
      this.attackFlag = true;
      this.canAttack = !this.isAnimating;
      this.cheatRound = 12;
      this.phase = 1;
      this.needsRedraw = true;
      fillGrid(this.moveBuffer, 0);
      unit.floodMoveRange(this.moveBuffer);
      this.attackPending = true;
      this.animating = false;
      this.camera.setOrder(frameSequences[2]);
   }

   private void showMainMenu(HelpText parent) {
      MenuWidget menu = new MenuWidget((byte)0, 0);
      menu.initBanner(this.mainMenuItems, this.width, this.height);
      menu.setParent(parent);
      game.setScene(menu);
   }

   private void showInGameMenu(int cityX, int cityY, HelpText parent) {
      MenuWidget menu = new MenuWidget((byte)4, 0);
      this.cityX = cityX;
      this.cityY = cityY;
      menu.initCircularMenu(this.inGameMenuItems, this.icons, this.halfWidth, this.cityX, this.cityY - 100, 3, (byte)1);
      menu.setParent(parent);
      game.setScene(menu);
   }

   private void showMessage(byte[] commands, byte unused) {
      this.mainWindow = new MenuWidget((byte)4, 0);
      int count = commands.length;
      String[] labels = new String[count];
      Sprite[] sprites = new Sprite[count];

      for(int index = 0; index < commands.length; ++index) {
         labels[index] = this.commandLabels[commands[index]];
         sprites[index] = this.actionIcons[commands[index]];
      }

      this.mainWindow.initCircularMenu(labels, sprites, this.halfWidth, this.halfHeight, 0, 3, (byte)2);
      this.mainWindow.setParent(this);
      game.setScene(this.mainWindow);
   }

   private MenuWidget createSaveDialog(String title, Sprite unused) {
      String[] slotLabels = new String[3];

      for(int slot = 0; slot < 3; ++slot) {
         slotLabels[slot] = new StringBuffer().append("记录 ").append(slot + 1).append("/").append(3).toString();
      }

      this.recordLabel = new MenuWidget((byte)14, 0);
      this.recordLabel.initList(slotLabels, this.screenWidth, -1);
      this.recordLabel.hidden = true;
      this.costFont = new MenuWidget((byte)10, 0);
      this.costFont.layoutTextBlock(null, this.saveNames[0], this.screenWidth, -1);
      this.costFont.hidden = true;
      if (this.ownerIndexes[0] != -1) {
         this.costFont.edgeColor = palette[this.ownerIndexes[0]];
      }

      MenuWidget dialog = new MenuWidget((byte)15, 15);
      int top = (this.screenHeight - this.recordLabel.height2 - this.costFont.height2) / 2;
      MenuWidget titleWidget;
      (titleWidget = new MenuWidget((byte)10, 0)).layoutTextBlock(null, title, this.screenWidth, -1);
      titleWidget.extraTile = null;
      dialog.addChild(titleWidget, 0, 0, 0);
      int listTop = top + titleWidget.height2 / 2;
      dialog.addChild(this.recordLabel, 0, listTop, 0);
      top = listTop + this.recordLabel.height2;
      dialog.addChild(this.costFont, 0, top, 20);
      dialog.multiSelect = true;
      dialog.setKeyEnabled((byte)0, true);
      return dialog;
   }

   static {
      palette = new int[]{10526880, 26054, 15204434, 39473, 16754};
      frameSequences = new byte[][]{{0, 1}, {2, 3, 4}, {0, 1}, {5}};
   }

	public final void handleCommand(MenuWidget eventSource, int selectedCell, String eventText, byte eventType) throws Exception {
		if (eventSource == this.mainWindow && eventType == 1) {
			if (this.phase == 3) {
				// Put the unit back on its starting tile and show its move range again.
				this.selectedUnit.setPosition(this.cityCount, this.landCount);
				this.selectedUnit.floodMoveRange(this.moveBuffer);
				this.beginAttack(this.selectedUnit);
				this.needsRedraw = true;
			}
			return;
		}
		if (eventSource == this.scoreWidget) {
			if (eventType == 0) {
				game.stopLoop();
				return;
			}
			this.scoreWidget = null;
			return;
		}
		if (eventSource == this.debugWidget) {
			if (eventType == 0) {
				this.resetTurnState();
				game.setScene(this);
				return;
			}
			this.phase = 0;
			this.debugWidget = null;
			return;
		}
		if (eventSource == this.overwriteDialog) {
			if (eventType == 0) {
				this.saveGame(this.recordLabel.selected, this.rankFont);
			}
			this.overwriteDialog = null;
			return;
		}
		if (eventSource == this.recruitList) {
			if (eventType == 2 || eventType == 3) {
				String msg = unitDescriptions[this.recruitList.units[selectedCell].type];
				this.hintFont.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - this.footerFont.height2 - this.recruitList.height2);
				this.footerFont.unit = this.recruitList.units[selectedCell];
				this.hintFont.update();
				this.footerFont.update();
			}
			return;
		}
		if (eventSource == this.captionFont) {
			if (eventType == 2 || eventType == 3) {
				String msg = itemDescriptions[selectedCell];
				this.itemName.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - this.itemSlot.height2 - this.captionFont.height2);
				this.itemSlot.itemIndex = (byte) selectedCell;
				this.itemName.update();
				this.itemSlot.update();
			}
			return;
		}
		if (eventSource == this.foodFont) {
			if (eventType == 2 || eventType == 3) {
				String msg = itemDescriptions[this.foodFont.cellIcons[selectedCell][0]];
				this.troopFont.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - this.goldFont.height2 - this.foodFont.height2);
				this.goldFont.itemIndex = this.foodFont.cellIcons[selectedCell][0];
				this.goldFont.quantity = this.foodFont.cellIcons[selectedCell][1];
				this.troopFont.update();
				this.goldFont.update();
			}
			return;
		}
		if (eventSource == this.headerFont) {
			if (eventType == 0) {
				Unit unit = this.recruitList.units[this.recruitList.selected];
				if (!this.canSpawnUnitOfType(unit, this.cursorCol, this.cursorRow)) {
					return;
				}
				this.selectedUnit = this.placeUnit(unit, this.cursorCol, this.cursorRow);
				this.isAnimating = true;
				this.beginAttack(this.selectedUnit);
				game.setScene(this);
			}
			this.headerFont = null;
			this.recruitList = null;
			this.hintFont = null;
			this.footerFont = null;
			return;
		}
		if (eventSource == this.popupWindow) {
			if (eventType == 0) {
				Unit unit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte) 0);
				switch (this.foodFont.cellIcons[this.foodFont.selected][0]) {
					case 0: // 增加兵力
						unit.health += 60;
						if (unit.health > 100) {
							unit.health = 100;
						}
						break;
					case 1: // 增加防御力
						unit.agility += 5;
						if (unit.agility > 100) {
							unit.agility = 100;
						}
						break;
					case 2: // 增加攻击力
						unit.defense += 5;
						if (unit.defense > 100) {
							unit.defense = 100;
						}
						break;
					default:
						break;
				}
				System.out.println("this" + this.foodFont.cellIcons[this.foodFont.selected][0]);
				unit.statuses[this.foodFont.cellIcons[this.foodFont.selected][0]]--;

				unit.retreat();
				this.showEndTurnPrompt();
				this.phase = 0;
				game.setScene(this);
				this.popupWindow = null;
				this.foodFont = null;
				this.goldFont = null;
				this.goldFont = null;
				return;
			}
			return;
		}
		if (eventSource == this.itemDialog) {
			Unit unit = this.findUnitAt(this.cursorCol, this.cursorRow, (byte) 0);
			if (eventType == 0) {
				if (unitCosts[this.captionFont.selected] > this.cameraPos[this.currentPlayer]) {
					return;
				}
				unit.statuses[this.captionFont.selected]++;
				this.cameraPos[this.currentPlayer] -= unitCosts[this.captionFont.selected];
				unit.retreat();
				this.showEndTurnPrompt();
				this.phase = 0;
				game.setScene(this);
			}
			this.phase = 0;
			this.itemDialog = null;
			this.captionFont = null;
			this.itemSlot = null;
			this.itemSlot = null;
			return;
		}
		if (eventSource == this.helpText) {
			if (eventType == 2 || eventType == 3) {
				String msg;
				if (selectedCell == 0) {
					msg = "《封神榜》是一款精彩的战棋类游戏，你会在游戏中体验到中国古代神话传说的魅力，丰富精彩的人物情节，招式绚丽夺目的各种将领，都会在这款游戏中一一展现，带你进入神话的世界。";
				} else if (selectedCell > 4) {
					msg = unitDescriptions[selectedCell - 5];
				} else {
					msg = getHint(selectedCell - 1, true);
				}
				this.helpBody.layoutTextBlock(null, msg, this.screenWidth, this.helpBody.height2);
				this.helpBody.update();
			}
			return;
		}
		if (eventSource == this.helpDialog) {
			this.helpDialog = null;
			this.helpText = null;
			this.helpBody = null;
			return;
		}
		if (eventSource == this.dialog) {
			if (eventType == 0) {
				game.setScene(this);
			}
			return;
		}
		if (eventSource == this.settingsDialog) {
			if (eventType == 1) {
				boolean dataChanged = false;
				for (int i = 0; i < 1; i++) {
					boolean on = this.bottomFont.selected == 0;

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
				this.bottomFont = null;
				return;
			}
			return;
		}

		if (eventSource == this.rankFont) {
			if (eventType == 0) {
				int slot = this.recordLabel.selected;
				if (this.ownerIndexes[slot] == -1) {
					this.saveGame(slot, eventSource);
				} else {
					this.overwriteDialog = this.createButton(null, "掩盖当前保存游戏, 确定吗?", this.screenHeight, -1);
					this.overwriteDialog.setKeyEnabled((byte) 0x0, true);
					this.overwriteDialog.setParent(eventSource);
					game.setScene(this.overwriteDialog);
				}
			} else {
				this.rankFont = null;
				this.recordLabel = null;
				this.costFont = null;
			}
		} else if (eventSource == this.nameFont) {
			if (eventType == 0) {
				byte[] data = null;

				try {
					data = GameCanvas.loadRecord("save", this.recordLabel.selected);
				} catch (Exception e) {
				}

				if (data != null) {
					this.nameFont = null;
					this.recordLabel = null;
					this.costFont = null;

					game.setScene(this);
					this.isRecruitAnimating = true;
					game.repaintNow();
					this.initMap();
					this.loadState(data);
					if (this.phase2 == 0) {
						this.battleActive = true;
					}

					this.isRecruitAnimating = false;

					this.phase = 0;
				}
			} else {
				this.nameFont = null;
				this.recordLabel = null;
				this.costFont = null;
			}
		} else {
			if (eventSource == this.recordLabel) {
				if (eventType == 2 || eventType == 3) {
					this.costFont.layoutTextBlock(null, this.saveNames[selectedCell], this.screenWidth, -1);

					if (this.ownerIndexes[selectedCell] == -1) {
						this.costFont.edgeColor = 0x242A45;
					} else {
						this.costFont.edgeColor = palette[this.ownerIndexes[selectedCell]];
					}
					this.costFont.update();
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

		if (eventSource.kind == 0x7) {
			game.setScene(this);
			return;
		} else if (eventText == null || eventType != 0x0) {
			return;
		}

		if (!eventText.equals(this.mainMenuItems[0]) && eventSource != this.rulesButton) {
			if (eventText.equals("查看属性")) {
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

					info.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - title.height2);

					dialog.addChild(title, 0, 0, 0);
					dialog.addChild(info, 0, title.height2, 0);
					info.slideOffset = info.slideOffset + info.width2;
					title.slideOffset = title.slideOffset - title.width2;
					dialog.slideOffset = title.slideOffset;
					dialog.multiSelect = true;
					dialog.setParent(this);
					game.setScene(dialog);
				}
				return;
			} else if (eventText.equals("使用道具")) {
				Unit pick = this.findUnitAt(this.cursorCol, this.cursorRow, (byte) 0x0);

				if (pick != null) {
					byte[][] items = new byte[3][2];
					byte count = -1;
					String msg = "无道具";
					boolean hasItems = false;

					for (byte i = 0; i < 3; i += 1) {
						if (pick.statuses[i] > 0) {
							msg = itemDescriptions[i];
							count++;

							items[count][0] = i;
							items[count][1] = pick.statuses[i];
							hasItems = true;
						}
					}

					this.popupWindow = new MenuWidget((byte) 0xF, 0xF);
					this.popupWindow.height = this.screenHeight;

					this.goldFont = new MenuWidget((byte) 0x14, 0x2);
					this.foodFont = new MenuWidget((byte) 0x11, count + 1);
					this.troopFont = new MenuWidget((byte) 0xA, 0x3);
					this.troopFont.focusable = true;

					this.goldFont.itemIndex = -2;

					System.out.println(count + 1);
					if (count + 1 != 0) {
						this.foodFont.cellIcons = new byte[count + 1][2];

						System.arraycopy(items, 0, this.foodFont.cellIcons, 0, count + 1);

						this.goldFont.itemIndex = this.foodFont.cellIcons[0][0];
						this.goldFont.quantity = this.foodFont.cellIcons[0][1];
					} else {
						this.foodFont.cellIcons = new byte[3][2];
						this.goldFont.itemIndex = -1;
						this.goldFont.quantity = 0;
					}

					this.troopFont.layoutTextBlock(null, msg, this.screenWidth, this.screenHeight - this.goldFont.height2 - this.foodFont.height2);

					this.popupWindow.addChild(this.goldFont, 0, 0, 0);
					this.popupWindow.addChild(this.troopFont, 0, this.goldFont.height2, 0);
					this.popupWindow.addChild(this.foodFont, 0, this.screenHeight, 32);
					this.goldFont.slideOffset = this.goldFont.slideOffset - this.goldFont.width2;
					this.troopFont.slideOffset = this.troopFont.slideOffset + this.troopFont.width2;
					this.foodFont.slideOffset = this.foodFont.slideOffset - this.foodFont.width2;
					this.popupWindow.multiSelect = true;
					this.popupWindow.setParent(this);
					if (hasItems) {
						this.popupWindow.setKeyEnabled((byte) 0x0, true);
					}
					game.setScene(this.popupWindow);
				}
				return;
			} else if (eventText.equals("保存游戏")) {
				this.rankFont = this.createSaveDialog(eventText, this.actionIcons[10]);
				this.rankFont.setParent(eventSource);
				game.setScene(this.rankFont);
				return;
			} else if (eventText.equals(this.mainMenuItems[1])) {
				this.nameFont = this.createSaveDialog(eventText, this.actionIcons[2]);
				this.nameFont.setParent(eventSource);
				game.setScene(this.nameFont);
				return;
			} else if (eventText.equals(this.mainMenuItems[2])) {
				this.settingsDialog = new MenuWidget((byte) 0xF, 0xF);
				MenuWidget title = new MenuWidget((byte) 0xA, 0x0);
				title.extraTile = null;
				title.layoutTextBlock(null, eventText, this.screenWidth, -1);

				this.settingsDialog.addChild(title, 0, 0, 20);
				int y = title.height2;

				MenuWidget label = new MenuWidget((byte) 0xA, 0x8);
				label.layoutTextBlock(null, GameCanvas.optionNames[0], this.cameraMaxX, -1);

				this.settingsDialog.addChild(label, 0, y, 20);

				this.bottomFont = new MenuWidget((byte) 0xE, 0x4);
				this.bottomFont.initList(this.onOffLabels, this.cameraMaxX, label.height2);

				this.bottomFont.selected = (GameCanvas.featureFlags[0]) ? 0 : 1;
				this.settingsDialog.addChild(this.bottomFont, cameraMaxX, y, 20);

				y += label.height2;

				this.settingsDialog.selectedChild = 2;
				this.settingsDialog.setParent(eventSource);
				game.setScene(this.settingsDialog);
				return;
			} else if (eventText.equals(this.mainMenuItems[3])) {
				this.helpDialog = new MenuWidget((byte) 0xF, 0xF);

				MenuWidget title = new MenuWidget((byte) 0xA, 0x0);
				title.layoutTextBlock(null, eventText, this.screenWidth, -1);
				title.extraTile = null;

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

				this.helpText = new MenuWidget((byte) 0xE, 0x2);
				this.helpText.initList(titles, this.screenWidth, -1);
				this.helpText.hidden = true;

				this.helpBody = new MenuWidget((byte) 0xA, 0x1);
				this.helpBody.hidden = true;
				this.helpBody.layoutTextBlock(null, "《封神榜》是一款精彩的战棋类游戏，你会在游戏中体验到中国古代神话传说的魅力，丰富精彩的人物情节，招式绚丽夺目的各种将领，都会在这款游戏中一一展现，带你进入神话的世界。", this.screenWidth, this.screenHeight - title.height2 - this.helpText.height2 - this.bottomBar.cellHeight * 2);
				int tabsY = title.height2 + this.bottomBar.cellHeight;
				this.helpDialog.addChild(this.helpText, this.cameraMaxX, tabsY, 17);
				int bodyY = tabsY + this.helpText.height2;
				this.helpDialog.addChild(this.helpBody, this.cameraMaxX, bodyY, 17);

				this.helpDialog.addChild(title, 0, 0, 0);
				this.helpDialog.setParent(eventSource);
				this.helpDialog.multiSelect = true;
				game.setScene(this.helpDialog);
				return;
			} else if (eventText.equals(this.mainMenuItems[4])) {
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
				, this.screenWidth, this.screenHeight - title.height2 - this.bottomBar.cellHeight * 2);
				info.hidden = true;
				dialog.addChild(info, 0, (this.screenHeight + title.height2) / 2, 6);
				dialog.addChild(title, 0, 0, 0);
				dialog.setParent(eventSource);
				dialog.multiSelect = true;
				game.setScene(dialog);
				return;
			} else if (eventText.equals(this.mainMenuItems[5])) {
				this.scoreWidget = this.createButton(null, "退出游戏，确定吗?", this.screenHeight, -1);
				this.scoreWidget.setKeyEnabled((byte) 0x0, true);
				this.scoreWidget.setParent(eventSource);
				game.setScene(this.scoreWidget);
				return;
			} else if (eventText.equals("主菜单")) {
				showMainMenu(eventSource);
				return;
			} else if (eventText.equals("移动")) {
				this.isAnimating = false;
				this.beginAttack(this.selectedUnit);
				game.setScene(this);
				return;
			} else if (eventText.equals("进攻")) {
				fillGrid(this.moveBuffer, 0x0);
				this.previousPhase = this.phase;
				this.phase = 0x6;
				this.needsRedraw = true;
				this.units = this.selectedUnit.findTargets(this.selectedUnit.gridX, this.selectedUnit.gridY, (byte) 0x0);

				this.activeIndex = 0;
				this.attackFlag = true;
				this.animating = true;
				this.selectedUnit.markAttackRange(this.moveBuffer, this.selectedUnit.gridX, this.selectedUnit.gridY);
				this.camera.setOrder(frameSequences[1]);
				this.selectTile(this.units[this.activeIndex].gridX, this.units[this.activeIndex].gridY);
				this.canAttack = true;
				this.attackPending = true;
				game.setScene(this);
				return;
			} else if (eventText.equals("购买兵种")) {
				this.headerFont = new MenuWidget((byte) 0xF, 0xF);

				this.headerFont.height = this.screenHeight;

				this.footerFont = new MenuWidget((byte) 0x2, 0x2);
				this.recruitList = new MenuWidget((byte) 0x3, 0x1);
				this.hintFont = new MenuWidget((byte) 0xA, 0x3);

				this.recruitList.hidden = true;
				this.hintFont.focusable = true;
				this.hintFont.hidden = true;

				// 添加默认选择信息
				this.footerFont.unit = this.recruitList.units[0];
				this.hintFont.layoutTextBlock(null, unitDescriptions[this.recruitList.units[0].type], this.screenWidth, this.screenHeight - this.footerFont.height2 - this.recruitList.height2);

				this.headerFont.addChild(this.footerFont, 0, 0, 0);
				this.headerFont.addChild(this.hintFont, 0, this.footerFont.height2, 0);
				this.headerFont.addChild(this.recruitList, 0, this.screenHeight, 32);
				this.footerFont.slideOffset = this.footerFont.slideOffset - this.footerFont.width2;
				this.hintFont.slideOffset = this.hintFont.slideOffset + this.hintFont.width2;
				this.recruitList.slideOffset = this.recruitList.slideOffset - this.recruitList.width2;
				this.headerFont.multiSelect = true;
				this.headerFont.setParent(this);
				this.headerFont.setKeyEnabled((byte) 0x0, true);
				game.setScene(this.headerFont);
				return;
			} else if (eventText.equals("购买道具")) {
				this.itemDialog = new MenuWidget((byte) 0xF, 0xF);

				this.itemDialog.height = this.screenHeight;

				this.itemSlot = new MenuWidget((byte) 20, 0x2);
				this.captionFont = new MenuWidget((byte) 12, 0x1);
				this.itemName = new MenuWidget((byte) 10, 0x3);

				this.itemName.focusable = true;

				this.itemSlot.itemIndex = 0;
				// 添加默认选择信息
				this.itemName.layoutTextBlock(null, itemDescriptions[0], this.screenWidth, this.screenHeight - this.itemSlot.height2 - this.captionFont.height2);

				this.itemDialog.addChild(this.itemSlot, 0, 0, 0);
				this.itemDialog.addChild(this.itemName, 0, this.itemSlot.height2, 0);
				this.itemDialog.addChild(this.captionFont, 0, this.screenHeight, 32);
				this.itemSlot.slideOffset = this.itemSlot.slideOffset - this.itemSlot.width2;
				this.itemName.slideOffset = this.itemName.slideOffset + this.itemName.width2;
				this.captionFont.slideOffset = this.captionFont.slideOffset - this.captionFont.width2;
				this.itemDialog.multiSelect = true;
				this.itemDialog.setParent(this);
				this.itemDialog.setKeyEnabled((byte) 0x0, true);
				game.setScene(this.itemDialog);
				return;
			} else if (eventText.equals("移动结束")) {
				this.selectedUnit.retreat();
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

				if (this.isCaptureTarget(this.selectedUnit)) {
					this.upgradeTile(this.selectedUnit.gridX, this.selectedUnit.gridY, this.colorIndices[this.selectedUnit.team]);
					game.setScene(this.createButton(null, "被占领", this.screenHeight, 1000));
					this.phase = 0x9;
					this.elapsedTime = this.clock;
				}

				this.selectedUnit.retreat();
				this.showEndTurnPrompt();

				return;
			} else if (eventText.equals("地图")) {
				MenuWidget dialog = new MenuWidget((byte) 0xF, 0xF);
				MenuWidget title = new MenuWidget((byte) 0xA, 0x0);
				title.layoutTextBlock(null, this.mapTitle, this.screenWidth, -1);

				MenuWidget mapView = new MenuWidget((byte) 0x8, 0x0);
				mapView.initGrid(this.screenWidth, this.screenHeight - title.height2 - this.bottomBar.cellHeight, this.mapData, this.unitList);
				dialog.addChild(mapView, this.cameraMaxX, this.centerY + (title.height2 - this.bottomBar.cellHeight) / 2, 3);

				dialog.addChild(title, 0, 0, 0);
				dialog.setParent(eventSource);
				dialog.multiSelect = true;
				game.setScene(dialog);
				return;
			} else if (eventText.equals("目标")) {
				this.dialog.setKeyEnabled((byte) 0x0, false);

				this.dialog.setParent(eventSource);
				game.setScene(this.dialog);
				return;
			}
		} else {
			// Start a new game from the first stage.
			game.setScene(this);
			this.stage = 0;
			this.phase2 = 0;
			this.autoPlay2[1] = 0;
			this.isRecruitAnimating = true;

			game.repaintNow();
			System.gc();

			this.initMap();

			this.loadStage(this.stage);

			this.isRecruitAnimating = false;
			this.updatePhase();
			this.gameMenuList = null;
			this.phase = 0;
		}
	}

	private Unit placeUnit(Unit unit, int x, int y) {
		this.cameraPos[this.currentPlayer] -= unit.cost;
		unit.health = 100;
		unit.setPosition(x, y);
		if (!this.unitList.contains(unit)) {
			this.unitList.addElement(unit);
		}
		this.dirty = true;
		return unit;
	}

	private Unit createUnit(byte type, int x, int y) {
		this.cameraPos[this.currentPlayer] -= Unit.costs[type];
		this.dirty = true;
		return Unit.spawn(type, this.currentPlayer, x, y);
	}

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

	private void resetState() {
		this.unitList = new Vector();
		this.selectedUnit = null;
		this.units = null;
		this.cursorUnit = null;
	}

   private void loadStage(int stage) throws Exception {
        this.effectList = new Vector();
        this.turnEnded = false;
        this.aiTurn = true;
        this.ended2 = false;
        this.gameOver = false;
        this.eventList = null;
        this.attackTarget = null;
        this.activeUnit = null;
        this.defender = null;
        this.attacker = null;
        this.attackQueue.removeAllElements();
        this.mapSeed = 0;
        this.currentPlayer = 0;
        this.gfxFleeTimer = 0;
        this.resetState();
        this.leaders = null;
        this.mapData = null;
        this.moveBuffer = null;
        this.playerCount = 0;

        int i;
        for(i = 0; i < 5; ++i) {
            this.indexMap[i] = -1;
        }

        this.needsRedraw = true;
        this.playerCount = 2;
        this.cameraPos[0] = 0;
        this.cameraPos[1] = 0;
        this.indexMap[1] = 0;
        this.indexMap[2] = 1;
        this.colorIndices[0] = 1;
        this.colorIndices[1] = 2;
        this.teamOf[0] = 0;
        this.teamOf[1] = 1;
        this.autoPlay2[0] = 1;
        this.autoPlay2[1] = 0;
        this.mapDepth = 100;
        this.unitGrid = new Unit[this.playerCount][4];
        this.unitCounts = new int[this.playerCount];
        this.leaders = new Unit[this.playerCount];
        byte enemyIndex = (byte)((this.counter + 1) % 2);
        int owner;
        switch(stage) {
        case 0:
            // Stage 1: 揭竿而起
            this.mapTitle = "揭竿而起";
            this.mapCols2 = 15;
            this.mapCols = 15;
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
            this.leaders[this.counter] = Unit.spawn((byte)11, (byte)this.counter, 7, 7);
            this.leaders[enemyIndex] = Unit.spawn((byte)7, enemyIndex, 6, 4);
            this.dialog = this.createButton("揭竿而起", "战胜妲己，姜子牙必须存活。", screenHeight, -1);
            break;
        
        case 1:
        	// Stage 2: 太师闻仲
            this.mapTitle = "太师闻仲";
            this.mapCols2 = 16;
            this.mapCols = 16;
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
            this.leaders[this.counter] = Unit.spawn((byte)11, (byte)this.counter, 7, 8);
            Unit.spawn((byte)9, (byte)this.counter, 7, 9);
            Unit.spawn((byte)3, (byte)this.counter, 6, 11);
            Unit.spawn((byte)3, (byte)this.counter, 7, 11);
            Unit.spawn((byte)0, (byte)this.counter, 6, 12);
            Unit.spawn((byte)2, (byte)this.counter, 8, 10);
            this.leaders[enemyIndex] = Unit.spawn((byte)4, enemyIndex, 6, 4);
            Unit.spawn((byte)6, enemyIndex, 5, 5);
            Unit.spawn((byte)3, enemyIndex, 5, 2);
            Unit.spawn((byte)3, enemyIndex, 4, 2);
            Unit.spawn((byte)0, enemyIndex, 6, 3);
            Unit.spawn((byte)2, enemyIndex, 6, 2);
            this.dialog = this.createButton("太师闻仲", "战胜闻仲，姜子牙必须存活。", screenHeight, -1);
            break;
            
        case 2:
        	// Stage 3: 养精蓄锐
            this.mapTitle = "养精蓄锐";
            this.mapCols2 = 16;
            this.mapCols = 16;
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
            this.leaders[this.counter] = Unit.spawn((byte)8, (byte)this.counter, 7, 10);
            Unit.spawn((byte)9, (byte)this.counter, 9, 12);
            Unit.spawn((byte)3, (byte)this.counter, 7, 11);
            Unit.spawn((byte)3, (byte)this.counter, 6, 11);
            Unit.spawn((byte)0, (byte)this.counter, 8, 12);
            this.leaders[enemyIndex] = Unit.spawn((byte)4, enemyIndex, 6, 4);
            Unit.spawn((byte)6, enemyIndex, 5, 5);
            Unit.spawn((byte)3, enemyIndex, 8, 3);
            Unit.spawn((byte)3, enemyIndex, 7, 3);
            Unit.spawn((byte)2, enemyIndex, 5, 1);
            Unit.spawn((byte)0, enemyIndex, 4, 4);
            this.dialog = this.createButton("养精蓄锐", "全部消灭敌军，哪吒存活。", screenHeight, -1);
            break;
            
        case 3:
        	// Stage 4: 一决雌雄
            this.mapTitle = "一决雌雄";
            this.mapCols2 = 20;
            this.mapCols = 20;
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
            this.leaders[this.counter] = Unit.spawn((byte) 11, (byte)this.counter, 10, 12);
            Unit.spawn((byte)8, (byte)this.counter, 11, 12);
            Unit.spawn((byte)9, (byte)this.counter, 11, 14);
            Unit.spawn((byte)3, (byte)this.counter, 8, 15);
            Unit.spawn((byte)3, (byte)this.counter, 7, 14);
            Unit.spawn((byte)2, (byte)this.counter, 10, 17);
            Unit.spawn((byte)0, (byte)this.counter, 12, 17);
            this.leaders[enemyIndex] = Unit.spawn((byte)4, enemyIndex, 8, 5);
            Unit.spawn((byte)6, enemyIndex, 9, 5);
            Unit.spawn((byte)5, enemyIndex, 9, 4);
            Unit.spawn((byte)3, enemyIndex, 5, 1);
            Unit.spawn((byte)3, enemyIndex, 6, 1);
            Unit.spawn((byte)2, enemyIndex, 6, 7);
            Unit.spawn((byte)0, enemyIndex, 4, 6);
            this.dialog = this.createButton("一决雌雄", "战胜闻仲，姜子牙必须存活。", screenHeight, -1);
            break;
            
        case 4:
        	// Stage 5: 乘胜追击
            this.mapTitle = "乘胜追击";
            this.mapCols2 = 20;
            this.mapCols = 20;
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
            this.leaders[this.counter] = Unit.spawn((byte) 11, (byte)this.counter, 13, 14);
            Unit.spawn((byte)8, (byte)this.counter, 12, 13);
            Unit.spawn((byte)3, (byte)this.counter, 8, 14);
            Unit.spawn((byte)3, (byte)this.counter, 9, 13);
            Unit.spawn((byte)0, (byte)this.counter, 15, 11);
            Unit.spawn((byte)2, (byte)this.counter, 12, 13);
            Unit.spawn((byte)1, (byte)this.counter, 14, 13);
            this.leaders[enemyIndex] = Unit.spawn((byte) 4, enemyIndex, 6, 6);
            Unit.spawn((byte)5, enemyIndex, 8, 5);
            Unit.spawn((byte)3, enemyIndex, 6, 8);
            Unit.spawn((byte)3, enemyIndex, 4, 7);
            Unit.spawn((byte)2, enemyIndex, 8, 6);
            Unit.spawn((byte)1, enemyIndex, 4, 5);
            this.dialog = this.createButton("乘胜追击", "战胜闻仲军队,姜子牙必须存活。", screenHeight, -1);
            break;
            
        case 5:
        	// Stage 6: 雷震子
            this.mapTitle = "雷震子";
            this.mapCols2 = 20;
            this.mapCols = 20;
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
            this.leaders[this.counter] = Unit.spawn((byte) 10, (byte)this.counter, 19, 10);
            Unit.spawn((byte)3, (byte)this.counter, 12, 14);
            Unit.spawn((byte)3, (byte)this.counter, 14, 15);
            Unit.spawn((byte)0, (byte)this.counter, 9, 14);
            Unit.spawn((byte)2, (byte)this.counter, 12, 13);
            Unit.spawn((byte)1, (byte)this.counter, 13, 11);
            this.leaders[enemyIndex] = Unit.spawn((byte) 6, enemyIndex, 6, 7);
            Unit.spawn((byte)4, enemyIndex, 6, 6);
            Unit.spawn((byte)3, enemyIndex, 6, 4);
            Unit.spawn((byte)3, enemyIndex, 4, 4);
            Unit.spawn((byte)0, enemyIndex, 3, 7);
            Unit.spawn((byte)2, enemyIndex, 2, 8);
            this.dialog = this.createButton("雷震子", "雷震子必须存活。", screenHeight, -1);
            break;
            
        case 6:
        	// Stage 7: 辅佐周朝
            this.mapTitle = "辅佐周朝";
            this.mapCols2 = 20;
            this.mapCols = 20;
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
            this.leaders[this.counter] = Unit.spawn((byte) 11, (byte)this.counter, 5, 12);
            Unit.spawn((byte)8, (byte)this.counter, 8, 11);
            Unit.spawn((byte)9, (byte)this.counter, 6, 11);
            Unit.spawn((byte)3, (byte)this.counter, 5, 15);
            Unit.spawn((byte)0, (byte)this.counter, 6, 15);
            Unit.spawn((byte)2, (byte)this.counter, 9, 13);
            this.leaders[enemyIndex] = Unit.spawn((byte)4, enemyIndex, 15, 5);
            Unit.spawn((byte)6, enemyIndex, 16, 4);
            Unit.spawn((byte)5, enemyIndex, 13, 5);
            Unit.spawn((byte)3, enemyIndex, 10, 2);
            Unit.spawn((byte)3, enemyIndex, 12, 3);
            Unit.spawn((byte)0, enemyIndex, 15, 1);
            Unit.spawn((byte)2, enemyIndex, 18, 2);
            Unit.spawn((byte)1, enemyIndex, 17, 3);
            this.dialog = this.createButton("辅佐周朝", "战胜敌军。", screenHeight, -1);
            break;

        default:
            break;
        }

        this.moveBuffer = new byte[this.mapCols2][this.mapCols];
        this.distanceMap = new byte[this.mapCols2][this.mapCols];
        this.arenaRow = 0;
        int totalCount = 0;
        byte[][] spawnData = new byte[30][3];
        byte[][] keyPointData = new byte[30][2];

        // Record every cell at or above blockOffset; cells of type 9 also go into keyPoints.
        short x;
        short y;
        for(x = 0; x < this.mapCols2; ++x) {
            for(y = 0; y < this.mapCols; ++y) {
                this.moveBuffer[x][y] = 0;
                if (this.mapData[x][y] >= this.blockOffset) {
                    owner = this.getTileOwner(x, y);
                    spawnData[totalCount][0] = (byte)x;
                    spawnData[totalCount][1] = (byte)y;
                    spawnData[totalCount][2] = (byte)owner;
                    ++totalCount;
                    if (this.getTileType(x, y) == 9) {
                        keyPointData[this.arenaRow][0] = (byte)x;
                        keyPointData[this.arenaRow][1] = (byte)y;
                        ++this.arenaRow;
                    }
                }
            }
        }

        this.cellScores = new int[totalCount];
        this.spawnPoints = new byte[totalCount][];

        for(y = 0; y < totalCount; ++y) {
            this.spawnPoints[y] = spawnData[y];
        }

        this.keyPoints = new byte[this.arenaRow][2];
        System.arraycopy(keyPointData, 0, this.keyPoints, 0, this.arenaRow);

        this.lastKey = this.mapCols2 * 24;
        this.mapHeight = this.mapCols * 24;
        this.ended = false;
        this.hovered = null;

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

        this.fleetList = new Unit[this.spawnPoints.length];
        this.cellFlags = new byte[this.spawnPoints.length];
        this.cellSprites = new AnimatedUnit[this.spawnPoints.length];

        for(y = 0; y < this.spawnPoints.length; ++y) {
            if (this.getTileType(this.spawnPoints[y][0], this.spawnPoints[y][1]) == 8) {
                this.cellSprites[y] = AnimatedUnit.createEffect(this.effectSprite3, 0, -1, 0, 1, 250, (byte) 0);
                this.cellSprites[y].active = false;
            }
        }

        if (this.autoPlay2[this.currentPlayer] == 0) {
            this.sortUnitsByPriority();
        }

    }

    private void showEndTurnPrompt() {
        Unit[] playerUnits = getUnits(-1, -1, (byte) 0);

        for (int i = playerUnits.length - 1; i > -1; --i) {
            if (playerUnits[i].state2 == 0) {
                selectTile(playerUnits[i].gridX, playerUnits[i].gridY);
                break;
            }

            if (i == 0) {
                dialogId = 122;
                debugWidget = createButton(null, "是否结束此回合?", screenHeight, -1);
                debugWidget.setKeyEnabled((byte) 0, true);
                debugWidget.setParent(this);
                game.setScene(debugWidget);
                return;
            }
        }

    }

    private void clearSelection() {
        activeIndex = 0;
        selectedUnit = null;
        units = new Unit[0];
        fillGrid(moveBuffer, 0);
        attackFlag = false;
        animating = false;
    }

    private void fillGrid(byte[][] grid, int value) {
        for (int x = 0; x < mapCols2; x++) {
            for (int y = 0; y < mapCols; y++) {
                grid[x][y] = (byte) value;
            }
        }

    }

    private void beginUnitTurn(Unit unit) {
        cursorUnit = null;
        fillGrid(moveBuffer, 0);
        attackFlag = false;
        if (autoPlay2[currentPlayer] == 1) {
            dialogType = 1;
            cursorAnimating = true;
            camera.setOrder(frameSequences[0]);
            phase = 3;
            showMessage(buildActionMenu(unit, (byte) 0), (byte) 0);
        } else if (autoPlay2[currentPlayer] == 0) {
            aiState = 4;
            phase = 0;
        }
    }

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

    private void runIntro() throws Exception {
        switch (dialogType2) {
            case 0:
                ++dialogType2;
                startIntro(0, 1, 2);
                return;
            case 1:
                showMainMenu(null);
                game.clearKeys();
            default:

        }
    }

    public final void load() throws Exception {
        clock += 50L;
        if (gameState == 3) {
            updateText();
        } else if (gameState == 0) {
            runIntro();
        } else {
            updateScript();
            if (checkpoint != -1) {
                if (GameCanvas.featureFlags[0]) {
                    MenuWidget hintPanel = createPanel(HelpText.getHint(checkpoint, true), (byte) -1, (byte) 2);
                    hintPanel.fillColor = 7831691;
                    hintPanel.edgeColor = 7831691;
                    hintPanel.textColor = 16250855;
                }

                checkpoint = -1;
            }

            if (game.scene != this) {
                return;
            }

            if (phase == 0) {
                for (int i = 0; i < cellSprites.length; ++i) {
                    int owner = getTileOwner(spawnPoints[i][0], spawnPoints[i][1]);
                    if (cellSprites[i] != null && owner != -1 && owner != 0) {
                        if (!cellSprites[i].active && GameCanvas.random.nextInt() % 8 == 0) {
                            cellSprites[i].active = true;
                            cellSprites[i].setFrame(0);
                            cellSprites[i].lifeCount = 1;
                            cellSprites[i].setOffset((spawnPoints[i][0] + 1) * 24 - effectSprite3.cellWidth, spawnPoints[i][1] * 24 - 2);
                            pendingEvents.addElement(cellSprites[i]);
                        }
                    }
                }
            }

            if (fadeIn && ++fadeStep > 16) {
                fadeIn = false;
                fadeStep = 0;
            }

            if (timerActive && clock - timerStart >= timerDuration) {
                timerActive = false;
            }

            if (ended2) {
                ++endingTimer;
                if (endingTimer > 16) {
                    if (phase == 10) {
                        battleExitState = 1;
                    } else if (phase == 11) {
                        dialogActive = true;
                        dialogClosing = true;
                        dialogAnim = 0;
                        animFrame = 0;
                        elapsedTime = clock;
                    } else {
                        attackTarget2 = null;
                        clearSelection();
                    }

                    ended2 = false;
                }

            } else {
                if (dialogActive) {
                    if (busy) {
                        if (dialogAnim < 16) {
                            ++dialogAnim;
                        }
                    } else if (dialogClosing) {
                        ++dialogAnim;
                        if (dialogAnim > 16) {
                            dialogClosing = false;
                        }
                    }
                }

                if (attackFlag && cheatRound > 0) {
                    cheatRound -= 4;
                    if (cheatRound < 0) {
                        cheatRound = 0;
                    }
                }

                if (cursorAnimating && clock - lastCameraTime >= 200L) {
                    camera.nextFrame();
                    lastCameraTime = clock;
                }

                // Move the cursor sprite 8 pixels per tick towards the cursor tile
                int destOffsetX = cursorCol * 24;
                int destOffsetY = cursorRow * 24;
                int currOffsetX = camera.offsetX;
                int currOffsetY = camera.offsetY;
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

                camera.setOffset(currOffsetX, currOffsetY);
                if (!holdCharging && delay2 > 0) {
                    if (delay2 < 2) {
                        delay2 = 0;
                    } else {
                        delay2 /= 2;
                    }

                    dirty = true;
                    isRedraw = true;
                } else if (phase == 8) {
                    if (attackConfirmed != 0) {
                        for (int i = unitList.size() - 1; i >= 0; i--) {
                            Unit u = (Unit) unitList.elementAt(i);
                            if (u.state2 != 3 && currentPlayer == u.team && getTileType(u.gridX, u.gridY) == 8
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

                        attackConfirmed = 0;
                        holdCharging = false;
                        phase = 0;
                    } else if (delay2 >= PANEL_HEIGHT) {
                        attackConfirmed = 1;
                        startTurn();
                        String turnIntro;
                        if (autoPlay2[currentPlayer] == 1) {
                            turnIntro = new StringBuffer().append("").append(aiRound).toString();
                        } else {
                            turnIntro = "未知";
                        }

                        MenuWidget turnBanner = null;
                        if (colorIndices[currentPlayer] == 1) {
                            turnBanner = createButton(new StringBuffer().append("第").append(mapSeed).append("回合").toString(),
                                    HelpText.formatLabel(76, turnIntro), screenHeight, 1500);
                        } else if (colorIndices[currentPlayer] == 2) {
                            turnBanner = createButton("敌方回合", HelpText.formatLabel(76, turnIntro), screenHeight, 1500);
                        }

                        game.setScene(turnBanner);
                        turnBanner.edgeColor = palette[colorIndices[currentPlayer]];
                        return;
                    } else {
                        if (delay2 == 0) {
                            holdCharging = true;
                            delay2 = 1;
                        } else {
                            delay2 *= 2;
                        }

                        dirty = true;
                        isRedraw = true;
                    }
                } else if (phase == 9) {
                    phase = 0;
                } else if (phase == 11) {
                    if (!ended2 && animFrame == 0 && (phase2 == 1 || clock - elapsedTime >= 3000L || game.isAnyKeyHeld())) {
                        screenHeight = height;
                        centerY = halfHeight;
                        showMainMenu(null);
                        animFrame = 1;
                        dialogClosing = false;
                    }
                } else if (phase != 10 && phase != 14) {
                    if (phase == 13) {
                        if (attackStage == 0) {
                            int damage = activeUnit.attack(attackerCity);
                            attackerCity.startFlashing(400);
                            addSprite(activeSprite, attackerCity.offsetX, attackerCity.offsetY, 0, 0, 2, 50);
                            AnimatedUnit dmg = AnimatedUnit.createLabel("-" + damage, 0, -4, (byte) 1);
                            int dmgMapX = attackerCity.offsetX + attackerCity.cellWidth / 2;
                            if (dmgMapX + dmg.cellWidth / 2 > lastKey) {
                                dmgMapX = lastKey - dmg.cellWidth / 2;
                            } else if (dmgMapX - dmg.cellWidth / 2 < 0) {
                                dmgMapX = dmg.cellWidth / 2;
                            }

                            dmg.setOffset(dmgMapX, attackerCity.offsetY + attackerCity.cellHeight);
                            effectList.addElement(dmg);
                            attackStageTime = clock;
                            ++attackStage;
                        } else if (attackStage == 1) {
                            if (clock - attackStageTime >= 800L) {
                                selectTile(activeUnit.gridX, activeUnit.gridY);
                                if (attackerCity.canMeleeAttack(activeUnit.gridX, activeUnit.gridY)) {
                                    int damage = attackerCity.attack(activeUnit);
                                    activeUnit.startFlashing(400);
                                    addSprite(activeSprite, activeUnit.offsetX, activeUnit.offsetY, 0, 0, 2, 50);
                                    AnimatedUnit dmg = AnimatedUnit.createLabel("-" + damage, 0, -4, (byte) 1);
                                    int dmgMapX = activeUnit.offsetX + activeUnit.cellWidth / 2;
                                    if (dmgMapX + dmg.cellWidth / 2 > lastKey) {
                                        dmgMapX = lastKey - dmg.cellWidth / 2;
                                    } else if (dmgMapX - dmg.cellWidth / 2 < 0) {
                                        dmgMapX = dmg.cellWidth / 2;
                                    }

                                    dmg.setOffset(dmgMapX, activeUnit.offsetY + activeUnit.cellHeight);
                                    effectList.addElement(dmg);
                                    attackStageTime = clock;
                                    ++attackStage;
                                } else {
                                    resolveTurn();
                                }
                            }
                        } else if (clock - attackStageTime >= 800L) {
                            resolveTurn();
                        }
                    } else if (activeUnit2 == null) {
                        if (defender != null) {
                            --deathCountdown;
                            if (deathCountdown <= 0) {
                                playDeathEffect(defender);
                                setTile((byte) 27, defender.gridX, defender.gridY);
                                defender = null;
                            }
                        } else if (attackTarget != null) {
                            System.out.println("aU=!null");
                            if (clock - attackStartTime >= 300L && isCameraOnTile(attackTarget.gridX, attackTarget.gridY)) {
                                if (phase2 == 0 && stage == 7 && attackTarget == leaders[1]) {
                                    aiTurn = true;
                                } else {
                                    attackTarget.state2 = 3;
                                    attackTarget.reserved = 3;
                                    if (attackTarget.type == 11) {
                                        attackTarget.remove();
                                    }
                                }

                                attackTarget = null;
                                showEndTurnPrompt();
                            }
                        } else if (attackQueue.size() > 0) {
                            System.out.println("升级=!null");
                            Unit promoted = (Unit) attackQueue.elementAt(0);
                            if (comboCount == 0) {
                                selectTile(promoted.gridX, promoted.gridY);
                                comboCount = 1;
                            } else if (isCameraOnTile(promoted.gridX, promoted.gridY)) {
                                if (comboCount <= 5) {
                                    int comboInterval = 200;
                                    if (comboCount == 5) {
                                        comboInterval = 1000;
                                    }

                                    int mapX = promoted.offsetX + (promoted.cellWidth - levelUpSprite.cellWidth) / 2;
                                    int mapY = promoted.offsetY - comboCount * 4;
                                    if (mapX < 0) {
                                        mapX = 0;
                                    } else if (mapX + levelUpSprite.cellWidth > lastKey) {
                                        mapX = lastKey - levelUpSprite.cellWidth;
                                    }

                                    if (mapY < 0) {
                                        mapY = 0;
                                    }

                                    addSprite(levelUpSprite, mapX, mapY, 0, 0, 1, comboInterval);
                                }

                                ++comboCount;
                                if (comboCount >= 20) {
                                    attackQueue.removeElement(promoted);
                                    comboCount = 0;
                                    if (promoted.type != 9 && promoted.level <= 6 && promoted.level % 2 == 0) {
                                        game.setScene(createButton(null, new StringBuffer().append("晋升:\n").append(promoted.name).toString(), screenWidth, 2000));
                                    }
                                }
                            }
                        } else if (attacker != null) {
                            System.out.println("ax=!null");
                            if (clock - hitStartTime >= 400L) {
                                attacker.remove();
                                Unit replacement = Unit.spawn((byte) 10, hitType, attacker.gridX, attacker.gridY);
                                replacement.retreat();
                                attacker = null;
                            }
                        } else if (!ended) {
                            if (phase == 2) {
                                if (selectedUnit.state2 != 1 && isMovedOnMap) {
                                    beginUnitTurn(selectedUnit);
                                }
                            } else if (autoPlay2[currentPlayer] == 0) {
                                updateState();
                            } else if (isCurrentGame()) {
                                if (attackPending && game.isKeyHeld(FLAG_TOP)) {
                                    game.pressKey(16);
                                    game.releaseKey(FLAG_TOP);
                                }

                                if (phase != 5) {
                                    if (phase != 6 && phase != 7) {
                                        if (clock - lastCursorMoveTime >= 150L && camera.offsetX % 24 == 0 && camera.offsetY % 24 == 0) {
                                            if (game.consumeKey(4) || game.isLongPress(4)) {
                                                if (cursorCol > 0) {
                                                    --cursorCol;
                                                }

                                                needsRedraw = true;
                                                lastCursorMoveTime = clock;
                                            } else if (game.consumeKey(8) || game.isLongPress(8)) {
                                                if (cursorCol < mapCols2 - 1) {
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
                                                if (cursorRow < mapCols - 1) {
                                                    ++cursorRow;
                                                }

                                                needsRedraw = true;
                                                lastCursorMoveTime = clock;
                                            }

                                            if (needsRedraw) {
                                                if (phase == 1) {
                                                    if (moveBuffer[cursorCol][cursorRow] > 0) {
                                                        eventList = selectedUnit.buildPath(selectedUnit.gridX, selectedUnit.gridY, cursorCol, cursorRow);
                                                    }
                                                } else {
                                                    hoverUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                }

                                                isRedraw = true;
                                            }

                                            needsRedraw = false;
                                        }

                                        if (phase == 1 || phase == 0) {
                                            if (game.consumeKey(256)) {
                                                System.out.println("key7");
                                                Unit unit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                if (unit != null) {
                                                    MenuWidget dialog = new MenuWidget((byte) 15, 15);
                                                    dialog.availHeight = screenHeight;
                                                    dialog.hidden = true;
                                                    MenuWidget header = new MenuWidget((byte) 5, 2);
                                                    header.slideOffset -= header.width2;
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

                                                    info.layoutTextBlock(null, text, screenWidth, screenHeight - header.height2);
                                                    info.slideOffset += info.width2;
                                                    dialog.addChild(header, 0, 0, 0);
                                                    dialog.addChild(info, 0, header.height2, 0);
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
                                                if (moveBuffer[cursorCol][cursorRow] > 0 && (occupant == null || occupant == selectedUnit)) {
                                                    cityCount = selectedUnit.gridX;
                                                    landCount = selectedUnit.gridY;
                                                    selectedUnit.moveTo(cursorCol, cursorRow, true);
                                                    cursorUnit = selectedUnit;
                                                    cursorAnimating = false;
                                                    attackFlag = false;
                                                    eventList = null;
                                                    mainWindow = null;
                                                    canAttack = false;
                                                    attackPending = false;
                                                    phase = 2;
                                                }

                                                game.releaseKey(16);
                                            }
                                        } else if (phase == 0) {
                                            if (game.consumeKey(512)) {
                                                int tries = 0;
                                                Unit leader = leaders[currentPlayer];
                                                if (hoverUnit != null && hoverUnit.type == 6) {
                                                    leader = unitGrid[currentPlayer][(hoverUnit.slot + 1) % unitCounts[currentPlayer]];
                                                }

                                                // Skip over units that are already out of play
                                                while (++tries < unitCounts[currentPlayer] && leader.state2 == 3) {
                                                    leader = unitGrid[currentPlayer][(leader.slot + 1) % unitCounts[currentPlayer]];
                                                }

                                                if (leader != null && leader.state2 != 3) {
                                                    selectTile(leader.gridX, leader.gridY);
                                                    centerOnTile(leader.gridX, leader.gridY);
                                                }
                                            } else if (game.consumeKey(32)) {
                                                if (animating) {
                                                    fillGrid(moveBuffer, 0);
                                                    attackFlag = false;
                                                    animating = false;
                                                } else {
                                                    selectedUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                    if (selectedUnit != null) {
                                                        fillGrid(moveBuffer, 0);
                                                        selectedUnit.markMoveRange(moveBuffer);
                                                        animating = true;
                                                        attackFlag = true;
                                                        cheatRound = 12;
                                                    }
                                                }

                                                game.releaseKey(32);
                                            } else if (game.consumeKey(16) || game.consumeKey(FLAG_TOP)) {
                                                selectedUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                                if (selectedUnit != null && selectedUnit.state2 == 0 && selectedUnit.team == currentPlayer) {
                                                    byte[] actions = buildActionMenu(selectedUnit, (byte) 1);
                                                    if (actions.length > 1) {
                                                        showMessage(actions, (byte) 0);
                                                    } else {
                                                        isAnimating = false;
                                                        beginAttack(selectedUnit);
                                                    }
                                                } else if (getTileType(cursorCol, cursorRow) == 9 && isOwnedBySide(cursorCol, cursorRow, currentPlayer)) {
                                                    showMessage(new byte[]{0}, (byte) 0);
                                                } else {
                                                    selectedUnit = null;
                                                    showInGameMenu(halfHeight, height, this);
                                                }

                                                game.clearKeys();
                                            }
                                        }

                                    } else {
                                        if (game.consumeKey(4) || game.consumeKey(1)) {
                                            --activeIndex;
                                            if (activeIndex < 0) {
                                                activeIndex = units.length - 1;
                                            }

                                            game.releaseKey(4);
                                            game.releaseKey(1);
                                            needsRedraw = true;
                                        } else if (game.consumeKey(8) || game.consumeKey(2)) {
                                            ++activeIndex;
                                            if (activeIndex >= units.length) {
                                                activeIndex = 0;
                                            }

                                            game.releaseKey(8);
                                            game.releaseKey(2);
                                            needsRedraw = true;
                                        }

                                        selectTile(units[activeIndex].gridX, units[activeIndex].gridY);
                                        if (needsRedraw) {
                                            hoverUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
                                            isRedraw = true;
                                        }

                                        if (game.consumeKey(16)) {
                                            if (phase == 6) {
                                                resolveAction(selectedUnit, units[activeIndex]);
                                            } else if (phase == 7) {
                                                playHitEffect(units[activeIndex], currentPlayer);
                                                selectedUnit.retreat();
                                                showEndTurnPrompt();
                                                phase = 0;
                                            }

                                            mainWindow = null;
                                            attackFlag = false;
                                            animating = false;
                                            canAttack = false;
                                            attackPending = false;
                                        }

                                        needsRedraw = false;
                                    }
                                }

                            }
                        }
                    }
                } else if (battleExitState != 1 && (phase != 14 || battleExitState == 2)) {
                    if (battleExitState == 0) {
                        ended2 = true;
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
                            updatePhase();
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
                if (canAttack && game.isKeyHeld(FLAG_BOTTOM)) {
                    if (phase == 1) {
                        phase = 0;
                        fillGrid(moveBuffer, 0);
                        eventList = null;
                        camera.setOrder(frameSequences[0]);
                        selectTile(selectedUnit.gridX, selectedUnit.gridY);
                        selectedUnit = null;
                    } else if (phase == 6 || phase == 7) {
                        phase = previousPhase;
                        fillGrid(moveBuffer, 0);
                        camera.setOrder(frameSequences[0]);
                        selectTile(selectedUnit.gridX, selectedUnit.gridY);
                        game.setScene(mainWindow);
                    }

                    attackFlag = false;
                    animating = false;
                    game.releaseKey(FLAG_BOTTOM);
                    canAttack = false;
                    attackPending = false;
                }

                for (int i = effectList.size() - 1; i >= 0; i--) {
                    AnimatedUnit current = (AnimatedUnit) effectList.elementAt(i);
                    current.update();
                    if (!current.active) {
                        effectList.removeElement(current);
                    }
                }

                int total = pendingEvents.size();

                for (int idx = 0; idx < total; ++idx) {
                    effectList.addElement(pendingEvents.elementAt(idx));
                }

                pendingEvents.removeAllElements();
            }
        }
    }

    private void playDeathEffect(Unit unit) {
        int bottom = unit.offsetY + 24;

        int puff;
        int dy;
        for (puff = 0; puff < 5; ++puff) {
            dy = GameCanvas.randomRange(-4, -1);
            int lifeCount = 1;
            int duration = 50 + 50 * GameCanvas.randomBelow(4);
            addSprite(effectSprite3, unit.offsetX, bottom - effectSprite3.cellHeight, -2 + puff, dy, lifeCount, duration);
        }

        addSprite(effectSprite, unit.offsetX, unit.offsetY, 0, 0, 1, 100);
    }

    private void playHitEffect(Unit target, byte team) {
        this.attacker = target;
        hitType = team;
        addSprite(effectSprite, target.offsetX - 8, target.offsetY - 8, 1, 1, 3, 50);
        addSprite(effectSprite, target.offsetX + 8, target.offsetY - 8, -1, 1, 3, 50);
        addSprite(effectSprite, target.offsetX - 8, target.offsetY + 8, 1, -1, 3, 50);
        addSprite(effectSprite, target.offsetX + 8, target.offsetY + 8, -1, -1, 3, 50);
        hitStartTime = clock;
    }

    private void centerCamera() {
        if (cursorUnit == null) {
            smoothScroll(camera.offsetX + 12, camera.offsetY + 12);
        } else {
            smoothScroll(cursorUnit.offsetX + 12, cursorUnit.offsetY + 12);
        }
    }

    private boolean isCameraAtPixel(int x, int y) {
        return cameraX == clampCameraX(x) && cameraY == clampY2(y);
    }

    private boolean isCameraOnTile(int col, int row) {
        return isCameraAtPixel(col * 24 + 12, row * 24 + 12);
    }

    private int clampCameraX(int x) {
        if (lastKey > screenWidth) {
            x = cameraMaxX - x;
            if (x > 0) {
                x = 0;
            } else if (x < screenWidth - lastKey) {
                x = screenWidth - lastKey;
            }
        } else {
            x = (screenWidth - lastKey) / 2;
        }

        return x;
    }

    private int clampY2(int y) {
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
        cameraY = clampY2(y);
    }

    private void centerOnTile(int col, int row) {
        setViewOffset((col * 24) + 12, (row * 24) + 12);
    }

    private void smoothScroll(int targetX, int targetY) {
        isMovedOnMap = true;
        int destX = clampCameraX(targetX);
        int destY = clampY2(targetY);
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
            isMovedOnMap = false;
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
            isMovedOnMap = false;
        }
    }

    private void selectTile(int col, int row) {
        cursorCol = col;
        cursorRow = row;
        camera.setOffset(col * 24, row * 24);
        hoverUnit = findUnitAt(cursorCol, cursorRow, (byte) 0);
        isRedraw = true;
    }

    private void drawTiles(Graphics g) {
        int startCol = -cameraX / 24;
        int startRow = -cameraY / 24;
        if (startRow < 0) {
            startRow = 0;
        }
        int endCol = (screenWidth - cameraX - 1) / 24;
        int endRow = (screenHeight - cameraY - 1) / 24;
        if (endRow >= mapCols) {
            endRow = mapCols - 1;
        }
        int drawX = cameraX < 0 ? cameraX % 24 : cameraX;
        int drawY = cameraY < 0 ? cameraY % 24 : cameraY;
        int flashFrame = 0;
        if (animating) {
            flashFrame = 1;
        }
        for (int row = startRow; row <= endRow; row++) {
            int px = drawX;
            for (int col = startCol; col <= endCol; col++) {
                byte tile = mapData[col][row];
                mapTiles[tile].draw(g, px, drawY);
                if (attackFlag && moveBuffer[col][row] > 0) {
                    if (cheatRound != 0) {
                        if (drawY + cheatRound >= screenHeight) {
                            g.setClip(0, 0, 0, 0);
                        } else {
                            g.clipRect(px + cheatRound, drawY + cheatRound,
                                24 - (cheatRound << 1),
                                24 - (cheatRound << 1));
                        }
                    }
                    boardEffect.paintFrame(g, flashFrame, px, drawY, 0);
                    if (cheatRound != 0) {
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

    private static int scaleColor(int col0, int num, int den) {
        int r = ((col0 & 0xFF0000) * num / den) & 0xFF0000;
        int g = ((col0 & 0xFF00) * num / den) & 0xFF00;
        int blue = ((col0 & 0xFF) * num / den);
        return r | g | blue;
    }

    private void startIntro(int introIndex, int dialogState, int dialogCount) throws Exception {
        this.dialogState = dialogState;
        this.dialogCount = dialogCount;
        if (this.dialogState == 3) {
            this.dialogState = 1;
        }
        if (this.dialogCount == 3) {
            this.dialogCount = 1;
        }
        skipToMessageIfSeen = gameState;
        try {
            nextItemErrorMessage = new Sprite("intro", introIndex);
        } catch (Exception e) {
            // 没有插图时只显示文字
        }
        lineSpace = GameCanvas.boldLineHeight;
        if (nextItemErrorMessage != null) {
            textState = nextItemErrorMessage.height;
            menuCurrentIndex = 0;
            menuMaxVisible = (height - nextItemErrorMessage.height) / lineSpace;
        } else {
            textState = 0;
            menuCurrentIndex = 16;
            menuMaxVisible = height / lineSpace;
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
        menuNames = wrapText(text, width, GameCanvas.boldFont);
        unitSpellCount = height - lineSpace;
        dialogIndex = 0;
        isDialogShown = false;
        game.clearKeys();
        gameState = 3;
    }

    private void startText(String text) {
        skipToMessageIfSeen = gameState;
        menuNames = wrapText(text, width, GameCanvas.boldFont);
        menuCurrentIndex = 16;
        isDialogShown = false;
        dialogState = 3;
        dialogCount = 3;
        textState = 0;
        lineSpace = GameCanvas.boldLineHeight;
        menuMaxVisible = height / lineSpace;
        unitSpellCount = height - lineSpace;
        dialogIndex = 0;
        game.clearKeys();
        gameState = 3;
    }

    private void updateText() {
        if (isDialogShown) {
            menuCurrentIndex--;
            if (menuCurrentIndex < 0) {
                menuCurrentIndex = 0;
                gameState = skipToMessageIfSeen;
                nextItemErrorMessage = null;
                menuNames = null;
                return;
            }
        } else {
            if ((dialogState == 2 && menuCurrentIndex < 40)
                    || (dialogState != 2 && menuCurrentIndex < 16)) {
                menuCurrentIndex++;
            } else {
                unitSpellCount--;
                if (unitSpellCount < textState) {
                    unitSpellCount = textState + lineSpace;
                    dialogIndex++;
                }
            }
            if (game.isKeyHeld(16) || dialogIndex >= menuNames.length || game.isKeyHeld(FLAG_TOP)) {
                isDialogShown = true;
                if (nextItemErrorMessage == null
                        && dialogIndex >= menuNames.length) {
                    menuCurrentIndex = 0;
                } else {
                    if (dialogCount == 2) {
                        menuCurrentIndex = 40;
                    } else {
                        menuCurrentIndex = 16;
                    }
                }
            }
        }
    }

    private void drawText(Graphics g) {
        g.setFont(GameCanvas.boldFont);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (nextItemErrorMessage != null) {
            int fadeSteps = 16;
            //背景渐隐渐现
            if (!isDialogShown
                    && ((dialogState == 2 && menuCurrentIndex >= 40)
                    || (dialogState != 2 && menuCurrentIndex >= 16))) {
                nextItemErrorMessage.draw(g, 0, 0);
            } else {
                if ((dialogCount == 2 && isDialogShown)
                        || (dialogState == 2 && !isDialogShown)) {
                    drawRotatingBar(g, menuCurrentIndex, 40, 0, nextItemErrorMessage, 0, 0, 3);
                } else if ((dialogCount == 3 && isDialogShown)
                        || (dialogState == 3 && !isDialogShown)) {
                    nextItemErrorMessage.draw(g, 0, 0);
                    int blend = 255 * (fadeSteps - menuCurrentIndex) / fadeSteps << 24;
                    GameCanvas.fillColorRect(g, blend, 0, 0, nextItemErrorMessage.width,
                        nextItemErrorMessage.height);
                } else {
                    nextItemErrorMessage.draw(g, 0, 0);
                    if (isDialogShown) {
                        if (dialogCount == 1 && menuCurrentIndex <= fadeSteps) {
                            drawFadeStripes(g, 0, fadeSteps - menuCurrentIndex, fadeSteps, 0, 0, 0, 0, width,
                                    height);
                        }
                    } else {
                        //显示模式
                        if (dialogState == 0) {
                            //显示从白到透明
                            if (menuCurrentIndex <= fadeSteps) {
                                drawFadeStripes(g, 0xFFFFFF, menuCurrentIndex, fadeSteps, 1, 0, 0, 0,
                                        width, height);
                            }
                        } else if (dialogState == 1) {
                            //显示从黑到透明
                            if (menuCurrentIndex <= fadeSteps) {
                                drawFadeStripes(g, 0, menuCurrentIndex, fadeSteps, 1, 0, 0, 0, width,
                                        nextItemErrorMessage.height);
                            }
                        }
                    }
                }
            }
        }
        g.setClip(0, 0, width, height);
        int textFade = menuCurrentIndex;
        if (isDialogShown && dialogCount == 2) {
            textFade -= 24;
            if (textFade < 0) textFade = 0;
        }
        int drawY = unitSpellCount;
        for (int i = dialogIndex;
             i < dialogIndex + menuMaxVisible && i < menuNames.length && drawY < height - lineSpace;
             i++, drawY += lineSpace) {
            int visibleHeight = lineSpace;
            if (drawY < textState + lineSpace) {
                visibleHeight = drawY - textState;
            } else if (drawY + lineSpace > height - lineSpace) {
                visibleHeight = height - lineSpace - drawY;
            }
            int color = 0xDFE0CA;
            if (visibleHeight < lineSpace) {
                color = scaleColor(color, visibleHeight, lineSpace);
            }
            if (isDialogShown) {
                color = blendColor(0, color, textFade, 16);
            }
            g.setColor(color);
            GameCanvas.drawTextAt(g, menuNames[i], halfWidth, drawY + 3, 17);
        }
        if (!isDialogShown) {
            drawStatusIcon(g, FLAG_TOP, 2, height);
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
        if (isRecruitAnimating) {
            drawLoading(g);
            return;
        }
        if (dialogActive) {
            if (dialogAnim >= 16) {
                if (phase == 11 || phase == 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                    return;
                }
                drawLoading(g);
            } else {
                drawFadeStripes(g, 0, dialogAnim, 16, 0, 0, 0, 0, width, height);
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
        } else if (phase != 11 || dialogActive) {
            g.setClip(0, 0, screenWidth, screenHeight);//限定绘制范围
            if (lastKey < screenWidth || mapHeight < screenHeight) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);//以黑色填充
            }
            if (timerActive) {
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
                if (u.state2 != 3 && u != selectedUnit) u.paint(g, cameraX, cameraY);
            }
            n = unitList.size();
            for (int i = 0; i < n; i++) {//画血条
                ((Unit) unitList.elementAt(i)).drawHealth(g, cameraX, cameraY);
            }
            //画选中单位的移动路线
            if (eventList != null) {
                g.setColor(14745682);
                int segmentLength = 12 + (pathWidth / 4);
                int farStart = 24 - segmentLength;
                int pathLength = eventList.size();
                for (int i = 0; i < pathLength; i++) {
                    short[] next;
                    short[] prev;
                    short[] cell = (short[]) eventList.elementAt(i);
                    int x = cell[0] * 24 + cameraX;
                    int y = cell[1] * 24 + cameraY;
                    int cx = x + 12, cy = y + 12;
                    if (i != 0) {
                        prev = (short[]) eventList.elementAt(i - 1);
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
                        shadowSprite.paintCurrent(g, cx, cy, 3);
                    } else {
                        next = (short[]) eventList.elementAt(i + 1);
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
                camera.paintCurrent(g, cameraX + 12, cameraY + 12, 3);
            }
            //游戏界面的特效
            n = effectList.size();
            for (int i = 0; i < n; i++) {
                AnimatedUnit effect = (AnimatedUnit) effectList.elementAt(i);
                effect.paint(g, cameraX, cameraY + effect.bounce);
            }
            g.setClip(0, 0, width, height);
            int panelTop = height - PANEL_HEIGHT;
            if (delay2 > 0) {
                MenuWidget.drawPanel(g, 0, panelTop, screenWidth, PANEL_HEIGHT, 14);
                g.setClip(0, 0, width, height);
            }
            int pad = (PANEL_HEIGHT - 24) >> 1;
            int boxSize = 24 + pad * 2;
            int boxX = width - boxSize;
            int top = panelTop + delay2;
            if (dirty) {
                dirty = false;
                MenuWidget.drawBorderedPanel(g, 0, top, boxX + 1, PANEL_HEIGHT, 0, 5779975,
                        palette[colorIndices[currentPlayer]], delay2, PANEL_HEIGHT);
                int textY = height - PANEL_HEIGHT / 2 + delay2;
                int goldX = 10;
                if (screenWidth <= 120) {
                    goldX = 4;
                }
                hudSprite2.paintFrame(g, 1, goldX, textY, 6);
                int textX = goldX + (hudSprite2.cellWidth + 1);
                if (autoPlay2[currentPlayer] == 1) {
                    GameCanvas.drawText(g, "" + cameraPos[currentPlayer], textX, textY, 1, 6);
                } else {
                    GameCanvas.drawText(g, "- - -", textX, textY, 1, 6);
                }
                g.setClip(0, 0, width, height);
            }
            Unit unitAtCursor;
            if (cursorAnimating && pad > 0 && (unitAtCursor = findUnitAt(cursorCol, cursorRow, (byte) 0)) != null) {
                if (pad > 0) {
                    //上屏单位名字框
                    drawFrame(g, boxX - boxSize - 18, top - PANEL_HEIGHT - 2, boxSize * 2 + 20, PANEL_HEIGHT);
                }
                g.setColor(palette[colorIndices[unitAtCursor.team]]);
                GameCanvas.drawTextAt(g, unitAtCursor.name, boxX - 5, top - PANEL_HEIGHT + 4, 17);
            }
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
                                + TILE_SCORES[getTileType(
                                cursorCol, cursorRow)],
                        tileX + 24, tileY + 24, 0, 40);
                if (pad == 0) {
                    g.setColor(0);
                    g.drawRect(tileX, tileY, 24, 24);
                }
            }
            if (phase == 6 && units[activeIndex].state2 != 4) {
                int comparisonY = 0;
                if (cursorRow * 24 <= screenHeight / 2 - 24) {
                    comparisonY = screenHeight - dialogSprite.cellHeight - dialogY + 2;
                }
                drawUnitComparison(g, selectedUnit,
                        units[activeIndex], comparisonY);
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
            if (canAttack) {
                drawStatusIcon(g, FLAG_BOTTOM, 1, screenHeight);
            }
            if (attackPending) {
                drawStatusIcon(g, FLAG_TOP, 0, screenHeight);
            }
            if (gameState == 1 && (autoPlay2[currentPlayer] == 0 || phase == 0) && phase != 11) {
                drawStatusIcon(g, FLAG_TOP, 3, screenHeight);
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
                  String attackText = "" + (unit.attackStat + bonus);
                  text = attackText + "-" + (unit.defense + bonus);
               } else {
                  text = "0-0";
               }
            } else if (column == 1) {
               bonus = unit.getDefenseBonus(opponent);
               text = "" + (unit.agility + bonus);
            } else {
               text = "" + unit.level;
            }

            GameCanvas.drawGlyphs(graphics, text, textX, cellY + 1, 0);
            if (bonus > 0) {
               this.arrowIconSprite.paintFrame(graphics, 0, textX + 1 + GameCanvas.stringWidth2((byte)0, text), cellY + cellHeight / 2, 6);
            } else if (bonus < 0) {
               this.arrowIconSprite.paintFrame(graphics, 1, textX + 1 + GameCanvas.stringWidth2((byte)0, text), cellY + cellHeight / 2, 6);
            }

            cellY += rowHeight;
         }

         x = cellX + cellWidth;
      }

   }

   public final void drawStatusIcon(Graphics graphics, int align, int frame, int y) {
      int x = 0;
      int anchor = 0;
      if (align == FLAG_TOP) {
         anchor = 36;
      } else if (align == FLAG_BOTTOM) {
         x = this.width;
         anchor = 40;
      }

      this.bottomBar.paintFrame(graphics, frame, x, y, anchor);
   }

   public final Unit findUnitAt(int x, int y, byte mode) {
      Unit found = null;
      int size = this.unitList.size();

      for(int index = 0; index < size; ++index) {
         Unit unit;
         int unitX;
         int unitY;
         if ((unit = (Unit)this.unitList.elementAt(index)).state2 == 1) {
            unitX = unit.targetX;
            unitY = unit.targetY;
         } else {
            unitX = unit.gridX;
            unitY = unit.gridY;
         }

         if (x == unitX && y == unitY) {
            if (mode == 0) {
               if (unit.state2 != 3) {
                  found = unit;
                  break;
               }
            } else if (mode == 1 && unit.state2 == 3) {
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

   private void resetTurnState() {
      this.attackConfirmed = 0;
      this.delay2 = 0;
      this.phase = 8;
      this.elapsedTime = this.clock;
   }

   private void startTurn() {
      this.leaderPositions[this.currentPlayer][0] = (byte)this.cursorCol;
      this.leaderPositions[this.currentPlayer][1] = (byte)this.cursorRow;
      ++this.mapSeed;
      this.currentPlayer = (byte)((this.currentPlayer + 1) % this.playerCount);

      Unit unit;
      for(int index = this.unitList.size() - 1; index >= 0; --index) {
         if ((unit = (Unit)this.unitList.elementAt(index)).state2 == 3) {
            if (unit.type != 9 && --unit.reserved <= 0) {
               unit.remove();
            }
         } else {
            unit.state2 = 0;
            if ((unit.statusFlags & 1) != 0 && unit.stunnedBy == this.currentPlayer) {
               unit.removeStatus((byte) 1);
            }

            if (unit.team == this.currentPlayer) {
               unit.removeStatus((byte) 2);
            }

            unit.spare = 0;
         }
      }

      this.aiRound = 0;

      // owned buildings pay income at the start of the turn
      for(int x = 0; x < this.mapData.length; ++x) {
         for(int y = 0; y < this.mapData[x].length; ++y) {
            if (this.isOwnedBySide(x, y, this.currentPlayer)) {
               if (this.getTileType(x, y) == 8) {
                  this.aiRound += 30;
               } else if (this.getTileType(x, y) == 9) {
                  this.aiRound += 50;
               }
            }
         }
      }

      this.cameraPos[this.currentPlayer] += this.aiRound;

      for(int index = 0; index < this.spawnPoints.length; ++index) {
         this.cellScores[index] = 0;
      }

      if (this.autoPlay2[this.currentPlayer] == 1) {
         this.selectTile(this.leaderPositions[this.currentPlayer][0], this.leaderPositions[this.currentPlayer][1]);
      }

      this.needsRedraw = true;
      this.dirty = true;
      if (this.autoPlay2[this.currentPlayer] == 0) {
         this.sortUnitsByPriority();
      } else {
         Unit.speed = Unit.defaultSpeed;
      }

      // skip sides that have neither units nor key points left
      if (this.countUnits(-1, 0, this.currentPlayer) <= 0 && this.countKeyPointsOwned(this.currentPlayer) == 0) {
         this.startTurn();
      }

   }

   private boolean isCapturable(Unit unit) {
      return unit.type == 0 && this.getTileType(unit.gridX, unit.gridY) == 7 && this.mapData[unit.gridX][unit.gridY] < this.blockOffset;
   }

   private boolean isCaptureTarget(Unit unit) {
      return unit.type > 2 && (this.getTileType(unit.gridX, unit.gridY) == 9 || this.getTileType(unit.gridX, unit.gridY) == 8) && !this.isOwnedBy(unit.gridX, unit.gridY, this.teamOf[unit.team]);
   }

   private void setTile(byte tile, int x, int y) {
      this.mapData[x][y] = tile;
   }

   private void upgradeTile(int x, int y, int owner) {
      if (this.mapData[x][y] >= this.blockOffset) {
         this.setTile((byte)(this.blockOffset + owner * 2 + (this.mapData[x][y] - this.blockOffset) % 2), x, y);
      }

   }

   private int getTileOwner(int x, int y) {
      return this.getOwnerFrom(x, y, this.mapData);
   }

   private int getOwnerFrom(int x, int y, byte[][] map) {
      return map[x][y] >= this.blockOffset ? (map[x][y] - this.blockOffset) / 2 : -1;
   }

   private int mapIndex(int owner) {
      return owner != -1 && owner != 0 ? this.indexMap[owner] : -1;
   }

   public final boolean isOwnedBy(int x, int y, int team) {
      int player;
      if ((player = this.mapIndex(this.getTileOwner(x, y))) > -1) {
         return team == this.teamOf[player];
      } else {
         return false;
      }
   }

   private boolean isOwnedBySide(int x, int y, int player) {
      return this.getTileOwner(x, y) == this.colorIndices[player];
   }

   private int countKeyPointsOwned(int player) {
      int count = 0;

      for(int index = 0; index < this.arenaRow; ++index) {
         if (this.isOwnedBySide(this.keyPoints[index][0], this.keyPoints[index][1], player)) {
            ++count;
         }
      }

      return count;
   }

   private int countUnits(int type, int state, byte player) {
      int count = 0;
      int size = this.unitList.size();

      for(int index = 0; index < size; ++index) {
         Unit unit = (Unit)this.unitList.elementAt(index);
         if ((type == -1 || unit.type == type) && (state == -1 && unit.state2 != 3 || state == unit.state2) && (player == -1 || unit.team == player)) {
            ++count;
         }
      }

      return count;
   }

   private Unit[] getUnits(int type, int state, byte player) {
      Vector matches = new Vector();
      int size = this.unitList.size();

      for(int index = 0; index < size; ++index) {
         Unit unit = (Unit)this.unitList.elementAt(index);
         if ((type == -1 || unit.type == type) && (state == -1 && unit.state2 != 3 || state == unit.state2) && (player == -1 || unit.team == player)) {
            matches.addElement(unit);
         }
      }

      Unit[] result = new Unit[matches.size()];
      matches.copyInto(result);
      return result;
   }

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

   private boolean canSpawnUnit(byte type, int x, int y) {
      if (this.mapDepth > this.countUnits(-1, -1, this.currentPlayer) - this.countUnits(10, -1, this.currentPlayer) && type <= this.gridSize && Unit.costs[type] <= this.cameraPos[this.currentPlayer] && Unit.costs[type] > 0) {
         this.fillGrid(this.moveBuffer, 0);
         return Unit.floodFill(this.moveBuffer, x, y, Unit.moveRange[type], -1, type, this.currentPlayer, true);
      } else {
         return false;
      }
   }

   private boolean canSpawnUnitOfType(Unit unit, int x, int y) {
      if (this.mapDepth > this.countUnits(-1, -1, this.currentPlayer) - this.countUnits(10, -1, this.currentPlayer) && (unit.type <= this.gridSize || unit.type == 6) && unit.cost <= this.cameraPos[this.currentPlayer]) {
         this.fillGrid(this.moveBuffer, 0);
         return Unit.floodFill(this.moveBuffer, x, y, Unit.moveRange[unit.type], -1, unit.type, this.currentPlayer, true);
      } else {
         return false;
      }
   }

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

      this.fleetList = new Unit[this.spawnPoints.length];
      this.cellFlags = new byte[this.spawnPoints.length];
      Unit.speed = Unit.labelOffsetY;
      this.moveStage = 0;
      this.aiState = 0;
   }

   private void updateState() throws Exception {
      if (this.aiState == 4) {
         if (this.attackTarget2 == null && this.bestHelper == null) {
            if (this.isCaptureTarget(this.selectedUnit)) {
               int tileIndex = this.findTileIndex(this.selectedUnit.gridX, this.selectedUnit.gridY);
               if (this.comboLimit != -1 && this.comboLimit != tileIndex) {
                  this.fleetList[this.comboLimit] = this.fleetList[tileIndex];
                  this.fleetList[tileIndex] = this.selectedUnit;
               }

               this.upgradeTile(this.selectedUnit.gridX, this.selectedUnit.gridY, this.colorIndices[this.selectedUnit.team]);
               HelpText.game.setScene(createButton(null, "\u88ab\u5360\u9886!", this.screenHeight, 1000));
               this.phase = 9;
               this.elapsedTime = this.clock;
            } else if (!this.isCapturable(this.selectedUnit)) {
               this.phase = 0;
            }

            this.selectedUnit.retreat();
            this.selectedUnit = null;
            this.aiState = 0;
         } else {
            this.aiState = 5;
            this.selectedUnit.markAttackRange(this.moveBuffer, this.selectedUnit.gridX, this.selectedUnit.gridY);
            this.animating = true;
            this.attackPending = true;
            this.dateTime = this.clock;
            if (this.attackTarget2 != null) {
               this.camera.setOrder(frameSequences[1]);
               this.selectTile(this.attackTarget2.gridX, this.attackTarget2.gridY);
            } else if (this.bestHelper != null) {
               this.selectTile(this.bestHelper.gridX, this.bestHelper.gridY);
            }
         }

         this.aiTurn = true;
      } else {
         if (this.aiState == 5) {
            if (this.clock - this.dateTime >= 500L) {
               if (this.attackTarget2 != null) {
                  this.resolveAction(this.selectedUnit, this.attackTarget2);
               } else if (this.bestHelper != null) {
                  this.playHitEffect(this.bestHelper, this.currentPlayer);
                  this.bestHelper = null;
                  this.aiState = 7;
                  this.selectedUnit.retreat();
               }

               this.attackPending = false;
               this.animating = false;
            }
         } else if (this.aiState == 7) {
            if (this.attacker == null) {
               this.aiState = 0;
               this.phase = 0;
            }
         } else if (this.aiState == 6) {
            if (this.clock - this.dateTime >= 1000L) {
               this.attackTarget2 = null;
               this.aiState = 0;
               this.phase = 0;
            }
         } else {
            if (this.aiState == 2) {
               return;
            }

            if (this.aiState == 3) {
               // scripted leader move: wait for the camera, then walk to the chosen tile
               if (this.moveStage == 0) {
                  if (this.isCameraAtPixel(this.selectedUnit.offsetX + 12, this.selectedUnit.offsetY + 12)) {
                     if (this.phase2 == 0 && this.stage == 7 && this.selectedUnit == this.leaders[1]) {
                        this.cursorUnit = null;
                        Unit[] candidates;
                        if ((candidates = this.getUnits(-1, -1, (byte)0)).length > 0) {
                           this.selectUnit(candidates[GameCanvas.randomBelow(candidates.length)]);
                        }

                        this.aiState = 4;
                        return;
                     }

                     this.moveStage = 1;
                     this.dateTime = this.clock;
                  }
               } else if (this.moveStage == 1) {
                  if (this.clock - this.dateTime >= 100L) {
                     this.attackPending = true;
                     this.animating = false;
                     this.moveStage = 2;
                     this.phase = 1;
                     this.dateTime = this.clock;
                  }
               } else if (this.moveStage == 2) {
                  if (this.clock - this.dateTime >= 200L) {
                     this.cursorCol = this.bestX;
                     this.cursorRow = this.bestY;
                     this.camera.setOffset(this.bestX * 24, this.bestY * 24);
                     this.eventList = this.selectedUnit.buildPath(this.selectedUnit.gridX, this.selectedUnit.gridY, this.cursorCol, this.cursorRow);
                     this.moveStage = 3;
                     this.dateTime = this.clock;
                  }
               } else if (this.moveStage == 3 && this.clock - this.dateTime >= 200L) {
                  this.eventList = null;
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
                        if (this.teamOf[(other = (Unit)this.unitList.elementAt(unitIndex)).team] != this.teamOf[this.currentPlayer] && other.hasStatus((short)16)) {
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
                  for(int slot = 0; slot < this.unitCounts[this.currentPlayer]; ++slot) {
                     if (this.unitGrid[this.currentPlayer][slot] != null && this.unitGrid[this.currentPlayer][slot].state2 == 3 && this.canSpawnUnitOfType(this.unitGrid[this.currentPlayer][slot], baseX, baseY)) {
                        recruited = this.placeUnit(this.unitGrid[this.currentPlayer][slot], baseX, baseY);
                     }
                  }
               }

               if (ownedBases > 0 && recruited == null) {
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

                     if (this.cameraPos[this.currentPlayer] >= 1000 || this.countUnits(-1, -1, this.currentPlayer) < 8 || alliedUnits < enemyUnits) {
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

               if (recruited != null) {
                  this.planAiTurn(recruited);
               } else {
                  this.armyList = null;
                  this.moveQueue = null;
                  this.resetTurnState();
               }
            } else {
               if (this.phase2 == 0 && this.stage == 7 && this.leaders[1].state2 != 2) {
                  Unit leader = this.leaders[1];
                  this.selectedUnit = leader;
                  this.selectTile(leader.gridX, leader.gridY);
                  this.cursorUnit = leader;
                  this.aiState = 3;
                  this.moveQueue.removeElement(leader);
                  return;
               }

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

    private void planAiTurn(Unit unit) {
        this.selectedUnit = unit;
        this.aiTurn = true;
        fillGrid(moveBuffer, 0);
        this.selectedUnit.floodMoveRange(moveBuffer);
        Unit other = null;
        this.attackPending = false;
        // units of the current player
        this.armyList = getUnits(-1, -1, this.currentPlayer);
        // one analysis row per unit, per leader and per spawn point
        int row = 0;
        this.mapLayers = new int[this.leaders.length + this.armyList.length + this.spawnPoints.length][5];
        // calculate the attack analysis
        this.maxScore = 0;
        int minDist = 10000;
        this.arenaCol = -1;
        this.arenaSize = -1;
        this.comboTimer = -1;
        this.comboLimit = -1;
        for (int k = 0; k < this.armyList.length + this.leaders.length; k++) {
            other = null;
            if (k >= this.armyList.length) {
                // leaders
                if ((other = this.leaders[k - this.armyList.length]) != null) {
                    if (other.state2 == 3) {
                        other = null;
                    } else if (this.teamOf[other.team] != this.teamOf[this.currentPlayer] && this.leaders[this.currentPlayer] == null) {
                        // our own leader is gone: target enemy leaders
                        this.mapLayers[row][2] += other.estimateDamage(other.gridX, other.gridY, null) * 2;
                    } else if (this.mapSeed >= 15 && this.teamOf[other.team] != this.teamOf[this.currentPlayer] && countUnits(-1, -1, other.team) < 4 && countUnits(-1, -1, this.currentPlayer) >= 8) {
                        // attack weak leaders with superior armies
                        this.mapLayers[row][2] += other.estimateDamage(other.gridX, other.gridY, null) * 2;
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
                this.mapLayers[row][0] = other.gridX;
                this.mapLayers[row][1] = other.gridY;
                if (other.team == this.currentPlayer) {
                    Unit[] foe = other.collectTargets(other.gridX, other.gridY, 1, 5, (byte) 0);
                    for (int j = 0; j < foe.length; j++) {
                        if (foe[j].state2 != 4) {
                            // skip dead units
                            this.mapLayers[row][2] += foe[j].estimateDamage(foe[j].gridX, foe[j].gridY, other);
                        }
                    }
                }
                // threatened position: add its costs and its distance
                if (this.mapLayers[row][2] > 0) {
                    this.mapLayers[row][4] += other.estimateDamage(other.gridX, other.gridY, null);
                    this.mapLayers[row][4] += other.spare;
                    if (this.mapLayers[row][2] > this.maxScore) {
                        this.maxScore = this.mapLayers[row][2];
                    }
                    // distance from the selected unit, at least 1
                    this.mapLayers[row][3] = Math.abs(other.gridX - this.selectedUnit.gridX) + Math.abs(other.gridY - this.selectedUnit.gridY);
                    if (this.mapLayers[row][3] < 1) {
                        this.mapLayers[row][3] = 1;
                    }
                    if (this.mapLayers[row][3] < minDist) {
                        minDist = this.mapLayers[row][3];
                    }
                } else {
                    // will be skipped later
                    this.mapLayers[row][2] = -6666;
                }
            } else {
                this.mapLayers[row][2] = -6666;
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
            this.mapLayers[row][2] = -6666;
            if ((isOwned || this.fleetList[s] != null)) {
                Unit[] foes = this.selectedUnit.collectTargets(x, spawnY, 1, 5, (byte) 0);
                this.mapLayers[row][0] = x;
                this.mapLayers[row][1] = spawnY;
                this.mapLayers[row][2] = 0;
                // add estimated damage
                for (int k = 0; k < foes.length; k++) {
                    if (foes[k].state2 != 4) {
                        if (this.fleetList[s] != null && !isOwned) {
                            this.mapLayers[row][2] += foes[k].estimateDamage(foes[k].gridX, foes[k].gridY, null);
                        } else if (terrain == 8 && foes[k].hasStatus((short) 8) || terrain == 9 && foes[k].hasStatus((short) 16)) {
                            this.mapLayers[row][2] += foes[k].estimateDamage(foes[k].gridX, foes[k].gridY, null);
                        }
                    }
                }
                // nothing scored at this spawn point
                if (this.mapLayers[row][2] == 0) {
                    if (this.fleetList[s] != null && !isOwned) {
                        this.mapLayers[row][2] = 100;
                        this.mapLayers[row][4] += 2000;
                    } else {
                        this.mapLayers[row][2] = -6666;
                    }
                }
                if (this.mapLayers[row][2] != -6666) {
                    this.mapLayers[row][4] += this.cellScores[s];
                    if (this.mapLayers[row][2] > this.maxScore) {
                        this.maxScore = this.mapLayers[row][2];
                    }
                    // distance from the selected unit, at least 1
                    this.mapLayers[row][3] = Math.abs(x - this.selectedUnit.gridX) + Math.abs(spawnY - this.selectedUnit.gridY);
                    if (this.mapLayers[row][3] < 1) {
                        this.mapLayers[row][3] = 1;
                    }
                    if (this.mapLayers[row][3] < minDist) {
                        minDist = this.mapLayers[row][3];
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
            } else if ((this.fleetList[s] == null || this.fleetList[s] == this.selectedUnit) && ((terrain == 8 && this.selectedUnit.type > 3) || (terrain == 9 && this.selectedUnit.type > 3))) {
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
                this.comboLimit = nearestSpawn;
            }
            this.fleetList[bestIndex] = this.selectedUnit;
            this.arenaCol = this.spawnPoints[bestIndex][0];
            this.arenaSize = this.spawnPoints[bestIndex][1];
            fillGrid(this.distanceMap, 0);
            Unit.floodFill(this.distanceMap, this.arenaCol, this.arenaSize, 10, -1, this.selectedUnit.type, this.currentPlayer, false);
        } else if (this.leaders[this.currentPlayer] == null || nearestSpawn == -1 || (!this.selectedUnit.hasStatus((short) 16) && !this.selectedUnit.hasStatus((short) 8))) {
            // pick the row with the best score
            int bestIdx = -1;
            int bestValue = -6666;
            for (int r = 0; r < row; r++) {
                if (this.mapLayers[r][2] > -6666) {
                    if (this.mapLayers[r][2] > 0) {
                        this.mapLayers[r][2] = this.mapLayers[r][2] * minDist / this.mapLayers[r][3];
                    }
                    this.mapLayers[r][2] -= this.mapLayers[r][4];
                    if (this.mapLayers[r][2] > bestValue) {
                        bestValue = this.mapLayers[r][2];
                        bestIdx = r;
                    }
                }
            }
            if (bestIdx != -1) {
                int estimated = 0;
                estimated = this.selectedUnit.estimateDamage(this.selectedUnit.gridX, this.selectedUnit.gridY, null);
                if (bestIdx < this.armyList.length) {
                    this.armyList[bestIdx].spare += estimated;
                } else if (bestIdx < this.leaders.length + this.armyList.length) {
                    this.leaders[bestIdx - this.armyList.length].spare += estimated;
                } else {
                    this.comboTimer = bestIdx - this.leaders.length - this.armyList.length;
                    this.cellScores[this.comboTimer] += estimated;
                }
                this.arenaCol = this.mapLayers[bestIdx][0];
                this.arenaSize = this.mapLayers[bestIdx][1];
                fillGrid(this.distanceMap, 0);
                Unit.floodFill(this.distanceMap, this.arenaCol, this.arenaSize, 10, -1, this.selectedUnit.type, this.currentPlayer, false);
            }
        } else {
            // flagged unit heads for the nearest claimable spawn point
            this.comboLimit = nearestSpawn;
            this.fleetList[nearestSpawn] = this.selectedUnit;
            this.arenaCol = this.spawnPoints[nearestSpawn][0];
            this.arenaSize = this.spawnPoints[nearestSpawn][1];
            fillGrid(this.distanceMap, 0);
            Unit.floodFill(this.distanceMap, this.arenaCol, this.arenaSize, 10, -1, this.selectedUnit.type, this.currentPlayer, false);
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
                if (this.moveBuffer[x][y] > 0 && (((stacked = findUnitAt(x, y, (byte) 0)) == null) || (stacked == this.selectedUnit) || (this.fallbackUnit == null && stacked.team == this.selectedUnit.team && stacked.state2 == 0))) {
                    // evaluate all available targets
                    if (!this.selectedUnit.hasStatus((short) 512) || (stacked == this.selectedUnit)) {
                        Unit[] opponents = this.selectedUnit.findTargets(x, y, (byte) 0);
                        for (int k = 0; k < opponents.length; k++) {
                            int curScore = 0;
                            if ((curScore = scoreCell(this.selectedUnit, x, y, opponents[k], null)) > bestScore) {
                                this.bestHelper = null;
                                this.attackTarget2 = opponents[k];
                                bestScore = curScore;
                                this.bestX = x;
                                this.bestY = y;
                            }
                        }
                    }
                    // basic score without attacking...
                    int curScore = 0;
                    if ((curScore = scoreCell(this.selectedUnit, x, y, null, null)) > bestScore) {
                        this.attackTarget2 = null;
                        this.bestHelper = null;
                        bestScore = curScore;
                        this.bestX = x;
                        this.bestY = y;
                    }
                }
            }
        }
        if (this.comboLimit != -1) {
            // mark our target destination
            this.cellFlags[this.comboLimit] = (byte) (10 - this.distanceMap[this.bestX][this.bestY]);
        }
        this.fallbackUnit = null;
        if ((other = findUnitAt(this.bestX, this.bestY, (byte) 0)) != null && other != this.selectedUnit) {
            // another unit occupies the chosen cell
            this.fallbackUnit = other;
            this.aiState = 0;
            return;
        }
        // do the actual move (or attack)
        selectTile(this.selectedUnit.gridX, this.selectedUnit.gridY);
        this.cursorUnit = this.selectedUnit;
        this.aiState = 3;
    }

    private int scoreCell(Unit unit, int x, int y, Unit target, Unit opponent) {
        int score = 0;
        // calculate proximity score
        if (this.comboLimit != -1 && this.leaders[unit.team] != null) {
            if (this.arenaCol != -1) {
                if (this.distanceMap[x][y] > 0) {
                    // inside the flood-filled area around the goal
                    score += 100 + 100 * this.distanceMap[x][y] / 10;
                } else {
                    // progress toward the goal
                    score += 100 * (Math.abs(this.arenaCol - unit.gridX) + Math.abs(this.arenaSize - unit.gridY) - (Math.abs(this.arenaCol - x) + Math.abs(this.arenaSize - y))) / (Unit.moveRange[unit.type] - 1);
                    if (terrainDefense[getTileType(x, y)] <= 1) {
                        score += 20;
                    }
                }
            }
            if (target == null && !isOwnedBy(x, y, this.teamOf[unit.team])) {
                // flagged units prefer matching tiles they don't own
                if (unit.hasStatus((short) 16) && getTileType(x, y) == 9) {
                    score += 300;
                } else if (unit.hasStatus((short) 8) && (getTileType(x, y) == 8 || this.mapData[x][y] == 27)) {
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
            if (target.state2 == 4) {
                int cityOwner = getTileOwner(target.gridX, target.gridY);
                int spotIndex = findTileIndex(target.gridX, target.gridY);
                if (cityOwner != 0 && spotIndex != -1 && this.fleetList[spotIndex] == null) {
                    score += unit.estimateDamage(x, y, target) / 2;
                }
            } else {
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
        int terrain = TILE_SCORES[getTileType(x, y)];
        score += terrain;
        // wounded units value owned tiles
        if (unit.health < 100 && isOwnedBy(x, y, this.teamOf[unit.team])) {
            score += 100 - unit.health;
        }
        int tileIndex = findTileIndex(x, y);
        if (this.distanceMap[x][y] > 0) {
            // capped closeness to the goal
            int closeness = this.distanceMap[x][y];
            int cap = 10 - Unit.moveRange[unit.type] / 2;
            if (closeness > cap) {
                closeness = cap;
            }
            score += 50 + 100 * closeness / cap;
        } else if (this.arenaCol != -1) {
            // give scores according to distance to our goal...
            score += 50 * (Math.abs(this.arenaCol - unit.gridX) + Math.abs(this.arenaSize - unit.gridY) - (Math.abs(this.arenaCol - x) + Math.abs(this.arenaSize - y))) / (Unit.moveRange[unit.type] - 1);
        }
        // penalty for a spawn point reserved by another waiting unit
        Unit other;
        if ((tileIndex != -1) && (((other = this.fleetList[tileIndex]) != null) && (other != unit) && (other.state2 == 0) && (this.cellFlags[tileIndex] < Unit.moveRange[other.type]))) {
            score -= 200;
        }
        // bonus for the distance moved
        score += 20 * (Math.abs(x - unit.gridX) + Math.abs(y - unit.gridY)) / (Unit.moveRange[unit.type] - 1);
        return score;
    }

    private int findTileIndex(int x, int y) {
        for (int k = 0; k < this.spawnPoints.length; k++) {
            if (this.spawnPoints[k][0] == x && this.spawnPoints[k][1] == y) {
                return k;
            }
        }
        return -1;
    }

    private void setDelay(int delay) {
        this.delay = delay;
        this.gameOver2 = true;
    }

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

    private MenuWidget createButton(String title, String caption, int areaHeight, int timeout) {
        return createTextButton(title, caption, areaHeight, -1, timeout);
    }

    private MenuWidget createTextButton(String title, String caption, int areaHeight, int maxHeight, int timeout) {
        MenuWidget button;
        (button = new MenuWidget((byte) 10, 12)).layoutTextBlock(title, caption, this.width, maxHeight);
        button.layoutAt(this.halfWidth, areaHeight / 2, 3);
        button.parent = this;
        button.timeout = timeout;
        return button;
    }

    private void updatePhase() throws Exception {
        if (this.phase2 == 0) {
            this.delay2 = PANEL_HEIGHT;
            this.holdCharging = true;
            this.autoPlay = false;
            this.frameFont = createButton(null, this.mapTitle, this.height, 2000);
            this.frameFont.layoutAt(this.halfWidth, this.halfHeight, 3);
            this.dialogActive = true;
            this.dialogClosing = true;
            this.dialogAnim = 0;
        }
        // per-stage setup
        if (this.stage == 0) {
            this.gridSize = 0;
            this.cameraPos[0] = 0;
            this.cameraPos[1] = 0;
            Unit.speed = 4;
            this.bgm = 2;
            centerOnTile(this.leaders[0].gridX, this.leaders[0].gridY);
            selectTile(this.leaders[0].gridX, this.leaders[0].gridY);
            this.dialogActive = false;
            this.aiTurn = false;
            this.gfxFleeTimer = 0;
        } else if (this.stage == 1) {
            this.gridSize = 1;
            this.cameraPos[0] = 300;
            this.cameraPos[1] = 50;
            this.dialogActive = false;
            this.aiTurn = false;
            this.gfxFleeTimer = 0;
        } else if (this.stage == 2) {
            this.gridSize = 0;
            this.cameraPos[0] = 0;
            this.cameraPos[1] = 0;
            this.dialogActive = false;
            this.aiTurn = false;
            this.gfxFleeTimer = 0;
        } else if (this.stage == 3) {
            this.gridSize = 1;
            this.cameraPos[0] = 400;
            this.cameraPos[1] = 400;
            centerOnTile(this.leaders[0].gridX, this.leaders[0].gridY);
            this.dialogActive = false;
            this.aiTurn = false;
            this.gfxFleeTimer = 0;
        } else if (this.stage == 4) {
            this.gridSize = 1;
            this.cameraPos[0] = 300;
            this.cameraPos[1] = 50;
            this.dialogActive = false;
            this.aiTurn = false;
            startIntro(1, 3, 3);
            centerOnTile(this.leaders[0].gridX, this.leaders[0].gridY);
            this.gfxFleeTimer = 0;
        } else if (this.stage == 5) {
            this.gridSize = 1;
            this.dialogActive = false;
            this.cameraPos[0] = 600;
            this.cameraPos[1] = 0;
            selectTile(this.leaders[0].gridX, this.leaders[0].gridY);
            setTarget(this.leaders[0].gridX, this.leaders[0].gridY);
            this.aiTurn = false;
            this.gfxFleeTimer = 0;
        } else if (this.stage == 6) {
            this.gridSize = 1;
            this.dialogActive = false;
            this.cameraPos[0] = 600;
            this.cameraPos[1] = 0;
            selectTile(this.leaders[0].gridX, this.leaders[0].gridY);
            setTarget(this.leaders[0].gridX, this.leaders[0].gridY);
            this.aiTurn = false;
            this.gfxFleeTimer = 0;
        }
    }

    private void updateScript() throws Exception {
        if (delay > 0) {
            delay--;
            if (delay > 0) {
                return;
            }
        }

        if (this.isBattlePaused) {
            if (gfxFleeTimer == 0) {
                retreatStarted = true;
                hintTimer = 0;
                phase = 11;
                elapsedTime = clock; // 游戏结束 stays 3 s (phase 11 in load())
                gfxFleeTimer = 1;
            }
            return;
        }

        if (gameState != 1 || gfxFleeTimer == -1) {
            return;
        }

        // wait until the camera has reached the target tile
        if (prevX != -1) {
            if (!isCameraOnTile(prevX, menuPage)) {
                return;
            }
            prevX = -1;
            menuPage = -1;
        }

        if (stage != 5) {
            if (phase != 11) {
                // any player unit in status 3 forces a retreat
                int noRetreat = 1;
                for (int i = 0; i < unitCounts[0]; ++i) {
                    if (unitGrid[0][i].state2 == 3) {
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
            switch (gfxFleeTimer) {
            case 0:
                gfxFleeTimer++;
                break;
            case 1:
                game.setScene(frameFont);
                setDelay(10);
                gfxFleeTimer++;
                break;
            case 2:
                fadeIn = true;
                gfxFleeTimer++;
                break;
            case 3:
                gfxFleeTimer++;
                break;
            case 4:
                setDelay(15);
                bgm = 12;
                Unit.speed = Unit.defaultSpeed;
                gfxFleeTimer++;
                break;
            case 5:
                createPanel(
                        "\u59b2\u5df1\uff0c\u4f60\u8fd9\u5996\u5b7d\uff0c\u8ff7\u60d1\u7ea3\u738b\u6b8b\u5bb3\u767e\u59d3\uff0c\u5feb\u62ff\u547d\u6765\uff01",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer++;
                break;
            case 6:
                createPanel(
                        "\u54fc\uff0c\u59dc\u5c1a\uff0c\u4f60\u8fd9\u8001\u5934\u5904\u5904\u4e0e\u6211\u4e3a\u654c\uff0c\u4eca\u65e5\u5c31\u8ba9\u4f60\u5c1d\u5c1d\u6211\u7684\u5389\u5bb3\u3002",
                        (byte) 0, (byte) 4);
                setDelay(5);
                gfxFleeTimer++;
                break;
            case 7:
                Unit.spawn((byte) 3, (byte) 0, 6, 11).moveTo(6, 9,
                        false);
                Unit.spawn((byte) 0, (byte) 0, 9, 11).moveTo(9, 7,
                        false);
                Unit.spawn((byte) 2, (byte) 0, 7, 11).moveTo(7, 8,
                        false);
                setDelay(15);
                gfxFleeTimer++;
                break;
            case 8:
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
                gfxFleeTimer++;
                break;
            case 10:
                setTarget(leaders[0].gridX, leaders[0].gridY);
                setDelay(15);
                resetScene();
                break;
            case 11:
                if (pendingCount == 0) {
                    checkpoint = 0;
                    gfxFleeTimer++;
                }
                break;
            case 12:
                if (currentPlayer == 0 && phase == 1
                        && cheatRound == 0) {
                    checkpoint = 1;
                    gfxFleeTimer++;
                }
                break;
            case 13:
                if (currentPlayer == 0 && hovered != null) {
                    checkpoint = 2;
                    gfxFleeTimer++;
                }
                break;
            case 14:
                if (currentPlayer == 0 && hovered != null) {
                    checkpoint = 3;
                    gfxFleeTimer++;
                }
                break;
            case 15:
                if (countUnits(-1, 2, (byte) 0) >= 3) {
                    checkpoint = 4;
                    gfxFleeTimer = 16;
                } else if (mapSeed >= 1) {
                    gfxFleeTimer += 1;
                }
                break;
            case 16:
                if (mapSeed >= 2) {
                    checkpoint = 5;
                    gfxFleeTimer++;
                }
                break;
            case 17:
                checkpoint = 6;
                gfxFleeTimer += 1;
                break;
            case 18:
                if (phase == 1 && currentPlayer == 0) {
                    checkpoint = 7;
                    gfxFleeTimer += 1;
                }
                break;
            case 19:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(10);
                    gfxFleeTimer = 20;
                }
                break;
            case 20:
                endTask();
                break;
            }
            break;
        case 1:
            // campaign 2
            switch (gfxFleeTimer) {
            case 0:
                game.setScene(frameFont);
                setDelay(5);
                gfxFleeTimer = 1;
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
                gfxFleeTimer = 3;
                break;
            case 3:
                createPanel(
                        "\u6211\u5728\u671d\u6b4c\u7684\u65f6\u5019\u6ca1\u6709\u89c1\u8fc7\u592a\u5e08\uff0c\u4eca\u5929\u4ed6\u9886\u5175\u6765\u6b64\uff0c\u6211\u8981\u53bb\u4f1a\u4f1a\u4ed6\uff0c\u770b\u4ed6\u519b\u961f\u7eaa\u6cd5\u5982\u4f55\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 4;
                break;
            case 4:
                gfxFleeTimer = 5;
                break;
            case 5:
                resetScene();
                gfxFleeTimer = 6;
                break;
            case 6:
                setDelay(5);
                gfxFleeTimer = 7;
                break;
            case 7:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(10);
                    gfxFleeTimer = 8;
                }
                break;
            case 8:
                endTask();
                break;
            }
            break;
        case 2:;
            // campaign 3
            switch (gfxFleeTimer) {
            case 0:
                game.setScene(frameFont);
                setDelay(5);
                gfxFleeTimer = 1;
                break;
            case 1:
                fadeIn = true;
                selectTile(leaders[0].gridX,
                        leaders[0].gridY);
                setDelay(15);
                gfxFleeTimer++;
                break;
            case 2:
                createPanel(
                        "\u95fb\u4ef2\u5e26\u5175\u7684\u6c34\u5e73\u679c\u7136\u975e\u540c\u5c0f\u53ef\uff0c\u53ea\u53ef\u60dc\u7ea3\u738b\u65e0\u5fb7\uff0c\u5546\u671d\u7684\u5929\u6570\u5df2\u5230\uff0c\u6211\u4eec\u8981\u8f85\u4f50\u6b66\u738b\u5e73\u5b9a\u653b\u4e0b\u671d\u6b4c\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 3;
                break;
            case 3:
                createPanel(
                        "\u4e1e\u76f8\u6682\u4e14\u4f11\u606f\u51e0\u65e5\u518d\u4e0e\u4ed6\u4ea4\u6218\uff0c\u5b9a\u80fd\u6218\u80dc\u95fb\u4ef2\uff0c\u5982\u679c\u80fd\u4e58\u80dc\u52ab\u8425\uff0c\u632b\u5176\u524d\u950b\uff0c\u4e00\u5b9a\u53ef\u4ee5\u6218\u80dc\u95fb\u4ef2\u5927\u519b\u3002",
                        (byte) 6, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 4;
                break;
            case 4:
                createPanel(
                        "\u4e1e\u76f8\u5728\u6b64\u4f11\u606f\uff0c\u770b\u6211\u5e26\u4eba\u53bb\u4e0e\u4ed6\u4ea4\u6218\u3002",
                        (byte) 3, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 5;
                break;
            case 5:
                resetScene();
                setDelay(5);
                gfxFleeTimer = 6;
                break;
            case 6:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(10);
                    gfxFleeTimer = 7;
                }
                break;
            case 7:
                endTask();
                break;
            }
            break;
        case 3:
            // campaign 4
            switch (gfxFleeTimer) {
            case 0:
                setDelay(5);
                gfxFleeTimer = 1;
                break;
            case 1:
                game.setScene(frameFont);
                setDelay(17);
                fadeIn = true;
                gfxFleeTimer = 2;
                break;
            case 2:
                createPanel(
                        "\u6211\u519b\u5df2\u7ecf\u4f11\u606f\u4e863\u65e5\uff0c\u4eca\u65e5\u8981\u548c\u95fb\u4ef2\u4e00\u51b3\u96cc\u96c4\uff0c\u54ea\u5412\u3001\u6768\u622c\uff0c\u4f60\u4eec\u4e14\u968f\u6211\u4e00\u540c\u51fa\u6218\u3002",
                        (byte) 1, (byte) 4);
                setDelay(8);
                gfxFleeTimer = 3;
                break;
            case 3:
                createPanel("\u662f\uff0c\u5e08\u53d4\u3002", (byte) 3, (byte) 4);
                gfxFleeTimer = 4;
                break;
            case 4:
                createPanel("\u662f\uff0c\u5e08\u53d4\u3002", (byte) 6, (byte) 4);
                gfxFleeTimer = 5;
                setDelay(5);
                break;
            case 5:
                resetScene();
                setDelay(15);
                gfxFleeTimer = 6;
                break;
            case 6:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    setDelay(15);
                    gfxFleeTimer = 7;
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
            switch (gfxFleeTimer) {
            case 0:
                setDelay(5);
                gfxFleeTimer = 1;
                break;
            case 1:
                game.setScene(frameFont);
                fadeIn = true;
                setDelay(10);
                gfxFleeTimer = 2;
                break;
            case 2:
                setDelay(15);
                gfxFleeTimer = 3;
                break;
            case 3:
                createPanel(
                        "\u4eca\u65e5\u65d7\u5f00\u5f97\u80dc\uff0c\u6211\u4eec\u5fc5\u987b\u4e58\u80dc\u8ffd\u51fb\uff0c\u4e0d\u80fd\u7ed9\u95fb\u592a\u5e08\u4e00\u70b9\u673a\u4f1a\uff0c\u6768\u622c\uff0c\u4f60\u5e26\u4eba\u53bb\u5c06\u95fb\u4ef2\u519b\u961f\u7684\u884c\u7cae\u70e7\u6bc1\uff0c\u6211\u4eec\u4ece\u524d\u9762\u4f6f\u653b\uff0c\u5fc5\u80fd\u5f97\u624b\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 4;
                break;
            case 4:
                createPanel("\u672b\u5c06\u8fd9\u5c31\u5e26\u5175\u524d\u5f80\uff0c\u4e1e\u76f8\u653e\u5fc3\u3002",
                        (byte) 6, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 5;
                break;
            case 5:
                resetScene();
                gfxFleeTimer = 6;
                break;
            case 6:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    aiEnabled = false;
                    setDelay(10);
                    gfxFleeTimer = 7;
                }
                break;
            case 7:
                createPanel(
                        "\u4e0d\u597d\uff0c\u6211\u519b\u7cae\u8349\u88ab\u70e7\uff0c\u5927\u8425\u96be\u7acb\uff0c\u4eca\u65e5\u9700\u901f\u901f\u64a4\u9000\uff0c\u91cd\u632f\u65d7\u9f13\u540e\u518d\u5e73\u5b9a\u8fd9\u4e9b\u53db\u8d3c\u3002",
                        (byte) 6, (byte) 4);
                setDelay(5);
                battleActive = false;
                gfxFleeTimer = 8;
                break;
            case 8:
                endTask();
                break;
            }
            break;
        case 5:
            // campaign 6
            switch (gfxFleeTimer) {
            case 0:
                setDelay(5);
                gfxFleeTimer = 1;
                break;
            case 1:
                game.setScene(frameFont);
                fadeIn = true;
                setDelay(10);
                gfxFleeTimer = 2;
                break;
            case 2:
                setDelay(15);
                gfxFleeTimer = 3;
                break;
            case 3:
                createPanel(
                        "\u5e08\u5085\u547d\u6211\u4e0b\u5c71\u8f85\u4f50\u5468\u671d\uff0c\u5e78\u597d\u8fd9\u5c31\u9047\u5230\u8d25\u5175\uff0c\u6211\u4e14\u4e0a\u524d\u5927\u6218\u4e00\u756a\uff0c\u4e5f\u7b97\u7acb\u4e2a\u5c0f\u529f\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 4;
                break;
            case 4:
                findUnitAt(19, 10, (byte) 0).moveTo(10, 10,
                        false);
                setDelay(15);
                gfxFleeTimer = 5;
                break;
            case 5:
                createPanel(
                        "\u4e0d\u597d\uff0c\u8f9b\u73af\uff0c\u4f60\u770b\u524d\u9762\u98de\u6765\u4e00\u4eba\uff0c\u751a\u662f\u51f6\u6076\uff0c\u4f60\u53ef\u8981\u5c0f\u5fc3\u3002",
                        (byte) 4, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 6;
                break;
            case 6:
                createPanel("\u54ea\u91cc\u8d70\uff0c\u5403\u6211\u4e00\u62db\uff01", (byte) 6, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 7;
                break;
            case 7:
                setTarget(6, 6);
                createPanel("\u592a\u5e08\u5148\u884c\u64a4\u5175\uff0c\u672b\u5c06\u4e0a\u524d\u62b5\u6321\u3002",
                        (byte) 5, (byte) 4);
                setDelay(5);
                break;
            case 8:
                findUnitAt(6, 6, (byte) 0).moveTo(6, 0,
                        false);
                setDelay(15);
                gfxFleeTimer = 9;
                break;
            case 9:
                findUnitAt(6, 0, (byte) 0).remove();
                setDelay(5);
                gfxFleeTimer = 10;
                break;
            case 10:
                resetScene();
                gfxFleeTimer = 11;
                break;
            case 11:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(10);
                    gfxFleeTimer = 12;
                }
                break;
            case 12:
                createPanel(
                        "\u54c8\u54c8\uff0c\u5546\u671d\u5927\u519b\u4e5f\u4e0d\u8fc7\u5982\u6b64\uff0c\u5f85\u6211\u53bb\u89c1\u5e08\u53d4\u548c\u7687\u5144\uff0c\u518d\u6765\u6740\u4e2a\u75db\u5feb\u3002",
                        (byte) 2, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 13;
                break;
            case 13:
                endTask();
                break;
            }
            break;
        case 6:
            // campaign 7
            switch (gfxFleeTimer) {
            case 0:
                game.setScene(frameFont);
                setDelay(15);
                gfxFleeTimer = 1;
                break;
            case 1:
                fadeIn = true;
                setDelay(15);
                gfxFleeTimer = 2;
                break;
            case 2:
                createPanel(
                        "\u4eca\u65e5\u80fd\u987a\u5229\u52ab\u8425\uff0c\u632b\u95fb\u592a\u5e08\u7684\u950b\u9510\uff0c\u90fd\u662f\u5404\u4f4d\u7684\u529f\u52b3\uff0c\u4e5f\u662f\u6211\u6b66\u738b\u7684\u793e\u7a37\u4e4b\u798f\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 3;
                break;
            case 3:
                setTarget(1, 14);
                setDelay(15);
                break;
            case 4:
                Unit.spawn((byte) 10, (byte) 0, 1, 14)
                        .moveTo(7, 13, false);
                setDelay(15);
                gfxFleeTimer = 5;
                break;
            case 5:
                createPanel(
                        "\u5e08\u53d4\uff0c\u5f1f\u5b50\u4e43\u7ec8\u5357\u5c71\u7389\u67f1\u6d1e\u4e91\u4e2d\u5b50\u95e8\u4e0b\u96f7\u9707\u5b50\uff0c\u4eca\u65e5\u5949\u5e08\u547d\u4e0b\u5c71\uff0c\u4e00\u662f\u5e2e\u5e08\u53d4\u7acb\u529f\uff0c\u4e8c\u4e5f\u662f\u4e0e\u6211\u7687\u5144\u76f8\u89c1\u3002",
                        (byte) 2, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 6;
                break;
            case 6:
                createPanel(
                        "\u542c\u5148\u738b\u8bf4\u51fa\u4e94\u5173\u65f6\u5c31\u662f\u9047\u5230\u96f7\u9707\u5b50\u6551\u62a4\uff0c\u4eca\u65e5\u4f60\u80fd\u6765\u8f85\u4f50\u5468\u671d\uff0c\u5b9e\u5728\u662f\u6b66\u738b\u6d2a\u798f\u3002\u4eca\u65e5\u5c31\u4e0e\u6211\u519b\u4e00\u540c\u51fa\u5f81\u3002",
                        (byte) 1, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 7;
                break;
            case 7:
                createPanel("\u5f1f\u5b50\u9075\u547d\uff01", (byte) 2, (byte) 4);
                setDelay(5);
                gfxFleeTimer = 8;
                break;
            case 8:
                gfxFleeTimer = 9;
                break;
            case 9:
                resetScene();
                setDelay(10);
                gfxFleeTimer = 10;
                break;
            case 10:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(30);
                    gfxFleeTimer = 11;
                }
                break;
            case 11:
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
                gfxFleeTimer = 13;
                break;
            case 13:
                aiEnabled = true;
                battleActive = true;
                gfxFleeTimer = 14;
                break;
            case 14:
                if (countUnits(-1, -1, (byte) 1) == 0) {
                    battleActive = false;
                    aiEnabled = false;
                    setDelay(15);
                    gfxFleeTimer = 15;
                }
                break;
            case 15:
                battleActive = true;
                startText(
                        "\u95fb\u4ef2\u5175\u8d25\u897f\u5c90\u5c71\u4e03\u5341\u91cc\uff0c\u6574\u987f\u4eba\u9a6c\uff0c\u635f\u5931\u60e8\u91cd\u3002\u592a\u5e08\u95f7\u95f7\u4e0d\u4e50\uff0c\u5de6\u601d\u53f3\u60f3\uff0c\u51b3\u5b9a\u53bb\u62dc\u8bbf\u9053\u53cb\uff0c\u5bfb\u627e\u63f4\u624b\uff0c\u53c8\u4e00\u573a\u6076\u6218\u5728\u6240\u96be\u514d\u3002");
                gfxFleeTimer = 16;
                break;
            case 16:
                baseCmd = 0;
                hintState = 1;
                phase = 14;
                gfxFleeTimer = 17;
                break;
            }
            break;
        }
        hovered = null;
    }

    private void resetScene() {
        frameFont = null;
        bgm = 12;
        Unit.speed = Unit.defaultSpeed;
        dialog.setKeyEnabled((byte) 0, true);
        dialog.setKeyEnabled((byte) 1, false);
        game.setScene(dialog);
        this.aiEnabled = true;
        this.battleActive = true;
        this.holdCharging = false;
        this.inputLocked = false;
    }

    private void setTarget(int tx, int ty) {
        prevX = tx;
        menuPage = ty;
        selectTile(tx, ty);
        gfxFleeTimer++;
    }

    private void endTask() {
        game.setScene(createButton(null, "\u4efb\u52a1\u7ed3\u675f", this.screenHeight, 3000));
        taskEndTime = clock;
        gfxFleeTimer = -1;
        baseCmd = 0;
        phase = 10;
    }

    private void retreat() {
        this.isBattlePaused = true;
        gfxFleeTimer = 0;
        setDelay(20);
    }

    public final void startTimer(int duration) {
        timerActive = true;
        timerDuration = duration;
        timerStart = clock;
    }
}
