/*
 * Shows a five-star rating dialog that sends top ratings to the app store and lower ones to email
 * feedback. onCreate inflates the layout, schedules a looping hand-and-star hint animation and
 * bumps a show counter. Tapping a star stops the hint, animates the chosen stars and records
 * rating and canRate. The action button then reads canRate to pick the store or FeedbackMailer.
 * Either branch marks the prompt as never to be shown again and dismisses the dialog, even if the
 * chosen action throws.
 */
package org.ixvoro.rate;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.aurona.librate.R;
import com.valvatec.dialog.PreferenceHelper;
import org.ixvoro.sys.util.ScreenUtils;

public class RateDialog extends Dialog implements
        View.OnClickListener {

    private View mainBg;
    private View rateHand;
    private View rateLight;
    private Context context;
    /**
     * Decides what the action button does: true sends the user to the store, false to feedback. It
     * starts true, so tapping the button before any star takes the store path.
     */
    private boolean canRate = true;

    protected RateDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.context = context;
    }

    private View star1;
    private View star2;
    private View star3;
    private View star4;
    private View star5;
    private TextView rateButton;

    /**
     * Star 1 fades out and back in over the duration, while the others end at alpha 0; the pulse
     * runnables posted by animateStars later restore each star to alpha 1 with the checked
     * background.
     */
    private void fadeViews(long duration, View... views) {
        if (views == null || views.length == 0) {
            return;
        }
        for (View view : views) {
            if (view == star1) {
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f, 1f).setDuration(duration).start();
            } else {
                ObjectAnimator.ofFloat(view, "alpha", 1f, 0f).setDuration(duration).start();
            }
        }
    }

    /**
     * Scales the view from 0.9 to 1.2 and back to 1 on both axes, and at once swaps in the checked
     * star background and makes the view fully opaque, so the new look shows while the scale
     * plays.
     */
    private void pulseView(View view, long duration) {
        ObjectAnimator pulseX = ObjectAnimator.ofFloat(view, "scaleX", 0.9f, 1.2f, 1f);
        ObjectAnimator pulseY = ObjectAnimator.ofFloat(view, "scaleY", 0.9f, 1.2f, 1f);
        AnimatorSet pulseAnim = new AnimatorSet();
        pulseAnim.playTogether(pulseX, pulseY);
        pulseAnim.setDuration(duration);
        pulseAnim.start();
        view.setBackgroundResource(R.drawable.rate_dialog_star_checked);
        view.setAlpha(1f);
    }

    /**
     * Called on every star tap: reveals the action button if it is gone, hides the hint hand and
     * ends the hint animation.
     */
    private void updateStarState() {
        if (rateButton != null && rateButton.getVisibility() == View.GONE) {
            rateButton.setVisibility(View.VISIBLE);
        }
        if (rateHand != null && rateHand.getVisibility() == View.VISIBLE){
            rateHand.setVisibility(View.GONE);
        }
        stopHandAnimation();
    }

    /**
     * Last star count tapped, 0 until a star is chosen; it labels the feedback analytics event.
     */
    int rating = 0;
    /**
     * Created on the thread that builds the dialog, so the pulse runnables run on that thread's
     * looper.
     */
    private Handler handler = new Handler();
    /**
     * Each pulse runnable checks one star with a 248 ms pulse; animateStars posts them with
     * staggered delays.
     */
    private Runnable pulseStar1 = new Runnable() {
        @Override
        public void run() {
            pulseView(star1, 248);
        }
    };
    private Runnable pulseStar2 = new Runnable() {
        @Override
        public void run() {
            pulseView(star2, 248);
        }
    };
    private Runnable pulseStar3 = new Runnable() {
        @Override
        public void run() {
            pulseView(star3, 248);
        }
    };
    private Runnable pulseStar4 = new Runnable() {
        @Override
        public void run() {
            pulseView(star4, 248);
        }
    };
    private Runnable pulseStar5 = new Runnable() {
        @Override
        public void run() {
            pulseView(star5, 248);
        }
    };

    /**
     * Ends the shared animatorSet, which stops the looping hint; rateLight and rateHand must
     * already have been looked up by initViews.
     */
    private void stopHandAnimation(){
        rateLight.setVisibility(View.GONE);
        rateHand.setVisibility(View.GONE);
        animatorSet.end();
    }

    /**
     * Must run before any click arrives, since onClick and the animations rely on the star, button
     * and hint views looked up here.
     */
    private void initViews() {
        View rootView = View.inflate(context, R.layout.layout_rate_dialog, null);
        rootView.findViewById(R.id.iv_rate_close).setOnClickListener(this);

        star1 = rootView.findViewById(R.id.iv_star_1);
        star1.setOnClickListener(this);
        star2 = rootView.findViewById(R.id.iv_star_2);
        star2.setOnClickListener(this);
        star3 = rootView.findViewById(R.id.iv_star_3);
        star3.setOnClickListener(this);
        star4 = rootView.findViewById(R.id.iv_star_4);
        star4.setOnClickListener(this);
        star5 = rootView.findViewById(R.id.iv_star_5);
        star5.setOnClickListener(this);

        rateButton = (TextView) rootView.findViewById(R.id.rate_btn);
        rateButton.setOnClickListener(this);

        mainBg = rootView.findViewById(R.id.main_bg);
        rateHand = rootView.findViewById(R.id.rate_hand);
        rateLight = rootView.findViewById(R.id.rate_light);

        setContentView(rootView);
        // Starts the hint animation 500 ms after the content view is set, with 600 ms cycles.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                startHandAnimation(600);
            }
        }, 500);
        Window window = this.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        // Dims what is behind the dialog by 0.8 and keeps the dialog open when the user taps
        // outside it.
        wl.dimAmount = 0.8f;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(wl);
        this.setCanceledOnTouchOutside(false);

    }

    /**
     * Single set shared by startHandAnimation and stopHandAnimation, so a star tap can end the
     * hint started here.
     */
    AnimatorSet animatorSet = new AnimatorSet();
    private void startHandAnimation(long duration){
        ObjectAnimator translationX = ObjectAnimator.ofFloat(rateHand, "translationX", 0f,
                ScreenUtils.dip2px(context, 15f), 0f);
        // With 1000 repeats each child plays 1001 cycles; at the 600 ms duration passed from
        // initViews that is about 600 seconds of looping unless a star tap ends the set.
        translationX.setRepeatCount(1000);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(rateHand, "translationY", 0f,
                ScreenUtils.dip2px(context, 38f), 0f);
        translationY.setRepeatCount(1000);

        // While the hand moves, the fifth star shrinks to 0.76 of its size and back and the light
        // view fades out and in, all on the same cycle.
        ObjectAnimator pulseX = ObjectAnimator.ofFloat(star5, "scaleX", 1.0f, 0.76f, 1.0f);
        pulseX.setRepeatCount(1000);
        ObjectAnimator pulseY = ObjectAnimator.ofFloat(star5, "scaleY", 1.0f, 0.76f, 1.0f);
        pulseY.setRepeatCount(1000);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(rateLight, "alpha", 1f, 0f, 1f);
        alphaAnim.setRepeatCount(1000);

        animatorSet.playTogether(translationX, translationY, pulseX, pulseY, alphaAnim);
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new AccelerateInterpolator());
        animatorSet.start();
    }


    /**
     * Fades the first n stars for 186 ms, then checks them one by one: star 1 at 186 ms and each
     * next star 62 ms later, so with 3 stars the pulses land at 186, 248 and 310 ms. Any value
     * other than 1 to 4 is treated as 5.
     */
    private void animateStars(int stars) {
        if (stars == 1) {
            fadeViews(186, star1);
            handler.postDelayed(pulseStar1, 186);
        } else if (stars == 2) {
            fadeViews(186, star1, star2);
            handler.postDelayed(pulseStar1, 186);
            handler.postDelayed(pulseStar2, 248);
        } else if (stars == 3) {
            fadeViews(186, star1, star2, star3);
            handler.postDelayed(pulseStar1, 186);
            handler.postDelayed(pulseStar2, 248);
            handler.postDelayed(pulseStar3, 310);
        } else if (stars == 4) {
            fadeViews(186, star1, star2, star3, star4);
            handler.postDelayed(pulseStar1, 186);
            handler.postDelayed(pulseStar2, 248);
            handler.postDelayed(pulseStar3, 310);
            handler.postDelayed(pulseStar4, 372);
        } else {
            fadeViews(186, star1, star2, star3, star4, star5);
            handler.postDelayed(pulseStar1, 186);
            handler.postDelayed(pulseStar2, 248);
            handler.postDelayed(pulseStar3, 310);
            handler.postDelayed(pulseStar4, 372);
            handler.postDelayed(pulseStar5, 434);
        }
    }

    /**
     * Sends an analytics event named rate, with the given outcome as its rate parameter.
     */
    void logRate(String what) {
        Map<String, String> lparams = new HashMap<>();
        lparams.put("rate", what);
        com.flurry.android.FlurryAgent.logEvent("rate", lparams);
    }

    @Override
    public void onBackPressed() {
        // The base class handles the back key, cancelling the dialog when it is cancelable, before
        // the back outcome is logged.
        super.onBackPressed();
        logRate("back");
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The close button dismisses without logging an outcome or setting the dont-show-again
        // flag, so the prompt can appear again later.
        if (id == R.id.iv_rate_close) {
            dismiss();
        } else if (id == R.id.iv_star_1) {
            // A star tap clears only the stars above it; stars at or below it get the checked
            // background from the pulses that animateStars schedules.
            star2.setBackgroundResource(R.drawable.rate_dialog_star_unchecked);
            star3.setBackgroundResource(R.drawable.rate_dialog_star_unchecked);
            star4.setBackgroundResource(R.drawable.rate_dialog_star_unchecked);
            star5.setBackgroundResource(R.drawable.rate_dialog_star_unchecked);

            {
                // Any rating below five switches the action button to feedback.
                canRate = false;
                rateButton.setText(context.getResources().getString(R.string.feed_us));
                updateStarState();
            }
            animateStars(1);
            rating = 1;
        } else if (id == R.id.iv_star_2) {
            star3.setBackgroundResource(R.drawable.rate_dialog_star_unchecked);
            star4.setBackgroundResource(R.drawable.rate_dialog_star_unchecked);
            star5.setBackgroundResource(R.drawable.rate_dialog_star_unchecked);
            {
                canRate = false;
                rateButton.setText(context.getResources().getString(R.string.feed_us));
                updateStarState();
            }
            animateStars(2);
            rating = 2;
        } else if (id == R.id.iv_star_3) {
            star4.setBackgroundResource(R.drawable.rate_dialog_star_unchecked);
            star5.setBackgroundResource(R.drawable.rate_dialog_star_unchecked);
            {

                canRate = false;
                rateButton.setText(context.getResources().getString(R.string.feed_us));
                updateStarState();
            }
            animateStars(3);
            rating = 3;
        } else if (id == R.id.iv_star_4) {
            star5.setBackgroundResource(R.drawable.rate_dialog_star_unchecked);
            {
                canRate = false;
                rateButton.setText(context.getResources().getString(R.string.feed_us));
                updateStarState();
            }
            animateStars(4);
            rating = 4;
        } else if (id == R.id.iv_star_5) {
            {
                // Five stars turn the store path back on, undoing an earlier lower tap.
                canRate = true;
                rateButton.setText(context.getResources().getString(R.string.rate_us));
                updateStarState();
            }
            animateStars(5);
            rating = 5;
        } else if (id == R.id.rate_btn) {

            // Store path: logs rate_5, opens the store listing and sets the is_rate_this_time
            // preference. The finally block turns off future prompts and dismisses even if the
            // cast to Activity or the store launch throws.
            if (canRate) {
                try {
                    logRate("rate_5");
                    RateManager.openStore((Activity) context);
                    PreferenceHelper.setPreference(context.getApplicationContext(), "is_rate_this_time", "key", "1");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    RatePrefs.setDontShowAgain(context);
                    dismiss();
                }
            } else {
                try {
                    // The analytics value carries the tapped rating, for example feedback_3,
                    // before the feedback mail is composed.
                    logRate("feedback_" + rating);
                    PreferenceHelper.setPreference(context.getApplicationContext(), "is_rate_this_time", "key", "1");
                    new FeedbackMailer((Activity) context).send();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    RatePrefs.setDontShowAgain(context);
                    dismiss();
                }
            }

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();

        // Counts each creation of the dialog in its own preferences file; commit writes
        // synchronously before onCreate returns.
        SharedPreferences sharedPreferences = context.getSharedPreferences("rate_times", Context.MODE_PRIVATE);
        int rate_times = sharedPreferences.getInt("rate_times", 0);
        context.getSharedPreferences("rate_times", Context.MODE_PRIVATE).edit()
                .putInt("rate_times", ++rate_times).commit();
    }
}
