/*
 * Builds OGC WMS GetMap query strings and lays out a grid of tiles covering the map view for one
 * WMS service that serves several named sublayers. Request parameters live in two parallel lists,
 * and refresh rewrites LAYERS and STYLES from the current sublayers before handing off to the Grid
 * refresh. initTileMatrix computes each tile's extent and screen position, and createTile
 * registers this layer for each tile's "tileloaded" event. actionPerformed turns those events into
 * layer and map events and clears pending map requests. getRequest chooses the axis order and the
 * CRS or SRS key by comparing the VERSION parameter with 1.3.0.
 */
package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;

import app.util.StringUtils;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Style;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.WMSLayer;
import com.android.gsl_map_lib.tile.ResizeTransitionWMSTile;
import com.android.gsl_map_lib.tile.WMSTile;

import java.util.ArrayList;

public class WMS extends Grid
  implements ActionListener
{
  /**
   * When false, refresh does nothing at all, so LAYERS and STYLES are not rebuilt either.
   */
  public boolean _letRefreshing = true;
  public ArrayList<WMSLayer> _layers = new ArrayList<WMSLayer>();
  /**
   * Cleared by actionPerformed once isLoaded reports every tile loaded.
   */
  public boolean _loadingTiles = false;
  public Bitmap _defaultTileImage = null;

  public String _name = "OGC:WMS";
  /**
   * Index i of this list pairs with index i of the values list; setRequestParam keeps the two
   * aligned and replaces the value of a name that is already present.
   */
  public ArrayList<String> _requestParamNames = new ArrayList<String>();
  public ArrayList<String> _requestParamValues = new ArrayList<String>();
  /**
   * If true, the map's pending requests are removed on the first loaded tile; if false, only once
   * all tiles are loaded.
   */
  public boolean _removeRequestOnFirstTile = true;
  public String _url;
  /**
   * compareVersion and getRequest read the VERSION request parameter, not this field; setVersion
   * updates both.
   */
  public String _version = "1.1.0";

  /**
   * Names and values are paired by index, so paramValues must be at least as long as paramNames;
   * null values are skipped and no default parameters are added.
   */
  public WMS(String name, String url, boolean isBaseLayer, ArrayList<String> paramNames, ArrayList<String> paramValues)
  {
    super(name, isBaseLayer);
    this._url = url;
    for (int i = 0; i < paramNames.size(); i++)
    {
      String value = paramValues.get(i);
      if (value != null)
        setRequestParam(paramNames.get(i), value);
    }
    init();
  }

  public WMS(String name, String url, ArrayList<String> paramNames, ArrayList<String> paramValues)
  {
    super(name);
    this._url = url;
    for (int i = 0; i < paramNames.size(); i++)
    {
      String value = paramValues.get(i);
      if (value != null)
        setRequestParam(paramNames.get(i), value);
    }
    init();
  }

  /**
   * Without explicit parameters, the default GetMap parameters are filled in.
   */
  public WMS(String name, String url, boolean isBaseLayer)
  {
    super(name, isBaseLayer);
    this._url = url;
    _initDefaultRequestParams();
    init();
  }

  public WMS(String name, String url)
  {
    super(name);
    this._url = url;
    _initDefaultRequestParams();
    init();
  }

  /**
   * The values are stored already URL-encoded (%2F for '/') because getRequest concatenates them
   * unchanged. VERSION comes from _version, which is "1.1.0" here because field initializers run
   * before this call.
   */
  private void _initDefaultRequestParams()
  {
    setRequestParam("TRANSPARENT", "true");
    setRequestParam("VERSION", this._version);
    setRequestParam("BGCOLOR", "0xFFFFFF");
    setRequestParam("SERVICE", "WMS");
    setRequestParam("REQUEST", "GetMap");
    setRequestParam("EXCEPTIONS", "application%2Fvnd.ogc.se_inimage");
    setRequestParam("FORMAT", "image%2Fpng");
  }

  /**
   * Every loaded tile fires "layerloaded". The map's pending requests are removed either on this
   * first tile or, if _removeRequestOnFirstTile is false, only when isLoaded reports completion,
   * which also fires "alltilesloaded" on the layer and on the map.
   */
  @Override
  public boolean actionPerformed(Event event)
  {
    if (event.getType().compareTo("tileloaded") == 0)
    {
      this._events.trigger(new Event("layerloaded", this));
      if (this._removeRequestOnFirstTile)
        getMap().removePendingLayerRequests();
      if (isLoaded())
      {
        if (!this._removeRequestOnFirstTile)
          getMap().removePendingLayerRequests();
        this._events.trigger(new Event("alltilesloaded", this));
        if (getMap() != null)
          StringUtils.triggerEvent("alltilesloaded", getMap().getEvents());
        setLoadingTiles(false);
      }
    }
    return false;
  }

  public int addLayer(WMSLayer layer)
  {
    return addLayer(layer, true);
  }

  /**
   * refresh runs on every add so LAYERS and STYLES include the new sublayer. The return value is
   * the new index; for example, the third layer added returns 2.
   */
  public int addLayer(WMSLayer layer, boolean refreshMap)
  {
    this._layers.add(layer);
    layer.setService(this);
    refresh();
    if (refreshMap)
    {
      Map map = this._map;
      if (map != null)
        map.refreshMap();
    }
    return -1 + this._layers.size();
  }

  /**
   * Drains the caller's list, which ends up empty, adding each layer without a map refresh, then
   * refreshes the map once.
   */
  public int addLayers(ArrayList<WMSLayer> layers)
  {
    boolean letRefreshing = this._letRefreshing;
    while (layers.size() > 0)
      addLayer(layers.remove(0), false);
    this._letRefreshing = letRefreshing;
    refresh();
    if (this._map != null)
      this._map.refreshMap();
    return -1 + this._layers.size();
  }

  /**
   * The position is an index into the list after the layer has been removed; ArrayList.add throws
   * if it exceeds the remaining size. This method does not call refresh itself. It returns -1 when
   * the layer is absent.
   */
  public int changeLayerPosition(WMSLayer layer, int position)
  {
    int index = this._layers.indexOf(layer);
    if (index > -1)
    {
      WMSLayer movedLayer = this._layers.remove(index);
      this._layers.add(position, movedLayer);
      if (this._map != null)
        this._map.refreshMap();
      return this._layers.indexOf(movedLayer);
    }
    return -1;
  }

  @Override
  public void changeProjection(String projection)
  {
    super.changeProjection(projection);
  }

  /**
   * The sign is reversed from compareTo: -1 means the current VERSION is newer than the argument
   * and 1 means it is older. For example, VERSION "1.1.0" against "1.3.0" has equal majors and
   * minor 1 < 3, so it returns 1. Both strings need three dot-separated integers, and VERSION must
   * be set.
   */
  public int compareVersion(String version)
  {
    String[] currentParts = getRequestParamValue("VERSION").split("\\.");
    int currentMajor = Integer.parseInt(currentParts[0]);
    int currentMinor = Integer.parseInt(currentParts[1]);
    int currentPatch = Integer.parseInt(currentParts[2]);
    String[] otherParts = version.split("\\.");
    int otherMajor = Integer.parseInt(otherParts[0]);
    int otherMinor = Integer.parseInt(otherParts[1]);
    int otherPatch = Integer.parseInt(otherParts[2]);
    if (currentMajor > otherMajor)
      return -1;
    if (currentMajor < otherMajor)
      return 1;
    if (currentMinor > otherMinor)
      return -1;
    if (currentMinor < otherMinor)
      return 1;
    if (currentPatch > otherPatch)
      return -1;
    if (currentPatch < otherPatch)
      return 1;
    return 0;
  }

  /**
   * Registering for "tileloaded" is what routes tile completion into actionPerformed.
   */
  @Override
  public WMSTile createTile(int col, int row, Pixel pixel)
  {
    WMSTile tile;
    if ((this._transitionEffect != null) && (this._transitionEffect.compareTo("resize") == 0))
      tile = new ResizeTransitionWMSTile(col, row, pixel, this);
    else
      tile = new WMSTile(col, row, pixel, this);
    tile.getEvents().register(this, "tileloaded");
    return tile;
  }

  public Bitmap getDefaultTileImage()
  {
    return this._defaultTileImage;
  }

  public WMSLayer getLayer(int index)
  {
    return this._layers.get(index);
  }

  public int getLayerPosition(WMSLayer layer)
  {
    return this._layers.indexOf(layer);
  }

  /**
   * For example, sublayers with names "a" and "b" give "a,b".
   */
  public String getLayersNames()
  {
    String names = "";
    for (int i = 0; i < this._layers.size(); i++)
    {
      String namesString = this._layers.get(i).getNamesString();
      if (namesString != null)
      {
        // Layers whose string is null add nothing and no separator; getLayersStyles skips the
        // same layers, so LAYERS and STYLES stay in step.
        if (names.compareTo("") != 0)
          names = StringUtils.appendText(names, ",");
        names = StringUtils.appendText(names, namesString);
      }
    }
    return names;
  }

  /**
   * The separator depends on whether an earlier layer was listed, not on the text being empty, so
   * styles "" and "s" give ",s" and keep their positions.
   */
  public String getLayersStyles()
  {
    String styles = "";
    boolean listed = false;
    for (int i = 0; i < this._layers.size(); i++)
    {
      String stylesString = this._layers.get(i).getStylesString();
      if (stylesString != null)
      {
        if (listed)
          styles = StringUtils.appendText(styles, ",");
        styles = StringUtils.appendText(styles, stylesString);
        listed = true;
      }
    }
    return styles;
  }

  public int getNumLayers()
  {
    return this._layers.size();
  }

  /**
   * Parameters are appended in their insertion order, each followed by '&'; entries with null or
   * empty names are skipped.
   */
  public String getRequest(int width, int height, Extent extent)
  {
    String request = this._url + (this._url.contains("?") ? "&" : "?");
    for (int i = 0; i < this._requestParamNames.size(); i++)
    {
      String paramName = getRequestParamName(i);
      String paramValue = getRequestParamValue(paramName);
      if ((paramName != null) && (paramName.compareTo("") != 0))
        request = request + paramName + "=" + paramValue + "&";
    }
    // changeProjection is called on the passed extent itself; no copy is made here.
    if (getProjection().compareTo(extent.getProjection()) != 0)
      extent.changeProjection(getProjection());
    // Geographic projections in WMS 1.3.0 and later use latitude/longitude axis order
    boolean latLon = isLatLon();
    StringBuilder builder = StringUtils.startBuilder(request, "BBOX=");
    double lastCoordinate;
    if (latLon)
    {
      builder.append(extent.getMinY());
      builder.append(",");
      builder.append(extent.getMinX());
      builder.append(",");
      builder.append(extent.getMaxY());
      builder.append(",");
      lastCoordinate = extent.getMaxX();
    }
    else
    {
      builder.append(extent.getMinX());
      builder.append(",");
      builder.append(extent.getMinY());
      builder.append(",");
      builder.append(extent.getMaxX());
      builder.append(",");
      lastCoordinate = extent.getMaxY();
    }
    String bboxRequest = builder.append(lastCoordinate).append("&").toString();
    // versionOrder <= 0 means VERSION is 1.3.0 or newer, which uses CRS; older versions use SRS.
    // With VERSION 1.3.0 and EPSG:4326, the tail reads
    // BBOX=minY,minX,maxY,maxX&CRS=EPSG:4326&WIDTH=w&HEIGHT=h.
    int versionOrder = compareVersion("1.3.0");
    String sizedRequest = StringUtils.builderOf(bboxRequest).append(versionOrder <= 0 ? "CRS=" : "SRS=").append(getProjection()).append("&")
        .toString() + "WIDTH=" + width + "&";
    return sizedRequest + "HEIGHT=" + height;
  }

  public String getRequestParamName(int index)
  {
    return this._requestParamNames.get(index);
  }

  /**
   * Returns the value of the first matching name, or null when the name is absent.
   */
  public String getRequestParamValue(String name)
  {
    int index = this._requestParamNames.indexOf(name);
    if (index >= 0)
      return this._requestParamValues.get(index);
    return null;
  }

  /**
   * Pairs with getRequestParamName for index-based iteration.
   */
  public String getRequestParamValueBtIndex(int index)
  {
    return this._requestParamValues.get(index);
  }

  public String getUrl()
  {
    return this._url;
  }

  public String getVersion()
  {
    return this._version;
  }

  public void init()
  {
    setType("WMS");
  }

  /**
   * Requires a map and _maxExtent to be set. Tiles are aligned to a grid anchored at _maxExtent's
   * lower-left corner, so tile edges stay fixed while the view pans.
   */
  @Override
  public void initTileMatrix()
  {
    setExtent(getMap().getExtent());
    StringUtils.triggerEvent("beforetilematrixload", this._events);
    // Adds (1 + buffer) extra tiles on each side; a buffer of 0 gives 2 extra rows and 2 extra
    // columns.
    int extraTiles = 2 * (1 + this._buffer);
    int minRows = (int)Math.ceil(getMap().getHeight() / this._tileHeight) + extraTiles;
    int minCols = (int)Math.ceil(getMap().getWidth() / this._tileWidth) + extraTiles;
    Extent maxExtent = this._maxExtent;
    Extent extent = getExtent();
    double resolution = getMap().getResolution();
    double tileSpanX = this._tileWidth * resolution;
    double tileSpanY = resolution * this._tileHeight;
    // This is how many tile widths the view's left edge lies from the max extent's left edge. With
    // 256-px tiles at resolution 10, the span is 2560; a 6000-unit gap gives 2.34375, startCol 2
    // (buffer 0), tileLeft at gap 5120, and pixelX -(0.34375 * 256) = -88.
    double colOffset = (extent.getMinX() - maxExtent.getMinX()) / tileSpanX;
    double startCol = Math.floor(colOffset) - this._buffer;
    double tileLeft = startCol * tileSpanX + maxExtent.getMinX();
    // Rounding up makes the first row's top edge lie at or above the view's top, so startPixelY is
    // zero or negative: the part of that tile above the screen.
    double rowOffset = (extent.getMaxY() - (maxExtent.getMinY() + tileSpanY)) / tileSpanY;
    double startRow = Math.ceil(rowOffset) + this._buffer;
    double startBottom = startRow * tileSpanY + maxExtent.getMinY();
    int startPixelY = (int)(-(startRow - rowOffset) * this._tileHeight);
    int col = 0;
    double pixelX = -(colOffset - startCol) * this._tileWidth;
    // Fill columns left to right and rows top to bottom until the buffered view is covered
    while (true)
    {
      int nextCol = col + 1;
      ArrayList<Tile> column;
      // An existing column list is reused in place; removing it and inserting at the same index
      // keeps its position, and a null slot is replaced with an empty list.
      if (col < this._tileMatrix.size())
      {
        column = this._tileMatrix.remove(col);
        if (column == null)
          column = new ArrayList<Tile>();
      }
      else
        column = new ArrayList<Tile>();
      this._tileMatrix.add(col, column);
      double pixelY = startPixelY;
      double tileBottom = startBottom;
      int row = 0;
      while (true)
      {
        double tileRight = tileLeft + tileSpanX;
        Extent tileExtent = new Extent(Double.valueOf(tileLeft).doubleValue(), Double.valueOf(tileBottom).doubleValue(), Double.valueOf(tileRight).doubleValue(), Double.valueOf(tileBottom + tileSpanY).doubleValue(), getProjection());
        Pixel pixel = new Pixel((int)pixelX, (int)pixelY);
        int nextRow = row + 1;
        // A new tile is created only for a missing or null slot; existing tiles are repositioned.
        if ((row >= column.size()) || (column.get(row) == null))
          addTile(col, row);
        Tile tile = getTile(col, row);
        tile.setColIndex(col);
        tile.setRowIndex(row);
        // With the resize transition the old image is kept for the effect; otherwise the tile is
        // cleared only when clear-on-refresh is set.
        if (((this._transitionEffect == null) || (this._transitionEffect.compareTo("resize") != 0)) && (getClearOnRefresh()))
          tile.clear();
        tile.moveTo(tileExtent, pixel);
        tileBottom -= tileSpanY;
        pixelY += this._tileHeight;
        // A column ends once the next tile's bottom falls below the view minus the buffer and at
        // least minRows rows are filled. Because each column restarts at startBottom, every column
        // gets the same row count, so nextRow and nextCol are the grid size handed to
        // removeExcessTiles.
        if (!(tileBottom >= extent.getMinY() - this._buffer * tileSpanY) && (nextRow >= minRows))
        {
          pixelX += this._tileWidth;
          if (!(tileRight <= tileSpanX * this._buffer + extent.getMaxX()) && (nextCol >= minCols))
          {
            removeExcessTiles(nextCol, nextRow);
            spiralTileLoad();
            return;
          }
          col = nextCol;
          tileLeft = tileRight;
          break;
        }
        row = nextRow;
      }
    }
  }

  /**
   * The codes are matched as exact, case-sensitive strings.
   */
  public boolean isGeographicalProjection()
  {
    return (getProjection().compareTo("EPSG:4258") == 0) || (getProjection().compareTo("EPSG:4326") == 0) || (getProjection().compareTo("EPSG:4230") == 0);
  }

  /**
   * Only true for VERSION 1.3.0 or newer combined with one of the geographic codes.
   */
  public boolean isLatLon()
  {
    if (compareVersion("1.3.0") > 0)
      return false;
    return isGeographicalProjection();
  }

  public boolean isLoadingTiles()
  {
    return this._loadingTiles;
  }

  /**
   * LAYERS and STYLES are rebuilt from the current sublayers before the base refresh, so every
   * request made afterwards lists them.
   */
  @Override
  public void refresh()
  {
    if (this._letRefreshing)
    {
      setRequestParam("LAYERS", getLayersNames());
      setRequestParam("STYLES", getLayersStyles());
      super.refresh();
    }
  }

  /**
   * Only the map is refreshed here; LAYERS and STYLES are rebuilt at the next refresh.
   */
  public boolean removeLayer(WMSLayer layer)
  {
    int index = this._layers.indexOf(layer);
    if (index >= 0)
    {
      this._layers.remove(index);
      if (this._map != null)
        this._map.refreshMap();
      return true;
    }
    return false;
  }

  public void setDefaultTileImage(Bitmap bitmap)
  {
    this._defaultTileImage = bitmap;
  }

  /**
   * Styles pair with names by position. For example, "a,b" with "s1" gives a with style s1 and b
   * with none. Each addLayer refreshes the map.
   */
  public void setLayers(String layerNames, String styleNames)
  {
    while (getNumLayers() > 0)
      removeLayer(getLayer(0));
    String[] names = layerNames.split(",");
    String[] styles = null;
    ArrayList<Style> styleList = new ArrayList<Style>();
    if (styleNames != null)
      styles = styleNames.split(",");
    for (int i = 0; i < names.length; i++)
    {
      WMSLayer layer;
      if ((styles != null) && (i < styles.length))
      {
        styleList.clear();
        styleList.add(new Style(styles[i]));
        layer = new WMSLayer(names[i], names[i], styleList);
      }
      else
        layer = new WMSLayer(names[i]);
      addLayer(layer);
    }
  }

  public void setLoadingTiles(boolean loadingTiles)
  {
    this._loadingTiles = loadingTiles;
  }

  public void setRemoveRequestOnFirstTile(boolean removeRequestOnFirstTile)
  {
    this._removeRequestOnFirstTile = removeRequestOnFirstTile;
  }

  /**
   * Replacing an existing value keeps the parameter's original position in the request string.
   */
  public void setRequestParam(String name, String value)
  {
    int index = this._requestParamNames.indexOf(name);
    if (index >= 0)
    {
      this._requestParamValues.set(index, value);
      return;
    }
    this._requestParamNames.add(name);
    this._requestParamValues.add(value);
  }

  public void setUrl(String url)
  {
    this._url = url;
  }

  /**
   * Updating the VERSION parameter changes the axis order and the CRS/SRS choice in getRequest.
   */
  public void setVersion(String version)
  {
    this._version = version;
    setRequestParam("VERSION", version);
  }

  /**
   * Walks every slot of every column and casts each tile to WMSTile.
   */
  public void stopRequests()
  {
    int columnCount = this._tileMatrix.size();
    for (int j = 0; j < columnCount; j++)
    {
      ArrayList<Tile> column = this._tileMatrix.get(j);
      int rowCount = column.size();
      for (int m = 0; m < rowCount; m++)
        ((WMSTile)column.get(m)).stopRequest();
    }
  }
}
