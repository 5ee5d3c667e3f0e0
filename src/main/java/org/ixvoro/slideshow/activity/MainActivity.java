/*
 * Shows a splash screen with an agreement sentence whose policy phrase is a tappable link, then
 * opens HomeActivity after a delay. onCreate logs an analytics event, starts remote config, builds
 * the styled text and counts the visit. It then posts splashStarter to the decor view, and that
 * runnable schedules the delayed launch. onDestroy cancels both pending steps so a destroyed
 * splash never starts the home screen.
 */
package org.ixvoro.slideshow.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.mediation.facebook.R;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenritec.photoeditor.videoeditor.ad.RemoteConfigManager;

import org.ixvoro.image.ToastUtils;
import org.ixvoro.rate.RatePrefs;
import org.ixvoro.slideshow.WebLinks;
import org.ixvoro.slideshow.useless.IActivity;

public class MainActivity extends AppCompatActivity implements IActivity {

    /**
     * The trailing newline puts the linked phrase on its own line after this sentence.
     */
    private String agreementText = "By using the functions of the app,you are agreeing to Beauty Video Pro's\n";

    private String termsText = " Terms of Service and Privacy Policy";
    private TextView termsView;
    /**
     * In milliseconds: with 3000, HomeActivity opens about three seconds after splashStarter runs,
     * not after onCreate.
     */
    int splashDelay = 3000;
    /**
     * Stays null until splashStarter runs, which is why onDestroy checks it before clearing.
     */
    private Handler splashHandler;
    private Runnable splashStarter;

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void useless() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Failures here are printed and ignored so the screen still loads; savedInstanceState,
        // null on a first launch, is passed as the event's parameters.
        try {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("InApp", savedInstanceState);
            RemoteConfigManager.getInstance().init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        setContentView(R.layout.activity_main);
        termsView = (TextView) findViewById(R.id.text);

        SpannableStringBuilder sb = new SpannableStringBuilder();

        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.parseColor("#ff333333"));
        SpannableString styledAgreement = new SpannableString(agreementText);
        styledAgreement.setSpan(foregroundColorSpan1, 0, agreementText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sb.append(styledAgreement);
        SpannableString styledTerms = new SpannableString(termsText);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.parseColor("#f36097"));
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // onClick opens the link with ACTION_VIEW and tags it with this package's id; if no app
        // can handle it, a toast is shown instead of crashing.
        URLSpan urlSpan = new URLSpan(WebLinks.privacyPolicyUrl) {
            @Override
            public void onClick(View widget) {
                Uri uri = Uri.parse(getURL());
                Context context = widget.getContext();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showToastText(context, "plz install any browser!", 0);
                }
            }
        };
        // The underline, link and color spans each cover the whole phrase, so tapping either
        // "Terms of Service" or "Privacy Policy" opens the same privacy policy URL.
        styledTerms.setSpan(underlineSpan,
                0, termsText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        styledTerms.setSpan(urlSpan,
                0, termsText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        styledTerms.setSpan(foregroundColorSpan, 0, termsText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        sb.append(styledTerms);
        // Without LinkMovementMethod the TextView does not pass taps to the URLSpan's onClick.
        termsView.setMovementMethod(LinkMovementMethod.getInstance());
        termsView.setHighlightColor(Color.parseColor("#22f36097"));
        termsView.setText(sb);
        setupPlaceholder();


        // Runs on every onCreate, so a recreated activity counts again.
        RatePrefs.countUserEnter(this);
        splashStarter = new Runnable() {
            @Override
            public void run() {
                // Created inside a runnable on the main thread, so the Handler uses the main
                // looper.
                splashHandler = new Handler();
                splashHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(MainActivity.this, HomeActivity.class));
                        // Finishing removes the splash from the back stack, so Back from the home
                        // screen does not return here.
                        finish();
                    }
                }, splashDelay);

            }
        };
        getWindow().getDecorView().post(splashStarter);
    }

    @Override
    protected void onDestroy() {
        // Covers destroy before splashStarter has run; the handler call below clears the delayed
        // launch if it has.
        getWindow().getDecorView().removeCallbacks(splashStarter);
        if (splashHandler != null) {
            splashHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void notWork() {

    }

    private void setupPlaceholder() {
    }
}
