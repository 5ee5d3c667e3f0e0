/*
 * Chooses preview, picture and video sizes from a camera's supported list by sorting on width and
 * taking the first entry that meets a size bound and a width/height ratio. Preview selection also
 * limits candidates to the surface and falls back to the widest matching size. Picture and video
 * lookups sort the caller's list in place.
 */
package camera.best.libkirakriacamera.capture;

import android.hardware.Camera;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SizeSelector {

    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static SizeSelector instance;
    private DescendingComparator descendingComparator=new DescendingComparator();
    private AscendingComparator ascendingComparator = new AscendingComparator();

    private SizeSelector(){
        super();
    }

    public static SizeSelector getInstance(){
        if(instance==null){
            instance = new SizeSelector();

        }
        return instance;
    }

    /**
     * Tolerance is 0.008 on width/height: 1280x720 gives 1.7778, within 0.0008 of 1.777, so it
     * matches.
     */
    public boolean matchesRatio(Camera.Size size, float ratio) {
        float r = size.width / (float)size.height;
        float offset = Math.abs(r - ratio);
            return offset <= 0.008;
    }

    /**
     * Returns the smallest width at least the given width that matches the ratio, or null if none
     * does or the list is null or empty.
     */
    public Camera.Size getPictureSize(List<Camera.Size> list, int width, float req_ratio) {

        if(list==null||list.size()<=0){
            return null;
        }

        // Sorting reorders the caller's list; equal widths keep their relative order because the
        // comparator returns 0 for them.
        Collections.sort(list, ascendingComparator);

        int index = 0;
        for (Camera.Size s : list) {

            if (s.width >= width && matchesRatio(s,req_ratio)) {
               Log.i("CameraParam", "找到符合 最终设置图片尺寸:w = " + s.width
                      + "h = " + s.height);
                break;

            }
            index++;
        }


        // index reaches the list size only when the loop found no match.
        if (index == list.size()) {

                return null;
        }

        return list.get(index);
    }

    /**
     * Returns the widest size no wider than width that fits the surface and matches the ratio.
     * Failing that, it returns the widest size of any size that matches the ratio, and failing
     * that the widest size overall. The front argument is not read.
     */
    public Camera.Size getPreviewSize(List<Camera.Size> list, int width, int front,int surface_w,int surface_h,float req_ratio) {

        if (list== null || list.size() <= 0) {
            return null;
        }
        List<Camera.Size> newlist = new ArrayList<Camera.Size>();

        // 遍历去掉不符合条件的size
        for (int i = 0; i < list.size(); i++) {
            // Width is checked against the surface height and height against the surface width,
            // treating camera sizes as rotated relative to the surface: 1280x720 fits a 1080x1920
            // surface.
            if (!(list.get(i).width <= surface_h && list.get(i).height <= surface_w)) {
                    continue;
            }

            Log.i("xlb", "list_num:" + " w = "
                           + list.get(i).width
                        + " h = "
                       + list.get(i).height + " fazhi:"
                           + width +"screen_w"+surface_w+"screen_h"+surface_h);

            newlist.add(list.get(i));
        }

        // Descending order makes the first match the largest one allowed.
        Collections.sort(newlist, descendingComparator);

        int index = 0;
        for (Camera.Size s : newlist) {

            if (s.width <= width && matchesRatio(s,req_ratio)) {
                  Log.i("xlb", "\u6700\u540e:w = " + s.width
                             + "h = " + s.height);
                break;
            }
            index++;
        }

        // no size fits the surface: take the largest size with the ratio
        if (index == newlist.size()) {


            newlist.clear();

            // The fallback copies the full list so the caller's list is not reordered here.
            for (int i = 0; i < list.size(); i++) {

                newlist.add(list.get(i));

            }

                Collections.sort(newlist, descendingComparator);

                index = 0;
                for (Camera.Size s : newlist) {

                    if (matchesRatio(s,req_ratio)) {
                        Log.i("xlb", "\u6700\u540e:w = " + s.width
                                + "h = " + s.height);
                        break;
                    }
                    index++;
                }


                if (newlist.size() == 0) {
                    return null;
                }

                // When no size matches the ratio, index 0 gives the widest size.
                if (index == newlist.size())
                    index = 0;

                return newlist.get(index);
        }
        return newlist.get(index);

    }

    /**
     * Picks the smallest size at least heightThreshold high that matches the ratio; otherwise the
     * widest size with the ratio; otherwise null.
     */
    public Camera.Size getVideoSize(List<Camera.Size> list, int heightThreshold, float ratio) {

        if(list==null||list.size()<=0){
            return null;
        }

        Collections.sort(list, this.ascendingComparator);

        for (Camera.Size s : list) {
            Log.d("xlb_video_size", "all :" + s.width+"x"+s.height);
        }

        int index = 0;
        for (Camera.Size s : list) {
            if (s.height >= heightThreshold && matchesRatio(s, ratio)) {
                Log.d("xlb_video_size", "s1 :" + s.width+"x"+s.height);
                break;
            }
            index++;
        }

        if (index == list.size()) {

            // Re-sorting the same list descending lets the fallback find the largest matching
            // size.
            Collections.sort(list, descendingComparator);

            index=0;
            for (Camera.Size s : list) {
                if (matchesRatio(s,ratio)) {
                    Log.d("xlb_video_size", "s2 :" + s.width+"x"+s.height);
                    break;
                }
                index++;
            }
            if (index==list.size()){
                return null;
            }
        }

        return   list.get(index);

    }


    /**
     * Orders by width only, largest first; heights are ignored, so sizes of equal width compare
     * equal.
     */
    public class DescendingComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {

            if(lhs.width==rhs.width){
                return 0;
            }

            return lhs.width>rhs.width?-1:1;

        }
    }

    public class AscendingComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {

            if(lhs.width==rhs.width){
                return 0;
            }

            return lhs.width>rhs.width?1:-1;
        }
    }
}
