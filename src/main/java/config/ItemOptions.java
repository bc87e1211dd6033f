/*
 * Options object that VideoAdapter holds for its cells; the cells need no settings yet.
 */
package config;

public final class ItemOptions {
}
