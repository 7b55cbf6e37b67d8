/*
 * Shows the signed-in user's collected entries as an expandable list grouped by category and lets
 * the user open, delete or rename them. getData builds one map per category and one list of entry
 * maps per category from CollectionService. initData wraps those lists in a new adapter, attaches
 * the listeners and expands every group. initData runs from onCreate, again from onResume, and
 * after each deletion. A deletion is first posted to the server through ConnectUtil, and the local
 * store is changed only when the server answers "Success".
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseActivity;
import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.domain.Collect;
import biz.zalvonia.client.service.CollectionService;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.StringUtil;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainCollActivity extends BaseActivity  {
	public static final String TAG = "MainCollActivity";
	private ExpandableListView expandableListView;
	
	/**
	 * One map per category, holding at least "name" and "id"; getData replaces this list with
	 * whatever the service returns.
	 */
	private List<HashMap<String,String>> parentData;     //组元素
    /**
     * Entry lists in the same order as parentData, so childData.get(i) holds the entries of
     * category i; each entry map has "name", "id" and "realId".
     */
    private ArrayList<ArrayList<Map<String, String>>> childData;					//子元素
    private ExpandableListAdapter adapter;
    private Object[][] childArrayData;

    private String tag = TAG;
	private String msg = "--------------------------";
	private Activity activity = this;
	/**
	 * Built while the activity's fields are set up, so its messages can call back into adapter and
	 * initData on this instance.
	 */
	private CustomHandler handler = new CustomHandler(activity);
	private Context context = this;
	private CollectionService collectionService = new CollectionService(this);
	private CustomApplication application;
	@Override
	public void onCreate(Bundle saveBundle) {
		super.onCreate(saveBundle);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);// 隐藏标题栏
		setContentView(R.layout.main_coll);
		// Sets application and userInfo, which the delete dialogs read later to decide whether the
		// user is signed in.
		loadDefaultData();
		initData();
		ExitApplication.getInstance().addActivity(activity);
		
	}

	private void loadDefaultData(){
		//获取全局变量(用户信息)
		application = (CustomApplication)activity.getApplication();
		userInfo = application.getUserMap();
		
		ExitApplication.getInstance().addActivity(activity);
	}
	
	protected void onResume(){
		
		// Rebuilds the list whenever the screen returns, so a category renamed in
		// UpdateCategoryActivity shows its new name; on first start this runs right after the same
		// call in onCreate.
		initData();
		
		super.onResume();
		 MobclickAgent.onResume(this);
	}

	//收藏
	private void initData() {
		
		ImageButton backImageButton = (ImageButton) findViewById(R.id.liaison_letter_back);
		//响应后退按钮的点击事件
		backImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				activity.finish();
			}
		});
		
		expandableListView = (ExpandableListView) findViewById(R.id.user_friend);
		
       //remove the group indicator
		expandableListView.setGroupIndicator(null);
		// Must run before the adapter is built, because the adapter is handed the fresh parentData
		// and childData lists that getData assigns.
		getData();    
		adapter = new ExpandableListAdapter(this, parentData, R.layout.main_coll_parent,        
	                new String[] { "name" }, new int[] { R.id.user_coll_parent },        
	                childData, R.layout.main_coll_child, new String[] { "name" }, new int[] { R.id.coll_company_name }); 
		expandableListView.setAdapter(adapter);
        //点击子项触发的事件
        expandableListView.setOnChildClickListener(new ChildClickListener());
        
        // Every rebuild creates a new adapter whose groups start collapsed, so all groups are
        // opened again here.
        int groupCount = adapter.getGroupCount(); 
    	if(groupCount >0){
        	//展开所有的组
        	for (int i = 0; i < groupCount; i++) {     
                expandableListView.expandGroup(i);     
            } 
    	}
	}
	
	//将父子数据封装到parentData和子元素中
    public void getData(){
    	parentData = new ArrayList<HashMap<String,String>>();

    	childData = new ArrayList<ArrayList<Map<String, String>>>();

    	
    	// The category list comes straight from the local store.
    	parentData = collectionService.getCategoryList();//获取到所有的类别
		
		
		//循环取父类列表,并找其对应的子列表(公司或产品)
		for( HashMap<String, String> parent : parentData){
			
			ArrayList<Map<String, String>> child = new ArrayList<Map<String, String>>();//每个类别下的公司或产品集合			
		
			// Each category's "id" must be a decimal string; a missing or non-numeric id makes
			// parseInt throw, and nothing here catches it.
			List<Collect> collectList = collectionService.getCollectListByParentId(Integer.parseInt(parent.get("id")));	
			
			for(Collect c : collectList){
				Map<String, String> m = new HashMap<String, String>();  
				m.put("name", c.getName()); 
				// "id" is the local key later passed to deleteById, and "realId" is the key sent
				// to the detail screen; a Collect with id 5 and realId 1024 becomes {"name": ...,
				// "id": "5", "realId": "1024"}.
				m.put("id", c.getId()+""); 
				m.put("realId", c.getRealId()+"");
				child.add(m);  
			}
			
			// Added even when the category has no entries, which keeps childData aligned index for
			// index with parentData.
			childData.add(child); 
		}
    }
	
    //自定义一个ExpandableListAdapter子类
    private class ExpandableListAdapter extends SimpleExpandableListAdapter {     
    	private static final String TAG = "ExpandableListAdapter"; 
    	/**
    	 * Copies of constructor arguments that the overridden view methods read; groupTo and
    	 * childTo are not stored because those methods fill fixed view ids themselves.
    	 */
    	private List<? extends Map<String, ?>> groupData;
    	private int groupLayout;     
        private String[] groupFrom;     
        
        private String[] childFrom;
        private List<? extends List<? extends Map<String, ?>>> childData;
        
        private int childLayout;
        private Context context;
        
        private ExpandableListAdapter(Context context, List<? extends Map<String, ?>> groupData,     
                int groupLayout, String[] groupFrom, int[] groupTo,     
                List<? extends List<? extends Map<String, ?>>> childData, int childLayout,     
                String[] childFrom, int[] childTo) {     
            super(context, groupData, groupLayout, groupFrom, groupTo,     
                    childData, childLayout, childFrom, childTo);     
            this.childLayout = childLayout;     
            this.groupLayout = groupLayout;     
            this.childData = childData;     
            this.groupData = groupData;     
            this.groupFrom = groupFrom;     
            
            this.childFrom = childFrom;
            
            this.context = context;
        }     
            
        @Override     
        public View getChildView(final int groupPosition, int childPosition,     
                boolean isLastChild, View convertView, ViewGroup parent) {     
        	LayoutInflater inflater = LayoutInflater.from(context);
        	// A new row is inflated on every call and convertView is ignored, so rows are never
        	// reused.
        	View view = inflater.inflate(childLayout, null);
        	view.setMinimumHeight(50);
        	TextView textView = (TextView) view.findViewById(R.id.coll_company_name);
        	//得到公司名称
        	String companyName = (String)childData.get(groupPosition).get(childPosition).get(childFrom[0]);
        	
        	//得到子条目的id
        	String companyId = (String)childData.get(groupPosition).get(childPosition).get("id");
            // The displayed name is passed through StringUtil.getOneLineText with 12, while the
            // delete dialog still shows the full name.
            textView.setText(StringUtil.getOneLineText(companyName, 12));
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.coll_delete);
            
            // Category arguments are null here; ClickListener tells child rows from group rows by
            // the id of the clicked view, not by these fields.
            linearLayout.setOnClickListener(new ClickListener(companyId, companyName,null,null));
            return view;     
        }

		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
        	View view = inflater.inflate(groupLayout, null);
        	view.setMinimumHeight(65);
        	TextView textView = (TextView) view.findViewById(R.id.user_coll_parent);
        	
        	//拿到所要的数据
        	String typeName = parentData.get(groupPosition).get(groupFrom[0]);
        	//类别id
        	String typeId = parentData.get(groupPosition).get("id");
        	textView.setText(typeName);
        	LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.user_coll_parent_delete);
        	//除去两个固定的不能删除,其他可删可修改
        	if(!"产品".equals(typeName) && !"公司".equals(typeName)){
        		linearLayout.setOnClickListener(new ClickListener(null, null, typeName, typeId));
        	}else{
        		//就隐藏掉修改/删除的标签
        		linearLayout.setVisibility(View.INVISIBLE);
        		
        		//根据组的展开/关闭 来设置不同的对应图片  
        		ImageView img_exp = (ImageView) view.findViewById(R.id.img_exp);
        		
        		// The expand arrow is set only on the two fixed categories; other groups keep
        		// whatever image the layout gives them.
        		if(isExpanded){
        			img_exp.setBackgroundResource(R.drawable.namecard_clickable_down);
        		}else{
        			img_exp.setBackgroundResource(R.drawable.namecard_clickable_up);
        		}
        	}
        	
            return view;     
		}     
    }
    
    private final class ChildClickListener implements ExpandableListView.OnChildClickListener {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			
			// Uses the activity's childData, which matches the adapter because both are replaced
			// together in initData.
			Map<String, String> item = childData.get(groupPosition).get(childPosition); 
			
			//点击跳转
				Intent intent = new Intent(MainCollActivity.this,CollectDetailActivity.class);
				Log.i(TAG, "realId:"+item.get("realId"));
				// The detail screen receives realId under "company_id", not the local row id.
				intent.putExtra("company_id", item.get("realId"));
				intent.putExtra("companyName", item.get("name"));
				 startActivityForResult(intent,0);

			// Returning false reports the click as not consumed.
			return false;
		}
    	
    }
    
    //刷新界面的处理器
    private class CustomHandler extends BaseHandler {
		

    	public CustomHandler(Activity activity) {
			super(activity);
		}

		/**
		 * Equals 4 (1 shifted left by 2).
		 */
		public static final int NOTIFY_DATA_CHANGED = 0x001 << 2;
    	
    	@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NOTIFY_DATA_CHANGED:
				// Refreshes the current adapter, after which initData replaces it with a new one
				// built from freshly read data.
				adapter.notifyDataSetChanged();
				
				initData();
				break;
			default:
				break;
			}
			// Every message, handled or not, is also passed on to BaseHandler.
			super.handleMessage(msg);
		}
	}
    
    /**
     * Shared by child rows, which fill companyId and companyName, and group rows, which fill
     * categoryName and categoryId; the other pair stays null.
     */
    private class ClickListener implements View.OnClickListener {
    	private String companyId;
    	private String companyName;
    	private String categoryName;
    	private String categoryId;
    	
    	public ClickListener(String companyId, String companyName, String categoryName, String categoryId){
    		this.companyId = companyId;
    		this.companyName = companyName;
    		this.categoryName = categoryName;
    		this.categoryId = categoryId;
    	}
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			//子收藏
			case R.id.coll_delete :
				//设置确认对话框
            	new AlertDialog.Builder(context)
            		.setIcon(R.drawable.icon_user_center)
            		.setTitle("提示信息").setMessage("确定删除["+companyName+"]吗?")
            		.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            		
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
           			 
           				//判断登陆了没
           				if(userInfo != null && userInfo.get("id") != null){
           					String userId = userInfo.get("id");
           					//发请求给服务器,同步删除数据库
           					boolean isTrue = deleteCollectByUserId(userId, companyName);
           					//更改本地sqlite,再刷新ls
           					if(isTrue){
           						// Local data changes only after the server confirms, so a failed
           						// request leaves both the store and the list unchanged.
           						collectionService.deleteById(companyId);
           						collectionService.releaseConnection();
           						// The refresh goes through the handler, which rebuilds the list
           						// with initData.
           						handler.sendEmptyMessage(CustomHandler.NOTIFY_DATA_CHANGED);
           						
           						handler.sendToastMessage("删除成功");
           					}else{
           						handler.sendToastMessage("删除失败");
           					}
           				}else{
           					handler.sendToastMessage("您还未登录,不能进行该操作");
           				}
            		}
            		}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
            		
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            		 	dialog.dismiss();
            		}
            		}).create().show();
				break;
				//父收藏
			case R.id.user_coll_parent_delete :
				
				// Dialog item positions map to the switch below: 0 renames, 1 deletes.
				String[] edits = {"修改类别","删除类别"};
            	new AlertDialog.Builder(context)
            		.setIcon(R.drawable.icon_user_center)
            		.setTitle("提示信息").setItems(edits, new DialogInterface.OnClickListener() {
            		
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
           			 switch(which){
           			 	//修改类别名称
           			 	case 0:
           			 		Intent intent = new Intent(context,UpdateCategoryActivity.class);
           			 		intent.putExtra("categoryId", categoryId);
           			 		intent.putExtra("categoryName", categoryName);
           			 		// Started without waiting for a result; the renamed category appears
           			 		// when onResume rebuilds the list.
           			 		context.startActivity(intent);
           			 		
           			 		
           			 		break;
           			 	//删除类别
           			 	case 1:
           			 		new AlertDialog.Builder(context)
    		           		.setIcon(R.drawable.icon_user_center)
    		           		.setTitle("提示信息").setMessage("该操作将导致删除该类别下的所有收藏,确定删除吗?")
    		           		.setPositiveButton("确定",new DialogInterface.OnClickListener() {
    		           		
    		           		@Override
    		           		public void onClick(DialogInterface dialog, int which) {
    		          			 
    		          				//判断登陆了没
    		          				if(userInfo != null && userInfo.get("id") != null){
    		          					String userId = userInfo.get("id");
    		          					//发请求给服务器,同步删除数据库
    		          					boolean isTrue = deleteCollectTypeByUserId(userId, categoryName);
    		          					//更改本地sqlite,再刷新ls
    		          					if(isTrue){
    		          						// Entries of the category are removed by category id
    		          						// first, then the category itself is removed by name,
    		          						// and the service connection is released afterwards.
    		          						collectionService.deleteCollectByCategoryId(categoryId);
    		          						collectionService.delete(categoryName);
    		          						collectionService.releaseConnection();
    		          						//刷新ui
    		          						initData();
    		          						
    		          						
    		          						handler.sendToastMessage("删除成功");
    		          					}else{
    		          						handler.sendToastMessage("删除失败");
    		          					}
    		          				}else{
    		          					handler.sendToastMessage("您还未登录,不能进行该操作");
    		          				}
    		           		}
    		           		}).setNegativeButton("取消",new DialogInterface.OnClickListener() {
    		           		
    		           		@Override
    		           		public void onClick(DialogInterface dialog, int which) {
    		           		 	dialog.dismiss();
    		           		}
    		           		}).create().show();
           			 		break;
           			 }
            			
            		}
            		}).create().show();
				break;
			}
			
		}
    	
    }
    
  //删除子收藏数据
	private boolean deleteCollectByUserId(String userId, String companyName){
		
		try {
			String urlMethod = "Delete_Collect_By_UserId";
			
			String[] params = {"userId","companyName"};
			String[] paramValues = {userId,companyName};
			String result = ConnectUtil.getDataFromServerByPost(urlMethod, params, paramValues);
			
			//排除返回值为<!DOCTYPE ...错误情况
			if(result == null || "".equals(result.trim()) || result.trim().indexOf("<!DOCTYPE")>=0){
				result = null;
           	}
          if(result != null && "Success".equals(result.trim()))
           	return true;
		
		} catch (Exception e) {
			// Any exception from the request is logged and the method falls through to return
			// false.
			Log.e(tag ,msg+"deleteCollectByUserId", e);
		}
		return false;
	}
    //删除父类别收藏
	private boolean deleteCollectTypeByUserId(String userId, String collectTpyeName){
		
		try {
			String urlMethod = "Delete_Collect_Type_By_UserId";
			
			String[] params = {"userId","collectTpyeName"};
			String[] paramValues = {userId,collectTpyeName};
			String result = ConnectUtil.getDataFromServerByPost(urlMethod, params, paramValues);
			
			//排除返回值为<!DOCTYPE ...错误情况
			if(result == null || "".equals(result.trim()) || result.trim().indexOf("<!DOCTYPE")>=0){
				result = null;
           	}
          if(result != null && "Success".equals(result.trim()))
           	return true;
		
		} catch (Exception e) {
			Log.e(tag ,msg+"deleteCollectByUserId", e);
		}
		return false;
	}
	
	/**
	 * Pairs with MobclickAgent.onResume in onResume.
	 */
	protected void onPause(){
		super.onPause();
		 MobclickAgent.onPause(this);
		}

	
}
