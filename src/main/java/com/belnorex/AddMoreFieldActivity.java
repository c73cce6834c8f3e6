/*
 * Collects one extra field from the user: a name, a type picked from a dialog, and a value. It
 * returns the field to the calling activity as a PasswordRow extra named "passwordRow" with
 * RESULT_OK. The chosen type decides whether the save action reads the value from the text box or
 * from the date picker.
 */
package com.belnorex;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.belnorex.crypto.AppUtils;
import com.belnorex.model.PasswordRow;

import norvania.rarzip7ziptar.R;

public class AddMoreFieldActivity extends BaseActivity
{
	private EditText fieldNameView;
	private TextView fieldTypeText;
	private EditText fieldValueView;
	/**
	 * This is the default until the dialog is used, and it is copied into the row on save, so an
	 * untouched picker gives "text".
	 */
	private String fieldType = "text";
	private DatePicker datePicker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_more_field);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.add_more_field);
		}

		fieldNameView = findViewById(R.id.fieldName);
		fieldTypeText = findViewById(R.id.fieldType);
		fieldValueView = findViewById(R.id.fieldValue);
		datePicker = findViewById(R.id.dateValueView);

		// The whole type row is clickable, not only its label, and opens the type dialog.
		findViewById(R.id.fieldTypeLayout).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view) {
				showTypePicker();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_field, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle presses on the action bar items
		switch (item.getItemId())
		{
			case R.id.action_save:
				String name = fieldNameView.getText().toString().trim();
				String value = fieldValueView.getText().toString().trim();
				// In date mode, any text in the hidden value box is discarded and replaced by the
				// picker's date as year-month-day.
				if("date".equalsIgnoreCase(fieldType)) {
					// DatePicker.getMonth() is zero-based, so one is added: January gives
					// "2024-01-15".
					value = "" + datePicker.getYear();
					int month = datePicker.getMonth() + 1;
					if(month > 9) {
						value += "-" + month;
					} else {
						value += "-0" + month;
					}

					int day = datePicker.getDayOfMonth();
					if(day > 9) {
						value += "-" + day;
					} else {
						value += "-0" + day;
					}
				}
				
				// An empty name keeps the screen open with no result and no message, yet the press
				// is still reported as handled.
				if(TextUtils.isEmpty(name)) {
					return true;
				}
				
				PasswordRow row = new PasswordRow();
				row.name = name;
				// An empty value leaves the row's value unset. If applyPlainValue throws, the
				// error is only printed and the row is still returned without its value.
				if(!TextUtils.isEmpty(value)) {
					try {
						AppUtils.applyPlainValue(row,value);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				
				row.type = fieldType;
				row.isDefault = 0;
				
				Intent intent = new Intent();
				intent.putExtra("passwordRow",row);
				
				setResult(Activity.RESULT_OK, intent);
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void showTypePicker()
	{
		// The two arrays are parallel, and the clicked position indexes both, so type keywords and
		// shown labels must stay in the same order.
		final String[] types = new String[]{"text","password","url", "number", "date"};
		final CharSequence[] items = new CharSequence[]{getString(R.string.text), getString(R.string.password_text),
				getString(R.string.url_link), getString(R.string.number), getString(R.string.date)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.add));
		
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int position)
			{
				dialog.dismiss();
				fieldType = types[position];
				fieldTypeText.setText(items[position]);
				// Only one value input is visible at a time, matching what the save action will
				// read.
				if(types[position].equalsIgnoreCase("date")) {
					datePicker.setVisibility(View.VISIBLE);
					fieldValueView.setVisibility(View.GONE);
				} else {
					datePicker.setVisibility(View.GONE);
					fieldValueView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		builder.show();
	}
}
