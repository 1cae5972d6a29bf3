// Stand-in for China Mobile's one-key login SDK's auth activity: shows the app's content layout
// (or a plain page) with a login button that answers CmUnionSdk.answer(true); back cancels.
package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import cn.m4399.operate.AuthTheme;
import cn.m4399.operate.CmUnionSdk;

public class GenLoginAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CmUnionSdk sdk = CmUnionSdk.current();
        Object info = sdk == null ? null : sdk.authInfoOf();
        if (info instanceof AuthTheme.Builder && ((AuthTheme.Builder) info).contentLayout != 0) {
            setContentView(((AuthTheme.Builder) info).contentLayout);
        }
        Button login = new Button(this);
        login.setText(info instanceof AuthTheme.Builder ? ((AuthTheme.Builder) info).buttonText : "OK");
        login.setOnClickListener(v -> {
            CmUnionSdk.current().answer(true);
            finish();
        });
        addContentView(login, new android.view.ViewGroup.LayoutParams(-1, -2));
    }

    @Override
    public void onBackPressed() {
        CmUnionSdk.current().answer(false);
        super.onBackPressed();
    }
}
