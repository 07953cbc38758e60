package org.jalvirix.updatesys.transport.exchange.track;

/**
 * Lets the success flag be set on any track item without knowing its concrete class.
 */
public interface SuccessInterface {
    public void setSuccess(boolean success);

    public boolean isSuccess();
}
