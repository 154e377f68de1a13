/*
 * Builds one selectable evaluation item per string in the chat_evaluate_items array and shows them
 * in a grid next to a star rating. Submit sends the record id, the rating and the adapter's
 * selection to the server, and the screen closes only when the server reports success.
 */
package com.galdarix.sgj;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.RatingBar;

import com.galdarix.sgj.adapter.ChatEvaluationAdapter;
import com.galdarix.sgj.bean.EvaluateItem;
import com.galdarix.sgj.http.RequestingServer;
import com.galdarix.sgj.util.Utiles;

import java.util.ArrayList;
import java.util.List;

/**
 * 通话结束后评价这次聊天：星级和一个评语（chatChargeRecordId 为计费记录，可能为空）
 */
public class ChatEvaluationActivity extends BaseActivity implements View.OnClickListener {
	private RatingBar rb_star;
	private ChatEvaluationAdapter adapter;
	private String chatChargeRecordId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_evaluation);
		chatChargeRecordId = getIntent().getStringExtra("chatChargeRecordId");
		rb_star = (RatingBar) findViewById(R.id.rb_star);
		List<EvaluateItem> items = new ArrayList<EvaluateItem>();
		// Items keep the array's order, so a grid position matches the array index.
		for (String text : getResources().getStringArray(R.array.chat_evaluate_items)) {
			EvaluateItem item = new EvaluateItem();
			item.setText(text);
			items.add(item);
		}
		adapter = new ChatEvaluationAdapter(items, this);
		((GridView) findViewById(R.id.gv_evaluate)).setAdapter(adapter);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The rating is cut to a whole number before sending, so 3.5 stars is sent as "3". A
		// failed request leaves the screen open.
		RequestingServer.comment(this, chatChargeRecordId, String.valueOf((int) rb_star.getRating()),
				adapter.getSelect(), new RequestingServer.AsyncHttpGetDataListener() {
					@Override
					public void onSuccess(Object obj) {
						Utiles.getToast(mContext, getString(R.string.evaluate_success)).show();
						finish();
					}

					@Override
					public void onFailure(String content) {
					}
				});
	}
}
