import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// 关于, 帮助, 游戏设置 and 退出 of the main menu, each chosen as a player does.
public class MainMenuTest {
    /**
     * featureFlags as the first start left them, restored before each later start.
     */
    private static boolean[] firstFlags;
    private static Thread loop;

    // One JVM runs every test here and GameMidlet starts only while no game runs: end the one a test leaves the way
    // 退出 does (stopLoop), and wait for its loop to end, as it notifies MicroEmulator then.
    @After
    public void endTheGame() throws Exception {
        // No game started in this test: nothing to end.
        if (loop == null) {
            return;
        }
        if (loop.isAlive()) {
            GameMidlet.canvas.stopLoop();
            loop.join(30000);
        }
        // Resets the statics even when the test itself has ended the loop through 退出.
        loadedAfresh();
    }

    // A new start of the game loads its classes afresh; the system class loader keeps them, so the statics a run
    // changes go back to their first values: the flags, and the pause set when MicroEmulator's launcher hid the game.
    private static void loadedAfresh() {
        GameCanvas.featureFlags = (boolean[]) firstFlags.clone();
        GameCanvas.paused = false;
    }

    private static MenuWidget startToMainMenu() throws Exception {
        MenuWidget menu = Game.startToMainMenu();
        // Taken at the first start only, so the later restores bring back the first values and not
        // a changed set.
        if (firstFlags == null) {
            firstFlags = (boolean[]) GameCanvas.featureFlags.clone();
        }
        loop = gameLoop();
        return menu;
    }

    // The thread that runs GameCanvas.run.
    private static Thread gameLoop() {
        // Eight spare places, as threads may start between activeCount and enumerate; enumerate
        // leaves out any beyond the array.
        Thread[] threads = new Thread[Thread.activeCount() + 8];
        for (int i = Thread.enumerate(threads) - 1; i >= 0; i--) {
            StackTraceElement[] stack = threads[i].getStackTrace();
            for (int j = 0; j < stack.length; j++) {
                // The loop thread is found by a frame of GameCanvas.run, not by its name.
                if (stack[j].getClassName().equals("GameCanvas") && stack[j].getMethodName().equals("run")) {
                    return threads[i];
                }
            }
        }
        // Thrown when no thread is inside GameCanvas.run at the time of the search.
        throw new AssertionError("no game loop");
    }

    @Test
    public void aboutShowsNameVersionAndContactsAndTheRightSoftKeyGoesBack() throws Exception {
        MenuWidget menu = startToMainMenu();
        Game.choose("关于");
        MenuWidget about = Game.waitForMenu(15);
        assertArrayEquals(new String[]{"关于"}, child(about, 1).items);
        assertArrayEquals(new String[]{"游戏名称", "封神榜", "游戏版本", "V1.0.0", "服务提供商", "示例公司",
                "客服电话", "000-00000000", "客服EMAIL", "service@", "support.example"}, child(about, 0).items);
        Game.press(Game.SOFT_RIGHT);
        assertSame(menu, Game.scene());
        // Back on the main menu with 关于 still shown: kind 0 shows items[itemCount].
        assertEquals(4, menu.itemCount);
    }

    @Test
    public void helpPagesStepWithLeftAndRightAndTheBodyFollowsThePage() throws Exception {
        MenuWidget menu = startToMainMenu();
        Game.choose("帮助");
        MenuWidget help = Game.waitForMenu(15);
        MenuWidget pages = child(help, 0);
        MenuWidget body = child(help, 1);
        assertEquals(17, pages.items.length);
        assertEquals("介绍 0/16", pages.items[0]);
        assertEquals("游戏规则 4/16", pages.items[4]);
        assertEquals("弓箭手 5/16", pages.items[5]);
        assertEquals("姜子牙 16/16", pages.items[16]);
        assertTrue(text(body).startsWith("《封神榜》是一款精彩的战棋类游戏"));

        Game.press(Game.RIGHT);
        assertEquals(1, pages.selected);
        assertTrue(text(body), text(body).startsWith("用'2','8','4','6'/方向键移动光标.按'5'/中间键选择"));
        // Four more pages reach page 5, 弓箭手, whose body is unitDescriptions[0].
        for (int i = 0; i < 4; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals(text(BattleBoard.unitDescriptions[0]), text(body));
        assertTrue(text(body).startsWith("弓箭手"));
        // Six steps left from page 5 wrap past page 0: 5 - 6 = -1, that is 16, 姜子牙's page with
        // unitDescriptions[11].
        for (int i = 0; i < 6; i++) {
            Game.press(Game.LEFT);
        }
        assertEquals("left from the first page wraps to the last", 16, pages.selected);
        assertEquals(text(BattleBoard.unitDescriptions[11]), text(body));

        Game.press(Game.SOFT_RIGHT);
        assertSame(menu, Game.scene());
    }

    // The memory record store lives as long as the emulator, so the game is ended through 退出 and MicroEmulator
    // starts GameMidlet again (Common.initMIDlet, as Headless.main does); the 开 of the flags' first values can
    // only turn into 关 again by loadSettings.
    @Test
    public void theHelpSettingIsSavedOnLeavingAndReadBackAfterARestart() throws Exception {
        MenuWidget menu = startToMainMenu();
        assertTrue("游戏帮助 starts on", GameCanvas.featureFlags[0]);
        MenuWidget onOff = openSettings();
        assertArrayEquals(new String[]{"开", "关"}, onOff.items);
        assertEquals(0, onOff.selected);
        Game.press(Game.RIGHT);
        assertEquals(1, onOff.selected);
        Game.press(Game.SOFT_RIGHT);
        assertSame(menu, Game.scene());
        assertFalse(GameCanvas.featureFlags[0]);

        BattleBoard before = Game.board();
        Game.choose("退出");
        Game.waitForMenu(10);
        // The game must end and the statics be reset before MicroEmulator starts GameMidlet again.
        quit();
        loadedAfresh();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits for a board other than the old one, so the checks below read the restarted game.
        waitForNewGame(before);
        loop = gameLoop();
        Game.press('5');
        Game.waitForMenu(0);
        assertFalse(GameCanvas.featureFlags[0]);
        // Entry 1 of the list is 关, read back from the saved setting.
        assertEquals(1, openSettings().selected);
    }

    @Test
    public void withTheHelpSettingOffTheBattleStartsWithoutTutorialHints() throws Exception {
        startToMainMenu();
        openSettings();
        Game.press(Game.RIGHT);
        Game.press(Game.SOFT_RIGHT);
        Game.choose("新游戏");
        final BattleBoard board = Game.board();
        Game.untilPlayersTurn();
        Game.waitFor("the first tutorial checkpoint", () -> board.scriptStep >= 12);
        final long clock = board.clock;
        // 100 clock units are two ticks; the wait ends early if another scene opens, so the
        // assertion below then fails.
        Game.waitFor("two more ticks", () -> board.clock >= clock + 100 || Game.scene() != board);
        assertSame("no tutorial hint", board, Game.scene());
        assertEquals(-1, board.pendingHint);
    }

    @Test
    public void exitAsksFirstTheRightSoftKeyStaysAndConfirmEndsTheMidlet() throws Exception {
        MenuWidget menu = startToMainMenu();
        GameMidlet midlet = GameMidlet.instance;
        Game.choose("退出");
        MenuWidget confirm = Game.waitForMenu(10);
        assertArrayEquals(new String[]{"退出游戏，确定吗?"}, confirm.items);
        // The right soft key cancels 退出 and keeps the same MIDlet running.
        Game.press(Game.SOFT_RIGHT);
        assertSame(menu, Game.scene());
        assertSame(midlet, GameMidlet.instance);
        Game.choose("退出");
        Game.waitForMenu(10);
        quit();
        assertFalse("the game loop has ended", loop.isAlive());
        assertNull(GameMidlet.instance);
        assertNull(GameMidlet.canvas);
        assertFalse("MicroEmulator's launcher took over", MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }

    private static MenuWidget child(MenuWidget dialog, int index) {
        return (MenuWidget) dialog.children.elementAt(index);
    }

    // The lines of a text block joined, without the spaces the wrapping drops.
    private static String text(MenuWidget block) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < block.items.length; i++) {
            all.append(block.items[i]);
        }
        return text(all.toString());
    }

    private static String text(String text) {
        return text.replace(" ", "");
    }

    // Chooses 游戏设置 and returns its 开/关 list.
    private static MenuWidget openSettings() throws Exception {
        Game.choose("游戏设置");
        return child(Game.waitForMenu(15), 2);
    }

    // Confirms the open 退出 dialog with the left soft key and waits for the game loop to end.
    private static void quit() throws Exception {
        GameCanvas canvas = GameMidlet.canvas;
        // The key stays down until the loop has ended, so a tick is sure to read it before the
        // loop stops.
        canvas.keyPressed(Game.SOFT_LEFT);
        loop.join(30000);
        canvas.keyReleased(Game.SOFT_LEFT);
    }

    private static void waitForNewGame(final BattleBoard before) throws Exception {
        // A board other than before: the game started again, not the one that was quit.
        Game.waitFor("the restarted game's story text", () -> Game.board() != null && Game.board() != before && Game.board().gameState == 3);
    }
}
