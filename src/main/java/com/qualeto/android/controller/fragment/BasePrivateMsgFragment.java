/*
 * Lists private-message conversations in a pull-to-refresh list and lets the user open or delete
 * one. Loading runs through one reused LoadChatInfoTask that the list's refresh listener executes.
 * Its results replace the adapter data and toggle the empty message. It then zeroes the
 * application's unread message count and notifies the host activity. That activity must implement
 * DataChangeListener, and its application must be an AbstractMainApplication. Subclasses supply
 * the row adapter through createAdapter.
 */
package com.qualeto.android.controller.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.AbstractMainApplication;
import com.qualeto.android.controller.activity.DataChangeListener;
import com.qualeto.android.controller.adapter.BaseChatInfosListAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.ProgressWithLoginAccessTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;
import com.qualeto.model.domain.mobile.MobilePrivateMsgChatInfo;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public abstract class BasePrivateMsgFragment extends ThemeRoboFragment {

	@Inject
	private UserService userService;
	@Inject
	private HttpHelper httpHelper;
	private XListView chatInfoListView;
	private BaseChatInfosListAdapter chatInfoListAdapter;
	private TextView noMsg;
	private LoadChatInfoTask loadChatInfosTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_private_msg, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On first attach loadChatInfosTask is still null, so this call always creates the task
		// and refreshes.
		updateMsgList();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Becoming visible again reloads only when updateMsgList finds unread messages waiting.
		if (!hidden)
			updateMsgList();
	}

	private void updateMsgList() {
		// The null check serves as a first-load flag. The task is created once and reused, and
		// after that a refresh needs a nonzero unread message count from the application.
		if (loadChatInfosTask == null
				|| ((AbstractMainApplication) getActivity().getApplication())
						.getUnreadNotificationCount().getNumMsg() > 0) {
			if (loadChatInfosTask == null) {
				loadChatInfosTask = new LoadChatInfoTask(getActivity());
			}
			updateChatInfoList();
		}
	}

	public void updateChatInfoList() {
		// No task runs here directly. Only the OnRefreshListener set in initViews executes
		// loadChatInfosTask.
		chatInfoListView.fakePullRefresh();
	}

	private void initViews() {
		// loginUser is held final so the click listener can compare each message's receiver
		// against it.
		final MobileUser loginUser = userService.getLoginUserInfo().getUser();
		chatInfoListAdapter = createAdapter(getActivity(), loginUser,
				imageLoader);
		chatInfoListView = (XListView) getView()
				.findViewById(R.id.chat_info_list);
		chatInfoListView.setAdapter(chatInfoListAdapter);
		// Only pull-to-refresh is active, because loading more at the bottom is switched off.
		chatInfoListView.enablePullLoad(false);
		chatInfoListView
				.setOnRefreshListener(new XListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						loadChatInfosTask.execute();
					}
				});
		chatInfoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions 0 and 1 are ignored. Otherwise the row id selects the chat. The
				// other party is the sender if the login user received the message and the
				// receiver if not, and that user's screen name goes to the message detail screen
				// under friendName.
				if (position > 1) {
					MobilePrivateMsg privateMsg = chatInfoListAdapter
							.getChatInfos().get((int) id).getPrivateMsg();
					MobileUser user;
					if (privateMsg.getReceiver().equals(loginUser)) {
						user = privateMsg.getSender();
					} else {
						user = privateMsg.getReceiver();
					}
					Bundle bundle = new Bundle();
					bundle.putString("friendName", user.getScreenName());
					Utils.startActivityForResult(getActivity(),
							R.string.uri_message_detail_component, bundle,
							(short) R.id.request_code_private_message_fragment);
				}
			}
		});
		chatInfoListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						if (position <= 1)
							return false;
						// This uses the same offset as clicks: position 2 is chat index 0, so a
						// press at position 5 targets chat index 3.
						final int chatPosition = position - 2;
						final List<Integer> menuResId = new ArrayList<Integer>();
						menuResId.add(R.string.menu_item_name_delete_chat);
						menuResId.add(R.string.menu_item_name_cancel);
						new ListPopupMenu<Integer>(getActivity(), imageLoader
								.skinMode()) {
							@Override
							protected PopupMenuAdapter<Integer> createAdapter(
									Context context) {
								return new PopupMenuAdapter<Integer>(context,
										menuResId, R.layout.menu_list_item) {
									@Override
									protected String displayText(int position) {
										// Each menu string is used as a format string and filled
										// in with the friend name of the pressed chat.
										return getContext().getString(
												getItem(position),
												chatInfoListAdapter
														.getFriendNameByChatIndex(chatPosition));
									}
								};
							}

							@Override
							protected void onMenuItemClicked(View view,
									int position) {
								// Only the delete entry starts a task, and every other entry does
								// nothing here.
								if (getTagContent(view) == R.string.menu_item_name_delete_chat) {
									new DeleteChatTask(getContext())
											.execute(chatPosition);
								}
							}
						}.show();
						return true;
					}

				});
		noMsg = (TextView) getView().findViewById(R.id.empty_msg);
	}

	protected abstract BaseChatInfosListAdapter createAdapter(
			Context activityContext, MobileUser loginUser,
			ImageLoader imageLoader);

	@Override
	public void updateSkins(SkinMode skinMode) {
		Utils.updateViewBackgroundResource(getView().findViewById(
				R.id.container), R.color.list_bg_color, R.color.color_6,
				skinMode);
		Utils.updateTextColor((TextView) getView().findViewById(R.id.empty_msg),
				R.color.color_10, R.color.color_9, skinMode);
		chatInfoListView.updateSkins(skinMode);
		chatInfoListAdapter.notifyDataSetChanged();
	}

	private class LoadChatInfoTask extends
			QualetoAsyncTask<List<MobilePrivateMsgChatInfo>> {

		protected LoadChatInfoTask(Context context) {
			super(getActivity());
		}

		@Override
		public List<MobilePrivateMsgChatInfo> call() throws Exception {
			// Requests the message endpoint with an empty parameter map and decodes the reply into
			// an ArrayList of chat infos.
			return httpHelper.get("message", Collections.emptyMap(),
					new TypeReference<ArrayList<MobilePrivateMsgChatInfo>>() {
					}, "chatInfos");
		}

		@Override
		protected void onSuccess(List<MobilePrivateMsgChatInfo> chatInfos)
				throws Exception {
			// An empty result shows the empty message but leaves the adapter's earlier chats in
			// place.
			if (!chatInfos.isEmpty()) {
				noMsg.setVisibility(View.GONE);
				chatInfoListAdapter.setChatInfos(chatInfos);
			} else {
				noMsg.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Stops the refresh indicator and scrolls back to the top. It then zeroes the shared
			// unread message count, so later onHiddenChanged calls skip reloading until new
			// messages are counted. Finally it tells the activity that the data changed.
			chatInfoListView.onRefreshComplete();
			chatInfoListView.setSelection(0);
			UnreadNotificationCount unreadNotificationCount = ((AbstractMainApplication) getActivity()
					.getApplication()).getUnreadNotificationCount();
			unreadNotificationCount.setNumMsg(0);
			((DataChangeListener) getActivity()).onDataChanged();
		}

		@Override
		protected void processOwnException(Exception e)
				throws RuntimeException {
			ToastUtil.show(context, R.string.load_chat_infos_error,
					Toast.LENGTH_SHORT);
		}
	}

	private class DeleteChatTask extends ProgressWithLoginAccessTask<Void> {

		/**
		 * The chat index to delete. It is set only by execute(int), and the plain execute would
		 * leave it at 0.
		 */
		private int position;

		private DeleteChatTask(Context context) {
			super(context);
		}

		@Override
		public Void call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			// The server is told which chat to delete by the friend name under key u, taken before
			// the local list changes.
			httpParams.put("u",
					chatInfoListAdapter.getFriendNameByChatIndex(position));
			httpHelper.post("message/chat/delete", httpParams);
			return null;
		}

		@Override
		protected void onSuccess(Void t) throws Exception {
			// The row is removed locally only after the post succeeds, and the empty message
			// appears once the last chat is gone.
			chatInfoListAdapter.deleteChatByChatIndex(position);
			if (chatInfoListAdapter.getChatInfos().size() == 0) {
				noMsg.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected void processOwnException(Exception e)
				throws RuntimeException {
			ToastUtil.show(getContext(), R.string.toast_delete_error,
					Toast.LENGTH_SHORT);
		}

		public void execute(int position) {
			// The index is stored before super.execute so that call and onSuccess both see the
			// same chat.
			this.position = position;
			super.execute();
		}
	}
}
