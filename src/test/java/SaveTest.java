import java.util.Arrays;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// The game is restarted inside this JVM: it is ended through its own 退出, and GameMidlet is started again by a
// second MicroEmulator on the same file record stores, which MicroEmulator keeps in user.home/.microemulator:
// here a temporary folder (the window's are in ~/.microemulator). A memory store would start empty.
public class SaveTest {
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @BeforeClass
    public static void recordStoresInATemporaryFolder() {
        // This must be set before the first MicroEmulator starts, so that both starts use the same
        // record stores in the temporary folder.
        System.setProperty("user.home", home.getRoot().getPath());
    }

    @Test
    public void aSaveAsksBeforeOverwritingAndContinuesAfterARestartWhereTheBattleWas() throws Exception {
        // With null there is no earlier board, so any board counts as new.
        start(null);
        Game.press('5');
        Game.waitForMenu(0);
        final BattleBoard board = Game.playOpening();

        // the player's 步兵 takes the neutral village west of it
        assertEquals(40, board.mapData[5][9]);
        moveCursorTo(board, 6, 9);
        Game.press('5');
        Game.choose("移动");
        // The stage script may show hints at this point. They are closed before the next key, or
        // the key would go to the hint panel.
        closeHints(board);
        // One step left from (6,9) reaches the village at (5,9).
        Game.press(Game.LEFT);
        Game.press('5');
        Game.waitForMenu(4);
        Game.choose("占领");
        closeHints(board);
        assertEquals(42, board.mapData[5][9]);

        Game.openInGameMenu();
        Game.choose("保存游戏");
        Game.waitForMenu(15);
        assertEquals("记录 1/3", board.saveSlotList.items[0]);
        // An empty slot is labelled 空.
        assertArrayEquals(new String[]{"空"}, board.saveSlotLabel.items);
        Game.press(Game.FIRE);
        waitForNotice("保存游戏");
        String firstLabel = "第1关 第" + board.turnNumber + "回合";
        assertArrayEquals(new String[]{firstLabel}, board.saveSlotLabel.items);
        // The label's edge takes the palette colour of the side that saved.
        assertEquals(BattleBoard.palette[board.colorIndices[0]], board.saveSlotLabel.edgeColor);
        Game.waitForMenu(15);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(4);

        // the enemy plays a turn, then the same slot is saved again
        Game.choose("结束当前回合");
        final int firstTurn = board.turnNumber;
        // Hints are closed inside the wait because they can appear during the enemy turn or the
        // new turn. Phase 0 means the player's turn with nothing selected.
        Game.waitFor("the player's next turn", () -> {
            closeHints(board);
            return board.currentPlayer == 0 && board.turnNumber > firstTurn && board.phase == 0;
        });
        Game.openInGameMenu();
        Game.choose("保存游戏");
        Game.waitForMenu(15);
        Game.press(Game.FIRE);
        // An occupied slot asks before overwriting. SOFT_RIGHT declines and returns to the slot
        // list.
        assertArrayEquals(new String[]{"掩盖当前保存游戏, 确定吗?"}, Game.waitForMenu(10).items);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(15);
        // Declining left the stored name unchanged.
        assertEquals(firstLabel, board.saveNames[0]);
        Game.press(Game.FIRE);
        Game.waitForMenu(10);
        Game.press(Game.FIRE);
        waitForNotice("保存游戏");
        String label = "第1关 第" + board.turnNumber + "回合";
        // The two labels differ only by turn number, so the enemy turn must have advanced it.
        assertNotEquals(firstLabel, label);
        assertArrayEquals(new String[]{label}, board.saveSlotLabel.items);
        // This is captured right after the save and compared with the board after the restart.
        String saved = battle(board);

        // 主菜单, 退出: the game ends; it is started again and continued from the slot
        Game.waitForMenu(15);
        Game.press(Game.SOFT_RIGHT);
        Game.waitForMenu(4);
        Game.choose("主菜单");
        Game.waitForMenu(0);
        Game.choose("退出");
        Game.waitForMenu(10);
        // The canvas is kept before FIRE, because quitting clears GameMidlet.canvas and
        // keyReleased still needs it.
        GameCanvas canvas = GameMidlet.canvas; // gone before the key is released
        canvas.keyPressed(Game.FIRE);
        canvas.keyReleased(Game.FIRE);
        Game.waitFor("the game to end", () -> GameMidlet.canvas == null);
        // ending the MIDlet hid its canvas (hideNotify: paused); a new JVM would start with the static false again
        GameCanvas.paused = false;
        // Passing the old board lets start tell the new game's board apart from it.
        start(board);
        final BattleBoard restarted = Game.board();
        assertArrayEquals(new String[]{label, "空", "空"}, restarted.saveNames);
        // An empty slot has owner -1.
        assertArrayEquals(new byte[]{board.colorIndices[0], -1, -1}, restarted.ownerIndexes);
        Game.press('5');
        Game.waitForMenu(0);
        Game.choose("继续游戏");
        Game.waitForMenu(15);
        assertArrayEquals(new String[]{label}, restarted.saveSlotLabel.items);
        // Slot 2 is empty: its label shows 空, and FIRE on it keeps the slot list on screen.
        Game.press(Game.RIGHT);
        assertArrayEquals(new String[]{"空"}, restarted.saveSlotLabel.items);
        MenuWidget slots = (MenuWidget) Game.scene();
        Game.press(Game.FIRE);
        assertSame(slots, Game.scene());
        Game.press(Game.LEFT);
        Game.press(Game.FIRE);
        Game.waitFor("the battle", () -> Game.scene() == restarted);
        // The continued battle matches the state captured at the save.
        assertEquals(saved, battle(restarted));
        assertTrue(restarted.battleActive);
        // The leaders must be the loaded units themselves, so that a leader falling is seen by the
        // battle.
        assertTrue("the leaders are the continued units", restarted.unitList.contains(restarted.leaders[0]) && restarted.unitList.contains(restarted.leaders[1]));

        // the player acts: 5 on one of his units opens its action menu
        Unit unit = (Unit) restarted.unitList.elementAt(0);
        assertEquals(0, unit.team);
        moveCursorTo(restarted, unit.gridX, unit.gridY);
        Game.press('5');
        assertTrue(Arrays.asList(Game.waitForMenu(4).items).contains("移动"));
    }

    // Starts GameMidlet in a new MicroEmulator on the file record stores; waits for a new board's story text.
    private static void start(final BattleBoard before) throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "file", "GameMidlet"});
            }
        });
        // It runs as a daemon so the emulator threads do not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        Game.waitFor("the story text", () -> Game.board() != null && Game.board() != before && Game.board().gameState == 3);
    }

    // Closes the stage script's hints until the board has been the scene for a few ticks.
    private static void closeHints(final BattleBoard board) throws Exception {
        final int[] quiet = {0};
        Game.waitFor("the board without hints", () -> {
            // Kind 7 is the hint panel, and DOWN closes it.
            if (Game.scene() instanceof MenuWidget && ((MenuWidget) Game.scene()).kind == 7) {
                Game.waitForMenu(7);
                Game.press(Game.DOWN);
            }
            // The count restarts whenever another scene shows, so a hint that comes late is still
            // closed. More than 15 polls in a row on the board ends the wait.
            quiet[0] = Game.scene() == board ? quiet[0] + 1 : 0;
            return quiet[0] > 15;
        });
    }

    private static void waitForNotice(final String text) throws Exception {
        Game.waitFor("the notice " + text, () -> Game.scene() instanceof MenuWidget && text.equals(((MenuWidget) Game.scene()).items[0]));
    }

    // What a save holds: stage, side and turn, gold, the owners of the buildings, every unit.
    private static String battle(BattleBoard board) {
        StringBuffer text = new StringBuffer().append(board.stage).append(" ").append(board.currentPlayer).append(" ")
                .append(board.turnNumber).append(" ").append(board.sideGold[0]).append(" ").append(board.sideGold[1]).append(" |");
        // These are the map values at the spawn points, which change when a building changes
        // owner.
        for (int i = 0; i < board.spawnPoints.length; i++) {
            text.append(" ").append(board.mapData[board.spawnPoints[i][0]][board.spawnPoints[i][1]]);
        }
        Vector units = board.unitList;
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            text.append(" | ").append(unit.type).append(" ").append(unit.team).append(" ").append(unit.gridX).append(",")
                    .append(unit.gridY).append(" ").append(unit.health).append(" ").append(unit.level).append(" ")
                    .append(unit.actionState).append(" ").append(unit.itemCounts[0]).append(unit.itemCounts[1]).append(unit.itemCounts[2]);
        }
        return text.toString();
    }

    private static void moveCursorTo(BattleBoard board, int x, int y) throws Exception {
        // Columns are moved first, then rows. The loop ends only if each press moves the cursor
        // one square.
        while (board.cursorCol != x) {
            Game.press(board.cursorCol < x ? Game.RIGHT : Game.LEFT);
        }
        while (board.cursorRow != y) {
            Game.press(board.cursorRow < y ? Game.DOWN : Game.UP);
        }
    }
}
