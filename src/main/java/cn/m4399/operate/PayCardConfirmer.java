/*
 * Base for card payment views that ask the user to confirm once before paying. The first pay call
 * shows a warning dialog. Choosing continue sets confirmed and runs onConfirmed with an order that
 * carries the card text typed by the user, and later pay calls skip the dialog. initViews must run
 * before pay, because findInput reads the input field that it binds.
 */
package cn.m4399.operate;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.ResultCallback;

public abstract class PayCardConfirmer extends AbsPayView implements PayChannel.Delegate {

    /**
     * Stays true for the life of the view, so the warning shows only until the user continues
     * once.
     */
    private boolean confirmed;
    private EditText input;

    /**
     * Writes the input text into the order from getOrder, not into the order passed to pay.
     */
    private PayOrder findInput() {
        PayOrder order = getOrder();
        order.cardInfo = input.getText().toString();
        return order;
    }

    @Override
    public void pay(final AbsActivity context, PayOrder order,
                    final ResultCallback<PayStatus> callback) {
        if (confirmed) {
            onConfirmed(context, findInput(), callback);
        } else {
            AppDialog dialog = new AppDialog(
                    context,
                    new AbsDialog.Builder()
                            .setTitle3(ResUtils.getStringId("m4399_ope_warning"))
                            .setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                            .setPositiveButton(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(ResUtils.getStringId("m4399_action_goon"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Set before dismissing so that a repeated pay call goes
                                    // straight to onConfirmed.
                                    confirmed = true;
                                    dialogInterface.dismiss();
                                    onConfirmed(context, findInput(), callback);
                                }
                            }),
                    ResUtils.getStringId("m4399_ope_pay_card_confirm_message")
            );
            dialog.show();
        }
    }

    @Override
    protected void initViews(View decor) {
        PayOrder order = getOrder();
        TextView commodity = (TextView) decor.findViewById(ResUtils.getIdRes("m4399_ope_pay_order_commodity"));
        // With no order the commodity text stays as laid out; onViewCreated then asks PayManager
        // to check the broken state.
        if (order != null) {
            commodity.setText(order.commodity);
        }
        input = (EditText) decor.findViewById(ResUtils.getIdRes("m4399_ope_pay_card_input"));
    }

    @Override
    public void onViewCreated(AbsActivity context, View decor,
                              boolean fullscreen, boolean hPad,
                              ExtraMarker extraMarker,
                              ThemeMarker themeMarker) {
        bindView(context, decor);
        // bindView runs first; a missing order triggers PayManager's broken-state check for this
        // activity.
        if (getOrder() == null) {
            PayManager.getInstance().checkBrokenState(context);
        }
    }

    /**
     * Subclasses carry out the payment using the order that holds the card text and report a
     * PayStatus through callback.
     */
    protected abstract void onConfirmed(AbsActivity context, PayOrder order,
                                        ResultCallback<PayStatus> callback);
}
