/*
 * Picks and caches the AccountBridge for the SIM's carrier and reports the outcome to a
 * ServiceResultListener. An unknown carrier clears the cache and a provider that cannot be created
 * leaves it as it is; both yield -10008 with the over-limit message. A provider whose token
 * matches the cached one is reused without logging in again; otherwise the new provider becomes
 * current and its login result decides whether it stays. Selection failures are also reported
 * under "select_p3rd".
 */
package cn.m4399.operate.account.carrier;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.m4399.operate.AccountBridge;
import cn.m4399.operate.AccountInfo;
import cn.m4399.operate.ReportErrorRequest;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Result;
import cn.m4399.operate.util.Support;

class LoginServiceChooser {

    /**
     * Set before the provider's login finishes and nulled if that login fails; AccountManager
     * reads it through getCurrentService.
     */
    private AccountBridge currentService;

    void chooseService(ClientConfig config, ServiceResultListener listener) {
        CarrierType mnc = CarrierType.currentCarrier();
        Logger2.logDebugFormatted("****** x.0 Init LoginImpl, %s ----> %s",
                currentService == null ? CarrierType.Other : currentService.getToken(), mnc.name());

        final Result result;
        if (mnc == CarrierType.Other) {
            currentService = null;

            String err = ResUtils.getString(ResUtils.getStringId("m4399_login_error_over_limit"));
            listener.onServiceResult(-10008L, err, null);
            // Report only when the mobile network is connected and a SIM operator is known.
            if (!isNetworkConnected() || TextUtils.isEmpty(CarrierType.getSimOperator())) {
                return;
            }
            // The listener has already been told, so this result only feeds the report at the end.
            result = new Result(-10008, false, err);
        } else {
            // The minor service type comes from whether the session reports a new phone number and
            // from the lowercase carrier name; the provider also gets the carrier's key, or
            // "unknown" when none is mapped.
            boolean newPhone = AccountManager.getInstance().getAccountInfo().isNewPhoneNo();
            String mnName = mnc.name().toLowerCase();
            String serviceType = config.resolveMinor(newPhone, mnName);
            Logger2.logDebugFormatted("****** use service serviceType: newPhoneNo-%s, mnName-%s, serviceType-%s",
                    newPhone, mnc.name(), serviceType);
            final AccountBridge service = mnc.createProvider(serviceType,
                    CarrierType.carrierKeys.getOrDefault(mnName, "unknown"));
            if (service == null) {
                String err = ResUtils.getString(ResUtils.getStringId("m4399_login_error_over_limit"));
                listener.onServiceResult(-10008L, err, null);

                result = new Result(-10008, false, err);
            } else if (currentService != null && currentService.getToken().equals(service.getToken())) {
                Logger2.logDebug("****** x.1 Use current LoginImpl ");
                listener.onServiceResult(0, "", currentService);
                return;
            } else {
                // Assigned before login, so getCurrentService returns it while the login is in
                // flight.
                currentService = service;
                currentService.login(config, new AccountInfo() {
                    @Override
                    public void onResult(long errorCode, String errorMsg) {
                        Logger2.logDebugFormatted("****** x.1 Init LoginImpl: %s, %s", errorCode, errorMsg);
                        Logger2.logErrorFormatted("====== x.1 Init LoginImpl: %s, %s", errorCode, errorMsg);
                        if (errorCode != 0) {
                            currentService = null;
                        }
                        listener.onServiceResult(errorCode, errorMsg,
                                errorCode == 0 ? currentService : null);
                    }
                });
                // The login outcome arrives asynchronously and is not reported as a selection
                // error.
                return;
            }
        }
        reportSelection(result);
    }

    private void reportSelection(Result result) {
        new ReportErrorRequest().putResult(result).setSubject("select_p3rd").report();
    }

    /**
     * Looks only at the mobile data network, so a Wi-Fi connection alone counts as not connected.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) Support.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    AccountBridge getCurrentService() {
        return currentService;
    }

    interface ServiceResultListener {
        void onServiceResult(long errorCode, String errorMsg, AccountBridge accountBridge);
    }
}
