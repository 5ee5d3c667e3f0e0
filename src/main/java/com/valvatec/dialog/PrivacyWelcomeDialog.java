/*
 * Shows the non-cancelable welcome prompt: the app name, a privacy notice in which "Terms of
 * Service" and "Privacy Policy" are links, and agree and disagree buttons. showDialog puts the
 * layout into the dialog window, wires the buttons and builds the clickable spans. Tapping a link
 * opens the PolicyLinks URL with ACTION_VIEW. Each button reports to the WelcomeListener first and
 * only then cancels the dialog, so the listener runs while this dialog is still shown.
 */
package com.valvatec.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

/**
 * 用户首次启动App,显示欢迎对话框，包括“同意”和“不同意”的按钮
 */
public class PrivacyWelcomeDialog {

    Activity activity;
    /**
     * Assigned in showDialog and cancelled by handleAgree and handleDisagree, which therefore rely
     * on showDialog having run.
     */
    Dialog dialog;
    private TextView tvCancel;
    private Button tvAgree;
    private TextView tvContent;
    private WelcomeListener listener;

    public PrivacyWelcomeDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * 欢迎对话框的同意按钮回调
     */
    private void handleAgree() {
        if (listener != null) {
            // The listener is notified before cancel, the reverse of the order in
            // PrivacyConfirmDialog.
            listener.onAgree2();
        }
        dialog.cancel();
    }

    /**
     * 打开用户协议
     */
    private void openTermsOfService(Activity act) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // If termsUrl is unset or no app can view it, the exception is printed and the tap has
            // no effect.
            intent.setData(Uri.parse(PolicyLinks.termsUrl));
            act.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
        }
    }

    /**
     * 打开隐私条例
     */
    private void openPrivacyPolicy(Activity act) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(PolicyLinks.privacyUrl));
            act.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
        }
    }

    /**
     * 取消按钮回调
     *
     * @param v	view
     */
    private void onDisagreeClicked(View v){
        handleDisagree();
    }

    /**
     * 同意按钮的回调
     */
    private void onAgreeClicked(View v) {
        handleAgree();
    }

    /**
     * 欢迎对话框的不同意按钮回调
     */
    private void handleDisagree() {
        if (listener != null) {
            // With PrivacyConsentManager as the listener, this opens the confirm dialog before
            // this one is cancelled.
            listener.onDisagree2();
        }
        dialog.cancel();
    }

    public void setListener(WelcomeListener listener) {
        this.listener = listener;
    }

    /**
     * 展示欢迎对话框
     */
    public void showDialog(Context context, String appName) {
        dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        // Back presses and outside taps cannot dismiss it, so the user has to choose with a
        // button.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setContentView(R.layout.dialog_privacy);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Assigns rather than adds flags, leaving only FLAG_DIM_BEHIND; the background is dimmed
        // by half.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        window.setAttributes(params);
        TextView tv_welcom = window.findViewById(R.id.tv_welcom);
        tvContent = window.findViewById(R.id.tv_1);
        tvCancel = window.findViewById(R.id.tv_cancel);
        tvAgree = window.findViewById(R.id.tv_agree);

        tvCancel.setOnClickListener(v -> onDisagreeClicked(v));
        tvAgree.setOnClickListener(v -> onAgreeClicked(v));


        // appName goes into a separate TextView, so it cannot shift the link offsets inside info.
        tv_welcom.setText("Welcome to " + appName+"!\n");
        String info = "We are committed to protecting your privacy and personal data. Please be sure to carefully read Terms of Service and Privacy Policy which provide more details on how we collect and use data. \n\nIf you agree to the content of the above agreement, please click \"agree\" below, to start to use our product and services.";
        tvContent.setText(info);

        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(info);

        // The prefix up to "carefully read " is 96 characters, so 96 to 112 covers the 16
        // characters of "Terms of Service"; changing any earlier wording means both spans need new
        // offsets.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openTermsOfService(activity);
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.text_click_green));
                ds.setUnderlineText(true);
            }
        }, 96, 112, 0);

        // 112 plus " and " gives 117, and the 14 characters of "Privacy Policy" end at 131.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                openPrivacyPolicy(activity);
            }

            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(context.getResources().getColor(R.color.text_click_green));
                ds.setUnderlineText(true);
            }
        }, 117, 131, 0);
        // Needed so that taps on the spans reach their onClick handlers.
        tvContent.setMovementMethod(LinkMovementMethod.getInstance());


        // Overwrites the plain text set from info with the styled, clickable version.
        tvContent.setText(spannableString, TextView.BufferType.SPANNABLE);
    }


    /**
     * Implemented by PrivacyConsentManager: disagreeing leads to the confirm dialog, and agreeing
     * stores consent.
     */
    public interface WelcomeListener {
        /**
         * 不同意
         */
        void onDisagree2();

        /**
         * 同意
         */
        void onAgree2();
    }
}
