/*
 * Edits a time of day in a dialog and stores it as epoch milliseconds. The calendar field holds
 * the current value: onSetInitialValue fills it from storage or the default, onBindDialogView
 * copies its hour and minute into the picker built by onCreateDialogView, and onDialogClosed
 * writes the picker back into it. After that write, it refreshes the summary and persists the new
 * milliseconds if the change listener accepts them. Only hour, minute and second change, so the
 * calendar's date part is kept.
 */
package uk.org.galrivio.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.signage.player.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Time Preference dialog
 */
public class TimePreference extends DialogPreference {
	/**
	 * Created by onCreateDialogView and read by onBindDialogView and onDialogClosed, so it is null
	 * until the dialog is first built.
	 */
	public TimePicker picker = null;
	public GregorianCalendar calendar;
	
	public TimePreference(Context context) {
		this(context, null);
	}

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setPositiveButtonText(R.string.prefs_set);
		this.setNegativeButtonText(R.string.prefs_cancel);
		
		this.calendar = new GregorianCalendar();
	}
	
	@Override
	public final CharSequence getSummary()
	{
		if (this.calendar == null) return null;
		Date date = new Date(this.calendar.getTimeInMillis());
		// Uses the default locale's time format, so the summary shows the time of day only, never
		// the date.
		return DateFormat.getTimeInstance().format(date);
	}
	
	@Override
	public final void onBindDialogView(View v) {
		super.onBindDialogView(v);
		this.picker.setCurrentHour(this.calendar.get(Calendar.HOUR_OF_DAY));
		this.picker.setCurrentMinute(this.calendar.get(Calendar.MINUTE));
	}
	
	@Override
	public final View onCreateDialogView() {
		this.picker = new TimePicker(getContext());
		return this.picker;
	}
	
	@Override
	public final void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			this.calendar.set(Calendar.HOUR_OF_DAY, this.picker.getCurrentHour() );
			this.calendar.set(Calendar.MINUTE, this.picker.getCurrentMinute() );
			// Zeroing seconds means picking 09:30 stores the milliseconds of 09:30:00 on the
			// calendar's date; milliseconds are left as they were.
			this.calendar.set(Calendar.SECOND, 0);
			
			setSummary(getSummary());
			if (callChangeListener(this.calendar.getTimeInMillis() )) {
				persistLong(this.calendar.getTimeInMillis());
				notifyChanged();
			}
		}
	}
	
	@Override
	public final Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}
	
	@Override
	public final void onSetInitialValue(boolean restore, Object defaultValue) {
		if (restore) {
			if (defaultValue == null) {
				long timeInMillis;
				
				try {
					timeInMillis = getPersistedLong(System.currentTimeMillis());
				} catch (ClassCastException e) {
					try {
						timeInMillis = Long.parseLong(getPreferenceManager().getSharedPreferences().getString(getKey(), String.valueOf(System.currentTimeMillis()) ));
					} catch (NumberFormatException nfe) {
						timeInMillis = System.currentTimeMillis();
					}
				}

				calendar.setTimeInMillis(timeInMillis );
			
			} else {
				this.calendar.setTimeInMillis( Long.parseLong(getPersistedString((String)defaultValue)) );
			}
		} else {
			if (defaultValue == null) {
				this.calendar.setTimeInMillis(System.currentTimeMillis());
			} else {
				this.calendar.setTimeInMillis(Long.parseLong((String) defaultValue));
			}
		}
	
		setSummary(getSummary());
	}
	
}
