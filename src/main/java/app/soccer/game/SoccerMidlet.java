/*
 * Runs the soccer game: it owns the display, the stored settings and the menu screens around
 * GameCanvas. The constructor reads match length, skill school progress, difficulty, sound, lights
 * and five high scores from the "settings" record store, and saveSettings writes them back as one
 * 15-byte record. Screens passed to showScreen report to commandAction, which stops the canvas
 * timer and lets navigate turn the list title and chosen index into the next screen. The mode
 * field counts skill school stages, six per practice; GameCanvas increments it after each stage
 * won and starts the next one. progress keeps the highest stage reached and unlocks practices in
 * buildSkillSchoolList.
 */
package app.soccer.game;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SoccerMidlet extends MIDlet implements CommandListener {

    protected Display display;

    // menu screen titles
    protected static final String TITLE_SELECT_MODE = "Select Mode";
    protected static final String TITLE_SETTINGS = "Settings";
    
    protected static final String SKILL_SCHOOL = "Skill School";
    protected static final String SOUNDS_ON = "Sounds On";
    protected static final String SOUNDS_OFF = "Sounds Off";
    protected static final String LIGHTS_ON = "Lights On";
    protected static final String LIGHTS_OFF = "Lights Off";
    protected static final String INSTRUCTIONS = "Instructions";
    protected static final String HIGH_SCORES = "High Scores";
    protected static final String OPTIONS = "Options";
    protected static final String MATCH_LENGTH = "Match Length";
    protected static final String LEVEL = "Level";
    protected static final String MINS_2 = "2 mins";
    protected static final String MINS_4 = "4 mins";
    protected static final String MINS_6 = "6 mins";
    protected static final String NEW_GAME = "New Game";
    protected static final String CONTINUE = "Continue";
    
    /**
     * The index is the match mode number passed to GameCanvas.startMatch and read back from
     * matchEngine.gameMode: 0 to 3 are skill school practices and 4 is the mini match. These
     * strings are also list titles, and navigate matches titles against them with equals.
     */
    protected static final String[] PRACTICE_MODES = {"Passing Practice", "Position Practice", "Shooting Practice", "Match Practice", "Mini Match"};
    
    /**
     * Indexed by level, 0 to MAX_DIFFICULTY; the entry chosen in the level list is stored as that
     * index.
     */
    protected static final String[] DIFFICULTIES = {"Easy", "Medium", "Hard", "Expert"};
    protected static final String[] LEVEL_NAMES = {"Level 1", "Level 2", "Level 3", "Level 4", "Level 5", "Level 6"};
  
    // program instructions text
    protected static final String INSTRUCTIONS_TEXT = "Press 1-9 to run in eight directions. "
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

    // difficulty levels
    public static final int DIFFICULTY_EASY = 0;
    public static final int DIFFICULTY_MEDIUM = 1;
    public static final int DIFFICULTY_HARD = 2;
    public static final int DIFFICULTY_EXPERT = 3;
    
    // device family: 0 for Nokia 6310i, 2 for Nokia 3410, 3 for any other device
    public static int platformType = 0;
    
    // commands
    protected Command okCommand = new Command("OK", Command.OK, 1);
    protected Command backCommand = new Command("Back", Command.BACK, 1);
    protected Command exitCommand = new Command("Exit", Command.EXIT, 1);
    
    // highest stored skill school progress
    protected static final int MAX_PROGRESS = 23;
    
    // defaults and bounds for loaded settings
    protected static final int DEFAULT_MATCH_LENGTH = 0;
    protected static final int MAX_DIFFICULTY = 3;
    protected static final int DEFAULT_LEVEL = 0;
    
    protected static final int MAX_MATCH_LENGTH = 3;
    protected static final int MIN_VALUE = 0;
    
    /**
     * Zero means on, so with no stored record the default 0 bytes leave sound and lights on.
     */
    protected static final byte SOUND_ON_VALUE = 0;
    protected static final byte SOUND_OFF_VALUE = 1;
    protected static final byte LIGHTS_ON_VALUE = 0;
    protected static final byte LIGHTS_OFF_VALUE = 1;
    
    // our rendering canvas
    protected GameCanvas gameCanvas;
    
    // can request an options screen via a menu form, we then drop back to pending screen
    protected String pendingScreen;
    
    protected String currentMode;
    
    // byte representation of settings
    protected byte[] settingsRecord = new byte[15];
    
    // skill school progress
    protected byte progress;
    // our current level
    protected byte level;
    // index of the 2, 4 or 6 minute match length
    protected byte matchLength;
    
    // 0 for sound on, 1 for sound off
    protected byte soundsOn;
    // lights setting, listed as "Lights On" when 1
    protected byte lightsOn;
    
    // the current mode, used in repeat game start command
    protected byte mode = -1;
    
    // array to represent top five scores
    protected int[] highScores = new int[5];
    
    /**
     * Running total of time bonuses (matchEngine.timeLeft / 1000) that GameCanvas adds after each
     * stage won; insertScore moves it into the table and resets it.
     */
    protected int score;
    
    // true when the practice list currently offers "Continue"
    protected boolean hasContinue;
    
    // true when the user is in mid-game
    protected boolean inGame;
    
    /**
     * Set when a new mini match is chosen and cleared when a finished mini match ran out of time.
     */
    protected boolean miniMatchActive;
    
    /**
     * Construction performed once per application startup
     * - get the display instance
     * - detect the device family
     * - load the stored settings and high scores, falling back to defaults
     */
    public SoccerMidlet() {
        // get a reference to the display
        display = Display.getDisplay(this);
        
        String platform = System.getProperty("microedition.platform");
        // The property can be absent, and the empty string keeps startsWith from failing.
        if (platform == null) {
            platform = "";
        }
        
        if (platform.startsWith("Nokia6310i")) {
            platformType = 0;
        } else if (platform.startsWith("Nokia3410")) {
        	platformType = 2;
        } else {
            platformType = 3;
        }

        // load any settings data
        RecordStore store = null;
        try {
            
            // open record
            store = RecordStore.openRecordStore("settings", true);
            
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            
            // Only the first record is read; with none, every field keeps its default 0.
            if (store.getNumRecords() > 0) {
                // get bytes
                settingsRecord = records.nextRecord();
                
                // fetch match length, progress and level
                matchLength = settingsRecord[0];
                progress = settingsRecord[1];
                level = settingsRecord[2];
                
                // get sound
                soundsOn = settingsRecord[3];
                
                // get lights
                lightsOn = settingsRecord[4];
                
                // get top five scores, two bytes for each score
                for (int i = 0; i < 5; i++) {
                    // Java bytes are signed, so stored values above 127 come back negative.
                    int value1 = settingsRecord[5 + 2 * i];
                    int value2 = settingsRecord[6 + 2 * i];
                    
                    // de-encode to 0-255
                    if (value1 < 0) {
                        // Adding 256 restores the unsigned value: a stored pair 1 and -12 becomes
                        // 1 and 244, giving 1 * 256 + 244 = 500.
                        value1 += 256;
                    }
                    
                    if (value2 < 0) {
                        value2 += 256;
                    }
                    
                    highScores[i] = value1 * 256 + value2;
                }          
            }
        } catch (Exception exception) {
            // settings stay at their defaults
        } finally {
            try {
                // If openRecordStore threw, store is still null, and the resulting exception is
                // caught below.
                store.closeRecordStore();
            } catch (Exception err) {
                // nothing to close
            }
        }
        
        // if loading failed for whatever reason, load defaults
        if (matchLength >= MAX_MATCH_LENGTH || matchLength < MIN_VALUE) {
            matchLength = DEFAULT_MATCH_LENGTH;
        }
        
        if (level > MAX_DIFFICULTY || level < MIN_VALUE) {
            level = DEFAULT_LEVEL;
        }
        
        // keep the progress within range
        if (progress > MAX_PROGRESS) {
            progress = MAX_PROGRESS;
        }
        
        if (progress < MIN_VALUE) {
            progress = MIN_VALUE;
        }
        
        
        miniMatchActive = false;        
    }
    
    /**
     * Store all user settings to a record
     */
    public void saveSettings(byte newMatchLength, byte newLevel) {
        
        // set values
        matchLength = newMatchLength;
        level = newLevel;
        
        // Progress only rises; a mode of -1 before any game never lowers it.
        if (mode > progress) {
            progress = mode;
        }
                
        RecordStore store = null;
        // save settings data
        try {
            
            // open record
            store = RecordStore.openRecordStore("settings", true);
            
            // set bytes
            settingsRecord[0] = matchLength;
            settingsRecord[1] = progress;
            settingsRecord[2] = level;
            
            settingsRecord[3] = soundsOn;
            
            settingsRecord[4] = lightsOn;
            
            // save top five scores, two bytes for each score
            for (int i = 0; i < 5; i++) {
                // Each score is split into high and low bytes; 500 gives 1 and 244, which the cast
                // stores as -12, and loading reverses this.
                settingsRecord[5 + 2 * i] = (byte) (highScores[i] / 256);
                settingsRecord[6 + 2 * i] = (byte) (highScores[i] % 256);
            }  
            
            // Each save replaces the record that loading reads, the first the enumeration returns.
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), settingsRecord, 0, settingsRecord.length);
            } else {
                store.addRecord(settingsRecord, 0, settingsRecord.length);
            }
        } catch (Exception exception) {
            // settings are not saved
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception err) {
                // nothing to close
            }
        }
    }
    
    /**
     * Test the score and insert into correct position, if necessary
     * Simple sort algorithm
     */
    public void insertScore() {
        // One extra slot holds the current score next to the five stored ones, so keepTopScores
        // can choose the best five of six.
        int[] dest = new int[6];
        
        // transfer
        for (int i = 0; i < 5; i++) {
            dest[i] = highScores[i];
        }
        
        // add last score
        dest[5] = score;
        // Zeroing the score means a later insertScore call, such as the one before a new game,
        // cannot add it twice.
        score = 0;
        
        highScores = keepTopScores(dest);
    }
    
    /**
     * Selection sort: each of five rounds takes the largest remaining value and zeroes its slot,
     * so the source array is changed. Because the search starts at 0, values of zero or less are
     * never picked and leave 0 in the result. With equal scores the first copy is taken, and the
     * second is found in the next round. Example: 500, 300, 0, 0, 0, 400 gives 500, 400, 300, 0,
     * 0.
     */
    protected int[] keepTopScores(int[] sourceArray) {
        int[] dest = new int[5];
        
        for (int i = 0; i < 5; i++) {
            int currentHigh = 0;
            int index = 0;
            
            for (int j = 0; j < sourceArray.length; j++) {
                if (sourceArray[j] > currentHigh) {
                    currentHigh = sourceArray[j];
                    index = j;
                }
            }
            
            dest[i] = currentHigh;
            // When nothing positive is left, index stays 0 and slot 0 is zeroed again, which
            // changes nothing.
            sourceArray[index] = 0;
        }
        
        return dest;
    }
    
    /**
     * Preparation of the main canvas for rendering.
     * 
     * - switch the backlight on
     * - create the game canvas and display it
     */
    protected void startApp() {
        
        // switch the backlight on
        DeviceControl.setLights(0, 100);
        
        // a resume after pauseApp keeps the canvas and the menu it left showing
        if (gameCanvas != null) {
            // A resume after pauseApp keeps the existing canvas and whatever screen is showing.
            return;
        }
        
        // The new canvas starts in its loading state; when the splash ends, it shows the select
        // mode list through showScreen.
        gameCanvas = new GameCanvas(this);
        
        // unpause the canvas
        gameCanvas.start();
        display.setCurrent(gameCanvas);
    }

    /**
     * Its title makes showScreen attach Exit instead of Back; item 0 (Mini Match) and item 1
     * (Skill School) match the cases in navigate.
     */
    protected List buildSelectModeList() {
        List selectModeList = new List(TITLE_SELECT_MODE, List.IMPLICIT);
        selectModeList.append(PRACTICE_MODES[4], null);
        selectModeList.append(SKILL_SCHOOL, null);
        return selectModeList;
    }

    protected List buildSettingsList() {
        List settingsList = new List(TITLE_SETTINGS, List.IMPLICIT);
        settingsList.append(soundsOn == SOUND_ON_VALUE ? SOUNDS_ON : SOUNDS_OFF, null);
        settingsList.append(lightsOn == LIGHTS_OFF_VALUE ? LIGHTS_ON : LIGHTS_OFF, null);
        return settingsList;
    }

    protected List buildSkillSchoolList() {
        List skillSchoolList = new List(SKILL_SCHOOL, List.IMPLICIT);
        skillSchoolList.append(PRACTICE_MODES[0], null);
        // Each practice unlocks once progress reaches its first stage (6, 12, 18); progress 12
        // lists Passing, Position and Shooting. Items are appended in PRACTICE_MODES order, so the
        // selected index is the practice index.
        if (progress > 5) {
            skillSchoolList.append(PRACTICE_MODES[1], null);
        }
        if (progress > 11) {
            skillSchoolList.append(PRACTICE_MODES[2], null);
        }
        if (progress > 17) {
            skillSchoolList.append(PRACTICE_MODES[3], null);
        }
        return skillSchoolList;
    }

    protected List buildOptionsList(String previous) {
        // Remembered so that Back from the options screens returns to this practice list.
        pendingScreen = previous;
        List optionsList = new List(OPTIONS, List.IMPLICIT);
        optionsList.append(MATCH_LENGTH, null);
        optionsList.append(LEVEL, null);
        return optionsList;
    }
    
    protected List buildMatchLengthList() {
        
        List matchLengthList = new List(MATCH_LENGTH, List.IMPLICIT);
                
        matchLengthList.append(MINS_2, null);
        matchLengthList.append(MINS_4, null);
        matchLengthList.append(MINS_6, null);
        // Safe to select because the constructor limits matchLength to 0 to 2, one index per
        // entry.
        matchLengthList.setSelectedIndex(matchLength, true);
        return matchLengthList;
    }

    protected List buildLevelList() {
        
        List difficultyList = new List(LEVEL, List.IMPLICIT);
        
        for (int k = 0; k <= MAX_DIFFICULTY; k++) {
            difficultyList.append(DIFFICULTIES[k], null);
        }
        
        difficultyList.setSelectedIndex(level, true);
        
        return difficultyList;
    }
    
    protected Form buildHighScoresForm(String previous) {
        pendingScreen = previous;
        Form highScoreForm = new Form(HIGH_SCORES);
        // go through each, adding to form
        for (int i = 0; i < 5; i++) {
            // Stored scores are shown times 100; a stored 37 appears as "1.    3700".
            String scoreString = (i + 1) + ".    " + (highScores[i] * 100);
            highScoreForm.append(scoreString);
            // the Nokia 6310i gets carriage return and line feed
            if (platformType == 0) {
                highScoreForm.append("\r\n");
            } else {
                highScoreForm.append("\n");
            }
        }
        return highScoreForm;
    }

    protected Form buildInstructionsForm(String previous) {
        pendingScreen = previous;
        Form instructionsForm = new Form(INSTRUCTIONS);
        // some devices display the carriage returns differently, replace for latter
        if (platformType == 0) {
            instructionsForm.append(INSTRUCTIONS_TEXT);
        } else {
            instructionsForm.append(INSTRUCTIONS_TEXT.replace('\r', ' '));
        }
        return instructionsForm;
    }
    
    protected List buildPracticeList(String previous) {
        List practiceList = new List(previous, List.IMPLICIT);
        
        hasContinue = false;
        
        // only display this first, if we have a match in progress
        if ((gameCanvas != null && gameCanvas.matchEngine != null && gameCanvas.gameState != GameCanvas.STATE_FULLTIME) || 
           (gameCanvas.gameState == GameCanvas.STATE_FULLTIME && gameCanvas.matchMode != 4 && (gameCanvas.matchEngine.timeLeft > 0))) {
            // only display continue, if mode corrects
            if ((previous.equals(PRACTICE_MODES[0]) && (gameCanvas.matchEngine.gameMode == 0)) ||
                (previous.equals(PRACTICE_MODES[1]) && (gameCanvas.matchEngine.gameMode == 1)) ||
                (previous.equals(PRACTICE_MODES[2]) && (gameCanvas.matchEngine.gameMode == 2)) ||
                (previous.equals(PRACTICE_MODES[3]) && (gameCanvas.matchEngine.gameMode == 3)) ||
                (previous.equals(PRACTICE_MODES[4]) && (gameCanvas.matchEngine.gameMode == 4))) {

                practiceList.append(CONTINUE, null);
                hasContinue = true;
            }
        }
        
        // The order is [Continue], New Game, Options or High Scores, Instructions, Sound;
        // navigate's cases depend on it.
        practiceList.append(NEW_GAME, null);
        if (previous.equals(PRACTICE_MODES[4])) {
            practiceList.append(OPTIONS, null);
        } else {
            practiceList.append(HIGH_SCORES, null);
        }
        
        practiceList.append(INSTRUCTIONS, null);
        practiceList.append(soundsOn == SOUND_ON_VALUE ? SOUNDS_ON : SOUNDS_OFF, null);
        return practiceList;
    }
    
    /**
     * A resume value of true starts a new match for the titled mode; false only restarts the timer
     * of the current match. The mini match uses mode % 6 as its level, while the practices pass
     * mode, which GameCanvas reduces with % 6.
     */
    protected GameCanvas startPractice(String title, boolean resume) {
        
        currentMode = title;
        
        // start a new match for the mode, if requested
        if (resume) {
            if (title.equals(PRACTICE_MODES[4])) {
                gameCanvas.startMatch(4, mode % 6, level);
            }
             
            if (title.equals(PRACTICE_MODES[3])) {
                gameCanvas.startMatch(3, mode, level);
            }
            
            if (title.equals(PRACTICE_MODES[0])) {
                gameCanvas.startMatch(0, mode, level);
            }
            
            if (title.equals(PRACTICE_MODES[1])) {
                gameCanvas.startMatch(1, mode, level);
            }
            
            if (title.equals(PRACTICE_MODES[2])) {
                gameCanvas.startMatch(2, mode, level);
            }    
        }

        // unpause the canvas
        gameCanvas.start();

        return gameCanvas;
    }

    /**
     * Assign the menu and listen for commands on this screen
     */
    protected void showScreen(Displayable screen) {

        // Forms always get Back; among lists only the select mode list gets Exit. inGame records
        // whether the canvas is now showing.
        if (!(screen instanceof GameCanvas)) {
            if (!(screen instanceof Form) && screen.getTitle().equals(TITLE_SELECT_MODE)) {
                screen.addCommand(exitCommand);
            } else {
                screen.addCommand(backCommand);
            }

            screen.setCommandListener(this);
            inGame = false;
        } else {
            inGame = true;
        }

        display.setCurrent(screen);
    }
    
    protected void pauseApp() {
        // Handled like a Back press on the canvas: the timer stops and the practice list for the
        // current match is shown.
        if (inGame) {
            commandAction(backCommand, gameCanvas);
        }
    }

    /**
     * Save the scores and settings and stop the canvas.
     */
    protected void destroyApp(boolean unconditional) {
        
        // The pending score is added to the table before saving, so it is kept in the stored
        // record.
        insertScore();
        saveSettings(matchLength, level);
        
        // stop the canvas timer
        gameCanvas.stop();
        
        // mark freeable
        gameCanvas = null;
    }

    public void commandAction(Command command, Displayable displayable) {
        
        // stop the canvas timer
        gameCanvas.stop();
        
        inGame = false;

        if (displayable instanceof List) {

            List currentList = (List) displayable;
            
            String title = currentList.getTitle();
            
            int index = currentList.getSelectedIndex();
            
            // released via back button
            if (command.getCommandType() == Command.BACK) {
                // Back is passed to navigate as index -1, which means going up one menu.
                index = -1;
            }

            showScreen(navigate(title, index));
        }

        if (displayable instanceof GameCanvas) {
            // Commands of other types, such as the back command from the soft key, open the
            // practice list for the engine's current gameMode.
            if (command.getCommandType() == Command.SCREEN) {
                if (currentMode == PRACTICE_MODES[4]) {
                    if (gameCanvas.gameState == GameCanvas.STATE_FULLTIME) {
                        
                        if (gameCanvas.matchEngine.timeLeft <= 0) {
                            miniMatchActive = false;
                        }
                        
                        // display the practice list
                        showScreen(buildPracticeList(currentMode));
                        
                    } else {
                        // pick up where left off
                        showScreen(startPractice(PRACTICE_MODES[4], false));
                    }
                } else {
                    // resume practice mode
                    boolean resume = (gameCanvas.gameState == GameCanvas.STATE_FULLTIME);
                    
                    // if reached full progress, display skill school menu, otherwise, retry level
                    if (resume && (mode == 24)) {
                        showScreen(buildSkillSchoolList());
                    } else {
                        // mode / 6 picks the practice, for example mode 7 gives Position Practice;
                        // resume is true only at full time, so a new match starts only then.
                        showScreen(startPractice(PRACTICE_MODES[mode / 6], resume));
                    }
                }
            } else {
                showScreen(buildPracticeList(PRACTICE_MODES[((GameCanvas) displayable).matchEngine.gameMode]));
            }
        }

        if (displayable instanceof Form) {
            // High score and instructions forms return to the practice list remembered in
            // pendingScreen.
            showScreen(buildPracticeList(pendingScreen));
        }

        // If the command is exit.
        if (command.getCommandType() == Command.EXIT) {

            // Exit.
            destroyApp(true);
            notifyDestroyed();
        }
    }
    
    /**
     * Maps a list title and selected index (-1 for Back) to the next screen; titles it does not
     * handle return null.
     */
    protected Displayable navigate(String title, int index) {
        if (title.equals(TITLE_SELECT_MODE)) {
            switch (index) {
                case 0: return buildPracticeList(PRACTICE_MODES[4]);
                case 1: return buildSkillSchoolList();
                default: return buildSelectModeList();
            }
        } else {
            if (title.equals(PRACTICE_MODES[4]) ||
                    title.equals(PRACTICE_MODES[3]) ||
                    title.equals(PRACTICE_MODES[0]) ||
                    title.equals(PRACTICE_MODES[1]) ||
                    title.equals(PRACTICE_MODES[2])) {
                // Without a Continue item, positions shift up by one so each case keeps its
                // meaning: New Game at position 0 becomes case 1. Back stays -1.
                if (!hasContinue && index != -1) {
                    index += 1;
                }
                
                // alter behaviour for mini match - show options form if required
                switch (index) {
                    case 0: return startPractice(title, false);
                    case 1:         
                        // setup the mode accordingly
                        if (title.equals(PRACTICE_MODES[0])) {
                            // New games start at the first stage of the chosen practice's block of
                            // six.
                            mode = 0;
                        }
                        if (title.equals(PRACTICE_MODES[1])) {
                            mode = 6;
                        }
                        if (title.equals(PRACTICE_MODES[2])) {
                            mode = 12;
                        }
                        if (title.equals(PRACTICE_MODES[3])) {
                            mode = 18;
                        }
                        
                        if (title.equals(PRACTICE_MODES[4])) {
                            miniMatchActive = true;
                        }
                        
                        // reset score if restarting
                        insertScore();
                        
                        // save, such that the previous score is not lost!
                        saveSettings(matchLength, level);
                        
                        return startPractice(title, true);
                    case 2:
                        if (title.equals(PRACTICE_MODES[4])) {
                            return buildOptionsList(title);
                        } else {
                            return buildHighScoresForm(title);
                        }
                    case 3: return buildInstructionsForm(title);
                    case 4: 
                        // Toggles between the two sound values and stores the choice right away,
                        // then rebuilds the list so the label matches.
                        soundsOn = (soundsOn == SOUND_ON_VALUE) ? SOUND_OFF_VALUE : SOUND_ON_VALUE;
                        saveSettings(matchLength, level);
                        return buildPracticeList(title);
                }
                
                // Back reaches this point; the mini match returns to mode selection and the
                // practices return to the skill school list.
                if (title.equals(PRACTICE_MODES[4])) {
                    return buildSelectModeList();
                } else {
                    return buildSkillSchoolList();
                }
            } else if (title.equals(SKILL_SCHOOL)) {
                if (index >= 0) {
                    // The index is the PRACTICE_MODES index, because the skill school list appends
                    // practices in that order.
                    return buildPracticeList(PRACTICE_MODES[index]);
                } else {
                    return buildSelectModeList();
                }
            } else if (title.equals(OPTIONS)) {
                switch (index) {
                    case 0: return buildMatchLengthList();
                    case 1: return buildLevelList();
                    default: 
                        // Back from the options list returns to the practice list it was opened
                        // from.
                        return buildPracticeList(pendingScreen);
                }
            } else if (title.equals(MATCH_LENGTH) || title.equals(LEVEL)) {
                if (index > -1) {
                    if (title.equals(MATCH_LENGTH)) {
                        // The list position is stored directly: 0 to 2 for match length, 0 to 3
                        // for level.
                        matchLength = (byte) index;
                    } else {
                        level = (byte) index;
                    }
                    saveSettings(matchLength, level);
                }
                // pendingScreen is passed back in unchanged, so the options list still returns to
                // the same practice list.
                return buildOptionsList(pendingScreen);
            }
        }
        return null;
    }
}
