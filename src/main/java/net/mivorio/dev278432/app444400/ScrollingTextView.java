/*
 * Text view that always reports itself focused and ignores loss of focus, so focus-dependent
 * behaviour such as a marquee keeps running.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

public class ScrollingTextView extends android.widget.TextView
{
	public ScrollingTextView(final Context context)
	{
		super(context);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Reporting focus unconditionally keeps a marquee scrolling without real input focus.
	 */
	@Override 
	public boolean isFocused() {
		return true; 
	}
	
	@Override 
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) { 
	    // Only focus gains are forwarded, so losing focus never reaches TextView.
	    if (focused){
		    super.onFocusChanged(focused, direction, previouslyFocusedRect); 
	    }
	} 
	
	@Override 
	public void onWindowFocusChanged(boolean focused) {
		// Window focus loss is dropped the same way.
		if (focused){
	        super.onWindowFocusChanged(focused); 
	    }
	} 
}
