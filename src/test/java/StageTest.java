
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// Victory (任务结束, the next stage) and defeat (the retreat, 游戏结束), help off.
public class StageTest {
    // Shortcut: every enemy unit on the map falls, as the game marks a unit killed in battle.
    private static void enemyFalls(BattleBoard board) {
        // Only team 1 falls; the player's units are untouched.
        for (int i = 0; i < board.unitList.size(); i++) {
            Unit unit = (Unit) board.unitList.elementAt(i);
            if (unit.team == 1) {
                unit.actionState = 3;
            }
        }
    }

    // Waits for a text (story text, notice or title) that starts so, closing dialogues and skipping other story text.
    private static void waitForText(final String first) throws Exception {
        // The wait allows 60 seconds, because stage changes and enemy turns happen while it runs.
        Game.waitFor("the text " + first, 60000, () -> {
            HelpText scene = Game.scene();
            BattleBoard board = Game.board();
            // The check runs before any key is pressed, so the awaited text is never skipped by
            // its own '5'.
            if (board.gameState == 3 && board.textLines != null && board.textLines[0].startsWith(first)
                    || scene instanceof MenuWidget && ((MenuWidget) scene).items != null && ((MenuWidget) scene).items[0].startsWith(first)) {
                return Boolean.TRUE;
            }
            if (board.gameState == 3) {
                // '5' moves past story text that is not the awaited one.
                Game.press('5');
            } else if (scene instanceof MenuWidget && ((MenuWidget) scene).kind == 7) {
                // Kind 7 is the hint panel, and DOWN closes it.
                Game.press(Game.DOWN);
            }
            return Boolean.FALSE;
        });
    }

    // The stage's script sees the enemy gone: 任务结束, then the next stage loads and shows its title.
    private static void winInto(BattleBoard board, String nextTitle) throws Exception {
        int stage = board.stage;
        enemyFalls(board);
        waitForText("任务结束");
        waitForText(nextTitle);
        // Each win raises the stage by exactly one.
        assertEquals(stage + 1, board.stage);
        assertEquals(nextTitle, board.mapTitle);
        Game.untilPlayersTurn();
    }

    @Test
    public void winningAStageLoadsTheNextUpToStage5sStoryAndAfterTheLastTheClosingNarrationAndTheMainMenu() throws Exception {
        final BattleBoard board = Game.newGameWithoutHints();
        // stage 1's script looks for the enemy once its tutorial is through: a move begun, two units done, two turns,
        // a move begun
        Game.waitFor("the tutorial's first step", () -> board.scriptStep == 12);
        Game.moveUnit(9, 7, 9, 7);
        Game.moveUnit(6, 9, 6, 9);
        Game.endTurn();
        Game.untilPlayersTurn();
        Game.moveUnit(7, 7, 7, 7);
        // Step 19 means the tutorial is through and the script now looks for the enemy.
        assertEquals(19, board.scriptStep);

        winInto(board, "太师闻仲");
        assertTrue(board.battleActive);
        winInto(board, "养精蓄锐");

        // stage 3: the sides own a castle (50) and villages (30)
        Game.endTurn();
        Game.waitFor("the enemy's banner", () -> board.currentPlayer == 1 && Game.scene() instanceof MenuWidget);
        // The enemy owns a castle and one village: 50 + 30 = 80 gold per turn. The player gets 50
        // + 3 × 30 = 140.
        assertEquals(50 + 30, board.sideGold[1]);
        Game.untilPlayersTurn();
        assertEquals(50 + 3 * 30, board.sideGold[0]);

        winInto(board, "一决雌雄");
        int stage4 = board.stage;
        enemyFalls(board);
        waitForText("任务结束");
        // Story text comes before stage 5's title, so winInto cannot be used here.
        waitForText("闻太师征伐西岐"); // the story text comes first
        assertEquals(stage4 + 1, board.stage);
        waitForText("乘胜追击");
        Game.untilPlayersTurn();
        winInto(board, "雷震子");
        winInto(board, "辅佐周朝");

        // the last stage sends more enemies once the first are gone
        enemyFalls(board);
        Game.waitFor("the second wave", 60000, () -> board.scriptStep == 14);
        Game.untilPlayersTurn();
        enemyFalls(board);
        waitForText("闻仲兵败西岐山七十里");
        Game.waitForMenu(0);
    }

    @Test
    public void whenAHeroWhoMustLiveFallsTheArmyRetreatsToGameOverThenTheMainMenu() throws Exception {
        final BattleBoard board = Game.newGameWithoutHints();
        assertSame(board.leaders[0], board.unitsBySide[0][0]); // 姜子牙 must live
        board.leaders[0].actionState = 3; // shortcut: he falls, as in battle
        Game.waitFor("the retreat", () -> board.battleLost);
        Game.waitFor("游戏结束", () -> board.phase == 11);
        long shown = System.currentTimeMillis();
        // the board paints 游戏结束 in phase 11 while no fade runs
        assertSame(board, Game.scene());
        assertFalse(board.battleFadeActive);
        assertEquals(0, board.resultType);
        Game.waitForMenu(0);
        // 游戏结束 stays on screen at least 2.5 seconds before the main menu.
        assertTrue(System.currentTimeMillis() - shown >= 2500);
    }
}
