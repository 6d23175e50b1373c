/*
 * RelativeLayout that paints a gray radial gradient as its background and always measures itself
 * as a square of 64 dp. The gradient is built only in the two-argument constructor, the one used
 * when the layout is inflated from XML. onMeasure and onConfigurationChanged apply the fixed size
 * from mHW, and dpToPx and pxToDp convert using the display's logical density. Most other
 * overrides only call RelativeLayout's implementation.
 */
package com.zalrebex.wizzy.screens.sms;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.RelativeLayout;

public class RadialGradient extends RelativeLayout {
    GradientDrawable backgroundGradient;
    /**
     * Field initializers run after the super constructor, so getContext() is already available
     * here. With density 2.0, this gives 64 * 2 = 128 px.
     */
    int mHW = dpToPx(64);
    
    public RadialGradient(Context context) {
        super(context);
    }

    public RadialGradient(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Two stops of opaque #dcdcdc are followed by the same gray at alpha 0x10, so the colour
        // fades from solid to nearly transparent.
        backgroundGradient = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
            Color.parseColor("#dcdcdc"), Color.parseColor("#dcdcdc"), Color.parseColor("#10dcdcdc")});
        backgroundGradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Integer division halves the side length. With density 2.0, 128 / 2 gives a radius of 64
        // px.
        backgroundGradient.setGradientRadius(mHW / 2);
        // The centre sits 60% of the way across the width and halfway down the height.
        backgroundGradient.setGradientCenter(.60f, .5f);
        setBg(this, backgroundGradient);
    }

    public RadialGradient(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * setBackground exists only from API 16. Older devices use setBackgroundDrawable, and the
     * annotation covers the newer call for lint.
     */
    @TargetApi(16)
    private static void setBg(final View v, final GradientDrawable d) {
        if(Build.VERSION.SDK_INT <  16) {
            v.setBackgroundDrawable(d);
        }
        else {
            v.setBackground(d);
        }
    }
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return super.checkLayoutParams(p);
    }
   
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return super.dispatchPopulateAccessibilityEvent(event);
    }
    // Converts using the logical density, not the horizontal physical density (xdpi)
    public int dpToPx(int dp) {    
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // For example, with density 1.5, 64 dp * 1.5 = 96 px.
        int px = Math.round(dp * displayMetrics.density);  
        return px;
    }
    
    public int pxToDp(int px) {
      DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
      // The inverse of dpToPx, with rounding. For example, 96 px at density 1.5 gives 64 dp.
      int dp = Math.round(px / displayMetrics.density);  
      return dp;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return super.generateDefaultLayoutParams();
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return super.generateLayoutParams(p);
    }

    @Override
    public android.widget.RelativeLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return super.generateLayoutParams(attrs);
    }
    @Override
    public int getBaseline() {
        return super.getBaseline();
    }
   
    @Override
    public int getGravity() {
        return super.getGravity();
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mHW is computed once when the view is created, so this reapplies the same radius and
        // size after a configuration change.
        backgroundGradient.setGradientRadius(mHW / 2);
        setMeasuredDimension(mHW, mHW);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        
    }
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
    }
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
    }
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        super.onMeasure(wSpec, hSpec);
        // The parent's measurement is replaced by a fixed mHW square, whatever specs arrive.
        // Children are still measured by super with the original specs.
        setMeasuredDimension(mHW, mHW);
    }
    @Override
    public void requestLayout() {
        super.requestLayout();
    }
    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
    }
    @Override
    public void setHorizontalGravity(int horizontalGravity) {
        super.setHorizontalGravity(horizontalGravity);
    }
    @Override
    public void setIgnoreGravity(int viewId) {
        super.setIgnoreGravity(viewId);
    }
    @Override
    public void setVerticalGravity(int verticalGravity) {
        super.setVerticalGravity(verticalGravity);
    }
    @Override
    public boolean shouldDelayChildPressedState() {
        return super.shouldDelayChildPressedState();
    }
    
}
