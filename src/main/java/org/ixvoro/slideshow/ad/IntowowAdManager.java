package org.ixvoro.slideshow.ad;

import android.app.Activity;
import android.content.Context;

/**
 * Intowow ad manager: one instance per process, made on the first activity that asks for it.
 */
public class IntowowAdManager
{
    private static IntowowAdManager instance;
    private final Context context;

    private IntowowAdManager( Context context )
    {
        this.context = context;
    }

    public static synchronized IntowowAdManager getInstance( Activity activity )
    {
        if ( instance == null )
        {
            instance = new IntowowAdManager( activity.getApplicationContext( ) );
        }
        return instance;
    }
}
