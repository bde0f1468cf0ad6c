/*
 * Builds a clickable text span that passes its summary item to the owning area view when tapped
 * and paints the link in the app's blue color.
 */
package com.elnenex.ui.main;

import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.elnenex.R;
import com.elnenex.model.AppSummary;

final class AreaLinkSpan extends ClickableSpan {
    AreaLinkSpan(HotAccAreaView area, AppSummary info) {
        this.area = area;
        this.info = info;
    }

    final AppSummary info;
    final HotAccAreaView area;

    @Override
    public void onClick(View widget) {
        area.openItem(info);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Runs after the superclass call so this color replaces the default link color; the
        // underline set by the superclass stays.
        ds.setColor(ContextCompat.getColor(area.getContext(), R.color.blue));
    }
}
