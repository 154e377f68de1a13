/*
 * Shows keywords as one text row each, displaying each keyword's name. setItemList replaces the
 * list and refreshes the view, and a null list counts as empty. Each row is inflated once, and its
 * text view is kept in a tag holder for reuse.
 */
package com.galdarix.sgj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdarix.sgj.R;
import com.galdarix.sgj.SGJApplication;
import com.galdarix.sgj.bean.Keyword;
import com.galdarix.sgj.util.Utiles;

import java.util.List;

public class SearchKeywordAdapter
        extends BaseAdapter {

    private Context mContext;
    private List<Keyword> itemList;
    private SGJApplication app;
    private int spacing;

    public SearchKeywordAdapter(Context context, List<Keyword> itemList) {

        mContext = context;
        this.itemList = itemList;
        app = (SGJApplication) context.getApplicationContext();
        spacing = Utiles.dip2px(context, 5.0f);
    }

    public List<Keyword> getItemList() {

        return itemList;
    }

    /**
     * The adapter keeps the caller's list itself, so this refresh makes the list show the new
     * contents.
     */
    public void setItemList(List<Keyword> itemList) {

        this.itemList = itemList;
        notifyDataSetChanged();
    }

    private class ViewHolder {

        TextView tv_name;

    }

    @Override
    public int getCount() {

        return itemList == null ? 0 : itemList.size();
    }

    /**
     * Declared to return Keyword instead of Object, so callers get the keyword without a cast.
     */
    @Override
    public Keyword getItem(int position) {

        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Keyword item = itemList.get(position);
        ViewHolder mViewHolder;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        final View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_search_keyword, null);

            mViewHolder = new ViewHolder();
            mViewHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);

            view.setTag(mViewHolder);
        } else {
            view = convertView;
            mViewHolder = (ViewHolder) view.getTag();
        }

        // The name is set on every bind, because a recycled row still shows the text of the row it
        // last held.
        mViewHolder.tv_name.setText(item.getName());

        return view;
    }

}
