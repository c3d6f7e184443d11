/*
 * Declares an empty final class with no members or constants.
 */
package app.config;

public final class Constants {
}
