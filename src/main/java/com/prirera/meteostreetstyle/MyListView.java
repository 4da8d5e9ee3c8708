/*
 * A ListView that sets its own height on draw whenever its item count changes: the first row's
 * height times the count, plus 1 dp per item. Example: rows of 100 px, 3 items and a density of 2
 * give 300 + 6 = 306 px.
 */
package com.prirera.meteostreetstyle;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

public class MyListView extends ListView {

    Helper helper;
    private ViewGroup.LayoutParams params;
    /**
     * Item count at the last resize; comparing against it keeps the layout from being reset on
     * every draw.
     */
    private int old_count = 0;

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        helper = new Helper(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getCount() != old_count) {
            old_count = getCount();
            params = getLayoutParams();
            // With no items the row height is taken as 0, so the height shrinks to 0 plus 0 dp.
            params.height =  (int)((old_count>0?getChildAt(0).getHeight():0) * getCount() + helper.convertDpToPixel(getCount()));
            setLayoutParams(params);
        }
        super.onDraw(canvas);
    }
}
