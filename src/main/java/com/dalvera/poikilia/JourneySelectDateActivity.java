/*
 * Lets the user pick when a journey should depart or arrive and sends the answer back to the
 * planner. The journey comes in as EXTRA_JOURNEY, but the pickers start at the current clock
 * rather than at its stored time. Picker listeners copy each change into mDateTime, and checkDate
 * pulls any moment in the past back to now. Done writes the arrive flag and the formatted time
 * into the journey and returns it with RESULT_OK; Up finishes with no result.
 */
package com.dalvera.poikilia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.dalvera.poikilia.model.Journey;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class JourneySelectDateActivity extends ActionBarActivity {

	private Journey mJourney;
	/**
	 * The chosen moment, which chooseResult formats. It keeps the seconds of the moment the screen
	 * opened, since only date, hour and minute are ever set.
	 */
	private Calendar mDateTime;
	/**
	 * Copies of the picker values; month is zero-based, as in both Calendar and DatePicker.
	 */
	private int mHour, mMin;
	private int mYear, mMonth, mDay;
	private TimePicker mTimePicker;
	private DatePicker mDatePicker;
	private RadioButton mArrivalCheckBox;
	private RadioButton mDepartCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mJourney = (Journey) getIntent().getSerializableExtra(
				JourneyPlannerActivity.EXTRA_JOURNEY);

		setContentView(R.layout.journey_set_date);

		mTimePicker = (TimePicker) findViewById(R.id.timePicker);
		mDatePicker = (DatePicker) findViewById(R.id.datePicker);

		mDepartCheckBox = (RadioButton) findViewById(R.id.rb_depart);
		mArrivalCheckBox = (RadioButton) findViewById(R.id.rb_arrive);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.select_time_title);
		}

		mDateTime = Calendar.getInstance();

		mHour = mDateTime.get(Calendar.HOUR_OF_DAY);
		mMin = mDateTime.get(Calendar.MINUTE);

		mYear = mDateTime.get(Calendar.YEAR);
		mMonth = mDateTime.get(Calendar.MONTH);
		mDay = mDateTime.get(Calendar.DAY_OF_MONTH);

		// The 24-hour view matches the HH pattern used when the time is formatted.
		mTimePicker.setIs24HourView(true);
		mTimePicker.setCurrentHour(mHour);
		mTimePicker.setCurrentMinute(mMin);

		mTimePicker
				.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay,
							int minute) {

						mHour = hourOfDay;
						mMin = minute;

						mDateTime.set(Calendar.HOUR_OF_DAY, mHour);
						mDateTime.set(Calendar.MINUTE, mMin);

						checkDate();

					}
				});

		// init both shows today's date and attaches the listener; the time picker got its listener
		// separately above.
		mDatePicker.init(mYear, mMonth, mDay,
				new DatePicker.OnDateChangedListener() {

					@Override
					public void onDateChanged(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						mYear = year;
						mMonth = monthOfYear;
						mDay = dayOfMonth;

						mDateTime.set(Calendar.DAY_OF_MONTH, mDay);
						mDateTime.set(Calendar.MONTH, mMonth);
						mDateTime.set(Calendar.YEAR, mYear);

						checkDate();

					}
				});
		// Departure is the default, which matches arrive 0 on the planner.
		mDepartCheckBox.setChecked(true);
		mArrivalCheckBox.setChecked(false);

		// The two buttons are kept exclusive by hand: checking one unchecks the other. A tap does
		// not uncheck a checked RadioButton, so exactly one stays checked.
		mDepartCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							mArrivalCheckBox.setChecked(false);
						}
					}
				});

		mArrivalCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						if (isChecked) {
							mDepartCheckBox.setChecked(false);
						}
					}
				});

		// Tapping the whole row checks its button, whose listener then unchecks the other one.
		findViewById(R.id.ll_arrive).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mArrivalCheckBox.setChecked(true);
			}
		});

		findViewById(R.id.ll_depart).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDepartCheckBox.setChecked(true);
			}
		});

		// Hide the year field of the date picker via reflection
		try {
			// Only fields declared by the picker's own runtime class are searched. If neither name
			// exists, nothing is hidden. With the year hidden, the year stays today's or whatever
			// checkDate sets.
			Field[] datePickerDialogFields = mDatePicker.getClass()
					.getDeclaredFields();
			for (Field datePickerDialogField : datePickerDialogFields) {
				if (datePickerDialogField.getName().equals("mYearPicker")
						|| datePickerDialogField.getName().equals(
								"mYearSpinner")) {
					datePickerDialogField.setAccessible(true);
					Object yearPicker = datePickerDialogField.get(mDatePicker);
					((View) yearPicker).setVisibility(View.GONE);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the choice out of the past: if mDateTime is before now, it is set to now and both
	 * pickers are moved to match. At 14.30, choosing 13.00 today snaps back to 14.30, while 13.00
	 * tomorrow stands. Calling init again shows the new date and attaches a listener with the same
	 * body.
	 */
	private void checkDate() {

		Calendar current = Calendar.getInstance();
		if (mDateTime.compareTo(current) < 0) {

			mDateTime.setTimeInMillis(current.getTimeInMillis());
			mHour = mDateTime.get(Calendar.HOUR_OF_DAY);
			mMin = mDateTime.get(Calendar.MINUTE);

			mYear = mDateTime.get(Calendar.YEAR);
			mMonth = mDateTime.get(Calendar.MONTH);
			mDay = mDateTime.get(Calendar.DAY_OF_MONTH);

			mTimePicker.setCurrentHour(mHour);
			mTimePicker.setCurrentMinute(mMin);

			mDatePicker.init(mYear, mMonth, mDay,
					new DatePicker.OnDateChangedListener() {

						@Override
						public void onDateChanged(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {

							mYear = year;
							mMonth = monthOfYear;
							mDay = dayOfMonth;

							mDateTime.set(Calendar.DAY_OF_MONTH, mDay);
							mDateTime.set(Calendar.MONTH, mMonth);
							mDateTime.set(Calendar.YEAR, mYear);

							checkDate();

						}
					});

		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The pickers get back their shown date and time here without calling their listeners.
		mDateTime.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
				mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
	}

	/**
	 * Sets arrive to 1 for arrival and 0 for departure, the values the planner's updateUi reads.
	 * The launching intent is reused as the result, with EXTRA_JOURNEY replaced by the updated
	 * journey.
	 */
	private void chooseResult() {

		mJourney.arrive = mArrivalCheckBox.isChecked() ? 1 : 0;
		mJourney.time = new SimpleDateFormat("dd.MM.yyyy HH.mm")
				.format(new Date(mDateTime.getTimeInMillis()));

		Intent intent = getIntent();
		intent.putExtra(JourneyPlannerActivity.EXTRA_JOURNEY, mJourney);

		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.menu_journey_date, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();

		// Up only finishes, so the planner gets RESULT_CANCELED and keeps its form.
		if (itemId == R.id.action_done) {

			chooseResult();
			return true;

		} else if (itemId == android.R.id.home) {
			finish();

		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

}
