import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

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
   public Unit actingUnit;
   public byte[][] moveBuffer;
   public boolean attackPending;
   public boolean animating;
   public byte playerCount;
   public byte[] playerColors;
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
   public Vector effects;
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
   public int extraState;
   public boolean isAnimating;
   public byte[][] spawnPoints;
   public int cityX;
   public int cityY;
   public Vector pendingEvents;
   public MenuWidget foodFont;
   public Unit selectedUnit;
   public int focusStep;
   public String[] saveNames;
   public byte[] ownerIndexes;
   public MenuWidget recordLabel;
   public MenuWidget costFont;
   public int cheatRound;
   public byte aiState;
   public long dateTime;
   public int frameCounter;
   public long randomSeed;
   public int totalFood;
   public boolean gameOver2;
   public boolean ready;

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
      this.extraState = in.readByte();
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
         unit.health = (short)health;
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
            if (in.readByte() == 1) {
               this.leaders[unit.team] = unit;
            }
         }
      }

      this.frameCounter = in.readShort();
      this.randomSeed = (long)in.readInt();
      this.totalFood = in.readInt();
      this.gameOver2 = in.readByte() != 0;
      in.close();
      this.selectTile(this.leaderPositions[this.currentPlayer][0], this.leaderPositions[this.currentPlayer][1]);
      this.centerOnTile(this.leaderPositions[this.currentPlayer][0], this.leaderPositions[this.currentPlayer][1]);
   }

   private void saveGame(int slot, HelpText next) {
      try {
         Storage.write("save", slot, this.serializeState());
         this.saveNames[slot] = this.formatSaveName(this.phase2, this.stage, this.mapSeed);
         this.ownerIndexes[slot] = this.playerColors[this.currentPlayer];
         this.costFont.layoutTextBlock((Sprite)null, this.saveNames[slot], this.screenWidth, -1);
         this.costFont.edgeColor = palette[this.ownerIndexes[slot]];
         this.costFont.refresh();
         MenuWidget notice;
         (notice = this.createNotice((String)null, "保存游戏", this.screenHeight, 1000)).nextScreen = next;
         game.addWidget(notice);
      } catch (Exception e) {
      }
   }

   private static void loadSettings() {
      try {
         byte[] data = Storage.read("settings", 0);

         for(int bit = 0; bit < 3; ++bit) {
            Storage.flags[bit] = (data[0] & 1 << bit) != 0;
         }
      } catch (Exception e) {
      }
   }

   private static void saveSettings() {
      try {
         byte[] data = new byte[1];

         for(int bit = 0; bit < 3; ++bit) {
            if (Storage.flags[bit]) {
               data[0] |= 1 << bit;
            }
         }

         Storage.write("settings", 0, data);
      } catch (Exception e) {
      }
   }

   private void selectUnit(Unit unit) {
      this.focusStep = 0;
      this.selectTile(unit.gridX, unit.gridY);
      this.selectedUnit = unit;
   }

   private void resolveAction(Unit attacker, Unit target) {
      if (target.state2 == 4) {
         this.defender = target;
         this.addSprite(this.activeSprite, this.defender.posX, this.defender.posY, 0, 0, 1, 50);
         this.deathCountdown = 6;
         this.actingUnit.retreat();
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
         this.activeUnit = attacker;
         this.attackerCity = target;
      }
   }

   private void resolveTurn() {
      this.clearSelection();
      if (this.activeUnit.health <= 0) {
         this.attackTarget = this.activeUnit;
      } else if (this.activeUnit.tryLevelUp()) {
         this.pendingEvents.addElement(this.activeUnit);
      }

      if (this.attackerCity.health <= 0) {
         this.attackTarget = this.attackerCity;
      } else {
         if (this.activeUnit.hasStatus((short)128)) {
            this.addSprite(this.effectSprite, this.attackerCity.posX, this.attackerCity.posY, 0, 0, 1, 50);
            this.attackerCity.addStatus((byte)1);
         }

         if (this.attackerCity.tryLevelUp()) {
            this.pendingEvents.addElement(this.attackerCity);
         }
      }

      if (this.attackTarget != null) {
         this.selectTile(this.attackTarget.gridX, this.attackTarget.gridY);
         this.addSprite(this.effectSprite, this.attackTarget.posX, this.attackTarget.posY, 0, 0, 1, 50);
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

   public final AnimatedUnit addSprite(AnimatedUnit template, int x, int y, int first, int last, int repeat, int delay) {
      AnimatedUnit sprite;
      (sprite = AnimatedUnit.createEffect(template, first, last, 0, repeat, delay, (byte)0)).setOffset(x, y);
      this.effects.addElement(sprite);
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
      game.addWidget(menu);
   }

   private void showInGameMenu(int cityX, int cityY, HelpText parent) {
      MenuWidget menu = new MenuWidget((byte)4, 0);
      this.cityX = cityX;
      this.cityY = cityY;
      menu.initCircularMenu(this.inGameMenuItems, this.icons, this.halfWidth, this.cityX, this.cityY - 100, 3, (byte)1);
      menu.setParent(parent);
      game.addWidget(menu);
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
      game.addWidget(this.mainWindow);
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
      this.costFont.layoutTextBlock((Sprite)null, this.saveNames[0], this.screenWidth, -1);
      this.costFont.hidden = true;
      if (this.ownerIndexes[0] != -1) {
         this.costFont.edgeColor = palette[this.ownerIndexes[0]];
      }

      MenuWidget dialog = new MenuWidget((byte)15, 15);
      int top = (this.screenHeight - this.recordLabel.height2 - this.costFont.height2) / 2;
      MenuWidget titleWidget;
      (titleWidget = new MenuWidget((byte)10, 0)).layoutTextBlock((Sprite)null, title, this.screenWidth, -1);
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
}
