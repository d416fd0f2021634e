/*
 * Parses one review string into a user, a rating, a comment and the matching rating drawable id.
 * The expected shape is "<b>user - Βαθμολογία N</b><br>comment". Any parse failure is logged and
 * keeps whatever fields were set before it.
 */
package gr.cyravio.eshop.gr.structures;

import com.galneno.controls.statics.ErrorHandler;
import com.galneno.controls.statics.Strings;

import java.io.Serializable;

public class Review implements Serializable
{
    private static final long serialVersionUID = -8353640400272903910L;

    public String user;
    public int rating;
    public int rating_image_id;
    public String comment;

    public Review() { }

    public Review(String this_review) {
        try
        {
            if (Strings.isEmptyOrNull(this_review)) return;

            // The limit of -1 keeps trailing empty parts, so an empty comment still yields
            // parts[1]. Without the separator, parts[1] throws and the exception is caught.
            String[] parts = this_review.split("</b><br>", -1);
            if (parts.length == 0) return;

            String[] user_rating = parts[0].split(" - Βαθμολογία ");
            user=user_rating[0].replace("<b>","");
            rating = Integer.parseInt(user_rating[1]);
            comment = Strings.stripTags(parts[1]);

            FixRatingImageId();
        }
        catch (Exception e)
        {
            ErrorHandler.PrintError(e);
        }
    }

    public void FixRatingImageId()
    {
        // getIdentifier returns 0 when no rating_N drawable exists, for example for a rating
        // outside the drawables provided.
        rating_image_id = ApplicationClass.context.getResources().getIdentifier("rating_" + rating, "drawable", ApplicationClass.context.getPackageName());
    }
}
