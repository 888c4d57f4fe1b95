/*
 * Drives battles through key presses and checks what each choice does to the game's live arrays
 * and fields: a full round of attack, skill, item and flight with a companion, a won fight's
 * rewards, and a lost fight's way back to the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {
    /**
     * Starts a battle against the given enemy by calling startBattle directly, then returns the
     * canvas's own stats array, so writes here change the running fight; four entries are raised
     * to 999 before any turn is taken.
     */
    private static short[] battle(int enemy) {
        Game.call("startBattle", new Byte((byte) enemy), new Byte((byte) 1));
        short[] stats = Game.stats();
        stats[1] = stats[2] = stats[11] = stats[12] = 999;
        return stats;
    }

    @Test
    public void attackSkillItemAndFlee() throws Exception {
        Game.newGame();
        Game.joinCompanion();
        short[] stats = battle(1);
        stats[21] = stats[22] = 999;

        Game.press(Game.FIRE);                                  // hero attacks
        assertEquals(1, Game.num("activeActor"));
        int partnerQi = stats[14];
        Game.press(Game.DOWN, Game.FIRE);                       // partner's skills: 7, 10
        assertEquals(1, Game.num("battleState"));
        Game.press(Game.DOWN);
        assertEquals(10, Game.num("battleItem"));
        Game.press(Game.FIRE);                                  // a healing skill asks for its target
        assertEquals(3, Game.num("battleState"));
        Game.press(Game.UP);
        assertEquals(1, Game.num("actorSelect"));
        // stats[12] is lowered from the 999 that battle() gave it, so the heal can show a rise;
        // the skill costs 5 of stats[14].
        stats[12] = 100;
        Game.press(Game.FIRE);
        assertTrue(stats[12] > 100);
        assertEquals(partnerQi - 5, stats[14]);
        assertEquals(0, Game.num("activeActor"));

        // From 500 the herbs bring stats[2] to 510, and the one herb in stock drops to 0.
        stats[2] = 500;
        Game.press(Game.LEFT, Game.FIRE);                       // items: the herbs
        assertEquals(2, Game.num("battleState"));
        Game.press(Game.RIGHT);                                 // its description
        assertEquals(1, Game.num("screenMode"));
        assertEquals(10, Game.num("menuState"));
        assertEquals(20, Game.num("selectedShopItem"));
        Game.press(Game.FIRE);
        assertEquals(2, Game.num("screenMode"));
        Game.press(Game.FIRE);                                  // the target, then use
        assertEquals(3, Game.num("battleState"));
        Game.press(Game.FIRE);
        assertEquals(510, stats[2]);
        assertEquals(0, Game.items()[20]);

        Game.press(Game.RIGHT, Game.FIRE);                      // flee
        assertEquals(1, Game.num("screenMode"));
        // battleResult 2 marks a flight, beside 0 for a win and 1 for a loss in the tests below.
        assertEquals(2, Game.num("battleResult"));
    }

    @Test
    public void aWonBattleGivesExperienceMoneyAndALevel() throws Exception {
        Game.newGame();
        short[] stats = battle(1);
        // With 20 experience and the enemy's stats[22] at 1, the 4 points won take experience to
        // 24, past the level-1 threshold that RulesTest puts between 20 and 21, so the level
        // becomes 2.
        stats[30] = 20;
        stats[22] = 1;
        int money = Game.num("money");
        Game.pressUntil("the battle's end", Game.FIRE, () -> Game.num("battleState") == 4);
        assertEquals(0, Game.num("battleResult"));
        String[] lines = (String[]) Game.get("resultLines");
        assertEquals("获得4点经验值", lines[0]);
        assertEquals("禄东赞升级", lines[1]);
        assertEquals("获得2金币", lines[2]);
        assertEquals(2, stats[0]);
        assertEquals(24, stats[30]);
        assertEquals(money + 2, Game.num("money"));
        Game.press(Game.FIRE);
        assertEquals(1, Game.num("screenMode"));
    }

    @Test
    public void aLostBattleShowsGameOverAndReturnsToTheTitle() throws Exception {
        Game.newGame();
        Game.press(Game.UP, Game.UP, Game.UP, Game.UP, Game.UP, Game.FIRE);   // the strong foe
        assertEquals(2, Game.num("screenMode"));
        assertEquals(26, Game.num("battleEnemy"));
        Game.pressUntil("the battle's end", Game.FIRE, () -> Game.num("battleState") == 4);
        assertEquals(1, Game.num("battleResult"));
        // The game may already have left the game-over state by the time this runs, so either a
        // set gameOver flag or the title screen passes; the wait then paints frames until the
        // title appears and expects gameOver to be cleared.
        assertTrue(((Boolean) Game.get("gameOver")).booleanValue() || Game.num("screenMode") == 11);
        Game.waitUntil("the title", () -> {
            Game.paint();
            return Game.num("screenMode") == 11;
        });
        assertFalse(((Boolean) Game.get("gameOver")).booleanValue());
    }
}
