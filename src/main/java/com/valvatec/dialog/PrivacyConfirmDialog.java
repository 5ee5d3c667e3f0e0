/*
 * Shows a non-cancelable prompt that asks again for agreement to the terms of service and privacy
 * policy; PrivacyConsentManager opens it after the welcome dialog is declined. showDialog puts a
 * layout into the dialog window, wires the two buttons to handleDisagree and handleAgree, and
 * turns fixed character ranges of the message into links. The links open the PolicyLinks URLs with
 * ACTION_VIEW. Each button cancels the dialog and then reports the choice to the ConfirmListener
 * given to setListener.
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
 * 用户首次启动App,显示欢迎界面时，如果用户点击“不同意”后的提示框
 */
public class PrivacyConfirmDialog {

    Activity activity;
    /**
     * Assigned in showDialog and cancelled by handleAgree and handleDisagree, so those rely on
     * showDialog having run.
     */
    Dialog dialog;

    public PrivacyConfirmDialog(Activity activity) {
        this.activity = activity;
    }

    private ConfirmListener listener;

    private void handleDisagree() {
        // Cancelling first removes the dialog before the listener acts, which may finish the
        // activity.
        dialog.cancel();
        if (listener != null) {
            listener.onDisagree();
        }
    }

    private void handleAgree() {
        dialog.cancel();
        if (listener != null) {
            listener.onAgree();
        }
    }

    /**
     * 打开用户协议
     */
    private void openTermsOfService(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // If termsUrl is still null, or no app can view the URI, the exception is caught and
            // the tap has no effect.
            intent.setData(Uri.parse(PolicyLinks.termsUrl));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
        }
    }

    /**
     * 打开隐私条例
     */
    private void openPrivacyPolicy(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(PolicyLinks.privacyUrl));
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
        }
    }

    /**
     * 取消按钮按下回调
     */
    private void onCancelClicked(View v) {
        handleDisagree();
    }

    /**
     * 同意按钮按下回调
     */
    private void onAgreeClicked(View v) {
        handleAgree();
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void showDialog(Context context, String titleText) {
        dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        // Not cancelable, so back presses and outside taps do not dismiss it; only the two buttons
        // close it.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        // A null window ends setup here, which leaves the already shown dialog without this layout
        // or its click handlers.
        if (window == null) {
            return;
        }
        window.setContentView(R.layout.dialog_privacy_confirm);
        window.setGravity(Gravity.CENTER);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Plain assignment replaces the window's existing flags with only the dim flag; dimAmount
        // 0.5 darkens the screen behind the dialog by half.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.5f;
        window.setAttributes(params);
        TextView tvContent2 = window.findViewById(R.id.tv_content2);
        TextView tvCancel2 = window.findViewById(R.id.tv_cancel2);
        Button tvAgree2 = window.findViewById(R.id.tv_agree2);

        tvCancel2.setOnClickListener(v -> onCancelClicked(v));
        tvAgree2.setOnClickListener(v -> onAgreeClicked(v));

        // titleText is appended at the end, so it never shifts the link offsets used below.
        String content = "In order to use our product and services, you need to agree to Terms of Service and Privacy Policy to continue using.\n\nWe hope you enjoy " + titleText;

        // 处理超链接
        tvContent2.setText(content);
        SpannableStringBuilder spannableString = new SpannableStringBuilder();
        spannableString.append(content);

        // The prefix "In order to use ... agree to " is 63 characters long, so 63 to 79 covers the
        // 16 characters of "Terms of Service"; editing any earlier wording means both spans need
        // new offsets.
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
        }, 63, 79, 0);

        // After " and " (5 characters), the span from 84 to 98 covers the 14 characters of
        // "Privacy Policy".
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
        }, 84, 98, 0);
        // LinkMovementMethod routes taps inside the TextView to the ClickableSpan onClick
        // handlers; without it the links would not respond.
        tvContent2.setMovementMethod(LinkMovementMethod.getInstance());

        // Replaces the plain text set earlier with the spanned copy.
        tvContent2.setText(spannableString, TextView.BufferType.SPANNABLE);
    }

    /**
     * Implemented by PrivacyConsentManager, where disagreeing finishes the activity and agreeing
     * stores consent.
     */
    public interface ConfirmListener {
        void onDisagree();

        void onAgree();
    }
}
