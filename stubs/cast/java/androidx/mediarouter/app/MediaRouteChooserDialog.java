/* Stand-in for androidx.mediarouter, which no registry serves: see stubs/README.md. */
package androidx.mediarouter.app;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

/** Lists the routes that match the selector; choosing one selects it and closes the dialog. */
public class MediaRouteChooserDialog extends AppCompatDialog {
    private MediaRouteSelector selector = MediaRouteSelector.EMPTY;

    public MediaRouteChooserDialog(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector == null ? MediaRouteSelector.EMPTY : selector;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cast to");
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(16 * getContext().getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        MediaRouter router = MediaRouter.getInstance(getContext());
        // The list is built once, when the dialog is created, where the library's chooser keeps
        // updating it as routes are found, so a device found later shows only when the dialog is
        // opened again.
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (!route.matchesSelector(selector)) continue;
            Button choice = new Button(getContext());
            choice.setText(route.getName());
            choice.setAllCaps(false);
            choice.setOnClickListener(view -> {
                router.selectRoute(route);
                dismiss();
            });
            list.addView(choice);
        }
        if (list.getChildCount() == 0) {
            TextView none = new TextView(getContext());
            none.setText("No Cast devices found on this Wi-Fi.");
            list.addView(none);
        }
        setContentView(list);
    }
}
