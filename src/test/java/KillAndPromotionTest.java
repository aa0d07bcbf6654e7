/*
 * Kills a 妲己 weakened by direct setting and checks that 姜子牙's experience promotes him. It also
 * checks that she is marked dead and taken off the map.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

// Stage 1: a weakened 妲己 at (6,4) dies to 姜子牙, who is one point short of his next level.
public class KillAndPromotionTest {
    @Test
    public void aKillRemovesTheUnitAndTheExperiencePromotesTheAttacker() throws Exception {
        BattleBoard board = Game.newGameWithoutHints();
        Unit leader = Game.unitAt(7, 7);
        Unit daji = Game.unitAt(6, 4);
        // With 1 health left, any hit kills her, and one more point of experience promotes the
        // leader from level 1.
        daji.health = 1;
        leader.setLevel((byte) 1);
        leader.experience = leader.getExpToNextLevel() - 1;
        Game.act(7, 7, "移动");
        Game.walkTo(6, 6);
        Game.press(Game.FIRE);
        Game.waitFor("the choice of a target", () -> board.phase == 6);
        // Steps RIGHT through the target list until 妲己 is chosen.
        while (board.attackTargets[board.attackTargetIndex] != daji) {
            Game.press(Game.RIGHT);
        }
        Game.press(Game.FIRE);
        Game.waitFor("the promotion notice", () -> Game.menu() != null && Game.menu().kind == 10);
        assertEquals("晋升:", Game.menu().items[0]);
        assertEquals(2, leader.level);
        // An actionState of 3 marks her dead, and findUnitAt no longer finds her on (6,4).
        assertEquals(3, daji.actionState);
        assertNull(Game.unitAt(6, 4));
    }
}
