/*
 * Downloads one URL into a local file using several threads, each fetching a fixed byte range with
 * an HTTP Range request. The constructor asks the server for the size, names the file after the
 * URL's last path segment, and reloads each thread's saved byte count from the filedownlog table.
 * download then preallocates the file and runs the threads. It polls their total every 100 ms for
 * the listener and deletes the table rows once every thread ends without error. Rows left by a
 * failed or interrupted run let a new instance resume each range where it stopped.
 */
package biz.zalvonia.client.util.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import biz.zalvonia.client.service.DBOpenHelper;
import biz.zalvonia.client.util.ConnectUtil;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

/**
 * 多线程文件下载器，各线程的下载进度记录在filedownlog表中
 */
public class FileDownloader {
	private String downloadUrl;
	private File saveFile;
	private int fileSize;
	/**
	 * Bytes per thread, rounded up so that the ranges cover the whole file.
	 */
	private int block;
	/**
	 * Bytes already written by each thread, indexed by thread id. update writes it and
	 * downloadSize sums it, both synchronized on this instance.
	 */
	private int[] threadLength;
	private DBOpenHelper openHelper;

	public FileDownloader(Context context, String downloadUrl, File saveDir, int threadNum) throws Exception {
		this.downloadUrl = downloadUrl;
		this.openHelper = new DBOpenHelper(context);
		HttpURLConnection conn = ConnectUtil.openGETConnection(downloadUrl);
		// Only a 200 answer is accepted when asking for the size.
		if (conn.getResponseCode() != 200) {
			throw new RuntimeException("server no response");
		}
		fileSize = conn.getContentLength();
		conn.disconnect();
		// getContentLength is -1 when the server sends no length, so a download of unknown size
		// fails here, and so does a length of 0.
		if (fileSize <= 0) {
			throw new RuntimeException("unknown file size");
		}
		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		// A URL ending in /files/app.apk is saved as app.apk inside saveDir.
		saveFile = new File(saveDir, downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1));
		threadLength = new int[threadNum];
		// Ceiling division: 10 bytes over 3 threads gives a block of 4, so the ranges are 0-3, 4-7
		// and 8-9.
		block = (fileSize + threadNum - 1) / threadNum;
		// 读取上次各线程已下载的长度
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select threadid, downlength from filedownlog where downpath=?", new String[] { downloadUrl });
		while (cursor.moveToNext()) {
			int threadId = cursor.getInt(0);
			// Rows whose thread id falls outside the current thread count are ignored.
			if (threadId >= 0 && threadId < threadNum) {
				threadLength[threadId] = cursor.getInt(1);
			}
		}
		cursor.close();
		// Saved progress is kept only when the file exists at exactly the expected size, which
		// download's setLength ensures after any earlier start; otherwise every thread starts
		// again from zero.
		if (!saveFile.exists() || saveFile.length() != fileSize) {
			threadLength = new int[threadNum];
		}
	}

	public int getFileSize() {
		return fileSize;
	}

	private synchronized int downloadSize() {
		int size = 0;
		for (int length : threadLength) {
			size += length;
		}
		return size;
	}

	private synchronized void update(int threadId, int length) {
		threadLength[threadId] = length;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		// The row is deleted and inserted rather than updated, so a thread's first save also
		// works.
		db.execSQL("delete from filedownlog where downpath=? and threadid=?", new Object[] { downloadUrl, threadId });
		db.execSQL("insert into filedownlog(downpath, threadid, downlength) values(?,?,?)", new Object[] { downloadUrl, threadId, length });
	}

	/**
	 * 开始下载，listener得到已下载的总长度
	 */
	public int download(DownloadProgressListener listener) throws Exception {
		RandomAccessFile randOut = new RandomAccessFile(saveFile, "rw");
		// Preallocating the full length lets each thread seek straight to its own range.
		randOut.setLength(fileSize);
		randOut.close();
		// Worker threads record their failures here; if several fail, the last one written is
		// rethrown.
		final Exception[] error = new Exception[1];
		Thread[] threads = new Thread[threadLength.length];
		for (int i = 0; i < threads.length; i++) {
			final int threadId = i;
			threads[i] = new Thread() {
				public void run() {
					try {
						downloadBlock(threadId);
					} catch (Exception e) {
						error[0] = e;
					}
				}
			};
			threads[i].start();
		}
		boolean running = true;
		while (running) {
			Thread.sleep(100);
			running = false;
			for (Thread thread : threads) {
				running |= thread.isAlive();
			}
			// The listener is called on every pass, including the one after the last thread has
			// ended, so its final call sees the final total.
			if (listener != null) {
				listener.onDownloadSize(downloadSize());
			}
		}
		// On failure the log rows are kept, so the next FileDownloader for this URL resumes from
		// them.
		if (error[0] != null) {
			throw error[0];
		}
		openHelper.getWritableDatabase().execSQL("delete from filedownlog where downpath=?", new Object[] { downloadUrl });
		return downloadSize();
	}

	private void downloadBlock(int threadId) throws Exception {
		int start = block * threadId;
		// end is inclusive, and for the last block it is cut to fileSize - 1: thread 2 of 3 over
		// 10 bytes covers 8-9.
		int end = Math.min(start + block, fileSize) - 1;
		int length = threadLength[threadId];
		// A finished range returns without a request. With more threads than bytes, a trailing
		// thread also returns: 2 bytes over 3 threads gives thread 2 a start of 2 and an end of 1.
		if (start + length > end) {
			return;
		}
		HttpURLConnection conn = ConnectUtil.openGETConnection(downloadUrl);
		// Both ends of the range are inclusive, so bytes=4-7 asks for 4 bytes, starting after the
		// part saved earlier.
		conn.setRequestProperty("Range", "bytes=" + (start + length) + "-" + end);
		InputStream in = conn.getInputStream();
		RandomAccessFile out = new RandomAccessFile(saveFile, "rw");
		out.seek(start + length);
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			length += n;
			// Progress is saved after each write, so the log never records more bytes than have
			// reached the file.
			update(threadId, length);
		}
		out.close();
		in.close();
	}
}
