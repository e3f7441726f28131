/*
 * Shows a layout of front-side body images inside a FrameLayout and lets the caller show or hide
 * the abdomen image and a second image independently. All constructors chain to the three-argument
 * one. It inflates the layout into this view before binding the fields, so the images exist only
 * once that order has completed.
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

public class BodyFrontView extends FrameLayout {
    @BindView(R.id.imgAbdomen)
    ImageView imgAbdomen;
    @BindView(R.id.imgFrontThing)
    ImageView imgFrontThing;

    public BodyFrontView(@NonNull Context context) {
        this(context, null);
    }

    /**
     * Hidden images use GONE, so they give up their layout space.
     */
    public void setAbdomenVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        imgAbdomen.setVisibility(visibility);
    }

    public void setFrontThingVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        imgFrontThing.setVisibility(visibility);
    }

    public BodyFrontView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyFrontView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.widget_k23c_body_front_view, this, true);
        ButterKnife.bind(this);
    }
}
