package cn.m4399.operate;

/**
 * Route of BaseDialogStub's table for control id 39; adds no members.
 */
class LoginDialogBase extends BaseDialogStub {
}
