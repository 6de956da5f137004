/*
 * Text view that shows its starting text with a bullet in front. Each constructor calls addBullet
 * after the superclass has loaded the text, so text given in XML gets the bullet, but text set
 * later with setText does not.
 */
package flar2.hbmwidget.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.util.AttributeSet;

public class BulletTextView extends AppCompatTextView {

    public BulletTextView(Context context) {
        super(context);
        addBullet();
    }

    public BulletTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addBullet();
    }

    public BulletTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addBullet();
    }

    /**
     * Null or empty text is left as it is; otherwise one span covers the whole text from index 0
     * to its length.
     */
    private void addBullet() {
        CharSequence text = getText();
        if (!TextUtils.isEmpty(text)) {
            SpannableString spannableString = new SpannableString(text);

            // 16 is the gap between bullet and text in pixels, not scaled by screen density.
            BulletSpan span = new BulletSpan(16);
            spannableString.setSpan(span, 0, text.length(), 0);
            setText(spannableString);
        }
    }

}
