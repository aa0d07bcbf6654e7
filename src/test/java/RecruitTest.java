/*
 * Recruits on the player's own castle at the start of stage 4. It checks that the bought unit
 * appears there, that 250 gold is paid, and that the recruit can move right away.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Stage 4 (一决雌雄) starts with 400 gold and the player's castle at (6,5).
public class RecruitTest {
    @Test
    public void recruitingOnAnOwnCastlePaysAndTheNewUnitMoves() throws Exception {
        // Index 3 loads the stage that the class comment calls stage 4.
        BattleBoard board = Game.startStage(3);
        assertEquals(43, board.mapData[6][5]);
        int gold = board.sideGold[0];
        Game.cursorTo(6, 5);
        Game.press(Game.FIRE);
        assertEquals("购买兵种", Game.waitForMenu(4).items[0]);
        Game.press(Game.FIRE);
        Game.waitForMenu(15);
        // FIRE on the fresh kind-15 list buys its selected entry, expected to be the 弓箭手.
        Game.press(Game.FIRE);
        Game.waitFor("the recruit on the castle", () -> Game.unitAt(6, 5) != null);
        assertEquals("弓箭手", Game.unitAt(6, 5).name);
        assertEquals(gold - 250, board.sideGold[0]);
        assertEquals("the recruit may move at once", 1, board.phase);
    }
}
