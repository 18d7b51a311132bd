package com.velvino.lgumonaltumahina;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	/**
	 * The span count set by the owner; the calculated count starts from it each time.
	 */
	protected int spanCount;
	
	/**
	 * Reference to RecyclerView.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

	public
	ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
		
	}

	
	/**
	 * Recalculates span count based on recyclerView width.
	 */
	
	protected final int
	calculateSpanCount(int spanCount)
	{
		// Get recyclerView, return default span count if null. 
		final RecyclerView rv = recyclerViewRef.get();
		// With no attached view, for example after detach clears the reference, the given count is
		// returned unchanged.
		if(rv == null)
		{
			return spanCount;			
		}
		
		// If we don't know how wide it is, add a view tree observer to find out.
		
		int newSpanCount;
		// Width 0 means the view has not been laid out yet. A one-shot listener recomputes after
		// layout, and each such call adds another listener.
		if(rv.getWidth() == 0)
		{
			rv.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(rv));
			return spanCount;
		}
		
		// Check if tablet.
		Context context = rv.getContext();
		if(ScreenUtils.isTablet(context))
		{
			final int recyclerViewWidth = rv.getWidth();
			// Example: width 1200, reference 800, span 2 gives a target of 400. Span 2 makes 600
			// (off by 200), 3 makes 400 (off by 0), 4 makes 300 (off by 100), so the loop stops
			// and 3 is chosen.
			final int desiredColWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
			
			// Find the span count whose column width is closest to desiredColWidth.
			int bestSc = Integer.MAX_VALUE;
			int bestDist = Integer.MAX_VALUE;
			int dist = 0;
			// Tries spanCount to spanCount+8 and stops once the distance grows. Equal distances
			// keep the earlier, smaller count.
			for(int i=0; i<9; i++)
			{
				final int currentSc = (spanCount + i);
				final int currentCw = recyclerViewWidth / currentSc;
				dist = Math.abs(currentCw - desiredColWidth);
				
				if(dist < bestDist)
				{
					bestSc = currentSc;
					bestDist = dist;
				}
				else if(dist > bestDist)
				{
					break;
				}
			}
			
			newSpanCount = bestSc;
			
		}
		else
		{
			newSpanCount = spanCount;
		}
		return newSpanCount;
	}

	@Override
	public void
	onAttachedToWindow(RecyclerView rv)
	{
		super.onAttachedToWindow(rv);

		// Held weakly so this manager does not keep a detached view alive.
		this.recyclerViewRef = new WeakReference<RecyclerView>(rv);
		super.setSpanCount(this.calculateSpanCount(spanCount));
	}

	@Override
	public void
	onDetachedFromWindow(RecyclerView rv, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(rv, recycler);

		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void
	setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);

		this.spanCount = spanCount;
	}


	protected final class
	ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		/**
		 * The recycler view to observe.
		 */
		private RecyclerView recyclerView;

		/**
		 * Public constructor.
		 * @param recyclerView The recyclerView to observe.
		 */
		public
		ColumnLayoutListener(RecyclerView recyclerView)
		{			
			this.recyclerView = recyclerView;
		}

		@Override
		public final void
		onGlobalLayout()
		{
			// Remove listener.
			final RecyclerView view = this.recyclerView;
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				// removeOnGlobalLayoutListener exists only from API 16. Older versions need this
				// name.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}

			// Set span count. 
			// The listener is removed first, so the layout pass this may trigger does not call it
			// again.
			ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));

		}
	}
}
