package com.mivorio.dev798759.app1026934;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView measure(String constraints, int width, int height) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.constraints, constraints).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(),
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        drawable.setTargetDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(drawable);
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void keepsTheDrawablesAspectRatio() {
        // Width mode: the height follows the given width (2:1 drawable, 300 wide gives 150).
        AspectRatioImageView view = measure("width", 300, 1000);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());

        // Height mode: the width follows the given height.
        view = measure("height", 1000, 80);
        assertEquals(160, view.getMeasuredWidth());

        // Both: the drawable is scaled to fit inside the box.
        view = measure("width|height", 300, 300);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void staysWithinItsTargetParentAtTheDefaultRatios() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.constraints, "width")
            .addAttribute(R.attr.targetParentId, "@id/scrollview").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // A 200 px wide target parent, one level up, caps a 300 px width: the height follows 200.
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(R.id.scrollview);
        parent.setLayoutParams(new LinearLayout.LayoutParams(200, 400));
        LinearLayout inner = new LinearLayout(activity);
        parent.addView(inner);
        inner.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(100, view.getMeasuredHeight());
    }
}
