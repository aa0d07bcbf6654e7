import java.util.concurrent.Callable;

import static org.junit.Assert.fail;

// Starts GameMidlet the way MicroEmulator does (headless) and plays it through GameCanvas.keyPressed.
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42;

    public static void start() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "GameMidlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the story text", new Callable() {
            public Object call() {
                return Boolean.valueOf(board() != null && board().gameState == 3);
            }
        });
    }

    // Starts the game and skips the story text to the main menu.
    public static MenuWidget startToMainMenu() throws Exception {
        start();
        press('5');
        return waitForMenu(0);
    }

    public static BattleBoard board() {
        return GameMidlet.canvas == null ? null : MenuWidget.game2;
    }

    public static HelpText scene() {
        return GameMidlet.canvas == null ? null : GameMidlet.canvas.scene;
    }

    // Holds the key for a few ticks, as a player's press does.
    public static void press(int keyCode) throws Exception {
        GameMidlet.canvas.keyPressed(keyCode);
        Thread.sleep(150);
        GameMidlet.canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    public static MenuWidget waitForMenu(final int kind) throws Exception {
        waitFor("a menu of kind " + kind, new Callable() {
            public Object call() {
                return Boolean.valueOf(scene() instanceof MenuWidget && ((MenuWidget) scene()).kind == kind);
            }
        });
        return (MenuWidget) scene();
    }

    // Chooses an item of the main menu (or of any menu stepped with left/right).
    public static void choose(String item) throws Exception {
        MenuWidget menu = (MenuWidget) scene();
        for (int tries = 0; tries < 8 && !item.equals(menu.items[menu.kind == 0 ? menu.itemCount : menu.selected]); tries++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    public static void waitFor(String what, Callable condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (((Boolean) condition.call()).booleanValue()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    // ---- used by EnemyTurnTest and StageTest ----

    // Starts 新游戏 with 游戏帮助 off (no tutorial hint covers the map) and plays stage 1's opening until the
    // player's first turn. Starts the program first, or leaves a running battle through 主菜单.
    public static BattleBoard newGameWithoutHints() throws Exception {
        if (board() == null) {
            startToMainMenu();
            choose("游戏设置");
            waitForMenu(15);
            press(RIGHT);
            press(SOFT_RIGHT);
            waitForMenu(0);
        } else if (!(scene() instanceof MenuWidget && ((MenuWidget) scene()).kind == 0)) {
            untilPlayersTurn();
            openMapMenu();
            choose("主菜单");
            waitForMenu(0);
        }
        choose("新游戏");
        return untilPlayersTurn();
    }

    // Closes dialogues, confirms objectives and skips story text until the player can act on the map.
    public static BattleBoard untilPlayersTurn() throws Exception {
        final BattleBoard board = board();
        waitFor("the player's turn", 60000, new Callable() {
            public Object call() throws Exception {
                HelpText scene = scene();
                if (board.gameState == 3) {
                    press('5');
                } else if (scene instanceof MenuWidget && scene != board.debugWidget) {
                    MenuWidget menu = (MenuWidget) scene;
                    if (menu.kind == 7) {
                        press(DOWN);
                    } else if (menu.kind == 10 && menu.keyEnabled[0]) {
                        press('5');
                    }
                }
                return Boolean.valueOf(scene() == board && board.battleActive && board.currentPlayer == 0 && board.phase == 0 && board.delay2 == 0);
            }
        });
        return board;
    }

    public static void cursorTo(int x, int y) throws Exception {
        BattleBoard board = board();
        for (int tries = 0; tries < 40 && (board.cursorCol != x || board.cursorRow != y); tries++) {
            press(board.cursorCol < x ? RIGHT : board.cursorCol > x ? LEFT : board.cursorRow < y ? DOWN : UP);
        }
    }

    // A circular menu takes keys once it has spun open.
    public static MenuWidget waitForOpenMenu() throws Exception {
        final MenuWidget menu = waitForMenu(4);
        waitFor("the menu to open", new Callable() {
            public Object call() {
                return Boolean.valueOf(menu.state == 2);
            }
        });
        return menu;
    }

    // Presses 5 on a tile with no unit and no castle: the in-game menu.
    public static MenuWidget openMapMenu() throws Exception {
        BattleBoard board = board();
        for (int tries = 0; tries < 20 && (board.findUnitAt(board.cursorCol, board.cursorRow, (byte) 0) != null || board.getTileType(board.cursorCol, board.cursorRow) == 9); tries++) {
            press(board.cursorRow > 0 ? UP : DOWN);
        }
        press('5');
        return waitForOpenMenu();
    }

    public static void endTurn() throws Exception {
        openMapMenu();
        choose("结束当前回合");
    }

    // Moves the unit on (x, y) to (toX, toY) (it may stay) and ends its move.
    public static void moveUnit(int x, int y, int toX, int toY) throws Exception {
        final BattleBoard board = board();
        cursorTo(x, y);
        press('5');
        waitForOpenMenu();
        choose("移动");
        waitFor("the move range to be shown", new Callable() {
            public Object call() {
                return Boolean.valueOf(board.phase == 1 && board.cheatRound == 0);
            }
        });
        cursorTo(toX, toY);
        press('5');
        waitForOpenMenu();
        choose("移动结束");
        waitFor("the move's end", new Callable() {
            public Object call() {
                return Boolean.valueOf(board.phase == 0 && scene() != null && !(scene() instanceof MenuWidget && ((MenuWidget) scene()).kind == 4));
            }
        });
    }

    public static void waitFor(String what, long millis, Callable condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (((Boolean) condition.call()).booleanValue()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
