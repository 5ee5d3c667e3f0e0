/*
 * Wraps one value in a SoftReference; get() returns null once the collector clears it.
 */
package camera.best.libkirakriacamera.image;

import java.lang.ref.SoftReference;

public class SoftHolder<T> {
    SoftReference<T> reference;
    public SoftHolder(T t)
    {
        reference = new SoftReference<T>(t);
    }
    public T get()
    {
        if(reference == null)return null;
        return reference.get();
    }
}
