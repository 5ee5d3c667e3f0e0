/*
 * Drives the consent dialogs that PrivacyConsentManager shows when it is built on an activity. Its
 * constructor shows a welcome dialog unless file "is_authorized" holds "true" under key
 * "authorized". Agree stores that value and dismisses the dialog. Cancel swaps the welcome for a
 * confirm dialog: its cancel finishes the activity and its agree stores consent. The welcome text
 * has two clickable spans, over "Terms of Service" and "Privacy Policy", that start ACTION_VIEW
 * intents for the two URLs given to the constructor. Each test builds a fresh activity and reads
 * dialogs through ShadowDialog.getLatestDialog.
 */
package com.valvatec.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentManagerTest {

    /**
     * The tests only compare these URLs with the data of the started intents.
     */
    private static final String TERMS = "http://terms.example/";
    private static final String PRIVACY = "http://privacy.example/";

    private AppCompatActivity activity() {
        return Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @Test
    public void welcomeDialogAgreeStoresConsent() {
        AppCompatActivity activity = activity();
        PrivacyConsentManager manager = new PrivacyConsentManager(activity, "Video Show", TERMS, PRIVACY);

        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome.isShowing());
        TextView title = welcome.findViewById(R.id.tv_welcom);
        // The app name given to the constructor appears in the title as "Welcome to " + name +
        // "!\n".
        assertEquals("Welcome to Video Show!\n", title.getText().toString());
        assertFalse(manager.isAuthorized());

        welcome.findViewById(R.id.tv_agree).performClick();

        assertFalse(welcome.isShowing());
        assertTrue(manager.isAuthorized());
        // Consent is stored as the string "true" in file "is_authorized" under key "authorized".
        assertEquals("true", PreferenceHelper.getPreference(activity, "is_authorized", "authorized"));

        // once consent is stored, no dialog is shown again
        new PrivacyConsentManager(activity, "Video Show", TERMS, PRIVACY);
        // The second manager finds the stored consent, so the latest dialog is still the first
        // welcome.
        assertEquals(welcome, ShadowDialog.getLatestDialog());
    }

    @Test
    public void disagreeingLeadsToConfirmDialogAndThenFinishes() {
        AppCompatActivity activity = activity();
        PrivacyConsentManager manager = new PrivacyConsentManager(activity, "Video Show", TERMS, PRIVACY);
        Dialog welcome = ShadowDialog.getLatestDialog();

        welcome.findViewById(R.id.tv_cancel).performClick();

        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog is a new dialog, and the welcome is dismissed, not reused.
        assertNotSame(welcome, confirm);
        assertFalse(welcome.isShowing());
        assertTrue(confirm.isShowing());
        TextView content = confirm.findViewById(R.id.tv_content2);
        // The confirm text ends with the app name passed to the constructor.
        assertTrue(content.getText().toString().endsWith("We hope you enjoy Video Show"));

        confirm.findViewById(R.id.tv_cancel2).performClick();

        assertFalse(confirm.isShowing());
        // Cancelling on the confirm dialog finishes the activity without storing consent.
        assertTrue(activity.isFinishing());
        assertFalse(manager.isAuthorized());
    }

    @Test
    public void agreeingOnConfirmDialogStoresConsent() {
        AppCompatActivity activity = activity();
        PrivacyConsentManager manager = new PrivacyConsentManager(activity, "Video Show", TERMS, PRIVACY);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();

        ShadowDialog.getLatestDialog().findViewById(R.id.tv_agree2).performClick();

        assertTrue(manager.isAuthorized());
        // Agreeing on the second dialog stores consent and leaves the activity running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linksCoverTheirWordsAndOpenTheirPages() {
        AppCompatActivity activity = activity();
        new PrivacyConsentManager(activity, "Video Show", TERMS, PRIVACY);
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_1);
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Exactly two links are expected. The loop expects the Terms link before the Privacy link
        // in the span array.
        assertEquals(2, links.length);
        String[] words = {"Terms of Service", "Privacy Policy"};
        String[] urls = {TERMS, PRIVACY};
        for (int i = 0; i < links.length; i++) {
            CharSequence covered = text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i]));
            assertEquals(words[i], covered.toString());
            links[i].onClick(content);
            // getNextStartedActivity takes the intent off the queue, so each round sees only the
            // intent its own click started.
            Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(urls[i], opened.getDataString());
        }
    }

    @Test
    public void missingOrOtherValueIsNotConsent() {
        AppCompatActivity activity = activity();
        assertNull(PreferenceHelper.getPreference(activity, "is_authorized", "authorized"));
        // Only the exact value "true" counts as consent, so with "yes" stored the manager reports
        // no consent and shows the dialog.
        PreferenceHelper.setPreference(activity, "is_authorized", "authorized", "yes");
        PrivacyConsentManager manager = new PrivacyConsentManager(activity, "Video Show", TERMS, PRIVACY);
        assertFalse(manager.isAuthorized());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
