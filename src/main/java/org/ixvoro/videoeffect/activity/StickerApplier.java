/*
 * Restores the stickers recorded in a VideoConvertParam onto VideoEffectActivity's video view and
 * records each one in the activity's StickerCollection. Text entries are rebuilt from their
 * TextDrawSaver through the activity's text editor, image entries load their bitmap through a
 * callback, and GIF entries are added straight to the view. Each StickerItem stores its start and
 * end as the entry's start and end milliseconds divided by the param's total duration. In both the
 * image and GIF passes the collection is created if missing and attached to the view before any
 * item is added.
 */
package org.ixvoro.videoeffect.activity;

import android.graphics.Bitmap;

import org.ixvoro.slideshow.save.TextDrawSaver;
import org.ixvoro.slideshow.save.VideoConvertParam;
import org.ixvoro.slideshow.save.VideoGif;
import org.ixvoro.slideshow.save.VideoImage;
import org.ixvoro.slideshow.sticker.BitmapSticker;
import org.ixvoro.slideshow.sticker.GifSticker;
import org.ixvoro.slideshow.sticker.StickerCollection;
import org.ixvoro.slideshow.sticker.StickerItem;
import org.ixvoro.sys.resource.DownloadSourceUtil;
import org.ixvoro.sys.resource.StickerResource;
import org.ixvoro.sys.stickerkit.core.Sticker;
import org.ixvoro.sys.text.TextDrawer;

class StickerApplier implements Runnable {

    final VideoEffectActivity activity;
    final VideoConvertParam param;

    StickerApplier(VideoEffectActivity activity, VideoConvertParam param) {
        this.activity = activity;
        this.param = param;
    }

    @Override
    public void run() {
        // A null image list skips this pass entirely; the GIF pass below runs independently of it.
        if (param.imags != null) {
            if (activity.stickerCollection == null) {
                activity.stickerCollection = new StickerCollection();
            }
            if (activity.videoView != null) {
                activity.videoView.setStickerManager(activity.stickerCollection);    //为SfcView设置当前StickerManager
            }
            for (int i = 0; i < param.imags.size(); i++) {
                final VideoImage image = param.imags.get(i);
                TextDrawSaver textDrawSaver = image.textDrawSaver;
                // Entries carrying a TextDrawSaver are text; entries without one are bitmap
                // images.
                if (textDrawSaver != null) {
                    TextDrawer drawTexter = textDrawSaver.getDraftTextDrawer(activity);
                    Sticker textStyle = activity.textEditor.createTextSticker(drawTexter, image.trans, image.rotate, image.scale);
                    Bitmap bitmap = textStyle.getBitmap();
                    if (bitmap != null) {
                        // A non-null bitmap becomes the view's overlay, and the faces surface is
                        // invalidated so it redraws.
                        activity.videoView.setOverlayBitmap(bitmap);
                    }
                    activity.videoView.getSfcView_faces().invalidate();

                    StickerItem stickerItem = new StickerItem();
                    // textId ties the collection item to the sticker drawn on the view.
                    stickerItem.textId = textStyle.id;
                    // 2: text sticker
                    stickerItem.type = 2;
                    stickerItem.resource = null;
                    stickerItem.textStyle = textStyle;
                    stickerItem.startRatio = image.i_startMSec / param.durationMSecs;
                    stickerItem.endRatio = image.i_endMSec / param.durationMSecs;
                    activity.stickerCollection.add(stickerItem);
                } else {
                    final BitmapSticker sticker = new BitmapSticker();
                    sticker.setImageFileName(image.imageFileName);
                    // resType 0 reads the sticker from app assets; any other value reads it from
                    // the cache.
                    sticker.setSourceType(image.resType == 0 ? DownloadSourceUtil.DownloadSource.ASSERT : DownloadSourceUtil.DownloadSource.CACHE);
                    // The item is added only inside onLoaded, so image items may enter the
                    // collection after text and GIF items; a failed or recycled load adds nothing.
                    sticker.loadBitmap(activity, new StickerResource.LoadCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            if (bitmap != null && !bitmap.isRecycled()) {
                                int id = activity.videoView.addBitmapSticker(bitmap, image.trans, image.rotate, image.scale);
                                if (activity.stickerCollection != null) {
                                    // An id above zero is required; the item keeps the
                                    // BitmapSticker as its resource and gets no type set here.
                                    if (id > 0) {
                                        StickerItem stickerItem = new StickerItem();
                                        stickerItem.textId = id;
                                        stickerItem.resource = sticker;
                                        stickerItem.startRatio = image.i_startMSec / param.durationMSecs;
                                        stickerItem.endRatio = image.i_endMSec / param.durationMSecs;
                                        activity.stickerCollection.add(stickerItem);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailed() {
                        }
                    });
                }
            }
        }

        if (param.gifs != null) {
            if (activity.stickerCollection == null) {
                activity.stickerCollection = new StickerCollection();
            }
            if (activity.videoView != null) {
                activity.videoView.setStickerManager(activity.stickerCollection);    //为SfcView设置当前StickerManager
            }

            for (int i = 0; i < param.gifs.size(); i++) {
                VideoGif gif = param.gifs.get(i);
                // The returned sticker is cast to GifSticker; a null return skips the entry.
                Sticker textStyle = (GifSticker) activity.videoView.addGifSticker(activity, gif.fileType, gif.imageFileName, gif.trans, gif.rotate, gif.scale);
                if (activity.stickerCollection != null) {
                    if (textStyle != null) {
                        StickerItem stickerItem = new StickerItem();
                        stickerItem.textId = textStyle.id;
                        // 3: gif sticker
                        stickerItem.type = 3;
                        stickerItem.textStyle = textStyle;
                        stickerItem.startRatio = gif.i_startMSec / param.durationMSecs;
                        stickerItem.endRatio = gif.i_endMSec / param.durationMSecs;
                        activity.stickerCollection.add(stickerItem);
                    }
                }
            }
        }
    }
}
