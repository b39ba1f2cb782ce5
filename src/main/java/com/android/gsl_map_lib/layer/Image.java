package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;

import app.util.StringUtils;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.tile.ImageTile;

import java.util.ArrayList;

/**
 * Capa de tipo imagen
 */
public class Image extends Layer{
	public Bitmap image = null;
	public Extent extent = null;
	public Integer sizeH = null;
	public Integer sizeW = null; 
	public ImageTile tile = null;  // Objeto imagen que podrá tratar el SDK
	public Double aspectRatio = null;
	public int currentZoomLevel=0;
	public Integer imageResourceId = null;
	public ArrayList<Double> _resolutionList = null; // Lista de valores de resolucion utilizada para especificar niveles de zoom
	public Integer maxZoomLevels = null; // Número de niveles de zoom a crear en caso de ser una capa tileada
	public Integer relativeZoomLvelForMaxResolution = null; // Nivel de zoom del mapa respecto al que se especifica la resolución máxima de la imagen.
	/**
	 * Constructor del objeto Imagen por defecto
	 */
	public Image(){
		super();
		init(null, null, null);
	}
		
	/**
	 * Constructor del objeto Imagen por nombre.
	 * 
	 * @param name Nombre de la capa. Se establecerá cuando la capa se añada
	 * a un mapa.
	 */
	public Image(String name) {
		super(name);
		init(null, null, null);
	}
	
	
	/**
	 * Constructor del objeto Imagen por nombre y recurso imagen.
	 * 
	 * @param name Nombre de la capa. Se establecerá cuando la capa se añada
	 * a un mapa.
	 * @param imageResource Recurso con la imagen a representar.
	 * @param e Extent de la imagen.
	 * @param sizeW Tama.o horizontal de la imagen.
	 * @param sizeH Tama.o vertical de la imagen.
	 */
	public Image(String name, int imageResource, Extent e, int sizeW, int sizeH){
		super(name);
		init(e, sizeW, sizeH);
		imageResourceId = imageResource;
	}
	/**
	 * Constructor del objeto Imagen por nombre y bitmap.
	 * 
	 * @param name Nombre de la capa. Se establecerá cuando la capa se añada
	 * a un mapa.
	 * @param image Bitmap con la imagen a representar.
	 * @param e Extent de la imagen.
	 * @param sizeW Tama.o horizontal de la imagen.
	 * @param sizeH Tama.o vertical de la imagen.
	 */
	public Image(String name, Bitmap image, Extent e, int sizeW, int sizeH){
		super(name);		
		init(e, sizeW, sizeH);
		setImageBitmap(image);
	}

	
	
	/**
	 * Inicializa el objeto imagen
	 * 
	 * @param e Extent del objeto
	 * @param sizeW Tama.o horizontal de la imagen
	 * @param sizeH Tama.o vertical de la imagen
	 */
	public void init(Extent e, Integer sizeW, Integer sizeH){
		setType("Image");
		setIsBaseLayer(true);
		if(e != null){
			this.extent = e;
		}
		if(sizeH != null){
			this.sizeH = sizeH;
		}
		if(sizeW != null){
			this.sizeW = sizeW;
		}
		this.calculateAspectRatio();
	}
	
	/**
	 *	Calcula el valor de aspect ratio del extent de la imagen (resolución en y / resolución en x)
	 */
	private void calculateAspectRatio(){
		if(this.extent != null && this.sizeH != null && this.sizeH !=0 && this.sizeW != null && this.sizeW != 0){
			// aspectRatio is vertical resolution over horizontal resolution; for an extent of
			// 1000x500 map units drawn at 100x100 pixels it is (500/100)/(1000/100) = 0.5. Both
			// sizes must be non-zero or nothing is computed and the previous values stay.
			this.aspectRatio = (this.extent.getHeight()/this.sizeH)/(this.extent.getWidth()/this.sizeW);
			// maxResolution is the horizontal resolution scaled by aspectRatio, which works out to
			// the vertical resolution: with the numbers above, 1000*0.5/100 = 5.
			this.maxResolution = (this.extent.getWidth() * this.aspectRatio)/this.sizeW;
		}
	}
	
	/**
	 * Genera la lista de resoluciones de los niveles de zoom en función del número de niveles especificados
	 * @param baseResolution Resolucion a partir de la cual calcular las resoluciones de los niveles
	 * @param relativeZoom nivel de zoom respecto al que se especifica la resolución máxima para ver la imagen a resolución uno.
	 */
	private void _generateResList(double baseResolution, int relativeZoom){
		if(this._resolutionList == null){
			this._resolutionList = new ArrayList<Double>();
		}
		this._resolutionList.clear();
		// The list starts relativeZoom doublings above baseResolution, so baseResolution itself
		// falls at index relativeZoom; with base 5 and relativeZoom 2 the first entry is 20.
		double aResolution = baseResolution * Math.pow(2, relativeZoom);
		// Each level halves the resolution: base 5, relativeZoom 2, three levels give 20, 10, 5.
		// maxZoomLevels must be set before this runs or unboxing it throws.
		for(int i=0; i < this.maxZoomLevels; i++){
			this._resolutionList.add(aResolution);
			aResolution/=2;
		}		
	}
	
	@Override
	public Image clone(){
		// The size arguments are passed as sizeH then sizeW into a constructor that expects width
		// first, and extent and _maxExtent must be non-null or clone throws.
		Image i = new Image(new String(this._name), this.image, this.extent.clone(), this.sizeH, this.sizeW);
		i._maxExtent = this._maxExtent.clone();
		return i;
	}
	
	@Override
	public void draw(Canvas canvas, int offsetX, int offsetY){
		super.draw(canvas, offsetX, offsetY);
		if(this._visibility && this.inRange){
			if(this.tile != null){
				this.tile.draw(canvas, offsetX, offsetY);
			}
		}
	}
	
	@Override
	public void draw(Canvas canvas, int offsetX, int offsetY, Matrix matrix){
		super.draw(canvas, offsetX, offsetY);
		if(this._visibility && this.inRange){
			if(this.tile != null){
				this.tile.draw(canvas, offsetX, offsetY, matrix);
			}
		}
	}
	
	/**
	 * Devuelve la imagen
	 */
	public Bitmap getImage(){
		return this.image;
	}
	
	/**
	 * Indica el zoom level respecto al que se especifica la maxResolution.
	 * @return posicion del zoom respecto del que se especifica
	 */
	public Integer getRelativeZoomLevelForMaxResolution() {
		return relativeZoomLvelForMaxResolution;
	}

	/**
	 * @return the _resolutionList
	 */
	public ArrayList<Double> getResolutionList() {
		return _resolutionList;
	}

	@Override
	public void onBeforeRemove(){
		super.onBeforeRemove();
		this.extent = null;
		if(this.tile != null){
			this.tile.destroyTile();
			this.tile = null;
		}
		if(this.image != null){
			this.image.recycle();
		}
		this.image = null;
		this.imageResourceId = null;
		this.aspectRatio  =null;
		this.sizeH = null;
		this.sizeW = null;
		if(this._resolutionList != null){
			this._resolutionList.clear();
			this._resolutionList = null;
		}
		this.maxZoomLevels = null;
	}
	
	@Override
	public void refresh(){
		if(this.extent == null || this.sizeH == null || this.sizeW == null || this._map == null){
			return;
		}
		// A missing tile forces the full path below even when the zoom level has not changed.
		boolean notCreated = (this.tile == null) ? true : false;
		int zoomLvl = this.getMap().getZoomLvl(); 
		// On a zoom change the pixel size is recomputed from the map resolution before the tile is
		// placed, so the tile gets the new size.
		if(this.currentZoomLevel != zoomLvl || notCreated){
			this.setTileSize();
			Coordinates topLeft = new Coordinates(this.extent.getMinX(), this.extent.getMaxY(), this.extent.getProjection());
			Pixel topLeftPixel = this._map.getPixelFromCoord(topLeft);
			if(notCreated){				
				this.tile = new ImageTile(this.sizeW, this.sizeH, topLeftPixel, this);
				if(this.image != null && this.tile.getGraphicObject() == null){
					this.tile.setGraphicObject(this.image);
					this.tile.setPixel(topLeftPixel.clone());
				}
			}
			else{
				if(this.image != null && this.tile.getGraphicObject() == null){
					this.tile.setGraphicObject(this.image);					
				}
				this.tile.setPixel(topLeftPixel.clone());
				this.tile.setSize(this.sizeW, this.sizeH);				
			}
			this.currentZoomLevel = zoomLvl;
		}
		else{
			// The same zoom level keeps the current size and only moves the tile to follow
			// panning; the tile is non-null here because notCreated was false.
			if(this.image != null && this.tile.getGraphicObject() == null){
				this.tile.setGraphicObject(this.image);
			}
			Coordinates topLeft = new Coordinates(this.extent.getMinX(), this.extent.getMaxY(), this.extent.getProjection());
			Pixel topLeftPixel = this._map.getPixelFromCoord(topLeft);
			this.tile.setPixel(topLeftPixel.clone());
		}
	}
	
	
	
	/**
	 * Establece el mapa de bits a visualizar por la imagen
	 * @param image
	 */
	public void setImageBitmap(Bitmap image){
		this.image = image;
		// The old tile is destroyed so the next refresh builds a new one around the new bitmap.
		if(this.tile != null){
			this.tile.destroyTile();
			this.tile = null; 
		}
		// The bitmap must be non-null; a failed resource decode that returns null reaches this
		// line.
		this.setImageSize(this.image.getWidth(), this.image.getHeight());
		this.refresh();
	}
	
	/**
	 * Establece el Extent de la imagen
	 * @param extent
	 */
	public void setImageExtent(Extent extent){
		this.setImageExtent(extent, false);
	}

	
	/**
	 * Establece el Extent de la imagen, forzando el recálculo si se indica
	 * @param extent
	 */
	public void setImageExtent(Extent extent, boolean force){
		// The extent is compared by reference, so a changed extent object that is the same
		// instance is only recalculated when force is true.
		if(this.extent!=extent || force){
			this.extent = extent;
			this.calculateAspectRatio();
			// Resolution levels are derived from maxResolution, so they are rebuilt after the
			// aspect ratio changes.
			if(this.maxZoomLevels != null && this.maxZoomLevels != 0){			
				this.setZoomLevels(this.maxZoomLevels);
			}
		}
	}

	/**
	 * Establece el recurso imagen de la capa.
	 * @param imageResource
	 */
	public void setImageResource(int imageResource){
		this.setImageResource(imageResource, null);
	}

	/**
	 * Establece el recurso imagen de la capa.
	 * @param imageResource Identificador del recurso asociado con la imagen.
	 * @param opt Opciones de decodificación del recurso asociado con la imagen.
	 */
	public void setImageResource(int imageResource, BitmapFactory.Options opt){
		Bitmap bitmap = null;
		
		if(opt == null){
			// Decoding a resource needs the map's context, so without a map the call logs and
			// leaves the image unchanged.
			if(this.getMap() == null || this.getMap().getContext() == null){
				Log.e("[Layer.Image]", "No existe el mapa o el contexto no est\ufffd definido");
				return;
			}
			
			if(this.imageResourceId == null || this.imageResourceId != imageResource){
				this.imageResourceId = imageResource;
			}
			bitmap = BitmapFactory.decodeResource(this.getMap().getContext().getResources(), imageResource);		
		} else {
			if(this.getMap() == null || this.getMap().getContext() == null){
				Log.e("[Layer.Image]", "No existe el mapa o el contexto no est\ufffd definido");
				return;
			}
			
			if(this.imageResourceId == null || this.imageResourceId != imageResource){
				this.imageResourceId = imageResource;
			}
			bitmap = BitmapFactory.decodeResource(this.getMap().getContext().getResources(), imageResource, opt);
		}
		
		
		this.setImageBitmap(bitmap);
	}
	
	/**
	 * Establece el tama.o de la imagen especificada
	 * @param sizeW tama.o horizontal de la imagen
	 * @param sizeH Tama.o vertical de la imagen
	 */
	public void setImageSize(int sizeW, int sizeH){
		boolean changed = false;
		// The new size is recorded when the field is unset or when it differs from the stored
		// value.
		if((this.sizeH == null) || ( this.sizeH != null && this.sizeH !=sizeH)){
			this.sizeH = sizeH;
			changed = true;
		}
		
		if((this.sizeW == null) || ( this.sizeW != null && this.sizeW !=sizeW)){
			this.sizeW = sizeW;
			changed = true;
		}
		if(changed){
			this.calculateAspectRatio();
			if(this.maxZoomLevels != null && this.maxZoomLevels != 0){			
				this.setZoomLevels(this.maxZoomLevels);
			}
		}
		
		// The tile is resized even when the size did not change, keeping it in step with the
		// fields.
		if(this.tile != null){
			this.tile.setSize(this.sizeW, this.sizeH);
		}
		
		
	}
	
	@Override
	public void setMap(Map map) {
		// maxResolution is filled in only if it has not been computed yet; it is set before
		// super.setMap so that the zoom levels exist when the layer joins the map.
		if(this.maxResolution == null && this.aspectRatio != null && this.extent != null && this.sizeW != null){
			this.maxResolution = (this.aspectRatio * this.extent.getWidth())/this.sizeW;
			if(this.maxZoomLevels != null && this.maxZoomLevels != 0){			
				this.setZoomLevels(this.maxZoomLevels);
			}
		}
		super.setMap(map);
		// getMap must return the map just set, otherwise this throws.
		this.currentZoomLevel = this.getMap().getZoomLvl();
		// A resource id given before the layer had a map can only be decoded now that a context is
		// reachable.
		if(this.imageResourceId != null){
			this.setImageResource(this.imageResourceId);
		}
	}

	
	/**
	 * Establece el nivel de zoom del mapa respecto al que se especifica la resolución máxima de la imagen
	 * @param relativeZoomLvelForMaxResolution
	 */
	public void setRelativeZoomLevelForMaxResolution(
			Integer relativeZoomLvelForMaxResolution) {
		this.relativeZoomLvelForMaxResolution = relativeZoomLvelForMaxResolution;
	}

	/**
	 * Establece el tama.o con el que se mostrar\ufffd la imagen, dependiendo del zoom del mapa actual.  
	 */
	public void setTileSize(){
		if(this.extent == null || this._map == null){
			return;
		}
		// Pixel size is rounded up, so an extent of 1000 units at resolution 3 gives 334 pixels.
		this.sizeW = (int)Math.ceil(this.extent.getWidth() / this._map.getResolution());
		this.sizeH = (int)Math.ceil(this.extent.getHeight() / this._map.getResolution());
		this.calculateAspectRatio();
	}

	/**
	 * Establece el número de niveles de zoom de la capa.
	 * @param maxZoomLevels número de niveles de zoom a generar; 0 elimina la lista de resoluciones.
	 */
	public void setZoomLevels(int maxZoomLevels){
		this.maxZoomLevels = maxZoomLevels;
		if(this.maxZoomLevels != 0){
			if(this.maxResolution != null){
				this._generateResList(this.maxResolution, (this.relativeZoomLvelForMaxResolution != null) ? this.relativeZoomLvelForMaxResolution : 0);
				// The minimum resolution is taken as the element at index 1 of the generated list.
				this.setMinResolution( (Double) StringUtils.getElementAt(this._resolutionList, 1));
				this.alwaysInRange = true;
				// The map's resolutions are replaced only when this layer is the map's base layer,
				// matched by name.
				if(this.getMap()!= null && this.getMap().getBaseLayer().getName().compareTo(this.getName()) == 0){
					this.getMap().changeResolutions(this._resolutionList);
				}
			}
		}
		else{
			// Clearing the levels leaves the layer always in range with no minimum resolution.
			this.alwaysInRange = true;
			this.setMinResolution(null);
			if(this._resolutionList != null){
				this._resolutionList.clear();
				this._resolutionList = null;
			}
		}
		
	}	

	@Override
	public void changeProjection(String projection) {
		if(this.extent != null){
			this.extent.changeProjection(projection);
			// Force is needed because the extent is changed in place and would otherwise be
			// skipped by the reference check.
			this.setImageExtent(this.extent, true);
		}
		super.changeProjection(projection);
		// -1 matches no zoom level, so the next refresh repositions and resizes the tile.
		this.currentZoomLevel = -1;
	}	
	
}
