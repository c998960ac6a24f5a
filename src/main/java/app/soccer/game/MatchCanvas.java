/*
 * Runs a small soccer match on a pitch whose coordinates are byte values shifted left by 8, with
 * the goal end at low y. startMatch must run first: it reads tuning bytes and a per-mode level
 * row, fills the static tuning fields, builds the players and ball, and draws the static pitch
 * into an off-screen buffer. update then drives playState: 0 while players walk to their start
 * spots, 1 in play, 2 for one tick after a goal, and 3 when a defender picks up the ball in mode
 * 2, which stops the update loop. In play, resolveContact runs passing, dribbling, handoff, pickup
 * and set-piece logic in a fixed order, and paint draws the buffer, sprites, numbers and charge
 * gauge. All of these share ball.holder as an index into players, where the first defenderCount
 * entries are defenders (entry 0 is the keeper when hasKeeper) and the rest are attackers.
 */
package app.soccer.game;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.racing.ai.Opponent;
import app.racing.ai.Vehicle;
import app.resource.ResourceReader;
import app.sprite.SpriteSheet;
import app.trig.IntSqrt;
import app.trig.Trig;

/**
 * Match state lives in instance fields, but tuning lives in static fields that each startMatch
 * overwrites, so they always hold the values of the last match started.
 */
public class MatchCanvas
{
   public static final int CENTER_X = 0x8000;
   public static final int CENTER_Y = 0x8000;
   /**
    * resolveContact ends a run when the ball's y drops below this, findFreeLane measures its step
    * from it, and fieldMinY starts from it.
    */
   public static final int BOX_DEPTH = 3584;
   /**
    * A dribble lane counts only if its end x lies strictly between LEFT_LANE_MIN and
    * RIGHT_LANE_MAX.
    */
   public static final int LEFT_LANE_MIN = 10752;
   public static final int RIGHT_LANE_MAX = 21760;
   /**
    * For scoring, a holder with y above PENALTY_Y, or x outside PENALTY_LEFT_X to PENALTY_RIGHT_X,
    * counts as outside the box.
    */
   public static final int PENALTY_Y = 9728;
   public static final int GOAL_AREA_Y = 7680;
   public static final int FAR_LINE_Y = 24832;
   public static final int PENALTY_LEFT_X = 4352;
   public static final int PENALTY_RIGHT_X = 28160;
   public static final int PITCH_FULL = 0x8000;
   /**
    * The values from here to crossbarHeight are set only in startMatch, from game_data bytes, most
    * of them shifted left by 8. paint divides by maxKickSpeed, so it needs a non-zero byte.
    */
   public static int maxKickSpeed;
   public static int minKickSpeed;
   public static int chargeRate;
   public static int maxLift;
   public static int gravity;
   public static int friction;
   public static int ballSize;
   public static int gapRadius;
   public static int keeperKickSpread;
   public static int keeperMinX;
   public static int keeperMaxX;
   public static int keeperMinY;
   public static int keeperMaxY;
   public static int fieldMinX;
   public static int fieldMaxX;
   public static int fieldMinY;
   public static int fieldMaxY;
   /**
    * This is already squared, so findNearbyPlayer compares it directly with squared distances.
    */
   public static int contactRadiusSq;
   public static int openRange;
   public static int moveTolerance;
   public static int crossbarHeight;
   /**
    * startMatch writes one entry per player, so a level may hold at most 7 players in all.
    */
   public static int[] startXs = new int[7];
   public static int[] startYs = new int[7];
   /**
    * Index picks use (nextInt() >>> 1) % n to stay non-negative, while jitter uses plain % so it
    * can go either way.
    */
   public static Random random = new Random();
   /**
    * When true, players[0] is the keeper and is counted in defenderCount.
    */
   public static boolean hasKeeper;
   public static final int STATE_NONE = 0;
   public static final int MODE_DEFAULT = 0;
   public static final int BALL_FREE = 0;
   public static final int RESULT_NONE = 0;
   public static final int SIDE_HOME = 0;
   public static final int SIDE_AWAY = 1;
   public static final int ROLE_KEEPER = 2;
   public static final int ROLE_DEFENDER = 3;
   public static final int ROLE_ATTACKER = 4;
   public static final int PLAYER_IDLE = 0;
   public static final int PLAYER_RUN = 1;
   public static final int PLAYER_PASS = 2;
   public static final int PLAYER_SHOOT = 3;
   /**
    * Players from defenderCount to defenderCount + attackerCount - 1 are attackers (role 1). The
    * ones below are defenders (role 0), apart from a keeper (role 2).
    */
   protected int attackerCount;
   protected int defenderCount;
   protected int goalTarget;
   /**
    * A side scores only once its streak has reached this. It is 3 in modes 3 and 4 and 0 in mode
    * 2, and it also caps the streak markers drawn in paint.
    */
   protected int passTarget;
   protected int retargetDelay;
   /**
    * In planSetPiece, this is the percentage of a run's length that is added or taken away at
    * random.
    */
   protected int kickPower;
   /**
    * In planSetPiece, run angles are jittered by up to kickSpread * 90 / 100 degrees either way.
    */
   protected int kickSpread;
   /**
    * goalLeftX, goalRightX and goalY are the keeper's two post positions, read only when
    * hasKeeper.
    */
   protected int goalLeftX;
   protected int goalRightX;
   protected int goalY;
   /**
    * In mode 2, the keeper's kick lands this far to the left or right of the selected player.
    */
   protected int passSpread;
   protected Opponent[] players;
   protected Opponent selectedPlayer;
   /**
    * This is assigned only when hasKeeper, in which case it is the same object as players[0].
    */
   protected Opponent keeper;
   protected SpriteSheet playerSheet;
   protected SpriteSheet ballSheet;
   protected SpriteSheet numberSheet;
   protected Image grassImage;
   protected Image pitchImage;
   protected Image goalImage;
   /**
    * A 129 by 129 image, created on the first startMatch and redrawn by each later one.
    */
   protected Image buffer;
   protected Vehicle ball;
   /**
    * Set when the ball crosses BOX_DEPTH without a goal, and cleared when the keeper completes a
    * pass.
    */
   protected boolean offside;
   protected boolean handoffDone;
   protected int gameMode;
   /**
    * Counts down in milliseconds from totalTime. update works it out again from the wall clock
    * each tick.
    */
   protected long timeLeft;
   protected long totalTime;
   /**
    * The reference time for the clock. The kickoff in update resets it, and setPaused moves it
    * forward by the length of each pause.
    */
   protected long lastTickMs;
   protected long pauseStartMs;
   protected boolean paused;
   protected int homeScore;
   protected int awayScore;
   /**
    * homeStreak counts attacker-to-attacker receptions and awayStreak counts defender-to-defender
    * receptions, and each is reset by the other side's pickups.
    */
   protected int homeStreak;
   protected int awayStreak;
   protected int playState;
   protected int reserved;

   /**
    * Loads the sprite sheets and images from the application's resources. An IOException is
    * caught, so any image not yet loaded stays null.
    */
   public MatchCanvas()
   {
      try
      {
         Image playerImage = Image.createImage("/res/Footballers.png");
         this.playerSheet = new SpriteSheet(playerImage, 6, 6, true);
         Image ballImage = Image.createImage("/res/Ball01.png");
         this.ballSheet = new SpriteSheet(ballImage, 1, 5, true);
         Image numberImage = Image.createImage("/res/numbers.png");
         this.numberSheet = new SpriteSheet(numberImage, 1, 17, true);
         this.goalImage = Image.createImage("/res/Goal.png");
         this.pitchImage = Image.createImage("/res/Pitch.png");
      }
      catch (IOException e)
      {
         // resource load failure - leave images null
      }
   }

   /**
    * Draws the goal onto the off-screen buffer at x 41, y 0. startMatch calls it only when there
    * is a keeper.
    */
   protected void drawGoalHint()
   {
      Graphics graphics = this.buffer.getGraphics();
      graphics.setColor(0xffffff);
      graphics.drawImage(this.goalImage, 41, 0, Graphics.LEFT | Graphics.TOP);
   }

   /**
    * The buffer goes down first so players, ball and numbers draw over the pitch. The ball stays
    * hidden while players walk to kickoff (playState 0).
    */
   protected void paint(Graphics graphics)
   {
      graphics.drawImage(this.buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      for (int i = 0; i < this.attackerCount + this.defenderCount; ++i)
      {
         this.players[i].draw(graphics);
      }
      if (this.playState != 0)
      {
         this.ball.render(graphics);
      }
      int homeVal = 0;
      int awayVal = 0;
      int homeDigit;
      int awayDigit;
      // Modes 0 and 1 show the two streaks in the score slots, while the other modes show the goal
      // counts.
      if (this.gameMode == 0 || this.gameMode == 1)
      {
         homeDigit = this.homeStreak;
         awayDigit = this.awayStreak;
      }
      else
      {
         homeDigit = this.homeScore;
         awayDigit = this.awayScore;
      }
      // The tens digit is drawn only from 10 upward, and the units digit always sits at the fixed
      // right slot.
      if (homeDigit > 9)
      {
         this.numberSheet.draw(homeDigit / 10, graphics, 9, 118);
      }
      this.numberSheet.draw(homeDigit % 10, graphics, 15, 118);
      if (awayDigit > 9)
      {
         this.numberSheet.draw(awayDigit / 10, graphics, 38, 118);
      }
      this.numberSheet.draw(awayDigit % 10, graphics, 44, 118);
      // For example, a timeLeft of 125000 gives minutes 2 and seconds 5, drawn as 2, 0, 5 around
      // separator frame 10 at x 107. Minutes use one frame, so they show as one digit.
      int seconds = (int)((this.timeLeft / 1000L) % 60L);
      int minutes = (int)(this.timeLeft / 1000L / 60L);
      this.numberSheet.draw(minutes, graphics, 100, 118);
      this.numberSheet.draw(seconds / 10, graphics, 112, 118);
      this.numberSheet.draw(seconds % 10, graphics, 119, 118);
      this.numberSheet.draw(10, graphics, 107, 118);
      // Streak markers appear only in modes 3 and 4. The home streak is shown when positive, and
      // the away streak only otherwise.
      if (this.gameMode == 4 || this.gameMode == 3)
      {
         if (this.homeStreak > 0)
         {
            // Streak markers are capped at passTarget and placed 9 pixels apart, starting at x 57.
            for (int i = 1; i <= ((this.homeStreak > this.passTarget) ? this.passTarget : this.homeStreak); ++i)
            {
               this.numberSheet.draw(12, graphics, 48 + 9 * i, 120);
            }
         }
         else if (this.awayStreak > 0)
         {
            for (int i = 1; i <= ((this.awayStreak > this.passTarget) ? this.passTarget : this.awayStreak); ++i)
            {
               this.numberSheet.draw(13, graphics, 48 + 9 * i, 120);
            }
         }
      }
      if (this.offside)
      {
         this.numberSheet.draw(16, graphics, 63, 120);
      }
      if (this.selectedPlayer.state == Opponent.STATE_CHARGE)
      {
         graphics.setColor(0xffffff);
         // The gauge is 20 pixels tall, scaled by ball speed over maxKickSpeed, and grows upward
         // from y 114. For example, a speed of half maxKickSpeed draws a 10-pixel bar from y 104.
         graphics.fillRect(116, 94 + (20 - this.ball.speed * 20 / maxKickSpeed), 8, 20 * this.ball.speed / maxKickSpeed);
      }
   }

   /**
    * Advances one frame. delta is passed to each player's act, while the match clock runs from
    * System.currentTimeMillis instead.
    */
   protected void update(int delta)
   {
      if (this.playState == 0)
      {
         // Kickoff waits until no player is still in STATE_RUN, which startMatch gives every player
         // while they walk to their start spots.
         int active = 0;
         for (int i = 0; i < this.attackerCount + this.defenderCount; ++i)
         {
            if (this.players[i].state == Opponent.STATE_RUN)
            {
               active = 1;
            }
         }
         if (active == 0)
         {
            this.playState = 1;
            this.selectedPlayer.selected = true;
            for (int i = 0; i < this.attackerCount + this.defenderCount; ++i)
            {
               // Attackers, and in mode 2 every player but the keeper, lose smart control; the
               // others get retargetDelay instead.
               if (this.players[i].role == 1 || (this.gameMode == 2 && i != 0))
               {
                  this.players[i].smart = false;
               }
               else
               {
                  this.players[i].retargetDelay = this.retargetDelay;
               }
            }
            // Kickoff gives the ball to player 0, which is the keeper when present and the first
            // defender otherwise.
            this.setActivePlayer(0);
            // Restarting the reference here means walking to start spots does not use up match
            // time.
            this.lastTickMs = System.currentTimeMillis();
         }
      }
      else if (this.playState == 2)
      {
         // After a goal, possession goes back to player 0. Play resumes in this same tick, since
         // playState is 1 again before the loop below.
         this.playState = 1;
         this.setActivePlayer(0);
      }
      else if (this.playState == 1 && this.timeLeft > 0L)
      {
         // Because the time is wall-clock based, frame rate does not change match length. For
         // example, totalTime 240000 and elapsed 61000 give 179000. Once timeLeft is zero or
         // below, contacts stop being resolved, but players keep acting.
         long elapsed = System.currentTimeMillis() - this.lastTickMs;
         this.timeLeft = this.totalTime - elapsed;
         this.resolveContact();
      }
      // In playState 3 neither block runs, so players stop acting.
      if (this.playState == 0 || this.playState == 1)
      {
         for (int i = 0; i < this.attackerCount + this.defenderCount; ++i)
         {
            if (this.playState == 1)
            {
               // Idle field players head back to their start spots in modes 3 and 4. In modes 0
               // and 1 they do so only while a defender holds the ball.
               if (this.players[i].state == Opponent.STATE_IDLE && !this.players[i].goalkeeper && (this.gameMode == 4 || this.gameMode == 3 || ((this.gameMode == 0 || this.gameMode == 1) && this.ball.holder < this.defenderCount)))
               {
                  this.players[i].targetX = startXs[i];
                  this.players[i].targetY = startYs[i];
               }
               // While the ball is held, players left chasing or waiting to chase from a
               // pass are stopped in place.
               if (this.ball.phase == Vehicle.PHASE_HELD && (this.players[i].state == Opponent.STATE_CHASE || this.players[i].state == Opponent.STATE_WAIT_CHASE))
               {
                  this.players[i].state = Opponent.STATE_IDLE;
                  this.players[i].targetX = this.players[i].x;
                  this.players[i].targetY = this.players[i].y;
               }
            }
            this.players[i].act(delta, this.ball);
         }
      }
   }

   /**
    * Order matters here. The ball is attached to its holder first, a handoff after a kick is
    * resolved, and finishMove then sets the ball loose so a pickup can happen in the same tick.
    */
   protected void resolveContact()
   {
      // A defender in possession passes unless the away streak has reached passTarget and a free
      // lane was found to dribble into.
      if (this.ball.phase == Vehicle.PHASE_HELD && this.ball.holder < this.defenderCount && (this.awayStreak < this.passTarget || !this.findFreeLane(this.ball.holder)))
      {
         // passTo is called each tick that a defender holds the ball. It moves in stages through
         // the holder's state (HOLD, then WIND_UP, then the kick once waitTimer reaches 0).
         this.passTo(this.ball.holder);
      }
      // In mode 1 an attacker holding the ball waits waitLength while open, then dribbles toward
      // the current selectedPlayer.
      if (this.gameMode == 1 && this.ball.phase == Vehicle.PHASE_HELD && this.players[this.ball.holder].role == 1)
      {
         if (this.players[this.ball.holder].isOpenFor(this.selectedPlayer, this.players))
         {
            if (this.players[this.ball.holder].state != Opponent.STATE_WIND_UP)
            {
               this.players[this.ball.holder].state = Opponent.STATE_WIND_UP;
               this.players[this.ball.holder].waitTimer = this.players[this.ball.holder].waitLength;
            }
            else if (this.players[this.ball.holder].waitTimer == 0)
            {
               this.players[this.ball.holder].dribbleTo(this.selectedPlayer.x, this.selectedPlayer.y, this.ball);
               this.players[this.ball.holder].smart = false;
               this.players[this.ball.holder].state = Opponent.STATE_IDLE;
            }
         }
         else
         {
            this.players[this.ball.holder].state = Opponent.STATE_HOLD;
         }
      }
      // The ball follows whoever ball.holder names, so ball.holder must always be a valid player
      // index.
      this.ball.track(this.players[this.ball.holder]);
      if (this.ball.phase == Vehicle.PHASE_KICKED)
      {
         this.handoffBall();
      }
      if (this.ball.phase == Vehicle.PHASE_KICKED || this.ball.phase == Vehicle.PHASE_BOUNCED)
      {
         this.finishMove();
      }
      if (this.ball.phase == Vehicle.PHASE_LOOSE)
      {
         this.tryPickUp();
      }
      // Reached only when the ball is still or again held at this point, for example right after
      // tryPickUp has given it to someone.
      if (this.ball.phase == Vehicle.PHASE_HELD)
      {
         this.planSetPiece();
      }
      // Runs only when nobody picked up the loose ball this tick, so user control follows the ball
      // between passes.
      if (this.ball.phase == Vehicle.PHASE_LOOSE)
      {
         this.selectNearestPlayer();
      }
      // While the selected player holds the ball, the keeper moves to whichever goal post it is not
      // at, within its tolerance.
      if (hasKeeper && this.selectedPlayer.state == Opponent.STATE_HOLD)
      {
         if (Math.abs(this.keeper.x - this.goalLeftX) <= this.keeper.tolerance)
         {
            this.keeper.setTarget(this.goalRightX, this.goalY, moveTolerance);
         }
         else if (Math.abs(this.keeper.x - this.goalRightX) <= this.keeper.tolerance)
         {
            this.keeper.setTarget(this.goalLeftX, this.goalY, moveTolerance);
         }
         this.keeper.state = Opponent.STATE_SWITCH_POST;
      }
      // The ball crossing below BOX_DEPTH, held by anyone other than the keeper, ends the current
      // run. It scores only if the holder is outside the box and that side's streak has reached
      // passTarget; otherwise it is flagged as offside. Both streaks reset either way.
      if ((this.gameMode == 4 || this.gameMode == 3 || this.gameMode == 2) && this.ball.y < BOX_DEPTH && this.ball.holder != 0)
      {
         if (this.players[this.ball.holder].y > PENALTY_Y || this.players[this.ball.holder].x < PENALTY_LEFT_X || this.players[this.ball.holder].x > PENALTY_RIGHT_X)
         {
            // An index at or above defenderCount is an attacker, so a goal by an attacker goes to
            // the home side.
            if (this.ball.holder >= this.defenderCount && this.homeStreak >= this.passTarget)
            {
               ++this.homeScore;
               this.playState = 2;
            }
            else if (this.ball.holder < this.defenderCount && this.awayStreak >= this.passTarget)
            {
               ++this.awayScore;
               this.playState = 2;
            }
         }
         if (this.playState != 2)
         {
            this.offside = true;
            // Possession goes back to player 0, the keeper in these modes.
            this.setActivePlayer(0);
         }
         this.homeStreak = 0;
         this.awayStreak = 0;
      }
   }

   /**
    * Tests three lanes from the carrier, at 225, 270 and 315 degrees. A lane is blocked if any
    * other player's bearing from the carrier, by Trig.angle, is within 5 degrees of it. It returns
    * true whenever some lane is free, even while the carrier is still waiting to dribble.
    */
   protected boolean findFreeLane(int carrier)
   {
      // Lanes exist only in modes 3 and 4, and never for the keeper or a player already in a pass
      // wind-up.
      if (this.gameMode == 0 || this.gameMode == 1 || this.gameMode == 2 || this.players[carrier] == this.keeper || this.players[carrier].state == Opponent.STATE_WIND_UP)
      {
         return false;
      }
      int[] lanes = new int[3];
      int nlanes = 0;
      // step is negative when the carrier is beyond the box line. For example, a carrier at x
      // 16384, y 8704 gives step -5120, so the side lanes end at x 11264 and 21504, and both are
      // inside the allowed range.
      int step = BOX_DEPTH - this.players[carrier].y;
      for (int angle = 225; angle < 360; angle += 45)
      {
         int laneX = this.players[carrier].x;
         if (angle == 225)
         {
            laneX += step;
         }
         else if (angle == 315)
         {
            laneX -= step;
         }
         if (laneX > LEFT_LANE_MIN && laneX < RIGHT_LANE_MAX)
         {
            int free = 1;
            for (int i = 0; i < this.attackerCount + this.defenderCount; ++i)
            {
               if (i != carrier && Math.abs(Trig.angle(this.players[i].x - this.players[carrier].x, this.players[i].y - this.players[carrier].y) - angle) <= 5)
               {
                  free = 0;
               }
            }
            if (free != 0)
            {
               lanes[nlanes++] = angle;
            }
         }
      }
      // With no free lane, the carrier goes back to HOLD, and resolveContact then makes it pass.
      if (nlanes == 0)
      {
         this.players[carrier].state = Opponent.STATE_HOLD;
         return false;
      }
      // The first free lane found moves the player to STATE_WAIT_DRIBBLE with a stallWait delay.
      // The dribble happens only once that timer runs out.
      if (this.players[carrier].state == Opponent.STATE_HOLD)
      {
         this.players[carrier].state = Opponent.STATE_WAIT_DRIBBLE;
         this.players[carrier].waitTimer = this.players[carrier].stallWait;
      }
      else if (this.players[carrier].state == Opponent.STATE_WAIT_DRIBBLE && this.players[carrier].waitTimer == 0)
      {
         // One of the free lanes is picked at random. The shift keeps the index non-negative.
         int angle = lanes[(random.nextInt() >>> 1) % nlanes];
         // The diagonal lanes move dist on each axis. The straight lane moves dist * 7 / 5 on y,
         // close to the diagonal length since 7/5 is near the square root of two. For example,
         // step -5120 gives dist -10240 and a straight dy of -14336.
         int dist = step * 2;
         int dx = 0;
         int dy = dist;
         if (angle == 225)
         {
            dx = dist;
         }
         else if (angle == 270)
         {
            dy = dist * 7 / 5;
         }
         else if (angle == 315)
         {
            dx = -dist;
         }
         this.players[carrier].dribbleTo(this.players[carrier].x + dx, this.players[carrier].y + dy, this.ball);
      }
      return true;
   }

   /**
    * Picks a receiver among the field defenders, then passes in two stages across ticks: the
    * wind-up turns the carrier toward the receiver, and the kick comes once waitTimer reaches 0.
    */
   protected void passTo(int carrier)
   {
      // There is one slot for each field defender other than the carrier. For example, with a
      // keeper and defenderCount 4, field defenders 1 to 3 leave 2 slots.
      int[] candidates = new int[this.defenderCount - (hasKeeper ? 2 : 1)];
      int ncand = 0;
      int nearest = 0;
      int offset = (hasKeeper ? 1 : 0);
      int span = this.defenderCount - offset;
      // When the carrier is the keeper, no search runs, and nearest stays 0.
      if (this.players[carrier] != this.keeper)
      {
         for (int i = offset; i < this.defenderCount; ++i)
         {
            // A receiver must be farther than openRange and open by isOpenFor. When defenderCount
            // is 2, the other defender qualifies regardless.
            if (i != carrier && ((distanceSquared(this.players[i], this.players[carrier]) > openRange * openRange && this.players[carrier].isOpenFor(this.players[i], this.players)) || this.defenderCount == 2))
            {
               candidates[ncand++] = i;
            }
         }
         if (ncand != 0)
         {
            nearest = candidates[(random.nextInt() >>> 1) % ncand];
         }
         else
         {
            // With no open receiver, the pass goes to the next field defender in a cycle. For
            // example, offset 1, span 3 and carrier 3 give (3 - 1 + 1) % 3 + 1 = 1.
            nearest = (carrier - offset + 1) % span + offset;
         }
      }
      if (this.players[carrier].state == Opponent.STATE_HOLD)
      {
         this.players[carrier].state = Opponent.STATE_WIND_UP;
         this.players[carrier].waitTimer = this.players[carrier].waitLength;
         this.players[carrier].chooseDirection(this.players[nearest].x, this.players[nearest].y);
      }
      else if (this.players[carrier].state == Opponent.STATE_WIND_UP && this.players[carrier].waitTimer == 0)
      {
         if (this.gameMode == 2 && this.players[carrier] == this.keeper)
         {
            // The keeper's kick aims no lower than y 11008, even when the selected player is
            // nearer the goal.
            int jitter = this.selectedPlayer.y;
            if (jitter < 11008)
            {
               jitter = 11008;
            }
            // sign picks left or right of the selected player. A random value of zero gives no
            // offset.
            this.keeper.kickTo(this.selectedPlayer.x + sign(random.nextInt()) * this.passSpread, jitter, this.ball, 100);
         }
         else
         {
            this.players[carrier].pursue(this.players[nearest].x, this.players[nearest].y, this.ball);
         }
         if (this.players[carrier] == this.keeper)
         {
            this.offside = false;
         }
      }
   }

   /**
    * Runs on the tick the ball has been kicked. If the selected player was the holder, it runs
    * toward the attacker that findOpenPass finds in the ball's path, or else toward the predicted
    * landing spot.
    */
   protected void handoffBall()
   {
      if (this.players[this.ball.holder] == this.selectedPlayer)
      {
         int passTo = this.findOpenPass();
         if (passTo >= 0)
         {
            this.players[this.ball.holder].dribbleTo(this.players[passTo].x, this.players[passTo].y, this.ball);
         }
         else
         {
            this.players[this.ball.holder].dribbleTo(this.ball.predictedX, this.ball.predictedY, this.ball);
         }
         this.handoffDone = true;
      }
      if (this.keeper != null)
      {
         this.keeper.state = Opponent.STATE_RUN;
      }
   }

   /**
    * Sends one field defender toward the ball and the keeper toward the midpoint of the ball and
    * its predicted spot. For example, ball x 10000 and predicted x 20000 give a keeper x of 15000.
    * It then marks the ball loose, so a pickup can be checked in this same tick.
    */
   protected void finishMove()
   {
      int idx = 1;
      if (this.ball.phase == Vehicle.PHASE_KICKED)
      {
         // After a kick the field defender nearest the predicted landing spot is set to wait.
         // After a bounce the scan below looks for the defender already waiting; if none is found,
         // idx ends at defenderCount, which is the first attacker.
         idx = this.nearestPlayerIndex(true, this.ball.predictedX, this.ball.predictedY);
         this.players[idx].state = Opponent.STATE_WAIT_CHASE;
         this.players[idx].waitTimer = this.players[idx].waitBase;
      }
      if (this.ball.phase == Vehicle.PHASE_BOUNCED)
      {
         for (idx = (hasKeeper ? 1 : 0); idx < this.defenderCount && this.players[idx].state != Opponent.STATE_CHASE && this.players[idx].state != Opponent.STATE_WAIT_CHASE; ++idx)
         {
            // scan to find a waiting teammate
         }
      }
      // Tolerance 0 makes the chaser go for the ball's exact current position.
      this.players[idx].setTarget(this.ball.x, this.ball.y, 0);
      // The keeper reacts to every kick except its own in mode 2.
      if (this.keeper != null && (this.ball.holder != 0 || this.gameMode != 2))
      {
         this.keeper.state = Opponent.STATE_RUN;
         this.keeper.setTarget((this.ball.predictedX + this.ball.x) / 2, (this.ball.predictedY + this.ball.y) / 2, 0);
         this.keeper.react(this.ball);
      }
      this.ball.phase = Vehicle.PHASE_LOOSE;
   }

   /**
    * Only attackers are searched, so user control always moves to the attacker nearest the loose
    * ball, and the old selection is set idle.
    */
   protected void selectNearestPlayer()
   {
      int idx = this.nearestPlayerIndex(false, this.ball.x, this.ball.y);
      if (this.selectedPlayer != this.players[idx])
      {
         this.selectedPlayer.selected = false;
         // A player still walking to kickoff (STATE_RUN) passes that state on, so kickoff is not
         // released early.
         if (this.selectedPlayer.state == Opponent.STATE_RUN)
         {
            this.players[idx].state = Opponent.STATE_RUN;
         }
         this.selectedPlayer.state = Opponent.STATE_IDLE;
         this.selectedPlayer = this.players[idx];
         this.selectedPlayer.selected = true;
      }
   }

   /**
    * findNearbyPlayer is called before ball.holder is changed, so ball.holder here still names the
    * previous holder, and the streak checks use it to tell a completed pass from a steal.
    */
   protected void tryPickUp()
   {
      int idx = this.findNearbyPlayer();
      if (idx >= 0)
      {
         if (this.players[idx].role == 1)
         {
            this.awayStreak = 0;
            if (this.players[this.ball.holder].role == 1 && this.players[this.ball.holder] != this.players[idx])
            {
               ++this.homeStreak;
            }
            this.selectedPlayer.selected = false;
            this.selectedPlayer.state = Opponent.STATE_IDLE;
            if (this.gameMode == 1)
            {
               this.selectedPlayer.smart = true;
               // The previous selection gets smart control back, and the user is given the next
               // attacker in the cycle. For example, defenderCount 3, attackerCount 3 and idx 4
               // give (4 - 3 + 1) % 3 + 3 = 5.
               this.selectedPlayer = this.players[(idx - this.defenderCount + 1) % this.attackerCount + this.defenderCount];
            }
            else
            {
               this.selectedPlayer = this.players[idx];
            }
            this.selectedPlayer.selected = true;
         }
         else
         {
            if (this.gameMode == 2)
            {
               // In mode 2, a defender or keeper reaching the ball ends play by stopping update.
               this.playState = 3;
            }
            this.homeStreak = 0;
            if (this.players[idx] == this.keeper)
            {
               this.awayStreak = 0;
            }
            else if (this.players[this.ball.holder].role == 0 && this.players[this.ball.holder] != this.players[idx])
            {
               ++this.awayStreak;
            }
         }
         this.setActivePlayer(idx);
         // A keeper not already switching posts tracks the ball's x along its own line.
         if (this.keeper != null && this.keeper.state != Opponent.STATE_SWITCH_POST)
         {
            this.keeper.setTarget(this.ball.x, this.keeper.y, 0);
         }
      }
   }

   protected void setActivePlayer(int player)
   {
      // ball.holder is the holder's index, and PHASE_HELD marks the ball as held. The prediction is
      // reset to the current spot so later midpoints start from the ball.
      this.ball.holder = player;
      this.ball.phase = Vehicle.PHASE_HELD;
      // Height and speed are cleared so a held ball carries no leftover flight or charge.
      this.ball.height = 0;
      this.ball.speed = 0;
      this.players[player].state = Opponent.STATE_HOLD;
      this.ball.predictedX = this.ball.x;
      this.ball.predictedY = this.ball.y;
   }

   /**
    * When an attacker holds the ball in modes 0, 1 or 4, sends each idle field defender on a run
    * fanned around the holder. Each run waits a random delay first. It reads nearest[1], so it
    * needs at least two attackers, and targets[1], so it needs at least two field defenders.
    */
   protected void planSetPiece()
   {
      if ((this.gameMode == 0 || this.gameMode == 1 || this.gameMode == 4) && this.players[this.ball.holder].role == 1)
      {
         int offset = (hasKeeper ? 1 : 0);
         int span = this.defenderCount - offset;
         int[] targets = new int[span];
         int[] nearest = new int[this.attackerCount];
         int[] strength = new int[span];
         int[] fan = new int[span];
         int[] power = new int[span];
         for (int i = 0; i < this.attackerCount; ++i)
         {
            // Lists the attackers in a cycle starting at the holder. For example, defenderCount 3,
            // attackerCount 3 and holder 4 give 4, 5, 3.
            nearest[i] = (this.ball.holder + i - this.defenderCount) % this.attackerCount + this.defenderCount;
         }
         int dx = this.players[nearest[1]].x - this.players[nearest[0]].x;
         int dy = this.players[nearest[1]].y - this.players[nearest[0]].y;
         // The distance is squared in long and capped at Integer.MAX_VALUE, so the int square root
         // cannot receive an overflowed value.
         long dist = (long)dx * dx + (long)dy * dy;
         if (dist > Integer.MAX_VALUE)
         {
            dist = Integer.MAX_VALUE;
         }
         // The first run is half the distance between the holder and the next attacker, along
         // their bearing.
         strength[0] = IntSqrt.sqrt((int)dist) / 2;
         fan[0] = Trig.angle(dx, dy);
         // The first runner is the field defender nearest the midpoint of those two attackers. The
         // others follow it in cyclic order.
         targets[0] = this.nearestPlayerIndex(true, (this.players[nearest[0]].x + this.players[nearest[1]].x) / 2, (this.players[nearest[0]].y + this.players[nearest[1]].y) / 2);
         targets[1] = (targets[0] - offset + 1) % span + offset;
         if (span == 3)
         {
            targets[2] = (targets[0] - offset + 2) % span + offset;
         }
         if (this.attackerCount == 3)
         {
            int dx2 = this.players[nearest[2]].x - this.players[nearest[0]].x;
            int dy2 = this.players[nearest[2]].y - this.players[nearest[0]].y;
            long dist2 = (long)dx2 * dx2 + (long)dy2 * dy2;
            if (dist2 > Integer.MAX_VALUE)
            {
               dist2 = Integer.MAX_VALUE;
            }
            strength[1] = IntSqrt.sqrt((int)dist2) / 2;
            fan[1] = Trig.angle(dx2, dy2);
            if (span == 3)
            {
               strength[2] = 2 * strength[0];
               fan[2] = Trig.angle(dx + dx2, dy + dy2);
            }
         }
         else if (this.attackerCount == 2)
         {
            // With two attackers, the second run is 7/5 as long and turned 45 degrees. A third run
            // mirrors it at -45 degrees.
            strength[1] = 7 * strength[0] / 5;
            fan[1] = fan[0] + 45;
            if (span == 3)
            {
               strength[2] = strength[1];
               fan[2] = fan[0] - 45;
            }
         }
         for (int i = 0; i < span; ++i)
         {
            if (this.players[targets[i]].state == Opponent.STATE_IDLE)
            {
               // Runs are at least 2560 long before jitter.
               if (strength[i] < 2560)
               {
                  strength[i] = 2560;
               }
               // The signed remainder moves power either way by less than kickPower percent. For
               // example, strength 4000 and kickPower 25 give a divisor of 1000 and a power from
               // 3001 to 4999. That divisor, and kickSpread * 90 / 100 on the next line, must be
               // at least 1.
               power[i] = strength[i] + random.nextInt() % (this.kickPower * strength[i] / 100);
               fan[i] += random.nextInt() % (this.kickSpread * 90 / 100);
               // With three field defenders, each run has an even chance of being stretched, by
               // 5/2 for the third run and by 3 for the others.
               if (span == 3 && (random.nextInt() & 1) == 1)
               {
                  if (i == 2)
                  {
                     power[i] = 5 * power[i] / 2;
                  }
                  else
                  {
                     power[i] *= 3;
                  }
               }
               // The low 8 bits are dropped before multiplying by the Trig value, then put back,
               // which keeps the product within int range.
               int relX = (power[i] >> 8) * Trig.cos(fan[i]) >> 16 << 8;
               int relY = (power[i] >> 8) * Trig.sin(fan[i]) >> 16 << 8;
               // Targets are clamped into the field bounds that startMatch derives from gapRadius.
               this.players[targets[i]].setTarget(clamp(this.players[nearest[0]].x + relX, fieldMinX, fieldMaxX), clamp(this.players[nearest[0]].y + relY, fieldMinY, fieldMaxY), moveTolerance);
               this.players[targets[i]].state = Opponent.STATE_WAIT_RUN;
               // The delay ranges from 1 to 2 * waitBase - 1. For example, waitBase 10 gives 1 to
               // 19. waitBase must be non-zero.
               this.players[targets[i]].waitTimer = this.players[targets[i]].waitBase + random.nextInt() % this.players[targets[i]].waitBase;
            }
         }
      }
   }

   /**
    * Returns the attacker whose bearing from the selected player lies within 23 degrees of the
    * ball's direction of travel, or -1. It also returns -1 when the holder is itself the attacker
    * nearest the predicted spot.
    */
   protected int findOpenPass()
   {
      int nearest = this.nearestPlayerIndex(false, this.ball.predictedX, this.ball.predictedY);
      if (nearest != this.ball.holder)
      {
         // next and side are the two attackers after the holder in cyclic order. With fewer than
         // three attackers, both name the same one.
         int next = (this.ball.holder - this.defenderCount + 1) % this.attackerCount + this.defenderCount;
         int side = (this.ball.holder - this.defenderCount + 2) % this.attackerCount + this.defenderCount;
         if (this.attackerCount < 3)
         {
            side = next;
         }
         int nextAngle = Trig.angle(this.players[next].x - this.selectedPlayer.x, this.players[next].y - this.selectedPlayer.y);
         int sideAngle = Trig.angle(this.players[side].x - this.selectedPlayer.x, this.players[side].y - this.selectedPlayer.y);
         int ballAngle = Trig.angle(this.ball.velocityX, this.ball.velocityY);
         // For a heading of 0, bearings above 337 wrap to negative so that angles just below 360
         // still compare as close. For example, 350 becomes -10, within 23 of 0.
         if (ballAngle == 0)
         {
            if (nextAngle > 337)
            {
               nextAngle -= 360;
            }
            if (sideAngle > 337)
            {
               sideAngle -= 360;
            }
         }
         // If both candidates fall inside the cone, the choice falls back to the attacker nearest
         // the predicted spot.
         if (Math.abs(nextAngle - ballAngle) <= 23)
         {
            if (Math.abs(sideAngle - ballAngle) > 23)
            {
               return next;
            }
            return nearest;
         }
         if (Math.abs(sideAngle - ballAngle) <= 23)
         {
            return side;
         }
      }
      return -1;
   }

   /**
    * With defenderSide true it scans the field defenders (from index 1 with a keeper, from 0
    * without). Otherwise it scans the attackers. Ties keep the lower index, and 1 is returned if
    * the range is empty.
    */
   protected int nearestPlayerIndex(boolean defenderSide, int tx, int ty)
   {
      int bestSq = Integer.MAX_VALUE;
      int bestIdx = 1;
      int start = 1;
      int end = this.defenderCount;
      if (!hasKeeper)
      {
         start = 0;
      }
      if (!defenderSide)
      {
         start = this.defenderCount;
         end += this.attackerCount;
      }
      for (int i = start; i < end; ++i)
      {
         int dx = this.players[i].x - tx;
         int dy = this.players[i].y - ty;
         long dist = (long)dx * dx + (long)dy * dy;
         if (dist < bestSq)
         {
            bestSq = (int)dist;
            bestIdx = i;
         }
      }
      return bestIdx;
   }

   /**
    * Returns the highest-index player within contact range, not the closest one, or -1. The
    * current holder is skipped until ball.ticks exceeds 5.
    */
   protected int findNearbyPlayer()
   {
      boolean found = false;
      int bestIdx = 0;
      int bestSq = 23040;
      for (int i = 0; i < this.attackerCount + this.defenderCount; ++i)
      {
         if (i != this.ball.holder || this.ball.ticks > 5)
         {
            int dx = this.players[i].x - this.ball.x;
            int dy = this.players[i].y - this.ball.y;
            long dist = (long)dx * dx + (long)dy * dy;
            if (dist <= contactRadiusSq)
            {
               found = true;
               bestIdx = i;
            }
         }
      }
      if (found)
      {
         return bestIdx;
      }
      return -1;
   }

   protected void startMatch(int mode, int period, int level, int difficulty)
   {
      // Each period step adds two minutes on top of a base of two. For example, period 1 gives 4
      // minutes, or 240000 ms.
      long length = (period * 2 + 2) * 1000 * 60;
      this.timeLeft = length;
      this.totalTime = length;
      this.lastTickMs = System.currentTimeMillis();
      this.gameMode = mode;
      this.homeScore = 0;
      this.awayScore = 0;
      this.homeStreak = 0;
      this.awayStreak = 0;
      ResourceReader levelData = new ResourceReader("/data/level_data.dat");
      ResourceReader gameData = new ResourceReader("/data/game_data.dat");
      int main = 1;
      int sub = 1;
      // On platform types other than 0 and 3, speeds and lift are doubled, and gravity and
      // friction are multiplied by 4.
      if (SoccerMidlet.platformType != 3 && SoccerMidlet.platformType != 0)
      {
         main = 2;
         sub = 4;
      }
      maxKickSpeed = (gameData.data[0] << 8) * main;
      minKickSpeed = (gameData.data[1] << 6) * main;
      chargeRate = gameData.data[2] * main;
      maxLift = (gameData.data[3] << 8) * main;
      gravity = gameData.data[4] * sub;
      friction = gameData.data[5] * sub;
      ballSize = gameData.data[6] << 8;
      gapRadius = gameData.data[7] << 8;
      // This stores the square of a radius of data << 8. For example, a byte of 3 gives 589824,
      // which is 768 squared, so it is compared directly with squared distances.
      contactRadiusSq = (gameData.data[8] << 8) * (gameData.data[8] << 8);
      openRange = gameData.data[9] << 8;
      moveTolerance = gameData.data[10] << 8;
      crossbarHeight = gameData.data[11] << 8;
      keeperKickSpread = gameData.data[12];
      keeperMinX = gameData.data[13] << 8;
      keeperMaxX = gameData.data[14] << 8;
      keeperMinY = gameData.data[15] << 8;
      keeperMaxY = gameData.data[16] << 8;
      // Set-piece targets are kept half a gapRadius inside the pitch, and the lowest y is
      // measured from the box line. For example, gapRadius 2048 gives x from 1024 to 31744 and y
      // from 4608 to 31744.
      fieldMinX = gapRadius / 2;
      fieldMaxX = PITCH_FULL - gapRadius / 2;
      fieldMinY = BOX_DEPTH + gapRadius / 2;
      fieldMaxY = PITCH_FULL - gapRadius / 2;
      int levelBase = 0;
      int shootingBase = 0;
      int startRow;
      // Each mode reads its own table of level rows: mode 0 uses 11-byte rows from 104, mode 1
      // from 170, mode 2 12-byte rows from 236 plus an 11-byte shooting row from 308, mode 3
      // 10-byte rows from 44, and mode 4 11-byte rows from 0, chosen by difficulty.
      switch (this.gameMode)
      {
         case 0:
            levelBase = 104 + level * 11;
            this.passTarget = levelData.data[8 + levelBase];
            this.kickPower = levelData.data[9 + levelBase];
            this.kickSpread = levelData.data[10 + levelBase];
            hasKeeper = false;
            break;
         case 1:
            levelBase = 170 + level * 11;
            this.passTarget = levelData.data[8 + levelBase];
            this.kickPower = levelData.data[9 + levelBase];
            this.kickSpread = levelData.data[10 + levelBase];
            hasKeeper = false;
            break;
         case 2:
            levelBase = 236 + level * 12;
            shootingBase = 308 + level * 11;
            this.passTarget = 0;
            this.goalTarget = levelData.data[8 + levelBase];
            this.passSpread = levelData.data[11 + levelBase] << 8;
            hasKeeper = true;
            break;
         case 3:
            levelBase = 44 + level * 10;
            this.goalTarget = levelData.data[9 + levelBase];
            this.passTarget = 3;
            hasKeeper = true;
            break;
         case 4:
            levelBase = difficulty * 11;
            this.passTarget = 3;
            this.kickPower = levelData.data[9 + levelBase];
            this.kickSpread = levelData.data[10 + levelBase];
            hasKeeper = true;
            break;
      }
      if (this.buffer == null)
      {
         this.buffer = Image.createImage(129, 129);
      }
      Graphics graphics = this.buffer.getGraphics();
      // Redraws the pitch and the fixed label frames 14, 15 and 11, erasing anything left from the
      // previous match.
      graphics.drawImage(this.pitchImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      this.numberSheet.draw(14, graphics, 1, 118);
      this.numberSheet.draw(15, graphics, 30, 118);
      this.numberSheet.draw(11, graphics, 89, 118);
      if (hasKeeper)
      {
         this.goalLeftX = levelData.data[374] << 8;
         this.goalRightX = levelData.data[375] << 8;
         this.goalY = levelData.data[376] << 8;
         this.drawGoalHint();
      }
      // In the level row, offsets 0 and 1 give the attacker and defender counts, 2 to 4 speed and
      // skill, and 5 to 8 the timing values used below.
      this.attackerCount = levelData.data[0 + levelBase];
      this.defenderCount = levelData.data[1 + levelBase];
      this.retargetDelay = levelData.data[5 + levelBase];
      this.playState = 0;
      if (hasKeeper)
      {
         // The keeper is counted as an extra defender, so every loop over the defender range
         // includes index 0.
         ++this.defenderCount;
      }
      // Multiplication binds tighter than shift, so this is (byte * main) shifted left by 8.
      int speedFactor = gameData.data[18] * main << 8;
      this.players = new Opponent[this.defenderCount + this.attackerCount];
      for (int i = 0; i < this.defenderCount + this.attackerCount; ++i)
      {
         // Without a keeper, row 0 of the start table is skipped, so field players use the same
         // rows in both layouts. For example, player 0 then reads row 1.
         startRow = i;
         if (!hasKeeper)
         {
            ++startRow;
         }
         if (this.gameMode == 2)
         {
            startXs[i] = levelData.data[shootingBase + 2 * startRow] << 8;
            startYs[i] = levelData.data[shootingBase + 2 * startRow + 1] << 8;
         }
         else
         {
            startXs[i] = gameData.data[20 + 2 * startRow] << 8;
            startYs[i] = gameData.data[21 + 2 * startRow] << 8;
         }
         this.players[i] = new Opponent(this.playerSheet);
         this.players[i].smart = true;
         this.players[i].waitBase = levelData.data[6 + levelBase];
         this.players[i].waitLength = levelData.data[7 + levelBase];
         this.players[i].stallWait = levelData.data[8 + levelBase];
         this.players[i].state = Opponent.STATE_RUN;
         this.players[i].setTarget(startXs[i], startYs[i], moveTolerance);
         if (i < this.defenderCount)
         {
            this.players[i].role = 0;
            // Defender speed is speedFactor times a level byte over 5, so a byte of 5 matches the
            // attacker speed.
            this.players[i].maxSpeed = speedFactor * levelData.data[2 + levelBase] / 5;
            this.players[i].skill = levelData.data[4 + levelBase];
         }
         else
         {
            this.players[i].role = 1;
            this.players[i].maxSpeed = speedFactor;
            this.players[i].skill = levelData.data[3 + levelBase];
         }
      }
      // The keeper's speed, waitLength and skill, set above as a defender's, are replaced here.
      if (hasKeeper)
      {
         this.keeper = this.players[0];
         this.keeper.role = 2;
         this.keeper.goalkeeper = true;
         this.keeper.waitLength = gameData.data[17];
         this.keeper.skill = levelData.data[4 + levelBase];
         if (this.gameMode == 2)
         {
            this.keeper.maxSpeed = speedFactor * levelData.data[shootingBase + 10] / 5;
         }
         else
         {
            this.keeper.maxSpeed = speedFactor * gameData.data[19] / 5;
         }
      }
      this.ball = new Vehicle(this.ballSheet);
      // The user starts on the first attacker in mode 2 and on the second attacker otherwise,
      // which needs at least two attackers.
      if (this.gameMode == 2)
      {
         this.selectedPlayer = this.players[this.defenderCount];
      }
      else
      {
         this.selectedPlayer = this.players[this.defenderCount + 1];
      }
      this.paused = false;
   }

   /**
    * The result is capped at Integer.MAX_VALUE, so far-apart players compare as maximally distant
    * instead of overflowing.
    */
   public static int distanceSquared(Opponent first, Opponent second)
   {
      return distanceSquaredXY(first.x, first.y, second.x, second.y);
   }

   public static int distanceSquaredXY(int x0, int y0, int x1, int y1)
   {
      int dx = x1 - x0;
      int dy = y1 - y0;
      long dist = (long)dx * dx + (long)dy * dy;
      return (dist > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int)dist;
   }

   /**
    * The upper bound is checked first, so if min exceeds max the result is max for any v above
    * max.
    */
   public static int clamp(int v, int min, int max)
   {
      if (v > max)
      {
         return max;
      }
      if (v < min)
      {
         return min;
      }
      return v;
   }

   /**
    * Returns -1, 0 or 1. passTo uses it to turn a random int into a left or right offset.
    */
   public static int sign(int v)
   {
      if (v > 0)
      {
         return 1;
      }
      if (v < 0)
      {
         return -1;
      }
      return 0;
   }

   /**
    * Pausing records the start time once, and repeated calls change nothing. Resuming moves
    * lastTickMs forward by the pause length, so update's clock leaves the pause out. For example,
    * a 5000 ms pause adds 5000 to lastTickMs.
    */
   public void setPaused(boolean p)
   {
      if (p)
      {
         if (!this.paused)
         {
            this.pauseStartMs = System.currentTimeMillis();
            this.paused = true;
         }
      }
      else if (this.paused)
      {
         long pausedFor = System.currentTimeMillis() - this.pauseStartMs;
         this.lastTickMs += pausedFor;
         this.paused = false;
      }
   }
}
