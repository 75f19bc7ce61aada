/*
 * Shows country name and dialing code rows in a RecyclerView and marks the selected row with a
 * check drawable to the right of the code. Selection lives in isClicks, one flag per row, and is
 * also persisted through SPStaticUtils under MOBILE_CODE_COUNTRY as a row position that binding
 * reads back. A row tap clears all flags, sets the tapped one, redraws, saves the position and
 * reports name and code to the listener. With no listener set, taps do nothing.
 */
package com.meltatec.children.add;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.meltatec.children.QunYiApplication;
import com.meltatec.children.R;
import com.meltatec.children.model.CountryCodeSelectModel;
import com.meltatec.children.utils.CommonVar;
import com.meltatec.children.utils.SPStaticUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.ViewHolder> {
    private List<CountryCodeSelectModel> mCountrycodeList;

    protected OnItemClickListener mItemClickListener;

    /**
     * One flag per row, sized once in the constructor, so the list must not grow afterwards or
     * get(position) goes out of range.
     */
    private List<Boolean> isClicks;

    /**
     * Loaded once per adapter from the application context; requireNonNull throws if that context
     * is not yet available. All rows share this one Drawable instance.
     */
    Drawable drawable = Objects.requireNonNull(QunYiApplication.Companion.getAppContext()).getResources().getDrawable(R.drawable.ic_selected);

    static class ViewHolder extends RecyclerView.ViewHolder {
        View countrycodeView;
        TextView country;
        TextView code;

        public ViewHolder(View view) {
            super(view);
            countrycodeView = view;
            country = view.findViewById(R.id.country_name);
            code = view.findViewById(R.id.country_code);
        }

    }

    public interface OnItemClickListener {

        void onItemClick(int position, String countryName, String countryCode);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public CountryCodeAdapter(List<CountryCodeSelectModel> countrycodeList) {
        mCountrycodeList = countrycodeList;
        isClicks = new ArrayList<>();
        // Every row starts unselected; binding later marks the saved position.
        for (int i = 0; i < mCountrycodeList.size(); i++) {
            isClicks.add(false);
        }
    }

    @Override
    public CountryCodeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.country_code_list, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // onBindViewHolder sets a new listener on this same itemView, which replaces this one.
        holder.countrycodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("","");

            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final CountryCodeAdapter.ViewHolder holder, final int position) {

        // Without bounds setCompoundDrawables would draw nothing; this sizes the check to the
        // drawable's minimum width and height.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

        if (mCountrycodeList.size() != 0)
        {

            CountryCodeSelectModel countryCodeSelect = mCountrycodeList.get(position);
            holder.country.setText(countryCodeSelect.getCountryName());
            holder.code.setText(countryCodeSelect.getCountryCode());

            // The saved position can only set a flag, never clear one. For example, with 3 saved,
            // binding row 3 sets isClicks[3] true and the row gets the check.
            if (position == SPStaticUtils.getInt(CommonVar.MOBILE_CODE_COUNTRY)) {
                isClicks.set(position, true);
            }

            if (isClicks.get(position)) {
                holder.code.setCompoundDrawables(null,null,drawable,null);
            } else {
                holder.code.setCompoundDrawables(null,null,null,null);
            }

        }

        // The click uses the position captured when this row was last bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mItemClickListener != null) {
                    // Clearing every flag first keeps one row checked; notifyDataSetChanged then
                    // rebinds the visible rows so the old check disappears.
                    for (int i = 0; i < isClicks.size(); i++) {
                        isClicks.set(i, false);
                    }
                    isClicks.set(position, true);
                    notifyDataSetChanged();
                    // Saved before the listener runs, so the next binding restores this row as
                    // selected.
                    SPStaticUtils.put(CommonVar.MOBILE_CODE_COUNTRY, position);
                    mItemClickListener.onItemClick(position
                            , mCountrycodeList.get(position).countryName
                            , mCountrycodeList.get(position).countryCode
                    );
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never called for it.
        return mCountrycodeList == null ? 0 : mCountrycodeList.size();
    }
}
