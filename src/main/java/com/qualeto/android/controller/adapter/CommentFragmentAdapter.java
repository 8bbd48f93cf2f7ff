/*
 * Pager adapter with exactly two comment list pages for one item: page 0 holds QUALETO comments
 * and page 1 holds WEIBO comments. Both fragments are created once in the constructor and returned
 * from the array on each getItem call.
 */
package com.qualeto.android.controller.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qualeto.android.controller.fragment.CommentListFragment;
import com.qualeto.android.model.domain.CommentListType;

public class CommentFragmentAdapter extends FragmentPagerAdapter {
	private CommentListFragment[] fragments;

	public CommentFragmentAdapter(FragmentManager fm, String itemId) {
		super(fm);
		fragments = new CommentListFragment[] {
				new CommentListFragment(CommentListType.QUALETO, itemId),
				new CommentListFragment(CommentListType.WEIBO, itemId) };
	}

	@Override
	public CommentListFragment getItem(int position) {
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}
}
