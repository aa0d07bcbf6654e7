import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit extends AnimatedUnit {
    public static byte labelOffsetY, defaultSpeed, speed;
    public static BattleBoard world;
    public String name;
    public short level;
    public int experience;
    public byte[] healthSegments;
    public Vector path;
    public short pathIndex;
    public long lastMoveTime;
    public byte type;
    public byte team;
    public short gridX, gridY;
    public int targetX, targetY, attackStat, defense, agility, health, sightRange;
    public byte state2, animFrame, tick;
    public byte[] statuses;

    public byte statusFlags;
    public short moveBonus, attackBonus, defenseBonus;

    public boolean flashing, flashPhase = true;
    public int flashDuration;
    public long flashStart;
    public byte reserved, stunnedBy;
    public int effectTimer;
    public Unit leader;
    public byte rank = 0;
    public int slot;
    public int cost;

    public int spare;
    public static byte[] moveRange;
    public static byte[][] baseStats;
    public static byte[] baseAgility;
    public static byte[] attackRange;
    // minimum attack distance per unit type
    public static byte[] meleeOnly;
    public static short[] costs;
    public static byte[] baseSight;
    public static final short[] statusMask;
    public static String[] unitNames;

    static {
        labelOffsetY = 12;
        moveRange = new byte[12];
        baseStats = new byte[12][2];
        baseAgility = new byte[12];
        attackRange = new byte[12];
        meleeOnly = new byte[12];
        costs = new short[12];
        baseSight = new byte[12];
        statusMask = new short[12];
        defaultSpeed = 6;
        speed = Unit.defaultSpeed;
        Unit.unitNames = new String[] { "弓箭手", "劲弩手", "神弓手", "终极神弓手", 
        		"骑兵", "骑士", "护甲骑士", "终极护甲骑士", "法师", "道士", "隐士", "真人", 
        		"步兵", "枪兵", "剑士", "终极剑士", "闻仲", "", "", "", 
        		"赵公明", "", "", "", "辛环", "", "", "", 
        		"妲己", "", "", "", "哪吒", "", "", "", 
        		"杨戬", "", "", "", "雷震子", "", "", "", 
        		"姜子牙", "", "", "" };
    }

   
    
    private Unit(final byte b, final byte b2, final int n, final int n2,final boolean b3) {
        super(Unit.world.getImage(b2, b));
        this.type = b;
        this.state2 = 0;
        this.tick = 0;
        this.statuses = new byte[3];
        this.gridX = (short)n;
        this.gridY = (short)n2;
        this.setOffset(n * 24, n2 * 24);
        this.setLevel((byte)0);
        if (b3) {
            Unit.world.unitList.addElement(this);
        }
    }
    
    public final void setLevel(final byte b) {
        this.level = b;
        this.attackStat = Unit.baseStats[this.type][0] + b * 2;
        this.defense = Unit.baseStats[this.type][1] + b * 2;
        this.agility = Unit.baseAgility[this.type] + b * 2;
        this.name = Unit.unitNames[this.type * 4];
        this.sightRange = Unit.baseSight[this.type];
    }
    
    public final void startFlashing(final int n) {
        this.flashing = true;
        this.flashStart = Unit.world.clock;
        this.flashDuration = n;
    }
    
    public static Unit spawn(final byte b, final byte b2, final int n, final int n2) {
        return spawnUnit(b, b2, n, n2, true);
    }
    
    public static Unit spawnUnit(final byte b, final byte b2, final int n, final int n2, final boolean b3) {
        final Unit unit = new Unit(b, b2, n, n2, b3);
        unit.type = b;
        unit.team = b2;
        unit.health = 100;
        unit.cost = Unit.costs[b];
        boolean b4 = false;
        switch(Unit.world.stage) {
            case 0:
                if (b > 3) {
                    b4 = true;
                    break;
                }
                break;
            case 1:
                if (b == 11 || b == 4) {
                    b4 = true;
                    break;
                }
                break;
            case 5:
                if (b == 10 || b == 6) {
                    b4 = true;
                    break;
                }
                break;
            case 2:
                if (b == 8 || b == 4) {
                    b4 = true;
                    break;
                }
                break;
            case 3:
                if (b == 11 || b == 4) {
                    b4 = true;
                    break;
                }
                break;
            case 4:
                if (b == 11 || b == 4) {
                    b4 = true;
                    break;
                }
                break;
            case 6:
                if (b == 11 || b == 4) {
                    b4 = true;
                    break;
                }
                break;
        }
        if (b4) {
            unit.setRank(Unit.world.colorIndices[b2] - 1);
            unit.slot = Unit.world.unitCounts[b2];
            Unit.world.unitGrid[b2][unit.slot] = unit;
            final int[] unitCounts = Unit.world.unitCounts;
            final byte b5 = b2;
            ++unitCounts[b5];
        }
        return unit;
    }
    
    public final void remove() {
        Unit.world.unitList.removeElement(this);
    }
    
    public final void setRank(final int rank) {
        this.rank = (byte) rank;
        this.name = Unit.unitNames[this.type * 4];
    }
    
    public final int getAttackBonus(final Unit unit) {
        return this.attackBonusVs(unit, this.gridX, this.gridY);
    }
    
    private int attackBonusVs(final Unit unit, final int n, final int n2) {
        int attackBonus = this.attackBonus;
        if (unit != null && this.type == 4 && unit.type == 10) {
            attackBonus += 15;
        }
        return attackBonus;
    }
    
    public final int getDefenseBonus(final Unit unit) {
        return this.terrainDefenseAt(this.gridX, this.gridY);
    }
    
    private int terrainDefenseAt(final int n, final int n2) {
        final byte tileType = Unit.world.getTileType(n, n2);
        return this.defenseBonus + BattleBoard.TILE_SCORES[tileType];
    }
    
    public final int attack(final Unit unit) {
        int randomRange = GameCanvas.randomRange(this.attackStat, this.defense) + this.getAttackBonus(unit) - (unit.agility + unit.getDefenseBonus(this));
        randomRange = randomRange * this.health / 100;
        if (randomRange < 0) {
            randomRange = 0;
        }
        else if (randomRange > unit.health) {
            randomRange = unit.health;
        }
        unit.health -= randomRange;
        this.experience += unit.getPower() * randomRange;
        return randomRange;
    }
    
    private int getPower() {
        return this.attackStat + this.defense + this.agility;
    }
    
    public final int getExpToNextLevel() {
        return this.getPower() * 200 / 3;
    }
    
    public final boolean tryLevelUp() {
        if (this.level < 9) {
            final int expToNextLevel = this.getExpToNextLevel();
            if (this.experience >= expToNextLevel) {
                this.experience -= expToNextLevel;
                this.setLevel((byte)(this.level + 1));
                return true;
            }
        }
        return false;
    }
    
    public final boolean canMeleeAttack(final int n, final int n2) {
        return this.state2 != 4 && this.health > 0 && Math.abs(this.gridX - n) + Math.abs(this.gridY - n2) == 1 && Unit.meleeOnly[this.type] == 1;
    }
    
    public final void addStatus(final byte b) {
        this.statusFlags |= b;
        this.recalcStatus();
        if (b == 1) {
            this.stunnedBy = Unit.world.currentPlayer;
        }
    }
    
    public final void removeStatus(final byte b) {
        this.statusFlags &= (byte)~b;
        this.recalcStatus();
    }
    
    public final void recalcStatus() {
        this.moveBonus = 0;
        this.attackBonus = 0;
        this.defenseBonus = 0;
        if ((this.statusFlags & 0x1) != 0x0) {
            this.attackBonus -= 10;
            this.defenseBonus -= 10;
        }
        if ((this.statusFlags & 0x2) != 0x0) {
            this.attackBonus += 10;
        }
    }
    
    public final void setPosition(final int n, final int n2) {
        this.gridX = (short)n;
        this.gridY = (short)n2;
        this.offsetX = (short)(n * 24);
        this.offsetY = (short)(n2 * 24);
    }
    
    public final int getFilledHealthBars() {
        final int n = 100 / this.healthSegments.length;
        int n2 = this.health / n;
        if (this.health != 100 && this.health % n > 0) {
            ++n2;
        }
        return n2;
    }
    
    public final int estimateDamage(final int n, final int n2, final Unit unit) {
        return (this.attackStat + this.defense + this.agility + this.attackBonusVs(unit, n, n2) + this.terrainDefenseAt(n, n2)) * this.health / 100;
    }
    
    public final void markAttackRange(final byte[][] array, final int n, final int n2) {
        final byte b = Unit.meleeOnly[this.type];
        final byte b2 = Unit.attackRange[this.type];
        int n3 = n - b2;
        if (n3 < 0) {
            n3 = 0;
        }
        int n4 = n2 - b2;
        if (n4 < 0) {
            n4 = 0;
        }
        int n5 = n + b2;
        if (n5 >= Unit.world.mapCols2) {
            n5 = Unit.world.mapCols2 - 1;
        }
        int n6 = n2 + b2;
        if (n6 >= Unit.world.mapCols) {
            n6 = Unit.world.mapCols - 1;
        }
        for (int i = n3; i <= n5; ++i) {
            for (int j = n4; j <= n6; ++j) {
                final int n7 = Math.abs(i - n) + Math.abs(j - n2);
                // 127 marks a cell that can be attacked but not reached
                if (n7 >= b && n7 <= b2 && array[i][j] <= 0) {
                    array[i][j] = 127;
                }
            }
        }
    }
    
    public final void markMoveRange(final byte[][] array) {
        if (this.hasStatus((short)512)) {
            this.markAttackRange(array, this.gridX, this.gridY);
        }
        else {
            this.floodMoveRange(array);
            for (int i = 0; i < Unit.world.mapCols2; ++i) {
                for (int j = 0; j < Unit.world.mapCols; ++j) {
                    if (array[i][j] > 0 && array[i][j] != 127) {
                        this.markAttackRange(array, i, j);
                    }
                }
            }
        }
    }
    
    public final Unit[] findTargets(final int n, final int n2, final byte b) {
        return this.collectTargets(n, n2, Unit.meleeOnly[this.type], Unit.attackRange[this.type], b);
    }
    
    public final Unit[] collectTargets(final int n, final int n2, final int n3, final int n4, final byte b) {
        final Vector vector = new Vector();
        int n5 = n - n4;
        if (n5 < 0) {
            n5 = 0;
        }
        int n6 = n2 - n4;
        if (n6 < 0) {
            n6 = 0;
        }
        int n7 = n + n4;
        if (n7 >= Unit.world.mapCols2) {
            n7 = Unit.world.mapCols2 - 1;
        }
        int n8 = n2 + n4;
        if (n8 >= Unit.world.mapCols) {
            n8 = Unit.world.mapCols - 1;
        }
        for (int i = n5; i <= n7; ++i) {
            for (int j = n6; j <= n8; ++j) {
                final int n9 = Math.abs(i - n) + Math.abs(j - n2);
                if (n9 >= n3 && n9 <= n4) {
                    if (b == 0) {
                        final Unit unitAt = Unit.world.findUnitAt(i, j, (byte)0);
                        if (unitAt != null && Unit.world.teamOf[unitAt.team] != Unit.world.teamOf[this.team]) {
                            vector.addElement(unitAt);
                        }
                    }
                    else if (b == 1) {
                        final Unit unitAt2 = Unit.world.findUnitAt(i, j, (byte)1);
                        if (unitAt2 != null) {
                            vector.addElement(unitAt2);
                        }
                    }
                    else if (b == 2) {
                        final Unit unitAt3 = Unit.world.findUnitAt(i, j, (byte)0);
                        if (unitAt3 != null && Unit.world.teamOf[unitAt3.team] == Unit.world.teamOf[this.team]) {
                            vector.addElement(unitAt3);
                        }
                    }
                }
            }
        }
        final Unit[] array = new Unit[vector.size()];
        vector.copyInto(array);
        return array;
    }
    
    public final void moveTo(final int n, final int n2, final boolean b) {
        this.moveToNearby(n, n2, b, false);
    }
    
    public final void moveToNearby(final int n, final int n2, final boolean b, final boolean b2) {
        int n3 = n;
        int n4 = n2;
        if (b) {
            this.path = this.buildPath(this.gridX, this.gridY, n3, n4);
        }
        else {
            if (b2 && Unit.world.findUnitAt(n3, n4, (byte)0) != null) {
                boolean b3 = false;
                for (int i = n3 - 1; i <= n3 + 1; ++i) {
                    for (int j = n4 - 1; j <= n4 + 1; ++j) {
                        if (((i != n3 || j != n4) && i == n3 || j == n4) && Unit.world.findUnitAt(i, j, (byte)0) == null) {
                            n3 = i;
                            n4 = j;
                            b3 = true;
                            break;
                        }
                    }
                    if (b3) {
                        break;
                    }
                }
            }
            (this.path = new Vector()).addElement(new short[] { this.gridX, this.gridY });
            short gridX = this.gridX;
            final int abs = Math.abs(n3 - this.gridX);
            if (abs > 0) {
                for (int n5 = (n3 - this.gridX) / abs, k = 0; k < abs; ++k) {
                    gridX += n5;
                    this.path.addElement(new short[] { gridX, this.gridY });
                }
            }
            short gridY = this.gridY;
            final int abs2 = Math.abs(n4 - this.gridY);
            if (abs2 > 0) {
                for (int n6 = (n4 - this.gridY) / abs2, l = 0; l < abs2; ++l) {
                    gridY += n6;
                    this.path.addElement(new short[] { gridX, gridY });
                }
            }
        }
        this.targetX = n3;
        this.targetY = n4;
        this.pathIndex = 1;
        this.state2 = 1;
    }

    
    public final Vector buildPath(final int n, final int n2, final int n3, final int n4) {
        Vector vector = null;
        final short[] array = { (short)n3, (short)n4 };
        if (n == n3 && n2 == n4) {
            (vector = new Vector()).addElement(array);
            return vector;
        }
        byte b = 0;
        byte b2 = 0;
        byte b3 = 0;
        byte b4 = 0;
        if (n4 > 0) {
            b = Unit.world.moveBuffer[n3][n4 - 1];
        }
        if (n4 < Unit.world.mapCols - 1) {
            b2 = Unit.world.moveBuffer[n3][n4 + 1];
        }
        if (n3 > 0) {
            b3 = Unit.world.moveBuffer[n3 - 1][n4];
        }
        if (n3 < Unit.world.mapCols2 - 1) {
            b4 = Unit.world.moveBuffer[n3 + 1][n4];
        }
        final int max = Math.max(Math.max(b, b2), Math.max(b3, b4));
        if (max == b) {
            vector = this.buildPath(n, n2, n3, n4 - 1);
        }
        else if (max == b2) {
            vector = this.buildPath(n, n2, n3, n4 + 1);
        }
        else if (max == b3) {
            vector = this.buildPath(n, n2, n3 - 1, n4);
        }
        else if (max == b4) {
            vector = this.buildPath(n, n2, n3 + 1, n4);
        }
        vector.addElement(array);
        return vector;
    }
    
    public final void floodMoveRange(final byte[][] array) {
        floodFill(array, this.gridX, this.gridY, Unit.moveRange[this.type] + this.moveBonus, -1, this.type, this.team, false);
    }
    
    // n4 is the side the fill came from, which is not stepped back into;
    // with b3 set the fill stops at the first cell with no unit on it
    public static boolean floodFill(final byte[][] array, final int n, final int n2, final int n3, final int n4, final byte b, final byte b2, final boolean b3) {
        if (n3 > array[n][n2]) {
            array[n][n2] = (byte)n3;
            if (b3 && Unit.world.findUnitAt(n, n2, (byte)0) == null) {
                return true;
            }
            if (n4 != 1) {
                final int n5 = n3 - getTerrainCost(n, n2 - 1, b, b2);
                if (n5 >= 0 && floodFill(array, n, n2 - 1, n5, 2, b, b2, b3) && b3) {
                    return true;
                }
            }
            if (n4 != 2) {
                final int n6 = n3 - getTerrainCost(n, n2 + 1, b, b2);
                if (n6 >= 0 && floodFill(array, n, n2 + 1, n6, 1, b, b2, b3) && b3) {
                    return true;
                }
            }
            if (n4 != 4) {
                final int n7 = n3 - getTerrainCost(n - 1, n2, b, b2);
                if (n7 >= 0 && floodFill(array, n - 1, n2, n7, 8, b, b2, b3) && b3) {
                    return true;
                }
            }
            if (n4 != 8) {
                final int n8 = n3 - getTerrainCost(n + 1, n2, b, b2);
                if (n8 >= 0 && floodFill(array, n + 1, n2, n8, 4, b, b2, b3) && b3) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    private static int getTerrainCost(final int n, final int n2, final byte b, final byte b2) {
        if (n < 0 || n2 < 0 || n >= Unit.world.mapCols2 || n2 >= Unit.world.mapCols) {
            return 10000;
        }
        final Unit unitAt = Unit.world.findUnitAt(n, n2, (byte)0);
        if (unitAt != null && Unit.world.teamOf[unitAt.team] != Unit.world.teamOf[b2]) {
            return 1000;
        }
        return BattleBoard.terrainDefense[Unit.world.getTileType(n, n2)];
    }
    
    public final void update() {
        if (this.flashing) {
            if (Unit.world.clock - this.flashStart >= this.flashDuration) {
                this.flashing = false;
            }
            else {
                this.flashPhase = !this.flashPhase;
            }
        }
        if (this.state2 == 1) {
            if (this.pathIndex >= this.path.size()) {
                this.state2 = 0;
                this.gridX = (short)(this.offsetX / 24);
                this.gridY = (short)(this.offsetY / 24);
                this.path = null;
                this.pathIndex = 0;
            }
            else {
                if (this.leader != null && this.offsetX % 24 == 0 && this.offsetY % 24 == 0) {
                    this.leader.moveTo(this.gridX, this.gridY, false);
                }
                final short[] array = (short[])this.path.elementAt(this.pathIndex);
                final int n = array[0] * 24;
                final int n2 = array[1] * 24;
                AnimatedUnit o = null;
                try {
                    if (this.leader == null&& ++this.effectTimer >= 24 / Unit.speed / 2) {
                        o = Unit.world.addSprite(Unit.world.effectSprite3,this.offsetX,this.offsetY,0,0,1, GameCanvas.randomRange(1, 4) * 50);
                        this.effectTimer = 0;
                     }
                }catch(Exception ex) {
                	System.out.println(ex.getMessage());
                }
                if (n < this.offsetX) {
                    this.animFrame = 3;
                    this.offsetX -= Unit.speed;
                    if (o != null) {
                        o.setOffset(this.offsetX + this.cellWidth, this.offsetY + Unit.labelOffsetY - o.cellHeight);
                    }
                }
                else if (n > this.offsetX) {
                    this.animFrame = 2;
                    this.offsetX += Unit.speed;
                    if (o != null) {
                        o.setOffset(this.offsetX - o.cellWidth, this.offsetY + Unit.labelOffsetY - o.cellHeight);
                    }
                }
                else if (n2 < this.offsetY) {
                    this.animFrame = 1;
                    this.offsetY -= Unit.speed;
                    if (o != null) {
                        o.setOffset(this.offsetX + (this.cellWidth - o.cellWidth) / 2, this.offsetY + Unit.labelOffsetY);
                    }
                }
                else if (n2 > this.offsetY) {
                    this.animFrame = 0;
                    this.offsetY += Unit.speed;
                    if (o != null) {
                        o.setOffset(this.offsetX + (this.cellWidth - o.cellWidth) / 2, this.offsetY - o.cellHeight);
                    }
                }
                if (this.offsetX == n && this.offsetY == n2) {
                    this.gridX = array[0];
                    this.gridY = array[1];
                    ++this.pathIndex;
                }
            }
            super.setOffset(this.offsetX, this.offsetY);
            return;
        }
        if (this.state2 == 0 && Unit.world.clock - this.lastMoveTime >= 200L) {
            ++this.animFrame;
            if (this.animFrame > 4) {
                this.animFrame = 3;
            }
            this.lastMoveTime = Unit.world.clock;
        }
    }
    
    private static boolean hasStatusBit(final byte b, final short n) {
        return (Unit.statusMask[b] & n) != 0x0;
    }
    
    public final boolean hasStatus(final short n) {
        return hasStatusBit(this.type, n);
    }
    
   

    
    public final void retreat() {
        this.state2 = 2;
        final Unit unitAt = Unit.world.findUnitAt(this.gridX, this.gridY, (byte)1);
        if (unitAt != null) {
            unitAt.remove();
        }
        Unit.world.hovered = this;
    }
    
    public static Unit[] getSideUnits(final byte b) {
        final Unit[] array = new Unit[Unit.world.unitCounts[b]];
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            if (Unit.world.unitGrid[Unit.world.currentPlayer][i] != null && Unit.world.unitGrid[Unit.world.currentPlayer][i].state2 == 3) {
                array[n++] = Unit.world.unitGrid[Unit.world.currentPlayer][i];
            }
        }
        final Unit[] array2 = new Unit[Unit.world.gridSize + 1 + n];
        for (byte b2 = 0; b2 < array2.length; ++b2) {
            if (b2 < n) {
                array2[b2] = array[b2];
            }
            else {
                array2[b2] = spawnUnit((byte)(b2 - n), b, 0, 0, false);
            }
        }
        return array2;
    }
    
    public final void paint(final Graphics graphics, final int n, final int n2) {
        this.drawUnit(graphics, n, n2, false);
    }
    
    public final void drawUnit(final Graphics graphics, final int n, final int n2, final boolean b) {
        if (this.state2 != 4) {
            if (this.flashing) {
                int n3;
                if (this.flashPhase) {
                    n3 = -2;
                }
                else {
                    n3 = 2;
                }
                super.paint(graphics, n + n3, n2);
            }
            else if (b || this.state2 == 2) {
                super.paintFrame(graphics, 5, n, n2, 20);
            }
            else {
                super.paintFrame(graphics, this.animFrame, n, n2, 20);
            }
        }
    }
    
    public final void drawHealth(final Graphics graphics, final int n, final int n2) {
        final int n3 = this.offsetX + n;
        final int n4 = this.offsetY + n2;
        if (this.state2 != 3 && this.health < 100) {
            GameCanvas.drawGlyphs(graphics, new StringBuffer().append("").append(this.health).toString(), n3, n4 + Unit.labelOffsetY - 7, 0);
        }
    }

    
    public static void loadTables(final BattleBoard world) throws Exception {
        byte[] moveRange = new byte[]{3, 4, 2, 2, 3, 3, 4, 5, 3, 4,3, 5};
        byte[][] baseStats = new byte[][]{{45,50},{45,55},{25,35},{40,50},
		        								 {50,60},{50,55},{45,55},{40,50},
		        								 {50,55},{45,55},{50,60},{40,50}};
        byte[] baseAgility = new byte[]   {2, 4, 2, 3, 10, 5, 5, 10, 5, 5, 10, 10};    
        byte[] attackRange = new byte[]   {2, 1, 2, 1, 1, 2, 2, 1, 1, 2, 1, 2};
        byte[] meleeOnly = new byte[]     {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        short[] costs = new short[]     {250, 450, 300, 200, 500, 500, 500, 500, 500, 500, 800, 800};
        Unit.world = world;
        Unit.moveRange = moveRange;
        Unit.baseStats = baseStats;
        Unit.baseAgility = baseAgility;
        Unit.attackRange = attackRange;
        Unit.meleeOnly = meleeOnly;
        Unit.costs = costs;
    }
}
