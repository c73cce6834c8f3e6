package com.belnorex.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.belnorex.crypto.FileCrypto;
import com.belnorex.crypto.FileUtils;
import com.belnorex.data.SyncedFileDao;
import com.belnorex.database.VaultDatabaseManager;
import com.belnorex.model.PasswordRow;
import com.belnorex.model.SyncedFile;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Shows a password item's icon that is kept as a vault file ("encryptedFile://" + its text id):
 * decrypted into the temp folder, decoded, and set on the row's image.
 */
public class EncryptedIconTask extends AsyncTask<Void, Void, Bitmap> {
	/**
	 * Held weakly, so a row view that goes away while the task runs can still be collected.
	 */
	private final WeakReference<ImageView> imageRef;
	private final PasswordRow row;

	public EncryptedIconTask(ImageView imageView, PasswordRow row) {
		this.imageRef = new WeakReference<ImageView>(imageView);
		this.row = row;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		String textId = row.getPlainValue().substring("encryptedFile://".length());
		SyncedFile file = new SyncedFileDao(VaultDatabaseManager.getInstance().getLocalDatabase()).findByTextId(textId);
		if (file == null) {
			return null;
		}
		new File(FileUtils.tempDir).mkdirs();
		String path = FileCrypto.resolveFile(file, FileUtils.tempDir);
		if (path == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		// Deleted right after decoding, so the decrypted copy is removed whether or not decodeFile
		// returned a bitmap.
		new File(path).delete();
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = imageRef.get();
		if (imageView != null && bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
