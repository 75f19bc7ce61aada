/*
 * Shows AMap POI search results as a list, one row per PoiItem with its title and a built address
 * line. setNewData replaces the whole list and redraws every row. A row click hands that row's
 * PoiItem to the listener registered at the time of the click.
 */
package com.meltatec.mpm.shell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * POI地点搜索结果适配器
 */
public class PoiSearchAdapter extends RecyclerView.Adapter<PoiSearchAdapter.ViewHolder> {

    private Context context;
    /**
     * The list is kept by reference and may become null through setNewData(null); getItemCount
     * treats null as zero rows.
     */
    private List<PoiItem> poiList = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(PoiItem item);
    }

    public PoiSearchAdapter(Context context) {
        this.context = context;
    }

    public void setNewData(List<PoiItem> data) {
        this.poiList = data;
        // Each new data set triggers a full redraw, with no item-level change animations.
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_poi_search, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // With zero rows RecyclerView should not bind, so this return only matters if the list is
        // cleared without a fresh notify.
        if (poiList == null || poiList.size() == 0) {
            return;
        }

        final PoiItem item = poiList.get(position);

        // 设置名称
        holder.tvPoiName.setText(item.getTitle());

        // 设置地址
        StringBuilder address = new StringBuilder();
        // Parts are joined with no separator in the order province, city, getAdName, snippet, and
        // null or empty parts are skipped. For example, "A", "B", null, "C" gives "ABC".
        if (item.getProvinceName() != null && !item.getProvinceName().isEmpty()) {
            address.append(item.getProvinceName());
        }
        if (item.getCityName() != null && !item.getCityName().isEmpty()) {
            address.append(item.getCityName());
        }
        if (item.getAdName() != null && !item.getAdName().isEmpty()) {
            address.append(item.getAdName());
        }
        if (item.getSnippet() != null && !item.getSnippet().isEmpty()) {
            address.append(item.getSnippet());
        }

        holder.tvPoiAddress.setText(address.toString());

        // 点击事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return poiList == null ? 0 : poiList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvPoiName;
        TextView tvPoiAddress;

        public ViewHolder(View itemView) {
            super(itemView);
            // Both views must exist in item_poi_search; otherwise findViewById gives null and
            // onBindViewHolder fails on setText.
            tvPoiName = itemView.findViewById(R.id.tv_poi_name);
            tvPoiAddress = itemView.findViewById(R.id.tv_poi_address);
        }
    }
}
