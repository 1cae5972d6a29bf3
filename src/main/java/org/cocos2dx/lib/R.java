package org.cocos2dx.lib;

public final class R {
    private R() {}

    public static final class string {
        public static final int done = 2131558456;
        public static final int go = 2131558461;
        public static final int next = 2131559066;
        public static final int send = 2131559075;
        public static final int search = 2131559073;

        private string() {}
    }

}
