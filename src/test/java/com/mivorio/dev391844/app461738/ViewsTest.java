/*
 * Robolectric tests for two custom views: AspectRatioImageView, which sizes itself from its
 * drawable under a cap tied to an ancestor found by id, and DetachingRecyclerView, which drops its
 * adapter once detached. A plain activity built per test instance supplies the context and window.
 */
package com.mivorio.dev391844.app461738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void aspectRatioImageViewFitsItsDrawableUnderTheAncestorCap() {
        // The ancestor has a fixed 400 by 600 layout and the list id that the view's parentId
        // attribute names.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.list);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 600));
        // The view may adjust both width and height, and names its ancestor and a width ratio of
        // 0.5.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentId, "@android:id/list")
                .build());
        ancestor.addView(view);
        // The drawable is 200 by 100, a 2:1 shape the measured sizes must keep.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        int atMost300 = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);

        view.measure(atMost300, atMost300);
        // With the ancestor found, the width comes out 200, which is 0.5 times the ancestor's 400,
        // and the height 100 keeps the 2:1 shape.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // Once the ancestor's id no longer matches parentId, the 200 cap no longer holds: the
        // width reaches the 300 spec limit and the height follows at 150.
        ancestor.setId(7);
        activity.setContentView(ancestor);
        view.measure(atMost300, atMost300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        activity.setContentView(list);
        assertNotNull(list.getAdapter());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
