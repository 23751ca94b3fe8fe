package com.example.readingpack_fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

/**
 * (this) Customized web view object which implements onBottomReached events. 
 */
public class CustomizedWebView extends WebView {
	
			
	/**
	 * Bottom reached listener for the above web view.
	 */
	public interface OnBottomReachedListener {
		public void onBottomReached(View wV);
		public void onBottomLeft(View wV);
	}
	private int lastPrecentageReached;
	public OnBottomReachedListener mOnBottomReachedListener = null;

	private boolean reachedEndOfArticle;
	private int endTolerance;
	private int startTolerance;
	/**
	 * The XML constructor leaves lastPrecentageReached at the field default of 0 as well.
	 */
	public CustomizedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomizedWebView(Context context) {
		super(context);
		lastPrecentageReached = 0;
	}
	
	// Tolerances are scroll percentages; outside [postionToNotifyTo, postionToNotifyFrom] counts as reached.
	public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener, int postionToNotifyFrom, int postionToNotifyTo) 
	{
	    this.mOnBottomReachedListener = onBottomReachedListener;	   
	    this.endTolerance = postionToNotifyFrom;
	    this.startTolerance = postionToNotifyTo;

	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl,
			int oldt) {
				
		
		if(this.mOnBottomReachedListener != null)
		{
			// scrollable height: content height scaled to the current zoom, minus the view height.
			int diff = (int) (this.getContentHeight() * this.getScale() - this.getHeight());

			// t is the vertical offset. Example: t = 500 with diff = 2000 gives 25.
			int prec = (int)((float)t / diff * 100.0);
			// Listeners fire only when the whole percentage changes, not on every pixel scrolled.
			if(prec != lastPrecentageReached)
			{
				Log.d("SCROLL", "prec = " + String.valueOf(prec));
	
				if(prec < lastPrecentageReached)
				{	
					Log.d("SCROLL", "Scrolling up!");
				}
				else
				{
					Log.d("SCROLL", "Scrolling down!");
				}
				// Outside the [startTolerance, endTolerance] band counts as reached; the flag
				// makes onBottomLeft fire once on re-entering the band.
				if(prec > endTolerance || prec < startTolerance)
				{
					reachedEndOfArticle = true;
					mOnBottomReachedListener.onBottomReached(this);
				}
				else if(reachedEndOfArticle)
				{
					reachedEndOfArticle = false;
					mOnBottomReachedListener.onBottomLeft(this);
				}
				Log.d("LAST", String.valueOf(lastPrecentageReached));
				lastPrecentageReached = prec;
			}
		}
		
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	public boolean isEndOfArticle() {
		return reachedEndOfArticle;
	}	

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }
}
