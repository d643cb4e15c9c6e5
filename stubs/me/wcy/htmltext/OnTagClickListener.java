// Stand-in for me.wcy's htmltext (me.wcy.htmltext).
package me.wcy.htmltext;

import android.content.Context;

import java.util.List;

public interface OnTagClickListener {
    void onImageClick(Context context, List<String> imageUrlList, int position);

    void onLinkClick(Context context, String url);
}
