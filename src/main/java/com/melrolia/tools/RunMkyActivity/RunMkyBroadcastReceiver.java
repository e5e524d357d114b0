/*
 * Turns broadcasts into monkey stress-test runs whose whole state lives in persist.sys.runmky.*
 * system properties, so it survives reboots. A secret-code broadcast opens RunMkyActivity. A start
 * intent turns its extras into option properties and sets the "CUST" marker. On BOOT_COMPLETED the
 * marker decides what happens next: move a group run to its next package, start another round of a
 * repeated run, or write an abnormal-reboot report and clear the run. RunMkyActivity.runMonkey and
 * getNextPkgName read these same properties, so the property names and values must stay in step
 * with them.
 */
package com.melrolia.tools.RunMkyActivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class RunMkyBroadcastReceiver extends BroadcastReceiver {
	private String TAG="MKY";
	/**
	 * Actions other than the three handled ones are ignored, as is a null action.
	 */
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(null == action){
			return;
		}
		if (action.equals("android.provider.Telephony.SECRET_CODE")) {
			Intent mkyIntent = new Intent(Intent.ACTION_MAIN);
			mkyIntent.setClass(context, RunMkyActivity.class);
			// The receiver context is not an Activity, so the activity must be started in a new
			// task.
			mkyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mkyIntent);
			Log.e("Monkey", "secret code is triggered...:");
		} else if (action.equals("fih.runmonkey.start")){
			// Missing extras default to false. A false flag writes an empty string instead of
			// leaving the property alone, so an option set by an earlier run does not carry over.
			boolean ICRASHES = intent.getBooleanExtra("ICRASHES", false);
			boolean ITIMEOUTS = intent.getBooleanExtra("ITIMEOUTS", false);
			boolean ISE = intent.getBooleanExtra("ISE", false);
			boolean MNC = intent.getBooleanExtra("MNC", false);
			boolean INC = intent.getBooleanExtra("INC", false);
			int ed = intent.getIntExtra("ED", 200);
			long ec = intent.getIntExtra("EC", 500000);
			String resultpath = intent.getStringExtra("RP");
			int typeid = intent.getIntExtra("ID", 0);
			
			// Math.random() is in [0,1), so the seed runs from 1 to 65536. For example, 0.5 gives
			// (int)(32768 + 1) = 32769.
			int seed = (int) (Math.random() * 65536 + 1);
			
			SystemProperties.set("persist.sys.runmky.resultpath", resultpath);
			Log.e("Monkey", "fih run monkey result path:" + resultpath);
			if (ICRASHES) {
				SystemProperties.set("persist.sys.runmky.icrashes",
						"--ignore-crashes");
			} else {
				SystemProperties.set("persist.sys.runmky.icrashes", "");
			}
			if (ITIMEOUTS) {
				SystemProperties.set("persist.sys.runmky.itimeouts",
						"--ignore-timeouts");
			} else {
				SystemProperties.set("persist.sys.runmky.itimeouts", "");
			}
			if (ISE) {
				SystemProperties.set("persist.sys.runmky.ises",
						"--ignore-security-exceptions");
			} else {
				SystemProperties.set("persist.sys.runmky.ises", "");
			}
			if (MNC) {
				SystemProperties.set("persist.sys.runmky.mncs",
						"--monitor-native-crashes");
			} else {
				SystemProperties.set("persist.sys.runmky.mncs", "");
			}
			if (INC) {
				SystemProperties.set("persist.sys.runmky.inc",
						"--ignore-native-crashes");
			} else {
				SystemProperties.set("persist.sys.runmky.inc", "");
			}
			SystemProperties.set("persist.sys.runmky.seed",
					String.valueOf(seed));
			SystemProperties.set("persist.sys.runmky.ed", String.valueOf(ed));
			// Resetting maxtime to 0 sends the next boot down the single-run branch, not the
			// repeat loop.
			SystemProperties.set("persist.sys.runmky.maxtime", "0");
			SystemProperties.set("persist.sys.runmky.currenttime", "0");
			SystemProperties.set("persist.sys.runmky.storage", "0");
			SystemProperties.set("persist.sys.runmky.ec", String.valueOf(ec));
			SystemProperties.set("persist.sys.runmky.type", "101");
			// typeid is only ever raised here; it goes back to "0" when the boot handler ends the
			// run.
			if(typeid > 0){
				SystemProperties.set("persist.sys.runmky.typeid", "1");
			}
			SystemProperties.set("persist.sys.runmky.sl", "2");

			// The marker is written after every option, so a boot that sees "CUST" finds the run's
			// settings complete.
			SystemProperties.set("persist.sys.runmky", "CUST");
			Log.e("Monkey", "start monkey from intent....");
			
		} 
		else if(action.equals("android.intent.action.BOOT_COMPLETED")){
			String rkflag = SystemProperties.get("persist.sys.runmky", "");
			if (!rkflag.equals("CUST")) {
				return;
			}
			int sl = SystemProperties.getInt("persist.sys.runmky.sl", 0);
			int groupindex = SystemProperties.getInt("persist.sys.runmky.groupindex", 0);
			// Group mode goes on only when sl is 21 and a group is already in progress. Index 2
			// becomes 3, and getNextPkgName(3) picks the package. An empty name ends the group and
			// resets the index to 0.
			if(sl == 21 && groupindex > 0){
				groupindex++;
				String nextpkgname = RunMkyActivity.getNextPkgName(groupindex);
				if (nextpkgname.equals("")) {
					Toast.makeText(context,
							"Group apps Mky test finish!", Toast.LENGTH_LONG)
							.show();
					SystemProperties.set("persist.sys.runmky.groupindex","0");
				} else {
					// The advanced index is stored only after the next package's run has been
					// launched.
					String toastmsg = RunMkyActivity.runMonkey(3,
							nextpkgname);
					Toast.makeText(context, toastmsg, Toast.LENGTH_LONG)
							.show();
					SystemProperties.set("persist.sys.runmky.groupindex","" + groupindex);
					Log.e(TAG, "Current group index:" + groupindex);
				}
			}
			else{
			int maxtime = Integer.valueOf(SystemProperties.get(
					"persist.sys.runmky.maxtime", "0"));
			int currenttime = Integer.valueOf(SystemProperties.get(
					"persist.sys.runmky.currenttime", "0"));
			// maxtime 0 means no repeat loop is running, so a boot with the marker still set means
			// the run ended in a reboot. Type "101" is the value the start action writes, and only
			// that type gets a report.
			if (maxtime == 0) {
				String rkytype = SystemProperties.get("persist.sys.runmky.type", "0");
				if (rkytype.equals("101")) {
					String pathString = SystemProperties.get("persist.sys.runmky.resultpath", "/sdcard/AutoTest/result.txt");
					try {
						// The writer opens with append false, so any earlier result is
						// overwritten. The lines are: the status, "monkey", the status again, the
						// seed, three "--" fields, the stored start time, and elapsedRealtime
						// (milliseconds since this boot).
						BufferedWriter bufferedWriter = new BufferedWriter(
								new FileWriter(pathString,false));
						
						bufferedWriter.write("abnormal reboot");
						bufferedWriter.write("\n");

						bufferedWriter.write("monkey");

						bufferedWriter.write("\n");

						bufferedWriter.write("abnormal reboot");
						bufferedWriter.write("\n");

						bufferedWriter.write(SystemProperties.get(
								"persist.sys.runmky.seed", "0"));
						bufferedWriter.write("\n");

						bufferedWriter.write("--");
						bufferedWriter.write("\n");
						bufferedWriter.write("--");
						bufferedWriter.write("\n");
						bufferedWriter.write("--");
						bufferedWriter.write("\n");
						bufferedWriter.write(SystemProperties.get(
								"persist.sys.runmky.starttime", "0"));
						bufferedWriter.write("\n");

						bufferedWriter.write(String.valueOf(SystemClock
								.elapsedRealtime()));
						bufferedWriter.write("\n");

						bufferedWriter.close();
						Log.e("Monkey", "Write monkey test result finish~");
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("Monkey", "Write monkey test result error~");
					}
					
					File f = new File(pathString);
					try {
						// ownerOnly false grants these bits to all users. This still runs if the
						// write failed.
						f.setReadable(true, false);
						f.setWritable(true, false);
						f.setExecutable(true, false);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "set monkey test report access right fail...");
					}
					
				}
				// Clearing the marker and typeid stops the next boot from handling this run again.
				SystemProperties.set("persist.sys.runmky", "");
				SystemProperties.set("persist.sys.runmky.typeid", "0");
						
				// With smanf set, the receiver waits, shows a toast, waits again, then starts a
				// shutdown request. KEY_CONFIRM false asks for no confirmation dialog.
				if(SystemProperties.getBoolean("persist.sys.runmky.smanf", false)){
					try {
						Thread.sleep(30000);
						Toast.makeText(context,
								"Previous FIH monkey test is abnormally aborted, shut down ME 60 seconds later...",
								Toast.LENGTH_LONG).show();
						Log.e(TAG, "shutdown ME for monkey test after 20 seconds...");
						Thread.sleep(10000);
						Intent intent2 = new Intent(
								"android.intent.action.ACTION_REQUEST_SHUTDOWN");
						intent2.putExtra("android.intent.extra.KEY_CONFIRM",
								false);
						intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent2);	
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				
				SystemProperties.set("persist.sys.runmky.type", String.valueOf(0));
			} else {
				Log.e("Monkey", "rkyMonkey is triggered...:");
				try {
			        Thread.sleep(3000);
			    } catch (InterruptedException e) {
			        e.printStackTrace();
			    }
				// Once the counter reaches maxtime, all loop properties are cleared. Otherwise the
				// counter is incremented before runMonkey starts, so the next boot already sees
				// the new count. For example, current 2 and max 5 stores 3, while the toast still
				// shows 2.
				if (currenttime >= maxtime) {
					SystemProperties.set("persist.sys.runmky", "");
					SystemProperties.set("persist.sys.runmky.maxtime", "0");
					SystemProperties.set("persist.sys.runmky.currenttime", "0");
					Log.e("Monkey", "reset properties...(" + currenttime + ","
							+ maxtime + ")");
				} else {

					SystemProperties.set("persist.sys.runmky.currenttime", "" + (currenttime + 1));
					RunMkyActivity.runMonkey(1,"");
					Toast.makeText(context, "Run the " + currenttime + "th monkey test ...",
							Toast.LENGTH_LONG).show();
					Log.e("Monkey", "Set property to...(" + currenttime + ","
							+ maxtime + ")");
				}

			}
			}
		}
	}
}
