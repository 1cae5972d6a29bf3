package cn.m4399.operate.support.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.util.ResUtils;

/**
 * The navigation (title) bar found in a view tree: back, title, close and a tools area. Views
 * the tree does not hold are skipped.
 */
public class NavigationBar {
    private final View root;

    public NavigationBar(View root) {
        this.root = root;
    }

    private View find(String name) {
        return root == null ? null : root.findViewById(ResUtils.getIdRes(name));
    }

    private NavigationBar onClick(String name, View.OnClickListener listener) {
        View view = find(name);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(listener);
        }
        return this;
    }

    public NavigationBar setTitle(String title) {
        TextView view = (TextView) find("m4399_nav_title");
        if (view != null) {
            view.setText(title);
        }
        return this;
    }

    public NavigationBar setTitle(int titleRes) {
        return setTitle(ResUtils.getString(titleRes));
    }

    public NavigationBar setOnBackClick(View.OnClickListener listener) {
        return onClick("m4399_nav_back", listener);
    }

    public NavigationBar setOnCloseClick(View.OnClickListener listener) {
        return onClick("m4399_nav_close", listener);
    }

    /**
     * Inflates the tools layout into the tools area; a click anywhere on it calls the listener.
     */
    public NavigationBar setTools(int layoutRes, View.OnClickListener listener) {
        View tools = inflateTools(layoutRes);
        if (tools != null) {
            tools.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * Inflates the tools layout into the tools area and binds each item's view by id.
     */
    public NavigationBar addTools(int layoutRes, ToolItem... items) {
        View tools = inflateTools(layoutRes);
        for (int i = 0; tools != null && i < items.length; i++) {
            View view = tools.findViewById(items[i].id);
            if (view != null) {
                view.setOnClickListener(items[i].listener);
            }
        }
        return this;
    }

    private View inflateTools(int layoutRes) {
        ViewGroup area = (ViewGroup) find("m4399_nav_tools");
        if (area == null) {
            return null;
        }
        area.removeAllViews();
        return LayoutInflater.from(area.getContext()).inflate(layoutRes, area, true);
    }

    public static class ToolItem {
        final int id;
        final View.OnClickListener listener;

        public ToolItem(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    /**
     * A bar with no views, for pages shown without navigation.
     */
    public static class Empty extends NavigationBar {
        public Empty(Context context) {
            super(new View(context));
        }
    }
}
