/*
 * Caches Resource objects keyed by the relative path, building each one on first request from the
 * joined base and relative path, and releases them all together. The key leaves out basePath, so
 * the same path under a different base returns the Resource created first.
 */
package unnamed;

import java.util.Enumeration;

public final class ResourceRegistry {

    private ObjectTable cache;

    public ResourceRegistry() {
        cache = new ObjectTable();
    }

    public final Resource getOrCreateResource(String basePath, String path, boolean preloadData) {
        Resource resource = (Resource) cache.get(path);

        if (resource == null) {
            resource = new Resource(PathUtil.join(basePath, path), preloadData);
            cache.put(path, resource);
        }
        return resource;
    }

    public final void releaseAll() {
        Enumeration resources = cache.elements();
        while (resources.hasMoreElements()) {
            Resource resource = (Resource) resources.nextElement();
            resource.release();
        }
        cache.clear();
    }
}
