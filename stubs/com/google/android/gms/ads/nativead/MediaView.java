// Stand-in for Google Mobile Ads (play-services-ads): com.google.android.gms.ads.nativead.MediaView,
// usable from layout XML. setMediaContent adds, on the main looper, a placeholder ImageView (a
// grey image) with the chosen scale type.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.MediaContent;

public class MediaView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaContent mediaContent;
    private ImageView.ScaleType imageScaleType;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMediaContent(final MediaContent content) {
        this.mediaContent = content;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                if (content == null || content != mediaContent) {
                    return;
                }
                ImageView image = new ImageView(getContext());
                // A grey ColorDrawable stands in for the ad's image or video, which the real
                // MediaView renders.
                image.setImageDrawable(new ColorDrawable(Color.LTGRAY));
                if (imageScaleType != null) {
                    image.setScaleType(imageScaleType);
                }
                addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.imageScaleType = scaleType;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ImageView) {
                ((ImageView) getChildAt(i)).setScaleType(scaleType);
            }
        }
    }
}
