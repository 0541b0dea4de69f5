/*
 * Lets a list preference hold several ticks. When the dialog opens, the stored string is split and
 * each entry value is ticked if it is found. Clicks change the tick array in place, and on OK the
 * ticked values are joined back in entry order. Cancel leaves the stored value unchanged.
 */
package com.soltenix.android.ballroll.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.soltenix.android.ballroll.util.GameSettings;

/**
 * A ListPreference on which several entries can be ticked; the ticked values are stored as one
 * string joined by "|", e.g. "white|blue".
 */
public class ListPreferenceMultiSelect extends ListPreference {

	/** Every value the ball-colours setting offers. */
	public static final String[] allValues = {"alternate", "white", "blue", "green", "yellow", "magenta",
			"steel"};

	private boolean[] checked;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The entries of a stored value; null or "" gives none. */
	public static String[] parseStoredValue(String value) {
		if (value == null || value.length() == 0) {
			return new String[0];
		}
		// The bar is escaped because split takes a regular expression, in which a lone bar would
		// split between every character.
		return value.split("\\|");
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		String[] stored = parseStoredValue(getValue());
		// A fresh array each time the dialog opens, shared with the click listener below.
		checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			checked[i] = GameSettings.containsItem(stored, values[i].toString());
		}
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// checked is null if the dialog closes before it was prepared.
		if (!positiveResult || checked == null) {
			return;
		}
		CharSequence[] values = getEntryValues();
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (checked[i]) {
				if (value.length() > 0) {
					value.append("|");
				}
				value.append(values[i]);
			}
		}
		String newValue = value.toString();
		// Nothing ticked stores "", which parseStoredValue reads back as no entries. A listener
		// that returns false keeps the old value.
		if (callChangeListener(newValue)) {
			setValue(newValue);
		}
	}
}
