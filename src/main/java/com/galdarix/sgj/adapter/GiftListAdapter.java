/*
 * Shows gifts as cards in item_gift_list with a small image, name and price, and sizes each card
 * so two fit across the screen. setItemList swaps the list and redraws. Every bind recomputes the
 * card width from the screen width held by SGJApplication.
 */
package com.galdarix.sgj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.sgj.R;
import com.galdarix.sgj.SGJApplication;
import com.galdarix.sgj.bean.Gift;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.Utiles;

import java.util.List;

public class GiftListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Gift> itemList;
    private int spacing;
    private SGJApplication app;
    private ImageLoader mImageLoader;

    public GiftListAdapter(Context mContext,List<Gift> itemList) {
        this.mContext = mContext;
        this.itemList = itemList;
        mImageLoader = new ImageLoader(mContext);
        app = (SGJApplication) mContext.getApplicationContext();
        // Gap in pixels used by the width formula, computed once by Utiles.dip2px from 5.
        spacing = Utiles.dip2px(mContext, 5);
    }

    public List<Gift> getItemList() {
        return itemList;
    }

    public void setItemList(List<Gift> itemList) {
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList==null?0:itemList.size();
    }

    @Override
    public Gift getItem(int i) {
        return itemList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        Gift item = itemList.get(position);
        View v = view;
        ViewHolder mViewHolder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if(v == null){
            v = inflater.inflate(R.layout.item_gift_list, null);
            mViewHolder =  new ViewHolder();
            mViewHolder.iv = (ImageView)v.findViewById(R.id.iv);
            mViewHolder.tv_name = (TextView)v.findViewById(R.id.tv_name);
            mViewHolder.tv_price = (TextView)v.findViewById(R.id.tv_price);
            mViewHolder.ll = v.findViewById(R.id.ll);
            v.setTag(mViewHolder);
        }else{
            mViewHolder = (ViewHolder)v.getTag();
        }
        mImageLoader.addTask(item.getSmallImagePath(), mViewHolder.iv, 0);
        mViewHolder.tv_name.setText(item.getName());
        // The price is shown after a yuan sign and a full-width colon, with no formatting of the
        // number.
        mViewHolder.tv_price.setText("￥："+item.getPrice());
        // Three gaps are taken from the screen width and the rest is split in two; for example,
        // with a width of 1080 and spacing of 15, width is (1080 - 45) / 2 = 517.
        int width = (SGJApplication.getmWidth() -spacing*3)/2;
        // A freshly inflated view reports width 0 before layout, so it always gets the params; a
        // recycled card already at this width skips the extra layout request.
        if(mViewHolder.ll.getWidth()!=width){
            android.view.ViewGroup.LayoutParams params = mViewHolder.ll.getLayoutParams();
            params.width = width;
            mViewHolder.ll.setLayoutParams(params);
        }
        return v;
    }

    private class ViewHolder{
        public View ll;
        TextView tv_name,tv_price;
        ImageView iv;
    }
}
