/*
 * A background panel built on FrameLayout with a different layout. Five fit-mode buttons, a blur
 * slider, a color gallery and a reset button report to one FitBgDialogListener. Each touch first
 * updates local state (selected icon, blurSize, bgColor) and then notifies the listener if it is
 * set, while setFitState and setBlurSize move host state into the widgets without notifying.
 * Fit-mode highlighting is posted through uiHandler and so lands after the current callback
 * returns. The gallery callback changes pointer visibility directly. A dedicated reset button
 * forwards onReset and changes no local state.
 */
package org.ixvoro.videoeditor.edit.view.fitbackground;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.ixvoro.sys.color.ColorList;
import org.ixvoro.sys.picker.listener.OnColorChangedListener;
import org.ixvoro.sys.widget.colorgallery.ColorGalleryView;
import org.ixvoro.videoeditor.R;

public class FitBgDialogView extends FrameLayout {

    /**
     * The five mode icons. Exactly one is selected after each posted highlight runs.
     */
    ImageView fitModeIcon1 = null, fitModeIcon3 = null;
    ImageView fitModeIcon2 = null, fitModeIcon4 = null;
    ImageView fitModeIcon5 = null;
    /**
     * Bound to the looper of the constructing thread, because no looper is passed.
     */
    Handler uiHandler = new Handler();
    /**
     * Becomes true when init finishes. The next gallery color delivered while a listener is
     * present clears it and is not forwarded.
     */
    private boolean ignoreNextColor = false;
    /**
     * Blur value that slider progress 100 stands for. Progress is treated as a 0–100 percentage.
     */
    private int maxBlurSize = 16;
    /**
     * Takes the initial 16 from the field above, because initializers run top to bottom.
     */
    private int blurSize = maxBlurSize;
    private SeekBar blurSeekBar = null;
    private ColorGalleryView galleryView;
    /**
     * Most recent gallery color, black before any pick. The color tab reports it again on tap.
     */
    private int bgColor = Color.BLACK;
    private Context context;


    /**
     * Null until setOnFitBgDialogListener is called. Until then, taps update only local state.
     */
    FitBgDialogListener listener;

    public FitBgDialogView(Context context) {
        super(context);
        this.context = context;
        init(context);
    }

    /**
     * Reference to fill_origin used by setOriginalVisib.
     */
    View originalView = null;

    /**
     * Inflating into this with attachToRoot true makes the layout's views children of this
     * FrameLayout, which every findViewById below depends on.
     */
    private void init(Context context) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.veedit_popwin_bg_operate, this, true);
        this.fitModeIcon1 = (ImageView) findViewById(R.id.fit_mode_1);
        this.fitModeIcon2 = (ImageView) findViewById(R.id.fit_mode_2);
        this.fitModeIcon3 = (ImageView) findViewById(R.id.fit_mode_3);
        this.fitModeIcon4 = (ImageView) findViewById(R.id.fit_mode_4);
        this.fitModeIcon5 = (ImageView) findViewById(R.id.fit_mode_5);
        originalView = findViewById(R.id.fill_origin);
        findViewById(R.id.fill_origin).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Highlighting is queued, so onFitSelected runs first and the icon updates
                // afterwards.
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
        // Shows mode 1 at startup. A host restoring another mode must call setFitState.
        highlightFitState(1);
        // Reports the stored blurSize again when the blur tab is tapped, then queues hiding the
        // gallery pointer.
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
        // Reports bgColor again when the color tab is tapped, then queues showing the pointer.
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
                        // Scales percent to blur units, multiplying first for integer precision.
                        // For example, progress 75 with max 16 gives 1200/100 = 12, and progress 5
                        // gives 80/100 = 0.
                        blurSize = maxBlurSize * seekBar.getProgress() / 100;
                        if (listener != null) {
                            listener.onBlurChanged(blurSize);
                        }
                    }

                    // A drag hides the gallery pointer so the slider reads as the active control.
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

                    // Empty, so neither mid-drag values nor setBlurSize's setProgress produce
                    // listener calls.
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
                        // Kept even when the notification below is skipped, so a later color-tab
                        // tap resends it.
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
                        // Called directly rather than posted. A skipped first color returns before
                        // this line, so it leaves the pointer unchanged.
                        setGalleryPointerViewVisibility(true);
                    }
                });
        // Reset only notifies the host. Mode, blur and color here stay as they are until the host
        // pushes new values through the setters.
        findViewById(R.id.iv_tab_reset).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReset();
                }
            }
        });
        // Armed after setListener, so only a callback that arrives after construction is affected.
        ignoreNextColor = true;
    }


    /**
     * Synchronous pointer toggle that the host can call. It is a no-op without a gallery view.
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
     * Deferred through uiHandler. Values outside 1 to 4 land in the last branch, so for example 0
     * or 9 selects icon 5.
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
     * Updates only the icons and never calls onFitSelected, so restoring state does not loop back
     * to the host.
     */
    public void setFitState(int state) {
        highlightFitState(state);
    }

    /**
     * Moves the pointer only when the color appears in ColorList. indexOf returning -1 leaves the
     * gallery unchanged. bgColor keeps its old value.
     */
    public void setBgColor(int color) {
        if (null != galleryView) {
            int i = ColorList.indexOf(color);
            if (i != -1) {
                galleryView.setPointTo(i);
            }
        }
    }

    /**
     * Reverses the drag formula. For example, blur 4 with max 16 gives 400/16 = 25. The listener
     * is not called, because onProgressChanged does nothing.
     */
    public void setBlurSize(int blurSize) {
        this.blurSize = blurSize;
        int newSeekBarProress = blurSize * 100 / maxBlurSize;
        if (blurSeekBar != null) {
            blurSeekBar.setProgress(newSeekBarProress);
        }

    }

    public void setOnFitBgDialogListener(FitBgDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Affects only later conversions. The current blurSize and slider position stay as they are,
     * so set the maximum before setBlurSize.
     */
    public void setMaxBlurSize(int maxSize) {
        maxBlurSize = maxSize;
    }

    private void releaseInternal() {

    }

    /**
     * onFitSelected gets 1 to 5, one per button. onBlurChanged gets 0..maxBlurSize. onColorChanged
     * gets a gallery color or bgColor. onReset has no argument.
     */
    public interface FitBgDialogListener {
        void onFitSelected(int vetype);

        void onBlurChanged(int param);

        void onColorChanged(int param);

        void onReset();
    }

    /**
     * Hiding uses GONE, so neighbouring views take the button's space.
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
