package cn.m4399.operate.extension.fab;

/**
 * The launcher of the latest ball; its position picks the preset dock when none was saved.
 */
class DockPresets {
    static FabFactory.FabLauncher config = new FabFactory.FabLauncher(null);
}
