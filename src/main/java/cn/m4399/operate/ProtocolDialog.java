/*
 * Shows a two-button dialog with the game protocol's title and message and reports the user's
 * choice through a ResultCallback<Void>. Confirm dismisses the dialog, requests agreement for the
 * protocol version in the SDK config, then answers Result.SUCCESS; cancel dismisses it and answers
 * Result.FAILURE.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AppDialog;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.ResultCallback;

/**
 * Asks the user to accept the game's protocol: confirm sends the agreement (GameProtocol) and
 * answers success, cancel failure.
 */
public class ProtocolDialog {
    public static void show(Activity activity, final ResultCallback<Void> callback) {
        new AppDialog(activity, new AbsDialog.Builder()
                .setTitle3(ResUtils.getStringId("m4399_ope_game_protocol_title"))
                .setPositiveButton(ResUtils.getStringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The agreement request is started before the callback runs, so the caller
                        // hears success only after the request for this protocol version has been
                        // issued.
                        GameProtocol.requestAgreement(SdkProvider.getInstance().getConfig().sdkConfig.protocolVersion);
                        callback.onResult(Result.SUCCESS);
                    }
                })
                .setNegativeButton(ResUtils.getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel sends no agreement request; the caller only gets the failure.
                        dialog.dismiss();
                        callback.onResult(Result.FAILURE);
                    }
                }), ResUtils.getStringId("m4399_ope_game_protocol_message")).show();
    }
}
