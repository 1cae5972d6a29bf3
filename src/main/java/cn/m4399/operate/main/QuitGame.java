package cn.m4399.operate.main;

/**
 * The host's own class that names the default implementation's package (DllDescriptor).
 */
public class QuitGame {
}
