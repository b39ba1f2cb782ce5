/*
 * Renders a vector layer's features onto an Android Canvas in a fixed stacking order, with an
 * optional off-screen ARGB bitmap whose canvas is handed to CustomPolygon geometries.
 * updateBitmapReference sizes that bitmap and gives its canvas to each CustomPolygon feature in
 * the list. Most draw overloads begin with layerDraw, which hides or restores the layer depending
 * on whether the view centre lies in _maxExtent. They then clear the bitmap, sort features by
 * selection and geometry type, and composite the bitmap between feature groups. Labels are either
 * drawn in the same pass or, when googleLabels and _computeLabelOrientation are both set,
 * recomputed in a VectorAsyncTask. An optional app interface is told when the layer registers,
 * when it is destroyed, and about CustomPolygons dropped by removeAllFeatures.
 */
package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;

import app.location2.RouteMapController;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.CustomPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Subclass of Vector that reuses its _featureList, _map, _visibility, _hidden, _storedVisibility,
 * _maxExtent and inRange state, and overrides the six draw overloads below, destroy and
 * removeAllFeatures.
 */
public class CustomVector extends Vector {

	/**
	 * Off-screen ARGB_8888 target. It is null until updateBitmapReference succeeds, and null again
	 * after a failed allocation or after destroy. Whether it is null decides, per call, which path
	 * the draw overloads take.
	 */
	public Bitmap mCustomRenderingBitmap = null;
	/**
	 * Canvas bound to mCustomRenderingBitmap. When the bitmap is replaced, the same object is
	 * re-pointed with setBitmap, so references CustomPolygons already hold stay bound to the
	 * current bitmap.
	 */
	public Canvas mCustomRenderingBitmapCanvas = null;
	/**
	 * Last size requested through updateBitmapReference. It is recorded before allocation, so it
	 * can differ from the real bitmap when creation failed.
	 */
	public int mCustomRenderingBitmapWidth = 0;
	public int mCustomRenderingBitmapHeight = 0;
	
	/**
	 * Set by callers through setDataExtent and clearDataExtent; this class only returns it and
	 * destroys it in destroy.
	 */
	public Extent mDataExtent;
	
	/**
	 * Set through setAppInterface, which also registers this layer. hasAppInterface tests it, and
	 * destroy nulls it after asking it to remove the layer.
	 */
	public RouteMapController.AppInterface mInterface;
	
	/**
	 * Set once in destroy and never reset. It turns resetBitmapCanvas and updateBitmapReference
	 * into no-ops, so no bitmap is cleared or allocated during or after teardown.
	 */
	public boolean mDestroying = false;

	public CustomVector(){
		super();
	}

	public CustomVector(String name){
		super(name);
	}
	
	public CustomVector(double maxResolution){
		super(maxResolution);
	}
	
	public CustomVector(String name, double maxResolution){
		super(name, maxResolution);
	}
	
	@Override
	public void destroy(){
		// Raised first so that resetBitmapCanvas and updateBitmapReference, if called during the
		// steps below, return early.
		mDestroying = true;
		if(mInterface != null){
			// Removal from the map is requested before the bitmap is recycled and the fields are
			// nulled.
			mInterface.removeLayerFromMap(this);
		}
		mInterface = null;
		if(mCustomRenderingBitmap != null){
			// recycle releases the pixel memory. The reference is nulled right after, so
			// getBitmapReference returns null from here on and the draw overloads skip the bitmap
			// path.
			mCustomRenderingBitmap.recycle();
		}
		mCustomRenderingBitmap = null;
		mCustomRenderingBitmapCanvas = null;
		if(mDataExtent != null){
			mDataExtent.destroy();
		}
		mDataExtent = null;
		// The superclass teardown runs last, after this class has released its own bitmap, canvas
		// and extent.
		super.destroy();
	}

	public void clearDataExtent(){
		// Only drops the reference; unlike destroy, the old Extent is not destroyed here.
		setDataExtent(null);
	}
	
	/**
	 * Hides or restores the layer by testing a map coordinate against _maxExtent: the view centre
	 * shifted by the pan offset (x, y). For example, an 800 by 600 map with x = 100 and y = -50
	 * tests pixel (300, 350). It changes only _hidden, _visibility and _storedVisibility, and
	 * draws nothing on the canvas it receives.
	 */
	public void layerDraw(Canvas canvas, int x, int y){
		// Integer division happens before Math.round, so an odd width of 801 gives 400, not 401.
		int screenWidth = Math.round(_map.getWidth()/2);
		int screenHeight = Math.round(_map.getHeight()/2);

		// The whole test is skipped when extent constraints are ignored or the layer is not set to
		// hide out of scope; visibility then stays as it is.
		if(!ignoreExtentConstraints() && hideLayerIfOutScope()){
			// With no _maxExtent the centre counts as out of scope, but hiding below also requires
			// a non-null _maxExtent. So a null extent never hides a visible layer, while a layer
			// that is already hidden stays hidden.
			boolean inScope = (_maxExtent == null ? false : _maxExtent.contains(_map.getCoordFromPixel(screenWidth - x, screenHeight - y, false)));
			if (!_hidden && _maxExtent != null  && !inScope){
				// The visibility from before hiding is saved, so restoring brings back whatever
				// value it had, false included, rather than forcing true.
				_storedVisibility = _visibility;
				_hidden = true;
				_visibility = false;
			} else if (_hidden && inScope){
				_hidden = false ;
				_visibility = _storedVisibility;
			}
		}
	}
	
	/**
	 * Same scope test as the other layerDraw, but the centre pixel is converted to a coordinate
	 * with the supplied extent rather than the map's current state.
	 */
	public void layerDraw(Canvas canvas, Extent extent, int x, int y){
		int screenWidth = Math.round(_map.getWidth()/2);
		int screenHeight = Math.round(_map.getHeight()/2);

		if(!ignoreExtentConstraints() && hideLayerIfOutScope()){
			boolean inScope = (_maxExtent == null ? false : _maxExtent.contains(_map.getCoordFromPixel(new Pixel(screenWidth - x, screenHeight - y), extent)));
			if (!_hidden && _maxExtent != null  && !inScope){
				_storedVisibility = _visibility;
				_hidden = true;
				_visibility = false;
			} else if (_hidden && inScope){
				_hidden = false ;
				_visibility = _storedVisibility;
			}
		}
	}
	
	public Extent getDataExtent(){
		return mDataExtent;
	}
	
	public boolean hasAppInterface(){
		return mInterface != null;
	}
	
	@Override
	public void removeAllFeatures(){
		if(_map != null){
			while(getNumFeatures() > 0){
				Feature f = getFeature(0);
				// CustomPolygons are handed to the app interface before removal so it can drop
				// them from its list.
				if(f != null && f.getGeometry() instanceof CustomPolygon && mInterface != null){
					mInterface.onCustomPolygonRemoved((CustomPolygon)f.getGeometry());
				}
				removeFeature(f);
			}
			// The feature list is cleared once more after the loop has emptied it feature by
			// feature.
			clearFeatureList();
		}
	}
	
	public void setAppInterface(RouteMapController.AppInterface i){
		mInterface = i;
		// i must be non-null, since registerLayer is called on it right after it is stored.
		mInterface.registerLayer(this);
	}
	
	public void setDataExtent(Extent pDataExtent){
		mDataExtent = pDataExtent;
	}
	
	@Override
	public void draw(Canvas canvas, int x, int y){
		// The scope test runs first, so a layer that just left _maxExtent is already invisible for
		// the check below.
		layerDraw(canvas, x, y);
		if(_visibility && inRange){
			// The bitmap path is chosen once per call, from whether a bitmap exists at this
			// moment.
			boolean haveBitmap = (getBitmapReference() != null);
			if(haveBitmap){
				// Clearing to transparent before any feature draws means the bitmap carries
				// nothing over from the previous call.
				resetBitmapCanvas();
			}
			checkStyleHandler();
			ArrayList<Feature> nonSelectedPointsFeatures = new ArrayList<>();
			ArrayList<Feature> selectedPointsFeatures = new ArrayList<>();
			ArrayList<Feature> nonSelectedSimpleFeatures = new ArrayList<>();
			ArrayList<Feature> nonSelectedCustomFeatures = new ArrayList<>();
			ArrayList<Feature> selectedCustomFeatures = new ArrayList<>();
			Extent maxPan = _map.getMaxPanExtent();

			// Non-selected points are deferred. Non-selected non-points draw at once when there is
			// no bitmap, and CustomPolygons draw at once either way; with a bitmap, the other
			// non-selected non-points wait in nonSelectedSimpleFeatures. Selected points are
			// deferred. Selected CustomPolygons go to selectedCustomFeatures only when a bitmap
			// exists. Every other selected feature goes to nonSelectedCustomFeatures.
			for(int i=0; i < _featureList.size(); i++){
				String className = _featureList.get(i).getGeometry().getClass().getSimpleName();
				Geometry featureGeometry = _featureList.get(i).getGeometry();

				if(!_featureList.get(i).isSelected()){
					if(featureGeometry instanceof Point){
						nonSelectedPointsFeatures.add(_featureList.get(i));
					}
					else if(!haveBitmap || featureGeometry instanceof CustomPolygon){
						_featureList.get(i).draw(canvas, x, y, maxPan);
					}
					else{
						nonSelectedSimpleFeatures.add(_featureList.get(i));
					}
				}
				else{
					if(featureGeometry instanceof Point){
						selectedPointsFeatures.add(_featureList.get(i));
					}
					else if(haveBitmap && featureGeometry instanceof CustomPolygon){
						selectedCustomFeatures.add(_featureList.get(i));
					}
					else{
						nonSelectedCustomFeatures.add(_featureList.get(i));
					}
				}
			}

			// Above everything drawn inside the loop, the stacking from here is: selected
			// CustomPolygons, the bitmap at (0, 0), non-selected simple features, the
			// nonSelectedCustomFeatures group, non-selected points, selected points, and labels
			// last, since later Canvas draws paint over earlier ones.
			if(haveBitmap){
				int len = selectedCustomFeatures.size();
				for(int i=0; i < len; i++){
					selectedCustomFeatures.get(i).draw(canvas, x, y, maxPan);
				}
				// The reference is read again rather than reusing haveBitmap, so the blit is
				// skipped if the bitmap became null while features were drawing.
				if(getBitmapReference() != null){
					canvas.drawBitmap(getBitmapReference(), 0, 0, null);
				}

				len = nonSelectedSimpleFeatures.size();
				for(int i=0; i < len; i++){
					nonSelectedSimpleFeatures.get(i).draw(canvas, x, y, maxPan);
				}
			}

			int len = nonSelectedCustomFeatures.size();
			for(int i=0; i<len; i++){
				nonSelectedCustomFeatures.get(i).draw(canvas, x, y, maxPan);
			}

			len = nonSelectedPointsFeatures.size();
			for(int i=0; i < len; i++){
				nonSelectedPointsFeatures.get(i).draw(canvas, x, y, maxPan);
			}

			len = selectedPointsFeatures.size();
			for(int i=0; i < len; i++){
				selectedPointsFeatures.get(i).draw(canvas, x, y, maxPan);
			}

			// In this overload every feature gets a drawLabel call, whether or not it has a label.
			// The label pass comes last, so labels sit above all geometry.
			int size = _featureList.size();
			for(int i=0; i< size; i++){
				_featureList.get(i).drawLabel(canvas, x, y, maxPan);
			}

			nonSelectedCustomFeatures.clear();
			nonSelectedPointsFeatures.clear();
			selectedPointsFeatures.clear();
		}
	}
	
	
	@Override
	public void draw(Canvas canvas, Extent extent, int x, int y, boolean googleLabels){
		// Uses the extent-based scope test. Most groups also draw through the extent overloads,
		// but the two bitmap-path groups use the overloads without extent.
		layerDraw(canvas, extent, x, y);
		if(_visibility && inRange){
			checkStyleHandler();
			boolean haveBitmap = (getBitmapReference() != null);
			if(haveBitmap){
				resetBitmapCanvas();
			}
			ArrayList<Feature> nonSelectedPointsFeatures = new ArrayList<>();
			ArrayList<Feature> selectedPointsFeatures = new ArrayList<>();
			ArrayList<Feature> nonSelectedSimpleFeatures = new ArrayList<>();
			ArrayList<Feature> nonSelectedCustomFeatures = new ArrayList<>();
			ArrayList<Feature> selectedCustomFeatures = new ArrayList<>();
			ArrayList<Feature> labelFeatures = new ArrayList<>();
			Extent maxPan = _map.getMaxPanExtent();

			int len = _featureList.size();
			for(int i=0; i < len; i++){
				String className = _featureList.get(i).getGeometry().getClass().getSimpleName();
				Feature f = _featureList.get(i);
				// Only features reporting a label are collected, unlike draw(Canvas, int, int),
				// which calls drawLabel on every feature.
				if(f.hasLabel()){
					labelFeatures.add(f);
				}
				Geometry featureGeometry = f.getGeometry();
				if(!f.isSelected()){
					if(featureGeometry instanceof Point){
						nonSelectedPointsFeatures.add(f);
					}
					else if(!haveBitmap || featureGeometry instanceof CustomPolygon){
						f.draw(canvas, extent, x, y, maxPan, googleLabels);
					}
					else{
						nonSelectedSimpleFeatures.add(f);
					}
				}
				else{
					if(featureGeometry instanceof Point){
						selectedPointsFeatures.add(f);
					}
					else if(haveBitmap && featureGeometry instanceof CustomPolygon){
						selectedCustomFeatures.add(f);
					}
					else{
						nonSelectedCustomFeatures.add(f);
					}
				}
			}

			if(haveBitmap){
				len = selectedCustomFeatures.size();
				for(int i=0; i < len; i++){
					selectedCustomFeatures.get(i).draw(canvas, x, y, maxPan, googleLabels);
				}
				if(getBitmapReference() != null){
					canvas.drawBitmap(getBitmapReference(), 0, 0, null);
				}

				len = nonSelectedSimpleFeatures.size();
				for(int i=0; i < len; i++){
					nonSelectedSimpleFeatures.get(i).draw(canvas, x, y, maxPan, googleLabels);
				}
			}

			len = nonSelectedCustomFeatures.size();
			for(int i=0; i < len; i++){
				nonSelectedCustomFeatures.get(i).draw(canvas, extent, x, y, maxPan, googleLabels);
			}

			len = nonSelectedPointsFeatures.size();
			for(int i=0; i < len; i++){
				nonSelectedPointsFeatures.get(i).draw(canvas, extent, x, y, maxPan, googleLabels);
			}

			len = selectedPointsFeatures.size();
			for(int i=0; i < len; i++){
				selectedPointsFeatures.get(i).draw(canvas, extent, x, y, maxPan, googleLabels);
			}

			if(!labelFeatures.isEmpty()){
				// With googleLabels and _computeLabelOrientation both set, labels are not drawn in
				// this pass. A VectorAsyncTask runs instead: its first handler recomputes each
				// label's position and orientation, and its second clears the list.
				if(googleLabels && _computeLabelOrientation){
					LatLng ctr = null;
					Projection googleProj = null;
					// Centre and projection stay null when the Google map view isn't visible, and
					// those nulls are what the label computation receives.
					if(getMap().googleMapsViewVisible()){
						ctr = getMap().getGoogleView().getCenter();
						googleProj = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
					}
					// ctr and googleProj are reassigned above, so the anonymous handlers cannot
					// capture them directly. These final copies fix the values taken at draw time.
					final LatLng mapGoogleCenter = ctr;
					final Projection mapGoogleProjection = googleProj;
					new VectorAsyncTask(null,
							new GenericHandler(){
								@Override
								public void onHandle(Object data){
									int len = labelFeatures.size();
									for(int i=0; i < len; i++){
										labelFeatures.get(i).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, mapGoogleProjection);
									}
								}
							},
							new GenericHandler(){
								@Override
								public void onHandle(Object data){
									labelFeatures.clear();
								}
							},
							null).execute();
				}
				else{
					// Otherwise labels draw in this pass, after all geometry, and the list is then
					// cleared.
					len = labelFeatures.size();
					for(int i = 0; i < len; i++){
						labelFeatures.get(i).drawLabel(canvas, extent, x, y, maxPan, googleLabels);
					}
					labelFeatures.clear();
				}
			}

			nonSelectedCustomFeatures.clear();
			nonSelectedPointsFeatures.clear();
			selectedPointsFeatures.clear();
		}
	}
	
	@Override
	public void draw(Canvas canvas, int x, int y, Matrix matrix, boolean googleLabels){
		// Matrix variant of draw(Canvas, int, int). Each feature draws with matrix when it is
		// non-null and falls back to the x/y overload otherwise; grouping and stacking are the
		// same.
		layerDraw(canvas, x, y);
		if(_visibility && inRange){
			checkStyleHandler();
			boolean haveBitmap = (getBitmapReference() != null);
			if(haveBitmap){
				resetBitmapCanvas();
			}
			ArrayList<Feature> nonSelectedPointsFeatures = new ArrayList<>();
			ArrayList<Feature> selectedPointsFeatures = new ArrayList<>();
			ArrayList<Feature> nonSelectedSimpleFeatures = new ArrayList<>();
			ArrayList<Feature> nonSelectedCustomFeatures = new ArrayList<>();
			ArrayList<Feature> selectedCustomFeatures = new ArrayList<>();
			ArrayList<Feature> labelFeatures = new ArrayList<>();
			Extent maxPan = _map.getMaxPanExtent();

			int len = _featureList.size();
			for(int i=0; i < len; i++){
				Feature f = _featureList.get(i);
				String className = f.getGeometry().getClass().getSimpleName();
				if(f.hasLabel()){
					labelFeatures.add(f);
				}
				Geometry featureGeometry = f.getGeometry();
				if(!f.isSelected()){
					if(featureGeometry instanceof Point){
						nonSelectedPointsFeatures.add(f);
					}
					else if(!haveBitmap || featureGeometry instanceof CustomPolygon){
						if(matrix != null){
							f.draw(canvas, matrix, maxPan, googleLabels);
						}
						else{
							f.draw(canvas, x, y, maxPan, googleLabels);
						}
					}
					else{
						nonSelectedSimpleFeatures.add(f);
					}
				}
				else{
					if(featureGeometry instanceof Point){
						selectedPointsFeatures.add(f);
					}
					else if(haveBitmap && featureGeometry instanceof CustomPolygon){
						selectedCustomFeatures.add(f);
					}
					else{
						nonSelectedCustomFeatures.add(f);
					}
				}
			}

			if(haveBitmap){
				len = selectedCustomFeatures.size();
				for(int i=0; i < len; i++){
					Feature f = selectedCustomFeatures.get(i);
					if(matrix != null){
						f.draw(canvas, matrix, maxPan, googleLabels);
					}
					else{
						f.draw(canvas, x, y, maxPan, googleLabels);
					}
				}
				if(getBitmapReference() != null){
					canvas.drawBitmap(getBitmapReference(), 0, 0, null);
				}

				len = nonSelectedSimpleFeatures.size();
				for(int i=0; i < len; i++){
					if(matrix != null){
						nonSelectedSimpleFeatures.get(i).draw(canvas, matrix, maxPan, googleLabels);
					}
					else{
						nonSelectedSimpleFeatures.get(i).draw(canvas, x, y, maxPan, googleLabels);
					}
				}
			}

			len = nonSelectedCustomFeatures.size();
			for(int i = 0; i < len; i++){
				Feature f = nonSelectedCustomFeatures.get(i);
				if(matrix != null){
					f.draw(canvas, matrix, maxPan, googleLabels);
				}
				else{
					f.draw(canvas, x, y, maxPan, googleLabels);
				}
			}
			nonSelectedCustomFeatures.clear();

			len = nonSelectedPointsFeatures.size();
			for(int i = 0; i < len; i++){
				Feature f = nonSelectedPointsFeatures.get(i);

				if(matrix != null){
					f.draw(canvas, matrix, maxPan, googleLabels);
				}
				else{
					f.draw(canvas, x, y, maxPan, googleLabels);
				}
			}
			nonSelectedPointsFeatures.clear();

			len = selectedPointsFeatures.size();
			for(int i=0; i < len; i++){
				Feature f = selectedPointsFeatures.get(i);
				if(matrix != null){
					f.draw(canvas, matrix, maxPan, googleLabels);
				}
				else{
					f.draw(canvas, x, y, maxPan, googleLabels);
				}
			}
			selectedPointsFeatures.clear();

			if(!labelFeatures.isEmpty()){
				// The async path runs only when both googleLabels and _computeLabelOrientation
				// hold; any other combination falls through to the label loop below.
				if(googleLabels){
					if(_computeLabelOrientation){
						LatLng ctr = null;
						Projection googleProj = null;
						if(getMap().googleMapsViewVisible()){
							ctr = getMap().getGoogleView().getCenter();
							googleProj = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
						}
						final LatLng mapGoogleCenter = ctr;
						final Projection mapGoogleProjection = googleProj;
						new VectorAsyncTask(null,
								new GenericHandler(){
									@Override
									public void onHandle(Object data){
										int len = labelFeatures.size();
										for(int i=0; i < len; i++){
											labelFeatures.get(i).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, mapGoogleProjection, matrix);
										}
									}
								},
								new GenericHandler(){
									@Override
									public void onHandle(Object data){
										labelFeatures.clear();
									}
								},
								null).execute();
						// Returning here skips the label loop below. The group lists were already
						// cleared above, and the handlers own labelFeatures.
						return;
					}
				}
				len = labelFeatures.size();
				for(int i = 0; i < len; i++){
					Feature f = labelFeatures.get(i);
					// The matrix is passed to drawLabel as is, even when null, whereas the
					// geometry calls above fall back to x and y.
					f.drawLabel(canvas, matrix, maxPan, googleLabels);
				}
				labelFeatures.clear();
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas, int x, int y, boolean resizableDraw, boolean forceBitmapUpdate, Matrix matrix){
		// layerDraw runs here only when exactly one flag is set. When both are false, the call
		// delegates to draw(Canvas, int, int), which runs its own scope test. When both are true,
		// there is neither a scope test nor any feature drawing, though a visible layer's bitmap
		// is still cleared below.
		if(resizableDraw != forceBitmapUpdate){
			layerDraw(canvas, x, y);
		}
		if(_visibility && inRange){
			checkStyleHandler();
			boolean haveBitmap = (getBitmapReference() != null);
			if(haveBitmap){
				resetBitmapCanvas();
			}
			if(resizableDraw && forceBitmapUpdate){
				// nothing is drawn when both flags are set
			}
			else if(resizableDraw){
				layerDraw(canvas, x, y);
				ArrayList<Feature> nonSelectedPointsFeatures = new ArrayList<Feature>();
				ArrayList<Feature> selectedPointsFeatures = new ArrayList<Feature>();
				ArrayList<Feature> nonSelectedSimpleFeatures = new ArrayList<Feature>();
				ArrayList<Feature> nonSelectedCustomFeatures = new ArrayList<Feature>();
				ArrayList<Feature> selectedCustomFeatures = new ArrayList<Feature>();
				Extent maxPan = _map.getMaxPanExtent();
				
				for(int i=0; i < _featureList.size(); i++){
					String className = _featureList.get(i).getGeometry().getClass().getSimpleName();
					Feature f = _featureList.get(i);
					Geometry featureGeometry = f.getGeometry();
					// This branch handles only features flagged resizable, and the
					// forceBitmapUpdate branch handles the rest, so one call of each covers every
					// feature's geometry.
					if(f.isResizable()){
						if(!f.isSelected()){
							if(featureGeometry instanceof Point){
								nonSelectedPointsFeatures.add(f);
							}
							else if(haveBitmap && !(featureGeometry instanceof CustomPolygon)){
								nonSelectedSimpleFeatures.add(f);
							}
							else if(matrix != null){
								f.draw(canvas, matrix, maxPan);
							}
							else{
								f.draw(canvas, x, y, maxPan);
							}
						}
						else{
							if(featureGeometry instanceof Point){
								selectedPointsFeatures.add(f);
							}
							else if(haveBitmap && featureGeometry instanceof CustomPolygon){
								selectedCustomFeatures.add(f);
							}
							else{
								nonSelectedCustomFeatures.add(f);
							}
						}
					}
				}
				
				if(haveBitmap){
					int len = selectedCustomFeatures.size();
					for(int i=0; i < len; i++){
						Feature f = selectedCustomFeatures.get(i);
						if(matrix != null){
							f.draw(canvas, matrix, maxPan);
						}
						else{
							f.draw(canvas, x, y, maxPan);
						}
					}
					if(getBitmapReference() != null){
						canvas.drawBitmap(getBitmapReference(), 0, 0, null);
					}
					len = nonSelectedSimpleFeatures.size();
					for(int i=0; i < len; i++){
						Feature f = nonSelectedSimpleFeatures.get(i);
						if(matrix != null){
							f.draw(canvas, matrix, maxPan);
						}
						else{
							f.draw(canvas, x, y, maxPan);
						}
					}
				}
				
				int len = nonSelectedCustomFeatures.size();
				for(int i=0; i < len; i++){
					Feature f = nonSelectedCustomFeatures.get(i);
					if(matrix != null){
						f.draw(canvas, matrix, maxPan);
					}
					else{
						f.draw(canvas, x, y, maxPan);
					}
				}
				nonSelectedCustomFeatures.clear();
				
				len = nonSelectedPointsFeatures.size();
				for(int i=0; i < len; i++){
					Feature f = nonSelectedPointsFeatures.get(i);
					if(matrix != null){
						f.draw(canvas, matrix, maxPan);
					}
					else{
						f.draw(canvas, x, y, maxPan);
					}
				}
				nonSelectedPointsFeatures.clear();
				
				len = selectedPointsFeatures.size();
				for(int i=0; i < len; i++){
					Feature f = selectedPointsFeatures.get(i);
					if(matrix != null){
						f.draw(canvas, matrix, maxPan);
					}
					else{
						f.draw(canvas, x, y, maxPan);
					}
				}
				
				// Labels cover the whole list, not only the resizable features drawn above; the
				// forceBitmapUpdate branch does the same.
				len = _featureList.size();
				for(int i=0; i < len; i++){
					Feature f = _featureList.get(i);
					if(matrix != null){
						f.drawLabel(canvas, matrix, maxPan);
					}
					else{
						f.drawLabel(canvas, x, y, maxPan);
					}
				}
				selectedPointsFeatures.clear();
			}
			else if(forceBitmapUpdate){
				layerDraw(canvas, x, y);
				ArrayList<Feature> nonSelectedPointsFeatures = new ArrayList<Feature>();
				ArrayList<Feature> selectedPointsFeatures = new ArrayList<Feature>();
				ArrayList<Feature> nonSelectedSimpleFeatures = new ArrayList<Feature>();
				ArrayList<Feature> nonSelectedCustomFeatures = new ArrayList<Feature>();
				ArrayList<Feature> selectedCustomFeatures = new ArrayList<Feature>();
				Extent maxPan = _map.getMaxPanExtent();
				
				for(int i=0; i < _featureList.size(); i++){
					String className = _featureList.get(i).getGeometry().getClass().getSimpleName();
					Feature f = _featureList.get(i);
					Geometry featureGeometry = f.getGeometry();
					// Mirrors the resizable branch, restricted to features whose isResizable is
					// false.
					if(!f.isResizable()){
						if(!f.isSelected()){
							if(featureGeometry instanceof Point){
								nonSelectedPointsFeatures.add(f);
							}
							else if(haveBitmap && !(featureGeometry instanceof CustomPolygon)){
								nonSelectedSimpleFeatures.add(f);
							}
							else if(matrix != null){
								f.draw(canvas, matrix, maxPan);
							}
							else{
								f.draw(canvas, x, y, maxPan);
							}
						}
						else{
							if(featureGeometry instanceof Point){
								selectedPointsFeatures.add(f);
							}
							else if(haveBitmap && featureGeometry instanceof CustomPolygon){
								selectedCustomFeatures.add(f);
							}
							else{
								nonSelectedCustomFeatures.add(f);
							}
						}
					}
				}
				
				if(haveBitmap){
					int len = selectedCustomFeatures.size();
					for(int i=0; i < len; i++){
						Feature f = selectedCustomFeatures.get(i);
						if(matrix != null){
							f.draw(canvas, matrix, maxPan);
						}
						else{
							f.draw(canvas, x, y, maxPan);
						}
					}
					if(getBitmapReference() != null){
						canvas.drawBitmap(getBitmapReference(), 0, 0, null);
					}
					len = nonSelectedSimpleFeatures.size();
					for(int i=0; i < len; i++){
						Feature f = nonSelectedSimpleFeatures.get(i);
						if(matrix != null){
							f.draw(canvas, matrix, maxPan);
						}
						else{
							f.draw(canvas, x, y, maxPan);
						}
					}
				}
				
				int len = nonSelectedCustomFeatures.size();
				for(int i=0; i < len; i++){
					Feature f = nonSelectedCustomFeatures.get(i);
					if(matrix != null){
						f.draw(canvas, matrix, maxPan);
					}
					else{
						f.draw(canvas, x, y, maxPan);
					}
				}
				nonSelectedCustomFeatures.clear();
				
				len = nonSelectedPointsFeatures.size();
				for(int i=0; i < len; i++){
					Feature f = nonSelectedPointsFeatures.get(i);
					if(matrix != null){
						f.draw(canvas, matrix, maxPan);
					}
					else{
						f.draw(canvas, x, y, maxPan);
					}
				}
				nonSelectedPointsFeatures.clear();
				
				len = selectedPointsFeatures.size();
				for(int i=0; i < len; i++){
					Feature f = selectedPointsFeatures.get(i);
					if(matrix != null){
						f.draw(canvas, matrix, maxPan);
					}
					else{
						f.draw(canvas, x, y, maxPan);
					}
				}
				selectedPointsFeatures.clear();
				
				len = _featureList.size();
				for(int i=0; i < len; i++){
					Feature f = _featureList.get(i);
					if(matrix != null){
						f.drawLabel(canvas, matrix, maxPan);
					}
					else{
						f.drawLabel(canvas, x, y, maxPan);
					}
				}
			}
			else{
				// With both flags false, the plain overload handles the whole list and does not
				// use the matrix.
				draw(canvas, x, y);
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas, Extent extent, int x, int y, Matrix matrix, boolean googleLabels){
		// Combines extent and matrix. Most groups draw through the extent overloads, in the matrix
		// form when matrix is non-null, while the two bitmap-path groups use the overloads without
		// extent.
		layerDraw(canvas, extent, x, y);
		if(_visibility && inRange){
			checkStyleHandler();
			boolean haveBitmap = (getBitmapReference() != null);
			if(haveBitmap){
				resetBitmapCanvas();
			}
			ArrayList<Feature> nonSelectedPointsFeatures = new ArrayList<Feature>();
			ArrayList<Feature> selectedPointsFeatures = new ArrayList<Feature>();
			ArrayList<Feature> nonSelectedSimpleFeatures = new ArrayList<Feature>();
			ArrayList<Feature> nonSelectedCustomFeatures = new ArrayList<Feature>();
			ArrayList<Feature> selectedCustomFeatures = new ArrayList<Feature>();
			ArrayList<Feature> labelFeatures = new ArrayList<Feature>();
			
			Extent maxPan = _map.getMaxPanExtent();
			
			for(int i=0; i < _featureList.size(); i++){
				Feature f = _featureList.get(i);
				String className = f.getGeometry().getClass().getSimpleName();
				if(f.hasLabel()){
					labelFeatures.add(f);
				}
				Geometry featureGeometry = f.getGeometry();
				if(!f.isSelected()){
					if(featureGeometry instanceof Point){
						nonSelectedPointsFeatures.add(f);
					}
					else if(haveBitmap){
						if(featureGeometry instanceof CustomPolygon){
							if(matrix != null){
								f.draw(canvas, extent, matrix, maxPan, googleLabels);
							}
							else{
								f.draw(canvas, extent, x, y, maxPan, googleLabels);
							}
						}
						else{
							nonSelectedSimpleFeatures.add(f);
						}
					}
					else{
						if(matrix != null){
							f.draw(canvas, extent, matrix, maxPan, googleLabels);
						}
						else{
							f.draw(canvas, extent, x, y, maxPan, googleLabels);
						}
					}
					
				}
				else{
					if(featureGeometry instanceof Point){
						selectedPointsFeatures.add(f);
					}
					else if(haveBitmap){
						if(featureGeometry instanceof CustomPolygon){
							selectedCustomFeatures.add(f);
						}
						else{
							nonSelectedCustomFeatures.add(f);
						}
					}
					else{
						nonSelectedCustomFeatures.add(f);
					}
						
				}
			}
			
			if(haveBitmap){
				int len = selectedCustomFeatures.size();
				for(int i=0; i < len; i++){
					if(matrix != null){
						selectedCustomFeatures.get(i).draw(canvas, matrix, maxPan, googleLabels);
					}else{
						selectedCustomFeatures.get(i).draw(canvas, x, y, maxPan, googleLabels);
					}
				}
				if(getBitmapReference() != null){
					canvas.drawBitmap(getBitmapReference(), 0, 0, null);
				}
				
				len = nonSelectedSimpleFeatures.size();
				for(int i=0; i < len; i++){
					if(matrix != null){
						nonSelectedSimpleFeatures.get(i).draw(canvas, matrix, maxPan, googleLabels);
					}
					else{
						nonSelectedSimpleFeatures.get(i).draw(canvas, x, y, maxPan, googleLabels);
					}
				}
			}
			
			int len = nonSelectedCustomFeatures.size();
			for(int i=0; i < len; i++){
				if(matrix != null){
					nonSelectedCustomFeatures.get(i).draw(canvas, extent, matrix, maxPan, googleLabels);
				}
				else{
					nonSelectedCustomFeatures.get(i).draw(canvas, extent, x, y, maxPan, googleLabels);
				}
			}
			nonSelectedCustomFeatures.clear();

			len = nonSelectedPointsFeatures.size();
			for(int i=0; i < len; i++){
				if(matrix != null){
					nonSelectedPointsFeatures.get(i).draw(canvas, extent, matrix, maxPan, googleLabels);
				}
				else{
					nonSelectedPointsFeatures.get(i).draw(canvas, extent, x, y, maxPan, googleLabels);
				}
			}
			nonSelectedPointsFeatures.clear();
			
			len = selectedPointsFeatures.size();
			for(int i=0; i < len; i++){
				if(matrix != null){
					selectedPointsFeatures.get(i).draw(canvas, extent, matrix, maxPan, googleLabels);
				}else{
					selectedPointsFeatures.get(i).draw(canvas, extent, x, y, maxPan, googleLabels);
				}
			}
			selectedPointsFeatures.clear();
			
			if(!labelFeatures.isEmpty()){
				// The size is taken before the async check. On the path without the task,
				// drawLabel receives matrix as is, even when it is null.
				len = labelFeatures.size();
				if(googleLabels){
					if(_computeLabelOrientation){
						LatLng ctr = null;
						Projection googleProj = null;
						if(getMap().googleMapsViewVisible()){
							ctr = getMap().getGoogleView().getCenter();
							googleProj = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
						}
						final LatLng mapGoogleCenter = ctr;
						final Projection mapGoogleProjection = googleProj;
						new VectorAsyncTask(null,
								new GenericHandler(){
									@Override
									public void onHandle(Object data){
										int len = labelFeatures.size();
										for(int i=0; i < len; i++){
											labelFeatures.get(i).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, mapGoogleProjection, matrix);
										}
									}
								},
								new GenericHandler(){
									@Override
									public void onHandle(Object data){
										labelFeatures.clear();
									}
								},
								null).execute();
						// The early return leaves labelFeatures to the async handlers; the
						// geometry lists were already cleared above.
						return;
					}
				}
				for(int i = 0; i < len; i++){
					Feature f = labelFeatures.get(i);
					f.drawLabel(canvas, extent, matrix, maxPan, googleLabels);
				}
				labelFeatures.clear();
			}
		}
	}
	
	
	@Override
	public void draw(Canvas canvas, Extent extent, int x, int y, boolean resizableDraw, boolean forceBitmapUpdate, Matrix matrix, boolean googleLabels){
		// Same resizable/forced split as the six-argument overload, with extent-based drawing and
		// the Google label handling added. When both flags are false it delegates to draw(Canvas,
		// int, int), and extent, matrix and googleLabels go unused.
		if(resizableDraw != forceBitmapUpdate){
			layerDraw(canvas, extent, x, y);
		}
		if(_visibility && inRange){
			checkStyleHandler();
			boolean haveBitmap = (getBitmapReference() != null);
			if(haveBitmap){
				resetBitmapCanvas();
			}
			if(resizableDraw && forceBitmapUpdate){
				// nothing is drawn when both flags are set
			}
			else if(resizableDraw){
				layerDraw(canvas, extent, x, y);
				ArrayList<Feature> nonSelectedPointsFeatures = new ArrayList<Feature>();
				ArrayList<Feature> selectedPointsFeatures = new ArrayList<Feature>();
				ArrayList<Feature> nonSelectedSimpleFeatures = new ArrayList<Feature>();
				ArrayList<Feature> nonSelectedCustomFeatures = new ArrayList<Feature>();
				ArrayList<Feature> selectedCustomFeatures = new ArrayList<Feature>();
				ArrayList<Feature> labelFeatures = new ArrayList<Feature>();
				Extent maxPan = _map.getMaxPanExtent();
				
				for(int i=0; i < _featureList.size(); i++){
					Feature f = _featureList.get(i);
					String className = f.getGeometry().getClass().getSimpleName();
					// Labels are collected before the resizable filter, so labelled non-resizable
					// features also get their labels handled in this branch.
					if(f.hasLabel()){
						labelFeatures.add(f);
					}
					Geometry featureGeometry = f.getGeometry();

					if(f.isResizable()){
						if(!f.isSelected()){
							if(featureGeometry instanceof Point){
								nonSelectedPointsFeatures.add(f);
							}
							else if(haveBitmap && !(featureGeometry instanceof CustomPolygon)){
								nonSelectedSimpleFeatures.add(f);
							}
							else if(matrix != null){
								f.draw(canvas, extent, matrix, maxPan, googleLabels);
							}
							else{
								f.draw(canvas, extent, x, y, maxPan, googleLabels);
							}
							
						}
						else{
							if(featureGeometry instanceof Point){
								selectedPointsFeatures.add(f);
							}
							else if(haveBitmap){
								if(featureGeometry instanceof CustomPolygon){
									selectedCustomFeatures.add(f);
								}
								else{
									nonSelectedCustomFeatures.add(f);
								}
							}
							else{
								nonSelectedCustomFeatures.add(f);
							}
								
						}
					}
				}
				
				if(haveBitmap){
					int len = selectedCustomFeatures.size();
					for(int i=0; i < len; i++){
						if(matrix != null){
							selectedCustomFeatures.get(i).draw(canvas, matrix, maxPan, googleLabels);
						}
						else{
							selectedCustomFeatures.get(i).draw(canvas, x, y, maxPan, googleLabels);
						}
					}
					if(getBitmapReference() != null){
						canvas.drawBitmap(getBitmapReference(), 0, 0, null);
					}
					len = nonSelectedSimpleFeatures.size();
					for(int i=0; i < len; i++){
						if(matrix != null){
							nonSelectedSimpleFeatures.get(i).draw(canvas, matrix, maxPan, googleLabels);
						}else{
							nonSelectedSimpleFeatures.get(i).draw(canvas, x, y, maxPan, googleLabels);
						}
					}
				}
				
				int len = nonSelectedCustomFeatures.size();
				for(int i=0; i < len; i++){
					if(matrix != null){
						nonSelectedCustomFeatures.get(i).draw(canvas, extent, matrix, maxPan, googleLabels);
					}
					else{
						nonSelectedCustomFeatures.get(i).draw(canvas, extent, x, y, maxPan, googleLabels);
					}
				}
				nonSelectedCustomFeatures.clear();
				
				len = nonSelectedPointsFeatures.size();
				for(int i=0; i < len; i++){
					if(matrix != null){
						nonSelectedPointsFeatures.get(i).draw(canvas, extent, matrix, maxPan, googleLabels);
					}
					else{
						nonSelectedPointsFeatures.get(i).draw(canvas, extent, x, y, maxPan, googleLabels);
					}
				}
				nonSelectedPointsFeatures.clear();

				len = selectedPointsFeatures.size();
				for(int i=0; i < len; i++){
					if(matrix != null){
						selectedPointsFeatures.get(i).draw(canvas, extent, matrix, maxPan, googleLabels);
					}
					else{
						selectedPointsFeatures.get(i).draw(canvas, extent, x, y, maxPan, googleLabels);
					}
				}

				if(!labelFeatures.isEmpty()){
					len = labelFeatures.size();
					// There is no early return after starting the task here; execution continues
					// to the selectedPointsFeatures.clear() below.
					if(googleLabels && _computeLabelOrientation){
						LatLng ctr = null;
						Projection googleProj = null;
						if(getMap().googleMapsViewVisible()){
							ctr = getMap().getGoogleView().getCenter();
							googleProj = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
						}
						final LatLng mapGoogleCenter = ctr;
						final Projection mapGoogleProjection = googleProj;
						new VectorAsyncTask(null,
								new GenericHandler(){
									@Override
									public void onHandle(Object data){
										int len = labelFeatures.size();
										for(int i=0; i < len; i++){
											labelFeatures.get(i).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, mapGoogleProjection, matrix);
										}
									}
								},
								new GenericHandler(){
									@Override
									public void onHandle(Object data){
										labelFeatures.clear();
									}
								},
								null).execute();
					}
					else{
						for(int i = 0; i < len; i++){
							Feature f = labelFeatures.get(i);
							// Here labels choose between the matrix and x/y forms, the same way
							// the geometry calls do.
							if(matrix != null){
								f.drawLabel(canvas, extent, matrix, maxPan, googleLabels);
							}
							else{
								f.drawLabel(canvas, extent, x, y, maxPan, googleLabels);
							}
						}
						labelFeatures.clear();
					}
				}
				
				selectedPointsFeatures.clear();
			}
			else if(forceBitmapUpdate){
				layerDraw(canvas, extent, x, y);
				
				ArrayList<Feature> nonSelectedPointsFeatures = new ArrayList<Feature>();
				ArrayList<Feature> selectedPointsFeatures = new ArrayList<Feature>();
				ArrayList<Feature> nonSelectedSimpleFeatures = new ArrayList<Feature>();
				ArrayList<Feature> nonSelectedCustomFeatures = new ArrayList<Feature>();
				ArrayList<Feature> selectedCustomFeatures = new ArrayList<Feature>();
				ArrayList<Feature> labelFeatures = new ArrayList<Feature>();
				Extent maxPan = _map.getMaxPanExtent();
				
				for(int i=0; i < _featureList.size(); i++){
					Feature f = _featureList.get(i);
					String className = f.getGeometry().getClass().getSimpleName();
					if(f.hasLabel()){
						labelFeatures.add(f);
					}
					Geometry featureGeometry = f.getGeometry();
					// Only non-resizable features are sorted here, while labels were collected
					// from every feature just above.
					if(!f.isResizable()){
						if(!f.isSelected()){
							if(featureGeometry instanceof Point){
								nonSelectedPointsFeatures.add(f);
							}
							else if(haveBitmap && !(featureGeometry instanceof CustomPolygon)){
								nonSelectedSimpleFeatures.add(f);
							}
							else if(matrix != null){
								f.draw(canvas, extent, matrix, maxPan, googleLabels);
							}
							else{
								f.draw(canvas, extent, x, y, maxPan, googleLabels);
							}
							
						}
						else{
							if(featureGeometry instanceof Point){
								selectedPointsFeatures.add(f);
							}
							else if(haveBitmap){
								if(featureGeometry instanceof CustomPolygon){
									selectedCustomFeatures.add(f);
								}
								else{
									nonSelectedCustomFeatures.add(f);
								}
							}
							else{
								nonSelectedCustomFeatures.add(f);
							}
								
						}
					}
				}
				
				if(haveBitmap){
					int len = selectedCustomFeatures.size();
					for(int i=0; i < len; i++){
						if(matrix != null){
							selectedCustomFeatures.get(i).draw(canvas, matrix, maxPan, googleLabels);
						}
						else{
							selectedCustomFeatures.get(i).draw(canvas, x, y, maxPan, googleLabels);
						}
					}
					if(getBitmapReference() != null){
						canvas.drawBitmap(getBitmapReference(), 0, 0, null);
					}
					len = nonSelectedSimpleFeatures.size();
					for(int i=0; i < len; i++){
						if(matrix != null){
							nonSelectedSimpleFeatures.get(i).draw(canvas, matrix, maxPan, googleLabels);
						}
						else{
							nonSelectedSimpleFeatures.get(i).draw(canvas, x, y, maxPan, googleLabels);
						}
					}
				}
				
				int len = nonSelectedCustomFeatures.size();
				for(int i=0; i < len; i++){
					if(matrix != null){
						nonSelectedCustomFeatures.get(i).draw(canvas, extent, matrix, maxPan, googleLabels);
					}
					else{
						nonSelectedCustomFeatures.get(i).draw(canvas, extent, x, y, maxPan, googleLabels);
					}
				}
				nonSelectedCustomFeatures.clear();
				
				len = nonSelectedPointsFeatures.size();
				for(int i=0; i < len; i++){
					if(matrix != null){
						nonSelectedPointsFeatures.get(i).draw(canvas, extent, matrix, maxPan, googleLabels);
					}
					else{
						nonSelectedPointsFeatures.get(i).draw(canvas, extent, x, y, maxPan, googleLabels);
					}
				}
				nonSelectedPointsFeatures.clear();

				len = selectedPointsFeatures.size();
				for(int i=0; i < len; i++){
					if(matrix != null){
						selectedPointsFeatures.get(i).draw(canvas, extent, matrix, maxPan, googleLabels);
					}
					else{
						selectedPointsFeatures.get(i).draw(canvas, extent, x, y, maxPan, googleLabels);
					}
				}
				selectedPointsFeatures.clear();

				if(!labelFeatures.isEmpty()){
					len = labelFeatures.size();
					if(googleLabels){
						if(_computeLabelOrientation){
							LatLng ctr = null;
							Projection googleProj = null;
							if(getMap().googleMapsViewVisible()){
								ctr = getMap().getGoogleView().getCenter();
								googleProj = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
							}
							final LatLng mapGoogleCenter = ctr;
							final Projection mapGoogleProjection = googleProj;
							new VectorAsyncTask(null,
									new GenericHandler(){
										@Override
										public void onHandle(Object data){
											int len = labelFeatures.size();
											for(int i=0; i < len; i++){
												labelFeatures.get(i).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, mapGoogleProjection, matrix);
											}
										}
									},
									new GenericHandler(){
										@Override
										public void onHandle(Object data){
											labelFeatures.clear();
										}
									},
									null).execute();
							// Returns before the label loop below, leaving labelFeatures to the
							// async handlers.
							return;
						}
					}
					for(int i = 0; i < len; i++){
						Feature f = labelFeatures.get(i);
						if(matrix != null){
							f.drawLabel(canvas, extent, matrix, maxPan, googleLabels);
						}
						else{
							f.drawLabel(canvas, extent, x, y, maxPan, googleLabels);
						}
					}
					labelFeatures.clear();
				}
			}else{
				// Both flags false: the plain overload draws everything, without extent, matrix or
				// Google labels.
				draw(canvas, x, y);
			}
		}
	}
	
	/**
	 * Null whenever no bitmap exists; the draw overloads test this to pick the bitmap path.
	 */
	public Bitmap getBitmapReference(){
		return mCustomRenderingBitmap;
	}
	
	/**
	 * Null before the first successful allocation, after a failed one, and after destroy.
	 */
	public Canvas getBitmapReferenceCanvas(){
		return mCustomRenderingBitmapCanvas;
	}
	
	/**
	 * Erases every pixel to fully transparent, since PorterDuff CLEAR ignores the colour and
	 * zeroes both alpha and colour. It does nothing during destroy or when either the bitmap or
	 * its canvas is missing.
	 */
	public void resetBitmapCanvas(){
		if(mDestroying){
			return;
		}
		if(mCustomRenderingBitmap != null && mCustomRenderingBitmapCanvas != null){
			mCustomRenderingBitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
	}
	
	/**
	 * Makes the off-screen bitmap match the given size; note the order is height first, then
	 * width. A zero in either dimension leaves everything unchanged. An existing bitmap of the
	 * same size is kept, so repeated calls with an unchanged size neither allocate nor revisit the
	 * canvas or the CustomPolygons. ARGB_8888 costs four bytes per pixel, so a 1080 by 1920 bitmap
	 * needs 8,294,400 bytes.
	 */
	public void updateBitmapReference(int height, int width){
		if(mDestroying){
			return;
		}
		if(height == 0 || width == 0){
			return;
		}
		// The requested size is stored before allocation, so it stays recorded even if creation
		// fails.
		mCustomRenderingBitmapWidth = width;
		mCustomRenderingBitmapHeight = height;
		boolean createdNewBitmap = false;
		boolean bitmapCreationFailed = false;
		if(mCustomRenderingBitmap == null){
			try{
				mCustomRenderingBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				createdNewBitmap = true;
			}catch(OutOfMemoryError exc){
				// On OutOfMemoryError the layer is left with no bitmap, which sends later draw
				// calls down the path without one.
				System.gc();
				mCustomRenderingBitmap = null;
				bitmapCreationFailed = true;
			}
		}
		else{
			// A change in either dimension replaces the bitmap: turning 1080 by 1920 into 1920 by
			// 1080 allocates a fresh one.
			if(width != mCustomRenderingBitmap.getWidth() || mCustomRenderingBitmapHeight != mCustomRenderingBitmap.getHeight()){
				Bitmap tempBitmapRef = mCustomRenderingBitmap;
				try{
					mCustomRenderingBitmap = Bitmap.createBitmap(mCustomRenderingBitmapWidth, mCustomRenderingBitmapHeight, Bitmap.Config.ARGB_8888);
					createdNewBitmap = true;
					// The old bitmap is recycled only after the new one exists, so both are alive
					// briefly. On failure the old one is recycled anyway and the field is null.
					tempBitmapRef.recycle();
				}catch(OutOfMemoryError exc){
					mCustomRenderingBitmap = null;
					tempBitmapRef.recycle();
					bitmapCreationFailed = true;
					System.gc();
				}
			}
		}
		if(bitmapCreationFailed){
			// Dropping the canvas keeps it from pointing at a recycled bitmap, and
			// resetBitmapCanvas then does nothing.
			mCustomRenderingBitmapCanvas = null;
		}
		else if(createdNewBitmap){
			if(mCustomRenderingBitmapCanvas == null){
				mCustomRenderingBitmapCanvas = new Canvas(mCustomRenderingBitmap);
			}
			else{
				// Reusing the Canvas object keeps the references CustomPolygons already hold valid
				// for the new bitmap.
				mCustomRenderingBitmapCanvas.setBitmap(mCustomRenderingBitmap);
			}
			// Only a newly created bitmap triggers this pass, which sets the canvas on each
			// CustomPolygon currently in the list; when the size is unchanged, polygons are not
			// revisited here.
			if(!(_featureList == null)){
				Iterator<Feature> itr = _featureList.iterator();
				Feature f;
				while(itr.hasNext()){
					f = itr.next();
					if(f.getGeometry() instanceof CustomPolygon){
						CustomPolygon p = (CustomPolygon)f.getGeometry();
						p.setBitmapCanvas(getBitmapReferenceCanvas());
					}
				}
			}
		}
	}
}
