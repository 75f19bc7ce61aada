/*
 * Feeds a list of RightItemModel entries to a list or grid widget, inflating gridview_item rows
 * that show each entry's name with its image above the text. Each inflated row keeps a
 * ShareViewHolder as its tag, so a recycled view skips inflation and the findViewById lookup, and
 * is only refilled for the new position.
 */
package com.meltatec.children.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meltatec.children.R;
import com.meltatec.children.model.RightItemModel;

import java.util.List;

public class ShareAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private List<RightItemModel> itemList;

    class ShareViewHolder {
        TextView text;
        Drawable image;
    }

    public ShareAdapter(Context context, List<RightItemModel> itemList) {
        this.itemList = itemList;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ShareViewHolder holder;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.gridview_item, null);
            holder = new ShareViewHolder();
            holder.text = view.findViewById(R.id.text_view);
            view.setTag(holder);
        } else {
            holder = (ShareViewHolder) view.getTag();
        }
        RightItemModel model = itemList.get(position);
        // A null entry is not cleared, so a recycled view keeps whatever text and drawable it last
        // showed.
        if (model != null) {
            holder.text.setText(model.getName());
            // setCompoundDrawables draws with the drawable's existing bounds, so getImage must
            // return a drawable whose bounds are already set; the image fills the top slot.
            holder.text.setCompoundDrawables(null,model.getImage() , null, null);
        }
        return view;
    }
}
