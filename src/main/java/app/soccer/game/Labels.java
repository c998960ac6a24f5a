/*
 * Holds the game's user-facing text as public string constants: title, mode and practice names,
 * menu entries, difficulty and level names, messages and the instructions. Many values repeat
 * strings that SoccerMidlet and GameCanvas declare for themselves, so a wording change has to be
 * made in each place to keep the texts the same.
 */
package app.soccer.game;

public class Labels {

    public static final String GAME_TITLE = "Mobile 3 on 3 Soccer";
    
    public static final String MINI_MATCH_MODE = "Mini Match";
    public static final String SKILL_SCHOOL_MODE = "Skill School";
    
    /**
     * These names match entries of SoccerMidlet.PRACTICE_MODES, where Shooting Practice is at
     * index 2 and Match Practice at index 3; that index is the match mode number.
     */
    public static final String PASSING_PRACTICE =  "Passing Practice";
    public static final String POSITION_PRACTICE =  "Position Practice";
    public static final String MATCH_PRACTICE =  "Match Practice";
    
    public static final String CONTINUE_GAME = "Continue";
    public static final String NEW_GAME_LABEL = "New Game";
    public static final String OPTIONS_LABEL = "Options";
    public static final String HIGH_SCORES_LABEL = "High Scores";
    public static final String INSTRUCTIONS_LABEL = "Instructions";
    
    public static final String LEVEL_LABEL = "Level";

    /**
     * The order Easy to Expert matches SoccerMidlet.DIFFICULTIES, whose index 0 to 3 is the stored
     * level and the DIFFICULTY_* values.
     */
    public static final String DIFFICULTY_EASY_LABEL = "Easy";
    public static final String DIFFICULTY_MEDIUM_LABEL = "Medium";
    public static final String DIFFICULTY_HARD_LABEL = "Hard";
    public static final String DIFFICULTY_EXPERT_LABEL = "Expert";
    
    public static final String NEW_HIGH_SCORE_MSG = "New High Score!";
    
    /**
     * Same text as SoccerMidlet.INSTRUCTIONS_TEXT; its CR LF breaks become a space plus LF there
     * on every platform type other than 0.
     */
    public static final String INSTRUCTIONS_TEXT_LABEL = "Press 1-9 to run in eight directions. "
        + "When you have the ball press 1-9 to pass or shoot. "
        + "Hold down the key for a more powerful kick.\r\n"
        + "Skill School - learn the vital skills you'll need in the mini-match.\r\n"
        + "Passing - Make a number of tricky passes. \r\n"
        + "Positioning - Get into a good position to receive the pass.\r\n"
        + "Shooting - Beat the defenders and score.\r\n"
        + "Practice match - Use all the skills you've learnt to try to score "
        + "a preset number of goals. You must pass the ball three times "
        + "within your team before you may shoot. \r\n"
        + "Mini-Match - Play a full match against the other team.";
    
    /**
     * Same text as the message GameCanvas shows while the match engine reports a goal.
     */
    public static final String GOAL_MSG = "Goal!";
    public static final String MATCH_LENGTH_LABEL = "Match Length";
    /**
     * List position 0, 1 or 2 of these lengths is what SoccerMidlet stores as matchLength.
     */
    public static final String MINS_2_LABEL = "2 mins";
    public static final String MINS_4_LABEL = "4 mins";
    public static final String MINS_6_LABEL = "6 mins";
  
    /**
     * Same text GameCanvas shows at full time when the target was reached or the mini match was
     * won.
     */
    public static final String CONGRATULATIONS_MSG = "Congratulations!";
    public static final String NEXT_LABEL = "Next";
    
    public static final String OUT_OF_TIME_MSG = "Out of Time!";
    
    /**
     * Same names as SoccerMidlet.LEVEL_NAMES, which GameCanvas picks by matchLevel % 6.
     */
    public static final String LEVEL_1_LABEL = "Level 1";
    public static final String LEVEL_2_LABEL = "Level 2";
    public static final String LEVEL_3_LABEL = "Level 3";
    public static final String LEVEL_4_LABEL = "Level 4";
    public static final String LEVEL_5_LABEL = "Level 5";
    public static final String LEVEL_6_LABEL = "Level 6";
    
    public static final String GAME_OVER_MSG = "Game Over";
    
    public static final String OK_LABEL = "OK";
    public static final String BACK_LABEL = "Back";
    public static final String EXIT_LABEL = "Exit";    
    public static final String PAUSE_LABEL = "Pause";
    
    /**
     * SoccerMidlet's settings list shows the "On" text while the stored lights byte holds its off
     * value.
     */
    public static final String LIGHTS_ON_LABEL = "Lights On";
    public static final String LIGHTS_OFF_LABEL = "Lights Off";
    
    public static final String SOUNDS_ON_LABEL = "Sounds On";
    public static final String SOUNDS_OFF_LABEL = "Sounds Off";
    
    public static final String SHOOTING_PRACTICE = "Shooting Practice";
    
    /**
     * SoccerMidlet compares screen titles with its TITLE_SELECT_MODE, so this value has to stay the
     * same as that one.
     */
    public static final String SELECT_MODE_TITLE = "Select Mode";
    public static final String SETTINGS_TITLE = "Settings";
    
    public static final String SHAKES_ON_LABEL = "Shakes On";
    public static final String SHAKES_OFF_LABEL = "Shakes Off";
    
    public static final String ABOUT_LABEL = "About";
    
    /**
     * Same text GameCanvas shows when a mini match ends on time without a home win.
     */
    public static final String TIME_UP_MSG = "Time up";
        
}
