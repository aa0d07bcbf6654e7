/*
 * Opens the in-game menu on an empty tile and works through its items. The map view shows the
 * whole map and the units, 目标 shows the objective dialog, and 主菜单 reaches the main menu. Each of
 * these returns to the same menu with the right soft key, and 结束当前回合 hands the turn to side 1.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class InGameMenuTest {
    @Test
    public void fiveOnAnEmptyTileOpensTheCircularMenuWhoseItemsShowTheMapTheObjectiveTheMainMenuAndEndTheTurn() throws Exception {
        Game.startToMainMenu();
        // Unlike newGameWithoutHints, this plays the opening with hints on and closes each one.
        final BattleBoard board = Game.playOpening();
        MenuWidget menu = Game.openInGameMenu();
        assertArrayEquals(new String[]{"结束当前回合", "地图", "目标", "保存游戏", "主菜单"}, menu.items);
        assertEquals(0, menu.selected);
        Game.press(Game.LEFT);
        // The menu wraps, so LEFT from item 0 lands on the last item.
        assertEquals("主菜单", menu.items[menu.selected]);
        Game.press(Game.RIGHT);
        assertEquals("结束当前回合", menu.items[menu.selected]);

        // 地图: the whole 15x15 map in small tiles, the units as markers; it fits, so the arrows leave it still
        Game.choose("地图");
        MenuWidget map = (MenuWidget) ((MenuWidget) Game.waitForMenu(15)).children.elementAt(0);
        assertEquals(8, map.kind);
        assertSame(board.mapData, map.grid);
        assertSame(board.unitList, map.markers);
        // The view spans every column and row of the map, so there is nothing to scroll. The
        // arrows must leave firstCol and firstRow at 0.
        assertEquals(board.mapData.length, map.viewCols);
        assertEquals(board.mapData[0].length, map.viewRows);
        Game.press(Game.RIGHT);
        Game.press(Game.DOWN);
        assertEquals(0, map.firstCol);
        assertEquals(0, map.firstRow);
        Game.press(Game.SOFT_RIGHT);
        assertSame(menu, Game.waitForMenu(4));

        Game.choose("目标");
        assertSame(board.objectiveDialog, Game.waitForMenu(10));
        assertArrayEquals(new String[]{"战胜妲己，姜子牙必须存活。"}, board.objectiveDialog.items);
        Game.press(Game.SOFT_RIGHT);
        assertSame(menu, Game.waitForMenu(4));

        Game.choose("主菜单");
        assertEquals("新游戏", Game.waitForMenu(0).items[0]);
        Game.press(Game.SOFT_RIGHT);
        // The right soft key on the main menu returns to the in-game menu, so the battle is not
        // left.
        assertSame(menu, Game.waitForMenu(4));

        Game.choose("结束当前回合");
        Game.waitFor("the enemy's turn", () -> board.currentPlayer == 1);
    }
}
