/*
 * Checks that DragNDropListView starts a drag only when the touch lands on a row's move_icon
 * handle, and that it reports the start and end rows to its DropListener. The test builds four
 * rows of fixed height and lays the list out at 400 by 800 px, so each row sits in a known y
 * range. It then feeds synthetic down, move and up events through touch() and reads the reported
 * rows from a small array.
 */
package com.zalrebex.wizzy.extended.dragndrop;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.wizzy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DragNDropListViewTest {

    @Test
    public void draggingRowByHandleDropsItAtTheRowUnderTheFinger() {
        final Context context = RuntimeEnvironment.getApplication();
        DragNDropListView list = new DragNDropListView(context);
        list.setAdapter(new ArrayAdapter<String>(context, 0, new ArrayList<String>(Arrays.asList("a", "b", "c", "d"))) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Each row is 100 px high: a 50 px handle on the left, then the name.
                LinearLayout row = new LinearLayout(context);
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                View handle = new View(context);
                handle.setId(R.id.move_icon);
                row.addView(handle, new LinearLayout.LayoutParams(50, 100));
                TextView name = new TextView(context);
                name.setText(getItem(position));
                row.addView(name, new LinearLayout.LayoutParams(0, 100, 1));
                return row;
            }
        });
        // Two-slot holder for from and to, because the anonymous listener can only write through
        // an effectively final reference; -1 in both slots means onDrop never ran.
        final int[] drop = {-1, -1};
        list.setDropListener(new DropListener() {
            @Override
            public void onDrop(int from, int to) {
                drop[0] = from;
                drop[1] = to;
            }
        });
        // Measure and layout must run before any touch so the rows exist as children; row n then
        // spans y = 100*n to 100*(n+1), for example row 0 at 0..100 and row 2 at 200..300.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 800);

        // Touching a row outside its handle starts no drag.
        touch(list, 200, 50, 250);
        assertEquals(-1, drop[0]);

        // x = 25 lies inside the 50 px handle, y = 50 is in row 0 and y = 250 is in row 2, so the
        // drop is expected to be reported as 0 to 2.
        touch(list, 25, 50, 250);
        assertEquals(0, drop[0]);
        assertEquals(2, drop[1]);
    }

    /**
     * Sends one whole gesture at a fixed x: down at fromY, a single move to toY, then up at toY,
     * with event times 0, 10 and 20 ms.
     */
    private static void touch(View list, float x, float fromY, float toY) {
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, fromY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, toY, 0));
    }
}
