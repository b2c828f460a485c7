/*
 * Extends the UI fragment so that, once its view exists, the embedded player fragment stretches to
 * fill its parent.
 */
package flutter.calvarix;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.ralronia.aegis.player.CalvaRixSupportFragment;

import app.crash.ViewIds;
import app.calvarix.ui.CalvaRixUIFragment;

public class PlayerFragment extends CalvaRixUIFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The child is looked up by ViewIds.playerFragment and cast; if none is found, the layout
        // is left as it is.
        CalvaRixSupportFragment childFragment =
                (CalvaRixSupportFragment) getChildFragmentManager().findFragmentById(ViewIds.playerFragment);
        if (childFragment != null) {
            // requireView needs the child's view to exist at this point. Its layout params are
            // replaced, not merged.
            childFragment.requireView().setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT
                    )
            );
        }
    }
}
