/*
 * Gives the list host a new TodayRemoteViewsFactory per request, built with the application
 * context and the provider's adapter intent carrying the widget id.
 */
package com.branonex.lib.notes.widgets.widgetservice;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.branonex.lib.notes.widgets.factory.TodayRemoteViewsFactory;

public class TodayWidgetService  extends RemoteViewsService{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TodayRemoteViewsFactory(this.getApplicationContext(),intent);
    }
}
