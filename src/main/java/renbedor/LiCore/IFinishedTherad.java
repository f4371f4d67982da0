package renbedor.LiCore;

/**
 * Implemented by the managers that count the worker threads of an initialization round.
 */
public interface IFinishedTherad {

    /**
     * Called by each worker thread when its part of the round is done.
     */
    void doWhenFinished();
}
