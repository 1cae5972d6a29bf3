/*
 * Abstract type that declares nothing beyond what it inherits from BaseDialogStub.
 */
package cn.m4399.operate;

public abstract class OperateModule extends BaseDialogStub {
}
