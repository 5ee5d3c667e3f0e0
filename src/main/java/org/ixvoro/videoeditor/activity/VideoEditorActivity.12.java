package org.ixvoro.videoeditor.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.ads.InterstitialAd;
import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;

import org.ixvoro.common.theme.ThemeLoader;
import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.instatextview.textview.InstaTextView3;
import org.ixvoro.slideshow.homeflow.themes.ThemeFileCache;
import org.ixvoro.slideshow.homeflow.theme.ui.ThemeMaterialLib;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.sticker.StickerItem;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.utils.FlurryEventUtils;
import org.ixvoro.slideshow.utils.SpeedSelectDialog;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.stickerkit.info.StickerInfo;
import org.ixvoro.sys.text.draw.sticker.TextSticker;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.theme.view.ThemeItem;
import org.ixvoro.videoeditor.theme.view.VideoThemeView;
import org.ixvoro.videoeditor.theme.view.VideoTitleEditView;
import org.ixvoro.videoeditor.widget.TextDialogFragment;
import org.ixvoro.videoeditor.widget.VideoImageShowView;
import org.ixvoro.videoeffect.widget.VideoEffectView;
import org.ixvoro.videoeffect.widget.OnCutView;
import org.ixvoro.videoeffect.widget.FitCutView;

public class VideoEditorActivity extends FragmentActivityTemplate_two implements ImageListView.ImageListViewListener, VideoImageShowView.VideoViewListener, StickerManager.StickerListener {
    private VideoConvertParam convertParam;
    /**
     * Filled by the 290 save message and reused by 292.
     */
    List<StickerInfo> selectedItems;
    StickerCollection stickerManager = new StickerCollection();
    private VideoImageShowView imageShowView;
    private FrameLayout previewContainer;
    private String gifFilePath;

    /**
     * Returns to the Text tab after editing finishes. The activity is held softly, so a collected
     * activity makes every callback a no-op.
     */
    public static class FinishEditTextCall extends SoftHolder<VideoEditorActivity> implements InstaTextView3.OnEditTextListener {

        public FinishEditTextCall(VideoEditorActivity t) {
            super(t);
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onFinish() {
            final VideoEditorActivity activity = getHost();
            if(activity == null) {
                return;
            }

            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.selectTab(EditTab.Text);
                }
            });
        }
    }

    /**
     * The default text callbacks. They record new text stickers in stickerManager and show them in
     * the preview.
     */
    public static class StickerAddCall extends SoftHolder<VideoEditorActivity> implements InstaTextView3.OnAddTextListener {
        public StickerAddCall(final VideoEditorActivity t) {
            super(t);
        }

        @Override
        public void onTextUpdated(Sticker item) {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            // Cleared whenever text is added or edited.
            activity.autoAdvance = false;

            if (activity.stickerManager != null && item != null) {
                StickerItem found = activity.stickerManager.findById(item.id);
                if (found != null) {
                    found.edited = true;
                }
                if (activity.imageShowView != null) {
                    activity.imageShowView.deselectSticker();

                    Bitmap bmp = item.getBitmap();
                    if (bmp != null) {
                        activity.imageShowView.updateStickerBitmap(bmp);
                    }
                    activity.imageShowView.setCurSelSticker(item);
                }
            }

            // The switch to the Text tab is delayed 100 ms here, while onTextAdded posts it with
            // no delay.
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.selectTab(EditTab.Text);
                }
            }, 100);
        }

        @Override
        public void onTextAdded(Sticker item) {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            activity.autoAdvance = false;

            // The collection is recreated if it was cleared, so add() below always has a target.
            if (activity.stickerManager == null) {
                activity.stickerManager = new StickerCollection();
            }

            // A null item still switches to the Text tab, but no entry is added.
            if(item != null) {
                // The entry keeps the sticker itself as textStyle and its id as textId. It has no
                // resource.
                StickerItem s_item = new StickerItem();
                s_item.textId = item.id;
                s_item.type = 2;
                s_item.resource = null;
                s_item.textStyle = item;

                activity.stickerManager.add(s_item);

                if (activity.imageShowView != null) {
                    activity.imageShowView.setCurSelSticker(item);
                    Bitmap bmp = item.getBitmap();
                    if (bmp != null) {
                        activity.imageShowView.updateStickerBitmap(bmp);
                    }
                    // The preview restarts from the beginning after a text sticker is added.
                    activity.imageShowView.seekTo(0);
                }
            }

            activity.handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.selectTab(EditTab.Text);
                }
            });
        }
    }

    private FrameLayout container;
    ImageView previewImage;
    View headerView;

    private int currentStep;
    private RelativeLayout contentLayout;
    private FrameLayout canvasLayout;

    private FitCutView cutPanel;

    private VideoEffectView effectView = null;
    private OnCutView bottomPanel;
    private boolean autoAdvance = false;
    private int progressMax = 100;
    private ImageView currentIcon = null;
    private SeekBar progressBar = null;
    private InstaTextView3 textView;
    private int panelWidth = 0;

    private InterstitialAd interstitialAd;
    private ImageView helpIcon;

    private SoftReference<TextDialogFragment> cachedView;

    private int selectedIndex = -1;

    private ImageView secondPreviewImage;

    VideoTitleEditView titleEditView;

    ThemeLoader activeTheme = null;
    VideoThemeView themeView = null;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    Handler handler = new Handler();

    public static class TitleEditListener extends SoftHolder<VideoEditorActivity> implements VideoTitleEditView.TitleClickListener {
        public TitleEditListener(VideoEditorActivity entry) {
            super(entry);
        }

        @Override
        public void onHeadToggled() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            if(activity.textView != null) {
                // true is passed on the head paths and false on the end paths. The edit callback
                // returns to the title editor when text entry finishes.
                activity.textView.setFinishAddTextCall(new StickerSelectCallback(activity, true));
                activity.textView.setFinishEditTextCall(new TextEditCallback(activity));

                // An existing head text sticker is opened for editing with its current text.
                // Otherwise a new text entry is started.
                Sticker s_item = activity.titleEditState.headBitmap;
                if (s_item instanceof TextSticker) {
                    TextSticker d_item = (TextSticker) s_item;
                    activity.textView.editText(d_item.getText());
                } else {
                    activity.textView.addText();
                }
            }

            if (activity.titleEditView != null) {
                activity.titleEditView.setHeadSelect(true);
            }
        }

        @Override
        public void onEndToggled() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            resetTextCallbacks();

            refreshStickerSelection();

            activity.removeTitleViews();
        }

        @Override
        public void onStartClick() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            resetTextCallbacks();

            refreshStickerSelection();

            activity.removeTitleViews();
        }

        @Override
        public void onEndTitleClick() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            if(activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerSelectCallback(activity, false));
                activity.textView.setFinishEditTextCall(new TextEditCallback(activity));
                Sticker s_item = activity.titleEditState.endBitmap;
                if (s_item instanceof TextSticker) {
                    TextSticker d_item = (TextSticker) s_item;
                    activity.textView.editText(d_item.getText());
                } else {
                    activity.textView.addText();
                }
            }

            if (activity.titleEditView != null) {
                activity.titleEditView.setEndSelect(true);
            }
        }

        @Override
        public void onLeftClick() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            if(activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerSelectCallback(activity, true));
                activity.textView.setFinishEditTextCall(new TextEditCallback(activity));

                Sticker s_item = activity.titleEditState.headBitmap;
                if (s_item instanceof TextSticker) {
                    TextSticker d_item = (TextSticker) s_item;
                    activity.textView.editText(d_item.getText());
                } else {
                    activity.textView.addText();
                }
            }

            if (activity.titleEditView != null) {
                activity.titleEditView.setHeadSelect(true);
            }
        }

        @Override
        public void onCancelClick() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            resetTextCallbacks();

            refreshStickerSelection();

            activity.removeTitleViews();
        }

        @Override
        public void onHeadPreviewClick() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            // With a head title present, the preview jumps to the start and selects it. Without
            // one, text entry opens to create it.
            if(activity.titleEditState.headBitmap != null && activity.imageShowView != null) {
                activity.imageShowView.seekTo(0);
                activity.imageShowView.selectSticker(activity.titleEditState.headBitmap.id);
            }else if(activity.titleEditState.headBitmap == null && activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerSelectCallback(activity,true));
                activity.textView.setFinishEditTextCall(new TextEditCallback(activity));
                activity.textView.addText();
            }

            if(activity.titleEditView != null) {
                activity.titleEditView.setHeadSelect(true);
            }
        }

        @Override
        public void onEndApplied() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            resetTextCallbacks();

            refreshStickerSelection();

            activity.removeTitleViews();
        }

        @Override
        public void onRightClick() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            if(activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerSelectCallback(activity, false));
                activity.textView.setFinishEditTextCall(new TextEditCallback(activity));
                Sticker s_item = activity.titleEditState.endBitmap;
                if (s_item instanceof TextSticker) {
                    TextSticker d_item = (TextSticker) s_item;
                    activity.textView.editText(d_item.getText());
                } else {
                    activity.textView.addText();
                }
            }

            if (activity.titleEditView != null) {
                activity.titleEditView.setEndSelect(true);
            }
        }

        @Override
        public void onEndPreviewClick() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            if(activity.titleEditState.endBitmap != null && activity.imageShowView != null) {
                int endId = activity.titleEditState.endBitmap.id;
                activity.imageShowView.selectSticker(endId);

                if(activity.stickerManager != null) {
                    // Only a matching entry whose textId equals the end title's id moves the
                    // playhead.
                    StickerItem dItem = activity.stickerManager.getByType(0, 5);
                    if (dItem != null && dItem.textId == endId) {
                        // jump to where the end title sticker starts
                        activity.imageShowView.seekTo((int) (activity.imageShowView.getTotalTimeMs() * dItem.startRatio));
                        activity.imageShowView.selectSticker(endId);
                    }
                }
            }else if(activity.titleEditState.endBitmap == null && activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerSelectCallback(activity,false));
                activity.textView.setFinishEditTextCall(new TextEditCallback(activity));
                activity.textView.addText();
            }

            if(activity.titleEditView != null) {
                activity.titleEditView.setEndSelect(true);
            }
        }

        /**
         * Restores the default add and edit callbacks, so text added later goes into the general
         * sticker list rather than a title slot.
         */
        void resetTextCallbacks() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            if (activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerAddCall(activity));
                activity.textView.setFinishEditTextCall(new FinishEditTextCall(activity));
            }
        }

        void refreshStickerSelection() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            // A title sticker is removed only when its checked flag is false. A checked head or
            // end title survives the refresh.
            if (activity.titleEditState.headBitmap != null && !activity.titleEditState.headChecked) {
                activity.removeStickersOfType(activity.titleEditState.headBitmap.id);
                if(activity.stickerManager != null) {
                    activity.stickerManager.clearFirstSlot();
                }
            }
            if (activity.titleEditState.endBitmap != null && !activity.titleEditState.endChecked) {
                activity.removeStickersOfType(activity.titleEditState.endBitmap.id);
                if(activity.stickerManager != null) {
                    activity.stickerManager.clearSecondSlot();
                }

                if(activity.imageShowView != null) {
                    activity.imageShowView.deselectSticker();
                }
            }

            // Unlike the ThemeListener copy, this one also restarts playback if it was paused.
            if (activity.imageShowView != null) {
                activity.imageShowView.deselectSticker();
                activity.imageShowView.refreshStickers();
                if(!activity.imageShowView.isPlaying()) {
                    activity.imageShowView.start();
                }
            }
        }
    }

    /**
     * headChecked and endChecked decide whether the head and end title stickers survive
     * refreshStickerSelection. False removes them.
     */
    VideoTitleEditView.TitleState titleEditState = new VideoTitleEditView.TitleState();

    public static class ThemeListener extends SoftHolder<VideoEditorActivity> implements VideoThemeView.ThemeViewListener, ThemeFileCache.ThemeDownloadListener {

        public ThemeListener(VideoEditorActivity activity) {
            super(activity);
        }

        @Override
        public void onSuccess() {
            final VideoEditorActivity activity = getHost();
            if(activity == null) {
                return;
            }

            activity.isLoading = false;

            // The theme is applied only after the 3-second timer in onThemeApplied has set
            // finishOnExit. If the download finishes first, this returns, and
            // DelayedLayoutRunnable calls back in once the timer fires. The theme therefore
            // appears after whichever is longer, the download or 3 seconds.
            if(!activity.finishOnExit) {
                return;
            }

            // Runs at most once per download. The first caller, either this method or the 3-second
            // timer, hides the header, and the timer only calls in while the header is still
            // visible.
            activity.headerView.setVisibility(View.GONE);
            activity.previewImage.setImageBitmap(null);
            activity.pausePreview();

            // The 500 ms delay lets the paused preview settle before the theme is applied. The
            // theme is read from pendingTheme at run time, not at post time.
            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (activity.pendingTheme != null && activity.pendingTheme.selectable) {
                        if (activity.titleEditView != null) {
                            activity.titleEditView.setEndSelect(false);
                            activity.titleEditView.setHeadSelect(false);
                        }

                        if (activity.titleEditState != null) {
                            activity.titleEditState.endChecked = false;
                            activity.titleEditState.headChecked = false;
                        }

                        resetTextCallbacks();

                        refreshStickerSelection();
                    }

                    activity.applyTheme(activity.pendingTheme);
                }
            }, 500);
        }

        @Override
        public void onError() {
            final VideoEditorActivity activity = getHost();
            if(activity == null) {
                return;
            }

            // Hiding the header here also stops DelayedLayoutRunnable from calling onSuccess
            // later.
            activity.headerView.setVisibility(View.GONE);
            activity.previewImage.setImageBitmap(null);
            activity.isLoading = false;
        }

        @Override
        public void onProgress(int p, int max) {

        }

        @Override
        public void onThemeSelected(int position, ThemeItem item) {
            final VideoEditorActivity activity = getHost();
            if(activity == null) {
                return;
            }

            // The title editor is created once and reused. Its listener is replaced on every
            // selection.
            if (activity.titleEditView == null) {
                activity.titleEditView = new VideoTitleEditView(activity);
                activity.titleEditView.setHeadEndText(activity.titleEditState);
            }

            activity.titleEditView.setOnVideoTitleClickListener(new TitleEditListener(activity));

            // Title views are removed before addView. Adding a view that already has a parent
            // throws IllegalStateException, and the title editor is reused across calls.
            activity.removeTitleViews();
            activity.container.addView(activity.titleEditView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onMaterialsStoreClick() {
            final FragmentActivity activity = getHost();
            if(activity == null) {
                return;
            }

            FlurryEventUtils.logEvent(activity, "slideshow_theme_use", "slideshow_theme_use", "Store_Click");
            Intent intent = new Intent(activity, ThemeMaterialLib.class);
            // The result comes back to onActivityResult with request code 261.
            activity.startActivityForResult(intent, 261);
        }

        @Override
        public void onThemeApplied(final int position, final ThemeItem item) {
            final VideoEditorActivity activity = getHost();
            if(activity == null) {
                return;
            }

            if(item == null) {
                return;
            }

            // Type 1 themes that are not yet on disk are downloaded first. The theme is then
            // applied from onSuccess, so this method returns early and the immediate-apply path
            // below is skipped.
            if (item.type == 1) {
                if(!item.isDownloaded(this.getHost().getApplication())) {
                    activity.headerView.setVisibility(View.VISIBLE);
                    c.b.a.c_2.t(activity).l().i(2131231819).g(activity.previewImage);

                    // These three fields drive the wait: isLoading is cleared by onSuccess or
                    // onError, and finishOnExit is set by the 3-second timer.
                    activity.pendingTheme = item;
                    activity.isLoading = true;
                    activity.finishOnExit = false;

                    // The timer is posted on its own Handler, not on activity.handler. Callbacks
                    // removed from activity.handler do not cancel it.
                    Handler handler = new Handler();
                    handler.postDelayed(new DelayedLayoutRunnable(this, activity), 3000);

                    ThemeFileCache downloader = new ThemeFileCache(activity);
                    downloader.downloadTheme(activity, item.themeConfig, this);
                    return;
                }
            }

            // Clearing pendingTheme means a late onSuccess from an earlier download applies null
            // rather than an older theme.
            activity.pendingTheme = null;
            activity.pausePreview();

            long delayMillis = 100;

            activity.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Themes marked selectable reset both title toggles first.
                    // refreshStickerSelection then removes the head and end title stickers before
                    // the new theme is applied.
                    if (item.selectable) {
                        if (activity.titleEditView != null) {
                            activity.titleEditView.setEndSelect(false);
                            activity.titleEditView.setHeadSelect(false);
                        }

                        if (activity.titleEditState != null) {
                            activity.titleEditState.endChecked = false;
                            activity.titleEditState.headChecked = false;
                        }

                        resetTextCallbacks();

                        refreshStickerSelection();
                    }

                    activity.applyTheme(item);
                }
            }, delayMillis);

            if (!TextUtils.isEmpty(item.name)) {
                FlurryEventUtils.logEvent(activity, "slideshow_theme_use", "slideshow_theme_use", item.name);
            }
        }

        void resetTextCallbacks() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            if (activity.textView != null) {
                activity.textView.setFinishAddTextCall(new StickerAddCall(activity));
                activity.textView.setFinishEditTextCall(new FinishEditTextCall(activity));
            }
        }

        /**
         * Same as the TitleEditListener version, except that playback is not restarted here. The
         * theme is applied afterwards.
         */
        void refreshStickerSelection() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            if (activity.titleEditState.headBitmap != null && !activity.titleEditState.headChecked) {
                activity.removeStickersOfType(activity.titleEditState.headBitmap.id);
                if(activity.stickerManager != null) {
                    activity.stickerManager.clearFirstSlot();
                }
            }
            if (activity.titleEditState.endBitmap != null && !activity.titleEditState.endChecked) {
                activity.removeStickersOfType(activity.titleEditState.endBitmap.id);
                if(activity.stickerManager != null) {
                    activity.stickerManager.clearSecondSlot();
                }

                if(activity.imageShowView != null) {
                    activity.imageShowView.deselectSticker();
                }
            }

            if (activity.imageShowView != null) {
                activity.imageShowView.deselectSticker();
                activity.imageShowView.refreshStickers();
            }
        }

        // Runs once the minimum loading time has passed; applies the theme if its download is already done
        private static class DelayedLayoutRunnable implements Runnable {
            private final ThemeListener listener;
            private final VideoEditorActivity activity;

            DelayedLayoutRunnable(ThemeListener listener, VideoEditorActivity activity) {
                this.listener = listener;
                this.activity = activity;
            }

            /**
             * finishOnExit is set before the check, so a download that completes after this point
             * applies at once from onSuccess. onError hides the header, which keeps this from
             * applying a failed theme.
             */
            @Override
            public void run() {
                activity.finishOnExit = true;
                if (!activity.isLoading && activity.headerView.getVisibility() == View.VISIBLE) {
                    listener.onSuccess();
                }
            }
        }
    }

    public static class TextEditCallback extends SoftHolder<VideoEditorActivity> implements InstaTextView3.OnEditTextListener {
        public TextEditCallback(VideoEditorActivity TEntity) {
            super(TEntity);
        }

        @Override
        public void onCancel() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            // Cancelling text entry removes the title views and does not reattach the editor.
            activity.removeTitleViews();
        }

        @Override
        public void onFinish() {
            final VideoEditorActivity activity = getHost();
            if (activity == null) {
                return;
            }

            // Removed first, then attached again, so the editor is never attached twice when text
            // entry finishes.
            activity.removeTitleViews();
            activity.container.addView(activity.titleEditView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public enum EditTab {
        Theme, Effect, Cut_Edit, Effect_Edit, Audio, Gif, Sticker, Text, MainEditBtn, FitBg, Cut, Time, Background
    }

    /**
     * isLoading is true while a theme download runs. finishOnExit becomes true once the 3-second
     * minimum wait has passed. The theme is applied only when both conditions allow it.
     */
    public boolean isLoading = false;
    public boolean finishOnExit = false;

    /**
     * The theme waiting for its download. It is applied from ThemeListener.onSuccess.
     */
    public ThemeItem pendingTheme = null;
    private static class ViewHolder {
        private View view;

        public ViewHolder(View view) {
            this.view = view;
        }
    }

    /**
     * Holds the activity through a SoftReference. A message that arrives after the activity is
     * collected does nothing.
     */
    static class SaveHandler extends Handler {
        SoftReference<VideoEditorActivity> activityRef;

        public SaveHandler(VideoEditorActivity activityRef1) {
            activityRef = new SoftReference<>(activityRef1);
        }

        @Override
        public void handleMessage(Message msg) {
            if(activityRef == null) {
                return;
            }

            final VideoEditorActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            String basePath = common.app.storage.AppStorage.getRootDir().toString();
            String fileName = activity.getResources().getString(2131755085);
            // Exports go through a hidden working directory. A base of "/sdcard" and a name "Foo"
            // give "/sdcard/.Foo/tmp".
            String tmpPath = String.format("%s/.%s/tmp", basePath, fileName);

            // 290 renders the current stickers into tmpPath and exports them. 292 exports the
            // stickers kept from an earlier 290. 291 exports with no stickers.
            if (msg.what == 290) {
                File dir = new File(tmpPath);
                try {
                    if (!dir.exists()) {
                        dir.mkdirs();
                    } else {
                        dir.delete();
                        dir.mkdirs();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    // If creating or replacing the directory threw, mkdirs is tried once more only
                    // when the directory is absent.
                    if(!dir.exists()) {
                        dir.mkdirs();
                    }
                }

                // Sticker size defaults to the sticker container's size. A missing view or a
                // non-positive size falls back to a square of panelWidth, so 1080 gives 1080x1080.
                int width = activity.panelWidth;
                int height = activity.panelWidth;
                if (activity.imageShowView != null) {
                    width = activity.imageShowView.getStickerContainerViewWidth();
                    height = activity.imageShowView.getStickerContainerViewHeight();
                }
                if (width <= 0 || height <= 0) {
                    width = activity.panelWidth;
                    height = activity.panelWidth;
                }
                if (activity.imageShowView != null) {
                    // The rendered list is kept in selectedItems so a later 292 message can export
                    // it again without re-rendering.
                    activity.selectedItems = activity.imageShowView.createStickersFromFile(activity.getApplicationContext(), tmpPath, "video_sticker", width, height, activity.convertParam.outputWidth, null);
                }

                activity.exportProject(activity.selectedItems, tmpPath);
            } else if(msg.what == 292) {
                activity.exportProject(activity.selectedItems, tmpPath);
            } else if(msg.what == 291) {
                activity.exportProject(null, tmpPath);
            }

            super.handleMessage(msg);
        }
    }

    private class SaveClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Playback is paused before the quality dialog opens, so the chosen quality is saved
            // from a still preview.
            if (imageShowView != null && imageShowView.isPlaying()) {
                imageShowView.pause();
            }
            FlurryEventUtils.logEvent(VideoEditorActivity.this, "image_quality", "image_quality", "save_click");
            new SpeedSelectDialog(VideoEditorActivity.this, new SpeedSelectDialog.OnSpeedSelectListener() {
                @Override
                public void onSpeedSelected(int quality) {
                    // Cleared before saving, the same way text edits clear it.
                    autoAdvance = false;
                    FlurryEventUtils.logEvent(VideoEditorActivity.this, "image_quality", "image_quality", quality + "P_click");
                    saveVideo(quality);
                }
            }).show();
        }
    }

    private static class ActivityClickListener extends SoftHolder<VideoEditorActivity> implements View.OnClickListener {

        public ActivityClickListener(VideoEditorActivity t) {
            super(t);
        }

        @Override
        public void onClick(View v) {
            VideoEditorActivity activity = getHost();
            if(activity == null) {
                return;
            }

            activity.requestSaveOrExit();
        }
    }

    class PlayPauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Toggles playback. It assumes imageShowView is already set by the time the button can
            // be clicked.
            if (imageShowView.isPlaying()) {
                imageShowView.pause();
            } else {
                imageShowView.start();
            }
        }
    }
}
