/*
 * Settings screen that keeps every choice as a string in the "setting" preference group. It stores
 * time_format as an index from "0" to "4", and shutter_sound, frontmirror and time_stamp as "open"
 * or "close". onCreate formats the current time once in five patterns, shows the saved one, and
 * lets a single-choice dialog change the index. Each switch gets its listener before its initial
 * state is set, so a state change caused by setChecked may write back the value just read. Missing
 * keys are written with defaults: sound off, mirror on, timestamp off.
 */
package camera.best.libfacestickercamera.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import camera.best.libfacestickercamera.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import com.valvatec.dialog.PreferenceHelper;

public class TemplateStickerCameraSettingActivity extends AppCompatActivity {
  private SwitchCompat soundSwitch;
  private SwitchCompat timeStampSwitch;
  private SwitchCompat frontMirrorSwitch;
  private TextView timeStampView;
  /**
   * dateText0 to dateText4 are the five labels built in onCreate, in the same order as the dialog
   * rows and the formatTimestamp cases.
   */
  private String dateText0;
  private String dateText1;
  private String dateText2;
  private String dateText3;
  private String dateText4;
  /**
   * Last label chosen by onCreate or formatTimestamp, which both overwrite it.
   */
  private String currentTimestampText = "";
  /**
   * Kept as a decimal string because the preference store holds strings; it is parsed with
   * Integer.valueOf when the dialog opens.
   */
  private String timeFormatIndex;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_template_camera_setting);

    if (getSupportActionBar() != null) {
      getSupportActionBar().hide(); // 隐藏actionbar
    }

    // 全屏
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    View settingBack = findViewById(R.id.camera_setting_back);
    settingBack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        TemplateStickerCameraSettingActivity.this.finish();
      }
    });

    // date&time
    timeStampView = (TextView) findViewById(R.id.select_timestamp);
    long currentTime = System.currentTimeMillis();
    // Every pattern uses hh, the 12-hour clock, so " AM" or " PM" is added afterwards; 2:05 in the
    // afternoon reads "02:05 PM".
    SimpleDateFormat sdf0 = new SimpleDateFormat("MM-dd-yy hh:mm");
    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd hh:mm");
    SimpleDateFormat sdf2 = new SimpleDateFormat("MM/dd/yy hh:mm");
    SimpleDateFormat sdf3 = new SimpleDateFormat("MM/dd/yyyy hh:mm");
    SimpleDateFormat sdf4 = new SimpleDateFormat("MM.dd.yyyy hh:mm");

    String dayTime = " AM";
    // Calendar.AM_PM is 0 for AM and 1 for PM, read from a fresh calendar at the current moment.
    if (new GregorianCalendar().get(Calendar.AM_PM) == 0) { // 0上午 1下午
      dayTime = " AM";
    } else {
      dayTime = " PM";
    }

    // All five Date objects wrap the same currentTime, so every label shows the same instant in a
    // different layout.
    Date d0 = new Date(currentTime);
    dateText0 = sdf0.format(d0) + dayTime;
    Date d1 = new Date(currentTime);
    dateText1 = sdf1.format(d1) + dayTime;
    Date d2 = new Date(currentTime);
    dateText2 = sdf2.format(d2) + dayTime;
    Date d3 = new Date(currentTime);
    dateText3 = sdf3.format(d3) + dayTime;
    Date d4 = new Date(currentTime);
    dateText4 = sdf4.format(d4) + dayTime;

    timeFormatIndex = PreferenceHelper.getPreference(this.getApplicationContext(), "setting", "time_format");
    // With no saved format the first pattern is used, but "0" is not written back until the user
    // picks one.
    if (timeFormatIndex == null) {
      timeFormatIndex = "0";
      currentTimestampText = dateText0;
    } else {
      currentTimestampText = formatTimestamp(timeFormatIndex);
    }
    timeStampView.setText(currentTimestampText);

    findViewById(R.id.select_timestamp).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(TemplateStickerCameraSettingActivity.this);
        String title = "Date Format";
        builder.setTitle(title);
        String[] dateArray = {dateText0, dateText1, dateText2, dateText3, dateText4};
        // The stored index selects the preselected row, so it must be a decimal string; rows 0 to
        // 4 match dateText0 to dateText4.
        builder.setSingleChoiceItems(dateArray, Integer.valueOf(timeFormatIndex), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Selecting a row saves the index, updates the label and dismisses the dialog, all in
            // one step.
            PreferenceHelper.setPreference(getApplicationContext(), "setting", "time_format", String.valueOf(i));
            timeStampView.setText(formatTimestamp(String.valueOf(i)));
            timeFormatIndex = String.valueOf(i);
            dialogInterface.dismiss();
          }
        });
        // Cancel has no listener; it only closes the dialog and leaves the stored index unchanged.
        builder.setNegativeButton("Cancel", null);
        builder.show();
      }
    });

    // sound
    soundSwitch = (SwitchCompat) findViewById(R.id.mSlideSwitchView_sound);
    soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          PreferenceHelper.setPreference(getApplicationContext(), "setting", "shutter_sound", "open");
        } else {
          PreferenceHelper.setPreference(getApplicationContext(), "setting", "shutter_sound", "close");
        }
      }
    });
    String shutter_sound = PreferenceHelper.getPreference(getApplicationContext(), "setting", "shutter_sound");
    // An absent value is treated as off and stored as "close", so later reads find a value.
    if (shutter_sound == null) {
      soundSwitch.setChecked(false);
      PreferenceHelper.setPreference(getApplicationContext(), "setting", "shutter_sound", "close");
    } else if ("open".equals(shutter_sound)) {
      soundSwitch.setChecked(true);
    } else {
      soundSwitch.setChecked(false);
    }

    // true if open. false if close
    // frontmirror
    frontMirrorSwitch = (SwitchCompat) findViewById(R.id.mSlideSwitchView_frontmirror);
    frontMirrorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          PreferenceHelper.setPreference(getApplicationContext(), "setting", "frontmirror", "open");
        } else {
          PreferenceHelper.setPreference(getApplicationContext(), "setting", "frontmirror", "close");
        }
      }
    });
    String frontMirror = PreferenceHelper.getPreference(getApplicationContext(), "setting", "frontmirror");
    if (frontMirror == null) {
      // Unlike sound and timestamp, front mirroring defaults to on and is stored as "open".
      frontMirrorSwitch.setChecked(true);
      PreferenceHelper.setPreference(getApplicationContext(), "setting", "frontmirror", "open");
    } else if ("open".equals(frontMirror)) {
      frontMirrorSwitch.setChecked(true);
    } else {
      frontMirrorSwitch.setChecked(false);
    }

    // 默认关闭时间戳
    timeStampSwitch = (SwitchCompat) findViewById(R.id.mSlideSwitchView_time);
    timeStampSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          PreferenceHelper.setPreference(getApplicationContext(), "setting", "time_stamp", "open");
        } else {
          PreferenceHelper.setPreference(getApplicationContext(), "setting", "time_stamp", "close");
        }
      }
    });
    String time_stamp = PreferenceHelper.getPreference(getApplicationContext(), "setting", "time_stamp");
    // An absent value turns the timestamp off and stores "close".
    if (time_stamp == null) {
      timeStampSwitch.setChecked(false);
      PreferenceHelper.setPreference(getApplicationContext(), "setting", "time_stamp", "close");
    } else if ("open".equals(time_stamp)) {
      timeStampSwitch.setChecked(true);
    } else {
      timeStampSwitch.setChecked(false);
    }
  }

  /**
   * Maps an index string to its label and also stores it in currentTimestampText. An out-of-range
   * number such as "7" falls back to dateText0, but a non-numeric string makes Integer.valueOf
   * throw NumberFormatException.
   */
  private String formatTimestamp(String time) {
    switch (Integer.valueOf(time)) {
      case 0:
        currentTimestampText = dateText0;
        break;
      case 1:
        currentTimestampText = dateText1;
        break;
      case 2:
        currentTimestampText = dateText2;
        break;
      case 3:
        currentTimestampText = dateText3;
        break;
      case 4:
        currentTimestampText = dateText4;
        break;
      default:
        currentTimestampText = dateText0;
        break;
    }
    return currentTimestampText;
  }
}
