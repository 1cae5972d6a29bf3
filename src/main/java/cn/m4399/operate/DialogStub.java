/*
 * Declares a package-private dialog stub that adds nothing to BaseDialogStub.
 */
package cn.m4399.operate;

class DialogStub extends BaseDialogStub {
}
