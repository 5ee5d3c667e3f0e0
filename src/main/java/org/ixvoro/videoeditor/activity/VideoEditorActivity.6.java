package org.ixvoro.videoeditor.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.ixvoro.e.slideshow.SlideshowManager;
import org.ixvoro.e.slideshow.StickerManager;
import org.ixvoro.common.theme.ThemeLoader;
import org.ixvoro.ui.util.JsonLoader;
import org.ixvoro.image.ToastUtils;
import org.ixvoro.instafilter.resource.InstaFilter;
import org.ixvoro.slideshow.border.BorderRenderer;
import org.ixvoro.slideshow.border.WBBorderRes;
import org.ixvoro.slideshow.filter.effect.SpecialEffectManager;
import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.theme.Theme;
import org.ixvoro.slideshow.trans.TransRes;
import org.ixvoro.slideshow.trans.TransResManager;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.sys.activity.FragmentActivityTemplate_two;
import org.ixvoro.videoeffect.widget.FitCutView;
import org.ixvoro.videoeffect.widget.OnCutView;
import org.ixvoro.videoeffect.widget.SpecialEffectEditBar;
import org.ixvoro.videoeffect.widget.VideoEffectView;
import org.ixvoro.videoeditor.edit.view.ImageListView;
import org.ixvoro.videoeditor.resouce.InputRes;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectAnimation;
import org.ixvoro.videoeditor.theme.json.VIThemeEffectItem;
import org.ixvoro.videoeditor.theme.json.VIThemeJson;
import org.ixvoro.videoeditor.theme.json.VIThemeVIResScalePos;
import org.ixvoro.videoeditor.theme.view.ThemeItem;
import org.ixvoro.videoeditor.theme.view.VideoTitleEditView;
import org.ixvoro.videoeditor.widget.VideoImageShowView;
import org.norratec.onlinemusiclibrary.music.MusicControlBar;

/**
 * Editor activity whose applyTheme strips the previous theme from every media item and then
 * rebuilds transitions, motion, overlays, filters, borders and music from the new one.
 */
public class VideoEditorActivity extends FragmentActivityTemplate_two implements
        ImageListView.ImageListViewListener, VideoImageShowView.VideoViewListener, StickerManager.StickerListener {
    private FrameLayout container;
    private VideoConvertParam convertParam;
    private VideoImageShowView imageShowView;
    private View menuView;
    private Handler uiHandler;
    View topView;
    ImageView previewImage;
    private InterstitialAd interstitialAd;
    private ImageView coverImage;
    private FrameLayout contentLayout;
    private int currentStep;
    private FrameLayout overlayLayout;
    private FitCutView cutPanel;
    private OnCutView bottomPanel;
    private VideoEffectView effectView = null;
    private SpecialEffectEditBar effectController = null;
    private SpecialEffectManager specialEffectManager = null;
    private boolean busy = false;
    private boolean autoAdvance = false;
    private int lastProgress = 0;
    private int bottomInset = 0;
    private int bottomBarHeight = 0;
    private ImageView currentIcon = null;
    private SeekBar progressBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    private boolean pendingRefresh = false;
    private int panelWidth = 0;
    private View currentView = null;
    private SlideshowManager mediaManager = null;
    private int menuMode = 2;
    private int bottomType = -1;
    private int bottomHeight = 0;
    private Handler delayHandler = new Handler();
    private VideoConvertParam convertParam2 = null;
    private boolean firstShow = true;
    private int lastSelectedPos = -1;
    MusicControlBar musicController = null;
    String musicPath = null;
    int musicStartMs = 0;
    int musicEndMs = -1;
    ThemeItem currentTheme = null;
    ThemeLoader activeTheme = null;
    VideoTitleEditView.TitleState titleEditState = new VideoTitleEditView.TitleState();
    Handler handler = new Handler();

    /**
     * Forwards clicks to the activity only while getActivity() still returns it; otherwise the
     * click is ignored.
     */
    private static class ActionClickListener extends ActivityHolder<VideoEditorActivity>
            implements View.OnClickListener {
        public ActionClickListener(VideoEditorActivity activity) {
            super(activity);
        }

        @Override
        public void onClick(View view) {
            VideoEditorActivity activity = getActivity();
            if (activity != null) {
                activity.onActionButtonClick();
            }
        }
    }

    final void applyTheme(final ThemeItem newTheme) {
        // Nothing happens unless a media manager or preview view exists, or when the same theme
        // instance is chosen again. Two nulls also count as the same.
        if (mediaManager != null || imageShowView != null) {
            if (currentTheme == null && newTheme == null) {
                return;
            }
            if (currentTheme == newTheme) {
                return;
            }
        } else {
            return;
        }
        if (mediaManager == null) {
            ToastUtils.showToastText(getApplicationContext(), "Please add image or video first!", Toast.LENGTH_SHORT);
            return;
        }
        if (mediaManager.getResCount() == 0) {
            ToastUtils.showToastText(getApplicationContext(), "Please add image or video first!", Toast.LENGTH_SHORT);
            return;
        }
        autoAdvance = false;
        clearThemeState();
        // The list edits below run on this worker thread. Only the closing UI updates are posted
        // to handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                pausePreview();
                final TransResManager transManager = TransResManager.getInstance(VideoEditorActivity.this);
                // One time-seeded generator serves every random pick in this pass.
                final Random random = new Random(System.currentTimeMillis());
                // The old theme's special effects are reset only if a theme was active.
                if (activeTheme != null && specialEffectManager != null) {
                    specialEffectManager.reset();
                }
                boolean needRandom = false;
                for (int idx = 0; idx < mediaManager.getResCount(); idx++) {
                    InputRes res = mediaManager.getResAtIndex(idx);
                    if (res == null) {
                        continue;
                    }
                    // Head and tail items are handled separately. Splash items from the last theme
                    // (type 2 or 3 at the head, 2 or 4 at the tail) are removed. Other marked
                    // items go back to 1000 ms when the old theme had that effect.
                    if (res.isHeadRes) {
                        if (res.type != 2 && res.type != 3) {
                            if (res.type == 1 || res.type == 2) {
                                Theme themeInfo = activeTheme;
                                if (themeInfo != null && themeInfo.hasHeadEffect) {
                                    res.duration = 1000;
                                }
                            }
                        } else {
                            // solid or text splash inserted by the previous theme
                            mediaManager.removeRes(res);
                            // removeRes shifts the next item down into idx, so stepping back keeps
                            // the loop from skipping it.
                            idx--;
                            needRandom = true;
                        }
                    }
                    if (res.isTailRes) {
                        if (res.type != 2 && res.type != 4) {
                            if (res.type == 1 || res.type == 2) {
                                Theme themeInfo = activeTheme;
                                if (themeInfo != null && themeInfo.hasTailEffect) {
                                    res.duration = 1000;
                                }
                            }
                        } else {
                            mediaManager.removeRes(res);
                            idx--;
                            needRandom = true;
                        }
                    }
                    // Released while tag still holds the old effect item, before it is cleared
                    // below.
                    if (res.tag != null) {
                        mediaManager.releaseThumbnail(res);
                    }
                    res.isHeadRes = false;
                    res.isTailRes = false;
                    res.layerIndex = -1;
                    res.tag = null;
                    res.setInstaFilter(null);
                    // needRandom is never cleared inside the loop. Once a splash has been removed,
                    // this item and every later one keep their transition and scale.
                    if (!needRandom) {
                        int maxCount = transManager.getCount();
                        // Picks a built-in transition from index 1 to maxCount - 1, so index 0 is
                        // never used. For maxCount 10 the remainder is in -8..8, the sign flip
                        // makes it 0..8, and the +1 below gives 1..9. This needs maxCount of at
                        // least 2, or the modulus is zero.
                        int trIndex = random.nextInt() % (maxCount - 1);
                        if (trIndex < 0) {
                            trIndex *= -1;
                        }
                        if ((-1) == trIndex) {
                            trIndex = trIndex + 1;
                            trIndex = trIndex % (maxCount - 1);
                        }
                        TransRes transitionInfo = transManager
                                .getByIndex(trIndex + 1).copy();
                        if (transitionInfo == null) {
                            transitionInfo = transManager.getByIndex(1);
                        }
                        res.transRes = transitionInfo;

                        res.border = null;
                        res.setInstaFilter(null);
                        // Items other than type 0 get an alternating slow zoom. Even positions go
                        // from 1.0 to 1.05 drifting to (-0.025, -0.025), and odd positions run the
                        // reverse, so each item's motion mirrors its neighbour.
                        if (res.type != 0) {
                            if (idx % 2 == 0) {
                                res.startScale = 1.0f;
                                res.endScale = 1.05f;
                                res.startTrans = new PointF(0.0f, 0.0f);
                                res.endTrans = new PointF(-0.025f, -0.025f);
                            } else {
                                res.startScale = 1.05f;
                                res.endScale = 1.0f;
                                res.startTrans = new PointF(-0.025f, -0.025f);
                                res.endTrans = new PointF(0.0f, 0.0f);
                            }
                        }
                    }
                }
                if (newTheme != null) {
                    currentTheme = newTheme;
                    int type = newTheme.type;
                    String path = newTheme.url;
                    // For url "themes/a" this reads "themes/a/config.json". Type 0 themes are read
                    // with the assets flag set.
                    String cfg = path + File.separator + "config.json";
                    boolean assets = (type == 0);
                    VIThemeJson rawTheme = JsonLoader.loadJson(getApplicationContext(), cfg, assets, VIThemeJson.class);
                    if (rawTheme != null) {
                        // A theme whose supportVersion is above ThemeLoader.defaultIndex is
                        // refused. By then currentTheme is already set and the old theme's
                        // markings are already stripped.
                        int currentVersion = ThemeLoader.defaultIndex;
                        if (currentVersion < rawTheme.supportVersion) {
                            ToastUtils.showToastText(getApplicationContext(), "You app is not support this theme,plaese update app!", Toast.LENGTH_LONG);
                            return;
                        }
                        final ThemeLoader oldTheme = activeTheme;
                        activeTheme = new ThemeLoader();
                        activeTheme.loadTheme(getApplicationContext(), rawTheme, path, assets);
                        mediaManager.setTheme(activeTheme);
                        List<SpecialEffectRes> filterList = activeTheme.filterList;
                        if (filterList != null && filterList.size() > 0) {
                            // The manager is created on first use and reset before filling, so
                            // effects from an earlier theme never add up. Each item goes in as a
                            // copy.
                            if (specialEffectManager == null) {
                                specialEffectManager = new SpecialEffectManager();
                            }
                            specialEffectManager.reset();
                            for (SpecialEffectRes specItem : activeTheme.filterList) {
                                specialEffectManager.addEffect(specItem.copy());
                            }
                            imageShowView.setSpecialEffectShowManager(specialEffectManager);
                        } else {
                            if (specialEffectManager != null) {
                                specialEffectManager.reset();
                            }
                        }
                        // Saved before the resource list changes below.
                        savePlayPosition();
                        VIThemeEffectItem headItem;
                        VIThemeEffectItem transItem;
                        if (activeTheme.hasHeadEffect) {
                            int headId;
                            if (activeTheme.themeJson != null && activeTheme.themeJson.effectList != null) {
                                headItem = null;
                                transItem = null;
                                headId = -1;
                                // If several items share an effectType, the last one in effectList
                                // wins.
                                for (VIThemeEffectItem item : activeTheme.themeJson.effectList) {
                                    if (item.effectType == 0) {
                                        headId = item.id;
                                        headItem = item;
                                    } else if (item.effectType == 6) {
                                        transItem = item;
                                    }
                                }
                            } else {
                                transItem = null;
                                headItem = null;
                                headId = -1;
                            }
                            // A non-zero headEffectType puts the head effect on the first existing
                            // item. Zero inserts a new splash item at index 0 instead.
                            if (activeTheme.headStartEndType != 0) {
                                InputRes firstRes = mediaManager.getResAtIndex(0);
                                if (firstRes != null) {
                                    firstRes.headEffect = true;
                                    firstRes.layerIndex = headId;
                                    firstRes.tag = headItem;
                                    if (firstRes.type == 1 || firstRes.type == 2) {
                                        firstRes.duration = activeTheme.headDuration;
                                    }
                                    if (transItem != null) {
                                        // transEffectType 1 looks up a built-in transition by
                                        // name, and an unknown name leaves no transition. Any
                                        // other value has the theme build it with convertItem.
                                        if (transItem.transEffectType == 1) {
                                            TransRes temp = transManager.findByKey(transItem.effectName);
                                            if (temp != null) {
                                                firstRes.transition = temp.copy();
                                            } else {
                                                firstRes.transition = null;
                                            }
                                        } else {
                                            firstRes.transition = activeTheme.convertItem(transItem);
                                        }
                                    }
                                }
                            } else {
                                // The splash needs at least one real item to go in front of.
                                if (mediaManager.getResCount() == 0) {
                                    ToastUtils.showToastText(getApplicationContext(), "Please add image or video first!", Toast.LENGTH_SHORT);
                                    return;
                                }
                                if (headItem != null) {
                                    InputRes emptyRes = new InputRes();
                                    float[] origins = headItem.bgColor;
                                    int color = Color.BLACK;
                                    // With no bgColor the head splash is type 3 and black. With
                                    // one it is type 2 in that color.
                                    if (origins == null) {
                                        emptyRes.type = 3;
                                        emptyRes.backgroundColor = Color.BLACK;
                                    } else {
                                        emptyRes.type = 2;
                                        if (origins.length == 3) {
                                            int r1 = (int) (origins[0] * 0xFF);
                                            int g1 = (int) (origins[1] * 0xFF);
                                            int b1 = (int) (origins[2] * 0xFF);
                                            int a1 = 0xFF;
                                            // Packs 0..1 float components into ARGB with alpha
                                            // fixed at 0xFF. For example, {1.0, 0.5, 0.0} gives r
                                            // 255, g 127 (127.5 truncated) and b 0, which is
                                            // 0xFFFF7F00. The & 0xFF keeps each channel in one
                                            // byte, so a component above 1.0 wraps around instead
                                            // of clamping.
                                            color = (a1 & 0xFF) << 24 | (r1 & 0xFF) << 16 | (g1 & 0xFF) << 8 | (b1 & 0xFF);
                                        } else if (origins.length == 4) {
                                            // A four-element bgColor is read as RGBA, with alpha
                                            // in the last slot.
                                            int a1 = (int) (origins[3] * 0xFF);
                                            int r1 = (int) (origins[0] * 0xFF);
                                            int g1 = (int) (origins[1] * 0xFF);
                                            int b1 = (int) (origins[2] * 0xFF);
                                            color = (a1 & 0xFF) << 24 | (r1 & 0xFF) << 16 | (g1 & 0xFF) << 8 | (b1 & 0xFF);
                                        } else {
                                            color = Color.BLACK;
                                        }
                                        emptyRes.backgroundColor = color;
                                    }
                                    emptyRes.duration = activeTheme.headDuration;
                                    emptyRes.headEffect = true;
                                    emptyRes.tag = headItem;
                                    emptyRes.layerIndex = headItem.id;
                                    if (transItem != null) {
                                        if (transItem.transEffectType == 1) {
                                            TransRes temp = transManager.findByKey(transItem.effectName);
                                            if (temp != null) {
                                                emptyRes.transition = temp.copy();
                                            } else {
                                                emptyRes.transition = null;
                                            }
                                        } else {
                                            emptyRes.transition = activeTheme.convertItem(transItem);
                                        }
                                    } else {
                                        // With no head transition item, the first theme transition
                                        // is used as is, not copied, so this item shares the
                                        // instance held in transList.
                                        if (activeTheme.transList != null && activeTheme.transList.size() > 0) {
                                            emptyRes.transition = activeTheme.transList.get(0);
                                        } else {
                                            emptyRes.transition = null;
                                        }
                                    }
                                    // Inserting at 0 shifts every index by one, so all later
                                    // passes see the splash as item 0.
                                    mediaManager.insertRes(emptyRes, 0);
                                }
                            }
                        } else {
                            transItem = null;
                            headItem = null;
                        }
                        VIThemeEffectItem tailTransItem;
                        if (activeTheme.hasTailEffect) {
                            VIThemeEffectItem tailItem;
                            int tailId;
                            if (activeTheme.themeJson != null && activeTheme.themeJson.effectList != null) {
                                tailTransItem = null;
                                tailItem = null;
                                tailId = -1;
                                // effectType 1 is the tail item and 7 is its transition. The last
                                // match wins.
                                for (VIThemeEffectItem item : activeTheme.themeJson.effectList) {
                                    if (item.effectType == 1) {
                                        tailId = item.id;
                                        tailItem = item;
                                    } else if (item.effectType == 7) {
                                        tailTransItem = item;
                                    }
                                }
                            } else {
                                tailTransItem = null;
                                tailItem = null;
                                tailId = -1;
                            }
                            TransRes customTrans;
                            // Built before the branch because both branches hand this transition
                            // to the item that precedes the tail.
                            if (tailTransItem != null) {
                                if (tailTransItem.transEffectType == 1) {
                                    customTrans = TransResManager.getInstance(VideoEditorActivity.this).findByKey(tailTransItem.effectName);
                                    if (customTrans != null) {
                                        customTrans = customTrans.copy();
                                    }
                                } else {
                                    customTrans = activeTheme.convertItem(tailTransItem);
                                }
                            } else {
                                customTrans = null;
                            }
                            // A non-zero tailEffectType marks the current last item as the tail.
                            // Zero appends a new splash item instead.
                            if (activeTheme.tailStartEndType != 0) {
                                InputRes lastRes = mediaManager.getResAtIndex(mediaManager.getResCount() - 1);
                                if (lastRes == null) {
                                    ToastUtils.showToastText(getApplicationContext(), "Please add image or video first!", Toast.LENGTH_SHORT);
                                    return;
                                }
                                lastRes.tailEffect = true;
                                // With a single item that is also the head, its head tag and layer
                                // are kept.
                                if (!lastRes.headEffect) {
                                    lastRes.tag = tailItem;
                                    lastRes.layerIndex = tailId;
                                }
                                if (lastRes.type == 1 || lastRes.type == 2) {
                                    // A lone item grows by the tail duration plus 2, keeping its
                                    // own length. With more items, the last item's duration is
                                    // replaced by the tail duration.
                                    if (mediaManager.getResCount() == 1) {
                                        lastRes.duration += activeTheme.tailDuration + 2;
                                    } else {
                                        lastRes.duration = activeTheme.tailDuration;
                                    }
                                }
                                // The transition into the tail item is stored on the item before
                                // it, so the tail transition goes on count - 2.
                                VideoImageRes lastRes2 = mediaManager.getResAtIndex(mediaManager.getResCount() - 2);
                                if (lastRes2 != null && tailTransItem != null) {
                                    lastRes2.transition = customTrans;
                                }
                            } else {
                                if (mediaManager.getResCount() == 0) {
                                    ToastUtils.showToastText(getApplicationContext(), "Please add image or video first!", Toast.LENGTH_SHORT);
                                    return;
                                }
                                if (tailItem != null) {
                                    InputRes emptyRes = new InputRes();
                                    float[] colors = tailItem.bgColor;
                                    int color = Color.BLACK;
                                    if (colors == null) {
                                        // With no bgColor the tail splash is type 4 and black.
                                        // With one it is type 2 in that color.
                                        emptyRes.type = 4;
                                        emptyRes.backgroundColor = Color.BLACK;
                                    } else {
                                        emptyRes.type = 2;
                                        if (colors.length == 3) {
                                            int a = 0xFF;
                                            int r = (int) (colors[0] * 0xFF);
                                            int g = (int) (colors[1] * 0xFF);
                                            int b = (int) (colors[2] * 0xFF);
                                            color = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
                                        } else if (colors.length == 4) {
                                            int a = (int) (colors[3] * 0xFF);
                                            int r = (int) (colors[0] * 0xFF);
                                            int g = (int) (colors[1] * 0xFF);
                                            int b = (int) (colors[2] * 0xFF);
                                            color = (a & 0xFF) << 24 | (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
                                        } else {
                                            color = Color.BLACK;
                                        }
                                        emptyRes.backgroundColor = color;
                                    }
                                    emptyRes.duration = activeTheme.tailDuration;
                                    emptyRes.tailEffect = true;
                                    emptyRes.tag = tailItem;
                                    emptyRes.layerIndex = tailItem.id;
                                    if (!emptyRes.headEffect) {
                                        emptyRes.tag = tailItem;
                                        emptyRes.layerIndex = tailItem.id;
                                    }
                                    // Nothing follows the tail splash, so it has no outgoing
                                    // transition.
                                    emptyRes.transition = null;
                                    // Set before addRes, while this is still the last item, so
                                    // customTrans becomes the transition into the new tail splash.
                                    // A null customTrans clears it.
                                    VideoImageRes lastRes3 = mediaManager.getResAtIndex(mediaManager.getResCount() - 1);
                                    if (lastRes3 != null) {
                                        lastRes3.transition = customTrans;
                                    }
                                    mediaManager.addRes(emptyRes);
                                }
                            }
                        } else {
                            tailTransItem = null;
                        }
                        imageShowView.refreshPlayer();
                        // Short pause on the worker thread after refreshing the player. An
                        // interruption is ignored.
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }

                        List<TransRes> transResList = activeTheme.transList;
                        if (transResList != null && transResList.size() > 0) {
                            if (mediaManager != null && mediaManager.getResList() != null) {
                                int index = -1;
                                for (int m = 0; m < mediaManager.getResCount(); m++) {
                                    // the head and tail transitions set above are kept
                                    if ((m == 0 && transItem != null) || (m == mediaManager.getResCount() - 2 && tailTransItem != null)) {
                                        continue;
                                    }
                                    InputRes res = mediaManager.getResAtIndex(m);
                                    if (res != null) {
                                        // index passes the previous pick into the next call. Each
                                        // item gets its own copy of the transition, marked
                                        // lockScale.
                                        index = pickRandomIndex(random, activeTheme.transList.size(), activeTheme.themeTransListUseType, index);
                                        TransRes transition = activeTheme.transList.get(index).copy();
                                        transition.lockScale = true;
                                        res.setTransRes(transition);
                                        // With no scale/pos list, the next item is made to start
                                        // where this transition ends, at its end scale and its
                                        // start offset.
                                        boolean specialPos = activeTheme.scalePosList == null || activeTheme.scalePosList.size() == 0;
                                        if (specialPos) {
                                            float endScale = transition.endScale;
                                            int mm = mediaManager.indexOf(res);
                                            VideoImageRes nres = mediaManager.getResAt(mm + 1);
                                            if (nres != null) {
                                                float startScale2 = nres.startScale;
                                                float endScale2 = nres.endScale;
                                                PointF startOffset2 = nres.startOffset;
                                                PointF endOffset2 = nres.endOffset;
                                                // A locked next item that zooms (its ends differ by
                                                // at least 0.01) only has its start changed.
                                                // Otherwise both ends are set, which leaves it
                                                // static at endScale.
                                                if (nres.lockScale && !(Math.abs(startScale2 - endScale2) < 0.01)) {
                                                    nres.setStartScale(endScale);
                                                } else {
                                                    nres.setStartScale(endScale);
                                                    nres.setEndScale(endScale);
                                                }
                                                if (nres.lockScale && (!(Math.abs(startOffset2.x - endOffset2.x) < 0.01) || !(Math.abs(startOffset2.y - endOffset2.y) < 0.01))) {
                                                    nres.setStartOffset(new PointF(transition.startOffset.x, transition.startOffset.y));
                                                } else {
                                                    nres.setStartOffset(new PointF(transition.startOffset.x, transition.startOffset.y));
                                                    nres.setEndOffset(new PointF(transition.startOffset.x, transition.startOffset.y));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // A theme without transitions clears them all, except the head and
                            // tail ones set above.
                            for (int m = 0; m < mediaManager.getResCount(); m++) {
                                if ((m == 0 && transItem != null) || (m == mediaManager.getResCount() - 2 && tailTransItem != null)) {
                                    continue;
                                }
                                VideoImageRes res = mediaManager.getResAtIndex(m);
                                if (res != null) {
                                    res.setTransRes(null);
                                }
                            }
                        }
                        VIThemeEffectItem mask = activeTheme.maskItem;
                        // screens must hold at least one entry; only the first screen's animations
                        // are used.
                        if (mask != null && mask.effectRes.screens.get(0).animations.size() > 0) {
                            List<VIThemeEffectAnimation> aniEffs = new ArrayList<VIThemeEffectAnimation>();
                            List<VIThemeEffectAnimation> preEffs = new ArrayList<VIThemeEffectAnimation>();
                            for (VIThemeEffectAnimation item : activeTheme.maskItem.effectRes.screens.get(0).animations) {
                                // Items with materialId -2 are kept apart from the regular
                                // animations.
                                if (item.materialId == -2) {
                                    preEffs.add(item);
                                } else {
                                    aniEffs.add(item);
                                }
                            }
                            int index = -1;
                            for (int m = 0; m < mediaManager.getResCount(); m++) {
                                // Unlike the transition pass, the head item is skipped here only
                                // when its transition item also carries effectRes.
                                if ((m == 0 && transItem != null && transItem.effectRes != null) || (m == mediaManager.getResCount() - 2 && tailTransItem != null)) {
                                    continue;
                                }
                                VideoImageRes res = mediaManager.getResAtIndex(m);
                                if (res == null || res.transRes == null) {
                                    continue;
                                }
                                index = pickRandomIndex(random, aniEffs.size(), activeTheme.themeTransListUseType, index);
                                if (index >= 0 && index < aniEffs.size()) {
                                    VIThemeEffectAnimation info = aniEffs.get(index);
                                    activeTheme.applyAnimation(info, res.transRes, true);
                                    // Animations with materialId -2 are paired with the regular
                                    // ones by position. When no pair exists at this index, the
                                    // anim scale and offset fall back to identity.
                                    if (index < preEffs.size()) {
                                        info = preEffs.get(index);
                                        activeTheme.applyAnimation(info, res.transRes, true);
                                    } else {
                                        res.transRes.animStartScale = 1.0f;
                                        res.transRes.animEndScale = 1.0f;
                                        res.transRes.animStartOffset = new PointF(0.0f, 0.0f);
                                        res.transRes.animEndOffset = new PointF(0.0f, 0.0f);
                                    }
                                } else {
                                    // Reached when aniEffs is empty or the pick is out of range.
                                    // Both the base and anim motion are reset to identity.
                                    res.transRes.startScale = 1.0f;
                                    res.transRes.endScale = 1.0f;
                                    res.transRes.startOffset = new PointF(0.0f, 0.0f);
                                    res.transRes.endOffset = new PointF(0.0f, 0.0f);
                                    res.transRes.animStartScale = 1.0f;
                                    res.transRes.animEndScale = 1.0f;
                                    res.transRes.animStartOffset = new PointF(0.0f, 0.0f);
                                    res.transRes.animEndOffset = new PointF(0.0f, 0.0f);
                                }
                            }
                        }
                        List<VIThemeEffectItem> overlayList = activeTheme.overlayItems;
                        if (overlayList != null && overlayList.size() > 0) {
                            int index = -1;
                            for (int m = 0; m < mediaManager.getResList().size(); m++) {
                                InputRes res = (InputRes) mediaManager.getResList().get(m);
                                if (!res.isHeadRes && !res.isTailRes) {
                                    // Overlays go only to items that are neither head nor tail. An
                                    // overlay with a positive duration overrides the item's
                                    // duration, and the thumbnail is released after the tag
                                    // changes.
                                    index = pickRandomIndex(random, activeTheme.overlayItems.size(), activeTheme.resEffectListUseType, index);
                                    VIThemeEffectItem overlay = activeTheme.overlayItems.get(index);
                                    res.layerIndex = overlay.id;
                                    res.tag = overlay;
                                    if (overlay.duration > 0) {
                                        res.duration = overlay.duration;
                                    }
                                    mediaManager.releaseThumbnail(res);
                                }
                            }
                        }
                        List<VIThemeVIResScalePos> scalePosInfo = activeTheme.scalePosList;
                        if (scalePosInfo != null && scalePosInfo.size() > 0) {
                            int index = -1;
                            for (int m = 0; m < mediaManager.getResCount(); m++) {
                                InputRes res = mediaManager.getResAtIndex(m);
                                if (res != null) {
                                    // solid or text splashes keep their own layout
                                    if ((res.isHeadRes && (res.type == 2 || res.type == 3))
                                            || (res.isTailRes && (res.type == 2 || res.type == 4))) {
                                        continue;
                                    }
                                    // Scale/pos picks use filterKey, while transitions use
                                    // scaleMax and overlays use overlayKey.
                                    index = pickRandomIndex(random, activeTheme.scalePosList.size(), activeTheme.resScaleListUseType, index);
                                    if (index >= 0 && index <= activeTheme.scalePosList.size()) {
                                        VIThemeVIResScalePos posInfo = activeTheme.scalePosList.get(index);
                                        // The picked entry's duration replaces the item's
                                        // duration.
                                        res.setDuration(posInfo.duration);
                                        if (posInfo.animation != null) {
                                            // scaleX, transX and transY hold [start, end]. One
                                            // value means no motion, and a null array keeps 1.0 or
                                            // 0. For example, {1.0, 1.2} zooms from 1.0 to 1.2,
                                            // while {1.1} stays at 1.1.
                                            float[] scaleXs = posInfo.animation.scaleX;
                                            float startScale = 1.0f;
                                            float endScale = 1.0f;
                                            if (scaleXs != null) {
                                                if (scaleXs.length > 0) {
                                                    startScale = scaleXs[0];
                                                }
                                                endScale = startScale;
                                                if (scaleXs.length > 1) {
                                                    endScale = scaleXs[1];
                                                }
                                            }
                                            float[] transXs = posInfo.animation.transX;
                                            float startOffsetX = 0.0f;
                                            float endOffsetX = 0.0f;
                                            if (transXs != null) {
                                                startOffsetX = 0.0f;
                                                if (transXs.length > 0) {
                                                    startOffsetX = transXs[0];
                                                }
                                                endOffsetX = startOffsetX;
                                                if (transXs.length > 1) {
                                                    endOffsetX = transXs[1];
                                                }
                                            }
                                            float[] transYs = posInfo.animation.transY;
                                            float startOffsetY = 0.0f;
                                            float endOffsetY = 0.0f;
                                            if (transYs != null) {
                                                startOffsetY = 0.0f;
                                                if (transYs.length > 0) {
                                                    startOffsetY = transYs[0];
                                                }
                                                endOffsetY = startOffsetY;
                                                if (transYs.length > 1) {
                                                    endOffsetY = transYs[1];
                                                }
                                            }
                                            res.setStartScale(startScale);
                                            res.setEndScale(endScale);
                                            res.startTrans = activeTheme.computeOffset(startScale, startOffsetX, startOffsetY);
                                            res.endTrans = activeTheme.computeOffset(endScale, endOffsetX, endOffsetY);
                                            PointF startOffset = res.startTrans;
                                            final float ox = startOffset.x;
                                            final float oy = startOffset.y;
                                            // The first item wraps to the last item, so the first
                                            // item's start scale also adjusts the last item's
                                            // transition.
                                            int pindex = mediaManager.indexOf(res) - 1;
                                            if (pindex < 0) {
                                                pindex = mediaManager.getResCount() - 1;
                                            }
                                            InputRes pinfo = mediaManager.getResAt(pindex);
                                            if (pinfo != null) {
                                                TransRes trans = pinfo.getTransition();
                                                if (trans != null) {
                                                    // Only animated transitions are reshaped. A
                                                    // transition whose ends differ by less than 0.01 is
                                                    // made static at this item's start scale. Otherwise
                                                    // only its end moves, so the hand-off into this item
                                                    // does not jump.
                                                    if (trans.isAnimated()) {
                                                        float scale1 = trans.getStartScale();
                                                        float scale2 = trans.getEndScale();
                                                        PointF offset1 = trans.getStartOffset();
                                                        PointF offset2 = trans.getEndOffset();
                                                        float temp = Math.abs(scale1 - scale2);
                                                        if (temp < 0.01) {
                                                            trans.setStartScale(startScale);
                                                            trans.setEndScale(startScale);
                                                        } else {
                                                            trans.setEndScale(startScale);
                                                        }
                                                        // A locked transition whose offset moves keeps its
                                                        // start and only ends at this item's start offset.
                                                        // Any other transition is pinned at that offset.
                                                        if (trans.lockScale && (!(Math.abs(offset1.x - offset2.x) < 0.01) || !(Math.abs(offset1.y - offset2.y) < 0.01))) {
                                                            trans.setEndOffset(new PointF(ox, oy));
                                                        } else {
                                                            trans.setStartOffset(new PointF(ox, oy));
                                                            trans.setEndOffset(new PointF(ox, oy));
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        res.setStartScale(1.0f);
                                        res.setEndScale(1.0f);
                                        res.startTrans = activeTheme.computeOffset(1.0f, 0.0f, 0.0f);
                                        res.endTrans = activeTheme.computeOffset(1.0f, 0.0f, 0.0f);
                                    }
                                }
                            }
                        }
                        List<InstaFilter> filterLists = activeTheme.instaFilterList;
                        if (filterLists != null && filterLists.size() > 0) {
                            int index = -1;
                            for (int im = 0; im < mediaManager.getResCount(); im++) {
                                InputRes res = mediaManager.getResAtIndex(im);
                                if (res != null) {
                                    if ((res.isHeadRes && (res.type == 2 || res.type == 3))
                                            || (res.isTailRes && (res.type == 2 || res.type == 4))) {
                                        continue;
                                    }
                                    // Filters are taken from the list without copying, so items
                                    // that get the same pick share one instance.
                                    index = pickRandomIndex(random, activeTheme.instaFilterList.size(), 0, index);
                                    res.setInstaFilter(activeTheme.instaFilterList.get(index));
                                }
                            }
                        }
                        String styleName = activeTheme.themeName;
                        // The "Push" style puts border08 on every item, splashes included. Each
                        // item's resources are released before its border changes.
                        if ("Push".equals(styleName)) {
                            String borderName = "border08", borderIcon = "border/border08/icon.png";
                            String borderLeft = "border/border08/l.png";
                            String borderRight = "border/border08/r.png";
                            String borderTop = "border/border08/t.png";
                            String borderBottom = "border/border08/b.png";
                            String borderLeftTop = "border/border08/l-t.png";
                            String borderLeftBottom = "border/border08/l-b.png";
                            String borderRightTop = "border/border08/r-t.png";
                            String borderRightBottom = "border/border08/r-b.png";
                            WBBorderRes border = BorderRenderer.createBorder(borderName, borderIcon, borderLeft, borderRight, borderTop, borderBottom, borderLeftTop, borderLeftBottom, borderRightTop, borderRightBottom);
                            for (int colIndex = 0; colIndex < mediaManager.getResCount(); colIndex++) {
                                InputRes video = mediaManager.getResAtIndex(colIndex);
                                if (video != null && video.border != border) {
                                    mediaManager.releaseResources(video);
                                    video.border = border;
                                }
                            }
                        }
                        if (activeTheme.themeJson != null) {
                            if (activeTheme.resEffectListUseType == 0) {
                                for (int rows = 0; rows < mediaManager.getResCount(); rows++) {
                                    InputRes resItem = mediaManager.getResAtIndex(rows);
                                    if (resItem == null || (resItem.isHeadRes && (resItem.type == 2 || resItem.type == 3)) ||
                                            (resItem.isTailRes && (resItem.type == 2 || resItem.type == 4))) {
                                        continue;
                                    }
                                    // Moving an item to the primary group, or to a different
                                    // primary key, releases its resources first.
                                    if (resItem.usePrimary) {
                                        if (resItem.primaryKey != activeTheme.imageBgType) {
                                            mediaManager.releaseResources(resItem);
                                        }
                                    } else {
                                        mediaManager.releaseResources(resItem);
                                    }
                                    resItem.usePrimary = true;
                                    resItem.primaryKey = activeTheme.imageBgType;
                                }
                            } else {
                                // Splashes are skipped here, so the secondary group written into
                                // backgroundColor never overwrites a splash color set above.
                                for (int row = 0; row < mediaManager.getResCount(); row++) {
                                    InputRes resItem = mediaManager.getResAtIndex(row);
                                    if (resItem == null || (resItem.isHeadRes && (resItem.type == 2 || resItem.type == 3)) ||
                                            (resItem.isTailRes && (resItem.type == 2 || resItem.type == 4))) {
                                        continue;
                                    }
                                    if (!resItem.usePrimary) {
                                        if (resItem.backgroundColor != activeTheme.backgroundColor) {
                                            mediaManager.releaseResources(resItem);
                                        }
                                    } else {
                                        mediaManager.releaseResources(resItem);
                                    }
                                    resItem.usePrimary = false;
                                    resItem.backgroundColor = activeTheme.backgroundColor;
                                }
                            }
                            imageShowView.applyBackground(activeTheme.resEffectListUseType == 0, activeTheme.imageBgType, activeTheme.backgroundColor);
                        }
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }
                        // headItem is captured for the UI-thread task, where it picks the path
                        // taken after the one-second delay.
                        final VIThemeEffectItem headItemFinal = headItem;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateTimeline(false);
                                String pathName = activeTheme.musicFileName;
                                if (pathName != null) {
                                    // musicKind 1 names a file inside musicDir.
                                    if (activeTheme.musicPathType == 1) {
                                        pathName = activeTheme.themePath + File.separator + activeTheme.musicFileName;
                                    }
                                    if (activeTheme.sourceType == 0) {
                                        // copy the bundled music into the app's private music folder
                                        int index = pathName.lastIndexOf("/");
                                        String fileName;
                                        if (index >= 0 && index < pathName.length()) {
                                            fileName = pathName.substring(index + 1);
                                        } else {
                                            fileName = pathName;
                                        }
                                        if (fileName != null && fileName.length() > 0) {
                                            File dir = getDir("Music", Context.MODE_PRIVATE);
                                            File audioFile = new File(dir, fileName);
                                            if (!audioFile.exists()) {
                                                copyAssetToFile(getApplicationContext(), pathName, audioFile);
                                            }
                                            pathName = audioFile.getAbsolutePath();
                                        } else {
                                            pathName = null;
                                        }
                                    }
                                    musicPath = pathName;
                                    musicStartMs = activeTheme.musicStartMs;
                                    musicEndMs = activeTheme.musicEndMs;
                                    imageShowView.addAudioTrack(musicPath, musicStartMs, musicEndMs);
                                    // With no usable music path, the music bar is reset and its
                                    // delete button disabled.
                                    if (musicPath == null && musicController != null) {
                                        musicController.setMusicInfo(0, 0, 0, 0, "", 1.0f, 1.0f);
                                        musicController.setDeleteBtnState(false);
                                    }
                                }
                                if (headItemFinal != null) {
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            resetPreview();
                                            currentIcon.setVisibility(View.INVISIBLE);
                                            refreshTimeline();
                                            if (imageShowView != null) {
                                                // The preview is stopped only while convertParam2 is
                                                // null.
                                                if (convertParam2 == null) {
                                                    imageShowView.stop();
                                                }
                                            }
                                        }
                                    }, 1000);
                                } else {
                                    currentIcon.setVisibility(View.INVISIBLE);
                                    if (null != imageShowView) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (imageShowView != null) {
                                                    if (convertParam2 == null) {
                                                        imageShowView.stop();
                                                        refreshTimeline();
                                                        resetPreview();
                                                    }
                                                }
                                            }
                                        }, 1000);
                                    }
                                }
                            }
                        });
                    } else {
                        // Reached when newTheme is null. On the UI thread, borders are dropped
                        // and, if a theme was active, every item gets a fresh random built-in
                        // transition detached from theme layers. activeTheme is then cleared.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (int i = 0; i < mediaManager.getResCount(); i++) {
                                    InputRes res = mediaManager.getResAtIndex(i);
                                    if (res != null) {
                                        if (res.border != null) {
                                            mediaManager.releaseResources(res);
                                            res.border = null;
                                        }
                                    }
                                }
                                if (activeTheme != null) {
                                    int mCount = transManager.getCount();
                                    for (VideoImageRes res : mediaManager.getResList()) {
                                        // Same pick as above, range 1..mCount - 1; it needs at
                                        // least two transitions.
                                        int index = random.nextInt() % (mCount - 1);
                                        if (index < 0) {
                                            index *= -1;
                                        }
                                        if ((-1) == index) {
                                            index = index + 1;
                                            index = index % (mCount - 1);
                                        }
                                        TransRes transitionInfo = transManager.getByIndex(index + 1).copy();
                                        if (transitionInfo == null) {
                                            transitionInfo = transManager.getByIndex(1);
                                        }
                                        transitionInfo.layerId = -1;
                                        transitionInfo.effectItem = null;
                                        transitionInfo.setAnimated(true);
                                        res.setTransRes(transitionInfo);
                                    }
                                }
                                savePlayPosition();
                                activeTheme = null;
                                mediaManager.setTheme(activeTheme);
                                refreshTimeline();
                                resetPreview();
                            }
                        });
                    }

                }
            }
        }).start();
    }

}
