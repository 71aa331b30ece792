/*
 * Empty type; the spacer and separator item constructors take one and ignore it.
 */
package unnamed;

public final class ConstructorMarker {
}
