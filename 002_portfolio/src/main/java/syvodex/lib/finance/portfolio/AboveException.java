/*
 * An empty checked subtype of PortfolioException, told apart only by its type.
 */
package syvodex.lib.finance.portfolio;

public class AboveException extends PortfolioException {
}
