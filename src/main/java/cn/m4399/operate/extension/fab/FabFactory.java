package cn.m4399.operate.extension.fab;

import android.app.Activity;

class FabFactory {

    static FabLauncher create(Activity activity) {
        return new FabLauncher(activity);
    }

    interface FabRefreshListener {
        void onRefresh();
    }


    interface FabActionListener {
        void onAction();
    }

    /**
     * Only title, content, reportType, showLink and cancelable come from the builder.
     * buttonLabels, alpha and the anchors keep Java defaults (null and 0) unless set directly.
     */
    static class FabConfig {
        final String title, content, reportType;
        final boolean showLink, cancelable;
        String[] buttonLabels;
        float alpha, anchorX, anchorY;

        FabConfig(FabFactory.FabDialogBuilder builder) {
            this.title = builder.title;
            this.content = builder.content;
            this.showLink = builder.showLink;
            this.cancelable = builder.cancelable;
            this.reportType = builder.reportType;
        }
    }

    static class FabLauncher {
        final Activity activity;
        /**
         * Both fields default to 0 when not set; createFab passes -1 as the style when no style
         * option is set.
         */
        int position = 0, style = 0;

        FabLauncher(Activity activity) {
            this.activity = activity;
        }

        FabFactory.FabLauncher setStyle(int style) {
            this.style = style;
            return this;
        }

        FabFactory.FabLauncher setPosition(int position) {
            this.position = position;
            return this;
        }
    }

    static class FabDialogBuilder {
        /**
         * Unset text fields stay "" rather than null, and showLink and cancelable default to
         * false.
         */
        String title = "", content = "", reportType = "";
        boolean showLink = false, cancelable = false;

        FabConfig build() {
            return new FabConfig(this);
        }

        FabFactory.FabDialogBuilder setContent(String content) {
            this.content = content;
            return this;
        }

        FabFactory.FabDialogBuilder setShowLink(boolean showLink) {
            this.showLink = showLink;
            return this;
        }

        FabFactory.FabDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        FabFactory.FabDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        FabFactory.FabDialogBuilder setReportType(String type) {
            this.reportType = type;
            return this;
        }
    }
}
