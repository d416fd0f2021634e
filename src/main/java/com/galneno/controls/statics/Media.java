package com.galneno.controls.statics;

import android.media.MediaPlayer;
import android.view.View;

public class Media {

    /** Plays a raw sound resource once; the player is released when it ends. */
    public static void PlaySoundResource(int raw_id) {
        try {
            MediaPlayer player = MediaPlayer.create(Application.context, raw_id);
            if (player == null) return;
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        } catch (Exception e) { ErrorHandler.PrintError(e); }
    }

    /** A short dim-and-back flash that shows the view was tapped. */
    public static void visualizeClickEvent(View view) {
        if (view == null) return;
        view.setAlpha(0.4f);
        view.animate().alpha(1f).setDuration(300).start();
    }

    /** A short press-in and back scale of the view. */
    public static void ClickEffect(final View view) {
        if (view == null) return;
        view.animate().scaleX(0.9f).scaleY(0.9f).setDuration(80)
                .withEndAction(() -> view.animate().scaleX(1f).scaleY(1f).setDuration(80).start()).start();
    }
}
