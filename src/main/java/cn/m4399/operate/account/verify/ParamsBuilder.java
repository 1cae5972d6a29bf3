/*
 * A string key-value map whose with method returns ParamsBuilder so that calls can be chained.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.util.ParamMap;

public class ParamsBuilder extends ParamMap<String, String> {

    public ParamsBuilder() {
    }

    @Override
    public ParamsBuilder with(String key, String value) {
        super.with(key, value);
        return this;
    }
}
