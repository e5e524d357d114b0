/*
 * Robolectric tests for the monkey settings screen, driving its spinners, checkboxes, seek bar and
 * start button, then checking the persist.sys.runmky.* system properties, toasts and files it
 * leaves behind. Each test launches the activity through launch() and reads the results back
 * through prop() and read(), and idle() runs the main looper after every UI action so handlers
 * have finished before assertions. Files live under data and mnt relative to the working
 * directory: setUp creates data, writeList seeds group lists, and tearDown deletes both trees.
 * Each test expects the run flag persist.sys.runmky to start empty.
 */
package com.melrolia.tools.RunMkyActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RunMkyActivityTest {
    /**
     * Relative path of the group package list under a storage root; writeList places it under
     * data, mnt/sdcard or mnt/ext_sdcard, and the group tests expect the activity to read it from
     * the root chosen by persist.sys.runmky.storage.
     */
    static final String LIST = "MKY_LOG/GroupWhiteList.txt";

    @Before
    public void setUp() {
        // The activity writes data/WhiteList.txt, so the directory has to exist before any app or
        // group run starts.
        new File("data").mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        // Removing both trees keeps a list or WhiteList.txt left by one test from steering the
        // next one's group run.
        for (String dir : new String[] {"data", "mnt"}) {
            deleteAll(new File(dir));
        }
    }

    /**
     * Depth-first delete: File.delete fails on a non-empty directory, so children go first;
     * listFiles returns null for a plain file or a missing path, which ends the recursion.
     */
    static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteAll(c);
        }
        f.delete();
    }

    static void writeList(String dir, String... lines) throws Exception {
        File f = new File(dir, LIST);
        f.getParentFile().mkdirs();
        // Each element becomes one line followed by the platform line separator, so line n of the
        // list is the n-th package.
        Files.write(f.toPath(), Arrays.asList(lines));
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    static void idle() {
        // Runs every task already posted to the main looper, so click, selection and lifecycle
        // callbacks have finished before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String prop(String key) {
        return SystemProperties.get(key);
    }

    private RunMkyActivity launch() {
        // setup() takes the activity through create, start and resume.
        RunMkyActivity a = Robolectric.buildActivity(RunMkyActivity.class).setup().get();
        idle();
        return a;
    }

    private Spinner spinner(RunMkyActivity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    private void select(RunMkyActivity a, int id, int position) {
        spinner(a, id).setSelection(position);
        idle();
    }

    private void click(RunMkyActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    @Test
    public void openShowsDefaultsAndSwitchesIgnoreOptionsOnFirstLaunch() {
        // Stored storage choice index 2 must be in the preferences before launch, because the
        // storage spinner's selection is read from them when the screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("Preference", Context.MODE_PRIVATE)
            .edit().putString("selected_storage", "2").commit();
        RunMkyActivity a = launch();

        assertEquals("CUST", spinner(a, R.id.projspinner).getSelectedItem());
        assertEquals("200", spinner(a, R.id.eventdelayspinner).getSelectedItem());
        assertEquals("External SD Card", spinner(a, R.id.storagespinner).getSelectedItem());
        assertEquals("None", spinner(a, R.id.listoptionspinner).getSelectedItem());
        assertEquals("0", spinner(a, R.id.testtimesspinner).getSelectedItem());
        assertFalse(a.findViewById(R.id.criteriaseekbar).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.appselspinner).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.editSeed).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.checkShutdownMEwhenAbnormal).getVisibility());
        // With persist.sys.runmky.paraset unset, the first launch writes the default options and
        // marks them stored with "1".
        assertEquals("1", prop("persist.sys.runmky.paraset"));
        assertEquals("--ignore-crashes", prop("persist.sys.runmky.icrashes"));
        assertTrue(((CheckBox) a.findViewById(R.id.checkIgnoreCrashes)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.checkIgnoreTimeouts)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.checkIgnoreSecurityExceptions)).isChecked());
        assertFalse(((CheckBox) a.findViewById(R.id.checkMonitorNativeCrashes)).isChecked());
    }

    @Test
    public void laterLaunchKeepsTheStoredOptions() {
        // paraset "1" marks the options as already stored, so launch reads the properties back
        // instead of writing defaults; the empty icrashes value stays empty and unchecks its box.
        SystemProperties.set("persist.sys.runmky.paraset", "1");
        SystemProperties.set("persist.sys.runmky.icrashes", "");
        SystemProperties.set("persist.sys.runmky.mncs", "--monitor-native-crashes");
        SystemProperties.set("persist.sys.runmky.smanf", "true");
        RunMkyActivity a = launch();

        assertFalse(((CheckBox) a.findViewById(R.id.checkIgnoreCrashes)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.checkMonitorNativeCrashes)).isChecked());
        assertTrue(((CheckBox) a.findViewById(R.id.checkShutdownMEwhenAbnormal)).isChecked());
        assertEquals("", prop("persist.sys.runmky.icrashes"));
    }

    @Test
    public void detailButtonShowsAndHidesTheDetailOptions() {
        RunMkyActivity a = launch();
        Button button = (Button) a.findViewById(R.id.btn_detail_settings);
        assertEquals("Show detail settings", button.getText().toString());

        click(a, R.id.btn_detail_settings);
        assertEquals("Hide detail settings", button.getText().toString());
        // One click must reveal every detail control, not only the seed field.
        for (int id : new int[] {R.id.txtSeed, R.id.editSeed, R.id.checkIgnoreCrashes, R.id.checkIgnoreTimeouts,
                R.id.checkIgnoreSecurityExceptions, R.id.checkMonitorNativeCrashes, R.id.checkStopAtBlockedEvents,
                R.id.checkShutdownME, R.id.checkShutdownMEwhenAbnormal}) {
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        }

        click(a, R.id.btn_detail_settings);
        assertEquals("Show detail settings", button.getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.editSeed).getVisibility());
    }

    @Test
    public void projectIsRememberedAndAppProjectShowsInstalledPackages() {
        RunMkyActivity a = launch();
        // Position 2 is the app project; choosing it shows the installed-package spinner, whose
        // first item under Robolectric is the test's own package.
        select(a, R.id.projspinner, 2);

        Spinner apps = spinner(a, R.id.appselspinner);
        assertEquals(View.VISIBLE, apps.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.appseltext).getVisibility());
        assertEquals(a.getPackageName(), apps.getItemAtPosition(0));

        // A fresh launch restores the project chosen before, and with it the visible app spinner.
        RunMkyActivity again = launch();
        assertEquals("FIH_App", spinner(again, R.id.projspinner).getSelectedItem());
        assertEquals(View.VISIBLE, again.findViewById(R.id.appselspinner).getVisibility());

        select(again, R.id.projspinner, 0);
        assertEquals(View.GONE, again.findViewById(R.id.appselspinner).getVisibility());
    }

    @Test
    public void criteriaOnShowsAndWritesProgressTimesTenThousand() {
        RunMkyActivity a = launch();
        SeekBar seek = (SeekBar) a.findViewById(R.id.criteriaseekbar);
        click(a, R.id.radiobutton_criteria);
        assertTrue(seek.isEnabled());

        // Progress is scaled by 10000 for both the label and the stored value: 7 gives 70000.
        seek.setProgress(7);
        assertEquals("70000", ((TextView) a.findViewById(R.id.criteria_text)).getText().toString());
        click(a, R.id.mkystart);
        assertEquals("70000", prop("persist.sys.runmky.ec"));
    }

    @Test
    public void criteriaSwitchedOffGivesTheDefault() {
        RunMkyActivity a = launch();
        SeekBar seek = (SeekBar) a.findViewById(R.id.criteriaseekbar);
        click(a, R.id.radiobutton_criteria);
        seek.setProgress(7);
        // The second click turns criteria off, which disables the bar and clears the label;
        // starting then writes the default 500000 to persist.sys.runmky.ec.
        click(a, R.id.radiobutton_criteria);
        assertFalse(seek.isEnabled());
        assertEquals("", ((TextView) a.findViewById(R.id.criteria_text)).getText().toString());

        click(a, R.id.mkystart);
        assertEquals("500000", prop("persist.sys.runmky.ec"));
    }

    @Test
    public void startCustWritesTheRunAndCloses() {
        RunMkyActivity a = launch();
        ((EditText) a.findViewById(R.id.editSeed)).setText("1234");
        // Test times position 3 is stored as maxtime "5" with currenttime "1", list option 2 as sl
        // "4" and event delay 2 as "500"; the ignore-timeouts box starts checked, so clicking it
        // clears itimeouts.
        select(a, R.id.testtimesspinner, 3);
        select(a, R.id.listoptionspinner, 2);
        select(a, R.id.eventdelayspinner, 2);
        click(a, R.id.checkStopAtBlockedEvents);
        click(a, R.id.checkIgnoreTimeouts);
        click(a, R.id.mkystart);

        assertEquals("1234", prop("persist.sys.runmky.seed"));
        assertEquals("500", prop("persist.sys.runmky.ed"));
        assertEquals("5", prop("persist.sys.runmky.maxtime"));
        assertEquals("1", prop("persist.sys.runmky.currenttime"));
        // No stored storage preference here, so the storage spinner stays at index 0.
        assertEquals("0", prop("persist.sys.runmky.storage"));
        assertEquals("--ignore-crashes", prop("persist.sys.runmky.icrashes"));
        assertEquals("", prop("persist.sys.runmky.itimeouts"));
        assertEquals("", prop("persist.sys.runmky.mncs"));
        assertEquals("true", prop("persist.sys.runmky.sbe"));
        assertEquals("false", prop("persist.sys.runmky.smf"));
        assertEquals("4", prop("persist.sys.runmky.sl"));
        assertEquals("500000", prop("persist.sys.runmky.ec"));
        assertEquals("1", prop("persist.sys.runmky.type"));
        assertEquals("CUST", prop("persist.sys.runmky"));
        assertEquals("OK Run Monkey event delay = 500ms, seed = 1234", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void sdCardStorageIsRefusedWithoutACardAndSetsTheStorageBit() {
        RunMkyActivity a = launch();
        // Storage index 2 with list option 1 writes sl "3", but only once external storage reports
        // mounted.
        select(a, R.id.storagespinner, 2);
        select(a, R.id.listoptionspinner, 1);
        click(a, R.id.mkystart);
        assertEquals("Fail!!! , can't detect SD card!!!", ShadowToast.getTextOfLatestToast());
        // The refused start writes no run flag and keeps the screen open, so a retry is possible.
        assertEquals("", prop("persist.sys.runmky"));
        assertFalse(a.isFinishing());

        // After the shadow reports the card mounted, the same click succeeds without relaunching.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(a, R.id.mkystart);
        assertEquals("2", prop("persist.sys.runmky.storage"));
        assertEquals("3", prop("persist.sys.runmky.sl"));
        assertEquals("CUST", prop("persist.sys.runmky"));
    }

    @Test
    public void seedThatIsNotANumberGivesARandomOne() {
        RunMkyActivity a = launch();
        ((EditText) a.findViewById(R.id.editSeed)).setText("abc");
        click(a, R.id.mkystart);
        int seed = Integer.parseInt(prop("persist.sys.runmky.seed"));
        assertTrue(seed >= 1 && seed <= 65536);
    }

    @Test
    public void startSystemProjectWritesTypeTwo() {
        RunMkyActivity a = launch();
        select(a, R.id.listoptionspinner, 2);
        // Project position 1 is the system project: type 2 and, with list option 2, sl "20".
        select(a, R.id.projspinner, 1);
        click(a, R.id.mkystart);
        assertEquals("2", prop("persist.sys.runmky.type"));
        assertEquals("20", prop("persist.sys.runmky.sl"));
        assertEquals("CUST", prop("persist.sys.runmky"));
    }

    @Test
    public void startAppProjectWritesThePackage() throws Exception {
        RunMkyActivity a = launch();
        select(a, R.id.projspinner, 2);
        select(a, R.id.appselspinner, 0);
        click(a, R.id.mkystart);
        assertEquals("3", prop("persist.sys.runmky.type"));
        assertEquals("21", prop("persist.sys.runmky.sl"));
        // pkgname holds only the text after the last dot of the package name, while WhiteList.txt
        // holds the full name.
        assertEquals("RunMkyActivity", prop("persist.sys.runmky.pkgname"));
        assertEquals(a.getPackageName(), read("data/WhiteList.txt"));
        assertEquals("CUST", prop("persist.sys.runmky"));
    }

    @Test
    public void runMonkeyKeepsANameWithoutADotWhole() throws Exception {
        // With no dot in the name, the whole name goes to pkgname and WhiteList.txt.
        assertEquals("RunMonkey Test launcher...", RunMkyActivity.runMonkey(3, "launcher"));
        assertEquals("launcher", prop("persist.sys.runmky.pkgname"));
        assertEquals("launcher", read("data/WhiteList.txt"));
    }

    @Test
    public void startGroupProjectRunsTheFirstListedPackage() throws Exception {
        writeList("data", "com.example.first", "com.example.second");
        RunMkyActivity a = launch();
        select(a, R.id.projspinner, 3);
        click(a, R.id.mkystart);
        assertEquals("1", prop("persist.sys.runmky.groupindex"));
        assertEquals("first", prop("persist.sys.runmky.pkgname"));
        assertEquals("com.example.first", read("data/WhiteList.txt"));
        assertEquals("3", prop("persist.sys.runmky.type"));
        assertEquals("21", prop("persist.sys.runmky.sl"));
        assertEquals("CUST", prop("persist.sys.runmky"));
    }

    @Test
    public void startGroupProjectWithoutAListAborts() {
        RunMkyActivity a = launch();
        select(a, R.id.projspinner, 3);
        click(a, R.id.mkystart);
        // With no list file the run aborts, groupindex resets to "0" and no run flag is written.
        assertEquals("No GroupWhiteList.txt is found, test abort...", ShadowToast.getTextOfLatestToast());
        assertEquals("0", prop("persist.sys.runmky.groupindex"));
        assertEquals("", prop("persist.sys.runmky"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void groupListIsReadFromTheChosenStorage() throws Exception {
        writeList("data", "com.example.internal");
        writeList("mnt/sdcard", "com.example.sd1", "com.example.sd2");
        writeList("mnt/ext_sdcard", "com.example.ext1");
        // getNextPkgName(n) returns line n, counted from 1, of the list under the storage root:
        // unset storage reads data, "1" mnt/sdcard, "2" mnt/ext_sdcard; a line past the end gives
        // "" (storage 1 with n 3).
        assertEquals("com.example.internal", RunMkyActivity.getNextPkgName(1));
        SystemProperties.set("persist.sys.runmky.storage", "1");
        assertEquals("com.example.sd2", RunMkyActivity.getNextPkgName(2));
        assertEquals("", RunMkyActivity.getNextPkgName(3));
        SystemProperties.set("persist.sys.runmky.storage", "2");
        assertEquals("com.example.ext1", RunMkyActivity.getNextPkgName(1));
    }

    @Test
    public void launchDuringGroupRunStartsTheNextPackageThenFinishes() throws Exception {
        writeList("data", "com.example.first", "com.example.second");
        // A non-zero groupindex at launch means a group run is in progress, so the screen finishes
        // at once and schedules the next package.
        SystemProperties.set("persist.sys.runmky.groupindex", "1");
        RunMkyActivity a = launch();
        assertTrue(a.isFinishing());
        assertEquals("", prop("persist.sys.runmky"));
        // The next package is started through a delayed post, so the looper is advanced by 20
        // seconds before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("RunMonkey Test second...", ShadowToast.getTextOfLatestToast());
        assertEquals("second", prop("persist.sys.runmky.pkgname"));
        assertEquals("com.example.second", read("data/WhiteList.txt"));
        assertEquals("3", prop("persist.sys.runmky.type"));
        assertEquals("2", prop("persist.sys.runmky.groupindex"));
        assertEquals("CUST", prop("persist.sys.runmky"));

        // groupindex 2 with a two-line list has no third entry, so this launch ends the group run
        // and resets the index to "0".
        launch();
        assertEquals("Group apps Mky test finish!", ShadowToast.getTextOfLatestToast());
        assertEquals("0", prop("persist.sys.runmky.groupindex"));
    }

    @Test
    public void runningMonkeyOnlyShowsAToast() {
        // With this property "true" the screen only shows a toast and inflates no controls, so
        // mkystart is null and no defaults are written.
        SystemProperties.set("persist.sys.fih_monkey", "true");
        RunMkyActivity a = launch();
        assertEquals("Monkey is running!!!", ShadowToast.getTextOfLatestToast());
        assertNull(a.findViewById(R.id.mkystart));
        assertNotEquals("1", prop("persist.sys.runmky.paraset"));
    }
}
