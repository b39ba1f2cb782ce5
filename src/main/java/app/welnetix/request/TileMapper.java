/*
 * Serves a GetMap request by choosing a configured tile provider and returning one tile's bytes.
 * getMap narrows a copy of the provider list by first layer, first style, format and SRS, in that
 * order. It then searches the remaining providers' tile matrices for one whose tile size equals
 * the requested width and height and that can locate the bounding box. The static instance is set
 * by WmscSetup.configure and read through getInstance.
 */
package app.welnetix.request;

import app.tiles.TileCoordinate;
import app.tiles.TileException;
import app.tiles.TileMatrixInfo;
import app.tiles.TileMatrixSetInfo;
import app.tiles.TileProvider;
import java.util.Vector;

public class TileMapper {
    /**
     * Holds the provider array as given to the constructor; getMap filters a copy and never
     * changes this array.
     */
    public TileFetcherList fetcherList;
    public static TileMapper instance;

    public byte[] getMap(final GetMapRequest request) throws TileException {
        TileProvider[] tileProviders = this.fetcherList.getTileFetchers();
        TileCoordinate tileCoordinate = null;
        // Copies the providers into a Vector so they can be removed without touching the shared
        // array.
        final Vector<TileProvider> providers = new Vector<TileProvider>(tileProviders.length);
        for (int i = 0; i < tileProviders.length; ++i) {
            providers.add(tileProviders[i]);
        }
        // Iterates backwards so that remove(i) does not shift entries not yet visited. Layer names
        // are compared by exact, case-sensitive equality.
        for (int i = providers.size(); --i >= 0;) {
        	final TileProvider provider = providers.get(i);
        	final TileMatrixSetInfo info = provider.getTileMatrixSetInfo();
        	final String layer = info.getLayer();
        	boolean found = true;
          	if (request.getLayers()[0].compareTo(layer) != 0) {
           		found = false;
           	}
           	if (!found) {
           		providers.remove(i);
           	}
        }
        // Each filter throws its own code when it empties the list, so the error names the first
        // parameter that no provider matches.
        if (providers.size() == 0) {
        	throw new TileException("LayerNotDefined", "El valor del par\ufffdmetro LAYERS es incorrecto");
        }
        // Styles were padded by GetMapRequest, so an empty STYLES value is compared here as
        // default.
        for (int i = providers.size(); --i >= 0;) {
        	final TileProvider provider = providers.get(i);
        	final TileMatrixSetInfo info = provider.getTileMatrixSetInfo();
        	final String layer = info.getStyle();
        	boolean found = true;
          	if (request.getStyles()[0].compareTo(layer) != 0) {
           		found = false;
           	}
           	if (!found) {
           		providers.remove(i);
           	}
        }
        if (providers.size() == 0) {
        	throw new TileException("StyleNotDefined", "El valor del par\ufffdmetro STYLES es incorrecto");
        }
        for (int i = providers.size(); --i >= 0;) {
        	final TileProvider provider = providers.get(i);
        	final TileMatrixSetInfo info = provider.getTileMatrixSetInfo();
        	final String layer = info.getFormat();
        	boolean found = true;
          	if (request.getFormat().compareTo(layer) != 0) {
           		found = false;
           	}
           	if (!found) {
           		providers.remove(i);
           	}
        }
        if (providers.size() == 0) {
        	throw new TileException("InvalidFormat", "El valor del par\ufffdmetro FORMAT es incorrecto");
        }
        for (int i = providers.size(); --i >= 0;) {
        	final TileProvider provider = providers.get(i);
        	final TileMatrixSetInfo info = provider.getTileMatrixSetInfo();
        	final String layer = info.getCRS();
        	boolean found = true;
          	if (request.getSRS().compareTo(layer) != 0) {
           		found = false;
           	}
           	if (!found) {
           		providers.remove(i);
           	}
        }
        if (providers.size() == 0) {
        	throw new TileException("InvalidSRS", "El valor del par\ufffdmetro SRS es incorrecto");
        }
        // The flags record how far matching got, so that the right error can be chosen when no
        // tile is returned.
        boolean widthCorrect = false;
        boolean heightCorrect = false;
        boolean outOfBounds = false;
        // Look for a tile matrix whose tile size matches the request and that contains the bounding box
        for (int i = 0; i < providers.size(); i++) {
        	final TileProvider provider = providers.get(i);
        	final TileMatrixSetInfo info = provider.getTileMatrixSetInfo();
        	for (int j = 0; j < info.getTileMatrixInfos().length; j++) {
        		final TileMatrixInfo tmInfo = info.getTileMatrixInfos()[j];
        		// A width mismatch skips the matrix without setting any flag; a height mismatch
        		// still marks the width as seen.
        		if (request.getWidth() != tmInfo.getTileWidthInPixels()) {
        			continue;
        		}
        		if (request.getHeight() != tmInfo.getTileHeightInPixels()) {
        			widthCorrect = true;
        			continue;
        		}
        		widthCorrect = true;
        		heightCorrect = true;
        		// locateTile failures are caught. Only the out-of-bounds message sets outOfBounds;
        		// any other failure just moves on to the next matrix.
        		try {
        			tileCoordinate = tmInfo.locateTile(request.getBoundingBox(), "TOP_LEFT_CORNER");
        		} catch (TileException e) {
        			if (e.getMessage().compareTo("Tile fuera de los l\ufffdmites del mapa") == 0) {
        				outOfBounds = true;
        			}
        		}
        		// tileCoordinate stays null until a locate succeeds, because any non-null result
        		// returns at once.
        		if (tileCoordinate != null) {
        			return provider.getTile(tileCoordinate);
        		}
        	}
        }
        // Errors take precedence as width, then height, then out of bounds, then no matching
        // matrix. A 256x512 request against only 256x256 matrices sets widthCorrect but not
        // heightCorrect, so the HEIGHT error is thrown.
        if (!widthCorrect) {
        	throw new TileException("InvalidParameterValue", "El valor del par\ufffdmetro WIDTH es incorrecto");
        }
        if (!heightCorrect) {
        	throw new TileException("InvalidParameterValue", "El valor del par\ufffdmetro HEIGHT es incorrecto");
        }
        if (outOfBounds) {
        	throw new TileException("", "Tile fuera de los l\ufffdmites del mapa");
        }
        throw new TileException("", "El tile solicitado no se ajusta a ninguna de las matrices de tiles de la capa");
    }

    /**
     * The Fault built from the url is not stored; only fetcherList is set, the same as in the
     * other constructor.
     */
    public TileMapper(final String url, final TileProvider[] tileProviders) {
        new Fault(url + "/capabilities_wmsc.xml");
        this.fetcherList = new TileFetcherList(tileProviders);
    }

    public TileMapper(final TileProvider[] tileProviders) {
        this.fetcherList = new TileFetcherList(tileProviders);
    }

    /**
     * Returns the shared instance assigned by WmscSetup.configure.
     */
    public static TileMapper getInstance() {
        return TileMapper.instance;
    }
}
