/*
 * Holds one app-private broadcast for MessageBus. init() must run first to set the action and this
 * package as the target; putExtra() calls then chain string extras onto it.
 */
package com.taldevo.common.services.bus;

import android.content.Context;
import android.content.Intent;

public class BusEvent {
    private Context context;
    private Intent intent;

    public void init(Context context, String action) {
        this.context = context.getApplicationContext();
        this.intent = new Intent(action).setPackage(context.getPackageName());
    }

    public BusEvent putExtra(String name, String value) {
        intent.putExtra(name, value);
        return this;
    }

    Context getContext() {
        return context;
    }

    Intent getIntent() {
        return intent;
    }
}
