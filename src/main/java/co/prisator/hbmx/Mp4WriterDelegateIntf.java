/*
 * Declares the callback that receives error Status values.
 */
package co.prisator.hbmx;

public interface Mp4WriterDelegateIntf {

    void onError(
            Status status);
}
