package cn.m4399.operate;

/**
 * What a ConsentLauncher.ConsentResultHandler is handed.
 */
public class ConsentResult {
}
