/*
 * Hosts three bottom tabs in a TabHost driven by a RadioGroup. The company and liaison tabs load
 * activities, while the more tab builds a grid of shortcuts on demand. Radio ids and tab order
 * share indexes, as do the three MORE arrays and the grid positions.
 */
package biz.zalvonia.client.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TabHost;

import biz.zalvonia.client.common.ExitApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主界面，底部三个标签：企业、联络、更多
 */
public class MainActivity extends TabActivity {
	/**
	 * The tags double as indicator labels; index i here matches RADIO_IDS[i] and the order of the
	 * addTab calls.
	 */
	private static final String[] TAB_TAGS = { "company", "liaison", "more" };
	private static final int[] RADIO_IDS = { R.id.radio_company, R.id.radio_liaison, R.id.radio_more };
	private static final String[] MORE_NAMES = { "用户中心", "我的收藏", "新闻资讯", "意见反馈" };
	private static final int[] MORE_ICONS = { R.drawable.more_user, R.drawable.more_coll, R.drawable.rss, R.drawable.more_feedback };
	/**
	 * Parallel to MORE_NAMES and MORE_ICONS: a tap at grid position i starts MORE_ACTIVITIES[i],
	 * so all three arrays must keep the same order and length.
	 */
	private static final Class<?>[] MORE_ACTIVITIES = { UserLoginActivity.class, MainCollActivity.class,
			NewsListActivity.class, FeedbackActivity.class };

	private TabHost tabHost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.maintabs);
		tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(TAB_TAGS[0]).setIndicator(TAB_TAGS[0])
				.setContent(new Intent(this, CompanyCategoryActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_TAGS[1]).setIndicator(TAB_TAGS[1])
				.setContent(new Intent(this, LiaisonActivity.class)));
		tabHost.addTab(tabHost.newTabSpec(TAB_TAGS[2]).setIndicator(TAB_TAGS[2])
				.setContent(new TabHost.TabContentFactory() {
					public View createTabContent(String tag) {
						return createMoreView();
					}
				}));
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.main_radio);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Maps the checked radio id to its index, which is also the tab index.
				for (int i = 0; i < RADIO_IDS.length; i++) {
					if (RADIO_IDS[i] == checkedId) {
						tabHost.setCurrentTab(i);
					}
				}
			}
		});
		// Must be 0 to 2, or RADIO_IDS[currentTab] fails. The tab is set first; checking the radio
		// then fires the listener, which selects the same tab again and keeps both in step.
		int currentTab = getIntent().getIntExtra("mCurrentTab", 0);
		tabHost.setCurrentTab(currentTab);
		radioGroup.check(RADIO_IDS[currentTab]);
		ExitApplication.getInstance().addActivity(this);
	}

	/**
	 * 更多：用户中心、我的收藏、新闻资讯、意见反馈
	 */
	private View createMoreView() {
		View view = getLayoutInflater().inflate(R.layout.main_more_gridview, null);
		GridView gridView = (GridView) view.findViewById(R.id.gridview);
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < MORE_NAMES.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("icon", MORE_ICONS[i]);
			item.put("name", MORE_NAMES[i]);
			items.add(item);
		}
		gridView.setAdapter(new SimpleAdapter(this, items, R.layout.main_more_gridview_item,
				new String[] { "icon", "name" }, new int[] { R.id.imageView1, R.id.textView1 }));
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position is the grid index, the same index used in MORE_ACTIVITIES.
				startActivity(new Intent(MainActivity.this, MORE_ACTIVITIES[position]));
			}
		});
		return view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same Back handling as the tab activities: it opens the exit screen and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, CustomCommonExitActivity.class));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
