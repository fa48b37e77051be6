/*
 * Receives an ObservableScrollView's new and previous scroll positions.
 */
package com.cyrelio.conference.android.parallax;

public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y,
                          int oldX, int oldY);
}
