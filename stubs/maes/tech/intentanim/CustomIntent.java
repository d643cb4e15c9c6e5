// Stand-in for maes.tech's intentanim (maes.tech.intentanim): the activity transition by name.
package maes.tech.intentanim;

import android.app.Activity;
import android.content.Context;

public class CustomIntent {
    public static void customType(Context context, String animationType) {
        if ("fadein-to-fadeout".equals(animationType)) {
            ((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
