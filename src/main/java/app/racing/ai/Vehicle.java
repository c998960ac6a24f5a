package app.racing.ai;

import app.soccer.game.MatchCanvas;
import app.sprite.SpriteSheet;
import app.trig.Trig;

import javax.microedition.lcdui.Graphics;

/**
 * A moving object in world coordinates with 8 fractional bits, so x >> 8 gives the pixel position.
 * Motion uses constant deceleration, and height is a separate lift above the ground that rises
 * and falls.
 */
public class Vehicle {
    public static final int PHASE_LOOSE = 0;
    public static final int PHASE_KICKED = 1;
    public static final int PHASE_BOUNCED = 2;
    public static final int PHASE_SPIN = 3;
    public static final int PHASE_HELD = 4;

    public SpriteSheet renderer;
    public int x, y;           // world position
    public int predictedX, predictedY;     // expected stop point
    public int velocityX, velocityY;
    public int accelerationX, accelerationY;
    public int height, verticalSpeed;
    public int speed;
    public int phase;
    public int frames;
    public int ticks;
    public int holder;

    public Vehicle(SpriteSheet r) {
        renderer = r;
    }

    public void render(Graphics g) {
        if (height > 1024) {
            renderer.draw(2, g, (x >> 8) - 2, (y >> 8) - 2);
        }
        int drawY = y - height;
        renderer.draw(frames & 1, g, (x >> 8) - 2, (drawY >> 8) - 2);
    }

    public void predict() {
        predictedX = x;
        predictedY = y;
        if (accelerationX != 0) {
            // This is the stopping distance v²/2a. The deceleration has the opposite sign to the
            // velocity, so subtracting moves the point forward. For example, v=512 and a=-16 gives
            // a shift of 8192. The square overflows int once |v| exceeds about 46340.
            predictedX -= velocityX * velocityX / (2 * accelerationX);
        }
        if (accelerationY != 0) {
            predictedY -= velocityY * velocityY / (2 * accelerationY);
        }
    }

    public void aimAt(int targetX, int targetY, int scatter) {
        launch(Trig.angle(targetX - x, targetY - y), scatter);
    }

    public void launch(int angleDeg, int scatter) {
        if (speed > MatchCanvas.maxKickSpeed) speed = MatchCanvas.maxKickSpeed;
        if (speed < MatchCanvas.minKickSpeed) speed = MatchCanvas.minKickSpeed;
        if (scatter != 100) {
            // When scatter is 100 the shot is exact. Below that, the angle is jittered by up to
            // ±(100-scatter)*0.8 degrees. A scatter above 98 gives a divisor of zero and throws.
            angleDeg += MatchCanvas.random.nextInt() % ((100 - scatter) * 80 / 100);
        }
        int axis = Trig.cos(angleDeg);
        int vert = Trig.sin(angleDeg);
        // Trig values are 16-bit fixed point, so >> 16 scales speed by sin or cos. Deceleration
        // points opposite the heading so that the object slows along its path.
        velocityX = axis * speed >> 16;
        velocityY = vert * speed >> 16;
        accelerationX = -axis * MatchCanvas.friction >> 16;
        accelerationY = -vert * MatchCanvas.friction >> 16;
        // The initial lift is proportional to the clamped speed, and it reaches maxLift at
        // maxKickSpeed.
        verticalSpeed = speed * MatchCanvas.maxLift / MatchCanvas.maxKickSpeed;
        predict();
    }

    public void track(Opponent holder) {
        // Build up speed toward the maximum while the holder charges
        if (holder.state == Opponent.STATE_CHARGE) {
            speed += MatchCanvas.chargeRate * MatchCanvas.maxKickSpeed / 100;
            if (speed >= MatchCanvas.maxKickSpeed) {
                phase = PHASE_KICKED;
            }
        }

        // Redirect along the holder's facing direction
        if (phase == PHASE_KICKED && holder.role == 1) {
            // The fall-through adds 45 once for each case from the matched label to the end. That
            // gives direction 5→45, 1→90, 4→135, 2→180, 6→225, 0→270 and 7→315. Direction 3
            // matches no case and stays at 0. Reordering the cases changes every angle.
            int kickAngle = 0;
            switch (holder.direction) {
                case 7: kickAngle += 45; // fall through
                case 0: kickAngle += 45; // fall through
                case 6: kickAngle += 45; // fall through
                case 2: kickAngle += 45; // fall through
                case 4: kickAngle += 45; // fall through
                case 1: kickAngle += 45; // fall through
                case 5: kickAngle += 45;
            }
            launch(kickAngle, 100);
        }

        step(holder);
    }

    public void step(Opponent holder) {
        if (phase == PHASE_LOOSE) {
            // The bounce is checked before integration so that a reflected position and velocity
            // are used for this tick's move.
            handleWallBounce();
            x += velocityX;
            y += velocityY;
            velocityX += accelerationX;
            velocityY += accelerationY;

            if (verticalSpeed != 0 || height != 0) {
                verticalSpeed -= MatchCanvas.gravity;
                height += verticalSpeed;
                if (height <= 0) {
                    // A fast landing rebounds with two thirds of its speed, reversed. A slower
                    // landing stops the lift altogether.
                    if (verticalSpeed < -(MatchCanvas.maxKickSpeed >> 2)) {
                        verticalSpeed = -2 * verticalSpeed / 3;
                    } else {
                        verticalSpeed = 0;
                    }
                    height = 0;
                }
            }

            // Stop when deceleration exceeds velocity
            if (Math.abs(accelerationX) > Math.abs(velocityX)) {
                velocityX = 0;
                accelerationX = 0;
            }
            if (Math.abs(accelerationY) > Math.abs(velocityY)) {
                velocityY = 0;
                accelerationY = 0;
            }

            // The animation only advances while the object moves. render uses frames & 1 to
            // alternate the sprite.
            if (velocityX != 0 || velocityY != 0) frames++;
            ticks++;
        } else if (phase == PHASE_HELD) {
            // Stick to the holder, offset toward its facing direction
            x = holder.x;
            y = holder.y;
            switch (holder.direction) {
                case 0: y -= MatchCanvas.gapRadius / 2; break;
                case 1: y += MatchCanvas.gapRadius / 2; break;
                case 2: x -= MatchCanvas.gapRadius / 2; break;
                case 3: x += MatchCanvas.gapRadius / 2; break;
                case 4: x -= MatchCanvas.gapRadius / 2; y += MatchCanvas.gapRadius / 2; break;
                case 5: x += MatchCanvas.gapRadius / 2; y += MatchCanvas.gapRadius / 2; break;
                case 6: x -= MatchCanvas.gapRadius / 2; y -= MatchCanvas.gapRadius / 2; break;
                case 7: x += MatchCanvas.gapRadius / 2; y -= MatchCanvas.gapRadius / 2; break;
            }
        }
    }

    public void handleWallBounce() {
        // Already past the goal line while a goal is present: no bounces
        if (MatchCanvas.hasKeeper && y < MatchCanvas.BOX_DEPTH) { return; }

        boolean bounced = false;
        // Reflect off the field edges
        if (velocityX > 0 && x + velocityX + MatchCanvas.ballSize / 2 > MatchCanvas.PITCH_FULL) {
            // Mirror about the far wall: 2*PITCH_FULL minus x, less the half-width margin on each
            // side.
            x = 65536 - x - MatchCanvas.ballSize;
            velocityX = -velocityX;
            accelerationX = -accelerationX;
            bounced = true;
        } else if (velocityX < 0 && x + velocityX - MatchCanvas.ballSize / 2 < 0) {
            x = 0 - x + MatchCanvas.ballSize;
            velocityX = -velocityX;
            accelerationX = -accelerationX;
            bounced = true;
        }
        if (velocityY > 0 && y + velocityY + MatchCanvas.ballSize / 2 > MatchCanvas.PITCH_FULL) {
            y = 65536 - y - MatchCanvas.ballSize;
            velocityY = -velocityY;
            accelerationY = -accelerationY;
            bounced = true;
        } else if (velocityY < 0 && y + velocityY - MatchCanvas.ballSize / 2 < MatchCanvas.BOX_DEPTH) {
            // Bounce unless heading into the goal mouth below the height limit
            if (!MatchCanvas.hasKeeper || x <= MatchCanvas.LEFT_LANE_MIN || x >= MatchCanvas.RIGHT_LANE_MAX || height >= MatchCanvas.crossbarHeight) {
                y = 7168 - y + MatchCanvas.ballSize;
                velocityY = -velocityY;
                accelerationY = -accelerationY;
                bounced = true;
            }
        }

        if (bounced) {
            phase = PHASE_BOUNCED;
            predict();
        }
    }
}
