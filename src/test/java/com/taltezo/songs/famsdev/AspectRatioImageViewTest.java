/*
 * Measures AspectRatioImageView around a 400x200 bitmap, so every expected size follows from its
 * 2:1 ratio. The measure helper builds the view from an attribute set, gives it an exact width and
 * an at-most height, and returns it measured. The first test varies fitFlags alone. The second
 * places the view under a parent named by parentId with a widthRatio share, then moves it to the
 * window root.
 */
package com.taltezo.songs.famsdev;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * A set-up Activity supplies the context and resources, and in the second test it also serves
     * as the window root.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView measure(AttributeSet attrs, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // The 400x200 image fixes the ratio at 2:1, so each expected size below is a halving or a
        // doubling.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        // Width is EXACTLY the given size and height only AT_MOST, so any height under the limit
        // can only come from the image ratio.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void fitsWidthHeightOrBothAtTheImageRatio() {
        // Fitting width keeps the 300 and scales the height by 200/400: 300 × 0.5 = 150, well
        // under the 1000 allowed.
        AspectRatioImageView width = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fitFlags, "width").build(), 300, 1000);
        assertEquals(150, width.getMeasuredHeight());

        // Fitting height keeps the 100 and widens by 400/200 to 200, which goes past the exact 100
        // the width spec gave.
        AspectRatioImageView height = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fitFlags, "height").build(), 100, 100);
        assertEquals(200, height.getMeasuredWidth());

        // With both flags, a width of 300 would need a height of 150, more than the 100 allowed,
        // so height binds at 100 and width becomes 100 × 2 = 200.
        AspectRatioImageView both = measure(Robolectric.buildAttributeSet().addAttribute(R.attr.fitFlags, "width|height").build(), 300, 100);
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void keepsWithinItsShareOfTheNamedParent() {
        FrameLayout parent = new FrameLayout(activity);
        // The parent carries the id that parentId names and a 200-wide layout width, which the
        // view's share is taken from.
        parent.setId(R.id.contentAdLayout);
        parent.setLayoutParams(new FrameLayout.LayoutParams(200, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitFlags, "width").addAttribute(R.attr.parentId, "@id/contentAdLayout")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)));
        parent.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // Half of the parent's 200 width is 100, and 100 at 2:1 gives a height of 50, although the
        // spec itself allows 300 wide.
        assertEquals(50, view.getMeasuredHeight());

        // with no ancestor of that id, the walk ends at the window's root and the spec stands
        parent.removeView(view);
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // Only the spec's 300 is left to fit, giving 150 as in the width-only case.
        assertEquals(150, view.getMeasuredHeight());
    }
}
