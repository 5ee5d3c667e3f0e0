/*
 * Store item for a picture-in-picture frame: the resource archive is downloaded and unzipped, then
 * loadConfig reads its JSON config. The config yields icon, mask and overlay paths under the
 * resource directory, a blur flag and the frame rectangle normalized to 0–1. When parcelled, a
 * version marker is written first, so the reading constructor can check it before reading the
 * fields in the same order.
 */
package org.ixvoro.videoeffect.pip;

import android.content.Context;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.ixvoro.sys.onlinestore.model.StoreItem;

/**
 * 画中画资源
 */
public class PIPRes extends StoreItem implements Parcelable {
    // 遮罩图片路径
    private String overlayPath;
    // 挖洞遮罩图片路径
    private String maskPath;
    // 是否模糊
    private boolean blur;
    // 相框区域（归一到0-1）
    private RectF normalizedRect = new RectF();

    @Override
    public void unzip() {
        File file = new File(getResDir());
        org.dobest.sysutillib.zip.ZipUtil.unzip(getLocalFilePath(), file.getPath());
    }


    @Override
    public void download(Context context, final org.ixvoro.sys.onlinestore.download.ResDownloader.OnDownloadListener storeListener) {
        String saveUrl = getLocalFilePath();
        File file = new File(saveUrl);
        // An empty file is created at the save path when absent before the download starts. A
        // failure to create it is only printed, and the download still proceeds.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        super.download(context, storeListener);
    }

    public static void loadConfig(PIPRes res) {
        FileReader fileReader = null;
        try {
            // Only FileNotFoundException is caught, and then res keeps its previous values. A
            // runtime exception from Gson propagates after finally closes the reader.
            fileReader = new FileReader(res.getConfigPath());
            Gson gson = new Gson();
            PIPConfigBean configBean = gson.fromJson(fileReader, PIPConfigBean.class);

            // A null bean, as Gson returns for an empty file, leaves res unchanged.
            if (configBean != null) {
                res.setIconPath(res.getResDir() + File.separator + configBean.getIcon());
                // The mask and overlay setters prefix the resource directory themselves, so raw
                // file names go in here, while the icon path is built inline.
                res.setMaskPath(configBean.getMask());
                res.setOverlayPath(configBean.getOverlay());
                res.setBlur(configBean.getBlur());
                // 计算rect
                RectF rectF = new RectF();
                // Only the first rect entry is used, and an empty list throws
                // IndexOutOfBoundsException. Each edge is divided by the config canvas size, e.g.
                // width 1000 and left 200 give 0.2.
                PIPConfigBean.RectBean rectBean = configBean.getRect().get(0);
                rectF.set(
                        Float.valueOf(rectBean.getLeft()) / Float.valueOf(configBean.getWidth()),
                        Float.valueOf(rectBean.getTop()) / Float.valueOf(configBean.getHeight()),
                        Float.valueOf(rectBean.getRight()) / Float.valueOf(configBean.getWidth()),
                        Float.valueOf(rectBean.getBottom()) / Float.valueOf(configBean.getHeight())
                );
                res.setNormalizedRect(rectF);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isBlur() {
        return blur;
    }

    public String getMaskPath() {
        return maskPath;
    }

    public String getOverlayPath() {
        return overlayPath;
    }

    public RectF getNormalizedRect() {
        return normalizedRect;
    }

    public void setBlur(boolean blur) {
        this.blur = blur;
    }

    public void setMaskPath(String maskName) {
        // The path uses getResDir at call time, so the resource directory must already be set.
        this.maskPath = getResDir() + File.separator + maskName;
    }

    public void setOverlayPath(String overlayName) {
        this.overlayPath = getResDir() + File.separator + overlayName;
    }

    public void setNormalizedRect(RectF normalizedRect) {
        this.normalizedRect = normalizedRect;
    }

    public PIPRes() {
        super();
    }

    // 序列化过程
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Version marker checked by PIPRes(Parcel). Only these fields and the resource name are
        // written, and their order must match the reads there.
        out.writeInt(1);
        out.writeString(overlayPath);
        out.writeString(maskPath);
        out.writeInt(blur ? 1 : 0);
        normalizedRect.writeToParcel(out, flags);
        out.writeString(getResName());
    }

    public static final Creator<PIPRes> CREATOR = new Creator<PIPRes>() {
        // 此处是反序列化的过程
        @Override
        public PIPRes createFromParcel(Parcel in) {
            return new PIPRes(in);
        }

        @Override
        public PIPRes[] newArray(int size) {
            return new PIPRes[size];
        }
    };

    /**
     * normalizedRect already holds a new RectF from its field initializer, which runs before this
     * body, so readFromParcel can fill it. A version below 1 leaves every field at its default.
     */
    protected PIPRes(Parcel in) {
        int version = in.readInt();
        if (version >= 1) {
            overlayPath = in.readString();
            maskPath = in.readString();
            blur = in.readInt() == 1;
            normalizedRect.readFromParcel(in);
            setResName(in.readString());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
