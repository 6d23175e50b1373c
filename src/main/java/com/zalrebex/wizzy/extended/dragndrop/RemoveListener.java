package com.zalrebex.wizzy.extended.dragndrop;

/**
 * Set on a DragNDropListView by screens that allow removing rows; the list offers no gesture to
 * remove one, so it asks nothing of it.
 */
public interface RemoveListener {
}
