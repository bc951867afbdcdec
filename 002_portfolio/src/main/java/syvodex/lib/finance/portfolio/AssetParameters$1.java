/*
 * An empty package-private class with no members.
 */
package syvodex.lib.finance.portfolio;

class AssetParameters$1 {
}
