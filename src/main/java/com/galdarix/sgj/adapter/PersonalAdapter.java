/*
 * Feeds the personal-info list with one row per entry of a string-array resource, each row showing
 * a label and a value taken from the current User. refreshUserInfo rebuilds the value list in a
 * fixed row order, loads the banner into the activity's cover view and refreshes the list. The
 * constructor and setUser both go through refreshUserInfo. getView chooses each row's look by
 * position: row 0 shows the avatar, rows 2 and 3 hide the arrow, and row 8 shows a switch. Changes
 * to that switch go back to the User, the value list and the activity's cache of edited fields.
 */
package com.galdarix.sgj.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.galdarix.sgj.PersonalInfoActivity;
import com.galdarix.sgj.R;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.UserUtil;
import com.galdarix.sgj.util.Utiles;

import java.util.ArrayList;

public class PersonalAdapter
    extends BaseAdapter {

    private PersonalInfoActivity mContext;
    private String[] itemList;
    /**
     * getView and getItemValue read this list by row position, so its order must match the label
     * array.
     */
    private ArrayList<String> mValueList = new ArrayList<String>(); // ListItem的value列表（value是作为ListItem的子标签）
    private User mUser;
    private ImageLoader mImageLoader; // 异步图片加载器

    private class ViewHolder {

        public ImageView iv_line;

        public TextView title_tv; // 项label子标签

        public TextView value_tv; // 项value子标签

        public ImageView avater_iv; // 项图标子标签

        public ImageView iv_avater; // 项“头像”特有的图标子标签

        public Switch switcher_hide_location; // 项“开关”特有的标签

        public ImageView right_arrow_iv; // 项右箭头子标签
    }

    public PersonalAdapter(PersonalInfoActivity context) {

        mContext = context;
        // Created before refreshUserInfo runs at the end of the constructor, because that method
        // hands the banner image to this loader.
        mImageLoader = new ImageLoader(mContext);
        itemList = mContext.getResources().getStringArray(R.array.personal_array);

        // The user must be non-null, since refreshUserInfo and getView read its fields directly;
        // the same holds for setUser.
        mUser = UserUtil.getUser(mContext);

        refreshUserInfo();// 用User仓库中的数据进行刷新
    }

    public User getUser() {

        return mUser;
    }

    public void setUser(User user) {

        mUser = user;

        refreshUserInfo();// 用User仓库中的数据进行刷新
    }

    @Override
    public int getCount() {

        return (itemList == null) ? 0 : itemList.length;
    }

    @Override
    public Object getItem(int position) {

        return itemList[position];
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    /**
     * 返回ListItem的Title
     * @param position
     * @return ListItem的Title
     */
    public String getTitle(int position) {

        return getItem(position).toString();
    }

    /**
     * 返回ListItem的value
     * @param position
     * @return ListItem的value
     */
    public String getItemValue(int position) {

        // Returns the stored value, not the row's shown text: for row 0 this is the image path and
        // for row 8 it is "1" or "0".
        return mValueList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder mViewHolder;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_personal_info, null);

            mViewHolder = new ViewHolder();
            mViewHolder.title_tv = (TextView) convertView.findViewById(R.id.title_tv);
            mViewHolder.value_tv = (TextView) convertView.findViewById(R.id.value_tv);

            mViewHolder.iv_line = (ImageView) convertView.findViewById(R.id.iv_line_bottom);
            mViewHolder.iv_avater = (ImageView) convertView.findViewById(R.id.iv_avater);

            mViewHolder.right_arrow_iv = (ImageView) convertView.findViewById(R.id.right_arrow_iv);

            mViewHolder.switcher_hide_location = (Switch) convertView
                .findViewById(R.id.switcher_hide_location);
            // The listener is attached once per inflated view and reads no position, so it always
            // writes row 8's entry.
            mViewHolder.switcher_hide_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    mUser.hideDistance = isChecked;
                    // Row 8's value follows the switch, so a later rebind keeps the user's choice.
                    mValueList.set(8, isChecked ? "1" : "0");
                    if (isChecked) {
                        // Uses the same "1"/"0" encoding as the value list under the hideDistance
                        // key.
                        mContext.cacheUpdatedInfo("hideDistance", "1");
                    } else {
                        mContext.cacheUpdatedInfo("hideDistance", "0");
                    }
                }
            });

            convertView.setTag(mViewHolder);
        } else {

            mViewHolder = (ViewHolder) convertView.getTag();
        }

        String lable = itemList[position];
        String value = mValueList.get(position);

        mViewHolder.title_tv.setText(lable);
        mViewHolder.value_tv.setText(value);

        // 头像项
        if (position == 0) {

            // Example: with headImagePath null or "", the row shows the default icon and the
            // upload text. With any path, it loads that image and shows the change text, so the
            // stored path itself is never displayed.
            if (TextUtils.isEmpty(mUser.headImagePath)) { // 没有头像，就上传
                mViewHolder.iv_avater.setImageResource(R.drawable.head_icon_default);
                mViewHolder.value_tv.setText(mContext.getString(R.string.upload));
            } else { // 否则，就更换
                mImageLoader.addTask(mUser.headImagePath, mViewHolder.iv_avater);
                mViewHolder.value_tv.setText(mContext.getString(R.string.change));
            }
            mViewHolder.iv_avater.setVisibility(View.VISIBLE);
            mViewHolder.title_tv.setVisibility(View.VISIBLE);

        } else {

            // A recycled view may come from row 0, so avatar and title visibility are set on every
            // bind, not only at inflation.
            mViewHolder.iv_avater.setVisibility(View.GONE); // 非头像项不显示头像
            mViewHolder.title_tv.setVisibility(View.VISIBLE); // 非头像项的标题都显示
        }

        // 显示右箭头（ID、手机号码不显示右箭头）
        if (position == 2 || position == 3) {
            mViewHolder.right_arrow_iv.setVisibility(View.INVISIBLE);
        } else {
            mViewHolder.right_arrow_iv.setVisibility(View.VISIBLE);
        }

        // 开关项
        if (position == 8) {
            mViewHolder.value_tv.setVisibility(View.GONE);
            mViewHolder.right_arrow_iv.setVisibility(View.GONE);
            mViewHolder.switcher_hide_location.setVisibility(View.VISIBLE);

            // The switch state comes from the value list rather than the User, so the entry
            // written by the listener decides it on the next bind.
            if (value.equals("1")) {
                mViewHolder.switcher_hide_location.setChecked(true);
            } else {
                mViewHolder.switcher_hide_location.setChecked(false);
            }
        } else {
            mViewHolder.value_tv.setVisibility(View.VISIBLE);
            mViewHolder.switcher_hide_location.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * 用User仓库的数据刷新
     */
    public void refreshUserInfo() {

        // Clearing first makes each call yield exactly nine values in row order: avatar path,
        // name, ID, mobile, sex text, occupation, horoscope, withdrawal pay name and the
        // hide-distance flag. Null fields become empty strings.
        mValueList.clear();
        mValueList.add((mUser.headImagePath == null) ? "" : mUser.headImagePath); // 头像
        mValueList.add((mUser.name == null) ? "" : mUser.name); //昵称
        mValueList.add((mUser.userId == null) ? "" : mUser.userId); // ID
        mValueList.add((mUser.mobile == null) ? "" : mUser.mobile); //手机号码
        mValueList.add((mUser.sex == null) ? "" : Utiles.getSexText(mContext, mUser.sex)); //性别
        mValueList.add((mUser.occupation == null) ? "" : mUser.occupation); //职业
        mValueList.add((mUser.horoscope == null) ? "" : mUser.horoscope); //星座

        mValueList.add((mUser.withdrawalPayName == null) ? "" : mUser.withdrawalPayName);
        mValueList.add(mUser.hideDistance ? "1" : "0");

        // The activity's moments_cover_iv must already be set when the adapter is constructed,
        // because the constructor reaches this line.
        mImageLoader.addTask(mUser.bannerImagePath, mContext.moments_cover_iv); // 用ImageLoader给顶端大背景赋值
        notifyDataSetChanged();
    }

}
