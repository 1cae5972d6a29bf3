package cn.m4399.operate;

/**
 * What a BaseDialogStub route is asked to do; the routes only hand it to performTask.
 */
public class RouteRequest {
}
