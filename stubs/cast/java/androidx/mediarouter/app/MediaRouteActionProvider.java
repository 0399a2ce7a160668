/* Stand-in for androidx.mediarouter, which no registry serves: see stubs/README.md. */
package androidx.mediarouter.app;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import androidx.core.view.ActionProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.media.MediaRouteSelector;

/** A route button: it opens the device chooser for its selector. */
public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteSelector selector = MediaRouteSelector.EMPTY;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector == null ? MediaRouteSelector.EMPTY : selector;
    }

    @Override
    public View onCreateActionView() {
        Button button = new Button(getContext());
        button.setText("Cast");
        button.setAllCaps(false);
        button.setContentDescription("Cast device");
        button.setOnClickListener(view -> onPerformDefaultAction());
        return button;
    }

    @Override
    public boolean onPerformDefaultAction() {
        // This always opens the chooser, even while a Cast route is selected, where the library's
        // button shows its controller dialog instead.
        if (!(getContext() instanceof FragmentActivity activity)) return false;
        MediaRouteChooserDialogFragment chooser = new MediaRouteChooserDialogFragment();
        chooser.setRouteSelector(selector);
        chooser.show(activity.getSupportFragmentManager(), "media-route-chooser");
        return true;
    }
}
