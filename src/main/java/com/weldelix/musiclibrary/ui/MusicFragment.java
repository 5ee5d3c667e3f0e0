/*
 * Page fragment built on MusicPickerFragment that, after the parent builds its view, reads
 * "musicTitle" from the host activity's intent to set up the current-track row. A missing extra
 * hides the row. An empty title shows the select-none label without the clear icon. Any other
 * title is shown after the current-title prefix, with the icon. A tap on that row finishes with an
 * empty Intent, and onViewCreated registers that listener before the parent's setup runs.
 */
package com.weldelix.musiclibrary.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldelix.musiclibrary.R;

/**
 * Music page that shows the currently selected track and lets the user clear the selection.
 */
public class MusicFragment extends MusicPickerFragment {

    /**
     * The mode is stored in the arguments under "music_mode", so it is restored with the fragment.
     */
    public static MusicFragment newInstance(int mode) {
        Bundle args = new Bundle();
        args.putInt("music_mode", mode);

        MusicFragment fragment = new MusicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // The parent handles every click first; only the select-none row adds the empty-result
        // finish.
        super.onClick(v);
        if (v.getId() == R.id.btn_select_none) {
            finishWithResult(new Intent());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragV = super.onCreateView(inflater, container, savedInstanceState);
        // Hide music selecting layer if there's no music selected yet .
        String musicTitle = getActivity().getIntent().getStringExtra("musicTitle");
        if (fragV != null) {
            if (musicTitle == null) {
                fragV.findViewById(R.id.layout_current).setVisibility(View.GONE);
            } else {
                // The title text lives on the btn_select_none view, the same view that clears the
                // selection when tapped.
                TextView txtTitle = fragV.findViewById(R.id.btn_select_none);
                View img = fragV.findViewById(R.id.img_clear);
                if (!TextUtils.isEmpty(musicTitle)) {
                    txtTitle.setText(getResources().getString(R.string.current_title) + musicTitle);
                    img.setVisibility(View.VISIBLE);
                } else {
                    txtTitle.setText(getResources().getString(R.string.current_title) + getResources().getString(R.string.select_none));
                    img.setVisibility(View.GONE);
                }
            }
        }
        return fragV;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The listener is attached before super.onViewCreated, so the row responds even if the
        // parent's setup touches it.
        View clearV = view.findViewById(R.id.btn_select_none);
        clearV.setOnClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }
}
