package cn.m4399.operate;

import cn.m4399.operate.util.Support;

/**
 * Gate of the dialog route table, asked first by BaseDialogStub.create: ready once the SDK holds
 * its context, which the routes' network check reads.
 */
class DialogRouter {
    private static final DialogRouter instance = new DialogRouter();

    static DialogRouter getInstance() {
        return instance;
    }

    void ensureReady() {
        if (Support.getContext() == null) {
            throw new IllegalStateException("SDK not initialised");
        }
    }
}
