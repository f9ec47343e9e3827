/*
 * Shows cash service points grouped by country as one flat list of country header rows and city
 * rows. The constructor drops countries without cities and adds a country header only when the
 * input holds more than one country. getItemId marks each row as country (0) or city (1), and
 * getView uses that to inflate the matching layout. Tapping a city opens that city's tabs screen,
 * as a fragment on phones and as a dialog on tablets.
 */
package ru.talvinex.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.csc.CscCity;
import ru.talvinex.api.model.csc.CscCountry;
import ru.talvinex.fragment.CSCTabsFragment;
import ru.talvinex.tablet.dialog.TabletCscTabDialogFragment;

public class CscAllAdapter extends BaseAdapter {

    /**
     * Caches the city row's name and shadow views in the row's tag.
     */
    private static class CityViewHolder {
        TextView cscCityNameView;
        View cscCountryShadowView;
    }

    /**
     * Countries and cities in display order; a country, when present, comes right before its
     * cities.
     */
    private final List<Object> mItems;
    private final Activity mActivity;

    public CscAllAdapter(Activity aActivity, List<CscCountry> aItems) {
        mItems = new ArrayList<>();
        mActivity = aActivity;

        //Превращаем список CscCountry в список Object
        final int count = aItems.size();
        // count is the size of the whole input, so headers appear whenever it holds more than one
        // country, even if all but one are dropped for having no cities.
        for (int i = 0; i < count; i++) {
            CscCountry country = aItems.get(i);
            //Проверим не пустой ли список городов
            if (country.getCities() != null && !country.getCities().isEmpty()) {
                //Добавляем Страну, только если она не единственная в списке
                if (count > 1) {
                    mItems.add(country);
                }
                //Кладем все города
                for (CscCity city : country.getCities()) {
                    mItems.add(city);
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // 0 marks a country and 1 a city; getView picks the layout from this value.
        final Object item = mItems.get(position);
        if (item instanceof CscCountry) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        final Object item = mItems.get(position);
        // Both item kinds return -1, which ListView treats as a type to ignore, so these rows are
        // not handed back for recycling.
        return (item instanceof CscCountry || item instanceof CscCity ? -1 : super.getItemViewType(position));
    }

    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final long itemId = getItemId(position);

        //Создадим вью в зависимости от типа элемента
        if (convertView == null || itemId != 2) {
            // itemId is only 0 or 1, so the check above passes on every call and each bind
            // inflates a new row, with a new holder for city rows.
            final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (itemId == 0) {
                convertView = inflater.inflate(R.layout.item_csc_country, parent, false);
            } else if (itemId == 1) {
                convertView = inflater.inflate(R.layout.item_csc_city, parent, false);

                final CityViewHolder holder = new CityViewHolder();
                holder.cscCityNameView = (TextView) convertView.findViewById(R.id.cscCityNameView);
                holder.cscCountryShadowView = convertView.findViewById(R.id.cscCountryShadowView);
                convertView.setTag(holder);
            }
        }

        final Object item = mItems.get(position);
        if (item instanceof CscCountry) {
            ((TextView) convertView).setText(((CscCountry) item).getName());
        } else if (item instanceof CscCity) {
            // The country row's root is used directly as a TextView, while the city row reads its
            // views from the holder set at inflation.
            CityViewHolder holder = (CityViewHolder) convertView.getTag();
            holder.cscCityNameView.setText(((CscCity) item).getName());
            // The shadow shows only on a city directly after a country header: country, city, city
            // shows it on the first city alone.
            holder.cscCountryShadowView.setVisibility((position > 0 && mItems.get(position - 1) instanceof CscCountry) ? View.VISIBLE : View.GONE);


            //Обработчик выбора города
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View aView) {
                    // Requires the activity to be an AppCompatActivity. On phones the city's tabs
                    // fragment replaces the main container and joins the back stack; on tablets it
                    // opens as a dialog.
                    FragmentManager fragmentManager = ((AppCompatActivity) mActivity).getSupportFragmentManager();
                    if(!LSApplication.getInstance().isTablet()){
                        fragmentManager.beginTransaction()
                                .replace(R.id.mainContainer, CSCTabsFragment.newInstance(((CscCity) item).getId())).addToBackStack(null)
                                .commitAllowingStateLoss();
                    }else{
                        TabletCscTabDialogFragment.showInstance(fragmentManager, ((CscCity) item).getId());
                    }
                }
            });
        }

        return convertView;
    }
}
