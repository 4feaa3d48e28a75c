/*
 * RecyclerView that lets go of its adapter each time it leaves a window, so after reattaching it
 * shows nothing until an adapter is set again.
 */
package net.mivorio.dev278432.app444400;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(final Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(final Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(final Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// The base detach runs first; passing true makes swapAdapter remove and recycle the
		// current item views.
		super.onDetachedFromWindow();
		// clear the adapter once the view is detached
		swapAdapter(null, true);
	}
}
