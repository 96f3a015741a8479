package com.ec.upgrade.deploy;

/**
 * An abstract class that provides the basic functionality to be used as a base
 * for implementing concrete content providers.
 * <p>
 * An instance of a class that extends this implementation is used in order to
 * store various cached items to be used by the consuming classes of various
 * concrete providers.
 * <p>
 * The general role of these providers is to provide the various origins of the
 * content from which the deliverables contents will be generated.
 * <p>
 * Notation to be used <b>Technical Delta</b>&mdash;means that the content
 * origin for the deliverables is a folder that stores the results of the
 * technical delta taken from a source environment against the target
 * environment.
 * <p>
 * Consider this {@link AbstractDeltaContentProvider} as a <b>Data Access Object</b>
 * that stores or caches references used internally by the implementing classes.
 *
 */
public abstract class AbstractDeltaContentProvider {

    /**
     * The folder that holds the delta content.
     */
    private String deltaRootPath;

    /**
     * Creates a new instance of {@link AbstractDeltaContentProvider} class
     * using the root path provided.
     *
     * @param deltaRootPath
     *            the root folder to work with.
     */
    public AbstractDeltaContentProvider(String deltaRootPath) {
        super();
        // The setter is used, so reset() runs during construction. A subclass reset() therefore
        // runs before the subclass's own fields are initialised and must cope with them being
        // unset.
        setDeltaRootPath(deltaRootPath);
    }

    /**
     * @return the deltaRootPath
     */
    public String getDeltaRootPath() {
        return deltaRootPath;
    }

    /**
     * @param deltaRootPath
     *            the deltaRootPath to set
     */
    public void setDeltaRootPath(String deltaRootPath) {
        this.deltaRootPath = deltaRootPath;

        // Caches are invalidated on every call, even when the path is unchanged.
        reset();
    }

    /**
     * Invoked when the delta root path is changed.
     * <p>
     * An abstract interface that is used in order to invalidate any cached data by
     * the concrete implementations.
     */
    public abstract void reset();
}
