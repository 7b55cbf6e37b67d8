package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import biz.zalvonia.client.common.ExitApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/*
 * 拖动 ListView 组件条目的Activity类
 */
public class NewsDragActivity extends Activity {
	
	private String[] items;
	private ArrayList<String> array;
	private Activity activity = this;
	private CustomArrayAdapter adapter;
	private CustomDragListView dragListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);// 隐藏标题栏
		setContentView(R.layout.news_drag_list);
		
		initData();
		initView();
		setView();
		ExitApplication.getInstance().addActivity(activity);
	}
	
	private void initData(){
		//接收传入的 items 数据
		Intent intent = getIntent();
		items = intent.getStringArrayExtra("items");
		//把数组 items 转化为数组列表 array，方便对数组中的项进行移除等操作
		//并把其中的“自定义导航栏”移除
		array = new ArrayList<String>(Arrays.asList(items));
		if(array != null && array.size() > 0){
			for(int i = 0; i < array.size(); i++){
				if(array.get(i).equals("自定义导航栏")){
					// Only the first match is removed. The break also avoids skipping elements
					// after removal shifts the indexes.
					array.remove(i);
					break;
				}
			}
		}
	}
	
	private void initView(){
		// 实例化一个 CustomArrayAdapter 对象
		adapter = new CustomArrayAdapter();
		dragListView = (CustomDragListView)findViewById(R.id.custom_drag_listView);
		//liaison_twitter_back
		ImageButton backButton = (ImageButton) findViewById(R.id.liaison_twitter_back);
		//响应后退按钮的点击事件
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				activity.finish();
			}
		});
	}
	
	private void setView(){
		//设置 dragListView 中条目拖动图标的 id
		dragListView.setIconId(R.id.icon);
		//为 dragListView 设置适配器
		dragListView.setAdapter(adapter);
		//设置条目拖动结束后的回调
		dragListView.setDragListener(dragListener);
	}
	
	//当一个条目拖动结束后的回调方法，将新的列表数据填入 dragListView 中
	private CustomDragListView.DragListener dragListener = new CustomDragListView.DragListener() {
		
		public void onDrop(int y) {
			Map<String, Object> map = dragListView.onDrop(y);
			if(map != null && map.size() > 0){
				String dragItem = String.valueOf(map.get("dragItem"));
				int dragPosition = (Integer)map.get("dragPosition");
				// The item is removed by value and then inserted, so duplicate labels would move
				// the first equal entry, not necessarily the dragged one. dragPosition is used as
				// the index after removal.
				adapter.remove(dragItem);
				adapter.insert(dragItem, dragPosition);
			}
		}
		
	};
	
	// 点击提交按钮: 提交条目顺序的按钮
	public void submitSet(View view){
		if(adapter != null && adapter.getList() != null){
			// One extra slot so "自定义导航栏" ends up last. Example: 5 edited entries give an array of
			// 6 with it at index 5.
			items = new String[adapter.getList().size() + 1];
			for(int i = 0; i < adapter.getList().size(); i++){
				items[i] = adapter.getList().get(i);
			}
			items[adapter.getList().size()] = "自定义导航栏";
		}
		Intent intent = new Intent();
		intent.putExtra("items",items);
		activity.setResult(RESULT_OK, intent);
		activity.finish();
	}
	
	// 适配器子类，主要是获取 View 对象，显示 items 中的内容，并为标签 “≡ ” 添加样式
	private class CustomArrayAdapter extends ArrayAdapter<String> {
		
		/**
		 * Counts how many times position 0 has been drawn. It only goes up, so after the first
		 * draw the first row always gets grabber_t.
		 */
		private int positionIndex = 0;
		
		//以 array 作为数据源
		public CustomArrayAdapter(){
			// The adapter and the activity share the same list, so remove and insert during a drag
			// change array directly and getList sees the new order.
			super(activity, R.layout.news_drag_list_item, array);
		}
		
		//返回当前的数组列表
		public ArrayList<String> getList(){
			return array;
		}
		
		//获取对应条目的 View
		public View getView(int position, View convertView, ViewGroup parent) {
			//如果没有可以使用的 View，就调用 inflater 的 inflate 方法生成新的 View 
			View row = convertView;
			if (row == null) {
				//调用 inflater 的 inflate 方法生成 View 
				LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.news_drag_list_item, parent, false);
			}
			//通过 findViewById 方法找到 row 中 R.id.label 对应的 View
			TextView label = (TextView) row.findViewById(R.id.label);
			//给 label 中的 TextView 对象填充数据 items 中的内容
			label.setText(array.get(position));
			//获取 row 中的 ImageView 对象
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			//第一条使用不同的图标
			if(position ==0) positionIndex++;
			if(position == 0 && positionIndex >= 1 ){
				icon.setImageResource(R.drawable.grabber_t);
			}else{
				//给 icon 设置对应的图片 “≡ ”
				icon.setImageResource(R.drawable.grabber);
			}
			//返回这个 View
			return (row);
		}
	}
}
