/*
 * Shows one user's page of moments: a header with banner, avatar, name, tags, fans and gift
 * counts, above a list of photo moments that grows with each footer pull. onCreate reads the
 * target user id, decides whether the viewer owns the page, builds the views, then loads the user
 * info, whose success handler starts the first moments request. The owner gets a send-moment
 * button, tag editing, sharing and a tappable cover that goes through picking or shooting,
 * cropping, compressing and uploading a new banner. A visitor gets follow toggling, distance, chat
 * prices, and chat, call and gift buttons that are gated by a server check. Broadcasts reload the
 * header or pull the newest moments, and the fields user, mPhotoList and mCurrentPage carry state
 * between the asynchronous callbacks.
 */
package com.galdarix.sgj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.galdarix.sgj.adapter.MomentListAdapter;
import com.galdarix.sgj.bean.Photo;
import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.moments.voice.AudioRecorder;
import com.galdarix.sgj.moments.voice.RecordButton;
import com.galdarix.sgj.util.ImageLoader;
import com.galdarix.sgj.util.ImageUtils;
import com.galdarix.sgj.util.ShareUtiles;
import com.galdarix.sgj.util.UserUtil;
import com.galdarix.sgj.util.Utiles;
import com.galdarix.sgj.view.MyProgressDialog;
import com.galdarix.sgj.view.multicolumn.ListViewPullToRefreshView;
import com.galdarix.sgj.view.tag.FlowLayout;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is the footer-refresh listener, the click listener for all its buttons and the
 * touch listener on the list, so these three callbacks drive paging, actions and hiding of the
 * input bar.
 */
public class MomentsActivity extends BaseActivity implements ListViewPullToRefreshView.OnFooterRefreshListener, View.OnClickListener, View.OnTouchListener {
    public static final String GROUP_ID_KEY = "group_id";
    /**
     * Content type codes; onClick passes some of them as the Type argument of the chatIsBuys
     * server check.
     */
    public static final String MOMENT_CONTENT_VOICE_TYPE = "30";
    public static final String MOMENT_CONTENT_VIDEO_TYPE = "20";
    public static final String MOMENT_CONTENT_PHOTO_TYPE = "10";
    public static final String MOMENT_CONTENT_ALL_TYPE = "100";
    public static final String USER_ID_KEY = "user_id";
    /**
     * Actions handled by mRefreshReceiver: the info action reloads the header, the list action
     * merges the newest moments at the top.
     */
    public static final String MOMENTS_LIST_CHANGED_ACTION = "moments_list_changed_action";
    public static final String USER_INFO_CHANGED_ACTION = "user_info_changed_action";
    public static final String TAGS_KEY = "tags_key";
    public static final String PHOTO_SELECTED_KEY = "photo_selected_key";
    public static final String PHOTO_LIST_KEY = "photo_list_key";

    /**
     * Request codes for startActivityForResult. The three PHOTO_REQUEST_* codes chain camera or
     * gallery into the crop step and then into the upload in onActivityResult.
     */
    private final static int INFO_NICKNAME_REQUEST_CODE = 0;
    private final static int INFO_OCCUPATION__REQUEST_CODE = 1;
    private final static int INFO_HOROSCOPE__REQUEST_CODE = 2;
    private static final int PHOTO_REQUEST_TAKEPHOTO = 3;
    private static final int PHOTO_REQUEST_GALLERY = 4;
    private static final int PHOTO_REQUEST_CUT = 5;
    private static final int BIND_PAYMENT_REQUEST = 6;

    private View mMomentsHeadView;
    public View mChatLayout;
    private ListView mListView;
    private ListViewPullToRefreshView mRefreshView;
    private MomentListAdapter mMomentListAdapter;
    private List<Photo> mPhotoList = new ArrayList<Photo>();
    public Button mGoToSendPageBtn;
    /**
     * Used as mCurrentUserId when the intent carries no user id; isOwnerUser then keeps its
     * default of true.
     */
    private String testUserId="18000209";
    private RelativeLayout rlMomentsHeadView;
    private ImageView mMomentsCoverIv;
    private ImageView mBackBtn;
    private TextView mMomentsFollowCountTv;
    private Button mMomentsFollowBtn;
    private FlowLayout mMomentsLableLayout;
    private ImageLoader mImageLoader;
    private View mOtherUserInfoLayout;
    private View mMessageCountLayout;
    private TextView mMessageCountTv;
    private TextView mMomentsDistanceTv;
    private TextView mMomentsGiftCountTv;
    private TextView mAddTagsTv;
    private TextView mMomentsSendGiftBtn;
    /**
     * Index of the next page loadUserMoments asks for. It is raised right after each request is
     * issued and lowered again when the answer is empty or shorter than 10 items, so the next pull
     * asks for the same page.
     */
    private int mCurrentPage = 0;
    private String mCurrentGroupId;
    private String mCurrentUserId;
    /**
     * Set in onCreate before initView runs, because initView reads it to choose between the send
     * button and the chat bar. It is false only when an intent user id differs from the saved
     * user's id.
     */
    public boolean isOwnerUser = true;
    private ImageView mivMomentsUserAvatar;
    private TextView mtvMomentsUserName;
    private Button mChatWithBtn;
    private Button mVideoWithBtn;
    private TextView mTryTalkTv;
    private View moments_text_type_btn;
    private TextView mTextChatPriceTv;
    private TextView mVoiceChatPriceTv;
    private TextView mVideoChatPriceTv;
    private TextView mEmptyTv;
    private View mvAvatarViewLayout;
    public View mInputLayout;
    public View mTextInputLayout;
    public EditText mInputEt;
    public TextView mSendInputBtn;
    public ImageButton mVoiceInputTypeBtn;
    public ImageButton mTextInputTypeBtn;
    public RecordButton mVoiceRecordBtn;

    /**
     * Registered for "GiveGiftActivity". mRefreshReceiver listens for the same action, so one gift
     * broadcast both shows this toast and reloads the header.
     */
    private BroadcastReceiver mGiveGiftSuccessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utiles.getToast(mContext, mContext.getString(R.string.give_gift_success)).show();
        }
    };
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Info changes and gifts reload only the header (false), which leaves the list as it
            // is. A list change fetches the newest items and merges them in.
            if (USER_INFO_CHANGED_ACTION.equals(action) || "GiveGiftActivity".equals(action)) {
                loadUserInfo(false);
            } else if (MOMENTS_LIST_CHANGED_ACTION.equals(action)) {
                loadFirstPageMoments();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moments);
        // Either extra may be missing. A null group id is then passed along as is to the chat,
        // call and gift screens.
        mCurrentUserId = getIntent().getStringExtra(USER_ID_KEY);
        mCurrentGroupId = getIntent().getStringExtra(GROUP_ID_KEY);

        // Ownership comes from comparing with the saved user's id. With no id, the page shows the
        // fallback user and keeps the owner layout.
        if (!TextUtils.isEmpty(mCurrentUserId)) {
            if (mCurrentUserId.equals(getSavedUser().userId))
                isOwnerUser = true;
            else
                isOwnerUser = false;
        } else {
            mCurrentUserId=testUserId;
        }
        registBroadcast();
        // Order matters: initView needs isOwnerUser, and loadUserInfo needs the views initView
        // binds, because its callbacks touch mRefreshView and the header.
        initView();
        loadUserInfo(true);

        // Asks other components to refresh an unread count. Neither receiver registered here
        // listens for this action.
        sendBroadcast(new Intent("photo_feedback_not_read_count_refresh_action"));
    }

    private void initView() {
        mImageLoader = new ImageLoader(this);
        mRefreshView = (ListViewPullToRefreshView) findViewById(R.id.comments_refreshview);
        // Pull-down refresh is switched off; more moments load only through the footer pull and
        // onFooterRefresh.
        mRefreshView.disableScroolDown();
        mRefreshView.disableScroolUpNoData();
        mRefreshView.setOnFooterRefreshListener(this);
        moments_text_type_btn = findViewById(R.id.moments_text_type_btn);
        mListView = (ListView) findViewById(R.id.moments_listview);
        mEmptyTv = (TextView) findViewById(R.id.empty);
        mGoToSendPageBtn = (Button) findViewById(R.id.send_moment_btn);
        mGoToSendPageBtn.setOnClickListener(this);
        mChatLayout = findViewById(R.id.chat_layout);
        mTextChatPriceTv = (TextView) findViewById(R.id.text_price_tv);
        mVoiceChatPriceTv = (TextView) findViewById(R.id.voice_price_tv);
        mVideoChatPriceTv = (TextView) findViewById(R.id.video_price_tv);
        mChatWithBtn = (Button) findViewById(R.id.moments_talk_type_btn);
        mVideoWithBtn = (Button) findViewById(R.id.moments_video_type_btn);
        mTryTalkTv = (TextView) findViewById(R.id.moments_try_talk);
        mChatWithBtn.setOnClickListener(this);
        mVideoWithBtn.setOnClickListener(this);
        mTryTalkTv.setOnClickListener(this);
        moments_text_type_btn.setOnClickListener(this);
        if (!isOwnerUser) {
            // Visitors see a two-line HTML label on the try-talk button, with the first line drawn
            // larger.
            String htmlValue = "<big>试聊</big><br>" + "限60秒";
            Spanned tryTalkText = Html.fromHtml(htmlValue);
            mTryTalkTv.setText(tryTalkText);
        }

        mInputLayout = findViewById(R.id.input_layout);
        mTextInputLayout = findViewById(R.id.edittext_layout);
        mTextInputTypeBtn = (ImageButton) findViewById(R.id.input_text_type_btn);
        mVoiceInputTypeBtn = (ImageButton) findViewById(R.id.input_voice_type_btn);
        mTextInputTypeBtn.setOnClickListener(this);
        mVoiceInputTypeBtn.setOnClickListener(this);
        mInputEt = (EditText) findViewById(R.id.et_sendmessage);
        mSendInputBtn = (TextView) findViewById(R.id.btn_send);
        mVoiceRecordBtn = (RecordButton) findViewById(R.id.moments_voice_type_btn);
        mVoiceRecordBtn.setIsSendPage(false);
        mVoiceRecordBtn.setAudioRecord(new AudioRecorder());

        // Inflated without a parent and added below as the list header, so it scrolls together
        // with the moments.
        mMomentsHeadView = LayoutInflater.from(this).inflate(R.layout.moments_head_view, null);
        rlMomentsHeadView = (RelativeLayout) mMomentsHeadView.findViewById(R.id.rl_banner_view);
        mMomentsCoverIv = (ImageView) mMomentsHeadView.findViewById(R.id.moments_cover_iv);
        mBackBtn = (ImageView) mMomentsHeadView.findViewById(R.id.moments_back_btn);
        mBackBtn.setOnClickListener(this);
        mMomentsFollowCountTv = (TextView) mMomentsHeadView.findViewById(R.id.moments_follow_count_tv);
        mMomentsFollowBtn = (Button) mMomentsHeadView.findViewById(R.id.moments_follow_btn);
        mMomentsFollowBtn.setOnClickListener(this);
        mMomentsLableLayout = (FlowLayout) mMomentsHeadView.findViewById(R.id.moments_lable_layout);
        mOtherUserInfoLayout = mMomentsHeadView.findViewById(R.id.user_other_info_layout);
        mMessageCountLayout = mMomentsHeadView.findViewById(R.id.message_count_layout);
        mMessageCountTv = (TextView) mMomentsHeadView.findViewById(R.id.moments_message_count_tv);
        mMomentsDistanceTv = (TextView) mMomentsHeadView.findViewById(R.id.moments_distance_tv);
        mMomentsGiftCountTv = (TextView) mMomentsHeadView.findViewById(R.id.moments_gift_tv);
        mAddTagsTv = (TextView) mMomentsHeadView.findViewById(R.id.add_tags_iv);
        mAddTagsTv.setOnClickListener(this);
        mMomentsSendGiftBtn = (TextView) mMomentsHeadView.findViewById(R.id.moments_send_gift_btn);
        mMomentsSendGiftBtn.setOnClickListener(this);

        mvAvatarViewLayout = mMomentsHeadView.findViewById(R.id.rl_avtar_view);
        mivMomentsUserAvatar = (ImageView) mMomentsHeadView.findViewById(R.id.iv_user_info_avatar);
        mtvMomentsUserName = (TextView) mMomentsHeadView.findViewById(R.id.tv_user_info_name);

        // The banner is half the value of SGJApplication.getmWidth() tall. The integer math runs
        // as (w*1)/2, so 1080 gives 540 and 1081 also gives 540.
        int headViewHeight = SGJApplication.getmWidth() * 1/2;
        ViewGroup.LayoutParams para = rlMomentsHeadView.getLayoutParams();
        para.height = headViewHeight;
        rlMomentsHeadView.setLayoutParams(para);

        // The header is added before setAdapter, which ListView required on releases before
        // Android 4.4.
        mListView.addHeaderView(mMomentsHeadView);
        mListView.setOnTouchListener(this);
        mMomentListAdapter = new MomentListAdapter(this, mPhotoList);
        mListView.setAdapter(mMomentListAdapter);
        if (isOwnerUser) {
            mGoToSendPageBtn.setVisibility(View.VISIBLE);
        } else {
            mChatLayout.setVisibility(View.VISIBLE);
        }
        // The cover becomes tappable for a banner change only when the user from UserUtil matches
        // mCurrentUserId. This check is separate from isOwnerUser.
        if (UserUtil.getUser(this).userId.equals(mCurrentUserId)) {
            mMomentsCoverIv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    modifyAvatar();
                }
            });
        }
    }

    /**
     * Fetches the page user's profile. parseInt throws NumberFormatException unless mCurrentUserId
     * is a decimal int string. Only the onCreate call passes true and so starts the first moments
     * page; the receivers pass false. On failure, only the cover changes, to the default image.
     */
    public void loadUserInfo(final boolean isLoadMoments) {
        RequestingServer.getUserInfo(Integer.parseInt(mCurrentUserId), mContext, new RequestingServer.AsyncHttpGetDataListener() {
            public void onSuccess(Object returnObj) {
                // The list container is shown as soon as any success arrives, even one with a null
                // user.
                mRefreshView.setVisibility(View.VISIBLE);
                if (returnObj != null) {
                    User user = (User) returnObj;
                    refreshHeadView(user);
                    if (isLoadMoments)
                        loadUserMoments();
                }
            }

            @Override
            public void onFailure(String content) {
                mMomentsCoverIv.setImageResource(R.drawable.default_img);
            }
        });
    }

    /**
     * Requests page mCurrentPage and advances the counter at once, before the answer arrives; the
     * callbacks then adjust it. Trace: the first call asks for page 0 and the counter becomes 1. A
     * reply of 7 items adds them and sets the counter back to 0, so the next pull asks for page 0
     * again and skips the 7 already listed. A reply of 10 leaves the counter at 1.
     */
    private void loadUserMoments() {
        RequestingServer.getUserPhotoList(mContext, mCurrentUserId, mCurrentPage, false, new RequestingServer.AsyncHttpGetDataListener() {
            public void onFailure(String content) {
                mRefreshView.onFooterRefreshComplete();
            }

            public void onSuccess(Object returnObj) {
                mRefreshView.onFooterRefreshComplete();
                List<Photo> page = (ArrayList<Photo>) returnObj;
                // An empty or null reply shows the empty text only when nothing is listed yet, and
                // it always steps the counter back.
                if (page == null || page.size() == 0) {
                    if (mPhotoList.size() == 0) {
                        mEmptyTv.setText(R.string.moments_empty);
                        mEmptyTv.setVisibility(View.VISIBLE);
                        mRefreshView.disableScroolUpNoData();
                        mRefreshView.setFooterViewVisibility(View.INVISIBLE);
                    }
                    mCurrentPage--;
                } else {
                    mEmptyTv.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mRefreshView.setVisibility(View.VISIBLE);
                    // A counter of 1 here means page 0 was just answered, on first load or when
                    // page 0 is asked for again after a short reply. The owner's comments are then
                    // marked read.
                    if (isOwnerUser && MomentsActivity.this.mCurrentPage == 1) {
                        readComment();
                    }
                    // Fewer than 10 items marks the last page. Items already listed are skipped
                    // one by one using Photo's equals, and the counter steps back.
                    if (page.size() < 10) {
                        for (Photo photo : page) {
                            if (!mPhotoList.contains(photo)) {
                                mPhotoList.add(photo);
                            }
                        }
                        mCurrentPage--;
                    } else {
                        // A full page of 10 or more items is appended, again without the items
                        // already listed, and the counter stays advanced.
                        page.removeAll(mPhotoList);
                        mPhotoList.addAll(page);
                    }
                    // The footer is hidden while two or fewer moments are listed: 2 hides it, 3
                    // shows it.
                    if (mPhotoList.size() <= 2) {
                        mRefreshView.setFooterViewVisibility(View.INVISIBLE);
                    } else {
                        mRefreshView.setFooterViewVisibility(View.VISIBLE);
                    }
                    mMomentListAdapter.notifyDataSetChanged();
                }
            }
        });
        mCurrentPage++;
    }

    @Override
    public void onFooterRefresh(ListViewPullToRefreshView view) {
        loadUserMoments();
    }

    /**
     * Marks comments as read on the server; both outcomes are ignored.
     */
    private void readComment() {
        RequestingServer.readComment(mContext, false, new RequestingServer.AsyncHttpGetDataListener() {

            @Override
            public void onSuccess(Object returnObj) {

            }

            @Override
            public void onFailure(String content) {

            }
        });

    }

    /**
     * The last loaded profile of the page user. It is null until loadUserInfo succeeds, and the
     * chat, try-talk and banner upload code reads it.
     */
    private User user;

    /**
     * Runs with every loaded profile and overwrites what it set before, so a call after a
     * broadcast refreshes the header in place.
     */
    private void refreshHeadView(final User user) {
        this.user=user;
        // Loads the banner asynchronously through ImageLoader, passing 0 where the avatar call
        // below passes a default drawable.
        mImageLoader.addTask(user.bannerImagePath, mMomentsCoverIv, 0);

        if (isOwnerUser) {
            mMomentsFollowCountTv.setVisibility(View.INVISIBLE);
            mMomentsFollowBtn.setText(R.string.share);
            mAddTagsTv.setVisibility(View.VISIBLE);
            // The owner's current tags are stored as the view's tag, so editTags can hand them to
            // EditTagsActivity; on visitor pages this tag is not set here.
            mAddTagsTv.setTag(user.tags);
        } else {
            // Distance shows only when it is not hidden, not empty and not negative: "2.5" is
            // formatted with comment_distance, "-1" hides it. parseDouble throws on text that is
            // not a number.
            if (user.hideDistance) {
                mMomentsDistanceTv.setVisibility(View.GONE);
            } else if (TextUtils.isEmpty(user.distance)) {
                mMomentsDistanceTv.setVisibility(View.GONE);
            } else {
                double distance = Double.parseDouble(user.distance);
                if (distance < 0) {
                    mMomentsDistanceTv.setVisibility(View.GONE);
                } else {
                    String distanceContent = String.format(getString(R.string.comment_distance), distance);
                    mMomentsDistanceTv.setText(distanceContent);
                    mMomentsDistanceTv.setVisibility(View.VISIBLE);
                }
            }

            // All three chat prices share the talk_price format string.
            String priceFormat = getString(R.string.talk_price);
            mTextChatPriceTv.setText(String.format(priceFormat, user.priceOfTextChat));
            mVoiceChatPriceTv.setText(String.format(priceFormat, user.priceOfVoiceChat));
            mVideoChatPriceTv.setText(String.format(priceFormat, user.priceOfVideoChat));

            mMomentsFollowCountTv.setVisibility(View.VISIBLE);
            mMomentsFollowCountTv.setText(user.fansCount);
            // The Boolean tag is the follow state that onClick reads. Until this line runs, the
            // tag is null.
            mMomentsFollowBtn.setTag(user.follow);
            if (user.follow) {
                mMomentsFollowBtn.setText(R.string.followed);
            } else {
                mMomentsFollowBtn.setText(R.string.follows);
            }
            mOtherUserInfoLayout.setVisibility(View.VISIBLE);
            mvAvatarViewLayout.setVisibility(View.VISIBLE);
            // An avatar tap opens UserInfoActivity with the whole User as the "User" serializable
            // extra.
            mivMomentsUserAvatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext,
                            UserInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("User", user);
                    intent.putExtras(bundle);
                    startActivity(intent);

                }
            });
        }

        Drawable gift_icon = getResources().getDrawable(R.drawable.gift_icon);
        // Bounds from 1 to 48 draw the icon 47 by 47 pixels.
        gift_icon.setBounds(1, 1, 48, 48); // 必须设置图片大小，否则不显示
        mMomentsGiftCountTv.setCompoundDrawablePadding(8); // 设置图片和text之间的间距
        mMomentsGiftCountTv.setCompoundDrawables(gift_icon, null, null, null); // 横向排列（左图右字）

        mMomentsGiftCountTv.setText(user.receivedGiftCount);

        // Old labels are cleared only when the new profile has a tags array; a null array leaves
        // the earlier labels on screen.
        if (user.tags != null) {
            mMomentsLableLayout.removeAllViews();
            for (int i = 0; i < user.tags.length; i++) {
                TextView lable = new TextView(this);
                lable.setText(user.tags[i]);
                lable.setTextColor(Color.WHITE);
                lable.setPadding(10, 0, 10, 0);

                lable.setBackgroundResource(R.drawable.moment_lable_bg);

                mMomentsLableLayout.addView(lable);
            }
        }

        // The avatar falls back to head_icon_default while it loads or when it cannot be loaded.
        mImageLoader.addTask(user.headImagePath,mivMomentsUserAvatar, R.drawable.head_icon_default);
        mtvMomentsUserName.setText(user.name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.moments_text_type_btn:
                // Each chat button first stops any playing moment audio, then asks the server
                // through chatIsBuys. The matching screen opens only in that call's success
                // handler.
                mMomentListAdapter.stopSoundPlay();
                chatIsBuys(R.id.moments_text_type_btn, MOMENT_CONTENT_PHOTO_TYPE);
                break;
            case R.id.moments_talk_type_btn:
                mMomentListAdapter.stopSoundPlay();
                chatIsBuys(R.id.moments_talk_type_btn, MOMENT_CONTENT_VIDEO_TYPE);
                break;
            case R.id.moments_video_type_btn:
                mMomentListAdapter.stopSoundPlay();
                chatIsBuys(R.id.moments_video_type_btn, MOMENT_CONTENT_VOICE_TYPE);
                break;
            case R.id.moments_try_talk:
                mMomentListAdapter.stopSoundPlay();
                chatIsBuys(R.id.moments_try_talk, "5");
                break;
            case R.id.send_moment_btn:
                Intent intent = new Intent(mContext, SendMomentsActivity.class);
                startActivity(intent);
                break;
            case R.id.input_text_type_btn:
                switchCommentInputType(R.id.input_text_type_btn);
                break;
            case R.id.input_voice_type_btn:
                mMomentListAdapter.stopSoundPlay();
                switchCommentInputType(R.id.input_voice_type_btn);
                break;
            case R.id.moments_back_btn:
                MomentsActivity.this.finish();
                break;
            case R.id.moments_follow_btn:
                if (isOwnerUser) {
                    // On the owner's page, refreshHeadView relabels this button as share, and it
                    // opens the share page.
                    ShareUtiles.getInstance(this).startSharePage();
                } else {
                    Boolean isFollowed = (Boolean) mMomentsFollowBtn.getTag();
                    // The follow state comes with the user info; until that has loaded (or when
                    // it failed) the blank button does nothing.
                    if (isFollowed == null) {
                        break;
                    }
                    if (isFollowed) {
                        cancelFollow();
                    } else {
                        follow();
                    }
                }
                break;
            case R.id.add_tags_iv:
                editTags();
                break;
            case R.id.moments_send_gift_btn:
                sendGift();
                break;
            default:
                break;
        }
    }

    /**
     * Switches between typing and recording. Voice mode hides the text field and the voice toggle,
     * shows the text toggle and the record button, and closes the keyboard; text mode does the
     * reverse and opens the keyboard.
     */
    private void switchCommentInputType(int clickId) {
        if (R.id.input_voice_type_btn == clickId) {
            mTextInputLayout.setVisibility(View.GONE);
            mVoiceInputTypeBtn.setVisibility(View.GONE);
            mTextInputTypeBtn.setVisibility(View.VISIBLE);
            mVoiceRecordBtn.setVisibility(View.VISIBLE);
            Utiles.closeKeybord(mInputEt, mContext);
        } else if (R.id.input_text_type_btn == clickId) {
            mTextInputLayout.setVisibility(View.VISIBLE);
            mVoiceInputTypeBtn.setVisibility(View.VISIBLE);
            mTextInputTypeBtn.setVisibility(View.GONE);
            mVoiceRecordBtn.setVisibility(View.GONE);
            Utiles.openKeybord(mInputEt, mContext);
        }
    }

    /**
     * Reached through chatIsBuys for the try-talk button once the server allows it, and opens text
     * chat with is_try_talk set to true. Without a loaded user it does nothing; without a
     * chat-server connection it only shows a toast.
     */
    private void tryTalk() {
        String st1 = getResources().getString(R.string.not_connect_to_server);
        if (user != null) {
            if (!EMChatManager.getInstance().isConnected())
                Toast.makeText(this, st1, Toast.LENGTH_SHORT).show();
            else {
                Intent intent = new Intent(this, ChatTextActivity.class);
                intent.putExtra("is_try_talk", true);
                intent.putExtra("name", user.name);
                intent.putExtra("headImagePath", user.headImagePath);
                intent.putExtra("uId",  user.userId);
                intent.putExtra("group_id", mCurrentGroupId);
                intent.putExtra("userId", user.getHuanxinUsername());
                startActivity(intent);
            }
        }
    }

    /**
     * Passes the tags stored on mAddTagsTv; the cast gives null when no tags were stored.
     */
    private void editTags() {
        Intent intent = new Intent(mContext, EditTagsActivity.class);
        intent.putExtra(TAGS_KEY, (String[]) mAddTagsTv.getTag());
        startActivity(intent);
    }

    /**
     * Sends the intent's user id and the group id to GiftActivity, storing that id in
     * mCurrentUserId along the way.
     */
    private void sendGift() {
        Intent intent = new Intent(this, GiftActivity.class);
        mCurrentUserId = getIntent().getStringExtra(USER_ID_KEY);
        intent.putExtra("user_id", mCurrentUserId);
        intent.putExtra("group_id", mCurrentGroupId);
        startActivity(intent);
    }

    /**
     * The button is disabled while the request runs, so repeated taps cannot send duplicates, and
     * both callbacks enable it again. On success, the fans count rises by one locally and the tag
     * flips to true for the next tap.
     */
    private void follow() {
        mMomentsFollowBtn.setEnabled(false);
        RequestingServer.watch(mCurrentUserId, mContext, new RequestingServer.AsyncHttpGetDataListener() {

            @Override
            public void onSuccess(Object returnObj) {
                updateFansCount(true);
                mMomentsFollowBtn.setEnabled(true);
                mMomentsFollowBtn.setText(R.string.followed);
                mMomentsFollowBtn.setTag(true);
            }

            @Override
            public void onFailure(String content) {
                mMomentsFollowBtn.setEnabled(true);
                Utiles.getToast(mContext, getString(R.string.follows_failure)).show();
            }
        });
    }

    /**
     * Mirrors follow: on success the count drops by one and the tag flips to false, while a
     * failure only re-enables the button and shows a toast.
     */
    private void cancelFollow() {
        mMomentsFollowBtn.setEnabled(false);
        RequestingServer.cancelWatch(mCurrentUserId, mContext, new RequestingServer.AsyncHttpGetDataListener() {

            @Override
            public void onSuccess(Object returnObj) {
                updateFansCount(false);
                mMomentsFollowBtn.setEnabled(true);
                mMomentsFollowBtn.setText(R.string.follows);
                mMomentsFollowBtn.setTag(false);
            }

            @Override
            public void onFailure(String content) {
                mMomentsFollowBtn.setEnabled(true);
                Utiles.getToast(mContext, getString(R.string.follows_failure)).show();
            }
        });
    }

    /**
     * Adjusts the shown fans count by one without a reload. Text that does not parse counts as 0,
     * so "12" becomes "13" on follow and empty text becomes "-1" on unfollow.
     */
    private void updateFansCount(boolean isAddFans) {
        String s = mMomentsFollowCountTv.getText().toString();
        int fansCount = 0;
        try {
            fansCount = Integer.parseInt(s);
        } catch (Exception e) {
        }
        if (isAddFans)
            fansCount++;
        else
            fansCount--;
        mMomentsFollowCountTv.setText(Integer.toString(fansCount));
    }

    /**
     * Fetches the newest moments by asking for page -1 and merges unseen items at the top, leaving
     * mCurrentPage unchanged. The list-changed broadcast calls it.
     */
    private void loadFirstPageMoments() {
        RequestingServer.getUserPhotoList(mContext, mCurrentUserId, -1, false, new RequestingServer.AsyncHttpGetDataListener() {
            public void onFailure(String content) {
                mRefreshView.onFooterRefreshComplete();
            }

            public void onSuccess(Object returnObj) {
                mRefreshView.onFooterRefreshComplete();
                List<Photo> page = (ArrayList<Photo>) returnObj;
                // Insertion index for the next new item, so new items keep the page's order.
                int head = 0;
                for (Photo photo : page) {
                    if (!mPhotoList.contains(photo)) {
                        // New items go to the head in the page's order. A page [A, B] with both
                        // new ends up as A, B ahead of the existing items.
                        mPhotoList.add(head++, photo);
                    }
                }
                // With an empty list the views are left as they are, but the adapter is still
                // notified.
                if (mPhotoList.size() > 0) {
                    mEmptyTv.setVisibility(View.GONE);
                    mListView.setVisibility(View.VISIBLE);
                    mRefreshView.setVisibility(View.VISIBLE);
                    if (mPhotoList.size() <= 2) {
                        mRefreshView.setFooterViewVisibility(View.INVISIBLE);
                    } else {
                        mRefreshView.setFooterViewVisibility(View.VISIBLE);
                    }
                }
                mMomentListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Asks the server whether a chat of the given Type with this user may start. A true reply
     * opens a voice call, text chat, video call or try-talk according to btnId; each needs a
     * loaded user and a connected chat manager. False shows the busy toast, and a failure shows
     * the server's message. The reply must be a non-null Boolean, or the cast and unboxing throw.
     */
    private void chatIsBuys(final int btnId, final String Type) {
        RequestingServer.chatIsBuys(mCurrentUserId, mContext, Type, new RequestingServer.AsyncHttpGetDataListener() {
            @Override
            public void onSuccess(Object returnObj) {
                boolean isBuys = (Boolean) returnObj;
                if (isBuys) {
                    String st1 = getResources().getString(R.string.not_connect_to_server);
                    if (R.id.moments_talk_type_btn == btnId) {
                        if (user != null) {
                            if (!EMChatManager.getInstance().isConnected())
                                Utiles.getToast(mContext, st1).show();
                            else {
                                // Starts the voice call as outgoing (isComingCall false) and not
                                // as a trial, keyed by the user's getHuanxinUsername value.
                                startActivity(new Intent(mContext, VoiceCallActivity.class)
                                        .putExtra("username", user.getHuanxinUsername())
                                        .putExtra("name", user.name)
                                        .putExtra("headImagePath", user.headImagePath)
                                        .putExtra("userId", user.userId)
                                        .putExtra("group_id", mCurrentGroupId)
                                        .putExtra("isComingCall", false)
                                        .putExtra("is_try_talk", false));
                            }
                        }
                    } else if (R.id.moments_text_type_btn == btnId) {
                        if (user != null) {
                            if (!EMChatManager.getInstance().isConnected())
                                Utiles.getToast(mContext, st1).show();
                            else {
                                // Paid text chat uses the same extras as tryTalk, but with
                                // is_try_talk set to false.
                                Intent intent = new Intent(mContext, ChatTextActivity.class);
                                intent.putExtra("is_try_talk", false);
                                intent.putExtra("name", user.name);
                                intent.putExtra("headImagePath", user.headImagePath);
                                intent.putExtra("uId", user.userId);
                                intent.putExtra("group_id", mCurrentGroupId);
                                intent.putExtra("userId", user.getHuanxinUsername());
                                startActivity(intent);
                            }
                        }
                    } else if (R.id.moments_video_type_btn == btnId) {
                        if (user != null) {
                            if (!EMChatManager.getInstance().isConnected())
                                Utiles.getToast(mContext, st1).show();
                            else {
                                // Starts the video call with the same extras as the voice call
                                // above.
                                startActivity(new Intent(mContext, VideoCallActivity.class)
                                        .putExtra("username", user.getHuanxinUsername())
                                        .putExtra("name", user.name)
                                        .putExtra("headImagePath", user.headImagePath)
                                        .putExtra("userId", user.userId)
                                        .putExtra("group_id", mCurrentGroupId)
                                        .putExtra("isComingCall", false)
                                        .putExtra("is_try_talk", false));
                            }
                        }
                    } else if (R.id.moments_try_talk == btnId) {
                        tryTalk();
                    }
                } else {
                    Utiles.getToast(mContext, mContext.getString(R.string.ta_is_busy)).show();
                }
            }

            @Override
            public void onFailure(String content) {
                Utiles.getToast(mContext, content).show();
            }
        });
    }

    /**
     * Both receivers stay registered until onDestroy unregisters them.
     */
    private void registBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(USER_INFO_CHANGED_ACTION);
        filter.addAction("GiveGiftActivity");
        filter.addAction(MOMENTS_LIST_CHANGED_ACTION);
        registerReceiver(mRefreshReceiver, filter);
        registerReceiver(mGiveGiftSuccessReceiver, new IntentFilter("GiveGiftActivity"));
    }

    @Override
    protected void onDestroy() {
        // Moment audio is stopped and the player released first. Setting each receiver to null
        // after unregistering keeps a second pass from unregistering it again, which would throw
        // IllegalArgumentException.
        mMomentListAdapter.stopSoundPlay();
        mMomentListAdapter.releasePlayer();
        if (mRefreshReceiver != null) {
            unregisterReceiver(mRefreshReceiver);
            mRefreshReceiver = null;
        }
        if (mGiveGiftSuccessReceiver != null) {
            unregisterReceiver(mGiveGiftSuccessReceiver);
            mGiveGiftSuccessReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * A touch on the list while the input bar is open closes the keyboard and the bar, then brings
     * back the send button or the chat bar. Returning false lets the list still scroll and receive
     * clicks.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if ((v == mListView) && (mInputLayout.getVisibility() == View.VISIBLE)) {
            Utiles.closeKeybord(mInputEt, mContext);
            mInputLayout.setVisibility(View.GONE);
            if (isOwnerUser) {
                mGoToSendPageBtn.setVisibility(View.VISIBLE);
            } else {
                mChatLayout.setVisibility(View.VISIBLE);
            }
        }
        return false;
    }

    /**
     * The first back press closes an open input bar and hides the keyboard; only a press with the
     * bar closed leaves the screen.
     */
    public void onBackPressed() {
        if (mInputLayout.getVisibility() == View.VISIBLE) {
            InputMethodManager inputMethodManager = (InputMethodManager) mContext
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(mInputEt.getWindowToken(), 0);
            mInputLayout.setVisibility(View.GONE);
            if (isOwnerUser) {
                mGoToSendPageBtn.setVisibility(View.VISIBLE);
            } else {
                mChatLayout.setVisibility(View.VISIBLE);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every result goes to UMShareAPI first so share callbacks arrive, and the rest runs only for
     * RESULT_OK. Camera and gallery results go to the crop step, the crop result is uploaded, 150
     * picks camera or gallery, and 198 deletes a moment.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case PHOTO_REQUEST_TAKEPHOTO:
                    // The camera's data intent is not used; the Uri is rebuilt from
                    // ImageUtils.createCameraFile, as in doTakePhoto.
                    Uri imageUri = Uri.fromFile(new File(ImageUtils.createCameraFile()));
                    startPhotoZoom(imageUri);
                    break;

                case PHOTO_REQUEST_GALLERY:
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        startPhotoZoom(selectedImage);
                    }
                    break;

                case PHOTO_REQUEST_CUT:
                    // path was set by startPhotoZoom before the crop screen opened, so this upload
                    // sends the cropped file.
                    new UploadHeadImage().execute(path);
                    break;

                // result of the SelectActivity started by modifyAvatar()
                case 150:
                    data.getIntExtra("type", 0);
                    String value = data.getStringExtra("value");
                    // "0" means take a photo; any other value, including a missing one, opens the
                    // gallery.
                    if ("0".equals(value)) {
                        doTakePhoto();
                    } else {
                        doSelectImageSdcard();
                    }
                    break;
                case 198:
                    // The returned position indexes the adapter. The moment is removed from the
                    // list only after the server deletes it, and a failure makes no change.
                    int pos = data.getIntExtra("position", -1);
                    final Photo photo = mMomentListAdapter.getItem(pos);
                    RequestingServer.delPhoto(photo.photoId, mContext, new RequestingServer.AsyncHttpGetDataListener() {
                        @Override
                        public void onSuccess(Object returnObj) {
                            Utiles.getToast(mContext, getString(R.string.delete_succeed)).show();
                            mMomentListAdapter.deletePhoto(photo);
                        }

                        @Override
                        public void onFailure(String content) {

                        }
                    });
            }
        }
    }

    /**
     * Starts a banner change: SelectActivity returns the chosen source under request code 150.
     */
    public void modifyAvatar() {
        Intent intent = new Intent(this, SelectActivity.class);
        intent.putExtra("type", 0);
        startActivityForResult(intent, 150);
    }

    private void doSelectImageSdcard() {
        // Opens the gallery picker, whose result arrives under PHOTO_REQUEST_GALLERY with the
        // image Uri in data.
        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, PHOTO_REQUEST_GALLERY);
    }

    /**
     * The camera writes the full image to the file from ImageUtils.createCameraFile instead of
     * returning it in the result.
     */
    private void doTakePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ImageUtils.createCameraFile())));
        startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);

    }

    /**
     * path is the output file of the last crop and feeds the upload; localPath holds a copy of it.
     */
    private String localPath;
    private String path;

    /**
     * Opens the activity that answers com.android.camera.action.CROP on the image with a 2:1 box.
     * The result is written to a new file from ImageUtils.createFile, whose path is kept in path
     * for the PHOTO_REQUEST_CUT result.
     */
    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 1);

        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 1000);
        intent.putExtra("outputY", 400);
        File file = new File("/sdcard/a.jpg");
        path = ImageUtils.createFile();
        localPath = path + "";
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        intent.putExtra("outputFormat", "JPEG");
        intent.putExtra("scale", true);// 黑边
        intent.putExtra("scaleUpIfNeeded", true);// 黑边
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    /**
     * Shrinks the given images and uploads them as the banner. The progress dialog shows on the
     * main thread before the work begins. doInBackground compresses each path and drops any that
     * yields no existing file. onPostExecute uploads the list, saves the first returned URL as
     * bannerImagePath both on user and through updateInfo, and shows the local image when that
     * succeeds.
     */
    private class UploadHeadImage extends AsyncTask<String, String, List<String>> {
        private MyProgressDialog mDialog = new MyProgressDialog(mContext, false);

        public UploadHeadImage() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog.show();
        }

        @Override
        protected List<String> doInBackground(String... params) {
            List<String> uploadImgPath = new ArrayList<String>();
            System.out.println("上传=" + uploadImgPath);
            for (String s : params) {
                // Each path is compressed with Utiles.compress using 800 and 400 as its size
                // arguments; a null or missing result is skipped.
                File file = Utiles.compress(s, 800, 400);
                if (file != null && file.exists()) {
                    uploadImgPath.add(file.getAbsolutePath());
                }
            }
            return uploadImgPath;
        }

        @Override
        protected void onPostExecute(final List<String> imgPaths) {
            super.onPostExecute(imgPaths);
            if (imgPaths != null) {
                RequestingServer.uploadImage(MomentsActivity.this, imgPaths, new RequestingServer.AsyncHttpGetDataListener() {
                    @Override
                    public void onSuccess(Object returnObj) {
                        List<String> urls = (List<String>) returnObj;
                        if (urls != null && !urls.isEmpty()) {
                            String headImagePath = urls.get(0);
                            final Map<String, Object> mapCacheUpdatedInfo = new HashMap<String, Object>();
                            // The loaded user is updated at once, before updateInfo answers, so a
                            // later profile reload replaces it.
                            user.bannerImagePath = headImagePath;
                            mapCacheUpdatedInfo.put("bannerImagePath", headImagePath);

                            RequestingServer.updateInfo(MomentsActivity.this, mapCacheUpdatedInfo, new RequestingServer.AsyncHttpGetDataListener() {

                                @Override
                                public void onFailure(String content) {
                                }

                                @Override
                                public void onSuccess(Object returnObj) {
                                    // The cover shows the local compressed file scaled to
                                    // getmWidth and getmHeight, not the uploaded URL.
                                    mMomentsCoverIv.setImageBitmap(Utiles.getScaledBitmap(imgPaths.get(0), SGJApplication.getmWidth(), SGJApplication.getmHeight()));
                                    Utiles.getToast(getApplicationContext(), getString(R.string.modify_success)).show();
                                }
                            });
                        }
                        // The dialog closes once the upload answers, without waiting for
                        // updateInfo; with an empty URL list nothing is saved.
                        mDialog.dismiss();

                    }

                    @Override
                    public void onFailure(String content) {
                        mDialog.dismiss();
                    }
                });
            }
        }
    }
}
