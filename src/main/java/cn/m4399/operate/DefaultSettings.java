/*
 * Adds nothing to OperateModule; all of its behaviour is inherited.
 */
package cn.m4399.operate;

class DefaultSettings extends OperateModule {
}
