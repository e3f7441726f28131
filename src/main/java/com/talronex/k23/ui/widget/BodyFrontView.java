/*
 * Custom frame that inflates the front-of-body layout into itself and exposes two image overlays,
 * the abdomen and the front item, each shown or hidden on its own. The constructors funnel into
 * the three-argument one, which inflates before binding so the image fields are set once
 * construction ends.
 */
package com.talronex.k23.ui.widget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.emsmaster.R;

public class BodyFrontView extends FrameLayout {
    @BindView(R.id.imgAbdomen)
    ImageView imgAbdomen;
    @BindView(R.id.imgFrontThing)
    ImageView imgFrontThing;

    public BodyFrontView(@NonNull Context context) {
        this(context, null);
    }

    public BodyFrontView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyFrontView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Children must be attached to this frame before the binding call, since binding searches
        // this view's own hierarchy for the ids.
        LayoutInflater.from(context).inflate(R.layout.widget_k23_body_front_view, this, true);
        ButterKnife.bind(this);
    }

    public void setAbdomenVisible(boolean visible) {
        // Uses GONE, so a hidden image takes no layout space.
        imgAbdomen.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setFrontThingVisible(boolean visible) {
        imgFrontThing.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
