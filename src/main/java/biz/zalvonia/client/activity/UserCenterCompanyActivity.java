/*
 * Reuses the profile flow for company details with its own layout and five bound views. It also
 * empties showCard, so only those views are filled.
 */
package biz.zalvonia.client.activity;

/**
 * 用户中心：公司信息（公司名称、主营业务、公司地址、所属行业、经营性质）
 */
public class UserCenterCompanyActivity extends UserCenterBaseActivity {

	@Override
	protected int getLayout() {
		return R.layout.user_company_data;
	}

	@Override
	protected void initView() {
		bind(R.id.user_company_name, UserMaskActivity.MASK_REQUEST_CODE_COMPANY_NAME, "userCompanyName");
		bind(R.id.user_company_mainProduct, UserMaskActivity.MASK_REQUEST_CODE_COMPANY_MAIN, "userMainProduct");
		// One view carries three fields: they are shown space-joined, all three are passed to the
		// editor as extras, and every extra it returns is saved.
		bind(R.id.user_company_address, UserMaskActivity.MASK_REQUEST_CODE_COMPANY_ADDRESS, "province", "city", "userCompanyAddress");
		bind(R.id.user_card_hangye, UserMaskActivity.MASK_REQUEST_CODE_COMPANY_HANGYE, "hangye");
		bind(R.id.user_company_nature, UserMaskActivity.MASK_REQUEST_CODE_COMPANY_NATURE, "nature");
	}

	/**
	 * Empty so that showValues skips the username and gender views of the base layout.
	 */
	@Override
	protected void showCard() {
	}
}
