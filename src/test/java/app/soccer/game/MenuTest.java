/*
 * Drives SoccerMidlet's lists and forms through Phone, picking entries and pressing Back as a
 * player would, and also calls its menu and settings methods directly. Each test starts from
 * cleared settings. Tests that restart the MIDlet check what the settings record kept across the
 * restart, and the After step ends whatever instance is left.
 */
package app.soccer.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menus, options, scores and settings, through SoccerMidlet as MicroEmulator starts it. */
public class MenuTest {

    private Phone phone;

    @Before
    public void clear() throws Exception {
        Phone.clearSettings();
    }

    @After
    public void exit() {
        phone.exit();
    }

    @Test
    public void startShowsTheSplashThenSelectMode() throws Exception {
        phone = Phone.start();
        assertEquals(GameCanvas.STATE_LOADING, phone.waitForGame().gameState);
        phone.waitFor("Select Mode");
        assertEquals(Arrays.asList("Mini Match", "Skill School"), phone.entries());
        phone.exit();

        // With microedition.platform cleared, the MIDlet still reaches Select Mode; the finally
        // block puts the property back for the tests that follow.
        String platform = System.clearProperty("microedition.platform");
        try {
            phone = Phone.start();
            phone.waitFor("Select Mode");
        } finally {
            System.setProperty("microedition.platform", platform);
        }
    }

    @Test
    public void miniMatchOptionsAreSavedAndShownSelected() throws Exception {
        phone = Phone.start();
        phone.waitFor("Select Mode");
        phone.select("Mini Match", "Mini Match");
        assertEquals(Arrays.asList("New Game", "Options", "Instructions", "Sounds On"), phone.entries());
        phone.select("Options", "Options");
        assertEquals(Arrays.asList("Match Length", "Level"), phone.entries());
        phone.select("Match Length", "Match Length");
        assertEquals(Arrays.asList("2 mins", "4 mins", "6 mins"), phone.entries());
        // Picking a value returns to Options. After a restart the lists open on the saved choices,
        // 6 mins at index 2 and Expert at index 3, and the store holds a single record.
        phone.select("6 mins", "Options");
        phone.select("Level", "Level");
        assertEquals(Arrays.asList("Easy", "Medium", "Hard", "Expert"), phone.entries());
        phone.select("Expert", "Options");
        phone.exit();

        phone = Phone.start();
        phone.waitFor("Select Mode");
        phone.select("Mini Match", "Mini Match");
        phone.select("Options", "Options");
        phone.select("Match Length", "Match Length");
        assertEquals(2, ((List) phone.current()).getSelectedIndex());
        phone.back("Options");
        phone.select("Level", "Level");
        assertEquals(3, ((List) phone.current()).getSelectedIndex());
        assertEquals(1, RecordStore.openRecordStore("settings", false).getNumRecords());
    }

    @Test
    public void skillSchoolShowsThePracticesTheProgressUnlocked() throws Exception {
        // The bytes after lights hold each score as two big-endian bytes, so 1, 44 is 300 and 0, 7
        // is 7. With progress 12, three practices are listed.
        Phone.saveSettings(0, 12, 0, 0, 0, 1, 44, 0, 7);
        phone = Phone.start();
        phone.waitFor("Select Mode");
        phone.select("Skill School", "Skill School");
        assertEquals(Arrays.asList("Passing Practice", "Position Practice", "Shooting Practice"), phone.entries());
        phone.select("Shooting Practice", "Shooting Practice");
        assertEquals(Arrays.asList("New Game", "High Scores", "Instructions", "Sounds On"), phone.entries());
        phone.select("High Scores", "High Scores");
        Form scores = (Form) phone.current();
        // Here the shown scores are the stored values times 100, 300 as 30000 and 7 as 700, and
        // they sit at even item indexes, with the fifth at index 8.
        assertEquals("1.    30000", ((StringItem) scores.get(0)).getText());
        assertEquals("2.    700", ((StringItem) scores.get(2)).getText());
        assertEquals("5.    0", ((StringItem) scores.get(8)).getText());
    }

    @Test
    public void backGoesToTheScreenAbove() throws Exception {
        phone = Phone.start();
        phone.waitFor("Select Mode");
        phone.select("Mini Match", "Mini Match");
        phone.select("Options", "Options");
        phone.back("Mini Match");
        phone.select("Instructions", "Instructions");
        phone.back("Mini Match");
        phone.back("Select Mode");
        phone.select("Skill School", "Skill School");
        // With default progress, only Passing Practice is unlocked.
        assertEquals(Arrays.asList("Passing Practice"), phone.entries());
        phone.select("Passing Practice", "Passing Practice");
        phone.select("High Scores", "High Scores");
        phone.back("Passing Practice");
        phone.back("Skill School");
        phone.back("Select Mode");
    }

    @Test
    public void soundsOnOffFlipsAndIsSaved() throws Exception {
        phone = Phone.start();
        phone.waitFor("Select Mode");
        phone.select("Mini Match", "Mini Match");
        // Choosing the entry flips its label; the Off state survives a restart and shows on the
        // practice menu too.
        phone.select("Sounds On", "Mini Match");
        assertEquals("Sounds Off", phone.entries().get(3));
        phone.exit();

        phone = Phone.start();
        phone.waitFor("Select Mode");
        phone.select("Skill School", "Skill School");
        phone.select("Passing Practice", "Passing Practice");
        assertEquals("Sounds Off", phone.entries().get(3));
        phone.select("Sounds Off", "Passing Practice");
        assertEquals("Sounds On", phone.entries().get(3));
    }

    @Test
    public void exitSavesTheScoreAndEndsTheMidlet() throws Exception {
        phone = Phone.start();
        List selectMode = (List) phone.waitFor("Select Mode");
        SoccerMidlet midlet = phone.midlet;
        midlet.score = 9;
        // The Exit command ends the MIDlet and clears gameCanvas, and the score of 9 it held is
        // saved and reloads as the top high score.
        phone.display.commandAction(midlet.exitCommand, selectMode);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == midlet && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(midlet.gameCanvas);

        phone = Phone.start();
        assertArrayEquals(new int[] {9, 0, 0, 0, 0}, phone.midlet.highScores);
    }

    @Test
    public void loadedSettingsAreClampedToTheirRanges() throws Exception {
        // Out of range, match length 3 and level 4 fall back to 0, while progress 24 is cut to 23.
        // The bytes 255, 255 read as 65535, so scores are unsigned.
        Phone.saveSettings(3, 24, 4, 1, 0, 255, 255);
        phone = Phone.start();
        assertEquals(0, phone.midlet.matchLength);
        assertEquals(23, phone.midlet.progress);
        assertEquals(0, phone.midlet.level);
        assertEquals(65535, phone.midlet.highScores[0]);
        phone.exit();

        // Negative bytes give 0 for all three settings, while in-range values are kept as saved.
        Phone.saveSettings(-1, -1, -1);
        phone = Phone.start();
        assertEquals(0, phone.midlet.matchLength);
        assertEquals(0, phone.midlet.progress);
        assertEquals(0, phone.midlet.level);
        phone.exit();

        Phone.saveSettings(2, 23, 3);
        phone = Phone.start();
        assertEquals(2, phone.midlet.matchLength);
        assertEquals(23, phone.midlet.progress);
        assertEquals(3, phone.midlet.level);
    }

    @Test
    public void scoresAreSavedAsTwoBigEndianBytes() throws Exception {
        phone = Phone.start();
        // Scores saved out of order come back sorted high to low, each kept whole in two bytes,
        // 65535 included. The two arguments become match length and level.
        phone.midlet.highScores = new int[] {300, 65535, 256, 255, 0};
        phone.midlet.saveSettings((byte) 1, (byte) 2);
        phone.exit();

        phone = Phone.start();
        assertArrayEquals(new int[] {65535, 300, 256, 255, 0}, phone.midlet.highScores);
        assertEquals(1, phone.midlet.matchLength);
        assertEquals(2, phone.midlet.level);
    }

    @Test
    public void keepTopScoresPicksTheFiveLargestInOrder() throws Exception {
        phone = Phone.start();
        // keepTopScores returns the five largest values in descending order: -4 is the sixth value
        // and drops out, duplicates are kept, and short input is padded with zeros.
        assertArrayEquals(new int[] {9, 8, 5, 3, 0}, phone.midlet.keepTopScores(new int[] {3, 0, 9, -4, 8, 5}));
        assertArrayEquals(new int[] {7, 7, 1, 0, 0}, phone.midlet.keepTopScores(new int[] {7, 1, 7}));

        phone.midlet.highScores = new int[] {50, 40, 30, 20, 10};
        phone.midlet.score = 35;
        // insertScore puts 35 in its place, drops the lowest 10 and resets score to 0. A second
        // call, with score 0 below the lowest 20, changes nothing.
        phone.midlet.insertScore();
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, phone.midlet.highScores);
        assertEquals(0, phone.midlet.score);
        phone.midlet.insertScore();
        assertArrayEquals(new int[] {50, 40, 35, 30, 20}, phone.midlet.highScores);
    }

    @Test
    public void skillSchoolUnlocksAfterFiveElevenAndSeventeen() throws Exception {
        phone = Phone.start();
        int[] progress = {5, 6, 11, 12, 17, 18};
        // Practices unlock at progress 6, 12 and 18: 5 lists one practice, 6 and 11 list two, 12
        // and 17 list three, and 18 lists four.
        int[] practices = {1, 2, 2, 3, 3, 4};
        for (int i = 0; i < progress.length; i++) {
            phone.midlet.progress = (byte) progress[i];
            assertEquals("progress " + progress[i], practices[i], phone.midlet.buildSkillSchoolList().size());
        }
        phone.midlet.mode = 13;
        phone.midlet.progress = 6;
        // Saving raises progress to the current mode, from 6 to 13, but a lower mode such as 2
        // leaves it at 13.
        phone.midlet.saveSettings((byte) 0, (byte) 0);
        assertEquals(13, phone.midlet.progress);
        phone.midlet.mode = 2;
        phone.midlet.saveSettings((byte) 0, (byte) 0);
        assertEquals(13, phone.midlet.progress);
    }

    @Test
    public void navigateShiftsTheIndexWhenContinueIsMissing() throws Exception {
        phone = Phone.start();
        phone.waitFor("Select Mode");
        SoccerMidlet midlet = phone.midlet;
        // Mini Match has nothing to continue here, so index 1 is Options and 2 is Instructions,
        // while -1 goes to the list above. Once hasContinue is set, the same screens sit one index
        // further on.
        midlet.buildPracticeList("Mini Match");
        assertTrue(!midlet.hasContinue);
        assertEquals("Options", ((List) midlet.navigate("Mini Match", 1)).getTitle());
        assertEquals("Instructions", ((Form) midlet.navigate("Mini Match", 2)).getTitle());
        assertEquals("Select Mode", ((List) midlet.navigate("Mini Match", -1)).getTitle());
        assertEquals("Skill School", ((List) midlet.navigate("Passing Practice", -1)).getTitle());

        midlet.hasContinue = true;
        assertEquals("Options", ((List) midlet.navigate("Mini Match", 2)).getTitle());
        assertEquals("Instructions", ((Form) midlet.navigate("Mini Match", 3)).getTitle());
    }
}
