/*
 * Lists AMap POI search results in a RecyclerView, one row per PoiItem with its title and a
 * combined address, and hands a tapped PoiItem to a listener. The list is null until setNewData
 * supplies one and redraws. getItemCount treats null as zero rows, so binding never runs before
 * then.
 */
package com.meltatec.children.add;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.meltatec.children.R;

import java.util.List;

public class MapSearchAdapter extends RecyclerView.Adapter<MapSearchAdapter.MapSearchViewHolder> {
    private Context context;

    /**
     * Held by reference, not copied: MapSearchFragment clears this same list in place and then
     * calls notifyDataSetChanged itself.
     */
    private List<PoiItem> list;

    protected OnItemClickListener mItemClickListener;

    public MapSearchAdapter(Context context) {
        this.context = context;
    }

    public interface OnItemClickListener {
        void onItemClick(PoiItem poiItem);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }


    @NonNull
    @Override
    public MapSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new MapSearchViewHolder(LayoutInflater.from(context).inflate(R.layout.item_map_search, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull MapSearchViewHolder holder, int position) {
        // Only an empty list needs guarding here; a null list never reaches binding because
        // getItemCount returned zero.
        if (list.size() != 0) {
            PoiItem poiItem = list.get(position);
            holder.name.setText(poiItem.getTitle());
            // Province, city, ad name and snippet are joined in that order with no separator.
            holder.address.setText(poiItem.getProvinceName() + poiItem.getCityName() + poiItem.getAdName() + poiItem.getSnippet());
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mItemClickListener != null) {
                    // The item is read from the list current at tap time, at the position captured
                    // when the row was bound.
                    mItemClickListener.onItemClick(list.get(position));
                }
            }
        });

    }


    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    /**
     * Replaces the list reference and redraws every row.
     */
    public void setNewData(List<PoiItem> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    class MapSearchViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        TextView address;


        public MapSearchViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.tv_map_search_title);
            address = view.findViewById(R.id.address);
        }
    }
}
