/*
 * Extends AppInfo with a Drawable icon and renders that icon to a PNG file, storing the value
 * FileUtils.saveBitmap returns in icon.
 */
package com.belnorex.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.belnorex.crypto.FileUtils;

public class InstalledAppInfo extends AppInfo {
	public Drawable iconImage;

	public InstalledAppInfo() {}

	/**
	 * Draws at the drawable's intrinsic size. Dots in packName become underscores, so
	 * com.example.app saves as com_example_app.png. Does nothing when packName or iconImage is
	 * null.
	 */
	public void writeIconToFile(Context context){
		// save icon image to disk;
		if(packName!=null && iconImage!=null){
			Bitmap bitmap = Bitmap.createBitmap(iconImage.getIntrinsicWidth(), iconImage.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			iconImage.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			iconImage.draw(canvas);
			this.icon = FileUtils.saveBitmap(context,bitmap,packName.replaceAll("\\.","_") +".png");
		}
	}
}
