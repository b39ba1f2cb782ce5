package com.android.gsl_map_lib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import app.util.StringUtils;

import com.android.gsl_map_lib.Map;

/**
 * Classe che rappresenta il layout contenitore della mappa (provider XYZ e
 * Google).
 */
public class MapLayout extends RelativeLayout {

	// riferimento all'istanza di una mappa
	public Map _map = null;

	// costruttori
	public MapLayout(Context context) {
		// Passes a null AttributeSet straight to the superclass; the map is attached later through
		// setMap.
		super(context, null);
	}
	public MapLayout(Context context, Map map) {
		this(context);
		setMap(map);
	}
	public MapLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public MapLayout(Context context, AttributeSet attrs, Map map) {
		this(context, attrs);
		setMap(map);
	}
	public MapLayout(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}
	public MapLayout(Context context, AttributeSet attrs, int defStyle, Map map){
		this(context, attrs, defStyle);
		setMap(map);
	}
	/**
	 * All constructors taking attributes end here; the four-argument RelativeLayout constructor
	 * needs API 21 or later.
	 */
	public MapLayout(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	/**
	 * Whenever a map is attached, the size the parent offers is replaced by an exact spec equal to
	 * the map's container size, so the layout always matches the map.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wi = MeasureSpec.getSize(widthMeasureSpec);
		int hi = MeasureSpec.getSize(heightMeasureSpec);
		// forza la dimensione del layout a quella della mappa
		if (_map != null
				&& (wi != _map.getContainerWidth() || hi != _map
				.getContainerHeight())) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(
					_map.getContainerWidth(), MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(
					_map.getContainerHeight(), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout (old size 0) does not resize the map, and nothing happens without a
		// map.
		if (oldw != 0 && oldh != 0 && _map != null) {
			// aggiorna la mappa alla nuova dimensione (= a quella del layout)
			_map.resize(w, h);
			// imposta un listener per notificare il ridimensionamento dopo il layout
			final View view = _map.googleMapsViewVisible() ? _map.getGoogleView()
					: _map.getMainView();
					// The listener goes on whichever view is showing, Google or main, so the event
					// fires after that view's next layout pass.
					view.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {
								@SuppressWarnings("deprecation")
								@SuppressLint("NewApi")
								@Override
								public void onGlobalLayout() {
									// ritarda leggermente l'evento
									postDelayed(new Runnable() {
										@Override
										public void run() {
											StringUtils.triggerEvent(
													"mapcontainerresized", _map
													.getEvents());
										}
									}, 150);
									// rimuovi il listener
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										view.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
									} else {
										view.getViewTreeObserver().removeGlobalOnLayoutListener(
												this);
									}
								}
							});
		}
	}

	/**
	 * Imposta la mappa associata a questo layout.
	 */
	public void setMap(Map map) {
		_map = map;
	}
	/**
	 * Rimuove il riferimento alla mappa associata.
	 */
	public void removeMap() {
		_map = null;
	}
}
