package cn.m4399.operate.api;

/**
 * The operate API that a plugin's implementation class provides; DllImpl hands it out.
 */
public interface OperateApi {
}
