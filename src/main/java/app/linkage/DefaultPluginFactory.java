/*
 * Builds LoaderData objects: the overload given a ClassLoader passes it with false, the one
 * without passes null with true.
 */
package app.linkage;

public class DefaultPluginFactory implements LoaderOptions {
  @Override
  public LoaderData createLoader(ClassLoader reader, ClassPool pool, ClassLoaderRegistry registry) {
    return new LoaderData(reader, pool, registry, false);
  }

  @Override
  public LoaderData createLoader(ClassPool pool, ClassLoaderRegistry registry) {
    return new LoaderData(null, pool, registry, true);
  }
}
