/*
 * Binds a list of other users into cells that show avatar, nickname, voice-chat price, star rating
 * and an online-status icon. setItemList swaps the backing list and refreshes it, and a null list
 * counts as empty. Each bind also sizes the cell. The screen width from SGJApplication, minus
 * three spacings of 5 dp, is halved to give the cell width. The avatar box is then three quarters
 * of that width tall.
 */
package com.galdarix.sgj.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdarix.sgj.R;
import com.galdarix.sgj.SGJApplication;
import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.Utiles;

import java.util.List;

public class SearchAdapter
        extends BaseAdapter {

    private Context mContext;
    private List<OtherUser> itemList;
    private ImageLoader mImageLoader;
    private SGJApplication app;
    private int spacing;

    public SearchAdapter(Context context, List<OtherUser> itemList) {

        mContext = context;
        this.itemList = itemList;
        mImageLoader = new ImageLoader(context);
        app = (SGJApplication) context.getApplicationContext();
        // Converted to pixels once here, because getView uses it in the cell-width formula on
        // every bind.
        spacing = Utiles.dip2px(context, 5.0f);
    }

    public List<OtherUser> getItemList() {

        return itemList;
    }

    public void setItemList(List<OtherUser> itemList) {

        this.itemList = itemList;
        notifyDataSetChanged();
    }

    private class ViewHolder {

        RelativeLayout rlSearchAvatar;
        public View ll;
        RatingBar rb_star;
        ImageView iv_avater;
        TextView tv_nickname;
        TextView tvPrice;
        ImageView ivOnlineStatus;
    }

    @Override
    public int getCount() {

        return itemList == null ? 0 : itemList.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {

        OtherUser item = itemList.get(position);
        ViewHolder mViewHolder;
        LayoutInflater inflater = LayoutInflater.from(mContext);

        final View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.item_search, null);

            mViewHolder = new ViewHolder();
            mViewHolder.iv_avater = (ImageView) view.findViewById(R.id.iv_avater); // 头像
            mViewHolder.tv_nickname = (TextView) view.findViewById(R.id.tv_nickname); // 昵称
            mViewHolder.rb_star = (RatingBar) view.findViewById(R.id.rb_search_item_star);
            mViewHolder.ll = view.findViewById(R.id.ll);
            mViewHolder.tvPrice = (TextView) view.findViewById(R.id.tv_search_item_price);
            mViewHolder.ivOnlineStatus = (ImageView) view.findViewById(R.id.iv_search_item_online_status);
            mViewHolder.rlSearchAvatar = (RelativeLayout) view.findViewById(R.id.rl_search_item_avatar);

            view.setTag(mViewHolder);
        } else {
            view = convertView;
            mViewHolder = (ViewHolder) view.getTag();
        }

        // The default icon is set when there is no path, so a recycled cell does not keep the
        // previous user's avatar.
        if (item.getHeadImagePath() != null)
            mImageLoader.addTask(item.getHeadImagePath(), mViewHolder.iv_avater);
        else
            mViewHolder.iv_avater.setImageResource(R.drawable.head_icon_default);
        // 开启了语音通话才显示在线状态
        if (item.getCallSwitch()) {
            mViewHolder.ivOnlineStatus.setVisibility(View.VISIBLE);
            // 接单开关打开且状态为10时显示空闲
            if (item.getSellSwitch() && (item.getStatus() == 10)) {
                mViewHolder.ivOnlineStatus.setImageResource(R.drawable.online_status_idle);
            } else {
                //忙碌中
                mViewHolder.ivOnlineStatus.setImageResource(R.drawable.online_status_busy);
            }
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so the cell layout does not shift
            // from one user to the next.
            mViewHolder.ivOnlineStatus.setVisibility(View.INVISIBLE);
        }


        //price
        mViewHolder.tvPrice.setText(String.format(mContext.getString(R.string.price_format), item.getPriceOfVoiceChat()));

        mViewHolder.tv_nickname.setText(item.getName());

        // getStarLevel must hold a number string, because Float.parseFloat throws on anything
        // else, including null.
        float star = Float.parseFloat(item.getStarLevel());
        Log.d("SearchAdapter", "the star Level is:" + star);
        // From 0.1 up, the bar shows ceil(star) stars with the exact rating filled, e.g. 3.2 gives
        // 4 stars with 3.2 filled. Below that, the bar is emptied, so a recycled cell does not keep
        // the previous user's rating.
        if (0.1 <= star) {
            int intStar = (int) Math.ceil(star);
            mViewHolder.rb_star.setNumStars(intStar);
            mViewHolder.rb_star.setRating(star);
        } else {
            mViewHolder.rb_star.setRating(0);
        }

        // Example: a screen width of 1080 px with a 15 px spacing gives (1080 - 45) / 2 = 517 px.
        // The avatar height below is then 517 * 3 / 4 = 387 px after integer division.
        int width = (SGJApplication.getmWidth() - 3 * spacing) / 2;

        {
            // Height is set on every bind, unlike the width below, which is set only when it
            // differs.
            ViewGroup.LayoutParams lp = mViewHolder.rlSearchAvatar.getLayoutParams();
            lp.height = width * 3 / 4;
            mViewHolder.rlSearchAvatar.setLayoutParams(lp);
        }


        // Layout params are replaced only when the measured width differs. A newly inflated view
        // reports 0 before layout, so it always gets the width. A recycled cell that is already
        // sized skips the extra layout request.
        if (mViewHolder.ll.getWidth() != width) {
            ViewGroup.LayoutParams lp = mViewHolder.ll.getLayoutParams();
            lp.width = width;
            mViewHolder.ll.setLayoutParams(lp);
        }

        return view;
    }

}
