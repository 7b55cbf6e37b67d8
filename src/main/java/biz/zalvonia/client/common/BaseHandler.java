/*
 * Handler that shows toasts and a single custom progress dialog for an activity. Callers queue
 * requests with sendToastMessage, showProgressDialog and closeProgressDialog, and handleMessage
 * does the UI work on the thread whose Looper the handler was created on. The dialog field holds
 * at most one open dialog: a show replaces it and a close dismisses and clears it.
 */
package biz.zalvonia.client.common;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import biz.zalvonia.client.activity.R;

/**
 * 界面中的handler使用此。<br>
 * 此handler封装了弹出“进度条”（progressbar）和吐出“浮动提示”（toast）的基本操作。
 */
public class BaseHandler extends Handler
{

	/**
	 * 吐出“浮动提示”
	 */
	public static final int TOAST_MESSAGE = -1;
	/**
	 * 弹出“进度条”
	 */
	public static final int SHOW_PROGRESS_DIALOG = -2;
	/**
	 * 关闭“进度条”
	 */
	public static final int CLOSE_PROGRESS_DIALOG = -3;
	/**
	 * 当前页面引用
	 */
	private Activity activity;
	/**
	 * 进度条
	 */
	private Dialog dialog;

	/**
	 * The implicit Handler() constructor binds to the calling thread's Looper, so this must be
	 * created on a thread that has one, normally the UI thread.
	 */
	public BaseHandler(Activity activity){
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what) {
			case TOAST_MESSAGE:{//气泡提示
				String message = msg.getData().getString("message");
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				break;
			}
			case SHOW_PROGRESS_DIALOG:{//弹出进度条
				String content = msg.getData().getString("content");
				// getBoolean gives false when the key is absent.
				boolean cancelable = msg.getData().getBoolean("cancelable");
				// A second show before a close first closes the earlier dialog, which the field
				// would otherwise no longer reach.
				if(dialog != null){
					dialog.dismiss();
				}
				dialog = createProgressDialog(content);
				dialog.setCancelable(cancelable);//这用于设置进度条是否可以按退回键取消
				dialog.show();
				break;
			}
			case CLOSE_PROGRESS_DIALOG:{//关闭进度条
				if(dialog != null){
					dialog.dismiss();
					dialog = null;
				}				
				break;
			}
		}
		// Every message reaches the superclass, including the three handled above; other what
		// values fall through the switch straight to it.
		super.handleMessage(msg);
	}
	/**
	 * 弹出进度条
	 * @param content 进度条上面的提示文字
	 * @return 进度条对象
	 */
	private Dialog createProgressDialog(String content){
		// The layout must contain a TextView with id textView, or the setText call below fails.
		Dialog dialog = new Dialog(activity, R.style.custom_dialog);  
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
        dialog.setContentView(R.layout.custom_progressbar);  
        TextView text = (TextView) dialog.findViewById(R.id.textView);  
        text.setText(content);//进度条上的文字提示
        return dialog;
	}
	/**
	 * <br>吐出“浮动提示”
	 * @param message 提示文字
	 */
	public void sendToastMessage(String message){
		// The toast is shown later, when the message is handled, not during this call.
		Message msg = new Message();
		msg.what = TOAST_MESSAGE;
		msg.getData().putString("message", message);
		sendMessage(msg);
	}
	/**
	 * <br>弹出进度条
	 * <br>注意：弹出进度条后，一定要调用{@link #closeProgressDialog}才能把进度条关闭。
	 * @param content 进度条上面的提示文字
	 * @param cancelable 进度条是否可以用物理键back取消
	 */
	public void showProgressDialog(String content, boolean cancelable){
		Message msg = new Message();
		msg.what = SHOW_PROGRESS_DIALOG;
		msg.getData().putString("content", content);
		msg.getData().putBoolean("cancelable", cancelable);
		sendMessage(msg);
	}
	/**
	 * 关闭进度条
	 * <br>注意：配合{@link #showProgressDialog}使用
	 */
	public void closeProgressDialog(){
		// Closing when no dialog is open does nothing.
		Message msg = new Message();
		msg.what = CLOSE_PROGRESS_DIALOG;
		sendMessage(msg);
	}

}
