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

    // Waits for a menu of the kind to finish opening: a circular menu drops the keys pressed while it spins open.
    public static MenuWidget waitForOpen(int kind) throws Exception {
        final MenuWidget menu = waitForMenu(kind);
        waitFor("the menu to open", new Callable() {
            public Object call() {
                return Boolean.valueOf(menu.state == 2);
            }
        });
        return menu;
    }

    // Chooses an item of the main menu (or of any menu stepped with left/right).
    public static void choose(String item) throws Exception {
        MenuWidget menu = waitForOpen(((MenuWidget) scene()).kind);
        for (int tries = 0; tries < 8 && !item.equals(menu.items[menu.kind == 0 ? menu.itemCount : menu.selected]); tries++) {
            press(RIGHT);
        }
        press(FIRE);
    }

    // From the main menu: 新游戏, then stage 1's opening (dialogues, objective, hints) until the player can act.
    public static BattleBoard playOpening() throws Exception {
        choose("新游戏");
        final BattleBoard board = board();
        waitFor("the player's first turn", new Callable() {
            public Object call() throws Exception {
                if (scene() instanceof MenuWidget && ((MenuWidget) scene()).state == 2) {
                    press(((MenuWidget) scene()).kind == 7 ? DOWN : '5');
                }
                return Boolean.valueOf(scene() == board && board.battleActive && board.gfxFleeTimer >= 12 && board.checkpoint == -1);
            }
        });
        return board;
    }

    // Moves the cursor up off the player's own units and presses 5: the in-game menu opens.
    public static MenuWidget openInGameMenu() throws Exception {
        BattleBoard board = board();
        for (Unit unit; (unit = board.findUnitAt(board.cursorCol, board.cursorRow, (byte) 0)) != null && unit.team == board.currentPlayer; ) {
            press(UP);
        }
        press('5');
        return waitForOpen(4);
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
}
