/*
 * Checks that DragListener, on ACTION_DROP over a row, moves the dragged DragItem to the target
 * item's position in the shared list. The event's local state carries the dragged item, which is
 * the first one, and the listener is built for the third. The result is read back from the same
 * list that the adapter shows.
 */
package com.zalrebex.wizzy.extended.dragview;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.DragEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DragListenerTest {

    @Test
    public void dropMovesDraggedPackageToTargetRow() {
        Context context = RuntimeEnvironment.getApplication();
        List<DragItem> items = new ArrayList<DragItem>();
        for (int id = 1; id <= 4; id++) {
            // Ids run from 1 to 4, and only id 2 gets false as the last argument, so the flags
            // reveal whether each one stays with its item after the move.
            items.add(new DragItem(id, null, "pack " + id, id != 2));
        }
        ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<DragItem>(context, android.R.layout.simple_list_item_1, items));
        list.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 200, 2000);

        View thirdRow = list.getChildAt(2);
        // Only the action and the local state, the first item, are filled in; every coordinate and
        // all other data are zero or null.
        DragEvent drop = DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, items.get(0), null, null, null, null, false);
        new DragListener(items.get(2)).onDrag(thirdRow, drop);

        // Taking item 1 out of index 0 and putting it at the target's index 2 moves items 2 and 3
        // up by one place, which gives 2 3 1 4.
        assertEquals("2 3 1 4", ids(items));
        // The shown flag travels with its package.
        assertEquals(false, items.get(0).isChecked());
        assertEquals(true, items.get(2).isChecked());
    }

    /**
     * Joins the ids with single spaces; the separator is skipped while the builder is still empty,
     * so the result has no leading space.
     */
    private static String ids(List<DragItem> items) {
        StringBuilder sb = new StringBuilder();
        for (DragItem item : items) {
            sb.append(sb.length() == 0 ? "" : " ").append(item.getId());
        }
        return sb.toString();
    }
}
