/*
 * Checks that DetachingRecyclerView releases its adapter when removed from the window. The list
 * gets a layout manager and a one-item adapter, is attached to an activity's content view, and is
 * then removed again.
 */
package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {

    @Test
    public void detachingDropsTheAdapter() {
        // setup runs the activity to resumed, so its content view is attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // The empty anonymous subclass is needed because RecyclerView.ViewHolder is
                // abstract.
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Adding the list to the content view attaches it; the adapter is still set at this point.
        content.addView(list);
        assertNotNull(list.getAdapter());

        // Removal detaches the list, and that is when the adapter must be dropped.
        content.removeView(list);
        assertNull(list.getAdapter());
    }
}
