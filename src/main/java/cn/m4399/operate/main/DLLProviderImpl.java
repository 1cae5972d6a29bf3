package cn.m4399.operate.main;

import cn.m4399.operate.dll.DllProvider;

/**
 * What the host provides to a loaded plugin (DllImpl.setProvider).
 */
public class DLLProviderImpl implements DllProvider {
}
