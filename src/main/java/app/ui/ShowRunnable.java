/*
 * Runnable that makes its PaddedFrameLayout visible again when the delayed post fires.
 */
package app.ui;

import android.view.View;

class ShowRunnable implements Runnable {
	final PaddedFrameLayout owner;

	ShowRunnable(PaddedFrameLayout owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.setVisibility(View.VISIBLE);

	}
}
