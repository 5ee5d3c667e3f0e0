/*
 * Settings screen for the camera, with a back button, a timestamp format picker and three on/off
 * switches for shutter sound, front-camera mirroring and the timestamp overlay. Each choice is
 * stored at once through PreferenceHelper under the "setting" group as strings: the format as an
 * index from "0" to "4", and each switch as "open" or "close". Nothing needs saving on exit.
 * onCreate formats the current time five ways once, and both the label and the dialog list show
 * those fixed strings.
 */
package camera.best.libkirakriacamera.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import camera.best.libkirakriacamera.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import com.valvatec.dialog.PreferenceHelper;

public class TemplateStickerCameraSettingActivity extends AppCompatActivity {

    private SwitchCompat timeStampSwitch;
    private SwitchCompat frontMirrorSwitch;
    private SwitchCompat shutterSoundSwitch;

    private TextView timeTextView;
    /**
     * Each of these five holds the current time as a preview in one format with an AM or PM
     * suffix, built once in onCreate. Their order matches the dialog items and the cases in
     * selectTimeFormat.
     */
    private String dateFormatMdyShort;
    private String dateFormatYmd;
    private String dateFormatSlashShort;
    private String dateFormatSlashLong;
    private String dateFormatDotLong;

    /**
     * The selected format index as a decimal string, kept in step with the stored time_format
     * preference.
     */
    private String timeFormatIndex;
    /**
     * The last preview text; selectTimeFormat overwrites it as a side effect.
     */
    private String currentTimeText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_camera_setting);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Hides the status bar for this screen.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        findViewById(R.id.camera_setting_back)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });


        timeTextView = (TextView)findViewById(R.id.select_timestamp);

        long currentTime = System.currentTimeMillis();
        // The pattern hh is the 12-hour clock, so the suffix added below is what tells morning
        // from afternoon: at 14:05 the pattern yields 02:05 and the suffix is PM.
        SimpleDateFormat dateFormatMdyShort = new SimpleDateFormat("MM-dd-yy hh:mm");
        SimpleDateFormat dateFormatYmd = new SimpleDateFormat("yyyy-MM-dd hh:mm");
        SimpleDateFormat dateFormatSlashShort = new SimpleDateFormat("MM/dd/yy hh:mm");
        SimpleDateFormat dateFormatSlashLong = new SimpleDateFormat("MM/dd/yyyy hh:mm");
        SimpleDateFormat dateFormatDotLong = new SimpleDateFormat("MM.dd.yyyy hh:mm");
        String mAMPM = "";
        Calendar calendar = new GregorianCalendar();
        if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
            mAMPM = " AM";
        } else {
            mAMPM = " PM";
        }

        Date date = new Date(currentTime);
        this.dateFormatMdyShort = dateFormatMdyShort.format(date) + mAMPM;
        this.dateFormatYmd = dateFormatYmd.format(date) + mAMPM;
        this.dateFormatSlashShort = dateFormatSlashShort.format(date) + mAMPM;
        this.dateFormatSlashLong = dateFormatSlashLong.format(date) + mAMPM;
        this.dateFormatDotLong = dateFormatDotLong.format(date) + mAMPM;

        // A missing preference means no format has been chosen yet. Index 0 is used for display
        // but is not written back until the user picks one.
        timeFormatIndex = PreferenceHelper.getPreference(getApplicationContext(), "setting", "time_format");
        if(timeFormatIndex == null) {
            timeFormatIndex = "0";
            currentTimeText = this.dateFormatMdyShort;
        } else {
            currentTimeText = selectTimeFormat(timeFormatIndex);
        }

        timeTextView.setText(currentTimeText);

        findViewById(R.id.select_timestamp).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(TemplateStickerCameraSettingActivity.this);
                dialogBuilder.setTitle("Date Format");
                String[] items = new String[]{TemplateStickerCameraSettingActivity.this.dateFormatMdyShort,
                        TemplateStickerCameraSettingActivity.this.dateFormatYmd,
                        TemplateStickerCameraSettingActivity.this.dateFormatSlashShort,
                        TemplateStickerCameraSettingActivity.this.dateFormatSlashLong,
                        TemplateStickerCameraSettingActivity.this.dateFormatDotLong};
                // The current index preselects the dialog's radio item. Integer.valueOf needs a
                // decimal string, or it throws NumberFormatException.
                dialogBuilder.setSingleChoiceItems(items, Integer.valueOf(timeFormatIndex), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The value which is the tapped position, 0 to 4. It is stored as a string
                        // and fed to selectTimeFormat so the label updates before the dialog
                        // closes.
                        PreferenceHelper.setPreference(getApplicationContext(), "setting", "time_format", String.valueOf(which));
                        timeTextView.setText(selectTimeFormat(String.valueOf(which)));
                        timeFormatIndex = String.valueOf(which);
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", null)
                        .show();
            }
        });

        shutterSoundSwitch = (SwitchCompat) findViewById(R.id.mSlideSwitchView_sound);
        // The listener is attached before the initial setChecked below, so loading the saved state
        // can fire it and write the same value back.
        shutterSoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    PreferenceHelper.setPreference(getApplicationContext(), "setting", "shutter_sound", "open");
                } else {
                    PreferenceHelper.setPreference(getApplicationContext(), "setting", "shutter_sound", "close");
                }
            }
        });
        String shutterSoundString = PreferenceHelper.getPreference(getApplicationContext(), "setting", "shutter_sound");
        // With no stored value, the sound defaults to off and that default is saved. Any stored
        // value other than open also counts as off.
        if(shutterSoundString == null) {
            shutterSoundSwitch.setChecked(false);
            PreferenceHelper.setPreference(getApplicationContext(), "setting", "shutter_sound", "close");
        } else {
            if("open".equals(shutterSoundString)) {
                shutterSoundSwitch.setChecked(true);
            } else {
                shutterSoundSwitch.setChecked(false);
            }
        }

        frontMirrorSwitch = (SwitchCompat) findViewById(R.id.mSlideSwitchView_frontmirror);
        frontMirrorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    PreferenceHelper.setPreference(getApplicationContext(), "setting", "frontmirror", "open");
                } else {
                    PreferenceHelper.setPreference(getApplicationContext(), "setting", "frontmirror", "close");
                }
            }
        });
        String frontMirrorString = PreferenceHelper.getPreference(getApplicationContext(), "setting", "frontmirror");
        // Unlike the other two switches, mirroring defaults to on when nothing is stored, and that
        // default is saved.
        if(frontMirrorString == null) {
            frontMirrorSwitch.setChecked(true);
            PreferenceHelper.setPreference(getApplicationContext(), "setting", "frontmirror", "open");
        } else {
            if("open".equals(frontMirrorString)) {
                frontMirrorSwitch.setChecked(true);
            } else {
                frontMirrorSwitch.setChecked(false);
            }
        }

        timeStampSwitch = (SwitchCompat) findViewById(R.id.mSlideSwitchView_time);
        timeStampSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    PreferenceHelper.setPreference(getApplicationContext(), "setting", "time_stamp", "open");
                } else {
                    PreferenceHelper.setPreference(getApplicationContext(), "setting", "time_stamp", "close");
                }
            }
        });
        String timeStampString = PreferenceHelper.getPreference(getApplicationContext(), "setting", "time_stamp");
        // The timestamp overlay defaults to off. The default is written so that later reads find a
        // value.
        if(timeStampString == null) {
            timeStampSwitch.setChecked(false);
            PreferenceHelper.setPreference(getApplicationContext(), "setting", "time_stamp", "close");
        } else {
            if("open".equals(timeStampString)) {
                timeStampSwitch.setChecked(true);
            } else {
                timeStampSwitch.setChecked(false);
            }
        }

    }

    /**
     * Maps an index string to its preview text. Indexes 0 to 4 pick the five formats in dialog
     * order, and any other integer, such as 7, falls back to format 0. It also stores the result
     * in currentTimeText. A non-numeric string makes Integer.valueOf throw.
     */
    private String selectTimeFormat(String timeFormatIndex) {
        switch (Integer.valueOf(timeFormatIndex)) {
            case 0:
                currentTimeText = dateFormatMdyShort;
                break;
            case 1:
                currentTimeText = dateFormatYmd;
                break;
            case 2:
                currentTimeText = dateFormatSlashShort;
                break;
            case 3:
                currentTimeText = dateFormatSlashLong;
                break;
            case 4:
                currentTimeText= dateFormatDotLong;
                break;
            default:
                currentTimeText = dateFormatMdyShort;
        }

        return currentTimeText;
    }
}
