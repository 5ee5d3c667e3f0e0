/*
 * A dialog anchored to the bottom of the screen offers three speed choices. Tapping one dismisses
 * the dialog and reports a fixed integer to the listener given at construction. The layout is
 * inflated and click handlers bound in onCreate, so contentView is null until the dialog is first
 * created. show calls super.show first, which creates the dialog on first use, so the content is
 * present when it slides up from below. Touches outside the dialog do not cancel it.
 */
package org.ixvoro.slideshow.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;

import org.ixvoro.slideshow.R;
import org.ixvoro.sys.util.ScreenUtils;

public class SpeedSelectDialog extends Dialog {
    private View contentView;
    private OnSpeedSelectListener listener;
    /**
     * Pixel height equal to 250dp, used as the starting downward offset of the slide-in animation.
     */
    private int translateDistance;

    public SpeedSelectDialog(Context context, OnSpeedSelectListener listener) {
        super(context, R.style.Base_Theme_AppCompat_Light_Dialog_MinWidth);
        translateDistance = ScreenUtils.dip2px(context, 250.0f);
        this.listener = listener;
    }


    private void initView() {
        contentView = View.inflate(getContext(), R.layout.dialog_preview_speed_selected, null);
        setContentView(contentView);

        findViewById(R.id.dialog_preview_speed_mode_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    // Values per id: mode_1 gives 720, mode_3 gives 480 and mode_2 gives 360, so
                    // the id numbers do not follow value order.
                    listener.onSpeedSelected(720);
                }
            }
        });

        findViewById(R.id.dialog_preview_speed_mode_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onSpeedSelected(480);
                }
            }
        });

        findViewById(R.id.dialog_preview_speed_mode_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (listener != null) {
                    listener.onSpeedSelected(360);
                }
            }
        });

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.dimAmount = 0.8f;
        window.setGravity(Gravity.BOTTOM);
        window.setAttributes(params);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    @Override
    public void show() {
        super.show();
        if (contentView != null) {
            // Moves Y from translateDistance to 0, so the content starts 250dp below its final
            // place and rises into position over 300 ms.
            TranslateAnimation animation = new TranslateAnimation(0f, 0f, translateDistance, 0f);
            contentView.setAnimation(animation);
            animation.setDuration(300);
            animation.start();
        }
    }

    public interface OnSpeedSelectListener {
        void onSpeedSelected(int speed);
    }
}
