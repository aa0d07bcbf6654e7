/*
 * Drives the battle cursor with the arrows and number keys and checks what the board shows. This
 * covers a repeating held arrow, the hovered unit's name, the attributes dialog reached by '7' and
 * by the action menu, the range toggled by '0', and '9' jumping to the leader.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// Stage 1 (揭竿而起): the player's units start at 姜子牙 (7,7), 步兵 (6,9), 弓箭手 (9,7), 法师 (7,8).
public class CursorTest {
    @Test
    public void cursorAndInfoKeysShowAttributesRangeAndLeader() throws Exception {
        BattleBoard board = Game.newGameWithoutHints();
        Unit leader = Game.unitAt(7, 7);
        Game.press(Game.RIGHT);
        Game.waitFor("the cursor one tile right", () -> board.cursorCol == 8 && board.cursorRow == 7);
        // The key stays down for a second before release, so the board must repeat the step. One
        // press would only reach row 8.
        GameMidlet.canvas.keyPressed(Game.DOWN);
        Thread.sleep(1000);
        GameMidlet.canvas.keyReleased(Game.DOWN);
        assertTrue("a held arrow repeats", board.cursorRow > 8);
        Game.cursorTo(7, 8);
        assertEquals("the name shown at the bottom", "法师", board.hoverUnit.name);

        Game.cursorTo(7, 7);
        Game.press('7');
        // The attributes dialog holds the unit it shows in its first child.
        MenuWidget attributes = Game.waitForMenu(15);
        assertSame(leader, ((MenuWidget) attributes.children.elementAt(0)).unit);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("the board", () -> Game.scene() == board);

        Game.act(7, 7, "查看属性");
        assertSame(leader, ((MenuWidget) Game.waitForMenu(15).children.elementAt(0)).unit);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("the board", () -> Game.scene() == board);

        Game.press('0');
        // '0' toggles the range display, and moveBuffer[7][7] is the leader's own tile.
        Game.waitFor("the range shown", () -> board.attackColors && board.moveBuffer[7][7] > 0);
        Game.press('0');
        Game.waitFor("the range hidden", () -> !board.attackColors && board.moveBuffer[7][7] == 0);

        // (3,10) is away from the leader, so '9' has to move the cursor for the wait to pass.
        Game.cursorTo(3, 10);
        Game.press('9');
        Game.waitFor("the cursor on the leader", () -> board.cursorCol == 7 && board.cursorRow == 7);
    }
}
