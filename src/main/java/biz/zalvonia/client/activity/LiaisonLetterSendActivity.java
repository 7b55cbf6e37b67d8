/*
 * Shows the private-letter conversation between two users, sends new letters, and deletes either
 * one letter or the whole conversation, all through ConnectUtil POST calls. onCreate fetches the
 * first page on a new thread, parses it into the shared data list and finds the views, then sends
 * SET_VIEW so CustomHandler runs setView, which attaches the adapter and listeners. The data list
 * of maps is shared by MyAdapter, the load-more header, the long-press dialog and sendLetter.
 * pageNow and pageCount are overwritten from every parsed row and sent back as the next page
 * request. Head images are cached in a bitmap map held by the application object and recycled in
 * onDestroy.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.CommonUtil;
import biz.zalvonia.client.util.ConfigUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.ImageUtil;
import biz.zalvonia.client.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LiaisonLetterSendActivity extends Activity  { 
	
	// Activity对象
	private Activity activity = this;
	
	// 自定义Handler
	private CustomHandler handler = new CustomHandler(activity);
	
	// 正在显示的页数和总页数
	private int pageNow = 0;
	private int pageCount = 0;
	
	// 短信列表
	private List<Map<String, Object>> data;
	
	// 短信列表listView
	private ListView letterListView;
	
	// 返回按钮
	private ImageButton backButton;
	
	/**
	 * Load-more row added as the list header; it is inflated from the pull_to_refresh_footer
	 * layout but sits above the rows, so each list position is one more than the matching index in
	 * data.
	 */
	private LinearLayout headerView;
	/**
	 * Wraps the very same list object as data, so changes made to data in place appear after
	 * notifyDataSetChanged without a new adapter.
	 */
	private MyAdapter adapter;
	/**
	 * Found inside the clicked header by loadMore, so this and the progress bar stay null until
	 * the first load-more click.
	 */
	private TextView loadMoreTextView;
	private ProgressBar loadMoreProgressBar;
	
	// 聊天内容编辑框
	private EditText messageEditText;
	
	// 发送消息按钮
	private Button sendButton;
	
	/**
	 * Fetching, parsing and the view lookup run on a new thread, and SET_VIEW is sent only after
	 * they finish, so setView runs after data has been created and the views found.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		
		// 隐藏系统默认标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.liaison_letter);
        
        handler.showProgressDialog("正在获取数据...", true);
        
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = getDataString();
				
		    	initData(result);
		    	
		    	initView();
		        
		        handler.sendEmptyMessage(CustomHandler.SET_VIEW);
		        
		        handler.closeProgressDialog();
			}
		}).start();
		
		ExitApplication.getInstance().addActivity(activity);
		// application is read by the head-image code and by onDestroy, and both check it for null.
		application = (CustomApplication)activity.getApplication();
	}  
	
	// 全局Context
	private CustomApplication application;
	
	// 从服务器端获取数据
	private String getDataString() {
		// The empty result is returned when reading the extras or the request throws; initData
		// then fails to parse it and adds nothing.
		String result = "";
    	try {
	    	// 从网络获取数据
	    	String userId = getIntent().getExtras().getString("userId");
			String fromId = getIntent().getExtras().getString("fromId");
			String toId = getIntent().getExtras().getString("toId");
			
			// pageNow is sent as the page to fetch: 0 on the first call, and after that whatever
			// page value the last parsed row carried.
			result = ConnectUtil.getDataFromServerByPost("Letter_Find_From_To_Letter",
					                                 	 new String[]{"userId", "fromId", "toId", "pageNow"},
					                                 	 new String[]{userId, fromId, toId, String.valueOf(pageNow)});
			
			if ("".equals(result)) {
			} else if ("Fail".equals(result)) {
			}
		} catch (Exception e) {
		}
		
		return result;
	}
	
	// 处理从服务器端获取到的数据
	private void initData(String result) {
		// Adds one map per JSON object, then reverses the whole list, so a response [c, b, a] ends
		// up as data [a, b, c]. Both callers pass a null or cleared list, so only the new rows get
		// reversed.
		JSONArray jsonArray = null;
		int jsonArrayLength = 0;
		
		if (data == null) {
			data = new ArrayList<Map<String, Object>>();
		}
		
		try {
			jsonArray = new JSONArray(result);
			
			jsonArrayLength = jsonArray.length();
			
			// An empty array returns before the reversal and leaves data unchanged.
			if (jsonArrayLength <= 0) {
				return;
			}
			
			JSONObject jObject;
			Map<String, Object> map;
			
			for (int i = 0; i < jsonArrayLength; i ++) {
				jObject = jsonArray.getJSONObject(i);
				map = new HashMap<String, Object>();
				
				// 信息id
				map.put("id", jObject.get("id"));
				
				// 信息发送者id
				map.put("fromUserId", jObject.get("fromUserId"));
				
				// 信息接收者id
				map.put("toUserId", jObject.get("toUserId"));
				
				// 当前登录者id
				map.put("userId", jObject.get("userId"));

				// 姓名
				map.put("name", jObject.get("name"));
				
				// 短信内容
				map.put("letter", jObject.get("letter"));
				
				// 发送日期
				map.put("date", jObject.get("createDate"));
				
				// 用户icon路径
				if (StringUtil.hasText(jObject.getString("userHeadPath"))) { 
					// Relative head paths get the configured url prefix; an empty path is stored
					// as an empty string, which the image code shows as the default head.
					map.put("userHeadPath", ConfigUtil.getString("url") + jObject.get("userHeadPath"));
				} else {
					map.put("userHeadPath", "");
				}
				
				// Every row carries the paging state, so after the loop both fields hold the last
				// row's values. A row that lacks a field throws, which skips that row and every
				// row after it.
				pageNow = Integer.parseInt(jObject.getString("pageNow"));
				pageCount = Integer.parseInt(jObject.getString("pageCount"));
				data.add(map);
			}
	    	
		} catch (Exception e) {
		}
		
		// The reversal still runs when parsing stopped part way, on whatever rows were added
		// before the failure.
		if (data!=null && data.size()>0) {
			List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();
			for (int i = (data.size() - 1); i >= 0; i--) {
				newList.add(data.get(i));
			}
			data.clear();
			for (int i = 0; i < newList.size(); i ++) {
				data.add(newList.get(i));
			}
		}
	}
	
	// 将新获取的数据倒序后放在现有数据之前
	private void appendData(String result) {
		// Parses a further page into newList, reverses it and puts it before the existing rows:
		// data [d, e] and response [c, b] give [b, c, d, e].
		int jsonArrayLength = 0;
		JSONArray jsonArray = null;
		
		if (data != null) {
			List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();
			
			try {
				jsonArray = new JSONArray(result);
				
				jsonArrayLength = jsonArray.length();
				
				// An empty array leaves data untouched.
				if (jsonArrayLength <= 0) {
					return;
				}
				
				JSONObject jObject;
				Map<String, Object> map;
				
				for (int i = 0; i < jsonArrayLength; i ++) {
					jObject = jsonArray.getJSONObject(i);
					map = new HashMap<String, Object>();
					
					// 信息id
					map.put("id", jObject.get("id"));
					
					// 信息发送者id
					map.put("fromUserId", jObject.get("fromUserId"));
					
					// 信息接收者id
					map.put("toUserId", jObject.get("toUserId"));
					
					// 当前登录者id
					map.put("userId", jObject.get("userId"));
					
					// 姓名
					map.put("name", jObject.get("name"));
					
					// 短信内容
					map.put("letter", jObject.get("letter"));
					
					// 发送日期
					map.put("date", jObject.get("createDate"));
					
					// 用户icon路径
					if (StringUtil.hasText(jObject.getString("userHeadPath"))) { 
						map.put("userHeadPath", ConfigUtil.getString("url") + jObject.get("userHeadPath"));
					} else {
						map.put("userHeadPath", "");
					}
					
					// This is the same paging update as in initData; loadMore compares the two
					// values to detect the last page.
					pageNow = Integer.parseInt(jObject.getString("pageNow"));
					pageCount = Integer.parseInt(jObject.getString("pageCount"));
					newList.add(map);
				}
				
			} catch (Exception e) {
			}
			
			// The current rows are copied out before data is cleared, because data must remain the
			// same object the adapter reads.
			List<Map<String, Object>> newListTwo = new ArrayList<Map<String, Object>>();
			if (data != null) {
				for (int i = 0; i < data.size(); i ++) {
					newListTwo.add(data.get(i));
				}
			}
			// If parsing failed before the first row, newList is empty and data is left as it was.
			if (newList!=null && newList.size()>0) {
				data.clear();
				for (int i = (newList.size() - 1); i >= 0; i--) {
					data.add(newList.get(i));
				}
				for (int i = 0; i < newListTwo.size(); i++) {
					data.add(newListTwo.get(i));
				}
			}
		}
	}
    
    /**
     * Runs on the loading thread started in onCreate and only finds views and inflates the header;
     * listeners and the adapter are attached later in setView.
     */
    private void initView() {
    	// 获取短信ListView
    	letterListView = (ListView)findViewById(R.id.liaison_letter_list_view);
    	
    	// 返回按钮
    	backButton = (ImageButton)findViewById(R.id.liaison_letter_back);
    	
    	// 更多按钮设置
    	LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent so it can be handed to addHeaderView.
		headerView = (LinearLayout)inflater.inflate(R.layout.pull_to_refresh_footer, null);
    	
    	// 聊天输入编辑框
    	messageEditText = (EditText)findViewById(R.id.liaison_letter_message);
    	
    	// 获取发送按钮
    	sendButton = (Button)findViewById(R.id.liaison_letter_send);
    }
    
    /**
     * Must run after initView and initData. It adds the header before setAdapter, then scrolls to
     * the last row, which is the end of the reversed list.
     */
    private void setView() {
    	// 为发送消息按钮添加事件
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				sendLetter();
			}
		});
		
    	// 添加加载更多视图
    	letterListView.addHeaderView(headerView);
		
		// 适配器
    	adapter = new MyAdapter(data, R.layout.liaison_letter_item);
    	// 为listView加载适配器
    	letterListView.setAdapter(adapter);
    	letterListView.setSelection(data.size() - 1); 
    	// 为listView添加长按Item事件
    	letterListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// 减去头部视图所占的位置
				final int count = arg2 - 1;
				// A long press on the header gives -1 here and opens no dialog.
				if (count < 0) {
					return false;
				}
				// The dialog actions index data with count, which was fixed when the press
				// happened.
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle("微博功能")
						.setItems(new String[]{"查看个人资料", "删除该条私信", "删除与此人的所有私信"}, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case 0:
										// Opens the profile for the row's fromUserId, whoever sent
										// that letter.
										String userId = data.get(count).get("fromUserId").toString();
										Intent intent = new Intent();
						  				intent.setClass(activity, LiaisonCardDetailActivity.class);
						  				intent.putExtra("userId", userId);
						  				activity.startActivity(intent);
										break;
									case 1:
										// The server delete reads data.get(count), so it has to
										// run before the row is removed locally; a failed delete
										// keeps the row.
										if (!deleteLetterById(count)) {
											handler.sendToastMessage("删除失败");
											break;
										}
										data.remove(count);
										handler.sendEmptyMessage(CustomHandler.NOTIFY_DATA);
										// When the last row is deleted, the letter box list is
										// also refreshed and this screen closes.
										if (data.size() <= 0) {
										    handler.sendEmptyMessage(CustomHandler.NOTIFY_PARENT_DATA);
									  		activity.finish();
										}
										break;
									case 2:
										// After all messages with this person are deleted, the
										// letter box is refreshed and this screen closes; a failed
										// delete keeps the screen.
										if (!deleteLetterList(count)) {
											handler.sendToastMessage("删除失败");
											break;
										}
										handler.sendEmptyMessage(CustomHandler.NOTIFY_PARENT_DATA);
									    activity.finish();
										break;
								}
							}
						}).create();

				dialog.show();
				dialog.setCanceledOnTouchOutside(true);
				return false;
			}
		});
    	// 为返回按钮添加事件
    	backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				activity.finish();
			}
		});
    }
    
    // 加载更多动作
  	public void loadMore(View view) {
  		LinearLayout loadMoreLinearLayout = (LinearLayout)view;

  		loadMoreTextView = (TextView)loadMoreLinearLayout.findViewById(R.id.loadMoreTextView);
  		loadMoreProgressBar = (ProgressBar)loadMoreLinearLayout.findViewById(R.id.loadMoreProgressBar);
  	
  		loadMoreTextView.setText("加载中...");
  		loadMoreProgressBar.setVisibility(View.VISIBLE);
  		
  		handler.postDelayed(new Runnable() {
  			public void run() {
  				// Both start at 0, so if no page was parsed this branch also reports the last
  				// page.
  				if (pageNow == pageCount) {
  					handler.sendToastMessage("这是最后一页");
  				} else {
  					int index = 0;
  					if (data != null) {
  						index = data.size();
  					}
  					
  					String result = getDataString();
	  		    	appendData(result);
	  		    	adapter.notifyDataSetChanged();
  					
  					// index is the row count before loading; with the header at position 0, 10 old
  					// rows plus 5 prepended rows select list position 10, which is data index 9.
  					letterListView.setSelection(index);
  				}
  				
  				// The header text and spinner are reset in both branches.
  				loadMoreTextView.setText("更多");
	  			loadMoreProgressBar.setVisibility(View.GONE);
  			}
  		}, 2000);
  	}
  	
  	// 删除单条短信
  	private boolean deleteLetterById(int count) {
  		String userId = "";
    	String letterId = "";
    	
  		if (data.get(count).get("userId") == null) {
			userId = "";
		} else {
			userId = data.get(count).get("userId").toString();
		}
		
		if (data.get(count).get("id") == null) {
			letterId = "";
		} else {
			letterId = data.get(count).get("id").toString();
		}
		
		try {
			return "Success".equals(ConnectUtil.getDataFromServerByPost("Delete_Letter_Id", 
											    new String[]{"userId", "letterId"}, 
											    new String[]{userId, letterId}));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
  	}
  	
  	// 删除与此人的所有短信
  	private boolean deleteLetterList(int count) {
  		String userId = "";
    	String fromId = "";
    	String toId = "";
    	
  		if (data.get(count).get("userId") == null) {
			userId = "";
		} else {
			userId = data.get(count).get("userId").toString();
		}
		
		if (data.get(count).get("fromUserId") == null) {
			fromId = "";
		} else {
			fromId = data.get(count).get("fromUserId").toString();
		}
		
		if (data.get(count).get("toUserId") == null) {
			toId = "";
		} else {
			toId = data.get(count).get("toUserId").toString();
		}
		
		// After this step fromId always equals userId. For example, a row with userId 5,
		// fromUserId 9 and toUserId 5 becomes fromId 5 and toId 9, so the request names the
		// current user first whichever way the letter went.
		if (!userId.equals(fromId)) {
			toId = fromId;
			fromId = userId;
		}
		
		try {
			return "Success".equals(ConnectUtil.getDataFromServerByPost("Delete_From_To_Letter_List", 
											    new String[]{"userId", "fromId", "toId"}, 
											    new String[]{userId, fromId, toId}));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
  	}
  	
  	// 发送短信
  	private void sendLetter() {
		handler.showProgressDialog("正在发送消息...", true);
		
		new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						try {
							String fromId = getIntent().getExtras().getString("fromId");
							String toId = getIntent().getExtras().getString("toId");
							
							// Intent ids must be present, not blank, and not the text null in any
							// letter case. Each early return closes the progress dialog itself.
							if (fromId == null || toId == null || "".equals(fromId.trim()) || "".equals(toId.trim()) || "null".equals(fromId.trim().toLowerCase()) || "null".equals(toId.trim().toLowerCase())) {
								handler.sendToastMessage("私信发送失败");
								handler.closeProgressDialog();
								return;
							}
							
							// Equal ids would mean sending to oneself, so the send is refused.
							if (fromId.equals(toId)) {
								handler.sendToastMessage("不能给自己发私信");
								handler.closeProgressDialog();
								return;
							}
							
							String letter = messageEditText.getText().toString();
							// Text made only of whitespace counts as empty.
							if (letter == null || "".equals(letter.trim())) {
								handler.sendToastMessage("请输入私信内容");
								handler.closeProgressDialog();
								return;
							}
							
							String result = ConnectUtil.getDataFromServerByPost("Letter_Send_Letter", 
							        									new String[]{"fromId", "toId", "letter"}, 
							        									new String[]{fromId, toId, letter});
							if ("Success".equals(result)) {
								handler.sendToastMessage("私信发送成功");
								messageEditText.setText(""); 
								
								// After a send the conversation is reloaded from page 0. data is
								// cleared in place so initData refills the list the adapter holds,
								// and the view then scrolls to the last row.
								pageNow = 0;
								if (data != null) {
									data.clear();
								}
								
								String resultData = getDataString();
								initData(resultData);
								adapter.notifyDataSetChanged();
								if (data != null) {
									letterListView.setSelection(data.size() - 1); 
								}
							} else {
								handler.sendToastMessage("私信发送失败");
							}
						} catch (Exception e) {
							handler.sendToastMessage("私信发送失败");
						}
						
						// Reached after success, failure and exceptions, but not after the early
						// returns, which close the dialog themselves.
						handler.closeProgressDialog();
					}
				});
			}
		}).start();
  	}
  
  	@Override
	protected void onDestroy() {
		if (application != null &&
				application.getLiaisonLetterSendBitmapMap() != null) {
			Log.e("LiaisonLetterSendActivity", "开始释放Bitmap");
			Set<?> set2 = application.getLiaisonLetterSendBitmapMap().entrySet();    
			Iterator<?> iterator = set2.iterator();    
			while(iterator.hasNext()) {    
			   @SuppressWarnings("unchecked")
			   Map.Entry<String, Bitmap> entry2 = (Map.Entry<String, Bitmap>)iterator.next();    
			   if (entry2.getValue() != null &&
					   !entry2.getValue().isRecycled()) {
				   entry2.getValue().recycle();
				   Log.e("LiaisonLetterSendActivity", "--------");
			   }
			}
			application.getLiaisonLetterSendBitmapMap().clear();
			Log.e("LiaisonLetterSendActivity", "成功释放Bitmap");
		}
		
		super.onDestroy();
	}
  	
  	// 自定义线程Handler
  	private class CustomHandler extends BaseHandler {
		public static final int SET_VIEW = 1;
		public static final int NOTIFY_DATA = 2;
		public static final int NOTIFY_PARENT_DATA = 3;
		
		public CustomHandler(Activity activity) {
			super(activity);
		}
	
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SET_VIEW:
					setView();
					break;
					
				case NOTIFY_DATA:
					adapter.notifyDataSetChanged();
					break;
					
					
				case NOTIFY_PARENT_DATA:
					LiaisonLetterBoxActivity.notifyDataSetChanged();
					break;
			}
			
			super.handleMessage(msg);
		}	
  	}
  	
  	// 自定义SimpleAdapter
  	private class MySimpleAdapter extends SimpleAdapter {

		public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data,
				               int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
	
		/**
		 * Uses the same cache-and-fallback steps as initHeadImageView: it looks up defaultHead and
		 * value in the application's map, builds whichever is missing, caches it, and sets the
		 * picked bitmap on v.
		 */
		@Override
		public void setViewImage(ImageView v, String value) {			
			Bitmap bitmapOld = null;
			Bitmap bitmap = null;
			
			if (application != null) {
				bitmapOld = application.getLiaisonLetterSendBitmapMap().get("defaultHead");
				bitmap = application.getLiaisonLetterSendBitmapMap().get(value);
			}
			
			if (bitmapOld == null) {
				Drawable drawableOld = getResources().getDrawable(R.drawable.head);
				bitmapOld = ImageUtil.drawableToBitmap(drawableOld);
				bitmapOld = ImageUtil.getRoundedCornerBitmap(bitmapOld, CommonUtil.ROUND_PX);
				
				if (application != null) {
					application.getLiaisonLetterSendBitmapMap().put("defaultHead", bitmapOld);
				}
			}
			
			if (bitmap == null) {
				
				if (value != null && !"".equals(value.trim())) {
					bitmap = ImageUtil.outputStreamImage(value, activity);
					
					if (bitmap != null) {
						bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, CommonUtil.ROUND_PX);
						
						if (application != null) {
							application.getLiaisonLetterSendBitmapMap().put(value, bitmap);
						}
					}
				}
			}
			
			if (bitmap != null && value != null && !"".equals(value.trim())) {
				v.setImageBitmap(bitmap);
			} else {
				v.setImageBitmap(bitmapOld);
			}
		}
  	}
  	
  	// 自定义MyAdapter
  	private class MyAdapter extends BaseAdapter {
  		private LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  		/**
  		 * This is the same object as the activity's data field, so rows added, removed or
  		 * reordered there appear on the next notifyDataSetChanged.
  		 */
  		private List<? extends Map<String, ?>> data;
  		private int resource;
  		
  		public MyAdapter(List<? extends Map<String, ?>> data, int resource) {
  			this.data = data;
  			this.resource = resource;
  		}
  		
		@Override
		public int getCount() { 
			return data.size();
		} 

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids, so when rows are prepended, each row's id changes with its
			// position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyViewHolder holder;
			
			// A new row stores its child views in a holder set as the tag; a reused row reads them
			// back and skips findViewById.
			if (convertView == null) {
				convertView = layoutInflater.inflate(this.resource, null);
				holder = new MyViewHolder();
				
				holder.letterView = (TextView)convertView.findViewById(R.id.liaison_letter_message_show);
				holder.dateView = (TextView)convertView.findViewById(R.id.liaison_letter_date);
				holder.userHeadPathView = (ImageView)convertView.findViewById(R.id.liaison_letter_user_head);
				holder.orientationLayout = (LinearLayout)convertView.findViewById(R.id.liaison_letter_item_orientation);
				holder.selectLayout = (LinearLayout)convertView.findViewById(R.id.liaison_letter_item_select);
				
				convertView.setTag(holder);
			} else {
				holder = (MyViewHolder)convertView.getTag();
			}
			
			Map<String, ?> map = data.get(position);
			
			// Layout params are rebuilt on every bind, because a reused row may last have shown
			// the other side of the conversation.
			if (map.get("name") != null) {
				ViewGroup.MarginLayoutParams userHeadPathViewMargin = new ViewGroup.MarginLayoutParams(45, 45);
				
				// The bubble width is the display width less 55 pixels, so a 480-pixel display
				// gives 425; the head is 45 by 45 pixels.
				int lWidth = getWindowManager().getDefaultDisplay().getWidth() - 55;
				ViewGroup.MarginLayoutParams orientationLayoutMargin = new ViewGroup.MarginLayoutParams(lWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
				ViewGroup.MarginLayoutParams selectLayoutMargin = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				// Rows named 我 get the head on the right, right-aligned contents and the wo_select
				// background; every other named row gets the mirror layout with from_select.
				if ("我".equals(map.get("name").toString().trim())) {
					userHeadPathViewMargin.setMargins(0, 0, 10, 0);
					RelativeLayout.LayoutParams userHeadPathViewParams = new RelativeLayout.LayoutParams(userHeadPathViewMargin);
					userHeadPathViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					holder.userHeadPathView.setLayoutParams(userHeadPathViewParams);
					
					orientationLayoutMargin.setMargins(0, 0, 0, 0);
					RelativeLayout.LayoutParams orientationLayoutParams = new RelativeLayout.LayoutParams(orientationLayoutMargin);
					orientationLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					holder.orientationLayout.setLayoutParams(orientationLayoutParams);
					holder.orientationLayout.setGravity(Gravity.RIGHT);
					
					selectLayoutMargin.setMargins(10, 0, 0, 0);
					LinearLayout.LayoutParams selectLayoutParams = new LinearLayout.LayoutParams(selectLayoutMargin);
					holder.selectLayout.setLayoutParams(selectLayoutParams);
					
					holder.selectLayout.setBackgroundResource(R.drawable.wo_select);
				} else {
					userHeadPathViewMargin.setMargins(10, 0, 0, 0);
					RelativeLayout.LayoutParams userHeadPathViewParams = new RelativeLayout.LayoutParams(userHeadPathViewMargin);
					userHeadPathViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
					holder.userHeadPathView.setLayoutParams(userHeadPathViewParams);
					
					orientationLayoutMargin.setMargins(0, 0, 0, 0);
					RelativeLayout.LayoutParams orientationLayoutParams = new RelativeLayout.LayoutParams(orientationLayoutMargin);
					orientationLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					holder.orientationLayout.setLayoutParams(orientationLayoutParams);
					holder.orientationLayout.setGravity(Gravity.LEFT);
					
					selectLayoutMargin.setMargins(0, 0, 10, 0);
					LinearLayout.LayoutParams selectLayoutParams = new LinearLayout.LayoutParams(selectLayoutMargin);
					holder.selectLayout.setLayoutParams(selectLayoutParams);
					
					holder.selectLayout.setBackgroundResource(R.drawable.from_select);
				}
			}
			
			if (map.get("letter") != null) {
				holder.letterView.setText(map.get("letter").toString());
			}
			
			if (map.get("date") != null) {
				holder.dateView.setText(map.get("date").toString());
			}
			
			// initData and appendData give every row a userHeadPath, possibly empty, so this call
			// normally runs and an empty value shows the default head.
			if (map.get("userHeadPath") != null) {
				initHeadImageView(holder.userHeadPathView, map.get("userHeadPath").toString());
			}
			
			return convertView;
		}
  		
  		/**
  		 * Head images are cached by full URL, with the rounded default cached under defaultHead.
  		 * When outputStreamImage returns null, nothing is cached for that URL, so the next bind
  		 * tries the download again.
  		 */
  		private void initHeadImageView(ImageView v, String value) {
  			Bitmap bitmapOld = null;
			Bitmap bitmap = null;
			
			if (application != null) {
				bitmapOld = application.getLiaisonLetterSendBitmapMap().get("defaultHead");
				bitmap = application.getLiaisonLetterSendBitmapMap().get(value);
			}
			
			if (bitmapOld == null) {
				Drawable drawableOld = getResources().getDrawable(R.drawable.head);
				bitmapOld = ImageUtil.drawableToBitmap(drawableOld);
				bitmapOld = ImageUtil.getRoundedCornerBitmap(bitmapOld, CommonUtil.ROUND_PX);
				
				if (application != null) {
					application.getLiaisonLetterSendBitmapMap().put("defaultHead", bitmapOld);
				}
			}
			
			if (bitmap == null) {
				
				if (value != null && !"".equals(value.trim())) {
					bitmap = ImageUtil.outputStreamImage(value, activity);
					
					if (bitmap != null) {
						bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, CommonUtil.ROUND_PX);
						
						if (application != null) {
							application.getLiaisonLetterSendBitmapMap().put(value, bitmap);
						}
					}
				}
			}
			
			// A blank value shows the default even if the map holds a bitmap under that key.
			if (bitmap != null && value != null && !"".equals(value.trim())) {
				v.setImageBitmap(bitmap);
			} else {
				v.setImageBitmap(bitmapOld);
			}
  		}
  	}
  	
  	/**
  	 * Holds one row's child views; getView stores it as the row view's tag.
  	 */
  	static class MyViewHolder {
  		TextView letterView;
  		TextView dateView;
  		ImageView userHeadPathView;
  		LinearLayout orientationLayout;
  		LinearLayout selectLayout;
  	}
}
