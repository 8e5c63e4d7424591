package com.lorrenex.plug;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RadioGroup;

import java.util.List;

/**
 * Switches the tab fragments in one container as the radio buttons of the tab bar are checked:
 * the n-th radio button shows the n-th fragment. Each fragment is added once and then only shown
 * or hidden, so a tab keeps its view between switches.
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {

	private final FragmentActivity activity;
	private final List<Fragment> fragments;
	private final int containerId;
	private final boolean[] added;
	private int currentTab = -1;

	public FragmentTabAdapter(FragmentActivity activity, List<Fragment> fragments,
			int containerId, RadioGroup radioGroup, int first) {
		this.activity = activity;
		this.fragments = fragments;
		this.containerId = containerId;
		this.added = new boolean[fragments.size()];

		showTab(first);
		radioGroup.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId != View.NO_ID) {
			showTab(group.indexOfChild(group.findViewById(checkedId)));
		}
	}

	private void showTab(int index) {
		if (index < 0 || index >= fragments.size() || index == currentTab) {
			return;
		}
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < fragments.size(); i++) {
			Fragment fragment = fragments.get(i);
			if (i == index) {
				if (!added[i]) {
					ft.add(containerId, fragment);
					added[i] = true;
				} else {
					ft.show(fragment);
				}
			} else if (added[i]) {
				ft.hide(fragment);
			}
		}
		ft.commitAllowingStateLoss();
		currentTab = index;
	}
}
