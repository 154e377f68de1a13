/*
 * Builds the personal-center menu, where each row pairs a title from a string-array resource with
 * the icon at the same index in a fixed five-entry array, plus a value text. Rows 0 and 2 open the
 * balance and flows screens when tapped. Row 0 shows the saved user's balance text, and row 1
 * shows the unread feedback count as a badge. notifyDataSetChanged is overridden to reload the
 * saved user, so both setPhotoFeedbackNotReadCount and outside refreshes rebind rows against a
 * fresh user.
 */
package com.galdarix.sgj.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.sgj.BalanceActivity;
import com.galdarix.sgj.BaseActivity;
import com.galdarix.sgj.MyFlowsActivity;
import com.galdarix.sgj.R;
import com.galdarix.sgj.bean.User;

public class PersonalCenterAdapter
    extends BaseAdapter {

    private BaseActivity mContext;

    private LayoutInflater mInflater;

    private String[] mMenuTitles;

    private int[] mMenuIcons; // 菜单图标

    private int mNotReadCount; // 反馈未读数

    private User user;

    private static class ViewHolder {

        public ImageView iv_line; // 分割线

        public TextView title_tv; // 菜单名称

        public TextView value_tv; // 值

        public ImageView menu_icon_iv; // 菜单图标
    }

    public PersonalCenterAdapter(BaseActivity ctx) {

        // getView indexes this array by row position, so the title array must not have more
        // entries than these five icons.
        mMenuIcons = new int[] { R.drawable.personal_center_my_account,
            R.drawable.personal_center_my_moments, R.drawable.personal_center_my_follows,
            R.drawable.personal_center_share, R.drawable.personal_center_more_settings };
        mContext = ctx;
        mInflater = LayoutInflater.from(mContext);
        mMenuTitles = mContext.getResources().getStringArray(R.array.personal_center_menu_array);
        // May be null; in that case getView leaves row 0's value empty.
        user = mContext.getSavedUser();
    }

    /**
     * 设置反馈未读数
     * @param notReadCount 未读数，大于0时显示
     */
    public void setPhotoFeedbackNotReadCount(int notReadCount) {

        // Zero or a negative count hides row 1's value, and any positive count shows the badge.
        mNotReadCount = notReadCount;
        notifyDataSetChanged();
    }

    /*
     * 重写这个方法，给User赋值
     */
    @Override
    public void notifyDataSetChanged() {

        // Reloading before the base call means each rebind sees the user as currently saved, not
        // as it was at construction.
        user = mContext.getSavedUser();
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return mMenuTitles.length;
    }

    @Override
    public Object getItem(int position) {

        return mMenuTitles[position];
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder mViewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_personal_info, null);

            mViewHolder = new ViewHolder();
            mViewHolder.menu_icon_iv = (ImageView) convertView.findViewById(R.id.head_icon_iv);
            mViewHolder.title_tv = (TextView) convertView.findViewById(R.id.title_tv);
            mViewHolder.value_tv = (TextView) convertView.findViewById(R.id.value_tv);

            mViewHolder.iv_line = (ImageView) convertView.findViewById(R.id.iv_line_bottom);
            // Set only at inflation, because every row uses the same divider.
            mViewHolder.iv_line.setImageResource(R.drawable.personal_center_divider); // 分割线

            // 隐藏右箭头
            convertView.findViewById(R.id.right_arrow_iv).setVisibility(View.GONE);

            mViewHolder.menu_icon_iv.setVisibility(View.VISIBLE);

            convertView.setTag(mViewHolder);

        } else {

            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // 设置点击事件 on every bind: a recycled row may have been made for another position.
        if (position == 0) { // 我的账户

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mContext.startActivity(new Intent(mContext, BalanceActivity.class));
                }

            });

        } else if (position == 2) { // 我的流量

            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    mContext.startActivity(new Intent(mContext, MyFlowsActivity.class));
                }
            });
        } else {
            // The other rows leave the tap to the list's item click.
            convertView.setOnClickListener(null);
            // Clearing the listener matters because a recycled view from row 0 or 2 would
            // otherwise still open that row's screen.
            convertView.setClickable(false);
        }

        mViewHolder.menu_icon_iv.setImageResource(mMenuIcons[position]);
        mViewHolder.title_tv.setText(mMenuTitles[position]);
        // A recycled row may still carry the badge of row 1.
        mViewHolder.value_tv.setVisibility(View.VISIBLE);
        mViewHolder.value_tv.setBackgroundResource(0);
        mViewHolder.value_tv.setTextColor(0xFF808080);

        // Example: at row 0 with a null user, neither of the first two branches matches, so the
        // final else clears the text.
        if (position == 0 && user != null) { //  账户余额
            mViewHolder.value_tv.setText(user.getSumRmbJmbCount());

        } else if (position == 1) { // 我的照片

            if (mNotReadCount > 0) {
                // The count fills the resource's format string; for example, 3 unread items puts 3
                // into that string.
                String notReadContent = String.format(mContext
                    .getString(R.string.photo_feedback_not_read_count), mNotReadCount);
                mViewHolder.value_tv.setText(notReadContent);
                mViewHolder.value_tv.setTextColor(Color.WHITE);
                mViewHolder.value_tv.setVisibility(View.VISIBLE);
                mViewHolder.value_tv.setTextSize(14f);
                mViewHolder.value_tv.setBackgroundResource(R.drawable.comment_msg_count_bg);
            } else {
                // INVISIBLE hides the badge but keeps the space the value text takes in the row.
                mViewHolder.value_tv.setVisibility(View.INVISIBLE);
            }

        } else {
            mViewHolder.value_tv.setText("");
        }

        return convertView;
    }

}
