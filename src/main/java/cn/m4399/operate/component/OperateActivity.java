package cn.m4399.operate.component;

import cn.m4399.operate.support.app.AbsActivity;

/**
 * The SDK's host activity for the fragments started through AbsActivity's builder.
 */
public class OperateActivity extends AbsActivity {
}
