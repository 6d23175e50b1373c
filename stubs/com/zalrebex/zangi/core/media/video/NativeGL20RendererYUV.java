// Stand-in for the native core libzangicore.so: the view the native core draws remote video into.
// Here a plain SurfaceView on which nothing is drawn.
package com.zalrebex.zangi.core.media.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class NativeGL20RendererYUV extends SurfaceView {

    public NativeGL20RendererYUV(Context context) {
        super(context);
    }

    public NativeGL20RendererYUV(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
