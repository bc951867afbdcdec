/*
 * Checked exception with three constructors; wrapping another exception keeps only its toString
 * text, not its cause.
 */
package syvodex.lib.finance.portfolio;

public class CapitalMarketDemoException extends Exception {

    public CapitalMarketDemoException ( ) {
        super ();
    }

    public CapitalMarketDemoException ( String message ) {
        super ( message ) ;
    }

    public CapitalMarketDemoException ( Exception e ) {
        super ( e.toString () ) ;
    }

}
