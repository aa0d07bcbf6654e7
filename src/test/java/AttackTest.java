/*
 * Plays one attack through key presses, as a player does. It checks the damage to the target, her
 * counter-attack, the attacker's experience and his spent action.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// Stage 1: 姜子牙 walks from (7,7) to (6,5), beside 妲己 at (6,4), and attacks her.
public class AttackTest {
    @Test
    public void attackDealsDamageAndTheAdjacentTargetStrikesBack() throws Exception {
        BattleBoard board = Game.newGameWithoutHints();
        Unit leader = Game.unitAt(7, 7);
        Unit daji = Game.unitAt(6, 4);
        Game.act(7, 7, "移动");
        // Stopping next to 妲己 must put 进攻 first in the menu shown after the walk.
        assertEquals("进攻", Game.walkTo(6, 5).items[0]);
        Game.press(Game.FIRE);
        Game.waitFor("the choice of a target", () -> board.phase == 6);
        Game.press(Game.RIGHT);
        // RIGHT steps through the target list, and the wait holds until 妲己 is the chosen one.
        Game.waitFor("妲己 chosen", () -> board.attackTargets[board.attackTargetIndex] == daji);
        Game.press(Game.FIRE);
        // Both units start at 100 health, so a drop below 100 shows the hit landed.
        Game.waitFor("the damage label", () -> board.phase == 13 && daji.health < 100);
        Game.waitFor("the counter-attack", () -> leader.health < 100);
        Game.waitFor("the end of the attack", () -> board.phase == 0);
        Thread.sleep(300);
        assertFalse("the attack range is no longer shown", board.rangeShown);
        assertTrue(leader.experience > 0);
        // An actionState of 2 is the same value a purchase leaves, so the attack used up the
        // leader's action.
        assertEquals(2, leader.actionState);
    }
}
