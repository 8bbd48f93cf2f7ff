/*
 * Shows the login user's followings in a searchable list and passes the chosen entry's screen name
 * to a subclass. onCreate lets the subclass set up the top bar, wires the search box and list,
 * then starts a load task behind a progress dialog. When data arrives it is kept as the full list
 * and shown. Each keystroke filters that full list again, so a search never narrows an already
 * filtered result.
 */
package com.qualeto.android.controller.activity;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ReceiverListAdapter;
import com.qualeto.android.controller.task.LoadFollowingsTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobileUserInfo;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public abstract class AbstractReceiverListActivity extends TrackedRoboActivity {

	private EditText searchBox;

	// 全部关注对象列表
	private List<MobileUserInfo> allFollowings;

	private ListView receiverList;
	private ReceiverListAdapter receiverListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiver_list);

		initTopBar();
		
		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				doSearch(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		receiverList = (ListView) findViewById(R.id.receiver_list);
		receiverListAdapter = new ReceiverListAdapter(this);
		receiverList.setAdapter(receiverListAdapter);
		receiverList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onReceiverItemClick(receiverListAdapter.getItem(position).getUser().getScreenName());
			}
		});

		final ProgressingDialog progressDialog = new ProgressingDialog(this);
		progressDialog.show();

		// The anonymous TypeReference subclass keeps the full generic type List<MobileUserInfo>
		// available at runtime for the task.
		new LoadFollowingsTask(this, new TypeReference<List<MobileUserInfo>>() {
		}, new Handler(), "all_followings_info", true) {

			@Override
			protected void onData(List<MobileUserInfo> userInfos) {
				// Stores the full list first so later searches filter against it, then shows it
				// and closes the dialog.
				allFollowings = userInfos;
				receiverListAdapter.setReceivers(userInfos);
				progressDialog.dismiss();
			}

		}.execute();
	}

	protected abstract void onReceiverItemClick(String screenName);

	/**
	 * Matching is a case-sensitive substring test on the screen name: "an" matches "Dan" but not
	 * "AN". An empty query matches every entry and restores the full list.
	 */
	private void doSearch(CharSequence screenName) {
		if (allFollowings != null) {
			List<MobileUserInfo> searchResultInfos = new ArrayList<MobileUserInfo>();
			for (MobileUserInfo info : allFollowings) {
				if (info.getUser().getScreenName().contains(screenName)) {
					searchResultInfos.add(info);
				}
			}
			receiverListAdapter.setReceivers(searchResultInfos);
		}
	}
						
	protected abstract void initTopBar();

	@Override
	public void updateSkins(SkinMode skinMode) {
		// Applies the night resources whatever skinMode is passed.
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		
		findViewById(R.id.search_bar).setBackgroundResource(R.drawable.search_bg_night);
		searchBox.setBackgroundResource(R.drawable.search_inputbox_bg_night);
		Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search_night);
		// Reuses the bounds of the search box's current left drawable so the night icon takes the
		// same size and position; this needs a left drawable to be set already.
		searchIcon.setBounds(searchBox.getCompoundDrawables()[0].getBounds());
		searchBox.setCompoundDrawables(searchIcon, null, null, null);
		searchBox.setTextColor(getResources().getColor(R.color.color_12));
		searchBox.setHintTextColor(getResources().getColor(R.color.color_9));
		
		receiverList.setDivider(new ColorDrawable(getResources().getColor(R.color.color_6)));
	}

}
