/*
 * A FrameLayout that inflates a fixed layout into itself and exposes four of its ImageViews as
 * overlays that can be shown or hidden one by one. Every constructor funnels into the
 * three-argument one, which inflates first and then binds the fields. The visibility setters
 * dereference those fields, so they work only after construction has finished.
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

public class YBodyFrontView extends FrameLayout {
  @BindView(R.id.imgUpperAbdomen)
  ImageView imgUpperAbdomen;
  @BindView(R.id.imgLowerAbdomen)
  ImageView imgLowerAbdomen;
  @BindView(R.id.imgWaistOutside)
  ImageView imgWaistOutside;
  @BindView(R.id.imgFrontThing)
  ImageView imgFrontThing;

  public YBodyFrontView(@NonNull Context context) {
    this(context, null);
  }

  public void setFrontThingVisible(boolean visible) {
    // GONE rather than INVISIBLE means a hidden image is left out of the FrameLayout's measuring
    // as well as its drawing.
    int visibility = visible ? View.VISIBLE : View.GONE;
    imgFrontThing.setVisibility(visibility);
  }

  public void setLowerAbdomenVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    imgLowerAbdomen.setVisibility(visibility);
  }

  public void setUpperAbdomenVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    imgUpperAbdomen.setVisibility(visibility);
  }

  public void setWaistOutsideVisible(boolean visible) {
    int visibility = visible ? View.VISIBLE : View.GONE;
    imgWaistOutside.setVisibility(visibility);
  }

  public YBodyFrontView(@NonNull Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public YBodyFrontView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Passing true attaches the inflated root as a child of this view, which the following bind
    // call needs in order to find the ids under this.
    LayoutInflater.from(context).inflate(R.layout.widget_k16y_body_front_view, this, true);
    ButterKnife.bind(this);
  }
}
