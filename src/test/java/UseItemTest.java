/*
 * Uses 姜子牙's 兵力 item from his action menu. It checks that the count drops, health rises, and his
 * turn ends in state 2.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Stage 1: 姜子牙 at (7,7) holds one 兵力 item.
public class UseItemTest {
    @Test
    public void usingAnItemAppliesItAndEndsTheMove() throws Exception {
        BattleBoard board = Game.newGameWithoutHints();
        Unit leader = Game.unitAt(7, 7);
        // Fixed health and one item make the result independent of the stage's starting values.
        leader.health = 30;
        leader.itemCounts[0] = 1;
        Game.act(7, 7, "使用道具");
        Game.waitForMenu(15);
        Game.press(Game.FIRE);
        // The expected rise is 60, from 30 to 90.
        Game.waitFor("the item used", () -> leader.health == 90);
        assertEquals(0, leader.itemCounts[0]);
        assertEquals(2, leader.actionState);
        Game.waitFor("the board", () -> Game.scene() == board);
    }
}
