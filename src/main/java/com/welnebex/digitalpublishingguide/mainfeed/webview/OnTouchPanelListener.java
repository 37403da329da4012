package com.welnebex.digitalpublishingguide.mainfeed.webview;

import android.view.MotionEvent;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * Locks the drawer open while the panel is dragged vertically, so scrolling inside it cannot close
 * the drawer.
 */
public class OnTouchPanelListener implements View.OnTouchListener {
    private float lastY = 0.0f;
    private DrawerLayout drawer;

    public OnTouchPanelListener(DrawerLayout drawer) {
        this.drawer = drawer;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {

        final int action = ev.getAction();
        // The mask strips the pointer index so multi-touch actions still match.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                lastY = ev.getY();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // lastY moves to each point past the 10 px threshold, so every check measures from
                // the last lock.
                if (Math.abs(lastY - ev.getY()) > 10.0f) {
                    lastY = ev.getY();
                    //Keep the drawer open while the panel content is being scrolled
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                } else {
                    drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }
            break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                break;
            }
        }
        // Returning false lets the view still handle the event and scroll.
        return false;
    }
}
