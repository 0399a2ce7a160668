/* Stand-in for androidx.mediarouter, which no registry serves: see stubs/README.md. */
package androidx.mediarouter.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.media.MediaRouteSelector;

public class MediaRouteChooserDialogFragment extends DialogFragment {
    private MediaRouteSelector selector = MediaRouteSelector.EMPTY;

    /**
     * The selector is kept only in a field, not in the fragment's arguments as the library keeps
     * it, so a recreated fragment falls back to EMPTY.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector == null ? MediaRouteSelector.EMPTY : selector;
    }

    public MediaRouteSelector getRouteSelector() {
        return selector;
    }

    public MediaRouteChooserDialog onCreateChooserDialog(Context context, Bundle savedInstanceState) {
        return new MediaRouteChooserDialog(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MediaRouteChooserDialog dialog = onCreateChooserDialog(getContext(), savedInstanceState);
        dialog.setRouteSelector(selector);
        return dialog;
    }
}
