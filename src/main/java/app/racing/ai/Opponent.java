/*
 * Models one on-pitch actor whose position and speeds are fixed point, shifted right by 8 for
 * drawing. act is the per-tick update: it turns keypad input into a heading for the selected
 * actor, moves actors in the run and chase states, re-aims through setTarget, clamps to the field
 * or keeper box, and counts down waitTimer to release timed states. setTarget and predictTo turn a
 * target point into deltaX/deltaY and a facing from chooseDirection. kickTo, dribbleTo and pursue
 * give the Vehicle a speed and aim and return the actor to STATE_IDLE. react sets the blocked flag
 * that act clears and draw reads.
 */
package app.racing.ai;

import app.soccer.game.MatchCanvas;
import app.sprite.SpriteSheet;
import app.trig.IntSqrt;
import app.trig.Trig;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Both AI-controlled and human-controlled actors. The state, role and direction codes drive
 * movement. role is 0 for a defender, 1 for an attacker and 2 for the goalkeeper. direction
 * indexes the 8 compass headings used by act and chooseDirection.
 */
public class Opponent {
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUN = 1;
    public static final int STATE_HOLD = 2;
    public static final int STATE_CHARGE = 3;
    public static final int STATE_CHASE = 4;
    public static final int STATE_WAIT_CHASE = 5;
    public static final int STATE_WIND_UP = 6;
    public static final int STATE_WAIT_DRIBBLE = 7;
    public static final int STATE_WAIT_RUN = 8;
    public static final int STATE_SWITCH_POST = 9;

    public static final int MODE_SOLO = 0;
    public static final int MODE_PACK = 1;
    public static final int MODE_CHASE = 2;
    public static final int MODE_BLOCK = 3;
    public static final int MODE_WEAVE = 4;
    public static final int MODE_FLEE = 5;
    public static final int MODE_PARK = 6;
    public static final int MODE_SPIN = 7;

    public static final int LEVEL_EASY = 0;
    public static final int LEVEL_MEDIUM = 1;
    public static final int LEVEL_HARD = 2;

    public SpriteSheet renderer;
    public int state;
    public int x, y;
    public int targetX, targetY;
    public int deltaX, deltaY;
    public int maxSpeed;
    public int direction;
    public int tolerance;
    public int skill;
    public int frame;
    public int role;
    public int moveCount;
    public boolean blocked;
    public boolean smart;
    public boolean goalkeeper;
    public boolean selected;
    public int retargetDelay;
    public int waitTimer;
    public int waitBase;
    public int waitLength;
    public int stallWait;

    /**
     * The start position converts to pixel (63, 20) after the shift by 8 in draw, and direction 1
     * is the south heading in chooseDirection.
     */
    public Opponent(SpriteSheet r) {
        renderer = r;
        x = 16256;
        y = 5120;
        direction = 1;
    }

    /**
     * Sprite index: goalkeepers use 32 to 34 by blocked and the sign of deltaX, and others use two
     * frames per direction, so direction 5 with moveCount 3 gives 11, or 27 when role is 0.
     */
    public void draw(Graphics g) {
        int offset = 0;
        if (goalkeeper) {
            if (blocked && deltaX < 0) {
                offset = 34;
            } else if (blocked && deltaX > 0) {
                offset = 33;
            } else {
                offset = 32;
            }
        } else {
            // Two frames per direction are chosen by the move parity. A further 16 offsets select
            // the alternate sheet when role is 0.
            offset = (direction << 1) + (moveCount & 1);
            if (role == 0) {
                offset += 16;
            }
        }
        int drawX = x >> 8;
        int drawY = y >> 8;
        // The short-circuit means frame only advances while selected and holding or charging, so
        // the marker (sprite 35, 21 pixels higher) blinks five draws on and five off.
        if (selected && !((state == STATE_HOLD || state == STATE_CHARGE) && ++frame / 5 % 2 != 0)) {
            renderer.draw(35, g, drawX - 5, drawY - 18 - 21);
        }
        renderer.draw(offset, g, drawX - 5, drawY - 18);
    }

    /**
     * blocked is only ever set here; act clears it for goalkeepers.
     */
    public void react(Vehicle v) {
        if (v.velocityY < 0) {
            // Extrapolate the straight path to the line y = BOX_DEPTH. velocityY is negative here,
            // so the division is never by zero.
            int adj = (MatchCanvas.BOX_DEPTH - v.y) * v.velocityX / v.velocityY;
            // Example: a vehicle 6000 units past the line with velocity (300, -600) gives adj =
            // -6000 * 300 / -600 = 3000, so it crosses at v.x + 3000.
            int x2 = v.x + adj;
            if (x2 > MatchCanvas.LEFT_LANE_MIN && x2 < MatchCanvas.RIGHT_LANE_MAX
                    && Math.abs(x - x2) > 5504
                    && v.predictedY < MatchCanvas.BOX_DEPTH) {
                blocked = true;
            }
        }
    }

    /**
     * Returns false when another actor is no farther away than the target and within 25 degrees of
     * its bearing; an empty array gives true.
     */
    public boolean isOpenFor(Opponent target, Opponent[] others) {
        int tx = target.x;
        int ty = target.y;
        int dx = tx - x;
        int dy = ty - y;
        int targetAngle = Trig.angle(dx, dy);
        int distSq = dx * dx + dy * dy;
        boolean clear = true;
        for (int i = 0; i < others.length; i++) {
            int ox = others[i].x - x;
            int oy = others[i].y - y;
            // The offset test skips the target itself, and also any actor standing exactly on the
            // target's position.
            if (others[i] != this && (dx != ox || dy != oy)
                    && ox * ox + oy * oy <= distSq) {
                // An obstacle closer than the target — check if it's in the way
                int angleDiff = Math.abs(targetAngle - Trig.angle(ox, oy));
                // The difference is folded so bearings 350 and 10 count as 20 degrees apart.
                if (angleDiff > 180) {
                    angleDiff = 360 - angleDiff;
                }
                if (angleDiff < 25) {
                    clear = false;
                    break;
                }
            }
        }
        return clear;
    }

    public void dribbleTo(int tx, int ty, Vehicle v) {
        int dx = tx - x;
        int dy = ty - y;
        // Within openRange the shot uses a tight spread of 95 instead of this actor's own spread.
        if (dx * dx + dy * dy < MatchCanvas.openRange * MatchCanvas.openRange) {
            kickTo(tx, ty, v, 95);
        } else {
            kickTo(tx, ty, v, skill);
        }
    }

    public void pursue(int tx, int ty, Vehicle v) {
        // Same as dribbleTo beyond openRange, always using this actor's own spread.
        kickTo(tx, ty, v, skill);
    }

    /**
     * spread works as a percent accuracy where 100 adds no random change, both here and in
     * Vehicle.launch. Actors that are not smart only aim, leaving ball.speed as it was.
     */
    public void kickTo(int tx, int ty, Vehicle ball, int spread) {
        if (smart) {
            if (goalkeeper && spread != 100) {
                // Speed is drawn from half of maxKickSpeed up to just under maxKickSpeed. The
                // direction is near 90, jittered by the modulo of a signed random value.
                ball.speed = MatchCanvas.maxKickSpeed / 2 + (MatchCanvas.random.nextInt() >>> 1) % MatchCanvas.maxKickSpeed / 2;
                ball.launch(MatchCanvas.random.nextInt() % MatchCanvas.keeperKickSpread + 90, 100);
            } else {
                chooseDirection(tx, ty);
                // long arithmetic keeps the squared fixed-point distances from overflowing int.
                long dx = tx - x;
                long dy = ty - y;
                int dist = IntSqrt.sqrt(dx * dx + dy * dy);
                // Vehicle.launch decelerates by friction, so from v² = 2ad this speed stops the
                // ball at the target: friction 8 and dist 10000 give sqrt(160000) = 400.
                ball.speed = IntSqrt.sqrt(2 * MatchCanvas.friction * dist);
                if (spread != 100) {
                    // With spread 80 and speed 400 the modulus is 80, so the speed changes by -79
                    // to 79.
                    ball.speed += MatchCanvas.random.nextInt() % (ball.speed * (100 - spread) / 100);
                }
                ball.aimAt(tx, ty, spread);
            }
        } else {
            ball.aimAt(tx, ty, spread);
        }
        // After a shot this actor returns to neutral. The ball's tick count restarts and it is
        // marked as kicked.
        state = STATE_IDLE;
        ball.ticks = 0;
        ball.phase = Vehicle.PHASE_KICKED;
    }

    public void act(int key, Vehicle v) {
        if (selected) {
            // Keypad 2 and 8 give north and south, 4 and 6 west and east, and 1, 3, 7, 9 the
            // diagonals; other keys keep the current direction.
            switch (key) {
                case Canvas.KEY_NUM1:
                    direction = 6;
                    break;
                case Canvas.KEY_NUM2:
                    direction = 0;
                    break;
                case Canvas.KEY_NUM3:
                    direction = 7;
                    break;
                case Canvas.KEY_NUM4:
                    direction = 2;
                    break;
                case Canvas.KEY_NUM6:
                    direction = 3;
                    break;
                case Canvas.KEY_NUM7:
                    direction = 4;
                    break;
                case Canvas.KEY_NUM8:
                    direction = 1;
                    break;
                case Canvas.KEY_NUM9:
                    direction = 5;
                    break;
            }

            // Deltas are rebuilt every tick for the selected actor even without a key. Diagonals
            // use 5/7, close to 1/√2, so maxSpeed 70 gives 50 per axis and about 71 overall.
            deltaX = 0;
            deltaY = 0;
            switch (direction) {
                case 0: deltaY = -maxSpeed; break;
                case 1: deltaY = maxSpeed; break;
                case 2: deltaX = -maxSpeed; break;
                case 3: deltaX = maxSpeed; break;
                case 4:
                    deltaY = maxSpeed * 5 / 7;
                    deltaX = -maxSpeed * 5 / 7;
                    break;
                case 5:
                    deltaY = maxSpeed * 5 / 7;
                    deltaX = maxSpeed * 5 / 7;
                    break;
                case 6:
                    deltaY = -maxSpeed * 5 / 7;
                    deltaX = -maxSpeed * 5 / 7;
                    break;
                case 7:
                    deltaY = -maxSpeed * 5 / 7;
                    deltaX = maxSpeed * 5 / 7;
                    break;
            }
        }

        if (state == STATE_RUN || state == STATE_CHASE || state == STATE_SWITCH_POST) {
            // Only attackers and smart actors change position; moveCount feeds the frame parity in
            // draw.
            if (role == 1 || smart) {
                x += deltaX;
                y += deltaY;
                moveCount++;
            }

            if (smart) {
                // Reaching the target only ends plain movement. STATE_CHASE and STATE_SWITCH_POST
                // keep going.
                if (Math.abs(targetX - x) <= tolerance && Math.abs(targetY - y) <= tolerance
                        && state != STATE_CHASE && state != STATE_SWITCH_POST) {
                    state = STATE_IDLE;
                }
                if (waitTimer == 0 && state != STATE_SWITCH_POST) {
                    if (state == STATE_CHASE) {
                        targetX = v.x;
                        targetY = v.y;
                    }
                    // The heading is re-aimed every tick while no wait is pending. In STATE_CHASE
                    // the target follows the ball.
                    setTarget(targetX, targetY, 0);
                }
            }
        }

        // An idle smart defender starts a run with chance 1 in 32 per tick, heading r percent of
        // the way to its target: dx 1000 and r 40 give an intermediate x 400 ahead. In every other
        // case it faces the ball when v is given.
        if (role == 0 && state == STATE_IDLE) {
            if (smart && (MatchCanvas.random.nextInt() & 31) == 1) {
                int dx = targetX - x;
                int dy = targetY - y;
                if (Math.abs(dx) > tolerance || Math.abs(dy) > tolerance) {
                    int r = (MatchCanvas.random.nextInt() >>> 1) % 100;
                    int intermediateX = x + r * dx / 100;
                    int intermediateY = y + r * dy / 100;
                    state = STATE_RUN;
                    setTarget(intermediateX, intermediateY, MatchCanvas.moveTolerance);
                }
            } else if (v != null) {
                chooseDirection(v.x, v.y);
            }
        }

        if (goalkeeper) {
            // The block flag clears once the ball is held or moving toward positive y.
            if (v.phase == Vehicle.PHASE_HELD || v.velocityY > 0) {
                blocked = false;
                if (state == STATE_RUN) {
                    state = STATE_IDLE;
                }
            }
            x = MatchCanvas.clamp(x, MatchCanvas.keeperMinX, MatchCanvas.keeperMaxX);
            y = MatchCanvas.clamp(y, MatchCanvas.keeperMinY, MatchCanvas.keeperMaxY);
            // At the keeperMinY edge the horizontal speed is reset to maxSpeed times
            // MatchCanvas.sign(deltaX).
            if (y == MatchCanvas.keeperMinY) {
                deltaX = MatchCanvas.sign(deltaX) * maxSpeed;
            }
        } else {
            x = MatchCanvas.clamp(x, MatchCanvas.fieldMinX, MatchCanvas.fieldMaxX);
            y = MatchCanvas.clamp(y, MatchCanvas.fieldMinY, MatchCanvas.fieldMaxY);
        }

        // The countdown runs before the check, so a timed state is released on the same tick the
        // timer reaches zero.
        if (waitTimer > 0) {
            waitTimer--;
        }
        if (waitTimer == 0) {
            // Timed states advance when the wait runs out: STATE_WAIT_CHASE becomes STATE_CHASE and
            // STATE_WAIT_RUN becomes STATE_RUN.
            if (state == STATE_WAIT_CHASE) state = STATE_CHASE;
            if (state == STATE_WAIT_RUN) state = STATE_RUN;
        }
    }

    /**
     * distance is shifted by 8 before multiplying and the product by 8 after, 16 bits in all as in
     * setTarget, and the early shift keeps the product small.
     */
    public void predictTo(int direction, int distance) {
        setTarget(x + ((distance >> 8) * Trig.cos(direction) >> 8),
                y + ((distance >> 8) * Trig.sin(direction) >> 8), 0);
    }

    public void setTarget(int tx, int ty, int tol) {
        // Defenders and goalkeepers that are not smart ignore new targets entirely, keeping their
        // old target and speed.
        if (role == 1 || ((role == 0 || role == 2) && smart)) {
            // A tol of 0 keeps the previous tolerance, so act's re-aiming leaves it as set.
            if (tol != 0) {
                tolerance = tol;
            }
            chooseDirection(tx, ty);
            // The heading uses the unclamped point, while the stored target is clamped below, so
            // act's arrival test checks against the point on the field or keeper box edge.
            int targetDir = Trig.angle(tx - x, ty - y);
            deltaX = Trig.cos(targetDir) * maxSpeed >> 16;
            deltaY = Trig.sin(targetDir) * maxSpeed >> 16;
            if (state == STATE_RUN) {
                // A wait is restarted only in STATE_RUN, which throttles re-aiming in act.
                waitTimer = retargetDelay;
            }
            if (goalkeeper) {
                targetX = MatchCanvas.clamp(tx, MatchCanvas.keeperMinX, MatchCanvas.keeperMaxX);
                targetY = MatchCanvas.clamp(ty, MatchCanvas.keeperMinY, MatchCanvas.keeperMaxY);
            } else {
                targetX = MatchCanvas.clamp(tx, MatchCanvas.fieldMinX, MatchCanvas.fieldMaxX);
                targetY = MatchCanvas.clamp(ty, MatchCanvas.fieldMinY, MatchCanvas.fieldMaxY);
            }
        }
    }

    /**
     * Goalkeepers keep their direction. Others get one of eight 45-degree sectors with 0 degrees
     * east and 90 south: 22 gives east, 23 southeast and 100 south.
     */
    public void chooseDirection(int tx, int ty) {
        if (goalkeeper) {
            return;
        }
        int angle = Trig.angle(tx - x, ty - y);
        if (angle < 23) {
            direction = 3;        // East
        } else if (angle < 67) {
            direction = 5;        // Southeast
        } else if (angle < 113) {
            direction = 1;        // South
        } else if (angle < 157) {
            direction = 4;        // Southwest
        } else if (angle < 203) {
            direction = 2;        // West
        } else if (angle < 247) {
            direction = 6;        // Northwest
        } else if (angle < 293) {
            direction = 0;        // North
        } else if (angle < 337) {
            direction = 7;        // Northeast
        } else {
            direction = 3;        // East wrap
        }
    }
}
