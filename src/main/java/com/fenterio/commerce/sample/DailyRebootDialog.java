/*
 * Plain dialog with four buttons: three dismiss it and then set, read or clear the daily reboot
 * time through MainActivity, and the fourth just closes it.
 */
package com.fenterio.commerce.sample;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TimePicker;

import com.fenterio.commerce.datatype.ECLTime;

/**
 * Helper class to implement user input for daily reboot time.
 */
class DailyRebootDialog extends Dialog {
	private final MainActivity mainActivity;

	DailyRebootDialog(Context context, MainActivity mainActivity) {
		super(context);
		this.mainActivity = mainActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.v4_daily_reboot);

		setTitle(R.string.v4_daily_reboot);

		// The dialog is dismissed first, and then the picker value is read; the view lookup still
		// works on the dismissed dialog.
		findViewById(R.id.set_reboot_time_button).setOnClickListener(view -> {
			dismiss();
			TimePicker timePicker = (TimePicker) findViewById(R.id.daily_reboot_time_picker);
			// The picker reports hours 0–23, so 2:30 PM becomes ECLTime(14, 30).
			mainActivity.setDailyRebootTime(
					new ECLTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute()));
		});

		findViewById(R.id.get_reboot_time_button).setOnClickListener(v -> {
			dismiss();
			mainActivity.getDailyRebootTime();
		});

		findViewById(R.id.reset_reboot_time_button).setOnClickListener(view -> {
			dismiss();
			// Sends null instead of a time.
			mainActivity.setDailyRebootTime(null);
		});

		findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
	}
}
