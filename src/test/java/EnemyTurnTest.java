import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// 结束当前回合, the enemy's turn played by the game's AI, and the start of the next turn (stage 1, help off).
public class EnemyTurnTest {
    /**
     * Skips units in action state 3, the ones a kill has removed from the board.
     */
    private static Unit[] team(BattleBoard board, int team) {
        Vector units = new Vector();
        for (int i = 0; i < board.unitList.size(); i++) {
            Unit unit = (Unit) board.unitList.elementAt(i);
            if (unit.team == team && unit.actionState != 3) {
                units.addElement(unit);
            }
        }
        Unit[] result = new Unit[units.size()];
        units.copyInto(result);
        return result;
    }

    // The banner opening the side's turn: startTurn has paid the side its income by then.
    private static MenuWidget waitForBanner(final BattleBoard board, final int side) throws Exception {
        // A long timeout, as the AI's moves and animations run before the banner shows.
        Game.waitFor("side " + side + "'s banner", 60000, () -> board.currentPlayer == side && Game.scene() instanceof MenuWidget && ((MenuWidget) Game.scene()).kind == 10);
        return (MenuWidget) Game.scene();
    }

    @Test
    public void endingTheTurnLetsEveryEnemyMoveAndOneAttackWhomItReachesThenGivesTheTurnBack() throws Exception {
        final BattleBoard board = Game.newGameWithoutHints();
        Unit[] enemies = team(board, 1);
        int[][] start = new int[enemies.length][];
        for (int i = 0; i < enemies.length; i++) {
            start[i] = new int[]{enemies[i].gridX, enemies[i].gridY};
        }

        Game.endTurn();
        MenuWidget banner = waitForBanner(board, 1);
        assertEquals("敌方回合", banner.subtitles[0]);
        assertEquals("收入: 未知", banner.items[0]);
        assertEquals(32, board.bottomBarSlide); // the bottom bar has slid away

        // each time the AI is about to strike: who, from where, whom
        final Vector attacks = new Vector();
        Game.waitFor("the enemy's turn to end", 60000, () -> {
            // Records each strike once: a unit stays in aiState 5 across several polls, so a
            // repeat of the last attacker is skipped.
            if (board.aiState == 5 && board.aiAttackTarget != null && (attacks.isEmpty() || ((Object[]) attacks.lastElement())[0] != board.selectedUnit)) {
                attacks.addElement(new Object[]{board.selectedUnit, new int[]{board.selectedUnit.gridX, board.selectedUnit.gridY}, board.aiAttackTarget});
            }
            return board.currentPlayer == 0;
        });
        banner = waitForBanner(board, 0);
        assertEquals("第2回合", banner.subtitles[0]);
        // Three villages at 30 each: 3 × 30 = 90.
        assertEquals("收入: 90", banner.items[0]);
        Game.untilPlayersTurn();

        for (int i = 0; i < enemies.length; i++) {
            assertTrue(enemies[i].name + " moved", enemies[i].gridX != start[i][0] || enemies[i].gridY != start[i][1]);
        }
        // only 妲己 has a player unit within her move and reach; she strikes 姜子牙 from where she stopped
        assertEquals(1, attacks.size());
        Object[] attack = (Object[]) attacks.firstElement();
        Unit daji = board.leaders[1];
        Unit jiang = board.leaders[0];
        assertSame(daji, attack[0]);
        assertSame(jiang, attack[2]);
        int[] from = (int[]) attack[1];
        int distance = Math.abs(from[0] - jiang.gridX) + Math.abs(from[1] - jiang.gridY);
        assertTrue(distance >= Unit.minAttackRange[daji.type] && distance <= Unit.attackRange[daji.type]);
        assertTrue(jiang.health < 100);

        Unit[] own = team(board, 0);
        assertEquals(4, own.length);
        for (int i = 0; i < own.length; i++) {
            assertEquals(own[i].name + " ready", 0, own[i].actionState);
        }
        assertEquals(0, board.phase);
    }

    @Test
    public void theTurnStartPaysThirtyAVillageAndHealsTwentyOnTheSidesOwnVillagesOnly() throws Exception {
        final BattleBoard board = Game.newGameWithoutHints();
        Unit archer = board.findUnitAt(9, 7, (byte) 0);
        Unit jiang = board.leaders[0];
        Game.moveUnit(9, 7, 8, 6); // onto one of the player's three villages
        assertSame(archer, board.findUnitAt(8, 6, (byte) 0));
        archer.health = 50; // wounded (set directly)

        Game.endTurn();
        waitForBanner(board, 1);
        // Two villages at 30 each: 2 × 30 = 60.
        assertEquals(60, board.sideGold[1]); // the enemy owns two villages
        waitForBanner(board, 0);
        assertEquals(90, board.sideGold[0]); // the player owns three
        int archerBefore = archer.health;
        int jiangBefore = jiang.health; // 姜子牙 stands on no village
        Game.untilPlayersTurn();
        // Twenty points of healing, capped at 100.
        assertEquals(Math.min(100, archerBefore + 20), archer.health);
        assertEquals(jiangBefore, jiang.health);
    }

    @Test
    public void confirmingTheEndOfTurnPromptAfterTheLastUnitActedEndsTheTurn() throws Exception {
        BattleBoard board = Game.newGameWithoutHints();
        Unit[] own = team(board, 0);
        // Moving each unit onto its own tile ends its action; after the last one the game offers
        // to end the turn.
        for (int i = 0; i < own.length; i++) {
            Game.moveUnit(own[i].gridX, own[i].gridY, own[i].gridX, own[i].gridY);
        }
        MenuWidget prompt = Game.waitForMenu(10);
        assertEquals("是否结束此回合?", prompt.items[0]);
        // '5' confirms the prompt.
        Game.press('5');
        waitForBanner(board, 1);
    }
}
