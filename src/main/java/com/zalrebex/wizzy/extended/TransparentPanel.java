/*
 * A LinearLayout that paints a rounded, partly transparent gray rectangle the size of the view
 * behind its children. The fill paint can be swapped through setInnerPaint.
 */
package com.zalrebex.wizzy.extended;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TransparentPanel extends LinearLayout {
    private Paint innerPaint, borderPaint;

    public TransparentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public TransparentPanel(Context context) {
		super(context);
		init();
	}
    
    private void init() {
    	innerPaint = new Paint();
    	// Alpha 120 of 255 with equal RGB values gives a see-through mid gray.
    	innerPaint.setARGB(120, 120, 120, 120);
    	
        innerPaint.setAntiAlias(true);
    }

    @Override 
    protected void dispatchDraw(Canvas canvas) {
        RectF drawRect = new RectF();
        drawRect.set(0,0,getMeasuredWidth(),getMeasuredHeight());

        // Drawn before super.dispatchDraw so the children appear on top of the fill. The corner
        // radius is 5 px on both axes.
        canvas.drawRoundRect(drawRect, 5, 5, innerPaint);

        super.dispatchDraw(canvas);
    }
    
    public void setBorderPaint(Paint borderPaint) {
		this.borderPaint = borderPaint;
	}

	/**
	 * The new paint is used from the next draw onward.
	 */
	public void setInnerPaint(Paint innerPaint) {
		this.innerPaint = innerPaint;
	}


}
