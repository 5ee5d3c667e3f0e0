/*
 * Keeps interstitial ads ready to show, using one primary ad unit plus an ordered waterfall of
 * fallback units. The shared instance needs a Context first, then the primary unit id and the
 * fallback ids, because each of these builds InterstitialAd objects from that Context.
 * loadPrimaryAd starts loading. loadSlot tries the fallback units one at a time, with a timeout
 * for each unit. showAd shows whichever ad is loaded, preferring the fallback, and reloads after
 * it closes. All fallback loads share the loaded and failed flags and the timeout task.
 */
package com.zenritec.photoeditor.videoeditor.ad.cache;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

public class AdManager {
    String primaryUnitId = "";
    //优先级配置
    public List<AdSlot> slots;
    /**
     * 主力广告
     */
    public AdSlot primarySlot;
    //本地当前已加载广告
    AdSlot loadedSlot;
    Context context;

    //子广告加载状态
    boolean loaded = false;
    boolean timedOut = false;
    boolean failed = false;

    //单子广告超时时间
    int timeoutSeconds = 30;

    List<String> unitIds;
    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * timeouts run on that thread.
     */
    Handler handler = new Handler();
    Runnable timeoutRunnable;

    static AdManager instance;
    /**
     * Creates the single shared instance on first call; every caller then shares its slots and
     * load state.
     */
    public static AdManager getInstance(){
        if(instance == null){
            instance = new AdManager();
        }
        return instance;
    }




    /**
     * Returns true when no fallback slots exist yet, or when an id in cacheUnits matches no slot's
     * unit id. For example, slots a,b with cacheUnits a,c gives true because c is missing. Once
     * slots exist, a null or empty cacheUnits gives false.
     */
    public boolean hasMissingUnit(List<String> cacheUnits){
        if(slots == null){
            return true;
        }
        if(cacheUnits != null){
            for(String unitId: cacheUnits){
                boolean exist = false;
                for(AdSlot slot: slots){
                    if(TextUtils.equals(slot.getUnitId(), unitId)){
                        exist = true;
                        break;
                    }
                }
                if(!exist){
                    return true;
                }
            }
        }
        return false;
    }


    public boolean isAdReady(){
        if(loadedSlot != null && loadedSlot.getAd().isLoaded()){
            return true;
        }
        if(primarySlot != null && primarySlot.getAd().isLoaded()){
            return true;
        }
        return false;
    }





    /**
     * 加载主力广告
     */
    public void loadPrimaryAd(){
        try {
            // 当缓存的广告为null或已经关闭了 就需要替换新的广告
            if (loadedSlot == null || (loadedSlot != null && loadedSlot.isClosed())) {
                loadSlot(0);
            }
            // Reloads the primary unit unless it holds a loaded ad that has not been shown. A null
            // primarySlot throws here and the catch below ignores it; by then the fallback load
            // has already started.
            if (!primarySlot.getAd().isLoaded() || (primarySlot.getAd().isLoaded() && primarySlot.isClosed())) {
                primarySlot.setClosed(false);
                InterstitialAd ad = primarySlot.getAd();
                ad.loadAd(new AdRequest.Builder().build());
                // This listener applies only until showAd replaces it, because setAdListener keeps
                // a single listener.
                ad.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        primarySlot.setClosed(true);
                        Log.e("admobTest", "ad_all" +"istimeout");
                        // 主力广告关闭后，直接重新加载广告
                        loadPrimaryAd();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        Log.e("admobTest", "ad_all" +"onAdFailedToLoad");
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Log.e("admobTest", "ad_all" +"onAdLoaded");
                    }
                });
            }
        }catch (Exception e){

        }
    }

    /**
     * 加载某条广告
     * 注意这里的外部参数index为循环时的索引
     * @param index 循环时的索引
     */
    public void loadSlot(final int index){
        // Resetting the flags and cancelling the previous unit's pending timeout makes the state
        // describe only the unit now loading; an index past the end of the list stops the
        // waterfall.
        loaded = false;
        failed = false;
        handler.removeCallbacks(timeoutRunnable);
        if(slots == null){
            return;
        }
        if(index >= slots.size()){
            return;
        }
        slots.get(index).setClosed(false);
        // A one-element array lets the listener and the timeout task share a mutable flag for this
        // index.
        final boolean[] slotTimedOut = {false};
        InterstitialAd ad = slots.get(index).getAd();
        ad.loadAd(new AdRequest.Builder().build());
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                loaded = false;
                slots.get(index).setClosed(true);
                Log.e("admobTest", index + "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // A unit that already timed out has been skipped, so its late failure must not
                // start a second chain of loads.
                if(slotTimedOut[0]){
                    return;
                }
                // 移除定时任务，停止计时   本次广告加载失败
                handler.removeCallbacks(timeoutRunnable);
                loaded = false;
                failed = true;
                Log.e("admobTest", index + "onAdFailedToLoad");

                // 加载 当前时刻的下一次广告
                int nextIndex = index+1;
                // Example with three units: unit 0 fails, so 1 loads; unit 1 times out, so 2
                // loads; if 2 also fails, index 3 is past the end and loading stops.
                loadSlot(nextIndex);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                loaded = true;
                // A unit that has already timed out can still load later, and it then becomes
                // loadedSlot.
                loadedSlot = slots.get(index);
                Log.e("admobTest", index + "onAdLoaded");
            }
        });

        // 开启一个定时任务，若加载广告超过规定时间30秒 就将当前广告加载状态设置为false 使之去轮询下一个广告
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // 广告未加载完成 && 未失败时 则自动加载下一个广告
                if(!loaded && !failed){
                    loaded = false;
                    timedOut = true;
                    slotTimedOut[0] = true;
                    loadSlot(index + 1);
                }
            }
        };
        // 30 seconds times 1000 gives the 30000 ms delay that postDelayed expects.
        handler.postDelayed(timeoutRunnable, timeoutSeconds * 1000);
    }




    public void setContext(Context context) {
        this.context = context;
    }

    public void setPrimaryUnitId(String primaryUnitId){
        this.primaryUnitId = primaryUnitId;
        // Depends on setContext having run, since the InterstitialAd is built from context.
        this.primarySlot = new AdSlot(primaryUnitId, new InterstitialAd(context));
    }




    public void setUnitIds(List<String> unitIds) {
        this.unitIds = unitIds;
        if(slots == null){
            slots = new ArrayList<>();
        }
        // Appends to any existing slots, so repeated calls add more units; list order sets
        // waterfall priority, index 0 first.
        for(String unitId: this.unitIds){
            slots.add(new AdSlot(unitId, new InterstitialAd(context)));
        }
    }

    /**
     * 展示广告
     * @param listener 事件监听
     */
    public void showAd(final AdListener listener){
        try{
            // 当前广告加载了 就优先显示当前的广告
            if(loadedSlot != null && loadedSlot.getAd().isLoaded()){
                // Replaces the loading listener, so the slot's own onAdClosed does not run for
                // this showing; this one marks the slot closed, tells the caller and calls
                // loadPrimaryAd to refill.
                loadedSlot.getAd().setAdListener(new AdListener(){
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        loadedSlot.setClosed(true);
                        if(listener != null){
                            listener.onAdClosed();
                        }
                        // 重新加载广告
                        loadPrimaryAd();
                    }
                });
                loadedSlot.getAd().show();
            }else {
                if(primarySlot != null && primarySlot.getAd().isLoaded()){
                    primarySlot.getAd().setAdListener(new AdListener(){
                        @Override
                        public void onAdClosed() {
                            super.onAdClosed();
                            primarySlot.setClosed(true);
                            if(listener != null){
                                listener.onAdClosed();
                            }
                            loadPrimaryAd();
                        }
                    });
                    primarySlot.getAd().show();
                }else {
                    // 主力广告都没有加载时只能放过了
                    if(listener != null){
                        // Callers always get onAdClosed: when the shown ad closes, immediately
                        // when none is ready, or on an exception, so they can continue without an
                        // ad.
                        listener.onAdClosed();
                    }
                }
            }
        }catch (Exception e){
            if(listener != null){
                listener.onAdClosed();
            }
        }
    }
}
