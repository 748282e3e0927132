/*
 * A final class with no fields or methods; it cannot be subclassed and carries no state.
 */
package org.garvivo.android.memorascal.common;

public final class PlaceholderB {
}
