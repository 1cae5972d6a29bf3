package cn.m4399.operate.component;

import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Builder of full-screen web pages, HtmlFullScreenFragment unless another class is set.
 */
public class HtmlFullScreenFragmentBuilder extends HtmlFragment.FragmentBuilder {

    public static HtmlFragment.FragmentBuilder getInstance() {
        return new HtmlFullScreenFragmentBuilder().setFragmentClass(HtmlFullScreenFragment.class);
    }
}
