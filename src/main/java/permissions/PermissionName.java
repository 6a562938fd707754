package permissions;

import androidx.annotation.NonNull;

/**
 * Wraps the name of an Android permission.
 */
public final class PermissionName {

  /**
   * Held unchanged as given; no validation or normalisation is applied.
   */
  private final String name;

  /**
   * Creates a new instance of PermissionName object.
   *
   * @param name permission string declared by android. Ie <code>Manifest.permission.CAMERA</code>
   */
  public PermissionName(@NonNull String name) {
    this.name = name;
  }

  /**
   * The output carries a fixed prefix, so it reads as a label rather than the bare permission
   * string.
   */
  @Override
  public String toString() {
    return "Permission name: " + name;
  }
}
