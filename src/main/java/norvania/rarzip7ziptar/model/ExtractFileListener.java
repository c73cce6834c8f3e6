/*
 * Builds and drives the progress view for an extract or compress dialog. The constructor inflates
 * the dialog layout and looks up every widget once; setCompressedMode then picks the wording for
 * compressing or extracting. During the work, updateProgress pushes the current entry name,
 * per-entry percent and total percent into the bars and labels and records the file path being
 * handled. The caller shows getView in a dialog and reads isKeepOnExtracting to learn whether the
 * user ticked the keep option.
 */
package norvania.rarzip7ziptar.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import norvania.rarzip7ziptar.R;

public class ExtractFileListener{
	
	private final Context mContext;
	private final TextView mEntryView;
	private final ProgressBar mEntryProgressBar;
	private final TextView mEntryPercentView;
	private final ProgressBar mTotalProgressBar;
	private final TextView mTotalPercentView;
	private final CheckBox mKeepExtCheckBox;
	private final TextView mEntryStatusView;
	private String mPath;
	private final View mView;
	
	public ExtractFileListener(Context context){
		mContext = context;
		// Inflated with no parent, so the caller must attach getView to a dialog or container
		// itself.
		mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_extract_file_layout, null);
		mEntryView = mView.findViewById(R.id.entryView);
		mEntryProgressBar = mView.findViewById(R.id.entryProgressBar);
		mEntryPercentView = mView.findViewById(R.id.entryPercentText);
		mTotalProgressBar = mView.findViewById(R.id.totalProgressBar);
		mTotalPercentView = mView.findViewById(R.id.totalPercentText);
		mKeepExtCheckBox = mView.findViewById(R.id.checkBox);
		mEntryStatusView = mView.findViewById(R.id.entryStatusView);
	}
	
	/**
	 * Changes only the status label and checkbox text; progress values are left as they are.
	 */
	public void setCompressedMode(boolean isCompressedMode){
		if(isCompressedMode){
			mEntryStatusView.setText(R.string.zip_progress_text);
			mKeepExtCheckBox.setText(R.string.keep_on_compress);
		}else{
			mEntryStatusView.setText(R.string.extracting_with_colon);
			mKeepExtCheckBox.setText(R.string.keep_on_extract);
		}
	}
	
	/**
	 * progress and totalProgress are treated as percents; 45 sets the bar to 45 and the label to
	 * "45%". Must run on the UI thread since it touches views.
	 */
	public void updateProgress(String filePath, String entryName, int progress, int totalProgress) {
		mEntryView.setText(entryName);
		mEntryProgressBar.setProgress(progress);
		mEntryPercentView.setText(progress + "%");
		mTotalProgressBar.setProgress(totalProgress);
		mTotalPercentView.setText(totalProgress + "%");
		mPath = filePath;
	}
	
	public void setPath(String path)
	{
		mPath = path;
	}
	
	public View getView()
	{
		return mView;
	}
	
	public String getPath()
	{
		return mPath;
	}
	
	public Context getContext(){
		return mContext;
	}

	/**
	 * Reads the checkbox live, so the answer reflects the user's latest choice.
	 */
	public boolean isKeepOnExtracting() {
		return mKeepExtCheckBox.isChecked();
	}
}
