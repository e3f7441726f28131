/*
 * Custom frame that inflates the back-of-body layout into itself and exposes three image overlays
 * whose visibility callers toggle independently. Each constructor chains down to the
 * three-argument one, so every creation path inflates and then binds the image fields.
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

public class BodyBackView extends FrameLayout {
    @BindView(R.id.imgWaist)
    ImageView imgWaist;
    @BindView(R.id.imgHip)
    ImageView imgHip;
    @BindView(R.id.imgBackThing)
    ImageView imgBackThing;

    public BodyBackView(@NonNull Context context) {
        this(context, null);
    }

    public BodyBackView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyBackView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Passing this with attachToRoot true makes the inflated children direct children of this
        // frame, which is where the binding call below searches for the ids.
        LayoutInflater.from(context).inflate(R.layout.widget_k23_body_back_view, this, true);
        // Must run after inflation, because the ids are looked up among the children just added;
        // before this call the image fields are null.
        ButterKnife.bind(this);
    }

    public void setBackThingVisible(boolean visible) {
        // GONE also removes the image from layout measurement, unlike INVISIBLE, which would only
        // hide it.
        imgBackThing.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setHipVisible(boolean visible) {
        imgHip.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setWaistVisible(boolean visible) {
        imgWaist.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
