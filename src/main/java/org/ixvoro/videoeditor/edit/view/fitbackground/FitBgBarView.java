/*
 * A bar for choosing how a clip fits its frame and what fills the background around it, made of
 * five fit-mode buttons, a blur slider and a color gallery, all inflated from one layout in init.
 * User touches update the view's own state (selected icon, blurSize, bgColor) and then pass the
 * value to one FitBgBarListener, if one is set. The public setters work the other way: they push
 * host state into the widgets, and setFitState and setBlurSize do so without calling the listener.
 * Icon highlighting and most gallery-pointer changes are posted to uiHandler, so they run on a
 * later turn of the looper rather than inside the calling method.
 */
package org.ixvoro.videoeditor.edit.view.fitbackground;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import org.ixvoro.sys.color.ColorList;
import org.ixvoro.sys.picker.listener.OnColorChangedListener;
import org.ixvoro.sys.widget.colorgallery.ColorGalleryView;
import org.ixvoro.videoeditor.R;

public class FitBgBarView extends RelativeLayout {

    /**
     * One icon per fit mode 1 to 5. highlightFitState keeps exactly one of them selected.
     */
    ImageView fitModeIcon1 = null, fitModeIcon3 = null;
    ImageView fitModeIcon2 = null, fitModeIcon4 = null;
    ImageView fitModeIcon5 = null;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs this view, normally the main thread.
     */
    Handler uiHandler = new Handler();
    /**
     * Armed at the end of init and consumed by the first gallery callback that arrives while a
     * listener is set. That callback updates bgColor but is not forwarded.
     */
    private boolean ignoreNextColor = false;
    /**
     * Upper end of blurSize. The slider's 0–100 progress maps linearly onto 0..maxBlurSize.
     */
    private int maxBlurSize = 16;
    /**
     * Field initializers run in order, so this starts at 16, full blur.
     */
    private int blurSize = maxBlurSize;
    private SeekBar blurSeekBar = null;
    private ColorGalleryView galleryView;
    /**
     * Last color reported by the gallery, black until then. The color tab resends it.
     */
    private int bgColor = Color.BLACK;
    private Context context;


    /**
     * May be null. Every user action still updates local state first, and only the notification is
     * skipped.
     */
    FitBgBarListener listener;

    public FitBgBarView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    /**
     * The fill_origin button, kept so setOriginalVisib can show or hide it.
     */
    View originalView = null;

    /**
     * The layout is inflated with attachToRoot true, so its children become children of this
     * RelativeLayout, and findViewById on this view finds them immediately afterwards.
     */
    private void init(Context context) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.veedit_fit_bg_bar, this, true);
        this.fitModeIcon1 = (ImageView) findViewById(R.id.fit_mode_1);
        this.fitModeIcon2 = (ImageView) findViewById(R.id.fit_mode_2);
        this.fitModeIcon3 = (ImageView) findViewById(R.id.fit_mode_3);
        this.fitModeIcon4 = (ImageView) findViewById(R.id.fit_mode_4);
        this.fitModeIcon5 = (ImageView) findViewById(R.id.fit_mode_5);
        originalView = findViewById(R.id.fill_origin);
        findViewById(R.id.fill_origin).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The highlight is only posted, so the listener is called before the icon visibly
                // changes.
                highlightFitState(1);
                if (listener != null) {
                    listener.onFitSelected(1);
                }
            }
        });
        findViewById(R.id.fill_vertical).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                highlightFitState(2);
                if (listener != null) {
                    listener.onFitSelected(2);
                }
            }
        });
        findViewById(R.id.fill_horizontal).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                highlightFitState(3);
                if (listener != null) {
                    listener.onFitSelected(3);
                }
            }
        });
        findViewById(R.id.fill_bg_only).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                highlightFitState(4);
                if (listener != null) {
                    listener.onFitSelected(4);
                }
            }
        });
        findViewById(R.id.fill_bg_blur).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                highlightFitState(5);
                if (listener != null) {
                    listener.onFitSelected(5);
                }
            }
        });
        // Starts with mode 1 shown, whatever the host's state is. Hosts call setFitState
        // afterwards to correct it.
        highlightFitState(1);
        // Tapping the blur tab resends the current blurSize so the host can reapply blur, and
        // hides the gallery pointer.
        findViewById(R.id.ll_tab_blur).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBlurChanged(blurSize);
                }
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (null != galleryView) {
                            galleryView.setGalleryPointerViewVisibility(false);
                        }
                    }
                });
            }
        });
        // Tapping the color tab resends bgColor, black if no color has been picked yet, and shows
        // the pointer again.
        findViewById(R.id.ll_tab_color).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorChanged(bgColor);
                }
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (null != galleryView) {
                            galleryView.setGalleryPointerViewVisibility(true);
                        }
                    }
                });
            }
        });
        blurSeekBar = (SeekBar) findViewById(R.id.seekBar);
        blurSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Multiplying before dividing keeps precision in integer math. For
                        // example, progress 50 with max 16 gives 16*50/100 = 8, and progress 3
                        // gives 48/100 = 0, so small drags truncate to no blur.
                        blurSize = maxBlurSize * seekBar.getProgress() / 100;
                        if (listener != null) {
                            listener.onBlurChanged(blurSize);
                        }
                    }

                    // Starting a drag hides the gallery pointer, so only one control looks active.
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != galleryView) {
                                    galleryView.setGalleryPointerViewVisibility(false);
                                }
                            }
                        });
                    }

                    // Left empty, so values during a drag and setProgress calls made by
                    // setBlurSize never reach the listener. Only onStopTrackingTouch reports blur.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int arg1,
                                                  boolean arg2) {

                    }
                });

        galleryView = (ColorGalleryView) findViewById(R.id.color_library_view);
        galleryView.setFocusable(true);
        galleryView.setupGallery(10, 40, 0, true);
        galleryView
                .setListener(new OnColorChangedListener() {

                    @Override
                    public void onColorChanged(int color) {
                        // Stored before the skip check, so even a color that is not forwarded
                        // becomes the one the color tab resends later.
                        bgColor = color;
                        if (listener != null) {

                            // the first color reported after setup is skipped
                            if (ignoreNextColor) {
                                ignoreNextColor = false;
                                return;
                            } else {
                                listener.onColorChanged(color);
                            }

                        }
                        // The early return above means a skipped color does not show the pointer.
                        // Every forwarded color, or any color while no listener is set, does.
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setGalleryPointerViewVisibility(true);
                            }
                        });
                    }
                });
        // Set only after the gallery listener is installed, so it applies to the next callback,
        // not to anything reported during setup.
        ignoreNextColor = true;
    }


    /**
     * Runs at once, unlike the posted visibility changes inside init. It does nothing if the
     * gallery view was not found.
     */
    public void setGalleryPointerViewVisibility(boolean v) {
        if (null != galleryView) {
            galleryView.setGalleryPointerViewVisibility(v);
        }
    }

    public void release() {
        releaseInternal();
    }

    /**
     * The work is posted, not done inline. Any value other than 1 to 4, such as 0 or 7, falls into
     * the final branch and selects icon 5.
     */
    private void highlightFitState(final int fitMode) {
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                if (fitMode == 1) {
                    if (fitModeIcon1 != null) {
                        fitModeIcon1.setSelected(true);
                    }
                    if (fitModeIcon2 != null) {
                        fitModeIcon2.setSelected(false);
                    }
                    if (fitModeIcon3 != null) {
                        fitModeIcon3.setSelected(false);
                    }
                    if (fitModeIcon4 != null) {
                        fitModeIcon4.setSelected(false);
                    }
                    fitModeIcon5.setSelected(false);
                } else if (fitMode == 2) {
                    if (fitModeIcon1 != null) {
                        fitModeIcon1.setSelected(false);
                    }
                    if (fitModeIcon2 != null) {
                        fitModeIcon2.setSelected(true);
                    }
                    if (fitModeIcon3 != null) {
                        fitModeIcon3.setSelected(false);
                    }
                    if (fitModeIcon4 != null) {
                        fitModeIcon4.setSelected(false);
                    }
                    fitModeIcon5.setSelected(false);
                } else if (fitMode == 3) {
                    if (fitModeIcon1 != null) {
                        fitModeIcon1.setSelected(false);
                    }
                    if (fitModeIcon2 != null) {
                        fitModeIcon2.setSelected(false);
                    }
                    if (fitModeIcon3 != null) {
                        fitModeIcon3.setSelected(true);
                    }
                    if (fitModeIcon4 != null) {
                        fitModeIcon4.setSelected(false);
                    }
                    fitModeIcon5.setSelected(false);
                } else if (fitMode == 4) {
                    if (fitModeIcon1 != null) {
                        fitModeIcon1.setSelected(false);
                    }
                    if (fitModeIcon2 != null) {
                        fitModeIcon2.setSelected(false);
                    }
                    if (fitModeIcon3 != null) {
                        fitModeIcon3.setSelected(false);
                    }
                    if (fitModeIcon4 != null) {
                        fitModeIcon4.setSelected(true);
                    }
                    fitModeIcon5.setSelected(false);
                } else {
                    if (fitModeIcon1 != null) {
                        fitModeIcon1.setSelected(false);
                    }
                    if (fitModeIcon2 != null) {
                        fitModeIcon2.setSelected(false);
                    }
                    if (fitModeIcon3 != null) {
                        fitModeIcon3.setSelected(false);
                    }
                    if (fitModeIcon4 != null) {
                        fitModeIcon4.setSelected(false);
                    }
                    fitModeIcon5.setSelected(true);
                }
            }
        });
    }

    /**
     * Changes only the highlight and never calls onFitSelected, so the host can restore a saved
     * mode without an echo back to itself.
     */
    public void setFitState(int state) {
        highlightFitState(state);
    }

    /**
     * Maps the color to its index in ColorList. A color that is not in that list returns -1 and is
     * ignored, leaving the pointer where it was. bgColor is not changed here.
     */
    public void setPointTo(int color) {
        if (null != galleryView) {
            int i = ColorList.indexOf(color);
            if (i != -1) {
                galleryView.setPointTo(i);
            }
        }
    }

    /**
     * Inverse of the drag mapping. For example, blur 8 with max 16 gives 8*100/16 = 50. No
     * listener call follows, because onProgressChanged is empty.
     */
    public void setBlurSize(int blurSize) {
        this.blurSize = blurSize;
        int newSeekBarProress = blurSize * 100 / maxBlurSize;
        if (blurSeekBar != null) {
            blurSeekBar.setProgress(newSeekBarProress);
        }

    }

    public void setOnFitBgBarListener(FitBgBarListener listener) {
        this.listener = listener;
    }

    /**
     * Changes the scale only for later conversions. blurSize and the slider position are not
     * rescaled, so call this before setBlurSize.
     */
    public void setMaxBlurSize(int maxSize) {
        maxBlurSize = maxSize;
    }

    private void releaseInternal() {

    }

    /**
     * onFitSelected receives 1 to 5, matching the five buttons. onBlurChanged receives a value in
     * 0..maxBlurSize. onColorChanged receives the color int from the gallery or bgColor.
     */
    public interface FitBgBarListener {
        void onFitSelected(int vetype);

        void onBlurChanged(int param);

        void onColorChanged(int param);
    }

    /**
     * GONE removes the button from layout, so its space collapses instead of staying blank.
     */
    public void setOriginalVisib(boolean flag) {
        if (null != originalView) {
            if (flag) {
                originalView.setVisibility(VISIBLE);
            } else {
                originalView.setVisibility(GONE);
            }
        }
    }

}
