/*
 * Sorts the device's SIM into one of four carrier kinds by its operator code. Each kind supplies a
 * logo, a title resource and an agreement URL. The enum also creates a login provider object from
 * a provider name. currentCarrier and getProviderKey test the same three groups of codes.
 * logLoginInfo depends on currentCarrier to pick the title it logs.
 */
package cn.m4399.operate.account.carrier;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.AccountBridge;
import cn.m4399.operate.CmccLoginProvider;
import cn.m4399.operate.CtProvider;
import cn.m4399.operate.account.onekey.unicom.CuLoginProvider;
import cn.m4399.operate.util.Logger2;
import cn.m4399.operate.util.ParamMap;
import cn.m4399.operate.util.ResUtils;
import cn.m4399.operate.util.Support;

public enum CarrierType {
    Mobile {
        @Override
        public int getLogoResId() {
            return ResUtils.getDrawableId("mobile_account_default_app_logo");
        }

        @Override
        public int getTitleResId() {
            return ResUtils.getStringId("m4399_login_sp_mobile");
        }

        @Override
        public String getAgreementUrl() {
            return AgreementUrls.cmccAgreementUrl;
        }
    },
    Unicom {
        @Override
        public int getLogoResId() {
            return ResUtils.getDrawableId("unicom_account_default_app_logo");
        }

        @Override
        public int getTitleResId() {
            return ResUtils.getStringId("m4399_login_sp_unicom");
        }

        @Override
        public String getAgreementUrl() {
            return AgreementUrls.unicomAgreementUrl;
        }
    },
    Telecom {
        @Override
        public int getLogoResId() {
            return ResUtils.getDrawableId("ct_account_default_app_logo");
        }

        @Override
        public int getTitleResId() {
            return ResUtils.getStringId("m4399_login_sp_telecom");
        }

        @Override
        public String getAgreementUrl() {
            return AgreementUrls.tianyiAgreementUrl;
        }
    },
    /**
     * Fallback for any code outside the three groups, including an empty one. Its logo is a
     * platform drawable. Its createProvider and getAgreementUrl yield no provider and no URL, so
     * callers must handle null and empty results.
     */
    Other {
        @Override
        public int getLogoResId() {
            return android.R.drawable.alert_dark_frame;
        }

        @Override
        public int getTitleResId() {
            return ResUtils.getStringId("m4399_login_sp_other");
        }

        @Override
        public AccountBridge createProvider(String provider, String secretKey) {
            return null;
        }

        @Override
        public String getAgreementUrl() {
            return "";
        }
    };

    /**
     * Maps a carrier name to a provider key. ClientConfig looks up a carrier name here to choose
     * the array it reads from its providers JSON. It also scans these values to match the major
     * half of each newerCheck entry.
     */
    public static final ParamMap<String, String> carrierKeys = new ParamMap<String, String>()
            .with("mobile", "")
            .with("unicom", "")
            .with("telecom", "tianyi");

    /**
     * Reads the operator code again on each call, so nothing is cached. A null or empty code
     * matches no group and falls through to Other.
     */
    public static CarrierType currentCarrier() {
        final String operator = getSimOperator();
        if ("46000".equals(operator) || "46002".equals(operator)
                || "46004".equals(operator) || "46007".equals(operator)) {
            return Mobile;
        }
        if ("46001".equals(operator) || "46006".equals(operator) || "46009".equals(operator)) {
            return Unicom;
        }
        if ("46003".equals(operator) || "46005".equals(operator) || "46011".equals(operator)) {
            return Telecom;
        }
        return Other;
    }

    /**
     * Uses the same code groups as currentCarrier but returns provider key strings. Any code
     * outside the groups gives "unknown".
     */
    public static String getProviderKey(String mno) {
        if ("46000".equals(mno) || "46002".equals(mno)
                || "46004".equals(mno) || "46007".equals(mno)) {
            return "";
        }
        if ("46001".equals(mno) || "46006".equals(mno) || "46009".equals(mno)) {
            return "unicom";
        }
        if ("46003".equals(mno) || "46005".equals(mno) || "46011".equals(mno)) {
            return "tianyi";
        }
        return "unknown";
    }

    /**
     * Formats the current carrier's title and the text of infoId into the m4399_login_3rd_info
     * template, as its first and second arguments.
     */
    public static void logLoginInfo(int infoId) {
        final String title = ResUtils.getString(currentCarrier().getTitleResId());
        final String info = ResUtils.getString(infoId);
        Logger2.logAlways(ResUtils.getFormattedString(ResUtils.getStringId("m4399_login_3rd_info"),
                title, info));
    }

    /**
     * Returns "" when the telephony service is unavailable. Otherwise it returns
     * TelephonyManager's MCC+MNC string, which can itself be empty when no SIM is ready.
     */
    public static String getSimOperator() {
        TelephonyManager tm = (TelephonyManager) Support.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return tm.getSimOperator();
        }
        return "";
    }

    public abstract int getLogoResId();

    public abstract int getTitleResId();

    /**
     * Picks the provider class from the first two letters of the name and passes the whole name
     * through unchanged. For example, "CuTelecom" builds a CuLoginProvider with "CuTelecom". A
     * name outside the nine cases returns null, and a null name throws NullPointerException from
     * the string switch.
     */
    public AccountBridge createProvider(String provider, String secretKey) {
        switch (provider) {
            case "CtMobile":
            case "CtUnicom":
            case "CtTelecom":
                return new CtProvider(provider, secretKey);
            case "CuMobile":
            case "CuUnicom":
            case "CuTelecom":
                return new CuLoginProvider(provider, secretKey);
            case "CmTelecom":
            case "CmMobile":
            case "CmUnicom":
                return new CmccLoginProvider(provider, secretKey);
        }
        return null;
    }

    public abstract String getAgreementUrl();
}
