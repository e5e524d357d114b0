/*
 * Builds a settings screen for a monkey stress run and passes the chosen parameters to the rest of
 * the system through persist.sys.runmky.* system properties, plus a white list file for single-app
 * runs. onCreate either shows the screen or, when a group run is under way, reads the next package
 * from a group white list file, schedules runMonkey for it and finishes. The spinner, seek bar,
 * radio button and check box listeners keep the selection fields current. startMkyTest re-reads
 * most spinners, turns the screen state into properties, writes the run flag property after the
 * others and closes the activity. The static runMonkey and getNextPkgName serve both paths, and
 * the group index property carries the group run's position from one launch to the next.
 */
package com.melrolia.tools.RunMkyActivity;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Holds the view references and the last value chosen in each spinner; the listeners write these
 * fields and startMkyTest reads them.
 */
public class RunMkyActivity extends Activity {
    private String TAG = "MKY";
    private ArrayAdapter<CharSequence> mProjAdapter;
    private ArrayAdapter<CharSequence> mEventDelayAdapter;
    private ArrayAdapter<CharSequence> mStorageAdapter;
    private ArrayAdapter<CharSequence> mListOptionAdapter;
    private ArrayAdapter<CharSequence> mTestTimesAdapter;
    /**
     * Defaults used until the matching listener fires. startMkyTest re-reads most spinners, but
     * appSelection is set only by its listener or by the group lookup.
     */
    private String projSelection = "CUST";
    private String appSelection = "com.cooliris.media";
    private String eventDelaySelection = "200";
    private String storageSelection = "External storage";
    private String listoptionSelection = "None";
    /**
     * Holds the test times item text, which startMkyTest stores unchanged as the maxtime property.
     */
    private String testtimesSelection = "0";
    private Spinner spiner_proj;
    private Spinner spiner_app;
    private Spinner spiner_eventdelay;
    private Spinner spiner_storage;
    private Spinner spiner_listoption;
    private Spinner spiner_testtimes;
    private TextView text_appprompt;
    private RadioButton radiobutton_criteria;

    private TextView mTxtSeed;
    private TextView mTxtIgnoreCrashes;
    private TextView mTxtIgnoreTimeouts;
    private TextView mTxtIgnoreSecurityExceptions;
    private TextView mTxtMonitorNativeCrashes;
    private TextView mTxtStopAtBlockedEvents;
    private TextView mTxtShutdownME;
    private TextView mTxtShutdownMEwhenAbnormal;
    private EditText mEditSeed;
    private CheckBox mCheckIgnoreCrashes;
    private CheckBox mCheckIgnoreTimeouts;
    private CheckBox mCheckIgnoreSecurityExceptions;
    private CheckBox mCheckMonitorNativeCrashes;
    private CheckBox mCheckStopAtBlockedEvents;
    private CheckBox mCheckShutdownME;
    private CheckBox mCheckShutdownMEwhenAbnormal;
    private Button mBtnDetailSettings;

    private Button mkyStart;
    private Dialog onDialogWaiting = null;
    private Timer mWaitingTimer=null;
    private static Timer mTimer = null;

    private SeekBar seek_criteria;
    private TextView text_criteria;
    private List<String> pkgNames;

    final private String REASON = "REASON";
    /**
     * Storage spinner position saved to the storage property. It starts at 1, so if the storage
     * listener never runs, getNextPkgName maps it to the internal SD card path.
     */
    private int selStorageIndex = 1;
    /**
     * -1 means no criteria was chosen, which makes startMkyTest write the default criteria value
     * of 500000.
     */
    private int criteria_progress = -1;

    /**
     * Whether the detail settings views are shown; the detail button toggles it and
     * checkDetailSettingsDisplay applies it.
     */
    private boolean bDetailSettingsUI = false;
    /**
     * Value written to the sl property: a bit field for custom runs, or 20 or 21 for the system
     * and single-app projects.
     */
    private int selection = 0;

    @Override
    public void onDestroy() {
      super.onDestroy();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // When the running flag property is the string true, only a toast is shown and no run is
        // set up.
        if("true".equals(SystemProperties.get("persist.sys.fih_monkey"))) {
            Toast.makeText(RunMkyActivity.this, "Monkey is running!!!", Toast.LENGTH_LONG).show();
            Log.d(TAG, "Monkey is running");
        }
        else {
            //Get last current index in group mode, 0 is not group mode
            int iCurrentIndex = SystemProperties.getInt("persist.sys.runmky.groupindex", 0);
            String pkgName = "";
            // A positive index means a group run is under way; the default of 0 is an ordinary
            // launch.
            if(iCurrentIndex > 0){
                //Group mode, next package
                iCurrentIndex++;

                // The stored index is the line last run, so after the increment 1 becomes 2 and
                // the second line of the group list is read.
                pkgName = getNextPkgName(iCurrentIndex);
                // An empty result means the list has no such line or couldn't be read. The group
                // run then ends, and the index is reset to 0 so that the next launch is an
                // ordinary one.
                if(pkgName.equals(""))
                {
                    String	mkyMsg = "Group apps Mky test finish!";
                    Toast.makeText(RunMkyActivity.this, mkyMsg, Toast.LENGTH_LONG).show();
                    SystemProperties.set("persist.sys.runmky.groupindex", String.valueOf(0));
                }
                else{
                    //Wait before starting the next package
                    Log.e(TAG,"Rebooting system because: Monkey Test");
                    // Final copies so the delayed runnable can capture them.
                    final String nextPkgName = pkgName;
                    final int iNextIndex = iCurrentIndex;
                    // The next package starts 20000 ms (20 s) later on the main looper, so
                    // onCreate does not block the UI thread meanwhile.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            // Type 3 runs a single package: runMonkey writes it to the white list
                            // and sets the run properties. The new index is stored only
                            // afterwards, inside the runnable, so until the delay passes the
                            // property still holds the previous line number.
                            String mkyMsg = RunMkyActivity.runMonkey(3, nextPkgName);
                            Toast.makeText(RunMkyActivity.this, mkyMsg, Toast.LENGTH_LONG).show();
                            SystemProperties.set("persist.sys.runmky.groupindex", String.valueOf(iNextIndex));
                            Log.e(TAG,"Current group index:"+iNextIndex);
                        }
                    }, 20000);
                }
                //Exit, continue running Monkey test
                finish();
            }

            // Binds every view that the listeners, checkProjSelection and
            // checkDetailSettingsDisplay use later.
            setContentView(R.layout.run_mky_display);
            spiner_proj = (Spinner) findViewById(R.id.projspinner);
            spiner_app = (Spinner) findViewById(R.id.appselspinner);
            spiner_eventdelay = (Spinner) findViewById(R.id.eventdelayspinner);
            spiner_storage = (Spinner) findViewById(R.id.storagespinner);
            spiner_listoption = (Spinner) findViewById(R.id.listoptionspinner);
            spiner_testtimes = (Spinner) findViewById(R.id.testtimesspinner);
            seek_criteria=(SeekBar)findViewById(R.id.criteriaseekbar);
            text_appprompt = (TextView) findViewById(R.id.appseltext);
            text_criteria=(TextView)findViewById(R.id.criteria_text);
            radiobutton_criteria=(RadioButton)findViewById(R.id.radiobutton_criteria);
            mTxtSeed = (TextView) findViewById(R.id.txtSeed);
            mTxtIgnoreCrashes = (TextView) findViewById(R.id.txtIgnoreCrashes);
            mTxtIgnoreTimeouts = (TextView) findViewById(R.id.txtIgnoreTimeouts);
            mTxtIgnoreSecurityExceptions = (TextView) findViewById(R.id.txtIgnoreSecurityExceptions);
            mTxtMonitorNativeCrashes = (TextView) findViewById(R.id.txtMonitorNativeCrashes);
            mTxtStopAtBlockedEvents = (TextView) findViewById(R.id.txtStopAtBlockedEvents);
            mTxtShutdownME = (TextView) findViewById(R.id.txtShutdownME);
            mTxtShutdownMEwhenAbnormal = (TextView) findViewById(R.id.txtShutdownMEwhenAbnormal);
            mEditSeed = (EditText) findViewById(R.id.editSeed);
            mCheckIgnoreCrashes = (CheckBox) findViewById(R.id.checkIgnoreCrashes);
            mCheckIgnoreTimeouts = (CheckBox) findViewById(R.id.checkIgnoreTimeouts);
            mCheckIgnoreSecurityExceptions = (CheckBox) findViewById(R.id.checkIgnoreSecurityExceptions);
            mCheckMonitorNativeCrashes = (CheckBox) findViewById(R.id.checkMonitorNativeCrashes);
            mCheckStopAtBlockedEvents = (CheckBox) findViewById(R.id.checkStopAtBlockedEvents);
            mCheckShutdownME = (CheckBox) findViewById(R.id.checkShutdownME);
            mCheckShutdownMEwhenAbnormal = (CheckBox) findViewById(R.id.checkShutdownMEwhenAbnormal);
            mBtnDetailSettings = (Button) findViewById(R.id.btn_detail_settings);
            mBtnDetailSettings.setOnClickListener(mBtnDetailSettingsListener);
            // A seed of 0 makes startMkyTest pick a random seed, so the field starts there.
            mEditSeed.setText("0");

            //init control value of detail settings
            if (SystemProperties.get("persist.sys.runmky.paraset", "").equals("")) {
              SystemProperties.set("persist.sys.runmky.icrashes", "--ignore-crashes");
              SystemProperties.set("persist.sys.runmky.itimeouts", "--ignore-timeouts");
              SystemProperties.set("persist.sys.runmky.ises", "--ignore-security-exceptions");
              SystemProperties.set("persist.sys.runmky.paraset", "1");
            }
            // Each of these four properties holds either its command-line option or an empty
            // string, so any non-empty value checks its box.
            if(SystemProperties.get("persist.sys.runmky.icrashes", "").equals(""))
                mCheckIgnoreCrashes.setChecked(false);
            else
                mCheckIgnoreCrashes.setChecked(true);
            if(SystemProperties.get("persist.sys.runmky.itimeouts", "").equals(""))
                mCheckIgnoreTimeouts.setChecked(false);
            else
              mCheckIgnoreTimeouts.setChecked(true);
            if(SystemProperties.get("persist.sys.runmky.ises", "").equals(""))
              mCheckIgnoreSecurityExceptions.setChecked(false);
            else
              mCheckIgnoreSecurityExceptions.setChecked(true);
            if(SystemProperties.get("persist.sys.runmky.mncs", "").equals(""))
              mCheckMonitorNativeCrashes.setChecked(false);
            else
              mCheckMonitorNativeCrashes.setChecked(true);
            // These three are stored as true or false and read with a false default.
            mCheckStopAtBlockedEvents.setChecked(SystemProperties.getBoolean("persist.sys.runmky.sbe", false));
            mCheckShutdownME.setChecked(SystemProperties.getBoolean("persist.sys.runmky.smf", false));
            mCheckShutdownMEwhenAbnormal.setChecked(SystemProperties.getBoolean("persist.sys.runmky.smanf", false));

            mkyStart = (Button) findViewById(R.id.mkystart);
            mkyStart.setOnClickListener(mkyStartPress);

            // Project choice is restored from the saved spinner position, which is kept as a
            // string defaulting to 0. Integer.valueOf throws if that entry isn't a number.
            mProjAdapter = ArrayAdapter.createFromResource(this, R.array.Projects, android.R.layout.simple_spinner_dropdown_item);
            spiner_proj.setAdapter(mProjAdapter);
            spiner_proj.setOnItemSelectedListener(selectProjListener);

            // Spinner positions survive restarts in the private Preference file, which the project
            // and storage listeners write.
            SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
            String selectedItem = settings.getString("selected_proj", "0");
            spiner_proj.setSelection(Integer.valueOf(selectedItem));
            // Applies the app selector and detail view visibility for the current projSelection
            // now; the project listener repeats this whenever a selection is delivered.
            checkProjSelection();
            spiner_proj.requestFocus();

            //For Application Selection: list all installed packages
            pkgNames = new ArrayList<String>();
            // The app spinner lists every installed package name in the order the package manager
            // returns them.
            List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
            for (ApplicationInfo packageInfo : packages) {
                pkgNames.add(packageInfo.packageName);
            }

            ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, pkgNames);
            mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spiner_app.setAdapter(mAdapter);
            spiner_app.setOnItemSelectedListener(selectAppListener);
            // Hides the app selector regardless of the call above. It shows again only when the
            // project listener runs checkProjSelection with the single-app project.
            text_appprompt.setVisibility(View.GONE);
            spiner_app.setVisibility(View.GONE);

            //For Event Delay Selection
            mEventDelayAdapter = ArrayAdapter.createFromResource(this, R.array.EventDelays, android.R.layout.simple_spinner_dropdown_item);
            spiner_eventdelay.setAdapter(mEventDelayAdapter);
            // Position 1 is preselected without animation. startMkyTest reads the selected item
            // text as the delay, which its toast reports in milliseconds.
            spiner_eventdelay.setSelection(1,false);
            spiner_eventdelay.setOnItemSelectedListener(selectEventDelayListener);

            //For Storage Selection
            mStorageAdapter = ArrayAdapter.createFromResource(this, R.array.Storages, android.R.layout.simple_spinner_dropdown_item);
            spiner_storage.setAdapter(mStorageAdapter);
            spiner_storage.setOnItemSelectedListener(selectStorageListener);

            // Storage choice is restored the same way as the project, from selected_storage.
            String selectedStorageitem = settings.getString("selected_storage", "0");
            spiner_storage.setSelection(Integer.valueOf(selectedStorageitem));

            //For List Option Selection
            mListOptionAdapter = ArrayAdapter.createFromResource(this, R.array.Listoption, android.R.layout.simple_spinner_dropdown_item);
            // The list option text decides the blacklist or whitelist bit in startMkyTest.
            spiner_listoption.setAdapter(mListOptionAdapter);
            spiner_listoption.setOnItemSelectedListener(selectListOptionListener);

            //For Test Times Selection
            mTestTimesAdapter = ArrayAdapter.createFromResource(this, R.array.TestTimes, android.R.layout.simple_spinner_dropdown_item);
            spiner_testtimes.setAdapter(mTestTimesAdapter);
            spiner_testtimes.setOnItemSelectedListener(selectTestTimesListener);

            //For Criteria Selection
            seek_criteria.setEnabled(false);
            seek_criteria.setOnSeekBarChangeListener(seekCriteriaListener);

            // The listener keeps its own flag and sets both the seek bar's enabled state and the
            // button's checked state from it, so each click flips the criteria between on and off.
            radiobutton_criteria.setOnClickListener(new Button.OnClickListener(){
              private boolean radiobutton_criteria_flag=false;
              @Override
              public void onClick(View v) {
                  seek_criteria.setEnabled(!radiobutton_criteria_flag);
                  radiobutton_criteria.setChecked(!radiobutton_criteria_flag);

                  radiobutton_criteria_flag=!radiobutton_criteria_flag;

                  // Switching off clears the shown value and resets criteria_progress to -1, so
                  // startMkyTest falls back to the default criteria.
                  if (radiobutton_criteria_flag==false) {
                    text_criteria.setText("");
                    criteria_progress = -1;
                  }
                }
              });

            }
        }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each press flips between showing and hiding the detail settings.
     */
    private View.OnClickListener mBtnDetailSettingsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            bDetailSettingsUI = !bDetailSettingsUI;
            checkDetailSettingsDisplay();
        }
    };

    private View.OnClickListener mkyStartPress = new View.OnClickListener() {
        public void onClick(View v) {
            startMkyTest();
        }
    };

    /**
     * Writes every run parameter as a system property and finishes the activity. On a storage
     * failure, a missing group list or a failed white list write it stops early, and the activity
     * stays open.
     */
    private void startMkyTest() {
        boolean bSDcardExist, SDcardMountedPoint;
        String mkyMsg;
        bSDcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        SDcardMountedPoint = SystemProperties.get("EXTERNAL_STORAGE_STATE", "No-Media").equals("Mounted");
        // The screen-off timeout is set to -1 before any check, so it changes even when the start
        // fails below.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);

        // The check uses the storage text last stored by its listener, before the spinner is
        // re-read below. Any choice other than the internal storage item requires mounted external
        // storage.
        if(!storageSelection.equals("Internal Storage") && !bSDcardExist)
        {
            mkyMsg="Fail!!! , can't detect SD card!!!";
            Toast.makeText(RunMkyActivity.this, mkyMsg, Toast.LENGTH_LONG).show();
        }
        else
        {
            // The spinners are re-read so the properties written below match what is on screen.
            if(spiner_eventdelay!=null) {
                eventDelaySelection = spiner_eventdelay.getSelectedItem().toString();
            }

           if(spiner_storage!=null) {
                storageSelection = spiner_storage.getSelectedItem().toString();
            }

            if(spiner_listoption!=null) {
                listoptionSelection = spiner_listoption.getSelectedItem().toString();
            }

            if(spiner_testtimes!=null) {
                testtimesSelection = spiner_testtimes.getSelectedItem().toString();
            }


            //For set seed
            int iSeedValue;
            try {
                iSeedValue = Integer.valueOf(mEditSeed.getText().toString());
            } catch (NumberFormatException e) {
                // empty or invalid seed is treated as 0
                iSeedValue = 0;
            }
            // if seed is 0, random a value between 1~65536
            if(iSeedValue == 0)
              iSeedValue = (int) ((Math.random() * 65536) + 1);
            SystemProperties.set("persist.sys.runmky.seed", String.valueOf(iSeedValue));

            //For set event delay
            SystemProperties.set("persist.sys.runmky.ed", eventDelaySelection);

            // currenttime restarts at 1 on each new start, while maxtime takes the chosen test
            // times text.
            SystemProperties.set("persist.sys.runmky.maxtime", testtimesSelection);
            SystemProperties.set("persist.sys.runmky.currenttime", "1");
            // Stores the storage spinner position, which getNextPkgName maps to the group list
            // path: 0 is internal storage, 1 the internal SD card and 2 the external SD card.
            SystemProperties.set("persist.sys.runmky.storage", String.valueOf(selStorageIndex));

            Log.d(TAG, "property set: seed= " + String.valueOf(iSeedValue) + ",proj=" + projSelection + ",evtDelay=" + eventDelaySelection);

            // A checked option stores its command-line option string and an unchecked one an empty
            // string, the form onCreate reads back to set the boxes.
            if (mCheckIgnoreCrashes.isChecked())
              SystemProperties.set("persist.sys.runmky.icrashes", "--ignore-crashes");
            else
              SystemProperties.set("persist.sys.runmky.icrashes", "");
            if (mCheckIgnoreTimeouts.isChecked())
              SystemProperties.set("persist.sys.runmky.itimeouts", "--ignore-timeouts");
            else
              SystemProperties.set("persist.sys.runmky.itimeouts", "");
            if (mCheckIgnoreSecurityExceptions.isChecked())
              SystemProperties.set("persist.sys.runmky.ises", "--ignore-security-exceptions");
            else
              SystemProperties.set("persist.sys.runmky.ises", "");
            if (mCheckMonitorNativeCrashes.isChecked())
              SystemProperties.set("persist.sys.runmky.mncs", "--monitor-native-crashes");
            else
              SystemProperties.set("persist.sys.runmky.mncs", "");
            // These three are stored as true and false and read back with getBoolean in onCreate.
            if (mCheckStopAtBlockedEvents.isChecked())
              SystemProperties.set("persist.sys.runmky.sbe", "true");
            else
              SystemProperties.set("persist.sys.runmky.sbe", "false");
            if (mCheckShutdownME.isChecked())
              SystemProperties.set("persist.sys.runmky.smf", "true");
            else
              SystemProperties.set("persist.sys.runmky.smf", "false");
            if (mCheckShutdownMEwhenAbnormal.isChecked())
              SystemProperties.set("persist.sys.runmky.smanf", "true");
            else
              SystemProperties.set("persist.sys.runmky.smanf", "false");

            // selection is a bit field: 0x1 external storage, 0x2 blacklist, 0x4 whitelist.
            // External plus whitelist gives 5. The field is cleared first, so no bits from an
            // earlier press in the same instance stay set.
            selection = 0;
            if (storageSelection.startsWith("External")) {
                selection |= 0x1;
            }
            // Blacklist and Whitelist exclude each other here. None adds no bit, so None with
            // internal storage gives 0.
            if (listoptionSelection.equals("Blacklist")) {
                selection |= 0x2;

            }else if( listoptionSelection.equals("Whitelist")){
                selection |= 0x4;
            }

            // A chosen criteria is stored as progress times 10000, so progress 5 gives 50000.
            if (!"".equals(text_criteria.getText()) && criteria_progress != -1) {
              SystemProperties.set("persist.sys.runmky.ec",  String.valueOf(criteria_progress*10000));
              Log.d(TAG, "Set progress:" + String.valueOf(criteria_progress*10000));
            }
            else
              SystemProperties.set("persist.sys.runmky.ec", "500000");  //Default value


            // projSelection is refreshed only here, after the log line above, and type starts at 1
            // for a custom run.
            if(spiner_proj!=null) {
                projSelection = spiner_proj.getSelectedItem().toString();

                SystemProperties.set("persist.sys.runmky.type", String.valueOf(1));

                //Group mode: start with the first package of the group white list
                if (projSelection.equals("FIH_AppGroup"))
                {
                    appSelection = getNextPkgName(1);
                    if(appSelection.equals(""))
                    {
                        Toast.makeText(RunMkyActivity.this, "No GroupWhiteList.txt is found, test abort...", Toast.LENGTH_LONG).show();
                        SystemProperties.set("persist.sys.runmky.groupindex", String.valueOf(0));
                        return;
                    }
                    else
                        SystemProperties.set("persist.sys.runmky.groupindex", String.valueOf(1));
                }

                //System Monkey Test
                if (projSelection.equals("Moto_Sys"))
                {
                    // These project choices replace the bit field built above rather than adding
                    // to it, so a value of 5 from external storage plus whitelist becomes 20.
                    selection = 20;
                    SystemProperties.set("persist.sys.runmky.type", String.valueOf(2));
                }
                else if (projSelection.equals("FIH_App")||projSelection.equals("FIH_AppGroup"))
                {
                    // The group project also takes this branch, with appSelection already set to
                    // the first group line.
                    selection = 21;
                    SystemProperties.set("persist.sys.runmky.type", String.valueOf(3));
                    // Only the part after the last dot is stored, so a.b.c gives c. A name without
                    // a dot is stored whole, because lastIndexOf returns -1 and substring starts
                    // at 0.
                    SystemProperties.set("persist.sys.runmky.pkgname", appSelection.substring(appSelection.lastIndexOf(".")+1));
                    try{
                        // The path is relative to the process working directory and the file is
                        // overwritten. A write failure is logged and shown, and nothing starts.
                        BufferedWriter bw1 = new BufferedWriter(new FileWriter("./data/WhiteList.txt", false));
                        bw1.write(appSelection);
                        bw1.close();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG,"Write white list error~");
                        Toast.makeText(RunMkyActivity.this, "Write white list error~", Toast.LENGTH_LONG).show();
                        return;
                    }
                }

            }

            // The run flag property is written after every other property in this method, and only
            // when no early return was taken.
            SystemProperties.set("persist.sys.runmky.sl", String.valueOf(selection));
            SystemProperties.set("persist.sys.runmky", "CUST");

            // iSeedValue is the final seed here, random when the field held 0.
            mkyMsg="OK Run Monkey event delay = "+eventDelaySelection+"ms, seed = "+iSeedValue;
            Toast.makeText(RunMkyActivity.this, mkyMsg, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Saves the position rather than the text, so the restore in onCreate depends on the order of
     * the Projects array.
     */
    private AdapterView.OnItemSelectedListener selectProjListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View v, int position, long id)
        {
            projSelection = spiner_proj.getSelectedItem().toString();
            SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
            settings.edit()
                .putString("selected_proj", String.valueOf(spiner_proj.getSelectedItemPosition()))
                .commit();
            Log.d(TAG, "projSelection = " + projSelection);
            checkProjSelection();
        }
        public void onNothingSelected(AdapterView arg0) {}
    };

    /**
     * The only place the app choice is taken from the screen; startMkyTest doesn't re-read this
     * spinner.
     */
    private AdapterView.OnItemSelectedListener selectAppListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View v, int position, long id)
        {
            appSelection = spiner_app.getSelectedItem().toString();
            Log.d(TAG, "appSelection = " + appSelection);
        }
        public void onNothingSelected(AdapterView arg0) {}
    };

    private AdapterView.OnItemSelectedListener selectEventDelayListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View v, int position, long id)
        {
            eventDelaySelection = spiner_eventdelay.getSelectedItem().toString();
            Log.d(TAG, "eventDelaySelection = " + eventDelaySelection);
        }
        public void onNothingSelected(AdapterView arg0) {}
    };

    /**
     * Keeps both the item text, used for the external storage check and bit, and the position,
     * which is saved to preferences and to the storage property.
     */
    private AdapterView.OnItemSelectedListener selectStorageListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View v, int position, long id)
        {
            storageSelection = spiner_storage.getSelectedItem().toString();
            selStorageIndex = spiner_storage.getSelectedItemPosition();

            SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
            settings.edit()
                .putString("selected_storage", String.valueOf(selStorageIndex))
                .commit();

            Log.d(TAG, "storageSelection = " + storageSelection);
        }
        public void onNothingSelected(AdapterView arg0) {}
    };

    private AdapterView.OnItemSelectedListener selectListOptionListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View v, int position, long id)
        {
           listoptionSelection = spiner_listoption.getSelectedItem().toString();
           Log.d(TAG, "listoptionSelection = " + listoptionSelection);
        }
        public void onNothingSelected(AdapterView arg0) {}
    };

    private AdapterView.OnItemSelectedListener selectTestTimesListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView parent, View v, int position, long id)
        {
           testtimesSelection = spiner_testtimes.getSelectedItem().toString();
           Log.d(TAG, "testtimesSelection = " + testtimesSelection);
        }
        public void onNothingSelected(AdapterView arg0) {}
    };

    private SeekBar.OnSeekBarChangeListener seekCriteriaListener = new SeekBar.OnSeekBarChangeListener() {

        // The value shown and later written is progress times 10000. The logged criteria uses
        // another formula and isn't stored.
        public void onProgressChanged(SeekBar seek_criteria, int progress, boolean fromUser) {
          Log.d(TAG, "progress = "+progress+",criteria = "+(progress+12)*100);
          criteria_progress = progress;
          text_criteria.setText(String.valueOf(progress*10000));
        }

        public void onStartTrackingTouch(SeekBar seek_criteria) {
        }

        public void onStopTrackingTouch(SeekBar seek_criteria) {
        }
    };

    /**
     * Only the single-app project shows the app selector; the group project takes its packages
     * from the group white list instead. Detail view visibility is re-applied on each call.
     */
    private void checkProjSelection() {
        if (projSelection.equals("FIH_App")){
           text_appprompt.setVisibility(View.VISIBLE);
           spiner_app.setVisibility(View.VISIBLE);
        }
        else{
           text_appprompt.setVisibility(View.GONE);
           spiner_app.setVisibility(View.GONE);
        }
        checkDetailSettingsDisplay();
    }

    /**
     * Starts a run without the settings screen, always with a fresh random seed of 1..65536. Type
     * 2 gives field value 20 and type 3 gives 21 plus the white list file. Any other type leaves
     * the type property as it was and writes 0. The returned message names a package only for type
     * 3; when the white list file can't be written it is the error and nothing starts.
     */
    public static String runMonkey(int iType, String pkgStr){
        String mkyMsg="";
        String pkgName = "";
        int selection = 0;
        // A new seed is drawn on every call; the screen's seed field plays no part here.
        int iRandomSeedValue = (int) ( (Math.random() * 65536) + 1);
        SystemProperties.set("persist.sys.runmky.seed", String.valueOf(iRandomSeedValue));
        switch(iType){
            case 2:
                selection = 20;
                SystemProperties.set("persist.sys.runmky.type", String.valueOf(2));
                break;
            case 3:
                selection = 21;
                // As in startMkyTest, only the last dot-separated part goes to the pkgname
                // property, while the white list file gets the full string.
                pkgName = pkgStr.substring(pkgStr.lastIndexOf(".")+1);
                SystemProperties.set("persist.sys.runmky.type", String.valueOf(3));
                SystemProperties.set("persist.sys.runmky.pkgname", pkgName);
                try{
                      BufferedWriter bw1 = new BufferedWriter(new FileWriter("./data/WhiteList.txt", false));
                      bw1.write(pkgStr);
                      bw1.close();
                }
                catch (Exception e) {
                      e.printStackTrace();
                      Log.e("MKY","Write white list error~");
                      return "Write white list error~";
                }
                break;
            default:
                  break;
        }
        // In the type 3 case, sl and the run flag are written only after the white list write has
        // succeeded.
        SystemProperties.set("persist.sys.runmky.sl", String.valueOf(selection));
        SystemProperties.set("persist.sys.runmky", "CUST");
        mkyMsg="RunMonkey Test "+pkgName+"...";
        return mkyMsg;
    }

    //Get the line at the given 1-based order of the group white list, "" if there is none
    public static String getNextPkgName(int iLineOrder){
        String pkgBuff="";
        // storageName starts as internal storage, so a storage index other than 0, 1 or 2 reads
        // the data path.
        int iStorage=0;
        String storageName = "Internal Storage";

        //Get storage setting from monkey test parameter
        iStorage = SystemProperties.getInt("persist.sys.runmky.storage", 0);
        //Index 0:Internal Storage /  Index 1:Internal SD card/  Index 2:Externnal SD card

        switch(iStorage){
            case 0:
                storageName = "Internal Storage";
                break;
            case 1:
                storageName = "Internal SD Card";
                break;
            case 2:
                storageName = "External SD Card";
                break;
        }

        String path="";
        if(storageName.equals("Internal Storage"))
        {
            // These paths are relative to the process working directory.
            path = "./data/MKY_LOG/GroupWhiteList.txt";
        }
        else if(storageName.equals("Internal SD Card"))
        {
            path = "./mnt/sdcard/MKY_LOG/GroupWhiteList.txt";
        }
        else if(storageName.equals("External SD Card"))
        {
            path = "./mnt/ext_sdcard/MKY_LOG/GroupWhiteList.txt";
        }
        else{
                path = "./data/MKY_LOG/GroupWhiteList.txt";
        }

        File file = new File(path);
        BufferedReader bufferreader = null;
        try
        {
            String strLine = "";
            int iCount = 0;

            // Counts lines from 1 and stops at the requested one. An order of 0 or less, or one
            // past the last line, leaves the empty result; for example, order 3 in a two-line file
            // returns an empty string.
            bufferreader = new BufferedReader(new FileReader(file));
            while(null != (strLine = bufferreader.readLine()))
            {
                //Find correct line
                iCount++;
                if(iCount==iLineOrder){
                    pkgBuff = strLine;
                    break;
                }
            }

        }
        catch(FileNotFoundException err)
        {
            // A missing or unreadable file is only logged, so callers get the same empty string as
            // for a missing line.
            Log.e("MKY", "FileNotFoundException("+path+") error for getting net pkg name...");
            err.printStackTrace();
        }
        catch(IOException err)
        {
            Log.e("MKY", "IOException("+path+") error for getting net pkg name...");
            err.printStackTrace();
        }
        finally
        {
            // The reader is closed whether or not a line was found.
            try
            {
               if(bufferreader != null)
                  bufferreader.close();
            }
            catch(IOException err)
            {
               err.printStackTrace();
            }
        }

        Log.e("MKY", "pkgName:"+pkgBuff+";("+path+")");

        return pkgBuff;
    }

    /**
     * Applies bDetailSettingsUI to the button label and, together, to all sixteen detail views:
     * eight labels, the seed field and seven check boxes.
     */
    private void checkDetailSettingsDisplay() {
        if (bDetailSettingsUI) {
            mBtnDetailSettings.setText(R.string.string_hide_detail_settings);
            mTxtSeed.setVisibility(View.VISIBLE);
            mTxtIgnoreCrashes.setVisibility(View.VISIBLE);
            mTxtIgnoreTimeouts.setVisibility(View.VISIBLE);
            mTxtIgnoreSecurityExceptions.setVisibility(View.VISIBLE);
            mTxtMonitorNativeCrashes.setVisibility(View.VISIBLE);
            mTxtStopAtBlockedEvents.setVisibility(View.VISIBLE);
            mTxtShutdownME.setVisibility(View.VISIBLE);
            mTxtShutdownMEwhenAbnormal.setVisibility(View.VISIBLE);
            mEditSeed.setVisibility(View.VISIBLE);
            mCheckIgnoreCrashes.setVisibility(View.VISIBLE);
            mCheckIgnoreTimeouts.setVisibility(View.VISIBLE);
            mCheckIgnoreSecurityExceptions.setVisibility(View.VISIBLE);
            mCheckMonitorNativeCrashes.setVisibility(View.VISIBLE);
            mCheckStopAtBlockedEvents.setVisibility(View.VISIBLE);
            mCheckShutdownME.setVisibility(View.VISIBLE);
            mCheckShutdownMEwhenAbnormal.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so hidden settings take no space in the layout.
            mBtnDetailSettings.setText(R.string.string_show_detail_settings);
            mTxtSeed.setVisibility(View.GONE);
            mTxtIgnoreCrashes.setVisibility(View.GONE);
            mTxtIgnoreTimeouts.setVisibility(View.GONE);
            mTxtIgnoreSecurityExceptions.setVisibility(View.GONE);
            mTxtMonitorNativeCrashes.setVisibility(View.GONE);
            mTxtStopAtBlockedEvents.setVisibility(View.GONE);
            mTxtShutdownME.setVisibility(View.GONE);
            mTxtShutdownMEwhenAbnormal.setVisibility(View.GONE);
            mEditSeed.setVisibility(View.GONE);
            mCheckIgnoreCrashes.setVisibility(View.GONE);
            mCheckIgnoreTimeouts.setVisibility(View.GONE);
            mCheckIgnoreSecurityExceptions.setVisibility(View.GONE);
            mCheckMonitorNativeCrashes.setVisibility(View.GONE);
            mCheckStopAtBlockedEvents.setVisibility(View.GONE);
            mCheckShutdownME.setVisibility(View.GONE);
            mCheckShutdownMEwhenAbnormal.setVisibility(View.GONE);
        }
    }
}
