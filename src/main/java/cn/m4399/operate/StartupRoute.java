package cn.m4399.operate;

/**
 * Route of BaseDialogStub's table for control id 0; adds no members.
 */
class StartupRoute extends BaseDialogStub {
}
