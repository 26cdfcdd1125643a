package cz.alrino.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class ImageUtils {

	/**
	 * A width x height bitmap with the source scaled to fit inside it, aspect ratio kept, centred
	 * on a transparent background.
	 */
	public static Bitmap resizeBitmapKeepAspectRationAndCenterInside(Bitmap src, int width, int height) {
		final float scale = Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
		final float w = src.getWidth() * scale;
		final float h = src.getHeight() * scale;
		final float left = (width - w) / 2;
		final float top = (height - h) / 2;
		final Bitmap ret = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(ret).drawBitmap(src, null, new RectF(left, top, left + w, top + h), new Paint(Paint.FILTER_BITMAP_FLAG));
		return ret;
	}
}
