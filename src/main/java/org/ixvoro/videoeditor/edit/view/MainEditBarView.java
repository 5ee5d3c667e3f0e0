package org.ixvoro.videoeditor.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.facebook.R;

import org.ixvoro.sys.util.ScreenUtils;

/**
 * Row of eleven edit buttons. Each click is reported to one MainEditBarListener as an EditBarItem.
 */
public class MainEditBarView extends FrameLayout {

	private BarClickListener clickListener = new BarClickListener();
	private MainEditBarListener listener;

	public MainEditBarView(Context context) {
		super(context);
		init(context);
	}

	public MainEditBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MainEditBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		l.inflate(2131493303, this, true);
		findViewById(2131296742).setOnClickListener(clickListener);
		findViewById(R.id.text).setOnClickListener(clickListener);
		findViewById(2131296786).setOnClickListener(clickListener);
		findViewById(2131297660).setOnClickListener(clickListener);
		findViewById(2131297317).setOnClickListener(clickListener);
		findViewById(2131297323).setOnClickListener(clickListener);
		findViewById(2131297489).setOnClickListener(clickListener);
		findViewById(2131297777).setOnClickListener(clickListener);
		findViewById(2131297641).setOnClickListener(clickListener);
		findViewById(2131296797).setOnClickListener(clickListener);
		findViewById(2131296374).setOnClickListener(clickListener);
		// Each button gets the screen width divided by 4.5, so four and a half buttons fit on
		// screen. For example, a screen 1080 px wide gives 240 px per button.
		int screenWidth = ScreenUtils.getScreenWidth(context);
		int itemPerScreen=(int) (1.0f*screenWidth/4.5f);
		findViewById(2131296742).getLayoutParams().width=itemPerScreen;
		findViewById(R.id.text).getLayoutParams().width=itemPerScreen;
		findViewById(2131296786).getLayoutParams().width=itemPerScreen;
		findViewById(2131297660).getLayoutParams().width=itemPerScreen;
		findViewById(2131297641).getLayoutParams().width=itemPerScreen;
		findViewById(2131297317).getLayoutParams().width=itemPerScreen;
		findViewById(2131297323).getLayoutParams().width=itemPerScreen;
		findViewById(2131297489).getLayoutParams().width=itemPerScreen;
		findViewById(2131297777).getLayoutParams().width=itemPerScreen;
		findViewById(2131296797).getLayoutParams().width=itemPerScreen;
		findViewById(2131296374).getLayoutParams().width=itemPerScreen;
		// The container is sized for all eleven buttons, 2640 px in that example, and keeps that
		// width when buttons are hidden.
		findViewById(2131296744).getLayoutParams().width=itemPerScreen*11;
	}

	/**
	 * GONE removes the button from layout, but the container keeps room for eleven buttons.
	 */
	public void setAddResVisible(boolean visibile){
		if (visibile) {
			findViewById(2131296374).setVisibility(View.VISIBLE);
		} else {
			findViewById(2131296374).setVisibility(View.GONE);
		}
	}
	
	public void setFitBgVisible(boolean visibile){
		if (visibile) {
			findViewById(2131296797).setVisibility(View.VISIBLE);
		} else {
			findViewById(2131296797).setVisibility(View.GONE);
		}
	}
	
	public void setMainEditBarListener(MainEditBarListener listener) {
		this.listener = listener;
	}

	/**
	 * Does nothing.
	 */
	public void reset() {
	}

	class BarClickListener implements android.view.View.OnClickListener {

		/**
		 * Clicks are dropped while no listener is set, and views with other ids send no event.
		 */
		@Override
		public void onClick(View v) {
			if (listener == null) {
				return;
			}
			if (v != null) {
				int id = v.getId();
				if (id == 2131296742) {
					listener.onSelect(EditBarItem.Edit);
				} else if (id == R.id.text) {
					listener.onSelect(EditBarItem.Text);
				} else if (id == 2131296786) {
					listener.onSelect(EditBarItem.Filter);
				} else if (id == 2131297660) {
					listener.onSelect(EditBarItem.Sticker);
				} else if (id == 2131297317) {
					listener.onSelect(EditBarItem.MovieSticker);
				} else if (id == 2131297323) {
					listener.onSelect(EditBarItem.MutiMusic);
				} else if (id == 2131297777) {
					listener.onSelect(EditBarItem.Trans);
				} else if (id == 2131297641) {
					listener.onSelect(EditBarItem.SpecialEffect);
				}else if(id == 2131296797){
					listener.onSelect(EditBarItem.FitBg);
				}else if(id == 2131296374){
					listener.onSelect(EditBarItem.AddRes);
				}else if(id ==2131297489){
					listener.onSelect(EditBarItem.RecordAudio);
				}
			}
		}

	}

	public interface MainEditBarListener {
		void onSelect(EditBarItem barItem);
	}

	/**
	 * The order of these values has no tie to button ids or positions.
	 */
	public enum EditBarItem {
		Edit, Text, Filter, Sticker, MovieSticker, MutiMusic, RecordAudio, Trans, SpecialEffect, FitBg, AddRes
	}

}
