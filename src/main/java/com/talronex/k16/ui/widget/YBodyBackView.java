/*
 * Binds six images from an inflated layout into a FrameLayout and lets callers show or hide each
 * image on its own. Each setter maps true to VISIBLE and false to GONE for exactly one bound image
 * and touches no other state.
 */
package com.talronex.k16.ui.widget;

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

public class YBodyBackView extends FrameLayout {
    @BindView(R.id.imgBackThing)
    ImageView imgBackThing;

    @BindView(R.id.imgBack)
    ImageView imgBack;

    @BindView(R.id.imgHip)
    ImageView imgHip;

    @BindView(R.id.imgOuterThing)
    ImageView imgOuterThing;

    @BindView(R.id.imgLowerBack)
    ImageView imgLowerBack;

    @BindView(R.id.imgTriceps)
    ImageView imgTriceps;

    public YBodyBackView(@NonNull Context context) {
        this(context, null);
    }

    public YBodyBackView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YBodyBackView(@NonNull Context context, @Nullable AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflation with attachToRoot true must come before ButterKnife.bind, which looks the
        // images up among the children it adds.
        LayoutInflater.from(context).inflate(R.layout.widget_k16y_body_back_view,
                this, true);
        // Binding happens once here, and every setter relies on its field being non-null
        // afterwards.
        ButterKnife.bind(this);
    }

    public void setBackVisible(boolean visible) {
        // GONE removes the image from layout as well as from drawing; passing true restores it.
        int visibility = visible ? View.VISIBLE : View.GONE;
        imgBack.setVisibility(visibility);
    }

    public void setBackThingVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        imgBackThing.setVisibility(visibility);
    }

    public void setHipVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        imgHip.setVisibility(visibility);
    }

    public void setLowerBackVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        imgLowerBack.setVisibility(visibility);
    }

    public void setOuterThingVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        imgOuterThing.setVisibility(visibility);
    }

    public void setTricepsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        imgTriceps.setVisibility(visibility);
    }
}
