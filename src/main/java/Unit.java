/*
 * Models one battle unit on a 24-pixel tile grid: stats derived from per-type tables, combat,
 * levelling, status effects, movement range search, path following and drawing. All units share
 * the static BattleBoard in world, which loadTables must set before any unit is created, since the
 * constructor reads it and the other methods use its map, clock, unit list and rosters. Movement
 * works in stages: floodMoveRange fills a byte map with remaining move points, markMoveRange adds
 * attack-only cells as 127, buildPath walks back through the board's move buffer to form a route,
 * and update then slides the sprite cell by cell along that route. Combat reads the stats set by
 * setLevel plus the bonuses rebuilt by recalcStatus.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit extends AnimatedUnit {
    /**
     * labelOffsetY shifts health labels and dust sprites vertically; speed is the number of pixels
     * moved per update and is shared by every unit.
     */
    public static byte labelOffsetY, defaultSpeed, speed;
    public static BattleBoard world;
    public String name;
    public short level;
    public int experience;
    /**
     * Only the length is read here: it sets how many bars the health is split into.
     */
    public byte[] healthSegments;
    /**
     * Route of short[]{col,row} cells; element 0 is the starting cell and pathIndex points at the
     * next cell to reach.
     */
    public Vector path;
    public short pathIndex;
    /**
     * world.clock time of the last idle animation frame change.
     */
    public long lastFrameTime;
    public byte type;
    public byte team;
    public short gridX, gridY;
    /**
     * targetX/targetY hold the destination cell of the current move; minAttack, maxAttack and
     * armor are recomputed by setLevel.
     */
    public int targetX, targetY, minAttack, maxAttack, armor, health, sightRange;
    /**
     * actionState values used below: 0 idle and animating, 1 following a path, 2 has acted and is
     * drawn grey, 3 skipped by drawHealth and listed by getRecruitOptions, 4 not drawn and unable
     * to melee.
     */
    public byte actionState, animFrame, tick;
    public byte[] itemCounts;

    /**
     * Bit 1 lowers attack and defence by 10, bit 2 raises attack by 10; see recalcStatus.
     */
    public byte statusFlags;
    public short moveBonus, attackBonus, defenseBonus;

    /**
     * flashPhase alternates on each update while flashing and picks the shake direction in
     * drawUnit.
     */
    public boolean flashing, flashPhase = true;
    public int flashDuration;
    public long flashStart;
    public byte turnsUntilRemoved, stunnedBy;
    /**
     * Counts updates between dust sprites while moving.
     */
    public int effectTimer;
    /**
     * When set, this unit is pulled along one cell behind whenever this unit sits exactly on a
     * cell.
     */
    public Unit follower;
    public byte rank = 0;
    /**
     * Index of this unit in world.unitsBySide[team], assigned by spawnUnit.
     */
    public int slot;
    public int cost;

    public int committedStrength;
    /**
     * Per-type tables indexed by type 0..11; the static block allocates them zeroed and loadTables
     * replaces several of them.
     */
    public static byte[] moveRange;
    public static byte[][] baseAttack;
    public static byte[] baseArmor;
    public static byte[] attackRange;
    // minimum attack distance per unit type
    public static byte[] minAttackRange;
    public static short[] costs;
    public static byte[] baseSight;
    public static final short[] traitMask;
    /**
     * Four entries per type; only index type*4 is read, by setLevel and setRank.
     */
    public static String[] unitNames;

    static {
        // speed starts equal to defaultSpeed, 6 pixels per update, which divides the 24-pixel cell
        // so one step takes exactly four updates.
        labelOffsetY = 12;
        moveRange = new byte[12];
        baseAttack = new byte[12][2];
        baseArmor = new byte[12];
        attackRange = new byte[12];
        minAttackRange = new byte[12];
        costs = new short[12];
        baseSight = new byte[12];
        traitMask = new short[12];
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

   
    
    /**
     * Places the sprite at col*24,row*24 and gives it level-0 stats; team is only used to pick the
     * image here, so spawnUnit stores it afterwards. With addToList false the unit is built
     * without joining world.unitList, as getRecruitOptions does.
     */
    private Unit(final byte type, final byte team, final int col, final int row,final boolean addToList) {
        super(Unit.world.getImage(team, type));
        this.type = type;
        this.actionState = 0;
        this.tick = 0;
        this.itemCounts = new byte[3];
        this.gridX = (short)col;
        this.gridY = (short)row;
        this.setOffset(col * 24, row * 24);
        this.setLevel((byte)0);
        if (addToList) {
            Unit.world.unitList.addElement(this);
        }
    }
    
    /**
     * Each level adds 2 to minAttack, maxAttack and armor over the type tables; for a type with
     * base 45-50 and armor 2, level 3 gives 51-56 and armor 8. It also resets sightRange and name
     * from the tables.
     */
    public final void setLevel(final byte newLevel) {
        this.level = newLevel;
        this.minAttack = Unit.baseAttack[this.type][0] + newLevel * 2;
        this.maxAttack = Unit.baseAttack[this.type][1] + newLevel * 2;
        this.armor = Unit.baseArmor[this.type] + newLevel * 2;
        this.name = Unit.unitNames[this.type * 4];
        this.sightRange = Unit.baseSight[this.type];
    }
    
    /**
     * The duration is measured against world.clock; update clears flashing once that much time has
     * passed.
     */
    public final void startFlashing(final int millis) {
        this.flashing = true;
        this.flashStart = Unit.world.clock;
        this.flashDuration = millis;
    }
    
    /**
     * Creates a unit and adds it to the board's unit list.
     */
    public static Unit spawn(final byte type, final byte team, final int col, final int row) {
        return spawnUnit(type, team, col, row, true);
    }
    
    /**
     * Every new unit starts at health 100 and takes its cost from the type table. The switch then
     * picks, per stage, which types are entered in the side's roster: stage 0 any type above 3,
     * stage 2 types 8 and 4, stage 5 types 10 and 6, stages 1, 3, 4 and 6 types 11 and 4; other
     * stages enter none.
     */
    public static Unit spawnUnit(final byte type, final byte team, final int col, final int row, final boolean addToList) {
        final Unit unit = new Unit(type, team, col, row, addToList);
        unit.type = type;
        unit.team = team;
        unit.health = 100;
        unit.cost = Unit.costs[type];
        boolean isHero = false;
        switch(Unit.world.stage) {
            case 0:
                if (type > 3) {
                    isHero = true;
                    break;
                }
                break;
            case 1:
                if (type == 11 || type == 4) {
                    isHero = true;
                    break;
                }
                break;
            case 5:
                if (type == 10 || type == 6) {
                    isHero = true;
                    break;
                }
                break;
            case 2:
                if (type == 8 || type == 4) {
                    isHero = true;
                    break;
                }
                break;
            case 3:
                if (type == 11 || type == 4) {
                    isHero = true;
                    break;
                }
                break;
            case 4:
                if (type == 11 || type == 4) {
                    isHero = true;
                    break;
                }
                break;
            case 6:
                if (type == 11 || type == 4) {
                    isHero = true;
                    break;
                }
                break;
        }
        if (isHero) {
            // Rank is the side's colour index minus one; the slot is read before the count grows,
            // so entered units get slots 0, 1, 2 in creation order.
            unit.setRank(Unit.world.colorIndices[team] - 1);
            unit.slot = Unit.world.unitCounts[team];
            Unit.world.unitsBySide[team][unit.slot] = unit;
            ++Unit.world.unitCounts[team];
        }
        return unit;
    }
    
    /**
     * Only leaves world.unitList; any entry in unitsBySide stays in place.
     */
    public final void remove() {
        Unit.world.unitList.removeElement(this);
    }
    
    public final void setRank(final int rank) {
        this.rank = (byte) rank;
        this.name = Unit.unitNames[this.type * 4];
    }
    
    /**
     * Bonus at the unit's own cell; see attackBonusVs.
     */
    public final int getAttackBonus(final Unit opponent) {
        return this.attackBonusVs(opponent, this.gridX, this.gridY);
    }
    
    /**
     * col and row are not used: the result is the status attack bonus, plus 15 when a type-4 unit
     * faces a type-10 unit.
     */
    private int attackBonusVs(final Unit opponent, final int col, final int row) {
        int attackBonus = this.attackBonus;
        if (opponent != null && this.type == 4 && opponent.type == 10) {
            attackBonus += 15;
        }
        return attackBonus;
    }
    
    /**
     * The opponent is not consulted; the bonus depends only on the unit's own tile.
     */
    public final int getDefenseBonus(final Unit opponent) {
        return this.terrainDefenseAt(this.gridX, this.gridY);
    }
    
    /**
     * Status defence bonus plus the board's terrain defence for the tile type at the given cell.
     */
    private int terrainDefenseAt(final int col, final int row) {
        final byte tileType = Unit.world.getTileType(col, row);
        return this.defenseBonus + BattleBoard.TERRAIN_DEFENSE[tileType];
    }
    
    /**
     * Raw damage is a roll between minAttack and maxAttack plus attack bonus, minus the target's
     * armor and tile defence, then scaled by the attacker's health percent and clamped to
     * 0..target health. Example: roll 50, bonus 0, armor 10, defence 5 gives 35; at health 60 that
     * is 35*60/100 = 21. Experience grows by the target's power times the damage dealt.
     */
    public final int attack(final Unit target) {
        int damage = GameCanvas.randomRange(this.minAttack, this.maxAttack) + this.getAttackBonus(target) - (target.armor + target.getDefenseBonus(this));
        damage = damage * this.health / 100;
        if (damage < 0) {
            damage = 0;
        }
        else if (damage > target.health) {
            damage = target.health;
        }
        target.health -= damage;
        this.experience += target.getPower() * damage;
        return damage;
    }
    
    /**
     * Sum of both attack bounds and armor; used as the experience weight of a victim and as the
     * basis of the next level's cost.
     */
    private int getPower() {
        return this.minAttack + this.maxAttack + this.armor;
    }
    
    /**
     * For min 45, max 50 and armor 2 the power is 97, so 97*200/3 = 6466 experience is needed.
     */
    public final int getExpToNextLevel() {
        return this.getPower() * 200 / 3;
    }
    
    /**
     * Level is capped at 9; one call raises at most one level and keeps the surplus experience, so
     * several levels need several calls.
     */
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
    
    /**
     * True only for a living unit not in state 4 whose type has minimum range 1 and whose cell is
     * orthogonally adjacent (Manhattan distance 1) to the given cell.
     */
    public final boolean canMeleeAttack(final int col, final int row) {
        return this.actionState != 4 && this.health > 0 && Math.abs(this.gridX - col) + Math.abs(this.gridY - row) == 1 && Unit.minAttackRange[this.type] == 1;
    }
    
    /**
     * Flags are OR-ed, so adding one twice changes nothing more; flag 1 also stores
     * world.currentPlayer in stunnedBy.
     */
    public final void addStatus(final byte flag) {
        this.statusFlags |= flag;
        this.recalcStatus();
        if (flag == 1) {
            this.stunnedBy = Unit.world.currentPlayer;
        }
    }
    
    public final void removeStatus(final byte flag) {
        this.statusFlags &= ~flag;
        this.recalcStatus();
    }
    
    /**
     * Bonuses are rebuilt from zero each time, so each flag counts once at most; moveBonus always
     * ends at 0 here.
     */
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
    
    /**
     * Keeps grid and pixel offsets in step at 24 pixels per cell, with no animation.
     */
    public final void setPosition(final int col, final int row) {
        this.gridX = (short)col;
        this.gridY = (short)row;
        this.offsetX = (short)(col * 24);
        this.offsetY = (short)(row * 24);
    }
    
    /**
     * Partly filled bars round up, except at full health. With 3 segments each bar is 33: health
     * 50 gives 1 plus a remainder of 17, so 2 bars; health 100 gives 100/33 = 3 with no rounding.
     */
    public final int getFilledHealthBars() {
        final int healthPerBar = 100 / this.healthSegments.length;
        int bars = this.health / healthPerBar;
        if (this.health != 100 && this.health % healthPerBar > 0) {
            ++bars;
        }
        return bars;
    }
    
    /**
     * A health-scaled strength score for standing at col,row against an opponent: power plus
     * attack bonus plus tile defence there, times health/100. With power 97, no bonuses and health
     * 50 it is 48.
     */
    public final int estimateDamage(final int col, final int row, final Unit opponent) {
        return (this.minAttack + this.maxAttack + this.armor + this.attackBonusVs(opponent, col, row) + this.terrainDefenseAt(col, row)) * this.health / 100;
    }
    
    /**
     * Marks cells whose Manhattan distance from col,row lies in the type's min..max range, clipped
     * to the map. Cells already holding positive move points keep them, so reachable cells are
     * never overwritten by the attack marker.
     */
    public final void markAttackRange(final byte[][] rangeMap, final int col, final int row) {
        final byte minRange = Unit.minAttackRange[this.type];
        final byte maxRange = Unit.attackRange[this.type];
        int minCol = col - maxRange;
        if (minCol < 0) {
            minCol = 0;
        }
        int minRow = row - maxRange;
        if (minRow < 0) {
            minRow = 0;
        }
        int maxCol = col + maxRange;
        if (maxCol >= Unit.world.mapColumnCount) {
            maxCol = Unit.world.mapColumnCount - 1;
        }
        int maxRow = row + maxRange;
        if (maxRow >= Unit.world.mapRowCount) {
            maxRow = Unit.world.mapRowCount - 1;
        }
        for (int i = minCol; i <= maxCol; ++i) {
            for (int j = minRow; j <= maxRow; ++j) {
                final int distance = Math.abs(i - col) + Math.abs(j - row);
                // 127 marks a cell that can be attacked but not reached
                if (distance >= minRange && distance <= maxRange && rangeMap[i][j] <= 0) {
                    rangeMap[i][j] = 127;
                }
            }
        }
    }
    
    /**
     * Types with trait bit 512 only get attack cells around their current cell. Otherwise the move
     * flood runs first and every reachable cell spreads attack marks, so the map ends with move
     * points on reachable cells and 127 on cells that can only be attacked.
     */
    public final void markMoveRange(final byte[][] rangeMap) {
        if (this.hasTrait((short)512)) {
            this.markAttackRange(rangeMap, this.gridX, this.gridY);
        }
        else {
            this.floodMoveRange(rangeMap);
            for (int i = 0; i < Unit.world.mapColumnCount; ++i) {
                for (int j = 0; j < Unit.world.mapRowCount; ++j) {
                    // 127 cells written earlier in this same scan are skipped, so attack marks
                    // never spread from other attack marks.
                    if (rangeMap[i][j] > 0 && rangeMap[i][j] != 127) {
                        this.markAttackRange(rangeMap, i, j);
                    }
                }
            }
        }
    }
    
    /**
     * Uses the type's own minimum and maximum range.
     */
    public final Unit[] findTargets(final int col, final int row, final byte targetKind) {
        return this.collectTargets(col, row, Unit.minAttackRange[this.type], Unit.attackRange[this.type], targetKind);
    }
    
    /**
     * targetKind 0 collects units of another alliance (teamOf differs), 1 collects whatever
     * findUnitAt returns for kind 1, 2 collects units of the same alliance. Cells are scanned
     * column by column inside the clipped square, so results are ordered by column, then row; the
     * array is empty, not null, when nothing matches.
     */
    public final Unit[] collectTargets(final int col, final int row, final int minRange, final int maxRange, final byte targetKind) {
        final Vector targets = new Vector();
        int minCol = col - maxRange;
        if (minCol < 0) {
            minCol = 0;
        }
        int minRow = row - maxRange;
        if (minRow < 0) {
            minRow = 0;
        }
        int maxCol = col + maxRange;
        if (maxCol >= Unit.world.mapColumnCount) {
            maxCol = Unit.world.mapColumnCount - 1;
        }
        int maxRow = row + maxRange;
        if (maxRow >= Unit.world.mapRowCount) {
            maxRow = Unit.world.mapRowCount - 1;
        }
        for (int i = minCol; i <= maxCol; ++i) {
            for (int j = minRow; j <= maxRow; ++j) {
                final int distance = Math.abs(i - col) + Math.abs(j - row);
                if (distance >= minRange && distance <= maxRange) {
                    if (targetKind == 0) {
                        final Unit unitAt = Unit.world.findUnitAt(i, j, (byte)0);
                        if (unitAt != null && Unit.world.teamOf[unitAt.team] != Unit.world.teamOf[this.team]) {
                            targets.addElement(unitAt);
                        }
                    }
                    else if (targetKind == 1) {
                        final Unit unitAt = Unit.world.findUnitAt(i, j, (byte)1);
                        if (unitAt != null) {
                            targets.addElement(unitAt);
                        }
                    }
                    else if (targetKind == 2) {
                        final Unit unitAt = Unit.world.findUnitAt(i, j, (byte)0);
                        if (unitAt != null && Unit.world.teamOf[unitAt.team] == Unit.world.teamOf[this.team]) {
                            targets.addElement(unitAt);
                        }
                    }
                }
            }
        }
        final Unit[] result = new Unit[targets.size()];
        targets.copyInto(result);
        return result;
    }
    
    /**
     * Path search when findPath is true, otherwise a straight L-shaped walk that never shifts the
     * destination.
     */
    public final void moveTo(final int col, final int row, final boolean findPath) {
        this.moveToNearby(col, row, findPath, false);
    }
    
    /**
     * With findPath the route comes from buildPath and the board's move buffer. Otherwise it walks
     * the columns first, then the rows, ignoring terrain; with avoidOccupied an occupied
     * destination moves to its first free orthogonal neighbour, tried left, up, down, right, and
     * stays put if all four are taken. The move starts at path index 1 because element 0 is the
     * current cell.
     */
    public final void moveToNearby(final int col, final int row, final boolean findPath, final boolean avoidOccupied) {
        int destCol = col;
        int destRow = row;
        if (findPath) {
            this.path = this.buildPath(this.gridX, this.gridY, destCol, destRow);
        }
        else {
            if (avoidOccupied && Unit.world.findUnitAt(destCol, destRow, (byte)0) != null) {
                boolean found = false;
                for (int i = destCol - 1; i <= destCol + 1; ++i) {
                    for (int j = destRow - 1; j <= destRow + 1; ++j) {
                        // With the grouping as written this accepts cells sharing the
                        // destination's row or column, which leaves only the four orthogonal
                        // neighbours, since the centre is occupied.
                        if (((i != destCol || j != destRow) && i == destCol || j == destRow) && Unit.world.findUnitAt(i, j, (byte)0) == null) {
                            destCol = i;
                            destRow = j;
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        break;
                    }
                }
            }
            (this.path = new Vector()).addElement(new short[] { this.gridX, this.gridY });
            short stepCol = this.gridX;
            final int colSteps = Math.abs(destCol - this.gridX);
            if (colSteps > 0) {
                // colDir is +1 or -1, from dividing the signed distance by its absolute value.
                for (int colDir = (destCol - this.gridX) / colSteps, k = 0; k < colSteps; ++k) {
                    stepCol += colDir;
                    this.path.addElement(new short[] { stepCol, this.gridY });
                }
            }
            short stepRow = this.gridY;
            final int rowSteps = Math.abs(destRow - this.gridY);
            if (rowSteps > 0) {
                for (int rowDir = (destRow - this.gridY) / rowSteps, l = 0; l < rowSteps; ++l) {
                    stepRow += rowDir;
                    // Row steps use the final column, so the walk turns at the corner (destCol,
                    // starting row).
                    this.path.addElement(new short[] { stepCol, stepRow });
                }
            }
        }
        this.targetX = destCol;
        this.targetY = destRow;
        this.pathIndex = 1;
        this.actionState = 1;
    }

    
    /**
     * Walks backwards from the destination, each time to the neighbour with the highest
     * world.moveBuffer value, and appends cells on return so the route runs from start to
     * destination. It relies on the buffer having been flooded from fromCol,fromRow so values rise
     * toward the start; ties go up, down, left, right in that order and off-map neighbours count
     * as 0.
     */
    public final Vector buildPath(final int fromCol, final int fromRow, final int toCol, final int toRow) {
        Vector route = null;
        final short[] lastStep = { (short)toCol, (short)toRow };
        if (fromCol == toCol && fromRow == toRow) {
            (route = new Vector()).addElement(lastStep);
            return route;
        }
        byte upValue = 0;
        byte downValue = 0;
        byte leftValue = 0;
        byte rightValue = 0;
        if (toRow > 0) {
            upValue = Unit.world.moveBuffer[toCol][toRow - 1];
        }
        if (toRow < Unit.world.mapRowCount - 1) {
            downValue = Unit.world.moveBuffer[toCol][toRow + 1];
        }
        if (toCol > 0) {
            leftValue = Unit.world.moveBuffer[toCol - 1][toRow];
        }
        if (toCol < Unit.world.mapColumnCount - 1) {
            rightValue = Unit.world.moveBuffer[toCol + 1][toRow];
        }
        final int max = Math.max(Math.max(upValue, downValue), Math.max(leftValue, rightValue));
        if (max == upValue) {
            route = this.buildPath(fromCol, fromRow, toCol, toRow - 1);
        }
        else if (max == downValue) {
            route = this.buildPath(fromCol, fromRow, toCol, toRow + 1);
        }
        else if (max == leftValue) {
            route = this.buildPath(fromCol, fromRow, toCol - 1, toRow);
        }
        else if (max == rightValue) {
            route = this.buildPath(fromCol, fromRow, toCol + 1, toRow);
        }
        route.addElement(lastStep);
        return route;
    }
    
    /**
     * Budget is the type's move range plus moveBonus; the start cell receives the whole budget,
     * e.g. 3 for type 0.
     */
    public final void floodMoveRange(final byte[][] rangeMap) {
        floodFill(rangeMap, this.gridX, this.gridY, Unit.moveRange[this.type] + this.moveBonus, -1, this.type, this.team, false);
    }
    
    // fromSide is the side the fill came from, which is not stepped back into;
    // with stopAtFreeCell set the fill stops at the first cell with no unit on it
    public static boolean floodFill(final byte[][] rangeMap, final int col, final int row, final int pointsLeft, final int fromSide, final byte type, final byte team, final boolean stopAtFreeCell) {
        // A cell is entered again only with more points left than before, which keeps the search
        // finite and leaves each cell with its best remaining budget. Example: 3 points entering a
        // tile whose cost is 1 leave 2 stored there.
        if (pointsLeft > rangeMap[col][row]) {
            rangeMap[col][row] = (byte)pointsLeft;
            if (stopAtFreeCell && Unit.world.findUnitAt(col, row, (byte)0) == null) {
                return true;
            }
            // fromSide values: 1 came from the cell above, 2 from below, 4 from the left, 8 from
            // the right.
            if (fromSide != 1) {
                final int nextPoints = pointsLeft - getTerrainCost(col, row - 1, type, team);
                // With stopAtFreeCell a true result from any branch ends the whole fill at once.
                if (nextPoints >= 0 && floodFill(rangeMap, col, row - 1, nextPoints, 2, type, team, stopAtFreeCell) && stopAtFreeCell) {
                    return true;
                }
            }
            if (fromSide != 2) {
                final int nextPoints = pointsLeft - getTerrainCost(col, row + 1, type, team);
                if (nextPoints >= 0 && floodFill(rangeMap, col, row + 1, nextPoints, 1, type, team, stopAtFreeCell) && stopAtFreeCell) {
                    return true;
                }
            }
            if (fromSide != 4) {
                final int nextPoints = pointsLeft - getTerrainCost(col - 1, row, type, team);
                if (nextPoints >= 0 && floodFill(rangeMap, col - 1, row, nextPoints, 8, type, team, stopAtFreeCell) && stopAtFreeCell) {
                    return true;
                }
            }
            if (fromSide != 8) {
                final int nextPoints = pointsLeft - getTerrainCost(col + 1, row, type, team);
                if (nextPoints >= 0 && floodFill(rangeMap, col + 1, row, nextPoints, 4, type, team, stopAtFreeCell) && stopAtFreeCell) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Off-map cells cost 10000 and cells held by another alliance 1000, both beyond any budget a
     * byte map can hold, so they block movement; cells with allied units cost only their terrain.
     */
    private static int getTerrainCost(final int col, final int row, final byte type, final byte team) {
        if (col < 0 || row < 0 || col >= Unit.world.mapColumnCount || row >= Unit.world.mapRowCount) {
            return 10000;
        }
        final Unit unitAt = Unit.world.findUnitAt(col, row, (byte)0);
        if (unitAt != null && Unit.world.teamOf[unitAt.team] != Unit.world.teamOf[team]) {
            return 1000;
        }
        return BattleBoard.TERRAIN_MOVE_COST[Unit.world.getTileType(col, row)];
    }
    
    /**
     * Each call is one frame: it advances flashing, then either moves the sprite speed pixels
     * toward the next path cell or steps the idle animation every 200 ms of world.clock.
     */
    public final void update() {
        if (this.flashing) {
            if (Unit.world.clock - this.flashStart >= this.flashDuration) {
                this.flashing = false;
            }
            else {
                this.flashPhase = !this.flashPhase;
            }
        }
        if (this.actionState == 1) {
            // Path finished: the grid position is re-derived from the pixel offset and the unit
            // returns to idle.
            if (this.pathIndex >= this.path.size()) {
                this.actionState = 0;
                this.gridX = (short)(this.offsetX / 24);
                this.gridY = (short)(this.offsetY / 24);
                this.path = null;
                this.pathIndex = 0;
            }
            else {
                // Fires only when aligned on a cell, so the follower is sent to the cell this unit
                // is leaving and trails one cell behind.
                if (this.follower != null && this.offsetX % 24 == 0 && this.offsetY % 24 == 0) {
                    this.follower.moveTo(this.gridX, this.gridY, false);
                }
                final short[] step = (short[])this.path.elementAt(this.pathIndex);
                final int nextX = step[0] * 24;
                final int nextY = step[1] * 24;
                AnimatedUnit dust = null;
                try {
                    // With speed 6 the interval is 24/6/2 = 2, so a dust sprite spawns every
                    // second update and is placed behind the unit below. Exceptions from creating
                    // it are printed and movement goes on.
                    if (this.follower == null&& ++this.effectTimer >= 24 / Unit.speed / 2) {
                        dust = Unit.world.addSprite(Unit.world.dustSprite,this.offsetX,this.offsetY,0,0,1, GameCanvas.randomRange(1, 4) * 50);
                        this.effectTimer = 0;
                     }
                }catch(Exception ex) {
                	System.out.println(ex.getMessage());
                }
                // Horizontal distance is closed before vertical; animFrame 3, 2, 1 and 0 are used
                // for left, right, up and down.
                if (nextX < this.offsetX) {
                    this.animFrame = 3;
                    this.offsetX -= Unit.speed;
                    if (dust != null) {
                        dust.setOffset(this.offsetX + this.cellWidth, this.offsetY + Unit.labelOffsetY - dust.cellHeight);
                    }
                }
                else if (nextX > this.offsetX) {
                    this.animFrame = 2;
                    this.offsetX += Unit.speed;
                    if (dust != null) {
                        dust.setOffset(this.offsetX - dust.cellWidth, this.offsetY + Unit.labelOffsetY - dust.cellHeight);
                    }
                }
                else if (nextY < this.offsetY) {
                    this.animFrame = 1;
                    this.offsetY -= Unit.speed;
                    if (dust != null) {
                        dust.setOffset(this.offsetX + (this.cellWidth - dust.cellWidth) / 2, this.offsetY + Unit.labelOffsetY);
                    }
                }
                else if (nextY > this.offsetY) {
                    this.animFrame = 0;
                    this.offsetY += Unit.speed;
                    if (dust != null) {
                        dust.setOffset(this.offsetX + (this.cellWidth - dust.cellWidth) / 2, this.offsetY - dust.cellHeight);
                    }
                }
                // Arrival needs exact equality, so speed must divide 24; then the grid coordinates
                // jump to the new cell and the next step begins.
                if (this.offsetX == nextX && this.offsetY == nextY) {
                    this.gridX = step[0];
                    this.gridY = step[1];
                    ++this.pathIndex;
                }
            }
            super.setOffset(this.offsetX, this.offsetY);
            return;
        }
        // Idle frames count up and wrap from 5 back to 3, so a resting unit alternates frames 3
        // and 4; frame 5 is kept for the grey look.
        if (this.actionState == 0 && Unit.world.clock - this.lastFrameTime >= 200L) {
            ++this.animFrame;
            if (this.animFrame > 4) {
                this.animFrame = 3;
            }
            this.lastFrameTime = Unit.world.clock;
        }
    }
    
    /**
     * Trait bits are looked up per type in traitMask.
     */
    private static boolean typeHasTrait(final byte type, final short mask) {
        return (Unit.traitMask[type] & mask) != 0x0;
    }
    
    public final boolean hasTrait(final short mask) {
        return typeHasTrait(this.type, mask);
    }
    
   

    
    /**
     * Marks the unit as having acted, removes whatever findUnitAt reports for kind 1 on its own
     * cell, and records it as the board's last acted unit.
     */
    public final void finishAction() {
        this.actionState = 2;
        final Unit unitAt = Unit.world.findUnitAt(this.gridX, this.gridY, (byte)1);
        if (unitAt != null) {
            unitAt.remove();
        }
        Unit.world.lastActedUnit = this;
    }
    
    /**
     * Lists units in the current player's roster that are in state 3 first, then one fresh unit
     * for each type 0..maxRecruitType, built at 0,0 without joining the unit list. Example:
     * maxRecruitType 3 with two such units gives six options, indices 2..5 holding types 0..3.
     * spawnUnit still applies its stage rule, so a fresh option of a listed type is also entered
     * into the roster.
     */
    public static Unit[] getRecruitOptions(final byte team) {
        final Unit[] fallen = new Unit[Unit.world.unitCounts[team]];
        int fallenCount = 0;
        for (int i = 0; i < fallen.length; ++i) {
            if (Unit.world.unitsBySide[Unit.world.currentPlayer][i] != null && Unit.world.unitsBySide[Unit.world.currentPlayer][i].actionState == 3) {
                fallen[fallenCount++] = Unit.world.unitsBySide[Unit.world.currentPlayer][i];
            }
        }
        final Unit[] options = new Unit[Unit.world.maxRecruitType + 1 + fallenCount];
        for (byte index = 0; index < options.length; ++index) {
            if (index < fallenCount) {
                options[index] = fallen[index];
            }
            else {
                options[index] = spawnUnit((byte)(index - fallenCount), team, 0, 0, false);
            }
        }
        return options;
    }
    
    /**
     * Normal draw with the current frame, not greyed.
     */
    public final void paint(final Graphics graphics, final int x, final int y) {
        this.drawUnit(graphics, x, y, false);
    }
    
    /**
     * State 4 draws nothing. A flashing unit is drawn 2 pixels left or right by flashPhase, so it
     * shakes on each update; otherwise greyed or acted units use frame 5 and others their
     * animFrame. Anchor 20 is Graphics.TOP|LEFT.
     */
    public final void drawUnit(final Graphics graphics, final int x, final int y, final boolean grey) {
        if (this.actionState != 4) {
            if (this.flashing) {
                int shake;
                if (this.flashPhase) {
                    shake = -2;
                }
                else {
                    shake = 2;
                }
                super.paint(graphics, x + shake, y);
            }
            else if (grey || this.actionState == 2) {
                super.paintFrame(graphics, 5, x, y, 20);
            }
            else {
                super.paintFrame(graphics, this.animFrame, x, y, 20);
            }
        }
    }
    
    /**
     * Shows the health number only when damaged and not in state 3, at the unit's pixel offset
     * plus the given origin, 7 pixels above the label line.
     */
    public final void drawHealth(final Graphics graphics, final int x, final int y) {
        final int textX = this.offsetX + x;
        final int textY = this.offsetY + y;
        if (this.actionState != 3 && this.health < 100) {
            GameCanvas.drawGlyphs(graphics, new StringBuffer().append("").append(this.health).toString(), textX, textY + Unit.labelOffsetY - 7, 0);
        }
    }

    
    /**
     * Must run before any unit is created: it stores the board and replaces the zeroed move,
     * attack, armor, range and cost tables with 12 entries each. Each baseAttack row holds the
     * minimum and maximum attack for one type.
     */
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
        Unit.baseAttack = baseStats;
        Unit.baseArmor = baseAgility;
        Unit.attackRange = attackRange;
        Unit.minAttackRange = meleeOnly;
        Unit.costs = costs;
    }
}
