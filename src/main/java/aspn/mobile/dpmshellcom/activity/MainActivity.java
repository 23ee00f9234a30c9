/*
 * Hosts four list tabs in one container and passes options-menu actions to whichever tab fragment
 * is showing. showTab stores the 0-based tab index, swaps in a new fragment and rebuilds the menu.
 * onCreateOptionsMenu keeps the chat and group items so mainHandler can enable or disable them
 * when a fragment reports its selection state. onOptionsItemSelected uses the field for the
 * current tab, which showTab has just set, so showTab must run before any menu action reaches a
 * fragment.
 */
package aspn.mobile.dpmshellcom.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import aspn.mobile.dpmshellcom.R;
import aspn.mobile.dpmshellcom.activity.messenger.RoomActivity;
import aspn.mobile.dpmshellcom.base.AspnActionBarActivity;
import aspn.mobile.dpmshellcom.utils.NoticeUtils;
import aspn.mobile.dpmshellcom.view.fragment.FavoriteFragment;
import aspn.mobile.dpmshellcom.view.fragment.GanadaFragment;
import aspn.mobile.dpmshellcom.view.fragment.GroupFragment;
import aspn.mobile.dpmshellcom.view.fragment.TeamFragment;

/**
 * 메인 화면. 부서, 가나다, 그룹, 즐겨찾기 탭(PAGE_NO 1~4)을 보여준다.
 */
public class MainActivity extends AspnActionBarActivity implements View.OnClickListener {

	/**
	 * Order matters: each button's position here is the tab index given to showTab, so position 0
	 * is the team tab and 3 the favorite tab.
	 */
	private static final int[] TAB_IDS = { R.id.btn_tab_team, R.id.btn_tab_ganada, R.id.btn_tab_group,
			R.id.btn_tab_favorite };

	/**
	 * Always 0 to 3 after showTab, which turns any other value into 0; onOptionsItemSelected
	 * treats anything other than 0, 1 or 2 as the favorite tab.
	 */
	private int tab;
	private TeamFragment teamFragment;
	private GanadaFragment ganadaFragment;
	private GroupFragment groupFragment;
	private FavoriteFragment favoriteFragment;

	private MenuItem itemChat;
	private MenuItem itemGroup;

	/**
	 * 탭에서 오는 선택 상태. 2: 선택 있음, 3: 선택 없음, 4: 그룹 탭 선택 없음(그룹 추가는 선택 없이 가능)
	 */
	private Handler mainHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (itemChat != null) {
				// For 4, chat is off but group stays on, because group is disabled only for 3. The
				// null check covers messages that arrive before the menu exists; itemGroup is
				// assigned together with itemChat.
				itemChat.setEnabled(msg.what == 2);
				itemGroup.setEnabled(msg.what != 3);
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ctx = this;

		for (int id : TAB_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		// PAGE_NO is 1-based while tab indexes are 0-based. With no extra, the default 1 opens tab
		// 0; an out-of-range value such as 9 becomes 8 and falls through to the team tab.
		showTab(getIntent().getIntExtra("PAGE_NO", 1) - 1);

		// 새 공지사항
		NoticeUtils.getNewNotice(this, existNewNoticeHandler);
	}

	@Override
	public void onClick(View v) {
		// Maps the clicked button's id back to its position in TAB_IDS.
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (TAB_IDS[i] == v.getId()) showTab(i);
		}
	}

	private void showTab(int tab) {
		this.tab = tab;
		android.support.v4.app.Fragment fragment;
		switch (tab) {
		case 1:
			// The field keeps the fragment so later menu actions for this tab can reach it.
			fragment = ganadaFragment = GanadaFragment.newInstance();
			break;
		case 2:
			fragment = groupFragment = GroupFragment.newInstance();
			break;
		case 3:
			fragment = favoriteFragment = FavoriteFragment.newInstance();
			break;
		default:
			this.tab = 0;
			fragment = teamFragment = TeamFragment.newInstance();
			break;
		}
		// replace removes whatever fragment is in main_container before adding this one.
		getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
		// 메뉴를 다시 만들어 선택 상태를 초기화
		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both menu resources inflate into the same menu, so action_chat and action_group are
		// found whichever resource declares them.
		getMenuInflater().inflate(R.menu.main, menu);
		getMenuInflater().inflate(R.menu.screens_main, menu);
		// This runs again after every supportInvalidateOptionsMenu, so these fields always refer
		// to the items of the current menu.
		itemChat = menu.findItem(R.id.action_chat);
		itemGroup = menu.findItem(R.id.action_group);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_chk:
			// Every fragment gets the same mainHandler, which is how its selection state reaches
			// the chat and group items.
			if (tab == 0) teamFragment.toggleSelectMode(mainHandler);
			else if (tab == 1) ganadaFragment.toggleSelectMode(mainHandler);
			else if (tab == 2) groupFragment.toggleSelectMode(mainHandler);
			else favoriteFragment.toggleSelectMode(mainHandler);
			return true;
		case R.id.action_chat:
			if (tab == 0) teamFragment.startChat();
			else if (tab == 1) ganadaFragment.startChat();
			else if (tab == 2) groupFragment.startChat();
			else favoriteFragment.startChat();
			return true;
		case R.id.action_group:
			if (tab == 0) teamFragment.addGroup();
			else if (tab == 1) ganadaFragment.addGroup();
			else if (tab == 2) groupFragment.addGroup();
			else favoriteFragment.addGroup();
			return true;
		case R.id.action_room:
			startActivity(new Intent(this, RoomActivity.class));
			return true;
		case R.id.action_setting:
			startActivity(new Intent(this, SettingActivity.class));
			return true;
		case R.id.action_notify:
			startActivity(new Intent(this, SettingNotifyActivity.class));
			return true;
		case R.id.action_notice:
			startActivity(new Intent(this, SettingNoticeActivity.class));
			return true;
		case R.id.action_reference:
			startActivity(new Intent(this, ReferenceActivity.class));
			return true;
		}
		// Ids not handled here go to the base class.
		return super.onOptionsItemSelected(item);
	}
}
