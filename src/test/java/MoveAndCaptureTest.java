/*
 * Drives stage 1's 步兵 through the move flow with simulated key presses. It opens move mode and
 * cancels it, then checks the river's reach and the drawn path, and undoes a step. Finally it
 * captures the neutral village, whose map value must change from 40 to 42.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

// Stage 1: 步兵 at (6,9) beside the neutral village at (5,9); the river at (6,8).
public class MoveAndCaptureTest {
    @Test
    public void moveShowsRangeAndPathThenCapturesTheVillage() throws Exception {
        BattleBoard board = Game.newGameWithoutHints();
        Unit infantry = Game.unitAt(6, 9);
        assertEquals(40, board.mapData[5][9]);
        Game.cursorTo(6, 9);
        Game.press(Game.FIRE);
        // The unit's action menu is kind 4, and its unused fourth slot stays null.
        assertArrayEquals(new String[]{"移动", "查看属性", "使用道具", null}, Game.waitForMenu(4).items);
        Game.press(Game.FIRE);
        Game.waitFor("move mode", () -> board.phase == 1);
        Game.press(Game.SOFT_RIGHT);
        // A single SOFT_RIGHT in move mode both returns to phase 0 and clears the selection, so
        // the next act starts fresh.
        Game.waitFor("the move cancelled", () -> board.phase == 0 && board.selectedUnit == null);
        Game.act(6, 9, "移动");
        Game.waitFor("move mode", () -> board.phase == 1);
        assertEquals("the river is out of reach", 0, board.moveBuffer[6][8]);
        Game.cursorTo(5, 9);
        // One step west from (6,9) gives a path of two entries.
        assertEquals("the path drawn to the cursor", 2, board.movePath.size());
        Game.walkTo(5, 9);
        assertEquals(5, infantry.gridX);
        Game.press(Game.SOFT_RIGHT);
        // Cancelling after the walk puts the unit back on (6,9) but keeps move mode, so a second
        // walk needs no new menu.
        Game.waitFor("the unit back where it was, choosing again", () -> infantry.gridX == 6 && board.phase == 1);
        MenuWidget after = Game.walkTo(5, 9);
        assertArrayEquals(new String[]{"占领", "移动结束", null, null}, after.items);
        Game.press(Game.FIRE);
        Game.waitFor("the village in the player's colour", () -> board.mapData[5][9] == 42);
        assertEquals(2, infantry.actionState);
    }
}
