/*
 * Builds the app's dialogs: the upgrade/pricing sheet, info, alert, notice and confirmation boxes,
 * yes/no and two-button choices, text and password input, new file or folder entry, the extraction
 * progress window and the settings panel. Each static factory either inflates a layout into a
 * plain Dialog or uses AlertDialog.Builder, wires each button to dismiss the dialog and then call
 * a caller-supplied listener from the interfaces declared here, and returns the Dialog. Some
 * factories show the dialog before returning; others return it unshown, so the caller must call
 * show(). Thin variants fill in defaults and delegate to fuller ones, and the settings panel reads
 * and writes SharedPreferences.
 */
package com.belnorex.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnorex.LocalizationActivity;
import com.belnorex.adapter.FeatureAdapter;
import com.belnorex.license.LicenseChecker;
import com.belnorex.model.ExtractFileListener;
import com.belnorex.model.FeatureItem;

import norvania.rarzip7ziptar.R;

import java.util.Locale;

/**
 * Holds only static factory methods and listener interfaces, with no fields, so no state is kept
 * between calls.
 */
public class Dialogs {
    /**
     * Shows the dialog before returning it. Each of the three buttons dismisses first and then
     * calls its listener method; with a null listener the buttons only close the dialog. Closing
     * by back key or outside touch calls no listener method.
     */
    public static Dialog showProDialog(final Context context, final ProDialogListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Makes the window background transparent so that only the inflated layout's own
        // background is visible.
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_price, null);
        final ListView listView = layout.findViewById(R.id.listView);
        // The default list has nine rows. The private vault build replaces it with its last six
        // rows, keeping the same three flags on each row.
        FeatureItem[] features = {new FeatureItem(context.getString(R.string.feature_name_no_ads), true, true, true)
                , new FeatureItem(context.getString(R.string.feature_name_file_manager), true, true, true)
                , new FeatureItem(context.getString(R.string.feature_name_zip_files), true, true, true)
                , new FeatureItem(context.getString(R.string.feature_name_secure_browser), true, true, true)
                , new FeatureItem(context.getString(R.string.feature_name_unlimited_synced_files), false, true, true)
                , new FeatureItem(context.getString(R.string.feature_name_unlimited_password_items), false, false, true)
                , new FeatureItem(context.getString(R.string.feature_name_change_password), false, true, true)
                , new FeatureItem(context.getString(R.string.feature_name_hide_encrypted_files), false, true, true)
                , new FeatureItem(context.getString(R.string.feature_auto_lock_app), false, false, true)};
        if (AppUtils.isPrivateVaultApp()) {
            features = new FeatureItem[]{new FeatureItem(context.getString(R.string.feature_name_secure_browser), true, true, true)
                    , new FeatureItem(context.getString(R.string.feature_name_unlimited_synced_files), false, true, true)
                    , new FeatureItem(context.getString(R.string.feature_name_unlimited_password_items), false, false, true)
                    , new FeatureItem(context.getString(R.string.feature_name_change_password), false, true, true)
                    , new FeatureItem(context.getString(R.string.feature_name_hide_encrypted_files), false, true, true)
                    , new FeatureItem(context.getString(R.string.feature_auto_lock_app), false, false, true)};
        }
        FeatureAdapter adapter = new FeatureAdapter(context, features);
        listView.setAdapter(adapter);
        // The anonymous Runnable needs an effectively final reference, and features is reassigned
        // above, so it is copied here.
        final FeatureItem[] scrollItems = features;
        // One second after setup the list scrolls to its last row: index 8 for the nine-row list,
        // index 5 for the vault list.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPosition(scrollItems.length - 1);
            }
        }, 1000);
        dialog.setContentView(layout);
        dialog.setCancelable(true);

        View proBtn = layout.findViewById(R.id.proButton);
        proBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPro();
                }
            }
        });

        layout.findViewById(R.id.premiumButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPremium();
                }
            }
        });

        layout.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        // The Pro button is hidden in the vault build or once DigestUtils reports the app as
        // unlocked. If that check throws, the exception is printed and the button stays visible.
        try {
            if (AppUtils.isPrivateVaultApp() || DigestUtils.isUnlocked(context)) {
                proBtn.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // premiumMsg is hidden in both branches; only the visibility of proView depends on the
        // build.
        if (AppUtils.isPrivateVaultApp()) {
            layout.findViewById(R.id.premiumMsg).setVisibility(View.GONE);
            layout.findViewById(R.id.proView).setVisibility(View.GONE);
        } else {
            layout.findViewById(R.id.premiumMsg).setVisibility(View.GONE);
            layout.findViewById(R.id.proView).setVisibility(View.VISIBLE);
        }

        // Any Throwable from show() is printed, and the unshown dialog is still returned.
        try {
            dialog.show();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return dialog;
    }

    /**
     * Returns the dialog unshown. OK only dismisses it. The neutral "watch" button is added only
     * when url is non-null and non-empty, so a null or "" url gives a single-button dialog.
     */
    public static Dialog showInfoDialog(final Context context, String content, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(context.getString(R.string.dialog_tutorial_title_info));
        builder.setIcon(R.drawable.ic_info);
        builder.setMessage(content);

        builder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();

            }
        });
        if (url != null && url.length() > 0) {
            builder.setNeutralButton(context.getString(R.string.dialog_tutorial_watch), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                    // This string is the value of Intent.ACTION_VIEW. It opens the parsed url in
                    // whatever app handles it, and if no app can, the exception is printed and
                    // nothing else happens.
                    Intent intent = new Intent("android.intent.action.VIEW");
                    Uri parsedUri = Uri.parse(url);
                    intent.setData(parsedUri);
                    try {
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        return builder.create();
    }

    /**
     * Same as showOkDialog but with no listener, so OK only closes the box. It can return null
     * under the same conditions.
     */
    public static Dialog showAlertDialog(final Context context, String title, String message) {
        return showOkDialog(context, title, message, null);
    }

    /**
     * Returns null for a null context or a finishing Activity. Any other context must be an
     * Activity, because of the cast below. The box is shown before it is returned, and exceptions
     * from show() are not caught here.
     */
    public static Dialog showOkDialog(final Context context, String title, String message,
                                      final OkListener listener) {
        if (context == null) return null;

        if (((Activity) context).isFinishing()) {
            return null;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set title
        alertDialogBuilder.setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // AlertDialog dismisses itself on a button click, so only the optional
                    // listener is called here. Because the dialog is not cancelable, OK is the
                    // only way to close it.
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onOk();
                        }
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        return alertDialog;
    }

    /**
     * Shows the dialog immediately. Both fields are trimmed before checking, and the checks run in
     * order: first a mismatch, then length under 4. For example, "abc " and "abc" both trim to
     * "abc", so they match, then fail as too short. On either failure a toast appears and the
     * dialog stays open.
     */
    public static Dialog showSetPasswordDialog(final Context context, final InputListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_password, null);

        final EditText passwordView = layout.findViewById(R.id.passwordView);
        final EditText repasswordView = layout.findViewById(R.id.repasswordView);

        TextView cancelBtn = layout.findViewById(R.id.cancelButton);
        cancelBtn.setOnClickListener(view -> {
            dialog.dismiss();
            if (listener != null) {
                listener.onCancel();
            }
        });

        TextView okBtn = layout.findViewById(R.id.okButton);
        // Only when both checks pass is the dialog dismissed and the trimmed password passed to
        // onSubmit.
        okBtn.setOnClickListener(view -> {
            String password = passwordView.getText().toString().trim();
            String repass = repasswordView.getText().toString().trim();
            if (!password.equals(repass)) {
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.password_not_match),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (password.length() < 4) {
                Toast.makeText(context.getApplicationContext(), context.getString(R.string.password_too_short),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            dialog.dismiss();
            if (listener != null) {
                listener.onSubmit(password);
            }
        });

        dialog.setContentView(layout);
        dialog.setCancelable(true);

        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dialog;
    }

    /**
     * Returns the dialog unshown. A TextView acts as the folder checkbox, with its state kept in
     * the view tag as the string "checked" or "unchecked". OK passes the raw, untrimmed text,
     * which may be empty, together with that state.
     */
    public static Dialog showCreateFileDialog(final Context context, final CreateFileListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_create_file, null);

        final EditText contentView = layout.findViewById(R.id.contentView);

        final TextView folderCheckBox = layout.findViewById(R.id.folderCheckBox);
        folderCheckBox.setTag("unchecked");
        folderCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object checkObj = folderCheckBox.getTag();
                // A null tag or any value other than "unchecked" falls to the else branch and
                // resets the box to unchecked. The tag starts as "unchecked", so the first tap
                // checks it.
                if (checkObj != null && checkObj.toString().equalsIgnoreCase("unchecked")) {
                    folderCheckBox.setTag("checked");
                    folderCheckBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checked_white, 0, 0, 0);
                } else {
                    folderCheckBox.setTag("unchecked");
                    folderCheckBox.setCompoundDrawablesWithIntrinsicBounds(R.drawable.unchecked_white, 0, 0, 0);
                }
            }
        });

        TextView cancelButton = layout.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) listener.onCancel();
            }
        });

        TextView okButton = layout.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    // The tag is read after dismiss() and compared without regard to case, so only
                    // the tag "checked" in any case counts as a folder.
                    Object checkObj = folderCheckBox.getTag();
                    listener.onSubmit(contentView.getText().toString(), checkObj != null && checkObj.toString().equalsIgnoreCase("checked"));
                }
            }
        });

        dialog.setContentView(layout);
        dialog.setCancelable(true);

        return dialog;
    }

    /**
     * Plain-text input with the system OK and Cancel labels. The dialog is returned unshown.
     */
    public static Dialog showInputDialog(final Context context, String title, String content, final InputListener listener) {
        return showInputDialogFull(context, title, content, context.getString(android.R.string.ok),
                context.getString(android.R.string.cancel), false, listener);
    }

    /**
     * Like showInputDialog, but the caller chooses whether the field masks its text.
     */
    public static Dialog showInputDialogOptional(final Context context, String title, String content,
                                                 boolean isPasswBox, final InputListener listener) {
        return showInputDialogFull(context, title, content, context.getString(android.R.string.ok),
                context.getString(android.R.string.cancel), isPasswBox, listener);
    }

    /**
     * Returns the dialog unshown. OK passes the raw field text, with no trimming or validation, so
     * it can be empty. Closing with the back key or an outside touch calls neither listener
     * method.
     */
    public static Dialog showInputDialogFull(final Context context, String title, String content,
                                             String okBtnText, String cancelBtnText, boolean isPasswBox, final InputListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_input, null);

        TextView titleView = layout.findViewById(R.id.titleView);
        titleView.setText(title);

        final EditText input = layout.findViewById(R.id.contentView);
        if (isPasswBox) {
            // Combines the text class with the password variation, so typed characters are masked.
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Pre-fills the field only for non-empty content and puts the cursor after the last
        // character. Any failure of setSelection is printed and the text is kept.
        if (content != null && content.length() > 0) {
            input.setText(content);
            try {
                input.setSelection(content.length());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        TextView cancelBtn = layout.findViewById(R.id.cancelButton);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) listener.onCancel();
            }
        });

        TextView okBtn = layout.findViewById(R.id.okButton);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) listener.onSubmit(input.getText().toString());
            }
        });

        cancelBtn.setText(cancelBtnText);
        okBtn.setText(okBtnText);

        dialog.setTitle(title);
        dialog.setContentView(layout);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * A single-button notice whose OK does nothing besides closing. It is returned unshown, as
     * showConfirmDialog returns it.
     */
    public static Dialog showNoticeDialog(final Context context, String title, String content) {
        return showConfirmDialog(context, title, content, new OkListener() {
            @Override
            public void onOk() {

            }
        });
    }

    /**
     * Despite its name, it shows one button: the cancel button is hidden, so OK is the only
     * button. Returns the dialog unshown. Dismissing by back key or outside touch does not call
     * onOk.
     */
    public static Dialog showConfirmDialog(final Context context, String title, final String content,
                                           final OkListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle(title);
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);
        dialog.setContentView(layout);
        dialog.setCancelable(true);

        TextView titleView = layout.findViewById(R.id.titleView);
        titleView.setText(title);

        TextView contentView = layout.findViewById(R.id.contentView);
        contentView.setText(content);

        View cancelButton = layout.findViewById(R.id.cancelButton);
        cancelButton.setVisibility(View.GONE);
        View okButton = layout.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onOk();
                }
            }
        });

        return dialog;
    }

    /**
     * Fills in the system OK and Cancel labels and delegates to showChoiceDialogLabels.
     */
    public static Dialog showChoiceDialog(final Activity context, String title, String content, final ConfirmListener listener) {
        String okLabel = context.getString(android.R.string.ok);
        String cancelLabel = context.getString(android.R.string.cancel);
        return showChoiceDialogLabels(context, title, content, okLabel, cancelLabel, listener);
    }

    /**
     * Returns the dialog unshown. Both callbacks receive the dialog after it has already been
     * dismissed. A back-key or outside-touch dismissal calls neither onPositive nor onNegative.
     */
    public static Dialog showChoiceDialogLabels(final Activity context, String title, String content, String okLabel, String cancelLabel, final ConfirmListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_confirm, null);

        TextView titleView = layout.findViewById(R.id.titleView);
        titleView.setText(title);

        TextView contentView = layout.findViewById(R.id.contentView);
        contentView.setText(content);

        TextView cancelButton = layout.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onNegative(dialog);
                }
            }
        });

        TextView okButton = layout.findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onPositive(dialog);
                }
            }
        });

        cancelButton.setText(cancelLabel);
        okButton.setText(okLabel);


        dialog.setTitle(title);
        dialog.setContentView(layout);
        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * The ExtractFileListener supplies the context, the archive path and the content view. The
     * title is the resource text joined directly to the path with no separator. Outside touches do
     * not close it, but the back key still can, because cancelable keeps its default. It is shown
     * only when showNow is true.
     */
    public static Dialog showExtractProgressDialog(ExtractFileListener context, boolean showNow) {
        Dialog dialog = new Dialog(context.getContext());
        dialog.setTitle(context.getContext().getString(R.string.unraring_text) + context.getPath());

        dialog.setContentView(context.getView());
        dialog.setCanceledOnTouchOutside(false);
        if (showNow) {
            dialog.show();
        }
        return dialog;
    }

    /**
     * Callbacks from the settings panel. The two toggle methods get the new checkbox state, and
     * onVersionClick fires after the panel is dismissed.
     */
    public interface SettingsListener {
        void onVersionClick();

        void onProgressToggled(boolean showProgress);

        void onHiddenFilesToggled(boolean showHiddenFiles);
    }

    /**
     * Masked input that starts empty and is shown before it is returned. The entered text reaches
     * onPassword untrimmed, while cancel is ignored. If showInputDialogOptional throws, nothing is
     * shown.
     */
    public static Dialog showPasswordDialog(final Context context, final PasswordListener listener) {
        Dialog dialog = showInputDialogOptional(context, context.getString(R.string.password_text), "",
                true, new InputListener() {
                    @Override
                    public void onSubmit(String input) {
                        if (listener != null) {
                            listener.onPassword(input);
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                });

        dialog.show();
        return dialog;
    }

    /**
     * Checkbox states are read from the "rateAppPref" preferences, and each missing key defaults
     * to false. The hidden-files and progress toggles are only reported to the listener; this
     * method does not store them. The English toggle is the only setting written here.
     */
    public static Dialog showSettingsDialog(final Activity context, final SettingsListener listener) {
        final SharedPreferences prefs = context.getSharedPreferences("rateAppPref", Context.MODE_PRIVATE);
        View layout = LayoutInflater.from(context).inflate(R.layout.dialog_settings, null);
        CheckBox hiddenFile = layout.findViewById(R.id.hiddenFile);
        hiddenFile.setChecked(prefs.getBoolean("showHiddenFiles", false));
        hiddenFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onHiddenFilesToggled(isChecked);
                }
            }
        });

        CheckBox showProgress = layout.findViewById(R.id.showProgress);
        showProgress.setChecked(prefs.getBoolean("showUnrarProgress", false));
        showProgress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (listener != null) {
                    listener.onProgressToggled(isChecked);
                }
            }
        });

        // The dialog is created before the later click handlers are attached, because they capture
        // it in order to dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();

        CheckBox englishView = layout.findViewById(R.id.englishView);
        englishView.setChecked(prefs.getBoolean("useEnglishInterface", false));
        // The toggle has an effect only when the context is a LocalizationActivity; otherwise the
        // checkbox changes but nothing is saved. commit() writes synchronously before setLocale
        // runs. Unchecking switches the locale to the device's default language.
        englishView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (context instanceof LocalizationActivity) {
                    LocalizationActivity activity = (LocalizationActivity) context;
                    prefs.edit().putBoolean("useEnglishInterface", isChecked).commit();
                    if (isChecked) {
                        activity.setLocale("en");
                    } else {
                        activity.setLocale(Locale.getDefault().getLanguage());
                    }
                }
            }
        });

        ImageView versionIcon = layout.findViewById(R.id.versionIcon);
        TextView versionName = layout.findViewById(R.id.versionName);
        // A licensed install shows the premium icon and text; any other install shows the Pro
        // ones.
        if (LicenseChecker.isLicensed()) {
            versionIcon.setImageResource(R.drawable.ic_premium);
            versionName.setText(R.string.get_premium);
        } else {
            versionIcon.setImageResource(R.drawable.ic_pro);
            versionName.setText(R.string.get_pro);
        }

        View versionLayout = layout.findViewById(R.id.versionLayout);
        versionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each row handler dismisses the panel first and prints any failure, so the
                    // row's action still runs.
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (listener != null) {
                    listener.onVersionClick();
                }
            }
        });

        layout.findViewById(R.id.browserShorcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The shortcut flag is recorded in the separate "private_vault_pref" preferences,
                // and only when createBrowserShortcut returns true.
                if (AppUtils.createBrowserShortcut(context)) {
                    context.getSharedPreferences("private_vault_pref", Context.MODE_PRIVATE)
                            .edit().putBoolean("createdBrowserShortcut", true).apply();
                }
            }
        });

        layout.findViewById(R.id.helpLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Picks one of two fixed web addresses depending on the build. If no app can open
                // it, the Throwable is printed and ignored.
                String url = AppUtils.isPrivateVaultApp() ? "https://www.youtube.com/watch?v=1h03wWuPhUg" :
                        "https://www.youtube.com/watch?v=mxneFc0s_gA";
                try {
                    context.startActivity(new Intent("android.intent.action.VIEW").setData(Uri.parse(url)));
                } catch (Throwable e2) {
                    e2.printStackTrace();
                }
            }
        });

        layout.findViewById(R.id.feedbackLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The URL comes from FeedbackUtils and is handed to AppUtils.openApp, which
                // decides how to open it.
                String url = FeedbackUtils.getFeedbackUrl(context);
                AppUtils.openApp(context, url);
            }
        });

        // The version row is set here, after its label was chosen above, and it is hidden when
        // DigestUtils reports that an unlocked version is present.
        if (DigestUtils.hasUnlockedVersion(context)) {
            versionLayout.setVisibility(View.GONE);
        } else {
            versionLayout.setVisibility(View.VISIBLE);
        }

        // Exceptions from show() are printed, and the dialog is returned even if it was not shown.
        try {
            dialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return dialog;
    }

    /**
     * Called when the single OK button of showOkDialog or showConfirmDialog is pressed.
     */
    public interface OkListener {
        void onOk();
    }

    /**
     * The dialog passed in has already been dismissed in showChoiceDialogLabels. In
     * showYesNoDialog it is still open and gets dismissed or cancelled after the call returns.
     */
    public interface ConfirmListener {
        void onPositive(DialogInterface dialog);

        void onNegative(DialogInterface dialog);
    }

    /**
     * onSubmit receives the text exactly as entered in showInputDialogFull, and onCancel fires
     * only for the Cancel button.
     */
    public interface InputListener {
        void onSubmit(String input);

        void onCancel();
    }

    /**
     * isFolder reflects the tag-based checkbox in showCreateFileDialog at the moment OK is
     * pressed.
     */
    public interface CreateFileListener {
        void onSubmit(String input, boolean isFolder);

        void onCancel();
    }

    /**
     * Receives the masked input from showPasswordDialog. No method exists for cancel.
     */
    public interface PasswordListener {
        void onPassword(String password);
    }

    /**
     * Each method matches one button in showProDialog, and it is called after the dialog is
     * dismissed.
     */
    public interface ProDialogListener {
        void onPro();

        void onCancel();

        void onPremium();
    }

    /**
     * Resolves both strings before delegating, so the context must be non-null here even though
     * showOkDialog checks for null. The null and finishing-Activity rules of showOkDialog still
     * apply.
     */
    public static Dialog showOkDialogByResId(final Context context, int resTitle, int resMsg, OkListener listener) {
        String title = context.getResources().getString(resTitle);
        String message = context.getResources().getString(resMsg);
        return showOkDialog(context, title, message, listener);
    }

    /**
     * Delegates to showYesNoDialog, an AlertDialog that is shown at once and cannot be cancelled,
     * rather than the custom-layout showChoiceDialog.
     */
    public static Dialog showChoiceDialogByResId(final Context context, int resTitle, int resMsg, final ConfirmListener listener) {
        String title = context.getResources().getString(resTitle);
        String message = context.getResources().getString(resMsg);
        return showYesNoDialog(context, title, message, listener);
    }

    /**
     * Returns null for a null context, a finishing Activity, or when create() or show() throws.
     * Any non-null context must be an Activity because of the cast. Since the dialog is not
     * cancelable, only the two buttons close it.
     */
    public static Dialog showYesNoDialog(final Context context, String title, String message,
                                         final ConfirmListener listener) {
        if (context == null) return null;

        if (((Activity) context).isFinishing()) {
            return null;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        // set title
        alertDialogBuilder.setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The listener runs before the explicit dismiss, so the dialog is still
                    // showing during onPositive. A failure to dismiss is printed and ignored.
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onPositive(dialog);
                        }

                        try {
                            dialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    // cancel() is used instead of dismiss(), so any cancel listener on the dialog
                    // also fires. onNegative runs first.
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            listener.onNegative(dialog);
                        }
                        dialog.cancel();
                    }
                });

        try {
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            return alertDialog;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Shows a notice titled with the app name. Any exception while building or showing it is
     * printed and ignored, so the call never throws from that code.
     */
    public static void showAppMessage(Context context, String message) {
        try {
            showNoticeDialog(context, context.getString(R.string.app_name), message).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
