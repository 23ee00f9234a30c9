/*
 * Draws a bitmap clipped to an oval by filling the oval with a Paint whose shader samples the
 * bitmap. Whenever the bounds change, the shader's matrix is reset to stretch the whole bitmap
 * over them, so draw() only has to paint the oval. The intrinsic size is the bitmap's own size.
 */
package aspn.mobile.dpmshellcom.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * 비트맵을 둥근 프로필 사진으로 그린다.
 */
public class RoundedAvatarDrawable extends Drawable {
	private final Bitmap mBitmap;
	private final BitmapShader mShader;
	private final Paint mPaint;
	private final RectF mRect = new RectF();

	public RoundedAvatarDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
		mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setShader(mShader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		mRect.set(bounds);
		Matrix matrix = new Matrix();
		// FILL scales width and height separately, so a non-square bitmap in square bounds is
		// stretched rather than cropped.
		matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mRect, Matrix.ScaleToFit.FILL);
		mShader.setLocalMatrix(matrix);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawOval(mRect, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		// TRANSLUCENT because the corners outside the oval are left unpainted.
		return PixelFormat.TRANSLUCENT;
	}
}
