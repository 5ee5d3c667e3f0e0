/*
 * Composes a feedback email for the host app and hands it to the system chooser. The constructor
 * sets the app name and a mailto target. setContactUrl may replace that target before send is
 * called. send builds the body from the app version, OS release and device model. If no app can
 * handle the intent, a short toast asks the user to install an email app.
 */
package org.ixvoro.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import org.ixvoro.image.ToastUtils;

import org.ixvoro.useless.ILibRate;

public class FeedbackMailer implements ILibRate {
    private Context context;
    private String appName;
    private String contactUrl;

    public FeedbackMailer(Activity activity) {
        context = activity;
        appName = "BeautyVideo";
        contactUrl = "mailto:feedback@mail.example";
    }

    private void sendFeedbackEmail() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email addresses
        // rather than to any share target.
        Intent send = new Intent(Intent.ACTION_SENDTO);
        send.setData(Uri.parse(contactUrl));
        send.putExtra(Intent.EXTRA_SUBJECT, "for " + appName);
        send.putExtra(Intent.EXTRA_TEXT,
                "App Name: " + appName + " android"
                        + "\nApp Version:" + getAppVersion(context)
                        + "\nSystem Version:" + Build.VERSION.RELEASE
                        + "\nPhone:" + Build.MODEL + "\n\nYour Question:\n");
        try {
            context.startActivity(Intent.createChooser(send, "share with"));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            if (context != null)
                ToastUtils.showToastText(context, "plz install any Email app!",
                        Toast.LENGTH_SHORT);
        }
    }

    /**
     * Looks up versionName for this package; on NameNotFoundException it returns null, which the
     * concatenation in sendFeedbackEmail prints as the text null.
     */
    private String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setContactUrl(String contactUrl) {
        this.contactUrl = contactUrl;
    }

    public void send() {
        sendFeedbackEmail();
    }

    @Override
    public void ilra() {

    }

    @Override
    public void ilrb() {

    }

    @Override
    public void ilrc() {

    }
}
