/*
 * Inflates a progress dialog layout and exposes its view for the caller to place in a dialog.
 * setCompressedMode switches the labels between compressing and extracting. updateProgress fills
 * the entry name and both percentage bars and records the path that getPath returns.
 * isKeepOnExtracting reads the checkbox.
 */
package com.belnorex.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import norvania.rarzip7ziptar.R;

public class ExtractFileListener {
	private final Context mContext;
	private final View mView;
	private final TextView mEntryView;
	private final ProgressBar mEntryProgressBar;
	private final TextView mEntryPercentView;
	private final ProgressBar mTotalProgressBar;
	private final TextView mTotalPercentView;
	private final CheckBox mKeepExtCheckBox;
	private final TextView mEntryStatusView;
	private String mPath;

	/**
	 * Inflating with a null parent means the layout root's params apply only once the view is
	 * added to a container.
	 */
	public ExtractFileListener(Context context) {
		mContext = context;
		mView = LayoutInflater.from(context).inflate(R.layout.dialog_extract_file_layout, null);
		mEntryView = mView.findViewById(R.id.entryView);
		mEntryProgressBar = mView.findViewById(R.id.entryProgressBar);
		mEntryPercentView = mView.findViewById(R.id.entryPercentText);
		mTotalProgressBar = mView.findViewById(R.id.totalProgressBar);
		mTotalPercentView = mView.findViewById(R.id.totalPercentText);
		mKeepExtCheckBox = mView.findViewById(R.id.checkBox);
		mEntryStatusView = mView.findViewById(R.id.entryStatusView);
	}

	public Context getContext() {
		return mContext;
	}

	public String getPath() {
		return mPath;
	}

	public View getView() {
		return mView;
	}

	public boolean isKeepOnExtracting() {
		return mKeepExtCheckBox.isChecked();
	}

	public void setCompressedMode(boolean isCompressMode) {
		if (isCompressMode) {
			mEntryStatusView.setText(R.string.zip_progress_text);
			mKeepExtCheckBox.setText(R.string.keep_on_compress);
		} else {
			mEntryStatusView.setText(R.string.extracting_with_colon);
			mKeepExtCheckBox.setText(R.string.keep_on_extract);
		}
	}

	public void setPath(String path) {
		mPath = path;
	}

	/**
	 * Percentages are shown with a "%" suffix, so 42 shows "42%". Values go to the bars unchanged,
	 * so their range depends on each bar's max.
	 */
	public void updateProgress(String path, String entryPath, int entryProgress, int totalProgress) {
		mEntryView.setText(entryPath);
		mEntryProgressBar.setProgress(entryProgress);
		mEntryPercentView.setText(entryProgress + "%");
		mTotalProgressBar.setProgress(totalProgress);
		mTotalPercentView.setText(totalProgress + "%");
		mPath = path;
	}
}
