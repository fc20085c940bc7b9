package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11968$18 implements Runnable {

	final Podcast11968 outer;

    Podcast11968$18(Podcast11968 podcast_this){
        // Store the referenced instance of the enclosing class.
        super();
        outer = podcast_this;
    }

    @Override
    public final void run(){

        outer.removeDialog(3);

        // Indicate that we attempted but failed to get the track info.
        Toast.makeText(outer, com.zalnodor.murottalalquran.quranmp3.R.string.unable_to_get_track_info, 1).show();
    }
}
