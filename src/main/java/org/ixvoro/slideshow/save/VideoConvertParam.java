/*
 * Holds the settings for rendering a slideshow into a video and carries them across a Parcel. The
 * settings cover theme, output file, slide and GIF resources, effects, audio trimming and volume,
 * and output size, frame rate and bitrate. writeToParcel puts VERSION first. The Parcel
 * constructor reads every field in the same order only when that number is at least 1; otherwise
 * the fields keep their initializer values. Lists written with writeTypedList come back as null
 * when they were null.
 */
package org.ixvoro.slideshow.save;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.ixvoro.slideshow.filter.effect.SpecialEffectRes;
import org.ixvoro.slideshow.useless.ISave;
import org.ixvoro.slideshow.utils.VideoImageRes;
import org.ixvoro.videoeditor.resouce.InputRes;

public class VideoConvertParam implements Parcelable, ISave {
    public int themeIndex = -1;//模板索引
    public String themeName;//模板名称
    public int themeSaveType = 0;//普通模板，保存全尺寸，还是按内容尺寸
    public String outputFileName;//输出文件路径
    public String inputFileName;
    public ArrayList<VideoImage> imags;//图片资源
    public ArrayList<VideoGif> gifs;//gif资源
    public int audioStartMs = 0;//音频开始时间
    public int audioEndMs = 0;//音频结束时间
    public int audioPlayAtMs = 0;//音频插入的视频的位置
    public int durationMSecs = 1;//音频时长
    public int audioTotalMSecs = 0;//源音频总时长
    public float audioVolume = 1.0f;//背景音乐音量
    public String audioPath;//音频文件所在位置
    public String audioTitle;//音频名称
    public List<VideoImageRes> mSrcLists;//视频资源数组 VideoImageRes[]
    public ArrayList<SpecialEffectRes> specialEffectLists;//特效资源数组
    public int audioCycle = 0;//循环次数
    public boolean isSaveAsMp3 = false;//是否转mp3缓存
    public int procMode = 0;//操作模式
    public boolean cuted = true;//是否全部渲染
    public int startMiSec = 0;//开始时间
    public int endMiSec = 0;//结束时间
    public int fitState = 1;//图片适配方式
    public int bgColor = Color.WHITE;//背景颜色
    public int blurSize = 0;//模糊参数
    public String tmpDirPath = null;//缓存目录
    public int outputWidth = 720;//目标宽度
    public int outputHeight = 720;//目标高度
    public int videoFPS = 25;
    public int videoBPS = 0;//视频的码率
    public int videoIFI = 1;//关键帧间隔
    public ArrayList<InputRes> mInputResAar = null;
    public boolean isNeedTestSupport = false;

    public VideoConvertParam() {
        specialEffectLists = null;
        mInputResAar = null;
        isNeedTestSupport = false;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The version comes first so the reader can decide which fields follow. A new field must
        // be appended at the end here and read at the same place under a version check.
        dest.writeInt(VERSION);
        dest.writeString(outputFileName);
        dest.writeInt(themeIndex);
        dest.writeString(themeName);
        dest.writeInt(themeSaveType);
        // Each element writes itself through its own writeToParcel. A null list is written as a
        // count of -1 and read back as null.
        dest.writeTypedList(mSrcLists);
        dest.writeString(audioPath);
        dest.writeString(audioTitle);
        dest.writeInt(audioStartMs);
        dest.writeInt(audioEndMs);
        dest.writeInt(audioPlayAtMs);
        dest.writeInt(durationMSecs);
        dest.writeFloat(audioVolume);
        dest.writeInt(audioCycle);
        dest.writeTypedList(imags);
        dest.writeTypedList(gifs);
        dest.writeTypedList(specialEffectLists);
        dest.writeString(inputFileName);
        // Booleans travel as 1 or 0 and are read back as true for any positive value.
        dest.writeInt(isSaveAsMp3 ? 1 : 0);
        dest.writeInt(procMode);
        dest.writeInt(cuted ? 1 : 0);
        dest.writeInt(startMiSec);
        dest.writeInt(endMiSec);
        dest.writeInt(fitState);
        dest.writeInt(bgColor);
        dest.writeInt(blurSize);
        dest.writeString(tmpDirPath);
        dest.writeInt(outputWidth);
        dest.writeInt(outputHeight);
        dest.writeInt(videoFPS);
        dest.writeInt(videoBPS);
        dest.writeInt(videoIFI);
        dest.writeTypedList(mInputResAar);
        dest.writeInt(isNeedTestSupport ? 1 : 0);
    }

    /**
     * Sent as the first int of every parcel; the reader only tests that it is at least 1.
     */
    public static final int VERSION = 1;

    /**
     * The same three fields are reset as in the no-argument constructor, because a parcel with a
     * version below 1 skips all reads and relies on these values.
     */
    protected VideoConvertParam(Parcel in) {
        specialEffectLists = null;
        mInputResAar = null;
        isNeedTestSupport = false;
        int version = in.readInt();
        if (version >= 1) {
            outputFileName = in.readString();
            themeIndex = in.readInt();
            themeName = in.readString();
            themeSaveType = in.readInt();
            // The slides are written as InputRes (what the player fills in), so they are read as such.
            ArrayList<InputRes> srcs = in.createTypedArrayList(InputRes.CREATOR);
            // Copying into a new ArrayList gives the declared element type; a null list stays
            // null.
            mSrcLists = srcs == null ? null : new ArrayList<VideoImageRes>(srcs);
            audioPath = in.readString();
            audioTitle = in.readString();
            audioStartMs = in.readInt();
            audioEndMs = in.readInt();
            audioPlayAtMs = in.readInt();
            durationMSecs = in.readInt();
            audioVolume = in.readFloat();
            audioCycle = in.readInt();
            imags = in.createTypedArrayList(VideoImage.CREATOR);
            gifs = in.createTypedArrayList(VideoGif.CREATOR);
            specialEffectLists = in.createTypedArrayList(SpecialEffectRes.CREATOR);
            inputFileName = in.readString();
            isSaveAsMp3 = in.readInt() > 0;
            procMode = in.readInt();
            cuted = in.readInt() > 0;
            startMiSec = in.readInt();
            endMiSec = in.readInt();
            fitState = in.readInt();
            bgColor = in.readInt();
            blurSize = in.readInt();
            tmpDirPath = in.readString();
            outputWidth = in.readInt();
            outputHeight = in.readInt();
            videoFPS = in.readInt();
            videoBPS = in.readInt();
            videoIFI = in.readInt();
            // Read just before the last flag, matching its write position ahead of
            // isNeedTestSupport.
            mInputResAar = in.createTypedArrayList(InputRes.CREATOR);
            isNeedTestSupport = in.readInt() > 0;
        }
    }

    /**
     * Parcel uses this to rebuild instances, and all reading happens in the protected constructor.
     */
    public static final Creator<VideoConvertParam> CREATOR = new Creator<VideoConvertParam>() {
        @Override
        public VideoConvertParam createFromParcel(Parcel in) {
            return new VideoConvertParam(in);
        }

        @Override
        public VideoConvertParam[] newArray(int size) {
            return new VideoConvertParam[size];
        }
    };
}
