package cn.m4399.operate.extension.fab;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.util.storage.PrefUtil;

/**
 * Flags live in preferences under keys suffixed with the current user's uid, so each account keeps
 * its own. The uid is read on every call.
 */
public class BallStateStore {
    /**
     * Returns the parameter key to get whether the ball is created for the first time.
     */
    private String firstCreateKey() {
        return "key_first_create_ball_" + getHost().getUser().uid;
    }

    /**
     * Returns the parameter key to get whether the ball has been clicked.
     */
    private String clickedKey() {
        return "key_has_clicked_ball_" + getHost().getUser().uid;
    }

    /**
     * Returns the parameter key to get whether the notice for the given mode has been prompted.
     */
    private String promptKey(String serviceMode) {
        // Prompt flags are also split per service mode.
        return "key_has_prompt_notice_" + getHost().getUser().uid + "_" + serviceMode;
    }

    /**
     * Returns the parameter key to get whether the new message has been clicked.
     */
    private String newMsgKey() {
        return "key_has_click_new_msg_" + getHost().getUser().uid;
    }

    private SdkProvider getHost() {
        return SdkProvider.getInstance();
    }

    public boolean isNewMsgFrom(String mode) {
        // mode must not be null. A missing stored value yields false.
        return mode.equals(PrefUtil.getString(newMsgKey(), null));
    }

    /**
     * Reads the prompted flag for the mode and marks it as prompted.
     *
     * @param mode mode
     * @return false on the first call for the mode
     */
    boolean checkAndMarkPrompt(String mode) {
        // Returns the previous value, so the first call per user and mode returns false and later
        // calls return true.
        boolean hasPrompted = PrefUtil.getBoolean(promptKey(mode), false);
        if (!hasPrompted) {
            PrefUtil.putBoolean(promptKey(mode), true);
        }
        return hasPrompted;
    }

    /**
     * Consumes first-create flag, returning true only on the first call.
     */
    boolean consumeFirstCreate() {
        // Defaults to true when unset and then stores false, so only the first call per user
        // returns true.
        boolean hasCreated = PrefUtil.getBoolean(firstCreateKey(), true);
        if (hasCreated) {
            PrefUtil.putBoolean(firstCreateKey(), false);
        }
        return hasCreated;
    }

    void saveNewMsg(String mode) {
        PrefUtil.putString(newMsgKey(), mode);
    }

    boolean isNotYetClicked() {
        return !PrefUtil.getBoolean(clickedKey(), false);
    }

    void markClicked() {
        PrefUtil.putBoolean(clickedKey(), true);
    }
}
