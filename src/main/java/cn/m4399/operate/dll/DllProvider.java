package cn.m4399.operate.dll;

/**
 * Marker interface with no members. DllLoader attaches a DLLProviderImpl through
 * DllImpl.setProvider.
 */
public interface DllProvider {
}
