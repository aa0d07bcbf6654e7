import java.util.Vector;

public final class BattleBoard extends HelpText {
   public int screenHeight;
   public int mapTrunk;
   public int counter;
   public int blockOffset;
   public int mapHeight2;
   public int mapHeight;
   public int mapCols2;
   public int mapCols;
   public AnimatedUnit boardEffect;
   public byte[][] mapData;
   public byte[][] terrainGrid;
   public boolean aiTurn;
   public Vector eventList;
   public byte playerCount;
   public byte[] indexMap;
   public byte[] colorIndices;
   public byte[] teamOf;
   public byte currentPlayer;
   public short mapSeed;
   public Unit[] leaders;
   public Unit[][] unitGrid;
   public int[] unitCounts;
   public int[] cursorPos;
   public byte[][] leaderPositions;
   public byte[] autoPlay2;
   public Vector effectList;
   public Unit attackTarget;
   public Unit defender;
   public Unit attacker;
   public boolean ended2;
   public long attackStageTime;
   public boolean needsRedraw;
   public MenuWidget dialog;
   public byte[][] spawnPoints;
   public byte[][] keyPoints;
   public AnimatedUnit[] cellSprites;
   public AnimatedUnit effectSprite3;
   public boolean turnEnded;
   public Vector attackQueue;
   public Unit activeUnit;
   public boolean gameOver;
   public String mapTitle;
   public Unit[] fleetList;
   public byte[] cellFlags;
   public int[] cellScores;
   public byte[][] pathMap;
   public int arenaRow;
   public Unit hovered;
   public int frameCounter;
   public boolean ended;
   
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
        this.frameCounter = 0;
        this.resetState();
        this.leaders = null;
        this.mapData = (byte[][])null;
        this.terrainGrid = (byte[][])null;
        this.playerCount = 0;

        int i;
        for(i = 0; i < 5; ++i) {
            this.indexMap[i] = -1;
        }

        this.needsRedraw = true;
        this.playerCount = 2;
        this.cursorPos[0] = 0;
        this.cursorPos[1] = 0;
        this.indexMap[1] = 0;
        this.indexMap[2] = 1;
        this.colorIndices[0] = 1;
        this.colorIndices[1] = 2;
        this.teamOf[0] = 0;
        this.teamOf[1] = 1;
        this.autoPlay2[0] = 1;
        this.autoPlay2[1] = 0;
        this.mapTrunk = 100;
        this.unitGrid = new Unit[this.playerCount][4];
        this.unitCounts = new int[this.playerCount];
        this.leaders = new Unit[this.playerCount];
        byte enemyIndex = (byte)((this.counter + 1) % 2);
        int myIndex;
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
            this.leaders[enemyIndex] = Unit.spawn((byte)7, (byte)enemyIndex, 6, 4);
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
            this.leaders[enemyIndex] = Unit.spawn((byte)4, (byte)enemyIndex, 6, 4);
            Unit.spawn((byte)6, (byte)enemyIndex, 5, 5);
            Unit.spawn((byte)3, (byte)enemyIndex, 5, 2);
            Unit.spawn((byte)3, (byte)enemyIndex, 4, 2);
            Unit.spawn((byte)0, (byte)enemyIndex, 6, 3);
            Unit.spawn((byte)2, (byte)enemyIndex, 6, 2);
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
            this.leaders[enemyIndex] = Unit.spawn((byte)4, (byte)enemyIndex, 6, 4);
            Unit.spawn((byte)6, (byte)enemyIndex, 5, 5);
            Unit.spawn((byte)3, (byte)enemyIndex, 8, 3);
            Unit.spawn((byte)3, (byte)enemyIndex, 7, 3);
            Unit.spawn((byte)2, (byte)enemyIndex, 5, 1);
            Unit.spawn((byte)0, (byte)enemyIndex, 4, 4);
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
            this.leaders[enemyIndex] = Unit.spawn((byte)4, (byte)enemyIndex, 8, 5);
            Unit.spawn((byte)6, (byte)enemyIndex, 9, 5);
            Unit.spawn((byte)5, (byte)enemyIndex, 9, 4);
            Unit.spawn((byte)3, (byte)enemyIndex, 5, 1);
            Unit.spawn((byte)3, (byte)enemyIndex, 6, 1);
            Unit.spawn((byte)2, (byte)enemyIndex, 6, 7);
            Unit.spawn((byte)0, (byte)enemyIndex, 4, 6);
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
            this.leaders[enemyIndex] = Unit.spawn((byte) 4, (byte)enemyIndex, 6, 6);
            Unit.spawn((byte)5, (byte)enemyIndex, 8, 5);
            Unit.spawn((byte)3, (byte)enemyIndex, 6, 8);
            Unit.spawn((byte)3, (byte)enemyIndex, 4, 7);
            Unit.spawn((byte)2, (byte)enemyIndex, 8, 6);
            Unit.spawn((byte)1, (byte)enemyIndex, 4, 5);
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
            this.leaders[enemyIndex] = Unit.spawn((byte) 6, (byte)enemyIndex, 6, 7);
            Unit.spawn((byte)4, (byte)enemyIndex, 6, 6);
            Unit.spawn((byte)3, (byte)enemyIndex, 6, 4);
            Unit.spawn((byte)3, (byte)enemyIndex, 4, 4);
            Unit.spawn((byte)0, (byte)enemyIndex, 3, 7);
            Unit.spawn((byte)2, (byte)enemyIndex, 2, 8);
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
            this.leaders[enemyIndex] = Unit.spawn((byte)4, (byte)enemyIndex, 15, 5);
            Unit.spawn((byte)6, (byte)enemyIndex, 16, 4);
            Unit.spawn((byte)5, (byte)enemyIndex, 13, 5);
            Unit.spawn((byte)3, (byte)enemyIndex, 10, 2);
            Unit.spawn((byte)3, (byte)enemyIndex, 12, 3);
            Unit.spawn((byte)0, (byte)enemyIndex, 15, 1);
            Unit.spawn((byte)2, (byte)enemyIndex, 18, 2);
            Unit.spawn((byte)1, (byte)enemyIndex, 17, 3);
            this.dialog = this.createButton("辅佐周朝", "战胜敌军。", screenHeight, -1);
            break;

        default:
            break;
        }

        this.terrainGrid = new byte[this.mapCols2][this.mapCols];
        this.pathMap = new byte[this.mapCols2][this.mapCols];
        this.arenaRow = 0;
        int totalCount = 0;
        byte[][] spawnData = new byte[30][3];
        byte[][] arenaData = new byte[30][2];

        // Record every cell at or above blockOffset; cells of type 9 also go into keyPoints.
        short x;
        short y;
        for(x = 0; x < this.mapCols2; ++x) {
            for(y = 0; y < this.mapCols; ++y) {
                this.terrainGrid[x][y] = 0;
                if (this.mapData[x][y] >= this.blockOffset) {
                    myIndex = this.getTileOwner(x, y);
                    spawnData[totalCount][0] = (byte)x;
                    spawnData[totalCount][1] = (byte)y;
                    spawnData[totalCount][2] = (byte)myIndex;
                    ++totalCount;
                    if (this.getTileType(x, y) == 9) {
                        arenaData[this.arenaRow][0] = (byte)x;
                        arenaData[this.arenaRow][1] = (byte)y;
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
        System.arraycopy(arenaData, 0, this.keyPoints, 0, this.arenaRow);

        this.mapHeight2 = this.mapCols2 * 24;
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
}
