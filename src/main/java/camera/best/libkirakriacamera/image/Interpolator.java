/*
 * Linear blend by percent; for example, 50 percent from 10 to 20 gives 15.
 */
package camera.best.libkirakriacamera.image;

public class Interpolator {

    public static float interpolate(int percent,float start,float end)
    {
        float diff = end - start;           //總變化量
        return diff * percent / 100f + start;

    }
}
