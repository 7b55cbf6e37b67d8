/*
 * Renames one of the user's collection categories. onCreate reads the current name and id from the
 * intent extras, fills the text field with the name, and wires the OK button. On OK, if userInfo
 * has an "id", the old and new names are posted with that id to the server. Only a "Success" reply
 * renames the local record through CollectionService, releases its connection, finishes and
 * toasts; other outcomes only toast. Resume and pause are also reported to MobclickAgent.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import biz.zalvonia.client.common.BaseActivity;
import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.service.CollectionService;
import biz.zalvonia.client.util.ConnectUtil;

import com.mobclick.android.MobclickAgent;

/**
 * 修改收藏类别
 */
public class UpdateCategoryActivity extends BaseActivity  {
	public static final String TAG = "UpdateCategoryActivity";
	/**
	 * Per-instance log tag used by updateCollectTypeByUserId; TAG above is the public copy of the
	 * same text.
	 */
	private String tag = "UpdateCategoryActivity";
	private String msg = "--------------------------";

	private Activity activity = this;

	private CustomHandler handler = new CustomHandler(activity);

	private Context context= this;
	
	/**
	 * Created at field initialization with this activity as its context; the OK handler uses it
	 * for the local rename.
	 */
	private CollectionService collectionService = new CollectionService(this);
	
	private CustomApplication application;
	
	@Override
	public void onCreate(Bundle saveBundle){
		super.onCreate(saveBundle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		
		setContentView(R.layout.main_coll_update_category);
		
		ImageButton backButton = (ImageButton) findViewById(R.id.liaison_letter_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});	
		
		// Must run before the OK listener fires: it sets application and the inherited userInfo,
		// which the listener checks for a logged-in user.
		loadDefaultData();
		
		// getExtras() is used without a null check, so the caller must pass both "categoryName"
		// and "categoryId".
		final String categoryName = getIntent().getExtras().getString("categoryName");
		final String categoryId = getIntent().getExtras().getString("categoryId");
		
		final EditText editText = ((EditText) findViewById(R.id.coll_category_name));
		editText.setText(categoryName);
		
		Button editOK = (Button) findViewById(R.id.edit_ok);
		editOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(userInfo != null && userInfo.get("id") != null){
					String userId = userInfo.get("id") ;
					// The server identifies the category by user id and old name; only the local
					// update uses categoryId.
					boolean updateSuccess = updateCollectTypeByUserId(userId,categoryName,editText.getText().toString());
					if(updateSuccess){
						String name = editText.getText().toString();
						// The text is read again here; it is the same value that was just sent to
						// the server.
						collectionService.updateById(categoryId, name);
						collectionService.releaseConnection();
						UpdateCategoryActivity.this.finish();
						handler.sendToastMessage("修改成功");
					} else {
						handler.sendToastMessage("修改失败");
					}
				}else{
					handler.sendToastMessage("您还未登录,不能进行该操作");
				}
			}
		});
	}

	/**
	 * 加载默认数据
	 */
	private void loadDefaultData(){
		application = (CustomApplication) activity.getApplication();

		userInfo = application.getUserMap();
		
		ExitApplication.getInstance().addActivity(activity);
	}

	/**
	 * 修改收藏类别
	 * 
	 * @param userId
	 * @param collectTpyeName
	 * @param newCollectTpyeName
	 * @return
	 */
	private boolean updateCollectTypeByUserId(String userId,
			String collectTpyeName, String newCollectTpyeName) {
		try {
			String info = ConnectUtil.getDataFromServerByPost("Update_Collect_Type_By_UserId", 
					new String [] {"userId", "collectTpyeName", "newCollectTpyeName"}, new String[] {userId, collectTpyeName, newCollectTpyeName});
			
			// A null or blank reply, or one containing <!DOCTYPE anywhere, counts as failure.
			if (info == null || "".equals(info.trim()) || info.trim().indexOf("<!DOCTYPE") >= 0) {
				info = null;
			}
			
			// Only the exact trimmed reply "Success" returns true; any exception is logged and
			// gives false.
			if (info != null && "Success".equals(info.trim())) {	
				return true;
			}
			
			return false;
		} catch (Exception e) {
			Log.e(tag , msg + "updateCollectTypeByUserId" , e);
			
			return false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
	
	/**
	 * 修改收藏类别名处理器
	 *
	 */
	private class CustomHandler extends BaseHandler {
		
		public static final int NOTIFY_DATA_CHANGED = 4;
		
		public CustomHandler(Activity activity) {
			// Here the handler is used only for sendToastMessage, which is inherited from
			// BaseHandler.
			super(activity);
		}
	}
}
