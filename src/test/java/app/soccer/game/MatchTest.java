/*
 * Plays each mode end to end in MicroEmulator. newGame walks the menus and waits for the canvas,
 * and kickedOff waits until play is running. The tests then either press keys, or stop the canvas
 * timer with Phone.hold, set engine fields and restart it with game.start before waiting for the
 * resulting game state. Saved settings are cleared before each test, so a test that needs progress
 * or options saves them first.
 */
package app.soccer.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import app.racing.ai.Opponent;
import app.racing.ai.Vehicle;
import app.sound.SoundPlayer;

import com.nokia.mid.sound.Sound;

/** Each mode played in MicroEmulator from New Game to its end, with the player's keys. */
public class MatchTest {

    private Phone phone;

    @Before
    public void clear() throws Exception {
        Phone.clearSettings();
    }

    @After
    public void exit() {
        phone.exit();
    }

    /**
     * Mini Match sits on the Select Mode list itself, while every practice is one level down under
     * Skill School. New Game passes null because the game canvas has no title to wait for, so
     * waitForGame is used instead.
     */
    private GameCanvas newGame(String mode) throws Exception {
        phone = Phone.start();
        phone.waitFor("Select Mode");
        if (mode.equals("Mini Match")) {
            phone.select("Mini Match", "Mini Match");
        } else {
            phone.select("Skill School", "Skill School");
            phone.select(mode, mode);
        }
        phone.select("New Game", null);
        return phone.waitForGame();
    }

    private MatchCanvas kickedOff(final GameCanvas game) throws Exception {
        phone.waitUntil(() -> game.gameState == GameCanvas.STATE_RUNNING && game.matchEngine.playState == 1);
        return game.matchEngine;
    }

    /** Meets the level's target: the passes made, or the goals scored. */
    private void meetTarget(GameCanvas game) throws Exception {
        // The timer is held while the fields are set. Modes 0 and 1 are judged on passes made, and
        // the others on goals.
        Phone.hold(game);
        MatchCanvas match = game.matchEngine;
        if (match.gameMode == 0 || match.gameMode == 1) {
            match.homeStreak = match.passTarget;
        } else {
            match.homeScore = match.goalTarget;
        }
        game.start();
    }

    private static void runOutOfTime(GameCanvas game) throws Exception {
        Phone.hold(game);
        // Moving lastTickMs back by timeLeft makes the next tick count the whole remaining time as
        // gone; with 240000 ms left, the last tick seems four minutes old.
        game.matchEngine.lastTickMs -= game.matchEngine.timeLeft;
        game.start();
    }

    @Test
    public void miniMatchScoresAGoalAndEndsWithTheClock() throws Exception {
        // Saves match length 1, progress 0 and level 2, in the order Phone.saveSettings writes
        // them; length 1 gives the 4 minutes asserted below.
        Phone.saveSettings(1, 0, 2);
        final GameCanvas game = newGame("Mini Match");
        assertEquals(GameCanvas.STATE_KICKOFF, game.gameState);
        final MatchCanvas match = kickedOff(game);
        assertEquals(4 * 60000, match.totalTime);
        assertEquals(30, match.kickPower);

        // a shot from outside the box after three passes crosses the goal line
        Phone.hold(game);
        Opponent shooter = match.players[match.defenderCount];
        shooter.x = 16384;
        shooter.y = 20000;
        match.homeStreak = 3;
        match.ball.holder = match.defenderCount;
        match.ball.phase = Vehicle.PHASE_LOOSE;
        match.ball.x = 16384;
        match.ball.y = 0;
        game.start();
        phone.waitUntil(() -> game.gameState == GameCanvas.STATE_SCORED);
        assertEquals(1, match.homeScore);
        // SoundPlayer keeps its current Sound and its samples private, so reflection reads them to
        // check that the sound last loaded holds the goal sample array itself.
        Field sound = SoundPlayer.class.getDeclaredField("sound");
        sound.setAccessible(true);
        Field samples = SoundPlayer.class.getDeclaredField("samples");
        samples.setAccessible(true);
        assertSame(((byte[][]) samples.get(game.soundPlayer))[GameCanvas.SOUND_GOAL], ((Sound) sound.get(game.soundPlayer)).data);

        phone.waitUntil(() -> game.gameState == GameCanvas.STATE_RUNNING);
        runOutOfTime(game);
        phone.waitUntil(() -> game.gameState == GameCanvas.STATE_FULLTIME);
        // The key press at full time leads back to the Mini Match menu, which now offers New Game
        // first because there is nothing to continue.
        phone.display.keyPressed(-6);
        phone.waitFor("Mini Match");
        assertEquals("New Game", phone.entries().get(0));
        assertTrue(!phone.midlet.miniMatchActive);
    }

    @Test
    public void backAndTheHostsPauseLeaveThePlayAndContinueResumesTheClock() throws Exception {
        final GameCanvas game = newGame("Mini Match");
        final MatchCanvas match = kickedOff(game);
        // Leaving play shows the Mini Match menu with Continue first. The half second spent there
        // must not come off the clock, so after Continue the time left drops below its value on
        // leaving, but by less than 400 ms.
        phone.display.keyPressed(-7);
        phone.waitFor("Mini Match");
        long left = match.timeLeft;
        Thread.sleep(500);
        assertEquals("Continue", phone.entries().get(0));
        phone.select("Continue", null);
        phone.waitForGame();
        final long before = left;
        phone.waitUntil(() -> match.timeLeft < before);
        assertTrue(match.timeLeft > left - 400);

        // The host's pause works the same way, and after startApp the menu stays up until Continue
        // is chosen.
        MIDletBridge.getMIDletAccess().pauseApp();
        phone.waitFor("Mini Match");
        left = match.timeLeft;
        MIDletBridge.getMIDletAccess().startApp();
        Thread.sleep(500);
        phone.waitFor("Mini Match");
        phone.select("Continue", null);
        phone.waitForGame();
        final long paused = left;
        phone.waitUntil(() -> match.timeLeft < paused);
        assertTrue(match.timeLeft > left - 400);
    }

    @Test
    public void keysRunAndHoldingOneChargesTheKick() throws Exception {
        // Progress 12 unlocks Shooting Practice.
        Phone.saveSettings(0, 12);
        final GameCanvas game = newGame("Shooting Practice");
        final MatchCanvas match = kickedOff(game);
        final Opponent me = match.selectedPlayer;
        final int x = me.x;
        phone.display.keyPressed('6');
        phone.waitUntil(() -> me.x > x + 1024);
        phone.display.keyReleased('6');
        phone.waitUntil(() -> me.state == Opponent.STATE_IDLE);

        // the keeper throws the ball to the player, who holds key 2 to shoot upward
        phone.waitUntil(() -> match.ball.phase == Vehicle.PHASE_HELD && match.players[match.ball.holder] == me);
        // Holding 2 charges the kick until the ball's speed passes half the maximum. On release
        // the ball flies mostly upward, its sideways speed under a quarter of its upward speed,
        // and the player's state returns to 0.
        phone.display.keyPressed('2');
        phone.waitUntil(() -> me.state == Opponent.STATE_CHARGE && match.ball.speed > MatchCanvas.maxKickSpeed / 2);
        phone.display.keyReleased('2');
        phone.waitUntil(() -> match.ball.phase == Vehicle.PHASE_LOOSE);
        assertTrue(match.ball.velocityY < 0);
        assertTrue(Math.abs(match.ball.velocityX) < -match.ball.velocityY / 4);
        assertEquals(0, me.state);
    }

    @Test
    public void passingPracticeRunsItsLevelsThenPositionPracticeFollows() throws Exception {
        final GameCanvas game = newGame("Passing Practice");
        assertEquals(GameCanvas.STATE_KICKOFF, game.gameState);
        assertEquals(0, game.matchMode);
        kickedOff(game);
        meetTarget(game);
        phone.waitUntil(() -> game.gameState == GameCanvas.STATE_HALFTIME);
        assertEquals(1, phone.midlet.mode);
        // Meeting the first target moves on to mode 1, progress 1 and match level 1, with a score
        // over 100.
        assertEquals(1, phone.midlet.progress);
        assertEquals(1, game.matchLevel);
        assertTrue(phone.midlet.score > 100);

        kickedOff(game);
        // Setting mode 5 and meeting its target starts Position Practice, matchMode 1, at progress
        // 6.
        phone.midlet.mode = 5;
        meetTarget(game);
        phone.waitUntil(() -> game.gameState == GameCanvas.STATE_KICKOFF);
        assertEquals(1, game.matchMode);
        assertEquals(6, phone.midlet.progress);
    }

    @Test
    public void positionPracticeRetriesALevelWhenTimeIsUp() throws Exception {
        Phone.saveSettings(0, 6);
        final GameCanvas game = newGame("Position Practice");
        assertEquals(1, game.matchMode);
        kickedOff(game);
        meetTarget(game);
        phone.waitUntil(() -> game.gameState == GameCanvas.STATE_HALFTIME);
        assertEquals(7, phone.midlet.mode);
        int score = phone.midlet.score;

        kickedOff(game);
        runOutOfTime(game);
        // When time runs out, the level is replayed: the clock is back at 120000 ms, while mode
        // and score stay as they were.
        phone.waitUntil(() -> game.gameState == GameCanvas.STATE_HALFTIME && game.matchEngine.timeLeft == 120000);
        assertEquals(7, phone.midlet.mode);
        assertEquals(score, phone.midlet.score);
    }

    @Test
    public void shootingPracticeMovesOnOnceItsGoalsAreScored() throws Exception {
        Phone.saveSettings(0, 12);
        final GameCanvas game = newGame("Shooting Practice");
        assertEquals(2, game.matchMode);
        kickedOff(game);
        meetTarget(game);
        phone.waitUntil(() -> game.gameState == GameCanvas.STATE_HALFTIME);
        // Meeting the goals target moves Shooting Practice on to mode and progress 13.
        assertEquals(13, phone.midlet.mode);
        assertEquals(13, phone.midlet.progress);
    }

    @Test
    public void matchPracticeEndsTheSkillSchoolWithAHighScore() throws Exception {
        Phone.saveSettings(1, 18, 3);
        final GameCanvas game = newGame("Match Practice");
        assertEquals(3, game.matchMode);
        kickedOff(game);
        // From mode 23 with a score of 50, meeting the target returns to the Skill School list at
        // mode 24 with a high score over 150; level and match length stay as saved.
        phone.midlet.mode = 23;
        phone.midlet.score = 50;
        meetTarget(game);
        phone.waitFor("Skill School");
        assertEquals(24, phone.midlet.mode);
        assertTrue(phone.midlet.highScores[0] > 150);
        assertEquals(3, phone.midlet.level);
        assertEquals(1, phone.midlet.matchLength);
    }
}
