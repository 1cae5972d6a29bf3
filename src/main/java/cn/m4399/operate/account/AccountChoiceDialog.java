/*
 * Shows the accounts offered by quick login as a list in a themed dialog, each row with an avatar,
 * a name and a login button. Tapping a row's button calls select() on that Item and dismisses the
 * dialog. The close button cancels instead, which fires any cancel listener the caller set;
 * dismiss does not fire it. The constructor stores the title and list, and onCreate reads them
 * when it builds the views.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.Item;
import cn.m4399.operate.adapter.ItemAdapter;
import cn.m4399.operate.adapter.ViewHolder;
import cn.m4399.operate.support.network.ImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.util.ResUtils;

import java.util.List;

/**
 * 显示用户列表，让用户选择某个账号，以便登录。
 */
class AccountChoiceDialog extends AlertDialog {

    /**
     * Serves as the adapter's data and is indexed by row position in the login button handler, so
     * list positions match row positions.
     */
    private final List<Item> accounts;
    private final String title;

    public AccountChoiceDialog(Context context, String title, List<Item> accounts) {
        super(context, ResUtils.getStyleId("m4399.Theme.Dialog.Base"));
        this.title = title;
        this.accounts = accounts;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ResUtils.getLayoutId("m4399_ope_quick_auth"));

        // 标题
        ((TextView) findViewById(ResUtils.getIdRes("m4399_ope_id_tv_title"))).setText(title);
        // 提示文字
        ((TextView) findViewById(ResUtils.getIdRes("m4399_ope_id_tv_content"))).setText(
                ResUtils.getFormattedString(
                        ResUtils.getStringId("m4399_ope_account_quick_auth_choice_tip"),
                        accounts.size()));

        ListView listView = findViewById(ResUtils.getIdRes("m4399_ope_id_lv"));

        // 最底部间距不可滑动
        View footerView = new LinearLayout(getContext());
        // Converts 20 dp to pixels for the current screen. At density 2.0 that is 40 px of padding
        // in a footer row after the last account.
        footerView.setPadding(0, 0, 0,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getContext().getResources().getDisplayMetrics()));
        listView.addFooterView(footerView);

        listView.setAdapter(new ItemAdapter<Item>(listView, accounts,
                AccountItemHolder.class, ResUtils.getLayoutId("m4399_ope_quick_auth_item")) {

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                // super.getView creates or reuses the row through AccountItemHolder. The listener
                // is set again on every call because a recycled view would otherwise keep the
                // handler for its earlier position.
                View view = super.getView(position, convertView, parent);
                // 登录
                View btnLogin = view.findViewById(ResUtils.getIdRes("m4399_ope_id_tv_login"));
                btnLogin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View btn) {
                        //选择该账号。
                        accounts.get(position).select();
                        //关闭弹窗。
                        dismiss();
                    }
                });
                return view;
            }
        });

        // 设置监听
        findViewById(ResUtils.getIdRes("m4399_ope_id_iv_close")).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 关闭弹窗
                        cancel();
                    }
                });
    }

    /**
     * Holds one row's views, found once in initViews and filled for each position in bindData.
     */
    private static class AccountItemHolder extends ViewHolder<Item> {
        private NetworkImageView avatar;
        private TextView title;
        private TextView latestLabel;

        @Override
        protected void initViews(View convertView) {
            avatar = convertView.findViewById(ResUtils.getIdRes("m4399_ope_id_img_avatar"));
            title = convertView.findViewById(ResUtils.getIdRes("m4399_ope_id_tv_title"));
            latestLabel = convertView.findViewById(ResUtils.getIdRes("m4399_ope_id_tv_latest_label"));
        }

        @Override
        protected void bindData(int position, Item item) {
            // Loads the avatar with a referer header. The default drawable shows while the image
            // loads and also if loading fails.
            ImageLoader.createLoader(3)
                    .withUrl(item.getAvatarUrl())
                    .withHeader("referer", "sdk-client")
                    .withDefaultImage(ResUtils.getDrawableId("m4399_ope_avatar_default"))
                    .withErrorImage(ResUtils.getDrawableId("m4399_ope_avatar_default"))
                    .withFilters(new ImageLoader.DrawableFilter() {
                        @Override
                        public Drawable apply(BitmapDrawable value) {
                            Bitmap bmp = value.getBitmap();
                            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(
                                    ResUtils.getResources(), bmp);
                            // A radius equal to the whole width is more than half of each side of
                            // a square image. A 100 px bitmap gets radius 100 against a 50 px
                            // half-side, so the avatar is drawn as a circle.
                            dr.setCornerRadius(bmp.getWidth());
                            dr.setAntiAlias(true);
                            dr.setDither(true);
                            return dr;
                        }
                    })
                    .displayInto(avatar);
            title.setText(item.getName());
            // Only the first row gets the latest label. INVISIBLE rather than GONE keeps the same
            // layout for every row.
            latestLabel.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
