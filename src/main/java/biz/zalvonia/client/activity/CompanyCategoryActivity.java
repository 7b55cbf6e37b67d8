package biz.zalvonia.client.activity;

import biz.zalvonia.client.common.BaseActivity;

/**
 * 企业分类列表（企业标签首页）
 */
public class CompanyCategoryActivity extends BaseActivity {
}
