/*
 * Shows a fixed list of withdrawal-account rows. Labels come from the alipay_array string
 * resource, icons come from imageList by position, and values come from a User held by the
 * adapter. The user is read through UserUtil when the adapter is built and can be swapped with
 * setUser, which redraws every row. getView fills the personal_item layout and hands the value to
 * showInfo, which picks a User field by row position.
 */
package com.galdarix.sgj.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.sgj.AlipayActivity;
import com.galdarix.sgj.R;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.util.UserUtil;

public class AlipayAdapter extends BaseAdapter {
    private AlipayActivity mContext;
    private String[] itemList;
    /**
     * Indexed by row position, in step with itemList; row 0 gets the entry 0, while rows 1 and 2
     * get drawables.
     */
    private int[] imageList = new int[]{0,R.drawable.nickname_icon,R.drawable.phone_number_icon};
    private User user;

    public AlipayAdapter(AlipayActivity mContext) {
        this.mContext = mContext;
        itemList = mContext.getResources().getStringArray(R.array.alipay_array);
        user = UserUtil.getUser(mContext);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
        // Rows read user on every getView, so this refresh is what makes a new account's values
        // appear.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return itemList==null?0:itemList.length;
    }

    @Override
    public Object getItem(int i) {
        return itemList[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View v = view;
        ViewHolder mViewHolder;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if(v == null){
            v = inflater.inflate(R.layout.personal_item, null);
            mViewHolder =  new ViewHolder();
            mViewHolder.name_tv = (TextView)v.findViewById(R.id.name_tv);
            mViewHolder.value_tv = (TextView)v.findViewById(R.id.value_tv);
            mViewHolder.iv_line = (ImageView)v.findViewById(R.id.iv_line);
            mViewHolder.icon_iv = (ImageView)v.findViewById(R.id.icon_iv);
            mViewHolder.iv = (ImageView)v.findViewById(R.id.iv);
            mViewHolder.item = v.findViewById(R.id.item);
            mViewHolder.header = v.findViewById(R.id.header);
            mViewHolder.jiantou = (ImageView)v.findViewById(R.id.jiantou);
            mViewHolder.avater_iv = (ImageView)v.findViewById(R.id.avater_iv);
            v.setTag(mViewHolder);
        }else{
            mViewHolder = (ViewHolder)v.getTag();
        }
        // Visibility is set on every bind, not only on inflate, so a recycled row always ends with
        // the item shown, header and icon_iv gone, and jiantou INVISIBLE, which still keeps its
        // space in the layout.
        mViewHolder.item.setVisibility(View.VISIBLE);
        mViewHolder.header.setVisibility(View.GONE);
        mViewHolder.iv.setImageResource(imageList[position]);
        mViewHolder.name_tv.setText(itemList[position]);
        mViewHolder.icon_iv.setVisibility(View.GONE);
        mViewHolder.jiantou.setVisibility(View.INVISIBLE);
        showInfo(position,mViewHolder);
        return v;

    }

    private void showInfo(int position, ViewHolder mViewHolder) {
        // Row 0 shows withdrawalPayEmail and row 1 shows withdrawalPayName; any other position
        // keeps the empty default. With no user, the value is cleared so a recycled view shows no
        // stale text.
        String value = "";
        if(user!=null){
            switch(position){
                case 0:
                    value = user.withdrawalPayEmail;
                    break;
                case 1:
                    value = user.withdrawalPayName;
                    break;
            }
            mViewHolder.value_tv.setText(value);
        }else{
            mViewHolder.value_tv.setText("");
        }
    }

    private class ViewHolder{
        TextView name_tv,value_tv;
        public ImageView avater_iv,iv_line;
        ImageView icon_iv,iv;
        ImageView jiantou;
        View item,header;
    }

}
