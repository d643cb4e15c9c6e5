// Stand-in for me.wcy's htmltext (me.wcy.htmltext): renders HTML into a TextView, and hands link
// and image taps to the OnTagClickListener.
package me.wcy.htmltext;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HtmlText {
    private final String source;
    private OnTagClickListener onTagClickListener;

    private HtmlText(String source) {
        this.source = source;
    }

    public static HtmlText from(String source) {
        return new HtmlText(source);
    }

    public HtmlText setOnTagClickListener(OnTagClickListener listener) {
        onTagClickListener = listener;
        return this;
    }

    public void into(TextView textView) {
        // No image getter is passed to Html.fromHtml, so images show as Android's placeholder
        // drawable and are never fetched, unlike the library, which loads them through the image
        // loader it is given.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY));
        List<String> imageUrls = new ArrayList<>();
        for (ImageSpan image : text.getSpans(0, text.length(), ImageSpan.class)) {
            int position = imageUrls.size();
            imageUrls.add(image.getSource());
            onTap(text, image, widget -> onTagClickListener.onImageClick(widget.getContext(), imageUrls, position));
        }
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            onTap(text, link, widget -> onTagClickListener.onLinkClick(widget.getContext(), link.getURL()));
            text.removeSpan(link);
        }
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(text);
    }

    private static void onTap(SpannableStringBuilder text, Object span, View.OnClickListener action) {
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                action.onClick(widget);
            }
        }, text.getSpanStart(span), text.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
