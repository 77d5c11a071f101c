/*
 * Slides a view in or out along the vertical axis with 500 ms translate animations, keeping each
 * end position with fillAfter. Two public flags record the last slide direction: isBottomUp for
 * sliding from the bottom, isUpTop for sliding from the top.
 */
package com.zallalio.ttn.misc;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;

public class Slidemenu{
    public boolean isBottomUp;
    public boolean isUpTop;
    protected Context context;

    public  Slidemenu(Context context) {
        // Keeping the application context instead of the passed one avoids holding on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public void slideBottomUp(View v) {
        v.setVisibility(View.VISIBLE);
        // The view starts one full height below its place and moves up to its layout position;
        // fillAfter keeps it there.
        TranslateAnimation anim = new TranslateAnimation(0,0, v.getHeight(),0);
        anim.setDuration(500);
        anim.setFillAfter(true);
        v.startAnimation(anim);
        // Toggling rather than setting means the flag matches the view only if up and down calls
        // alternate.
        isBottomUp = !isBottomUp;

    }

    public void slideBottomDown(View v) {
        // The view moves from its place down by its own height; visibility is left unchanged.
        TranslateAnimation anim = new TranslateAnimation(0,0, 0,v.getHeight());
        anim.setDuration(500);
        anim.setFillAfter(true);
        v.startAnimation(anim);
        isBottomUp = !isBottomUp;
    }

    public void slideTopDown( View v) {

        Log.d("SLIDE","TOP SLIDE DOWN FROM Y:" + v.getHeight());
        v.setVisibility(View.VISIBLE);
        // A negative start offset places the view one height above its slot before it slides down.
        TranslateAnimation anim = new TranslateAnimation(0,0, -1 * v.getHeight(),0);
        anim.setDuration(500);
        anim.setFillAfter(true);
        v.startAnimation(anim);
        // Unlike the bottom flag, isUpTop is set directly, so repeated calls keep it consistent.
        isUpTop = false;
    }

    public void slideTopUp( View v) {
        Log.d("SLIDE","TOP SLIDE UP TO Y:" + v.getHeight());
        TranslateAnimation anim = new TranslateAnimation(0,0, 0,-1 * v.getHeight());
        anim.setDuration(500);
        anim.setFillAfter(true);
        v.startAnimation(anim);
        isUpTop = true;
    }
}
