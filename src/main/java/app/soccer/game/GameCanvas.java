package app.soccer.game;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.racing.ai.Opponent;
import app.racing.ai.Vehicle;
import app.sound.SoundPlayer;
import app.sprite.SpriteSheet;
import app.sprite.TimedCanvas;

public class GameCanvas extends TimedCanvas {
    
    // timer lengths, in ticks
    protected static final int SHORT_TIMER = 20;
    protected static final int LONG_TIMER = 30;
    
    // various software states
    protected static final int STATE_INTRO = 0;
    protected static final int STATE_LOADING = 1;
    
    protected static final String CONGRATS_MSG = "Congratulations!";
    protected static final String TIME_UP_MSG = "Time up";
    protected static final String GOAL_MSG = "Goal!";
    
    protected static final int SCORE_LIMIT = 100;
    
    protected static final byte SOUND_CLICK = 0;
    protected static final byte SOUND_KICK = 1;
    protected static final byte SOUND_WHISTLE = 2;
    protected static final byte SOUND_CROWD = 3;
    protected static final byte SOUND_GOAL = 4;
    protected static final byte SOUND_TIMEUP = 5;
    
    // various possible game states
    protected static final int STATE_MENU = 1;
    protected static final int STATE_KICKOFF = 2;
    protected static final int STATE_HALFTIME = 3;
    protected static final int STATE_RUNNING = 4;
    protected static final int STATE_SCORED = 5;
    protected static final int STATE_FULLTIME = 6;

    // our main wrapper
    protected SoccerMidlet menuMidlet;

    // sprite sheet, for splash screen image
    protected SpriteSheet splashImage;
    // current splash frame
    protected int splashFrameIndex;

    // the core match processing and display logic
    protected MatchCanvas matchEngine;
    
    protected int matchMode;
    protected int matchLevel;
    
    protected int difficulty;
    
    protected int stateTimer;
    protected int timeBonus;

    // our main utility, the sound player
    protected SoundPlayer soundPlayer;
    
    // last key pressed during play, passed to the match engine
    private int lastKeyCode;
    
    protected int gameState;
    
    /**
     * Canvas constructor.
     * - set up the splash screen state
     * - load the sound data
     * - load the splash screen image
     */
    public GameCanvas(SoccerMidlet soccerGameMidlet) {
        // remember wrapper
        menuMidlet = soccerGameMidlet;

        // set game state to intro
        gameState = STATE_LOADING;
        
        // set the splash screen timer
        stateTimer = SHORT_TIMER;
        
        // initialise the splash screen to second image
        splashFrameIndex = 1;

        // instantiate sound player
        soundPlayer = new SoundPlayer("/data/sound_data.dat");

        // setup the required splash canvas, never used after setup anyway
        try {
            splashImage = new SpriteSheet(Image.createImage("/res/SplashSoccer.png"), 1, 2, false);
        } catch (IOException ioException) {
            // splash not loaded
        }    
    }
    
    /**
     * Start a match - include each relevant level detail
     */
    protected void startMatch(int mode, int level, int difficulty) {
        
        matchMode = mode;
        matchLevel = level;
        this.difficulty = difficulty;

        // reset the time bonus
        timeBonus = 0;

        // show the mode name at the first level, otherwise the level name
        if (level % 6 == 0 || matchMode == 4) {
            gameState = STATE_KICKOFF;
        } else {
            gameState = STATE_HALFTIME;
        }

        // make sure this is reset
        stateTimer = LONG_TIMER;
        
        if (matchEngine == null) {
            
            // create a new MatchCanvas instance
            matchEngine = new MatchCanvas();
        }
        
        // set up the match engine for the requested mode and level
        matchEngine.startMatch(matchMode, (mode != 4) ? 0 : menuMidlet.matchLength, level % 6, difficulty);
    }
    
    /**
     * The canvas timer
     */
    public void run() {
        
        // decrement, NOT needed for the main game loop, mainly to pace the various game states
        stateTimer--;
        
        // timed repaint for main states
        if (stateTimer == 29 || stateTimer == 19 || gameState == STATE_RUNNING) {
            repaint();
        }
        
        // various timers and state changes
        if (gameState == STATE_LOADING && stateTimer == 0) {
            // which flash loop?
            if (splashFrameIndex != 0) {
                splashFrameIndex = 0;
                
                // show the other splash frame for another period
                gameState = STATE_LOADING;
                stateTimer = SHORT_TIMER;
            } else {
                // display select mode list!
                menuMidlet.showScreen(menuMidlet.buildSelectModeList());
            }
            
        } else if (gameState == STATE_KICKOFF && stateTimer == 0) {
            
            if (matchMode != 4) {
                gameState = STATE_HALFTIME;
            } else {
                // initiate timer
                gameState = STATE_RUNNING;
            }
            
            stateTimer = LONG_TIMER;
            
            if (menuMidlet.soundsOn == SoccerMidlet.SOUND_ON_VALUE) {
                soundPlayer.play(SOUND_CLICK);
            }
            
        } else if ((gameState == STATE_HALFTIME || gameState == STATE_SCORED) && stateTimer == 0) {
            
            // state is to resume running, such that the matchEngine detects a running state
            gameState = STATE_RUNNING;
        
        } else if (gameState == STATE_FULLTIME && stateTimer == LONG_TIMER - 1) {
            
            // check status, such that we're able to play an appropriate sound and keep the
            // time for the user.
            if (matchMode == 4) {
                if (menuMidlet.soundsOn == SoccerMidlet.SOUND_ON_VALUE) {
                    // play cheering or so, depending, but only once
                    if (matchEngine.homeScore > matchEngine.awayScore) {
                        soundPlayer.play(SOUND_CROWD);
                    } else if (matchEngine.homeScore < matchEngine.awayScore) {
                        soundPlayer.play(SOUND_TIMEUP);
                    }
                }
            } else {
                // tally up total score for the mode
                if (matchEngine.timeLeft > 0) {
                    // Time left is in milliseconds, so 12500 adds 12 to the score.
                    timeBonus = (int) (matchEngine.timeLeft / 1000L);
                    
                    // add both to the score and progress!
                    menuMidlet.score += timeBonus;
                   
                    // all levels done, record the score
                    if (++(menuMidlet.mode) == 24) {
                        menuMidlet.insertScore();
                    }
                    
                    // save the progress
                    menuMidlet.saveSettings(menuMidlet.matchLength, (byte) difficulty);
                    
                    if (menuMidlet.soundsOn == SoccerMidlet.SOUND_ON_VALUE) {
                        // play cheering
                        soundPlayer.play(SOUND_CROWD);
                    }
                } else {
                    if (menuMidlet.soundsOn == SoccerMidlet.SOUND_ON_VALUE) {
                        // play timeup 
                        soundPlayer.play(SOUND_TIMEUP);
                    }
                }
            }
            
        } else if (gameState == STATE_FULLTIME && stateTimer == 0 
                && matchMode != 4) {
            
            if (menuMidlet.mode == 24) {
                // got to show menu
                menuMidlet.showScreen(menuMidlet.buildSkillSchoolList());
            } else {
                // next mode
                startMatch(menuMidlet.mode / 6, menuMidlet.mode, menuMidlet.level);
            }

        } else if (gameState == STATE_RUNNING) {
            
            if (matchEngine.playState == 3) {
                // restart the match
                startMatch(matchMode, matchLevel, difficulty);
            }
        }
        
        // main games routines are here!
        if (gameState == STATE_RUNNING) {
            // update matchEngine
            matchEngine.update(lastKeyCode);
            
            if (matchEngine.handoffDone) {
                if (menuMidlet.soundsOn == SoccerMidlet.SOUND_ON_VALUE) {
                    // play whistle
                    soundPlayer.play(SOUND_WHISTLE);
                }
                
                matchEngine.handoffDone = false;
            }
            
            // detect end of time or the practice target being reached
            if (matchEngine.timeLeft <= 0 
                    || (matchEngine.gameMode == 3 && matchEngine.homeScore == matchEngine.goalTarget)
                    || (matchEngine.gameMode == 0 && matchEngine.homeStreak == matchEngine.passTarget)
                    || (matchEngine.gameMode == 1 && matchEngine.homeStreak == matchEngine.passTarget)
                    || (matchEngine.gameMode == 2 && matchEngine.homeScore == matchEngine.goalTarget)) {
                
                // enter full time state
                gameState = STATE_FULLTIME;
                
                // When match practice runs out of time, the kick sound plays.
                if (matchEngine.timeLeft <= 0 && matchEngine.gameMode == 3) {
                    if (menuMidlet.soundsOn == SoccerMidlet.SOUND_ON_VALUE) {
                        soundPlayer.play(SOUND_KICK);
                    }
                }
            } else if (matchEngine.playState == 2) {
                // enter goal state
                gameState = STATE_SCORED;
                
                if (menuMidlet.soundsOn == SoccerMidlet.SOUND_ON_VALUE) {
                    // play goal sound
                    soundPlayer.play(SOUND_GOAL);
                }
            }
            
            // Keeping the timer at LONG_TIMER while running means that, on entry to full time, the
            // next tick lands on LONG_TIMER - 1.
            stateTimer = LONG_TIMER;
        }
        
    }
    
    /**
     * All game, intro, and other activity is painted here
     */
    public void paint(Graphics graphics) {
        
        if (gameState == STATE_LOADING) { //  intro rendering
            // wash screen
            graphics.setColor(0x000000);
            
            // The fill and centring assume a 128 by 128 pixel screen.
            graphics.fillRect(0, 0, 129, 129);
            
            splashImage.draw(splashFrameIndex, graphics, (128 - splashImage.frameWidth) / 2, (128 - splashImage.frameHeight) / 2);
        } else { 
            // there should always be a match engine in place!
            if (matchEngine != null) {
                // draw match
                matchEngine.paint(graphics);
                
                if (gameState == STATE_KICKOFF) {
                    
                    // display messages
                    showMessage(graphics, 5, 0, 0, SoccerMidlet.PRACTICE_MODES[matchMode], LONG_TIMER, false);
                    
                } else if (gameState == STATE_HALFTIME) {
                    
                    // display messages
                    showMessage(graphics, 5, 0, 0, SoccerMidlet.LEVEL_NAMES[matchLevel % 6], LONG_TIMER, false);
                    
                } else if (gameState == STATE_FULLTIME) {
                    if (matchEngine.timeLeft <= 0 && (matchMode != 4 ||
                            matchEngine.homeScore <= matchEngine.awayScore)) {
                        
                        if (matchMode == 4) {
                            showMessage(graphics, 5, 0, 0, TIME_UP_MSG, Integer.MAX_VALUE, false);
                        } else {
                            // return to the menu
                            menuMidlet.commandAction(okCommand, this);
                        }

                    } else {
                        // display messages
                        showMessage(graphics, 5, 0, 0, CONGRATS_MSG, LONG_TIMER, false);
                    }
                } else if (matchEngine.playState == 2) {
                    // display messages
                    showMessage(graphics, 5, 0, 0, GOAL_MSG, LONG_TIMER, false);
                }
            }
        }
    }
    
    /**
     * Handles direction keys during play and the menu keys otherwise.
     * 
     * @param keyCode the key code returned.
     */
    protected void keyPressed(int keyCode) {

        if (gameState == STATE_RUNNING) {
            
            lastKeyCode = keyCode;
            
            switch (keyCode) {
                case Canvas.KEY_NUM1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM3:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM7:
                case Canvas.KEY_NUM8:
                case Canvas.KEY_NUM9:
        
                    // track the press state of the direction key
                    if (matchEngine.selectedPlayer.state == Opponent.STATE_IDLE) {
                        matchEngine.selectedPlayer.state = Opponent.STATE_RUN;
                    } else if (matchEngine.selectedPlayer.state == Opponent.STATE_HOLD) {
                        matchEngine.selectedPlayer.state = Opponent.STATE_CHARGE;
                    }
                    break;
                    
                // soft key, back to menu
                case -7 : {
                        menuMidlet.commandAction(menuMidlet.backCommand, this);
                    }
                    break;
                    
                // zero key acts as back on some devices
                case Canvas.KEY_NUM0 : {
                    // Zero works as back only for platform types 1 and 2; startup assigns only 0,
                    // 2 or 3.
                    if (SoccerMidlet.platformType != 1
                        && SoccerMidlet.platformType != 2) {
                        break;
                    }
                    
                    menuMidlet.commandAction(menuMidlet.backCommand, this);
                }
                break;
                
                default:
            }
        } else {
            if (gameState != STATE_LOADING) {

                switch (keyCode) {

                    // -6 is the key code handled here as the left soft key; it sends the screen
                    // command, which resumes play or goes to the next menu.
                    case -6: {
                        menuMidlet.commandAction(okCommand, this);
                        break;
                    }

                    case -7: {
                        menuMidlet.commandAction(menuMidlet.backCommand, this);
                        break;
                    }

                    case Canvas.KEY_NUM0: {
                        // zero key acts as back on some devices
                        if (SoccerMidlet.platformType != 1
                                && SoccerMidlet.platformType != 2) {
                            break;
                        }

                        menuMidlet.commandAction(menuMidlet.backCommand, this);
                    }

                    break;
                }
            }
        }
    }

    /**
     * On release of a key during play, update the key state or
     * signal the match engine to release the held kick.
     * 
     * @param keyCode
     */
    protected void keyReleased(int keyCode) {
        if (gameState == STATE_RUNNING) {
            if (matchEngine.selectedPlayer.state == Opponent.STATE_RUN) {
                matchEngine.selectedPlayer.state = Opponent.STATE_IDLE;
            }

            // on release after a hold, flag the kick
            if (matchEngine.selectedPlayer.state == Opponent.STATE_CHARGE) {
                matchEngine.ball.phase = Vehicle.PHASE_KICKED;
            }
        }
    }
    
    /**
     * The canvas is to be made visible - take the match engine out of pause
     */
    public void start() {
        // The match engine exists only once a match has started, so start and stop can run before
        // one exists.
        if (matchEngine != null) {
            matchEngine.setPaused(false);
        }
        
        // call super
        super.start();
    }
    
    /**
     * The canvas is to be hidden - pause the match engine
     */
    public void stop() {
        if (matchEngine != null) {
            matchEngine.setPaused(true);
        }
        // call super
        super.stop();
    }
    
    public static void logEvent(String event) {
    }
}
