import static org.junit.Assert.fail;

// Starts GameMidlet the way MicroEmulator does (headless) and plays it through GameCanvas.keyPressed.
// MicroEmulator runs one MIDlet per JVM, so each test class plays one game.
public final class Game {
    /**
     * Key codes handed to keyPressed; STAR is the character code of '*'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    public static void start() throws Exception {
        // A daemon thread, so the JVM can exit while the emulator still runs.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "GameMidlet"}));
        host.setDaemon(true);
        host.start();
        // gameState 3 is the story text shown at start, which untilPlayersTurn also skips with
        // '5'.
        waitFor("the story text", () -> board() != null && board().gameState == 3);
    }

    // Starts the game and skips the story text to the main menu.
    public static MenuWidget startToMainMenu() throws Exception {
        start();
        press('5');
        return waitForMenu(0);
    }

    public static BattleBoard board() {
        return GameMidlet.canvas == null ? null : MenuWidget.battleBoard;
    }

    public static HelpText scene() {
        return GameMidlet.canvas == null ? null : GameMidlet.canvas.scene;
    }

    public static MenuWidget menu() {
        return scene() instanceof MenuWidget ? (MenuWidget) scene() : null;
    }

    // Holds the key for a few ticks, as a player's press does.
    public static void press(int keyCode) throws Exception {
        GameMidlet.canvas.keyPressed(keyCode);
        // The key stays down long enough for a tick to read it, and the pause after release keeps
        // two presses apart.
        Thread.sleep(150);
        GameMidlet.canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    // Waits for a menu of the kind that takes keys (its opening animation done).
    public static MenuWidget waitForMenu(int kind) throws Exception {
        waitFor("a menu of kind " + kind, () -> menu() != null && menu().kind == kind && menu().state == 2);
        return menu();
    }

    // Chooses an item of the main menu or of a menu stepped with left/right.
    public static void choose(String item) throws Exception {
        MenuWidget menu = menu();
        // The main menu (kind 0) shows items[itemCount], other menus items[selected]; after 8
        // tries FIRE picks whatever is shown, so an item missing from the menu picks a wrong one.
        for (int tries = 0; tries < 8 && !item.equals(menu.items[menu.kind == 0 ? menu.itemCount : menu.selected]); tries++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, 30000, condition);
    }

    public static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms; a timeout fails with the scene, menu and board state.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (" + state() + ")");
            }
            Thread.sleep(20);
        }
    }

    private static String state() {
        BattleBoard board = board();
        MenuWidget menu = menu();
        return "scene " + (menu == null ? String.valueOf(scene()) : "menu of kind " + menu.kind + " in state " + menu.state)
                + (board == null ? "" : ", stage " + board.stage + " step " + board.scriptStep + " phase " + board.phase
                + " side " + board.currentPlayer + " active " + board.battleActive);
    }

    // Starts 新游戏 with 游戏帮助 off (no tutorial hint covers the map) and plays stage 1's opening until the
    // player's first turn. Starts the program first, or leaves a running battle through 主菜单.
    public static BattleBoard newGameWithoutHints() throws Exception {
        if (board() == null) {
            // On the first start 游戏帮助 is turned off: RIGHT picks 关 and the right soft key leaves
            // the settings keeping it.
            startToMainMenu();
            choose("游戏设置");
            waitForMenu(15);
            press(RIGHT);
            press(SOFT_RIGHT);
            waitForMenu(0);
        } else if (!(menu() != null && menu().kind == 0)) {
            // A running battle reaches the main menu through the in-game menu, which opens only on
            // the player's turn.
            untilPlayersTurn();
            openInGameMenu();
            choose("主菜单");
            waitForMenu(0);
        }
        choose("新游戏");
        return untilPlayersTurn();
    }

    // From the main menu: 新游戏, then stage 1's opening (dialogues, objective, hints) until the player can act.
    public static BattleBoard playOpening() throws Exception {
        choose("新游戏");
        BattleBoard board = board();
        waitFor("the player's first turn", () -> {
            closePanel();
            // pendingHint -1 means no tutorial hint is waiting to cover the map.
            return scene() == board && board.battleActive && board.scriptStep >= 12 && board.pendingHint == -1;
        });
        return board;
    }

    // Plays on to the given stage the way a won stage hands on to the next one (BattleBoard.onTick, phase 10).
    public static BattleBoard startStage(int stage) throws Exception {
        BattleBoard board = newGameWithoutHints();
        // Waits for the opening's script to finish moving the camera before the stage is switched
        // under it.
        waitFor("the opening's last camera move", () -> board.scriptTargetX == -1);
        board.battleActive = false;
        // Phase 10 hands on to the next stage, so stage - 1 leads to the requested one.
        board.stage = stage - 1;
        board.battleExitState = 1;
        board.phase = 10;
        waitFor("stage " + stage, () -> board.stage == stage && board.phase == 0);
        return untilPlayersTurn();
    }

    // Closes dialogues, confirms objectives and skips story text until the player can act on the map.
    public static BattleBoard untilPlayersTurn() throws Exception {
        BattleBoard board = board();
        waitFor("the player's turn", 60000, () -> {
            // '5' skips story text; the end-of-turn prompt is left open, as confirming it would
            // end the turn.
            if (board.gameState == 3) {
                press('5');
            } else if (scene() != board.endTurnConfirm) {
                closePanel();
            }
            // bottomBarSlide 0: the bottom bar is back in place, as it is once the turn is ready
            // for input.
            return scene() == board && board.battleActive && board.currentPlayer == 0 && board.phase == 0 && board.bottomBarSlide == 0;
        });
        return board;
    }

    // Reads on past a dialogue panel or hint (down) and confirms a dialog or notice (5).
    private static void closePanel() throws Exception {
        MenuWidget menu = menu();
        // Dialogue panels (kind 7) read on with DOWN; a notice (kind 10) is confirmed only once
        // its first key is enabled.
        if (menu != null && menu.state == 2 && (menu.kind == 7 || menu.kind == 10 && menu.keyEnabled[0])) {
            press(menu.kind == 7 ? DOWN : FIRE);
        }
    }

    // Presses 5 on a tile with no unit and no castle: the in-game menu.
    public static MenuWidget openInGameMenu() throws Exception {
        BattleBoard board = board();
        // Steps off own units and tile type 9, where '5' would open another menu; up unless on the
        // top row, at most 20 steps.
        for (int tries = 0; tries < 20 && (board.findUnitAt(board.cursorCol, board.cursorRow, (byte) 0) != null || board.getTileType(board.cursorCol, board.cursorRow) == 9); tries++) {
            press(board.cursorRow > 0 ? UP : DOWN);
        }
        press('5');
        return waitForMenu(4);
    }

    public static void endTurn() throws Exception {
        openInGameMenu();
        choose("结束当前回合");
    }

    // Moves the unit on (x, y) to (toX, toY) (it may stay) and ends its move.
    public static void moveUnit(int x, int y, int toX, int toY) throws Exception {
        BattleBoard board = board();
        act(x, y, "移动");
        // rangeInset 0: the range has finished opening before the cursor moves.
        waitFor("the move range to be shown", () -> board.phase == 1 && board.rangeInset == 0);
        walkTo(toX, toY);
        choose("移动结束");
        // The walk ends once the menu shown after the walk has closed and phase is back to 0.
        waitFor("the move's end", () -> board.phase == 0 && scene() != null && !(menu() != null && menu().kind == 4));
    }

    // Moves the battle cursor to a tile with the arrows.
    public static void cursorTo(int col, int row) throws Exception {
        BattleBoard board = board();
        for (int tries = 0; tries < 40 && (board.cursorCol != col || board.cursorRow != row); tries++) {
            // Columns first, then rows; 40 steps bound a wrong target.
            press(board.cursorCol < col ? RIGHT : board.cursorCol > col ? LEFT : board.cursorRow < row ? DOWN : UP);
        }
        waitFor("the cursor on " + col + "," + row, () -> board.cursorCol == col && board.cursorRow == row);
    }

    public static Unit unitAt(int col, int row) {
        return board().findUnitAt(col, row, (byte) 0);
    }

    // Opens the action menu of the unit on a tile and chooses one of its items.
    public static void act(int col, int row, String item) throws Exception {
        cursorTo(col, row);
        press(FIRE);
        waitForMenu(4);
        choose(item);
    }

    // Walks the selected unit (in move mode) to a tile and waits for the menu shown after the walk.
    public static MenuWidget walkTo(int col, int row) throws Exception {
        waitFor("move mode", () -> board().phase == 1);
        cursorTo(col, row);
        press(FIRE);
        return waitForMenu(4);
    }
}
