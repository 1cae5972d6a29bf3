/*
 * Base for dialogs configured by a Builder, which supplies the theme passed to Dialog, the content
 * layout, the cancelable flag, a title, button texts and listeners, a window animation and a width
 * dimension. The constructor resolves the width once. onCreate applies optional window setup, sets
 * the layout and the cancelable flag, then calls initViews before initData, and each window focus
 * change applies the width again. Subclasses fill views through id-based helpers that ignore ids
 * absent from the layout, and every short Builder alias forwards to one of a smaller set of
 * setters.
 */
package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.util.Checks;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;

/**
 * Base dialog configured through its {@link Builder}.
 */
public abstract class AbsDialog extends Dialog {

    /**
     * Pixel width resolved from config.widthRes in the constructor; it stays 0 when the context is
     * not alive or widthRes is not positive.
     */
    private int dialogWidth;
    protected Builder config;

    /**
     * The theme has to come from the builder here because it goes to the Dialog constructor; the
     * width dimension is read only when the context is alive, otherwise only a debug line is
     * logged.
     */
    public AbsDialog(Context context, Builder builder) {
        super(context, builder.themeRes);
        config = builder;
        if (!Checks.isContextAlive(context)) {
            Support.log.d("Activity used to create dialog is invalid");
        } else {
            if (config.widthRes > 0) {
                dialogWidth = getContext().getResources().getDimensionPixelOffset(config.widthRes);
            }
        }
    }

    @Override
    public void dismiss() {
        // Any exception thrown by Dialog.dismiss is caught and discarded, so callers never see it.
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    /**
     * The view is made VISIBLE before its text is set, so a view hidden in the layout appears once
     * it gets text; an id not in the layout is ignored.
     */
    protected final void setTextRes(int id, int textRes) {
        TextView view = findViewById(id);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setText(textRes);
        }
    }

    protected void setClickListener(int id, View.OnClickListener click) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(click);
        }
    }

    /**
     * The layout id comes from Builder.messageRes, which setMessage(int) and its aliases
     * setLayout, setContentLayout and layout all write; override to supply a fixed layout.
     */
    protected int contentLayout() {
        return config.messageRes;
    }

    protected final void setText(int id, CharSequence text) {
        TextView view = findViewById(id);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    /**
     * GONE takes the view out of the layout, while setViewHidden uses INVISIBLE, which keeps its
     * space.
     */
    protected final void setViewVisible(int id, boolean show) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only a stub found under this id is inflated; a missing id does nothing.
     */
    protected final void inflateStub(int id) {
        ViewStub viewStub = findViewById(id);
        if (viewStub != null) {
            viewStub.inflate();
        }
    }

    protected final void setViewHidden(int id, boolean show) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window setup runs before setContentView, while no content has been set on the window
        // yet.
        if (Support.getOptions().showLoading) {
            WindowSetup.applyToDialog(this);
        }
        setContentView(contentLayout());

        // The cancelable flag, false by default, is applied before the subclass hooks; initViews
        // runs before initData so data can be bound to views already looked up.
        setCancelable(config.cancelable);
        initViews();
        initData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The width is applied again on every focus change, which includes the first time the
        // window gains focus after show.
        applyWidth();
    }

    /**
     * Only a positive widthRes changes the window, and then the pixel value in dialogWidth
     * replaces the window's layout width; for example, the default m4399_dialog_width_normal
     * dimension, resolved in the constructor, becomes attribute.width.
     */
    protected final void applyWidth() {
        if (config.widthRes > 0) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams attribute = window.getAttributes();
                attribute.width = dialogWidth;
                window.setAttributes(attribute);
            }
        }
    }

    /**
     * Override to init the data for the dialog.
     */
    protected abstract void initData();

    /* ========= Base dialog regular API ========= */

    /**
     * Shows the Builder's title, text or resource, in m4399_id_tv_dialog_title.
     */
    protected final void applyBuilderTitle() {
        // A non-empty text title wins over titleRes; with neither set, the title view is left as
        // the layout defines it.
        if (!android.text.TextUtils.isEmpty(config.title)) {
            setTitle(config.title);
        } else if (config.titleRes != 0) {
            setTitle(config.titleRes);
        }
    }

    @Override
    public final void setTitle(int titleRes) {
        // Both setTitle overloads write into the same title view through the helpers that make it
        // visible, instead of using the platform dialog title.
        setTextRes(ResUtils.getIdRes("m4399_id_tv_dialog_title"), titleRes);
    }

    @Override
    public final void setTitle(CharSequence title) {
        setText(ResUtils.getIdRes("m4399_id_tv_dialog_title"), title);
    }

    @Override
    public void show() {
        try {
            Window window = getWindow();
            if (window != null) {
                // An explicit windowAnimRes is used first; only when none was set and widthRes is
                // -1 does the toastLength value from Support options become the animation.
                if (config.windowAnimRes != -1) {
                    window.setWindowAnimations(config.windowAnimRes);
                } else if (config.widthRes == -1) {
                    window.setWindowAnimations(Support.getOptions().toastLength);
                }
            }

            // Any Throwable from setting the animation or from showing is caught and printed, so
            // show never throws to the caller.
            super.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static class Builder {

        CharSequence title;
        int titleRes;
        int messageRes;
        CharSequence message;
        CharSequence positiveText;
        int positiveRes;
        DialogInterface.OnClickListener positiveListener;
        CharSequence negativeText;
        int negativeRes;
        DialogInterface.OnClickListener negativeListener;
        /**
         * Defaults: not cancelable, the base dialog style, no explicit animation (-1) and the
         * normal width dimension, each resource id resolved through ResUtils when the builder is
         * created.
         */
        boolean cancelable = false;
        int themeRes = ResUtils.getStyleId("m4399.Theme.Dialog.Base");
        int windowAnimRes = -1;
        int widthRes = ResUtils.getDimenId("m4399_dialog_width_normal");

        public Builder setCancelable2(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setMessage(int messageId) {
            this.messageRes = messageId;
            return this;
        }

        /**
         * The text shown by the alert-style AppDialog.
         */
        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * All the layout aliases write messageRes, the same field setMessage(int) writes, so the
         * last of these calls decides the layout.
         */
        public Builder setLayout(int layoutId) { return setMessage(layoutId); }

        public Builder setContentLayout(int layoutId) { return setMessage(layoutId); }

        public Builder layout(int layoutId) { return setMessage(layoutId); }

        public Builder setCancelable(boolean cancelable) { return setCancelable2(cancelable); }

        public Builder cancelable(boolean cancelable) { return setCancelable2(cancelable); }

        public Builder setTitle(int title) { return setTitle3(title); }

        public Builder setTitleRes(int title) { return setTitle3(title); }

        public Builder setTitle(CharSequence title) { return setTitle2(title); }

        public Builder theme(int theme) { return setTheme(theme); }

        public Builder setNegativeButtonText(CharSequence text, DialogInterface.OnClickListener l) { return setNegativeButton(text, l); }

        public Builder setLeftButton(CharSequence text, DialogInterface.OnClickListener l) { return setNegativeButton(text, l); }

        public Builder setRightButton(CharSequence text, DialogInterface.OnClickListener l) { return setPositiveButton(text, l); }

        public Builder setSingleButtonRes(int textId, DialogInterface.OnClickListener l) { return setPositiveButton(textId, l); }

        public Builder width(int widthDimenRes) { return setWidth(widthDimenRes); }

        public Builder animation(int windowAnimations) { return setWindowAnimations(windowAnimations); }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.positiveRes = textId;
            this.positiveListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence positive, DialogInterface.OnClickListener listener) {
            this.positiveText = positive;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeId, DialogInterface.OnClickListener listener) {
            this.negativeRes = negativeId;
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public Builder setTheme(int theme) {
            this.themeRes = theme;
            return this;
        }

        public Builder setTitle3(int title) {
            this.titleRes = title;
            return this;
        }

        public Builder setTitle2(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setWindowAnimations(int windowAnimations) {
            this.windowAnimRes = windowAnimations;
            return this;
        }

        public Builder setWidth(int widthDimenRes) {
            this.widthRes = widthDimenRes;
            return this;
        }
    }
}
