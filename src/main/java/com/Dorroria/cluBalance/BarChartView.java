package com.Dorroria.cluBalance;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Draws bars with a pseudo-3D look: a front face, a slanted right side and a slanted top. Heights
 * are scaled against the largest value shown.
 */
public final class BarChartView extends View {

	final int backgroundColor = 0xff202020;
	final int gridColor = 0xffcccccc;
	final int labelColor = 0xffffffff;
	final int frontColor = 0xff80a080;
	final int sideColor = 0xff608060;
	final int topColor = 0xff709070;
	final int bottomLabelColor = 0xffffffff;
	final int middleLabelColor = 0xffffffff;
	final int highlightColor = 0xff00ff00;
	
	final int bottomMargin = 20;
	
	private int barWidth = 0;
	private int slotWidth = 0;
	private int slantX = 0;
	private int slantY = 0;
	private int textSize = 15;
	
	private int barCount = 1;
	private String[] bottomLabels;
	private String[] middleLabels;
	private String[] topLabels;
	private float[] values;
	
	/*Constructor*/
	public BarChartView(Context context, int maxBars) {
		super(context);
		// maxBars fixes the length of every label and value array, so setter indexes must lie in
		// 0..maxBars-1.
		this.barCount = maxBars;
		bottomLabels = new String[maxBars]; 
		middleLabels = new String[maxBars];
		topLabels = new String[maxBars];
		values = new float[maxBars];
		setFocusable(true);
        setFocusableInTouchMode(true);
	}
	
	/*Sets the value of the bar at the given index*/
	public final void setValue(int index, float value) {
		values[index] = value;
	}
	
	/*Sets the label drawn under the bar at the given index*/
	public final void setBottomLabel(int index, String label) {
		bottomLabels[index] = label;
	}
	
	/*Sets the label drawn just above the bar at the given index*/
	public final void setMiddleLabel(int index, String label) {
		middleLabels[index] = label;
	}
	
	/*Sets the highlighted label drawn above the middle label of the bar at the given index*/
	public final void setTopLabel(int index, String label) {
		topLabels[index] = label;
	}
	
/* 
 * This method draws one 3D bar at x with the given height in pixels, together with its labels.
 * */
	 
	private void drawColumn(Canvas canvas, int x, int height,  String bottomLabel, String middleLabel, String topLabel) {
		Paint whitePaint = new Paint();
		Paint frontPaint = new Paint();
		Paint sidePaint = new Paint();
		Paint topPaint = new Paint();
		whitePaint.
		setColor(0xffffffff);
		frontPaint.setColor(frontColor);
		sidePaint.setColor(sideColor);
		topPaint.setColor(topColor);
	
		int graphHeight = getHeight();

		int left = x;
		// The side face uses the last slantX pixels of barWidth. For example, barWidth 40 gives
		// slantX 10, a 30 pixel front face and a 10 pixel side.
		int right = x + barWidth - slantX;
		int bottom = graphHeight - bottomMargin;
		// The front face stops slantY short of the requested height so the top face fits. farTop
		// works out to bottom - height.
		int top = bottom - height + slantY;
		int farTop = bottom - slantY - height + slantY;
		int farRight = left + barWidth;
		int bottomForSlant = bottom - slantY;
		// This equals left + slantX, the point where the top face's back edge starts.
		int topForSlant = left + farRight - right;
			/* Fill the front, side and top faces */
		for (int i = left; i <= right; i++)	{
			canvas.drawLine(i, bottom, i, top, frontPaint);
		}
		for (int i = top; i < bottom; i++)	{
			// Each side line rises by slantY, so together they fill a parallelogram.
			canvas.drawLine(right, i, farRight, i - slantY, sidePaint);
		}
		for (int i = left; i < right; i++) {
			canvas.drawLine(i, top, i + slantX, farTop, topPaint);
		}
		/* Draw bar rectangle outline */
		canvas.drawLine(x, bottom, x, top, whitePaint);
		canvas.drawLine(right, bottom, right, top, whitePaint);
		canvas.drawLine(x, top, right, top, whitePaint);
		//Draw the rest of the column.
		canvas.drawLine(farRight, bottomForSlant, farRight, farTop, whitePaint);
		canvas.drawLine(right, bottom, farRight, bottomForSlant, whitePaint);
		canvas.drawLine(right, top, farRight, farTop, whitePaint);
		canvas.drawLine(x, top, topForSlant, farTop, whitePaint);
		canvas.drawLine(topForSlant, farTop, farRight, farTop, whitePaint);
		// Print labels
		if (bottomLabel != null)	{
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(bottomLabelColor);
			p.setStyle(Paint.Style.FILL);
			p.setTextAlign(Paint.Align.CENTER);
			p.setTextSize(18);
			// The baseline is 2 pixels above the view bottom, inside bottomMargin.
			canvas.drawText(bottomLabel, (x + farRight)/2, graphHeight - 2, p);
		}
		if (middleLabel != null) {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(middleLabelColor);
			p.setStyle(Paint.Style.FILL);
			p.setTextAlign(Paint.Align.CENTER);
			p.setTextSize(textSize);
			canvas.drawText(middleLabel, (x + farRight)/2, farTop - 2, p);
		} 
		if (topLabel != null)	 {
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setColor(highlightColor);
			p.setStyle(Paint.Style.FILL);
			p.setTextAlign(Paint.Align.CENTER);
			p.setTextSize(textSize);
			// Sits one text height above the middle label.
			canvas.drawText(topLabel, (x + farRight)/2, farTop - 3 - textSize, p);
		}
	}
	
/* 
 * onDraw should be called whenever the widget needs to be refreshed.It accepts canvas as value and 
 * create the bar graph with details
 * */
	
	protected final void onDraw(Canvas canvas) {
		Paint whitePaint = new Paint();		//Paint for the axis -- White
	    Paint fillPaint = new Paint();			//Paint for the grid only -- grey
		whitePaint.setColor(0xffffffff);
		fillPaint.setColor(gridColor);
		
		int width = getWidth();
		int height = getHeight();
			
		//Draw the background
		canvas.drawColor(backgroundColor);
		
		//reduce the number of bars until each slot is at least 25 pixels wide, keeping at least one
		int actualBars = barCount;
	    // For example, width 300 gives 290/bars >= 25, so at most 11 bars are shown.
	    while (actualBars > 1 && (width - 10)/actualBars < 25)
	    	actualBars--;
	    // Show the last bars and skip the first ones that don't fit.
	    int firstBar = barCount - actualBars;
	    slotWidth = (width - 10)/actualBars;	//left first border at 5 and right last border at width - 5
	    // This leaves a 5 pixel gap per slot. The slant is a quarter of the bar width.
	    barWidth = slotWidth - 5;
	    slantX = barWidth/4;
	    slantY = barWidth/4;
		
		// Get text size
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setStyle(Paint.Style.FILL);
		Rect r = new Rect();
		// Sets the font height for the bar
		textSize = 15;
		// The size is decremented before the first measurement, so 14 is the largest size tried.
		// It shrinks until "00.00" is narrower than a slot.
		do {
			textSize--;
			p.setTextSize(textSize);
			p.getTextBounds("00.00", 0, 5, r);
		} while (r.right >= slotWidth);

		// Calculate space available for bars
		int bottom = height-40;
		int top = 10;
		int barHeight = bottom - top;
		// Centres the slots; the remainder of the integer division is split between both sides.
		int left = (width - (actualBars * slotWidth))/2;
		
		/* Draw background and axis*/
		
		// Slanted base line
		for (int i = 5; i < width-5-slantX; i++)	{
			// Fills the grey slanted floor under the bars.
			canvas.drawLine(i, height - bottomMargin, i + slantX, height - bottomMargin - slantY, fillPaint);
		}
		// Draw Axis
		canvas.drawLine(5, height - bottomMargin, width - 5 - slantX, height - bottomMargin, whitePaint);
		canvas.drawLine(width - 5 - slantX, height - bottomMargin, width - 5, height - bottomMargin - slantY, whitePaint);
		
		// Starting at 0 means only positive values can raise the maximum. If none is positive, the
		// division below is never reached.
		float maxValue = 0;
		for (int i = 0; i < actualBars; i++) {
			if (values[i + firstBar] > maxValue)
				maxValue = values[i + firstBar];
		}
		for (int i = 0; i < actualBars; i++) {
			// Bars without a positive value get the minimum height
			int value = slantY + 5;
			if (values[i + firstBar] > 0)
				value = (int) ((barHeight - value) * values[i + firstBar]/maxValue + value);
			drawColumn(canvas, left + i * (slotWidth),  value, bottomLabels[i + firstBar], middleLabels[i + firstBar], topLabels[i + firstBar]);		
		}
	}
	
	
	
}
