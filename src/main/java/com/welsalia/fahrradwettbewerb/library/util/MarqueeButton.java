/*
 * Button that scrolls its text as a marquee. Every constructor calls setMarqueeAttrs after the
 * superclass setup, which makes the text single-line, repeats the marquee without limit (-1),
 * keeps the text across state restore, and marks the view selected so the marquee runs without
 * focus.
 */
package com.welsalia.fahrradwettbewerb.library.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

public class MarqueeButton extends Button {

	public MarqueeButton(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    setMarqueeAttrs();
	}

	public MarqueeButton(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    setMarqueeAttrs();
	}

	public MarqueeButton(Context context) {
	    super(context);
	    setMarqueeAttrs();
	}

	protected void setMarqueeAttrs() {
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		setMarqueeRepeatLimit(-1);
		setSingleLine(true);
		setFreezesText(true);
		setSelected(true);
	}

}
