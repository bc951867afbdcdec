/*
 * Checked exception that AssetParameters throws once its call allowance runs out; wrapping keeps
 * only toString text.
 */
package syvodex.lib.finance.portfolio;

public class AssetParametersDemoException extends Exception {



    public AssetParametersDemoException() {

    }

    public AssetParametersDemoException(String message) {
        super ( message ) ;
    }

    public AssetParametersDemoException(Exception e) {
    super ( e.toString () ) ;
    }

}
