/*
 * Stand-in for the SmoothProgressBar library's view (no registry here serves it): a thin
 * horizontal ProgressBar whose progressiveStart sets its indeterminate progress running and whose
 * progressiveStop leaves it empty and still.
 */
package fr.castorflex.android.smoothprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SmoothProgressBar extends ProgressBar {

	public SmoothProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setIndeterminate(false);
		setProgress(0);
	}

	public void progressiveStart() {
		setIndeterminate(true);
	}

	public void progressiveStop() {
		setIndeterminate(false);
		setProgress(0);
	}
}
