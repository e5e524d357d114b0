/*
 * Robolectric tests for the broadcast receiver, sending the secret code, the start intent and
 * boot-completed broadcasts to the application and checking the properties, toasts, result file
 * and started activities. A start intent fills the run properties from its extras and sets the run
 * flag; a later boot then acts on the flag and on type, maxtime, groupindex and smanf. Boot tests
 * usually seed those properties directly and call boot() more than once to walk a run to its end.
 * Helpers and the data directory setup are shared with RunMkyActivityTest.
 */
package com.melrolia.tools.RunMkyActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.melrolia.tools.RunMkyActivity.RunMkyActivityTest.prop;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemProperties;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RunMkyBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        new File("data").mkdirs();
    }

    @After
    public void tearDown() {
        RunMkyActivityTest.deleteAll(new File("data"));
        // The start intent names result.txt as its result path, relative to the working directory,
        // so it is removed after each test.
        new File("result.txt").delete();
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // The broadcast is delivered on the main looper, so idling lets onReceive finish before
        // the caller checks anything.
        RunMkyActivityTest.idle();
    }

    private void boot() {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void secretCodeOpensTheSettingsScreenInANewTask() {
        // The receiver is named with setClass so the broadcast reaches it directly.
        send(new Intent("android.provider.Telephony.SECRET_CODE").setClass(app, RunMkyBroadcastReceiver.class));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RunMkyActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is required because the activity is started from a receiver context, not from
        // an activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void startIntentWritesTheRunFromItsExtras() {
        // Extras map to properties: boolean flags become their option strings, an absent ITIMEOUTS
        // leaves itimeouts empty, ED and EC are copied as numbers, and ID 5 is stored as type
        // "101" with typeid "1"; the seed is random from 1 to 65536.
        send(new Intent("fih.runmonkey.start").putExtra("ICRASHES", true).putExtra("ISE", true)
            .putExtra("MNC", true).putExtra("INC", true).putExtra("ED", 300).putExtra("EC", 20000)
            .putExtra("RP", "result.txt").putExtra("ID", 5));

        assertEquals("result.txt", prop("persist.sys.runmky.resultpath"));
        assertEquals("--ignore-crashes", prop("persist.sys.runmky.icrashes"));
        assertEquals("", prop("persist.sys.runmky.itimeouts"));
        assertEquals("--ignore-security-exceptions", prop("persist.sys.runmky.ises"));
        assertEquals("--monitor-native-crashes", prop("persist.sys.runmky.mncs"));
        assertEquals("--ignore-native-crashes", prop("persist.sys.runmky.inc"));
        assertEquals("300", prop("persist.sys.runmky.ed"));
        assertEquals("20000", prop("persist.sys.runmky.ec"));
        assertEquals("0", prop("persist.sys.runmky.maxtime"));
        assertEquals("0", prop("persist.sys.runmky.storage"));
        assertEquals("101", prop("persist.sys.runmky.type"));
        assertEquals("1", prop("persist.sys.runmky.typeid"));
        assertEquals("2", prop("persist.sys.runmky.sl"));
        assertEquals("CUST", prop("persist.sys.runmky"));
        int seed = Integer.parseInt(prop("persist.sys.runmky.seed"));
        assertTrue(seed >= 1 && seed <= 65536);
    }

    @Test
    public void bootDuringGroupRunStartsTheNextPackageThenFinishes() throws Exception {
        RunMkyActivityTest.writeList("data", "com.example.first", "com.example.second");
        // The run flag with sl "21" and groupindex 1 stands for a group run interrupted by a
        // reboot.
        SystemProperties.set("persist.sys.runmky", "CUST");
        SystemProperties.set("persist.sys.runmky.sl", "21");
        SystemProperties.set("persist.sys.runmky.groupindex", "1");
        boot();
        assertEquals("RunMonkey Test second...", ShadowToast.getTextOfLatestToast());
        assertEquals("second", prop("persist.sys.runmky.pkgname"));
        assertEquals("2", prop("persist.sys.runmky.groupindex"));

        // Index 2 on a two-line list has no next entry, so the group run ends and groupindex
        // resets.
        boot();
        assertEquals("Group apps Mky test finish!", ShadowToast.getTextOfLatestToast());
        assertEquals("0", prop("persist.sys.runmky.groupindex"));
    }

    @Test
    public void bootAfterAbortedIntentRunWritesTheResultAndAsksForShutdown() throws Exception {
        send(new Intent("fih.runmonkey.start").putExtra("RP", "result.txt").putExtra("ID", 1));
        // smanf "true" makes the boot also request a shutdown after writing the result.
        SystemProperties.set("persist.sys.runmky.smanf", "true");
        String seed = prop("persist.sys.runmky.seed");
        boot();

        // The result file's first line is the reason, the second the tool name and the fourth the
        // seed the run used.
        String[] lines = RunMkyActivityTest.read("result.txt").split("\n");
        assertEquals("abnormal reboot", lines[0]);
        assertEquals("monkey", lines[1]);
        assertEquals(seed, lines[3]);
        assertEquals("", prop("persist.sys.runmky"));
        assertEquals("0", prop("persist.sys.runmky.typeid"));
        assertEquals("0", prop("persist.sys.runmky.type"));
        assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void bootAfterScreenRunWithoutRepeatsOnlyClearsTheFlag() {
        // A type 1 run with no repeats left only clears the flag and type on boot; no result file
        // is written and no activity starts.
        SystemProperties.set("persist.sys.runmky", "CUST");
        SystemProperties.set("persist.sys.runmky.type", "1");
        boot();
        assertFalse(new File("result.txt").exists());
        assertEquals("", prop("persist.sys.runmky"));
        assertEquals("0", prop("persist.sys.runmky.type"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bootWithRepeatsRunsAgainUntilMaxtimeThenResets() {
        SystemProperties.set("persist.sys.runmky", "CUST");
        // maxtime 2 with currenttime 1 gives one more run: boot increments currenttime, sets sl
        // "0" and keeps the flag; the next boot sees currenttime equal to maxtime and resets all
        // three.
        SystemProperties.set("persist.sys.runmky.maxtime", "2");
        SystemProperties.set("persist.sys.runmky.currenttime", "1");
        boot();
        assertEquals("2", prop("persist.sys.runmky.currenttime"));
        assertEquals("0", prop("persist.sys.runmky.sl"));
        assertEquals("CUST", prop("persist.sys.runmky"));
        assertEquals("Run the 1th monkey test ...", ShadowToast.getTextOfLatestToast());

        boot();
        assertEquals("", prop("persist.sys.runmky"));
        assertEquals("0", prop("persist.sys.runmky.maxtime"));
        assertEquals("0", prop("persist.sys.runmky.currenttime"));
    }

    @Test
    public void bootWithoutCustFlagDoesNothing() {
        // Without the run flag, boot leaves type and result path untouched even when a result path
        // is set.
        SystemProperties.set("persist.sys.runmky.type", "101");
        SystemProperties.set("persist.sys.runmky.resultpath", "result.txt");
        boot();
        assertFalse(new File("result.txt").exists());
        assertEquals("101", prop("persist.sys.runmky.type"));
    }
}
