/*
 * Checks the scoring, passing, set-piece, clock and movement rules without playing a match. Each
 * test builds a MatchCanvas directly, places players and the ball by hand, and then calls one
 * engine method such as resolveContact, tryPickUp or planSetPiece, or steps a lone Vehicle or
 * Opponent. The helpers match, loose and shot set the fields each rule reads. One Phone is started
 * before the first test and exited after the last.
 */
package app.soccer.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.racing.ai.Opponent;
import app.racing.ai.Vehicle;
import app.resource.ResourceReader;
import app.trig.Trig;

/** The rules the matches rest on, on a match engine set up from the game's own data. */
public class MatchRulesTest {

    private static Phone phone;

    @BeforeClass
    public static void startHost() throws Exception {
        phone = Phone.start();
    }

    @AfterClass
    public static void exit() {
        phone.exit();
    }

    /** A match of the mode, its players spread over the pitch and the clock running. */
    private static MatchCanvas match(int mode) {
        MatchCanvas match = new MatchCanvas();
        match.startMatch(mode, 0, 0, 0);
        // Players stand 4000 apart on one line, player 0 at x 2000, player 1 at 6000 and so on,
        // all idle, so a test knows where everyone is and moves only the few it needs.
        for (int i = 0; i < match.players.length; i++) {
            match.players[i].x = 2000 + 4000 * i;
            match.players[i].y = 30000;
            match.players[i].state = Opponent.STATE_IDLE;
        }
        // playState 1 is the state MatchTest waits for once kickoff is over, and every rule below
        // is tried from it.
        match.playState = 1;
        return match;
    }

    /** The ball lying free at x, y, last kicked by the given player. */
    private static void loose(MatchCanvas match, int kicker, int x, int y) {
        match.ball.holder = kicker;
        match.ball.phase = Vehicle.PHASE_LOOSE;
        match.ball.ticks = 10;
        match.ball.x = x;
        match.ball.y = y;
    }

    /** The first attacker, standing at x, y after the given passes, has shot the ball over the goal line. */
    private static MatchCanvas shot(int x, int y, int passes) {
        MatchCanvas match = match(4);
        // The first attacker sits right after the defenders in players, so its index is
        // defenderCount.
        int shooter = match.defenderCount;
        match.players[shooter].x = x;
        match.players[shooter].y = y;
        match.homeStreak = passes;
        // The ball lies at x 16384 on y 0, the line the shot is judged against, and resolveContact
        // settles the play at once.
        loose(match, shooter, 16384, 0);
        match.resolveContact();
        return match;
    }

    @Test
    public void aShotOverTheLineScoresOnlyFromOutsideTheBoxAfterThreePasses() {
        MatchCanvas match = shot(16384, 20000, 3);
        assertEquals(1, match.homeScore);
        assertEquals(2, match.playState);
        assertEquals(0, match.homeStreak);

        // With only two passes there is no goal: the offside flag is raised, player 0 holds the
        // ball and the streak is cleared.
        match = shot(16384, 20000, 2);
        assertEquals(0, match.homeScore);
        assertTrue(match.offside);
        assertEquals(0, match.ball.holder);
        assertEquals(Vehicle.PHASE_HELD, match.ball.phase);
        assertEquals(0, match.homeStreak);

        // Three passes from y 8000, inside the box, are still ruled offside; at x 3000 the same y
        // lies beside the box, so that shot scores.
        match = shot(16384, 8000, 3);
        assertEquals(0, match.homeScore);
        assertTrue(match.offside);

        assertEquals(1, shot(3000, 8000, 3).homeScore);
    }

    @Test
    public void defendersScoreForTheOtherSide() {
        MatchCanvas match = match(3);
        // Player 1, out at y 20000 with an away streak of 3, scores for the away side, not the
        // home side.
        match.players[1].y = 20000;
        match.awayStreak = 3;
        loose(match, 1, 16384, 0);
        match.resolveContact();
        assertEquals(1, match.awayScore);
        assertEquals(0, match.homeScore);
    }

    @Test
    public void pickingUpAPassBuildsTheStreakOfThatSide() {
        MatchCanvas match = match(4);
        int from = match.defenderCount;
        int to = from + 1;
        match.awayStreak = 2;
        // A pass from the first attacker to the next one grows the home streak and clears the away
        // streak; the receiver becomes the selected player, holds the ball and takes state 2.
        loose(match, from, match.players[to].x, match.players[to].y);
        match.tryPickUp();
        assertEquals(1, match.homeStreak);
        assertEquals(0, match.awayStreak);
        assertSame(match.players[to], match.selectedPlayer);
        assertEquals(to, match.ball.holder);
        assertEquals(2, match.players[to].state);

        // A ball kicked by player 1 and picked up by player 2 counts for the away side and clears
        // the home streak.
        loose(match, 1, match.players[2].x, match.players[2].y);
        match.tryPickUp();
        assertEquals(0, match.homeStreak);
        assertEquals(1, match.awayStreak);

        // When player 0 gathers the ball, the away streak is cleared and player 0 becomes the
        // holder.
        loose(match, 1, match.players[0].x, match.players[0].y);
        match.tryPickUp();
        assertEquals(0, match.awayStreak);
        assertEquals(0, match.ball.holder);

        // The pick-up radius is byte 8 of game_data.dat times 256. A ball one unit inside it is
        // taken, and one unit outside stays loose.
        int radius = new ResourceReader("/data/game_data.dat").data[8] << 8;
        loose(match, 0, match.players[to].x + radius - 1, match.players[to].y);
        match.tryPickUp();
        assertEquals(to, match.ball.holder);
        loose(match, to, match.players[to].x + radius + 1, match.players[to].y);
        match.tryPickUp();
        assertEquals(Vehicle.PHASE_LOOSE, match.ball.phase);
    }

    @Test
    public void setPiecesSendTheFieldDefendersOnRuns() {
        MatchCanvas match = match(0);
        // With two attackers and the holder in role 1, planning the set piece puts players 0 and 1
        // into state 8.
        match.attackerCount = 2;
        int holder = match.defenderCount;
        match.players[holder].role = 1;
        match.ball.holder = holder;
        match.planSetPiece();
        assertEquals(8, match.players[0].state);
        assertEquals(8, match.players[1].state);
    }

    @Test
    public void aDribbleCloseByIsAimedStraight() {
        MatchCanvas match = match(1);
        Opponent attacker = match.players[match.defenderCount];
        match.ball.x = attacker.x;
        match.ball.y = attacker.y;
        // The dribble is tried 20 times, each aimed half the open range ahead. The angle check
        // accepts both sides of 0 because the angle wraps at 360, so both 358 and 3 pass.
        for (int i = 0; i < 20; i++) {
            attacker.dribbleTo(attacker.x + MatchCanvas.openRange / 2, attacker.y, match.ball);
            int angle = Trig.angle(match.ball.velocityX, match.ball.velocityY);
            assertTrue("angle " + angle, angle <= 5 || angle >= 355);
        }
    }

    @Test
    public void practicesChangeWhatAPickUpDoes() {
        MatchCanvas match = match(2);
        // In mode 2, a pick-up by player 1 of the first attacker's kick moves playState to 3.
        loose(match, match.defenderCount, match.players[1].x, match.players[1].y);
        match.tryPickUp();
        assertEquals(3, match.playState);

        match = match(1);
        int receiver = match.defenderCount;
        // In mode 1, the receiver takes a ball kicked from two places along and the streak grows,
        // yet the selection passes to the player after the receiver.
        loose(match, receiver + 2, match.players[receiver].x, match.players[receiver].y);
        match.tryPickUp();
        assertEquals(1, match.homeStreak);
        assertSame(match.players[receiver + 1], match.selectedPlayer);
        assertTrue(match.selectedPlayer.selected);
    }

    @Test
    public void theClockStandsStillWhilePaused() throws Exception {
        MatchCanvas match = match(4);
        long start = match.lastTickMs;
        // A second setPaused(true) must not restart the pause, so on resume lastTickMs has moved
        // on by the full 300 ms or more. A second resume leaves it alone, and the next update
        // finds less than 100 ms gone.
        match.setPaused(true);
        Thread.sleep(200);
        match.setPaused(true);
        Thread.sleep(100);
        match.setPaused(false);
        long resumed = match.lastTickMs;
        assertTrue(resumed - start >= 300);
        match.setPaused(false);
        assertEquals(resumed, match.lastTickMs);
        match.update(0);
        assertTrue(match.timeLeft > match.totalTime - 100);
    }

    @Test
    public void theBallBouncesOffTheEdgesButNotIntoTheGoalMouth() {
        // The returned match is dropped; the call sets up the engine before the lone Vehicle below
        // is stepped with no match passed in.
        match(4);
        Vehicle ball = new Vehicle(null);
        ball.x = 32000;
        ball.y = 16000;
        ball.velocityX = 1000;
        ball.accelerationX = -46;
        // Crossing the edge at 32768 turns the ball back: velocity and acceleration both change
        // sign and x ends inside.
        ball.step(null);
        assertEquals(Vehicle.PHASE_BOUNCED, ball.phase);
        assertTrue(ball.velocityX < 0);
        assertTrue(ball.accelerationX > 0);
        assertTrue(ball.x < 32768);

        // At the centre x the ball passes y 3584 into the goal mouth and stays loose; at crossbar
        // height, or at x 4000, it bounces instead.
        ball = new Vehicle(null);
        ball.x = 16384;
        ball.y = 4000;
        ball.velocityY = -1000;
        ball.step(null);
        assertEquals(Vehicle.PHASE_LOOSE, ball.phase);
        assertTrue(ball.y < 3584);

        ball = new Vehicle(null);
        ball.x = 16384;
        ball.y = 4000;
        ball.velocityY = -1000;
        ball.height = MatchCanvas.crossbarHeight;
        ball.step(null);
        assertEquals(Vehicle.PHASE_BOUNCED, ball.phase);
        assertTrue(ball.velocityY > 0);

        ball = new Vehicle(null);
        ball.x = 4000;
        ball.y = 4000;
        ball.velocityY = -1000;
        ball.step(null);
        assertEquals(Vehicle.PHASE_BOUNCED, ball.phase);
    }

    @Test
    public void theBallSlowsToAStopAndLands() {
        match(4);
        Vehicle ball = new Vehicle(null);
        ball.x = 2000;
        ball.y = 16384;
        ball.speed = MatchCanvas.maxKickSpeed;
        // Angle 0 puts all of the speed on x. After 100 steps the speeds, the acceleration and the
        // height are all 0, and x lies within 1024 of predictedX.
        ball.launch(0, 100);
        assertEquals(MatchCanvas.maxKickSpeed, ball.velocityX);
        assertEquals(0, ball.velocityY);
        assertTrue(ball.verticalSpeed > 0);
        for (int i = 0; i < 100; i++) {
            ball.step(null);
        }
        assertEquals(Vehicle.PHASE_LOOSE, ball.phase);
        assertEquals(0, ball.velocityX);
        assertEquals(0, ball.accelerationX);
        assertEquals(0, ball.height);
        assertEquals(0, ball.verticalSpeed);
        assertTrue(Math.abs(ball.x - ball.predictedX) < 1024);
    }

    @Test
    public void keysTurnThePlayerInEightDirections() {
        match(4);
        Vehicle ball = new Vehicle(null);
        Opponent player = new Opponent(null);
        player.role = 1;
        player.selected = true;
        player.maxSpeed = 700;
        char[] keys = {'2', '8', '4', '6', '7', '9', '1', '3'};
        // Keys 2, 8, 4 and 6 give a straight step of 700, with 2 as negative y, while the
        // diagonals 7, 9, 1 and 3 give 500 on each axis. Each key's index in keys is the direction
        // it sets, and key 5 keeps the last one.
        int[][] moves = {{0, -700}, {0, 700}, {-700, 0}, {700, 0}, {-500, 500}, {500, 500}, {-500, -500}, {500, -500}};
        for (int i = 0; i < keys.length; i++) {
            player.act(keys[i], ball);
            assertEquals("key " + keys[i], i, player.direction);
            assertEquals("key " + keys[i], moves[i][0], player.deltaX);
            assertEquals("key " + keys[i], moves[i][1], player.deltaY);
        }
        player.act('5', ball);
        assertEquals(7, player.direction);

        // Only in STATE_RUN does act move the player, here by deltaX 700 to 16700; in STATE_IDLE x
        // stays put.
        player.state = Opponent.STATE_RUN;
        player.x = 16000;
        player.y = 16000;
        player.act('6', ball);
        assertEquals(16700, player.x);
        player.state = Opponent.STATE_IDLE;
        player.act('6', ball);
        assertEquals(16700, player.x);
    }

    @Test
    public void playersStayOnThePitchAndTheKeeperInItsArea() {
        MatchCanvas match = match(4);
        Vehicle ball = new Vehicle(null);
        Opponent player = match.players[match.defenderCount];
        // On its next act, a player off the pitch is pulled back to the field bounds and the
        // keeper back to its own area. setTarget clamps the keeper's target the same way.
        player.x = -5000;
        player.y = 40000;
        player.act(0, ball);
        assertEquals(MatchCanvas.fieldMinX, player.x);
        assertEquals(MatchCanvas.fieldMaxY, player.y);

        match.keeper.x = 0;
        match.keeper.y = 32000;
        match.keeper.act(0, ball);
        assertEquals(MatchCanvas.keeperMinX, match.keeper.x);
        assertEquals(MatchCanvas.keeperMaxY, match.keeper.y);
        match.keeper.setTarget(32000, 0, 0);
        assertEquals(MatchCanvas.keeperMaxX, match.keeper.targetX);
        assertEquals(MatchCanvas.keeperMinY, match.keeper.targetY);
    }
}
