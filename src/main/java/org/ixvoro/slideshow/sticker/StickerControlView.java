/*
 * A control bar with four playback-style buttons above a list of stickers. Each button forwards to
 * one method of a single StickerControlListener through a small inner click class. The list is
 * backed by a StickerAdapter filled from a StickerCollection plus a mode, and the adapter's range
 * edits go to the same listener. After construction, callers set the listener, the stickers and
 * the video duration; release passes clean-up on to the adapter.
 */
package org.ixvoro.slideshow.sticker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.ixvoro.slideshow.R;
import org.ixvoro.slideshow.useless.ISticker;

public class StickerControlView extends LinearLayout implements ISticker {
   /**
    * Set to 1 in the constructor and passed with the collection on every setDataSource call.
    */
   private int mode;
   StickerControlView.StickerControlListener controlListener;
   StickerCollection stickerGroup;
   StickerAdapter adapter;
   private Context context;
   ListView listView;

   public StickerControlView(Context context) {
      super(context);
      this.mode = 1;
      this.context = context;
      this.initViews(context);
   }

   /**
    * Each inner click class reads controlListener at click time, so a listener set after
    * construction still receives taps, and taps while it is null do nothing.
    */
   class ForwardClickListener implements OnClickListener {
      public void onClick(View view) {
         StickerControlView.StickerControlListener listener = StickerControlView.this.controlListener;
         if (listener != null) {
            listener.onForwardClicked();
         }
      }
   }

   class StopClickListener implements OnClickListener {
      public void onClick(View view) {
         StickerControlView.StickerControlListener listener = StickerControlView.this.controlListener;
         if (listener != null) {
            listener.onStopClicked();
         }
      }
   }

   class SkipClickListener implements View.OnClickListener {
      public void onClick(View view) {
         StickerControlView.StickerControlListener listener = StickerControlView.this.controlListener;
         if (listener != null) {
            listener.onSkipClicked();
         }
      }
   }

   class PlayClickListener implements View.OnClickListener {
      public void onClick(View view) {
         StickerControlView.StickerControlListener listener = StickerControlView.this.controlListener;
         if (listener != null) {
            listener.onPlayClicked();
         }
      }
   }

   /**
    * When this runs from the constructor, stickerGroup is still null, so the adapter receives its
    * data only through setStickers.
    */
   private void setupAdapter() {
      this.adapter = new StickerAdapter(this.context);
      this.adapter.setListener(new StickerAdapter.StickerActionListener() {
         public void onItemClick(int i) {
         }

         // Range changes are passed on without the commit flag, and item clicks are ignored.
         public void onRangeChanged(int i, float from, float to, boolean commit) {
            StickerControlView.StickerControlListener listener = StickerControlView.this.controlListener;
            if (listener != null) {
               listener.onRangeChanged(i, from, to);
            }

         }
      });
      StickerCollection stickers = this.stickerGroup;
      if (stickers != null) {
         this.adapter.setDataSource(stickers, this.mode);
      }

      this.listView.setAdapter(this.adapter);
   }

   private void initViews(Context context) {
      this.context = context;
      ((LayoutInflater)this.getContext().getSystemService("layout_inflater")).inflate(R.layout.sticker_control, this, true);
      this.listView = (ListView)this.findViewById(R.id.list_effects);
      // Button ids and callbacks do not match by name: continue leads to play, okay to skip,
      // return to stop, and replay to forward.
      this.findViewById(R.id.btn_continue).setOnClickListener(new StickerControlView.PlayClickListener());
      this.findViewById(R.id.btn_okay).setOnClickListener(new StickerControlView.SkipClickListener());
      this.findViewById(R.id.btn_return).setOnClickListener(new StickerControlView.StopClickListener());
      this.findViewById(R.id.btn_replay).setOnClickListener(new StickerControlView.ForwardClickListener());
      this.setupAdapter();
   }

   public void release() {
      StickerAdapter adapter = this.adapter;
      if (adapter != null) {
         adapter.release();
      }

   }

   /**
    * Keeps both values so setupAdapter could reuse them, then pushes them to the adapter and
    * notifies it so the rows redraw.
    */
   public void setStickers(StickerCollection stickers, int mode) {
      this.mode = mode;
      this.stickerGroup = stickers;
      StickerAdapter adapter = this.adapter;
      if (adapter != null) {
         adapter.setDataSource(stickers, mode);
         this.adapter.notifyDataSetChanged();
      }

   }

   public void setControlListener(StickerControlView.StickerControlListener listener) {
      this.controlListener = listener;
   }

   /**
    * Only forwarded; nothing is stored here, so the duration must be set again if the adapter is
    * replaced.
    */
   public void setVideoDuration(int duration) {
      StickerAdapter adapter = this.adapter;
      if (adapter != null) {
         adapter.setVideoDuration(duration);
      }

   }

   @Override
   public void isa() {

   }

   @Override
   public void isb() {

   }

   @Override
   public void isc() {

   }

   public interface StickerControlListener {
      void onPlayClicked();

      void onForwardClicked();

      void onRangeChanged(int index, float from, float to);

      void onStopClicked();

      void onSkipClicked();
   }
}
