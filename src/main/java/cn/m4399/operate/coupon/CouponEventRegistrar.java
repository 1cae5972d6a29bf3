/*
 * Listens on the EventBus for user-center and box-download open and close events and toggles
 * CouponManager's popup flag, keeping popups off while either screen is open. On a close it turns
 * popups back on and resumes the flow that matches the manager's state value. register adds one
 * listener under four tags, and unregister removes that listener.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.util.event.Event;
import cn.m4399.operate.util.event.EventBus;
import cn.m4399.operate.util.event.EventListener;

/** Enables or disables coupon popups on coupon events. */
class CouponEventRegistrar {
    private final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            switch (event.tag.code) {
                // Both close events re-enable popups, then resume by state: 2 shows the login
                // reminder, 3 shows the coupon dialogs and 5 reshows them. Any other value does
                // nothing.
                case CouponEvent.USER_CENTER_CANCEL:
                case CouponEvent.BOX_DOWNLOAD_CLOSE:
                    CouponManager.getInstance().setPopupEnabled(true);
                    switch (CouponManager.getInstance().getState()) {
                        case 2:
                            CouponAccumulated.showLoginReminder();
                            break;
                        case 3:
                            CouponDialogs.show();
                            break;
                        case 5:
                            CouponDialogs.reshow();
                            break;
                        default:
                            break;
                    }
                    break;
                case CouponEvent.USER_CENTER_OPEN:
                case CouponEvent.BOX_DOWNLOAD_OPEN:
                    CouponManager.getInstance().setPopupEnabled(false);
                    break;

            }
        }
    };

    void register() {
        final EventBus eventBus = EventBus.getInstance();
        eventBus.register(CouponEvent.tag(CouponEvent.USER_CENTER_CANCEL), eventListener);
        eventBus.register(CouponEvent.tag(CouponEvent.USER_CENTER_OPEN), eventListener);
        eventBus.register(CouponEvent.tag(CouponEvent.BOX_DOWNLOAD_OPEN), eventListener);
        eventBus.register(CouponEvent.tag(CouponEvent.BOX_DOWNLOAD_CLOSE), eventListener);
    }

    void unregister() {
        // One listener instance serves all four tags, so this single call stops every coupon
        // event.
        EventBus.getInstance().unregister(eventListener);
    }

}
