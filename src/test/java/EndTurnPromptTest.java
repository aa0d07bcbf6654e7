import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Stage 1: each of the player's four units ends its move where it stands.
public class EndTurnPromptTest {
    @Test
    public void whenEveryUnitHasActedThePlayerIsAskedToEndTheTurn() throws Exception {
        BattleBoard board = Game.startBattle(false);
        int[][] units = {{7, 7}, {6, 9}, {9, 7}, {7, 8}};
        for (int i = 0; i < units.length; i++) {
            Game.act(units[i][0], units[i][1], "移动");
            Game.walkTo(units[i][0], units[i][1]);
            Game.choose("移动结束");
            Unit unit = Game.unitAt(units[i][0], units[i][1]);
            Game.waitFor("the move ended", () -> unit.state2 == 2);
        }
        assertEquals("是否结束此回合?", Game.waitForMenu(10).items[0]);
    }
}
