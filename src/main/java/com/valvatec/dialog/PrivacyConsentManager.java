/*
 * Runs the first-launch consent flow. Unless consent is already stored, it shows the welcome
 * dialog, sends a refusal there on to the confirm dialog, finishes the activity on a second
 * refusal, and records consent when either dialog is accepted. The constructor stores the policy
 * URLs in the static PolicyLinks before any dialog is shown, so the dialogs' links can read them.
 */
package com.valvatec.dialog;

import android.app.Activity;

public class PrivacyConsentManager implements PrivacyWelcomeDialog.WelcomeListener, PrivacyConfirmDialog.ConfirmListener {
    public PrivacyConsentManager(Activity activity, String appName, String termsOfServiceUrl, String privacyPolicyUrl){
        this.activity = activity;
        this.appName = appName;
        PolicyLinks.setUrls(termsOfServiceUrl, privacyPolicyUrl);
        showPrivacyDialog(this.activity,this.appName);
    }

    PrivacyWelcomeDialog welcomeDialog;
    PrivacyConfirmDialog confirmDialog;


    Activity activity;
    String appName;

    @Override
    public void onDisagree2() {
        // The welcome dialog calls this before it cancels itself, so the confirm dialog opens
        // while the welcome one is still up.
        confirmDialog.showDialog(activity, appName);
    }

    @Override
    public void onDisagree() {
        if(activity.isFinishing()){
            return;
        }
        activity.finish();
    }


    @Override
    public void onAgree() {
        markAuthorized();
    }

    @Override
    public void onAgree2() {
        markAuthorized();
    }


    public void showPrivacyDialog(Activity activity, String appName){
        if(activity.isFinishing()){
            return;
        }
        // Once consent is stored, no dialog is created, so later launches pass straight through.
        if(isAuthorized()){
            return;
        }
        welcomeDialog = new PrivacyWelcomeDialog(activity);
        confirmDialog = new PrivacyConfirmDialog(activity);
        if(welcomeDialog == null){
            return;
        }
        welcomeDialog.setListener(this);
        confirmDialog.setListener(this);
        welcomeDialog.showDialog(activity, appName);
    }

    /**
     * 判断用户是否已经同意过隐私协议
     *
     * @return true是，false否
     */
    public boolean isAuthorized() {
        // Consent counts only when the value under key "authorized" in file "is_authorized" is
        // exactly "true"; a missing value or a read error yields null and so false.
        String authorized = PreferenceHelper.getPreference(activity, "is_authorized", "authorized");
        return authorized != null && authorized.equals("true");
    }

    /**
     * 标记用户已经同意过展示在本地
     */
    public void markAuthorized() {
        PreferenceHelper.setPreference(activity, "is_authorized", "authorized", "true");
    }
}
