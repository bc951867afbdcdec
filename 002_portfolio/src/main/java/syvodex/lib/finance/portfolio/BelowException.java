package syvodex.lib.finance.portfolio;

public class BelowException extends PortfolioException {
}
