/*
 * Reuses the profile flow for contact details: it swaps in its own layout, binds six single-field
 * views to their request codes, and empties showCard so that only the bound views are filled.
 */
package biz.zalvonia.client.activity;

/**
 * 用户中心：联系方式（电话、传真、手机、邮箱、QQ、MSN）
 */
public class UserCenterCardActivity extends UserCenterBaseActivity {

	@Override
	protected int getLayout() {
		return R.layout.user_card_data;
	}

	@Override
	protected void initView() {
		bind(R.id.user_card_tel, UserMaskActivity.MASK_REQUEST_CODE_USER_TEL, "tel");
		bind(R.id.user_card_fax, UserMaskActivity.MASK_REQUEST_CODE_USER_FAX, "fax");
		bind(R.id.user_card_moblie, UserMaskActivity.MASK_REQUEST_CODE_USER_MOBILE, "mobile");
		bind(R.id.user_card_email, UserMaskActivity.MASK_REQUEST_CODE_USER_EMAIL, "email");
		bind(R.id.user_card_qq, UserMaskActivity.MASK_REQUEST_CODE_USER_QQ, "qq");
		bind(R.id.user_card_msn, UserMaskActivity.MASK_REQUEST_CODE_USER_MSN, "msn");
	}

	/**
	 * Empty so that showValues does not touch the username and gender views of the base layout.
	 */
	@Override
	protected void showCard() {
	}
}
