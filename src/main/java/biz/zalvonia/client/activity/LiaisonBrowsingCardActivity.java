/*
 * Shows a horizontally scrolling set of recommended contact cards. onCreate fetches one page of
 * JSON through ActivityUtil, initData turns each array entry into a field map in data, and setView
 * binds data to the gallery through CustomAdapter. The adapter builds a card with createView the
 * first time a row view is needed, caches its text views in a CustomHolder, and on reuse only
 * rewrites those texts. A failed fetch or parse shows a toast through the handler and finishes the
 * activity.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseActivity;
import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.util.ActivityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiaisonBrowsingCardActivity extends BaseActivity {
	private String tag = "LiaisonBrowsingCard";
	private String msg = "------------------------";
	/**
	 * Field initializers run in declaration order, so activity must stay above handler; handler is
	 * built with this activity as its argument.
	 */
	private Activity activity = this;
	private CustomHandler handler = new CustomHandler(activity);
	/**
	 * Set in onCreate before initData runs, because initData reads the user map from it for every
	 * parsed entry.
	 */
	private CustomApplication application;
	private CustomAdapter adapter;
	private CustomGallery gallery;
	private CustomViewGroup viewGroup;
	/**
	 * One map per card, keyed by the JSON field names; the same list object is handed to the
	 * adapter in setView, which reads it by position.
	 */
	private List<Map<String, Object>> data;
	/**
	 * Sent as the request parameter, so the first request asks for page 0; initData then
	 * overwrites pageNow and pageCount with the values carried by the parsed entries.
	 */
	private int pageNow = 0;
	private int pageCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.liaison_browsing_card);
		// Must come before initData, which needs the application's user map to work out the follow
		// state.
		application = (CustomApplication) activity.getApplication();
		// The order matters: data must be parsed before setView builds the adapter, and initView
		// must find the gallery before setView configures it.
		String result = getDataString();
		initData(result);
		initView();
		setView();
	}

	/**
	 * 获取字串
	 * 
	 * @return
	 */
	private String getDataString() {
		String result = "";
		try {
			// Requests the page numbered by pageNow; the returned text is expected to be a JSON
			// array or one of the markers checked below.
			result = ActivityUtil.getInputStreamCard(activity,
					"find_user_recommend_card",
					new String[] { "pageNow" },
					new String[] { String.valueOf(pageNow) }, String
					.valueOf(pageNow));
			// finish() closes the screen later but does not leave this method, so the result is
			// still returned; an empty or null result makes initData toast and finish again, and
			// "Fail" fails to parse there and lands in its catch.
			if (result == null || "".equals(result) || "Fail".equals(result)) {
				handler.sendToastMessage("获取数据失败");
				activity.finish();
			}
			// An empty array is still returned and parsed by initData, which leaves data empty, so
			// the adapter would report zero cards.
			if ("[]".equals(result)) {
				handler.sendToastMessage("暂无数据");
				activity.finish();
			}
		} catch (Exception e) {
			Log.e(tag, msg + "getDataString", e);
			handler.sendToastMessage("获取数据失败");
			activity.finish();
		}
		return result;
	}

	/**
	 * 初始数据
	 */
	private void initData(String result) {
		// A fresh list on each call, so cards from an earlier parse never remain.
		this.data = new ArrayList<Map<String, Object>>();
		if (result != null && !"".equals(result.trim())) {
			try {
				JSONArray jsonArray = null;
				JSONObject jObject = null;
				Map<String, Object> map = null;
				jsonArray = new JSONArray(result);
				// getString throws when a key is absent, so one entry missing any of these fields
				// ends the whole loop in the catch below; entries added before it stay in data but
				// the activity is finished.
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						jObject = jsonArray.getJSONObject(i);
						map = new HashMap<String, Object>();
						map.put("id", jObject.getString("id"));
						map.put("name", jObject.getString("name"));
						map.put("jobCategory", jObject.getString("jobCategory"));
						map
								.put("userCompanyName", jObject
										.getString("userCompanyName"));
						map.put("userCompanyAddress", jObject
								.getString("userCompanyAddress"));
						map.put("userMainProduct", jObject
								.getString("userMainProduct"));
						map.put("tel", jObject.getString("tel"));
						map.put("mobile", jObject.getString("mobile"));
						map.put("msn", jObject.getString("msn"));
						map.put("qq", jObject.getString("qq"));
						map.put("userHeadPath", jObject
								.getString("userHeadPath"));
						map.put("message", jObject.getString("message"));
						map.put("createDate", jObject.getString("createDate"));
						map.put("mobile", jObject.getString("mobile"));
						map.put("fax", jObject.getString("fax"));
						map.put("weibo", jObject.getString("weibo"));
						map.put("hangye", jObject.getString("hangye"));
						map.put("email", jObject.getString("email"));

						map.put("attentionCount", jObject
								.getString("attentionCount"));
						map.put("fansCount", jObject.getString("fansCount"));
						map
								.put("weiboCount", jObject
										.getString("weiboCount"));
						map.put("isImage", jObject.getString("isImage"));
						// The follow state is looked up only when the application's user map has
						// an id; the pair passed is that id as fromId and the card's own id as
						// userId, otherwise the card is marked as not followed.
						userInfo = application.getUserMap();
						if (userInfo != null && userInfo.get("id") != null) {
							String userId = jObject.getString("id");
							String fromId = userInfo.get("id");
							map.put("isFans", ActivityUtil.isFans(fromId,
									userId));
						} else {
							map.put("isFans", false);
						}
						this.data.add(map);
						// Every iteration overwrites both fields, so after the loop they hold the
						// last entry's values; e.g. three entries each carrying pageNow 1 and
						// pageCount 4 leave 1 and 4.
						this.pageNow = jObject.getInt("pageNow");
						this.pageCount = jObject.getInt("pageCount");
					}
				}
			} catch (Exception e) {
				Log.e(tag, msg + "initData", e);
				handler.sendToastMessage("获取数据失败");
				activity.finish();
			}
		} else {
			handler.sendToastMessage("获取数据失败");
			activity.finish();
		}
	}

	private void initView() {
		this.gallery = (CustomGallery) findViewById(R.id.liaison_browsing_card_gallery);
	}

	private void setView() {
		// The from and to arrays are empty because the adapter reads each field by key itself
		// instead of mapping keys to view ids.
		this.adapter = new CustomAdapter(activity, this.data,
				R.layout.liaison_browsing_card_group_item, new String[] {},
				new int[] {});
		this.gallery.setAdapter(this.adapter);
		this.gallery.setSpacing(0);
		// Starts on the first card; selection zero needs at least one item to show anything.
		this.gallery.setSelection(0);
		this.gallery.setClickable(true);
		this.gallery.setFocusable(true);
	}

	/**
	 * 创建名片视图并加载组件
	 * 
	 * @param map
	 */
	private View createView(Map<String, Object> map) {
		// Builds one complete card for a single map: texts, count buttons, the follow label and
		// click handlers for each optional contact field, so everything shown on a new card comes
		// from this one call.
		View view = this.getLayoutInflater().inflate(
				R.layout.liaison_browsing_card_group_item, null);
		TextView nameView = (TextView) view
				.findViewById(R.id.liaison_card_name);

		TextView jobCategoryView = (TextView) view
				.findViewById(R.id.liaison_card_jobCategory);

		/* 公司名称 */
		TextView companyNameTextView = (TextView) view
				.findViewById(R.id.liaison_card_userCompanyName);
		LinearLayout companyNameLinearLayout = (LinearLayout) view
				.findViewById(R.id.liaison_card_linear_userCompanyName);
		/* 公司地址 */
		TextView companyAddressTextView = (TextView) view
				.findViewById(R.id.liaison_card_userCompanyAddress);
		LinearLayout companyAddressLinearLayout = (LinearLayout) view
				.findViewById(R.id.liaison_card_linear_userCompanyAddress);
		/* 所属行业 */
		TextView hangyeTextView = (TextView) view
				.findViewById(R.id.liaison_card_industry);
		LinearLayout hangyeLinearLayout = (LinearLayout) view
				.findViewById(R.id.liaison_card_linear_industry);
		/* 主营产品 */
		TextView mainProductTextView = (TextView) view
				.findViewById(R.id.liaison_card_userMainProduct);
		LinearLayout mainProductLinearLayout = (LinearLayout) view
				.findViewById(R.id.liaison_card_linear_userMainProduct);
		/* 电话号码 */
		TextView telTextView = (TextView) view
				.findViewById(R.id.liaison_card_tel);
		LinearLayout telLinearLayout = (LinearLayout) view
				.findViewById(R.id.liaison_card_linear_tel);
		/* 传真号码 */
		TextView faxTextView = (TextView) view
				.findViewById(R.id.liaison_card_fax);
		LinearLayout faxLinearLayout = (LinearLayout) view
				.findViewById(R.id.liaison_card_linear_fax);
		/* 手机号码 */
		TextView mobileTextView = (TextView) view
				.findViewById(R.id.liaison_card_mobile);
		LinearLayout mobileLinearLayout = (LinearLayout) view
				.findViewById(R.id.liaison_card_linear_mobile);
		/* 邮箱 */
		TextView emailTextView = (TextView) view
				.findViewById(R.id.liaison_card_email);
		LinearLayout emailLinearLayout = (LinearLayout) view
				.findViewById(R.id.liaison_card_linear_email);
		/* MSN */
		TextView msnTextView = (TextView) view.findViewById(R.id.liaison_card_msn);
		LinearLayout msnLinearLayout = (LinearLayout) view
				.findViewById(R.id.liaison_card_linear_msn);
		/* QQ */
		TextView qqTextView = (TextView) view.findViewById(R.id.liaison_card_qq);
		LinearLayout qqLinearLayout = (LinearLayout) view
				.findViewById(R.id.liaison_card_linear_qq);

		Button attentionButton = (Button) view
				.findViewById(R.id.liaison_card_attention_count);
		Button fansButton = (Button) view
				.findViewById(R.id.liaison_card_fans_count);
		Button weiboButton = (Button) view
				.findViewById(R.id.liaison_card_weibo_count);
		// Each count is wrapped into its label, e.g. an attentionCount of "12" gives "关注(12)"; a
		// null count leaves the layout's own text.
		if (map.get("attentionCount") != null) {
			attentionButton.setText("关注(" + map.get("attentionCount").toString()
					+ ")");
		}
		if (map.get("fansCount") != null) {
			fansButton.setText("粉丝(" + map.get("fansCount").toString() + ")");
		}
		if (map.get("weiboCount") != null) {
			weiboButton.setText("微商(" + map.get("weiboCount").toString() + ")");
		}
		Button attentionCardButton = (Button) view
				.findViewById(R.id.liaison_card_attention);
		Button button = (Button) view.findViewById(R.id.liaison_card_contact);

		// Boolean.valueOf on the string form accepts either a stored Boolean or a String; only
		// "true", in any case, gives "取消关注", and any other value gives "关注他".
		if (map.get("isFans") != null) {
			if (Boolean.valueOf(map.get("isFans").toString())) {
				attentionCardButton.setText("取消关注");
			} else {
				attentionCardButton.setText("关注他");
			}
		}

		if (map.get("name") != null) {
			nameView.setText(map.get("name").toString());
		}

		if (map.get("jobCategory") != null) {
			jobCategoryView.setText(map.get("jobCategory").toString());
		}

		// Each optional field follows the same pattern: only a non-null value that is not blank
		// after trimming sets the text and makes its row clickable, e.g. "  " trims to "" so the
		// row keeps the layout text and no handler.
		if ((null != map.get("userCompanyName"))
				&& (!"".equals(map.get("userCompanyName").toString().trim()))) {
			// Declared final so the click listener below can capture the trimmed value.
			final String content = map.get("userCompanyName").toString().trim();

			companyNameTextView.setText(content);

			companyNameLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity,
							biz.zalvonia.client.activity.UserMaskActivity.class);
					// Every field row sends the same type and content extras; only the title extra
					// differs, and its key is used exactly as spelled here.
					intent.putExtra("type", 40);
					intent.putExtra("tiltle", "公司名称");
					intent.putExtra("content", content);
					startActivity(intent);
				}
			});
		}

		if ((null != map.get("userCompanyAddress"))
				&& (!"".equals(map.get("userCompanyAddress").toString().trim()))) {
			final String content = map.get("userCompanyAddress").toString()
					.trim();

			companyAddressTextView.setText(content);

			companyAddressLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity,
							biz.zalvonia.client.activity.UserMaskActivity.class);
					intent.putExtra("type", 40);
					intent.putExtra("tiltle", "公司地址");
					intent.putExtra("content", content);
					startActivity(intent);
				}
			});
		}
		
		if ((null != map.get("userMainProduct"))
				&& (!"".equals(map.get("userMainProduct").toString().trim()))) {
			final String content = map.get("userMainProduct").toString().trim();

			mainProductTextView.setText(content);

			mainProductLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity,
							biz.zalvonia.client.activity.UserMaskActivity.class);
					intent.putExtra("type", 40);
					intent.putExtra("tiltle", "公司主营产品");
					intent.putExtra("content", content);
					startActivity(intent);
				}
			});
		}
		
		if ((null != map.get("tel"))
				&& (!"".equals(map.get("tel").toString().trim()))) {
			final String content = map.get("tel").toString().trim();

			telTextView.setText(content);

			telLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity,
							biz.zalvonia.client.activity.UserMaskActivity.class);
					intent.putExtra("type", 40);
					intent.putExtra("tiltle", "电话号码");
					intent.putExtra("content", content);
					startActivity(intent);
				}
			});
		}
		
		if ((null != map.get("msn"))
				&& (!"".equals(map.get("msn").toString().trim()))) {
			final String content = map.get("msn").toString().trim();

			msnTextView.setText(content);

			msnLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity,
							biz.zalvonia.client.activity.UserMaskActivity.class);
					intent.putExtra("type", 40);
					intent.putExtra("tiltle", "MSN账号");
					intent.putExtra("content", content);
					startActivity(intent);
				}
			});
		}
		
		if ((null != map.get("qq"))
				&& (!"".equals(map.get("qq").toString().trim()))) {
			final String content = map.get("qq").toString().trim();

			qqTextView.setText(content);

			qqLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity,
							biz.zalvonia.client.activity.UserMaskActivity.class);
					intent.putExtra("type", 40);
					intent.putExtra("tiltle", "QQ号码");
					intent.putExtra("content", content);
					startActivity(intent);
				}
			});
		}
		
		if ((null != map.get("hangye"))
				&& (!"".equals(map.get("hangye").toString().trim()))) {
			final String content = map.get("hangye").toString().trim();

			hangyeTextView.setText(content);

			hangyeLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity,
							biz.zalvonia.client.activity.UserMaskActivity.class);
					intent.putExtra("type", 40);
					intent.putExtra("tiltle", "公司所属行业");
					intent.putExtra("content", content);
					startActivity(intent);
				}
			});
		}
		
		if ((null != map.get("mobile"))
				&& (!"".equals(map.get("mobile").toString().trim()))) {
			final String content = map.get("mobile").toString().trim();

			mobileTextView.setText(content);

			mobileLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity,
							biz.zalvonia.client.activity.UserMaskActivity.class);
					intent.putExtra("type", 40);
					intent.putExtra("tiltle", "手机号码");
					intent.putExtra("content", content);
					startActivity(intent);
				}
			});
		}
		
		if ((null != map.get("email"))
				&& (!"".equals(map.get("email").toString().trim()))) {
			final String content = map.get("email").toString().trim();

			emailTextView.setText(content);

			emailLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity,
							biz.zalvonia.client.activity.UserMaskActivity.class);
					intent.putExtra("type", 40);
					intent.putExtra("tiltle", "邮箱");
					intent.putExtra("content", content);
					startActivity(intent);
				}
			});
		}
		// The fax text is set only here; getView never rewrites it, so a reused card keeps the fax
		// of the map it was created for.
		if ((null != map.get("fax"))
				&& (!"".equals(map.get("fax").toString().trim()))) {
			final String content = map.get("fax").toString().trim();

			faxTextView.setText(content);

			faxLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(activity,
							biz.zalvonia.client.activity.UserMaskActivity.class);
					intent.putExtra("type", 40);
					intent.putExtra("tiltle", "传真号码");
					intent.putExtra("content", content);
					startActivity(intent);
				}
			});
		}
		return view;
	}

	/**
	 * 此类是控制显示信息的类 他继承了BaseAdapter 并实现父类继承的方法
	 * 
	 */
	private class CustomAdapter extends BaseAdapter {
		/**
		 * Looked up from the outer activity when the adapter is built; card inflation itself goes
		 * through createView.
		 */
		private LayoutInflater layoutInflater = (LayoutInflater) LiaisonBrowsingCardActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		private Context context;
		private List<? extends Map<String, ?>> data;
		private int resource;
		private String[] from;
		private int[] to;

		public CustomAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {

			this.context = context;
			this.data = data;
			this.resource = resource;
			this.from = from;
			this.to = to;
		}

		@Override
		public int getCount() {
			// The count equals the number of parsed entries, so an empty list shows no cards.
			return this.data.size();
		}

		@Override
		public Object getItem(int position) {
			return this.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the position, since the maps carry no numeric key the gallery
			// needs.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CustomHolder holder;
			// A new view is created only when the gallery has none to recycle; otherwise the
			// cached holder from the tag is reused.
			if (convertView == null) {
				// createView inflates the card with a null parent, so the layout's root parameters
				// are dropped; they are replaced further down. It also sets the counts, the
				// follow label and the field clicks.
				convertView = createView((Map<String, Object>) this.data.get(position));
				holder = new CustomHolder();

				holder.nameView = (TextView) convertView
						.findViewById(R.id.liaison_card_name);
				holder.weiboNameView = (TextView) convertView
						.findViewById(R.id.liaison_card_weibo_name);
				holder.jobCategoryView = (TextView) convertView
						.findViewById(R.id.liaison_card_jobCategory);
				/* 公司名称 */
				holder.companyNameTextView = (TextView) convertView
						.findViewById(R.id.liaison_card_userCompanyName);
				/* 公司地址 */
				holder.companyAddressTextView = (TextView) convertView
						.findViewById(R.id.liaison_card_userCompanyAddress);
				/* 主营产品 */
				holder.mainProductTextView = (TextView) convertView
						.findViewById(R.id.liaison_card_userMainProduct);
				/* 电话号码 */
				holder.telTextView = (TextView) convertView
						.findViewById(R.id.liaison_card_tel);
				/* MSN */
				holder.msnTextView = (TextView) convertView
						.findViewById(R.id.liaison_card_msn);
				/* QQ */
				holder.qqTextView = (TextView) convertView
						.findViewById(R.id.liaison_card_qq);
				/* message */
				holder.messageTextView = (TextView) convertView
						.findViewById(R.id.liaison_card_weibo_message);
				/* 所属行业 */
				holder.hangyeTextView = (TextView) convertView
						.findViewById(R.id.liaison_card_industry);
				/* 手机号码 */
				holder.mobileTextView = (TextView) convertView
						.findViewById(R.id.liaison_card_mobile);
				/* 邮箱 */
				holder.emailTextView = (TextView) convertView
						.findViewById(R.id.liaison_card_email);
				/* 传真号码 */
				holder.faxTextView = (TextView) convertView
						.findViewById(R.id.liaison_card_fax);
				// Storing the holder on the view lets the else branch get all text views back
				// without repeating the findViewById lookups.
				convertView.setTag(holder);
			} else {
				holder = (CustomHolder) convertView.getTag();
			}
			// Only the texts below are rewritten for this position; count buttons, the follow
			// label, the fax text and the click handlers stay as createView set them for the map
			// the view was first built from.
			Map<String, ?> map = this.data.get(position);
			if (map.get("name") != null) {
				holder.nameView.setText(map.get("name").toString());
			}
			map.get("name");

			if (map.get("jobCategory") != null) {
				holder.jobCategoryView
						.setText(map.get("jobCategory").toString());
			}

			// Unlike createView, these checks only test for null, so an empty or blank value is
			// written as is rather than skipped.
			if (map.get("userCompanyName") != null) {
				holder.companyNameTextView.setText(map.get("userCompanyName")
						.toString());
			}
			if (map.get("userCompanyAddress") != null) {
				holder.companyAddressTextView.setText(map
						.get("userCompanyAddress").toString());
			}
			if (map.get("userMainProduct") != null) {
				holder.mainProductTextView.setText(map.get("userMainProduct")
						.toString());
			}
			if (map.get("tel") != null) {
				holder.telTextView.setText(map.get("tel").toString());
			}
			if (map.get("msn") != null) {
				holder.msnTextView.setText(map.get("msn").toString());
			}
			if (map.get("qq") != null) {
				holder.qqTextView.setText(map.get("qq").toString());
			}
			map.get("message");
			if (map.get("hangye") != null) {
				holder.hangyeTextView.setText(map.get("hangye").toString());
			}
			if (map.get("mobile") != null) {
				holder.mobileTextView.setText(map.get("mobile").toString());
			}
			if (map.get("email") != null) {
				holder.emailTextView.setText(map.get("email").toString());
			}

			// FILL_PARENT on both axes makes each card take up the whole gallery area, so one card
			// fills the screen at a time.
			Gallery.LayoutParams layoutParams = new Gallery.LayoutParams(
					Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);
			convertView.setLayoutParams(layoutParams);
			return convertView;
		}
	}

	/**
	 * Holds the text views of one card so a recycled view can be refilled without searching its
	 * hierarchy again; getView fills all fields except weiboNameView, messageTextView and
	 * isImageTextView.
	 */
	private static class CustomHolder {
		TextView nameView;
		TextView weiboNameView;
		TextView jobCategoryView;
		TextView companyNameTextView;
		TextView companyAddressTextView;
		TextView mainProductTextView;
		TextView telTextView;
		TextView msnTextView;
		TextView qqTextView;
		TextView messageTextView;
		TextView hangyeTextView;
		TextView mobileTextView;
		TextView emailTextView;
		TextView faxTextView;
		TextView isImageTextView;
	}

	/**
	 * Passes this activity to BaseHandler; the toast messages sent from getDataString and initData
	 * all go through it.
	 */
	private class CustomHandler extends BaseHandler {
		public CustomHandler(Activity activity) {
			super(activity);
		}
	}
}
