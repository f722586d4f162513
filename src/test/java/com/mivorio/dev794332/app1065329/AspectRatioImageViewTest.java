/*
 * Checks how AspectRatioImageView derives one side of its measured size from the other, using the
 * drawable's 2:1 ratio. The adjust, parentId and widthRatio attributes are built through
 * Robolectric. measure returns "WxH", so one assert compares both sides. The tests cover each
 * adjust flag, an ancestor found by parentId whose width times widthRatio caps the width used for
 * the ratio, and an id that no ancestor carries.
 */
package com.mivorio.dev794332.app1065329;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/** AspectRatioImageView sized from its layout attributes, with a 200x100 image. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * An UNSPECIFIED spec leaves that side free for the view to derive.
	 */
	private static final int UNSPECIFIED = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

	private static AspectRatioImageView view(AttributeSetBuilder attributes) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes.build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		return view;
	}

	private static String measure(AspectRatioImageView view, int widthSpec, int heightSpec) {
		view.measure(widthSpec, heightSpec);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	@Test
	public void eachAdjustFlagSizesTheImageByItsRatio() {
		// heightToWidth: an exact width of 300 gives a height of 300 × 100 / 200 = 150.
		assertEquals("300x150", measure(view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "heightToWidth")), exactly(300), UNSPECIFIED));
		// widthToHeight: an exact height of 50 gives a width of 50 × 200 / 100 = 100.
		assertEquals("100x50", measure(view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "widthToHeight")), UNSPECIFIED, exactly(50)));
		// With both flags and both sides exact at 400 by 300, the width is kept and the height
		// becomes 400 / 2 = 200.
		assertEquals("400x200", measure(view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "heightToWidth|widthToHeight")), exactly(400), exactly(300)));
	}

	@Test
	public void aNamedAncestorTimesTheWidthRatioCapsTheAvailableWidth() {
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "heightToWidth")
				.addAttribute(R.attr.parentId, "@android:id/content")
				.addAttribute(R.attr.widthRatio, "0.5"));
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		ancestor.setId(android.R.id.content);
		// The ancestor's 1000-pixel width is given only through its layout params; no measure pass
		// runs on it in this test.
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 800));
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// The view sits two levels below the ancestor, so the search has to pass its direct
		// parent, which has no id.
		ancestor.addView(parent);
		parent.addView(view);
		// 1000 * 0.5 caps the 720 wide spec at 500 for the ratio: the height is 250.
		assertEquals("720x250", measure(view, exactly(720), UNSPECIFIED));
	}

	/** On a screen whose views carry no such id, the search ends at the window and the spec stands. */
	@Test
	public void anAncestorIdThatNoAncestorCarriesLeavesTheSpec() {
		AspectRatioImageView view = view(Robolectric.buildAttributeSet()
				.addAttribute(R.attr.adjust, "heightToWidth")
				.addAttribute(R.attr.parentId, "@android:id/button1")
				.addAttribute(R.attr.widthRatio, "0.5"));
		// setup() takes the activity to a visible window, so the view gets a full hierarchy up to
		// the decor.
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) screen.findViewById(android.R.id.content)).addView(view);
		// With no cap, a width of 720 gives a height of 360.
		assertEquals("720x360", measure(view, exactly(720), UNSPECIFIED));
	}
}
