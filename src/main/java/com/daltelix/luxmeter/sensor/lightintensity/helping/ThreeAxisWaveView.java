/*
 * Plots a rolling graph of three channels. setData stores each x, y, z sample in a ThreeDataBuf
 * ring buffer and calls invalidate; onDraw then redraws the background and axes and walks the
 * buffer from oldest to newest through SimpleDraw. Both methods lock on the same buffer, so a
 * sample is never stored during a redraw. onSizeChanged creates the buffer and sets the scale, so
 * setData ignores samples until it has run.
 */
package com.daltelix.luxmeter.sensor.lightintensity.helping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.daltelix.luxmeter.sensor.lightintensity.R;

public class ThreeAxisWaveView extends View{

	private Context mContext;
	private ThreeDataBuf dataBuf;
	
	private int n;
	
	public float baseLine = 0.0f;// top:0
									// bottom:screen height
	
	private Paint mPaintX;
	private Paint mPaintY;
	private Paint mPaintZ;
	private Paint mPaintMark;
	
	private Bitmap bgBmp = null;
	private Paint mPaintBg = null;
	private Paint mPaintBack;

	private float viewWidth;
	private float viewHeight;
	/**
	 * Half the plot height maps to this magnitude. setData only ever raises it, and each redraw
	 * rescales every buffered point.
	 */
	private int maxAcce = 30;
	// save last x y z
	private float[] oldX_Y = new float[6];
	private float rateY;
	// horizontal pixels between two samples
	private float rateX = 5.f;

	private Boolean xLine = true;
	private Boolean yLine = true;
	private Boolean zLine = true;
	
	public ThreeAxisWaveView(Context context) {
		super(context);
		this.mContext = context;

		mPaintX = new Paint();
		mPaintX.setColor(Color.BLUE);
		mPaintX.setStrokeWidth(2);
		mPaintX.setAntiAlias(true);

		//redraw y axis
		mPaintY = new Paint();
		mPaintY.setColor(Color.RED);
		mPaintY.setStrokeWidth(2);
		mPaintY.setAntiAlias(true);

		//redraw z axis
		mPaintZ = new Paint();
		mPaintZ.setColor(Color.GREEN);
		mPaintZ.setStrokeWidth(2);
		mPaintZ.setAntiAlias(true);

		mPaintBack = new Paint();
		mPaintBack.setColor(Color.WHITE);
		mPaintBack.setStrokeWidth(2);
		mPaintBack.setTextSize(20);
		mPaintBack.setAntiAlias(true);

		mPaintMark = new Paint();
		mPaintMark.setColor(Color.WHITE);
		mPaintMark.setStrokeWidth(2);
		mPaintMark.setAntiAlias(true);
		
		bgBmp = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.background_threewave);
		
		mPaintBg = new Paint();
		mPaintBg.setAntiAlias(true);
	}
	/**
	 * The sample's position n sets its x to 40 plus n times rateX. Index 0 only seeds the previous
	 * points, and each later index draws one segment per visible channel. With baseLine 300 and
	 * rateY 10, a value of 15 lands at y 150, which is above centre because canvas y grows
	 * downward.
	 */
	void SimpleDraw(Canvas canvas, float[] newdata, int n) {
		float newx = 0.0f;
		float newy = 0.0f;
		if (n == 0) {
			// The loop steps by two because of the extra i++, so i/2 turns pairs 0, 2 and 4 into
			// channels 0, 1 and 2.
			for (int i = 0; i < oldX_Y.length; i++) {
				oldX_Y[i] = 40f;
				oldX_Y[i + 1] = baseLine - newdata[i / 2] * rateY;
				i++;
			}
		}else {
			
			newx = 40f + n * rateX;
			
			{
				newy = baseLine - newdata[0] * rateY;
				if (xLine) {
					canvas.drawLine(oldX_Y[0], oldX_Y[1], newx, newy, mPaintX);
				}
				oldX_Y[0] = newx;
				oldX_Y[1] = newy;
			}
			{// yline
				newy = baseLine - newdata[1] * rateY;
				if (yLine) {
					canvas.drawLine(oldX_Y[2], oldX_Y[3], newx, newy, mPaintY);
				}
				oldX_Y[2] = newx;
				oldX_Y[3] = newy;
			}

			{// zline
				newy = baseLine - newdata[2] * rateY;
				if (zLine) {
					canvas.drawLine(oldX_Y[4], oldX_Y[5], newx, newy, mPaintZ);
				}

				oldX_Y[4] = newx;
				oldX_Y[5] = newy;
			}
			
		}
	}
	//set x line or invisible
	public void setXLine(boolean line){
		this.xLine = line;
	}
	//set y line or invisible
	public void setYLine(boolean line){
		this.yLine = line;
	}
	//set z line or invisible
	public void setZLine(boolean line){
		this.zLine = line;
	}
	public void destroy() {
		if (bgBmp != null && !bgBmp.isRecycled()) {
			bgBmp.recycle();
		}
	}
	//onDraw is called in the UI thread.If the code is time-consuming, UI not respond => ANR
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// drawbuf is a critical section. don't modify it when redrawing the map
		synchronized (dataBuf) {
			// background bitmap
			canvas.drawBitmap(bgBmp, 0.0f, 0.0f, mPaintBg);
			
			canvas.drawLine(40, 3, 40, viewHeight, mPaintBack);// the y axis
			canvas.drawLine(40, viewHeight * 0.5f, viewWidth, viewHeight * 0.5f,
					mPaintBack);// the x axis
			canvas.drawText("0", 10, viewHeight * 0.5f, mPaintBack);
			canvas.drawText(maxAcce + "", 10, 20, mPaintBack);
			canvas.drawText("-" + maxAcce, 5, viewHeight - 10, mPaintBack);
			for (int i = 0; i < dataBuf.getLength() && dataBuf != null; i++) {
				SimpleDraw(canvas, dataBuf.getData(i), i);
			}
		}
		
	}
	//the view initialized
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		baseLine = viewHeight * 0.5f;
		// A ring of n slots holds n-1 samples. For width 1080, n is 208 plus 2, or 210, so the
		// last of 209 samples sits at x 40 plus 208 times 5, which is 1080.
		n = (int) ((viewWidth - 40f) / rateX) + 2;
		// Each size change replaces the buffer and drops earlier samples.
		dataBuf = new ThreeDataBuf(n);
		rateY = (float) (viewHeight * 0.5) / maxAcce;
		bgBmp = Bitmap.createScaledBitmap(bgBmp, w, h, true);
	}
	
	// add a new x y z sample
	public void setData(float[] data) {
        if(dataBuf != null){
        	synchronized (dataBuf) {
        		dataBuf.setData(data);
        		//change the maxAcce ratio
        		if (Math.abs(data[0]) > maxAcce) {
        			maxAcce = (int) Math.abs(data[0]) + 1;
        			rateY = (float) (viewHeight * 0.5) / maxAcce;
        		}
        		
        		if (Math.abs(data[1]) > maxAcce) {
        			maxAcce = (int) Math.abs(data[1]) + 1;
        			rateY = (float) (viewHeight * 0.5) / maxAcce;
        		}
        		
        		if (Math.abs(data[2]) > maxAcce) {
        			maxAcce = (int) Math.abs(data[2]) + 1;
        			rateY = (float) (viewHeight * 0.5) / maxAcce;
        		}
        		
        		// Schedules onDraw on the UI thread.
        		invalidate();
        	}
        }
	}
}
