package ru.talvinex.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Date picker dialog. It opens at the date it was created with, or at today when none was given,
 * and reports the picked date as year, month (0-based, as in Calendar) and day.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String ARG_CALENDAR = "ls_arg_date_picker_calendar";

    public interface DatePickerListener {
        void onDateChanged(int year, int month, int day);
    }

    private DatePickerListener mListener;

    public static DatePickerFragment newInstance() {
        return new DatePickerFragment();
    }

    public static DatePickerFragment newInstance(GregorianCalendar calendar) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_CALENDAR, calendar);
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is not kept when the dialog is recreated; the host activity is used then if it
     * implements DatePickerListener.
     */
    public void setListener(DatePickerListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = null;
        Bundle args = getArguments();
        if (args != null && args.getSerializable(ARG_CALENDAR) instanceof Calendar) {
            calendar = (Calendar) args.getSerializable(ARG_CALENDAR);
        }
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        return new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        DatePickerListener listener = mListener;
        if (listener == null && getActivity() instanceof DatePickerListener) {
            listener = (DatePickerListener) getActivity();
        }
        if (listener != null) {
            listener.onDateChanged(year, month, dayOfMonth);
        }
    }
}
