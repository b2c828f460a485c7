package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import sdk.R;

/** The options sheet's layout, bound by hand. */
public final class SheetBinding {
    private final View root;

    private SheetBinding(View root) {
        this.root = root;
    }

    public static SheetBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, root is the parent, not the sheet's own view.
        return new SheetBinding(inflater.inflate(R.layout.sheet, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
