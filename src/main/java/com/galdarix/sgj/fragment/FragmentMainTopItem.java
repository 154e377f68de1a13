/*
 * Builds one banner page from the OtherUser stored under the "data" argument. It loads the user's
 * avatar into the image view and shows the name, and a tap anywhere on the page opens
 * MomentsActivity with that user's id as "user_id".
 */
package com.galdarix.sgj.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.sgj.MomentsActivity;
import com.galdarix.sgj.R;
import com.galdarix.sgj.bean.OtherUser;
import com.galdarix.sgj.util.ImageLoader;

/**
 * One page of the recommended banner: the OtherUser given as the "data" argument, with avatar and
 * name. A tap opens that person's moments.
 */
public class FragmentMainTopItem extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The page must receive arguments holding an OtherUser under "data"; it has no other
		// source for its user.
		final OtherUser user = (OtherUser) getArguments().getSerializable("data");
		View view = inflater.inflate(R.layout.fragment_main_top_item, container, false);
		// The default head icon shows until the download finishes, and stays if the download
		// fails.
		new ImageLoader(getActivity()).addTask(user.getHeadImagePath(),
				(ImageView) view.findViewById(R.id.iv_avater), R.drawable.head_icon_default);
		((TextView) view.findViewById(R.id.tv_top_name)).setText(user.getName());
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), MomentsActivity.class).putExtra("user_id",
						user.getUserId()));
			}
		});
		return view;
	}
}
