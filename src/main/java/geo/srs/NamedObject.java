package geo.srs;

/**
 * Represents an object that has a name.
 */
public class NamedObject {
	
	/** Standard name that identify this object. */
	public String name = null;
	
	/**
     * Creates a new object with the specified name.
     *
     * @param pName new name of the object.
     */
	public NamedObject(final String pName) {
		// The name is stored as given, null included.
		this.name = pName;
	}
    
    /**
     * Returns the standard name for this object.
     *
     * @return The standard name for this object.
     */
	public String getName() {
		return this.name;
	}
}
