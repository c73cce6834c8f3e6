/*
 * Lists a directory into FileItem rows with icons and states, opens files in the app or an
 * installed viewer, and finds which installed app would open a given file type. The constructor
 * resolves the icon URIs once. getFileItems records each listed directory in currentPath, which
 * callers read back through getCurrentPath. Opening and app lookups both go through queryViewers,
 * using the Activity held in activity; that Activity is not parcelled and must be set again with
 * setActivity after the object is rebuilt from a Parcel. App lookups are cached per extension in a
 * static map shared by every instance.
 */
package com.belnorex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.belnorex.crypto.FileUtils;
import com.belnorex.model.AppInfo;
import com.belnorex.model.FileItem;

import norvania.rarzip7ziptar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AndroidExplorer implements Parcelable {
	private static final String TAG = AndroidExplorer.class.getSimpleName();
	/**
	 * Checked between entries in getFileItems, so a true value stops the listing early; each call
	 * resets it to false first.
	 */
	private boolean cancelled = false;
	/**
	 * All three paths start at the external storage root; only currentPath then follows the
	 * directories that are listed.
	 */
	private String externalStoragePath;
	private String currentPath;
	private String homePath;
	/**
	 * Not written to the Parcel, so a restored instance has no Activity until setActivity is
	 * called.
	 */
	private Activity activity;

	/**
	 * Keyed by extension and static, so an entry filled by one instance serves every later lookup
	 * for that extension, including an empty AppInfo when no viewer matched.
	 */
	private static final HashMap<String, AppInfo> appInfoCache = new HashMap<String, AppInfo>();

	public static final Creator<AndroidExplorer> CREATOR = new Creator<AndroidExplorer>() {
		@Override
		public AndroidExplorer createFromParcel(Parcel parcel) {
			return new AndroidExplorer(parcel);
		}

		@Override
		public AndroidExplorer[] newArray(int size) {
			return new AndroidExplorer[size];
		}
	};

	/**
	 * Icons are kept as URI strings from FileUtils.getDrawableUri, which lets writeToParcel carry
	 * them as plain strings.
	 */
	public AndroidExplorer(Activity act) {
		externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
		currentPath = externalStoragePath;
		homePath = externalStoragePath;
		activity = act;
		scriptIcon = FileUtils.getDrawableUri(R.drawable.application_x_executable_script);
		emptyIcon = FileUtils.getDrawableUri(R.drawable.empty);
		folderIcon = FileUtils.getDrawableUri(R.drawable.folder);
		zipIcon = FileUtils.getDrawableUri(R.drawable.zip);
		rarIcon = FileUtils.getDrawableUri(R.drawable.rar_icon);
		databaseIcon = FileUtils.getDrawableUri(R.drawable.database_icon);
		tarIcon = FileUtils.getDrawableUri(R.drawable.tar);
		textIcon = FileUtils.getDrawableUri(R.drawable.text_enriched);
		sevenZipIcon = FileUtils.getDrawableUri(R.drawable.ic_7zip);
		isoIcon = FileUtils.getDrawableUri(R.drawable.ic_iso);
		apkIcon = FileUtils.getDrawableUri(R.drawable.ic_apk);
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Scans back from the end over at most five characters, stopping at a dot or a space, and
	 * returns the lower-cased text after it. For photo.JPEG, minIndex is 5 and the scan stops at
	 * the dot at index 5, giving "jpeg". For notes.markdown the dot at index 5 lies below minIndex
	 * 9, so the result is empty. A space also ends the scan, so "my file" gives "file".
	 */
	public static String getExtension(String filename) {
		int i = filename.length() - 1;
		int minIndex = Math.max(0, filename.length() - 5);
		while (i >= minIndex) {
			if (filename.charAt(i) == '.' || filename.charAt(i) == ' ') {
				break;
			} else {
				i--;
			}
		}

		// A dot at index 0, or none among the last five characters, gives "".
		if (i > 0 && i >= minIndex) {
			return filename.substring(i + 1, filename.length()).toLowerCase();
		}

		return "";
	}

	// Constructor used with the Creator
	// Values are read in the same order as writeToParcel writes them
	private AndroidExplorer(Parcel p) {
		scriptIcon = p.readString();
		emptyIcon = p.readString();
		folderIcon = p.readString();
		zipIcon = p.readString();
		rarIcon = p.readString();
		sevenZipIcon = p.readString();
		tarIcon = p.readString();
		databaseIcon = p.readString();
		textIcon = p.readString();

		externalStoragePath = p.readString();
		currentPath = p.readString();
		homePath = p.readString(); // Not used currently
		isoIcon = p.readString();
		apkIcon = p.readString();
	}

	public Activity getContext() {
		return activity;
	}

	// Writes this class to a Parcel
	@Override
	public void writeToParcel(Parcel p, int i) {
		p.writeString(scriptIcon);
		p.writeString(emptyIcon);
		p.writeString(folderIcon);
		p.writeString(zipIcon);
		p.writeString(rarIcon);
		p.writeString(sevenZipIcon);
		p.writeString(tarIcon);
		p.writeString(databaseIcon);
		p.writeString(textIcon);

		p.writeString(externalStoragePath);
		p.writeString(currentPath);
		p.writeString(homePath);
		p.writeString(isoIcon);
		p.writeString(apkIcon);
	}

	@Override
	public int describeContents() {
		// Zero because no file descriptors are written into the Parcel.
		return 0;
	}

	public String getRootPath() {
		return externalStoragePath;
	}

	public String getCurrentPath() {
		return currentPath;
	}

	private String scriptIcon;
	private String emptyIcon;
	private String folderIcon;
	private String zipIcon;
	private String rarIcon;
	private String apkIcon;
	private String sevenZipIcon;
	private String tarIcon;
	private String textIcon;
	private String databaseIcon;
	private String isoIcon;

	/**
	 * Builds the list shown for dir: a ".." entry first when dir has a parent, then the sorted
	 * plain files, then the sorted directories. currentPath is updated before listing, so it
	 * changes even when the listing is empty or cut short. When listFiles gives null or nothing,
	 * the result still holds the ".." entry.
	 */
	public List<FileItem> getFileItems(File dir) {
		cancelled = false;
		currentPath = dir.getPath();
		File[] listFiles = dir.listFiles();
		List<FileItem> directories = new ArrayList<FileItem>();
		List<FileItem> files = new ArrayList<FileItem>();
		if (listFiles != null && listFiles.length > 0) {
			for (File file : listFiles) {
				if (cancelled) {
					break;
				}
				FileItem model = new FileItem();
				model.setFile(file);
				model.setState(FileItem.NORMAL_STATE);
				// Lower-cased once so the suffix checks below also match names such as DATA.ZIP.
				String name = null;
				if (model.getName() != null) {
					name = model.getName().toLowerCase();
				}
				if (file.isDirectory()) {
					model.setIcon(folderIcon);
					directories.add(model);
				} else {
					// Archive and disk-image suffixes get a matching icon and EXTRACT_STATE; the
					// checks run in order and the first match wins.
					if (name != null && name.endsWith(".zip")) {
						model.setIcon(zipIcon);
						model.setState(FileItem.EXTRACT_STATE);
					} else if (name != null && name.endsWith(".7z")) {
						model.setIcon(sevenZipIcon);
						model.setState(FileItem.EXTRACT_STATE);
					} else if (name != null && name.endsWith(".iso")) {
						model.setIcon(isoIcon);
						model.setState(FileItem.EXTRACT_STATE);
					} else if (name != null && name.endsWith(".bin")) {
						model.setIcon(isoIcon);
						model.setState(FileItem.EXTRACT_STATE);
					} else if (name != null && name.endsWith(".img")) {
						model.setIcon(isoIcon);
						model.setState(FileItem.EXTRACT_STATE);
					} else if (name != null && name.endsWith(".mbn")) {
						model.setIcon(isoIcon);
						model.setState(FileItem.EXTRACT_STATE);
					} else if (name != null && name.endsWith(".rar")) {
						model.setIcon(rarIcon);
						model.setState(FileItem.EXTRACT_STATE);
					} else if (name != null && name.endsWith(".apk")) {
						model.setIcon(apkIcon);
						model.setState(FileItem.EXTRACT_STATE);
					} else if (name != null && (name.endsWith(".tar.gz") || name.endsWith(".tar") || name.endsWith(".tar.bz2"))) {
						model.setIcon(tarIcon);
						model.setState(FileItem.EXTRACT_STATE);
					} else {
						// Any other file takes its icon from FileUtils and stays in NORMAL_STATE.
						model.setIcon(FileUtils.getFileIconUri(file));
					}

					files.add(model);
				}
			}
		}
		// Each group is sorted by FileItem's own ordering, and directories are appended after the
		// files, not before them.
		Collections.sort(files);
		Collections.sort(directories);
		files.addAll(directories);
		// Skipped at the filesystem root, where getParentFile returns null, so the top level gets
		// no way up.
		if (!(dir.getName().equalsIgnoreCase("/")) && dir.getParentFile() != null) {
			// Anonymous subclass so the row is labelled ".." while its file points at the parent
			// directory.
			FileItem model = new FileItem() {
				@Override
				public String getName() {
					return "..";
				}
			};

			model.setFile(dir.getParentFile());

			model.setIcon(FileUtils.getDrawableUri(R.drawable.ic_back));

			// Add item to beginning of list
			files.add(0, model);
		}

		return files;
	}

	/**
	 * MimeTypeMap gives null for an unknown or empty extension, and the viewer lookup then runs
	 * with no type.
	 */
	public boolean openFile(File file) {
		String extension = getExtension(file.getName());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

		return openFileWithType(file, mimeType);
	}

	/**
	 * Paths ending in lower-case .txt open in EditTextActivity, with the absolute path under the
	 * "path" extra, and skip the viewer check. Any other file is sent as ACTION_VIEW with read and
	 * write grants on the FileUtils URI, but only after queryViewers finds at least one activity,
	 * so no launch is tried when nothing can open the type.
	 */
	public boolean openFileWithType(File file, String mimeType) {
		if(file.getAbsolutePath().endsWith(".txt")) {
			Intent intent = new Intent(activity, EditTextActivity.class);
			intent.putExtra("path", file.getAbsolutePath());
			activity.startActivity(intent);
			return true;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri fileUri = FileUtils.getFileUri(activity, file);
		intent.setDataAndType(fileUri, mimeType);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		List<ResolveInfo> queryViewers = queryViewers(file, mimeType);
		// False when no app can handle the intent or launching the viewer threw.
		if (queryViewers != null && queryViewers.size() > 0) {
			try {
				// The request code comes back to the activity's onActivityResult.
				activity.startActivityForResult(intent, 9998);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the cached AppInfo for the file's extension, loading and caching it on first use. A
	 * file with no extension gets a fresh empty AppInfo each time, and nothing is cached for it.
	 */
	public AppInfo getFileInfo(File file) {
		String extension = getExtension(file.getName());
		AppInfo cachedInfo = appInfoCache.get(extension);
		if (cachedInfo != null) {
			return cachedInfo;
		} else {
			if (extension != null && extension.length() >= 1) {
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

				AppInfo appInfo = loadAppInfo(file, mimeType);
				appInfoCache.put(extension, appInfo);
				return appInfo;
			} else {
				return new AppInfo();
			}
		}
	}

	/**
	 * Takes the label and icon from the last activity in the queryViewers result; with no match
	 * the AppInfo stays empty. The icon is saved only when it is a BitmapDrawable that holds a
	 * bitmap, to a PNG named after the extension, such as pdf.png, so result.icon stays unset for
	 * any other kind of drawable.
	 */
	public AppInfo loadAppInfo(File file, String mimeType) {
		String extension = getExtension(file.getName());
		List<ResolveInfo> queries = queryViewers(file, mimeType);
		final AppInfo result = new AppInfo();
		if (queries != null && queries.size() > 0) {
			ResolveInfo last = queries.get(queries.size() - 1);
			result.appName = last.loadLabel(activity.getPackageManager()).toString();
			Drawable icon = last.loadIcon(activity.getPackageManager());
			if (icon != null) {
				if (icon instanceof BitmapDrawable) {
					BitmapDrawable bd = ((BitmapDrawable) icon);
					if (bd.getBitmap() != null) {
						result.icon = FileUtils.saveBitmap(activity, bd.getBitmap(), extension + ".png");
					}
				}
			}

		}

		return result;
	}

	/**
	 * Builds the same ACTION_VIEW intent that openFileWithType sends, but with only the read
	 * grant, and asks PackageManager which activities could handle it, passing no extra match
	 * flags.
	 */
	public List<ResolveInfo> queryViewers(File file, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri fileUri = FileUtils.getFileUri(activity, file);
		intent.setDataAndType(fileUri, mimeType);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		PackageManager pm = activity.getPackageManager();
		return pm.queryIntentActivities(intent, 0);
	}
}
