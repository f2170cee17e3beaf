/*
 * Refreshes the searcher row's label after a choice in the search dialog. It reads the stored
 * searcher code and shows the setting_search_google string for 101, or setting_search_baidu for
 * any other value.
 */
package app.apk.list;

import app.prefs.AppSettings;
import app.ui.Callback;

import freevideo.video.downloader.videodownloaderforinstagram.R;

class SearchLabelUpdater implements Callback {
    final SearchPickerClickListener listener;

    SearchLabelUpdater(SearchPickerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void call() {
        int choice = AppSettings.getInstance().getSearcher();
        SearchPickerClickListener selectedOption = this.listener;
        selectedOption.label.setText(choice == 101 ? selectedOption.settingsView.activity.getResources().getString(R.string.setting_search_google) : selectedOption.settingsView.activity.getResources().getString(R.string.setting_search_baidu));
    }

}
