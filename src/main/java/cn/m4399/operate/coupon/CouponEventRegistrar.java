package cn.m4399.operate.coupon;

import cn.m4399.operate.util.event.Event;
import cn.m4399.operate.util.event.EventBus;
import cn.m4399.operate.util.event.EventListener;

/** Enables or disables coupon popups on coupon events. */
class CouponEventRegistrar {
    /**
     * Codes 1 and 3 turn popups on and then show whatever the manager state calls for. Codes 2 and
     * 4 only turn them off. Other codes are ignored.
     */
    private final EventListener eventListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            switch (event.tag.code) {
                case 1:
                case 3:
                    CouponManager.getInstance().setPopupEnabled(true);
                    // State 2 shows the login reminder, 3 shows the dialogs and 5 shows them
                    // again. Other states show nothing.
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
                case 2:
                case 4:
                    CouponManager.getInstance().setPopupEnabled(false);
                    break;

            }
        }
    };

    /**
     * The same listener is used for all four tags.
     */
    void register() {
        final EventBus eventBus = EventBus.getInstance();
        eventBus.register(CouponEvent.tag(1), eventListener);
        eventBus.register(CouponEvent.tag(2), eventListener);
        eventBus.register(CouponEvent.tag(4), eventListener);
        eventBus.register(CouponEvent.tag(3), eventListener);
    }

    void unregister() {
        // Removes the one listener shared by the four tags.
        EventBus.getInstance().unregister(eventListener);
    }

}
