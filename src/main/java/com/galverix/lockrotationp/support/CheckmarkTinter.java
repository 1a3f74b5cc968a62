/*
 * Paints a colour onto a view. For an ImageView it builds a filled, stroked shape, optionally with
 * a centred checkmark whose colour is picked by brightness. For a TextView it sets the text
 * colour.
 */
package com.galverix.lockrotationp.support;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galverix.lockrotationp.R;
import com.galverix.lockrotationp.views.ColorShape;

public class CheckmarkTinter {

	/**
	 * Views that are neither an ImageView nor a TextView are left unchanged.
	 */
	public static void tintView(View view, int color, boolean drawCheckmark, ColorShape shape) {

		if (view instanceof ImageView) {

			ImageView imageView = (ImageView) view;
			Resources resources = imageView.getContext().getResources();
			Drawable imageDrawable = imageView.getDrawable();

			GradientDrawable gradientDrawable;

			// An existing GradientDrawable is recoloured in place, and shape is then ignored.
			// Otherwise a new drawable is made: SQUARE gives a rectangle and any other value gives
			// an oval.
			if (imageDrawable instanceof GradientDrawable) {
				gradientDrawable = (GradientDrawable) imageDrawable;
			} else {
				gradientDrawable = new GradientDrawable();
				gradientDrawable.setShape(shape == ColorShape.SQUARE ? GradientDrawable.RECTANGLE : GradientDrawable.OVAL);
			}

			// Stroke is the fill colour darkened to 75%
			int secondaryColor = Color.rgb(Color.red(color) * 192 / 256, Color.green(color) * 192 / 256, Color.blue(color) * 192 / 256);
			gradientDrawable.setColor(color);

			// The 2dp stroke width is converted to pixels and truncated, giving 6 px at density
			// 3.0. A fill of (200, 100, 40) gets the stroke (150, 75, 30) computed above.
			gradientDrawable.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0f, resources.getDisplayMetrics()), secondaryColor);

			Drawable checkmark;
			if (drawCheckmark) {
				// The cast requires these resources to be bitmaps. The white mark is used on dark
				// fills and the black one on light fills.
				BitmapDrawable bitmapDrawable = (BitmapDrawable) resources.getDrawable(isDarkColor(color) ? R.drawable.checkmark_white : R.drawable.checkmark_black);
				bitmapDrawable.setGravity(Gravity.CENTER);
				// Layer order draws the checkmark above the coloured shape.
				checkmark = new LayerDrawable(new Drawable[]{gradientDrawable, bitmapDrawable});
			} else {
				checkmark = gradientDrawable;
			}
			imageView.setImageDrawable(checkmark);

		} else if (view instanceof TextView) {

			TextView textView = (TextView) view;
			textView.setTextColor(color);

		}

	}

	/**
	 * Weighted brightness using weights 30, 59 and 11, which sum to 100, with integer division.
	 * Pure red (255,0,0) gives 7650/100 = 76, which is at most 150, so it counts as dark. White
	 * gives 255 and counts as light.
	 */
	private static boolean isDarkColor(int color) {
		return (Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11) / 100 <= 150;
	}
}
