/*
 * Walks through the splash and story to the main menu, then checks its six entries and how left
 * and right move the selection.
 */
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void splashAndStoryLeadToTheMainMenuWhoseSelectionMovesWithLeftAndRight() throws Exception {
        MenuWidget menu = Game.startToMainMenu();
        assertArrayEquals(new String[]{"新游戏", "继续游戏", "游戏设置", "帮助", "关于", "退出"}, menu.items);
        assertEquals(0, menu.itemCount);
        Game.press(Game.RIGHT);
        assertEquals(1, menu.itemCount);
        Game.press(Game.LEFT);
        // Two LEFT presses from entry 1 go past 0 and wrap to entry 5, the last of six.
        Game.press(Game.LEFT);
        assertEquals(5, menu.itemCount);
    }
}
