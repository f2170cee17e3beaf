/*
 * Opens the search sheet when the searcher row is tapped. It passes a SearchLabelUpdater built on
 * this listener, so the row's label can be rewritten after a pick.
 */
package app.apk.list;

import android.view.View;
import android.widget.TextView;

class SearchPickerClickListener implements View.OnClickListener {
    final SettingsView settingsView;
    final TextView label;

    SearchPickerClickListener(SettingsView settingsView, TextView label) {
        this.settingsView = settingsView;
        this.label = label;
    }

    @Override
    public void onClick(View v) {
        settingsView.showSearchDialog(new SearchLabelUpdater(this));
    }
}
