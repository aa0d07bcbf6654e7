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
}
