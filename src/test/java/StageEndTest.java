/*
 * Plays from a new game through the ends of stages 0 and 1. It checks that each end autosaves to
 * the YangJianRMS store, whose first byte goes 101 then 102, and opens the next stage. Walking out
 * of stage 2 then returns to screen mode 11, the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StageEndTest {
    /**
     * Checks a stage's opening: encounters off, the chapter matching, and the game waiting in
     * state 7 before reading on.
     */
    private static void openingOf(int stage) throws Exception {
        Game.entered();
        Game.noEncounters();
        assertEquals(stage, Game.num("chapter"));
        assertEquals(7, Game.waitingOn());
        Game.readToTheEnd();
    }

    @Test
    public void stageEndsAutosaveAndLoadTheNextUntilTheTitle() throws Exception {
        Game.newGame();
        Game.press(Game.LEFT, Game.UP, Game.UP, Game.UP, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT);
        Game.press(Game.LEFT, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);      // the chest opens the gate
        Game.readToTheEnd();
        Game.press(Game.UP, Game.UP, Game.UP, Game.LEFT, Game.LEFT, Game.LEFT);  // out through the gate
        openingOf(1);
        assertEquals(20, Game.stats()[30]);
        assertEquals(101, Game.firstByte("YangJianRMS"));

        // continue after the autosave starts stage 1
        Game.title();
        // With the store present, one RIGHT from the first item lands on continue, and continuing
        // brings stats[30] back as 20.
        Game.press(Game.RIGHT, Game.FIRE);
        openingOf(1);
        assertEquals(20, Game.stats()[30]);
        assertEquals(8, GameCanvas.instance.playerX);
        Game.press(Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT);
        openingOf(2);
        assertEquals(102, Game.firstByte("YangJianRMS"));
        Game.press(Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT);
        assertEquals(11, Game.num("screenMode"));
    }
}
