package com.elsavik.biomeblender.core;

import java.io.InputStream;

/** Opens resources bundled in the mod's own jar. */
public final class BundledResources {
  private BundledResources() {}

  /** The resource at an absolute path, or null when the mod does not bundle it. */
  public static InputStream open(String path) {
    return BundledResources.class.getResourceAsStream(path);
  }
}
