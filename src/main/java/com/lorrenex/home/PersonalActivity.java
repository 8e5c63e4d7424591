/*
 * onCreateView wires the name and every row through row(), which checks "userid" in the "user"
 * preferences at click time and opens either LoginActivity or the row's screen. onResume refreshes
 * the name, so it changes after a login without the view being rebuilt.
 */
package com.lorrenex.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrenex.R;

/**
 * "Me" tab: the user's name, or a login entry while no user is stored, and the rows to the user's
 * screens. Rows that need a user open LoginActivity while "userid" is empty.
 */
public class PersonalActivity extends Fragment {
	View view;
	TextView name;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_personal, container, false);
		name = (TextView) view.findViewById(R.id.personal_name);
		name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While a user is stored, tapping the name does nothing.
				if (TextUtils.isEmpty(userid())) {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
			}
		});
		row(R.id.personal_favor, FavorActivity.class, true);
		row(R.id.personal_money, MoneyActivity.class, true);
		row(R.id.personal_sign, SignActivity.class, true);
		row(R.id.personal_data, PersonDataActivity.class, true);
		row(R.id.personal_generalize, GeneralizeActivity.class, false);
		row(R.id.personal_seting, SetingActivity.class, false);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (TextUtils.isEmpty(userid())) {
			name.setText("登录 / 注册");
		} else {
			name.setText(getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getString("name", ""));
		}
	}

	/**
	 * needUser is checked when the row is clicked, not when it is wired, so a later login unlocks
	 * the row without rebuilding the view.
	 */
	private void row(int id, final Class<?> target, final boolean needUser) {
		view.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (needUser && TextUtils.isEmpty(userid())) {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				} else {
					startActivity(new Intent(getActivity(), target));
				}
			}
		});
	}

	private String userid() {
		// The empty default stands for "no user" in every check here; LoginActivity writes this
		// key after a successful login.
		return getActivity().getSharedPreferences("user", Context.MODE_PRIVATE).getString("userid", "");
	}
}
