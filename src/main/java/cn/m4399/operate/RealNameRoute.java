package cn.m4399.operate;

/**
 * Route of BaseDialogStub's table for control id 54; adds no members.
 */
class RealNameRoute extends BaseDialogStub {
}
