/*
 * Shows each Type as a list row with a title, an image picked from its name and, when it has
 * children, a count, and opens a LineTopicFragment for a tapped row. setItems refills the base
 * adapter's original and visible lists, and getView reuses a PlaceHolder cached in each row's tag
 * to skip repeated view lookups.
 */
package ru.talvinex.adapter;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.talvinex.LSApplication;
import ru.talvinex.R;
import ru.talvinex.api.model.line.Type;
import ru.talvinex.fragment.LineTopicFragment;
import ru.talvinex.helper.TypeImageHelper;

public final class LineCategoryAdapter extends LineBaseAdapter<Type> {

    /**
     * Kept to reach the fragment manager on click, where it is cast to AppCompatActivity, so a
     * plain Activity would throw there.
     */
    private final Activity mActivity;

    public LineCategoryAdapter(Activity context, int textViewResourceId, List<Type> objects) {
        super(context, textViewResourceId, objects);

        mActivity = context;
    }

    /**
     * Both lists get identical contents before updateFilterRange runs on them.
     */
    public void setItems(List<Type> items) {
        mOriginalItems.clear();
        mItems.clear();
        mOriginalItems.addAll(items);
        mItems.addAll(items);
        updateFilterRange();
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        PlaceHolder holder;
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_line_category, parent, false);
            holder = new PlaceHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PlaceHolder) convertView.getTag();
        }

        final Type itemType = getItem(position);
        if (itemType != null && holder != null) {
            holder.titleView.setText(itemType.getTitle());

            if (itemType.hasChildren()) {
                // Visibility is set in both branches because a recycled row may still show the
                // previous item's count.
                holder.countContainer.setVisibility(View.VISIBLE);
                // Appending "" passes text to setText, so a numeric value is not read as a string
                // resource id.
                holder.countView.setText(itemType.getFSub() + "");
            } else {
                holder.countContainer.setVisibility(View.GONE);
            }

            holder.imageView.setBackgroundResource(TypeImageHelper.getResourceIdByTypeName(itemType.getName()));

            // Set on every bind so a recycled row opens the item it now shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity != null) {
                        final FragmentTransaction ft = ((AppCompatActivity) mActivity).getSupportFragmentManager().beginTransaction();
                        // Phones replace the main content while tablets add to the panel
                        // container; both use the same named back stack so Back returns here.
                        if (!LSApplication.getInstance().isTablet()) {
                            ft.replace(R.id.mainContainer, LineTopicFragment.newInstance(itemType.getNid(), itemType.getTitle()))
                                    .addToBackStack("ls_line_back_stack");
                        } else {
                            ft.add(R.id.main_panel_container, LineTopicFragment.newInstance(itemType.getNid(), itemType.getTitle()))
                                    .addToBackStack("ls_line_back_stack");
                        }
                        // Permits committing after state is saved, accepting that the transaction
                        // may be lost on restore.
                        ft.commitAllowingStateLoss();
                    }
                }
            });
        }
        return convertView;
    }

    private static class PlaceHolder {
        final ImageView imageView;
        final TextView titleView;
        final TextView countView;
        final View countContainer;

        public PlaceHolder(View aRootView) {
            imageView = (ImageView) aRootView.findViewById(R.id.imageLineCategoryItem);
            titleView = (TextView) aRootView.findViewById(R.id.titleLineCategoryItem);
            countView = (TextView) aRootView.findViewById(R.id.titleLineCategoryNumber);
            countContainer = aRootView.findViewById(R.id.containerLineCategoryNumber);
        }
    }
}
