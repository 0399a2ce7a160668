/*
 * Shows the Cast expanded media controls with the app theme and adds an always-visible Cast device
 * button to its menu.
 */
package com.zenretec.amazingfastbrowsing;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteActionProvider;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

public final class CastControlsActivity extends ExpandedControllerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the inflated views use it.
        BrowserTheme.apply(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The id 8101 is what CastButtonFactory uses below to find this item and attach the route
        // button.
        MenuItem item = menu.add(Menu.NONE, 8101, Menu.NONE, "Cast device");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setActionProvider(
                item, new MediaRouteActionProvider(this));
        CastButtonFactory.setUpMediaRouteButton(this, menu, 8101);
        return true;
    }
}
