/*
 * Shows a front-of-body figure as four image layers in a FrameLayout and exposes one setter per
 * layer to show or hide it. The constructor inflates the layer layout into this view and binds the
 * fields. After that, each setter turns true into VISIBLE and false into GONE for its single
 * layer.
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

public class BodyFrontView extends FrameLayout {
    /**
     * Package-private so the binding class can fill them; they stay null until ButterKnife.bind
     * runs in the constructor.
     */
    @BindView(R.id.imgBiceps) ImageView imgBiceps;
    @BindView(R.id.imgBreast) ImageView imgBreast;
    @BindView(R.id.imgAbdomen) ImageView imgAbdomen;
    @BindView(R.id.imgFrontThing) ImageView imgFrontThing;

    public BodyFrontView(@NonNull Context context) {
        this(context, null);
    }

    public BodyFrontView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BodyFrontView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // attachToRoot is true, so the layout's views become children here, and the bind on the
        // next line can find their ids.
        LayoutInflater.from(context).inflate(R.layout.widget_k16_body_front_view, this, true);
        ButterKnife.bind(this);
    }

    public void setAbdomenVisible(boolean visible) {
        // GONE also drops the layer from layout measurement, unlike INVISIBLE.
        int visibility = visible ? VISIBLE : GONE;

        imgAbdomen.setVisibility(visibility);
    }

    public void setBicepsVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;

        imgBiceps.setVisibility(visibility);
    }

    public void setBreastVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;

        imgBreast.setVisibility(visibility);
    }

    public void setFrontThingVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;

        imgFrontThing.setVisibility(visibility);
    }
}
