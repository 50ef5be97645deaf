/*
 * Queue contract: runnables go in now or after a delay, then the queue shuts down.
 */
package co.prisator.hbmx;

public interface SerialQueueIntf
{
    void submit(RunnableIntf runnable);
    void submitAfter(RunnableIntf runnable, long ms);
    void shutdown();
}
