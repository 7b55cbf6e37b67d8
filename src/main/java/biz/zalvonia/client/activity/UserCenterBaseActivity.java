package biz.zalvonia.client.activity;

import biz.zalvonia.client.common.BaseActivity;

public class UserCenterBaseActivity extends BaseActivity {
}
