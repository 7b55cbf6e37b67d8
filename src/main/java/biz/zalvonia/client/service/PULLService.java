/*
 * Parses XML streams of row elements, each with id, name and parent_id child elements, into lists
 * of maps keyed by those three names, and keeps only the rows whose parent_id passes a filter.
 * Every method runs the same pull loop: START_DOCUMENT creates the result list, a row start tag
 * opens a fresh map, child tags inside it fill the map through nextText, and the row end tag tests
 * the map and then clears it. The methods differ only in that test, which picks rows by a missing
 * or literal parent_id or by a given parent id. Parse errors are thrown to the caller.
 */
package biz.zalvonia.client.service;

import android.util.Log;
import android.util.Xml;

import biz.zalvonia.client.util.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class PULLService {
	/**
	 * 
	 * @param inStream
	 * @param which
	 *            1：取没有parent_id的行；2：取parent_id等于parentId的行
	 * @param parentId
	 *            父级id
	 */
	public static List<Map<String, String>> getJob(InputStream inStream,
			int which, String parentId) throws Exception {
		// row is null outside a row element, so id, name or parent_id tags before the first row or
		// between rows are ignored.
		Map<String, String> row = null;
		List<Map<String, String>> rows = null;
		// 创建xml解析器
		XmlPullParser parser = Xml.newPullParser();
		// 指定xml数据以及编码
		parser.setInput(inStream, "UTF-8");
		// 获取事件类型
		int eventType = parser.getEventType();
		// 未结束
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				// The parser reports START_DOCUMENT first, so the list exists before any row end
				// tag adds to it.
				rows = new ArrayList<Map<String, String>>();
				break;
			case XmlPullParser.START_TAG:
				if ("row".equals(parser.getName())) {
					row = new HashMap<String, String>();
				}
				if (row != null) {
					if ("id".equals(parser.getName())) {
						// nextText reads the element's text and stops on its end tag, which the
						// following next() steps past; a child element nested inside id, name or
						// parent_id makes it throw.
						row.put("id", parser.nextText());
					} else if ("name".equals(parser.getName())) {
						row.put("name", parser.nextText());
					} else if ("parent_id".equals(parser.getName())) {
						row.put("parent_id", parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if ("row".equals(parser.getName())) {
					// For which 1 a row is kept when StringUtil.hasText is false for its
					// parent_id, including a row with no parent_id tag, whose lookup gives null;
					// any which other than 1 or 2 keeps nothing and returns an empty list.
					if (which == 1) {
						if (!StringUtil.hasText(row.get("parent_id"))) {
							rows.add(row);
						}
					}
					if (which == 2) {
						// For example, with parentId "5" a row whose parent_id text is 5 is kept
						// and one with 6 is dropped; a null parentId keeps nothing, since
						// equals(null) is false.
						if (StringUtil.hasText(row.get("parent_id"))
								&& row.get("parent_id").equals(parentId)) {
							rows.add(row);
						}
					}
					// Clearing the map ends the row, so later child tags are not written into a
					// map already stored in the list.
					row = null;
				}
				break;
			default:
				break;
			}
			// 响应下一个节点
			eventType = parser.next();
		}

		// A document with no matching rows gives an empty list, not null.
		return rows;
	}
	
	/**
	 * 
	 * @param inStream
	 * @param which
	 *            1：取没有parent_id的行；2：取parent_id等于parentId的行
	 * @param parentId
	 *            父级id
	 */
	public static List<Map<String, String>> getDivision(InputStream inStream,
			int which, String parentId) throws Exception {
		// Same parse and the same which filter as the three-argument getJob.
		Map<String, String> row = null;
		List<Map<String, String>> rows = null;
		// 创建xml解析器
		XmlPullParser parser = Xml.newPullParser();
		// 指定xml数据以及编码
		parser.setInput(inStream, "UTF-8");
		// 获取事件类型
		int eventType = parser.getEventType();
		// 未结束
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_DOCUMENT:
				rows = new ArrayList<Map<String, String>>();
				break;
			case XmlPullParser.START_TAG:
				if ("row".equals(parser.getName())) {
					row = new HashMap<String, String>();
				}
				if (row != null) {
					if ("id".equals(parser.getName())) {
						row.put("id", parser.nextText());
					} else if ("name".equals(parser.getName())) {
						row.put("name", parser.nextText());
					} else if ("parent_id".equals(parser.getName())) {
						row.put("parent_id", parser.nextText());
					}
				}
				break;
			case XmlPullParser.END_TAG:
				if ("row".equals(parser.getName())) {
					if (which == 1) {
						if (!StringUtil.hasText(row.get("parent_id"))) {
							rows.add(row);
						}
					}
					if (which == 2) {
						if (StringUtil.hasText(row.get("parent_id"))
								&& row.get("parent_id").equals(parentId)) {
							rows.add(row);
						}
					}
					row = null;
				}
				break;
			default:
				break;
			}
			// 响应下一个节点
			eventType = parser.next();
		}

		return rows;
	}
	public static List<Map<String, String>> getDivisionParent(InputStream inStream) throws Exception {
		Map<String, String> row = null;
		List<Map<String, String>> rows = null;
		// 创建xml解析器
		XmlPullParser parser = Xml.newPullParser();
		// 指定xml数据以及编码
		parser.setInput(inStream, "UTF-8");
		// 获取事件类型
		int eventType = parser.getEventType();
		// 未结束
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					rows = new ArrayList<Map<String, String>>();
					break;
				case XmlPullParser.START_TAG:
					if ("row".equals(parser.getName())) {
						row = new HashMap<String, String>();
					}
					if(row!=null){
						if ("id".equals(parser.getName())) {
							row.put("id", parser.nextText());
						} else if ("name".equals(parser.getName())) {
							row.put("name", parser.nextText());
						} else if ("parent_id".equals(parser.getName())) {
							row.put("parent_id", parser.nextText());
						}
					}					
					break;
				case XmlPullParser.END_TAG:
					if ("row".equals(parser.getName())) {
						// Only rows whose parent_id text is exactly (NULL), parentheses included,
						// are kept; an empty or missing parent_id is dropped.
						if(StringUtil.hasText(row.get("parent_id"))&&"(NULL)".equals(row.get("parent_id"))){
							rows.add(row);
						}						
						row = null;
					}
					break;
				default:
					break;
			}
			// 响应下一个节点
			eventType = parser.next();
		}
		// The number of kept rows is logged at info level on each call.
		Log.i("PULLService", "size:"+rows.size());
		return rows;
	}
	public static List<Map<String, String>> getDivisionChildren(InputStream inStream,String parent_id) throws Exception {
		Map<String, String> row = null;
		List<Map<String, String>> rows = null;
		// 创建xml解析器
		XmlPullParser parser = Xml.newPullParser();
		// 指定xml数据以及编码
		parser.setInput(inStream, "UTF-8");
		// 获取事件类型
		int eventType = parser.getEventType();
		// 未结束
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					rows = new ArrayList<Map<String, String>>();
					break;
				case XmlPullParser.START_TAG:
					if ("row".equals(parser.getName())) {
						row = new HashMap<String, String>();
					}
					if(row!=null){
						if ("id".equals(parser.getName())) {
							row.put("id", parser.nextText());
						} else if ("name".equals(parser.getName())) {
							row.put("name", parser.nextText());
						} else if ("parent_id".equals(parser.getName())) {
							row.put("parent_id", parser.nextText());
						}
					}					
					break;
				case XmlPullParser.END_TAG:
					if ("row".equals(parser.getName())) {
						// Keeps rows whose parent_id text equals the parent_id argument exactly; a
						// null argument throws NullPointerException at the first row whose
						// parent_id passes hasText.
						if(StringUtil.hasText(row.get("parent_id"))&&parent_id.equals(row.get("parent_id"))){
							rows.add(row);
						}						
						row = null;
					}
					break;
				default:
					break;
			}
			// 响应下一个节点
			eventType = parser.next();
		}
		Log.i("PULLService", "size:"+rows.size());
		return rows;
	}
	
	public static List<Map<String, String>> getJobParent(InputStream inStream) throws Exception {
		Map<String, String> row = null;
		List<Map<String, String>> rows = null;
		// 创建xml解析器
		XmlPullParser parser = Xml.newPullParser();
		// 指定xml数据以及编码
		parser.setInput(inStream, "UTF-8");
		// 获取事件类型
		int eventType = parser.getEventType();
		// 未结束
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					rows = new ArrayList<Map<String, String>>();
					break;
				case XmlPullParser.START_TAG:
					if ("row".equals(parser.getName())) {
						row = new HashMap<String, String>();
					}
					if(row!=null){
						if ("id".equals(parser.getName())) {
							row.put("id", parser.nextText());
						} else if ("name".equals(parser.getName())) {
							row.put("name", parser.nextText());
						} else if ("parent_id".equals(parser.getName())) {
							row.put("parent_id", parser.nextText());
						}
					}					
					break;
				case XmlPullParser.END_TAG:
					if ("row".equals(parser.getName())) {
						// Unlike getDivisionParent, the match here is the bare text NULL, without
						// parentheses.
						if(StringUtil.hasText(row.get("parent_id"))&&"NULL".equals(row.get("parent_id"))){
							rows.add(row);
						}						
						row = null;
					}
					break;
				default:
					break;
			}
			// 响应下一个节点
			eventType = parser.next();
		}
		Log.i("PULLService", "size:"+rows.size());
		return rows;
	}
	/**
	 * Same filter as getDivisionChildren, with the wanted parent id passed as idStr; it overloads
	 * the three-argument getJob, which picks its filter through which.
	 */
	public static List<Map<String, String>> getJob(InputStream inStream,String idStr) throws Exception {
		Map<String, String> row = null;
		List<Map<String, String>> rows = null;
		// 创建xml解析器
		XmlPullParser parser = Xml.newPullParser();
		// 指定xml数据以及编码
		parser.setInput(inStream, "UTF-8");
		// 获取事件类型
		int eventType = parser.getEventType();
		// 未结束
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					rows = new ArrayList<Map<String, String>>();
					break;
				case XmlPullParser.START_TAG:
					if ("row".equals(parser.getName())) {
						row = new HashMap<String, String>();
					}
					if(row!=null){
						if ("id".equals(parser.getName())) {
							row.put("id", parser.nextText());
						} else if ("name".equals(parser.getName())) {
							row.put("name", parser.nextText());
						} else if ("parent_id".equals(parser.getName())) {
							row.put("parent_id", parser.nextText());
						}
					}					
					break;
				case XmlPullParser.END_TAG:
					if ("row".equals(parser.getName())) {
						if(StringUtil.hasText(row.get("parent_id"))&&idStr.equals(row.get("parent_id"))){
							rows.add(row);
						}						
						row = null;
					}
					break;
				default:
					break;
			}
			// 响应下一个节点
			eventType = parser.next();
		}
		Log.i("PULLService", "size:"+rows.size());
		return rows;
	}
}
