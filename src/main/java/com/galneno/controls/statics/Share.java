package com.galneno.controls.statics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class Share {

    /**
     * Opens the system chooser with the text, its HTML form and the subject. email and cc fill
     * the recipient fields of mail apps, and attachment is sent as a stream; each may be null.
     */
    public static void ShareContent(Activity activity, String chooser_title, String subject, String text, String html, String email, String cc, Uri attachment) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(attachment != null ? "image/*" : "text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (html != null) intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
            if (email != null) intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            if (cc != null) intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
            if (attachment != null) {
                intent.putExtra(Intent.EXTRA_STREAM, attachment);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivity(Intent.createChooser(intent, chooser_title));
        } catch (Exception e) { ErrorHandler.PrintError(e); }
    }
}
