package camera.best.libkirakriacamera.config;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileSizeUtils {
    //从这里往下是关于文件大小的
    /**
     * 把文件的long类型转成double类型
     * @param size 文件的大小 传进来是long类型
     * @param unit B、KB、MB、GB
     */
    private static double convertUnit(long size, int unit)
    {
        double fileSize=0;

        switch(unit)
        {
            case 1://returnUnit==1 把long类型转成double类型 返回的是带“B” 以Byte为单位
                fileSize = size;
                break;
            case 2://returnUnit==2 把long类型转成double类型 返回的是带“KB” 以KB为单位
                fileSize = size / 1024.0;
                break;
            case 3://returnUnit==3 把long类型转成double类型 返回的是带“MB” 以MB为单位
                fileSize = size / (1024.0 * 1024.0);
                break;
            case 4://returnUnit==4 把long类型转成double类型 返回的是带“GB”  以GB为单位
                fileSize = size / (1024.0 * 1024.0 * 1024.0);
                break;
        }

        return fileSize;
    }

    /**
     * 获取文件夹的大小或文件的大小 返回的是double类型！
     * @param fileSPath 文件或文件夹路径
     * @param returnUnit [1] = B ; returnUnit [2] = KB  ; returnUnit[3] = MB; returnUnit[4]= GB
     * @return 返回是double类型
     */
    public static double getFileSize(String fileSPath,int returnUnit){
        long blockSize = 0;
        File file = new File(fileSPath);
        try {
            if (file.isDirectory()) {
                blockSize = getDirectorySize(file);
            } else {
                blockSize = getSingleFileSize(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("获取文件大小", "获取失败!");
        }
        return convertUnit(blockSize, returnUnit);
    }

    /**
     * 获取单个文件的大小  返回的是long类型
     */
    private static long getSingleFileSize(File file) throws IOException {
        long size = 0;
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                // Uses the file length as the size.
                size = file.length();
            }
        } else {
            // Reports 0 for a missing file.
            Log.e("获取文件大小", "文件不存在!");
        }
        return size;
    }

    /**
     * 获取整个文件夹的大小 返回的是long类型
     */
    private static long getDirectorySize(File file) throws IOException {
        long size = 0;
        // listFiles returns null on an I/O error; the resulting exception is caught in
        // getFileSize, which then reports 0 for the whole call.
        File flist[] = file.listFiles();
        for (int i = 0; i < flist.length; i++) {
            if (flist[i].isDirectory()) {
                size = size + getDirectorySize(flist[i]);
            } else {
                size = size + getSingleFileSize(flist[i]);
            }
        }
        return size;
    }
    //从这里往上是关于文件大小的
}
