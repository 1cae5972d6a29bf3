package cn.m4399.operate;

/**
 * Values handed along an Interceptor chain with a request; RetryAndRedirectInterceptor only passes
 * them on.
 */
public class Extras {
}
