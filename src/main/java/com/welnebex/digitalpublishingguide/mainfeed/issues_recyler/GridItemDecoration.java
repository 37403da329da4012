package com.welnebex.digitalpublishingguide.mainfeed.issues_recyler;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds padding around grid cells, varying top and bottom by span index and adding right padding on
 * the final row.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private int padding;
    private int maxSpan;

    public GridItemDecoration(Context context, int paddingRes, int spanCount) {
        // The argument is a dimension resource id, converted to pixels here and truncated to int.
        this.padding = (int)context.getResources().getDimension(paddingRes);
        maxSpan = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Assumes a GridLayoutManager; other layout params throw ClassCastException.
        int spanIndex = ((GridLayoutManager.LayoutParams) view.getLayoutParams()).getSpanIndex();
        int itemCount = parent.getAdapter().getItemCount();
        int position = parent.getChildAdapterPosition(view);

        if(spanIndex == 0)
        {
            //First in row
            outRect.top = padding;
            outRect.left = padding;
            // Integer division: padding 16 with 3 spans gives 5. maxSpan must not be 0.
            outRect.bottom = (padding / maxSpan);

            if(isLastColumn(itemCount, position)) //Last column?
                outRect.right = padding; //Then also add the right
        }
        else if(spanIndex == maxSpan -1)
        {
            //Last in row
            outRect.top = padding / maxSpan;
            outRect.left = padding;
            outRect.bottom = padding;

            if(isLastColumn(itemCount, position)) //Last column?
                outRect.right = padding; //Then also add the right
        }
        else
        {
            //Center items
            outRect.top = padding / maxSpan;
            outRect.left = padding;
            outRect.bottom = (padding / maxSpan);
            if(isLastColumn(itemCount, position)) {
                outRect.right = padding; // Add the right for last column
            }
        }
    }

    //Helper method to see if the item is in the last column
    private boolean isLastColumn(int itemCount, int position) {
        // True only for the final row. With 7 items and 3 spans, 7 % 3 = 1, so only position 6
        // passes. With 6 items, a full row counts, so positions 3 to 5 pass.
        int itemsInLastRow = itemCount % maxSpan;

        //Is this item within the last column items?
        if((position + 1) >
                (itemCount - (itemsInLastRow == 0 ? maxSpan : itemsInLastRow)))
            return true;

        return false;
    }
}
