import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

// Stage 1: (8,6) is one of the player's villages, in reach of 姜子牙 at (7,7).
public class BuyItemTest {
    @Test
    public void buyingAnItemOnAnOwnVillagePaysAndKeepsItOnTheUnitAndCancellingCostsNothing() throws Exception {
        BattleBoard board = Game.newGameWithoutHints();
        Unit leader = Game.unitAt(7, 7);
        // Set directly, so the purchase's price shows as 120 - 20 = 100.
        board.sideGold[0] = 120;
        Game.act(7, 7, "移动");
        assertArrayEquals(new String[]{"购买道具", "移动结束", null, null}, Game.walkTo(8, 6).items);
        Game.press(Game.FIRE);
        Game.waitForMenu(15);
        // The right soft key cancels the purchase.
        Game.press(Game.SOFT_RIGHT);
        // A purchase cancelled after a walk goes back to the menu shown after the walk: no second walk.
        assertArrayEquals(new String[]{"购买道具", "移动结束", null, null}, Game.waitForMenu(4).items);
        assertEquals(3, board.phase);
        assertEquals("a cancelled purchase leaves the unit's action", 0, leader.actionState);
        assertEquals(120, board.sideGold[0]);
        Game.choose("购买道具");
        Game.waitForMenu(15);
        // FIRE buys the first item, counted in itemCounts[0].
        Game.press(Game.FIRE);
        Game.waitFor("the purchase", () -> board.sideGold[0] == 20);
        assertEquals(1, leader.itemCounts[0]);
        assertEquals(2, leader.actionState);
    }
}
