/*
 * Starts a new game with 游戏帮助 on and clears the dialogues until the battle board is shown. It then
 * checks that the hint panel opens first with the cursor keys. After the hints close, it checks
 * that starting a move brings up the move range hint.
 */
import org.junit.Test;

import static org.junit.Assert.assertTrue;

// With 游戏帮助 on, stage 1's script shows the tutorial hints at their steps.
public class TutorialTest {
    @Test
    public void hintsAppearWhenTheBattleStartsAndWhenAUnitFirstMoves() throws Exception {
        Game.startToMainMenu();
        // The flag is set before 新游戏, so the stage script starts with help on.
        GameCanvas.featureFlags[0] = true;
        Game.choose("新游戏");
        BattleBoard board = Game.board();
        Game.waitFor("the battle", () -> {
            MenuWidget menu = Game.menu();
            try {
                // Before the battle starts, hint panels (kind 7) are paged with DOWN and other
                // open menus are confirmed with FIRE.
                if (!board.battleActive && menu != null && menu.state == 2) {
                    Game.press(menu.kind == 7 ? Game.DOWN : Game.FIRE);
                } else if (menu != null && menu.kind == 10 && menu.state == 2) {
                    Game.press(Game.FIRE);
                }
            } catch (Exception e) {
                // The wait's callback cannot throw checked exceptions, so a failed key press is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
            return board.battleActive && Game.scene() == board;
        });
        assertTrue(hint().startsWith("用'2', '8', '4', '6'/方向键移动光标."));
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.waitFor("the board", () -> Game.scene() == board);
        Game.act(7, 7, "移动");
        assertTrue(hint().startsWith("蓝色方块标志一个兵种的移动范围."));
    }

    /**
     * Joins the lines of the next hint panel, so startsWith can match text that is split across
     * items.
     */
    private static String hint() throws Exception {
        MenuWidget panel = Game.waitForMenu(7);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < panel.items.length; i++) {
            text.append(panel.items[i]);
        }
        return text.toString();
    }
}
