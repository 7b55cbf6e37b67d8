/*
 * Shows a paged list of companies for one category taken from the launching intent, fetched as
 * JSON and collected into the shared `data` list behind a SimpleAdapter. onCreate opens a progress
 * dialog and starts GetCurrGEOThread, which posts GET_DATA; the handler then runs
 * GetDataThread("1"), whose fillData call fills `data` before SHOW_PAGE_COUNT and INIT_LAYOUT are
 * posted, and INIT_LAYOUT builds the list over the filled rows. Later pages come from the "更多"
 * footer (loadMore), pull-to-refresh reloads page 1 through GetDataTask, and the division button
 * walks chained province, city and county dialogs that set the filter ids and reload page 1.
 * pageNow, pageCount, the three filter ids, filterText and names are shared by all these paths.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.util.ActivityUtil;
import biz.zalvonia.client.util.ConfigUtil;
import biz.zalvonia.client.util.ConnectUtil;
import biz.zalvonia.client.util.Constants;
import biz.zalvonia.client.util.ImageUtil;
import biz.zalvonia.client.util.MyGeoPointBean;
import biz.zalvonia.client.util.MyGeoPointUtils;
import biz.zalvonia.client.util.StringUtil;

import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通过类别查询的商家页面
 */
public class CompanyActivity extends Activity{
	private final static String TAG = "CompanyActivity";
	private Activity activity = this;
	/**
	 * Built during field setup, so it exists before onCreate posts any message; every background
	 * thread here talks to the UI only through it.
	 */
	private CustomHandler handler = new CustomHandler(activity);
	private CustomPullToRefreshListView listView;
	private SimpleAdapter adapter = null;//数据加载数据器
	private View footerView = null;
	/**
	 * One map per company row, with the keys written by fillData; the SimpleAdapter reads the
	 * display keys and ItemClick reads company_id and company_name.
	 */
	private List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
	private RadioButton searchRadioButton;
	private AutoCompleteTextView mainSearchTv;
	private MyGeoPointUtils geoUtil;
	/**
	 * Labels of whichever division level is being chosen; each dialog level overwrites it, and the
	 * click callbacks index into it with the chosen position.
	 */
	private String[] names = null;
	/**
	 * Accumulates the chosen division names joined by "-", such as "X-Y-Z", and is shown on the
	 * filter button.
	 */
	String filterText = "";
	
	//省级列表
	private List<Map<String,String>> division1 = null;
	//市级列表
	private List<Map<String,String>> division2 = null; 
	//县级列表
	private List<Map<String,String>> division3 = null; 
	private String provinceIdStr = "";
	private String cityIdStr = "";
	private String countyIdStr = "";
	/**
	 * The three maps below are fixed first entries with an empty id ("全国", "全省", "全市"); picking
	 * one means "no narrower filter" and triggers a reload.
	 */
	private Map<String,String> provinceMap = new HashMap<String, String>();
	private Map<String,String> cityMap = new HashMap<String, String>();
	private Map<String,String> countyMap = new HashMap<String, String>();
	private MyGeoPointBean currGeo;
	
	private String distanceStr = "";
	private LinearLayout linearLayout;
	private Bitmap advertBitmap;

	/**
	 * Total page count as a string, copied from the last row parsed; it stays "" until a page has
	 * rows, so Integer.parseInt on it throws before then.
	 */
	private String pageCount = "";
	private TextView divisionFilterButton;
	private TextView loadMoreTextView;
	private ProgressBar loadMoreProgressBar;
	
	private Context context = this;
	/**
	 * Next-page counter for loadMore; refresh and a new division pick reset it to 1.
	 */
	private int pageNow = 1;
	private String categoryId;
	private String categoryName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去掉标题栏
		setContentView(R.layout.main_comp_list);
		initBackButton();
		data = new ArrayList<Map<String,Object>>();
		
		initAutoCompleteTextView();
		
		handler.showProgressDialog("正在获取数据...", true);
		
		// getExtras() must be non-null here, since both the category id and name are read from it
		// without a check.
		categoryId = getIntent().getExtras().getString(Constants.COMPANY_CATEGORY_ID);
		categoryName = getIntent().getExtras().getString(Constants.COMPANY_CATEGORY_NAME);
		this.initTitleBar();

		
		geoUtil = new MyGeoPointUtils(this);
		
		// This thread only clears currGeo and posts GET_DATA, so the first page load starts on the
		// handler.
		new Thread(new GetCurrGEOThread()).start();
		this.initDivisionTitleBut();
		// linearLayout is assigned before the advert thread starts, because LOAD_ADVERT sets its
		// background.
		linearLayout = (LinearLayout) this.findViewById(R.id.company_category_Layout);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The advert load itself runs in handleMessage, not on this thread.
				handler.sendEmptyMessage(CustomHandler.LOAD_ADVERT);
			}
		}).start();
		
		ExitApplication.getInstance().addActivity(activity);
	}
	
	
	/**
	 * 返回上一页
	 */
	private void initBackButton(){
		ImageButton backImageButton = (ImageButton) this.findViewById(R.id.liaison_letter_back);
		backImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				activity.finish();
			}
			
		});
	}
	
	/**
	 * Loads the poster named by the "floorPoster" extra, appended to the configured "url" value,
	 * and uses it as the background of the category layout; a missing or blank extra, or a null
	 * bitmap, leaves the layout unchanged.
	 */
	private void loadAdvert(){
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			String floorPoster = bundle.getString("floorPoster");
			if(floorPoster != null && !"".equals(floorPoster.trim())){
				advertBitmap = ImageUtil.outputStreamImage(ConfigUtil.getString("url")+floorPoster,this);
				if(advertBitmap != null){
					linearLayout.setBackgroundDrawable(new BitmapDrawable(advertBitmap));
				}
			}
		}
	}
	/**
	 * Fills the three fixed first-entry maps before any dialog needs them; the province list is
	 * rebuilt on each filter click with provinceMap at position 0.
	 */
	private void initDivisionTitleBut(){
		provinceMap.put("id", "");
		provinceMap.put("name", "全国");
		provinceMap.put("level", "");
		
		cityMap.put("id", "");
		cityMap.put("name", "全省");
		cityMap.put("level", "");
		
		countyMap.put("id", "");
		countyMap.put("name", "全市");
		countyMap.put("level", "");
		
		divisionFilterButton = (TextView)findViewById(R.id.comp_division_filter);
		divisionFilterButton.setOnClickListener(new ClickListener());
	}
	
	/**
	 * 初始化页面标题
	 */
	private void initTitleBar(){
		TextView titleTextView = (TextView)findViewById(R.id.comp_category_name);
		titleTextView.setText(categoryName);
	}
	
	/**
	 * 通过分页获取数据
	 * @param pageNo
	 */
	private void getDataByPageNo(String pageNo){
		// Each call starts a new thread; the current filter ids are read when the thread runs, not
		// when it is created.
		new Thread(new GetDataThread(pageNo)).start();
	}
	
	/**
	 * 初始化每个listView条目数据
	 */
	public void initLayout(){
		listView = (CustomPullToRefreshListView) findViewById(R.id.main_comp_list);//获取控件ID
		adapter = new SimpleAdapter(
				context,
				data, 
				R.layout.main_comp_list_item,//列信息
				new String[]{"company_name","company_main_product","company_division","company_distance","approve1","approve2","approve3"}, 
				new int[]{R.id.main_item_comp_title,R.id.main_comp_main_product,R.id.main_comp_detail_addr,R.id.main_comp_distance,R.id.main_comp_rz_shiming,R.id.main_comp_rz_chengxin,R.id.main_comp_rz_gongshanglian});
		//绑定数据
		listView.setAdapter(adapter);//加入适配器
       listView.setOnItemClickListener(new ItemClick());//加入点击事件监听
       listView.setOnRefreshListener(new CustomPullToRefreshListView.OnRefreshListener() {
           @Override
           public void onRefresh() {
               // Pull-to-refresh waits in GetDataTask and then reloads page 1 from its
               // onPostExecute.
               new GetDataTask().execute();
           }
       });
	}
	
    /**
     * 分页显示底部点击更多
     * @param view
     */
    public void loadMore(View view){
    	LinearLayout loadMoreLinearLayout = (LinearLayout)view;
    	loadMoreTextView = (TextView) loadMoreLinearLayout.findViewById(R.id.loadMoreTextView);
		loadMoreProgressBar = (ProgressBar) loadMoreLinearLayout.findViewById(R.id.loadMoreProgressBar);
		
    	loadMoreTextView.setText("加载中...");
    	loadMoreProgressBar.setVisibility(View.VISIBLE);
    	// The fetch runs in the delayed runnable; any failure, including parsing an empty
    	// pageCount, shows "获取数据失败".
    	handler.postDelayed(new Runnable(){
    		@Override
			public void run() {
        	   try{
        		   pageNow++;
        		   if(pageNow > Integer.parseInt(pageCount)){
        			   handler.sendToastMessage("这是最后一页");
        		   }else{
        			fillData("company_list", 
	            			new String[]{"condition.categoryId","pageNo","condition.divisionPrId","condition.divisionCId","condition.divisionAId"}, 
	            			new String[]{categoryId,String.valueOf(pageNow),provinceIdStr,cityIdStr,countyIdStr});
                	adapter.notifyDataSetChanged();
                	handler.sendToastMessage(pageNow+"/"+pageCount+"页");
        		   }
        	   }catch(Exception e){
        		   handler.sendToastMessage("获取数据失败");
        		   Log.e(TAG, "---------------loadMore",e);
        	   }
        	   // Reset after the try/catch so the footer returns to "更多" and hides its spinner on
        	   // success and on failure alike.
        	   loadMoreTextView.setText("更多");
        	   loadMoreProgressBar.setVisibility(View.GONE);
        	   
           }
       }, 2000L); // 延时2秒
    	
    }
	
	/**
     * 初始化自动补全文本框中的值
     */
    private void initAutoCompleteTextView(){
    	// The suggestion list holds a single fixed entry.
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,new String[]{"jinzhu"});
    	mainSearchTv = (AutoCompleteTextView) findViewById(R.id.main_searchTv);
    	mainSearchTv.setAdapter(adapter);
    	mainSearchTv.setHint("请输入企业名称");
    	Button mainSearchBtn  = (Button)findViewById(R.id.main_searchBtn);
    	mainSearchBtn.setOnClickListener(new ClickListener());
    	// The radio button's selected flag, not its checked state, carries the search mode:
    	// selected means company search (who=1), unselected means product search (who=2).
    	searchRadioButton = (RadioButton)findViewById(R.id.main_search_radio_button);
    	searchRadioButton.setSelected(true);
    	searchRadioButton.setText("企业");
    	searchRadioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(searchRadioButton.isSelected()){
					searchRadioButton.setSelected(false);
					searchRadioButton.setText("产品");
					mainSearchTv.setHint("请输入产品名称");
				}else{
					searchRadioButton.setSelected(true);
					searchRadioButton.setText("企业");
					mainSearchTv.setHint("请输入企业名称");
				}
			}
		});
    	
    }
    
    /**
     * 获取省级行政区域
     * @throws Exception 
     */
    private void getProvince() throws Exception{
    	String path = "divisionParent";
    	String[] params={""};
    	String[] paramValues={""};
    	String result = ConnectUtil.getDataFromServerByPost(path, params,paramValues);
    	if(result!=null && !"".equals(result)){
    		JSONArray ja = new JSONArray(result);
    		for(int i=0;i<ja.length();i++){
    			JSONObject jo = ja.getJSONObject(i);
    			Map<String,String> map = new HashMap<String,String>();
    			map.put("id", jo.getString("id"));
    			map.put("name", jo.getString("name"));
    			map.put("level", jo.getString("level"));
    			division1.add(map);
    		}
    	}
    }
    
    /**
     * 获取除了省之外的行政区域
     * @param parentId
     * @return
     * @throws Exception 
     */
    private List<Map<String,String>> getOtherDivision(String parentId) throws Exception{
    	List<Map<String,String>> division = new ArrayList<Map<String,String>>();
    	String path = "divisionChildren";
    	String[] params={"parentId"};
    	String [] paramValues={parentId};
    	String result = ConnectUtil.getDataFromServerByPost(path, params, paramValues);
    	JSONArray ja = new JSONArray(result);
		for(int i=0;i<ja.length();i++){
			JSONObject jo = ja.getJSONObject(i);
			Map<String,String> map = new HashMap<String,String>();
			map.put("id", jo.getString("id"));
			map.put("name", jo.getString("name"));
			map.put("level", jo.getString("level"));
			division.add(map);
		}
		return division;
    }
    
    /**
	 * 创建Dialog
	 * @param id dialog的ID,区分dialog
	 */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case 1:
			AlertDialog.Builder b = new AlertDialog.Builder(context); 
			b.setTitle("请选择省");
			b.setItems(names , new DialogInterface.OnClickListener() { 

			public void onClick(DialogInterface dialog , int which) { 
				// Replaces `data` with a new list, so the page-1 reload that follows, and its
				// INIT_LAYOUT, start from empty rows.
				data=new ArrayList<Map<String,Object>>();
				String prarentId = division1.get(which).get("id");
				provinceIdStr = division1.get(which).get("id");
				filterText = filterText + names[which];				
				divisionFilterButton.setText(filterText);
				
				// An empty id means the "全国" entry was picked, so page 1 loads with no province
				// filter.
				if(!StringUtil.hasText(prarentId)){
					getDataByPageNo("1");
				}else{
					try {
						division2 = new ArrayList<Map<String,String>>();
						division2.add(cityMap);
						division2.addAll(getOtherDivision(prarentId));
					} catch (Exception e) {
						e.printStackTrace();
					}
					// More than one entry means the server returned cities beyond the fixed "全省"
					// entry; otherwise page 1 loads with just the province. For example, a failed
					// fetch leaves division2 as [cityMap], size 1, so the list reloads.
					if(division2!=null && division2.size()>1){
						names = new String[division2.size()];
						
						for(int i=0;i<division2.size();i++){
							names[i] = division2.get(i).get("name");
						}
						AlertDialog.Builder b = new AlertDialog.Builder(context); 
						b.setTitle("请选择市");
						b.setItems(names , new DialogInterface.OnClickListener() { 

						public void onClick(DialogInterface dialog , final int which) { 
							String prarentId = division2.get(which).get("id");
							cityIdStr = division2.get(which).get("id");
							filterText = filterText +"-"+ names[which];
							divisionFilterButton.setText(filterText);
							
							// Picking "全省" (empty id) stops at the province filter and reloads.
							if(!StringUtil.hasText(prarentId)){
								getDataByPageNo("1");
							}else{
								try {
									division3 = new ArrayList<Map<String,String>>();
									division3.add(countyMap);
									division3.addAll(getOtherDivision(prarentId));
								} catch (Exception e) {
									e.printStackTrace();
								}
								if(division3!=null && division3.size()>1){
									names = new String[division3.size()];
									
									for(int i=0;i<division3.size();i++){
										names[i] = division3.get(i).get("name");
									}
									AlertDialog.Builder b = new AlertDialog.Builder(context); 
									b.setTitle("请选择区");
									b.setItems(names , new DialogInterface.OnClickListener() { 

									public void onClick(DialogInterface dialog , final int which) { 
										// Last level: the county id is stored whatever entry is
										// chosen, and "全市" stores an empty id.
										countyIdStr = division3.get(which).get("id");
										filterText = filterText +"-"+ names[which];
										divisionFilterButton.setText(filterText);
										getDataByPageNo("1");

									} 
									});
									
									b.create();
									b.show();
								}else{
									getDataByPageNo("1");
								}
								
							} 
							} 
						});	
						b.create();
						b.show();
					}else{
						getDataByPageNo("1");
					}
					
				}  
			} 
			});	
			dialog = b.create();
			break;
		}
		return dialog;
	}
    
	/**
	 * Posts to the server path and, if that call throws, falls back to
	 * ActivityUtil.readCompanyFileData for this category; a JSON parse failure still propagates to
	 * the caller.
	 */
	private void fillData(String prePath,String[] params,String[] paramValues) throws Exception{
		String result;
		try{
			result = ConnectUtil.getDataFromServerByPost(prePath,params,paramValues);
		}catch(Exception e){
			result = ActivityUtil.readCompanyFileData(this,categoryId);
		}
		
		//解析服务器返回的JSON数组
		JSONArray ja = new JSONArray(result);
		for(int i=0;i<ja.length();i++){
			Map<String,Object> map = new HashMap<String, Object>(); 
			JSONObject jo = ja.getJSONObject(i);
			// Rows are appended to `data`, never replacing it; callers clear or replace the list
			// themselves when they reload page 1.
			map.put("company_id", jo.getString("id"));//商家ID
			map.put("company_name", StringUtil.getOneLineText(jo.getString("companyName"),15));//填充商家名称
			String mainProduct = jo.getString("mainProduct");
			map.put("company_main_product", StringUtil.getOneLineText(mainProduct,20));//填充主营项目名称
			map.put("company_division", jo.getString("division"));//商家地址
			map.put("company_longitude",jo.getString("longtitude"));//经度
			map.put("company_latitude",jo.getString("latitude"));//纬度
			// Every row carries the page count, so the value from the last row wins.
			pageCount = jo.getString("pageCount");
			
			map.put("company_distance", "");//商家距离
			// The approval icons are set in order; if one field is missing, getInt throws and the
			// remaining ones are skipped, and the caught exception leaves the row without those
			// keys.
			try{
				if(jo.getInt("approve1") == 1){
					map.put("approve1",R.drawable.rz_shiming);
				}
				if(jo.getInt("approve2") == 1){
					map.put("approve2",R.drawable.rz_chengxin);
				}
				if(jo.getInt("approve3") == 1){
					map.put("approve3",R.drawable.rz_gongshanglian);
				}
			}catch(Exception e){}
			data.add(map);
			// Before initLayout has run the adapter is still null, so the first page relies on
			// INIT_LAYOUT rather than change notifications.
			if(adapter!=null){
				handler.sendEmptyMessage(CustomHandler.NOTIFY_DATA_CHANGED);
			}
		}
		
	}
	
	/**
	 * The distance is computed on a new thread while map.put runs right away, so the value stored
	 * is whatever distanceStr held at that moment.
	 */
	public void parseGeoPoinToDistance(final Double la,final Double lo,final String address,final Map<String,String> map){
		new Thread(new Runnable() {
			@Override
			public void run() {
				getCurrentGeo();
				if(la != 0 && lo != 0){
					MyGeoPointBean compangGeo = new MyGeoPointBean(la.intValue(), lo.intValue());
					double distance = geoUtil.getDistanceBetweenGeoPoint(compangGeo, currGeo);
					if(distance < 1000){
		    			distanceStr = (int)distance + "米";
		    		}else{
		    			// The cast binds before the division, so 2500.7 becomes 2500 and then 2
		    			// kilometres, shown as "2公里"; below 1000 the metres are shown truncated,
		    			// such as "350米".
		    			distanceStr = (int)distance/1000 + "公里";
		    		}
				}else{
					distanceStr = "";
				}
			}
		}).start();
		map.put("company_distance", distanceStr);
	}
	
	/**
	 * Runs synchronously against the currGeo already stored, writes the label into the map and
	 * returns it; a zero latitude or longitude gives "未知".
	 */
	public String parseGeoPoinToDistance1(final Double la,final Double lo,final String address,final Map<String,String> map){
		String distanceStr = new String();
		double distance = 0;
		Log.i(TAG,"parseGeoPoinToDistance1-------------------------------------->"+1);
			if(la != 0 && lo != 0){
				Log.i(TAG,"parseGeoPoinToDistance1-------------------------------------->"+2);
				MyGeoPointBean compangGeo = new MyGeoPointBean(la.intValue(), lo.intValue());
				Log.i(TAG,"parseGeoPoinToDistance1-------------------------------------->"+3);
				Log.i(TAG,"parseGeoPoinToDistance1-------------------------------------->"+4);
				distance = geoUtil.getDistanceBetweenGeoPoint(compangGeo, currGeo);
				Log.i(TAG,"parseGeoPoinToDistance1-------------------------------------->"+5);
	    		if(distance < 1000){
	    			Log.i(TAG,"parseGeoPoinToDistance1-------------------------------------->"+6);
	    			distanceStr = (int)distance + "米";
	    		}else{
	    			Log.i(TAG,"parseGeoPoinToDistance1-------------------------------------->"+7);
	    			distanceStr = (int)distance/1000 + "公里";
	    			Log.i(TAG,"parseGeoPoinToDistance1-------------------------------------->"+8);
	    		}
			}else{
				Log.i(TAG,"parseGeoPoinToDistance1-------------------------------------->"+9);
				distanceStr = "未知";
			}
		Log.i(TAG,"distance:"+distance);
		map.put("company_distance", distanceStr);
		return distanceStr;
	}
	/**
	 * currGeo is shared with both distance methods and the GetCurrGEOThread, which sets it to
	 * null.
	 */
	private void getCurrentGeo(){
		currGeo = geoUtil.getCurrentGeo();
	}
	/**
	 * 商家列表的条目点击事件
	 * @ClassName: ItemClick
	 */
	private final class ItemClick implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent,
                final View view, int position, final long id) {
			// 列表首项为下拉刷新头部,故位置减一
			final Map<String, Object> item = data.get(position-1);
			Intent intent = new Intent(CompanyActivity.this,
					CompanyDetailActivity.class);
			intent.putExtra("companyName", item.get("company_name").toString());
			intent.putExtra("company_id", item.get("company_id").toString());
			startActivityForResult(intent,0);
		}
	}

	
	/**
	 * 列表项各控件点击事件
	 * @ClassName: ClickListener
	 */
	private class ClickListener implements View.OnClickListener{
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.main_searchBtn: 	//搜索按钮
				String keyWord = mainSearchTv.getText().toString();
				
				// The keyword is checked only after the network check passes, so with no
				// connection the network toast shows even for an empty keyword.
				boolean netSataus = ConnectUtil.netWorkStatusNoToast(CompanyActivity.this);
				if(!netSataus){
					Toast.makeText(CompanyActivity.this, "网络连接错误,请检查您的网络", Toast.LENGTH_SHORT).show();
				}else{
					if(!"".equals(keyWord)){
						Intent i = new Intent(CompanyActivity.this,CompanySearchActivity.class);
						int who = 1;
						if(!searchRadioButton.isSelected()){
							who = 2;
						}
						i.putExtra(Constants.SEARCH_WHO, who);
						i.putExtra(Constants.KEY_WORD, keyWord);
						i.putExtra(Constants.FROM, Constants.FROM_COMMENT_SEEARCH);
						startActivity(i);
					}else{
						Toast.makeText(CompanyActivity.this,"请输入关键字", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.comp_division_filter:
				// Reset all filter ids, the label and the page before a new pick, so a shorter
				// chain, such as a province only, does not keep an older city or county id, and
				// "更多" goes on from the new page 1.
				filterText = "";
				pageNow = 1;
				provinceIdStr = "";
				cityIdStr = "";
				countyIdStr = "";
				// names is rebuilt from division1 below; a failed fetch leaves it null.
				names = null;
				try {
					division1 = new ArrayList<Map<String,String>>();
					division1.add(provinceMap);
					// Throws on network or JSON failure; names then stays null and the error toast
					// is shown instead of the dialog.
					getProvince();
					names = new String[division1.size()];
					for(int i=0;i<division1.size();i++){
						names[i] = division1.get(i).get("name");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if(names!=null && names.length>0){
					// The dialog is built again, so it lists this fetch's provinces.
					removeDialog(1);
					showDialog(1);
				}else{
					Toast.makeText(CompanyActivity.this,"网络连接错误,请检查您的网络", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * Loads one page with the current filter ids, then reports through the handler: NOTHING if
	 * `data` is still empty, SHOW_PAGE_COUNT always, and INIT_LAYOUT only for page "1".
	 */
	private class GetDataThread implements Runnable{
		private String pageNo = "1";
		public GetDataThread(String pageNo){
			this.pageNo = pageNo;
		}
		
		@Override
		public void run() {
        	try {
        		 fillData("company_list", 
        				new String[]{"condition.categoryId","pageNo","condition.divisionPrId","condition.divisionCId","condition.divisionAId"}, 
        				new String[]{categoryId,pageNo,provinceIdStr,cityIdStr,countyIdStr});
        		Log.i(TAG,"provinceIdStr:"+provinceIdStr+" cityIdStr:"+cityIdStr+" countyIdStr:"+countyIdStr);
        		// The check covers the whole list, not only this page, so it fires only when no
        		// rows have been loaded at all.
        		if (data.size() < 1) {
        			handler.sendEmptyMessage(CustomHandler.NOTHING);
        		}
        		Message msg = new Message();
    			msg.what = CustomHandler.SHOW_PAGE_COUNT;
    			msg.getData().putString("pageNo", pageNo);
    			handler.sendMessage(msg);
        		if("1".equals(pageNo)){
        			handler.sendEmptyMessage(CustomHandler.INIT_LAYOUT);
        		}
        		
			} catch (Exception e) {
				// On failure the progress dialog is closed here, since INIT_LAYOUT, which would
				// close it, is never sent.
				handler.sendToastMessage("获取数据失败");
				handler.closeProgressDialog();
	    		e.printStackTrace();
			}
        	
		}
	};
	 
	 /**
	  * Clears currGeo and hands the first page load to the handler's GET_DATA case.
	  */
	 private class GetCurrGEOThread implements Runnable{

		@Override
		public void run() {
			try {
        		currGeo = null;
    			handler.sendEmptyMessage(CustomHandler.GET_DATA);
			} catch (Exception e) {
				handler.sendToastMessage("获取数据失败");
				handler.closeProgressDialog();
	    		e.printStackTrace();
			}
			
		}
		 
	}
	
	/**
	 * Runs the UI side of every background step; the constants below are the message codes the
	 * threads send.
	 */
	private class CustomHandler extends BaseHandler{
		public static final int GET_DATA=1;
		public static final int INIT_LAYOUT=2;
		public static final int DISMISS_DIALOG=3;
		public static final int NOTIFY_DATA_CHANGED=4;
		public static final int NOTHING=5;
		public static final int SHOW_PAGE_COUNT=6;
		public static final int LOAD_ADVERT=7;
		
		
		public CustomHandler(Activity activity) {
			super(activity);
		}

		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case GET_DATA:
				// The fetch is moved off the handler onto its own thread, which posts back when
				// done.
				new Thread(new GetDataThread("1")).start();
				break;
			case INIT_LAYOUT:
				initLayout();
	    		handler.closeProgressDialog();
	    		break;
	    	case DISMISS_DIALOG:
	    		handler.closeProgressDialog();
	    		break;
			// Sent by fillData once per parsed row after the adapter exists.
			case NOTIFY_DATA_CHANGED:adapter.notifyDataSetChanged();break;
			case NOTHING:
				Toast.makeText(context, "暂无数据...", Toast.LENGTH_SHORT).show();
	    		handler.closeProgressDialog();
	    		break;
			case SHOW_PAGE_COUNT://显示共几页数据
				// The page number travels in the message bundle because GetDataThread is used for
				// any page.
				String pageNo = msg.getData().getString("pageNo");
				if(data.size() > 0){
        			Toast.makeText(context, pageNo+"/"+pageCount+"页", Toast.LENGTH_SHORT).show();
        		}
				break;
			case LOAD_ADVERT:loadAdvert();break;
			default:break;
			}
			// Each message is also passed to BaseHandler after the local cases are handled.
			super.handleMessage(msg);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			handler.closeProgressDialog();break;
		}
		return super.onKeyDown(keyCode, event);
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
	
	@Override
	protected void onDestroy() {
		// Recycles the advert bitmap once, guarded so an already recycled or never loaded bitmap
		// is skipped.
		if(advertBitmap != null && !advertBitmap.isRecycled()){
			Log.e(TAG,"开始释放Bitmap");
			advertBitmap.recycle();
			Log.e(TAG,"成功释放Bitmap");
		}
		super.onDestroy();
	}
	
	
	/**
	 * Pull-to-refresh: the background step only waits about two seconds; the reload itself happens
	 * in onPostExecute.
	 */
	private class GetDataTask extends AsyncTask<Void, Void, String[]> {

        @Override
        protected String[] doInBackground(Void... params) {
            // Simulates a background job.
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String[] result) {
    		try {
    			// The list is cleared in place, so the existing adapter keeps pointing at it, and
    			// the reload restarts at page 1 with the current filter ids.
    			if(data != null){
    				data.clear();
    			}
    			pageNow = 1;
	   			 fillData("company_list", 
	   				new String[]{"condition.categoryId","pageNo","condition.divisionPrId","condition.divisionCId","condition.divisionAId"}, 
	   				new String[]{categoryId,String.valueOf(pageNow),provinceIdStr,cityIdStr,countyIdStr});
	   			 
	   		     // Posted through the handler on success; on failure the catch block calls
	   		     // onRefreshComplete directly, so the header is released in both cases.
	   		     handler.post(new Runnable(){
					@Override
					public void run() {
						listView.onRefreshComplete();
					}
	   		     });
	 		
	 			handler.sendToastMessage(pageNow+"/"+pageCount+"页");
	 			
     		} catch (Exception e) {
     			handler.sendToastMessage("获取数据失败");
     			handler.closeProgressDialog();
     			listView.onRefreshComplete();
	     		Log.e(TAG,"---------------GetDataTask",e);
			}
            super.onPostExecute(result);
        }
    }

	/**
	 * 滚动到底部时加载下一页
	 */
	private class ScrollListener implements AbsListView.OnScrollListener {
		/**
		 * Its own page counter, separate from pageNow, starting at 1.
		 */
		private int pageNo = 1;
		private int totalItemCount = 0;
		private int firstVisibleItem = 0;
		private int visibleItemCount = 0;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch(scrollState){
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				if(firstVisibleItem + visibleItemCount == totalItemCount){
					pageNo++;
					// Loads only while pageNo is within pageCount, and removes footerView once it
					// does.
					if(Integer.parseInt(pageCount) >= pageNo){
						getDataByPageNo(String.valueOf(pageNo));
						listView.removeFooterView(footerView);
					}
				}
				break;
			default:break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			this.totalItemCount = totalItemCount;
			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
		}
	}

}
