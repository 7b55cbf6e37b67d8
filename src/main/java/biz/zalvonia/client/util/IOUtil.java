/*
 * Reads an InputStream fully into a byte array, closes it, and decodes the bytes into a string in
 * which each CR and LF becomes a space. Two method pairs do this work: inputStreamToString with
 * inputStreamToByte, and readAsString with readAsBytes. readAsString also stores its result in a
 * static field. writeLogFile replaces the contents of a log.txt file in a given directory.
 */
package biz.zalvonia.client.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

/**
 * IO工具类
 *  
 */
public class IOUtil {
	/**
	 * Overwritten by every readAsString call, so it always holds the most recent result and is
	 * shared by all callers and threads.
	 */
	private static String result = "";

	/**
	 * 输入流转化为String字符串，并将换行符替换为空格<br>
	 * <i>return String</i>
	 * @param iStream
	 * @param encode
	 * @return
	 * @throws Exception
	 */
	public static String inputStreamToString(InputStream iStream, String encode) throws Exception{
		// CR and LF are replaced separately, so the text "a\r\nb" becomes "a  b" with two spaces.
		// The input stream is already closed when this returns.
		byte[] data = inputStreamToByte(iStream);
		// 可能有乱码
		return new String(data, encode).replaceAll("\\r", " ").replaceAll("\\n", " ");
	}

	/**
	 * 输入流转化为字节数组，读取完毕后关闭输入流<br>
	 * <i>return byte[]</i>
	 * @param iStream
	 * @return
	 * @throws Exception
	 */
	public static byte[] inputStreamToByte(InputStream iStream) throws Exception {
		// Copies the stream in chunks of up to 1024 bytes until read returns -1, then closes both
		// streams. An empty stream gives a zero-length array.
		ByteArrayOutputStream bStream = new ByteArrayOutputStream();
		// 在内存中定义一个长度的临时缓冲区
		byte[] b = new byte[1024];
		int len = 0;
		while ((len = iStream.read(b)) != -1) {
			bStream.write(b, 0, len);
		}
		byte[] data = bStream.toByteArray();
		bStream.flush();
		bStream.close();
		iStream.close();
		return data;
	}

	
	/**
	 * 得到String类型的返回值
	 * @param is
	 * @param cs
	 * @return
	 * @throws Exception
	 */
	public static String readAsString(InputStream is, String cs)
			throws Exception {
		// The decoded text is stored in the shared static field before the newline replacement,
		// and then returned.
		byte[] data = readAsBytes(is);
		result = new String(data, cs);// 可能有乱码

		result = result.replaceAll("\\r", " ");
		result = result.replaceAll("\\n", " "); 
		
		return result;
	}

	/**
	 * 将输入流转化为字节数据
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public static byte[] readAsBytes(InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len = 0;
		while ((len = is.read(buf)) != -1) {
			baos.write(buf, 0, len);
		}
		byte[] data = baos.toByteArray();
		baos.close();
		is.close();
		return data;
	}
	
	/**
	 * 将字符串写入指定目录下的log.txt文件
	 * @param dirPath 存放路径
	 * @param content 写入内容
	 */
	public static void writeLogFile(String dirPath, String content) { 
		try {
			// FileWriter without the append flag truncates the file, so each call replaces the
			// earlier content. Any exception is printed and not passed on.
			File f = new File(dirPath + "/log.txt");
			if (f.exists()) {
				System.out.print("文件存在");
			} else {
				System.out.print("文件不存在");
				f.createNewFile();
			}

			BufferedWriter output = new BufferedWriter(new FileWriter(f));
			output.write(content);
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
