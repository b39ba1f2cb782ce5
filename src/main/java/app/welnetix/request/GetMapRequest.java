/*
 * Represents a WMS GetMap request, built either from typed arguments or from a map of upper-case
 * query parameters, and checks every parameter into fields that the getters read. Static
 * validators check that each value is present and well formed, and throw TileException with a
 * WMS-style code; parseExceptions maps a value case-insensitively to its canonical entry. Both
 * constructors finish by padding styles to one entry per layer, replacing empty or absent styles
 * with "default". The static block fills the operation and exception-format lists that the
 * constructors and parseExceptions read.
 */
package app.welnetix.request;

import app.tiles.TileException;
import java.util.HashMap;

public class GetMapRequest extends WmsRequest {
	public static String[] supportedVersions;
	/**
	 * The single entry, GetMap, is what the typed constructor assigns as the request and the only
	 * value the map constructor accepts.
	 */
	public static String[] operations;
	/**
	 * Accepted EXCEPTIONS values in short and MIME-style spellings; parseExceptions returns the
	 * matching entry, so differences in case are normalized.
	 */
	public static String[] exceptionFormats;
	public String version;
	public String[] layers;
	public String[] styles;
	public String srs;
	public double[] boundingBox;
	public String format;
	public boolean transparent;
	public int width;
	public int height;
	public String exceptions;

	public static String[] getAllowedExceptions() {
		return GetMapRequest.exceptionFormats;
	}

	/**
	 * Returns "XML" when no value is given. Otherwise it scans exceptionFormats with a
	 * case-insensitive comparison and returns the stored spelling, so "inimage" yields "INIMAGE".
	 * Running past the end of the list throws InvalidParameterValue.
	 */
	public static String parseExceptions(final String e) throws TileException {
		String result;
		if (e == null) {
			result = "XML";
		} else {
			int i = 0;
			while (true) {
				if (i >= GetMapRequest.exceptionFormats.length) {
					throw new TileException("InvalidParameterValue", "El valor del par\ufffdmetro EXCEPTIONS es incorrecto");
        		}
				if (e.compareToIgnoreCase(GetMapRequest.exceptionFormats[i]) == 0) {
					result = GetMapRequest.exceptionFormats[i];
					break;
				}
				++i;
			}
		}
		return result;
	}

	/**
	 * Requires exactly four values ordered minX, minY, maxX, maxY, with each max strictly greater
	 * than its min. {0,0,10,10} passes; {10,0,10,5} fails the X check because equal bounds are
	 * rejected. Returns the same array it was given.
	 */
	public static double[] validateBoundingBox(final double[] boundingBox) throws TileException {
		if (boundingBox == null) {
			throw new TileException("MissingParameterValue", "Par\ufffdmetro BBOX no especificado");
		}
		if (boundingBox.length != 4) {
			throw new TileException("InvalidParameterValue", "El par\ufffdmetro BBOX no est\ufffd formado por cuatro valores");
		}
		if (boundingBox[0] >= boundingBox[2]) {
			throw new TileException("InvalidParameterValue", "El par\ufffdmetro BBOX especifica un valor Xmin mayor o igual al valor Xmax");
		}
		if (boundingBox[1] >= boundingBox[3]) {
			throw new TileException("InvalidParameterValue", "El par\ufffdmetro BBOX especifica un valor Ymin mayor o igual al valor Ymax");
		}
		return boundingBox;
	}

	/**
	 * A missing array throws MissingParameterValue, and any null or empty element throws
	 * LayerNotDefined. An empty array passes.
	 */
	public static String[] validateLayers(final String[] layers) throws TileException {
		if (layers == null) {
			throw new TileException("MissingParameterValue", "Par\ufffdmetro LAYERS no especificado");
		}
		for (int i = 0; i < layers.length; i++) {
			if (layers[i] == null || layers[i].compareTo("") == 0) {
				throw new TileException("LayerNotDefined", "El valor del par\ufffdmetro LAYERS es incorrecto");
			}
		}
		return layers;
	}
	
	/**
	 * Allows fewer styles than layers, because the constructors pad the rest with default, but not
	 * more. layers must be non-null here; both constructors validate layers first.
	 */
	public static String[] validateStyles(final String[] styles, final String[] layers) throws TileException {
		if (styles == null) {
			throw new TileException("MissingParameterValue", "Par\ufffdmetro STYLES no especificado");
		}
		if (styles.length > layers.length) {
			throw new TileException("InvalidParameterValue", "El par\ufffdmetro STYLES consta de m\ufffds valores que el par\ufffdmetro LAYERS");
		}
		return styles;
	}
	
	/**
	 * Rejects null with MissingParameterValue and the empty string with InvalidFormat. No list of
	 * supported formats is consulted here.
	 */
	public static String validateFormat(final String format) throws TileException {
		if (format == null) {
			throw new TileException("MissingParameterValue", "Par\ufffdmetro FORMAT no especificado");
		}
		if (format.compareTo("") == 0) {
			throw new TileException("InvalidFormat", "El valor del par\ufffdmetro FORMAT es incorrecto");
		}
		return format;
	}
	
	/**
	 * Same null and empty checks as validateFormat, with InvalidSRS for the empty case.
	 */
	public static String validateSrs(final String SRS) throws TileException {
		if (SRS == null) {
			throw new TileException("MissingParameterValue", "Par\ufffdmetro SRS no especificado");
		}
		if (SRS.compareTo("") == 0) {
			throw new TileException("InvalidSRS", "El valor del par\ufffdmetro SRS es incorrecto");
		}
		return SRS;
	}
	
	/**
	 * Same null and empty checks, using InvalidParameterValue for an empty version.
	 */
	public static String validateVersion(final String version) throws TileException {
		if (version == null) {
			throw new TileException("MissingParameterValue", "Par\ufffdmetro VERSION no especificado");
		}
		if (version.compareTo("") == 0) {
			throw new TileException("InvalidParameterValue", "El valor del par\ufffdmetro VERSION es incorrecto");
		}
		return version;
	}
	
	/**
	 * Builds a request from typed values. Validation runs in field order, so the first bad
	 * parameter decides which exception is thrown. The parent's no-argument constructor sets
	 * service to WMS.
	 */
	public GetMapRequest(final String version, final String[] layers,
		final String[] styles, final String srs,
		final double[] boundingBox, final String format,
		final boolean transparent, final int width,
		final int height, final String exceptions) throws TileException {
		// The request is fixed to GetMap because this path parses no REQUEST value.
		this.request = GetMapRequest.operations[0];
		
		this.version = validateVersion(version);
		this.layers = validateLayers(layers);
		// layers has already passed validateLayers, so validateStyles compares against a non-null
		// array.
		this.styles = validateStyles(styles, layers);
		this.srs = validateSrs(srs);
		this.boundingBox = validateBoundingBox(boundingBox);
		this.format = validateFormat(format);
		this.transparent = transparent;
		// Zero and negative sizes are rejected here. Any positive size passes, and TileMapper
		// later matches it against tile sizes.
		if (width <= 0) {
			throw new TileException("InvalidParameterValue", "El valor del par\ufffdmetro WIDTH es incorrecto");
		}
		this.width = width;
		if (height <= 0) {
			throw new TileException("InvalidParameterValue", "El valor del par\ufffdmetro HEIGHT es incorrecto");
		}
		this.height = height;
		this.exceptions = parseExceptions(exceptions);
		// Pads to one style per layer. With layers {a,b,c} and styles {"", "s"}, the result is
		// {default, s, default}.
		final String[] newStyles = new String[layers.length];
		for (int i = 0; i < layers.length; ++i) {
			if (i < styles.length) {
				if (styles[i].compareTo("") == 0) {
					newStyles[i] = "default";
				} else {
					newStyles[i] = styles[i];
				}
			} else {
				newStyles[i] = "default";
			}
		}
		this.styles = newStyles;
	}

	/**
	 * Builds a request from a parameter map keyed in upper case. super(map) checks SERVICE first;
	 * then REQUEST, VERSION, LAYERS, STYLES, SRS, BBOX, FORMAT, TRANSPARENT, WIDTH, HEIGHT and
	 * EXCEPTIONS are checked in that order, and the first problem throws.
	 */
	public GetMapRequest(final HashMap<String, String> map) throws TileException {
		super(map);
		final String request = map.get("REQUEST");
		if (request == null) {
			throw new TileException("MissingParameterValue", "Par\ufffdmetro REQUEST no especificado");
		}
		boolean supported = false;
		int i = 0;
		// Matching ignores case, and the canonical spelling is stored, so "getmap" becomes
		// "GetMap".
		while (i < GetMapRequest.operations.length) {
			if (request.compareToIgnoreCase(GetMapRequest.operations[i]) == 0) {
				supported = true;
				this.request = GetMapRequest.operations[i];
				break;
			}
			++i;
		}
		if (!supported) {
			throw new TileException("InvalidParameterValue", "La operaci\ufffdn especificada por el par\ufffdmetro REQUEST no est\ufffd soportada por el servidor.");
		}
		final String version = map.get("VERSION");
		this.version = validateVersion(version);
		final String layers = map.get("LAYERS");
		if (layers == null) {
			throw new TileException("MissingParameterValue", "Par\ufffdmetro LAYERS no especificado");
		}
		// Requires one or more non-empty comma-separated names with no leading, trailing or
		// doubled commas: "a,b" passes, while "a,,b" and "a," fail. The check is needed because
		// split drops trailing empty strings and would hide a trailing comma.
		if (!layers.matches("([^,]+,)*[^,]+")) {
			throw new TileException("LayerNotDefined", "El valor del par\ufffdmetro LAYERS es incorrecto");
		}
		final String[] myLayers = layers.split(",");
		this.layers = validateLayers(myLayers);
		String styles = map.get("STYLES");
		if (styles == null) {
			throw new TileException("MissingParameterValue", "Par\ufffdmetro STYLES no especificado");
		}
		// Counts commas to size the array, so "x,,y" with two commas gives count 3. Unlike split,
		// this keeps empty and trailing entries: "" yields one empty style and "a," yields {"a",
		// ""}, and both empties later become default.
		int count = 1;
        for (String s = styles; s.indexOf(",") != -1; s = s.substring(s.indexOf(",") + 1), ++count) { }
		String[] myStyles = new String[count];
        // Cuts off one value per comma; whatever remains after the last comma becomes the final
        // entry.
        for (int j = 0; j < count - 1; ++j) {
        	myStyles[j] = styles.substring(0, styles.indexOf(","));
        	styles = styles.substring(styles.indexOf(",") + 1);
        }
        myStyles[count - 1] = styles;
        // Checked against the parsed this.layers, so more styles than layers are rejected.
        myStyles = validateStyles(myStyles, this.layers);
        this.styles = myStyles;
		final String srs = map.get("SRS");
		this.srs = validateSrs(srs);
		String bbox = map.get("BBOX");
		if (bbox == null) {
			throw new TileException("MissingParameterValue", "Par\ufffdmetro BBOX no especificado");
		}
		if (bbox.compareTo("") == 0) {
			throw new TileException("InvalidParameterValue", "El valor del par\ufffdmetro BBOX es incorrecto");
		}
		// Uses the same comma-counting split as STYLES, so "0,0,10,10" gives k = 4 parsed values.
		// validateBoundingBox then requires exactly four.
		int k = 1;
        for (String bbox2 = bbox; bbox2.indexOf(",") != -1; bbox2 = bbox2.substring(bbox2.indexOf(",") + 1), ++k) { }
		double[] values = new double[k];
        for (int l = 0; l < k - 1; ++l) {
            final String nextBbox = bbox.substring(0, bbox.indexOf(","));
            values[l] = Double.parseDouble(nextBbox);
            bbox = bbox.substring(bbox.indexOf(",") + 1);
        }
        values[k - 1] = Double.parseDouble(bbox);
        values = validateBoundingBox(values);
        this.boundingBox = values;
        final String format = map.get("FORMAT");
        this.format = validateFormat(format);
        // TRANSPARENT is optional and defaults to false. Only TRUE or FALSE, in any case, are
        // accepted.
        final String transparent = map.get("TRANSPARENT");
        if (transparent != null) {
            if (transparent.compareToIgnoreCase("TRUE") == 0) {
                this.transparent = true;
            } else {
                if (transparent.compareToIgnoreCase("FALSE") != 0) {
                    throw new TileException("InvalidParameterValue", "El valor del par\ufffdmetro TRANSPARENT es incorrecto");
                }
                this.transparent = false;
            }
        } else {
            this.transparent = false;
        }
        final String width = map.get("WIDTH");
        if (width == null) {
            throw new TileException("MissingParameterValue", "Par\ufffdmetro WIDTH no especificado");
        }
        int myWidth;
        // Any parse failure, such as "abc" or a value beyond the int range, is reported as
        // InvalidParameterValue; zero and negative values are rejected next.
        try {
            myWidth = Integer.parseInt(width);
        } catch (Exception e) {
            throw new TileException("InvalidParameterValue", "El valor del par\ufffdmetro WIDTH es incorrecto");
        }
        if (myWidth <= 0) {
            throw new TileException("InvalidParameterValue", "El valor del par\ufffdmetro WIDTH es incorrecto");
        }
        this.width = myWidth;
        final String height = map.get("HEIGHT");
        if (height == null) {
            throw new TileException("MissingParameterValue", "Par\ufffdmetro HEIGHT no especificado");
        }
        int myHeight;
        try {
            myHeight = Integer.parseInt(height);
        } catch (Exception e2) {
            throw new TileException("InvalidParameterValue", "El valor del par\ufffdmetro HEIGHT es incorrecto");
        }
        if (myHeight <= 0) {
            throw new TileException("InvalidParameterValue", "El valor del par\ufffdmetro HEIGHT es incorrecto");
        }
        this.height = myHeight;
        // A missing EXCEPTIONS parameter yields XML through parseExceptions.
        this.exceptions = parseExceptions(map.get("EXCEPTIONS"));
        this.format = validateFormat(map.get("FORMAT"));
        // Same padding as the typed constructor: each layer gets its own style, or default when
        // that style is empty or absent.
        final String[] myStyles2 = new String[this.layers.length];
        for (int i2 = 0; i2 < this.layers.length; ++i2) {
        	if (i2 < this.styles.length) {
        		if (this.styles[i2].compareTo("") == 0) {
        			myStyles2[i2] = "default";
        		} else {
        			myStyles2[i2] = this.styles[i2];
        		}
        	} else {
        		myStyles2[i2] = "default";
        	}
        }
        this.styles = myStyles2;
	}
	
	public double[] getBoundingBox() {
    	return this.boundingBox;
    }

	public String getExceptions() {
		return this.exceptions;
	}

    public String getFormat() {
    	return this.format;
    }

    public int getHeight() {
    	return this.height;
    }
 
    public String[] getLayers() {
    	return this.layers;
    }

    @Override
    public String getRequest() {
    	return this.request;
    }

    public String getSRS() {
    	return this.srs;
    }

    /**
     * Returns the padded array with one entry per layer; TileMapper reads index 0.
     */
    public String[] getStyles() {
    	return this.styles;
    }

    public boolean getTransparent() {
    	return this.transparent;
    }

    public String getVersion() {
    	return this.version;
    }

    public int getWidth() {
    	return this.width;
    }
    static {
        GetMapRequest.supportedVersions = new String[] { "1.1.1" };
        GetMapRequest.operations = new String[] { "GetMap" };
        GetMapRequest.exceptionFormats = new String[] { "INIMAGE", "application/vnd.ogc.se_inimage", "XML", "application/vnd.ogc.se_xml", "BLANK", "application/vnd.ogc.se_blank" };
    }
}
