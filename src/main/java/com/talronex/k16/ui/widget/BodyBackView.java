/*
 * Shows a back-of-body figure as a stack of image layers inside a FrameLayout, one layer per
 * region, and lets callers show or hide each layer on its own. The constructor inflates the layer
 * layout into this view and then binds the six ImageView fields. After that, each setter maps a
 * boolean to VISIBLE or GONE on exactly one layer.
 */
package com.talronex.k16.ui.widget;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.talronex.emsmaster.R;

public class BodyBackView extends FrameLayout {
    /**
     * These fields are package-private so the binding class in this package can assign them. Each
     * stays null until ButterKnife.bind runs in the constructor.
     */
    @BindView(R.id.imgShoulder) ImageView imgShoulder;
    @BindView(R.id.imgTriceps) ImageView imgTriceps;
    @BindView(R.id.imgUpperBack) ImageView UpperBack;
    @BindView(R.id.imgLowerBack) ImageView imgLowerBack;
    @BindView(R.id.imgHip) ImageView imgHip;
    @BindView(R.id.imgBackThing) ImageView imgBackThing;

    public BodyBackView(@NonNull Context context) {
        this(context, null);
    }

    public BodyBackView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyBackView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflation must come before bind. With attachToRoot set to true, the layout's views
        // become children of this view, and only then can their ids be found.
        LayoutInflater.from(context).inflate(R.layout.widget_k16_body_back_view, this, true);
        ButterKnife.bind(this);
    }

    public void setBackThingVisible(boolean visible) {
        // GONE is used rather than INVISIBLE, so a hidden layer also takes no space during layout.
        int visibility = visible ? VISIBLE : GONE;

        imgBackThing.setVisibility(visibility);
    }

    public void setHipVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;

        imgHip.setVisibility(visibility);
    }

    public void setLowerBackVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;

        imgLowerBack.setVisibility(visibility);
    }

    public void setShoulderVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;

        imgShoulder.setVisibility(visibility);
    }

    public void setTricepsVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;

        imgTriceps.setVisibility(visibility);
    }

    public void setUpperBackVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;

        UpperBack.setVisibility(visibility);
    }
}
