/*
 * Shows a small pop-up editor for one profile field, chosen by the integer "type" extra, and hands
 * the edited value back to the calling activity through setResult. onCreate picks a layout and one
 * init method. Each init method fills its views from the same extras Bundle and passes a save
 * listener to initSubmit, which also wires a back button that cancels. The job editor chains two
 * spinners fed from the bundled data/job.xml asset. The address editor chains province and city
 * spinners fed by server calls through ConnectUtil; its views are looked up on a worker thread
 * before CustomHandler runs setCompanyAddressView.
 */
package biz.zalvonia.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import biz.zalvonia.client.common.BaseHandler;
import biz.zalvonia.client.common.ExitApplication;
import biz.zalvonia.client.service.PULLService;
import biz.zalvonia.client.util.ConnectUtil;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserPopupActivity extends Activity{
	
	/**
	 * Log tag; msg is a separator put in front of every log message in this class.
	 */
	private String tag="UserPopupActivity";
	private String msg="----------------------";
	/**
	 * Reference to this activity, so anonymous listeners and inner classes can call setResult and
	 * finish on it.
	 */
	private Activity activity=this;
	/**
	 * Created during field initialisation, before onCreate. Used for toast messages and to start
	 * the address view setup once the worker thread has assigned the views.
	 */
	private CustomHandler handler=new CustomHandler(activity);
	private EditText nameEditText;
	private DatePicker birthDatePicker;
	private Spinner jobCategorySpinner;
	private Spinner jobSpinner;
	/**
	 * jobCategoryStr and jobStr hold the "name" values of jobCategoryList and jobList at the same
	 * indexes, so one spinner position indexes both the array and the list.
	 */
	private String[] jobCategoryStr;
	private String[] jobStr;
	/**
	 * Each entry is a map with "id" and "name" keys, plus "level" for divisions. getProvince
	 * appends to provinceList; the other three lists are replaced whole when they are reloaded.
	 */
	private List<Map<String,String>> provinceList=new ArrayList<Map<String,String>>();
	private List<Map<String,String>> cityList=new ArrayList<Map<String,String>>();
	private List<Map<String,String>> jobCategoryList=new ArrayList<Map<String,String>>();
	private List<Map<String,String>> jobList=new ArrayList<Map<String,String>>();
	private Spinner userCompanyProvinceSpinner;
	private Spinner userCompanyCitySpinner;
	private	TextView textView;
	/**
	 * Set only by AddressSpinnerSelectedListener. The address submit needs both to be non-blank.
	 */
	private String provinceName;
	private String cityName;
	private	Spinner spinner;
	/**
	 * Text of the last item reported by the industry or nature spinner listener. It stays null
	 * until the listener fires, and a null value makes submit show a toast.
	 */
	private String spinnerContent;
	/**
	 * Ids of the selected job category and job, sent back with the result. The job submit handler
	 * turns null into an empty string.
	 */
	private String jobCategoryIdStr;
	private String jobIdStr;
	/**
	 * Intent extras. They hold the "type" that chooses the popup and the current field values used
	 * to prefill it.
	 */
	private	Bundle bundle;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Without extras there is no type to dispatch on, so the activity closes at once.
		bundle=activity.getIntent().getExtras();
		if(bundle != null){
			// A missing "type" reads as 0.
			int type=bundle.getInt("type");
			switch(type){
			case UserMaskActivity.MASK_REQUEST_CODE_BASE_NAME:
				setContentView(R.layout.popo_rename);
				// In every branch the enter animation is set right after the layout, and then that
				// branch's init method fills the layout.
				overridePendingTransition(R.anim.slide_down_out,0);
				initBaseName();
				break;
			case UserMaskActivity.MASK_REQUEST_CODE_BASE_BIRTHDAY:
				setContentView(R.layout.popo_shengri);
				overridePendingTransition(R.anim.slide_down_out,0);
				initBaseBirth();
				break;
			case UserMaskActivity.MASK_REQUEST_CODE_BASE_JOB:
				setContentView(R.layout.popo_job);
				overridePendingTransition(R.anim.slide_down_out,0);
				initBaseJob();
				break;
				
			// Company name and main business reuse the plain text layout; only the title, the
			// bundle key and the result key differ.
			case UserMaskActivity.MASK_REQUEST_CODE_COMPANY_NAME:
				setContentView(R.layout.popo_rename);
				overridePendingTransition(R.anim.slide_down_out,0);
				initCompanyName();
				break;
			case UserMaskActivity.MASK_REQUEST_CODE_COMPANY_MAIN:
				setContentView(R.layout.popo_rename);
				overridePendingTransition(R.anim.slide_down_out,0);
				initCompanyMain();
				break;
			case UserMaskActivity.MASK_REQUEST_CODE_COMPANY_ADDRESS:
				// The address popup fills its views asynchronously; see initCompanyAddress.
				setContentView(R.layout.popo_address);
				overridePendingTransition(R.anim.slide_down_out,0);
				initCompanyAddress();
				break;
			case UserMaskActivity.MASK_REQUEST_CODE_COMPANY_HANGYE:
				// Industry and nature share the single-spinner layout, each with its own fixed
				// list.
				setContentView(R.layout.popo_spinner);
				overridePendingTransition(R.anim.slide_down_out,0);
				initCompanyHangye();
				break;
			case UserMaskActivity.MASK_REQUEST_CODE_COMPANY_NATURE:
				setContentView(R.layout.popo_spinner);
				overridePendingTransition(R.anim.slide_down_out,0);
				initCompanyNature();
				break;
				
			case UserMaskActivity.MASK_REQUEST_CODE_USER_TEL:
				// The contact fields tel, fax, mobile, email, QQ and MSN all reuse the text layout
				// and the same check on save.
				setContentView(R.layout.popo_rename);
				overridePendingTransition(R.anim.slide_down_out,0);
				initCardTel();
				break;
			case UserMaskActivity.MASK_REQUEST_CODE_USER_FAX:
				setContentView(R.layout.popo_rename);
				overridePendingTransition(R.anim.slide_down_out,0);
				initCardFax();
				break;
			case UserMaskActivity.MASK_REQUEST_CODE_USER_MOBILE:
				setContentView(R.layout.popo_rename);
				overridePendingTransition(R.anim.slide_down_out,0);
				initCardMobile();
				break;
			case UserMaskActivity.MASK_REQUEST_CODE_USER_EMAIL:
				setContentView(R.layout.popo_rename);
				overridePendingTransition(R.anim.slide_down_out,0);
				initCardEmail();
				break;
			case UserMaskActivity.MASK_REQUEST_CODE_USER_QQ:
				setContentView(R.layout.popo_rename);
				overridePendingTransition(R.anim.slide_down_out,0);
				initCardQq();
				break;
			case UserMaskActivity.MASK_REQUEST_CODE_USER_MSN:
				setContentView(R.layout.popo_rename);
				overridePendingTransition(R.anim.slide_down_out,0);
				initCardMsn();
				break;
			case UserMaskActivity.MASK_REQUEST_CODE_BROWSING:
				// Read-only text view with a single close button; nothing is returned.
				setContentView(R.layout.popo_show_text);
				overridePendingTransition(R.anim.slide_down_out,0);
				initBrowsingCard();
				break;
			default:
				// An unknown type closes the popup without setting a layout.
				activity.finish();
			}
		}else{
			activity.finish();
		}
		// Runs even right after finish was called, so each created instance is registered with
		// ExitApplication.
		ExitApplication.getInstance().addActivity(activity);
	}
	/**------------------视图初始化部分-------------------------**/

	private void initBaseName(){
		// Prefills the edit box from the "name" extra. Save trims the input and rejects empty text
		// and one fixed reserved literal, showing a toast instead of closing. For example, "  abc
		// " is returned as "abc" under the result key "name".
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		textView.setText("姓名设置");
		String name=bundle.getString("name");
		nameEditText=(EditText) findViewById(R.id.liaison_edit_text);
		if(name != null){
			nameEditText.setText(name);
		}
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String name="";
				if(nameEditText.getText() != null){
					name=nameEditText.getText().toString().trim();
				}
				if(!"".equals(name) && !"邻商客服".equals(name)){
					Intent intent=new Intent();
					intent.putExtra("name", name);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
					// Called after finish, so the closing transition uses the slide-up animation.
					overridePendingTransition(0,R.anim.slide_up_in);
				}else{
					handler.sendToastMessage("请输入正确信息");
				}
			}
		});
	}
	
	private void initBaseBirth(){
		// The picker is prefilled only when "birth" is exactly 10 characters, read by position as
		// yyyy-MM-dd. "1990-07-15" gives year 1990, month 7-1=6 because DatePicker months are
		// zero-based, and day 15. Any other length leaves the picker at its default date.
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		textView.setText("生日设置");
		birthDatePicker=(DatePicker) findViewById(R.id.liaison_user_datePicker);
		String birth=bundle.getString("birth");
		if(birth != null && birth.length() == 10){
			int year=Integer.parseInt(birth.substring(0,4));
			int monthOfYear=Integer.parseInt(birth.substring(5,7))-1;
			int dayOfMonth=Integer.parseInt(birth.substring(8,10));
			birthDatePicker.init(year, monthOfYear, dayOfMonth, null);
		}
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					String birth="";
					if(birthDatePicker != null){
						// getMonth is zero-based, so 1 is added back. The parts are not padded:
						// 2020, month index 2 and day 5 give "2020-3-5".
						birth=birthDatePicker.getYear()+"-"+(birthDatePicker.getMonth()+1)+"-"+birthDatePicker.getDayOfMonth();
					}
					if(!"".equals(birth)){
						SimpleDateFormat sdf1=new SimpleDateFormat("yyyy-MM-dd");
						// Parsing and formatting again with yyyy-MM-dd pads the parts, so
						// "2020-3-5" becomes "2020-03-05". Any exception here is caught below and
						// the popup stays open.
						birth=sdf1.format(sdf1.parse(birth));
						Intent intent=new Intent();
						intent.putExtra("birth", birth);
						activity.setResult(Activity.RESULT_OK, intent);
						activity.finish();
						overridePendingTransition(0,R.anim.slide_up_in);
					}else{
						handler.sendToastMessage("请输入正确信息");
					}
				} catch (Exception e) {
				}
			}
		});
	}
	
	/**
	 * jobLevel holds the selected category name and jobCategory the selected job name. Both start
	 * from the extras and are updated by ItemSelectedListener.
	 */
	private	String jobLevel="";
	private	String jobCategory="";
	private void initBaseJob(){
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		textView.setText("职业职务设置");
		if(bundle.getString("jobLevel") != null){
			jobLevel=bundle.getString("jobLevel");
		}
		if(bundle.getString("jobCategory") != null){
			jobCategory=bundle.getString("jobCategory");
		}
		// Must run before initJobCategorySpinner, which reads jobCategoryList and jobCategoryStr.
		getJobcategoryData();
		// Only the category spinner is built here. ItemSelectedListener builds the job spinner
		// once a category is selected, using the job name in jobCategory to preselect.
		initJobCategorySpinner(jobLevel);
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The ids stay null if no spinner selection was ever reported, so they are sent
				// back as empty strings.
				if(jobCategoryIdStr==null){
					jobCategoryIdStr="";
				}
				if(jobIdStr==null){
					jobIdStr="";
				}
				Intent intent=new Intent();
				intent.putExtra("jobLevel", jobLevel);
				intent.putExtra("jobCategory", jobCategory);
				intent.putExtra("jobCategoryIdStr", jobCategoryIdStr);
				intent.putExtra("jobIdStr", jobIdStr);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
				overridePendingTransition(0,R.anim.slide_up_in);
			}
		});
	}
	protected void getJobcategoryData(){
		// Opens the bundled job.xml asset, takes the entries from PULLService.getJobParent and
		// copies their "name" values into jobCategoryStr. On any failure the error is logged and
		// the previous list and array stay as they were.
		try {
			InputStream inStream=this.getResources().getAssets().open("data/job.xml");
			jobCategoryList=PULLService.getJobParent(inStream);
			jobCategoryStr=new String[jobCategoryList.size()];
			for(int i=0;i<jobCategoryList.size();i++){
				jobCategoryStr[i]=jobCategoryList.get(i).get("name");
			}
		} catch (Exception e) {
			Log.e(tag, msg+"getJobcategoryData",e);
		}
	}
	
	protected void getJobData(String idStr){
		// Reopens job.xml on each call and keeps only what PULLService.getJob returns for idStr.
		// jobList is replaced and jobStr is rebuilt to match it index for index.
		try {
			InputStream inStream=this.getResources().getAssets().open("data/job.xml");
			jobList=PULLService.getJob(inStream, idStr);
			jobStr=new String[jobList.size()];
			for(int i=0;i<jobList.size();i++){
				jobStr[i]=jobList.get(i).get("name");
			}
		} catch (Exception e) {
			Log.e(tag, msg+"getJobData",e);
		}
	}
	
	private void initJobCategorySpinner(String jobLevel){
		// The last matching name wins because the loop does not break. With no match the first
		// category is selected.
		int jobCategorySelectItem=0;
		for(int i=0;i<jobCategoryList.size();i++){
			if(jobCategoryStr[i].equals(jobLevel)){
				jobCategorySelectItem=i;
			}
		}
		jobCategorySpinner=(Spinner) findViewById(R.id.user_card_category);
		ArrayAdapter<CharSequence> adapter=new ArrayAdapter<CharSequence>(activity,android.R.layout.simple_spinner_item,jobCategoryStr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		jobCategorySpinner.setAdapter(adapter);
		jobCategorySpinner.setSelection(jobCategorySelectItem);
		// The listener is attached after the initial selection. Its category branch is what loads
		// the jobs and builds the job spinner.
		jobCategorySpinner.setOnItemSelectedListener(new ItemSelectedListener());
	}
	
	private	void initJobSpinner(String jobCategory){
		int jobSelectItem=0;
		for(int i=0;i<jobList.size();i++){
			// Names are trimmed before they are compared. As above, the last match wins, and no
			// match means index 0.
			if(jobList.get(i).get("name").trim().equals(jobCategory)){
				jobSelectItem=i;
			}
		}
		jobSpinner=(Spinner) findViewById(R.id.user_card_job);
	    // A new adapter is built each time the category changes, replacing the previous job list
	    // in the spinner.
	    ArrayAdapter<CharSequence> adapter1=new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item,jobStr);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    jobSpinner.setAdapter(adapter1);
	    jobSpinner.setSelection(jobSelectItem,true);
	    jobSpinner.setOnItemSelectedListener(new ItemSelectedListener());
	}
	
	private void initCompanyName(){
		// Same flow as initBaseName, with the "userCompanyName" key for both the prefill and the
		// result.
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		textView.setText("公司名称设置");
		String userCompanyName=bundle.getString("userCompanyName");
		nameEditText=(EditText) findViewById(R.id.liaison_edit_text);
		if(userCompanyName != null){
			nameEditText.setText(userCompanyName);
		}
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String userCompanyName="";
				if(nameEditText.getText() != null){
					userCompanyName=nameEditText.getText().toString().trim();
				}
				if(!"".equals(userCompanyName) && !"邻商客服".equals(userCompanyName)){
					Intent intent=new Intent();
					intent.putExtra("userCompanyName", userCompanyName);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
					overridePendingTransition(0,R.anim.slide_up_in);
				}else{
					handler.sendToastMessage("请输入正确信息");
				}
			}
		});
	}
	
	private void initCompanyMain(){
		// Same flow as initBaseName, with the "userMainProduct" key for both the prefill and the
		// result.
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		textView.setText("主营业务设置");
		String userMainProduct=bundle.getString("userMainProduct");
		nameEditText=(EditText) findViewById(R.id.liaison_edit_text);
		if(userMainProduct != null){
			nameEditText.setText(userMainProduct);
		}
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String userMainProduct="";
				if(nameEditText.getText() != null){
					userMainProduct=nameEditText.getText().toString().trim();
				}
				if(!"".equals(userMainProduct) && !"邻商客服".equals(userMainProduct)){
					Intent intent=new Intent();
					intent.putExtra("userMainProduct", userMainProduct);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
					overridePendingTransition(0,R.anim.slide_up_in);
				}else{
					handler.sendToastMessage("请输入正确信息");
				}
			}
		});
	}
	
	private	void initCompanyHangye(){
		// Builds a fixed industry list and preselects the entry equal to the "hangye" extra (first
		// match, else index 0). Save returns the spinner's current text under "hangye".
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		textView.setText("所属行业设置");
		spinner=(Spinner) findViewById(R.id.liaison_spinner);
		// Entries are compared with equals, so an extra matches only the exact same string,
		// including any whitespace inside it.
		String[] hangyes=new String[]{"计算机硬件及网络设备","计算机软件","IT服务（系统/数据/维护）/多领域经营","互联网/电子商务",
				"网络游戏","通讯（设备/运营/增值服务）","电子技术/半导体/集成电路\t","仪器仪表及工业自动化",
				"金融/银行/投资/基金/证券","保险","房地产/建筑/建材/工程","家居/室内设计/装饰装潢",
				"物业管理/商业中心","广告/会展/公关/市场推广","媒体/出版/影视/文化/艺术","印刷/包装/造纸",
				"咨询/管理产业/法律/财会","教育/培训","检验/检测/认证","中介服务","贸易/进出口","零售/批发",
				"快速消费品（食品/饮料/烟酒/化妆品）","耐用消费品（服装服饰/纺织/皮革/家具/家电）","办公用品及设备",
				"礼品/玩具/工艺美术/收藏品","大型设备/机电设备/重工业","加工制造（原料加工/模具）",
				"汽车/摩托车（制造/维护/配件/销售/服务）","交通/运输/物流","医药/生物工程","医疗/护理/美容/保健",
				"医疗设备/器械","酒店/餐饮","娱乐/体育/休闲","旅游/度假","石油/石化/化工","能源/矿产/采掘/冶炼",
				"电气/电力/水利","航空/航天","学术/科研","政府/公共事业/非盈利机构","环保","农/林/牧/渔",
				"跨领域经营","其它"};
		ArrayAdapter<CharSequence> adapterHangye=new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, hangyes);
		adapterHangye.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapterHangye);
		// Selecting index 0 first gives the spinner a defined item even when the extra is missing
		// or empty.
		spinner.setSelection(0);
		String hangye=bundle.getString("hangye");
		if(hangye != null && !"".equals(hangye)){
			int selectIndex=0;
			for(int i=0;i<hangyes.length;i++){
				if(hangyes[i].equals(hangye)){
					selectIndex=i;
					break;
				}
			}
			spinner.setSelection(selectIndex);
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				try {
					// Stores the displayed text of the selected item, not its position.
					spinnerContent=((Spinner)parent).getSelectedItem().toString();
				} catch (Exception e) {
					Log.e(tag, msg+"spinner.setOnItemSelectedListener",e);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(spinnerContent != null && !"".equals(spinnerContent)){
					Intent intent=new Intent();
					intent.putExtra("hangye", spinnerContent);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
					overridePendingTransition(0,R.anim.slide_up_in);
				}else{
					handler.sendToastMessage("请选择正确信息");
				}
			}
		});
	}
	
	private	void initCompanyNature(){
		// Same flow as initCompanyHangye, with a five-item list and the "nature" key for both the
		// prefill and the result.
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		textView.setText("经营性质设置");
		spinner=(Spinner) findViewById(R.id.liaison_spinner);
		String[] natures=new String[]{"生产加工","经商批发","招商代理","商业服务","其他"};
		ArrayAdapter<CharSequence> adapterHangye=new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, natures);
		adapterHangye.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapterHangye);
		spinner.setSelection(0);
		String nature=bundle.getString("nature");
		if(nature != null && !"".equals(nature)){
			int selectIndex=0;
			for(int i=0;i<natures.length;i++){
				if(natures[i].equals(nature)){
					selectIndex=i;
					break;
				}
			}
			spinner.setSelection(selectIndex);
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				try {
					spinnerContent=((Spinner)parent).getSelectedItem().toString();
				} catch (Exception e) {
					Log.e(tag, msg+"spinner.setOnItemSelectedListener",e);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(spinnerContent != null && !"".equals(spinnerContent)){
					Intent intent=new Intent();
					intent.putExtra("nature", spinnerContent);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
					overridePendingTransition(0,R.anim.slide_up_in);
				}else{
					handler.sendToastMessage("请选择正确信息");
				}
			}
		});
	}
	private void initCompanyAddress(){
		// On a new thread it sleeps 100 ms, assigns the address views there, and only then sends
		// SET_COMPANY_ADDRESS_VIEW. CustomHandler therefore calls setCompanyAddressView after the
		// fields it reads have been set.
		new Thread(new Runnable(){
			public void run(){
				SystemClock.sleep(100);
				initCompanyAddressView();
				handler.sendEmptyMessage(CustomHandler.SET_COMPANY_ADDRESS_VIEW);
			}
		}).start();
	}
	
	private void initCompanyAddressView(){
		// Only assigns fields; all text, adapters and listeners are set in setCompanyAddressView.
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		nameEditText=(EditText) findViewById(R.id.user_company_address);
		userCompanyProvinceSpinner=(Spinner) findViewById(R.id.user_company_province);
		userCompanyCitySpinner=(Spinner) findViewById(R.id.user_company_city);
	}
	
	private	void setCompanyAddressView(){
		// Prefills the street text, loads provinces from the server, selects the one named by the
		// "province" extra and wires the submit, which returns the address, province and city.
		textView.setText("公司地址设置");
		String	userCompanyAddress=bundle.getString("userCompanyAddress");
		String province=bundle.getString("province");
		if(userCompanyAddress != null){
			nameEditText.setText(userCompanyAddress);
		}
		try {
			// A failed request is logged and leaves provinceList as it was; an empty list then
			// shows the placeholder entry.
			getProvince();
		} catch (Exception e) {
			Log.e(tag, msg+"initCompanyAddress",e);
		}
		int selectIndex=0;
		String[] provinces;
		// With no provinces loaded a one-entry placeholder is shown.
		// AddressSpinnerSelectedListener checks the list size, so selecting the placeholder sets
		// no province name and submit keeps showing a toast.
		if(provinceList != null && provinceList.size() >0){
			provinces=new String[provinceList.size()];
			for(int i=0;i<provinceList.size();i++){
				provinces[i]=provinceList.get(i).get("name");
				// No break here, so the last match wins; with no match index 0 is selected.
				if(province != null && province.equals(provinces[i])){
					selectIndex=i;
				}
			}
		}else{
			provinces=new String[]{"暂无信息"};
		}
		ArrayAdapter<CharSequence> adapterProvince=new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, provinces);
		adapterProvince.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		userCompanyProvinceSpinner.setAdapter(adapterProvince);
		userCompanyProvinceSpinner.setSelection(selectIndex);
		// A province selection triggers the city loading; see AddressSpinnerSelectedListener.
		userCompanyProvinceSpinner.setOnItemSelectedListener(new AddressSpinnerSelectedListener());
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String userCompanyAddress="";
				if(nameEditText.getText() != null){
					userCompanyAddress=nameEditText.getText().toString().trim();
				}
				// The street text may be empty; only the province and city names must be
				// non-blank.
				if(provinceName!=null && !"".equals(provinceName.trim()) && cityName!=null && !"".equals(cityName.trim())){
					Intent intent=new Intent();
					intent.putExtra("userCompanyAddress", userCompanyAddress);
					intent.putExtra("province", provinceName);
					intent.putExtra("city", cityName);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
					overridePendingTransition(0,R.anim.slide_up_in);
				}else{
					handler.sendToastMessage("请选择正确信息");
				}
			}
		});
	}
	
	private void initCitySpinner(String parentId){
		// Replaces cityList with the children of parentId fetched from the server. It then
		// preselects the city named by the "city" extra (last match, else index 0) and rebuilds
		// the city adapter. This runs on every province change.
		try {
			cityList=getOtherDivision(parentId);
		} catch (Exception e) {
			Log.e(tag, msg+"initCitySpinner",e);
		}
		String city=bundle.getString("city");
		int selectIndex=0;
		String[] citys;
		if(cityList != null && cityList.size() >0){
			citys=new String[cityList.size()];
			for(int i=0;i<cityList.size();i++){
				citys[i]=cityList.get(i).get("name");
				if(city != null && city.equals(citys[i])){
					selectIndex=i;
				}
			}
		}else{
			// The placeholder entry is skipped by the listener's size check, so cityName is not
			// set from it.
			citys=new String[]{"暂无信息"};
		}
		ArrayAdapter<CharSequence> adapterProvince=new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, citys);
		adapterProvince.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		userCompanyCitySpinner.setAdapter(adapterProvince);
		userCompanyCitySpinner.setSelection(selectIndex);
		userCompanyCitySpinner.setOnItemSelectedListener(new AddressSpinnerSelectedListener());
	}
	
	
	private	void getProvince() throws Exception {
		// Posts to the "divisionParent" path and appends one id/name/level map per JSON array
		// element to provinceList; a null or empty reply adds nothing. It appends rather than
		// replaces, and is called only from setCompanyAddressView.
		String path="divisionParent";
		String[] params={""};
		String[] paramValues={""};
		String result =ConnectUtil.getDataFromServerByPost(path, params, paramValues);
		if(result != null && !"".equals(result)){
			JSONArray ja=new JSONArray(result);
			JSONObject jo;
			for (int i=0;i<ja.length();i++){
				// getString throws if any of the three keys is missing. That ends the loop and
				// reaches the caller's catch, while the maps already added stay in the list.
				jo=ja.getJSONObject(i);
				Map<String,String> map=new HashMap<String,String>();
				map.put("id",jo.getString("id"));
				map.put("name", jo.getString("name"));
				map.put("level", jo.getString("level"));
				provinceList.add(map);
			}
		}
	}
	
	private	List<Map<String,String>> getOtherDivision(String parentId) throws Exception{
		// Same parsing as getProvince, for the "divisionChildren" path with parentId, but into a
		// new list that is returned. An empty reply makes the JSONArray constructor throw, and
		// initCitySpinner catches and logs that.
		List<Map<String,String>> division=new ArrayList<Map<String,String>>();
		String path="divisionChildren";
		String[] params={"parentId"};
		String[] paramValues={parentId};
		String result =ConnectUtil.getDataFromServerByPost(path, params, paramValues);
		JSONArray ja=new JSONArray(result);
		JSONObject jo;
		for (int i=0;i<ja.length();i++){
			jo=ja.getJSONObject(i);
			Map<String,String> map=new HashMap<String,String>();
			map.put("id",jo.getString("id"));
			map.put("name", jo.getString("name"));
			map.put("level", jo.getString("level"));
			division.add(map);
		}
		return division;
	}
	
	private void initCardTel(){
		// Same flow as initBaseName, with the "tel" key.
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		textView.setText("电话设置");
		String tel=bundle.getString("tel");
		nameEditText=(EditText) findViewById(R.id.liaison_edit_text);
		if(tel != null){
			nameEditText.setText(tel);
		}
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String tel="";
				if(nameEditText.getText() != null){
					tel=nameEditText.getText().toString().trim();
				}
				if(!"".equals(tel) && !"邻商客服".equals(tel)){
					Intent intent=new Intent();
					intent.putExtra("tel", tel);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
					overridePendingTransition(0,R.anim.slide_up_in);
				}else{
					handler.sendToastMessage("请输入正确信息");
				}
			}
		});
	}
	
	private void initCardFax(){
		// Same flow as initBaseName, with the "fax" key.
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		textView.setText("传真设置");
		String fax=bundle.getString("fax");
		nameEditText=(EditText) findViewById(R.id.liaison_edit_text);
		if(fax != null){
			nameEditText.setText(fax);
		}
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String fax="";
				if(nameEditText.getText() != null){
					fax=nameEditText.getText().toString().trim();
				}
				if(!"".equals(fax) && !"邻商客服".equals(fax)){
					Intent intent=new Intent();
					intent.putExtra("fax", fax);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
					overridePendingTransition(0,R.anim.slide_up_in);
				}else{
					handler.sendToastMessage("请输入正确信息");
				}
			}
		});
	}
	
	private void initCardMobile(){
		// Same flow as initBaseName, with the "mobile" key.
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		textView.setText("手机设置");
		String	mobile=bundle.getString("mobile");
		nameEditText=(EditText) findViewById(R.id.liaison_edit_text);
		if(mobile != null){
			nameEditText.setText(mobile);
		}
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String mobile="";
				if(nameEditText.getText() != null){
					mobile=nameEditText.getText().toString().trim();
				}
				if(!"".equals(mobile) && !"邻商客服".equals(mobile)){
					Intent intent=new Intent();
					intent.putExtra("mobile", mobile);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
					overridePendingTransition(0,R.anim.slide_up_in);
				}else{
					handler.sendToastMessage("请输入正确信息");
				}
			}
		});
	}
	
	private void initCardEmail(){
		// Same flow as initBaseName, with the "email" key.
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		textView.setText("邮箱设置");
		String email=bundle.getString("email");
		nameEditText=(EditText) findViewById(R.id.liaison_edit_text);
		if(email != null){
			nameEditText.setText(email);
		}
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String email="";
				if(nameEditText.getText() != null){
					email=nameEditText.getText().toString().trim();
				}
				if(!"".equals(email) && !"邻商客服".equals(email)){
					Intent intent=new Intent();
					intent.putExtra("email", email);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
					overridePendingTransition(0,R.anim.slide_up_in);
				}else{
					handler.sendToastMessage("请输入正确信息");
				}
			}
		});
	}
	
	private void initCardQq(){
		// Same flow as initBaseName, with the "qq" key.
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		textView.setText("QQ设置");
		String qq=bundle.getString("qq");
		nameEditText=(EditText) findViewById(R.id.liaison_edit_text);
		if(qq != null){
			nameEditText.setText(qq);
		}
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String qq="";
				if(nameEditText.getText() != null){
					qq=nameEditText.getText().toString().trim();
				}
				if(!"".equals(qq) && !"邻商客服".equals(qq)){
					Intent intent=new Intent();
					intent.putExtra("qq", qq);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
					overridePendingTransition(0,R.anim.slide_up_in);
				}else{
					handler.sendToastMessage("请输入正确信息");
				}
			}
		});
	}
	
	private void initCardMsn(){
		// Same flow as initBaseName, with the "msn" key.
		textView=(TextView) findViewById(R.id.liaison_popup_text_view);
		textView.setText("MSN设置");
		String msn=bundle.getString("msn");
		nameEditText=(EditText) findViewById(R.id.liaison_edit_text);
		if(msn != null){
			nameEditText.setText(msn);
		}
		initSubmit(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String msn="";
				if(nameEditText.getText() != null){
					msn=nameEditText.getText().toString().trim();
				}
				if(!"".equals(msn) && !"邻商客服".equals(msn)){
					Intent intent=new Intent();
					intent.putExtra("msn", msn);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
					overridePendingTransition(0,R.anim.slide_up_in);
				}else{
					handler.sendToastMessage("请输入正确信息");
				}
			}
		});
	}
	
	private void initBrowsingCard(){
		// The title and body come from the "tiltle" and "content" extras, and each view keeps its
		// layout text when its extra is absent.
		String tiltle=bundle.getString("tiltle");
		String content=bundle.getString("content");
		TextView tiltleTextView=(TextView) findViewById(R.id.liaison_popup_text_view);
		if(tiltle != null){
			tiltleTextView.setText(tiltle);	
		}
		TextView contentTextView=(TextView) findViewById(R.id.liaison_text_view);
		if(content != null){
			contentTextView.setText(content);
		}
		
		// The save-button id serves as a close button that returns RESULT_CANCELED, so no data
		// goes back.
		Button backButton=(Button) findViewById(R.id.liaison_save_button);
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
				overridePendingTransition(0,R.anim.slide_up_in);
			}
		});
	}
	
	
	
	/**----------------------------方法类-----------------------------**/
	private void initSubmit(View.OnClickListener clickListener){
		// Gives the save button the caller's listener and the back button a cancel-and-close
		// action. Every editing init method goes through here, so their layouts need both button
		// ids.
		Button saveButton=(Button) findViewById(R.id.liaison_save_button);
		saveButton.setOnClickListener(clickListener);
		
		Button backButton=(Button) findViewById(R.id.liaison_back_button);
		backButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
				overridePendingTransition(0,R.anim.slide_up_in);
			}
		});
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key cancels with the same exit animation and returns true, so the
		// default back handling does not also run.
		if (keyCode== KeyEvent.KEYCODE_BACK)
		{
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
			overridePendingTransition(0,R.anim.slide_up_in);
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	
	/**-------------------------自定义部分-----------------------------**/
	private class CustomHandler extends BaseHandler{
		/**
		 * Message code that makes the handler run setCompanyAddressView.
		 */
		public static final int SET_COMPANY_ADDRESS_VIEW=1;
		
		public CustomHandler(Activity activity){
			super(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// BaseHandler's handling runs first, then this class handles its own message code.
			super.handleMessage(msg);
			switch(msg.what){
			case SET_COMPANY_ADDRESS_VIEW:
				setCompanyAddressView();
				break;
			}
		}
	}
	
	/**
	 * Shared by both job spinners, which are told apart by view id. Positions index
	 * jobCategoryList and jobList directly, because the adapters were built from arrays at the
	 * same indexes.
	 */
	private class ItemSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
			switch (parent.getId()) {
			case R.id.user_card_category:
				jobCategoryIdStr=jobCategoryList.get(position).get("id");
				jobLevel=jobCategoryList.get(position).get("name");
				// Loads the jobs of the newly chosen category into jobList and jobStr before the
				// job spinner is rebuilt from them.
				getJobData(jobCategoryIdStr);
				// Passes the current job name, so the rebuilt spinner keeps it selected when the
				// new category has a job with the same name; otherwise index 0 is selected.
				initJobSpinner(jobCategory);
				break;
			case R.id.user_card_job:
				// The job id and name chosen here are the values the save button returns.
				jobIdStr=jobList.get(position).get("id");
				jobCategory=jobList.get(position).get("name");
				break;
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
	
	/**
	 * Province positions index provinceList and city positions index cityList. The size checks
	 * skip the placeholder entry shown when a list is empty.
	 */
	private class AddressSpinnerSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
			switch (parent.getId()) {
			case R.id.user_company_province:
				if(provinceList!=null&& provinceList.size()>0){
					provinceName=provinceList.get(position).get("name");
					String parentId=provinceList.get(position).get("id");
					// Each province change fetches that province's cities from the server and
					// rebuilds the city spinner. cityName is set only when the city spinner
					// reports its own selection.
					initCitySpinner(parentId);
				}
				break;
			case R.id.user_company_city:
				if(cityList!=null&& cityList.size()>0){
					cityName=cityList.get(position).get("name");
				}
				break;
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
