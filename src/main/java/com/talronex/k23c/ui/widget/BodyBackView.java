/*
 * Shows a layout of back-side body images inside a FrameLayout and lets the caller show or hide
 * each of three images on its own. Every constructor passes on to the three-argument one. That
 * constructor inflates the layout into this view and then binds the image fields, so the setters
 * work only after construction has finished.
 */
package com.talronex.k23c.ui.widget;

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
    /**
     * Bound to the lower-back image id, even though the field and its setter use the waist name.
     */
    @BindView(R.id.imgLowerBack)
    ImageView imgWaist;
    @BindView(R.id.imgHip)
    ImageView imgHip;
    @BindView(R.id.imgBackThing)
    ImageView imgBackThing;

    public BodyBackView(@NonNull Context context) {
        this(context, null);
    }

    /**
     * GONE also removes the image from layout, which INVISIBLE would not do.
     */
    public void setBackThingVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        imgBackThing.setVisibility(visibility);
    }

    public void setHipVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        imgHip.setVisibility(visibility);
    }

    public void setWaistVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        imgWaist.setVisibility(visibility);
    }

    public BodyBackView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyBackView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_k23c_body_back_view, this, true);
        ButterKnife.bind(this);
    }
}
