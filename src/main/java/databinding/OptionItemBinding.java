package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import sdk.R;

/** One row of the options sheet, bound by hand. */
public final class OptionItemBinding {
    private final View root;
    public final TextView textTitle;
    public final ImageView icon;

    private OptionItemBinding(View root) {
        this.root = root;
        this.textTitle = root.findViewById(R.id.text_title);
        this.icon = root.findViewById(R.id.icon);
    }

    /**
     * With attachToParent true, inflate returns the parent, so root and the view lookups are the
     * parent's, not the row's.
     */
    public static OptionItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new OptionItemBinding(inflater.inflate(R.layout.option_item, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
