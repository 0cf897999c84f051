// Stand-in for the Facebook Audience Network SDK (not served): a banner view. No ad server is
// reachable, so every load ends, posted on the main thread, in onError with no fill.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
    private AdListener listener;

    /**
     * placementId and adSize are ignored here; the SDK uses them to fetch and size the banner.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onError(AdView.this, AdError.NO_FILL);
            }
        });
    }
}
