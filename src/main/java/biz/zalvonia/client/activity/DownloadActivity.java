/*
 * Downloads an APK named by the apkName extra from the configured server's AppDownload folder into
 * external storage, shows the progress as a percentage, and opens the package installer once the
 * download is complete. onCreate starts a DownloadThread only when external storage is mounted.
 * The thread drives FileDownloader and reports through MsgHandler, with what 1 carrying the bytes
 * so far and what -1 signalling any failure. The progress bar's maximum is set from the file size
 * before the download starts, and reaching that maximum is what triggers the install.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ConfigUtil;
import biz.zalvonia.client.util.download.DownloadProgressListener;
import biz.zalvonia.client.util.download.FileDownloader;

import com.mobclick.android.MobclickAgent;

import java.io.File;

public class DownloadActivity extends Activity {

	private ProgressBar progressBar;
	private TextView resultView;
	private Activity activity = this;

	/** 需要下载的APK */
	private String apkName = "";

	private Handler handler = new MsgHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		// getExtras() must be non-null here. The name is reused later to build the installer's
		// file path.
		apkName = getIntent().getExtras().getString("apkName");
		progressBar = (ProgressBar) this.findViewById(R.id.downloadbar);
		resultView = (TextView) this.findViewById(R.id.result);
		String path = ConfigUtil.getString("url") + "AppDownload/" + apkName;
		// If storage is not mounted, only a toast is shown and no download starts.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			download(path, Environment.getExternalStorageDirectory());
		} else {
			Toast.makeText(this, "内存卡已满或写保护!", Toast.LENGTH_LONG).show();
		}
		ExitApplication.getInstance().addActivity(activity);
	}

	private void download(final String path, final File saveDir) {
		new Thread(new DownloadThread(path, saveDir)).start();
	}

	/**
	 * 友盟统计。
	 */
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

	private class DownloadThread implements Runnable {

		private String path;

		private File saveDir;

		public DownloadThread(String path, File saveDir) {
			this.path = path;
			this.saveDir = saveDir;
		}

		@Override
		public void run() {
			try {
				FileDownloader loader = new FileDownloader(DownloadActivity.this, path, saveDir, 3);
				progressBar.setMax(loader.getFileSize());
				loader.download(new DownloadProgressListener() {
					public void onDownloadSize(int size) {
						Message msg = new Message();
						msg.what = 1;
						msg.getData().putInt("size", size);
						handler.sendMessage(msg);
					}
				});
			} catch (Exception e) {
				// Any exception, including one from the size lookup, ends as what -1, which shows
				// the network-failure toast.
				Message msg = new Message();
				msg.what = -1;
				handler.sendMessage(msg);
			}
		}
	}

	private class MsgHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int size = msg.getData().getInt("size");
				progressBar.setProgress(size);
				// The percentage is truncated: for example, 1500 of 2048 bytes gives 0.732 and
				// shows 73%.
				float res = (float) progressBar.getProgress() / (float) progressBar.getMax();
				int num = (int) (res * 100);
				resultView.setText(num + "%");
				if (progressBar.getProgress() == progressBar.getMax()) {
					Toast.makeText(DownloadActivity.this, "下载成功", Toast.LENGTH_LONG).show();
					// 打开安装应用的intent;
					String fileName = Environment.getExternalStorageDirectory() + "/" + apkName;
					Toast.makeText(DownloadActivity.this, "fileName:" + fileName, Toast.LENGTH_LONG).show();
					// The install intent points at the APK by a file URI in the external storage
					// root and uses the APK MIME type.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse("file://" + fileName), "application/vnd.android.package-archive");
					startActivity(intent);
				}
				break;

			case -1:
				Toast.makeText(DownloadActivity.this, "网络连接失败！请检查您的网络是否通畅...", Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
}
