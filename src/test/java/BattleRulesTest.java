/*
 * Checks the unit rules by calling Unit directly, with no key presses: move-range flooding,
 * attack-range marking, damage and level-up. One started game is shared by the whole class.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The rules a battle rests on, on stage 1's map: 弓箭手 (archer, move 3, range 1-2) starts at (9,7), with hills
// at (10,7), the river at (8,8) and a village at (8,6).
public class BattleRulesTest {
    /**
     * Set once for the class, since each test class plays one game.
     */
    private static BattleBoard board;

    @BeforeClass
    public static void startTheBattle() throws Exception {
        board = Game.newGameWithoutHints();
    }

    @Test
    public void moveRangeSpendsTheTerrainsCostsAndStopsAtWaterAndHills() {
        byte[][] range = new byte[15][15];
        // The flood writes onto each tile the move points left there, starting from 3 on the
        // archer's own tile. For example, (9,5) is two plain steps away, so 3 - 1 - 1 = 1. A tile
        // left at 0 counts as out of reach.
        Game.unitAt(9, 7).floodMoveRange(range);
        assertEquals(3, range[9][7]);
        assertEquals("a road costs 1", 2, range[8][7]);
        assertEquals("two steps over plain", 1, range[9][5]);
        assertEquals("a village costs 1", 1, range[8][6]);
        assertEquals("hills cost 3", 0, range[10][7]);
        assertEquals("the river is impassable", 0, range[8][8]);
        assertEquals("three steps are too far", 0, range[9][4]);
    }

    @Test
    public void attackRangeCoversDistancesOneToTwo() {
        byte[][] range = new byte[15][15];
        // Marks 127 on every tile whose Manhattan distance from (9,7) is 1 or 2. (10,8) is 1 + 1 =
        // 2 away and is marked. (10,9) is 1 + 2 = 3 away and stays 0. The unit's own tile, at
        // distance 0, also stays 0.
        Game.unitAt(9, 7).markAttackRange(range, 9, 7);
        assertEquals(0, range[9][7]);
        assertEquals(127, range[9][6]);
        assertEquals(127, range[10][8]);
        assertEquals(127, range[9][5]);
        assertEquals(0, range[9][4]);
        assertEquals(0, range[10][9]);
    }

    @Test
    public void damageStaysWithinItsBoundsScalesWithHealthAndNeverPassesTheTargetsHealth() {
        // Damage has a random part, so every check runs 50 times.
        for (int i = 0; i < 50; i++) {
            // archer 45-50 attack against infantry with 3 defence on plain
            Unit archer = Unit.spawnUnit((byte) 0, (byte) 0, 9, 6, false);
            Unit infantry = Unit.spawnUnit((byte) 3, (byte) 1, 9, 5, false);
            int damage = archer.attack(infantry);
            assertTrue(damage >= 42 && damage <= 46);
            assertEquals(100 - damage, infantry.health);
            // The experience gained is the damage times the target's attack bounds plus its
            // armour. The integer division keeps it so even with a remainder smaller than the
            // damage.
            assertEquals(infantry.minAttack + infantry.maxAttack + infantry.armor, archer.experience / damage);
            archer.health = 50;
            damage = archer.attack(infantry);
            // At half health the bounds halve as well: 42..46 becomes 21..23, rounded down.
            assertTrue(damage >= 21 && damage <= 23);
            infantry.health = 10;
            // At 10 health the damage is capped at 10, and the health ends at 0, not below.
            assertEquals(10, archer.attack(infantry));
            assertEquals(0, infantry.health);
        }
    }

    @Test
    public void levelUpNeedsTheExperienceRaisesTheStatsAndStopsAtNine() {
        Unit archer = Unit.spawnUnit((byte) 0, (byte) 0, 9, 6, false);
        int needed = archer.getExpToNextLevel();
        archer.experience = needed - 1;
        assertFalse(archer.tryLevelUp());
        archer.experience = needed + 5;
        assertTrue(archer.tryLevelUp());
        assertEquals(1, archer.level);
        // Levelling up spends only the needed experience, so needed + 5 leaves 5.
        assertEquals(5, archer.experience);
        assertEquals(47, archer.minAttack);
        assertEquals(4, archer.armor);
        archer.setLevel((byte) 9);
        archer.experience = 100000;
        // Level 9 is the cap, so no amount of experience raises it further.
        assertFalse(archer.tryLevelUp());
    }
}
