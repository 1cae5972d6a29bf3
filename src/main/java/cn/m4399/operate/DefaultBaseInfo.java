package cn.m4399.operate;

/**
 * Route of BaseDialogStub's table for control id 77; adds no members.
 */
class DefaultBaseInfo extends BaseDialogStub {
}
