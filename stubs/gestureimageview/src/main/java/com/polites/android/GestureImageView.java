// Stand-in for GestureImageView (com.polites.android.GestureImageView), which no registry serves.
// Only what the school app calls: an ImageView that keeps the scale limits it is given (the app pins
// both at 1.0, so no zoom gestures are handled).
package com.polites.android;

import android.content.Context;
import android.widget.ImageView;

public class GestureImageView extends ImageView {
    private float maxScale = 1.0f;
    private float minScale = 1.0f;

    public GestureImageView(Context context) {
        super(context);
    }

    /**
     * Only stores the value: unlike the library view, which pinch-zooms within these limits.
     */
    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }
}
