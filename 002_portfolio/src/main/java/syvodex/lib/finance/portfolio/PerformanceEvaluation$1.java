package syvodex.lib.finance.portfolio;

/* synthetic class */
class PerformanceEvaluation$1
{
}
