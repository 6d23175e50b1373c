package com.zalrebex.wizzy.text;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.zalrebex.wizzy.R;

import java.util.Locale;

/**
 * Sizes, bitmaps and small text checks used by the screens.
 */
public final class BitmapUtils {

	/** Size of avatars and icons in notifications and lists. */
	private static final int ICON_DP = 40;

	private BitmapUtils() {
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/** Width and height of the part of the display the app can use (without system bars). */
	public static int[] getScreenSize(Context context) {
		Point size = new Point();
		display(context).getSize(size);
		return new int[] { size.x, size.y };
	}

	/** Width and height of the whole display. */
	public static int[] getRealScreenSize(Context context) {
		Point size = new Point();
		display(context).getRealSize(size);
		return new int[] { size.x, size.y };
	}

	private static Display display(Context context) {
		return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	}

	/** Milliseconds to whole seconds, rounded to the nearest. */
	public static long toSeconds(long millis) {
		return (millis + 500) / 1000;
	}

	/** A blurred copy: a box blur of the given radius, run twice, on a quarter-size copy. */
	public static Bitmap blur(Bitmap source, int radius) {
		int w = Math.max(1, source.getWidth() / 4);
		int h = Math.max(1, source.getHeight() / 4);
		Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 2; pass++) {
			pixels = boxBlur(pixels, w, h, radius, true);
			pixels = boxBlur(pixels, w, h, radius, false);
		}
		Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		out.setPixels(pixels, 0, w, 0, 0, w, h);
		return Bitmap.createScaledBitmap(out, source.getWidth(), source.getHeight(), true);
	}

	private static int[] boxBlur(int[] in, int w, int h, int r, boolean horizontal) {
		int[] out = new int[in.length];
		int lines = horizontal ? h : w;
		int len = horizontal ? w : h;
		for (int line = 0; line < lines; line++) {
			for (int i = 0; i < len; i++) {
				int a = 0, red = 0, g = 0, b = 0, n = 0;
				for (int k = Math.max(0, i - r); k <= Math.min(len - 1, i + r); k++) {
					int p = in[horizontal ? line * w + k : k * w + line];
					a += p >>> 24;
					red += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				out[horizontal ? line * w + i : i * w + line] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | b / n;
			}
		}
		return out;
	}

	/** The largest centred circle of the bitmap, transparent outside. */
	public static Bitmap toRoundBitmap(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		if (source.getWidth() != source.getHeight()) {
			android.graphics.Matrix m = new android.graphics.Matrix();
			m.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
			shader.setLocalMatrix(m);
		}
		paint.setShader(shader);
		new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return out;
	}

	/** The bitmap scaled to icon size. */
	public static Bitmap toIconBitmap(Bitmap source) {
		return Bitmap.createScaledBitmap(source, dpToPx(ICON_DP), dpToPx(ICON_DP), true);
	}

	/** The bitmap as a round icon-sized avatar. */
	public static Bitmap toAvatarBitmap(Bitmap source) {
		return toRoundBitmap(toIconBitmap(source));
	}

	/** Makes every occurrence of key in the view's (spannable) text bold, ignoring case. */
	public static void highlightSearchKey(TextView view, String key) {
		CharSequence text = view.getText();
		if (!(text instanceof Spannable) || key == null || key.length() == 0) {
			return;
		}
		String lower = text.toString().toLowerCase(Locale.getDefault());
		String k = key.toLowerCase(Locale.getDefault());
		for (int i = lower.indexOf(k); i >= 0; i = lower.indexOf(k, i + k.length())) {
			((Spannable) text).setSpan(new StyleSpan(Typeface.BOLD), i, i + k.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * The text for a number's label: a label holding a contacts-provider phone type (for example
	 * "2") gives the system's name for it ("Mobile"); any other label is a custom one and shown as is.
	 */
	public static String getNumberLabel(String label, Context context) {
		if (label == null) {
			return "";
		}
		try {
			int type = Integer.parseInt(label);
			return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
		} catch (NumberFormatException e) {
			return label;
		}
	}

	/** Text for a recent call's type code: 0 incoming, 1 outgoing, 2 missed. */
	public static String getCallTypeText(int code, Context context) {
		switch (code) {
		case 0:
			return context.getString(R.string.status_incoming);
		case 1:
			return context.getString(R.string.status_outgoing);
		case 2:
			return context.getString(R.string.status_missed);
		default:
			return "";
		}
	}

	/** The number as a call session takes it: its digits only. */
	public static String toSessionNumber(String number) {
		return number == null ? null : number.replaceAll("[^0-9]", "");
	}

	public static boolean hasNoSpaces(String text) {
		return !text.matches("(?s).*\\s.*");
	}

	/** A local phone number as typed: 4 to 15 digits. */
	public static boolean isValidNumber(String number) {
		return number != null && number.matches("[0-9]{4,15}");
	}
}
