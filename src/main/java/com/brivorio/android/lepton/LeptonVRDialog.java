/*
 * Renders text into Android bitmaps with Canvas and shows them as head-up VR images: a one-line
 * dialog, a menu with one touch sensor per item, a progress percentage and an FPS counter. Static
 * fields hold the current dialog, its message and font size. createVRDialog or createVRMenu must
 * run first, because setVRDialogMessage, setPercent and showFPS return early while dialog is null.
 * Every image is built from the shared imagePars array, which is changed briefly and then
 * restored. In container VR mode, text and menus go to Lepton and no image is made.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.util.Log;

import java.util.Hashtable;

public class LeptonVRDialog {
	/**
	 * The image now shown, whether dialog or menu; each create call replaces it and
	 * dismissVRDialog clears it.
	 */
	public static LeptonVRImage dialog;
	public static String dialogName = "$$$VRDialog";
	private static String fpsDialogName = "$$$VRFPS";
	public static int fontSize;
	public static String message;
	private static LeptonVRImage fpsDialog;
	private static int[] texID = { -1 };
	/**
	 * prevPercent and lastTime throttle setPercent so that it does not rebuild the bitmap on every
	 * call.
	 */
	private static float prevPercent;
	private static double lastTime;
	private static String TAG = "Lepton";

	// The RGB values are from 0 to 1.0:

	public static Bitmap createBitmap
	(	float backgroundRed, float backgroundGreen, float backgroundBlue,
		float foregroundRed, float foregroundGreen, float foregroundBlue,
		String text, String font, int fontSize
	) {
		Typeface tf = Typeface.create(font, Typeface.NORMAL);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(tf);
		paint.setTextSize(fontSize);
		paint.setARGB
		(	255,
			(int) (255.0f * foregroundRed),
			(int) (255.0f * foregroundGreen),
			(int) (255.0f * foregroundBlue)
		);
		float textWidth = paint.measureText(text);
		Rect r = new Rect();
		paint.getTextBounds(text, 0, text.length(), r);
		// The text bounds get a 10 px margin, and each side is then passed through
		// LeptonMaterial.powerOfTwo to get the bitmap size.
		int bitmapWidth0 = r.width() + 10;
		int bitmapHeight0 = r.height() + 10;
		int bitmapWidth = LeptonMaterial.powerOfTwo(bitmapWidth0);
		int bitmapHeight = LeptonMaterial.powerOfTwo(bitmapHeight0);

		Bitmap bitmap = Bitmap.createBitmap
		(	bitmapWidth,
			bitmapHeight,
			Bitmap.Config.ARGB_8888
		);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB
		(	255,
			(int) (255.0f * backgroundRed),
			(int) (255.0f * backgroundGreen),
			(int) (255.0f * backgroundBlue)
		);

		// The text will be centered:

		int x = (bitmapWidth - r.width())/2;
		int dy = (bitmapHeight - r.height())/2;
		// y is the text baseline, placed dy above the bottom edge. For a 64 px high bitmap and 30
		// px high bounds, dy=17 and y=47.
		int y = bitmapHeight - dy;

		canvas.drawText(text, 0, text.length(), x, y, paint);

		return bitmap;
	}

	public static LeptonVRImage createVRDialog
	(	float backgroundRed, float backgroundGreen, float backgroundBlue,
		float foregroundRed, float foregroundGreen, float foregroundBlue,
		String text, String font, int fontSize
	) {
		Log.d(TAG, "createVRDialog for text:'" + text + "'");
		// Lepton shows the text itself here and null is returned, so callers get no image to
		// change.
		if ( Lepton.CONTAINERVR ) {
			Lepton.showInContainerVR(text);
			return null;
		}
		Bitmap bitmap = createBitmap
		(	backgroundRed, backgroundGreen, backgroundBlue,
			foregroundRed, foregroundGreen, foregroundBlue,
			text, font, fontSize
		);
		int bitmapWidth8 = bitmap.getWidth();
		int bitmapHeight8 = bitmap.getHeight();

		// With no model the size is in pixels and positionZ is 500. Otherwise all three are
		// divided by MODEL.mm, so a 256 px width with mm=2 becomes "128.0".
		if ( Lepton.MODEL == null ) {
			imagePars[4] = Integer.toString(bitmapWidth8);
			imagePars[5] = Integer.toString(bitmapHeight8);
			imagePars[9] = "500";
		}
		else {
			imagePars[4] = Float.toString(bitmapWidth8 / Lepton.MODEL.mm);
			imagePars[5] = Float.toString(bitmapHeight8 / Lepton.MODEL.mm);
			imagePars[9] = Float.toString(500.0f / Lepton.MODEL.mm);
		}

		dialog = LeptonVRImage.createVRImage(imagePars);
		dialog.VRDialog = true;
		dialog.setVRImageBitmap(bitmap);
		dialog.followTheta = true;
		// Saved so that setVRDialogMessage and setPercent can redraw with the same font size and
		// prefix.
		LeptonVRDialog.message = text;
		LeptonVRDialog.fontSize = fontSize;
		return dialog;
	}

	public static String getMessage() { return message; }

	public static Bitmap createBitmapMenu
	(	float backgroundRed, float backgroundGreen, float backgroundBlue,
		float foregroundRed, float foregroundGreen, float foregroundBlue,
		String[] items, String font, int fontSize
	) {
		Typeface tf = Typeface.create(font, Typeface.NORMAL);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(tf);
		paint.setTextSize(fontSize);
		paint.setARGB
		(	255,
			(int) (255.0f * foregroundRed),
			(int) (255.0f * foregroundGreen),
			(int) (255.0f * foregroundBlue)
		);

		Rect r = new Rect();
		// r keeps the bounds of the widest item, and its height also sets each row's height. An
		// empty items array leaves nl=0, and the later division by nl throws ArithmeticException.
		int maxWidth = 0; // maximun String width of all menu items
		for ( int i=0; i<items.length; i++ ) {
			Rect r1 = new Rect();
			paint.getTextBounds(items[i], 0, items[i].length(), r1);

			if ( r1.width() > maxWidth ) {
				maxWidth = r1.width();
				r = r1;
			}
		}

		for ( int i=0; i<items.length; i++ )
			Log.w(TAG, i + ": Item:" + items[i] + " length=" + items[i].length() );

		int nl = items.length;
		int bitmapWidth0 = r.width() + 30;
		// Each row is the widest item's bounds plus 30 px. The width and the row height times nl
		// are each passed through powerOfTwo.
		int bitmapHeight0 = (r.height() + 30);

		int bitmapWidth = LeptonMaterial.powerOfTwo(bitmapWidth0);
		int bitmapHeight = LeptonMaterial.powerOfTwo(bitmapHeight0 * nl);

		Bitmap bitmap = Bitmap.createBitmap
		(	bitmapWidth,
			bitmapHeight,
			Bitmap.Config.ARGB_8888
		);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawARGB
		(	255,
			(int) (255.0f * backgroundRed),
			(int) (255.0f * backgroundGreen),
			(int) (255.0f * backgroundBlue)
		);

		// The text will be centered:

		int x = (bitmapWidth - r.width())/2;
		// The row height is bitmapHeight/nl, and dy centers the text vertically in one row.
		int dy = ((bitmapHeight/nl) - r.height())/2;

		int dYdt = 0;

		for ( int i=0; i<items.length; i++ ) {
			// Canvas y grows downward, so item 0 goes in the bottom row. With a 256 px bitmap and
			// 4 rows of 64, bounds 30 px high give baselines 239, 175, 111 and 47.
			int y = bitmapHeight - dy - dYdt;
			canvas.drawText(items[i], 0, items[i].length(), x, y, paint);
			dYdt += (bitmapHeight/nl);
		}

		return bitmap;
	}

	public static LeptonVRImage createVRMenu
	(	float backgroundRed, float backgroundGreen, float backgroundBlue,
		float foregroundRed, float foregroundGreen, float foregroundBlue,
		String[] items, String font, int fontSize
	) {

		if ( Lepton.CONTAINERVR ) {
			Lepton.showMenuInContainerVR(items);
			return null;
		}

		Bitmap bitmap = createBitmapMenu
		( 	backgroundRed, backgroundGreen, backgroundBlue,
			foregroundRed, foregroundGreen, foregroundBlue,
			items, font, fontSize
		);

		int bitmapWidth8 = bitmap.getWidth();
		int bitmapHeight8 = bitmap.getHeight();
		// Set to "menu" only while createVRImage runs, then put back to "hud" so that later
		// dialogs stay head-up.
		imagePars[1] = "menu";

		if ( Lepton.MODEL == null ) {
			imagePars[4] = Integer.toString(bitmapWidth8);
			imagePars[5] = Integer.toString(bitmapHeight8);
			imagePars[9] = "500";
		}
		else {
			imagePars[4] = Float.toString(bitmapWidth8 / Lepton.MODEL.mm);
			imagePars[5] = Float.toString(bitmapHeight8 / Lepton.MODEL.mm);
			imagePars[9] = Float.toString(500.0f / Lepton.MODEL.mm);
		}

		dialog = LeptonVRImage.createVRImage(imagePars);
		imagePars[1] = "hud";
		dialog.VRDialog = true;
		dialog.setVRImageBitmap(bitmap);
		dialog.active = true;
		dialog.depthMask = true;
		dialog.sensors = new Hashtable<>();
		dialog.followTheta = true;

		float minY = 1.0f;
		float maxY;

		// Each sensor spans the full width (0 to 1) and 1/n of the height. For 4 items, sensor "0"
		// covers 0.75 to 1.0 and sensor "3" covers 0.0 to 0.25. Sensor IDs are the item indices as
		// strings.
		float deltaY = (1.0f / (float) items.length );

		// One sensor per menu item, stacked from the top down:
		for ( int i=0; i < items.length; i++ ) {
			String sensorID = "" + i;
			Log.w(TAG, "createVRMenu sensorID=" + sensorID );
			maxY = minY;
			minY = maxY - deltaY;

			LeptonVRImage.Sensor sensor = new LeptonVRImage
			.Sensor( dialog, sensorID, 0.0f, minY, 1.0f, maxY );

			dialog.sensors.put(sensorID, sensor);
		}

		LeptonVRDialog.fontSize = fontSize;
		return dialog;
	}

	/**
	 * This has no null check, so it throws NullPointerException if called before any dialog
	 * exists.
	 */
	public static void setVRDialogAlpha(float alpha) { dialog.alpha = alpha; }

	public static void setVRDialogMessage(String text) {

		if ( Lepton.CONTAINERVR ) {
			Lepton.showInContainerVR(text);
			return;
		}

		if ( dialog == null ) return;
		Log.w(TAG, "setVRDialogMessage: " + text );
		// Always redrawn white on black in Arial at the saved fontSize, whatever colors the dialog
		// was created with. The message field is not updated.
		Bitmap bitmap = createBitmap
		(	0.0f, 0.0f, 0.0f, // backgroundRed, backgroundGreen, backgroundBlue,
			1.0f, 1.0f, 1.0f, // foregroundRed, foregroundGreen, foregroundBlue,
			text, "Arial", fontSize
		);
		dialog.setVRImageBitmap(bitmap);
	}

	public static void setPercent(float percent) {

		if ( dialog == null ) return;

		// Cuts the percent to one decimal: 42.37 becomes 423, which becomes 42.3.
		float lastDigit = (int)( percent*10) / 10.0f; // Hack

		// Redraws at exactly 100, or when the cut value has changed and more than 0.1 has passed
		// on Lepton.getTime since the last redraw. Both prevPercent and lastTime start at 0.
		if (percent == 100.0f || (lastDigit != prevPercent && Lepton.getTime() - lastTime > 0.1)) {
			Bitmap bitmap = createBitmap
			(	0.0f, 0.0f, 0.0f, // backgroundRed, backgroundGreen, backgroundBlue,
				1.0f, 1.0f, 1.0f, // foregroundRed, foregroundGreen, foregroundBlue,
					message + ": " + lastDigit + "%",
					"Arial", fontSize
			);
			dialog.setVRImageBitmap(bitmap);
			prevPercent = lastDigit;
			// Alpha is reset so that a dialog faded through setVRDialogAlpha shows again.
			dialog.alpha = 1.0f;
			lastTime = Lepton.getTime();
		}
	}

	public static void renderVRDialog() {
		if ( dialog == null ) return;
		// Both paths use near 0.1 and far 10000. The Oculus path loads the projection for the
		// current stereo pass and sets the viewport to the whole framebuffer. The other path
		// copies the 16-value eye perspective only when an eye is set.
		if ( Lepton.OCULUS_DEVICE ) {
			OculusQuestJNI.loadPerspective(VR.stereoPass, Lepton.PROJECTION_MATRIX, .1f, 10000.0f);
			GLES20.glViewport(0, 0, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight);
		}
		else {
			VR.setViewport();
			if (StereoRenderer.eye != null) {
				System.arraycopy(StereoRenderer.eye.getPerspective(0.1f, 10000.0f), 0,
					Lepton.PROJECTION_MATRIX, 0, 16);
			}
		}
		LeptonVRImage.renderImages(true /*on top*/);
	}

	/**
	 * The shared template for every dialog image. Indices 4, 5 and 9 are rewritten on each create,
	 * and indices 1 and 2 are swapped briefly and then restored.
	 */
	private static String[] imagePars = new String[]
	{	"undefined", 											// 0: imageID
		"hud",   												// 1: hud|epanoramic|spanoramic|video;
		dialogName, 											// 2: label
		dialogName, 											// 3: file
		"undefined",											// 4: swidth
		"undefined",											// 5: sheight
		"camera",												// 6: camera
		"0.0",													// 7: theta
		"0.0",													// 8: rotationX
		"undefined",											// 9: positionZ
		"undefined",											// 10: positionY
		"undefined",											// 11: positionX
		"undefined",											// 12: offsetX
		"undefined",											// 13: offsetY
		"undefined",											// 14: uFactor
		"undefined",											// 15: vFactor
		"undefined",											// 16: mode
		"undefined",											// 17: alpha
		"true"													// 18: transparent
	};

	public static void dismissVRDialog() {
		if ( Lepton.CONTAINERVR ) { Lepton.showInContainerVR(""); return; }

		if ( LeptonRenderer.VERSION_MISMATCH_ERROR ) return;

		if ( dialog != null ) {
			Log.e(TAG, "dismissVRDialog");
			// Images are deleted by label. The FPS image goes along with the dialog, but only if
			// it has not already been deleted.
			String [] pars = { "", dialogName };
			LeptonVRImage.deleteVRImage( pars );
			dialog = null;
			if ( fpsDialog != null && !fpsDialog.deleted )
				LeptonVRImage.deleteVRImage( new String[]{ "", fpsDialogName } );
		}
	}

	public static void showFPS( int fps ) {

		// The FPS counter is shown only while a dialog exists.
		if ( dialog == null ) return;

		String text = Integer.toString(fps);

		// A new FPS image is made at size 25, but later updates redraw it at size 40. It is then
		// moved by its own label through setVRImagePosition.
		if ( fpsDialog==null || fpsDialog.deleted ) {
			Log.e(TAG, "**************** Create FPS dialog");
			// the FPS image has its own label: the shown dialog, its message and font size stay
			LeptonVRImage shownDialog = dialog;
			String shownMessage = message;
			int shownFontSize = fontSize;
			imagePars[2] = fpsDialogName;
			fpsDialog = createVRDialog
			(	0.0f, 0.0f, 0.0f, // backgroundRed, backgroundGreen, backgroundBlue,
				1.0f, 1.0f, 1.0f, // foregroundRed, foregroundGreen, foregroundBlue,
				text, "Arial", 25
			);
			imagePars[2] = dialogName;
			dialog = shownDialog;
			message = shownMessage;
			fontSize = shownFontSize;

			LeptonVRImage.setVRImagePosition
			(	new String[]{
					"", fpsDialogName, "150", "150", "400", "undefined", "undefined"
				}
			);
		}
		else
			fpsDialog.setVRImageBitmap
			(	createBitmap // Update FPS text
				(	0.0f, 0.0f, 0.0f, // backgroundRed, backgroundGreen, backgroundBlue,
					1.0f, 1.0f, 1.0f, // foregroundRed, foregroundGreen, foregroundBlue,
					text, "Arial", 40
				)
			);
	}
}
