/*
 * Settings screen that wires each row of activity_facefun_setting to one action in a single
 * onClick switch. The actions are a feedback mail, the about screen, rating the app in the store,
 * a social profile, a contact dialog, and two web links taken from WebLinks. The third link row is
 * hidden and its case does nothing.
 */
package org.ixvoro.slideshow.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.ixvoro.rate.FeedbackMailer;
import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.WebLinks;
import org.ixvoro.slideshow.application.SlideShowApplication;
import org.ixvoro.slideshow.useless.IActivity;
import org.ixvoro.slideshow.utils.AppLauncher;
import org.ixvoro.image.ToastUtils;

public class SettingActivity extends AppCompatActivity implements
		View.OnClickListener, IActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facefun_setting);
		
		findViewById(R.id.setting_back).setOnClickListener(this);
		findViewById(R.id.bestfor_feedback).setOnClickListener(this);
		findViewById(R.id.bestfor_about).setOnClickListener(this);
		findViewById(R.id.bestfor_rateus).setOnClickListener(this);
		findViewById(R.id.bestfor_follow_instagram).setOnClickListener(this);
		findViewById(R.id.bestfor_sendprize).setOnClickListener(this);
		findViewById(R.id.bestfor_first_link).setOnClickListener(this);
		findViewById(R.id.bestfor_second_link).setOnClickListener(this);
		findViewById(R.id.bestfor_third_link).setOnClickListener(this);
		// The row gets a listener but is then hidden.
		findViewById(R.id.bestfor_third_link).setVisibility(View.GONE);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_back:
		// default shares the back case, so any id without its own case closes the screen.
		default:
			finish();
			break;
		case R.id.bestfor_feedback:
			try {
				FeedbackMailer send = new FeedbackMailer(this);
				// Any Exception from building or sending the mail shows a toast.
				send.setContactUrl("mailto:support@mail.example");
				send.send();
			} catch (Exception e) {
				ToastUtils.showToastText(this, "Sorry,you are not install the Email tool!", Toast.LENGTH_SHORT);
				e.printStackTrace();
			}
			break;
		case R.id.bestfor_about:
			startActivity(new Intent(SettingActivity.this, AboutActivity.class));
			break;
		case R.id.bestfor_rateus:
			String packageUrl = getApplicationInfo().packageName;
			try {
				// The market: scheme is tried first. An ActivityNotFoundException falls back to
				// the web store page, and other exceptions are ignored; the event is logged in
				// every case.
				String location = "market://details?id=" + packageUrl;
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(location));
				startActivity(intent);
			} catch (ActivityNotFoundException exp) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ packageUrl)));
			} catch (Exception e) {
			}
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("HomeButtonEvent", "RateUs");
			FlurryAgent.logEvent("HomeButtonEvent", map);
			break;
		case R.id.bestfor_follow_instagram:
			// When the app is installed, the intent is routed to its package, and a failure opens
			// the same link without a package. When the app is not installed, the link opens
			// directly and any Throwable is ignored.
			if (AppLauncher.isPackageInstalled("com.instagram.android")) {
				try {
					Uri uri = Uri.parse("http://instagram.com/_u/example_app");
					Intent mIntent = new Intent(Intent.ACTION_VIEW, uri).setData(Uri.parse("http://instagram.com/_u/example_app"));
					mIntent.setPackage("com.instagram.android");
					startActivity(mIntent);
				} catch (Exception e) {
					Uri uri = Uri.parse("http://instagram.com/_u/example_app");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} 
			} else {

				try {
					Uri uri = Uri.parse("http://instagram.com/_u/example_app");
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (Throwable e) {
				}
			}
			break;
		case R.id.bestfor_sendprize:
			
			// Shows the application's contact dialog on this activity.
			SlideShowApplication.showContactDialog(SettingActivity.this);
			break;
		case R.id.bestfor_first_link:
			openFirstLink(this);
			break;
		case R.id.bestfor_second_link:
			openSecondLink(this);
			break;
		case R.id.bestfor_third_link:

			break;
		}
	}
	
	/**
	 * Opens the privacy policy URL with ACTION_VIEW; exceptions are printed and other Throwables
	 * ignored.
	 */
	private void openFirstLink(Activity activity) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(WebLinks.privacyPolicyUrl);
			intent.setData(uri);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Same as openFirstLink but for the terms of service URL.
	 */
	private void openSecondLink(Activity activity) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Uri uri = Uri.parse(WebLinks.termsOfServiceUrl);
			intent.setData(uri);
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
		}
	}

	@Override
	public void useless() {

	}
	
	@Override
	public void notWork() {

	}
}
