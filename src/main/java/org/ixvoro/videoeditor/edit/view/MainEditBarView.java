/*
 * Builds a bar of eleven edit buttons inside a container wider than the screen, sizing each so
 * that four and a half fit across the screen, and turns clicks into EditBarItem values. One shared
 * BarClickListener handles every button, maps the clicked view's id to its EditBarItem and passes
 * it to the MainEditBarListener. Nothing is sent while no listener is set. setAddResVisible and
 * setFitBgVisible show or hide two of the buttons.
 */
package org.ixvoro.videoeditor.edit.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.facebook.R;

import org.ixvoro.sys.util.ScreenUtils;

public class MainEditBarView extends FrameLayout {

	/**
	 * One instance serves all eleven buttons, so it tells them apart by view id.
	 */
	private BarClickListener clickListener = new BarClickListener();
	/**
	 * Receives the chosen EditBarItem; while null, clicks are ignored.
	 */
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
		l.inflate(R.layout.veedit_main_edit_bar, this, true);
		findViewById(R.id.main_edit_edit).setOnClickListener(clickListener);
		findViewById(R.id.text).setOnClickListener(clickListener);
		findViewById(R.id.main_edit_filter).setOnClickListener(clickListener);
		findViewById(R.id.main_edit_sticker).setOnClickListener(clickListener);
		findViewById(R.id.main_edit_movie_sticker).setOnClickListener(clickListener);
		findViewById(R.id.main_edit_muti_music).setOnClickListener(clickListener);
		findViewById(R.id.main_edit_record_audio).setOnClickListener(clickListener);
		findViewById(R.id.main_edit_trans).setOnClickListener(clickListener);
		findViewById(R.id.main_edit_special_effect).setOnClickListener(clickListener);
		findViewById(R.id.main_edit_fit_bg).setOnClickListener(clickListener);
		findViewById(R.id.main_edit_add_res).setOnClickListener(clickListener);
		// Each item is the screen width divided by 4.5, truncated: a 1080-pixel screen gives 240
		// per item, and a 720-pixel screen gives 160.
		int screenWidth = ScreenUtils.getScreenWidth(context);
		int itemPerScreen=(int) (1.0f*screenWidth/4.5f);
		findViewById(R.id.main_edit_edit).getLayoutParams().width=itemPerScreen;
		findViewById(R.id.text).getLayoutParams().width=itemPerScreen;
		findViewById(R.id.main_edit_filter).getLayoutParams().width=itemPerScreen;
		findViewById(R.id.main_edit_sticker).getLayoutParams().width=itemPerScreen;
		findViewById(R.id.main_edit_special_effect).getLayoutParams().width=itemPerScreen;
		findViewById(R.id.main_edit_movie_sticker).getLayoutParams().width=itemPerScreen;
		findViewById(R.id.main_edit_muti_music).getLayoutParams().width=itemPerScreen;
		findViewById(R.id.main_edit_record_audio).getLayoutParams().width=itemPerScreen;
		findViewById(R.id.main_edit_trans).getLayoutParams().width=itemPerScreen;
		findViewById(R.id.main_edit_fit_bg).getLayoutParams().width=itemPerScreen;
		findViewById(R.id.main_edit_add_res).getLayoutParams().width=itemPerScreen;
		// The container holds all eleven items, so on a 1080-pixel screen it is 11 × 240 = 2640
		// pixels; this width stays the same when a button is later set to GONE.
		findViewById(R.id.main_edit_container).getLayoutParams().width=itemPerScreen*11;
	}

	public void setAddResVisible(boolean visibile){
		// GONE removes the button from layout entirely, so the remaining buttons close up rather
		// than leaving a gap.
		if (visibile) {
			findViewById(R.id.main_edit_add_res).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.main_edit_add_res).setVisibility(View.GONE);
		}
	}
	
	public void setFitBgVisible(boolean visibile){
		if (visibile) {
			findViewById(R.id.main_edit_fit_bg).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.main_edit_fit_bg).setVisibility(View.GONE);
		}
	}
	
	public void setMainEditBarListener(MainEditBarListener listener) {
		this.listener = listener;
	}

	public void reset() {
	}

	class BarClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Without a listener a click has nowhere to go and is dropped.
			if (listener == null) {
				return;
			}
			if (v != null) {
				int id = v.getId();
				// Each id maps to exactly one EditBarItem; a view with any other id produces no
				// call.
				if (id == R.id.main_edit_edit) {
					listener.onSelect(EditBarItem.Edit);
				} else if (id == R.id.text) {
					listener.onSelect(EditBarItem.Text);
				} else if (id == R.id.main_edit_filter) {
					listener.onSelect(EditBarItem.Filter);
				} else if (id == R.id.main_edit_sticker) {
					listener.onSelect(EditBarItem.Sticker);
				} else if (id == R.id.main_edit_movie_sticker) {
					listener.onSelect(EditBarItem.MovieSticker);
				} else if (id == R.id.main_edit_muti_music) {
					listener.onSelect(EditBarItem.MutiMusic);
				} else if (id == R.id.main_edit_trans) {
					listener.onSelect(EditBarItem.Trans);
				} else if (id == R.id.main_edit_special_effect) {
					listener.onSelect(EditBarItem.SpecialEffect);
				}else if(id == R.id.main_edit_fit_bg){
					listener.onSelect(EditBarItem.FitBg);
				}else if(id == R.id.main_edit_add_res){
					listener.onSelect(EditBarItem.AddRes);
				}else if(id ==R.id.main_edit_record_audio){
					listener.onSelect(EditBarItem.RecordAudio);
				}
			}
		}

	}

	public interface MainEditBarListener {
		void onSelect(EditBarItem barItem);
	}

	public enum EditBarItem {
		/**
		 * Each value corresponds to one button id handled in BarClickListener.
		 */
		Edit, Text, Filter, Sticker, MovieSticker, MutiMusic, RecordAudio, Trans, SpecialEffect, FitBg, AddRes
	}

}
