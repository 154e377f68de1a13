/*
 * Shows the seller's saved sale state and text, voice and video chat prices, lets each price be
 * edited in ModifyInformationActivity, flips a trial-chat flag locally, and sends the result to
 * the server. initView copies the saved User's prices into fields, and showInfo draws the screen
 * from the User. Edit taps start the editor with request codes 8, 9 and 10; onActivityResult
 * writes the returned text back into the matching field and label. The sell button either sends a
 * stop request alone, or checks all three prices and sends the full set. On success the screen is
 * redrawn, a "Refresh" broadcast and a toast are sent, and the activity closes.
 */
package com.galdarix.sgj;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.sgj.bean.User;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.http.RequestingServer.AsyncHttpGetDataListener;
import com.galdarix.sgj.util.Utiles;

import java.util.HashMap;
import java.util.Map;

/**
 * 销售设置
 */
public class SaleSettingsActivity extends BaseActivity implements OnClickListener, AsyncHttpGetDataListener {

	/**
	 * Request codes for the price editor; onActivityResult uses them to decide which price field
	 * the returned text belongs to, so the three values must stay distinct.
	 */
	private static final int PRICE_OF_TEXT_CHAT = 8;
	private static final int PRICE_OF_VOICE_CHAT = 9;
	private static final int PRICE_OF_VIDEO_CHAT = 10;

	private ImageView iv_sale_settings_off;
	private ImageView iv_chat_settings_edit;
	private ImageView iv_video_settings_edit;
	private ImageView iv_text_chat_setting_edit;
	private TextView tv_state;
	private TextView tv_text_chat_price;// 文字
	private TextView tv_chat_unit_price;// 语音
	private TextView tv_video_settings_price;// 视频
	private Button btn_sell;

	/**
	 * Request body for RequestingServer.updateOnlineInfo, kept across taps; the start-selling path
	 * clears it first, while the stop path only adds sellSwitch to whatever it holds.
	 */
	private Map<String, Object> mapUpdatedOnlineInfo;
	/**
	 * Working price strings: they start as the saved user's values, are replaced by editor
	 * results, and are the values validated and sent.
	 */
	private String priceOfTextChat;
	private String priceOfVoiceChat;
	private String priceOfVideoChat;
	/**
	 * Stays null until the trial toggle is tapped, then holds "true" or "false"; null means the
	 * saved user value was never changed on this screen.
	 */
	private String tryChatSwitch;

	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sale_settings);
		initView();
	}

	private void initView() {
		iv_sale_settings_off = (ImageView) findViewById(R.id.iv_sale_settings_off);
		tv_state = (TextView) findViewById(R.id.tv_state);
		btn_sell = (Button) findViewById(R.id.btn_sell);
		tv_text_chat_price = (TextView) findViewById(R.id.tv_text_chat_setting_price);
		iv_text_chat_setting_edit = (ImageView) findViewById(R.id.iv_text_chat_setting_edit);
		tv_chat_unit_price = (TextView) findViewById(R.id.tv_chat_unit_price);
		iv_chat_settings_edit = (ImageView) findViewById(R.id.iv_chat_settings_edit);
		tv_video_settings_price = (TextView) findViewById(R.id.tv_video_settings_price);
		iv_video_settings_edit = (ImageView) findViewById(R.id.iv_video_settings_edit);

		// The saved user is read at once on the next lines, so it must be non-null here.
		user = getSavedUser();
		priceOfTextChat = user.priceOfTextChat;
		priceOfVoiceChat = user.priceOfVoiceChat;
		priceOfVideoChat = user.priceOfVideoChat;

		mapUpdatedOnlineInfo = new HashMap<String, Object>();
		showInfo();
	}

	private void showInfo() {

		// Only the exact string "true" counts as selling; null or any other value takes the
		// not-selling branch.
		if ("true".equals(user.sellSwitch)) {
			btn_sell.setText(getString(R.string.i_want_to_stop_selling));
			tv_state.setText(getString(R.string.selling));
			iv_chat_settings_edit.setImageResource(R.drawable.settings_edit_down);
			iv_video_settings_edit.setImageResource(R.drawable.settings_edit_down);
			// While selling, the trial toggle and the voice and video editors are disabled; the
			// text-price editor is not touched here, so it keeps its layout state.
			iv_sale_settings_off.setEnabled(false);
			iv_chat_settings_edit.setEnabled(false);
			iv_video_settings_edit.setEnabled(false);
		} else {
			btn_sell.setText(getString(R.string.i_want_to_sell));
			tv_state.setText(getString(R.string.stop_selling));
			iv_chat_settings_edit.setImageResource(R.drawable.settings_edit);
			iv_video_settings_edit.setImageResource(R.drawable.settings_edit);
			iv_sale_settings_off.setEnabled(true);
			iv_chat_settings_edit.setEnabled(true);
			iv_video_settings_edit.setEnabled(true);
		}
		// The toggle icon is changed only when the saved flag is "true"; otherwise it keeps the
		// image set in the layout.
		if ("true".equals(user.tryChatSwitch)) {
			iv_sale_settings_off.setImageResource("true".equals(user.tryChatSwitch) ? R.drawable.sale_settings_on
					: R.drawable.sale_settings_off);
		}
		// An empty or null price leaves the label as the layout set it instead of formatting an
		// empty amount.
		if (!TextUtils.isEmpty(priceOfTextChat)) {
			tv_text_chat_price.setText(String.format(getString(R.string.unit_price_yuan), priceOfTextChat));
		}
		if (!TextUtils.isEmpty(priceOfVoiceChat)) {
			tv_chat_unit_price.setText(String.format(getString(R.string.unit_price_yuan), priceOfVoiceChat));
		}
		if (!TextUtils.isEmpty(priceOfVideoChat)) {
			tv_video_settings_price.setText(String.format(getString(R.string.unit_price_yuan), priceOfVideoChat));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sell:
			// Stopping sends only sellSwitch "0" and skips the price checks; starting goes through
			// updateOnlineInfo, which validates first.
			if ("true".equals(user.sellSwitch)) {
				mapUpdatedOnlineInfo.put("sellSwitch", "0");
				RequestingServer.updateOnlineInfo(this, mapUpdatedOnlineInfo, this);
			} else {
				updateOnlineInfo();
			}
			break;
		case R.id.iv_text_chat_setting_edit:
			// The current price is passed so the editor opens prefilled; the request code routes
			// the reply back to this field.
			modifyInformation(getString(R.string.text_chat_setting), priceOfTextChat, PRICE_OF_TEXT_CHAT);
			break;
		case R.id.iv_chat_settings_edit:
			modifyInformation(getString(R.string.chat_settings_money), priceOfVoiceChat, PRICE_OF_VOICE_CHAT);
			break;
		case R.id.iv_video_settings_edit:
			modifyInformation(getString(R.string.video_settings_money), priceOfVideoChat, PRICE_OF_VIDEO_CHAT);
			break;
		case R.id.iv_sale_settings_off:
			// The first tap flips the saved flag and later taps flip the local value: with saved
			// "true", taps give "false", then "true", then "false". Only the icon changes; nothing
			// is sent until the sell button.
			if (TextUtils.isEmpty(tryChatSwitch)) {
				tryChatSwitch = "true".equals(user.tryChatSwitch) ? "false" : "true";
			} else {
				tryChatSwitch = "true".equals(tryChatSwitch) ? "false" : "true";
			}

			iv_sale_settings_off.setImageResource("true".equals(tryChatSwitch) ? R.drawable.sale_settings_on
					: R.drawable.sale_settings_off);
			break;
		default:
			break;
		}
	}

	private void updateOnlineInfo() {
		System.out.println(priceOfVoiceChat + "---" + priceOfVideoChat);
		try {
			// Each price must lie in 0.1..990000. For example 0.05 shows a toast and sends
			// nothing. A null or non-numeric price throws inside the try and is refused the same
			// way.
			double p = Double.valueOf(priceOfTextChat);
			if (p < 0.1 || p > 990000) {
				Utiles.getToast(getApplicationContext(), getString(R.string.text_price_limit)).show();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utiles.getToast(getApplicationContext(), getString(R.string.text_price_limit)).show();
			return;
		}

		// Same 0.1..990000 range as the text price, with its own toast, so the first out-of-range
		// price stops the request and names that price.
		try {
			double p = Double.valueOf(priceOfVoiceChat);
			if (p < 0.1 || p > 990000) {
				Utiles.getToast(getApplicationContext(), getString(R.string.voice_price_limit)).show();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utiles.getToast(getApplicationContext(), getString(R.string.voice_price_limit)).show();
			return;
		}
		try {
			double p = Double.valueOf(priceOfVideoChat);
			if (p < 0.1 || p > 990000) {
				Utiles.getToast(getApplicationContext(), getString(R.string.video_price_limit)).show();
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utiles.getToast(getApplicationContext(), getString(R.string.video_price_limit)).show();
			return;
		}
		// Clearing drops any key left from a stop request, so exactly these five keys are sent.
		mapUpdatedOnlineInfo.clear();
		mapUpdatedOnlineInfo.put("sellSwitch", "1");
		// Null when the toggle was never tapped.
		mapUpdatedOnlineInfo.put("tryChatSwitch", tryChatSwitch);
		mapUpdatedOnlineInfo.put("priceOfTextChat", priceOfTextChat);
		mapUpdatedOnlineInfo.put("priceOfVoiceChat", priceOfVoiceChat);
		mapUpdatedOnlineInfo.put("priceOfVideoChat", priceOfVideoChat);
		RequestingServer.updateOnlineInfo(this, mapUpdatedOnlineInfo, this);
	}

	private void setChatPrice() {

	}

	private void setVideoChatPrice() {
	}

	/**
	 * requestCode routes the reply by price kind. The "type" extra sent to the editor is
	 * always 1.
	 */
	private void modifyInformation(String title, String content, int requestCode) {
		Intent intent = new Intent(this, ModifyInformationActivity.class);
		intent.putExtra("title", title);
		// With no current price, the editor gets no "content" extra at all.
		if (!TextUtils.isEmpty(content)) {
			intent.putExtra("content", content);
		}
		intent.putExtra("type", 1);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled edits change nothing; on RESULT_OK the returned "content" replaces the stored
		// price, which updateOnlineInfo later validates.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case PRICE_OF_TEXT_CHAT:
				priceOfTextChat = data.getStringExtra("content");
				tv_text_chat_price.setText(String.format(getString(R.string.unit_price_yuan), priceOfTextChat));
				break;
			case PRICE_OF_VOICE_CHAT:
				priceOfVoiceChat = data.getStringExtra("content");
				tv_chat_unit_price.setText(String.format(getString(R.string.unit_price_yuan), priceOfVoiceChat));
				break;
			case PRICE_OF_VIDEO_CHAT:
				priceOfVideoChat = data.getStringExtra("content");
				tv_video_settings_price.setText(String.format(getString(R.string.unit_price_yuan), priceOfVideoChat));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A failed update shows nothing and leaves fields and screen as they were, so the user can tap
	 * again.
	 */
	@Override
	public void onFailure(String content) {
	}

	@Override
	public void onSuccess(Object data) {
		// showInfo redraws from the user object, then the fields are reset before the broadcast,
		// toast and finish close this screen.
		showInfo();
		tryChatSwitch = null;
		priceOfVoiceChat = null;
		priceOfVideoChat = null;
		sendBroadcast(new Intent("Refresh"));
		Utiles.getToast(getApplicationContext(), getString(R.string.modify_success)).show();
		finish();
	}
}
