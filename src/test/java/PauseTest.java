import java.util.Vector;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class PauseTest {
    @Test
    public void hiddenTheGameStopsAndShowsResumeUntilStarIsPressed() throws Exception {
        Game.startToMainMenu();
        final BattleBoard board = Game.playOpening();

        // MicroEmulator hides the canvas, then shows it again and paints it
        GameMidlet.canvas.hideNotify();
        GameMidlet.canvas.showNotify();
        Strings screen = new Strings();
        GameMidlet.canvas.paint(screen);
        assertEquals("[恢复(*)]", screen.drawn.toString());

        // nothing moves and the keys are ignored, but '*'
        final long clock = board.clock;
        // While paused, '5' neither advances board.clock nor changes the scene.
        Game.press('5');
        assertEquals(clock, board.clock);
        assertSame(board, Game.scene());
        Game.press(Game.STAR);
        Game.waitFor("the game to go on", () -> board.clock > clock);
        // After '*', '5' is handled again and opens a menu.
        Game.press('5');
        Game.waitForMenu(4);
    }

    // A screen that records the strings drawn on it.
    static class Strings extends Graphics {
        Vector drawn = new Vector();

        public void drawString(String text, int x, int y, int anchor) {
            this.drawn.addElement(text);
        }
    }
}
