/*
 * Shows a list of countries as a single-choice list, each row with a flag, a name and a radio
 * button, and keeps the chosen country's two-letter code inside the adapter. Tapping a row or its
 * radio button stores that code and redraws every row so that only the matching one is checked. It
 * then tells the listener given to setOnClickListener which position was picked. Row views are
 * recycled through a holder kept in each view's tag.
 */
package ru.talvinex.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import ru.talvinex.R;
import ru.talvinex.api.model.info.InfoCountry;
import ru.talvinex.helper.LSCountryCodesHelper;

/**
 * Адаптер для выбора страны
 */
public final class RegistrationCountryAdapter extends ArrayAdapter<InfoCountry> {

    /**
     * Caches a row's child views so that a recycled row skips findViewById; it is stored as the
     * row's tag.
     */
    private static class PlaceHolder {
        ImageView imageView;
        TextView textView;
        RadioButton choiceButton;
    }

    /**
     * Two-letter code of the chosen country, compared with each item's getAlpha2Name; while it is
     * null or empty no row is checked.
     */
    private String mSelectedItem;
    /**
     * Gets the picked position; while it is null, clicks only change the selection.
     */
    private DialogInterface.OnClickListener mListener;

    /**
     * Конструктор.
     *
     * @param aContext контекст
     * @param aObjects список стран
     * @param aItem код выбранной страны
     */
    public RegistrationCountryAdapter(Context aContext, List<InfoCountry> aObjects, String aItem) {
        super(aContext, R.layout.item_reg_country, aObjects);
        mSelectedItem = aItem;
    }

    /** {@inheritDoc} */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final PlaceHolder holder;
        if (view == null) {
            view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_reg_country, parent, false);
            holder = new PlaceHolder();
            holder.imageView = (ImageView) view.findViewById(R.id.itemImage);
            holder.textView = (TextView) view.findViewById(R.id.itemTitle);
            holder.choiceButton = (RadioButton) view.findViewById(R.id.itemBtn);
            view.setTag(holder);
        } else {
            // A recycled row already carries the holder set in the inflate branch.
            holder = (PlaceHolder) view.getTag();
        }

        final InfoCountry infoCountry = getItem(position);
        // With no item at this position the row is returned without being filled.
        if (infoCountry == null || holder == null) {
            return view;
        }

        holder.textView.setText(infoCountry.getName());
        holder.imageView.setImageResource(LSCountryCodesHelper.getCountryFlagResource(infoCountry.getAlpha2Name()));
        // The checked state is worked out again on every bind, so a recycled row never keeps the
        // check of the country it showed before.
        holder.choiceButton.setChecked(infoCountry.getAlpha2Name().equals(mSelectedItem));
        holder.choiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the country that is already chosen does nothing, with no redraw and no
                // listener call. Example: with "RU" chosen, tapping RU is ignored, while tapping
                // KZ stores "KZ" and reports that row's position.
                if (TextUtils.isEmpty(mSelectedItem) || !infoCountry.getAlpha2Name().equals(mSelectedItem)) {
                    mSelectedItem = infoCountry.getAlpha2Name();

                    // Redraw before notifying so that every visible row unchecks except the new
                    // choice.
                    notifyDataSetChanged();

                    if (mListener != null) {
                        // The dialog argument is passed as null; only the position carries
                        // information.
                        mListener.onClick(null, position);
                    }
                }
            }
        });
        // A tap anywhere on the row runs the same selection logic as the radio button.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(mSelectedItem) || !infoCountry.getAlpha2Name().equals(mSelectedItem)) {
                    mSelectedItem = infoCountry.getAlpha2Name();

                    notifyDataSetChanged();

                    if (mListener != null) {
                        mListener.onClick(null, position);
                    }
                }

            }
        });

        return view;
    }

    public void setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        mListener = onClickListener;
    }

    /**
     * Получение color accent.
     *
     * @param ctx контекст
     * @return color accent или 0
     */
    private int fetchAccentColor(Context ctx) {
        // Reads colorAccent through obtainStyledAttributes and returns 0 when it can't be resolved
        // or Resources.NotFoundException is thrown.
        TypedValue typedValue = new TypedValue();
        int color = 0;
        TypedArray a = null;
        try {
            a = ctx.obtainStyledAttributes(typedValue.data, new int[]{R.attr.colorAccent});
            color = a.getColor(0, 0);
        } catch (Resources.NotFoundException e) {
            //ignore
        } finally {
            // Recycled in finally so the TypedArray is released even when the lookup throws.
            if (a != null) {
                a.recycle();
            }
        }
        return color;
    }
}
